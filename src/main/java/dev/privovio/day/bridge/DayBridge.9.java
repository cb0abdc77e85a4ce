package dev.privovio.day.bridge;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.service.chooser.ChooserAction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import unnamed.AdapterHost;
import unnamed.AttrColors;
import unnamed.DayHostView;
import unnamed.DrawerNavigator;
import unnamed.ExtraThemeColors;
import unnamed.NavMenuView;
import unnamed.SliderView;
import unnamed.ThemeColors;
import unnamed.ThemeStyles;

/** Bridge between the native side and the Android view tree. */
public final class DayBridge extends DayRuntime {
    public static boolean hideSystemBars;
    public static long nativeHandle;
    public static final WeakHashMap animatorsByView = new WeakHashMap<>();
    public static final WeakHashMap iconOnlyButtons = new WeakHashMap<>();
    public static final WeakHashMap subtreeDepths = new WeakHashMap<>();
    public static final WeakHashMap fieldStates = new WeakHashMap<>();
    public static final WeakHashMap sizedViews = new WeakHashMap<>();
    public static final WeakHashMap toolbarOwners = new WeakHashMap<>();
    public static final Set activeIds = new HashSet<>();
    public static final Set dirtyViews = new HashSet<>();
    public static final Map activityHandles = new HashMap<>();
    public static boolean eventsDirty = false;
    public static int requestCode = 0xDA7;
    public static final HashMap idTable = new HashMap<>();
    public static final HashMap auxTable = new HashMap<>();
    public static final Set markedObjects = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Map weakAttachments = new WeakHashMap<>();
    public static final Map identityAttachments = new IdentityHashMap<>();
    public static final Map weakExtras = new WeakHashMap<>();

    /** Receives animation progress. */
    public interface ProgressListener {
        void onProgress(float progress);
    }

    public static final class TextFieldState {
        public int defaultInputType;
        public int height;
        public int count;
        public boolean applied;
        public boolean checked;
        public boolean suppressEvents;
        public boolean checked2;

        public TextFieldState() {}
    }

    public static final class HandleState {
        public long handle;
        public volatile boolean flag;

        public HandleState() {}
    }

    public static final class ContainerView extends NavMenuView {
        public ViewGroup headerView;
        public DrawerNavigator drawerHost;

        public ContainerView(Context context) {
            super(context);
        }
    }

    /** Wraps the nav's list in a pull-to-refresh host on first use, then sets its refreshing state. */
    public static void setNavRefreshing(View view, boolean refreshing) {
        if (!(view instanceof ContainerView)) return;
        ContainerView nav = (ContainerView) view;
        // drawerHost being non-null marks that the list is already wrapped, so the wrap happens
        // only once per nav.
        if (nav.drawerHost == null) {
            ViewGroup rv = findRecyclerContainer(nav);
            if (rv == null) return; // not built yet
            nav.headerView = rv;
            ViewGroup.LayoutParams params = rv.getLayoutParams();
            int index = nav.indexOfChild(rv);
            // The list must leave the nav before it is added to the new host, because Android
            // rejects adding a view that still has a parent.
            nav.removeView(rv);
            nav.drawerHost = new DrawerNavigator(nav.getContext());
            nav.drawerHost.addView(rv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Pull-to-refresh only starts when the list can no longer scroll up, that is, when it
            // is at the top.
            nav.drawerHost.setOnChildScrollUpCallback((p, c) -> rv.canScrollVertically(-1));
            nav.drawerHost.setOnRefreshListener(() ->
                nativeOnEvent(((Number)nav.getTag()).longValue(), 35, 0, null));
            // The host goes back at the list's old index with its old layout params, so the layout
            // position does not change.
            nav.addView(nav.drawerHost, index, params);
        }
        nav.drawerHost.setRefreshing(refreshing);
    }

    public static final WeakHashMap fontFallbacks = new WeakHashMap<>();
    public static final Set hoverViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Set flaggedObjects = Collections.newSetFromMap(new WeakHashMap<>());

    public static void setNavRowMenus(View nav, String menus) {
     try { 
        if (!(nav instanceof NavMenuView)) return;
        // An empty string gives no entries instead of one empty entry. The -1 limit keeps trailing
        // empty entries, so entry i still belongs to row i.
        String[] cellMenus = menus.isEmpty() ? new String[0] : menus.split("\u001e", -1);
        // The menus are stored even when the list is not found yet.
        fontFallbacks.put(nav, cellMenus);
        ViewGroup rv = findRecyclerContainer((NavMenuView) nav);
        if (rv == null) return;
        // Set.add returns true only the first time, so the attach listener is added once per nav.
        if (hoverViews.add(nav)) ((RecyclerView) rv).j(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override public void b(View child) { bindRenderer((NavMenuView) nav, child); }
            @Override public void d(View child) { }
        });
        // Rows already on screen get their menus now, because the listener only sees rows attached
        // later.
        for (int i = 0; i < rv.getChildCount(); i++) applyNavRowMenu((NavMenuView) nav, rv.getChildAt(i));
     } catch (Throwable t) { Log.w("day", "setNavRowMenus (best-effort)", t); }
    }

