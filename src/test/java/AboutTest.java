/*
 * Job 14: About scrolls the credits with the MIDlet version; holding up scrolls back, down speeds
 * up, fire stops, and back returns to the main menu. The version text's formatter keeps a '%'
 * too near the end of its pattern as text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
    @Test
    public void creditsScrollAndBackReturns() throws Exception {
        GameDriver.startToMenu();
        GameDriver.openMenuItem(41);
        GameDriver.waitState(15, 5000);
        String version = GameCanvas.midlet.getAppProperty("MIDlet-Version");
        assertNotNull("MIDlet-Version (needs the JAD)", version);
        assertTrue(CinematicPlayer.messageText.indexOf(version) >= 0);
        assertTrue(CinematicPlayer.messageText.indexOf(GameCanvas.getText(28)) >= 0);
        assertEquals("v%s", CinematicPlayer.formatPattern("v%s", new String[] { version }));

        int start = scroll();
        Thread.sleep(1500);
        int before = scroll();
        assertTrue("scrolls up", before < start);
        GameDriver.hold("UP", 1000);
        int after = scroll();
        assertTrue("up scrolls back", after > before);
        before = after;
        GameDriver.hold("DOWN", 1000);
        after = scroll();
        assertTrue("down scrolls fast", before - after > 10000);
        before = after;
        GameDriver.hold("SELECT", 1000);
        after = scroll();
        assertTrue("fire stops", before - after < 2500);

        GameDriver.press("SOFT2");
        GameDriver.waitState(6, 5000);
    }

    /** Text position in 1/256 pixels. */
    static int scroll() throws Exception {
        return ((Integer) GameDriver.field("loadProgress")).intValue();
    }
}
