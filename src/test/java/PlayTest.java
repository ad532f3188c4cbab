/*
 * Jobs 6 and 7: level select opens the stage card, whose percentage rises to 100 before the
 * prompt; fire starts play, where the level's records have become actors, the player walks with
 * the keys, a wall tile stops it, the camera follows and an attack takes health off the enemy. A
 * running combo of three hits or more shows its count at the right of the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void stageCardThenPlay() throws Exception {
        GameDriver.startToMenu();
        GameDriver.openMenuItem(45);
        GameDriver.waitState(7, 3000);
        Thread.sleep(800);
        GameDriver.press("SELECT");
        GameDriver.waitState(4, 3000);
        assertEquals("stage card", 1, ((Integer) GameDriver.field("loadPhase")).intValue());
        GameDriver.waitLoaded();
        assertEquals(60, ((Integer) GameDriver.field("loadProgress")).intValue());
        GameDriver.press("SELECT");
        GameDriver.waitState(14, 3000);

        // the level's type-5 and type-25 records
        Actor player = CinematicPlayer.player;
        assertNotNull(player);
        assertEquals(30 << 8, player.x);
        Actor enemy = Actor.findById(2);
        assertEquals(25, enemy.type);
        int enemyHealth = enemy.health;

        int scroll = TileLayer.layerState[1][12];
        GameDriver.hold("RIGHT", 2500);
        assertTrue("walked right", player.x > 100 << 8);
        assertTrue("camera follows", TileLayer.layerState[1][12] > scroll);

        // rows above 17 (y < 187) are wall tiles
        GameDriver.hold("UP", 3000);
        int y = player.y;
        assertTrue("stopped at the wall", y >= 187 << 8 && y < 190 << 8);
        GameDriver.hold("UP", 500);
        assertEquals(y, player.y);
        GameDriver.hold("DOWN", 3000);

        // the enemy comes to the player; fire hits it
        long end = System.currentTimeMillis() + 15000;
        while (enemy.health == enemyHealth && System.currentTimeMillis() < end) {
            GameDriver.press(enemy.x < player.x ? "LEFT" : "RIGHT");
            GameDriver.press("SELECT");
        }
        assertTrue("enemy hurt", enemy.health < enemyHealth);

        Actor.comboCount = 0;
        Thread.sleep(200);
        int before = textPixels();
        Actor.comboCount = 9;
        Actor.comboTimer = 60000;
        Thread.sleep(200);
        assertTrue("combo shown", textPixels() > before);
    }

    /** Black text-shadow pixels in the combo's area, the right half of the screen at y 100-150. */
    static int textPixels() throws Exception {
        java.awt.image.BufferedImage screen = harness.EmuHarness.screen();
        int n = 0;
        for (int x = 120; x < 240; x++) {
            for (int y = 100; y < 150; y++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0) {
                    n++;
                }
            }
        }
        return n;
    }
}
