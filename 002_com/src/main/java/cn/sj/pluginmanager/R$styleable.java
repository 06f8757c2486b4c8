package cn.sj.pluginmanager;

public final class R$styleable {
    /**
     * Index into the CircleProgressBar array. It must equal the attribute's position in that
     * array.
     */
    public static final int CircleProgressBar_circleColor = 0;
    public static final int CircleProgressBar_circleWith = 1;
    /**
     * Order must match the index constants above, and the values are the R$attr IDs.
     */
    public static final int[] CircleProgressBar = new int[]{2130837504, 2130837505};
}
