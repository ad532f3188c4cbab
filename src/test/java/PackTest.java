/*
 * Reads the small test pack src/test/resources/tpack through GameCanvas's pack and text API:
 * whole entries, their type from the first bytes, and text lines as string ids.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PackTest {
    @Test
    public void entriesAreReadWholeAndTypedByTheirFirstBytes() {
        GameCanvas.openPack("/tpack");
        int[] types = {0, 1, 2, 3};
        for (int i = 0; i < types.length; i++) {
            GameCanvas.readPackEntry(i);
            assertEquals("entry " + i, types[i], GameCanvas.entryType);
        }
        assertArrayEquals("abc\r\nd\n".getBytes(), GameCanvas.readPackEntry(3));
        assertEquals(12, GameCanvas.readPackEntry(0).length);
        assertEquals(0, GameCanvas.readPackEntry(4).length);
        assertEquals(3, GameCanvas.entryType);
        GameCanvas.closePack();
    }

    @Test
    public void textRangePutsTheLevelEntryAt400() {
        GameCanvas.loadTextRange("/tpack", 3, 3);
        assertEquals("abc", GameCanvas.getText(0));
        assertEquals("d", GameCanvas.getText(1));
        assertEquals("", GameCanvas.getText(2));
        assertEquals("d", GameCanvas.getText(401));
        assertEquals("", GameCanvas.getText(402));
    }
}
