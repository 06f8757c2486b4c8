/*
 * Holds one decoded audio clip for a numbered slot: it is built with an index and a source path,
 * and load() fills in the PCM bytes and format from AudioDecoder. The state field tracks the
 * lifecycle: 0 until loaded, 2 after a successful load, 1 after release().
 */
package app.media;

import android.util.Log;

public class AudioSample {
    private String sourcePath;
    private int index;
    private int state;

    private byte[] data;
    private int channels;
    private int sampleRate;
    private int bitsPerSample;
    private int sampleCount;

    public AudioSample(int index, String sourcePath) {
        this.index = index;
        this.sourcePath = sourcePath;
    }

    /**
     * Returns 0 on success and -1 on failure. When it fails, the state and all format fields keep
     * their earlier values, so a failed load leaves an unloaded sample at state 0.
     */
    public int load() {
        if (sourcePath == null || sourcePath.isEmpty()) {
            return -1;
        }

        AudioDecoder.DecodedAudio decodedAudio = AudioDecoder.decode(sourcePath);
        if (decodedAudio.errorCode != AudioDecoder.ERROR_NONE) {
            Log.e("Sample", "unable to load sample " + sourcePath);
            return -1;
        }
        channels = decodedAudio.channelCount;
        sampleRate = decodedAudio.sampleRate;
        data = decodedAudio.data;
        bitsPerSample = decodedAudio.bitsPerSample;
        // The frame count is stored as the sample count, so for stereo one "sample" here means one
        // pair of left and right values.
        sampleCount = decodedAudio.frameCount;

        // loaded
        state = 2;

        return 0;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public int getChannels() {
        return channels;
    }

    public byte[] getData() {
        return data;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * This needs a successful load() first; before that, data is null and this call throws.
     */
    public int getDataLength() {
        return data.length;
    }

    public int getState() {
        return state;
    }

    public int getIndex() {
        return index;
    }

    public void release() {
        // released
        state = 1;
    }
}
