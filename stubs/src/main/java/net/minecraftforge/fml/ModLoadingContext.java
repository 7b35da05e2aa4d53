// Stand-in for Forge 47's ModLoadingContext: records what the mod being constructed registers.
package net.minecraftforge.fml;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public final class ModLoadingContext {
    static ModLoadingContext current;

    final Map<ModConfig.Type, ForgeConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);
    final Map<Class<?>, Supplier<?>> extensionPoints = new LinkedHashMap<>();

    /**
     * Returns null outside ModLoader.load, unlike Forge, whose context is kept per thread and is
     * never null.
     */
    public static ModLoadingContext get() {
        return current;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.put(type, spec);
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensionPoints.put(point, extension);
    }
}
