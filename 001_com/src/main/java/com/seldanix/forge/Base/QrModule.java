package com.seldanix.forge.Base;

/**
 * A module cell of QrMatrix: 1 is dark, 0 is light (-1, unset, is QrMatrix's own marker).
 */
class QrModule {
    public static int fromDark(boolean dark) {
        return dark ? 1 : 0;
    }

    /**
     * An unset cell (-1) reads as light, the same as 0.
     */
    public static boolean isDark(int module) {
        return module == 1;
    }
}
