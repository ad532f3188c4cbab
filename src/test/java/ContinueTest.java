/*
 * Job 4: once progress is saved, the main menu shows Continue, which opens the stage card of the
 * furthest level reached.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueLoadsFurthestLevel() throws Exception {
        GameDriver.startToMenu();
        // progress as if level 3 had been reached; the menu is rebuilt when it is entered again
        CinematicPlayer.saveData[9] = 3;
        CinematicPlayer.saveGameData();
        GameDriver.openMenuItem(41);
        GameDriver.waitState(15, 5000);
        GameDriver.press("SOFT2");
        GameDriver.waitState(6, 5000);
        Thread.sleep(1000);

        GameDriver.openMenuItem(77);
        GameDriver.waitState(4, 5000);
        assertEquals("stage card", 1, CinematicPlayer.loadingType);
        assertEquals(CinematicPlayer.levelIds[3], CinematicPlayer.currentLevel);
    }
}
