/**
 * Holds the shared game-screen state and interprets numbered script commands that change it. Many
 * static fields hold camera, dialog, transition, condition, cinematic-track and save-byte state,
 * and other code reads and writes them directly. runCommand dispatches each command: it starts or
 * stops cinematics, opens dialogs, edits saveData, and moves, attaches or alters GameObjects looked
 * up by id. Conditions take three steps: commands 104 and 105 load two operands, 106 compares them
 * into conditionResult, and 107 to 110 act only when the flag is set or clear. Command 103 chooses
 * whether comparisons combine by AND or by OR. Each frame, allForegroundFinished advances the
 * foreground track range and stopIdleBackgrounds advances every other active track.
 */
public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {
    private static boolean active;
    public static int cinematicType;
    public static int cinematicState;
    private static boolean loadRequested;
    private static boolean loadFinished;

    /**
     * Eleven counters, the same length as commandOrder and levelTextRanges; runCommand only resets
     * slot 0, when command 114 returns from a mission or extras run.
     */
    private static int[] savedMenuCursors = new int[11];
    /**
     * levelIndex is compared with entry 6 in command 100 and with entry 8 in command 114, so
     * reordering this table changes which level those special cases apply to.
     */
    public static final int[] commandOrder = new int[]{0, 2, 1, 6, 3, 5, 4, 7, 8, 9, 10};
    private static int[] levelTextRanges = new int[]{2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};

    private static int[] fadeValues = new int[]{78, 14, 39, 31, 43};
    private static int trackCount;

    /**
     * Per-track arrays indexed by track number from 0 to trackCount - 1; cinematicActive marks
     * running tracks and trackFlags holds bit flags, where bit value 2 makes a finished
     * background track restart.
     */
    private static short[] trackOffsets;
    private static boolean[] cinematicActive;
    private static byte[] trackFlags;
    private static int cinematicTrackCount;

    /**
     * Tracks cinematicFirstTrack up to cinematicFirstTrack + cinematicTrackCount - 1 form the
     * foreground range; for example, a first track of 3 and a count of 2 cover tracks 3 and 4,
     * which stopIdleBackgrounds then skips.
     */
    private static int cinematicFirstTrack;

    private static int skipCinematicId;
    private static GameObject bossSprite;
    static int flashTimer;
    private static int dialogMode;
    private static int achievementSentinelB;
    private static int achievementSentinelC;
    /**
     * Set only by command 153 in the code shown here.
     */
    private static int checkpointId;
    private static boolean flagJ;
    private static byte bubbleLock;
    public static int battleZoneId;
    private static boolean firstEntry;
    private static boolean forceSwap;
    /**
     * Toggled by command 139, which ignores a request that matches the current value.
     */
    public static boolean cheatMode;
    private static boolean tutorialFromExtras;
    public static Sprite[] sprites;
    private static Cursor menuCursor;
    public static boolean invertedControls;
    public static boolean bossDefeated;
    public static boolean groundHidden;
    public static boolean lockedFlag;
    public static boolean cinematicLock;
    public static GameObject attachedActor;
    public static int score;
    private static int speakerId;
    /**
     * Command 134 caps targetValue at 255 and stores stepDivisor and maxStep unchanged; no lower
     * bound is applied.
     */
    public static int targetValue;
    public static int stepDivisor;
    public static int maxStep;
    /**
     * Bit n is set when achievement n is recorded; command 147 tests bit achievementSentinelC
     * before unlocking.
     */
    private static int achievementBits;
    private static int savedScore;
    public static GameObject currentEvent;
    private static boolean levelLoading;
    /**
     * Sound ids indexed by the argument of command 116.
     */
    private static int[] cinematicIdList;
    static boolean cancelled;
    static int rightBound;
    static int leftBound;
    public static int playMode;
    private static boolean cameraMoved;
    public static int levelIndex;
    public static GameObject cameraFocus;
    public static GameObject player;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Save bytes read and written by script commands 104, 105 and 112; index 9 holds the last
     * reached level index and index 36 holds the lives count written by command 114.
     */
    public static byte[] saveData;
    /**
     * Result of the most recent condition evaluation; commands 107 to 110 branch on it and 112 can
     * store it as 0 or 1.
     */
    private static boolean conditionResult;
    /**
     * When true, comparisons OR into conditionResult (a true result sets it and a false result
     * leaves it); when false, they AND into it.
     */
    private static boolean conditionOrMode;
    private static int conditionValue1;
    private static int conditionValue2;
    /**
     * Script temp values: source 5 of commands 104, 105 and 112 and the target of command 119.
     * They are not saved.
     */
    private static int[] tempValues = new int[50];
    private static Cursor dialogBox;
    /**
     * Both are reset whenever a dialog opens: dialogTotalLines takes the first value wrapText wrote
     * into dialogGlyphs, and dialogTopLine becomes 0.
     */
    private static int dialogTopLine;
    private static int dialogTotalLines;
    public static String dialogText;
    /**
     * Filled by wrapText; it must already hold at least one entry, because the first entry is read
     * right after wrapping.
     */
    private static short[] dialogGlyphs;
    public static short[] dialogWidths;
    public static int dialogPageLines;
    private static int messageDelay;
    /**
     * Chosen by command 121 from the in/out direction and the effect number; effectTimer is left
     * unchanged for effect 0.
     */
    private static int effectType;
    private static int effectTimer;
    static long elapsedMillis;
    static long elapsedTime;
    public static Cursor dialog;
    public static int cinematicRegion;
    public static boolean isCinematic;
    public static boolean gameOver;
    private static int animA;

    /**
     * Advances every foreground track once and returns true only if all of them report finished;
     * an empty range returns true. cameraMoved is cleared first, so GameObject.finishUpdate runs
     * unless something sets cameraMoved during the track updates.
     */
    private static boolean allForegroundFinished() {
        cameraMoved = false;
        boolean result = true;
        for (int i = 0; i < cinematicTrackCount; i++) {
            // The non-short-circuit &= still calls updateTrack for every track after one reports
            // unfinished, so no foreground track misses a frame.
            result &= updateTrack(cinematicFirstTrack + i);
        }
        if (!cameraMoved) {
            GameObject.finishUpdate();
        }
        return result;
    }

    /**
     * Advances each active track outside the foreground range. When one finishes, it restarts if
     * it has the loop bit and is stopped otherwise. Inactive tracks and foreground tracks are left
     * alone.
     */
    private static void stopIdleBackgrounds() {
        for (int i = 0; i < trackCount; i++) {
            if (!cinematicActive[i]) continue;
            if (i >= cinematicFirstTrack && i < cinematicFirstTrack + cinematicTrackCount) continue;

            boolean finished = updateTrack(i);
            if (finished) {
                // Bit value 2 marks a looping background; startTrack is called with true to replay
                // it from the start.
                if ((trackFlags[i] & 2) != 0) {
                    startTrack(i, true);
                } else {
                    stopTrack(i);
                    new StringBuffer().append(new StringBuffer("Background Cinematic ").append(i).append(" Stopped"));
                }
            }
        }
    }

    /**
     * Executes one scripted event command with up to four parameters.
     */
    static void runCommand(int type, int arg1, int arg2, int arg3, int arg4) {
        // Command types not listed fall through without effect, so an unknown id in script data is
        // silently ignored.
        switch (type) {
            // These entity commands all forward to updateEntity, with the command type as the
            // action and -1 for the unused slots.
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                updateEntity(arg1, type, -1, -1);
                break;

            // arg1 selects the form: 0 regular, 1 background played once, 2 looping background, and
            // 1000 or more skippable with arg1 % 1000 kept in skipCinematicId (1003 gives 3). Any
            // other arg1 only clears cancelled.
            case 100:
                cancelled = false;
                if (arg1 == 0) {
                    new StringBuffer().append(new StringBuffer("Start a Regular Cinematic form with cinematic Id = ").append(arg2));
                    startCinematic(arg2, false);
                    // After these two cinematic ids start on the level at commandOrder[6], the
                    // player is also put back into state 0.
                    if ((arg2 == 382 || arg2 == 380) && levelIndex == commandOrder[6]) {
                        player.setState(0);
                        break;
                    }
                    break;
                }
                if (arg1 == 1) {
                    new StringBuffer().append(new StringBuffer("Start a play once Background Cinematic form with cinematic Id = ").append(arg2));
                    startBackgroundCinematic(arg2, false);
                    break;
                }
                if (arg1 == 2) {
                    new StringBuffer().append(new StringBuffer("Start a loop Background Cinematic form with cinematic Id = ").append(arg2));
                    startBackgroundCinematic(arg2, true);
                    break;
                }
                if (arg1 >= 1000) {
                    new StringBuffer().append(new StringBuffer("Start a Regular Skippable Cinematic form with cinematic Id = ").append(arg2));
                    skipCinematicId = arg1 % 1000;
                    startCinematic(arg2, true);
                    break;
                }
                break;

            // arg2 is passed through as the stop command for cinematic arg1.
            case 101:
                new StringBuffer().append(new StringBuffer("Hey Stop Cinematic ID ").append(arg1).append(" cmd ").append(arg2));
                stopCinematic(arg1, arg2);
                break;

            case 102:
                new StringBuffer().append(new StringBuffer("Stop Cinematic when its finished running ID ").append(arg1));
                clearCinematicFlags(arg1);
                break;

            // Mode 0 starts an AND chain with the flag true; mode 1 starts an OR chain with the
            // flag false. Any other arg1 changes nothing.
            case 103:
                new StringBuffer().append(new StringBuffer("INIT CONDITION MODE ").append(arg1));
                switch (arg1) {
                    case 0:
                        conditionResult = true;
                        conditionOrMode = false;
                        break;

                    case 1:
                        conditionResult = false;
                        conditionOrMode = true;
                        break;
                }
                break;

            // Source of operand 1: arg1 of 0 or 1 is used literally, 2 takes arg2, 3 takes the
            // current flag as 1 or 0, and 4 reads saveData[arg2] as a signed byte, so a stored 200
            // reads back as -56.
            case 104:
                if (arg1 < 2) {
                    new StringBuffer().append(new StringBuffer("Set false/true Condition Value 1 = ").append(arg1));
                    conditionValue1 = arg1;
                } else if (arg1 == 2) {
                    new StringBuffer().append(new StringBuffer("Set variable Condition Value 1 = ").append(arg2));
                    conditionValue1 = arg2;
                } else if (arg1 == 3) {
                    if (conditionResult) {
                        conditionValue1 = 1;
                    } else {
                        conditionValue1 = 0;
                    }
                } else if (arg1 == 4) {
                    new StringBuffer().append(new StringBuffer().append(arg2).append(" Set data Condition Value 1 = ").append(saveData[arg2]));
                    conditionValue1 = saveData[arg2];
                } else if (arg1 == 5) {
                    new StringBuffer().append(new StringBuffer("Set temp Condition Value 1 = ").append(tempValues[arg2]));
                    conditionValue1 = tempValues[arg2];
                }
                break;

            // Same operand sources as command 104, but this loads the second operand.
            case 105:
                if (arg1 < 2) {
                    new StringBuffer().append(new StringBuffer("Set false/true Condition Value 2 = ").append(arg1));
                    conditionValue2 = arg1;
                } else if (arg1 == 2) {
                    new StringBuffer().append(new StringBuffer("Set variable Condition Value 2 = ").append(arg2));
                    conditionValue2 = arg2;
                } else if (arg1 == 3) {
                    if (conditionResult) {
                        conditionValue2 = 1;
                    } else {
                        conditionValue2 = 0;
                    }
                } else if (arg1 == 4) {
                    new StringBuffer().append(new StringBuffer("Set data Condition Value 2 = ").append(saveData[arg2]));
                    conditionValue2 = saveData[arg2];
                } else if (arg1 == 5) {
                    new StringBuffer().append(new StringBuffer("Set temp Condition Value 2 = ").append(tempValues[arg2]));
                    conditionValue2 = tempValues[arg2];
                }
                break;

            // arg1 picks the test: 0 equal, 1 not equal, 2 less, 3 greater, 4 greater-or-equal, 5
            // less-or-equal. In AND mode, with operands 3 and 5 and the flag true, test 2 keeps
            // the flag true, and a following test 0 makes it false for the rest of the chain. An
            // unknown arg1 leaves the flag as it was.
            case 106:
                switch (arg1) {
                    case 0:
                        if (conditionOrMode) {
                            if (conditionValue1 == conditionValue2) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (conditionValue1 == conditionValue2 && conditionResult) {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;

                    case 1:
                        if (conditionOrMode) {
                            if (conditionValue1 != conditionValue2) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (conditionValue1 != conditionValue2 && conditionResult) {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;

                    case 2:
                        if (conditionOrMode) {
                            if (conditionValue1 < conditionValue2) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (conditionValue1 < conditionValue2 && conditionResult) {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;

                    case 3:
                        if (conditionOrMode) {
                            if (conditionValue1 > conditionValue2) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (conditionValue1 > conditionValue2 && conditionResult) {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;

                    case 4:
                        if (conditionOrMode) {
                            if (conditionValue1 >= conditionValue2) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (conditionValue1 >= conditionValue2 && conditionResult) {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;

                    case 5:
                        if (conditionOrMode) {
                            if (conditionValue1 <= conditionValue2) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (conditionValue1 <= conditionValue2 && conditionResult) {
                            conditionResult = true;
                            break;
                        }
                        conditionResult = false;
                        break;
                }
                new StringBuffer().append(new StringBuffer("New Condition Result = ").append(conditionResult));
                break;


            // Same forms as command 100, but only while conditionResult is true; unlike 100, it
            // does not clear cancelled.
            case 107:
                if (conditionResult) {
                    if (arg1 == 0) {
                        new StringBuffer().append(new StringBuffer("Conditions Regular Cinematic Id = ").append(arg2));
                        startCinematic(arg2, false);
                        break;
                    }
                    if (arg1 == 1) {
                        new StringBuffer().append(new StringBuffer("Conditions play once Background Cinematic Id = ").append(arg2));
                        startBackgroundCinematic(arg2, false);
                        break;
                    }
                    if (arg1 == 2) {
                        new StringBuffer().append(new StringBuffer("Conditions loop Background Cinematic Id = ").append(arg2));
                        startBackgroundCinematic(arg2, true);
                        break;
                    }
                    if (arg1 >= 1000) {
                        new StringBuffer().append(new StringBuffer("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(arg2));
                        skipCinematicId = arg1 % 1000;
                        startCinematic(arg2, true);
                        break;
                    }
                    break;
                }
                break;

            // Runs a nested command when the flag is true, shifting the arguments left:
            // runCommand(108, 124, 7, 0, 0) becomes runCommand(124, 7, 0, 0, -1). The nested
            // command can itself change conditionResult.
            case 108:
                if (conditionResult) {
                    runCommand(arg1, arg2, arg3, arg4, -1);
                }
                break;

            // Mirror of command 107, taken when the last condition result is false.
            case 109:
                if (!conditionResult) {
                    if (arg1 == 0) {
                        new StringBuffer().append(new StringBuffer("Conditions Regular Cinematic Id = ").append(arg2));
                        startCinematic(arg2, false);
                        break;
                    }
                    if (arg1 == 1) {
                        new StringBuffer().append(new StringBuffer("Conditions play once Background Cinematic Id = ").append(arg2));
                        startBackgroundCinematic(arg2, false);
                        break;
                    }
                    if (arg1 == 2) {
                        new StringBuffer().append(new StringBuffer("Conditions loop Background Cinematic Id = ").append(arg2));
                        startBackgroundCinematic(arg2, true);
                        break;
                    }
                    if (arg1 >= 1000) {
                        new StringBuffer().append(new StringBuffer("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(arg2));
                        skipCinematicId = arg1 % 1000;
                        startCinematic(arg2, true);
                        break;
                    }
                    break;
                }
                break;

            // Mirror of command 108, taken when the flag is false.
            case 110:
                if (!conditionResult) {
                    runCommand(arg1, arg2, arg3, arg4, -1);
                }
                break;

            // Dialog command with three forms chosen by the sign of arg2. Positive arg2 attaches
            // text to that object, negative arg2 opens a message with an icon, and zero opens a
            // plain message. The text id is always 393 + arg1 % 1000, so arg1 = 2010 gives 403.
            case 111:
                levelLoading = false;
                if (arg2 > 0) {
                    // A missing object aborts the command with levelLoading already cleared and no
                    // state change.
                    if (GameObject.findById(arg2) == null) {
                        break;
                    }
                    // With arg3 of 0, every object in objectLists[1] loses its dialog before the
                    // new one is attached, so only this object keeps one.
                    if (arg3 == 0) {
                        levelLoading = true;
                        for (GameObject g = GameObject.objectLists[1]; g != null; g = g.next) {
                            g.dialogTextId = -1;
                            g.dialogParam = 0;
                        }
                    }
                    GameObject g = GameObject.findById(arg2);
                    g.dialogTextId = 393 + arg1 % 1000;
                    g.dialogParam = arg3;
                    // The speaker's id is kept in speakerId; the direct-message forms below store
                    // 0 there instead.
                    speakerId = g.id;
                    setGameState(1);
                    break;
                }
                if (arg2 < 0) {
                    int icon = 0;
                    // Five specific negative ids pick a nonzero dialogMode; any other negative id
                    // opens the message with mode 0.
                    if (arg2 == -168) {
                        icon = 58;
                    } else if (arg2 == -14) {
                        icon = 59;
                    } else if (arg2 == -20) {
                        icon = 63;
                    } else if (arg2 == -38) {
                        icon = 61;
                    } else if (arg2 == -47) {
                        icon = 62;
                    }

                    speakerId = 0;
                    dialogText = BaseCanvas.getText(393 + arg1 % 1000);
                    dialogPageLines = 3;
                    dialogMode = icon;
                    // The text is wrapped to width 93 with the font in sprites[3], then wrapText
                    // lays it out over dialogPageLines lines into dialogGlyphs. Scroll, delay and
                    // box animation are reset so every message starts from its first line.
                    dialogWidths = sprites[3].wrapLines(dialogText, 93);
                    wrapText(dialogText, dialogWidths, dialogGlyphs, dialogPageLines);
                    dialogTotalLines = dialogGlyphs[0];
                    dialogTopLine = 0;
                    messageDelay = 1;
                    dialogBox.setAnimation(12, 1);
                    setGameState(1);
                    break;
                }
                speakerId = 0;
                new StringBuffer().append(new StringBuffer("param2 = ").append(arg1).append(" ").append(levelIndex));
                dialogText = BaseCanvas.getText(393 + arg1 % 1000);
                dialogPageLines = 3;
                dialogWidths = sprites[3].wrapLines(dialogText, 93);
                wrapText(dialogText, dialogWidths, dialogGlyphs, dialogPageLines);
                dialogTotalLines = dialogGlyphs[0];
                dialogTopLine = 0;
                messageDelay = 1;
                dialogBox.setAnimation(12, 1);
                dialogMode = 0;

                setGameState(1);
                break;

            // Writes save byte arg3 from the same sources as the condition operands. Values are
            // cut to a byte, so arg2 = 300 stores 44. Only a write to index 19 is persisted here.
            case 112:
                if (arg1 < 2) {
                    new StringBuffer().append(new StringBuffer("Set false/true RMS Value  = ").append(arg1));
                    saveData[arg3] = (byte) arg1;
                } else if (arg1 == 2) {
                    new StringBuffer().append(new StringBuffer("Set variable RMS").append(arg3).append("Value  = ").append(arg2));
                    saveData[arg3] = (byte) arg2;
                } else if (arg1 == 3) {
                    if (conditionResult) {
                        saveData[arg3] = 1;
                    } else {
                        saveData[arg3] = 0;
                    }
                } else if (arg1 == 4) {
                    new StringBuffer().append(new StringBuffer("Set RMS data RMS Value = ").append(saveData[arg2]));
                    saveData[arg3] = saveData[arg2];
                } else if (arg1 == 5) {
                    new StringBuffer().append(new StringBuffer("Set RMS data temp value = ").append(tempValues[arg2]));
                    saveData[arg3] = (byte) tempValues[arg2];
                }

                // Writing slot 19 raises the saved last level (slot 9) when the new level index is
                // higher and below 13. For example, an index of 5 over a stored 3 updates slot 9
                // to 5 and saves; a lower index is ignored.
                if (arg3 == 19 && indexOfMenuOrder(saveData[arg3]) > saveData[9] && indexOfMenuOrder(saveData[arg3]) < 13) {
                    saveData[9] = (byte) indexOfMenuOrder(saveData[arg3]);
                    writeSaveData();
                }
                break;

            // Centres camera layer 1 on object arg1. A target at pixel x 400 on a 240-wide screen
            // scrolls to 280. The layer's resulting scroll is copied back into cameraFocus,
            // shifted left by 8 to match object coordinates, and bossSprite is cleared.
            case 113: {
                if (GameObject.findById(arg1) == null) {
                    break;
                }
                GameObject target = GameObject.findById(arg1);
                if (target != null) {
                    int targetX = BaseCanvas.toPixels(target.x);
                    int targetY = BaseCanvas.toPixels(target.y);

                    Cursor.scrollTo(1, targetX - screenWidth / 2, targetY - screenHeight / 2);
                    cameraFocus.x = Cursor.layerInfo[1][12] << 8;
                    cameraFocus.y = Cursor.getScrollY(1) << 8;
                    bossSprite = null;
                    break;
                }
                break;
            }

            // Ends the current level. Progress and lives are saved first, except in mission mode
            // or on levels 8 and 10, and level 9 saves 0 as the last level. arg1 then picks the
            // path: 51 goes to state 28; a normal next level uses arg2 to choose the transition;
            // anything else returns to state 7.
            case 114:
                new StringBuffer().append(new StringBuffer("Load next level called ").append(arg1));
                new StringBuffer().append(new StringBuffer(" GetLevelIndex(param2) : ").append(indexOfMenuOrder(arg1)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(saveData[9]).append(" gameMissionMode : ").append(forceSwap));
                if (!forceSwap && levelIndex != 8 && levelIndex != 10) {
                    saveData[9] = (byte) indexOfMenuOrder(arg1);
                    if (levelIndex == 9) {
                        saveData[9] = 0;
                    }
                    saveData[36] = (byte) GameObject.lives;
                    new StringBuffer().append(new StringBuffer("TRACE SET SPIDEY LIVES ").append(GameObject.lives));
                    new StringBuffer().append(new StringBuffer("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(saveData[9]));
                    writeSaveData();
                }

                new StringBuffer().append(new StringBuffer("tutorial from extras: ").append(tutorialFromExtras).append("  cActor.fromExtras: ").append(false));
                if (arg1 == 51) {
                    cinematicState = 28;
                    cinematicType = 2;
                    setSelection(4);
                    bubbleLock = 1;

                    writeSaveData();
                    break;
                }
                if (arg1 != 50 && !forceSwap && !tutorialFromExtras) {

                    // arg2 -1, 1 and 0 all set the next level and state 15; they differ only in
                    // selection (20, 20, 4) and in flagJ, which is true only for 1. Any other arg2
                    // leaves the level unchanged after the save.
                    if (arg2 == -1) {
                        levelIndex = arg1;

                        cinematicState = 15;
                        cinematicType = 3;
                        setSelection(20);
                        flagJ = false;
                        break;
                    }

                    if (arg2 == 1) {
                        flagJ = true;
                        levelIndex = arg1;
                        cinematicState = 15;
                        cinematicType = 3;
                        setSelection(20);
                        break;
                    }

                    if (arg2 == 0) {
                        levelIndex = arg1;
                        cinematicState = 15;
                        cinematicType = 3;
                        setSelection(4);
                        break;
                    }
                    break;
                }

                // Leaving a mission or extras run: the score is kept in savedScore only if the
                // mission was not failed, and counter slot 0 is cleared before returning.
                tutorialFromExtras = false;
                if (forceSwap && !GameObject.missionFailed) {
                    savedScore = score;

                    writeSaveData();
                }
                savedMenuCursors[0] = 0;
                cinematicType = 2;
                cinematicState = 7;
                setSelection(4);
                menuCursor.setAnimation(10, 1);
                // On the level at commandOrder[8], when Input.isComplete() is true, the return
                // goes to state 28 and saves instead of going to state 7.
                if (levelIndex == commandOrder[8] && Input.isComplete()) {
                    cinematicState = 28;
                    bubbleLock = 1;

                    writeSaveData();
                    break;
                }

                cinematicState = 7;
                break;

            case 116:
                playSfx(cinematicIdList[arg1], false);
                break;

            // Like the positive form of command 111, but only attaches the text; no dialog opens
            // and the game state is unchanged.
            case 118: {
                if (GameObject.findById(arg2) == null) {
                    break;
                }
                GameObject g = GameObject.findById(arg2);

                g.dialogTextId = 393 + arg1 % 1000;
                g.dialogParam = arg3;
                break;
            }

            case 119:
                if (arg1 < 2) {
                    new StringBuffer().append(new StringBuffer("Set false/true TEMP Value  = ").append(arg1));
                    tempValues[arg3] = (byte) arg1;
                } else if (arg1 == 2) {
                    new StringBuffer().append(new StringBuffer("Set variable TEMP").append(arg3).append("Value  = ").append(arg2));
                    tempValues[arg3] = (byte) arg2;
                } else if (arg1 == 3) {
                    if (conditionResult) {
                        tempValues[arg3] = 1;
                    } else {
                        tempValues[arg3] = 0;
                    }
                } else if (arg1 == 4) {
                    new StringBuffer().append(new StringBuffer("Set TEMP data TEMP Value = ").append(tempValues[arg2]));
                    tempValues[arg3] = (byte) tempValues[arg2];
                } else if (arg1 == 5) {
                    new StringBuffer().append(new StringBuffer("Set TEMP data temp value = ").append(tempValues[arg2]));
                    tempValues[arg3] = (byte) tempValues[arg2];
                }
                break;

            // Removes the current battle zone. Its params[0] holds a cinematic id and params[1]
            // its form, and that cinematic is started through command 100 unless params[0] is -1
            // or 65535. The zone id and state are reset even when no zone is found.
            case 120: {
                new StringBuffer().append(new StringBuffer("Remove battlezone ").append(battleZoneId));
                GameObject g = GameObject.findOfType(battleZoneId, 4);
                if (g != null) {
                    if (g.params[0] != -1 && g.params[0] != 65535) {
                        runCommand(100, g.params[1], g.params[0], -1, -1);
                    }
                    g.remove();
                }
                battleZoneId = -1;
                GameObject.battleZoneState = 0;
                break;
            }

            // arg1 is the direction (0 in, 1 out, 2 combined) and arg2 the effect number. For
            // example, out with effect 3 gives effectType 10 and effectTimer 5. An unknown effect
            // or direction leaves the current transition unchanged.
            case 121:
                new StringBuffer().append(new StringBuffer("CALLING TRANSITION IN/OUT ? ").append(arg1));
                new StringBuffer().append(new StringBuffer("CALLING TRANSITION EFFECT ").append(arg2));
                switch (arg1) {
                    case 0:
                        switch (arg2) {
                            case 0:
                                effectType = 0;
                                break;

                            case 1:
                                effectType = 3;
                                effectTimer = 10;
                                break;

                            case 2:
                                effectType = 5;
                                effectTimer = 4;
                                break;

                            case 3:
                                effectType = 9;
                                effectTimer = 5;
                                break;

                            case 4:
                                effectType = 12;
                                effectTimer = 5;
                                break;

                            case 5:
                                effectType = 15;
                                effectTimer = 4;
                                break;

                            case 6:
                                effectType = 17;
                                effectTimer = 4;
                                break;

                            case 7:
                                effectType = 19;
                                effectTimer = 4;
                                break;

                            case 8:
                                effectType = 21;
                                effectTimer = 4;
                                break;

                            case 9:
                                effectType = 23;
                                effectTimer = 6;
                                break;

                            default:
                                new StringBuffer().append(new StringBuffer("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ").append(arg3));
                                break;
                        }
                        break;

                    case 1:
                        switch (arg2) {
                            case 0:
                                effectType = 1;
                                break;

                            case 1:
                                effectType = 4;
                                effectTimer = 10;
                                break;

                            case 2:
                                effectType = 6;
                                effectTimer = 4;
                                break;

                            case 3:
                                effectType = 10;
                                effectTimer = 5;
                                break;

                            case 4:
                                effectType = 13;
                                effectTimer = 5;
                                break;

                            case 5:
                                effectType = 16;
                                effectTimer = 4;
                                break;

                            case 6:
                                effectType = 18;
                                effectTimer = 4;
                                break;

                            case 7:
                                effectType = 20;
                                effectTimer = 4;
                                break;

                            case 8:
                                effectType = 22;
                                effectTimer = 4;
                                break;

                            case 9:
                                effectType = 24;
                                effectTimer = 6;
                                break;

                            default:
                                new StringBuffer().append(new StringBuffer("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ").append(arg3));
                                break;
                        }
                        break;

                    case 2:
                        effectType = 11;
                        effectTimer = 10;
                        break;

                    default:
                        new StringBuffer().append(new StringBuffer("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ").append(arg1));
                        break;
                }
                break;

            // Coordinates are shifted left by 8 into object units, so 100 becomes 25600.
            case 122:
                GameObject.placeObject(arg1, arg2 << 8, arg3 << 8);
                break;

            case 123:
                playSfx(27, false);
                GameObject.lastEventParam = arg1;
                break;

            case 124:
                if (GameObject.findById(arg1) == null) {
                    break;
                }
                GameObject.findById(arg1).setState(1);
                break;

            // Moves object arg1 onto ground arg2 by the difference between the two grounds'
            // origins. The base is the object's current ground, or the new ground when it has
            // none. The result is then clamped to the new ground's params[1] minimum and params[2]
            // maximum, where 0 means no limit.
            case 125: {
                new StringBuffer().append(new StringBuffer("Setting ground, ").append(arg1).append(" ").append(arg2));
                if (GameObject.findById(arg1) == null || GameObject.findById(arg2) == null) {
                    break;
                }
                GameObject obj = GameObject.findById(arg1);
                GameObject ground = GameObject.findById(arg2);
                GameObject base;
                if (obj.groundId == 0) {
                    base = ground;
                } else {
                    base = GameObject.findById(obj.groundId);
                }
                // Example: a base origin of 1000, a new origin of 1500 and an object y of 1200
                // give originShift 500, yOffset 200, newY 1700 and heightDiff 500, so y becomes
                // 1700.
                int originShift = ground.origin[1] - base.origin[1];
                int yOffset = obj.y - base.origin[1];
                int newY = ground.origin[1] + yOffset;
                int heightDiff = newY - obj.y;
                obj.groundId = ground.id;
                // For objects of type 5 and subtype 84, a non-negative heightDiff replaces the
                // height and a negative one is added to it. Other objects have their height
                // shifted by originShift along with their y.
                if (obj.type == 5 && obj.subType == 84) {
                    new StringBuffer().append(new StringBuffer().append(ground.id).append(" Set Y = ").append(newY >> 8).append(" Height = ").append(heightDiff >> 8));
                    obj.y += originShift;
                    if (heightDiff < 0) {
                        obj.height += heightDiff;
                    } else {
                        obj.height = heightDiff;
                    }
                } else {
                    obj.y += originShift;
                    obj.height += originShift;
                }
                // The linked object's height follows the same heightDiff, so both stay level on
                // the new ground.
                if (obj.type == 5 && obj.subType == 84) {
                    GameObject.linkedObject.height += heightDiff;
                }
                new StringBuffer().append(new StringBuffer("Y = ").append(obj.y >> 8).append("  Min : ").append(ground.params[1] >> 8).append("  max: ").append(ground.params[2] >> 8));
                if (ground.params[1] != 0 && obj.y < ground.params[1]) {
                    new StringBuffer().append(new StringBuffer("Spidermans Y is too low! (Y = ").append(obj.y).append("   Min : ").append(ground.params[1]));
                    obj.y = ground.params[1];
                }
                if (ground.params[2] != 0 && obj.y > ground.params[2]) {
                    new StringBuffer().append(new StringBuffer("Spidermans Y is too high! (Y = ").append(obj.y).append("   Max : ").append(ground.params[2]));
                    obj.y = ground.params[2];
                }
                GameObject.currentGround = ground;
                break;
            }

            // Only battle-zone objects (type 4) take the new params[13] value; other types are
            // left alone.
            case 126: {
                GameObject g;
                if ((g = GameObject.findById(arg1)) == null || g.type != 4) {
                    break;
                }
                g.params[13] = arg2;
                break;
            }

            // Region ids 0 to 9 are accepted and others are ignored. arg2 = 1 selects the
            // alternate animation set 21 entries later (region 3 plays 24) and starts animA at 250
            // instead of 0. The player stays frozen until command 128.
            case 127:
                if (arg1 >= 0 && arg1 <= 9) {
                    isCinematic = true;
                    gameOver = false;
                    cinematicRegion = arg1;
                    dialog.setAnimation(arg1 + (arg2 == 1 ? 21 : 0), -1);
                    player.frozen = true;
                    if (arg2 == 1) {
                        animA = 250;
                        break;
                    }
                    animA = 0;
                }
                break;

            // Closes the region started by command 127. It starts cinematic arg1 if gameOver was
            // set while the region was open and cinematic arg2 otherwise, using the regular form
            // of command 100.
            case 128:
                player.frozen = false;
                isCinematic = false;
                if (playMode == 2) {
                    endCinematic();
                    resetHud();
                }
                if (gameOver) {
                    runCommand(100, 0, arg1, -1, -1);
                    gameOver = false;
                } else {
                    runCommand(100, 0, arg2, -1, -1);
                }

                flashTimer = 1500;
                break;

            // Puts the player directly on ground arg1 at height 0, without the origin offsets that
            // command 125 applies.
            case 129: {
                new StringBuffer().append(new StringBuffer("Setting ground, ").append(arg1));
                if (GameObject.findById(arg1) == null) {
                    break;
                }
                GameObject g = GameObject.findById(arg1);
                player.height = 0;
                GameObject.currentGround = g;
                player.groundId = g.id;
                break;
            }

            // Toggles inverted controls and drops the player's height out of y before refreshing.
            // Calling it twice restores the original controls.
            case 130:
                invertedControls = !invertedControls;
                player.y -= player.height;
                player.refresh();
                GameObject.flipState = 2;
                if (isSpecialLevel()) {
                    GameScreen.elapsedMillis = 180000L;
                    GameScreen.elapsedTime = 0L;
                }
                break;

            // The assignment inside the condition flips bossDefeated first; entering the state
            // switches the player to mode 101, and leaving it resets height and state.
            case 131:
                if (bossDefeated = !bossDefeated) {
                    player.setMode(101);
                } else {
                    player.height = 0;
                    player.setState(0);
                }
                break;

            // arg2 = 1 forces groundHidden off whatever its previous value. The attached actor may
            // be null if object arg1 does not exist.
            case 132:
                groundHidden = !groundHidden;
                if (arg2 == 1) {
                    groundHidden = false;
                }

                if (groundHidden) {
                    attachedActor = GameObject.findById(arg1);
                } else {
                    attachedActor = null;
                }
                break;

            case 133:
                if (!(lockedFlag = !lockedFlag)) {
                    break;
                }
                break;

            case 134:
                targetValue = arg1;
                stepDivisor = arg2;
                maxStep = arg3;
                if (targetValue > 255) {
                    targetValue = 255;
                }
                break;

            case 135:
                if ((currentEvent = GameObject.findById(arg1)) != null) {
                    setGameState(5);
                    break;
                }
                break;

            // Damage is capped at health - 1 and fatalHit is set instead, so this command never
            // lowers health to 0 through the cap. With health 3 and arg1 5, the player takes 2.
            // Unless arg2 is 1, the current position and ground are recorded as the respawn point.
            case 137:
                if (arg1 >= player.health) {
                    arg1 = player.health - 1;
                    GameObject.fatalHit = true;
                    if (arg2 != 1) {
                        GameObject.respawnX = player.x;
                        GameObject.respawnY = player.y;
                        GameObject.respawnGround = GameObject.currentGround;
                    }
                }
                // arg2 modes: 2 sets forcedDeath, 4 applies the hit through applyHit instead of
                // takeDamage, and 1 puts the player in mode 102 for 200. Every mode grants 500
                // invincibility.
                if (arg2 == 2) {
                    GameObject.forcedDeath = true;
                }
                if (arg2 == 4) {
                    player.applyHit(arg1, 0, 0, true);
                } else {
                    player.takeDamage(arg1);
                }
                if (arg2 == 1) {
                    player.setMode(102);
                    player.actionTimer = 200;
                }
                player.invincibleTimer = 500;
                break;

            // arg1 0 turns cheatMode on and 1 turns it off; repeating the current setting does
            // nothing. Any other arg1 changes only the bounds. The right bound is layer 1's
            // info[2] times 8, shifted into object units, so 40 gives 81920.
            case 139:
                if ((arg1 == 0 && cheatMode) || (!cheatMode && arg1 == 1)) {
                    break;
                }
                if (arg1 == 0) {
                    cheatMode = true;
                } else if (arg1 == 1) {
                    cheatMode = false;
                    new StringBuffer().append(new StringBuffer("Setting rightX : ").append(rightBound >> 8).append("  spideyX = ").append(player.x >> 8));
                }
                leftBound = 0;
                rightBound = Cursor.layerInfo[1][2] << 3 << 8;
                break;

            // The assignment sets cinematicLock to whether arg1 is 1; both branches then just
            // break.
            case 140:
                if (!(cinematicLock = arg1 == 1)) {
                    break;
                }
                break;

            case 141:
                if (arg1 == 1) {
                    firstEntry = true;
                    break;
                }
                firstEntry = false;
                break;

            case 142: {
                GameObject g;
                if ((g = GameObject.findById(arg1)) != null) {
                    new StringBuffer().append(new StringBuffer("removing ").append(g));
                    g.type = -1;
                    break;
                }
                new StringBuffer().append(new StringBuffer("Enemy : ").append(arg1).append(" does not exist. But..at least the game didnt crash, right?"));
                break;
            }

            case 143:
                player.height = 0;
                break;

            // Only arg1 = 0 clears the two locks; other values do nothing.
            case 145:
                if (arg1 == 0) {
                    cinematicLock = false;
                    lockedFlag = false;
                    break;
                }
                break;

            case 146:
                break;

            // Records the achievement once, when its bit is still clear and at least 15 comics are
            // counted; achievementSentinelC is used as both the achievement index and the bit
            // number.
            case 147:
                if ((achievementBits & 1 << achievementSentinelC) == 0) {
                    if (countComics() >= 15) {
                        setAchievementSlot(achievementSentinelC, achievementSentinelC, findFreeSlot());
                        break;
                    }
                }
                break;

            // Only ground markers (type 19) can be toggled; arg2 = 0 disables the marker and any
            // other value enables it.
            case 148: {
                new StringBuffer().append(new StringBuffer("Disable/enable ground: param2: ").append(arg1).append(" pram3:").append(arg2));
                GameObject g;
                if ((g = GameObject.findById(arg1)) == null || g.type != 19) {
                    new StringBuffer().append(new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(arg1).append(" is null or not a ground marker object"));
                    break;
                }
                new StringBuffer().append(new StringBuffer("ground : ").append(g.id).append(" disabled? ").append(arg2 == 0));
                g.disabled = (arg2 == 0);
                break;
            }

            // Out-of-range tuning values outside 40 to 80 fall back to 60 before the event is
            // posted and state 6 is entered.
            case 149:
                GameObject.tuningValue = BaseCanvas.tuningValue;
                if (GameObject.tuningValue < 40 || GameObject.tuningValue > 80) {
                    GameObject.tuningValue = 60;
                }
                GameObject.postEvent(new int[]{-11, 0, 0, 0});
                setGameState(6);
                break;

            // Same as command 114, with arg3 and arg4 replaced by -1.
            case 150:
                runCommand(114, arg1, arg2, -1, -1);
                break;

            case 151: {
                GameObject g;
                if ((g = GameObject.findById(arg1)) != null && g.type == 8) {
                    g.activate();
                    break;
                }
                break;
            }

            // Each call raises the level by one and records the achievementSentinelB slot.
            case 152:
                GameObject.level++;
                new StringBuffer().append(new StringBuffer("Level = ").append(GameObject.level));
                setAchievementSlot(achievementSentinelB, 0, findFreeSlot());
                break;

            case 153:
                checkpointId = arg1;
                break;

            case 154:
                player.behavior = arg1;
                break;

            // arg2 = 0 hides the object's shadow and any other value shows it; a missing object is
            // ignored.
            case 155: {
                GameObject g;
                if ((g = GameObject.findById(arg1)) != null) {
                    g.hideShadow = (arg2 == 0);
                    new StringBuffer().append(new StringBuffer("Hide Shadow = ").append(g.hideShadow));
                    break;
                }
                break;
            }

            // Only living type-31 objects are sent to state 125; others are only reported.
            case 156: {
                GameObject g;
                if ((g = GameObject.findById(arg1)) != null && g.type == 31 && g.health > 0) {
                    new StringBuffer().append(new StringBuffer("Setting ").append(arg1).append(" to leave"));
                    g.setState(125);
                    break;
                }
                new StringBuffer().append(new StringBuffer("Object ").append(arg1).append(" is null or not a drone!"));
                break;
            }

            // arg1 = 1 enables the override with arg2 as its value; any other arg1 disables it and
            // keeps the old value.
            case 157:
                if (arg1 == 1) {
                    GameObject.overrideEnabled = true;
                    GameObject.overrideValue = arg2;
                    break;
                }
                GameObject.overrideEnabled = false;
                break;

            // Unlike command 120, this removes battle zone arg1 without starting its cinematic or
            // resetting battleZoneId and the zone state.
            case 158:
                if (GameObject.findOfType(arg1, 4) != null) {
                    GameObject.findOfType(arg1, 4).remove();
                    break;
                }
                new StringBuffer().append(new StringBuffer().append(arg1).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!"));
                break;
        }

    }

}
