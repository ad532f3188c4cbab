/*
 * Job 16: during play, a combo that reaches the first threshold unlocks its achievement through
 * the game's per-frame checks: the banner slides in with the award's name, and the achievement
 * mask is saved in bytes 14-17 of the record. With every banner slot busy, kill awards still
 * unlock, and their reward is passed over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AchievementTest {
    @Test
    public void comboUnlockShowsBannerAndIsSaved() throws Exception {
        GameDriver.startToMenu();
        GameDriver.startNewGame();

        int id = ((Integer) GameDriver.field("comboBaseId")).intValue();
        // as if the player had chained the first threshold's hits
        Actor.comboCount = 25;
        long end = System.currentTimeMillis() + 3000;
        while ((((Integer) GameDriver.field("achievementMask")).intValue() & 1 << id) == 0
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        int mask = ((Integer) GameDriver.field("achievementMask")).intValue();
        assertTrue("unlocked", (mask & 1 << id) != 0);

        int[] slotIds = (int[]) GameDriver.field("slotIds");
        int[] slotStates = (int[]) GameDriver.field("slotStates");
        int slot = 0;
        while (slot < 5 && slotIds[slot] != id) {
            slot++;
        }
        assertTrue("banner slot", slot < 5);
        assertTrue("banner sliding in or held", slotStates[slot] == 0 || slotStates[slot] == 1);
        assertEquals(GameCanvas.getText(183), ((String[]) GameDriver.field("hudValues"))[slot]);
        assertEquals(GameCanvas.getText(188), ((String[]) GameDriver.field("hudLabels"))[slot]);

        assertEquals(mask, GameDriver.savedInt(14));

        // all five banners busy: 200 kills unlock award 1 (whose reward finds no slot), then award 0
        for (int i = 0; i < 5; i++) {
            slotStates[i] = 1;
        }
        CinematicPlayer.killCount = 200;
        end = System.currentTimeMillis() + 3000;
        while ((((Integer) GameDriver.field("achievementMask")).intValue() & 3) != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("both kill awards", 3, ((Integer) GameDriver.field("achievementMask")).intValue() & 3);
    }
}
