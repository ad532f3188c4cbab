/*
 * Job 17: once a comic is collected, extras opens the comics list, which holds only the unlocked
 * comics and their share of the 28; back returns to extras.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComicsTest {
    @Test
    public void comicsListShowsCollectedComics() throws Exception {
        GameDriver.startToMenu();
        // the fourth comic collected (its bit in the collected-comics mask)
        CinematicPlayer.comicMask = 1 << 3;
        GameDriver.openMenuItem(333);
        GameDriver.waitState(23, 5000);
        Thread.sleep(1000);
        GameDriver.openMenuItem(47);
        GameDriver.waitState(21, 5000);
        Thread.sleep(1000);
        assertEquals(1, ((Integer) GameDriver.field("comicCount")).intValue());
        assertEquals("the collected comic is highlighted", 221, GameDriver.selectedItem());
        int[] items = (int[]) GameDriver.field("menuItems");
        int shown = 0;
        for (int i = 0; i < ((Integer) GameDriver.field("menuItemCount")).intValue(); i++) {
            if (items[i] >= 0) {
                shown++;
            }
        }
        assertEquals("only the unlocked comic is listed", 1, shown);
        GameDriver.press("SOFT2");
        GameDriver.waitState(23, 5000);
    }
}
