package dev.privovio.day.stub;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

/**
 * Stands in for the device's biometric sensor and the system prompt over it: a Robolectric shadow of
 * android.hardware.biometrics.BiometricPrompt (Robolectric's own reports success without the
 * CryptoObject). authenticate shows the prompt, that is keeps it as the one on screen; succeed(),
 * error(code, text) and cancel() then answer it as the user would, once, through the caller's
 * executor and callback. A success authenticates the CryptoObject's Cipher in DeviceKeystore and
 * hands the CryptoObject back in the result. It is listed in shadows= of robolectric.properties.
 */
@Implements(BiometricPrompt.class)
public class BiometricSensor {

    @RealObject
    private BiometricPrompt realPrompt;

    /** The prompt on screen, or null. */
    private static Shown shown;

    private static final class Shown {
        BiometricPrompt prompt;
        BiometricPrompt.CryptoObject crypto;
        Executor executor;
        BiometricPrompt.AuthenticationCallback callback;
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        show(null, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        show(crypto, executor, callback);
    }

    private void show(BiometricPrompt.CryptoObject crypto, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        Shown s = new Shown();
        s.prompt = realPrompt;
        s.crypto = crypto;
        s.executor = executor;
        s.callback = callback;
        shown = s;
    }

    /** The title of the prompt on screen, or null when none is shown. */
    public static CharSequence title() {
        return shown == null ? null : shown.prompt.getTitle();
    }

    /** The user authenticates: the prompt closes and the caller gets the CryptoObject back. */
    public static void succeed() {
        final Shown s = close();
        if (s.crypto != null && s.crypto.getCipher() != null) {
            DeviceKeystore.authenticate(s.crypto.getCipher());
        }
        s.executor.execute(() -> s.callback.onAuthenticationSucceeded(
            new BiometricPrompt.AuthenticationResult(s.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** The prompt ends with a BiometricPrompt error code and its text. */
    public static void error(final int code, final String text) {
        final Shown s = close();
        s.executor.execute(() -> s.callback.onAuthenticationError(code, text));
    }

    /** The user closes the prompt. */
    public static void cancel() {
        error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user");
    }

    private static Shown close() {
        if (shown == null) throw new IllegalStateException("no prompt is shown");
        Shown s = shown;
        shown = null;
        return s;
    }

    @Resetter
    public static void reset() {
        shown = null;
    }
}
