/*
 * Job 19: New game, No, then walking right through that level and fighting (fire also answers
 * its dialogue and quick-time event) reaches the level's end script (command 114): the upgrade
 * screen spends and refunds the point the fight earned, and OK saves and loads the next level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelEndTest {
    @Test
    public void walkToLevelEndAndUpgrade() throws Exception {
        GameDriver.startToMenu();
        GameDriver.startNewGame();
        assertEquals(14, CinematicPlayer.currentLevel);
        long end = System.currentTimeMillis() + 120000;
        Actor enemy = Actor.findById(2);
        // one hit beats the enemy, so the walk does not hang on how a fight goes
        enemy.health = 1;
        while (CinematicPlayer.curState == 14 && System.currentTimeMillis() < end) {
            // face the enemy while it stands
            if (enemy.health > 0 && enemy.x < CinematicPlayer.player.x) {
                GameDriver.press("LEFT");
            } else {
                GameDriver.hold("RIGHT", 300);
            }
            // fire also confirms the upgrade screen, so it is pressed only while playing
            if (CinematicPlayer.curState == 14) {
                GameDriver.press("SELECT");
            }
        }
        GameDriver.waitState(19, 1000);
        int points = CinematicPlayer.bonusPoints;
        assertTrue("the fight earned a point", points > 0);
        Thread.sleep(500);
        GameDriver.press("RIGHT");
        assertEquals("spent", points - 1, CinematicPlayer.bonusPoints);
        GameDriver.press("LEFT");
        assertEquals("refunded", points, CinematicPlayer.bonusPoints);
        GameDriver.press("SOFT1");
        GameDriver.waitState(4, 3000);
        assertEquals("saved baseline", Integer.valueOf(CinematicPlayer.bonusPoints), GameDriver.field("savedBonusPoints"));
        assertEquals("next level", 0, CinematicPlayer.currentLevel);
    }
}
