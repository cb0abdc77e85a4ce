package dev.privovio.day.bridge;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/** Horizontal counterpart of [ScrollFocusView]: forwards touch, fling,
 * wheel and scroll events to the shared scroll handler and keeps the
 * focused descendant on screen when the view gets narrower. */
public class HorizontalScrollFocusView extends HorizontalScrollView {
    public final DayBridge.ScrollController[] handlers;

    public HorizontalScrollFocusView(Context ctx, final DayBridge.ScrollController[] handlers) {
        super(ctx);
        this.handlers = handlers;
    }

    /** Static entry point for posted focus scrolls. */
    public static void runScrollToFocus(HorizontalScrollFocusView self) {
        self.scrollFocusedViewIntoView();
    }

    /** Asks the focused descendant to bring its whole rect on screen. */
    public final void scrollFocusedViewIntoView() {
        final View focused = findFocus();
        if (focused != null && focused != this) {
            final Rect rect =
                    new Rect(0, 0, focused.getWidth(), focused.getHeight());
            focused.requestRectangleOnScreen(rect, false);
        }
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
    public void fling(int velocityX) {
        if (handlers[0].fling(velocityX)) return;
        super.fling(velocityX);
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

    /** When the width shrinks, re-reveal the focused descendant after
     * the pending layout. */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w < oldw) {
            post(new Runnable() {
                @Override public void run() { scrollFocusedViewIntoView(); }
            });
        }
    }
}
