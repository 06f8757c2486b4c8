/*
 * Keeps a process-wide registry of per-view tokens, each holding one JsViewCore weakly plus page
 * state: homepage, app URL, history hash, data domain, network status and visibility. State
 * changes are pushed to JavaScript as named events through a JSIMessageSubject and are dropped
 * silently until a subject is set. Visibility is shown AND focused, and a visibility event fires
 * only when that combined value flips. waitHomepage blocks its caller on homepageLock until
 * setHomepage or resetHomepage signals it.
 */
package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.util.Log;

import com.solvetra.enhance.JSIMessageSubject;
import com.solvetra.jsview.core.JsViewCore;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsViewToken {

	/**
	 * Incremented before use, so the first token id is 1.
	 */
	private static int lastId = 0;
	private static Map<Integer, JsViewToken> instances = new ConcurrentHashMap<Integer, JsViewToken>();

	private String historyHash;
	private String homepage;
	private String appUrl;
	private int token;
	private boolean homepageReady = false;
	private Object homepageLock = new Object();

	private JSIMessageSubject messageSubject = null;
	private Object subjectLock = new Object();

	private String dataDomain = "";
    private boolean shown = false, focused = true;

	/**
	 * Held weakly so the token does not keep the core alive; getCore returns null once the core
	 * has been collected.
	 */
	WeakReference<JsViewCore> coreRef;
	private Bundle netStatusBundle = null;

	public static int createToken(JsViewCore core) {
		lastId++;
		instances.put(lastId, new JsViewToken(lastId, core));
		Log.d("CommonUtils", "create token=" + lastId);
		return lastId;
	}

    private void notifyVisibility(boolean visibility){

        // Sent as the "__JsvVisibility" event with status "show" or "hide".
        String msg = visibility?"{\"status\":\"show\"}":"{\"status\":\"hide\"}";
        dispatchEvent("__JsvVisibility", msg);

    }

	public static void destroyToken(int token) {
		Log.d("CommonUtils", "remove token=" + token);
		instances.remove(token);
	}

	public static JsViewToken findById(int token) {
		return instances.get(token);
	}

	private JsViewToken(int token, JsViewCore core) {
		this.token = token;
		coreRef = new WeakReference<JsViewCore>(core);
	}

	public void resetHomepage() {
		synchronized (this.homepageLock) {
			this.homepage = null;
			this.homepageReady = false;
			this.homepageLock.notifyAll();
		}
	}


	/**
	 * Copies every Bundle entry into a JSON object; if no status has been set or JSON building
	 * fails, it falls back to NetType "none" with Connected false.
	 */
	private String buildNetStatus(){

		if(netStatusBundle!=null){

			try {

				JSONObject jv = new JSONObject();
				for (String k : netStatusBundle.keySet()) {
					jv.put(k, netStatusBundle.get(k));
				}

				return jv.toString();

			} catch (JSONException e) {

				Log.e("CommonUtils", "JSON error", e);
			}

		}else{

			Log.e("CommonUtils", "Error: Net status unset!");
		}

		return "{\"NetType\":\"none\",\"Connected\":false}";
	}

	public void setNetStatus(Bundle netStatus) {

		this.netStatusBundle = netStatus;
		dispatchEvent("__JsvNet", buildNetStatus());

	}

	public void setMessageSubject(JSIMessageSubject subject){

		synchronized (subjectLock) {

			messageSubject = subject;
		}
	}

    public void setHistoryHash(String hash){

        // For example, "page2" becomes "#page2", while "#page2" and null pass through unchanged.
        if(hash!=null && !hash.startsWith("#")) {
            hash = "#" + hash;
        }
        historyHash = hash;
        dispatchEvent("__JsvHHC", hash);

    }

	public void dispatchEvent(String type, String data){

		// Posting while holding subjectLock keeps setMessageSubject from swapping the subject in
		// the middle of a dispatch.
		synchronized (subjectLock) {

			if(messageSubject!=null) {
				messageSubject.postNotify(type, data);
			}
		}
	}

    public void setFocused(boolean focused) {

        // For example, with shown true and focus going from false to true, previous is false and
        // current is true, so "show" is sent; focus changes while hidden send nothing.
        boolean prevVisibility = shown && this.focused;
        this.focused = focused;
        boolean curVisibility = shown && focused;

        if(prevVisibility!=curVisibility){

            notifyVisibility(curVisibility);
        }
    }

	public String getAppUrl() {
		return appUrl;
	}

	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

    public void setShown(boolean shown){

        boolean prevVisibility = this.shown && focused;
        this.shown = shown;
        boolean curVisibility = this.shown && this.focused;

        if(prevVisibility!=curVisibility){

            notifyVisibility(curVisibility);
        }

    }

	public String getDataDomain(){

		return dataDomain;
	}

	public void setDataDomain(String domain){

		// Null is ignored, so dataDomain is never null; it starts as an empty string.
		if(domain!=null) {
			dataDomain = domain;
		}
	}

	public String getHistoryHash() {
		return historyHash;
	}

	public void setHomepage(String homepage) {
		synchronized (this.homepageLock) {
			this.homepage = homepage;
			this.homepageReady = true;
			this.homepageLock.notifyAll();
		}
	}

	public JsViewCore getCore() {

		return coreRef.get();
	}

	public String getNetStatus() {
		return buildNetStatus();
	}
	
	public boolean isVisible(){
		
		return shown && focused;
	}

	public int getToken() {
		return token;
	}

	public String waitHomepage() {

		synchronized (this.homepageLock) {

			// Waits once only: if resetHomepage, an interrupt or a spurious wakeup ends the wait
			// before setHomepage has run, the caller gets null.
			if (!this.homepageReady) {

				try {

					this.homepageLock.wait();

				} catch (InterruptedException e) {

					Log.e("CommonUtils", "HomepageReady wait error.", e);
				}

				if (!this.homepageReady) {

					return null;
				}
			}

			return this.homepage;
		}
	}

}
