package org.landavel.pass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity in Robolectric and calls its plugins the way the web layer does. */
final class WebLayer {
    private final ShadowWebView webView;
    private final MessageHandler bridge;
    private int calls;

    WebLayer(MainActivity activity) {
        webView = shadowOf(activity.getBridge().getWebView());
        bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // The device's installed WebView, which the bridge checks at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Posts Capacitor.Plugins[plugin][method](options) and returns the call's id. */
    String post(String plugin, String method, String options) {
        String id = "call" + ++calls;
        bridge.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** The message that the bridge hands to window.Capacitor.fromNative for the call. */
    JSONObject answer(String id) throws Exception {
        await(() -> String.valueOf(webView.getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + id + "\""));
        String js = webView.getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options));
    }

    /** Runs the main looper until done holds: plugins run on Capacitor's own thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int tries = 0; !done.getAsBoolean(); tries++) {
            if (tries == 1000) throw new AssertionError("no answer from the bridge");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
