/*
 * Int holder whose getter and setter both lock the instance, so reads see the latest set.
 */
package com.solvetra.enhance;

public class SynchronizedInt {
    int value;

    public SynchronizedInt(int initvalue) {
        value = initvalue;
    }

    public synchronized int getValue() {
        return value;
    }

    public synchronized void setValue(int newvalue) {
        value = newvalue;
    }
}
