/*
 * Job 24, main-menu part: the digit sequences typed on the main menu take effect and show their
 * messages: 287833 opens all levels in level select (72), 62442 sets its flag (73) and 266427
 * unlocks all comics (74).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuCheatTest {
    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            GameDriver.press(digits.substring(i, i + 1));
        }
    }

    private static void assertMessageAndClose(int textId) throws Exception {
        assertEquals(GameCanvas.getText(textId), GameDriver.field("popupFullText"));
        GameDriver.press("SOFT1");
        Thread.sleep(1000);
    }

    @Test
    public void menuCheatsTakeEffectWithTheirMessages() throws Exception {
        GameDriver.startToMenu();

        type("62442");
        assertTrue(CinematicPlayer.cheatTriggered1);
        assertMessageAndClose(73);

        type("266427");
        assertEquals(0x00FFFFFF, CinematicPlayer.comicMask);
        assertMessageAndClose(74);

        type("287833");
        assertTrue(((Boolean) GameDriver.field("allLevelsUnlocked")).booleanValue());
        assertMessageAndClose(72);
        GameDriver.openMenuItem(45);
        GameDriver.waitState(7, 5000);
        assertEquals("all levels listed", 17, ((Integer) GameDriver.field("menuItemCount")).intValue());
    }
}
