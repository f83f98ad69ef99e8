/*
 * Two settings DBs are filled on the system app thread, all stores are flattened, and a fresh
 * SimulatorAppImpl recovers them one at a time until it returns null; the kept one must match
 * record for record. Two further tests work on single stores: one checks that local UIDs stay
 * distinct across doneResolvingConflict, the other checks that a setting's record carries the
 * DEFAULT_SETTING flag only when asked for.
 */
package danger.app;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * A settings DB kept in a data store outlives a restart: the stores are written to the data
 * folder as the simulator does when it ends, and read back as it does at boot; one marked to be
 * discarded on reboot is not read back.
 */
public class DataStoreRestartTest extends TestCase
{
    public void testSettingsDBSurvivesFlattenAndRecoverUnlessDiscarded() throws Exception {
        // Lets the anonymous Runnable hand both stores back to the test thread: index 0 is the
        // kept store, index 1 the discarded one.
        final DataStore[] store = new DataStore[2];
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                SettingsDB db = new SettingsDB("restart-test");
                db.setStringValue("greeting", "hello");
                db.setIntValue("count", 3);
                store[0] = DataStore.findDataStore("restart-test");
                new SettingsDB("restart-discard").setIntValue("count", 1);
                store[1] = DataStore.findDataStore("restart-discard");
                store[1].discardOnReboot(true);
            }
        });
        // Runs after onSystemApp has returned, so both stores already hold their records when they
        // are written out.
        DataStore.flattenStores();

        SimulatorAppImpl restarted = new SimulatorAppImpl();
        DataStore recovered = null;
        // Recovered stores are new objects, so each is matched by full name; the loop drains
        // recoverDataStore so every recovered store is checked against the discarded one.
        for (DataStore d; (d = restarted.recoverDataStore()) != null; ) {
            assertFalse(d.getFullName().equals(store[1].getFullName()));
            if (d.getFullName().equals(store[0].getFullName()))
                recovered = d;
        }
        assertNotNull(recovered);
        // Counts match first, then bytes index by index, so the records must come back in the same
        // order.
        assertEquals(store[0].getRecordCount(), recovered.getRecordCount());
        for (int i = 0; i < recovered.getRecordCount(); i++) {
            assertTrue(Arrays.equals(store[0].getRecordData(i), recovered.getRecordData(i)));
        }
    }
    public void testRenumberedLocalUIDsStayUnique() throws Exception {
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                DataStore store = DataStore.createDataStore("uid-renumber-test", true);
                store.addRecord(new byte[] { 1 });
                store.addRecord(new byte[] { 2 });
                // doneResolvingConflict runs between the third and fourth adds; the fourth record,
                // at index 3, must not reuse the UID of either of the first two.
                store.addRecord(new byte[] { 3 }, 0, 10);
                store.doneResolvingConflict();
                store.addRecord(new byte[] { 4 });
                assertTrue(store.getRecordUID(3) != store.getRecordUID(0));
                assertTrue(store.getRecordUID(3) != store.getRecordUID(1));
                // Removes from the front until the store is empty, so later runs find no leftover
                // records.
                while (store.getRecordCount() > 0)
                    store.removeRecordWithoutAutoSync(0);
            }
        });
    }

    public void testSettingAddedAfterDefaultSettingIsNotProtected() throws Exception {
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                SettingsDB db = new SettingsDB("default-flag-test");
                db.setIntValue("a", 1, true);
                db.setIntValue("b", 2);
                DataStore store = DataStore.findDataStore("default-flag-test");
                // Only "a" was set with the extra true argument; masking b's record flags with
                // DEFAULT_SETTING must give 0.
                assertEquals(0, store.getRecordFlags(db.find("b")) & SettingsDB.DEFAULT_SETTING);
            }
        });
    }

}
