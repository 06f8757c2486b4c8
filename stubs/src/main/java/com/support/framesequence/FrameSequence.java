package com.support.framesequence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

/**
 * Stand-in for the animated-image decoder com.support.framesequence.FrameSequence, whose native
 * library (libframesequence) can't be had here. It decodes the stream with BitmapFactory as a
 * sequence of one frame; only the members the forge code calls are here.
 */
public class FrameSequence {
    private final Bitmap frame;

    private FrameSequence(Bitmap frame) {
        this.frame = frame;
    }

    /**
     * Returns null when the stream holds no image BitmapFactory can read.
     */
    public static FrameSequence decodeStream(InputStream stream) {
        if (stream == null) {
            throw new IllegalArgumentException();
        }
        Bitmap frame = BitmapFactory.decodeStream(stream);
        return frame == null ? null : new FrameSequence(frame);
    }

    public int getWidth() {
        return frame.getWidth();
    }

    public int getHeight() {
        return frame.getHeight();
    }

    public int getFrameCount() {
        return 1;
    }

    /**
     * 0: loop for ever.
     */
    public int getDefaultLoopCount() {
        return 0;
    }

    public a createState() {
        return new a();
    }

    /**
     * Decoding state of one reader of the sequence.
     */
    public class a {
        /**
         * Draws frame `frameNr` into output and returns how long it shows, in ms (0 for the one
         * frame of a still image).
         */
        public long a(int frameNr, Bitmap output, int previousFrameNr) {
            if (frameNr < 0 || frameNr >= getFrameCount() || output == null) {
                throw new IllegalArgumentException();
            }
            new Canvas(output).drawBitmap(frame, 0, 0, null);
            return 0;
        }

        /**
         * Moves the state to frame `frameNr`, from which the next frames are drawn.
         */
        public void a(int frameNr) {
            if (frameNr < 0 || frameNr >= getFrameCount()) {
                throw new IllegalArgumentException();
            }
        }
    }
}
