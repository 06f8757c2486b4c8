/*
 * Lays out, draws and measures single-style and rich text for a canvas, and answers text-metric
 * queries that arrive as JSON strings. GetLineInfo and GetLineInfoWithLatexMode split text into
 * rows of character runs, using breakLine and breakTextAtWord to measure each row.
 * DrawTextOnCanvasByDividedRows then paints those rows, applying each run's style tags to the
 * paint and restoring it afterwards. The JSON entry points parse the parameters, build a TextPaint
 * through loadTypeface, lay the text out and reply with JSON or an int. PlatformJsApi exposes
 * those entry points to JavaScript, and registerApis registers them with an ApiManager. All of
 * this shares the static font registry sFontList, together with static screen info and a
 * main-thread Handler.
 */
package com.seldanix.forge.Base;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextPaint;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.HandleRegistry;
import com.seldanix.forge.Resource.ResProvider;
import com.solvetra.enhance.JavaInterfaces.ApiManager;
import com.solvetra.enhance.JavaInterfaces.ApiMethod;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformUtils {
    private static String TAG = "PlatformUtils";
    /**
     * Global registry from a font key to a Typeface, filled by AddFont. loadTypeface looks here
     * after a canvas's own font map, so an entry here wins over a canvas font with the same key.
     */
    public static final Map<String, Typeface> sFontList = new HashMap<>();

    /**
     * Stays null until setMainThreadHandler is called, and getMainThreadHandler returns whatever
     * was stored last.
     */
    private static Handler mainThreadHandler = null;

    /**
     * Held as text and parsed by getForgeVerCode on each call. Any value assigned to it must stay
     * a plain decimal integer.
     */
    public static String sForgeVerCode = "496";

    public static class ScreenInfo {
    }

    /**
     * Shared holder that GetScreenInfo returns and SetScreenInfo replaces as a whole.
     */
    private static ScreenInfo screenInfo = new ScreenInfo();

    public static ScreenInfo GetScreenInfo() {
        return screenInfo;
    }

    public static void SetScreenInfo(ScreenInfo cScreenInfo) {
        screenInfo = cScreenInfo;
    }

    /**
     * One laid-out row: an ordered list of runs drawn left to right, plus the text drawn after the
     * row when it was cut short.
     */
    public static class LineInfo {
        /**
         * Run indices point into the full string that was laid out, not into one paragraph of it.
         */
        List<TextRun> runs;
        /**
         * Empty when the row is not truncated. DrawTextOnCanvasByDividedRows draws it only after
         * the final row.
         */
        public String suffix = "";

        /**
         * Starts a row with no runs, to which rich-text layout appends one run per styled piece.
         */
        LineInfo(int width) {
            this.runs = new ArrayList<>();
        }

        /**
         * Builds a plain row made of a single run: characters offset to offset + width, where
         * width is a character count and offsetNumberWidth is the measured pixel width.
         */
        LineInfo(int start, int offset, int width, String suffix, float offsetNumberWidth) {
            this.runs = new ArrayList<>();
            this.suffix = suffix;
            TextRun textRun = new TextRun();
            textRun.start = offset;
            textRun.end = offset + width;
            textRun.width = offsetNumberWidth;
            this.runs.add(textRun);
        }
    }

    /**
     * When the key is registered in fontList, derives the requested style from that Typeface.
     * Otherwise it treats the key as a family name. The code is a Typeface style bit set (1 bold,
     * 2 italic).
     */
    static Typeface createTypeface(String key, int code, Map<String, Typeface> fontList) {
        if (fontList == null) {
            return Typeface.create(key, code);
        }

        if (fontList.containsKey(key)) {
            return Typeface.create(fontList.get(key), code);
        }

        return Typeface.create(key, code);
    }

    /**
     * Character interval in a CharSequence, with start inclusive and end exclusive, as
     * Paint.breakText and substring use them.
     */
    static class Range {
        int start;
        int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Returns how many characters from start fit in maxLen pixels and writes the measured pixel
     * width into width[0]. With breakWords false the result is Paint.breakText's raw count.
     */
    private static int breakTextAtWord(Paint p, CharSequence text, int start, int end, int maxLen, boolean breakWords, float[] width) {
        int numCh = p.breakText(text, start, end, true, maxLen, width);
        if (!breakWords) {
            return numCh;
        }
        // A break between two letters is inside a word: step back to just after the last
        // non-letter. A word longer than the line keeps the cut.
        if (numCh > 0 && start + numCh < end && isLetter(text.charAt(start + numCh)) && isLetter(text.charAt(start + numCh - 1))) {
            // Example with "hello world" cut after "hello wo": numCh is 8, 'w' at index 6 is a
            // letter, and the space at index 5 is not, so 6 is returned and the row holds "hello
            // ". width[0] keeps the value Paint.breakText wrote.
            for (int i = numCh - 1; i > 0; i--) {
                if (!isLetter(text.charAt(start + i - 1))) {
                    return i;
                }
            }
        }
        return numCh;
    }

    /**
     * Only ASCII A-Z and a-z count, so accented letters, digits and non-Latin scripts never pull a
     * break back.
     */
    private static boolean isLetter(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    /**
     * Adds up the pixel widths of the runs, truncating the total to an int after each addition.
     */
    private static int getLineWidth(LineInfo lineInfo) {
        int width = 0;
        Iterator<TextRun> it = lineInfo.runs.iterator();
        while (it.hasNext()) {
            width = (int) (((float) width) + it.next().width);
        }
        return width;
    }

    /**
     * Finds the longest prefix of text[start, end) that fits in maxLen pixels and returns it as a
     * Range, with its width in width[0] when width is non-null. wordBreaker set means room is kept
     * for the overflow suffix of overflowStyle. A wordWrapStyle of "normal" moves cuts back to
     * word starts.
     */
    static Range breakLine(Paint p, CharSequence text, int start, int end, int maxLen, boolean wordBreaker, String overflowStyle, String wordWrapStyle, float[] width) {
        String suffix;
        int defEnd = end;
        int minStep = 0;
        // For texts of 300 or more characters the whole range is not measured at once. The end is
        // first placed where a row of '.' would fill maxLen. Example: maxLen 200 and a 4 px dot
        // give 50 characters, and the end then grows by 25 characters per step until the measured
        // width reaches maxLen.
        if (text.length() >= 300) {
            int numDot = (int) (((float) maxLen) / p.measureText("."));
            int nLowEnd = start + numDot;
            end = nLowEnd > defEnd ? defEnd : nLowEnd;
            minStep = numDot;
        }
        // The suffix is reserved only when wordBreaker is set. Its width, rounded to the nearest
        // pixel, is taken from the space given to the cut below.
        if (wordBreaker) {
            suffix = getOverflowSuffix(overflowStyle);
        } else {
            suffix = "";
        }
        int suffixWidth = 0;
        if (!suffix.isEmpty()) {
            suffixWidth = (int) (p.measureText(suffix) + 0.5d);
        }
        float f = maxLen;
        // A short text enters this loop with end already equal to defEnd, so the loop is skipped
        // and the whole range is measured once.
        while (p.measureText(text, start, end) < f && end != defEnd) {
            // At least one char per step, and never past the end of the range.
            end = Math.min(defEnd, Math.max(end + 1, (int) (((double) end) + (((double) minStep) * 0.5d))));
        }
        int defEnd2 = end;
        // When the measured range fits within maxLen, no cut is needed and the range up to defEnd
        // is returned.
        if (p.measureText(text, start, defEnd2) <= f) {
            if (width != null) {
                width[0] = p.measureText(text, start, defEnd2);
            }
            return new Range(start, defEnd);
        }
        float[] fArr = new float[1];
        // The cut is computed in the slice found above, with the suffix width taken off maxLen.
        int length = breakTextAtWord(p, text, start, defEnd2, maxLen - suffixWidth, wordWrapStyle.equals("normal"), fArr) + start;
        if (width != null) {
            // The reported width is the measured width plus one, rounded to a whole pixel. For
            // example 87.3 becomes 88.
            width[0] = (float) Math.round(fArr[0] + 1.0f);
        }
        return new Range(start, length);
    }

    private static int alignX(int x, int lineWidth, int boxWidth, String align) {
        if (align.equals("left")) {
            return x;
        }
        if (align.equals("center")) {
            return x + ((boxWidth - lineWidth) / 2);
        }
        if (align.equals("right")) {
            return x + (boxWidth - lineWidth);
        }
        if (align.equals("justify")) {
            return x;
        }
        return x;
    }

    /**
     * Measures each char on its own and rounds its width to the nearest pixel, for example 7.4
     * becomes 7. A surrogate pair is therefore split into two entries.
     */
    private static MeasuredText[] measureLetters(Paint p, String str) {
        int len = str.length();
        MeasuredText[] text = new MeasuredText[len];
        for (int i = 0; i < len; i++) {
            String letter = str.substring(i, i + 1);
            text[i] = new MeasuredText(letter, (int) (((double) p.measureText(letter)) + 0.5d));
        }
        return text;
    }

    /**
     * Fills the text first and then draws an outline over it, using a copy of the paint set to
     * STROKE with the outline width and color. The caller's paint is not changed.
     */
    private static void drawTextWithStroke(Canvas canvas, String text, float x, float y, Paint paint, ResProvider.StrokeParams strokeParams) {
        canvas.drawText(text, x, y, paint);
        if (strokeParams != null) {
            Paint stroke = new Paint(paint);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(strokeParams.outlineScale);
            stroke.setColor(strokeParams.outlineColor);
            canvas.drawText(text, x, y, stroke);
        }
    }

    /**
     * With "justify", the x position advances by each letter's rounded width, so the spacing can
     * differ by a pixel per letter from drawing the whole string at once. Any other alignment
     * draws the string in one call.
     */
    private static void drawJustifiedText(Canvas canvas, Paint p, ResProvider.StrokeParams outline, String str, int sx, int sy, int cx, String align) {
        if (canvas == null) {
            return;
        }
        int len = str.length();
        if (align.equals("justify") || len <= 0) {
            // Measures every letter, then draws the letters one after another.
            MeasuredText[] text = measureLetters(p, str);
            int x = sx;
            for (int i = 0; i < len; i++) {
                drawTextWithStroke(canvas, text[i].text, x, sy, p, outline);
                x += text[i].width;
            }
            return;
        }
        drawTextWithStroke(canvas, str, sx, sy, p, outline);
    }

    /**
     * Draws pre-laid-out rows from the top-left point (x, y), one lineHeight apart. Run indices
     * are read from info.text, so lineInfoList must come from laying out that same string. scaleW
     * scales run widths before alignment and advance. Any exception stops drawing part-way and is
     * only logged.
     */
    public static void DrawTextOnCanvasByDividedRows(Canvas canvas, TextPaint p, Map fontList, List<LineInfo> lineInfoList, int cx, int cy, int x, int y, String align, String vAlign, int lineHeight, ResProvider.TextInfo info, double scaleW) {
        ResProvider.TextInfo textInfo = info;
        try {
            if (lineInfoList.size() == 0) {
                return;
            }
            Paint.FontMetricsInt fontMetrics = p.getFontMetricsInt();
            float offset1 = fontMetrics.top;
            int textHeight = (int) (fontMetrics.bottom - offset1);
            // Places the glyph box inside each line slot. Example: top -30 and bottom 8 give a
            // text height of 38, and with a lineHeight of 50 "middle" moves y down by 6.
            if (vAlign.equals("middle")) {
                y += (lineHeight - textHeight) / 2;
            } else if (vAlign.equals("bottom")) {
                y += lineHeight - textHeight;
            }
            // fontMetrics.top is negative, so subtracting it puts the baseline that far below y.
            // Each row then adds lineHeight.
            int baseY = (int) (y - offset1);
            // Taken once, before any run changes the paint, so every styled run can be undone back
            // to the same base state.
            PaintState paintState = capturePaintState(p);
            char[] text2 = textInfo.text.toCharArray();
            for (int rowIterator = 0; rowIterator < lineInfoList.size(); rowIterator++) {
                LineInfo lineInfo = lineInfoList.get(rowIterator);
                // The alignment width is the summed run width times scaleW, plus the suffix width
                // when there is a suffix.
                int align_x = alignX(x, (int) Math.round(((double) getLineWidth(lineInfo)) * scaleW) + (lineInfo.suffix == null ? 0 : lineInfo.suffix.isEmpty() ? 0 : (int) p.measureText(lineInfo.suffix)), cx, align);
                Iterator<TextRun> it = lineInfo.runs.iterator();
                while (it.hasNext()) {
                    TextRun run = it.next();
                    int[] arr = {0};
                    if (run.styles != null) {
                        // arr[0] receives the baseline shift produced by the half-size style tags.
                        // The shift is added to baseY for this run only.
                        applyStyleSpans(run.styles, p, textInfo.fontPath, fontList, arr);
                    }
                    drawJustifiedText(canvas, p, textInfo.outline, new String(text2, run.start, run.end - run.start), align_x, baseY + arr[0], cx, align);
                    // Runs advance by their stored layout width, scaled, rather than by a width
                    // measured again while drawing.
                    align_x = (int) (align_x + run.width * scaleW);
                    if (run.styles != null) {
                        // Restores the paint only after styled runs, so unstyled runs keep the
                        // base state without extra work.
                        applyPaintState(p, paintState, textInfo.fontPath, fontList);
                    }
                }
                // The suffix is appended only on the final row, right after its last run, at the
                // unshifted baseline.
                if (rowIterator == lineInfoList.size() - 1 && !lineInfo.suffix.isEmpty()) {
                    drawJustifiedText(canvas, p, textInfo.outline, lineInfo.suffix, align_x, baseY, cx, align);
                }
                baseY += lineHeight;
            }
        } catch (Exception e) {
            Log.d(TAG, "DrawTextOnCanvasByDividedRows error.", e);
        }
    }

    /**
     * One stretch of a row drawn with a single style. start and end index the laid-out string,
     * width is the pixel width measured with this run's styles, and styles is null for default
     * text.
     */
    static class TextRun {
        int end;
        List<RichText.StyleTag> styles;
        int start;
        float width;

        TextRun() {
        }
    }

    /**
     * Records the paint fields that applyStyleSpans can change. Bold and italic are read from the
     * current Typeface.
     */
    private static PaintState capturePaintState(TextPaint p) {
        PaintState s = new PaintState();
        s.color = p.getColor();
        s.bold = p.getTypeface().isBold();
        s.italic = p.getTypeface().isItalic();
        s.underline = p.isUnderlineText();
        s.strikeThru = p.isStrikeThruText();
        s.textSize = p.getTextSize();
        s.baselineShift = p.baselineShift;
        return s;
    }

    /**
     * Rebuilds the typeface from defaultFont and the saved bold and italic bits, so the restored
     * Typeface is a fresh one derived from defaultFont. The other saved fields are copied back as
     * they are.
     */
    private static void applyPaintState(TextPaint p, PaintState s, String defaultFont, Map<String, Typeface> fontList) {
        int style = s.bold ? 1 : 0;
        if (s.italic) {
            style |= 2;
        }
        p.setTypeface(createTypeface(defaultFont, style, fontList));
        p.setTextSize(s.textSize);
        p.setColor(s.color);
        p.setUnderlineText(s.underline);
        p.setStrikeThruText(s.strikeThru);
        p.baselineShift = s.baselineShift;
    }

    static class PaintState {
        boolean bold;
        int color;
        boolean italic;
        boolean strikeThru;
        float textSize;
        int baselineShift;
        boolean underline;

        PaintState() {
        }
    }

    /**
     * Applies a run's style tags to the paint in list order. Bold and italic bits are collected
     * and applied once at the end as a single typeface. verticalOffset may be null. When it is
     * given, its first slot receives the baseline shift from the last size tag.
     */
    private static void applyStyleSpans(List<RichText.StyleTag> styles, TextPaint p, String currentFont, Map<String, Typeface> fontList, int[] verticalOffset) {
        int tf = 0;
        for (RichText.StyleTag t : styles) {
            switch (t.type) {
                case 1:
                    // Type 1 sets the color from a CSS-like string through FormatColor.
                    p.setColor(FormatColor(t.value));
                    break;
                case 2:
                    // The bits match Typeface.BOLD (1) and Typeface.ITALIC (2), so tags 2 and 3
                    // together give BOLD_ITALIC.
                    tf |= 1;
                    break;
                case 3:
                    tf |= 2;
                    break;
                case 4:
                    // Type 4 handles text decoration. Only "underline" and "line-through" have an
                    // effect.
                    if (t.value.equals("underline")) {
                        p.setUnderlineText(true);
                        break;
                    } else if (t.value.equals("line-through")) {
                        p.setStrikeThruText(true);
                        break;
                    } else {
                        break;
                    }
                case 5:
                    // Type 5 halves the text size and stores new height minus old height, which is
                    // negative and therefore lifts the run. Example: a height of 24 that becomes
                    // 12 gives an offset of -12.
                    float bH = p.descent() - p.ascent();
                    p.setTextSize(p.getTextSize() / 2.0f);
                    float aH = p.descent() - p.ascent();
                    if (verticalOffset != null && verticalOffset.length > 0) {
                        verticalOffset[0] = (int) (aH - bH);
                        break;
                    }
                    break;
                case 6:
                    // Type 6 halves the size and lowers the run by half of the new line height.
                    // For example a new height of 12 gives +6.
                    p.setTextSize(p.getTextSize() / 2.0f);
                    float aH2 = p.descent() - p.ascent();
                    if (verticalOffset != null && verticalOffset.length > 0) {
                        verticalOffset[0] = (int) (aH2 / 2.0f);
                        break;
                    }
                    break;
            }
        }
        // When no bold or italic tag was seen, the typeface is left as it was.
        if (tf > 0) {
            p.setTypeface(createTypeface(currentFont, tf, fontList));
        }
    }

    /**
     * "clip" gives no suffix and "ellipsis" gives "...". Any other value is used as the suffix
     * text exactly as written.
     */
    private static String getOverflowSuffix(String overflow) {
        if (overflow.equals("clip")) {
            return "";
        }
        if (overflow.equals("ellipsis")) {
            return "...";
        }
        return overflow;
    }

    /**
     * Adding an existing key replaces its Typeface for all later lookups.
     */
    public static void AddFont(String key, Typeface tf) {
        sFontList.put(key, tf);
    }

    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG. Linear text keeps glyph widths proportional to the text
     * size, not snapped to whole pixels.
     */
    public static TextPaint GetNormalPaint() {
        TextPaint p = new TextPaint(1);
        p.setLinearText(true);
        return p;
    }

    /**
     * Lays plain text out in at most maxRows rows of availW pixels. maxRows of 0 or less means no
     * limit, because row never equals maxRows - 1 and the row-limit checks require maxRows > 0.
     * Each row holds one run, and run positions are absolute offsets into str.
     */
    public static LineInfo[] GetLineInfo(String str, TextPaint p, int maxRows, int availW, String overflowStyle, String wordWrapStyle) {
        List<LineInfo> lineInfoList = new ArrayList<>();
        // In this method "none" also means no suffix. breakLine itself sees "none" through
        // getOverflowSuffix as literal suffix text.
        String suffix = overflowStyle;
        if (overflowStyle.equals("clip") || overflowStyle.equals("none")) {
            suffix = "";
        } else if (overflowStyle.equals("ellipsis")) {
            suffix = "...";
        }
        float[] outWidth = new float[1];
        // With no wrapping the whole string, newlines included, goes into one row. The suffix is
        // attached only when the row was cut before the end.
        if (wordWrapStyle.equals("none")) {
            Range range = breakLine(p, str, 0, str.length(), availW, true, overflowStyle, wordWrapStyle, outWidth);
            lineInfoList.add(range.end != str.length() ? new LineInfo(0, 0, range.end - range.start, suffix, outWidth[0]) : new LineInfo(0, 0, range.end - range.start, "", outWidth[0]));
        } else {
            // Paragraphs are broken on their own. ch tracks the absolute offset, adding each row's
            // length and 1 for each newline. Example: "ab\ncd" gives runs 0..2 and 3..5.
            String[] paragraph = str.split("\n");
            int row = 0;
            int ch = 0;
            int i = 0;
            while (true) {
                if (i >= paragraph.length) {
                    break;
                } else if (!paragraph[i].isEmpty()) {
                    String tmpStr = paragraph[i];
                    Range range2 = new Range(0, 0);
                    while (true) {
                        if (range2.end == tmpStr.length()) {
                            break;
                        }
                        boolean end = true;
                        // end is true only for the last allowed row. There breakLine reserves
                        // suffix space, and the paragraph stops after that single row.
                        if (row != maxRows - 1) {
                            end = false;
                        }
                        Range range3 = breakLine(p, tmpStr, range2.end, tmpStr.length(), availW, end, overflowStyle, wordWrapStyle, outWidth);
                        // A glyph wider than the whole row still takes one row, so layout moves on.
                        if (!end && range3.end == range3.start) {
                            range3.end = range3.start + Character.charCount(tmpStr.codePointAt(range3.start));
                            outWidth[0] = p.measureText(tmpStr, range3.start, range3.end);
                        }
                        // The suffix is attached only on the last allowed row, and only when that
                        // row did not reach the end of its paragraph.
                        lineInfoList.add((!end || range3.end == tmpStr.length()) ? new LineInfo(row, ch, range3.end - range3.start, "", outWidth[0]) : new LineInfo(row, ch, range3.end - range3.start, suffix, outWidth[0]));
                        row++;
                        ch += range3.end - range3.start;
                        range2 = range3;
                        if (end) {
                            break;
                        }
                    }
                    // Accounts for the newline that split() removed after this paragraph.
                    ch++;
                    if (maxRows > 0 && row >= maxRows) {
                        break;
                    }
                } else {
                    // An empty paragraph, from two newlines in a row, still takes up a row with no
                    // characters.
                    lineInfoList.add(new LineInfo(row, ch, 0, "", 0.0f));
                    row++;
                    ch++;
                    if (maxRows > 0 && row >= maxRows) {
                        break;
                    }
                }
                i++;
            }
        }
        return lineInfoList.toArray(new LineInfo[0]);
    }

    /**
     * Lays out rich text made of styled segments of str in at most maxRows rows of availW pixels,
     * with maxRows of 0 or less meaning unlimited. The paint's own state is the default style.
     * Each segment's styles are applied before its pieces are measured and undone after, so run
     * widths match what drawing will produce. A null segment list gives no rows.
     */
    public static LineInfo[] GetLineInfoWithLatexMode(String str, TextPaint p, List<RichText.TextSegment> segments, int maxRows, int availW, String overflowStyle, String wordWrapStyle, String defaultFont, Map fontList) {
        List<LineInfo> lineInfoList = new ArrayList<>();
        if (segments == null) {
            return lineInfoList.toArray(new LineInfo[0]);
        }
        // suffixWidth is used only when trimming the last row after the row limit is reached.
        String suffixStr = getOverflowSuffix(overflowStyle);
        int suffixWidth;
        if (!suffixStr.isEmpty()) {
            suffixWidth = (int) (p.measureText(suffixStr) + 0.5d);
        } else {
            suffixWidth = 0;
        }
        PaintState defaultPaintState = capturePaintState(p);
        if (wordWrapStyle.equals("none")) {
            LineInfo line = new LineInfo(0);
            int remainW = availW;
            // Wrap "none": every segment is measured against the width still left in the single
            // row.
            for (RichText.TextSegment seg : segments) {
                if (seg.styles != null) {
                    applyStyleSpans(seg.styles, p, defaultFont, fontList, null);
                }
                float[] outWidth = new float[1];
                Range range = breakLine(p, str, seg.start, seg.end, remainW, true, overflowStyle, wordWrapStyle, outWidth);
                // The whole segment fit, so it becomes a run and its width is taken off the
                // remaining space.
                if (range.end == seg.end) {
                    remainW = (int) (((float) remainW) - outWidth[0]);
                    TextRun run = new TextRun();
                    run.styles = seg.styles;
                    run.start = seg.start;
                    run.end = seg.end;
                    run.width = outWidth[0];
                    line.runs.add(run);
                } else {
                    TextRun run2 = new TextRun();
                    run2.styles = seg.styles;
                    run2.start = seg.start;
                    run2.end = range.end;
                    run2.width = outWidth[0];
                    line.runs.add(run2);
                    line.suffix = suffixStr;
                    remainW = 0;
                }
                // This exit is taken before the paint restore below, so when the row fills up the
                // paint still carries the styles of the segment that filled it.
                if (remainW <= 0) {
                    lineInfoList.add(line);
                    line = null;
                    break;
                }
                if (seg.styles != null) {
                    applyPaintState(p, defaultPaintState, defaultFont, fontList);
                }
            }
            if (line != null) {
                lineInfoList.add(line);
            }
        } else {
            // Wrapped mode: segments fill the current row, and a segment that does not fit
            // continues on new rows.
            LineInfo line2 = new LineInfo(0);
            int remainW2 = availW;
            int curRow = 0;
            int segIdx = 0;
            while (segIdx < segments.size()) {
                RichText.TextSegment seg2 = segments.get(segIdx);
                if (seg2.styles != null) {
                    applyStyleSpans(seg2.styles, p, defaultFont, fontList, null);
                }
                // A lineBreak segment holds no text. It only closes the current row and opens an
                // empty one.
                if (!seg2.lineBreak) {
                    float[] outWidth2 = new float[1];
                    Range range2 = new Range(seg2.start, seg2.start);
                    while (range2.end != seg2.end) {
                        boolean lastLine = curRow == maxRows - 1;
                        // breakLine always gets "clip" here, so rows are filled to the full
                        // remaining width. Room for the suffix is made afterwards by trimming the
                        // last row.
                        range2 = breakLine(p, str, range2.end, seg2.end, remainW2, lastLine, "clip", wordWrapStyle, outWidth2);
                        // A glyph wider than an empty row still takes that row, so layout moves on.
                        if (!lastLine && range2.start == range2.end && line2.runs.isEmpty()) {
                            range2.end = Math.min(seg2.end, range2.start + Character.charCount(str.codePointAt(range2.start)));
                            outWidth2[0] = p.measureText(str, range2.start, range2.end);
                        }
                        // An empty piece adds no run. Because the range then stops short of the
                        // segment's end, the segment continues on the next row.
                        if (range2.start != range2.end) {
                            TextRun run3 = new TextRun();
                            run3.styles = seg2.styles;
                            run3.start = range2.start;
                            run3.end = range2.end;
                            run3.width = outWidth2[0];
                            line2.runs.add(run3);
                        }
                        // Not reaching the segment's end means the row is full: it is closed and a
                        // new row starts with the full availW. On the last allowed row, layout
                        // stops instead.
                        if (range2.end != seg2.end) {
                            lineInfoList.add(line2);
                            curRow++;
                            if (lastLine) {
                                line2 = null;
                                break;
                            }
                            line2 = new LineInfo(curRow);
                            remainW2 = availW;
                        } else {
                            // The segment finished within this row. Its width is taken off the
                            // space left, never going below 0.
                            remainW2 = Math.max(0, (int) (((float) remainW2) - outWidth2[0]));
                        }
                    }
                } else {
                    lineInfoList.add(line2);
                    curRow++;
                    line2 = new LineInfo(curRow);
                    remainW2 = availW;
                }
                if (seg2.styles != null) {
                    applyPaintState(p, defaultPaintState, defaultFont, fontList);
                }
                // Below the row limit, or with no limit, the loop moves on to the next segment.
                // Otherwise it runs the suffix handling once and leaves the loop.
                if (maxRows <= 0 || curRow < maxRows) {
                    segIdx++;
                    continue;
                }
                // Row limit reached: make room for the overflow suffix on the last line.
                if (!suffixStr.isEmpty() && lineInfoList.size() > 0) {
                    LineInfo lastLine2 = lineInfoList.get(lineInfoList.size() - 1);
                    if (lastLine2.suffix.isEmpty()) {
                        int i = lastLine2.runs.size() - 1;
                        while (i >= 0) {
                            TextRun run4 = lastLine2.runs.get(i);
                            // Runs are taken from the end of the row until their widths cover the
                            // suffix. Example: suffix 12 px and a 40 px last run give -28, so that
                            // run is cut to 28 px. With runs of 30 and 8 px, the 8 px run is
                            // removed and the 30 px run is cut to 26 px.
                            suffixWidth = (int) (suffixWidth - run4.width);
                            if (suffixWidth >= 0) {
                                lastLine2.runs.remove(i);
                                i--;
                                continue;
                            }
                            float[] outWidth3 = new float[1];
                            if (run4.styles != null) {
                                applyStyleSpans(run4.styles, p, defaultFont, fontList, null);
                            }
                            // The cut is measured with the run's own styles, so the new width
                            // matches how the run is drawn.
                            int lineNum = breakTextAtWord(p, str, run4.start, run4.end, -suffixWidth, wordWrapStyle.equals("normal"), outWidth3);
                            run4.end = run4.start + lineNum;
                            run4.width = (int) outWidth3[0];
                            if (run4.styles != null) {
                                applyPaintState(p, defaultPaintState, defaultFont, fontList);
                            }
                            break;
                        }
                        // The suffix is set even when every run of the row was removed.
                        lastLine2.suffix = suffixStr;
                    }
                }
                break;
            }
            // line2 is null only when the last allowed row was closed inside a segment. Otherwise
            // the open row, even if it is empty, is kept as the final row.
            if (line2 != null) {
                lineInfoList.add(line2);
            }
        }
        return lineInfoList.toArray(new LineInfo[0]);
    }

    /**
     * Turns a color string into an ARGB int. Null gives transparent 0. Hex and named colors go
     * straight to Color.parseColor. A string that fails to parse is logged and gives 0.
     */
    public static int FormatColor(String strColor) {
        if (strColor == null) {
            Log.d(TAG, "FormatColor use default color due to null");
            return Color.parseColor("#00000000");
        }
        String finalStrColor = null;
        // Any string containing '#', or with no '(' at all, is passed through unchanged.
        // "rgb(...)" and "rgba(...)" are handled below.
        if (strColor.indexOf("#") >= 0 || strColor.indexOf("(") < 0) {
            finalStrColor = strColor;
        } else {
            // The components are the comma-separated parts after the first '('. With fewer than
            // three parts the color stays opaque black. A part that is not a number throws
            // NumberFormatException out of this method.
            String[] numColors = strColor.split("\\(")[1].split(",");
            int r = 0;
            int g = 0;
            int b = 0;
            int a = 255;
            if (numColors.length > 2) {
                r = Integer.parseInt(numColors[0].trim());
                g = Integer.parseInt(numColors[1].trim());
                if (numColors.length > 3) {
                    b = Integer.parseInt(numColors[2].trim());
                    String[] temColors = numColors[3].trim().split("\\)");
                    if (temColors.length > 0) {
                        // Alpha is a 0 to 1 fraction scaled to 0 to 255 and truncated. Example:
                        // "rgba(255, 0, 0, 0.5)" gives 127 and then "#7fff0000".
                        a = (int) (Float.parseFloat(temColors[0].trim()) * 255.0f);
                    }
                } else {
                    String[] temColors2 = numColors[2].split("\\)");
                    if (temColors2.length > 0) {
                        b = Integer.parseInt(temColors2[0].trim());
                    }
                }
            }
            // Color.parseColor reads eight hex digits as AARRGGBB, so alpha goes first.
            finalStrColor = String.format("#%02x%02x%02x%02x", new Object[]{Integer.valueOf(a), Integer.valueOf(r), Integer.valueOf(g), Integer.valueOf(b)});
        }
        int nColor = 0;
        try {
            nColor = Color.parseColor(finalStrColor);
        } catch (Exception e) {
            Log.e(TAG, "FormatColor: Unknown color " + strColor);
        }
        return nColor;
    }

    /**
     * Chooses the Typeface style from the two flags. The typeface comes from the canvas map first,
     * then from the global sFontList, which overrides it. When neither map has the family, the
     * family string is used as a name.
     */
    public static Typeface loadTypeface(String family, boolean isBold, boolean isItalic, Map sysFontList) {
        int style;
        Typeface tf = null;
        if (isBold && isItalic) {
            style = Typeface.BOLD_ITALIC;
        } else if (isBold) {
            style = Typeface.BOLD;
        } else if (isItalic) {
            style = Typeface.ITALIC;
        } else {
            style = Typeface.NORMAL;
        }
        // Lookups in the canvas map are done while holding that map's monitor.
        if (sysFontList != null) {
            synchronized (sysFontList) {
                if (sysFontList.containsKey(family)) {
                    tf = Typeface.create((Typeface) sysFontList.get(family), style);
                }
            }
        }
        if (sFontList.containsKey(family)) {
            tf = Typeface.create(sFontList.get(family), style);
        }
        if (tf == null) {
            return Typeface.create(family, style);
        }
        return tf;
    }

    /**
     * Width in whole pixels, rounded up. With a null fontFamily, the paint keeps its default
     * typeface.
     */
    public static int getTextWidth(String text, String fontFamily, int fontSize, boolean isBold, boolean isItalic, Map sysFontList) {
        TextPaint p = GetNormalPaint();
        p.setTextSize((float) fontSize);
        if (fontFamily != null) {
            p.setTypeface(loadTypeface(fontFamily, isBold, isItalic, sysFontList));
        }
        return (int) Math.ceil((double) p.measureText(text));
    }

    /**
     * text is handed to getTextWidth(String, Map), so it must be the JSON parameter string, not
     * plain text. An unknown handle means no canvas fonts are used.
     */
    public static int measureTextWidth(long canvasHandle, String text) {
        Map fontList = null;
        ForgeCanvas forgeCanvas = HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class);
        if (forgeCanvas != null) {
            fontList = forgeCanvas.getCanvasAttach().getFonts();
        }
        return getTextWidth(text, fontList);
    }

    /**
     * Methods reachable from JavaScript. Each one looks up the canvas for the handle and forwards
     * the JSON string together with that canvas's font map. The JavascriptInterface annotation is
     * what registerApis uses to select methods.
     */
    public static class PlatformJsApi {
        @JavascriptInterface
        public int getTextWidth(String strParam, long canvasHandle) {
            return PlatformUtils.getTextWidth(strParam, HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class).getCanvasAttach().getFonts());
        }

        @JavascriptInterface
        public String getTextRect(String strParam, long canvasHandle) {
            return PlatformUtils.getTextRect(strParam, HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class).getCanvasAttach().getFonts());
        }

        @JavascriptInterface
        public int getCursorOffset(String strParam, long canvasHandle) {
            return PlatformUtils.getCursorOffset(strParam, HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class).getCanvasAttach().getFonts());
        }

        @JavascriptInterface
        public String getTextInfo(String strParam, long canvasHandle) {
            return PlatformUtils.getTextInfo(strParam, HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class).getCanvasAttach().getFonts());
        }

        @JavascriptInterface
        public String getCursorPosition(String strParam, long canvasHandle) {
            return PlatformUtils.getCursorPosition(strParam, HandleRegistry.getByHandleAs(canvasHandle, ForgeCanvas.class).getCanvasAttach().getFonts());
        }
    }

    /**
     * Reads "ST" (text) and FT.S (size) from the JSON. Bold and italic are turned on by any
     * non-empty FT.B or FT.I. JSON errors return -1.
     */
    public static int getTextWidth(String params, Map sysFontList) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String strText = jsonObject.getString("ST");
            JSONObject jsonFT = jsonObject.getJSONObject("FT");
            int nSize = jsonFT.getInt("S");
            String strFont = null;
            boolean isBold = false;
            boolean isItalic = false;
            if (!jsonFT.isNull("F")) {
                strFont = jsonFT.getString("F");
                isBold = jsonFT.getString("B").length() > 0;
                isItalic = jsonFT.getString("I").length() > 0;
            }
            return getTextWidth(strText, strFont, nSize, isBold, isItalic, sysFontList);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Lays out cursoroffsettext and finds the cursor on its last row: a character offset, plus x
     * and y in pixels inside the availW box. cursorOffsetX is the pixel x aimed at on that row,
     * and a value of availW or more means the row's end. text is the full string, used for
     * right-aligned rows. Returns null on any error.
     */
    private static JSONObject buildDrawTextInfo(TextPaint p, int maxRows, int cursorOffsetX, String text, String cursoroffsettext, int availW, String textAlign, String overflow, String wordWrap, int fontHeight) {
        LineInfo[] dividedRows = GetLineInfo(cursoroffsettext, p, maxRows, availW, overflow, wordWrap);
        try {
            // Only the final row matters for the cursor. Its single run gives the character span,
            // which stays 0..0 when the row has no run.
            LineInfo row = dividedRows[dividedRows.length - 1];
            int cursoroffset_cur_col_start = 0;
            int cursoroffset_cur_col_end = 0;
            if (row.runs.size() > 0) {
                cursoroffset_cur_col_start = row.runs.get(0).start;
                cursoroffset_cur_col_end = row.runs.get(0).end;
            }
            String cursorOffsetRowStr = cursoroffsettext.substring(cursoroffset_cur_col_start, cursoroffset_cur_col_end);
            int markerLength = cursorOffsetRowStr.length();
            int cursor_offset = cursoroffset_cur_col_end;
            int cursorX;
            // At or beyond the box width the cursor sits after the row's last character, and
            // cursorX is the row's width.
            if (cursorOffsetX >= availW) {
                cursorX = (int) Math.ceil((double) p.measureText(cursoroffsettext.substring(cursoroffset_cur_col_start, cursoroffset_cur_col_end)));
            } else {
                float[] realWidth = new float[1];
                // breakText counts the characters that fit left of the target x, which gives the
                // offset, and realWidth gives the matching pixel x.
                cursor_offset = cursoroffset_cur_col_start + p.breakText(cursorOffsetRowStr, 0, markerLength, true, (float) cursorOffsetX, realWidth);
                cursorX = (int) Math.ceil((double) realWidth[0]);
                if (textAlign.equals("right")) {
                    cursor_offset = cursoroffset_cur_col_start + p.breakText(cursorOffsetRowStr, 0, markerLength, true, (float) (cursorX - (availW - cursorOffsetX)), realWidth);
                    cursorX = (int) Math.ceil((double) realWidth[0]);
                }
            }
            // For right alignment the row starts at availW minus its width. Example: box 300, row
            // 120 and cursor 50 into the row give x 230. The row width is taken from the same row
            // index in the layout of the full text.
            if (textAlign.equals("right")) {
                LineInfo row2 = GetLineInfo(text, p, maxRows, availW, overflow, wordWrap)[dividedRows.length - 1];
                int temp_cursoroffset_cur_col_start = 0;
                int temp_cursoroffset_cur_col_end = 0;
                if (row2.runs.size() > 0) {
                    temp_cursoroffset_cur_col_start = row2.runs.get(0).start;
                    temp_cursoroffset_cur_col_end = row2.runs.get(0).end;
                }
                cursorX = availW - (((int) Math.ceil((double) p.measureText(text.substring(temp_cursoroffset_cur_col_start, temp_cursoroffset_cur_col_end)))) - cursorX);
            }
            JSONObject ret = new JSONObject();
            JSONArray starts = new JSONArray();
            JSONArray ends = new JSONArray();
            // start and end list each row's character span. On the last row, end is replaced by
            // the cursor offset.
            for (int i = 0; i < dividedRows.length; i++) {
                LineInfo row3 = dividedRows[i];
                int cursoroffset_cur_col_start2 = 0;
                int cursoroffset_cur_col_end2 = 0;
                if (row3.runs.size() > 0) {
                    cursoroffset_cur_col_start2 = row3.runs.get(0).start;
                    cursoroffset_cur_col_end2 = row3.runs.get(0).end;
                }
                starts.put(cursoroffset_cur_col_start2);
                if (i == dividedRows.length - 1) {
                    ends.put(cursor_offset);
                } else {
                    ends.put(cursoroffset_cur_col_end2);
                }
            }
            // Every row is fontHeight tall. cursor_y is the top of the last row, for example 3
            // rows of 30 px give y 60 and height 90.
            int rectHeight = fontHeight * dividedRows.length;
            if (dividedRows.length > 0) {
                ret.put("cursor_x", cursorX);
                ret.put("cursor_y", rectHeight - fontHeight);
                ret.put("cursor_offset", cursor_offset);
                ret.put("start", starts);
                ret.put("end", ends);
                ret.put("width", availW);
                ret.put("height", rectHeight);
                return ret;
            }
        } catch (Exception e) {
            Log.e(TAG, "_GetDrawTextInfo error", e);
            return null;
        }
        return null;
    }

    /**
     * JSON in: ST text, LH line height, RT.W and RT.H box, FT.F, FT.S, FT.B, FT.I and the optional
     * FT.A alignment, plus TA.T overflow and TA.W wrap. It replies with buildDrawTextInfo's JSON
     * for the whole text, with the cursor placed at the end of the last row.
     */
    public static String getTextInfo(String params, Map sysFontList) {
        String strText;
        int nFontHeight;
        int nAvaiW;
        int nAvaiH;
        String strAlign;
        String overflow;
        String wordWrap;
        String strFont;
        boolean isBold;
        boolean isItalic;
        int nSize;
        try {
            JSONObject jsonObject = new JSONObject(params);
            strText = jsonObject.getString("ST");
            nFontHeight = jsonObject.getInt("LH");
            JSONObject jsonRT = jsonObject.getJSONObject("RT");
            nAvaiW = jsonRT.getInt("W");
            nAvaiH = jsonRT.getInt("H");
            JSONObject jsonFT = jsonObject.getJSONObject("FT");
            strFont = jsonFT.getString("F");
            nSize = jsonFT.getInt("S");
            isBold = jsonFT.getString("B").length() > 0;
            isItalic = jsonFT.getString("I").length() > 0;
            strAlign = jsonFT.has("A") ? jsonFT.getString("A") : "left";
            JSONObject jsonTA = jsonObject.getJSONObject("TA");
            overflow = jsonTA.getString("T");
            wordWrap = jsonTA.getString("W");
            Typeface tf = loadTypeface(strFont, isBold, isItalic, sysFontList);
            TextPaint paint = GetNormalPaint();
            paint.setTextSize((float) nSize);
            paint.setTypeface(tf);
            // Rows that fit fully in the box, by integer division. H 100 and LH 30 give 3. An LH
            // of 0 throws and leads to the zero-filled reply.
            int maxRows = nAvaiH / nFontHeight;
            // Passing availW as the cursor x puts the cursor at the end of the last row. A null
            // result throws here and also leads to the zero-filled reply.
            return buildDrawTextInfo(paint, maxRows, nAvaiW, strText, strText, nAvaiW, strAlign, overflow, wordWrap, nFontHeight).toString();
        } catch (Exception e) {
            Log.e(TAG, "getTextInfo:error" + e.getMessage());
            JSONObject ret = new JSONObject();
            try {
                ret.put("cursor_x", 0);
                ret.put("cursor_y", 0);
                ret.put("cursor_offset", 0);
                ret.put("start", 0);
                ret.put("end", 0);
                ret.put("width", 0);
                ret.put("height", 0);
            } catch (JSONException err) {
                err.printStackTrace();
                Log.e(TAG, "getTextInfo:ret error", err);
            }
            return ret.toString();
        }
    }

    /**
     * Turns a point POS (X, Y) in the box into a character offset in ST, using the same fields as
     * getTextInfo. Returns the text length when layout gives nothing and 0 on any error.
     */
    public static int getCursorOffset(String params, Map sysFontList) {
        try {
            JSONObject jsonParam = new JSONObject(params);
            String strText = jsonParam.getString("ST");
            int nFontHeight = jsonParam.getInt("LH");
            JSONObject jsonRT = jsonParam.getJSONObject("RT");
            int nAvaiW = jsonRT.getInt("W");
            int nAvaiH = jsonRT.getInt("H");
            JSONObject jsonFT = jsonParam.getJSONObject("FT");
            String strFont = jsonFT.getString("F");
            int nSize = jsonFT.getInt("S");
            boolean isBold = jsonFT.getString("B").length() > 0;
            boolean isItalic = jsonFT.getString("I").length() > 0;
            String strAlign = jsonFT.has("A") ? jsonFT.getString("A") : "left";
            JSONObject jsonTA = jsonParam.getJSONObject("TA");
            String overflow = jsonTA.getString("T");
            String wordWrap = jsonTA.getString("W");
            Typeface tf = loadTypeface(strFont, isBold, isItalic, sysFontList);
            JSONObject jsonPOS = jsonParam.getJSONObject("POS");
            int posX = jsonPOS.getInt("X");
            int cursoroffsetY = jsonPOS.getInt("Y");
            TextPaint paint = GetNormalPaint();
            paint.setTextSize((float) nSize);
            paint.setTypeface(tf);
            int maxRows = nAvaiH / nFontHeight;
            // The row holding Y, counted from 1 and capped at the rows that fit, is passed as the
            // row limit, so layout ends at that row. Example: LH 30 and Y 65 give 3.
            int cursorY = (cursoroffsetY / nFontHeight) + 1;
            if (cursorY > maxRows) {
                cursorY = maxRows;
            }
            // An x past the box is clamped to its width. Otherwise x moves right by a third of the
            // font size, so size 24 adds 8 px.
            int cursorX = posX;
            if (posX > nAvaiW) {
                cursorX = nAvaiW;
            } else {
                cursorX += nSize / 3;
            }
            JSONObject ret = buildDrawTextInfo(paint, cursorY, cursorX, strText, strText, nAvaiW, strAlign, overflow, wordWrap, nFontHeight);
            if (ret != null) {
                return ret.getInt("cursor_offset");
            }
            return strText.length();
        } catch (Exception e) {
            Log.e(TAG, "GetCursorOffset:error" + e.getMessage());
            return 0;
        }
    }

    /**
     * Measures the box the wrapped text needs. The width is always RT.W, and the height is the row
     * count times LH. On error it replies with zero width and height.
     */
    public static String getTextRect(String params, Map sysFontList) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String strText = jsonObject.getString("ST");
            int nFontHeight = jsonObject.getInt("LH");
            JSONObject jsonRT = jsonObject.getJSONObject("RT");
            int nAvaiW = jsonRT.getInt("W");
            int nAvaiH = jsonRT.getInt("H");
            JSONObject jsonFT = jsonObject.getJSONObject("FT");
            String strFont = jsonFT.getString("F");
            int nSize = jsonFT.getInt("S");
            boolean isBold = jsonFT.getString("B").length() > 0;
            boolean isItalic = jsonFT.getString("I").length() > 0;
            JSONObject jsonTA = jsonObject.getJSONObject("TA");
            String overflow = jsonTA.getString("T");
            String wordWrap = jsonTA.getString("W");
            Typeface tf = loadTypeface(strFont, isBold, isItalic, sysFontList);
            TextPaint paint = GetNormalPaint();
            paint.setTextSize((float) nSize);
            paint.setTypeface(tf);
            // A positive H limits rows to H / LH, for example 100 / 30 gives 3. Otherwise -1 tells
            // GetLineInfo there is no limit. The 0.0 * 2.0 term subtracts nothing.
            int maxRows = nAvaiH > 0 ? (int) ((((double) nAvaiH) - (0.0d * 2.0d)) / ((double) nFontHeight)) : -1;
            LineInfo[] dividedRows = GetLineInfo(strText, paint, maxRows, nAvaiW, overflow, wordWrap);
            int rectWidth = nAvaiW;
            int rectHeight = dividedRows.length * nFontHeight;
            JSONObject retJson = new JSONObject();
            retJson.put("width", rectWidth);
            retJson.put("height", rectHeight);
            return retJson.toString();
        } catch (Exception e) {
            Log.e(TAG, "GetTextRect:error" + e.getMessage());
            JSONObject ret = new JSONObject();
            try {
                ret.put("width", 0);
                ret.put("height", 0);
            } catch (JSONException err) {
                err.printStackTrace();
                Log.e(TAG, "GetTextRect:ret error", err);
            }
            return ret.toString();
        }
    }

    /**
     * Gives the pixel x and y of the cursor at character offset CUR. Only ST[0, CUR) is laid out,
     * and the cursor goes to the end of its last row. A CUR outside the text throws and gives (0,
     * 0).
     */
    public static String getCursorPosition(String params, Map sysFontList) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            String strText = jsonObject.getString("ST");
            int nFontHeight = jsonObject.getInt("LH");
            JSONObject jsonRT = jsonObject.getJSONObject("RT");
            int nAvaiW = jsonRT.getInt("W");
            int nAvaiH = jsonRT.getInt("H");
            JSONObject jsonFT = jsonObject.getJSONObject("FT");
            String strFont = jsonFT.getString("F");
            int nSize = jsonFT.getInt("S");
            boolean isBold = jsonFT.getString("B").length() > 0;
            boolean isItalic = jsonFT.getString("I").length() > 0;
            String strAlign = jsonFT.has("A") ? jsonFT.getString("A") : "left";
            JSONObject jsonTA = jsonObject.getJSONObject("TA");
            String overflow = jsonTA.getString("T");
            String wordWrap = jsonTA.getString("W");
            Typeface tf = loadTypeface(strFont, isBold, isItalic, sysFontList);
            int nCurOffset = jsonObject.getInt("CUR");
            TextPaint paint = GetNormalPaint();
            paint.setTextSize((float) nSize);
            paint.setTypeface(tf);
            JSONObject ret = buildDrawTextInfo(paint, nAvaiH / nFontHeight, nAvaiW, strText, strText.substring(0, nCurOffset), nAvaiW, strAlign, overflow, wordWrap, nFontHeight);
            JSONObject retJson = new JSONObject();
            // A null layout result gives 0 for both coordinates instead of failing.
            retJson.put("x", ret != null ? ret.getInt("cursor_x") : 0);
            retJson.put("y", ret != null ? ret.getInt("cursor_y") : 0);
            return retJson.toString();
        } catch (Exception e) {
            Log.e(TAG, "getCursorPosition:error" + e.getMessage());
            JSONObject ret2 = new JSONObject();
            try {
                ret2.put("x", 0);
                ret2.put("y", 0);
            } catch (JSONException e2) {
                e2.printStackTrace();
                Log.e(TAG, "getCursorPosition:ret error", e2);
            }
            return ret2.toString();
        }
    }

    /**
     * Registers every public method that carries the JavascriptInterface annotation under the name
     * "jPNative_" followed by the method name. A reflection failure is logged and ends
     * registration for the methods not yet added.
     */
    public static void registerApis(ApiManager apiManager) {
        // Registration is skipped entirely when the methods are already registered.
        if (apiManager.hasMethod("jPNative_getTextWidth")) {
            return;
        }
        try {
            PlatformJsApi platformJsApi = new PlatformJsApi();
            // getMethods also lists inherited public methods such as those of Object. The
            // annotation check below keeps only the JavaScript methods.
            Method[] methods = platformJsApi.getClass().getMethods();
            for (Method method : methods) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    apiManager.addMethod("jPNative_" + method.getName(), new ApiMethod("jPNative", platformJsApi, method));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "registerApis ERROR:", e);
        }
    }

    /**
     * Stores the handler for later getMainThreadHandler calls. Calling it again replaces the
     * handler.
     */
    public static void setMainThreadHandler(Handler mainHandler) {
        mainThreadHandler = mainHandler;
    }

    public static Handler getMainThreadHandler() {
        return mainThreadHandler;
    }

    private static class MeasuredText {
        public String text;
        public int width;

        MeasuredText(String text2, int width2) {
            this.text = text2;
            this.width = width2;
        }
    }

    /**
     * Logs and parses sForgeVerCode on every call. A non-numeric value throws
     * NumberFormatException.
     */
    public static int getForgeVerCode() {
        Log.d(TAG, "getForgeVerCode version=" + sForgeVerCode);
        return Integer.parseInt(sForgeVerCode);
    }
}
