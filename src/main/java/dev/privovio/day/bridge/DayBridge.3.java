package dev.privovio.day.bridge;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import com.google.android.material.textfield.TextInputLayout;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import unnamed.AdapterHost;
import unnamed.ControlView;
import unnamed.DayHostView;
import unnamed.KeyboardHelper;
import unnamed.ob0;
import unnamed.u30;

/**
 * Android side of the Day bridge: creates and updates views for the handles Day
 * works with, and reports user events back to Day through nativeOnEvent.
 */
public final class DayBridge extends DayRuntime {

    public static final WeakHashMap animatorsByView = new WeakHashMap<>();

    // Typefaces resolved per family name, including the fallback for unknown names.
    public static final Map<String, Typeface> clipViews = new HashMap<>();

    // Views with a key listener installed by enableKeys.
    public static final Set<View> activeViews = Collections.newSetFromMap(new WeakHashMap<>());

    // Pinch detector per view.
    public static final WeakHashMap<View, ScaleGestureDetector> pinchDetectors = new WeakHashMap<>();

    // Rotation tracker per view.
    public static final WeakHashMap<View, RotationGesture> clickTargets = new WeakHashMap<>();

    // The last activity this bridge was attached to; displayInfo prefers it over ctx.
    public static WeakReference<Activity> activityRef = new WeakReference<>(null);

    // Live modal dialogs by their presentation handle, so dismissPresent can take one down.
    public static final HashMap<Long, Dialog> dialogs = new HashMap<>();

    // Per request code entries cleared when a presented activity is dismissed.
    public static final HashMap pendingPickerTargets = new HashMap<>();
    public static final HashMap pendingPickerTags = new HashMap<>();
    // <presentation handle, request code> of a presented activity.
    public static final HashMap<Long, Integer> pendingCallbacks = new HashMap<>();

    // Open popovers, keyed by their anchor view so they can be closed later.
    public static final Map<View, PopupWindow> popovers = new IdentityHashMap<>();
    // When set, closeWindow reports the close to Day.
    public static volatile boolean eventsEnabled = false;

    public static final HashMap activityHandles2 = new HashMap<>();

    public static final WeakHashMap fontFallbacks = new WeakHashMap<>();

    /** Piecewise-linear interpolation over evenly spaced samples. */
    public static final class ArrayInterpolator implements TimeInterpolator {
        public final float[] kf;

        public ArrayInterpolator(float[] kf) {
            this.kf = kf;
        }

        @Override
        public float getInterpolation(float x) {
            // Needs at least one sample: an empty array fails on the index of kf[0].
            int n = kf.length - 1;
            if (x <= 0) return kf[0];
            if (x >= 1) return kf[n];
            // Worked example: kf = {0, 0.5, 1} and x = 0.75 give n = 2, f = 1.5, i = 1, j = 2, so
            // the result is 0.5 + (1 - 0.5) * 0.5 = 0.75.
            float f = x * n;
            int i = (int) f;
            // The clamp keeps j in range if x * n rounds up to n for an x just below 1; with a
            // single sample it also keeps j at 0, so the result is always kf[0].
            int j = Math.min(i + 1, n);
            return kf[i] + (kf[j] - kf[i]) * (f - i);
        }
    }

    /** Gesture state of a view: which gestures are enabled, with their handles. */
    public static final class GestureState {
        public long pressTime;
        public float lastX;
        public float lastY;
        public boolean touchActive;
        public boolean clickEnabled;
        public boolean armed;
        public boolean longPressEnabled;
        public boolean doubleTapEnabled;
        public boolean attachWatch;
        public boolean consumed2;
        public long armedId;
        public long downTime;
        public long lastMoveTime;
        public long doubleTapEventId;
        public long flingEventId;
        public long lastEventTime;
        public int pointerId;
        public GestureDetector detector;
        public GestureListener listener;
        public VelocityTracker velocityTracker;
        public float downX;
        public float downY;
        public float moveX;
        public float moveY;
        public boolean pressed;
        public boolean moved;
        public boolean dragging;
        public boolean longPressFired;
        public boolean cancelled;
        public boolean flinging;
        public final int[] location = new int[2];
        public final SparseArray pointers = new SparseArray<>();
    }

    public static final class TextFieldState {
        public int count;
        public boolean applied;
        public boolean checked2;
        public boolean checked;
        public boolean suppressEvents;
        public int height;
        public int defaultInputType;

        public TextFieldState() {}
    }

