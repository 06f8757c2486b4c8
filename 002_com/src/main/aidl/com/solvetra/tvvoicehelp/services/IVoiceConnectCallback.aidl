package com.solvetra.tvvoicehelp.services;

import android.os.Bundle;

// Callback that a client of the voice service hands to it (VoiceConnectClient).
interface IVoiceConnectCallback {
    Bundle heartBeat(in Bundle bundle);
    String onEvent(int event, String s, String s1, String s2);
}
