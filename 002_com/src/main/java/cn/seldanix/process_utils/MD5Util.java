/*
 * Computes lowercase hex MD5 digests of a file's contents or a string's bytes, checks a file
 * against an expected digest, and also provides a plain byte-sum checksum. Errors are logged
 * rather than thrown, so the digest methods return the string "0" when the file is missing or
 * hashing fails. checkMd5sum builds on getFileMd5, and both digest methods share the same hex
 * table for formatting.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util
{
	public static final String TAG = "MD5Util";
	private static final String digits = "0123456789abcdef";
	
	/**
	 * calculate the sum of all bytes of the string
	 * @param s the string, may be null
	 * @return the byte sum, 0 for null
	 */
	public static int getCheckSum(String s)
	{
		// Bytes are signed, so any byte at or above 0x80 adds a negative amount: "A" gives 65,
		// while a byte 0xC3 adds -61, and the sum can wrap on very long input.
		int sum = 0;
		
		if (s != null)
		{
			// getBytes() uses the platform default charset, so the sum for non-ASCII text depends
			// on the device encoding.
			byte[] bytes = s.getBytes();
			
			for (int i=0; i<bytes.length; ++i)
				sum += bytes[i];
		}
		
		return sum;
	}

	public static boolean checkMd5sum(String file_path, String md5_code)
	{
		String file_md5 = getFileMd5(file_path);
		
		Log.d(TAG, "checkMd5sum(): file path=[" + file_path + "] md5_code=[" + md5_code + "] file_md5=[" + file_md5 + "]" );

		// The expected code is lowercased because getFileMd5 always emits lowercase hex; a null
		// md5_code throws here, and a missing file yields "0", which fails against any real
		// 32-character digest.
		return file_md5.equals(md5_code.toLowerCase());
	}
	
	public static String getFileMd5(String file_path)
	{
		File file = new File(file_path);
		if (!file.exists())
		{
			Log.e(TAG, "getFileMd5: file not existed.");
			// "0" is the failure marker shared with the catch path below.
			return "0";
		}

		String md5 = "0";
		InputStream inputStream = null;
		try
		{
			inputStream = new BufferedInputStream(new FileInputStream(file));
			MessageDigest md = MessageDigest.getInstance("MD5");
			int offset = 0;
			int bufferSize = 1024 * 64;
			byte[] buffer = new byte[bufferSize];
			int freadCount = 0;
			// read returns -1 at end of stream, which ends the loop; offset stays 0 because every
			// chunk is read into the start of the buffer.
			while ((freadCount = inputStream.read(buffer)) > 0)
			{
				md.update(buffer, offset, freadCount);
			}

			byte[] digestByte = md.digest();
			StringBuilder sb = new StringBuilder(2 * digestByte.length);

			for (int i = 0; i < digestByte.length; i++)
			{
				// Masking before indexing avoids sign extension on negative bytes: byte 0xA5 gives
				// high nibble 0xA0>>4=10 -> 'a' and low nibble 5 -> '5', so "a5".
				sb.append(digits.charAt((digestByte[i] & 0xf0) >> 4)).append(digits.charAt((digestByte[i] & 0x0f) >> 0));
			}
			md5 = sb.toString();
		} catch (Exception ex) {
			Log.e(TAG, "getFileMd5 got error");
		} finally {
			try
			{
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e)
			{
				Log.e(TAG, "getFileMd5 close input failed");
			}
		}

		Log.d(TAG, "getFileMd5(): file=" + file_path + " md5_code=[" + md5 + "]");	
		return md5;
	}
	
	public static String getMd5(String str)
	{
		String md5 = "0";
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			// A null str throws here and is caught below, so the method returns "0".
			byte[] strBytes = str.getBytes();
			md.update(strBytes, 0, strBytes.length);
			byte[] digestByte = md.digest();
			StringBuilder sb = new StringBuilder(2 * digestByte.length);

			for (int i = 0; i < digestByte.length; i++)
			{
				sb.append(digits.charAt((digestByte[i] & 0xf0) >> 4)).append(digits.charAt((digestByte[i] & 0x0f) >> 0));
			}
			md5 = sb.toString();

		} catch (Exception ex) {
			Log.e(TAG, "getMd5 got error");
		}

		Log.d(TAG, "getMd5(): md5_code=[" + md5 + "]");	
		return md5;
	}
}
