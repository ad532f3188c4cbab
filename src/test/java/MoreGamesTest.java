/*
 * Job 21: the main menu's more-games item saves, shows the stand-in's plain screen (state 27),
 * and a key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import harness.EmuHarness;

public class MoreGamesTest {
    @Test
    public void moreGamesShowsPlainScreenAndKeyReturns() throws Exception {
        GameDriver.startToMenu();
        GameDriver.openMenuItem(49);
        GameDriver.waitState(27, 5000);
        assertTrue("saved before leaving the menu", GameCanvas.readRecord("Spidey4") != null);
        Thread.sleep(500);
        assertEquals("plain black screen", 0, EmuHarness.screen().getRGB(5, 5) & 0xFFFFFF);
        GameDriver.press("SOFT2");
        GameDriver.waitState(6, 5000);
    }
}
