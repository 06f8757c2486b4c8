package com.pelravo.chmarket.sp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Favourites and history as JsViewRuntimeBridge and the favourite callbacks keep them: through
 * the provider the manifest registers, at the URIs they build.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDataProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Every URI below starts with this base, built from the provider's authority.
     */
    private final String base = "content://" + context.getPackageName() + ".sp.SharedDataProvider/sp";

    /**
     * Writes go through update() on an ".../insert/<name>/<package>" path. If the name already
     * exists, its value is replaced and the row keeps its place in the list.
     */
    private void put(String table, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        resolver.update(Uri.parse(base + "/" + table + "/insert/" + name + "/" + context.getPackageName()), values, null, null);
    }

    /**
     * getType() on a ".../query/<name>" path returns the stored value itself, or null when the
     * name is absent.
     */
    private String get(String table, String name) {
        return resolver.getType(Uri.parse(base + "/" + table + "/query/" + name));
    }

    /**
     * Rows come back in the order they were first put, with column 0 holding the name and column 1
     * the value. On an empty table, moveToFirst leaves the cursor after the last row, so this
     * returns an empty list.
     */
    private List<String> all(String table) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = resolver.query(Uri.parse(base + "/" + table + "/queryall"), null, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                rows.add(cursor.getString(0) + "=" + cursor.getString(1));
                cursor.moveToNext();
            }
        }
        return rows;
    }

    @Test
    public void favouritesAreAddedUpdatedListedAndRemoved() {
        put("favourite", "demo.app", "{\"title\":\"Demo\",\"timestamp\":1}");
        put("favourite", "other", "{\"title\":\"Other\"}");
        // Overwrites demo.app, so it should still be listed first.
        put("favourite", "demo.app", "{\"title\":\"Demo 2\",\"timestamp\":1}");

        assertEquals("{\"title\":\"Demo 2\",\"timestamp\":1}", get("favourite", "demo.app"));
        assertEquals(List.of("demo.app={\"title\":\"Demo 2\",\"timestamp\":1}", "other={\"title\":\"Other\"}"), all("favourite"));
        // delete() returns how many rows went, so deleting the same name a second time gives 0.
        assertEquals(1, resolver.delete(Uri.parse(base + "/favourite/del/demo.app"), null, null));
        assertNull(get("favourite", "demo.app"));
        assertEquals(0, resolver.delete(Uri.parse(base + "/favourite/del/demo.app"), null, null));
        assertEquals(List.of("other={\"title\":\"Other\"}"), all("favourite"));
    }

    @Test
    public void historyIsKeptApartFromFavouritesAndCleared() {
        put("favourite", "demo.app", "{\"fav\":true}");
        put("history", "demo.app", "{\"seen\":1}");
        put("history", "second", "{\"seen\":2}");

        assertEquals("{\"seen\":1}", get("history", "demo.app"));
        assertEquals(2, all("history").size());
        resolver.delete(Uri.parse(base + "/history/del/second"), null, null);
        assertEquals(List.of("demo.app={\"seen\":1}"), all("history"));
        // With one row left, the test expects clear to report 1.
        assertEquals(1, resolver.delete(Uri.parse(base + "/history/clear"), null, null));
        assertEquals(List.of(), all("history"));
        // Clearing history must leave the favourite under the same name untouched.
        assertEquals("{\"fav\":true}", get("favourite", "demo.app"));
    }
}
