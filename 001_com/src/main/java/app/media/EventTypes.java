package app.media;

/**
 * Categories (priority) and types (event) of the ack events the core sends to the host. The host
 * names the same numbers com.solvetra.jsview.shared_defined.AckEventDefine; keep both equal.
 */
public final class EventTypes {
    /**
     * Priorities are separate categories and each event number counts from 1 within its priority,
     * so only the pair names an event.
     */
    public static final int BACK_KEY_PRIORITY = 1;
    public static final int BACK_KEY_EVENT = 1;

    public static final int JS_CONTEXT_PRIORITY = 2;
    public static final int JS_CONTEXT_EVENT = 1;

    public static final int SHARED_VIEW_PRIORITY = 3;
    public static final int SHARED_VIEW_EVENT = 1;
}
