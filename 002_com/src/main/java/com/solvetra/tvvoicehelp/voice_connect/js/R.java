package com.solvetra.tvvoicehelp.voice_connect.js;

public final class R {}
