/*
 * Keeps the game screen's logic in static state. It loads and saves a 50-byte record through
 * BaseCanvas, maps action masks to held keys, and checks tile flags against layer 1 of Cursor. It
 * also parses a packed cinematic script into parallel per-track arrays, then starts, pauses and
 * stops those tracks. loadCinematics must run before any cinematic call, because it allocates the
 * arrays those calls index. saveData must be loaded or reset before any sound call, because its
 * byte 1 gates playback. Starting and ending a cinematic also moves the game state through
 * setGameState and pauses the player.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {


    private static boolean levelChangePending = false;
    private static boolean levelChanged = false;
    /**
     * leftMessageId, rightMessageId and drawFlag are read at entry by drawScreen and handed back to
     * setBottomMessages once the menu is drawn.
     */
    private static int leftMessageId = -1;
    private static int rightMessageId = -1;
    private static boolean drawFlag = false;

    /**
     * Eleven entries, the same length as levelTextRanges and levelDescriptionOffsets.
     */
    private static int[] savedMenuCursors = new int[11];
    private static int[] levelTextRanges = new int[]{2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};
    private static int[] levelDescriptionOffsets = new int[]{0, 2, 1, 7, 4, 6, 5, 12, 13, 16, 14};

    private static int[] bossIds;
    private static int[] keyBuffer;

    private static int[] jumpFrames;
    private static int[] dieFrames;
    private static int[] flyFrames;
    private static int[] languageIds;

    private static int menuState;
    private static boolean bossAvailable;
    /**
     * Holds the cinematic count read from byte 0 of the script in loadCinematics, and it bounds
     * every search by cinematic id.
     */
    private static int cinematicTotal;
    /**
     * Id of each cinematic, read little-endian in loadCinematics and searched linearly by the
     * start and stop methods.
     */
    private static short[] cinematicIds;
    /**
     * Track count of each cinematic; a prefix sum over it gives a cinematic's first global track
     * index.
     */
    private static byte[] tracksPerCinematic;
    private static int trackCount;
    /**
     * Script offset where each track begins, plus one sentinel entry past the last track, so entry
     * t+1 is where track t ends.
     */
    private static short[] trackOffsets;
    private static byte[] scriptData;
    /**
     * This and the per-track arrays below are all sized trackCount and indexed by global track
     * number.
     */
    private static boolean[] cinematicActive;
    private static int[] frameCounters;
    /**
     * Track type byte; type 2 binds an actor in startTrack, and types 2 and 3 carry two extra
     * header bytes.
     */
    private static byte[] trackKinds;
    /**
     * Track flag byte; startTrack sets or clears its bit value 2 from the caller's flag.
     */
    private static byte[] trackFlags;
    private static int[] lastRecordPos;
    private static int[] nextRecordPos;
    private static int[] trackEnd;
    private static int[] trackStepX;
    private static int[] trackStepY;
    private static GameObject[] objects;
    private static GameObject[] cinematicObjects;
    /**
     * Range of tracks last chosen by beginCinematic or stopCinematic; endCinematic stops exactly
     * this range.
     */
    private static int cinematicTrackCount;
    private static int cinematicFirstTrack;
    private static boolean backgroundMode;


    private static GameObject bossSprite;
    public static boolean hasBonus;

    private static byte bubbleLock;
    private static int cinematicTimer;
    public static Sprite[] sprites;
    private static byte[] tileFlags;
    private static Cursor menuCursor;
    private static int bestScore;
    private static int elapsedMs;
    public static int score;
    public static int attributeA;
    public static int attributeB;
    public static int attributeC;
    public static int unlockMask;
    private static int achievementBits;
    private static int cooldown2;
    private static int savedScore;
    private static int savedAttributeA;
    private static int savedAttributeB;
    private static int savedAttributeC;
    public static GameObject player;
    /**
     * The 50-byte persistent record has this layout. Byte 0 must match a languageIds entry and
     * byte 1 gates sound. Bytes 10 to 35 and 40 to 47 hold big-endian ints, byte 36 holds stars,
     * byte 38 holds bubbleLock and byte 49 holds the bonus flag.
     */
    public static byte[] saveData;

    private static void drawScreen(Graphics graphics) {
        int savedLeftId = leftMessageId;
        int savedRightId = rightMessageId;
        boolean savedDrawFlag = drawFlag;
        // In menuState 1 the request depends on bossAvailable. A cursor state of 4 or 7 then
        // replaces it with (-1, -1, false), because the later call is the one that stands.
        if (menuState == 1) {
            if (bossAvailable) {
                setBottomMessages(2, 0, true);
            } else
                setBottomMessages(-1, 0, true);
            if (menuCursor.state == 4 || menuCursor.state == 7)
                setBottomMessages(-1, -1, false);
        } else
            setBottomMessages(-1, 1, true);
        drawMenu(graphics);
        // Passes back the values captured at entry, so the temporary request made above lasts only
        // while the menu is drawn.
        setBottomMessages(savedRightId, savedLeftId, savedDrawFlag);
    }

    /**
     * Replaces each %sN, where N is one digit from 0 to 9, with args[N], and copies all other text
     * unchanged. For example, "Hi %s0!" with {"Bob"}: the % at 3 is followed by s and 0, so result
     * becomes "Hi Bob" and start jumps to 6. No further % is found, so the tail "!" is appended,
     * giving "Hi Bob!".
     */
    public static String formatString(String format, String[] args) {
        String result = "";
        // A string with no % is returned as the same instance, with no buffering.
        if (format.indexOf('%') < 0)
            return format;
        int start = 0;
        int index = 0;
        int argIndex;
        String partial;
        do {
            // A % in the last two characters ends the scan just as a missing one does, so it is
            // copied through literally with the tail.
            if (((index = format.indexOf('%', index)) >= 0) && (index < (format.length() - 2))) {
                if (format.charAt(index + 1) != 's') {
                    new StringBuffer().append("Invalid string format pattern '").append(format).append("'");
                }
                // Subtracting 48 turns an ASCII digit into 0 to 9. Any other character skips only
                // the % and resumes the search, and the text is copied later with the next
                // segment.
                if (((argIndex = format.charAt(index + 2) - 48) < 0) || (argIndex > 9)) {
                    ++index;
                    continue;
                }
                partial = new StringBuffer().append(result).append(format.substring(start, index)).toString();
                result = new StringBuffer().append(partial).append(args[argIndex]).toString();
                // Both cursors jump past the three-character marker, so the next copy starts right
                // after the digit.
                index = start = index + 3;
                continue;
            }
            result = new StringBuffer().append(result).append(format.substring(start)).toString();
            // -1 ends the loop after the remaining tail has been appended.
            index = -1;
        } while (index >= 0);
        return result;
    }

    static String getLocalizedText(int id) {
        return BaseCanvas.getText(id);
    }

    /**
     * Maps an action mask to one or two raw key indices checked with BaseCanvas.isKeyHeld; an
     * unknown mask returns false.
     */
    public static boolean isKeyPressed(int key) {
        boolean pressed = false;
        switch (key) {
            // Mask 2 breaks to the shared check below, so it is true only when key 7 is held.
            case 2:
                break;
            case 8:
                if (BaseCanvas.isKeyHeld(9))
                    pressed = true;
                return pressed;
            case 128:
                if (BaseCanvas.isKeyHeld(13))
                    pressed = true;
                return pressed;
            case 512:
                if (BaseCanvas.isKeyHeld(15))
                    pressed = true;
                return pressed;
            case 1028:
                return BaseCanvas.isKeyHeld(1) || BaseCanvas.isKeyHeld(8);
            case 2304:
                return BaseCanvas.isKeyHeld(2) || BaseCanvas.isKeyHeld(14);
            // Mask 4112 also breaks instead of returning, so held key 7 counts for it as well as
            // keys 3 and 10.
            case 4112:
                if (BaseCanvas.isKeyHeld(3) || BaseCanvas.isKeyHeld(10))
                    pressed = true;
                break;
            case 8256:
                return BaseCanvas.isKeyHeld(4) || BaseCanvas.isKeyHeld(12);
            default:
                return pressed;
        }
        if (BaseCanvas.isKeyHeld(7))
            pressed = true;
        return pressed;
    }

    /**
     * Builds a fresh 50-byte record with defaults and zeroes the matching statics. languageIds must
     * already be loaded, because byte 0 is taken from its first entry.
     */
    private static void resetSaveData() {
        (saveData = new byte[50])[7] = 1;
        saveData[6] = 0;
        saveData[9] = 0;
        saveData[0] = (byte) languageIds[0];
        saveData[38] = 0;
        saveData[44] = 0;
        saveData[40] = 0;
        saveData[49] = 0;
        unlockMask = 0;
        achievementBits = 0;
        cooldown2 = 0;
        elapsedMs = 0;
        bestScore = 0;
        hasBonus = false;
        savedScore = 0;
        score = 0;
        savedAttributeA = 0;
        attributeA = 0;
        savedAttributeB = 0;
        attributeB = 0;
        // Stars start at 3 both in the record and in GameObject, so the two agree until the next
        // write.
        saveData[36] = 3;
        GameObject.stars = 3;
        savedAttributeC = 0;
        GameObject.unlock = 0;
        attributeB = 0;
        saveData[37] = 0;
    }

    /**
     * Packs the statics into saveData at fixed offsets, each int big-endian; for example,
     * unlockMask 0x01020304 gives bytes 10 to 13 as 1, 2, 3, 4. Any exception, including a null
     * saveData or a storage failure, is swallowed, so a failed save leaves no trace.
     */
    private static void writeSaveData() {
        try {
            saveData[2] = 0;
            // After the cast, >> and >>> yield the same byte, so the top byte is also correct for
            // negative values.
            saveData[10] = (byte) (unlockMask >> 24);
            saveData[11] = (byte) (unlockMask >>> 16);
            saveData[12] = (byte) (unlockMask >>> 8);
            saveData[13] = (byte) unlockMask;
            saveData[14] = (byte) (achievementBits >> 24);
            saveData[15] = (byte) (achievementBits >>> 16);
            saveData[16] = (byte) (achievementBits >>> 8);
            saveData[17] = (byte) achievementBits;
            // Only the low byte of cooldown2 is stored, so values outside -128 to 127 do not
            // survive a round trip.
            saveData[18] = (byte) cooldown2;
            saveData[38] = bubbleLock;
            // score and the attributes are persisted only through savedScore to savedAttributeC;
            // readSaveData copies each stored value back into both.
            saveData[20] = (byte) (savedScore >> 24);
            saveData[21] = (byte) (savedScore >>> 16);
            saveData[22] = (byte) (savedScore >>> 8);
            saveData[23] = (byte) savedScore;
            saveData[24] = (byte) (savedAttributeA >> 24);
            saveData[25] = (byte) (savedAttributeA >>> 16);
            saveData[26] = (byte) (savedAttributeA >>> 8);
            saveData[27] = (byte) savedAttributeA;
            saveData[28] = (byte) (savedAttributeB >> 24);
            saveData[29] = (byte) (savedAttributeB >>> 16);
            saveData[30] = (byte) (savedAttributeB >>> 8);
            saveData[31] = (byte) savedAttributeB;
            saveData[32] = (byte) (savedAttributeC >> 24);
            saveData[33] = (byte) (savedAttributeC >>> 16);
            saveData[34] = (byte) (savedAttributeC >>> 8);
            saveData[35] = (byte) savedAttributeC;
            saveData[44] = (byte) (bestScore >> 24);
            saveData[45] = (byte) (bestScore >>> 16);
            saveData[46] = (byte) (bestScore >>> 8);
            saveData[47] = (byte) bestScore;
            saveData[40] = (byte) (elapsedMs >> 24);
            saveData[41] = (byte) (elapsedMs >>> 16);
            saveData[42] = (byte) (elapsedMs >>> 8);
            saveData[43] = (byte) elapsedMs;
            if (hasBonus)
                saveData[49] = 1;
            else
                saveData[49] = 0;
            BaseCanvas.writeRecord("Spidey3", saveData);
        } catch (Exception ex) {
        }
    }

    /**
     * A missing record is built from defaults and written at once. Otherwise each big-endian int
     * is reassembled from its four offsets, and the statics are set from the record.
     */
    private static void readSaveData() {
        if ((saveData = BaseCanvas.readRecord("Spidey3")) == null) {
            resetSaveData();
            writeSaveData();
        } else {
            // Masking with 0xff stops sign extension: a stored byte of 0x80 contributes 128 rather
            // than -128 before the shift.
            unlockMask = (saveData[10] & 0xff) << 24 |
                    (saveData[11] & 0xff) << 16 |
                    (saveData[12] & 0xff) << 8 |
                    saveData[13] & 0xff;
            achievementBits = (saveData[14] & 0xff) << 24 |
                    (saveData[15] & 0xff) << 16 |
                    (saveData[16] & 0xff) << 8 |
                    saveData[17] & 0xff;
            // Read back as a signed byte, so a cooldown2 of 200 written earlier returns as -56.
            cooldown2 = saveData[18];
            bubbleLock = saveData[38];
            GameScreen.score = savedScore = (saveData[20] & 0xff) << 24 |
                    (saveData[21] & 0xff) << 16 |
                    (saveData[22] & 0xff) << 8 |
                    saveData[23] & 0xff;
            GameScreen.attributeA = savedAttributeA = (saveData[24] & 0xff) << 24 |
                    (saveData[25] & 0xff) << 16 |
                    (saveData[26] & 0xff) << 8 |
                    saveData[27] & 0xff;
            GameScreen.attributeB = savedAttributeB = (saveData[28] & 0xff) << 24 |
                    (saveData[29] & 0xff) << 16 |
                    (saveData[30] & 0xff) << 8 |
                    saveData[31] & 0xff;
            GameScreen.attributeC = savedAttributeC = (saveData[32] & 0xff) << 24 |
                    (saveData[33] & 0xff) << 16 |
                    (saveData[34] & 0xff) << 8 |
                    saveData[35] & 0xff;
            elapsedMs = (saveData[40] & 0xff) << 24 |
                    (saveData[41] & 0xff) << 16 |
                    (saveData[42] & 0xff) << 8 |
                    saveData[43] & 0xff;
            bestScore = (saveData[44] & 0xff) << 24 |
                    (saveData[45] & 0xff) << 16 |
                    (saveData[46] & 0xff) << 8 |
                    saveData[47] & 0xff;
            GameObject.stars = saveData[36];

            if (saveData[49] == 1)
                hasBonus = true;
            else
                hasBonus = false;
            // Cleared only in memory; the stored copy keeps its value until the next write.
            saveData[37] = 0;
        }
        // Runs on both paths. If byte 0 matches no languageIds value, it falls back to the first
        // entry, so later readers always see a listed value.
        int found = 0;
        for (int i = 0; i < languageIds.length; i++) {
            if (languageIds[i] == saveData[0]) {
                found = 1;
                break;
            }
        }
        if (found == 0)
            saveData[0] = (byte) languageIds[0];
    }

    /**
     * Rewrites byte 1 of the stored record directly. The in-memory saveData is left alone, so
     * isSoundOn keeps its old answer until the record is read again.
     */
    private static void setSaveIndex(int slot, int index) {
        byte[] record;
        (record = BaseCanvas.readRecord("Spidey3"))[1] = (byte) index;
        BaseCanvas.writeRecord("Spidey3", record);
    }

    /**
     * Resets progress but keeps the first six bytes, which include byte 0 and the sound byte 1.
     * The write and the read that follow reload every static from the new defaults. Failures are
     * swallowed.
     */
    private static void refreshSaveData() {
        try {
            byte[] backup = new byte[6];
            for (int idx = 0; idx < 6; idx++) {
                backup[idx] = saveData[idx];
            }
            resetSaveData();
            for (int idx = 0; idx < 6; idx++) {
                saveData[idx] = backup[idx];
            }
            writeSaveData();
            readSaveData();
        } catch (Exception ex) {
        }
    }

    /**
     * Splits a 0xRRGGBB color into channels; for example, 0x336699 sets red 0x33, green 0x66 and
     * blue 0x99.
     */
    private static void fillColoredRect(int x, int y, int width, int height, int color) {
        BaseCanvas.screenGraphics.setColor(color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff);
        BaseCanvas.screenGraphics.fillRect(x, y, width, height);
    }

    /**
     * Sets the frame on the shared sprites[3] before drawing, so that frame stays selected on the
     * sprite after the call.
     */
    private static void drawHudText(int unused, int frame, String text, int x, int y, int color) {
        sprites[3].setFrame(frame);
        sprites[3].drawText(BaseCanvas.screenGraphics, text, x, y, color, true);
    }

    public static void storeBounds(int left, int top, int right, int bottom, boolean flag, GameObject obj) {
        int[] bounds = {left, top, right, bottom};
    }

    /**
     * Converts world bounds to local bounds for objects in lists 6 and 8. It subtracts the
     * horizontal offset Cursor.sizes[1][12] and the vertical offset Cursor.getOffset(1). For
     * example, bounds [100, 50, 116, 66] with offsets 40 and 10 become [60, 40, 76, 56].
     */
    private static void updateActorBounds() {
        GameObject obj = GameObject.lists[6];
        int offsetX = Cursor.sizes[1][12];
        int offsetY = Cursor.getOffset(1);
        for (; obj != null; obj = obj.next) {
            obj.localBounds[0] = obj.bounds[0] - offsetX;
            obj.localBounds[1] = obj.bounds[1] - offsetY;
            obj.localBounds[2] = obj.bounds[2] - offsetX;
            obj.localBounds[3] = obj.bounds[3] - offsetY;
        }
        for (GameObject entry = GameObject.lists[8]; entry != null; entry = entry.next) {
            entry.localBounds[0] = entry.bounds[0] - offsetX;
            entry.localBounds[1] = entry.bounds[1] - offsetY;
            entry.localBounds[2] = entry.bounds[2] - offsetX;
            entry.localBounds[3] = entry.bounds[3] - offsetY;
        }
    }

    /**
     * Byte 1 of saveData doubles as the switch that isSoundOn reads before any sound call;
     * only the in-memory record changes here.
     */
    private static void setSoundOn(boolean flag) {
        saveData[1] = (byte) (flag ? 1 : 0);
    }

    private static boolean isSoundOn() {
        return saveData[1] == 1;
    }

    /**
     * Negative ids are ignored, and nothing plays unless byte 1 of saveData is 1.
     */
    static void playSfx(int id, boolean flag) {
        if (id < 0)
            return;
        if (isSoundOn())
            SoundPlayer.play(id);
    }

    static void stopAllSound() {
        if (isSoundOn())
            SoundPlayer.stop();
    }

    private static void flushSound() {
        if (isSoundOn())
            SoundPlayer.stop();
    }

    private static void playSelectSound() {
        GameScreen.playSfx(11, false);
    }

    private static void playBackSound() {
        GameScreen.playSfx(11, false);
    }

    /**
     * Pixel coordinates are divided into 8-pixel tiles; for example, (17, 5) checks tile (2, 0).
     * Java division truncates toward zero, so pixels -1 to -7 map to tile 0 rather than off the
     * map.
     */
    public static boolean isTileFree(int x, int y) {
        return !checkTileFlags(x / 8, y / 8, 8);
    }

    public static boolean isTileSolid(int x, int y) {
        return checkTileFlags(x / 8, y / 8, 2);
    }

    /**
     * Outside the map, the result is whether flags shares a bit with 12. Flag 8 tests true there,
     * so isTileFree reports false; flag 2 tests false, so isTileSolid reports false. Tile indexes
     * of 255 and above match only an empty mask; other tiles look up their flag byte in
     * tileFlags.
     */
    private static boolean checkTileFlags(int tx, int ty, int flags) {
        int tile;
        if (tx < 0 || ty < 0 || tx >= Cursor.sizes[1][2] || ty >= Cursor.sizes[1][3])
            return (12 & flags) != 0;
        if ((tile = Cursor.getTile(1, tx, ty)) >= 255)
            return flags == 0;
        return (tileFlags[tile] & flags) != 0;
    }

    /**
     * Parses the packed script. Byte 0 is the cinematic count, then three bytes per cinematic (a
     * little-endian id and a track count), then the tracks back to back. Each track has a type
     * byte, a flag byte, two more bytes for types 2 and 3, and a little-endian entry count. Each
     * entry has two skipped bytes, a command count, and commands made of an opcode plus fixed
     * operand bytes. Only track offsets are recorded here.
     */
    private static void loadCinematics(byte[] data) {
        int cinematic;
        int entry;
        int record;
        trackCount = 0;
        // Offsets are held as short, so the script must stay under 32768 bytes for them to remain
        // positive.
        short pos = 1;
        // For example, data[0] = 2 with track counts 1 and 3 gives trackCount 4, and the first
        // track starts at offset 7, which is 1 + 2 * 3.
        cinematicIds = new short[cinematicTotal = data[0] & 0xff];
        tracksPerCinematic = new byte[cinematicTotal];
        new StringBuffer().append("_nCinematicsCount=").append(cinematicTotal);
        for (int i = 0; i < cinematicTotal; i++) {
            cinematicIds[i] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            short next = (short) (pos + 2);
            pos = (short) (next + 1);
            tracksPerCinematic[i] = data[next];
            trackCount += tracksPerCinematic[i];
        }
        new StringBuffer().append("total tracks: ").append(trackCount);
        // One extra slot holds the end offset of the last track, which startTrack reads as that
        // track's end.
        trackOffsets = new short[trackCount + 1];
        cinematicActive = new boolean[trackCount];
        frameCounters = new int[trackCount];
        trackKinds = new byte[trackCount];
        trackFlags = new byte[trackCount];
        lastRecordPos = new int[trackCount];
        nextRecordPos = new int[trackCount];
        trackEnd = new int[trackCount];
        trackStepX = new int[trackCount];
        trackStepY = new int[trackCount];
        objects = new GameObject[trackCount];
        cinematicObjects = new GameObject[trackCount];
        // The whole array is kept so startTrack can later read actor ids and entry offsets from
        // it.
        scriptData = data;
        int track = 0;
        for (cinematic = 0; cinematic < cinematicTotal; cinematic++) {
            for (entry = 0; entry < tracksPerCinematic[cinematic]; entry++) {
                trackOffsets[track] = pos;
                byte type = data[pos];
                trackKinds[track] = type;
                trackFlags[track] = data[pos + 1];
                short next = (short) (pos + 2);
                if (type == 2 || type == 3)
                    next += 2;
                short count = (short) ((data[next + 1] & 0xff) << 8 | data[next] & 0xff);
                pos = (short) (next + 2);
                for (record = 0; record < count; record++) {
                    // Skips two bytes of each entry to reach its command count.
                    short countPos = (short) (pos + 2);
                    pos = (short) (countPos + 1);
                    byte commandCount = data[countPos];
                    for (int command = 0; command < commandCount; command++) {
                        short opPos = pos;
                        pos++;
                        // skip the operand bytes of each command
                        switch (data[opPos]) {
                            case 11:
                                pos += 4;
                                break;
                            case 12:
                                pos += 4;
                                break;
                            case 13:
                                pos += 5;
                                break;
                            case 21:
                                pos += 4;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 23:
                                pos += 4;
                                break;
                            case 24:
                                pos += 4;
                                break;
                            case 31:
                                pos += 4;
                                break;
                            case 32:
                                pos += 2;
                                break;
                            case 34:
                                pos += 4;
                                break;
                            case 35:
                                pos += 6;
                                break;
                            case 36:
                                pos += 8;
                                break;
                            case 37:
                                pos += 2;
                                break;
                            case 38:
                                pos += 4;
                                break;
                            case 39:
                                pos += 6;
                                break;
                            case 41:
                                pos += 4;
                                break;
                            case 42:
                                pos++;
                                break;
                            case 43:
                                pos += 4;
                                break;
                            case 44:
                                pos += 4;
                                break;
                            case 50:
                                pos += 4;
                                break;
                            case 51:
                                pos += 4;
                                break;
                            case 52:
                                pos += 4;
                                break;
                            case 53:
                                pos += 2;
                                break;
                            case 54:
                                pos += 2;
                                break;
                            case 55:
                                pos += 10;
                                break;
                            case 56:
                                pos += 4;
                                break;
                            case 57:
                                pos += 8;
                                break;
                            case 58:
                                pos += 4;
                                break;
                            case 59:
                                pos += 8;
                                break;
                            case 60:
                                pos += 6;
                                break;
                            case 61:
                                pos += 6;
                                break;
                            case 62:
                                pos += 2;
                                break;
                            case 63:
                                pos += 8;
                                break;
                            case 64:
                                pos += 2;
                                break;
                            case 65:
                                pos += 6;
                                break;
                            case 66:
                                pos += 6;
                                break;
                            case 67:
                                pos += 4;
                                break;
                            case 68:
                                pos += 6;
                                break;
                            case 69:
                                pos += 2;
                                break;
                            case 70:
                                pos += 2;
                                break;
                            case 71:
                                pos += 2;
                                break;
                            case 72:
                                pos += 6;
                                break;
                            case 73:
                                pos += 2;
                                break;
                            case 74:
                                pos += 4;
                                break;
                            // Unlisted opcodes take no operand bytes; a wrong length in this table
                            // would shift every later track offset.
                            default:
                                break;
                        }
                    }

                }
                track++;
            }

        }
        // The sentinel is the offset just past the final command of the last track.
        trackOffsets[trackCount] = pos;
    }

    /**
     * Stops the track first so any actor it held is released, then rearms it. The frame and rank
     * counters restart at -1, the end comes from the next track's start offset, and nextRecordPos
     * receives the offset where its data begins.
     */
    private static void startTrack(int track, boolean flag) {
        new StringBuffer().append("Starting track ").append(track);
        stopTrack(track);
        cinematicActive[track] = true;
        frameCounters[track] = -1;
        lastRecordPos[track] = -1;
        trackEnd[track] = trackOffsets[track + 1];
        trackStepX[track] = 0;
        trackStepY[track] = 0;
        // +2 skips the type and flag bytes.
        int pos = trackOffsets[track] + 2;
        switch (trackKinds[track]) {
            case 2: {
                // A type 2 track binds the actor found by this little-endian id; if no actor is
                // found, objects[track] stays null.
                short actorId = (short) ((scriptData[pos + 1] & 0xff) << 8 |
                        scriptData[pos] & 0xff);
                pos += 2;
                GameObject actor = GameObject.findActor(actorId);
                new StringBuffer().append("Getting actor = ").append(actorId);
                if (actor != null) {
                    objects[track] = actor;
                    // Only actors of kind 1, 2, 3, 5 or 6, or of a kind accepted by isActorType,
                    // enter state 22. Other actors stay bound to the track with no state change.
                    if (actor.kind != 3 && actor.kind != 1 &&
                            actor.kind != 6 && actor.kind != 5 &&
                            actor.kind != 2 && !GameObject.isActorType(actor.kind))
                        break;
                    actor.setState(22, -1);
                }
                break;
            }
            case 3:
                // A type 3 track also carries a two-byte actor id, which is not bound here.
                pos += 2;
                break;
        }
        // Skips the two-byte entry count, so for a type 2 or 3 track nextRecordPos points at its
        // first entry.
        pos += 2;

        nextRecordPos[track] = pos;
        // Bit value 2 of the track flags records the caller's flag; clearCinematicFlags clears it
        // for a whole cinematic.
        if (flag)
            trackFlags[track] |= 2;
        else
            trackFlags[track] &= ~2;
    }

    /**
     * Releases a bound actor by sending it state 23, except a kind 6 actor whose flags[29] is 1.
     * It then empties both object slots of the track.
     */
    private static void stopTrack(int track) {
        GameObject obj;
        cinematicActive[track] = false;
        if ((obj = objects[track]) != null &&
                (obj.kind != 6 || obj.flags[29] != 1))
            obj.setState(23, -1);
        objects[track] = null;
        cinematicObjects[track] = null;
    }

    /**
     * Finds the cinematic by id and applies action to each of its tracks: 0 stops and releases, 1
     * only clears the active flag, and 2 sets it again. Any other action changes nothing yet still
     * returns true. It also overwrites cinematicFirstTrack and cinematicTrackCount, so a later
     * endCinematic acts on this cinematic's range.
     */
    private static boolean stopCinematic(int cinematicId, int action) {
        for (int i = 0; i < cinematicTotal; i++) {
            if (cinematicIds[i] == cinematicId) {
                int first = 0;
                // Prefix sum of track counts: with counts {1, 3, 2}, index 2 starts at track 4 and
                // covers tracks 4 and 5.
                for (int k = 0; k < i; k++)
                    first += tracksPerCinematic[k];
                cinematicFirstTrack = first;
                cinematicTrackCount = tracksPerCinematic[i];
                for (int t = 0; t < cinematicTrackCount; t++) {
                    switch (action) {
                        case 0:
                            stopTrack(cinematicFirstTrack + t);
                            break;
                        case 1:
                            cinematicActive[cinematicFirstTrack + t] = false;
                            break;
                        case 2:
                            cinematicActive[cinematicFirstTrack + t] = true;
                            break;
                        default:
                            break;
                    }
                }

                new StringBuffer().append("Stop Cinematic Track ").append(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Clears bit value 2 on every track of the matching cinematic without touching active state;
     * false means no cinematic has that id.
     */
    private static boolean clearCinematicFlags(int cinematicId) {
        for (int i = 0; i < cinematicTotal; i++) {
            if (cinematicIds[i] == cinematicId) {
                int first = 0;
                for (int k = 0; k < i; k++)
                    first += tracksPerCinematic[k];
                for (int k = 0; k < tracksPerCinematic[i]; k++)
                    trackFlags[first + k] &= ~2;
                return true;
            }
        }
        return false;
    }

    /**
     * backgroundMode and the pending request are set before the lookup, so they change even when
     * the id is not found and false is returned.
     */
    private static boolean startCinematic(int cinematicId, boolean flag) {
        backgroundMode = flag;
        if (flag)
            setBottomMessages(-2, 5, false);
        for (int i = 0; i < cinematicTotal; i++) {
            if (cinematicIds[i] == cinematicId) {
                new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(cinematicId);
                GameScreen.beginCinematic(i);
                return true;
            }
        }

        new StringBuffer().append("Fail to Start Cinematic  : ").append(cinematicId);
        return false;
    }

    /**
     * Switches to game state 2, counts the start in cinematicTimer, drops bossSprite and pauses
     * the player, resetting it when it has colorSlots. It then starts every track of the cinematic
     * with the flag cleared.
     */
    private static void beginCinematic(int index) {
        // Objects in list 1 get stepDivisor -1 and maxStep 0 before any track starts.
        for (GameObject obj = GameObject.lists[1]; obj != null; obj = obj.next) {
            obj.stepDivisor = -1;
            obj.maxStep = 0;
        }
        GameScreen.setGameState(2);
        ++cinematicTimer;
        new StringBuffer().append("Set Game State to Cinematic ").append(cinematicTimer);
        bossSprite = null;
        if (player != null) {
            player.paused = true;
            if (player.colorSlots != null)
                player.reset(0);
        }
        int first = 0;
        for (int i = 0; i < index; i++)
            first += tracksPerCinematic[i];
        cinematicFirstTrack = first;
        cinematicTrackCount = tracksPerCinematic[index];
        for (int i = 0; i < cinematicTrackCount; i++)
            startTrack(cinematicFirstTrack + i, false);
    }

    /**
     * Unlike startCinematic, this leaves the game state and the player untouched and passes flag
     * on to each track. Only the first cinematic with that id is started, and an unknown id does
     * nothing.
     */
    private static void startBackgroundCinematic(int cinematicId, boolean flag) {
        new StringBuffer().append("_nCinematicsCount = ").append(cinematicTotal);
        for (int i = 0; i < cinematicTotal; i++) {
            if (cinematicIds[i] == cinematicId) {
                new StringBuffer().append("StartBackGroundCinematicID ").append(cinematicId);
                startTracksOf(i, flag);
                break;
            }
        }
    }

    private static void startTracksOf(int index, boolean flag) {
        int first = 0;
        for (int i = 0; i < index; i++)
            first += tracksPerCinematic[i];
        new StringBuffer().append("Num of tracks in : ").append(index).append(" = ").append(tracksPerCinematic[index]);
        for (int i = 0; i < tracksPerCinematic[index]; i++)
            startTrack(first + i, flag);
    }

    /**
     * player must be non-null here. Only the range recorded by the last beginCinematic or
     * stopCinematic is stopped, and then the game moves to state 3.
     */
    private static void endCinematic() {
        player.setState(23, -1);
        for (int i = 0; i < cinematicTrackCount; i++)
            stopTrack(cinematicFirstTrack + i);
        GameScreen.setGameState(3);
    }
}
