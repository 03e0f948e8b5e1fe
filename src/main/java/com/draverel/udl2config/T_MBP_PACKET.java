package com.draverel.udl2config;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One unescaped MBP frame between flags: address, protocol, message type, payload, then the two
 * FCS16 bytes. The raw buffer's position is the frame length.
 */
final class T_MBP_PACKET {
    private static final String TAG = "T_MBP_PACKET";
    private static final int HEADER_SIZE = 3;
    private final ByteBuffer raw;

    T_MBP_PACKET(int size) {
        raw = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    ByteBuffer getRawBuffer() {
        return raw;
    }

    int getRawLength() {
        return raw.position();
    }

    void appendPayload(byte b) {
        raw.put(b);
    }

    void removeCrc() {
        ((Buffer) raw).position(raw.position() - 2);
    }

    void resetRaw() {
        ((Buffer) raw).position(0);
    }

    /**
     * Empties the frame down to its header, ready for the setters and the payload.
     */
    void reset() {
        ((Buffer) raw).position(HEADER_SIZE);
    }

    byte getAddress() {
        return raw.get(0);
    }

    void setAddress(byte address) {
        raw.put(0, address);
    }

    byte getProtocolType() {
        return raw.get(1);
    }

    void setProtocolType(byte protocol) {
        raw.put(1, protocol);
    }

    byte getMessageType() {
        return raw.get(2);
    }

    void setMessageType(byte message) {
        raw.put(2, message);
    }

    /**
     * Puts the payload's bytes before its position after the header; the payload is not changed.
     */
    void setPayload(ByteBuffer payload) {
        final ByteBuffer p = payload.duplicate();
        ((Buffer) p).flip();
        ((Buffer) raw).position(HEADER_SIZE);
        raw.put(p);
    }

    /**
     * A copy of the payload with its position at the end, for the caller to flip.
     */
    ByteBuffer getPayload() {
        final ByteBuffer p = ByteBuffer.allocate(raw.position() - HEADER_SIZE);
        for (int i = HEADER_SIZE; i < raw.position(); i++) {
            p.put(raw.get(i));
        }
        return p;
    }
}
