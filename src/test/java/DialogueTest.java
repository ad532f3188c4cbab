/*
 * Job 8: a script line (command 111 without a speaker) opens the text box with string 400;
 * fire closes it and play goes on.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DialogueTest {
    @Test
    public void lineShowsAndFireCloses() throws Exception {
        GameDriver.startToMenu();
        GameDriver.playFirstLevel();
        assertEquals(0, CinematicPlayer.phase);

        CinematicPlayer.executeCommand(111, 0, 0, 0, -1);
        GameDriver.waitPhase(1, 1000);
        assertEquals(GameCanvas.getText(400), CinematicPlayer.dialogText);
        Thread.sleep(1000);
        GameDriver.press("SELECT");
        GameDriver.waitPhase(0, 3000);
    }
}
