/*
 * Serves as a message provider for system debugging and developer tools. register installs one
 * shared instance under five service names, each tied to its own event code, and receiveEvent
 * routes matching message events to handleMessage. handleMessage takes the raw bytes of the
 * message's "usb_data" item and, by code, runs a text debug command, installs an application
 * bundle, shows a PNG image in a window or full screen, or applies a theme text as the system
 * style.
 */
package danger.system;

import danger.app.Bundle;
import danger.app.DataStore;
import danger.app.Event;
import danger.app.IPCIncoming;
import danger.app.IPCMessage;
import danger.app.Listener;
import danger.app.PackedResourceDatabase;
import danger.app.Registrar;
import danger.app.ResourceDatabase;
import danger.io.Service;
import danger.io.SystemUpgrade;
import danger.net.URL;
import danger.ui.AlertWindow;
import danger.ui.Bitmap;
import danger.ui.ImageCodec;
import danger.ui.ImageWindow;
import danger.ui.Style;
import danger.ui.TitleBar;
import danger.ui.WindowManager;

import java.io.File;
import java.nio.file.Files;

class SysAppServices
    extends Listener
{
    /**
     * Single shared provider; it is cleared again when the SysApp registration fails, so the next
     * register call tries once more.
     */
    private static SysAppServices sRegistered;

    /**
     * Event codes given to Registrar per service name; they are consecutive, which the range test
     * in receiveEvent relies on.
     */
    private static final int SYS_APP_QUERY_WHAT = 0x1000;
    private static final int SYS_APP_INSTALL_WHAT = 0x1001;
    private static final int SYS_APP_SHOW_WHAT = 0x1002;
    private static final int SYS_APP_THEME_WHAT = 0x1003;
    private static final int SYS_APP_SHOW_FULL_WHAT = 0x1004;

    static void register()
    {
        // While an instance is held, later calls do nothing.
        if (sRegistered == null) {
            sRegistered = new SysAppServices();
            Registrar.registerProvider("bundle", sRegistered, SYS_APP_INSTALL_WHAT);
            Registrar.registerProvider("showpng", sRegistered, SYS_APP_SHOW_WHAT);
            Registrar.registerProvider("showpngfull", sRegistered, SYS_APP_SHOW_FULL_WHAT);
            Registrar.registerProvider("theme", sRegistered, SYS_APP_THEME_WHAT);
            // Only the SysApp registration's result is checked; on failure the field is cleared,
            // so the next call builds a new instance and registers every name again.
            if (!Registrar.registerProvider("SysApp", sRegistered, SYS_APP_QUERY_WHAT)) {
                sRegistered = null;
            }
        }
    }

    public final boolean receiveEvent(Event ev) 
    {
        // Claims only message events whose code is one of the five registered, 0x1000 to 0x1004;
        // anything else returns false.
        if ((ev.type == Event.EVENT_MESSAGE) 
                && (((ev.what >= SYS_APP_QUERY_WHAT)&&(ev.what <= SYS_APP_SHOW_FULL_WHAT)))) {
            // Message events here carry an IPCIncoming argument; the message inside it is handed
            // on together with the code that selects the action.
            IPCMessage inmsg = ((IPCIncoming)ev.argument).getMessage();
            handleMessage(inmsg, ev.what);
            return true;
        }
        return false;
    }

    private final void handleMessage(IPCMessage inmsg, int cmd)
    {
        // Every action reads its input from this byte array; a message without it is ignored
        // whatever its code.
        byte[] payload = inmsg.findByteArray("usb_data");
        if (payload == null) return;
        
        switch (cmd) {
        case SYS_APP_QUERY_WHAT:
            {
                // The bytes become text in the platform's default charset and are then tested
                // against each command name.
                String query = new String(payload);
                if ( query.startsWith ( "upgrade" ) ) {
                    try {
                        String s = query.substring( "upgrade".length() ).trim() ;
                        URL url = new URL( s );
                        short port = (short)url.getPort ( );
                        // A port of -1 is replaced with 80.
                        if ( -1 == port ) {
                            port = (short)80;
                        }
                        String file = url.getFile ( );
                        // The path always ends up starting with a slash: null becomes "/", and
                        // "img" or an empty string gains one in front, giving "/img" or "/".
                        if ( null == file ) {
                            file = "/" ;
                        } else if ( ( 0 == file.length ( ) ) || ( '/' != file.charAt ( 0 ) ) ) {
                            file = new StringBuffer ( "/" ).append ( file ).toString ( ) ;
                        }
                        SystemUpgrade upgrade = new SystemUpgrade ( url.getHost ( ), port, file ) ;
                        upgrade.startTransfer ( );
                    } catch ( Exception e ) {
                        System.out.println ( "Error.  Try: upgrade [url]" );
                    }
                }    
                
                // The remaining commands need the whole text to match, ignoring case, and each
                // returns after its dump or test action.
                if (query.equalsIgnoreCase("lastobj")) {
                    Service.dumpLastInputObject();
                    return;
                }
                if (query.equalsIgnoreCase("dumpcache")) {
                    ResourceDatabase.flush();
                    return;
                }
                if (query.equalsIgnoreCase("dslist")) {
                    DataStore.dumpList();
                    return;
                }
                if (query.equalsIgnoreCase("dropboxinfo")) {
                    Service.dumpDropBoxInfo();
                    return;
                }
                if (query.equalsIgnoreCase("netstat")) {
                    TitleBar.getInstance().dumpConnectionStates();
                    NetworkStatus.instance().dumpStates();
                    Service.dumpStates();
                    Hardware.getPhoneInterface().dumpStates();
                    Hardware.dumpTCPStates();
                    return;
                }
                if (query.equalsIgnoreCase("services")) {
                    Registrar.listAllProviders ( );
                    return;
                }
                if (query.equalsIgnoreCase("wm")) {
                    WindowManager.dumpWindowInfo(true);
                    return;
                }
                if (query.equalsIgnoreCase("wm all")) {
                    WindowManager.dumpWindowInfo(false);
                    return;
                }
                // Test commands feed made-up reports into SysApp: a network error event with value
                // -7, and an AT channel timeout message built from fixed items.
                if (query.equalsIgnoreCase("testRadioReport")) {
                    SysApp.reportNetworkError(new Event(Event.EVENT_NETWORK_ERROR, -7));
                    return;
                }
                if (query.equalsIgnoreCase("testRadioReportAT")) {
                    IPCMessage msg = new IPCMessage();
                    msg.addItem("channel", "n/a");
                    msg.addItem("channel-debug", "bogus channel");
                    msg.addItem("state", "timeout");
                    msg.addItem("command", "n/a");
                    
                    SysApp.reportATChannelTimeout(msg);
                    return;
                }
                if (query.equalsIgnoreCase("wipefplmntime")) {
                    Hardware.getPhoneInterface().debugWipeLastFPLMNPromptTime();
                    return;
                }
                if (query.equalsIgnoreCase("showfplmntime")) {
                    Hardware.getPhoneInterface().debugShowLastFPLMNPromptTime();
                    return;
                }
            }
            // A query matching no command ends here with no response.
            break;
        case SYS_APP_INSTALL_WHAT:
            // Bundle installs run only when Config.DEVELOPER() is true; otherwise the payload is
            // dropped without notice.
            if (Config.DEVELOPER()) {
                // A result of 0 means the bundle was placed, and checkForBundles then picks it up;
                // any other result shows an error alert.
                if (_installBundle(payload) == 0) {
                    Bundle.checkForBundles();
                }
                else {
                    AlertWindow aw = new AlertWindow("Loader Error", "Failed to load bundle");
                    aw.show();
                }
            }
            break;
        case SYS_APP_SHOW_WHAT:
            {
                // A payload that does not decode as a PNG is reported on standard error and
                // nothing is shown.
                Bitmap b = ImageCodec.decodePNG(payload);
                if (b == null) {
                    System.err.println("cannot decode PNG");
                    break;
                }
                ImageWindow w = new ImageWindow(b);
                w.show();
            }
            break;
        case SYS_APP_THEME_WHAT:
            {
                // The whole payload, taken as text, is the source of the new Style that replaces
                // the system style.
                Style newStyle = new Style(new String(payload));
                Style.setSystemStyle(newStyle);
            }
            break;
        case SYS_APP_SHOW_FULL_WHAT:
            {
                // Same as the plain show action, except the window is set to full screen before it
                // is shown.
                Bitmap b = ImageCodec.decodePNG(payload);
                if (b == null) {
                    System.err.println("cannot decode PNG");
                    break;
                }
                ImageWindow w = new ImageWindow(b);
                w.setFullScreen(true);
                w.show();
            }
            break;
        }
    }

    /**
     * Native installer used whenever Config.SIMULATOR() is false; its result passes back through
     * _installBundle unchanged.
     */
    private final static native int installBundle(byte[] path);

    /**
     * In the simulator the bundle is written, named after its application class, into the folder
     * "apps" of the data folder, where Bundle.checkForBundles finds it; 0 when it was, as the
     * native returns.
     */
    private static int _installBundle(byte[] bundle)
    {
        if (!Config.SIMULATOR())
            return installBundle(bundle);
        try {
            // The bundle is read as a packed resource database to get the string with id -1002; a
            // bundle without it fails with -1.
            String name = new PackedResourceDatabase(bundle).getString(-1002);
            if (name == null)
                return -1;
            File apps = new File(Simulator.dataFolder(), "apps");
            // The folder is created if missing; the result is not checked, so a folder that cannot
            // be made shows up as a failing write, caught below.
            apps.mkdirs();
            // Files.write creates or overwrites the file, so installing a bundle under the same
            // name replaces the earlier copy.
            Files.write(new File(apps, name + ".rdb").toPath(), bundle);
            return 0;
        } catch (Throwable t) {
            // what is not a resource database fails to read, or asks for a table too large
            System.err.println("SysAppServices: bundle not installed: " + t);
            return -1;
        }
    }
}
