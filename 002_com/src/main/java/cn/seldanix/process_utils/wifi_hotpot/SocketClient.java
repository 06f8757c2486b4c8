/*
 * A TCP client that connects to a host and port, then exchanges either newline-delimited UTF-8
 * text or raw byte chunks, depending on the message type fixed at construction. connectServer
 * starts a HandlerThread for sending, opens the socket on a worker thread, and launches a reader
 * thread that matches the message type. Incoming data, connection success or failure, and stop
 * notices go to whichever listeners are set. The send methods post writes to that HandlerThread
 * under a lock, so writes run one at a time. start_connect blocks a second connect until a failed
 * attempt or closeConnection clears it.
 */
package cn.seldanix.process_utils.wifi_hotpot;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.locks.ReentrantLock;

public class SocketClient {
	public static final String TAG = "wifi_hotpot.SocketClient";
	public String serverSite = "0.0.0.0";
	public int serverPort = 0;
	public Socket client;
	public BufferedReader in;
	public static final int MSG_TYPE_STRING = 1;
	public static final int MSG_TYPE_BYTES = 2;
	public boolean keepListening = true;
	public ClientMsgListener serverMsgListener = null;
	public ClientBytesMsgListener serverMsgListenerForBytes = null;
	public HandlerThread mSendMessageThread;
	public Handler mSendMessageThreadHandler = null;
	/**
	 * Guards mSendMessageThread and mSendMessageThreadHandler, so a send never posts to a handler
	 * that startSendMsgThread or stopSendMsgThread is swapping out.
	 */
	public ReentrantLock mSendMessageThreadHandlerLocker = new ReentrantLock();
	/**
	 * Set before the socket exists and cleared only by a failed connect or closeConnection. When
	 * the peer simply disconnects it stays true, so clearClient must run before connectServer can
	 * connect again.
	 */
	public boolean start_connect = false;
	public int mMessageType;

	/**
	 * Only MSG_TYPE_STRING and MSG_TYPE_BYTES start a reader; any other type connects but only
	 * logs an error.
	 */
	public SocketClient(String site, int port, int type) {
		serverSite = site;
		serverPort = port;
        mMessageType = type;
	}

	/**
	 * Pairs the text message type with a text listener, so acceptMsg is the reader that runs.
	 */
	public static synchronized SocketClient newInstance(String site, int port, ClientMsgListener listener) {
		SocketClient client = new SocketClient(site, port, MSG_TYPE_STRING);

		client.setMsgListener(listener);
		Log.i(TAG, "socketClient site=" + site + " port=" + port + " client=" + client);

		return client;
	}

	/**
	 * Pairs the byte message type with a byte listener, so acceptBytesMsg is the reader that runs.
	 */
	public static synchronized SocketClient newInstance(String site, int port, ClientBytesMsgListener listener) {
		SocketClient client = new SocketClient(site, port, MSG_TYPE_BYTES);

		client.setBytesMsgListener(listener);
		Log.i(TAG, "socketClient site=" + site + " port=" + port + " client=" + client);

		return client;
	}

	public String getServerIp() {
		return this.serverSite;
	}

	public int getPort() {
		return this.serverPort;
	}

	public boolean isConnected() {
		return (this.client != null && this.client.isConnected());
	}

	public ClientMsgListener getMsgListener() {
		return this.serverMsgListener;
	}

    public ClientBytesMsgListener getBytesMsgListener() {
        return this.serverMsgListenerForBytes;
    }

	public void setBytesMsgListener(ClientBytesMsgListener accept) {
		this.serverMsgListenerForBytes = accept;
	}

	public void setMsgListener(ClientMsgListener accept) {
		this.serverMsgListener = accept;
	}

	public void stopAcceptMessage() {
		this.keepListening = false;
	}

	public void clearClient() {
		closeConnection();
	}

