package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;


import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSILocalStorage;
import com.solvetra.enhance.JavaInterfaces.JsPromise;
import com.solvetra.enhance.JavaInterfaces.JsPromiseManager;
import com.solvetra.enhance.JsDataTempStorage;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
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
    public void sqliteHelperKeepsWideNumbersAndSurvivesFailedStatements() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SqliteHelper helper = new SqliteHelper(context, "websql_wide", 1, -1);
        helper.execute("CREATE TABLE t (stamp INTEGER, price REAL)");
        try {
            helper.execute("INSERT INTO missing VALUES (1)");
            fail("a statement on a missing table must fail");
        } catch (android.database.SQLException expected) {
        }
        helper.execute("INSERT INTO t VALUES (1700000000123, 0.1)");
        assertEquals("{}", helper.queryJson("SELECT * FROM nowhere", null));

        // Reopened, the insert after the failed statement is there: it was committed.
        helper.closeDb();
        JSONObject item = new JSONObject(helper.queryJson("SELECT * FROM t", null))
                .getJSONObject("rows").getJSONArray("item").getJSONObject(0);
        assertEquals(1700000000123L, item.getLong("stamp"));
        assertEquals(0.1, item.getDouble("price"), 0);
        assertTrue(helper.deleteDb());
    }

    @Test
    public void sqliteHelperKeepsWritesMadeAfterAVersionChange() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SqliteHelper v1 = new SqliteHelper(context, "websql_upgrade", 1, -1);
        v1.execute("CREATE TABLE old (id INTEGER)");
        v1.closeDb();
        SqliteHelper v2 = new SqliteHelper(context, "websql_upgrade", 2, -1);
        v2.execute("CREATE TABLE fresh (id INTEGER)");
        v2.execute("INSERT INTO fresh VALUES (5)");
        v2.closeDb();

        SqliteHelper again = new SqliteHelper(context, "websql_upgrade", 2, -1);
        assertEquals("{\"rows\":{\"length\":1,\"item\":[{\"id\":5,\"ctn\":0}]}}",
                again.queryJson("SELECT * FROM fresh", null));
        assertEquals("{}", again.queryJson("SELECT * FROM old", null));
        assertTrue(again.deleteDb());
    }

    @Test
    public void handlerTimerTicksRepeatsAndCancels() throws Exception {
        HandlerTimer timer = new HandlerTimer();
        List<Integer> ticks = new CopyOnWriteArrayList<>();
        CountDownLatch repeated = new CountDownLatch(3);
        List<Boolean> lastFlags = new CopyOnWriteArrayList<>();
        int once = timer.addTimer(1, false, (id, last) -> { ticks.add(id); lastFlags.add(last); });
        int cancelled = timer.addTimer(60000, false, (id, last) -> ticks.add(id));
        int repeat = timer.addTimer(1, true, (id, last) -> { if (!last) repeated.countDown(); });
        timer.cancelTimer(cancelled);
        assertTrue(await(repeated));
        timer.cancelTimer(repeat);
        assertEquals(List.of(once), ticks);
        // The one-shot timer's tick is its last; the repeating timer's ticks are not.
        assertEquals(List.of(true), lastFlags);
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

    @Test
    public void localStorageKeepsItemsPerDomain() throws Exception {
        JSIEngineContext engine = new JSIEngineContext();
        JSIEnhanceContext enhance = new JSIEnhanceContext();
        enhance.onPlatformCreate(engine);
        enhance.setContext(RuntimeEnvironment.getApplication());
        JSILocalStorage shop = new JSILocalStorage();
        shop.onPlatformCreate(enhance);
        shop.nativeSetDomain("shop");
        JSILocalStorage plain = new JSILocalStorage();
        plain.onPlatformCreate(enhance);

        shop.nativeSetItem("color", "red");
        shop.nativeSetItem("size", "L");
        shop.nativeSetItem("color", "blue");
        plain.nativeSetItem("color", "green");

        assertEquals("blue", shop.nativeGetItem("color"));
        assertEquals("green", plain.nativeGetItem("color"));
        assertEquals("[{\"key\":\"color\",\"value\":\"blue\"},{\"key\":\"size\",\"value\":\"L\"}]",
                shop.nativeSyncProperty());

        shop.nativeRemoveItem("size");
        assertEquals("---NO-FOUND---", shop.nativeGetItem("size"));
        shop.nativeClear();
        assertEquals("[]", shop.nativeSyncProperty());
        assertEquals("green", plain.nativeGetItem("color"));

        // Another domain on the same object reads its own items.
        shop.nativeSetDomain("_Default_");
        assertEquals("green", shop.nativeGetItem("color"));
    }

    @Test
    public void webSqlOpensExecutesQueriesClosesAndDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JsDataTempStorage.getInstance();
        BlockingQueue<Object> acks = new LinkedBlockingQueue<>();
        JsPromiseManager manager = new JsPromiseManager() {
            @Override
            public void sendPromiseAck(String ack) {
                acks.add(ack);
            }
        };
        WebSqlModule sql = WebSqlModule.getInstance(context);

        sql.openDatabase(3, "notes", 1, -1, new JsPromise(1, manager));
        assertEquals(0, value(acks));
        sql.executeSql(3, "notes", "CREATE TABLE n (id INTEGER, body TEXT)", new JsPromise(2, manager));
        sql.executeSql(3, "notes", "INSERT INTO n VALUES (1, 'hi')", new JsPromise(3, manager));
        sql.executeSql(3, "notes", "INSERT INTO nowhere VALUES (1)", new JsPromise(4, manager));
        assertEquals(0, value(acks));
        assertEquals(0, value(acks));
        assertEquals(-1, value(acks));

        sql.rawQuery(3, "notes", "SELECT * FROM n WHERE id = ?", "[1]", new JsPromise(5, manager));
        JSONObject answer = new JSONObject((String) value(acks));
        assertEquals(0, answer.getInt("status"));
        JSONObject rows = new JSONObject(JsDataTempStorage.getInstance().getString(answer.getInt("pick_token")))
                .getJSONObject("rows");
        assertEquals("hi", rows.getJSONArray("item").getJSONObject(0).getString("body"));
        sql.rawQuery(3, "notes", "SELECT * FROM n", "[", new JsPromise(6, manager));
        assertEquals(-1, new JSONObject((String) value(acks)).getInt("status"));

        sql.closeDatabase(3, "notes", new JsPromise(7, manager));
        assertEquals(0, value(acks));
        sql.closeDatabase(3, "notes", new JsPromise(8, manager));
        assertEquals(-1, value(acks));

        sql.openDatabase(3, "notes", 1, -1, new JsPromise(9, manager));
        sql.deleteDatabase(3, "notes", new JsPromise(10, manager));
        assertEquals(0, value(acks));
        assertEquals(0, value(acks));
        assertFalse(context.getDatabasePath("notes_").exists());
        sql.releaseFor(3);
    }

    /** The value of the next promise answer; each must be a resolve. */
    private static Object value(BlockingQueue<Object> acks) throws Exception {
        JSONObject ack = new JSONObject((String) next(acks));
        assertEquals(1, ack.getInt("status"));
        return ack.get("value");
    }

    @Test
    public void indexedDbStoresReadsWithCursorsAndDeletes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AsyncSQLiteDatabase.initDataDirectory(context);
        AsyncSQLiteDatabase db = new AsyncSQLiteDatabase("test");
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        db.openDatabase("shelf", 2, new AsyncSQLiteDatabase.TableNamesCallback() {
            @Override
            public void onTableNames(String[] tableNames) {
                results.add(Arrays.asList(tableNames));
            }

            @Override
            public void onRows(ArrayList<Object> rows) {
                results.add(rows);
            }

            @Override
            public void onError(AsyncSQLiteDatabase.ErrorCode code, String msg) {
                results.add(code);
            }
        });
        assertEquals(List.of(), next(results));
        assertEquals("{}", ((List<?>) next(results)).get(0));

        assertEquals(0, db.createTable("books", "isbn", false));
        assertEquals(0, db.createTable("notes", null, true));
        AsyncSQLiteDatabase.ResultCallback callback = new AsyncSQLiteDatabase.ResultCallback() {
            @Override
            public void onRows(ArrayList<Object> rows) {
                results.add(rows);
            }

            @Override
            public void onError(AsyncSQLiteDatabase.ErrorCode code, String msg) {
                results.add(code);
            }
        };

        db.insertOrUpdate(callback, false, "books", "isbn", "1", "isbn", "1", "title", "A");
        assertEquals(AsyncSQLiteDatabase.ErrorCode.OutOfTransactionError, next(results));

        db.beginTransaction();
        db.insertOrUpdate(callback, false, "books", "isbn", "1", "isbn", "1", "title", "A", "pages", 12);
        db.insertOrUpdate(callback, false, "books", "isbn", "2", "isbn", "2", "title", "B", "price", 2.5);
        db.insertOrUpdate(callback, true, "books", "isbn", "1", "isbn", "1", "title", "A2", "pages", 13);
        assertEquals(List.of("1"), next(results));
        assertEquals(List.of("2"), next(results));
        assertEquals(List.of("1"), next(results));

        db.query(callback, "books", "isbn", "1");
        assertEquals(Arrays.asList("isbn", "1", "title", "A2", "pages", 13), next(results));

        int cursor = db.openCursor(callback, "books", "isbn", null);
        assertEquals(Arrays.asList("isbn", "1", "title", "A2", "pages", 13), next(results));
        db.moveCursor(cursor, callback, 1);
        assertEquals(Arrays.asList("isbn", "2", "title", "B", "price", 2.5), next(results));
        db.closeCursor(cursor);
        db.moveCursor(cursor, callback, 1);
        assertEquals(AsyncSQLiteDatabase.ErrorCode.CursorMoveError, next(results));

        db.delete(callback, "books", "isbn", "1");
        next(results);
        db.query(callback, "books", "isbn", "1");
        assertEquals(List.of(), next(results));
        db.clear(callback, "books");
        next(results);
        db.query(callback, "books", "isbn", "2");
        assertEquals(List.of(), next(results));
        // A missing table is an error for the caller, and a long value is kept.
        db.query(callback, "nowhere", "isbn", "1");
        assertEquals(AsyncSQLiteDatabase.ErrorCode.DatabaseOperateError, next(results));
        db.insertOrUpdate(callback, false, "books", "isbn", "3", "isbn", "3", "stamp", 1700000000123L);
        assertEquals(List.of("3"), next(results));
        db.query(callback, "books", "isbn", "3");
        assertEquals(Arrays.asList("isbn", "3", "stamp", "1700000000123"), next(results));
        // A store with the automatic key deletes by its empty key name, as it queries.
        db.insertOrUpdate(callback, false, "notes", "", "1", "text", "a");
        assertEquals(List.of("1"), next(results));
        db.delete(callback, "notes", "", "1");
        assertEquals(List.of(), next(results));
        db.query(callback, "notes", "", "1");
        assertEquals(List.of(), next(results));
        db.endTransaction();

        db.close();
        AsyncSQLiteDatabase other = new AsyncSQLiteDatabase("test2");
        assertEquals(0, other.deleteDatabase("shelf"));
        assertFalse(new java.io.File(context.getApplicationInfo().dataDir + "/JSIDatabase/shelf").exists());
        other.close();
    }

    private static Object next(BlockingQueue<Object> results) throws InterruptedException {
        Object result = results.poll(10, TimeUnit.SECONDS);
        if (result == null) {
            fail("no answer from the database thread");
        }
        return result;
    }
}
