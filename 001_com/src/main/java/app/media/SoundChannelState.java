/*
 * Holds one sound request: sample, channel id, volumes, priority, loop and rate. set fills every
 * field, while reset only zeroes channelId and drops the sample. A channelId of 0 is the empty
 * marker that SoundChannel.playQueued tests. SoundChannel extends this class for its live sound
 * and keeps another instance as its one-slot queue.
 */
package app.media;

public class SoundChannelState {
    int channelId;
    AudioSample event;
    float volumeLeft;
    float volumeRight;
    float rate;
    int priority;
    int loop;

    public int getChannelId() {
        return channelId;
    }
    public void set(AudioSample event, int channelId, float volumeLeft, float volumeRight, int priority, int loop, float rate) {
        this.event = event;
        this.channelId = channelId;
        this.volumeLeft = volumeLeft;
        this.volumeRight = volumeRight;
        this.priority = priority;
        this.loop = loop;
        this.rate = rate;
    }
    public void reset() {
        channelId = 0;
        event = null;
    }
    public float getVolumeLeft()  { return volumeLeft;  }
    public float getVolumeRight() { return volumeRight; }
    public float getRate()        { return rate;        }
    public int getPriority()      { return priority;    }
    public int getLoop()          { return loop;        }
    public AudioSample getEvent() { return event; }
}