	public void connectServer() {  
        Log.i(TAG, "into connectServer()");
		if (start_connect) {
			Log.i(TAG, "already has client, need to close it first");
			return;
		}
		start_connect = true;
		// The send thread exists before the socket does, but sends made before the connect
		// finishes are dropped by their isConnected check.
		startSendMsgThread();

		new Thread(new Runnable() {  
			public void run() {
				try {
					Log.i(TAG, "Client is creating site:" + serverSite + " port:"
						+ serverPort);
					client = new Socket();
					// If the connect takes longer than 2000 ms it throws an IOException, which
					// takes the failure path below.
					client.connect(new InetSocketAddress(serverSite, serverPort),
						2000);
					Log.i(TAG, "Client is created");

					client.setTrafficClass(0xc0);

					// The reader runs on its own thread, so incoming data may reach a listener
					// before the success notice below.
					if (mMessageType == MSG_TYPE_STRING)
						acceptMsg();
					else if (mMessageType == MSG_TYPE_BYTES)
						acceptBytesMsg();
					else
						Log.e(TAG, "connectServer(): unknown type=" + mMessageType);

					if (serverMsgListener != null) {
						serverMsgListener.handlerHotMsg(Global.INT_CLIENT_SUCCESS, SocketClient.this);
						serverMsgListener.handlerHotMsg("IPAddress:{\"local\":\"" + client.getLocalAddress().getHostAddress() + "\",\"target\":\"" + client.getInetAddress().getHostAddress() + "\"}", SocketClient.this);
					}
					if (serverMsgListenerForBytes != null) {
						serverMsgListenerForBytes.handlerInternalMsg(Global.INT_CLIENT_SUCCESS);
						serverMsgListenerForBytes.handlerInternalMsg("IPAddress:{\"local\":\"" + client.getLocalAddress().getHostAddress() + "\",\"target\":\"" + client.getInetAddress().getHostAddress() + "\"}");
					}
				} catch (UnknownHostException e) {
					start_connect = false;
					if (serverMsgListener != null)
						serverMsgListener.handlerErorMsg(Global.INT_CLIENT_FAIL);
					if (serverMsgListenerForBytes != null)
						serverMsgListenerForBytes.handlerInternalMsg(Global.INT_CLIENT_FAIL);
					Log.d(TAG, "connectServer(): UnknownHostException");
				} catch (IOException e) {
					start_connect = false;
					if (serverMsgListener != null)
						serverMsgListener.handlerErorMsg(Global.INT_CLIENT_FAIL);
					if (serverMsgListenerForBytes != null)
						serverMsgListenerForBytes.handlerInternalMsg(Global.INT_CLIENT_FAIL);
					Log.d(TAG, "connectServer(): IOException");
				}
				// After a success the send thread is left running; the reader thread stops it when
				// the connection ends.
				if (!start_connect)
					stopSendMsgThread();
			}
		}).start();
	}

	private void acceptBytesMsg() {
		// Reset here so an earlier stopAcceptMessage does not end the new reader. The flag is
		// checked only between reads, so a blocked read is not interrupted.
		keepListening = true;
		new Thread(new Runnable() {
			public void run() {
				if (client != null && client.isConnected()) {
					try {
						InputStream ins = client.getInputStream();
						while(keepListening) {
							// A fresh buffer on each pass lets the listener keep the array; only
							// its first read_bytes entries are valid.
							byte[] socket_msg = new byte[4096];
							int read_bytes = 0;

							if ((read_bytes = ins.read(socket_msg)) == -1) {
								break;
							}
							if (read_bytes == 0) {
								break;
							}

							Log.i(TAG, "read_bytes =" + read_bytes);
							// Chunks follow TCP reads, not the sender's writes, so one
							// sendBytesMsg on the peer may arrive split or merged with others.
							serverMsgListenerForBytes.handlerBytesMsg(socket_msg, read_bytes);
						}
					} catch (IOException e) {
						Log.e(TAG, "acceptBytesMsg(): error");
					}
				}
				// Sent on every exit: end of stream, read error, keepListening cleared, or a
				// socket that was not connected. The send thread then lives about one more second,
				// so sends posted in that window can still run.
				serverMsgListenerForBytes.handlerInternalMsg(Global.CLIENT_CONN_STOP);
				SystemClock.sleep(1000);
				stopSendMsgThread();
			}
		}).start();
	}

	private void acceptMsg() {
		keepListening = true;
		new Thread(new Runnable() {
			public void run() {
				if (client != null && client.isConnected()) {
					String charMsg = null;

					try {
						in = new BufferedReader(new InputStreamReader(client.getInputStream(),"UTF-8"));
					} catch (IOException e) {
						Log.e(TAG, "buffer reader init failed");
						// Returning here skips the stop notice and leaves the send thread running.
						return;
					}

					while (keepListening) {
						try {
							charMsg = in.readLine();
							// Empty lines are logged and skipped; a null line means the peer
							// closed the stream.
							if (charMsg != null && !charMsg.equals("")) {
								serverMsgListener.handlerHotMsg(charMsg, SocketClient.this);
							} else if (charMsg == null) {
								Log.w(TAG, "acceptMsg(): pipe broken by null charMsg");
								break;
							} else if (charMsg.equals(""))
								Log.w(TAG, "acceptMsg(): found empty charMsg");
						} catch (IOException e) {
							// A read error ends the loop whether or not the socket is still open;
							// isConnected() stays true after close().
							if (client != null && client.isConnected() && !client.isClosed())
								Log.e(TAG, "acceptMsg(): read error on open socket");
							else
								Log.e(TAG, "socket close cause error");
							break;
						}
					}
				}
				Log.w(TAG, "socket lost---");
				serverMsgListener.handlerHotMsg(Global.CLIENT_CONN_STOP, SocketClient.this);
				SystemClock.sleep(1000);
				stopSendMsgThread();
			}
		}).start();
	}

