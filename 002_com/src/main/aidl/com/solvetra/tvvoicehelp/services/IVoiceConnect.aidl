package com.solvetra.tvvoicehelp.services;

import com.solvetra.tvvoicehelp.services.IVoiceConnectCallback;

// Binder of the device's voice service com.solvetra.tvvoicehelp/.services.VoiceConnectService.
interface IVoiceConnect {
    void setVoiceConnectCallback(IVoiceConnectCallback callback);
    void tts(String text, String userData, String mode);
    void registerEvent(int event, String params, String skillName, String appletName, String key);
    void unregisterEvent(int event, String params, String skillName, String appletName, String key);
}
