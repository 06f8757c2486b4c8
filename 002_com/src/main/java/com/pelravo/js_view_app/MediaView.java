/*
 * Plays media with a MediaPlayer onto a TextureView child that fills this layout and is then
 * resized to follow the chosen aspect mode. initializeMediaPlayer creates the player lazily, and
 * releaseMediaPlayer or detaching from the window releases it. A data source must be set, then
 * prepare or prepareAsync called, before start. The TextureView listener reports its
 * SurfaceTexture, which is shared under mSurfaceObjLocker so the player gets a Surface whether the
 * player or the texture appears first. Video size callbacks and view size changes both lead to
 * resizeVideoLayer, which sets the child's layout params from applyWithAspectRatio.
 */
package com.pelravo.js_view_app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class MediaView extends FrameLayout {
    /**
     * Aspect modes read by applyWithAspectRatio: FULL fills the view, ORIGIN uses the video source
     * size unscaled, and FORCE fits the ratio mAspectRatioWidth:mAspectRatioHeight inside the
     * view.
     */
    public static final int ASPECT_RATIO_TYPE_FULL   = 0;
    public static final int ASPECT_RATIO_TYPE_ORIGIN = 1;
    public static final int ASPECT_RATIO_TYPE_FORCE  = 2;

    public final String TAG = "MediaView";
    public MediaPlayer mMediaPlayer;
    public MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = null;
    /**
     * Holds an AudioFocusRequest on API 26+ and the focus-change listener on older APIs; null
     * means focus is not held, which stops requestAudioFocus and abandonAudioFocus from acting
     * twice.
     */
    public Object mAudioFocusHandler = null;
    /**
     * AudioAttributes built in initializeMediaPlayer on API 21+ and handed to the focus request on
     * API 26+.
     */
    public Object mPlaybackAttribute = null;
    /**
     * Last size reported by the player's size callback, used only to skip repeated reports of the
     * same size.
     */
    public int mVideoWidth;
    public int mVideoHeight;
    public String mSrcUrl;
    public int mAspectRatioType = ASPECT_RATIO_TYPE_ORIGIN;
    public int mAspectRatioWidth = 1;
    public int mAspectRatioHeight = 1;
    /**
     * Size that resizeVideoLayer scales from; zero means unknown, and resizeVideoLayer then stores
     * the view's own size here.
     */
    public int mVideoSourceWidth = 0;
    public int mVideoSourceHeight = 0;
    public View mRenderView = null;
    public Context mContext = null;
    /**
     * Surface wrapped around mSurfaceObj and given to the player; it is read and replaced under
     * mSurfaceObjLocker.
     */
    public Surface mSurface = null;

    /**
     * SurfaceTexture of the render view, set when the texture becomes available and cleared when
     * it is destroyed.
     */
    public Object mSurfaceObj = null;
    public Object mSurfaceObjLocker = new Object();
    public SurfaceCallback mSurfaceListenerInner = null;

    public MediaView(Context context) {
        this(context, null);
    }

    public MediaView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // Every constructor ends here, so mRenderView and both listeners exist before any other
        // method runs.
        initRenderView();
    }

    public void updateVideoAspectRatio(int aspectRatioType) {
        updateVideoAspectRatio(aspectRatioType, 1, 1);
    }

    public void updateVideoAspectRatio(int aspectRatioType, int videoRatioWidth, int videoRatioHeight) {
        mAspectRatioType = aspectRatioType;
        mAspectRatioWidth = videoRatioWidth;
        mAspectRatioHeight = videoRatioHeight;
        // Re-lays out only while playing; otherwise the new mode takes effect at the next view or
        // video size change.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            resizeVideoLayer();
        }
    }

    private android.util.Size applyWithAspectRatio(int videoLayerWidth, int videoLayerHeight,
                                                   int videoSourceWidth, int videoSourceHeight) {
        if (mAspectRatioType == ASPECT_RATIO_TYPE_FULL) {
            return new android.util.Size(videoLayerWidth, videoLayerHeight);
        } else if (mAspectRatioType == ASPECT_RATIO_TYPE_ORIGIN) {
            // 使用视频源尺寸
            return new android.util.Size(videoSourceWidth, videoSourceHeight);
        } else {
            // 按指定比例适配
            float aspectRatio = (float) mAspectRatioHeight / mAspectRatioWidth;
            int videoLayerSuggestWidth;
            int videoLayerSuggestHeight;
            // FORCE example with ratio 4:3, so aspectRatio = 0.75: a 1920x1080 view has 1080/1920
            // = 0.5625 < 0.75, giving width (int)(1080 / 0.75) = 1440 and a 1440x1080 layer; a
            // 1080x1920 view has 1.78, giving width 1080 and height (int)(1080 * 0.75) = 810.
            if ((float) videoLayerHeight / videoLayerWidth < aspectRatio) {
                // view 比目标比例更宽，按高度适配
                videoLayerSuggestWidth = (int) (videoLayerHeight / aspectRatio);
                videoLayerSuggestHeight = videoLayerHeight;
            } else {
                // view 比目标比例更高，按宽度适配
                videoLayerSuggestWidth = videoLayerWidth;
                videoLayerSuggestHeight = (int) (videoLayerWidth * aspectRatio);
            }
            return new android.util.Size(videoLayerSuggestWidth, videoLayerSuggestHeight);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();

        // mediaPlayer 没有创建不用销毁
        if (mMediaPlayer == null) {
            return;
        }

        if (isPlaying()) {
            stop();
        }

        // Passing false skips clearDisplay, so mSurface is kept and initializeMediaPlayer can
        // reuse it for a new player.
        releaseMediaPlayer(false);
    }

    /**
     * Passes the start offset and length so only the asset's range inside the shared file is read,
     * then closes the descriptor, including when no player exists and nothing was set.
     */
    private void setDataSource(@NonNull AssetFileDescriptor assetFileDescriptor) throws IOException {
        setDataSource(
                assetFileDescriptor.getFileDescriptor(),
                assetFileDescriptor.getStartOffset(),
                assetFileDescriptor.getLength()
        );
        assetFileDescriptor.close();
    }

    /**
     * Like each setDataSource overload, this logs and does nothing until initializeMediaPlayer has
     * created a player.
     */
    public void setDataSource(@NonNull String path) throws IOException {
        if (mMediaPlayer == null) {
            Log.e(TAG, "no player");
            return;
        }
        mMediaPlayer.setDataSource(path);
    }

    public void prepareAsync() {
        prepareAsync(null);
    }

    /**
     * Replaces any earlier prepared listener, and null clears it; the player must already have a
     * data source.
     */
    public void prepareAsync(@Nullable MediaPlayer.OnPreparedListener listener) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnPreparedListener(listener);
            mMediaPlayer.prepareAsync();
        }
    }

    /**
     * Blocks until the player is prepared; an IOException is printed and not rethrown.
     */
    public void prepare() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the named file from the app's assets and hands it to the range-based overload.
     */
    public void setAssetData(@NonNull String assetDataName) throws IOException {
        setDataSource(getContext().getAssets().openFd(assetDataName));
    }

    /**
     * read raw file in res 'raw' directory
     */
    public void setRawData(@RawRes int rawId) throws IOException {
        setDataSource(getResources().openRawResourceFd(rawId));
    }

    public void setDataSource(@NonNull FileDescriptor fileDescriptor) throws IOException {
        if (mMediaPlayer == null) {
            Log.e(TAG, "no player");
            return;
        }
        mMediaPlayer.setDataSource(fileDescriptor);
    }

    /**
     * Offset and length are passed on, so asset and raw resources are read from their own range
     * within the descriptor.
     */
    public void setDataSource(@NonNull FileDescriptor fileDescriptor, long offset, long length) throws IOException {
        if (mMediaPlayer == null) {
            Log.e(TAG, "no player");
            return;
        }
        mMediaPlayer.setDataSource(fileDescriptor, offset, length);
    }

    public void setDataSource(@NonNull Context context, @NonNull Uri uri) throws IOException {
        if (mMediaPlayer == null) {
            Log.e(TAG, "no player");
            return;
        }
        mMediaPlayer.setDataSource(context, uri);
    }

    public void setDataSource(@NonNull Context context, @NonNull Uri uri, @Nullable Map<String, String> headers) throws IOException {
        if (mMediaPlayer == null) {
            Log.e(TAG, "no player");
            return;
        }
        mMediaPlayer.setDataSource(context, uri, headers);
    }

    /** @see MediaPlayer#getCurrentPosition() */
    public int getCurrentPosition() {
        // These getters return 0 or false when there is no player, so they can be called before
        // initializeMediaPlayer or after a release.
        return (mMediaPlayer != null) ? (mMediaPlayer.getCurrentPosition()) : 0;
    }

    /** @see MediaPlayer#getDuration() */
    public int getDuration() {
        return (mMediaPlayer != null) ? (mMediaPlayer.getDuration()) : 0;
    }

    /** @see MediaPlayer#getVideoHeight() */
    public int getVideoHeight() {
        return (mMediaPlayer != null) ? (mMediaPlayer.getVideoHeight()) : 0;
    }

    /** @see MediaPlayer#getVideoWidth() */
    public int getVideoWidth() {
        return (mMediaPlayer != null) ? (mMediaPlayer.getVideoWidth()) : 0;
    }

    public boolean isLooping() {
        return (mMediaPlayer != null) && (mMediaPlayer.isLooping());
    }

    public boolean isPlaying() {
        return (mMediaPlayer != null) && (mMediaPlayer.isPlaying());
    }

    /** @see MediaPlayer#setLooping(boolean) */
    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public void initializeMediaPlayer() {
        Log.d(TAG, "initializeMediaPlayer media=" + mMediaPlayer);
        // Does nothing when a player already exists, so repeated calls keep the same player and
        // its data source.
        if (mMediaPlayer == null) {
            mRenderView.setVisibility(VISIBLE); // 懒载入

            mMediaPlayer = new MediaPlayer();
            // Hooks the size callback that feeds scaleVideoSize and, through it, the render view's
            // layout.
            mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    Log.d(TAG, "onSeekComplete");
                }
            });
            mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d(TAG, "what=" + what + ", extra=" + extra);
                    return false;
                }
            });
            // Attributes exist only on API 21+; the API 26+ focus request is the only reader.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mPlaybackAttribute = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
            }
            // If the texture became available before the player existed, the player is attached
            // here, otherwise onSurfaceAvailable attaches it later; a Surface kept from a release
            // with clearSurface false is reused.
            synchronized (mSurfaceObjLocker) {
                if (mSurfaceObj != null) {
                    if (mSurface == null) {
                        mSurface = new Surface((SurfaceTexture)mSurfaceObj);
                    }
                    mMediaPlayer.setSurface(mSurface);
                }
            }
        }
    }

    /**
     * Detaches the surface before stopping and releasing, then gives up audio focus and hides the
     * render view; with clearSurface true it also paints a transparent frame and releases
     * mSurface.
     */
    public void releaseMediaPlayer(boolean clearSurface) {
        Log.d(TAG, "releaseMediaPlayer media=" + mMediaPlayer + " doClear=" + clearSurface);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            // Null lets the next initializeMediaPlayer call build a fresh player.
            mMediaPlayer = null;

            abandonAudioFocus();
            mRenderView.setVisibility(GONE);
            if (clearSurface) {
                clearDisplay();
            }
        }
    }

    /**
     * Requests lasting focus once, and later calls are ignored until abandonAudioFocus clears
     * mAudioFocusHandler; the listener body is empty, so focus changes have no effect on playback.
     */
    public void requestAudioFocus() {
        if (mAudioFocusHandler == null) {
            Log.d(TAG, "requestAudioFocus");
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                }
            };
            // The request object is stored because abandoning focus on API 26+ needs that same
            // instance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest mCurrentGoodAudioFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes((AudioAttributes)mPlaybackAttribute)
                                .setAcceptsDelayedFocusGain(true)
                                .setWillPauseWhenDucked(true)
                                .setOnAudioFocusChangeListener(afChangeListener, new Handler(Looper.getMainLooper()))
                                .build();
                am.requestAudioFocus(mCurrentGoodAudioFocusRequest);
                mAudioFocusHandler = mCurrentGoodAudioFocusRequest;
            } else {
                // Older APIs request focus on the music stream through the listener, and
                // abandonAudioFocus passes that same listener back.
                am.requestAudioFocus(
                        afChangeListener,
                        // Use the music stream
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus
                        AudioManager.AUDIOFOCUS_GAIN
                );
                mAudioFocusHandler = afChangeListener;
            }
        }
    }

    /**
     * Keeps mPlaybackAttribute, so focus requested after this on API 26+ reuses the same
     * attributes.
     */
    public void abandonAudioFocus() {
        if (mAudioFocusHandler != null) {
            Log.d(TAG, "abandonAudioFocus");
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // The cast matches what requestAudioFocus stored for the same API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                am.abandonAudioFocusRequest((AudioFocusRequest) mAudioFocusHandler);
            } else {
                am.abandonAudioFocus((AudioManager.OnAudioFocusChangeListener)mAudioFocusHandler);
            }
            mAudioFocusHandler = null;
        }
    }

    /**
     * Requires a player created by initializeMediaPlayer and prepared; focus is requested before
     * playback begins.
     */
    public void start() {
        Log.d(TAG, "start video");
        requestAudioFocus();
        mMediaPlayer.start();
    }

    public void pause() {
        Log.d(TAG, "pause video");
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        Log.d(TAG, "stop video");
        mMediaPlayer.stop();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.d(TAG, "SizeChanged w=" + w + " h=" + h);
        resizeVideoLayer();
    }

    /**
     * Skipped until the view has a non-zero size; with no known video size the view size becomes
     * the source size, so ORIGIN then matches the view.
     */
    private void resizeVideoLayer() {
        android.util.Size viewSize = new android.util.Size(getWidth(), getHeight());
        if (viewSize.getHeight() == 0 || viewSize.getWidth() == 0) {
            return;
        }
        if (mVideoSourceHeight == 0 || mVideoSourceWidth == 0) {
            mVideoSourceWidth = viewSize.getWidth();
            mVideoSourceHeight = viewSize.getHeight();
        }
        Log.d(TAG, "view w=" + viewSize.getWidth() + " h=" + viewSize.getHeight()
                + " video w=" + mVideoSourceWidth + " h=" + mVideoSourceHeight
        );
        android.util.Size layerSize = applyWithAspectRatio(
                viewSize.getWidth(),
                viewSize.getHeight(),
                mVideoSourceWidth,
                mVideoSourceHeight
        );
        // Writes size and centring into the TextureView's FrameLayout params, replacing the
        // MATCH_PARENT size it was added with.
        LayoutParams lp = (LayoutParams) mRenderView.getLayoutParams();
        lp.width = layerSize.getWidth();
        lp.height = layerSize.getHeight();
        lp.gravity = Gravity.CENTER;
        mRenderView.setLayoutParams(lp);
    }

    private void scaleVideoSize(int w, int h) {
        // A zero width or height is ignored, and the previous source size stays in use.
        if (w == 0 || h == 0) {
            return;
        }
        mVideoSourceWidth = w;
        mVideoSourceHeight = h;
        resizeVideoLayer();
    }

    /**
     * Paints one frame cleared to transparent so the last video frame does not stay on screen,
     * then releases mSurface and sets it to null; a later attach builds a new Surface from
     * mSurfaceObj.
     */
    private void clearDisplay() {
        synchronized (mSurfaceObjLocker) {
            if (mSurface == null) {
                return;
            }
            // render a transparent frame
            Canvas localCanvas = null;
            localCanvas = mSurface.lockCanvas(null);
            localCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mSurface.unlockCanvasAndPost(localCanvas);
            mSurface.release();
            mSurface = null;
        }
        Log.d(TAG, "clearDisplay().");
    }

    public void initRenderView() {
        // Callbacks fed by the TextureView listener; they keep mSurfaceObj in step with the
        // texture and attach or detach the player's Surface.
        mSurfaceListenerInner = new SurfaceCallback() {
            @Override
            public void onSurfaceAvailable() {
                Log.d(TAG, "onSurfaceAvailable");
                synchronized (mSurfaceObjLocker) {
                    // The texture is stored even with no player yet, so initializeMediaPlayer can
                    // attach it later.
                    mSurfaceObj = ((TextureView)mRenderView).getSurfaceTexture();
                    if (mMediaPlayer != null) {
                        mSurface = new Surface((SurfaceTexture)mSurfaceObj);
                        mMediaPlayer.setSurface(mSurface);
                    }
                }
            }

            @Override
            public void onSurfaceDestroyed() {
                Log.d(TAG, "onSurfaceDestroyed");
                synchronized (mSurfaceObjLocker) {
                    // Detaches the player before the texture goes away.
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setSurface(null);
                    }
                }
                mSurfaceObj = null;
            }

            @Override
            public void onSurfaceSizeChange(int width, int height) {
                Log.d(TAG, "onSurfaceSizeChange w=" + width + " h=" + height);
            }
        };
        mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                Log.d(TAG, "onVideoSizeChanged, width:" + width + ", height:" + height);
                // Resizes only when the size differs from the last report, so repeated reports of
                // the same size do nothing.
                if (width != mVideoWidth || height != mVideoHeight) {
                    mVideoWidth = width;
                    mVideoHeight = height;
                    scaleVideoSize(width, height);
                }
            }
        };
        initWithSurfaceTexture();
    }

    private void initWithSurfaceTexture() {
        TextureView textureView = new TextureView(mContext);
        // Non-opaque, so the transparent frame drawn by clearDisplay lets what lies behind show
        // through.
        textureView.setOpaque(false);
        mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mSurfaceListenerInner.onSurfaceAvailable();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                mSurfaceListenerInner.onSurfaceSizeChange(width, height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                mSurfaceListenerInner.onSurfaceDestroyed();
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        };
        textureView.setSurfaceTextureListener(mSurfaceTextureListener);

        mRenderView = textureView;
        // Added to fill the layout; resizeVideoLayer later replaces this size and sets centring.
        addView(textureView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public TextureView.SurfaceTextureListener mSurfaceTextureListener = null;

    /**
     * Callback shape used by mSurfaceListenerInner to follow the render surface.
     */
    public interface SurfaceCallback {
        void onSurfaceAvailable();
        void onSurfaceDestroyed();
        void onSurfaceSizeChange(int width, int height);
    }
}
