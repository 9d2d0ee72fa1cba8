package com.cymedex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device's WebView and the web layer: launches MainActivity and talks over its bridge. */
final class WebLayer {
    private static int callbackIds;

    private WebLayer() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Posts a plugin call as the web layer does and returns the bridge's answer to it. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackIds);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return answer(activity, id);
    }

    /** Waits, bounded, for the next message the bridge sends to callback {@code id}. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        ShadowWebView shadow = shadowOf(activity.getBridge().getWebView());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            while (!main.isIdle()) {
                main.runOneTask();
                String js = shadow.getLastEvaluatedJavascript();
                if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                    return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                }
            }
        }
        fail("no answer to callback " + id);
        return null;
    }
}
