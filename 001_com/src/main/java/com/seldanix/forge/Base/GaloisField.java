/*
 * Builds and reads shared static exponent and logarithm tables for GF(2^8) arithmetic; initTables
 * must run before exp or log give meaningful values.
 */
package com.seldanix.forge.Base;

class GaloisField {
    public static int[] expTable, logTable; // exp and glog over GF(2^8)

    static {
        expTable = new int[256];
        logTable = new int[256];
    }

    public static int exp(int n) {
        while (n < 0) n += 255;
        while (n >= 256) n -= 255;
        return expTable[n];
    }

    public static void initTables() {
        // init exp table
        for (int _i = 0; _i < 8; _i++) {
            expTable[_i] = 1 << _i;
        }
        for (int _i = 8; _i < 256; _i++) {
            // Each power is the XOR of four earlier ones, matching x^8 = x^4 + x^3 + x^2 + 1; for
            // example expTable[8] = 16 ^ 8 ^ 4 ^ 1 = 29.
            expTable[_i] = expTable[_i - 4] ^ expTable[_i - 5]
                    ^ expTable[_i - 6] ^ expTable[_i - 8];
        }
        // init glog table
        for (int _i = 0; _i < 255; _i++) {
            logTable[expTable[_i]] = _i;
        }
    }

    public static int log(int n) {
        if (n < 1) {
            throw new Error("glog(" + n + ")");
        }
        return logTable[n];
    }
}
