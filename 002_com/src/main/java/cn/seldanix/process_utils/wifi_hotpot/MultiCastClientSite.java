package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;

/**
 * The client site (receiver of multi-cast message) of SeldaNix service.
 * <p>
 * The multi-cast message is required to be started with "SeldaNix"<br>
 * Example: SeldaNix:127.0.0.1
 */
public class MultiCastClientSite {
  public static final String TAG = "MultiCastClientSite";
  public Context mContext;
  public MultiCastClientListener mMultiCastClientListener = null;
  public WifiManager.MulticastLock mMulticastLock;
  public boolean mIsRunning = false;
  public int mRunningToken = 0;
  public Thread mCurrentThread = null;
  
  /**
   * the interface for asynchronously message transfer 
   */
  public interface MultiCastClientListener {
    public abstract void onMultiCastMessage(String senderIp, String message);
  }

  /**
   * we need the android app context
   * 
   * @param context
   */
  public MultiCastClientSite(Context context) {
    mContext = context;
    // The multicast lock is acquired once here and never released in this class; without it the
    // Wi-Fi stack may drop multicast packets addressed to this device.
    AllowMulticast();
  }

  /**
   * we need allow the multi-cast to work from the cell phone
   */
  private void AllowMulticast() {
    WifiManager wifiManager =
        (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    mMulticastLock = wifiManager.createMulticastLock("multicast.SeldaNixReceiver");
    mMulticastLock.acquire();
  }

  /**
   * whether it is still running or not
   */
  public boolean isRunning() {
    return mIsRunning;
  }

  /**
   * this method will restart the client site
   */
  public void restart() {
    stop();
    start();
  }

  /**
   * set the callback listener
   * 
   * @param listener
   */
  public void setListener(MultiCastClientListener listener) {
    mMultiCastClientListener = listener; 
  }

  /**
   * start the client site
   */
  public void start() {
    if (mIsRunning) {
      Log.i(TAG, " still has running thread");
      return;
    }
    mIsRunning = true;
    // Each start captures the current token; stop() bumps it, so a loop from an earlier start
    // exits even if a later start has set mIsRunning back to true.
    final int token = mRunningToken;
    mCurrentThread = new Thread(new Runnable() {
      @Override
      public void run() {
        // Datagrams longer than 4096 bytes are truncated to this buffer.
        byte message[] = new byte[4096];
        MulticastSocket socket = null;
        try {
          InetAddress group = InetAddress.getByName("233.0.0.135");
          DatagramPacket packet =
              new DatagramPacket(message, message.length, group, 6312);
          // Group and port must match CAST_GROUP_NAME and CAST_PORT in MultiCastServerSite, or no
          // messages arrive.
          socket = new MulticastSocket(6312);
          // setLoopbackMode(true) asks to disable loopback, so packets this socket itself sends
          // are not wanted back.
          socket.setLoopbackMode(true);
          socket.joinGroup(group);
          // set client socket timeout as 200ms, so the running flag and
          // token are checked at least once every 200ms
          socket.setSoTimeout(200);
          while (mIsRunning && (token == mRunningToken)) {
            try {
              socket.receive(packet);
              // getLength() is the size of the latest datagram; the packet is reused, and receive
              // resets its length to the buffer size on each call.
              String msg = new String(packet.getData(), 0, packet.getLength());
              Log.i(TAG, "Get data:" + msg + " from IP:"
                  + packet.getAddress().getHostAddress());
              // The listener is invoked on this receiver thread, not the caller's thread.
              if ((msg.indexOf("SeldaNix") == 0)
                  && (mMultiCastClientListener != null)) {
                final String targetIp = packet.getAddress().getHostAddress();
                // strip the "SeldaNix:" prefix
                final String pairMessage = msg.substring(Math.min(9, msg.length()));
                mMultiCastClientListener.onMultiCastMessage(targetIp, pairMessage);
              }
            } catch (InterruptedIOException e) {
              // receive timed out, check the running state again
            }
          }
          // Reached only on a clean exit; the socket is closed below on every path.
          socket.leaveGroup(group);
        } catch (UnknownHostException e) {
          Log.e(TAG, "GetData UnknownHostException error");
        } catch (IOException e) {
          Log.e(TAG, "GetData IOException error");
        } finally {
          if (socket != null) {
            socket.close();
          }
          if (token == mRunningToken) {
            mIsRunning = false;
          }
        }
      }
    });
    mCurrentThread.start();
  }

  /**
   * stop the client site
   */
  public void stop() {
    // Only flags are changed; the thread notices within about 200ms, so a restart can briefly
    // overlap the old thread on the same port.
    mIsRunning = false;
    mRunningToken = mRunningToken + 1;
  }
}
