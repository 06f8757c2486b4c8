package com.solvetra.tvvoicehelp.voice_connect;

public final class R {}
