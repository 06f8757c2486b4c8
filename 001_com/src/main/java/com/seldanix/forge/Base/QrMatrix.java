/*
 * Encodes text segments into a QR module grid. Segments are written to a bit buffer with mode and
 * length headers, padded to the data capacity RsBlock gives for the version and level, split into
 * blocks with Reed-Solomon bytes, interleaved, and laid around finder, alignment and timing
 * patterns and format and version bits. encode picks the smallest fitting version when version is
 * below 1, tries the eight masks in test mode, and rebuilds with the lowest-scoring one. Codewords
 * are cached until addSegment clears them, so segments come before encode and getModule after it.
 */
package com.seldanix.forge.Base;

import java.util.ArrayList;

public class QrMatrix {
    public static int PAD_BYTE_1 = 236;
    public static int PAD_BYTE_2 = 17;

    private int version;
    private int moduleCount;
    private int[][] modules;
    private int errorCorrectionLevel;
    private ArrayList<QrSegment> segments;
    private int[] codewords;

    /**
     * A version below 1 asks encode to choose one. The shared GaloisField tables are rebuilt here,
     * before any polynomial work.
     */
    public QrMatrix(int version, int errorCorrectionLevel) {
        this.version = version;
        this.errorCorrectionLevel = errorCorrectionLevel;
        modules = null;
        moduleCount = 0;
        codewords = null;
        segments = new ArrayList<>();
        GaloisField.initTables();
    }

    /**
     * Each segment contributes a 4-bit mode, a length field whose width QrUtil derives from mode
     * and version, then its own data bits; throws Error when these exceed the blocks' summed data
     * capacity.
     */
    public static int[] buildCodewords(int version, int errorCorrectionLevel, ArrayList<QrSegment> segments) {
        ArrayList<RsBlock> rsBlockList = RsBlock.getRsBlocks(version, errorCorrectionLevel);

        BitBuffer buffer = new BitBuffer();
        for (int i = 0; i < segments.size(); i++) {
            QrSegment segment = segments.get(i);
            buffer.put(segment.mode, 4); // mode
            buffer.put(segment.getLength(), QrUtil.getLengthBits(segment.mode, version)); // length
            segment.write(buffer);
        }

        // calc number of bytes
        int totalDataCount = 0;
        for (int i = 0; i < rsBlockList.size(); i++) {
            totalDataCount += rsBlockList.get(i).dataCount;
        }

        if (buffer.getLengthInBits() > totalDataCount * 8) {
            throw new Error("code length overflow. ("
                    + buffer.getLengthInBits()
                    + ">"
                    + totalDataCount * 8
                    + ")");
        }

        // end code
        if (buffer.getLengthInBits() + 4 <= totalDataCount * 8) {
            // The 4-bit terminator is written only if it fits, so a buffer within 4 bits of
            // capacity goes straight to byte alignment.
            buffer.put(0, 4);
        }

        // padding
        while (buffer.getLengthInBits() % 8 != 0) {
            buffer.putBit(false);
        }

        // padding
        while (buffer.getLengthInBits() < totalDataCount * 8) {
            // Remaining bytes alternate 236 and 17, stopping after whichever one fills capacity;
            // e.g. 100 data bits in a 19-byte capacity become 104 with the terminator, already 13
            // whole bytes, then 236, 17, 236, 17, 236, 17.
            buffer.put(PAD_BYTE_1, 8);
            if(buffer.getLengthInBits() >= totalDataCount * 8) {
                break;
            }
            buffer.put(PAD_BYTE_2, 8);
        }

        return interleaveBlocks(buffer, rsBlockList);
    }

