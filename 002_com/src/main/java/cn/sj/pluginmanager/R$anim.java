package cn.sj.pluginmanager;

/**
 * Resource ID for the loading animation. It must match the packaged resource table.
 */
public final class R$anim {
    public static final int loading = 2130771968;
}
