/*
 * Runs several menu-style screens of a game canvas as small state handlers. Each handler is called
 * with 0 to set the screen up, 1 to read one polled key and react, and 2 to paint into the shared
 * back buffer; the map handler also takes 3 to store its cursor. Nearly all state is static, so
 * the cursor, redraw flag, scroll positions and results data are shared between handlers and
 * outlive any one instance. A confirming key press usually plays sound 11, sets triggerOnce to 4,
 * picks a cinematicState and gives currentLevel a target; the handler itself only records these
 * values.
 */
import javax.microedition.lcdui.Image;

/**
 * The constructor resets several statics, because static values would otherwise carry over from an
 * earlier canvas.
 */
public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {
    private static int difficulty;
    public static int gameMode;
    private static int nextLevel;
    private static boolean resumed;
    private static boolean firstFrame;
    private static int frameCounter;
    private static int tickCounter;
    public static int stage;
    public static int cinematicState;

    /** Menu state slots; index 2 and 7 hold cursor positions. */
    private static int[] savedMenuCursors = new int[11];
    /** Per-item state codes for menu entries. */
    private static int[] itemCodes = new int[30];
    private static int menuOffset;
    private static int cursor;
    private static int selectedCursor;
    private static int menuStyle;
    private static int triggerOnce;
    private static int[] levelTextRanges = {2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};
    private static int[] mapItems;
    private static int[] jumpFrames;
    private static int[] dieFrames;
    /**
     * Entry ids of the loading-screen menu; entry i can be chosen only while bit i of unlockMask
     * is set.
     */
    public static final int[] levelItems = {
        218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245};
    /** Text ids of the hints shown for each menu entry. */
    private static int[] hintTextIds;
    private static int[] languageIds;
    private static boolean animating;
    private static boolean exitFlag;
    public static int jumpHeight;

    /**
     * Pixel scroll of the level-select body text, cleared whenever the page changes or the screen
     * is confirmed.
     */
    private int pageTextScroll = 0;

    /**
     * Level-select page number, kept in the range 0 to 7 by wrapping in both directions.
     */
    private static int pageIndex;
    private static boolean battleMode;
    public static boolean hasBonus;
    private static boolean canSkip;

    /**
     * Pixel scroll of a long loading-screen hint, cleared on any navigation or confirm key.
     */
    private int scrollOffset = 0;

    private static String timeText;
    /**
     * Drives both the loading bar width (3 px per step) and its percentage; 28 steps give 84 px
     * and 100%.
     */
    private static int loadProgress;
    private static Image[] images;
    public static Sprite[] sprites;
    private static Cursor currentLevel;
    private static int bestScore;
    /**
     * Run time in milliseconds, shown as m:ss and compared against the per-star time limits in
     * levelTable[1].
     */
    private static int elapsedMs;
    private static boolean firstResultsFrame;
    private static int cursorStepState;
    public static int unlockMask;
    private static int achievementBits;
    /**
     * Set when a screen is entered or changed; the loading, level-select, stats and map screens
     * paint only while it or BaseCanvas.forceRedraw is set.
     */
    private static boolean needsRedraw;
    public static GameObject player;
    private static Cursor emitterMap;
    /**
     * Row 0 holds five score thresholds and row 1 five time limits in seconds, one pair per star
     * on the stats screen.
     */
    private static int[][] levelTable;

    /** State 0 enters the screen, 1 handles input, 2 draws. */
    private void handleLevelMenuState(int state) {
        if (state == 0) {
            // Locks every entry whose unlockMask bit is clear, and makes the first unlocked index
            // the cursor. For example, a mask of 0b110 locks entry 0 and puts the cursor on 1. That
            // index is also copied into savedMenuCursors[7] and selectedCursor. If no bit is set,
            // cursor keeps its earlier value.
            setItemsAt(7, levelItems, 6, 5);
            int first = 1;
            for (int i = 0; i < levelItems.length; i++) {
                if ((unlockMask & 1 << i) == 0) {
                    markItem(levelItems[i], false);
                } else if (first != 0) {
                    first = 0;
                    cursor = i;
                    savedMenuCursors[7] = cursor;
                    selectedCursor = cursor;
                }
            }
            refreshUnlocks();
            setBottomMessages(2, -1, false);
            needsRedraw = true;
        }
        if (state == 1) {
            updateMenu();
            int key;
            // Because of the final comparison, only key 19 passes this test; the three
            // inequalities add nothing.
            if ((key = BaseCanvas.pollKey()) != 18 && key != 5 && key != 11 && key == 19) {
                playSfx(11, false);
                triggerOnce = 4;
                cinematicState = 24;
                currentLevel.setTarget(29, 1);
            }
            // Any move or confirm restarts the hint scroll from its first line, so a new hint
            // never opens part-way through.
            if (key == 1 || key == 8 || key == 2 || key == 14 || key == 19) {
                scrollOffset = 0;
            }
            updateCursor(true);
        }
        if (state == 2 && (needsRedraw || BaseCanvas.forceRedraw)) {
            BaseCanvas.backBuffer.drawImage(images[0], 0, 0, 0);
            if (!animating) {
                setCursorPosition(64, Config.hintY);
                sprites[2].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(47), 64, Layout2.lineHeight + 10 + 4, 3, true);
                menuStyle = 4;
                drawItems(BaseCanvas.backBuffer, 0, 60, 3);
                sprites[3].update(0);
                String hint;
                // Hints are wrapped to Config.hintWidth first, so the line count reflects what is
                // drawn; up to three lines are drawn fixed at y 113.
                if (countTextLines(hint = sprites[3].wrap(BaseCanvas.getText(hintTextIds[cursor]), Config.hintWidth)) > 3) {
                    // long hints scroll upwards inside the clipped box
                    BaseCanvas.clearArea(0, 96, 128, 31);
                    // The text starts at y 144 and rises 2 px per drawn frame. It restarts once
                    // the offset reaches lines*10+31; for 5 lines that is 81, so after 41 frames.
                    sprites[3].drawText(BaseCanvas.backBuffer, hint, 64, 144 - scrollOffset, 3);
                    scrollOffset += 2;
                    if (scrollOffset >= countLines(hint) * 10 + 31) {
                        scrollOffset = 0;
                    }
                    BaseCanvas.clearArea(0, 0, 128, 160);
                } else {
                    sprites[3].drawText(BaseCanvas.backBuffer, hint, 64, 113, 3);
                }
                drawBar(34, 137, 84, loadProgress * 3, true);
                // The percentage uses integer division, so 14 steps give 100*14/28 = 50 and 27
                // steps give 96.
                sprites[3].drawText(BaseCanvas.backBuffer, new StringBuffer().append(100 * loadProgress / 28).append("%").toString(), 17, 138, 6, true);
                BaseCanvas.clearArea(0, 0, 128, 160);
            }
            needsRedraw = false;
        }
    }

    /** Counts the lines of a text separated by '\n'. */
    private static int countTextLines(String text) {
        int count = 1;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows eight help pages that the player flips through with left and right keys. A confirm
     * leaves with cinematicState 7 in battle mode and 11 otherwise. The sprite sheet used for page
     * icons is loaded into GameObject.spriteCache[14] on entry if it is missing.
     */
    private void handleHelpState(int state) {
        if (state == 0) {
            menuOffset = 0;
            setBottomMessages(2, -1, false);
            needsRedraw = true;
            pageIndex = 0;
            emitterMap.setTarget(44, -1);
            emitterMap.x = 64;
            emitterMap.y = 41;
            // The cache array and its slot 14 are created only once; later entries reuse them, so
            // the resource is not loaded again.
            if (GameObject.spriteCache == null) {
                GameObject.spriteCache = new Sprite[43];
            }
            if (null == GameObject.spriteCache[14]) {
                BaseCanvas.loadResource("/13");
                GameObject.spriteCache[14] = createSprite(14, 3, false, false);
                // The resource opened for the sprite is released straight after, so it is held
                // only while createSprite runs.
                BaseCanvas.releaseResource();
            }
        }
        if (state == 1) {
            updateMenu();
            int key;
            // Keys 18, 5 and 11 are ignored here, though they still reach updateCursor below.
            if ((key = BaseCanvas.pollKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    if (battleMode) {
                        cinematicState = 7;
                    } else {
                        cinematicState = 11;
                    }
                    triggerOnce = 4;
                    playSfx(11, false);
                    currentLevel.setTarget(10, 1);
                } else if (key != 3 && key != 10) {
                    if (key == 4 || key == 12) {
                        needsRedraw = true;
                        // Stepping forward wraps 7 back to 0.
                        pageIndex = (pageIndex + 1) % 8;
                        playSfx(12, false);
                    }
                } else {
                    needsRedraw = true;
                    // Adding 7 instead of subtracting 1 keeps the result non-negative, so 0 wraps
                    // to 7 rather than becoming -1.
                    pageIndex = (pageIndex + 7) % 8;
                    playSfx(12, false);
                }
            }
            if (key == 3 || key == 10 || key == 4 || key == 12 || key == 19) {
                pageTextScroll = 0;
            }
            updateCursor(true);
        }
        if (state == 2) {
            // The anchors are changed only for this draw and set to 4 and 3 at the end; the block
            // has no early return, so they are always restored.
            sprites[3].anchorX = 3;
            sprites[3].anchorY = 1;
            if (needsRedraw || BaseCanvas.forceRedraw) {
                if (battleMode) {
                    BaseCanvas.backBuffer.drawImage(images[0], 0, 0, 0);
                } else {
                    BaseCanvas.backBuffer.setColor(0);
                    BaseCanvas.fillArea(0, 0, 128, 160);
                }
                if (!animating) {
                    setCursorPosition(64, 80);
                    // When both fonts are the same sprite object, the title is raised 4 px.
                    if (sprites[2] == sprites[3]) {
                        sprites[2].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(39), 64, Layout2.lineHeight + 10 + 5 - 4, 3, true);
                    } else {
                        sprites[2].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(39), 64, Layout2.lineHeight + 10 + 5, 3, true);
                    }
                    // This reads as state 9, or state 8 with a positive counter, because && binds
                    // tighter than ||.
                    if (currentLevel.state == 9 || currentLevel.state == 8 && currentLevel.counter > 0) {
                        // Each page uses two consecutive text ids, a title and a body; page 3
                        // gives 361 and 362.
                        sprites[3].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(355 + (pageIndex << 1)), 64, 29, 3);
                        sprites[3].update(0);
                        String text;
                        // Bodies of up to seven wrapped lines are drawn fixed at y 49. Longer ones
                        // scroll from y 125 inside a 76 px band and restart after lines*10+76 px.
                        if (countTextLines(text = sprites[3].wrap(BaseCanvas.getText(356 + (pageIndex << 1)), Config.textWidth)) > 7) {
                            BaseCanvas.clearArea(0, 50, 128, 76);
                            sprites[3].drawText(BaseCanvas.backBuffer, text, Config.textX, 125 - pageTextScroll, 17);
                            pageTextScroll += 2;
                            if (pageTextScroll >= countLines(text) * 10 + 76) {
                                pageTextScroll = 0;
                            }
                            BaseCanvas.clearArea(0, 0, 128, 160);
                        } else {
                            sprites[3].drawText(BaseCanvas.backBuffer, text, Config.textX, 49, 17);
                        }
                        // Pages 6, 7 and 8 (pageIndex 5 to 7) draw icon frames from the cached
                        // sheet at y 43; page 7 draws three icons side by side.
                        switch (pageIndex + 1) {
                            case 6:
                                GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, 3, 64, 43, 17, 0, 0);
                                break;
                            case 7:
                                GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, 6, 44, 43, 17, 0, 0);
                                GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, 0, 64, 43, 17, 0, 0);
                                GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, 2, 87, 43, 17, 0, 0);
                                break;
                            case 8:
                                GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, 4, 64, 43, 17, 0, 0);
                                break;
                            case 9:
                                GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, 4, 64, 43, 17, 0, 0);
                                break;
                            default:
                                break;
                        }
                        // The page counter reads from 1/8 to 8/8.
                        sprites[3].drawText(BaseCanvas.backBuffer, new StringBuffer().append(pageIndex + 1).append("/").
                                append(8).toString(), 112, 137, 40, true);
                        emitterMap.setFrame(BaseCanvas.frameCount);
                        emitterMap.flush();
                    }
                    BaseCanvas.clearArea(0, 0, 128, 160);
                }
                needsRedraw = false;
            }
            sprites[3].anchorX = 4;
            sprites[3].anchorY = 3;
        }
    }

    /**
     * Ends a run: it shows a title, five icons, and either the run time with the best time or,
     * when the player has no lives left, a single message. Key 18 sets stage 3. Key 19 sets stage
     * 2 with cinematicState 7, and both call setSelection(4).
     */
    private static void handleResultsState(int state) {
        if (state == 0) {
            setBottomMessages(31, 9, false);
            needsRedraw = true;
            resetAchievementSlots();
            firstResultsFrame = true;
        }
        if (state == 1) {
            int key;
            if ((key = BaseCanvas.pollKey()) == 18) {
                stage = 3;
                setSelection(4);
            } else if (key == 19) {
                stage = 2;
                cinematicState = 7;
                setSelection(4);
            }
        }
        if (state == 2) {
            if (firstResultsFrame) {
                firstResultsFrame = false;
            }
            // This screen repaints on every draw call rather than only when needed. The flag is
            // cleared after the background is filled and set again if drawSlots returns true.
            needsRedraw = true;
            if (true != false) {
                BaseCanvas.backBuffer.setColor(0);
                BaseCanvas.fillArea(0, 0, 128, 160);
                needsRedraw = false;
                String title = BaseCanvas.getText(331);
                sprites[5].drawFrame(BaseCanvas.backBuffer, 2, 64, 80, 0, 0, 0);
                drawHudText(3, 0, title, Layout2.hudX, 125, 17);
                int x = Layout2.hudWidth - 60;
                int stars = 0;
                // The best time is read from GameObject.timeMs and uses the same m:ss formatting
                // as the run time below.
                int bestTime = GameObject.timeMs;
                // The loop always runs five times, so stars ends at 5 and the rank line below uses
                // text id 347.
                for (int i = 0; i < 5; i++) {
                    stars++;
                    GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, 1, x, 154, 33, 0, 0);
                    x += 30;
                }
                int bestTotalSeconds;
                // The time is split into whole seconds, then minutes and remaining seconds. For
                // example, 75 000 ms gives 1:15, and 65 000 ms gives 1:05 because of the padding
                // zero.
                int bestSecs = (bestTotalSeconds = bestTime / 1000) % 60;
                int bestMins = bestTotalSeconds / 60;
                String bestPrefix = new StringBuffer().append("").append(bestMins).append(":").toString();
                String bestText;
                if (bestSecs < 10) {
                    bestText = new StringBuffer().append(bestPrefix).append("0").append(bestSecs).toString();
                } else {
                    bestText = new StringBuffer().append(bestPrefix).append(bestSecs).toString();
                }
                int totalSeconds;
                int secs = (totalSeconds = elapsedMs / 1000) % 60;
                int mins = totalSeconds / 60;
                timeText = new StringBuffer().append("").append(mins).append(":").toString();
                if (secs < 10) {
                    timeText = new StringBuffer().append(timeText).append("0").append(secs).toString();
                } else {
                    timeText = new StringBuffer().append(timeText).append(secs).toString();
                }
                // With no lives left, only text 339 is drawn and both times are hidden. The rank
                // line below is also shown only with lives left.
                if (player.lives <= 0) {
                    sprites[3].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(339), 64, 177, 17, true);
                } else {
                    sprites[3].drawText(BaseCanvas.backBuffer, new StringBuffer().append(BaseCanvas.getText(337)).append(" ").append(timeText).toString(), 50, 164, 20, true);
                    sprites[3].drawText(BaseCanvas.backBuffer, new StringBuffer().append(BaseCanvas.getText(338)).append(" ").append(bestText).toString(), 50, 177, 20, true);
                }
                if (player.lives > 0) {
                    sprites[3].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(stars + 342), 64, 196, 17, true);
                }
                if (drawSlots(BaseCanvas.backBuffer)) {
                    needsRedraw = true;
                }
            }
        }
    }

    /**
     * Paints two rows of five stars: one row for time against levelTable[1] and one for score
     * against levelTable[0], each followed by its figure. Only a confirm key is acted on, leaving
     * with cinematicState 24.
     */
    private static void handleStatsState(int state) {
        if (state == 0) {
            menuOffset = 0;
            setBottomMessages(2, -1, true);
            needsRedraw = true;
        }
        if (state == 1) {
            int key;
            if ((key = BaseCanvas.pollKey()) == 19) {
                playSfx(11, false);
                triggerOnce = 4;
                cinematicState = 24;
                currentLevel.setTarget(10, 1);
            }
            updateCursor(true);
        }
        if (state == 2 && (needsRedraw || BaseCanvas.forceRedraw)) {
            BaseCanvas.backBuffer.setColor(0);
            BaseCanvas.fillArea(0, 0, 128, 160);
            drawMenu(BaseCanvas.backBuffer);
            needsRedraw = false;
            sprites[5].drawFrame(BaseCanvas.backBuffer, 5, 64, 80, 0, 0, 0);

            sprites[2].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(351), 64, Layout2.lineHeight + 10, 3, true);
            sprites[2].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(331), 64, Layout2.lineHeight + 10 + 75 - 35, 3, true);
            int starX = 4;
            int value = elapsedMs;
            int star;
            int frame;
            // one star per time limit that was met
            for (star = 0; star < 5; star++) {
                // A star is lit (frame 1) when the whole seconds are within that limit; a time of
                // exactly 0 never earns one. For example, with a limit of 90, a run of 90 900 ms
                // counts as 90 s and is lit, but 91 000 ms is not.
                if (value / 1000 <= levelTable[1][star] && value != 0) {
                    frame = 1;
                } else {
                    frame = 5;
                }
                GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, frame, starX, 80, 33, 0, 0);
                // Stars are placed at x 4, 34, 64, 94 and 124 across the 128 px width.
                starX += 30;
            }
            int totalSeconds = value / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            String prefix = new StringBuffer().append("").append(minutes).append(":").toString();
            String timeString = seconds < 10 ? new StringBuffer().append(prefix).append("0").append(seconds).toString() : new StringBuffer().append(prefix).
                    append(seconds).toString();
            drawHudText(3, 0, new StringBuffer().append(BaseCanvas.getText(337)).append(" ").append(timeString).toString(), 64, 92, 17);
            starX = 4;
            sprites[2].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(332), 64, 135, 3, true);
            value = bestScore;
            // one star per score threshold that was reached
            for (star = 0; star < 5; star++) {
                // Unlike the time row, a score star is lit when bestScore is at least the
                // threshold, so a score of 0 lights stars only for thresholds of 0 or less.
                if (value < levelTable[0][star]) {
                    frame = 5;
                } else {
                    frame = 1;
                }
                GameObject.spriteCache[14].drawFrame(BaseCanvas.backBuffer, frame, starX, 161, 33, 0, 0);
                starX += 30;
            }
            // timeText is reused here to hold the score as plain digits.
            timeText = new StringBuffer().append("").append(value).toString();
            drawHudText(3, 0, new StringBuffer().append(BaseCanvas.getText(335)).append(" ").append(timeText).toString(), 64, 171, 17);
        }
    }

    /**
     * Offers a two-choice menu from mapItems before a level starts. The entry shown as 378 is
     * locked unless bit jumpHeight of achievementBits is set. Choosing with keys 18, 5 or 11 sets
     * hasBonus from the entry and saves; key 19 leaves without saving, and only when canSkip is
     * set.
     */
    private void handleMapState(int state) {
        if (state == 0) {
            setItemsAt(10, mapItems, 2, 0);
            setBottomMessages(2, 0, false);
            cursorStepState = 1;
            needsRedraw = true;
            if ((achievementBits >> jumpHeight & 1) == 0) {
                markItem(378, false);
            }
        }
        if (state == 3) {
            // State 3 keeps the current cursor in savedMenuCursors[2] so the position survives
            // after the screen is left.
            savedMenuCursors[2] = cursor;
        }
        if (state == 1) {
            updateMenu();
            int key;
            if ((key = BaseCanvas.pollKey()) != 18 && key != 5 && key != 11) {
                if (key == 19 && canSkip) {
                    playSfx(11, false);
                    triggerOnce = 4;
                    cinematicState = 9;
                    currentLevel.setTarget(10, 1);
                }
            } else {
                // The top four bits of the item code are masked off before the comparison, so only
                // the low 28 bits must equal 377. Any other entry sets hasBonus.
                if ((itemCodes[cursor] & 0xFFFFFFF) == 377) {
                    hasBonus = false;
                } else {
                    hasBonus = true;
                }
                // The save is written before the screen changes, so the hasBonus choice is stored
                // with it.
                writeSaveData();
                playSfx(11, false);
                triggerOnce = 4;
                cinematicState = 9;
                currentLevel.setTarget(10, 1);
            }
            updateCursor(true);
        }
        if (state == 2 && (needsRedraw || BaseCanvas.forceRedraw)) {
            BaseCanvas.backBuffer.drawImage(images[0], 0, 0, 0);
            // While the menu is animating or exitFlag is set, render draws the screen instead of
            // the title and items.
            if (!animating && !exitFlag) {
                drawCursorFrame(BaseCanvas.backBuffer, -2135944429, -1);
                sprites[2].drawText(BaseCanvas.backBuffer, BaseCanvas.getText(376), 64, Layout2.lineHeight + 10 + 8, 3, true);
                // Items are drawn only once currentLevel has reached state 9.
                if (currentLevel.state == 9) {
                    drawItems(BaseCanvas.backBuffer, 0, Layout2.iconX + (Layout2.iconWidth >> 1), 3);
                }
                BaseCanvas.clearArea(0, 0, 128, 160);
            } else {
                render(BaseCanvas.backBuffer);
            }
            needsRedraw = false;
        }
    }

    GameScreen(Object saveSlot, Object ip) {
        super(saveSlot, ip);
        // Each call maps a raw key code to one of the game key codes 8, 10, 12, 14 and 11, which
        // the handlers above compare pollKey results against.
        BaseCanvas.bindKey(false, 50, 8);
        BaseCanvas.bindKey(false, 52, 10);
        BaseCanvas.bindKey(false, 54, 12);
        BaseCanvas.bindKey(false, 56, 14);
        BaseCanvas.bindKey(false, 53, 11);
        // Marking difficulty and nextLevel as -1, and firstFrame as true, sets up a fresh start
        // each time a canvas is built.
        difficulty = -1;
        nextLevel = -1;
        resumed = false;
        firstFrame = true;
        frameCounter = 0;
        tickCounter = 0;
        gameMode = 1;
    }
}
