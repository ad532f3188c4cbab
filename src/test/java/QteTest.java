/*
 * Job 10: cinematic 3 opens the quick-time prompt for digit 5 (command 127) and closes it at its
 * last key (command 128): pressing 5 succeeds and cinematic 4 runs (line 401); no press fails and
 * cinematic 5 runs (line 402).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QteTest {
    @Test
    public void rightDigitSucceedsElseFails() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playFirstLevel();

        // The same call runs again below, so both the success branch and the failure branch start
        // from a freshly opened prompt.
        CinematicPlayer.executeCommand(100, 0, 3, -1, -1);
        // Waiting for phase 2 and then sleeping gives the prompt time to open before its fields
        // and the player's lock are read.
        GameDriver.waitPhase(2, 1000);
        Thread.sleep(300);
        assertTrue("prompt open", CinematicPlayer.qteActive);
        assertEquals(5, CinematicPlayer.qteKeyIndex);
        assertTrue(CinematicPlayer.player.locked);
        // The prompt closes inside this press, so qteActive and qtePassed are read at once,
        // without waiting.
        GameDriver.press("5");
        assertFalse("prompt closed", CinematicPlayer.qteActive);
        assertTrue("succeeded", CinematicPlayer.qtePassed);
        GameDriver.waitPhase(1, 5000);
        assertEquals("success cinematic", GameCanvas.getText(401), CinematicPlayer.dialogText);
        assertFalse(CinematicPlayer.player.locked);
        Thread.sleep(800);
        // SELECT moves past the success text, and phase 0 marks the cinematic's end, so the second
        // run starts clean.
        GameDriver.press("SELECT");
        GameDriver.waitPhase(0, 5000);

        CinematicPlayer.executeCommand(100, 0, 3, -1, -1);
        GameDriver.waitPhase(2, 1000);
        Thread.sleep(300);
        assertTrue(CinematicPlayer.qteActive);
        // 4 is not the prompt's digit, so it changes nothing and the failure text comes later
        // without another key.
        GameDriver.press("4");
        assertTrue("wrong digit leaves it open", CinematicPlayer.qteActive);
        GameDriver.waitPhase(1, 5000);
        assertEquals("failure cinematic", GameCanvas.getText(402), CinematicPlayer.dialogText);
    }
}
