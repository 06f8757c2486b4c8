package app.media;

import android.content.Context;

/**
 * The sound-only media player: an offscreen player that is never given a surface.
 */
public class AudioPlayer extends OffscreenMediaPlayer {
    public AudioPlayer(Context context, EventListener listener) {
        super(context, listener);
    }
}
