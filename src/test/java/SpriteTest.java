/*
 * Checks Sprite's line splitting, wrapping and measuring against widths from the small system font
 * that FontDevice installs, so each expected value follows whatever that font measures.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {

    private static Font font;

    @BeforeClass
    public static void setUp() {
        FontDevice.install();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    @Test
    public void splitTextBreaksAtTheLastSpaceThatFits() {
        String s = "abc def ghi";
        short[] lines = new Sprite().splitText(s, font.stringWidth("abc def"));
        // The array starts with the line count, then gives each line's end index and pixel width:
        // two lines, ending at 7 and 11.
        assertArrayEquals(new short[] { 2, 7, (short) font.stringWidth("abc def"),
                11, (short) font.stringWidth("ghi") }, lines);
    }

    @Test
    public void splitTextGivesABlankLineForADoubleNewline() {
        // The blank line ends on the second '\n', as CinematicPlayer.10's page copy expects.
        short[] lines = new Sprite().splitText("abc\n\ndef\n", 1000);
        // Three lines: abc ends at 3, the blank line at 4 with width 0, and def at 8; the trailing
        // newline adds none.
        assertArrayEquals(new short[] { 3, 3, (short) font.stringWidth("abc"), 4, 0,
                8, (short) font.stringWidth("def") }, lines);
    }

    @Test
    public void wrapTextAndMeasureAgreeWithTheTable() {
        Sprite sprite = new Sprite();
        String wrapped = sprite.wrapText("abc def ghi", font.stringWidth("abc def"));
        assertEquals("abc def\nghi", wrapped);
        // measure leaves its result in the static fields measuredWidth and measuredHeight instead
        // of returning it.
        sprite.measure(wrapped, null);
        assertEquals(font.stringWidth("abc def"), Sprite.measuredWidth);
        assertEquals(2 * sprite.lineHeight(), Sprite.measuredHeight);
    }
}
