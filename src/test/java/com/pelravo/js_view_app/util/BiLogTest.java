package com.pelravo.js_view_app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.pelravo.js_view_app.JSViewApp;
import com.pelravo.js_view_app.util.http.OkHttpUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class BiLogTest {
    /**
     * Every URL the stub client receives lands here. The test polls it with a timeout, so a
     * missing upload fails the test instead of hanging it.
     */
    private final LinkedBlockingQueue<Uri> sent = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        // Both statics outlive a test in the same JVM. Clearing them keeps one test's stub client
        // and config, such as disableBILOG, out of the next test.
        OkHttpUtil.sDefaultClient = null;
        JSViewApp.sInstance = null;
    }

    // The events go out through OkHttpUtil's shared client; the test's client answers them itself,
    // so nothing leaves the machine.
    private void answerUploadsHere() {
        OkHttpUtil.sDefaultClient = new OkHttpClient.Builder().addInterceptor(chain -> {
            sent.add(Uri.parse(chain.request().url().toString()));
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create("", MediaType.get("text/plain"))).build();
        }).build();
    }

    @Test
    public void miniAppEventsAreUploadedWithTheirFieldsAndACappedUrl() throws Exception {
        answerUploadsHere();
        Context context = RuntimeEnvironment.getApplication();
        // The address is padded to 300 characters so the url field has to be cut; the test expects
        // exactly its first 256 characters.
        StringBuilder qs = new StringBuilder("http://127.0.0.1/app?");
        while (qs.length() < 300) {
            qs.append('q');
        }
        BiLog.MiniAppStartUpLog(context, "APPID_demo", "Demo", qs.toString(), "Mini", "demo");
        Uri startup = sent.poll(5, TimeUnit.SECONDS);
        assertEquals("track.example", startup.getHost());
        assertEquals("h5app_startup", startup.getQueryParameter("event"));
        JSONObject info = new JSONObject(startup.getQueryParameter("info"));
        assertEquals(qs.substring(0, 256), info.getString("url"));
        assertEquals("Mini", info.getString("app_title"));

        BiLog.miniAppQuitLog(context, "APPID_demo", 42, "http://127.0.0.1/app", "Mini", "demo");
        Uri quit = sent.poll(5, TimeUnit.SECONDS);
        assertEquals("h5app_quit", quit.getQueryParameter("event"));
        // The duration travels as a query parameter of its own and is read back as the string
        // "42".
        assertEquals("42", quit.getQueryParameter("duration"));
    }

    @Test
    public void disableBilogSendsNothing() throws Exception {
        answerUploadsHere();
        JSViewApp.getInstance().setConfig("disableBILOG", true);
        BiLog.MiniAppStartUpLog(RuntimeEnvironment.getApplication(), "APPID_demo", "Demo", "q", "Mini", "demo");
        // An empty queue after 300 ms counts as nothing sent.
        assertTrue(sent.poll(300, TimeUnit.MILLISECONDS) == null);
    }
}
