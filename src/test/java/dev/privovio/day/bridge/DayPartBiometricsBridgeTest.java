/*
 * Checks DayPartBiometricsBridge.authenticate_native against the BiometricSensor stub. After the
 * main looper runs, each call shows a prompt with the given title. The sensor's outcome then comes
 * back as a single authenticate line for the call's id in NativeCore.events. The tests idle the
 * looper after each call and after each sensor action, because neither the prompt nor the reply
 * appears until it runs.
 */
package dev.privovio.day.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import dev.privovio.day.bridge.day_part_biometrics.DayPartBiometricsBridge;
import dev.privovio.day.stub.BiometricSensor;
import dev.privovio.day.stub.NativeCore;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J28: the biometric check. */
@RunWith(RobolectricTestRunner.class)
public class DayPartBiometricsBridgeTest {

    @Before
    public void setUp() {
        NativeCore.reset();
        // The bridge needs an application context; the second test clears it to check the reply
        // when there is none.
        DayRuntime.ctx = RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsThePromptAndRepliesOnceWhenTheUserAuthenticates() {
        DayPartBiometricsBridge.authenticate_native("Confirm payment", 7);
        idle();
        assertEquals("Confirm payment", BiometricSensor.title().toString());
        BiometricSensor.succeed();
        idle();

        // A single success gives a single reply, with payload 00 and no message.
        assertEquals(Arrays.asList("authenticate 7 status=0 payload=00 message=null"), NativeCore.events);
    }

    @Test
    public void mapsPromptErrorsAndRepliesAtOnceWithoutContext() {
        DayPartBiometricsBridge.authenticate_native("Confirm", 1);
        idle();
        BiometricSensor.cancel();
        idle();
        DayPartBiometricsBridge.authenticate_native("Confirm", 2);
        idle();
        BiometricSensor.error(BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT, "Timed out");
        idle();
        DayPartBiometricsBridge.authenticate_native("Confirm", 3);
        idle();
        BiometricSensor.error(BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS, "No fingerprints");
        idle();
        DayPartBiometricsBridge.authenticate_native("Confirm", 4);
        idle();
        BiometricSensor.error(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "Hardware unavailable");
        idle();
        // Without a context no prompt is shown, which is why title() is null at the end; the reply
        // carries payload 0a.
        DayRuntime.ctx = null;
        DayPartBiometricsBridge.authenticate_native("Confirm", 5);
        idle();

        assertNull(BiometricSensor.title());
        // Cancel, timeout and no enrolled biometrics map to payloads 05, 06 and 07. Hardware
        // unavailable gives 14, followed by the prompt's error code and its text in quotes.
        assertEquals(Arrays.asList(
            "authenticate 1 status=0 payload=05 message=null",
            "authenticate 2 status=0 payload=06 message=null",
            "authenticate 3 status=0 payload=07 message=null",
            "authenticate 4 status=0 payload=14 \"1: Hardware unavailable\" message=null",
            "authenticate 5 status=0 payload=0a message=null"), NativeCore.events);
    }
}
