/*
 * Connects script in mini app views to the VoiceConnectClient singleton. Script calls the
 * annotated methods to connect, register voice events, play TTS and send feedback. Client
 * callbacks come back as "VoiceConnectEvent" emissions on the current mini app's JS view. mMiniApp
 * is the shared state that stamps new registrations and filters incoming events. mRegisterMap
 * keeps each app's registrations so that setMiniApp can withdraw the old app's and re-send the new
 * app's. An optional IVoiceConnectServer, set through setVoiceConnectServer, answers
 * getRegisterList and script onEvent calls.
 */
package com.solvetra.tvvoicehelp.jsbridge

import android.app.Application
import android.os.RemoteException
import android.util.ArrayMap
import android.webkit.JavascriptInterface
import com.solvetra.jsview.EventPack
import com.solvetra.jsview.JsView
import com.solvetra.jsview.common_tools.LocalSdkCacheDirs
import com.solvetra.tvvoicehelp.RegisterInfo
import com.solvetra.tvvoicehelp.VoiceConnectClient
import com.pelravo.js_view_app.MainPageProxy
import com.pelravo.js_view_app.MiniApp
import com.pelravo.js_view_app.view.JSViewParent
import org.json.JSONArray
import org.json.JSONObject

class VoiceConnectBridge(application: Application) {
    /**
     * The mini app whose JS view receives callback events. Its app name and toString() value stamp
     * every new registration, and only setMiniApp changes it.
     */
    private var mMiniApp: MiniApp? = null
    /**
     * Stays null until setVoiceConnectServer is called, and until then getRegisterList and onEvent
     * return null.
     */
    private var mServer: IVoiceConnectServer? = null
    private val mApplication: Application = application
    /**
     * Holds registrations per mini app so they can be withdrawn and re-sent when the current app
     * changes. Those made while mMiniApp is null are stored under the null key.
     */
    private val mRegisterMap = ArrayMap<MiniApp?, HashSet<RegisterInfo>?>()

    /**
     * Relays each client callback to the current mini app's JS view as a "VoiceConnectEvent".
     * Nothing is emitted when no mini app or JS view is set.
     */
    private val mVoiceConnectCallback = object : VoiceConnectClient.VoiceConnectCallback {
        override fun onConnected() {
            val eventPack = EventPack().apply {
                put("event", "onConnected")
            }
            mMiniApp?.jsView?.emitEvent("VoiceConnectEvent", eventPack)
        }

        override fun onDisconnect() {
            val eventPack = EventPack().apply {
                put("event", "onDisconnect")
            }
            mMiniApp?.jsView?.emitEvent("VoiceConnectEvent", eventPack)
        }

        override fun onEvent(event: Int, eventData: String?, appletName: String?, miniApp: String?): String? {
            // miniApp is compared with mMiniApp.toString(), the same string registerEvent stores
            // as mKey. appletName is compared with the app name stored as mAppletName. A mismatch
            // drops the event.
            val appName = mMiniApp?.appInfo?.appName
            // Only forward events addressed to the current mini app
            if (LocalSdkCacheDirs.stringsEqual(miniApp, mMiniApp?.toString(), false, 2) && LocalSdkCacheDirs.stringsEqual(
                    appName,
                    appletName,
                    false,
                    2
                )
            ) {
                val eventPack = EventPack().apply {
                    put("event", event)
                    put("eventData", eventData)
                }
                mMiniApp?.jsView?.emitEvent("VoiceConnectEvent", eventPack)
            }
            // Always returns null, so this callback never supplies a reply to the client.
            return null
        }
    }

    /**
     * Re-sends each stored registration with the same fields registerEvent used. setMiniApp calls
     * it when an app becomes current.
     */
    private fun registerList(hashSet: HashSet<RegisterInfo>) {
        for (registerInfo in hashSet) {
            VoiceConnectClient.INSTANCE.registerEvent(
                registerInfo.mEvent,
                registerInfo.mParams,
                registerInfo.mSkillName,
                registerInfo.mAppletName,
                registerInfo.mKey
            )
        }
    }

    /**
     * Withdraws each registration from the client but leaves it in mRegisterMap, so it can be
     * re-sent later.
     */
    private fun unRegisterList(hashSet: HashSet<RegisterInfo>) {
        for (registerInfo in hashSet) {
            VoiceConnectClient.INSTANCE.unregisterEvent(
                registerInfo.mEvent,
                registerInfo.mParams,
                registerInfo.mSkillName,
                registerInfo.mAppletName,
                registerInfo.mKey
            )
        }
    }

    /**
     * Each overload exposes this same bridge to script under the name jVoiceConnectBridge.
     */
    fun addBridge(jsViewParent: JSViewParent) {
        jsViewParent.addJavascriptInterface(this, "jVoiceConnectBridge")
    }

    fun addBridge(miniApp: MiniApp) {
        miniApp.addJavascriptInterface(this,"jVoiceConnectBridge")
    }

    fun addBridge(mainPageProxy: MainPageProxy) {
        mainPageProxy.addJavascriptInterface(this,"jVoiceConnectBridge")
    }

    fun addBridge(jsView: JsView) {
        jsView.addJavascriptInterface(this, "jVoiceConnectBridge")
    }

    /**
     * Behaves the same as skillFeedback: both pass command and result to intentFeedback.
     */
    @JavascriptInterface
    fun commandFeedback(command: String, result: String) {
        VoiceConnectClient.INSTANCE.intentFeedback(command, result)
    }

