/*
 * Keeps a map from font names to Typefaces loaded from TTF files on disk; loadFont fills it and
 * getFonts exposes the whole map.
 */
package com.seldanix.forge.Compontents;

import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class FontRegistry {
    private Map<String, Typeface> fonts;

    public FontRegistry(){
        fonts = null;
        buildFontMap();
    }

    /**
     * The map is created only once; a second call logs and keeps the existing map.
     */
    private void buildFontMap(){
        if(fonts == null){
            fonts = new HashMap<String, Typeface>();
        } else {
            Log.e("CanvasAttach", "Error: duplicate build font map");
        }
    }

    /**
     * Returns the live map itself, so fonts loaded later are visible through it.
     */
    public synchronized Map getFonts() {
        return fonts;
    }

    /**
     * A null name or a file that cannot be loaded leaves the map unchanged and logs the failure;
     * loading an existing name again replaces its earlier Typeface.
     */
    public void loadFont(String fontName, String ttf) {
        boolean applied = false;
        synchronized (fonts) {
            if (fontName != null) {
                try {
                    Typeface face = Typeface.createFromFile(ttf);
                    if (face != null) {
                        fonts.put(fontName, face);
                        applied = true;
                        Log.d("CanvasAttach", "Apply font success name=" + fontName);
                    }
                } catch (Exception e) {
                    Log.e("CanvasAttach", "Error: load font file failed path=" + ttf, e);
                }
            }
            if (applied == false) {
                Log.e("CanvasAttach", "Apply font failed name=" + fontName);
            }
        }
    }
}
