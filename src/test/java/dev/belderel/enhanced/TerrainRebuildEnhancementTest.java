/*
 * Starts the loader bridge, loads a config with the emulation-only gate off, then fires
 * end-of-tick events at clients and notes the ticks on which the level renderer's rebuild count
 * changes. The tests pin the rebuild schedule after a join and an option change. They also check
 * that leaving the world drops what was queued, and that a renderer without
 * invalidateCompiledGeometry gets allChanged.
 */
package dev.belderel.enhanced;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.belderel.TestConfig;
import dev.belderel.loader.LoaderBootstrap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.multiplayer.ClientLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fires the end-of-tick event as LoaderTickBridgeMixin does, with the rebuilds not gated.
 */
class TerrainRebuildEnhancementTest {

    @BeforeAll
    static void start() throws Exception {
        LoaderBootstrap.start();
        TestConfig.load("configVersion=4\nrebuildGateEmulationOnly=false\n");
    }

    private static void fire(Object client, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            ClientTickEvents.fireEndClientTick(client);
        }
    }

    @Test
    void joinAndOptionChangeRebuildOnceATick() {
        Minecraft minecraft = new Minecraft();
        minecraft.level = new ClientLevel();
        List<Integer> rebuildTicks = new ArrayList<>();
        for (int tick = 0; tick <= 70; tick++) {
            // Seen at tick 38, the change queues 44 and 60; 60 is already queued by the join.
            if (tick == 38) {
                minecraft.options.graphicsPreset().set("FAST");
            }
            // Comparing the count around each single fire pins the exact tick of every rebuild.
            int before = minecraft.levelRenderer.rebuilds();
            ClientTickEvents.fireEndClientTick(minecraft);
            if (minecraft.levelRenderer.rebuilds() != before) {
                rebuildTicks.add(tick);
            }
        }
        // The join's rebuilds land at 24 and 60 and the change's at 44 and 60; the shared 60 is
        // rebuilt once, so the count is three, not four.
        assertEquals(List.of(24, 44, 60), rebuildTicks);
        assertEquals(3, minecraft.levelRenderer.rebuilds());
    }

    @Test
    void leavingTheWorldDropsQueuedRebuilds() {
        Minecraft minecraft = new Minecraft();
        minecraft.level = new ClientLevel();
        fire(minecraft, 10);
        // Clearing level after 10 ticks, before the first rebuild at 24, must cancel everything
        // queued; the 60 further ticks run past both join times.
        minecraft.level = null;
        fire(minecraft, 60);
        assertEquals(0, minecraft.levelRenderer.rebuilds());
    }

    /**
     * A client whose level renderer has allChanged but no invalidateCompiledGeometry.
     */
    static final class OlderClient {
        ClientLevel level = new ClientLevel();
        Options options = new Options();
        OlderLevelRenderer levelRenderer = new OlderLevelRenderer();
    }

    static final class OlderLevelRenderer {
        int allChanged;

        void allChanged() {
            allChanged++;
        }
    }

    @Test
    void olderLevelRendererGetsAllChanged() {
        OlderClient client = new OlderClient();
        // Ticks 0 to 24 reach the join rebuild at 24, which must call allChanged exactly once.
        fire(client, 25);
        assertEquals(1, client.levelRenderer.allChanged);
    }
}
