/*
 * Names the database after the package, so version "v2" gives "<package>_v2" and null gives the
 * package name alone.
 */
package app.media;

import android.content.Context;

public class PackageSqlDatabase extends SqlDatabase {
    public PackageSqlDatabase(Context c, String version) {
        super(c, c.getPackageName() + (version == null ? "" : "_" + version), 1);
    }
}
