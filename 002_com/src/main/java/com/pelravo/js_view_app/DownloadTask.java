/*
 * Runs one download on its own thread by polling the info map whose delete and pause flags the
 * manager's JavaScript methods change. The first unpaused pass starts the OkHttp request with a
 * DownloadCallback and keeps the returned handle to pause, resume or cancel it. The callback
 * writes the final status into the same map, which ends the loop on the next pass. The loop also
 * ends once the manager's downloadRun is false.
 */
package com.pelravo.js_view_app;

import com.pelravo.js_view_app.util.http.DownLoadFileCallBack;
import com.pelravo.js_view_app.util.http.OkHttpUtil;

import java.io.File;
import java.util.Map;

public class DownloadTask implements Runnable {
    public final Map info;
    public final jDownloadManager manager;

    public DownloadTask(final jDownloadManager manager, final Map info) {
      this.info = info;
      this.manager = manager;
    }

    // Polls the item once a second until it is deleted, finished or failed.
    @Override
    public void run() {
      Map item;

      DownLoadFileCallBack handler = null;
      while (manager.downloadRun) {
        item = info;
        Boolean deleteFlag = (Boolean) item.get("delete");
        if (deleteFlag == true) {
          if (handler != null) {
            handler.cancel();
          }
          File f = new File((String)item.get("path"));
          if (f.exists())
              f.delete();
          synchronized(manager.downloadInfo){
              manager.downloadInfo.remove(item);
          }
          break;
        }
          
        // Checked before any request, so an item created as finished because its file already
        // existed never downloads.
        if (manager.STATUS_ERROR.equals(item.get("status")) || manager.STATUS_FINISHED.equals(item.get("status"))) {
          break;
        }
          
        if ((Boolean) item.get("pause")) {
          if (handler != null) {
            handler.pause();
          }
        } else if (handler != null) {
          handler.resume();
        }
          
        File file = new File((String)item.get("path"));

        if (!(Boolean) item.get("pause")) {
          item.put("status", manager.STATUS_RUNNING);
        }
          
        // A download paused before it ever started is not requested until resumeDownload clears
        // the pause flag.
        if (handler == null && !(Boolean) item.get("pause")) {
          handler = OkHttpUtil.downloadFile((String)item.get("url"), file, new DownloadCallback(this));
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

  }
