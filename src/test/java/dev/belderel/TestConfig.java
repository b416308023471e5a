package dev.belderel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Writes config/belderel.properties under the tests' working directory, inside target/.
 */
public final class TestConfig {
    public static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("belderel.properties");

    private TestConfig() {
    }

    /**
     * Writes the file as given and has Belderel's client init load it again.
     */
    public static void load(String body) throws IOException {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, body);
        new Belderel().onInitializeClient();
    }
}
