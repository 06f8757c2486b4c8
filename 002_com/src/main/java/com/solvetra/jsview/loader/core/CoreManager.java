/*
 * Finds where the JsView core files live and packs them into the parameter bundle returned for a
 * core request. requestCore first tries an embedded SDK registered through reflection; its version
 * getter and its path getter are both invoked on the same stored object. If that does not yield a
 * core, it falls back to a remote download through CoreUpdater. buildParams then lists each
 * directory and reads the v8 library revision from its file name. For callers in another package,
 * it prefixes each path with this package's content provider URI.
 */
package com.solvetra.jsview.loader.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.solvetra.jsview.loader.coreupdater.CoreUpdater;
import com.solvetra.jsview.loader.intf.ParamsBuilder;
import com.solvetra.utils.NetConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreManager {

  /**
   * Shared by both registered methods: each registration overwrites it, so the version getter and
   * the path getter are invoked on whichever object was registered last.
   */
  public static Object embeddedSdk;
  public static Method getVersionMethod;
  public static Method getPathsMethod;

  public static final int kPurposeGetVersion = 1;
  public static final int kPurposeExtractFiles = 2;

  /**
   * Any other purpose still replaces embeddedSdk but registers no method.
   */
  public static void registerEmbeddedSdk(int purpose, Object object, Method method) {
    embeddedSdk = object;
    switch (purpose) {
      case kPurposeGetVersion:
        embeddedSdk = object;
        getVersionMethod = method;
        break;
      case kPurposeExtractFiles:
        embeddedSdk = object;
        getPathsMethod = method;
        break;
    }
  }

  public static Bundle requestCore(Context context, String version, String gameAPK, String remote,
      String cookie, CoreUpdater.CoreDownloadCallback callback) {
    // Only logs: the remote download below blocks, so callers are expected to run this on a worker
    // thread, as AsyncCallDispatcher does.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Log.e("JsViewCoreManager2", "Should not run in main thread");
    }
    // A caller whose package name differs from gameAPK reads the files across processes, so its
    // paths get a content URI prefix in buildParams.
    boolean binary = !context.getPackageName().equals(gameAPK);
    if (embeddedSdk != null) {
      try {
        String embeddedVersion = (String) getVersionMethod.invoke(embeddedSdk);
        Log.d("JsViewCoreManager2", "embedded sdk version=" + embeddedVersion);
        // The embedded files are used only for an exact version match with a V1 path bundle; any
        // other case, including an exception from the reflective calls, continues to the remote
        // download.
        if (embeddedVersion != null && embeddedVersion.equals(version)) {
          Bundle pathes = (Bundle) getPathsMethod.invoke(embeddedSdk);
          if (pathes.getString("FormatVersion").equals("V1")) {
            Log.d("JsViewCoreManager2", "Use pathes from embedded sdk");
            return buildParams(context, embeddedVersion, binary, pathes.getString("dexDir"),
                pathes.getString("jsDir"), pathes.getString("forgeDir"),
                pathes.getString("v8Dir"));
          }
        }
      } catch (Exception e) {
        Log.e("JsViewCoreManager2", "Error invoke failed:", e);
      }
    }
    CoreUpdater.Config config = new CoreUpdater.Config();
    NetConfig netConfig = new NetConfig();
    netConfig.cookie = cookie;
    // askRemoteCore fills config with the local directories of the core; a negative result means
    // no usable core, which is reported to the caller as null.
    int ret = CoreUpdater.getInstance()
        .askRemoteCore(context, remote, netConfig, version, config, callback);
    if (ret < 0) {
      Log.e("JsViewCoreManager2", "Error: Get remote core failed ret=" + ret);
      return null;
    }
    String dex = config.dexDir;
    String js = config.jsDir;
    String forge = config.forgeLibDir;
    String v8 = config.v8LibDir;
    Log.d("JsViewCoreManager2", "Use pathes from remote download");
    return buildParams(context, version, binary, dex, js, forge, v8);
  }

  public static Bundle buildParams(Context context, String version, boolean binary,
      String dexDir, String jsDir, String forgeDir, String v8Dir) {
    String prefix = "";
    if (binary) {
      prefix = "content://" + context.getPackageName() + '.' + "shareJsvFile";
    }

    ArrayList<Bundle> dex = listFiles(dexDir);
    ArrayList<Bundle> js = listFiles(jsDir);
    ArrayList<Bundle> forge = listFiles(forgeDir);
    ArrayList<Bundle> v8 = listFiles(v8Dir);

    int v8ver = -1;
    // Takes the first libv8.<rev>.so whose revision parses; without one the whole result is null,
    // so a core without a readable v8 library is treated as unavailable.
    for (Bundle fd : v8) {
      String name = fd.getString("name");
      if (name.startsWith("libv8.") && name.endsWith(".so")) {
        v8ver = parseRevision(name);
        Log.d("JsViewCoreManager2", "buildAckVersionInfo(): found v8 ver=" + v8ver);
        if (v8ver != -1) {
          break;
        }
      }
    }
    if (v8ver == -1) {
      Log.e("JsViewCoreManager2", "Error: parse v8 version failed");
      return null;
    }
    return
        ParamsBuilder.build(
            version,
            binary,
            prefix + dexDir,
            dex,
            prefix + jsDir,
            js,
            prefix + forgeDir,
            forge,
            v8ver,
            prefix + v8Dir,
            v8);
  }

  /**
   * File.list returns null when the path is missing or is not a directory, and this yields an
   * empty list rather than an error; each entry holds only the file name, under "name".
   */
  public static ArrayList<Bundle> listFiles(String pathname) {
    ArrayList<Bundle> ret = new ArrayList<>();
    String[] files = (new File(pathname)).list();
    if (files == null) {
      return ret;
    }
    for (String name : files) {
      Bundle b = new Bundle();
      b.putString("name", name);
      ret.add(b);
    }
    return ret;
  }

  public static void setDebugFlags(String flags) {
    try {
      Log.d("JsViewCoreManager2", "setDebugFlags: flags=" + flags);
      // Only validates the JSON; the parsed flags are not applied
      new JSONObject(flags);
    } catch (JSONException e) {
      Log.e("JsViewCoreManager2", "Debug flags parse failed:", e);
    }
  }

  /**
   * Needs exactly three dot-separated parts: "libv8.123.so" gives 123, while "libv8.so" or
   * "libv8.1.2.so" gives -1, as does a non-numeric middle part.
   */
  public static int parseRevision(String fileName) {
    try {
      String parts[] = fileName.split("\\.");
      if (parts.length == 3) {
        return Integer.parseInt(parts[1]);
      } else {
        return -1;
      }
    } catch (Exception e) {
      Log.e("JsViewCoreManager2", "Error: getRevisionFromFileName:", e);
      return -1;
    }
  }
}
