package com.seldanix.forge.Base;

import java.util.ArrayList;

/**
 * Bits appended most significant first, packed into bytes; buffer holds one byte per element.
 */
class BitBuffer {
    public ArrayList<Integer> buffer = new ArrayList<>();
    private int length = 0;

    /**
     * Appends the low `bits` bits of value, highest first.
     */
    public void put(int value, int bits) {
        for (int i = 0; i < bits; i++) {
            // For example, put(5, 4) appends 0, 1, 0, 1.
            putBit(((value >>> (bits - i - 1)) & 1) == 1);
        }
    }

    public void putBit(boolean bit) {
        int index = length / 8;
        if (buffer.size() <= index) {
            buffer.add(0);
        }
        if (bit) {
            // Stream bit n is bit 7 - n % 8 of byte n / 8. For example, bit 10 sets 0x20 in byte
            // 1.
            buffer.set(index, buffer.get(index) | (0x80 >>> (length % 8)));
        }
        length++;
    }

    public int getLengthInBits() {
        return length;
    }
}