    /** Close the popover anchored on the given view, without firing its dismiss listener. */
    public static void closePopover(View anchor) {
        // The popover is removed from the map first, and its listener is cleared before dismiss,
        // so this close does not run the dismiss listener.
        PopupWindow window = popovers.remove(anchor);
        if (window != null) {
            window.setOnDismissListener(null);
            window.dismiss();
        }
    }

    /**
     * Finish a secondary window's DayWindowActivity, marking the close as requested,
     * and report it to Day when events are enabled.
     */
    public static void closeWindow(long id) {
        DayWindowActivity win = (DayWindowActivity) DayWindowActivity.instances.get(id);
        if (win != null) {
            // The flag is set before finish(), so the activity can tell this close from one the
            // user started.
            win.programmaticClose = true;
            win.finish();
            if (eventsEnabled) nativeOnEvent(id, 20 /* CLOSE */, 0, null);
        }
    }

    /** Dismiss a full-screen cover. */
    public static void coverDismiss(View cover) {
        ((DayHostView) cover).dismiss();
    }

    /**
     * Present a cover container: paint its background (the given color, or the theme
     * background when none is given and none is set yet) and show it.
     */
    public static void coverPresent(View cover, int color, boolean hasColor, boolean animated) {
        final DayHostView host = (DayHostView) cover;
        if (hasColor) {
            host.setBackgroundColor(color);
        } else if (!host.backgroundSet) {
            TypedValue typedValue = new TypedValue();
            // White is used when the theme does not resolve colorBackground.
            host.setBackgroundColor(ctx.getTheme().resolveAttribute(
                    android.R.attr.colorBackground, typedValue, true) ? typedValue.data : Color.WHITE);
        }
        host.present(animated);
    }

    /** Set whether a cover can be dismissed by the user. */
    public static void coverSetDismissDisabled(View cover, boolean disabled) {
        ((DayHostView) cover).setDismissDisabled(disabled);
    }

