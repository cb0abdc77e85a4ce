/*
 * A TextView subclass that shows text from its callers, can force a fixed line height through a
 * span, draws underline and strikethrough style decorations over the laid-out lines, and sends
 * selection changes as UTF-8 byte offsets to DayBridge.nativeOnEvent. setDayText and setDayStyle
 * end in applyText, which sets the text and schedules a selection report; onSelectionChanged also
 * schedules one, and at most one report is posted at a time. onDraw walks the decoration array
 * line by line and hands each visible piece to drawDecoration. Reports go out only while
 * nativeHandle is nonzero.
 */
package dev.privovio.day.bridge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.LineHeightSpan;
import android.text.style.MetricAffectingSpan;
import android.view.Gravity;
import android.widget.TextView;

/** Text view used by the bridge; draws inline decorations over the laid-out text and reports selections to native code. */
public final class DecoratedTextView extends TextView {
    /**
     * Forces every line it covers to lineHeight pixels by spreading the difference from the font's
     * own height over ascent and descent, with any odd pixel going below the baseline.
     */
    public static final class FixedLineHeightSpan implements LineHeightSpan {
        public final int lineHeight;

        public FixedLineHeightSpan(int lineHeight) {
            this.lineHeight = lineHeight;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end,
                int spanStartV, int lineHeight, Paint.FontMetricsInt fm) {
            // Example: lineHeight 30 with ascent -20 and descent 6 gives extra 4, so ascent
            // becomes -22 and descent 8; with extra -3, floorDiv gives -2, so ascent becomes -18
            // and descent 5, a height of 23.
            int extra = this.lineHeight - (fm.descent - fm.ascent);
            fm.ascent -= Math.floorDiv(extra, 2);
            fm.descent += extra - Math.floorDiv(extra, 2);
            // Top and bottom are pinned to the adjusted metrics, so the first and last lines add
            // no font padding beyond lineHeight.
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
    }

    /**
     * Appends its settings to any feature settings the paint already has, joined with a comma. It
     * does so for both measuring and drawing, so that measured widths match the drawn glyphs.
     */
    public static final class FontFeatureSpan extends MetricAffectingSpan {
        public final String featureSettings;

        public FontFeatureSpan(String featureSettings) {
            this.featureSettings = featureSettings;
        }

        public final void applyFeatureSettings(TextPaint paint) {
            String existing = paint.getFontFeatureSettings();
            paint.setFontFeatureSettings(
                    existing == null || existing.isEmpty()
                            ? featureSettings
                            : new StringBuilder(existing)
                            .append(",").append(featureSettings).toString());
        }

        @Override
        public void updateDrawState(TextPaint paint) { applyFeatureSettings(paint); }
        @Override
        public void updateMeasureState(TextPaint paint) { applyFeatureSettings(paint); }
    }

    /** Number of UTF-8 bytes taken by the first {@code utf16Count} chars of {@code text}. */
    public static int utf8ByteCount(CharSequence text, int utf16Count) {
        // Counts 1, 2 or 3 bytes per char by range, and 4 for a valid surrogate pair, skipping the
        // pair's low half; a lone surrogate counts 3. For "aé😀" with a count of 4 the result is
        // 1+2+4=7. A count that ends inside a pair still counts the whole pair, and a count of 0
        // or less gives 0.
        int total = 0;
        for (int pos = 0;
             pos < utf16Count && pos < text.length(); pos++) {
            char ch = text.charAt(pos);
            if (ch < 0x80) total += 1;
            else if (ch < 0x800) total += 2;
            else if (Character.isHighSurrogate(ch)
                    && pos + 1 < text.length() &&
                    Character.isLowSurrogate(
                            text.charAt(pos + 1))) {
                total += 4;
                pos++;
            } else total += 3;
        }
        return total;
    }

