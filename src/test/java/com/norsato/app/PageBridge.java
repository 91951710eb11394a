package com.norsato.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity and calls RaceTimer through the bridge's "androidBridge" as the page's script does. */
class PageBridge {
    final MainActivity activity;
    final Bridge bridge;
    private int callbackId;

    PageBridge() {
        // The host has no WebView package, whose version Capacitor checks.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /** Posts the call and returns what last came back to the page. */
    JSONObject call(String method, String options) throws Exception {
        post(method, options);
        return reply();
    }

    /** Posts the call and waits for the plugin's thread. */
    void post(String method, String options) throws Exception {
        ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge")).postMessage("{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"RaceTimer\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** The last window.Capacitor.fromNative(...) that the page was given. */
    JSONObject reply() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }
}
