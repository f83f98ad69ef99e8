/*
 * Abstract hooks for finding the current app, launching bundles and registering apps; the other
 * methods return null or 0 unless a subclass overrides them.
 */
package danger.app;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

abstract class AppImpl {
    abstract Application getCurrentApp();

    abstract void launchApp(Bundle theBundle);

    abstract void registerApp(Application theApp);

    OutputStream makeDataStoreOutputStream(String theName) throws IOException, FileNotFoundException {
        return null;
    }

    Bundle findNextBundle() {
        return null;
    }

    DataStore recoverDataStore() {
        return null;
    }

    int getFlags() {
        return 0;
    }
}
