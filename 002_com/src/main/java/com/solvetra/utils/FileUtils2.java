package com.solvetra.utils;

import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/**
 * File helpers of the core updater; paths are plain strings.
 */
public class FileUtils2 {
	public static final String TAG = "FileUtils2";

	public static boolean makeDirs(String path, int mode) {
		return FileUtils.mkdir(path, mode);
	}

	public static boolean mkdirs(String path) {
		return FileUtils.mkdir(path);
	}

	public static boolean exists(String path) {
		// A null path gives false here instead of throwing.
		return path != null && new File(path).exists();
	}

	public static String readFile(String path) {
		return FileUtils.readToString(path);
	}

	public static boolean writeFile(String path, String text) {
		return FileUtils.writeToFile(path, text);
	}

	public static void delete(String path) {
		FileUtils.rm(path);
	}

	public static String getParentPath(String path) {
		return new File(path).getParent();
	}

	/**
	 * Size in bytes, or -1 when there is no such file.
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		// A directory also gives -1, since isFile is false for it.
		return file.isFile() ? file.length() : -1;
	}

	/**
	 * Last path segment of a url, without its query.
	 */
	public static String getFileName(String url) {
		String path = url;
		int query = path.indexOf('?');
		if (query >= 0) {
			path = path.substring(0, query);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static boolean checkMd5(String path, String md5) {
		// A null md5 fails before the file is opened; any read or digest error also gives false.
		if (md5 == null) {
			return false;
		}
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[64 * 1024];
			int len;
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				sb.append(String.format("%02x", b & 0xff));
			}
			// Case is ignored, so an upper-case expected hash matches.
			return sb.toString().equalsIgnoreCase(md5);
		} catch (Exception e) {
			Log.e(TAG, "Error: md5 of " + path, e);
			return false;
		}
	}

	/**
	 * Moves a file or directory, replacing a file at the target.
	 */
	public static boolean move(String src, String dst) {
		try {
			// REPLACE_EXISTING does not cover a non-empty directory at dst; that move fails and
			// returns false.
			Files.move(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "Error: move " + src + " to " + dst, e);
			return false;
		}
	}
}
