package com.pelravo.js_view_app.util;

import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsFileHeaderProc {
    public static final String TAG = "JsFileHeaderProc";
    public static final String CONST_KEY_ENCRYPT_CODES = "EncryptCodes";
    public static final String CONST_KEY_PUBLIC_KEYS = "PublicKeys";
    public static final String CONST_KEY_APP_NAME = "AppName";
    public static final int CONST_MD5_HEADER_LENGTH = 43;
    /**
     * Bytes the stream parser needs before searching, and the window it searches for the jsvapp
     * marker; the file reader's buffer is twice this.
     */
    public static final int CONST_MINI_HEADER_LENGTH = 1024;

    /**
     * Returned on the failure paths of the list-returning methods; this class never adds to it.
     */
    public static final ArrayList<String> CONST_PUBLIC_KEY_INVALID_LIST = new ArrayList<>();

    /**
     * bytesRead counts the valid bytes now in buffer. resultOffset becomes the index just past the
     * config block's 2-byte line end, or -1 when no config was parsed.
     */
    public static class StreamBuffer {
        public byte[] buffer;
        public int resultOffset;
        public int bytesRead;

        public StreamBuffer(byte[] buffer) {
            this.buffer = buffer;
        }
    }

    /**
     * publicKeys and decryptedCodes are parallel, so entry i of each comes from the same JSON
     * index. miscConfig starts null and must be set before parsing, because processJSONObject
     * writes into it.
     */
    public static class PublicKeyResult {
        public ArrayList<String> publicKeys = new ArrayList<>();
        public ArrayList<String> decryptedCodes = new ArrayList<>();
        public Bundle miscConfig = null;
    }

    public static class OutputAppData {
        public boolean parseSuccess;
        public ArrayList<String> publicKeyList;
        public Bundle miscConfig;

        public OutputAppData() {
            this.parseSuccess = false;
            publicKeyList = new ArrayList<>();
            miscConfig = new Bundle();
        }

    }

    /**
     * Appends rather than clears, skipping any element for which optString returns null.
     */
    public static void processJSONArray(JSONArray arr, ArrayList<String> outList) {
        for (int i = 0; i < arr.length(); i++) {
            String strItem = arr.optString(i, null);
            if (strItem != null) {
                outList.add(strItem);
            }
        }
    }

    /**
     * Nested objects become nested Bundles through recursion, arrays become string lists, and
     * numbers, booleans or nulls are only logged. The EncryptCodes/PublicKeys filter applies only
     * at the top level, because the recursive call passes false.
     */
    public static void processJSONObject(JSONObject jsonObj, Bundle outBundle, boolean ignorePubKeys) throws JSONException {
        for(Iterator<String> itKeys = jsonObj.keys(); itKeys.hasNext(); ) {
            String key = itKeys.next();
            if (ignorePubKeys && (CONST_KEY_ENCRYPT_CODES.equals(key) || CONST_KEY_PUBLIC_KEYS.equals(key))) {
                    /* key is in black list, ignore */
                continue;
            }

            Object childObj = jsonObj.get(key);
            if (childObj instanceof String) {
                outBundle.putString(key, (String)childObj);
            }
            else if (childObj instanceof JSONObject) {
                Bundle compositeBundle = new Bundle();
                processJSONObject((JSONObject)childObj, compositeBundle, false);
                outBundle.putBundle(key, compositeBundle);
            }
            else if (childObj instanceof JSONArray) {
                ArrayList<String> compositeList = new ArrayList<>();
                processJSONArray((JSONArray)childObj, compositeList);
                outBundle.putStringArrayList(key, compositeList);
            }
            else {
                Log.w(TAG, "Unknown type of key="+key);
            }
        }
    }

    /**
     * infoLength is the marker block's size, with -1 meaning not found. infoInTail tells whether
     * the block sits at the end or the start. jsvAppPayLoadLength is the JSON byte count N, 0
     * without a jsvapp block.
     */
    public static class JsvHeaderBasicInfo {
        public int infoLength;
        public boolean infoInTail;
        public int jsvAppPayLoadLength;

        public JsvHeaderBasicInfo() {
            infoLength = -1;
            infoInTail = true;
            jsvAppPayLoadLength = 0;
        }
    }

    public static void readJsvMd5FromHeadDeprecated(String info, StringBuffer outMd5Txt, JsvHeaderBasicInfo outInfo) {
        int nStart = info.indexOf("/*jsvmd5:");
        if (nStart != 0) {
            return;
        }

        int nEnd = info.indexOf("*/");
        if (nEnd < 0) {
            return;
        }

        int nLen = nStart + 9;
        outMd5Txt.setLength(0);
        outMd5Txt.append(info.substring(nLen, nEnd));
        outInfo.infoLength = nEnd + 2;
        outInfo.infoInTail = false;

        nStart = nEnd + 2;
        nEnd = info.indexOf("/*jsvapp:", nStart);
        if (nEnd == nStart) {
            nLen = nEnd + 9;
            nEnd = info.indexOf(":", nLen);

            String strLength = info.substring(nLen, nEnd);
            outInfo.jsvAppPayLoadLength = Integer.parseInt(strLength);
            outInfo.infoLength += 9 + strLength.length() + 1 + outInfo.jsvAppPayLoadLength + 2;
        }
    }

    public static void readJsvMd5FromTail(String info, StringBuffer outMd5Txt, JsvHeaderBasicInfo outInfo) {
        int nInfoLength = info.length();
        int nStart = nInfoLength - CONST_MD5_HEADER_LENGTH;
        int nEnd = info.indexOf("/*jsvmd5:", nStart);
        if (nEnd == nStart) {
            int nLen = nEnd + 9;
            nEnd = info.indexOf("*/", nStart);
            if (nEnd >= 0) {
                outMd5Txt.setLength(0);
                outMd5Txt.append(info.substring(nLen, nEnd));

                outInfo.infoLength = CONST_MD5_HEADER_LENGTH;
                // In the 80-character input from getPublicKeyListAndMiscFromByteArray, this is
                // index 28, 9 characters before the md5 block.
                nStart = nInfoLength - 9 - outInfo.infoLength;
                nEnd = info.indexOf(":jsvapp*/", nStart);
                if (nEnd == nStart) {
                    //get the length string
                    nEnd = nInfoLength - 9 - outInfo.infoLength;
                    nStart = nEnd - 10;
                    String tmpString = info.substring(nStart, nEnd);
                    nLen = tmpString.lastIndexOf(":");
                    tmpString = tmpString.substring(nLen+1);
                    outInfo.jsvAppPayLoadLength = Integer.parseInt(tmpString);
                    outInfo.infoLength += 18 + tmpString.length() * 2 + outInfo.jsvAppPayLoadLength + 2;
                }
            }
        }
    }

    /**
     * bufferFirstOffset is where the marker block starts in byteInfo. N bytes of JSON are decoded
     * as UTF-8, each code is decrypted with its key, and keys whose result equals md5 go to
     * outResult.publicKeyList.
     */
    public static void analyzeJsvAppData(byte[] byteInfo, int bufferFirstOffset, JsvHeaderBasicInfo infoFromMd5Header, String md5, OutputAppData outResult) {
        String strJsvAppJson = null;
        int nLinesInHeader = infoFromMd5Header.infoLength - CONST_MD5_HEADER_LENGTH;
        if (!infoFromMd5Header.infoInTail) {
            // "jsvapp.json" is after md5 in header
            int nEndJsonOffset = bufferFirstOffset + CONST_MD5_HEADER_LENGTH;
            int nStartJsonOffset = nEndJsonOffset + (nLinesInHeader - infoFromMd5Header.jsvAppPayLoadLength - 2); //2 is line end
            strJsvAppJson = new String(byteInfo, nStartJsonOffset, infoFromMd5Header.jsvAppPayLoadLength, Charset.forName("UTF-8"));
        }
        else {
            // "jsvapp.json" is before md5 in tail
            int nStartJsonOffset = bufferFirstOffset + (nLinesInHeader - infoFromMd5Header.jsvAppPayLoadLength) / 2;
            // In the tail the offset above is (infoLength - 43 - N) / 2 = 10 + L. For infoLength
            // 189 and N = 120 that is (146 - 120) / 2 = 13 past the block start.
            strJsvAppJson = new String(byteInfo, nStartJsonOffset, infoFromMd5Header.jsvAppPayLoadLength, Charset.forName("UTF-8"));
        }

        ArrayList<String> codesEncrypted = new ArrayList<>();
        ArrayList<String> codesDecrypted = new ArrayList<>();
        try {
            // An empty payload, a missing array, or fewer EncryptCodes than PublicKeys throws
            // JSONException. In that case nothing reaches publicKeyList and parseSuccess stays
            // false.
            JSONObject jsonObject = new JSONObject(strJsvAppJson);

            JSONArray arrPublicKeys = jsonObject.getJSONArray(CONST_KEY_PUBLIC_KEYS);
            JSONArray arrEncryptCodes = jsonObject.getJSONArray(CONST_KEY_ENCRYPT_CODES);
            for (int i = 0; i < arrPublicKeys.length(); i++) {
                String strPublicKey = arrPublicKeys.getString(i);
                String strCode = arrEncryptCodes.getString(i);
                strCode = RsaDecryptPublic.decrypt(strPublicKey, strCode);
                codesEncrypted.add(strPublicKey);
                codesDecrypted.add(strCode);
            }

            processJSONObject(jsonObject, outResult.miscConfig, true);
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON error,", e);
            return;
        }
        for (int i = 0; i < codesEncrypted.size(); i++) {
            String decryptedCode = codesDecrypted.get(i);
            if (decryptedCode.equals(md5)) {
                outResult.publicKeyList.add(codesEncrypted.get(i));
            }
        }
        outResult.parseSuccess = true;
    }

    /**
     * The block's JSON runs N bytes and may extend past the buffer, which is then refilled. A
     * missing header, an early end of stream or a JSON error sets resultOffset to -1. Bad length
     * digits throw to the caller instead.
     */
    public static void getAppConfigFromStream(InputStream inStream, int dwReadMax, StreamBuffer outStreamBuffer, PublicKeyResult outPublicKeyResult) throws IOException {
        // With dwReadMax <= 0, one read is made. Otherwise reads repeat until dwReadMax bytes are
        // buffered or the buffer is full.
        do {
            outStreamBuffer.bytesRead += inStream.read(outStreamBuffer.buffer, outStreamBuffer.bytesRead, outStreamBuffer.buffer.length - outStreamBuffer.bytesRead);
        } while (dwReadMax > 0 && outStreamBuffer.bytesRead < dwReadMax && outStreamBuffer.bytesRead < outStreamBuffer.buffer.length);
        if (outStreamBuffer.bytesRead < CONST_MINI_HEADER_LENGTH) {
            outStreamBuffer.resultOffset = -1;
            return;
        }

        final String header = new String(outStreamBuffer.buffer, 0, CONST_MINI_HEADER_LENGTH);
        final String JSON_PREFIX = "*//*jsvapp:";      // "*//*" is "/*" string for *//*jsvapp:xx:*//*
        int jsonIndex = header.indexOf(JSON_PREFIX);
        if (jsonIndex <= 0) {
            outStreamBuffer.resultOffset = -1;
            return;
        }

        // Example: a marker at 40 puts pos at 51. With "120:" there, 120 bytes are wanted and pos
        // moves to 55, the first JSON byte.
        int pos = jsonIndex + JSON_PREFIX.length();
        int endIndex = header.indexOf(":", pos);
        String lengthString = header.substring(pos, endIndex);
        int toReadCharaters = Integer.parseInt(lengthString);
        pos += lengthString.length() + 1;

        // Each round takes what remains in the buffer, up to the bytes still wanted. It then
        // overwrites the whole buffer with the next read from pos 0. Counts here are bytes.
        StringBuilder sLine = new StringBuilder();
        do {
            int nLeftCharacters = outStreamBuffer.bytesRead - pos;   // no.of characters left in buffer
            int nThisRound = (nLeftCharacters > toReadCharaters) ? toReadCharaters : nLeftCharacters;
            toReadCharaters -= nThisRound;
            // read and append
            sLine.append(new String(outStreamBuffer.buffer, pos, nThisRound));
            pos += nThisRound;
            if (toReadCharaters == 0) {
                break;
            }
            // read next block
            outStreamBuffer.bytesRead = inStream.read(outStreamBuffer.buffer);
            if (outStreamBuffer.bytesRead < 0) {
                outStreamBuffer.resultOffset = -1;
                return;
            }
            pos = 0;
        } while (true);

        pos += 2; // "2" for CR LF
        // Example: if the JSON ends on the last byte of a 2048-byte block, pos reaches 2050, which
        // is 2 in the refilled block.
        if (pos > outStreamBuffer.bytesRead) {
            // line end continues into the next block
            pos -= outStreamBuffer.bytesRead;
            outStreamBuffer.bytesRead = inStream.read(outStreamBuffer.buffer);
        }

        // 在数据包中解析 EncryptCodes和 PublicKeys 字段
        try {
            // Entries added before a JSONException stay in outPublicKeyResult. Both callers ignore
            // them once resultOffset is -1.
            JSONObject jsonObject = new JSONObject(sLine.toString());
            JSONArray arrPublicKeys = jsonObject.getJSONArray(CONST_KEY_PUBLIC_KEYS);
            JSONArray arrEncryptCodes = jsonObject.getJSONArray(CONST_KEY_ENCRYPT_CODES);
            for (int i = 0; i < arrPublicKeys.length(); i++) {
                String strPublicKey = arrPublicKeys.getString(i);
                String strCode = arrEncryptCodes.getString(i);
                strCode = RsaDecryptPublic.decrypt(strPublicKey, strCode);
                outPublicKeyResult.publicKeys.add(strPublicKey);
                outPublicKeyResult.decryptedCodes.add(strCode);
            }

            processJSONObject(jsonObject, outPublicKeyResult.miscConfig, true);

            outStreamBuffer.resultOffset = pos;
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON error,", e);
            outStreamBuffer.resultOffset = -1;
        }
    }

    /**
     * Searches the last 80 bytes, then the first 80 for the older layout. It MD5-hashes every byte
     * outside the marker block and passes the block's start to analyzeJsvAppData. Input shorter
     * than 80 bytes throws from the String constructor.
     */
    public static void getPublicKeyListAndMiscFromByteArray(byte[] arrByteData, OutputAppData outResult) {
        StringBuffer md5Txt = new StringBuffer();
        JsvHeaderBasicInfo infoFromMd5Header = new JsvHeaderBasicInfo();

        int nExtractLength = 80;
        readJsvMd5FromTail(new String(arrByteData, arrByteData.length - nExtractLength, nExtractLength), md5Txt, infoFromMd5Header);
        if (infoFromMd5Header.infoLength == -1) {
            // try to get from header (DEPRECATED)
            readJsvMd5FromHeadDeprecated(new String(arrByteData, 0, nExtractLength), md5Txt, infoFromMd5Header);
        }

        if (infoFromMd5Header.infoLength <= 0) {
            return;
        }

        String strFileMd5;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Tail layout: 5000 bytes with infoLength 189 hashes bytes 0 to 4810. Head layout
            // hashes from infoLength to the end.
            md5.update(arrByteData,
                    (infoFromMd5Header.infoInTail ? 0 : infoFromMd5Header.infoLength),
                    arrByteData.length - infoFromMd5Header.infoLength);
            byte[] md5Result = md5.digest();
            strFileMd5 = MD5Util.digitToHex(md5Result);
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Md5 get error");
            return;
        }
        analyzeJsvAppData(arrByteData, (infoFromMd5Header.infoInTail ? (arrByteData.length - infoFromMd5Header.infoLength) : 0), infoFromMd5Header, strFileMd5, outResult);
    }

    /**
     * A single read of up to 2048 bytes must contain the jsvapp block. md5 comes from the caller
     * and is not computed here. Misc fields are written into outMisc.
     */
    public static ArrayList<String> getPublicKeyListAndMiscFromFile(String fileName, String md5, Bundle outMisc) {
        byte[] arrByteData = new byte[CONST_MINI_HEADER_LENGTH * 2];    // header for jsvmd5  and app config
        try {
            FileInputStream inStream = new FileInputStream(fileName);
            PublicKeyResult publicKeyResult = new PublicKeyResult();
            publicKeyResult.miscConfig = outMisc;
            StreamBuffer buffer = new StreamBuffer(arrByteData);
            getAppConfigFromStream(inStream, (-1), buffer, publicKeyResult);
            if (buffer.resultOffset < 0) {
                Log.d(TAG, "no public key");
                return CONST_PUBLIC_KEY_INVALID_LIST;
            }

            ArrayList<String> matchedPublicKey = new ArrayList<>();
            for (int i = 0; i < publicKeyResult.publicKeys.size(); i++) {
                String decryptedMd5 = publicKeyResult.decryptedCodes.get(i);
                if (decryptedMd5.equals(md5)) {
                    matchedPublicKey.add(publicKeyResult.publicKeys.get(i));
                }
            }

            if (matchedPublicKey.size() > 0) {
                // success
                return matchedPublicKey;
            }
            else {
                Log.e(TAG, "Error: public key dismatch");
                return CONST_PUBLIC_KEY_INVALID_LIST;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "RuntimeUtils.getJsvMd5() failed", e);
        }
        return CONST_PUBLIC_KEY_INVALID_LIST;
    }

    /**
     * The whole body is buffered in an array sized to its length and parsed by
     * getAppConfigFromStream. Each decrypted code is compared with the MD5 of the bytes after the
     * block's line end. When no block is found, the buffer is retried through the byte-array path.
     * Only 200 and 206 responses pass, and redirects are not followed.
     */
    public static ArrayList<String> getPublicKeyListAndMiscFromUrl(String url, Bundle outMisc) {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        byte[] arrByteData = null;

        try {
            Log.d(TAG, "url:[" + url + "]");
            URL inUrl = new URL(url);
            conn = (HttpURLConnection) inUrl.openConnection();
            conn.setRequestMethod("GET");
            // Identity encoding keeps the body uncompressed, so Content-Length matches the bytes
            // read and hashed.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("User-Agent", "Chrome/84.0.4147.105");
            conn.setConnectTimeout(    10000);
            conn.setReadTimeout(    10000);
            conn.setInstanceFollowRedirects(    false);
            conn.setDoInput(    true);
            if ((conn.getResponseCode() != HttpURLConnection.HTTP_OK) && (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)) {
                Log.d(TAG, "get remote file failed for ret-code="+ conn.getResponseCode());
                return CONST_PUBLIC_KEY_INVALID_LIST;
            }

            inputStream = conn.getInputStream();
            if (inputStream == null) {
                Log.d(TAG, "open stream failed");
                return CONST_PUBLIC_KEY_INVALID_LIST;
            }

            int contentLength = conn.getContentLength();
            // Without Content-Length, the body is read into memory and the stream replaced.
            // contentLength becomes the real byte count.
            if (contentLength < 0) {
                // length unknown, read the whole body first
                ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
                byte[] chunk = new byte[CONST_MINI_HEADER_LENGTH];
                int nRead;
                while ((nRead = inputStream.read(chunk)) != -1) {
                    bodyStream.write(chunk, 0, nRead);
                }
                inputStream.close();
                inputStream = new ByteArrayInputStream(bodyStream.toByteArray());
                contentLength = bodyStream.size();
            }
            arrByteData = new byte[ contentLength ];
            PublicKeyResult publicKeyResult = new PublicKeyResult();
            publicKeyResult.miscConfig = outMisc;
            StreamBuffer buffer = new StreamBuffer(arrByteData);
            // dwReadMax equals the array size, so the first read loop fills the whole body before
            // the header search.
            getAppConfigFromStream(inputStream, contentLength, buffer, publicKeyResult);
            // This also handles bodies under 1024 bytes. A body under 80 bytes throws there, and
            // the outer catch returns the invalid list.
            if (buffer.resultOffset < 0) {
                Log.d(TAG, "remote no public key");
                OutputAppData appData = new OutputAppData();
                appData.miscConfig = outMisc;
                Log.e(TAG, new String(buffer.buffer));
                JsFileHeaderProc.getPublicKeyListAndMiscFromByteArray(buffer.buffer, appData);
                return appData.publicKeyList;
            }

            String strFileMd5;
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // The first update hashes the rest of the buffer after the block; any later reads
                // are hashed from offset 0.
                do {
                    md5.update(buffer.buffer, buffer.resultOffset, buffer.bytesRead - buffer.resultOffset);
                    buffer.resultOffset = 0;
                } while ((buffer.bytesRead = inputStream.read(buffer.buffer)) > 0);

                byte[] md5Result = md5.digest();
                strFileMd5 = MD5Util.digitToHex(md5Result);
            }
            catch (Exception e) {
                Log.e(TAG, "get remote md5 error");
                return CONST_PUBLIC_KEY_INVALID_LIST;
            }
            ArrayList<String> matchedPublicKey = new ArrayList<>();
            for (int i = 0; i < publicKeyResult.publicKeys.size(); i++) {
                String decryptedMd5 = publicKeyResult.decryptedCodes.get(i);
                // Calling equals on the computed hash lets a null decrypted code simply fail to
                // match.
                if (strFileMd5.equals(decryptedMd5)) {
                    matchedPublicKey.add(publicKeyResult.publicKeys.get(i));
                }
            }

            if (matchedPublicKey.size()==0) {
                Log.e(TAG, "Error: remote public key dismatch");
                return CONST_PUBLIC_KEY_INVALID_LIST;
            }

            // success
            return matchedPublicKey;
        }
        catch (Exception e) {
            Log.e(TAG, "Get remote public key failed,", e);
            return CONST_PUBLIC_KEY_INVALID_LIST;
        }
        finally {
            // Runs on every return, including the early ones.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    // no responsibility
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
