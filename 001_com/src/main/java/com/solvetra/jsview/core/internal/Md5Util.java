package com.solvetra.jsview.core.internal;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * MD5 in lowercase hex, of a string or of a file from a byte offset on.
 */
public abstract class Md5Util {

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The 16-byte digest gives 32 hex characters; null on failure.
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            Log.e("Md5Util", "md5 failed", e);
            return null;
        }
    }

    // Null when the file can't be read.
    public static String md5OfFile(String path, int offset) {
        try (InputStream in = new FileInputStream(path)) {
            in.skip(offset);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            Log.e("Md5Util", "md5 of file failed: " + path, e);
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // & 0xff stops negative bytes from sign-extending: byte -1 prints "ff".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