    /**
     * While this is zero, no selection reports are scheduled or sent.
     */
    public long nativeHandle;
    /**
     * The unscaled source text; applyText may wrap a copy in a line-height span.
     */
    public CharSequence dayText = "";
    public int maxLines;
    public int ellipsizeMode = 0;
    public boolean daySingleLine;
    public boolean singleLineApplied; // last setSingleLine() applied
    public float textScale;
    /**
     * The last reported UTF-8 bounds; they start at 0,0, so an empty selection is not sent first.
     */
    public int lastSelectionStart, lastSelectionEnd;
    /**
     * True from posting a report until it runs, so a burst of changes produces a single report.
     */
    public boolean selectionPending;
    /**
     * Flat groups of five ints as described at setDecorations; null means nothing extra is drawn.
     */
    public int[] decorations;
    public final Paint decorationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final TextPaint measurePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for each range's selection outline and for the wavy line, so drawing allocates no
     * paths.
     */
    public final Path selectionPath = new Path();
    public final RectF selectionBounds = new RectF();

    public DecoratedTextView(Context context) { super(context); }

    public final void applyLineMode() {
        // ellipsizeMode: 0 = none, 1 = start, 2 = middle, otherwise end
        boolean singleLine = daySingleLine
                || (maxLines == 1 && ellipsizeMode != 0);
        if (singleLine != singleLineApplied) {
            setSingleLine(singleLine);
            singleLineApplied = singleLine;
        }
        if (singleLine) {
            setEllipsize(ellipsizeMode == 1
                    ? TextUtils.TruncateAt.START
                    : ellipsizeMode == 2
                    ? TextUtils.TruncateAt.MIDDLE
                    : TextUtils.TruncateAt.END);
        } else if (maxLines > 0) {
            setMaxLines(maxLines);
            // In multi-line mode any nonzero ellipsizeMode truncates at the end; start and middle
            // apply only to single lines.
            setEllipsize(ellipsizeMode == 0 ? null : TextUtils.TruncateAt.END);
        } else {
            // A maxLines of 0 means no limit on lines.
            setMaxLines(Integer.MAX_VALUE);
            setEllipsize(null);
        }
    }

    public final void applyText() {
        CharSequence out = dayText;
        if (textScale > 0f && out.length() > 0) {
            SpannableString scaled = new SpannableString(dayText);
            // Example: scale 1.5 at a text size of 20px gives 30px lines.
            int lineHeight = Math.round(textScale * getTextSize());
            scaled.setSpan(new FixedLineHeightSpan(lineHeight),
                    0, scaled.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            out = scaled;
        }
        setText(out);
        // New text can move the selection, so native code is told the result after layout.
        scheduleSelectionReport();
    }

    public void refreshScaledText() {
        // Rebuilds the span with the current text size; it does nothing while no scale is set.
        if (textScale > 0f) applyText();
    }

    public void setNativeHandle(long handle) { nativeHandle = handle; }

    public final void reportSelection() {
        selectionPending = false;
        if (nativeHandle == 0) return;
        CharSequence text = getText();
        int start = getSelectionStart(), end = getSelectionEnd();
        // Reversed selections are normalised. Out-of-range or collapsed ones fall to 0,0, so a
        // caret looks the same as no selection. Example: in "héllo", chars 1..3 become bytes 1..4,
        // sent as "day:text-selected:1,4", and only when this differs from the last report.
        int lo = Math.min(start, end), hi = Math.max(start, end);
        int utf8Start = 0, utf8End = 0;
        if (lo >= 0 && hi > lo && hi <= text.length()) {
            utf8Start = utf8ByteCount(text, lo);
            utf8End = utf8ByteCount(text, hi);
        }
        if (utf8Start == utf8End) utf8Start = utf8End = 0;
        if (utf8Start != lastSelectionStart
                || utf8End != lastSelectionEnd) {
            lastSelectionStart = utf8Start;
            lastSelectionEnd = utf8End;
            DayBridge.nativeOnEvent(nativeHandle, 12, 0.0,
                    "day:text-selected:" + utf8Start + "," + utf8End);
        }
    }

    public final void scheduleSelectionReport() {
        // Clearing selectionPending at the start of reportSelection lets later changes schedule
        // again.
        if (nativeHandle == 0 || selectionPending) return;
        selectionPending = true;
        post(this::reportSelection);
    }

    @Override
    public void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        scheduleSelectionReport();
    }

