/* Stand-in for Capacitor's MockCordovaWebViewImpl (not served here): the Cordova web view over an android.webkit.WebView. */
package com.getcapacitor.cordova;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public class MockCordovaWebViewImpl {

    private final WebView webView;

    public MockCordovaWebViewImpl(WebView webView) {
        this.webView = webView;
    }

    /** Evaluates js in the web view, which answers callback. */
    public static void a(MockCordovaWebViewImpl impl, String js, ValueCallback<String> callback) {
        impl.webView.evaluateJavascript(js, callback);
    }
}
