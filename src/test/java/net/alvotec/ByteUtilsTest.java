/*
 * Checks under Robolectric that ByteUtils writes and reads little-endian shorts, ints, longs and
 * doubles in a byte array, and that a MessagePacket made with its Builder copies its fields into
 * its Android Message.
 */
package net.alvotec;

import static org.junit.Assert.assertEquals;

import android.os.Message;

import net.ixvatra.MessagePacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {

    @Test
    public void littleEndianRoundTrips() {
        byte[] b = new byte[32];
        ByteUtils.writeInt(b, 0, 0x04030201);
        // Little-endian order puts the lowest byte of 0x04030201, which is 1, at b[0] and its
        // highest byte, 4, at b[3].
        assertEquals(1, b[0]);
        assertEquals(4, b[3]);
        assertEquals(0x04030201, ByteUtils.readInt(b, 0));
        ByteUtils.writeLong(b, 4, -2L);
        assertEquals(-2L, ByteUtils.readLong(b, 4));
        ByteUtils.writeShort(b, 12, (short) -1);
        assertEquals(-1, ByteUtils.readShort(b, 12));
        // The same two 0xFF bytes read as -1 when signed and 65535 when unsigned.
        assertEquals(65535, ByteUtils.readUnsignedShort(b, 12));
        ByteUtils.writeLong(b, 16, Double.doubleToLongBits(12.5));
        assertEquals(12.5, ByteUtils.readDouble(b, 16), 0);
        // A read past the end is caught and gives 0.
        assertEquals(0, ByteUtils.readInt(b, 30));
        // 0x80 has only its top bit set, so index 7 counts from the low end and gives 1.
        assertEquals(1, ByteUtils.getBit((byte) 0x80, 7));
    }

    @Test
    public void packetMirrorsItsFieldsInItsMessage() {
        MessagePacket packet = new MessagePacket.Builder().setMessageCode(100).setArgOne(3).setArgTwo(146)
                .setPageId(99).setConnectionType(5).setPayload("x").build();
        Message m = packet.message;
        assertEquals(100, m.what);
        assertEquals(3, m.arg1);
        assertEquals(146, m.arg2);
        assertEquals("x", m.obj);
        // pageId is carried in the Message's data Bundle and not in a Message field, while
        // connectionType is checked on the packet only.
        assertEquals(99, m.getData().getInt("pageId"));
        assertEquals(5, packet.connectionType);
    }
}
