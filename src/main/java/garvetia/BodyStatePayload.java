/*
 * Encodes and decodes a network payload that carries one body's integer origin, a flag byte, two
 * layout bytes and two arrays of fixed-point shorts. The codec pairs write with read, so both must
 * handle the fields in the same order. quantize turns float offsets from the origin into the
 * shorts sent in the arrays. readShorts checks each incoming array length before it allocates
 * anything.
 */
package garvetia;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Replication of one {@link CrushBody}: its origin, flags and a quantized
 * snapshot of the particle positions and rest data, stored as fixed-point
 * offsets relative to the origin.
 */
public record BodyStatePayload(
        int id,
        int ox, int oy, int oz,
        byte flags,
        byte perAxis,
        byte cellsPerBlock,
        short[] pos,
        short[] rest
) implements CustomPacketPayload {
    public static final Type<BodyStatePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("garvetia", "body_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BodyStatePayload> CODEC =
            StreamCodec.of(BodyStatePayload::write, BodyStatePayload::read);

    /** The body is resting. */
    public static final byte FLAG_SLEEPING = 1;
    /** Full snapshot rather than an incremental update. */
    public static final byte FLAG_FULL = 2;

    /** x256: ~0.004-block steps over the ±128-block origin offsets. */
    public static final float SCALE = 256f;
    static final int MAX_PARTICLES = 150_000;

    /**
     * Scales the value, rounds it and clamps it to the short range: 1.5 becomes 384, and 200
     * becomes 51200, which clamps to 32767.
     */
    public static short quantize(float v) {
        return (short) Math.clamp(Math.round(v * SCALE), Short.MIN_VALUE, Short.MAX_VALUE);
    }

    private static void write(RegistryFriendlyByteBuf buf, BodyStatePayload p) {
        // The field order here must match the constructor argument order in read, or the fields
        // decode shifted.
        buf.writeVarInt(p.id);
        buf.writeInt(p.ox);
        buf.writeInt(p.oy);
        buf.writeInt(p.oz);
        buf.writeByte(p.flags);
        buf.writeByte(p.perAxis);
        buf.writeByte(p.cellsPerBlock);
        writeShorts(buf, p.pos);
        writeShorts(buf, p.rest);
    }

    private static BodyStatePayload read(RegistryFriendlyByteBuf buf) {
        return new BodyStatePayload(
                buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readByte(), buf.readByte(), buf.readByte(),
                readShorts(buf), readShorts(buf));
    }

    /**
     * Writes a varint length prefix followed by the raw shorts, and readShorts reads the same
     * layout back.
     */
    private static void writeShorts(RegistryFriendlyByteBuf buf, short[] a) {
        buf.writeVarInt(a.length);
        for (short s : a) buf.writeShort(s);
    }

    private static short[] readShorts(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // Rejects lengths above 450,000, which is three values per particle at the particle cap,
        // before the array is allocated; pos and rest share this limit.
        if (n < 0 || n > MAX_PARTICLES * 3) {
            throw new IllegalArgumentException("bad body payload length " + n);
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) a[i] = buf.readShort();
        return a;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
