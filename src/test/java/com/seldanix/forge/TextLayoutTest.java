package com.seldanix.forge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.View;

import com.seldanix.forge.Base.PlatformInit;
import com.seldanix.forge.Base.PlatformUtils;
import com.seldanix.forge.Compontents.FontRegistry;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JavaInterfaces.ApiManager;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Text measuring and text textures, called as script code and the native renderer call them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextLayoutTest {
    private long canvasHandle;
    private Object provider;
    private FontRegistry fonts = new FontRegistry();

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformInit.init(activity);
        ForgeCanvas canvas = new ForgeCanvas(activity);
        canvas.initialize(1, false, false, View.VISIBLE, activity, null, fonts);
        activity.setContentView(canvas);
        // The handle the canvas hands the native side when its runtime is made; libforge itself
        // is not needed for text (and is loaded in the other graphics mode's class loader).
        canvasHandle = HandleRegistry.toHandle(canvas);
        provider = NativeBridge.PlatformCreateResProvider(canvasHandle);
    }

    private static int width(String text) {
        // Same face and size as the "FT" block below, so the box width is exactly the width of
        // "hello wor".
        TextPaint p = PlatformUtils.GetNormalPaint();
        p.setTextSize(20);
        p.setTypeface(PlatformUtils.loadTypeface("sans-serif", false, false, null));
        // Rounded up so the box is never narrower than the text it has to hold.
        return (int) Math.ceil(p.measureText(text));
    }

    /** Pixels whose colour passes the test, over the whole bitmap. */
    private static int count(Bitmap b, java.util.function.IntPredicate test) {
        int n = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                if (test.test(b.getPixel(x, y))) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void scriptTextInfoWrapsAtWordBoundaries() throws Exception {
        ApiManager api = new ApiManager(new JsPromiseManager());
        PlatformUtils.registerApis(api);
        // The box holds "hello wor": normal word wrap breaks after the spaces instead.
        JSONObject params = new JSONObject("{\"ST\":\"hello world again\",\"LH\":24,\"RT\":{\"W\":" + width("hello wor")
                + ",\"H\":240},\"FT\":{\"F\":\"sans-serif\",\"S\":20,\"B\":\"\",\"I\":\"\",\"A\":\"left\"},\"TA\":{\"T\":\"clip\",\"W\":\"normal\"}}");
        String[] result = api.callApi("jPNative_getTextInfo", new JSONArray().put(params.toString()).put(canvasHandle).toString(), null);
        JSONObject info = new JSONObject(result[1]);
        // "hello " and "world " are 6 characters each, so the lines start at 0, 6 and 12; 3 lines
        // at LH 24 give a height of 72.
        assertEquals("[0,6,12]", info.getJSONArray("start").toString());
        assertEquals(72, info.getInt("height"));

        // A word longer than the line is cut where it stops fitting.
        params.put("ST", "helloworldagain");
        result = api.callApi("jPNative_getTextInfo", new JSONArray().put(params.toString()).put(canvasHandle).toString(), null);
        // The second line starts at index 9, where the unbroken word stopped fitting.
        assertEquals(9, new JSONObject(result[1]).getJSONArray("start").getInt(1));
    }

    @Test
    public void glyphsWiderThanTheBoxTakeARowEach() throws Exception {
        TextPaint p = PlatformUtils.GetNormalPaint();
        p.setTextSize(20);
        PlatformUtils.LineInfo[][] rows = new PlatformUtils.LineInfo[1][];
        // No row limit: a layout that never moves on would run until memory is gone, so it runs aside.
        Thread layout = new Thread(() -> rows[0] = PlatformUtils.GetLineInfo("WW", p, -1, 1, "clip", "normal"));
        layout.setDaemon(true);
        layout.start();
        // With a 5 s bound, a layout that never ends leaves rows[0] null instead of hanging the
        // test.
        layout.join(5000);
        assertNotNull("layout did not end", rows[0]);
        // Each "W" takes a row of its own, so layout must still move on by at least one glyph when
        // none fits.
        assertEquals(2, rows[0].length);
    }

    @Test
    public void richTextLaysOutLinesAndDrawsItsColours() {
        // "\textcolor{#ff0000}{red}" is the LaTeX-style colour markup the latex flag enables; "\n"
        // forces a second line.
        String text = "plain \\textcolor{#ff0000}{red}\nnext";
        // font fields: size|align|vertical align|alt vertical align|overflow|word wrap;
        // appearance: font|bold|italic|shadow|shadow json|outline width; params end with latex=1.
        String[] strs = {"", "20|left|top|top|clip|normal", "", "sans-serif|||false|null|0", "#000000", "#00000000", ""};
        // 200 is the page width checked below and 24 the line height: 2 lines give 48.
        int[] params = {0, 0, 200, 0, 24, 1000, 1, 0};
        int[] layout = NativeBridge.PlatformGetTextInfo(provider, text.getBytes(StandardCharsets.UTF_8), strs, params, null);
        // [id, frames, 4, total height, frame top, frame height, first line, last line]
        assertEquals(1, layout[1]);
        assertEquals(48, layout[3]);
        assertEquals(1, layout[7]);

        // The page covers the full 48 px the layout reported.
        Bitmap page = NativeBridge.PlatformGetMultiLineTextTexture(provider, layout[0], 0, 48, 0, 1, 1.0);
        assertEquals(200, page.getWidth());
        // Loose thresholds allow for antialiased edge pixels; more than 20 pixels of each colour
        // shows that both runs were drawn.
        int red = count(page, c -> Color.alpha(c) > 128 && Color.red(c) > 150 && Color.green(c) < 80);
        int black = count(page, c -> Color.alpha(c) > 128 && Color.red(c) < 80);
        assertTrue(red > 20);
        assertTrue(black > 20);
    }

    private int ink(String id, String fontStyle) {
        NativeBridge.PlatformAddNewTextStyle(provider, "[{\"T\":0,\"ID\":\"L\"},{\"T\":1,\"ID\":\"" + id + "\",\"F\":\"sans-serif\","
                + fontStyle + "},{\"T\":2,\"ID\":\"C\",\"TC\":\"#000000\"}]");
        // size, max width, box height, line height, page size, latex, hinting
        int[] layout = NativeBridge.PlatformGetTextInfo2(provider, "Bold or not".getBytes(StandardCharsets.UTF_8),
                new String[]{"L", id, "C", "DISABLE"}, new int[]{30, 300, 0, 40, 1000, 0, 0}, null);
        // One line at line height 40, so a 40 px page holds all of it.
        Bitmap page = NativeBridge.PlatformGetMultiLineTextTexture(provider, layout[0], 0, 40, 0, 0, 1.0);
        return count(page, c -> Color.alpha(c) > 128);
    }

    @Test
    public void styleMapFontsDrawBoldAsBold() {
        int plain = ink("plain", "\"B\":false,\"I\":false");
        int bold = ink("bold", "\"B\":true,\"I\":false");
        int italic = ink("italic", "\"B\":false,\"I\":true");
        assertTrue(plain > 100);
        // Bold must add at least 15% more ink, while italic must stay within 10% of plain, so a
        // slanted face drawn as bold fails.
        assertTrue("bold " + bold + " plain " + plain, bold > plain * 1.15);
        assertTrue("italic " + italic + " plain " + plain, italic < plain * 1.1);
    }

    private int textWidth(ApiManager api, String text, String font) throws Exception {
        String params = "{\"ST\":\"" + text + "\",\"FT\":{\"F\":\"" + font + "\",\"S\":20,\"B\":\"\",\"I\":\"\"}}";
        return new JSONObject(api.callApi("jPNative_getTextWidth", new JSONArray().put(params).put(canvasHandle).toString(), null)[0]).getInt("ret");
    }

    @Test
    public void fontLoadedForTheCanvasMeasuresText() throws Exception {
        File ttf = File.createTempFile("mono", ".ttf");
        // loadFont takes a file path, so the bundled font is first copied out to a real file.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/DroidSansMono.ttf")) {
            Files.copy(in, ttf.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // What the script's applyFont hands the canvas's font registry.
        fonts.loadFont("mono", ttf.getPath());
        ApiManager api = new ApiManager(new JsPromiseManager());
        PlatformUtils.registerApis(api);
        // Monospaced: "iiii" is as wide as "MMMM"; in the default face it is not.
        assertEquals(textWidth(api, "MMMM", "mono"), textWidth(api, "iiii", "mono"));
        assertNotEquals(textWidth(api, "MMMM", "sans-serif"), textWidth(api, "iiii", "sans-serif"));
    }

    @Test
    public void asyncTextInfoAndPageAreReadyAfterTheWorkerRuns() throws Exception {
        String[] strs = {"", "20|left|top|top|clip|normal", "", "sans-serif|||false|null|0", "#000000", "#00000000", ""};
        int id = NativeBridge.PlatformAsyncGetTextInfo(provider, "one two".getBytes(StandardCharsets.UTF_8), strs,
                new int[]{0, 0, 200, 0, 24, 1000, 0, 0}, null);
        // A result of 0 means the worker has not finished; the loop gives up after about 5 s and
        // the upload asserts then fail.
        for (int i = 0; i < 250 && NativeBridge.PlatformGetAsyncTextLoadInfo(provider, id) == 0; i++) {
            Thread.sleep(20);
        }
        int[] layout = NativeBridge.PlatformUploadTextInfo(provider, id);
        // "one two" fits within 200 px, so the last line index is 0.
        assertEquals(0, layout[7]);

        // Height 24 is the one line's height.
        int page = NativeBridge.PlatformAsyncRequestMultiLineTextTexture(provider, layout[0], 0, 24, 0, 0, 1.0);
        for (int i = 0; i < 250 && NativeBridge.PlatformGetResTextureInfo(provider, page) == 0; i++) {
            Thread.sleep(20);
        }
        Bitmap bitmap = NativeBridge.PlatformUploadToResTexture(provider, page);
        assertEquals(200, bitmap.getWidth());
        assertTrue(count(bitmap, c -> Color.alpha(c) > 128) > 20);
    }
}
