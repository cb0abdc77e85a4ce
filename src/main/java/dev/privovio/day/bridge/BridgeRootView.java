package dev.privovio.day.bridge;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** The root view of an activity's window, which the native core mounts its views into. */
public class BridgeRootView extends ShapeLayout {

    public BridgeRootView(Context context) {
        super(context);
    }

    /**
     * Makes a new root the activity's content, inside a frame that fills the content view,
     * where DayBridge.findContentRoot looks for it.
     */
    public static BridgeRootView install(Activity activity) {
        FrameLayout frame = new FrameLayout(activity);
        BridgeRootView root = new BridgeRootView(activity);
        frame.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(frame);
        // A window root: findRootDayView stops here, so a nav host can take over its toolbar.
        DayBridge.rootViews.put(root, Boolean.TRUE);
        return root;
    }
}
