package danger.system;

import danger.app.PackedResourceDatabase;
import danger.ui.SimScreen;

import java.nio.file.Files;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Installs the simulated platform, the system resources and a headless screen before the tests
 * run, as the device's firmware did, with the data folder in a temporary folder. Registered in
 * the pom for surefire.
 */
public class PlatformListener extends RunListener
{
    public void testRunStarted(Description description) throws Exception {
        // Set before the platform is installed, so the data folder is a fresh temporary folder on
        // every run.
        System.setProperty("danger.data", Files.createTempDirectory("danger-test").toString());
        Simulator.installPlatform();
        PackedResourceDatabase.loadSystem();
        // Set before the screen is installed so no window or display is needed.
        System.setProperty("java.awt.headless", "true");
        SimScreen.install();
    }
}
