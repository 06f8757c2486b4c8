/*
 * Registers a named Typeface with PlatformUtils, silently ignoring a null or empty name or a null
 * font.
 */
package com.solvetra.jsview.core;

import android.graphics.Typeface;

import com.seldanix.forge.Base.PlatformUtils;

public class JsViewStaticSetting {

	public static void addFont(String fontName, Typeface font){
		
		if(fontName!=null && !fontName.isEmpty() && font!=null){
			PlatformUtils.AddFont(fontName, font);
		}
	}
	
	
}
