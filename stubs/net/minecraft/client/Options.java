/*
 * Starts every option at a fixed default, and keeps the graphics preset as a plain string.
 */
package net.minecraft.client;

/**
 * Stand-in for the game's options, holding the render options the terrain workaround compares.
 */
public class Options {
    public final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>(2);
    private final OptionInstance<String> graphicsPreset = new OptionInstance<>("FANCY");
    private final OptionInstance<Boolean> cutoutLeaves = new OptionInstance<>(true);
    private final OptionInstance<Boolean> improvedTransparency = new OptionInstance<>(false);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>(true);

    public OptionInstance<String> graphicsPreset() {
        return graphicsPreset;
    }

    public OptionInstance<Boolean> cutoutLeaves() {
        return cutoutLeaves;
    }

    public OptionInstance<Boolean> improvedTransparency() {
        return improvedTransparency;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }
}
