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
import com.seldanix.forge.Compontents.FontRegistry;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.NativeBridge.NativeBridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** QR symbols from QrMatrix, read back by a QR reader. Error-correction codes: L=1, M=0, Q=3, H=2. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrMatrixTest {
    /**
     * Row-major copy of the symbol; the decoder reads true as a dark module.
     */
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
        // Decoding the module grid directly skips image detection, so only the encoding itself is
        // checked.
        DecoderResult result = new Decoder().decode(modules(qr));
        // A correct symbol needs no error correction at all.
        assertEquals(Integer.valueOf(0), result.getErrorsCorrected());
        return result;
    }

    @Test
    public void encodedSymbolsReadBackAtEachLevelAndVersion() throws Exception {
        assertEquals("HELLO WORLD", decode(1, 1, "HELLO WORLD").getText());
        // A URL in byte mode at version 2, level M (code 0).
        assertEquals("M", decode(2, 0, "https://example.test/a?b=1").getECLevel());
        // Version 7 and up carry version bits; version 10 and up a 16-bit length field.
        String text = "QR at version seven with quartile correction, text long enough to fill blocks.";
        DecoderResult q = decode(7, 3, text);
        assertEquals(text, q.getText());
        assertEquals("Q", q.getECLevel());
        String utf8 = "字幕 subtitle ✓ " + "0123456789".repeat(10);
        // Version 12 with multi-byte UTF-8 text covers the 16-bit length field and non-ASCII
        // bytes.
        assertEquals(utf8, decode(12, 2, utf8).getText());
    }

    @Test
    public void automaticVersionIsTheSmallestThatFits() throws Exception {
        // Version 0 lets encode pick the version; level 1 is L.
        QrMatrix qr = new QrMatrix(0, 1);
        // 17 bytes fit version 1-L (19 data codewords, 2 for mode and length); 18 do not.
        qr.addSegment("12345678901234567");
        qr.encode();
        // The side is 17 + 4 * version: 21 for version 1 and 25 for version 2.
        assertEquals(21, qr.getModuleCount());
        qr = new QrMatrix(0, 1);
        qr.addSegment("123456789012345678");
        qr.encode();
        assertEquals(25, qr.getModuleCount());
        assertEquals("123456789012345678", new Decoder().decode(modules(qr)).getText());
    }

    @Test
    public void textTooLongForTheVersionIsRefused() {
        // Version 1 at level H holds 9 data codewords; this 20-byte text cannot fit.
        QrMatrix qr = new QrMatrix(1, 2);
        qr.addSegment("more than nine bytes");
        try {
            qr.encode();
            fail();
        } catch (Error e) {
            assertTrue(e.getMessage().startsWith("code length overflow"));
        }
    }

    @Test
    public void qrTextureFromTheResourceProviderScans() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ForgeCanvas canvas = new ForgeCanvas(activity);
        canvas.initialize(1, false, false, View.VISIBLE, activity, null, new FontRegistry());
        Object provider = NativeBridge.PlatformCreateResProvider(HandleRegistry.toHandle(canvas));
        Bitmap b = NativeBridge.PlatformGetQRCodeTexture(provider,
                "{\"W\":240,\"H\":240,\"L\":0,\"TN\":0,\"URL\":\"https://example.test/app?id=7\",\"BG\":\"#ffffff\",\"FG\":\"#000000\"}");
        int[] pixels = new int[240 * 240];
        // ARGB ints with a stride of 240, the form RGBLuminanceSource takes.
        b.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        assertEquals("https://example.test/app?id=7", new QRCodeReader().decode(image).getText());
    }
}
