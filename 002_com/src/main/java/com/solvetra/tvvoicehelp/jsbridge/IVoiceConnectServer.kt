/*
 * Declares what a voice-connect host supplies: a Context and the current event registrations, and
 * it handles events that script forwards.
 */
package com.solvetra.tvvoicehelp.jsbridge

import android.content.Context
import com.solvetra.tvvoicehelp.RegisterInfo

interface IVoiceConnectServer {
    fun getContext(): Context
    fun getRegisterList(): List<RegisterInfo>?
    fun onEvent(event: Int, eventData: String?, pkgName: String, appletName: String?, miniApp: String?): String?
}
