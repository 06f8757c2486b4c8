/*
 * Plays video through the inherited mediaPlayer and turns player callbacks into named events that
 * go to an EventListener as JSON. setSrc resets playback state, picks a data source by URI scheme,
 * emits load-start and begins preparing. onPrepared then records the duration, emits load, applies
 * a start time or pending seek and reapplies the stored repeat, muted and paused values. Until
 * then the modifiers and seeks are only stored, because the prepared, completed and bufferReady
 * flags gate what reaches the player. A handler loop polls progress every 500 ms, and the layout
 * methods scale pixel values by the container width.
 */
package app.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.FrameLayout;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerView extends BaseVideoView
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener
        , MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnSeekCompleteListener, MediaPlayerControl {

    /**
     * Created without a looper, so it binds to the constructing thread's looper, and the progress
     * loop runs on that thread.
     */
    private Handler handler;

    private Runnable progressTask;

    /**
     * Receives every event; it is called without a null check, so it must be non-null.
     */
    private EventListener listener;

    private Context context;

    /**
     * Last URI given to setSrc; setPausedModifier reloads it after playback completed.
     */
    private String sourceUri = null;

    /**
     * The repeat, paused, muted and volume values are stored here so applyModifiers can reapply
     * them after each prepare.
     */
    private boolean repeat = false;

    private boolean paused = true;

    private boolean muted = false;

    private float volume = 1.0f;

    public interface EventListener {
        void onEvent(String eventName, JSONObject param);
    }

    // Whether the media player prepares.
    private boolean prepared = false;

    /**
     * Milliseconds from getDuration at prepare time; 0 before that and after each setSrc.
     */
    private int duration = 0;

    /**
     * When true, progress events are sent only when the buffered amount changed since the last
     * report.
     */
    private boolean timeUpdateLess = false;

    /**
     * Buffered milliseconds derived from the buffering percent.
     */
    private int bufferedTime = 0;

    /**
     * Buffered value sent in the last progress event.
     */
    private int lastPlayable = 0;

    /**
     * Starts at -1 so the first position read is always logged.
     */
    private int lastPosition = -1;

    private boolean completed = false;

    // Seek requested before the player was prepared.
    private int pendingSeek = 0;

    // Set by method setStartTime().
    private int startTime = 0;

    /**
     * The lock is passed in and may be shared; holdsWakeLock tracks this view's own hold.
     */
    private PowerManager.WakeLock wakeLock;
    private boolean holdsWakeLock = false;

    /**
     * Set true once rendering starts or buffering ends, and false on seek, buffering start and
     * completion; progress is reported only while it is true.
     */
    private boolean bufferReady = false;

    /**
     * While both widths are 1280, pixel values pass unscaled; the layout methods replace
     * containerWidth with the parent's measured width.
     */
    public int containerWidth = 1280;

    public int referenceWidth = 1280;

    public VideoPlayerView(Context context, EventListener listener, int aspectRatioMode, PowerManager.WakeLock wakeLock) {
        super(context);
        this.handler = new Handler();
        this.progressTask = null;

        this.context = context;
        this.wakeLock = wakeLock;
        // init runs before listener is assigned.
        init(aspectRatioMode, null);
        this.listener = listener;

        Log.d("MediaView", "MediaView Create. this=" + this);

        this.progressTask = new Runnable() {
            @Override
            public void run() {
                if (prepared && !completed && bufferReady) {
                    reportProgress();
                }

                // Reschedules itself every 500 ms while the view is attached; progress is only
                // reported while prepared, not completed and past buffering.
                handler.postDelayed(progressTask, 500);
            }
        };
        // The loop starts at construction and does not wait for attachment.
        handler.post(progressTask);
    }

    /**
     * The cast truncates toward zero: 639.9 becomes 639 and -0.5 becomes 0.
     */
    private static int toInt(double value) {
        return (int) value;
    }

    // 解析像素值，负责处理容器设置的像素高宽不是1280x720的情况
    // 需要转换时，是根据1280的视频横向与容器宽度的要求，比例计算.
    private int parsePixels(String style) throws ParseException {

        if (style == null) {
            Log.e("MediaView", "", new RuntimeException("value null is not support."));
        }

        double rs;

        // Percentages scale the container width directly: "50%" parses to 0.5, and with
        // containerWidth 1920 gives 960. Pixels are scaled by the width ratio: "100px" with
        // 1920/1280 gives 150.
        if (style.endsWith("%")) {

            double p = NumberFormat.getPercentInstance(Locale.US).parse(style).doubleValue();

            rs = p * containerWidth;
        } else {
            double px = Double.parseDouble(style.replaceAll("px", ""));
            rs = ((double) containerWidth / (double) referenceWidth) * px;
        }

        return toInt(rs);
    }

    private void onPlayerEvent2(int what, int extra) {

        Log.v("MediaView", "MediaView.onPlayerEvent() what=" + what + " extra=" + extra);

        // Metadata updates become an extension event. Rendering start and buffering end set
        // bufferReady, which lets progress reports resume. Buffering start clears it and emits
        // stalled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE: {
                Log.d("MediaView", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_METADATA_UPDATE");
                HashMap<String, Object> param = new HashMap<String, Object>();
                param.put("eventExt", "videoMetadataUpdate");
                this.listener.onEvent(EventType.EVENT_EXT.toString(), new JSONObject(param));
            }
            break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {
                Log.d("MediaView", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START");
                bufferReady = true;
                this.listener.onEvent(EventType.EVENT_READY_FOR_DISPLAY.toString(), null);
            }
            break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                Log.d("MediaView", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_START");
                bufferReady = false;
                this.listener.onEvent(EventType.EVENT_STALLED.toString(), null);
            }
            break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                Log.d("MediaView", "MediaView.onPlayerEvent() what=MediaPlayer.MEDIA_INFO_BUFFERING_END");
                bufferReady = true;

                this.listener.onEvent(EventType.EVENT_RESUME.toString(), null);
            }
            break;
            // These two codes also emit resume, but only when bufferReady is false.
            case 10086:
            case 1017: {
                // Only report resume once until buffering starts again.
                if (bufferReady)
                    return;

                bufferReady = true;

                this.listener.onEvent(EventType.EVENT_RESUME.toString(), null);
            }
        }
    }

    private void keepScreenOn(boolean on) {
        Log.i("MediaView", "MediaView.keepScreenOn() on=" + on);

        if (on) {
            // Each player adds at most one hold on the shared lock and releases only its own.
            if (!holdsWakeLock) {
                wakeLock.acquire();
                holdsWakeLock = true;
            }
        } else {
            // Releases only if this view holds a hold and the lock is still held; the flag is
            // cleared either way.
            if (holdsWakeLock && wakeLock.isHeld()) {
                wakeLock.release();
            }
            holdsWakeLock = false;
        }
    }

    /**
     * The seek-complete listener is registered separately in setEnablePlayer.
     */
    private void setupPlayer() {

        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
    }

    /**
     * Example: with timeUpdateLess on and bufferedTime equal to lastPlayable at 5000, no event is
     * sent, but the position is still read. A position of 12345 ms is reported as currentTime
     * 12.345.
     */
    private void reportProgress() {
        boolean report = true;
        HashMap<String, Object> param = new HashMap<String, Object>();

        if (timeUpdateLess) {
            if (bufferedTime == lastPlayable) {
                report = false;
            }
        }

        int position = this.mediaPlayer.getCurrentPosition();

        if (report) {
            lastPlayable = bufferedTime;
            param.put("currentTime", (double) position / 1000.0);
            param.put("playableDuration", (double) lastPlayable / 1000.0);
            this.listener.onEvent(EventType.EVENT_PROGRESS.toString(), new JSONObject(param));
        }

        if (position != lastPosition) {
            lastPosition = position;
            Log.v("MediaView", "Current time=" + ((double) position / 1000.0));
        }
    }

    /**
     * Before prepare the target is only stored; onPrepared applies it only when startTime is not
     * above 0, and a stored 0 is never applied.
     */
    @Override
    public void seekTo(int msec) {
        if (prepared) {
            seekPlayer(msec);
        } else {
            pendingSeek = msec;
        }
    }

    @Override
    public void onPlayerEvent(int what, int extra) {
        onPlayerEvent2(what, extra);
    }

    /**
     * The integer inputs are turned into "Npx" strings so they get the same width scaling as
     * setStyle. The cast requires the view's layout params to be FrameLayout.LayoutParams.
     */
    @Override
    public void setLayoutParams2(int left, int top, int width, int height) {
        Log.d("MediaView", "MediaView.setLayoutParams() " + left + "/" + top + "/" + width + "/" + height);

        View parent = (View) getParent();
        if (parent != null) {
            containerWidth = parent.getMeasuredWidth();
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        try {
            params.leftMargin = parsePixels(left + "px");
            params.topMargin = parsePixels(top + "px");
            params.width = parsePixels(width + "px");
            params.height = parsePixels(height + "px");
        } catch (ParseException e) {
            Log.e("MediaView", "Parse style error:", e);
            return;
        }

        this.setLayoutParams(params);
    }

    @Override
    protected void onAudioFocusEvent(int changed) {
        Log.d("MediaView", "onAudioFocusEvent changed=" + changed);

        JSONObject param = null;
        EventType event;
        // All three loss kinds map to one loss event that carries the raw change code; gain is
        // sent without parameters; other codes are ignored.
        switch (changed) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS: {
                event = EventType.EVENT_AUDIO_FOCUS_LOSS;
                JSONObject lossInfo = new JSONObject();
                try {
                    lossInfo.put("change", changed);
                    param = lossInfo;
                } catch (JSONException e) {
                    Log.e("MediaView", "Json error:", e);
                }
                break;
            }
            case AudioManager.AUDIOFOCUS_GAIN: {
                event = EventType.EVENT_AUDIO_FOCUS_GAIN;
                break;
            }
            default:
                return;
        }

        listener.onEvent(event.toString(), param);
    }


    /**
     * Clearing bufferReady pauses progress reports until rendering starts or buffering ends. When
     * not prepared, that is all this does.
     */
    @Override
    public void seekPlayer(int msec) {
        Log.d("MediaView", "MediaView.seekTo() msec=" + msec);

        bufferReady = false;
        if (prepared) {
            HashMap<String, Object> param = new HashMap<String, Object>();
            param.put("currentTime", (double) getCurrentPosition() / 1000.0);
            param.put("seekTime", (double) msec / 1000.0);
            listener.onEvent(EventType.EVENT_SEEK.toString(), new JSONObject(param));

            super.seekPlayer(msec);

            // Example: duration 60000 and completed; a seek to 30000 clears completed, while a
            // seek to 60000 leaves it set. When the duration is still 0, completed is kept.
            if (completed && duration != 0 && msec < duration) {
                completed = false;
            }
        }
    }

    /**
     * Unlike seekPlayer, this sends no seek event and leaves bufferReady unchanged.
     */
    public void startTimeSeekTo(int msec) {
        Log.d("MediaView", "MediaView.startTimeSeekTo() msec=" + msec);
        super.seekPlayer(msec);
    }

    /**
     * Paused is applied last, so volume is already set when start is called.
     */
    public void applyModifiers() {
        setRepeatModifier(repeat);
        setMutedModifier(muted);
        setPausedModifier(paused);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps a single loop running when attach follows the constructor's post.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Example: duration 200000 and percent 37 give 74000 ms. Before prepare the duration is 0,
        // so this gives 0.
        bufferedTime = (int) Math.round(duration * (double) percent / 100.);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Seeking to 1 goes through seekPlayer, so a seek event is sent before playback restarts;
        // completed stays false.
        if (repeat) {
            seekPlayer(1);
            this.mediaPlayer.start();
        } else {
            keepScreenOn(false);
            // A final progress event is sent before completed is set, since the polling loop stops
            // reporting once completed is true.
            reportProgress();

            Log.d("MediaView", "MediaView.onCompletion()");

            bufferReady = false;
            completed = true;
            listener.onEvent(EventType.EVENT_END.toString(), null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        // Modifiers and seeks are stored only until the next prepare; reattaching restarts the
        // loop, but no progress is reported until prepared is set again.
        prepared = false;
        handler.removeCallbacks(progressTask);

        super.onDetachedFromWindow();
    }

    /**
     * Also called directly by setSrc when setting the source or preparing fails. Returning true
     * tells MediaPlayer the error was handled, so it does not go on to call onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("MediaView", "MediaView.onError()");
        keepScreenOn(false);

        HashMap<String, Object> errorInfo = new HashMap<String, Object>();
        errorInfo.put("what", what);
        errorInfo.put("extra", extra);

        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("error", errorInfo);

        this.listener.onEvent(EventType.EVENT_ERROR.toString(), new JSONObject(param));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        onPlayerEvent2(what, extra);

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d("MediaView", "MediaView.onPrepared() view w/h=" + mediaPlayer.getVideoWidth() + "/" + mediaPlayer.getVideoHeight());
        // The wake lock is held from prepare until completion, an error or disabling the player.
        keepScreenOn(true);

        prepared = true;

        duration = mediaPlayer.getDuration();

        JSONObject loadedInfo = new JSONObject();

        try {
            JSONObject videoDimension = new JSONObject();
            videoDimension.put("width", mediaPlayer.getVideoWidth());
            videoDimension.put("height", mediaPlayer.getVideoHeight());
            // Width greater than height counts as landscape; a square video counts as portrait.
            String orientation = (mediaPlayer.getVideoWidth() > mediaPlayer.getVideoHeight()) ? "landscape" : "portrait";
            videoDimension.put("orientation", orientation);

            double value = (double) duration / 1000.0;
            loadedInfo.put("duration", value);
            value = (double) mediaPlayer.getCurrentPosition() / 1000.0;
            loadedInfo.put("currentTime", value);
            loadedInfo.put("naturalSize", videoDimension);
            loadedInfo.put("canPlayFastForward", true);
            loadedInfo.put("canPlaySlowForward", true);
            loadedInfo.put("canPlaySlowReverse", true);
            loadedInfo.put("canPlayReverse", true);
            loadedInfo.put("canPlayFastForward", true);
            loadedInfo.put("canStepBackward", true);
            loadedInfo.put("canStepForward", true);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        listener.onEvent(EventType.EVENT_LOAD.toString(), loadedInfo);

        // startTime wins and is kept, so every later prepare seeks to it again. pendingSeek is
        // cleared only when it is used: with startTime 5000 and pendingSeek 20000, the player
        // seeks to 5000 and pendingSeek stays 20000.
        if (startTime > 0) {
            startTimeSeekTo(startTime);
        } else if (pendingSeek > 0) {
            startTimeSeekTo(pendingSeek);

            pendingSeek = 0;
        }

        applyModifiers();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d("MediaView", "MediaView.onSeekComplete()");

        // Seek completions are ignored while not prepared.
        if (!prepared)
            return;

        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("eventExt", "videoSeekComplete");
        this.listener.onEvent(EventType.EVENT_EXT.toString(), new JSONObject(param));
    }

    @Override
    public void setAspectRatio(String aspectRatio) {
        Log.d("MediaView", "Aspect ratio=" + aspectRatio);

        // "origin" maps to mode 1 and "full" to mode 0. "W:H", such as "16:9", maps to mode 2 with
        // both integers. A string like "16:9:1" is logged and ignored, and non-integer parts are
        // caught.
        if (aspectRatio.equalsIgnoreCase("origin")) {
            setAspectRatio(1);
        } else if (aspectRatio.equalsIgnoreCase("full")) {
            setAspectRatio(0);
        } else {
            String[] split = aspectRatio.split(":");
            if (split.length != 2) {
                Log.e("MediaView", "invalid state aspect ratio. ratio=" + aspectRatio);
                return;
            }

            try {
                setAspectRatio(2, Integer.parseInt(split[0]), Integer.parseInt(split[1]));
            } catch (Exception e) {
                Log.e("MediaView", "Parse aspect ratio error:", e);
            }
        }
    }

    @Override
    public void setEnablePlayer(boolean enable) {
        Log.i("MediaView", "MediaView.setEnablePlayer() enable=" + enable);

        // Locked on this view. Enabling returns early when a player already exists, so listeners
        // are registered only on a newly created player.
        synchronized (this) {
            if (enable) {
                if (mediaPlayer != null) {
                    return;
                } else {
                    createPlayer();
                }

                setupPlayer();
                mediaPlayer.setOnSeekCompleteListener(this);
            } else {
                if (mediaPlayer == null) return;
                keepScreenOn(false);
                prepared = false;
                releasePlayer(true);
            }
        }
    }


    @Override
    public void setMutedModifier(boolean muted) {
        this.muted = muted;
        if (!prepared) return;
        // Muting writes 0 to both channels; unmuting restores the stored volume.
        float value = muted ? 0 : this.volume;
        setVolume(value, value);
    }

    @Override
    public void setPausedModifier(boolean paused) {
        this.paused = paused;

        if (!prepared) return;

        if (paused) {
            if (mediaPlayer.isPlaying()) {
                pause();
            }
        } else {
            if (!mediaPlayer.isPlaying()) {
                // After a completed run, the source is reloaded first. setSrc clears prepared and,
                // because completed was true, prepares again through restartPrepare before start
                // is called.
                if (completed && sourceUri != null) {
                    setSrc(sourceUri);
                }
                start();
            }
        }
    }

    @Override
    public void setPlayInBackground(boolean background) {
        // Not implement on android.
    }

    @Override
    public void setRateModifier(float playbackRate) {
        // The rate is never applied; it is only logged when prepared.
        if (prepared) {
            Log.e("MediaView", "Setting playback rate is not yet supported on Android");
        }
    }

    @Override
    public void setRepeatModifier(boolean repeat) {
        this.repeat = repeat;
    }

    @Override
    public void setSrc(String uriString) {

        boolean isNetwork = uriString.startsWith("http://") || uriString.startsWith("https://");

        boolean bAssets = uriString.startsWith("assets-library://");

        // assets-library URIs count as files. Anything that is neither network nor file is looked
        // up as a raw resource name, and getIdentifier returns 0 when no such resource exists.
        boolean bFile = bAssets || uriString.startsWith("file://") || uriString.startsWith("content://");

        Log.d("MediaView", "isNetwork=" + isNetwork + " uriString=" + uriString);

        sourceUri = uriString;
        // Captured before completed is cleared, so that preparation below can choose
        // restartPrepare.
        boolean playCompleted = completed;

        if (null != mediaPlayer) {
            mediaPlayer.stop();
        }

        prepared = false;
        duration = 0;
        bufferedTime = 0;
        lastPlayable = 0;
        lastPosition = -1;

        completed = false;

        // For a blank source the player is released and no events are sent.
        if (uriString.equalsIgnoreCase("about:blank") || uriString.equalsIgnoreCase("about:null")) {
            Log.i("MediaView", "MediaView.setSrc() is abort. uri=" + uriString);
            setEnablePlayer(false);
            return;
        }

        setEnablePlayer(true);
        mediaPlayer.reset();

        // Resets base-class playback state so an earlier seek is not carried into the new source.
        this.currentState = 0;
        seekWhenPrepared = 0;

        try {
            if (isNetwork) {
                Uri uri = Uri.parse(uriString);

                Uri.Builder builder = uri.buildUpon();

                Map<String, String> headers = new HashMap<>();

                // On API 19 and above, cookies stored for the URL are sent as a Cookie header; if
                // the lookup fails, playback goes on without them.
                if (Build.VERSION.SDK_INT >= 19) {
                    try {
                        // 处理cookie读取报错的问题.
                        CookieManager cookieManager = CookieManager.getInstance();
                        String cookieStr = cookieManager.getCookie(builder.build().toString());
                        if (null != cookieStr) {
                            headers.put("Cookie", cookieStr);
                        }
                    } catch (Exception e) {
                        Log.i("MediaView", "load Cookie failed");
                    }
                }

                super.setDataSource(context, uri, headers);

            } else if (bFile) {
                // File
                if (uriString.startsWith("content://")) {
                    // content URIs go through the context-based overload; other file-like URIs are
                    // passed as plain strings.
                    Uri uri = Uri.parse(uriString);
                    setDataSource(context, uri);

                } else {
                    super.setDataSource(uriString);
                }
            } else {
                int rawId = context.getResources().getIdentifier(uriString, "raw", context.getPackageName());
                super.setRawData(rawId);
            }
        } catch (Exception e) {
            Log.e("MediaView", "SetSource failed:", e);
            // A failed data source stops here with an error event: no load-start event and no prepare.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }

        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("uri", uriString);
        param.put("isNetwork", isNetwork);
        HashMap<String, Object> f = new HashMap<String, Object>();
        f.put("src", param);
        listener.onEvent(EventType.EVENT_LOAD_START.toString(), new JSONObject(f));

        try {
            if (playCompleted) {
                restartPrepare(this);
            } else {
                startPrepare(this);
            }
        } catch (Exception e) {
            Log.e("MediaView", "Prepare failed:", e);
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    @Override
    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    /**
     * Only keys that are present are applied. On any parse or JSON error the method returns
     * without calling setLayoutParams.
     */
    @Override
    public void setStyle(String style) {
        Log.d("MediaView", "MediaView.setStyle() style=" + style);

        View parent = (View) getParent();
        if (parent != null) {
            containerWidth = parent.getMeasuredWidth();
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

        try {
            JSONObject styleJson = new JSONObject(style);

            if (styleJson.has("bottom"))
                params.bottomMargin = parsePixels(styleJson.getString("bottom"));

            if (styleJson.has("left"))
                params.leftMargin = parsePixels(styleJson.getString("left"));

            if (styleJson.has("right"))
                params.rightMargin = parsePixels(styleJson.getString("right"));

            if (styleJson.has("top"))
                params.topMargin = parsePixels(styleJson.getString("top"));

            if (styleJson.has("height"))
                params.height = parsePixels(styleJson.getString("height"));

            if (styleJson.has("width"))
                params.width = parsePixels(styleJson.getString("width"));

        } catch (Exception e) {
            Log.e("MediaView", "Parse style error:", e);
            return;
        }

        this.setLayoutParams(params);
    }

    @Override
    public void setTimeUpdateLess(boolean timeUpdateLess) {
        this.timeUpdateLess = timeUpdateLess;
    }

    /**
     * Goes through setMutedModifier, so a muted player stays silent. Example: volume 0.5 while
     * unmuted and prepared sets both channels to 0.5.
     */
    @Override
    public void setVolumeModifier(float volumeModifier) {
        this.volume = volumeModifier;
        setMutedModifier(this.muted);
    }
}
