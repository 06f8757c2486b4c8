package app.media;

import java.util.Collection;

/**
 * Storage behind a store: items of type T by key.
 */
public interface Loadable<T> {
    T get(String key);

    Collection<T> getAll();

    /**
     * Values are always written as strings, whatever T reads back as.
     */
    boolean put(String key, String value);

    boolean remove(String key);

    boolean clear();
}
