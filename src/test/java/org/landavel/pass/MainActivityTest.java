/*
 * Checks what MainActivity sets up at launch: the SecureClip and Biometric plugins on the bridge,
 * a NoLearnWebView kept out of autofill inside a FLAG_SECURE window, and no autofill service. It
 * also checks that autofill's restore extras are stripped from intents, both at creation and on
 * newIntent.
 */
package org.landavel.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Extra keys the autofill framework adds to restore a session, which the activity is expected
     * to remove from its intents.
     */
    private static final String TOKEN = "android.view.autofill.extra.RESTORE_SESSION_TOKEN";
    private static final String CROSS = "android.view.autofill.extra.RESTORE_CROSS_ACTIVITY";

    private static Intent withRestoreExtras() {
        // "other" is an unrelated extra that must survive, which shows that only the two restore
        // extras are dropped.
        return new Intent(Intent.ACTION_MAIN).putExtra(TOKEN, "t").putExtra(CROSS, true).putExtra("other", 1);
    }

    @Test
    public void startRegistersBothPluginsOnASecureNoLearnWebView() {
        MainActivity activity = WebLayer.launch(new Intent(Intent.ACTION_MAIN)).get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("SecureClip"));
        assertNotNull(bridge.getPlugin("Biometric"));
        assertTrue(bridge.getWebView() instanceof NoLearnWebView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // NO_EXCLUDE_DESCENDANTS keeps the WebView and everything inside it out of autofill.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, bridge.getWebView().getImportantForAutofill());
    }

    @Test
    public void autofillIsHiddenAndItsRestoreExtrasDropped() {
        ActivityController<MainActivity> controller = WebLayer.launch(withRestoreExtras());
        MainActivity activity = controller.get();
        assertNull(activity.getSystemService("autofill"));
        Intent launch = activity.getIntent();
        assertFalse(launch.hasExtra(TOKEN) || launch.hasExtra(CROSS));
        assertTrue(launch.hasExtra("other"));

        Intent next = withRestoreExtras();
        // newIntent hands a second intent to the running activity; the same object is checked
        // afterwards, so the extras must be removed from it in place.
        controller.newIntent(next);
        assertFalse(next.hasExtra(TOKEN) || next.hasExtra(CROSS));
        assertTrue(next.hasExtra("other"));
    }

    @Test
    public void webViewAsksTheKeyboardNotToLearn() {
        WebView webView = WebLayer.launch(new Intent(Intent.ACTION_MAIN)).get().getBridge().getWebView();
        EditorInfo info = new EditorInfo();
        // Creating an input connection fills in the EditorInfo, where the WebView is expected to
        // set the no-personalised-learning flag.
        webView.onCreateInputConnection(info);
        assertTrue((info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0);
    }
}
