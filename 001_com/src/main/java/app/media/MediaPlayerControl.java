package app.media;

/**
 * Control surface a media view drives. Implementations may ignore the calls that do not apply to
 * them.
 */
public interface MediaPlayerControl {

    /**
     * Called when the player event occurs.
     * @param what The type of event that has occurred.
     * @param extra An extra code, specific to the event. Typically
     * implementation dependent.
     */
    void onPlayerEvent(int what, int extra);

    /**
     * Sets the layout constraints for the surface.
     *
     * @param x the position
     * @param y the position
     * @param w the width
     * @param h the height
     */
    void setLayoutParams2(int x, int y, int w, int h);


    /**
     * Sets the enabled state of the player.
     *
     * Setting to false releases the player's resources.
     *
     * @param enabled true to enable the player, false to disable it.
     */
    void setEnablePlayer(boolean enabled);

    /**
     * Replaces the current source and begins loading it.
     */
    void setSrc(String uri);

    void setStyle(String style);

    void setAspectRatio(String aspectRatio);

    void setPlayInBackground(boolean playInBackground);

    /**
     * True pauses playback, false starts or resumes it.
     */
    void setPausedModifier(boolean paused);

    void setRateModifier(float rate);

    void setRepeatModifier(boolean repeat);

    /**
     * Gain level applied when not muted.
     */
    void setVolumeModifier(float level);

    void setMutedModifier(boolean muted);

    void setTimeUpdateLess(boolean timeUpdateLess);

    /**
     * Start offset in milliseconds.
     */
    void setStartTime(int startMs);

    /**
     * Target position in milliseconds.
     */
    void seekTo(int ms);
}
