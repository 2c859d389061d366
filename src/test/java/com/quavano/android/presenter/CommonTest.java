/*
 * Checks Common's byte helpers: unsigned big-endian lengths of 2 and 3 bytes, and the
 * little-endian order of an IPv4 address.
 */
package com.quavano.android.presenter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The byte rules that the packets rest on.
 */
public class CommonTest {

    @Test
    public void lengthsAreUnsignedBigEndian() {
        byte[] packet = {0, 0, (byte) 0xFF, (byte) 0xFE, (byte) 0x80};
        // The bytes 0xFF 0xFE read as 65534, not as a negative number.
        assertEquals(65534, Common.getLengthAtPos(packet, 2));
        assertEquals(0xFFFE80, Common.getLengthAtPosLong(packet, 2));
        assertEquals(0x8000, Common.getLengthAtPos(packet, 4));

        // 70000 is 0x11170, and only 0x1170, or 4464, fits in 2 bytes.
        Common.setLengthAtPos(packet, 0, 70000);
        assertEquals(70000 & 0xFFFF, Common.getLengthAtPos(packet, 0));
    }

    @Test
    public void anIpAddressIsLittleEndian() {
        assertArrayEquals(new byte[] {127, 0, 0, 1}, Common.toByteArray(0x0100007F));
    }
}
