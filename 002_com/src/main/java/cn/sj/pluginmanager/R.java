package cn.sj.pluginmanager;

public final class R {
    /**
     * Resource ID for the loading animation. It must match the packaged resource table.
     */
    public static final class anim {
        public static final int loading = 2130771968;
    }
    /**
     * Attribute IDs read by CircleProgressBar, in the same order as styleable.
     */
    public static final class attr {
        public static final int circleColor = 2130837504;
        public static final int circleWith = 2130837505;
    }
    /**
     * Colour resource IDs. Each must match its entry in the packaged resources.
     */
    public static final class color {
        public static final int black = 2130903040;
        public static final int purple_200 = 2130903053;
        public static final int purple_500 = 2130903054;
        public static final int purple_700 = 2130903055;
        public static final int teal_200 = 2130903056;
        public static final int teal_700 = 2130903057;
        public static final int white = 2130903058;
    }
    /**
     * Dimension resource IDs, named after their dp values. The values are lookup keys, not pixel
     * sizes, so they must never be used as sizes directly.
     */
    public static final class dimen {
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
    /**
     * Drawable resource IDs. These constants are lookup keys and must stay in sync with the packaged
     * resources.
     */
    public static final class drawable {
        public static final int error = 2131034113;
        public static final int dialog_background = 2131034112;
        public static final int loading = 2131034136;
        public static final int progress_background = 2131034139;
        public static final int progress_foreground = 2131034140;
        public static final int progressbar = 2131034141;
    }
    /**
     * View IDs used to find views inside the layouts. A mismatch with the inflated layout makes
     * findViewById return null instead of raising an error, so keep these in sync.
     */
    public static final class id {
        public static final int circle_bar = 2131099660;
        public static final int rl_download = 2131099673;
        public static final int tv_process = 2131099681;
        public static final int downloading_progress_bar = 2131099664;
        public static final int iv_dex_loading = 2131099665;
        public static final int iv_summary = 2131099666;
        public static final int rl_dex_load = 2131099672;
        public static final int rl_download_progress = 2131099674;
        public static final int rl_summary_list = 2131099675;
        public static final int summary_list = 2131099678;
        public static final int tv_dex_loading = 2131099679;
        public static final int tv_downloading = 2131099680;
        public static final int tv_summary = 2131099682;
    }
    /**
     * Layout resource IDs passed to inflation. They must match the packaged layouts.
     */
    public static final class layout {
        public static final int dialog = 2131165185;
        public static final int item_summary = 2131165186;
        public static final int plugin_download = 2131165196;
    }
    /**
     * String resource IDs for loading and error messages. They must match the packaged strings.
     */
    public static final class string {
        public static final int app_name = 2131296256;
        public static final int download_error = 2131296257;
        public static final int plugin_downloading = 2131296268;
        public static final int plugin_load_error = 2131296269;
        public static final int plugin_loading = 2131296270;
    }
    public static final class styleable {
        /**
         * Index into the CircleProgressBar array. It must equal the attribute's position in that
         * array.
         */
        public static final int CircleProgressBar_circleColor = 0;
        public static final int CircleProgressBar_circleWith = 1;
        /**
         * Order must match the index constants above, and the values are the attr IDs.
         */
        public static final int[] CircleProgressBar = new int[]{2130837504, 2130837505};
    }
}
