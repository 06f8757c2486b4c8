/*
 * Exposes SQLite databases to JavaScript. Each bridge method turns the caller's id and name into a
 * map key, posts its work to one background HandlerThread, and answers through a JsPromise. Every
 * read and write of the databases map happens inside those posted runnables, so the map is only
 * touched on that thread. Several ids may share one entry: openDatabase adds an id, closeDatabase
 * and releaseFor remove it, and the helper closes once no ids remain. The other calls report -1
 * for a key that was never opened.
 */
package app.media;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.enhance.JavaInterfaces.JsPromise;
import com.solvetra.enhance.JsDataTempStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public final class WebSqlModule {

    static {
        new HashSet<String>() {{
            add("QLocalStorage");
        }};
    }

    /**
     * Pairs one helper with the set of ids holding it. The set ignores duplicates, so opening
     * twice with the same id needs only one release.
     */
    private class DbEntry {

        SqliteHelper helper;
        Set<Integer> ids;

        public DbEntry(Context context, String name, int version, long maxSize) {
            helper = null;
            ids = new HashSet<Integer>();
            helper = new SqliteHelper(context, name, version, maxSize);
        }
    }

    ;
    public interface NameSuffixProvider {

        String suffixFor(int id);
    }

    ;
    private Context context = null;
    private Handler handler = null;
    private HandlerThread workerThread = null;

    private Map<String, DbEntry> databases = new HashMap<String, DbEntry>();
    private NameSuffixProvider suffixProvider = null;

    private static WebSqlModule instance = null;

    private WebSqlModule(Context ctx) {
        this.context = ctx;
        workerThread = new HandlerThread("SqlDBThread");
        workerThread.start();
        Looper looper = workerThread.getLooper();
        handler = new Handler(looper);
    }

    public static WebSqlModule getInstance(Context ctx) {
        synchronized (WebSqlModule.class) {
            // Only the first call's context is kept. Later calls get the same instance and its
            // single worker thread, and their context is ignored.
            if (instance == null) {
                instance = new WebSqlModule(ctx);
            }
            return instance;
        }
    }

    /**
     * Removes one id. When the set becomes empty, the connection is closed and the entry dropped,
     * so a later open with that key creates a fresh helper.
     */
    private void releaseHandle(int id, String name) {
        DbEntry entry = databases.get(name);
        if (entry != null) {
            entry.ids.remove(id);
            if (entry.ids.isEmpty()) {
                entry.helper.closeDb();
                databases.remove(name);
                Log.d("QSqlDBModule", "Close db for name=" + name);
            }
        }
    }

    /**
     * Without a provider the suffix is empty, so "notes" becomes "notes_". A provider returning
     * "7" for id 7 gives "notes_7", so ids with different suffixes get separate databases.
     */
    private String buildKey(int id, String name) {
        String suffix = "";
        if (suffixProvider != null) {
            suffix = suffixProvider.suffixFor(id);
        }
        return name + "_" + suffix;
    }

    /**
     * Drops this id from every entry holding it, closing each database it was the last holder of.
     */
    public void releaseFor(int id) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                // iterate over a copy, releaseHandle may remove entries
                for (String name : new ArrayList<String>(databases.keySet())) {
                    if (databases.get(name).ids.contains(id)) {
                        releaseHandle(id, name);
                    }
                }
            }
        });
    }

    public void setSuffixProvider(NameSuffixProvider provider) {
        suffixProvider = provider;
    }

    @JavascriptInterface
    public void closeDatabase(final int id, String name_, final JsPromise promise) {
        final String name = buildKey(id, name_);
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Resolves 0 whenever the key exists, even if this id was not in its set; the
                // connection closes only if the set ends up empty.
                if (databases.containsKey(name)) {
                    releaseHandle(id, name);
                    promise.resolve(0);
                } else {
                    promise.resolve(-1);
                }
            }
        });
    }

    @JavascriptInterface
    public void deleteDatabase(final int id, String name_, final JsPromise promise) {
        final String name = buildKey(id, name_);
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Deletes the file but leaves the entry in the map.
                if (databases.containsKey(name)) {
                    // The helper stays in the map, so a later executeSql or rawQuery reopens
                    // through getDb and works on a new, empty file.
                    databases.get(name).helper.deleteDb();
                    promise.resolve(0);
                } else {
                    promise.resolve(-1);
                }
            }
        });
    }

    @JavascriptInterface
    public void executeSql(final int id, String name_, final String sql, final JsPromise promise) {
        final String name = buildKey(id, name_);
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Statement errors, including a failure to open the file, are caught below and
                    // reported as -1.
                    if (databases.containsKey(name)) {
                        SqliteHelper helper = databases.get(name).helper;
                        helper.execute(sql);
                        promise.resolve(0);
                    } else {
                        Log.e("QSqlDBModule", "executeSql error: db is not existed.");
                        promise.resolve(-1);
                    }
                } catch (Exception ex) {
                    Log.e("QSqlDBModule", "executeSql error:", ex);
                    promise.resolve(-1);
                }
            }
        });
    }

    @JavascriptInterface
    public void openDatabase(final int id, String name_, final int version,
            final int maxsize, final JsPromise promise) {
        final String name = buildKey(id, name_);
        handler.post(new Runnable() {

            @Override
            public void run() {
                DbEntry entry;
                // Checked on the full key, so a suffix containing a separator is refused too.
                if (name.indexOf(File.separatorChar) >= 0 || name.indexOf('\0') >= 0) {
                    Log.e("QSqlDBModule", "openDatabase error: invalid db name.");
                    promise.resolve(-1);
                    return;
                }
                // An existing entry is reused as is, so version and maxsize apply only when the
                // entry is created. The file itself is not opened until the first statement or
                // query.
                if (databases.containsKey(name)) {
                    entry = databases.get(name);
                } else {
                    // maxsize widens to long, so -1 selects the helper's 2 GiB default.
                    entry = new DbEntry(context, name, version, maxsize);
                    databases.put(name, entry);
                }
                entry.ids.add(id);
                promise.resolve(0);
            }
        });
    }

    @JavascriptInterface
    public void rawQuery(final int id, String name_, final String sql,
            final String argList, final JsPromise promise) {
        final String name = buildKey(id, name_);
        handler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // argList must be JSON array text, such as ["a",3], and each element is turned
                    // into a string with getString. An empty array passes null, so the query binds
                    // no arguments.
                    JSONArray args = new JSONArray(argList);
                    String[] argv = null;
                    int alen = args.length();
                    if (alen > 0) {
                        argv = new String[alen];
                        for (int i = 0; i < alen; i++) {
                            argv[i] = args.getString(i);
                        }
                    }
                    if (databases.containsKey(name)) {
                        SqliteHelper helper = databases.get(name).helper;
                        String resjson = helper.queryJson(sql, argv);
                        // The JSON result is kept in JsDataTempStorage, and only its returned
                        // reference goes back to the caller as pick_token.
                        int ref = JsDataTempStorage.storeString(resjson);
                        promise.resolve("{\"status\":0,\"pick_token\":" + ref
                                + "}");
                    } else {
                        promise.resolve("{\"status\":-1,\"pick_token\":"
                                + -1 + "}");
                    }

                } catch (JSONException e) {
                    // Malformed argList text lands here and reports status -1 with token -1.
                    Log.e("QSqlDBModule", "rawQuery error:", e);
                    promise.resolve("{\"status\":-1,\"pick_token\":" + -1 + "}");
                }
            }
        });
    }
}
