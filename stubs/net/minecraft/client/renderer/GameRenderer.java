package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/**
 * Stand-in for the game's renderer, holding only its main camera.
 */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }
}
