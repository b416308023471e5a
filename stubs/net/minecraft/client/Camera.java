package net.minecraft.client;

/**
 * Stand-in for the game's camera.
 */
public class Camera {
}
