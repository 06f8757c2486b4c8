package com.pelravo.chmarket.sp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The mini apps' favourites and history, kept as shared preferences ("sp"): one preferences file
 * per table (favourite, history) that maps an app name to its entry, a JSON text. The paths are
 * content://<package>.sp.SharedDataProvider/sp/<table>/<option>[/<app name>[/<package>]]:
 * - getType(.../query/<name>) answers the entry, or null;
 * - query(.../queryall) lists all entries as rows (name, value), by name;
 * - update(.../insert/<name>/<package>, {value}) stores the entry, replacing an earlier one;
 * - delete(.../del/<name>) removes one entry, delete(.../clear) all of the table's entries.
 */
public class SharedDataProvider extends ContentProvider {
    public static final String BASE_PATH = "sp";
    public static final String OPTION_QUERY = "query";
    public static final String OPTION_QUERYALL = "queryall";
    public static final String OPTION_INSERT = "insert";
    public static final String OPTION_DEL = "del";
    public static final String OPTION_CLEAR = "clear";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * The table's preferences, or null for a path that isn't /sp/<table>/<option>.
     */
    private SharedPreferences table(List<String> segments) {
        // A valid path has at least sp/<table>/<option>. The table name selects the preferences
        // file "sp_<table>", e.g. "sp_history".
        if (segments.size() < 3 || !BASE_PATH.equals(segments.get(0))) {
            return null;
        }
        return getContext().getSharedPreferences("sp_" + segments.get(1), Context.MODE_PRIVATE);
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        SharedPreferences table = table(segments);
        // An unknown name, or any option other than query, gives null.
        if (table == null || !OPTION_QUERY.equals(segments.get(2)) || segments.size() < 4) {
            return null;
        }
        return table.getString(segments.get(3), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        SharedPreferences table = table(segments);
        if (table == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_NAME, COLUMN_VALUE});
        // Other options get an empty cursor, not null. Only an invalid path gives null.
        if (OPTION_QUERYALL.equals(segments.get(2))) {
            // The TreeMap orders the rows by name. Non-string values are written with
            // String.valueOf.
            for (Map.Entry<String, ?> entry : new TreeMap<>(table.getAll()).entrySet()) {
                cursor.addRow(new Object[]{entry.getKey(), String.valueOf(entry.getValue())});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Goes through update's insert path, so the path must use the insert option. Returns the
        // same uri on success, otherwise null.
        return update(uri, values, null, null) > 0 ? uri : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        SharedPreferences table = table(segments);
        // The package segment is not read. Only the name and the value column are used.
        if (table == null || !OPTION_INSERT.equals(segments.get(2)) || segments.size() < 4
                || values == null || values.getAsString(COLUMN_VALUE) == null) {
            return 0;
        }
        // commit writes synchronously, so the entry is stored when the call returns. An existing
        // entry under the name is replaced.
        table.edit().putString(segments.get(3), values.getAsString(COLUMN_VALUE)).commit();
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        SharedPreferences table = table(segments);
        if (table == null) {
            return 0;
        }
        int count = 0;
        if (OPTION_CLEAR.equals(segments.get(2))) {
            // Entries are counted before clearing, so clearing an empty table returns 0.
            count = table.getAll().size();
            table.edit().clear().commit();
        } else if (OPTION_DEL.equals(segments.get(2)) && segments.size() >= 4 && table.contains(segments.get(3))) {
            table.edit().remove(segments.get(3)).commit();
            count = 1;
        }
        return count;
    }
}
