package net.fabricmc.loader.api;

import java.nio.file.Path;

/**
 * The loader bridge's view of the game's folders. The game runs in its game directory, so the
 * working directory is that directory.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return Path.of("").toAbsolutePath().resolve("config");
    }
}
