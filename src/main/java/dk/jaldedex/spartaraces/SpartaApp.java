/*
 * Sets the preferences name and log tag after the base application starts, then installs an empty
 * VM StrictMode policy.
 */
package dk.jaldedex.spartaraces;

import android.os.StrictMode;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.BeaconApp;

public class SpartaApp extends BeaconApp {
    @Override
    public void onCreate() {
        super.onCreate();
        App.prefsName = "SpartaApp";
        App.logTag = "Harbor Run";
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
