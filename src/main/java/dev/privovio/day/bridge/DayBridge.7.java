package dev.privovio.day.bridge;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;

import dev.privovio.day.piece.picker.DayPicker;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import unnamed.AdapterHost;
import unnamed.BackCallback;
import unnamed.DayHostView;
import unnamed.DayProgressBar;
import unnamed.NodeInfo;
import unnamed.SliderView;
import unnamed.StyleAttrs;
import unnamed.TouchUtil;
import unnamed.ViewSupport;

public final class DayBridge extends DayRuntime {

    public static BackCallback backCallback;
    public static boolean hideSystemBars;
    public static boolean systemBarsFlag;
    public static final Map<Long, Choreographer.FrameCallback> frameCallbacks = new HashMap<>();
    public static final WeakHashMap viewData = new WeakHashMap<>();
    public static final Map<View, ColorStateList> defaultBackgroundTints = new WeakHashMap<>();
    public static final WeakHashMap<View, ColorStateList> defaultTextColors = new WeakHashMap<>();
    public static final WeakHashMap<View, ColorStateList> defaultIconTints = new WeakHashMap<>();
    public static final WeakHashMap<View, int[]> buttonInsets = new WeakHashMap<>();
    public static final WeakHashMap<View, Boolean> iconOnlyButtons = new WeakHashMap<>();
    public static final WeakHashMap<View, Boolean> contentObservers = new WeakHashMap<>();
    public static final WeakHashMap<View, Boolean> checkedStates = new WeakHashMap<>();
    public static final WeakHashMap<View, int[]> contentDescriptions = new WeakHashMap<>();
    /**
     * Integer.MIN_VALUE matches no mode, so the first setAppearance call is never skipped as a
     * repeat.
     */
    public static int appearance = Integer.MIN_VALUE;
    public static int version = 3495;
    // Android accessibility info carrier, stored per view by setA11y.
    public static final WeakHashMap<View, A11yInfo> a11yInfos = new WeakHashMap<>();
    public static final Map<View, Boolean> hasLabel = new WeakHashMap<>();
    public static final Map<View, PopupWindow> popovers = new IdentityHashMap<>();
    public static String appMenuText = null;
    public static volatile boolean eventsEnabled = false;
    /**
     * Weak-keyed set: a dirty view drops out once nothing else references it.
     */
    public static final Set<View> dirtyViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final WeakHashMap contextMenus = new WeakHashMap<>();

    public static final class A11yInfo {
        public String hint = "";
        public int role = 0;
        public String actionLabel = "";

        public A11yInfo() {}
    }

    /** [0] alpha, [1..2] translation, [3] frame present, [4..7] frame relative to the
     * root in dp, [8] color present, [9] color as unsigned value. */
    public static double[] readDisplayed(View view) {
        double[] out = new double[10];
        float density = view.getResources().getDisplayMetrics().density;
        if (density <= 0.0F) density = 1.0F;
        out[0] = view.getAlpha();
        out[1] = view.getTranslationX() / density;
        out[2] = view.getTranslationY() / density;
        View root = view.isAttachedToWindow() ? rootViewOf(view) : null;
        if (root != null) {
            int[] loc = new int[2];
            int[] rootLoc = new int[2];
            root.getLocationInWindow(rootLoc);
            double x;
            double y;
            // The frame is taken from the parent's position plus the layout offset, less the
            // parent's scroll, so the view's own translation is left out; it is reported
            // separately in [1..2].
            if (view != root && view.getParent() instanceof View parent) {
                parent.getLocationInWindow(loc);
                x = loc[0] + view.getLeft() - parent.getScrollX();
                y = loc[1] + view.getTop() - parent.getScrollY();
            } else {
                view.getLocationInWindow(loc);
                x = loc[0];
                y = loc[1];
            }
            out[3] = 1.0;
            double d = density;
            out[4] = (x - rootLoc[0]) / d;
            out[5] = (y - rootLoc[1]) / d;
            out[6] = view.getWidth() / d;
            out[7] = view.getHeight() / d;
        }
        Integer color = backgroundColorOf(view);
        if (color != null) {
            out[8] = 1.0;
            // The mask reports the ARGB int as unsigned, e.g. opaque black -16777216 becomes
            // 4278190080.
            out[9] = color.intValue() & 0xffffffffL;
        }
        return out;
    }

