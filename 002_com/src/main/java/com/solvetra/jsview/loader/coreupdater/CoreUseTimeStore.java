/*
 * Keeps a saved list of last-use times for installed core versions and may ask CoreUpdater to
 * delete cores that have not been used for a long time. updateUseTimes parses the reported
 * versions and times. It merges them into the in-memory JSON records, which are loaded lazily from
 * SharedPreferences and get entries for installed cores that had none. It then drops records for
 * cores that are not in the installed set, saves the list and, when the time is valid, waits and
 * runs cleanExpired. Each record is a JSONObject with "CV" for the version and "T" for a time in
 * milliseconds. cleanExpired gathers the oldest expired versions while leaving at least five
 * records, and hands them to CoreUpdater.cleanExpireCore.
 */
package com.solvetra.jsview.loader.coreupdater;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// saving the time-stamp of when each core library was last used;
// a core unused for more than 10 days may be cleaned up
public class CoreUseTimeStore {
    /**
     * Guards records and lastCleanTime; this is a separate lock from CoreUpdater's own lock.
     */
    public Object lock;
    /**
     * Stays null until the first updateUseTimes call loads it; "T" is 0 when no use time is known
     * yet.
     */
    public JSONArray records;
    public long lastCleanTime;     // at least 5 minutes between two clean-ups

    public CoreUseTimeStore(){
        lock = new Object();
        // -1 means no clean-up has run yet, so the first check measures from device uptime plus 1;
        // the first clean-up therefore also needs the device to have been up for more than five
        // minutes.
        lastCleanTime = -1;
    }

