// Stand-in for Forge 47's SimpleChannel: discriminator then the message, sent over the stand-in Connection.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** Forge refuses a custom payload over 1 MiB. */
    private static final int MAX_PAYLOAD = 1024 * 1024;

    private final String name;
    private final Map<Integer, Message<?>> byId = new TreeMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(String name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        // The direction is ignored, so a message is handled whichever way it arrives; Forge
        // rejects a message received in the wrong direction.
        return new MessageBuilder<>(this, type, id);
    }

    public boolean isRemotePresent(Connection connection) {
        return connection.remoteChannels.contains(name);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        target.connection().send(name, encode(message));
    }

    public void sendToServer(Object message) {
        Minecraft.m_91087_().connection.send(name, encode(message));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(m.id);
        m.encoder.accept(message, buf);
        byte[] payload = new byte[buf.readableBytes()];
        buf.readBytes(payload);
        buf.release();
        // One 1 MiB limit holds for both directions; Minecraft caps a payload sent to the server
        // at 32767 bytes, so sendToServer accepts larger messages here than the real channel does.
        if (payload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("Payload may not be larger than " + MAX_PAYLOAD + " bytes");
        }
        return payload;
    }

    /** Decodes a payload from the connection and runs its consumer on the network or main thread. */
    public void receive(Connection connection, byte[] payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload));
        Message<?> m = byId.get(buf.m_130242_());
        if (m != null) m.handle(buf, connection);
    }

    @Override
    public String toString() {
        return name + byId.values().stream().map(m -> m.type.getSimpleName()).toList();
    }

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer,
            boolean networkThread) {
        void handle(FriendlyByteBuf buf, Connection connection) {
            M msg = decoder.apply(buf);
            NetworkEvent.Context ctx = new NetworkEvent.Context(connection);
            Runnable run = () -> consumer.accept(msg, () -> ctx);
            if (networkThread) run.run();
            else connection.mainThread.execute(run);
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        private boolean networkThread;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id) {
            this.channel = channel;
            this.type = type;
            this.id = id;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
            this.consumer = consumer;
            this.networkThread = true;
            return this;
        }

        public void add() {
            Message<M> m = new Message<>(id, type, encoder, decoder, consumer, networkThread);
            channel.byId.put(id, m);
            channel.byType.put(type, m);
        }
    }
}
