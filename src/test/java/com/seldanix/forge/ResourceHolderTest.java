package com.seldanix.forge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.seldanix.forge.Base.PlatformInit;
import com.seldanix.forge.Compontents.FontRegistry;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.Resource.AsyncResourceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.media.DownloadManagerProxy;

/** The async resource holders, driven through AsyncResourceManager as the native renderer drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceHolderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AsyncResourceManager manager;
    private ForgeCanvas canvas;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlatformInit.init(activity);
        canvas = new ForgeCanvas(activity);
        canvas.initialize(1, false, false, View.VISIBLE, activity, new DownloadManagerProxy(activity), new FontRegistry());
        activity.setContentView(canvas);
        // Relative resource names resolve against the page's directory.
        canvas.setSourcePath("file://" + folder.getRoot().getAbsolutePath() + "/index.js");
        manager = new AsyncResourceManager();
        manager.Init(HandleRegistry.toHandle(canvas), 0);

        // A 30x20 solid red PNG, whose size and colour the first test checks.
        Bitmap red = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Polls the holder's state as the renderer does each frame: 1 ready, 2 failed. */
    private int await(int holderId) throws InterruptedException {
        // At most 250 polls 20 ms apart, about 5 s. A result of 0 means the holder is still
        // loading.
        for (int i = 0; i < 250; i++) {
            int status = manager.GetResourceInfo(holderId, 1, 0);
            if (status != 0) {
                return status;
            }
            Thread.sleep(20);
        }
        return 0;
    }

    private void request(int holderId, int type, String path) {
        // {id, type, bitmap config, etc size, swap count}, {main path, cache name}, extras
        manager.RequestResource(new int[]{holderId, type, 0, 0, 1}, new String[]{path, path}, new int[0]);
    }

    @Test
    public void localImageReportsItsSizeAndKeepsItsPixelsAcrossPolls() throws Exception {
        // Type 0 is a plain image; the leading "./" must resolve like a bare name.
        request(1, 0, "./red.png");
        assertEquals(1, await(1));
        // The renderer keeps polling; a second claim must not drop the decoded image.
        assertEquals(1, manager.GetResourceInfo(1, 1, 0));
        int[] info = new int[4];
        assertEquals(4, manager.GetDetailInfo(1, 0, info));
        // The last field is 0 here; the 2400x400 image below reports 1 there, being decoded in
        // tiles.
        assertArrayEquals(new int[]{1, 30, 20, 0}, info);
        Bitmap bitmap = manager.UploadToTexture(1);
        assertEquals(30, bitmap.getWidth());
        assertEquals(Color.RED, bitmap.getPixel(10, 10));
    }

    @Test
    public void missingImageFails() throws Exception {
        // A missing file has to end in state 2 rather than stay pending, or the renderer would
        // poll forever.
        request(2, 0, "absent.png");
        assertEquals(2, await(2));
    }

    @Test
    public void etc1TextureIsTheFirstZipEntry() throws Exception {
        // The second entry shows that only the first entry's bytes are returned, not the archive
        // contents joined.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "tex.zip")))) {
            zip.putNextEntry(new ZipEntry("tex.pkm"));
            zip.write(new byte[]{5, 6, 7, 8});
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("other"));
            zip.write(new byte[]{9});
            zip.closeEntry();
        }
        request(3, 1, "tex.zip");
        assertEquals(1, await(3));
        assertArrayEquals(new byte[]{5, 6, 7, 8}, manager.UploadToEtcTexture(3));
    }

    @Test
    public void animatedImageAndFileHoldersLoadLocalFiles() throws Exception {
        request(4, 3, "red.png");
        assertEquals(1, await(4));
        // Frame 0 of the animated holder is the still PNG.
        Bitmap frame = manager.UploadToAPicTexture(4, 0, 0);
        assertEquals(20, frame.getHeight());
        assertEquals(Color.RED, frame.getPixel(5, 5));

        request(5, 5, "red.png");
        assertEquals(1, await(5));
        // The file holder (type 5) fails on a missing path just like the image holder.
        request(6, 5, "none.bin");
        assertEquals(2, await(6));
    }

    @Test
    public void imageOver2048PixelsIsDecodedInTiles() throws Exception {
        // 2400x400: the top half red, the bottom half blue.
        Bitmap big = Bitmap.createBitmap(2400, 400, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        for (int y = 200; y < 400; y++) {
            for (int x = 0; x < 2400; x++) {
                big.setPixel(x, y, Color.BLUE);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "big.png"))) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        request(7, 0, "big.png");
        assertEquals(1, await(7));
        int[] info = new int[4];
        manager.GetDetailInfo(7, 0, info);
        // Width 2400 is over 2048, so the last field is 1.
        assertArrayEquals(new int[]{1, 2400, 400, 1}, info);

        // A tile holder on image 7: source and target size, then (tile index, top, height) bands.
        manager.RequestResource(new int[]{8, 4, 0, 0, 1}, new String[]{"", ""},
                new int[]{7, 2400, 400, 2400, 400, 0, 0, 200, 1, 200, 200});
        assertEquals(1, await(8));
        Bitmap top = manager.UploadToTileTexture(8, 0, 0);
        assertEquals(200, top.getHeight());
        assertEquals(Color.RED, top.getPixel(100, 100));
        Bitmap bottom = manager.UploadToTileTexture(8, 1, 0);
        // Each tile keeps the full 2400 px width; only the rows are split.
        assertEquals(2400, bottom.getWidth());
        assertEquals(Color.BLUE, bottom.getPixel(100, 100));
    }

    @Test
    public void pausedCanvasHoldsDecodingUntilResumed() throws Exception {
        canvas.setPaused(true);
        request(9, 0, "red.png");
        // For 300 ms the holder must stay at 0; decoding only starts once the canvas is resumed.
        Thread.sleep(300);
        assertEquals(0, manager.GetResourceInfo(9, 1, 0));
        canvas.setPaused(false);
        assertEquals(1, await(9));
    }
}
