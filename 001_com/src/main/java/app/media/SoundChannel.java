/*
 * Plays one AudioSample at a time on a static-mode AudioTrack and tells its ChannelHost when the
 * sound ends or is stopped. play sizes a track to the whole sample and writes all of it. It then
 * swaps the new track in under lock and starts it. A marker on the last frame calls release, which
 * runs doStop and notifies the host only if the channel was not already stopped. A play that
 * arrives while the channel is busy is parked in queue and the current sound is released, so a
 * later playQueued can start it. The pause and resume methods share the lock-guarded state field,
 * but only suspend sets paused.
 */
package app.media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

/**
 * The inherited SoundChannelState fields describe the sound now playing, while the separate queue
 * instance holds at most one pending request.
 */
public class SoundChannel extends SoundChannelState {

    private AudioTrack track;
    /**
     * Guards track and state across play, the pause and resume methods, and the marker callback
     * that runs on the host's handler.
     */
    private Object lock = new Object();
    // 0 = stopped, 3 = paused, 4 = playing
    private int state;
    private SoundChannelState queue = new SoundChannelState();
    /**
     * Set only by suspend, so resumeSuspended restarts a sound that suspend paused but not one
     * paused through pause.
     */
    private boolean paused = false;
    private ChannelHost host;

    SoundChannel(ChannelHost host, int channelId) {
        this.host = host;
    }

    /**
     * Returns true only when the channel leaves a playing or paused state, so release notifies the
     * host once per sound; the stopped track is kept until the next play replaces and releases it.
     */
    private boolean doStop() {
        synchronized (lock) {
            Log.d("SoundChannel", "doStop " + channelId + " " + track);
            if (state != 0) {
                if (track != null) {
                    track.stop();
                }
                state = 0;
                priority = -1;
                return true;
            }
            return false;
        }
    }

    /**
     * This and the next two setters only record the value on the inherited fields; the running
     * track is left as it is, and the next play overwrites the fields.
     */
    public void setRate(float rate) {
        this.rate = rate;
        Log.w("SoundChannel", "set rate not supported");
    }

    public void setVolume(float volumeLeft, float volumeRight) {
        this.volumeLeft = volumeLeft;
        this.volumeRight = volumeRight;
        Log.w("SoundChannel", "set volume not supported");
    }

    public void setLoop(int loop) {
        this.loop = loop;
        Log.w("SoundChannel", "set loop not supported");
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * A busy channel is not played over: the request goes into the one-slot queue, replacing any
     * earlier queued one, and the current sound is released.
     */
    void play(AudioSample sample, int channelId, float volumeLeft, float volumeRight, int priority, int loop, float rate) {
        if (state != 0) {
            Log.d("SoundChannel", "channel id " + this.channelId + " stolen. event queue for channel " + channelId);
            queue.set(sample, channelId, volumeLeft, volumeRight, priority, loop, rate);
            release();
            return;
        }
        // Rate changes pitch and speed by scaling the output sample rate, rounded to nearest; e.g.
        // 22050 Hz at rate 1.25 gives 27562.5 + 0.5, truncated to 27563.
        int sampleRate = (int)(sample.getSampleRate() * rate + 0.5);
        // Any channel count other than 2 is played as mono.
        int channelConfig = (sample.getChannels() == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        // 8 bits maps to unsigned 8-bit PCM, 32 bits to float PCM, and every other depth to 16-bit
        // PCM.
        int format = sample.getBitsPerSample() == 8 ? AudioFormat.ENCODING_PCM_8BIT
                : sample.getBitsPerSample() == 32 ? AudioFormat.ENCODING_PCM_FLOAT : AudioFormat.ENCODING_PCM_16BIT;
        AudioTrack t;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                                .build())
                    .setAudioFormat(new AudioFormat.Builder().setEncoding(format).setSampleRate(sampleRate).setChannelMask(channelConfig).build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(sample.getDataLength())
                    .build();
        } else {
            // Before API 23 the legacy constructor builds the same static-mode track on the music
            // stream.
            t = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, format, sample.getDataLength(), AudioTrack.MODE_STATIC);
        }
        // The marker sits on the last frame, e.g. 999 for a 1000-frame sample; the max keeps an
        // empty sample at 0 instead of -1.
        t.setNotificationMarkerPosition(Math.max(sample.getSampleCount() - 1, 0));
        t.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack track) {
                Log.d("SoundChannel", "onMarkerReached " + track);
                release();
            }
            @Override
            public void onPeriodicNotification(AudioTrack track)
            {
                Log.d("SoundChannel", "onPeriodicNotification " + track);
            }
        }, host.getHandler());
        // Static mode needs the whole buffer written before play is called.
        t.write(sample.getData(), 0, sample.getDataLength());
        Log.d("SoundChannel", "write data to AudioTrack size: " +  sample.getDataLength());
        // On a failed init the channel fields are left unchanged, so the channel stays stopped.
        if (t.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.e("SoundChannel", "audio track init failed");
            return;
        }
        // The old track is stopped and released before the new one is stored, so only one track
        // per channel is live after the swap.
        synchronized (lock) {
            if (track != null) {
                track.stop();
                track.release();
            }
            this.channelId = channelId;
            this.volumeLeft = volumeLeft;
            this.volumeRight = volumeRight;
            this.loop = loop;
            this.rate = rate;
            this.priority = priority;
            this.state = 4;
            this.track = t;
            t.play();
        }
    }

    /**
     * Pauses only a playing sound and flags it, so resumeSuspended can later tell its own pauses
     * apart.
     */
    void suspend() {
        synchronized (lock) {
            if (state == 4) {
                state = 3;
                paused = true;
                track.pause();
            }
        }
    }

    void resumeSuspended() {
        synchronized (lock) {
            if (paused && state == 3) {
                state = 4;
                paused = false;
                track.play();
            }
        }
    }

    public void clearQueue() {
        queue.reset();
    }

    public int queuedChannel() {
        return queue.getChannelId();
    }

    void playQueued() {
        int channelId = queue.getChannelId();
        // A channel id of 0 means the queue is empty, since reset writes 0 there.
        if (channelId == 0) return;
        AudioSample sample = queue.getEvent();
        float volumeLeft = queue.getVolumeLeft();
        float volumeRight = queue.getVolumeRight();
        float rate = queue.getRate();
        // When called after release has set state to 0, this builds and starts a new track; if the
        // channel is busy again, the request is simply re-queued.
        play(sample, channelId, volumeLeft, volumeRight, queue.getPriority(), queue.getLoop(), rate);
    }

    void pause() {
        synchronized (lock) {
            if (state == 4) {
                state = 3;
                track.pause();
            }
        }
    }

    /**
     * Resumes any paused sound and clears paused, so a later resumeSuspended does nothing for it.
     */
    void resume() {
        synchronized (lock) {
            if (state == 3) {
                state = 4;
                paused = false;
                track.play();
            }
        }
    }

    /**
     * Shared by stop paths and the end-of-sample marker; the host hears about a finished channel
     * only once per sound.
     */
    void release() {
        if (doStop()) {
            host.onChannelFinished(this);
        }
    }

}
