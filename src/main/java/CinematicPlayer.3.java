/*
 * Loads game resources step by step across frames, tracks level state, and runs a scrollable,
 * animated menu, all through static fields shared by every method. Each call to runLoadStep
 * performs one step chosen by loadPhase and loadProgress and then advances loadProgress until it
 * reaches maxLoadRange, which sets loadFinished. Phase 0 loads shared resources, phase 1 loads one
 * level from packs, and phases 2 and 3 release level resources, with phase 3 restarting into phase
 * 1. Level and system data are parsed from 16-bit little-endian word records into Actor parameters
 * and lookup tables. The menu helpers copy an item list into menuItems, hide entries with the sign
 * bit, and updateMenu moves the cursor with wraparound and scrolling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CinematicPlayer extends GameEngine implements Renderable, HudLayout, LayoutConstants {

    /**
     * Read by updateMenu: state 7 uses a different pair of keys for up and down, and state 24
     * suppresses the cursor sound.
     */
    public static int curState;
    private static boolean stateFlag;
    /**
     * Selects the branch in runLoadStep: 0 for shared resources, 1 for a level, and 2 or 3 for
     * releasing a level.
     */
    private static int loadPhase;
    /**
     * Step counter within the current phase; it is incremented after every step until it reaches
     * maxLoadRange.
     */
    private static int loadProgress;
    private static int maxLoadRange;
    /**
     * Pending level id that tryStartLevel applies and then resets to -1; the values 6 and 27 make
     * the release phases reload the splash image and sprites[13].
     */
    public static int focusY;
    private static boolean cinematicLooping;
    private static boolean loadFinished;
    private static String statusText = "";
    /**
     * Top message: -1 shows nothing, -2 paints a fixed sprite frame, and any other value is a
     * string id.
     */
    private static int prevIndexY = -1;
    /**
     * Bottom message, using the same encoding as prevIndexY.
     */
    private static int bottomMessageId = -1;
    private static boolean active = false;
    /**
     * Stored cursor positions; setMenuWithMode reads the slot given by its first argument.
     */
    private static int[] choiceSlots = new int[11];
    /**
     * Menu entries, at most 30; an entry with the sign bit set is hidden and the cursor skips it.
     */
    private static int[] menuItems = new int[30];
    /**
     * Menu mode set by setMenuWithMode; updateMenu uses it to choose which gameMenu tile to play.
     */
    private static int cursorIndex;
    /**
     * Selected row, an index into menuItems.
     */
    private static int currentIndex;
    /**
     * First visible row (scroll top) of the menu.
     */
    private static int gold;
    /**
     * Number of entries currently counted in menuItems.
     */
    private static int experience;
    private static int visibleRows;
    /**
     * When positive, updateMenu scrolls scrollOffset from -100 up to comboCount + 100 and then
     * wraps back.
     */
    private static int comboCount = 0;
    private static int scrollOffset = 0;
    /**
     * Default item list that initMenu passes to setMenuWithMode, nine entries.
     */
    private static int[] animIds = new int[]{77, 33, 45, 333, 49, 38, 39, 41, 43};
    /**
     * isSpecialLevelA and isSpecialLevelB compare currentAction with chosen entries of this table.
     */
    public static final int[] stateIds = new int[]{0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] bonusIndexes;
    private static int[] cursorFrames;
    private static int[] cellTimers;
    private static int currentTextId;
    private static byte[] trackFlags;
    static int cameraWait;
    private static boolean levelActive;
    /**
     * Screen centre in 8.8 fixed point; a 240-pixel width gives (240 >> 1) << 8 = 30720.
     */
    private static int anchorX;
    private static int anchorY;
    private static boolean useDefaultCount;
    /**
     * Set during level load to x 5, y 5, width screenWidth - 10, height screenHeight - 10, a
     * rectangle inset 5 pixels on every side.
     */
    private static int[] blockers;
    private static Image[] backgroundImages;
    public static SpriteSheet[] sprites;
    private static SpriteSheet currentTileset;
    private static byte[] mapData;
    private static TileLayer gameMenu;
    private static TileLayer effectActor;
    public static TileLayer cursorActor;
    private static TileLayer bubbleMenu;
    private static TileLayer hudActorB;
    public static TileLayer itemLayer;
    public static int entryPoint;
    public static Actor[] entityArray;
    public static int savedProgress;
    private static int savedEntryPoint;
    /**
     * This table and the four below are indexed by currentAction (or by character slot, for the
     * map tables) during phase 1.
     */
    private static String[] levelFileNames;
    private static String[] mapFileNames;
    private static int[] mapPartCounts;
    private static int[] levelIndices;
    private static int[] levelBitmasks;
    /**
     * 28 rows of 9 values, filled by type-16 records in createParticles.
     */
    static int[][] loadingScreenData;
    /**
     * 30 rows of 11 shorts, filled by type-17 records in createParticles.
     */
    static short[][] levelTriggerData;
    private static boolean needsRedraw;
    private static boolean splashPending;
    /**
     * Level index that phase 1 uses to pick the tileset, palette and level pack.
     */
    public static int currentAction;
    public static Actor camera;
    public static Actor player;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] saveData;
    private static TileLayer audioRenderer;
    public static Actor[] entityList;
    /**
     * Reset to 0 by loadEntities; no method here increments it.
     */
    static int loadedEntityCount;
    public static TileLayer backgroundElements;
    public static int activeIndex;
    public static boolean bossActive;
    public static boolean bossFinished;
    private static TileLayer fullBG;
    private static int menuAnimTime;
    private static int[] igpItems;

    // Records are sequences of 16-bit little-endian words; word 4 holds the number of extra parameters.
    private static void createParticles(byte[] data) {
        Actor actor;
        int sextantCollides = 0;
        while (sextantCollides < data.length) {
            // Record length is word 4 (bytes 8 and 9) plus the 5 header words, so a count of 3
            // gives 8 words and 16 bytes consumed. Data must hold only whole records, or the reads
            // run past the end.
            int[] newParticle = new int[(data[sextantCollides + 8] & 255 | (data[sextantCollides + 8 + 1] & 255) << 8) + 5];
            for (int counter = 0; counter < newParticle.length; counter++) {
                if (newParticle[0] == 23 || newParticle[0] == 22) {
                    new StringBuffer().append("Loading params for particle or emitter ").append(counter).toString();
                }
                // Assembles an unsigned word, low byte first: bytes 0x34, 0x12 give 0x1234, so
                // values range from 0 to 65535.
                newParticle[counter] = (data[sextantCollides] & 255) | ((data[sextantCollides + 1] & 255) << 8);
                sextantCollides += 2;
            }
            // Type 16: word 5 picks the row, and words 6 to 14 fill its nine columns. The table is
            // allocated on the first such record.
            if (newParticle[0] == 16) {
                if (loadingScreenData == null) {
                    loadingScreenData = new int[28][9];
                }
                loadingScreenData[newParticle[5]][0] = newParticle[6];
                loadingScreenData[newParticle[5]][1] = newParticle[7];
                loadingScreenData[newParticle[5]][2] = newParticle[8];
                loadingScreenData[newParticle[5]][3] = newParticle[9];
                loadingScreenData[newParticle[5]][4] = newParticle[10];
                loadingScreenData[newParticle[5]][5] = newParticle[11];
                loadingScreenData[newParticle[5]][6] = newParticle[12];
                loadingScreenData[newParticle[5]][8] = newParticle[14];
                loadingScreenData[newParticle[5]][7] = newParticle[13];
                new StringBuffer().append("Loaded loading screen for level ").append(newParticle[5]).toString();
            } else if (newParticle[0] == 17) {
                if (levelTriggerData == null) {
                    levelTriggerData = new short[30][11];
                }
                levelTriggerData[newParticle[6]][0] = (short) newParticle[7];
                levelTriggerData[newParticle[6]][1] = (short) newParticle[8];
                levelTriggerData[newParticle[6]][2] = (short) newParticle[9];
                levelTriggerData[newParticle[6]][3] = (short) newParticle[10];
                levelTriggerData[newParticle[6]][4] = (short) newParticle[11];
                levelTriggerData[newParticle[6]][5] = (short) newParticle[12];
                levelTriggerData[newParticle[6]][6] = (short) newParticle[13];
                levelTriggerData[newParticle[6]][7] = (short) newParticle[14];
                levelTriggerData[newParticle[6]][8] = (short) newParticle[15];
                levelTriggerData[newParticle[6]][9] = (short) newParticle[16];
                levelTriggerData[newParticle[6]][10] = (short) newParticle[17];
            } else if (!(newParticle[0] == 23 || newParticle[0] == 22)) {
                actor = new Actor();
                actor.setParams(newParticle);
                Actor.addToList(actor, 5);
            }
        }
    }

    /**
     * Uses the same record format as createParticles. The camera actor is always created first
     * with fixed parameters, and then one Actor.create call is made per record.
     */
    private static void loadEntities(byte[] entityData) {
        int sextantCollides = 0;
        loadedEntityCount = 0;
        camera = Actor.create(new int[]{3, -1, 0, 0, 0});
        while (sextantCollides < entityData.length) {
            int[] tmpactorparams = new int[(entityData[sextantCollides + 8] & 255 | (entityData[sextantCollides + 8 + 1] & 255) << 8) + 5];
            for (int counter = 0; counter < tmpactorparams.length; counter++) {
                tmpactorparams[counter] = (entityData[sextantCollides] & 255) | ((entityData[sextantCollides + 1] & 255) << 8);
                sextantCollides += 2;
            }
            Actor.create(tmpactorparams);
        }
    }

    // Splits every byte into two 4-bit map cells.
    private static void convertMap(byte[] data) {
        // Output is twice the input length, high nibble first: byte 0xA7 yields 10 and then 7.
        mapData = new byte[(data.length << 1)];
        int nextLoc = 0;
        for (int i = 0; i < data.length; i++) {
            int nextLoc2 = nextLoc + 1;
            // The shift sign-extends negative bytes, but the & 15 mask removes that, so (byte)
            // 0xF0 still gives 15.
            mapData[nextLoc] = (byte) ((data[i] >> 4) & 15);
            nextLoc = nextLoc2 + 1;
            mapData[nextLoc2] = (byte) (data[i] & 15);
        }
    }

    /**
     * Returns false unless a cinematic loop is pending and loading has finished. Otherwise it
     * applies focusY through setLevelIndex and clears both values, so a request starts only once.
     */
    private static boolean tryStartLevel() {
        if (!cinematicLooping || !loadFinished) {
            return false;
        }
        setLevelIndex(focusY);
        cinematicLooping = false;
        focusY = -1;
        return true;
    }

    // Runs one step of the current loading phase and advances the step counter.
    private void runLoadStep() {
        // Set in phases 2 and 3 when focusY is 6 or 27, and makes steps 2 and 3 reload shared
        // assets and request the splash.
        int reload = 0;
        if (loadPhase == 0) {
            String t;
            switch (loadProgress) {
                case 0:
                    statusText = "COMMON TEXT --";
                    try {
                        // Language file path is chosen by saveData[0]. A failure is swallowed so
                        // that loading still moves on to the next step.
                        t = new StringBuffer().append("/").append(languageFile(saveData[0])).toString();
                        loadText(t, 1);
                        break;
                    } catch (Exception e) {
                        break;
                    }
                case 1:
                    statusText = "OPEN SYSTEM PACK --";
                    // Pack /5 stays open through steps 2 and 3 and is closed in step 4; the
                    // readPackEntry calls in between depend on it.
                    openPack("/5");
                    break;
                case 2:
                    statusText = "SPRITES --";
                    // Pack entries 0 to 8 fill sprite slots 4 to 13, skipping 12. sprites[6]
                    // derives palette 0 with fill index 96, and sprites[8] builds palettes 0 and 1
                    // (mask 3).
                    sprites[4] = loadSpriteSet(0, 1, true, true);
                    sprites[5] = loadSpriteSet(1, 1, true, true);
                    sprites[6] = loadSpriteSetFull(2, 1, 1, 96, true, true, false);
                    sprites[7] = loadSpriteSet(3, 1, true, true);
                    sprites[8] = loadSpriteSet(4, 3, true, true);
                    sprites[9] = loadSpriteSet(5, 1, true, true);
                    sprites[10] = loadSpriteSet(6, 1, true, true);
                    sprites[11] = loadSpriteSet(7, 1, true, true);
                    sprites[13] = loadSpriteSet(8, 1, true, true);
                    break;
                case 3:
                    statusText = "PARTICLES TABLE --";
                    backgroundElements = new TileLayer(sprites[10], canvasWidth >> 1, canvasHeight >> 1);
                    fullBG = new TileLayer(sprites[10], canvasWidth >> 1, canvasHeight >> 1);
                    // Entry 9 holds the particle and table records, and entry 10 holds the entity
                    // table.
                    byte[] particlesData = readPackEntry(9);
                    createParticles(particlesData);
                    byte[] tableData = readPackEntry(10);
                    EntityTable.load(tableData);
                    break;
                case 4:
                    statusText = "CLOSE SYSTEM PACK --";
                    closePack();
                    gameMenu = new TileLayer(sprites[5], canvasWidth >> 1, canvasHeight >> 1);
                    bubbleMenu = new TileLayer(sprites[5], canvasWidth >> 1, canvasHeight >> 1);
                    bubbleMenu.setTile(15, -1);
                    hudActorB = new TileLayer(sprites[5], canvasWidth >> 1, canvasHeight >> 1);
                    hudActorB.setTile(20, -1);
                    audioRenderer = new TileLayer(sprites[5], canvasWidth >> 1, canvasHeight >> 1);
                    cursorActor = new TileLayer(sprites[5], 0, 0);
                    cursorActor.setTile(11, -1);
                    break;
                case 5:
                    statusText = "-- LOAD SOUND ENGINE --";
                    try {
                        // Errors while loading the sound pack or any of the 18 players skip the
                        // rest of this step without stopping the load.
                        openSoundPack("/0");
                        for (int i = 0; i < 18; i++) {
                            TileSoundLoader.loadPlayer("/3", i);
                        }
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                // Every unmatched step lands here, so steps 6 to 22 call printDebug with indices 1
                // to 17. Java allows default before later cases.
                default:
                    try {
                        new StringBuffer().append("********* LOAD SOUND ").append(loadProgress - 5).toString();
                        TileLayer.printDebug("/3", loadProgress - 5);
                        break;
                    } catch (Exception ex2) {
                        break;
                    }
                // Pack /6 supplies the splash image from entry 0 and the arrow image from entry 1,
                // and it is closed within this step.
                case 23:
                    statusText = "LOAD SPLASH IMAGE --";
                    openPack("/6");
                    byte[] bi = readPackEntry(0);
                    backgroundImages[0] = Image.createImage(bi, 0, bi.length);
                    statusText = "LOAD ARROW IMAGE --";
                    // IGP modes 0, 1 and 2 choose text 49, 50 and 51; any other mode keeps 49. The
                    // text is uppercased and handed to sprites[2].
                    int igpMode = Device.getIgpMode();
                    int textId = 49;
                    if (igpMode == 0) {
                        textId = 49;
                    } else if (igpMode == 1) {
                        textId = 50;
                    } else if (igpMode == 2) {
                        textId = 51;
                    }
                    String text = getString(textId).toUpperCase();
                    sprites[2].updateText(text, null);
                    bi = readPackEntry(1);
                    backgroundImages[1] = Image.createImage(bi, 0, bi.length);
                    closePack();
                    break;
                case 24:
                    statusText = "INITIALIZE IGP --";
                    Device.init(GloftSPDN.instance, display, canvasWidth, canvasHeight);
                    // Entries of igpItems that are not written here stay 0.
                    igpItems = new int[20];
                    igpItems[0] = 0;
                    igpItems[1] = 21;
                    igpItems[2] = 32;
                    igpItems[3] = 23;
                    igpItems[4] = 24;
                    igpItems[5] = 25;
                    igpItems[16] = 0;
                    igpItems[18] = 25;
                    igpItems[19] = 26;
                    break;
            }
        } else if (loadPhase == 1) {
            switch (loadProgress) {
                case 0:
                    Actor.initLevel();
                    break;
                case 1:
                    openPack("/7");
                    // The mask 1 << bitmask builds only one palette, which setPalette then
                    // selects; a bitmask of 2 gives mask 4, so palette 2 is built.
                    currentTileset = loadSpriteSet(levelIndices[currentAction], 1 << levelBitmasks[currentAction], true, false);
                    currentTileset.setPalette(levelBitmasks[currentAction]);
                    new StringBuffer().append("Gamelevel is ").append(currentAction).toString();
                    closePack();
                    break;
                case 2:
                    // The level pack supplies entries 0 to 2 for the tile layer, 3 for the map, 4
                    // for entities and 5 for cinematics. It stays open until step 4 closes it.
                    openPack(levelFileNames[currentAction]);
                    try {
                        screenWidth = canvasWidth;
                        screenHeight = canvasHeight;
                        int i3 = screenWidth >> 1;
                        anchorX = i3 << 8;
                        i3 = screenHeight >> 1;
                        anchorY = i3 << 8;
                        blockers[0] = 5;
                        blockers[1] = 5;
                        blockers[2] = screenWidth - 10;
                        blockers[3] = screenHeight - 10;
                        TileLayer.init(HudLayout.LAYER_WIDTH, HudLayout.LAYER_HEIGHT, 11, 11);
                        // The only difference between the two branches is the eighth loadTile
                        // argument, 1 when the game is over and 0 otherwise.
                        if (isGameOver()) {
                            TileLayer.loadTile(1, readPackEntry(0), readPackEntry(1), readPackEntry(2), currentTileset, true, 16, 1, 0);
                            TileLayer.setScroll(1, 0, 0);
                        } else {
                            TileLayer.loadTile(1, readPackEntry(0), readPackEntry(1), readPackEntry(2), currentTileset, true, 16, 0, 0);
                            TileLayer.setScroll(1, 0, 0);
                        }
                        // convertMap fills mapData before buildCollisionMap runs in the same step.
                        convertMap(readPackEntry(3));
                        buildCollisionMap();
                        break;
                    } catch (Exception ex3) {
                        break;
                    }
                case 3:
                    // player is cleared before entities are created, so nothing refers to the
                    // previous level's player while the new one loads.
                    player = null;
                    loadEntities(readPackEntry(4));
                    break;
                case 4:
                    loadCinematics(readPackEntry(5));
                    closePack();
                    break;
                case 5:
                    effectActor = new TileLayer(sprites[4], LayoutConstants.EFFECT_X, 70);
                    effectActor.setTile(29, -1);
                    break;
                case 6:
                    // Step 6 opens /8 and loads object sprite 0. Steps 7 to 49 fall to default and
                    // load objects 1 to 43 from the still-open pack.
                    openPack("/8");
                    new StringBuffer().append("load obj sprite step ").append(loadProgress - 6).toString();
                    Actor.loadObjectSprite(loadProgress - 6);
                    break;
                // Closes the object pack, opens /9 and loads character 0. Steps 51 to 53 load
                // characters 1 to 3 through default.
                case 50:
                    closePack();
                    openPack("/9");
                    new StringBuffer().append("load char sprite step ").append(loadProgress - 50).toString();
                    Actor.loadCharacterSprite(loadProgress - 50);
                    break;
                // Closes the character pack. Steps 54 to 57 load maps for characters 0 to 3, each
                // from its own pack, and only for characters that are marked used and have maps.
                case 54:
                    closePack();
                    int i4 = loadProgress - 54;
                    new StringBuffer().append("load char mmap step ").append(i4).toString();
                    if (Actor.characterUsed[i4] && Actor.characterHasMaps[i4]) {
                        openPack(mapFileNames[i4]);
                        for (int i = 0; i < mapPartCounts[i4]; i++) {
                            Actor.characterSprites[i4].loadMap(i, readPackEntry(i));
                        }
                        closePack();
                    }
                    break;
                case 58:
                    Actor.prepareLevel();
                    Actor.resetAll();
                    activeIndex = 0;
                    bossFinished = false;
                    bossActive = false;
                    cameraWait = 0;
                    Actor.levelCounter = 0;
                    entryPoint = savedEntryPoint;
                    // The start count is 3 when useDefaultCount is set, and is otherwise restored
                    // from saveData[36].
                    if (useDefaultCount) {
                        Actor.startCount = 3;
                        break;
                    }
                    Actor.startCount = saveData[36];
                    break;
                case 59:
                    try {
                        new StringBuffer().append("Lev : ").append(currentAction).toString();
                        String t = new StringBuffer().append("/").append(languageFile(saveData[0])).toString();
                        // Loads the text range for the current level; a failure is ignored so that
                        // the entity list and state are still set.
                        loadTextRange(t, 1, 2 + currentAction);
                    } catch (Exception ex4) {
                    }
                    entityList = EntityTable.getEntities();
                    entityArray = new Actor[8];
                    // Last level step: the entity list is fetched, eight empty actor slots are
                    // made, and state 0 is entered.
                    setState(0);
                    break;
                default:
                    if (loadProgress > 6 && loadProgress < 50) {
                        new StringBuffer().append("load obj sprite step ").append(loadProgress - 6).toString();
                        Actor.loadObjectSprite(loadProgress - 6);
                        break;
                    } else if (loadProgress > 50 && loadProgress < 54) {
                        new StringBuffer().append("*load char sprite step ").append(loadProgress - 50).toString();
                        Actor.loadCharacterSprite(loadProgress - 50);
                        break;
                    } else if (loadProgress > 54 && loadProgress < 59) {
                        int step2 = loadProgress - 54;
                        new StringBuffer().append("load char mmap step ").append(step2).toString();
                        if (Actor.characterUsed[step2] && Actor.characterHasMaps[step2]) {
                            openPack(mapFileNames[step2]);
                            for (int i = 0; i < mapPartCounts[step2]; i++) {
                                Actor.characterSprites[step2].loadMap(i, readPackEntry(i));
                            }
                            closePack();
                            break;
                        }
                    }
                    break;
            }
        } else if (loadPhase == 2 || loadPhase == 3) {
            if (focusY == 6) {
                reload = 1;
            }
            if (focusY == 27) {
                reload = 1;
            }
            switch (loadProgress) {
                case 0:
                    statusText = "ENTITIES --";
                    try {
                        // Exceptions during release are swallowed, so entityArray may keep its
                        // slots if releaseEntities throws.
                        Actor.releaseEntities();
                        for (int i5 = 0; i5 < 8; i5++) {
                            entityArray[i5] = null;
                        }
                        entityArray = null;
                        break;
                    } catch (Exception ex5) {
                        break;
                    }
                case 1:
                    statusText = "SPRITES --";
                    Actor.releaseSprites();
                    effectActor = null;
                    break;
                case 2:
                    statusText = "TILESETS --";
                    currentTileset.unload();
                    currentTileset = null;
                    TileLayer.activateLayer(1);
                    itemLayer = null;
                    // Phase 3 switches to phase 1 with progress -1. The increment at the end of
                    // this call makes it 0, so the next call starts the level load at step 0.
                    if (loadPhase == 3) {
                        loadPhase = 1;
                        loadProgress = -1;
                    }
                    // Reloads the splash image and sprites[13], which phase 0 also loads, from
                    // their own packs.
                    if (reload != 0) {
                        openPack("/6");
                        byte[] bi = readPackEntry(0);
                        backgroundImages[0] = Image.createImage(bi, 0, bi.length);
                        closePack();
                        openPack("/5");
                        sprites[13] = loadSpriteSet(8, 1, true, true);
                        closePack();
                        break;
                    }
                    break;
                case 3:
                    if (reload != 0) {
                        // Ends the level and asks for the splash, only in the reload case.
                        levelActive = false;
                        splashPending = true;
                        break;
                    }
                    break;
            }
        }
        // Advances only while loading is unfinished. Once loadProgress reaches maxLoadRange,
        // loadFinished is set and later calls no longer move forward.
        if (!loadFinished && ++loadProgress >= maxLoadRange) {
            loadFinished = true;
        }
    }

    static SpriteSheet loadSpriteSet(int spriteToLoad, int layerMask, boolean optimizeMaps, boolean cacheCollidable) {
        return loadSpriteSetFull(spriteToLoad, layerMask, 0, 0, optimizeMaps, cacheCollidable, false);
    }

    /**
     * Walks the set bits of layerMask; mask 5 visits i = 0, 1 and 2 but handles only 0 and 2.
     * fillMode 1 derives palette i from fillIndex, 2 copies it, and 0 leaves it alone. Module data
     * is dropped after caching only when optimizeMaps is set.
     */
    private static SpriteSheet loadSpriteSetFull(int spriteToLoad, int layerMask, int fillMode, int fillIndex, boolean optimizeMaps, boolean cacheCollidable, boolean shuffle) {
        SpriteSheet newSprite = new SpriteSheet();
        newSprite.load(readPackEntry(spriteToLoad), 0);
        for (int i = 0; layerMask >> i != 0; i++) {
            if (((layerMask >> i) & 1) != 0) {
                if (fillMode != 0) {
                    if (fillMode == 1) {
                        newSprite.derivePalette(i, fillIndex);
                    } else if (fillMode == 2) {
                        newSprite.copyPalette(i);
                    }
                }
                if (optimizeMaps) {
                    newSprite.buildModuleCache(i, 0, -1, -1);
                }
            }
        }
        if (optimizeMaps) {
            newSprite.releaseModuleData();
        }
        return newSprite;
    }

    public static boolean isSpecialLevelA() {
        // True for actions 2, 7 and 9, which are stateIds[1], [4] and [6].
        return currentAction == stateIds[1] || currentAction == stateIds[4] || currentAction == stateIds[6];
    }

    public static boolean isSpecialLevelB() {
        // True for actions 6, 10 and 11, which are stateIds[5], [8] and [9].
        return currentAction == stateIds[5] || currentAction == stateIds[8] || currentAction == stateIds[9];
    }

    /**
     * A value of -1 hides a line and -2 shows a fixed frame. animate is stored in active.
     */
    private static void setMessage(int bottom, int up, boolean animate) {
        prevIndexY = up;
        bottomMessageId = bottom;
        active = animate;
    }

    private static void drawMessages(Graphics g) {
        // Draws nothing until sprites 2, 3 and 5 are all loaded.
        if (sprites != null && sprites[2] != null && sprites[5] != null && sprites[3] != null) {
            sprites[2].setPalette(0);
            if (prevIndexY != -1) {
                if (prevIndexY == -2) {
                    // The -2 frames are painted on screenGraphics, not on g, at 70 pixels right of
                    // and 5 below the canvas centre.
                    sprites[5].paintFrame(screenGraphics, 61, (canvasWidth >> 1) + 70, (canvasHeight >> 1) - -5, 0, 0, 0);
                } else {
                    String str = getString(prevIndexY);
                    // Anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT, which put the
                    // top-message text in the bottom-left corner and the bottom message in the
                    // bottom-right.
                    sprites[3].drawString(g, str, 8, canvasHeight - 5, 36, true);
                }
            }
            if (bottomMessageId != -1) {
                if (bottomMessageId == -2) {
                    sprites[5].paintFrame(screenGraphics, 60, (canvasWidth >> 1) + 70, (canvasHeight >> 1) - -5, 0, 0, 0);
                    // Returns after the bottom frame; nothing is drawn after it either way.
                    return;
                }
                int stringid = bottomMessageId;
                SpriteSheet sprite = sprites[3];
                String str2 = getString(stringid);
                int i = canvasWidth - 8;
                int bottomY = canvasHeight - 5;
                SpriteSheet sprite2 = sprite;
                sprite2.drawString(g, str2, i, bottomY, 40, true);
            }
        }
    }

    private static void setMenu(int currentIndex, int[] items, int visibleRows2) {
        setMenuWithMode(currentIndex, items, visibleRows2, 0);
    }

    /**
     * Items must fit in 30 slots. A negative realIndex starts the cursor at 0, and otherwise the
     * cursor comes from choiceSlots. The scroll top then keeps the cursor in view: with 4 rows and
     * cursor 6, gold becomes 3, so rows 3 to 6 show.
     */
    private static void setMenuWithMode(int realIndex, int[] items, int rows, int state) {
        experience = items.length;
        cursorIndex = state;
        for (int curRow = 0; curRow < experience; curRow++) {
            menuItems[curRow] = items[curRow];
        }
        gold = 0;
        visibleRows = rows;
        currentIndex = realIndex < 0 ? 0 : choiceSlots[realIndex];
        if (currentIndex > experience) {
            currentIndex = 0;
        }
        if (currentIndex > visibleRows - 1) {
            gold = currentIndex - (visibleRows - 1);
        }
    }

    /**
     * Starts from the nine default items and removes or replaces some based on saveData[9],
     * savedProgress and the IGP mode. Item 47 is only hidden, not shifted out.
     */
    private static void initMenu() {
        setMenuWithMode(0, animIds, 9, 0);
        menuAnimTime = 0;
        if (saveData[9] == 0) {
            removeMenuItem(77, true);
        }
        if (savedProgress == 0) {
            removeMenuItem(47, false);
        }
        int mediaID = Device.getIgpMode();
        if (mediaID != 0) {
            if (mediaID == -1) {
                removeMenuItem(49, true);
            } else if (mediaID == 1) {
                replaceMenuItem(49, 50);
            } else if (mediaID == 2) {
                replaceMenuItem(49, 51);
            }
        }
    }

    // Flags the item as hidden with the sign bit; when requested, also shifts the following items up.
    private static void removeMenuItem(int itemId, boolean keepCursor) {
        boolean needToShift = false;
        for (int curRow = 0; curRow < experience; curRow++) {
            if (menuItems[curRow] == itemId) {
                int[] iArr = menuItems;
                // Setting the sign bit hides the item without losing its id, because the cursor
                // loops test only that bit.
                iArr[curRow] = iArr[curRow] | Integer.MIN_VALUE;
                if (keepCursor) {
                    needToShift = true;
                }
            }
            // From the match onward, each slot takes its successor, so the flagged entry itself is
            // overwritten and the list closes up.
            if (needToShift) {
                menuItems[curRow] = menuItems[curRow + 1];
            }
        }
        if (needToShift) {
            // The count shrinks only when shifting; hidden items that are not shifted stay counted
            // and are skipped by the cursor.
            experience--;
            if (currentIndex > experience) {
                currentIndex = 0;
            }
            if (currentIndex > visibleRows - 1) {
                gold = currentIndex - (visibleRows - 1);
            }
        }
    }

    private static void replaceMenuItem(int itemToReplace, int replacement) {
        for (int curRow = 0; curRow < experience; curRow++) {
            // Stops at the first row holding 49 and writes replacement there.
            if (menuItems[curRow] == 49) {
                menuItems[curRow] = replacement;
                return;
            }
        }
    }

    private static void updateMenu() {
        if (comboCount > 0) {
            // Advances by frameTime * 100 / 1024 per frame; a frameTime of 50 gives 5000 >> 10 =
            // 4.
            scrollOffset += (frameTime * 100) >> 10;
            if (scrollOffset > comboCount + 100) {
                scrollOffset = -100;
            }
            needsRedraw = true;
        } else {
            scrollOffset = 0;
        }
        // When the menu layer shows tile 4 or 7, or has finished tile 10, 19, 23, 26 or 29, this
        // starts the tile that cursorIndex maps to.
        if (gameMenu.tileIndex == 4 || ((gameMenu.tileIndex == 10 && gameMenu.isFinished()) || ((gameMenu.tileIndex == 19 && gameMenu.isFinished()) || ((gameMenu.tileIndex == 23 && gameMenu.isFinished()) || gameMenu.tileIndex == 7 || ((gameMenu.tileIndex == 26 && gameMenu.isFinished()) || (gameMenu.tileIndex == 29 && gameMenu.isFinished())))))) {
            switch (cursorIndex) {
                case 0:
                    if (currentTextId == 383) {
                        gameMenu.setTile(2, 1);
                        break;
                    }
                    gameMenu.setTile(8, 1);
                    break;
                case 1:
                    gameMenu.setTile(5, 1);
                    break;
                case 2:
                    gameMenu.setTile(17, 1);
                    break;
                case 3:
                    gameMenu.setTile(21, 1);
                    break;
                case 4:
                    gameMenu.setTile(24, 1);
                    break;
                case 5:
                    gameMenu.setTile(27, 1);
                    break;
            }
        } else if (gameMenu.tileIndex == 2 || gameMenu.tileIndex == 8 || gameMenu.tileIndex == 5 || gameMenu.tileIndex == 21 || gameMenu.tileIndex == 17 || gameMenu.tileIndex == 24 || gameMenu.tileIndex == 27) {
            if (gameMenu.isFinished()) {
                switch (cursorIndex) {
                    case 0:
                        gameMenu.setTile(9, -1);
                        break;
                    case 1:
                        gameMenu.setTile(6, -1);
                        break;
                    case 2:
                        gameMenu.setTile(18, -1);
                        break;
                    case 3:
                        gameMenu.setTile(22, -1);
                        break;
                    case 4:
                        gameMenu.setTile(25, -1);
                        break;
                    case 5:
                        gameMenu.setTile(28, -1);
                        break;
                }
            }
            needsRedraw = true;
        }
        int key = getKeyPressed();
        // State 7 uses keys 3 and 10 for up, and other states use 1 and 8.
        if ((curState != 7 && (key == 1 || key == 8)) || (curState == 7 && (key == 3 || key == 10))) {
            if (curState != 24) {
                playSoundEffect(7, false);
            }
            scrollOffset = -100;
            // Steps up past hidden entries; at least one entry must be visible or this loop never
            // ends. Wrapping to the last row sets the scroll top to the maximum of 0 and count -
            // rows, so 9 items in 4 rows gives 5.
            do {
                currentIndex--;
                if (currentIndex < gold) {
                    gold--;
                }
                if (currentIndex < 0) {
                    currentIndex = experience - 1;
                    gold = 0 > experience - visibleRows ? 0 : experience - visibleRows;
                }
            } while ((menuItems[currentIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if ((curState != 7 && (key == 2 || key == 14)) || (curState == 7 && (key == 4 || key == 12))) {
            scrollOffset = -100;
            if (curState != 24) {
                playSoundEffect(7, false);
            }
            do {
                currentIndex++;
                // Moving past the last visible row scrolls down by one. Reaching the count wraps
                // to row 0 with the scroll top reset.
                if (currentIndex > (visibleRows + gold) - 1) {
                    gold++;
                }
                if (currentIndex == experience) {
                    currentIndex = 0;
                    gold = 0;
                }
            } while ((menuItems[currentIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }
}
