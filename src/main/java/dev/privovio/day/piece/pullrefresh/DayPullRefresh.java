package dev.privovio.day.piece.pullrefresh;

import dev.privovio.day.bridge.DayBridge;
import dev.privovio.day.bridge.DayRuntime;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Pull-to-refresh piece: wraps content in a refresh layout that reports
 * refresh gestures to the bridge; refreshCommand sets the refreshing state
 * programmatically.
 */
public final class DayPullRefresh {
    /**
     * Down events always reach the default handling; only later events of a gesture the bridge
     * owns are kept from interception.
     */
    public static android.view.View makePullRefresh(final long handle, boolean refreshing) {
        final android.content.Context ctx = DayRuntime.ctx;
        SwipeRefreshLayout pull = new SwipeRefreshLayout(ctx) {
            // Non-down events that the bridge claims are not intercepted.
            @Override public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
                if (ev.getActionMasked() == android.view.MotionEvent.ACTION_DOWN
                        || !DayBridge.isOwnedTouchDown(ev)) return super.onInterceptTouchEvent(ev);
                return false;
            }
        };
        pull.setOnRefreshListener(() -> DayBridge.nativeOnEvent(handle, 12, 1.0, ""));
        // Only true is applied here, so a new layout starts out not refreshing unless asked.
        if (refreshing) pull.setRefreshing(true);
        return pull;
    }

    public static void refreshCommand(android.view.View view, boolean refreshing) {
        // Views of any other type are ignored.
        if (view instanceof SwipeRefreshLayout) ((SwipeRefreshLayout) view).setRefreshing(refreshing);
    }
}
