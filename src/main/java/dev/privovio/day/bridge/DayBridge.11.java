package dev.privovio.day.bridge;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import androidx.recyclerview.widget.RecyclerView;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import unnamed.AccessibilityDelegateBase;
import unnamed.BackCallback;
import unnamed.DefaultsMarker;
import unnamed.DrawerNavigator;
import unnamed.NavMenuView;
import unnamed.NodeInfo;
import unnamed.NodeProvider;
import unnamed.ViewInsets;
import unnamed.ViewSupport;

public final class DayBridge extends DayRuntime {
    public static BackCallback backCallback;
    public static boolean ready;
    public static boolean suspended;
    public static long nativeHandle;
    /**
     * The weak maps and set drop an entry once its key is no longer otherwise reachable.
     * pendingIds, eventHandlers and resources hold their entries until they are removed.
     */
    public static final WeakHashMap scrollControllers = new WeakHashMap<>();
    public static final WeakHashMap gestureStates = new WeakHashMap<>();
    public static final WeakHashMap rotationTrackers = new WeakHashMap<>();
    public static final WeakHashMap accessibilityInfos = new WeakHashMap<>();
    public static final WeakHashMap contextMenus = new WeakHashMap<>();
    public static final WeakHashMap layoutSpecs = new WeakHashMap<>();
    public static final WeakHashMap pendingRequests = new WeakHashMap<>();
    public static final Set attachedViews = Collections.newSetFromMap(new WeakHashMap<>());
    public static final WeakHashMap textWatchers = new WeakHashMap<>();
    public static final WeakHashMap touchHandlers = new WeakHashMap<>();
    public static final WeakHashMap imageTasks = new WeakHashMap<>();
    public static final WeakHashMap viewTags = new WeakHashMap<>();
    public static final WeakHashMap viewKeys = new WeakHashMap<>();
    public static final WeakHashMap viewCallbacks = new WeakHashMap<>();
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
                // The flag is cleared before reading the offset, so a scroll that lands while this
                // runs queues one more report. Reports are coalesced to at most one per animation
                // frame.
                controller.scrollEventPending = false;
                int offset = controller.scrollOffset();
                // Sends the physical offset, not the logical RTL one. The unused axis is always
                // written as 0.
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
                // Settling ends after four consecutive frame callbacks with an unchanged offset.
                // Any movement resets the count and takes a new baseline.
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
                // Ignored if a finger is down or the phase has already moved on.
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
            // Returns false when insets are unavailable.
            ViewInsets insets = ViewSupport.getRootWindowInsets(view);
            return insets != null && insets.isVisible(ViewInsets.Type.ime());
        }

        public static boolean isPointerScroll(MotionEvent event) {
            // Action 8 is ACTION_SCROLL, and source bit 2 is the pointer source class, as with a
            // mouse wheel.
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
            // Children are checked from the last one first. The first visible child under the
            // point decides the result, and siblings beneath it are not tried.
            for (int index = group.getChildCount() - 1; index >= 0; index--) {
                View childAt = group.getChildAt(index);
                if (childAt.getVisibility() == 0) {
                    // Maps the point into the child's coordinates using the parent's scroll, the
                    // child's position and its translation.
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
                // Clearing focus from the focused text editor takes it out of the focused state as
                // well as hiding the keyboard.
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
                // Keyboard dismissal on drag happens only on entering the dragging phase with a
                // finger down. Pointer scrolling never triggers it.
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

        /**
         * Viewport length along the scroll axis without padding. For example, width 1080 with 24
         * px padding on each side gives 1032.
         */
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
            // flung is set even when not snapping. afterTouchEvent then leaves the phase to the
            // fling rather than snapping again on release.
            flung = true;
            if (!snaps()) {
                return false;
            }
            // Velocity and offsets are turned into logical, start-based values so one rounding
            // rule serves both layout directions.
            int logicalVelocity = isRtl() ? -velocity : velocity;
            float interval = snapInterval();
            // Guards against dividing by a zero or sub-pixel interval, for example an empty
            // viewport or an unset snapSpacing.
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
                // The scroller is only used to predict where the fling would stop and is aborted
                // without animating. The Y axis serves for both orientations, bounded to [0,
                // maxScroll()].
                OverScroller scroller = new OverScroller(view.getContext());
                scroller.fling(0, offset, 0, logicalVelocity, 0, 0, 0, maxScroll());
                // Non-paging snapping lands on the nearest multiple of snapSpacing to the
                // predicted end point.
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
            // The decision is made once on ACTION_DOWN. Later events only return the stored
            // result.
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

        /**
         * In RTL horizontal scrolling the logical offset is counted from the far end. With
         * maxScroll 2000, scrollX 2000 maps to logical 0. smoothScrollToOffset applies the same
         * mapping back.
         */
        public int toLogicalOffset(int offset) {
            if (isRtl()) {
                return maxScroll() - offset;
            }
            return offset;
        }

        /**
         * Only the first child counts. The result is never negative and is 0 with no children.
         */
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
            // RTL matters only for horizontal scrolling. Layout direction 1 is RTL.
            return horizontal && view.getLayoutDirection() == 1;
        }

        public void onScrollChanged() {
            if (hasFlag(128) && !scrollEventPending) {
                scrollEventPending = true;
                view.postOnAnimation(scrollEventRunnable);
            }
            // Dragging begins at the first real scroll movement while a finger is down, not at
            // touch down.
            if (touching && phase != 1) {
                setPhase(1);
            }
        }

        public void smoothScrollToOffset(int offset) {
            // The target is clamped to [0, maxScroll()] in logical terms before it is turned back
            // into a physical scroll position.
            int max = Math.max(0, Math.min(maxScroll(), offset));
            if (isRtl()) {
                max = maxScroll() - max;
            }
            ViewGroup target = view;
            // Only HorizontalScrollView and ScrollView are moved. For any other ViewGroup this
            // does nothing.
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
                // Paging limits the snap to one page from where the drag began, so a slow drag
                // across several pages moves only one.
                int startPage = Math.round(startOffset / interval);
                page = Math.max(startPage - 1, Math.min(startPage + 1, page));
            }
            int max = Math.max(0, Math.min(maxScroll(), Math.round(page * interval)));
            // Returns false when the offset is already on a page, so the caller can go straight to
            // idle instead of settling.
            if (max == offset) {
                return false;
            }
            smoothScrollToOffset(max);
            return true;
        }

        /**
         * Paging snaps to whole viewports, and flag 16 alone snaps to snapSpacing.
         */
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
            // A move farther than the touch slop turns the tap into a drag and cancels keyboard
            // dismissal.
            if (actionMasked == 2 && tapDismissPending && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                tapDismissPending = false;
            }
            if (actionMasked == 1 || actionMasked == 3) {
                touching = false;
                if (tapDismissPending) {
                    tapDismissPending = false;
                    // Cancel drops a pending tap dismissal without hiding the keyboard. Only a
                    // real up hides it.
                    if (actionMasked == 1) {
                        dismissKeyboard();
                    }
                }
                // After a fling, a drag in progress settles while the fling animation runs.
                // Otherwise the release snaps or goes idle.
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
                // startOffset is the logical baseline for the one-page paging clamp.
                startOffset = toLogicalOffset(scrollOffset());
                // A finger landing during settling stops treating the scroll as settling.
                // onScrollChanged moves to dragging once it actually moves.
                if (phase == 2) {
                    setPhase(0);
                }
            }
        }

        /**
         * Pointer scrolling has no up event. Each wheel event restarts a 150 ms timer, and
         * idleRunnable ends the drag when it fires.
         */
        public void onPointerScroll() {
            // The paging baseline is taken only when a wheel scroll starts from idle.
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

        /**
         * Returns NaN when either tracked pointer is absent. As a side effect it updates the focus
         * point, which send() reports.
         */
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
                        // Lifting a finger ends the rotation only if it is one of the two tracked
                        // pointers.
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
                    // A rotation starts with the first two pointers when a second finger goes
                    // down. Further fingers are ignored while a rotation is active.
                    if (!active && event.getPointerCount() >= 2) {
                        firstPointerId = event.getPointerId(0);
                        secondPointerId = event.getPointerId(1);
                        // If either pointer is missing from the event, the rotation does not
                        // start. lastAngle is then left as NaN.
                        if (Double.isNaN(lastAngle = angleBetweenPointers(event))) {
                            return;
                        }
                        // totalRotation is in radians and is accumulated from zero for each
                        // gesture.
                        totalRotation = 0.0;
                        active = true;
                        send(13);
                        return;
                    }
                    return;
                }
            }
            // Up or cancel ends an active rotation.
            if (active) {
                active = false;
                send(15);
                return;
            }
        }

        /**
         * The focus sent is the one from the last successful angle reading. The end event reuses
         * it.
         */
        public final void send(int type) {
            DayBridge.postEvent(nativeHandle, type, focusX + "," + focusY + "," + totalRotation + ",0");
        }
    }

    public static final class GestureState {
        public long lastEventTime;
        public float velocityX;
        public float velocityY;
        public boolean tracking;
        public boolean tapEnabled;
        public boolean dragEnabled;
        public boolean longPressEnabled;
        public boolean doubleTapEnabled;
        public boolean pressEnabled;
        public boolean hoverEnabled;
        public long tapHandle;
        public long dragHandle;
        public long longPressHandle;
        public long doubleTapHandle;
        public long pressHandle;
        public long hoverHandle;
        public int pointerId;
        public GestureDetector detector;
        public TapListener listener;
        public VelocityTracker velocityTracker;
        public float downX;
        public float downY;
        public float lastX;
        public float lastY;
        public boolean dragging;
        public boolean pressing;
        public boolean moved;
        public boolean longPressFired;
        public boolean hovering;
        public boolean consumed;
        public final int[] locationOnScreen = new int[2];
        public final SparseArray pointerPositions = new SparseArray<>();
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
                DayBridge.postEvent(current.doubleTapHandle, 5, event.getX() + "," + event.getY());
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning true from onDown is needed for the detector to keep reporting the rest of
            // the gesture.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            View view = (View) viewRef.get();
            // Long press is suppressed for views registered for dragging. The view is held weakly
            // and may already be gone.
            if (state.longPressEnabled && view != null && !DayBridge.getDragViews().containsKey(view)) {
                GestureState current = state;
                current.longPressFired = true;
                DayBridge.postEvent(current.longPressHandle, 4, event.getX() + "," + event.getY());
            }
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            GestureState current = state;
            // A tap is posted here only when double-tap is on, and never after a long press fired
            // in the same gesture.
            if (current.tapEnabled && current.doubleTapEnabled && !current.longPressFired) {
                DayBridge.postEvent(current.tapHandle, 0, event.getX() + "," + event.getY() + ",0,0");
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
            // The empty bounds rectangle is never used, because onTouchEvent is overridden
            // entirely.
            super(new Rect(), view);
            this.parent = parent;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int actionMasked = event.getActionMasked();
            int handledElsewhere = 1;
            // The child is chosen only on ACTION_DOWN, and its offset is reused for the rest of
            // the gesture. Without a target from the down event, the rest of the gesture is not
            // handled.
            if (actionMasked == 0) {
                target = null;
                // Children are checked from the last one first, so the topmost visible overflow
                // child wins.
                for (int index = parent.getChildCount() - 1; index >= 0; index--) {
                    View childAt = parent.getChildAt(index);
                    if (DayBridge.getOverflowViews().containsKey(childAt) && childAt.getVisibility() == 0) {
                        // getX/getY include translation. The point is shifted by the parent's
                        // scroll and the child's position into the child's own coordinates.
                        float dx = parent.getScrollX() - childAt.getX();
                        float dy = parent.getScrollY() - childAt.getY();
                        if (DayBridge.hitTest(childAt, event.getX() + dx, event.getY() + dy)) {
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
            // The target is cleared on up or cancel, but that final event is still dispatched to
            // it below.
            if (actionMasked == 1 || actionMasked == 3) {
                target = null;
            }
            // Shifts a copy, not the caller's event. The copy is recycled in the finally block
            // once dispatch returns, even if dispatch throws.
            MotionEvent shifted = MotionEvent.obtain(event);
            shifted.offsetLocation(offsetX, offsetY);
            if (!DayBridge.getDragViews().containsKey(current) && !DayBridge.touchHandlers.containsKey(current) && !DayBridge.handlesTouch(current)
                    && !DayBridge.getTouchConsumers().contains(current)) {
                handledElsewhere = 0;
            }
            if (handledElsewhere == 0) {
                DayBridge.dispatchGesture(current, shifted);
            }
            // The touch target is set only while this dispatch runs and is always reset to null
            // afterwards.
            DayBridge.setTouchTarget(handledElsewhere != 0 ? current : null);
            try {
                return current.dispatchTouchEvent(shifted);
            } finally {
                DayBridge.setTouchTarget(null);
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

        public LayoutSpec(DefaultsMarker marker) {
            this();
        }

        public LayoutSpec() {}
    }

    public static final class PendingRequest {
        public long handle;
        /**
         * volatile, so a cancel written on one thread is seen by a thread that reads it later.
         */
        public volatile boolean cancelled;

        public PendingRequest(DefaultsMarker marker) {
            this();
        }

        public PendingRequest() {}
    }

    public static final class DrawerHost extends NavMenuView {
        public DrawerNavigator navigator;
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

        public AccessibilityInfo(DefaultsMarker marker) {
            this();
        }
    }

    // Forwards to the view's original delegate and adds the label, value and role set from native code.
    public static final class ForwardingAccessibilityDelegate extends AccessibilityDelegateBase {
        public final AccessibilityDelegateBase delegate;

        public ForwardingAccessibilityDelegate(AccessibilityDelegateBase delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(View view, AccessibilityEvent event) {
            AccessibilityDelegateBase original = delegate;
            if (original != null) {
                return original.dispatchPopulateAccessibilityEvent(view, event);
            }
            return super.dispatchPopulateAccessibilityEvent(view, event);
        }

        @Override
        public NodeProvider getAccessibilityNodeProvider(View view) {
            AccessibilityDelegateBase original = delegate;
            if (original != null) {
                return original.getAccessibilityNodeProvider(view);
            }
            return super.getAccessibilityNodeProvider(view);
        }

        @Override
        public void onInitializeAccessibilityEvent(View view, AccessibilityEvent event) {
            AccessibilityDelegateBase original = delegate;
            if (original != null) {
                original.onInitializeAccessibilityEvent(view, event);
                return;
            }
            super.onInitializeAccessibilityEvent(view, event);
        }

        /**
         * The original delegate runs first. Native label, value and role are then laid over its
         * result, and empty strings leave the original values in place.
         */
        @Override
        public void onInitializeAccessibilityNodeInfo(View view, NodeInfo info) {
            AccessibilityDelegateBase original = delegate;
            if (original != null) {
                original.onInitializeAccessibilityNodeInfo(view, info);
            } else {
                super.onInitializeAccessibilityNodeInfo(view, info);
            }
            AccessibilityInfo accessibilityInfo = (AccessibilityInfo) DayBridge.getAccessibilityInfos().get(view);
            if (accessibilityInfo != null) {
                if (!accessibilityInfo.label.isEmpty()) {
                    info.setContentDescription(accessibilityInfo.label);
                }
                if (!accessibilityInfo.value.isEmpty()) {
                    info.setStateDescription(accessibilityInfo.value);
                }
                // Role 5 only marks a heading. Role 2 also makes the node checkable. Roles not
                // listed leave the class name unchanged.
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
            AccessibilityDelegateBase original = delegate;
            if (original != null) {
                original.onPopulateAccessibilityEvent(view, event);
                return;
            }
            super.onPopulateAccessibilityEvent(view, event);
        }

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup group, View view, AccessibilityEvent event) {
            AccessibilityDelegateBase original = delegate;
            if (original != null) {
                return original.onRequestSendAccessibilityEvent(group, view, event);
            }
            return super.onRequestSendAccessibilityEvent(group, view, event);
        }

        @Override
        public boolean performAccessibilityAction(View view, int action, Bundle arguments) {
            AccessibilityDelegateBase original = delegate;
            if (original != null) {
                return original.performAccessibilityAction(view, action, arguments);
            }
            return super.performAccessibilityAction(view, action, arguments);
        }

        @Override
        public void sendAccessibilityEvent(View view, int eventType) {
            AccessibilityDelegateBase original = delegate;
            if (original != null) {
                original.sendAccessibilityEvent(view, eventType);
                return;
            }
            super.sendAccessibilityEvent(view, eventType);
        }

        @Override
        public void sendAccessibilityEventUnchecked(View view, AccessibilityEvent event) {
            AccessibilityDelegateBase original = delegate;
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

    public static final class ContextMenuState {
        public float anchorX;
        public float anchorY;
        public PopupMenu menu;
        public final MenuSource source;

        public ContextMenuState(MenuSource source) {
            this.source = source;
        }
    }

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(ItemHostView itemView) {
            super(itemView);
        }
    }
}
