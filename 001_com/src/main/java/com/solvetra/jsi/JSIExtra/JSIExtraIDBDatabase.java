/*
 * Backs an IndexedDB-style API for JavaScript with an AsyncSQLiteDatabase that onPlatformCreate
 * opens and onPlatformDestroy closes. Store operations take a JS callback function and a store
 * name and pass condition and suffix strings straight through. Their results arrive asynchronously
 * through DatabaseCallback, which calls the JS function with "success" followed by the rows, or
 * with "error", the error name and a message. Schema calls such as createObjectStore instead
 * return an int at once: 0 on success, -1001 when no database exists, and -1002 when the operation
 * fails. The other methods use the database field directly and expect to run between create and
 * destroy.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import app.media.AsyncSQLiteDatabase;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIUtil;

import java.util.ArrayList;

public class JSIExtraIDBDatabase extends JSIExtraAdvance {
    private AsyncSQLiteDatabase database;

    public JSIExtraIDBDatabase() {
        database = null;

        Log.d("JSI", JSIUtil.prefix());
    }

    @CalledByReflect
    public static boolean DeclareInMain() { // Query
        return true;
    }

    /**
     * Adapts the results of one database operation to one JS function. Both outcomes call it with
     * AsyncNowaitCallAndRelease (0x01), which has neither the Wait nor the Retain bit.
     */
    class DatabaseCallback implements AsyncSQLiteDatabase.ResultCallback {
        private Function function;

        public DatabaseCallback(Function function) {
            this.function = function;
        }

        @Override
        public void onRows(ArrayList<Object> rows) {
            // Prepends the status into the list it was given, so rows [r1, r2] reach JS as
            // ["success", r1, r2].
            rows.add(0, ResultStatus.success.name());
            callFunction(function, rows.toArray(), AbstractLayer.Extra.Action.AsyncNowaitCallAndRelease);
        }

        @Override
        public void onError(AsyncSQLiteDatabase.ErrorCode error, String message) {
            // Passing async true to invokeFunction selects AsyncNowaitCallAndRelease, the same
            // action onRows uses. JS receives ["error", errorName, message].
            invokeFunction(true, function, ResultStatus.error.name(), error.name(), message);
        }
    }

    @JavascriptInterface
    public void beginTransaction() {
        Log.d("JSI", JSIUtil.prefix());

        database.beginTransaction();
    }

    @JavascriptInterface
    public void clearObject(Function function, String storeName) {
        Log.d("JSI", JSIUtil.prefix());

        DatabaseCallback callback = new DatabaseCallback(function);

        database.clear(callback, storeName);
    }

    @JavascriptInterface
    public void closeCursor(int action) {
        Log.d("JSI", JSIUtil.prefix());

        database.closeCursor(action);
    }

    @JavascriptInterface
    public int createObjectStore(String storeName, String keyPath, boolean autoIncrement) {
        int errcode;

        if (database == null) {
            errcode = -1001; // no database
        } else {
            long rowid = database.createTable(storeName, keyPath, autoIncrement);

            if (rowid >= 0) {
                return 0;
            }

            errcode = -1002; // operation failed
        }

        Log.w("JSI", JSIUtil.prefix() + " Failed to create stroe. name=" + storeName + " errcode=" + errcode);
        return errcode;
    }

    @JavascriptInterface
    public void delObject(Function function, String storeName, String condition, String suffix) {
        Log.d("JSI", JSIUtil.prefix());

        DatabaseCallback callback = new DatabaseCallback(function);

        database.delete(callback, storeName, condition, suffix);
    }

    @JavascriptInterface
    public int deleteObjectStore(String storeName) {
        int errcode;

        if (database == null) {
            errcode = -1001; // no database
        } else {
            int code = database.dropTable(storeName);

            if (code >= 0) {
                return 0;
            }

            errcode = -1002; // operation failed
        }

        Log.w("JSI", JSIUtil.prefix() + " Failed to delete stroe. name=" + storeName + " errcode=" + errcode);
        return errcode;
    }

    @JavascriptInterface
    public void endTransaction() {
        Log.d("JSI", JSIUtil.prefix());

        database.endTransaction();
    }

    @JavascriptInterface
    public void getObject(Function function, String storeName, String condition, String suffix) {
        Log.d("JSI", JSIUtil.prefix());

        DatabaseCallback callback = new DatabaseCallback(function);

        database.query(callback, storeName, condition, suffix);
    }

    private enum DatabaseEvent {
        blocked,
        upgradeneeded
    }

    private enum ResultStatus {
        success,
        error
    }

    @JavascriptInterface
    public void moveCursor(int action, Function function, int dir) {
        Log.d("JSI", JSIUtil.prefix());

        DatabaseCallback callback = new DatabaseCallback(function);

        database.moveCursor(action, callback, dir);
    }

    // Arguments: name, version, callback
    @Override
    public void onPlatformCreate(Object... args) {
        super.onPlatformCreate(args);

        // The casts require args to be exactly name, version and callback in that order. A shorter
        // array or a different type throws here.
        String databaseName = (String) args[0];
        Integer dbVersion = (Integer) args[1];
        Function function = (Function) args[2];

        Log.v("JSI", JSIUtil.prefix() + " name=" + databaseName);

        DatabaseCallback callback = new DatabaseCallback(function);

        // Table names are sent to JS as an upgradeneeded event. Rows and errors go to the same
        // adapter the store operations use.
        AsyncSQLiteDatabase.TableNamesCallback executeCallback = new AsyncSQLiteDatabase.TableNamesCallback() {
            @Override
            public void onTableNames(String[] tableNames) {
                // The event name goes first. For example, tables [a, b] become ["upgradeneeded",
                // a, b].
                String[] eventArgs = new String[tableNames.length + 1];
                eventArgs[0] = DatabaseEvent.upgradeneeded.name();
                System.arraycopy(tableNames, 0, eventArgs, 1, tableNames.length);

                // Unlike DatabaseCallback, this uses AsyncWaitCallAndRetain (0x0B), which sets
                // both the Wait and the Retain bits.
                callFunction(function, eventArgs, AbstractLayer.Extra.Action.AsyncWaitCallAndRetain);
            }

            @Override
            public void onRows(ArrayList<Object> rows) {
                callback.onRows(rows);
            }

            @Override
            public void onError(AsyncSQLiteDatabase.ErrorCode error, String description) {
                callback.onError(error, description);
            }
        };

        database = new AsyncSQLiteDatabase(databaseName);
        // A missing version is passed to openDatabase as -1.
        database.openDatabase(databaseName, dbVersion != null ? dbVersion.intValue() : -1, executeCallback);
    }

    @JavascriptInterface
    public int onPlatformDeleteDatabase(String name) {
        int errcode;

        if (database == null) {
            errcode = -1001; // no database
            Log.w("JSI", JSIUtil.prefix() + " Failed to delete database. name=" + name + " errcode=" + errcode);
        } else {
            int code = database.deleteDatabase(name);

            if (code >= 0) {
                return 0;
            }

            // This path returns -1003, which differs from the -1002 used when a store operation
            // fails.
            errcode = -1003;
            Log.w("JSI", JSIUtil.prefix() + " Failed to create stroe. name=" + name + " errcode=" + errcode);
        }

        return errcode;
    }

    @Override
    public void onPlatformDestroy() {
        Log.v("JSI", JSIUtil.prefix());

        if (database != null) {
            database.close();
        }

        // Clearing the field makes later int-returning calls report -1001 (no database).
        database = null;

        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public int openCursor(Function function, String storeName, String condition, String suffix) {
        Log.d("JSI", JSIUtil.prefix());

        DatabaseCallback callback = new DatabaseCallback(function);

        // Returns whatever openCursor returns, unchanged.
        return database.openCursor(callback, storeName, condition, suffix);
    }

    @JavascriptInterface
    public void setObject(Function function, boolean overwrite, String storeName,
                          String condition, String suffix, Object... objects) {
        Log.d("JSI", JSIUtil.prefix());

        DatabaseCallback callback = new DatabaseCallback(function);

        database.insertOrUpdate(callback, overwrite, storeName, condition, suffix, objects);
    }
}
