// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: its wire format over a netty ByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Wraps the buffer instead of being a ByteBuf itself, as Minecraft's is, so only the methods
 * declared here exist.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeUtf: a VarInt byte length, then UTF-8; at most max characters. */
    public FriendlyByteBuf m_130072_(String s, int max) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (s.length() > max || b.length > max * 3) {
            // Throws IllegalArgumentException, where Minecraft throws netty's EncoderException and
            // reports the character and byte limits separately.
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        }
        m_130130_(b.length);
        source.writeBytes(b);
        return this;
    }

    /** readUtf */
    public String m_130136_(int max) {
        int len = m_130242_();
        if (len < 0 || len > max * 3) {
            // Like the byte-array read below, this throws IllegalStateException where Minecraft
            // throws netty's DecoderException.
            throw new IllegalStateException("The received encoded string buffer length is not allowed (" + len + ")");
        }
        String s = source.readCharSequence(len, StandardCharsets.UTF_8).toString();
        if (s.length() > max) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        }
        return s;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int v) {
        return writeVar(v & 0xFFFFFFFFL);
    }

    /** readVarInt */
    public int m_130242_() {
        return (int) readVar(5);
    }

    /** writeVarLong */
    public FriendlyByteBuf m_130103_(long v) {
        return writeVar(v);
    }

    /** readVarLong */
    public long m_130258_() {
        return readVar(10);
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] b) {
        m_130130_(b.length);
        source.writeBytes(b);
        return this;
    }

    /** readByteArray: fails past max bytes. */
    public byte[] m_130101_(int max) {
        int len = m_130242_();
        if (len < 0 || len > max) {
            throw new IllegalStateException("ByteArray with size " + len + " is bigger than allowed " + max);
        }
        byte[] b = new byte[len];
        source.readBytes(b);
        return b;
    }

    public FriendlyByteBuf writeBoolean(boolean b) {
        source.writeBoolean(b);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf readBytes(byte[] dst) {
        source.readBytes(dst);
        return this;
    }

    public boolean release() {
        return source.release();
    }

    private FriendlyByteBuf writeVar(long v) {
        while ((v & -128L) != 0) {
            source.writeByte((int) (v & 127) | 128);
            v >>>= 7;
        }
        source.writeByte((int) v);
        return this;
    }

    private long readVar(int maxBytes) {
        long v = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = source.readByte();
            v |= (long) (b & 127) << (7 * i);
            if ((b & 128) == 0) return v;
        }
        throw new IllegalStateException("VarInt too big");
    }
}
