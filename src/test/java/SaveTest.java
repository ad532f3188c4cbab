/*
 * Job 23: a save leaves the 50-byte record in the record store, and the next start of the MIDlet
 * reads it back (here: progress shows Continue in the menu). The MIDlet runs twice in this JVM,
 * each time in its own class loader, with the file record store of a fresh home folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.EmuHarness;

public class SaveTest {
    private static Class game;

    private static Object get(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void startToMenu() throws Exception {
        EmuHarness.start(new ArrayList<String>(Arrays.asList("--rms", "file", "--logCallLocation", "false",
                "--resizableDevice", "240", "320", "GloftSPDN")));
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("CinematicPlayer");
        long end = System.currentTimeMillis() + 40000;
        while (((Integer) get("curState")).intValue() != 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        EmuHarness.press("SELECT", 60);
        Thread.sleep(1500);
        assertEquals(6, ((Integer) get("curState")).intValue());
    }

    private static boolean menuShows(int item) throws Exception {
        int[] items = (int[]) get("menuItems");
        int count = ((Integer) get("menuItemCount")).intValue();
        for (int i = 0; i < count; i++) {
            if ((items[i] & 0xfffffff) == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void recordIsWrittenAndReadBackOnTheNextStart() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/suite-null/Spidey4.rs").delete();
        startToMenu();
        java.lang.reflect.Method read = game.getSuperclass().getDeclaredMethod("readRecord", String.class);
        read.setAccessible(true);
        byte[] saved = (byte[]) read.invoke(null, "Spidey4");
        assertEquals(50, saved.length);
        assertTrue("no Continue without progress", !menuShows(77));
        // progress as a finished level saves it (saveData[9] is the progress index)
        ((byte[]) get("saveData"))[9] = 2;
        game.getDeclaredMethod("saveGameData").invoke(null);
        // Exit from the menu: up wraps to the last item, Exit; Yes ends the MIDlet
        EmuHarness.press("UP", 60);
        Thread.sleep(300);
        EmuHarness.press("SELECT", 60);
        Thread.sleep(300);
        EmuHarness.press("UP", 60);
        Thread.sleep(300);
        EmuHarness.press("SELECT", 60);
        Thread.sleep(3000);

        startToMenu();
        assertEquals(2, ((byte[]) get("saveData"))[9]);
        assertTrue("Continue is offered", menuShows(77));
    }
}
