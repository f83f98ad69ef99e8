package danger.system;

import danger.app.Registrar;
import danger.ui.Screen;

/**
 * Runs the boot sequence in a fixed order and logs each stage. It restores settings and
 * preferences, sets up the title bar, shows the launcher and prelaunches apps, reports boot
 * success to the hardware, and finally starts authentication validation.
 */
public class BootCommon
{ 
    public static void run() {
	System.err.println("*** Restore device settings ***");
	Settings.restoreDeviceSettings();
	System.err.println("*** Restore device preferences ***");
	Preferences.restorePreferences();
	System.err.println("*** Initialize Titlebar ***");
	Screen.initializeTitlebar();
	System.err.println("*** LAUNCHER INIT ***");
	Registrar.showChooser();
	Registrar.prelaunchApps();
	Hardware.bootSuccess();
        System.err.println("*** boot authentication ***");
	Authentication.bootValidation();
    }
}
