/*
 * Checks Belderel's config handling through TestConfig, which rewrites the properties file and
 * reruns client init. The tests cover four cases: an older configVersion is replaced by a
 * version-4 file, version-4 values are read, misspelled values fall back, and a disabled config
 * emulates nothing. They also check that the first-claim and first-block markers fire once per
 * key.
 */
package dev.belderel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class BelderelTest {

    @Test
    void olderConfigIsReplacedAndVersionFourIsRead() throws Exception {
        // Version 3 is discarded, so enabled=false is ignored and enabled reads as true, and the
        // file is rewritten as version 4.
        TestConfig.load("configVersion=3\nenabled=false\n");
        assertTrue(Belderel.config().enabled);
        assertTrue(Files.readString(TestConfig.FILE).contains("configVersion=4"));

        TestConfig.load("configVersion=4\nverbose=false\nextraFramesInFlight=3\nrebuildGateEmulationOnly=false\n");
        assertFalse(Belderel.config().verbose);
        assertEquals(3, Belderel.config().extraFramesInFlight);
        assertFalse(Belderel.config().rebuildGateEmulationOnly);
    }

    @Test
    void misspelledValuesTurnOffOrKeepTheDefault() throws Exception {
        // The bad boolean reads as false, while the bad number keeps the default of 1.
        TestConfig.load("configVersion=4\ncacheDescriptors=yes\nextraFramesInFlight=two\n");
        assertFalse(Belderel.config().cacheDescriptors);
        assertEquals(1, Belderel.config().extraFramesInFlight);
    }

    @Test
    void disabledConfigEmulatesNothing() throws Exception {
        TestConfig.load("configVersion=4\nenabled=false\n");
        assertFalse(Belderel.canEmulateExtension("VK_KHR_dynamic_rendering"));
        assertFalse(Belderel.canEmulateFeature("multiDraw"));
    }

    @Test
    void unknownFeatureNamesAreNull() {
        assertNull(Belderel.featureName(null));
        assertNull(Belderel.featureName(() -> {
            throw new IllegalStateException("no name");
        }));
    }

    @Test
    void claimsAndBlocksAreFirstOncePerKeyEach() {
        // Claims and blocks are tracked separately, so a key that has already been claimed is
        // still a first block.
        assertTrue(Belderel.markFirstClaim("VK_KHR_push_descriptor"));
        assertFalse(Belderel.markFirstClaim("VK_KHR_push_descriptor"));
        assertTrue(Belderel.markFirstBlock("VK_KHR_push_descriptor"));
        assertFalse(Belderel.markFirstBlock("VK_KHR_push_descriptor"));
    }
}
