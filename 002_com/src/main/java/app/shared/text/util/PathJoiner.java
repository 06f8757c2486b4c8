package app.shared.text.util;

public class PathJoiner {
    /**
     * Joins a directory and a name that may start with "/", with one "/" between them.
     */
    public static String appendPath(String dir, String name) {
        if (dir.endsWith("/") && name.startsWith("/")) {
            return dir + name.substring(1);
        }
        if (!dir.endsWith("/") && !name.startsWith("/")) {
            return dir + "/" + name;
        }
        // Exactly one side has the slash here. For example, "a/" and "b" give "a/b".
        return dir + name;
    }
}
