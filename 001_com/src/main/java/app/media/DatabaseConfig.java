package app.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The items of one named store, kept in the app's SQLite database "media_store.db": one row per
 * key, in the table of the store's source type.
 */
public class DatabaseConfig extends MediaSource {

    private static final String KEY = "KEY";
    private static final String VALUE = "VALUE";
    private static final String NAME = "NAME";
    private static final String CREATED = "CREATED";
    private static final String UPDATED = "UPDATED";

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, "media_store.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (SourceType type : SourceType.values()) {
                db.execSQL("CREATE TABLE " + tableOf(type) + " (" + NAME + " TEXT NOT NULL, " + KEY
                        + " TEXT NOT NULL, " + VALUE + " TEXT, " + CREATED + " INTEGER, " + UPDATED
                        + " INTEGER, UNIQUE(" + NAME + ", " + KEY + "))");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static Helper helper;

    private final ContextHolder contextHolder;

    public DatabaseConfig(ContextHolder contextHolder, String name, SourceType type) {
        super(name, type);
        this.contextHolder = contextHolder;
    }

    public ContextHolder getContextHolder() {
        return contextHolder;
    }

    private static String tableOf(SourceType type) {
        return type.name() + "_ITEMS";
    }

    private SQLiteDatabase db() {
        synchronized (DatabaseConfig.class) {
            if (helper == null) {
                helper = new Helper(contextHolder.getContext());
            }
            return helper.getWritableDatabase();
        }
    }

    private Collection<StoreItem> query(String selection, String[] args) {
        ArrayList<StoreItem> items = new ArrayList<>();
        Cursor cursor = db().query(tableOf(getType()), new String[]{KEY, VALUE},
                DatabaseUtil.combineSelection(NAME + " = ?", selection),
                DatabaseUtil.appendArgs(new String[]{getUri()}, args), null, null, CREATED);
        try {
            while (cursor.moveToNext()) {
                items.add(new StoreItem(getUri(), cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    @Override
    public StoreItem get(String key) {
        Collection<StoreItem> items = query(KEY + " = ?", new String[]{key});
        return items.isEmpty() ? null : items.iterator().next();
    }

    @Override
    public Collection<StoreItem> getAll() {
        return query(null, null);
    }

    @Override
    public boolean put(String key, String value) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(NAME, getUri());
        values.put(KEY, key);
        values.put(VALUE, value);
        values.put(CREATED, now);
        values.put(UPDATED, now);
        // An update keeps the row's creation time.
        return DatabaseUtil.insertOrUpdate(db(), tableOf(getType()), NAME + " = ? AND " + KEY + " = ?",
                new String[]{getUri(), key}, values, new String[]{CREATED}) >= 0;
    }

    @Override
    public boolean remove(String key) {
        return db().delete(tableOf(getType()), NAME + " = ? AND " + KEY + " = ?", new String[]{getUri(), key}) > 0;
    }

    @Override
    public boolean clear() {
        db().delete(tableOf(getType()), NAME + " = ?", new String[]{getUri()});
        return true;
    }
}
