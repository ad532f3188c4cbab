/*
 * Job 3: New game over saved progress asks to overwrite it; Yes wipes and saves the progress, then
 * the tutorial question's No leads to the stage card of the first story level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameResetsProgressAndAnswerNoLoadsFirstLevel() throws Exception {
        GameDriver.startToMenu();
        // progress as if level 3 had been reached
        CinematicPlayer.saveData[9] = 3;
        CinematicPlayer.saveGameData();
        assertEquals(3, GameCanvas.readRecord("Spidey4")[9]);

        GameDriver.openMenuItem(33);
        waitTextId(71);
        // the highlight starts on No; up moves it to Yes
        GameDriver.press("UP");
        GameDriver.press("SELECT");
        waitTextId(383);
        assertEquals("saved progress reset", 0, GameCanvas.readRecord("Spidey4")[9]);
        assertEquals("saved lives", 3, GameCanvas.readRecord("Spidey4")[36]);

        GameDriver.press("SELECT");
        GameDriver.waitState(4, 5000);
        assertEquals("stage card", 1, CinematicPlayer.loadingType);
        assertEquals(CinematicPlayer.levelIds[12], CinematicPlayer.currentLevel);
    }

    /** Waits until the open dialog shows text id and can take an answer. */
    static void waitTextId(int id) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while ((((Integer) GameDriver.field("popupTextId")).intValue() != id
                || !((Boolean) GameDriver.field("popupOpen")).booleanValue())
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("dialog", id, ((Integer) GameDriver.field("popupTextId")).intValue());
        // the box opens with an animation before it takes keys
        Thread.sleep(800);
    }
}
