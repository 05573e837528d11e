/*
 * Stand-in for the device's fingerprint sensor and the system's biometric prompt: a Robolectric
 * shadow of android.hardware.biometrics.BiometricPrompt. It keeps the CryptoObject, executor and
 * callback of the prompt on screen, and answers it as the user would: with a recognised finger
 * (success, handing back the prompt's own CryptoObject) or with an error code (cancel, lockout).
 */
package org.landavel.pass.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(value = BiometricPrompt.class, minSdk = Build.VERSION_CODES.P)
public class ShadowSensorPrompt {
    private static CryptoObject crypto;
    private static Executor executor;
    private static AuthenticationCallback callback;

    @Implementation
    protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor,
            AuthenticationCallback callback) {
        ShadowSensorPrompt.crypto = crypto;
        ShadowSensorPrompt.executor = executor;
        ShadowSensorPrompt.callback = callback;
    }

    public static boolean showing() { return callback != null; }

    public static void recognise() {
        AuthenticationResult result = ReflectionHelpers.callConstructor(AuthenticationResult.class,
            ClassParameter.from(CryptoObject.class, crypto),
            ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
        AuthenticationCallback target = dismiss();
        executor.execute(() -> target.onAuthenticationSucceeded(result));
    }

    public static void error(int code) {
        AuthenticationCallback target = dismiss();
        executor.execute(() -> target.onAuthenticationError(code, "error " + code));
    }

    private static AuthenticationCallback dismiss() {
        AuthenticationCallback target = callback;
        callback = null;
        crypto = null;
        return target;
    }
}
