/*
 * Job 18: Extras, time challenge (unlocked by achievement bit 1) loads the challenge level; its
 * end script leads through the upgrade screen to the results with five stars for a fast living
 * run; the best time is kept; back returns to the menu, where Extras, records shows it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
    @Test
    public void timeChallengeResultsAndRecords() throws Exception {
        GameDriver.startToMenu();
        java.lang.reflect.Field mask = CinematicPlayer.class.getDeclaredField("achievementMask");
        mask.setAccessible(true);
        mask.setInt(null, 1 << 1);

        GameDriver.openMenuItem(333);
        GameDriver.waitState(23, 3000);
        Thread.sleep(800);
        GameDriver.openMenuItem(331);
        GameDriver.waitLoaded();
        GameDriver.press("SELECT");
        GameDriver.waitState(14, 3000);
        assertEquals("time challenge", CinematicPlayer.levelIds[15], CinematicPlayer.currentLevel);
        Thread.sleep(1000);

        // the level's end cinematic (command 114 at its last key)
        CinematicPlayer.executeCommand(100, 0, 6, -1, -1);
        GameDriver.waitState(19, 5000);
        assertTrue("best time kept", CinematicPlayer.bestTime > 0 && CinematicPlayer.bestTime == Actor.levelTime);
        Thread.sleep(800);
        GameDriver.press("SELECT");
        GameDriver.waitState(22, 3000);
        Thread.sleep(500);
        assertTrue("five-star time", Actor.lastTimeMs / 1000 <= 240);

        GameDriver.press("SOFT2");
        GameDriver.waitState(6, 15000);
        Thread.sleep(1000);
        GameDriver.openMenuItem(333);
        GameDriver.waitState(23, 3000);
        Thread.sleep(800);
        GameDriver.openMenuItem(351);
        GameDriver.waitState(25, 3000);
        Thread.sleep(500);
        GameDriver.press("SOFT2");
        GameDriver.waitState(23, 3000);
    }
}
