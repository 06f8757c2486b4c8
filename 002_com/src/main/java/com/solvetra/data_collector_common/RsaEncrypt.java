/*
 * Encrypts a string with a fixed RSA public key and returns Base64 text. getPublicKey decodes the
 * embedded X.509 key; encrypt splits the UTF-8 bytes into chunks of at most 245 bytes, encrypts
 * each with PKCS#1 v1.5 padding into one 256-byte block, joins the blocks and Base64-encodes them.
 * Any failure is logged and yields an empty string.
 */
package com.solvetra.data_collector_common;

import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaEncrypt {
    public static final String TAG = "RsaEncrypt";
    public static final String RSA_KEY_RULE = "RSA";
    public static final String RSA_RULE = "RSA/ECB/PKCS1Padding";
    public static final int CONST_BLOCK_MAX_LEN = 256;
    /**
     * PKCS#1 v1.5 padding takes at least 11 bytes, so each 256-byte output block carries at most
     * 245 input bytes.
     */
    public static final int CONST_PAYLOAD_MAX_LEN = 256 - 11;

    public static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAquNQRl7QuwCGjjFuBCXdrw4PZK7c/yXEwuy8/mQJKZO79MYW6WOh6Mt/1liHcLPU77oPf4Rv4RGbEOiwYEUIdZ4nzXJNs4icFY2CVk9inKxBBPfijkV08PYsDHkOwxz6aSAkHMM4FGyZ3lWeqZd1VkQ1D3Ga/lK3sPEdaxFqVF4o53zzZRNq84nHIXnvAbP1trEithE4IqpvkEDOBe793mRm2bAF6KeDs0Yw+YdkMlMTCuvZVdj7GSAk9YyKYD6KuBknUjRaC6+uGoiIS0SCd2Z4Mx1kMXktAz4+psT4kspJBSaxt5XwsIVCb78VDFNXdVyLDaOtbJQTfLRuQw2hbQIDAQAB";

    /**
     * Returns null if decoding or key generation fails; encrypt's catch turns any later failure
     * into an empty result.
     */
    public static PublicKey getPublicKey(String key) {
        PublicKey publicKey = null;
        try {
            byte[] keyBytes;
            keyBytes = Base64.decode(key, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA_KEY_RULE);
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            Log.e(TAG, "getPublicKey():", e);
        }
        return publicKey;
    }

    public static String encrypt(final String raw_data) {
        String encrypted_data = "";
        try {
            PublicKey publicKey = getPublicKey(RSA_PUBLIC_KEY);
            Cipher cipher = Cipher.getInstance(RSA_RULE);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] raw_bytes = raw_data.getBytes("UTF-8");
            // E.g. 500 bytes gives ceil(500/245) = 3 blocks and a 768-byte buffer; empty input
            // gives 0 blocks and an empty result.
            int block_count = (int) Math.ceil(raw_bytes.length / (double) CONST_PAYLOAD_MAX_LEN);
            byte[] encrypt_data = new byte[block_count * CONST_BLOCK_MAX_LEN];
            int write_len = 0;
            for (int block_index = 0; block_index < block_count; ++block_index) {
                // Bytes left from this block's offset, capped at 245, so the 500-byte example
                // encrypts chunks of 245, 245 and 10.
                int length = raw_bytes.length - CONST_PAYLOAD_MAX_LEN * block_index;
                length = (length > CONST_PAYLOAD_MAX_LEN) ? CONST_PAYLOAD_MAX_LEN : length;
                // Each doFinal encrypts one chunk and resets the cipher; its return value moves
                // the write offset to the end of the block just written.
                write_len += cipher.doFinal(raw_bytes, CONST_PAYLOAD_MAX_LEN * block_index,
                        length, encrypt_data, write_len);
                Log.d(TAG, "encrypt current write_len=" + write_len);
            }
            // Only write_len bytes are encoded, and Base64.DEFAULT inserts line breaks into long
            // output.
            byte[] encrypt_base64 = Base64.encode(encrypt_data, 0, write_len, Base64.DEFAULT);
            encrypted_data = new String(encrypt_base64, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "encrypt() failed:", e);
        }
        return encrypted_data;
    }
}
