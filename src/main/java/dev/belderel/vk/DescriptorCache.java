package dev.belderel.vk;

import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lwjgl.vulkan.VkDescriptorBufferInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkWriteDescriptorSet;

/**
 * Descriptor sets keyed by their set layout and the contents of the writes that filled them, so an
 * identical push can reuse a set. The dstSet of a write is not part of the key.
 */
public final class DescriptorCache {

    private record Entry(long set, Set<Long> resources) {
    }

    private final Map<List<Long>, Entry> entries = new HashMap<>();
    private long hits;
    private long misses;

    /**
     * Returns 0 on a miss.
     */
    public long lookup(long setLayout, VkWriteDescriptorSet.Buffer writes) {
        Entry entry = entries.get(key(setLayout, writes, null));
        if (entry == null) {
            misses++;
            return 0L;
        }
        hits++;
        return entry.set();
    }

    public void store(long setLayout, VkWriteDescriptorSet.Buffer writes, long set) {
        Set<Long> resources = new HashSet<>();
        entries.put(key(setLayout, writes, resources), new Entry(set, resources));
    }

    public void invalidate() {
        entries.clear();
    }

    /**
     * Forgets every set whose writes name this buffer, image view, sampler or buffer view.
     */
    public void invalidateResource(long handle) {
        entries.values().removeIf(entry -> entry.resources().contains(handle));
    }

    /**
     * Lists what each write holds; the handles it names also go into resources when that is given,
     * so a lookup collects none.
     */
    private static List<Long> key(long setLayout, VkWriteDescriptorSet.Buffer writes, Set<Long> resources) {
        List<Long> key = new ArrayList<>();
        key.add(setLayout);
        for (int i = 0; i < writes.remaining(); i++) {
            VkWriteDescriptorSet write = writes.get(i);
            key.add((long) write.dstBinding());
            key.add((long) write.dstArrayElement());
            key.add((long) write.descriptorType());
            key.add((long) write.descriptorCount());
            if (write.pBufferInfo() != null) {
                for (VkDescriptorBufferInfo info : write.pBufferInfo()) {
                    key.add(info.buffer());
                    key.add(info.offset());
                    key.add(info.range());
                    name(resources, info.buffer());
                }
            }
            if (write.pImageInfo() != null) {
                for (VkDescriptorImageInfo info : write.pImageInfo()) {
                    key.add(info.sampler());
                    key.add(info.imageView());
                    key.add((long) info.imageLayout());
                    name(resources, info.sampler());
                    name(resources, info.imageView());
                }
            }
            LongBuffer views = write.pTexelBufferView();
            if (views != null) {
                for (int j = views.position(); j < views.limit(); j++) {
                    key.add(views.get(j));
                    name(resources, views.get(j));
                }
            }
        }
        return key;
    }

    private static void name(Set<Long> resources, long handle) {
        if (resources != null) {
            resources.add(handle);
        }
    }

    public long hits() {
        return hits;
    }

    public long misses() {
        return misses;
    }

    public String stats() {
        return "descriptor cache: " + hits + " hits, " + misses + " misses, " + entries.size() + " sets cached";
    }
}
