package delivery.shell;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

/**
 * Biometric unlock: BiometricPrompt from Android 9 on, FingerprintManager
 * before it, and the phone's own lock screen credential.
 */
final class Unlocker {

    private Unlocker() {}

    /** Whether the phone has an enrolled biometric the prompt can use. */
    static boolean fingerEnrolled(Context context) {
        Context app = context.getApplicationContext();
        // From Android 11 a weak (class 2) biometric is enough.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager biometric = app.getSystemService(BiometricManager.class);
            return biometric != null && biometric.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_WEAK)
                == BiometricManager.BIOMETRIC_SUCCESS;
        }
        // Android 10 has only the argument-less check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            BiometricManager biometric = app.getSystemService(BiometricManager.class);
            return biometric != null
                && biometric.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
        }
        // On Android 9 and below only an enrolled fingerprint counts, although ask already uses
        // BiometricPrompt on 9.
        FingerprintManager finger = app.getSystemService(FingerprintManager.class);
        return finger != null && finger.isHardwareDetected() && finger.hasEnrolledFingerprints();
    }

    /** The outcome of one prompt, delivered on the main thread. */
    interface Result {
        void passed();
        /** {@code message} is null when there is nothing to show, as on cancel. */
        void failed(CharSequence message);
    }

    /**
     * Open one prompt. The result arrives on the main thread; the returned
     * signal cancels the prompt.
     */
    static CancellationSignal ask(Activity activity, Result result) {
        CancellationSignal cancellation = new CancellationSignal();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // BiometricPrompt needs a negative button to build; pressing it reports a failure with
            // no message.
            BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.lock_prompt_title))
                .setNegativeButton(activity.getString(R.string.lock_prompt_cancel),
                    activity.getMainExecutor(), (dialog, which) -> result.failed(null))
                .build();
            prompt.authenticate(cancellation, activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(
                            BiometricPrompt.AuthenticationResult authenticated) {
                        result.passed();
                    }

                    @Override public void onAuthenticationError(int code, CharSequence why) {
                        // A cancel carries no message to show.
                        result.failed(code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED
                            ? null : why);
                    }
                });
            return cancellation;
        }
        FingerprintManager finger = activity.getSystemService(FingerprintManager.class);
        // Without a fingerprint service the failure is reported at once, on the caller's thread,
        // and the signal is still returned.
        if (finger == null) {
            result.failed(null);
            return cancellation;
        }
        // There is no crypto object and the flags are 0; callbacks run on the main thread through
        // the handler.
        finger.authenticate(null, cancellation, 0,
            new FingerprintManager.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(
                        FingerprintManager.AuthenticationResult authenticated) {
                    result.passed();
                }

                // A finger that was not recognized gets a line of our own.
                @Override public void onAuthenticationFailed() {
                    // The sensor keeps listening after a finger it does not recognize, so failed
                    // can come several times in one prompt.
                    result.failed(activity.getString(R.string.lock_not_read));
                }

                @Override public void onAuthenticationError(int code, CharSequence why) {
                    result.failed(code == FingerprintManager.FINGERPRINT_ERROR_CANCELED
                        ? null : why);
                }
            }, new Handler(Looper.getMainLooper()));
        return cancellation;
    }

    /** Whether the phone has a secure lock screen. */
    static boolean phoneLocked(Context context) {
        KeyguardManager keys =
            context.getApplicationContext().getSystemService(KeyguardManager.class);
        return keys != null && keys.isDeviceSecure();
    }

    /** The phone's credential screen, or null when the phone has no secure lock. */
    static Intent phoneLock(Activity activity) {
        KeyguardManager keys = activity.getSystemService(KeyguardManager.class);
        if (keys == null || !keys.isDeviceSecure()) return null;
        // There is no description, only the prompt title.
        return keys.createConfirmDeviceCredentialIntent(
            activity.getString(R.string.lock_prompt_title), null);
    }
}
