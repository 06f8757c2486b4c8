package com.seldanix.forge.Base;

import java.nio.charset.StandardCharsets;

/**
 * A QR data segment in 8-bit byte mode (mode indicator 4): the text's UTF-8 bytes.
 */
class QrSegment {
    public int mode = 4;
    private final byte[] data;

    QrSegment(String text) {
        // getLength counts these bytes, not chars: a character such as "é" counts as 2.
        data = text.getBytes(StandardCharsets.UTF_8);
    }

    public int getLength() {
        return data.length;
    }

    public void write(BitBuffer buffer) {
        for (byte b : data) {
            buffer.put(b, 8);
        }
    }
}
