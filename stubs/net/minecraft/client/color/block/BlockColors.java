package net.minecraft.client.color.block;

/**
 * Stand-in for the game's block colours.
 */
public class BlockColors {
}
