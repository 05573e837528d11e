/*
 * Checks the SecureClip plugin through the bridge: write puts the given text on the system
 * clipboard with its description marked sensitive, and clear leaves no primary clip.
 */
package org.landavel.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureClipPluginTest {
    private MainActivity activity;
    private WebLayer web;

    @Before
    public void launch() {
        activity = WebLayer.launch(new Intent(Intent.ACTION_MAIN)).get();
        // WebLayer is built from the launched activity, since it reads the bridge's interface from
        // that activity's WebView.
        web = new WebLayer(activity);
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void writePutsTheTextOnTheClipboardMarkedSensitive() throws Exception {
        assertTrue(web.call("SecureClip", "write", "{\"text\":\"hunter2\"}").getBoolean("success"));
        ClipData clip = clipboard().getPrimaryClip();
        assertEquals("hunter2", clip.getItemAt(0).getText().toString());
        // EXTRA_IS_SENSITIVE in the description's extras is the flag Android uses to hide the text
        // in clipboard previews.
        assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    }

    @Test
    public void clearEmptiesTheClipboard() throws Exception {
        web.call("SecureClip", "write", "{\"text\":\"hunter2\"}");
        assertTrue(web.call("SecureClip", "clear", "{}").getBoolean("success"));
        // Expects no primary clip at all after clear, not an empty one.
        assertFalse(clipboard().hasPrimaryClip());
    }
}
