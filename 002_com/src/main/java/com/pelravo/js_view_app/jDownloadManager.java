/*
 * Exposes download management to JavaScript running in a JsView, saving files under a version
 * subdirectory of the app cache. Each start call builds a ConcurrentHashMap item with url, md5,
 * path, status, sizes, a token and delete and pause flags. It appends the item to downloadInfo and
 * starts a DownloadTask thread for it. Pause, resume and delete calls only change an item's
 * fields, and its task thread acts on them within about a second. The page polls getItemAllInfo to
 * read every item as JSON, and it addresses items by token.
 */
package com.pelravo.js_view_app;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import cn.seldanix.process_utils.DiskIOUtils;
import cn.seldanix.process_utils.MD5Util;

import com.solvetra.jsview.JsView;
import com.pelravo.js_view_app.util.Common;
import com.pelravo.js_view_app.util.http.DownLoadFileCallBack;
import com.pelravo.js_view_app.util.http.OkHttpUtil;
import com.pelravo.js_view_app.util.http.ReqProgressCallBack;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class jDownloadManager {
	public static final String TAG = "jDownloadManager";
	public Context mContext;
	/**
	 * All saved files must resolve inside this cache subdirectory; isInsideDownloadDir enforces
	 * this.
	 */
	public String downloadDir;
	/**
	 * A Vector, so single calls are synchronized; blocks that must not see a concurrent removal
	 * lock on the list itself.
	 */
	public List<Map<String, Object>> downloadInfo;
	public int download_index;

	public boolean downloadRun;

	/**
	 * Next token to hand out; it starts at 1 and is post-incremented for each accepted start call,
	 * so the first item gets 1.
	 */
	public int token;
	public int currentIndex;
	public DownLoadFileCallBack handler;
	public String STATUS_FINISHED = "finished";
	public String STATUS_IDLE = "idle";
	public String STATUS_RUNNING = "running";
	public String STATUS_ERROR = "error";
	
	/**
	 * mkdir creates only the last level, so this relies on the cache directory existing. An
	 * existing directory is emptied but kept, except in the JSView process.
	 */
	public jDownloadManager (Context context) {
		mContext = context;
		downloadDir = mContext.getCacheDir().getPath() + "/version";
		File versionDir = new File(downloadDir+"/");
		if (!versionDir.exists()) {
			versionDir.mkdir();
		} else {
			if (!Common.isJSViewProcess(context)) {
				deleteDirWihtFile(versionDir, false);
			}
		}
		try {
			// 0755 is octal: owner read, write and execute, everyone else read and execute. A
			// failure is only logged.
			DiskIOUtils.chmod(versionDir, 0755);
		} catch (Exception e) {
			e.printStackTrace();
		}
		downloadInfo = new Vector<Map<String, Object>>();
		downloadRun = true;
		token = 1;
	}
	/**
	 * Subdirectories are always emptied and removed; the directory passed in is removed only when
	 * delete is true.
	 */
	public static void deleteDirWihtFile(File dir, boolean delete) {
		if (dir == null || !dir.exists() || !dir.isDirectory())
      return;
		for (File file : dir.listFiles()) {
      if (file.isFile())
          file.delete(); 
      else if (file.isDirectory()) 
          deleteDirWihtFile(file, true); 
		} 
		if (delete)
			dir.delete();
	}
	/**
	 * Canonical paths resolve .. and symbolic links. Requiring base plus a separator rejects the
	 * base itself and siblings such as version2. For example, a name of ../x.apk resolves into the
	 * cache directory and returns false. Any IOException also returns false.
	 */
	private boolean isInsideDownloadDir(File f) {
		try {
			String base = new File(downloadDir).getCanonicalPath();
			String target = f.getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	private void downLoadThread() {
		new Thread(new Runnable() {
			public void run() {
				currentIndex = 0;
				download_index = -1;
				handler = null;
				Map<String, Object> item;
				int i;
				
				while(downloadRun) {
					int count = downloadInfo.size();
					for (i = count - 1; i >= 0; --i) {
						item = downloadInfo.get(i);
						Boolean deleteFlag = (Boolean) item.get("delete");
						if (deleteFlag == true) {
							if (item.get("status").equals(STATUS_RUNNING)) {
								handler.cancel();
								handler = null;
							}

							File f = new File((String)item.get("path"));
							if (f.exists())
							    f.delete();

							downloadInfo.remove(i);
							if (download_index >= i) download_index--;
							if (currentIndex > i) currentIndex--;
						}
					}
					Log.d(TAG, "current index:" + currentIndex + ", download index:" + download_index);
					if (currentIndex != download_index) {
						while (currentIndex < downloadInfo.size()) {
							item = downloadInfo.get(currentIndex);
							if (item.get("status").equals(STATUS_IDLE) && !(Boolean)item.get("pause")) {
								download_index = currentIndex;
								break;
							}
							currentIndex++;
						}

						if (download_index == currentIndex) {
							final Map<String, Object> a = downloadInfo.get(download_index);
							File file = new File((String)a.get("path"));
							a.put("status", STATUS_RUNNING);
							handler = OkHttpUtil.downloadFile((String)a.get("url"), file, new ReqProgressCallBack(){
								// 显示下载进度
								@Override
								public void onProgress(long total, long current) {
									Log.d(TAG, "total:" + total + ", current:" + current);
									a.put("downloaded", current);
									a.put("length", total);
								}

								@Override
								public void onFail(Exception e) {
									handler = null;
									Log.d(TAG, "Download apk failed, net error");
									a.put("status", STATUS_ERROR);
									currentIndex++;
								}

								@Override
								public void onSuccess(Object obj) {
									File file = (File) obj;
									handler = null;
									if (!((String)a.get("md5")).isEmpty() && !MD5Util.checkMd5sum((String)a.get("path"), (String)a.get("md5"))) {
										Log.d(TAG, "Download apk failed, md5 check error");
										a.put("status", STATUS_ERROR);
										currentIndex++;
									} else {
										Log.d(TAG, "Download apk success");
										a.put("downloaded", a.get("length"));
										a.put("status", STATUS_FINISHED);
										currentIndex++;
									}
								}
							});
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	/**
	 * Each item gets its own thread, so all unpaused items download at the same time.
	 */
	private void downloadFile(final Map<String, Object> item) {
		new Thread(new DownloadTask(this, item)).start();
	}
	/**
	 * Returns null and registers nothing when jsview is null.
	 */
	public static jDownloadManager enableBridge(Context context, JsView jsview) {
		if (jsview != null) {
			jDownloadManager jsManager = new jDownloadManager(context);
			jsview.addJavascriptInterface(jsManager, "jDownloadManager");
			return jsManager;
		} else {
			Log.e(TAG, "Error: invalid jsview");
			return null;
		}
	}
	/**
	 * The argument is an item token, not a list position. Running or idle items, including paused
	 * ones because pausing sets idle, are only flagged; their DownloadTask then cancels the
	 * request and removes the file and item itself. Finished or failed items no longer have a
	 * looping task, so they are removed here. An unknown token does nothing.
	 */
	@JavascriptInterface
	public void deleteDownload(int index) {
		Log.d(TAG, "delete download:" + index);
		Map<String, Object> item;
		for (int i = 0; i < downloadInfo.size(); i++) {
			item = downloadInfo.get(i);
			if ((Integer)item.get("token") == index) {
				if (STATUS_RUNNING.equals(item.get("status")) || STATUS_IDLE.equals(item.get("status"))) {
					item.put("delete", true);
				} else {
					File f = new File((String)item.get("path"));
					if (f.exists())
					    f.delete();
					
					synchronized(downloadInfo){
						downloadInfo.remove(item);
				  };
				}
				break;
			}
		}
	}	
	/**
	 * Under the list lock, marks finished any non-error item whose downloaded count equals a
	 * nonzero length, for example 5000 of 5000 bytes; an item with length 0 keeps its status. The
	 * list of maps is then serialized as a JSON array of objects.
	 */
	@JavascriptInterface
	public String getItemAllInfo() {
		synchronized(downloadInfo){
			for(Map<String, Object> item : downloadInfo) {
				// length and downloaded are stored as Long from 0L, File.length or onProgress, so
				// these casts hold.
				long contentLength = (Long)item.get("length");  
				if (!STATUS_ERROR.equals(item.get("status")) && (Long)item.get("downloaded") == contentLength && contentLength != 0) {
					item.put("status", STATUS_FINISHED);
				}
		  };
			JSONArray jsonArray = new JSONArray(downloadInfo);
			String str = jsonArray.toString();
			Log.d(TAG, "getItemAllInfo:" + str);
			return str;
		}
	}
	/**
	 * Status becomes idle rather than a distinct paused value; the task loop pauses the request
	 * handle on its next pass.
	 */
	@JavascriptInterface
	public void pauseDownload(int index) {
		Log.d(TAG, "pause download:" + index);
		Map<String, Object> item;
		for (int i = 0; i < downloadInfo.size(); i++) {
			item = downloadInfo.get(i);
			if ((Integer)item.get("token") == index) {
				item.put("pause", true);
				item.put("status", STATUS_IDLE);
				break;
			}
		}
	}
	/**
	 * Status is set to running at once. On its next pass the task loop resumes the handle, or
	 * starts the request if the item was paused before it began.
	 */
	@JavascriptInterface
	public void resumeDownload(int index) {
		Log.d(TAG, "resume download:" + index);
		Map<String, Object> item;
		for (int i = 0; i < downloadInfo.size(); i++) {
			item = downloadInfo.get(i);
			if ((Integer)item.get("token") == index) {
				item.put("pause", false);
				item.put("status", STATUS_RUNNING);
				break;
			}
		}
	}
	/**
	 * Without an md5, any existing file of that name counts as finished, and its size fills length
	 * and downloaded.
	 */
	@JavascriptInterface
	public void startDownload(String url, String name) {
		Log.d(TAG, "startDownload:" + token);
	    ConcurrentHashMap<String, Object> d = new ConcurrentHashMap<String, Object>();
	    d.put("url", url);
	    d.put("md5", "");
	    String savedFile = downloadDir+"/"+name;
	    // A rejected name returns before an item is made, so no token is used.
	    if (!isInsideDownloadDir(new File(savedFile))) {
	    	Log.e(TAG, "Error: invalid file name:" + name);
	    	return;
	    }
	    d.put("location",downloadDir);
	    // Removes every occurrence of .apk, not only a suffix.
	    d.put("name", name.replace(".apk",""));
	    d.put("path", savedFile);
	    File f = new File(savedFile);
	    if (f.exists()) {
	    	d.put("status", STATUS_FINISHED);
	    	d.put("length", f.length());
	    	d.put("downloaded", f.length());
	    } else {
	    	d.put("status", STATUS_IDLE);
	    	d.put("length", 0L);
	    	d.put("downloaded", 0L);
	    }

	    d.put("token", token++);
	    d.put("delete", false);
	    d.put("pause", false);
	    downloadInfo.add(d);
	    downloadFile(d);
	}

	/**
	 * Works like startDownload, except an existing file counts as finished only when its md5
	 * matches. Otherwise the item starts idle, is downloaded, and DownloadCallback checks the md5
	 * again.
	 */
	@JavascriptInterface
	public void startDownloadMd5(String url, String name, String md5) {
		Log.d(TAG, "startDownloadMd5,url:" + url);
	    ConcurrentHashMap<String, Object> d = new ConcurrentHashMap<String, Object>();
	    d.put("url", url);
	    d.put("md5", md5);
	    String savedFile = downloadDir+"/"+name;
	    if (!isInsideDownloadDir(new File(savedFile))) {
	    	Log.e(TAG, "Error: invalid file name:" + name);
	    	return;
	    }
	    d.put("location",downloadDir);
	    d.put("name", name.replace(".apk",""));
	    d.put("path", savedFile);


	    File downloadFile = new File(savedFile);
	    if (downloadFile.exists() && MD5Util.checkMd5sum(savedFile, md5)) {
		    d.put("status", STATUS_FINISHED);
		    d.put("length", downloadFile.length());
		    d.put("downloaded", downloadFile.length());
	    } else {
		    d.put("status", STATUS_IDLE);
		    d.put("length", 0L);
		    d.put("downloaded", 0L);
	    }
		
		d.put("token", token++);
	    d.put("delete", false);
	    d.put("pause", false);
		downloadInfo.add(d);
		downloadFile(d);
	}
}
