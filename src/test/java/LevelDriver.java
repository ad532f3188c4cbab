/*
 * Test helper for the in-play jobs: starts a level (from level select, or the first story level
 * through New game) and waits for play, and waits for a gameplay phase.
 */
import static org.junit.Assert.assertEquals;

public class LevelDriver {
    /** From the main menu: level select, the first level's stage card, fire, play (state 14). */
    public static void startLevel() throws Exception {
        GameDriver.openMenuItem(45);
        GameDriver.waitState(7, 3000);
        Thread.sleep(800);
        GameDriver.press("SELECT");
        waitLoaded();
        GameDriver.press("SELECT");
        GameDriver.waitState(14, 3000);
        Thread.sleep(500);
    }

    /** From the main menu: New game, No to the question, the first story level, play (state 14). */
    public static void startNewGame() throws Exception {
        GameDriver.openMenuItem(33);
        Thread.sleep(800);
        GameDriver.press("SELECT");
        waitLoaded();
        GameDriver.press("SELECT");
        GameDriver.waitState(14, 3000);
        Thread.sleep(500);
    }

    /** Waits until the loading screen has finished loading. */
    public static void waitLoaded() throws Exception {
        GameDriver.waitState(4, 5000);
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) GameDriver.field("loadFinished")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /** Waits until the gameplay phase is phase, failing after timeoutMs. */
    public static void waitPhase(int phase, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (CinematicPlayer.phase != phase && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("phase", phase, CinematicPlayer.phase);
    }
}
