package cn.seldanix.process_utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Scans the address range [start, end] with a pool of threads and hands each host that answers to
 * ActivityDiscovery.addHost on the main thread.
 */
public class DefaultDiscovery extends AsyncTask<Void, HostBean, Void> {
    public static final String TAG = "DefaultDiscovery";
    public static final int THREADS = 10;
    public static final int TIMEOUT = 500; // ms per host

    public final ActivityDiscovery mDiscover;
    public long ip;
    public long start;
    public long end;
    public ExecutorService mPool;

    public DefaultDiscovery(ActivityDiscovery discover) {
        mDiscover = discover;
    }

    /**
     * @param ip this device's address (scanned like the others)
     */
    public void setNetwork(long ip, long start, long end) {
        this.ip = ip;
        this.start = start;
        this.end = end;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mPool = Executors.newFixedThreadPool(THREADS);
        try {
            // Queues one task per address, with start and end both included. Cancelling stops the
            // queueing, but tasks already queued still run unless shutdownExecutor is called.
            for (long i = start; i <= end && !isCancelled(); i++) {
                final String address = NetInfo.getIpFromLongUnsigned(i);
                mPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (InetAddress.getByName(address).isReachable(TIMEOUT)) {
                                HostBean host = new HostBean();
                                host.ipAddress = address;
                                // Called from a pool thread. AsyncTask delivers each host to
                                // onProgressUpdate on the main thread.
                                publishProgress(host);
                            }
                        } catch (IOException e) {
                            Log.d(TAG, "no answer from " + address);
                        }
                    }
                });
            }
            mPool.shutdown();
            // Waits at most as long as every address timing out one after another, plus 1 s. For
            // example, 254 addresses give 128,000 ms. Tasks still running when the wait ends are
            // not cancelled.
            mPool.awaitTermination((end - start + 1) * TIMEOUT + 1000, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException | InterruptedException e) {
            Log.i(TAG, "scan stopped");
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(HostBean... hosts) {
        // Hosts that arrive after cancel are dropped.
        if (!isCancelled()) {
            mDiscover.addHost(hosts[0]);
        }
    }

    public void shutdownExecutor() {
        if (mPool != null) {
            mPool.shutdownNow();
        }
    }
}
