package com.solvetra.jsview.shared_defined;

/**
 * Categories and types of the ack events a JsView reports; the core names the same numbers
 * app.media.EventTypes (category = priority, type = event). Keep both equal.
 */
public final class AckEventDefine {
    public static final int CATEGORY_EXCEPTION = 1;
    /**
     * Type numbers repeat across categories, so an event is known only by its category and type
     * pair.
     */
    public static final int TYPE_EXCEPTION_UNHANDLED_EXIT_ACTION = 1;

    public static final int CATEGORY_JSC = 2;
    public static final int TYPE_JS_CONTEXT_LIFECYCLE = 1;

    public static final int CATEGORY_VIEW = 3;
    public static final int TYPE_SHARED_VIEW_LAYOUT = 1;
}
