/*
 * Parses a JSON array of style entries into four id-keyed tables for layout, font, color and
 * shadow or stroke styles, which the getters look up. Each entry carries a type "T" and an id
 * "ID". addStyles can be called repeatedly: a later entry with the same type and id replaces the
 * earlier one, while the same id under different types coexists. Missing optional keys take fixed
 * defaults, and getters return null for ids never added.
 */
package com.seldanix.forge.Resource;

import android.graphics.Color;
import android.util.Log;

import com.seldanix.forge.Base.PlatformUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TextStyleMap {

    public static class TextColorStyle {
        public int textColor;
        public int backColor;
    }

    public static class TextLayoutStyle {
        public String align;
        public String verticalAlign;
        public String verticalAlignAlt;
        public String textOverflow;
        public String wordWrap;
    }

    public static class FontStyle {
        public String fontFamily;
        public boolean bold;
        public boolean italic;
    }

    /**
     * stroke stays null unless a positive stroke width is given.
     */
    public static class ShadowStyle {
        public float blur;
        public int offsetX;
        public int offsetY;
        public int color;

        public ResProvider.StrokeParams stroke;
    }

    private HashMap<String, TextLayoutStyle> textStyles;
    private HashMap<String, FontStyle> fontStyles;
    private HashMap<String, TextColorStyle> colorStyles;
    private HashMap<String, ShadowStyle> shadowStyles;

    public TextStyleMap() {
        textStyles = new HashMap<>();
        fontStyles = new HashMap<>();
        colorStyles = new HashMap<>();
        shadowStyles = new HashMap<>();
    }

    /**
     * A missing or non-numeric T or a missing ID throws, so the entry is logged and skipped; type
     * values other than 0 to 3 are ignored without logging.
     */
    private void parseStyle(JSONObject value) {
        try {
            int type = value.getInt("T");
            String id = value.getString("ID");
            switch (type) {
                case 0: {
                    TextLayoutStyle s = new TextLayoutStyle();
                    s.align = value.optString("A", "left");
                    s.verticalAlign = value.optString("VA", "top");
                    s.verticalAlignAlt = value.optString("VAA", "top");
                    s.textOverflow = value.optString("TO", "clip");
                    s.wordWrap = value.optString("WW", "normal");
                    textStyles.put(id, s);
                    break;
                }
                case 1: {
                    FontStyle s = new FontStyle();
                    // The default family name is used when F is absent.
                    s.fontFamily = value.optString("F", "黑体");
                    s.bold = value.optBoolean("B", false);
                    s.italic = value.optBoolean("I", false);
                    fontStyles.put(id, s);
                    break;
                }
                case 2: {
                    TextColorStyle s = new TextColorStyle();
                    // An absent TC gives opaque black text, and an absent BC a fully transparent
                    // background.
                    s.textColor = value.has("TC") ? PlatformUtils.FormatColor(value.getString("TC")) : Color.parseColor("#FF000000");
                    s.backColor = value.has("BC") ? PlatformUtils.FormatColor(value.getString("BC")) : Color.parseColor("#00FFFFFF");
                    colorStyles.put(id, s);
                    break;
                }
                case 3: {
                    ShadowStyle s = new ShadowStyle();
                    s.blur = (float)value.optDouble("B", 0);
                    // Offsets and color are read only for a positive blur, so with blur 0 they
                    // stay 0.
                    if (s.blur > 0) {
                        s.offsetX = value.optInt("OX", 0);
                        s.offsetY = value.optInt("OY", 0);
                        // isNull is true for a missing key as well as for JSON null, so the color
                        // is formatted only when C holds a value.
                        if (!value.isNull("C")) {
                            s.color = PlatformUtils.FormatColor(value.optString("C",null));
                        }
                    }
                    float strokeWidth = (float)value.optDouble("SW", 0);
                    // A non-positive SW leaves stroke null; outlineColor is set only when SC holds
                    // a value.
                    if (strokeWidth > 0) {
                        s.stroke = new ResProvider.StrokeParams();
                        s.stroke.outlineWidth = strokeWidth;
                        if (!value.isNull("SC")) {
                            s.stroke.outlineColor = PlatformUtils.FormatColor(value.optString("SC", null));
                        }
                    }
                    shadowStyles.put(id, s);
                    break;
                }
            }
        } catch (JSONException ex) {
            // A bad field aborts only this entry; entries already stored stay in the tables.
            Log.e("TextStyleMap", "parseStyle failed of [" + value + "],", ex);
        }
    }

    /**
     * Parse a JSON array of style definitions and add them to the map
     */
    public void addStyles(String encoded) {
        try {
            // Malformed text is logged and adds nothing.
            JSONArray json = new JSONArray(encoded);

            // An element that is not an object throws out of the loop, so the entries after it are
            // not parsed while earlier ones stay added.
            for (int i = 0; i < json.length(); ++i) {
                parseStyle(json.getJSONObject(i));
            }
        } catch (JSONException ex) {
            Log.e("TextStyleMap", "addNewStyle failed,", ex);
        }
    }

    public TextColorStyle getColorStyle(String id) {
        return colorStyles.get(id);
    }

    public TextLayoutStyle getTextStyle(String id) {
        return textStyles.get(id);
    }

    public FontStyle getFontStyle(String id) {
        return fontStyles.get(id);
    }

    public ShadowStyle getShadowStyle(String id) {
        return shadowStyles.get(id);
    }
}
