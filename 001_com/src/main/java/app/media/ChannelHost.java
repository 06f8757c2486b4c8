package app.media;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

/**
 * A sound pool: samples decoded on the host's own thread and played on a fixed number of
 * channels. A play on a full pool takes the channel of the lowest priority, if that is not above
 * its own; the new sound is queued on that channel and starts once the old one has stopped.
 * Stream ids and sample ids start at 1; 0 answers a play that got no channel.
 */
public class ChannelHost {

    public interface Listener {
        void onLoadComplete(ChannelHost host, int sampleId, int status);
    }

    private final SoundChannel[] channels;

    private final Map<Integer, AudioSample> samples = new HashMap<>();

    private final HandlerThread thread;

    private final Handler handler;

    private Listener listener;

    private int nextSampleId = 0;

    private int nextStreamId = 0;

    /**
     * The stream type and quality are those of android.media.SoundPool; the channels play on the
     * music stream at the sample's own quality.
     */
    public ChannelHost(int maxChannels, int streamType, int srcQuality) {
        channels = new SoundChannel[Math.max(maxChannels, 1)];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SoundChannel(this, i);
            channels[i].setPriority(-1);
        }
        thread = new HandlerThread("ChannelHost");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    Handler getHandler() {
        return handler;
    }

    /**
     * Decodes the file on the host's thread and then tells the listener, with status 0 on
     * success. Returns the sample id at once.
     */
    public synchronized int load(String path, int priority) {
        int sampleId = ++nextSampleId;
        AudioSample sample = new AudioSample(sampleId, path);
        samples.put(sampleId, sample);
        handler.post(() -> {
            int status = sample.load();
            Listener l = listener;
            if (l != null) {
                l.onLoadComplete(this, sampleId, status);
            }
        });
        return sampleId;
    }

    public synchronized int play(int sampleId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
        AudioSample sample = samples.get(sampleId);
        if (sample == null || sample.getState() != 2) {
            return 0;
        }

        SoundChannel channel = null;
        for (SoundChannel c : channels) {
            if (channel == null || c.getPriority() < channel.getPriority()) {
                channel = c;
            }
        }
        if (channel.getPriority() > priority) {
            return 0;
        }

        int streamId = ++nextStreamId;
        channel.play(sample, streamId, leftVolume, rightVolume, priority, loop, rate);
        return streamId;
    }

    private SoundChannel find(int streamId) {
        for (SoundChannel c : channels) {
            if (c.getChannelId() == streamId) {
                return c;
            }
        }
        return null;
    }

    public synchronized void pause(int streamId) {
        SoundChannel c = find(streamId);
        if (c != null) {
            c.pause();
        }
    }

    public synchronized void resume(int streamId) {
        SoundChannel c = find(streamId);
        if (c != null) {
            c.resume();
        }
    }

    public synchronized void stop(int streamId) {
        SoundChannel c = find(streamId);
        if (c != null) {
            c.release();
        }
    }

    public synchronized void setVolume(int streamId, float leftVolume, float rightVolume) {
        SoundChannel c = find(streamId);
        if (c != null) {
            c.setVolume(leftVolume, rightVolume);
        }
    }

    public synchronized void setRate(int streamId, float rate) {
        SoundChannel c = find(streamId);
        if (c != null) {
            c.setRate(rate);
        }
    }

    public synchronized void setLoop(int streamId, int loop) {
        SoundChannel c = find(streamId);
        if (c != null) {
            c.setLoop(loop);
        }
    }

    public synchronized void setPriority(int streamId, int priority) {
        SoundChannel c = find(streamId);
        if (c != null) {
            c.setPriority(priority);
        }
    }

    public synchronized void unload(int sampleId) {
        AudioSample sample = samples.remove(sampleId);
        if (sample != null) {
            sample.release();
        }
    }

    public synchronized void pauseAll() {
        for (SoundChannel c : channels) {
            c.suspend();
        }
    }

    public synchronized void resumeAll() {
        for (SoundChannel c : channels) {
            c.resumeSuspended();
        }
    }

    public synchronized void release() {
        for (SoundChannel c : channels) {
            c.clearQueue();
            c.release();
        }
        for (AudioSample sample : samples.values()) {
            sample.release();
        }
        samples.clear();
        thread.quitSafely();
    }

    /**
     * A channel stopped: it plays the sound queued on it, if any.
     */
    synchronized void onChannelFinished(SoundChannel channel) {
        if (channel.queuedChannel() != 0) {
            channel.playQueued();
            channel.clearQueue();
        }
    }
}
