package cn.sj.pluginmanager.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircleProgressBarTest {
    @Test
    public void ringSweepsWithTheTimeGiven() {
        CircleProgressBar bar = new CircleProgressBar(RuntimeEnvironment.getApplication());
        // Gives the view a 100 × 100 size, since onDraw is called directly with no layout pass.
        bar.layout(0, 0, 100, 100);
        bar.setTimeMillis(1250);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        bar.onDraw(canvas);
        // 1250 ms must draw a 90° arc, the first arc drawn on the canvas.
        assertEquals(90f, shadowOf(canvas).getDrawnArc(0).sweepAngle, 0f);
    }
}
