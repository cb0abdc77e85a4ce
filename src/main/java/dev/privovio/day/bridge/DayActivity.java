package dev.privovio.day.bridge;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.view.MotionEvent;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * The app's activity: starts the native core, which mounts its views into {@link #root}, and
 * reports the activity's lifecycle to it.
 */
public class DayActivity extends FragmentActivity {

    /** True when the window draws behind the system bars. */
    public static boolean edgeToEdge;
    /** Top inset of the system bars, in px. */
    public static int topInset;
    /** True from the activity's creation until the core's mount has settled. */
    private static boolean busy;

    /** The view the native core mounts into. */
    public BridgeRootView root;
    public ContentObserver animatorObserver;

    public static boolean isBusy() {
        return busy;
    }

    /** Told before the night mode changes, which can recreate the activity. */
    public static void onAppearanceChanging() {
        DayBridge.notifyWillRecreate();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        busy = true;
        DayRuntime.ctx = this;
        DayBridge.setActivity(this);
        // Host fragments restored by super.onCreate have no owner until the core mounts again.
        DayBridge.clearWindowState();
        // The core lays out around the system bars itself (DayBridge.displayInfo gives the insets).
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        edgeToEdge = true;
        root = BridgeRootView.install(this);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            return insets;
        });
        DayBridge.registerBackCallback(this);
        animatorObserver = DayBridge.registerAnimatorObserver(this);
        DayRuntime.initializeServices();
        DayBridge.eventsEnabled = true;
        // Runs after the first layout of what the core mounted.
        root.post(DayBridge::mountSettled);
    }

    /** Called through DayBridge.mountSettled once the mounted views are laid out. */
    public void onMountSettled() {
        busy = false;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        DayBridge.notifyConfigChanged(0);
        DayBridge.scheduleWindowRefresh(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        DayBridge.dispatchGestureTouch(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        DayBridge.handleHover(event);
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) DayBridge.notifyHoverExit();
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A press that is still armed gets no up once the activity is paused.
        DayBridge.refreshPressedViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DayBridge.onFilePickerResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        DayBridge.unregisterAnimatorObserver(this, animatorObserver);
        super.onDestroy();
    }
}
