/**
 * Drives scripted cinematics as a set of parallel tracks, each a byte stream in scriptData whose
 * state lives at the same index in the static per-track arrays. A track is a run of keyframe
 * records: a 16-bit frame number, a command count, then that many opcodes with little-endian
 * operands. On the frame a record's number is reached, updateTrack runs its commands. These move
 * layer 1 and cameraFocus, reposition or re-flag a track's object, or forward to runCommand and
 * updateEntity. It then peeks at the next record to work out a per-frame step, which moves the
 * camera, a GameObject or a cinematic object on the frames in between, until the track's offset
 * becomes -1.
 */
public final class GameScreen extends BaseCanvas
        implements Config, Listener, Layout2 {

    private static int levelTextRanges[] = {
        2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16
    };
    /**
     * Byte stream holding the track records read by updateTrack; offsets into it are kept per
     * track in nextRecordPos, lastRecordPos and trackEnd.
     */
    private static byte scriptData[];
    /**
     * Per-track frame count, incremented once per updateTrack call and compared for exact equality
     * with the pending record's frame number, so record frame numbers must rise strictly or a
     * record is never reached.
     */
    private static int frameCounters[];
    /**
     * Per-track kind that picks what moves between keyframes: 1 the camera through layer 1, 2 the
     * entry in objects, 3 the entry in cinematicObjects; any other value moves nothing.
     */
    private static byte trackKinds[];
    /**
     * Per-track bits; only bit 0 is read here, and without it nothing moves between keyframes, so
     * positions change only when a record fires.
     */
    private static byte trackFlags[];
    /**
     * Per-track offset of the record that fired most recently, saved before nextRecordPos moves
     * past it.
     */
    private static int lastRecordPos[];
    /**
     * Per-track offset of the next record to fire, or -1 once the track has run past trackEnd,
     * which makes updateTrack return true at once.
     */
    private static int nextRecordPos[];
    /**
     * Per-track offset where a track's records stop; once the parse position reaches it the track
     * ends.
     */
    private static int trackEnd[];
    /**
     * Per-track X step added on each in-between frame, in the same left-shifted-by-8 units as
     * posX; reset to 0 whenever a record fires.
     */
    private static int trackStepX[];
    /**
     * Per-track Y step, the counterpart of trackStepX for posY, also reset to 0 whenever a record
     * fires.
     */
    private static int trackStepY[];
    /**
     * Per-track object moved and re-flagged by opcodes 21 to 24 and by kind 2 tracks; an entry may
     * be null, which the position and animation opcodes and the kind 2 step check for.
     */
    private static GameObject objects[];
    /**
     * Per-track object moved, animated and re-flagged by opcodes 41 to 44 and by kind 3 tracks;
     * entries are dereferenced directly, so those opcodes and kind 3 tracks need a non-null entry
     * at their index.
     */
    private static GameObject cinematicObjects[];
    /**
     * Cleared whenever opcode 11 or 12 sets the camera position.
     */
    private static GameObject bossSprite;
    /**
     * Set to true whenever the camera is moved by opcode 11 or by a kind 1 step; this method never
     * sets it back to false.
     */
    private static boolean cameraMoved;
    /**
     * Camera position in left-shifted-by-8 units, always rewritten from layer 1 after the layer
     * moves so the two agree.
     */
    public static GameObject cameraFocus;
    /**
     * Half of this width is subtracted by opcode 12 and by the kind 1 step setup so a target point
     * ends up in the middle of the screen.
     */
    public static int screenWidth;
    /**
     * Used with screenWidth to centre opcode 12 targets vertically.
     */
    public static int screenHeight;
    /**
     * Selects between opcodes 57 and 59: the command of opcode 57 runs only while this is true,
     * that of opcode 59 only while it is false.
     */
    private static boolean conditionResult;

    // Runs one frame of a scripted cinematic track: when the track's frame counter reaches the
    // next keyframe, its commands are executed and the per-frame movement towards the following
    // keyframe is worked out; in between, the camera or object is moved by that step.
    // Returns true once the track has ended.
    private static boolean updateTrack(int index) {
        // An ended track does nothing further, not even counting frames.
        if (nextRecordPos[index] == -1) {
            return true;
        }
        // Counted before the comparison, so a record fires on the call whose incremented count
        // equals its frame number.
        frameCounters[index]++;
        // values in the script are little-endian
        short recordFrame = (short) ((scriptData[nextRecordPos[index] + 1] & 0xff) << 8 | scriptData[nextRecordPos[index]] & 0xff);
        // Only an exact match fires the record; on every other frame the else branch below applies
        // the step instead.
        if (frameCounters[index] == recordFrame) {
            // Skip the 2-byte frame number; the next byte is the number of commands in this
            // record.
            int pos = nextRecordPos[index] + 2;
            int count = scriptData[pos++] & 0xff;
            // Each opcode must advance pos past exactly its own operands; the switch has no
            // default, so an opcode not listed here consumes none and its operands would be read
            // as the following opcodes.
            for (int step = 0; step < count; step++) {
                switch (scriptData[pos++] & 0xff) {
                    case 11: // '\013'
                    {
                        // Opcode 11 places layer 1's origin at x, y directly, unlike opcode 12
                        // which centres the screen on the point.
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        MapLayers.setPosition(1, x, y);
                        // Read back from the layer so cameraFocus matches the position layer 1
                        // actually holds, shifted left 8 to match GameObject positions.
                        cameraFocus.posX = (MapLayers.layerData[1][12]) << 8;
                        cameraFocus.posY = (MapLayers.getY(1)) << 8;
                        // Only this camera opcode notifies objects and sets cameraMoved; opcode 12
                        // below does neither.
                        GameObject.onCameraMoved();
                        cameraMoved = true;
                        bossSprite = null;
                        break;
                    }

                    case 12: // '\f'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Half a screen is taken off each coordinate so x, y lands in the screen
                        // centre; with a 240 by 320 screen, a target of 500, 400 puts the layer at
                        // 380, 240.
                        MapLayers.setPosition(1, x - screenWidth / 2, y - screenHeight / 2);
                        cameraFocus.posX = (MapLayers.layerData[1][12]) << 8;
                        cameraFocus.posY = (MapLayers.getY(1)) << 8;
                        bossSprite = null;
                        break;
                    }

                    case 13: // '\r'
                    {
                        // Opcode 13 carries five operand bytes that are skipped so the opcodes
                        // after it stay aligned; opcode 31 likewise skips four and opcode 32 two.
                        pos++;
                        pos += 2;
                        pos += 2;
                        break;
                    }

                    case 31: // '\037'
                    {
                        pos += 2;
                        pos += 2;
                        break;
                    }

                    case 32: // ' '
                    {
                        pos += 2;
                        break;
                    }

                    case 37: // '%'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Opcodes 37, 38, 39 and 63 pass their first operand as the command number
                        // to runCommand and fill the unused argument slots with -1.
                        runCommand(x, -1, -1, -1, -1);
                        break;
                    }

                    case 38: // '&'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(x, y, -1, -1, -1);
                        break;
                    }

                    case 39: // '\''
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(x, y, z, -1, -1);
                        break;
                    }

                    case 41: // ')'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Coordinates are stored shifted left 8, the unit posX and posY use, so 10
                        // becomes 2560.
                        cinematicObjects[index].posX = x << 8;
                        cinematicObjects[index].posY = y << 8;
                        break;
                    }

                    case 42: // '*'
                    {
                        int animIndex = scriptData[pos++] & 0xff;
                        cinematicObjects[index].animation.setAnim(animIndex, -1);
                        break;
                    }

                    case 43: // '+'
                    {
                        // Four little-endian bytes form a 32-bit mask; bytes 0x01, 0x00, 0x80,
                        // 0x00 give 0x800001.
                        int flags = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16 | (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                        pos += 4;
                        // When bit 23 is in the mask it only sets flag23 and none of its bits
                        // reach flags, so with 0x800001 bit 0 of flags is left unchanged.
                        if ((flags & 0x800000) != 0) {
                            cinematicObjects[index].flag23 = true;
                        } else {
                            cinematicObjects[index].flags |= flags;
                        }
                        break;
                    }

                    case 44: // ','
                    {
                        int flags = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16 | (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                        pos += 4;
                        if ((flags & 0x800000) != 0) {
                            cinematicObjects[index].flag23 = false;
                        } else {
                            // Mirror of opcode 43: clears the mask bits from flags, or only flag23
                            // when bit 23 is in the mask.
                            cinematicObjects[index].flags &= ~flags;
                        }
                        break;
                    }

                    case 21:
                    {
                        new StringBuffer().append("Object Track Index ").append(index);
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        new StringBuffer().append("Object SetPos ").append(index).append(", ").append(x).append(", ").append(y);

                        // A null entry still has its operands consumed above, so the stream stays
                        // aligned.
                        if (objects[index] != null) {
                            objects[index].posX = (x << 8);
                            objects[index].posY = (y << 8);
                        }
                        break;
                    }

                    case 22:
                    {
                        int animIndex = scriptData[pos++] & 0xff;
                        if (objects[index] != null) {
                            if (objects[index].animation != null) {
                                new StringBuffer().append("Object ").append(objects[index].id).append(" SetAnim ").append(animIndex);
                                objects[index].animation.setAnim(animIndex, -1);
                            }
                        }
                        break;
                    }

                    case 23:
                    {
                        // Unlike opcode 43, this assigns the whole mask to flags, replacing any
                        // bits set earlier, and bits 23 and 29 additionally set flag23 and
                        // animStopped.
                        int flags = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16 | (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(objects[index].spriteIndex).append(" mmap ").append(objects[index].mmapIndex).append(" Object AddFlags ").append(flags);
                        if ((flags & 0x800000) != 0) {
                            objects[index].flag23 = true;
                        }
                        if ((flags & 0x20000000) != 0) {
                            new StringBuffer().append("Stop the Object Anim at Index = ").append(index);
                            objects[index].animStopped = true;
                        }
                        objects[index].flags = flags;
                        break;
                    }

                    case 24:
                    {
                        int flags = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16 | (scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff;
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(objects[index].spriteIndex).append(" mmap ").append(objects[index].mmapIndex).append(" Object RemoveFlags ").append(flags);
                        if ((flags & 0x800000) != 0) {
                            objects[index].flag23 = false;
                        }
                        // Bit 29 clears animStopped, undoing opcode 23; the mask bits are then
                        // cleared from flags even when bit 23 or 29 was present.
                        if ((flags & 0x20000000) != 0) {
                            new StringBuffer().append("Resume the Object Anim  at Index = ").append(index);
                            objects[index].animStopped = false;
                        }
                        objects[index].flags &= ~flags;
                        break;
                    }

                    case 63: // '?'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short w = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(x, y, z, w, -1);
                        break;
                    }

                    case 35:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Opcodes 34, 35 and 36 hand two, three or four operands to updateEntity,
                        // with -1 in the slots they lack.
                        updateEntity(x, y, z, -1);
                        break;
                    }

                    case 36: // '$'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short w = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        updateEntity(x, y, z, w);
                        break;
                    }

                    case 34:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        updateEntity(x, y, -1, -1);
                        break;
                    }

                    case 50:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(x).append("   ").append(y);
                        new StringBuffer().append("Starting ").append(y);
                        // Opcodes 50 to 74 map to fixed runCommand numbers with their operands
                        // following; opcode 50 becomes command 100 with x and y.
                        runCommand(100, x, y, -1, -1);
                        break;
                    }

                    case 51:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(104, x, y, -1, -1);
                        break;
                    }

                    case 52:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(105, x, y, -1, -1);
                        break;
                    }

                    case 56:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(107, x, y, -1, -1);
                        break;
                    }

                    case 59:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short w = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Operands are read even when the command is skipped, so the stream stays
                        // aligned either way.
                        if (!conditionResult) {
                            runCommand(110, x, y, z, w);
                        }
                        break;
                    }

                    case 58:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(109, x, y, -1, -1);
                        break;
                    }

                    case 57:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short w = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        if (conditionResult) {
                            // Unlike the other fixed-number opcodes, opcode 57 uses its first
                            // operand as the command number.
                            runCommand(x, y, z, w, -1);
                        }
                        break;
                    }

                    case 62:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(113, x, -1, -1, -1);
                        break;
                    }

                    case 72:
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(134, x, y, z, -1);
                        break;
                    }

                    case 53: // '5'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(103, x, -1, -1, -1);
                        break;
                    }

                    case 54: // '6'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(106, x, -1, -1, -1);
                        break;
                    }

                    case 55: // '7'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short w = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short v = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        // Operands are read in the order x, y, z, w, v but passed out of that
                        // order: x, y go to command 104, then w, v to command 105, then z to
                        // command 106.
                        runCommand(104, x, y, -1, -1);
                        runCommand(105, w, v, -1, -1);
                        runCommand(106, z, -1, -1, -1);
                        break;
                    }

                    case 60: // '<'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(111, x, y, z, -1);
                        break;
                    }

                    case 64: // '@'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(116, x, -1, -1, -1);
                        break;
                    }

                    case 65: // 'A'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(118, x, y, z, -1);
                        break;
                    }

                    case 66: // 'B'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(119, x, y, z, -1);
                        break;
                    }

                    case 61: // '='
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(112, x, y, z, -1);
                        break;
                    }

                    case 67: // 'C'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(121, x, y, -1, -1);
                        break;
                    }

                    case 68: // 'D'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short z = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(122, x, y, z, -1);
                        break;
                    }

                    case 69: // 'E'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(123, x, -1, -1, -1);
                        break;
                    }

                    case 70: // 'F'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(124, x, -1, -1, -1);
                        break;
                    }

                    case 71: // 'G'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(129, x, -1, -1, -1);
                        break;
                    }

                    case 73: // 'I'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(135, x, -1, -1, -1);
                        break;
                    }

                    case 74: // 'J'
                    {
                        short x = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        short y = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        runCommand(136, x, y, -1, -1);
                        break;
                    }
                }
            }

            // Steps are reset so that, unless the next record starts with a position opcode
            // matching the track's kind, nothing moves until that record fires.
            trackStepX[index] = 0;
            trackStepY[index] = 0;
            // Kept so the offset of the record just executed is still available after nextRecordPos
            // moves on.
            lastRecordPos[index] = nextRecordPos[index];
            // pos now sits just after the last command, at the start of the next record or at the
            // end of the track; reaching trackEnd ends the track with zero steps, and updateTrack
            // returns true from the next call.
            if (pos >= trackEnd[index]) {
                nextRecordPos[index] = -1;
            } else {
                nextRecordPos[index] = pos;
                int elapsed = frameCounters[index];
                // Peek at the next record: nextFrame is its frame number, pos+2 its command count,
                // pos+3 its first opcode and pos+4 onward that opcode's operands.
                short nextFrame = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                // fixed-point step per frame towards the position given at the next keyframe
                switch (trackKinds[index]) {
                    case 1: // CAMERA
                        // Only a first opcode of 11 or 12 gives a camera target. The step is the
                        // distance from layer 1's current position to the target divided by the
                        // frames left, nextFrame minus elapsed, so the next record's frame must be
                        // later than the current one. With the layer at 100, a target of 200, frame
                        // 10 now and the next record at frame 60, that is 100 pixels over 50
                        // frames, two pixels per frame.
                        if (scriptData[pos + 3] == 11) {
                            short targetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff);
                            short targetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff);
                            trackStepX[index] = BaseCanvas.fixedDiv(((targetX - MapLayers.layerData[1][12]) << 8), ((nextFrame - elapsed) << 8));
                            trackStepY[index] = BaseCanvas.fixedDiv(((targetY - MapLayers.getY(1)) << 8), ((nextFrame - elapsed) << 8));
                            break;
                        }
                        if (scriptData[pos + 3] == 12) {
                            // With opcode 12 the target is first offset by half a screen, matching
                            // where opcode 12 itself will place the layer when the record fires.
                            int cx = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) - screenWidth / 2;
                            int cy = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) - screenHeight / 2;
                            trackStepX[index] = BaseCanvas.fixedDiv(((cx - MapLayers.layerData[1][12]) << 8), ((nextFrame - elapsed) << 8));
                            trackStepY[index] = BaseCanvas.fixedDiv(((cy - MapLayers.getY(1)) << 8), ((nextFrame - elapsed) << 8));
                        }
                        break;

                    case 2: // OBJECT
                        // Object tracks move only towards an opcode 21 target, measured from the
                        // current shifted position of objects[index], so that entry must be
                        // non-null here.
                        if (scriptData[pos + 3] == 21) {
                            short targetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff);
                            short targetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff);
                            trackStepX[index] = BaseCanvas.fixedDiv(BaseCanvas.fixedSub(targetX << 8, objects[index].posX), ((nextFrame - elapsed) << 8));
                            trackStepY[index] = BaseCanvas.fixedDiv(BaseCanvas.fixedSub(targetY << 8, objects[index].posY), ((nextFrame - elapsed) << 8));
                        }
                        break;

                    case 3: // SPECIAL_OBJECT
                        // Special tracks move only towards an opcode 41 target, measured from the
                        // current position of cinematicObjects[index].
                        if (scriptData[pos + 3] == 41) {
                            short targetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff);
                            short targetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff);
                            trackStepX[index] = BaseCanvas.fixedDiv(BaseCanvas.fixedSub(targetX << 8, cinematicObjects[index].posX), ((nextFrame - elapsed) << 8));
                            trackStepY[index] = BaseCanvas.fixedDiv(BaseCanvas.fixedSub(targetY << 8, cinematicObjects[index].posY), ((nextFrame - elapsed) << 8));
                        }
                        break;
                }
            }
        } else if ((trackFlags[index] & 1) != 0) {
            switch (trackKinds[index]) {
                case 1: // CAMERA
                    // The step is added to layer 1's whole-pixel position, the layer is moved to
                    // the result converted back to pixels, and cameraFocus is then re-read from
                    // the layer, so the camera moves in whole pixels each frame.
                    cameraFocus.posX = (MapLayers.layerData[1][12] << 8) + trackStepX[index];
                    cameraFocus.posY = (MapLayers.getY(1) << 8) + trackStepY[index];
                    MapLayers.setPosition(1, BaseCanvas.fixedToInt(cameraFocus.posX), BaseCanvas.fixedToInt(cameraFocus.posY));
                    cameraFocus.posX = (MapLayers.layerData[1][12]) << 8;
                    cameraFocus.posY = (MapLayers.getY(1)) << 8;
                    GameObject.onCameraMoved();
                    cameraMoved = true;
                    break;

                case 2: // OBJECT
                    if (objects[index] != null) {
                        objects[index].posX += trackStepX[index];
                        objects[index].posY += trackStepY[index];
                        // Unlike the camera and special cases, the object is told it has moved
                        // once both coordinates change.
                        objects[index].onMoved();
                    }
                    break;

                case 3: // SPECIAL_OBJECT
                    // Cinematic objects just accumulate the step, fractional part included, with
                    // no notification.
                    cinematicObjects[index].posX += trackStepX[index];
                    cinematicObjects[index].posY += trackStepY[index];
                    break;
            }
        }
        // False is returned even on the frame that ends the track; true comes from the first check
        // on the next call.
        return false;
    }

}
