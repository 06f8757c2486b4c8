/*
 * Reads typed values from this application's manifest meta-data and picks one service among those
 * answering an intent action. getSelfApplicationMetaData reads the application's meta-data bundle,
 * falls back to the bundle from getSelfPackageInfo, and converts the value through getMetaData.
 * getSelfPackageInfo delegates to a provider that setSelfPackageInfo can replace.
 * getValidSeldaNixHall compiles its candidate patterns on first use, queries the services for the
 * action, and ranks them by the first pattern that their package's QCodeContentId matches.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SeldaNixPackageInfo {
    public static final String TAG = "SeldaNixPackageInfo";

    /**
     * The runtime class of the default picks the Bundle getter: 0 reads an int, "" a string, false
     * a boolean. Any other type returns null, and an absent key returns the default.
     */
    public static <T> T getMetaData(Bundle bundle, final String key, final T defaultValue) {
        Class<?> clazz = defaultValue.getClass();
        if (clazz == Integer.class) {
            @SuppressWarnings("unchecked")
            T retVal = (T) Integer.valueOf(bundle.getInt(key, (Integer) defaultValue));
            return retVal;
        } else if (clazz == String.class) {
            @SuppressWarnings("unchecked")
            T retVal = (T) bundle.getString(key, (String) defaultValue);
            return retVal;
        } else if (clazz == Boolean.class) {
            @SuppressWarnings("unchecked")
            T retVal = (T) Boolean.valueOf(bundle.getBoolean(key, (Boolean) defaultValue));
            return retVal;
        } else {
            return null;
        }
    }

    public static <T> T getSelfApplicationMetaData(Context context, final String key, final T defaultValue)
            throws NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        final ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);

        // Fall back to the meta data of the self package info when the key is absent
        Bundle bundle = info.metaData;
        // A missing bundle is treated like an absent key.
        if (bundle == null || bundle.get(key) == null) {
            // This second lookup goes through mPackageInfo, so a provider installed with
            // setSelfPackageInfo decides which bundle is used.
            PackageInfo packageInfo = getSelfPackageInfo(context);
            bundle = packageInfo.applicationInfo.metaData;
        }
        // Reached only when the fallback bundle is also missing.
        if (bundle == null) {
            return defaultValue;
        }

        return getMetaData(bundle, key, defaultValue);
    }

    /**
     * Supplies this package's PackageInfo. The default provider below asks PackageManager with
     * GET_META_DATA.
     */
    public interface SelfPackageInfo {
        PackageInfo getPackageInfo(Context context) throws NameNotFoundException;
    }

    public static SelfPackageInfo mPackageInfo = new SelfPackageInfo() {
        @Override
        public PackageInfo getPackageInfo(Context context) throws NameNotFoundException {
            return context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        }
    };

    public static void setSelfPackageInfo(SelfPackageInfo info) {
        mPackageInfo = info;
    }

    public static PackageInfo getSelfPackageInfo(Context context) throws NameNotFoundException {
        return mPackageInfo.getPackageInfo(context);
    }

    /**
     * A pattern's index is its level, so an id ending in "Launcher" (level 0) outranks one
     * matching the second pattern (level 1).
     */
    public static String[] sCandidateIdList = new String[]{
            ".*Launcher$",
            "SeldaNix.*Hall" };
    public static ArrayList<Pattern> sCandidateIdPatternList;
    static public ServiceInfo getValidSeldaNixHall(Context context, String action)
    {
        // The patterns are compiled once on the first call and reused afterwards.
        if (sCandidateIdPatternList == null)
        {
            sCandidateIdPatternList = new ArrayList<Pattern>();
            for (String candidateId:sCandidateIdList)
            {
                Pattern pattern = Pattern.compile(candidateId);
                sCandidateIdPatternList.add(pattern);
            }
        }
        ServiceInfo infoBest = null;
        List<ResolveInfo> results = context.getPackageManager()
                .queryIntentServices((new Intent(action)), 0);

        if (results.isEmpty()) {
            return null;
        } else if (results.size() == 1) {
            // A single match is returned without checking its meta-data.
            infoBest = results.get(0).serviceInfo;
        }
        else
        {
            int lvlBestValid = -1;
            // The first result is kept as the answer when no package has a matching id.
            infoBest = results.get(0).serviceInfo;
            for (int i = 0; i < results.size(); i++) {
                int lvlValid = -1;
                ApplicationInfo app = null;
                try {
                    app = context.getPackageManager().
                            getApplicationInfo(results.get(i).serviceInfo.packageName,
                                    PackageManager.GET_META_DATA);
                } catch (NameNotFoundException e) {
                    // Services whose package cannot be resolved are skipped without being ranked.
                    continue; // not package?
                }

                Bundle info = app.metaData;
                // A missing bundle or key leaves contentId null, so that service is never ranked
                // above the fallback.
                String contentId = info == null ? null : info.getString("QCodeContentId");

                if (contentId != null)
                {
                    // A lower level means a higher priority candidate
                    for (int lvl = 0; lvl < sCandidateIdPatternList.size(); lvl++)
                    {
                        Pattern pattern = sCandidateIdPatternList.get(lvl);
                        Matcher matcher = pattern.matcher(contentId);
                        if (matcher.matches())
                        {
                            lvlValid = lvl;
                            break;
                        }
                    }
                    if (lvlValid >= 0)
                    {
                        Log.d(TAG, "getValidContent(): found level=" + lvlValid +
                                " id=" + contentId + " pacakge=" + app.packageName);
                        // A strict comparison means ties keep the earlier result. For example,
                        // with A at level 1, B at level 0 and C at level 0, B is chosen.
                        if (lvlBestValid < 0 || lvlValid < lvlBestValid)
                        {
                            infoBest = results.get(i).serviceInfo;
                            lvlBestValid = lvlValid;
                        }
                    }
                }
            }
        }
        if (infoBest != null)
            Log.d(TAG, "getValidContent(): best package=" + infoBest.packageName);

        return infoBest;
    }
}
