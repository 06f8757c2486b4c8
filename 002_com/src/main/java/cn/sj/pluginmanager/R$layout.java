package cn.sj.pluginmanager;

/**
 * Layout resource IDs passed to inflation. They must match the packaged layouts.
 */
public final class R$layout {
    public static final int dialog = 2131165185;
    public static final int item_summary = 2131165186;
    public static final int plugin_download = 2131165196;
}
