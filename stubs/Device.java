/*
 * Stand-in for the "more games" (IGP) ad service, which is not rebuilt. It keeps the menu entry
 * (hasIgp, mode 0), shows the notice text it is given on a plain black screen, and lets the back
 * or OK key return to the menu, so the game's code around that screen runs. No touch screen.
 */
import javax.microedition.lcdui.Graphics;

final class Device {

    private static int width;

    private static int height;

    private static String notice = "";

    static void init(Object midlet, Object display, int w, int h) {
        width = w;
        height = h;
    }

    /** Mode 0 keeps the menu entry under its first label. */
    static int getIgpMode() {
        return 0;
    }

    /** 0 keeps the menu entry, as getIgpMode does. */
    static int getMenuEntryMode() {
        return 0;
    }

    static boolean hasIgp() {
        return true;
    }

    static boolean isTouchMode() {
        return false;
    }

    static void showNotice(String text, int mode) {
        notice = text;
    }

    /** The caller maps the key to an id: 26 is the back key, 25 fire or OK. */
    static boolean isSelected(int id) {
        return id == 26 || id == 25;
    }

    static void drawDevice(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(notice, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** Pause and resume of the screen; the stand-in has nothing to stop. */
    static void setDeviceFlag(boolean on) {
    }
}
