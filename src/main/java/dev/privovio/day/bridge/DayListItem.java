/*
 * Builds a list row entirely in code and offers static helpers that fill or change it later. The
 * constructor adds the icon, the title/subtitle column, the trailing label and the checkmark in
 * that order. make creates a row on DayRuntime.ctx, so that context must be set first, and then
 * runs setTexts, setIcon and setChecked. Each helper takes a plain View and returns without effect
 * if it is not a DayListItem. The text and symbol strings must be non-null because the helpers
 * call isEmpty on them, and an empty string hides its view.
 */
package dev.privovio.day.bridge;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.color.MaterialColors;

/**
 * A list row: a horizontal [LinearLayout] holding an icon, a
 * title/subtitle column, a trailing value and a checkmark. Colors are
 * resolved from theme attributes, with fixed fallbacks.
 */
public final class DayListItem extends LinearLayout {
    public final ImageView iconView;
    public final TextView titleView;
    public final TextView subtitleView;
    public final TextView trailingView;
    public final ImageView checkView;
    public DayListItem(Context ctx) {
        super(ctx);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Sizes are in dp and are scaled by density. At density 2.0, the 8dp padding becomes 16px
        // and the 56dp minimum height becomes 112px.
        float d = ctx.getResources().getDisplayMetrics().density;
        int pad = Math.round(8f * d);
        setPadding(0, pad, 0, pad);
        setMinimumHeight(Math.round(56f * d));

        int iconSize = Math.round(24f * d);
        int gap = Math.round(16f * d);
        // MaterialColors.getColor returns the theme attribute's color, or the given fallback when
        // the theme does not define it.
        int titleC = MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOnSurface, -14869728);
        int detailC = MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOnSurfaceVariant, -11975345);

        iconView = new ImageView(ctx);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams iconLp = new LayoutParams(iconSize, iconSize);
        iconLp.setMarginEnd(gap);
        addView(iconView, iconLp);

        LinearLayout text = new LinearLayout(ctx);
        text.setOrientation(VERTICAL);
        titleView = new TextView(ctx);
        applyTextAppearance(titleView, com.google.android.material.R.attr.textAppearanceBodyLarge);
        titleView.setTextColor(titleC);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subtitleView = new TextView(ctx);
        applyTextAppearance(subtitleView, com.google.android.material.R.attr.textAppearanceBodyMedium);
        subtitleView.setTextColor(detailC);
        subtitleView.setMaxLines(2);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        text.addView(titleView);
        text.addView(subtitleView);
        // Weight 1: the text column absorbs the row's remaining width so
        // the trailing value + checkmark right-align.
        addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        trailingView = new TextView(ctx);
        applyTextAppearance(trailingView, com.google.android.material.R.attr.textAppearanceLabelSmall);
        trailingView.setTextColor(detailC);
        LayoutParams trailLp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        trailLp.setMarginStart(gap);
        addView(trailingView, trailLp);

        checkView = new ImageView(ctx);
        // If the drawable fails to load, checkView is still added with no image, so the row keeps
        // the same child order.
        Drawable check = DayBridge.loadDrawable(ctx, "day_symbol_check");
        if (check != null) {
            // mutate() lets the tint apply only here and not to other drawables that share the
            // loaded resource's state.
            Drawable tinted = check.mutate();
            tinted.setTint(MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorPrimary, -10006364));
            checkView.setImageDrawable(tinted);
        }
        LayoutParams checkLp = new LayoutParams(iconSize, iconSize);
        checkLp.setMarginStart(gap);
        addView(checkView, checkLp);
    }

    public static void applyTextAppearance(TextView view, int attr) {
        TypedValue value = new TypedValue();
        android.content.res.Resources.Theme theme =
                view.getContext().getTheme();
        // With resolveRefs true, a theme reference is followed to its style. The appearance is
        // applied only when a style resource id results, and otherwise the view keeps its default
        // text style.
        if (theme.resolveAttribute(attr, value, true)
                && value.resourceId != 0) {
            view.setTextAppearance(value.resourceId);
        }
    }

    public static void setTextOrHide(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so an empty field takes no space. With no subtitle, the
        // title alone fills the column.
        view.setVisibility(text.isEmpty() ? GONE : VISIBLE);
    }

    public static View make(
            String title, String subtitle, String trailing,
            String symbol, final int tintArgb, boolean checked) {
        DayListItem item = new DayListItem(DayRuntime.ctx);
        setTexts(item, title, subtitle, trailing);
        setIcon(item, symbol, tintArgb);
        setChecked(item, checked);
        return item;
    }

    public static void setChecked(View row, boolean sel) {
        if (!(row instanceof DayListItem)) return;
        DayListItem item = (DayListItem) row;
        // The checkmark is toggled by visibility, never re-added.
        item.checkView.setVisibility(sel ? VISIBLE : GONE);
        // Marking the row selected lets state-list backgrounds or colors reflect the checked
        // state.
        item.setSelected(sel);
    }

    public static void setIcon(View row, String symbol, final int tintArgb) {
        if (!(row instanceof DayListItem)) return;
        DayListItem item = (DayListItem) row;
        // An empty symbol and a failed load both give null, which hides the icon below so the text
        // column moves to the start.
        Drawable icon = symbol.isEmpty()
                ? null
                : DayBridge.loadDrawable(item.getContext(), symbol);
        if (icon != null) {
            icon = icon.mutate();
            // A tintArgb of 0 means the theme's variant color is used, so fully transparent black
            // cannot be requested as a tint.
            icon.setTintList(ColorStateList
                    .valueOf(tintArgb != 0
                            ? tintArgb
                            : MaterialColors.getColor(item.getContext(),
                                    com.google.android.material.R.attr.colorOnSurfaceVariant,
                                    -11975345)));
        }
        item.iconView.setImageDrawable(icon);
        item.iconView.setVisibility(icon == null ? GONE : VISIBLE);
    }

    public static void setTexts(View row, String title, String subtitle, String trailing) {
        if (!(row instanceof DayListItem)) return;
        DayListItem item = (DayListItem) row;
        setTextOrHide(item.titleView, title);
        setTextOrHide(item.subtitleView, subtitle);
        setTextOrHide(item.trailingView, trailing);
        float d = item.getResources().getDisplayMetrics().density;
        // The minimum is 56dp for one-line rows and 72dp when a subtitle is shown, which is 168px
        // versus 216px at density 3. Because it is a minimum, a two-line subtitle can still make
        // the row taller.
        item.setMinimumHeight(Math.round((subtitle.isEmpty() ? 56 : 72) * d));
    }

}
