/*
 * Job 5: level select walks the unlocked levels with left/right, back returns to the menu, and OK
 * opens the stage card of the shown level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    @Test
    public void walkLevelsAndLoadOne() throws Exception {
        GameDriver.startToMenu();
        // three levels unlocked
        CinematicPlayer.saveData[9] = 2;
        GameDriver.openMenuItem(45);
        GameDriver.waitState(7, 5000);
        Thread.sleep(800);
        assertEquals(0, index());
        GameDriver.press("RIGHT");
        GameDriver.press("RIGHT");
        assertEquals(2, index());
        GameDriver.press("RIGHT");
        assertEquals("wraps after the last unlocked level", 0, index());
        GameDriver.press("LEFT");
        assertEquals(2, index());

        GameDriver.press("SOFT2");
        GameDriver.waitState(6, 5000);
        Thread.sleep(1000);
        GameDriver.openMenuItem(45);
        GameDriver.waitState(7, 5000);
        Thread.sleep(800);
        GameDriver.press("RIGHT");
        GameDriver.press("SOFT1");
        GameDriver.waitState(4, 5000);
        assertEquals("stage card", 1, CinematicPlayer.loadingType);
        assertEquals(CinematicPlayer.levelIds[1], CinematicPlayer.currentLevel);
    }

    static int index() throws Exception {
        return ((Integer) GameDriver.field("currentIndex")).intValue();
    }
}
