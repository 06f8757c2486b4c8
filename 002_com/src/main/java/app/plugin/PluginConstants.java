package app.plugin;

/**
 * Shared plugin constants. BASE_DIR ends in "/" so a package name can be appended to it directly.
 */
public class PluginConstants {

    /**
     * Plugins are kept under BASE_DIR + package name + "/plugins_dir/<plugin>/<version>", so this
     * is the folder that holds the apps' data folders. A host whose data lives elsewhere sets it.
     */
    public static String BASE_DIR = "/data/data/";

    /**
     * The states a request ends in when it fails: a request in one of them is done, and is
     * listed as failed on the progress view.
     */
    public static final int[] KNOWN_STATES = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12};
}
