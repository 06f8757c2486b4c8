package support.text.util.format;

/**
 * Builds the text of error messages.
 */
public class MessageText {
    /**
     * Joins the subject and the message, e.g. ("token", " is null") gives "token is null".
     */
    public static String buildMessage(String subject, String message) {
        // A null subject or message shows as "null" in the text.
        return subject + message;
    }
}