    /** Configures the nav bar's search field. */
    public static void setNavSearch(View nav, long kind, String text,
                                    String placeholder, boolean focused, boolean active) {
        if (!(nav instanceof BridgeView)) return;
        try {
            ((BridgeView) nav).configureSearch(kind, text, placeholder, focused, active);
        } catch (Throwable t) { Log.e("Day", "nav search setup failed; continuing without it", t); }
    }

    public static void setNavSearchText(View nav, String text) {
        if (!(nav instanceof BridgeView)) return;
        try { ((BridgeView) nav).setSearchText(text); }
        catch (Throwable t) { Log.e("Day", "nav search text sync failed", t); }
    }

    /** Sidebar / drawer rows of the host's nav suite. */
    public static void setNavSuiteRows(View nav, String drawerRows, String sidebarRows,
                                       String topLevel, long selected) {
        AdapterHost host = findDayParent(nav);
        if (host != null) host.setSuiteRows(drawerRows, sidebarRows, topLevel, selected);
    }

    public static void setNavSuiteSelected(View nav, int index) {
        if (nav instanceof AdapterHost) ((AdapterHost) nav).selectSuite(index);
    }

    /** Sets the view's alpha, animated when an animation spec is given. */
    public static void setOpacity(View view, float value, int[] property, float[] floats) {
        // Slot 0 is opacity, so any running opacity animation is cancelled first. That way the
        // start value read next is the current alpha.
        cancelAnimator(view, 0);
        if (!isAnimated(property)) { view.setAlpha(value); return; }
        float from = view.getAlpha();
        // Alpha is clamped in case the progress leaves 0..1 and the interpolated value overshoots.
        ProgressListener l = t -> view.setAlpha(Math.max(0f, Math.min(1f, lerp(from, value, t))));
        startValueAnimator(view, 0, property, floats, l, () -> view.setAlpha(value));
    }

    /** role=placeholder: a floating label (TextInputLayout) or the hint (EditText). */
    public static void setPlaceholder(View view, String text) {
        if (view instanceof TextInputLayout) ((TextInputLayout) view).setHint(text);
        else ((EditText) view).setHint(text);
    }

    /**
     * Set the title of the Activity that owns `ctx`.
     */
    public static void setPrimaryWindowTitle(String title) {
        // When ctx is not an Activity, the title is not set.
        if (ctx instanceof Activity) {
            Activity a = (Activity) ctx;
            a.setTitle(title);
            a.setTaskDescription(new ActivityManager.TaskDescription(title));
        }
    }

