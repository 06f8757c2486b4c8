/*
 * Checked exception whose message may be built with String.format.
 */
package app.media;

public class FormattedException extends Exception {
    public FormattedException(String message) {
        super(message);
    }

    /**
     * A Throwable second argument selects this overload over the varargs one, so the text is not
     * formatted.
     */
    public FormattedException(String format, Throwable throwable) {
        super(format, throwable);
    }

    public FormattedException(String format, Object... args) {
        super(String.format(format, args));
    }
}
