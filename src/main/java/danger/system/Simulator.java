package danger.system;

import danger.app.Application;
import danger.app.Bundle;
import danger.app.DataStore;
import danger.app.IPCMessage;
import danger.app.PackedResourceDatabase;
import danger.app.Registrar;
import danger.app.SimulatorAppImpl;
import danger.ui.SimScreen;

import java.io.File;

/**
 * The program's start: runs the system on a simulated device.
 */
public class Simulator
{
    /**
     * Set once by installPlatform. It lets boot skip the install when the tests' listener has
     * already done it.
     */
    private static boolean sPlatformInstalled;

    /**
     * Boots the system: the config with the simulator on, the platform, the system resources and
     * the screen, then the system app and the boot sequence. Data stores are read back at the start
     * and written to the data folder, with the flash settings, when the program ends.
     */
    public static void main(String[] args) throws Exception {
        boot();
        BootCommon.run();
        // unlocks the sound controls
        SysApp.checkSoundProfileOnBoot();
    }

    /**
     * Everything main does before BootCommon.run: when it returns, the system app is running and
     * the app bundles (the launcher's stand-in first) are registered.
     */
    public static void boot() throws Exception {
        IPCMessage config = new IPCMessage();
        config.addItem("simulator", 1);
        config.addItem("dispatcher", "127.0.0.1");
        config.addItem("default_time_zone_id", 19);
        Config.install(config);
        if (!sPlatformInstalled) {
            // else the tests' listener installed it and loaded the system resources
            installPlatform();
            PackedResourceDatabase.loadSystem();
        }
        // The app impl and the screen are installed on every boot, even when the platform was
        // installed earlier.
        Application.setAppImpl(new SimulatorAppImpl());
        SimScreen.install();
        // The hook is added only after recovery, so a run that fails before this point writes
        // nothing back.
        DataStore.recoverDataStores();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                // as the device's power-off did: the time read back by checkSoundProfileOnBoot,
                // and the flash settings saved
                Settings.setLastShutdownTime(new danger.internal.Date());
                // Settings are saved before the stores are flattened. A failed flatten is only
                // printed and does not undo the saved settings.
                Settings.save();
                try {
                    DataStore.flattenStores();
                } catch (java.io.IOException e) {
                    System.err.println("Simulator: data stores not saved: " + e);
                }
            }
        });
        Registrar.initializeSystemApp();
        // Audio comes after the system app has started, as installAudio requires. Bundles come
        // after both.
        installAudio();
        Bundle.checkForBundles();
        // the IR port's receiver: objects that arrive go to the apps' obex.handler services
        ObexPort.startListener();
    }

    /**
     * The simulator's data folder (settings, data stores, IR in- and outbox): the system property
     * "danger.data", else a folder under the user's home.
     */
    public static File dataFolder() {
        // The property wins when set; otherwise the folder is .danger-simulator in the home
        // folder.
        File dir = new File(System.getProperty("danger.data",
                new File(System.getProperty("user.home"), ".danger-simulator").getPath()));
        // The result of mkdirs is not checked, so the folder is returned even if it could not be
        // made.
        dir.mkdirs();
        return dir;
    }

    /**
     * Installs the simulator's stand-ins for the platform hooks (stubs/) that must be in place
     * before boot: hardware, crypto, inflater, image codecs, sockets, files, flash settings and
     * IR port, and the system's URL handlers. The sound chip comes later, through installAudio.
     * Later calls do nothing.
     */
    public static synchronized void installPlatform() {
        // Together with synchronized, this lets concurrent callers install only once.
        if (sPlatformInstalled) {
            return;
        }
        // The flag is set before the installs, so a call after a failed install does not retry.
        sPlatformInstalled = true;
        // the device's own locale, the one its system resources are written for
        java.util.Locale.setDefault(java.util.Locale.US);
        Hardware.installImpl(new SimHardware());
        danger.crypto.CryptoFactory.installFactory(new danger.crypto.SimCryptoFactory());
        danger.util.UtilFactory.installFactory(new danger.util.SimUtilFactory());
        danger.ui.ImageCodec.installJPEGImpl(new danger.ui.SimJPEGCodec());
        danger.ui.ImageCodec.installPNGImpl(new danger.ui.SimPNGCodec());
        danger.io.Socket.installFactory(new danger.io.SimSocketFactory());
        danger.io.FileReader.installImpl(new danger.io.SimFileReader());
        Settings.installImpl(new SimSettings());
        ObexPort.installImpl(new SimObexPort());
        danger.net.URL.setURLStreamHandlerFactory(new danger.net.URLHandlerFactory());
    }

    /**
     * Installs the simulator's sound chip. AudioManager.installImpl sets up the tone gallery,
     * meta tones and profiles, which read the preferences (Preferences.init) and register the
     * gallery's tones only once AudioManager.initializeFromSysApp has run, so this is called after
     * the system app has started.
     */
    public static void installAudio() {
        danger.audio.AudioManager.installImpl(new danger.audio.SimAudioManager());
    }
}
