/*
 * Computes a file's MD5 starting at a byte offset by delegating to Md5Util.
 */
package com.solvetra.jsview.core.internal;

public abstract class FileHashUtils {

    public static String computeFileMd5(String jsvFile, int offset){
        return Md5Util.md5OfFile(jsvFile, offset);
    }
}
