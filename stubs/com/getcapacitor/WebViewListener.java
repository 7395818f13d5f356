// Stand-in for Capacitor's Android runtime: page events of the bridge's WebView, for subclasses.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageLoaded(WebView webView) {}

    public void onPageCommitVisible(WebView webView, String url) {}
}
