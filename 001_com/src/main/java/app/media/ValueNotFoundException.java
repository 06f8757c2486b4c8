/*
 * Formatted exception raised when a key has no stored value.
 */
package app.media;

public class ValueNotFoundException extends FormattedException {
    public ValueNotFoundException(String format, Object... args) {
        super(format, args);
    }
}
