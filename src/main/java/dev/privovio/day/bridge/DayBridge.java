/*
 * Creates Android widgets for native handles (buttons, labels, lists, trees, scroll views, text
 * fields, sliders, menus, dialogs, popovers) and turns their listeners into nativeOnEvent calls.
 * Each call carries an integer kind, and often a payload joined with commas, tabs, U+001E or
 * U+001F. Per-view state lives in static weak-keyed maps and sets, such as gesture state,
 * long-press menus, pinch detectors, rotation trackers, hit slop and running animators, so entries
 * go away with their views. updateTouchListener reads these tables to decide whether a view needs
 * the shared touch listener, so any code that adds or removes an entry calls it afterwards.
 * Touches flow from that listener through onGestureTouch, handleTouch and the detectors to
 * sendStringEvent, while dispatchGestureTouch follows window-level events to end armed presses.
 * Per-window flags (activeIds, dirtyViews, activityHandles) are keyed by window handle, with 0 for
 * the main activity.
 */
package dev.privovio.day.bridge;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.service.chooser.ChooserAction;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Choreographer;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SubMenu;
import android.view.TouchDelegate;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import androidx.activity.ComponentActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.slider.Slider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import dev.privovio.day.piece.picker.DayPicker;
import org.xmlpull.v1.XmlPullParser;
import unnamed.AdapterHost;
import unnamed.DayHostView;
import unnamed.KeyboardHelper;
import unnamed.NavHostLayout;
import unnamed.TouchUtil;




// Static glue between Android views, touch events and the native side.

/**
 * Android side of the Day bridge: creates and updates views for the handles Day
 * works with, and reports user events back to Day through nativeOnEvent.
 */
public final class DayBridge extends DayRuntime {

    /** {@link TimeInterpolator} driving values through a normalized keyframe array. */
    public static final class ArrayInterpolator implements TimeInterpolator {
        /**
         * Keyframe values sampled at evenly spaced times: index 0 belongs to t = 0 and the last
         * index to t = 1. startValueAnimator only builds one when there are at least two keys, so
         * there is always a segment to interpolate.
         */
        public final float[] keys;

        public ArrayInterpolator(float[] keys) {
            this.keys = keys;
        }

        @Override
        public float getInterpolation(float t) {
            final int last = keys.length - 1;
            // Times outside 0..1 pin to the end keys, so a caller passing an overshooting t never
            // indexes past the array.
            if (t <= 0f) return keys[0];
            if (t >= 1f) return keys[last];
            // Maps t onto the key index range. With 5 keys (last = 4) and t = 0.3, x = 1.2, i = 1
            // and frac = 0.2, so the result is keys[1] + 0.2 × (keys[2] − keys[1]).
            final float x = t * last;
            final int i = (int) x;
            final float frac = x - i;
            return keys[i] + (keys[Math.min(i + 1, last)] - keys[i]) * frac;
        }
    }

    /** Receives animation progress values. */
    public interface ProgressListener {
        /**
         * Called on each animation frame with the interpolated fraction. The animator runs from 0
         * to 1, but keyframes from an ArrayInterpolator can push the value outside that range, so
         * listeners that need a bounded value clamp it themselves (setOpacity and
         * animateSurfaceFill do).
         */
        void onProgress(float value);
    }



    /**
     * Produces the long-press menu spec for a touch point. setLongPressMenu calls it with the last
     * touch coordinates kept in ContextMenuState; a null or empty result shows no menu.
     */
    public interface ValueFormatter {
        String format(float x, float y);
    }

    /**
     * Long-press menu of one view: the formatter that builds its spec, the popup currently shown
     * (null when none), and the last touch point. The shared touch listener updates that point on
     * each event and zeroes it on up or cancel.
     */
    public static final class ContextMenuState {
        public final ValueFormatter formatter;
        public PopupMenu menu;
        public float anchorX;
        public float anchorY;

        public ContextMenuState(ValueFormatter formatter) {
            this.formatter = formatter;
        }
    }

    /**
     * Holder for makeList's rows; the constructor only accepts a ShapeLayout, which is what
     * onCreateViewHolder creates.
     */
    public static final class BridgeViewHolder extends RecyclerView.ViewHolder {
        public BridgeViewHolder(ShapeLayout v) { super(v); }
    }

    /**
     * When set, isMotionReduced reports true whatever the system animator scale is.
     */
    public static boolean debugLogging;
    /**
     * Back callback created by registerBackCallback. It starts disabled, setAppBack switches it,
     * and nativeBack checks it before dispatching a back press.
     */
    public static OnBackPressedCallback appBackListener;
    /**
     * Set by the first readDeepLinkScheme call. After that the cached deepLinkScheme is returned
     * as is, even when the scan found nothing.
     */
    public static boolean initialized;
    public static String currentLabel;
    public static boolean suspended;
    public static boolean active;
    /**
     * View that last claimed the touch stream through updateParentIntercept. pendingFocusView
     * holds the down time of that stream.
     */
    public static WeakReference<View> touchOwnerRef;
    /**
     * Down time of the stream claimed by touchOwnerRef; isOwnedTouchDown compares events against
     * it.
     */
    public static long pendingFocusView;
    public static String lastText;
    /**
     * View whose unconsumed touches the shared touch listener clamps through dispatchTouch.
     * OverflowTouchDelegate sets it around each forwarded event and clears it again.
     */
    public static View focusedView;
    public static final Map namedEntries = new HashMap<>();
    /**
     * Running animators per view in four slots: 0 opacity (setOpacity), 1 transform
     * (setTransform), 2 frame (setFrame), 3 surface fill (animateSurfaceFill, resetSurface,
     * setSurfaceGradient).
     */
    public static final WeakHashMap<View, ValueAnimator[]> animatorsByView = new WeakHashMap<>();
    public static final Map registry = new HashMap<>();
    public static final Map viewExtras = new WeakHashMap<>();
    public static final WeakHashMap viewTags = new WeakHashMap<>();
    public static final WeakHashMap viewData = new WeakHashMap<>();
    public static final WeakHashMap viewProps = new WeakHashMap<>();
    public static final WeakHashMap viewMeta = new WeakHashMap<>();
    public static final WeakHashMap viewBindings = new WeakHashMap<>();
    public static final WeakHashMap viewAttachments = new WeakHashMap<>();
    /**
     * Views made key-focusable by enableKeys. A primary touch down focuses them, and membership
     * alone keeps the shared touch listener installed.
     */
    public static final Set<View> activeViews = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Pinch detector per view from enablePinch; its presence makes the shared listener claim
     * two-finger streams.
     */
    public static final WeakHashMap<View, ScaleGestureDetector> pinchDetectors = new WeakHashMap<>();
    /**
     * RotationTracker per view from enableRotate; hasScaleOrFling treats it like a pinch detector.
     */
    public static final WeakHashMap<View, RotationTracker> clickTargets = new WeakHashMap<>();
    /**
     * GestureState per view, created on demand by stateOf and read by the shared touch listener,
     * notifyScroll and dispatchGestureTouch.
     */
    public static final WeakHashMap<View, GestureState> touchStates = new WeakHashMap<>();
    public static final Set trackedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final WeakHashMap subtreeDepths = new WeakHashMap<>();
    public static final WeakHashMap viewHandlers = new WeakHashMap<>();
    public static final WeakHashMap viewRecords = new WeakHashMap<>();
    public static final WeakHashMap viewEntries = new WeakHashMap<>();
    public static final WeakHashMap rootViews = new WeakHashMap<>();
    /**
     * Root view mapped to the BridgeView currently showing that root's window toolbar. Values are
     * weak, and getBridgeView drops entries whose BridgeView was collected.
     */
    public static final WeakHashMap<View, WeakReference<BridgeView>> toolbarOwners = new WeakHashMap<>();
    public static final WeakHashMap viewSettings = new WeakHashMap<>();
    public static int lastValue = Integer.MIN_VALUE;
    /**
     * Main activity held weakly; findActivity resolves window handle 0 through it, so it can yield
     * null after that activity is gone.
     */
    public static WeakReference<Activity> activityRef = new WeakReference<>(null);
    public static final Set pendingKeys = new HashSet<>();
    public static final Set seenKeys = new HashSet<>();
    public static final Map lookup = new HashMap<>();
    public static final Set markedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final HashMap cache = new HashMap<>();
    public static boolean ready = false;
    /**
     * Request code for the next file picker launch; launchFilePicker takes the current value and
     * increments it.
     */
    public static int nextRequestCode = 3495;
    /**
     * Request code mapped to a one-element array holding the window handle that asked for the
     * picker.
     */
    public static final HashMap<Integer, long[]> pendingPickerTargets = new HashMap<>();
    /**
     * Request code mapped to the local file path of a save request; open requests have no entry.
     */
    public static final HashMap<Integer, String> pendingPickerTags = new HashMap<>();
    /**
     * Window handle mapped to its picker's request code, so dismissPresent can find and finish a
     * picker by handle.
     */
    public static final HashMap<Long, Integer> pendingCallbacks = new HashMap<>();
    public static final ConcurrentHashMap sharedEntries = new ConcurrentHashMap<>();
    public static final Set watchedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Map viewValues = new WeakHashMap<>();
    public static final Map identityEntries = new IdentityHashMap<>();
    /**
     * Tooltip text per view as last set by setTooltip2, kept so the tooltip can be put back after
     * a long-press menu is removed.
     */
    public static final Map<View, String> accessibilityLabels = new WeakHashMap<>();
    public static final Set flaggedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static String pendingText = null;
    /**
     * Gate for the global events on handle 0 (animator scale, recreate, config, hover, pointer
     * type, window mode); nothing is sent for them while false.
     */
    public static volatile boolean eventsEnabled = false;
    public static final HashMap entries = new HashMap<>();
    public static final WeakHashMap viewListeners = new WeakHashMap<>();
    public static final Set registeredViews = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Views that setLongPressMenu gave a click listener only to pass taps to an ancestor. When the
     * menu goes, only those listeners are removed again.
     */
    public static final Set<View> dirtyViews2 = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Views whose click listener configureGestures installed. Only these lose their click listener
     * when a drag is enabled or clearClickListener runs.
     */
    public static final Set<View> clickListenerSet = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Long-press menu state per view; a key here makes updateTouchListener keep the shared
     * listener so the anchor point stays current.
     */
    public static final WeakHashMap<View, ContextMenuState> contextMenus = new WeakHashMap<>();

    // Calls into the native core.
    public static native void nativeOnEvent(long handle, int kind, double value, String text);
    public static native boolean nativeHandlesKeys(long handle);
    public static native boolean nativeHandlesText(long handle);
    /**
     * List callbacks used by makeList's adapter and DayListView: row count, binding a row into a
     * recycled cell, row kind, the header row of a position, selection, delete and move checks,
     * and viewport reports.
     */
    public static native int nativeListLen(long list);
    public static native void nativeListBind(long list, int row, View cell);
    public static native void nativeListBindPinned(long list, int row, View cell);
    public static native void nativeListRecycle(long list, View cell);
    public static native int nativeListRowKind(long list, int row);
    public static native int nativeListHeaderOf(long list, int row);
    public static native boolean nativeListIsSelected(long list, int row);
    public static native boolean nativeListCanDelete(long list, int row);
    public static native boolean nativeListCanDrop(long list, int from, int to);
    public static native boolean nativeListDelete(long list, int row);
    public static native boolean nativeListMove(long list, int from, int to);
    public static native void nativeListViewport(long list, int first, int last, int remaining);
    public static native void nativeListReaderScroll(long list);
    /**
     * Called by the Choreographer callback that requestFrame posts, with the frame time in
     * nanoseconds.
     */
    public static native void nativeDoFrame(long handle, long frameTimeNanos);
    /**
     * Runs the native work scheduled by postMain or postMainDelayed for that handle.
     */
    public static native void nativeRunPosted(long handle);
    public static native void nativePopoverDismissed(long handle);
    /**
     * Returns the populateMenu spec for a button menu, built by native at click time.
     */
    public static native String nativeButtonMenu(long fn);
    public static native String nativeContextMenu(long fn, float x, float y);

    /** Sends a kind-11 event with a string payload. */
    public static void sendStringEvent(long handle, int subKind, String text) {
        // The sub-kind travels in the numeric value slot, so kind stays 11 and native code tells,
        // for example, pinch begin (16) from pinch end (18) by value.
        nativeOnEvent(handle, 11, subKind, text);
    }

    /** True when the flag is set or motion is reduced. */
    public static boolean isMotionReduced() {
        return debugLogging || reduceMotion();
    }

    /** True iff this event belongs to the down the current touch owner claimed. */
    public static boolean isOwnedTouchDown(android.view.MotionEvent e) {
        // Every event of one touch stream carries the down time of its ACTION_DOWN, so a matching
        // down time identifies the claimed stream. dispatchGestureTouch uses this so that a view
        // moving on screen during that stream keeps its armed press.
        Reference<View> r = touchOwnerRef;
        return r != null && r.get() != null && e.getDownTime() == pendingFocusView;
    }

    /** The view's touch-area extensions, with the side entries swapped in RTL. */
    public static int[] getAdjustedInsets(View v) {
        // Hit slop is stored as [top, left, bottom, right] (setHitSlop's order). The returned
        // array is [top, left side, right side, bottom] on screen, with the stored left and right
        // acting as start and end. Example: stored {5, 10, 0, 20} gives {5, 10, 20, 0} in LTR and
        // {5, 20, 10, 0} in RTL.
        int[] i = contentDescriptions.get(v);
        // No slop: four zeros, so isPointInsideInsets tests the plain bounds.
        if (i == null) return new int[4];
        boolean rtl = v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        return new int[]{i[0], rtl ? i[3] : i[1], rtl ? i[1] : i[3], i[2]};
    }

    /** True when the shown view or one of its descendants is an active BridgeView. */
    public static boolean hasActiveBridgeChild(View v) {
        // Hidden subtrees are skipped entirely, since isShown is false when the view or any
        // ancestor is not visible. nativeBack runs this on the decor view to decide whether an
        // in-app back target exists.
        if (!v.isShown()) return false;
        if (v instanceof BridgeView && ((BridgeView) v).isActive()) return true;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                // Depth-first; the walk stops at the first active BridgeView found.
                if (hasActiveBridgeChild(vg.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Starts a keyframed 0..1 animation in slot {@code prop} of the view, replacing the
     *  previous one there. */
    public static void startValueAnimator(View v, int prop, int[] dur, float[] keyframes,
                                 ProgressListener cb, Runnable done) {
        // Cancelling first clears the slot. The old listener's cancelled flag then keeps its done
        // runnable from running, so only the newest animation's end action fires.
        cancelAnimator(v, prop);
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        // Timing layout: [0] duration in ms, [1] start delay in ms, [2] repeat count (negative
        // repeats forever), [3] non-zero reverses on each repeat. Negative durations and delays
        // are floored at 0.
        anim.setDuration(Math.max(0, dur[0]));
        anim.setStartDelay(Math.max(0, dur[1]));
        anim.setRepeatCount(dur[2] < 0 ? ValueAnimator.INFINITE : dur[2]);
        anim.setRepeatMode(dur[3] != 0 ? ValueAnimator.REVERSE : ValueAnimator.RESTART);
        // Fewer than two keyframes cannot describe a curve, so a linear ramp is used.
        anim.setInterpolator(keyframes != null && keyframes.length >= 2
                ? new ArrayInterpolator(keyframes) : new LinearInterpolator());
        // One listener handles both per-frame updates and lifecycle; it also ends the animation
        // once its view has left the window.
        ViewAnimationListener l = new ViewAnimationListener(v, prop, cb, done);
        anim.addUpdateListener(l);
        anim.addListener(l);
        ValueAnimator[] byProp = animatorsByView.get(v);
        // The four-slot array is created lazily on first use; prop must be 0..3.
        if (byProp == null) { byProp = new ValueAnimator[4]; animatorsByView.put(v, byProp); }
        byProp[prop] = anim;
        anim.start();
    }

    /**
     * Exposes a11yInfos to ForwardingAccessibilityDelegate, which reads each view's hint, action
     * label and role from it.
     */
    public static WeakHashMap getRootWindows() {
        return a11yInfos;
    }

    /** Updates ViewParent intercept for a touch owner. */
    public static void updateParentIntercept(View v, MotionEvent e, boolean intercept) {
        // Claiming records the owner and its down time. A release is ignored unless v is the
        // current owner, so one view's up cannot free another view's claim.
        if (intercept) { touchOwnerRef = new WeakReference<>(v); pendingFocusView = e.getDownTime(); }
        else { Reference<View> r = touchOwnerRef; if (r == null || r.get() != v) return; touchOwnerRef = null; }
        // Every ancestor up to the root is told, so scroll containers at any depth stop
        // intercepting while the claim holds and resume after the release.
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            p.requestDisallowInterceptTouchEvent(intercept);
        }
    }

    /** Nearest ancestor AdapterHost, or null. */
    public static AdapterHost findDayParent(View v) {
        // The walk starts at the parent, so v itself is never returned.
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            if (p instanceof AdapterHost) return (AdapterHost) p;
        }
        return null;
    }

    /** Backing long-press map (keyed by view). */
    public static WeakHashMap getLongPressStates() {
        return contextMenus;
    }

    /** Reports a mostly horizontal scroll as a kind-19 event. */
    public static boolean dispatchScrollEvent(View host, long wid, MotionEvent motion) {
        // Only generic ACTION_SCROLL events qualify; a vertical-dominant or tied wheel motion
        // returns false and is left to normal scroll handling.
        if (motion.getActionMasked() != MotionEvent.ACTION_SCROLL) return false;
        float axisX = motion.getAxisValue(MotionEvent.AXIS_HSCROLL);
        float axisY = motion.getAxisValue(MotionEvent.AXIS_VSCROLL);
        if (Math.abs(axisX) <= Math.abs(axisY)) return false;
        float densityScale = host.getResources().getDisplayMetrics().density;
        // Axis values are scaled by 40 dp: at density 2.5, an axis value of 1 becomes 100 px.
        float scale = densityScale * 40f;
        // Payload "x,y,dx,dy" with the pointer position in the host's space, sent as kind 11 with
        // sub-kind 19.
        sendStringEvent(wid, 19, motion.getX() + "," + motion.getY() + "," + (axisX * scale) + "," + (axisY * scale));
        return true;
    }

    /** Resolve the theme's primary text colour. */
    public static int resolveTextColorPrimary() {
        TypedValue tv = new TypedValue();
        // When the attribute points at a resource (a colour or colour state list), that resource's
        // colour is read; otherwise the inline value in data is used. An unresolved attribute
        // gives opaque black.
        if (ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true)) {
            return tv.resourceId != 0 ? ctx.getColor(tv.resourceId) : tv.data;
        }
        return 0xFF000000;
    }

    /** The shared frame-callback table. */
    public static Map getViewStates() {
        // Exposes frameCallbacks; requestFrame's callback removes its own entry through this
        // accessor before calling native.
        return frameCallbacks;
    }

    /** Creates an ImageView with the scale type for the given mode. */
    public static ImageView createScaledImageView(int sizeHint) {
        ImageView iv = new ImageView(ctx);
        // Size hint 2 stretches to the bounds, 1 crops to fill, anything else fits inside with the
        // aspect ratio kept.
        switch (sizeHint) {
            case 2: iv.setScaleType(ImageView.ScaleType.FIT_XY); break;
            case 1: iv.setScaleType(ImageView.ScaleType.CENTER_CROP); break;
            default: iv.setScaleType(ImageView.ScaleType.FIT_CENTER); break;
        }
        return iv;
    }

    /** The BridgeView registered for the view; a cleared entry is dropped. */
    public static BridgeView getBridgeView(View v) {
        WeakReference<BridgeView> r = toolbarOwners.get(v);
        BridgeView sv = r == null ? null : r.get();
        // A reference whose BridgeView was collected is removed here, so callers see the root as
        // unowned from then on.
        if (sv == null && r != null) toolbarOwners.remove(v);
        return sv;
    }

