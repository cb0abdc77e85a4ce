/*
 * Builds a settings row that paints its primary and supporting text, leading icon and trailing
 * chevron itself in onDraw, around accessory children that are placed by other code. The two
 * TextViews are not added as children. Each draw measures them, lays them out at the origin and
 * draws them through a translated canvas. rowStyle and rowFlags bits choose the typography,
 * colors, icon size, ripple, click forwarding and chevron. The static entry points take any View
 * and do nothing, or return 0, unless it is a DaySettingsRow. Sizes are written in dp and
 * converted to pixels with density.
 */
package dev.privovio.day.piece.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dev.privovio.day.bridge.DayBridge;
import dev.privovio.day.bridge.DayRuntime;
import dev.privovio.day.bridge.ShapeLayout;

import com.google.android.material.color.MaterialColors;

/**
 * Settings row: primary and supporting text, an optional leading icon and an
 * optional trailing chevron, drawn by the row itself around its accessory
 * children. Mirrors its layout for right-to-left direction.
 */
public final class DaySettingsRow extends ShapeLayout {
    /**
     * Used only as measuring and drawing helpers for onDraw; they have no parent, so their alpha
     * and layout are applied by hand there.
     */
    public final TextView primaryText;
    public final TextView secondaryText;
    /**
     * Not final because setRowPicture swaps in a decoded bitmap after construction.
     */
    public Drawable iconDrawable;  // null when no icon was given
    /**
     * 1 is a primary-colored small title, 3 is a large title with a 56dp icon and 16dp vertical
     * padding, and any other value uses body text; styles 1 and 2 take their top offset from
     * leadingOffset.
     */
    public final int rowStyle;
    /**
     * Bits as read below: 1 chevron, 2 error-colored primary text (default style only), 4 or 8
     * ripple, 8 click forwarding, 0x10 muted icon tint, 0x20 decorative padding, 0x40 round icon.
     */
    public final int rowFlags;
    /**
     * Pixels per dp; dp values are multiplied by it and pixel results divided by it, e.g. 16dp at
     * density 2.5 is 40 px.
     */
    public final float density;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused and reset on every draw so the chevron needs no new Path per frame.
     */
    public final Path chevronPath = new Path();

    public DaySettingsRow(Context context, String primary, String secondary,
            String iconSource, int style, int flags, boolean enabled) {
        super(context);
        this.rowStyle = style;
        this.rowFlags = flags;
        density = context.getResources().getDisplayMetrics().density;

        // onDraw paints the texts, icon and chevron itself.
        setWillNotDraw(false);

        // The literal colors are the fallbacks MaterialColors returns when the theme does not
        // define the attribute.
        int title = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurface, 0xFF000000);
        int muted = MaterialColors.getColor(context, com.google.android.material.R.attr.colorOnSurfaceVariant, 0xFF444444);
        int displayTitle = MaterialColors.getColor(context, com.google.android.material.R.attr.colorPrimary, 0xFF6750A4);
        int displaySecondary = MaterialColors.getColor(context, com.google.android.material.R.attr.colorError, 0xFFB3261E);

        primaryText = new TextView(context);
        secondaryText = new TextView(context);
        TextView[] both = { primaryText, secondaryText };
        for (TextView t : both) t.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (rowStyle == 1) {
            applyTextStyle(primaryText, com.google.android.material.R.attr.textAppearanceTitleSmall);
            primaryText.setTextColor(displayTitle);
        } else if (rowStyle == 3) {
            applyTextStyle(primaryText, com.google.android.material.R.attr.textAppearanceTitleLarge);
            primaryText.setTextColor(title);
        } else {
            applyTextStyle(primaryText, com.google.android.material.R.attr.textAppearanceBodyLarge);
            primaryText.setTextColor((rowFlags & 2) != 0 ? displaySecondary : title);
        }
        applyTextStyle(secondaryText, com.google.android.material.R.attr.textAppearanceBodyMedium);
        secondaryText.setTextColor(muted);
        // Both strings must be non-null, because applyTexts calls isEmpty on them.
        applyTexts(primary, secondary);

        Drawable icon = null;
        if (iconSource != null && !iconSource.isEmpty()) {
            // Borrow the drawable the image piece decodes for this source.
            android.view.View img = DayBridge.makeImage(iconSource, 0, 0);
            if (img instanceof ImageView) icon = ((ImageView) img).getDrawable();
            if (icon != null) {
                // mutate() so tinting and alpha do not leak to other users of the drawable.
                icon = icon.mutate();
                if ((rowFlags & 0x10) != 0) icon.setTint(muted);
            }
        }
        iconDrawable = icon;

