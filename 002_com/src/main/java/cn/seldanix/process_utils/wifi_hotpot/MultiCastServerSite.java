package cn.seldanix.process_utils.wifi_hotpot;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.process_utils.SystemInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * The server site (cast sender) of SeldaNix service.
 * <p>
 * The multi-cast message is required to be started with "SeldaNix"<br>
 * Example: SeldaNix:127.0.0.1
 */
public class MultiCastServerSite {
  /*
   * Note: multi-cast message is required to be started with "SeldaNix" Example:
   * SeldaNix:127.0.0.1
   */
  public static final String TAG = "MultiCastServerSite";
  public Context mContext;
  public Boolean mIsRunning = false;
  public int mRunningToken = 0; // token for indicating stop
  /**
   * Sleep ticks between sends; must be at least 1, since zero makes index % 0 throw
   * ArithmeticException on the casting thread.
   */
  public int mTimeInterval = 8; // 8 * 200ms = 1.6s
  public Thread mCurrentThread;
  public MultiCastServerDelegate mMultiCastServerDelegate;
  
  public static final String CAST_GROUP_NAME = "233.0.0.135";
  public static final int CAST_PORT = 6312;
  public static final String PAIR_MESSAGE = "SeldaNix";
  public String mLocalIpAddress = "0.0.0.0"; // default IP
  

  /**
   * callback interface for framework
   */
  public interface MultiCastServerDelegate {
    /**
     * get the message to be cast. If returned null, the message would not be
     * broadcasted.
     */
    public abstract String getCastingMessage();
  }

  /**
   * Constructor for MultiCastServerSite.
   * @param context android app context
   * @param delegate the call back for other framework
   */
  public MultiCastServerSite(Context context, MultiCastServerDelegate delegate) {
    mContext = context;
    mMultiCastServerDelegate = delegate;
  }
  
  public String getLocalIpAddr() {
    return mLocalIpAddress;
  }

  /**
   * @return whether still sending broadcast-message or not
   */
  public boolean isRunning() {
    return mIsRunning;
  }

  /**
   * re-start the casting site
   */
  public void restart() {
    stop();
    start();
  }

  /**
   * set the time interval for casting the message, each interval is
   * 200ms. This function should only be called before the service is
   * started or after the service is restarted.
   * 
   * @param timeInterval
   */
  public void setCastingInterval(int timeInterval) {
    mTimeInterval = timeInterval;
  }

  /**
   * start the casting site
   */
  public void start() {
    if (mMultiCastServerDelegate == null) {
      Log.e(TAG, "start(): Delegate is null");
      return;
    }
    if (mIsRunning) {
      return;
    }
    mIsRunning = true;
    final int token = mRunningToken;
    // Read once per start, so an address change is only picked up on restart().
    mLocalIpAddress = SystemInfo.getIPAddress(true);
    mCurrentThread = new Thread(new Runnable() {
      @Override
      public void run() {
        MulticastSocket socket = null;
        try {
          InetAddress group = InetAddress.getByName(
              CAST_GROUP_NAME);
          socket = new MulticastSocket(CAST_PORT);
          socket.joinGroup(group);
          // Loopback is disabled so this sender does not receive its own casts on this socket.
          socket.setLoopbackMode(true);
          int index = 0;
          
          while (mIsRunning && (token == mRunningToken)) {
            index++;
            // With mTimeInterval 8, index runs 1..7,0, so a send happens once every 8 ticks, about
            // 1.6s; with 1, index is always 0 and nothing is ever sent.
            index = index % mTimeInterval;
            // send broadcast message every (200 x mTimeInterval) ms
            if (1 == index) {
              // Called on every send, so a changing message is re-read each cycle; null skips that
              // cycle only.
              String msg = mMultiCastServerDelegate.getCastingMessage();
              if (msg != null) {
                // Prefix must stay "SeldaNix:" because the client strips exactly these nine characters.
                msg = PAIR_MESSAGE + ":" + msg;
                // Uses the platform default charset; the client decodes with its default too, so
                // both sides need to agree.
                byte[] message = msg.getBytes();
                DatagramPacket packet =
                    new DatagramPacket(message, message.length, group, CAST_PORT);
                socket.send(packet);
                Log.d(TAG, "Send:" + message);
              }
            }
            // The loop checks the token only between sleeps, so stop() takes up to 200ms to take
            // effect.
            SystemClock.sleep(200);
          }
          socket.leaveGroup(group);
        } catch (SocketException e) {
          Log.i(TAG, "sendData, SocketException");
        } catch (UnknownHostException e) {
          Log.i(TAG, "sendData, UnknownHostException");
        } catch (IOException e) {
          Log.i(TAG, "sendData, IOException");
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
   * stop the casting site
   */
  public void stop() {
    mIsRunning = false;
    mRunningToken = mRunningToken + 1;
  }
}
