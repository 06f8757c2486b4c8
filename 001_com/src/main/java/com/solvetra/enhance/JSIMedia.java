/*
 * Connects one script media element to a native player. onPlatformCreate reads six arguments
 * (context, callback, owner, offscreen flag, sound-only flag and media type) and picks a player.
 * Sound-only uses AudioTrackMediaPlayer or OffscreenMediaPlayer, offscreen uses
 * OffscreenMediaPlayer, and any other case gets a view-attached player built on the main thread by
 * PlayerViewHelper. Player events return through sendEvent to the script callback, and the player
 * is registered with HandleRegistry, whose handle mediaHandler exposes. Property changes, manual
 * events and release all go through enhanceContext.postToMain and wait in the same queue behind
 * the attach task.
 */
package com.solvetra.enhance;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.HandleRegistry;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import app.media.AudioTrackMediaPlayer;
import app.media.MediaPlayerControl;
import app.media.OffscreenMediaPlayer;
import app.media.PlayerViewHelper;
import app.media.VideoPlayerView;

import org.json.JSONObject;

public class JSIMedia extends JSIExtraAdvance {

    private JSIEnhanceContext enhanceContext;
    private AbstractLayer.Extra.Function callback = null;
    private MediaPlayerControl player = null;
    /**
     * Stays 0 until the player is registered; for view players that happens later on the main
     * thread, so mediaHandler can still return 0 just after create.
     */
    private long nativeHandle = 0;
    private boolean offscreen = false;
    private boolean soundOnly = false;
    private String mediaType;

