/*
 * Registers the app's custom Capacitor plugins with the bridge before BridgeActivity's own
 * onCreate runs, so the web layer can reach them from startup.
 */
package de.dranorix.offline;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DranorixClonePlugin.class);
        registerPlugin(DranorixMeshPlugin.class);
        registerPlugin(DranorixLoraPlugin.class);
        registerPlugin(DranorixSensorsPlugin.class);
        registerPlugin(DranorixTtsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
