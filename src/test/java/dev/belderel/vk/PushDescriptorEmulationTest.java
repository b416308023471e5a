/*
 * Exercises PushDescriptorEmulation on a Renderer built with or without native push descriptors
 * and reads its counters as deltas from a snapshot. The cases cover cache reuse and its
 * invalidation by resource destruction and by a new submit, pushes with caching off, failing
 * pushes, many distinct pushes across pool and submit boundaries, and the native path, which
 * creates no pools.
 */
package dev.belderel.vk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belderel.TestConfig;

import net.minecraft.client.main.Main.Renderer;

import org.junit.jupiter.api.Test;

/**
 * Runs on this machine's software Vulkan device, created without VK_KHR_push_descriptor unless a
 * test says otherwise.
 */
class PushDescriptorEmulationTest {

    /**
     * pushes, cache misses, cache hits and redundant binds skipped since start.
     */
    private static long[] since(long[] start) {
        long[] now = {
                PushDescriptorEmulation.pushCount(),
                PushDescriptorEmulation.cacheMisses(),
                PushDescriptorEmulation.cacheHits(),
                PushDescriptorEmulation.redundantBindsSkipped()};
        // Called with a zeroed array, this returns the raw counters, which is how each test takes
        // its snapshot.
        for (int i = 0; i < start.length; i++) {
            now[i] -= start[i];
        }
        return now;
    }

    @Test
    void identicalPushesReuseTheSetUntilInvalidated() throws Exception {
        TestConfig.load("configVersion=4\n");
        try (Renderer renderer = new Renderer(false)) {
            long buffer = renderer.uniformBuffer();
            PushDescriptorEmulation.init(renderer.device);
            PushDescriptorEmulation.beginSubmit(1, 0);
            long[] start = since(new long[4]);

            assertTrue(renderer.push(renderer.setLayout, buffer, 0));
            assertArrayEquals(new long[]{1, 1, 0, 0}, since(start));
            // An identical second push is a cache hit, and since that set is already bound, the
            // bind is skipped as well.
            assertTrue(renderer.push(renderer.setLayout, buffer, 0));
            assertArrayEquals(new long[]{2, 1, 1, 1}, since(start));

            // Destroying the buffer drops the cached set that names it, so the next push misses
            // again.
            PushDescriptorEmulation.onResourceDestroyed(buffer);
            assertTrue(renderer.push(renderer.setLayout, buffer, 0));
            assertArrayEquals(new long[]{3, 2, 1, 1}, since(start));

            // Submit 1 now counts as completed and its pools are reset, so the set cached from
            // them is not reused and the push misses.
            PushDescriptorEmulation.beginSubmit(2, 1);
            assertTrue(renderer.push(renderer.setLayout, buffer, 0));
            assertArrayEquals(new long[]{4, 3, 1, 1}, since(start));
            PushDescriptorEmulation.shutdown();
        }
    }

    @Test
    void withoutCachingEveryPushAllocates() throws Exception {
        TestConfig.load("configVersion=4\ncacheDescriptors=false\n");
        try (Renderer renderer = new Renderer(false)) {
            long buffer = renderer.uniformBuffer();
            PushDescriptorEmulation.init(renderer.device);
            long[] start = since(new long[4]);
            assertTrue(renderer.push(renderer.setLayout, buffer, 0));
            assertTrue(renderer.push(renderer.setLayout, buffer, 0));
            // With caching off, no lookup happens, so neither misses nor hits are counted and each
            // push allocates.
            assertArrayEquals(new long[]{2, 0, 0, 0}, since(start));
            PushDescriptorEmulation.shutdown();
        }
    }

    @Test
    void pushWithoutPoolOrSetLayoutFails() throws Exception {
        TestConfig.load("configVersion=4\n");
        try (Renderer renderer = new Renderer(false)) {
            long buffer = renderer.uniformBuffer();
            // Before init there is no pool to draw from, so the push fails; after init, a null set
            // layout fails too.
            assertFalse(renderer.push(renderer.setLayout, buffer, 0));
            PushDescriptorEmulation.init(renderer.device);
            assertFalse(renderer.push(0L, buffer, 0));
            PushDescriptorEmulation.shutdown();
        }
    }

    @Test
    void pushesOutgrowOnePoolAndGoOnOverLaterSubmits() throws Exception {
        TestConfig.load("configVersion=4\n");
        try (Renderer renderer = new Renderer(false)) {
            long buffer = renderer.uniformBuffer();
            PushDescriptorEmulation.init(renderer.device);
            // One pool holds 256 sets, so each submit of 300 distinct pushes takes a second pool.
            for (long submit = 1; submit <= 40; submit++) {
                // Marking submit - 2 complete keeps the pools of the two latest submits and resets
                // older ones for reuse; on submit 1, -1 completes none.
                PushDescriptorEmulation.beginSubmit(submit, submit - 2);
                for (int i = 0; i < 300; i++) {
                    // Each offset i * RANGE makes a distinct write, so every push misses and
                    // allocates a new set.
                    assertTrue(renderer.push(renderer.setLayout, buffer, i * Renderer.RANGE));
                }
            }
            PushDescriptorEmulation.shutdown();
        }
    }

    @Test
    void nativePushDescriptorsPassThrough() throws Exception {
        TestConfig.load("configVersion=4\n");
        try (Renderer renderer = new Renderer(true)) {
            PushDescriptorEmulation.init(renderer.device);
            assertTrue(PushDescriptorEmulation.nativePushDescriptorAvailable());
            // With the device's own extension, no pool manager exists.
            assertNull(PushDescriptorEmulation.pools());
            PushDescriptorEmulation.shutdown();
        }
    }
}
