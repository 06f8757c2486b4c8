package cn.sj.pluginmanager;

/**
 * Attribute IDs read by CircleProgressBar, in the same order as R$styleable.
 */
public final class R$attr {
    public static final int circleColor = 2130837504;
    public static final int circleWith = 2130837505;
}
