/*
 * Keeps a single process-wide record of the active network's connection state and link type
 * (ethernet, mobile, wifi or none), refreshed from ConnectivityManager. doInit creates the
 * instance, and onResume/onPause register and unregister a connectivity broadcast receiver. Each
 * refresh first runs and drops the queued one-shot connected callbacks that suit the current link,
 * then runs every persistent status listener. doInit must come before getLinkTypeName, isConnected
 * and the listener register/unregister calls, since those use sInstance without a null check.
 * sIsActivityPaused lets an onResume issued before doInit still cause the constructor to register
 * the receiver.
 */
package cn.seldanix.process_utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;

/**
 * 方便检查网络连接的Helper类
 */

public class NetConnectionHelper
{
	//-----constants----
	public static final String TAG = "NetConnectionHelper";
	
	public static int STATUS_CONNECT_BUT_NO_INTERNET = 2;
	public static int STATUS_CONNECTED = 1;
	public static int STATUS_NO_CONNECTION = 0;
	
	public static final String LINK_TYPE_NAME_NONE = "none";
	public static final String LINK_TYPE_NAME_ETHERNET = "ethernet";
	public static final String LINK_TYPE_NAME_MOBILE = "mobile";
	public static final String LINK_TYPE_NAME_WIFI = "wifi";
	
	public static final String CONDITION_ANY = "any";
	
	//---variables---
	public static boolean sIsActivityPaused = true;
	/**
	 * Set only by doInit; the static entry points all delegate to it.
	 */
	public static NetConnectionHelper sInstance = null;
	
	public Context 				mContext = null;
	public NetworkChangeReceiver 	mNetworkChangeReceiver = null;
	public int 					mConnectStatus = STATUS_NO_CONNECTION;
	public String 					mLinkTypeName = LINK_TYPE_NAME_NONE;
	/**
	 * One-shot callbacks waiting for a suitable connection; each entry is removed when it runs.
	 */
	public ArrayList<ConnectedCallback> mConnectedCallbacks = new ArrayList<ConnectedCallback>();
	/**
	 * Persistent listeners, run after every status refresh whether connected or not, until
	 * unregistered.
	 */
	public ArrayList<Runnable>		mNetStatusListeners = new ArrayList<Runnable>();
	
	//-----inner class-----

	public class ConnectedCallback
	{
		public Runnable 		callback = null;
		public boolean 		runOnMobile = false;
		
		public ConnectedCallback(Runnable cbk,boolean run_on_mobile)
		{
			this.callback = cbk;
			this.runOnMobile = run_on_mobile;
		}
	}
	
	/**
	 * 用来接收网络状态改变的广播的类，并且根据网络状态的变化来更新本类中的网络状态。
	 * 当网络改变时，回调所有设置的回调函数。
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			updateConnectionStatus();
		}
	}
	
	
	//-----methods---
	public NetConnectionHelper(Context context)
	{
		mContext = context;
		// Takes an initial snapshot so isConnected is meaningful before any broadcast arrives; the
		// receiver is registered only if onResume has already been called.
		updateConnectionStatus();
		if (!sIsActivityPaused)
		{
			registerReceiver();
		}
	}

	/**
	 * 获取当前连接的Link的类型（以太网、移动网络、无线网络或none）。
	 * @return 类型名
	 */
	public static String getLinkTypeName()
	{
		return sInstance.mLinkTypeName;
	}
	
	/**
	 * 获取当前是否已连接网络的状态值。
	 * @return true等于连接到网络上，可以进行网络通讯操作了，false则无网络
	 */
	public static boolean isConnected()
	{
		return sInstance.isConnectedInternal();
	}


	/**
	 * 初始化单例，已初始化时不做任何事
	 * @param context NetConnectionHelper持有的context必须是全程有效的ApplicationContext
	 */
	public static void doInit(Context context){
		// Repeated calls keep the first context, so a later context is ignored.
		if (sInstance == null)
		{
			sInstance = new NetConnectionHelper(context);
		}
	}

