/*
 * Contract that each payment and account platform implements. Callers set it up with init, passing
 * the Application and Activity, and call release when done. In between they run login, pay-link,
 * pay, order-query and subscription operations, each of which answers through an
 * IAccountPayCallback.
 */
package com.solvetra.accountpay;

import android.app.Activity;
import android.app.Application;

import java.util.Map;

public interface IAccountPay {
    /**
     * 包初始话
     */
    void init(Application app, Activity activity);
    /**
     * 包释放
     */
    void release();
    String getPlatformName();//平台名
    String[] getSupportFunction();//返回支持的函数名

    /**
     * 登录获取授权Code
     */
    void login(final IAccountPayCallback callback);

    /**
     * 获取登录信息
     */
    void getLoginInfo(final IAccountPayCallback callback);

    /**
     * 获取支付链接
     */
    void getPayLink(final Map<String, Object> inParams, final IAccountPayCallback callback);
    /**
     * 拉起支付窗口
     */
    void pay(final Map<String, Object> inParams, final IAccountPayCallback callback);
    /**
     * 获取订单
     */
    void queryPayResult(final Map<String, Object> inParams, final IAccountPayCallback callback);
    /**
     * 重置订单
     */
    void resetPayState(final Map<String, Object> inParams, final IAccountPayCallback callback);
    /**
     * 获取订阅服务链接
     */
    void getAutoRenewalLink(final Map<String, Object> inParams, final IAccountPayCallback callback);

    /**
     * 订阅服务
     */
    void autoRenewal(final Map<String, Object> inParams, final IAccountPayCallback callback);

    /**
     * Has the same map-plus-callback shape as the other request operations; AbsAccountPay's
     * default fails it with code -1.
     */
    void getEntrustInfo(final Map<String, Object> inParams, final IAccountPayCallback callback);

    /**
     * Unlike the request operations it has no callback, so an implementation cannot report success
     * or failure to the caller.
     */
    void gotoUserCenter(Activity activity);
}
