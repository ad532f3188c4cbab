/*
 * Test helper: runs the game's MIDlet (GloftSPDN) in a headless MicroEmulator at 240 x 320 in
 * the test's JVM, presses phone buttons as a player would and waits for the game's states.
 * MicroEmulator's state is global, so each test class runs one game (Surefire forks per class).
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;

import harness.EmuHarness;

public class GameDriver {
    /** Starts the MIDlet and waits for the title screen (boot, splash, legal text, loading bar). */
    public static void startToTitle() throws Exception {
        EmuHarness.start(new ArrayList<String>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", "game.jad",
                "GloftSPDN")));
        waitState(3, 40000);
    }

    /** Starts the MIDlet and goes through the title to the main menu. */
    public static void startToMenu() throws Exception {
        startToTitle();
        press("SELECT");
        waitState(6, 5000);
        // the menu can be used once its opening animation has finished
        Thread.sleep(1000);
    }

    /** Presses and releases a phone button (UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, 0-9, *, #). */
    public static void press(String button) throws Exception {
        EmuHarness.press(button, 60);
        Thread.sleep(250);
    }

    /** Holds a phone button down for ms milliseconds. */
    public static void hold(String button, int ms) throws Exception {
        EmuHarness.press(button, ms);
        Thread.sleep(150);
    }

    /** Waits until the game's current state is state, failing after timeoutMs. */
    public static void waitState(int state, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (CinematicPlayer.curState != state && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("state", state, CinematicPlayer.curState);
    }

    /** Moves the main-menu highlight to the item with text id item and opens it. */
    public static void openMenuItem(int item) throws Exception {
        for (int i = 0; i < 12 && selectedItem() != item; i++) {
            press("DOWN");
        }
        assertEquals("highlighted item", item, selectedItem());
        press("SELECT");
    }

    /** Text id of the highlighted menu item. */
    public static int selectedItem() throws Exception {
        return ((int[]) field("menuItems"))[((Integer) field("currentIndex")).intValue()] & 0xfffffff;
    }

    /** A static field of CinematicPlayer, private ones included. */
    public static Object field(String name) throws Exception {
        java.lang.reflect.Field f = CinematicPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** From the main menu: level select, the first level's stage card until loaded, fire, play. */
    public static void playFirstLevel() throws Exception {
        openMenuItem(45);
        waitState(7, 3000);
        Thread.sleep(800);
        press("SELECT");
        startPlay();
    }

    /** From the main menu: New game, No to the question, the first story level, play (state 14). */
    public static void startNewGame() throws Exception {
        openMenuItem(33);
        Thread.sleep(800);
        press("SELECT");
        startPlay();
    }

    /** On a stage card: waits until it has loaded, then fire starts play (state 14). */
    private static void startPlay() throws Exception {
        waitLoaded();
        press("SELECT");
        waitState(14, 3000);
        Thread.sleep(500);
    }

    /** Waits until the loading screen (state 4) has run all its steps. */
    public static void waitLoaded() throws Exception {
        waitState(4, 5000);
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) field("loadFinished")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
    }

    /** Waits until the gameplay phase is phase, failing after timeoutMs. */
    public static void waitPhase(int phase, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (CinematicPlayer.phase != phase && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("phase", phase, CinematicPlayer.phase);
    }

    /** The int the game saved at bytes off to off + 3 of its record, high byte first. */
    public static int savedInt(int off) {
        byte[] record = GameCanvas.readRecord("Spidey4");
        return (record[off] & 0xff) << 24 | (record[off + 1] & 0xff) << 16 | (record[off + 2] & 0xff) << 8
                | record[off + 3] & 0xff;
    }

    /** Whether the MIDlet has ended. */
    public static boolean midletEnded() {
        return MIDletBridge.getCurrentMIDlet() == null || GameCanvas.nextScreen == -1;
    }
}
