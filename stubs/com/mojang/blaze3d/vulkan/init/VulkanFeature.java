package com.mojang.blaze3d.vulkan.init;

/**
 * Stand-in for the game's Vulkan feature type, which no registry serves: only the member the mod
 * calls.
 */
public interface VulkanFeature {
    String name();
}
