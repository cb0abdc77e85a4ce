package dev.privovio.day.stub;

import static dev.privovio.day.stub.NativeCore.record;

import dev.privovio.day.bridge.day_part_biometrics.DayPartBiometricsBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native side of the biometric check's reply: it is recorded in
 * {@link NativeCore} as one line with its correlation id, status, payload and message.
 */
@Implements(DayPartBiometricsBridge.class)
public class ShadowDayPartBiometricsBridge {

    @Implementation
    protected static void dayComplete_authenticate_native(long corr, int status, byte[] payload, String message) {
        record("authenticate " + corr + " status=" + status + " payload="
            + ShadowDayPartKeychainBridge.payload(payload) + " message=" + message);
    }
}
