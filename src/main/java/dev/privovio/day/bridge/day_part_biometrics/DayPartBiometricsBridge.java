/*
 * Shows the system biometric or device credential prompt for the native side and answers each check
 * once through dayComplete_authenticate_native, with the keychain's status codes.
 */
package dev.privovio.day.bridge.day_part_biometrics;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import dev.privovio.day.bridge.DayRuntime;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

public final class DayPartBiometricsBridge {

    private static final int STATUS_OK = 0;
    private static final int STATUS_UNSUPPORTED = 4;
    private static final int STATUS_USER_CANCELED = 5;
    private static final int STATUS_AUTHENTICATION_FAILED = 6;
    private static final int STATUS_REQUIRES_DEVICE_CREDENTIAL = 7;
    private static final int STATUS_LOCKED_OUT = 8;
    private static final int STATUS_UNAVAILABLE = 10;
    private static final int STATUS_PLATFORM_ERROR = 20;

    /**
     * Starts a check: the prompt titled with prompt is shown on the main thread, and corr gets one
     * reply, when the user answers it or at once when it cannot be shown.
     */
    public static void authenticate_native(final String prompt, final long corr) {
        final Context ctx = DayRuntime.ctx;
        if (ctx == null) {
            reply(corr, STATUS_UNAVAILABLE, null);
            return;
        }
        // BiometricPrompt exists from API 28 (P).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            reply(corr, STATUS_UNSUPPORTED, null);
            return;
        }
        DayRuntime.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                promptBiometric(ctx, prompt, corr);
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static void promptBiometric(Context act, String prompt, final long corr) {
        try {
            Executor exec = act.getMainExecutor();
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(act).setTitle(prompt);
            // From API 30 the prompt also offers PIN, pattern or password; before, its negative
            // button replies user-canceled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                builder.setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
            } else {
                builder.setNegativeButton(act.getString(android.R.string.cancel), exec,
                        new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        reply(corr, STATUS_USER_CANCELED, null);
                    }
                });
            }
            builder.build().authenticate(new CancellationSignal(), exec, new BiometricPrompt.AuthenticationCallback() {
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    int status = errorStatus(errorCode);
                    // Unmapped codes carry the code and the platform's text, e.g. "1: Hardware unavailable".
                    reply(corr, status, status == STATUS_PLATFORM_ERROR ? errorCode + ": " + errString : null);
                }

                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    reply(corr, STATUS_OK, null);
                }
            });
        } catch (Throwable e) {
            reply(corr, STATUS_PLATFORM_ERROR, String.valueOf(e));
        }
    }

    // The same groups as the keychain's prompt.
    private static int errorStatus(int errorCode) {
        switch (errorCode) {
            case BiometricPrompt.BIOMETRIC_ERROR_UNABLE_TO_PROCESS:
            case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
                return STATUS_AUTHENTICATION_FAILED;
            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                return STATUS_USER_CANCELED;
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                return STATUS_LOCKED_OUT;
            case BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS:
            case BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL:
                return STATUS_REQUIRES_DEVICE_CREDENTIAL;
            default:
                return STATUS_PLATFORM_ERROR;
        }
    }

    // As with the keychain's replies, the status argument is 0 and the message null: the real
    // status travels as the payload's first byte, followed for PLATFORM_ERROR by "code: text".
    private static void reply(long corr, int status, String message) {
        byte[] text = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + text.length];
        payload[0] = (byte) status;
        System.arraycopy(text, 0, payload, 1, text.length);
        dayComplete_authenticate_native(corr, 0, payload, null);
    }

    /**
     * Private native entry, so only this class can pass corr, status, payload and message.
     */
    private static native void dayComplete_authenticate_native(long corr, int status, byte[] payload, String message);
}
