package dev.privovio.day.bridge;

import android.content.res.Configuration;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import java.util.HashMap;

/**
 * A secondary window opened by DayBridge.openWindow. Its id is the native node it shows (extra
 * "day.node"); the core mounts that node into {@link #root} once the window reports its mode.
 */
public class DayWindowActivity extends FragmentActivity {

    /** Open windows by id. */
    public static final HashMap<Long, DayWindowActivity> windows = new HashMap<>();

    public long windowId;
    /** Set by DayBridge.closeWindow, which reports the close itself. */
    public boolean programmaticClose;
    /** The view the native core mounts the window's node into. */
    public BridgeRootView root;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        windowId = getIntent().getLongExtra("day.node", 0L);
        windows.put(windowId, this);
        DayBridge.setWindowTitle(windowId, getIntent().getStringExtra("day.title"));
        root = BridgeRootView.install(this);
        DayBridge.restoreWindowState(this);
        // The first report (kind 34) tells the core the window is there to mount into.
        DayBridge.reportWindowMode(windowId, true);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        DayBridge.notifyConfigChanged((int) windowId);
        DayBridge.scheduleWindowRefresh(this);
    }

    @Override
    protected void onDestroy() {
        if (windows.get(windowId) == this) windows.remove(windowId);
        // A recreated window keeps its state; a closed one is reported (kind 20) unless
        // closeWindow already did, and forgotten.
        if (isFinishing()) {
            if (!programmaticClose && DayBridge.eventsEnabled) DayBridge.nativeOnEvent(windowId, 20, 0, null);
            DayBridge.forgetWindow(windowId);
        }
        super.onDestroy();
    }
}
