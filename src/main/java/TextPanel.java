/*
 * Holds text for a scrolling panel. The constructor and layout both start the scroll window at the
 * same position. layout stores the graphics and font, wraps the text at width 124, splits it into
 * lines and resets the scroll state. setScroll and setMode store a value only when it passes their
 * checks.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    Graphics graphics = null;

    Sprite font = null;

    String[] textLines = null;

    StringBuffer textLineBuffer = null;

    int visibleLines = 0;

    int firstLine = 0;

    int currentLine = 0;

    int scrollStep = 0;

    int scrollDirection = 0;

    boolean visible = true;

    int scrollTick = 0;

    int tick = 0;

    int elapsed = 0;

    int startTick = 0;

    int lineHeight = 0;

    int mode = 0;

    public TextPanel() {
        this.mode = 0;
        this.scrollDirection = 1;
        this.textLineBuffer = new StringBuffer();
        this.visibleLines = 9;
        // With 9 visible lines this gives -8, the same start that layout later sets through
        // setScroll(-8, 9).
        this.firstLine = -this.visibleLines + 1;
        this.currentLine = this.firstLine;
        this.lineHeight = 17;
    }

    public final void layout(Graphics graphics, Sprite font, String text,
            int x, int y, int width, int height) {
        try {
            // With a null font, or if wrapping throws, the earlier lines and scroll state are kept
            // unchanged.
            if (font != null) {
                this.graphics = graphics;
                this.font = font;
                text = font.wrapText(text, 124);
                this.textLines = splitLines(text);
                this.setScroll(-8, 9);
                this.scrollDirection = 1;
                this.elapsed = 0;
                this.startTick = this.tick;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Stores modes 0 to 5, except mode 3.
     * @param mode
     */
    public final void setMode(int mode) {
        if (mode != 3) {
            switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                this.mode = mode;
            }
        }
    }

    private void setScroll(int first, int lines) {
        // The call is ignored unless at least one line is visible and first is below lines; -8
        // with 9 passes.
        if (lines > 0 && first < lines) {
            this.visibleLines = lines;
            this.firstLine = first;
            this.currentLine = this.firstLine;
        }
    }

    public static String[] splitLines(String text) {
        // There is one more slot than newlines. For "a\n" that gives 2 slots, but the loop ends
        // once startChar passes the text, so the last slot stays null; empty text gives one null
        // entry.
        int numLines = 1;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n')
                numLines++;
        String[] lines = new String[numLines];

        int startChar = 0;
        int i = 0;
        try {
            while (startChar < text.length()) {
                if (i == numLines)
                    break;
                // j may reach the text length, so the last line, which has no newline after it, is
                // cut at the end of the text.
                for (int j = startChar; j <= text.length(); j++) {
                    if (j == text.length() || text.charAt(j) == '\n') {
                        lines[i] = text.substring(startChar, j);
                        i++;
                        startChar = j + 1;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
        }
        return lines;
    }
    
}
