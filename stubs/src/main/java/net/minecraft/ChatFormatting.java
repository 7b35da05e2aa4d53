// Stand-in for Minecraft 1.20.1's ChatFormatting: the formats the mod uses.
package net.minecraft;

public enum ChatFormatting {
    AQUA, GREEN, YELLOW, RED, BOLD
}
