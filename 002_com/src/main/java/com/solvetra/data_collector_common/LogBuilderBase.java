/*
 * Record builder that sendLogCommon fills with put calls and ships with a single send.
 */
package com.solvetra.data_collector_common;

public abstract class LogBuilderBase {
    public static final int COMMON = 0;
    public static final int H5CENTER = 1;

    public abstract void put(String key, String value);

    public abstract void send();
}
