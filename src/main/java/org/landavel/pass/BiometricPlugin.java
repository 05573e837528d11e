/*
 * Provides a Capacitor bridge plugin that keeps one 32-byte secret encrypted with an AES-GCM key
 * from the Android keystore, usable only through a strong biometric prompt. Enrolment creates a
 * canary key and a data key, encrypts the secret through the prompt and writes the IV, the
 * ciphertext and a boot tag to a JSON file in app storage. Unlock reads that file, rebuilds the
 * same additional authenticated data and decrypts through the prompt. The canary key never
 * encrypts stored data and only reveals a changed biometric enrolment: once it is invalidated,
 * status and unlock discard the file and both keys. Sessions not marked keep are tied to the boot
 * in which they were enrolled, so status and unlock discard them after a reboot.
 */
package org.landavel.pass;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "Biometric")
public class BiometricPlugin extends Plugin {

    /**
     * Keystore alias of the key that encrypts the secret; wipe deletes it together with the state
     * file.
     */
    private static final String ALIAS  = "alien-pass-bio";
    /**
     * Alias of the probe key, whose invalidation signals that the biometric enrolment changed
     * since the last fresh enrolment.
     */
    private static final String CANARY = "alien-pass-bio-canary";
    private static final String FILE   = "alien-pass-bio.json";
    /**
     * The same strong-biometric class is used both for the availability check and for the prompt,
     * so a device passing available can show the prompt.
     */
    private static final int    AUTH   = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    private File file() { return new File(getContext().getFilesDir(), FILE); }