	/**
	 * println adds a line separator, which the peer's line reader splits on; a message containing
	 * a newline arrives as several messages. The lock is held across the null check and post so
	 * the handler cannot be cleared in between.
	 */
	public void sendMsg(final String message) {  
		if (client != null && client.isConnected()) {
			mSendMessageThreadHandlerLocker.lock();
			if (mSendMessageThreadHandler != null)
				mSendMessageThreadHandler.post(new Runnable() {
				public void run() {
               
					try {
						if (client != null && client.isConnected() && !client.isOutputShutdown()) {
							// The writer is not closed, because closing it would close the
							// socket's stream and the socket.
							PrintWriter out = new PrintWriter(client.getOutputStream());
							out.println(message);
							Log.i(TAG, "send msg=" + message + " accept listener=" + serverMsgListener + " socket=" + client);

							out.flush();
						}
					} catch (IOException e) {
						Log.d(TAG, "client sendMsg error!");
					}
				}
			});
			mSendMessageThreadHandlerLocker.unlock();
		}
	}

	/**
	 * bytes must be non-null, because its length is read before posting. The array is written when
	 * the send thread runs, so later changes by the caller can alter what is sent.
	 */
	public void sendBytesMsg(final byte[] bytes) {
		if (client != null && client.isConnected()) {
			mSendMessageThreadHandlerLocker.lock();
			if (mSendMessageThreadHandler != null) {
				Log.i(TAG, "sendBytesMsg(): len=" + bytes.length);
				mSendMessageThreadHandler.post(new Runnable() {
				public void run() {

					try {
						if (client != null && client.isConnected() && !client.isOutputShutdown()) {
							Log.i(TAG, "sendBytesMsg(): do send len=" + bytes.length);
                            OutputStream os = client.getOutputStream();
							os.write(bytes);
							os.flush();
						}
					} catch (IOException e) {
						Log.d(TAG, "sendBytesMsg(): send error!");
					}
				}
			});
			}
			mSendMessageThreadHandlerLocker.unlock();
		}
	}

	/**
	 * Closing the socket makes a blocked read in the reader thread throw, which ends its loop and
	 * leads to the stop notice and send-thread shutdown.
	 */
	private void closeConnection() {
		Log.w(TAG, "call to closeConnection()");
		try {
			if (client != null && client.isConnected())
				client.close();
		} catch (IOException exp) {
			Log.e(TAG, "closeConnection failed");
		}
		// Cleared even if close failed or the socket was never connected, so connectServer can run
		// again.
		start_connect = false;
	}

	private void startSendMsgThread() {
		mSendMessageThreadHandlerLocker.lock();
		// Any previous send thread is quit first, so each connect gets its own HandlerThread.
		if (mSendMessageThread != null) {
			mSendMessageThreadHandler = null;
			mSendMessageThread.quit();
			mSendMessageThread = null;
		}
		mSendMessageThread = new HandlerThread("socket_client_send_msg");
		mSendMessageThread.start();
		mSendMessageThreadHandler = new Handler(mSendMessageThread.getLooper());
		mSendMessageThreadHandlerLocker.unlock();
	}

	private void stopSendMsgThread() {
		mSendMessageThreadHandlerLocker.lock();
		if (mSendMessageThread != null) {
			// The handler is cleared before quitting so senders see null and skip posting. If no
			// thread exists this does nothing.
			mSendMessageThreadHandler = null;
			mSendMessageThread.quit();
			mSendMessageThread = null;
		}
		mSendMessageThreadHandlerLocker.unlock();
	}

	/**
	 * Text listener: handlerHotMsg gets received lines, the success notice, the IPAddress message
	 * and the stop notice; handlerErorMsg gets the connect failure.
	 */
	public interface ClientMsgListener {
		public void handlerHotMsg(String msg, SocketClient socketClient);

		public void handlerErorMsg(String msg);
	}

	/**
	 * Byte listener: handlerBytesMsg gets each received chunk and its valid length;
	 * handlerInternalMsg gets the success, IPAddress, failure and stop notices.
	 */
	public interface ClientBytesMsgListener {
		public void handlerBytesMsg(byte[] bytes, int len);

		public void handlerInternalMsg(String msg);

		public void handlerErorMsg(String msg);
	}
}
