/*
 * Builds bitmaps for a canvas obtained through HandleRegistry: laid-out text pages,
 * linear-gradient, border, solid, dot and QR textures. It also forwards surface-texture calls to a
 * tracker. Text takes two steps. A TextInfo resolves fonts, colors and shadow from style strings
 * and integer params and splits the text into lines. buildLayout turns it into an int array of
 * frames, and renderMultiLineText later draws one line range into a bitmap. Async variants post
 * this work to a single HandlerThread, park the result in a slot keyed by an id from nextAsyncId,
 * and call requestRender on the host. The caller then polls the state, commits or uploads the
 * result, or removes the slot to cancel it.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;

import com.seldanix.forge.Base.BitmapPool;
import com.seldanix.forge.Base.PlatformUtils;
import com.seldanix.forge.Base.QrMatrix;
import com.seldanix.forge.Base.RichText;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.HandleRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProvider {
    /**
     * One text's resolved style and its line split. It is an inner class so its constructors share
     * the outer font, appearance and color caches and the typeface map. Each instance takes the
     * next value of nextTextInfoId, which is its key in textInfos and the first element of its
     * layout array.
     */
    public class TextInfo {
        int id;
        boolean multiLine;
        int maxWidth;
        int boxHeight;
        int lineHeight;
        int totalHeight;
        /**
         * Set by layoutLines; renderMultiLineText later picks a contiguous index range of these
         * lines for each page.
         */
        PlatformUtils.LineInfo lines[];
        String fontName;
        String fontWeight;
        String verticalAlign;
        String horizontalAlign;
        String lineBreak;
        Integer fillColor;
        Integer backColor;
        public String fontPath;
        boolean hasItalic;
        boolean hasBold;
        public String text;
        /**
         * buildLayout splits a multiLine text into several frames only when the text's height
         * reaches this value.
         */
        int pageSize;
        float fontSize;
        boolean latexMode=false;
        /**
         * When false, buildPaint turns on linear text for the paint used to measure and draw.
         */
        boolean fontHinted = false;

        //shadow
        boolean hasShadow = false;
        /**
         * These are only meaningful when hasShadow is true; buildPaint applies them unscaled.
         */
        float shadowBlur;
        int shadowOffsetX;
        int shadowOffsetY;
        int shadowColor;

        //stroke
        public StrokeParams outline = null;

        //style
        int paddingLeft = 0;
        /**
         * Starts as a param value, but layoutLines overwrites it for middle or bottom alignment,
         * so after construction it is the y offset of the first line.
         */
        int paddingTop = 0;
        /**
         * Raw gradient JSON read by buildPaint; null or empty means the fill color is used as is.
         */
        String gradientJson = null;

        /**
         * strs holds: [0] font style key, [1] pipe-separated font spec, [2] appearance key, [3]
         * pipe-separated appearance spec, [4] fill color, [5] back color, [6] gradient JSON.
         * params holds paddingLeft, paddingTop, maxWidth, boxHeight, lineHeight, pageSize, then
         * two flags that are on only when equal to 1.
         */
        TextInfo(String i_text, String strs[], int params[], double percent[]){
            lines = null;
            text = i_text;
            id = nextTextInfoId++;
            FontStyle fontStyle;
            // A cached style is reused only when the key is non-empty, already cached, and no
            // inline spec is given. Otherwise strs[1] must hold six pipe fields, and with a
            // non-empty key the parsed style replaces the cached entry.
            if (!strs[0].isEmpty() && fontStyles.containsKey(strs[0]) && strs[1].isEmpty()) {
                fontStyle = fontStyles.get(strs[0]);
            }else {
                fontStyle = new FontStyle();
                // split takes a regex, so the pipe is escaped to split on a literal pipe
                // character.
                String[] vals = strs[1].split("\\|");
                fontStyle.fontSize = Float.parseFloat(vals[0]);
                fontStyle.fontFamily = vals[1];
                fontStyle.fontStyleName = vals[2];
                fontStyle.fontWeightName = vals[3];
                fontStyle.fontVariant = vals[4];
                fontStyle.fontStretch = vals[5];
                if(!strs[0].isEmpty()){
                    fontStyles.put(strs[0], fontStyle);
                }
            }
            // The fields are copied exactly as indexed. For "16|a|b|c|d|e", fontSize is 16,
            // fontName a, fontWeight b, verticalAlign c, horizontalAlign d and lineBreak e.
            fontSize = fontStyle.fontSize;
            fontName = fontStyle.fontFamily;
            fontWeight = fontStyle.fontStyleName;
            verticalAlign = fontStyle.fontWeightName;
            horizontalAlign = fontStyle.fontVariant;
            lineBreak = fontStyle.fontStretch;


            TextAppearance textAppearance;
            // The same cache-or-parse rule as the font style above. Here strs[3] holds family,
            // bold name, italic name, shadow flag, shadow JSON and outline width as six pipe
            // fields.
            if(!strs[2].isEmpty() && textStyles.containsKey(strs[2]) && strs[3].isEmpty()){
                textAppearance = textStyles.get(strs[2]);
            }else{
                textAppearance = new TextAppearance();
                String[] vals = strs[3].split("\\|");
                textAppearance.family = vals[0];
                textAppearance.boldName = vals[1];
                textAppearance.italicName = vals[2];
                textAppearance.shadowEnabled = Boolean.parseBoolean(vals[3]);
                textAppearance.shadowJson = vals[4];
                textAppearance.outlineWidth = Float.parseFloat(vals[5]);
                if(!strs[2].isEmpty()){
                    textStyles.put(strs[2], textAppearance);
                }
            }
            fontPath = textAppearance.family;
            // Bold and italic are on whenever their name field is non-empty, whatever text it
            // holds.
            hasItalic = textAppearance.italicName.length() > 0;
            hasBold = textAppearance.boldName.length() > 0;
            // A positive outline width creates an opaque black stroke. Zero or a negative width
            // leaves outline null, so no stroke is drawn.
            if(textAppearance.outlineWidth > 0){
                outline = new StrokeParams();
                outline.outlineWidth = textAppearance.outlineWidth;
                outline.outlineColor = Color.parseColor("#FF000000");
            }

            // Color strings are parsed once and cached by their exact text, and the cache is
            // shared by every TextInfo of this provider.
            fillColor = colorCache.get(strs[4]);
            if (fillColor == null) {
                fillColor = PlatformUtils.FormatColor(strs[4]);
                colorCache.put(strs[4], fillColor);
            }

            backColor = colorCache.get(strs[5]);
            if (backColor == null) {
                backColor = PlatformUtils.FormatColor(strs[5]);
                colorCache.put(strs[5], backColor);
            }

            // The shadow is read only when the JSON is non-empty and not the literal text null.
            // Missing keys default to blur 0.5, offset 10,10 and black. hasShadow is set last, so
            // a parse error partway through leaves the shadow off.
            if (!textAppearance.shadowJson.isEmpty() && !textAppearance.shadowJson.equals("null")) {
                try {
                    JSONObject o = new JSONObject(textAppearance.shadowJson);
                    shadowBlur = (float)o.optDouble("shadowBlur", 0.5);
                    shadowOffsetX = o.optInt("shadowOffsetX", 10);
                    shadowOffsetY = o.optInt("shadowOffsetY", 10);
                    shadowColor = PlatformUtils.FormatColor(o.optString("shadowColor", "#000000"));
                    hasShadow = true;
                }catch (Exception exc){
                    Log.e("ResProvider","parse shadow failed["+textAppearance.shadowJson+"]",exc);
                }
            }

            gradientJson = strs[6];
            paddingLeft = params[0];
            paddingTop = params[1];
            maxWidth = params[2];
            boxHeight = params[3];
            lineHeight = params[4];
            pageSize = params[5];
            latexMode = params[6] == 1;
            fontHinted = (params[7] == 1);

            // A non-positive maxWidth is replaced by the width of the whole text measured as one
            // run in this font, so the layout gets a box that fits it.
            if(maxWidth <= 0){
                maxWidth = PlatformUtils.getTextWidth(text, fontPath, (int)fontSize, hasBold, hasItalic, typefaces);
                Log.d("ResProvider", "Auto calculate width str="+text+" width="+maxWidth);
            }
            // This must run last: it reads every field set above and may rewrite paddingTop and
            // totalHeight.
            layoutLines();
        }

        /**
         * Styles come from named TextStyleMap entries: strs[0] layout, strs[1] font, strs[2]
         * color, strs[3] shadow or DISABLE. params holds fontSize, maxWidth, boxHeight,
         * lineHeight, pageSize and two flags on when 1. Padding stays 0 and gradientJson stays
         * null here.
         */
        TextInfo(TextStyleMap styleMap, String i_text, String strs[], int params[], double percent[]){
            lines = null;
            text = i_text;
            id = nextTextInfoId++;
            TextStyleMap.TextLayoutStyle layoutStyle = styleMap.getTextStyle(strs[0]);
            fontName = layoutStyle.align;
            fontWeight = layoutStyle.verticalAlign;
            verticalAlign = layoutStyle.verticalAlignAlt;
            horizontalAlign = layoutStyle.textOverflow;
            lineBreak = layoutStyle.wordWrap;

            TextStyleMap.FontStyle fontStyle = styleMap.getFontStyle(strs[1]);
            fontPath = fontStyle.fontFamily;
            hasItalic = fontStyle.italic;
            hasBold = fontStyle.bold;

            TextStyleMap.TextColorStyle colorStyle = styleMap.getColorStyle(strs[2]);
            fillColor = colorStyle.textColor;
            backColor = colorStyle.backColor;

            // DISABLE skips both the shadow and the outline. Otherwise the shadow turns on only
            // when blur is above 0, while the outline is taken from the shadow style either way.
            if(!(strs[3].equals("DISABLE"))){
                TextStyleMap.ShadowStyle shadowStyle = styleMap.getShadowStyle(strs[3]);
                shadowOffsetX = shadowStyle.offsetX;
                shadowOffsetY = shadowStyle.offsetY;
                shadowBlur = shadowStyle.blur;
                if(shadowBlur > 0){
                    hasShadow = true;
                    shadowColor = shadowStyle.color;
                }else
                    hasShadow = false;
                outline = shadowStyle.stroke;
            }

            fontSize = params[0];
            maxWidth = params[1];
            boxHeight = params[2];
            lineHeight = params[3];
            pageSize = params[4];
            latexMode = params[5] == 1;
            fontHinted = (params[6] == 1);
            layoutLines();
        }

        /**
         * Lines are split with a paint at scale 1.0, so line breaks don't change with the render
         * scale used later.
         */
        private void layoutLines(){
            int maxLineCount = -1;
            if(boxHeight > 0){
                // Lines that fit inside the box after top and bottom padding. For boxHeight 100,
                // paddingTop 10 and lineHeight 20, that is (100-20)/20 = 4. With no box the count
                // stays -1.
                maxLineCount = (int)((boxHeight-2*paddingTop)/(double)lineHeight);
            }
            if(latexMode){
                List<RichText.TextSegment> segments = null;
                try {
                    // A RichText parse failure is only logged, and the layout call below then
                    // receives null segments.
                    segments = RichText.parse(text);
                }catch (Exception exc){
                    Log.e("ResProvider", "divide line failed", exc);
                }
                lines = PlatformUtils.GetLineInfoWithLatexMode(text,ResProvider.buildPaint(this, 1.0, typefaces), segments,
                        maxLineCount, maxWidth, horizontalAlign, lineBreak, fontPath, typefaces);
            }else {
                lines = PlatformUtils.GetLineInfo(text, ResProvider.buildPaint(this, 1.0, typefaces), maxLineCount, maxWidth, horizontalAlign, lineBreak);
            }
            totalHeight = lines.length * lineHeight;
            // multiLine is true only when the span from the first line to the last exceeds 2048.
            // With lineHeight 40, 53 lines give 2080 and count as multiLine, while 52 lines give
            // 2040 and do not.
            multiLine = (lineHeight*(lines.length-1) > 2048);
            if(!multiLine){
                // The match uses contains, so any value holding middle or bottom qualifies, and
                // middle is tested first. With boxHeight 100 and 3 lines of 20, middle gives
                // paddingTop 20 and bottom gives 40, and totalHeight becomes 100. Any other value
                // keeps the paddingTop param.
                if(verticalAlign.contains("middle")){
                    paddingTop = (boxHeight - totalHeight)/2;
                    totalHeight = boxHeight;
                }else if(verticalAlign.contains("bottom")){
                    paddingTop = boxHeight - totalHeight;
                    totalHeight = boxHeight;
                }
            }
        }
    }

    /**
     * outlineWidth is at scale 1. renderMultiLineText stores width times the render scale in
     * outlineScale before each draw. outlineColor is an ARGB int.
     */
    public static class StrokeParams {
        public float outlineWidth;
        public int outlineColor;
        public float outlineScale;
    }

    /**
     * Static, so ids keep increasing across every ResProvider in the process.
     */
    private static int nextTextInfoId = 0;
    /**
     * Builds the paint used both for measuring (scale 1.0 from layoutLines) and for drawing (the
     * render scale). The text size and gradient coordinates are multiplied by scaleFactor. The
     * typeface is loaded through PlatformUtils with the shared typeface map.
     */
    static TextPaint buildPaint(TextInfo info, double scaleFactor, Map typefaces){
        Typeface typeface = PlatformUtils.loadTypeface(info.fontPath, info.hasBold, info.hasItalic, typefaces);

        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        if(!info.fontHinted)
            textPaint.setLinearText(true);
        textPaint.setTextSize((float)(info.fontSize*scaleFactor));
        textPaint.setTypeface(typeface);
        textPaint.setColor(info.fillColor);

        // Expected shape: T is 0 for linear, and P holds L and S. L and S are themselves JSON text
        // (a point object and an array of stop/color objects), so each is parsed a second time.
        // Any parse failure leaves the paint without a shader.
        if(info.gradientJson != null && info.gradientJson.length() > 0){
            try{
                JSONObject json = new JSONObject(info.gradientJson);
                int type = json.getInt("T");
                if(type == 0){//Linear
                    JSONObject Pjson = json.getJSONObject("P");
                    String lineStr = Pjson.getString("L");
                    JSONObject lineJson = new JSONObject(lineStr);
                    int x0 = lineJson.getInt("x0");
                    int y0 = lineJson.getInt("y0");
                    int x1 = lineJson.getInt("x1");
                    int y1 = lineJson.getInt("y1");
                    String stopStr = Pjson.getString("S");
                    JSONArray array = new JSONArray(stopStr);
                    int size = array.length();
                    int[] colors = new int[size];
                    float[] points = new float[size];
                    for(int i = 0; i < size; i++){
                        JSONObject subJson = (JSONObject) array.get(i);
                        points[i] = (float)subJson.getDouble("stop");
                        String colorstr = subJson.getString("color");
                        colors[i] = PlatformUtils.FormatColor(colorstr);
                    }
                    // The end point gets +1, treating x1 and y1 as inclusive, as
                    // createLinearGradientTexture does for its width. For x0 0, x1 99 at scale
                    // 1.5, the gradient runs from 0 to round(100*1.5) = 150.
                    float f_x0 = Math.round(x0*scaleFactor);
                    float f_y0 = Math.round(y0*scaleFactor);
                    float f_x1 = Math.round((x1+1)*scaleFactor);
                    float f_y1 = Math.round((y1+1)*scaleFactor);
                    // When a shader is set, it supplies the fill instead of fillColor. REPEAT
                    // tiles the gradient past its end points.
                    textPaint.setShader(new LinearGradient(
                            f_x0, f_y0, f_x1, f_y1,
                            colors, points, Shader.TileMode.REPEAT));
                } else if (type == 1) {//Radial
                    json.getJSONObject("P").getInt("RId");
                } else {
                    Log.e("GetTextTexture", "LinearGradient type error:"+type);
                }
            } catch (Exception exc){
                // an invalid gradient leaves the paint without a shader
            }

        }

        if(info.hasShadow){
            textPaint.setShadowLayer(info.shadowBlur, info.shadowOffsetX, info.shadowOffsetY, info.shadowColor);
        }
        return textPaint;
    }

    /**
     * Returns [textInfo id, frame count, 4 (ints per frame), content height] followed by, for each
     * frame, start y, height, first line index and last line index. Frames are used only when the
     * text is multiLine and its lines reach pageSize; otherwise one frame holds every line.
     */
    private int[] buildLayout(TextInfo info){
        List<Integer> result = new ArrayList<Integer>();
        result.add(info.id);
        if(info.multiLine && info.lines.length*info.lineHeight >= info.pageSize){
            // The frame count is a placeholder here, overwritten at the end once the remainder
            // frame is known.
            result.add(0);
            result.add(4);

            double totalHeight = info.lines.length*info.lineHeight + (info.paddingTop);
            result.add((int)totalHeight);

            // pageSize must be at least lineHeight, or itemRows is 0 and the division below
            // throws. For pageSize 1000 and lineHeight 30, each frame holds 33 lines and is 990
            // high. frameRows is an integer division stored as a double: 100 lines give 3 full
            // frames.
            int itemHeight = info.lineHeight*(info.pageSize/info.lineHeight);
            int itemRows = info.pageSize/info.lineHeight;
            double frameRows = info.lines.length/itemRows;

            for(int i = 0; i < frameRows; i++){
                result.add((int)(i*info.lineHeight*itemRows + info.paddingTop));//frameStartY
                result.add(itemHeight);//frameHeight
                result.add(i*itemRows);//lineIndexStart
                result.add(i*itemRows+itemRows-1);//lineIndexEnd
            }

            double remainLines = info.lines.length-itemRows*frameRows;
            if(remainLines > 0){
                result.add((int)(itemRows*frameRows*info.lineHeight + info.paddingTop));//frameStartY
                result.add((int)((info.lines.length-itemRows*frameRows)*info.lineHeight));//frameHeight
                result.add((int)(itemRows*frameRows));
                result.add(info.lines.length-1);
                frameRows++;
            }
            result.set(1, (int)frameRows);
        }else{//single frame
            // The single frame starts at paddingTop and uses totalHeight, which layoutLines has
            // already raised to boxHeight for middle or bottom alignment.
            result.add(1);
            result.add(4);
            result.add(info.lines.length*info.lineHeight + (info.paddingTop));
            result.add(info.paddingTop);
            result.add(info.totalHeight);
            result.add(0);
            result.add(info.lines.length-1);
        }

        // Copied into a primitive array because the result is returned as int[].
        int[] array = new int[result.size()];
        for(int i = 0; i < result.size(); i++){
            array[i] = result.get(i);
        }
        return array;
    }

    /**
     * The handle must resolve to a ForgeCanvas through HandleRegistry, because the constructor
     * reads the host's fonts.
     */
    public static ResProvider create(long canvasHandle){
        return new ResProvider(canvasHandle);
    }

    /**
     * scratchCanvas is rebound by each synchronous texture builder. qrCanvas is used only by
     * createQrBitmap, which also runs on the worker thread, so that path never rebinds
     * scratchCanvas.
     */
    private Canvas scratchCanvas, qrCanvas;
    private VideoTextureManager textureTracker;
    private BitmapPool bitmapPool;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private ForgeCanvas host;
    /**
     * One counter feeds both slot maps, so a handle id is never repeated between texture slots and
     * text-info slots.
     */
    private int nextAsyncId = 0;

    private TextStyleMap textResolver;

    /**
     * A texture request's result holder. The worker writes bitmap and ready, and callers set
     * cancelled, always under lock. The worker checks cancelled before and after rendering so a
     * removed request stores nothing.
     */
    class TextureSlot {
        public boolean cancelled = false;
        public boolean ready = false;
        public Bitmap bitmap;
        public Object lock = new Object();
        TextureSlot(int i){
        }
    }

    /**
     * Keyed by handle id; entries leave only through removeAsyncResTexture.
     */
    private Map<Integer, TextureSlot> textureSlots = new ConcurrentHashMap<>();

    /**
     * The same holder protocol as TextureSlot, but for a TextInfo built on the worker thread.
     */
    class TextInfoSlot {
        public boolean cancelled = false;
        public boolean ready = false;
        public TextInfo textInfo;
        public Object lock = new Object();
        TextInfoSlot(int i){
        }
    }
    private Map<Integer, TextInfoSlot> textInfoSlots = new ConcurrentHashMap<>();

    /**
     * Filled from the six pipe fields of a font spec, in order.
     */
    static class FontStyle{
        float fontSize;
        String fontFamily;
        String fontStyleName;
        String fontWeightName;
        String fontVariant;
        String fontStretch;
    }

    /**
     * Filled from the six pipe fields of an appearance spec, in order.
     */
    public static class TextAppearance{
        public String family;
        String boldName;
        String italicName;
        boolean shadowEnabled;
        String shadowJson;
        float outlineWidth;
    }
    /**
     * These caches are concurrent maps because TextInfo constructors run both on caller threads
     * and on the worker. This class only adds or replaces entries.
     */
    private Map<String, TextAppearance> textStyles = new ConcurrentHashMap<>();
    private Map<String, FontStyle> fontStyles = new ConcurrentHashMap<>();
    private Map<String, Integer> colorCache = new ConcurrentHashMap<>();

    /**
     * textInfo id to TextInfo. It is filled by addTextInfo, addTextInfoWithFont and
     * commitAsyncTextInfo, and emptied only by removeTextInfo. renderMultiLineText finds nothing
     * for ids missing here.
     */
    private Map<Integer, TextInfo> textInfos = new ConcurrentHashMap<>();
    public Map<String, Typeface> typefaces;

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its looper, so the
     * handler can be created right after start.
     */
    private ResProvider(long canvasHandle){
        scratchCanvas = new Canvas();
        qrCanvas = new Canvas();
        host = HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class);
        workerThread = new HandlerThread("ResProviderThread");
        workerThread.start();

        Looper workerLooper = workerThread.getLooper();
        workerHandler = new Handler(workerLooper);
        bitmapPool = new BitmapPool();
        textureTracker = new VideoTextureManager();
        textResolver = new TextStyleMap();

        typefaces = host.getCanvasAttach().getFonts();
    }

    // a zero size resets the pool, otherwise a bitmap of the given size is prepared
    public void prepareBitmap(int width, int height){
        if(width == 0 || height == 0)
            bitmapPool.reset(true);
        else
            bitmapPool.obtain(width, height);
    }

    //------------------------single----------------------------
    public Bitmap createLinearGradientTexture(String line, String stop){
        // line is JSON with x0, y0, x1 and y1, and both axes are inclusive: x0 0 and x1 255 give
        // width 256, and equal y values give height 1. stop is a JSON array of stop/color objects.
        // Malformed JSON returns null, because every parse happens before a bitmap is obtained.
        Bitmap b = null;
        try {
            JSONObject o0 = new JSONObject(line);
            int x0 = o0.getInt("x0");
            int y0 = o0.getInt("y0");
            int x1 = o0.getInt("x1");
            int y1 = o0.getInt("y1");
            int width = Math.abs(x0-x1)+1;
            int height = Math.abs(y0-y1)+1;

            JSONArray array = new JSONArray(stop);
            int size = array.length();
            int[] colors = new int[size];
            float[] points = new float[size];
            for (int i=0; i<size; i++) {
                JSONObject subJson = (JSONObject) array.get(i);
                points[i] = (float)subJson.getDouble("stop");
                String colorstr = subJson.getString("color");
                colors[i] = PlatformUtils.FormatColor(colorstr);
            }

            b = bitmapPool.obtain(width, height);
            scratchCanvas.setBitmap(b);
            Paint brush = new Paint();
            // The bitmap is cleared to transparent before drawing. The shader then uses the raw
            // coordinates while the rect starts at 0, so a non-zero x0 shifts the pattern and
            // REPEAT fills the rest.
            clearCanvas(scratchCanvas, brush);
            brush.setShader(new LinearGradient(x0, y0, x1+1, y1+1, colors, points, Shader.TileMode.REPEAT));
            scratchCanvas.drawRect(0, 0, width, height, brush);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return b;
    }

    /**
     * Expects type (0 circle, 1 rect) and borders as color/width objects, plus radius and
     * gradient_type for a circle or width for a rect. In both shapes index 0 is the innermost
     * border. Malformed JSON or any other type returns null.
     */
    public Bitmap createBorderTexture(String jsonstr){
        Bitmap b = null;
        try {
            JSONObject o0 = new JSONObject(jsonstr);
            JSONArray array = o0.getJSONArray("borders");
            int type = o0.getInt("type");
            int size = array.length();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            int[] colors = new int[array.length()];
            int[] widths = new int[array.length()];
            int totalWidth = 0;
            for (int i=0; i<size; i++) {
                JSONObject subJson = (JSONObject) array.getJSONObject(i);
                String colorstr = subJson.getString("color");
                int colorInt = PlatformUtils.FormatColor(colorstr);
                int border = subJson.getInt("width");
                colors[i] = colorInt;
                // Each border appears on both sides of the shape, so widths 4 and 6 give
                // totalWidth 20.
                totalWidth += border*2;
                widths[i] = border;
            }
            switch (type){
                case 0:{
                    //Circle
                    int radius = o0.getInt("radius");
                    int gradien_type = o0.getInt("gradient_type");
                    b = drawCircleBorder(paint, radius, gradien_type, size, totalWidth, colors, widths);
                    break;
                }
                case 1:{ //Rect
                    int width = o0.getInt("width");
                    b = drawRectBorder(paint, width, size, totalWidth, colors, widths);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * The texture side is 2*radius + totalWidth; radius 50 with borders 4 and 6 gives 120.
     * gradient_type 0 draws solid rings, 1 draws one gradient stroke, and any other value returns
     * the cleared bitmap.
     */
    private Bitmap drawCircleBorder(Paint paint, int basic_radius, int gradient_type, int size, int totalWidth, int[] colors, int[] widths){
        Canvas canvas = scratchCanvas;
        int texSize = basic_radius*2+totalWidth;
        Bitmap bitmap = bitmapPool.obtain(texSize, texSize);
        canvas.setBitmap(bitmap);
        clearCanvas(canvas, paint);
        int radius = basic_radius;
        Log.d("ResProvider", "drawCircleBorder gradient_type :"+gradient_type);
        switch (gradient_type){
            case 0:{
                for (int i = 0; i<size; i++){
                    int color = colors[i];
                    int border = widths[i];
                    paint.setStrokeWidth(border);
                    paint.setColor(color);
                    // Each stroke is centered half a width further out, so it covers exactly
                    // radius to radius+border: 50+2 = 52 for width 4, then 54+3 = 57 for width 6.
                    // With integer halving, an odd width 5 moves the radius by 4.
                    radius = radius + (border/2);
                    canvas.drawCircle(texSize/2, texSize/2, radius, paint);
                    radius = radius + (border/2);
                }
                break;
            }
            case 1:{
                float stops[] = new float[size];
                int offset = widths[0]/2;
                int tmpTotalWidth = radius + offset;
                int center = texSize/2;
                float fcenter = center;
                // Stops are fractions of the center distance. In the example above, stop 0 is
                // (50+2)/60 ≈ 0.867 and stop 1 is 58/60 ≈ 0.967. The stroke is totalWidth/2 = 10
                // wide at r = 55, so it covers radii 50 to 60.
                stops[0] = tmpTotalWidth/fcenter;
                int s = 1;
                while (s < size) {
                    tmpTotalWidth = tmpTotalWidth + widths[s];
                    stops[s] = tmpTotalWidth/fcenter;
                    s++;
                }

                paint.setShader(new RadialGradient(fcenter, fcenter, fcenter, colors, stops, Shader.TileMode.CLAMP));
                int w = totalWidth/2;
                paint.setStrokeWidth(w);
                int r =  center - w/2;
                canvas.drawCircle(fcenter, fcenter, r, paint);
                break;
            }
        }
        return bitmap;
    }

    /**
     * The texture side is step + totalWidth. With step 100 and widths 4 and 6, the side is 120.
     * Width 6 is drawn at inset 3 and the edges move in to 6. Width 4 is then drawn at 8 and the
     * edges move to 10.
     */
    private Bitmap drawRectBorder(Paint paint, int step, int size, int totalWidth, int[] colors, int[] widths){
        Canvas canvas = scratchCanvas;
        int texSize = step+totalWidth;
        Bitmap bitmap = bitmapPool.obtain(texSize, texSize);
        canvas.setBitmap(bitmap);
        clearCanvas(canvas, paint);
        // Starting at 0 places the outermost rectangle's stroke flush with the texture edge.
        int border = 0;
        int left = border;
        int right = texSize-border;
        int top = border;
        int bottom = texSize-border;
        // borders are drawn from the outermost one inwards
        for (int i = size-1; i>=0; i--){
            int color = colors[i];
            int width = widths[i];
            paint.setStrokeWidth(width);
            paint.setColor(color);
            int offset = width/2;
            canvas.drawRect(left+offset, top+offset, right-offset, bottom-offset, paint);
            left = left+offset+offset;
            top = top+offset+offset;
            right = right-offset-offset;
            bottom = bottom-offset-offset;
        }
        return bitmap;
    }

    /**
     * The bitmap is cleared to transparent before filling, so a translucent color stays
     * translucent.
     */
    public Bitmap createSolidTexture(int width, int height, String color) {
        Canvas canvas = scratchCanvas;

        Bitmap bitmap = bitmapPool.obtain(width, height);
        canvas.setBitmap(bitmap);
        Paint brush = new Paint();
        clearCanvas(canvas, brush);
        int iColor = PlatformUtils.FormatColor(color);
        canvas.drawColor(iColor);
        return bitmap;
    }


    /**
     * Returns 1 once the worker has stored a TextInfo. It returns 0 while pending and for unknown
     * or removed ids, since removal drops the slot.
     */
    public int getAsyncTextLoadState(final int handleId){
        TextInfoSlot textInfoSlot = textInfoSlots.get(handleId);
        Log.d("ResProvider", "getAsyncTextLoadInfo, id:"+handleId);
        if(textInfoSlot!=null) {
            synchronized (textInfoSlot.lock) {
                if(textInfoSlot.ready)
                    return 1;
            }
        }
        return 0;
    }
    //end-----------------------------single---------------------------


    //------------------------Async TextureInfo---------------------------
    public int requestAsyncTextTexture(int textInfoId, int pageIndex, int pageHeight, int startLine, int endLine, double scaleFactor){
        // Renders on the worker with reusable false, so a new bitmap is created and bitmapPool is
        // not touched off the caller's thread. textInfoId must already be in textInfos, via
        // addTextInfo or commitAsyncTextInfo, or the result is a 1x1 bitmap. The handle id is
        // returned before any rendering happens.
        final int _textInfoId = textInfoId;
        final int _pageIndex = pageIndex;
        final int _pageHeight = pageHeight;
        final int _startLine = startLine;
        final int _endLine = endLine;
        final double _scaleFactor = scaleFactor;
        TextureSlot slot;
        final int handleId = nextAsyncId;
        slot = new TextureSlot(nextAsyncId++);
        textureSlots.put(handleId, slot);
        final TextureSlot _slot = slot;
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if(_slot != null){
                    synchronized (_slot.lock){
                        if(_slot.cancelled)
                            return;
                    }
                    Bitmap textureBitmap = renderMultiLineText(_textInfoId,_pageIndex,_pageHeight,_startLine, _endLine, false, _scaleFactor);
                    synchronized (_slot.lock){
                        Log.d("ResProvider", "RequestAsyncTextTexture, id:"+handleId);
                        if(_slot.cancelled) {
                            return;
                        }
                        _slot.bitmap = textureBitmap;
                        _slot.ready = true;
                        // Ready is published under the lock before asking the host to render, so a
                        // poll triggered by that render sees the bitmap.
                        host.requestRender();
                    }
                }
            }
        });

        return handleId;
    }

    /**
     * The text is decoded with the default charset and the TextInfo is built on the worker. It
     * stays in the slot, not in textInfos, until commitAsyncTextInfo runs, so texture requests for
     * it fail until then.
     */
    public int requestAsyncTextInfo(final byte[] text, final String fontNames[], final int params[], final double percent[]){
        TextInfoSlot slot;
        final int id = nextAsyncId;
        slot = new TextInfoSlot(nextAsyncId++);
        textInfoSlots.put(id, slot);
        final TextInfoSlot _slot = slot;
        workerHandler.post(()->{
            if(_slot != null){
                synchronized (_slot.lock){
                    if(_slot.cancelled)
                        return;
                }
                TextInfo info = new TextInfo(new String(text), fontNames, params, percent);
                synchronized (_slot.lock) {
                    Log.d("ResProvider", "RequestAsyncTextInfo, id:"+id);
                    if(_slot.cancelled) {
                        return;
                    }
                    _slot.textInfo = info;
                    _slot.ready = true;
                    host.requestRender();
                }
            }
        });
        return id;
    }

    /**
     * Returns the bitmap only when ready and not cancelled, otherwise null. The slot keeps its
     * reference, and removeAsyncResTexture recycles any bitmap the slot holds, so the caller must
     * be done with it before removing the handle.
     */
    public Bitmap uploadToResTexture(int handleId){
        TextureSlot textureSlot = textureSlots.get(handleId);
        Log.d("ResProvider", "UploadToResTexture, id:"+handleId);
        if(textureSlot!=null) {
            synchronized (textureSlot.lock){
                if(!textureSlot.cancelled && textureSlot.ready) {
                    Bitmap b = textureSlot.bitmap;
                    try {
                        Log.d("ResProvider", "UploadToResTexture, , id:"+handleId+",width:"+b.getWidth() + ", height:" + b.getHeight());
                    }catch (Exception exc){
                        Log.e("ResProvider", "UploadToResTexture error:", exc);
                    }
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * Named styles must be loaded here before the WithFont paths run, because those resolve names
     * while the TextInfo is built.
     */
    public void loadFontConfig(String json){
        textResolver.addStyles(json);
    }

    /**
     * Same slot protocol as requestAsyncTextInfo, but styles are resolved by name through
     * textResolver.
     */
    public int requestAsyncTextInfoWithFont(final byte[] text, final String fontNames[], final int params[], final double percent[]){
        TextInfoSlot slot;
        final int id = nextAsyncId;
        slot = new TextInfoSlot(nextAsyncId++);
        textInfoSlots.put(id, slot);
        final TextInfoSlot _slot = slot;
        workerHandler.post(() -> {
            if(_slot != null){
                synchronized (_slot.lock){
                    if(_slot.cancelled)
                        return;
                }
                TextInfo info = new TextInfo(textResolver, new String(text), fontNames, params, percent);
                synchronized (_slot.lock) {
                    Log.d("ResProvider", "RequestAsyncTextInfo, id:"+id);
                    if(_slot.cancelled) {
                        return;
                    }
                    _slot.textInfo = info;
                    _slot.ready = true;
                    host.requestRender();
                }
            }
        });
        return id;
    }

    /**
     * Synchronous and pool-backed, so it belongs on the caller's thread, unlike the worker path.
     */
    public Bitmap createTextTexture(int textInfoId, int pageIndex, int pageHeight, int startLine, int endLine, double scaleFactor){
        return renderMultiLineText(textInfoId,pageIndex,pageHeight,startLine,endLine,
                true, scaleFactor);
    }

    /**
     * Synchronous counterpart of requestAsyncTextInfoWithFont; result[0] is the id later used for
     * textures and removeTextInfo.
     */
    public int[] addTextInfoWithFont(byte[] text, String[] fontNames, int[] params, double[] percent){
        TextInfo info = new TextInfo(textResolver, new String(text), fontNames, params, percent);
        textInfos.put(info.id, info);
        return buildLayout(info);
    }

    /**
     * Returns null when the handle is unknown, cancelled or not yet ready. The slot stays after a
     * commit, so repeating the call stores the same TextInfo again and rebuilds its layout. The
     * handle id and the returned textInfo id (result[0]) are different numbers.
     */
    public int[] commitAsyncTextInfo(int id){
        TextInfoSlot slot = textInfoSlots.get(id);
        if(slot != null){
            synchronized (slot.lock){
                if(slot.cancelled || !slot.ready)
                    return null;
                textInfos.put(slot.textInfo.id, slot.textInfo);
                int[] result = buildLayout(slot.textInfo);
                return result;
            }
        }
        return null;
    }

    /**
     * cancelled is set under the lock so a running worker drops its result. The committed
     * TextInfo, if any, stays in textInfos until removeTextInfo.
     */
    public void removeAsyncTextInfo(int handleId){
        TextInfoSlot textureSlot = textInfoSlots.get(handleId);
        Log.d("ResProvider", "RemoveAsyncResTexture, id:"+handleId);
        if(textureSlot!=null) {
            synchronized (textureSlot.lock){
                textureSlot.cancelled = true;
            }
            textInfoSlots.remove(handleId);
        }
    }

    //end-----------------------------Async TextInfo---------------------------


    //----------------------Async qrTexture---------------------------
    public int requestAsyncQrTexture(String json) {
        // The QR bitmap is built on the worker with the same cancel-before-and-after protocol as
        // text textures.
        TextureSlot slot;
        final int id = nextAsyncId;
        slot = new TextureSlot(nextAsyncId++);
        textureSlots.put(id, slot);
        final TextureSlot _slot = slot;
        final String qrJson = json;

        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (_slot.lock){
                    if(_slot.cancelled)
                        return;
                }
                Bitmap qrBitmap = createQrBitmap(qrJson);
                synchronized (_slot.lock){
                    if(_slot.cancelled) {
                        return;
                    }
                    _slot.bitmap = qrBitmap;
                    _slot.ready = true;
                    host.requestRender();
                }
            }
        });
        return id;
    }

    /**
     * Expects W and H (bitmap size), L and TN (passed to QrMatrix), URL (encoded text), and BG and
     * FG colors. A fresh bitmap is always created. On malformed JSON the result is a blank 1x1
     * bitmap, never null.
     */
    public Bitmap createQrBitmap(String qrJson) {
        int W, H, TN, L;
        String URL;
        String strBG, strFG;
        Bitmap b = null;
        try {
            JSONObject o0 = new JSONObject(qrJson);
            W = o0.getInt("W");
            H = o0.getInt("H");
            L = o0.getInt("L");
            TN = o0.getInt("TN");
            URL = o0.getString("URL");
            strBG = o0.getString("BG");
            strFG = o0.getString("FG");

            int bgInt = PlatformUtils.FormatColor(strBG);
            int fgInt = PlatformUtils.FormatColor(strFG);

            QrMatrix qrMatrix = new QrMatrix(TN, L);
            qrMatrix.addSegment(URL);
            qrMatrix.encode();

            b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas canvas = qrCanvas;

            canvas.setBitmap(b);
            Paint p = new Paint();
            clearCanvas(canvas, p);

            // two quiet-zone modules on each side
            float rectWidth = W / (float)(qrMatrix.getModuleCount()+4);
            float rectHeight = H / (float)(qrMatrix.getModuleCount()+4);
            p.setStyle(Paint.Style.FILL);//设置填充
            // The grid has two extra cells on each side; those rows and columns always take the
            // background color.
            for (int row = 0; row < qrMatrix.getModuleCount()+4; row++) {
                for (int col = 0; col < qrMatrix.getModuleCount()+4; col++) {
                    boolean isDark = false;
                    if(row<2 || row>(qrMatrix.getModuleCount()+1)
                            || col<2 || col>(qrMatrix.getModuleCount()+1)){
                        isDark = false;
                    }else{
                        isDark = qrMatrix.getModule(row-2, col-2);
                    }

                    p.setColor(isDark ? fgInt : bgInt);
                    // Cells have fractional sizes, so each one is rounded outward and neighbors
                    // overlap instead of leaving gaps. With rectWidth 7.5, column 1 covers 8 to 16
                    // and column 2 covers 15 to 23.
                    float rw = ((float) (Math.ceil((col+1) * rectWidth) - Math.floor(col * rectWidth)));
                    float rh = ((float) (Math.ceil((row+1) * rectHeight) - Math.floor(row * rectHeight)));
                    float left = Math.round(col * rectWidth);
                    float top = Math.round(row * rectHeight);
                    float right = left + rw;
                    float bottom = top + rh;
                    canvas.drawRect(left, top, right, bottom, p);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            b = Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
        }

        return b;
    }

    /**
     * Returns 1 when ready and 0 otherwise, including for unknown or removed handles. Cancellation
     * is not checked, but removal drops the slot.
     */
    public int getResTextureState(int handleId){
        TextureSlot textureSlot = textureSlots.get(handleId);
        Log.d("ResProvider", "GetResTextureInfo, id:"+handleId);
        if(textureSlot!=null) {
            synchronized (textureSlot.lock){
                if(textureSlot.ready)
                    return 1;
            }
        }
        return 0;
    }

    /**
     * The slot is cancelled and its bitmap recycled under the lock, so the worker can't store a
     * bitmap afterwards. Any bitmap earlier returned by uploadToResTexture is recycled here too.
     */
    public void removeAsyncResTexture(int handleId){
        TextureSlot textureSlot = textureSlots.get(handleId);
        Log.d("ResProvider", "RemoveAsyncResTexture, id:"+handleId);
        if(textureSlot!=null) {
            synchronized (textureSlot.lock) {
                textureSlot.cancelled = true;
                //recycle bitmap if not uploaded
                if(textureSlot.bitmap != null){
                    textureSlot.bitmap.recycle();
                    textureSlot.bitmap = null;
                }
            }
            textureSlots.remove(handleId);
        }
    }
    //end-----------------------------Async qrTexture---------------------------

    //-------------------------------Drawtext-------------------------------
    public int[] addTextInfo(byte[] text, String[] fontNames, int[] params, double[] percent){
        // The synchronous path: the TextInfo is stored right away and its layout array returned,
        // with the id at index 0.
        TextInfo info = new TextInfo(new String(text), fontNames, params, percent);
        textInfos.put(info.id, info);

        return buildLayout(info);
    }

    /**
     * Takes the textInfo id (layout result[0]), not an async handle id.
     */
    public void removeTextInfo(int textInfo_id){
        textInfos.remove(textInfo_id);
    }

    /**
     * reusable true draws into a pooled bitmap; false creates a new one, as the worker path needs.
     * A new Canvas is used rather than scratchCanvas, so worker calls share no canvas. An unknown
     * id yields a 1x1 bitmap.
     */
    private Bitmap renderMultiLineText(int textInfoId, int pageIndex, int pageHeight, int startLine, int endLine, boolean reusable, double scaleFactor){
        TextInfo info = textInfos.get(textInfoId);
        if(info == null){
            Log.d("ResProvider", "GetMultLineTextTexture failed. text info cache doesn't exist.");
            return reusable?bitmapPool.obtain(1,1):
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        //textInfo cache exist
        TextPaint textPaint = buildPaint(info, scaleFactor, typefaces);

        // Size is ceil(maxWidth*scale) by round(pageHeight*scale); maxWidth 301 and pageHeight 990
        // at 1.5 give 452 by 1485.
        Bitmap b = reusable?bitmapPool.obtain((int)Math.ceil(info.maxWidth*scaleFactor), (int)Math.round(pageHeight*scaleFactor)):
                Bitmap.createBitmap((int)Math.ceil(info.maxWidth*scaleFactor), (int)Math.round(pageHeight*scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas iCanvas = new Canvas();

        iCanvas.setBitmap(b);

        clearCanvas(iCanvas, textPaint);
        // The bitmap is cleared first so a translucent background color does not blend with old
        // pixels.
        iCanvas.drawColor(info.backColor);

        List<PlatformUtils.LineInfo> subTextLines = new ArrayList<>();
        int firstLine = Math.max(startLine, 0);
        // The range is clamped to valid line indices. A start past the end gives an empty list,
        // and only the background is drawn.
        int lastLine = Math.min(endLine, info.lines.length - 1);
        for(int i = firstLine; i <= lastLine; i++){
            subTextLines.add(info.lines[i]);
        }

        // The scaled width is stored on the StrokeParams itself; the draw call reads it through
        // info.
        if(info.outline != null)
            info.outline.outlineScale = (float)(info.outline.outlineWidth*scaleFactor);

        PlatformUtils.DrawTextOnCanvasByDividedRows(iCanvas, textPaint, typefaces, subTextLines,
                (int)Math.ceil(info.maxWidth*scaleFactor), (int)Math.round(pageHeight*scaleFactor),
                (int)Math.round(info.paddingLeft*scaleFactor), (int)Math.round(info.paddingTop*scaleFactor),
                info.fontName, info.fontWeight, (int)Math.round(info.lineHeight*scaleFactor), info, scaleFactor);
        return b;
    }

    /**
     * The side is 4 when radius is 4 or less, else radius, so radius 3 gives 4 and radius 10 gives
     * 10. The opaque red circle is centered at the bottom-right corner, so only its upper-left
     * quarter lands in the bitmap.
     */
    public Bitmap createDotTexture(int radius){
        int texSize = (radius-2 <= 2) ? 4 : radius;
        Bitmap bitmap = bitmapPool.obtain(texSize, texSize);
        Canvas canvas = scratchCanvas;
        canvas.setBitmap(bitmap);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearCanvas(canvas, p);
        p.setColor(0xFFFF0000);
        p.setStyle(Paint.Style.FILL);

        p.setAntiAlias(true);
        p.setDither(true);
        p.setFilterBitmap(true);

        canvas.drawCircle(texSize, texSize, texSize-1, p);
        return bitmap;
    }

    //------------
    void clearCanvas(Canvas canvas, Paint p){
        // The paint is left in SRC mode. Later draws with the same paint replace pixels instead of
        // blending, which holds for every caller that clears with the paint it then draws with.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(p);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    //--
    public boolean hasTexture(long textureId){
        // Returns whatever the tracker's updateSurface reports for this id.
        return textureTracker.updateSurface(textureId);
    }

    /**
     * Registers externalId and textureId with the tracker along with a callback that asks the host
     * to render. The texture id is narrowed to int, so values above the int range wrap.
     */
    public void scheduleRelease(long externalId, long textureId){
        final ForgeCanvas ctx = host;
        textureTracker.createSurface(externalId, (int)textureId, ()->{
            if(ctx != null) {
                ctx.requestRender();
            }});
    }

    //release surface video texture
    public void releaseTexture(long textureId){
        // The texture id is narrowed to int, matching the id registered in scheduleRelease.
        textureTracker.releaseSurface((int)textureId);
    }

}
