// Stand-in for Capacitor's Android runtime: holds the WebView and tells the listeners of its pages.
package com.getcapacitor;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class Bridge {
    private final WebView webView;
    private final List<WebViewListener> listeners = new ArrayList<>();

    Bridge(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // Only these two page events reach listeners here; Capacitor's client also routes requests
        // through its local server.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : listeners) listener.onPageLoaded(view);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                for (WebViewListener listener : listeners) listener.onPageCommitVisible(view, url);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }
}
