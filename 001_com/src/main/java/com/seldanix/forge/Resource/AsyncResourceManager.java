/*
 * Takes resource requests and commands keyed by holder id, creates the matching holder type and
 * keeps it in a map until it is removed, found stale or the manager is destroyed.
 * RequestResource(), GetResourceInfo() and the remove calls store the caller's swap count and pass
 * it to the download manager, and staleness compares each holder's recorded priority and budget
 * against that count. All holders share one WaterLineCounter, and new requests evict stale holders
 * only while usage is above its water line. Init() must run first, since it fetches the host
 * canvas, download manager and worker pool that the rest relies on.
 */
package com.seldanix.forge.Resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.media.DownloadManagerProxy;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.SynchronizedInt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  资源加载管理类
 */
public class AsyncResourceManager {

    public static final String TAG = "AsyncResourceManager";
    private long nativeHandle;
    private ForgeCanvas host;
    private Context context;
    private DownloadManagerProxy downloadManager;
    /**
     * Worker pool shared by all holders; paused and resumed together with the host.
     */
    private BaseHolder.WorkerPool holderShare;
    private Map<Integer, BaseHolder> holders = new HashMap<>();
    /**
     * Id of the most recent create request; lookups for larger ids are answered as not yet known.
     */
    private int lastHolderId = 0;
    /**
     * Current swap count, compared with wraparound at 512 in isHolderStale().
     */
    private SynchronizedInt swapCounter =  new SynchronizedInt(0);
    /**
     * Byte counter passed to every holder; its water line has no effect until
     * SetHolderCacheWaterLine() sets a positive value.
     */
    private WaterLineCounter holderCacheCounter = new WaterLineCounter() ;


    /**
     * Unpauses the pool now, then mirrors the host's paused flag onto it.
     */
    private void registerSwapListener() {
        holderShare.setPaused(false);

        host.addListener(TAG, (paused) -> holderShare.setPaused(paused));
    }

    /**
     * Cancels every holder before clearing the map, then destroys the shared pool.
     */
    private void releaseAll() {
        for ( BaseHolder holder : holders.values() ) {
            holder.cancel();
        }
        holders.clear();
        BaseHolder.destroyPool(holderShare);
    }

    /**
     * rawInfo holds id, type, width, etcSize and the swap count; paths holds the main and mid
     * paths. Types 0 and 2 make image holders and take a target size when extras has exactly two
     * values; 1, 3 and 5 make Etc1, animated and file holders.
     */
    private void createHolder(int[] rawInfo, String[] paths, int[] extras) {
        int holderId = rawInfo[0];
        int type = rawInfo[1];
        int width = rawInfo[2];
        int etcSize = rawInfo[3];
        int swapCount = rawInfo[4];
        String mainPath = paths[0];
        String midPath = paths[1];
        BaseHolder holder = null;
        switch (type) {
        case 0:
        case 2:
            DecoderHolder imgHolder = new ImageHolder(this, holderId, swapCount, mainPath, midPath, width, holderCacheCounter);
            holder = imgHolder;
            if (extras.length == 2) {
                ImageHolder ih = (ImageHolder) imgHolder;
                ih.setTargetWidth(extras[0], extras[1]);
            }
            break;
        case 4: // tile
            // Tile holders reuse the image holder whose id is extras[0], and none is made if it is
            // gone. A tile holder is registered and started here and returns early, so it gets no
            // download listener.
            ImageHolder tileHolder = (ImageHolder) holders.get(extras[0]);
            if (tileHolder != null) {
                holder = new ImageTileHolder(this, holderId, swapCount, tileHolder, extras, width, holderCacheCounter);
                holders.put(holderId, holder);
                lastHolderId = holderId;
                holder.start();
                return;
            } else {
                Log.e(TAG, "FATAL: Decoder Holder Expired");
            }
            break;
        case 1:
            holder = new Etc1Holder(this, holderId, swapCount, mainPath, holderCacheCounter);
            break;
        case 3:
            holder = new ApicAnimHolder(this, mainPath, holderId, swapCount, holderCacheCounter);
            break;
        case 5:
            holder = new FileHolder(this, holderId, swapCount, mainPath, midPath, holderCacheCounter);
            break;
        default:
            Log.e(TAG, "type is error, type:" + type);
            break;
        }

        if (holder instanceof DecoderHolder) {
            DecoderHolder dh = (DecoderHolder) holder;
            dh.setListener(downloadManager);
        }

        // lastHolderId advances even when nothing was created, so later lookups for this id get
        // the not-found answers.
        if (holder == null) {
            lastHolderId = holderId;
            return;
        }
        holders.put(holderId, holder);
        lastHolderId = holderId;
        holder.start();
    }

    private void removeHolder(int holderId) {
        if (holders.containsKey(holderId)) {
            holders.get(holderId).cancel();
            holders.remove(holderId);
        }
    }

