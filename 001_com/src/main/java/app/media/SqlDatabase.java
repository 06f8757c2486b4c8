/*
 * Key-value store backed by a DatabaseConfig built around the application context, with source
 * type USER unless another is given.
 */
package app.media;

import android.content.Context;

public class SqlDatabase extends KeyValueStore<DatabaseConfig> {
    public SqlDatabase(Context context, String name, int version) {
        this(context, name, version, MediaSource.SourceType.USER);
    }

    public SqlDatabase(Context context, String name, int version, MediaSource.SourceType sourceType) {
        super(new DatabaseConfig(new ContextHolder(context.getApplicationContext()), name, sourceType), version);
    }

    /**
     * Toggles sandboxing on the config's context holder, which changes the content resolver that
     * holder returns.
     */
    public void setOption(boolean sandboxed) {
        getSource().getContextHolder().setSandboxed(sandboxed);
    }
}
