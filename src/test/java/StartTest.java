/*
 * Job 1 and 2: the MIDlet starts through boot, splash, legal text and loading to the title and the
 * main menu, whose highlight moves with up/down and wraps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesMenuAndHighlightWraps() throws Exception {
        GameDriver.startToMenu();
        int first = GameDriver.selectedItem();
        GameDriver.press("DOWN");
        int second = GameDriver.selectedItem();
        assertTrue(second != first);
        GameDriver.press("UP");
        assertEquals(first, GameDriver.selectedItem());
        GameDriver.press("UP");
        assertTrue("wrapped to the last item", GameDriver.selectedItem() != first);
        GameDriver.press("DOWN");
        assertEquals(first, GameDriver.selectedItem());
    }
}
