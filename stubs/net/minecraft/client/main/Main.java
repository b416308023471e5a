package net.minecraft.client.main;

import dev.belderel.loader.BelderelMod;
import dev.belderel.vk.PushDescriptorEmulation;

import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK12;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * The example: stands in for the game as NeoForge launches it. It constructs the mod, plays a short
 * client session on the stand-in client, and plays the renderer's part for push descriptor
 * emulation on this machine's Vulkan driver. What it prints is the mod's own logging.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        // NeoForge constructs the mod's @Mod class.
        new BelderelMod();

        Minecraft minecraft = new Minecraft();
        tick(minecraft, 3);
        minecraft.level = new ClientLevel();
        tick(minecraft, 70);
        minecraft.options.graphicsPreset().set("FAST");
        tick(minecraft, 30);
        minecraft.level = null;
        tick(minecraft, 1);

        // Passing false creates the device without VK_KHR_push_descriptor enabled.
        try (Renderer renderer = new Renderer(false)) {
            long bufferA = renderer.uniformBuffer();
            long bufferB = renderer.uniformBuffer();
            PushDescriptorEmulation.init(renderer.device);
            for (long frame = 1; frame <= 3; frame++) {
                // Each frame repeats an identical push of bufferA at offset 0 and then pushes
                // bufferB.
                PushDescriptorEmulation.beginSubmit(frame, frame - 1);
                renderer.push(renderer.setLayout, bufferA, 0);
                renderer.push(renderer.setLayout, bufferA, 0);
                renderer.push(renderer.setLayout, bufferB, 0);
            }
            // The emulation is told about bufferB before its Vulkan buffer and memory are
            // released.
            PushDescriptorEmulation.onResourceDestroyed(bufferB);
            renderer.destroyBuffer(bufferB);
            PushDescriptorEmulation.shutdown();
        }
    }

    private static void tick(Minecraft minecraft, int ticks) {
        for (int i = 0; i < ticks; i++) {
            minecraft.tick();
            // What LoaderTickBridgeMixin injects at the tail of tick; Mixin's weaving is NeoForge's.
            ClientTickEvents.fireEndClientTick(minecraft);
        }
    }

    /**
     * The renderer's part: a device on the first Vulkan device, a descriptor set layout with one
     * uniform buffer binding and its pipeline layout, uniform buffers, and a recording command
     * buffer.
     */
    public static final class Renderer implements AutoCloseable {
        public static final long BUFFER_SIZE = 128 * 1024;
        public static final long RANGE = 256;

        public final VkDevice device;
        public final VkCommandBuffer commands;
        public final long setLayout;
        public final long pipelineLayout;
        private final VkInstance instance;
        private final long commandPool;
        private final Map<Long, Long> memoryByBuffer = new HashMap<>();

        public Renderer(boolean pushDescriptorExtension) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkApplicationInfo app = VkApplicationInfo.calloc(stack).sType$Default().apiVersion(VK12.VK_API_VERSION_1_2);
                VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app);
                PointerBuffer handle = stack.mallocPointer(1);
                check(VK10.vkCreateInstance(instanceInfo, null, handle));
                instance = new VkInstance(handle.get(0), instanceInfo);
                check(VK10.vkEnumeratePhysicalDevices(instance, stack.ints(1), handle));
                VkPhysicalDevice physicalDevice = new VkPhysicalDevice(handle.get(0), instance);

                // Mesa's software device has one queue family, which does everything.
                VkDeviceQueueCreateInfo.Buffer queue = VkDeviceQueueCreateInfo.calloc(1, stack)
                        .sType$Default().queueFamilyIndex(0).pQueuePriorities(stack.floats(1f));
                VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack).sType$Default().pQueueCreateInfos(queue)
                        .ppEnabledExtensionNames(pushDescriptorExtension ? stack.pointers(stack.UTF8("VK_KHR_push_descriptor")) : null);
                check(VK10.vkCreateDevice(physicalDevice, deviceInfo, null, handle));
                device = new VkDevice(handle.get(0), physicalDevice, deviceInfo);

                LongBuffer created = stack.mallocLong(1);
                VkDescriptorSetLayoutBinding.Buffer binding = VkDescriptorSetLayoutBinding.calloc(1, stack)
                        .binding(0).descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).descriptorCount(1)
                        .stageFlags(VK10.VK_SHADER_STAGE_ALL);
                check(VK10.vkCreateDescriptorSetLayout(device,
                        VkDescriptorSetLayoutCreateInfo.calloc(stack).sType$Default().pBindings(binding), null, created));
                setLayout = created.get(0);
                check(VK10.vkCreatePipelineLayout(device,
                        VkPipelineLayoutCreateInfo.calloc(stack).sType$Default().pSetLayouts(stack.longs(setLayout)), null, created));
                pipelineLayout = created.get(0);

                check(VK10.vkCreateCommandPool(device,
                        VkCommandPoolCreateInfo.calloc(stack).sType$Default().queueFamilyIndex(0), null, created));
                commandPool = created.get(0);
                VkCommandBufferAllocateInfo allocateInfo = VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
                        .commandPool(commandPool).level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1);
                check(VK10.vkAllocateCommandBuffers(device, allocateInfo, handle));
                commands = new VkCommandBuffer(handle.get(0), device);
                check(VK10.vkBeginCommandBuffer(commands, VkCommandBufferBeginInfo.calloc(stack).sType$Default()));
            }
        }

        /**
         * A uniform buffer of BUFFER_SIZE bytes, bound to device memory.
         */
        public long uniformBuffer() {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                LongBuffer created = stack.mallocLong(1);
                check(VK10.vkCreateBuffer(device, VkBufferCreateInfo.calloc(stack).sType$Default()
                        .size(BUFFER_SIZE).usage(VK10.VK_BUFFER_USAGE_UNIFORM_BUFFER_BIT), null, created));
                long buffer = created.get(0);
                VkMemoryRequirements requirements = VkMemoryRequirements.calloc(stack);
                // memoryTypeBits has bit i set for each allowed type, and numberOfTrailingZeros
                // below takes the lowest; for example, 0b0110 gives index 1.
                VK10.vkGetBufferMemoryRequirements(device, buffer, requirements);
                // Any memory type the buffer allows will do, since nothing is written to it.
                check(VK10.vkAllocateMemory(device, VkMemoryAllocateInfo.calloc(stack).sType$Default()
                        .allocationSize(requirements.size())
                        .memoryTypeIndex(Integer.numberOfTrailingZeros(requirements.memoryTypeBits())), null, created));
                check(VK10.vkBindBufferMemory(device, buffer, created.get(0), 0));
                memoryByBuffer.put(buffer, created.get(0));
                return buffer;
            }
        }

        public void destroyBuffer(long buffer) {
            VK10.vkDestroyBuffer(device, buffer, null);
            VK10.vkFreeMemory(device, memoryByBuffer.remove(buffer), null);
        }

        /**
         * Pushes RANGE bytes of buffer at offset to binding 0 of set 0, as the game's renderer does.
         */
        public boolean push(long layout, long buffer, long offset) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                VkDescriptorBufferInfo.Buffer info = VkDescriptorBufferInfo.calloc(1, stack).buffer(buffer).offset(offset).range(RANGE);
                VkWriteDescriptorSet.Buffer writes = VkWriteDescriptorSet.calloc(1, stack).sType$Default()
                        .dstBinding(0).descriptorCount(1).descriptorType(VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER).pBufferInfo(info);
                return PushDescriptorEmulation.pushDescriptorSet(commands, VK10.VK_PIPELINE_BIND_POINT_GRAPHICS,
                        pipelineLayout, 0, writes, layout);
            }
        }

        @Override
        public void close() {
            VK10.vkDeviceWaitIdle(device);
            // The loop walks a copy because destroyBuffer removes entries from memoryByBuffer, and
            // removing while iterating the live HashMap key set would throw
            // ConcurrentModificationException.
            for (long buffer : Map.copyOf(memoryByBuffer).keySet()) {
                destroyBuffer(buffer);
            }
            VK10.vkDestroyCommandPool(device, commandPool, null);
            VK10.vkDestroyPipelineLayout(device, pipelineLayout, null);
            VK10.vkDestroyDescriptorSetLayout(device, setLayout, null);
            VK10.vkDestroyDevice(device, null);
            VK10.vkDestroyInstance(instance, null);
        }

        private static void check(int result) {
            // Error codes are negative; VK_INCOMPLETE, from asking for the first device only, is not one.
            if (result < VK10.VK_SUCCESS) {
                throw new IllegalStateException("Vulkan call failed: " + result);
            }
        }
    }
}
