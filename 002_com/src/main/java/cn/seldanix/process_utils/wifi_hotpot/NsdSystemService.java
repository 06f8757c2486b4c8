package cn.seldanix.process_utils.wifi_hotpot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Registers a SeldaNix service under the given name with NsdManager.
 */
@SuppressLint("NewApi")
public class NsdSystemService {
  public static final String TAG = "NsdSystemService";
  public Context mContext = null;
  public String mCastMessage = null;
  public NsdManager mNsdManager = null;
  public boolean mServiceStarted = false;
  public NsdManager.RegistrationListener mRegistrationListener;

  /**
   * Constructor 
   * @param context indicate the context, normally it is from the Activity
   * @param castMessage indicate the service name
   */
  public NsdSystemService(Context context, String castMessage) {
    mContext = context;
    mCastMessage = castMessage;
    mNsdManager = (NsdManager)mContext.getSystemService(Context.NSD_SERVICE);
    initializeRegistrationListener();
  }
  
  /**
   * This initialize the registration listener which is the 
   * native call-back when service registration
   * finished.
   */
  private void initializeRegistrationListener() {
    mRegistrationListener = new NsdManager.RegistrationListener() {
      @Override
      public void onRegistrationFailed(NsdServiceInfo serviceInfo,
          int errorCode) {
        Log.i(TAG, "onRegistrationFailed(): serviceName="
            + serviceInfo.getServiceName());
        mServiceStarted = false;
      }
      @Override
      public void onServiceRegistered(NsdServiceInfo serviceInfo) {
        Log.i(TAG, "onServiceRegistered(): serviceName="
            + serviceInfo.getServiceName());
      }
      @Override
      public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        Log.i(TAG, "onServiceUnregistered(): serviceName="
            + serviceInfo.getServiceName());  
      }
      @Override
      public void onUnregistrationFailed(NsdServiceInfo serviceInfo,
          int errorCode) {
        Log.i(TAG, "onUnregistrationFailed(): serviceName="
            + serviceInfo.getServiceName());
      }
    };
  }

  /** 
   * This function will register this service to Android native NsdManager, system
   * will call the mRegistrationListener callbacks when operation
   * completed.
   */
  private void addRegistration() {
    NsdServiceInfo serviceInfo = new NsdServiceInfo();
    serviceInfo.setServiceName(mCastMessage);
    // Must match the type NsdSystemClient discovers; clients filter by name prefix on top of this.
    serviceInfo.setServiceType("_http._udp.");
    int localPort;
    try {
      // Binding port 0 picks a free port only to advertise it; the socket is never closed or used,
      // so the port stays held.
      ServerSocket ss = new ServerSocket(0);
      localPort = ss.getLocalPort();
    } catch (IOException ioe) {
      Log.e(TAG, "addRegistration(): new ServerSocket failed");
      // A fixed fallback port is advertised if no free port can be bound.
      localPort = 1025;
    }
    serviceInfo.setPort(localPort);
    
    mNsdManager.registerService(serviceInfo,
        NsdManager.PROTOCOL_DNS_SD, mRegistrationListener);
  }

  /**
   * Unregister the current service.
   */
  private void removeRegistration() {
    mNsdManager.unregisterService(mRegistrationListener);
  }
  
  public void disableService() {
    if (!mServiceStarted) {
      Log.i(TAG, "disableService(): already disabled");
      return;
    }
    removeRegistration();
    // Set false without waiting for onServiceUnregistered; the listener only logs results.
    mServiceStarted = false;
    Log.i(TAG, "disableService(): service disabled");
  }
  
  public void enableService() {
    if (mServiceStarted) {
      Log.i(TAG, "enableService(): already enabled");
      return;
    } 
    addRegistration();
    // Marked enabled now; onRegistrationFailed clears it if registration later fails.
    mServiceStarted = true;
    Log.i(TAG, "enableService(): service enabled");
  }
}
