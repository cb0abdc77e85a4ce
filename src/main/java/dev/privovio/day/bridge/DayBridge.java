package dev.privovio.day.bridge;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TouchDelegate;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import unnamed.AdapterHost;
import unnamed.BackCallback;
import unnamed.DayHostView;
import unnamed.NavMenuView;

// Static glue between Android views, touch events and the native side.
public final class DayBridge extends DayRuntime {

    /** {@link TimeInterpolator} driving values through a normalized keyframe array. */
    public static final class ArrayInterpolator implements TimeInterpolator {
        public final float[] keys;

        public ArrayInterpolator(float[] keys) {
            this.keys = keys;
        }

        @Override
        public float getInterpolation(float t) {
            // Indices: keys[0] maps to t=0, keys[last] maps to t=1, and the keys in between are
            // evenly spaced. Inputs outside 0..1 clamp to the end keys. An empty array throws.
            final int last = keys.length - 1;
            if (t <= 0f) return keys[0];
            if (t >= 1f) return keys[last];
            // Worked example: with 5 keys, last=4. At t=0.3, x=1.2, so the segment is i=1 and
            // frac=0.2.
            final float x = t * last;
            final int i = (int) x;
            final float frac = x - i;
            // The min keeps i+1 in range if x lands exactly on last. A single key gives keys[0]
            // for every t.
            return keys[i] + (keys[Math.min(i + 1, last)] - keys[i]) * frac;
        }
    }

    /** Receives animation progress values. */
    public interface ProgressListener {
        void onProgress(float value);
    }

    /** Per-view gesture flags and tracking state. */
    public static final class GestureState {
        public long lastScrollTime;
        public float startDistance;
        public float startAngle;
        public boolean detachListenerAdded;
        public boolean tap;
        public boolean press;
        public boolean longPress;
        public boolean doubleTap;
        public boolean resetOnDetach;
        public boolean clickable;
        public long lastTap;
        public long lastDown;
        public long markerDown;
        public long pressTime;
        public long releaseTime;
        public long moveTime;
        public int pointerId;
        public GestureDetector detector;
        public GestureListener listener;
        public VelocityTracker velocity;
        public float lastX;
        public float lastY;
        public float downX;
        public float downY;
        public boolean dragging;
        public boolean pinching;
        public boolean rotating;
        public boolean hit;
        public boolean cancels;
        public boolean bound;
        public final int[] scrollPos = new int[2];
        public final SparseArray pointers = new SparseArray<>();
    }

    public static final class A11yInfo {
        public String text = "";
        public int role = 0;
        public String hint = "";

        public A11yInfo() {}
    }

    public interface ValueFormatter {
        String format(float x, float y);
    }

    public static final class ContextMenuState {
        public final ValueFormatter formatter;
        public PopupMenu menu;
        public float anchorX;
        public float anchorY;

        public ContextMenuState(ValueFormatter formatter) {
            this.formatter = formatter;
        }
    }

    public static final class BridgeViewHolder extends RecyclerView.ViewHolder {
        public BridgeViewHolder(ShapeLayout v) { super(v); }
    }

