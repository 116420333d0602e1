/*
 * Capacitor bridge activity; the plugin is registered before super.onCreate builds the bridge.
 */
package uz.dorisoat.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DorisoatPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
