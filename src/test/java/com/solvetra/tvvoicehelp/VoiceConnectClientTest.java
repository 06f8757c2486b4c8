package com.solvetra.tvvoicehelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.pelravo.js_view_app.MiniApp;
import com.solvetra.tvvoicehelp.jsbridge.VoiceConnectBridge;
import com.solvetra.tvvoicehelp.services.VoiceConnectService;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceConnectClientTest {
    private Application mApp;
    private VoiceConnectService mService;
    private final VoiceConnectClient mClient = new VoiceConnectClient();
    private boolean mConnected;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mService = Robolectric.buildService(VoiceConnectService.class).create().get();
        // bindService for this component gets the in-process service's binder, so no real IPC
        // happens.
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName("com.solvetra.tvvoicehelp",
                "com.solvetra.tvvoicehelp.services.VoiceConnectService"), mService.onBind(null));
        mClient.setVoiceConnectCallback(new VoiceConnectClient.VoiceConnectCallback() {
            @Override
            public void onConnected() {
                mConnected = true;
            }

            @Override
            public void onDisconnect() {
                mConnected = false;
            }

            @Override
            public String onEvent(int event, String eventData, String appletName, String key) {
                // The answer carries the applet name and key, so tests can tell which registration
                // answered.
                return "handled " + appletName + "/" + key;
            }
        });
    }

    /**
     * Callbacks run on the main thread, so the looper is idled until the task completes, for up to
     * 5 s.
     */
    private List<String> await(FutureTask<List<String>> task) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!task.isDone() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void nlpEventIsAnsweredByTheCallbackOnTheMainThread() throws Exception {
        mClient.connect(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mConnected);
        assertTrue(mClient.isConnected());

        mClient.registerEvent(VoiceConnect.VOICE_EVENT_NLP, null, "weather", "applet", "key");
        assertEquals(1, mService.registrations.size());
        List<String> answers = await(mService.dispatch(VoiceConnect.VOICE_EVENT_NLP, "{\"skillName\":\"weather\"}"));
        assertEquals(Collections.singletonList("handled applet/key"), answers);
    }

    @Test
    public void anEventForAnAppWithNoNameYetReachesTheCallback() throws Exception {
        mClient.connect(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        // the bridge registers its mini app's name, which is null before the app config arrives
        mClient.registerEvent(VoiceConnect.VOICE_EVENT_TTS, null, "tts", null, "key");
        assertEquals(Collections.singletonList("handled null/key"),
                await(mService.dispatch(VoiceConnect.VOICE_EVENT_TTS, null)));
    }

    @Test
    public void registrationsAreSentOnConnectAndAgainAfterStop() throws Exception {
        mClient.registerEvent(VoiceConnect.VOICE_EVENT_TTS, "p", "tts", "applet", "key");
        // A registration made before connect is held and sent once connected.
        assertEquals(0, mService.registrations.size());
        mClient.connect(mApp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mService.registrations.size());

        // onStop withdraws the registrations and onStart sends them again.
        mClient.onStop();
        assertEquals(0, mService.registrations.size());
        mClient.onStart();
        assertEquals(1, mService.registrations.size());
        assertEquals(Collections.singletonList("handled applet/key"),
                await(mService.dispatch(VoiceConnect.VOICE_EVENT_TTS, "start")));

        // the bridge's disconnect() clears the callback and keeps the connection: an event then
        // answers nothing instead of failing
        mClient.setVoiceConnectCallback(null);
        // With no callback, each dispatch answers one null.
        assertEquals(Collections.singletonList(null), await(mService.dispatch(VoiceConnect.VOICE_EVENT_TTS, "stop")));
    }

    @Test
    public void bridgeKeepsOnlyTheCurrentMiniAppsEventsRegistered() {
        VoiceConnectBridge bridge = new VoiceConnectBridge(mApp);
        bridge.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bridge.isConnected());
        try {
            MiniApp first = new MiniApp();
            MiniApp second = new MiniApp();
            bridge.setMiniApp(first);
            bridge.registerEvent(VoiceConnect.VOICE_EVENT_NLP, null, "weather");
            assertEquals(1, mService.registrations.size());
            // The bridge registers under the key given by the mini app's toString.
            assertEquals(first.toString(), mService.registrations.get(0).key);

            // Switching mini apps withdraws the old app's events, and switching back registers
            // them again.
            bridge.setMiniApp(second);
            assertEquals(0, mService.registrations.size());
            bridge.setMiniApp(first);
            assertEquals(1, mService.registrations.size());
            bridge.onMiniAppRelease(first);
            assertEquals(0, mService.registrations.size());
        } finally {
            // forceDisconnect runs even when an assertion fails.
            bridge.forceDisconnect();
        }
    }
}
