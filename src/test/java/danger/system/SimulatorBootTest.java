package danger.system;

import danger.app.Registrar;
import danger.app.SystemAppFixture;
import danger.ui.SimScreen;

import java.awt.image.BufferedImage;

import junit.framework.TestCase;

/**
 * Boots the system as Simulator.main does, without a window: the system app runs and the title
 * bar is painted across the top of the screen.
 */
public class SimulatorBootTest extends TestCase
{
    public void testBootRunsSystemAppAndPaintsTitleBar() throws Exception {
        SystemAppFixture.boot();

        assertNotNull(SysApp.sSysApp);
        assertTrue(Registrar.getSysAppBundle().containsApp(SysApp.sSysApp));

        // the window manager paints on its own threads; wait for the title bar's row
        int painted = 0;
        // At most 100 polls of 100 ms, about 10 s, until at least half of the screen's width is
        // painted.
        for (int i = 0; i < 100 && painted < SimScreen.WIDTH / 2; i++) {
            Thread.sleep(100);
            BufferedImage screen = SimScreen.getScreenImage();
            // Recounted on every poll, because the image is read anew.
            painted = 0;
            for (int x = 0; x < SimScreen.WIDTH; x++) {
                // Alpha is masked off. Any pixel in row 10 that is not pure white counts as
                // painted.
                if ((screen.getRGB(x, 10) & 0xffffff) != 0xffffff) {
                    painted++;
                }
            }
        }
        assertTrue("title bar row has " + painted + " painted pixels", painted >= SimScreen.WIDTH / 2);
    }
}
