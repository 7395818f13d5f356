// Stand-in for Capacitor's Android runtime (not served by any registry reached here): an activity
// whose content is the bridge's WebView, loading the web app's start page from the app's assets.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

public class BridgeActivity extends Activity {
    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(this);
        setContentView(bridge.getWebView());
        // Capacitor serves these assets through its local server instead of file URLs.
        bridge.getWebView().loadUrl("file:///android_asset/public/index.html");
    }

    public Bridge getBridge() {
        return bridge;
    }
}
