package com.solvetra.jsview.loader.coreupdater;

public final class R{}