    /** [0..4] accessibility node data (API 30+), [5] text, [6] numeric value,
     * [7] checked, [8] enabled, [9] shown, [10] view key. */
    public static String[] readNative(View view) {
        String[] out = new String[11];
        if (view == null) return out;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                var info = NodeInfo.wrap(view.createAccessibilityNodeInfo());
                CharSequence text = info.getContentText();
                CharSequence state = info.getStateText();
                out[2] = text != null ? text.toString() : null;
                out[3] = state != null ? state.toString() : null;
                out[4] = info.getIdentifier();
                out[1] = Integer.toString(accessibilityRoleCode(info));
                out[0] = "1";
            }
        } catch (Throwable e) {
            // If any accessibility read fails, all of slots 0..4 are cleared so no partial node
            // data is returned.
            for (int n = 0; n <= 4; n++) out[n] = null;
            Log.w("day", "readNative a11y (best-effort)", e);
        }
        try {
            // A TextInputLayout reports its inner text field, or itself if there is none.
            View field = view instanceof TextInputLayout ? textFieldOf(view) : view;
            if (field == null) field = view;
            if (field instanceof EditText text) {
                // Secure text is never copied out; the text slot stays null.
                if (!isSecureText(text)) out[5] = text.getText().toString();
            } else if (field instanceof CompoundButton cb) {
                out[7] = cb.isChecked() ? "1" : "0";
            } else if (field instanceof MaterialButton button && checkedStates.containsKey(field)) {
                out[5] = button.getText().toString();
                out[7] = button.isCheckable() && button.isChecked() ? "1" : "0";
            } else if (field instanceof TextView tv) {
                out[5] = tv.getText().toString();
            } else if (field instanceof SliderView slider) {
                out[6] = Double.toString(slider.getValue());
            } else if (field instanceof DayProgressBar) {
                ProgressBar bar = (DayProgressBar) field;
                // Only a determinate bar with max 1000 reports a fraction, e.g. progress 250 gives
                // 0.25.
                if (!bar.isIndeterminate() && bar.getMax() == 1000) {
                    out[6] = Double.toString(bar.getProgress() / 1000.0);
                }
            } else if (DayPicker.isPicker(field)) {
                out[5] = DayPicker.readValue(field);
            }
            // Enabled requires both the wrapper and the inner field to be enabled.
            out[8] = view.isEnabled() && field.isEnabled() ? "1" : "0";
            out[9] = view.isShown() ? "1" : "0";
            out[10] = viewKey(view);
        } catch (Throwable e) {
            Log.w("day", "readNative (best-effort)", e);
        }
        return out;
    }

    public static boolean reduceMotion() {
        if (ctx == null) return false;
        try {
            // Animations are treated as disabled only when the animator scale is exactly 0. A
            // missing setting defaults to 1, and a read failure counts as no reduced motion.
            if (Settings.Global.getFloat(ctx.getContentResolver(), "animator_duration_scale", 1.0F) == 0.0F) {
                return true;
            }
        } catch (RuntimeException e) {}
        return false;
    }

    public static void releaseContextMenu(View view) {
        if (contextMenus.containsKey(view)) installContextMenu(view, null);
    }

    public static void removeChild(View view) {
        // Pinned host views are never detached here.
        if (view instanceof DayHostView hostView && hostView.pinned) return;
        // Any touch in progress is cancelled before the view is detached.
        TouchUtil.cancelTouch(view);
        var host = (CollectionHost) CollectionHost.hosts.get(view);
        if (host != null) {
            host.removeChild(view);
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null && parent.getParent() instanceof AdapterHost adapterHost) {
            adapterHost.removeItem(view);
            return;
        }
        if (parent != null) parent.removeView(view);
    }

    public static void reorderNavSuite(View host, String key) {
        if (host instanceof AdapterHost h) h.setOrder(key);
    }

    public static void requestFrame(long handle) {
        Choreographer.FrameCallback cb = frameTimeNanos -> {
            // Each callback removes its own entry before running. If the handle was dropped from
            // the map first, or another posted callback for the same handle already ran,
            // nativeDoFrame is not called.
            if (getFrameCallbacks().remove(Long.valueOf(handle)) != null) nativeDoFrame(handle, frameTimeNanos);
        };
        frameCallbacks.put(handle, cb);
        Choreographer.getInstance().postFrameCallback(cb);
    }

    public static void resetSurface(View view) {
        // Only animator slot 3 is cancelled; the frame animation in slot 2 is left alone.
        cancelAnimator(view, 3);
        if (view instanceof ShapeLayout sl) sl.reset();
        view.setBackground(null);
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(false);
    }

    public static void resizePopover(View content, int w, int h) {
        var window = popovers.get(content);
        if (window != null) window.update(w, h);
    }

    /** Resolve [name] as an absolute path, a local file: URI, a drawable resource
     * (also without a "__light"/"__bold" suffix) or an asset. */
    public static Drawable loadDrawable(Context context, String name) {
        if (name == null || name.isEmpty()) return null;
        String path;
        if (new File(name).isAbsolute()) {
            path = name;
        } else if (name.startsWith("file:")) {
            Uri uri = Uri.parse(name);
            String authority = uri.getAuthority();
            // Only file: URIs with an empty or "localhost" authority are accepted, and their path
            // must be absolute.
            if (authority != null && !authority.isEmpty() && !"localhost".equals(authority)) return null;
            path = uri.getPath();
            if (path == null || !new File(path).isAbsolute()) return null;
        } else {
            path = null;
        }
        if (path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) return context.getResources().getDrawable(id, context.getTheme());
        String[] suffixes = {"__light", "__bold"};
        for (int n = 0; n < 2; n++) {
            String suffix = suffixes[n];
            // If a "__light" or "__bold" name has no resource, the base name's result is returned.
            // The asset named with the suffix is then never tried. A name that is only the suffix
            // skips this step.
            if (name.endsWith(suffix)) {
                String base = name.substring(0, name.length() - suffix.length());
                if (!base.isEmpty()) return loadDrawable(context, base);
            }
        }
        try {
            try (InputStream stream = context.getAssets().open(name)) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (Exception e) {}
        return null;
    }

    /** Map a node's widget class to Day's accessibility role code. */
    public static int accessibilityRoleCode(NodeInfo info) {
        // The heading check runs before the class check, so a heading button reports 5, not 1.
        if (info.isHeading()) return 5;
        CharSequence className = info.getClassName();
        if (className == null) return 0;
        switch (className.toString()) {
            case "android.widget.ToggleButton":
            case "android.widget.CheckBox":
            case "android.widget.CompoundButton":
            case "android.widget.Switch":
                return 2;
            case "android.widget.SeekBar":
                return 3;
            case "android.widget.ProgressBar":
                return 7;
            case "android.widget.EditText":
            case "android.widget.MultiAutoCompleteTextView":
            case "android.widget.AutoCompleteTextView":
                return 4;
            case "android.widget.ImageView":
                return 6;
            case "android.widget.Button":
                return 1;
            default:
                return 0;
        }
    }

    public static void scrollToRect(View viewNode, int x, int y, int w, int h, boolean animated) {
        mainHandler.post(new Runnable() {
            public int attempts = 0;
            @Override public void run() {
                // Retry until the scroller has been laid out.
                int vSize = viewNode instanceof ScrollView ? viewNode.getHeight() : viewNode.getWidth();
                // After 10 retries the scroll runs even if the size is still 0.
                if (vSize == 0 && attempts++ < 10) {
                    mainHandler.post(this);
                    return;
                }
                if (viewNode instanceof ScrollView sv) {
                    int scrollY = sv.getScrollY();
                    int viewH = sv.getHeight();
                    int target = y;
                    // Bring the whole rect into view, not just its origin.
                    if (y + h > scrollY + viewH) {
                        scrollY = y + h - viewH;
                    }
                    // The target is the smaller of the rect's top and the offset that shows its
                    // bottom. Example: y=900, h=200, viewport 600, scroll 0 gives 500. If the rect
                    // is taller than the viewport, its top wins. An already visible rect keeps the
                    // current scroll.
                    if (target >= scrollY) target = scrollY;
                    if (animated) sv.smoothScrollTo(0, target);
                    else sv.scrollTo(0, target);
                } else if (viewNode instanceof HorizontalScrollView hsv) {
                    int scrollX = hsv.getScrollX();
                    int viewW = hsv.getWidth();
                    int target = x;
                    // Bring the whole rect into view, not just its origin.
                    if (x + w > scrollX + viewW) {
                        scrollX = x + w - viewW;
                    }
                    if (target >= scrollX) target = scrollX;
                    if (animated) hsv.smoothScrollTo(target, 0);
                    else hsv.scrollTo(target, 0);
                }
            }
        });
    }

    public static void setA11y(View view, String label, String hint, String state, String actionLabel, int role,
            int flags, boolean hide, int selected) {
        try {
            // A negative value leaves the selection untouched.
            if (selected >= 0) view.setSelected(selected == 1);
            boolean hasLabelText = label != null && !label.isEmpty();
            // This marker stops setButtonContent from replacing an explicit label with the button
            // text.
            if (hasLabelText) hasLabel.put(view, Boolean.TRUE);
            else hasLabel.remove(view);
            boolean hasState = state != null && !state.isEmpty();
            if (hasState && Build.VERSION.SDK_INT >= 30) {
                view.setStateDescription(state);
                if (hasLabelText) view.setContentDescription(label);
            } else if (hasState) {
                // No state description before API 30: fold it into the content description.
                view.setContentDescription(hasLabelText ? label + ", " + state : state);
            } else if (hasLabelText) {
                view.setContentDescription(label);
            }
            if (hide) view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            boolean hasHint = hint != null && !hint.isEmpty();
            boolean hasAction = actionLabel != null && !actionLabel.isEmpty();
            if (hasHint || hasAction || role != 0) {
                var info = a11yInfos.get(view);
                // The delegate is installed once per view and wraps any delegate already set.
                // Empty hint or action and role 0 leave earlier values in place.
                if (info == null) {
                    info = new A11yInfo();
                    a11yInfos.put(view, info);
                    ViewSupport.setAccessibilityDelegate(view,
                            new A11yDelegate(ViewSupport.getAccessibilityDelegate(view)));
                }
                if (hasHint) info.hint = hint;
                if (hasAction) info.actionLabel = actionLabel;
                if (role != 0) info.role = role;
            }
        } catch (Throwable e) {
            Log.w("day", "setA11y (best-effort)", e);
        }
    }

    public static void setAppBack(boolean enabled) {
        var callback = backCallback;
        if (callback != null) callback.setEnabled(enabled);
    }

    public static void setAppMenu(String text) {
        appMenuText = text;
        // The text is stored even without an Activity; only the menu refresh needs one.
        if (ctx instanceof Activity activity) activity.invalidateOptionsMenu();
    }

    public static void setAppearance(int mode) {
        if (!canSetAppearance()) return;
        if (ctx == null) return;
        if (mode == appearance) return;
        // Mode 0 is light, 1 dark and 2 follows the system. The system is only asked to switch for
        // mode 2 or when the requested darkness differs from the current one. Otherwise the mode
        // is only recorded.
        if (mode == 2 || (mode == 1) != isDarkMode()) {
            appearance = mode;
            var uim = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (uim != null) {
                int nightMode = UiModeManager.MODE_NIGHT_AUTO;
                if (mode == 0) nightMode = UiModeManager.MODE_NIGHT_NO;
                else if (mode == 1) nightMode = UiModeManager.MODE_NIGHT_YES;
                // Listeners are told before the night mode changes, since the change can recreate
                // the activity.
                DayActivity.onAppearanceChanging();
                uim.setApplicationNightMode(nightMode);
            }
        } else {
            appearance = mode;
        }
    }

    public static void setButtonContent(View view, String text, String icon, boolean iconOnly) {
        if (!(view instanceof MaterialButton button)) return;
        Drawable drawable = loadDrawable(view.getContext(), icon);
        button.setIcon(drawable);
        // Sizes are in dp, e.g. at density 2.75 the icon is 55 px and the padding 16 px.
        button.setIconSize((int) (view.getResources().getDisplayMetrics().density * 20.0F));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(iconOnly ? 0 : (int) (view.getResources().getDisplayMetrics().density * 6.0F));
        // Text is cleared only when the icon actually loaded, so a missing icon falls back to
        // showing the text.
        button.setText(iconOnly && drawable != null ? "" : text);
        if (!hasLabel.containsKey(button)) button.setContentDescription(text);
        // A tooltip is shown only on buttons that really display just an icon.
        setTooltip(button, !iconOnly || drawable == null ? null : text);
        if (iconOnly && drawable != null) iconOnlyButtons.put(button, Boolean.TRUE);
        else iconOnlyButtons.remove(button);
        refreshButton(button);
    }

    public static void setButtonMenu(View view, long fnId) {
        // Holds the currently shown menu so a new click replaces it.
        PopupMenu[] shown = {null};
        view.setOnClickListener(clicked -> {
            PopupMenu previous = shown[0];
            // The open menu is dismissed before the next one is built, so at most one is shown.
            if (previous != null) previous.dismiss();
            String spec = nativeButtonMenu(fnId);
            if (spec == null || spec.isEmpty() || !clicked.isAttachedToWindow()) return;
            PopupMenu menu = new PopupMenu(clicked.getContext(), clicked, Gravity.START);
            fillMenu(menu.getMenu(), spec);
            // A spec that yields no items shows nothing and leaves shown[0] empty.
            if (menu.getMenu().size() == 0) return;
            shown[0] = menu;
            menu.setOnDismissListener(dismissed -> {
                // The identity check stops a late dismissal of a replaced menu from clearing the
                // newer one.
                if (shown[0] == dismissed) shown[0] = null;
            });
            menu.show();
        });
    }

    public static void setButtonSelected(View view, boolean selected) {
        checkedStates.put(view, selected);
        view.setSelected(selected);
        // Deselecting a button that was never checkable does not make it checkable.
        if (view instanceof MaterialButton button && (selected || button.isCheckable())) {
            button.setCheckable(true);
            button.setChecked(selected);
        }
    }

    public static void setButtonStyle(View view, int style, int background, int foreground) {
        if (!(view instanceof MaterialButton button)) return;
        int[] insets = buttonInsets.get(button);
        // Styles 4 and 5 are compact: zero minimum width and 12dp side padding. Other styles
        // restore the saved values: min width, minimum width, then left and right padding.
        if (style != 4 && style != 5) {
            if (insets != null) {
                button.setMinWidth(insets[0]);
                button.setMinimumWidth(insets[1]);
                button.setPadding(insets[2], button.getPaddingTop(), insets[3], button.getPaddingBottom());
            }
        } else {
            float density = ctx.getResources().getDisplayMetrics().density;
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            int pad = (int) (density * 12.0F);
            button.setPadding(pad, button.getPaddingTop(), pad, button.getPaddingBottom());
        }
        if (style == 5) {
            // Borrow the text colors of a button built with the style attribute.
            MaterialButton reference = new MaterialButton(ctx, null, StyleAttrs.textButtonStyle);
            // Style 5 has a transparent background and takes its colors from a reference
            // text-style button. It is also recorded in contentObservers.
            button.setBackgroundTintList(ColorStateList.valueOf(0));
            button.setTextColor(reference.getTextColors());
            button.setIconTint(reference.getIconTint());
            contentObservers.put(button, Boolean.TRUE);
            refreshButton(button);
            return;
        }
        contentObservers.remove(button);
        // Styles other than 3 and 5 restore the captured default colors. These are null if none
        // were captured.
        if (style != 3) {
            button.setTextColor(defaultTextColors.get(button));
            button.setIconTint(defaultIconTints.get(button));
            button.setBackgroundTintList(defaultBackgroundTints.get(button));
            return;
        }
        button.setBackgroundTintList(ColorStateList.valueOf(background));
        button.setTextColor(foreground);
        button.setIconTint(ColorStateList.valueOf(foreground));
    }

    public static void setCanvasOps(View view, double[] ops, String text, double[] extra) {
        ((DayCanvasView) view).setOps(ops, text, extra);
    }

    public static void setContextMenu(View view, String spec) {
        // A null or empty spec passes null, which removes the menu.
        installContextMenu(view, spec != null && !spec.isEmpty() ? ((x, y) -> spec) : null);
    }

    public static void setContextMenuFn(View view, long fnId) {
        installContextMenu(view, (x, y) -> nativeContextMenu(fnId, x, y));
    }

    public static void setDeferSystemGestures(boolean defer) {
        hideSystemBars = defer;
        applyActivitySystemBars();
    }

    public static void setDocumentTabKeys(View view, String keys) {
        // The nearest AdapterHost ancestor takes the keys; with none, nothing happens.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof AdapterHost host) {
                host.setTabKeys(keys);
                return;
            }
        }
    }

    public static void setDragAxis(View view, int axis) {
        dragStateOf(view).axis = axis;
    }

    public static void setEnabled(View view, boolean enabled) {
        // Touches are cancelled before disabling, so an active gesture does not continue on a
        // disabled view.
        if (!enabled) TouchUtil.cancelTouch(view);
        view.setEnabled(enabled);
    }

    public static void setFrame(View view, int x, int y, int w, int h, int[] anim, float[] params) {
        if (view instanceof DayHostView hostView && hostView.pinned) return;
        View parent = (ViewGroup) view.getParent();
        // Collection and adapter hosts lay out their own children.
        if (parent != null && parent.getParent() instanceof CollectionHost) return;
        if (parent != null && parent.getParent() instanceof AdapterHost) return;
        // Only ShapeLayout parents are positioned here; other parents lay out their own children.
        if (!(parent instanceof ShapeLayout layout)) return;
        cancelAnimator(view, 2);
        int[] from = layout.frameOf(view);
        // A view with no recorded frame jumps straight to the target, since there is no start to
        // interpolate from.
        if (hasAnimation(anim) && from != null) {
            animate(view, 2, anim, params, fraction -> {
                // The step is skipped once the view has moved to another parent. Sizes are clamped
                // at 0, since easing can overshoot below 0.
                if (view.getParent() != layout) return;
                layout.setChildFrame(view, Math.round(lerp(from[0], x, fraction)),
                        Math.round(lerp(from[1], y, fraction)),
                        Math.max(0, Math.round(lerp(from[2], w, fraction))),
                        Math.max(0, Math.round(lerp(from[3], h, fraction))));
            }, () -> {
                // The last step sets the exact target, so no rounding error remains.
                if (view.getParent() == layout) layout.setChildFrame(view, x, y, w, h);
            });
            return;
        }
        layout.setChildFrame(view, x, y, w, h);
    }

    public static void setHitSlop(View v, int l, int t, int r, int b) {
        // All-zero insets remove the entry instead of storing one.
        if (l == 0 && t == 0 && r == 0 && b == 0) {
            contentDescriptions.remove(v);
            return;
        }
        var had = contentDescriptions.containsKey(v);
        contentDescriptions.put(v, new int[] {l, t, r, b});
        installTouchDelegate(v);
        // The attach listener is added only the first time, so repeat calls do not stack
        // listeners. It rebuilds the delegate whenever the view is reattached.
        if (!had) {
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { setupTouchDelegate(v); }
                @Override public void onViewDetachedFromWindow(View v) {}
            });
        }
    }
}
