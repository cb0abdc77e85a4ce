package dev.privovio.day.bridge;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that forwards touch, fling, wheel and scroll events to
 * the shared scroll handler and keeps the focused descendant on screen
 * when the view gets shorter.
 */
public class ScrollFocusView extends ScrollView {
    public final DayBridge.ScrollController[] handlers;
    public ScrollFocusView(Context ctx, final DayBridge.ScrollController[] handlers) {
        super(ctx);
        this.handlers = handlers;
    }


    /** Asks the focused descendant to bring its whole rect on screen. */
    public final void scrollFocusedViewIntoView() {
        View focused = findFocus();
        if (focused == null || focused == this) {
            return;
        }

        Rect r = new Rect(0, 0, focused.getWidth(), focused.getHeight());
        focused.requestRectangleOnScreen(r, false);
    }

    /** Lets the handler observe each touch event before and after dispatch. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        handlers[0].beforeTouchEvent(ev);
        boolean consumed = super.dispatchTouchEvent(ev);
        handlers[0].afterTouchEvent(ev);
        return consumed;
    }


    /** The platform fling runs only if the handler does not take it. */
    @Override
    public void fling(int velocityY) {
        if (handlers[0].fling(velocityY)) return;
        super.fling(velocityY);
    }

    /** Notifies the handler when a mouse-wheel event was consumed. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean consumed = super.onGenericMotionEvent(event);
        if (consumed && DayBridge.ScrollController.isPointerScroll(event)) {
            handlers[0].onPointerScroll();
        }

        return consumed;
    }

    /** Intercepts when either the platform or the handler asks for it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        boolean tamed = handlers[0].checkTapToDismiss(ev);
        return tamed || result;
    }

    /** Reports every scroll position change to the handler. */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        handlers[0].onScrollChanged();
    }

    /** When the height shrinks (for example when the keyboard opens),
     * re-reveal the focused descendant after the pending layout. */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h < oldh) {
            post(new FocusScrollRunnable(this));
        }
    }

    public static void runScrollToFocus(ScrollFocusView v) {
        v.scrollFocusedViewIntoView();
    }
}
