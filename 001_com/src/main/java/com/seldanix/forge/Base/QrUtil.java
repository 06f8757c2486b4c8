package com.seldanix.forge.Base;

/**
 * QR rules that QrMatrix applies: length field widths, the Reed-Solomon generator, BCH codes of
 * the format and version bits, the eight data masks, alignment pattern positions and the mask
 * penalty score.
 */
class QrUtil {
    /**
     * Generators as bit masks: G15 is x^10+x^8+x^5+x^4+x^2+x+1 and G18 is
     * x^12+x^11+x^10+x^9+x^8+x^5+x^2+1.
     */
    private static final int G15 = (1 << 10) | (1 << 8) | (1 << 5) | (1 << 4) | (1 << 2) | (1 << 1) | 1;
    private static final int G18 = (1 << 12) | (1 << 11) | (1 << 10) | (1 << 9) | (1 << 8) | (1 << 5) | (1 << 2) | 1;
    private static final int G15_MASK = (1 << 14) | (1 << 12) | (1 << 10) | (1 << 4) | (1 << 1);

    /**
     * Width of the character count field; QrSegment writes 8-bit byte mode (4) only.
     */
    public static int getLengthBits(int mode, int version) {
        if (mode != 4) {
            throw new Error("mode:" + mode);
        }
        // Versions 1 to 9 have an 8-bit count and 10 to 40 a 16-bit one, so a byte segment must
        // fit in 255 or 65535 bytes.
        return version < 10 ? 8 : 16;
    }

    /**
     * The generator (x - a^0)(x - a^1)...(x - a^(ecCount-1)) over GF(2^8).
     */
    public static Polynomial getErrorCorrectPolynomial(int ecCount) {
        // Starts from the constant 1 and multiplies in one linear factor per round, so the degree
        // ends at ecCount; ecCount 0 gives 1.
        Polynomial a = new Polynomial(new int[]{1}, 0);
        for (int i = 0; i < ecCount; i++) {
            a = a.multiply(new Polynomial(new int[]{1, GaloisField.exp(i)}, 0));
        }
        return a;
    }

    /**
     * Bit length of data: 0 for 0, 3 for 5 (binary 101).
     */
    private static int getBchDigit(int data) {
        int digit = 0;
        while (data != 0) {
            digit++;
            data >>>= 1;
        }
        return digit;
    }

    /**
     * 15 format bits: the 5 data bits, their BCH(15,5) remainder, then the fixed mask.
     */
    public static int getFormatBits(int data) {
        int d = data << 10;
        // Long division mod 2: XOR in the generator aligned to d's top bit until d is shorter than
        // G15's 11 bits, leaving a 10-bit remainder.
        while (getBchDigit(d) - getBchDigit(G15) >= 0) {
            d ^= (G15 << (getBchDigit(d) - getBchDigit(G15)));
        }
        // The data bits sit in bits 14..10 and the remainder in bits 9..0.
        return ((data << 10) | d) ^ G15_MASK;
    }

    /**
     * 18 version bits: the 6-bit version and its BCH(18,6) remainder.
     */
    public static int getVersionBits(int version) {
        int d = version << 12;
        // The same division with G18's 13 bits, leaving a 12-bit remainder under the version in
        // bits 17..12.
        while (getBchDigit(d) - getBchDigit(G18) >= 0) {
            d ^= (G18 << (getBchDigit(d) - getBchDigit(G18)));
        }
        return (version << 12) | d;
    }

    /**
     * Condition of mask pattern 0..7 at (i, j); any other pattern throws.
     */
    public static boolean getMask(int maskPattern, int i, int j) {
        switch (maskPattern) {
            case 0: return (i + j) % 2 == 0;
            case 1: return i % 2 == 0;
            case 2: return j % 3 == 0;
            case 3: return (i + j) % 3 == 0;
            case 4: return (i / 2 + j / 3) % 2 == 0;
            case 5: return (i * j) % 2 + (i * j) % 3 == 0;
            case 6: return ((i * j) % 2 + (i * j) % 3) % 2 == 0;
            case 7: return ((i * j) % 3 + (i + j) % 2) % 2 == 0;
            default:
                throw new Error("bad maskPattern:" + maskPattern);
        }
    }