    public static boolean debugLogging;
    public static BackCallback appBackListener;
    public static boolean initialized;
    public static String currentLabel;
    public static boolean suspended;
    public static boolean active;
    public static WeakReference<View> touchOwnerRef;
    /**
     * Holds the down time of the gesture whose owner was set by updateParentIntercept, not a view.
     */
    public static long pendingFocusView;
    public static String lastText;
    public static View focusedView;
    public static final Map frameCallbacks = new HashMap<>();
    public static final Map namedEntries = new HashMap<>();
    public static final WeakHashMap<View, ValueAnimator[]> animatorsByView = new WeakHashMap<>();
    public static final Map registry = new HashMap<>();
    public static final Map viewExtras = new WeakHashMap<>();
    public static final WeakHashMap viewTags = new WeakHashMap<>();
    public static final WeakHashMap viewData = new WeakHashMap<>();
    public static final WeakHashMap viewProps = new WeakHashMap<>();
    public static final WeakHashMap viewMeta = new WeakHashMap<>();
    public static final WeakHashMap viewBindings = new WeakHashMap<>();
    public static final WeakHashMap viewAttachments = new WeakHashMap<>();
    public static final Set<View> activeViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final WeakHashMap<View, ScaleGestureDetector> pinchDetectors = new WeakHashMap<>();
    public static final WeakHashMap<View, RotationGesture> clickTargets = new WeakHashMap<>();
    public static final WeakHashMap<View, GestureState> touchStates = new WeakHashMap<>();
    public static final Set trackedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final WeakHashMap<View, int[]> sizedViews = new WeakHashMap<>();
    public static final WeakHashMap subtreeDepths = new WeakHashMap<>();
    public static final WeakHashMap viewHandlers = new WeakHashMap<>();
    public static final WeakHashMap viewRecords = new WeakHashMap<>();
    public static final WeakHashMap viewEntries = new WeakHashMap<>();
    public static final WeakHashMap rootViews = new WeakHashMap<>();
    public static final WeakHashMap<View, WeakReference<BridgeView>> toolbarOwners = new WeakHashMap<>();
    public static final WeakHashMap viewSettings = new WeakHashMap<>();
    public static int lastValue = Integer.MIN_VALUE;
    public static WeakReference<Activity> activityRef = new WeakReference<>(null);
    public static final Set pendingKeys = new HashSet<>();
    public static final Set seenKeys = new HashSet<>();
    public static final Map lookup = new HashMap<>();
    public static final Set markedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final HashMap cache = new HashMap<>();
    public static boolean ready = false;
    /**
     * Request codes start at 3495 and rise by one on each picker launch that has an Activity
     * context.
     */
    public static int nextRequestCode = 3495;
    public static final HashMap<Integer, long[]> pendingPickerTargets = new HashMap<>();
    public static final HashMap<Integer, String> pendingPickerTags = new HashMap<>();
    public static final HashMap<Long, Integer> pendingCallbacks = new HashMap<>();
    public static final ConcurrentHashMap sharedEntries = new ConcurrentHashMap<>();
    public static final Set watchedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final WeakHashMap a11yInfos = new WeakHashMap<>();
    public static final Map viewValues = new WeakHashMap<>();
    public static final Map identityEntries = new IdentityHashMap<>();
    public static final Map<View, String> accessibilityLabels = new WeakHashMap<>();
    public static final Set flaggedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static String pendingText = null;
    public static volatile boolean eventsEnabled = false;
    public static final HashMap entries = new HashMap<>();
    public static final WeakHashMap viewListeners = new WeakHashMap<>();
    public static final Set registeredViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Set<View> dirtyViews2 = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Set<View> clickListenerSet = Collections.newSetFromMap(new WeakHashMap<>());
    public static final WeakHashMap<View, ContextMenuState> contextMenus = new WeakHashMap<>();

    /** Sends a kind-11 event with a string payload. */
    public static void sendStringEvent(long wid, int handle, String s) {
        nativeOnEvent(wid, 11, handle, s);
    }

    /** True when the flag is set or motion is reduced. */
    public static boolean isMotionReduced() {
        return debugLogging || reduceMotion();
    }

    /** True iff this event belongs to the down the current touch owner claimed. */
    public static boolean isOwnedTouchDown(android.view.MotionEvent e) {
        Reference<View> r = touchOwnerRef;
        // The event must share the down time recorded when ownership was claimed. Any later
        // gesture fails this even while the owner is alive.
        return r != null && r.get() != null && e.getDownTime() == pendingFocusView;
    }

    /** The view's touch-area extensions, with the side entries swapped in RTL. */
    public static int[] getAdjustedInsets(View v) {
        // Stored order is top, start, bottom, end. Returned order is top, left, right, bottom,
        // which is what isPointInsideInsets reads.
        int[] i = sizedViews.get(v);
        // Without an entry, all four are zero, so hit tests use the plain bounds.
        if (i == null) return new int[4];
        boolean rtl = v.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Example: stored {4,8,2,6} gives {4,8,6,2} in LTR and {4,6,8,2} in RTL.
        return new int[]{i[0], rtl ? i[3] : i[1], rtl ? i[1] : i[3], i[2]};
    }

