/*
 * Job 24, in play: 76937 then 2 sets gauge target 2000 and armor 200; 663448 toggles debug mode;
 * 232848 ends the first story level through command 114 (to the upgrade screen).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * type presses each character of digits as its own key, in order, through GameDriver.press, so the
 * game sees one key per digit.
 */
public class PlayCheatTest {
    private static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            GameDriver.press(digits.substring(i, i + 1));
        }
    }

    @Test
    public void cheatsInPlay() throws Exception {
        GameDriver.startToMenu();
        GameDriver.startNewGame();
        // The new game must start at the thirteenth entry of levelIds, which the next-level lookup
        // below relies on.
        assertEquals(CinematicPlayer.levelIds[12], CinematicPlayer.currentLevel);

        type("769372");
        // The gauge target and armor are read right after the last digit, with no wait between.
        assertEquals(2000, Actor.gaugeTarget);
        assertEquals(200, CinematicPlayer.armorPoints);

        // Comparing with the value read before typing lets this hold whichever mode was on.
        boolean debug = Actor.debugMode;
        type("663448");
        assertEquals(!debug, Actor.debugMode);

        // The level before the cheat is kept so the expected level is the entry after it in
        // levelIds.
        int action = CinematicPlayer.currentLevel;
        type("232848");
        GameDriver.waitState(19, 3000);
        int next = CinematicPlayer.levelIds[CinematicPlayer.indexOfLevel(action) + 1];
        assertEquals("next level", next, CinematicPlayer.currentLevel);
        assertTrue(CinematicPlayer.currentLevel != action);
    }
}
