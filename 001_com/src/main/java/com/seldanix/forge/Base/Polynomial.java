/*
 * Holds a polynomial over GF(2^8) as coefficients from highest degree down, with the multiply and
 * remainder steps used for error-correction bytes; coefficient products go through the GaloisField
 * log and exp tables and sums are XOR.
 */
package com.seldanix.forge.Base;

class Polynomial {
    public int[] coefficients;

    /**
     * Drops leading zero coefficients and appends shift zeros, which multiplies by x^shift; an
     * empty array throws.
     */
    Polynomial(int[] p, int shift) {
        if (p.length == 0) {
            throw new Error(p.length + "/" + shift);
        }
        int offset = 0;
        while (offset < p.length && p[offset] == 0) {
            offset++;
        }

        coefficients = new int[p.length - offset + shift];
        for (int i = 0; i < p.length - offset; i++) {
            coefficients[i] = p[i + offset];
        }
    }

    public int size() {
        return coefficients.length;
    }

    public int getCoefficient(int index) {
        return coefficients[index];
    }

    public Polynomial remainder(Polynomial e) {
        if (size() - e.size() < 0) {
            return this;
        }
        int[] mCoe = new int[size()];
        for (int i = 0; i < mCoe.length; i++) {
            mCoe[i] = getCoefficient(i);
        }
        // Each step cancels the leading term by subtracting e scaled by the ratio of leading
        // coefficients, then recurses until this is shorter than e.
        int ratio = GaloisField.log(mCoe[0]) - GaloisField.log(e.getCoefficient(0));

        for (int i = 0; i < e.size(); i++) {
            mCoe[i] ^= GaloisField.exp(GaloisField.log(e.getCoefficient(i)) + ratio);
        }
        return new Polynomial(mCoe, 0).remainder(e);
    }

    /**
     * For example (1, 1) times (1, 2) gives (1, 3, 2); every coefficient must be non-zero because
     * log throws on zero.
     */
    public Polynomial multiply(Polynomial e) {
        int[] rCoe = new int[size() + e.size() - 1];
        for (int i = 0; i < size(); i++) {
            for (int j = 0; j < e.size(); j++) {
                rCoe[i + j] ^= GaloisField.exp(GaloisField.log(getCoefficient(i))
                        + GaloisField.log(e.getCoefficient(j)));
            }
        }
        return new Polynomial(rCoe, 0);
    }
}