    /**
     * True when targetSwap lies more than jitter counts behind the current swap count. Counts wrap
     * at 512: with current 2 and target 510 the current is taken as 514, and 514 - 3 = 511 > 510,
     * so the holder is stale; with current 103 and target 100, 100 > 100 fails, so it is kept.
     */
    private boolean isHolderStale(int targetSwap, int jitter) {
        int currentSwap = swapCounter.getValue();
        // a target above the current count was recorded before the counter wrapped
        if (targetSwap > currentSwap) {
            currentSwap += 512;
        }
        return currentSwap - jitter > targetSwap;
    }

    /**
     * A holder is stale only when both its priority and its budget are more than 3 counts old.
     * Holders are collected first and removed afterwards, since removing from the map while
     * iterating its values would throw ConcurrentModificationException.
     */
    private void releaseStaleHolders() {
        ArrayList<BaseHolder> stale = new ArrayList<>();

        for ( BaseHolder holder : holders.values() ) {
            if (holder == null) {
                continue;
            }

            if (! isHolderStale(holder.getPriority(), 3) ) {
                continue;
            }

            if (! isHolderStale(holder.getBudget(), 3) ) {
                continue;
            }

            stale.add(holder);
        }

        for ( BaseHolder holder : stale ) {
            // Holders whose isActive() is false are kept; the check and the removal both run while
            // holding the holder's monitor.
            synchronized (holder) {
                if ( ! holder.isActive() ) {
                    continue;
                }
                holder.cancel();
                holders.remove(holder.slot);
            }
        }
    }

    /**
     * Keeps the download manager's sequence in step with the swap count.
     */
    private void updateSwapCount(int newCount) {
        swapCounter.setValue(newCount);
        downloadManager.updateSequence(newCount);
    }

    /**
     * Evicts only while tracked usage exceeds a positive water line.
     */
    private void trimHolders() {
        if (! holderCacheCounter.isOverWaterLine() ) {
            return;
        }
        releaseStaleHolders();
    }

    public void Destroyed() {
        releaseAll();
    }

    /**
     * Only animated holders take commands. Play parses a JSON object whose LT is the loop type and
     * LI the loop list handed to setLoopInfo(); Stop ends playback, and parse errors are logged
     * and ignored.
     */
    public void ExecuteCommand(int holderId, int command, String payload) {
        if ( holderId > lastHolderId) {
            return ;
        }
        BaseHolder holder = holders.get(holderId);
        if ( holder == null || holder.getClass() != ApicAnimHolder.class) {
            return ;
        }

        ApicAnimHolder apicHolder = (ApicAnimHolder) holder;
        switch(command) {
        case 0: // Play
            if ( payload == null || payload.isEmpty()) {
                Log.e(TAG, "apic params is empty");
                return;
            }
            try {
                JSONObject def = new JSONObject(payload);
                int type = def.getInt("LT");
                apicHolder.setLoopInfo(type, def.getJSONArray("LI"));
            } catch (Exception e) {
                Log.e(TAG, "apic play params error", e);
            }
            break;
        case 1: // Stop
            apicHolder.stopAnimation();
            break;
        default:
            Log.e(TAG, "ExecuteCommand: undefined command "+ command);
            break;
        }
    }

    /**
     * Returns 0 for unknown ids, otherwise the holder's own answer.
     */
    public int GetDetailInfo(int holderId, int key, int[] values) {
        if ( holderId > lastHolderId) {
            return 0;
        }
        BaseHolder holder = holders.get(holderId);
        if ( holder == null) {
            return 0;
        }
        return holder.fillInfo(key, values);
    }

    /**
     * Code 0 asks whether the animation started and code 1 whether it ended since last asked,
     * answering 1 or 0 and clearing the flag; any other code, a non-animated holder or an unknown
     * id gives -1.
     */
    public int GetHolderInfo(int holderId, int infoId, int code) {
        BaseHolder holder = holders.get(holderId);
        if (holder == null) {
            return -1;
        }

        switch (code) {
        case 0: {
            if ( holder.getClass() != ApicAnimHolder.class ) {
                break;
            }
            ApicAnimHolder ah = (ApicAnimHolder) holder;
            return ah.acquireSlot() ? 1 : 0;
        }
        case 1: {
            if ( holder.getClass() != ApicAnimHolder.class ) {
                break;
            }
            ApicAnimHolder ah = (ApicAnimHolder) holder;
            return ah.releaseShare() ? 1 : 0;
        }
        }
        return -1;

    }

    /**
     * Answers 0 for ids beyond lastHolderId, 4 for ids not in the map, else the holder's
     * claimState(). Field 1 stores the swap count as the holder's budget and field 2 as its
     * priority, the two values the staleness check later compares.
     */
    public int GetResourceInfo(int holderId, int swapCount, int field) {
        updateSwapCount(swapCount);

        if ( holderId > lastHolderId) {
            return 0;
        }

        BaseHolder holder = holders.get(holderId);
        if ( holder == null) {
            return 4;
        }

        switch(field)  {
        case 1:
            holder.setBudget(swapCount);
            break;
        case 2:
            holder.setPriority(swapCount);
            break;
        default:
            break;
        }

        return holder.claimState();
    }