    private void sendEvent(String what, JSONObject param) {
        if (callback == null) {
            Log.i("JSIHelper", "JSIMedia.sendEvent() not ready");
        }

        // The callback receives [what, param as JSON text or null], for example ["x",
        // "{\"a\":1}"].
        Object[] args = new String[] {
                what,
                (param == null) ? null : param.toString()
        };

        callFunction(callback, args, 3);
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @JavascriptInterface
    public void jsvManualPlayerEvent(int what, int extra) {
        Log.i("JSIHelper", "JSIMedia.jsvManualPlayerEvent() what=" + what + " extra=" + extra);
        // Runs on the main thread; a null player, before attach or after release, makes this a
        // no-op.
        enhanceContext.postToMain(() -> {
            if (player != null) {
                player.onPlayerEvent(what, extra);
            }
        });
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @JavascriptInterface
    public int mediaHandler() {
        // The registry handle narrowed to int.
        return (int)nativeHandle;
    }

    public JSIMedia() {
        new Handler(Looper.getMainLooper());
        mediaType = null;
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @Override@JavascriptInterface
    public void onPlatformCreate(Object... args) {
        super.onPlatformCreate(args);

        // A failed check is only logged; the casts below still run.
        if ((args == null) || (args.length != 6) || (args[1].getClass() != AbstractLayer.Extra.Function.class)) {
            Log.e("JSIHelper", "", new RuntimeException("JSIMedia create with invalid arguments."));
        }

        enhanceContext = (JSIEnhanceContext)args[0];
        callback = (AbstractLayer.Extra.Function)args[1];
        // owner is used only when attaching a view player.
        long owner = toLong(args[2]);
        offscreen = toBoolean(args[3]);
        soundOnly = toBoolean(args[4]);
        mediaType = toText(args[5]);

        // Sound-only is checked before offscreen. With sound-only and media type "AudioTrack" the
        // player is an AudioTrackMediaPlayer; any other sound-only type gets the same
        // OffscreenMediaPlayer that offscreen uses.
        if (soundOnly) {
            // When sound-only is set, mediaType must be non-null here.
            if (mediaType.equals("AudioTrack")) {
                AudioTrackMediaPlayer.PlayerListener listener = (type, extra) -> {
                    sendEvent(type, extra);
                };
                player = new AudioTrackMediaPlayer(enhanceContext.getContext(), enhanceContext.getObserver(), listener);
            } else {
                OffscreenMediaPlayer.EventSink listener = (type, extra) -> {
                    sendEvent(type, extra);
                };
                player = new OffscreenMediaPlayer(enhanceContext.getContext(), listener);
            }

            nativeHandle = HandleRegistry.register(player);
        } else if (offscreen) {
            OffscreenMediaPlayer.EventSink listener = (type, extra) -> {
                sendEvent(type, extra);
            };

            player = new OffscreenMediaPlayer(enhanceContext.getContext(), listener);
            nativeHandle = HandleRegistry.register(player);
        } else {
            VideoPlayerView.EventListener listener = (type, extra) -> {
                sendEvent(type, extra);
            };

            // The view player is created and registered inside a main-thread task, so player and
            // nativeHandle are set only when that task runs.
            enhanceContext.postToMain(() -> {
                player = PlayerViewHelper.attachPlayer(enhanceContext, listener, owner);
                nativeHandle = HandleRegistry.register(player);
            });
        }
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @Override@JavascriptInterface
    public void onPlatformDestroy() {
        Log.w("JSIHelper", "JSIMedia.onPlatformDestroy()");
        onReleaseResource();
        super.onPlatformDestroy();
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @JavascriptInterface
    public void onPlatformSetProperty(String key, Object value) {
        Log.i("JSIHelper", "JSIMedia.onPlatformSetProperty() key=" + key + " value=" + value);
        // Every property is applied on the main thread, picked by exact key, and skipped while
        // there is no player.
        enhanceContext.postToMain(() -> {
            if (player == null) {
                return;
            }
            if (key.equals("src")) {
                // src must be a non-empty String.
                if ((value == null) || (((String) value).isEmpty())) {
                    Log.w("JSIHelper", "JSIMedia.onPlatformSetProperty() src is null or empty");
                    return;
                }
                Log.d("JSIHelper", "JSIMedia play src=" + value + " Offscreen:" + offscreen + " SoundOnly:" + soundOnly);
                player.setSrc((String)value);
            } else if (key.equals("repeat")) {
                player.setRepeatModifier((Boolean) value);
            } else if (key.equals("paused")) {
                player.setPausedModifier((Boolean) value);
            } else if (key.equals("muted")) {
                player.setMutedModifier((Boolean) value);
            } else if (key.equals("volume")) {
                player.setVolumeModifier((float) toDouble(value));
            } else if (key.equals("seek")) {
                // Seek comes in seconds and goes out in milliseconds: 2.5 becomes 2500.
                player.seekTo((int) (toDouble(value) * 1000D));
            } else if (key.equals("rate")) {
                player.setRateModifier((float) toDouble(value));
            } else if (key.equals("playInBackground")) {
                player.setPlayInBackground((boolean) value);
            } else if (key.equals("timeUpdateLess")) {
                player.setTimeUpdateLess((boolean) value);
            } else if (key.equals("aspectRatio")) {
                player.setAspectRatio((String) value);
            } else if (key.equals("startTime")) {
                // Also seconds to milliseconds, via float: 1.5 becomes 1500.
                player.setStartTime((int) ((float) toDouble(value) * 1000F));
            } else if (key.equals("enablePlayer")) {
                player.setEnablePlayer((Boolean) value);
            } else if (key.equals("style")) {
                player.setStyle((String) value);
            } else {
                Log.w("JSIHelper", "JSIMedia.onPlatformSetProperty() UNIMPLEMENT: key=" + key);
            }
        });
    }

    @SuppressWarnings({"unused", "UnusedReturnValue"})
    @JavascriptInterface
    public void onReleaseResource() {
        // The callback is cleared at once, while the player is torn down later on the main thread.
        callback = null;
        enhanceContext.postToMain(() -> {
            if (player == null) {
                return;
            }

            // Sound-only and offscreen players are only disabled; view players are detached
            // through PlayerViewHelper.
            if (soundOnly) {
                player.setEnablePlayer(false);
            } else if (offscreen) {
                player.setEnablePlayer(false);
            } else {
                PlayerViewHelper.detachPlayer(player, enhanceContext);
            }

            // After the handle is released the player is nulled, so later property tasks and
            // manual events find no player and return.
            HandleRegistry.release(nativeHandle);
            player = null;
        });
    }
}
