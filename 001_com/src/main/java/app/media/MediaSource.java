/*
 * Base for loadable sources pairing a URI with a SourceType tag, both fixed at construction and
 * exposed by getters.
 */
package app.media;

public abstract class MediaSource implements Loadable<StoreItem> {

    public enum SourceType {
        UNDEFINED,
        USER,
        DEVICE
    }

    private SourceType type;

    private String uri;

    public MediaSource(String uri, SourceType type) {
        this.uri = uri;
        this.type = type;
    }

    public String getUri() {
        return uri;
    }

    public SourceType getType() {
        return type;
    }
}
