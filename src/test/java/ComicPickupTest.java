/*
 * Job 17's source: walking over each of a story level's two comics collects it (its bit in the
 * collected-comics mask), shows the numbered comic banner, saves the mask in bytes 10-13 and takes
 * the comic away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComicPickupTest {
    @Test
    public void walkingOverComicCollectsAndSavesIt() throws Exception {
        GameDriver.startToMenu();
        GameDriver.startNewGame();
        // the first story level's comic is number 12, a little right of the player
        int n = Actor.findById(3).params[0];
        assertEquals(12, n);
        assertEquals("the level's second comic", n + 14, Actor.findById(4).params[0]);
        GameDriver.hold("RIGHT", 1500);
        assertTrue("collected", (CinematicPlayer.comicMask & 1 << n) != 0);
        assertNull("taken away", Actor.findById(3));

        int[] slotIds = (int[]) GameDriver.field("slotIds");
        int slot = 0;
        while (slot < 5 && slotIds[slot] != CinematicPlayer.rewardBaseId + n) {
            slot++;
        }
        assertTrue("banner slot", slot < 5);
        assertEquals(GameCanvas.getText(216), ((String[]) GameDriver.field("hudValues"))[slot]);
        assertEquals(GameCanvas.getText(217) + " " + (n + 1), ((String[]) GameDriver.field("hudLabels"))[slot]);

        GameDriver.hold("RIGHT", 1500);
        assertTrue("second collected", (CinematicPlayer.comicMask & 1 << n + 14) != 0);
        assertNull(Actor.findById(4));

        assertEquals(CinematicPlayer.comicMask, GameDriver.savedInt(10));
    }
}