    @JavascriptInterface
    fun connect() {
        // The callback is installed before connecting, so what the client reports once connected
        // reaches this bridge.
        VoiceConnectClient.INSTANCE.setVoiceConnectCallback(mVoiceConnectCallback)
        VoiceConnectClient.INSTANCE.connect(mApplication)
    }

    @JavascriptInterface
    fun disconnect() {
        // Only detaches the callback, so events stop reaching script; the client connection itself
        // is closed only by forceDisconnect.
        VoiceConnectClient.INSTANCE.setVoiceConnectCallback(null)
    }

    fun forceDisconnect() {
        VoiceConnectClient.INSTANCE.disconnect(mApplication)
    }

    @JavascriptInterface
    fun getRegisterList(): String? {
        // Builds one JSON object per RegisterInfo with keys packageName, appletName, event, key,
        // params and skillName. Returns null when there is no server, when the server returns
        // null, or when building the JSON throws.
        val registerList: List<RegisterInfo>? = mServer?.getRegisterList()
        if (registerList != null) {
            try {
                val list = JSONArray()
                for (info in registerList) {
                    val item = JSONObject()
                    item.put("packageName", info.mPkgName)
                    item.put("appletName", info.mAppletName)
                    item.put("event", info.mEvent)
                    item.put("key", info.mKey)
                    item.put("params", info.mParams)
                    item.put("skillName", info.mSkillName)
                    list.put(item)
                }
                return list.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    @JavascriptInterface
    fun isConnected(): Boolean {
        return VoiceConnectClient.INSTANCE.isConnected()
    }

    @JavascriptInterface
    fun onEvent(event: Int, eventData: String?, pkg: String, appletName: String?, miniApp: String?): String? {
        return mServer?.onEvent(event, eventData, pkg, appletName, miniApp)
    }

    fun onMiniAppRelease(miniApp: MiniApp?) {
        // Only the current app's registrations are live in the client, because setMiniApp
        // withdraws the previous app's. So a released app other than the current one needs no
        // unregister call.
        val hashSet = mRegisterMap.remove(miniApp)
        if (hashSet != null) {
            if (miniApp == mMiniApp) {
                unRegisterList(hashSet)
            }
        }
    }

    fun onStart() {
        VoiceConnectClient.INSTANCE.onStart()
    }

    fun onStop() {
        VoiceConnectClient.INSTANCE.onStop()
    }

    @JavascriptInterface
    @Throws(RemoteException::class)
    fun playTts(text: String) {
        // Tags the speech with the current app's name and toString() value, and both are null when
        // no mini app is set.
        VoiceConnectClient.INSTANCE.playTts(text, mMiniApp?.appInfo?.appName, mMiniApp?.toString())
    }

    @JavascriptInterface
    fun registerEvent(event: Int, params: String?, skillName: String?): Int {
        val registerInfo = RegisterInfo().apply {
            mEvent = event
            mSkillName = skillName
            mAppletName = mMiniApp?.appInfo?.appName
            mParams = params
            // Unlike the safe calls elsewhere, this uses Kotlin's nullable toString(), so with no
            // mini app the key is the text "null".
            mKey = mMiniApp.toString()
            mPkgName = mApplication.packageName
        }
        // add returns a non-null Boolean, so the run block executes only when no set exists for
        // this app yet.
        mRegisterMap[mMiniApp]?.add(registerInfo) ?: run {
            val hashSet = HashSet<RegisterInfo>().apply { add(registerInfo) }
            mRegisterMap[mMiniApp] = hashSet
        }
        // The registration goes to the client at once, which makes it live for the current app,
        // and the client's Int result is returned to script.
        return VoiceConnectClient.INSTANCE.registerEvent(
            registerInfo.mEvent,
            registerInfo.mParams,
            registerInfo.mSkillName,
            registerInfo.mAppletName,
            registerInfo.mKey
        )
    }

    /**
     * The old app's registrations are withdrawn while mMiniApp still points to it, and then the
     * new app's stored ones are re-sent. Setting the same app again unregisters and re-registers
     * its set.
     */
    fun setMiniApp(miniApp: MiniApp?) {
        if (mMiniApp != null) {
            mRegisterMap[mMiniApp]?.let { unRegisterList(it) }
        }
        mMiniApp = miniApp
        if (miniApp != null) {
            mRegisterMap[miniApp]?.let { registerList(it) }
        }
    }

    fun setVoiceConnectServer(server: IVoiceConnectServer) {
        mServer = server
    }

    @JavascriptInterface
    fun skillFeedback(command: String, result: String) {
        VoiceConnectClient.INSTANCE.intentFeedback(command, result)
    }

    @JavascriptInterface
    fun unregisterEvent(event: Int, params: String?, skillName: String?): Int {
        val registerInfo = RegisterInfo().apply {
            mEvent = event
            mSkillName = skillName
            mAppletName = mMiniApp?.appInfo?.appName
            mParams = params
            mKey = mMiniApp.toString()
            mPkgName = mApplication.packageName
        }
        // When no set exists for this app, an empty set is stored under it, and the client is
        // asked to unregister either way.
        mRegisterMap[mMiniApp]?.remove(registerInfo) ?: run {
            val hashSet = HashSet<RegisterInfo>().apply { remove(registerInfo) }
            mRegisterMap[mMiniApp] = hashSet
        }
        return VoiceConnectClient.INSTANCE.unregisterEvent(
            registerInfo.mEvent,
            registerInfo.mParams,
            registerInfo.mSkillName,
            registerInfo.mAppletName,
            registerInfo.mKey
        )
    }
}
