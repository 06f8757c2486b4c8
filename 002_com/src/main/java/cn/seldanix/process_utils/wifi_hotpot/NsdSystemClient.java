package cn.seldanix.process_utils.wifi_hotpot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SeldaNix service discovery class. This class searches devices with the
 * specific keyword string at the start of the service name.
 */
@SuppressLint("NewApi")
public class NsdSystemClient {
  
  public static final String TAG = "NsdSystemClient";
  public Context mContext = null;
  public String mKeyMessage = null;
  public NsdManager mNsdManager = null;
  public NsdManager.ResolveListener mResolveListener = null;
  public NsdManager.DiscoveryListener mDiscoveryListener = null;
  public NsdListener mNsdListener = null;
  public boolean mDiscoveryStarted = false;
  /**
   * Created on the constructing thread, so the object must be built on a thread with a Looper;
   * queued resolves run there.
   */
  public Handler mHandler = new Handler();
  
  public LinkedList<NsdServiceInfo> mToResolveDeviceList =
      new LinkedList<NsdServiceInfo>();
  public ReentrantLock mToResolveDeviceLocker = new ReentrantLock();
  
  /**
   * callback interface for framework
   */
  public interface NsdListener {
    /**
     * This interface will be called when new device is discovered. 
     * @param ipAddress
     * @param deviceName
     */
    public abstract void foundDevice(String ipAddress, String deviceName);
    
    /**
     * This interface will be called when device is disappeared.
     * @param deviceName
     */
    public abstract void removeDevice(String deviceName);
  }
  
  /**
   * Constructor 
   * @param context the context, normally is the current Activity
   * @param keyMessage the keyword string in the service name to filter this devices
   * @param nsdListener the callback to handle new device or device lost
   */
  public NsdSystemClient(Context context, String keyMessage,
      NsdListener nsdListener) {
    mContext = context;
    mKeyMessage = keyMessage;
    mNsdListener = nsdListener;
    mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    initialDiscoveryListener();
    initializeResolveListener();
  }
  
  /** 
   * This function initialize the discover listener, the callback will be called
   * when a service is discovered 
   */
  private void initialDiscoveryListener() {
    mDiscoveryListener = new NsdManager.DiscoveryListener() {
      public void onDiscoveryStarted(String regType) {
        Log.d(TAG, "Service discovery started");
        mDiscoveryStarted = true;
      }
      public void onDiscoveryStopped(String discoveryType) {
        Log.d(TAG, "Discovery stopped: " + discoveryType);      
      }
      
      /**
       * Queues a found service whose name starts with the key message for
       * resolving; only one resolve runs at a time.
       */
      public void onServiceFound(NsdServiceInfo service) {
        final String discoveredDevice = service.getServiceName();
        Log.d(TAG, "Service discovery success msg=" + discoveredDevice);
        // Only names starting with mKeyMessage are tracked; a null key message would throw here.
        if (discoveredDevice.indexOf(mKeyMessage) == 0) {
          mToResolveDeviceLocker.lock();
          // The list head is the service being resolved now; the rest wait. A second resolve is
          // not started while one is pending.
          mToResolveDeviceList.addLast(service);
          // A size of 1 means no resolve was in flight, so this one starts at once; later arrivals
          // wait for resolveNextDevice.
          if (mToResolveDeviceList.size() == 1) {
            mNsdManager.resolveService(service, mResolveListener);
          }
          mToResolveDeviceLocker.unlock();
        }
      }

      public void onServiceLost(NsdServiceInfo service) {
        Log.e(TAG, "service lost" + service);
        final String targetMessage = service.getServiceName();
        if (targetMessage.indexOf(mKeyMessage) == 0) {
          // report lost device to user interface
          if (mNsdListener != null) {
            // Lost services are reported by name only, without resolving, and without removing
            // them from the pending list.
            mNsdListener.removeDevice(targetMessage);
          }
        }
      }

      public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        Log.e(TAG, "Discovery start failed: Error code:" + errorCode);
      }
      public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        Log.e(TAG, "Discovery stop failed: Error code:" + errorCode);
      }
    };
  }

  /** 
   * This function initialize the resolve listener, the callback will be called
   * when the IP address and port for the service could be resolved.
   */
  private void initializeResolveListener() {
    mResolveListener = new NsdManager.ResolveListener() {
      @Override
      public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.e(TAG, "Resolve failed name=" + serviceInfo.getServiceName()
            + " code=" + errorCode);
        // Failures still advance the queue, otherwise the head would block every later device.
        resolveNextDevice();
      }

      /**
       * This function will be called when a device is resolved.
       */
      @Override
      public void onServiceResolved(NsdServiceInfo serviceInfo) {
        Log.i(TAG, "Resolve Succeeded. ");
        // A resolve with no host is dropped, but the queue still moves on below.
        if ((mNsdListener != null) && (serviceInfo.getHost() != null)) {
          mNsdListener.foundDevice(serviceInfo.getHost().getHostAddress(),
              serviceInfo.getServiceName());
        } else {
          Log.e(TAG, "onServiceResolved(): resolved device not reported"
              + " name=" + serviceInfo.getServiceName());
        }
        // move on to the next to-resolve device
        resolveNextDevice();
      }
    };
  }
  
  /**
   * Thread-safely remove the current device from 
   * waiting list, and get the first device in the 
   * next list. 
   */
  private void resolveNextDevice() {
    mToResolveDeviceLocker.lock();
    // Removes the head that just finished; this relies on every resolve callback matching the
    // current head.
    mToResolveDeviceList.removeFirst();
    if (mToResolveDeviceList.size() > 0) {
      // we have more device to-resolve
      final NsdServiceInfo nextInfo
          = mToResolveDeviceList.getFirst();
      // start the next resolve on the handler's thread
      mHandler.post(new Runnable() {
        @Override
        public void run() {
          mNsdManager.resolveService(nextInfo,
              mResolveListener);
        }
      });
    }
    mToResolveDeviceLocker.unlock();
  }

  /**
   * Just start to discovery the devices.
   */
  public void discoverDevices() {
    // mDiscoveryStarted is only set by the async onDiscoveryStarted callback, so two quick calls
    // can both start discovery.
    if (mDiscoveryStarted) {
      Log.i(TAG, "stopDiscover(): already started");
      return;
    }
    // The type must match the "_http._udp." type registered by NsdSystemService.
    mNsdManager.discoverServices("_http._udp", NsdManager.PROTOCOL_DNS_SD,
        mDiscoveryListener);
  }

  public void stopDiscover() {
    if (!mDiscoveryStarted) {
      Log.i(TAG, "stopDiscover(): already stopped");
      return;
    }
    mNsdManager.stopServiceDiscovery(mDiscoveryListener);
    // Cleared immediately, before the system confirms the stop.
    mDiscoveryStarted = false;
  }
}
