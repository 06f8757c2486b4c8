/*
 * Wraps an Android Context and forwards application info, package manager and package name to it.
 * The content resolver it hands out depends on a sandboxed flag set through setSandboxed.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ContextHolder {
    private Context context = null;
    private ContentResolverWrapper resolverWrapper = null;
    private boolean sandboxed = false;

    public ContextHolder(Context context) {
        this.context = context;
        sandboxed = false;
    }

    public ApplicationInfo getApplicationInfo() {
        return context.getApplicationInfo();
    }

    /**
     * Each call with true builds a fresh ContentResolverWrapper around this holder. False discards
     * it, so the context's own resolver is returned again.
     */
    public void setSandboxed(boolean sandboxed) {
        this.sandboxed = sandboxed;
        resolverWrapper = sandboxed ? new ContentResolverWrapper(this) : null;
    }

    public ContentResolver getContentResolver() {
        return !sandboxed ? context.getContentResolver(): resolverWrapper;
    }

    public Context getContext() {
        return this.context;
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public String getPackageName() {
        return context.getPackageName();
    }
}
