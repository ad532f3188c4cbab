/*
 * Job 9: cinematics of the level. A background cinematic's transition command takes effect; a
 * regular cinematic runs its track (its dialogue line, then the last key) and play resumes at its
 * end; a skippable one shows the skip label and the left soft key ends it early. A kind-3 track's
 * key runs its commands: a temp value is set and read back, a missing actor is passed over, and
 * the preset-4 transition in plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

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
        assertTrue((Boolean) GameDriver.field("cinematicSkippable"));
        Thread.sleep(800);
        GameDriver.press("SELECT");
        GameDriver.waitPhase(2, 3000);
        start = System.currentTimeMillis();
        GameDriver.press("SOFT1");
        GameDriver.waitPhase(0, 1500);
        assertTrue("skipped", System.currentTimeMillis() - start < 2000);

        // cinematic 9: one kind-3 track (actor id 1), one key at tick 0 with commands 119 (temp 3
        // = 7), 104 (source 5, temp 3), 112 (source 5, temp 3 into saved byte 39), 126 (actor 999)
        // and 121 (transition in, preset 4)
        byte[] data = { 1, 9, 0, 1, 3, 0, 1, 0, 1, 0, 0, 0, 5,
            66, 2, 0, 7, 0, 3, 0,
            63, 104, 0, 5, 0, 3, 0, 0, 0,
            63, 112, 0, 5, 0, 3, 0, 39, 0,
            63, 126, 0, (byte) 999, 3, 1, 0, 0, 0,
            67, 0, 0, 4, 0 };
        Method load = CinematicPlayer.class.getDeclaredMethod("loadCinematics", byte[].class);
        load.setAccessible(true);
        load.invoke(null, (Object) data);
        CinematicPlayer.executeCommand(100, 1, 9, -1, -1);
        end = System.currentTimeMillis() + 1000;
        while (((Integer) GameDriver.field("effectType")).intValue() != 12 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("transition in, preset 4", 12, ((Integer) GameDriver.field("effectType")).intValue());
        assertEquals("temp value as operand", 7, ((Integer) GameDriver.field("conditionLeft")).intValue());
        assertEquals("temp value into save data", 7, CinematicPlayer.saveData[39]);
    }
}
