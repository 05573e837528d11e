package org.landavel.pass;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  // Autofill is kept out of this activity: the autofill service is hidden from it, and
  // autofill-restore extras are stripped from the launch intent and from new intents
  // before super runs.
  @Override
  public Object getSystemService(String name) {
    // Returning null hides the autofill manager from anything in this activity that looks it up
    // through here.
    if (Context.AUTOFILL_MANAGER_SERVICE.equals(name)) return null;
    return super.getSystemService(name);
  }

  /**
   * Removing an absent extra does nothing, and a null intent is skipped.
   */
  private static void dropAutofillRestore(Intent intent) {
    if (intent == null) return;
    intent.removeExtra("android.view.autofill.extra.RESTORE_SESSION_TOKEN");
    intent.removeExtra("android.view.autofill.extra.RESTORE_CROSS_ACTIVITY");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    dropAutofillRestore(intent);
    super.onNewIntent(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Strip the autofill-restore extras from this activity's launch intent up front.
    dropAutofillRestore(getIntent());
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(SecureClipPlugin.class);
    registerPlugin(BiometricPlugin.class);
    super.onCreate(savedInstanceState);
    // Block screenshots, screen recording, and mirroring of everything the app shows.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The WebView's autofill importance setting needs API 26, so older devices skip this.
      getBridge().getWebView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }
  }
}
