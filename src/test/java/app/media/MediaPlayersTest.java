package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The players and the sound pool, as far as Robolectric's media shadows carry them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayersTest {
    /**
     * Callbacks come from player threads, hence copy-on-write lists; details stays index-aligned
     * with events.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<JSONObject> details = new CopyOnWriteArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The decoder hands its input through as 16-bit PCM.
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(8192, 8192,
                (in, out) -> out.put(in)));
    }

    @After
    public void tearDown() {
        // Codec registrations are static shadow state; clearing them keeps them out of later
        // tests.
        ShadowMediaCodec.clearCodecs();
    }

    private void onEvent(String type, JSONObject detail) {
        events.add(type);
        // A null detail is stored as an empty object so indexes keep matching.
        details.add(detail == null ? new JSONObject() : detail);
    }

    /** A mono 8 kHz clip of the given frames, as the extractor will find it at path. */
    private static void addClip(String path, int frames) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 8000, 1);
        // Two bytes per 16-bit mono frame: 4000 frames are 8000 bytes, 0.5 s at 8 kHz.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[frames * 2]);
    }

    private void idleUntil(String event) throws InterruptedException {
        // Runs the main looper for up to 10 s (1000 × 10 ms); the failure message lists the events
        // seen.
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    @Test
    public void videoViewLoadsPlaysSeeksAndReleases() throws Exception {
        String src = "file:///sdcard/clip.mp4";
        // 90000 ms of media, which onLoad reports as 90.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(90000, 0));
        JSIEngineContext engine = new JSIEngineContext();
        JSIEnhanceContext enhance = new JSIEnhanceContext();
        enhance.onPlatformCreate(engine);
        enhance.setContext(context);
        FrameLayout container = new FrameLayout(context);
        enhance.setView(container, 1);
        VideoPlayerView view = (VideoPlayerView) PlayerViewHelper.attachPlayer(enhance, this::onEvent, 0);
        assertEquals(view, container.getChildAt(0));
        enhance.setRenderViewVisibility(View.INVISIBLE);
        // The visibility reaches the player's first child, not the player view itself.
        assertEquals(View.INVISIBLE, view.getChildAt(0).getVisibility());

        view.seekTo(2000);
        view.setSrc(src);
        assertEquals("onLoadStart", events.get(0));
        idleUntil("onLoad");
        assertEquals(90.0, details.get(events.indexOf("onLoad")).getDouble("duration"), 0.001);
        // The seek asked for before the prepare was done on it.
        assertEquals(2000, view.getCurrentPosition());
        assertFalse(view.mediaPlayer.isPlaying());

        view.setPausedModifier(false);
        assertTrue(view.mediaPlayer.isPlaying());
        view.seekTo(5000);
        assertEquals("onSeek", events.get(events.size() - 1));
        // seekTime is in seconds: 5000 ms gives 5.0.
        assertEquals(5.0, details.get(events.size() - 1).getDouble("seekTime"), 0.001);
        idleUntil("onEventExt");

        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // Focus loss is fed straight to the listener the player registered.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("onAudioFocusLoss", events.get(events.size() - 1));

        view.setPausedModifier(true);
        assertFalse(view.mediaPlayer.isPlaying());
        PlayerViewHelper.detachPlayer(view, enhance);
        // detach releases and nulls the player, removes the view and gives up audio focus.
        assertEquals(null, view.mediaPlayer);
        assertEquals(0, container.getChildCount());
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void offscreenPlayerLoadsPlaysSeeksAndReleases() throws Exception {
        String src = "file:///sdcard/offscreen.mp4";
        // 30000 ms gives a duration of 30.0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(30000, 0));
        OffscreenMediaPlayer player = new OffscreenMediaPlayer(context, this::onEvent);

        player.setSrc(src);
        assertEquals("onLoadStart", events.get(0));
        idleUntil("onLoad");
        assertEquals(30.0, details.get(events.indexOf("onLoad")).getDouble("duration"), 0.001);

        player.setPausedModifier(false);
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("onAudioFocusLoss", events.get(events.size() - 1));
        player.seekTo(1000);
        assertEquals("onSeek", events.get(events.size() - 1));
        assertEquals(1.0, details.get(events.size() - 1).getDouble("seekTime"), 0.001);

        // Disabling the player abandons its focus request.
        player.setEnablePlayer(false);
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void offscreenPlayerReportsASourceItCannotSet() throws Exception {
        String bad = "file:///sdcard/broken.mp4";
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("bad"));
        OffscreenMediaPlayer player = new OffscreenMediaPlayer(context, this::onEvent);
        player.setSrc(bad);
        // A source that throws yields only onError, with no onLoadStart before it.
        assertEquals(List.of("onError"), events);
    }

    @Test
    public void audioTrackPlayerDecodesTheDownloadedClipAndPlays() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            // The served bytes are never decoded; the extractor's track at the cached path
            // supplies the audio.
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        server.start();
        try {
            // nanoTime in the query keeps an earlier cached copy from matching.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp3?" + System.nanoTime();
            DownloadManagerProxy proxy = new DownloadManagerProxy(context);
            // The cache directory is found through a temp file, then the clip is registered under
            // the url's cache key.
            File cacheDir = proxy.getCurrentState().tempFile("x").getParentFile();
            addClip(new File(cacheDir, CacheKeys.keyFor(url)).getPath(), 4000);

            AudioTrackMediaPlayer player = new AudioTrackMediaPlayer(context, proxy, this::onEvent);
            // Unpaused before the source is set, so playback starts once loading ends.
            player.setPausedModifier(false);
            player.setSrc(url);
            idleUntil("onLoad");
            // 4000 frames at 8 kHz give 0.5 s.
            assertEquals(0.5, details.get(events.indexOf("onLoad")).getDouble("duration"), 0.001);

            ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
            audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            assertEquals("onAudioFocusGain", events.get(events.size() - 1));
            player.setEnablePlayer(false);
            assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        } finally {
            // Stopped even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }

    @Test
    public void soundPoolLoadsPlaysByPriorityAndUnloads() throws Exception {
        addClip("/sdcard/ding.mp3", 800);
        // One channel, so every play competes for it by priority.
        ChannelHost pool = new ChannelHost(1, AudioManager.STREAM_MUSIC, 0);
        List<String> loads = new CopyOnWriteArrayList<>();
        // Both loads report, the missing one too.
        CountDownLatch loaded = new CountDownLatch(2);
        pool.setListener((host, sampleId, status) -> {
            loads.add(sampleId + ":" + status);
            loaded.countDown();
        });

        int ding = pool.load("/sdcard/ding.mp3", 1);
        int missing = pool.load("/sdcard/none.mp3", 1);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        // Status 0 means loaded and -1 not found; reports come in load order.
        assertEquals(List.of(ding + ":0", missing + ":-1"), loads);
        // A sample that failed to load plays as stream 0.
        assertEquals(0, pool.play(missing, 1, 1, 0, 0, 1));

        int first = pool.play(ding, 1, 1, 5, 0, 1);
        assertTrue(first > 0);
        // The only channel plays a sound of higher priority.
        assertEquals(0, pool.play(ding, 1, 1, 4, 0, 1));
        // Priority 6 beats the 5 on the channel and takes it with a new, larger stream id.
        int second = pool.play(ding, 1, 1, 6, 0, 1);
        assertTrue(second > first);
        pool.pause(second);
        pool.resume(second);
        pool.stop(second);
        // A stopped channel is free for any priority.
        assertTrue(pool.play(ding, 1, 1, 0, 0, 1) > second);

        pool.unload(ding);
        // An unloaded sample no longer plays, whatever the priority.
        assertEquals(0, pool.play(ding, 1, 1, 9, 0, 1));
        pool.release();
    }
}
