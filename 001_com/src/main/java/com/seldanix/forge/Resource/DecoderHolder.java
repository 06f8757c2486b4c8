/*
 * Adds a download-then-decode pipeline on top of BaseHolder. start() creates the state and either
 * queues the decode directly or first downloads on a new thread. Each decode task runs on the pool
 * executor: it waits out a pause, then competes in acquireSlot for one of the share's free slots.
 * The winner decodes, stores the result through applyResult, sets status 1 (or 2 on failure) under
 * the state lock, asks the manager for a swap, and returns its slot. Cancellation is checked
 * before downloading, before and after decoding, and inside the slot wait loop.
 */
package com.seldanix.forge.Resource;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import app.media.DownloadManagerProxy;
import app.media.MediaLoader;

abstract public class DecoderHolder extends BaseHolder {

    DecoderHolder(AsyncResourceManager manager, int slot, int priority, AsyncResourceManager.WaterLineCounter tracker) {
        super(manager, slot, priority, tracker);
    }
    class DownloadResult {
        boolean succeeded = false;
        File file = null;
    }

    abstract protected boolean resolveSource();
    abstract protected void applyResult(DecodeResult result);


    /**
     * Only tags log lines, so that the start and end of each decode task can be matched.
     */
    private static int tokenCounter = 1;
    private void decodeFrame() {
        final int token = ++tokenCounter;
        postTask(() -> {
            Log.d("DecoderHolder", "decode task start token=" + token);
            awaitPool();
            boolean claimed = acquireSlot();
            if (!isCancelled() && claimed) {
                Log.d("DecoderHolder", "decode frame start token=" + token);

                // decode runs outside the state lock, so a long decode does not block cancel or
                // claimState. The cancelled flag is therefore read again afterwards, under the
                // lock.
                DecodeResult result = decode();
                synchronized (state) {
                    if (!state.cancelled) {
                        if (result.succeeded) {
                            applyResult(result);
                            state.status = 1;
                            manager.requestSwap();
                        }
                        else
                        {
                            state.status = 2;
                        }
                    }
                    else
                    {
                        // A result produced after cancellation is never applied, so its resources
                        // are freed here instead.
                        result.release();
                    }
                }
            }

            // Only a task that took a slot gives one back. A wait that ended by cancellation never
            // decremented available, so it must not increment it.
            if (claimed)
                releaseShare();
            Log.d("DecoderHolder", "decode task done token=" + token);
        });
    }


    /**
     * Blocks the calling thread inside load. The downloader field is assigned first so that
     * cancel() and setBudget() on other threads can reach the running transfer. The result is
     * marked successful only when getFile returns a file; otherwise it is left untouched.
     */
    protected void download(String source, String fileName, DecoderHolder.DownloadResult result) {
        downloader = new MediaLoader(listener);
        if (isCancelled())
            return;

        downloader.load(source, null, fileName, false, getBudget());
        File file =  downloader.getFile();
        if (file == null) {
            if (downloader.getStatus() == 3) {
                Log.e("DecoderHolder", "download failed " + source + " io exception");
            }
        } else {
            result.file = file;
            result.succeeded = true;
        }
    }


    abstract protected boolean downloadFile();

    abstract protected DecodeResult decode();

    private class SwapCandidate {
        DecoderHolder holder;
        int lastSwap = 0;
        SwapCandidate(DecoderHolder holder, int lastSwap) {
            this.holder = holder;
            this.lastSwap = lastSwap;
        }
    }

