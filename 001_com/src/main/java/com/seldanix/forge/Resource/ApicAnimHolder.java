/*
 * Plays an animated image decoded with FrameSequence through two bitmap slots. decode() loads the
 * local file, puts frame 0 in slot 0 and starts a worker thread if loop settings already exist;
 * setLoopInfo() picks a LoopTool that gives the frame order and may come before or after decode(),
 * and animState records which came first. The worker decodes the next frame into the slot not on
 * screen and posts a redraw for when the shown frame's delay ends. decodeFrame() swaps the slots
 * once that delay has passed and wakes the worker again, and all slot, state and timing fields are
 * shared under frameLock.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.support.framesequence.FrameSequence;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;

/**
 * Resource holder for one animated image; the manager creates it for type 3 requests and drives it
 * through setLoopInfo(), stopAnimation() and the animated upload call.
 */
public class ApicAnimHolder extends DecoderHolder {

    /**
     * Lifecycle of one slot: the worker only fills IDLE slots and decodeFrame() only swaps to
     * READY ones.
     */
    enum FrameState {
        IDLE, // ready to decode
        READY, // has been decoded, can display
    }

    private File mLocalFile = null;
    /**
     * True once the file came from downloadFile(); only then does an IOException while decoding a
     * frame delete it.
     */
    private boolean mLocalFileCached = false;
    private ApicHolderInfo shareInfo;
    private Handler mainHandler;
    private FrameSequence frameSequence = null;
    private FrameSequence.a frameSequenceState = null;
    /**
     * One-shot flags read and cleared by acquireSlot() and releaseShare(): animStarted is raised
     * when playback begins, animDone when it stops or runs out.
     */
    private AtomicBoolean animStarted = new AtomicBoolean(false);
    private AtomicBoolean animDone = new AtomicBoolean(false);
    /**
     * Guards the slots, currentSlot, animState, lastFrameTime and loopTool across the worker, the
     * render caller and setLoopInfo(); the worker also waits on it.
     */
    private final Object frameLock = new Object();
    private AtomicBoolean paused = new AtomicBoolean(false);
    /**
     * 0 = decoded and animated but no loop settings yet, 1 = worker running, 2 = stopped or
     * finished, 3 = loop settings arrived before decode().
     */
    private int animState = 0;
    private boolean decoded = false;
    /**
     * Double buffer: frameSlots[currentSlot] is on screen, the other slot receives the next frame.
     */
    private FrameSlot[] frameSlots = new FrameSlot[2];
    private int currentSlot = 0;
    /**
     * Latest worker; an older worker that wakes and finds a different thread here exits.
     */
    private Thread animThread;
    private int frameCount = 0;
    /**
     * Uptime in ms at which the shown frame went on screen; its delay is counted from here.
     */
    private long lastFrameTime;
    /**
     * Stays true until decode() finds more than one frame; a static image never advances.
     */
    private boolean staticImage = true;
    private String sourceUrl;
    private LoopTool loopTool;
    /**
     * Posted to the main thread to ask the manager for a redraw when the next frame is due.
     */
    private Runnable swapRunnable = () -> {
        manager.requestSwap();
    };

    public ApicAnimHolder(AsyncResourceManager mgr, String url, int s, int priority, AsyncResourceManager.WaterLineCounter cntr) {

        super(mgr, s, priority, cntr);
        mainHandler = new Handler(Looper.getMainLooper());
        sourceUrl = url;
    }

    /**
     * Gives both slots a fresh ARGB_8888 bitmap of the image size at 4 bytes per pixel, so a
     * 200x100 image takes 80000 bytes per slot and twice that in total.
     */
    private void allocateSlots(int w, int h) {
        for (int i = 0; i < frameSlots.length; i++) {
            frameSlots[i] = new FrameSlot();
            frameSlots[i].bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            frameSlots[i].delayMs = -1;
            frameSlots[i].frameIndex = -1;
            frameSlots[i].state = FrameState.IDLE;
        }
    }

