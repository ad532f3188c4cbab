/*
 * Job 22: exit in the main menu asks, and Yes ends the MIDlet; the phone pausing and resuming
 * the MIDlet brings the game back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void pauseResumeThenExitAsksAndEnds() throws Exception {
        GameDriver.startToMenu();
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        int before = GameDriver.selectedItem();
        GameDriver.press("DOWN");
        assertTrue("the menu answers keys after a resume", GameDriver.selectedItem() != before);

        GameDriver.openMenuItem(43);
        assertTrue("exit asks first", ((Boolean) GameDriver.field("popupOpen")).booleanValue());
        assertEquals(25, ((Integer) GameDriver.field("popupTextId")).intValue());
        assertFalse(GameDriver.midletEnded());
        GameDriver.press("UP");
        GameDriver.press("SELECT");
        Thread.sleep(1000);
        assertTrue("Yes ends the MIDlet", GameDriver.midletEnded());
    }
}
