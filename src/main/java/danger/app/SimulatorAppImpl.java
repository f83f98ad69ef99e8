package danger.app;

import danger.system.Simulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import danger.io.ObjectInputStream;

/**
 * The simulator's application hooks: each app runs its dispatcher on a thread of its own, apps
 * are tracked by thread (threads an app starts count as the app's), app bundles are found in the
 * apps folders, and data stores are kept as files in the simulator's data folder.
 */
public class SimulatorAppImpl extends AppImpl {
    /**
     * A child thread copies the parent's value when it is created, so an app set after a thread
     * starts does not reach that thread.
     */
    private final InheritableThreadLocal mApps = new InheritableThreadLocal();
    /**
     * Holds file names, not paths, so a bundle is handed on once, and a name that appears in two
     * folders loads only from the first.
     */
    private final Vector mFoundBundles = new Vector();
    private boolean mLauncherFound;
    /**
     * Listed on the first call to recoverDataStore; mNextStore is the cursor into this list.
     */
    private File[] mStoreFiles;
    private int mNextStore;

    Application getCurrentApp() {
        return (Application) mApps.get();
    }

    void launchApp(final Bundle theBundle) {
        final Dispatcher dispatcher = new Dispatcher();
        // Set before the thread starts, so the bundle already has its dispatcher when startApp
        // runs.
        theBundle.mDispatcher = dispatcher;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                theBundle.mApp = theBundle.startApp();
                // If startApp returns null, the thread ends without running the dispatcher.
                if (theBundle.mApp != null) {
                    dispatcher.run();
                }
            }
        }, theBundle.mClassName);
        thread.start();
    }

    void registerApp(Application theApp) {
        mApps.set(theApp);
    }

    /**
     * The system app, and threads that belong to no app, hold the system and network permissions;
     * other apps hold the network permission.
     */
    int getFlags() {
        Application app = getCurrentApp();
        // A null app means the thread belongs to no app.
        if (app == null || app.mBundle == Registrar.getSysAppBundle()) {
            return Application.FLAG_ALLOW_SYSTEM | Application.FLAG_ALLOW_NETWORK;
        }
        return Application.FLAG_ALLOW_NETWORK;
    }

    /**
     * Hands on, once each, the launcher's stand-in (stubs/apps/launcher), then the app bundles
     * (".rdb" resource databases, named by their file name without ".rdb") in the folders named by
     * the system property "danger.apps" (separated like a class path); the default is the folder
     * "apps" in the data folder, then each folder "apps" on the class path, where the build packs
     * the example app (examples/).
     */
    Bundle findNextBundle() {
        if (!mLauncherFound) {
            mLauncherFound = true;
            // the registrar knows the chooser by this bundle name
            Bundle launcher = new Bundle("apps.launcher", ResourceDatabase.sSystemDB, version("apps.launcher"), false);
            launcher.setDisplayName("Launcher");
            launcher.mClassName = "apps.launcher.Launcher";
            return launcher;
        }
        String path = System.getProperty("danger.apps", defaultAppsPath());
        String[] dirs = path.split(File.pathSeparator);
        for (int i = 0; i < dirs.length; i++) {
            File[] files = new File(dirs[i]).listFiles();
            // listFiles returns null for a missing folder or one that is not a directory; such
            // entries are skipped.
            if (files == null) continue;
            for (int j = 0; j < files.length; j++) {
                String name = files[j].getName();
                // listFiles gives no fixed order, so the order in which bundles are found within a
                // folder can vary.
                if (!name.endsWith(".rdb") || mFoundBundles.contains(name)) continue;
                mFoundBundles.addElement(name);
                try {
                    // Drops the 4 characters of ".rdb": "hello.rdb" gives the bundle name "hello".
                    String bundle = name.substring(0, name.length() - 4);
                    return new Bundle(bundle, PackedResourceDatabase.loadApp(files[j]), version(bundle), false);
                } catch (IOException e) {
                    System.err.println("SimulatorAppImpl: can't load " + files[j] + ": " + e);
                }
            }
        }
        // Null once every launcher and bundle has been handed on.
        return null;
    }

    /**
     * A bundle's version, made as the registrar makes the simulator's own components' versions:
     * origin "simulator" and the simulator's partner ID.
     */
    private static ComponentVersion version(String name) {
        ComponentVersion cv = new ComponentVersion(name);
        cv.mOrigin = "simulator";
        cv.mPubPartner = Registrar.findComponentVersionByName("OS").mPubPartner;
        return cv;
    }

    private static String defaultAppsPath() {
        String path = new File(Simulator.dataFolder(), "apps").getPath();
        try {
            Enumeration urls = SimulatorAppImpl.class.getClassLoader().getResources("apps");
            while (urls.hasMoreElements()) {
                URL url = (URL) urls.nextElement();
                // Only plain folders count; "apps" entries inside jar files are skipped.
                if (url.getProtocol().equals("file")) {
                    path += File.pathSeparator + new File(url.toURI()).getPath();
                }
            }
        } catch (Exception e) {
            System.err.println("SimulatorAppImpl: can't list the class path's apps folders: " + e);
        }
        return path;
    }

    private static File storeFolder() {
        File dir = new File(Simulator.dataFolder(), "datastores");
        dir.mkdirs();
        return dir;
    }

    OutputStream makeDataStoreOutputStream(String theName) throws IOException {
        // The name is URL-encoded so that any store name becomes one valid file name: "a/b"
        // becomes "a%2Fb".
        return new FileOutputStream(new File(storeFolder(), URLEncoder.encode(theName, "UTF-8")));
    }

    /**
     * Reads back, one per call, the data stores saved in the data folder; null when all are read.
     * Those marked to be discarded on reboot are dropped, with their files.
     */
    DataStore recoverDataStore() {
        if (mStoreFiles == null) {
            // The folder is listed only on the first call; stores written after that are not seen.
            mStoreFiles = storeFolder().listFiles();
        }
        while (mNextStore < mStoreFiles.length) {
            // The cursor moves before reading, so a file that fails is skipped, not retried.
            File file = mStoreFiles[mNextStore++];
            try {
                DataStore store;
                InputStream in = new FileInputStream(file);
                try {
                    store = new DataStore(new ObjectInputStream(in));
                } finally {
                    in.close();
                }
                // a store marked discardOnReboot does not come back
                if (!store.discardOnReboot())
                    return store;
                // Only discarded stores are deleted; an unreadable file stays on disk.
                file.delete();
            } catch (IOException e) {
                System.err.println("SimulatorAppImpl: can't recover " + URLDecoder.decode(file.getName()) + ": " + e);
            }
        }
        return null;
    }
}
