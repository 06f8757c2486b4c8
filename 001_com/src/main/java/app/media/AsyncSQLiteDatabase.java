/*
 * Wraps an Android SQLite database so that its work runs on one background HandlerThread. The
 * public asynchronous methods post Runnables to a Handler on that thread, so tasks run one at a
 * time in the order they were posted. Results come back through ResultCallback.onRows or onError,
 * on that background thread. Each row stores its property values in columns that are added on
 * demand, plus a jsi_key_type column recording each value's type, which readRow uses to rebuild
 * typed values. openCursor hands out ids that map to open cursors for later moveCursor and
 * closeCursor calls, and reads and writes are rejected unless a beginTransaction task has already
 * run.
 */
package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatatypeMismatchException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.solvetra.jsi.JSIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSQLiteDatabase {

    /**
     * Null before openDatabase succeeds and after close; every row operation checks it first and
     * reports DatabaseClosedError.
     */
    private SQLiteDatabase database;

    private HandlerThread thread;
    /**
     * Bound to the looper of the thread above, so every posted task runs serially on that one
     * thread.
     */
    private Handler handler;

    /**
     * incrementAndGet means the first id handed out is 1; queryRows treats an id of 0 as "do not
     * keep the cursor". openDatabaseSync replaces the counter, so ids restart after each open.
     */
    private AtomicInteger cursorIdCounter = new AtomicInteger(0);
    /**
     * Assigned only in openDatabaseSync; maps ids from openCursor to cursors left open on their
     * current row.
     */
    private ConcurrentHashMap<Integer, Cursor> cursors;

    /**
     * Nesting count of beginTransaction calls, touched only by handler tasks; the SQLite
     * transaction starts on the step from 0 to 1 and commits on the step from 1 to 0.
     */
    private int transactionDepth = 0;

    /**
     * Shared by all instances and set by initDataDirectory; database file names are resolved
     * against it.
     */
    private static String databaseDir;

    /**
     * Passed to ResultCallback.onError so callers can tell failure kinds apart.
     */
    public enum ErrorCode {
        OpenDatabaseError,
        DeleteDatabaseError,
        DatabaseClosedError,
        VersionDowngradeError,
        OutOfTransactionError,
        DatatypeMismatchError,
        InvalidArgsError,
        DatabaseOperateError,
        CursorMoveError,
    }

    /**
     * Wraps the name in double quotes and doubles any embedded quote, so a"b becomes "a""b"; a
     * null name becomes the identifier "null" through String.valueOf.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
    }

    /**
     * Decodes the cursor's current row into a flat list of alternating column name and value,
     * driven by the row's jsi_key_type text rather than the table's columns. For "n:I;s:S;" it
     * returns [n, int value, s, string value]. Past the last row it returns an empty list.
     */
    private ArrayList<Object> readRow(Cursor cur) {
        ArrayList<Object> res = new ArrayList<>();

        if (cur.isAfterLast()) {
            return res;
        }

        // jsi_key_type holds "column:type;" pairs describing how each column was stored
        String keyType = cur.getString(cur.getColumnIndex("jsi_key_type"));
        // split drops trailing empty strings, and the isEmpty check skips any empty piece from a
        // doubled separator.
        for (String keyTypeSet : keyType.split(";")) {
            if (keyTypeSet.isEmpty()) {
                continue;
            }
            String key = keyTypeSet.split(":")[0];
            String type = keyTypeSet.split(":")[1];

            // A recorded column that is not present in the result is skipped, so the pair is left
            // out.
            int ci = cur.getColumnIndex(key);
            if (ci < 0) {
                continue;
            }

            Object o = null;
            switch (type) {
                case "S":
                    o = cur.getString(ci);
                    break;
                case "I":
                    o = cur.getInt(ci);
                    break;
                case "D":
                    o = cur.getDouble(ci);
                    break;
                case "N":
                    o = null;
                    break;
                default:
                    o = cur.getString(ci);
                    break;
            }
            res.add(key);
            res.add(o);
        }
        return res;
    }

    private JSONObject describeTables(SQLiteDatabase db, String[] tbNames) throws JSONException {
        JSONObject json = new JSONObject();
        for (String tbn : tbNames) {
            JSONObject table = new JSONObject();
            JSONArray allKeys = new JSONArray();
            table.put("storeName", tbn);
            Cursor cur = db.rawQuery(String.format("PRAGMA table_info(%s);", quoteIdentifier(tbn)), null);

            for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                String n = cur.getString(cur.getColumnIndex("name"));
                // The internal key column is hidden: it is reported as an empty keyPath and left
                // out of allKeys.
                if (n.equals("jsi_auto_keypath")) {
                    n = "";
                } else {
                    allKeys.put(n);
                }
                boolean pk = (cur.getInt(cur.getColumnIndex("pk")) == 1);
                if (pk) {
                    // createTable declares an auto key as INTEGER and any other key as TEXT, so
                    // the declared type tells them apart.
                    boolean auto = cur.getString(cur.getColumnIndex("type")).equals("INTEGER");
                    table.put("keyPath", n);
                    table.put("autoIncrement", auto);
                }
            }
            cur.close();
            table.put("allKeys", allKeys);
            json.put(tbn, table);
        }

        return json;
    }

    /**
     * Runs on the handler thread and needs an open database inside a transaction. It selects all
     * columns, filtered to key column = keyValue when keyValue is non-null, or the whole table
     * otherwise. Only the first matching row is decoded; with keepCursor the cursor stays on that
     * row so moveCursor can walk the rest.
     */
    private void queryRows(int cursorId,
                           ResultCallback callback, String tableName, String key, String keyValue, boolean keepCursor) {
        Log.i("JSI", "AsyncSQLiteDB.querySQLiteDB() table=" + tableName + " key=" + key);
        if (database == null) {
            String msg = "Database is closed.";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.DatabaseClosedError, msg);
            return;
        }

        if (!database.inTransaction()) {
            String msg = "Failed to append data, not in transaction.";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.OutOfTransactionError, msg);
            return;
        }

        // A null or empty key means the table uses the hidden jsi_auto_keypath column.
        String columnName = (key == null || key.isEmpty()) ? "jsi_auto_keypath" : key;
        ArrayList<Object> rows = new ArrayList<>();
        // keyValue is bound as an argument, while the column name is quoted into the SQL.
        String whereClause = (keyValue == null) ? null : quoteIdentifier(columnName) + "=?";
        String[] whereArgs = (keyValue == null) ? null : new String[]{keyValue};
        Cursor result;
        try {
            result = database.query(quoteIdentifier(tableName), null, whereClause, whereArgs, null, null, null);
        } catch (Exception ex) {
            Log.w("JSI", JSIUtil.logPrefix() + " Failed to query table: " + tableName, ex);
            callback.onError(ErrorCode.DatabaseOperateError, ex.getMessage());
            return;
        }

        Log.i("JSI", "cursor count=" + result.getCount());

        // The cursor is positioned only when rows exist, so no match yields an empty list.
        if (result.getCount() > 0) {
            result.moveToFirst();
            rows = readRow(result);
        }
        // keep the cursor open for later moveCursor/closeCursor calls
        if (keepCursor && cursorId > 0) {
            cursors.put(cursorId, result);
            Log.i("JSI", "AsyncSQLiteDB open cursor id: " + cursorId);
        } else {
            result.close();
        }
        callback.onRows(rows);
    }

    /**
     * Starts the worker thread at once; its name gets the given suffix.
     */
    public AsyncSQLiteDatabase(String threadName) {
        thread = new HandlerThread("JSIAsyncSQLite:" + threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Must run before openDatabase or deleteDatabase, because both resolve file names against
     * databaseDir; it creates the directory and any missing parents.
     */
    public static void initDataDirectory(Context context) {
        databaseDir = context.getApplicationInfo().dataDir + "/JSIDatabase/";
        File dbDir = new File(databaseDir);
        dbDir.mkdirs();
    }

    /**
     * Lists user tables by reading sqlite_master, excluding the android_metadata and
     * sqlite_sequence bookkeeping tables.
     */
    private String[] listTableNames(SQLiteDatabase db) {
        ArrayList<String> tableNames = new ArrayList<>();

        String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence')";
        Log.i("JSI", "AsyncSQLiteDB exec SQL: " + sql);

        Cursor result = db.rawQuery(sql, null);
        result.moveToFirst();
        while (!result.isAfterLast()) {
            String n = result.getString(result.getColumnIndex("name"));
            tableNames.add(n);
            result.moveToNext();
        }
        result.close();

        String[] stringArray = tableNames.toArray(new String[0]);
        Log.d("JSI", JSIUtil.logPrefix() + " tablenames=" + Arrays.toString(stringArray));
        return stringArray;
    }

    /**
     * Opens or creates the file under databaseDir and resets the cursor map and id counter. A
     * version of 0 or less skips the version check. If the stored version is higher, it reports
     * VersionDowngradeError and sends no schema. If the file is at 1 and 2 is requested, it sets
     * version 2, calls onTableNames with the existing tables, then still sends the schema through
     * onRows.
     */
    private void openDatabaseSync(String databasePath, int version, TableNamesCallback callback) {
        Log.i("JSI", JSIUtil.logPrefix());

        try {
            File dbFile = new File(databaseDir, databasePath);
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            cursors = new ConcurrentHashMap<>();
            cursorIdCounter = new AtomicInteger(0);

            int oldVersion = database.getVersion();
            if (version > 0) {
                if (oldVersion > version) {
                    String msg = "The requested version (" + version + ") is less than the existing version (" + oldVersion + ").";
                    callback.onError(ErrorCode.VersionDowngradeError, msg);
                    return;
                } else if (oldVersion < version) {
                    database.setVersion(version);
                    callback.onTableNames(listTableNames(database));
                }
            }

            String[] tbNames = listTableNames(database);
            JSONObject schema = describeTables(database, tbNames);
            ArrayList<Object> rows = new ArrayList<>();
            // The schema is sent as a one-element list holding the JSON text.
            rows.add(schema.toString());
            callback.onRows(rows);
        } catch (Exception ex) {
            Log.e("JSI", "AsyncSQLiteDB.openSQLiteDB() Failed to open SqliteDB " + databasePath, ex);
            // Any failure closes and clears the handle, so later operations see a closed database.
            if (database != null) {
                database.close();
                database = null;
            }
            callback.onError(ErrorCode.OpenDatabaseError, ex.getMessage());
        }
    }

    /**
     * Deletes every row of the table inside the current transaction. An SQL failure is only
     * logged, and the callback still gets an empty list.
     */
    private void clearTable(ResultCallback callback, String table) {
        Log.i("JSI", JSIUtil.logPrefix());
        if (database == null) {
            String msg = "Database is closed.";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.DatabaseClosedError, msg);
            return;
        }

        if (!database.inTransaction()) {
            String msg = "Failed to clear data, not in transaction.";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.OutOfTransactionError, msg);
            return;
        }

        String deleteStr = "delete from " + quoteIdentifier(table);
        Log.i("JSI", "AsyncSQLiteDB exec SQL: " + deleteStr);
        try {
            database.execSQL(deleteStr);
        } catch (Exception ex) {
            Log.w("JSI", JSIUtil.logPrefix() + " Failed to exec SQL: " + deleteStr, ex);
        }
        ArrayList<Object> rows = new ArrayList<>();
        callback.onRows(rows);
    }

    /**
     * keyPropValues alternates property name and value. An odd length is rejected before the
     * database is checked. Columns the table lacks are added as TEXT, each value's type is
     * recorded in jsi_key_type, and then the row is inserted, or updated when update is true and
     * the insert was ignored.
     */
    private void insertOrUpdateRow(ResultCallback callback, boolean update,
                                   String table, String key, String keyValue, Object... keyPropValues) {
        Log.i("JSI", JSIUtil.logPrefix());
        if (keyPropValues.length % 2 != 0) {
            String msg = "Invalid props: object[key,value] % 2 != 0";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.InvalidArgsError, msg);
            return;
        }

        if (database == null) {
            String msg = "Database is closed.";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.DatabaseClosedError, msg);
            return;
        }

        if (!database.inTransaction()) {
            String msg = "Failed to append data, not in transaction.";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.OutOfTransactionError, msg);
            return;
        }

        String columnName = (key == null || key.isEmpty()) ? "jsi_auto_keypath" : key;
        String allKeys;
        try {
            // allKeys is the JSON text of the column array, such as ["a","b"], so a property is
            // matched by searching for its quoted name.
            allKeys = describeTables(database, new String[]{table}).getJSONObject(table).getJSONArray("allKeys").toString();
        } catch (Exception ex) {
            Log.w("JSI", JSIUtil.logPrefix(), ex);
            callback.onError(ErrorCode.DatabaseOperateError, ex.getMessage());
            return;
        }

        ArrayList<String> alterStatements = new ArrayList<>();
        ContentValues values = new ContentValues();
        String keyType = "";
        for (int i = 0; i < keyPropValues.length; i += 2) {
            String prop = (String) keyPropValues[i];
            Object value = keyPropValues[i + 1];

            // add a column for every property the table does not have yet
            if (!allKeys.contains("\"" + prop + "\"")) {
                alterStatements.add("ALTER TABLE " + quoteIdentifier(table) + " ADD COLUMN " + quoteIdentifier(prop) + " TEXT;");
            }
            // Each type gets a mark: null is N, Integer is I, Double is D, and anything else, such
            // as Long or Boolean, is stored via String.valueOf and marked S. So ("n", 5, "f",
            // true) gives "n:I;f:S;", and readRow later returns the "f" value as a string.
            if (value == null) {
                keyType += (prop + ":N;");
                values.putNull(quoteIdentifier(prop));
                continue;
            }
            if (value instanceof Integer) {
                keyType += (prop + ":I;");
                values.put(quoteIdentifier(prop), (Integer) value);
                continue;
            }
            if (value instanceof Double) {
                keyType += (prop + ":D;");
                values.put(quoteIdentifier(prop), (Double) value);
                continue;
            }
            keyType += (prop + ":S;");
            values.put(quoteIdentifier(prop), String.valueOf(value));
        }
        // createTable declares jsi_key_type NOT NULL, so it is always filled, even when there are
        // no properties.
        values.put("jsi_key_type", keyType);

        try {
            // The new columns must exist before the insert names them.
            for (String alterSql : alterStatements) {
                Log.i("JSI", "AsyncSQLiteDB exec SQL: " + alterSql);
                database.execSQL(alterSql);
            }

            // insert is ignored on conflict; then fall back to updating the existing row
            long rs = database.insertWithOnConflict(quoteIdentifier(table), null, values, SQLiteDatabase.CONFLICT_IGNORE);
            // An ignored insert returns -1; update returns the count of changed rows, and only a
            // negative result is reported as an error below. With update false, a key conflict
            // ends in DatabaseOperateError.
            if (rs < 0 && update) {
                rs = database.update(quoteIdentifier(table), values, quoteIdentifier(columnName) + "=?", new String[]{keyValue});
            }

            if (rs < 0) {
                callback.onError(ErrorCode.DatabaseOperateError, "Failed to insert or update");
                return;
            }
            ArrayList<Object> rows = new ArrayList<>();
            // The callback gets the caller's keyValue, not the row id returned by the insert.
            rows.add(keyValue);
            callback.onRows(rows);
        } catch (SQLiteDatatypeMismatchException ex) {
            Log.w("JSI", JSIUtil.logPrefix() + " Failed to alter table: " + table, ex);
            callback.onError(ErrorCode.DatatypeMismatchError,
                    "Failed to alter table: " + table + ". " + ex.getMessage());
        } catch (Exception ex) {
            Log.w("JSI", JSIUtil.logPrefix() + " Failed to alter table: " + table, ex);
            callback.onError(ErrorCode.DatabaseOperateError,
                    "Failed to alter table: " + table + ". " + ex.getMessage());
        }
    }

    /**
     * Deletes rows whose key column equals keyValue inside the current transaction; on success it
     * sends an empty list whatever the number of rows removed.
     */
    private void deleteRow(ResultCallback callback,
                           String table, String key, String keyValue) {
        Log.i("JSI", JSIUtil.logPrefix());
        if (database == null) {
            String msg = "Database is closed.";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.DatabaseClosedError, msg);
            return;
        }

        if (!database.inTransaction()) {
            String msg = "Failed to append data, not in transaction.";
            Log.w("JSI", JSIUtil.logPrefix() + msg);
            callback.onError(ErrorCode.OutOfTransactionError, msg);
            return;
        }

        String columnName = (key == null || key.isEmpty()) ? "jsi_auto_keypath" : key;
        try {
            database.delete(quoteIdentifier(table), quoteIdentifier(columnName) + "=?", new String[]{keyValue});
        } catch (Exception ex) {
            Log.w("JSI", JSIUtil.logPrefix() + " Failed to delete from table: " + table, ex);
            callback.onError(ErrorCode.DatabaseOperateError, ex.getMessage());
            return;
        }
        ArrayList<Object> rows = new ArrayList<>();
        callback.onRows(rows);
    }

    /**
     * Runs on the caller's thread. It first drops every task still queued on the handler, then
     * takes the same lock that the openDatabase task holds, so an open that is running finishes
     * first. Returns 0 on success and -1 otherwise.
     */
    public int deleteDatabase(String path) {
        handler.removeCallbacksAndMessages(null);

        synchronized (this) {
            Log.i("JSI", "AsyncSQLiteDB.deleteDatabase() name:" + path);
            boolean rs = SQLiteDatabase.deleteDatabase(new File(databaseDir, path));
            return rs ? 0 : -1;
        }
    }

    /**
     * Runs on the caller's thread, not the handler. A null pk uses the hidden jsi_auto_keypath
     * column, and auto makes the key INTEGER rather than TEXT. IF NOT EXISTS makes a repeat call
     * return 0; a closed database or an SQL failure returns -1.
     */
    public int createTable(String table, String pk, boolean auto) {
        Log.d("JSI", JSIUtil.logPrefix());
        if (database == null) {
            return -1;
        }

        pk = (pk == null) ? "jsi_auto_keypath" : pk;
        String sql = String.format("CREATE TABLE IF NOT EXISTS %s (\'jsi_key_type\' TEXT NOT NULL, %s %s PRIMARY KEY);",
                quoteIdentifier(table), quoteIdentifier(pk), auto ? "INTEGER" : "TEXT");
        Log.i("JSI", "AsyncSQLiteDB exec SQL: " + sql);

        try {
            database.execSQL(sql);
        } catch (Exception e) {
            Log.w("JSI", JSIUtil.logPrefix() + " Failed to exec SQL: " + sql, e);
            return -1;
        }
        return 0;
    }

    /**
     * Runs on the caller's thread; returns 0 when the table is gone or was never there, and -1
     * when the database is closed or the SQL fails.
     */
    public int dropTable(String table) {
        Log.d("JSI", JSIUtil.logPrefix());
        if (database == null) {
            return -1;
        }

        String sql = String.format("DROP TABLE IF EXISTS %s;", quoteIdentifier(table));
        Log.i("JSI", "AsyncSQLiteDB exec SQL: " + sql);

        try {
            database.execSQL(sql);
        } catch (Exception e) {
            Log.w("JSI", JSIUtil.logPrefix() + " Failed to exec SQL: " + sql, e);
            return -1;
        }
        return 0;
    }

    /**
     * Only the outermost begin starts a SQLite transaction; nested calls just raise the depth. It
     * does nothing while the database is closed.
     */
    public void beginTransaction() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (database == null) {
                    return;
                }
                if (transactionDepth == 0) {
                    database.beginTransaction();
                    Log.i("JSI", "AsyncSQLiteDB beginTransaction");
                }
                transactionDepth++;
            }
        };
        handler.post(task);
    }

    /**
     * Each end lowers the depth. Once it reaches 0, the transaction is marked successful and
     * committed, so this path always commits.
     */
    public void endTransaction() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (database == null) {
                    return;
                }
                transactionDepth--;
                if (database.inTransaction() && transactionDepth == 0) {
                    Log.i("JSI", "AsyncSQLiteDB endTransaction");
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
            }
        };
        handler.post(task);
    }

    /**
     * Posted, so it runs after any earlier openCursor task for the same id; unknown or already
     * closed ids are ignored.
     */
    public void closeCursor(int cursorId) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Cursor cs = cursors.get(cursorId);
                if (cs == null || cs.isClosed()) {
                    return;
                }

                Log.i("JSI", "AsyncSQLiteDB close cursor id: " + cursorId);
                cs.close();
                cursors.remove(cursorId);
            }
        };
        handler.post(task);
    }

    /**
     * Cursor.move is relative: after openCursor leaves the cursor on row 0, a num of 2 reads row
     * 2. Moving past the end makes readRow return an empty list.
     */
    public void moveCursor(int cursorId, ResultCallback callback, int num) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Cursor cs = cursors.get(cursorId);
                if (cs == null || cs.isClosed()) {
                    callback.onError(ErrorCode.CursorMoveError, "The cursor is closed.");
                    return;
                }

                cs.move(num);
                Log.i("JSI", "AsyncSQLiteDB move cursor id: " + cursorId);

                ArrayList<Object> rows = readRow(cs);

                callback.onRows(rows);
            }
        };
        handler.post(task);
    }

    /**
     * The lock pairs with deleteDatabase, so an open and a delete on this instance do not overlap.
     */
    public void openDatabase(String dbPath, int version, TableNamesCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                synchronized (AsyncSQLiteDatabase.this) {
                    openDatabaseSync(dbPath, version, callback);
                    Log.d("JSI", "AsyncSQLiteDB open()");
                }
            }
        };
        handler.post(task);
    }

    /**
     * Posts clearTable to the handler thread; the result arrives on the callback.
     */
    public void clear(ResultCallback callback, String table) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                clearTable(callback, table);
            }
        };
        handler.post(task);
    }

    /**
     * Posts deleteRow to the handler thread.
     */
    public void delete(ResultCallback callback,
                       String table, String key, String keyValue) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                deleteRow(callback, table, key, keyValue);
            }
        };
        handler.post(task);
    }

    /**
     * Posts insertOrUpdateRow; the varargs array is captured as passed.
     */
    public void insertOrUpdate(ResultCallback callback, boolean update,
                               String table, String key, String keyValue, Object ... keyPropValues) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                insertOrUpdateRow(callback, update, table, key, keyValue, keyPropValues);
            }
        };
        handler.post(task);
    }

    /**
     * Uses cursor id 0 and keepCursor false, so the cursor is closed right after the first row is
     * read.
     */
    public void query(ResultCallback callback,
                      String table, String key, String keyValue) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                queryRows(0, callback, table, key, keyValue,false);
            }
        };
        handler.post(task);
    }

    /**
     * The id is allocated on the caller's thread and returned before the query runs. Later
     * moveCursor or closeCursor tasks still run after it because the handler is first-in,
     * first-out. If the query fails, no cursor is stored under the id, and moveCursor reports
     * CursorMoveError.
     */
    public int openCursor(ResultCallback callback,
                          String table, String key, String keyValue) {
        int cursorId = cursorIdCounter.incrementAndGet();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                queryRows(cursorId, callback, table, key, keyValue,true);
            }
        };
        handler.post(task);
        return cursorId;
    }

    /**
     * The close task is posted before the thread quits, and quitSafely still runs tasks already
     * due, so the database is closed first. Below API 18 the thread is left running. Because
     * handler becomes null, no posting method may be called on this instance afterwards.
     */
    public void close() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (database != null) {
                    Log.d("JSI", "AsyncSQLiteDB close()");
                    database.close();
                }
                database = null;
            }
        };
        handler.post(task);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            thread.quitSafely();
        }
        handler = null;
    }

    /**
     * Used by openDatabase; onTableNames fires only when the stored version is raised, and onRows
     * then carries the schema.
     */
    public interface TableNamesCallback extends ResultCallback {
        void onTableNames(String[] tableNames);
    }

    /**
     * Both methods are called on the background thread, not the caller's thread. onRows carries
     * decoded row pairs, a key value, a schema string or an empty list, depending on the
     * operation.
     */
    public interface ResultCallback {
        void onRows(ArrayList<Object> rows);
        void onError(ErrorCode code, String msg);
    }
}
