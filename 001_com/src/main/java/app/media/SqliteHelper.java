/*
 * Manages one SQLite file through SQLiteOpenHelper. The connection opens lazily through getDb, is
 * cached in a field, and is shared by queryJson and execute, which each run inside their own
 * transaction. Each public method that touches that field is synchronized on the helper, so those
 * calls never interleave. A version change drops all user tables and views, and deleteDb closes
 * the connection before removing the file.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

//wraps an SQL Database
public class SqliteHelper extends SQLiteOpenHelper {

    /**
     * Default cap of 2 GiB: 2 * 1024 * 1024 is an int, and multiplying by the long 1024l gives
     * 2147483648 without int overflow.
     */
    private long maxSize = 2 * 1024 * 1024 * 1024l;
    private String name = null;
    private Context context;

    public SqliteHelper(Context context, String name, int version, long maxSize) {
        super(context, name, null, version);
        this.name = name;
        // -1 selects the same 2 GiB default; any other value is kept as given and later applied
        // with setMaximumSize on each open.
        this.maxSize = maxSize == -1 ? 2 * 1024 * 1024 * 1024l : maxSize;
        this.context = context;
    }

    /**
     * Creates nothing, so after an upgrade the database is left with no user tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion != newVersion) {
            // Lists every table and view except SQLite's internal ones and android_metadata; the
            // ESCAPE clause makes the underscore in 'sqlite\_%' literal.
            Cursor c = db.rawQuery("SELECT type, name FROM sqlite_master WHERE type IN ('table','view')"
                    + " AND name NOT LIKE 'sqlite\\_%' ESCAPE '\\' AND name <> 'android_metadata'", null);
            try {
                while (c.moveToNext()) {
                    // Double quotes inside a name are doubled, so a table named my"t is dropped as
                    // "my""t".
                    db.execSQL("DROP " + c.getString(0) + " IF EXISTS \""
                            + c.getString(1).replace("\"", "\"\"") + "\"");
                }
            } finally {
                c.close();
            }
            onCreate(db);
        }
    }

    private SQLiteDatabase database = null;

    public synchronized String queryJson(String sql, String[] queryArgs) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        Cursor cursor = null;
        JSONObject root = new JSONObject();
        JSONObject rows = new JSONObject();
        JSONArray items = new JSONArray();
        try {
            cursor = db.rawQuery(sql, queryArgs);
            // The result has the shape {"rows":{"length":N,"item":[...]}}. Each row object also
            // gets a "ctn" field with its zero-based position, so two rows give length 2 and ctn
            // values 0 and 1.
            if (cursor.getCount() != 0 && cursor.moveToFirst()) {
                int ctn = 0;
                do {
                    String[] cols = cursor.getColumnNames();
                    JSONObject item = new JSONObject();
                    for (int i = 0; i < cols.length; i++) {
                        int ctype = cursor.getType(i);
                        switch (ctype) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                item.put(cols[i], cursor.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                item.put(cols[i], cursor.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_STRING:
                                item.put(cols[i], cursor.getString(i));
                                break;
                            // Null and blob columns fall here and are left out of the row object.
                            default:
                                Log.d("SqlDatabaseSupplier", "cursor.getType is not support:" + ctype);
                                break;
                        }

                    }
                    item.put("ctn", ctn);
                    items.put(item);
                    ctn++;
                } while (cursor.moveToNext());
            }
            rows.put("length", items.length());
            rows.put("item", items);
            root.put("rows", rows);
            db.setTransactionSuccessful();
            return root.toString();
        } catch (Exception ex) {
            return root.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            db.endTransaction();
        }
    }

    public synchronized void closeDb() {
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    /**
     * Runs one statement in its own transaction; an SQL error reaches the caller after
     * endTransaction rolls the statement back.
     */
    public synchronized void execute(String sql) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Closes first so the cached connection is released before Context.deleteDatabase removes the
     * file; the result is that call's boolean.
     */
    public synchronized boolean deleteDb() {
        closeDb();
        return context.deleteDatabase(name);
    }

    public synchronized boolean openDb() {
        if (database != null && database.isOpen()) {
            return true;
        }
        SQLiteException se = null;
        // the second attempt deletes the database file first
        for (int ctn = 0; ctn < 2; ++ctn) {
            try {
                if (ctn > 0) {
                    deleteDb();
                }
                database = getWritableDatabase();
                break;
            } catch (SQLiteException ex) {
                se = ex;
                try {
                    // Waits 30 ms after each failed attempt; an interrupt restores the thread's
                    // flag and the loop continues.
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Both attempts failed, so the last SQLiteException is rethrown.
        if (database == null) {
            throw se;
        }
        database.setMaximumSize(maxSize);
        return true;
    }

    public synchronized SQLiteDatabase getDb() {
        openDb();
        return database;
    }
}
