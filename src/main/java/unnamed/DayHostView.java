package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import dev.privovio.day.bridge.DayBridge;
import dev.privovio.day.bridge.ShapeLayout;

/**
 * Full-screen cover made by DayBridge.makeCover. It is not placed by addChild: present() lays it
 * over the activity's content frame and dismiss() takes it off again. Its children go into
 * {@link #content}, which places them at their frames. While presented, the back button
 * dismisses it (unless dismissal is disabled) and reports kind 10 on the host handle, the kind
 * of a presentation the user cancelled.
 */
public class DayHostView extends FrameLayout {
    /** Touch streams in progress on covers; DayBridge.uiIdle waits for 0. */
    public static int activeGestures;

    public final long hostHandle;
    /** Holds the cover's children. */
    public final ShapeLayout content;
    /** The cover places itself, so addChild leaves it alone. */
    public final boolean selfManaged = true;
    /** True while presented: removeChild, moveChild and setFrame leave the cover in place. */
    public boolean pinned;
    /** True while the cover slides in, so setTransform does not fight the slide. */
    public boolean transformLocked;
    /** Whether a background color has been set. */
    public boolean backgroundSet;
    public boolean dismissDisabled;
    public boolean touching;

    /** Registered while presented; it comes after the app's back callback, so it is asked first. */
    public final OnBackPressedCallback back = new OnBackPressedCallback(true) {
        @Override public void handleOnBackPressed() {
            // A cover that may not be dismissed still takes the press, so back never reaches
            // what lies under it.
            if (dismissDisabled) return;
            dismiss();
            DayBridge.nativeOnEvent(hostHandle, 10, 0, null);
        }
    };

    /** isActivation is taken as makeCover passes it; no caller says what it changes. */
    public DayHostView(Context context, long hostHandle, boolean isActivation) {
        super(context);
        this.hostHandle = hostHandle;
        content = new ShapeLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Lays the cover over the activity's content, sliding it up from the bottom when animated. */
    public void present(boolean animated) {
        if (pinned) return;
        pinned = true;
        ViewGroup frame = ((Activity) getContext()).findViewById(android.R.id.content);
        frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((ComponentActivity) getContext()).getOnBackPressedDispatcher().addCallback(back);
        if (animated && !DayBridge.isMotionReduced()) {
            transformLocked = true;
            setTranslationY(frame.getHeight());
            animate().translationY(0f).withEndAction(() -> transformLocked = false);
        }
    }

    /** Takes the cover off the screen at once. */
    public void dismiss() {
        if (!pinned) return;
        pinned = false;
        back.remove();
        // A slide still running is cut short, and the cover put back where the slide ends.
        animate().cancel();
        if (transformLocked) {
            transformLocked = false;
            setTranslationY(0f);
        }
        ((ViewGroup) getParent()).removeView(this);
    }

    public void setDismissDisabled(boolean disabled) {
        dismissDisabled = disabled;
    }

    @Override public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundSet = true;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN && !touching) {
            touching = true;
            activeGestures++;
        }
        boolean handled = super.dispatchTouchEvent(event);
        // Removing the cover mid-touch sends it a cancel, so the count always comes back down.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && touching) {
            touching = false;
            activeGestures--;
        }
        return handled;
    }

    /** Touches no child takes stop here, so nothing under the cover gets them. */
    @Override public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