	/**
	 * 暂停监听网络状态的变化，直到调用onResume()才会重新开始。
	 */
	public static void onPause()
	{
		sIsActivityPaused = true;
		if (sInstance != null)
		{
			sInstance.unregisterReceiver();
		}
	}
	
	/**
	 * 恢复监听网络状态的变化
	 */
	public static void onResume()
	{
		sIsActivityPaused = false;
		if (sInstance != null)
		{
			sInstance.registerReceiver();
		}
	}
	
	
	public static void registerNetStatusListener(Runnable listener)
	{
		sInstance.changeNetStatusListener(listener,true);
	}
	
	public static void unregisterNetStatusListener(Runnable listener)
	{
		sInstance.changeNetStatusListener(listener,false);
	}
	
	/**
	 * Matches by reference: registering an existing listener does nothing, and unregistering
	 * removes the first match only.
	 */
	private void changeNetStatusListener(Runnable runner,boolean register)
	{
		boolean find = false;
		for (int i=0;i<mNetStatusListeners.size();++i)
		{
			if (mNetStatusListeners.get(i) == runner)
			{
				find = true;
				if (!register)
				{
					mNetStatusListeners.remove(i);
					break;
				}
			}
		}
		
		if(!find && register)
		{
			mNetStatusListeners.add(runner);
		}
	}
	
	private void registerReceiver()
	{
		// A non-null receiver field means registration is active; this prevents registering twice
		// on repeated onResume calls.
		if (mNetworkChangeReceiver != null){
			Log.i(TAG,"registerReceiver(): already registered");
			return;
		}
		IntentFilter m_intentFilter = new IntentFilter();
		m_intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		mNetworkChangeReceiver = new NetworkChangeReceiver();
		mContext.registerReceiver(mNetworkChangeReceiver, m_intentFilter);
	}
	
	private boolean isConnectedInternal()
	{
		return (mConnectStatus != NetConnectionHelper.STATUS_NO_CONNECTION);
	}
	

	
		
	private void unregisterReceiver()
	{
		if (mNetworkChangeReceiver == null){
			return;
		}else{
			mContext.unregisterReceiver(mNetworkChangeReceiver);
			// Clearing the field lets a later registerReceiver register again.
			mNetworkChangeReceiver = null;
		}
	}

	
	/**
	 * 设置整个网络组件都连接上后回调的接口--如果已经连接，则马上回调
	 * @param cbk 接口类
	 */
	public static void callWhenNetworkConnected(Runnable cbk)
	{
		callWhenNetworkConnected(cbk,false);
	}
	
	/**
	 * 设置整个网络组件都连接上后回调的接口--如果已经连接，则马上回调
	 * @param cbk 接口类
	 * @param runOnMobile 移动网络下是否也回调
	 */
	public static void callWhenNetworkConnected(Runnable cbk,boolean runOnMobile)
	{
		if ( cbk == null )
		{
			Log.e(TAG,"callWhenNetworkConnected(): callback is NULL");
			return;
		}
		
		registerConnectedCallback(cbk,runOnMobile);
	}
	
	/**
	 * 注册一次性接口---如果已连接则立即回调，否则等到连接时回调一次。
	 * @param cbk		接口类
	 */
	public static void registerConnectedCallback(Runnable cbk)
	{
		registerConnectedCallback(cbk,false);
	}
	
	public static void registerConnectedCallback(Runnable cbk,boolean runOnMobile)
	{
		if (sInstance == null){
			Log.e(TAG,"NOT inited on register");
			return;
		}
		if ( cbk == null )
		{
			Log.e(TAG,"registerConnectedCallback(): callback is NULL");
			return;
		}
		sInstance.setConnectedCallback(cbk,runOnMobile);
	}
	
