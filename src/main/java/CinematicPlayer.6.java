/**
 * Plays cinematic tracks stored in one shared byte buffer, with advanceTrack called once per track
 * per tick. Each track has a read offset, an end offset, a tick counter and a type: 1 moves the
 * camera through tile layer 1's scroll, 2 moves objectActors[index] and 3 moves
 * spriteActors[index]. When a track's counter reaches the tick of its next key, that key's
 * commands run and work out a per-tick step toward the next key's position. The commands can place
 * actors, change their flags or animations, or pass work to triggerAction and queueEvent. On the
 * ticks between keys, tracks with flag bit 0 set add that step to whatever they drive, and camera
 * is kept equal to layer 1's scroll shifted left by eight bits.
 */
public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {

    private static int[] trackParams = {78, 38, 39, 31, 43};
    private static int[] trackValues;
    /**
     * All tracks share this buffer; each track reads only its own span, from its trackPos up to
     * but not including its trackEnd.
     */
    private static byte[] cinematicData;
    /**
     * Counts calls per track; it is incremented before the compare with the key tick, so a key at
     * tick 1 runs on the first call after the counter starts at zero.
     */
    private static int[] trackTicks;
    /**
     * Chooses what a track drives: 1 the camera, 2 the objectActors entry, 3 the spriteActors
     * entry. Any other value still runs key commands but never computes or applies a step.
     */
    private static byte[] trackTypes;
    /**
     * Only bit 0 is read: when set, the track's step is added on every tick that is not a key
     * tick; when clear, targets move only when a key's commands place them.
     */
    private static byte[] trackFlags;
    /**
     * Offset of the key that ran most recently, stored just before trackPos moves past it.
     */
    private static int[] trackPrevPos;
    /**
     * Offset of the next key's two-byte tick, or -1 once the track has ended, which makes every
     * later advanceTrack call return true at once.
     */
    private static int[] trackPos;
    /**
     * Exclusive end offset of each track's span; when the read position after a key reaches it,
     * the track ends.
     */
    private static int[] trackEnd;
    /**
     * Per-tick movement in the eight-bit-shifted units of posX and posY. It is zeroed at every key
     * and recomputed only when the next key starts with a position command.
     */
    private static int[] trackStepX;
    private static int[] trackStepY;
    /**
     * Indexed by track index, so a type 2 track at index i always drives objectActors[i], and
     * object commands act on that same entry.
     */
    private static Actor[] objectActors;
    /**
     * Same indexing as objectActors, used by type 3 tracks and by sprite commands 41 to 44.
     */
    private static Actor[] spriteActors;
    /**
     * Commands 11 and 12 set this to null; nothing else here reads or sets it.
     */
    private static Actor cameraTarget;
    /**
     * Set to true by command 11 and by camera interpolation, but not by command 12; it is never
     * cleared here.
     */
    private static boolean cameraMoved;
    /**
     * After every camera change here, its posX and posY are reloaded from layer 1's scroll shifted
     * left by 8.
     */
    public static Actor camera;
    /**
     * viewWidth and viewHeight are halved to turn a center point into a top-left scroll, as in
     * commands 12 and the type 1 step.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Selects between commands 57 and 59: 57 queues only when this is true, 59 only when it is
     * false. It is only read here.
     */
    private static boolean branchFlag;

    /**
     * Advances one cinematic track by a tick. Track data is read as little-endian values.
     * Returns true once the track has no more keys.
     */
    private static boolean advanceTrack(int index) {
        // An ended track returns true without touching its counter or any other state.
        if (trackPos[index] == -1) {
            return true;
        }
        // The counter moves before the compare, so after a key at tick 5 runs, the next call sees
        // 6.
        ++trackTicks[index];
        // Key layout: a two-byte little-endian signed tick, one count byte, then that many
        // commands, each an opcode byte followed by its operands. Because the match is by
        // equality, tick values must rise strictly from key to key, since a key whose tick is at
        // or below the counter is never reached. Ticks above 32767 read back as negative.
        short targetTick = (short) ((cinematicData[trackPos[index] + 1] & 0xFF) << 8 | cinematicData[trackPos[index]] & 0xFF);
        if (trackTicks[index] == targetTick) {
            int pos = trackPos[index] + 2;
            // The count is read unsigned (0 to 255). A count of zero runs nothing, and the key
            // only moves the track on to the next one.
            int commandCount = cinematicData[pos++] & 0xFF;
            for (int i = 0; i < commandCount; ++i) {
                // Only each case knows its operand length, so the data may hold only these
                // opcodes. An opcode without a case reads no operands, and its operand bytes would
                // then be read as opcodes.
                switch (cinematicData[pos++] & 0xFF) {
                    case 11: {
                        // Two signed 16-bit little-endian operands give layer 1's new top-left
                        // scroll; bytes 0x2C, 0x01 read as 300.
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        TileLayer.setScroll(1, arg1, arg2);
                        // The camera is reloaded from the layer rather than from arg1 and arg2, so
                        // it matches whatever setScroll stored; layers[1][12] serves as X and
                        // getScrollY(1) as Y.
                        CinematicPlayer.camera.posX = TileLayer.layers[1][12] << 8;
                        CinematicPlayer.camera.posY = TileLayer.getScrollY(1) << 8;
                        // Only this command and camera interpolation call refreshView; command 12
                        // moves the scroll without it.
                        Actor.refreshView();
                        CinematicPlayer.cameraMoved = true;
                        CinematicPlayer.cameraTarget = null;
                        break;
                    }
                    case 12: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // Centers the view on the point: with a 240 by 320 view, point (500, 400)
                        // gives scroll (380, 240).
                        TileLayer.setScroll(1, arg1 - viewWidth / 2, arg2 - viewHeight / 2);
                        CinematicPlayer.camera.posX = TileLayer.layers[1][12] << 8;
                        CinematicPlayer.camera.posY = TileLayer.getScrollY(1) << 8;
                        CinematicPlayer.cameraTarget = null;
                        break;
                    }
                    case 13: {
                        // Opcode 13 reads nothing and only steps over five operand bytes, one then
                        // two then two; opcodes 31 and 32 likewise skip four and two.
                        ++pos;
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 21: {
                        new StringBuffer().append("Object Track Index ").append(index);
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        new StringBuffer().append("Object SetPos ").append(index).append(", ").append(arg1).append(", ").append(arg2);
                        // Operands are whole pixels and shifting left by 8 converts them to actor
                        // units, e.g. 10 becomes 2560.
                        CinematicPlayer.objectActors[index].posX = arg1 << 8;
                        CinematicPlayer.objectActors[index].posY = arg2 << 8;
                        break;
                    }
                    case 22: {
                        int arg2 = cinematicData[pos++] & 0xFF;
                        new StringBuffer().append("Object ").append(CinematicPlayer.objectActors[index].name).append(" SetAnim ").append(arg2);
                        // The single unsigned byte operand (0 to 255) is passed as the animation,
                        // with -1 as the second argument.
                        CinematicPlayer.objectActors[index].animator.playAnim(arg2, -1);
                        break;
                    }
                    case 23: {
                        // A four-byte little-endian operand, so bit 31 can make it negative.
                        int arg1 = (cinematicData[pos + 3] & 0xFF) << 24 | (cinematicData[pos + 2] & 0xFF) << 16 | (cinematicData[pos + 1] & 0xFF) << 8 | (cinematicData
                                [pos] & 0xFF);
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(CinematicPlayer.objectActors[index].spriteId).append(" mmap ").append(CinematicPlayer
                                .objectActors[index].mapId).append(" Object AddFlags ").append(arg1);
                        // Bit 0x800000 also sets frozen and 0x20000000 sets animPaused, alongside
                        // storing the bits in flags.
                        if ((arg1 & 0x800000) != 0x0) {
                            CinematicPlayer.objectActors[index].frozen = true;
                        }
                        if ((arg1 & 0x20000000) != 0x0) {
                            new StringBuffer().append("Stop the Object Anim at Index = ").append(index);
                            CinematicPlayer.objectActors[index].animPaused = true;
                        }
                        // Assigns the operand as the whole flags word, so bits set earlier are
                        // dropped; sprite command 43 ORs instead.
                        CinematicPlayer.objectActors[index].flags = arg1;
                        break;
                    }
                    case 24: {
                        int arg1 = (cinematicData[pos + 3] & 0xFF) << 24 | (cinematicData[pos + 2] & 0xFF) << 16 | (cinematicData[pos + 1] & 0xFF) << 8 | (cinematicData
                                [pos] & 0xFF);
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(CinematicPlayer.objectActors[index].spriteId).append(" mmap ").append(CinematicPlayer
                                .objectActors[index].mapId).append(" Object RemoveFlags ").append(arg1);
                        // Clears the same two booleans for the same bits, then removes only the
                        // operand's bits from flags and leaves the rest as they were.
                        if ((arg1 & 0x800000) != 0x0) {
                            CinematicPlayer.objectActors[index].frozen = false;
                        }
                        if ((arg1 & 0x20000000) != 0x0) {
                            new StringBuffer().append("Resume the Object Anim  at Index = ").append(index);
                            CinematicPlayer.objectActors[index].animPaused = false;
                        }
                        CinematicPlayer.objectActors[index].flags &= ~arg1;
                        break;
                    }
                    case 31: {
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        pos += 2;
                        break;
                    }
                    case 34: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // Unused trailing arguments are passed as -1: command 34 supplies two
                        // values, 35 three and 36 four.
                        triggerAction(arg1, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        triggerAction(arg1, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        triggerAction(arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 37: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // Commands 37 to 39 take the event id itself from the data and fill the
                        // unused slots with -1.
                        queueEvent(arg1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(arg1, arg2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(arg1, arg2, arg3, -1, -1);
                        break;
                    }
                    case 41: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // Commands 41 and 42 do for spriteActors what 21 and 22 do for
                        // objectActors.
                        CinematicPlayer.spriteActors[index].posX = arg1 << 8;
                        CinematicPlayer.spriteActors[index].posY = arg2 << 8;
                        break;
                    }
                    case 42: {
                        int arg2 = cinematicData[pos++] & 0xFF;
                        CinematicPlayer.spriteActors[index].animator.playAnim(arg2, -1);
                        break;
                    }
                    case 43: {
                        int arg1 = (cinematicData[pos + 3] & 0xFF) << 24 | (cinematicData[pos + 2] & 0xFF) << 16 | (cinematicData[pos + 1] & 0xFF) << 8 | (cinematicData
                                [pos] & 0xFF);
                        pos += 4;
                        // Unlike 23, when bit 0x800000 is present only frozen changes. The break
                        // skips the OR, so none of the operand's bits reach flags; otherwise all
                        // of them are ORed in.
                        if ((arg1 & 0x800000) != 0x0) {
                            CinematicPlayer.spriteActors[index].frozen = true;
                            break;
                        }
                        final Actor actor = CinematicPlayer.spriteActors[index];
                        actor.flags |= arg1;
                        break;
                    }
                    case 44: {
                        int arg1 = (cinematicData[pos + 3] & 0xFF) << 24 | (cinematicData[pos + 2] & 0xFF) << 16 | (cinematicData[pos + 1] & 0xFF) << 8 | (cinematicData
                                [pos] & 0xFF);
                        pos += 4;
                        // Mirrors 43: with bit 0x800000 only frozen is cleared and flags stay
                        // untouched; otherwise the operand's bits are cleared from flags.
                        if ((arg1 & 0x800000) != 0x0) {
                            CinematicPlayer.spriteActors[index].frozen = false;
                            break;
                        }
                        final Actor spriteActor = CinematicPlayer.spriteActors[index];
                        spriteActor.flags &= ~arg1;
                        break;
                    }
                    case 50: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(arg1).append("   ").append(arg2);
                        new StringBuffer().append("Starting ").append(arg2);
                        // Commands 50 to 56 use fixed event ids: 50 gives 100, 51 gives 104, 52
                        // gives 105, 53 gives 103, 54 gives 106 and 56 gives 107.
                        queueEvent(100, arg1, arg2, -1, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(104, arg1, arg2, -1, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(105, arg1, arg2, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(103, arg1, -1, -1, -1);
                        break;
                    }
                    case 54: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(106, arg1, -1, -1, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg5 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // Command 55 does the work of 51, 52 and 54 in one command: operands 1 and
                        // 2 go to event 104, 4 and 5 to 105, and 3 to 106, queued in that order.
                        queueEvent(104, arg1, arg2, -1, -1);
                        queueEvent(105, arg4, arg5, -1, -1);
                        queueEvent(106, arg3, -1, -1, -1);
                        break;
                    }
                    case 56: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(107, arg1, arg2, -1, -1);
                        break;
                    }
                    case 57: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // All four operands are read before the test, so pos always moves 8 bytes
                        // whether or not the event is queued.
                        if (CinematicPlayer.branchFlag) {
                            queueEvent(arg1, arg2, arg3, arg4, -1);
                            break;
                        }
                        break;
                    }
                    case 58: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(109, arg1, arg2, -1, -1);
                        break;
                    }
                    case 59: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // The opposite branch from 57, with fixed event id 110 and all four
                        // operands passed on.
                        if (!CinematicPlayer.branchFlag) {
                            queueEvent(110, arg1, arg2, arg3, arg4);
                            break;
                        }
                        break;
                    }
                    case 60: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // Fixed ids from here on: 60 gives 111, 61 gives 112, 62 gives 113, 64
                        // gives 116, 65 gives 118, 66 gives 119, 67 gives 121, 68 gives 122, 69
                        // gives 123, 70 gives 124, 71 gives 129, 72 gives 134, 73 gives 135 and 74
                        // gives 136.
                        queueEvent(111, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 61: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(112, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 62: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(113, arg1, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        // Like 57 but with no branchFlag test, so the event is always queued.
                        queueEvent(arg1, arg2, arg3, arg4, -1);
                        break;
                    }
                    case 64: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(116, arg1, -1, -1, -1);
                        break;
                    }
                    case 65: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(118, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(119, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(121, arg1, arg2, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(122, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 69: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(123, arg1, -1, -1, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(124, arg1, -1, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(129, arg1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(134, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 73: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(135, arg1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                        pos += 2;
                        queueEvent(136, arg1, arg2, -1, -1);
                        break;
                    }
                }
            }
            // Steps are zeroed first, so a track whose next key does not begin with a position
            // command stays still until that key runs.
            CinematicPlayer.trackStepX[index] = 0;
            CinematicPlayer.trackStepY[index] = 0;
            CinematicPlayer.trackPrevPos[index] = trackPos[index];
            // pos now sits just past the last command. Reaching trackEnd ends the track, but this
            // call still returns false and only the next call returns true.
            if (pos >= CinematicPlayer.trackEnd[index]) {
                trackPos[index] = -1;
            }
            else {
                trackPos[index] = pos;
                int currentTick = trackTicks[index];
                // The next tick is only peeked: trackPos still points at it, so the next match
                // reads the same two bytes.
                short nextTick = (short) ((cinematicData[pos + 1] & 0xFF) << 8 | cinematicData[pos] & 0xFF);
                // Per-tick steps that interpolate toward the next key's position
                switch (trackTypes[index]) {
                    // Only the next key's first command is checked: pos+2 is its count, pos+3 its
                    // opcode, and pos+4 and pos+6 its X and Y. A position command later in that
                    // key gets no step, and the target jumps there when the key runs.
                    case 1: {
                        if (cinematicData[pos + 3] == 11) {
                            short arg1 = (short) ((cinematicData[pos + 4 + 1] & 0xFF) << 8 | cinematicData[pos + 4] & 0xFF);
                            short arg2 = (short) ((cinematicData[pos + 6 + 1] & 0xFF) << 8 | cinematicData[pos + 6] & 0xFF);
                            // Both operands share the eight-bit-shifted scale: moving scroll X
                            // from 100 to 164 between ticks 10 and 26 passes 64<<8 = 16384 and
                            // 16<<8 = 4096. The distance is measured from the scroll at the moment
                            // this key runs.
                            CinematicPlayer.trackStepX[index] = GameCanvas.fixedDiv((arg1 - TileLayer.layers[1][12]) << 8, (nextTick - currentTick) << 8);
                            CinematicPlayer.trackStepY[index] = GameCanvas.fixedDiv((arg2 - TileLayer.getScrollY(1)) << 8, (nextTick - currentTick) << 8);
                            break;
                        }
                        if (cinematicData[pos + 3] == 12) {
                            // A centered target is first turned into a top-left scroll, as command
                            // 12 does, so both camera cases measure the same quantity.
                            int centerX = (short) ((cinematicData[pos + 4 + 1] & 0xFF) << 8 | cinematicData[pos + 4] & 0xFF) - viewWidth / 2;
                            int centerY = (short) ((cinematicData[pos + 6 + 1] & 0xFF) << 8 | cinematicData[pos + 6] & 0xFF) - viewHeight / 2;
                            CinematicPlayer.trackStepX[index] = GameCanvas.fixedDiv((centerX - TileLayer.layers[1][12]) << 8, (nextTick - currentTick) << 8);
                            CinematicPlayer.trackStepY[index] = GameCanvas.fixedDiv((centerY - TileLayer.getScrollY(1)) << 8, (nextTick - currentTick) << 8);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (cinematicData[pos + 3] == 21) {
                            short arg1 = (short) ((cinematicData[pos + 4 + 1] & 0xFF) << 8 | cinematicData[pos + 4] & 0xFF);
                            short arg2 = (short) ((cinematicData[pos + 6 + 1] & 0xFF) << 8 | cinematicData[pos + 6] & 0xFF);
                            // The actor's posX is already in shifted units, so only the target is
                            // shifted before fixedDelta measures the gap from the current
                            // position.
                            CinematicPlayer.trackStepX[index] = GameCanvas.fixedDiv(GameCanvas.fixedDelta(arg1 << 8, CinematicPlayer.objectActors[index].posX), (nextTick - currentTick) << 8);
                            CinematicPlayer.trackStepY[index] = GameCanvas.fixedDiv(GameCanvas.fixedDelta(arg2 << 8, CinematicPlayer.objectActors[index].posY), (nextTick - currentTick) << 8);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (cinematicData[pos + 3] == 41) {
                            short arg1 = (short) ((cinematicData[pos + 4 + 1] & 0xFF) << 8 | cinematicData[pos + 4] & 0xFF);
                            short arg2 = (short) ((cinematicData[pos + 6 + 1] & 0xFF) << 8 | cinematicData[pos + 6] & 0xFF);
                            // Same step calculation as type 2, measured from the sprite actor's
                            // current position.
                            CinematicPlayer.trackStepX[index] = GameCanvas.fixedDiv(GameCanvas.fixedDelta(arg1 << 8, CinematicPlayer.spriteActors[index].posX), (nextTick - currentTick) << 8);
                            CinematicPlayer.trackStepY[index] = GameCanvas.fixedDiv(GameCanvas.fixedDelta(arg2 << 8, CinematicPlayer.spriteActors[index].posY), (nextTick - currentTick) << 8);
                            break;
                        }
                        break;
                    }
                }
            }
        }
        else {
            // Reached only on ticks that do not match a key; on a key tick the target is placed by
            // commands or left where it is.
            int flagBits = CinematicPlayer.trackFlags[index];
            if ((flagBits & 0x1) != 0x0) {
                switch (CinematicPlayer.trackTypes[index]) {
                    case 1: {
                        // The new camera position is the current scroll plus the step. It is
                        // written to the layer as whole pixels through fromFixed and then reloaded
                        // from the layer, so any fraction of a pixel the step adds is dropped and
                        // does not build up from tick to tick.
                        CinematicPlayer.camera.posX = (TileLayer.layers[1][12] << 8) + CinematicPlayer.trackStepX[index];
                        CinematicPlayer.camera.posY = (TileLayer.getScrollY(1) << 8) + CinematicPlayer.trackStepY[index];
                        TileLayer.setScroll(1, GameCanvas.fromFixed(CinematicPlayer.camera.posX), GameCanvas.fromFixed(CinematicPlayer.camera.posY));
                        CinematicPlayer.camera.posX = TileLayer.layers[1][12] << 8;
                        CinematicPlayer.camera.posY = TileLayer.getScrollY(1) << 8;
                        Actor.refreshView();
                        // Camera interpolation marks cameraMoved each tick it runs, as command 11
                        // does.
                        cameraMoved = true;
                        break;
                    }
                    case 2: {
                        final Actor objectForX = CinematicPlayer.objectActors[index];
                        objectForX.posX += CinematicPlayer.trackStepX[index];
                        final Actor objectForY = CinematicPlayer.objectActors[index];
                        objectForY.posY += CinematicPlayer.trackStepY[index];
                        // Object actors get tick() only on interpolated ticks of a type 2 track;
                        // sprite actors in case 3 are moved without it.
                        CinematicPlayer.objectActors[index].tick();
                        break;
                    }
                    case 3: {
                        final Actor spriteForX = CinematicPlayer.spriteActors[index];
                        spriteForX.posX += CinematicPlayer.trackStepX[index];
                        final Actor spriteForY = CinematicPlayer.spriteActors[index];
                        spriteForY.posY += CinematicPlayer.trackStepY[index];
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        // Returned on every call that advanced the counter, including the one that ended the
        // track.
        return false;
    }
    
}