    /**
     * Decodes frame index into slot and stores the value returned by the frame state as the slot's
     * delay. A negative index returns false with the slot untouched, and a failure returns false
     * with the slot's state and index unchanged.
     */
    private boolean decodeFrame(FrameSlot slot, int index) {
        boolean ok = false;
        if (index < 0) {
            return ok;
        }
        try {
            slot.delayMs = frameSequenceState.a(index, slot.bitmap, index - 2);
            slot.frameIndex = index;
            slot.state = FrameState.READY;
            ok = true;
        } catch (Exception e) {
            Log.e("APicAsyncHolder", "decode frame " + index + " error", e);
            if (mLocalFileCached && (e instanceof IOException)) {
                mLocalFile.delete();
            }
        }
        return ok;
    }

    /**
     * Index 0 maps to slot 1 and any other index to slot 0.
     */
    private FrameSlot otherSlot(int currentIndex) {
        int target = currentIndex == 0 ? 1 : 0;
        return frameSlots[target];
    }

    /**
     * Keeps the bitmaps but marks both slots empty, with no frame and a delay of -1.
     */
    private void resetSlots() {
        for (FrameSlot slot : frameSlots) {
            slot.state = FrameState.IDLE;
            slot.delayMs = -1;
            slot.frameIndex = -1;
        }
    }

