package dev.belderel.vk;

import java.nio.LongBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDevice;

/**
 * Hands out descriptor sets from pools tied to the submit that uses them. A submit's pools are
 * reset for reuse once the GPU has completed that submit.
 */
public final class DescriptorPoolManager {
    private static final int SETS_PER_POOL = 256;
    private static final int DESCRIPTORS_PER_TYPE = 1024;

    /**
     * The descriptor types pushDescriptorSet copies: buffers, images, samplers and texel buffers.
     */
    private static final int[] POOL_TYPES = {
            VK10.VK_DESCRIPTOR_TYPE_UNIFORM_BUFFER,
            VK10.VK_DESCRIPTOR_TYPE_STORAGE_BUFFER,
            VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER,
            VK10.VK_DESCRIPTOR_TYPE_SAMPLED_IMAGE,
            VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE,
            VK10.VK_DESCRIPTOR_TYPE_SAMPLER,
            VK10.VK_DESCRIPTOR_TYPE_UNIFORM_TEXEL_BUFFER,
            VK10.VK_DESCRIPTOR_TYPE_STORAGE_TEXEL_BUFFER};

    private final VkDevice device;
    private final Map<Long, List<Long>> poolsBySubmit = new HashMap<>();
    private final ArrayDeque<Long> freePools = new ArrayDeque<>();
    private long currentSubmit;

    public DescriptorPoolManager(VkDevice device) {
        this.device = device;
    }

    /**
     * Returns VK_NULL_HANDLE when no set can be had, even from a further pool.
     */
    public long allocate(long setLayout) {
        List<Long> pools = poolsBySubmit.computeIfAbsent(currentSubmit, index -> new ArrayList<>());
        try (MemoryStack stack = MemoryStack.stackPush()) {
            LongBuffer set = stack.mallocLong(1);
            int result = pools.isEmpty()
                    ? VK11.VK_ERROR_OUT_OF_POOL_MEMORY
                    : allocateFrom(pools.get(pools.size() - 1), setLayout, set, stack);
            // An exhausted or fragmented pool stays with its submit, and a further one is taken; a
            // submit without a pool yet takes its first the same way.
            if (result == VK11.VK_ERROR_OUT_OF_POOL_MEMORY || result == VK10.VK_ERROR_FRAGMENTED_POOL) {
                long pool = takePool(stack);
                if (pool == VK10.VK_NULL_HANDLE) {
                    return VK10.VK_NULL_HANDLE;
                }
                pools.add(pool);
                result = allocateFrom(pool, setLayout, set, stack);
            }
            return result == VK10.VK_SUCCESS ? set.get(0) : VK10.VK_NULL_HANDLE;
        }
    }

    private int allocateFrom(long pool, long setLayout, LongBuffer set, MemoryStack stack) {
        VkDescriptorSetAllocateInfo info = VkDescriptorSetAllocateInfo.calloc(stack)
                .sType$Default()
                .descriptorPool(pool)
                .pSetLayouts(stack.longs(setLayout));
        return VK10.vkAllocateDescriptorSets(device, info, set);
    }

    /**
     * A reset pool is reused before a new one is created.
     */
    private long takePool(MemoryStack stack) {
        if (!freePools.isEmpty()) {
            return freePools.pop();
        }
        VkDescriptorPoolSize.Buffer sizes = VkDescriptorPoolSize.calloc(POOL_TYPES.length, stack);
        for (int i = 0; i < POOL_TYPES.length; i++) {
            sizes.get(i).type(POOL_TYPES[i]).descriptorCount(DESCRIPTORS_PER_TYPE);
        }
        VkDescriptorPoolCreateInfo info = VkDescriptorPoolCreateInfo.calloc(stack)
                .sType$Default()
                .maxSets(SETS_PER_POOL)
                .pPoolSizes(sizes);
        LongBuffer pool = stack.mallocLong(1);
        if (VK10.vkCreateDescriptorPool(device, info, null, pool) != VK10.VK_SUCCESS) {
            return VK10.VK_NULL_HANDLE;
        }
        return pool.get(0);
    }

    /**
     * Makes submitIndex current and resets the pools of every submit up to completedIndex, which
     * the GPU has finished.
     */
    public void beginSubmit(long submitIndex, long completedIndex) {
        currentSubmit = submitIndex;
        poolsBySubmit.entrySet().removeIf(entry -> {
            if (entry.getKey() > completedIndex) {
                return false;
            }
            for (long pool : entry.getValue()) {
                VK10.vkResetDescriptorPool(device, pool, 0);
                freePools.push(pool);
            }
            return true;
        });
    }

    public long currentSubmitIndex() {
        return currentSubmit;
    }

    public void destroy() {
        for (List<Long> pools : poolsBySubmit.values()) {
            freePools.addAll(pools);
        }
        poolsBySubmit.clear();
        for (long pool : freePools) {
            VK10.vkDestroyDescriptorPool(device, pool, null);
        }
        freePools.clear();
    }
}
