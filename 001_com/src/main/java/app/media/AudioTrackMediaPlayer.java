/*
 * Plays one audio source by decoding it fully into memory and writing the samples into a
 * static-mode AudioTrack, reporting each stage to a PlayerListener as named JSON events. setSrc
 * bumps a generation counter and starts loadSource on a worker thread, which downloads network
 * URIs (with one retry), decodes, and posts the result to the main-looper handler, where results
 * from an older generation are dropped. onSourcePrepared emits the load event, reapplies the
 * stored repeat and paused flags, and runs a start that was requested before preparation. End of
 * playback is detected by a marker on the last frame, which releases the track and either restarts
 * or emits the end event. Audio focus is requested on each start and abandoned when the player is
 * disabled or given a blank source.
 */
package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioTrackMediaPlayer implements MediaPlayerControl {
    private Context context;
    private PlayerListener listener = null;
    private DownloadManagerProxy cache;
    private boolean repeat = false;
    /**
     * Starts true, so a freshly loaded source stays paused unless the caller has already asked for
     * playback.
     */
    private boolean paused = true;
    private boolean muted = false;
    private float volume = 1;
    /**
     * Cleared by setSrc and set by onSourcePrepared; while false, the pause and mute setters only
     * store their value.
     */
    private AtomicBoolean prepared = new AtomicBoolean(false);
    /**
     * Milliseconds, taken from the decoded audio; the load event reports it in seconds.
     */
    private int duration = 0;
    private boolean completed = false;
    private boolean buffering = false;
    private AudioTrack audioTrack;
    /**
     * Decoded PCM is kept so a new track can be built from it for repeat or replay after release.
     */
    private AudioDecoder.DecodedAudio source;
    private boolean startPending = false;
    private boolean playing = false;
    /**
     * Decode results and track marker callbacks are delivered on the main thread through this
     * handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented by each setSrc; a load captures the value and discards its result if it has
     * changed, e.g. setSrc(a) gives 1, setSrc(b) gives 2, and a's late result with 1 is dropped.
     */
    private int loadGeneration = 0;
    /**
     * On API 26+ this holds an AudioFocusRequest, otherwise the focus listener itself; null means
     * no focus request is held.
     */
    protected Object focusRequest = null;
    /**
     * Built in createAudioTrack on API 23+ and reused by requestAudioFocus for the API 26 focus
     * request.
     */
    protected AudioAttributes audioAttributes = null;

    public interface PlayerListener {
        void onEvent(String type, JSONObject descr);
    }

    public AudioTrackMediaPlayer(Context context, DownloadManagerProxy cache, PlayerListener listener) {
        this.context = context;
        this.listener = listener;
        this.cache = cache;
    }

    /**
     * The cast matches the object that requestAudioFocus stored for the same API level; attributes
     * are cleared along with the request.
     */
    private void abandonAudioFocus() {
        if (focusRequest != null) {
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);

            if (Build.VERSION.SDK_INT >= 26) {
                audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            } else {
                audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) focusRequest);
            }
            focusRequest = null;
            audioAttributes = null;
        }
    }

    /**
     * Calls the hidden SystemProperties.set through reflection; any exception is logged and
     * swallowed, so loading goes on.
     */
    private static void setSystemProperty(String key, String value) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", String.class, String.class);
            set.invoke(c, key, value);
        } catch (Exception e) {
            Log.e("AudioTrackMedia", "setSystemProperty() failed...(" + key + ")");
        }
    }

    /**
     * A MODE_STATIC track sized to the whole decoded buffer, so the entire clip is written once
     * before play; returns null if the track did not initialize.
     */
    private AudioTrack createAudioTrack(AudioDecoder.DecodedAudio audio) {
        AudioTrack audioTrack = null;

        // Adding 0.5 before truncating rounds to the nearest integer, e.g. 22050.6 becomes 22051.
        int sampleRateInHz = (int) ((double)audio.sampleRate * 1.0 + 0.5);
        // Exactly two channels selects stereo; any other count is configured as mono.
        int channelConfig = audio.channelCount == 2 ?
                AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat = audio.encoding;
        // Static mode needs the buffer to hold all the data, so its size is the decoded length.
        int bufferSizeInBytes = audio.data.length;

        if (Build.VERSION.SDK_INT >= 23) {
            this.audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            audioTrack = new AudioTrack.Builder()
                    .setAudioAttributes(this.audioAttributes)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(audioFormat)
                            .setSampleRate(sampleRateInHz)
                            .setChannelMask(channelConfig)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(bufferSizeInBytes)
                    .build();
        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz,
                    channelConfig, audioFormat, bufferSizeInBytes, AudioTrack.MODE_STATIC);
        }
        // Marker on the last frame fires when playback ends, e.g. 1000 frames puts it at 999; zero
        // frames puts it at 0.
        audioTrack.setNotificationMarkerPosition(Math.max(audio.frameCount - 1, 0));
        // Callbacks arrive on the main-looper handler, so onPlaybackComplete runs on the main
        // thread.
        audioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                Log.d("AudioTrackMedia", "onMarkerReached " + track);
                onPlaybackComplete();
            }

            @Override
            public void onPeriodicNotification(AudioTrack track) {
                Log.d("AudioTrackMedia", "onPeriodicNotification " + track);
            }
        }, handler);
        // All samples are written here once; a static track must be filled before play.
        audioTrack.write(audio.data, 0, audio.data.length);
        Log.d("AudioTrackMedia", "write data to AudioTrack size: " + audio.data.length);

        if(audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.e("AudioTrackMedia", "audio track init failed");
            return null;
        }

        return audioTrack;
    }

    /**
     * Runs after each successful load so settings given before preparation take effect;
     * paused=false here starts playback.
     */
    private void applyPlaybackState() {
        setRepeatModifier(this.repeat);
        setPausedModifier(this.paused);
    }

    /**
     * Sends {"error":{"what":...,"extra":...}}; loadSource calls it from its worker thread, so the
     * listener runs on that thread.
     */
    private void notifyError(int what, int extra) {
        Log.d("AudioTrackMedia", "MediaView.onError()");
        HashMap<String, Object> eventErrorDetail1 = new HashMap();
        eventErrorDetail1.put("what", what);
        eventErrorDetail1.put("extra", extra);
        HashMap<String, Object> eventErrorDetail = new HashMap();
        eventErrorDetail.put("error", eventErrorDetail1);
        listener.onEvent(EventType.EVENT_ERROR.toString(), new JSONObject(eventErrorDetail));
    }

    private void loadSource(String uri) {
        // Captured before the thread starts so a later setSrc can be detected when the result is
        // posted.
        final int generation = this.loadGeneration;
        (new Thread(() -> {
            boolean isNetwork = uri.startsWith("http://") || uri.startsWith("https://");
            Log.d("AudioTrackMedia", "load " + uri);
            String path = uri;
            if (isNetwork) {
                File file = downloadFile(uri);
                // A failed download is attempted once more before giving up.
                if (file == null) { // download twice if failed
                    Log.d("AudioTrackMedia", "retry download " + uri);
                    file = downloadFile(uri);
                }
                // An empty path marks download failure and leads to the IO error below.
                path = file != null ? file.getAbsolutePath() : "";
                Log.d("AudioTrackMedia", "download file " + path);
            }

            if (!path.isEmpty()) {
                AudioDecoder.DecodedAudio audio;
                if (path.startsWith("content://")) {
                    audio = AudioDecoder.decode(this.context, Uri.parse(path));
                } else {
                    audio = AudioDecoder.decode(path);
                }

                if (audio.errorCode == AudioDecoder.ERROR_NONE) {
                    // Success is handed to the main thread, where the generation check discards a
                    // superseded load before source is replaced.
                    this.handler.post(() -> {
                        if (generation != this.loadGeneration) {
                            return;
                        }
                        this.source = audio;
                        onSourcePrepared(audio);
                    });
                } else {
                    Log.d("AudioTrackMedia", "decode error " + audio.errorCode);
                    notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
                }
            } else {
                Log.d("AudioTrackMedia", "download error ");
                notifyError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        })).start();
    }

    /**
     * Uses a fresh MediaLoader per attempt and returns its file, which is null when the download
     * fails.
     */
    private File downloadFile(String uri) {
        MediaLoader downloader = new MediaLoader(this.cache);
        downloader.load(uri, null, null, true, 0);
        return downloader.getFile();
    }

    /**
     * The finished static track is released; with repeat on, startPlayback builds a new track from
     * the retained source and plays from the start.
     */
    private void onPlaybackComplete() {
        Log.d("AudioTrackMedia", "on complete ");
        this.buffering = false;
        this.completed = true;
        this.playing = false;
        releaseAudioTrack();

        if (this.repeat) {
            startPlayback();
        } else {
            this.listener.onEvent(EventType.EVENT_END.toString(), null);
        }
    }

    /**
     * Loss codes are reported with {"change": code}; gain is reported with a null detail; other
     * codes are ignored.
     */
    private void onAudioFocusChange(int focusChange) {
        JSONObject eventDetail = null;
        Log.d("AudioTrackMedia", "onAudioFocusEvent changed=" + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:  // -1
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // -2
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: // -3
                JSONObject descr = new JSONObject();
                try {
                    descr.put("change", focusChange);
                    eventDetail = descr;
                } catch (JSONException e) {
                    Log.e("AudioTrackMedia", "Json error:", e);
                }
                listener.onEvent(EventType.EVENT_AUDIO_FOCUS_LOSS.toString(), eventDetail);
                break;
            case AudioManager.AUDIOFOCUS_GAIN: // 1
                listener.onEvent(EventType.EVENT_AUDIO_FOCUS_GAIN.toString(), eventDetail);
                break;
        }
    }

    /**
     * Maps MediaPlayer info codes to listener events and updates the buffering flag; unlisted
     * codes are dropped by the default branch.
     */
    private void dispatchPlayerEvent(int what, int extra) {
        Log.v("AudioTrackMedia", "MediaView.onPlayerEvent() what=" + what + " extra=" + extra);
        EventType event = null;

        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.d("AudioTrackMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START");
                event = EventType.EVENT_READY_FOR_DISPLAY;
                this.buffering = true;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d("AudioTrackMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_START");
                this.buffering = false;
                event = EventType.EVENT_STALLED;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d("AudioTrackMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_END");
                this.buffering = true;
                event = EventType.EVENT_RESUME;
                break;
            // Metadata updates are sent as an extension event and return early, skipping the
            // common dispatch below.
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d("AudioTrackMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_METADATA_UPDATE");
                HashMap<String, Object> detailsEvt = new HashMap<>();
                detailsEvt.put("eventExt", "videoMetadataUpdate");
                listener.onEvent(EventType.EVENT_EXT.toString(), new JSONObject(detailsEvt));
                return;
            // Emits resume just once while buffering is false, then sets it, so repeats stay
            // silent until BUFFERING_START clears the flag.
            case 1017:
            case 10086:
                if (this.buffering) {
                    return;
                }
                this.buffering = true;
                event = EventType.EVENT_RESUME;
                break;
            default:
                return;
        }

        listener.onEvent(event.toString(), null);
    }

    /**
     * Runs on the main thread; prepared is set first so that applyPlaybackState and the setters
     * can reach the track.
     */
    private void onSourcePrepared(AudioDecoder.DecodedAudio audio) {
        this.prepared.set(true);
        this.duration = (int) audio.durationMs;
        HashMap<String, Object> naturalSize = new HashMap<>();
        // Audio has no picture, so the size is reported as zero.
        naturalSize.put("width", 0);
        naturalSize.put("height", 0);
        naturalSize.put("orientation", "landscape");
        HashMap<String, Object> detailsLoad = new HashMap<>();
        // Reported in seconds, e.g. 2500 ms gives 2.5.
        detailsLoad.put("duration", this.duration / 1000.0);
        detailsLoad.put("currentTime", 0);
        detailsLoad.put("naturalSize", naturalSize);
        detailsLoad.put("canPlayFastForward", true);
        detailsLoad.put("canPlaySlowForward", true);
        detailsLoad.put("canPlaySlowReverse", true);
        detailsLoad.put("canPlayReverse", true);
        detailsLoad.put("canPlayFastForward", true);
        detailsLoad.put("canStepBackward", true);
        detailsLoad.put("canStepForward", true);
        listener.onEvent(EventType.EVENT_LOAD.toString(), new JSONObject(detailsLoad));
        applyPlaybackState();

        // A start requested before preparation is replayed here exactly once.
        if (this.startPending) {
            Log.d("AudioTrackMedia", "start tmp is true");
            this.startPending = false;
            startPlayback();
        }
    }

    /**
     * Nulling the field makes the next startPlayback build a new track from source.
     */
    private void releaseAudioTrack() {
        this.audioTrack.stop();
        this.audioTrack.release();
        this.audioTrack = null;
        this.playing = false;
    }

    /**
     * Does nothing while a request is already held, so repeated starts don't stack requests.
     */
    private void requestAudioFocus() {
        if (focusRequest == null) {
            AudioManager audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange ->
                    onAudioFocusChange(focusChange);
            // Pre-26 the listener itself is stored, since abandonAudioFocus needs it to release
            // focus.
            Object focusReq = audioFocusListener;

            if (Build.VERSION.SDK_INT >= 26) {
                AudioAttributes attrs = this.audioAttributes;
                focusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(audioFocusListener, new Handler(Looper.getMainLooper())).build();
                audioManager.requestAudioFocus((AudioFocusRequest) focusReq);
            } else {
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // The grant result is not checked; the request is stored either way so
            // abandonAudioFocus can release it.
            focusRequest = focusReq;
        }
    }

    private void startPlayback() {
        Log.d("AudioTrackMedia", "start audio " + this.completed);
        // Before preparation there is no source yet, so the start is deferred to onSourcePrepared.
        if (!this.prepared.get()) {
            this.startPending = true;
            return;
        }
        // A new track gets the current mute and volume applied, since setMutedModifier only
        // touches an existing track.
        if (this.audioTrack == null) {
            this.audioTrack = createAudioTrack(this.source);
            setMutedModifier(this.muted);
        }
        requestAudioFocus();
        // Null here means track initialization failed, so nothing plays.
        if (this.audioTrack != null) {
            this.audioTrack.play();
            this.playing = true;
            this.completed = false;
            Log.d("AudioTrackMedia", "audio track play");
        }
    }

    @Override
    public void onPlayerEvent(int what, int extra) {
        dispatchPlayerEvent(what, extra);
    }

    @Override
    public void setStyle(String style) {
        Log.d("AudioTrackMedia", "setStyle: no need");
        // Do nothing
    }

    @Override
    public void setAspectRatio(String aspectRatio) {
        Log.d("AudioTrackMedia", "setAspectRatio: no need");
        // Do nothing
    }

    @Override
    public void setPlayInBackground(boolean playInBackground) {}

    /**
     * Disabling releases the track and focus; enabling changes nothing by itself.
     */
    @Override
    public void setEnablePlayer(boolean enable) {
        Log.d("AudioTrackMedia", "set enable player " + enable);
        synchronized (this) {
            if (!enable && audioTrack != null) {
                releaseAudioTrack();
                abandonAudioFocus();
            }
        }
    }

    @Override
    public void setPausedModifier(boolean paused) {
        Log.d("AudioTrackMedia", "set paused modifier " + paused + " " + playing + " " + completed);
        // Stored before the prepared check so applyPlaybackState can apply it after loading.
        this.paused = paused;
        if (!this.prepared.get()) {
            return;
        }
        if (this.paused) {
            if (audioTrack != null) {
                audioTrack.pause();
                this.playing = false;
            }
        } else {
            if (!this.playing) {
                // A finished track still present is released so startPlayback rebuilds it and
                // plays from the beginning.
                if (completed && audioTrack != null) {
                    releaseAudioTrack();
                }
                startPlayback();
            }
        }
    }

    @Override
    public void setRateModifier(float rate) {}

    /**
     * Routed through setMutedModifier so that mute overrides the level.
     */
    @Override
    public void setVolumeModifier(float volume) {
        this.volume = volume;
        setMutedModifier(this.muted);
    }

    @Override
    public void setMutedModifier(boolean muted) {
        this.muted = muted;
        if (!this.prepared.get()) {
            return;
        }
        if (audioTrack != null) {
            // Muted gives 0, otherwise the stored volume, on both channels.
            float volume = this.muted ? 0 : this.volume;
            audioTrack.setStereoVolume(volume, volume);
        }
    }

    @Override
    public void setRepeatModifier(boolean repeat) {
        Log.d("AudioTrackMedia", "set repeat " + repeat);
        this.repeat = repeat;
    }

    @Override
    public void seekTo(int ms) {
        Log.d("AudioTrackMedia", "do not support seek.");
    }

    /**
     * Resets the state, releases any current track, then either disables the player or emits load
     * start and begins an asynchronous load.
     */
    @Override
    public void setSrc(String uri) {
        prepared.set(false);
        // Invalidates any load still in progress.
        this.loadGeneration++;
        boolean isNetwork = uri.startsWith("http://") || uri.startsWith("https://");
        boolean isLocalFile = uri.startsWith("file://");
        boolean isContentFile = uri.startsWith("content://");
        Log.d("AudioTrackMedia", "isNetwork=" + isNetwork + " uriString=" + uri);
        if (audioTrack != null) {
            releaseAudioTrack();
        }
        this.duration = 0;
        completed = false;
        // These URIs clear the source instead of loading, disabling the player and dropping focus.
        if (uri.equalsIgnoreCase("about:blank") || uri.equalsIgnoreCase("about:null")) {
            Log.i("AudioTrackMedia", "MediaView.setSrc() is abort. uri=" + uri);
            setEnablePlayer(false);
            abandonAudioFocus();
        } else {
            setEnablePlayer(true);
            // Matches URLs ending in .mp3 or with a query after it, e.g. "a.mp3?t=1".
            if (uri.endsWith(".mp3") || uri.contains(".mp3?")) {
                Log.d("AudioTrackMedia", "MediaView third.get.socmediaplayer ");
                setSystemProperty("third.get.socmediaplayer", "true");
            }
            HashMap<String, Object> eventLoadStartSrc = new HashMap<>();
            eventLoadStartSrc.put("uri", uri);
            eventLoadStartSrc.put("isNetwork", isNetwork);
            HashMap<String, Object> eventLoadStart = new HashMap<>();
            eventLoadStart.put("src", eventLoadStartSrc);
            // Sent as {"src":{"uri":...,"isNetwork":...}} before the background load begins.
            this.listener.onEvent(EventType.EVENT_LOAD_START.toString(), new JSONObject(eventLoadStart));
            loadSource(uri);
        }
    }

    @Override
    public void setLayoutParams2(int x, int y, int w, int h) {
        // Audio has no surface, so layout is ignored.
        Log.d("AudioTrackMedia", "setLayoutParams: no need");
        // do nothing
    }

    @Override
    public void setTimeUpdateLess(boolean timeUpdateLess) {
        // ignore
    }

    /**
     * A start offset is ignored; playback starts at the beginning.
     */
    @Override
    public void setStartTime(int startTime) {

    }

}