    /** Updates a ProgressBar's progress when it changed. */
    public static void setProgress(View view, double fraction) {
        if (!(view instanceof ProgressBar)) return;
        ProgressBar pb = (ProgressBar) view;
        int target = toPerMille(fraction);
        // The bar is only updated when the per-mille value changed.
        if (pb.getProgress() != target) pb.setProgress(target);
    }

    public static void setScrollContent(View view, int contentW, int contentH) {
        View sv = unwrapScrollView(view);
        if (sv instanceof ShapeLayout) ((ShapeLayout) sv).setFixedSize(contentW, contentH);
    }

    /**
     * Rounded card background from the theme's card color, clipped to its outline.
     */
    public static void setSectionCard(View view, float cornerRadiiDp) {
        TypedValue tv = new TypedValue();
        // When neither attribute resolves, the card gets no fill color but keeps its corners and
        // clipping.
        boolean exists = ctx.getTheme().resolveAttribute(ThemeColors.controlBackground, tv, true);
        if (!exists) exists = ctx.getTheme().resolveAttribute(ThemeColors.surfaceFallback, tv, true);
        GradientDrawable card = new GradientDrawable();
        if (exists) card.setColor(tv.data);
        card.setCornerRadius(cornerRadiiDp);
        view.setBackground(card);
        view.setClipToOutline(true);
    }

    /** Clamp to [from, to] and snap to the nearest step counted from the minimum.
     */
    public static void setSlider(View view, double value, double neighbors) {
        SliderView sl = (SliderView) view;
        // Example: range 0..10 with step 4 and value 10 gives idx 2.5, which rounds to 3 and
        // yields 12. The second clamp brings that back to 10, because rounding can step past
        // valueTo. A value of 11 is clamped to 10 before snapping.
        float clamped = (float) Math.max(sl.getValueFrom(), Math.min(sl.getValueTo(), value));
        float step = sl.getStepSize();
        if (step > 0) {
            float idx = (clamped - sl.getValueFrom()) / step;
            float rounded = Math.round(idx);
            clamped = sl.getValueFrom() + rounded * step;
            clamped = Math.max(sl.getValueFrom(), Math.min(sl.getValueTo(), clamped));
        }
        // The value is only written when it differs, to avoid a redundant set.
        if (sl.getValue() != clamped) sl.setValue(clamped);
    }

    /**
     * Status-bar visibility; stored and applied to the current activity's system bars.
     */
    public static void setStatusBarHidden(boolean hidden) {
        hideSystemBars = hidden;
        applyActivitySystemBars();
    }
    /**
     * Subtree enabled / disabled; disables are counted per view.
     */
    public static void setSubtreeEnabled(View view, boolean enabled) {
        Integer depth = (Integer) subtreeDepths.get(view);
        // Enabling decrements and disabling increments a per-view count, so nested disables need
        // the same number of enables. For example, two disables give 2 and one enable leaves 1
        // stored. A count at or below zero is removed, so extra enables never make it negative.
        int n = (depth == null ? 0 : depth.intValue()) + (enabled ? -1 : 1);
        if (n > 0) subtreeDepths.put(view, n);
        else subtreeDepths.remove(view);
        if (!enabled) {
            // findFocus may return the view or a descendant. Focus is cleared so a disabled
            // subtree does not keep the focused field.
            View focused = view.findFocus();
            if (focused != null) focused.clearFocus();
        }
        setInteractionBlocked(view);
    }

    /**
     * Plain background with optional fill and corner radius; clips when asked or when rounded.
     */
    public static void setSurface(View view,
                                  int background,
                                  boolean hasFill,
                                  float cornerRadius,
                                  boolean clipEnabled) {
        GradientDrawable rect = new GradientDrawable();
        if (hasFill) rect.setColor(background);
        if (cornerRadius > 0) rect.setCornerRadius(cornerRadius);
        view.setBackground(rect);
        // Rounded surfaces clip, so children do not draw past the corners.
        if (clipEnabled || cornerRadius > 0) view.setClipToOutline(true);
    }

