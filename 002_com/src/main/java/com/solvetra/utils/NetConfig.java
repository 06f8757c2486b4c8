/*
 * Holds one public, mutable cookie string that stays null until a caller assigns it.
 */
package com.solvetra.utils;

public class NetConfig {
	public String cookie = null;
}
