// Stand-in for Minecraft's PacketByteBuf (net.minecraft.network.PacketByteBuf): a growable byte buffer that really
// writes and reads big-endian values, VarInts, UTF-8 strings and UUIDs (no netty).
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps its bytes in a plain array, grown to twice plus 16 when full, with its own reader and
 * writer index, instead of wrapping netty's ByteBuf as Minecraft's class does; readBytes(int) here
 * returns a copied byte[] rather than a ByteBuf.
 */
public class class_2540 {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public class_2540() {
        this.data = new byte[64];
    }

    // a buffer to read the given bytes from
    public class_2540(byte[] bytes) {
        this.data = bytes.clone();
        this.writerIndex = bytes.length;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    // the bytes written and not yet read
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    public class_2540 writeByte(int b) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2 + 16);
        data[writerIndex++] = (byte) b;
        return this;
    }

    public class_2540 writeBytes(byte[] b) {
        for (byte x : b) writeByte(x);
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++];
    }

    public byte[] readBytes(int n) {
        if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("cannot read " + n + " bytes, " + readableBytes() + " readable");
        byte[] b = Arrays.copyOfRange(data, readerIndex, readerIndex + n);
        readerIndex += n;
        return b;
    }

    // writeBoolean
    public class_2540 method_52964(boolean b) {
        return writeByte(b ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    // writeInt
    public class_2540 method_53002(int v) {
        return writeByte(v >>> 24).writeByte(v >>> 16).writeByte(v >>> 8).writeByte(v);
    }

    public int readInt() {
        return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF;
    }

    // writeLong
    public class_2540 method_52974(long v) {
        return method_53002((int) (v >>> 32)).method_53002((int) v);
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    // writeFloat
    public class_2540 method_52941(float f) {
        return method_53002(Float.floatToIntBits(f));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public class_2540 method_10804(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        return writeByte(v);
    }

    public int method_10816() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    // writeString with a maximum length in chars
    public class_2540 method_10788(String s, int maxLength) {
        // Minecraft throws netty's EncoderException for both size checks, while this stub throws
        // IllegalStateException, so code catching one will not catch the other.
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > maxLength * 3) throw new IllegalStateException("String too big (was " + b.length + " bytes encoded, max " + maxLength * 3 + ")");
        return method_10804(b.length).writeBytes(b);
    }

    public String method_10800(int maxLength) {
        int n = method_10816();
        // Minecraft throws netty's DecoderException for these checks and for the size check in
        // readByteArray below, while this stub throws IllegalStateException.
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    public class_2540 method_10813(byte[] b) {
        return method_10804(b.length).writeBytes(b);
    }

    public byte[] method_10803(int maxSize) {
        int n = method_10816();
        if (n > maxSize) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + maxSize);
        return readBytes(n);
    }

    public class_2540 method_10797(UUID id) {
        return method_52974(id.getMostSignificantBits()).method_52974(id.getLeastSignificantBits());
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }
}
