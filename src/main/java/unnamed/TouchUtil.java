package unnamed;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** Touch helper for DayBridge.removeChild and setEnabled. */
public final class TouchUtil {
    /**
     * Ends a touch in progress on the view and its subtree by dispatching ACTION_CANCEL to it, so
     * its listeners and gesture state close the gesture as cancelled.
     */
    public static void cancelTouch(View view) {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0f, 0f, 0);
        view.dispatchTouchEvent(cancel);
        cancel.recycle();
    }
}
