/*
 * Stands in for vkCmdPushDescriptorSetKHR when the device lacks it: each push allocates an
 * ordinary descriptor set from a pool manager, writes the pushed descriptors into it and binds it.
 * init must run first, and pushDescriptorSet returns false while no pool exists, including when
 * init found the native command. A cache maps a set layout plus writes to an already written set,
 * so a repeated push only rebinds it. The last bind is remembered, so an identical one is skipped.
 * beginSubmit, invalidateCaches and onResourceDestroyed drop both, and shutdown waits for the
 * device, logs counters and destroys the pools.
 */
package dev.belderel.vk;

import dev.belderel.Belderel;

import java.nio.LongBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VKCapabilitiesDevice;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

public final class PushDescriptorEmulation {

    private static DescriptorPoolManager pools;
    private static VkDevice device;

    /**
     * Set only when init gets a non-null device; it keeps its previous value otherwise, and
     * shutdown resets it to false.
     */
    private static boolean nativeAvailable;

    private static final DescriptorCache cache = new DescriptorCache();
    private static final Map<Long, Boolean> allocatableLayouts = new ConcurrentHashMap<>();

    private static long pushCount;
    private static boolean warnedNoPool;
    /**
     * One-shot flags: each error kind is logged on its first occurrence only, while allocFailures
     * keeps counting.
     */
    private static boolean warnedAllocFailure;
    private static boolean warnedNoLayout;
    private static long allocFailures;

    /**
     * Last bind made here, as command buffer address, pipeline layout, slot and set; the cleared
     * state (zeros, slot -1) can never match a real command buffer, so the redundant-bind check
     * fails.
     */
    private static long boundCmd;
    private static long boundLayout;
    private static long boundSet;
    private static int boundSlot = -1;
    private static long redundantBindsSkipped;

    private static void noteBound(VkCommandBuffer cmd, long layout, int slot, long set) {
        boundCmd = cmd.address();
        boundLayout = layout;
        boundSlot = slot;
        boundSet = set;
    }

    /**
     * Called wherever cached sets may be stale or a bind failed, so a later push cannot skip a
     * bind based on an outdated set.
     */
    private static void clearBound() {
        boundCmd = 0;
        boundLayout = 0;
        boundSet = 0;
        boundSlot = -1;
    }

    private PushDescriptorEmulation() {}

    /**
     * A non-zero vkCmdPushDescriptorSetKHR pointer in the device's capability table means the
     * native command is usable, so no pool is created; otherwise the pool manager is created on
     * the first call and kept on later ones.
     */
    public static void init(VkDevice vkDevice) {
        device = vkDevice;

        if (device != null) {
            VKCapabilitiesDevice caps = device.getCapabilities();
            nativeAvailable = caps.vkCmdPushDescriptorSetKHR != MemoryUtil.NULL;
        }

        if (nativeAvailable) {
            if (pools == null) Belderel.LOGGER.info("[Belderel] VK_KHR_push_descriptor available natively on the created device; passing through (no pool emulation)");
            return;
        }

        if (pools == null) {
            pools = new DescriptorPoolManager(vkDevice);
            Belderel.LOGGER.info("[Belderel] Descriptor pool manager initialised");
        }
    }

    public static boolean nativePushDescriptorAvailable() { return nativeAvailable; }

    public static void shutdown() {
        if (pools != null) {

            // Waiting for the device before destroying pools keeps the GPU from reading sets that
            // are being freed; any error from the wait is ignored so teardown continues.
            try {
                if (device != null) VK10.vkDeviceWaitIdle(device);
            }
            catch (Throwable ignored) {}
            Belderel.LOGGER.info("[Belderel] {}", cache.stats());
            Belderel.LOGGER.info("[Belderel] descriptor binds: {} pushes, {} redundant binds skipped, {} allocation failure(s)",
                    pushCount, redundantBindsSkipped, allocFailures);
            pools.destroy();
            pools = null;
        }
        // Cache and layout marks are cleared even when no pools existed.
        cache.invalidate();
        allocatableLayouts.clear();
        nativeAvailable = false;
    }

    public static void invalidateCaches() {
        cache.invalidate();
        clearBound();
    }

    public static void onResourceDestroyed(long handle) {
        cache.invalidateResource(handle);
        clearBound();
    }

    public static void markAllocatable(long layout) {
        allocatableLayouts.put(layout, Boolean.TRUE);
    }

    public static void beginSubmit(long submitIndex, long completedIndex) {
        if (pools != null) {
            // The change is checked before forwarding, because beginSubmit updates the manager's
            // current index; only a new index drops cached sets and the remembered bind, so
            // repeating the same index keeps them.
            boolean indexChanged = pools.currentSubmitIndex() != submitIndex;
            pools.beginSubmit(submitIndex, completedIndex);
            if (indexChanged) {
                cache.invalidate();
                clearBound();
            }
        }
    }