    /**
     * Tries three sources in order of precision: the global boot count as "b:<count>", then the
     * kernel boot id as "id:<id>", then the boot instant as "t:<seconds>". Failures of the first
     * two sources are swallowed so the next is tried; a count of zero or less, or a boot id
     * shorter than 8 characters, counts as unavailable.
     */
    private String bootTag() {
        String value = null;
        try {
            int count = Settings.Global.getInt(
                getContext().getContentResolver(), Settings.Global.BOOT_COUNT);
            if (count > 0) value = "b:" + count;
        } catch (Exception ignored) {}
        if (value == null) {
            try (BufferedReader reader = new BufferedReader(
                    new FileReader("/proc/sys/kernel/random/boot_id"))) {
                String line = reader.readLine();
                if (line != null && line.trim().length() >= 8) value = "id:" + line.trim();
            } catch (Exception ignored) {}
        }
        // Last resort only: derive boot identity from the boot time in seconds.
        if (value == null) {
            // Wall-clock now minus uptime gives the boot instant, which shifts when the clock is
            // changed, hence the tolerance in sameBoot. Example: now 900,000 ms and uptime 300,000
            // ms give "t:600".
            long epochBoot = (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L;
            value = "t:" + epochBoot;
        }
        return value;
    }

    /**
     * Whether the stored tag belongs to the current boot. Wall-clock
     * ("t:") tags match within 120 seconds; precise tags ("b:" / "id:")
     * must match exactly.
     */
    private boolean sameBoot(String stored) {
        // A null or shorter tag counts as a different boot, so callers discard the session; the
        // shortest real tag, such as "b:1", has three characters.
        if (stored == null || stored.length() < 3) return false;
        String current = bootTag();
        // Example: stored "t:1000" and current "t:1090" differ by 90 seconds and match, while
        // "t:1000" against "t:1200" does not. A "t:" tag never matches a "b:" or "id:" tag,
        // because that pair falls through to the exact comparison.
        if (stored.startsWith("t:") && current.startsWith("t:")) {
            try {
                long a = Long.parseLong(stored.substring(2));
                long b = Long.parseLong(current.substring(2));
                return Math.abs(a - b) <= 120;
            } catch (Exception ignored) {
                return false;
            }
        }
        return stored.equals(current);
    }

    /**
     * Returns null when the file is absent, unreadable, not JSON or lacks any of iv, ct and boot;
     * every caller treats null as no enrolment. Lines are joined without separators, matching the
     * single-line JSON that writeState produces.
     */
    private JSONObject readState() {
        File file = file();
        if (!file.exists()) return null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            for (String line; (line = reader.readLine()) != null; ) builder.append(line);
            JSONObject state = new JSONObject(builder.toString());
            if (!state.has("iv") || !state.has("ct")) return null;
            if (!state.has("boot")) return null;
            return state;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the whole file; an IO failure propagates, so inside the enroll prompt it ends in
     * a wipe and an "error" rejection.
     */
    private void writeState(JSONObject state) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(file())) {
            stream.write(state.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Removes the enrolment but keeps the canary, so a later re-arm can still detect enrolment
     * changes; failures are ignored so it can run on any cleanup path.
     */
    private void wipe() {
        try { file().delete(); } catch (Exception ignored) {}
        deleteKey(ALIAS);
    }

    /**
     * Full reset, used when the canary is invalidated, on disable, on a failed key setup and on a
     * re-arm without a usable canary.
     */
    private void wipeAll() {
        wipe();
        deleteKey(CANARY);
    }

    /**
     * A missing alias and keystore errors are both ignored, so deletion is best effort.
     */
    private static void deleteKey(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) keyStore.deleteEntry(alias);
        } catch (Exception ignored) {}
    }

    /**
     * State of the canary key: "missing", "ok", "invalidated" when the
     * key was permanently invalidated, or "error" for any other failure.
     */
    private static String canaryState() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey(CANARY, null);
            if (key == null) return "missing";
            // Initialising an encrypt cipher needs no prompt, yet it throws
            // KeyPermanentlyInvalidatedException once a new biometric enrolment has invalidated
            // the key, which is what makes the canary a probe.
            Cipher.getInstance("AES/GCM/NoPadding").init(Cipher.ENCRYPT_MODE, key);
            return "ok";
        } catch (KeyPermanentlyInvalidatedException e) {
            return "invalidated";
        } catch (Exception e) {
            return "error";
        }
    }

    /**
     * Maps device support to the reason codes sent to the web layer. Devices below Android 6 or
     * without the fingerprint feature report noHardware before BiometricManager is asked; any
     * result not listed becomes unavailable.
     */
    private String availability() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "noHardware";
        if (!getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) return "noHardware";
        int result = BiometricManager.from(getContext()).canAuthenticate(AUTH);
        if (result == BiometricManager.BIOMETRIC_SUCCESS) return "ok";
        if (result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) return "noneEnrolled";
        if (result == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) return "noHardware";
        if (result == BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED) return "noStrong";
        return "unavailable";
    }

    private void createKey() throws Exception {
        createKey(ALIAS);
    }

    /**
     * Creates an AES-256 GCM key that the keystore releases only after user authentication and
     * that new biometric enrolment invalidates on Android 7 and later. With StrongBox present, the
     * first attempt asks for it and the second drops it; without StrongBox the first failure is
     * rethrown.
     */
    private void createKey(String alias) throws Exception {
        KeyGenerator generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        boolean strongBox = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
        for (int attempt = 0; attempt < 2; attempt++) {
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBox && attempt == 0) {
                builder.setIsStrongBoxBacked(true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A timeout of 0 means each cipher operation needs its own authentication, which
                // is why every encrypt and decrypt passes through the prompt as a CryptoObject.
                builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            }
            try {
                generator.init(builder.build());
                generator.generateKey();
                return;
            } catch (Exception e) {
                // A failed StrongBox attempt is retried once without StrongBox.
                if (attempt == 0 && strongBox) continue;
                throw e;
            }
        }
    }

    /**
     * A missing data key raises IllegalStateException, which status and unlock answer by wiping.
     * Encryption lets the keystore pick a fresh IV; decryption needs the stored IV and a 128-bit
     * tag length.
     */
    private Cipher cipherFor(int mode, byte[] iv) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(ALIAS, null);
        if (key == null) throw new IllegalStateException("nokey");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; the IV chosen here is
        // read back with getIV once encryption is done.
        if (mode == Cipher.ENCRYPT_MODE) cipher.init(mode, key);
        else cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    /** Bind the persisted tag as AAD so a tampered state file fails the
     *  GCM tag check. A null/empty tag leaves no AAD. */
    private static void aad(Cipher cipher, String bootTag) {
        if (bootTag != null && !bootTag.isEmpty()) {
            cipher.updateAAD(bootTag.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Operation run on the cipher after the prompt has authorised it; its result resolves the
     * call.
     */
    private interface Work { JSObject run(Cipher cipher) throws Exception; }

    /**
     * Shows the prompt on the UI thread with the cipher wrapped in a CryptoObject, then runs work
     * on the cipher returned by a successful authentication. Each path ends in one resolve or one
     * rejection: cancel, lockout, tampered or error. When wiped is true, every failure except a
     * failed GCM tag also wipes the enrolment, so a half-made enrolment is removed.
     */
    private void prompt(final PluginCall call, final Cipher cipher, final Work work, final boolean wiped) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            if (wiped) wipe();
            call.reject("error");
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                BiometricPrompt.PromptInfo.Builder builder =
                    new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(call.getString("title", "Alien Pass"))
                        .setNegativeButtonText(call.getString("negative", "Cancel"))
                        .setAllowedAuthenticators(AUTH)
                        .setConfirmationRequired(true);
                String subtitle = call.getString("subtitle", "");
                if (subtitle != null && !subtitle.isEmpty()) builder.setSubtitle(subtitle);

                BiometricPrompt biometricPrompt = new BiometricPrompt(
                    activity,
                    ContextCompat.getMainExecutor(activity),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            try {
                                // Success without a crypto object means no cipher was unlocked, so
                                // it is treated as an error.
                                Cipher unlockedCipher = result.getCryptoObject() != null
                                    ? result.getCryptoObject().getCipher() : null;
                                if (unlockedCipher == null) throw new IllegalStateException("nocrypto");
                                call.resolve(work.run(unlockedCipher));
                            } catch (AEADBadTagException e) {
                                // The GCM tag check failed (AAD or ciphertext mismatch).
                                call.reject("tampered");
                            } catch (Exception e) {
                                if (wiped) wipe();
                                call.reject("error");
                            }
                        }

                        @Override
                        public void onAuthenticationError(int code, CharSequence message) {
                            if (wiped) wipe();
                            // The error callback also fires when the user dismisses the prompt;
                            // these three codes become cancel, the two lockout codes lockout, and
                            // every other code error.
                            boolean cancelled = code == BiometricPrompt.ERROR_USER_CANCELED
                                || code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || code == BiometricPrompt.ERROR_CANCELED;
                            boolean lockedOut = code == BiometricPrompt.ERROR_LOCKOUT
                                || code == BiometricPrompt.ERROR_LOCKOUT_PERMANENT;
                            call.reject(cancelled ? "cancel" : lockedOut ? "lockout" : "error");
                        }
                    }
                );
                biometricPrompt.authenticate(
                    builder.build(), new BiometricPrompt.CryptoObject(cipher));
            } catch (Exception e) {
                if (wiped) wipe();
                call.reject("error");
            }
        });
    }

    @PluginMethod
    public void available(PluginCall call) {
        // Resolves ok and reason, where ok is true only when reason is "ok".
        String result = availability();
        JSObject object = new JSObject();
        object.put("ok", "ok".equals(result));
        object.put("reason", result);
        call.resolve(object);
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Checks run in a fixed order: canary, then file, then boot, then data key, and the first
        // failing check decides the reason.
        JSObject object = new JSObject();
        // An invalidated canary discards everything and reports enabled:false.
        if ("invalidated".equals(canaryState())) {
            wipeAll();
            object.put("enabled", false);
            object.put("reason", "invalidated");
            call.resolve(object);
            return;
        }
        JSONObject state = readState();
        if (state == null) {
            object.put("enabled", false);
            object.put("reason", "none");
            call.resolve(object);
            return;
        }
        // A "keep" enrolment stays enabled across a reboot;
        // any other enrolment is gated to the boot it was made in.
        boolean keep = state.optBoolean("keep", false);
        String boot = state.optString("boot", null);
        if (!keep && !sameBoot(boot)) { wipe(); object.put("enabled", false); object.put("reason", "reboot"); call.resolve(object); return; }
        // Initialising a decrypt cipher checks the data key without a prompt: an invalidated or
        // missing key wipes the enrolment, while any other failure, including a malformed IV in
        // the file, leaves it in place and reports unavailable.
        try {
            byte[] iv = Base64.decode(state.getString("iv"), Base64.NO_WRAP);
            cipherFor(Cipher.DECRYPT_MODE, iv);
        } catch (KeyPermanentlyInvalidatedException e) { wipe(); object.put("enabled", false); object.put("reason", "invalidated"); call.resolve(object); return; }
        catch (IllegalStateException e) { wipe(); object.put("enabled", false); object.put("reason", "none"); call.resolve(object); return; }
        catch (Exception e) { object.put("enabled", false); object.put("reason", "unavailable"); call.resolve(object); return; }
        // Enabled: recreate the canary if it is missing.
        if ("missing".equals(canaryState())) {
            // A failed recreation is ignored because the data key alone still works; without a
            // canary, a later re-arm is refused with nocanary.
            try { createKey(CANARY); } catch (Exception ignored) {}
        }
        object.put("enabled", true);
        object.put("reason", "ok");
        object.put("keep", keep);
        call.resolve(object);
    }

    /**
     * Removes the file and both keys and resolves even when nothing was enrolled.
     */
    @PluginMethod
    public void disable(PluginCall call) { wipeAll(); call.resolve(); }

    /**
     * Enrol the stored session. Two modes, distinguished by `rearm`:
     *
     *  - Fresh enrolment (default): removes the data key and the canary,
     *    creates a new canary, then a new data key.
     *
     *  - Re-arm (`rearm:true`): requires the existing canary to be usable,
     *    removes only the data key, leaves the canary intact, and creates a
     *    new data key.
     *
     * The secret is encrypted after a biometric prompt.
     */
    @PluginMethod
    public void enroll(PluginCall call) {
        byte[] secret;
        // Anything that fails to decode, or decodes to any length other than 32 bytes, is rejected
        // as invalid before any key is touched.
        try { secret = Base64.decode(call.getString("secret", ""), Base64.NO_WRAP); }
        catch (Exception e) { secret = null; }
        if (secret == null || secret.length != 32) { call.reject("invalid"); return; }
        if (!"ok".equals(availability())) { call.reject("unavailable"); return; }
        boolean rearm = Boolean.TRUE.equals(call.getBoolean("rearm", false));
        // keep: the session survives a reboot. Only honoured on a fresh enrolment.
        boolean keep = !rearm && Boolean.TRUE.equals(call.getBoolean("keep", false));
        // Re-arm relies on the existing canary, so it is checked first: a keystore error rejects
        // unavailable and changes nothing, while a missing or invalidated canary clears everything
        // and tells the caller which case occurred.
        if (rearm) {
            String canary = canaryState();
            if (!"ok".equals(canary)) {
                if ("error".equals(canary)) { call.reject("unavailable"); return; }
                wipeAll();
                call.reject("missing".equals(canary) ? "nocanary" : "invalidated");
                return;
            }
        }
        wipe();   // removes the state file and the data key; the canary stays
        final Cipher encCipher;
        try {
            // Any failure while creating keys or the cipher resets everything including the
            // canary, so no half-made keys remain.
            if (!rearm) {
                deleteKey(CANARY);   // replace the canary with a fresh one
                createKey(CANARY);
            }
            createKey();   // new data key
            encCipher = cipherFor(Cipher.ENCRYPT_MODE, null);
        }
        catch (Exception e) { wipeAll(); call.reject("error"); return; }
        // The boot tag (with "|keep" for kept sessions) is bound as GCM AAD,
        // so a tampered boot or keep marker fails the decrypt.
        final String tag = bootTag();
        // The stored boot field holds the bare tag while the AAD may add "|keep", and unlock
        // rebuilds the same string from boot and keep. Example: tag "b:12" with keep gives the AAD
        // "b:12|keep".
        final String aadTag = keep ? tag + "|keep" : tag;
        final byte[] secretFinal = secret;
        prompt(call, encCipher, gated -> {
            // AAD must be supplied before doFinal, because GCM refuses it once data has been
            // processed.
            aad(gated, aadTag);
            byte[] ciphertext = gated.doFinal(secretFinal);
            // The plaintext copy is zeroed as soon as it is encrypted.
            Arrays.fill(secretFinal, (byte) 0);
            JSONObject state = new JSONObject();
            state.put("iv", Base64.encodeToString(gated.getIV(), Base64.NO_WRAP));
            state.put("ct", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
            state.put("boot", tag);   // plaintext boot token
            if (keep) state.put("keep", true);   // plaintext keep marker
            // The file is written only after encryption succeeded; if writing fails, the prompt
            // wipes the new data key, so no key is left without a file.
            writeState(state);
            return new JSObject();
        }, true);
    }

    @PluginMethod
    public void unlock(PluginCall call) {
        // Same order of checks as status, but a missing data key rejects error rather than none.
        if ("invalidated".equals(canaryState())) { wipeAll(); call.reject("invalidated"); return; }
        JSONObject state = readState();
        if (state == null) { call.reject("none"); return; }
        // Sessions without keep must match the current boot.
        boolean keep = state.optBoolean("keep", false);
        if (!keep && !sameBoot(state.optString("boot", null))) {
            wipe();
            call.reject("reboot");
            return;
        }
        final byte[] ciphertext;
        final Cipher decCipher;
        try {
            ciphertext = Base64.decode(state.getString("ct"), Base64.NO_WRAP);
            decCipher = cipherFor(Cipher.DECRYPT_MODE,
                Base64.decode(state.getString("iv"), Base64.NO_WRAP));
        } catch (KeyPermanentlyInvalidatedException e) {
            // The data key was invalidated since enrolment.
            wipe(); call.reject("invalidated"); return;
        } catch (IllegalStateException e) { wipe(); call.reject("error"); return; }
        // Any other keystore failure may be transient, so the enrolment is kept, as in status.
        catch (Exception e) { call.reject("error"); return; }
        // Bind the persisted boot token (with "|keep" for kept sessions) as AAD
        // so any tamper of the plaintext markers fails the GCM check.
        final String sessionBoot = state.optString("boot", "");
        final String decTag = keep ? sessionBoot + "|keep" : sessionBoot;
        // A wrong key, altered ciphertext, or a changed boot or keep field makes doFinal throw
        // AEADBadTagException, which prompt reports as tampered and does not wipe.
        prompt(call, decCipher, gated -> {
            aad(gated, decTag);
            byte[] plain = gated.doFinal(ciphertext);
            String secret = Base64.encodeToString(plain, Base64.NO_WRAP);
            // The decrypted byte array is zeroed once encoded for the reply.
            Arrays.fill(plain, (byte) 0);
            JSObject object = new JSObject();
            object.put("secret", secret);
            return object;
        }, false);
    }
}
