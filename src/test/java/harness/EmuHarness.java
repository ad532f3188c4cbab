/*
 * Runs MicroEmulator with no window, for the tests and for scripted runs. start builds an emulator
 * context around a display without a window and one shared input method, then loads the MIDlet.
 * press feeds button events into that input method, and screen forces a repaint and reads the
 * display image, which shot writes as PNG. main sets memory record storage, passes the options
 * before "--" to start, then plays the remaining steps in order.
 */
package harness;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Headless MicroEmulator driver: starts a MIDlet without any window, presses
 * phone buttons through the same input path as the Swing keyboard handler and
 * writes the phone screen to PNG files.
 *
 * usage: EmuHarness [microemu options...] MIDletClass -- step...
 * steps: key:UP key:SOFT1 key:5 ... | hold:RIGHT:800 | wait:MS | shot:FILE.png
 */
public class EmuHarness {
    /**
     * Shared by the context and by screen, so the image read back is the one the MIDlet draws
     * into.
     */
    static final DisplayComponent displayComponent = new NoUiDisplayComponent();
    /**
     * This same instance is handed to the emulator as its device input method, which is how press
     * reaches the MIDlet.
     */
    static final J2SEInputMethod inputMethod = new J2SEInputMethod();

    public static void main(String[] args) throws Exception {
        List<String> params = new ArrayList<String>();
        // Memory storage is added before the caller's options, so records from a scripted run are
        // kept only in memory.
        params.add("--rms");
        params.add("memory");
        int i = 0;
        // i stops at "--" or at the end; the step loop starts after it, so without "--" no steps
        // run.
        for (; i < args.length && !args[i].equals("--"); i++) params.add(args[i]);
        start(params);
        Thread.sleep(1000);
        for (i++; i < args.length; i++) {
            // Each step is a name with colon-separated arguments, and unknown names are skipped;
            // hold:RIGHT:800 keeps the key down for 800 ms.
            String[] s = args[i].split(":");
            if (s[0].equals("key")) {
                press(s[1], 60);
                Thread.sleep(150);
            } else if (s[0].equals("hold")) {
                press(s[1], Integer.parseInt(s[2]));
                Thread.sleep(150);
            } else if (s[0].equals("wait")) {
                Thread.sleep(Long.parseLong(s[1]));
            } else if (s[0].equals("shot")) {
                shot(s[1]);
            }
        }
        System.out.println("HARNESS done");
        System.exit(0);
    }

    /** Starts the emulator without UI; params = microemu options + MIDlet class name. */
    public static void start(List<String> params) {
        EmulatorContext ctx = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources are looked up from the running MIDlet's class, so they resolve through
                // its class loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(ctx);
        DeviceEntry def = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(params, def, J2SEDevice.class);
        common.initMIDlet(true);
    }

    public static void press(String name, int holdMs) throws InterruptedException {
        ButtonName bn = ButtonName.getButtonName(name);
        J2SEButton b = J2SEDeviceButtonsHelper.getButton(bn);
        // An unknown name yields no button, so the error is raised here with the name instead of
        // failing later.
        if (b == null) throw new IllegalArgumentException("no button " + name);
        System.out.println("HARNESS press " + name + " keyCode=" + b.getKeyCode());
        inputMethod.buttonPressed(b, '\0');
        // while held, the Swing UI re-sends buttonPressed (X autorepeat) -> keyRepeated
        for (int t = 100; t < holdMs; t += 100) { Thread.sleep(100); inputMethod.buttonPressed(b, '\0'); }
        Thread.sleep(Math.min(holdMs, 100));
        inputMethod.buttonReleased(b, '\0');
    }

    /** Current phone screen (full display incl. soft-key bar), after a forced repaint. */
    public static BufferedImage screen() throws InterruptedException {
        // The repaint is requested, then 300 ms lets the MIDlet draw before the image is taken.
        MIDletBridge.getMIDletAccess().getDisplayAccess().repaint();
        Thread.sleep(300);
        J2SEMutableImage img = (J2SEMutableImage) displayComponent.getDisplayImage();
        // Null until the display holds an image; shot reports that case and writes no file.
        return img == null ? null : (BufferedImage) img.getImage();
    }

    public static void shot(String file) throws Exception {
        BufferedImage bi = screen();
        if (bi == null) { System.out.println("HARNESS no image yet"); return; }
        ImageIO.write(bi, "png", new File(file));
        System.out.println("HARNESS shot " + file + " " + bi.getWidth() + "x" + bi.getHeight());
    }
}
