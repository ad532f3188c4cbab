/*
 * Runs the game's screen state machine on a canvas. Each frame, updateFrame calls handleState with
 * phase 0 once when a state is entered, then phase 1 for input and phase 2 for drawing, and phase
 * 3 when the state is left. A state switch is queued by setting stateChangePending with the next
 * state held in actorTypeCount, and it is applied only at the end of the frame. While dialogOpen
 * is set, updateFrame takes over input and draws a one-message or two-option box over the current
 * screen. All of this state lives in static fields shared by the screen handlers, the result and
 * level menus and the enemy spawner.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {
    static SoundManager dataCache = null;
    /**
     * State that was active before the last switch; it is -1 until the first switch happens.
     */
    private static int prevState;
    public static int currentState;
    /**
     * Despite its name, this holds the state that becomes currentState at the end of the frame; -1
     * means no state is queued.
     */
    private static int actorTypeCount;
    private static boolean stateChangePending;
    /**
     * Set by the constructor and after each switch so that the next updateFrame runs phase 0 of
     * the new state and zeroes stateFrames and animTime.
     */
    private static boolean stateInitPending;
    public static int stateFrames;
    private static int animTime;
    public static int transitionTarget;
    /**
     * Per-screen cursor store; the level menu writes its cursor to slot 2 when it leaves.
     */
    private static int[] savedCursors = new int[11];
    /**
     * Entries of the current menu; the level menu compares only the low 28 bits (mask 0xfffffff)
     * with an item id.
     */
    private static int[] menuItems = new int[30];
    private static int menuTop;
    private static int menuCursor;
    private static int transitionMode;
    private static int[] infoTextIds = {77, 33, 45, 333, 49, 38, 39, 41, 43};
    /**
     * isGameOver and isReadyToExit compare currentAction with entry 9 of this table, which is 11.
     */
    public static final int[] stateIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] mainMenuItems;
    private static int[] optionItems;
    private static boolean dialogOpen;
    private static boolean dialogClosing;
    private static int dialogType;
    /**
     * Holds 0 or 1 for the two options of a type-1 dialog, and is set to 2 when that dialog is
     * cancelled.
     */
    private static int dialogChoice;
    private static boolean dialogCancelable;
    private static int dialogTextHeight;
    private static int savedDialogChoice;
    private static boolean overlayShown;
    private static int[] levelData;
    private static byte[] saveBuffer;
    private static int[] tempValues;
    static int spawnInterval;
    public static int currentLevel;
    public static boolean optionSelected;
    private static boolean backAllowed;
    private static String scoreText;
    private static Image[] backgrounds;
    public static Sprite[] sprites;
    private static byte[] recordData;
    private static TileLayer baseLayer;
    private static TileLayer bubbleLayer;
    public static boolean exitEnabled;
    private static int spawnCountdown;
    public static int resultScore;
    public static int resultTime;
    public static String dialogMessage;
    private static int menuMode;
    private static int unlockedMask;
    private static boolean needsRedraw;
    public static int currentAction;
    public static Actor player;
    private static int soundMode;
    /**
     * Row 0 holds five score thresholds and row 1 holds five time thresholds in whole seconds, one
     * threshold per star.
     */
    private static int[][] rankThresholds;

    // Result screen: 0 = enter, 1 = input, 2 = draw.
    private static void runResults(int phase) {
        // Entering resets the menu scroll and forces a full draw on the first draw phase.
        if (phase == 0) {
            menuTop = 0;
            setMessage(2, -1, true);
            needsRedraw = true;
        }

        if (phase == 1) {
            // Key code 19 starts transition mode 4 towards state 23 and sets the base layer to
            // tile 10; tickMenu still runs on every input phase.
            if (GameCanvas.getKeyCode() == 19) {
                playSoundEffect(13, false);
                transitionMode = 4;
                transitionTarget = 23;
                baseLayer.setTile(10, 1);
            }

            tickMenu(true);
        }

        // Drawing happens only when something changed or GameCanvas asks for a full redraw, so
        // idle frames leave the screen untouched.
        if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
            GameCanvas.screen.setColor(0);
            GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawMessages(GameCanvas.screen);
            needsRedraw = false;
            sprites[5].draw(GameCanvas.screen, 13, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0, 0);
            sprites[2].drawText(GameCanvas.screen, GameCanvas.getText(351), GameCanvas.screenWidth >> 1, HudLayout2.TITLE_Y + 10, 3, true);
            sprites[2].drawText(GameCanvas.screen, GameCanvas.getText(331), GameCanvas.screenWidth >> 1, HudLayout2.TITLE_Y + 10 + 75 - 35, 3, true);

            // Time rating: a star is lit when the time in seconds is within the threshold.
            int starX = (GameCanvas.screenWidth >> 1) - 50;
            int time = resultTime;
            for (int i = 0; i < 5; i++) {
                int frame;
                // A time of zero never lights a star. Otherwise a star lights when the whole
                // seconds are at most its threshold: 75000 ms gives 75, which lights every star
                // whose threshold is 75 or more.
                if (time / 1000 <= rankThresholds[1][i] && time != 0) {
                    frame = 6;
                } else {
                    frame = 31;
                }

                sprites[11].draw(GameCanvas.screen, frame, starX, 80, 33, 0, 0);
                starX += 25;
            }

            // Formats the time as minutes:seconds with the seconds zero-padded: 65000 ms is 65 s
            // and shows as 1:05, while 75000 ms shows as 1:15.
            int scoreStarX = (GameCanvas.screenWidth >> 1) - 50;
            int totalSeconds = time / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            String timeText = "" + minutes + ":";
            if (seconds < 10) {
                timeText = timeText + "0" + seconds;
            } else {
                timeText = timeText + seconds;
            }

            drawLabel(1, 0, GameCanvas.getText(337) + " " + timeText, GameCanvas.screenWidth >> 1, 92, 17);
            sprites[2].drawText(GameCanvas.screen, GameCanvas.getText(332), GameCanvas.screenWidth >> 1, 135, 3, true);

            // Score rating: a star is lit when the score reaches the threshold.
            int score = resultScore;
            for (int i = 0; i < 5; i++) {
                int frame;
                // A star uses frame 6 when lit and frame 31 when dark; a score of 500 lights every
                // star whose threshold is 500 or less.
                if (score < rankThresholds[0][i]) {
                    frame = 31;
                } else {
                    frame = 6;
                }

                sprites[11].draw(GameCanvas.screen, frame, scoreStarX, 161, 33, 0, 0);
                scoreStarX += 25;
            }

            scoreText = "" + score;
            drawLabel(1, 0, GameCanvas.getText(335) + " " + scoreText, GameCanvas.screenWidth >> 1, 171, 17);
        }
    }

    // Level menu: 0 = enter, 1 = input, 2 = draw, 3 = leave.
    private void runLevelMenu(int phase) {
        if (phase == 0) {
            setMenuWithMode(10, mainMenuItems, 2, 0);
            setMessage(2, 0, false);
            menuMode = 1;
            needsRedraw = true;
            // Bit currentLevel of unlockedMask decides whether item 386 stays. With a mask of 5
            // (binary 101), level 1 reads bit 0, so the item is removed, while levels 0 and 2 keep
            // it.
            if ((unlockedMask >> currentLevel & 1) == 0) {
                removeMenuItem(386, false);
            }
        }

        if (phase == 3) {
            // Leaving stores the cursor in savedCursors[2].
            savedCursors[2] = menuCursor;
        }

        if (phase == 1) {
            updateMenu();
            int key = GameCanvas.getKeyCode();
            // Keys 18, 5 and 11 pick the highlighted item, and key 19 leaves only when backAllowed
            // is set. Both paths start transition mode 4 towards state 8 with base-layer tile 10.
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19 && backAllowed) {
                    playSoundEffect(13, false);
                    transitionMode = 4;
                    transitionTarget = 8;
                    baseLayer.setTile(10, 1);
                }
            } else {
                // optionSelected records whether the picked item is anything other than item 385,
                // and it is saved with the game data before the transition starts.
                if ((menuItems[menuCursor] & 0xfffffff) == 385) {
                    optionSelected = false;
                } else {
                    optionSelected = true;
                }

                saveGameData();
                playSoundEffect(13, false);
                transitionMode = 4;
                transitionTarget = 8;
                baseLayer.setTile(10, 1);
            }

            tickMenu(true);
        }

        if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
            GameCanvas.screen.drawImage(backgrounds[0], 0, 0, 0);
            setOverlayColor(-1879048192);
            fillTiledRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // While a dialog is open or closing, the panel is left out and only the dialog layer
            // is updated and drawn.
            if (!dialogOpen && !dialogClosing) {
                drawPanel(GameCanvas.screen, -2135944429, -1);
                sprites[2].drawText(GameCanvas.screen, GameCanvas.getText(384), GameCanvas.screenWidth >> 1, HudLayout2.TITLE_Y + 10, 3, true);
                // The indicator appears only while the base layer shows tile 9.
                if (baseLayer.tileIndex == 9) {
                    drawIndicator(GameCanvas.screen, 0, HudLayout2.PANEL_TOP + (HudLayout2.PANEL_HEIGHT >> 1), 3);
                }

                GameCanvas.clearRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            } else {
                updateAndDraw(GameCanvas.screen);
            }

            needsRedraw = false;
        }
    }

    /**
     * Creates the sound manager and starts its worker, maps the same five key codes for both
     * values of mapKey's first argument, and sets currentState to 1 so that its entry phase runs
     * on the first frame.
     */
    CinematicPlayer(Object parent, Object listener) {
        super(parent, listener);
        dataCache = new SoundManager();
        SoundManager.init(soundMode);
        SoundManager.startWorker();
        GameCanvas.mapKey(false, 50, 8);
        GameCanvas.mapKey(false, 52, 10);
        GameCanvas.mapKey(false, 54, 12);
        GameCanvas.mapKey(false, 56, 14);
        GameCanvas.mapKey(false, 53, 11);
        GameCanvas.mapKey(true, 50, 8);
        GameCanvas.mapKey(true, 52, 10);
        GameCanvas.mapKey(true, 54, 12);
        GameCanvas.mapKey(true, 56, 14);
        GameCanvas.mapKey(true, 53, 11);
        prevState = -1;
        actorTypeCount = -1;
        stateChangePending = false;
        stateInitPending = true;
        stateFrames = 0;
        animTime = 0;
        currentState = 1;
    }

    /**
     * Advances one frame. It runs any pending entry phase, then either the dialog loop or the
     * current state's input and draw phases, and finally applies a queued state switch.
     */
    final void updateFrame() {
        // Entry runs before any input so that the new state sees stateFrames and animTime starting
        // from zero.
        if (stateInitPending) {
            stateInitPending = false;
            stateFrames = 0;
            animTime = 0;
            this.handleState(0);
        }

        if (dialogOpen) {
            int key = GameCanvas.getKeyCode();
            // Keys 2, 14, 1 and 8 flip a two-option dialog between choices 0 and 1: (0+1)%2 is 1
            // and (1+1)%2 is 0.
            if (dialogType == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                dialogChoice = (dialogChoice + 1) % 2;
                needsRedraw = true;
            }

            // Keys 18, 5 and 11 close either dialog type with transition mode 3 and put the
            // closing tile on the base layer: 7 for a type-0 box and 4 for a type-1 box. The
            // choice is left unchanged.
            if (key == 18 || key == 5 || key == 11) {
                transitionMode = 3;
                dialogClosing = true;
                playSoundEffect(13, false);
                switch (dialogType) {
                    case 0:
                        baseLayer.setTile(7, 1);
                        break;
                    case 1:
                        baseLayer.setTile(4, 1);
                        break;
                    default:
                        break;
                }
            }

            // Only a cancelable two-option dialog reacts to key 19. It sets the result to choice 2
            // so that neither option counts as picked, and the inner switch can only reach case 1.
            if (dialogType == 1 && dialogCancelable && key == 19) {
                playSoundEffect(13, false);
                dialogClosing = true;
                transitionMode = 3;
                dialogChoice = 2;
                switch (dialogType) {
                    case 0:
                        baseLayer.setTile(7, 1);
                        break;
                    case 1:
                        baseLayer.setTile(4, 1);
                        break;
                    default:
                        break;
                }
            }

            tickMenu(true);

            // On a forced redraw, the choice is restored from savedDialogChoice before drawing.
            if (GameCanvas.forceRedraw) {
                dialogChoice = savedDialogChoice;
            }

            if (needsRedraw || GameCanvas.forceRedraw) {
                // The underlying state draws first, and the dialog is then painted over it after
                // the clear.
                this.handleState(2);
                needsRedraw = false;
                if (dialogOpen) {
                    Graphics g = GameCanvas.screen;
                    GameCanvas.clearRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    int titleY = HudLayout2.MENU_TITLE_Y;
                    int boxHeight = dialogTextHeight + 24;

                    baseLayer.draw();

                    if (dialogType == 0) {
                        sprites[2].drawText(g, dialogMessage, GameCanvas.screenWidth >> 1, titleY, 3);
                    } else if (dialogType == 1 && (baseLayer.tileIndex == 3 || baseLayer.tileIndex == 2 && baseLayer.frameIndex > 3)) {
                        boxHeight += 60;
                        // The box grows by 60 for the option lines and is placed around
                        // MENU_TITLE_Y. With dialogTextHeight 20 and titleY 100, boxHeight is
                        // 44+60 = 104 and boxTop is 100-52+12-2+10 = 68.
                        int boxTop = titleY - (boxHeight >> 1) + 12 - 2 + (dialogTextHeight >> 1);

                        sprites[2].setPalette(0);
                        sprites[2].drawText(g, dialogMessage, GameCanvas.screenWidth >> 1, boxTop + 15 + 5, 3);

                        // The first option line sits below the message. With boxTop 68 and
                        // dialogTextHeight 20, optionY is 68+10+16+14 = 108, and the second line
                        // is 14 lower.
                        int optionY = boxTop + ((dialogTextHeight >> 1) + 16 + 14);
                        sprites[2].setText(GameCanvas.getText(6), null);

                        // Highlight bar behind the selected option.
                        int lineH = Sprite.lineHeight;
                        GameCanvas.screen.setColor(7721215);
                        // The highlight moves down 14 for choice 0, so choice 0 marks the second
                        // line (text 7) and any other choice marks the first line (text 6).
                        GameCanvas.fillRect(98, optionY + 4 - 2 - lineH + (dialogChoice == 0 ? 14 : 0), 125, lineH + 1);
                        GameCanvas.fillRect(98, optionY + 4 - 2 - lineH + (dialogChoice == 0 ? 14 : 0), 125, lineH + 2);
                        sprites[5].draw(GameCanvas.screen, 72, 96, optionY + 4 - 2 - lineH + (dialogChoice == 0 ? 14 : 0), 0, 0, 0);

                        // The bubble layer follows the highlight at x 220 and is animated by the
                        // frame's deltaTime.
                        bubbleLayer.offsetX = 220;
                        bubbleLayer.offsetY = optionY + 4 - 2 - lineH + (dialogChoice == 0 ? 14 : 0);
                        bubbleLayer.update(GameCanvas.deltaTime);
                        bubbleLayer.draw();

                        sprites[2].setPalette(0);
                        sprites[2].drawText(g, GameCanvas.getText(6), LayoutConstants.MENU_TEXT_X, optionY + 1, 3, true);
                        optionY += 14;

                        sprites[2].setPalette(0);
                        sprites[2].drawText(g, GameCanvas.getText(7), LayoutConstants.MENU_TEXT_X, optionY + 1, 3, true);
                    }

                    updateAndDraw(GameCanvas.screen);
                }
            }

            // If the dialog closed during this frame, the frame is flushed and the current state's
            // input phase runs in the same frame.
            if (!dialogOpen) {
                GameCanvas.flushFrame();
                this.handleState(1);
            }
        } else {
            // Without a dialog, the state handles input first; if that input opened a dialog,
            // drawing waits for the dialog loop on the next frame.
            this.handleState(1);
            if (!dialogOpen) {
                this.handleState(2);
                drawMessages(GameCanvas.screen);
            }
        }

        // A queued switch is applied last, after the old state's leave phase. The old state
        // therefore finishes the whole frame, and the new one is entered at the start of the next
        // frame.
        if (stateChangePending) {
            this.handleState(3);
            stateChangePending = false;
            stateInitPending = true;
            prevState = currentState;
            currentState = actorTypeCount;
            actorTypeCount = -1;
        }

        // stateFrames counts frames and animTime sums deltaTime, both measured since the current
        // state was entered.
        stateFrames++;
        animTime += GameCanvas.deltaTime;
    }

    /**
     * Drives a repeating spawn cycle only while the player's timer is positive. spawnCountdown
     * falls by deltaTime, and when it runs out all actors are reset and the countdown reloads from
     * spawnInterval.
     */
    private static void spawnEnemy() {
        if (player.timer <= 0) {
            return;
        }

        if ((spawnCountdown -= GameCanvas.deltaTime) <= 0) {
            Actor.resetAll();
            spawnCountdown = spawnInterval;
            return;
        }

        // In the last 1300 of the countdown, and only while Actor.spawnTimer is not positive,
        // command 123 is issued with 1300 and a new actor of kind -7 is placed at the player.
        if (spawnCountdown <= 1300 && Actor.spawnTimer <= 0) {
            executeCommand(123, 1300, -1, -1, -1);
            Sprite tileSet = null;
            Actor actor = Actor.actorList[1];

            // Borrow the tile set of the first actor of kind 25.
            while (actor != null) {
                if (actor.kind != 25) {
                    actor = actor.next;
                    continue;
                }

                if (actor.layer != null) {
                    tileSet = actor.layer.tileSet;
                }
                break;
            }

            Actor enemy = new Actor();
            enemy.x = player.x;
            // The actor starts at the player's height minus yOffset. Its child of kind -9 starts
            // directly above it by two screen heights shifted left by 8: with screenHeight 320,
            // that is 640 << 8 = 163840.
            enemy.y = player.y - player.yOffset;
            enemy.z = player.z;
            enemy.layer = new TileLayer(tileSet, 0, 0);
            enemy.layer.setTile(33, -1);
            enemy.init();
            enemy.state = 0;
            enemy.kind = -7;
            enemy.child = new Actor();
            enemy.child.y = enemy.y - ((GameCanvas.screenHeight << 1) << 8);
            enemy.child.x = enemy.x;
            enemy.child.init();
            enemy.child.kind = -9;
            // The new actor goes into list 1, the same list that was searched for the tile set.
            Actor.insert(enemy, 1);
            return;
        }
    }

    /**
     * Returns true exactly when currentAction equals stateIds[9].
     */
    public static boolean isGameOver() {
        if (currentAction == stateIds[9]) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same test as isGameOver, but always returns false while exitEnabled is clear.
     */
    public static boolean isReadyToExit() {
        if (!exitEnabled) {
            return false;
        }

        if (currentAction == stateIds[9]) {
            return true;
        }

        return false;
    }
}