    public static void setSurfaceFill(View view, int color, boolean uniform) {
        // A ShapeLayout that returns true has applied the fill itself. Otherwise the whole
        // background is replaced by a plain, square-cornered surface.
        if (view instanceof ShapeLayout && ((ShapeLayout) view).setFillColor(color, uniform)) return;
        setSurface(view, color, uniform, 0f, false);
    }
    public static void setSurfaceGradient(View view, double[] spec) {
        cancelAnimator(view, 3);
        if (view instanceof ShapeLayout) ((ShapeLayout) view).setSurfaceGradient(spec);
    }
    public static void setSurfaceStyle(View view, double[] spec, boolean uniform) {
        if (view instanceof ShapeLayout) ((ShapeLayout) view).applyStyle(spec, uniform);
    }

    /** Replaces the field's text without reporting the change as a user edit. */
    public static void setTextField(View view, String value) {
        EditText et = textFieldOf(view);
        // Equal text is left alone, so the caret and selection are kept when nothing changed.
        if (!et.getText().toString().equals(value)) {
            TextFieldState st = (TextFieldState) fieldStates.get(view);
            // The previous flag is saved and restored in finally, so a nested call does not clear
            // an outer suppression and an exception still restores it.
            boolean wasSuppressed = st != null && st.suppressEvents;
            if (st != null) st.suppressEvents = true;
            try {
                et.setText(value);
                et.setSelection(value.length());
            } finally { if (st != null) st.suppressEvents = wasSuppressed; }
        }
    }

    /**
     * Set the field's selection, indices in Unicode code points, clamped to the text.
     */
    public static void setTextFieldSelection(View view, int from, int to) {
        EditText et = textFieldOf(view);
        CharSequence text = et.getText();
        // Indices arrive as code points. For "a😀b" the length is 3 code points but 4 chars, so
        // index 2 maps to char offset 3. Negative indices clamp to 0 and large ones to the end.
        int length = Character.codePointCount(text, 0, text.length());
        et.setSelection(
            Character.offsetByCodePoints(text, 0, Math.min(Math.max(from, 0), length)),
            Character.offsetByCodePoints(text, 0, Math.min(Math.max(to, 0), length)));
    }

    public static void setToggle(View view, boolean value) {
        CompoundButton cb = (CompoundButton) view;
        if (cb.isChecked() != value) cb.setChecked(value);
    }

    public static void setTooltip(View view, String text) {
        // Empty text is passed on as null.
        setTooltip2(view, text.isEmpty() ? null : text);
    }

    /**
     * Sets translation, scale and rotation, animated when an animation spec is given.
     */
    public static void setTransform(View view, float tx, float ty, float scaleX, float scaleY,
                                    float rad, int[] property, float[] floats) {
        // A locked view returns before cancelAnimator, so a running transform animation keeps
        // going.
        if (view instanceof DayHostView && ((DayHostView) view).transformLocked) return;
        cancelAnimator(view, 1);
        Runnable write = () -> {
            view.setTranslationX(tx);
            view.setTranslationY(ty);
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
            view.setRotation(rad);
        };
        if (!isAnimated(property)) { write.run(); return; }
        // Start values are captured after the cancel, so the animation begins from where the
        // previous one stopped.
        float x0 = view.getTranslationX(), y0 = view.getTranslationY();
        float sx0 = view.getScaleX(), sy0 = view.getScaleY(), r0 = view.getRotation();
        ProgressListener l = t -> {
            view.setTranslationX(lerp(x0, tx, t));
            view.setTranslationY(ly(y0, ty, t));
            view.setScaleX(lerp(sx0, scaleX, t));
            view.setScaleY(lerp(sy0, scaleY, t));
            view.setRotation(lerp(r0, rad, t));
        };
        startValueAnimator(view, 1, property, floats, l, write);
    }

