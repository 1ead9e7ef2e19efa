package io.welnovel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import io.welnovel.app.mobilenative.WelnovelClientMobileNativePlugin;

/**
 * Entry point for the Android app.
 * Register native Capacitor plugins here so they are available in the WebView.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the bridge is built there and
        // only sees plugins registered beforehand.
        registerPlugin(WelnovelClientMobileNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
