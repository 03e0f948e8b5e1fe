package com.draverel.udl2config;

import java.nio.ByteBuffer;

/**
 * PPP FCS-16 (RFC 1662): running value from FCS16_INIT; the sender appends the complemented
 * value low byte first, so the running value over data and FCS is FCS16_GOOD.
 */
final class FCS16 {
    private static final String TAG = "FCS16";

    static final short FCS16_INIT = (short) 0xFFFF;
    static final short FCS16_GOOD = (short) 0xF0B8;

    private FCS16() {
    }

    static short fcs16_AddByte(short fcs, byte b) {
        int f = (fcs & 0xFFFF) ^ (b & 0xFF);
        for (int i = 0; i < 8; i++) {
            f = ((f & 1) != 0) ? (f >>> 1) ^ 0x8408 : f >>> 1;
        }
        return (short) f;
    }

    /**
     * The complemented FCS of the bytes before the position, ready to append.
     */
    static short fcs16_Add(ByteBuffer buffer) {
        return (short) ~running(buffer);
    }

    /**
     * True when the bytes before the position end in their valid FCS.
     */
    static boolean fcs16_Verify(ByteBuffer buffer) {
        return running(buffer) == FCS16_GOOD;
    }

    private static short running(ByteBuffer buffer) {
        short fcs = FCS16_INIT;
        for (int i = 0; i < buffer.position(); i++) {
            fcs = fcs16_AddByte(fcs, buffer.get(i));
        }
        return fcs;
    }

    static int LOWBYTE(short value) {
        return value & 0xFF;
    }

    static int HIGHBYTE(short value) {
        return (value >> 8) & 0xFF;
    }
}
