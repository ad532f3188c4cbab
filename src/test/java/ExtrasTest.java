/*
 * Job 15: the extras list from the main menu shows its locked entries greyed, a locked entry does
 * not open, the awards entry opens the achievements list with its percentage, and the tutorial
 * entry starts its level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import harness.EmuHarness;

public class ExtrasTest {
    @Test
    public void extrasGreysLockedEntriesAndOpensUnlockedOnes() throws Exception {
        GameDriver.startToMenu();
        GameDriver.openMenuItem(333);
        GameDriver.waitState(23, 5000);
        Thread.sleep(1000);

        // comics, time trial and score trial are locked on a fresh start and drawn in grey
        BufferedImage screen = EmuHarness.screen();
        int grey = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if ((screen.getRGB(x, y) & 0xFFFFFF) == 0x808080) {
                    grey++;
                }
            }
        }
        assertTrue("greyed labels drawn", grey > 0);

        GameDriver.openMenuItem(47);
        Thread.sleep(1000);
        assertEquals("a locked entry stays in extras", 23, CinematicPlayer.curState);

        GameDriver.openMenuItem(46);
        GameDriver.waitState(13, 5000);
        assertEquals("nothing unlocked yet", 0, ((Integer) GameDriver.field("unlockedCount")).intValue());
        assertEquals("achievements counted", 14, ((Integer) GameDriver.field("achievementCount")).intValue());
        Thread.sleep(1000);
        GameDriver.press("SOFT2");
        GameDriver.waitState(23, 5000);
        Thread.sleep(1000);

        GameDriver.openMenuItem(334);
        GameDriver.waitState(4, 5000);
    }
}
