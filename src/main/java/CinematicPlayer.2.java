/*
 * Runs the game's screen state machine on shared static state. handleState receives an event code
 * for the screen chosen by curState. On enter, each case builds its sprites and menus. On update
 * it reads keys and advances timers, on paint it draws, and on leave it stores or releases what it
 * holds. Screens move on through setLevelIndex, often to loading screen 4 after a loading type is
 * stored in focusX and a value in focusY that matches one of this switch's case numbers. Menus
 * share menuItems, currentIndex and the commandPending, currentTextId and lastArg trio for
 * confirmation answers, while screen 14 runs phases, actors, quick-time events, spawning and cheat
 * input each update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {
    /**
     * Screen number active before the current one; screen 14 checks it for 10, the pause menu, and
     * for 4, the loading screen.
     */
    private static int prevState;
    public static int curState;
    private static boolean busy;
    public static int gameTick;
    private static int elapsedTime;
    private static int loadPhase;
    /**
     * The loading screen divides loadProgress by frameCount for both the percentage text and the
     * progress bar, so frameCount must be non-zero whenever that screen paints.
     */
    private static int loadProgress;
    private static int frameCount;
    /**
     * Loading type read by screen 4 on enter: 0, 1 and 2 each set a step count, other values keep
     * the previous one. Leaving the loading screen sets it to 4.
     */
    public static int focusX;
    public static int focusY;
    private static boolean cinematicLooping;
    private static boolean loadFinished;
    private static boolean drawLoading;
    private static boolean loaded;
    private static String statusText = "";
    /**
     * Saved selections per menu: index 0 holds the main menu cursor, 2 the settings cursor, 3 the
     * preselected on/off answer and 4 the pause cursor. Indexes 6, 9 and 10 are set before other
     * menus open.
     */
    private static int[] choiceSlots = new int[11];
    /**
     * Item ids of the menu on screen, indexed by currentIndex. Every comparison masks with
     * 268435455, keeping the low 28 bits, so flag bits above them do not change which branch
     * matches.
     */
    private static int[] menuItems = new int[30];
    private static int currentIndex;
    private static int lives;
    private static int score;
    /**
     * Holds exactly the item ids that the main menu update branches on.
     */
    private static int[] animIds = { 77, 33, 45, 333, 49, 38, 39, 41, 43 };
    /**
     * Maps a progress index to a stage id. saveData[9] indexes it when continuing, and gameplay
     * uses the fixed entries 0, 10, 12 and 14. For example, stateIds[4] is 7 and stateIds[5] is 6.
     */
    public static final int[] stateIds = { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
    private static int[] achievementIds = { 130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148 };
    /**
     * Item ids for the pause menu, the same ids its update branches on.
     */
    private static int[] keySequenceB = { 78, 38, 39, 31, 43 };
    private static int[] bonusIndexes;
    private static int[] cursorFrames;
    private static int[] codeMenuIds;
    private static int[] alternateOptions;
    private static int[] cellTimers;
    private static int[] bonusIds;
    private static int[] descriptionKeys;
    private static int[] effectIdsB;
    private static boolean menuSuppressed;
    /**
     * When set, the next menu update treats currentTextId as the dialog and lastArg as the answer
     * to act on, and clears the flag first so each answer is handled once.
     */
    private static boolean commandPending;
    private static int currentTextId;
    private static String currentText;
    private static int lastArg;
    private static boolean allowSkip;
    private static int[] buttonTable;
    private static boolean finished;
    private static boolean autoAdvance;
    private static int[] scores;
    private static int[] slotTable;
    private static boolean cinematicSkippable;
    private static int pendingDelay;
    private static Actor activeView;
    static int cameraWait;
    static int timerReset;
    private static boolean cheatOne;
    /**
     * Each cheatSeqIndex counts how many keys of its sequence matched in a row; any other real
     * key, meaning not -1, resets it to 0.
     */
    private static int cheatSeqIndex1;
    private static int[] cheatSeq1;
    public static boolean cheatTriggered1;
    private static int cheatSeqIndex2;
    private static int[] cheatSeq2;
    private static int cheatSeqIndex3;
    private static int[] cheatSeq3;
    private static int cheatSeqIndex4;
    private static int[] cheatSeq4;
    private static int cheatSeqIndex5;
    private static int[] cheatSeq5;
    private static int cheatSeqIndex6;
    private static int[] cheatSeq6;
    private static int effectTicks;
    private static boolean pauseRequested;
    private static boolean levelSelectFromMenu;
    public static boolean extraOptionEnabled;
    private static boolean canContinue;
    private static byte optionsEntryMode;
    public static boolean afterPause;
    public static int battlezoneId;
    public static int battlezoneStage;
    private static boolean bannerVisible;
    public static int displayMode;
    private static boolean subMenuFlag;
    public static int selectedStage;
    private static boolean displayModeAlt;
    private static boolean blinkOn;
    private static boolean blinkPending;
    private static int blinkTimer;
    private static boolean stageActive;
    private static int cinematicStateCounter;
    private static int[] blockers;
    private static Image[] backgroundImages;
    public static Sprite[] sprites;
    private static TileLayer gameMenu;
    private static TileLayer effectActor;
    private static TileLayer introCursor;
    public static boolean exitRequested;
    public static boolean introSeen;
    public static boolean spawningEnabled;
    public static boolean dropsEnabled;
    private static int spawnOrigin;
    private static int cameraSpeed;
    private static int hoverCounter;
    public static int runScore;
    public static int runTime;
    public static int runKills;
    public static int armorPoints;
    private static boolean fadeIn;
    public static String messageText;
    public static int messageLineHeight;
    private static int actionLatch;
    private static int dialogActorId;
    private static int cinematicIndex;
    private static int stageTimer;
    /**
     * Every slotUpdateInterval game ticks, each active and visible slot moves toward slotTargetX
     * by at most slotMaxStep pixels.
     */
    public static int slotTargetX;
    public static int slotUpdateInterval;
    public static int slotMaxStep;
    public static int unlockMask;
    private static int savedScore;
    private static int savedTime;
    private static int savedKills;
    private static int savedBonus;
    /**
     * While set, main menu confirms are ignored until no key is reported released.
     */
    private static boolean waitKeyRelease;
    private static int[] levelTable;
    private static int currentLevelId;
    static int[][] loadingScreenData;
    private static TileLayer dialogCursor;
    static boolean effectActive;
    private static boolean needsRedraw;
    /**
     * Carries leftover milliseconds between the 66 ms steps that gameplay phases use as their
     * tick.
     */
    private static int tickAccumulator;
    public static int phase;
    public static int nextPhase;
    private static boolean restartMusic;
    public static int currentAction;
    public static Actor camera;
    public static Actor player;
    public static byte[] saveData;
    private static TileLayer audioRenderer;
    private static int dialogScroll;
    private static int dialogScrollMax;
    public static short[] messageLines;
    public static int dialogScrollStep;
    private static int dialogStep;
    static int bgScrollX;
    static int bgScrollY;
    static short killTotal;
    private static int effectType;
    private static int effectTimer;
    private static int shakeAmount;
    private static int shakeTicks;
    public static TileLayer bossSprite;
    public static int activeIndex;
    public static boolean bossActive;
    public static boolean qteSucceeded;
    /**
     * Remaining time in the hold mode of a quick-time event, counted down by frameDelta and reset
     * to 250 whenever the reported key is not the prompted one.
     */
    private static int qteHoldTime;

    // event: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void handleState(int event) {
    // Each case keys off curState and tests the event itself. A case may therefore act on several
    // events in one call or, like screen 3, run the same code for every event.
    switch (curState) {
      case 1:
        // Enter loads the base resources, resets loading and game data, sizes sprites to 14 slots
        // and turns cinematics off before the intro screens fill those slots.
        if (event == 0) {
          Actor.spriteCache = new Sprite[4];
          loadResource("/9");
          Actor.spriteCache[0] = new Sprite();
          Actor.spriteCache[0].setData(getFrameData(0), 0);
          Actor.spriteCache[0].setBounds(0, 0, -1, -1);
          resetLoad();
          resetGameData();
          loadGameData();
          loadResource("/1", 0, 1);
          charset = "UTF-8";
          backgroundImages = new Image[2];
          sprites = new Sprite[14];
          loadResource("/4");
          sprites[0] = loadSpriteSet(0, 1, true, true);
          resetLoad();
          setCinematicActive(false);
          pauseRequested = false;
        }
        if (event == 1)
          setLevelIndex(2);
        if (event == 2) {
          // Paint rebuilds introCursor on every call and centres it: x at half the width and y so
          // the frame is vertically centred, so a height of 320 and a frame height of 40 give y
          // 140.
          introCursor = new TileLayer(sprites[0], 0, 0);
          introCursor.allocateLayer(0, 1);
          introCursor.x = GameCanvas.width >> 1;
          introCursor.y = (GameCanvas.height - sprites[0].getFrameHeight(0)) >> 1;
          // setColor keeps only the low 24 bits of -1, which gives white.
          canvasGraphics.setColor(-1);
          GameCanvas.fillRect(0, 0, width, height);
          introCursor.draw();
        }
        return;
      case 2:
        if (event == 0) {
          try {
            // Loads the resource named after saveData[0]; any exception is swallowed, so the intro
            // continues without it.
            loadResource("/" + byteToString(saveData[0]), 0);
          } catch (Exception exception) {
          }
          loadResource("/4");
          sprites[0] = loadSpriteSet(0, 1, true, true);
          sprites[12] = loadSpriteSet(1, 1, true, true);
          resetLoad();
          loadResource("/2");
          sprites[2] = loadSpriteSet(1, 7, false, true);
          sprites[1] = loadSpriteSet(2, 3, false, true);
          sprites[3] = loadSpriteSet(3, 3, false, false);

          // One palette is shared by sprite sets 1, 2 and 3, so all three must be loaded before it
          // is applied.
          short[] palette = (short[]) getShortArray(0);
          sprites[1].setPalette(palette);
          sprites[2].setPalette(palette);
          sprites[3].setPalette(palette);

          // Sets animation length and per-frame delay for the three text sprite sets before any
          // screen animates them.
          sprites[3].endFrame = 8;
          sprites[2].endFrame = 7;
          sprites[1].frameDelay = 3;
          sprites[2].frameDelay = 4;
          sprites[3].frameDelay = 4;
          resetLoad();
          needsRedraw = true;
          blockers = new int[4];
          loadResource("/1", 0, 1);
          introCursor = new TileLayer(sprites[0], 0, 0);
          introCursor.allocateLayer(0, 1);
          introCursor.x = GameCanvas.width >> 1;
          introCursor.y = (GameCanvas.height - sprites[0].getFrameHeight(0)) >> 1;
          setMessageText();
          finishLoad();
        }
        if (event == 1) {
          introCursor.update(frameDelta);
          // Past 20000 ms the intro ends. tryStartLevel is tried first, and only when it returns
          // false does loading start with type 0 and focusY 3.
          if (elapsedTime > 20000)
            if (!tryStartLevel()) {
              focusY = 3;
              focusX = 0;
              setLevelIndex(4);
            }
        }
        if (event == 2) {
          // Paint picks one of three timed panels: under 6500 ms the centred intro cursor on
          // white, under 13000 ms the logo on white, and after that the wrapped message on black.
          if (elapsedTime < 6500) {
            canvasGraphics.setColor(-1);
            GameCanvas.fillRect(0, 0, width, height);
            introCursor.draw();
            needsRedraw = false;
          } else if (elapsedTime < 13000) {
            canvasGraphics.setColor(-1);
            GameCanvas.fillRect(0, 0, width, height);
            sprites[12].drawFrame(canvasGraphics, 0, GameCanvas.width >> 1, logoY, 0, 0, 0);
          } else {
            // 16777216 * 255 equals 255 << 24, and only its low 24 bits, all zero, reach the
            // colour, so the fill is black.
            canvasGraphics.setColor(16777216 * 255);
            GameCanvas.fillRect(0, 0, width, height);
            // score works as a one-shot guard here: the first late paint sets it to 66 and wraps
            // the text, and later paints reuse messageLines.
            if (score != 66) {
              score = 66;
              messageText = lookupString(27);
              sprites[3].setText(messageText, null);
              messageLineHeight = sprites[1].getHeight();
              messageLines = sprites[1].wrapText(messageText, width - 30);
            }
            sprites[3].setFrame(0);

            sprites[3].drawWrappedText(canvasGraphics, messageText, messageLines, (width >> 1) + 10, height >> 1, 0, 9999, 3, -1);
          }
        }
        if (event == 3) {
          // Leave drops the intro cursor and the two logo sprite sets so they can be collected.
          introCursor = null;
          sprites[0] = null;
          sprites[12] = null;
        }
        return;
      case 3:
        // Drawing, the labels, the cinematic switch and the sound all run on every event, not only
        // paint. Enter and paint just toggle menuSuppressed, and update moves to the main menu.
        canvasGraphics.drawImage(backgroundImages[0], 0, 0, 0);
        setLabel(2, 0, lookupString(24), (width >> 1), (height - 36), 3);
        setLabel(2, 0, lookupString(29), (width >> 1), (height - 18), 3);
        setCinematicActive(true);
        playSoundEffect(0, true);
        if (event == 0)
          menuSuppressed = true;
        if (event == 1) {
          setLevelIndex(6);
        }
        if (event == 2)
          menuSuppressed = false;
        return;
      case 4:
        if (event == 0) {
          setMessage(-1, -1, false);

          // focusX picks the loading type, which is copied into loadPhase. Each type sets
          // frameCount, the step count progress is measured against, and loaded, which decides
          // whether every paint first clears to black.
          int type = focusX;

          loadFinished = false;
          cinematicLooping = true;
          loadProgress = 0;
          loadPhase = type;
          statusText = "";
          switch (loadPhase) {
            case 0:
              // Type 0 frees the logo sprite set and type 1 frees the menu background before
              // loading more.
              sprites[12] = null;
              frameCount = 25;
              loaded = true;
              break;
            case 1:
              backgroundImages[0] = null;
              frameCount = 60;
              loaded = false;
              break;
            case 2:
              frameCount = 4;
              loaded = true;
              break;
            default:
              break;
          }
          drawLoading = true;
          stopSoundEffects();
          stopSoundEffects();
          // level loading shows the stage artwork
          if (focusX == 1 || loadPhase == 1) {
            // dialogCursor is created once and reused; each entry only restarts it on the artwork
            // frame that loadingScreenData gives for currentAction.
            if (dialogCursor == null) {
              dialogCursor = new TileLayer(sprites[7], 0, 0);
            }
            dialogCursor.allocateLayer(loadingScreenData[currentAction][0], 1);
          }
          sprites[1].setFrame(0);
        }
        if (event == 3)
          focusX = 4;
        if (event == 1) {
          // The load step runs before the key check, so loading keeps progressing while the stage
          // screen waits. The level starts only once loading is finished and key 5 or 11 is read
          // in the same update.
          runLoadStep();
          int key;
          // the stage screen waits for a confirm key
          if (focusX == 1 || loadPhase == 1) {
            key = getKey();
            if (key != 5 && key != 11) {
              return;
            }
          }
          // forceRedraw holds the start back even after loading is finished.
          if (loadFinished && !forceRedraw) {
            tryStartLevel();
          }
        }
        if (event == 2 && drawLoading) {
          clipRect(0, 0, width, height);
          if (loaded || forceRedraw) {
            canvasGraphics.setColor(0);
            fillRect(0, 0, width, height);
          }
          if (focusX == 1 || loadPhase == 1) {
            int[] corners = {
                0,
                0,
                0,
                0 };
            canvasGraphics.setColor(0);

            clipRect(0, 0, width, height);
            fillRect(0, 0, width, height);
            // The stage layout clears to black, draws the artwork, then the title and description
            // strings at 130 and 274 plus currentAction, with the description wrapped to 135
            // pixels.
            sprites[13].drawFrame(canvasGraphics, 7, loadingArtY, 0, 0, 0, 0);

            dialogCursor.x = spawnX;
            dialogCursor.y = 0;
            dialogCursor.draw();
            sprites[2].drawTextCentered(canvasGraphics, lookupString(130
                + currentAction), (GameCanvas.width >> 1), 24, 3, true);
            String loadingString = sprites[1].wrapString(lookupString(274
                + currentAction), 135);
            sprites[1].drawText(canvasGraphics, loadingString,
                (width >> 1) + 5, (height >> 1) - 5, 3);
            canvasGraphics.setColor(2856397);
            fillRect((width >> 1) - (width >> 2) + 30, loadingTextY - 5,
                (width >> 1) - 30 - 25, 20);
            // Once loading is finished, prompt 48 blinks on bit 0x100 of the system clock, visible
            // for 256 ms of every 512. Before that, the percentage is shown instead.
            if (cinematicLooping && loadFinished && (System.currentTimeMillis() & 0x100L) != 0L) {
              setLabel(1, 0, lookupString(48), width >> 1, loadingTextY + 5, 17);
            } else if (!loadFinished) {
              int percent = 100 * loadProgress / frameCount;
              // The percentage is floored to tens and snaps to 100 above 95: 17 of 25 steps gives
              // 68, shown as 60, and 58 of 60 gives 96, shown as 100.
              int shownPercent = percent > 95 ? 100 : percent / 10 * 10;
              setLabel(1, 0, (new StringBuffer()).append(
                  lookupString(22)).append(" ")
                  .append(shownPercent).append("%").toString(),
                  width >> 1, loadingTextY, 17);
            }
          } else {
            // The other loading types draw a bar instead, except type 3, which draws nothing here.
            if (drawLoading && focusX != 3) {
              new StringBuffer().append(" loading_Type ").append(focusX);
              int fillWidth;
              // Fill width scales loadBarWidth by progress and is capped at the full width; with a
              // width of 120, 30 of 60 steps gives 60.
              if ((fillWidth = loadBarWidth * loadProgress / frameCount) > loadBarWidth) {
                fillWidth = loadBarWidth;
              }
              int barX = loadBarX, barY = loadBarY, barWidth = loadBarWidth;
              // outline, black background, then the progress fill
              fillColorRect(barX, barY, barWidth, 8, 5616851);
              fillColorRect(barX + 1, barY + 1, barWidth - 3, 6, 0);

              // The darker fill is drawn only once it is wider than 8 pixels.
              if (fillWidth > 8) {
                fillColorRect(barX, barY, fillWidth, 8, 10034432);
              }

              int fillColor = 16743201;
              canvasGraphics.setColor(fillColor);
              // The bright fill is a body from barX+1 up to 43 pixels short of fillWidth plus a
              // 41-pixel segment after it, clipped to the inner bar, so it ends 2 pixels before
              // fillWidth. The clip is then reset to the whole screen.
              fillRect(barX + 1, barY + 1, fillWidth - 42 - 2, 6);
              clipRect(barX + 1, barY, barWidth - 3, 8);
              fillColorRect(barX + (fillWidth - 42 - 1), barY + 1, 41, 6, fillColor);
              clipRect(0, 0, width, height);
            }
          }
        }
        return;
      case 6:
        if (event == 0) {
          // Enter rebuilds the main menu and restarts the music only when restartMusic is set,
          // clearing it so that later entries leave the music alone.
          initMenu();
          setMessage(-1, 0, false);
          if (restartMusic) {
            playSoundEffect(0, true);
            restartMusic = false;
          }
          actionLatch = 1;
          // Item 49 depends on Device.getPadDirection. -1 removes it, and 0 keeps id 49 with bit
          // 30 set. 1 and 2 substitute ids 36 and 35 with that bit, and other values leave the
          // item alone.
          switch (Device.getPadDirection()) {
            case -1:
              removeMenuItem(49, true);
              break;
            case 0:
              replaceMenuItem(49, 1073741873);
              break;
            case 1:
              replaceMenuItem(49, 1073741860);
              break;
            case 2:
              replaceMenuItem(49, 1073741859);
              break;
            default:
              break;
          }
          if (Device.isTouchMode()) {
            // saveData[48] records whether the device is in touch mode at menu entry.
            saveData[48] = 1;
          } else {
            saveData[48] = 0;
          }

          needsRedraw = true;
        }
        if (event == 3) {
          // Leave stores the cursor so the main menu can be rebuilt at the same item.
          choiceSlots[0] = currentIndex;
        }
        if (event == 1) {
          if (commandPending) {
            commandPending = false;
            actionLatch = 1;
            // Answer 1 to dialog 25 sets nextScreen to -1 and returns before any other handling.
            if (currentTextId == 25 && lastArg == 1) {
              nextScreen = -1;
              return;
            }
            if (currentTextId == 71 && lastArg == 1) {
              // new game: clear the saved progress
              lives = 5;
              showTextForId(383, 0, true);
              savedScore = 0;
              runScore = 0;
              savedTime = 0;
              runTime = 0;
              savedKills = 0;
              runKills = 0;
              savedBonus = 0;
              Actor.speedTarget = 0;
              armorPoints = 0;
              saveData[36] = 3;
              Actor.lives = 3;
              saveData[9] = 0;
              // Each 32-bit total is stored big-endian in four bytes: 20 to 23 score, 24 to 27
              // time, 28 to 31 kills and 32 to 35 bonus. All are zero here, but a value of
              // 0x01020304 would give bytes 1, 2, 3 and 4.
              saveData[20] = (byte) (savedScore >> 24);
              saveData[21] = (byte) (savedScore >>> 16);
              saveData[22] = (byte) (savedScore >>> 8);
              saveData[23] = (byte) (savedScore);

              saveData[24] = (byte) (savedTime >> 24);
              saveData[25] = (byte) (savedTime >>> 16);
              saveData[26] = (byte) (savedTime >>> 8);
              saveData[27] = (byte) (savedTime);

              saveData[28] = (byte) (savedKills >> 24);
              saveData[29] = (byte) (savedKills >>> 16);
              saveData[30] = (byte) (savedKills >>> 8);
              saveData[31] = (byte) (savedKills);

              saveData[32] = (byte) (savedBonus >> 24);
              saveData[33] = (byte) (savedBonus >>> 16);
              saveData[34] = (byte) (savedBonus >>> 8);
              saveData[35] = (byte) (savedBonus);
              saveGameData();
            } else if (currentTextId == 383 && lastArg == 1) {
              // For dialog 383, answer 1 starts stateIds[14] and answer 0 starts stateIds[12],
              // both through loading type 1 with focusY 14; answer 2 rebuilds the menu instead.
              currentAction = stateIds[14];
              stopSoundEffects();
              focusY = 14;
              focusX = 1;
              setLevelIndex(4);
            } else if (currentTextId == 383 && lastArg == 0) {
              currentAction = stateIds[12];
              stopSoundEffects();
              focusY = 14;
              focusX = 1;
              setLevelIndex(4);
            }
            if (currentTextId == 383 && lastArg == 2) {
              initMenu();
            }
          } else {
            // cheat sequences typed on the main menu
            int c = getKey();
            // A sequence advances on its expected key and resets on any other key, while -1, no
            // key, leaves it. A completed sequence resets its index, shows its message and returns
            // before menu input is read.
            if (c == cheatSeq1[cheatSeqIndex1]) {
              cheatSeqIndex1++;
              if (cheatSeqIndex1 == cheatSeq1.length) {
                cheatSeqIndex1 = 0;
                cheatOne = true;
                lives = 2;
                showText(lookupString(72));
                return;
              }
            } else if (c != -1)
              cheatSeqIndex1 = 0;
            if (c == cheatSeq2[cheatSeqIndex2]) {
              cheatSeqIndex2++;
              if (cheatSeqIndex2 == cheatSeq2.length) {
                cheatSeqIndex2 = 0;
                cheatTriggered1 = true;
                lives = 2;
                showText(lookupString(73));
                return;
              }
            } else if (c != -1)
              cheatSeqIndex2 = 0;
            if (c == cheatSeq6[cheatSeqIndex6]) {
              cheatSeqIndex6++;
              if (cheatSeqIndex6 == cheatSeq6.length) {
                cheatSeqIndex6 = 0;
                // Sets the low 24 bits of unlockMask.
                unlockMask = 0x00FFFFFF;
                lives = 2;
                showText(lookupString(74));
                return;
              }
            } else if (c != -1)
              cheatSeqIndex6 = 0;
            updateMenu();

            // After a waitKeyRelease request, confirms stay blocked until getReleasedKey reports
            // -1, and keys are then cleared so the held press is not taken as a confirm.
            if (getReleasedKey() == -1 && waitKeyRelease) {
              waitKeyRelease = false;
              clearKeys();
            }
            int key;
            if (((key = getKey()) == 18 || key == 5 || key == 11) && !waitKeyRelease) {
              // Confirms are ignored until gameMenu reaches animation 9; paint shows the items
              // from animation 8, frame 4, onward.
              if (gameMenu.animation != 9) {
                return;
              }
              resetSelection();

              // Item 33 opens dialog 383 directly when saveData[9] is 0, and dialog 71 first
              // otherwise, so existing progress is reset only after that confirmation.
              if ((menuItems[currentIndex] & 268435455) == 33) {
                choiceSlots[0] = currentIndex;
                subMenuFlag = false;
                if (saveData[9] == 0) {
                  lives = 5;
                  showTextForId(383, 0, true);
                } else {
                  lives = 5;
                  showTextForId(71, 0, true);
                }
              } else if ((menuItems[currentIndex] & 268435455) == 77) {
                subMenuFlag = false;
                // Item 77 resumes at stateIds[saveData[9]]: progress 3 gives stage id 3 and
                // progress 4 gives 7.
                currentAction = stateIds[saveData[9]];
                stopSoundEffects();
                GameCanvas.playMusic(gameTick);
                focusY = 14;
                focusX = 1;
                setLevelIndex(4);
              } else if ((menuItems[currentIndex] & 268435455) == 49
                  || (menuItems[currentIndex] & 268435455) == 50
                  || (menuItems[currentIndex] & 268435455) == 51) {
                // Items 49, 50 and 51 stop sounds, save, and open screen 27 with optionsEntryMode
                // 1.
                stopSoundEffects();
                optionsEntryMode = 1;
                saveGameData();
                setLevelIndex(27);
              } else if ((menuItems[currentIndex] & 268435455) == 45) {
                // Submenu items store a target in focusY and start gameMenu animation 10 without
                // calling setLevelIndex themselves; some first reset a choiceSlots entry or flag
                // for the target.
                subMenuFlag = true;
                choiceSlots[6] = 0;
                lives = 4;
                focusY = 7;
                gameMenu.allocateLayer(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 38) {
                choiceSlots[2] = 0;
                lives = 4;
                focusY = 8;
                gameMenu.allocateLayer(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 333) {
                choiceSlots[9] = 0;
                lives = 4;
                focusY = 23;
                gameMenu.allocateLayer(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 39) {
                levelSelectFromMenu = true;
                lives = 4;
                focusY = 24;
                gameMenu.allocateLayer(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 41) {
                lives = 4;
                focusY = 15;
                gameMenu.allocateLayer(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 43) {
                lives = 5;
                showTextForId(25, 0, true);
              } else if ((menuItems[currentIndex] & 268435455) == 44) {
                stopSoundEffects();
                focusY = 18;
                focusX = 1;
                setLevelIndex(4);
              } else if ((menuItems[currentIndex] & 268435455) == 46) {
                lives = 4;
                focusY = 13;
                gameMenu.allocateLayer(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 47) {
                lives = 4;
                focusY = 21;
                gameMenu.allocateLayer(10, 1);
              }
            }
          }
          // tickMenu runs on every update, including the ones that handled a dialog answer.
          tickMenu(true);
        }

        if (event == 2) {
          boolean touchMode = Device.isTouchMode();
          // The menu is redrawn only when a redraw was requested, in touch mode, or when
          // forceRedraw is set.
          if (needsRedraw || touchMode || forceRedraw) {
            canvasGraphics.drawImage(backgroundImages[0], 0, 0, 0);
            if (!menuSuppressed) {
              drawMenuAt(canvasGraphics, -2135944429, -1);
              if (gameMenu.animation == 9
                  || gameMenu.animation == 8 && gameMenu.frame > 3)
                drawMenuItems(canvasGraphics, statusX + (menuSpan >> 1) + 20);
            }
            needsRedraw = false;
          }
        }
        return;
      case 7:
        infoScreen(event);
        return;
      case 8:
        if (event == 0) {
          if (saveData[9] != 0) {
            finished = false;
          } else {
            finished = true;
          }
          finished = false;
          if (false) {
            setMenu(2, alternateOptions, 7);
          } else {
            // Enter builds the settings menu from codeMenuIds and removes item 21 from it.
            setMenu(2, codeMenuIds, 7);
          }
          setMessage(2, 0, false);
          removeMenuItem(21, true);
          actionLatch = 1;
          needsRedraw = true;
        }
        if (event == 3) {
          choiceSlots[2] = currentIndex;
        }
        if (event == 1) {
          if (commandPending) {
            commandPending = false;
            actionLatch = 1;
            // Answer 1 to dialog 69 resets killTotal and the slots and saves. It presets the main
            // menu cursor to 4 in touch mode or 3 otherwise, rebuilds this menu and shows message
            // 70 with the menu hidden.
            if (currentTextId == 69 && lastArg == 1) {
              killTotal = 0;
              clearSlots();
              saveGameData();
              finished = true;
              if (Device.isTouchMode()) {
                choiceSlots[0] = 4;
              } else {
                choiceSlots[0] = 3;
              }
              finished = false;
              if (false) {
                setMenu(2, alternateOptions, 7);
              } else {
                setMenu(2, codeMenuIds, 7);
              }
              showText(lookupString(70));
              menuSuppressed = true;
            }
          } else {
            updateMenu();
            int i = getKey();
            if (i == 18 || i == 5 || i == 11) {
              resetSelection();
              if ((menuItems[currentIndex] & 268435455) == 14) {
                // Both toggle items open screen 9 with score naming the setting, 1 or 3.
                // choiceSlots[3] preselects answer 0 when the setting is on and 1 when it is off.
                choiceSlots[3] = (isCinematicActive() ? 0 : 1);
                score = 1;
                lives = 4;
                focusY = 9;
                gameMenu.allocateLayer(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 68) {
                choiceSlots[3] = (isSkipFlagSet() ? 0 : 1);
                score = 3;
                lives = 4;
                focusY = 9;
                gameMenu.allocateLayer(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 66) {
                lives = 5;
                showTextForId(69, 0, true);
              } else if ((menuItems[currentIndex] & 268435455) == 21) {
                // Item 21 preselects 1 when extraOptionEnabled is set, targets 26 and sets
                // canContinue.
                choiceSlots[10] = (extraOptionEnabled) ? 1
                    : 0;
                lives = 4;
                focusY = 26;
                gameMenu.allocateLayer(10, 1);
                canContinue = true;
              }
            } else if (i == 19) {
              // Key 19 backs out with focusY 6.
              playDefaultSoundAgain();
              lives = 4;
              focusY = 6;
              gameMenu.allocateLayer(10, 1);
            }
          }
          tickMenu(true);
        }
        if (event == 2 && (needsRedraw || forceRedraw)) {
          // Paint layers the background, a tiled pattern over the whole screen, then either the
          // menu with title 38 or the pending messages.
          canvasGraphics.drawImage(backgroundImages[0], 0, 0, 0);
          fillPattern(-1879048192);
          fillTiledRect(0, 0, width, height);
          if (!menuSuppressed && !commandPending) {
            drawMenuAt(canvasGraphics, -2135944429, -1);
            sprites[2].drawTextCentered(canvasGraphics, lookupString(38),
                (width >> 1), textY, 3, true);
            if (gameMenu.animation == 9
                || gameMenu.animation == 8 && gameMenu.frame > 3)
              drawMenuItems(canvasGraphics, statusX
                  + (menuSpan >> 1));
            clipRect(0, 0, width, height);
          } else {
            drawMessages(canvasGraphics);
          }
          needsRedraw = false;
        }
        return;
      case 9:
        if (event == 0) {
          setMenu(3, cursorFrames, 7);
          setMessage(2, 0, false);
          actionLatch = 1;
          needsRedraw = true;
        }
        if (event == 1) {
          updateMenu();
          // firstKey is read before the confirm check, and only it is tested for 19, the back key.
          int firstKey = GameCanvas.getKey();
          int i;
          if ((i = getKey()) == 18 || i == 5 || i == 11) {
            // Item 19 turns the setting chosen by score on and item 20 turns it off, each mirrored
            // into a save byte. Score 1 uses byte 1 with setCinematicActive, score 3 uses byte 4
            // with setSkipFlag, and either way focusY returns to 8.
            switch ((menuItems[currentIndex] & 268435455)) {
              case 19 :
                switch (score) {
                  case 1 :
                    setCinematicActive(true);
                    setSaveByte(1, 1);
                    playSoundEffect(0, true);
                    break;
                  case 3 :
                    setSkipFlag(true);
                    setSaveByte(4, 1);
                    stopSoundEffects();
                    playSoundEffect(0, true);
                    break;
                  default :
                    break;
                }
                break;
              case 20 :
                switch (score) {
                  case 1 :
                    stopSoundEffects();
                    setCinematicActive(false);
                    setSaveByte(1, 0);
                    break;
                  case 3 :
                    setSkipFlag(false);
                    setSaveByte(4, 0);
                    stopSoundEffects();
                    playSoundEffect(0, true);
                    break;
                  default :
                    break;
                }
                break;
              default :
                break;
            }

            resetSelection();
            lives = 4;
            focusY = 8;
            gameMenu.allocateLayer(10, 1);
          } else if (firstKey == 19) {
            playDefaultSoundAgain();
            lives = 4;
            focusY = 8;
            gameMenu.allocateLayer(10, 1);
          }
          tickMenu(true);
        }
        if (event == 2 && (needsRedraw || forceRedraw)) {
          canvasGraphics.drawImage(backgroundImages[0], 0, 0, 0);
          fillPattern(-1879048192);
          fillTiledRect(0, 0, width, height);
          drawMenuAt(canvasGraphics, -2135944429, -1);
          if (gameMenu.animation == 9
              || gameMenu.animation == 8 && gameMenu.frame > 3)
            drawMenuItems(canvasGraphics, statusX
                + (menuSpan >> 1));

          clipRect(0, 0, width, height);
          // The title matches the setting: string 14 for score 1 and string 68 for score 3.
          switch (score) {
            case 1 :
              sprites[2].drawTextCentered(canvasGraphics, lookupString(14),
                  (width >> 1), textY, 3, true);
              break;
            case 3 :
              sprites[2].drawTextCentered(canvasGraphics, lookupString(68),
                  (width >> 1), textY, 3, true);
              break;
            default :
              break;
          }
          needsRedraw = false;
        }
        return;
      case 10:
        if (event == 0) {
          System.out.println("Sleep for a bit");
          try {
            // Enter waits 250 ms before clearing keys, so presses made during the wait are
            // discarded.
            Thread.sleep(250L);
          } catch (Exception e) {
          }
          clearKeys();
          // Builds the pause menu from keySequenceB, starts gameMenu animation 17, stops sounds
          // and clears the effect type and timer.
          setMenuWithMode(4, keySequenceB, 3, 2);
          gameMenu.allocateLayer(17, 1);
          setMessage(2, 0, false);
          stopSoundEffects();
          stopSoundEffects();
          actionLatch = 1;
          needsRedraw = true;
          fillPattern(16777216 * 140);
          afterPause = true;
          effectType = -1;
          effectTimer = 0;
        }
        if (event == 3) {
          choiceSlots[4] = 0;
        }
        if (event == 1) {
          if (commandPending) {
            commandPending = false;
            actionLatch = 1;
            // Answer 1 to dialog 80 clears stageActive and leaves through loading type 2 with
            // focusY 6.
            if (currentTextId == 80 && lastArg == 1) {
              focusX = 2;
              focusY = 6;
              stageActive = false;
              setLevelIndex(4);
              return;
            }
            if (currentTextId == 25 && lastArg == 1) {
              nextScreen = -1;
              return;
            }
          } else {
            updateMenu();
            int i;
            if ((i = getKey()) == 18 || i == 5 || i == 11) {
              resetSelection();
              // Item 78 and key 19 both return with focusY 14 using gameMenu animation 19. Items
              // 38 and 39 open other targets, and 31 and 43 open dialogs 80 and 25.
              if ((menuItems[currentIndex] & 268435455) == 78) {
                lives = 4;
                focusY = 14;
                gameMenu.allocateLayer(19, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 38) {
                lives = 4;
                focusY = 11;
                gameMenu.allocateLayer(19, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 39) {
                lives = 4;
                focusY = 24;
                levelSelectFromMenu = false;
                gameMenu.allocateLayer(19, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 31) {
                lives = 5;
                showTextForId(80, 0, true);
              } else if ((menuItems[currentIndex] & 268435455) == 43) {
                lives = 5;
                showTextForId(25, 0, true);
              }
            } else if (i == 19) {
              playDefaultSoundAgain();
              lives = 4;
              focusY = 14;
              gameMenu.allocateLayer(19, 1);
              afterPause = true;
            }
            tickMenu(true);
          }
        }

        if (event == 2) {
          if (needsRedraw || forceRedraw) {
            // Paint draws the game frame under the menu. Hint 75 and the stats panel appear at
            // animation 18, or at animation 17 past frame 0.
            drawFrame();
            if (!menuSuppressed) {
              drawMenuAt(canvasGraphics, -2135944429, -1);
              if (gameMenu.animation == 18
                  || gameMenu.animation == 17 && gameMenu.frame > 0) {
                sprites[2].drawTextCentered(canvasGraphics,
                    lookupString(75),
                    (width >> 1), hintY + 10 - 7, 17, true);
                drawStatsPanel();
              }
              clipRect(0, 0, width, height);
            }
            needsRedraw = false;
          }
        }
        return;
      case 11:
        gridScreen(event);
        return;
      case 12:
        introScreen(event);
        return;
      case 13:
        summaryScreen(event);
        return;
      case 14:
        if (event == 0) {
          Actor.hidden = false;
          setMessage(-2, -1, false);
          focusX = 4;
          stageTimer = 0;
          cinematicStateCounter = 0;
          cinematicIndex = 0;

          // Returning from pause keeps currentLevelId and reapplies preset 0 only when cinematics
          // are active. Any other entry looks the id up in levelTable by currentAction, and the
          // sound for that id then starts.
          if (prevState == 10) {
            int tableIndex = 0;
            if (isCinematicActive()) {
              TileLayer.applyPreset(tableIndex);
            }
          } else {
            currentLevelId = levelTable[currentAction];
          }
          playSoundEffect(currentLevelId, true);
          pauseRequested = false;
          Actor.controlsLocked = false;
          activeView = player;
          // The skippable message is set only when skipping is allowed and the phase is 2, or is 1
          // heading to 2.
          if (cinematicSkippable && (phase == 2 || phase == 1
              && nextPhase == 2)) {
            setMessage(-2, 5, false);
          }
          // Arriving from the loading screen sets effectType to 1.
          if (prevState == 4) {
            effectType = 1;
          }

          bannerVisible = true;
        }
        if (event == 1) {
          // move visible slots toward the target x, at most slotMaxStep per update
          for (int i = 0; i < 44; i++) {
            if (Actor.slotActive[i] && Actor.slotVisible[i]) {
              int currentX = Actor.actorSlots[i].getX();
              // An interval of 0 skips the modulo, which would otherwise divide by zero, and
              // leaves x unchanged. With target 100, x 70 and max step 8, x moves to 78 on each
              // qualifying tick.
              if (slotUpdateInterval == 0) {
                Actor.actorSlots[i].setX(currentX);
              } else if (gameTick % slotUpdateInterval == 0) {
                int delta = slotTargetX - currentX;
                int distance = delta < 0 ? -delta : delta;
                int step = distance > slotMaxStep ? slotMaxStep : distance;
                if (delta > 0)
                  Actor.actorSlots[i].setX(currentX + step);
                else if (delta < 0)
                  Actor.actorSlots[i].setX(currentX - step);
              }
            }
          }
          // quick-time event: hold or press the prompted key
          boolean qteHit = false;
          // In hold mode the key reported by getReleasedKey must stay the prompted one; any other
          // value restarts the 250 ms hold, and success comes once frameDelta has used it up.
          // Otherwise a single press is enough.
          if (activeIndex > -1 && bossActive) {
            if (qteHoldTime > 0) {
              int held;
              // The prompted key is 6 + activeIndex; indexes 2, 6, 4, 8 and 5 also accept keys 1,
              // 4, 3, 2 and 5, so index 2 accepts 8 or 1.
              if ((held = getReleasedKey()) != 6 + activeIndex && (activeIndex != 2 || held != 1)
                  && (activeIndex != 6 || held != 4) && (activeIndex != 4 || held != 3)
                  && (activeIndex != 8 || held != 2) && (activeIndex != 5 || held != 5)) {
                qteHoldTime = 250;
              } else {
                qteHoldTime -= frameDelta;
                new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTime);
              }
              if (qteHoldTime <= 0) {
                qteHit = true;
              }
            } else {
              int pressed;
              if ((pressed = getKey()) == 6 + activeIndex || activeIndex == 2 && pressed == 1
                  || activeIndex == 6 && pressed == 4 || activeIndex == 4 && pressed == 3
                  || activeIndex == 8 && pressed == 2 || activeIndex == 5 && pressed == 5) {
                qteHit = true;
              }
            }
            if (qteHit) {
              // On success the boss layer starts animation 32 + activeIndex, cameraWait becomes
              // 1500, the event is closed and keys are cleared so the press is not reused.
              qteSucceeded = true;
              bossSprite.allocateLayer(32 + activeIndex, -1);
              cameraWait = 1500;
              bossActive = false;
              clearKeys();
            }
          }
          // Time is accumulated, halved while Actor.speedDivisor is positive, and a 66 ms step
          // fires with the remainder kept. At 50 plus a delta of 40 the total is 90, so the step
          // fires and 24 remains; halved it is 70, leaving 4.
          tickAccumulator = tickAccumulator + (frameDelta >> (Actor.speedDivisor > 0 ? 1
              : 0));
          boolean animDone = tickAccumulator >= 66;
          if (animDone) {
            tickAccumulator %= 66;
          }
          if (currentAction == stateIds[10]
              && (phase == 0 || phase == 2)) {
            // For stage stateIds[10] in phase 0 or 2, hoverCounter counts down one per update and
            // reloads with a random value from 50 to 150.
            if (hoverCounter > 0) {
              hoverCounter--;
            } else {
              hoverCounter = GameCanvas.randomInt(50, 150);
            }
          }
          switch (phase) {
            case 0 :
              if (animDone) {
                stopBackgroundCinematics();
              }
              updateCamera();
              break;
            case 1 :
              // With a speaker actor, key 18 skips into a skippable cinematic, and keys 11 or 5
              // stop the speaker and move to nextPhase.
              if (dialogActorId > 0) {
                if (nextPhase == 2
                    && cinematicSkippable
                    && GameCanvas.isKeyPressed(18)) {
                  Actor speaker;
                  (speaker = Actor.getActor(dialogActorId)).speedY = 0;
                  speaker.speedX = -1;
                  setState(nextPhase);
                  endCinematic();
                  resetPendingFlag();
                  startCinematic(pendingDelay, false);
                } else if (GameCanvas.isKeyDown(11)
                    || GameCanvas.isKeyDown(5)) {
                  Actor speaker;
                  (speaker = Actor.getActor(dialogActorId)).speedY = 0;
                  speaker.speedX = -1;
                  GameCanvas.clearKeys();
                  new StringBuffer().append("Goto to State = ").append(nextPhase);
                  // A nextPhase of 1 is replaced by 0 so confirming a dialog never re-enters
                  // dialog mode.
                  if (1 == nextPhase) {
                    nextPhase = 0;
                    new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
                        .append(nextPhase);
                  }
                  setState(nextPhase);
                  if (currentAction == stateIds[14]) {
                    player.setAction(0);
                  }
                }
              } else {
                // Without a speaker, the scrolling dialog runs on audioRenderer: step 1 waits for
                // its animation to finish and loops animation 13, and step 0 scrolls.
                audioRenderer.update(frameDelta);
                switch (dialogStep) {
                  case 0 :
                    if (GameCanvas.isKeyPressed(11)
                        || GameCanvas.isKeyPressed(5)) {
                      dialogScroll += dialogScrollStep;
                    }
                    // Reaching the maximum steps back once, plays animation 14 and waits in step
                    // 2. With step 20 and max 60, the third press reaches 60 and settles at 40.
                    if (dialogScroll >= dialogScrollMax) {
                      dialogScroll -= dialogScrollStep;
                      dialogStep = 2;
                      audioRenderer.allocateLayer(14, 1);
                    }
                    break;
                  case 1 :
                    if (audioRenderer.isFinished()) {
                      dialogStep = 0;
                      audioRenderer.allocateLayer(13,
                          -1);
                    }
                    break;
                  case 2 :
                    if (audioRenderer.isFinished()) {
                      setState(nextPhase);
                      if (currentAction == stateIds[14]) {
                        player.setAction(0);
                      }
                    }
                    break;
                  default :
                    break;
                }
              }
              break;
            case 2 :
              if (animDone) {
                stopBackgroundCinematics();

                // On a 66 ms step, a skippable cinematic ends at key 18 and restarts with
                // pendingDelay; otherwise it ends once everything reports loaded.
                if (cinematicSkippable
                    && GameCanvas.isKeyPressed(18)) {
                  endCinematic();
                  resetPendingFlag();
                  startCinematic(pendingDelay, false);
                } else if (checkAllLoaded()) {
                  endCinematic();
                }
                // screen shake around the layer's scroll position
                if (shakeTicks > 0) {
                  shakeTicks--;
                  // The camera is rebuilt from layer 1's scroll in fixed point, shifted by 8, on
                  // each shaking step, so offsets never pile up. A shakeAmount of 3 gives
                  // randomInt(0, 6) - 3 pixels, scaled by 256.
                  camera.cameraX = TileLayer.layerState[1][12] << 8;
                  camera.cameraY = TileLayer.getScrollY(1) << 8;
                  int dx = GameCanvas
                      .randomInt(0, (shakeAmount << 1))
                      - shakeAmount;
                  dx <<= 8;
                  int dy = GameCanvas
                      .randomInt(0, (shakeAmount << 1))
                      - shakeAmount;
                  dy <<= 8;
                  camera.cameraX += dx;
                  camera.cameraY += dy;
                  TileLayer.setScroll(1,
                      GameCanvas.toFixed(camera.cameraX),
                      GameCanvas.toFixed(camera.cameraY));
                }
              }
              break;
            case 3 :
              if (animDone) {
                if (currentAction == stateIds[14]) {
                  resetPendingFlag();
                } else {
                  new StringBuffer().append("Ending cinematic, ").append(cinematicStateCounter);

                  // Each 66 ms step lowers cinematicStateCounter. At 0 or below it is clamped, the
                  // camera plays animation 23, the player's stun, grounding and facing are reset,
                  // and play returns to phase 0.
                  cinematicStateCounter--;
                  if (cinematicStateCounter <= 0) {
                    cinematicStateCounter = 0;
                    camera.setAnimation(23, -1);
                    Actor.processActors();
                    setMessage(-2, -1, false);
                    if (cinematicStateCounter <= 0) {
                      if (currentAction == stateIds[0]
                          && !introSeen) {
                        player.setAction(0);
                      }
                      player.stunned = false;
                      player.grounded = false;
                      player.facingRight = true;
                      setState(0);
                    } else {
                      new StringBuffer().append("GPS = ").append(phase);
                    }
                    player.stunned = false;

                    // Player layer animations 110 and 111 request an exit when the closing
                    // cinematic ends.
                    if (player.targetLayer.animation == 110
                        || player.targetLayer.animation == 111) {
                      exitRequested = true;
                    }
                  }
                }
              }
              break;
            case 5 :
              if (animDone) {
                stopBackgroundCinematics();
              }
              updateCamera();
              break;
            case 6 :
              if (animDone) {
                stopBackgroundCinematics();
              }
              break;
            default :
              break;
          }
          // Phases 2 and 3 freeze actor processing, spawning and drops; the other phases unlock
          // the camera and run the actors each update.
          if (phase != 2 && phase != 3) {
            Actor.cameraLocked = false;
            Actor.resetActors();
            Actor.processActors();
            if (spawningEnabled) {
              enemySpawnStep();
            }
            if (dropsEnabled) {
              // cameraSpeed counts down the drop timer. At zero, a drop spawns from spawnOrigin
              // below the screen edge and the timer reloads from timerReset.
              if ((cameraSpeed -= frameDelta) <= 0) {
                Actor.spawn(1, toFixed(player.cameraY) + 100,
                    toFixed(player.cameraY + 2) + 100, spawnOrigin,
                    spawnOrigin + 2, height + 40
                        + toFixed(player.bodyHeight));
                cameraSpeed = timerReset;
              } else if (cameraSpeed <= 1300 && Actor.shakeTime <= 0) {
                executeCommand(123, 1300, -1, -1, -1);
                spawnOrigin = player.spawnLane;
              }
            }
          }
          Actor.drawActors(1);
          updateSlots();
          if (effectActive || effectTicks > 0) {
            effectActor.update(frameDelta);
          }
          updateEffects();
          if ((getKey() == 19 || forceRedraw && !pauseRequested) && !busy) {
            // pauseRequested stops forceRedraw from reopening the pause on every update; entering
            // this screen clears it again.
            pauseRequested = true;
            stopCinematicSound();
            stopCinematicSound();

            clearKeys();
            choiceSlots[4] = 0;
            setLevelIndex(10);
          }
          // in-game cheat sequences
          int c = GameCanvas.getKey();
          if (c == cheatSeq3[cheatSeqIndex3]) {
            cheatSeqIndex3++;
            if (cheatSeqIndex3 == cheatSeq3.length) {
              cheatSeqIndex3 = 0;
              // Completing sequence 3 runs command 114 with stateIds[focusNext(currentAction) +
              // 1].
              executeCommand(114, stateIds[focusNext(currentAction) + 1],
                  -1, -1, -1);
              return;
            }
          } else if (c != -1)
            cheatSeqIndex3 = 0;
          // Once sequence 4 is complete, the next real key picks a level: 7, 8 and 9 set speed
          // target 1000, 2000 or 3000 and armor 100, 200 or 300, and any other key only resets the
          // index.
          if (cheatSeqIndex4 == cheatSeq4.length) {
            if (c != -1) {
              cheatSeqIndex4 = 0;
              switch (c) {
                case 7:
                  Actor.speedTarget = 1000;
                  armorPoints = 100;
                  break;
                case 8:
                  Actor.speedTarget = 2000;
                  armorPoints = 200;
                  break;
                case 9:
                  Actor.speedTarget = 3000;
                  armorPoints = 300;
                  break;
                default:
                  break;
              }
              return;
            }
          } else {
            if (c == cheatSeq4[cheatSeqIndex4]) {
              new StringBuffer().append("Cheat code: ").append(cheatSeqIndex3);
              cheatSeqIndex4++;
            } else if (c != -1)
              cheatSeqIndex4 = 0;
            // Completing sequence 5 toggles Actor.debugMode.
            if (c == cheatSeq5[cheatSeqIndex5]) {
              cheatSeqIndex5++;
              if (cheatSeqIndex5 == cheatSeq3.length) {
                cheatSeqIndex5 = 0;
                if (Actor.debugMode) {
                  Actor.debugMode = false;
                } else {
                  Actor.debugMode = true;
                }
                return;
              }
            } else if (c != -1)
              cheatSeqIndex5 = 0;
          }
          if (GameCanvas.isKeyPressed(17)) {
            // Key 17 cycles displayMode through 0, 1, 2, 3 and back to 0. autoAdvance is true only
            // in mode 1 and displayModeAlt only in mode 3.
            switch (displayMode) {
              case 0 :
                displayMode = 1;
                autoAdvance = true;
                displayModeAlt = false;
                break;
              case 1 :
                displayMode = 2;
                autoAdvance = false;
                displayModeAlt = false;
                break;
              case 2 :
                displayModeAlt = true;
                displayMode = 3;
                autoAdvance = false;
                break;
              case 3 :
                displayMode = 0;
                autoAdvance = false;
                displayModeAlt = false;
                break;
              default :
                break;
            }
          }
        }
        if (event == 2)
          drawFrame();
        return;
      case 15:
        runPhase(event);
        return;
      case 19:
        handleUpgradeScreen(event);
        return;
      case 20:
        if (event == 0) {
          // Enter resets lives to 3 in both saveData[36] and Actor.lives and saves at once.
          setMessage(7, 6, false);
          needsRedraw = true;
          fadeIn = true;
          blinkTimer = 0;
          blinkOn = true;
          saveData[36] = 3;
          Actor.lives = 3;
          saveGameData();
        }
        if (event == 1) {
          int key = getKey();
          // A confirm key goes to loading type 3. Key 19 resets the main menu cursor and goes
          // through loading type 2 with focusY 6.
          if (key == 18 || key == 5 || key == 11) {
            focusX = 3;
            setLevelIndex(4);
          } else if (key == 19) {
            gameMenu.allocateLayer(10, 1);
            choiceSlots[0] = 0;
            focusX = 2;
            focusY = 6;
            setLevelIndex(4);
          }
        }
        if (event == 2) {
          // The label blinks every 500 ms. Turning on draws it directly; turning off sets
          // blinkPending, so the next paint redraws the frame, overlay and title, which erases it.
          if (blinkPending) {
            blinkPending = false;
            drawFrame();
            fadeIn = true;
            needsRedraw = true;
          }
          if (fadeIn) {
            fillPattern(0x50000000);
            fillTiledRect(0, 0, width, height);
            fadeIn = false;
          }
          if (needsRedraw) {
            setLabel(2, 0, lookupString(30), width >> 1,
                titleY, 3);
            needsRedraw = false;
          }
          if (blinkTimer <= 0) {
            blinkOn = !blinkOn;
            blinkTimer = 500;
            if (blinkOn) {
              setLabel(2, 0, lookupString(26), width >> 1,
                  55, 3);
            } else {
              blinkPending = true;
            }
          } else {
            blinkTimer -= frameDelta;
          }
        }
        return;
      case 21:
        handleOptionsScreen(event);
        return;
      case 22:
        handleResultsScreen(event);
        return;
      case 23:
        stageScreen2(event);
        return;
      case 24:
        handleLevelScreen(event);
        return;
      case 25:
        runMenu(event);
        return;
      case 26:
        runMenuTwo(event);
        return;
      case 27:
        if (event == 0) {
          // Shows notice 22 through Device, which draws this screen entirely.
          setMessage(-1, -1, false);
          Device.showNotice(lookupString(22), 0);
        }
        // The screen returns to the main menu, with gameMenu animation 8, once Device reports the
        // message id mapped from the current key as selected.
        if (event == 1 && Device.isSelected(messageIdFor(getKey()))) {
          focusY = 6;
          setLevelIndex(6);
          gameMenu.allocateLayer(8, 1);
        }
        if (event == 2) {
          Device.drawDevice(GameCanvas.canvasGraphics);
        }
        // Events 4 and 5, handled only by this screen, turn the device flag off and on.
        if (event == 4) {
          Device.setDeviceFlag(false);
        }
        if (event == 5) {
          Device.setDeviceFlag(true);
        }
        return;
      default :
        new StringBuffer().append("State [").append(curState).append("] is undefined.");
        break;
    }
  }
}
