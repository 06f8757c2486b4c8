/*
 * Mounts a video player view in a host container and removes it again. attachPlayer builds the
 * view around a shared screen wake lock, paints the container black and registers the view for
 * rendering; detachPlayer undoes each step.
 */
package app.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.PowerManager;
import android.widget.FrameLayout;

import com.solvetra.enhance.JSIEnhanceContext;

public abstract class PlayerViewHelper {

	private static PowerManager.WakeLock wakeLock = null;

	@SuppressLint("InvalidWakeLockTag")
	public static synchronized PowerManager.WakeLock acquireWakeLock(Context context) {

		// Built once with the first caller's context and reused after that; it is returned without
		// being acquired.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), "==KeepScreenOn==");
		}
		return wakeLock;
	}

	public static MediaPlayerControl attachPlayer(JSIEnhanceContext context, VideoPlayerView.EventListener eventListener, long hardwareSupportLevel) {

		FrameLayout view = context.getView();
		Context ctx = context.getContext();
		int viewSetId = context.getViewType();

		PowerManager.WakeLock wakeLock = acquireWakeLock(ctx);
		VideoPlayerView videoView = new VideoPlayerView(ctx, eventListener, viewSetId, wakeLock);

		// Zero keeps the view's default reference width; any other value is narrowed to int.
		if (hardwareSupportLevel != 0) {
			videoView.referenceWidth = (int) hardwareSupportLevel;
		}

		view.addView(videoView);
		view.setBackgroundColor(Color.argb(0xFF, 0, 0, 0));
		context.addRenderView(videoView);
		return videoView;
	}

	public static void detachPlayer(MediaPlayerControl player, JSIEnhanceContext context) {

		// The cast throws unless the player is the VideoPlayerView made by attachPlayer; it is
		// disabled before it leaves the view hierarchy.
		VideoPlayerView playerViewControl = (VideoPlayerView) player;
		FrameLayout view = context.getView();

		playerViewControl.setEnablePlayer(false);

		view.removeView(playerViewControl);
		view.setBackgroundColor(Color.argb(0, 0, 0, 0));
		context.removeRenderView(playerViewControl);
	}
}
