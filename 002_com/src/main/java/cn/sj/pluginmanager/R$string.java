package cn.sj.pluginmanager;

/**
 * String resource IDs for loading and error messages. They must match the packaged strings.
 */
public final class R$string {
    public static final int app_name = 2131296256;
    public static final int download_error = 2131296257;
    public static final int plugin_downloading = 2131296268;
    public static final int plugin_load_error = 2131296269;
    public static final int plugin_loading = 2131296270;
}
