/*
 * Hosts the Capacitor bridge and registers XtreamDownloadsPlugin before super.onCreate creates the
 * bridge.
 */
package com.lanmelia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(XtreamDownloadsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
