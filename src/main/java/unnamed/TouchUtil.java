package unnamed;

import android.view.MotionEvent;
import android.view.View;
import dev.privovio.day.bridge.DayBridge;
import java.util.ArrayList;
import java.util.WeakHashMap;

/** Touch helper for DayBridge.removeChild and setEnabled. */
public final class TouchUtil {
    /** The last event DayBridge's shared touch listener got on each view, kept after the touch ends. */
    public static final WeakHashMap<View, MotionEvent> lastEvents = new WeakHashMap<>();

    /** Keeps a copy of the event as the view's last. */
    public static void track(View view, MotionEvent event) {
        MotionEvent old = lastEvents.put(view, MotionEvent.obtain(event));
        if (old != null) old.recycle();
    }

    /**
     * Ends each touch in progress on the view and its subtree by dispatching ACTION_CANCEL where it
     * last was, so its listeners and gesture state close the gesture as cancelled. With no touch in
     * progress nothing is sent.
     */
    public static void cancelTouch(View view) {
        for (View touched : new ArrayList<>(lastEvents.keySet())) {
            MotionEvent last = lastEvents.get(touched);
            int action = last.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || (touched != view && !DayBridge.isDescendantOf(touched, view))) continue;
            MotionEvent cancel = MotionEvent.obtain(last);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // Kept as the last event even where no listener takes it, so it is sent only once.
            track(touched, cancel);
            touched.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
    }
}