    /**
     * Starts a new worker that, under frameLock, fills the hidden slot whenever it is IDLE and
     * then waits; decodeFrame() wakes it after a swap, and setLoopInfo() and stopAnimation() wake
     * it too.
     */
    private void startAnimThread() {
        animThread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {

                    while (true) {

                        synchronized (frameLock) {
                            // Exit when stopped, or when setLoopInfo() has replaced this worker
                            // with a newer one.
                            if (animState == 2 || animThread != Thread.currentThread()) {
                                Log.d("APicAsyncHolder", "animate image stop.");
                                break;
                            }
                            FrameSlot other = otherSlot(currentSlot);
                            // A READY hidden slot is still waiting to be shown, so nothing is
                            // decoded until decodeFrame() swaps and marks it IDLE.
                            if (other.state == FrameState.IDLE) {
                                int targetFrame = loopTool.nextFrame();
                                // A negative frame from the loop tool ends playback; the final
                                // redraw lets the renderer see animDone.
                                if (targetFrame < 0) {
                                    animState = 2;
                                    animDone.set(true);
                                    manager.requestSwap();
                                    Log.d("APicAsyncHolder", "animate image loop done.");
                                    break;
                                }

                                // A failed decode ends playback instead of retrying the frame.
                                boolean ready = decodeFrame(other, targetFrame);
                                if (!ready) {
                                    animState = 2;
                                    animDone.set(true);
                                    Log.d("APicAsyncHolder", "animate image decode failed " + targetFrame);
                                    manager.requestSwap();
                                    break;
                                }

                                FrameSlot currentFrame = frameSlots[currentSlot];
                                // With lastFrameTime 1000, delay 100 and now 1040 the swap is
                                // posted after 61 ms; if now is already past 1100 it is posted
                                // after 1 ms.
                                long target = lastFrameTime + currentFrame.delayMs;
                                long now = SystemClock.uptimeMillis();
                                long waitTime = now > target ? 0 : target - now;
                                // The extra millisecond puts the redraw past the delay, so the
                                // elapsed-time check in decodeFrame() passes.
                                mainHandler.postDelayed(swapRunnable, waitTime + 1);
                            }
                            // Releases frameLock while waiting; the loop re-checks the stop
                            // conditions after every wake.
                            frameLock.wait();
                        }
                    }
                } catch (Exception e) {
                    // An interrupted wait or unexpected error ends the worker with only a log
                    // entry.
                    Log.e("APicAsyncHolder", "decode thread error", e);
                }
            }
        });

        animThread.start();
    }

    /**
     * Status object returned by createState(); adds nothing to HolderStatus.
     */
    class ApicHolderInfo extends HolderStatus {

    }

    class ApicLoadResult extends DecodeResult {
        ApicLoadResult(boolean ok) {
            super(ok);
        }

        /**
         * Only logs; the slot bitmaps are freed in clearBusy() instead.
         */
        @Override
        public void release() {

            Log.d("APicAsyncHolder", "instantRecycleResource");
        }
    }

    /**
     * One half of the double buffer; frameIndex and delayMs are -1 while it holds no frame.
     */
    private class FrameSlot {
        FrameState state;
        int frameIndex;
        long delayMs;
        Bitmap bitmap;
    }


    /**
     * Frame order for loop types 0 to 2: type 1 repeats forever, type 2 plays repeatLimit passes,
     * and type 0 takes the file's default loop count in initLoop(), where 0 or less means forever.
     */
    private class SimpleLoopTool extends LoopTool {
        int loopCounter = 0;
        int frameTotal;
        int currentFrame = 0;
        int loopType = 0;
        int repeatLimit;

        SimpleLoopTool(int type, int times) {
            super();

            loopType = type;
            repeatLimit = times;
        }

        /**
         * Advances one frame and counts a pass each time it leaves the last frame. With 3 frames
         * and repeatLimit 2, the calls after frame 0 return 1, 2, 0, 1, 2 and then -1, so two full
         * passes play; for type 2 a limit of 0 returns -1 on the first call.
         */
        @Override
        int nextFrame() {
            int target = -1;
            switch (loopType) {
                case 0:
                    if (repeatLimit > 0) {
                        if (currentFrame == frameTotal-1) {
                            loopCounter ++;
                        }
                        if (loopCounter < repeatLimit) {
                            target = (currentFrame + 1) % frameTotal;
                        }

                    } else {
                        target = (currentFrame + 1) % frameTotal;
                    }
                    break;
                case 1:
                    target = (currentFrame + 1) % frameTotal;
                    break;
                case 2:
                    if (currentFrame == frameTotal-1) {
                        loopCounter ++;
                    }

                    if (loopCounter < repeatLimit) {
                        target = (currentFrame + 1) % frameTotal;
                    }
                    break;
            }
            currentFrame = target;
            return target;
        }

        @Override
        void initLoop(int count, int defaultLoop) {
            frameTotal = count;
            if (loopType == 0) {
                repeatLimit = defaultLoop;
            }
        }
    }

        /**
         * Loop type 3: loopInfo is a list of parts [repeat, start, end]. Frames play one by one
         * from 0; at a part's end playback jumps back to its start until the part has played
         * repeat times, or forever when repeat is 0 or less, then moves on.
         */
        private class PartLoopTool extends LoopTool {
        JSONArray loopInfo;
        int partIndex = 0;
        int currentFrame = 0;
        int frameCount;
        int partFrameStart = 0;
        int partFrameEnd = 0;
        int partRepeat = 0;
        int repeatCounter = 0;
        boolean failed = false;

        PartLoopTool(JSONArray info) {
            super();
            if (info == null) {
                Log.e("APicAsyncHolder", "PartLoopTool info is null.");
                failed = true;
            } else {
                loopInfo = info;
            }
        }

        /**
         * With 10 frames and parts [[2,3,5]] the calls return 1 to 5, then 3, 4, 5, then 6 to 9,
         * then -1. When a part is done, play goes on with the frame after the current one rather
         * than jumping to the next part's start, and once failed every call returns -1.
         */
        @Override
        int nextFrame() {
            int target = -1;
            if (failed) {
                return  target;
            }
            // Counts parts, not frames.
            int frameTotal = loopInfo.length();
            if (partIndex < frameTotal) {
                if (currentFrame < partFrameEnd) {
                    target = currentFrame + 1;
                } else if (partRepeat <= 0 || ++repeatCounter < partRepeat) { //跳回到起点
                    target = partFrameStart;
                } else { //负责下一循环
                    partIndex ++;
                    if (partIndex < frameTotal) {
                        loadPart();
                        repeatCounter = 0;
                        target = currentFrame + 1;
                    } else if (currentFrame < frameCount-1) {
                        target = currentFrame + 1;
                    }
                }
            } else if (currentFrame < frameCount-1) {
                target = currentFrame + 1;
            }

            // currentFrame keeps its last value when -1 is returned.
            if (target >= 0) {
                currentFrame = target;
            }
            return target;
        }


        @Override
        void initLoop(int count, int defaultLoop) {
            frameCount = count;
            boolean ok = loadPart();
            if (!ok) {
                Log.e("APicAsyncHolder", "PartLoopTool init loop info error." + loopInfo);
                failed = true;
            }
        }

        /**
         * Reads part partIndex into partRepeat, partFrameStart and partFrameEnd. A start or end
         * not below frameCount, or a malformed entry, marks the tool failed and resets every part
         * field.
         */
        private boolean loadPart() {
            boolean ok = false;
            try {
                JSONArray part = loopInfo.getJSONArray(partIndex);
                partRepeat = part.getInt(0);
                partFrameStart = part.getInt(1);
                partFrameEnd = part.getInt(2);
                if (partFrameStart < frameCount && partFrameEnd < frameCount) {
                    frameSequenceState.a(partFrameStart);
                    ok = true;
                } else {
                    Log.e("APicAsyncHolder", "data error, frame number out of size "+loopInfo.toString());
                    failed = true;
                    resetPart();
                }
            } catch (Exception e){
                failed = true;
                resetPart();
                Log.e("APicAsyncHolder", "get loop set error", e);
            }

            return ok;

        }

        /**
         * Returns to part 0 at frame 0 with no repeats counted.
         */
        void resetPart() {
            partIndex = 0;
            currentFrame = 0;
            partFrameStart = 0;
            partFrameEnd = 0;
            partRepeat = 0;
            repeatCounter = 0;
        }
    }

    /**
     * Source of frame order for the worker: initLoop() runs once the frame count is known, then
     * nextFrame() returns the next index to decode, or a negative value to stop.
     */
    private static abstract class LoopTool {

        abstract int nextFrame();

        abstract void initLoop(int count, int defaultLoopCount);

    }

    @Override
    public int fillInfo(int i, int[] values) {
        return 0;
    }

    /**
     * 可以重写
     */
    @Override
    protected HolderStatus createState() {
        shareInfo = new ApicHolderInfo();
        return shareInfo;
    }

    /**
     * 设置参数
     * @param type
     * @param loopInfo
     */
    public void setLoopInfo(int type, JSONArray loopInfo) {
        // Runs under frameLock so the worker, decode() and decodeFrame() never see a half-replaced
        // loop tool or slot set.
        synchronized(frameLock) {
            switch (type) {
            case 0:
            case 1:
            case 2:
                try {
                    // Types 0 to 2 read their repeat count from the first value of the first part;
                    // a missing or malformed entry returns with the old tool and state untouched.
                    JSONArray part = loopInfo.getJSONArray(0);
                    int count = part.getInt(0);
                    loopTool = new SimpleLoopTool(type, count);
                } catch (Exception e) {
                    Log.e("APicAsyncHolder", "loop info error", e);
                    return;
                }
                break;
                
            case 3:
                loopTool = new PartLoopTool(loopInfo);
                break;
            default:
                Log.e("APicAsyncHolder", "undefined loop type "+ type);
                return;
            }

            // Before decode() finishes, only the request is kept: state 3 makes decode() start the
            // worker itself with this tool.
            if (!decoded) {
                animState = 3;
                return;
            }

            // Restarts from frame 0: the shown slot is reset to delay -1 and frame 0 goes into the
            // hidden slot, so the next decodeFrame() swaps to it at once, as elapsed time is never
            // below -1.
            loopTool.initLoop(frameCount, frameSequence.getDefaultLoopCount());

            animDone.set(false);
            currentSlot = 0;
            resetSlots();
            FrameSlot other = otherSlot(currentSlot);
            boolean ok = decodeFrame(other, 0);
            if (ok) {
                // No worker runs in states 0 and 2, so a new one starts; it cannot enter its loop
                // until frameLock is released, by which time animState is already 1.
                if (animState == 2 || animState == 0) {
                    lastFrameTime = SystemClock.uptimeMillis();
                    startAnimThread();
                    frameLock.notifyAll();
                    animState = 1;
                } else {
                    // In states 1 and 3 no worker is started; only a redraw is posted for when
                    // frame 0 is due.
                    mainHandler.postDelayed(swapRunnable, other.delayMs + 1);
                }
                animStarted.set(true);
            } else {
                Log.e("APicAsyncHolder", "decode first frame failed");
                animState = 2;
            }
        }

    }

    /**
     * 如果有必要-设置自己的结果状态
     * @param result
     */
    @Override
    protected void applyResult(DecodeResult result) {
        // Counts both slot bitmaps against the shared usage tracker; clearBusy() subtracts the
        // same amount.
        for (int i = 0; i < frameSlots.length; i++) {
            if (frameSlots[i].bitmap != null) {
                tracker.addUsage(frameSlots[i].bitmap.getByteCount());
            }
        }
    }

    /**
     * 如果有必要-设置自得状态
     * @param Status
     */
    @Override
    protected void applyState(HolderStatus Status) {

    }

    /**
     *可以重写
     */
    @Override
    public boolean isActive() {
        // Returns false while busy is set; the manager only evicts holders for which this returns
        // true.
        return ! busy;
    }

    /**
     * 可以重写 返回资源大小
     */
    @Override
    public int getByteSize() {
        // Reports zero bytes, so the manager's usage report counts nothing for this holder.
        return 0;
    }

    /**
     * 可以重写，比如 有些holder 需要 清理，需要调用父类清空引用标记
     */
    @Override
    protected void clearBusy() {
        // The parent clears first; then both bitmaps are recycled and nulled and their bytes
        // returned to the tracker, with slots lacking a bitmap adding nothing.
        super.clearBusy();
        int size = 0;
        for (FrameSlot slot: frameSlots) {
            if (slot != null && slot.bitmap != null) {
                size += slot.bitmap.getByteCount();
                slot.bitmap.recycle();
                slot.bitmap = null;

            }
        }
        tracker.releaseUsage(size);
    }

    /**
     * 加载资源
     */
    @Override
    protected DecodeResult decode(){
        // Requires resolveSource() or downloadFile() to have set the local file.
        if (mLocalFile == null) {
            Log.e("APicAsyncHolder", "Error: local file not prepared");
            return new ApicLoadResult(false);
        }
        boolean ok = false;
        try {
            synchronized(frameLock) {
                // All of this runs under frameLock so a setLoopInfo() call cannot fall between
                // decoding and the animState check.
                FileInputStream frameIns = new FileInputStream(mLocalFile);
                try {
                    frameSequence = FrameSequence.decodeStream(frameIns);
                } finally {
                    // The stream is closed even if decoding throws.
                    frameIns.close();
                }
                frameSequenceState = frameSequence.createState();
                frameCount = frameSequence.getFrameCount();
                // Exactly one frame makes the image static; it is shown from slot 0 and no worker
                // starts.
                staticImage = frameCount == 1;
                allocateSlots(frameSequence.getWidth(), frameSequence.getHeight());
                currentSlot = 0;
                lastFrameTime = SystemClock.uptimeMillis();
                decoded = true;
                // Frame 0 goes into the shown slot here, unlike setLoopInfo(), which puts it in
                // the hidden one.
                ok = decodeFrame(frameSlots[currentSlot], 0);
                if (ok) {
                    if (!staticImage) {
                        // State 3 means loop settings arrived first, so playback starts now;
                        // otherwise state 0 waits for setLoopInfo().
                        if (animState == 3) {
                            if (loopTool != null) {
                                loopTool.initLoop(frameCount, frameSequence.getDefaultLoopCount());
                            }
                            startAnimThread();
                            animState = 1;
                            animStarted.set(true);
                        } else {
                            animState = 0;
                        }

                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including a missing or unreadable file, gives a failed result.
            Log.e("APicAsyncHolder", "local file error,mLocalFile:" + mLocalFile.getAbsolutePath(), e);
            return new ApicLoadResult(false);
        }
        return new ApicLoadResult(ok);
    }

    /**
     * 下载资源
     */
    @Override
    protected boolean downloadFile() {
        // On success the downloaded file becomes the local file and is marked for deletion if a
        // later frame decode hits an IOException.
        DownloadResult dr = new DownloadResult();
        download(sourceUrl, null, dr);
        if (dr.succeeded) {
            mLocalFile = dr.file;
            mLocalFileCached = true;
            return true;
        } else  {
            return false;
        }
    }

    /**
     * 解析资源
     */
    @Override
    protected boolean resolveSource() {
        mLocalFile = null;
        sourceUrl = resolveUrl(sourceUrl);
        if (sourceUrl.indexOf("file://") == 0) {
            mLocalFile = new File(sourceUrl.substring(7));
        }

        return mLocalFile == null;
    }

    /**
     * When the shown frame's delay has elapsed and the hidden slot is READY, swaps slots, marks
     * the old shown slot IDLE and wakes the worker to fill it. With lastFrameTime 1000 and delay
     * 100, a call at 1080 keeps the frame and one at 1105 swaps and sets lastFrameTime to 1105, so
     * a late call is not made up. Returns the shown slot's bitmap in every case.
     */
    public Bitmap decodeFrame() {
        if (!staticImage) {
            if (paused.get()) {
                Log.d("APicAsyncHolder", "static image or stopped "+ animState);
            } else {
                synchronized (frameLock) {
                    long now = SystemClock.uptimeMillis();
                    if (animState == 1) {
                        FrameSlot currentFrame = frameSlots[currentSlot];
                        if ( (now - lastFrameTime) >= currentFrame.delayMs) {
                            FrameSlot other = otherSlot(currentSlot);
                            if (other.state == FrameState.READY) {
                                lastFrameTime = now;
                                currentSlot = (currentSlot == 0) ? 1 : 0;
                                other = otherSlot(currentSlot);
                                other.state = FrameState.IDLE;
                                frameLock.notify();
                            }
                        }
                    }

                }
            }
        } else {
            Log.d("APicAsyncHolder", "static image or stopped "+ animState);
        }
        return frameSlots[currentSlot].bitmap;
    }

    /**
     * Returns true once after playback ended or was stopped, clearing the flag.
     */
    public boolean releaseShare() {
        if (animDone.get()) {
            animDone.set(false);
            return true;
        }
        return false;
    }

    /**
     * Returns true once after playback started, clearing the flag.
     */
    public boolean acquireSlot() {
        if (animStarted.get()) {
            animStarted.set(false);
            return true;
        }
        return false;
    }

    /**
     * Does nothing once stopped; otherwise sets state 2, raises animDone, asks for a redraw and
     * wakes the worker so it exits.
     */
    public void stopAnimation() {
        synchronized (frameLock) {
            if (animState != 2) {
                animState = 2;
                animDone.set(true);
                manager.requestSwap();
                Log.d("APicAsyncHolder", sourceUrl + " stop");
                frameLock.notifyAll();
            }
        }
    }

}
