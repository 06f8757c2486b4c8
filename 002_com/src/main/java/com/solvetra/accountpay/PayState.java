/*
 * Payment states, each with a numeric code and a Chinese label. Code 1 means paid but the partner
 * server has not yet been told successfully; code 3 means fully paid.
 */
package com.solvetra.accountpay;

public enum  PayState {
    /**
     * 未支付
     */
    PAY_STATE_NORMAL(0, "未支付"),
    /**
     * 已支付
     */
    PAY_STATE_PAID(1, "已支付,但未成功告知合作方服务端"),
    PAY_STATE_CANCEL(2, "已取消"),
    PAY_STATE_PAID2(3, "已支付"),
    PAY_STATE_FAIL(4, "支付失败"),
    PAY_STATE_SCANNED(5, "已扫描");

    public int state;
    public String stateMsg;
    PayState(int s, String msg){
        state = s;stateMsg = msg;
    }
}
