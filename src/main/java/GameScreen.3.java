/*
 * Drives one screen of the game through static shared state: runFrame is called once per frame to
 * run and draw an in-game two-option menu, or to draw the base menu, and it then commits any
 * pending stage switch. runLoadStep spreads resource loading and unloading over many calls.
 * loadPhase selects the phase (0 system, 1 level, 2 and 3 unload, 5 menu restore), and
 * loadProgress is the step within it, advanced after every call until loadStepLimit sets
 * loadFinished. applyPendingLevel then commits cinematicState once loading is done. The record
 * loaders turn little-endian 16-bit word streams read from the open pack into tables and
 * GameObjects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {

    /**
     * stage is swapped for nextLevel at the end of runFrame. levelIndex indexes levelOrigins,
     * levelBackgroundIds and levelPackPaths, and it also picks the background pack in load phase 1.
     */
    public static int stage, score, unlockMask,
            levelIndex, screenWidth, screenHeight, bonusStars, cinematicState;
    /**
     * player is always created first by loadObjectParams, ahead of the level's records. entities
     * gets 8 slots at load step 58, and those slots are cleared and dropped at unload step 0.
     */
    public static GameObject cameraFocus, player, entities[];
    /**
     * The loader reads byte 0 as the language index and byte 36 as the starting lives, and it
     * writes byte 48 when Input reports new content.
     */
    public static byte saveData[];
    public static Cursor arrowSprite, dialog;
    /**
     * sprites[2] draws all menu text and is rebuilt from pack "/2" when missing. Slots 4, 5, 7, 9
     * and 10 are filled at system load step 2.
     */
    public static Sprite sprites[];
    public static String spriteText;
    public static boolean gameOver, cutsceneActive;
    /**
     * isSpecialLevel compares levelIndex with entries 1 and 3, which hold 2 and 6. isBossLevel
     * compares it with entry 5, which holds 5.
     */
    public static final int commandOrder[] = {0, 2, 1, 6, 3, 5, 4, 7, 8, 9, 10};
    static int entityCount;
    /**
     * Filled from type-17 particle records: 30 rows of 11 shorts, with the row chosen by record
     * word 6.
     */
    static short frameTable[][];
    static int flashTimer;
    static int stateTimer;

    /**
     * Receives the previous stage when runFrame commits a stage switch.
     */
    private static int difficulty;
    private static int nextLevel;
    private static boolean levelChangePending;
    /**
     * Set when a stage switch is committed, so the next runFrame resets blinkTick and stageElapsed
     * and fires onStateEvent(0) exactly once.
     */
    private static boolean active;
    private static int blinkTick;
    private static int stageElapsed;
    private static int loadPhase;
    /**
     * Step index within the phase chosen by loadPhase. Phase 3 sets it to -1 so that the increment
     * at the end of runLoadStep lands on step 0 of phase 1.
     */
    private static int loadProgress;
    private static int loadStepLimit;
    private static boolean loadRequested;
    private static boolean loadFinished;
    /**
     * Updated by the system-phase steps to name the resource being loaded.
     */
    private static String statusText = "";
    private static int leftMessageId = -1;
    private static int rightMessage = -1;
    private static boolean drawFlag = false;
    private static int bonusTimer;
    /**
     * Indexed through indexOfMenuOrder(levelIndex) at load step 58 to choose the text range for
     * the level.
     */
    private static int[] levelTextRanges = {2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};
    private static boolean animating;
    private static boolean exitFlag;
    private static int menuState;
    /**
     * Menu selection. Direction keys toggle it between 0 and 1, key 19 sets it to 2 when a boss is
     * available, and an invalidated canvas restores it from pageOffset.
     */
    private static int answerIndex;
    private static boolean bossAvailable;
    private static int panelHeight;
    private static int pageOffset;
    private static GameObject trackedObject;
    private static boolean flagI;
    private static int halfViewWidth;
    private static int halfViewHeight;
    private static boolean forceSwap;
    /**
     * Load step 2 fills entries 0 to 3 with a rectangle inset 5 pixels from the top-left and 10
     * from the far edges: 5, 5, 118 and 150 on a 128x160 screen.
     */
    private static int[] insetRect;
    private static Image[] images;
    /**
     * Background tileset sprite for the level. It is built at level step 1 and freed at unload
     * step 2.
     */
    private static Sprite currentLevel;
    private static Cursor effectTimeline;
    private static Cursor menuCursor, bubbleCursor, bottomScreen, dialogBox;
    /**
     * levelPackPaths is indexed by level and opened at level step 2. characterPackPaths is indexed
     * by character and opened for that character's module maps.
     */
    private static String[] levelPackPaths, characterPackPaths;
    /**
     * actionMap gives how many module-map entries each character reads from its pack.
     * levelBackgroundIds gives the background sprite entry for each level.
     */
    private static int[] actionMap;
    private static int[] levelBackgroundIds;
    private static boolean needsRedraw;
    private static boolean assetsReady;
    private static Cursor emitterMap;
    private static int[] slotMap;

    /**
     * Called once per frame. When animating is set it reads a key, updates the menu selection and
     * redraws the menu box only if something changed. Otherwise it forwards events and draws the
     * base menu. Either way it then commits a pending stage switch and advances the frame
     * counters.
     */
    public final void runFrame() {
        if (active) {
            active = false;
            blinkTick = 0;
            stageElapsed = 0;
            // Fires only on the first frame after a stage switch, because active is cleared at
            // once.
            onStateEvent(0);
        }
        if (animating) {
            int key = getKey();
            // In the two-option menu any of these direction keys flips the selection: (0+1)%2 = 1
            // and (1+1)%2 = 0.
            if (menuState == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                answerIndex = (answerIndex + 1) % 2;
                needsRedraw = true;
            }
            // A confirm key arms bonusTimer at 3, raises exitFlag and starts the closing animation
            // of the box: animation 7 in menu state 0, or 4 in menu state 1.
            if (key == 18 || key == 5 || key == 11) {
                bonusTimer = 3;
                exitFlag = true;
                playSfx(11, false);
                switch (menuState) {
                    case 0: // '\0'
                        menuCursor.setAnimation(7, 1);
                        break;

                    case 1: // '\001'
                        menuCursor.setAnimation(4, 1);
                        break;

                    default:
                        break;
                }
            }
            // Key 19 picks a third option (answerIndex 2) only in menu state 1 and only while
            // bossAvailable is set. It then closes the box the same way a confirm key does.
            if (menuState == 1 && bossAvailable && key == 19) {
                playSfx(11, false);
                exitFlag = true;
                bonusTimer = 3;
                answerIndex = 2;
                switch (menuState) {
                    case 0: // '\0'
                        menuCursor.setAnimation(7, 1);
                        break;

                    case 1: // '\001'
                        menuCursor.setAnimation(4, 1);
                        break;

                    default:
                        break;
                }
            }
            // The cursor is updated before the invalidated check, so a restored answerIndex takes
            // effect in this same redraw.
            updateCursor(true);
            if (invalidated) {
                answerIndex = pageOffset;
            }
            // Nothing is redrawn on frames with no selection change and no invalidation.
            // needsRedraw is cleared right after event 2.
            if (needsRedraw || invalidated) {
                onStateEvent(2);
                needsRedraw = false;
                if (animating) {
                    Graphics gfx = screenGraphics;
                    // Clips to the full 128x160 screen before the box and text are drawn.
                    clipRect(0, 0, 128, 160);
                    int boxCenterY = Layout2.TITLE_Y;
                    int boxHeight = panelHeight + 24;
                    menuCursor.draw();
                    if (menuState == 0) {
                        // Menu state 0 shows only the title string, centred at x 64.
                        sprites[2].drawString(gfx, spriteText, 64, boxCenterY, 3);
                    } else {
                        // The options appear only once the box animation is 3, or is 2 and past
                        // frame 3, so they never draw over a box that is still opening.
                        if (menuState == 1 && (menuCursor.animation == 3 || menuCursor.animation == 2 && menuCursor.frame > 3)) {
                            boxHeight += 56;
                            // Worked example with panelHeight 20: boxHeight = 20 + 24 + 56 = 100,
                            // so boxTop = boxCenterY - 50 + 12 - 2 + 10 = boxCenterY - 30. The
                            // title is then drawn 20 pixels below boxTop.
                            int boxTop = boxCenterY - (boxHeight >> 1) + 12 - 2 + (panelHeight >> 1);
                            sprites[2].setPalette(0);
                            sprites[2].drawString(gfx, spriteText, 64, boxTop + 15 + 5, 3);
                            int textY = boxTop + ((panelHeight >> 1) + 16 + 12);
                            sprites[2].layoutText(getText(6), null);
                            int lineH = Sprite.textHeight;
                            screenGraphics.setColor(7721215);
                            // Stages 11 to 13 get a highlight bar 2 pixels taller, with its top 4
                            // pixels lower (textY+6-lineH instead of textY+2-lineH). With
                            // answerIndex 0 the bar moves down 12 pixels, the same step that
                            // separates the two option lines.
                            if (stage == 11 || stage == 12 || stage == 13) {
                                fillRect(18, textY + 4 + 2 - lineH + (answerIndex ==  0 ? 12 : 0), 92, lineH + 2 + 2);
                            } else {
                                fillRect(18, textY + 4 - 2 - lineH + (answerIndex ==  0 ? 12 : 0), 92, lineH + 2);
                            }
                            // The marker frame is drawn at x 17 and bubbleCursor at x 208, both on
                            // the highlight bar's top edge. The y expression must stay identical
                            // to the fillRect above so the three line up.
                            if (stage == 11 || stage == 12 || stage == 13) {
                                sprites[5].drawFrame(screenGraphics, 21, 17, textY + 4 + 2 - lineH + (answerIndex ==  0 ? 12 : 0), 0, 0, 0);
                                bubbleCursor.x = 208;
                                bubbleCursor.y = textY + 4 + 2 - lineH + (answerIndex ==  0 ? 12 : 0);
                            } else {
                                sprites[5].drawFrame(screenGraphics, 21, 17, textY + 4 - 2 - lineH + (answerIndex ==  0 ? 12 : 0), 0, 0, 0);
                                bubbleCursor.x = 208;
                                bubbleCursor.y = textY + 4 - 2 - lineH + (answerIndex ==  0 ? 12 : 0);
                            }
                            // The bubble is advanced by this frame's time before drawing, so its
                            // animation keeps running while the menu is open.
                            bubbleCursor.update(frameTime);
                            bubbleCursor.draw();
                            sprites[2].setPalette(0);
                            // The two option texts from text ids 6 and 7 are drawn one under the
                            // other, 12 pixels apart, with the palette reset to 0 before each.
                            sprites[2].drawText(gfx, getText(6), TEXT_X, textY + 1, 3, true);
                            textY += 12;
                            sprites[2].setPalette(0);
                            sprites[2].drawText(gfx, getText(7), TEXT_X, textY + 1, 3, true);
                        }
                    }
                    // The overlay is drawn last so it stays above the box and the text.
                    drawOverlay(screenGraphics);
                }
            }
            // Reached when animating has been cleared during this frame's handling: the whole
            // screen is repainted and event 1 is forwarded.
            if (!animating) {
                repaintScreen();
                onStateEvent(1);
            }
        } else {
            // When not animating, event 1 goes first. Event 2 and the menu draw follow only if
            // animating is still clear afterwards.
            onStateEvent(1);
            if (!animating) {
                onStateEvent(2);
                drawMenu(screenGraphics);
            }
        }
        // Committed at the end of the frame: the old stage is kept in difficulty, stage takes
        // nextLevel, and nextLevel resets to -1. active makes the next frame fire onStateEvent(0).
        if (levelChangePending) {
            onStateEvent(3);
            levelChangePending = false;
            active = true;
            difficulty = stage;
            stage = nextLevel;
            nextLevel = -1;
        }
        blinkTick++;
        // stageElapsed accumulates frameTime, while blinkTick counts frames. Both are reset to 0
        // on a stage switch.
        stageElapsed += frameTime;
    }

    /**
     * Row 0 holds the x offset and row 1 the y offset of layer 1 for each of the 11 levels (0 to
     * 10), applied at level step 2.
     */
    private static int[][] levelOrigins = {
        {
            11, 0, 116, 247, 1, 0, 0, 462, 70, 176, 
            1265
        }, {
            319, 350, 48, 550, 1168, 117, 0, 310, 26, 100, 
            222
        }
    };
    /**
     * Copied into score when level step 57 initialises the level.
     */
    private static int savedScore;

    // Records are little-endian 16-bit words; the word at byte offset 8 holds
    // the number of parameters following the five header words.
    private static void loadParticleParams(byte[] data) {
        // Each record is 5 header words plus the count stored at byte offset 8, which is word 4.
        // For example, bytes 0x0C 0x00 there give 12 + 5 = 17 words, or 34 bytes. Type 16 fills
        // loadingScreens, type 17 fills frameTable, types 22 and 23 are skipped, and any other
        // type becomes a registered GameObject.
        int i = 0;
        while (i < data.length) {
            // The length is read from the record's own header before its words are copied, so data
            // must end on a record boundary. A truncated last record throws
            // ArrayIndexOutOfBoundsException.
            int wordCount = ((data[i + 8 + 1] & 0xff) << 8 | data[i + 8] & 0xff) + 5;
            int[] values = new int[wordCount];
            for (int k = 0; k < wordCount; k++) {
                if (values[0] == 23 || values[0] == 22) {
                    new StringBuffer().append("Loading params for particle or emitter ").append(k);
                }
                // Low byte first: bytes 0x34 0x12 give 0x1234.
                values[k] = (data[i + 1] & 0xff) << 8 | data[i] & 0xff;
                i += 2;
            }
            if (values[0] == 16) {
                if (loadingScreens == null) {
                    loadingScreens = new int[28][9];
                }
                // Words 6 to 14 of a type-16 record fill all 9 columns of the loadingScreens row
                // named by word 5, which must be below 28.
                loadingScreens[values[5]][0] = values[6];
                loadingScreens[values[5]][1] = values[7];
                loadingScreens[values[5]][2] = values[8];
                loadingScreens[values[5]][3] = values[9];
                loadingScreens[values[5]][4] = values[10];
                loadingScreens[values[5]][5] = values[11];
                loadingScreens[values[5]][6] = values[12];
                loadingScreens[values[5]][8] = values[14];
                loadingScreens[values[5]][7] = values[13];
                new StringBuffer().append("Loaded loading screen for level ").append(values[5]);
            } else if (values[0] == 17) {
                if (frameTable == null) {
                    frameTable = new short[30][11];
                }
                // Words 7 to 17 of a type-17 record fill the 11 columns of the frameTable row
                // named by word 6, which must be below 30.
                frameTable[values[6]][0] = (short) values[7];
                frameTable[values[6]][1] = (short) values[8];
                frameTable[values[6]][2] = (short) values[9];
                frameTable[values[6]][3] = (short) values[10];
                frameTable[values[6]][4] = (short) values[11];
                frameTable[values[6]][5] = (short) values[12];
                frameTable[values[6]][6] = (short) values[13];
                frameTable[values[6]][7] = (short) values[14];
                frameTable[values[6]][8] = (short) values[15];
                frameTable[values[6]][9] = (short) values[16];
                frameTable[values[6]][10] = (short) values[17];
            } else {
                if (values[0] != 23 && values[0] != 22) {
                    GameObject gameobject = new GameObject();
                    gameobject.init(values);
                    GameObject.register(gameobject, 5);
                }
            }
        }

    }

    /**
     * Uses the same record layout as loadParticleParams. entityCount is reset and the player is
     * built from a fixed record with a zero parameter count before the level's own records are
     * passed to GameObject.create one by one.
     */
    private static void loadObjectParams(byte[] data) {
        int i = 0;
        entityCount = 0;
        player = GameObject.create(new int[] {
            3, -1, 0, 0, 0
        });
        while (i < data.length) {
            int wordCount = ((data[i + 8 + 1] & 0xff) << 8 | data[i + 8] & 0xff) + 5;
            int[] values = new int[wordCount];
            for (int k = 0; k < wordCount; k++) {
                values[k] = (data[i + 1] & 0xff) << 8 | data[i] & 0xff;
                i += 2;
            }

            GameObject.create(values);
        }
    }

    private static byte tileFlags[];
    private static int[][] loadingScreens;

    // Splits every byte into its high and low nibble.
    private static void expandNibbles(byte[] src) {
        int out = 0;
        tileFlags = new byte[src.length << 1];
        for (int i = 0; i < src.length; i++) {
            tileFlags[out++] = (byte) (src[i] >> 4 & 0xf);
            tileFlags[out++] = (byte) (src[i] & 0xf);
        }

    }

    /**
     * Returns true exactly once per load, and only after runLoadStep has finished a requested
     * load. It then applies cinematicState as the selection and resets it to -1.
     */
    private static boolean applyPendingLevel() {
        if (loadRequested && loadFinished) {
            setSelection(cinematicState);
            loadRequested = false;
            cinematicState = -1;
            return true;
        }
        return false;
    }

    // Runs one step of the current loading phase per call.
    private void runLoadStep() {
        // Phase 0: system resources.
        if (loadPhase == 0) {
            switch (loadProgress) {
                case 0:
                    statusText = "COMMON TEXT --";
                    try {
                        // The text file is named from the language index in saveData[0]. Failures
                        // are swallowed so that loading continues.
                        String textConfig = "/" + getLanguageName(saveData[0]);
                        loadText(textConfig, 1);
                    } catch (Exception exception) {
                    }
                    break;
                case 1:
                    statusText = "OPEN SYSTEM PACK --";
                    // Pack "/5" stays open through steps 2 and 3, which read entries from it, and
                    // is closed at step 4.
                    openPack("/5");
                    break;
                case 2:
                    statusText = "SPRITES --";
                    sprites[4] = createSprite(0, 1, true, true);
                    sprites[5] = createSprite(1, 1, false, false);
                    sprites[7] = createSprite(2, 1, true, true);
                    sprites[9] = createSprite(4, 1, true, true);
                    sprites[10] = createSprite(5, 1, true, true);
                    break;
                case 3:
                    statusText = "PARTICLES TABLE --";
                    // Both cursors depend on sprites[10], which was created in step 2.
                    dialog = new Cursor(sprites[10], 64, 80);
                    emitterMap = new Cursor(sprites[10], 64, 80);
                    loadParticleParams(readEntry(8));
                    break;
                case 4:
                    statusText = "CLOSE SYSTEM PACK --";
                    closePack();
                    menuCursor = new Cursor(sprites[5], 64, 80);
                    bubbleCursor = new Cursor(sprites[5], 64, 80);
                    bubbleCursor.setAnimation(15, -1);
                    bottomScreen = new Cursor(sprites[5], 64, 80);
                    bottomScreen.setAnimation(20, -1);
                    dialogBox = new Cursor(sprites[5], 71, -2);
                    arrowSprite = new Cursor(sprites[5], 0, 0);
                    arrowSprite.setAnimation(11, -1);
                    break;
                case 5:
                    statusText = "-- LOAD SOUND ENGINE --";
                    try {
                        loadSoundEngine("/0");
                        // The same sound path is loaded 37 times in a row.
                        for (int i = 0; i < 37; i++) {
                            SoundPlayer.loadSounds("/3");
                        }
                    } catch (Exception e1) {
                    }
                    break;
                // Steps 6 to 41 fall to the default case and load sounds 1 to 36, so the splash
                // pack is opened only after all of them.
                case 42:
                    statusText = "LOAD SPLASH IMAGE --";
                    openPack("/6");
                    
                    byte[] imageData = readEntry(0);
                    images[0] = Image.createImage(imageData, 0, imageData.length);
                    statusText = "LOAD ARROW IMAGE --";
                    // Arrow types 1 and 2 pick texts 50 and 51. Type 0 or any other value keeps
                    // 49. sprites[2] must already exist here.
                    int arrowType = Input.getArrowType();
                    int textId = 49;
                    if (arrowType == 0) {
                        textId = 49;
                    } else if (arrowType == 1) {
                        textId = 50;
                    } else if (arrowType == 2) {
                        textId = 51;
                    }
                    sprites[2].layoutText(getText(textId).toUpperCase(), null);
                    imageData = readEntry(1);
                    images[1] = Image.createImage(imageData, 0, imageData.length);
                    closePack();
                    break;
                case 43:
                    statusText = "INITIALIZE IGP --";
                    Input.init(GloftSPDN.instance, display, 128, 160);
                    // Only the listed slots are set. The other entries of the 20-slot table stay
                    // 0.
                    slotMap = new int[20];
                    slotMap[0] = 0;
                    slotMap[1] = 21;
                    slotMap[2] = 32;
                    slotMap[3] = 23;
                    slotMap[4] = 24;
                    slotMap[5] = 25;
                    slotMap[16] = 0;
                    slotMap[18] = 25;
                    slotMap[19] = 26;
                    if (Input.hasNewContent()) {
                        saveData[48] = 1;
                    }
                    break;
                default:
                    // Remaining steps load one sound each.
                    try {
                        new StringBuffer().append("********* LOAD SOUND ").append(loadProgress - 5);
                        Cursor.loadSound("/3", loadProgress - 5, true);
                    } catch (Exception e1) {
                    }
                    break;
            }
        }

        // Phase 1: level resources and entity/state init.
        else if (loadPhase == 1) {
            switch (loadProgress) {
                case 0:
                    GameObject.reset();
                    break;
                case 1:
                    // Background pack by level.
                    String backgroundPack = "/7";
                    // Levels not named in this chain keep pack "/7".
                    if (levelIndex == 0 || levelIndex == 2 || levelIndex == 6 || levelIndex == 5) {
                        backgroundPack = "/7";
                    } else if (levelIndex == 1 || levelIndex == 8) {
                        backgroundPack = "/9";
                    } else if (levelIndex == 3 || levelIndex == 4) {
                        backgroundPack = "/10";
                    } else if (levelIndex == 9) {
                        backgroundPack = "/8";
                    } else if (levelIndex == 10) {
                        backgroundPack = "/11";
                    } else if (levelIndex == 7) {
                        backgroundPack = "/12";
                    }
                    openPack(backgroundPack);
                    // levelBackgroundIds chooses which entry of the background pack becomes the
                    // level tileset, and its palette is fixed to 0.
                    currentLevel = createSprite(levelBackgroundIds[levelIndex], 1, true, false);
                    currentLevel.setPalette(0);
                    new StringBuffer().append("Gamelevel is ").append(levelIndex);
                    closePack();
                    break;
                case 2:
                    // Two collections run before the level's data pack is opened.
                    System.gc();
                    System.gc();
                    openPack(levelPackPaths[levelIndex]);
                    try {
                        screenWidth = 128;
                        screenHeight = 160;
                        // The camera is centred in 8.8 fixed point: 64 << 8 = 16384 and 80 << 8 =
                        // 20480.
                        halfViewWidth = (screenWidth >> 1) << 8;
                        halfViewHeight = (screenHeight >> 1) << 8;
                        insetRect[0] = 5;
                        insetRect[1] = 5;
                        insetRect[2] = screenWidth - 10;
                        insetRect[3] = screenHeight - 10;
                        // Layer 1 is built from entries 0 and 1 with the tileset from step 1 and
                        // then offset from levelOrigins. Entry 3 is nibble-expanded into
                        // tileFlags. Errors are swallowed.
                        Cursor.setViewport(LAYER_WIDTH, LAYER_HEIGHT, 8, 8);
                        Cursor
                                .loadLayer(
                                        1,
                                        readEntry(0),
                                        readEntry(1),
                                        null,
                                        currentLevel,
                                        true,
                                        16,
                                        0,
                                        0);
                        Cursor.setLayerOffset(1, levelOrigins[0][levelIndex],
                                levelOrigins[1][levelIndex]);
                        expandNibbles(readEntry(3));
                    } catch (Exception e1) {
                    }
                    break;
                case 3:
                    cameraFocus = null;
                    // The level pack from step 2 stays open here and through step 4, which reads
                    // entry 5 and then closes it.
                    loadObjectParams(readEntry(4));
                    break;
                case 4:
                    parseLevelMap(readEntry(5));
                    closePack();
                    break;
                case 5:
                    effectTimeline = new Cursor(sprites[4], Layout2.EFFECT_X, 35);
                    effectTimeline.setAnimation(28, -1);
                    break;
                default:
                    // Steps 7 to 48 load object sprites 1 to 42 from pack "/13", which step 6
                    // opened after resetting the sprite caches.
                    if (loadProgress > 6 && loadProgress < 49) {
                        new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
                        GameObject.loadSprite(loadProgress - 6);
                        break;
                    }
                    // Steps 50 to 52 load character sprites 1 and 3. Step 50 switches to pack
                    // "/15", step 51 loads nothing, and step 52 switches to "/16".
                    if (loadProgress > 49 && loadProgress < 53) {
                        new StringBuffer().append("*load char sprite step ").append(loadProgress - 49);
                        int charIndex;
                        if ((charIndex = loadProgress - 49) == 1) {
                            closePack();
                            openPack("/15");
                        } else if (charIndex == 2) {
                            break;
                        } else if (charIndex == 3) {
                            closePack();
                            openPack("/16");
                        }
                        GameObject.loadCharSprite(loadProgress - 49);
                    } else {
                        // Steps 54 to 56 load module maps for characters 1 to 3. Character 2 and
                        // any character not both active and loaded are skipped.
                        if (loadProgress > 53 && loadProgress < 57) {
                            int character = loadProgress - 53;
                            new StringBuffer().append("load char mmap step ").append(character);
                            if (GameObject.charActive[character] && GameObject.charLoaded[character]
                                    && character != 2) {
                                openPack(characterPackPaths[character]);
                                for (int j = 0; j < actionMap[character]; j++) {
                                    GameObject.charSprites[character].loadModuleMap(j, readEntry(j));
                                }

                                closePack();
                            }
                            break;
                        }
                        switch (loadProgress) {
                            case 6:
                                Sprite.clearCache(0);
                                Sprite.clearCache(1);
                                Sprite.clearCache(2);
                                Sprite.setCacheSize(0, 20);
                                Sprite.setCacheSize(1, 40);
                                Sprite.setCacheSize(2, 30);
                                openPack("/13");
                                new StringBuffer().append("load obj sprite step ").append(loadProgress - 6);
                                GameObject.loadSprite(loadProgress - 6);
                                // Bank slot 14 is read straight from pack "/13", which stays open
                                // for the following sprite steps.
                                GameObject.spriteBank[14] = createSprite(14, 3, false, false);
                                break;
                            case 49:
                                System.gc();
                                System.gc();
                                // Pack "/13" is closed here and pack "/14" opened for character
                                // sprite 0.
                                closePack();
                                openPack("/14");
                                new StringBuffer().append("load char sprite step ").append(loadProgress - 49);
                                GameObject.loadCharSprite(loadProgress - 49);
                                break;
                            case 53:
                                closePack();
                                // Closes the character pack left open by the earlier steps, then
                                // loads character 0's module maps from its own pack.
                                int character = loadProgress - 53;
                                new StringBuffer().append("load char mmap step ").append(character);
                                if (GameObject.charActive[character] && GameObject.charLoaded[character]
                                        && character != 2) {
                                    openPack(characterPackPaths[character]);
                                    for (int i = 0; i < actionMap[character]; i++) {
                                        GameObject.charSprites[character].loadModuleMap(i, readEntry(i));
                                    }

                                    closePack();
                                }
                                break;
                            case 57:
                                GameObject.prepareLevel();
                                GameObject.spawnObjects();
                                bonusStars = 0;
                                gameOver = false;
                                cutsceneActive = false;
                                flashTimer = 0;
                                GameObject.levelScore = 0;
                                score = savedScore;
                                // With forceSwap set the level starts with 3 lives. Otherwise
                                // lives come from saveData[36].
                                if (forceSwap) {
                                    GameObject.lives = 3;
                                } else {
                                    GameObject.lives = saveData[36];
                                }
                                break;
                            case 58:
                                try {
                                    new StringBuffer().append("Lev : ").append(levelIndex);
                                    loadTextRange("/" + getLanguageName(saveData[0]), 1,
                                            levelTextRanges[indexOfMenuOrder(levelIndex)]);
                                } catch (Exception exception2) {
                                }
                                // Loads the level's text range and then allocates 8 empty entity
                                // slots before entering game state 0.
                                entities = new GameObject[8];
                                setGameState(0);
                                break;
                        }
                    }
                    break;
            }
        }

        // Phases 2 and 3: unload the level; phase 3 then reloads it from phase 1.
        else if (loadPhase == 2 || loadPhase == 3) {
            // For cinematicState 7 or 28 the unload also reloads the splash image at step 2 and
            // rebuilds the menu font at step 3.
            boolean cinematic = (cinematicState == 7 || cinematicState == 28);
            switch (loadProgress) {
                case 0:
                    statusText = "ENTITIES --";
                    try {
                        // Failures while destroying objects are swallowed so that sprites and
                        // tilesets are still freed in the next steps.
                        GameObject.destroyAll();
                        for (int i = 0; i < 8; i++) {
                            entities[i] = null;
                        }
                        entities = null;
                    } catch (Exception e1) {
                    }
                    break;
                case 1:
                    statusText = "SPRITES --";
                    GameObject.freeSprites();
                    effectTimeline = null;
                    break;
                case 2:
                    statusText = "TILESETS --";
                    currentLevel.free();
                    currentLevel = null;
                    Cursor.freeLayer(1);
                    // Phase 3 rewinds into phase 1: loadProgress -1 becomes 0 after the increment
                    // below, so the level reloads from its first step.
                    if (loadPhase == 3) {
                        loadPhase = 1;
                        loadProgress = -1;
                    }
                    if (cinematic) {
                        openPack("/6");
                        byte[] imageData = readEntry(0);
                        images[0] = Image.createImage(imageData, 0, imageData.length);
                        closePack();
                    }
                    break;
                case 3:
                    if (!cinematic) {
                        break;
                    }
                    flagI = false;
                    assetsReady = true;
                    // The font is rebuilt only when sprites[2] is missing or is the same object as
                    // sprites[3].
                    if (sprites[2] != sprites[3] && sprites[2] != null) {
                        break;
                    }
                    
                    System.gc();
                    openPack("/2");
                    
                    sprites[2] = createSprite(1, 7, false, false);
                    // Entry 0 of pack "/2" is read as a short array and used as the character map
                    // of the font sprite.
                    sprites[2].setCharMap((short[]) BaseCanvas.readData(0));
                    Sprite.clearCache(0);
                    Sprite.clearCache(1);
                    Sprite.clearCache(2);
                    Sprite.setCacheSize(0, 20);
                    Sprite.setCacheSize(1, 40);
                    Sprite.setCacheSize(2, 30);
                    sprites[2].setSpacing(2);
                    closePack();
                    System.gc();
                    break;
            }
        }

        // Phase 5: restore menu resources.
        else if (loadPhase == 5) {
            // Step 0 resets all three sprite caches. Steps 1 and 2 reload the splash image and the
            // font only if they are missing.
            switch (loadProgress) {
                case 0:
                    Sprite.clearCache(0);
                    Sprite.clearCache(1);
                    Sprite.clearCache(2);
                    Sprite.setCacheSize(0, 20);
                    Sprite.setCacheSize(1, 40);
                    Sprite.setCacheSize(2, 30);
                    break;
                case 1:
                    System.gc();
                    if (images[0] == null) {
                        openPack("/6");
                        byte[] imageData = readEntry(0);
                        images[0] = Image.createImage(imageData, 0, imageData.length);
                        closePack();
                    }
                    break;
                case 2:
                    if (sprites[2] == null) {
                        openPack("/2");
                        sprites[2] = createSprite(1, 7, false, false);
                        sprites[2].setCharMap((short[]) BaseCanvas.readData(0));
                        sprites[2].setSpacing(2);
                        closePack();
                    }
                    break;
                default:
                    break;
            }
        }

        // loadFinished is set once loadProgress reaches loadStepLimit, and applyPendingLevel waits
        // for it.
        if (!loadFinished) {
            if (++loadProgress >= loadStepLimit) {
                loadFinished = true;
            }
        }
    }

    /**
     * Builds a sprite from entry resourceId of whichever pack is open at the time, so every caller
     * opens the pack first. A collection runs before each allocation.
     */
    static Sprite createSprite(int resourceId, int arg2, 
            boolean flag1, boolean flag2) {
        System.gc();
        Sprite sprite = new Sprite();
        sprite.load(readEntry(resourceId), 0);
        return sprite;
    }

    /**
     * True only for levels 2 and 6.
     */
    public static boolean isSpecialLevel() {
        if (levelIndex == commandOrder[1] || levelIndex == commandOrder[3]) {
            return true;
        }
        return false;
    }

    /**
     * True only for level 5.
     */
    public static boolean isBossLevel() {
        if (levelIndex == commandOrder[5]) {
            return true;
        }
        return false;
    }

    private static void setBottomMessages(int rightId, int leftId, boolean flag) {
        leftMessageId = leftId;
        rightMessage = rightId;
        drawFlag = flag;
    }
}