    /**
     * Splits the data bytes across blocks in order and computes each block's error-correction
     * bytes. It then interleaves byte i of every block in turn, data first and error correction
     * after. A block with fewer bytes is skipped once it runs out, so blocks A0 A1 and B0 B1 B2
     * give A0 B0 A1 B1 B2.
     */
    public static int[] interleaveBlocks(BitBuffer data, ArrayList<RsBlock> rsBlocks) {
        // creat block data
        int[][] dcData = new int[rsBlocks.size()][];
        int[][] ecData = new int[rsBlocks.size()][];

        int maxDcCount = 0;
        int maxEcCount = 0;

        int offset = 0;

        for (int r = 0; r < rsBlocks.size(); r++) {
            int dcCount = rsBlocks.get(r).dataCount;
            int ecCount = rsBlocks.get(r).totalCount - dcCount;

            maxDcCount = Math.max(maxDcCount, dcCount);
            maxEcCount = Math.max(maxEcCount, ecCount);

            // A byte-array
            dcData[r] = new int[dcCount];

            for (int i = 0; i < dcData[r].length; i++) {
                // Masking with 0xff keeps each byte value in 0..255 for the field tables.
                dcData[r][i] = 0xff & data.buffer.get(i + offset).intValue();
            }
            offset += dcCount;

            Polynomial rsPoly = QrUtil.getErrorCorrectPolynomial(ecCount);
            // Shifting the data polynomial up by the generator's degree and taking the remainder
            // yields the block's error-correction bytes.
            Polynomial rawPoly = new Polynomial(dcData[r], rsPoly.size() - 1);

            Polynomial modPoly = rawPoly.remainder(rsPoly);
            ecData[r] = new int[rsPoly.size() - 1];
            for (int i = 0; i < ecData[r].length; i++) {
                // The remainder can be shorter than the generator's degree, so it is right-aligned
                // and the leading slots stay zero.
                int modIndex = i + modPoly.size() - ecData[r].length;
                ecData[r][i] = (modIndex >= 0) ? modPoly
                        .getCoefficient(modIndex) : 0;
            }

        }

        int totalCodeCount = 0;
        for (int i = 0; i < rsBlocks.size(); i++) {
            totalCodeCount += rsBlocks.get(i).totalCount;
        }

        int[] dest = new int[totalCodeCount];
        int index = 0;

        for (int i = 0; i < maxDcCount; i++) {
            for (int r = 0; r < rsBlocks.size(); r++) {
                if (i < dcData[r].length) {
                    dest[index] = dcData[r][i];
                    index++;
                }
            }
        }

        for (int i = 0; i < maxEcCount; i++) {
            for (int r = 0; r < rsBlocks.size(); r++) {
                if (i < ecData[r].length) {
                    dest[index] = ecData[r][i];
                    index++;
                }
            }
        }
        return dest;
    }

    /**
     * Scores each of the eight masks on a test build, where format and version bits are written
     * light, and keeps the lowest QrUtil penalty. Mask 0 always seeds the best, and the strict
     * comparison keeps the earlier mask on ties. modules is left holding the last trial, so encode
     * rebuilds with the winner.
     */
    public int chooseBestMask() {
        int bestMask = 0, bestScore = 0;
        for (int i = 0; i < 8; i++) {
            buildMatrix(true, i);
            int score = QrUtil.getLostPoint(this);
            if (i == 0 || bestScore > score) {
                bestScore = score;
                bestMask = i;
            }
        }
        return bestMask;
    }

    public void addSegment(String segment8) {
        QrSegment s = new QrSegment(segment8);
        segments.add(s);
        // Clearing the cache forces the next buildMatrix to rebuild codewords with the new
        // segment.
        codewords = null;
    }

    /**
     * Writes the 18 version bits as a 6-by-3 block near the top-right finder and a transposed copy
     * near the bottom-left; bit 4, for example, goes to row 1, column moduleCount - 10, and to row
     * moduleCount - 10, column 1.
     */
    public void writeVersionInfo(boolean test) {
        int bits = QrUtil.getVersionBits(version);
        for (int i = 0; i < 18; i++) {
            boolean b = (!test && ((bits >> i) & 1) == 1);
            int m = QrModule.fromDark(b);
            modules[(int) Math.floor(i / 3)][(i % 3) + moduleCount - 8 - 3] = m;
        }
        for (int i = 0; i < 18; i++) {
            boolean b = (!test && ((bits >> i) & 1) == 1);
            int m = QrModule.fromDark(b);
            modules[(i % 3) + moduleCount - 8 - 3][(int) Math.floor(i / 3)] = m;
        }
    }

