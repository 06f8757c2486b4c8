package cn.sj.pluginmanager;

/**
 * Colour resource IDs. Each must match its entry in the packaged resources.
 */
public final class R$color {
    public static final int black = 2130903040;
    public static final int purple_200 = 2130903053;
    public static final int purple_500 = 2130903054;
    public static final int purple_700 = 2130903055;
    public static final int teal_200 = 2130903056;
    public static final int teal_700 = 2130903057;
    public static final int white = 2130903058;
}
