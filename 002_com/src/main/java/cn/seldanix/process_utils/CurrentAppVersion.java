/*
 * Stores two sets of version data, "coat" and "core", in static fields filled by
 * setCoatVersionInfo and setCoreVersionInfo, and builds display version names from them. The
 * simple getters ignore their Context and return the stored fields. getVerName builds the core
 * name once and caches it in mVersionName under mVersionNameLocker, so core info must be set
 * before its first successful call. getLauncherVerName rebuilds the coat name on every call under
 * the same lock. Both return "unknow" when no name has been set.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class CurrentAppVersion
{
  public static final String TAG = "CurrentAppVersion";
  public static String mCoatVersionName;
  public static int mCoatVersionCode;
  public static int mCoatCodeRevision;
  public static int mCoatMarketCode;
  public static String mCoreVersionName;
  public static int mCoreVersionCode;
  public static int mCoreCodeRevision;
  public static String mVersionName = null;
  public static ReentrantLock mVersionNameLocker = new ReentrantLock();

  static
  {
    mCoatVersionName = null;
    mCoatVersionCode = 0;
    mCoatCodeRevision = 0;
    mCoatMarketCode = 0;
    mCoreVersionName = null;
    mCoreVersionCode = 0;
    mCoreCodeRevision = 0;
  }

  // Turns "a.b.c" into "a.b.<marketCode>.<codeRevision or c>"
  public static String addSuffixToVerName(String versionName, int marketCode, int codeRevision)
  {
    String result;
    // A dot must exist and not be the first character, so "5" or ".5" comes back unchanged.
    if (versionName.lastIndexOf(".") > 0)
    {
      String[] parts = versionName.split("\\.");
      if (parts.length < 3)
      {
        Log.i("CurrentAppVersion", "addMarketCodeToVerName(): error, not changed, vername=" + versionName);
        result = versionName;
      }
      else
      {
        StringBuilder builder = new StringBuilder();
        builder.append(parts[0]);
        builder.append(".");
        builder.append(parts[1]);
        builder.append(".");
        builder.append(marketCode);
        builder.append(".");
        // A zero or negative revision keeps the original third part.
        if (codeRevision > 0)
          builder.append(codeRevision);
        else
          builder.append(parts[2]);
        result = builder.toString();
        Log.i("CurrentAppVersion", "addMarketCodeToVerName(): vername=" + result);
      }
    }
    else
    {
      result = versionName;
      Log.i("CurrentAppVersion", "addMarketCodeToVerName(): not changed, vername=" + versionName);
    }
    return result;
  }

  public static int getCodeRevision(Context context)
  {
    return mCoreCodeRevision;
  }

  public static String getLauncherRealVerName(Context context)
  {
    return mCoatVersionName;
  }

  public static int getLauncherVerCode(Context context)
  {
    return mCoatVersionCode;
  }

  public static String getLauncherVerName(Context context)
  {
    String result;
    try
    {
      mVersionNameLocker.lock();
      Context appContext = context.getApplicationContext();
      result = getLauncherRealVerName(context);
      if (result != null)
      {
        // Uses the coat revision field directly, whereas getVerName takes the core revision via
        // getCodeRevision.
        String suffixed = addSuffixToVerName(result, getMarketCode(appContext), mCoatCodeRevision);
        result = suffixed;
      }
      else
      {
        result = "unknow";
      }
    }
    catch (Exception e)
    {
      // Any exception, such as a null context failing at getApplicationContext, yields "unknow";
      // the finally block still releases the lock.
      Log.e("CurrentAppVersion", " " + e.getMessage());
      result = "unknow";
    }
    finally
    {
      mVersionNameLocker.unlock();
    }
    return result;
  }

  public static int getMarketCode(Context context)
  {
    return mCoatMarketCode;
  }

  public static int getNumberFromVerName(Context context)
  {
    // Reads the last dot part of the cached core name, which is the code revision or the original
    // third part; "unknow" has no dot, so it gives 0.
    return getRevisionFromVerName(getVerName(context));
  }

  public static String getRealVerName(Context context)
  {
    return mCoreVersionName;
  }

  public static int getRevisionFromVerName(String versionName)
  {
    int lastDot = versionName.lastIndexOf(".");
    if (lastDot > 0)
    {
      try
      {
        return Integer.parseInt(versionName.substring(lastDot + 1));
      }
      catch (NumberFormatException e)
      {
        Log.e("CurrentAppVersion", "getNumberFromVerName(): NumberFormatException");
      }
    }
    return 0;
  }

  public static int getVerCode(Context context)
  {
    return mCoreVersionCode;
  }

  public static String getVerName(Context context)
  {
    try
    {
      mVersionNameLocker.lock();
      // Once cached, later setCoreVersionInfo calls no longer change the returned name; a null
      // core name is not cached, so a later call can still build it.
      if (mVersionName == null)
      {
        String realVerName = getRealVerName(context);
        if (realVerName == null)
          return "unknow";
        mVersionName = addSuffixToVerName(realVerName, getMarketCode(context), getCodeRevision(context));
        Log.i("CurrentAppVersion", "getVerName(): build version_name=" + mVersionName);
      }
      return mVersionName;
    }
    finally
    {
      mVersionNameLocker.unlock();
    }
  }

  /**
   * Plain assignments without the lock; getLauncherVerName reads these values each time it runs.
   */
  public static void setCoatVersionInfo(String versionName, int versionCode, int codeRevision, int marketCode)
  {
    mCoatVersionName = versionName;
    mCoatVersionCode = versionCode;
    mCoatMarketCode = marketCode;
    mCoatCodeRevision = codeRevision;
  }

  public static void setCoreVersionInfo(String versionName, int versionCode, int codeRevision)
  {
    mCoreVersionName = versionName;
    mCoreVersionCode = versionCode;
    mCoreCodeRevision = codeRevision;
  }
}
