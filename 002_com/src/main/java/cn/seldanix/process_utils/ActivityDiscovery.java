package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for discovery activity.
 */
public class ActivityDiscovery {

    public final String TAG = "ActivityDiscovery";
    public static LayoutInflater mInflater;
    public static final long VIBRATE = 250;

    // Menu entries
    public static final int MENU_SCAN_SINGLE = 0;
    public static final int MENU_OPTIONS = MENU_SCAN_SINGLE+1;
    public static final int MENU_HELP = MENU_OPTIONS+1;
    public static final int MENU_EXPORT = MENU_HELP+1;

    public int currentNetwork = 0;
    public long network_ip = 0;
    public long network_start = 0;
    public long network_end = 0;
    public NetInfo net = null;
    public static final int SCAN_PORT_RESULT = 1;
    public List<HostBean> hosts = null;

    public DefaultDiscovery mDiscoveryTask = null;

    public IpScanListener mListener =null;

    /**
     * Initializes the network info used by the scanner
     */
    public ActivityDiscovery (Context c,IpScanListener listener) {
        mListener = listener;
        net = new NetInfo(c);
        setInfo();
    }

    /**
     * Initializes the list of hosts
     */
    private void initList() {
        hosts = new ArrayList<HostBean>();
    }

    /**
     * Adds a host to the list and notifies the listener
     * @param bean an HostBean object
     */
    public void addHost(HostBean bean) {
        Log.d(TAG,"dev:host="+bean.hostname);
        // The position is the index the host gets in the list, so positions stay equal to list
        // order.
        bean.position = hosts.size();
        hosts.add(bean);
        if(mListener != null){
            mListener.onIpScanned(bean.ipAddress);
        }
    }

    /**
     * Cancel current specified network scanner tasks
     */
    public void cancelTasks() {
        if (mDiscoveryTask != null) {
            mDiscoveryTask.shutdownExecutor();
            // The executor is shut down before the task is cancelled, and the field is cleared so
            // a second call does nothing.
            mDiscoveryTask.cancel(true);
            mDiscoveryTask = null;
        }
    }

    /**
     * Recalculates the host range when the network info has changed
     */
    public void setInfo() {
        // The range is recomputed and running tasks are cancelled only when the NetInfo hash
        // differs from the last one seen.
        if (currentNetwork != net.hashCode()) {
            Log.i(TAG, "Network info has changed");
            currentNetwork = net.hashCode();
            cancelTasks();
            // Calculate network hosts range
            network_ip = NetInfo.getUnsignedLongFromIp(net.ip);
            // The prefix is forced to 24 here, so the /31 and /32 branch below is never taken.
            net.cidr = 24;// only assume cidr to be 24
            int shift = (32 - net.cidr);
            if (net.cidr < 31) {
                network_start = (network_ip >> shift << shift) + 1;
                network_end = (network_start | ((1 << shift) - 1)) - 1;
            } else {
                network_start = (network_ip >> shift << shift);
                network_end = (network_start | ((1 << shift) - 1));
            }
        }
    }

    /**
     * Starts discovering the current network
     */
    public void startDiscovering() {
        Log.i(TAG, "dev:startDiscovering(),ip=" + network_ip+",start="+network_start+",end="+network_end);
        cancelTasks();
        initList();
        mDiscoveryTask = new DefaultDiscovery(this);
        mDiscoveryTask.setNetwork(network_ip, network_start, network_end);
        mDiscoveryTask.execute();
    }

    public void stopDiscovering() {
        Log.i(TAG, "dev:stopDiscovering()");

        cancelTasks();
    }

    public interface IpScanListener{
        public void onIpScanned(String ip);
    }

}