    /**
     * Fills a menu from rows separated by newlines, fields by tabs: "-" starts a new
     * group, "S" opens a submenu, "E" closes it, anything else is an item
     * (type, id, enabled, checked state, title). Clicking an item reports its id to Day.
     */
    public static void populateMenu(final Menu menu, String jsonString) {
        if (jsonString == null || jsonString.isEmpty()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            // Draw dividers between the groups.
            menu.setGroupDividerEnabled(true);
        }
        java.util.List<Menu> stack = new java.util.ArrayList<>();
        stack.add(menu);
        // Single-element arrays serve as mutable counters. The order keeps counting across groups
        // and submenus, so rows come out in input order.
        int[] order = { 0 };
        int[] group = { 0 };
        for (String row : jsonString.split("\n")) {
            if (row.isEmpty()) continue;
            // The limit of 5 keeps any tabs inside the title as part of the title.
            String[] c = row.split("\t", 5);
            if (c.length < 1) continue;
            String type = c[0];
            Menu top = stack.get(stack.size() - 1);
            if (type.equals("-")) {
                // Rows after a "-" land in the next group id; the divider drawn between groups
                // needs API 28.
                group[0]++;
                continue;
            }
            if (type.equals("S")) {
                String title = c.length > 4 ? c[4] : "";
                // Submenus nest one level only; a deeper one reuses the current submenu.
                if (top instanceof SubMenu) {
                    // The current submenu is pushed again so that the matching "E" pops only that
                    // entry and the stack stays balanced.
                    stack.add(top);
                } else {
                    stack.add(top.addSubMenu(group[0], Menu.NONE, order[0]++, title));
                }
            } else if (type.equals("E")) {
                // A stray "E" never pops the root menu.
                if (stack.size() > 1) stack.remove(stack.size() - 1);
            } else {
                // The clicked item reports this id to Day, not the MenuItem's own id.
                long id = c.length > 1 ? parseLongSafe(c[1]) : 0;
                // Only "1" enables an item; a missing field leaves it disabled.
                boolean enabled = c.length > 2 && c[2].equals("1");
                // "-1" or a missing field means the item is not checkable. "1" means it is
                // checked, and any other value means checkable but unchecked.
                String state = c.length > 3 ? c[3] : "-1";
                String title = c.length > 4 ? c[4] : "";
                MenuItem item = top.add(group[0], Menu.NONE, order[0]++, title);
                item.setEnabled(enabled);
                if (!state.equals("-1")) {
                    item.setCheckable(true);
                    item.setChecked(state.equals("1"));
                }
                final long itemId = id;
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override public boolean onMenuItemClick(MenuItem clicked) {
                        nativeOnEvent(itemId, 13 /* Action */, 0.0, "");
                        return true;
                    }
                });
            }
        }
    }

    /** True when the view reacts to input: clickable, focusable or an input widget. */
    public static boolean isInteractive(View v) {
        return v.isClickable() || v.isLongClickable() || v.isFocusable()
            || v instanceof EditText || v instanceof CompoundButton
            || v instanceof AbsSeekBar || v instanceof ControlView
            || v instanceof AdapterView;
    }

    /** Dismiss a modal dialog, or drop the entries of a presented activity and finish it. */
    public static void dismissPresent(long id) {
        // A handle may be a dialog, a presented activity, or neither; each map is checked on its
        // own, and an unknown id does nothing.
        Dialog d = dialogs.remove(id);
        if (d != null) {
            d.dismiss();
        }
        Integer requestCodeBox = pendingCallbacks.remove(id);
        if (requestCodeBox != null) {
            int requestCode = requestCodeBox;
            pendingPickerTargets.remove(Integer.valueOf(requestCode));
            pendingPickerTags.remove(Integer.valueOf(requestCode));
            // finishActivity is only possible when ctx is an Activity; otherwise the entries are
            // still dropped.
            if (ctx instanceof Activity) {
                ((Activity) ctx).finishActivity(requestCode);
            }
        }
    }

    /**
     * The default display as one tab-separated line: id, name, density, then width,
     * height, left and top inset, and the size inside the insets, all in dp.
     * Returns null when there is no context or window manager, or on failure.
     */
    public static String displayInfo() {
        try {
            // The attached activity is preferred, with ctx as the fallback; null is returned only
            // when both are gone.
            Context context = activityRef.get();
            if (context == null) {
                context = ctx;
            }
            if (context == null) {
                return null;
            }
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return null;
            }
            Display display = wm.getDefaultDisplay();
            float density = context.getResources().getDisplayMetrics().density;
            int width;
            int height;
            int left;
            int top;
            int right;
            int bottom;
            if (Build.VERSION.SDK_INT >= 30) {
                WindowMetrics metrics = wm.getMaximumWindowMetrics();
                Rect bounds = metrics.getBounds();
                // Insets are taken ignoring visibility, so hidden system bars and the cutout still
                // count as insets.
                Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                width = bounds.width();
                height = bounds.height();
                left = insets.left;
                top = insets.top;
                right = insets.right;
                bottom = insets.bottom;
            } else {
                DisplayMetrics real = new DisplayMetrics();
                DisplayMetrics usable = new DisplayMetrics();
                display.getRealMetrics(real);
                display.getMetrics(usable);
                width = real.widthPixels;
                height = real.heightPixels;
                // Before API 30 the top inset is the status bar dimen (0 when that resource is
                // absent), and the left inset is always 0.
                int statusBarId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                top = statusBarId > 0 ? context.getResources().getDimensionPixelSize(statusBarId) : 0;
                // Whatever the usable area lacks on the right and bottom counts as inset.
                right = width - usable.widthPixels;
                bottom = height - usable.heightPixels;
                left = 0;
            }
            String name = display.getName();
            return new StringBuilder().append(display.getDisplayId()).append("\t")
                    .append(name == null ? "" : name.replace('\t', ' ')).append("\t").append(density).append("\t")
                    .append(width / density).append("\t").append(height / density).append("\t")
                    .append(left / density).append("\t").append(top / density).append("\t")
                    .append(Math.max(0, width - left - right) / density).append("\t")
                    .append(Math.max(0, height - top - bottom) / density).toString();
        } catch (Throwable e) {
            Log.e("Day", "displayInfo failed", e);
            return null;
        }
    }

    /** Paint a view's fill color: through its own shape first, then a gradient background. */
    public static void applySurfaceColor(View v, int color) {
        // The ShapeLayout path counts only when setFillColor reports that it took the color;
        // otherwise the background drawable is tried.
        if (v instanceof ShapeLayout && ((ShapeLayout) v).setFillColor(color, true)) {
            return;
        }
        Drawable bg = v.getBackground();
        if (bg instanceof GradientDrawable) {
            ((GradientDrawable) bg).setColor(color);
            return;
        }
        // Otherwise give the view a surface in that color.
        setSurface(v, color, true, 0f, false);
    }

    public static void enableGesture(View v, long id, boolean longPress) {
        GestureState st = stateOf(v);
        if (longPress) {
            // A long press stores its handle in downTime; a click stores it in armedId.
            st.armed = true;
            st.downTime = id;
        } else {
            st.clickEnabled = true;
            st.armedId = id;
        }
        attachGestureState(v, st);
    }

    /** Report hover enter, move and exit with the pointer position. */
    public static void enableHover(final View v, final long h) {
        v.setOnHoverListener(new View.OnHoverListener() {
            float lx, ly;
            // lx and ly start at 0, so an exit without an earlier enter or move reports 0,0. Hover
            // actions other than these three are not consumed.
            @Override public boolean onHover(View target, MotionEvent e) {
                float x = e.getX(), y = e.getY();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        lx = x; ly = y;
                        sendStringEvent(h, 20 /* ENTER */, x + "," + y + ",0,0");
                        return true;
                    case MotionEvent.ACTION_HOVER_MOVE:
                        lx = x; ly = y;
                        sendStringEvent(h, 21 /* MOVE */, x + "," + y + ",0,0");
                        return true;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        // The exit reports the last known position.
                        sendStringEvent(h, 22 /* EXIT */, lx + "," + ly + ",0,0");
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Make a view focusable and forward its focus changes and key events to Day.
     */
    public static void enableKeys(View v, final long h) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setOnFocusChangeListener((f, has) -> {
            if (!has) {
                // Day hears of the focus loss before the FOCUS event with value 0.
                DayCanvasView.onFocusLost(h);
            }
            nativeOnEvent(h, 16 /* KEY.FOCUS */, has ? 1.0 : 0.0, null);
        });
        v.setOnKeyListener((kview, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Key releases are always handled.
                return DayCanvasView.onKey(h, keyCode, event);
            }
            // Key presses only while the view holds focus.
            if (kview.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN) {
                return DayCanvasView.onKey(h, keyCode, event);
            }
            return false;
        });
        // The view is held weakly in activeViews, so it does not outlive its window because of
        // this set.
        activeViews.add(v);
        updateTouchListener(v);
    }

    /**
     * Pan gesture: a ShapeLayout keeps the handle itself; any other view forwards its
     * generic motion events.
     */
    public static void enablePan(View v, final long h) {
        // A ShapeLayout takes the handle itself, and no generic motion listener is installed on
        // it.
        if (v instanceof ShapeLayout) {
            ((ShapeLayout) v).nativeHandle = h;
            return;
        }
        v.setOnGenericMotionListener((gv, e) -> dispatchScrollEvent(gv, h, e));
    }

    /** Pinch gesture (ScaleGestureDetector); disables quick/stylus scale so a tap or scroll isn't stolen. */
    public static void enablePinch(View v, final long h) {
        // There is one detector per view; a second call keeps the first handle, and its h is
        // ignored.
        if (pinchDetectors.containsKey(v)) return;
        final ScaleGestureDetector det = new ScaleGestureDetector(
            v.getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                float span0;
                float lastScale;

                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // The scale is relative to the span at the start of the gesture: a 200 px
                    // start span and a 300 px current span give 1.5. With a zero start span the
                    // last scale, initially 1, is repeated.
                    if (span0 > 0f) lastScale = d.getCurrentSpan() / span0;
                    sendStringEvent(h, 17 /* PINCH CHANGE */,
                                      d.getFocusX() + "," + d.getFocusY() + "," + lastScale + ",0");
                    return true;
                }
                @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                    span0 = d.getCurrentSpan();
                    lastScale = 1f;
                    sendStringEvent(h, 16 /* PINCH BEGIN */,
                                      d.getFocusX() + "," + d.getFocusY() + ",1,0");
                    return true;
                }
                @Override public void onScaleEnd(ScaleGestureDetector d) {
                    // The end event repeats the last reported scale.
                    sendStringEvent(h, 18 /* PINCH END */,
                                      d.getFocusX() + "," + d.getFocusY() + "," + lastScale + ",0");
                }
            });
        det.setQuickScaleEnabled(false);
        det.setStylusScaleEnabled(false);
        pinchDetectors.put(v, det);
        v.setClickable(true);
        updateTouchListener(v);
    }

    /** Enable the recognizer of the given kind (4, 5, 6 or 8); other kinds are ignored. */
    public static void enableRecognizer(View v, long h, int id) {
        GestureState st = stateOf(v);
        switch (id) {
            case 4:
                // Kind 4 first calls removeAttachedView on the view before enabling the gesture.
                removeAttachedView(v);
                st.longPressEnabled = true;
                st.lastMoveTime = h;
                break;
            case 5:
                st.doubleTapEnabled = true;
                st.doubleTapEventId = h;
                break;
            case 6:
                st.attachWatch = true;
                st.flingEventId = h;
                break;
            case 8:
                st.consumed2 = true;
                st.lastEventTime = h;
                break;
            // An unknown kind returns without attaching any gesture state.
            default:
                return;
        }
        attachGestureState(v, st);
    }

    /** Rotate gesture (two-finger rotation), tracked by a RotationGesture per view. */
    public static void enableRotate(View v, long h) {
        // As with pinch, only the first handle for a view is kept.
        if (clickTargets.containsKey(v)) return;
        clickTargets.put(v, new RotationGesture(h));
        v.setClickable(true);
        updateTouchListener(v);
    }

    /**
     * Look up a font resource for a family name, lower-cased with other characters
     * turned into '_' (and an 'r' prefix unless it starts with a letter). Returns null
     * when there is none; found fonts are cached.
     */
    public static Typeface loadFont(String name) {
        // The cache is keyed by the raw name, so "Open Sans" and "open_sans" are separate entries.
        // After androidResolveFont has cached the fallback, this returns Typeface.DEFAULT for an
        // unknown name instead of null.
        Typeface already = clipViews.get(name);
        if (already != null) {
            return already;
        }
        StringBuilder resName = new StringBuilder();
        // Only ASCII A-Z are lower-cased; any other character, including non-ASCII letters,
        // becomes '_'. For example "Open Sans" gives "open_sans", and "3D" gives "r3d".
        for (char c : name.toCharArray()) {
            if (c >= 'A' && c <= 'Z') {
                c = (char)(c + 32);
            }
            if (!((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_')) {
                c = '_';
            }
            resName.append(c);
        }
        if (resName.length() == 0 || (resName.charAt(0) < 'a' || resName.charAt(0) > 'z')) {
            resName.insert(0, 'r');
        }
        Typeface face = null;
        // Resources.getFont needs API 26; on older releases every name comes back null.
        if (Build.VERSION.SDK_INT >= 26) {
            int resId = ctx.getResources().getIdentifier(resName.toString(), "font", ctx.getPackageName());
            if (resId != 0) {
                try {
                    face = ctx.getResources().getFont(resId);
                } catch (Exception ignored) {
                }
            }
        }
        // A miss is not cached here, so the resource lookup repeats on the next call.
        if (face != null) {
            clipViews.put(name, face);
        }
        return face;
    }

    public static void applyActivation(View v, boolean on) {
        v.setActivated(on);
        v.setBackgroundColor(on ? u30.e(v, ob0.n, 0x33888888) : Color.TRANSPARENT);
    }

    /**
     * Focus a view (showing the keyboard for an EditText), or drop its focus: a view
     * that is no text editor just clears focus, an editor or WebView goes through
     * KeyboardHelper.
     */
    public static void focusView(View v, boolean focused) {
        if (v instanceof TextInputLayout) {
            // For a TextInputLayout, focus acts on its inner text field.
            v = textFieldOf(v);
        }
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused) {
            // The keyboard is shown only when focus was actually granted, and only for an
            // EditText.
            if (v.requestFocus()) {
                if (v instanceof EditText && imm != null) {
                    imm.showSoftInput(v, 0);
                }
            }
        } else {
            if (v.hasFocus()) {
                // Views that are not text editors just clear focus; editors and WebViews keep
                // focus here and go through KeyboardHelper.
                if (!(v.onCheckIsTextEditor() || v instanceof WebView)) {
                    v.clearFocus();
                    return;
                }
                KeyboardHelper.dismiss(v);
            }
        }
    }

    /** Bring a secondary window's task to the front. */
    public static void focusWindow(long id) {
        DayWindowActivity win = (DayWindowActivity) DayWindowActivity.instances.get(id);
        if (win != null) {
            ActivityManager am = (ActivityManager) win.getSystemService(Context.ACTIVITY_SERVICE);
            // Nothing happens if the window id is unknown or there is no ActivityManager.
            if (am != null) am.moveTaskToFront(win.getTaskId(), 0);
        }
    }

    public static void focusNavSearch(View view) {
        if (view instanceof BridgeView) {
            ((BridgeView) view).focusSearchField();
        }
    }

    public static void documentNavChrome(View host, boolean titled) {
        if (host instanceof AdapterHost) {
            ((AdapterHost) host).showChrome(titled);
        }
    }

    public static void documentNavSuite(View host, String title, String searchPlaceholder, boolean show) {
        if (host instanceof AdapterHost) {
            ((AdapterHost) host).showSuite(title, searchPlaceholder, show);
        }
    }

    /** Resolve a font family, falling back to the system font (with one warning per name). */
    public static Typeface androidResolveFont(String name) {
        Typeface face = loadFont(name);
        if (face == null) {
            Log.w("DayBridge", "unknown font family \"" + name
                + "\" \u2014 falling back to the system font (is the file in the project's fonts/ directory?)");
            face = Typeface.DEFAULT;
            clipViews.put(name, face);   // cache the fallback: one warning per name
        }
        return face;
    }
}
