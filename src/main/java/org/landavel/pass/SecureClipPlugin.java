/*
 * Exposes two bridge calls that put plain text on the system clipboard and clear it, rejecting
 * with "clip" on any failure.
 */
package org.landavel.pass;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SecureClip")
public class SecureClipPlugin extends Plugin {
    private ClipboardManager cm() { return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE); }
    @PluginMethod public void write(PluginCall call) {
        String text = call.getString("text", "");
        try {
            ClipData clip = ClipData.newPlainText("", text);
            // On Android 13 and later the clip is flagged sensitive in its description extras,
            // which the system uses to hide the content in clipboard previews.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PersistableBundle b = new PersistableBundle();
                b.putBoolean(android.content.ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(b);
            }
            cm().setPrimaryClip(clip);
            call.resolve();
        } catch (Exception e) { call.reject("clip"); }
    }
    @PluginMethod public void clear(PluginCall call) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) cm().clearPrimaryClip();
            else cm().setPrimaryClip(ClipData.newPlainText("", " "));
            call.resolve();
        } catch (Exception e) { call.reject("clip"); }
    }
}
