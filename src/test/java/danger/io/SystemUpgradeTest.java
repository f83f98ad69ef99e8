package danger.io;

import danger.app.ComponentVersion;
import danger.app.DataStore;
import danger.app.Registrar;
import danger.app.SystemAppFixture;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import junit.framework.TestCase;

/**
 * The version info the service is sent lists the components (the OS parts with the simulator's
 * defaults, the radio's from the phone, the bundles: the launcher and the example app); a system
 * upgrade the service sends is set up in its data store and then refused on the simulator.
 */
public class SystemUpgradeTest extends TestCase
{
    public void testVersionInfoAndUpgradeOnSimulator() throws Exception {
        SystemAppFixture.boot();

        ComponentVersion[] list = Registrar.getComponentVersionList();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Written and read back in one stream, so the reads must follow the write order field by
        // field.
        new SystemVersionInfo().writeToStream(new ObjectOutputStream(bytes));
        ObjectInputStream info = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(0, info.readShort());
        assertEquals(list.length, info.readShort());
        assertEquals("recovery", info.readString());
        // Two ints whose values are not checked; they are read only to reach the next field.
        info.readInt();
        info.readInt();
        assertEquals(0x50001, info.readInt());
        assertEquals(1, info.readInt());
        assertEquals("OS", info.readString());
        // The entry after recovery is the OS part, with the simulator as its origin.
        assertEquals("simulator", list[1].mOrigin);
        assertEquals("radio", list[2].mName);
        String names = "";
        for (ComponentVersion cv : list)
            names += cv.mName + ' ';
        // Each name is followed by a space and the search wraps names in spaces, so a longer name
        // containing these cannot match.
        assertTrue(names, names.contains(" apps.launcher ") && names.contains(" hello "));

        // the upgrade object as the service sends it
        bytes = new ByteArrayOutputStream();
        // readObject builds the object from the class id and version written here; the cast
        // requires a SystemUpgrade.
        new ObjectOutputStream(bytes).writeObject(new Storable() {
            public void writeToStream(ObjectOutputStream s) throws IOException {
                // Host, port and path, in the order the service sends them.
                s.writeString("127.0.0.1");
                s.writeShort((short) 8080);
                s.writeString("/upgrade.bin");
            }
            public void readFromStream(ObjectInputStream s, int version) {
            }
            public int getClassID() {
                return 37;
            }
            public int getClassVersion() {
                return 1;
            }
        });
        SystemUpgrade upgrade = (SystemUpgrade) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        DataStore store = null;
        try {
            upgrade.startTransfer();
            // Waits up to about 5 s while the transfer is loading.
            for (int i = 0; i < 50 && UpgradeThread.getUpgradeState() == UpgradeThread.LOADING; i++)
                Thread.sleep(100);
            // The simulator refuses the upgrade, so it ends in ERROR with nothing in progress.
            assertEquals(UpgradeThread.ERROR, UpgradeThread.getUpgradeState());
            assertFalse(SystemUpgrade.isUpgradeInProgress());
            // the first record keeps where the upgrade comes from
            store = DataStore.findDataStore("system:upgrade", true);
            // Host and path end in a zero byte; port 8080 is 0x1F90, stored as bytes 0x1f 0x90.
            // ISO-8859-1 maps each byte to one char.
            assertEquals("127.0.0.1\0\u001f\u0090/upgrade.bin\0", new String(store.getRecordData(0), "ISO-8859-1"));
        } finally {
            // Reset so later tests do not start in ERROR.
            UpgradeThread.setState(UpgradeThread.IDLE);
            // Null when an earlier step threw before the store was found.
            if (store != null)
                store.removeAllRecords();
        }
    }
}
