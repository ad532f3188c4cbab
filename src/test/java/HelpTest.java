/*
 * Job 13: Help from the main menu shows ten pages that left/right flip with wrap-around; back
 * returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void pagesFlipAndBackReturns() throws Exception {
        GameDriver.startToMenu();
        GameDriver.openMenuItem(39);
        GameDriver.waitState(24, 5000);
        Thread.sleep(800);
        assertEquals(0, page());
        GameDriver.press("RIGHT");
        assertEquals(1, page());
        GameDriver.press("LEFT");
        GameDriver.press("LEFT");
        assertEquals("wraps to the tenth page", 9, page());
        GameDriver.press("SOFT2");
        GameDriver.waitState(6, 5000);
    }

    static int page() throws Exception {
        return ((Integer) GameDriver.field("tipPage")).intValue();
    }
}