    public void setDaySingleLine(boolean singleLine) {
        daySingleLine = singleLine;
        applyLineMode();
    }

    public void setDayStyle(int maxLines, int ellipsizeMode,
            float letterSpacing,
            float scale) {
        // A negative maxLines is clamped to 0, which means unlimited.
        this.maxLines = Math.max(0, maxLines);
        this.ellipsizeMode = ellipsizeMode;
        if (getLetterSpacing() != letterSpacing)
            setLetterSpacing(letterSpacing);
        boolean scaleChanged = this.textScale != scale;
        this.textScale = scale;
        // The line mode is applied before the text is rebuilt, and the rebuild happens only when
        // the scale changed, because only the span depends on it.
        applyLineMode();
        if (scaleChanged) applyText();
    }

    public void setDayText(CharSequence text) {
        dayText = text != null ? text : "";
        applyText();
    }

    /** Decorations come in groups of 5 ints: start, end, flags, color, size in thousandths of the text size. */
    public void setDecorations(int[] values) {
        // An array shorter than one group counts as none; onDraw ignores a trailing partial group.
        decorations = values == null || values.length < 5 ? null : values;
        invalidate();
    }

    public final void drawDecoration(Canvas canvas, Layout layout, int line,
            int start, int end,
            int[] values, int offset) {
        // The horizontal extent comes from the bounds of the layout's own selection outline for
        // the range. The vertical position comes from the line baseline plus the font's underline
        // or strikethrough metrics at the decoration's size.
        if (end <= start) return;
        selectionPath.reset();
        layout.getSelectionPath(start, end, selectionPath);
        selectionPath.computeBounds(selectionBounds, true);
        float left = selectionBounds.left;
        float right = selectionBounds.right;
        if (right <= left) return;

        // flags: bit 0 = strikethrough, bits 1-2 = line style, bit 3 = explicit color
        int flags = values[offset + 2];
        boolean strike = (flags & 1) != 0;
        int style = (flags >> 1) & 3;
        int color = (flags & 8) != 0
                ? values[offset + 3] : getCurrentTextColor();
        float baseSize = getTextSize();
        int scaleMille = values[offset + 4];
        // Example: a size value of 1500 at a text size of 20 draws at 30; 0 or below uses the text
        // size.
        float size = baseSize * (scaleMille > 0 ? (scaleMille / 1000f) : 1f);
        measurePaint.set(getPaint());
        measurePaint.setTextSize(size);
        float offsetY, thickness;
        if (Build.VERSION.SDK_INT >= 29) {
            offsetY = strike ? measurePaint.getStrikeThruPosition()
                    : measurePaint.getUnderlinePosition();
            thickness = strike ? measurePaint.getStrikeThruThickness()
                    : measurePaint.getUnderlineThickness();
        } else {
            // Before API 29 fixed fractions stand in for font metrics: at size 36, a strikethrough
            // sits about 10.3 above the baseline, an underline 4 below it, and the line is 2
            // thick.
            offsetY = strike ? -size * 2f / 7f : size / 9f;
            thickness = size / 18f;
        }
        // A floor of one pixel keeps very thin metrics visible.
        thickness = Math.max(thickness, 1f);
        float top = layout.getLineBaseline(line) + offsetY;
        float y = top + thickness / 2f;
        decorationPaint.setColor(color);
        decorationPaint.setPathEffect(null);

        if (style == 1) {
            // double line
            if (strike) top = y - thickness / 2f - thickness;
            decorationPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, top + thickness,
                    decorationPaint);
            canvas.drawRect(left, top + thickness * 2f, right,
                    top + thickness * 3f, decorationPaint);
        } else if (style == 2) {
            // dotted line
            float dot = Math.max(thickness, 2f);
            decorationPaint.setStyle(Paint.Style.FILL);
            // Dots are at least 2px wide, with their centres two diameters apart, starting and
            // stopping one radius inside the range so that no dot passes its ends.
            for (float x = left + dot / 2f; x <= right - dot / 2f;
                 x += dot * 2f)
                canvas.drawCircle(x, y, dot / 2f, decorationPaint);
        } else if (style == 3) {
            // wavy line
            float amp = Math.max(thickness, 1.5f);
            float period = amp * 2.5f;
            selectionPath.reset();
            selectionPath.moveTo(left, y);
            boolean up = true;
            for (float x = left; x < right; x += period) {
                // A control point at 2*amp makes each quadratic arc peak at amp, and the direction
                // alternates per period. The last arc can run past right, which the clip below
                // trims.
                selectionPath.quadTo(x + period / 2f, up ? y - amp * 2f
                        : y + amp * 2f, x + period, y);
                up = !up;
            }
            decorationPaint.setStyle(Paint.Style.STROKE);
            decorationPaint.setStrokeWidth(thickness);
            decorationPaint.setStrokeCap(Paint.Cap.BUTT);
            canvas.save();
            canvas.clipRect(left, y - amp * 3f, right, y + amp * 3f);
            canvas.drawPath(selectionPath, decorationPaint);
            canvas.restore();
        } else {
            // Style 0 draws a single solid bar.
            decorationPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(left, top, right, top + thickness, decorationPaint);
        }
    }

