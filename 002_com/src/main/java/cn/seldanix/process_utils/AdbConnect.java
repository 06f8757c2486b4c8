/*
 * Runs adb commands as local processes and hands their standard output back through the shared
 * result field. adbConnect starts the command on a background thread through adbRunCommand, blocks
 * its caller by polling bConnectDone until that thread has stored the output, and then checks that
 * output for the word connected. The Sync variants run in the caller's thread, and disconnect runs
 * in the background without touching the flag.
 */
package cn.seldanix.process_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AdbConnect {

    public static final String TAG = "AdbConnect";
    /**
     * Created on the first getInstance call without locking; adbConnect calls through sInstance,
     * so getInstance must have run before it.
     */
    public static AdbConnect sInstance = null;
    public boolean bConnectDone = false;
    public String result;

    public static AdbConnect getInstance() {
        if(sInstance == null){
            sInstance = new AdbConnect();
        }
        return sInstance;
    }

    private void waitForConnectDone(){
        // Polls every 100 ms with no timeout; the command thread sets the flag also when the
        // command cannot run.
        while(!bConnectDone){
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared after use so that the next adbConnect waits for its own command.
        bConnectDone = false;
    }

    public boolean adbConnect(String ip) {
        String command = "adb connect " + ip;
        sInstance.adbRunCommand(command);
        waitForConnectDone();
        // Success is judged only by whether the output text contains connected; the exit code of
        // the process is not consulted.
        if (result.contains("connected")) {
            Log.e(TAG,"adb connected"+result);
            return true;
        } else {
            Log.e(TAG,"you can not connect"+result);
            return false;
        }
    }

    public String adbRunCommand(String command) {
        // Split on single spaces with no quoting, so an argument containing a space becomes two
        // arguments; for example, adb connect HOST gives the three arguments adb, connect and
        // HOST.
        final String[] args = command.split(" ");
        Log.i(TAG, command);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process process = Runtime.getRuntime().exec(args);
                    // cmd result
                    process.waitFor();
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    StringBuffer cmdResult = new StringBuffer();
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        cmdResult.append(line).append("\n");
                    }
                    result = cmdResult.toString();
                    bConnectDone = true;
                    Log.i(TAG, "adb cmd result=" + result);

                } catch (Exception e) {
                    e.printStackTrace();
                    result = e.toString();
                    bConnectDone = true;
                }
            }
        }).start();
        // Returns whatever result held when the thread was started, not this command's output;
        // callers read the output only after bConnectDone turns true.
        return result;
    }

    public String adbRunCommandSync(String command) {
        String[] args = command.split(" ");
        Log.i(TAG, command);
        try {
            Process process = Runtime.getRuntime().exec(args);
            // cmd result
            process.waitFor();
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuffer cmdResult = new StringBuffer();
            String line = null;
            while ((line = in.readLine()) != null) {
                cmdResult.append(line).append("\n");
            }
            result = cmdResult.toString();
            in.close();
            // Clearing the flag here makes a later waitForConnectDone wait for its own command
            // instead of returning with this result.
            bConnectDone = false;
            Log.i(TAG, "adb cmd result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs adb disconnect in the background and stores its output in result, but leaves
     * bConnectDone untouched, so it cannot be awaited through waitForConnectDone.
     */
    public void disconnect(){
        final String[] args = "adb disconnect".split(" ");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Process process = Runtime.getRuntime().exec(args);
                    // cmd result
                    process.waitFor();
                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    StringBuffer cmdResult = new StringBuffer();
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        cmdResult.append(line).append("\n");
                    }
                    result = cmdResult.toString();
                    Log.i(TAG, "adb cmd result=" + result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void disconnectSync(){
        final String[] args = "adb disconnect".split(" ");
        try {
            // Starts the process without waiting for it or reading its output, and clears
            // bConnectDone so that a following adbConnect waits for fresh output.
            Runtime.getRuntime().exec(args);
            bConnectDone = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
