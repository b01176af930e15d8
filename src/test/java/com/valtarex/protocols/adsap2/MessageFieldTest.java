/*
 * Checks how MessageField turns shorts, longs and bytes into big-endian field data and back, and
 * that each getter returns null when the data is too short.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MessageFieldTest
{
    @Test
    void shortLongAndByteFieldsEachWay() throws Exception
    {
        MessageField s = MessageField.createMessageFieldShort(7, -2);
        // -2 is written as its two's complement bytes 0xFF 0xFE.
        assertArrayEquals(new byte[] { -1, -2 }, s.getFieldData());
        assertEquals(7, s.getFieldId());
        // The bytes {1, 2} read as 0x0102, which is 258.
        assertEquals((short) 258, new MessageField(1, new byte[] { 1, 2 }).getShort());
        assertNull(new MessageField(1, new byte[1]).getShort());

        MessageField l = MessageField.createMessageFieldLong(1, 0x0102030405060708L);
        assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, l.getFieldData());
        assertEquals(-1L, new MessageField(1, new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 }).getLong());
        assertNull(new MessageField(1, new byte[7]).getLong());

        // Only the low 8 bits are kept, so 128 becomes the byte -128; getByte reads the first byte
        // and ignores the rest.
        assertArrayEquals(new byte[] { -128 }, MessageField.createMessageFieldByte(1, 128).getFieldData());
        assertEquals((byte) 5, new MessageField(1, new byte[] { 5, 6 }).getByte());
        assertNull(new MessageField(1, new byte[0]).getByte());
    }
}
