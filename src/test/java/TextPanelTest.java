/*
 * Lays out a long sentence plus a newline in a TextPanel on a 240 by 320 area, then checks each
 * line against 124 pixels of the small system font and that the words survive in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPanelTest {

    @BeforeClass
    public static void setUp() {
        FontDevice.install();
    }

    @Test
    public void layoutWrapsTextTo124PixelLines() {
        String text = "the quick brown fox jumps over the lazy dog and keeps on running far away\nend";
        TextPanel panel = new TextPanel();
        panel.layout(null, new Sprite(), text, 0, 0, 240, 320);

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < panel.textLines.length; i++) {
            String line = panel.textLines[i];
            assertTrue(line, font.stringWidth(line) <= 124);
            words.append(i == 0 ? "" : " ").append(line);
        }
        assertTrue(panel.textLines.length > 2);
        assertEquals("end", panel.textLines[panel.textLines.length - 1]);
        // Joining with single spaces rebuilds the text only if breaks fall at spaces and the
        // newline.
        assertEquals(text.replace('\n', ' '), words.toString());
    }
}