    public void buildMatrix(boolean test, int maskPattern) {
        // Side length is version * 4 + 17, so version 1 gives 21 and version 7 gives 45; every
        // cell starts at -1 so later steps can tell free cells from function patterns.
        modules = new int[moduleCount = version * 4 + 17][];
        // create module[row][col]
        for (int row = 0; row < moduleCount; row++) {
            modules[row] = new int[moduleCount];
            for (int col = 0; col < moduleCount; col++) {
                modules[row][col] = -1; // -1 just mean not set, not yet marker black of white
            }
        }
        // Function patterns go in before data: alignment and timing placement skip cells already
        // set, and placeDataBits fills only cells still at -1.
        drawFinderPattern(0, 0);
        drawFinderPattern(moduleCount - 7, 0);
        drawFinderPattern(0, moduleCount - 7);

        placeAlignmentPatterns();
        placeTimingPatterns();
        writeFormatInfo(test, maskPattern);

        if (version >= 7) {
            writeVersionInfo(test);
        }

        // Codewords depend only on segments, version and level, so they are computed once and
        // reused across the eight mask trials.
        if (codewords == null) {
            codewords = buildCodewords(version, errorCorrectionLevel, segments);
        }

        placeDataBits(codewords, maskPattern);
    }

    /**
     * Walks column pairs in a zigzag from the bottom-right corner, up one pair and down the next,
     * right column before left. It places bits most significant first into free cells only. Column
     * 6 is stepped over, so pairs left of it shift by one. Free cells left after the codewords run
     * out get light bits before masking, and each bit is flipped where QrUtil's mask is true.
     */
    public void placeDataBits(int[] data, int maskPattern) {
        int row = moduleCount - 1;
        int col = moduleCount - 1;
        int inc = -1;
        int byteIndex = 0;
        int bitIndex = 7;
        while (col > 0) {
            if (col == 6) {
                col--;
            }

            while (true) {
                for (int c = 0; c < 2; c++) {
                    if (modules[row][col - c] == -1) {
                        boolean dark = false;
                        if (byteIndex < data.length) {
                            dark = (((data[byteIndex] >>> bitIndex) & 1) == 1);
                        }
                        boolean mask = QrUtil.getMask(maskPattern, row, col - c);
                        if (mask) {
                            dark = !dark;
                        }

                        modules[row][col - c] = QrModule.fromDark(dark);
                        bitIndex--;
                        if (bitIndex == -1) {
                            byteIndex++;
                            bitIndex = 7;
                        }
                    }
                }
                row += inc;
                // Stepping past the top or bottom edge undoes the step and reverses direction for
                // the next column pair.
                if (row < 0 || moduleCount <= row) {
                    row -= inc;
                    inc = -inc;
                    break;
                }
            }
            col -= 2;
        }
    }

    /**
     * Throws Error for coordinates outside the grid, and reads meaningful values only after a
     * build has filled modules.
     */
    public boolean getModule(int row, int col) {
        if (row < 0 || moduleCount <= row || col < 0 || moduleCount <= col) {
            throw new Error(row + "," + col);
        }
        return QrModule.isDark(modules[row][col]);
    }

    public int getModuleCount() {
        return moduleCount;
    }

    /**
     * Packs the level above the 3-bit mask, which QrUtil expands into 15 format bits written
     * twice. Down column 8, bits 0-5 fill rows 0-5, bits 6-7 rows 7-8 past timing row 6, and bits
     * 8-14 the last seven rows. Along row 8, bits 0-7 fill the last eight columns right to left,
     * bit 8 column 7, and bits 9-14 columns 5 down to 0.
     */
    public void writeFormatInfo(boolean test, int maskPattern) {
        int data = (errorCorrectionLevel << 3) | maskPattern;
        int bits = QrUtil.getFormatBits(data);

        for (int i = 0; i < 15; i++) {
            boolean b = (!test && ((bits >> i) & 1) == 1);

            if (i < 6) {
                modules[i][8] = QrModule.fromDark(b);
            } else if (i < 8) {
                modules[i + 1][8] = QrModule.fromDark(b);
            } else {
                modules[moduleCount - 15 + i][8] = QrModule.fromDark(b);
            }
        }

        for (int i = 0; i < 15; i++) {
            boolean b = (!test && ((bits >> i) & 1) == 1);

            if (i < 8) {
                modules[8][moduleCount - i - 1] = QrModule.fromDark(b);
            } else if (i < 9) {
                modules[8][15 - i - 1 + 1] = QrModule.fromDark(b);
            } else {
                modules[8][15 - i - 1] = QrModule.fromDark(b);
            }
        }
        // This single cell gets fromDark(true) in a final build and fromDark(false) in a test
        // build, like the format bits around it.
        modules[moduleCount - 8][8] = QrModule.fromDark(!test);
    }

