/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package app.media;

public class PlayerException extends RuntimeException {

    public PlayerException(String msg) {
        super(msg);
    }


}
