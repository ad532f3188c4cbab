/*
 * Job 20: the player losing all health on the last life reaches the game-over screen (20); OK
 * retries the level through its stage card with full health and three lives, back returns to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void deathRetryAndBack() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playFirstLevel();
        die();
        GameDriver.press("SOFT1");
        GameDriver.waitState(4, 3000);
        GameDriver.waitLoaded();
        GameDriver.press("SELECT");
        GameDriver.waitState(14, 3000);
        Thread.sleep(300);
        assertEquals(3, Actor.lives);
        assertEquals(CinematicPlayer.player.maxHp, CinematicPlayer.player.health);

        die();
        GameDriver.press("SOFT2");
        GameDriver.waitState(6, 10000);
    }

    /** The last life: script command 137 (damage) with its instant-death form. */
    private static void die() throws Exception {
        Actor.lives = 1;
        CinematicPlayer.executeCommand(137, 999, 2, -1, -1);
        GameDriver.waitState(20, 3000);
    }
}
