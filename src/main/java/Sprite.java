import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * A sprite set (frames, animations, map tiles, palettes) that is also the game's font.
 *
 * The art is a blank placeholder: sprite entries carry no pixels, so loading keeps nothing,
 * frames and tiles draw nothing, and every animation a caller asks for has one frame lasting
 * one tick, which keeps TileLayer's loops finite. Text is measured and drawn with the MIDP
 * system font, so screens stay readable without glyph art.
 *
 * Line table (splitText, drawWrappedText): [0] = line count; for line i, [2i+1] = end offset
 * in the text and [2i+2] = pixel width. Line i runs from the end of line i-1 (0 for the first)
 * to its own end; the '\n' and the spaces at its edges are not drawn.
 */
final class Sprite {

    /** Width of the text last given to measure. */
    static int measuredWidth;

    /** Height of the text last given to measure. */
    static int measuredHeight;

    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Palette chosen for drawing; for text, palette 1 is the greyed colour. */
    public int currentPalette;

    /** Last frame of the text cursor animation. */
    int endFrame;

    /** Ticks per frame of the text cursor animation. */
    int frameDelay;

    Sprite() {
    }

    // The entry holds no art to keep, so loading, palettes and caches have nothing to do.

    void load(byte[] data, int off) {
    }

    void buildModuleCache(int pal, int a, int b, int c) {
    }

    void derivePalette(int pal, int fill) {
    }

    void copyPalette(int pal) {
    }

    void releaseModuleData() {
    }

    void loadMap(int i, byte[] data) {
    }

    void unload() {
    }

    void setPalette(int pal) {
        currentPalette = pal;
    }

    void setPalette(short[] pal) {
    }

    // Frames and tiles have no pixels.

    void paintFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int a, int b) {
    }

    void drawTile(Graphics g, int tile, int x, int y, int flags) {
    }

    int getFrameCount(int anim) {
        return 1;
    }

    int getFrameDuration(int anim, int frame) {
        return 1;
    }

    int getMode() {
        return 0;
    }

    int getFrameHeight(int frame) {
        return 0;
    }

    // Text.

    int lineHeight() {
        return font.getHeight();
    }

    void measure(String s, Object opt) {
        int lines = 1;
        int widest = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                int w = font.substringWidth(s, start, i - start);
                if (w > widest) {
                    widest = w;
                }
                if (i < s.length()) {
                    lines++;
                }
                start = i + 1;
            }
        }
        measuredWidth = widest;
        measuredHeight = lines * lineHeight();
    }

    void drawText(Graphics g, String s, int x, int y, int anchor, boolean b) {
        drawText(g, s, x, y, anchor);
    }

    /** Draws s, one line per '\n', with the anchor applying to the whole block. */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        y = blockTop(y, lines, anchor);
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                drawLine(g, s.substring(start, i), x, y, anchor);
                y += lineHeight();
                start = i + 1;
            }
        }
    }

    /**
     * Draws count lines of s from line first of the table lines; the anchor applies to the
     * drawn block. c is -1 at every call site and is not used.
     */
    void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int first, int count,
            int anchor, int c) {
        if (count > lines[0] - first) {
            count = lines[0] - first;
        }
        y = blockTop(y, count, anchor);
        for (int i = first; i < first + count; i++) {
            drawLine(g, lineText(s, lines, i), x, y, anchor);
            y += lineHeight();
        }
    }

    /** Returns s with '\n' inserted so that each line fits width where a space allows it. */
    String wrapText(String s, int width) {
        short[] lines = splitText(s, width);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lines[0]; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lineText(s, lines, i));
        }
        return sb.toString();
    }

    /**
     * Breaks s into lines no wider than width, at '\n' and at the last space that keeps a line
     * inside width (a word wider than width stays whole), and returns the line table.
     */
    short[] splitText(String s, int width) {
        int n = s.length();
        short[] table = new short[2 * n + 3];
        int count = 0;
        int start = 0;
        while (true) {
            int end = start;
            int lastSpace = -1;
            while (end < n && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                } else if (lastSpace > start && font.substringWidth(s, start, end + 1 - start) > width) {
                    end = lastSpace;
                    break;
                }
                end++;
            }
            table[2 * count + 1] = (short) end;
            table[2 * count + 2] = (short) font.stringWidth(s.substring(start, end).trim());
            count++;
            // A separator at the very end opens no further line.
            if (end + 1 >= n) {
                break;
            }
            start = end + 1;
        }
        table[0] = (short) count;
        short[] lines = new short[2 * count + 1];
        System.arraycopy(table, 0, lines, 0, lines.length);
        return lines;
    }

    private static String lineText(String s, short[] lines, int i) {
        int from = i == 0 ? 0 : lines[2 * i - 1];
        int to = lines[2 * i + 1];
        StringBuffer sb = new StringBuffer();
        for (int k = from; k < to; k++) {
            if (s.charAt(k) != '\n') {
                sb.append(s.charAt(k));
            }
        }
        return sb.toString().trim();
    }

    /** Top of a block of lines anchored at y; Graphics.drawString does not take VCENTER. */
    private int blockTop(int y, int lines, int anchor) {
        int height = lines * lineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (height >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        return y;
    }

    private void drawLine(Graphics g, String line, int x, int y, int anchor) {
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        g.setFont(font);
        // a dark shadow keeps the text readable on light bars as well as on dark screens
        g.setColor(0);
        g.drawString(line, x + 1, y + 1, (h == 0 ? Graphics.LEFT : h) | Graphics.TOP);
        g.setColor(currentPalette == 1 ? 0x808080 : 0xFFFFFF);
        g.drawString(line, x, y, (h == 0 ? Graphics.LEFT : h) | Graphics.TOP);
    }
}
