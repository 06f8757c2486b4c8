/*
 * Binds to a fixed voice service, installs its own binder callback there, and forwards service
 * events to one app-supplied VoiceConnectCallback. Registrations are kept in a set and sent again
 * on connect and onStart, and withdrawn on onStop and disconnect. NLP and scene-query events are
 * answered synchronously: the binder thread posts the app callback to the main thread and waits up
 * to 10 seconds for intentFeedback to deliver a result under the same skill key. mLockMap and
 * mCommandResult are read and written only while holding mLockMap's monitor.
 */
package com.solvetra.tvvoicehelp

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.util.Log
import com.solvetra.tvvoicehelp.services.IVoiceConnect
import com.solvetra.tvvoicehelp.services.IVoiceConnectCallback
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import org.json.JSONObject

class VoiceConnectClient {
    private var mVoiceConnectCallback: VoiceConnectCallback? = null
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or disconnect; every
     * remote call checks it first.
     */
    private var mVoiceConnect: IVoiceConnect? = null
    /**
     * True from an accepted bindService until the connection arrives, so connect does not bind
     * twice.
     */
    private var mIsBinding = false
    /**
     * Maps a skill key to the monitor of the thread waiting on it; a present key rejects another
     * event for that skill.
     */
    private val mLockMap: HashMap<String, Any> = HashMap()
    /**
     * Result handed from intentFeedback to the waiting thread, which removes it.
     */
    private val mCommandResult: HashMap<String, String> = HashMap()
    /**
     * Runs app callbacks on the main thread while the binder thread waits.
     */
    private val mHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * 事件注册信息
     */
    private val mRegisterInfoList: HashSet<RegisterInfo> = HashSet()

