/*
 * Checks the Vulkan probe and the emulation bookkeeping built on it. The first test reads the
 * probe result taken at client init; the second feeds a hand-built weak result to Emulation.record
 * under two configs. Each Emulation.record call follows a TestConfig.load, because the config's
 * allowPushDescriptor key changes what record keeps.
 */
package dev.belderel.vk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belderel.Belderel;
import dev.belderel.TestConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.lwjgl.vulkan.VK11;

class VulkanProbeTest {

    @Test
    void clientInitProbesTheSoftwareDevice() throws Exception {
        TestConfig.load("configVersion=4\n");
        VulkanProbe.Result result = Belderel.probeResult();
        // The probe must have reached Mesa's llvmpipe software driver, so this test needs that
        // driver installed.
        assertTrue(result.deviceName().contains("llvmpipe"), result.deviceName());
        String format = VulkanProbe.format(result);
        for (String extension : Belderel.EMULATABLE_EXTENSIONS) {
            assertTrue(result.extensions().contains(extension), extension);
            assertTrue(format.contains(extension + ": present"), format);
        }
    }

    @Test
    void missingNamesAreEmulatedUnlessTheConfigForbids() throws Exception {
        Set<String> extensions = new HashSet<>(Belderel.EMULATABLE_EXTENSIONS);
        extensions.remove("VK_KHR_push_descriptor");
        Set<String> features = new HashSet<>(Belderel.EMULATABLE_FEATURES);
        features.remove("multiDraw");
        // The weak result lacks exactly one emulatable extension and one emulatable feature, so
        // those are the only gaps expected below.
        VulkanProbe.Result weak = new VulkanProbe.Result("weak", VK11.VK_API_VERSION_1_1, extensions, features);

        TestConfig.load("configVersion=4\n");
        Emulation.record(weak);
        assertTrue(Belderel.isEmulating());
        assertEquals(List.of("VK_KHR_push_descriptor"), Emulation.extensions());
        assertEquals(List.of("multiDraw"), Emulation.features());
        assertTrue(Belderel.allRemainingGapsAreEmulatable());
        assertTrue(VulkanProbe.format(weak).contains("VK_KHR_push_descriptor: missing"));

        // With allowPushDescriptor=false the push descriptor gap is no longer listed as emulated,
        // so a gap remains unemulated.
        TestConfig.load("configVersion=4\nallowPushDescriptor=false\n");
        Emulation.record(weak);
        assertEquals(List.of(), Emulation.extensions());
        assertFalse(Belderel.allRemainingGapsAreEmulatable());
    }
}
