package app.media;

import android.content.ContentResolver;
import android.content.IContentProvider;

/**
 * The resolver a sandboxed ContextHolder hands out: it reaches the providers through the real
 * resolver of the held context.
 */
public class ContentResolverWrapper extends ContentResolver {
    private final ContentResolver resolver;

    public ContentResolverWrapper(ContextHolder holder) {
        super(holder.getContext());
        resolver = holder.getContext().getContentResolver();
    }

    @Override
    protected IContentProvider acquireProvider(android.content.Context c, String name) {
        return resolver.acquireProvider(name);
    }

    @Override
    public boolean releaseProvider(IContentProvider icp) {
        return resolver.releaseProvider(icp);
    }

    @Override
    protected IContentProvider acquireUnstableProvider(android.content.Context c, String name) {
        return resolver.acquireUnstableProvider(name);
    }

    @Override
    public boolean releaseUnstableProvider(IContentProvider icp) {
        return resolver.releaseUnstableProvider(icp);
    }

    @Override
    public void unstableProviderDied(IContentProvider icp) {
        resolver.unstableProviderDied(icp);
    }
}
