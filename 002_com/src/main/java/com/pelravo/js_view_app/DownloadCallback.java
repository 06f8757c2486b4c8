/*
 * Receives progress and completion events for one DownloadTask and writes them into that task's
 * shared info map, where the task's polling loop and getItemAllInfo read them. A failure, or a
 * finished file whose md5 is set and does not match, marks the item as error; any other success
 * marks it finished. Both outcomes also clear the manager's handler field.
 */
package com.pelravo.js_view_app;

import android.util.Log;

import cn.seldanix.process_utils.MD5Util;

import com.pelravo.js_view_app.util.http.ReqProgressCallBack;

import java.io.File;

public class DownloadCallback implements ReqProgressCallBack {

  public final DownloadTask task;

  public DownloadCallback(final DownloadTask task) {
    this.task = task;
  }

  @Override
  public void onFail(Exception e) {
    task.manager.handler = null;
    Log.d(jDownloadManager.TAG, "Download apk failed, net error");
    task.info.put("status", task.manager.STATUS_ERROR);
  }

  @Override
  public void onProgress(long total, long current) {
    Log.d(jDownloadManager.TAG, "total:" + total + ", current:" + current);
    task.info.put("downloaded", current);
    task.info.put("length", total);
  }

  @Override
  public void onSuccess(Object obj) {
    File file = (File) obj;
    task.manager.handler = null;
    // An empty md5, which startDownload stores, skips the check; otherwise the file at the item's
    // path is hashed.
    if (!((String)task.info.get("md5")).isEmpty() && !MD5Util.checkMd5sum((String)task.info.get("path"), (String)task.info.get("md5"))) {
      Log.d(jDownloadManager.TAG, "Download apk failed, md5 check error");
      task.info.put("status", task.manager.STATUS_ERROR);
    } else {
      Log.d(jDownloadManager.TAG, "Download apk success");
      task.info.put("downloaded", task.info.get("length"));
      task.info.put("status", task.manager.STATUS_FINISHED);
    }
  }

}
