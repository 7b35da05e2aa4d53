// Stand-in for Forge 47's ModConfig: the config types the mod registers.
package net.minecraftforge.fml.config;

public final class ModConfig {
    public enum Type {
        COMMON, CLIENT
    }

    private ModConfig() {}
}
