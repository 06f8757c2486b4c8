/*
 * Holds one event registration and gives it value identity: two instances are equal when their
 * concatenated package, applet, key, event and skill strings match.
 */
package com.solvetra.tvvoicehelp

/**
 * 事件注册信息类
 */
class RegisterInfo {
    /**
     * 调用者包名
     */
    var mPkgName: String? = null

    /**
     * 注册调用者名称
     */
    var mAppletName: String? = null

    /**
     * 注册调用关键字
     */
    var mKey: String? = null

    /**
     * [VoiceConnect].VOICE_EVENT_*
     */
    var mEvent = 0

    /**
     * 额外参数
     */
    var mParams: String? = null

    /**
     * 注册技巧名称
     */
    var mSkillName: String? = null
    override fun equals(other: Any?): Boolean {
        return toString() != null && toString() == other.toString()
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    /**
     * mParams is left out, so registrations differing only in params are the same HashSet element.
     */
    override fun toString(): String {
        return StringBuilder().append(mPkgName).append(mAppletName).append(mKey).append(mEvent).append(mSkillName).toString()
    }
}