    /** Layout and text direction for a single view; containers and lists are left alone. */
    public static void setViewDirection(View view, boolean rtl) {
        if (view instanceof  ShapeLayout || view instanceof  ScrollView
            || view instanceof  HorizontalScrollView || view instanceof  RecyclerView) return;
        view.setLayoutDirection(rtl ? 1 /* LAYOUT_DIRECTION_RTL */
                                    : 0 /* LAYOUT_DIRECTION_LTR */);
        view.setTextDirection(rtl ? 4 /* TEXT_DIRECTION_RTL */
                                  : 3 /* TEXT_DIRECTION_LTR */);
    }

    public static void setWindowSecure(long handle, boolean enabled) {
        try {
            // The flag is recorded even when no activity is found for the handle, so
            // restoreWindowState can apply it later.
            if (enabled) dirtyViews.add(handle); else dirtyViews.remove(handle);
            Activity a = findActivity(handle);
            if (a != null) setSecureWindow(a, enabled);
        } catch (Throwable t) { Log.e("Day", "setWindowSecure failed", t); }
    }

    public static void setWindowState(long handle, int state) {
        try {
            Activity a = findActivity(handle);
            if (a == null) return;
            // Only states 0 and 3 are applied. Any other state only reports the window's mode
            // back.
            if (state != 0 && state != 3) {
                // Other states are not applied; report the window's mode back.
                mainHandler.post(new Runnable() {
                    @Override public void run() { reportWindowMode(handle, true); }
                });
                return;
            }
            // State 3 is remembered per handle, so restoreWindowState reapplies the system-bar
            // style.
            if (state == 3) activeIds.add(handle); else activeIds.remove(handle);
            applySystemBarStyle(a);
            // After 600ms, report whether the window's actual mode differs from the requested one.
            final long hh = handle;
            final int reqState = state;
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    Activity ad = findActivity(hh);
                    if (ad != null) reportWindowMode(hh, getActivityHandle(ad, hh) != reqState);
                }
            }, 600L);
        } catch (Throwable t) { Log.e("Day", "setWindowState failed", t); }
    }

    public static void setWindowSurface(View view, float cornerRadiiDp, boolean hasFill) {
        TypedValue tv = new TypedValue();
        // Without a theme colorBackground the window surface falls back to opaque white.
        int bg = ctx.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)
            ? tv.data : 0xFFFFFFFF; // opaque white
        setSurface(view, bg, true, cornerRadiiDp, hasFill);
    }
    public static void setWindowTitle(long handle, String title) {
        DayWindowActivity w = (DayWindowActivity) DayWindowActivity.windows.get(handle);
        if (w != null) {
            w.setTitle(title);
            w.setTaskDescription(new ActivityManager.TaskDescription(title));
        }
    }
    public static void setWindowToolbar(View view, String spec) {
        // Null is stored as "" so the map never holds null for a view.
        sizedViews.put(view, spec == null ? "" : spec);
        try {
            BridgeView owner = findToolbarFor(view);
            // The owner is recorded only for a view that is not itself a bridge view.
            if (owner != null && getBridgeView(view) == null) {
                toolbarOwners.put(view, new WeakReference<BridgeView>(owner));
                owner.toolbarAnchor = new WeakReference<View>(view);
            }
            // When an owning bridge view exists, it handles the toolbar and any standalone install
            // for this view is dropped.
            if (owner != null) { BridgeView.toolbars.remove(view); owner.setWindowToolbar(spec); return; }
            // An empty or null spec removes the standalone toolbar.
            if (spec == null || spec.isEmpty()) { BridgeView.toolbars.remove(view); return; }
            if (!(view instanceof DayHostView)) BridgeView.toolbars.install(view, spec);
        } catch (Throwable t) { Log.e("Day", "window toolbar setup failed; continuing without it", t); }
    }


    /** Opens the system share sheet for plain text; returns whether it was started. */
    public static boolean share(String text, String subject, String actions) {
        if (ctx == null || text == null) return false;
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            send.putExtra(Intent.EXTRA_SUBJECT, subject);
            Intent chooser = Intent.createChooser(send, null);
            // Custom chooser actions need API 34.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && actions != null && !actions.isEmpty()) {
                ChooserAction[] parsed = buildChooserActions(actions);
                if (parsed.length > 0) chooser.putExtra(Intent.EXTRA_CHOOSER_CUSTOM_ACTIONS, parsed);
            }
            // NEW_TASK is needed when ctx is not an Activity. Any failure to start the chooser
            // returns false.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Show a short snackbar anchored to the view. */
    public static void showToast(View anchor, String body) {
        // A detached anchor has no window to show the snackbar in, so the call is skipped.
        if (!anchor.isAttachedToWindow()) return;
        Snackbar.make(
            new ContextThemeWrapper(anchor.getContext(), ThemeStyles.snackbar),
            anchor, body, Snackbar.LENGTH_SHORT)
            .U();
    }

    /**
     * The view's top-left relative to the window's content root, in density-independent
     * units, as "x,y"; null when it cannot be determined.
     */
    public static String snapshotOrigin(View behind) {
        try {
            if (!(ctx instanceof Activity)) return null;
            View root = ((Activity) ctx).getWindow().findViewById(android.R.id.content);
            if (root == null || behind == null) return null;
            // Both locations are in window coordinates, so their difference is relative to the
            // content root. Example: view x 300px, root x 100px, density 2 gives "100.0".
            int[] a = new int[2], r = new int[2];
            behind.getLocationInWindow(a);
            root.getLocationInWindow(r);
            float density = behind.getResources().getDisplayMetrics().density;
            if (density <= 0f) return null;
            return ((double) (a[0] - r[0]) / density) + "," + ((double) (a[1] - r[1]) / density);
        } catch (Throwable ignored) { return null; }
    }

    public static int systemColor(int token) {
        if (ctx == null) return 0;
        int attr;
        // For token 5, 0x99 replaces the resolved alpha. For example, 0xFF336699 becomes
        // 0x99336699.
        int alpha = -1; // -1 keeps the resolved alpha
        switch (token) {
            case 0:  attr = ExtraThemeColors.label;  break;
            case 1:  attr = ThemeColors.tertiaryLabel;      break;
            case 2:  attr = ThemeColors.secondaryLabel;   break;
            case 5:  attr = ThemeColors.secondaryLabel;   alpha = 0x99; break;
            case 6:  attr = android.R.attr.textColorHint; break;
            case 7:  attr = android.R.attr.textColorLink;   break;
            case 8:  attr = ThemeColors.separator;  break;
            case 3:  attr = ThemeColors.selectedContentBackground;     break;
            case 4:  attr = ThemeColors.controlBackground; break;
            case 9:  attr = ThemeColors.accent; break;
            case 10: attr = ThemeColors.accentForeground;   break;
            case 11: attr = ThemeColors.destructive;      break;
            case 12: attr = android.R.attr.textColorHighlight;  break;
            case 13: attr = ExtraThemeColors.focusRing; break;
            default: return 0;
        }
        int resolved = AttrColors.resolve(ctx, attr, 0);
        // A resolved 0 (unresolved) is returned as is, without the alpha change.
        if (alpha >= 0 && resolved != 0) return (alpha << 24) | (resolved & 0xFFFFFF);
        return resolved;
    }

    public static EditText textFieldOf(View view) {
        return view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
    }

    /** Drops a closed window's handle from the per-window tables.
     */
    public static void forgetWindow(long handle) {
        // All three per-window tables are cleared, so a reused handle starts with no secure flag
        // or bar style.
        activeIds.remove(handle);
        dirtyViews.remove(handle);
        activityHandles.remove(Long.valueOf(handle));
    }

    /** Ratio of scaled text size to unscaled size; 1 when it cannot be computed.
     */
    public static float textScale(float pt) {
        // The user's font scale applies to `sp` but not to `dp`, so
        // applyDimension(SP, pt) / (pt × density) is the effective text scale.
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // Example: density 2 and font scale 1.3 with pt 10 give 26px / 20 = 1.3. Where font
        // scaling is non-linear, the ratio can differ by pt.
        if (pt <= 0 || dm.density <= 0) return 1f;
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, pt, dm);
        return px / (pt * dm.density);
    }

    /** Tree list: open/close a group's children.
     */
    public static void treeExpand(View view, long id, boolean on) {
        if (view instanceof TreeListView) ((TreeListView) view).setGroupExpanded(id, on);
    }

    public static void treeReload(View view, String spec) {
        if (view instanceof TreeListView) ((TreeListView) view).setRows(spec);
    }

    public static void treeReveal(View view, long id) {
        if (view instanceof TreeListView) {
            TreeListView tree = (TreeListView) view;
            // gi counts root groups, while rootPos is a position in groupIds; the selection calls
            // take gi. Only root groups and their direct children are searched, and no match
            // leaves the selection unchanged.
            for (int gi = 0; gi < tree.rootGroups.size(); gi++) {
                Integer rootPos = (Integer) tree.rootGroups.get(gi);
                if (((Long) tree.groupIds.get(rootPos.intValue())).longValue() == id) {
                    tree.setSelectedGroup(gi);
                    return;
                }
                ArrayList kids = (ArrayList) tree.childrenByGroup.get(rootPos);
                for (int ci = 0; ci < kids.size(); ci++) {
                    if (((Long) tree.groupIds.get(((Integer) kids.get(ci)).intValue())).longValue() == id) {
                        tree.setSelectedChild(gi, ci, true);
                        return;
                    }
                }
            }
        }
    }

    /** Refresh the tree's rows so they show the current selection. */
    public static void treeSelection(View view) {
        if (view instanceof TreeListView) ((TreeListView) view).adapter.notifyDataSetChanged();
    }

    /**
     * Splits the spec into groups, takes the comma-separated tokens after each group's '|',
     * and returns the distinct mapped tokens in order.
     */
    public static String[] parseTokens(String spec) {
        // Example: "A|png,jpg" + U+001F + "B|png" yields the mapped png and jpg once each, in
        // first-seen order. A group without '|' contributes nothing.
        if (spec == null || spec.isEmpty()) return new String[0];
        Set<String> mimes = new LinkedHashSet<>();
        for (String group : spec.split("\u001f")) {
            int c = group.indexOf('|');
            String[] tokens = (c >= 0 ? group.substring(c + 1) : "").split(",");
            for (String token : tokens) {
                if (token.isEmpty()) continue;
                mimes.add(mimeTypeFromExtension(token));
            }
        }
        return mimes.toArray(new String[0]);
    }

    /** Re-apply the stored per-window state (secure flag, system-bar style) to a window activity.
     */
    public static void restoreWindowState(DayWindowActivity act) {
        // This reapplies what setWindowSecure and setWindowState recorded by handle before this
        // activity existed or was recreated.
        if (dirtyViews.contains(act.handle)) setSecureWindow(act, true);
        if (activeIds.contains(act.handle)) applySystemBarStyle(act);
    }

    /**
     * Whether no gesture is active and the activity reports no pending work.
     */
    public static boolean uiIdle() {
        return DayHostView.activeGestures == 0
            && !DayActivity.isBusy();
    }

    public static void updateNavMenu(View nav, String actionIds, String labels, String systemImages) {
        if (!(nav instanceof NavMenuView)) return;
        populateNavMenu((NavMenuView) nav, actionIds, labels, systemImages);
        setNavSuiteRows(nav, actionIds, labels, null, 0);
    }
}
