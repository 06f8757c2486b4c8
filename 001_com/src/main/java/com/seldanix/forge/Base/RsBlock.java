package com.seldanix.forge.Base;

import java.util.ArrayList;

/**
 * A Reed-Solomon block of a QR symbol: totalCount codewords of which dataCount are data.
 * Error-correction levels use their format-bit codes: L=1, M=0, Q=3, H=2.
 */
class RsBlock {
    /**
     * Error-correction codewords per block and number of blocks, by level (rows L, M, Q, H) and
     * version 1..40 (ISO/IEC 18004, table 9).
     */
    private static final int[][] EC_PER_BLOCK = {
            {7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
            {10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28},
            {13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
            {17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
    };
    /**
     * Rows and columns as in EC_PER_BLOCK.
     */
    private static final int[][] BLOCK_COUNT = {
            {1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
            {1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
            {1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
            {1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81},
    };

    public int totalCount;
    public int dataCount;

    RsBlock(int totalCount, int dataCount) {
        this.totalCount = totalCount;
        this.dataCount = dataCount;
    }

    /**
     * The symbol's codewords (its modules left after the function patterns, over 8) are split
     * into blocks of equal length, the last ones one codeword longer where it does not divide.
     */
    public static ArrayList<RsBlock> getRsBlocks(int version, int errorCorrectionLevel) {
        if (version < 1 || version > 40) {
            throw new Error("bad rs block @ typeNumber:" + version + "/errorCorrectLevel:" + errorCorrectionLevel);
        }
        int row;
        switch (errorCorrectionLevel) {
            // Maps the level's format-bit code to its table row.
            case 1: row = 0; break;
            case 0: row = 1; break;
            case 3: row = 2; break;
            case 2: row = 3; break;
            default:
                throw new Error("bad rs block @ typeNumber:" + version + "/errorCorrectLevel:" + errorCorrectionLevel);
        }
        int ecCount = EC_PER_BLOCK[row][version - 1];
        int blocks = BLOCK_COUNT[row][version - 1];
        int total = getTotalCodewords(version);
        // Example: version 5, Q: 134 codewords over 4 blocks gives 2 blocks of 33 and 2 of 34,
        // with 18 error-correction codewords each, so 15, 15, 16 and 16 data.
        int shortBlocks = blocks - total % blocks;
        int shortLength = total / blocks;
        ArrayList<RsBlock> list = new ArrayList<>();
        for (int i = 0; i < blocks; i++) {
            int length = i < shortBlocks ? shortLength : shortLength + 1;
            // Every block has the same ecCount; only the data length differs.
            list.add(new RsBlock(length, length - ecCount));
        }
        return list;
    }

    private static int getTotalCodewords(int version) {
        // All modules, less finders with separators and format bits, timing lines, alignment
        // patterns and (from version 7) version bits.
        int modules = (16 * version + 128) * version + 64;
        // Version 1 has no alignment patterns.
        if (version >= 2) {
            int align = version / 7 + 2;
            // align^2 - 3 patterns of 25 modules, less the 10(align - 2) modules they share with
            // the timing lines.
            modules -= (25 * align - 10) * align - 55;
            if (version >= 7) {
                // Two 6x3 blocks of version bits.
                modules -= 36;
            }
        }
        // Remainder bits left over after whole codewords are dropped.
        return modules / 8;
    }
}
