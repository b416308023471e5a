/*
 * Constructs the NeoForge entry class with no config file present. It checks that a fresh
 * version-4 config is written, and that under the default gate 70 end-of-tick events on a level
 * print the skip notice and rebuild nothing.
 */
package dev.belderel.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.belderel.TestConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.Test;

class BelderelModTest {

    @Test
    void constructingTheModStartsBothInitializers() throws Exception {
        Files.deleteIfExists(TestConfig.FILE);
        new BelderelMod();
        assertTrue(Files.readString(TestConfig.FILE).contains("configVersion=4"));

        // The default config gates the rebuilds to emulating devices, and llvmpipe needs none.
        Minecraft minecraft = new Minecraft();
        minecraft.level = new ClientLevel();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is captured for the skip notice and restored in finally, so a failing tick
        // cannot leave later tests writing into the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            for (int tick = 0; tick < 70; tick++) {
                ClientTickEvents.fireEndClientTick(minecraft);
            }
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Terrain rebuild workaround skipped"));
        assertEquals(0, minecraft.levelRenderer.rebuilds());
    }
}
