package com.solvetra.jsview.core.internal;

public abstract class FileHashUtils {

    public static String computeFileMd5(String jsvFile, int offset){

        String expectedMd5 = Md5Util.md5OfFile(jsvFile, offset);

        return expectedMd5;
    }
}