    /**
     * 是否处于 onStart 状态
     */
    @JvmField
    var mIsStart: Boolean = true
    private val mInternalVoiceCallback: IVoiceConnectCallback = object : IVoiceConnectCallback.Stub() {
        // Returns an empty bundle while bound and null otherwise.
        override fun heartBeat(bundle: Bundle?): Bundle? {
            return if (isConnected()) {
                Bundle()
            } else null
        }

        // Events other than NLP and scene query are passed straight to the app callback and its
        // return value goes back to the service.
        override fun onEvent(event: Int, eventData: String?, appletName: String?, key: String?): String? {
            //NLP 和 场景事件需要同步执行
            if (event == VoiceConnect.VOICE_EVENT_NLP || event == VoiceConnect.VOICE_EVENT_QUERY) {
                try {
                    //我们需要使用 NLP 中的 skill 作为同步锁,保证在同一时间内,同技巧只处理一次 NLP
                    val skillStr = if (event == VoiceConnect.VOICE_EVENT_NLP) {
                        // A null or malformed eventData throws here and the outer catch returns
                        // null; NLP without skillName gets an empty key, shared by all such
                        // events.
                        val nlpObj = JSONObject(eventData)
                        nlpObj.optString("skillName")
                    } else {
                        "SceneQuery"
                    }

                    // A fresh monitor per call; intentFeedback compares it by identity so a late
                    // result cannot land in a newer call's slot.
                    val lock = Any()
                    synchronized(mLockMap) {
                        // Example: two NLP events for skill "weather" overlap; the second returns
                        // null at once instead of waiting.
                        if (mLockMap.containsKey(skillStr)) {
                            return null
                        }
                        mLockMap[skillStr] = lock
                    }
                    // The monitor is held before posting, so the main thread's intentFeedback
                    // blocks until wait() releases it and the notify cannot be missed.
                    synchronized(lock) {

                        //等待 feedback 完成后返回
                        mHandler.post {
                            // Forwarded with the incoming event type, NLP or scene query.
                            val result = mVoiceConnectCallback?.onEvent(event, eventData, appletName, key)
                            //在这里调用 intentFeedback
                            if (result != null) {
                                // A null result means the app must call intentFeedback itself
                                // later, with this same skill key.
                                intentFeedback(skillStr, result)
                            }
                        }
                        // Wakes on notifyAll or after 10000 ms; on timeout no result was stored,
                        // so the remove below returns null.
                        try {
                            (lock as java.lang.Object).wait(10000)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                        synchronized(mLockMap) {
                            // Once the entry is gone, later feedback for this key finds no lock
                            // and is dropped.
                            mLockMap.remove(skillStr)
                            return mCommandResult.remove(skillStr)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    return null
                }
            }
            return mVoiceConnectCallback?.onEvent(event, eventData, appletName, key)
        }
    }
    private val mServiceConnection: ServiceConnection = object : ServiceConnection {
        // Installs the internal callback, tells the app, then sends every stored registration,
        // whatever mIsStart is.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            Log.d(TAG, "onServiceConnected:$name")
            mIsBinding = false
            mVoiceConnect = IVoiceConnect.Stub.asInterface(binder)
            if (mVoiceConnect != null) {
                mVoiceConnect!!.setVoiceConnectCallback(mInternalVoiceCallback)
            }
            if (mVoiceConnectCallback != null) {
                mVoiceConnectCallback!!.onConnected()
            }
            registerList()
        }

        // Keeps the registration set, so a later reconnection sends it again.
        override fun onServiceDisconnected(componentName: ComponentName) {
            Log.d(TAG, "onServiceDisconnected:$componentName")
            mVoiceConnect = null
            if (mVoiceConnectCallback != null) {
                mVoiceConnectCallback!!.onDisconnect()
            }
        }
    }

    /**
     * Does nothing when not bound; a RemoteException from the service reaches the caller.
     */
    @Throws(RemoteException::class)
    fun playTts(text: String, userData: String?, mode: String?) {
        if (mVoiceConnect != null) {
            mVoiceConnect!!.tts(text, userData, mode)
        }
    }

    /**
     * 0 once the remote call returns, -1 when not bound; the service's own reply is not read.
     */
    private fun registerEventInternal(info: RegisterInfo): Int {
        return if (mVoiceConnect != null) {
            mVoiceConnect!!.registerEvent(info.mEvent, info.mParams, info.mSkillName, info.mAppletName, info.mKey)
            0
        } else {
            -1
        }
    }

    /**
     * Individual -1 results are ignored.
     */
    private fun registerList() {
        for (info in mRegisterInfoList) {
            registerEventInternal(info)
        }
    }

    private fun unregisterEventInternal(info: RegisterInfo): Int {
        return if (mVoiceConnect != null) {
            mVoiceConnect!!.unregisterEvent(info.mEvent, info.mParams, info.mSkillName, info.mAppletName, info.mKey)
            0
        } else {
            -1
        }
    }

    private fun unregisterList() {
        for (info in mRegisterInfoList) {
            unregisterEventInternal(info)
        }
    }

    /**
     * 注册事件
     *
     * @param event     [VoiceConnect].VOICE_EVENT_*
     * @param params    额外参数
     * @param skillName 注册技巧名称
     * @param appletName 注册调用者名称
     * @param key       注册调用关键字
     */
    fun registerEvent(event: Int, params: String?, skillName: String?, appletName: String?, key: String?): Int {
        // mPkgName stays null. The info is stored even while stopped so onStart or a reconnection
        // sends it; stopped returns 0, started but unbound returns -1.
        val info = RegisterInfo()
        info.mEvent = event
        info.mParams = params
        info.mSkillName = skillName
        info.mAppletName = appletName
        info.mKey = key
        mRegisterInfoList.add(info)
        return if (!mIsStart) {
            0
        } else registerEventInternal(info)
    }

    /**
     * 反注册事件
     *
     * @param event     [VoiceConnect].VOICE_EVENT_*
     * @param params    额外参数
     * @param skillName 注册技巧名称
     * @param appletName 注册调用者名称
     * @param key       注册调用关键字
     */
    fun unregisterEvent(event: Int, params: String?, skillName: String?, appletName: String?, key: String?): Int {
        // Set removal matches on toString, so params need not match, though the remote call still
        // passes them.
        val info = RegisterInfo()
        info.mEvent = event
        info.mParams = params
        info.mSkillName = skillName
        info.mAppletName = appletName
        info.mKey = key
        mRegisterInfoList.remove(info)
        return if (!mIsStart) {
            0
        } else unregisterEventInternal(info)
    }

    fun setVoiceConnectCallback(callback: VoiceConnectCallback?) {
        mVoiceConnectCallback = callback
    }

    /**
     * Binds only when neither binding nor bound; when already bound it just reinstalls the
     * callback. A false or throwing bindService leaves mIsBinding false so the next call retries.
     */
    fun connect(context: Context) {
        if (!mIsBinding && mVoiceConnect == null) {
            try {
                val intent = Intent()
                intent.component = ComponentName("com.solvetra.tvvoicehelp", "com.solvetra.tvvoicehelp.services.VoiceConnectService")
                intent.putExtra("pkg", context.packageName)
                intent.putExtra("processName", getProcessName(context))
                mIsBinding = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)
            } catch (e: Exception) {
                mIsBinding = false
            }
        } else if (mVoiceConnect != null) {
            mVoiceConnect!!.setVoiceConnectCallback(mInternalVoiceCallback)
        }
    }

    fun isConnected(): Boolean {
        return mVoiceConnect != null
    }

    /**
     * Withdraws registrations remotely before clearing the set. If unbindService throws, for
     * example when never bound, the exception is logged and the connection fields keep their
     * values.
     */
    fun disconnect(context: Context) {
        unregisterList()
        mRegisterInfoList.clear()
        try {
            context.unbindService(mServiceConnection)
            mVoiceConnect = null
            mIsBinding = false
            if (mVoiceConnectCallback != null) {
                mVoiceConnectCallback!!.onDisconnect()
            }
        } catch (e: Exception) {
            Log.d(TAG, e.toString())
        }
    }

    /**
     * command must equal the key used in onEvent: the NLP skillName or "SceneQuery". With no
     * waiter, or after its timeout, the result is discarded.
     */
    fun intentFeedback(command: String, result: String) {
        // The map lookup is released before taking lock, so this method and onEvent's cleanup both
        // take lock before mLockMap.
        val lock = synchronized(mLockMap) { mLockMap[command] }
        if (lock != null) {
            synchronized(lock) {
                synchronized(mLockMap) {
                    // Stores only if the same waiter is still registered.
                    if (mLockMap[command] === lock) {
                        mCommandResult[command] = result
                    }
                }
                try {
                    (lock as java.lang.Object).notifyAll()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 使用 VoiceConnect 的调用者 Activity 或者 Fragment 的 onStart 生命周期执行此方法
     */
    fun onStart() {
        mIsStart = true
        // Sends every registration even when unbound; each then yields -1.
        registerList()
    }

    /**
     * 使用 VoiceConnect 的调用者 Activity 或者 Fragment 的 onStop 生命周期执行此方法
     */
    fun onStop() {
        mIsStart = false
        // Keeps the set so onStart can send it again.
        unregisterList()
    }

    /**
     * Looks the pid up in the running app processes; failing that, reads the first line of
     * /proc/<pid>/cmdline and trims characters at or below space, including NUL separators, from
     * both ends.
     */
    private fun getProcessName(context: Context): String {
        val pid = Process.myPid()
        var processName = ""
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (process in manager.runningAppProcesses) {
            if (process.pid == pid) {
                processName = process.processName
                break
            }
        }

        //未找到时尝试从cmdline中获取进程名
        if (processName.isEmpty()) {
            try {
                val cmdline = "/proc/" + pid + "/cmdline"
                val mBufferedReader = BufferedReader(FileReader(cmdline))
                val charSequence = mBufferedReader.readLine()
                var startIndex = 0
                var endIndex = charSequence.length - 1
                var isFindStart = false
                // Example: "  ab\0" moves startIndex from 0 to 2, then endIndex from 4 to 3,
                // giving "ab". An all-blank line moves startIndex past endIndex and leaves the
                // name empty.
                while (startIndex <= endIndex) {
                    val compareChar = if (!isFindStart) startIndex else endIndex
                    val mark = charSequence[compareChar] <= ' '
                    if (!isFindStart) {
                        if (!mark) {
                            isFindStart = true
                        } else {
                            startIndex++
                        }
                    } else {
                        if (!mark) {
                            processName = charSequence.subSequence(startIndex, endIndex + 1).toString()
                            break
                        }
                        endIndex--
                    }
                }
                mBufferedReader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return processName
    }

    /**
     * For NLP and scene-query events a non-null onEvent result goes through intentFeedback; for
     * other events it returns directly to the service.
     */
    interface VoiceConnectCallback {
        fun onConnected()
        fun onDisconnect()
        fun onEvent(event: Int, eventData: String?, appletName: String?, key: String?): String?
    }

    companion object {
        const val TAG = "VoiceConnectClient"
        /**
         * Shared client instance; the constructor stays public, so separate clients can also
         * exist.
         */
        val INSTANCE = VoiceConnectClient()
    }
}
