package com.solvetra.jsview.intf;

public final class R {
}
