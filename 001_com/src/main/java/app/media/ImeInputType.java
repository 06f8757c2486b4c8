package app.media;

/**
 * Text input types sent with an IME update. NONE means the field takes no input, which hides the
 * soft keyboard; any other value is a text field.
 */
public class ImeInputType {
    /**
     * The only value ImeAdapter tests for. It is also the default of an unset int.
     */
    public static final int NONE = 0;
}