	/**
	 * 去除一次性接口
	 * @param cbk 接口类
	 */
	public static void unregisterConnectedCallbacks(Runnable cbk)
	{
		if (sInstance == null){
			Log.e(TAG,"NOT inited on unregister");
			return;
		}
		if ( cbk == null )
		{
			Log.e(TAG,"unregisterConnectedCallbacks(): callback is NULL");
			return;
		}
		sInstance.unsetConnectedCallback(cbk);
	}
	
	private void setConnectedCallback(Runnable cbk,boolean runOnMobile)
	{
		// Runs at once when connected over a permitted link; for example, connected over mobile
		// with runOnMobile false, the callback is queued until a non-mobile connection appears.
		if ( isConnectedInternal() && (runOnMobile || !mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE)))
		{
			cbk.run();
			return;
		}
		
		// Re-registering the same Runnable replaces its entry, so the newest runOnMobile flag
		// applies and it runs only once.
		tryRemoveOldCallback(cbk);
		mConnectedCallbacks.add(new ConnectedCallback(cbk,runOnMobile));
	}
	
	private void tryRemoveOldCallback(Runnable cbk)
	{
		for (int i=0;i<mConnectedCallbacks.size();++i)
		{
			if (mConnectedCallbacks.get(i).callback == cbk)
			{
				mConnectedCallbacks.remove(i);
				break;//理论上应该不存在多个相同的对象
			}
		}
	}
	
	private void unsetConnectedCallback(Runnable cbk)
	{
		tryRemoveOldCallback(cbk);
	}

	private void updateConnectionStatus()
	{
		// Any connected type other than ethernet or mobile (compared case-insensitively) is
		// recorded as wifi.
		NetworkInfo netInfo= ((ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected())
		{
			mConnectStatus =  NetConnectionHelper.STATUS_CONNECTED ;
			if (netInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_ETHERNET))	//以太网
			{
				mLinkTypeName = LINK_TYPE_NAME_ETHERNET;
			}
			else if (netInfo.getTypeName().equalsIgnoreCase(LINK_TYPE_NAME_MOBILE)) //移动网络
			{
				mLinkTypeName = LINK_TYPE_NAME_MOBILE;
			}
			else 
			{
				mLinkTypeName = LINK_TYPE_NAME_WIFI;
			}
		}
		else
		{
			mConnectStatus =  NetConnectionHelper.STATUS_NO_CONNECTION;
			mLinkTypeName = LINK_TYPE_NAME_NONE;
		}
		
		Log.i(TAG,"current net status: connected="+ this.isConnectedInternal() + " type_name=" + mLinkTypeName
				+" ConnectedCallbackSize="+ mConnectedCallbacks.size());
		
		//触发事件
		if ( this.isConnectedInternal() && mConnectedCallbacks.size()>0 )
		{
			ArrayList<Runnable> callbacksToRun = new ArrayList<Runnable>();
			// Walking backwards keeps remove(i) from shifting entries not yet visited;
			// mobile-excluded entries are skipped and stay queued.
			for(int i=mConnectedCallbacks.size()-1;i>=0;--i)
			{
				ConnectedCallback connCbk = mConnectedCallbacks.get(i);
				if ( !connCbk.runOnMobile && mLinkTypeName.equals(LINK_TYPE_NAME_MOBILE) )
					continue;
				Log.i(TAG,"Connect callback invoke index="+i+" Runner="+connCbk.callback);
				callbacksToRun.add(connCbk.callback);
				mConnectedCallbacks.remove(i);
			}
			// Running in reverse of collection restores registration order: queued [A,B,C] is
			// collected as [C,B,A] and run A, B, C; running after the scan keeps callbacks that
			// touch the queue from disturbing it.
			for(int i=callbacksToRun.size()-1;i>=0;--i)
			{
				Runnable cbk = callbacksToRun.get(i);
				Log.i(TAG,"Run runner="+cbk);
				cbk.run();
			}
		}

		// Also runs during construction, when the list is still empty.
		for (int i = 0;i<mNetStatusListeners.size();++i)
		{
			mNetStatusListeners.get(i).run();
		}
	}

}
