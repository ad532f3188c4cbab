/*
 * Job 11: back during play opens the pause menu (state 10); resume returns to play; the phone
 * pausing and resuming the MIDlet brings the pause menu; exit asks (No stays); quit to menu asks
 * and Yes returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenu() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playFirstLevel();

        GameDriver.press("SOFT2");
        GameDriver.waitState(10, 2000);
        Thread.sleep(800);
        assertEquals("resume first", 78, GameDriver.selectedItem());
        GameDriver.press("SELECT");
        GameDriver.waitState(14, 3000);

        GloftSPDN.instance.pauseApp();
        GloftSPDN.instance.startApp();
        GameDriver.waitState(10, 3000);
        Thread.sleep(800);
        GameDriver.press("SOFT2");
        GameDriver.waitState(14, 3000);

        GameDriver.press("SOFT2");
        GameDriver.waitState(10, 2000);
        Thread.sleep(800);
        GameDriver.openMenuItem(43);
        Thread.sleep(500);
        assertTrue("exit asks", (Boolean) GameDriver.field("popupOpen"));
        assertEquals(25, ((Integer) GameDriver.field("popupTextId")).intValue());
        GameDriver.press("SELECT");
        Thread.sleep(500);
        assertEquals("No stays", 10, CinematicPlayer.curState);
        assertTrue(!GameDriver.midletEnded());

        GameDriver.openMenuItem(31);
        Thread.sleep(500);
        assertEquals("quit asks", 80, ((Integer) GameDriver.field("popupTextId")).intValue());
        GameDriver.press("UP");
        GameDriver.press("SELECT");
        GameDriver.waitState(6, 15000);
    }
}
