/*
 * Shared constants for the loader: string command names, status codes, a version value, messenger
 * ids and test command names.
 */
package com.solvetra.jsview.loader.intf;

public abstract class LoaderCommon {
    public static final String COMMON_EnableDebugFlags = "EnableDebugFlags";
    public static final String COMMON_WaitServiceIdle = "WaitServiceIdle";
    public static final String COMMON_HoldServiceForAWhile = "HoldService";

    public static final String COMMON_GetJsViewCoreInfo = "GetJsViewCoreInfo";
    public static final String COMMON_GetJsViewCoreInfo2 = "GetJsViewCoreInfo2";
    public static final String COMMON_RequestRemoteJsvCore = "RequestRemoteJsvCoreV3";
    public static final String COMMON_GetValidLocalVersion = "GetValidLocalVersion";
    public static final String COMMON_UpdateCoreUseTimeStamp = "UpdateCoreUseTimeStamp";

    /**
     * 0 means success and the failures are negative, but NOT_SUPPORT is a positive 1, so a check
     * for "< 0" alone does not treat it as a failure.
     */
    public static final int ACK_INFO_STATUS_SUCCESS = 0;
    public static final int ACK_INFO_STATUS_FAILED = -1;
    public static final int ACK_INFO_STATUS_NOT_INIT = -2;
    public static final int ACK_INFO_STATUS_LOST_CONNECT = -3;
    public static final int ACK_INFO_STATUS_NOT_SUPPORT = 1;

    /**
     * CoreUpdater's comment on askRemoteCore describes this version string as a request for the
     * latest core.
     */
    public static final String CONST_CORE_USE_LATEST_VERSION = "0.0.0";

    public static final int MESSENGER_ID_EVENT = 1;
    public static final int MESSENGER_ID_REPLY = 2;

    public static final String TEST_COMMAND = "testCommand";
    public static final String TEST_COMMAND_ASYNC = "testCommandAsync";
    public static final String TEST_COMMAND_REQUEST_EVENT = "testCommandRequestEvent";
}
