/*
 * Test helper that stands in for the WebView's web layer. launch gives the shadow a current
 * WebView package and brings MainActivity up to resumed. post sends a JSON plugin call through the
 * bridge's "androidBridge" JavaScript interface. messages and answer run the main looper, collect
 * each script the bridge evaluates, and return the ones addressed to one callback id. The fields
 * are static, so callback ids keep counting and unread messages stay queued across every call in
 * the same JVM.
 */
package com.cymedex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Plays the device's WebView and the web layer: launches MainActivity and talks over its bridge. */
final class WebLayer {
    /**
     * Only ever incremented, so every call posted in this JVM gets a distinct id.
     */
    private static int callbackIds;
    private static final List<String> evaluated = new ArrayList<>();
    /**
     * drain compares this by reference, not content. The same String seen again is skipped, while
     * a new evaluation with equal text still counts as a new message.
     */
    private static String last;

    private WebLayer() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        // Sets the package that the shadow reports as the current WebView before the activity is
        // built, so code that reads it during setup finds this one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start, postCreate and resume and makes the activity visible, so the
        // bridge exists when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Posts a plugin call as the web layer does and returns the bridge's answer to it. */
    static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, post(activity, plugin, method, options));
    }

    /** Posts a plugin call as the web layer does and returns its callback id. */
    static String post(MainActivity activity, String plugin, String method, String options) {
        // Pre-increment, so the first id handed out is "1".
        String id = String.valueOf(++callbackIds);
        // The message is joined as plain text with no escaping. options must already be JSON text
        // such as "{}", and plugin and method must not contain quotes.
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
                + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper's due tasks, keeping each message that the bridge sends to the web layer. */
    private static void drain(MainActivity activity) {
        ShadowWebView shadow = shadowOf(activity.getBridge().getWebView());
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            // The shadow shows only the latest script, so it is read before every task; otherwise
            // the next task could replace it before it is kept.
            String js = shadow.getLastEvaluatedJavascript();
            if (js != null && js != last) evaluated.add(last = js);
            // This comes after the read, so the script left by the last task is kept before
            // returning.
            if (main.isIdle()) return;
            main.runOneTask();
        }
    }

    /** The messages to callback {@code id} that the web layer has not read yet, in order. */
    static List<JSONObject> messages(MainActivity activity, String id) throws Exception {
        drain(activity);
        List<JSONObject> found = new ArrayList<>();
        for (Iterator<String> it = evaluated.iterator(); it.hasNext(); ) {
            String js = it.next();
            // The closing quote is part of the pattern, so id "1" matches "callbackId":"1" but not
            // "callbackId":"11".
            if (js.contains("\"callbackId\":\"" + id + "\"")) {
                // Each matched message is removed, so later calls for the same id see only newer
                // messages.
                it.remove();
                // Keeps the text between the first '(' and the last ')', the argument of the
                // evaluated call. For example, "f({\"a\":1})" gives {"a":1}.
                found.add(new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
            }
        }
        return found;
    }

    /** Waits, bounded, for the next message to callback {@code id}. */
    static JSONObject answer(MainActivity activity, String id) throws Exception {
        // Checks again every 5 ms for up to 10 s of wall time. drain runs only tasks that are
        // already due, so the sleeps give work on other threads time to post its answer.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            List<JSONObject> found = messages(activity, id);
            if (!found.isEmpty()) return found.get(0);
        }
        fail("no answer to callback " + id);
        // fail always throws, so this line is never reached; Java still needs the return.
        return null;
    }
}
