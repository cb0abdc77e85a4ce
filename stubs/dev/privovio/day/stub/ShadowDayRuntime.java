package dev.privovio.day.stub;

import dev.privovio.day.bridge.DayActivity;
import dev.privovio.day.bridge.DayRuntime;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native core's start (DayRuntime.initializeServices): records it and mounts
 * what the caller gave in NativeCore.mount into the activity's root.
 */
@Implements(DayRuntime.class)
public class ShadowDayRuntime {

    @Implementation
    protected static void initializeServices() {
        NativeCore.record("initializeServices");
        if (NativeCore.mount != null) NativeCore.mount.accept(((DayActivity) DayRuntime.ctx).root);
    }
}
