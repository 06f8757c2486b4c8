package com.solvetra.jsview.Defined;

public final class R {

}
