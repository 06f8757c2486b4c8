package cn.seldanix.process_utils.wifi_hotpot;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
  * socket communication module supports message output multiplexing 
  *
  * how to use:
  * 1.what kind of messages to design,how to deal with the client need to implement the interface for ServerMsgListener. such as:SocketServer.newInstance(int port, ServerMsgListener listener)
  * 2.if want to send a message to a client,then use sendMsgToClient to achieve
  */
    public class SocketServer {

    /**
     * StringMessage kind marker
     */
    public final static int MSG_TYPE_STRING = 1;

    /**
     * Bytes message type
     */
    public final static int MSG_TYPE_BYTES = 2;

    /**
     * Callbacks for MSG_TYPE_STRING servers, where each line read from a client as UTF-8 is one
     * message.
     */
    public interface ServerMsgListener {
        /**
         * Clients are online
         *
         * @param clientId
         * @param peerAddress
         */
        void handlerClientOnline(int clientId, String peerAddress);

        /**
         * Clients have been offline
         *
         * @param clientId
         */
        void handlerClientOffline(int clientId);

        /**
         * Receive the client message
         *
         * @param clientId
         * @param msg
         */
        void handlerHotMsg(int clientId, String msg);

        /**
         * Client error message
         *
         * @param msg
         */
        void handlerErorMsg(String msg);
    }

    /**
     * ServerBytesMsgListener
     */
    public interface ServerBytesMsgListener {

        /**
         * Clients are online
         *
         * @param clientId
         */
        void handlerClientOnline(int clientId);

        /**
         * Clients have been offline
         *
         * @param clientId
         */
        void handlerClientOffline(int clientId);

        void handlerInternalMsg(int eventType, String msg);

        /**
         * bytes message
         *
         * @param clientId
         * @param buff
         * @param read_size
         */
        void handlerBytesMsg(int clientId, byte[] buff, int read_size);

        /**
         * Client error message
         *
         * @param msg
         */
        void handlerErorMsg(String msg);
    }

    public ServerMsgListener serverListener = null;

    public ServerBytesMsgListener serverListenerForBytes = null;
    public final static String TAG = "wifi_hotpot.SocketServer";

    public int mPort = 0;

    public ServerSocket server;

    /**
     * used to guarantee thread safe socket server lock
     *
     */
    public ReentrantLock serverLock = new ReentrantLock();

    /**
     * Keyed by client id. The accept, reader and send threads all use it, hence the synchronized
     * wrapper.
     */
    public Map<Integer, Socket> socketMap = Collections.synchronizedMap(new HashMap<Integer, Socket>());

    /**
     * used to store deprecated socket file descriptors
     *
     */
    public List<Integer> socketRecycleList = new ArrayList<Integer>();

    /**
     * Guards socketRecycleList: reader threads append to it and the accept thread drains it.
     */
    public ReentrantLock socketRecycleListLock = new ReentrantLock();

    public boolean keepListening = true;

    public int mClientMaxId = 1;

    // message type
    public int mMessageType = 0;

    public Handler mSendMsgThreadHandler = null;

    public HandlerThread mSendMsgThread = null;
    /**
     * Creates a server for the given port and message type
     *
     * @param port
     *            need to create a server side of the port number
     */
    public SocketServer(int port, int messageType) {
        Log.i(TAG, "init socketserver port=" + port);
        mPort = port;
        mMessageType = messageType;
        // send message dedicated thread
        mSendMsgThread = new HandlerThread("socket_server_send_msg");
        mSendMsgThread.start();
        mSendMsgThreadHandler = new Handler(mSendMsgThread.getLooper());

    }

    /**
     * Stops only the accept loop. Connected client sockets stay open and their reader threads keep
     * running.
     */
    private void closeConnection() {
        if (server != null) {
            keepListening = false;
            try {
                server.close();
                server = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.w(TAG, "call to closeConnection()");
    }

    /**
     * Create a specified port of ServerSocket new instance
     *
     * @param port
     * @param msgListener
     * @return
     */
    public synchronized static SocketServer newInstance(int port, ServerMsgListener msgListener) {
        Log.i(TAG, "init socketserver port=" + port);
        SocketServer clientServer = new SocketServer(port, MSG_TYPE_STRING);
        clientServer.setMsgListener(msgListener);
        return clientServer;
    }

    /**
     * Create a specified port of ServerSocket new instance
     *
     * @param port
     * @param listener
     * @return
     */
    public synchronized static SocketServer newInstance(int port, ServerBytesMsgListener listener) {
        Log.i(TAG, "init socketserver port=" + port);
        SocketServer clientServer = new SocketServer(port, MSG_TYPE_BYTES);
        clientServer.setBytesMsgListener(listener);
        return clientServer;
    }

    // setMessageCallback
    public void setMsgListener(ServerMsgListener serverListener) {
        this.serverListener = serverListener;
    }

    public void setBytesMsgListener(ServerBytesMsgListener serverListener) {
        this.serverListenerForBytes = serverListener;
    }

    public void stopListner() {// stop listening to the client state
        this.keepListening = false;
    }

    private void serverAcceptMsg(Socket clientsSocket, int clientId) {
        final int client_Id = clientId;
        final Socket client_socket = clientsSocket;

        new Thread(new Runnable() {
            @Override
            public void run() {
                //notify to deal with the client is online
                serverListener.handlerClientOnline(client_Id, client_socket.getInetAddress().getHostAddress());
                // listenning message
                BufferedReader br = null;
                try {
                    br = new BufferedReader(new InputStreamReader(client_socket.getInputStream(), "UTF-8"));

                    /*
                     * Currently,du to the communication not planed length limit
                     * so read message without check message length
                     */
                    while (!client_socket.isClosed()) {
                        // listener client message
                        String msgContent = br.readLine();
                        // An empty line ends the session just as end of stream does, so a client
                        // must never send a blank line as a message.
                        if (msgContent == null || msgContent.equals("")) {
                            break;
                        }

                        //notify the client to deal with the received message
                        serverListener.handlerHotMsg(client_Id, msgContent);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // client is disconnected
                Log.w(TAG, "client disconnected");
                serverListener.handlerClientOffline(client_Id);
                try {
                    client_socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // when offline add to the waiting connection list elements,stating to delete
                socketRecycleListLock.lock();
                try {
                    socketRecycleList.add(client_Id);
                } finally {
                    socketRecycleListLock.unlock();
                }

            }
        }).start();

    }

    /**
     * receive clients for bytes type messages
     *
     * @param clientsSocket
     * @param clientId
     */
    private void serverAcceptBytesMsg(Socket clientsSocket, int clientId) {
        final int client_Id = clientId;
        final Socket client_socket = clientsSocket;

        new Thread(new Runnable() {
            @Override
            public void run() {
                serverListenerForBytes.handlerClientOnline(client_Id);
                // listener message
                InputStream in = null;
                try {
                    in = client_socket.getInputStream();

                    /*
                     * Currently, du to the communication not planed length limit
                     * so read message without check message length
                     */
                    while (!client_socket.isClosed()) {
                        // A fresh buffer on each read lets the listener keep the array after the
                        // callback. Only the first read_size bytes are valid.
                        byte[] buffer = new byte[4096];
                        // listener client message
                        int read_length = in.read(buffer);

                        // -1 means the peer closed its output. The socket is then closed and the
                        // id is queued for removal.
                        if (read_length == -1 || read_length == 0) {
                            break;
                        }

                        Log.i(TAG, "client_id=" + client_Id + "read_bytes =" + read_length);

                        // notify to deal with the received message
                        serverListenerForBytes.handlerBytesMsg(client_Id, buffer, read_length);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // client is disconnected
                serverListenerForBytes.handlerClientOffline(client_Id);
                try {
                    client_socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // when offline add to the waiting connection list elements,stating to delete
                socketRecycleListLock.lock();
                try {
                    socketRecycleList.add(client_Id);
                } finally {
                    socketRecycleListLock.unlock();
                }
            }
        }).start();
    }

    /**
     * 开始监听服务端请求 received clients bytes type or StringMessage message and processing the
     * listening program configuration port numbers random port number 
     */
    public void beginListen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // socket server setup

                try {
                    // Keeps getPort from reading server while it is being created and bound.
                    serverLock.lock();
                    //according differently port number structural port socket number. generate a port number = 0 means the system from random port number
                    if (mPort != 0) {
                        server = new ServerSocket();
                        // Address reuse must be set before bind. It lets a fixed port be bound
                        // again soon after an earlier server on it closed.
                        server.setReuseAddress(true);
                        InetSocketAddress sa = new InetSocketAddress(mPort);
                        server.bind(sa);
                    } else {
                        // Port 0 lets the system pick a free port, which getPort reads back from
                        // the bound socket.
                        server = new ServerSocket(0);
                    }
                    serverLock.unlock();
                    // Startup success is sent as a message from client id 0 to string listeners
                    // and as internal event 0 to bytes listeners.
                    if (serverListener != null) {
                        serverListener.handlerHotMsg(0, Global.INT_SERVER_SUCCESS);
                    }

                    if (serverListenerForBytes != null) {
                        serverListenerForBytes.handlerInternalMsg(0, Global.INT_SERVER_SUCCESS);
                    }

                    Log.i(TAG, "server  =" + server);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The exception skipped the unlock above, so the lock is released here. The
                    // accept loop is never entered.
                    serverLock.unlock();
                    // notify server startup failure
                    if (serverListener != null) {
                        serverListener.handlerErorMsg(Global.INT_SERVER_FAIL);
                    }

                    if (serverListenerForBytes != null) {
                        serverListenerForBytes.handlerErorMsg(Global.INT_SERVER_FAIL);
                    }

                    Log.d(TAG, "server int fail ");
                    return;
                }

                // listenner threads and listenning to the client connect to the
                Socket clientsSocket;
                // closeConnection clears the flag and closes the socket, so a blocked accept
                // throws and the loop exits. stopListner only clears the flag, so one more client
                // is still accepted and served before the loop ends.
                while (keepListening) {
                    try {
                        try {
                            // server is set to null once the connection has been closed
                            clientsSocket = server.accept();
                        } catch (NullPointerException ex) { 
                            Log.e(TAG, "beginListen(): service maybe killed");
                            break;
                        }
                        
                        if (clientsSocket != null) {
                            /*
                             * Once to get a client connection determines if need
                             * to delete the expired socket
                             */
                            socketRecycleListLock.lock();
                            try {
                                for (int i = 0; i < socketRecycleList.size(); i++) {
                                    socketMap.remove(socketRecycleList.get(i));
                                }
                                // remember to empty to the connection deprecated list
                                socketRecycleList.clear();
                            } finally {
                                socketRecycleListLock.unlock();
                            }

                            // Ids are incremented before use and mClientMaxId starts at 1, so the
                            // first client gets id 2 and the next gets 3. Id 0 is kept for the
                            // startup notice.
                            mClientMaxId++;
                            // record the client has connected
                            socketMap.put(mClientMaxId, clientsSocket);

                            // Each client gets its own reader thread. The message type fixed at
                            // construction picks the listener it calls, so that listener must be
                            // set; newInstance pairs them.
                            if (mMessageType == MSG_TYPE_STRING) {
                                // handle message client
                                serverAcceptMsg(clientsSocket, mClientMaxId);
                            } else if (mMessageType == MSG_TYPE_BYTES) {
                                serverAcceptBytesMsg(clientsSocket, mClientMaxId);
                            } else {
                                Log.e(TAG, "Unknown message type=" + mMessageType);
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                Log.i(TAG, "beginListen(): service is leaving");
            }
        }).start();

    }

    public int getPort() {
        // A fixed port is returned as configured, bound or not. For port 0 the result stays 0
        // until beginListen has bound the socket.
        if (mPort != 0) {
            return mPort;
        }
        serverLock.lock();

        int serverPort = 0;
        if (server != null) {
            serverPort = server.getLocalPort();
        }

        serverLock.unlock();
        return serverPort;
    }

    /**
     * Closing the socket makes the reader thread leave its loop, report the client offline and
     * queue its id. The map entry goes only at the next accept.
     */
    public void closeClientConnection(int clientId) {
        Socket clientSocket = socketMap.get(clientId);
        if (clientSocket != null && clientSocket.isConnected()) {
            try {
                clientSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "closeClientConnection(): close socket failed");
            }
        }
    }

    /**
     * close the server socket
     */
    public void clearServer() {
        closeConnection();
    }

    /**
     * send a message to the client client
     */
    public void sendMsgToClient(int clientId, final String msg) {

        // Unknown or already recycled ids are dropped silently. The socket is fetched again on the
        // send thread because the entry may be removed before the post runs.
        if (!socketMap.containsKey(clientId)) {
            return;
        }

        final int client_id = clientId;
        // All sends run in order on one HandlerThread, so writes to one client never interleave
        // and the caller never blocks on the network.
        mSendMsgThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Socket socket = socketMap.get(client_id);

                Log.i(TAG, "client_id=" + client_id + "msg=" + msg + " socket=" + socket);

                if (socket != null) {
                    sendMsg(socket, msg);
                }
            }
        });

    }

    /**
     * send a message to the client client
     */
    public void sendBytesMsgToClient(int clientId, final byte[] bytes) {

        if (!socketMap.containsKey(clientId)) {
            return;
        }

        final int client_id = clientId;
        // The array is written later on the send thread and is not copied, so the caller must not
        // change it after this call.
        mSendMsgThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Socket socket = socketMap.get(client_id);

                Log.i(TAG, "client_id=" + client_id + "msg=" + bytes + " socket=" + socket);

                if (socket != null) {
                    sendBytesMsg(socket, bytes);
                }
            }
        });

    }

    public void sendBytesMsg(final Socket client, final byte[] msg) {

        Log.i(TAG, "into sendMsg(final Socket client,final ChatMessage msg) msg = " + msg);

        // isConnected stays true after close. Getting the stream of a closed socket then throws
        // into the catch below.
        if (client.isConnected()) {
            if (!client.isOutputShutdown()) {
                try {
                    OutputStream out = client.getOutputStream();
                    out.write(msg);
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "sendBytesMsg(): send fail!");
                }
            }
        }

        Log.i(TAG, "out sendMsg(final Socket client,final ChatMessage msg) msg = " + msg);
    }

    /**
     * sending a message
     */
    public void sendMsg(final Socket client, final String msg) {

        Log.i(TAG, "into sendMsg(final Socket client,final ChatMessage msg) msg = " + msg);

        if (client.isConnected()) {
            if (!client.isOutputShutdown()) {
                PrintWriter pw;
                try {
                    // println ends the line with the platform separator, so a reader using
                    // readLine sees it as one message. PrintWriter reports write errors through
                    // checkError, so this catch only sees a getOutputStream failure.
                    pw = new PrintWriter(client.getOutputStream());

                    pw.println(msg);
                    pw.flush();

                    Log.i(TAG, "into sendMsg(final Socket client,final ChatMessage msg) msg = " + msg + " success!");

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, "into sendMsg(final Socket client,final ChatMessage msg) fail!");
                }
            }
        }

        Log.i(TAG, "out sendMsg(final Socket client,final ChatMessage msg) msg = " + msg);
    }

    /**
     * @return the number of recorded client sockets, including offline ones not yet removed
     */
    public int connectNumber() {
        // get socketMap size
        return socketMap.size();
    }

}
