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
    public final DayBridge.ScrollHandler[] handlers;
    public ScrollFocusView(Context ctx, final DayBridge.ScrollHandler[] handlers) {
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
        handlers[0].handleTouchDown(ev);
        boolean consumed = super.dispatchTouchEvent(ev);
        handlers[0].handleTouchEnd(ev);
        return consumed;
    }


    /** The platform fling runs only if the handler does not take it. */
    @Override
    public void fling(int velocityY) {
        if (handlers[0].flingBy(velocityY)) return;
        super.fling(velocityY);
    }

    /** Notifies the handler when a mouse-wheel event was consumed. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean consumed = super.onGenericMotionEvent(event);
        if (consumed && DayBridge.ScrollHandler.isMouseWheel(event)) {
            handlers[0].armTapTimer();
        }

        return consumed;
    }

    /** Intercepts when either the platform or the handler asks for it. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        boolean tamed = handlers[0].updateTapPending(ev);
        return tamed || result;
    }

    /** Reports every scroll position change to the handler. */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        handlers[0].onScrollStart();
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