    /** The view itself when it is a BridgeView, else its nearest BridgeView ancestor, or null. */
    public static BridgeView findBridgeView(View v) {
        // The walk includes v and stops at the first parent that is not a View, the view root.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (p instanceof BridgeView) return (BridgeView) p;
        }
        return null;
    }

    /** Set of views with focusable cursors. */
    public static Set getFocusableSet() {
        return activeViews;
    }

    /** Hit-test coordinates against the view's bounds widened by its touch insets. */
    public static boolean isPointInsideInsets(View v, float x, float y) {
        int[] insets = getAdjustedInsets(v);
        // Example: with width 100 and insets {0, 10, 20, 0}, any x from −10 up to but not
        // including 120 counts as inside.
        return x >= -insets[1] && x < v.getWidth() + insets[2]
                && y >= -insets[0] && y < v.getHeight() + insets[3];
    }

    /** Feeds the event, in screen coordinates, to the state's velocity tracker, restarting it on reset. */
    public static void trackVelocity(GestureState d, MotionEvent e, boolean reset) {
        // recycleTracker returns null, so the first assignment drops the old tracker before a
        // fresh one is obtained for the new gesture.
        if (reset) { d.velocityTracker = recycleTracker(d.velocityTracker); d.velocityTracker = VelocityTracker.obtain(); }
        // Without a reset and with no tracker (cancel or a multi-touch up recycles it), movements
        // are ignored until the next down.
        if (d.velocityTracker == null) return;
        // A copy is shifted by the raw-minus-local offset so velocities are measured in screen
        // space and stay right while the view itself moves under the finger. The copy is recycled;
        // the caller's event is left unchanged.
        MotionEvent n = MotionEvent.obtain(e);
        n.offsetLocation(e.getRawX() - e.getX(), e.getRawY() - e.getY());
        d.velocityTracker.addMovement(n);
        n.recycle();
    }

    public static WeakHashMap getAnimatorsByView() {
        // Used by ViewAnimationListener to clear its slot when the animation ends.
        return animatorsByView;
    }

    /** Registers a back callback that reports back presses to native. */
    public static void registerBackCallback(ComponentActivity act) {
        // Created disabled, so the dispatcher skips it until setAppBack(true) and the activity's
        // default back handling applies meanwhile.
        appBackListener = new OnBackPressedCallback(false) {
            @Override public void handleOnBackPressed() {
                // Handle 0 with kind 5 marks an app-level back press.
                nativeOnEvent(0L, 5, 0, null);
            }
        };
        act.getOnBackPressedDispatcher().addCallback(appBackListener);
    }

    /** True if a scale detector or click target is attached. */
    public static boolean hasScaleOrFling(View v) {
        // clickTargets holds RotationTrackers, so this is true when a pinch or rotate gesture is
        // attached.
        return pinchDetectors.containsKey(v) || clickTargets.containsKey(v);
    }

    /** The touch-inset map (keyed by view). */
    public static WeakHashMap getInsetsMap() {
        // OverflowTouchDelegate uses this map to find children that have hit slop.
        return contentDescriptions;
    }

    /** Install the long-press popup menu, or remove it when the formatter is null. */
    public static void setLongPressMenu(View v, ValueFormatter formatter) {
        // Any previous menu is removed and its popup closed before the view is reconfigured, so
        // only the newest formatter can show a menu.
        ContextMenuState s = contextMenus.remove(v);
        if (s != null && s.menu != null) s.menu.dismiss();
        if (formatter == null) {
            v.setOnLongClickListener(null);
            v.setLongClickable(false);
            if (Build.VERSION.SDK_INT < 26) {
                // Below API 26 installing a menu took the tooltip off (removeAttachedView), so its
                // saved text is put back once the menu goes.
                if (accessibilityLabels.containsKey(v)) setTooltip2(v, accessibilityLabels.get(v));
            }
            // Only the pass-through click listener this method added is removed; a click listener
            // set elsewhere stays in place.
            if (dirtyViews2.remove(v)) { v.setOnClickListener(null); v.setClickable(false); setSelectableForeground(v, false); }
            // With the menu gone, the view may no longer need the shared touch listener.
            updateTouchListener(v);
            return;
        }
        s = new ContextMenuState(formatter);
        // Below API 26 a tooltip owns the long click, so it is detached before the menu takes
        // over.
        removeAttachedView(v);
        contextMenus.put(v, s);
        updateTouchListener(v);
        // A view without a click listener gets one that forwards taps to the nearest ancestor with
        // a listener, plus a ripple foreground. The view is recorded in dirtyViews2 so that
        // listener can be removed with the menu.
        if (!v.hasOnClickListeners()) { dirtyViews2.add(v); v.setOnClickListener(c -> performAncestorClick(c)); setSelectableForeground(v, true); }
        final ContextMenuState fs = s;
        v.setOnLongClickListener(c -> {
            // A menu still showing from an earlier long press is closed first.
            if (fs.menu != null) fs.menu.dismiss();
            String payload = fs.formatter.format(fs.anchorX, fs.anchorY);
            // The formatter may call native code, so the state is checked again afterwards: the
            // menu may have been replaced or the view detached in the meantime.
            if (contextMenus.get(c) != fs || !c.isAttachedToWindow()) return true;
            // No spec means no menu, and the long click still counts as handled.
            if (payload == null || payload.isEmpty()) return true;
            PopupMenu m = new PopupMenu(c.getContext(), c);
            populateMenu(m.getMenu(), payload);
            // A spec with no item rows, only group separators for example, shows nothing.
            if (m.getMenu().size() == 0) return true;
            fs.menu = m;
            m.setOnDismissListener(d -> {
                // Only the current popup clears the field, so a late dismiss of an older popup
                // cannot forget the one on screen.
                if (fs.menu == d) fs.menu = null;
            });
            m.show();
            return true;
        });
    }

    /** True when the view or one of its ancestors is in subtreeDepths. */
    public static boolean hasWatchedAncestor(View v) {
        // Fast path: with no disabled subtrees anywhere the walk is skipped.
        if (subtreeDepths.isEmpty()) return false;
        // Checks v itself first, then each ancestor up to the view root.
        for (Object p = v; p instanceof View; p = ((View) p).getParent()) {
            if (subtreeDepths.containsKey(p)) return true;
        }
        return false;
    }

    /** Sets the view whose unclaimed touches are forwarded to clampTouchToView. */
    public static void setFocusedView(View v) {
        focusedView = v;
    }

    /** Applies the state's gesture flags: click listener, gesture detector and detach hook. */
    public static void configureGestures(View v, GestureState d) {
        // A click without drag uses a plain click listener that ends in notifyScroll. With drag
        // on, handleTouch reports clicks from the up instead, so the listener is removed, but only
        // when this method installed it.
        if (d.clickEnabled && !d.dragEnabled) {
            // Taken out of dirtyViews2 so setLongPressMenu will not later remove this click
            // listener.
            dirtyViews2.remove(v);
            clickListenerSet.add(v);
            v.setOnClickListener(c -> notifyScroll(c));
        } else if (d.dragEnabled && clickListenerSet.remove(v)) { v.setOnClickListener(null); }
        // A clickable view's own onTouchEvent consumes the down, so the rest of the stream keeps
        // reaching it even when the touch listener returns false.
        if (d.dragEnabled || d.longPressEnabled || d.doubleTapEnabled || d.pointersEnabled) v.setClickable(true);
        if (d.longPressEnabled || d.doubleTapEnabled) {
            // The detector is created once per state and kept; later calls only switch long press
            // and double tap on or off. It runs on mainHandler when that is set, else on a new
            // main-looper handler.
            if (d.detector == null) {
                d.listener = new TapListener(v, d);
                d.detector = new GestureDetector(v.getContext(), d.listener, mainHandler != null ? mainHandler : new Handler(Looper.getMainLooper()));
            }
            d.detector.setIsLongpressEnabled(d.longPressEnabled);
            // A null listener turns double-tap detection off.
            d.detector.setOnDoubleTapListener(d.doubleTapEnabled ? d.listener : null);
        }
        // The detach hook is added once per state. It ends an armed press when the view leaves the
        // window, so native code gets the press end (sub-kind 7) even though no up arrives.
        if (d.pressEnabled && !d.detachListenerAdded) {
            d.detachListenerAdded = true;
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attachedView) {}
                @Override
                public void onViewDetachedFromWindow(View detachedView) { onGestureViewDetached(detachedView, d); }
            });
        }
        // Called last, after the state is in touchStates, so the shared listener gets installed.
        updateTouchListener(v);
    }

    public static void unregisterAnimatorObserver(Context c, ContentObserver o) {
        // Null is accepted because registerAnimatorObserver returns null when registration failed.
        if (o == null) return;
        try { c.getContentResolver().unregisterContentObserver(o); }
        catch (RuntimeException e) { Log.w("Day", "animator duration scale observer not unregistered", e); }
    }

    public static void bindRenderer(NavigationView bPost, View anchor) {
        applyNavRowMenu(bPost, anchor);
    }

    /** Gives the child's parent a OverflowTouchDelegate when it has no touch delegate yet. */
    public static void installTouchDelegate(View child) {
        if (!(child.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) child.getParent();
        // A parent keeps any touch delegate it already has. Only a parent without one gets an
        // OverflowTouchDelegate, which then serves every child of that parent that has hit slop.
        if (parent.getTouchDelegate() instanceof OverflowTouchDelegate) return;
        if (parent.getTouchDelegate() != null) return;
        parent.setTouchDelegate(new OverflowTouchDelegate(parent, child));
    }

    /** Installs the shared touch listener when the view needs one, else clears it. */
    public static void updateTouchListener(View v) {
        // The listener is needed only for views with a long-press menu, gesture state, a pinch or
        // rotate detector, or key focus. Otherwise it is removed so the view's normal touch
        // handling runs alone.
        if (!contextMenus.containsKey(v) && !touchStates.containsKey(v)
                && !hasScaleOrFling(v) && !activeViews.contains(v)) {
            v.setOnTouchListener(null);
            return;
        }
        // Per-listener flag: set once a second pointer goes down in the current stream, reset by
        // each first down.
        final boolean[] pointerDown = new boolean[1];
        v.setOnTouchListener((vv, e) -> {
            TouchUtil.track(vv, e);
            int action = e.getActionMasked();
            final boolean lastPointerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            // A primary touch (not a secondary mouse button) on a key-focusable view takes focus,
            // so key events follow the finger.
            if (action == MotionEvent.ACTION_DOWN
                    && activeViews.contains(vv)
                    && !vv.isFocused() && isPrimaryTouch(e)) vv.requestFocus();
            ContextMenuState lp = contextMenus.get(vv);
            // The long-press anchor follows the finger and resets to 0,0 on up or cancel, so a
            // long click with no touch in progress formats its menu at the origin.
            if (lp != null) { lp.anchorX = lastPointerUp ? 0f : e.getX(); lp.anchorY = lastPointerUp ? 0f : e.getY(); }
            if (action == MotionEvent.ACTION_DOWN) pointerDown[0] = false;
            else if (action == MotionEvent.ACTION_POINTER_DOWN) pointerDown[0] = true;
            boolean pressed = false;
            GestureState pd = touchStates.get(vv);
            // Gesture handling runs first; its result decides whether the event counts as
            // consumed.
            if (pd != null && onGestureTouch(vv, pd, e)) {
                pressed = true;
            }
            ScaleGestureDetector pinch = pinchDetectors.get(vv);
            if (pinch != null) pinch.onTouchEvent(e);
            RotationTracker rx = clickTargets.get(vv);
            if (rx != null) rx.onTouchEvent(e);
            // A second finger on a view with pinch or rotate claims the stream, so ancestors stop
            // intercepting while two fingers are down.
            if (action == MotionEvent.ACTION_POINTER_DOWN && (pinch != null || rx != null)) {
                updateParentIntercept(vv, e, true);
            }
            // Any up or cancel releases a claim this view holds; updateParentIntercept ignores the
            // release otherwise.
            if (lastPointerUp) updateParentIntercept(vv, e, false);
            // For an event OverflowTouchDelegate forwarded to this view and not consumed by
            // gestures, the coordinates are clamped or moved away before the view's own
            // onTouchEvent sees them.
            if (focusedView == vv && !pressed) dispatchTouch(vv, e);
            if (pinch != null || rx != null) {
                // Single-finger streams return the gesture result and let the view handle the
                // event as well.
                if (!pointerDown[0]) return pressed;
                // Once a second pointer went down, the view's own handling is cancelled at the end.
                if (lastPointerUp) {
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    vv.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Once a second finger has gone down, every event is consumed, so the view's own
                // click or long press does not react to a pinch or rotation.
                return true;
            }
            return pressed;
        });
    }

    public static void dispatchTouch(View vv, MotionEvent e) { clampTouchToView(vv, e); }

    public static boolean isDescendantOf(View desc, View ancestor) {
        // The walk starts at the parent, so a view is never its own descendant.
        for (ViewParent p = desc.getParent(); p instanceof View; p = p.getParent()) {
            if (p == ancestor) return true;
        }
        return false;
    }

    public static ContentObserver registerAnimatorObserver(Context c) {
        ContentObserver obs = new ContentObserver(mainHandler) {
            @Override public void onChange(boolean selfChange) {
                // Kind 33 on handle 0 reports a change of the animator duration scale setting, the
                // value reduceMotion reads. Changes arriving before events are enabled are
                // dropped.
                if (eventsEnabled) nativeOnEvent(0L, 33, 0.0, "");
            }
        };
        try {
            c.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, obs);
            return obs;
        } catch (RuntimeException e) {
            Log.w("Day", "animator duration scale observer not registered", e);
            return null;
        }
    }

    public static boolean isPointInside(View v, float x, float y) { return isPointInsideInsets(v, x, y); }

    /** True for password-style EditTexts. */
    public static boolean isSecureTextField(EditText et) {
        // The password transformation alone is enough; otherwise the input type decides. Text with
        // the password or web password variation, or numbers with the number password variation,
        // count as secure. readNative uses this to keep such text out of its output.
        if (et.getTransformationMethod() instanceof PasswordTransformationMethod) return true;
        int cls = et.getInputType() & android.text.InputType.TYPE_MASK_CLASS;
        int var = et.getInputType() & android.text.InputType.TYPE_MASK_VARIATION;
        if (cls == android.text.InputType.TYPE_CLASS_TEXT) {
            return var == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                || var == android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        return cls == android.text.InputType.TYPE_CLASS_NUMBER
            && var == android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    /** Notifies native that a recreate is coming. */
    public static void notifyWillRecreate() {
        // Kind 12 with the text "day:will-recreate" on handle 0, sent only when events are
        // enabled.
        if (eventsEnabled) nativeOnEvent(0L, 12, 0f, "day:will-recreate");
    }

    public static void setupTouchDelegate(View root) { installTouchDelegate(root); }

    /** Detach hook of gesture views. */
    public static void onGestureViewDetached(View v, GestureState d) {
        endArmedTouch(v, d);
    }

    // ---- MotionEvent tool type → pointer name ----

    public static String toolTypeName(int toolType) {
        // Eraser counts as stylus; finger and unknown tools count as touch.
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_STYLUS:
            case MotionEvent.TOOL_TYPE_ERASER: return "stylus";
            case MotionEvent.TOOL_TYPE_MOUSE:  return "mouse";
            default: return "touch";
        }
    }

    /** The Activity behind the window handle; 0 = the app's initial activity. */
    public static Activity findActivity(long wid) {
        // Handle 0 is the main activity, held weakly, so this can be null after it is gone; other
        // handles are looked up among the open DayWindowActivity windows.
        if (wid == 0L) return activityRef.get();
        return DayWindowActivity.windows.get(wid);
    }

    /** Launches the picker and stores the pending request; reports kind 10 to native
     *  when there is no Activity context or the launch fails. */
    public static void launchFilePicker(long wid, Intent intent, String savePath) {
        // startActivityForResult needs an Activity, so without one the request is answered at once
        // with kind 10, the kind dialogs also send on cancel.
        if (!(ctx instanceof Activity)) { nativeOnEvent(wid, 10, 0f, null); return; }
        // Both directions are kept: onFilePickerResult looks up by request code, dismissPresent by
        // window handle. A save path marks the request as a save.
        int req = nextRequestCode++;
        pendingPickerTargets.put(req, new long[]{wid});
        pendingCallbacks.put(wid, req);
        if (savePath != null) pendingPickerTags.put(req, savePath);
        try { ((Activity) ctx).startActivityForResult(intent, req); }
        catch (Exception e) { Log.w("Day", "file picker startActivityForResult failed", e);
            // On a failed launch all three entries are rolled back before native gets kind 10.
            pendingPickerTargets.remove(req); pendingCallbacks.remove(wid); pendingPickerTags.remove(req);
            nativeOnEvent(wid, 10, 0f, null); }
    }

    /** Posts a reportWindowMode for the activity's window on the main handler. */
    public static void scheduleWindowRefresh(Activity a) {
        if (!eventsEnabled) return;
        // The window id is read now; the mode itself is measured when the posted runnable runs,
        // and force false means only a changed mode is reported.
        final long wid = getWindowId(a);
        mainHandler.post(new Runnable() {
            @Override public void run() { reportWindowMode(wid, false); }
        });
    }

    /** True when a scale detector or rotation gesture is attached. */
    public static boolean hasOverlay(View v) {
        return hasScaleOrFling(v);
    }

    /** Linear interpolation. */
    public static float lerp(float from, float to, float t) { return from + (to - from) * t; }

    /** Window id of this activity, 0 if it's not a DayWindowActivity. */
    public static long getWindowId(Activity a) {
        if (a instanceof DayWindowActivity) return ((DayWindowActivity) a).windowId;
        return 0L;
    }

    /**
     * Returns systemBarMode for the window: 3 or 0.
     */
    public static int getActivityHandle(Activity activity, long wid) {
        return systemBarMode(activity, wid);
    }

    /** Reports kind 14 with the given value to native. */
    public static void notifyConfigChanged(int windowHandle) {
        // Kind 14 on handle 0 with the given value, sent only when events are enabled.
        if (eventsEnabled) nativeOnEvent(0L, 14, windowHandle, "");
    }

    /** Nearest view, starting at source, that is a host view or a registered root. */
    public static View findRootDayView(View source) {
        View current = source;
        while (current != null) {
            // A DayHostView ends the walk first; otherwise a view in rootViews or one that already
            // has a toolbar owner counts as the root.
            if (current instanceof DayHostView) return current;
            if (rootViews.containsKey(current) || toolbarOwners.containsKey(current)) return current;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return null;
    }

    /** True for an array of at least four entries whose first or second one is positive. */
    public static boolean hasPositivePadding(int[] a) {
        // Serves as the test for a real animation spec: the array is startValueAnimator's timing
        // layout, and zero duration with zero delay means apply at once. Example: {300, 0, 0, 0}
        // animates, {0, 0, 0, 0} does not, and null or short arrays never do.
        return a != null && a.length >= 4
            && (a[0] > 0 || a[1] > 0);
    }

    /** Image view showing the drawable resolved from the source. */
    public static View createImageViewFromSource(String src, int sizeHint) {
        ImageView iv = new ImageView(ctx);
        switch (sizeHint) {
            case 2: iv.setScaleType(ImageView.ScaleType.FIT_XY); break;
            case 1: iv.setScaleType(ImageView.ScaleType.CENTER_CROP); break;
            default: iv.setScaleType(ImageView.ScaleType.FIT_CENTER); break;
        }
        Drawable d = loadDrawable(ctx, src);
        // An unresolved source still yields an empty image view so layout can proceed; the failure
        // is only logged.
        if (d == null) { Log.w("Day", "no drawable or asset resolved for image " + src); return iv;}
        // mutate gives this view its own drawable state, so later tinting does not change other
        // users of the same resource.
        iv.setImageDrawable(d.mutate());
        return iv;
    }



    /**
     * Set by setStatusBarHidden; while true, applySystemBarStyle hides every system bar.
     */
    public static boolean darkMode;
    /**
     * Set by setDeferSystemGestures; while true (and darkMode is false), only the navigation bars
     * are hidden.
     */
    public static boolean hideSystemBars;
    /**
     * Enabled state each view had before setInteractionBlocked disabled it, restored on unblock.
     */
    public static final WeakHashMap gestureStates = new WeakHashMap();
    /**
     * Descendant focusability each ViewGroup had before setInteractionBlocked blocked it.
     */
    public static final WeakHashMap clickables = new WeakHashMap();
    /**
     * Window toolbar spec per root view as last given to setWindowToolbar; an empty string means
     * none.
     */
    public static final WeakHashMap sizedViews = new WeakHashMap();

    public static final class BridgedContextMenu {
        public final ValueFormatter spec;
        public PopupMenu menu;
        public float anchorX;
        public float anchorY;
        public BridgedContextMenu(ValueFormatter spec) {
            this.spec = spec;
        }
    }


    /**
     * Window handles currently in the immersive state (setWindowState 3); systemBarMode and
     * applySystemBarStyle read it.
     */
    public static final Set activeIds = new HashSet();
    /**
     * Views that addChild hands to an AdapterHost through addAdopted instead of add; the mark is
     * consumed by that call.
     */
    public static final Set adoptedViews = Collections.newSetFromMap(new WeakHashMap());
    /**
     * Last reported pointer type ("touch", "mouse" or "stylus"); primaryPointer seeds it on first
     * use.
     */
    public static String primaryPointerType;
    public static int requestBase = 3495;

    public static final Set attachedViews = Collections.newSetFromMap(new WeakHashMap());
    /**
     * Options-menu spec stored by setAppMenu before the activity's menu is invalidated.
     */
    public static String appMenuText = null;
    /**
     * Row menu specs per navigation view from setNavRowMenus, indexed by row; applyNavRowMenu
     * reads them.
     */
    public static final WeakHashMap fontFallbacks = new WeakHashMap();



    /**
     * NavigationView created by makeNavMenu. setNavRefreshing fills refreshLayout and menuList
     * when it wraps the inner list, and findRecyclerContainer prefers menuList afterwards.
     */
    public static final class ContainerView extends NavigationView {
        public SwipeRefreshLayout refreshLayout;
        public ViewGroup menuList;

        public ContainerView(Context context) {
            super(context);
        }
    }

    public static int systemBarMode(Activity activity, long pageId) {
        // Only windows marked immersive can report 3; without root insets, or while the navigation
        // bars are visible, the mode is 0.
        if (!activeIds.contains(pageId)) return 0;

        WindowInsetsCompat decor = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        if (decor == null) return 0;
        if (decor.isVisible(WindowInsetsCompat.Type.navigationBars())) return 0;
        return 3;
    }

    public static void notifyHoverExit() {
        // Kind 25 on handle 0 reports the end of hovering.
        if (eventsEnabled) nativeOnEvent(0, 25, 0, "");
    }

    public static String mimeTypeFromExtension(String extension) {
        // Lower-cased first so "PNG" and "png" map alike; unknown extensions map to the generic
        // binary type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    public static void moveWindowToolbar(View view) {
        try {
            // inside another bridge view: nothing to move
            for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent())
                if (parent instanceof BridgeView) return;

            // The toolbar belongs to the nearest root; a view outside any root has nothing to
            // move.
            View root = findRootDayView(view);
            if (root == null) return;
            BridgeView nowOwner = findBridgeView(view);
            BridgeView priorOwner = getBridgeView(root);
            // The same BridgeView already owns the root: nothing changes.
            if (nowOwner != null && nowOwner == priorOwner) return;

            // The previous owner clears its toolbar and forgets the root, and the ownership entry
            // goes, before any new owner is set up.
            if (priorOwner != null) {
                priorOwner.setWindowToolbar("");
                priorOwner.toolbarRoot = null;
                toolbarOwners.remove(root);
            }

            String rootToolbar = (String) sizedViews.get(root);
            // With a new owner, the root's stored spec moves into that BridgeView and the
            // root-level window menu is cleared, so the actions appear only once.
            if (nowOwner != null) {
                toolbarOwners.put(root, new WeakReference(nowOwner));
                nowOwner.toolbarRoot = new WeakReference(root);
                String specForMe = (String) sizedViews.get(root);
                nowOwner.setWindowToolbar(specForMe != null ? specForMe : "");
                BridgeView.windowMenus.clear(root);
            } else if (rootToolbar != null && !rootToolbar.isEmpty() && !(root instanceof DayHostView)) {
                BridgeView.windowMenus.apply(root, rootToolbar);
            }
        } catch (Throwable error) {
            // Errors are logged and swallowed so a toolbar problem does not abort the view
            // operation that triggered the move.
            Log.e("Day", "window toolbar move failed; continuing", error);
        }
    }

    public static void applySystemBarStyle(Activity activity) {
        // Three cases: darkMode or an immersive window hides every system bar; hideSystemBars
        // alone keeps the status bar and hides navigation; otherwise all bars show. The behavior
        // argument is 2 whenever anything may be hidden and 1 otherwise.
        long pageId = getWindowId(activity);
        boolean immersive = activeIds.contains(pageId);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(),
                activity.getWindow().getDecorView());
        int barColor = WindowInsetsCompat.Type.systemBars();
        int maskColor = WindowInsetsCompat.Type.navigationBars();
        boolean lightIcons = darkMode || hideSystemBars || immersive;
        controller.setSystemBarsBehavior(lightIcons ? 2 : 1);
        if (darkMode || immersive) {
            controller.hide(barColor);
        } else if (hideSystemBars) {
            controller.show(WindowInsetsCompat.Type.statusBars());
            controller.hide(maskColor);
        } else {
            controller.show(barColor);
        }
    }

    public static String mimeTypeForPath(String path) {
        // Uses the text after the last dot, so "a.tar.gz" gives "gz". No dot, or a null path,
        // gives the generic type; "a." yields an empty extension, which also maps to it.
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot >= 0 ? mimeTypeFromExtension(path.substring(dot + 1)) : "application/octet-stream";
    }

    public static void setInteractionBlocked(View view) {
        // Blocking is decided per view from subtreeDepths on the view or any ancestor, then
        // applied down the whole subtree. Originals are saved once, in gestureStates and
        // clickables, so repeated or nested blocks do not overwrite them and unblocking restores
        // the first saved values.
        boolean blocked = hasWatchedAncestor(view);
        if (blocked) {
            // Only interactive views are disabled; the containsKey check keeps the originally
            // saved state.
            if (!gestureStates.containsKey(view) && isInteractive(view)) {
                gestureStates.put(view, view.isEnabled());
                view.setEnabled(false);
            }
        } else {
            // A view this method never disabled has no saved entry and keeps its current state.
            Boolean saved = (Boolean) gestureStates.remove(view);
            if (saved != null) view.setEnabled(saved);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (blocked && !clickables.containsKey(group)) {
                // A blocked group stops focus from reaching any descendant.
                clickables.put(group, group.getDescendantFocusability());
                group.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            } else if (!blocked && clickables.containsKey(group)) {
                group.setDescendantFocusability((Integer) clickables.remove(group));
            }
            // Recurses so descendants are blocked or restored as well, each looking up its own
            // ancestors again.
            for (int i = 0; i < group.getChildCount(); i++) setInteractionBlocked(group.getChildAt(i));
        }
    }

    public static void attachWindowToolbar(BridgeView toolbar) {
        try {
            View root = findRootDayView(toolbar);
            if (root == null) return;
            BridgeView current = getBridgeView(root);
            // With no current owner, a hidden toolbar does not take over a root whose menu
            // windowMenus already shows.
            if (current == null) {
                if (!toolbar.isShown() && BridgeView.windowMenus.applied.containsKey(root)) return;
            } else if (current != toolbar) {
                if (current.isShown() || !toolbar.isShown()) return;
                if (isDescendantOf(toolbar, current)) return;
                current.setWindowToolbar("");
                current.toolbarRoot = null;
            }
            toolbarOwners.put(root, new WeakReference(toolbar));
            toolbar.toolbarRoot = new WeakReference(root);
            // The root's stored spec, if any, moves to the new owner and the root-level menu is
            // cleared.
            String rootSpec = (String) sizedViews.get(root);
            if (rootSpec != null && !rootSpec.isEmpty()) {
                toolbar.setWindowToolbar(rootSpec);
                BridgeView.windowMenus.clear(root);
            }
        } catch (Throwable error) {
            Log.e("Day", "window toolbar setup failed; continuing without it", error);
        }
    }

    public static void tintImage(ImageView image, int tint) {
        // Tint 0 means none, 1 the theme's primary text colour, anything else an ARGB colour. A
        // view in pendingFocusViews (mode 1 at creation) keeps the theme tint even when 0 is set
        // later.
        if (tint == 0 && pendingFocusViews.contains(image)) tint = 1;
        int resolved = tint == 1 ? resolveTextColorPrimary() : tint;
        image.setImageTintList(tint == 0 ? null : ColorStateList.valueOf(resolved));
    }

    public static void detachWindowToolbar(BridgeView toolbar) {
        try {
            // The toolbar forgets its root first. Ownership is removed only if it still owns the
            // root; a non-host root that is attached then shows its stored spec through
            // windowMenus again.
            View root = toolbar.toolbarRoot == null ? null : (View) toolbar.toolbarRoot.get();
            toolbar.toolbarRoot = null;
            if (root == null || getBridgeView(root) != toolbar) return;
            toolbarOwners.remove(root);
            if (!(root instanceof DayHostView)) {
                String rootSpec = (String) sizedViews.get(root);
                if (rootSpec != null && !rootSpec.isEmpty() && root.isAttachedToWindow()) BridgeView.windowMenus.apply(root, rootSpec);
            }
        } catch (Throwable error) {
            Log.e("Day", "window toolbar restore failed; continuing without it", error);
        }
    }

    public static void applyNavRowMenu(NavigationView navigationView, View child) {
        try {
            if (!(child instanceof NavigationMenuItemView)) return;
            MenuItem item = ((NavigationMenuItemView) child).getItemData();
            String[] specs = (String[]) fontFallbacks.get(navigationView);
            if (item == null || specs == null) return;
            // row items are numbered from 0x01000000
            int index = item.getItemId() - 0x01_00_0000;
            // setContextMenu installs the spec as the row's long-press menu, or removes it when
            // the spec is empty.
            if (index >= 0 && index < specs.length) setContextMenu(child, specs[index]);
        } catch (Throwable error) {
            Log.w("day", "nav row menu (best-effort)", error);
        }
    }

    public static List navMenuItems(NavigationView navigationView) {
        // Flattens one level: items of a submenu (such as the header section of populateNavMenu)
        // are listed in place of the submenu item, in menu order.
        List items = new ArrayList();
        Menu menu = navigationView.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.hasSubMenu()) {
                items.add(item);
                continue;
            }
            Menu sub = item.getSubMenu();
            for (int j = 0; j < sub.size(); j++) items.add(sub.getItem(j));
        }
        return items;
    }

    public static void applyButtonIconTint(MaterialButton standard) {
        // Only for buttons that are both in style 5 (contentObservers) and icon-only.
        if (contentObservers.containsKey(standard) && iconOnlyButtons.containsKey(standard)) {
            int onColor = MaterialColors.getColor(standard, com.google.android.material.R.attr.colorOnSurfaceVariant);
            int foreColor = MaterialColors.getColor(standard, com.google.android.material.R.attr.colorOnSurface);
            // Keeps the RGB of colorOnSurface with alpha 0x61 (97 of 255, about 38%) for the
            // disabled icon; enabled icons use colorOnSurfaceVariant.
            int icon = 0x61 << 24 | (foreColor & 0xFF_FF_FF);
            standard.setIconTint(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled},
                    new int[0]}, new int[]{icon, onColor}));
        }
    }

    public static ViewGroup findRecyclerContainer(NavigationView navigationView) {
        // The list that setNavRefreshing moved is preferred; otherwise the first RecyclerView child
        // is used, or null if there is none.
        if (navigationView instanceof ContainerView && ((ContainerView) navigationView).menuList != null)
            return ((ContainerView) navigationView).menuList;

        for (int i = 0; i < navigationView.getChildCount(); i++)
            if (navigationView.getChildAt(i) instanceof RecyclerView) return (ViewGroup) navigationView.getChildAt(i);
        return null;
    }

    public static void setSecureWindow(Activity activity, boolean secure) {
        // Adds or clears window flag 8192 on the activity's window; setWindowSecure and
        // restoreWindowState call this.
        if (secure) activity.getWindow().addFlags(8192);
        else activity.getWindow().clearFlags(8192);
    }

    public static void updatePointerType(int toolType) {
        // Only a change is reported; primaryPointer seeds the current type from the touchscreen
        // feature on first use. The event is kind 11, sub-kind 11, with the type name as text.
        String type = toolTypeName(toolType);
        if (type.equals(primaryPointer())) return;
        primaryPointerType = type;
        sendStringEvent(0, 11, type);
    }

    public static void applyActivitySystemBars() {
        // Casts ctx, so ctx must be an Activity here.
        applySystemBarStyle((Activity) ctx);
    }

    public static void handleHover(MotionEvent event) {
        if (!eventsEnabled) return;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                // Hover enter and move can switch the reported pointer type to mouse or stylus.
                updatePointerType(event.getToolType(0));
                break;
            default:
                break;
        }
    }

    public static BridgeView findToolbarFor(View view) {
        // A registered owner wins. A root whose menu windowMenus shows keeps it (null); otherwise
        // the nearest shown BridgeView ancestor is used, or null.
        BridgeView current = getBridgeView(view);
        if (current != null) return current;

        if (BridgeView.windowMenus.applied.containsKey(view)) return null;

        BridgeView ancestor = findBridgeView(view);
        return ancestor != null && ancestor.isShown() ? ancestor : null;
    }

    public static void dispatchGestureTouch(MotionEvent event) {
        if (!eventsEnabled) return;
        int action = event.getActionMasked();
        // Each new pointer's tool type may change the reported primary pointer.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
            updatePointerType(event.getToolType(event.getActionIndex()));
        // Nothing armed: no per-view work.
        if (gestureViews.isEmpty()) return;

        // offset from the event's local coordinates to screen coordinates
        float dx = event.getRawX() - event.getX(), dy = event.getRawY() - event.getY();

        // Reused screen-origin buffer for every view in the loop.
        int[] origin = new int[2];
        // Iterates a copy because endArmedTouch removes views from gestureViews.
        for (View view : new ArrayList<View>(gestureViews)) {
            GestureState state = touchStates.get(view);
            // Stale entries, whose state is gone or no longer armed, are dropped.
            if (state == null || !state.pressArmed) {
                gestureViews.remove(view);
                continue;
            }

            // A down with a different down time belongs to another gesture, and a detached or
            // hidden view can no longer be pressed; both end the press.
            if ((action == MotionEvent.ACTION_DOWN && event.getDownTime() != state.downTime)
                    || !view.isAttachedToWindow() || !view.isShown()) {
                endArmedTouch(view, state);
                continue;
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                endArmedTouch(view, state);
                continue;
            }
            // Other actions, such as a pointer going down or up, keep the press as it is.
            if (action != MotionEvent.ACTION_MOVE) {
                continue;
            }

            // The first pointer goes from event space to screen space through the raw offset, then
            // into the view's space through its screen origin: raw x 500 with origin 420 gives 80.
            // That point is also the release point reported later.
            view.getLocationOnScreen(origin);
            state.dragStartX = event.getX(0) + dx - origin[0];
            state.dragStartY = event.getY(0) + dy - origin[1];
            // Leaving the widened bounds ends the press.
            if (!isPointInsideInsets(view, state.dragStartX, state.dragStartY)) {
                endArmedTouch(view, state);
                continue;
            }
            // The press survives the move only while this stream is the one claimed through
            // updateParentIntercept.
            if (origin[0] != state.location[0] || origin[1] != state.location[1]) {
                // the view moved on screen
                if (!isOwnedTouchDown(event)) endArmedTouch(view, state);
            }
        }
    }

    public static void addChild(View parent, View child) {
        // Self-managed host views are not placed by this call. BridgeView takes content through
        // addContent and AdapterHost through add or addAdopted; anything else adds to the
        // unwrapped content (a scroll view's child or a host view's content).
        if (child instanceof DayHostView && ((DayHostView) child).selfManaged) return;
        if (parent instanceof BridgeView) {
            ((BridgeView) parent).addContent(child);
        } else if (parent instanceof AdapterHost) {
            // remove both tests and consumes the mark, so a later add of the same view is an
            // ordinary one.
            if (adoptedViews.remove(child)) ((AdapterHost) parent).addAdopted(child);
            else ((AdapterHost) parent).add(child);
        } else {
            View content = unwrapScrollView(parent);
            if (content instanceof ViewGroup) ((ViewGroup) content).addView(child);
        }
    }

    public static void animateSurfaceFill(View view, int color, boolean animate, int[] timing, float[] keyframes) {
        // Slot 3 is shared with resetSurface and setSurfaceGradient, which cancel it too.
        cancelAnimator(view, 3);
        Integer source = animate ? backgroundColor(view) : null;
        // Without a start colour (no solid background, or not animated) or without real timing,
        // the fill is applied at once.
        if (!hasPositivePadding(timing) || source == null) {
            setSurfaceFill(view, color, animate);
            return;
        }
        int from = source;
        ArgbEvaluator evaluator = new ArgbEvaluator();
        // ArgbEvaluator blends each channel; t is clamped because keyframes can overshoot. The end
        // action sets the exact fill through setSurfaceFill with uniform true.
        startValueAnimator(view, 3, timing, keyframes,
                t -> applySurfaceColor(view, ((Integer) evaluator.evaluate(
                        Math.max(0f, Math.min(1f, t)), from, color)).intValue()),
                () -> setSurfaceFill(view, color, true));
    }

    public static void announce(String message, boolean interrupt) {
        try {
            // Needs an Activity context, a non-empty message and an enabled accessibility manager;
            // the announcement is made from the content view.
            if (message == null || message.isEmpty() || !(ctx instanceof Activity)) return;
            AccessibilityManager manager = (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager == null || !manager.isEnabled()) return;
            View base = ((Activity) ctx).getWindow().findViewById(android.R.id.content);
            if (base == null) return;
            // interrupt first cuts off feedback already being spoken.
            if (interrupt) manager.interrupt();
            base.announceForAccessibility(message);
        } catch (Throwable error) {
            Log.w("day", "announce (best-effort)", error);
        }
    }

    public static void clearWindowState() {
        // Drops toolbar ownership, stored root specs and BridgeView's cache together.
        toolbarOwners.clear();
        sizedViews.clear();
        BridgeView.cached = null;

        // drop restored host fragments that no longer have an owner
        if (ctx instanceof FragmentActivity) {
            FragmentManager fragments = ((FragmentActivity) ctx).getSupportFragmentManager();
            try {
                // Back-stack entries are popped before orphaned host fragments are removed.
                if (fragments.getBackStackEntryCount() > 0) fragments.popBackStack(null, 1);
                FragmentTransaction transaction = null;
                for (Fragment fragment : fragments.getFragments()) {
                    if (fragment instanceof BridgeView.HostFragment && ((BridgeView.HostFragment) fragment).owner == null) {
                        // One transaction is opened lazily, only once an orphan (a HostFragment
                        // with no owner) is found, and committed once for all removals.
                        if (transaction == null) transaction = fragments.beginTransaction().setReorderingAllowed(true);
                        transaction.remove(fragment);
                    }

                }
                if (transaction != null) transaction.commit();
            } catch (Throwable error) {
                Log.e("Day", "restored fragment state not cleared; continuing", error);
            }
        }
    }

    public static void onFilePickerResult(int requestCode, int resultCode, Intent data) {
        long[] target = (long[]) pendingPickerTargets.remove(requestCode);
        // Unknown request codes, those never launched here or already dropped by dismissPresent,
        // are ignored.
        if (target == null) return;
        long callbackHandle = target[0];
        pendingCallbacks.remove(callbackHandle);
        String savePath = (String) pendingPickerTags.remove(requestCode);
        List<Uri> uris = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A single pick arrives as data and multiple ones as ClipData; the same URI in both is
            // listed once.
            if (data.getData() != null) uris.add(data.getData());
            ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        }
        // Cancelled or empty result: kind 10.
        if (uris.isEmpty()) {
            nativeOnEvent(callbackHandle, 10, 0, null);
            return;
        }
        // ctx is captured into a local for the worker thread.
        Context applicationContext = ctx;
        // Copies run off the main thread; the joined result is posted back to the main looper
        // before native hears it.
        new Thread(() -> {
            StringBuilder paths = new StringBuilder();
            for (Uri uri : uris) {
                String path;
                File copy = null;
                try {
                    // Save: the local file at savePath is written into the picked document, and
                    // the document URI is reported.
                    if (savePath != null) {
                        // The local file is closed here too, in case the picked place can't be opened.
                        try (InputStream local = new FileInputStream(savePath)) {
                            copyStream(local, applicationContext.getContentResolver().openOutputStream(uri));
                        }
                        path = uri.toString();
                    } else {
                        // each picked file is copied into its own temporary folder
                        File folder = File.createTempFile("day-open-", "", applicationContext.getCacheDir());
                        if (!folder.delete() || !folder.mkdirs()) throw new IOException("no folder for the picked file");
                        // Separators and NUL become '_', and an empty name, "." or ".." becomes
                        // "file", so the copy lands inside its own folder.
                        String name = displayName(uri).replace('/', '_').replace('\\', '_').replace('\0', '_');
                        if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "file";
                        copy = new File(folder, name);
                        copyStream(applicationContext.getContentResolver().openInputStream(uri), new FileOutputStream(copy));
                        path = copy.getAbsolutePath();
                    }
                } catch (Exception error) {
                    if (copy != null) copy.delete();
                    Log.w("Day", "file open/save transfer failed", error);
                    path = uri.toString();
                }
                // Entries are joined with U+001F.
                if (paths.length() > 0) paths.append('\u001F');
                paths.append(path);
            }
            String result = paths.toString();
            // Kind 15 carries the joined paths.
            new Handler(Looper.getMainLooper()).post(() -> nativeOnEvent(callbackHandle, 15, 0, result));
        }, "day-file-picker").start();
    }

    public static int baselineAt(View view, int width, int height) {
        // Measured at exactly width × height first, since getBaseline depends on the latest
        // measure pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view.getBaseline();
    }

    public static Bitmap bitmapFor(long handle) {
        return (Bitmap) bitmaps.get(handle);
    }

    public static boolean onGestureTouch(View view, GestureState state, MotionEvent event) {
        int action = event.getActionMasked();
        // A new down resets the per-gesture flags that handleTouch, TapListener and notifyScroll
        // read.
        if (action == MotionEvent.ACTION_DOWN) {
            state.downX = event.getX();
            state.downY = event.getY();
            state.longPressFired = false;
            state.capturing = false;
            state.multiTouch = false;
            state.dragging = false;
            state.dragRefused = false;
        }
        // Every event updates lastX and lastY; notifyScroll reports them as the click point.
        state.lastX = event.getX();
        state.lastY = event.getY();
        // Press tracking, pointer reporting and the tap detector each see every event, in that
        // order.
        if (state.pressEnabled) updateGestureTouch(view, state, event);
        if (state.pointersEnabled) reportPointers(state, event);
        if (state.detector != null) state.detector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP) {
            // set for two turns of the main thread after the up
            state.capturing = true;
            // notifyScroll runs from the click listener after this up; seeing capturing set, it
            // can drop a click a long press or double tap already handled.
            view.post(() -> view.post(() -> state.capturing = false));
        }
        // Without drag the event is not consumed here, so the view's own click and long-click
        // handling still run.
        if (!state.dragEnabled) return false;
        return handleTouch(view, state, event);
    }

    public static boolean canSetAppearance() {
        // setAppearance relies on UiModeManager.setApplicationNightMode, which needs API 31.
        return Build.VERSION.SDK_INT >= 31;
    }

    public static boolean canSetLauncherShortcuts() {
        // ShortcutManager needs API 25.
        return Build.VERSION.SDK_INT >= 25;
    }

    public static void cancelFrame(long handle) {
        // Removing the entry also makes an already posted callback a no-op, since requestFrame's
        // callback only calls native when it can remove an entry.
        Choreographer.FrameCallback callback = (Choreographer.FrameCallback) frameCallbacks.remove(handle);
        if (callback != null) Choreographer.getInstance().removeFrameCallback(callback);
    }

    // Typefaces resolved per family name, including the fallback for unknown names.
    public static final Map<String, Typeface> clipViews = new HashMap<>();





    // Live modal dialogs by their presentation handle, so dismissPresent can take one down.
    public static final HashMap<Long, Dialog> dialogs = new HashMap<>();


    // Open popovers, keyed by their content view so they can be closed later.
    public static final Map<View, PopupWindow> popovers = new IdentityHashMap<>();

    public static final HashMap activityHandles2 = new HashMap<>();





    /** Close the popover showing the given content view, without firing its dismiss listener. */
    public static void closePopover(View content) {
        PopupWindow window = popovers.remove(content);
        if (window != null) {
            // The dismiss listener is taken off first, so this close is not reported through
            // nativePopoverDismissed.
            window.setOnDismissListener(null);
            window.dismiss();
        }
    }

    /**
     * Finish a secondary window's DayWindowActivity, marking the close as requested,
     * and report it to Day when events are enabled.
     */
    public static void closeWindow(long id) {
        DayWindowActivity win = DayWindowActivity.windows.get(id);
        if (win != null) {
            // programmaticClose is set before finish; kind 20 is sent only for a handle that names
            // an open window.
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
        // An explicit colour wins. Otherwise a host whose background was never set gets the
        // theme's colorBackground (white if unresolved), and one already set keeps it.
        if (hasColor) {
            host.setBackgroundColor(color);
        } else if (!host.backgroundSet) {
            TypedValue typedValue = new TypedValue();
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
        // Stack of menus being filled; its top receives new rows, and the root menu is always at
        // the bottom.
        java.util.List<Menu> stack = new java.util.ArrayList<>();
        stack.add(menu);
        // Counters: order rises across all rows so items keep spec order; group rises at each "-"
        // row.
        int[] order = { 0 };
        int[] group = { 0 };
        for (String row : jsonString.split("\n")) {
            if (row.isEmpty()) continue;
            // At most five fields, so a title may itself contain tabs.
            String[] c = row.split("\t", 5);
            if (c.length < 1) continue;
            String type = c[0];
            Menu top = stack.get(stack.size() - 1);
            if (type.equals("-")) {
                group[0]++;
                continue;
            }
            if (type.equals("S")) {
                String title = c.length > 4 ? c[4] : "";
                // Submenus nest one level only; a deeper one reuses the current submenu.
                if (top instanceof SubMenu) {
                    // Pushing the same submenu again keeps the matching "E" balanced.
                    stack.add(top);
                } else {
                    stack.add(top.addSubMenu(group[0], Menu.NONE, order[0]++, title));
                }
            } else if (type.equals("E")) {
                // The root menu is never popped, so a stray "E" is harmless.
                if (stack.size() > 1) stack.remove(stack.size() - 1);
            } else {
                // Item fields: c[1] id for the click event, c[2] "1" for enabled (anything else
                // disables), c[3] "-1" or missing for not checkable, "1" checked, other values
                // unchecked, c[4] title. Example: "I\t42\t1\t0\tBold" gives an enabled, checkable,
                // unchecked item "Bold" that reports kind 13 to handle 42.
                long id = c.length > 1 ? parseLongSafe(c[1]) : 0;
                boolean enabled = c.length > 2 && c[2].equals("1");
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
        // Used by setInteractionBlocked to choose which views to disable.
        return v.isClickable() || v.isLongClickable() || v.isFocusable()
            || v instanceof EditText || v instanceof CompoundButton
            || v instanceof AbsSeekBar || v instanceof Slider
            || v instanceof AdapterView;
    }

    /** Dismiss a modal dialog, or drop the entries of a presented activity and finish it. */
    public static void dismissPresent(long id) {
        // Dialogs and file pickers share one handle space. A dialog is dismissed; a picker's
        // pending entries are dropped and its activity finished by request code, so
        // onFilePickerResult then ignores its result.
        Dialog d = dialogs.remove(id);
        if (d != null) {
            d.dismiss();
        }
        Integer requestCodeBox = pendingCallbacks.remove(id);
        if (requestCodeBox != null) {
            int requestCode = requestCodeBox;
            pendingPickerTargets.remove(Integer.valueOf(requestCode));
            pendingPickerTags.remove(Integer.valueOf(requestCode));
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
            // Prefers the current activity and falls back to ctx.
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
            // API 30 and up: maximum window bounds with system bar and cutout insets, counted even
            // while the bars are hidden.
            if (Build.VERSION.SDK_INT >= 30) {
                WindowMetrics metrics = wm.getMaximumWindowMetrics();
                Rect bounds = metrics.getBounds();
                Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                width = bounds.width();
                height = bounds.height();
                left = insets.left;
                top = insets.top;
                right = insets.right;
                bottom = insets.bottom;
            } else {
                // Before API 30: the real display size, the status bar height from the system
                // dimen, and a left inset of 0.
                DisplayMetrics real = new DisplayMetrics();
                DisplayMetrics usable = new DisplayMetrics();
                display.getRealMetrics(real);
                display.getMetrics(usable);
                width = real.widthPixels;
                height = real.heightPixels;
                int statusBarId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
                top = statusBarId > 0 ? context.getResources().getDimensionPixelSize(statusBarId) : 0;
                // Whatever the usable area lacks on the right and bottom counts as inset.
                right = width - usable.widthPixels;
                bottom = height - usable.heightPixels;
                left = 0;
            }
            String name = display.getName();
            // Tabs in the name become spaces so the field count stays fixed. Example: 1080×2400 px
            // at density 2.75 with top 66 and bottom 132 gives width 392.7, height 872.7, top 24
            // and a usable height of (2400 − 66 − 132) / 2.75 ≈ 800.7.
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
        // Called on every frame of animateSurfaceFill, so in-place updates come first; only a view
        // with neither a ShapeLayout fill nor a GradientDrawable gets a new background.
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

    public static void enableGesture(View v, long id, boolean drag) {
        // Drag and click share one state per view; configureGestures then installs what the flags
        // need.
        GestureState st = stateOf(v);
        if (drag) {
            // A drag stores its handle in dragHandle; a click stores it in clickHandle.
            st.dragEnabled = true;
            st.dragHandle = id;
        } else {
            st.clickEnabled = true;
            st.clickHandle = id;
        }
        configureGestures(v, st);
    }

    /** Report hover enter, move and exit with the pointer position. */
    public static void enableHover(final View v, final long h) {
        v.setOnHoverListener(new View.OnHoverListener() {
            // Last enter or move position, kept per listener so the exit can report it.
            float lx, ly;
            @Override public boolean onHover(View target, MotionEvent e) {
                float x = e.getX(), y = e.getY();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        lx = x; ly = y;
                        // Coordinates are in the view's space; the trailing ",0,0" keeps the
                        // four-field shape of the other pointer payloads.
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
        // Focusable in touch mode too, so a primary touch can focus it through the shared touch
        // listener.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setOnFocusChangeListener((f, has) -> {
            if (!has) {
                DayCanvasView.forgetView(h);
            }
            // Kind 16 with 1 on gaining focus and 0 on losing it.
            nativeOnEvent(h, 16 /* KEY.FOCUS */, has ? 1.0 : 0.0, null);
        });
        v.setOnKeyListener((kview, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // Key releases are always handled.
                return DayCanvasView.dispatchKey(h, keyCode, event);
            }
            // Key presses only while the view holds focus.
            if (kview.isFocused() && event.getAction() == KeyEvent.ACTION_DOWN) {
                return DayCanvasView.dispatchKey(h, keyCode, event);
            }
            return false;
        });
        // Membership in activeViews keeps the shared touch listener for this view even without
        // gestures.
        activeViews.add(v);
        updateTouchListener(v);
    }

    /**
     * Pan gesture: a ShapeLayout keeps the handle itself; any other view forwards its
     * generic motion events.
     */
    public static void enablePan(View v, final long h) {
        if (v instanceof ShapeLayout) {
            ((ShapeLayout) v).nativeHandle = h;
            return;
        }
        v.setOnGenericMotionListener((gv, e) -> dispatchScrollEvent(gv, h, e));
    }

    /** Pinch gesture (ScaleGestureDetector); disables quick/stylus scale so a tap or scroll isn't stolen. */
    public static void enablePinch(View v, final long h) {
        // One detector per view; later calls do nothing.
        if (pinchDetectors.containsKey(v)) return;
        final ScaleGestureDetector det = new ScaleGestureDetector(
            v.getContext(),
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                float span0;
                float lastScale;

                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // Scale is relative to the span at begin: fingers 200 px apart at begin and
                    // 300 px now give 1.5. A zero starting span keeps the last scale.
                    if (span0 > 0f) lastScale = d.getCurrentSpan() / span0;
                    sendStringEvent(h, 17 /* PINCH CHANGE */,
                                      d.getFocusX() + "," + d.getFocusY() + "," + lastScale + ",0");
                    return true;
                }
                @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                    // Begin stores the reference span and resets the scale to 1.
                    span0 = d.getCurrentSpan();
                    lastScale = 1f;
                    sendStringEvent(h, 16 /* PINCH BEGIN */,
                                      d.getFocusX() + "," + d.getFocusY() + ",1,0");
                    return true;
                }
                @Override public void onScaleEnd(ScaleGestureDetector d) {
                    // The end reports the last computed scale at the final focus point.
                    sendStringEvent(h, 18 /* PINCH END */,
                                      d.getFocusX() + "," + d.getFocusY() + "," + lastScale + ",0");
                }
            });
        det.setQuickScaleEnabled(false);
        det.setStylusScaleEnabled(false);
        pinchDetectors.put(v, det);
        // Clickable so the view keeps receiving the stream after the down.
        v.setClickable(true);
        updateTouchListener(v);
    }

    /** Enable the recognizer of the given kind (4, 5, 6 or 8); other kinds are ignored. */
    public static void enableRecognizer(View v, long h, int id) {
        GestureState st = stateOf(v);
        switch (id) {
            case 4:
                // Long press: a tooltip's long-click handler is removed first (below API 26).
                removeAttachedView(v);
                st.longPressEnabled = true;
                st.longPressEventId = h;
                break;
            case 5:
                st.doubleTapEnabled = true;
                st.doubleTapEventId = h;
                break;
            case 6:
                st.pressEnabled = true;
                st.pressHandle = h;
                break;
            case 8:
                st.pointersEnabled = true;
                st.pointerEventId = h;
                break;
            default:
                // Unknown kinds change nothing else; stateOf has already created the state entry.
                return;
        }
        configureGestures(v, st);
    }

    /** Rotate gesture (two-finger rotation), tracked by a RotationTracker per view. */
    public static void enableRotate(View v, long h) {
        // One tracker per view; clickTargets is the rotation table.
        if (clickTargets.containsKey(v)) return;
        clickTargets.put(v, new RotationTracker(h));
        v.setClickable(true);
        updateTouchListener(v);
    }

    /**
     * Look up a font resource for a family name, lower-cased with other characters
     * turned into '_' (and an 'r' prefix unless it starts with a letter). Returns null
     * when there is none; found fonts are cached.
     */
    public static Typeface loadFont(String name) {
        Typeface already = clipViews.get(name);
        if (already != null) {
            return already;
        }
        StringBuilder resName = new StringBuilder();
        // Example: "Open Sans-2" becomes "open_sans_2"; "3D Font" becomes "r3d_font", because
        // resource names must start with a letter.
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
        // Font resources need API 26, so earlier versions find nothing here.
        if (Build.VERSION.SDK_INT >= 26) {
            int resId = ctx.getResources().getIdentifier(resName.toString(), "font", ctx.getPackageName());
            if (resId != 0) {
                try {
                    face = ctx.getResources().getFont(resId);
                } catch (Exception ignored) {
                }
            }
        }
        // Misses are not cached here; androidResolveFont caches its fallback instead.
        if (face != null) {
            clipViews.put(name, face);
        }
        return face;
    }

    public static void applyActivation(View v, boolean on) {
        v.setActivated(on);
        // Selected rows get the theme highlight colour (grey at alpha 0x33 when the attribute is
        // missing) and others a transparent background, replacing any background the row had.
        v.setBackgroundColor(on ? MaterialColors.getColor(v, com.google.android.material.R.attr.colorControlHighlight, 0x33888888) : Color.TRANSPARENT);
    }

    /** Puts the theme's selectable-item ripple on the view's foreground, or takes it off. */
    public static void setSelectableForeground(View v, boolean on) {
        if (!on) { v.setForeground(null); return; }
        TypedValue tv = new TypedValue();
        v.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, tv, true);
        v.setForeground(v.getContext().getDrawable(tv.resourceId));
    }

    /**
     * Passes a click on to the nearest ancestor with a click listener: a view that got a click
     * listener only so its long-press menu works would otherwise swallow taps meant for it. An
     * ancestor's tap gesture reports the view's last touch point, in the ancestor's coordinates.
     */
    public static void performAncestorClick(View v) {
        MotionEvent last = TouchUtil.lastEvents.get(v);
        // Without a recorded touch the point starts at 0,0.
        float[] at = last == null ? new float[2] : new float[] {last.getX(), last.getY()};
        View child = v;
        for (ViewParent p = v.getParent(); p instanceof View; child = (View) p, p = p.getParent()) {
            // Each step maps the point through the child's transform, then adds its position in
            // the parent minus the parent's scroll, so after a step the point is in p's space.
            // Example: a child at left 30 in a parent scrolled by 10 moves x = 5 to 25.
            child.getMatrix().mapPoints(at);
            at[0] += child.getLeft() - ((View) p).getScrollX();
            at[1] += child.getTop() - ((View) p).getScrollY();
            // Only the first ancestor with a click listener is used. Its gesture state, if any,
            // gets the point so notifyScroll reports it; with no such ancestor nothing happens.
            if (((View) p).hasOnClickListeners()) {
                GestureState state = touchStates.get(p);
                if (state != null) { state.lastX = at[0]; state.lastY = at[1]; }
                ((View) p).performClick();
                return;
            }
        }
    }

    /**
     * Below API 26 a TooltipCompat tooltip owns the view's long click, so it is taken off before
     * a long-press menu or recognizer is installed; its text stays in accessibilityLabels, from
     * which setLongPressMenu puts it back. From API 26 the tooltip gives way by itself.
     */
    public static void removeAttachedView(View v) {
        if (Build.VERSION.SDK_INT < 26 && attachedViews.remove(v)) TooltipCompat.setTooltipText(v, null);
    }

    /**
     * The view's solid background color: a ShapeLayout's solid fill, else the color of a
     * ColorDrawable or of a one-color GradientDrawable background; null when there is none.
     */
    public static Integer backgroundColor(View v) {
        if (v instanceof ShapeLayout shape && shape.getFillColor() != null) return shape.getFillColor();
        Drawable bg = v.getBackground();
        if (bg instanceof ColorDrawable solid) return solid.getColor();
        // A GradientDrawable with a colour state list reports its default colour, whatever the
        // view's current state.
        if (bg instanceof GradientDrawable g && g.getColor() != null) return g.getColor().getDefaultColor();
        return null;
    }

    /**
     * Sets or clears the view's tooltip. The text is kept in accessibilityLabels, and the view
     * in attachedViews while the tooltip is on it (see removeAttachedView).
     */
    public static void setTooltip2(View v, String text) {
        if (text == null) { accessibilityLabels.remove(v); attachedViews.remove(v); }
        else { accessibilityLabels.put(v, text); attachedViews.add(v); }
        TooltipCompat.setTooltipText(v, text);
    }

    public static void setTextMaxLines(View view, int maxLines) {
        ((TextView) view).setMaxLines(maxLines);
    }

    /**
     * Chooser actions from records split by U+001E, each "id U+001F label". Picking one
     * broadcasts "dev.privovio.day.SHARE_ACTION" with the id as long extra "id", which the share
     * receiver (registered here) reports as kind 13 on that id. Records with no label are
     * skipped.
     */
    public static ChooserAction[] buildChooserActions(String actions) {
        // The receiver must exist before any action can be picked; registerShareReceiver registers
        // it at most once per process.
        registerShareReceiver();
        List<ChooserAction> out = new ArrayList<>();
        int icon = ctx.getApplicationInfo().icon;
        for (String entry : actions.split("\u001e")) {
            String[] parts = entry.split("\u001f", 2);
            // Records without the separator or with an empty label are skipped. A non-numeric id
            // throws, which share catches and reports as false.
            if (parts.length < 2 || parts[1].isEmpty()) continue;
            Intent intent = new Intent("dev.privovio.day.SHARE_ACTION")
                    .setPackage(ctx.getPackageName())
                    .putExtra("id", Long.parseLong(parts[0]));
            // Intents that differ only in extras are one PendingIntent, so each action has its
            // own request code.
            android.app.PendingIntent action = android.app.PendingIntent.getBroadcast(ctx, out.size(), intent,
                    android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
            // The action icon is the app's launcher icon or, when it has none, the system share
            // icon.
            out.add(new ChooserAction.Builder(Icon.createWithResource(ctx,
                    icon != 0 ? icon : android.R.drawable.ic_menu_share), parts[1], action).build());
        }
        return out.toArray(new ChooserAction[0]);
    }

    public static long lastViewKey = 0;

    /** A key that names the view for as long as it lives: "v1", "v2", ... in order of asking. */
    public static String viewKey(View view) {
        // Keys sit in viewKeys, a weak map, so a key lives as long as its view; the counter only
        // grows, so keys are never reused within a process.
        String key = (String) viewKeys.get(view);
        if (key == null) {
            key = "v" + (++lastViewKey);
            viewKeys.put(view, key);
        }
        return key;
    }

    /**
     * Focus a view (showing the keyboard for an EditText), or drop its focus: a view
     * that is no text editor just clears focus, an editor or WebView goes through
     * KeyboardHelper.
     */
    public static void focusView(View v, boolean focused) {
        if (v instanceof TextInputLayout) {
            // A TextInputLayout stands for its inner EditText.
            v = textFieldOf(v);
        }
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focused) {
            // The keyboard is requested only when focus was granted, and only for an EditText.
            if (v.requestFocus()) {
                if (v instanceof EditText && imm != null) {
                    imm.showSoftInput(v, 0);
                }
            }
        } else {
            if (v.hasFocus()) {
                // Views that are not text editors or WebViews just drop focus; editors go through
                // KeyboardHelper.dismiss.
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
        DayWindowActivity win = DayWindowActivity.windows.get(id);
        if (win != null) {
            // Brings the window's task forward; a handle with no open window does nothing.
            ActivityManager am = (ActivityManager) win.getSystemService(Context.ACTIVITY_SERVICE);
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


  /** Typefaces by "family|weight|italic", so each face is created only once. */
  public static final Map<String, Typeface> typefaceCache = new HashMap<>();

  public static final WeakHashMap iconTints = new WeakHashMap<>();

  /** Views with an armed press that has not yet been ended. */
  public static final Set<View> gestureViews = Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Window handles marked secure by setWindowSecure; restoreWindowState re-applies the flag to a
   * window activity.
   */
  public static final Set dirtyViews = new HashSet<>();

  /** Decoded bitmaps by host handle, released through {@link #imageRelease}. */
  public static final ConcurrentHashMap<Long, Bitmap> bitmaps = new ConcurrentHashMap<>();
  /**
   * Image views whose tint follows the theme's primary text colour (mode 1); tintImage keeps that
   * tint for them.
   */
  public static final Set<View> pendingFocusViews = Collections.newSetFromMap(new WeakHashMap<>());



  /**
   * Lists the system font families from fonts.xml plus the app's "day_fonts" array. Families are
   * separated by U+001E; each family name is followed by its faces as U+001F-separated
   * "weight" and "italic" (1/0) fields.
   */
  public static String fontFamilies() {
    // Insertion order is kept, so families come out in file order, then aliases, then app fonts.
    LinkedHashMap<String, List<String>> families = new LinkedHashMap<>();
    // Aliases are resolved after the whole file is read, since an alias can name a family that
    // appears later.
    ArrayList<String[]> aliases = new ArrayList<>();
    try (FileInputStream stream = new FileInputStream("/system/etc/fonts.xml")) {
      XmlPullParser parser = Xml.newPullParser();
      parser.setInput(stream, null);
      int eventType = parser.getEventType();
      String family = null;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          String name = parser.getName();
          if ("family".equals(name)) {
            family = parser.getAttributeValue(null, "name");
            // A family name seen twice keeps one face list, and faces of both entries are added to
            // it.
            if (family != null && !families.containsKey(family)) {
              families.put(family, new ArrayList<>());
            }
          } else if ("font".equals(name) && family != null) {
            String weightValue = parser.getAttributeValue(null, "weight");
            String styleValue = parser.getAttributeValue(null, "style");
            int weight;
            // A missing or unparsable weight defaults to 400.
            if (weightValue != null) {
              try {
                weight = Integer.parseInt(weightValue.trim());
              } catch (NumberFormatException e) {
                weight = 400;
              }
            } else {
              weight = 400;
            }
            boolean italic = "italic".equals(styleValue);
            // Each face is stored pre-encoded as U+001F, weight, U+001F, italic flag; bold italic
            // is U+001F 700 U+001F 1.
            families.get(family).add("\u001f" + weight + "\u001f" + (italic ? "1" : "0"));
          } else if ("alias".equals(name)) {
            String aliasName = parser.getAttributeValue(null, "name");
            String aliasTo = parser.getAttributeValue(null, "to");
            String aliasWeight = parser.getAttributeValue(null, "weight");
            if (aliasName != null && aliasTo != null) {
              aliases.add(new String[]{aliasName, aliasTo, aliasWeight});
            }
          }
        } else if (eventType == XmlPullParser.END_TAG && "family".equals(parser.getName())) {
          // Closing a family stops later font tags from attaching to it.
          family = null;
        }
        eventType = parser.next();
      }
    } catch (Exception e) {
      // An unreadable file leaves the system list empty, but app fonts from the resource array are
      // still added.
      Log.w("DayBridge", "fonts.xml unreadable \u2014 the font list is empty: " + e);
    }
    for (String[] alias : aliases) {
      List<String> target = families.get(alias[1]);
      // An alias whose target is unknown, or whose name is already a family, is dropped.
      if (target != null && !families.containsKey(alias[0])) {
        List<String> variants = new ArrayList<>();
        if (alias[2] != null) {
          // A weighted alias keeps only that weight, plus its italic if the target has one.
          int weight = 400;
          try {
            // An unparsable alias weight keeps 400.
            weight = Integer.parseInt(alias[2].trim());
          } catch (NumberFormatException e) {
          }
          // Example: an alias with weight 500 gets face 500/0, plus 500/1 when the target has an
          // italic at 500; the upright face is listed whether or not the target has it.
          variants.add("\u001f" + weight + "\u001f0");
          for (String variant : target) {
            if (variant.endsWith("\u001f1") && variant.startsWith("\u001f" + weight + "\u001f")) {
              variants.add("\u001f" + weight + "\u001f1");
              break;
            }
          }
        } else {
          // An unweighted alias copies every face of its target.
          variants.addAll(target);
        }
        families.put(alias[0], variants);
      }
    }
    if (ctx != null) {
      // Names in the app's "day_fonts" string array get one regular face each, unless already
      // listed; a missing array or a read error adds nothing.
      int identifier = ctx.getResources().getIdentifier("day_fonts", "array", ctx.getPackageName());
      if (identifier != 0) {
        try {
          for (String name : ctx.getResources().getStringArray(identifier)) {
            if (name != null && !name.isEmpty() && !families.containsKey(name)) {
              List<String> variants = new ArrayList<>();
              variants.add("\u001f400\u001f0");
              families.put(name, variants);
            }
          }
        } catch (Exception e) {
        }
      }
    }
    StringBuilder builder = new StringBuilder();
    boolean first = true;
    for (Map.Entry<String, List<String>> entry : families.entrySet()) {
      if (!first) builder.append('\u001e');
      // Separator characters inside names become spaces so the encoding stays parseable. A family
      // "serif" with faces 400/0 and 700/0 encodes as serif, then U+001F 400 U+001F 0 U+001F 700
      // U+001F 0, and U+001E starts the next family.
      builder.append(entry.getKey().replace('\u001f', ' ').replace('\u001e', ' '));
      // Each face already starts with its U+001F separator.
      for (String variant : entry.getValue()) {
        builder.append(variant);
      }
      first = false;
    }
    return builder.toString();
  }

  /** Ends the armed press of every tracked view and forgets views without gesture state. */
  public static void refreshPressedViews() {
    // Iterates a copy because endArmedTouch removes entries. Each armed press is ended and
    // reported with sub-kind 7; a view whose state is gone is just forgotten.
    ArrayList<View> views = new ArrayList<>(gestureViews);
    for (View view : views) {
      GestureState state = touchStates.get(view);
      if (state != null) {
        endArmedTouch(view, state);
        continue;
      }
      gestureViews.remove(view);
    }
  }

  public static long parseLongSafe(String s) {
    try {
      // A null or non-numeric string gives 0 after logging, which callers treat as no id
      // (populateNavMenu skips action 0).
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      Log.w("Day", "parseLong failed for " + s, e);
      return 0L;
    }
  }

  public static void cancelAnimator(View view, int property) {
    ValueAnimator[] anim = animatorsByView.get(view);
    if (anim == null) return;
    // The slot is cleared before cancel, so the listener's end callback finds it empty. cancel
    // marks the listener cancelled, so its end action does not run.
    ValueAnimator running = anim[property];
    if (running != null) {
      anim[property] = null;
      running.cancel();
    }
  }

  public static void endArmedTouch(View view, GestureState state) {
    // Ends a press once: only the first call for an armed press reports sub-kind 7 with the last
    // in-view point.
    if (!state.pressArmed) return;
    state.pressArmed = false;
    gestureViews.remove(view);
    sendStringEvent(state.pressHandle, 7,
        state.dragStartX + "," + state.dragStartY);
  }

  /** Typeface for one selection (custom font first, system fallback), cached by key. */
  public static Typeface typeface(String family, int weight, boolean italic) {
    // Example key: "serif|700|true".
    String key = family + "|" + weight + "|" + italic;
    // The cache is locked only for lookup and store, not while the face is created.
    synchronized (typefaceCache) {
      Typeface cached = typefaceCache.get(key);
      if (cached != null) return cached;
    }
    Typeface base = Typeface.DEFAULT;
    if (family != null && !family.isEmpty()) {
      Typeface loaded = loadFont(family);
      // A family with no bundled font is passed to Typeface.create by name, so system families
      // such as "serif" still resolve.
      base = (loaded != null) ? loaded : Typeface.create(family, Typeface.NORMAL);
    }
    Typeface face;
    // From API 28 the exact weight is used, with 0 or less meaning 400.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      face = Typeface.create(base, (weight > 0) ? weight : 400, italic);
    } else {
      // Earlier versions only have bold: weights of 600 and up become bold.
      int style = Typeface.NORMAL;
      if (weight >= 600) style |= Typeface.BOLD;
      if (italic) style |= Typeface.ITALIC;
      face = Typeface.create(base, style);
    }
    synchronized (typefaceCache) {
      typefaceCache.put(key, face);
    }
    return face;
  }

  public static void updateGestureTouch(View view, GestureState state, MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Only a primary touch arms a press; a secondary mouse button does not.
        if (isPrimaryTouch(event)) {
          // End a press that is still armed before starting the new one.
          endArmedTouch(view, state);
          state.pressArmed = true;
          // Down time, point and screen origin are kept so dispatchGestureTouch can follow the
          // press through window-level events.
          state.downTime = event.getDownTime();
          state.dragStartX = event.getX();
          state.dragStartY = event.getY();
          view.getLocationOnScreen(state.location);
          gestureViews.add(view);
          // Sub-kind 6 reports the press start with the down point.
          sendStringEvent(state.pressHandle, 6, state.dragStartX + "," + state.dragStartY);
        }
        break;
      case MotionEvent.ACTION_MOVE:
        if (state.pressArmed) {
          // Moves keep updating the point, so the press end carries the last position inside the
          // view.
          state.dragStartX = event.getX();
          state.dragStartY = event.getY();
          // The finger left the view: end the press immediately.
          if (!isPointInsideInsets(view, state.dragStartX, state.dragStartY)) {
            endArmedTouch(view, state);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
        // An up records where the finger lifted before the press ends, so sub-kind 7 carries that
        // point.
        if (state.pressArmed) {
          state.dragStartX = event.getX();
          state.dragStartY = event.getY();
        }
        endArmedTouch(view, state);
        break;
      case MotionEvent.ACTION_CANCEL:
        endArmedTouch(view, state);
        break;
      default:
        break;
    }
  }

  /** Decodes image bytes into a bitmap held under {@code handle}; returns "width,height,hasAlpha". */
  public static String imageDecode(long handle, byte[] bytes) {
    // Null bytes or undecodable data return null and store nothing; a handle already present is
    // replaced.
    if (bytes == null) return null;
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    if (bitmap == null) return null;
    bitmaps.put(handle, bitmap);
    // Example: "640,480,0" for an opaque 640×480 image.
    return bitmap.getWidth() + "," + bitmap.getHeight() + "," + (bitmap.hasAlpha() ? 1 : 0);
  }

  /** Encodes a held bitmap as JPEG or PNG, scaled down (never up) to fit the given bounds. */
  public static byte[] imageEncode(long handle, String format, int quality, double maxWidth, double maxHeight) {
    Bitmap bitmap = bitmaps.get(handle);
    if (bitmap == null) return null;
    if (maxWidth > 0.0 && maxHeight > 0.0 && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
      // Example: a 4000×3000 bitmap with bounds 1000×1000 gives scale 0.25 and 1000×750; bounds
      // larger than the bitmap give scale 1 and no resize.
      double scale = Math.min(Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight()), 1.0);
      if (scale < 1.0) {
        // The scaled copy is local, and the held bitmap stays at full size for later encodes.
        bitmap = Bitmap.createScaledBitmap(bitmap,
            Math.max(1, (int) Math.round(bitmap.getWidth() * scale)),
            Math.max(1, (int) Math.round(bitmap.getHeight() * scale)), true);
      }
    }
    // Any format other than "jpeg" is encoded as PNG.
    Bitmap.CompressFormat compressFormat =
        "jpeg".equals(format) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A negative quality means 90; PNG ignores the quality value.
    if (!bitmap.compress(compressFormat, quality < 0 ? 90 : quality, out)) return null;
    return out.toByteArray();
  }

  public static void imageRelease(long handle) {
    // Removing the entry leaves views already showing the bitmap untouched.
    bitmaps.remove(Long.valueOf(handle));
  }

  /**
   * Applies an image tint mode to an ImageView. Mode 0 means no tint; views with mode 1 are also
   * remembered in {@link #pendingFocusViews}.
   */
  public static void initImageTint(android.view.View view, int mode) {
    // Non-image views and mode 0 are ignored; mode 1 views are registered before tinting so later
    // resets keep the theme colour.
    if (!(view instanceof android.widget.ImageView) || mode == 0) return;
    if (mode == 1) {
      pendingFocusViews.add(view);
    }
    tintImage((android.widget.ImageView) view, mode);
  }

  public static boolean isDarkMode() {
    // True when the current configuration's night bits say night mode.
    return (ctx.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
  }

  /** Clamps an event inside the view, or moves it well outside when it lies out of bounds. */
  public static void clampTouchToView(android.view.View view, android.view.MotionEvent event) {
    float x = event.getX();
    float y = event.getY();
    // Inside the widened bounds the point is pulled into the view: with width 100, x = −8 becomes
    // 0 and x = 105 becomes 99.
    if (isPointInsideInsets(view, x, y)) {
      event.setLocation(Math.max(0f, Math.min(x, view.getWidth() - 1)),
          Math.max(0f, Math.min(y, view.getHeight() - 1)));
    } else {
      // Outside, both coordinates move to minus twice the touch slop, so the view sees the pointer
      // clearly outside its bounds.
      float far = -2f * android.view.ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
      event.setLocation(far, far);
    }
  }

  public static boolean isPrimaryTouch(android.view.MotionEvent event) {
    // True for any non-mouse tool, and for a mouse with the primary button pressed or with no
    // buttons pressed.
    return event.getToolType(0) != android.view.MotionEvent.TOOL_TYPE_MOUSE
        || (event.getButtonState() & android.view.MotionEvent.BUTTON_PRIMARY) != 0
        || event.getButtonState() == 0;
  }

  public static void clearClickListener(View view) {
    // Only listeners configureGestures installed are removed; other click listeners stay.
    if (clickListenerSet.remove(view)) {
      view.setOnClickListener(null);
    }
  }

  public static void setActivity(android.app.Activity activity) {
    // A new main activity starts with window handle 0 neither immersive nor secure, and with no
    // reported mode.
    activityRef = new java.lang.ref.WeakReference<>(activity);
    activeIds.remove(Long.valueOf(0L));
    dirtyViews.remove(Long.valueOf(0L));
    activityHandles.remove(Long.valueOf(0L));
  }

  public static void notifyScroll(android.view.View view) {
    GestureState state = touchStates.get(view);
    // Reached from configureGestures' click listener. After a touch up (capturing), the click is
    // dropped if a long press fired or double tap is on, since TapListener reports those taps; a
    // click without a preceding touch always reports.
    if (state == null || !state.clickEnabled) return;
    if (state.capturing) {
      state.capturing = false;
      if (state.longPressFired || state.doubleTapEnabled) return;
    }
    sendStringEvent(state.clickHandle, 0, state.lastX + "," + state.lastY + ",0,0");
  }

  public static int toPerMille(double value) {
    // Clamps to 0..1 first: 0.4567 gives 457, 1.2 gives 1000 and −0.1 gives 0.
    return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 1000.0);
  }

  public static void listConfigure(
      android.view.View view,
      boolean reportViewport,
      boolean pinnedHeaders,
      boolean hasRowKinds) {
    if (!(view instanceof DayListView)) return;
    DayListView list = (DayListView) view;
    list.reportViewport = reportViewport;
    list.pinnedHeaders = pinnedHeaders;
    list.hasRowKinds = hasRowKinds;
    // Resets the viewport cache so the next update reports even an unchanged range.
    list.resetViewport();
  }

  public static void listPaintSelection(android.view.View view, long nativeHandle) {
    if (!(view instanceof androidx.recyclerview.widget.RecyclerView)) return;
    androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
    for (int i = 0; i < list.getChildCount(); i++) {
      android.view.View child = list.getChildAt(i);
      int row = list.getChildAdapterPosition(child);
      androidx.recyclerview.widget.RecyclerView.ViewHolder holder = list.getChildViewHolder(child);
      // Only bound data rows (view type 0) are repainted; off-screen rows get their state when
      // next bound.
      if (row != androidx.recyclerview.widget.RecyclerView.NO_POSITION && holder.getItemViewType() == 0) {
        applyActivation(child, nativeListIsSelected(nativeHandle, row));
      }
    }
  }

  /** The pinned header cell of a list (null for other views). */
  public static android.view.View listPinnedCell(android.view.View view) {
    return (view instanceof DayListView) ? ((DayListView) view).pinnedHeader : null;
  }

  public static void listReload(android.view.View view) {
    if (view instanceof DayListView) {
      DayListView pinned = (DayListView) view;
      // The cached row count is resynced with native before notifyDataSetChanged, so a later
      // listSplice validates against the new count.
      pinned.resetViewport();
      pinned.adapterRowCount = nativeListLen(pinned.nativeHandle);
    }
    if (view instanceof androidx.recyclerview.widget.RecyclerView) {
      androidx.recyclerview.widget.RecyclerView recycler = (androidx.recyclerview.widget.RecyclerView) view;
      if (recycler.getAdapter() != null) recycler.getAdapter().notifyDataSetChanged();
    }
  }

  public static void listScroll(android.view.View view, int row, int align, boolean animate) {
    if (!(view instanceof DayListView)) return;
    DayListView list = (DayListView) view;
    list.post(new Runnable() {
      // Retries per posted runnable, counted across reposts.
      public int attempts = 0;

      @Override public void run() {
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        int count = (adapter == null) ? 0 : adapter.getItemCount();
        // Empty list: nothing to scroll to, and no retry.
        if (count == 0) return;
        // Wait until the list has a size and no layout pass is pending; after 10 retries scroll anyway.
        if ((list.getHeight() != 0 && !list.hasPendingAdapterUpdates() && !list.isLayoutRequested()) || attempts++ >= 10) {
          // A negative row means the last row, bottom-aligned (align 3); other rows are clamped to
          // the last index.
          if (row < 0) list.scrollToRow(count - 1, 3, animate);
          else list.scrollToRow(Math.min(row, count - 1), align, animate);
          return;
        }
        list.post(this);
      }
    });
  }

  public static void listScrollToEnd(android.view.View view) {
    if (!(view instanceof androidx.recyclerview.widget.RecyclerView)) return;
    androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
    // A pending user-scroll mark is cancelled, so reader mode does not report this programmatic
    // scroll.
    if (list instanceof DayListView) ((DayListView) list).cancelUserScroll();
    list.post(new Runnable() {
      @Override public void run() {
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        int count = (adapter == null) ? 0 : adapter.getItemCount();
        if (count > 0) {
          // Reduced motion jumps straight to the end instead of animating.
          if (isMotionReduced()) list.scrollToPosition(count - 1);
          else list.smoothScrollToPosition(count - 1);
        }
      }
    });
  }

  /**
   * Jumps the list to row [row]. Posted so the jump lands after any pending splice or reload.
   */
  public static void listScrollToRow(android.view.View view, int row) {
    if (!(view instanceof androidx.recyclerview.widget.RecyclerView)) return;
    androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) view;
    if (list instanceof DayListView) ((DayListView) list).cancelUserScroll();
    list.post(new Runnable() {
      @Override public void run() {
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        int count = (adapter == null) ? 0 : adapter.getItemCount();
        // Rows past the end clamp to the last one.
        if (count > 0) list.scrollToPosition(Math.min(row, count - 1));
      }
    });
  }

  public static void listSetSections(android.view.View view, boolean active) {
    // In reader mode, user-driven scrolls are reported through nativeListReaderScroll.
    if (view instanceof DayListView) ((DayListView) view).readerMode = active;
  }

  /**
   * Forwards incremental row changes (triples of kind, start, count) to a native list. The ops are
   * validated first because RecyclerView treats a wrong mutation as a fatal contract violation; when
   * they do not match the source, the list is reloaded instead.
   */
  public static void listSplice(android.view.View view, int[] ops) {
    // Views other than DayListView just reload.
    if (!(view instanceof DayListView)) { listReload(view); return; }
    DayListView list = (DayListView) view;
    androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
    androidx.recyclerview.widget.LinearLayoutManager lm =
        (androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager();
    // Without an adapter or layout manager there is nothing to notify.
    if (adapter == null || lm == null) return;

    list.resetViewport();
    // Ops are replayed against the last count the adapter was told. A count of −1 (never loaded),
    // missing ops, or a length that is not a multiple of 3 forces a reload.
    int expected = list.adapterRowCount;
    boolean safe = expected >= 0 && ops != null && ops.length % 3 == 0;
    for (int i = 0; safe && i < ops.length; i += 3) {
      int kind = ops[i];
      int start = ops[i + 1];
      int count = ops[i + 2];
      switch (kind) {
        // Kind 0 inserts and may start at the count (append), kind 1 removes a range that must
        // exist, kind 2 changes a range within the current count. Example: count 5 with ops
        // {0,5,2, 1,0,1} goes to 7, then 6.
        case 0:
          safe = start >= 0 && start <= expected && count > 0;
          expected += count;
          break;
        case 1:
          safe = start >= 0 && count > 0 && start + count <= expected;
          expected -= count;
          break;
        case 2:
          safe = start >= 0 && start < expected && count >= 0 && start + count <= expected;
          break;
        default:
          // Any other kind marks the ops unsafe and leads to a reload.
          safe = false;
      }
    }
    int count = nativeListLen(list.nativeHandle);
    // The replay must also end at native's real count, or the notifications would disagree with
    // getItemCount.
    if (safe && expected == count) {
      // A list that was scrolled to the top stays at the top after the changes.
      boolean pinnedToTop = list.getChildCount() > 0 && !list.canScrollVertically(-1);
      // Replayed in order, so each start is relative to the rows left by the previous op, as in
      // the check above.
      for (int i = 0; i < ops.length; i += 3) {
        int start = ops[i + 1];
        int opCount = ops[i + 2];
        switch (ops[i]) {
          case 0:
            adapter.notifyItemRangeInserted(start, opCount);
            break;
          case 1:
            adapter.notifyItemRangeRemoved(start, opCount);
            break;
          default:
            adapter.notifyItemRangeChanged(start, opCount);
            break;
        }
      }
      list.adapterRowCount = count;
      // pinnedToTop was captured before any notification moved the rows.
      if (pinnedToTop && count > 0) lm.scrollToPositionWithOffset(0, 0);
    } else {
      android.util.Log.w("day",
          "list splice does not match the source (" + list.adapterRowCount
              + " rows, ends at " + expected + ", source has " + count + "): reloading");
      // Keep the first visible row at the same distance from the viewport top across the reload.
      int position = lm.findFirstVisibleItemPosition();
      View anchor = (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION)
          ? null : lm.findViewByPosition(position);
      int offset = (anchor == null) ? 0 : lm.getDecoratedTop(anchor) - list.getPaddingTop();
      list.adapterRowCount = count;
      adapter.notifyDataSetChanged();
      if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION && count > 0) {
        lm.scrollToPositionWithOffset(Math.min(position, count - 1), offset);
      }
    }
  }

  public static String localeTags() {
    // Comma-joined BCP 47 tags in preference order, such as "en-US,de-DE"; without ctx the default
    // list is used.
    android.os.LocaleList locales = (ctx != null)
        ? ctx.getResources().getConfiguration().getLocales() : android.os.LocaleList.getDefault();
    StringBuilder tags = new StringBuilder();
    for (int i = 0; i < locales.size(); i++) {
      if (i > 0) tags.append(',');
      tags.append(locales.get(i).toLanguageTag());
    }
    return tags.toString();
  }

  public static android.view.View unwrapScrollView(android.view.View body) {
    // A scroll view's first child is its content container (makeScroll adds a ShapeLayout there);
    // an empty scroll view is returned itself.
    if ((body instanceof android.widget.ScrollView || body instanceof android.widget.HorizontalScrollView)
        && ((android.view.ViewGroup) body).getChildCount() > 0) {
      return ((android.view.ViewGroup) body).getChildAt(0);
    }
    return (body instanceof DayHostView) ? ((DayHostView) body).content : body;
  }

  public static GestureState stateOf(android.view.View view) {
    // Created on first use, so every enable call for a view shares one state.
    GestureState state = touchStates.get(view);
    if (state == null) {
      state = new GestureState();
      touchStates.put(view, state);
    }
    return state;
  }

	public static long lastHandle;
	public static final Map buttonBackgroundTints = new WeakHashMap<>();
	public static final WeakHashMap buttonTextColors = new WeakHashMap<>();
	public static final WeakHashMap buttonIconTints = new WeakHashMap<>();
	public static final WeakHashMap buttonMetrics = new WeakHashMap<>();
	public static final WeakHashMap buttonCheckedStates = new WeakHashMap<>();
	public static final WeakHashMap textFieldStates = new WeakHashMap<>();

	public static final class PendingTask {
		public long handle;
		public volatile boolean cancelled;

		public PendingTask() {}
	}

	public static final class NavDrawerMenu extends NavigationView {
		public ViewGroup container;

		public NavDrawerMenu(Context context) {
			super(context);
		}
	}
	public static final WeakHashMap buttonExtras = new WeakHashMap<>();
	public static final Set hiddenViews = Collections.newSetFromMap(new WeakHashMap<>());
	public static final WeakHashMap viewPaddings = new WeakHashMap<>();
	public static final WeakHashMap viewDecorations = new WeakHashMap<>();
	public static final WeakHashMap viewConstraints = new WeakHashMap<>();
	public static final Set registeredIds = new HashSet<>();
	/** Pages marked through markNavChromePage. */
	public static final Set navChromePages = Collections.newSetFromMap(new WeakHashMap<>());
	public static int nextId = 3495;
	public static final HashMap resourceCache = new HashMap<>();





	/** Creates a button; its original colors and sizing are captured for later restyling. */
	public static View makeButton(final long handle, String text) {
		// Filled in the order [minWidth, minimumWidth, paddingStart, paddingEnd], the order
		// buttonInsets documents.
		int[] metrics = new int[4];
		final MaterialButton button = new MaterialButton(ctx);
		// Stock tints, text colours, min widths and side padding are captured right after
		// construction, so setButtonStyle can restore them after a style change.
		defaultBackgroundTints.put(button, button.getBackgroundTintList());
		defaultTextColors.put(button, button.getTextColors());
		defaultIconTints.put(button, button.getIconTint());
		metrics[0] = button.getMinWidth();
		metrics[1] = button.getMinimumWidth();
		metrics[2] = button.getPaddingStart();
		metrics[3] = button.getPaddingEnd();
		buttonInsets.put(button, metrics);
		button.setText(text);
		// One line, ellipsized at the end.
		button.setMaxLines(1);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Kind 0 reports the click.
				nativeOnEvent(handle, 0, 0.0, null);
				// Restore a stored checked state after the click.
				Boolean checked = checkedStates.get(button);
				// Clicking a checkable MaterialButton toggles it; the state from setButtonSelected
				// is put back so only native changes it.
				if (checked != null && button.isCheckable()) {
					button.setChecked(checked);
				}
			}
		});
		return button;
	}

	public static View makeCanvas(long handle) {
		return new DayCanvasView(ctx, handle);
	}

	public static View makeContainer() {
		return new ShapeLayout(ctx);
	}

	public static View makeCover(long hostHandle, boolean isActivation) {
		return new DayHostView(ctx, hostHandle, isActivation);
	}

	/** Creates a MaterialDivider, or a plain view filled with the theme's divider color. */
	public static View makeDivider(boolean vertical) {
		// Horizontal dividers are MaterialDividers; vertical ones are a plain view filled with
		// colorOutlineVariant, or grey at alpha 0x33 when the attribute is missing.
		if (!vertical) {
			return new com.google.android.material.divider.MaterialDivider(ctx);
		}
		View divider = new View(ctx);
		divider.setBackgroundColor(MaterialColors.getColor(ctx, com.google.android.material.R.attr.colorOutlineVariant, 0x33808080));
		return divider;
	}

	/** Creates an image view from a named source, optionally tinted. */
	public static View makeImage(String name, int kind, int tint) {
		View iv = createImageViewFromSource(name, kind);
		if (tint != 0 && iv instanceof ImageView) {
			ImageView imageView = (ImageView) iv;
			// Mode 1 views are registered before tinting, so later tint resets keep the theme
			// colour.
			if (tint == 1) pendingFocusViews.add(imageView);
			tintImage(imageView, tint);
		}
		return iv;
	}

	/** Creates an image view showing the bitmap registered under {@code key}, if any. */
	public static View makeImageBitmap(long key, int scaling) {
		ImageView iv = createScaledImageView(scaling);
		// Shows the bitmap held in bitmaps; an unknown key leaves the view empty.
		Bitmap b = bitmaps.get(key);
		if (b != null) iv.setImageBitmap(b);
		return iv;
	}

	/** Creates an image view from encoded image bytes. */
	public static View makeImageBytes(byte[] bytes, int scaling) {
		ImageView iv = createScaledImageView(scaling);
		if (bytes != null) {
			// Bytes that do not decode leave the view empty.
			Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (b != null) iv.setImageBitmap(b);
		}
		return iv;
	}

	/** Creates a text label. */
	public static View makeLabel(String text) {
		DecoratedTextView tv = new DecoratedTextView(ctx);
		tv.setDayText(text);
		return tv;
	}

	/**
	 * Creates a list backed by a {@link DayListView} whose rows are bound by the
	 * native tier, optionally with drag-to-reorder and swipe-to-delete.
	 */
	public static View makeList(long handle, int rowHeight, boolean rowSelectable,
            boolean dragSupported, boolean swipeSupported, String swipeLabel) {
		DayListView pinned = new DayListView(ctx, handle, rowHeight);
		// Reduced motion disables item animations.
		if (isMotionReduced()) {
			pinned.setItemAnimator(null);
		}
		pinned.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(ctx));

		// Report changes of the first visible row back to the native side.
		final int[] lastFirst = new int[]{ -1 };
		final DayListView finalPinned = pinned;
		pinned.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
			@Override public void onScrolled(androidx.recyclerview.widget.RecyclerView rv, int dx, int dy) {
				// With viewport reporting on, the coalesced viewport update replaces the first-row
				// event.
				if (finalPinned.reportViewport) {
					finalPinned.scheduleViewportUpdate();
				} else {
					androidx.recyclerview.widget.LinearLayoutManager lm =
						(androidx.recyclerview.widget.LinearLayoutManager) rv.getLayoutManager();
					// Otherwise only a changed first row is sent, as kind 12 with the row in the
					// value slot.
					int first = lm.findFirstVisibleItemPosition();
					if (first >= 0 && first != lastFirst[0]) {
						lastFirst[0] = first;
						nativeOnEvent(handle, 12, first, "day-list-first-visible");
					}
				}
				// The pinned header follows every scroll.
				finalPinned.updatePinnedHeader();
			}
		});

		androidx.recyclerview.widget.RecyclerView.Adapter<BridgeViewHolder> adapter =
			new androidx.recyclerview.widget.RecyclerView.Adapter<BridgeViewHolder>() {
				@Override
				public int getItemViewType(int position) {
					// The row kind from native becomes the adapter's view type, so rows of
					// different kinds are not recycled into each other.
					return finalPinned.rowKind(position);
				}

				@Override
				public BridgeViewHolder onCreateViewHolder(ViewGroup parent, int kind) {
					// Rows are full width and start at the list's fixed rowHeight.
					ShapeLayout item = new ShapeLayout(ctx);
					item.setLayoutParams(new androidx.recyclerview.widget.RecyclerView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
					// Kind 2 rows are not focusable; kind 1 rows are not focusable and are
					// announced as headings; data rows get a ripple when rows are selectable.
					if (kind == 2) {
						item.setFocusable(false);
					} else if (kind == 1) {
						// Non-focusable row announced as an accessibility heading.
						item.setFocusable(false);
						ViewCompat.setAccessibilityHeading(item, true);
					} else {
						// Data row: selectable foreground when rows are selectable.
						if (rowSelectable) setSelectableForeground(item, true);
					}
					return new BridgeViewHolder(item);
				}

				@Override
				public void onBindViewHolder(final BridgeViewHolder holder, int position) {
					// Native fills the recycled cell for this row.
					nativeListBind(handle, position, holder.itemView);
					// Only data rows of a selectable list get the click listener. The position is
					// read at click time, since the bound position can move; a click sends kind 4
					// and then kind 31 with the row.
					if (rowSelectable && holder.getItemViewType() == 0) {
						applyActivation(holder.itemView, nativeListIsSelected(handle, position));
						holder.itemView.setOnClickListener(new View.OnClickListener() {
							@Override public void onClick(View v) {
								int pos = holder.getBindingAdapterPosition();
								if (pos != RecyclerView.NO_POSITION) {
									nativeOnEvent(handle, 4, pos, "");
									nativeOnEvent(handle, 31, pos, "");
								}
							}
						});
					}
				}

				@Override
				public void onViewRecycled(BridgeViewHolder holder) {
					// Native is told the cell is free so it can drop what it bound there.
					nativeListRecycle(handle, holder.itemView);
				}
				// The row count is asked from native each time the adapter needs it.
				@Override
				public int getItemCount() { return nativeListLen(handle); }
			};

		pinned.setAdapter(adapter);

		if (dragSupported || swipeSupported) {
			// Swipe band paint in a fixed red, and white label text at 14 sp so the label follows
			// the user's font scale.
			final Paint swipeBg = new Paint();
			swipeBg.setColor(0xFFB3261E);
			final Paint textPaint = new Paint();
			textPaint.setColor(0xFFFFFFFF);
			textPaint.setAntiAlias(true);
			textPaint.setTextSize(14f * ctx.getResources().getDisplayMetrics().scaledDensity);

			ItemTouchHelper.Callback callback =
				new ItemTouchHelper.Callback() {
					@Override
					public int getMovementFlags(androidx.recyclerview.widget.RecyclerView rv,
									androidx.recyclerview.widget.RecyclerView.ViewHolder vh) {
						// Only data rows move or swipe; headers and other kinds stay fixed.
						if (vh.getItemViewType() != 0) return 0;
						// Dragging is vertical only.
						int dragFlags = dragSupported ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN) : 0;
						int swipeFlags = 0;
						if (swipeSupported) {
							// Swipe toward the start edge is offered per row, only when native
							// allows deleting that row.
							int pos = vh.getBindingAdapterPosition();
							if (pos != androidx.recyclerview.widget.RecyclerView.NO_POSITION
								&& nativeListCanDelete(handle, pos)) {
								swipeFlags = ItemTouchHelper.START;
							}
						}
						return makeMovementFlags(dragFlags, swipeFlags);
					}

					@Override
					public boolean canDropOver(androidx.recyclerview.widget.RecyclerView rv,
										androidx.recyclerview.widget.RecyclerView.ViewHolder src,
										androidx.recyclerview.widget.RecyclerView.ViewHolder tgt) {
						int from = src.getBindingAdapterPosition();
						int to = tgt.getBindingAdapterPosition();
						if (from == androidx.recyclerview.widget.RecyclerView.NO_POSITION
							|| to == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return false;
						// Rows of kind 2 cannot be drop targets.
						if (tgt.getItemViewType() == 2) return false;
						return nativeListCanDrop(handle, from, to);
					}

					// A long press on a movable row starts a drag.
					@Override
					public boolean isLongPressDragEnabled() { return true; }

					@Override
					public void onSwiped(androidx.recyclerview.widget.RecyclerView.ViewHolder vh, int dir) {
						int pos = vh.getBindingAdapterPosition();
						if (pos == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return;
						androidx.recyclerview.widget.RecyclerView.Adapter<?> current = finalPinned.getAdapter();
						// The adapter is told only after native accepted the delete, so
						// getItemCount already reflects the removal.
						if (nativeListDelete(handle, pos)) {
							if (current != null) {
								((androidx.recyclerview.widget.RecyclerView.Adapter<?>) current).notifyItemRemoved(pos);
								// adapterRowCount is never decremented below 0. For example, 5
								// becomes 4, and 0 stays 0.
								if (finalPinned.adapterRowCount > 0) {
									finalPinned.adapterRowCount -= 1;
								}
							}
						} else if (current != null) {
							// Deletion refused: redraw the swiped row in place.
							((androidx.recyclerview.widget.RecyclerView.Adapter<?>) current).notifyItemChanged(pos);
						}
					}

					@Override
					public boolean onMove(androidx.recyclerview.widget.RecyclerView rv,
									 androidx.recyclerview.widget.RecyclerView.ViewHolder src,
									 androidx.recyclerview.widget.RecyclerView.ViewHolder tgt) {
						int from = src.getBindingAdapterPosition();
						int to = tgt.getBindingAdapterPosition();
						if (from == androidx.recyclerview.widget.RecyclerView.NO_POSITION
							|| to == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return false;
						// Native moves first, and notifyItemMoved follows only on success, which
						// keeps the adapter in step with nativeListLen.
						if (!nativeListMove(handle, from, to)) return false;
						androidx.recyclerview.widget.RecyclerView.Adapter<?> a = rv.getAdapter();
						if (a != null) ((androidx.recyclerview.widget.RecyclerView.Adapter<?>) a).notifyItemMoved(from, to);
						return true;
					}

					@Override
					public void onChildDraw(android.graphics.Canvas c,
								   androidx.recyclerview.widget.RecyclerView rv,
								   androidx.recyclerview.widget.RecyclerView.ViewHolder vh,
								   float dX, float dY,
								   int actionState, boolean isCurrentlyActive) {
						if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX != 0) {
							// Paints the red band uncovered by the swiped row, plus the
							// swipe label when it fits.
							View item = vh.itemView;
							// Example: with left 0 and right 1000, a swipe of dX = −300 uncovers
							// 700..1000 on the right.
							float left = dX < 0 ? item.getRight() + dX : item.getLeft();
							float right = dX < 0 ? item.getRight() : item.getLeft() + dX;
							c.drawRect(left, item.getTop(), right, item.getBottom(), swipeBg);

							String label = swipeLabel;
							if (label != null && !label.isEmpty()) {
								float pad = 16f * ctx.getResources().getDisplayMetrics().density;
								// Ascent is negative, so subtracting descent plus ascent centres
								// the text's glyph box vertically in the row.
								float y = item.getTop() + (item.getHeight() - (textPaint.descent() + textPaint.ascent())) / 2f;
								float w = textPaint.measureText(label);
								float tx = dX < 0 ? item.getRight() - pad - w : item.getLeft() + pad;
								// The label is drawn only once the band is wider than the label
								// plus both paddings.
								if (Math.abs(dX) > w + pad * 2) {
									c.drawText(label, tx, y, textPaint);
								}
							}
						}
						// super moves the row itself by the swipe offset.
						super.onChildDraw(c, rv, vh, dX, dY, actionState, isCurrentlyActive);
					}
				};
			new ItemTouchHelper(callback).attachToRecyclerView(pinned);
		}

		return pinned;
	}

	public static View makeNavHost(long handle, String title, boolean compact, float elevation) {
		return new BridgeView(ctx, handle, title, compact, elevation);
	}

	/** Creates a navigation menu; selecting an item reports its index. */
	public static View makeNavMenu(final long handle, String items, String selection, String header) {
		ContainerView menu = new ContainerView(ctx);
		// Transparent background and untinted icons, so row icons keep their own colours.
		menu.setBackgroundColor(0);
		menu.setItemIconTintList(null);
		// The tag holds the handle; setNavRefreshing reads it for kind 35.
		menu.setTag(Long.valueOf(handle));
		// Edge to edge: items start below the top inset plus the action bar height, and
		// clipToPadding false lets the list scroll under that padding.
		if (DayActivity.edgeToEdge) {
			// Keep the items clear of the top inset and the action bar.
			TypedValue value = new TypedValue();
			int actionBarHeight = ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)
				? TypedValue.complexToDimensionPixelSize(value.data,
				ctx.getResources().getDisplayMetrics()) : 0;
			menu.setPadding(0, DayActivity.topInset + actionBarHeight, 0, 0);
			menu.setClipToPadding(false);
		}
		menu.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// Item ids are offset by 0x01000000.
				nativeOnEvent(handle, 4, item.getItemId() - 16777216, null);
				// Returning true shows the item as selected; the value sent is the row index, so
				// id 0x01000002 reports 2.
				return true;
			}
		});
		populateNavMenu(menu, items, selection, header);
		return menu;
	}

	/**
	 * Fills a nav menu made by makeNavMenu: items are labels separated by U+001F, and row i gets id
	 * 0x01000000 + i. selection is the checked row's index ("" or negative: none); a non-empty
	 * header puts the rows in one section under it.
	 */
	public static void populateNavMenu(ContainerView nav, String items, String selection, String header) {
		Menu menu = nav.getMenu();
		menu.clear();
		// A non-empty header puts the rows into one submenu titled with it.
		if (header != null && !header.isEmpty()) menu = menu.addSubMenu(header);
		// Splitting with −1 keeps empty labels, so "a", U+001F, U+001F gives three rows.
		String[] labels = items.isEmpty() ? new String[0] : items.split("\u001f", -1);
		for (int i = 0; i < labels.length; i++) menu.add(0, 0x01000000 + i, i, labels[i]).setCheckable(true);
		// An unparsable selection gives 0 through parseLongSafe, checking the first row.
		int index = selection.isEmpty() ? -1 : (int) parseLongSafe(selection);
		if (index >= 0) nav.setCheckedItem(0x01000000 + index);
	}

	/**
	 * Refills a nav menu from lists separated by U+001F: action ids, labels and icon names
	 * (loadDrawable). Row i gets id 0x01000000 + i; a row with a non-zero action id reports kind 13
	 * to that id when clicked (as populateMenu's items do), in place of being selected.
	 */
	public static void populateNavMenu(NavigationView nav, String actionIds, String labels, String systemImages) {
		Menu menu = nav.getMenu();
		menu.clear();
		String[] ids = actionIds.isEmpty() ? new String[0] : actionIds.split("\u001f", -1);
		String[] names = labels.isEmpty() ? new String[0] : labels.split("\u001f", -1);
		String[] icons = systemImages.isEmpty() ? new String[0] : systemImages.split("\u001f", -1);
		// Labels decide the row count; missing ids or icons only leave those rows without them.
		for (int i = 0; i < names.length; i++) {
			MenuItem item = menu.add(0, 0x01000000 + i, i, names[i]).setCheckable(true);
			if (i < icons.length && !icons[i].isEmpty()) item.setIcon(loadDrawable(nav.getContext(), icons[i]));
			final long action = i < ids.length && !ids[i].isEmpty() ? parseLongSafe(ids[i]) : 0;
			// A row with an action reports kind 13 to it and returns true, which consumes the
			// click.
			if (action != 0) item.setOnMenuItemClickListener(clicked -> {
				nativeOnEvent(action, 13, 0.0, "");
				return true;
			});
		}
	}

	/** Creates a page container that reports each size change as "width,height". */
	public static View makeNavPage(final long handle, boolean navPageMode) {
		ShapeLayout page = new ShapeLayout(ctx);
		page.navPageMode = navPageMode;
		page.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int width = right - left;
				int height = bottom - top;
				// Layout passes without a size change are not reported; a change sends kind 6 with
				// "width,height".
				if (width == oldRight - oldLeft && height == oldBottom - oldTop) {
					return;
				}
				nativeOnEvent(handle, 6, 0.0, width + "," + height);
			}
		});
		return page;
	}

	public static View makeNavSuite(long handle, int style) {
		return new AdapterHost(ctx, handle, style);
	}

	/** Creates a determinate progress bar (0..1000), or an indeterminate spinner. */
	public static View makeProgress(boolean determinate, double fraction) {
		if (determinate) {
			LinearProgressIndicator p = new LinearProgressIndicator(ctx);
			p.setMax(1000);
			p.setIndeterminate(false);
			// Fractions become per mille: 0.25 gives 250 of 1000.
			p.setProgress(toPerMille(fraction));
			return p;
		}
		CircularProgressIndicator spinner = new CircularProgressIndicator(ctx);
		spinner.setIndeterminate(true);
		return spinner;
	}

	/**
	 * Creates a horizontal or vertical scroll view holding a single content container.
	 *
	 * <p>Behavior bits: 1 hides the scroll bars, 2 disables over-scroll, 4 always allows it.
	 */
	public static View makeScroll(final boolean isHorizontal, final int behavior, final float deceleration, final long handle) {
		// The holder lets each scroll view be constructed before its ScrollController, which needs
		// the view. holder[0] is still null during construction.
		final ScrollController[] holder = new ScrollController[1];
		final FrameLayout scroll;
		if (isHorizontal) {
			scroll = new HorizontalScrollFocusView(ctx, holder);
		} else {
			scroll = new ScrollFocusView(ctx, holder);
		}
		// Created right after the view, before any layout or touch reaches the scroll view.
		holder[0] = new ScrollController(scroll, handle, behavior, deceleration, isHorizontal);

		// The content keeps its own size (setScrollContent fixes it) instead of stretching to the
		// viewport.
		if (scroll instanceof ScrollView) {
			((ScrollView) scroll).setFillViewport(false);
		} else {
			((HorizontalScrollView) scroll).setFillViewport(false);
		}

		final boolean showBars = (behavior & 1) != 0;
		if (showBars) {
			scroll.setVerticalScrollBarEnabled(false);
			scroll.setHorizontalScrollBarEnabled(false);
		}

		// Bit 2 wins over bit 4 when both are set; with neither, the platform default applies.
		if ((behavior & 2) != 0) {
			scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		} else if ((behavior & 4) != 0) {
			scroll.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		}

		// Each scroll view gets one ShapeLayout child; unwrapScrollView and setScrollContent rely
		// on it being the first child.
		ShapeLayout inner = new ShapeLayout(ctx);
		scroll.addView(inner);

		return scroll;
	}

	/**
	 * Creates a slider. User changes report the live value; changes outside a drag, and
	 * the end of a drag, also report the final value.
	 */
	public static View makeSlider(final long handle, double value, double min, double max) {
		Slider s = new Slider(ctx);
		s.setValueFrom((float) min);
		s.setValueTo((float) max);
		// The initial value is clamped into the range before setValue.
		final float clamped = (float) Math.max(min, Math.min(max, value));
		s.setValue(clamped);
		// True between the slider's start and stop tracking callbacks.
		final boolean[] isDragging = new boolean[]{ false };

		s.addOnChangeListener(new Slider.OnChangeListener() {
			@Override
			public void onValueChange(Slider slider, float value, boolean fromUser) {
				// Programmatic changes (fromUser false) are not reported.
				if (fromUser) {
					nativeOnEvent(handle, 3, value, null);
					// Outside a drag the change is also final.
					if (!isDragging[0]) {
						nativeOnEvent(handle, 22, value, null);
					}
				}
			}
		});

		s.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
			@Override
			public void onStartTrackingTouch(Slider slider) {
				isDragging[0] = true;
			}

			@Override
			public void onStopTrackingTouch(Slider slider) {
				// Ending a drag reports the final value as kind 22; during a drag only kind 3 is
				// sent.
				isDragging[0] = false;
				nativeOnEvent(handle, 22, slider.getValue(), null);
			}
		});

		return s;
	}

	/** Creates a single-line text field reporting edits, focus changes and submission. */
	public static View makeTextField(final long handle, String text, String hint) {
		TextInputLayout layout = new TextInputLayout(ctx);
		layout.setHint(hint);
		layout.setGravity(16);
		TextInputEditText edit = new TextInputEditText(layout.getContext());
		edit.setText(text);
		edit.setSingleLine(true);
		final TextFieldState fieldState = new TextFieldState();
		// The default input type is saved for setInputTraits, and the state is keyed by the
		// layout, which is the view the bridge hands out.
		fieldState.defaultInputType = edit.getInputType();
		fieldStates.put(layout, fieldState);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable) {
				// Edits made while suppressEvents is set (setTextField, setInputTraits) are not
				// reported as kind 1.
				if (!fieldState.suppressEvents) {
					nativeOnEvent(handle, 1, 0.0, editable.toString());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
		});
		edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!fieldState.suppressEvents) {
					// Kind 16 reports focus gain (1) and loss (0).
					nativeOnEvent(handle, 16, hasFocus ? 1.0 : 0.0, null);
				}
			}
		});
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Submit on any IME action other than none/unspecified, or on an Enter key press.
				boolean imeAction = actionId != 1 && actionId != 0;
				// Either way kind 17 reports the submission.
				boolean enterPressed = event != null && event.getKeyCode() == 66 && event.getAction() == 0;
				if (imeAction || enterPressed) {
					nativeOnEvent(handle, 17, 0.0, null);
				}
				// Returning false leaves the action to the platform's default handling as well.
				return false;
			}
		});
		// The editor fills the layout's width and wraps its height.
		layout.addView(edit, new LinearLayout.LayoutParams(-1, -2));
		return layout;
	}

	/** Creates a toggle switch reporting its checked state. */
	public static View makeToggle(final long handle, boolean checked, boolean enabled) {
		MaterialSwitch toggle = new MaterialSwitch(ctx);
		toggle.setChecked(checked);
		toggle.setEnabled(enabled);
		// Every checked change is reported, programmatic ones included; setToggle writes only when
		// the state differs.
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				nativeOnEvent(handle, 2, isChecked ? 1.0 : 0.0, null);
			}
		});
		return toggle;
	}

	public static View makeTree(long handle, int rowHeight, boolean rowSelectable) {
		return new TreeListView(handle, rowHeight, rowSelectable);
	}

	public static void markNavChromePage(View view) {
		navChromePages.add(view);
	}

	/** Height of {@code view} measured without constraints. */
	public static int measureHeight(View view) {
		// Both specs are unspecified, so the view reports its natural size.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
		return view.getMeasuredHeight();
	}

	/** Height of {@code view} measured with at most {@code width} pixels of width. */
	public static int measureHeightForWidth(View view, int width) {
		view.measure(View.MeasureSpec.makeMeasureSpec(width, Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(0, 0));
		return view.getMeasuredHeight();
	}

	/**
	 * Measures {@code text} and returns "advance,lineHeight,ascent,capHeight,
	 * boundsLeft,boundsTop,boundsWidth,boundsHeight", tops relative to the line top.
	 */
	public static String measureText(String text, double size, int weight, boolean italic, String family) {
		Paint paint = new Paint(1);
		paint.setTextSize((float) size);
		paint.setTypeface(typeface(family, weight, italic));
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// Ascent made positive: the distance from the baseline to the line top.
		float ascent = -fontMetrics.ascent;
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		Rect capBounds = new Rect();
		paint.getTextBounds("H", 0, 1, capBounds);
		// Bounds are relative to the baseline, so adding the ascent makes the top relative to the
		// line top: ascent 18 with a glyph top of −14 gives 4. Cap height comes from the bounds of
		// "H".
		return paint.measureText(text) + "," + (fontMetrics.descent - fontMetrics.ascent) + "," + ascent + "," + -capBounds.top
				+ "," + bounds.left + "," + (bounds.top + ascent) + "," + bounds.width() + "," + bounds.height();
	}

	/** Width of {@code view} measured without constraints. */
	public static int measureWidth(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
		return view.getMeasuredWidth();
	}

	public static void mountSettled() {
		if (ctx instanceof DayActivity) ((DayActivity) ctx).onMountSettled();
	}

	/** Moves {@code child} under {@code parent} to {@code index}; a pinned host view stays in place. */
	public static void moveChild(View parent, View child, int index) {
		if (child instanceof DayHostView && ((DayHostView) child).pinned) {
			return;
		}
		View target = unwrapScrollView(parent);
		// A child with a different parent, or a parent with no group to hold it, is re-added
		// through addChild, which appends at the end.
		if (!(target instanceof ViewGroup) || child.getParent() != target) {
			removeChild(child);
			addChild(parent, child);
			return;
		}
		ViewGroup group = (ViewGroup) target;
		// Already at the requested index: nothing to do.
		if (group.indexOfChild(child) == index) return;
		group.removeView(child);
		// The index is clamped after removal: with 3 children and index 5, the child goes last
		// (index 2).
		group.addView(child, Math.max(0, Math.min(index, group.getChildCount())));
	}

	/** Copies {@code input} to {@code output}, then closes both. */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		// Both streams are closed even when copying fails; a read of 0 bytes is treated like the
		// end of the stream.
		try (InputStream in = input; OutputStream out = output) {
			byte[] buffer = new byte[8192];
			while (true) {
				int read = in.read(buffer);
				if (read <= 0) {
					break;
				}
				out.write(buffer, 0, read);
			}
			out.flush();
		}
	}

    /**
     * Per-view gesture configuration and live touch state, created by stateOf and shared by the
     * shared touch listener, handleTouch, updateGestureTouch, TapListener and notifyScroll.
     */
    public static final class GestureState {
        public long lastEventTime;
        /**
         * Last in-view point of an armed press, sent with its end.
         */
        public float dragStartX;
        public float dragStartY;
        public boolean pointersEnabled;
        public boolean clickEnabled;
        public boolean longPressEnabled;
        /**
         * Set on an up until two main-thread turns later, so notifyScroll can tell a touch-driven
         * click from another one.
         */
        public boolean capturing;
        public boolean doubleTapEnabled;
        public boolean consumed;
        public boolean pressEnabled;
        public long clickHandle;
        public long dragHandle;
        public long doubleTapEventId;
        public long longPressEventId;
        public long pressHandle;
        public long pointerEventId;
        public long downTime;
        public boolean detachListenerAdded;
        /**
         * 0 starts a drag at the down; 1 starts one on a mostly horizontal move; any other value
         * on a mostly vertical one.
         */
        public int dragAxis;
        public GestureDetector detector;
        public TapListener listener;
        public VelocityTracker velocityTracker;
        public float downX;
        public float downY;
        public float lastX;
        public float lastY;
        public boolean dragging;
        /**
         * Set when the first decisive move went along the wrong axis; moves are ignored for the
         * rest of the gesture.
         */
        public boolean dragRefused;
        public boolean multiTouch;
        public boolean longPressFired;
        public boolean dragEnabled;
        /**
         * True between a press start (sub-kind 6) and its end (sub-kind 7).
         */
        public boolean pressArmed;
        /**
         * Screen origin of the view at the press down, compared in dispatchGestureTouch.
         */
        public final int[] location = new int[2];
        /**
         * Last position per pointer id, used by reportPointers to tell moved from stationary.
         */
        public final SparseArray<float[]> pointerStates = new SparseArray<>();
    }
    public static View activeView;
    // Snapshot readiness, keyed on the snapshot's root view so a replaced root starts a new wait.
    public static final class CancelState {
        public long handle;
        public volatile boolean ready;

        public CancelState() {}
    }
    /**
     * Snapshot readiness per root view, used by prepareSnapshot.
     */
    public static final WeakHashMap<View, CancelState> accessibilityInfo = new WeakHashMap<>();
    public static boolean receiverRegistered = false;

    public static boolean nativeBack() {
        // With no active BridgeView shown and the app callback missing or disabled, false tells
        // the caller to handle back itself. Otherwise the press goes through the activity's
        // OnBackPressedDispatcher, and ctx must be a FragmentActivity.
        if (!hasActiveBridgeChild(((Activity) ctx).getWindow().getDecorView())) {
            OnBackPressedCallback callback = appBackListener;
            if (callback == null || !callback.isEnabled()) {
                return false;
            }
        }
        ((FragmentActivity) ctx).getOnBackPressedDispatcher().onBackPressed();
        return true;
    }
    public static void navPop(View v) { ((BridgeView) v).popPage(); }
    public static void navPush(View v, String route, boolean animated) { ((BridgeView) v).pushPage(route, animated); }

    public static boolean navScrollToEdge(View stackRoot, boolean animated) {
        if (!(stackRoot instanceof NavigationView)) {
            return false;
        }
        // Returns true once the work is posted, before anything scrolls.
        RecyclerView recycler = (RecyclerView) findRecyclerContainer((NavigationView) stackRoot);
        if (recycler == null) {
            return false;
        }
        // Runs on a later main-thread turn; an empty list is left alone.
        mainHandler.post(() -> {
            RecyclerView.Adapter<?> adapter = recycler.getAdapter();
            if (adapter == null || adapter.getItemCount() == 0) {
                return;
            }
            // The nearest BridgeView ancestor learns whether the edge scroll is animated.
            for (ViewParent p = stackRoot.getParent(); p != null; p = p.getParent()) {
                if (p instanceof BridgeView) {
                    ((BridgeView) p).setEdgeScrollAnimated(animated);
                    break;
                }
            }
            // Any fling is stopped, and a layout is requested so the pre-draw listener gets a pass
            // to run in.
            recycler.stopScroll();
            recycler.getViewTreeObserver().addOnPreDrawListener(new ScrollToEndOnPreDraw(recycler, false, adapter));
            recycler.requestLayout();
        });
        return true;
    }

    public static void navSetGuard(View v, boolean enabled) { ((BridgeView) v).setGuard(enabled); }

    public static void navSetTitle(View v, String title) {
        if (v instanceof BridgeView) {
            ((BridgeView) v).setNavTitle(title);
        }
    }

    // Walks up to the root container that sits directly inside the activity's content frame.
    public static View findContentRoot(View view) {
        // Returns null when no BridgeRootView sits directly inside a view with id
        // android.R.id.content.
        while (view != null) {
            ViewParent parent = view.getParent();
            if (view instanceof BridgeRootView && parent instanceof View) {
                ViewParent grandParent = ((View) parent).getParent();
                if (grandParent instanceof View && ((View) grandParent).getId() == android.R.id.content) {
                    return view;
                }
            }
            view = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    public static final HashMap<String, String> navStore = new HashMap<>();
    /**
     * In-memory only: saved navigation state lasts as long as the process; navTake removes the
     * entry it returns.
     */
    public static void navSave(String key, String json) { navStore.put(key, json); }
    public static String navLoad(String key) { return navStore.get(key); }
    public static String navTake(String key) { return navStore.remove(key); }
    public static void openUrl(String url) {
        if (ctx == null || url == null) return;
        try {
            // NEW_TASK lets a non-activity context start it; any failure, such as no app handling
            // the URL, is swallowed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception ignored) {}
    }
    public static void openWindow(long content, String title) {
        Context activity = ctx;
        if (activity == null) return;
        Intent intent = new Intent(activity, DayWindowActivity.class);
        // The native content handle and title travel as extras; MULTIPLE_TASK with NEW_DOCUMENT
        // gives each call its own task.
        intent.putExtra("day.node", content);
        intent.putExtra("day.title", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivity(intent);
    }

    /**
     * Last reported window mode per window handle; reportWindowMode sends kind 34 only on a change
     * unless forced.
     */
    public static final Map<Long, Integer> activityHandles = new HashMap<>();
    public static String pendingMessage;
    public static String deepLinkScheme;
    public static String readDeepLinkScheme(Context context) {
        // Scans the packaged manifest once per process for the first data tag with a non-empty
        // android:scheme. The result is cached even when it is null.
        if (initialized) return deepLinkScheme;
        initialized = true;
        final String androidNamespace = "http://schemas.android.com/apk/res/android";
        try (XmlResourceParser parser = context.getAssets().openXmlResourceParser("AndroidManifest.xml")) {
            int eventType = parser.next();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                if (eventType == XmlResourceParser.START_TAG && "data".equals(parser.getName())) {
                    String scheme = parser.getAttributeValue(androidNamespace, "scheme");
                    if (scheme != null && !scheme.isEmpty()) {
                        deepLinkScheme = scheme;
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Throwable e) {
            Log.w("Day", "could not read the deep-link scheme", e);
        }
        return deepLinkScheme;
    }

    public static void registerShareReceiver() {
        if (receiverRegistered) return;
        receiverRegistered = true;
        // Registered on the application context, so it lives with the process, and not exported,
        // so only broadcasts aimed at this package reach it.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                long handle = intent.getLongExtra("id", 0);
                // Id 0 (missing extra) and broadcasts before events are enabled are ignored.
                if (handle != 0 && eventsEnabled) nativeOnEvent(handle, 13, 0, "");
            }
        };
        ctx.getApplicationContext().registerReceiver(receiver, new IntentFilter("dev.privovio.day.SHARE_ACTION"), Context.RECEIVER_NOT_EXPORTED);
    }

    public static boolean openPopover(View anchor, View content, int widthPx, int heightPx, long handle) {
        // A detached anchor cannot show a popup; false tells the caller nothing opened.
        if (!anchor.isAttachedToWindow()) return false;
        PopupWindow popup = new PopupWindow(content, widthPx, heightPx, true);
        TypedValue background = new TypedValue();
        anchor.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // The theme's colorBackground is painted behind the content.
        popup.setBackgroundDrawable(new ColorDrawable(background.data));
        popup.setOutsideTouchable(true);
        // 6 dp elevation.
        popup.setElevation(anchor.getResources().getDisplayMetrics().density * 6f);
        // Any dismissal other than closePopover (an outside tap, back) removes the entry and tells
        // native.
        popup.setOnDismissListener(() -> { popovers.remove(content); nativePopoverDismissed(handle); });
        popup.showAsDropDown(anchor);
        popovers.put(content, popup);
        return true;
    }

    public static void presentPrompt(long handle, String title, String message, String placeholder,
                              String defaultValue, String primary, String secondary) {
        TextInputLayout inputLayout = new TextInputLayout(ctx);
        inputLayout.setHint(placeholder);
        TextInputEditText input = new TextInputEditText(inputLayout.getContext());
        input.setText(defaultValue);
        input.setSingleLine(true);
        inputLayout.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout wrap = new FrameLayout(ctx);
        // 24 dp side padding and 12 dp top padding around the field.
        int pad = (int) (ctx.getResources().getDisplayMetrics().density * 24);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(inputLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
        builder.setTitle(title);
        if (message != null && !message.isEmpty()) builder.setMessage(message);
        builder.setView(wrap);
        // Positive sends kind 9 with the entered text; negative and cancel send kind 10. Each path
        // removes the dialog entry first, so dismissPresent will not dismiss it again.
        builder.setPositiveButton(primary, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                dialogs.remove(handle);
                nativeOnEvent(handle, 9, 0, input.getText().toString());
            }
        });
        builder.setNegativeButton(secondary, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface d, int which) {
                dialogs.remove(handle);
                nativeOnEvent(handle, 10, 0, null);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) {
                dialogs.remove(handle);
                nativeOnEvent(handle, 10, 0, null);
            }
        });
        Dialog dialog = builder.create();
        dialogs.put(handle, dialog);
        dialog.show();
    }

    public static void present(long handle, boolean prompt, String title, String message,
                        String actions, String roles) {
        String[] labels = actions.isEmpty() ? new String[0] : actions.split("\u001f");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(ctx);
        builder.setTitle(title);
        if (prompt) {
            // List-style action sheet: every choice gets its own row.
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int which) {
                    dialogs.remove(handle);
                    nativeOnEvent(handle, 8, which, null);
                }
            });
        } else {
            if (message != null && !message.isEmpty()) builder.setMessage(message);
            // Role 1 makes a negative button; the first other action becomes positive and later
            // ones neutral. A dialog has one button per slot, so a later action for the same slot
            // replaces an earlier one. Example: labels OK, Cancel, More with roles "0,1,0" give
            // positive OK, negative Cancel and neutral More.
            String[] roleTokens = roles.isEmpty() ? new String[0] : roles.split(",");
            boolean primarySet = false;
            for (int i = 0; i < labels.length; i++) {
                final int idx = i;
                int role = i < roleTokens.length ? Integer.parseInt(roleTokens[i]) : 0;
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int which) {
                        dialogs.remove(handle);
                        nativeOnEvent(handle, 8, idx, null);
                    }
                };
                if (role == 1) {
                    builder.setNegativeButton(labels[i], click);
                } else if (!primarySet) {
                    primarySet = true;
                    builder.setPositiveButton(labels[i], click);
                } else {
                    builder.setNeutralButton(labels[i], click);
                }
            }
        }
        // Back or an outside tap cancels with kind 10.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface d) {
                dialogs.remove(handle);
                nativeOnEvent(handle, 10, 0, null);
            }
        });
        Dialog dialog = builder.create();
        dialogs.put(handle, dialog);
        dialog.show();
    }

    // Encodes every pointer as "id,phase,x,y,pressure,tool", separated by ';'.
    public static void reportPointers(GestureState state, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        // A new gesture clears positions left from the last one.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            state.pointerStates.clear();
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointerId = event.getPointerId(i);
            float x = event.getX(i);
            float y = event.getY(i);
            // Phases: 0 began, 1 moved, 2 stationary (same position as last reported), 3 ended, 4
            // cancelled. On a pointer down or up only the pointer at the action index begins or
            // ends.
            int phase;
            if (actionMasked == MotionEvent.ACTION_CANCEL) {
                phase = 4;
            } else if (actionMasked == MotionEvent.ACTION_DOWN
                    || (actionMasked == MotionEvent.ACTION_POINTER_DOWN && i == actionIndex)) {
                phase = 0;
            } else if (actionMasked == MotionEvent.ACTION_UP
                    || (actionMasked == MotionEvent.ACTION_POINTER_UP && i == actionIndex)) {
                phase = 3;
            } else {
                float[] last = state.pointerStates.get(pointerId);
                phase = last != null && last[0] == x && last[1] == y ? 2 : 1;
            }
            // Ended and cancelled pointers are forgotten; the others store their position for the
            // next comparison.
            if (phase >= 3) {
                state.pointerStates.remove(pointerId);
            } else {
                state.pointerStates.put(pointerId, new float[]{x, y});
            }
            float pressure = event.getPressure(i);
            // Zero, negative or NaN pressure reports as 1, and higher values are capped at 1.
            if (!(pressure > 0f)) {
                pressure = 1f;
            }
            int toolType = event.getToolType(i);
            int tool;
            // Tool 1 mouse, 2 stylus or eraser, 0 anything else.
            if (toolType == MotionEvent.TOOL_TYPE_MOUSE) {
                tool = 1;
            } else if (toolType == MotionEvent.TOOL_TYPE_STYLUS || toolType == MotionEvent.TOOL_TYPE_ERASER) {
                tool = 2;
            } else {
                tool = 0;
            }
            if (builder.length() > 0) {
                builder.append(';');
            }
            builder.append(pointerId);
            builder.append(',');
            builder.append(phase);
            builder.append(',');
            builder.append(x);
            builder.append(',');
            builder.append(y);
            builder.append(',');
            builder.append(Math.min(pressure, 1f));
            builder.append(',');
            builder.append(tool);
        }
        // The stream is over, so stored positions are cleared.
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            state.pointerStates.clear();
        }
        // Sub-kind 8. Example payload: "0,1,120.5,300.0,0.8,0;1,0,400.0,310.0,1.0,0", one record
        // per pointer.
        sendStringEvent(state.pointerEventId, 8, builder.toString());
    }

    public static void reportWindowMode(long handle, boolean force) {
        if (!eventsEnabled) return;
        Activity activity = findActivity(handle);
        if (activity == null) return;
        int mode = systemBarMode(activity, handle);
        // put returns the previous mode; no previous entry counts as 0, so a first mode of 0 is
        // sent only when forced.
        Integer previousBox = activityHandles.put(handle, mode);
        int previous = previousBox != null ? previousBox : 0;
        if (force || previous != mode)
            nativeOnEvent(handle, 34, mode, null);
    }

    public static void presentFileOpen(long window, String title, String types, boolean multiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        String[] mimes = parseTokens(types);
        if (mimes.length > 0) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
        if (multiple) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        launchFilePicker(window, intent, null);
    }

    public static void presentFileSave(long window, String title, String name, String savePath, String note) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME type comes from the suggested name's extension.
        intent.setType(mimeTypeForPath(name));
        if (name != null && !name.isEmpty()) intent.putExtra(Intent.EXTRA_TITLE, name);
        launchFilePicker(window, intent, savePath);
    }
    public static void postMain(long handle) {
        // Native work for the main thread; the handle tells nativeRunPosted what to run.
        mainHandler.post(new Runnable() {
            @Override public void run() { nativeRunPosted(handle); }
        });
    }

    public static void postMainDelayed(long handle, long delayMillis) {
        mainHandler.postDelayed(new Runnable() {
            @Override public void run() { nativeRunPosted(handle); }
        }, delayMillis);
    }

    public static int prepareSnapshot(View root, long handle) {
        // Null means the main activity's decor view; any other view is replaced by its root, so
        // all views of one window share one state.
        if (root == null) root = ((Activity) ctx).getWindow().getDecorView();
        else root = root.getRootView();
        // A detached root cannot draw; 0 means not ready.
        if (!root.isAttachedToWindow()) return 0;
        CancelState state = accessibilityInfo.get(root);
        // A new handle starts a new wait; repeated calls with the same handle only poll the flag.
        if (state == null || state.handle != handle) {
            state = new CancelState();
            state.handle = handle;
            accessibilityInfo.put(root, state);
            // API 29 and up with hardware acceleration: ready once the next frame has been
            // committed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && root.isHardwareAccelerated()) {
                CancelState captured = state;
                Runnable callback = () -> captured.ready = true;
                root.getViewTreeObserver().registerFrameCommitCallback(callback);
            } else {
                // Otherwise ready on the main-thread turn after the first draw. The listener is
                // removed inside that post rather than in onDraw, since a draw listener cannot
                // remove itself during dispatch.
                View watched = root;
                CancelState captured = state;
                ViewTreeObserver.OnDrawListener listener = new ViewTreeObserver.OnDrawListener() {
                    private boolean drawn;
                    @Override public void onDraw() {
                        if (drawn) return;
                        drawn = true;
                        watched.post(() -> finish(watched, captured));
                    }

                    private void finish(View watched, CancelState captured) {
                        if (watched.getViewTreeObserver().isAlive()) {
                            watched.getViewTreeObserver().removeOnDrawListener(this);
                        }
                        captured.ready = true;
                    }
                };
                root.getViewTreeObserver().addOnDrawListener(listener);
            }
            // Invalidating forces a frame, so the wait completes even when nothing else changes.
            root.invalidate();
        }
        return state.ready ? 1 : 0;
    }

    public static String primaryPointer() {
        // Seeded once: "touch" when the device has a touchscreen or there is no context, "mouse"
        // otherwise.
        if (primaryPointerType == null) primaryPointerType = ctx == null || ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                ? "touch" : "mouse";
        return primaryPointerType;
    }
    public static String displayName(Uri uri) {
        // The provider's DISPLAY_NAME, or "file" when it is missing or the query fails; slashes
        // and backslashes become '_' so the name cannot act as a path.
        String result = null;
        try (Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0 && cursor.getString(column) != null) {
                    result = cursor.getString(column);
                }
            }
        } catch (Exception e) {
            Log.w("Day", "display-name lookup failed for " + uri, e);
        }
        if (result == null) result = "file";
        return result.replaceAll("[/\\\\]", "_");
    }

    public static VelocityTracker recycleTracker(VelocityTracker tracker) {
        // Returns null so callers recycle and clear a field in one assignment.
        if (tracker != null) tracker.recycle();
        return null;
    }
    public static boolean handleTouch(View view, GestureState state, MotionEvent event) {
        // dx and dy are measured from the gesture's down point; most payloads are "x,y,dx,dy".
        float x = event.getX(), y = event.getY();
        float dx = x - state.downX, dy = y - state.downY;
        String values = x + "," + y + "," + dx + "," + dy;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every down starts a fresh velocity tracker.
                trackVelocity(state, event, true);
                // Axis 0 drags at once: the stream is claimed and sub-kind 1 (begin) is sent with
                // zero offset.
                if (state.dragAxis == 0) {
                    state.dragging = true;
                    updateParentIntercept(view, event, true);
                    sendStringEvent(state.dragHandle, 1, x + "," + y + "," + 0 + "," + 0);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(state, event, false);
                // After a second finger or a refused axis, moves are ignored for the rest of the
                // gesture.
                if (!state.multiTouch && !state.dragRefused) {
                    if (!state.dragging) {
                        double distance = Math.hypot(dx, dy);
                        // Half the system touch slop: with a slop of 24 px, a 12 px move decides
                        // whether to drag.
                        float slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop() / 2f;
                        if (distance >= slop) {
                            // With axis 1 a mostly horizontal move starts a drag. Otherwise a
                            // mostly vertical one does. The losing axis sets dragRefused, which
                            // ends move handling for the rest of the gesture.
                            boolean alongAxis = state.dragAxis == 1 ? Math.abs(dx) >= Math.abs(dy) : Math.abs(dy) >= Math.abs(dx);
                            if (!alongAxis) {
                                state.dragRefused = true;
                            } else {
                                state.dragging = true;
                                updateParentIntercept(view, event, true);
                                sendStringEvent(state.dragHandle, 1, values);
                            }
                        }
                    } else {
                        // Sub-kind 2 reports each move of an active drag.
                        sendStringEvent(state.dragHandle, 2, values);
                    }
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second pointer is only taken when pinch or rotate is attached; otherwise false
                // leaves it to the rest of the listener.
                if (!hasScaleOrFling(view)) return false;
                if (!state.multiTouch) {
                    // The drag ends once with sub-kind 3, and the pinch or rotation takes over.
                    state.multiTouch = true;
                    if (state.dragging) sendStringEvent(state.dragHandle, 3, values);
                    state.dragging = false;
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends a single-finger drag with sub-kind 3.
                if (state.dragging && !state.multiTouch) sendStringEvent(state.dragHandle, 3, values);
                state.dragging = false;
                state.velocityTracker = recycleTracker(state.velocityTracker);
                return true;
            case MotionEvent.ACTION_UP:
                trackVelocity(state, event, false);
                // A multi-touch gesture ends silently at the last up.
                if (state.multiTouch) {
                    state.velocityTracker = recycleTracker(state.velocityTracker);
                    return true;
                }
                if (state.dragging) {
                    if (state.velocityTracker != null) {
                        // Velocity in px per second for the lifted pointer, in screen space, sent
                        // as sub-kind 9 before the drag end.
                        int pointerId = event.getPointerId(event.getActionIndex());
                        state.velocityTracker.computeCurrentVelocity(1000);
                        sendStringEvent(state.dragHandle, 9, state.velocityTracker.getXVelocity(pointerId) + "," + state.velocityTracker.getYVelocity(pointerId));
                    }
                    sendStringEvent(state.dragHandle, 3, values);
                    state.dragging = false;
                }
                state.velocityTracker = recycleTracker(state.velocityTracker);
                // A click comes from the up only when clicks are on, double tap is off
                // (TapListener confirms taps then) and no long press fired.
                if (!state.clickEnabled || state.doubleTapEnabled) return true;
                if (state.longPressFired) return true;
                // A tap must stay within 40 px of the down point on each axis: 30 right and 10
                // down still clicks, 45 right does not.
                if (Math.abs(dx) < 40f && Math.abs(dy) < 40f) {
                    sendStringEvent(state.clickHandle, 0, x + "," + y + "," + 0 + "," + 0);
                    // Sub-kind 0 is sent, then performClick runs the view's own click handling.
                    view.performClick();
                }
                return true;
            default:
                return false;
        }
    }

    public static void postIndexedEvent(int a, int b, int c) {
        if (!eventsEnabled) return;
        mainHandler.post(new Runnable() {
            // Three ints joined as "a,b,c" and sent as kind 18 on handle 0, posted through
            // mainHandler.
            @Override public void run() { nativeOnEvent(0L, 18, 0, a + "," + b + "," + c); }
        });
    }


    public static boolean systemBarsFlag;
    /**
     * Pending Choreographer callbacks per native handle; requestFrame adds one, and the callback
     * or cancelFrame removes it.
     */
    public static final Map<Long, Choreographer.FrameCallback> frameCallbacks = new HashMap<>();
    /** Background tint of each button as created. */
    public static final Map<View, ColorStateList> defaultBackgroundTints = new WeakHashMap<>();
    /** Text colors of each button as created. */
    public static final WeakHashMap<View, ColorStateList> defaultTextColors = new WeakHashMap<>();
    /** Icon tint of each button as created. */
    public static final WeakHashMap<View, ColorStateList> defaultIconTints = new WeakHashMap<>();
    /** [minWidth, minimumWidth, paddingStart, paddingEnd] of each button as created. */
    public static final WeakHashMap<View, int[]> buttonInsets = new WeakHashMap<>();
    /**
     * Buttons that show only an icon, set by setButtonContent.
     */
    public static final WeakHashMap<View, Boolean> iconOnlyButtons = new WeakHashMap<>();
    /**
     * Buttons in style 5, whose icon tint applyButtonIconTint manages.
     */
    public static final WeakHashMap<View, Boolean> contentObservers = new WeakHashMap<>();
    /** Checked state a button is restored to after each click, if set. */
    public static final WeakHashMap<View, Boolean> checkedStates = new WeakHashMap<>();
    /**
     * Hit slop per view as [top, left, bottom, right] in px, from setHitSlop.
     */
    public static final WeakHashMap<View, int[]> contentDescriptions = new WeakHashMap<>();
    /**
     * Last mode given to setAppearance; MIN_VALUE so the first call is never skipped as a repeat.
     */
    public static int appearance = Integer.MIN_VALUE;
    public static int version = 3495;
    // Android accessibility info carrier, stored per view by setA11y.
    public static final WeakHashMap<View, A11yInfo> a11yInfos = new WeakHashMap<>();
    /**
     * Views with an explicit accessibility label, which setButtonContent leaves alone.
     */
    public static final Map<View, Boolean> hasLabel = new WeakHashMap<>();

    public static final class A11yInfo {
        public String hint = "";
        /**
         * 0 keeps the platform role; ForwardingAccessibilityDelegate maps the other codes.
         */
        public int role = 0;
        public String actionLabel = "";

        public A11yInfo() {}
    }

    /** [0] alpha, [1..2] translation, [3] frame present, [4..7] frame relative to the
     * root in dp, [8] color present, [9] color as unsigned value. */
    public static double[] readDisplayed(View view) {
        double[] out = new double[10];
        float density = view.getResources().getDisplayMetrics().density;
        // Guards the divisions below against a zero or negative density.
        if (density <= 0.0F) density = 1.0F;
        out[0] = view.getAlpha();
        out[1] = view.getTranslationX() / density;
        out[2] = view.getTranslationY() / density;
        // The frame is only reported for attached views inside a content root.
        View root = view.isAttachedToWindow() ? findContentRoot(view) : null;
        if (root != null) {
            int[] loc = new int[2];
            int[] rootLoc = new int[2];
            root.getLocationInWindow(rootLoc);
            double x;
            double y;
            // The parent's window location plus the layout position minus the parent's scroll
            // gives the untransformed frame, so translation, reported separately, is not counted
            // twice.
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
            // Example: a view at window x 300 in a root at x 0 with density 2 gives 150.
            out[4] = (x - rootLoc[0]) / d;
            out[5] = (y - rootLoc[1]) / d;
            out[6] = view.getWidth() / d;
            out[7] = view.getHeight() / d;
        }
        Integer color = backgroundColor(view);
        if (color != null) {
            out[8] = 1.0;
            // Masking gives the unsigned ARGB value, so opaque white is 4294967295 rather than −1.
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
            // API 30 and up: a fresh node info supplies content description, state description,
            // unique id and role code, and [0] "1" marks that this part was filled.
            if (Build.VERSION.SDK_INT >= 30) {
                var info = AccessibilityNodeInfoCompat.wrap(view.createAccessibilityNodeInfo());
                CharSequence text = info.getContentDescription();
                CharSequence state = info.getStateDescription();
                out[2] = text != null ? text.toString() : null;
                out[3] = state != null ? state.toString() : null;
                out[4] = info.getUniqueId();
                out[1] = Integer.toString(accessibilityRoleCode(info));
                out[0] = "1";
            }
        } catch (Throwable e) {
            // A failure clears only the accessibility part.
            for (int n = 0; n <= 4; n++) out[n] = null;
            Log.w("day", "readNative a11y (best-effort)", e);
        }
        try {
            // A TextInputLayout reports its EditText; a layout without one reports itself.
            View field = view instanceof TextInputLayout ? textFieldOf(view) : view;
            if (field == null) field = view;
            // The order matters: EditText and MaterialButton are TextViews too, so they are tested
            // before the plain TextView branch.
            if (field instanceof EditText text) {
                // Password text is left out.
                if (!isSecureTextField(text)) out[5] = text.getText().toString();
            } else if (field instanceof CompoundButton cb) {
                out[7] = cb.isChecked() ? "1" : "0";
            } else if (field instanceof MaterialButton button && checkedStates.containsKey(field)) {
                out[5] = button.getText().toString();
                out[7] = button.isCheckable() && button.isChecked() ? "1" : "0";
            } else if (field instanceof TextView tv) {
                out[5] = tv.getText().toString();
            } else if (field instanceof Slider slider) {
                out[6] = Double.toString(slider.getValue());
            } else if (field instanceof LinearProgressIndicator) {
                ProgressBar bar = (LinearProgressIndicator) field;
                // Only determinate bars on makeProgress's 0..1000 scale report a fraction:
                // progress 250 gives 0.25.
                if (!bar.isIndeterminate() && bar.getMax() == 1000) {
                    out[6] = Double.toString(bar.getProgress() / 1000.0);
                }
            } else if (DayPicker.isPicker(field)) {
                out[5] = DayPicker.readValue(field);
            }
            // Enabled only when both the view and its field are enabled.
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
            // True only when the global animator duration scale is exactly 0; a missing setting
            // counts as 1.
            if (Settings.Global.getFloat(ctx.getContentResolver(), "animator_duration_scale", 1.0F) == 0.0F) {
                return true;
            }
        } catch (RuntimeException e) {}
        return false;
    }

    public static void releaseContextMenu(View view) {
        if (contextMenus.containsKey(view)) setLongPressMenu(view, null);
    }

    public static void removeChild(View view) {
        // Pinned host views stay where they are.
        if (view instanceof DayHostView hostView && hostView.pinned) return;
        // A touch in progress on the view is cancelled before it leaves the tree.
        TouchUtil.cancelTouch(view);
        // Views placed by a CollectionHost are removed through that host.
        var host = CollectionHost.hosts.get(view);
        if (host != null) {
            host.removeChild(view);
            return;
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        // A view whose parent sits directly in an AdapterHost is removed through the host's
        // removeItem.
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
        // Each request replaces the handle's entry. A callback calls native only if it can remove
        // an entry, so after cancelFrame nothing runs, and when two requests overlap the first
        // callback to fire takes the entry and the other does nothing.
        Choreographer.FrameCallback cb = frameTimeNanos -> {
            if (getViewStates().remove(Long.valueOf(handle)) != null) nativeDoFrame(handle, frameTimeNanos);
        };
        frameCallbacks.put(handle, cb);
        Choreographer.getInstance().postFrameCallback(cb);
    }

    public static void resetSurface(View view) {
        // Cancels the fill animation, clears ShapeLayout styling and the background, and returns
        // the outline to the background's shape without clipping.
        cancelAnimator(view, 3);
        if (view instanceof ShapeLayout sl) sl.reset();
        view.setBackground(null);
        view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        view.setClipToOutline(false);
    }

    public static void resizePopover(View content, int w, int h) {
        var window = popovers.get(content);
        // Unknown content views are ignored.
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
            if (authority != null && !authority.isEmpty() && !"localhost".equals(authority)) return null;
            path = uri.getPath();
            if (path == null || !new File(path).isAbsolute()) return null;
        } else {
            path = null;
        }
        if (path != null) {
            // Files are decoded at full size.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) return null;
            return new BitmapDrawable(context.getResources(), bitmap);
        }
        // Drawable resources match the name as given; getIdentifier returns 0 when there is none.
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        if (id != 0) return context.getResources().getDrawable(id, context.getTheme());
        // Example: "star__bold" falls back to "star" when no "star__bold" drawable exists. The
        // base goes through every lookup again, but the suffixed name itself is not looked up
        // among assets.
        String[] suffixes = {"__light", "__bold"};
        for (int n = 0; n < 2; n++) {
            String suffix = suffixes[n];
            if (name.endsWith(suffix)) {
                String base = name.substring(0, name.length() - suffix.length());
                if (!base.isEmpty()) return loadDrawable(context, base);
            }
        }
        // Last resort: an asset of that name, decoded as a bitmap; any failure gives null.
        try {
            try (InputStream stream = context.getAssets().open(name)) {
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (Exception e) {}
        return null;
    }

    /** Map a node's widget class to Day's accessibility role code. */
    public static int accessibilityRoleCode(AccessibilityNodeInfoCompat info) {
        // Heading wins over the class. The codes match those ForwardingAccessibilityDelegate
        // writes: 1 button, 2 toggle, 3 seek bar, 4 text entry, 5 heading, 6 image, 7 progress;
        // class names must match exactly.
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
            // Retries per posted runnable.
            public int attempts = 0;
            @Override public void run() {
                // Retry until the scroller has been laid out.
                int vSize = viewNode instanceof ScrollView ? viewNode.getHeight() : viewNode.getWidth();
                // Up to 10 reposts; after that it proceeds with whatever size the view has.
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
                    // Example: viewport 1000 tall at scrollY 0 and a rect at y 1500 of height 200:
                    // its end 1700 is past 1000, so scrollY becomes 700 and the target is 700,
                    // bottom-aligned. A rect at y 100 with scrollY 500 gives target 100,
                    // top-aligned. A rect already inside leaves the target at the current scrollY.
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
                    // Same rule horizontally: the target is the smaller of the rect's start and
                    // the scroll needed to show its end.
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
            // −1 leaves selection untouched.
            if (selected >= 0) view.setSelected(selected == 1);
            boolean hasLabelText = label != null && !label.isEmpty();
            if (hasLabelText) hasLabel.put(view, Boolean.TRUE);
            else hasLabel.remove(view);
            boolean hasState = state != null && !state.isEmpty();
            // API 30 and up keeps label and state apart. Before that, the state is folded into the
            // content description. With neither label nor state the content description is left as
            // it is.
            if (hasState && Build.VERSION.SDK_INT >= 30) {
                view.setStateDescription(state);
                if (hasLabelText) view.setContentDescription(label);
            } else if (hasState) {
                // No state description before API 30: fold it into the content description.
                view.setContentDescription(hasLabelText ? label + ", " + state : state);
            } else if (hasLabelText) {
                view.setContentDescription(label);
            }
            // Hiding removes the view and its descendants from accessibility; false does not undo
            // an earlier hide.
            if (hide) view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            boolean hasHint = hint != null && !hint.isEmpty();
            boolean hasAction = actionLabel != null && !actionLabel.isEmpty();
            // The forwarding delegate is installed once, wrapping whatever delegate the view had,
            // when a hint, action label or role is first set. Later calls update the same
            // A11yInfo, and empty values or role 0 keep earlier ones.
            if (hasHint || hasAction || role != 0) {
                var info = a11yInfos.get(view);
                if (info == null) {
                    info = new A11yInfo();
                    a11yInfos.put(view, info);
                    ViewCompat.setAccessibilityDelegate(view,
                            new ForwardingAccessibilityDelegate(ViewCompat.getAccessibilityDelegate(view)));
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
        var callback = appBackListener;
        // No callback yet (registerBackCallback not called): nothing to switch.
        if (callback != null) callback.setEnabled(enabled);
    }

    public static void setAppMenu(String text) {
        appMenuText = text;
        // invalidateOptionsMenu makes the activity rebuild its options menu.
        if (ctx instanceof Activity activity) activity.invalidateOptionsMenu();
    }

    public static void setAppearance(int mode) {
        if (!canSetAppearance()) return;
        if (ctx == null) return;
        // Repeating the current mode does nothing.
        if (mode == appearance) return;
        // Mode 0 is light, 1 dark and 2 follows the system. Listeners are only told of a switch for
        // mode 2 or when the requested darkness differs from the current one. Otherwise the mode
        // is set without telling them, since nothing is recreated.
        if (mode == 2 || (mode == 1) != isDarkMode()) {
            appearance = mode;
            var uim = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (uim != null) {
                int nightMode = UiModeManager.MODE_NIGHT_AUTO;
                if (mode == 0) nightMode = UiModeManager.MODE_NIGHT_NO;
                else if (mode == 1) nightMode = UiModeManager.MODE_NIGHT_YES;
                // DayActivity is told before the night mode changes. Example: while dark, mode 1
                // takes the quiet branch; while light, mode 1 takes this one.
                DayActivity.onAppearanceChanging();
                uim.setApplicationNightMode(nightMode);
            }
        } else {
            // Same darkness as now: the mode is stored and applied without the notice.
            appearance = mode;
            var uim = (UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
            if (uim != null) uim.setApplicationNightMode(mode == 1 ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        }
    }

    public static void setButtonContent(View view, String text, String icon, boolean iconOnly) {
        if (!(view instanceof MaterialButton button)) return;
        // A null or empty icon name gives a null drawable, which removes the icon.
        Drawable drawable = loadDrawable(view.getContext(), icon);
        button.setIcon(drawable);
        // Icons are 20 dp, with 6 dp before the text unless icon-only.
        button.setIconSize((int) (view.getResources().getDisplayMetrics().density * 20.0F));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(iconOnly ? 0 : (int) (view.getResources().getDisplayMetrics().density * 6.0F));
        // Text is hidden only when the button is icon-only and the icon resolved; otherwise the
        // text stays visible.
        button.setText(iconOnly && drawable != null ? "" : text);
        // The text doubles as content description unless setA11y gave an explicit label.
        if (!hasLabel.containsKey(button)) button.setContentDescription(text);
        // Icon-only buttons carry the text as tooltip; other buttons have it cleared.
        setTooltip(button, !iconOnly || drawable == null ? null : text);
        if (iconOnly && drawable != null) iconOnlyButtons.put(button, Boolean.TRUE);
        else iconOnlyButtons.remove(button);
        // Re-tinted after the icon-only flag changed.
        applyButtonIconTint(button);
    }

    public static void setButtonMenu(View view, long fnId) {
        // Holds the currently shown menu so a new click replaces it.
        PopupMenu[] shown = {null};
        view.setOnClickListener(clicked -> {
            PopupMenu previous = shown[0];
            if (previous != null) previous.dismiss();
            // The spec is asked from native on each click, so it reflects the current state.
            String spec = nativeButtonMenu(fnId);
            // Checked again after the native call: a view detached meanwhile shows nothing.
            if (spec == null || spec.isEmpty() || !clicked.isAttachedToWindow()) return;
            PopupMenu menu = new PopupMenu(clicked.getContext(), clicked, Gravity.START);
            populateMenu(menu.getMenu(), spec);
            if (menu.getMenu().size() == 0) return;
            shown[0] = menu;
            menu.setOnDismissListener(dismissed -> {
                if (shown[0] == dismissed) shown[0] = null;
            });
            menu.show();
        });
    }

    public static void setButtonSelected(View view, boolean selected) {
        // Stored for makeButton's click listener to restore. A button becomes checkable when first
        // selected and stays so; deselecting a button that was never checkable changes only its
        // selected state.
        checkedStates.put(view, selected);
        view.setSelected(selected);
        if (view instanceof MaterialButton button && (selected || button.isCheckable())) {
            button.setCheckable(true);
            button.setChecked(selected);
        }
    }

    public static void setButtonStyle(View view, int style, int background, int foreground) {
        if (!(view instanceof MaterialButton button)) return;
        int[] insets = buttonInsets.get(button);
        // Styles other than 4 and 5 restore the min widths and side padding captured at creation.
        if (style != 4 && style != 5) {
            if (insets != null) {
                button.setMinWidth(insets[0]);
                button.setMinimumWidth(insets[1]);
                button.setPadding(insets[2], button.getPaddingTop(), insets[3], button.getPaddingBottom());
            }
        } else {
            // Styles 4 and 5 are compact: no minimum width and 12 dp side padding.
            float density = ctx.getResources().getDisplayMetrics().density;
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            int pad = (int) (density * 12.0F);
            button.setPadding(pad, button.getPaddingTop(), pad, button.getPaddingBottom());
        }
        if (style == 5) {
            // Borrow the text colors of a button built with the style attribute.
            MaterialButton reference = new MaterialButton(ctx, null, com.google.android.material.R.attr.borderlessButtonStyle);
            // The background becomes transparent, and the button joins contentObservers so its
            // icon tint follows the icon-only state.
            button.setBackgroundTintList(ColorStateList.valueOf(0));
            button.setTextColor(reference.getTextColors());
            button.setIconTint(reference.getIconTint());
            contentObservers.put(button, Boolean.TRUE);
            applyButtonIconTint(button);
            return;
        }
        contentObservers.remove(button);
        // Style 3 uses the given colours; any other style goes back to the colours captured at
        // creation.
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
        ((DayCanvasView) view).setContent(ops, text, extra);
    }

    public static void setContextMenu(View view, String spec) {
        // A fixed spec ignores the touch point; an empty or null spec removes the menu.
        setLongPressMenu(view, spec != null && !spec.isEmpty() ? ((x, y) -> spec) : null);
    }

    public static void setContextMenuFn(View view, long fnId) {
        // Native builds the spec at long-press time from the touch point.
        setLongPressMenu(view, (x, y) -> nativeContextMenu(fnId, x, y));
    }

    public static void setDeferSystemGestures(boolean defer) {
        // Sets hideSystemBars, which hides the navigation bars while keeping the status bar.
        hideSystemBars = defer;
        applyActivitySystemBars();
    }

    public static void setDocumentTabKeys(View view, String keys) {
        // Only the nearest AdapterHost ancestor receives the keys.
        for (ViewParent parent = view.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof AdapterHost host) {
                host.setTabKeys(keys);
                return;
            }
        }
    }

    public static void setDragAxis(View view, int axis) {
        stateOf(view).dragAxis = axis;
    }

    public static void setEnabled(View view, boolean enabled) {
        // A disabled view first has its touch cancelled.
        if (!enabled) TouchUtil.cancelTouch(view);
        view.setEnabled(enabled);
    }

    public static void setFrame(View view, int x, int y, int w, int h, int[] anim, float[] params) {
        // Pinned host views keep their frame.
        if (view instanceof DayHostView hostView && hostView.pinned) return;
        View parent = (ViewGroup) view.getParent();
        // Collection and adapter hosts lay out their own children.
        if (parent != null && parent.getParent() instanceof CollectionHost) return;
        if (parent != null && parent.getParent() instanceof AdapterHost) return;
        // Only children of a ShapeLayout are positioned here.
        if (!(parent instanceof ShapeLayout layout)) return;
        // Slot 2 is the frame animation.
        cancelAnimator(view, 2);
        // Without recorded bounds (first layout) the frame is set at once.
        int[] from = layout.getChildBounds(view);
        if (hasPositivePadding(anim) && from != null) {
            // Each frame interpolates x, y, width and height from the old bounds, with sizes kept
            // at 0 or more when keyframes overshoot. Moving from x 0 to 100, fraction 0.25 gives
            // 25. A child moved to another parent meanwhile is no longer laid out.
            startValueAnimator(view, 2, anim, params, fraction -> {
                if (view.getParent() != layout) return;
                layout.layoutChild(view, Math.round(lerp(from[0], x, fraction)),
                        Math.round(lerp(from[1], y, fraction)),
                        Math.max(0, Math.round(lerp(from[2], w, fraction))),
                        Math.max(0, Math.round(lerp(from[3], h, fraction))));
            }, () -> {
                // The end places the exact target frame.
                if (view.getParent() == layout) layout.layoutChild(view, x, y, w, h);
            });
            return;
        }
        layout.layoutChild(view, x, y, w, h);
    }

    public static void setHitSlop(View v, int l, int t, int r, int b) {
        // All zeros removes the slop; the parent's touch delegate stays but skips this child.
        if (l == 0 && t == 0 && r == 0 && b == 0) {
            contentDescriptions.remove(v);
            return;
        }
        var had = contentDescriptions.containsKey(v);
        contentDescriptions.put(v, new int[] {t, l, b, r});
        // Tried now; the attach listener covers a view that has no parent yet or moves to another
        // one.
        installTouchDelegate(v);
        // The attach listener is added once per view.
        if (!had) {
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) { setupTouchDelegate(v); }
                @Override public void onViewDetachedFromWindow(View v) {}
            });
        }
    }


  /** Text-field state keyed by its TextInputLayout. */
  public static final WeakHashMap<View, TextFieldState> fieldStates = new WeakHashMap<>();
  public static final HashMap namedValues = new HashMap<>();

  /**
   * secure, readOnly, kind and returnKey hold the last ones setInputTraits applied. applied stays
   * false until one update has finished without throwing.
   */
  public static final class TextFieldState {
    /**
     * Input type of a fresh TextInputEditText, used when kind is 0 or unknown.
     */
    public int defaultInputType;
    public boolean applied;
    public boolean secure;
    public boolean readOnly;
    /**
     * True while code changes the field; makeTextField's text and focus listeners stay silent
     * then.
     */
    public boolean suppressEvents;
    public int kind;
    public int returnKey;

    public TextFieldState() {}
  }

  public static final class TextEntry {
    public String name = "";
    public int index = 0;
    public String value = "";

    public TextEntry() {}
  }

  public static void setInputTraits(View view, boolean secure, boolean readOnly, int kind, int returnKey) {
    TextFieldState st = fieldStates.get(view);
    // Nothing to do for views without state, or when the same traits were already applied
    // successfully.
    boolean same = st != null && st.applied && st.secure == secure && st.readOnly == readOnly
        && st.kind == kind && st.returnKey == returnKey;
    if (st == null || same) return;
    android.widget.EditText et = textFieldOf(view);
    // Changing input type or transformation can fire text and focus callbacks, which stay silent
    // while this is set.
    st.suppressEvents = true;
    try {
      // Typeface, selection and focus are saved because the changes below can reset them.
      Typeface savedTypeface = et.getTypeface();
      int savedStart = et.getSelectionStart(), savedEnd = et.getSelectionEnd();
      boolean hadFocus = et.hasFocus();
      InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (secure) et.setTransformationMethod(PasswordTransformationMethod.getInstance());
      int inputType;
      switch (kind) {
        case 1:  inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; break;
        case 2:  inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; break;
        case 3:  inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI; break;
        case 4:  inputType = InputType.TYPE_CLASS_PHONE; break;
        case 5:  inputType = InputType.TYPE_CLASS_NUMBER; break;
        case 6:  inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL; break;
        case 8: case 9: // password fields
                 inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD; break;
        case 7: case 10: // username or one-time code
                 inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS; break;
        default: inputType = st.defaultInputType; break;
      }
      // secure overrides the variation: text becomes a hidden password and numbers add the number
      // password variation; other classes, such as phone, stay as they are.
      if (secure) {
        int cls = inputType & InputType.TYPE_MASK_CLASS;
        if (cls == InputType.TYPE_CLASS_TEXT)
          inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        else if (cls == InputType.TYPE_CLASS_NUMBER)
          inputType |= InputType.TYPE_NUMBER_VARIATION_PASSWORD;
      }
      boolean needRestart = false;
      // Read-only removes the key listener so typing does nothing. An editable field gets the
      // input type when it differs or when a key listener must be restored, which setInputType
      // recreates.
      if (readOnly) {
        if (et.getKeyListener() != null) et.setKeyListener(null);
      } else if (et.getInputType() != inputType || et.getKeyListener() == null) {
        et.setInputType(inputType);
      }
      et.setTransformationMethod(secure ? PasswordTransformationMethod.getInstance()
                                        : SingleLineTransformationMethod.getInstance());
      // Read-only fields become selectable text so they can still be selected and copied;
      // switching back restores arrow-key movement and clicks.
      if (et.isTextSelectable() != readOnly) {
        et.setTextIsSelectable(readOnly);
        if (!readOnly) {
          et.setMovementMethod(ArrowKeyMovementMethod.getInstance());
          et.setClickable(true); et.setLongClickable(true);
        }
        et.setFocusable(true); et.setFocusableInTouchMode(true);
        // a focused field that becomes read-only hides the soft keyboard
        if (readOnly && hadFocus && imm != null) imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        needRestart = true;
      }
      // Read-only fields do not raise the keyboard on focus.
      et.setShowSoftInputOnFocus(!readOnly);
      // return key: replace the low action bits of the ime options
      int imeOpts = et.getImeOptions() & ~android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
      int action = android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED;
      switch (returnKey) {
        case 1: action = android.view.inputmethod.EditorInfo.IME_ACTION_DONE; break;
        case 2: action = android.view.inputmethod.EditorInfo.IME_ACTION_GO; break;
        case 3: action = android.view.inputmethod.EditorInfo.IME_ACTION_NEXT; break;
        case 4: action = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH; break;
        case 5: action = android.view.inputmethod.EditorInfo.IME_ACTION_SEND; break;
      }
      // Only the action bits change, so other option flags are kept; the IME restarts only when
      // the options actually changed.
      if ((imeOpts | action) != et.getImeOptions()) { et.setImeOptions(imeOpts | action); needRestart = true; }
      // API 26 and up: autofill hints per kind; kinds without a hint clear them and leave autofill
      // importance to the platform.
      if (android.os.Build.VERSION.SDK_INT >= 26) {
        String hint = null;
        switch (kind) {
          case 1:  hint = android.view.View.AUTOFILL_HINT_NAME; break;
          case 2:  hint = android.view.View.AUTOFILL_HINT_EMAIL_ADDRESS; break;
          case 4:  hint = android.view.View.AUTOFILL_HINT_PHONE; break;
          case 7:  hint = android.view.View.AUTOFILL_HINT_USERNAME; break;
          case 8:  hint = android.view.View.AUTOFILL_HINT_PASSWORD; break;
          case 9:  hint = "newPassword"; break;
          case 10: hint = "smsOTPCode"; break;
        }
        if (hint != null) et.setAutofillHints(hint); else et.setAutofillHints((String[]) null);
        et.setImportantForAutofill(hint != null ? android.view.View.IMPORTANT_FOR_AUTOFILL_YES
            : android.view.View.IMPORTANT_FOR_AUTOFILL_AUTO);
      }
      // restore the typeface, focus and selection the changes above may have reset
      if (et.getTypeface() != savedTypeface) et.setTypeface(savedTypeface);
      // Focus lost during the changes is requested back.
      if (hadFocus && !et.hasFocus()) et.requestFocus();
      int len = et.length();
      // The saved selection is clamped to the new length; −1 means no selection and is left alone.
      if (savedStart >= 0 && savedEnd >= 0) et.setSelection(Math.min(savedStart, len), Math.min(savedEnd, len));
      if (needRestart && imm != null) imm.restartInput(et);   // rattle the IME into the new class
      // Traits are stored only after success, so a failed update is tried again by the next call,
      // even with the same traits.
      st.applied = true; st.secure = secure; st.readOnly = readOnly; st.kind = kind; st.returnKey = returnKey;
    } catch (Throwable t) {
      android.util.Log.w("Day", "setInputTraits: " + t);
    } finally {
      // Listeners report again even when the update threw.
      st.suppressEvents = false;
    }
  }

  public static void setLabel(View view, String text) {
    if (view instanceof DecoratedTextView) ((DecoratedTextView) view).setDayText(text);
    else ((TextView) view).setText(text);
  }
  public static void setLabelAlignment(View view, int alignment) {
    TextView tv = (TextView) view;
    // 3 justifies words on API 26 and up; earlier versions keep the current alignment.
    if (alignment == 3) {
      if (Build.VERSION.SDK_INT >= 26) tv.setJustificationMode(android.text.Layout.JUSTIFICATION_MODE_INTER_WORD);
      return;
    }
    // Any other value first turns justification off.
    if (Build.VERSION.SDK_INT >= 26) tv.setJustificationMode(android.text.Layout.JUSTIFICATION_MODE_NONE);
    // 0 is the start, 1 the centre and 2 the end.
    tv.setTextAlignment(alignment == 1 ? View.TEXT_ALIGNMENT_CENTER
        : alignment == 2 ? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_VIEW_START);
  }
  /**
   * has false restores the default text colours of a fresh TextView in ctx's theme.
   */
  public static void setLabelColor(View view, int color, boolean has) { TextView tv = (TextView) view; if (has) tv.setTextColor(color); else tv.setTextColor(new TextView(ctx).getTextColors()); }
  public static void setLabelFeatures(View view, String features) {
    ((TextView) view).setFontFeatureSettings(features == null || features.isEmpty() ? null : features);
  }
  public static void setLabelFont(View view, float size, int weight, boolean italic, String family, boolean monospacedDigit) {
    TextView tv = (TextView) view;
    // Tabular digits only when asked; otherwise font features are cleared, replacing any set by
    // setLabelFeatures.
    tv.setFontFeatureSettings(monospacedDigit ? "tnum" : null);
    // The size is in sp, so it follows the user's font scale.
    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, size);
    android.graphics.Typeface base = android.graphics.Typeface.DEFAULT;
    // "monospace" maps to the system monospace face; other names resolve with a fallback to the
    // system font.
    if ("monospace".equals(family)) base = android.graphics.Typeface.MONOSPACE;
    else if (family != null && !family.isEmpty()) base = androidResolveFont(family);
    // API 28 and up uses the exact weight; earlier versions only bold at 600 and up.
    if (android.os.Build.VERSION.SDK_INT >= 28)
      tv.setTypeface(android.graphics.Typeface.create(base, weight, italic));
    else tv.setTypeface(android.graphics.Typeface.create(base, (weight >= 600 ? android.graphics.Typeface.BOLD : 0) | (italic ? android.graphics.Typeface.ITALIC : 0)));
    if (tv instanceof DecoratedTextView) ((DecoratedTextView) tv).refreshScaledText();
  }
  public static void setLabelParagraph(View view, int maxLines, int ellipsize, float letterSpacing, float lineSpacing) {
    if (view instanceof DecoratedTextView) {
      ((DecoratedTextView) view).setDayStyle(maxLines, ellipsize, letterSpacing, lineSpacing);
      return;
    }
    // Plain TextViews take letter spacing and a positive max line count only.
    if (!(view instanceof TextView)) return;
    ((TextView) view).setLetterSpacing(letterSpacing);    // em
    if (maxLines > 0) setTextMaxLines(view, maxLines);
  }
  public static void setLabelReportsSelection(View view, long labelId) {
    if (view instanceof DecoratedTextView) ((DecoratedTextView) view).setNativeHandle(labelId);
  }
  public static void setLabelSecondary(View view, boolean secondary) {
    TextView tv = (TextView) view;
    if (!secondary) {
      tv.setTextColor(new TextView(ctx).getTextColors());
      return;
    }
    // Reads textColorSecondary from the view's own theme; an unresolved colour leaves the text
    // colour as it is.
    TypedArray attrs = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
    ColorStateList color = attrs.getColorStateList(0);
    attrs.recycle();
    if (color != null) tv.setTextColor(color);
  }
  public static void setLabelSingleLine(View view) {
    if (view instanceof DecoratedTextView) {
      ((DecoratedTextView) view).setDaySingleLine(true);
      return;
    }
    TextView tv = (TextView) view;
    tv.setSingleLine(true);
    tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
  }
  public static void setImageBitmap(View view, long handle) {
    if (!(view instanceof ImageView)) return;
    // The bitmap is shared with bitmaps; an unknown handle keeps the current image.
    Bitmap bm = bitmaps.get(handle);
    if (bm != null) ((ImageView) view).setImageBitmap(bm);
  }

  public static void setImageName(View view, String name) {
    if (!(view instanceof ImageView)) return;
    Drawable d = loadDrawable(ctx, name);
    if (d == null && name != null && !name.isEmpty()) return;   // unresolved name: keep the current image
    ((ImageView) view).setImageDrawable(d == null ? null : d.mutate());
  }
  public static void setImageBytes(View view, byte[] data) {
    if (!(view instanceof ImageView) || data == null) return;
    Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);
    if (bm != null) ((ImageView) view).setImageBitmap(bm);
  }
  public static void setImageTint(View view, int c) {
    if (!(view instanceof ImageView)) return;   // the tint applies to image views only
    DayBridge.tintImage((ImageView) view, c);
  }

  /** Rich text: rebuild a Spannable from the parallel typed-run arrays. */
  public static void setLabelRuns(View view, long labelId, String text, int[] starts, int[] ends,
      int[] styleFlags, int[] fgs, int[] bgs, int[] scales, String links, int[] decorations) {
    TextView tv = (TextView) view;
    SpannableString ss = new SpannableString(text);
    // Splitting with −1 keeps empty links, so link i stays aligned with run i.
    String[] linkArr = links.isEmpty() ? new String[0] : links.split("\u001f", -1);
    boolean anyLink = false;
    for (int i = 0; i < starts.length; i++) {
      // Run bounds are clamped into the text and empty runs skipped: start 8, end 20 in a 10-char
      // text gives 8..10.
      int s = Math.max(0, Math.min(starts[i], text.length()));
      int e = Math.max(s, Math.min(ends[i], text.length()));
      if (s == e) continue;
      // Flag bits: 1 bold, 2 italic, 4 monospace, 8 strikethrough, 0x10 foreground from fgs, 0x20
      // background from bgs, 0x40 underline.
      int f = styleFlags[i];
      boolean bold = (f & 1) != 0, italic = (f & 2) != 0;
      if (bold && italic) ss.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      else if (bold) ss.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      else if (italic) ss.setSpan(new StyleSpan(Typeface.ITALIC), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 4) != 0) ss.setSpan(new android.text.style.TypefaceSpan("monospace"), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 8) != 0) ss.setSpan(new android.text.style.StrikethroughSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 0x10) != 0) ss.setSpan(new android.text.style.ForegroundColorSpan(fgs[i]), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 0x20) != 0) ss.setSpan(new android.text.style.BackgroundColorSpan(bgs[i]), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      if ((f & 0x40) != 0) ss.setSpan(new android.text.style.UnderlineSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // OpenType features of the run, comma-joined
      String feats = ((f & 0x1000) != 0 ? "tnum," : "") + ((f & 0x400) != 0 ? "smcp," : "")
          + ((f & 0x800) != 0 ? "onum," : "");
      if (!feats.isEmpty())
        ss.setSpan(new DecoratedTextView.FontFeatureSpan(feats.substring(0, feats.length() - 1)),
            s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // Scale is per mille: 1500 gives 1.5×, while 1000 or 0 and below add no span.
      if (i < scales.length && scales[i] != 1000 && scales[i] > 0)
        ss.setSpan(new android.text.style.RelativeSizeSpan(scales[i] / 1000.0f), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      // A non-empty link makes the run clickable; a tap reports its target as kind 27 to the
      // label.
      if (i < linkArr.length && !linkArr[i].isEmpty()) {
        String target = linkArr[i];
        ss.setSpan(new android.text.style.ClickableSpan() {
          // 27: link tapped
          @Override public void onClick(View widget) { nativeOnEvent(labelId, 27, 0.0, target); }
        }, s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        anyLink = true;
      }
    }
    if (tv instanceof DecoratedTextView) {
      DecoratedTextView d = (DecoratedTextView) tv;
      d.setDayText(ss);
      d.setDecorations(decorations);
    } else {
      tv.setText(ss);
    }
    // Link movement is set only when a link exists; it makes the clickable spans respond to taps.
    if (anyLink) tv.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public static void setLauncherShortcuts(String encoded) {
    if (!canSetLauncherShortcuts() || ctx == null) return;
    try {
      String[] entries = encoded.isEmpty() ? new String[0] : encoded.split("\u001e", -1);
      Context app = ctx.getApplicationContext();
      ShortcutManager sm = app.getSystemService(ShortcutManager.class);
      if (sm == null) return;
      // Shortcuts open the launcher activity explicitly; without one nothing is published.
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      ComponentName component = launch == null ? null : launch.getComponent();
      if (component == null) return;
      String scheme = readDeepLinkScheme(app);
      // Capacity is the per-activity limit minus the static manifest shortcuts.
      int max = Math.max(0, sm.getMaxShortcutCountPerActivity() - sm.getManifestShortcuts().size());
      int icon = app.getApplicationInfo().icon;
      List<ShortcutInfo> shortcuts = new ArrayList<>();
      for (int i = 0; i < entries.length && shortcuts.size() < max; i++) {
        String[] parts = entries[i].split("\u001f", -1);
        String path = parts[0];
        String label = parts.length > 1 ? parts[1] : "";
        String uri = scheme == null ? path : scheme + "://" + path;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setComponent(component);
        if (label.isEmpty()) label = path;   // no title: fall back to the path
        if (label.isEmpty()) continue;
        // Ids follow the entry position (day_dynamic_0, day_dynamic_1, ...), so a skipped entry
        // leaves a gap. setDynamicShortcuts replaces the whole previous set.
        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(app, "day_dynamic_" + i)
            .setShortLabel(label).setLongLabel(label).setIntent(intent).setRank(i);
        if (icon != 0) builder.setIcon(Icon.createWithResource(app, icon));
        shortcuts.add(builder.build());
      }
      if (!sm.setDynamicShortcuts(shortcuts)) Log.w("Day", "setDynamicShortcuts was rate-limited");
    } catch (Throwable t) {
      Log.e("Day", "setLauncherShortcuts failed", t);
    }
  }

  public static void setListCellHeight(View view, int height) {
    if (view == null || height <= 0) return;
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    // Written only when layout params exist and the height differs, so no needless layout is
    // requested.
    if (lp != null && lp.height != height) {
      lp.height = height;
      view.setLayoutParams(lp);
    }
  }

  public static void setNavMenuBadges(View view, String icons, String tints, String badges) {
    try {
      // Only the nearest NavHostLayout gets the badges, even when view is not a NavigationView.
      for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
        if (p instanceof NavHostLayout) {
          // A host that already has its own badges for this view keeps them.
          if (!((NavHostLayout) p).hasOwnBadges(view)) ((NavHostLayout) p).setBadges(badges);
          break;
        }
      }
      if (!(view instanceof NavigationView)) return;
      List items = navMenuItems((NavigationView) view);
      String[] iconArr = icons.isEmpty() ? new String[0] : icons.split("\u001f", -1);
      String[] tintArr = tints.isEmpty() ? new String[0] : tints.split("\u001f", -1);
      String[] badgeArr = badges.isEmpty() ? new String[0] : badges.split("\u001f", -1);
      float density = ctx.getResources().getDisplayMetrics().density;
      for (int i = 0; i < items.size(); i++) {
        MenuItem item = (MenuItem) items.get(i);
        Drawable icon = i < iconArr.length ? loadDrawable(ctx, iconArr[i]) : null;
        String badge = i < badgeArr.length ? badgeArr[i] : "";
        // Each row gets a fresh badge label; a row without an icon shows only the label, which may
        // be empty.
        TextView label = new TextView(ctx);
        label.setTextAppearance(android.R.style.TextAppearance_Material_Body2);
        label.setTextColor(MaterialColors.getColor(view, com.google.android.material.R.attr.colorOnSurfaceVariant));
        label.setText(badge);
        label.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        label.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        if (icon == null) {
          item.setActionView(label);
          continue;
        }
        // Mutated so the tint does not affect other users of the drawable.
        Drawable mutated = icon.mutate();
        // Tints are decimal and parsed as long, so unsigned ARGB values such as 4294901760 fit;
        // the int cast keeps the ARGB bits. 0 or an unparsable value leaves the icon untinted.
        long tint = 0L;
        if (i < tintArr.length) {
          try { tint = Long.parseLong(tintArr[i].trim()); } catch (NumberFormatException e) { tint = 0L; }
        }
        ImageView image = new ImageView(ctx);
        image.setImageDrawable(mutated);
        // Icons are 18 dp square.
        int size = (int) (18.0f * density);
        image.setLayoutParams(new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
        if (tint != 0L) image.setImageTintList(ColorStateList.valueOf((int) tint));
        // Icon only, or the badge text followed by the icon with a 6 dp gap.
        if (badge.isEmpty()) {
          item.setActionView(image);
        } else {
          // badge text followed by the icon
          LinearLayout row = new LinearLayout(ctx);
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.setGravity(Gravity.CENTER_VERTICAL);
          row.addView(label);
          ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(size, size);
          params.setMarginStart((int) (6.0f * density));
          row.addView(image, params);
          item.setActionView(row);
        }
      }
    } catch (Throwable t) { Log.e("Day", "nav menu badges skipped", t); }
  }

  public static void setNavMenuSelected(View view, int index) {
    try {
      if (view instanceof NavigationView) {
        NavigationView nav = (NavigationView) view;
        // Negative unchecks every row. Otherwise the row index maps to id 0x1000000 + index, the
        // same base populateNavMenu uses, and an unknown id changes nothing.
        if (index < 0) { for (MenuItem it : (List<MenuItem>) navMenuItems(nav)) it.setChecked(false); }
        else { MenuItem it = nav.getMenu().findItem(0x1000000 + index); if (it != null) nav.setCheckedItem(it); }
      }
    } catch (Throwable t) { android.util.Log.e("Day", "nav menu selection skipped", t); }
  }

  public static void setNavMenuTints(View view, String tints) {
    try {
      if (view instanceof NavigationView) {
        List items = navMenuItems((NavigationView) view);
        String[] tintArr = tints.isEmpty() ? new String[0] : tints.split("\u001f", -1);
        // Tints pair with rows by position; rows without an icon, and tints that are 0 or
        // unparsable, are skipped.
        for (int i = 0; i < items.size() && i < tintArr.length; i++) {
          Drawable icon = ((MenuItem) items.get(i)).getIcon();
          if (icon == null) continue;
          long tint;
          try { tint = Long.parseLong(tintArr[i].trim()); } catch (NumberFormatException e) { continue; }
          if (tint == 0L) continue;
          icon.setTint((int) tint);
        }
      }
    } catch (Throwable t) { Log.e("Day", "nav menu tints skipped", t); }
  }

    public static long nativeHandle;
    public static boolean eventsDirty = false;
    public static int requestCode = 0xDA7;
    public static final HashMap idTable = new HashMap<>();
    public static final HashMap auxTable = new HashMap<>();
    public static final Set markedObjects = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Map weakAttachments = new WeakHashMap<>();
    public static final Map identityAttachments = new IdentityHashMap<>();
    public static final Map weakExtras = new WeakHashMap<>();





    public static final class HandleState {
        public long handle;
        public volatile boolean flag;

        public HandleState() {}
    }

    /** Wraps the nav's list in a pull-to-refresh host on first use, then sets its refreshing state. */
    public static void setNavRefreshing(View view, boolean refreshing) {
        if (!(view instanceof ContainerView)) return;
        ContainerView nav = (ContainerView) view;
        // refreshLayout being non-null marks that the list is already wrapped, so the wrap happens
        // only once per nav.
        if (nav.refreshLayout == null) {
            ViewGroup rv = findRecyclerContainer(nav);
            if (rv == null) return; // not built yet
            nav.menuList = rv;
            // The list is swapped for a SwipeRefreshLayout holding it, at the same index and with
            // the same layout params.
            ViewGroup.LayoutParams params = rv.getLayoutParams();
            int index = nav.indexOfChild(rv);
            nav.removeView(rv);
            nav.refreshLayout = new SwipeRefreshLayout(nav.getContext());
            nav.refreshLayout.addView(rv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Pull-to-refresh only starts while the list is at its top.
            nav.refreshLayout.setOnChildScrollUpCallback((p, c) -> rv.canScrollVertically(-1));
            // Kind 35 on the handle stored in the tag by makeNavMenu.
            nav.refreshLayout.setOnRefreshListener(() ->
                nativeOnEvent(((Number)nav.getTag()).longValue(), 35, 0, null));
            nav.addView(nav.refreshLayout, index, params);
        }
        nav.refreshLayout.setRefreshing(refreshing);
    }

    public static final Set hoverViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Set flaggedObjects = Collections.newSetFromMap(new WeakHashMap<>());

    public static void setNavRowMenus(View nav, String menus) {
     try { 
        if (!(nav instanceof NavigationView)) return;
        // One spec per row, split by U+001E and stored for applyNavRowMenu.
        String[] cellMenus = menus.isEmpty() ? new String[0] : menus.split("\u001e", -1);
        fontFallbacks.put(nav, cellMenus);
        ViewGroup rv = findRecyclerContainer((NavigationView) nav);
        if (rv == null) return;
        // hoverViews marks navs that already listen, so each list gets one attach listener; rows
        // bound later get their menu as they attach.
        if (hoverViews.add(nav)) ((RecyclerView) rv).addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View child) { bindRenderer((NavigationView) nav, child); }
            @Override public void onChildViewDetachedFromWindow(View child) { }
        });
        // Rows already on screen are configured now.
        for (int i = 0; i < rv.getChildCount(); i++) applyNavRowMenu((NavigationView) nav, rv.getChildAt(i));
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
        // Only the nearest AdapterHost ancestor receives the rows; none means nothing happens.
        if (host != null) host.setSuiteRows(drawerRows, sidebarRows, topLevel, selected);
    }

    public static void setNavSuiteSelected(View nav, int index) {
        if (nav instanceof AdapterHost) ((AdapterHost) nav).selectSuite(index);
    }

    /** Sets the view's alpha, animated when an animation spec is given. */
    public static void setOpacity(View view, float value, int[] property, float[] floats) {
        // Slot 0. Example: from 0.2 to 1 at t 0.5 gives 0.6; overshooting keyframes are clamped to
        // 0..1, and the end sets the exact value.
        cancelAnimator(view, 0);
        if (!hasPositivePadding(property)) { view.setAlpha(value); return; }
        float from = view.getAlpha();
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
        if (ctx instanceof Activity) {
            Activity a = (Activity) ctx;
            a.setTitle(title);
            // The task description carries the same title for the recents screen.
            a.setTaskDescription(new ActivityManager.TaskDescription(title));
        }
    }

    /** Updates a ProgressBar's progress when it changed. */
    public static void setProgress(View view, double fraction) {
        if (!(view instanceof ProgressBar)) return;
        ProgressBar pb = (ProgressBar) view;
        int target = toPerMille(fraction);
        // Written only on a change.
        if (pb.getProgress() != target) pb.setProgress(target);
    }

    public static void setScrollContent(View view, int contentW, int contentH) {
        View sv = unwrapScrollView(view);
        // The content container gets a fixed size, which defines the scroll range.
        if (sv instanceof ShapeLayout) ((ShapeLayout) sv).setFixedSize(contentW, contentH);
    }

    /**
     * Rounded card background from the theme's card color, clipped to its outline.
     */
    public static void setSectionCard(View view, float cornerRadiiDp) {
        TypedValue tv = new TypedValue();
        // colorSurfaceContainerHighest first, then colorSurface; with neither, the card has no
        // fill. The radius goes straight to setCornerRadius.
        boolean exists = ctx.getTheme().resolveAttribute(com.google.android.material.R.attr.colorSurfaceContainerHighest, tv, true);
        if (!exists) exists = ctx.getTheme().resolveAttribute(com.google.android.material.R.attr.colorSurface, tv, true);
        GradientDrawable card = new GradientDrawable();
        if (exists) card.setColor(tv.data);
        card.setCornerRadius(cornerRadiiDp);
        view.setBackground(card);
        view.setClipToOutline(true);
    }

    /** Clamp to [from, to] and snap to the nearest step counted from the minimum.
     */
    public static void setSlider(View view, double value, double neighbors) {
        Slider sl = (Slider) view;
        // Example: range 0..10 with step 2 and value 5.1: index 2.55 rounds to 3, giving 6. The
        // value is written only when it differs.
        float clamped = (float) Math.max(sl.getValueFrom(), Math.min(sl.getValueTo(), value));
        float step = sl.getStepSize();
        if (step > 0) {
            float idx = (clamped - sl.getValueFrom()) / step;
            float rounded = Math.round(idx);
            clamped = sl.getValueFrom() + rounded * step;
            clamped = Math.max(sl.getValueFrom(), Math.min(sl.getValueTo(), clamped));
        }
        if (sl.getValue() != clamped) sl.setValue(clamped);
    }

    /**
     * Status-bar visibility; stored and applied to the current activity's system bars.
     */
    public static void setStatusBarHidden(boolean hidden) {
        // Sets darkMode, which makes applySystemBarStyle hide every system bar.
        darkMode = hidden;
        applyActivitySystemBars();
    }
    /**
     * Subtree enabled / disabled; disables are counted per view.
     */
    public static void setSubtreeEnabled(View view, boolean enabled) {
        Integer depth = (Integer) subtreeDepths.get(view);
        // Each disable adds one and each enable subtracts one, and the view counts as blocked
        // while the count is positive. Example: disable, disable, enable leaves 1, still blocked.
        int n = (depth == null ? 0 : depth.intValue()) + (enabled ? -1 : 1);
        if (n > 0) subtreeDepths.put(view, n);
        else subtreeDepths.remove(view);
        if (!enabled) {
            // Focus inside a disabled subtree is dropped.
            View focused = view.findFocus();
            if (focused != null) focused.clearFocus();
        }
        // Re-applied from this view down, using the updated counts.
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
        // A new GradientDrawable every call; clipping is turned on here but not off.
        GradientDrawable rect = new GradientDrawable();
        if (hasFill) rect.setColor(background);
        if (cornerRadius > 0) rect.setCornerRadius(cornerRadius);
        view.setBackground(rect);
        if (clipEnabled || cornerRadius > 0) view.setClipToOutline(true);
    }

    public static void setSurfaceFill(View view, int color, boolean uniform) {
        // A ShapeLayout handles it when it can; otherwise a plain rectangle background, filled
        // only when uniform is true.
        if (view instanceof ShapeLayout && ((ShapeLayout) view).setFillColor(color, uniform)) return;
        setSurface(view, color, uniform, 0f, false);
    }
    public static void setSurfaceGradient(View view, double[] spec) {
        // A running fill animation would paint over the gradient, so it is cancelled first.
        cancelAnimator(view, 3);
        if (view instanceof ShapeLayout) ((ShapeLayout) view).setSurfaceGradient(spec);
    }
    public static void setSurfaceStyle(View view, double[] spec, boolean uniform) {
        if (view instanceof ShapeLayout) ((ShapeLayout) view).applyStyle(spec, uniform);
    }

    /** Replaces the field's text without reporting the change as a user edit. */
    public static void setTextField(View view, String value) {
        EditText et = textFieldOf(view);
        // Unchanged text is not rewritten, so cursor and IME state stay. The previous suppress
        // flag is restored afterwards, so a call made during setInputTraits keeps it set; the
        // cursor moves to the end.
        if (!et.getText().toString().equals(value)) {
            TextFieldState st = fieldStates.get(view);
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
        // Null or empty text is passed on as null.
        setTooltip2(view, text == null || text.isEmpty() ? null : text);
    }

    /**
     * Sets translation, scale and rotation, animated when an animation spec is given.
     */
    public static void setTransform(View view, float tx, float ty, float scaleX, float scaleY,
                                    float rad, int[] property, float[] floats) {
        if (view instanceof DayHostView && ((DayHostView) view).transformLocked) return;
        cancelAnimator(view, 1);
        Runnable write = () -> {
            view.setTranslationX(tx);
            view.setTranslationY(ty);
            view.setScaleX(scaleX);
            view.setScaleY(scaleY);
            view.setRotation(rad);
        };
        if (!hasPositivePadding(property)) { write.run(); return; }
        float x0 = view.getTranslationX(), y0 = view.getTranslationY();
        float sx0 = view.getScaleX(), sy0 = view.getScaleY(), r0 = view.getRotation();
        ProgressListener l = t -> {
            view.setTranslationX(lerp(x0, tx, t));
            view.setTranslationY(lerp(y0, ty, t));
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
            if (enabled) dirtyViews.add(handle); else dirtyViews.remove(handle);
            Activity a = findActivity(handle);
            if (a != null) setSecureWindow(a, enabled);
        } catch (Throwable t) { Log.e("Day", "setWindowSecure failed", t); }
    }

    public static void setWindowState(long handle, int state) {
        try {
            Activity a = findActivity(handle);
            if (a == null) return;
            if (state != 0 && state != 3) {
                // Other states are not applied; report the window's mode back.
                mainHandler.post(new Runnable() {
                    @Override public void run() { reportWindowMode(handle, true); }
                });
                return;
            }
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
        int bg = ctx.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)
            ? tv.data : 0xFFFFFFFF; // opaque white
        setSurface(view, bg, hasFill, cornerRadiiDp, true);
    }
    public static void setWindowTitle(long handle, String title) {
        DayWindowActivity w = DayWindowActivity.windows.get(handle);
        if (w != null) {
            w.setTitle(title);
            w.setTaskDescription(new ActivityManager.TaskDescription(title));
        }
    }
    public static void setWindowToolbar(View view, String spec) {
        sizedViews.put(view, spec == null ? "" : spec);
        try {
            BridgeView owner = findToolbarFor(view);
            if (owner != null && getBridgeView(view) == null) {
                toolbarOwners.put(view, new WeakReference<BridgeView>(owner));
                owner.toolbarRoot = new WeakReference<View>(view);
            }
            if (owner != null) { BridgeView.windowMenus.clear(view); owner.setWindowToolbar(spec); return; }
            if (spec == null || spec.isEmpty()) { BridgeView.windowMenus.clear(view); return; }
            if (!(view instanceof DayHostView)) BridgeView.windowMenus.apply(view, spec);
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
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(chooser);
            return true;
        } catch (Exception e) { return false; }
    }

    /** Show a short snackbar anchored to the view. */
    public static void showToast(View anchor, String body) {
        if (!anchor.isAttachedToWindow()) return;
        Snackbar.make(
            new ContextThemeWrapper(anchor.getContext(), com.google.android.material.R.style.Theme_Material3_DayNight),
            anchor, body, Snackbar.LENGTH_SHORT)
            .show();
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
        int alpha = -1; // -1 keeps the resolved alpha
        switch (token) {
            case 0:  attr = com.google.android.material.R.attr.colorOnSurface;  break;
            case 1:  attr = com.google.android.material.R.attr.colorOutline;      break;
            case 2:  attr = com.google.android.material.R.attr.colorOnSurfaceVariant;   break;
            case 5:  attr = com.google.android.material.R.attr.colorOnSurfaceVariant;   alpha = 0x99; break;
            case 6:  attr = android.R.attr.textColorHint; break;
            case 7:  attr = android.R.attr.textColorLink;   break;
            case 8:  attr = com.google.android.material.R.attr.colorOutlineVariant;  break;
            case 3:  attr = com.google.android.material.R.attr.colorSecondaryContainer;     break;
            case 4:  attr = com.google.android.material.R.attr.colorSurfaceContainerHighest; break;
            case 9:  attr = com.google.android.material.R.attr.colorPrimary; break;
            case 10: attr = com.google.android.material.R.attr.colorOnPrimary;   break;
            case 11: attr = com.google.android.material.R.attr.colorError;      break;
            case 12: attr = android.R.attr.textColorHighlight;  break;
            case 13: attr = com.google.android.material.R.attr.colorSecondary; break;
            default: return 0;
        }
        int resolved = MaterialColors.getColor(ctx, attr, 0);
        if (alpha >= 0 && resolved != 0) return (alpha << 24) | (resolved & 0xFFFFFF);
        return resolved;
    }

    public static EditText textFieldOf(View view) {
        return view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : (EditText) view;
    }

    /** Drops a closed window's handle from the per-window tables.
     */
    public static void forgetWindow(long handle) {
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
        if (dirtyViews.contains(act.windowId)) setSecureWindow(act, true);
        if (activeIds.contains(act.windowId)) applySystemBarStyle(act);
    }

    /**
     * Whether no gesture is active and the activity reports no pending work.
     */
    public static boolean uiIdle() {
        return DayHostView.activeGestures == 0
            && !DayActivity.isBusy();
    }

    public static void updateNavMenu(View nav, String actionIds, String labels, String systemImages) {
        if (!(nav instanceof NavigationView)) return;
        populateNavMenu((NavigationView) nav, actionIds, labels, systemImages);
        setNavSuiteRows(nav, actionIds, labels, null, 0);
    }

  public static String activeName;
  public static final WeakHashMap viewRegistry = new WeakHashMap<>();
  public static final WeakHashMap viewHandles = new WeakHashMap<>();
  public static final WeakHashMap viewObservers = new WeakHashMap<>();
  public static final WeakHashMap viewCallbacks = new WeakHashMap<>();
  public static WeakReference currentTarget = new WeakReference<>(null);
  public static int nextViewId = 3495;
  public static final HashMap handleMap = new HashMap<>();
  public static final WeakHashMap viewStates = new WeakHashMap<>();
  public static final Map identityBindings = new IdentityHashMap<>();
  public static final Map attachedStates = new WeakHashMap<>();
  public static final HashMap handleRegistry = new HashMap<>();
  public static final Set observedViews = Collections.newSetFromMap(new WeakHashMap<>());


  /** Per-view touch and gesture tracking state. */
  public static final class TouchState {
    public long doubleTapTime;
    public float startRawX;
    public float startRawY;
    public boolean released;
    public boolean tracking;
    public boolean pressed;
    public boolean moved;
    public boolean longPressFired;
    public boolean tapConfirmed;
    public boolean cancelled;
    public long downTime;
    public long upTime;
    public long lastMoveTime;
    public long pressHandle;
    public long tapHandle;
    public long longPressHandle;
    public int pointerId;
    public GestureDetector gestureDetector;
    public TapListener gestureListener;
    public VelocityTracker velocityTracker;
    public float downX;
    public float downY;
    public float lastX;
    public float lastY;
    public boolean dragStarted;
    public boolean scrolling;
    public boolean flinging;
    public boolean consumed;
    public boolean intercepting;
    public boolean disallowIntercept;
    public final int[] location = new int[2];
    public final SparseArray pointers = new SparseArray<>();
  }

  /**
   * Drives one animated property of a view; ends itself once the view has been
   * detached after being attached.
   */
  public static final class ViewAnimationListener extends AnimatorListenerAdapter
      implements ValueAnimator.AnimatorUpdateListener {
    public boolean cancelled;
    public boolean wasAttached;
    public boolean endPosted;
    public final View view;
    public final int slot;
    public final ProgressListener updater;
    public final Runnable onEnd;

    public ViewAnimationListener(View view, int slot, ProgressListener updater, Runnable onEnd) {
      this.view = view;
      this.slot = slot;
      this.updater = updater;
      this.onEnd = onEnd;
    }

    @Override
    public void onAnimationCancel(Animator animator) {
      cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
      ValueAnimator[] animators = (ValueAnimator[]) DayBridge.getAnimatorsByView().get(view);
      if (animators != null) {
        int index = slot;
        if (animators[index] == animator) {
          animators[index] = null;
        }
      }
      if (!cancelled) {
        onEnd.run();
      }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
      if (view.isAttachedToWindow()) {
        wasAttached = true;
      } else if (wasAttached) {
        if (!endPosted) {
          endPosted = true;
          DayRuntime.mainHandler.post(() -> {
            if (animator.isStarted()) {
              animator.end();
            }
          });
        }
        return;
      }
      updater.onProgress((Float) animator.getAnimatedValue());
    }
  }


  public interface ValueUpdater {
    void update(float value);
  }

  /**
   * RecyclerView backed by a native list: pins section headers, reports the
   * visible range to native code and forwards user-driven scrolls in reader mode.
   */
  public static final class DayListView extends RecyclerView {
    public boolean pinnedHeaders;
    public ShapeLayout pinnedHeader;
    public boolean pinnedShown;
    public boolean hasRowKinds;
    public boolean reportViewport;
    public boolean readerMode;
    public boolean dragReported;
    public boolean userScrollPending;
    public boolean viewportPosted;
    public int scrollGeneration;
    public int smoothPosition;
    public int smoothAlign;
    public int pinnedRow = -1;
    public final Runnable clearUserScroll = new Runnable() {
      @Override
      public void run() {
        DayListView.this.userScrollPending = false;
      }
    };
    public int savedPosition = -1;
    public int lastFirst = -1;
    public int lastLast = -1;
    public int lastRemaining = -1;
    // Rows the adapter was last told about (set by listReload and listSplice); -1 until then, so
    // the first splice falls back to a reload.
    public int adapterRowCount = -1;
    public final Runnable viewportUpdate = new Runnable() {
      @Override
      public void run() {
        DayListView list = DayListView.this;
        list.viewportPosted = false;
        list.updateViewport();
      }
    };
    public int smoothGeneration = -1;
    public final long nativeHandle;
    public final int rowHeight;

    public DayListView(Context context, long nativeHandle, int rowHeight) {
      super(context);
      this.nativeHandle = nativeHandle;
      this.rowHeight = rowHeight;
    }

    // Align 2 centers the row, 3 puts it at the bottom, anything else at the top.
    public static int alignOffset(int align, int space, int size) {
      if (align == 2) {
        return (space - size) / 2;
      }
      if (align == 3) {
        return space - size;
      }
      return 0;
    }

    public void cancelUserScroll() {
      userScrollPending = false;
      removeCallbacks(clearUserScroll);
    }

    /** First opaque background color up the view tree, else the theme's. */
    public int resolveBackgroundColor() {
      View view = this;
      while (view != null) {
        Drawable background = view.getBackground();
        int color;
        if (background instanceof ColorDrawable) {
          color = ((ColorDrawable) background).getColor();
        } else if (background instanceof GradientDrawable) {
          GradientDrawable drawable = (GradientDrawable) background;
          if (drawable.getColor() != null) {
            color = drawable.getColor().getDefaultColor();
          } else {
            color = 0;
          }
        } else {
          color = 0;
        }
        if (background != null && background.getAlpha() == 255 && color >>> 24 == 255) {
          return color;
        }
        if (view instanceof ShapeLayout) {
          ShapeLayout container = (ShapeLayout) view;
          if (container.getOpaqueFillColor() != 0) {
            return container.getOpaqueFillColor();
          }
        }
        if (view.getParent() instanceof View) {
          view = (View) view.getParent();
          continue;
        }
        view = null;
      }
      return MaterialColors.getColor(this, com.google.android.material.R.attr.colorSurface, -1);
    }

    public void resetViewport() {
      lastRemaining = -1;
      lastLast = -1;
      lastFirst = -1;
      invalidatePinnedRow();
    }

    public void smoothScrollTo(int generation, int position, int align, int distance) {
      if (distance == 0) {
        scheduleViewportUpdate();
        return;
      }
      smoothGeneration = generation;
      smoothPosition = position;
      smoothAlign = align;
      smoothScrollBy(0, distance);
    }

    public void hidePinnedHeader() {
      View view = pinnedHeader;
      if (view != null && pinnedShown) {
        pinnedShown = false;
        view.setVisibility(4);
        DayBridge.nativeListRecycle(nativeHandle, pinnedHeader);
        pinnedRow = -1;
      }
    }

    public void layoutPinnedHeader(int height) {
      int width = getWidth();
      if (!pinnedHeader.isLayoutRequested() && pinnedHeader.getWidth() == width
          && pinnedHeader.getHeight() == height) {
        return;
      }
      pinnedHeader.measure(View.MeasureSpec.makeMeasureSpec(width, 1073741824),
          View.MeasureSpec.makeMeasureSpec(height, 1073741824));
      pinnedHeader.layout(0, 0, width, height);
    }

    public int pinnedHeaderHeight() {
      ViewGroup.LayoutParams layoutParams = pinnedHeader.getLayoutParams();
      if (layoutParams != null) {
        int height = layoutParams.height;
        if (height > 0) {
          return height;
        }
      }
      return rowHeight;
    }

    public void invalidatePinnedRow() {
      pinnedRow = -1;
    }

    // Marks the next scroll as user-driven for a short while.
    public void markUserScroll() {
      if (!readerMode) {
        return;
      }
      userScrollPending = true;
      removeCallbacks(clearUserScroll);
      postDelayed(clearUserScroll, 150L);
    }

    public void scheduleViewportUpdate() {
      if (reportViewport && !viewportPosted) {
        viewportPosted = true;
        post(viewportUpdate);
      }
    }

    public int rowKind(int position) {
      if (!pinnedHeaders && !hasRowKinds) {
        return 0;
      }
      return DayBridge.nativeListRowKind(nativeHandle, position);
    }

    @Override
    public void onScrollStateChanged(int state) {
      super.onScrollStateChanged(state);
      dragReported = false;
      if (state == 1) {
        smoothGeneration = -1;
      }
      if (state == 0) {
        int generation = smoothGeneration;
        if (generation >= 0 && generation == scrollGeneration) {
          smoothGeneration = -1;
          LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
          if (layoutManager != null) {
            int position = smoothPosition;
            int align = smoothAlign;
            int expected = scrollGeneration;
            View view = layoutManager.findViewByPosition(position);
            if (view != null) {
              int space = getHeight() - getPaddingTop() - getPaddingBottom();
              int target = getPaddingTop() + alignOffset(align, space, layoutManager.getDecoratedMeasuredHeight(view));
              int top = layoutManager.getDecoratedTop(view);
              if (top == target || top > target && !canScrollVertically(1) || top < target && !canScrollVertically(-1)) {
                return;
              }
            }
            // The smooth scroll stopped short of the target; settle it exactly.
            post(new Runnable() {
              @Override
              public void run() {
                int current = expected;
                DayListView list = DayListView.this;
                if (current == list.scrollGeneration && list.getAdapter() != null
                    && position < DayListView.this.getAdapter().getItemCount()) {
                  DayListView.this.scrollToRow(position, align, false);
                }
              }
            });
          }
        }
      }
    }

    public void scrollToRow(int position, int align, boolean smooth) {
      LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
      RecyclerView.Adapter adapter = getAdapter();
      int count;
      if (adapter == null) {
        count = 0;
      } else {
        count = adapter.getItemCount();
      }
      if (layoutManager != null && count != 0) {
        int generation = scrollGeneration + 1;
        scrollGeneration = generation;
        smoothGeneration = -1;
        cancelUserScroll();
        stopScroll();
        int paddingTop = getPaddingTop();
        int space = getHeight() - getPaddingTop() - getPaddingBottom();
        View view = layoutManager.findViewByPosition(position);
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (align == 0) {
          if (view != null) {
            int top = layoutManager.getDecoratedTop(view);
            int bottom = layoutManager.getDecoratedBottom(view);
            if (top >= paddingTop && bottom <= paddingTop + space) {
              scheduleViewportUpdate();
              return;
            }
            if (top >= paddingTop) {
              align = 3;
            } else {
              align = 1;
            }
          } else if (first == -1 || position >= first) {
            align = 3;
          } else {
            align = 1;
          }
        }
        int rowSize;
        if (view != null) {
          rowSize = layoutManager.getDecoratedMeasuredHeight(view);
        } else {
          rowSize = rowHeight;
        }
        int target = alignOffset(align, space, rowSize) + paddingTop;
        if (smooth && first != -1 && last != -1) {
          int visible = Math.max(1, last - first + 1);
          int rowTop;
          if (view == null) {
            View lastView;
            if (position > last && position <= visible * 2 + last
                && (lastView = layoutManager.findViewByPosition(last)) != null) {
              rowTop = layoutManager.getDecoratedBottom(lastView) + (position - last - 1) * rowHeight;
            } else {
              View firstView;
              if (position >= first || position < first - visible * 2
                  || (firstView = layoutManager.findViewByPosition(first)) == null) {
                // Too far to estimate: jump to a screen away, then smooth-scroll the rest.
                if (position <= last) {
                  space = -space;
                }
                int estimate = Math.max(1, rowHeight);
                int offset = target - paddingTop + space;
                int start = Math.max(0, Math.min(count - 1, position + -Math.floorDiv(offset, estimate)));
                layoutManager.scrollToPositionWithOffset(start, offset + (start - position) * estimate);
                int jumpAlign = align;
                int distance = space;
                post(new Runnable() {
                  public int attempts = 0;

                  @Override
                  public void run() {
                    int current = generation;
                    DayListView list = DayListView.this;
                    if (current != list.scrollGeneration) {
                      return;
                    }
                    if (!list.isLayoutRequested() && !DayListView.this.hasPendingAdapterUpdates() || this.attempts++ >= 10) {
                      DayListView.this.smoothScrollTo(generation, position, jumpAlign, distance);
                      return;
                    }
                    DayListView.this.post(this);
                  }
                });
                return;
              }
              rowTop = layoutManager.getDecoratedTop(firstView) - (first - position) * rowHeight;
            }
          } else {
            rowTop = layoutManager.getDecoratedTop(view);
          }
          smoothScrollTo(generation, position, align, rowTop - target);
          return;
        }
        int expected = generation;
        int scrollAlign = align;
        layoutManager.scrollToPositionWithOffset(position, target - paddingTop);
        if (scrollAlign != 1) {
          int measured = rowSize;
          int visibleSpace = space;
          // Re-align once the row's real height is known.
          getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
              DayListView.this.getViewTreeObserver().removeOnPreDrawListener(this);
              if (expected != DayListView.this.scrollGeneration) {
                return true;
              }
              View row = layoutManager.findViewByPosition(position);
              if (row == null) {
                return true;
              }
              int height = layoutManager.getDecoratedMeasuredHeight(row);
              if (height == measured) {
                return true;
              }
              layoutManager.scrollToPositionWithOffset(position, DayListView.alignOffset(scrollAlign, visibleSpace, height));
              return false;
            }
          });
        }
      }
    }

    @Override
    public void onScrolled(int dx, int dy) {
      super.onScrolled(dx, dy);
      if (readerMode && dy != 0) {
        if (getScrollState() == 1) {
          if (dragReported) {
            return;
          }
          dragReported = true;
        } else if (!userScrollPending) {
          return;
        }
        userScrollPending = false;
        DayBridge.nativeListReaderScroll(nativeHandle);
      }
    }

    public void updateViewport() {
      if (reportViewport) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        RecyclerView.Adapter adapter = getAdapter();
        int count;
        if (adapter == null) {
          count = 0;
        } else {
          count = adapter.getItemCount();
        }
        if (layoutManager != null && count != 0 && getHeight() != 0) {
          int first = layoutManager.findFirstVisibleItemPosition();
          int last = layoutManager.findLastVisibleItemPosition();
          if (first != -1) {
            if (last == -1 || last < first) {
              last = first;
            }
            int bottomEdge = getHeight() - getPaddingBottom();
            View view = layoutManager.findViewByPosition(count - 1);
            int remaining;
            if (view != null) {
              remaining = Math.max(0, layoutManager.getDecoratedBottom(view) - bottomEdge);
            } else {
              remaining = Math.max(1,
                  computeVerticalScrollRange() - computeVerticalScrollOffset()
                  - computeVerticalScrollExtent());
            }
            if (first != lastFirst || last != lastLast || remaining != lastRemaining) {
              lastFirst = first;
              lastLast = last;
              lastRemaining = remaining;
              DayBridge.nativeListViewport(nativeHandle, first, last, remaining);
            }
          }
        }
      }
    }

    public void updatePinnedHeader() {
      if (pinnedHeaders) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        int first;
        if (layoutManager == null) {
          first = -1;
        } else {
          first = layoutManager.findFirstVisibleItemPosition();
        }
        int nativeListHeaderOf;
        if (first != -1 && getWidth() != 0) {
          nativeListHeaderOf = DayBridge.nativeListHeaderOf(nativeHandle, first);
        } else {
          nativeListHeaderOf = -1;
        }
        int paddingTop = getPaddingTop();
        RecyclerView.ViewHolder headerHolder;
        if (nativeListHeaderOf < 0) {
          headerHolder = null;
        } else {
          headerHolder = findViewHolderForAdapterPosition(nativeListHeaderOf);
        }
        if (nativeListHeaderOf < 0 || headerHolder != null && headerHolder.itemView.getTop() >= paddingTop) {
          hidePinnedHeader();
          return;
        }
        if (pinnedHeader == null) {
          (pinnedHeader = new ShapeLayout(getContext()) {
            @Override
            public void requestLayout() {
              super.requestLayout();
              DayListView.this.invalidate();
            }
          }).setLayoutParams(new ViewGroup.LayoutParams(-1, rowHeight));
          pinnedHeader.setImportantForAccessibility(4);
          getOverlay().add(pinnedHeader);
        }
        if (nativeListHeaderOf != pinnedRow) {
          pinnedRow = nativeListHeaderOf;
          DayBridge.nativeListBindPinned(nativeHandle, nativeListHeaderOf, pinnedHeader);
          pinnedHeader.setBackgroundColor(resolveBackgroundColor());
        }
        int height = pinnedHeaderHeight();
        int shift = 0;
        // A following header pushes the pinned one up as it arrives.
        for (int index = 0; index < getChildCount(); index++) {
          View childAt = getChildAt(index);
          RecyclerView.ViewHolder holder = getChildViewHolder(childAt);
          if (holder != null && holder.getItemViewType() == 1) {
            int position = holder.getAbsoluteAdapterPosition();
            if (position != -1 && position > nativeListHeaderOf) {
              shift = Math.min(shift, childAt.getTop() - paddingTop - height);
            }
          }
        }
        layoutPinnedHeader(height);
        pinnedHeader.setTranslationY(paddingTop + shift);
        if (!pinnedShown) {
          pinnedShown = true;
          pinnedHeader.setVisibility(0);
        }
      }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
      if (pinnedShown && pinnedHeader.isLayoutRequested()) {
        layoutPinnedHeader(pinnedHeaderHeight());
      }
      super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
      if (event.getAction() == 0) {
        int keyCode = event.getKeyCode();
        // D-pad up/down, tab, space, page up/down, home and end.
        if (keyCode == 19 || keyCode == 20 || keyCode == 61 || keyCode == 62 || keyCode == 92 || keyCode == 93
            || keyCode == 122 || keyCode == 123) {
          markUserScroll();
        }
      }
      return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
      if (ScrollController.isPointerScroll(event)) {
        markUserScroll();
      }
      return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
      boolean onInterceptTouchEvent = super.onInterceptTouchEvent(event);
      if (pinnedShown && event.getActionMasked() == 0
          && event.getY() < pinnedHeader.getTranslationY() + pinnedHeader.getHeight()) {
        return true;
      }
      return onInterceptTouchEvent;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      updatePinnedHeader();
      scheduleViewportUpdate();
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
      // Scroll forward/backward and the scroll up/down/to-position actions.
      if (action == 4096 || action == 8192 || action == android.R.id.accessibilityActionScrollUp
          || action == android.R.id.accessibilityActionScrollDown
          || action == android.R.id.accessibilityActionScrollToPosition) {
        markUserScroll();
      }
      return super.performAccessibilityAction(action, arguments);
    }
  }

    public static final WeakHashMap scrollControllers = new WeakHashMap<>();
    public static final WeakHashMap rotationTrackers = new WeakHashMap<>();
    public static final WeakHashMap accessibilityInfos = new WeakHashMap<>();
    public static final WeakHashMap layoutSpecs = new WeakHashMap<>();
    public static final WeakHashMap pendingRequests = new WeakHashMap<>();
    public static final WeakHashMap textWatchers = new WeakHashMap<>();
    public static final WeakHashMap touchHandlers = new WeakHashMap<>();
    public static final WeakHashMap imageTasks = new WeakHashMap<>();
    public static final WeakHashMap viewKeys = new WeakHashMap<>();
    public static WeakReference currentActivity = new WeakReference<>(null);
    public static final Set pendingIds = new HashSet<>();
    public static final Map eventHandlers = new HashMap<>();
    public static final HashMap resources = new HashMap<>();

    // Tracks scroll phases (0 idle, 1 dragging, 2 settling), paging/snapping and keyboard dismissal
    // for a scroll view. Flags: 8 paging, 16 snapping, 32 dismiss keyboard on drag,
    // 64 dismiss keyboard on tap, 128 report scroll offsets, 256 report phase changes.
    public static final class ScrollController {
        public boolean touching;
        public boolean flung;
        public boolean tapDismissPending;
        public boolean scrollEventPending;
        public boolean settleCheckPosted;
        public float downX;
        public float downY;
        public int startOffset;
        public int lastOffset;
        public int stableFrames;
        public int phase = 0;
        public final Runnable scrollEventRunnable = new Runnable() {
            @Override
            public void run() {
                ScrollController controller = ScrollController.this;
                controller.scrollEventPending = false;
                int offset = controller.scrollOffset();
                long handle = ScrollController.this.nativeHandle;
                StringBuilder builder;
                if (ScrollController.this.horizontal) {
                    builder = new StringBuilder();
                    builder.append(offset);
                    builder.append(",0");
                } else {
                    builder = new StringBuilder("0,");
                    builder.append(offset);
                }
                DayBridge.nativeOnEvent(handle, 12, 0.0, "day:scroll:".concat(builder.toString()));
            }
        };
        // Ends the settling phase once the offset has stayed the same for a few frames.
        public final Runnable settleRunnable = new Runnable() {
            @Override
            public void run() {
                ScrollController controller = ScrollController.this;
                if (controller.phase != 2) {
                    controller.settleCheckPosted = false;
                    return;
                }
                int offset = controller.scrollOffset();
                int frames;
                if (offset == controller.lastOffset) {
                    frames = controller.stableFrames + 1;
                    controller.stableFrames = frames;
                } else {
                    controller.stableFrames = 0;
                    controller.lastOffset = offset;
                    frames = 0;
                }
                if (frames >= 4) {
                    controller.settleCheckPosted = false;
                    controller.setPhase(0);
                    return;
                }
                controller.view.postOnAnimation(this);
            }
        };
        public final Runnable idleRunnable = new Runnable() {
            @Override
            public void run() {
                ScrollController controller = ScrollController.this;
                if (!controller.touching && controller.phase == 1) {
                    controller.setPhase(controller.snapToPage() ? 2 : 0);
                }
            }
        };
        public final ViewGroup view;
        public final long nativeHandle;
        public final int flags;
        public final float snapSpacing;
        public final boolean horizontal;
        public final int touchSlop;

        public ScrollController(ViewGroup view, long nativeHandle, int flags, float snapSpacing, boolean horizontal) {
            this.view = view;
            this.nativeHandle = nativeHandle;
            this.flags = flags;
            this.snapSpacing = snapSpacing;
            this.horizontal = horizontal;
            touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        }

        public static boolean isImeVisible(View view) {
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(view);
            return insets != null && insets.isVisible(WindowInsetsCompat.Type.ime());
        }

        public static boolean isPointerScroll(MotionEvent event) {
            return event.getActionMasked() == 8 && (event.getSource() & 2) != 0;
        }

        // Whether the point lands on a text editor in the view's hierarchy.
        public static boolean hitsTextEditor(View view, float x, float y) {
            if (view.onCheckIsTextEditor()) {
                return true;
            }
            if (!(view instanceof ViewGroup)) {
                return false;
            }
            ViewGroup group = (ViewGroup) view;
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                View childAt = group.getChildAt(index);
                if (childAt.getVisibility() == 0) {
                    float childX = group.getScrollX() + x - childAt.getLeft() - childAt.getTranslationX();
                    float childY = group.getScrollY() + y - childAt.getTop() - childAt.getTranslationY();
                    if (childX >= 0.0F && childY >= 0.0F && childX < childAt.getWidth() && childY < childAt.getHeight()) {
                        return hitsTextEditor(childAt, childX, childY);
                    }
                }
            }
            return false;
        }

        public void dismissKeyboard() {
            if (isImeVisible(view)) {
                InputMethodManager systemService = (InputMethodManager) view.getContext().getSystemService("input_method");
                if (systemService != null) {
                    systemService.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                View focused = view.getRootView().findFocus();
                if (focused != null && focused.onCheckIsTextEditor()) {
                    focused.clearFocus();
                }
            }
        }

        public void setPhase(int newPhase) {
            if (newPhase != phase) {
                phase = newPhase;
                if (hasFlag(256)) {
                    DayBridge.nativeOnEvent(nativeHandle, 12, 0.0, "day:scroll-phase:" + newPhase);
                }
                if (newPhase == 1 && touching && hasFlag(32)) {
                    dismissKeyboard();
                }
                if (newPhase == 2 && !settleCheckPosted) {
                    settleCheckPosted = true;
                    lastOffset = scrollOffset();
                    stableFrames = 0;
                    view.postOnAnimation(settleRunnable);
                }
            }
        }

        public int viewportSize() {
            int size;
            int paddingEnd;
            if (horizontal) {
                size = view.getWidth() - view.getPaddingLeft();
                paddingEnd = view.getPaddingRight();
            } else {
                size = view.getHeight() - view.getPaddingTop();
                paddingEnd = view.getPaddingBottom();
            }
            return size - paddingEnd;
        }

        public boolean fling(int velocity) {
            flung = true;
            if (!snaps()) {
                return false;
            }
            int logicalVelocity = isRtl() ? -velocity : velocity;
            float interval = snapInterval();
            if (interval < 1.0F) {
                return false;
            }
            int offset = toLogicalOffset(scrollOffset());
            int target;
            if (hasFlag(8)) {
                // Paging moves at most one page away from where the drag started.
                double pages = offset / interval;
                int page = (int) (logicalVelocity > 0 ? Math.ceil(pages) : Math.floor(pages));
                int startPage = Math.round(startOffset / interval);
                target = Math.max(startPage - 1, Math.min(startPage + 1, page));
            } else {
                OverScroller scroller = new OverScroller(view.getContext());
                scroller.fling(0, offset, 0, logicalVelocity, 0, 0, 0, maxScroll());
                target = Math.round(scroller.getFinalY() / interval);
                scroller.abortAnimation();
            }
            smoothScrollToOffset(Math.round(target * interval));
            return true;
        }

        public boolean hasFlag(int flag) {
            return (flags & flag) != 0;
        }

        public boolean checkTapToDismiss(MotionEvent event) {
            if (event.getActionMasked() != 0) {
                return tapDismissPending;
            }
            boolean pending;
            if (hasFlag(64) && isImeVisible(view) && !hitsTextEditor(view, event.getX(), event.getY())) {
                pending = true;
            } else {
                pending = false;
            }
            tapDismissPending = pending;
            return pending;
        }

        public int toLogicalOffset(int offset) {
            if (isRtl()) {
                return maxScroll() - offset;
            }
            return offset;
        }

        public int maxScroll() {
            if (view.getChildCount() == 0) {
                return 0;
            }
            View childAt = view.getChildAt(0);
            return Math.max(0, (horizontal ? childAt.getWidth() : childAt.getHeight()) - viewportSize());
        }

        public int scrollOffset() {
            if (horizontal) {
                return view.getScrollX();
            }
            return view.getScrollY();
        }

        public boolean isRtl() {
            return horizontal && view.getLayoutDirection() == 1;
        }

        public void onScrollChanged() {
            if (hasFlag(128) && !scrollEventPending) {
                scrollEventPending = true;
                view.postOnAnimation(scrollEventRunnable);
            }
            if (touching && phase != 1) {
                setPhase(1);
            }
        }

        public void smoothScrollToOffset(int offset) {
            int max = Math.max(0, Math.min(maxScroll(), offset));
            if (isRtl()) {
                max = maxScroll() - max;
            }
            ViewGroup target = view;
            if (target instanceof HorizontalScrollView) {
                ((HorizontalScrollView) target).smoothScrollTo(max, 0);
                return;
            }
            if (target instanceof ScrollView) {
                ((ScrollView) target).smoothScrollTo(0, max);
            }
        }

        public boolean snapToPage() {
            if (!snaps()) {
                return false;
            }
            float interval = snapInterval();
            if (interval < 1.0F) {
                return false;
            }
            int offset = toLogicalOffset(scrollOffset());
            int page = Math.round(offset / interval);
            if (hasFlag(8)) {
                int startPage = Math.round(startOffset / interval);
                page = Math.max(startPage - 1, Math.min(startPage + 1, page));
            }
            int max = Math.max(0, Math.min(maxScroll(), Math.round(page * interval)));
            if (max == offset) {
                return false;
            }
            smoothScrollToOffset(max);
            return true;
        }

        public float snapInterval() {
            if (hasFlag(8)) {
                return viewportSize();
            }
            return snapSpacing;
        }

        public boolean snaps() {
            return hasFlag(8) || hasFlag(16);
        }

        public void afterTouchEvent(MotionEvent event) {
            int actionMasked = event.getActionMasked();
            if (actionMasked == 2 && tapDismissPending && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                tapDismissPending = false;
            }
            if (actionMasked == 1 || actionMasked == 3) {
                touching = false;
                if (tapDismissPending) {
                    tapDismissPending = false;
                    if (actionMasked == 1) {
                        dismissKeyboard();
                    }
                }
                if (flung) {
                    if (phase == 1) {
                        setPhase(2);
                        return;
                    }
                } else {
                    if (snapToPage()) {
                        setPhase(2);
                        return;
                    }
                    if (phase == 1) {
                        setPhase(0);
                    }
                }
            }
        }

        public void beforeTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == 0) {
                touching = true;
                flung = false;
                downX = event.getX();
                downY = event.getY();
                startOffset = toLogicalOffset(scrollOffset());
                if (phase == 2) {
                    setPhase(0);
                }
            }
        }

        public void onPointerScroll() {
            if (phase == 0) {
                startOffset = toLogicalOffset(scrollOffset());
                setPhase(1);
            }
            view.removeCallbacks(idleRunnable);
            view.postDelayed(idleRunnable, 150L);
        }
    }

    // Two-finger rotation: reports begin (13), change (14) and end (15).
    public static final class RotationTracker {
        public boolean active;
        public int firstPointerId;
        public int secondPointerId;
        public double lastAngle;
        public double totalRotation;
        public float focusX;
        public float focusY;
        public final long nativeHandle;

        public RotationTracker(long nativeHandle) {
            this.nativeHandle = nativeHandle;
        }

        public final double angleBetweenPointers(MotionEvent event) {
            int firstIndex = event.findPointerIndex(firstPointerId);
            int secondIndex = event.findPointerIndex(secondPointerId);
            if (firstIndex >= 0 && secondIndex >= 0) {
                float x1 = event.getX(firstIndex);
                float y1 = event.getY(firstIndex);
                float x2 = event.getX(secondIndex);
                float y2 = event.getY(secondIndex);
                focusX = (x1 + x2) / 2.0F;
                focusY = (y1 + y2) / 2.0F;
                return Math.atan2(y2 - y1, x2 - x1);
            }
            return Double.NaN;
        }

        public void onTouchEvent(MotionEvent event) {
            int actionMasked = event.getActionMasked();
            if (actionMasked != 1) {
                if (actionMasked == 2) {
                    if (!active) {
                        return;
                    }
                    double angle = angleBetweenPointers(event);
                    if (Double.isNaN(angle)) {
                        return;
                    }
                    double change = angle - lastAngle;
                    // Wrap the change into [-pi, pi].
                    double delta = change - Math.rint(change / 6.283185307179586) * 2.0 * 3.141592653589793;
                    lastAngle = angle;
                    if (delta == 0.0) {
                        return;
                    }
                    totalRotation += delta;
                    send(14);
                    return;
                }
                if (actionMasked != 3) {
                    if (actionMasked != 5) {
                        if (actionMasked != 6 || !active) {
                            return;
                        }
                        int pointerId = event.getPointerId(event.getActionIndex());
                        if (pointerId != firstPointerId && pointerId != secondPointerId) {
                            return;
                        }
                        active = false;
                        send(15);
                        return;
                    }
                    if (!active && event.getPointerCount() >= 2) {
                        firstPointerId = event.getPointerId(0);
                        secondPointerId = event.getPointerId(1);
                        if (Double.isNaN(lastAngle = angleBetweenPointers(event))) {
                            return;
                        }
                        totalRotation = 0.0;
                        active = true;
                        send(13);
                        return;
                    }
                    return;
                }
            }
            if (active) {
                active = false;
                send(15);
                return;
            }
        }

        public final void send(int type) {
            DayBridge.sendStringEvent(nativeHandle, type, focusX + "," + focusY + "," + totalRotation + ",0");
        }
    }


    public static final class TapListener extends GestureDetector.SimpleOnGestureListener {
        public final WeakReference viewRef;
        public final GestureState state;

        public TapListener(View view, GestureState state) {
            viewRef = new WeakReference<>(view);
            this.state = state;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            GestureState current = state;
            if (current.doubleTapEnabled) {
                DayBridge.sendStringEvent(current.doubleTapEventId, 5, event.getX() + "," + event.getY());
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            View view = (View) viewRef.get();
            if (state.longPressEnabled && view != null && !DayBridge.getLongPressStates().containsKey(view)) {
                GestureState current = state;
                current.longPressFired = true;
                DayBridge.sendStringEvent(current.longPressEventId, 4, event.getX() + "," + event.getY());
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            GestureState current = state;
            if (current.clickEnabled && current.doubleTapEnabled && !current.longPressFired) {
                DayBridge.sendStringEvent(current.clickHandle, 0, event.getX() + "," + event.getY() + ",0,0");
            }
            return true;
        }
    }

    // Routes touches that fall outside a child's bounds to that child.
    public static final class OverflowTouchDelegate extends TouchDelegate {
        public View target;
        public float offsetX;
        public float offsetY;
        public final ViewGroup parent;

        public OverflowTouchDelegate(ViewGroup parent, View view) {
            super(new Rect(), view);
            this.parent = parent;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int actionMasked = event.getActionMasked();
            int handledElsewhere = 1;
            if (actionMasked == 0) {
                target = null;
                for (int index = parent.getChildCount() - 1; index >= 0; index--) {
                    View childAt = parent.getChildAt(index);
                    if (DayBridge.getInsetsMap().containsKey(childAt) && childAt.getVisibility() == 0) {
                        float dx = parent.getScrollX() - childAt.getX();
                        float dy = parent.getScrollY() - childAt.getY();
                        if (DayBridge.isPointInside(childAt, event.getX() + dx, event.getY() + dy)) {
                            target = childAt;
                            offsetX = dx;
                            offsetY = dy;
                            break;
                        }
                    }
                }
            }
            View current = target;
            if (current == null) {
                return false;
            }
            if (actionMasked == 1 || actionMasked == 3) {
                target = null;
            }
            MotionEvent shifted = MotionEvent.obtain(event);
            shifted.offsetLocation(offsetX, offsetY);
            if (!DayBridge.getLongPressStates().containsKey(current) && !DayBridge.touchStates.containsKey(current) && !DayBridge.hasOverlay(current)
                    && !DayBridge.getFocusableSet().contains(current)) {
                handledElsewhere = 0;
            }
            if (handledElsewhere == 0) {
                DayBridge.dispatchTouch(current, shifted);
            }
            DayBridge.setFocusedView(handledElsewhere != 0 ? current : null);
            try {
                return current.dispatchTouchEvent(shifted);
            } finally {
                DayBridge.setFocusedView(null);
                shifted.recycle();
            }
        }
    }

    public static final class LayoutSpec {
        public int mode;
        public boolean fillWidth;
        public boolean fillHeight;
        public boolean wrapWidth;
        public boolean wrapHeight;
        public int width;
        public int height;

        public LayoutSpec() {}
    }




    public static final class PendingRequest {
        public long handle;
        public volatile boolean cancelled;

        public PendingRequest() {}
    }

    public static final class DrawerHost extends NavigationView {
        public SwipeRefreshLayout navigator;
        public ViewGroup content;

        public DrawerHost(Context context) {
            super(context);
        }
    }

    public static final class AccessibilityInfo {
        public String label = "";
        public int role = 0;
        public String value = "";

        public AccessibilityInfo() {}
    }

    // Forwards to the view's original delegate and adds the hint, action label and role set from native code.
    public static final class ForwardingAccessibilityDelegate extends AccessibilityDelegateCompat {
        public final AccessibilityDelegateCompat delegate;

        public ForwardingAccessibilityDelegate(AccessibilityDelegateCompat delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                return original.dispatchPopulateAccessibilityEvent(view, event);
            }
            return super.dispatchPopulateAccessibilityEvent(view, event);
        }

        @Override
        public AccessibilityNodeProviderCompat getAccessibilityNodeProvider(View view) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                return original.getAccessibilityNodeProvider(view);
            }
            return super.getAccessibilityNodeProvider(view);
        }

        @Override
        public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                original.onInitializeAccessibilityEvent(view, event);
                return;
            }
            super.onInitializeAccessibilityEvent(view, event);
        }

        /**
         * The original delegate runs first. Native hint, action label and role are then laid over
         * its result, and empty strings leave the original values in place.
         */
        @Override
        public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfoCompat info) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                original.onInitializeAccessibilityNodeInfo(view, info);
            } else {
                super.onInitializeAccessibilityNodeInfo(view, info);
            }
            A11yInfo accessibilityInfo = (A11yInfo) DayBridge.getRootWindows().get(view);
            if (accessibilityInfo != null) {
                if (!accessibilityInfo.hint.isEmpty()) {
                    info.setHintText(accessibilityInfo.hint);
                }
                if (!accessibilityInfo.actionLabel.isEmpty()) {
                    info.addAction(new AccessibilityNodeInfoCompat.AccessibilityActionCompat(AccessibilityNodeInfoCompat.ACTION_CLICK, accessibilityInfo.actionLabel));
                }
                switch (accessibilityInfo.role) {
                    case 1:
                        info.setClassName(Button.class.getName());
                        return;
                    case 2:
                        info.setClassName(Switch.class.getName());
                        info.setCheckable(true);
                        return;
                    case 3:
                        info.setClassName(SeekBar.class.getName());
                        return;
                    case 4:
                        info.setClassName(EditText.class.getName());
                        return;
                    case 5:
                        info.setHeading(true);
                        return;
                    case 6:
                        info.setClassName(ImageView.class.getName());
                        return;
                    case 7:
                        info.setClassName(ProgressBar.class.getName());
                        return;
                    case 8:
                        info.setClassName(ViewGroup.class.getName());
                        return;
                    case 11:
                        info.setClassName(Button.class.getName());
                        return;
                    case 12:
                        info.setClassName(ViewGroup.class.getName());
                        return;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                original.onPopulateAccessibilityEvent(view, event);
                return;
            }
            super.onPopulateAccessibilityEvent(view, event);
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup group, View view, AccessibilityEvent event) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                return original.onRequestSendAccessibilityEvent(group, view, event);
            }
            return super.onRequestSendAccessibilityEvent(group, view, event);
        }

        @Override
        public boolean performAccessibilityAction(View view, int action, Bundle arguments) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                return original.performAccessibilityAction(view, action, arguments);
            }
            return super.performAccessibilityAction(view, action, arguments);
        }

        @Override
        public void sendAccessibilityEvent(View view, int eventType) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                original.sendAccessibilityEvent(view, eventType);
                return;
            }
            super.sendAccessibilityEvent(view, eventType);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View view, AccessibilityEvent event) {
            AccessibilityDelegateCompat original = delegate;
            if (original != null) {
                original.sendAccessibilityEventUnchecked(view, event);
                return;
            }
            super.sendAccessibilityEventUnchecked(view, event);
        }
    }

    public interface MenuSource {
        String describeAt(float x, float y);
    }

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(ShapeLayout itemView) {
            super(itemView);
        }
    }
}
