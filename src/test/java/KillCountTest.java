/*
 * Job 16's kill awards: defeating an enemy raises the kill total, and the kill that reaches the
 * first threshold (100) unlocks its award through the game's per-frame checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class KillCountTest {
    @Test
    public void defeatingAnEnemyCountsTowardTheKillAward() throws Exception {
        GameDriver.startToMenu();
        GameDriver.startNewGame();
        // as if 99 enemies had been beaten before
        CinematicPlayer.killCount = 99;
        Actor enemy = Actor.findById(2);
        enemy.health = 1;
        long end = System.currentTimeMillis() + 30000;
        while ((((Integer) GameDriver.field("achievementMask")).intValue() & 1) == 0
                && System.currentTimeMillis() < end) {
            if (enemy.health > 0) {
                GameDriver.press(enemy.x < CinematicPlayer.player.x ? "LEFT" : "RIGHT");
            }
            // fire hits the enemy, then answers the dialogue its defeat starts
            GameDriver.press("SELECT");
        }
        assertEquals(100, CinematicPlayer.killCount);
        assertTrue("kill award", (((Integer) GameDriver.field("achievementMask")).intValue() & 1) != 0);
    }
}
