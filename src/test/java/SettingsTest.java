/*
 * Job 12: main-menu settings turn sound off and the second option on, both kept in the saved
 * record; the data reset asks, then clears the kill count and confirms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void togglesAreSavedAndResetConfirms() throws Exception {
        GameDriver.startToMenu();
        GameDriver.openMenuItem(38);
        settled(8);

        GameDriver.openMenuItem(14);
        settled(9);
        GameDriver.openMenuItem(20);
        settled(8);
        assertEquals("sound off", 0, CinematicPlayer.saveData[1]);
        assertEquals("sound off saved", 0, GameCanvas.readRecord("Spidey4")[1]);

        GameDriver.openMenuItem(68);
        settled(9);
        GameDriver.openMenuItem(19);
        settled(8);
        assertEquals("option on", 1, CinematicPlayer.saveData[4]);
        assertEquals("option on saved", 1, GameCanvas.readRecord("Spidey4")[4]);

        CinematicPlayer.killCount = 5;
        GameDriver.openMenuItem(66);
        NewGameTest.waitTextId(69);
        GameDriver.press("UP");
        GameDriver.press("SELECT");
        long end = System.currentTimeMillis() + 5000;
        while (!GameCanvas.getText(70).equals(CinematicPlayer.messageText) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("confirmation", GameCanvas.getText(70), CinematicPlayer.messageText);
        assertTrue(((Boolean) GameDriver.field("popupOpen")).booleanValue());
        assertEquals("kill count cleared", 0, CinematicPlayer.killCount);
    }

    /** Waits for state and for its menu to open. */
    static void settled(int state) throws Exception {
        GameDriver.waitState(state, 5000);
        Thread.sleep(800);
    }
}
