package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaStorageTest {
    @Test
    public void sqliteHelperRunsStatementsAndAnswersRowsAsJson() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SqliteHelper helper = new SqliteHelper(context, "websql_test", 1, -1);
        assertTrue(helper.openDb());
        helper.execute("CREATE TABLE t (id INTEGER, name TEXT)");
        helper.execute("INSERT INTO t VALUES (7, 'seven')");
        JSONObject rows = new JSONObject(helper.queryJson("SELECT * FROM t WHERE id = ?", new String[]{"7"}))
                .getJSONObject("rows");
        assertEquals(1, rows.getInt("length"));
        JSONObject item = rows.getJSONArray("item").getJSONObject(0);
        assertEquals("seven", item.getString("name"));
        assertEquals(0, item.getInt("ctn"));
        assertTrue(helper.deleteDb());
    }

    @Test
    public void handlerTimerTicksRepeatsAndCancels() throws Exception {
        HandlerTimer timer = new HandlerTimer();
        List<Integer> ticks = new CopyOnWriteArrayList<>();
        CountDownLatch repeated = new CountDownLatch(3);
        int once = timer.addTimer(1, false, (id, repeating) -> ticks.add(id));
        int cancelled = timer.addTimer(60000, false, (id, repeating) -> ticks.add(id));
        int repeat = timer.addTimer(1, true, (id, repeating) -> repeated.countDown());
        timer.cancelTimer(cancelled);
        assertTrue(await(repeated));
        timer.cancelTimer(repeat);
        assertEquals(List.of(once), ticks);
        timer.quit();
    }

    @Test
    public void handlerTimerHoldsTicksWhilePaused() throws Exception {
        HandlerTimer timer = new HandlerTimer();
        CountDownLatch tick = new CountDownLatch(1);
        timer.pause();
        timer.addTimer(1, false, (id, repeating) -> tick.countDown());
        assertEquals(false, await(tick));
        timer.resume();
        assertTrue(await(tick));
        timer.quit();
    }

    /** The timer thread runs on Robolectric's clock: move it on until the latch opens or 100 steps pass. */
    private static boolean await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 100 && latch.getCount() > 0; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            latch.await(5, TimeUnit.MILLISECONDS);
        }
        return latch.getCount() == 0;
    }
}
