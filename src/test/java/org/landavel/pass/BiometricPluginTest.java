/*
 * Checks the Biometric plugin end to end through the Capacitor bridge on a Robolectric device that
 * device() prepares before each test. Calls that open the prompt are posted first and then
 * answered by ShadowSensorPrompt from the test thread. Calls answered without a prompt go through
 * call, or through rejected when a refusal is expected. The state file is read and rewritten
 * directly to check what is stored and how tampering is caught. boot stands for a reboot by
 * raising the global boot count, which the tests expect to be compared with the count saved at
 * enrolment.
 */
package org.landavel.pass;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.landavel.pass.stubs.AndroidKeyStoreStandIn;
import org.landavel.pass.stubs.ShadowSensorPrompt;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/**
 * The shadow takes over BiometricPrompt.authenticate, so no system prompt appears and each test
 * decides how the user answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorPrompt.class)
public class BiometricPluginTest {
    /**
     * Base64 of 32 ASCII bytes; a 16-byte secret is expected to be refused as "invalid" further
     * down.
     */
    private static final String SECRET = Base64.getEncoder().encodeToString("0123456789abcdef0123456789abcdef".getBytes(UTF_8));
    private static final String ENROLL = "{\"secret\":\"" + SECRET + "\"}";

    private MainActivity activity;
    private WebLayer web;

    @Before
    public void device() {
        // A device with a fingerprint sensor, an enrolled strong biometric, and its first boot.
        AndroidKeyStoreStandIn.install();
        activity = WebLayer.launch(new Intent(Intent.ACTION_MAIN)).get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        // Makes the shadowed BiometricManager report that authentication is possible; with false,
        // enroll is expected to answer "unavailable".
        sensor().setCanAuthenticate(true);
        // Every enrolment starts at boot count 1, and tests raise it to 2 or 3 to stand for a
        // reboot.
        boot(1);
        // WebLayer reads the bridge's JavaScript interface from the started activity, so it can
        // only be made after launch.
        web = new WebLayer(activity);
    }

    private ShadowBiometricManager sensor() {
        return Shadow.extract(activity.getSystemService(BiometricManager.class));
    }

    private void boot(int count) {
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, count);
    }

    private File state() {
        return new File(activity.getFilesDir(), "alien-pass-bio.json");
    }

    /** Calls a method that shows the prompt, and answers the prompt with a recognised finger. */
    private JSONObject prompted(String method, String options) throws Exception {
        // The prompt is opened from Capacitor's thread, so the test waits until the shadow holds a
        // callback; recognise before that would find no executor or callback stored.
        String id = web.post("Biometric", method, options);
        WebLayer.await(ShadowSensorPrompt::showing);
        ShadowSensorPrompt.recognise();
        return web.answer(id);
    }

    private JSONObject call(String method, String options) throws Exception {
        JSONObject answer = web.call("Biometric", method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    private static String rejected(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void availableNeedsAFingerprintSensor() throws Exception {
        JSONObject answer = call("available", "{}");
        assertTrue(answer.getBoolean("ok"));
        assertEquals("ok", answer.getString("reason"));
        // The feature is switched off after launch, so the expected "noHardware" shows the check
        // is made on each call.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, false);
        answer = call("available", "{}");
        assertFalse(answer.getBoolean("ok"));
        assertEquals("noHardware", answer.getString("reason"));
    }

    @Test
    public void enrolledSecretIsStoredEncryptedAndUnlocksEqual() throws Exception {
        assertTrue(prompted("enroll", ENROLL).getBoolean("success"));
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(state().toPath()), UTF_8));
        assertTrue(stored.has("iv") && stored.has("ct") && stored.has("boot"));
        // Only proves that the Base64 text of the secret is absent from the file.
        assertFalse(stored.toString().contains(SECRET));
        assertEquals(SECRET, prompted("unlock", "{}").getJSONObject("data").getString("secret"));
    }

    @Test
    public void enrollRejectsAWrongSizedSecretAndMissingBiometrics() throws Exception {
        String short16 = Base64.getEncoder().encodeToString(new byte[16]);
        // Sixteen zero bytes, half of SECRET; the refusal comes back without a prompt, so call is
        // used rather than prompted.
        assertEquals("invalid", rejected(web.call("Biometric", "enroll", "{\"secret\":\"" + short16 + "\"}")));
        sensor().setCanAuthenticate(false);
        assertEquals("unavailable", rejected(web.call("Biometric", "enroll", ENROLL)));
    }

    @Test
    public void cancelledEnrollLeavesNoState() throws Exception {
        String id = web.post("Biometric", "enroll", ENROLL);
        WebLayer.await(ShadowSensorPrompt::showing);
        ShadowSensorPrompt.error(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertEquals("cancel", rejected(web.answer(id)));
        assertFalse(state().exists());
    }

    @Test
    public void statusFollowsTheSessionUntilReboot() throws Exception {
        assertEquals("none", call("status", "{}").getString("reason"));
        prompted("enroll", ENROLL);
        JSONObject status = call("status", "{}");
        assertTrue(status.getBoolean("enabled"));
        assertEquals("ok", status.getString("reason"));
        boot(2);
        status = call("status", "{}");
        assertFalse(status.getBoolean("enabled"));
        assertEquals("reboot", status.getString("reason"));

        prompted("enroll", ENROLL);
        // Re-enrolling at boot 2 saves that count, and raising it to 3 makes unlock fail with
        // "reboot" before any prompt is shown.
        boot(3);
        assertEquals("reboot", rejected(web.call("Biometric", "unlock", "{}")));
    }

    @Test
    public void keptSessionUnlocksAfterReboot() throws Exception {
        prompted("enroll", "{\"secret\":\"" + SECRET + "\",\"keep\":true}");
        boot(2);
        assertTrue(call("status", "{}").getBoolean("keep"));
        assertEquals(SECRET, prompted("unlock", "{}").getJSONObject("data").getString("secret"));
    }

    @Test
    public void newBiometricInvalidatesTheSession() throws Exception {
        prompted("enroll", ENROLL);
        AndroidKeyStoreStandIn.biometricsChanged();
        // The first status after invalidation is expected to report it and delete the state file,
        // so the next one reports "none".
        assertEquals("invalidated", call("status", "{}").getString("reason"));
        assertFalse(state().exists());
        assertEquals("none", call("status", "{}").getString("reason"));
    }

    @Test
    public void keepMarkerAddedByHandIsTampered() throws Exception {
        prompted("enroll", ENROLL);
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(state().toPath()), UTF_8));
        // With keep added to the stored JSON by hand, unlock still opens the prompt but is
        // expected to answer "tampered" once a finger is recognised.
        Files.write(state().toPath(), stored.put("keep", true).toString().getBytes(UTF_8));
        assertEquals("tampered", rejected(prompted("unlock", "{}")));
    }

    @Test
    public void rearmWithoutACanaryRejectsNocanary() throws Exception {
        String rearm = "{\"secret\":\"" + SECRET + "\",\"rearm\":true}";
        // No key exists under the canary alias here, so rearm is refused before any prompt.
        assertEquals("nocanary", rejected(web.call("Biometric", "enroll", rearm)));
    }

    @Test
    public void disableRemovesStateAndKeys() throws Exception {
        prompted("enroll", ENROLL);
        call("disable", "{}");
        assertFalse(state().exists());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertFalse(keyStore.containsAlias("alien-pass-bio") || keyStore.containsAlias("alien-pass-bio-canary"));
        assertEquals("none", call("status", "{}").getString("reason"));
    }
}
