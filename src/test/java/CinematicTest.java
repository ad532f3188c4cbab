/*
 * Job 9: cinematics of the level. A background cinematic's transition command takes effect; a
 * regular cinematic runs its track (its dialogue line, then the last key) and play resumes at its
 * end; a skippable one shows the skip label and the left soft key ends it early.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CinematicTest {
    @Test
    public void tracksRunAndSkippableSkips() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playFirstLevel();

        // cinematic 1: background, command 121 (transition out, preset 1)
        CinematicPlayer.executeCommand(100, 1, 1, -1, -1);
        long end = System.currentTimeMillis() + 1000;
        while (((Integer) GameDriver.field("effectType")).intValue() != 4 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("transition out, preset 1", 4, ((Integer) GameDriver.field("effectType")).intValue());
        assertEquals("play goes on", 0, CinematicPlayer.phase);

        // cinematic 2, regular: the key at tick 0 opens the line, the last key is at tick 75
        long start = System.currentTimeMillis();
        CinematicPlayer.executeCommand(100, 0, 2, -1, -1);
        GameDriver.waitPhase(1, 2000);
        assertEquals(GameCanvas.getText(400), CinematicPlayer.dialogText);
        Thread.sleep(800);
        GameDriver.press("SELECT");
        GameDriver.waitPhase(2, 3000);
        GameDriver.waitPhase(0, 10000);
        assertTrue("ran to its last key", System.currentTimeMillis() - start > 75 * 66);

        // cinematic 2, skippable: left soft key ends it at once
        CinematicPlayer.executeCommand(100, 1000, 2, -1, -1);
        GameDriver.waitPhase(1, 2000);
        assertTrue((Boolean) GameDriver.field("trackPaused"));
        Thread.sleep(800);
        GameDriver.press("SELECT");
        GameDriver.waitPhase(2, 3000);
        start = System.currentTimeMillis();
        GameDriver.press("SOFT1");
        GameDriver.waitPhase(0, 1500);
        assertTrue("skipped", System.currentTimeMillis() - start < 2000);
    }
}
