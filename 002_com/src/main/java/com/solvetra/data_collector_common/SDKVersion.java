/*
 * Holds the SDK's version name and version code as string constants.
 */
package com.solvetra.data_collector_common;

public class SDKVersion {
    public static final String VERSION_NAME = "1.0.7777.71";
    public static final String VERSION_CODE = "71";
}
