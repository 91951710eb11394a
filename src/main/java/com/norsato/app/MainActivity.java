package com.norsato.app;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must be registered before the web view calls any plugin methods.
        registerPlugin(RaceTimerPlugin.class);
        super.onCreate(savedInstanceState);
        // Keep the app chrome aligned with the application's deep background.
        getWindow().setNavigationBarColor(Color.parseColor("#0B0D10"));
        getWindow().setStatusBarColor(Color.parseColor("#0B0D10"));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The bridge or the plugin can be missing when a key arrives, so both are checked. Keys
        // the timer does not handle fall through to normal dispatch.
        if (getBridge() != null) {
            PluginHandle handle = getBridge().getPlugin("RaceTimer");
            if (handle != null) {
                RaceTimerPlugin timer = (RaceTimerPlugin) handle.getInstance();
                // Returning true consumes the key, so it does not reach normal dispatch.
                if (timer.handleKey(event)) return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
