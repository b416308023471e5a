/*
 * Creates a short-lived Vulkan 1.2 instance and reads the first physical device it enumerates: its
 * name, its API version, every extension it offers and which of Belderel's features it supports.
 * It then destroys the instance and passes the result to Emulation.record before returning it.
 * read does the querying inside probe's stack frame, so every struct it fills is freed when probe
 * returns, and only Java strings and sets escape. format turns a Result into a multi-line report
 * that marks each name in Belderel's two sets as present or missing.
 */
package dev.belderel.vk;

import dev.belderel.Belderel;

import java.nio.IntBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkExtensionProperties;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceDynamicRenderingFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures;
import org.lwjgl.vulkan.VkPhysicalDeviceFeatures2;
import org.lwjgl.vulkan.VkPhysicalDeviceMultiDrawFeaturesEXT;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkPhysicalDeviceSynchronization2Features;
import org.lwjgl.vulkan.VkPhysicalDeviceVertexAttributeDivisorFeaturesEXT;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan11Features;
import org.lwjgl.vulkan.VkPhysicalDeviceVulkan12Features;

/**
 * Reads what the first Vulkan device offers of Belderel's extension and feature sets, and hands it
 * to Emulation.
 */
public final class VulkanProbe {

    /**
     * extensions holds every device extension offered; features the names of Belderel's feature
     * set that the device supports.
     */
    public record Result(String deviceName, int apiVersion, Set<String> extensions, Set<String> features) {
    }

    private VulkanProbe() {}

