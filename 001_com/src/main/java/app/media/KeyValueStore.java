/*
 * Adds string lookups and naming to the generic store. Values come from items found by key, and
 * the name is the source's URI.
 */
package app.media;

public abstract class KeyValueStore<T extends MediaSource> extends AbstractStore<StoreItem, T> {
    protected KeyValueStore(T source, int pages) {
        super(source, pages);
    }

    /**
     * Throws instead of returning null. For example, a missing key "a" gives the message "Value
     * for Key <a> not found".
     */
    public String getValue(String key) throws ValueNotFoundException {
        StoreItem item = get(key);
        if (item == null) {
            throw new ValueNotFoundException("Value for Key <%s> not found", key);
        }
        return item.getValue();
    }

    public String getName() {
        return getSource().getUri();
    }

    @Override
    public String toString() {
        return String.format(
                "%s(@%s){name=%s}",
                getClass().getSimpleName(),
                Integer.toHexString(hashCode()),
                getName());
    }
}
