package dev.privovio.day.bridge.day_part_biometrics;

public final class DayPartBiometricsBridge {
    /**
     * Private native entry, so only this class can pass corr, status, payload and message.
     */
    private static native void dayComplete_authenticate_native(long corr, int status, byte[] payload, String message);
}
