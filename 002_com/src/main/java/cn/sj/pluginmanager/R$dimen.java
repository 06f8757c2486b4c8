package cn.sj.pluginmanager;

/**
 * Dimension resource IDs, named after their dp values. The values are lookup keys, not pixel
 * sizes, so they must never be used as sizes directly.
 */
public final class R$dimen {
    public static final int dp126 = 2130968576;
    public static final int dp13 = 2130968577;
    public static final int dp14 = 2130968578;
    public static final int dp16 = 2130968579;
    public static final int dp2 = 2130968580;
    public static final int dp218 = 2130968581;
    public static final int dp234 = 2130968582;
    public static final int dp24 = 2130968583;
    public static final int dp25 = 2130968584;
    public static final int dp30 = 2130968585;
    public static final int dp34 = 2130968586;
    public static final int dp40 = 2130968587;
    public static final int dp6 = 2130968588;
    public static final int dp672 = 2130968589;
    public static final int dp7 = 2130968590;
    public static final int dp8 = 2130968591;
}