    /** True when the shown view or one of its descendants is an active BridgeView. */
    public static boolean hasActiveBridgeChild(View v) {
        // A hidden view hides its whole subtree, so the search stops here even if active
        // BridgeViews are below.
        if (!v.isShown()) return false;
        if (v instanceof BridgeView && ((BridgeView) v).isActive()) return true;
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                if (hasActiveBridgeChild(vg.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** Starts a keyframed 0..1 animation in slot {@code prop} of the view, replacing the
     *  previous one there. */
    public static void startValueAnimator(View v, int prop, int[] dur, float[] keyframes,
                                 ProgressListener cb, Runnable done) {
        // The slot is reassigned below, so the old animator must be cancelled first or it keeps
        // running unreferenced.
        cancelAnimator(v, prop);
        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        // dur layout: [0] duration, [1] start delay, [2] repeat count (negative means infinite),
        // [3] nonzero means reverse. Negative times clamp to 0.
        anim.setDuration(Math.max(0, dur[0]));
        anim.setStartDelay(Math.max(0, dur[1]));
        anim.setRepeatCount(dur[2] < 0 ? ValueAnimator.INFINITE : dur[2]);
        anim.setRepeatMode(dur[3] != 0 ? ValueAnimator.REVERSE : ValueAnimator.RESTART);
        // At least two keyframes are needed to form a segment. Null or shorter arrays fall back to
        // linear.
        anim.setInterpolator(keyframes != null && keyframes.length >= 2
                ? new ArrayInterpolator(keyframes) : new LinearInterpolator());
        ViewAnimatorListener l = new ViewAnimatorListener(v, prop, cb, done);
        anim.addUpdateListener(l);
        // The same listener gets both the per-frame values and the start and end callbacks.
        anim.addListener(l);
        ValueAnimator[] byProp = animatorsByView.get(v);
        // One slot array per view, created on first use, so prop must be 0..3. The weak map drops
        // it with the view.
        if (byProp == null) { byProp = new ValueAnimator[4]; animatorsByView.put(v, byProp); }
        byProp[prop] = anim;
        anim.start();
    }

    public static WeakHashMap getRootWindows() {
        return a11yInfos;
    }

    /** Updates ViewParent intercept for a touch owner. */
    public static void updateParentIntercept(View v, MotionEvent e, boolean intercept) {
        // Claiming records the owner and its down time so isOwnedTouchDown can match later events.
        if (intercept) { touchOwnerRef = new WeakReference<>(v); pendingFocusView = e.getDownTime(); }
        else { Reference<View> r = touchOwnerRef; if (r == null || r.get() != v) return; touchOwnerRef = null; }
        // Every ancestor is told, not just the direct parent, so no scrolling container higher up
        // can steal the gesture.
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            p.requestDisallowInterceptTouchEvent(intercept);
        }
    }

    /** Nearest ancestor AdapterHost, or null. */
    public static AdapterHost findDayParent(View v) {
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
        if (motion.getActionMasked() != MotionEvent.ACTION_SCROLL) return false;
        float axisX = motion.getAxisValue(MotionEvent.AXIS_HSCROLL);
        float axisY = motion.getAxisValue(MotionEvent.AXIS_VSCROLL);
        // Only scrolls that are strictly more horizontal are taken. Ties and vertical scrolls
        // return false so normal handling proceeds.
        if (Math.abs(axisX) <= Math.abs(axisY)) return false;
        float densityScale = host.getResources().getDisplayMetrics().density;
        // Example: at density 2.0, one axis unit becomes 80. The payload is "x,y,dx,dy" using
        // float toString.
        float scale = densityScale * 40f;
        sendStringEvent(wid, 19, motion.getX() + "," + motion.getY() + "," + (axisX * scale) + "," + (axisY * scale));
        return true;
    }

    /** Resolve the theme's primary text colour. */
    public static int resolveTextColorPrimary() {
        TypedValue tv = new TypedValue();
        if (ctx.getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true)) {
            // A nonzero resourceId means the attribute points at a colour resource that must be
            // resolved. Otherwise data already holds the ARGB value.
            return tv.resourceId != 0 ? ctx.getColor(tv.resourceId) : tv.data;
        }
        // Falls back to opaque black when the theme lacks the attribute.
        return 0xFF000000;
    }

    /** The shared frame-callback table. */
    public static Map getViewStates() {
        return frameCallbacks;
    }

    /** Creates an ImageView with the scale type for the given mode. */
    public static ImageView createScaledImageView(int sizeHint) {
        ImageView iv = new ImageView(ctx);
        // 2 selects FIT_XY and 1 selects CENTER_CROP. Any other value gives FIT_CENTER.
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
        // Prunes an entry whose BridgeView was collected, so later lookups don't see the stale
        // key.
        if (sv == null && r != null) toolbarOwners.remove(v);
        return sv;
    }

    /** Set of views with focusable cursors. */
    public static Set getFocusableSet() {
        return activeViews;
    }

    /** Hit-test coordinates against the view's bounds widened by its touch insets. */
    public static boolean isPointInsideInsets(View v, float x, float y) {
        int[] insets = getAdjustedInsets(v);
        // Left and top edges are inclusive, right and bottom exclusive. Example: width 100 with
        // left 8 and right 6 accepts x in [-8, 106).
        return x >= -insets[1] && x < v.getWidth() + insets[2]
                && y >= -insets[0] && y < v.getHeight() + insets[3];
    }

    /** Feeds the event, in screen coordinates, to the state's velocity tracker, restarting it on reset. */
    public static void trackVelocity(GestureState d, MotionEvent e, boolean reset) {
        // On reset, the old tracker is released before a fresh one is obtained. Without reset, a
        // null tracker means nothing is tracked.
        if (reset) { d.velocity = recycleTracker(d.velocity); d.velocity = VelocityTracker.obtain(); }
        if (d.velocity == null) return;
        MotionEvent n = MotionEvent.obtain(e);
        // Velocity is measured in screen coordinates, so a view that moves during the drag doesn't
        // distort it. The copy is shifted and recycled, leaving e unchanged.
        n.offsetLocation(e.getRawX() - e.getX(), e.getRawY() - e.getY());
        d.velocity.addMovement(n);
        n.recycle();
    }

    public static WeakHashMap getAnimatorsByView() {
        return animatorsByView;
    }

    /** Registers a back callback that reports back presses to native. */
    public static void registerBackCallback(ComponentActivity act) {
        appBackListener = new BackCallback(false) {
            @Override public void handleBackPressed() {
                // Back presses go out as kind 5 on window 0 with no payload.
                nativeOnEvent(0L, 5, 0, null);
            }
        };
        act.b().i(appBackListener);
    }

    /** True if a scale detector or click target is attached. */
    public static boolean hasScaleOrFling(View v) {
        return pinchDetectors.containsKey(v) || clickTargets.containsKey(v);
    }

    /** The touch-inset map (keyed by view). */
    public static WeakHashMap getInsetsMap() {
        return sizedViews;
    }

    /** Install the long-press popup menu, or remove it when the formatter is null. */
    public static void setLongPressMenu(View v, ValueFormatter formatter) {
        // Any previous state is removed and its popup dismissed first, so an old menu never
        // outlives its replacement.
        ContextMenuState s = contextMenus.remove(v);
        if (s != null && s.menu != null) s.menu.dismiss();
        if (formatter == null) {
            v.setOnLongClickListener(null);
            v.setLongClickable(false);
            // Below API 26, the stored accessibility label is put back through setTooltip2 once
            // the menu is gone.
            if (Build.VERSION.SDK_INT < 26) {
                if (accessibilityLabels.containsKey(v)) setTooltip2(v, accessibilityLabels.get(v));
            }
            // The click listener is cleared only if this code installed it, as tracked by
            // dirtyViews2.
            if (dirtyViews2.remove(v)) { v.setOnClickListener(null); v.setClickable(false); setSelectableForeground(v, false); }
            updateTouchListener(v);
            return;
        }
        s = new ContextMenuState(formatter);
        removeAttachedView(v);
        contextMenus.put(v, s);
        updateTouchListener(v);
        // A click listener is added only when the view has none, and is marked so a later removal
        // knows it may clear it.
        if (!v.hasOnClickListeners()) { dirtyViews2.add(v); v.setOnClickListener(c -> performAncestorClick(c)); setSelectableForeground(v, true); }
        final ContextMenuState fs = s;
        v.setOnLongClickListener(c -> {
            if (fs.menu != null) fs.menu.dismiss();
            // anchorX and anchorY hold the last touch position from the shared touch listener.
            // They are zeroed only on up or cancel.
            String payload = fs.formatter.format(fs.anchorX, fs.anchorY);
            // The formatter may have replaced the state or the view may have detached. A stale
            // state shows nothing.
            if (contextMenus.get(c) != fs || !c.isAttachedToWindow()) return true;
            // Every path returns true so the long click is always consumed, even when no menu
            // appears.
            if (payload == null || payload.isEmpty()) return true;
            PopupMenu m = new PopupMenu(c.getContext(), c);
            populateMenu(m.getMenu(), payload);
            // A payload that yields no items shows nothing.
            if (m.getMenu().size() == 0) return true;
            fs.menu = m;
            m.setOnDismissListener(d -> {
                // Clears only if this menu is still the current one, so a newer menu is not
                // forgotten.
                if (fs.menu == d) fs.menu = null;
            });
            m.show();
            return true;
        });
    }

    /** True when the view or one of its ancestors is in subtreeDepths. */
    public static boolean hasWatchedAncestor(View v) {
        // Fast path: with no watched views, the parent walk is skipped. The walk includes v
        // itself.
        if (subtreeDepths.isEmpty()) return false;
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
        if (d.tap && !d.press) {
            // Removing the view from dirtyViews2 keeps setLongPressMenu from later clearing this
            // tap listener.
            dirtyViews2.remove(v);
            clickListenerSet.add(v);
            v.setOnClickListener(c -> onTapClick(c));
        } else if (d.press && clickListenerSet.remove(v)) { v.setOnClickListener(null); }
        if (d.press || d.longPress || d.doubleTap || d.clickable) v.setClickable(true);
        if (d.longPress || d.doubleTap) {
            // The detector is built once per state and reused. Only its flags are updated on later
            // calls.
            if (d.detector == null) {
                d.listener = new GestureListener(v, d);
                // mainHandler is used when set, otherwise a handler on the main looper.
                d.detector = new GestureDetector(v.getContext(), d.listener, mainHandler != null ? mainHandler : new Handler(Looper.getMainLooper()));
            }
            d.detector.setIsLongpressEnabled(d.longPress);
            d.detector.setOnDoubleTapListener(d.doubleTap ? d.listener : null);
        }
        // The flag ensures the detach hook is added only once per state, however often this runs.
        if (d.resetOnDetach && !d.detachListenerAdded) {
            d.detachListenerAdded = true;
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View attachedView) {}
                @Override
                public void onViewDetachedFromWindow(View detachedView) { onGestureViewDetached(detachedView, d); }
            });
        }
        updateTouchListener(v);
    }

    public static void unregisterAnimatorObserver(Context c, ContentObserver o) {
        // A null observer, as returned after a failed registration, is a no-op. Failures are
        // logged, not thrown.
        if (o == null) return;
        try { c.getContentResolver().unregisterContentObserver(o); }
        catch (RuntimeException e) { Log.w("Day", "animator duration scale observer not unregistered", e); }
    }

    public static void bindRenderer(NavMenuView bPost, View anchor) {
        applyNavRowMenu(bPost, anchor);
    }

    /** Gives the child's parent a ChildTouchDelegate when it has no touch delegate yet. */
    public static void installTouchDelegate(View child) {
        if (!(child.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) child.getParent();
        // An existing delegate of any kind is never replaced.
        if (parent.getTouchDelegate() instanceof ChildTouchDelegate) return;
        if (parent.getTouchDelegate() != null) return;
        parent.setTouchDelegate(new ChildTouchDelegate(parent, child));
    }

    /** Installs the shared touch listener when the view needs one, else clears it. */
    public static void updateTouchListener(View v) {
        // With no context menu, gesture state, pinch or rotation detector, or focus entry, the
        // shared listener is removed.
        if (!contextMenus.containsKey(v) && !touchStates.containsKey(v)
                && !hasScaleOrFling(v) && !activeViews.contains(v)) {
            v.setOnTouchListener(null);
            return;
        }
        // Tracks whether a second pointer went down during the current gesture. It resets on every
        // ACTION_DOWN.
        final boolean[] pointerDown = new boolean[1];
        v.setOnTouchListener((vv, e) -> {
            int action = e.getActionMasked();
            final boolean lastPointerUp = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            if (action == MotionEvent.ACTION_DOWN
                    && activeViews.contains(vv)
                    && !vv.isFocused() && isPrimaryTouch(e)) vv.requestFocus();
            ContextMenuState lp = contextMenus.get(vv);
            // The anchor follows the finger and is zeroed once the gesture ends (up or cancel).
            if (lp != null) { lp.anchorX = lastPointerUp ? 0f : e.getX(); lp.anchorY = lastPointerUp ? 0f : e.getY(); }
            if (action == MotionEvent.ACTION_DOWN) pointerDown[0] = false;
            else if (action == MotionEvent.ACTION_POINTER_DOWN) pointerDown[0] = true;
            boolean pressed = false;
            GestureState pd = touchStates.get(vv);
            // The gesture state runs first. Its result decides whether the focused-view forwarding
            // below is skipped.
            if (pd != null && onGestureTouch(vv, pd, e)) {
                pressed = true;
            }
            ScaleGestureDetector pinch = pinchDetectors.get(vv);
            if (pinch != null) pinch.onTouchEvent(e);
            RotationGesture rx = clickTargets.get(vv);
            if (rx != null) rx.onTouch(e);
            // When a second pointer lands on a view with pinch or rotation, all ancestors are told
            // not to intercept.
            if (action == MotionEvent.ACTION_POINTER_DOWN && (pinch != null || rx != null)) {
                updateParentIntercept(vv, e, true);
            }
            // Releases the parents on up or cancel. This only takes effect for the current owner.
            if (lastPointerUp) updateParentIntercept(vv, e, false);
            // Unclaimed touches on the focused view are forwarded to clampTouchToView.
            if (focusedView == vv && !pressed) dispatchTouch(vv, e);
            if (pinch != null || rx != null) {
                // Single-pointer gestures fall through, so the view's own click handling still
                // runs.
                if (!pointerDown[0]) return pressed;
                // Once a second pointer went down, the view's own handling is cancelled at the end.
                if (lastPointerUp) {
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    vv.onTouchEvent(cancel);
                    cancel.recycle();
                }
                // Multi-touch events are all consumed once a second pointer has gone down.
                return true;
            }
            return pressed;
        });
    }

    public static void dispatchTouch(View vv, MotionEvent e) { clampTouchToView(vv, e); }

    public static boolean isDescendantOf(View desc, View ancestor) {
        // desc itself is not counted. The walk stops at the first non-View parent.
        for (ViewParent p = desc.getParent(); p instanceof View; p = p.getParent()) {
            if (p == ancestor) return true;
        }
        return false;
    }

    public static ContentObserver registerAnimatorObserver(Context c) {
        ContentObserver obs = new ContentObserver(mainHandler) {
            @Override public void onChange(boolean selfChange) {
                // Changes to the animator duration scale reach native as kind 33, only while
                // events are enabled.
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
        // Fields drawn with the password transformation count as secure whatever their input type.
        if (et.getTransformationMethod() instanceof PasswordTransformationMethod) return true;
        int cls = et.getInputType() & android.text.InputType.TYPE_MASK_CLASS;
        int var = et.getInputType() & android.text.InputType.TYPE_MASK_VARIATION;
        if (cls == android.text.InputType.TYPE_CLASS_TEXT) {
            return var == android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                || var == android.text.InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        }
        // Visible-password text variations are not counted. Only number fields with the password
        // variation qualify besides text.
        return cls == android.text.InputType.TYPE_CLASS_NUMBER
            && var == android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    /** Notifies native that a recreate is coming. */
    public static void notifyWillRecreate() {
        if (eventsEnabled) nativeOnEvent(0L, 12, 0f, "day:will-recreate");
    }

    public static void setupTouchDelegate(View root) { installTouchDelegate(root); }

    /** Detach hook of gesture views. */
    public static void onGestureViewDetached(View v, GestureState d) {
        applyGestureState(v, d);
    }

    // ---- MotionEvent tool type → pointer name ----

    public static String toolTypeName(int toolType) {
        switch (toolType) {
            case MotionEvent.TOOL_TYPE_STYLUS:
            case MotionEvent.TOOL_TYPE_ERASER: return "stylus";
            case MotionEvent.TOOL_TYPE_MOUSE:  return "mouse";
            default: return "touch";
        }
    }

    /** The Activity behind the window handle; 0 = the app's initial activity. */
    public static Activity findActivity(long wid) {
        // 0 always maps to the initial activity. An unknown id yields null.
        if (wid == 0L) return activityRef.get();
        return (Activity) DayWindowActivity.activitiesById.get(wid);
    }

    /** Launches the picker and stores the pending request; reports kind 10 to native
     *  when there is no Activity context or the launch fails. */
    public static void launchFilePicker(long wid, Intent intent, String optionsJson) {
        // Without an Activity context, failure (kind 10) is reported immediately and no request
        // code is used.
        if (!(ctx instanceof Activity)) { nativeOnEvent(wid, 10, 0f, null); return; }
        int req = nextRequestCode++;
        pendingPickerTargets.put(req, new long[]{wid});
        // Keyed by window, so a second launch for the same window overwrites the earlier request
        // code.
        pendingCallbacks.put(wid, req);
        if (optionsJson != null) pendingPickerTags.put(req, optionsJson);
        try { ((Activity) ctx).startActivityForResult(intent, req); }
        catch (Exception e) { Log.w("Day", "file picker startActivityForResult failed", e);
            // All three pending entries are rolled back before the failure goes to native.
            pendingPickerTargets.remove(req); pendingCallbacks.remove(wid); pendingPickerTags.remove(req);
            nativeOnEvent(wid, 10, 0f, null); }
    }

    /** Posts a reportWindowMode for the activity's window on the main handler. */
    public static void scheduleWindowRefresh(Activity a) {
        if (!eventsEnabled) return;
        // The window id is read on the calling thread. eventsEnabled is checked only at scheduling
        // time.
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

    public static int getActivityHandle(Activity activity, long wid) {
        return systemBarMode(activity, wid);
    }

    /** Reports kind 14 with the given value to native. */
    public static void notifyConfigChanged(int windowHandle) {
        if (eventsEnabled) nativeOnEvent(0L, 14, windowHandle, "");
    }

    /** Nearest view, starting at source, that is a host view or a registered root. */
    public static View findRootDayView(View source) {
        View current = source;
        while (current != null) {
            if (current instanceof DayHostView) return current;
            if (rootViews.containsKey(current) || toolbarOwners.containsKey(current)) return current;
            // The walk includes source itself and stops at the first non-View parent.
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return null;
    }

    /** True for an array of at least four entries whose first or second one is positive. */
    public static boolean hasPositivePadding(int[] a) {
        // Only the first two entries are checked, but four are required.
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
        // An unresolved source still yields an empty image view rather than null.
        if (d == null) { Log.w("Day", "no drawable or asset resolved for image " + src); return iv;}
        // mutate gives this view its own drawable state, so later tint or alpha changes don't
        // reach other users of the same drawable.
        iv.setImageDrawable(d.mutate());
        return iv;
    }

}
