package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Stand-in for the game's level renderer. It counts the terrain rebuilds it is asked for; the
 * rendering itself is not rebuilt.
 */
public class LevelRenderer {
    private int rebuilds;

    public void invalidateCompiledGeometry(ClientLevel level, Options options, Camera camera, BlockColors blockColors) {
        rebuilds++;
    }

    public int rebuilds() {
        return rebuilds;
    }
}