    /**
     * Returns true when the descriptors end up bound, either by a new set, a cached set or an
     * identical bind already in place. It returns false on null arguments, missing pools, a zero
     * set layout, a failed allocation or any exception.
     */
    public static boolean pushDescriptorSet(
            VkCommandBuffer cmd,
            int bindPoint,
            long pipelineLayout,
            int set,
            VkWriteDescriptorSet.Buffer writes,
            long setLayout) {

        if (cmd == null || writes == null) return false;

        long startNanos = System.nanoTime();
        try {
            if (pools == null) {
                if (!warnedNoPool) {
                    warnedNoPool = true;
                    Belderel.LOGGER.error("[Belderel] Push descriptor called before pool init — descriptors will be missing this frame");
                }
                return false;
            }
            // A zero layout leaves nothing to allocate from; the first such call logs the
            // descriptor types of the writes to identify the object.
            if (setLayout == 0L) {
                if (!warnedNoLayout) {
                    warnedNoLayout = true;
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < writes.remaining(); i++) {
                        if (i > 0) sb.append(',');
                        sb.append(writes.get(i).descriptorType());
                    }
                    Belderel.LOGGER.error("[Belderel] No descriptor set layout available for push emulation (bindPoint={}, set={}, writeTypes=[{}]); descriptors will be missing for this object",
                            bindPoint, set, sb);
                }
                return false;
            }

            // A result of 0 means a miss or that caching is disabled in the config.
            long tracked = 0L;
            if (Belderel.config().cacheDescriptors) {
                tracked = cache.lookup(setLayout, writes);
            }

            if (tracked != 0L) {
                // Same set already on the same slot, layout and command buffer: nothing is
                // recorded, but it still counts as a push.
                if (boundSet == tracked && boundSlot == set && boundLayout == pipelineLayout && boundCmd == cmd.address()) {
                    redundantBindsSkipped++;
                    pushCount++;
                    return true;
                }
                // The set array only has to live for the call, so stack memory released by the try
                // block is enough.
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    LongBuffer sets = stack.longs(tracked);
                    VK10.vkCmdBindDescriptorSets(cmd, bindPoint, pipelineLayout, set, sets, null);
                    noteBound(cmd, pipelineLayout, set, tracked);
                    pushCount++;
                    return true;
                }
            }

            long dstSet = pools.allocate(setLayout);
            if (dstSet == VK10.VK_NULL_HANDLE) {
                if (!warnedAllocFailure) {
                    warnedAllocFailure = true;
                    Belderel.LOGGER.error("[Belderel] Descriptor allocation FAILED (pool exhausted or driver error); skipping push. Affected object will be invisible this frame. bindPoint={} set={} writes={}",
                            bindPoint, set, writes.remaining());
                }
                allocFailures++;
                clearBound();
                return false;
            }

            // The writes are rebuilt because the caller's dstSet is not the freshly allocated set;
            // each copy points at dstSet and keeps the caller's binding, array element, count and
            // type.
            try (MemoryStack stack = MemoryStack.stackPush()) {
                int count = writes.remaining();
                VkWriteDescriptorSet.Buffer realWrites = VkWriteDescriptorSet.calloc(count, stack);

                for (int i = 0; i < count; i++) {
                    VkWriteDescriptorSet src = writes.get(i);
                    VkWriteDescriptorSet dst = realWrites.get(i);
                    dst.sType$Default()
                            .dstSet(dstSet)
                            .dstBinding(src.dstBinding())
                            .dstArrayElement(src.dstArrayElement())
                            .descriptorCount(src.descriptorCount())
                            .descriptorType(src.descriptorType());

                    if (src.pBufferInfo() != null) {
                        dst.pBufferInfo(src.pBufferInfo());
                    }
                    if (src.pImageInfo() != null) {
                        int dt = src.descriptorType();
                        // A descriptorCount of 0 still copies one image info; a count of 3 copies
                        // infos 0 to 2.
                        int elemCount = src.descriptorCount() > 0 ? src.descriptorCount() : 1;

                        // Image descriptors get their own copy of the image infos on this stack frame
                        if (dt == VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER
                                || dt == VK10.VK_DESCRIPTOR_TYPE_SAMPLED_IMAGE
                                || dt == VK10.VK_DESCRIPTOR_TYPE_STORAGE_IMAGE) {
                            VkDescriptorImageInfo.Buffer owned = VkDescriptorImageInfo.calloc(elemCount, stack);
                            VkDescriptorImageInfo.Buffer srcInfos = src.pImageInfo();
                            for (int j = 0; j < elemCount; j++) {
                                VkDescriptorImageInfo si = srcInfos.get(j);
                                owned.get(j)
                                        .sampler(si.sampler())
                                        .imageView(si.imageView())
                                        .imageLayout(si.imageLayout());
                            }
                            dst.pImageInfo(owned);
                        } else {
                            dst.pImageInfo(src.pImageInfo());
                        }
                    }
                    if (src.pTexelBufferView() != null) {
                        dst.pTexelBufferView(src.pTexelBufferView());
                    }
                }

                Trace.mark("vkUpdateDescriptorSets", "writes=" + count);
                // Vulkan reads the write structs and their infos during this call, so
                // stack-allocated copies suffice.
                VK10.vkUpdateDescriptorSets(device, realWrites, null);

                LongBuffer sets = stack.longs(dstSet);
                Trace.mark("vkCmdBindDescriptorSets", "set=" + set);
                VK10.vkCmdBindDescriptorSets(cmd, bindPoint, pipelineLayout, set, sets, null);

                // Stored under the caller's original writes, so a later push with equal writes
                // finds this set in lookup.
                if (Belderel.config().cacheDescriptors) {
                    cache.store(setLayout, writes, dstSet);
                }
                noteBound(cmd, pipelineLayout, set, dstSet);

                pushCount++;
                return true;

            } catch (Throwable t) {
                // Unlike the one-shot warnings, every exception here is logged.
                Belderel.LOGGER.error("[Belderel] Push descriptor emulation failed", t);
                return false;
            }
        } finally {
            // Runs on every path after the null check, so early returns are timed too.
            FrameProfiler.addEmulation(startNanos);
        }
    }

    /**
     * Counters for statistics; cache hits and misses come from the descriptor cache.
     */
    public static long pushCount() { return pushCount; }
    public static long cacheHits() { return cache.hits(); }
    public static long cacheMisses() { return cache.misses(); }
    public static long redundantBindsSkipped() { return redundantBindsSkipped; }
    public static DescriptorPoolManager pools() { return pools; }
}
