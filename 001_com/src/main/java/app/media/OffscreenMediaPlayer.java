/*
 * Drives an Android MediaPlayer that draws to a Surface supplied from outside and reports playback
 * as named events with JSON parameters to an EventSink. setSrc resets the per-source state and
 * enables the player, which creates it and attaches the shared PlayerCallbacks. It then sets the
 * data source by URI scheme, emits load-start and prepares. onPrepared reports metadata, applies
 * the start time or a pending seek, and re-applies the loop, mute and pause flags, which callers
 * may set before preparation. A 500 ms main-looper tick reports progress, audio focus is requested
 * when playback starts and abandoned on release, and disabling releases the player and its
 * wake-lock hold.
 */
package app.media;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OffscreenMediaPlayer implements MediaPlayerControl {
    public static interface EventSink {
        void onEvent(String type, JSONObject params);
    };

    private Context context = null;
    private EventSink listener = null;
    /**
     * Main-looper handler that runs the progress tick.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable progressTask = null;
    private MediaPlayer mediaPlayer = null;
    private PowerManager.WakeLock wakeLock = null;
    /**
     * True only while this instance has added its one hold on the shared wake lock.
     */
    private boolean holdsWakeLock = false;
    private boolean looping = false;
    private boolean paused = true;
    private boolean muted = false;
    private float volume = 1f;
    /**
     * When true, a progress event is sent only if the buffered position changed since the last one
     * sent.
     */
    private boolean timeUpdateLess = false;
    private boolean prepared = false;
    /**
     * Duration in milliseconds; it stays 0 until onPrepared sets it, so buffering percentages
     * received earlier give 0.
     */
    private int duration = 0;
    /**
     * Buffered position in milliseconds, derived from the latest buffering percentage.
     */
    private int bufferedPosition = 0;
    /**
     * The buffered position carried by the last progress event sent, compared against
     * bufferedPosition when timeUpdateLess is set.
     */
    private int reportedBuffer = 0;
    /**
     * Starts at -1 so the first position read is always logged.
     */
    private int lastPosition = -1;
    /**
     * Set on a non-looping completion. A seek before the duration or a new setSrc clears it, and
     * while it is set the next setSrc prepares synchronously.
     */
    private boolean ended = false;
    /**
     * When above 0 it is applied on every prepare and takes precedence over pendingSeekTime, which
     * is then left as it is.
     */
    private int startTime = 0;
    /**
     * Seek target requested before preparation, in milliseconds. onPrepared applies it once and
     * then clears it; 0 means none.
     */
    private int pendingSeekTime = 0;
    /**
     * Gates the progress tick. Seeks, buffering start and completion clear it; rendering start,
     * buffering end and the extra info codes set it.
     */
    private boolean rendering = false;
    private PlayerCallbacks callbacks = null;
    protected Object focusRequest = null; // AudioFocusRequest on O and later, the focus listener before
    protected Object audioAttributes = null; // AudioAttributes on LOLLIPOP
    /**
     * Guards surface and its transfer to mediaPlayer, so that setSurface, clearSurface and player
     * creation see the same value.
     */
    private Object surfaceLock = new Object();
    private Surface surface = null;

    /**
     * The last URI passed to setSrc; setPausedModifier reloads it to replay after the end.
     */
    private String sourceUri = null;

    public OffscreenMediaPlayer(Context context, EventSink listener) {
        this.context = context;
        wakeLock = PlayerViewHelper.acquireWakeLock(context);
        this.listener = listener;
        // Self-rescheduling tick every 500 ms on the main looper. It is removed when the player is
        // disabled and posted again when it is enabled. It reports only while prepared, not ended
        // and rendering.
        handler.post(progressTask = () -> {
            if (prepared && !ended && rendering) {
                reportProgress();
            }
            handler.postDelayed(progressTask, 500 /*ms*/);
        });
        // A single callbacks object serves every MediaPlayer this instance creates;
        // attachListeners registers it on each new player.
        callbacks = new PlayerCallbacks();
    }

    /**
     * Reports positions in seconds. For example, with a duration of 60000 ms and buffering at 50
     * %, bufferedPosition is 30000 and the event carries playableDuration 30.0. With
     * timeUpdateLess set and 30000 already reported, no event is sent. The position is read either
     * way, so the verbose log still follows changes.
     */
    private void reportProgress() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        boolean report = true;
        if (timeUpdateLess && bufferedPosition == reportedBuffer) {
            report = false;
        }
        int position = mediaPlayer.getCurrentPosition();
        if (report) {
            reportedBuffer = bufferedPosition;
            params.put("currentTime", position / 1000.0);
            params.put("playableDuration", reportedBuffer / 1000.0);
            listener.onEvent(EventType.EVENT_PROGRESS.toString(),
                    new JSONObject(params));
        }
        if (position != lastPosition) {
            lastPosition = position;
            Log.v("OffscreenMedia", "Current time=" + lastPosition / 1000.0);
        }
    }

    private void startPlayback() {
        Log.d("OffscreenMedia", "start video");
        // The request does nothing while focus is already held, so repeated starts do not stack
        // focus requests.
        requestAudioFocus();
        mediaPlayer.start();
    }

    private void pausePlayback() {
        Log.d("OffscreenMedia", "pause video");
        mediaPlayer.pause();
    }

    /**
     * Does nothing if a player already exists. The attributes built here are kept so that
     * requestAudioFocus can pass them in the focus request on O and later.
     */
    private void initializeMediaPlayer() {
        Log.d("OffscreenMedia", "initializeMediaPlayerinitializeMediaPlayer media=" + mediaPlayer);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder attrsBuilder = new AudioAttributes.Builder();
                attrsBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
                attrsBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE);
                AudioAttributes attributes = attrsBuilder.build();
                mediaPlayer.setAudioAttributes(attributes);
                audioAttributes = attributes;
            }
            // A surface set before the player existed is attached here, under the same lock that
            // setSurface uses.
            synchronized (surfaceLock) {
                if (surface != null) {
                    mediaPlayer.setSurface(surface);
                }
            }
        }
    }

    /**
     * Expects a live player; setEnablePlayer checks for one first. The surface is detached before
     * reset and release, and the field is nulled so the next enable creates a fresh player.
     */
    private void releaseMediaPlayer(boolean doClear) {
        Log.d("OffscreenMedia", "releaseMediaPlayer media=" + mediaPlayer + " doClear=" + doClear);
        mediaPlayer.setSurface(null);
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
        abandonAudioFocus();
    }

    /**
     * The lock is shared by all players and reference-counted, so each player adds at most one
     * hold and releases only its own. Release is skipped when not held, because releasing an
     * unheld lock throws.
     */
    private void keepScreenOn(boolean on) {
        Log.i("OffscreenMedia", "MediaView.keepScreenOn() on=" + on);
        if (on) {
            if (!holdsWakeLock) {
                wakeLock.acquire();
                holdsWakeLock = true;
            }
        } else {
            if (holdsWakeLock && wakeLock.isHeld()) {
                wakeLock.release();
            }
            holdsWakeLock = false;
        }
    }

    /**
     * Clears rendering so progress reporting pauses until the player signals rendering again.
     * Unprepared players ignore the call. For example, with a duration of 60000 ms, a seek to
     * 59000 clears ended, while a seek to 60000, or any seek while the duration is 0, leaves it
     * set.
     */
    private void seekToMsec(int msec) {
        Log.d("OffscreenMedia", "MediaView.seekTo() msec=" + msec);
        rendering = false;
        if (prepared) {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("currentTime", getCurrentPosition() / 1000.0);
            params.put("seekTime", msec / 1000.0);
            listener.onEvent(EventType.EVENT_SEEK.toString(),
                    new JSONObject(params));
            mediaPlayer.seekTo(msec);
            if (ended && duration != 0 && msec < duration) {
                ended = false;
            }
        }
    }

    /**
     * Seeks directly, with no seek event, no prepared check and no change to rendering; onPrepared
     * calls it.
     */
    private void seekToStartTime(int msec) {
        Log.d("OffscreenMedia", "MediaView.startTimeSeekTo() msec=" + msec);
        mediaPlayer.seekTo(msec);
    }

    private int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Maps MediaPlayer info codes to events. Codes that are not listed produce nothing.
     */
    private void dispatchPlayerEvent(int what, int arg2) {
        Log.v("OffscreenMedia", "MediaView.onPlayerEvent() what=" + what + " extra=" + arg2);

        EventType eventType = null;
        Map<String, Object> params = null;

        boolean needSendEvent = false;

        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                Log.d("OffscreenMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START"
                );
                rendering = true;
                eventType = EventType.EVENT_READY_FOR_DISPLAY;
                needSendEvent = true;
                break;
            // non-standard info codes, reported as resume only once
            case 1017:
            case 10086:
                if (!rendering) {
                    rendering = true;
                    eventType = EventType.EVENT_RESUME;
                    needSendEvent = true;
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.d("OffscreenMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_END"
                );
                rendering = true;
                eventType = EventType.EVENT_RESUME;
                needSendEvent = true;
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.d("OffscreenMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_START"
                );
                rendering = false;
                eventType = EventType.EVENT_STALLED;
                needSendEvent = true;
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                Log.d("OffscreenMedia", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_METADATA_UPDATE");
                params = new HashMap<>();
                params.put("eventExt", "videoMetadataUpdate");
                eventType = EventType.EVENT_EXT;
                // Sent here because it carries parameters; needSendEvent stays false, so the
                // shared send below does not repeat it.
                listener.onEvent(eventType.toString(), new JSONObject(params));
                break;
            default:
                break;
        }

        if (needSendEvent) {
            listener.onEvent(eventType.toString(), null);
        }
    }

    /**
     * Each prepare helper registers the listener again before preparing, so the callbacks receive
     * onPrepared.
     */
    private void prepareAsync(MediaPlayer.OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener);
        // Prepare the source asynchronously
        mediaPlayer.prepareAsync();
    }

    private void prepareSync(MediaPlayer.OnPreparedListener listener) throws IOException {
        mediaPlayer.setOnPreparedListener(listener);
        // Prepare the source synchronously
        mediaPlayer.prepare();
    }

    private void applyLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    /**
     * Each loader only logs and returns when no player exists; setSrc always enables the player
     * before calling one.
     */
    private void loadUri(Context context, Uri uri) throws IOException {
        if (mediaPlayer == null) {
            Log.e("OffscreenMedia", "no player");
            return;
        }
        mediaPlayer.setDataSource(context, uri);
    }

    private void loadUriWithHeaders(Context context, Uri uri, Map<String, String> headers)
            throws IOException {
        if (mediaPlayer == null) {
            Log.e("OffscreenMedia", "no player");
            return;
        }
        mediaPlayer.setDataSource(context, uri, headers);
    }

    private void loadPath(String path) throws IOException {
        if (mediaPlayer == null) {
            Log.e("OffscreenMedia", "no player");
            return;
        }
        mediaPlayer.setDataSource(path);
    }

    /**
     * Mute is applied before pause, so a resume that starts playback here already has the stored
     * volume and loop setting in place.
     */
    private void applyModifiers() {
        setRepeatModifier(looping);
        setMutedModifier(muted);
        setPausedModifier(paused);
    }

    /**
     * One object implements every MediaPlayer listener used here, so all player events share this
     * instance's state.
     */
    private class PlayerCallbacks implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener {
        /**
         * Holds the screen on, then reports the duration and current time in seconds. Orientation
         * is landscape only when the width exceeds the height; for example, 1920x1080 is
         * landscape, while 1080x1080 or an audio-only 0x0 is portrait. The capability flags are
         * fixed at true.
         */
        @Override
        public void onPrepared(MediaPlayer player) {
            Log.d("OffscreenMedia", "MediaView.onPrepared() view w/h=" + player.getVideoWidth()
                    + "/" + player.getVideoHeight());

            keepScreenOn(true);

            prepared = true;
            duration = player.getDuration();

            Map<String, Object> naturalSize = new HashMap<>();
            naturalSize.put("width", player.getVideoWidth());
            naturalSize.put("height", player.getVideoHeight());
            naturalSize.put("orientation", player.getVideoWidth() > player.getVideoHeight() ?
                    "landscape" : "portrait");

            Map<String, Object> params = new HashMap<>();
            params.put("duration", duration / 1000.0);
            params.put("currentTime", player.getCurrentPosition() / 1000.0);
            params.put("naturalSize", naturalSize);
            params.put("canPlayFastForward", true);
            params.put("canPlaySlowForward", true);
            params.put("canPlaySlowReverse", true);
            params.put("canPlayReverse", true);
            params.put("canPlayFastForward", true);
            params.put("canStepBackward", true);
            params.put("canStepForward", true);
            listener.onEvent(EventType.EVENT_LOAD.toString(),
                    new JSONObject(params));

            if (startTime > 0) {
                seekToStartTime(startTime);
            } else if (pendingSeekTime > 0) {
                seekToStartTime(pendingSeekTime);
                pendingSeekTime = 0;
            }

            applyModifiers();
        }

        /**
         * Also called directly by setSrc, with MEDIA_ERROR_UNKNOWN and extra 0, when setting the
         * source or preparing throws. It releases this instance's wake-lock hold and reports what
         * and extra under error.
         */
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            Log.d("OffscreenMedia", "MediaView.onError()");

            keepScreenOn(false);

            Map<String, Object> error = new HashMap<>();
            error.put("what", what);
            error.put("extra", extra);
            Map<String, Object> params = new HashMap<>();
            params.put("error", error);
            listener.onEvent(EventType.EVENT_ERROR.toString(),
                    new JSONObject(params));
            return true; // true: The onCompletion will not be called.
        }

        @Override
        public void onBufferingUpdate(MediaPlayer player, int percent) {
            // Converts the percentage into milliseconds; for example, a duration of 200000 ms at
            // 37 % gives 74000.
            bufferedPosition = (int) Math.round((duration * (double) percent) / 100.0);
        }

        /**
         * When looping, it seeks to 1 ms through seekToMsec, which emits a seek event, and
         * restarts without ending. Otherwise it sends a final progress report before ended is set,
         * because the tick skips ended playback, and then sends the end event.
         */
        @Override
        public void onCompletion(MediaPlayer player) {
            if (looping) {
                seekToMsec(1);
                mediaPlayer.start();
                return;
            }

            keepScreenOn(false);

            reportProgress();
            Log.d("OffscreenMedia", "MediaView.onCompletion()");
            rendering = false;
            ended = true;
            listener.onEvent(EventType.EVENT_END.toString(), null);
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            dispatchPlayerEvent(what, extra);
            // Returning false leaves the info event marked as not handled.
            return false;
        }

        /**
         * Completions of seeks made before preparation are not reported. The start-time seek in
         * onPrepared runs after prepared is set, so its completion is reported.
         */
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Log.d("OffscreenMedia", "MediaView.onSeekComplete()");
            if (!prepared) {
                return;
            }

            HashMap<String, Object> param = new HashMap<>();
            param.put("eventExt", "videoSeekComplete");
            listener.onEvent(EventType.EVENT_EXT.toString(), new JSONObject(param));
        }
    }

    /**
     * The cast must match the branch that requestAudioFocus used on the same SDK level. Clearing
     * audioAttributes here is followed by initializeMediaPlayer building them again when it
     * creates the next player.
     */
    private void abandonAudioFocus() {
        if (focusRequest != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            } else {
                audioManager.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener) focusRequest);
            }
            focusRequest = null;
            audioAttributes = null;
        }
    }

    /**
     * Requests focus only when none is held. On O and later, focus changes are delivered on the
     * main looper and delayed gain is accepted.
     */
    private void requestAudioFocus() {
        if (focusRequest == null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> onAudioFocusEvent(focusChange);

            Object focus = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes attrs = (AudioAttributes) audioAttributes;
                AudioFocusRequest request = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN))
                        .setAudioAttributes(attrs)
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(
                                focusListener
                                , new Handler(Looper.getMainLooper()))
                        .build();
                focus = request;
                audioManager.requestAudioFocus(request);
            } else {
                audioManager.requestAudioFocus(
                        focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                focus = focusListener;
            }

            focusRequest = focus;
        }
    }

    /**
     * Focus gain sends an event with null parameters. Every loss kind sends the change code under
     * change; if building that JSON fails, the loss event is still sent with null parameters.
     * Other codes send nothing.
     */
    private void onAudioFocusEvent(int change) {
        Log.d("OffscreenMedia", "onAudioFocusEvent changed=" + change);

        JSONObject params = null;
        EventType eventName = null;
        switch (change) {
            case AudioManager.AUDIOFOCUS_GAIN:
                eventName = EventType.EVENT_AUDIO_FOCUS_GAIN;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                JSONObject lossParams = new JSONObject();
                try {
                    lossParams.put("change", change);
                    params = lossParams;
                } catch (JSONException jsone) {
                    Log.e("OffscreenMedia", "Json error:", jsone);
                }
                eventName = EventType.EVENT_AUDIO_FOCUS_LOSS;
                break;
            default:
                break;
        }

        if (eventName != null) {
            listener.onEvent(eventName.toString(), params);
        }
    }

    /**
     * The seek-complete listener is registered separately in setEnablePlayer.
     */
    private void attachListeners() {
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnErrorListener(callbacks);
        mediaPlayer.setOnPreparedListener(callbacks);
        mediaPlayer.setOnBufferingUpdateListener(callbacks);
        mediaPlayer.setOnCompletionListener(callbacks);
        mediaPlayer.setOnInfoListener(callbacks);
    }

    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    /**
     * Before preparation only the latest target is kept. onPrepared uses it only when startTime is
     * 0, so a seek to 0 made before preparation has no effect.
     */
    @Override
    public void seekTo(int milli) {
        if (prepared) {
            seekToMsec(milli);
        } else {
            pendingSeekTime = milli;
        }
    }

    @Override
    public void onPlayerEvent(int what, int extra) {
        dispatchPlayerEvent(what, extra);
    }

    @Override
    public void setLayoutParams2(int width, int height, int w, int h) {
        Log.d("OffscreenMedia", "setLayoutParams: no need");
    }

    /**
     * Replacing an existing surface is only logged. Without a player the surface waits until
     * initializeMediaPlayer attaches it.
     */
    public void setSurface(Surface buildSurface) {
        synchronized (surfaceLock) {
            if (surface != null) {
                Log.e("OffscreenMedia", "ERROR: buildSurface: surface duplicate!");
            }
            surface = buildSurface;
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(surface);
            }
        }
    }

    public void clearSurface() {
        synchronized (surfaceLock) {
            if (mediaPlayer != null) {
                mediaPlayer.setSurface(null);
            }
            surface = null;
        }
    }

    @Override
    public void setAspectRatio(String align) {
        Log.d("OffscreenMedia", "setAspectRatio: no need");
    }

    /**
     * Synchronized on the instance, separately from surfaceLock. Enabling an existing player and
     * disabling a missing one both do nothing beyond the tick handling.
     */
    @Override
    public void setEnablePlayer(boolean enable) {
        Log.i("OffscreenMedia", "MediaView.setEnablePlayer() enable=" + enable);
        synchronized (this) {
            if (enable) {
                if (mediaPlayer != null) {
                    // already enabled.
                    return;
                }
                initializeMediaPlayer();
                attachListeners();
                mediaPlayer.setOnSeekCompleteListener(callbacks);
                // Removing the tick before posting it keeps exactly one tick pending.
                handler.removeCallbacks(progressTask);
                handler.post(progressTask);
            } else {
                // The tick stops rescheduling while the player is disabled.
                handler.removeCallbacks(progressTask);
                if (mediaPlayer == null) {
                    return;
                }
                keepScreenOn(false);
                // Cleared before release, so stored modifiers are only recorded until the next
                // prepare.
                prepared = false;
                releaseMediaPlayer(true /*doClear*/);
            }
        }
    }

    /**
     * The flag is always stored. The volume is applied only when prepared, for example 0.5 on both
     * channels when unmuted with volume 0.5, and 0 when muted; onPrepared applies it again.
     */
    @Override
    public void setMutedModifier(boolean muted) {
        this.muted = muted;
        if (!prepared) {
            return;
        }
        float vol = 0f;
        if (!muted) {
            vol = volume;
        }
        setVolume(vol, vol);
    }

    /**
     * Pauses only a playing player and starts only a stopped one; before preparation only the flag
     * is stored.
     */
    @Override
    public void setPausedModifier(boolean paused) {
        this.paused = paused;

        if (!prepared) {
            return;
        }

        if (paused) {
            if (mediaPlayer.isPlaying()) {
                pausePlayback();
            }
        } else {
            if (!mediaPlayer.isPlaying()) {
                // After the end, resuming reloads the source. Because ended is true, setSrc
                // prepares synchronously, and playback starts when onPrepared re-applies the
                // paused flag.
                if (ended && sourceUri != null) {
                    // Replay if already playback ended
                    setSrc(sourceUri);
                    if (!prepared) {
                        return;
                    }
                }
                startPlayback();
            }
        }
    }

    @Override
    public void setPlayInBackground(boolean play) {
    }

    @Override
    public void setRateModifier(float rate) {
        // The rate is ignored, and an error is logged only when prepared.
        if (prepared) {
            Log.e("OffscreenMedia", "Setting playback rate is not yet supported on Android");
        }
    }

    @Override
    public void setRepeatModifier(boolean repeat) {
        // Stored and applied only when prepared; onPrepared applies it again.
        this.looping = repeat;
        if (prepared) {
            applyLooping(repeat);
        }
    }

    /**
     * Scheme checks are case-sensitive prefixes. A URI matching neither group is only logged, and
     * the code still emits load-start and prepares with no new data source.
     */
    @Override
    public void setSrc(String uriString) {
        boolean isNetwork = uriString.startsWith("http://") || uriString.startsWith("https://");
        boolean isLocal = uriString.startsWith("file://") || uriString.startsWith("content://");

        Log.d("OffscreenMedia", "isNetwork=" + isNetwork + " uriString=" + uriString);

        sourceUri = uriString;
        // Read before ended is cleared below, so a reload after the end prepares synchronously and
        // all other loads prepare asynchronously.
        boolean async = !ended;

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        // Resets only the per-source state. startTime, pendingSeekTime and the loop, mute, pause
        // and volume settings carry over to the next prepare.
        prepared = false;
        duration = 0;
        bufferedPosition = 0;
        reportedBuffer = 0;
        lastPosition = -1;
        ended = false;

        // A blank URI, in any letter case, releases the player instead of loading and sends no
        // event.
        if (uriString.equalsIgnoreCase("about:blank") ||
                uriString.equalsIgnoreCase("about:null")) {
            Log.i("OffscreenMedia", "MediaView.setSrc() is abort. uri=" + uriString);
            setEnablePlayer(false);
            return;
        }

        // Makes sure a player exists before the reset, creating one if the player was disabled.
        setEnablePlayer(true);

        // Returns the player to the idle state so a new data source can replace the previous one.
        mediaPlayer.reset();
        try {
            if (isNetwork) {
                Uri uri = Uri.parse(uriString);
                Uri.Builder builder = uri.buildUpon();
                Map<String, String> headers = new HashMap<>();

                // Sends the cookies that the WebView cookie store holds for this URL as a Cookie
                // header. Any failure reading them is only logged, and the load goes ahead without
                // cookies.
                if (Build.VERSION.SDK_INT >= 19) {
                    try {
                        CookieManager cookieManager = CookieManager.getInstance();
                        String value = cookieManager.getCookie(builder.build().toString());
                        if (value != null) {
                            headers.put("Cookie", value);
                        }
                    } catch (Exception e) {
                        Log.i("OffscreenMedia", "load Cookie failed");
                    }
                }
                loadUriWithHeaders(context, uri, headers);
            } else if (isLocal) {
                if (uriString.startsWith("content://")) {
                    Uri uri = Uri.parse(uriString);
                    loadUri(context, uri);
                } else {
                    loadPath(uriString);
                }
            } else {
                Log.e("OffscreenMedia", "Unsupport schema uri=" + uriString);
            }
        } catch (Exception e) {
            Log.e("OffscreenMedia", "SetSource failed:", e);
            callbacks.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }

        // Emits load-start as {"src":{"uri":…,"isNetwork":…}} just before preparing begins.
        HashMap<String, Object> innerParam = new HashMap<String, Object>();
        innerParam.put("uri", uriString);
        innerParam.put("isNetwork", isNetwork);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("src", innerParam);
        listener.onEvent(EventType.EVENT_LOAD_START.toString(),
                new JSONObject(params));

        try {
            if (async) {
                prepareAsync(callbacks);
            } else {
                prepareSync(callbacks);
            }
        } catch (Exception e) {
            Log.e("OffscreenMedia", "Prepare failed:", e);
            callbacks.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void setStartTime(int value) {
        // Applies on every later prepare, including a replay after the end; 0 disables it.
        startTime = value;
    }

    @Override
    public void setStyle(String style) {
        Log.d("OffscreenMedia", "setStyle: no need");
    }

    @Override
    public void setTimeUpdateLess(boolean value) {
        timeUpdateLess = value;
    }

    @Override
    public void setVolumeModifier(float volume) {
        // Goes through setMutedModifier, so a muted player stays silent; for example, with muted
        // set, volume 0.8 still applies 0 to both channels.
        this.volume = volume;
        setMutedModifier(muted);
    }
}
