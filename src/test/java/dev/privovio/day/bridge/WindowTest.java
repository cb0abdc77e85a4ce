/*
 * Robolectric test of secondary windows, system bars, appearance, font listing and back handling,
 * driven through the static DayBridge calls and checked against the activities, the shadowed
 * system services and the events NativeCore records. DayBridge.openWindow starts DayWindowActivity
 * by intent; the test builds that activity from the intent, which registers it by node id and
 * reports its mode. Closing goes through closeWindow or finish, and destroy removes the registry
 * entry. The event log is cleared at fixed points, so each dump comparison covers only the steps
 * after the last clear.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import dev.privovio.day.stub.NativeCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J23: secondary windows opened, titled, mounted into and closed; back handling. */
@RunWith(RobolectricTestRunner.class)
public class WindowTest {

    @Test
    public void opensMountsAndClosesWindows() {
        // Reset and then clear after setup, so the log holds only what the test triggers.
        NativeCore.reset();
        DayActivity main = Robolectric.buildActivity(DayActivity.class).setup().get();
        NativeCore.events.clear();
        // Hiding the status bar hides all system bars; deferring gestures keeps the status bar.
        int status = WindowInsets.Type.statusBars(), nav = WindowInsets.Type.navigationBars();
        DayBridge.setStatusBarHidden(true);
        // Neither status nor navigation bars remain among the requested visible types.
        assertEquals(0, main.getWindow().getInsetsController().getRequestedVisibleTypes() & (status | nav));
        DayBridge.setStatusBarHidden(false);
        DayBridge.setDeferSystemGestures(true);
        // Masking leaves exactly the status bar, so deferring gestures hides only the navigation
        // bars.
        assertEquals(status, main.getWindow().getInsetsController().getRequestedVisibleTypes() & (status | nav));
        DayBridge.setDeferSystemGestures(false);
        // Light after following the system no longer follows it, though the system is light too.
        DayBridge.setAppearance(2);
        DayBridge.setAppearance(0);
        // Mode 0 after 2 sets an explicit day mode rather than returning to following the system.
        assertEquals(UiModeManager.MODE_NIGHT_NO, shadowOf(main.getSystemService(UiModeManager.class)).getApplicationNightMode());
        NativeCore.events.clear();
        // The app's fonts are listed each with one upright 400 face.
        Resources fonts = new Resources(main.getAssets(), main.getResources().getDisplayMetrics(), main.getResources().getConfiguration()) {
            @Override public int getIdentifier(String name, String type, String pkg) { return 1; }
            @Override public String[] getStringArray(int id) { return new String[] {"Inter", "Mono"}; }
        };
        // ctx is static and shared by every DayBridge call, so it is restored right after the
        // check.
        DayBridge.ctx = new ContextWrapper(main) {
            @Override public Resources getResources() { return fonts; }
        };
        assertEquals("Inter\u001f400\u001f0\u001eMono\u001f400\u001f0", DayBridge.fontFamilies());
        DayBridge.ctx = main;

        DayBridge.openWindow(7L, "Notes");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DayWindowActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the very intent openWindow started, so it carries node 7 and the title.
        ActivityController<DayWindowActivity> controller =
                Robolectric.buildActivity(DayWindowActivity.class, intent).setup();
        DayWindowActivity window = controller.get();
        assertSame(window, DayWindowActivity.windows.get(7L));
        assertSame(window, DayBridge.findActivity(7L));
        assertEquals("Notes", window.getTitle().toString());
        // The window's first mode report is the core's cue to mount node 7 into its root.
        assertEquals("event 7 kind=34 value=0.0 text=null", NativeCore.dump());
        View label = DayBridge.makeLabel("Note");
        DayBridge.addChild(window.root, label);
        DayBridge.setFrame(label, 0, 0, 100, 30, null, null);
        // Runs the pending layout so the label is attached within the window's tree before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(window.root, DayBridge.findContentRoot(label));

        DayBridge.setWindowTitle(7L, "Renamed");
        assertEquals("Renamed", window.getTitle().toString());
        DayBridge.closeWindow(7L);
        // A programmatic close is marked before finishing, and the entry leaves the registry only
        // on destroy.
        assertTrue(window.programmaticClose);
        assertTrue(window.isFinishing());
        controller.pause().stop().destroy();
        assertNull(DayWindowActivity.windows.get(7L));

        // A window the user closes reports the close itself.
        intent.putExtra("day.node", 8L);
        ActivityController<DayWindowActivity> other =
                Robolectric.buildActivity(DayWindowActivity.class, intent).setup();
        other.get().finish();
        other.pause().stop().destroy();
        // Both windows report the mode on opening and then kind 20 on closing, whether closed by
        // the bridge or by finish.
        assertEquals("event 7 kind=34 value=0.0 text=null\n"
                + "event 7 kind=20 value=0.0 text=null\n"
                + "event 8 kind=34 value=0.0 text=null\n"
                + "event 8 kind=20 value=0.0 text=null", NativeCore.dump());

        // Back goes to the core only while it asks for it.
        DayBridge.setAppBack(false);
        // nativeBack reports whether the back press went to the core; while the app does not ask,
        // it returns false and logs nothing.
        assertFalse(DayBridge.nativeBack());
        DayBridge.setAppBack(true);
        assertTrue(DayBridge.nativeBack());
        assertTrue(NativeCore.dump().endsWith("event 0 kind=5 value=0.0 text=null"));
    }
}
