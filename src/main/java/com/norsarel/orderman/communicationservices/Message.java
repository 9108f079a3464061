/*
 * Holds a byte payload as its own copy of the caller's array or slice, so later writes to the
 * source array do not change the message.
 */
package com.norsarel.orderman.communicationservices;

public class Message {
    private final byte[] data;

    public Message(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
    }

    public Message(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0) {
            throw new IllegalArgumentException("offset or length");
        }

        // Null data is accepted only with length 0, which yields an empty message, and offset is
        // then never read.
        if (length > 0 && data == null) {
            throw new IllegalArgumentException("data");
        }

        this.data = new byte[length];
        if (length > 0) {
            System.arraycopy(data, offset, this.data, 0, length);
        }
    }

    public byte[] getData() {
        return data;
    }
}
