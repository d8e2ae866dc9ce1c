/*
 * Encodes and decodes BodyStatePayload through its CODEC on an unpooled Netty buffer, and
 * hand-builds headers to probe the codec's array-length check. The header helper writes the fields
 * in the order the codec reads them: a VarInt id, three int origin coordinates, three bytes, then
 * the position array length as a VarInt.
 */
package garvetia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** The body state payload on the wire. */
class PayloadTest {
    /** CODEC round trip keeps every field, including negative and large values; quantize saturates instead of wrapping. */
    @Test
    void roundTrip() {
        // quantize(1.5f) gives 384, which is 256 steps per block. At that rate, 200 and -200
        // overflow a short, and they saturate at 32767 and -32768.
        short[] pos = {BodyStatePayload.quantize(1.5f), BodyStatePayload.quantize(200f), BodyStatePayload.quantize(-200f), -1, 0, 7};
        assertArrayEquals(new short[] {384, 32767, -32768}, java.util.Arrays.copyOf(pos, 3));
        // The values cover a multi-byte VarInt id, a negative origin coordinate and 1 << 24, which
        // lies beyond the range of a short.
        BodyStatePayload p = new BodyStatePayload(300_000, -30_000_000, -64, 1 << 24, (byte) 3, (byte) 2, (byte) 8, pos, new short[] {5, -5, 9});
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        BodyStatePayload.CODEC.encode(buf, p);
        BodyStatePayload q = BodyStatePayload.CODEC.decode(buf);
        assertEquals(java.util.List.of(p.id(), p.ox(), p.oy(), p.oz(), p.flags(), p.perAxis(), p.cellsPerBlock()),
                java.util.List.of(q.id(), q.ox(), q.oy(), q.oz(), q.flags(), q.perAxis(), q.cellsPerBlock()));
        assertArrayEquals(pos, q.pos());
        assertArrayEquals(p.rest(), q.rest());
    }

    /** A negative array length or one above 450 000 is rejected; 450 000 itself is read. */
    @Test
    void rejectsBadLengths() {
        for (int n : new int[] {-1, 450_001, Integer.MAX_VALUE}) {
            assertThrows(IllegalArgumentException.class, () -> BodyStatePayload.CODEC.decode(header(n)), "" + n);
        }
        RegistryFriendlyByteBuf ok = header(450_000);
        // After the 450 000 shorts, the 0 is read as the length of the rest array, leaving it
        // empty.
        for (int i = 0; i < 450_000; i++) ok.writeShort(i);
        ok.writeVarInt(0);
        assertEquals(450_000, BodyStatePayload.CODEC.decode(ok).pos().length);
    }

    static RegistryFriendlyByteBuf header(int length) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buf.writeVarInt(1);
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeInt(0);
        buf.writeByte(0);
        buf.writeByte(2);
        buf.writeByte(8);
        buf.writeVarInt(length);
        return buf;
    }
}