    /**
     * Decides which waiter may take a free slot. On its first attempt (cacheHit), a holder whose
     * budget equals the current swap count wins at once. Otherwise, when the swap count has moved
     * or the waiter list has changed, waiters are ranked by how far their budget lies behind the
     * swap count, and the nearest becomes share.current. The caller wins only if it is that
     * holder. Must be called holding the share monitor.
     */
    private boolean selectNext(boolean cacheHit, BaseHolder.HolderShare share) {

        int token = manager.getCurrentSwapCount();
        if (cacheHit && getBudget() == token)
            return true;

        if (token != share.swapCount || share.dirty) {
            ArrayList<SwapCandidate> ranking = new ArrayList<>();
            for (DecoderHolder holder : share.waiters) {
                ranking.add(new SwapCandidate(holder, holder.getBudget()));
            }

            int cursor = manager.getCurrentSwapCount();
            int minDist = -1;
            for (SwapCandidate candidate : ranking) {
                // distance behind the current swap count, which wraps at 512
                int dist = candidate.lastSwap > cursor ? 512 + cursor - candidate.lastSwap
                        : cursor - candidate.lastSwap;
                // Example with cursor 5: a waiter at 3 is 2 behind, and one at 510 is 512 + 5 -
                // 510 = 7 behind, so the first is chosen. On a tie the earlier waiter stays,
                // because only a strictly smaller distance replaces it.
                if (minDist < 0 || minDist > dist) {
                    minDist = dist;
                    share.current = candidate.holder;
                }
            }
            share.swapCount = cursor;
            share.dirty = false;
        }
        return this == share.current;
    }

    /**
     * notifyAll wakes every waiter in acquireSlot so they rerun selection. Only the chosen holder
     * can proceed, and the rest go back to waiting.
     */
    private void releaseShare() {
        BaseHolder.HolderShare share = manager.getHolderShare().getShare();
        synchronized (share)
        {
            share.available ++;
            share.notifyAll();
        }
    }

    /**
     * Registers as a waiter and marks the share dirty, then loops. It exits on cancel, and takes a
     * slot when one is free and selectNext picks this holder. Otherwise it waits up to 3 seconds
     * and retries, so cancellation and a moved swap count are rechecked even without a notify.
     * cacheHit is cleared after the first losing attempt with a free slot, so the budget shortcut
     * is tried only once.
     */
    private boolean acquireSlot() {
        BaseHolder.HolderShare share = manager.getHolderShare().getShare();
        synchronized (share)
        {
            share.waiters.add(this);
            share.dirty = true;

            boolean cacheHit = true;
            boolean claimed = false;
            do {
                if (isCancelled())
                    break;

                if (share.available > 0) {
                    if (selectNext(cacheHit, share)) {
                        share.available --;
                        // Clearing current means no other waiter can match this stale choice; the
                        // next selection re-ranks instead.
                        share.current = null;
                        claimed = true;
                        break;
                    }

                    cacheHit = false;
                }

                try {
                    share.wait(3000);
                } catch (InterruptedException e) {
                    Log.e("DecoderHolder", "Decode task taking interupted...");
                }
            } while (true);

            // Leaving the list, whether by claiming or by cancellation, marks the share dirty so
            // the remaining waiters are re-ranked without this holder.
            share.waiters.remove(this);
            share.dirty = true;
            return claimed;
        }
    }



    private MediaLoader downloader;
    private DownloadManagerProxy listener;

    public void setListener(DownloadManagerProxy listener) {
        this.listener = listener;
    }

    @Override
    public void setBudget(int budget) {
        super.setBudget(budget);

        // A running download also receives the new budget, through seek.
        if (downloader != null)
            downloader.seek(budget);
    }

    @Override
    public void cancel()
    {
        super.cancel();

        if (downloader != null)
            downloader.cancel();
    }


    @Override
    public void start()
    {
        state = createState();


        // resolveSource returning true means a download is needed, which goes through loadAsync;
        // otherwise the decode is queued at once.
        if (resolveSource())
            loadAsync();
        else
            decodeFrame();
    }

    // Downloads on a new thread, then queues the decode
    private void loadAsync()
    {
        // The download runs on its own thread, outside the two-thread executor, so downloads do
        // not occupy decode workers. On failure, status 2 is set and a swap is still requested so
        // the consumer can see the failure.
        new Thread(()-> {
            awaitPool();
            if (!isCancelled())
            {
                if (!downloadFile())
                {
                    synchronized (state) {
                        state.status = 2;
                    }
                    manager.requestSwap();
                }
                else
                {
                    decodeFrame();
                }
            }
        }).start();
    }
}
