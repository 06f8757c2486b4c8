/*
 * Maps each player event to the callback name that listeners receive as the event type string.
 */
package app.media;

public enum EventType {
    EVENT_EXT("onEventExt"),
    EVENT_LOAD_START("onLoadStart"),
    EVENT_LOAD("onLoad"),
    EVENT_ERROR("onError"),
    EVENT_PROGRESS("onProgress"),
    EVENT_SEEK("onSeek"),
    EVENT_END("onEnd"),
    EVENT_STALLED("onPlaybackStalled"),
    EVENT_RESUME("onPlaybackResume"),
    EVENT_READY_FOR_DISPLAY("onReadyForDisplay"),
    EVENT_AUDIO_FOCUS_GAIN("onAudioFocusGain"),
    EVENT_AUDIO_FOCUS_LOSS("onAudioFocusLoss");

    private final String name;

    private EventType(String s) {
        name = s;
    }

    /**
     * Returns the callback name, not the constant name, for use as the event type.
     */
    public String toString() {
        return name;
    }
}
