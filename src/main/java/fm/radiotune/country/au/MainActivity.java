/*
 * Android entry activity that adds nothing and relies entirely on the inherited Capacitor
 * BridgeActivity behaviour.
 */
package fm.radiotune.country.au;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
