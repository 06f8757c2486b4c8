/*
 * JavaScript bridge for one view. performLinkingJsiEnhance must run first: it looks up the
 * JsViewToken by id and wires the DynamicConfig, the enhance context and the timer into its core,
 * and every other call reaches the core through that host. The main job is resolving .jsv script
 * URLs to downloaded local files whose MD5 matches a hash taken from the file name or the file
 * header, either synchronously or on a worker thread that reports "__EvCode". It also caches
 * remote resources on background threads that report "__RemoteLoadDone" and can be cancelled by
 * task id, posts reload and back-key notices to the main thread, and stores page state in the
 * core's PageHistory.
 */
package com.solvetra.jsview.core.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;

import com.pelravo.js_view_app.util.JsFileHeaderProc;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;
import com.solvetra.jsi.JSIExtra.JSIExtraTimer;
import com.solvetra.jsview.core.DynamicConfig;
import com.solvetra.jsview.core.JsViewCore;
import com.solvetra.jsview.core.PageHistory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.media.DownloadManagerProxy;
import app.media.MediaLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class RuntimeUtils extends JSIExtraAdvance {

	@CalledByReflect
	public static boolean DeclareInMain(){

		return true;
	}
	
	private JsViewToken host;
	/**
	 * Main-looper handler, so reload and unhandled-back calls run on the UI thread rather than the
	 * JavaScript binding thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Loaders for in-flight cacheRemoteResource tasks by task id, guarded by synchronizing on the
	 * map itself.
	 */
	private Map<Integer, MediaLoader> remoteTasks = new HashMap<Integer, MediaLoader>();

	
	/**
	 * Only the first 80 bytes are read, so the whole header must fit within them; the md5 text is
	 * written into md5Buff.
	 */
	int readJsvHeader(String filePath, StringBuffer md5Buff){

		// jsv file head: /*jsvmd5:<md5>*/ optionally followed by /*jsvapp:<length>:<content>*/

		// return jsv offset if md5 found:
		// -1: if no md5 header or the file could not be read
		// >=0: offset right after the header

		int max_read = 80;
		byte[] buffer = new byte[max_read];
		int rcount = 0;

		try {

			FileInputStream in = new FileInputStream(filePath);
			rcount = in.read(buffer);
			in.close();

		} catch (Exception e) {
			Log.e("RuntimeUtils", "RuntimeUtils.getJsvMd5() failed", e);
			return -1;
		}

		if(rcount<=0){

			return -1;
		}

		String text = new String(buffer, 0, rcount);

		int resStart = text.indexOf("/*jsvmd5:");
		int lastChar = text.indexOf("*/");
		if(resStart ==0 && lastChar>=0) {

			md5Buff.setLength(0);
			md5Buff.append(text.substring(resStart + 9, lastChar));
			int jsvOffset = lastChar + 2;

			if(text.indexOf("/*jsvapp:", jsvOffset)==jsvOffset){

				resStart = jsvOffset+9;
				lastChar = text.indexOf(":", resStart);

				String strAppKeyLen = text.substring(resStart, lastChar);
				int appKeyLen = Integer.parseInt(strAppKeyLen);
				int curPos = jsvOffset + 9 + strAppKeyLen.length() + 1;
				jsvOffset = curPos + appKeyLen + 2;

			}

			return jsvOffset;

		}

		return -1;
	}
	
	/**
	 * Synchronized, so each instance resolves one URL at a time. Returns an absolute local path,
	 * or null on any failure.
	 */
	synchronized String resolveCachedPath(String url){

		// check legal url format first
		if(url.indexOf(".jsv.") < 0){

			Log.e("RuntimeUtils", "Failed to get md5 from url: "+url);
			return null;
		}


		try {

			DownloadManagerProxy dm = host.getCore().getDownloadManagerProxy();

			long st = System.currentTimeMillis();
			MediaLoader mediaLoader = new MediaLoader(dm);
			mediaLoader.load(url, null, null, true, 0);
			File f = mediaLoader.getFile();
			long cost = System.currentTimeMillis()-st;

			Log.d("RuntimeUtils", "js cache file url="+url+" file="+(f!=null ? f.getAbsolutePath() : null) + " cost=" + cost);

			if(f==null || !f.exists()){

				Log.e("RuntimeUtils", "Failed to download file from: " + url);
				return null;
			}

			int offset = 0;
			String expectedMd5 = null;
			// Ordinary files take their expected md5 from the URL and are hashed from offset 0.
			// Files named main.jsv or chunk.jsv take it from their header, and hashing starts
			// after the header.
			if(!url.contains("main.jsv.") && !url.contains("chunk.jsv.")) {

				// For example, "x.jsv.1a2b.js" yields "1a2b"; an empty hex group yields "", which
				// the later isEmpty check rejects.
				Pattern pattern = Pattern.compile(".*\\.jsv\\.([0-9a-f]*)\\.[0-9a-z]+");
				Matcher matcher = pattern.matcher(url);

				if (matcher.find()) {

					expectedMd5 = matcher.group(1);
				}

				if (expectedMd5 == null) {

					Log.e("RuntimeUtils", "Failed to get expected md5 from url: " + url);
					return null;
				}

			}else{

				StringBuffer md5Buff = new StringBuffer();

				offset =  readJsvHeader(f.getAbsolutePath(), md5Buff);

				if(offset<0){

					Log.e("RuntimeUtils", "Failed to get jsv md5 from url: " + url);
					return null;
				}

				expectedMd5 = md5Buff.toString();
			}

			String realMd5 = FileHashUtils.computeFileMd5(f.getAbsolutePath(), offset);
			// startsWith lets the expected value be a prefix, so "1a2b" accepts any real digest
			// beginning with those characters.
			if(realMd5!=null && expectedMd5!=null && !expectedMd5.isEmpty() && realMd5.startsWith(expectedMd5)){

				cost = System.currentTimeMillis()-st;
				Log.d("RuntimeUtils", "js cache file md5 confirm passed cost="+cost);

				// Only main.jsv files also pass their public keys and misc extras to the core.
				if(url.contains("main.jsv.")){

					Bundle extras = new Bundle();
					ArrayList<String> publicKeys = JsFileHeaderProc.getPublicKeyListAndMiscFromFile(f.getAbsolutePath(), realMd5, extras);

					JsViewCore core = host.getCore();
					core.setAppPublicKeyAndMisc(publicKeys, extras);
				}

				return f.getAbsolutePath();

			}else{

				Log.e("RuntimeUtils", "Failed to compare md5 from: " + url+", expected/real="+expectedMd5+"/"+realMd5);
				return null;
			}

		} catch (Exception e) {

			// Any exception, including a header parse error, ends in null.
			Log.e("RuntimeUtils", "cache js failed. url="+url);
			return null;
		}

	}
	
	@JavascriptInterface
	public void cacheRemoteResource(final int taskId, final String url){

		DownloadManagerProxy dm = host.getCore().getDownloadManagerProxy();
		MediaLoader mediaLoader = new MediaLoader(dm);

		synchronized (remoteTasks) {

			// The loader is registered before the thread starts, so cancelCacheRemoteResource can
			// find it at once.
			remoteTasks.put(taskId, mediaLoader);
		}
		
		new Thread(
				() -> {
					JSONObject event=new JSONObject();
					// The worker reports taskId, filePath (null when no file was produced) and the
					// loader status as "__RemoteLoadDone", then drops the task entry.
					mediaLoader.load(url, null, null, true, 0);
					File f = mediaLoader.getFile();
					String filePath=null;
					if(f!=null){
						filePath=f.getAbsolutePath();
					}
					try {
						event.put("taskId",taskId);
						event.put("filePath",filePath);
						event.put("errorCode",mediaLoader.getStatus());
						host.dispatchEvent("__RemoteLoadDone", event.toString());
					} catch (JSONException e) {
						Log.e("RuntimeUtils","JSON error:",e);
					}

					synchronized (remoteTasks){

						remoteTasks.remove(taskId);
					}
				}
		).start();
	}
	
	@JavascriptInterface
	public void cancelCacheRemoteResource(int taskId){

		synchronized (remoteTasks){


			// Unknown or already finished task ids are ignored.
			if(remoteTasks.containsKey(taskId)){

				remoteTasks.get(taskId).cancel();
			}
		}
	}
	
	@JavascriptInterface
	public void applyFont(String name, String fontsData){
		host.getCore().getCanvasAttach().loadFont(name, fontsData);
	}
	
	@JavascriptInterface
	public String getUrlParameter(){
		 return host.getCore().getUrlParameter();
	}
	
	@JavascriptInterface
	public void setDebugImageBaseUrl(String url){
		host.getCore().getCanvas().setSourcePath("file://" + url + "/image_path.js");
	}
	
	@JavascriptInterface
	public void takeCanvas(final AbstractLayer.Extra.Function f){

		Log.d("RuntimeUtils", "RuntimeUtils.takeCanvas()");

		final JsViewCore jsCore = host.getCore();

		// once the canvas exists, hand its handlers JSON to the callback
		jsCore.waitForCanvas(

			()->{

				jsCore.getCanvas().takeHandlers(

						()-> {

							String canvasJson = jsCore.getCanvas().getHandlersJson();
							callFunction(f, new String[]{canvasJson}, 1);

						}
				);

			}


		);

	}
	
	@JavascriptInterface
	public boolean isInvalidUrl(String url){
		return host.getCore().isInvalidUrl(url);
	}
	
	@JavascriptInterface
	public String getNetStatus(){
		return host.getNetStatus();
	}

	@JavascriptInterface
	public boolean isJsViewVisible(){
		return host.isVisible();
	}
	
	/**
	 *  Joint wait and get-homepage
	 * @return an jsv object as below:
	 * {
	 *	 url: ...
	 *	 isRemote: true|false
	 * }
	 */
	@JavascriptInterface
	public String getHomepagePath(){
		
		String homepage;
		Log.w("RuntimeUtils", "RuntimeUtils.getHomepagePath()");

		// Blocks the calling JavaScript thread until the homepage is set or reset; a null result
		// gives "{}".
		homepage = host.waitHomepage();
		if(homepage==null) {
			
			return "{}";
		}
		
		// isRemote is true for http and https URLs.
		boolean isRemote = URLUtil.isNetworkUrl(homepage);
		host.getCore().triggerPassDownUrlInfo();
		
		try {
			
			JSONObject jv = new JSONObject();
			jv.put("url", homepage);
			jv.put("isRemote", isRemote);
			return jv.toString();
			
		} catch (JSONException e) {
			
			Log.d("RuntimeUtils","JSON error:",e);
		}
		
		return "{}";
	}
	
	@JavascriptInterface
	public String getAppUrl(){
		
		String appUrl= host.getAppUrl();
		if(appUrl!=null && !appUrl.isEmpty()) {
			
			host.getCore().triggerPassDownAppUrlInfo(appUrl);
		}
		
		return appUrl;
	}

	@JavascriptInterface
	public String getHistoryHashSpec(){
		
		return host.getHistoryHash();
	}
	
	@JavascriptInterface
	public void notifyUnhandledBack(int action){

        Log.d("RuntimeUtils", "notifyUnhandledBack action="+action);
		mainHandler.post(
				()->host.getCore().notifyUnhandledBack(action==1 ? 0 : 1)
		);
	}
	
	/**
	 * called from Javascript context
	 */
	@JavascriptInterface
	public void performLinkingJsiEnhance(int token, JSIEnhanceContext costume, DynamicConfig dynamicConfig, JSIExtraTimer timer){
		
		// Must run before every other bridge call, because it is what sets host.
		this.host = JsViewToken.findById(token);
		JsViewCore core = host.getCore();
		
		dynamicConfig.attachHost(host);
		costume.setContext(core.getContext());
		
		host.getCore().setJSIEnhanceContext(costume);
		host.getCore().setJSITimer(timer.getTimer());
		
	}
	
	
    @JavascriptInterface
    public void notifyAppName(String name){
    	
    	if(name!=null && !name.isEmpty()) {
    		
    		host.getCore().setAppNameFromJs(name);
    	}
    }

	@JavascriptInterface
	public void windowLocationReload(){

		mainHandler.post(
				()->{

					host.getCore().reload();
				}
		);
	}

	@JavascriptInterface
	public void savePageInfo(String pageId, String pageJson){

		host.getCore().getPageHistoryData().push(pageId, pageJson);
	}

	@JavascriptInterface
	public String getPageInfo(String pageId){

		PageHistory history = host.getCore().getPageHistoryData();
		String topKey = history.peekKey();
		// Pops only when the top entry's key matches, so each saved page state can be read once;
		// on a mismatch the history is left untouched and null is returned.
		if(topKey!=null && topKey.equals(pageId)){

			return history.popValue();
		}

		return null;
	}

	@JavascriptInterface
	public int getJsViewCoreCodeRevision(){

		// Integer.parseInt throws NumberFormatException if the revision string is not a plain
		// integer.
		return Integer.parseInt(JsViewCore.sJsViewCoreRevision);
	}

	@JavascriptInterface
	public String getJsvCachedPath(String url){

		return resolveCachedPath(url);
	}

	@JavascriptInterface
	public void getJsvCachedPathAsync(final int id, final String url){

		new Thread(
			()->{

				// Runs off the calling thread and reports the id and filePath (null on failure) as
				// "__EvCode"; because resolveCachedPath is synchronized, concurrent requests still
				// resolve one at a time.
				String filePath = resolveCachedPath(url);

				JSONObject event=new JSONObject();

				try {
					event.put("id",id);
					event.put("filePath",filePath);
					host.dispatchEvent("__EvCode", event.toString());
				} catch (JSONException e) {
					Log.e("RuntimeUtils","JSON error:",e);
				}

			}
		).start();

	}
    
    @JavascriptInterface
    public String getScreenInfo(){
    	
		return null;
    }

}
