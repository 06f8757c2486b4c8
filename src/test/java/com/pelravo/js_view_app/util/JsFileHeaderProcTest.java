package com.pelravo.js_view_app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;

import stubs.LocalHttpServer;

@RunWith(RobolectricTestRunner.class)
public class JsFileHeaderProcTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalHttpServer server;
    private File root;
    private KeyPair keyPair;
    private String publicKey;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("www");
        server = new LocalHttpServer(root);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each test gets a fresh 2048-bit key pair. The public key is Base64 without line breaks,
        // the form the header carries and the result is compared against.
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A JS file whose header signs the md5 of its body with the private key. */
    private byte[] signedFile(byte[] signedBody, byte[] body) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(signedBody);
        StringBuilder md5 = new StringBuilder();
        for (byte b : digest) {
            md5.append(String.format("%02x", b));
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPrivate());
        String code = Base64.encodeToString(cipher.doFinal(md5.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        JSONObject json = new JSONObject();
        json.put("AppName", "demo");
        json.put("PublicKeys", new JSONArray().put(publicKey));
        json.put("EncryptCodes", new JSONArray().put(code));
        String text = json.toString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // text.length() counts chars. The JSON here is all ASCII, so that equals its byte count in
        // UTF-8.
        out.write(("/*//*jsvapp:" + text.length() + ":" + text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        return out.toByteArray();
    }

    private static byte[] body() {
        byte[] body = new byte[4000];
        Arrays.fill(body, (byte) 'a');
        return body;
    }

    @Test
    public void aFileSignedForItsBodyGivesItsPublicKeyAndAppConfig() throws Exception {
        Files.write(new File(root, "main.js").toPath(), signedFile(body(), body()));
        Bundle misc = new Bundle();
        ArrayList<String> keys = JsFileHeaderProc.getPublicKeyListAndMiscFromUrl(server.url() + "/main.js", misc);
        assertEquals(Arrays.asList(publicKey), keys);
        assertEquals("demo", misc.getString("AppName"));
    }

    @Test
    public void aChangedBodyMatchesNoKey() throws Exception {
        byte[] changed = body();
        // One byte changed after signing. The MD5 no longer matches, so no key may be returned.
        changed[100] = 'b';
        Files.write(new File(root, "main.js").toPath(), signedFile(body(), changed));
        ArrayList<String> keys = JsFileHeaderProc.getPublicKeyListAndMiscFromUrl(server.url() + "/main.js", new Bundle());
        assertTrue(keys.isEmpty());
    }
}
