/*
 * Job 16's end-of-story awards: the last story level's end script (event 147) unlocks the award for
 * 15 comics and, with no upgrade bought, the no-upgrade award, and saves both in bytes 14-17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndAwardsTest {
    @Test
    public void lastStoryLevelEndUnlocksComicAndNoUpgradeAwards() throws Exception {
        GameDriver.startToMenu();
        // 15 comics held, no upgrade bought, every story level unlocked
        CinematicPlayer.comicMask = 0x7fff;
        CinematicPlayer.healthPoints = CinematicPlayer.energyPoints = CinematicPlayer.armorPoints = 0;
        CinematicPlayer.saveData[9] = 10;
        GameDriver.openMenuItem(45);
        GameDriver.waitState(7, 5000);
        Thread.sleep(800);
        // left from the first level wraps to the last unlocked one, the last story level
        GameDriver.press("LEFT");
        GameDriver.press("SOFT1");
        GameDriver.waitLoaded();
        assertEquals(12, CinematicPlayer.currentLevel);
        GameDriver.press("SELECT");
        GameDriver.waitState(14, 3000);
        Actor.findById(2).health = 1;
        long end = System.currentTimeMillis() + 60000;
        while (CinematicPlayer.curState == 14 && System.currentTimeMillis() < end) {
            GameDriver.hold("RIGHT", 300);
            GameDriver.press("SELECT");
        }
        int comics = 1 << (Integer) GameDriver.field("comicsAchievementId");
        int noUpgrade = 1 << (Integer) GameDriver.field("noUpgradeAchievementId");
        int mask = ((Integer) GameDriver.field("achievementMask")).intValue();
        assertTrue("15 comics award", (mask & comics) != 0);
        assertTrue("no-upgrade award", (mask & noUpgrade) != 0);
        assertEquals(mask, GameDriver.savedInt(14));
    }
}
