package danger.app;

import java.util.Arrays;

import junit.framework.TestCase;

/**
 * A settings DB kept in a data store outlives a restart: the stores are written to the data
 * folder as the simulator does when it ends, and read back as it does at boot.
 */
public class DataStoreRestartTest extends TestCase
{
    public void testSettingsDBSurvivesFlattenAndRecover() throws Exception {
        final DataStore[] store = new DataStore[1];
        SystemAppFixture.onSystemApp(new Runnable() {
            public void run() {
                SettingsDB db = new SettingsDB("restart-test");
                db.setStringValue("greeting", "hello");
                db.setIntValue("count", 3);
                store[0] = DataStore.findDataStore("restart-test");
            }
        });
        DataStore.flattenStores();

        SimulatorAppImpl restarted = new SimulatorAppImpl();
        DataStore recovered;
        while ((recovered = restarted.recoverDataStore()) != null
                && !recovered.getFullName().equals(store[0].getFullName())) {
        }
        assertNotNull(recovered);
        assertEquals(store[0].getRecordCount(), recovered.getRecordCount());
        for (int i = 0; i < recovered.getRecordCount(); i++) {
            assertTrue(Arrays.equals(store[0].getRecordData(i), recovered.getRecordData(i)));
        }
    }
}
