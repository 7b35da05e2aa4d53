// Stand-in for Forge 47's NetworkRegistry: one SimpleChannel per name.
package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NetworkRegistry {
    /** Every registered channel by name; each side sends these names when it connects. */
    public static final Map<String, SimpleChannel> CHANNELS = new ConcurrentSkipListMap<>();

    private NetworkRegistry() {}

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        SimpleChannel channel = new SimpleChannel(name.toString());
        if (CHANNELS.putIfAbsent(name.toString(), channel) != null) {
            throw new IllegalArgumentException("Network channel " + name + " already registered.");
        }
        return channel;
    }
}
