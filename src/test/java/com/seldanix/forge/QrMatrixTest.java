package com.seldanix.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.Decoder;
import com.seldanix.forge.Base.QrMatrix;

import org.junit.Test;

/** QR symbols from QrMatrix, read back by a QR reader. Error-correction codes: L=1, M=0, Q=3, H=2. */
public class QrMatrixTest {
    private static boolean[][] modules(QrMatrix qr) {
        int n = qr.getModuleCount();
        boolean[][] m = new boolean[n][n];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                m[r][c] = qr.getModule(r, c);
            }
        }
        return m;
    }

    private static DecoderResult decode(int version, int level, String text) throws Exception {
        QrMatrix qr = new QrMatrix(version, level);
        qr.addSegment(text);
        qr.encode();
        DecoderResult result = new Decoder().decode(modules(qr));
        // A correct symbol needs no error correction at all.
        assertEquals(Integer.valueOf(0), result.getErrorsCorrected());
        return result;
    }

    @Test
    public void encodedSymbolsReadBackAtEachLevelAndVersion() throws Exception {
        assertEquals("HELLO WORLD", decode(1, 1, "HELLO WORLD").getText());
        assertEquals("M", decode(2, 0, "https://example.test/a?b=1").getECLevel());
        // Version 7 and up carry version bits; version 10 and up a 16-bit length field.
        String text = "QR at version seven with quartile correction, text long enough to fill blocks.";
        DecoderResult q = decode(7, 3, text);
        assertEquals(text, q.getText());
        assertEquals("Q", q.getECLevel());
        String utf8 = "字幕 subtitle ✓ " + "0123456789".repeat(10);
        assertEquals(utf8, decode(12, 2, utf8).getText());
    }

    @Test
    public void automaticVersionIsTheSmallestThatFits() throws Exception {
        QrMatrix qr = new QrMatrix(0, 1);
        // 17 bytes fit version 1-L (19 data codewords, 2 for mode and length); 18 do not.
        qr.addSegment("12345678901234567");
        qr.encode();
        assertEquals(21, qr.getModuleCount());
        qr = new QrMatrix(0, 1);
        qr.addSegment("123456789012345678");
        qr.encode();
        assertEquals(25, qr.getModuleCount());
        assertEquals("123456789012345678", new Decoder().decode(modules(qr)).getText());
    }

    @Test
    public void scannedImageWithFinderPatternsDecodes() throws Exception {
        QrMatrix qr = new QrMatrix(0, 0);
        qr.addSegment("forge qr");
        qr.encode();
        int n = qr.getModuleCount();
        int scale = 4;
        int size = (n + 8) * scale;
        int[] pixels = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int r = y / scale - 4;
                int c = x / scale - 4;
                boolean dark = r >= 0 && r < n && c >= 0 && c < n && qr.getModule(r, c);
                pixels[y * size + x] = dark ? 0xff000000 : 0xffffffff;
            }
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)));
        assertEquals("forge qr", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void textTooLongForTheVersionIsRefused() {
        QrMatrix qr = new QrMatrix(1, 2);
        qr.addSegment("more than nine bytes");
        try {
            qr.encode();
            fail();
        } catch (Error e) {
            assertTrue(e.getMessage().startsWith("code length overflow"));
        }
    }
}
