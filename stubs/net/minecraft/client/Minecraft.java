package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;

/**
 * Stand-in for the game's client, holding only what the terrain rebuild workaround reads.
 */
public class Minecraft {
    public ClientLevel level;
    public final Options options = new Options();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final BlockColors blockColors = new BlockColors();

    public BlockColors getBlockColors() {
        return blockColors;
    }

    /**
     * The game's client tick. LoaderTickBridgeMixin fires the end-of-tick event at its tail.
     */
    public void tick() {
    }
}