    public final int getVerticalOffset(Layout layout) {
        // Matches the layout's on-screen shift for vertical gravity. Example: with 100px available
        // and 60px laid out, BOTTOM gives 40 and any other non-TOP gravity gives 20; text that
        // fills or overflows gets 0.
        int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
        if (gravity == Gravity.TOP) return 0;
        int available = getMeasuredHeight()
                - getExtendedPaddingTop() - getExtendedPaddingBottom();
        int laidOut = layout.getHeight();
        if (laidOut >= available) return 0;
        int spare = available - laidOut;
        return gravity == Gravity.BOTTOM ? spare : spare >> 1;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int[] values = decorations;
        Layout layout = getLayout();
        if (values == null || layout == null) return;
        CharSequence text = layout.getText();
        canvas.save();
        // The translation moves into layout coordinates so that layout offsets can be used
        // directly.
        canvas.translate(getCompoundPaddingLeft(),
                getExtendedPaddingTop() + getVerticalOffset(layout));
        for (int i = 0; i + 5 <= values.length; i += 5) {
            // Offsets are clamped to the text, and empty or reversed ranges are skipped.
            int spanStart = Math.max(0,
                    Math.min(values[i], text.length()));
            int spanEnd = Math.max(spanStart,
                    Math.min(values[i + 1], text.length()));
            if (spanStart == spanEnd) continue;
            int firstLine = layout.getLineForOffset(spanStart);
            // spanEnd-1 keeps a range that ends at a line break from reaching the next line.
            int lastLine = layout.getLineForOffset(spanEnd - 1);
            for (int line = firstLine;
                 line <= lastLine && line < layout.getLineCount();
                 line++) {
                int lineStart = layout.getLineStart(line);
                int lineEnd = layout.getLineEnd(line);
                // Trailing whitespace, including the line's newline, is trimmed so decorations do
                // not run under it.
                while (lineEnd > lineStart
                        && Character.isWhitespace(
                        text.charAt(lineEnd - 1)))
                    lineEnd--;
                int start = Math.max(spanStart, lineStart);
                int end = Math.min(spanEnd, lineEnd);
                int ellipsisCount = layout.getEllipsisCount(line);
                // Example: for a line starting at 0 with an ellipsis at 20 covering 10 chars, the
                // pieces are start..20 and 30..end; drawDecoration returns at once for either
                // piece if it is empty.
                if (ellipsisCount > 0) {
                    // skip the ellipsized part of the line
                    int ellipsisStart = lineStart
                            + layout.getEllipsisStart(line);
                    drawDecoration(canvas, layout, line,
                            start, Math.min(end, ellipsisStart), values, i);
                    drawDecoration(canvas, layout, line,
                            Math.max(start, ellipsisStart + ellipsisCount),
                            end, values, i);
                } else drawDecoration(canvas, layout, line,
                        start, end, values, i);
            }
        }
        canvas.restore();
    }
}
