package app.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of a file or content URI into one PCM buffer, with the
 * platform's extractor and decoder.
 */
public class AudioDecoder {

    public static final int ERROR_NONE = 0;
    public static final int ERROR_SOURCE = 1;
    public static final int ERROR_NO_AUDIO = 2;
    public static final int ERROR_DECODE = 3;

    public static class DecodedAudio {
        public int errorCode = ERROR_NONE;
        public byte[] data;
        public int sampleRate;
        public int channelCount;
        /** An AudioFormat.ENCODING_PCM_ constant */
        public int encoding = AudioFormat.ENCODING_PCM_16BIT;
        public int bitsPerSample = 16;
        /** Frames, one sample of every channel each */
        public int frameCount;
        public long durationMs;
    }

    public static DecodedAudio decode(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path.startsWith("file://") ? Uri.parse(path).getPath() : path);
        } catch (Exception e) {
            Log.e("AudioDecoder", "can't open " + path, e);
            extractor.release();
            return failed(ERROR_SOURCE);
        }
        return decode(extractor);
    }

    public static DecodedAudio decode(Context context, Uri uri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
        } catch (Exception e) {
            Log.e("AudioDecoder", "can't open " + uri, e);
            extractor.release();
            return failed(ERROR_SOURCE);
        }
        return decode(extractor);
    }

    private static DecodedAudio failed(int errorCode) {
        DecodedAudio audio = new DecodedAudio();
        audio.errorCode = errorCode;
        return audio;
    }

    private static DecodedAudio decode(MediaExtractor extractor) {
        MediaCodec codec = null;
        try {
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                return failed(ERROR_NO_AUDIO);
            }

            DecodedAudio audio = new DecodedAudio();
            audio.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            audio.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();

            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(in), 0);
                        if (size < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                int out = codec.dequeueOutputBuffer(info, 10000);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    audio.sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE, audio.sampleRate);
                    audio.channelCount = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT, audio.channelCount);
                    audio.encoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING, audio.encoding);
                } else if (out >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(out);
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    pcm.write(chunk, 0, chunk.length);
                    codec.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }

            audio.bitsPerSample = audio.encoding == AudioFormat.ENCODING_PCM_8BIT ? 8
                    : audio.encoding == AudioFormat.ENCODING_PCM_FLOAT ? 32 : 16;
            audio.data = pcm.toByteArray();
            audio.frameCount = audio.data.length / (audio.channelCount * audio.bitsPerSample / 8);
            audio.durationMs = audio.frameCount * 1000L / audio.sampleRate;
            return audio;
        } catch (Exception e) {
            Log.e("AudioDecoder", "decode failed", e);
            return failed(ERROR_DECODE);
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
        }
    }
}
