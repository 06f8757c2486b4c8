package com.solvetra.jsview.common_tools;

public final class R {

    public static final class string {
        public static final int app_name = 2131296256;
    }
}