    /**
     * 初始化
     * @param nativeHandler
     */
    public void Init(long nativeHandler, int unused) {
        // Everything below depends on the host found from the native handle.
        nativeHandle = nativeHandler;
        host = HandleRegistry.getByHandleAs(nativeHandler, ForgeCanvas.class);
        context = host.getContext();
        downloadManager = host.getDownloadManager();
        holderShare = BaseHolder.createPool();

        registerSwapListener();
    }

    public boolean IsBaseUrlLocal() {
        return host.isAbsolutePath();
    }

    /**
     * Lists holders whose claimState() is not 0 with their byte sizes, colored red above 999999
     * bytes, blue above 99999 and black otherwise, and sends the JSON as render event 3 only when
     * at least one holder is listed.
     */
    public void PrintResourcesUsage() {

        synchronized (holders) {
            JSONObject root = new JSONObject();
            try {
                JSONArray data = new JSONArray();
                JSONArray entries = new JSONArray();
                int aggregate = 0;
                for ( BaseHolder h : holders.values() ) {
                    if (h.claimState() == 0) {
                        continue;
                    }
                    JSONObject entry = new JSONObject();
                    entry.put("Info", h.getKey());
                    int used = h.getByteSize();
                    aggregate += used;
                    String style = "";
                    if (used > 999999) {
                        style = "color:#ff0000";
                    } else if (used > 99999) {
                        style = "color:#0000ff";
                    } else {
                        style = "color:#000000";
                    }
                    entry.put("Color", style);
                    entries.put(entry);
                }

                if ( entries.length() > 0 ) {
                    root.put("TmId", "所有暂时未用资源");
                    root.put("TextInfoList", entries);
                    root.put("TotalSize", aggregate);

                    data.put(root);

                    NativeBridge.PlatformSendRenderEvent(nativeHandle, 3, data.toString());

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Records the swap count, then cancels and drops the holder if present.
     */
    public void RemoveResource(int holderId, int budget) {
        updateSwapCount(budget);

        removeHolder(holderId);
    }

    /**
     * Unlike RequestResource(), evicts stale holders whatever the water line.
     */
    public void RemoveResourcesBySwapCount(int frame) {
        updateSwapCount(frame);

        releaseStaleHolders();
    }

    /**
     * 请求加载资源
     */
    public void RequestResource(int[] rawInfo, String[] paths, int[] extras) {
        int holderId = rawInfo[0]; // slot
        int swap = rawInfo[4]; // swap

        // Trimming runs before the new swap count is stored, so staleness is judged against the
        // count from the previous call.
        trimHolders();

        updateSwapCount(swap);

        createHolder(rawInfo, paths, extras);
    }

    public void SetHolderCacheWaterLine(int size) {
        // A value of 0 or less turns off eviction on requests.
        holderCacheCounter.setWaterLine(size);
    }

    public Bitmap UploadToAPicTexture(int holderId, int frameIndex, int loopType) {
        // The id must name a live animated holder; the call returns its shown frame, advancing it
        // when due.
        ApicAnimHolder holder = (ApicAnimHolder) holders.get(holderId);
        holder.markBusy();
        return holder.decodeFrame();
    }

    /**
     * 获取图片转换成Bitmap内容
     * @param holderId
     * @return
     */
    public Bitmap UploadToTexture(int holderId) {
        // The id must name a live ImageHolder; the Etc1 and tile uploads below follow the same
        // pattern with their own holder types.
        ImageHolder holder = (ImageHolder) holders.get(holderId);
        holder.markBusy();
        return holder.decodeFrame();
    }

    public byte[] UploadToEtcTexture(int holderId) {
        Etc1Holder holder = (Etc1Holder) holders.get(holderId);
        holder.markBusy();
        return holder.decodeFrame();
    }

    public Bitmap UploadToTileTexture(int holderId, int tileOffset, int i2) {
        ImageTileHolder holder = (ImageTileHolder) holders.get(holderId);
        holder.markBusy();
        return holder.getBitmap(tileOffset);
    }

    /**
     * Byte counter shared by holders; a water line of 0 or less is never exceeded.
     */
    public static class WaterLineCounter {
        private int waterLine = -1;
        private int usedSize = 0;

        public void addUsage(int size) {
            usedSize += size;
        }

        public boolean isOverWaterLine() {
            return (waterLine > 0)  && (usedSize > waterLine);
        }

        public void releaseUsage(int amount) {
            usedSize -= amount;
            // Releasing more than was added leaves usage at 0 instead of going negative.
            if (usedSize < 0) {
                usedSize = 0;
            }
        }

        public void setWaterLine(int newline) {
            waterLine = newline;
        }
    }

    public Context getContext() {
        return context;
    }

    public int getCurrentSwapCount() {
        return swapCounter.getValue();
    }

    public BaseHolder.WorkerPool getHolderShare() {
        return holderShare;
    }

    public String getRelativePath() {
        return host.getRelativePath();
    }

    /**
     * Asks the host to render again; animated holders call it when a frame is due or playback
     * ends.
     */
    public void requestSwap() {
        host.requestRender();
    }
}
