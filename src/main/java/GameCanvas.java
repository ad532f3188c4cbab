/*
 * The engine base: a full-screen canvas that runs the game loop on its own thread, and the
 * static engine API the game calls (frame graphics and drawing helpers, keys, texts, resource
 * packs, record stores, fixed point). Each frame the loop measures frameTime, lets the subclass
 * draw the frame into a back buffer through updateFrame(), then shows the buffer. The loop ends
 * when nextScreen is -1, and then the MIDlet ends.
 *
 * Packs: pack "/N" is the resource folder N, entry i is its file N/i. Texts: one string per line
 * of a UTF-8 entry, line n being string id n.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends Canvas implements Runnable {
    // shortest frame in ms, the game's 66 ms logic step, so that each frame runs a step and a key
    // latched for the frame is seen by it; the loop sleeps away the rest of it
    private static final int FRAME_MS = 66;

    static int width;
    static int height;
    /** Graphics of the back buffer the frame is drawn into. */
    static Graphics graphics;
    /** Milliseconds since the previous frame. */
    static int frameTime;
    /** Measured period of the last frame in ms. */
    static int tickRate;
    /** Set when the screen must be drawn anew (shown again, paused); cleared after each frame. */
    static boolean forceRedraw;
    static Display display;
    static MIDlet midlet;
    /** Encoding of the text entries. */
    static String charset = "UTF-8";
    static boolean resourcesReleased;
    static int gameState;
    /** -1 ends the game loop and the MIDlet. */
    static int nextScreen;

    /** Type of the last entry read: 0 wav, 1 midi, 2 amr, 3 none. */
    static int entryType;

    /** Draw parameters per slot; [slot][0] is the slot's on flag. */
    static int[][] slotData = new int[10][2];
    static int renderFlags;
    static boolean stateFlag;
    // y anchors on the 240 x 320 screen: HudLayout.hudTop 200, FooterLayout.footerTop 256
    static final int hudAnchor = 250;
    static final int footerAnchor = 320;

    private static GameCanvas canvas;
    private static Image buffer;
    private static String packPath;
    private static Vector texts = new Vector();
    private static final Random random = new Random();

    // game code of each phone key code -8..57 at index keyCode + 8: [0] for presses, [1] for held keys
    private static final int[][] keyTables = new int[2][66];
    // pendingKey/downSincePoll are written by the event thread and taken over at the start of a frame
    private static int pendingKey = -1;
    private static int currentKey = -1;
    private static int heldKey = -1;
    private static int heldBits;
    private static int downSincePoll;
    private static int downBits;

    static {
        for (int t = 0; t < 2; t++) {
            for (int k = 1; k <= 7; k++) {
                // -1..-4 arrows, -5 fire, -6/-7 soft keys
                keyTables[t][8 - k] = k <= 5 ? k : k + 12;
            }
            for (int k = 48; k <= 57; k++) {
                keyTables[t][k + 8] = k - 42;
            }
            keyTables[t][42 + 8] = 16;
            keyTables[t][35 + 8] = 17;
        }
    }

    GameCanvas(Object midlet, Object display) {
        GameCanvas.midlet = (MIDlet) midlet;
        GameCanvas.display = (Display) display;
        canvas = this;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
        graphics = buffer.getGraphics();
    }

    /** Draws one frame into graphics. */
    abstract void updateFrame();

    void firstStart() {
        new Thread(this).start();
        display.setCurrent(this);
    }

    void resume() {
        display.setCurrent(this);
        forceRedraw = true;
    }

    void pause() {
        forceRedraw = true;
    }

    static void destroy() {
        nextScreen = -1;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (nextScreen != -1) {
            long start = System.currentTimeMillis();
            frameTime = (int) (start - last);
            tickRate = frameTime;
            last = start;
            currentKey = pendingKey;
            pendingKey = -1;
            // a key tapped between two frames still counts as down for one frame
            downBits = heldBits | downSincePoll;
            downSincePoll = 0;
            updateFrame();
            forceRedraw = false;
            flushFrame();
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        forceRedraw = true;
    }

    protected void hideNotify() {
        forceRedraw = true;
    }

    protected void keyPressed(int keyCode) {
        // keys outside the tables (letters, space) give no game code
        if (keyCode < -8 || keyCode > 57) {
            return;
        }
        int key = keyTables[0][keyCode + 8];
        if (key != 0) {
            pendingKey = key;
        }
        key = keyTables[1][keyCode + 8];
        if (key != 0) {
            heldKey = key;
            heldBits |= 1 << key;
            downSincePoll |= 1 << key;
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode < -8 || keyCode > 57) {
            return;
        }
        int key = keyTables[1][keyCode + 8];
        heldBits &= ~(1 << key);
        if (heldKey == key) {
            heldKey = -1;
        }
    }

    // ---- keys (game codes: 1-4 up/down/left/right, 5 fire, 6-15 digits, 16 '*', 17 '#', 18/19 soft keys)

    /** The key pressed for this frame, -1 if none. */
    static int getKey() {
        return currentKey;
    }

    static boolean isKeyPressed(int key) {
        return currentKey == key;
    }

    static boolean isKeyDown(int key) {
        return (downBits & (1 << key)) != 0;
    }

    /** The key held down, -1 once it is released. */
    static int getHeldKey() {
        return heldKey;
    }

    static void clearKeys() {
        pendingKey = -1;
        currentKey = -1;
        heldKey = -1;
        heldBits = 0;
        downSincePoll = 0;
        downBits = 0;
    }

    /** Makes the phone key keyCode give gameKey, in the held-key table if alt, else the press table. */
    static void mapKey(boolean alt, int keyCode, int gameKey) {
        keyTables[alt ? 1 : 0][keyCode + 8] = gameKey;
    }

    // ---- drawing on the frame

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void fillBar(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        graphics.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        graphics.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    /** Shows the back buffer now. */
    static void flushFrame() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    // ---- numbers (8.8 fixed point)

    static int toScreenY(int fixed) {
        return fixed >> 8;
    }

    static int fromFixed(int fixed) {
        return fixed >> 8;
    }

    static int fixedDiv(int a, int b) {
        return (a << 8) / b;
    }

    static int minusOffset(int a, int b) {
        return a - b;
    }

    static int plusOffset(int a, int b) {
        return a + b;
    }

    /** A random number from lo to hi, both included. */
    static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    /** Integer square root of sq, the squared distance. */
    static int distance(int sq) {
        int root = 0;
        for (int bit = 1 << 30; bit > 0; bit >>= 2) {
            if (sq >= root + bit) {
                sq -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
        }
        return root;
    }

    /** Little-endian signed 16-bit value at off. */
    static int readShort(byte[] data, int off) {
        return (data[off] & 0xFF) | (data[off + 1] << 8);
    }

    static void initSlot(int slot, boolean on) {
        slotData[slot][0] = on ? 1 : 0;
        slotData[slot][1] = 0;
    }

    // ---- packs and texts

    static void openPack(String path) {
        packPath = path;
    }

    /** Entry i of the open pack, whole (empty if missing); sets entryType from its first bytes. */
    static byte[] readPackEntry(int i) {
        byte[] data = readFile(packPath + "/" + i);
        if (startsWith(data, "RIFF")) {
            entryType = 0;
        } else if (startsWith(data, "MThd")) {
            entryType = 1;
        } else if (startsWith(data, "#!AMR")) {
            entryType = 2;
        } else {
            entryType = 3;
        }
        return data;
    }

    static void closePack() {
        packPath = null;
    }

    /** Opens the sound pack; the sound loaders then read their own packs. */
    static void openSoundPack(String path) {
        openPack(path);
    }

    /** Entry i of the open pack as little-endian 16-bit values. */
    static short[] getShortArray(int i) {
        byte[] data = readPackEntry(i);
        short[] values = new short[data.length >> 1];
        for (int n = 0; n < values.length; n++) {
            values[n] = (short) readShort(data, n << 1);
        }
        return values;
    }

    /** Folder name of the language pack lang. */
    static String languageFile(byte lang) {
        return "lang" + lang;
    }

    /** Loads entry of pack as string ids 0 and on. */
    static void loadText(String pack, int entry) {
        texts.removeAllElements();
        addTexts(pack, entry);
    }

    /** Loads entry common of pack as ids 0..399 and entry level as ids 400 and on. */
    static void loadTextRange(String pack, int common, int level) {
        loadText(pack, common);
        texts.setSize(400);
        addTexts(pack, level);
    }

    static String getText(int id) {
        Object text = id >= 0 && id < texts.size() ? texts.elementAt(id) : null;
        return text == null ? "" : (String) text;
    }

    private static void addTexts(String pack, int entry) {
        String s;
        try {
            s = new String(readFile(pack + "/" + entry), charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        int start = 0;
        while (start < s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            texts.addElement(line);
            start = end + 1;
        }
    }

    private static boolean startsWith(byte[] data, String magic) {
        if (data.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (data[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static byte[] readFile(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = GameCanvas.class.getResourceAsStream(name);
        if (in != null) {
            try {
                byte[] chunk = new byte[1024];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    out.write(chunk, 0, n);
                }
                in.close();
            } catch (IOException e) {
            }
        }
        return out.toByteArray();
    }

    // ---- record stores (one record each) and sound

    /** The one record of store name, null if there is none. */
    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes data as the one record of store name. */
    static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Seeds the random numbers, e.g. with the frames the player spent in the menu. */
    static void setSeed(int seed) {
        random.setSeed(seed);
    }
}