    /**
     * Draws a 7-by-7 finder with its top-left at (r, c): 1 on the outer ring and the 3-by-3
     * centre, 0 on the ring between and on a one-module border. The border is clipped at the grid
     * edge, so the finder at (0, 0) gets border only on row 7 and column 7.
     */
    public void drawFinderPattern(int r, int c) {
        for (int rr = -1; rr <= 7; rr++) {
            if (r + rr <= -1 || moduleCount <= r + rr) continue;
            for (int cc = -1; cc <= 7; cc++) {
                if (c + cc <= -1 || moduleCount <= c + cc) continue;
                if ((0 <= rr && rr <= 6 && (cc == 0 || cc == 6))
                        || (0 <= cc && cc <= 6 && (rr == 0 || rr == 6))
                        || (2 <= rr && rr <= 4 && 2 <= cc && cc <= 4)) {
                    modules[r + rr][c + cc] = 1;
                } else {
                    modules[r + rr][c + cc] = 0;
                }
            }
        }
    }

    public void encode() {
        if (version < 1) {
            int v;
            // Tries versions from 1 upward, counting only header and data bits without terminator
            // or padding, and stops at the first that fits. If none below 40 fits, v leaves the
            // loop as 40, and buildCodewords throws if that cannot hold the data either.
            for (v = 1; v < 40; v++) {
                ArrayList<RsBlock> rsBlocks = RsBlock.getRsBlocks(v, errorCorrectionLevel);

                BitBuffer buffer = new BitBuffer();

                // calc number of bytes
                int totalDataCount = 0;
                for (int i = 0; i < rsBlocks.size(); i++) {
                    totalDataCount += rsBlocks.get(i).dataCount;
                }

                for (int i = 0; i < segments.size(); i++) {
                    QrSegment segment = segments.get(i);
                    buffer.put(segment.mode, 4); // mode
                    buffer.put(segment.getLength(), QrUtil.getLengthBits(segment.mode, v)); // length
                    segment.write(buffer);
                }

                if (buffer.getLengthInBits() <= totalDataCount * 8) break;
            }
            version = v;
        }
        buildMatrix(false, chooseBestMask());
    }

    /**
     * Places a 5-by-5 pattern, 1 on its border and centre and 0 between, at every pair of
     * positions from QrUtil; a pair whose centre is already set, such as one overlapping a finder,
     * is skipped.
     */
    public void placeAlignmentPatterns() {
        int[] aligns = QrUtil.getAlignmentPositions(version);
        for (int i = 0; i < aligns.length; i++) {
            for (int j = 0; j < aligns.length; j++) {
                int r = aligns[i];
                int c = aligns[j];
                if (modules[r][c] != -1) {
                    continue;
                }
                for (int rr = -2; rr <= 2; rr++) {
                    for (int cc = -2; cc <= 2; cc++) {
                        if (rr == -2 || rr == 2 || cc == -2 || cc == 2
                                || (rr == 0 && cc == 0)) {
                            modules[r + rr][c + cc] = 1;
                        } else {
                            modules[r + rr][c + cc] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Alternates row 6 and column 6 between the finders, starting with fromDark(true) at index 8,
     * and leaves cells already set by alignment patterns untouched.
     */
    public void placeTimingPatterns() {
        for (int i = 8; i < moduleCount - 8; i++) {
            if (modules[i][6] != -1) {
                continue;
            }
            modules[i][6] = QrModule.fromDark(i % 2 == 0);
        }
        for (int j = 8; j < moduleCount - 8; j++) {
            if (modules[6][j] != -1) {
                continue;
            }
            modules[6][j] = QrModule.fromDark(j % 2 == 0);
        }
    }
}
