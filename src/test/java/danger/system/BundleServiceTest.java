package danger.system;

import danger.app.Bundle;
import danger.app.IPCMessage;
import danger.app.Registrar;
import danger.app.SystemAppFixture;
import danger.ui.AlertWindow;

import junit.framework.TestCase;

/**
 * The system app's "bundle" service installs the bundle it is sent, whose app joins the chooser;
 * what is not a bundle gets the loader's error alert.
 */
public class BundleServiceTest extends TestCase
{
    public void testInstallThroughBundleService() throws Exception {
        SystemAppFixture.boot();
        SystemAppFixture.unguard();
        // a copy of the example app's bundle, for an app class the registrar does not have yet
        byte[] hello = getClass().getResourceAsStream("/apps/hello.rdb").readAllBytes();
        // ISO-8859-1 maps each byte to one char and back, so every other byte survives. "Hallo"
        // has the same length as "Hello", so nothing in the bundle shifts.
        send(new String(hello, "ISO-8859-1").replace("examples.hello.Hello", "examples.hello.Hallo").getBytes("ISO-8859-1"));
        SystemAppFixture.waitUntil("in the chooser",
                () -> Registrar.getChooserRingApps().contains(Bundle.findByClassName("examples.hello.Hallo")));

        send("not a bundle".getBytes());
        SystemAppFixture.waitUntil("error alert", () -> SysApp.sSysApp.getFrontWindow() instanceof AlertWindow
                && ((AlertWindow) SysApp.sSysApp.getFrontWindow()).getTitle().equals("Loader Error"));
        // The alert is hidden on the system app's thread so it does not stay in front for later
        // tests.
        SystemAppFixture.onSystemApp(() -> SysApp.sSysApp.getFrontWindow().hide());
    }

    private static void send(byte[] payload) throws Exception {
        IPCMessage message = new IPCMessage();
        message.addItem("usb_data", payload);
        // The message is sent from the system app's thread.
        SystemAppFixture.onSystemApp(() -> Registrar.sendMessage("bundle", message, null));
    }
}
