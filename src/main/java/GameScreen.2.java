/*
 * Runs a screen-state machine for a game drawn on a 128 by 160 canvas. One static stage value picks
 * which block runs, and each block reacts to a phase code: enter, update, paint, leave, and in one
 * stage also hide and show. Startup goes from a splash and asset load to a title, then to a main
 * menu whose items open option, sound and other submenus, or pass through loading stage 4 into
 * gameplay stage 15 and its pause menus. Almost all state is static and shared. cinematicType picks
 * the look of stage 4, cinematicState is set next to it before every move into stage 4, and
 * savedMenuCursors keeps menu positions between visits. Texts raised with setTextFromId come back
 * on a later update through exitFlag, eventId and answerIndex.
 */
import javax.microedition.lcdui.Image;

/**
 * Keeps the game-screen state in static fields, so every stage block reads and writes the same
 * values whichever instance runs it; only dirtyFlag and activeScreen belong to an instance.
 */
public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {
    /**
     * Read on entering stage 15: 11 keeps the previous sound id instead of looking one up per
     * level, and 4 sets effect type 1.
     */
    private static int difficulty;

    /**
     * Chooses the block handleStateEvent runs; a value with no case falls to the default branch
     * and does nothing.
     */
    public static int stage;
    /**
     * While true, stage 15 does not open the pause menu, not even on key 19 or a forced redraw.
     */
    private static boolean levelChangePending;

    private static boolean active;
    /**
     * Used by stage 15 to time slot easing (easing runs when it is a multiple of stepDivisor) and
     * as the random seed when a saved game is resumed; handleStateEvent never changes it.
     */
    private static int blinkTick;
    /**
     * Compared against 4500, 9000 and 13500 in stage 2 to time the logo, the text page and the
     * move to loading; handleStateEvent only reads it.
     */
    private static int stageElapsed;

    /**
     * Copy of cinematicType made on entering stage 4, so the loading screen keeps its layout after
     * leaving sets cinematicType to 4.
     */
    private static int loadPhase;
    /**
     * loadProgress counts steps toward loadStepLimit; stage 4 turns the pair into a bar width and
     * a percentage.
     */
    private static int loadProgress;
    private static int loadStepLimit;

    /**
     * Picks the loading layout in stage 4: 0 after startup, 1 before a level with its description
     * page, 2 when leaving play from pause, 5 after the Input stage; leaving stage 4 and entering
     * stage 15 both set it to 4.
     */
    public static int cinematicType;
    /**
     * Written with cinematicType before every move into stage 4, and by menu items as the stage
     * they open next; this method only writes it.
     */
    public static int cinematicState;

    /**
     * Entering stage 4 sets loadRequested true and loadFinished false; the continue prompt blinks
     * only when both are true, and finishLoading is called once loadFinished becomes true.
     */
    private static boolean loadRequested;
    private static boolean loadFinished;
    /**
     * Set on entering stage 4; stage 4 paints only while it is true.
     */
    private static boolean hidden;
    /**
     * When true, the loading screen clears to black on every paint; layout 1 sets it false and
     * clears the page itself.
     */
    private static boolean fullscreenMode;
    private static String statusText = "";

    /**
     * Two rows indexed by currentLevel, given as the second and third arguments to
     * Cursor.setLevelOrigin; level 2, for example, passes 116 and 48. Each row needs an entry for
     * every level number that can reach stage 15.
     */
    private static int[][] levelOrigins = {
            {11, 0, 116, 247, 1, 0, 0, 462, 70, 176, 1265},
            {319, 350, 48, 550, 1168, 117, 0, 310, 26, 100, 222}
    };
    private static boolean drawFlag = false;
    /**
     * Values saved per menu: slot 0 holds the main-menu cursor, 2 the options cursor, 3 the sound
     * choice (0 while sound is on), 4 is cleared around the pause menu, and 6, 9 and 10 are set
     * before their submenus open.
     */
    private static int[] savedMenuCursors = new int[11];
    /**
     * Codes of the current menu's items; every comparison masks with (1 << 28) - 1, so bits above
     * the low 28 never change which branch a selection takes.
     */
    private static int[] itemCodes = new int[MAX_MENU_ITEMS];
    /**
     * Index into itemCodes of the highlighted item; saved into savedMenuCursors when a menu is
     * left.
     */
    private static int cursor;
    private static int cursorRow;

    private static int transitionType;
    private static int subMenu;
    private static boolean dialogSpeedUp = true;

    /**
     * Cleared together whenever stage 15 ends or skips a dialog; dialogTimer grows by 4 per update
     * while a confirm key is held and dialogSpeedUp is true.
     */
    private static int dialogTimer = 0;
    private static String[] dialogLines = null;

    /**
     * Level order: commandOrder[n] is the level at step n. Resuming uses
     * commandOrder[saveData[9]], so a saved step of 3 gives level 6, and the skip cheat moves to
     * the entry after the current level's position.
     */
    public static final int[] commandOrder = {
            0, 2, 1, 6, 3, 5, 4, 7, 8, 9, 10
    };
    /**
     * Indexed by indexOfMenuOrder(currentLevel); the value is the text id of the level title on
     * the loading page, and the value plus 144 is the id of its description.
     */
    private static int[] levelNameIds = {
            130, 132, 131, 137, 134, 136, 135, 142, 143, 146, 144
    };
    private static int[] levelTextRanges = {
            2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16
    };
    private static int[] levelDescriptionOffsets = {
            0, 2, 1, 7, 4, 6, 5, 12, 13, 16, 14
    };
    /**
     * Item codes loaded into the pause menu; stage 11 branches on each of them.
     */
    private static int[] pauseMenuItems = {
            78, 14, 39, 31, 43
    };

    private static int[] soundMenuItems;
    private static int[] optionsMenuItems;
    private static int[] keyBuffer;
    private static int[] jumpFrames;
    private static int[] dieFrames;
    private static int[] flyFrames;
    private static int[] languageIds;

    /**
     * While true, the title prompt and the menu items are not drawn.
     */
    private static boolean animating;
    /**
     * Set when a text raised by setTextFromId is answered: eventId is that text's id and
     * answerIndex the chosen answer. Each stage clears exitFlag before acting, so one answer is
     * handled once.
     */
    private static boolean exitFlag;
    private static int eventId;
    private static int answerIndex;
    private static boolean debugOverlay;
    /**
     * Lets key 18 skip scripted runs and dialogs in stage 15, and changes the request made on
     * entering stage 15.
     */
    private static boolean backgroundMode;
    /**
     * Given to startCinematic whenever a scripted run or dialog is skipped.
     */
    private static int skipCinematicId;
    /**
     * Reset to player on every entry into stage 15.
     */
    private static GameObject cameraTarget;
    private static GameObject bossSprite;

    /**
     * Set to 1500 when a quick-time key is hit.
     */
    static int flashTimer;
    private static boolean bonusReady;
    /**
     * Each cheat has a code array and the index of the next key it expects. A matching key moves
     * the index on, any other real key (not -1) sets it back to 0, and reaching the array length
     * triggers the cheat and resets the index.
     */
    private static int cheatBonusIndex;
    private static int[] cheatBonusCode;
    public static boolean debugMode;
    private static int cheatDebugIndex;
    private static int[] cheatDebugCode;
    private static int cheatSkipIndex;
    private static int[] cheatSkipCode;
    private static int cheatCashIndex;
    private static int[] cheatCashCode;
    private static int cheatGodIndex;
    private static int[] cheatGodCode;
    private static int cheatUnlockIndex;
    private static int[] cheatUnlockCode;
    /**
     * Vertical offset of a long level description on the loading page; it drops by 3 per paint and
     * wraps to 0 at -240.
     */
    private static int scrollOffset;
    /**
     * A positive value, like cancelled, keeps effectTimeline updating in stage 15.
     */
    private static int checkpointId;
    /**
     * Set when stage 4 is left; the next entry to or paint of stage 15 reapplies the level origin
     * from levelOrigins and clears it, so the origin is set once per load.
     */
    private boolean dirtyFlag = false;

    /**
     * Stops a forced redraw from opening the pause menu on every frame; cleared at startup and on
     * entering stage 15.
     */
    private static boolean pauseOpened;
    /**
     * True when stage 25 is opened from the main menu, false when it is opened from the pause
     * menu.
     */
    private static boolean battleMode;
    public static boolean hasBonus;
    private static boolean canSkip;

    /**
     * Set to 1 just before the save is written and stage 28 opens.
     */
    private static byte bubbleLock;
    public static boolean autoPlay;
    private static boolean firstEntry;
    /**
     * Overlay phase, stepped by key 17 during play.
     */
    public static int overlayPhase;
    private static boolean forceSwap;
    private static boolean profileOverlay;
    private static boolean pendingRefresh;
    /**
     * Counts down by one per world tick in play mode 3; the ending actions run when it reaches
     * zero.
     */
    private static int cinematicTimer;
    private static int[] insetRect;

    /**
     * Allocated in the splash stage. images[0] is drawn at 0,0 behind every menu. sprites[2] and
     * sprites[3] carry the shared glyph table and draw all text. Loading layout 1 and stage 28
     * release sprites[2], so stages 11 and 15 fall back to sprites[3].
     */
    private static Image[] images;
    public static Sprite[] sprites;
    /**
     * Its state shows how far a menu has opened: main-style menus show items at state 9, or state
     * 8 past frame 3; pause menus use 18, or 17 past frame 0. The main menu ignores selections
     * until state 9.
     */
    private static Cursor menuAnimation;
    private static Cursor effectTimeline;

    /**
     * Set when the ending finishes while the player's animation is in state 110 or 111.
     */
    public static boolean levelComplete;
    public static boolean bossDefeated;
    private static int flickerTimer;
    public static int score;
    public static int attributeA;
    public static int attributeB;
    public static int attributeC;
    public static String spriteText;
    public static int textHeight;
    private static int cursorStepState;
    private static int speakerId;
    private static int animFrameC;
    private static int animFrameD;

    /**
     * Stage 15 eases every used and enabled GameObject slot toward targetValue by at most maxStep,
     * once for each multiple of stepDivisor reached by blinkTick; stepDivisor 0 turns easing off.
     */
    public static int targetValue;
    public static int stepDivisor;
    public static int maxStep;
    /**
     * The unlock cheat sets all of its low 28 bits.
     */
    public static int unlockMask;
    /**
     * Four ints written big-endian into saveData bytes 20 to 35 when a new game overwrites the
     * save; they are zeroed just before.
     */
    private static int savedScore;
    private static int savedAttributeA;
    private static int savedAttributeB;
    private static int savedAttributeC;
    /**
     * Latch that blocks main-menu selection; it drops only once no key is held.
     */
    private static boolean confirmed;
    /**
     * Indexed by currentLevel to choose the sound id played when a level starts, except at
     * difficulty 11.
     */
    private static int[] levelSoundIds;
    private static int levelSoundId;

    public static int eventTimer;
    static boolean cancelled;
    /**
     * Menus repaint only when this flag, a forced redraw or (in the main menu) active Input asks
     * for it; each repaint clears it.
     */
    private static boolean needsRedraw;
    /**
     * Collects frame time for the fixed 66-unit world step in stage 15.
     */
    private static int cycleCount;

    /**
     * Selects the update branch of stage 15: 0 and 5 step the world and read player input, 1 runs
     * dialog, 2 a scripted run, 3 the ending countdown, 6 steps the world only.
     */
    public static int playMode;
    /**
     * State given to setGameState when a dialog or HUD text ends; a value of 1 is changed to 0
     * when a confirm key ends the dialog early.
     */
    public static int previousPlayMode;
    private static boolean assetsReady;

    public static int currentLevel;
    public static GameObject cameraFocus;
    public static GameObject player;
    /**
     * Bytes used here: 0 selects the language folder, 9 is the progress step, 20 to 35 hold four
     * big-endian ints, 36 the lives, 48 whether Input was active.
     */
    public static byte[] saveData;
    private static Cursor dialogBox;
    private static int textScroll;
    private static int textScrollMax;
    /**
     * Line breaks from wrapText, recomputed only when the text on the stage-2 page is first shown.
     */
    public static short[] dialogWidths;
    public static int scrollStep;
    /**
     * Phase of the HUD text box in dialog mode: 0 scrolling, 1 waiting to open, 2 waiting to
     * close.
     */
    private static int dialogPhase;
    static int bonusStars;
    static short killCount;
    private static int effectType;
    private static int effectTimer;
    /**
     * Quick-time prompt: qteKey is the expected key number, -1 for none; qteActive arms it and
     * qteSuccess records a hit.
     */
    public static Cursor qteAnimation;
    public static int qteKey;
    public static boolean qteActive;
    public static boolean qteSuccess;

    /**
     * Hold time still needed while positive; a wrong key sets it back to 250 and the right key
     * takes frameDelta off it.
     */
    private static int qteHoldTime;
    private TextPanel activeScreen = null;

    /**
     * Runs one phase of the current state: 0 enters it, 1 updates it, 2 paints it, 3 leaves it.
     */
    private void handleStateEvent(int event) {
        // Every stage has the same shape: each phase is tested on its own, so one call does only
        // the work for the phase given. A break inside a block leaves the switch the same way
        // return does.
        switch (stage) {
            case 1: {
                // Splash: clears to white, draws the logo from archive /4 centred on screen, then
                // builds tables and menus and allocates the image and sprite arrays, keeping the
                // logo as sprites[0]. A logo 100 pixels high would be drawn at y 30, since (160 -
                // 100) >> 1 is 30.
                if (event == 0) {
                    BaseCanvas.canvasGraphics.setColor(-1);
                    BaseCanvas.fillRect(0, 0, 128, 160);
                    BaseCanvas.openArchive("/4");
                    new Sprite();
                    Sprite logo = createSprite(0, 1, true, true);
                    int y = (160 - logo.getFrameHeight(0)) >> 1;
                    logo.drawFrame(BaseCanvas.canvasGraphics, 0, 64, y, 0, 0, 0);
                    BaseCanvas.closeArchive();
                    initTables();
                    initMenus();
                    BaseCanvas.encoding = "UTF-8";
                    images = new Image[2];
                    sprites = new Sprite[14];
                    sprites[0] = logo;
                    setSoundEnabled(false);
                    pauseOpened = false;
                }
                // The first update moves to stage 2; the logo drawn on entry stays on screen,
                // because stage 2 draws nothing before 4500.
                if (event == 1) {
                    changeState(2);
                }
                return;
            }
            case 2: {
                if (event == 0) {
                    // Loads the second logo into sprites[12] and both text sprites from archive
                    // /2. They share one glyph table, loaded as resource 0, and then get their
                    // line and character spacing; when a field is set twice the last value holds.
                    Sprite.setMode(3);
                    BaseCanvas.openArchive("/4");
                    sprites[12] = createSprite(1, 1, true, true);
                    BaseCanvas.closeArchive();
                    BaseCanvas.openArchive("/2");
                    sprites[2] = createSprite(1, 7, false, true);
                    sprites[3] = createSprite(2, 1, true, true);
                    sprites[3] = sprites[3];
                    short[] glyphTable = (short[]) BaseCanvas.loadResource(0);
                    sprites[3].setGlyphTable(glyphTable);
                    sprites[2].setGlyphTable(glyphTable);
                    sprites[3].setGlyphTable(glyphTable);
                    sprites[3].lineSpacing = 4;
                    sprites[3].lineSpacing = 4;
                    sprites[2].lineSpacing = 7;
                    sprites[3].charSpacing = 3;
                    sprites[2].charSpacing = 4;
                    sprites[3].charSpacing = 2;
                    BaseCanvas.closeArchive();
                    // The language folder comes from saveData[0]. switchArchive is called with 1
                    // before the version text is read and with 0 after; exceptions from either
                    // call are swallowed, so startup carries on.
                    String languagePath = "/" + BaseCanvas.languageFolder(saveData[0]);
                    try {
                        BaseCanvas.switchArchive(languagePath, 1);
                    } catch (Exception e) {
                    }
                    spriteText = BaseCanvas.loadString(122);
                    // Text 122 is a template that formatString fills with the MIDlet-Version
                    // application property and text 28.
                    spriteText = formatString(spriteText, new String[]{BaseCanvas.midlet.getAppProperty("MIDlet-Version"), BaseCanvas.loadString(28)});
                    this.activeScreen = new TextPanel();
                    this.activeScreen.layout(BaseCanvas.canvasGraphics, sprites[3], spriteText, 124, 9, -8, 0);
                    TextPanel panel = this.activeScreen;
                    panel.column = 64;
                    panel.width = 30;
                    panel.row = panel.width;

                    try {
                        BaseCanvas.switchArchive(languagePath, 0);
                    } catch (Exception e) {
                    }

                    // Archive /1 is opened just before loadAudio runs.
                    needsRedraw = true;
                    insetRect = new int[4];
                    BaseCanvas.openArchiveRange("/1", 0, 1);
                    loadAudio();
                }

                // After 13500, and only if finishLoading returns false, the stage moves to loading
                // layout 0 with cinematicState 3.
                if (event == 1 && stageElapsed > 13500 && !finishLoading()) {
                    cinematicState = 3;
                    cinematicType = 0;
                    changeState(4);
                }

                // Paint shows nothing new before 4500, the second logo on white from 4500 to 8999,
                // and a centred wrapped text page on black from 9000.
                if (event == 2 && stageElapsed >= 4500) {
                    if (stageElapsed < 9000) {
                        BaseCanvas.canvasGraphics.setColor(-1);
                        BaseCanvas.fillRect(0, 0, 128, 160);
                        sprites[12].drawFrame(BaseCanvas.canvasGraphics, 0, 58, Config.LOGO_Y, 0, 0, 0);
                        sprites[3].lineSpacing = 4;
                        sprites[3].lineSpacing = 4;
                        sprites[3].charSpacing = 3;
                        sprites[2].charSpacing = 4;
                        sprites[3].charSpacing = 2;
                    } else {
                        BaseCanvas.canvasGraphics.setColor(-16777216);
                        BaseCanvas.fillRect(0, 0, 128, 160);
                        // subMenu works as a one-time marker here: 66 means text 27 is already
                        // measured and wrapped to 98 pixels, so the wrapping runs on the first
                        // page paint only.
                        if (subMenu != 66) {
                            subMenu = 66;
                            spriteText = getLocalizedText(27);
                            sprites[3].prepareText(spriteText, null);
                            textHeight = sprites[3].getLineHeight();
                            dialogWidths = sprites[3].wrapText(spriteText, 98);
                        }

                        sprites[3].setPage(0);
                        sprites[3].drawWrapped(BaseCanvas.canvasGraphics, spriteText, dialogWidths, 64, 80, 0, 9999, 3, -1);
                    }
                }

                if (event == 3) {
                    // Both logos are released when the stage is left.
                    sprites[0] = null;
                    sprites[12] = null;
                }

                return;
            }
            case 3: {
                if (event == 0) {
                    // Title entry raises text 13 at once; its answer later sets the sound.
                    setBottomMessages(-1, -1, false);
                    transitionType = 2;
                    setTextFromId(13, 0, false);
                    animating = true;
                    cursorStepState = 1;
                }

                if (event == 1) {
                    if (exitFlag) {
                        exitFlag = false;
                        // Answer 1 to text 13 turns sound on and starts sound 0; any other answer
                        // turns it off.
                        if (eventId == 13) {
                            if (answerIndex == 1) {
                                setSoundEnabled(true);
                                playSfx(0, true);
                            } else {
                                setSoundEnabled(false);
                            }
                        }
                    }
                    int key;
                    // Key 5 or 11 opens the main menu.
                    if ((key = BaseCanvas.getPressedKey()) == 5 || key == 11) {
                        changeState(7);
                    }
                }

                if (event == 2) {
                    BaseCanvas.canvasGraphics.drawImage(images[0], 0, 0, 0);
                    // The two prompt lines blink: they are drawn only while bit 9 of the
                    // millisecond clock is set, which gives 512 ms on and 512 ms off.
                    if (!animating && (System.currentTimeMillis() & 512L) != 0L) {
                        drawHudText(3, 0, getLocalizedText(24), 64, 124, 3);
                        drawHudText(3, 0, getLocalizedText(29), 64, 142, 3);
                    }
                }

                return;
            }
            case 4: {
                if (event == 0) {
                    // Loading entry resets scroll and progress, copies cinematicType into
                    // loadPhase and picks a step count; layouts 0 and 1 also free the images used
                    // by the previous stage. Any other layout keeps loadStepLimit at its last
                    // value.
                    scrollOffset = 0;
                    setBottomMessages(-1, -1, false);
                    loadFinished = false;
                    loadRequested = true;
                    loadProgress = 0;
                    loadPhase = cinematicType;
                    statusText = "";
                    switch (loadPhase) {
                        case 0: {
                            sprites[12] = null;
                            loadStepLimit = 44;
                            fullscreenMode = true;
                            break;
                        }
                        case 1: {
                            images[0] = null;
                            sprites[13] = null;
                            loadStepLimit = 59;
                            fullscreenMode = false;
                            break;
                        }
                        case 2: {
                            loadStepLimit = 5;
                            fullscreenMode = true;
                            break;
                        }
                        case 5: {
                            loadStepLimit = 4;
                            fullscreenMode = true;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    hidden = true;
                    stopAllSound();
                    stopAllSound();
                    sprites[3].setPage(0);
                }

                if (event == 3) {
                    // Leaving sets dirtyFlag, so stage 15 reapplies the level origin on its next
                    // entry or paint.
                    cinematicType = 4;
                    this.dirtyFlag = true;
                }

                if (event == 1) {
                    // updateLoading moves loading on. With layout 1 the stage then returns on
                    // every update until key 5 or 11 is pressed, so a level starts only after the
                    // player confirms and loading has finished.
                    this.updateLoading();
                    int key;
                    if ((cinematicType == 1 || loadPhase == 1) && (key = BaseCanvas.getPressedKey()) != 5
                            && key != 11) {
                        return;
                    }

                    // finishLoading is held back while a forced redraw is pending, so the screen
                    // is repainted first.
                    if (loadFinished && !BaseCanvas.forceRedraw) {
                        finishLoading();
                        if (loadPhase == 1) {
                            sprites[7] = null;
                        }
                    }
                }

                if (event == 2 && hidden) {
                    BaseCanvas.setClip(0, 0, 128, 160);
                    if (fullscreenMode || BaseCanvas.forceRedraw) {
                        BaseCanvas.canvasGraphics.setColor(0);
                        BaseCanvas.fillRect(0, 0, 128, 160);
                    }

                    // Layouts other than 1 draw a progress bar. barFill is BAR_WIDTH scaled by
                    // loadProgress over loadStepLimit and capped at BAR_WIDTH, so 22 of 44 steps
                    // gives half the width. The filled part is drawn only beyond 5 pixels.
                    if (cinematicType != 1 && loadPhase != 1) {
                        if (hidden && cinematicType != 3) {
                            new StringBuffer().append(" loading_Type ").append(cinematicType);
                            int barFill;
                            if ((barFill = Config.BAR_WIDTH * loadProgress / loadStepLimit) > Config.BAR_WIDTH) {
                                barFill = Config.BAR_WIDTH;
                            }

                            int barX = Config.BAR_X;
                            int barY = Config.BAR_Y;
                            int barWidth = Config.BAR_WIDTH;
                            fillColoredRect(barX, barY, barWidth, 5, 5616851);
                            fillColoredRect(barX + 1, barY + 1, barWidth - 3, 3, 0);
                            if (barFill > 5) {
                                fillColoredRect(barX, barY, barFill, 5, 10034432);
                            }

                            // A 21-pixel highlight sits at the leading edge of the fill and is
                            // clipped to the inside of the bar.
                            BaseCanvas.canvasGraphics.setColor(16743201);
                            BaseCanvas.fillRect(barX + 1, barY + 1, barFill - 22 - 2, 3);
                            BaseCanvas.setClip(barX + 1, barY, barWidth - 3, 5);
                            fillColoredRect(barX + (barFill - 22 - 1), barY + 1, 21, 3, 16743201);
                            BaseCanvas.setClip(0, 0, 128, 160);
                        }
                    } else {
                        // Layout 1 shows the level's title and description. The description is
                        // wrapped to 120 pixels; it scrolls upward when it needs more than 8 lines
                        // and is drawn fixed otherwise.
                        BaseCanvas.canvasGraphics.setColor(0);
                        BaseCanvas.fillRect(0, 0, 128, 160);
                        String text;
                        if (countLines(text = sprites[3].wrapToWidth(
                                BaseCanvas.loadString(144 + levelNameIds[indexOfMenuOrder(currentLevel)]), 120)) > 8) {
                            sprites[3].drawString(BaseCanvas.canvasGraphics,
                                    getLocalizedText(levelNameIds[indexOfMenuOrder(currentLevel)]), 64, 7, 3, true);
                            BaseCanvas.setClip(0, 20, 128, 120);
                            drawHudText(3, 0, text, 66, 80 + Layout2.TEXT_OFFSET + 105 + scrollOffset, 3);
                            if ((scrollOffset -= 3) <= -240) {
                                scrollOffset = 0;
                            }
                        } else {
                            sprites[3].drawString(BaseCanvas.canvasGraphics,
                                    getLocalizedText(levelNameIds[indexOfMenuOrder(currentLevel)]), 64, 7, 3, true);
                            drawHudText(3, 0, text, 64, 80 + Layout2.TEXT_OFFSET, 3);
                        }

                        // sprites[2] is released here, which is why later stages fall back to
                        // sprites[3].
                        sprites[2] = null;
                        // Once loading is done the continue prompt blinks every 256 ms in a
                        // 10-pixel strip at y 144, and the percentage is not drawn.
                        if (loadRequested && loadFinished && (System.currentTimeMillis() & 256L) != 0L) {
                            BaseCanvas.setClip(0, 144, 128, 10);
                            drawHudText(3, 0, getLocalizedText(24), 64, 144, 17);
                            break;
                        }
                        if (!loadFinished) {
                            int percent;
                            int shown;
                            // The percentage is shown in steps of ten and jumps to 100 above 95:
                            // 25 of 59 steps is 42 and shows 40, while 57 of 59 is 96 and shows
                            // 100.
                            if ((percent = 100 * loadProgress / loadStepLimit) > 95) {
                                shown = 100;
                            } else {
                                shown = percent / 10 * 10;
                            }

                            BaseCanvas.setClip(0, 144, 128, 10);
                            drawHudText(3, 0, new StringBuffer()
                                    .append(getLocalizedText(22)).append(" ").append(shown)
                                    .append("%").toString(), 64, 144, 17);
                            break;
                        }
                    }
                }

                return;
            }
            case 7: {
                if (event == 0) {
                    // Main-menu entry rebuilds the items and plays sound 0 once if assetsReady is
                    // set. It then changes item 49 by Input.getState (-1 marks it, 0 to 2 replace
                    // its code) and copies Input.isActive into saveData[48].
                    resetMainMenu();
                    setBottomMessages(-1, 0, false);
                    if (assetsReady) {
                        playSfx(0, true);
                        assetsReady = false;
                    }

                    cursorStepState = 1;
                    switch (Input.getState()) {
                        case -1:
                            markItem(49, true);
                            break;
                        case 0:
                            replaceItem(49, 1073741873);
                            break;
                        case 1:
                            replaceItem(49, 1073741860);
                            break;
                        case 2:
                            replaceItem(49, 1073741859);
                            break;
                        default:
                            break;
                    }

                    if (Input.isActive()) {
                        saveData[48] = 1;
                    } else {
                        saveData[48] = 0;
                    }

                    needsRedraw = true;
                }

                if (event == 3) {
                    savedMenuCursors[0] = cursor;
                }

                if (event == 1) {
                    // Answers are handled first, only in the update they arrive, and they replace
                    // menu input for that update.
                    if (exitFlag) {
                        exitFlag = false;
                        cursorStepState = 1;
                        // Answer 1 to text 25 sets exitCode to -1.
                        if (eventId == 25 && answerIndex == 1) {
                            BaseCanvas.exitCode = -1;
                            break;
                        }

                        // Answer 1 to text 71 wipes progress: scores and counters go to 0, lives
                        // to 3, saveData[9] to 0, and the four saved values are written big-endian
                        // into bytes 20 to 35 (258 would be stored as 0, 0, 1, 2); the save is
                        // written and text 375 follows.
                        if (eventId == 71 && answerIndex == 1) {
                            transitionType = 5;
                            setTextFromId(375, 0, true);
                            savedScore = 0;
                            score = 0;
                            savedAttributeA = 0;
                            attributeA = 0;
                            savedAttributeB = 0;
                            attributeB = 0;
                            savedAttributeC = 0;
                            GameObject.points = 0;
                            attributeC = 0;
                            saveData[36] = 3;
                            GameObject.lives = 3;
                            saveData[9] = 0;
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
                            writeSaveData();
                        } else if (eventId == 375 && answerIndex == 1) {
                            currentLevel = commandOrder[9];
                            stopAllSound();
                            cinematicState = 15;
                            cinematicType = 1;
                            changeState(4);
                        } else if (eventId == 375 && answerIndex == 0) {
                            currentLevel = 10;
                            stopAllSound();
                            cinematicState = 15;
                            cinematicType = 1;
                            changeState(4);
                        }

                        if (eventId == 375 && answerIndex == 2) {
                            resetMainMenu();
                        }
                    } else {
                        // cheat code input
                        int cheatResult;
                        cheatInput:
                        {
                            int key;
                            // All three menu cheats read the same pressed key in one update;
                            // completing one shows its message and ends the update, so no menu
                            // input is read that frame.
                            if ((key = BaseCanvas.getPressedKey()) == cheatBonusCode[cheatBonusIndex]) {
                                if (++cheatBonusIndex == cheatBonusCode.length) {
                                    cheatBonusIndex = 0;
                                    bonusReady = true;
                                    transitionType = 2;
                                    setText(getLocalizedText(72));
                                    cheatResult = 1;
                                    break cheatInput;
                                }
                            } else if (key != -1) {
                                cheatBonusIndex = 0;
                            }

                            if (key == cheatDebugCode[cheatDebugIndex]) {
                                if (++cheatDebugIndex == cheatDebugCode.length) {
                                    cheatDebugIndex = 0;
                                    debugMode = true;
                                    transitionType = 2;
                                    setText(getLocalizedText(73));
                                    cheatResult = 1;
                                    break cheatInput;
                                }
                            } else if (key != -1) {
                                cheatDebugIndex = 0;
                            }

                            if (key == cheatUnlockCode[cheatUnlockIndex]) {
                                if (++cheatUnlockIndex == cheatUnlockCode.length) {
                                    cheatUnlockIndex = 0;
                                    unlockMask = 268435455;
                                    transitionType = 2;
                                    setText(getLocalizedText(74));
                                    cheatResult = 1;
                                } else {
                                    cheatResult = 0;
                                }
                            } else {
                                if (key != -1) {
                                    cheatUnlockIndex = 0;
                                }
                                cheatResult = 0;
                            }
                        }
                        if (cheatResult != 0) {
                            return;
                        }

                        updateMenu();
                        // Keys are flushed when the latch drops, so a press still held from before
                        // cannot select an item.
                        if (BaseCanvas.getHeldKey() == -1 && confirmed) {
                            confirmed = false;
                            BaseCanvas.clearKeys();
                        }

                        int key;
                        // Keys 18, 5 and 11 select, but only once menuAnimation has reached state
                        // 9; a press while the menu is still opening does nothing.
                        if (((key = BaseCanvas.getPressedKey()) == 18 || key == 5 || key == 11)
                                && !confirmed) {
                            if (menuAnimation.state != 9) {
                                return;
                            }

                            playSelectSound();
                            // Item 33 with no saved progress (saveData[9] is 0) sets level 0 and
                            // goes straight to text 375; with progress it first raises text 71,
                            // whose answer 1 wipes the save.
                            if ((itemCodes[cursor] & (1 << 28) - 1) == 33) {
                                savedMenuCursors[0] = cursor;
                                forceSwap = false;
                                if (saveData[9] == 0) {
                                    currentLevel = 0;
                                    transitionType = 5;
                                    setTextFromId(375, 0, true);
                                } else {
                                    transitionType = 5;
                                    setTextFromId(71, 0, true);
                                }
                            } else if ((itemCodes[cursor] & (1 << 28) - 1) == 77) {
                                forceSwap = false;
                                // Item 77 resumes at commandOrder[saveData[9]], changing level 8
                                // to 7. It seeds the random generator from blinkTick and loads
                                // layout 1 into stage 15; saveData[9] of 3, for example, resumes
                                // level 6.
                                if ((currentLevel = commandOrder[saveData[9]]) == 8) {
                                    currentLevel = 7;
                                }

                                stopAllSound();
                                BaseCanvas.setSeed(blinkTick);
                                cinematicState = 15;
                                cinematicType = 1;
                                changeState(4);
                            } else if ((itemCodes[cursor] & (1 << 28) - 1) != 49
                                    && (itemCodes[cursor] & (1 << 28) - 1) != 50
                                    && (itemCodes[cursor] & (1 << 28) - 1) != 51) {
                                if ((itemCodes[cursor] & (1 << 28) - 1) == 45) {
                                    // Item 45 also sets forceSwap and resets savedMenuCursors[6];
                                    // items 38 and 333 reset their own slots first.
                                    forceSwap = true;
                                    savedMenuCursors[6] = 0;
                                    transitionType = 4;
                                    cinematicState = 8;
                                    menuAnimation.setAnimation(10, 1);
                                } else if ((itemCodes[cursor] & (1 << 28) - 1) == 38) {
                                    savedMenuCursors[2] = 0;
                                    transitionType = 4;
                                    cinematicState = 9;
                                    menuAnimation.setAnimation(10, 1);
                                } else if ((itemCodes[cursor] & (1 << 28) - 1) == 333) {
                                    savedMenuCursors[9] = 0;
                                    transitionType = 4;
                                    cinematicState = 24;
                                    menuAnimation.setAnimation(10, 1);
                                } else if ((itemCodes[cursor] & (1 << 28) - 1) == 39) {
                                    battleMode = true;
                                    transitionType = 4;
                                    cinematicState = 25;
                                    menuAnimation.setAnimation(10, 1);
                                } else if ((itemCodes[cursor] & (1 << 28) - 1) == 41) {
                                    transitionType = 4;
                                    cinematicState = 16;
                                    menuAnimation.setAnimation(10, 1);
                                } else if ((itemCodes[cursor] & (1 << 28) - 1) == 43) {
                                    transitionType = 5;
                                    setTextFromId(25, 0, true);
                                } else if ((itemCodes[cursor] & (1 << 28) - 1) == 44) {
                                    stopAllSound();
                                    cinematicState = 19;
                                    cinematicType = 1;
                                    changeState(4);
                                } else if ((itemCodes[cursor] & (1 << 28) - 1) == 46) {
                                    transitionType = 4;
                                    cinematicState = 14;
                                    menuAnimation.setAnimation(10, 1);
                                } else if ((itemCodes[cursor] & (1 << 28) - 1) == 47) {
                                    transitionType = 4;
                                    cinematicState = 22;
                                    menuAnimation.setAnimation(10, 1);
                                }
                            } else {
                                stopAllSound();
                                bubbleLock = 1;
                                writeSaveData();
                                changeState(28);
                            }
                        }
                    }

                    // updateCursor runs on every update, after any answer or selection.
                    updateCursor(true);
                }

                if (event == 2) {
                    boolean inputActive = Input.isActive();
                    // The menu repaints only when asked, or on every frame while Input is active.
                    if (needsRedraw || inputActive || BaseCanvas.forceRedraw) {
                        BaseCanvas.canvasGraphics.drawImage(images[0], 0, 0, 0);
                        if (!animating) {
                            drawCursorFrame(BaseCanvas.canvasGraphics, -2135944429, -1);
                            if (menuAnimation.state == 9
                                    || menuAnimation.state == 8
                                    && menuAnimation.frame > 3) {
                                drawItemsDefault(BaseCanvas.canvasGraphics,
                                        Layout2.MENU_TOP + (Layout2.MENU_HEIGHT >> 1) + 4);
                            }
                        }

                        // A forced redraw draws the fully open menu: menuAnimation is switched to
                        // state 9 for the draw and its old state restored afterwards, so the
                        // opening animation goes on undisturbed.
                        if (BaseCanvas.forceRedraw) {
                            int oldState = menuAnimation.state;
                            menuAnimation.setAnimation(9, -1);
                            drawCursorFrame(BaseCanvas.canvasGraphics, -2135944429, -1);
                            drawItemsDefault(BaseCanvas.canvasGraphics,
                                    Layout2.MENU_TOP + (Layout2.MENU_HEIGHT >> 1) + 4);
                            menuAnimation.setAnimation(oldState, -1);
                        }

                        needsRedraw = false;
                    }
                }

                return;
            }
            case 8: {
                // Stages 8, 13, 14, 16 and 20 to 27 are run by their own methods, which get the
                // same phase code.
                handleScreenEvent(event);
                return;
            }
            case 9: {
                if (event == 0) {
                    // Options entry loads the option items and asks for a full repaint.
                    setItems(2, optionsMenuItems, 7);
                    setBottomMessages(2, 0, false);
                    cursorStepState = 1;
                    needsRedraw = true;
                }

                if (event == 3) {
                    savedMenuCursors[2] = cursor;
                }

                if (event == 1) {
                    if (exitFlag) {
                        exitFlag = false;
                        cursorStepState = 1;
                        // Answer 1 to text 69 clears killCount, resets progress, writes the save
                        // and shows text 70 with animating set.
                        if (eventId == 69 && answerIndex == 1) {
                            killCount = 0;
                            resetProgress();
                            writeSaveData();
                            setText(getLocalizedText(70));
                            animating = true;
                        }
                    } else {
                        updateMenu();
                        int key;
                        if ((key = BaseCanvas.getPressedKey()) != 18 && key != 5 && key != 11) {
                            // Key 19 goes back to stage 7 without a selection.
                            if (key == 19) {
                                playBackSound();
                                transitionType = 4;
                                cinematicState = 7;
                                menuAnimation.setAnimation(10, 1);
                            }
                        } else {
                            playSelectSound();
                            // Item 14 opens the sound menu (stage 10) with subMenu 1 and the
                            // current setting preselected; item 66 raises text 69; item 21 opens
                            // stage 27 with savedMenuCursors[10] taken from hasBonus.
                            if ((itemCodes[cursor] & (1 << 28) - 1) == 14) {
                                savedMenuCursors[3] = isSoundEnabled() ? 0 : 1;
                                subMenu = 1;
                                transitionType = 4;
                                cinematicState = 10;
                                menuAnimation.setAnimation(10, 1);
                            } else if ((itemCodes[cursor] & (1 << 28) - 1) == 66) {
                                transitionType = 5;
                                setTextFromId(69, 0, true);
                            } else if ((itemCodes[cursor] & (1 << 28) - 1) == 21) {
                                savedMenuCursors[10] = hasBonus ? 1 : 0;
                                transitionType = 4;
                                cinematicState = 27;
                                menuAnimation.setAnimation(10, 1);
                                canSkip = true;
                            }
                        }
                    }

                    updateCursor(true);
                }

                if (event == 2 && (needsRedraw || BaseCanvas.forceRedraw)) {
                    BaseCanvas.canvasGraphics.drawImage(images[0], 0, 0, 0);
                    // While animating or while an answer is waiting, render is called instead of
                    // the menu.
                    if (!animating && !exitFlag) {
                        drawCursorFrame(BaseCanvas.canvasGraphics, -2135944429, -1);
                        sprites[2].drawString(BaseCanvas.canvasGraphics, getLocalizedText(38), 64, Layout2.TITLE_Y, 3, true);
                        if (menuAnimation.state == 9
                                || menuAnimation.state == 8
                                && menuAnimation.frame > 3) {
                            drawItemsDefault(BaseCanvas.canvasGraphics,
                                    Layout2.MENU_TOP + (Layout2.MENU_HEIGHT >> 1));
                        }

                        BaseCanvas.setClip(0, 0, 128, 160);
                    } else {
                        render(BaseCanvas.canvasGraphics);
                    }

                    if (BaseCanvas.forceRedraw) {
                        int oldState = menuAnimation.state;
                        menuAnimation.setAnimation(9, -1);
                        drawCursorFrame(BaseCanvas.canvasGraphics, -2135944429, -1);
                        drawItemsDefault(BaseCanvas.canvasGraphics,
                                Layout2.MENU_TOP + (Layout2.MENU_HEIGHT >> 1) + 4);
                        menuAnimation.setAnimation(oldState, -1);
                    }

                    needsRedraw = false;
                }

                return;
            }
            case 10: {
                if (event == 0) {
                    // Sound-menu entry loads the sound items; it returns to stage 9 on any confirm
                    // or on key 19.
                    setItems(3, soundMenuItems, 7);
                    setBottomMessages(2, 0, false);
                    cursorStepState = 1;
                    needsRedraw = true;
                }

                if (event == 1) {
                    updateMenu();
                    int key = BaseCanvas.getPressedKey();
                    int key2;
                    if ((key2 = BaseCanvas.getPressedKey()) != 18 && key2 != 5 && key2 != 11) {
                        if (key == 19) {
                            playBackSound();
                            transitionType = 4;
                            cinematicState = 9;
                            menuAnimation.setAnimation(10, 1);
                        }
                    } else {
                        // Item 19 turns sound on, stores option 1 as 1 and plays sound 0; item 20
                        // stops and disables sound and stores 0; both act only when subMenu is 1.
                        // Any selection then returns to stage 9.
                        if ((itemCodes[cursor] & (1 << 28) - 1) == 19) {
                            switch (subMenu) {
                                case 1: {
                                    setSoundEnabled(true);
                                    setOption(1, 1);
                                    playSfx(0, true);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        } else if ((itemCodes[cursor] & (1 << 28) - 1) == 20) {
                            switch (subMenu) {
                                case 1: {
                                    stopAllSound();
                                    setSoundEnabled(false);
                                    setOption(1, 0);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }

                        playSelectSound();
                        transitionType = 4;
                        cinematicState = 9;
                        menuAnimation.setAnimation(10, 1);
                    }

                    updateCursor(true);
                }

                if (event == 2 && (needsRedraw || BaseCanvas.forceRedraw)) {
                    BaseCanvas.canvasGraphics.drawImage(images[0], 0, 0, 0);
                    drawCursorFrame(BaseCanvas.canvasGraphics, -2135944429, -1);
                    if (menuAnimation.state == 9
                            || menuAnimation.state == 8
                            && menuAnimation.frame > 3) {
                        drawItemsDefault(BaseCanvas.canvasGraphics,
                                Layout2.MENU_TOP + (Layout2.MENU_HEIGHT >> 1));
                    }

                    BaseCanvas.setClip(0, 0, 128, 160);
                    // The title is drawn only for subMenu 1.
                    switch (subMenu) {
                        case 1: {
                            sprites[2].drawString(BaseCanvas.canvasGraphics, getLocalizedText(14), 64, Layout2.TITLE_Y, 3, true);
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    needsRedraw = false;
                }

                return;
            }
            case 11: {
                if (event == 0) {
                    if (sprites[2] == null) {
                        sprites[2] = sprites[3];
                    }

                    // The 250 ms pause and the key flush stop the key that paused play from being
                    // read as a menu choice.
                    System.out.println("Sleep for a bit");

                    try {
                        Thread.sleep(250L);
                    } catch (Exception e) {
                    }

                    BaseCanvas.clearKeys();
                    // Pause entry loads the pause items, starts menu animation 17, stops all sound
                    // and sets autoPlay.
                    setItemsAt(4, pauseMenuItems, 3, 2);
                    menuAnimation.setAnimation(17, 1);
                    setBottomMessages(2, 0, false);
                    stopAllSound();
                    stopAllSound();
                    cursorStepState = 1;
                    needsRedraw = true;
                    autoPlay = true;
                    effectType = -1;
                    effectTimer = 0;
                }

                if (event == 3) {
                    savedMenuCursors[4] = 0;
                }

                if (event == 1) {
                    if (exitFlag) {
                        exitFlag = false;
                        cursorStepState = 1;
                        // Answer 1 to text 80 leaves play through loading layout 2 into stage 7;
                        // answer 1 to text 25 sets exitCode to -1.
                        if (eventId == 80 && answerIndex == 1) {
                            cinematicType = 2;
                            cinematicState = 7;
                            pendingRefresh = false;
                            changeState(4);
                            break;
                        }

                        if (eventId == 25 && answerIndex == 1) {
                            BaseCanvas.exitCode = -1;
                            break;
                        }
                    } else {
                        updateMenu();
                        int key;
                        if ((key = BaseCanvas.getPressedKey()) != 18 && key != 5
                                && key != 11) {
                            // Key 19 and item 78 both resume play: cinematicState 15 with menu
                            // animation 19.
                            if (key == 19) {
                                playBackSound();
                                transitionType = 4;
                                cinematicState = 15;
                                menuAnimation.setAnimation(19, 1);
                                autoPlay = true;
                            }
                        } else {
                            playSelectSound();
                            if ((itemCodes[cursor] & (1 << 28) - 1) == 78) {
                                transitionType = 4;
                                cinematicState = 15;
                                menuAnimation.setAnimation(19, 1);
                            } else if ((itemCodes[cursor] & (1 << 28) - 1) == 14) {
                                // Item 14 opens the sound screen with the current setting
                                // preselected, 39 opens stage 25 with battleMode off, and 31 and
                                // 43 raise texts 80 and 25.
                                transitionType = 4;
                                cinematicState = 13;
                                savedMenuCursors[3] = isSoundEnabled() ? 0 : 1;
                                menuAnimation.setAnimation(19, 1);
                            } else if ((itemCodes[cursor] & (1 << 28) - 1) == 39) {
                                transitionType = 4;
                                cinematicState = 25;
                                battleMode = false;
                                menuAnimation.setAnimation(19, 1);
                            } else if ((itemCodes[cursor] & (1 << 28) - 1) == 31) {
                                transitionType = 5;
                                setTextFromId(80, 0, true);
                            } else if ((itemCodes[cursor] & (1 << 28) - 1) == 43) {
                                transitionType = 5;
                                setTextFromId(25, 0, true);
                            }
                        }

                        updateCursor(true);
                    }
                }

                if (event == 2 && (needsRedraw || BaseCanvas.forceRedraw)) {
                    // The pause screen is drawn over black; its title and extras appear only at
                    // menuAnimation state 18, or 17 past frame 0.
                    if (!animating) {
                        BaseCanvas.canvasGraphics.setColor(0);
                        BaseCanvas.fillRect(0, 0, 128, 160);
                        drawCursorFrame(BaseCanvas.canvasGraphics, -2135944429, -1);
                        if (menuAnimation.state == 18
                                || menuAnimation.state == 17
                                && menuAnimation.frame > 0) {
                            sprites[2].drawString(BaseCanvas.canvasGraphics, getLocalizedText(75), 64, Layout2.PANEL_TOP + 10, 17, true);
                            this.drawPauseExtras();
                        }

                        BaseCanvas.setClip(0, 0, 128, 160);
                    }

                    // A forced redraw draws the open pause menu by switching to state 18 for the
                    // draw and restoring the old state.
                    if (BaseCanvas.forceRedraw) {
                        BaseCanvas.canvasGraphics.setColor(0);
                        BaseCanvas.fillRect(0, 0, 128, 160);
                        int oldState = menuAnimation.state;
                        menuAnimation.setAnimation(18, -1);
                        drawCursorFrame(BaseCanvas.canvasGraphics, -2135944429, -1);
                        sprites[2].drawString(BaseCanvas.canvasGraphics, getLocalizedText(75), 64, Layout2.PANEL_TOP + 10, 17, true);
                        this.drawPauseExtras();
                        menuAnimation.setAnimation(oldState, -1);
                    }

                    needsRedraw = false;
                }

                return;
            }
            case 12: {
                if (event == 0) {
                    // Pause-options entry marks items 66 and 21 and puts the cursor at the top.
                    setItemsAt(2, optionsMenuItems, 3, 2);
                    markItem(66, true);
                    markItem(21, true);
                    setBottomMessages(2, 0, false);
                    cursorStepState = 1;
                    cursor = 0;
                    cursorRow = 0;
                    needsRedraw = true;
                }

                if (event == 3) {
                    savedMenuCursors[2] = cursor;
                }

                if (event == 1) {
                    updateMenu();
                    int key;
                    // Key 19 returns to the pause menu; item 14 opens stage 13 with the current
                    // sound setting preselected.
                    if ((key = BaseCanvas.getPressedKey()) != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            playBackSound();
                            transitionType = 4;
                            cinematicState = 11;
                            menuAnimation.setAnimation(19, 1);
                        }
                    } else {
                        playSelectSound();
                        if ((itemCodes[cursor] & (1 << 28) - 1) == 14) {
                            savedMenuCursors[3] = isSoundEnabled() ? 0 : 1;
                            subMenu = 1;
                            transitionType = 4;
                            cinematicState = 13;
                            menuAnimation.setAnimation(19, 1);
                        }
                    }

                    updateCursor(true);
                }

                if (event == 2 && (needsRedraw || BaseCanvas.forceRedraw)) {
                    BaseCanvas.canvasGraphics.setColor(0);
                    BaseCanvas.fillRect(0, 0, 128, 160);
                    drawCursorFrame(BaseCanvas.canvasGraphics, -2135944429, -1);
                    if (menuAnimation.state == 18
                            || menuAnimation.state == 17
                            && menuAnimation.frame > 0) {
                        sprites[2].drawString(BaseCanvas.canvasGraphics, getLocalizedText(38), 64, Layout2.PANEL_TOP + 10 + 3, 3, true);
                        this.drawPauseExtras();
                    }

                    BaseCanvas.setClip(0, 0, 128, 160);
                    needsRedraw = false;
                }

                return;
            }
            case 13: {
                runItemScreen(event);
                return;
            }
            case 14: {
                runCountScreen(event);
                return;
            }
            case 15: {
                if (event == 0) {
                    // A dirtyFlag left by the loading screen makes the level origin come from
                    // levelOrigins for currentLevel.
                    if (this.dirtyFlag) {
                        Cursor.setLevelOrigin(1, levelOrigins[0][currentLevel], levelOrigins[1][currentLevel]);
                        this.dirtyFlag = false;
                    }

                    GameObject.paused = false;
                    setBottomMessages(-2, -1, false);
                    cinematicType = 4;
                    animFrameD = 0;
                    cinematicTimer = 0;
                    animFrameC = 0;
                    // Difficulty 11 keeps the previous levelSoundId and releases Cursor 0 while
                    // sound is on; otherwise the id comes from levelSoundIds. levelSoundId is
                    // played in both cases.
                    if (difficulty == 11) {
                        if (isSoundEnabled()) {
                            Cursor.release(0);
                        }
                    } else {
                        levelSoundId = levelSoundIds[currentLevel];
                    }

                    playSfx(levelSoundId, true);
                    pauseOpened = false;
                    GameObject.finished = false;
                    cameraTarget = player;
                    // In background mode, a scripted run (play mode 2), or a dialog that returns
                    // to mode 2, repeats the request with 5 as its second argument.
                    if (backgroundMode && (playMode == 2 || playMode == 1
                            && previousPlayMode == 2)) {
                        setBottomMessages(-2, 5, false);
                    }

                    if (difficulty == 4) {
                        effectType = 1;
                    }

                    firstEntry = true;
                }

                if (event == 1) {
                    // sprites[2] may have been released by the loading screen, so text falls back
                    // to sprites[3].
                    if (sprites[2] == null) {
                        sprites[2] = sprites[3];
                    }

                    // move every enabled slot towards the target value, at most maxStep per step
                    for (int i = 0; i < 43; i++) {
                        // With targetValue 100 and maxStep 4, a slot at 90 becomes 94, one at 98
                        // becomes 100 and one at 103 becomes 100; a slot already at the target is
                        // left alone. With stepDivisor 0 the value is only written back.
                        if (GameObject.slotUsed[i] && GameObject.slotEnabled[i]) {
                            int current = GameObject.slots[i].getValue();
                            if (stepDivisor == 0) {
                                GameObject.slots[i].setValue(current);
                            } else if (blinkTick % stepDivisor == 0) {
                                int diff;
                                int step = ((diff = targetValue - current) < 0 ? -diff : diff) > maxStep
                                        ? maxStep : diff < 0 ? -diff : diff;
                                if (diff > 0) {
                                    GameObject.slots[i].setValue(current + step);
                                } else if (diff < 0) {
                                    GameObject.slots[i].setValue(current - step);
                                }
                            }
                        }
                    }

                    int qteHit = 0;
                    // A quick-time key counts if it is key 6 + qteKey or its pair: qteKey 2 also
                    // takes 1, 6 takes 4, 4 takes 3, 8 takes 2 and 5 takes 5. While qteHoldTime is
                    // positive the key must be held: any other held key sets the time back to 250,
                    // and the right one takes frameDelta off until it reaches 0.
                    if (qteKey > -1 && qteActive) {
                        if (qteHoldTime > 0) {
                            int held;
                            if ((held = BaseCanvas.getHeldKey()) != 6 + qteKey
                                    && (qteKey != 2 || held != 1)
                                    && (qteKey != 6 || held != 4)
                                    && (qteKey != 4 || held != 3)
                                    && (qteKey != 8 || held != 2)
                                    && (qteKey != 5 || held != 5)) {
                                qteHoldTime = 250;
                            } else {
                                qteHoldTime -= BaseCanvas.frameDelta;
                                new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTime);
                            }

                            if (qteHoldTime <= 0) {
                                qteHit = 1;
                            }
                        } else {
                            int pressed;
                            if ((pressed = BaseCanvas.getPressedKey()) == 6 + qteKey
                                    || qteKey == 2 && pressed == 1
                                    || qteKey == 6 && pressed == 4
                                    || qteKey == 4 && pressed == 3
                                    || qteKey == 8 && pressed == 2
                                    || qteKey == 5 && pressed == 5) {
                                qteHit = 1;
                            }
                        }

                        // A hit plays animation 32 + qteKey, starts a 1500 flash, disarms the
                        // prompt and flushes keys, so the press does nothing else this update.
                        if (qteHit != 0) {
                            qteSuccess = true;
                            qteAnimation.setAnimation(32 + qteKey, -1);
                            flashTimer = 1500;
                            qteActive = false;
                            BaseCanvas.clearKeys();
                        }
                    }

                    int tick = 0;
                    // World steps come at fixed 66-unit intervals: frameDelta is added (halved in
                    // slow motion) and the remainder kept. At 50 per frame the totals run 50, then
                    // 100 (tick, 34 kept), then 84 (tick, 18 kept). At most one tick fires per
                    // update.
                    if ((cycleCount += BaseCanvas.frameDelta
                            >> (GameObject.slowMotion > 0 ? 1 : 0)) >= 66) {
                        cycleCount %= 66;
                        tick = 1;
                    }

                    // On level commandOrder[7] in play mode 0 or 2, flickerTimer counts down
                    // each update and is refilled from randomRange(50, 150) when it runs out.
                    if (currentLevel == commandOrder[7] && (playMode == 0 || playMode == 2)) {
                        if (flickerTimer > 0) {
                            --flickerTimer;
                        } else {
                            flickerTimer = BaseCanvas.randomRange(50, 150);
                        }
                    }

                    switch (playMode) {
                        case 0: {
                            if (tick != 0) {
                                stepWorld();
                            }

                            updatePlayerInput();
                            break;
                        }
                        case 1: {
                            // In dialog mode a positive speakerId is looked up with
                            // GameObject.byId.
                            if (speakerId > 0) {
                                // Key 18 in background mode with return state 2 skips both the
                                // dialog and the scripted run behind it.
                                if (previousPlayMode == 2 && backgroundMode && BaseCanvas.isKeyHit(18)) {
                                    GameObject speaker;
                                    (speaker = GameObject.byId(speakerId)).dialogStep = 0;
                                    speaker.dialogTarget = -1;
                                    setGameState(previousPlayMode);
                                    advanceScript();
                                    skipCutscene();
                                    startCinematic(skipCinematicId, false);
                                    dialogLines = null;
                                    dialogTimer = 0;
                                    break;
                                }
                                // With a confirm key held and dialogSpeedUp true the dialog speeds
                                // up by 4 per update. With dialogSpeedUp false the key ends it: the
                                // speaker is reset and a return state of 1 becomes 0 before
                                // setGameState.
                                if (!BaseCanvas.isKeyDown(11) && !BaseCanvas.isKeyDown(5) || !dialogSpeedUp) {
                                    if (!BaseCanvas.isKeyDown(11) && !BaseCanvas.isKeyDown(5) || dialogSpeedUp) {
                                        break;
                                    }
                                    dialogLines = null;
                                    dialogTimer = 0;
                                    GameObject speaker;
                                    (speaker = GameObject.byId(speakerId)).dialogStep = 0;
                                    speaker.dialogTarget = -1;
                                    BaseCanvas.clearKeys();
                                    new StringBuffer()
                                            .append("Goto to State = ").append(previousPlayMode);
                                    if (1 == previousPlayMode) {
                                        previousPlayMode = 0;
                                        new StringBuffer()
                                                .append("Fail Safe from getting stuck in Dialog Mode = ")
                                                .append(previousPlayMode);
                                    }

                                    setGameState(previousPlayMode);
                                    if (currentLevel == commandOrder[9]) {
                                        player.setMode(0);
                                    }
                                    break;
                                }
                                dialogTimer += 4;
                                break;
                            }
                            // With no speaker the HUD text box runs. Phase 0 scrolls by scrollStep
                            // on each confirm hit, and at textScrollMax moves to phase 2 with
                            // animation 14, which returns to previousPlayMode once done. Phase 1
                            // waits for its animation, then enters phase 0 with animation 13.
                            dialogBox.update(BaseCanvas.frameDelta);
                            switch (dialogPhase) {
                                case 0: {
                                    if (BaseCanvas.isKeyHit(11) || BaseCanvas.isKeyHit(5)) {
                                        textScroll += scrollStep;
                                    }

                                    // The last step is undone, so textScroll stays below the
                                    // maximum: with step 20 and maximum 60 it goes 0, 20, 40, 60
                                    // and ends at 40.
                                    if (textScroll >= textScrollMax) {
                                        textScroll -= scrollStep;
                                        dialogPhase = 2;
                                        dialogBox.setAnimation(14, 1);
                                    }
                                    break;
                                }
                                case 1: {
                                    if (dialogBox.isDone()) {
                                        dialogPhase = 0;
                                        dialogBox.setAnimation(13, -1);
                                    }
                                    break;
                                }
                                case 2: {
                                    if (dialogBox.isDone()) {
                                        setGameState(previousPlayMode);
                                        if (currentLevel == commandOrder[9]) {
                                            player.setMode(0);
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            break;
                        }
                        case 2: {
                            if (tick != 0) {
                                stepWorld();
                                // Checked on tick updates only: key 18 in background mode skips
                                // the run, otherwise the script moves on once every foreground
                                // object has finished.
                                if (backgroundMode && BaseCanvas.isKeyHit(18)) {
                                    advanceScript();
                                    skipCutscene();
                                    startCinematic(skipCinematicId, false);
                                    break;
                                }
                                if (allForegroundFinished()) {
                                    advanceScript();
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (tick != 0) {
                                // On level commandOrder[9] the ending is skipped at once.
                                // Elsewhere cinematicTimer drops by one per tick; at zero the
                                // focus plays animation 23, the player is unlocked and state 0 is
                                // restored, with player mode 0 first on level commandOrder[0] if
                                // the boss is not beaten.
                                if (currentLevel == commandOrder[9]) {
                                    skipCutscene();
                                    break;
                                }

                                new StringBuffer()
                                        .append("Ending cinematic, ").append(cinematicTimer);
                                if (--cinematicTimer <= 0) {
                                    cinematicTimer = 0;
                                    cameraFocus.playAnimation(23, -1);
                                    GameObject.updateAll();
                                    setBottomMessages(-2, -1, false);
                                    if (cinematicTimer <= 0) {
                                        if (currentLevel == commandOrder[0] && !bossDefeated) {
                                            player.setMode(0);
                                        }

                                        player.inputLocked = false;
                                        player.busy = false;
                                        player.stunned = false;
                                        setGameState(0);
                                    } else {
                                        new StringBuffer()
                                                .append("GPS = ")
                                                .append(playMode);
                                    }

                                    player.inputLocked = false;
                                    if (player.animation.state != 110
                                            && player.animation.state != 111) {
                                        break;
                                    }
                                    levelComplete = true;
                                }
                            }
                            break;
                        }
                        case 5: {
                            if (tick != 0) {
                                stepWorld();
                            }

                            updatePlayerInput();
                            break;
                        }
                        case 6: {
                            if (tick != 0) {
                                stepWorld();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    // Modes 2 and 3 leave GameObject.scripted and object updates to their own
                    // branches; every other mode clears scripted and updates all objects each
                    // frame.
                    if (playMode != 2 && playMode != 3) {
                        GameObject.scripted = false;
                        GameObject.updateAll();
                    }

                    GameObject.process(1);
                    updateCamera();
                    if (cancelled || checkpointId > 0) {
                        effectTimeline.update(BaseCanvas.frameDelta);
                    }

                    updateEffects();
                    int key;
                    // Key 19, or the first forced redraw after entry, opens pause unless a level
                    // change is pending; sound is paused and keys flushed first.
                    if (((key = BaseCanvas.getPressedKey()) == 19
                            || BaseCanvas.forceRedraw && !pauseOpened) && !levelChangePending) {
                        pauseOpened = true;
                        pauseAudio();
                        pauseAudio();
                        BaseCanvas.clearKeys();
                        savedMenuCursors[4] = 0;
                        changeState(11);
                    }

                    // cheat code input
                    int cheatResult;
                    cheatInput:
                    {
                        int pressed;
                        // The skip cheat runs command 114 with the entry after the current level
                        // in commandOrder; on the last level it does nothing.
                        if ((pressed = BaseCanvas.getPressedKey()) == cheatSkipCode[cheatSkipIndex]) {
                            if (++cheatSkipIndex == cheatSkipCode.length) {
                                cheatSkipIndex = 0;
                                if (indexOfMenuOrder(currentLevel) + 1 < commandOrder.length) {
                                    runCommand(114, commandOrder[indexOfMenuOrder(currentLevel) + 1], -1, -1, -1);
                                }
                                cheatResult = 1;
                                break cheatInput;
                            }
                        } else if (pressed != -1) {
                            cheatSkipIndex = 0;
                        }

                        // The cash cheat works in two parts: after its full sequence the next real
                        // key picks the reward, with 7, 8 or 9 giving 1000, 2000 or 3000 points
                        // and attributeC 100, 200 or 300, and any other key just resets it. The
                        // god cheat is not checked while cash is armed.
                        if (cheatCashIndex == cheatCashCode.length) {
                            if (pressed != -1) {
                                cheatCashIndex = 0;
                                if (pressed == 7) {
                                    GameObject.points = 1000;
                                    attributeC = 100;
                                } else if (pressed == 8) {
                                    GameObject.points = 2000;
                                    attributeC = 200;
                                } else if (pressed == 9) {
                                    GameObject.points = 3000;
                                    attributeC = 300;
                                }

                                cheatResult = 1;
                            } else {
                                cheatResult = 0;
                            }
                        } else {
                            if (pressed == cheatCashCode[cheatCashIndex]) {
                                new StringBuffer().append("Cheat code: ").append(cheatSkipIndex);
                                cheatCashIndex++;
                            } else if (pressed != -1) {
                                cheatCashIndex = 0;
                            }

                            if (pressed == cheatGodCode[cheatGodIndex]) {
                                if (++cheatGodIndex == cheatGodCode.length) {
                                    cheatGodIndex = 0;
                                    // Finishing the god sequence flips GameObject.godMode.
                                    if (GameObject.godMode) {
                                        GameObject.godMode = false;
                                    } else {
                                        GameObject.godMode = true;
                                    }

                                    cheatResult = 1;
                                } else {
                                    cheatResult = 0;
                                }
                            } else {
                                if (pressed != -1) {
                                    cheatGodIndex = 0;
                                }
                                cheatResult = 0;
                            }
                        }
                    }
                    if (cheatResult != 0) {
                        return;
                    }

                    // Each hit of key 17 moves overlayPhase on by one and wraps 3 back to 0: phase
                    // 1 shows debugOverlay, phase 3 shows profileOverlay, and phases 0 and 2 show
                    // neither.
                    if (BaseCanvas.isKeyHit(17)) {
                        switch (overlayPhase) {
                            case 0: {
                                overlayPhase = 1;
                                debugOverlay = true;
                                profileOverlay = false;
                                break;
                            }
                            case 1: {
                                overlayPhase = 2;
                                debugOverlay = false;
                                profileOverlay = false;
                                break;
                            }
                            case 2: {
                                profileOverlay = true;
                                overlayPhase = 3;
                                debugOverlay = false;
                                break;
                            }
                            case 3: {
                                overlayPhase = 0;
                                debugOverlay = false;
                                profileOverlay = false;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }

                if (event == 2) {
                    // The level origin is also reapplied on paint, in case the paint comes before
                    // an entry that clears dirtyFlag.
                    if (this.dirtyFlag) {
                        Cursor.setLevelOrigin(1, levelOrigins[0][currentLevel], levelOrigins[1][currentLevel]);
                        this.dirtyFlag = false;
                    }

                    this.drawGame();
                }

                return;
            }
            case 16: {
                runScrollScreen(event);
                return;
            }
            case 20: {
                runStatsScreen(event);
                return;
            }
            case 21: {
                runConfirmScreen(event);
                return;
            }
            case 22: {
                runInfoScreen(event);
                return;
            }
            case 23: {
                handleResultsState(event);
                return;
            }
            case 24: {
                runExtrasScreen(event);
                return;
            }
            case 25: {
                handleHelpState(event);
                return;
            }
            case 26: {
                handleStatsState(event);
                return;
            }
            case 27: {
                handleMapState(event);
                return;
            }
            case 28: {
                // These releases run on every phase, not only on entry, freeing the menu backdrop
                // and the title text sprite with a garbage collection after each.
                if (images[0] != null) {
                    images[0] = null;
                    System.gc();
                }

                if (sprites[2] != null) {
                    sprites[2] = null;
                    System.gc();
                }

                if (event == 0) {
                    setBottomMessages(-1, -1, false);
                    Input.start(getLocalizedText(22), 0);
                }

                // Input.handleKey gets the pressed key after mapKeyCode; when it returns true the
                // stage loads layout 5 into stage 7 and starts menu animation 8.
                if (event == 1 && Input.handleKey(mapKeyCode(BaseCanvas.getPressedKey()))) {
                    cinematicState = 7;
                    cinematicType = 5;
                    changeState(4);
                    menuAnimation.setAnimation(8, 1);
                }

                if (event == 2) {
                    Input.paint(BaseCanvas.canvasGraphics);
                }

                // Phases 4 and 5, used only here, hide and show the Input screen.
                if (event == 4) {
                    Input.setVisible(false);
                }

                if (event == 5) {
                    Input.setVisible(true);
                }

                return;
            }
            default: {
                // An undefined stage does nothing.
                new StringBuffer().append("State [").append(stage).append("] is undefined.");
                break;
            }
        }
    }

}
