package app.media;

import java.util.Collection;

/**
 * A store of items of type I kept by its source S.
 */
public abstract class AbstractStore<I, S extends Loadable<I>> {
    private final S source;

    /**
     * Set when the app declares no content provider for the store, so that only this process
     * reaches its database, which the source then opens directly.
     */
    private boolean singleProcessMode = false;

    /**
     * The version names the layout of the items; there is only one so far, so it changes nothing.
     */
    protected AbstractStore(S source, int version) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    public void setSingleProcessMode(boolean singleProcessMode) {
        this.singleProcessMode = singleProcessMode;
    }

    public I get(String key) {
        return source.get(key);
    }

    public Collection<I> listItems() {
        return source.getAll();
    }

    public boolean setValue(String key, String value) {
        return source.put(key, value);
    }

    public boolean removeValue(String key) {
        return source.remove(key);
    }

    public boolean clear() {
        return source.clear();
    }
}