        // Stroke for the trailing chevron.
        strokePaint.setStyle(Paint.Style.STROKE);
        // The 2dp stroke is kept in pixels, e.g. 6 px at density 3.
        strokePaint.setStrokeWidth(density * 2f);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(muted);

        // Rows with flag 4 or 8 press with the platform ripple.
        if ((rowFlags & (4 | 8)) != 0) {
            TypedValue tv = new TypedValue();
            // Without the attribute in the theme, or with no drawable behind it, the row gets no
            // pressed feedback.
            if (context.getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, tv, true)) {
                android.graphics.drawable.Drawable ripple =
                        context.getDrawable(tv.resourceId);
                if (ripple != null) setForeground(ripple);
            }
        }
        // A click on the row is forwarded to its first visible, enabled child.
        if ((rowFlags & 8) != 0) {
            setClickable(true);
            setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Children are checked in index order and only the first match is clicked; if
                    // none is visible and enabled, the click does nothing.
                    for (int i = 0; i < getChildCount(); i++) {
                        android.view.View child = getChildAt(i);
                        if (child.getVisibility() != GONE && child.isEnabled()) {
                            child.performClick();
                            return;
                        }
                    }
                }
            });
        }
        // Runs last because it sets the alpha of iconDrawable, which is only assigned above.
        setRowEnabled(enabled);
    }

    /** Creates a settings row. */
    public static android.view.View makeRow(String primary, String secondary, String iconSource,
            int style, int flags, boolean enabled) {
        return new DaySettingsRow(DayRuntime.ctx, primary, secondary, iconSource, style, flags, enabled);
    }

    /** Reports the dp height of both texts at the given dp width. */
    public static float rowTextHeight(android.view.View v, float widthDp) {
        if (!(v instanceof DaySettingsRow)) return 0f;
        DaySettingsRow row = (DaySettingsRow) v;
        // Converts dp to pixels and clamps negatives to 0, e.g. 100dp at density 2 measures at 200
        // px.
        int width = Math.max(0, Math.round(widthDp * row.density));
        return row.measureTextHeight(width) / row.density;
    }

    /** Reports the measured dp width of the wider text. */
    public static float rowTextWidth(android.view.View v) {
        if (!(v instanceof DaySettingsRow)) return 0f;
        DaySettingsRow row = (DaySettingsRow) v;
        // Each text is measured without a width limit, so the wider single-line extent wins;
        // hidden texts count as 0.
        int width = Math.max(row.measureTextWidth(row.primaryText),
                row.measureTextWidth(row.secondaryText));
        return width / row.density;
    }

    public static void applyTextStyle(TextView target, int themeAttr) {
        android.content.Context context = target.getContext();
        TypedValue resolved = new TypedValue();
        // A resourceId of 0 means the attribute resolved to an inline value rather than a style,
        // so the TextView keeps its default appearance.
        if (context.getTheme().resolveAttribute(themeAttr, resolved, true)
                && resolved.resourceId != 0) {
            target.setTextAppearance(resolved.resourceId);
        }
    }

    // Disabled rows dim their texts and icon to 38% rather than the whole view.
    private void setRowEnabled(boolean enabled) {
        // The icon alpha of 97 is 0.38 × 255 = 96.9 rounded, matching the text alpha.
        float a = enabled ? 1.0f : 0.38f;
        primaryText.setAlpha(a);
        secondaryText.setAlpha(a);
        if (iconDrawable != null) iconDrawable.setAlpha(enabled ? 255 : 97);
        // Stores the state that setRowPicture later reads through isEnabled.
        setEnabled(enabled);
        invalidate();
    }

    public static void setRowEnabled(android.view.View view, boolean enabled) {
        if (view instanceof DaySettingsRow) ((DaySettingsRow) view).setRowEnabled(enabled);
    }

    /** Replaces the leading icon with a bitmap decoded from the given bytes. */
    public static void setRowPicture(android.view.View view, byte[] bytes) {
        if (!(view instanceof DaySettingsRow) || bytes == null) return;
        DaySettingsRow row = (DaySettingsRow) view;
        // Undecodable bytes return null, and the current icon is then kept unchanged.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) return;
        // The new drawable gets no 0x10 tint; only the disabled alpha is applied again.
        row.iconDrawable = new BitmapDrawable(row.getResources(), bitmap);
        if (!row.isEnabled()) row.iconDrawable.setAlpha(97);
        row.invalidate();
    }

    /** Replaces the row's primary and supporting text. */
    public static void setRowTexts(android.view.View view, String primary, String secondary) {
        if (view instanceof DaySettingsRow) ((DaySettingsRow) view).applyTexts(primary, secondary);
    }

    // Unconstrained width of a text; 0 when it is hidden.
    public final int measureTextWidth(TextView tv) {
        if (tv.getVisibility() == GONE) return 0;
        // UNSPECIFIED in both directions gives the text's natural size with no wrapping limit.
        tv.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        return tv.getMeasuredWidth();
    }

    public final void applyTexts(String primary, String secondary) {
        primaryText.setText(primary);
        // An empty string hides its text, which removes it from height measurement, drawing and
        // the 2dp gap.
        primaryText.setVisibility(primary.isEmpty() ? GONE : VISIBLE);
        secondaryText.setText(secondary);
        secondaryText.setVisibility(secondary.isEmpty() ? GONE : VISIBLE);
        // Gives "Wi-Fi. On" for "Wi-Fi" and "On"; if one string is empty the other is used alone,
        // and two empty strings give an empty description.
        String combined = primary.isEmpty() ? secondary
                : secondary.isEmpty() ? primary : primary + ". " + secondary;
        setContentDescription(combined);
        invalidate();
    }

    public final int measureTextHeight(int width) {
        TextView[] both = { primaryText, secondaryText };
        int total = 0;
        int count = 0;
        for (TextView t : both) {
            if (t.getVisibility() == GONE) continue;
            // AT_MOST lets the text wrap to the given width, and the wrapped heights are summed.
            t.measure(android.view.View.MeasureSpec.makeMeasureSpec(
                            width, android.view.View.MeasureSpec.AT_MOST),
                    android.view.View.MeasureSpec.makeMeasureSpec(
                            0, android.view.View.MeasureSpec.UNSPECIFIED));
            total += t.getMeasuredHeight();
            count++;
        }
        // The 2dp gap is added only between two visible texts, e.g. 6 px at density 3, matching
        // the y step in onDraw.
        return count == 2 ? total + Math.round(density * 2f) : total;
    }

    @Override public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 16dp of top padding for style 3, 8dp for the others.
        int verticalPadding = Math.round(
                (rowStyle == 3 ? 16f : 8f) * density);
        int accessoryWidth = measureAccessoryWidth();
        boolean showChevron = (rowFlags & 1) != 0;
        // A first estimate of the trailing space, e.g. at density 2 with no icon and a chevron: 32
        // + 32 + 80 = 144 px.
        int reservedTrailing = accessoryWidth
                + Math.round(16f * density)
                + (showChevron ? Math.round(40f * density) : 0);
        // This first height only defines the text band used to test which children reach into it.
        int textHeight = measureTextHeight(Math.max(0, getWidth() - reservedTrailing));

        boolean multiline = false;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // A visible child that starts above the bottom of the text band counts as sharing
            // lines with the text.
            if (child.getTop() < verticalPadding + textHeight) {
                multiline = true;
                break;
            }
        }
        // Second pass: the width is narrowed by children overlapping the band, reduced by the
        // leading accessory space, and the height is measured again at that width.
        int availableTextWidth = availableTextWidth(verticalPadding,
                verticalPadding + textHeight);
        int textWidth = Math.max(0, availableTextWidth - accessoryWidth);
        textHeight = measureTextHeight(textWidth);

        // Styles 1 and 2 use a fixed offset. Otherwise the text is top-aligned when children exist
        // but none overlap it, and is centered with the padding as a minimum, e.g. height 200 and
        // text 80 give 60.
        int leading;
        if (rowStyle == 1 || rowStyle == 2) {
            leading = leadingOffset();
        } else if (!multiline && getChildCount() != 0) {
            leading = verticalPadding;
        } else {
            leading = Math.max(verticalPadding, (getHeight() - textHeight) / 2);
        }
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        TextView[] both = { primaryText, secondaryText };
        int y = leading;
        for (int i = 0; i < 2; i++) {
            TextView t = both[i];
            if (t.getVisibility() == GONE) continue;
            // A text narrower than the available width is laid out only as wide as it measured.
            int lineWidth = Math.min(textWidth, t.getMeasuredWidth());
            // In LTR the text starts after the accessory space; in RTL it ends that far from the
            // right edge.
            int x = rtl ? getWidth() - accessoryWidth - lineWidth : accessoryWidth;
            // Each text is laid out at the origin and placed by translating the canvas. View.draw
            // skips the view's own alpha, so a dimmed text is drawn through an alpha layer.
            t.layout(0, 0, lineWidth, t.getMeasuredHeight());
            if (t.getAlpha() < 1f) canvas.saveLayerAlpha(x, y, x + lineWidth, y + t.getMeasuredHeight(),
                    Math.round(t.getAlpha() * 255f));
            else canvas.save();
            canvas.translate(x, y);
            t.draw(canvas);
            canvas.restore();
            // Steps down by the text height plus the same 2dp gap that measureTextHeight counts.
            y += t.getMeasuredHeight() + Math.round(density * 2f);
        }

        if (iconDrawable != null) {
            int iconSize = Math.round(iconSize() * density);
            int iconLeft = rtl
                    ? getWidth() - Math.round(16f * density) - iconSize
                    : Math.round(16f * density);
            int rowTextHeight = textHeight;
            // Centers the icon on the text block; style 3 centers it in the whole row instead,
            // keeping at least the top padding.
            int iconTop = leading + (rowTextHeight - iconSize) / 2;
            if (rowStyle == 3) {
                iconTop = Math.max(verticalPadding, (getHeight() - iconSize) / 2);
            }
            iconDrawable.setBounds(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize);
            // Only style 3 or round-icon rows clip to a rounded rectangle, with a 12dp or 9dp
            // corner radius.
            if (rowStyle != 3 && !hasRoundIcon()) {
                iconDrawable.draw(canvas);
            } else {
                float radius = rowStyle == 3 ? 12f * density : 9f * density;
                canvas.save();
                Path clip = new Path();
                clip.addRoundRect(
                        iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize,
                        radius, radius, Path.Direction.CW);
                canvas.clipPath(clip);
                iconDrawable.draw(canvas);
                canvas.restore();
            }
        }

        if (showChevron) {
            // Center of a 24dp box inset 16dp from the trailing edge, e.g. at density 2 in a 400
            // px row: 400 − 32 − 24 = 344.
            float cx = rtl
                    ? Math.round(16f * density) + 24f * density / 2f
                    : getWidth() - Math.round(16f * density) - 24f * density / 2f;
            float cy = getHeight() / 2f;
            float r = 5f * density;
            float dir = rtl ? -1f : 1f;  // points toward the trailing edge
            chevronPath.reset();
            // The open side faces the leading edge and the tip sits r/2 toward the trailing edge,
            // giving a mark 5dp wide and 10dp tall.
            chevronPath.moveTo(cx - dir * r / 2f, cy - r);
            chevronPath.lineTo(cx + dir * r / 2f, cy);
            chevronPath.lineTo(cx - dir * r / 2f, cy + r);
            canvas.drawPath(chevronPath, strokePaint);
        }
    }

    public final int leadingOffset() {
        boolean decorative = (rowFlags & 0x20) != 0;
        // Style 1 rows without flag 0x20 start 24dp down; all other rows using this offset start
        // 8dp down.
        float padding = (rowStyle == 1 && !decorative) ? 24f : 8f;
        return Math.round(padding * density);
    }

    // Text width left before the chevron and any visible child overlapping [top, bottom).
    public final int availableTextWidth(int top, int bottom) {
        // Starts from the row width minus a 16dp trailing inset, and removes 40dp more for the
        // chevron.
        int width = getWidth() - Math.round(16f * density);
        if ((rowFlags & 1) != 0) width -= Math.round(40f * density);
        int inset = Math.round(16f * density);
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // A child overlaps when its vertical span intersects the half-open band [top, bottom).
            boolean overlaps = child.getTop() < bottom && child.getBottom() > top;
            // In RTL the child's leading edge is measured from the right, so the same inset
            // arithmetic mirrors. The result can be negative, and onDraw clamps it.
            int edge = rtl ? getWidth() - child.getRight() : child.getLeft();
            if (overlaps) width = Math.min(width, edge - inset);
        }
        return width;
    }

    public final int measureAccessoryWidth() {
        int inset = Math.round(16f * density);
        // 16dp alone without an icon. Otherwise the icon size and a 16dp gap are added, e.g. a
        // 24dp icon gives 56dp, which is 112 px at density 2. The round flag reserves this space
        // even with no drawable.
        if (iconDrawable == null && !hasRoundIcon()) return inset;
        return inset + Math.round((iconSize() + 16f) * density);
    }

    /**
     * Bit 6 is flag 0x40.
     */
    public final boolean hasRoundIcon() { return (rowFlags & (1 << 6)) != 0; }

    // Icon size in dp: 56 for style 3, 40 for round icons, 24 otherwise.
    public final float iconSize() {
        if (rowStyle == 3) return 56f;
        if (hasRoundIcon()) return 40f;
        return 24f;
    }
}
