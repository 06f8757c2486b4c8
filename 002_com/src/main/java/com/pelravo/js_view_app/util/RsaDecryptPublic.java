package com.pelravo.js_view_app.util;

import android.util.Base64;
import android.util.Log;

import com.solvetra.data_collector_common.RsaEncrypt;

import javax.crypto.Cipher;

/**
 * Opens a code that was encrypted with an RSA private key, using the matching public key (both
 * Base64), as the JS file header's EncryptCodes are checked.
 */
public class RsaDecryptPublic {
    public static final String TAG = "RsaDecryptPublic";

    /**
     * Any failure, such as a bad key, bad Base64 or wrong padding, is logged and gives an empty
     * string instead of an exception.
     */
    public static String decrypt(String publicKey, String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance(RsaEncrypt.RSA_RULE);
            cipher.init(Cipher.DECRYPT_MODE, RsaEncrypt.getPublicKey(publicKey));
            // The opened bytes are read as UTF-8.
            return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed", e);
            return "";
        }
    }
}
