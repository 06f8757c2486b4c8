/*
 * Contract for a keyed collection that can also be checked by index and listed by value.
 */
package app.media;

import java.util.Collection;

public interface Store<T> {
    T get(String key);
    boolean put(String key, Object value);
    int size();
    boolean clear();
    boolean containsKey(String key);
    boolean hasIndex(int index);
    Collection<T> values();
}
