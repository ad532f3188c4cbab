/*
 * Runs TestMidlet's GameCanvas in a headless MicroEmulator at 240 x 320 and checks key latching
 * and the record store round trip the game relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.EmuHarness;

/**
 * Both key tests clear TestMidlet.frames, press a button through EmuHarness and sleep so the
 * frames can arrive, then scan the recorded int arrays of four values. The emulator starts once
 * for the class, so all three tests share TestMidlet's state and the in-memory record store.
 */
public class GameCanvasTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        EmuHarness.start(new ArrayList<String>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                "--appclassloader", "system", "--resizableDevice", "240", "320", "TestMidlet")));
        // The pause gives the MIDlet time to size its canvas before width and height are checked.
        Thread.sleep(1000);
        assertEquals(240, GameCanvas.width);
        assertEquals(320, GameCanvas.height);
    }

    @Test
    public void pressIsLatchedForOneFrameAndHeldUntilRelease() throws Exception {
        TestMidlet.frames.removeAllElements();
        // A 500 ms hold followed by a 300 ms wait lets the frames after the release be recorded
        // too.
        EmuHarness.press("RIGHT", 500);
        Thread.sleep(300);
        int pressed = 0;
        int held = 0;
        for (int i = 0; i < TestMidlet.frames.size(); i++) {
            int[] f = (int[]) TestMidlet.frames.elementAt(i);
            // Exactly one frame may carry the code 4 in slot 0, and that frame must have 1 in slot
            // 1.
            if (f[0] == 4) {
                pressed++;
                assertEquals(1, f[1]);
            }
            // Held frames carry 1 in slot 2 and the code 4 in slot 3, and a 500 ms hold must give
            // more than five.
            if (f[2] == 1) {
                held++;
                assertEquals(4, f[3]);
            }
        }
        assertEquals(1, pressed);
        assertTrue("held frames: " + held, held > 5);
        int[] last = (int[]) TestMidlet.frames.lastElement();
        // After the release, the last frame shows no press and no hold.
        assertArrayEquals(new int[] {-1, 0, 0, -1}, last);
    }

    @Test
    public void phoneKeysGiveGameCodes() throws Exception {
        String[] buttons = {"UP", "SELECT", "0", "5", "*", "#", "SOFT1", "SOFT2"};
        // codes[i] is the game code expected for buttons[i].
        int[] codes = {1, 5, 6, 11, 16, 17, 18, 19};
        for (int i = 0; i < buttons.length; i++) {
            TestMidlet.frames.removeAllElements();
            EmuHarness.press(buttons[i], 60);
            Thread.sleep(150);
            boolean seen = false;
            for (int n = 0; n < TestMidlet.frames.size(); n++) {
                // A 60 ms press may land in any frame, so any frame with the code counts.
                seen |= ((int[]) TestMidlet.frames.elementAt(n))[0] == codes[i];
            }
            assertTrue(buttons[i], seen);
        }
    }

    @Test
    public void recordStoreRoundTrip() {
        assertNull(GameCanvas.readRecord("test"));
        GameCanvas.writeRecord("test", new byte[] {1, 2, 3});
        assertArrayEquals(new byte[] {1, 2, 3}, GameCanvas.readRecord("test"));
        // The one-byte write must replace the three bytes, not add to them.
        GameCanvas.writeRecord("test", new byte[] {4});
        assertArrayEquals(new byte[] {4}, GameCanvas.readRecord("test"));
    }
}
