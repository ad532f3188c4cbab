/*
 * Plays scripted cinematics whose tracks are read from one packed byte buffer, keeps a per-tile
 * physics flag map for tile layer 1, tests rectangles against actor lists while redrawing the
 * tiles under them, and draws full-screen black transition wipes. loadCinematics must run first,
 * since it sizes every per-track array and records where each track's script starts. The other
 * cinematic methods find a cinematic by linear search of its id and reach its tracks by summing
 * the track counts of the cinematics before it. beginCinematic and applyCinematicMode store that
 * range in currentTrackStart and currentTrackCount, which endCinematic later stops.
 */
import javax.microedition.lcdui.Graphics;

public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {

    private static boolean  busy;

    private static boolean cinematicReady;

    private static boolean cinematicLooping;

    private static int[] choiceSlots = new int[11];

    private static int[] animIds = { 77, 33, 45, 333, 49, 38, 39, 41, 43 };

    // Game state -----------------------------------------------------------
    public static final int[] stateIds = {
        0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18,
    };


    private static int[] bonusIndexes;
    private static int[] codeMenuIds;
    private static int[] alternateOptions;
    private static int[] buttonTable;

    // Collision map -------------------------------------------------------------

    private static byte[] collisionMap;
    /**
     * buildCollisionMap fills this buffer first and only then assigns it to collisionMap, so
     * readers of collisionMap never see a half-built map; afterwards both fields refer to the same
     * array.
     */
    private static byte[] collisionMapBuffer;

    // Cinematic data ------------------------------------------------------------

    /** Number of cinematics stored in the resource file. */
    private static int cinematicCount;

    /** Original cinematic IDs (16-bit, little-endian from resource). */
    private static short[] cinematicIds;

    /** Per-cinematic track count. */
    private static byte[] tracksPerCinematic;

    /** Total number of tracks across all cinematics. */
    private static int cinematicCount2;

    /** Byte offset of each track's data inside cinematicBytes (length = cinematicCount2+1). */
    private static short[] trackDataOffsets;

    /** Raw cinematic data; track scripts are read from this buffer. */
    private static byte[] cinematicBytes;

    // Per-track runtime state ---------------------------------------------------
    private static boolean[] cinematicActive;
    /**
     * Set to -1 each time startTrack starts the track, as is slotTableT.
     */
    private static int[] scores;
    /**
     * Kind byte taken from the first byte of each track; kinds 2 and 3 carry a two-byte actor id
     * after the flags byte, and for kind 2 startTrack binds that actor.
     */
    private static byte[] trackKinds;
    /**
     * Second byte of each track as loaded; bit 0x2 is the loop bit, which startTrack sets or
     * clears and clearTrackLoop clears, while the other bits keep their loaded values.
     */
    private static byte[] trackFlags;
    private static int[] slotTableT;

    /** Current read offset inside cinematicBytes for each track. */
    private static int[] trackDataPositions;

    /** End offset for each track (start of next track). */
    private static int[] trackEnd;
    /**
     * trackDx and trackDy are reset to zero whenever a track starts.
     */
    private static int[] trackDx;
    private static int[] trackDy;

    /**
     * Actor bound to each kind-2 track by startTrack; stopTrack sends it action 23 and empties the
     * slot.
     */
    private static Actor[] objects;
    private static Actor[] sprites2;

    // Current playback range (set when a cinematic state starts)
    private static int currentTrackCount;
    /**
     * First global track index of the range last set by beginCinematic or applyCinematicMode;
     * endCinematic stops currentTrackCount tracks starting here, so a later applyCinematicMode
     * call moves what endCinematic will stop.
     */
    private static int currentTrackStart;
    /**
     * Holds the aniFlag given to the most recent startCinematic call, whether or not the id was
     * found.
     */
    private static boolean flagG;

    /**
     * Cleared each time beginCinematic enters the cinematic state.
     */
    private static Actor focusObject;

    /** Counts how many cinematics have been entered. */
    private static int cinematicStateCounter;

    /** Array of all loaded sprites. */
    public static Sprite[] sprites;

    /** Currently active tileset sprite for the map. */
    private static Sprite currentTileset;

    /** Physics flags for each tile value. */
    private static byte[] audioData;
    /**
     * collidesWithActor compares this with stateIds[10] and stateIds[15] to relax its left-edge
     * test and to apply the placement check.
     */
    public static int currentAction;

    /** Reference to the main game actor. */
    public static Actor player;

    /** Persistent settings flags. */
    public static byte[]    saveData;

    // Transition variables -----------------------------------------------------

    private static int effectType;
    /**
     * Counts down by one per drawn wipe frame; when it reaches zero the wipe sets effectType to
     * -1, so one value of effectType covers the whole effect until then.
     */
    private static int effectTimer;
    private static int effectDuration;


    /**
     * Fill a rectangle with an RGB color.
     */
    private static void fillColorRect(int x , int y, int w, int h, int color){
        // Splits a packed 0xRRGGBB value into channels: 0xFF8000 gives 255, 128 and 0.
        GameCanvas.screenGraphics.setColor( ( color >> 16) & 0xff   , ( color >> 8) & 0xff , color & 0xff   );
        GameCanvas.screenGraphics.fillRect(x , y , w  , h);

    }

    /**
     * Draw text with one of the loaded sprites.
     *
     * @param id   sprite index
     * @param col  animation set on the sprite before drawing
     * @param text text to draw
     * @param x    X coordinate
     * @param y    Y coordinate
     * @param anim value passed on to drawText
     */
    public static void drawLabel(int id, int col, String text, int x, int y, int anim) {
        // The animation is set on the shared sprite and stays set after the call, so later drawing
        // with the same sprite sees it.
        sprites[id].setAnimation(col);
        sprites[id].drawText(GameCanvas.screenGraphics, text, x, y, anim, true);
    }

    /**
     * Clear the full screen with black.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Horizontal window-blind effect.
     */
    private static void wipeBars(Graphics g) {
        // Bar width in pixels: type 16 shrinks it as the timer counts down, type 15 grows it, and
        // the divisor drops by one for type 15 so the last drawn frame reaches full width. Example
        // with duration 10 and width 240: type 16 at timer 5 gives 120; type 15 at timer 2 gives 8
        // * 240 / 9 = 213.
        int h1 =
                (effectType == 16 ?
                        effectTimer :
                        (effectDuration - effectTimer)) * GameCanvas.screenWidth / (effectDuration - ( effectType == 15 ? 1 : 0 ));

        // The end state of each direction is drawn as a full black clear instead of bars: type 16
        // on its first frame (timer equal to duration), type 15 on its last (timer 1).
        if (((effectType == 16) && (effectTimer == effectDuration))
                || ((effectType == 15) && (effectTimer == 1))) {
            clearScreen(g);
        } else {
            // Eight 40-pixel bands; even bands grow from the left edge and odd bands from the
            // right, so neighbouring bands slide in from opposite sides.
            for (int i = 0; i < 8; i++) {
                g.setColor(0x000000);
                if ((i % 2) == 0) {
                    g.fillRect(0, i * 40, h1, 40);
                } else {
                    g.fillRect(GameCanvas.screenWidth - h1, i * 40, h1, 40);
                }
            }
        }

        // The timer is lowered after drawing, so the frame drawn with the timer at 1 is the last
        // one before the effect ends.
        effectTimer--;
        if (effectTimer == 0) {
            effectType = -1;
        }
    }

    /**
     * Mosaic wipe effect.
     */
    private static void wipeMosaic(Graphics g) {
        // t grows from 0 for type 19 and shrinks toward 0 for type 20, so the boxes close in or
        // open out.
        int t =
                (effectType == 20 ?
                        effectTimer :
                        (effectDuration - effectTimer));

        // Box size follows the same ratio as wipeBars, again with the divisor one smaller for type
        // 19 so its last drawn frame reaches full size.
        int currentBoxWidth    = (t * GameCanvas.screenWidth)
                / (effectDuration - (effectType == 19 ? 1 : 0));
        int currentBoxHeight   = (t * GameCanvas.screenHeight)
                / (effectDuration - (effectType == 19 ? 1 : 0));
        // The box is divided by 6 and 8 to match the 6 by 8 grid of cells, so at full size each
        // inner box is one cell of the screen.
        int currentInnerWidth  = currentBoxWidth / 6;
        int currentInnerHeight = currentBoxHeight / 8;

        if (((effectType == 20) && (effectTimer == effectDuration))
                || ((effectType == 19) && (effectTimer == 1))) {
            clearScreen(g);
        } else {
            g.setColor(0x000000);
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 8; j++) {
                    // Each box is centred on its 40-pixel cell at (i * 40 + 20, j * 40 + 20) and
                    // grows equally on both sides.
                    g.fillRect(
                            i * 40 + 40 / 2 - (currentInnerWidth >> 1),
                            j * 40 + 40 / 2 - (currentInnerHeight >> 1),
                            currentInnerWidth,
                            currentInnerHeight
                    );
                }
            }
        }

        effectTimer--;
        if (effectTimer == 0) {
            effectType = -1;
        }
    }

    /**
     * Diagonal cross wipe effect.
     */
    private static void wipeCross(Graphics g) {
        // Type 24 starts fully black and type 23 ends fully black; the other frames draw the
        // partial checkerboard below.
        if (((effectType == 24) && (effectTimer == effectDuration))
                || ((effectType == 23) && (effectTimer == 0))) {
            clearScreen(g);
        } else {
            g.setColor(0x000000);
            // Every frame redraws all steps from 0 to the elapsed count, so a frame never depends
            // on what earlier frames drew.
            for (int v0 = 0; v0 <= effectDuration - effectTimer; v0++){
                // First half, traced with duration 8: step 0 fills column 0 on even rows and
                // column 7 on odd rows, step 1 fills columns 2 and 5, so even columns fill from
                // the left and odd columns from the right.
                if (v0 < effectDuration / 2){
                    for (int v1 = 0; v1 < 8; v1 += 2){
						g.fillRect((v0 << 1) * 40, v1 * 40, 40, 40);
						g.fillRect(((((effectDuration / 2) - v0) << 1) - 1) * 40, (v1 + 1) * 40, 40, 40);
					}
                } else {
                    // Second half fills the remaining columns: with duration 8, step 4 fills
                    // column 1 on even rows and column 6 on odd rows, step 5 fills columns 3 and
                    // 4, completing the checkerboard.
                    for (int v1 = 0; v1 < 8; v1 += 2){
						g.fillRect((((v0 - (effectDuration / 2)) << 1) + 1) * 40, v1 * 40, 40, 40);
						g.fillRect(((effectDuration - v0 - 1) << 1) * 40, (v1 + 1) * 40, 40, 40);
					}
                }
            }
        }

        effectTimer--;
        if (effectTimer == 0) {
            effectType = -1;
        }
    }

    /**
     * Run collidesWithActor on a rectangle against actor list 6, ignoring the result.
     *
     * @param x1                 left
     * @param y1                 top
     * @param x2                 right
     * @param y2                 bottom
     * @param checkAgainstActors not used
     * @param actor              actor being tested
     */
    public static void testActorArea(int x1, int y1, int x2, int y2, boolean checkAgainstActors, Actor actor) {
        // Packs the corners into the array layout collidesWithActor expects and always tests
        // against list 6; the boolean result is dropped, so only the tile repaint side effect
        // remains.
        int[] rect = { x1, y1, x2, y2 };
        collidesWithActor( rect  , false , actor );
    }


    /**
     * Test whether rect overlaps the actors of a list, repainting the tiles under each overlap.
     *
     * @param rect               rectangle to test
     * @param checkAgainstActors if true, actor list 8 is tested, otherwise actor list 6
     * @param actor              actor performing the test
     * @return true on collision
     */
    public static boolean collidesWithActor(int[] rect, boolean checkAgainstActors, Actor actor) {
        boolean collided = false;

        // Walks the linked list through next; rect is in the same screen coordinates as each
        // actor's bounds, which updatePhysicsBounds keeps in step with the scroll.
        for (Actor other = (checkAgainstActors?Actor.actorLists[8] : Actor.actorLists[6]) ; other != null; other = other.next) {
            if (!checkAgainstActors) {
                // For list 6 an actor is skipped when rect's bottom lies outside its vertical span
                // or the two rectangles do not overlap horizontally.
                if ((rect[3] > other.bounds[3]) || (rect[3] < other.bounds[1])
                        || (rect[0]> other.bounds[2]) || (rect[2] < other.bounds[0])) {
                    continue;
                }
            }

            // For list 8 an actor is skipped during an active event for actor types 5, 13 and 24
            // while the active actor's stateFlags[0] is 0, or type 6 unless its variant is 0x56,
            // when the rectangles do not overlap, or when rect starts left of the actor unless the
            // current action is stateIds[10] or stateIds[15].
            if (checkAgainstActors
                    && (
                    (
                            Actor.isEventActive()
                                    && ((((actor.type == 5)
                                    || (actor.type == 13)
                                    || (actor.type == 24))
                                    && (Actor.activeActor != null)
                                    && (Actor.activeActor.stateFlags[0] == 0))
                                    || ((actor.type == 6) && (actor.variant != 0x56))))
                                    || (rect[1] > other.bounds[3])
                                    || (rect[3] < other.bounds[1])
                                    || (rect[0] > other.bounds[2])
                                    || (rect[2] < other.bounds[0])
                                    || ((rect[0] < other.bounds[0])
                                    && (currentAction != stateIds[10])
                                    && (currentAction != stateIds[15]))
            )
            ) {
                continue;
            }

            // While the current action is stateIds[10], actors with ids 335, 316 and 334 in list 8
            // are passed over unless Actor.allowPlacement is set.
            if ((currentAction == stateIds[10]) && checkAgainstActors) {
                if (((other.actorId == 335)
                        || (other.actorId == 316)
                        || (other.actorId == 334))
                        && !Actor.allowPlacement) {
                    continue;
                }
            }

            // Intersection of rect and the actor's bounds: the larger left and top edges and the
            // smaller right and bottom edges.
            int ix1 = rect[0] > other.bounds[0] ? rect[0]  : other.bounds[0];
            int iy1 = rect[1] > other.bounds[1] ? rect[1]  : other.bounds[1] ;
            int ix2 = rect[2] < other.bounds[2] ? rect[2] : other.bounds[2];
            int iy2 = rect[3] < other.bounds[3] ? rect[3] : other.bounds[3];

            // Actor types 13 and 24 count any overlap whose right edge is past screen x 0 as a
            // collision.
            if ((actor.type == 13) || (actor.type == 24)) {
                if (ix2 > 0) {
                    collided = true;
                }
            } else {
                // Other actor types collide only against list 8, when more than 26 pixels of the
                // other actor lie right of rect's left edge, the actor's adjusted height passes
                // the other's top plus half their param difference, the overlap is taller than 40
                // pixels, and the actor is type 5 and left of the other's right edge.
                if (checkAgainstActors
                        && ((other.bounds[2] - rect[0]) > 26)
                        && ((actor.posY - GameCanvas.toPixels(actor.timer) - 44)
                        > (other.bounds[1] + GameCanvas.toPixels(actor.param - other.param) / 2))
                        && ( (iy1 - iy2)<0 ? -( iy1 - iy2 ) : (iy1 - iy2) ) > (2 * 20)
                ) {

                    if (ix2 > 0
                            && (actor.type == 5)
                            && (actor.posX < other.bounds[2])) {
                        collided = true;
                    }

                }
            }
            // The intersection's right and bottom edges are exclusive, so one is subtracted before
            // repaintTiles treats them as inclusive: an overlap ending at x 22 redraws tiles up to
            // 21 / 11 = 1, not tile 2.
            repaintTiles(ix1, iy1, ix2 - 1, iy2 - 1, false);

            // only the player goes on testing the rest of the list
            if (actor != player) {
                break;
            }
        }

        return collided;
    }


    /**
     * Recalculate the bounds of the actors in lists 6 and 8 based on the
     * current tilemap scroll.
     */
    private static void updatePhysicsBounds() {
        // Converts each actor's baseBounds from layer coordinates to screen coordinates by
        // subtracting the current scroll of layer 1; it must run after a scroll change and before
        // collidesWithActor compares against bounds.
        Actor actor = Actor.actorLists[6] ;

        // Horizontal scroll is read straight from layerState[1][12], vertical scroll through
        // TileLayer.getScrollY.
        int layerScrollX = TileLayer.layerState[1][12];
        int layerScrollY = TileLayer.getScrollY(1);

        while (actor != null) {
            // Example: baseBounds left 300 with scroll X 120 gives a screen left edge of 180.
            actor.bounds[0] = actor.baseBounds[0] - layerScrollX;
            actor.bounds[1] = actor.baseBounds[1] - layerScrollY;
            actor.bounds[2] = actor.baseBounds[2] - layerScrollX;
            actor.bounds[3] = actor.baseBounds[3] - layerScrollY;
            actor = actor.next;
        }

        actor = Actor.actorLists[8];

        while (actor != null) {
            actor.bounds[0]=( actor.baseBounds[0] - layerScrollX);
            actor.bounds[1]=( actor.baseBounds[1] - layerScrollY);
            actor.bounds[2]=( actor.baseBounds[2] - layerScrollX);
            actor.bounds[3]=( actor.baseBounds[3] - layerScrollY);
            actor = actor.next;
        }
    }


    /**
     * Simple filled box.
     * Only fills with fillColor; drawOutline and outlineColor are not used.
     */
    public static void drawFilledBox(int x, int y, int w, int h, int fillColor,
                                     boolean drawOutline, int outlineColor) {
        // Main fill
        GameCanvas.screenGraphics.setColor( fillColor );
        for (int i = 0; i <= 0; i++) {
            GameCanvas.fillArea(x , y , w  , h );
        }
    }

    private static void setCinematicActive(boolean active) {
        // saveData[1] holds 1 or 0, and SoundManager is switched on or off in the same call so the
        // stored flag and the sound state match.
        saveData[1] = (byte)(active ? 1 : 0);
        SoundManager.setSoundEnabled( active );
    }

    private static boolean isCinematicActive() {
        // Only the exact value 1 counts as on; any other byte in saveData[1] reads as off.
        if (saveData[1] == 1) {
            return true;
        }else{
            return false;
        }
    }


    // Play a single sound effect if sound is enabled.
    static void playSoundEffect(int id, boolean loop) {
        new StringBuffer().append( "jjjjjjjjjjjjjjjjjj    " ).append( id );
        // Negative ids play nothing, so callers can pass -1 for no sound.
        if (id < 0) {
            return;
        }
        // Sounds start only while saveData[1] is 1; stopSoundEffects and stopCinematicSound use
        // the same gate.
        if (isCinematicActive()) {
            SoundManager.playSound(id, loop);
        }
    }

    /**
     * Stop all currently playing sound effects if sound is enabled.
     */
    static void stopSoundEffects() {
        if (isCinematicActive()) {
            SoundManager.requestStop();
        }
    }

    /**
     * Stop cinematic sound if sound is enabled.
     */
    private static void stopCinematicSound() {
        if (isCinematicActive()) {
            SoundManager.requestStop();
        }
    }

    /**
     * Play the default sound effect (id = 13).
     */
    private static void playDefaultSound() {
        playSoundEffect(13, false);
    }

    /**
     * Play the default sound again (id = 13, not looping).
     */
    private static void playDefaultSoundAgain() {
        playSoundEffect(13, false);
    }

    /**
     * Set the skip flag.
     */
    private static void setSkipFlag(boolean enable) {
        // Stored in saveData[4] beside the sound flag; isSkipFlagSet accepts only the value 1 as
        // set.
        saveData[4] = (byte)(enable ? 1 : 0);
    }

    /**
     * @return true if the skip flag is set
     */
    private static boolean isSkipFlagSet() {
        if (saveData[4] == 1) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * Builds the physics flag map from the current tile layer.
     *
     * <p>For each tile position the map stores the physics flag byte of its tile value.
     * The map is flattened into a 1-D array indexed by
     * <code>x + y * width</code>, where x ranges over {@code [0, width)} and y over {@code [0, height)}.</p>
     */
    private static void buildCollisionMap() {
        // Map size in tiles comes from layerState[1][2] and layerState[1][3], the same values
        // hasPhysicsFlag and repaintTiles use for their bounds.
        int width = TileLayer.layerState[1][2];
        int height = TileLayer.layerState[1][3];

        // One extra row and column to accommodate bottom or right edges
        collisionMapBuffer = new byte[(height + 1) * (width + 1)];

        // Entries are written with width as the row stride, so the extra row and column are never
        // filled: for width 4 and height 3 the buffer holds 20 bytes and only indices 0 to 11 are
        // written, the rest stay zero.
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // A tile value below 0xFFFF indexes audioData directly, so audioData needs an
                // entry for every tile value the layer uses.
                int tileValue = TileLayer.getTileValue(1, x, y);

                // Empty tiles (value >= 0xFFFF) get no flags
                collisionMapBuffer[x + y * width] =
                        (tileValue >= 0xFFFF) ? (byte) 0 : audioData[tileValue];
            }
        }

        // Must run again whenever layer 1 changes, since the map is a snapshot and is not updated
        // by later tile edits.
        collisionMap = collisionMapBuffer;
    }

    // Returns true if the tile under this pixel has no 0x8 flag
    public static boolean isWalkable(int worldX, int worldY) {

        // Convert pixel coordinate to tile coordinate
        if (!hasPhysicsFlag(worldX / 11, worldY / 11, 0x8)) {
            // Example: pixel (25, 30) falls in tile (2, 2); integer division truncates toward
            // zero, so pixels -10 to -1 still land in tile 0. Off the map hasPhysicsFlag reports
            // 0x8 as set, so points there are never walkable.
            return true;
        }

        return false;

    }

    /**
     * Tests flag 0x2; off the map that mask holds neither 0x4 nor 0x8, so points there are never
     * blocked.
     */
    public static boolean isBlocked(int worldX, int worldY) {

        // Convert pixel coordinate to tile coordinate

        return hasPhysicsFlag(worldX / 11, worldY / 11, 0x2);


    }

    /**
     * @param x    grid x
     * @param y    grid y
     * @param mask flag mask to test
     * @return true if flag set; outside the map, true if mask holds 0x4 or 0x8
     */
    private static boolean hasPhysicsFlag(int x, int y, int mask) {
        // Outside the grid the collision map is not read; only the 0x4 and 0x8 bits of the mask
        // decide the answer.
        if ((x < 0) || (y < 0) || (x >= TileLayer.layerState[1][2]) || (y >= TileLayer.layerState[1][3])) {
            return (mask & 0xC) != 0;
        }
        // Same row-major layout, with width as stride, that buildCollisionMap writes.
        int index = x + (TileLayer.layerState[1][2] * y);
        return (collisionMap[index] & mask) != 0;
    }

    /**
     * Redraw the tiles with physics flag 0x1 inside a rectangle.
     *
     * @param rect         pixel coordinates [x1,y1,x2,y2]
     * @param onlyFloating not used
     */
    public static void applyPhysicsRect(int[] rect, boolean onlyFloating) {
        // Redraws only tiles whose collision byte has bit 0x1, using rect as inclusive screen
        // coordinates.
        repaintTiles(rect[0], rect[1], rect[2], rect[3], true);
    }

    /**
     * Repaint all tiles that intersect a given pixel rectangle.
     *
     * @param x1                   left
     * @param y1                   top
     * @param x2                   right
     * @param y2                   bottom
     * @param onlyRecheckFloatTile if true, redraw only tiles with physics flag 0x1
     */
    private static void repaintTiles(int x1, int y1, int x2, int y2, boolean onlyRecheckFloatTile) {
        // Screen coordinates are turned back into layer coordinates by adding the scroll that
        // updatePhysicsBounds subtracted.
        int layerScrollX = TileLayer.layerState[1][12];
        int layerScrollY =TileLayer.getScrollY(1);

        // Tiles are 11 pixels square, as the drawing below shows: with scroll X 120, screen x 5
        // becomes layer x 125 and tile column 11.
        int tileMinX = (x1 + layerScrollX) / 11;
        int tileMinY = (y1 + layerScrollY) / 11;
        int tileMaxX = (x2 + layerScrollX) / 11;
        int tileMaxY = (y2 + layerScrollY) / 11;

        // Each tile index is clamped to the range 0 to size minus one: with width 20, a tile
        // column of 25 becomes 19 and -3 becomes 0, so a rectangle partly off the map still
        // redraws its on-map part.
        int startTileX = 0 > ((TileLayer.layerState[1][2] - 1) < tileMinX ? (TileLayer.layerState[1][2] - 1) : tileMinX) ?
                0 : ((TileLayer.layerState[1][2] - 1) < tileMinX ? (TileLayer.layerState[1][2] - 1) : tileMinX);
        int startTileY = 0 > ((TileLayer.layerState[1][3] - 1) < tileMinY ? (TileLayer.layerState[1][3] - 1) : tileMinY) ?
                0 : ((TileLayer.layerState[1][3] - 1) < tileMinY ? (TileLayer.layerState[1][3] - 1) : tileMinY);
        int endTileX   = 0 > ((TileLayer.layerState[1][2] - 1) < tileMaxX ? (TileLayer.layerState[1][2] - 1) : tileMaxX) ?
                0 : ((TileLayer.layerState[1][2] - 1) < tileMaxX ? (TileLayer.layerState[1][2] - 1) : tileMaxX);
        int endTileY   = 0 > ((TileLayer.layerState[1][3] - 1) < tileMaxY ? (TileLayer.layerState[1][3] - 1) : tileMaxY) ?
                0 : ((TileLayer.layerState[1][3] - 1) < tileMaxY ? (TileLayer.layerState[1][3] - 1) : tileMaxY);

        int numTileX = TileLayer.layerState[1][2];

        for (int y = startTileY; y <= endTileY; y++) {
            // Running index into collisionMap for the current tile, kept in step with x by the
            // increment at the end of the inner loop.
            int i = startTileX + y * numTileX;

            for (int x = startTileX; x <= endTileX; x++) {
                int hOff = 0;
                int vOff = 0;
                // Bit 0x1 of the tile type shifts the draw position one tile to the right and bit
                // 0x2 one tile down; the same flags go to drawFrame.
                int flags = TileLayer.getTileType(1, x, y);

                if ((flags & 0x1) != 0) {
                    hOff = 11;
                }
                if ((flags & 0x2) != 0) {
                    vOff = 11;
                }

                // Returns from the whole method once the running index exceeds the map length, so
                // the rest of the rectangle is left undrawn.
                if (i > collisionMap.length) {
                    new StringBuffer().append( "index out of bounds in repaint physics map! " +
                            "index: " ).append( i ).append( "  map_phyData.length : " ).append( collisionMap.length );
                    return;
                }

                // A full repaint draws every tile in the range; the restricted mode draws only
                // tiles whose collision byte has bit 0x1.
                if (!onlyRecheckFloatTile
                        || ((collisionMap[i] & 0x1) != 0)) {
                    // Exceptions from drawFrame are caught per tile, so one failing tile does not
                    // stop the remaining tiles from drawing.
                    try {
                        currentTileset.drawFrame(
                                GameCanvas.screenGraphics,
                                TileLayer.getTileValue(1, x, y),
                                x * 11 - layerScrollX + hOff,
                                y * 11 - layerScrollY + vOff,
                                flags,
                                0,
                                0
                        );
                    } catch (Exception e) {
                        new StringBuffer().append( "Exception " ).append( e );
                    }
                }
                i++;
            }
        }
    }

    /**
     * Parses the buffer layout: a count byte, then for each cinematic a little-endian id and a
     * track count byte, then every track in order as kind byte, flags byte, a two-byte actor id
     * for kinds 2 and 3, a little-endian entry count, and entries of object id, command count and
     * commands. Only offsets are recorded here; the scripts are not executed.
     */
    private static void loadCinematics(byte[] data) {
        cinematicCount2 = 0;
        // The read position is a short and is stored into short offsets, so it stays positive only
        // while the data is under 32768 bytes.
        short dataPos = 1;

        // The count byte is read unsigned, so there can be up to 255 cinematics.
        cinematicIds = new short[cinematicCount = data[0] & 255];
        tracksPerCinematic = new byte[cinematicCount];

        new StringBuffer().append( "_nCinematicsCount=" ).append( cinematicCount );

        for (int i = 0; i < cinematicCount; i++) {
            // Little-endian: bytes 0x34 then 0x12 give id 0x1234.
            cinematicIds[i] = (short) (((data[dataPos + 1] & 255) << 8) | (data[dataPos] & 0xFF));
            dataPos += 2;
            tracksPerCinematic[i] = data[dataPos];
            dataPos++;
            // Tracks of all cinematics share one global index space; the tracks of cinematic i
            // start at the sum of the counts before it.
            cinematicCount2 += tracksPerCinematic[i];
        }

        new StringBuffer().append( "total tracks: " ).append( cinematicCount2 );

        // One extra slot holds the end offset of the last track, so every track can take its end
        // from the next entry.
        trackDataOffsets = new short[cinematicCount2 + 1];
        cinematicActive = new boolean[cinematicCount2];
        scores = new int[cinematicCount2];
        trackKinds = new byte[cinematicCount2];
        trackFlags = new byte[cinematicCount2];
        slotTableT = new int[cinematicCount2];
        trackDataPositions = new int[cinematicCount2];
        trackEnd = new int[cinematicCount2];
        trackDx = new int[cinematicCount2];
        trackDy = new int[cinematicCount2];
        objects = new Actor[cinematicCount2];
        sprites2 = new Actor[cinematicCount2];

        // The array is kept by reference and tracks later read their scripts from it.
        cinematicBytes = data;

        // k is the global track index, running across cinematics in file order.
        int k = 0;
        for (int i = 0; i < cinematicCount; i++) {
            for (int j = 0; j < tracksPerCinematic[i]; j++) {
                trackDataOffsets[k] = dataPos;

                byte kind = data[dataPos];
                trackKinds[k] = kind;
                trackFlags[k] = data[dataPos + 1];
                dataPos += 2;

                // kinds 2 and 3 carry an actor id
                if (kind == 2 || kind == 3) {
                    // Skips the actor id; startTrack reads it again for kind 2.
                    dataPos += 2;
                }

                short entryCount = (short) (((data[dataPos + 1] & 255) << 8) | (data[dataPos] & 0xFF));
                dataPos += 2;

                for (int i2 = 0; i2 < entryCount; i2++) {
                    // Each entry starts with a two-byte object id and a one-byte command count.
                    dataPos += 2; // skip object ID
                    byte scriptCount = data[dataPos];
                    dataPos++;
                    for (int i3 = 0; i3 < scriptCount; i3++) {
                        // skip the arguments of each command
                        switch (data[dataPos++]) {
                            // Each opcode is followed by a fixed number of argument bytes, and
                            // this table skips them to find the end of the track; an opcode
                            // missing from the table is treated as having no arguments, so a new
                            // opcode must be added here or every later offset shifts.
                            case 11: dataPos += 4; break;
                            case 12: dataPos += 4; break;
                            case 13: dataPos += 5; break;
                            case 21: dataPos += 4; break;
                            case 22: dataPos++; break;
                            case 23: dataPos += 4; break;
                            case 24: dataPos += 4; break;
                            case 31: dataPos += 4; break;
                            case 32: dataPos += 2; break;
                            case 34: dataPos += 4; break;
                            case 35: dataPos += 6; break;
                            case 36: dataPos += 8; break;
                            case 37: dataPos += 2; break;
                            case 38: dataPos += 4; break;
                            case 39: dataPos += 6; break;
                            case 41: dataPos += 4; break;
                            case 42: dataPos++; break;
                            case 43: dataPos += 4; break;
                            case 44: dataPos += 4; break;
                            case 50: dataPos += 4; break;
                            case 51: dataPos += 4; break;
                            case 52: dataPos += 4; break;
                            case 53: dataPos += 2; break;
                            case 54: dataPos += 2; break;
                            case 55: dataPos += 10; break;
                            case 56: dataPos += 4; break;
                            case 57: dataPos += 8; break;
                            case 58: dataPos += 4; break;
                            case 59: dataPos += 8; break;
                            case 60: dataPos += 6; break;
                            case 61: dataPos += 6; break;
                            case 62: dataPos += 2; break;
                            case 63: dataPos += 8; break;
                            case 64: dataPos += 2; break;
                            case 65: dataPos += 6; break;
                            case 66: dataPos += 6; break;
                            case 67: dataPos += 4; break;
                            case 68: dataPos += 6; break;
                            case 69: dataPos += 2; break;
                            case 70: dataPos += 2; break;
                            case 71: dataPos += 2; break;
                            case 72: dataPos += 6; break;
                            case 73: dataPos += 2; break;
                            case 74: dataPos += 4; break;
                            default:
                                break;
                        }
                    }
                }
                k++;
            }
        }
        // The final sentinel gives the end of the last track.
        trackDataOffsets[cinematicCount2] = dataPos;
    }

    /**
     * Starts one global track: it first resets any earlier run, sets its end to the next track's
     * start offset, binds an actor for kind 2, and points the read position past the header.
     */
    private static void startTrack(int idx, boolean loop) {

        new StringBuffer().append( "Starting track " ).append( idx );
        // Stopping first releases any actor bound by an earlier run before the slot is reused.
        stopTrack(idx);

        cinematicActive[idx] = true;
        scores[idx] = -1;
        slotTableT[idx] = -1;

        trackEnd[idx] = trackDataOffsets[idx + 1];

        trackDx[idx] = 0;
        trackDy[idx] = 0;

        // Skips the kind and flags bytes to reach the actor id or entry count.
        int idx2 = trackDataOffsets[idx]+2;
        switch (trackKinds[idx]) {
            case 2:
                // Reads the two-byte little-endian actor id written in the track header.
                short oid = (short) ((cinematicBytes[idx2 + 1] & 255) << 8 | cinematicBytes[idx2] & 255);
                idx2 += 2;
                Actor actor = Actor.findActor(oid);

                new StringBuffer().append( "Getting actor = " ).append( oid );
                if (actor != null) {
                    objects[idx] = actor;

                    // Bound actors of types 1, 2, 3, 5 and 6 or a special type get action 22;
                    // stopTrack later gives action 23. If no actor has the id, the slot stays
                    // empty.
                    if ((actor.type == 3) || (actor.type == 1)
                            || (actor.type == 6) || (actor.type == 5)
                            || (actor.type == 2)
                            || Actor.isSpecialType(actor.type)) {
                        actor.setAction(22, -1);
                    }

                }
                break;
        }

        // Steps over the entry count, so for kind 2 the read position lands on the first entry's
        // object id.
        idx2 += 2;

        trackDataPositions[idx] = +idx2;

        // Bit 0x2 marks the track as looping for this run; the other flag bits keep their loaded
        // values.
        if (loop) {
            trackFlags[idx] |= 0x2;
        } else {
            // 0xFFFFFFFD clears only bit 0x2.
            trackFlags[idx] &= 0xFFFFFFFD;
        }

    }

    /**
     * Marks the track inactive and releases its actors; a type-6 actor with stateFlags[29] equal
     * to 1 is released without action 23.
     */
    private static void stopTrack(int idx) {

        cinematicActive[idx] = false;

        Actor actor = objects[idx];
        // Only an actor that is present and not the type-6 case above gets action 23.
        if ((actor != null)
                && ((actor.type != 6) || (actor.stateFlags[29] != 1))) {
            actor.setAction(23, -1);
        }
        objects[idx] = null;
        sprites2[idx] = null;

    }

    /**
     * Clears the loop bit on every track of the cinematic with this id so each track ends after
     * its current pass; running tracks keep running. Returns false if no cinematic has the id.
     */
    private static boolean clearTrackLoop(int cinematicId) {

        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {
                int _nCinematicID = i;
                int trackBase = 0;

                // Global start of this cinematic's tracks, summed from the counts before it.
                for (int c = 0; c < _nCinematicID; c++) {
                    trackBase += tracksPerCinematic[c];
                }

                for (int k = 0; k < tracksPerCinematic[_nCinematicID]; ++k) {
                    trackFlags[trackBase + k] &= 0xFFFFFFFD;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Applies one mode to every track of the cinematic with this id: 0 stops the track and
     * releases its actors, 1 only marks it inactive and keeps its actor and position, 2 marks it
     * active again. Any other mode changes no track but still returns true.
     */
    private static boolean applyCinematicMode(int cinematicId, int mode) {
        for (int i = 0; i < cinematicCount; i++) {

            if (cinematicIds[i] == cinematicId) {
                int _nStoppingType = mode;
                int _nCinematicID = i;
                int tracksStartPerCinematic = 0;

                for (int c = 0; c < _nCinematicID; c++) {
                    tracksStartPerCinematic += tracksPerCinematic[c];
                }

                // Also replaces the range endCinematic will stop, even for modes 1 and 2.
                currentTrackStart = tracksStartPerCinematic;
                currentTrackCount = tracksPerCinematic[_nCinematicID];

                for (int k = 0; k < currentTrackCount; k++) {
                    switch (_nStoppingType) {
                        case 0:
                            stopTrack(currentTrackStart + k);
                            break;

                        case 1:
                            cinematicActive[currentTrackStart + k] = false;
                            break;

                        case 2:
                            cinematicActive[currentTrackStart + k] = true;
                            break;
                    }
                }
                new StringBuffer().append( "Stop Cinematic Track " ).append( i );
                return true;
            }
        }
        return false;
    }

    private static boolean startCinematic(int cinematicId, boolean aniFlag) {

        flagG = aniFlag;

        // With aniFlag set, setMessage(-2, 5, false) is called before the search, even when the id
        // turns out to be missing.
        if (aniFlag) {
            setMessage(-2, 5, false);
        }

        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {

                    new StringBuffer().append( "StartCinematicID    CINE ID STORAGE   " ).append( cinematicId );
                // found cinematic id in range
                beginCinematic(i);
                return true;
            }
        }

        new StringBuffer().append( "Fail to Start Cinematic  : " ).append( cinematicId );
        return false;
    }

    /**
     * Enters the cinematic state for the cinematic at this array index (not id) and starts all its
     * tracks without looping.
     */
    private static void beginCinematic(int index) {
        // Every actor in list 1 has its movement cleared so nothing keeps walking during the
        // cinematic.
        for (Actor actor = Actor.actorLists[1]; actor != null; actor = actor.next) {
            actor.moveDir = -1;
            actor.moveStep = 0;
        }

        // Sets state 2 and counts the entry before any track starts.
        setState(2);
        cinematicStateCounter++;
        new StringBuffer().append( "Set Game State to Cinematic " ).append( cinematicStateCounter );
        focusObject = null;

        // The player is frozen and, if it has a script, set to mode 0 and reset; a missing player
        // is allowed here.
        if (player != null) {
            player.frozen = true;
            if (player.script != null) {
                player.setMode(0);
                player.resetLoad();
            }
        }

        int trackBase = 0;

        for (int i = 0; i < index; i++) {
            trackBase += tracksPerCinematic[i];
        }

        // Recorded so that endCinematic stops this same range.
        currentTrackStart = trackBase;
        currentTrackCount = tracksPerCinematic[index];

        for (int i = 0; i < currentTrackCount; i++) {
            // Tracks start with loop off; startTrack clears bit 0x2 even if the file had it set.
            startTrack(currentTrackStart + i, false);
        }

    }

    // Start a cinematic in the background without entering the cinematic state
    private static void startBackgroundCinematic(int cinematicId, boolean loop) {

        new StringBuffer().append( "_nCinematicsCount = " ).append( cinematicCount );

        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {
                new StringBuffer().append( "StartBackGroundCinematicID " ).append( cinematicId );
                startCinematicTracks(i, loop);
                return;
            }
        }
    }

    /**
     * Starts every track of the cinematic at this array index, each with the same loop setting.
     */
    private static void startCinematicTracks(int index, boolean useLoopFlags) {
        int trackBase = 0;

        for (int i = 0; i < index; i++) {
            trackBase += tracksPerCinematic[i];
        }

        new StringBuffer().append( "Num of tracks in : " ).append( index ).append( " = " ).append( tracksPerCinematic[index] );

        for (int i = 0; i < tracksPerCinematic[index]; i++) {
            startTrack(trackBase + i, useLoopFlags);

        }
    }

    /**
     * Stops the range recorded by the last beginCinematic or applyCinematicMode call and sets game
     * state 3.
     */
    private static void endCinematic() {

        // Reads player directly, so unlike beginCinematic this needs a player to exist.
        player.setAction(23, -1);

        for (int i = 0; i < currentTrackCount; i++) {

            stopTrack(currentTrackStart + i);

        }

        // The state changes only after all tracks are stopped, so their actors have already
        // received action 23.
        setState(3);

    }

}