    /**
     * Centre rows (and columns) of the alignment patterns: 6, then evenly spaced up to
     * 4*version+10, none for version 1.
     */
    public static int[] getAlignmentPositions(int version) {
        if (version == 1) {
            return new int[0];
        }
        // Example: version 7 gives count 3 and step (28+6+1)/4*2 = 16, so positions 6, 22, 38.
        int count = version / 7 + 2;
        // The formula gives 28 for version 32, whose spacing is 26, hence the special case.
        int step = (version == 32) ? 26 : (version * 4 + count * 2 + 1) / (count * 2 - 2) * 2;
        int[] result = new int[count];
        result[0] = 6;
        // Filled from the last position backwards by step, so any slack falls between 6 and the
        // second position.
        for (int i = count - 1, pos = version * 4 + 10; i >= 1; i--, pos -= step) {
            result[i] = pos;
        }
        return result;
    }

    /**
     * Penalty of a masked symbol (ISO/IEC 18004, 7.8.3): runs of five or more like modules in a
     * row or column, 2x2 blocks of one colour, finder-like 1:1:3:1:1 patterns with four light
     * modules on a side, and the dark share's distance from half.
     */
    public static int getLostPoint(QrMatrix qr) {
        int count = qr.getModuleCount();
        int lostPoint = 0;
        int dark = 0;
        for (int a = 0; a < count; a++) {
            // a is the row for the row scan and the column for the column scan, so one pass over b
            // scores both.
            int rowRun = 1;
            int colRun = 1;
            for (int b = 0; b < count; b++) {
                if (qr.getModule(a, b)) {
                    dark++;
                }
                if (b > 0) {
                    if (qr.getModule(a, b) == qr.getModule(a, b - 1)) {
                        rowRun++;
                    } else {
                        rowRun = 1;
                    }
                    if (qr.getModule(b, a) == qr.getModule(b - 1, a)) {
                        colRun++;
                    } else {
                        colRun = 1;
                    }
                    // A run scores 3 when it reaches 5 and 1 for each module beyond, so a run of n
                    // >= 5 totals n - 2.
                    lostPoint += rowRun == 5 ? 3 : rowRun > 5 ? 1 : 0;
                    lostPoint += colRun == 5 ? 3 : colRun > 5 ? 1 : 0;
                }
                // Each 2x2 block of one colour scores 3, counted at its lower-right corner, so
                // overlapping blocks each count.
                if (a > 0 && b > 0) {
                    boolean m = qr.getModule(a, b);
                    if (m == qr.getModule(a - 1, b) && m == qr.getModule(a, b - 1) && m == qr.getModule(a - 1, b - 1)) {
                        lostPoint += 3;
                    }
                }
                // The 7-module window starts at b and must end inside the symbol; the light-run
                // checks may step outside, where lightRun treats cells as light.
                if (b + 6 < count) {
                    if (isFinderLike(qr, a, b, true) && (lightRun(qr, a, b - 4, true) || lightRun(qr, a, b + 7, true))) {
                        lostPoint += 40;
                    }
                    if (isFinderLike(qr, b, a, false) && (lightRun(qr, b - 4, a, false) || lightRun(qr, b + 7, a, false))) {
                        lostPoint += 40;
                    }
                }
            }
        }
        // Integer maths: the dark percentage rounded down, 10 points per full 5 from 50. Example:
        // 21x21 with 250 dark gives 25000/21/21 = 56, 6/5 = 1, so 10.
        int ratio = Math.abs(100 * dark / count / count - 50) / 5;
        return lostPoint + ratio * 10;
    }

    /**
     * Dark, light, dark x3, light, dark from (row, col) along the row or down the column.
     */
    private static boolean isFinderLike(QrMatrix qr, int row, int col, boolean alongRow) {
        final boolean[] pattern = {true, false, true, true, true, false, true};
        for (int k = 0; k < 7; k++) {
            boolean m = alongRow ? qr.getModule(row, col + k) : qr.getModule(row + k, col);
            if (m != pattern[k]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Four light modules from (row, col); cells outside the symbol count as light.
     */
    private static boolean lightRun(QrMatrix qr, int row, int col, boolean alongRow) {
        int count = qr.getModuleCount();
        for (int k = 0; k < 4; k++) {
            int r = alongRow ? row : row + k;
            int c = alongRow ? col + k : col;
            if (r >= 0 && r < count && c >= 0 && c < count && qr.getModule(r, c)) {
                return false;
            }
        }
        return true;
    }
}
