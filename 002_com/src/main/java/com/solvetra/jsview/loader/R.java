package com.solvetra.jsview.loader;

public final class R {
    public static final class drawable {
        public static final int logo_notify_large=0x7f050019;
        public static final int logo_notify_min=0x7f05001a;
    }
    public static final class string {
        public static final int app_name=0x7f090000;
    }
}
