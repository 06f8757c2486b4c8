package cn.seldanix.process_utils.wifi_hotpot;

/**
 * Internal messages that SocketServer and SocketClient hand to their listeners beside the peer's
 * messages.
 */
public class Global {
    /**
     * Each constant's value is its own name, so logs show the message as written here.
     */
    public static final String INT_SERVER_SUCCESS = "INT_SERVER_SUCCESS";
    public static final String INT_SERVER_FAIL = "INT_SERVER_FAIL";
    public static final String INT_CLIENT_SUCCESS = "INT_CLIENT_SUCCESS";
    public static final String INT_CLIENT_FAIL = "INT_CLIENT_FAIL";
    public static final String CLIENT_CONN_STOP = "CLIENT_CONN_STOP";
}
