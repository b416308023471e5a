package net.minecraft.client.multiplayer;

/**
 * Stand-in for the game's client world; a new one is a world join.
 */
public class ClientLevel {
}
