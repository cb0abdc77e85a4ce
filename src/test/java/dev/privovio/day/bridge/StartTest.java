/*
 * Starts DayActivity with a stub mount hook that puts a label under the root. It checks that
 * startup makes the activity the runtime context, calls initializeServices before anything else
 * and lays out the mounted label. It also checks that mounting runs while the activity reports
 * busy. It then triggers a back press, a configuration change, an appearance change and a change
 * to the animator scale setting, and compares the reports the core receives.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import dev.privovio.day.stub.NativeCore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J1: Android starts the app through DayActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsTheCoreAndReportsLifecycleHooks() {
        NativeCore.reset();
        View[] label = new View[1];
        boolean[] busyWhileMounting = new boolean[1];
        // The hook receives the content root and records whether the activity counts as busy while
        // it runs.
        NativeCore.mount = root -> {
            busyWhileMounting[0] = DayActivity.isBusy();
            label[0] = DayBridge.makeLabel("Hi");
            DayBridge.addChild(root, label[0]);
            DayBridge.setFrame(label[0], 0, 0, 200, 40, null, null);
        };
        ActivityController<DayActivity> controller = Robolectric.buildActivity(DayActivity.class).setup();
        DayActivity activity = controller.get();
        // Runs the work posted during setup, such as layout, before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, DayRuntime.ctx);
        assertEquals("initializeServices", NativeCore.events.get(0));
        assertSame(activity.root, DayBridge.findContentRoot(label[0]));
        assertTrue(label[0].isShown());
        assertEquals(200, label[0].getWidth());
        // Busy holds while mounting and is cleared once startup finishes.
        assertTrue(busyWhileMounting[0]);
        assertFalse(DayActivity.isBusy());

        NativeCore.events.clear();
        // With app back handling on, the back press is sent to the core as a report rather than
        // handled by the activity.
        DayBridge.setAppBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        DayActivity.onAppearanceChanging();
        activity.getContentResolver().notifyChange(Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), null);
        shadowOf(Looper.getMainLooper()).idle();

        // The same instance remains after the configuration change, so the activity is not
        // recreated.
        assertSame(activity, controller.get());
        // The four triggers above produce these four reports, in the same order.
        assertEquals("event 0 kind=5 value=0.0 text=null\n"
                + "event 0 kind=14 value=0.0 text=\n"
                + "event 0 kind=12 value=0.0 text=day:will-recreate\n"
                + "event 0 kind=33 value=0.0 text=", NativeCore.dump());
    }
}
