package dev.belderel.loader;

import dev.belderel.Belderel;

import net.neoforged.fml.common.Mod;

/**
 * The class NeoForge constructs for the mod; it starts the loader bridge.
 */
@Mod(Belderel.MOD_ID)
public final class BelderelMod {
    public BelderelMod() {
        LoaderBootstrap.start();
    }
}
