package app.media;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for building SQLite selections and doing an insert-or-update.
 */
public class DatabaseUtil {

    /**
     * Helper function for inserting a new row or updating if row already
     * exists.
     * @param db a valid database
     * @param table the table to insert into
     * @param selection A filter declaring which rows to return
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
     * @param values the row values to be inserted or updated
     * @param exceptedColumns the columns that should not be updated
     * @return 1 for insertion
     *          0 for update
     *          -1 for error
     *
     */
    public static int insertOrUpdate(SQLiteDatabase db, String table, String selection, String[] selectionArgs, ContentValues values, String[] exceptedColumns) {

        if (db == null) {
            return -1;
        }

        // A count and then an insert or update are two separate calls with no transaction, so a
        // row added between them by another writer is not seen here.
        long count = DatabaseUtils.queryNumEntries(db, table, selection, selectionArgs);
        if (count == 0) {
            if (db.insert(table, null, values) == -1) {
                return -1;
            }

            return 1;
        }

        // The columns are removed from the caller's ContentValues itself, so the object changes
        // after an update.
        if (exceptedColumns != null) {
            for (String exceptedColumn : exceptedColumns) {
                values.remove(exceptedColumn);
            }
        }

        // The update result is ignored, so 0 is returned even when no row changed.
        db.update(table, values, selection, selectionArgs);

        return 0;
    }

    public static String combineSelection(String selection1, String selection2) {

        if (!TextUtils.isEmpty(selection1)) {

            if (TextUtils.isEmpty(selection2)) {
                return selection1;
            } else {
                // Each part is put in parentheses so an OR inside one cannot bind across the AND.
                return "(" + selection1 + ") AND (" + selection2 + ")";
            }
        }

        // Returns selection2 as given when selection1 is empty, including null or empty.
        return selection2;
    }

    public static String[] appendArgs(String[] selectionArgs, List<String> args) {

        if (args == null) {
            return selectionArgs;
        }

        List<String> source;

        if (selectionArgs != null) {
            // The list from Arrays.asList has a fixed size, so it is copied before adding to it.
            source = new ArrayList<String>(Arrays.asList(selectionArgs));
            source.addAll(args);
            return source.toArray(new String[source.size()]);
        } else {
            return args.toArray(new String[args.size()]);
        }
    }

    public static String[] appendArgs(String[] selectionArgs, String[] args) {

        if (args == null) {
            return selectionArgs;
        }

        return appendArgs(selectionArgs, Arrays.asList(args));
    }
}