    public void updateUseTimes(Context context, Set<String> coreVerSet, long uptime, String coreVerList, String times) {
        // only times after 2020-01-01 count as valid
        boolean timeExist = (uptime>1577808000000L);

        // Both arrays stay null if the version list is not valid JSON; their length comes from the
        // version array only, so extra entries in the times array are ignored.
        Long[] timeSet = null;
        String[] coreVersions = null;

        try {
            JSONArray versionArray = new JSONArray(coreVerList);
            JSONArray timeArray = new JSONArray(times);

            coreVersions = new String[versionArray.length()];
            timeSet = new Long[versionArray.length()];
            for (int i = 0; i < versionArray.length(); i++) {
                coreVersions[i] = versionArray.getString(i);
                // getLong throws when the times array is shorter, which leaves the later slots of
                // both arrays unset.
                timeSet[i] = timeArray.getLong(i);
            }
        }
        catch(JSONException e)
        {
            // On a parse error coreVersions stays null or partly filled, and the loop below stops
            // at the first null-safe check only for the null case.
            Log.e("CoreCleaner", "JSON error, Cores=" + coreVerList + " times=" + times);
        }

        // correct the TimeStamp in JSONObject list
        synchronized (lock){
            // Records load only once per store; later calls reuse them, and the filtering pass
            // below removes cores that have gone away.
            if (records == null)
                loadRecords(context, coreVerSet);

            // The index is built before the additions below, so a version that has no record and
            // is listed twice in one call gets two records.
            HashMap<String, Integer> finder = buildIndex();

            try{
                // add new rec, or alter existing record by coreVer
                for(int i=0;coreVersions != null && i < coreVersions.length;++i){
                    String coreVerStr=coreVersions[i];
                    // Versions that are not installed are ignored, so a reported time never
                    // creates a record for a core that is absent.
                    if(coreVerSet.contains(coreVerStr)) {
                        if (finder.containsKey(coreVerStr)) {
                            int idx = finder.get(coreVerStr);
                            JSONObject rec = records.getJSONObject(idx);
                            rec.put("T", timeSet[i]);
                        }
                        else{
                            JSONObject record = new JSONObject();
                            record.put("CV", coreVerStr);
                            record.put("T", timeSet[i]);

                            records.put(record);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("CoreCleaner", "JSON error when add...", e);
            }

            try {
                // drop records of cores that no longer exist
                JSONArray newRecords = new JSONArray();
                // The loop walks backwards and appends, so the kept records come out in reverse
                // order on each call; which records are kept does not depend on this order.
                for (int i = records.length()-1; i >= 0; --i) {
                    JSONObject rec = records.getJSONObject(i);
                    String coreVer = rec.getString("CV");
                    if (coreVerSet.contains(coreVer)) {
                        long lastUseTime = rec.getLong("T");
                        // A record added by loadRecords with T 0 takes the reported uptime as its
                        // first use time, which starts its expiry count from now.
                        if (lastUseTime == 0 && timeExist)
                            rec.put("T", uptime);
                        newRecords.put(rec);
                    }
                }
                // If any record lacks "CV" or "T", the exception skips this assignment and records
                // keeps removed cores.
                records = newRecords;
            } catch (JSONException e) {
                Log.e("CoreCleaner", "JSON error when remove expired...", e);
            }

            // Saving happens even after a parse error, so added and filtered records are stored
            // anyway.
            saveRecords(context);
        }

        // without a valid time, no date check is possible
        if(timeExist == false) {
            return;
        }

        // Blocks the calling thread for 20 seconds after saving, outside the lock, so other
        // updates can run in the meantime.
        SystemClock.sleep(20000);

        cleanExpired(coreVerSet, uptime);
    }

    /**
     * Clean up files if core is unused more than 10 days
     */
    private void cleanExpired(Set<String> coreVerSet, long uptime){
        Log.d("CoreCleaner", "Will do server core-library clean up");
        ArrayList<String> expiredVers = new ArrayList<String>();
        ArrayList<Long> expiredTimes = new ArrayList<Long>();

        // The lock is held for the whole check, including the call to CoreUpdater.cleanExpireCore,
        // which takes CoreUpdater's own lock inside it.
        synchronized (lock) {
            // Example: lastCleanTime 1,000,000 and now 1,400,000 give a duration of 400,000, which
            // is more than 300,000, so a clean-up may run.
            long duration = SystemClock.uptimeMillis() - lastCleanTime;
            // With five or fewer records nothing is examined and lastCleanTime stays unchanged.
            if(duration > 5 * 60 * 1000 && records.length() > 5) {
                try {
                    for(int i=0;i<records.length();++i) {
                        JSONObject rec = records.getJSONObject(i);
                        String coreVer = rec.getString("CV");
                        long lastUseTime = rec.getLong("T");
                        // uptime is the caller's time value, in the same units as the stored T
                        // values, not SystemClock time.
                        long gap = uptime - lastUseTime;           // time since last use
                        // records with a time before 2020-01-01 are ignored
                        Log.d("CoreCleaner", "Check date of version=" + coreVer + " with gap=" + gap);
                        // 10*24*60*60*1000 is 864,000,000 ms and fits in an int; a record whose T
                        // is still 0 fails the first test, so it is never expired.
                        if (lastUseTime > 1577808000000L && gap > 10 * 24 * 60 * 60 * 1000) {
                            // expired is found, but at least 5 records must be kept
                            if (expiredVers.size() < records.length()-5)
                            {
                                // The limit is records.length()-5; for example, 8 records allow at
                                // most 3 expired versions.
                                expiredVers.add(coreVer);
                                expiredTimes.add(lastUseTime);
                                Log.d("CoreCleaner", "Will clear expired revision:" + coreVer);
                            }
                            else{
                                // replace the most recently used item(time is biggest)
                                int replaceIndex=-1;
                                // Once the list is full, the candidate replaces the kept entry
                                // with the newest time, if that time is newer than the candidate.
                                // Example: kept times [100, 300, 200] and a candidate of 150; k=1
                                // raises latest to 300 and sets index 1, 200 is not above 300, so
                                // 300 is replaced by 150.
                                long latestItemTime=lastUseTime;
                                for(int k=0;k<expiredTimes.size();++k){
                                    long lutSave=expiredTimes.get(k);
                                    if(lutSave>latestItemTime){
                                        latestItemTime=lutSave;
                                        replaceIndex=k;
                                    }
                                }
                                if(replaceIndex>=0) {
                                    Log.d("CoreCleaner", "Alter expired revision:(" + expiredVers.get(replaceIndex) + "->" + coreVer+")");
                                    expiredTimes.set(replaceIndex, lastUseTime);
                                    expiredVers.set(replaceIndex, coreVer);
                                }
                            }
                        }
                    }
                } catch(JSONException e) {
                    Log.e("CoreCleaner", "doCleanUp() JSON error,", e);
                }

                // do remove and save
                if(expiredVers.size() > 0)
                    CoreUpdater.getInstance().cleanExpireCore(expiredVers);
                // Set whether or not anything was removed.
                lastCleanTime = SystemClock.uptimeMillis();
            }
        }
    }

    private void loadRecords(Context context, Set<String> coreVerSet) {
        // Uses the same preferences file and key as saveRecords; with nothing stored, the list
        // starts empty.
        SharedPreferences sp = context.getSharedPreferences("CoreUseTimeStampInfo", Context.MODE_PRIVATE);
        String timeStr = sp.getString("list", "[]");
        try {
            records = new JSONArray(timeStr);
            // Each installed core with no stored record, other than versions starting with "v8",
            // gets a record with T 0.
            HashMap<String, Integer> finder = buildIndex();
            // add records for existing cores that have none
            for (String coreVer : coreVerSet) {
                // do not care about v8
                if (coreVer.startsWith("v8"))
                    continue;

                // the coreVer is lost
                if (finder.containsKey(coreVer) == false) {
                    Log.d("CoreCleaner", "Add lost record version=" + coreVer);

                    JSONObject record = new JSONObject();
                    record.put("CV", coreVer);
                    record.put("T", 0L);
                    records.put(record);
                }
            }
        } catch (JSONException e) {
            // Any JSON error, including a bad stored record met in the loop, restarts the list
            // empty, so all stored times are lost.
            Log.e("CoreCleaner", "loadTimeRecords failed, origin=[" + timeStr + "]");
            try {
                records = new JSONArray("[]");
            } catch (JSONException ee) {/*constant input, never fails*/}
        }
    }

    private void saveRecords(Context context) {
        SharedPreferences sp = context.getSharedPreferences("CoreUseTimeStampInfo", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        sp.edit().putString("list", records.toString()).apply();
    }

    private HashMap<String, Integer> buildIndex() {
        HashMap<String, Integer> res = new HashMap<String, Integer>();
        try {
            for (int i = 0; i < records.length(); ++i) {
                JSONObject rec = records.getJSONObject(i);
                // If a version appears twice, it maps to its last index; on an error the entries
                // built so far are returned.
                res.put(rec.getString("CV"), i);
            }
        } catch (Exception e) {
            Log.e("CoreCleaner", "feed finder failed!");
        }
        return res;
    }
}