    /**
     * Throws when there is no Vulkan loader, no instance or no device.
     */
    public static Result probe() {
        // Declared outside the stack block so the Result outlives the frame; it holds only Java
        // objects, so nothing in it points into freed stack memory.
        Result result;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Vulkan 1.2 is asked for so the 1.1 and 1.2 feature structs can be read where the
            // device has them.
            VkApplicationInfo app = VkApplicationInfo.calloc(stack)
                    .sType$Default()
                    .pApplicationName(stack.UTF8("Belderel probe"))
                    .apiVersion(VK12.VK_API_VERSION_1_2);
            VkInstanceCreateInfo info = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app);
            PointerBuffer handle = stack.mallocPointer(1);
            // A failed create throws before any handle exists, so that path has no instance to
            // destroy.
            check(VK10.vkCreateInstance(info, null, handle), "vkCreateInstance");
            // The create info is passed so LWJGL can load the instance-level function pointers for
            // the API version requested.
            VkInstance instance = new VkInstance(handle.get(0), info);
            // The finally destroys the instance even when read throws, for example on a machine
            // with no device.
            try {
                result = read(instance, stack);
            } finally {
                VK10.vkDestroyInstance(instance, null);
            }
        }
        // Emulation is updated only when the whole probe succeeded; a throw anywhere above leaves
        // its previous state in place.
        Emulation.record(result);
        return result;
    }

    private static Result read(VkInstance instance, MemoryStack stack) {
        // count is reused, first for the device count and then for the extension count; each
        // enumerate call overwrites it.
        IntBuffer count = stack.mallocInt(1);
        // First call of the two-call pattern: with a null array it only writes the number of
        // devices.
        check(VK10.vkEnumeratePhysicalDevices(instance, count, null), "vkEnumeratePhysicalDevices");
        if (count.get(0) == 0) {
            throw new IllegalStateException("No Vulkan device");
        }
        PointerBuffer devices = stack.mallocPointer(count.get(0));
        // The second call writes the handles and may lower count; only the first listed device is
        // probed.
        check(VK10.vkEnumeratePhysicalDevices(instance, count, devices), "vkEnumeratePhysicalDevices");
        VkPhysicalDevice device = new VkPhysicalDevice(devices.get(0), instance);

        VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.calloc(stack);
        VK10.vkGetPhysicalDeviceProperties(device, properties);

        // Same two-call pattern for extensions: the count comes first with a null buffer, then the
        // properties go into a buffer of that size. A null layer name asks for the
        // implementation's own extensions.
        check(VK10.vkEnumerateDeviceExtensionProperties(device, (String) null, count, null), "vkEnumerateDeviceExtensionProperties");
        VkExtensionProperties.Buffer offered = VkExtensionProperties.calloc(count.get(0), stack);
        check(VK10.vkEnumerateDeviceExtensionProperties(device, (String) null, count, offered), "vkEnumerateDeviceExtensionProperties");
        Set<String> extensions = new HashSet<>();
        for (VkExtensionProperties extension : offered) {
            extensions.add(extension.extensionNameString());
        }

        // A struct is chained only where the device has its version or extension; one left out
        // stays zeroed and reads as unsupported.
        VkPhysicalDeviceFeatures2 features2 = VkPhysicalDeviceFeatures2.calloc(stack).sType$Default();
        VkPhysicalDeviceVulkan11Features vulkan11 = VkPhysicalDeviceVulkan11Features.calloc(stack).sType$Default();
        VkPhysicalDeviceVulkan12Features vulkan12 = VkPhysicalDeviceVulkan12Features.calloc(stack).sType$Default();
        VkPhysicalDeviceDynamicRenderingFeatures dynamicRendering = VkPhysicalDeviceDynamicRenderingFeatures.calloc(stack).sType$Default();
        VkPhysicalDeviceSynchronization2Features synchronization2 = VkPhysicalDeviceSynchronization2Features.calloc(stack).sType$Default();
        VkPhysicalDeviceMultiDrawFeaturesEXT multiDraw = VkPhysicalDeviceMultiDrawFeaturesEXT.calloc(stack).sType$Default();
        VkPhysicalDeviceVertexAttributeDivisorFeaturesEXT divisor = VkPhysicalDeviceVertexAttributeDivisorFeaturesEXT.calloc(stack).sType$Default();
        if (properties.apiVersion() >= VK12.VK_API_VERSION_1_2) {
            // Each typed LWJGL pNext overload inserts its struct at the head of the chain and
            // keeps what was already linked, so these calls and the ones below build one chain
            // rather than replacing each other.
            features2.pNext(vulkan11).pNext(vulkan12);
        }
        if (extensions.contains("VK_KHR_dynamic_rendering")) features2.pNext(dynamicRendering);
        if (extensions.contains("VK_KHR_synchronization2")) features2.pNext(synchronization2);
        if (extensions.contains("VK_EXT_multi_draw")) features2.pNext(multiDraw);
        if (extensions.contains("VK_EXT_vertex_attribute_divisor")) features2.pNext(divisor);
        // The driver writes into features2's core features and into every struct reachable from
        // its chain in this one call.
        VK11.vkGetPhysicalDeviceFeatures2(device, features2);

        VkPhysicalDeviceFeatures core = features2.features();
        // Map.of accepts at most ten pairs and this uses all ten, so adding an eleventh feature
        // needs Map.ofEntries.
        Map<String, Boolean> supported = Map.of(
                "dynamicRendering", dynamicRendering.dynamicRendering(),
                "synchronization2", synchronization2.synchronization2(),
                "multiDraw", multiDraw.multiDraw(),
                "multiDrawIndirect", core.multiDrawIndirect(),
                "fillModeNonSolid", core.fillModeNonSolid(),
                "vertexAttributeInstanceRateDivisor", divisor.vertexAttributeInstanceRateDivisor(),
                "depthClamp", core.depthClamp(),
                "shaderDrawParameters", vulkan11.shaderDrawParameters(),
                "timelineSemaphore", vulkan12.timelineSemaphore(),
                "hostQueryReset", vulkan12.hostQueryReset());
        Set<String> features = new HashSet<>();
        // Only names in Belderel's feature set are reported. A name in that set with no entry in
        // the map counts as unsupported through getOrDefault.
        for (String name : Belderel.EMULATABLE_FEATURES) {
            if (supported.getOrDefault(name, false)) {
                features.add(name);
            }
        }
        return new Result(properties.deviceNameString(), properties.apiVersion(), extensions, features);
    }

    /**
     * A device reporting VK_API_VERSION_1_2 prints as "Vulkan 1.2.0" after its name.
     */
    public static String format(Result result) {
        int version = result.apiVersion();
        StringBuilder out = new StringBuilder("Device: ").append(result.deviceName())
                .append(", Vulkan ").append(VK10.VK_API_VERSION_MAJOR(version))
                .append('.').append(VK10.VK_API_VERSION_MINOR(version))
                .append('.').append(VK10.VK_API_VERSION_PATCH(version));
        // Extensions are listed against Belderel's extension set, not against everything the
        // device offered.
        appendPresence(out, "Extension", Belderel.EMULATABLE_EXTENSIONS, result.extensions());
        appendPresence(out, "Feature", Belderel.EMULATABLE_FEATURES, result.features());
        return out.toString();
    }

    private static void appendPresence(StringBuilder out, String kind, Set<String> names, Set<String> present) {
        // Copying into a TreeSet sorts the names, so the report's order does not depend on the
        // sets' iteration order.
        for (String name : new TreeSet<>(names)) {
            out.append('\n').append(kind).append(' ').append(name).append(": ")
                    .append(present.contains(name) ? "present" : "missing");
        }
    }

    /**
     * Any result other than VK_SUCCESS throws, positive status codes such as VK_INCOMPLETE
     * included.
     */
    private static void check(int result, String call) {
        if (result != VK10.VK_SUCCESS) {
            throw new IllegalStateException(call + " failed: " + result);
        }
    }
}
