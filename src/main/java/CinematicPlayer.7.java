/**
 * Interprets level and cinematic script commands, with executeCommand as the single entry point,
 * dispatching on an opcode with up to four integer parameters. Commands start or stop cinematic
 * tracks, evaluate conditions, write progress into saveData, drive dialog, camera, transition and
 * overlay state, and change screens at the end of a level. All state is static and shared between
 * calls. Conditions depend on call order: 103 initialises the result, 104 and 105 load the two
 * operands, 106 folds a comparison into the result, and 107 to 110 then act on it. The track
 * helpers walk the cinematicActive and trackFlags arrays, which hold one entry per cinematic
 * track.
 */
public final class CinematicPlayer extends GameCanvas implements GameConstants, Renderable, HudLayout2 {

    public static int nextMenuType;
    public static int nextScreen;
    private static boolean cinematicLooping;
    private static boolean loadFinished;
    private static boolean pendingFlag;
    /**
     * Eleven per-level counters; in this code only index 0 is touched, and it is reset to zero
     * when command 114 returns to the menu.
     */
    private static int[] levelStats = new int[11];
    private static int[] animIds = {
        77, 33, 45, 333, 49, 38, 39, 41, 43
    };
    /**
     * Maps a position to a state value, so currentAction can be tested against stateIds[11] and
     * stateIds[15] rather than against raw numbers.
     */
    public static final int[] stateIds = {
        0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18
    };
    private static int[] keySequenceB = {
        78, 38, 39, 31, 43
    };
    private static int[] bonusIndexes;
    private static int cinematicCount2;
    private static byte[] cinematicBytes;
    /**
     * One flag per cinematic track, indexed from 0 to cinematicCount2 - 1.
     * stopBackgroundCinematics only looks at tracks flagged here.
     */
    private static boolean[] cinematicActive;
    /**
     * Per-track bit flags. Bit 2 makes a finished background track restart instead of stopping.
     */
    private static byte[] trackFlags;
    /**
     * Together with currentTrackStart, gives the contiguous range of tracks that make up the
     * running regular cinematic. Tracks outside this range are treated as background tracks.
     */
    private static int currentTrackCount;
    private static int currentTrackStart;
    /**
     * Taken from the low three decimal digits of a skippable cinematic form code. For example,
     * form 1250 stores 250.
     */
    private static int pendingDelay;
    private static Actor focusObject;
    /**
     * Set to 1500 when command 128 closes an overlay.
     */
    static int holdTimer;
    static int timerReset;
    private static int levelAchievement;
    private static int comicAchievement;
    private static int perfectAchievement;
    private static int storedParam;
    private static boolean continueFlag;
    private static byte endingReached;
    private static boolean dialogActive;
    public static int battlezoneId;
    private static boolean bannerVisible;
    private static boolean missionMode;
    public static boolean rightLimitActive;
    private static boolean tutorialFromExtras;
    public static GameSprite[] sprites;
    private static TileLayer menuLayer;
    public static boolean altPhysics;
    public static boolean specialMove;
    public static boolean attachToggle;
    public static boolean chaseMode;
    public static boolean cameraLock;
    public static boolean scriptTriggered;
    public static Actor attachedTarget;
    private static int cameraSpeed;
    public static int bestTime;
    public static int currentMission;
    public static int damageCount;
    public static int deathCount;
    public static int retryCount;
    private static int dialogSpeakerId;
    public static int overlayAlpha;
    public static int overlayColor;
    public static int overlayTime;
    /**
     * One bit per achievement index. A set bit means the achievement is already held, so command
     * 147 does not unlock it again.
     */
    private static int achievementMask;
    private static int savedMission;
    public static Actor jumpTarget;
    private static boolean dialogExclusive;
    private static int[] soundTable;
    static boolean cinematicPending;
    /**
     * Right scroll limit in fixed point, recomputed by command 139 from the layer state.
     * rightXStep is reset at the same time.
     */
    static int rightX;
    static int rightXStep;
    public static int cinematicMode;
    private static boolean allLoadedFlag;
    public static int currentAction;
    public static Actor camera;
    public static Actor player;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Persistent byte slots. Index 9 holds a level index that commands 112 and 114 only ever
     * raise, index 36 receives the life count, and every write is truncated to a byte.
     */
    public static byte[] saveData;
    /**
     * Running result of the current condition chain. Commands 106 through 110 read it, and
     * commands 104, 105 and 112 can copy it as 0 or 1.
     */
    private static boolean conditionResult;
    /**
     * Selects how command 106 folds comparisons: true combines them as OR, false combines them as
     * AND.
     */
    private static boolean conditionOrMode;
    /**
     * Left operand for command 106; condValue2 is the right operand. Each is loaded by command 104
     * or 105 respectively.
     */
    private static int condValue1;
    private static int condValue2;
    private static TileLayer audioRenderer;
    private static int dialogOffset;
    private static int dialogLineEnd;
    public static String dialogText;
    private static short[] lineBreaks;
    public static short[] textBreaks;
    public static int dialogLines;
    private static int dialogStep;
    /**
     * Transition preset chosen by command 121. effectTimer and effectDuration give its length, and
     * effectRepeat is used only by the in/out form.
     */
    private static int effectType;
    private static int effectTimer;
    private static int effectDuration;
    private static int effectRepeat;
    static long bossTimer;
    static long bossTimerElapsed;
    public static TileLayer bossSprite;
    public static int activeIndex;
    public static boolean overlayActive;
    public static boolean overlayChoice;
    /**
     * 250 when an overlay opens with k == 1, otherwise 0.
     */
    private static int overlayDelay;

    /**
     * Advances every track of the current regular cinematic and returns true only if each
     * advanceTrack call returned true. An empty range returns true.
     */
    private static boolean checkAllLoaded() {
        boolean flag = true;
        // Cleared before the loop, so onCinematicsDone fires after this pass unless allLoadedFlag
        // becomes true during the advances.
        allLoadedFlag = false;
        for(int i = 0; i < currentTrackCount; i++)
            flag &= advanceTrack(currentTrackStart + i);

        if(!allLoadedFlag)
            Actor.onCinematicsDone();
        return flag;
    }

    /**
     * Advances background tracks, meaning active tracks outside the current regular range. A track
     * that reports true from advanceTrack is restarted if it has trackFlags bit 2, otherwise it is
     * stopped.
     */
    private static void stopBackgroundCinematics() {
        for(int i = 0; i < cinematicCount2; i++)
            if(cinematicActive[i] && (i < currentTrackStart || i >= currentTrackStart + currentTrackCount) && advanceTrack(i))
                if((trackFlags[i] & 2) != 0) {
                    startTrack(i, true);
                } else {
                    stopTrack(i);
                    new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
                }

    }

    /** Runs one script command: i is the opcode, the others are its parameters. */
    static void executeCommand(int i, int j, int k, int l, int i1) {
        Actor actor2;
        // Opcodes not listed in this switch reach the default case and do nothing.
        switch(i) {
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 25: // '\031'
        case 26: // '\032'
            // These unit commands all forward the target j and the opcode itself to applyToUnit,
            // with both remaining arguments set to -1.
            applyToUnit(j, i, -1, -1);
            break;

        // Starts a cinematic whose id is k, with the form chosen by j: 0 is regular, 1 is a
        // play-once background, 2 is a looping background, and 1000 or more is a skippable regular
        // cinematic. Form values 3 to 999 do nothing beyond clearing cinematicPending.
        case 100: // 'd'
            cinematicPending = false;
            if(j == 0) {
                new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(k);
                startCinematic(k, false);
                return;
            }
            if(j == 1) {
                new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(k);
                startBackgroundCinematic(k, false);
                return;
            }
            if(j == 2) {
                new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(k);
                startBackgroundCinematic(k, true);
                return;
            }
            if(j >= 1000) {
                new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(k);
                // For example, j == 1040 stores a pendingDelay of 40 before the skippable
                // cinematic starts.
                pendingDelay = j % 1000;
                startCinematic(k, true);
                return;
            }
            break;

        case 101: // 'e'
            new StringBuffer().append("Hey Stop Cinematic ID ").append(j).append(" cmd ").append(k);
            // Passes the cinematic id and the sub-command straight through to applyCinematicMode.
            applyCinematicMode(j, k);
            return;

        case 102: // 'f'
            new StringBuffer().append("Stop Cinematic when its finished running ID ").append(j);
            // Clears the loop on track j, so the track stops after its current run.
            clearTrackLoop(j);
            return;

        // Starts a condition chain. Mode 0 (AND) seeds the result with true, so any failed
        // comparison makes it false for good. Mode 1 (OR) seeds it with false, so any passing
        // comparison makes it true for good. Any other j leaves the previous state untouched.
        case 103: // 'g'
            new StringBuffer().append("INIT CONDITION MODE ").append(j);
            switch(j) {
            case 0: // '\0'
                conditionResult = true;
                conditionOrMode = false;
                return;

            case 1: // '\001'
                conditionResult = false;
                conditionOrMode = true;
                break;

            default:
                break;
            }
            return;

        case 104: // 'h'
            // Any j below 2, including negative values, is stored as a literal operand.
            if(j < 2) {
                new StringBuffer().append("Set false/true Condition Value 1 = ").append(j);
                condValue1 = j;
                return;
            }
            if(j == 2) {
                new StringBuffer().append("Set variable Condition Value 1 = ").append(k);
                condValue1 = k;
                return;
            }
            // Source 3 copies the current condition result as 1 or 0, which lets one chain's
            // outcome feed the next.
            if(j == 3) {
                if(conditionResult) {
                    condValue1 = 1;
                    return;
                }
                condValue1 = 0;
                return;
            }
            // Source 4 reads saveData[k]. The byte is sign-extended, so stored values above 127
            // come back negative.
            if(j == 4) {
                new StringBuffer().append(k).append(" Set data Condition Value 1 = ").append(saveData[k]);
                condValue1 = saveData[k];
                return;
            }
            if(j == 5) {
                new StringBuffer().append("Set temp Condition Value 1 = ").append(((int[]) (null))[k]);
                condValue1 = ((int[]) (null))[k];
                return;
            }
            if(j > 5) {
                return;
            }
            break;

        case 105: // 'i'
            // Operand sources match command 104 exactly, but this command fills condValue2
            // instead.
            if(j < 2) {
                new StringBuffer().append("Set false/true Condition Value 2 = ").append(j);
                condValue2 = j;
                return;
            }
            if(j == 2) {
                new StringBuffer().append("Set variable Condition Value 2 = ").append(k);
                condValue2 = k;
                return;
            }
            if(j == 3) {
                if(conditionResult) {
                    condValue2 = 1;
                    return;
                }
                condValue2 = 0;
                return;
            }
            if(j == 4) {
                new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[k]);
                condValue2 = saveData[k];
                return;
            }
            if(j == 5) {
                new StringBuffer().append("Set temp Condition Value 2 = ").append(((int[]) (null))[k]);
                condValue2 = ((int[]) (null))[k];
                return;
            }
            if(j > 5) {
                return;
            }
            break;

        // j picks the comparison condValue1 op condValue2: 0 is ==, 1 is !=, 2 is <, 3 is >, 4 is
        // >=, 5 is <=. An unknown j leaves the result unchanged.
        case 106: // 'j'
            switch(j) {
            case 0: // '\0'
                // OR mode only ever raises the result. AND mode clears it unless both this
                // comparison and the earlier result hold. For example, in AND mode with operands 3
                // and 5, j == 2 keeps true, and a later j == 0 makes it false.
                if(conditionOrMode) {
                    if(condValue1 == condValue2)
                        conditionResult = true;
                    break;
                }
                if(condValue1 == condValue2 && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 1: // '\001'
                if(conditionOrMode) {
                    if(condValue1 != condValue2)
                        conditionResult = true;
                    break;
                }
                if(condValue1 != condValue2 && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 2: // '\002'
                if(conditionOrMode) {
                    if(condValue1 < condValue2)
                        conditionResult = true;
                    break;
                }
                if(condValue1 < condValue2 && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 3: // '\003'
                if(conditionOrMode) {
                    if(condValue1 > condValue2)
                        conditionResult = true;
                    break;
                }
                if(condValue1 > condValue2 && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 4: // '\004'
                if(conditionOrMode) {
                    if(condValue1 >= condValue2)
                        conditionResult = true;
                    break;
                }
                if(condValue1 >= condValue2 && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 5: // '\005'
                if(conditionOrMode) {
                    if(condValue1 <= condValue2)
                        conditionResult = true;
                    break;
                }
                if(condValue1 <= condValue2 && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            default:
                break;
            }
            new StringBuffer().append("New Condition Result = ").append(conditionResult);
            return;

        case 107: // 'k'
            // Uses the same form codes as command 100, but only when the condition result is true,
            // and it does not clear cinematicPending.
            if(conditionResult) {
                if(j == 0) {
                    new StringBuffer().append("Conditions Regular Cinematic Id = ").append(k);
                    startCinematic(k, false);
                    return;
                }
                if(j == 1) {
                    new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(k);
                    startBackgroundCinematic(k, false);
                    return;
                }
                if(j == 2) {
                    new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(k);
                    startBackgroundCinematic(k, true);
                    return;
                }
                if(j >= 1000) {
                    new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(k);
                    pendingDelay = j % 1000;
                    startCinematic(k, true);
                    return;
                }
            }
            break;

        case 108: // 'l'
            if(conditionResult) {
                // Runs a nested command when the result is true. The parameters shift down one
                // place and the last slot becomes -1. For example, (108, 116, 3, ...) plays
                // soundTable[3].
                executeCommand(j, k, l, i1, -1);
                return;
            }
            break;

        case 109: // 'm'
            // The negated counterpart of command 107: it starts the cinematic only when the
            // condition result is false.
            if(!conditionResult) {
                if(j == 0) {
                    new StringBuffer().append("Conditions Regular Cinematic Id = ").append(k);
                    startCinematic(k, false);
                    return;
                }
                if(j == 1) {
                    new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(k);
                    startBackgroundCinematic(k, false);
                    return;
                }
                if(j == 2) {
                    new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(k);
                    startBackgroundCinematic(k, true);
                    return;
                }
                if(j >= 1000) {
                    new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(k);
                    pendingDelay = j % 1000;
                    startCinematic(k, true);
                    return;
                }
            }
            break;

        case 110: // 'n'
            // The negated counterpart of command 108: it runs the nested command only when the
            // condition result is false.
            if(!conditionResult) {
                executeCommand(j, k, l, i1, -1);
                return;
            }
            break;

        case 111: // 'o'
            // Opens dialog. Both flags are cleared first, so a new dialog never inherits
            // exclusivity or the active state.
            dialogExclusive = false;
            dialogActive = false;
            // With k > 0 the text is attached to actor k. If that actor is missing, the method
            // returns before setState(1), so the state never changes.
            if(k > 0) {
                if(Actor.findById(k) == null)
                    return;
                // Mode 0 makes the dialog exclusive: every actor in list 1 loses its pending
                // dialog before actor k receives its own.
                if(l == 0) {
                    dialogExclusive = true;
                    for(Actor actor1 = Actor.actorLists[1]; actor1 != null; actor1 = actor1.next) {
                        actor1.dialogId = -1;
                        actor1.dialogMode = 0;
                    }

                }
                actor2 = Actor.findById(k);
                // Text ids are 400 plus the low three decimal digits of j. For example, j == 16018
                // selects text 418.
                actor2.dialogId = 400 + j % 1000;
                actor2.dialogMode = l;
                dialogSpeakerId = actor2.id;
            } else {
                dialogSpeakerId = 0;
                new StringBuffer().append("param2 = ").append(j).append(" ").append(currentAction);
                // With k <= 0 a text box is shown with no speaker. The text is split at width 133
                // using sprites[1], wrapped into three lines, and shown starting from the first
                // line.
                dialogText = GameCanvas.getText(400 + j % 1000);
                dialogLines = 3;
                textBreaks = sprites[1].splitText(dialogText, 133);
                wrapText(dialogText, textBreaks, lineBreaks, dialogLines);
                dialogLineEnd = lineBreaks[0];
                dialogOffset = 0;
                dialogStep = 1;
                audioRenderer.setTile(12, 1);
                // dialogActive is set only for these two j values, and only while currentAction
                // equals stateIds[11].
                if(currentAction == stateIds[11] && (j == 16018 || j == 16019))
                    dialogActive = true;
            }
            setState(1);
            return;

        case 112: // 'p'
            // Writes saveData[l] from source j, using the same source codes as command 104. Each
            // value is stored as its low 8 bits.
            if(j < 2) {
                new StringBuffer().append("Set false/true RMS Value  = ").append(j);
                saveData[l] = (byte)j;
            } else
            if(j == 2) {
                new StringBuffer().append("Set variable RMS").append(l).append("Value  = ").append(k);
                saveData[l] = (byte)k;
            } else
            if(j == 3) {
                if(conditionResult) {
                    saveData[l] = 1;
                } else {
                    saveData[l] = 0;
                }
            } else
            if(j == 4) {
                new StringBuffer().append("Set RMS data RMS Value = ").append(saveData[k]);
                saveData[l] = saveData[k];
            } else
            if(j == 5) {
                new StringBuffer().append("Set RMS data temp value = ").append(((int[]) (null))[k]);
                saveData[l] = (byte)((int[]) (null))[k];
            }
            // Writing slot 19 can raise saveData[9] to the stored value's menu index, but only
            // when that index is higher than the saved one and below 11. The game is then saved.
            if(l == 19 && indexOfMenuId(saveData[l]) > saveData[9] && indexOfMenuId(saveData[l]) < 11) {
                saveData[9] = (byte)indexOfMenuId(saveData[l]);
                saveGameData();
                return;
            }
            break;

        case 113: // 'q'
            // Centres the camera on actor j. The scroll target is the actor's position minus half
            // the screen size.
            if(Actor.findById(j) == null)
                return;
            if((actor2 = Actor.findById(j)) != null) {
                int j1 = GameCanvas.fromFixed(actor2.x);
                int j3 = GameCanvas.fromFixed(actor2.y);
                TileLayer.setScroll(1, j1 - screenWidth / 2, j3 - screenHeight / 2);
                // The scroll is read back from the layer rather than reusing the computed target,
                // so the camera matches what the layer holds. Camera coordinates are the scroll in
                // pixels shifted left by 8.
                int scrollX = TileLayer.layerState[1][12];
                camera.x = scrollX << 8;
                int scrollY = TileLayer.getScrollY(1);
                camera.y = scrollY << 8;
                focusObject = null;
                return;
            }
            break;

        case 114: // 'r'
            new StringBuffer().append("Load next level called ").append(j);
            new StringBuffer().append(" GetLevelIndex(param2) : ").append(indexOfMenuId(j)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(saveData[9]).append(" gameMissionMode : ").append(missionMode);
            // Progress is saved only outside mission mode, and only when j's menu index is either
            // a new highest index below 11 or exactly 13. Index 13 saves the lives count without
            // raising saveData[9].
            if((indexOfMenuId(j) > saveData[9] && indexOfMenuId(j) < 11 || indexOfMenuId(j) == 13) && !missionMode) {
                if(indexOfMenuId(j) != 13)
                    saveData[9] = (byte)indexOfMenuId(j);
                saveData[36] = (byte)Actor.lives;
                new StringBuffer().append("TRACE SET SPIDEY LIVES ").append(Actor.lives);
                new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(saveData[9]);
                saveGameData();
            }
            new StringBuffer().append("tutorial from extras: ").append(tutorialFromExtras).append("  cActor.fromExtras: ").append(Actor.fromExtras);
            // When currentAction equals stateIds[15], a lower non-zero time by a living player
            // becomes the new best time. The command is then turned into a continue (k = 1) of the
            // same action, taking the extras path.
            if(currentAction == stateIds[15]) {
                if((bestTime == 0 || Actor.levelTime < bestTime) && player.health > 0) {
                    bestTime = Actor.levelTime;
                    saveGameData();
                }
                k = 1;
                j = currentAction;
                Actor.fromExtras = true;
            }
            // Target 51 sends the flow to screen 27, marks the ending as reached and saves.
            if(j == 51) {
                nextScreen = 27;
                nextMenuType = 2;
                changeScreen(4);
                endingReached = 1;
                saveGameData();
                return;
            }
            // Plays on to level j when j is not 50, not in mission mode and not a tutorial started
            // from extras; the fromExtras flag forces this path either way. k chooses how: -1 and
            // 1 both change to screen 19 and differ only in continueFlag, 0 changes to screen 4,
            // and any other k does nothing.
            if(j != 50 && !missionMode && !tutorialFromExtras || Actor.fromExtras) {
                if(k == -1) {
                    currentAction = j;
                    nextScreen = 14;
                    nextMenuType = 3;
                    changeScreen(19);
                    continueFlag = false;
                    return;
                }
                if(k == 1) {
                    continueFlag = true;
                    currentAction = j;
                    nextScreen = 14;
                    nextMenuType = 3;
                    changeScreen(19);
                    return;
                }
                if(k == 0) {
                    currentAction = j;
                    nextScreen = 14;
                    nextMenuType = 3;
                    changeScreen(4);
                    return;
                }
                break;
            }
            // Every other case returns to the menu. A mission that did not fail is stored as
            // savedMission before the menu screen is set up.
            tutorialFromExtras = false;
            if(missionMode && !Actor.missionFailed) {
                savedMission = currentMission;
                saveGameData();
            }
            levelStats[0] = 0;
            nextMenuType = 2;
            nextScreen = 6;
            changeScreen(4);
            menuLayer.setTile(10, 1);
            // nextScreen is reassigned after changeScreen(4). It ends as 27 when stateIds[11] is
            // the current action and the game is complete, and as 6 otherwise.
            if(currentAction == stateIds[11] && Progress.isGameComplete()) {
                nextScreen = 27;
                endingReached = 1;
                saveGameData();
                return;
            }
            nextScreen = 6;
            return;

        case 116: // 't'
            // j indexes soundTable, so it must lie within that table's bounds.
            playSoundEffect(soundTable[j], false);
            return;

        case 118: // 'v'
            // Attaches dialog text to actor k as command 111 does, but without changing the dialog
            // flags or the state.
            if(Actor.findById(k) == null)
                return;
            actor2 = Actor.findById(k);
            actor2.dialogId = 400 + j % 1000;
            actor2.dialogMode = l;
            return;

        case 119: // 'w'
            if(j < 2) {
                new StringBuffer().append("Set false/true TEMP Value  = ").append(j);
                ((int[]) (null))[l] = (byte)j;
                return;
            }
            if(j == 2) {
                new StringBuffer().append("Set variable TEMP").append(l).append("Value  = ").append(k);
                ((int[]) (null))[l] = (byte)k;
                return;
            }
            if(j == 3) {
                if(conditionResult) {
                    ((int[]) (null))[l] = 1;
                    return;
                }
                ((int[]) (null))[l] = 0;
                return;
            }
            if(j == 4) {
                new StringBuffer().append("Set TEMP data TEMP Value = ").append(((int[]) (null))[k]);
                ((int[]) (null))[l] = (byte)((int[]) (null))[k];
                return;
            }
            if(j == 5) {
                new StringBuffer().append("Set TEMP data temp value = ").append(((int[]) (null))[k]);
                ((int[]) (null))[l] = (byte)((int[]) (null))[k];
                return;
            }
            break;

        case 120: // 'x'
            // Tears down the current battlezone. If its params[0] holds a cinematic id (neither -1
            // nor 0xffff), that cinematic starts first, using params[1] as the command 100 form
            // code.
            new StringBuffer().append("Remove battlezone ").append(battlezoneId);
            actor2 = Actor.findOfType(battlezoneId, 4);
            if(actor2 != null) {
                if(actor2.params[0] != -1 && actor2.params[0] != 0xffff)
                    executeCommand(100, actor2.params[1], actor2.params[0], -1, -1);
                actor2.remove();
            }
            // Cleared on every call, even when no battlezone actor was found.
            battlezoneId = -1;
            Actor.activeBattlezone = 0;
            return;

        case 121: // 'y'
            new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(j);
            new StringBuffer().append("CALLING TRANSITION EFFECT ").append(k);
            // j selects the direction: 0 is in, 1 is out, and 2 is in/out, which repeats l times.
            // k selects the preset. Preset 0 and preset 8 leave effectDuration at its previous
            // value, and preset 0 also leaves effectTimer unchanged.
            switch(j) {
            case 0: // '\0'
                switch(k) {
                case 0: // '\0'
                    effectType = 0;
                    return;

                case 1: // '\001'
                    effectType = 3;
                    effectTimer = 10;
                    effectDuration = 10;
                    return;

                case 2: // '\002'
                    effectType = 5;
                    effectTimer = 4;
                    effectDuration = 4;
                    return;

                case 3: // '\003'
                    effectType = 9;
                    effectTimer = 5;
                    effectDuration = 5;
                    return;

                case 4: // '\004'
                    effectType = 5;
                    effectTimer = 5;
                    effectDuration = 5;
                    return;

                case 5: // '\005'
                    effectType = 15;
                    effectTimer = 4;
                    effectDuration = 5;
                    return;

                case 6: // '\006'
                    effectType = 17;
                    effectTimer = 4;
                    effectDuration = 5;
                    return;

                case 7: // '\007'
                    effectType = 19;
                    effectTimer = 4;
                    effectDuration = 5;
                    return;

                case 8: // '\b'
                    effectType = 21;
                    effectTimer = 4;
                    return;

                case 9: // '\t'
                    effectType = 23;
                    effectTimer = 6;
                    effectDuration = 6;
                    return;

                default:
                    new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ").append(l);
                    return;
                }

            case 1: // '\001'
                switch(k) {
                case 0: // '\0'
                    effectType = 1;
                    return;

                case 1: // '\001'
                    effectType = 4;
                    effectTimer = 10;
                    effectDuration = 10;
                    return;

                case 2: // '\002'
                    effectType = 6;
                    effectTimer = 4;
                    effectDuration = 4;
                    return;

                case 3: // '\003'
                    effectType = 10;
                    effectTimer = 5;
                    effectDuration = 5;
                    return;

                case 4: // '\004'
                    effectType = 13;
                    effectTimer = 5;
                    effectDuration = 5;
                    return;

                case 5: // '\005'
                    effectType = 16;
                    effectTimer = 4;
                    effectDuration = 5;
                    return;

                case 6: // '\006'
                    effectType = 18;
                    effectTimer = 4;
                    effectDuration = 5;
                    return;

                case 7: // '\007'
                    effectType = 20;
                    effectTimer = 4;
                    effectDuration = 5;
                    return;

                case 8: // '\b'
                    effectType = 22;
                    effectTimer = 4;
                    return;

                case 9: // '\t'
                    effectType = 24;
                    effectTimer = 6;
                    effectDuration = 6;
                    return;

                default:
                    new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ").append(l);
                    return;
                }

            case 2: // '\002'
                effectType = 11;
                effectTimer = 10;
                effectDuration = 10;
                effectRepeat = l;
                return;

            default:
                new StringBuffer().append("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ").append(j);
                return;
            }

        case 122: // 'z'
            // Spawns type j at k, l shifted into fixed point. For example, k == 10 becomes 2560.
            Actor.spawnAt(j, k << 8, l << 8);
            return;

        case 123: // '{'
            // Plays sound 15 and queues event j for Actor to pick up.
            playSoundEffect(15, false);
            Actor.pendingEvent = j;
            return;

        case 124: // '|'
            if(Actor.findById(j) == null)
                return;
            Actor.findById(j).setState(1);
            return;

        case 125: // '}'
            new StringBuffer().append("Setting ground, ").append(j).append(" ").append(k);
            // Moves actor j onto ground actor k, shifting it by the difference between the new
            // ground top and the old one. An actor with groundId 0 uses the new ground as its old
            // one, so the shift is 0.
            if(Actor.findById(j) != null && Actor.findById(k) != null) {
                Actor actor3 = Actor.findById(j);
                Actor actor4 = Actor.findById(k);
                Actor groundChild;
                if(actor3.groundId == 0)
                    groundChild = actor4;
                else
                    groundChild = Actor.findById(actor3.groundId);
                // For example, an old ground top of 300 and a new top of 400 give l1 == 100. With
                // y at 320, k3 is 20, newY is 420 and height is 100.
                int l1 = actor4.bounds[1] - groundChild.bounds[1];
                int k3 = actor3.y - groundChild.bounds[1];
                int newY = actor4.bounds[1] + k3;
                int height = newY - actor3.y;
                actor3.groundId = actor4.id;
                // For type 5 with sprite 84, a negative height is added to the elevation and a
                // non-negative height replaces it. Actor.linked is raised by height as well.
                if(actor3.type == 5 && actor3.spriteId == 84) {
                    new StringBuffer().append(actor4.id).append(" Set Y = ").append(GameCanvas.fromFixed(newY)).append(" Height = ").append(GameCanvas.fromFixed(height));
                    actor3.y += l1;
                    if(height < 0)
                        actor3.elevation += height;
                    else
                        actor3.elevation = height;
                } else {
                    actor3.y += l1;
                    actor3.elevation += l1;
                }
                if(actor3.type == 5 && actor3.spriteId == 84)
                    Actor.linked.elevation += height;
                new StringBuffer().append("Y = ").append(GameCanvas.fromFixed(actor3.y)).append("  Min : ").append(GameCanvas.fromFixed(actor4.params[1])).append("  max: ").append(GameCanvas.fromFixed(actor4.params[2]));
                // A bound of 0 in params[1] or params[2] means no limit. Otherwise y is clamped
                // into the min/max range after the shift.
                if(actor4.params[1] != 0 && actor3.y < actor4.params[1]) {
                    new StringBuffer().append("Spidermans Y is too low! (Y = ").append(actor3.y).append("   Min : ").append(actor4.params[1]);
                    actor3.y = actor4.params[1];
                }
                if(actor4.params[2] != 0 && actor3.y > actor4.params[2]) {
                    new StringBuffer().append("Spidermans Y is too high! (Y = ").append(actor3.y).append("   Max : ").append(actor4.params[2]);
                    actor3.y = actor4.params[2];
                }
                Actor.currentGround = actor4;
                return;
            }
            return;

        case 126: // '~'
            actor2 = Actor.findById(j);
            if(actor2.type == 4) {
                // Sets params[13] only when the actor has type 4. Other types are left untouched.
                actor2.params[13] = k;
                return;
            }
            break;

        case 127: // '\177'
            // Shows overlay j and locks the player. Only j from 0 to 9 is accepted. k == 1 shifts
            // the tile by 21, so j == 3 shows tile 24, and it also sets a 250 delay.
            if(j >= 0 && j <= 9) {
                overlayActive = true;
                overlayChoice = false;
                activeIndex = j;
                bossSprite.setTile((k == 1 ? 21 : 0) + j, -1);
                player.locked = true;
                if(k == 1) {
                    overlayDelay = 250;
                    return;
                }
                overlayDelay = 0;
                return;
            }
            return;

        case 128: // '\200'
            // Closes the overlay and unlocks the player, ending a mode 2 cinematic first.
            // Cinematic j then starts if overlayChoice was set, otherwise cinematic k starts, and
            // the choice is reset.
            player.locked = false;
            overlayActive = false;
            if(cinematicMode == 2) {
                endCinematic();
                resetPendingFlag();
            }
            if(overlayChoice) {
                executeCommand(100, 0, j, -1, -1);
                overlayChoice = false;
            } else {
                executeCommand(100, 0, k, -1, -1);
            }
            holdTimer = 1500;
            return;

        case 129: // '\201'
            new StringBuffer().append("Setting ground, ").append(j);
            if(Actor.findById(j) == null)
                return;
            Actor actor5 = Actor.findById(j);
            // Makes actor j the player's ground, with elevation 0.
            player.elevation = 0;
            Actor.currentGround = actor5;
            player.groundId = actor5.id;
            return;

        case 130: // '\202'
            altPhysics = !altPhysics;
            // Elevation is folded out of y before refreshPhysics, so the switch does not carry the
            // old ground offset into the other physics mode.
            player.y -= player.elevation;
            player.refreshPhysics();
            Actor.physicsDelay = 2;
            if(isSpecialLevelA()) {
                // On special level A, a switch restarts the boss timer from 90000 with nothing
                // elapsed.
                bossTimer = 90000L;
                bossTimerElapsed = 0L;
                return;
            }
            break;

        case 131: // '\203'
            specialMove = !specialMove;
            // Toggling on starts animation 101. Toggling off drops the player to elevation 0 and
            // state 0.
            if(specialMove) {
                player.setAnimation(101);
                return;
            }
            player.elevation = 0;
            player.setState(0);
            return;

        case 132: // '\204'
            attachToggle = !attachToggle;
            // k == 1 always detaches, whatever the toggle produced.
            if(k == 1)
                attachToggle = false;
            if(attachToggle) {
                attachedTarget = Actor.findById(j);
                return;
            }
            attachedTarget = null;
            return;

        case 133: // '\205'
            // Every toggle resets timerReset to 3000. Turning chase mode off restores the scroll.
            timerReset = 3000;
            chaseMode = !chaseMode;
            if(!chaseMode) {
                Actor.restoreScroll();
                return;
            }
            break;

        case 134: // '\206'
            overlayAlpha = j;
            overlayColor = k;
            overlayTime = l;
            // Values above 255 are clamped to 255. Colour and time are stored exactly as given.
            if(overlayAlpha > 255) {
                overlayAlpha = 255;
                return;
            }
            break;

        case 135: // '\207'
            jumpTarget = Actor.findById(j);
            // State 5 is entered only if target actor j exists.
            if(jumpTarget != null) {
                setState(5);
                return;
            }
            return;

        case 136: // '\210'
            startShake();
            return;

        case 137: // '\211'
            // Damages the player by j after clearing motion and input.
            player.resetMotion();
            player.resetInput();
            // Damage that would reach the current health is capped at health - 1 and marks dying.
            // For example, health 5 with j == 9 gives 4. Unless k == 1, the current position and
            // ground become the respawn point.
            if(j >= player.health) {
                j = player.health - 1;
                Actor.dying = true;
                if(k != 1) {
                    Actor.respawnX = player.x;
                    Actor.respawnY = player.y;
                    Actor.respawnGround = Actor.currentGround;
                }
            }
            // k picks a variant: 2 flags instant death, 4 uses hurt with zero knockback, and 1
            // plays animation 102 for 200. The flash timer is always set.
            if(k == 2)
                Actor.instantDeath = true;
            if(k == 4)
                player.hurt(j, 0, 0, true);
            else
                player.damage(j);
            if(k == 1) {
                player.setAnimation(102);
                player.actionTimer = 200;
            }
            player.flashTimer = 500;
            return;

        case 138: // '\212'
            // Adds a popup with parameters j, k and l, anchored 10 from the left edge and 10 above
            // the bottom of the canvas.
            Actor.addPopup(j, k, l, 10, GameCanvas.canvasHeight - 10);
            return;

        case 139: // '\213'
            // j == 0 enables the right limit and j == 1 disables it. Repeating the current state
            // returns early, keeping rightX. Any other j keeps the flag but still recomputes
            // rightX.
            if(j == 0 && rightLimitActive || !rightLimitActive && j == 1)
                return;
            if(j == 0)
                rightLimitActive = true;
            else
            if(j == 1) {
                rightLimitActive = false;
                new StringBuffer().append("Setting rightX : ").append(GameCanvas.fromFixed(rightX)).append("  spideyX = ").append(GameCanvas.fromFixed(player.x));
            }
            rightXStep = 0;
            // The layer value is shifted by 4 and then by 8 into fixed point. For example, 20
            // gives 320 and then 81920.
            rightX = (TileLayer.layerState[1][2] << 4) << 8;
            return;

        case 140: // '\214'
            // j == 1 locks the camera. Any other value restores Actor's camera. Both timers are
            // set to 3000 in every case.
            timerReset = 3000;
            cameraSpeed = 3000;
            cameraLock = j == 1;
            if(!cameraLock) {
                Actor.restoreCamera();
                return;
            }
            break;

        case 141: // '\215'
            if(j == 1) {
                // Shows the banner when j == 1. Any other value hides it.
                bannerVisible = true;
                return;
            }
            bannerVisible = false;
            return;

        case 142: // '\216'
            actor2 = Actor.findById(j);
            if(actor2 != null) {
                new StringBuffer().append("removing ").append(actor2);
                // Marks actor j with type -1 instead of calling remove(), unlike commands 120 and
                // 158.
                actor2.type = -1;
                return;
            }
            new StringBuffer().append("Enemy : ").append(j).append(" does not exist. But..at least the game didnt crash, right?");
            return;

        case 143: // '\217'
            player.elevation = 0;
            return;

        case 144: // '\220'
            scriptTriggered = true;
            return;

        case 145: // '\221'
            // j == 0 releases both the camera lock and chase mode. Any other value only sets
            // timerReset.
            if(j == 0) {
                cameraLock = false;
                chaseMode = false;
                return;
            }
            timerReset = j;
            return;

        case 146: // '\222'
            return;

        case 147: // '\223'
            // Unlocks the comic achievement at 15 or more comics, and the perfect one when damage,
            // death and retry counts are all zero. Each is skipped if its bit is already set in
            // achievementMask.
            if((achievementMask & 1 << comicAchievement) == 0 && countComics() >= 15)
                unlockAchievement(comicAchievement, comicAchievement, findFreeSlot());
            if(damageCount == 0 && deathCount == 0 && retryCount == 0 && (achievementMask & 1 << perfectAchievement) == 0) {
                unlockAchievement(perfectAchievement, perfectAchievement, findFreeSlot());
                return;
            }
            break;

        case 148: // '\224'
            new StringBuffer().append("Disable/enable ground: param2: ").append(j).append(" pram3:").append(k);
            actor2 = Actor.findById(j);
            // Only a type 19 marker is changed: k == 0 disables it and any other k enables it.
            if(actor2 != null && actor2.type == 19) {
                new StringBuffer().append("ground : ").append(actor2.id).append(" disabled? ").append(k == 0);
                actor2.disabled = k == 0;
                return;
            }
            new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(j).append(" is null or not a ground marker object");
            return;

        case 149: // '\225'
            // Copies the tick rate into frameDelay, falling back to 60 when it lies outside 40 to
            // 80. It then posts event -11 and enters state 6.
            Actor.frameDelay = GameCanvas.tickRate;
            if(Actor.frameDelay < 40 || Actor.frameDelay > 80)
                Actor.frameDelay = 60;
            Actor.postEvent(new int[] {
                -11, 0, 0, 0
            });
            setState(6);
            return;

        case 150: // '\226'
            // Alias for command 114 with the same j and k. The remaining slots are passed as -1.
            executeCommand(114, j, k, -1, -1);
            return;

        case 151: // '\227'
            actor2 = Actor.findById(j);
            // Activates actor j only when its type is 8.
            if(actor2 != null && actor2.type == 8) {
                actor2.activate();
                return;
            }
            return;

        case 152: // '\230'
            // Increments the level, then unlocks the level achievement in a free slot.
            Actor.level++;
            new StringBuffer().append("Level = ").append(Actor.level);
            unlockAchievement(levelAchievement, 0, findFreeSlot());
            return;

        case 153: // '\231'
            // Stores j in storedParam.
            storedParam = j;
            return;

        case 154: // '\232'
            player.energy = j;
            return;

        case 155: // '\233'
            // k == 0 hides the shadow of actor j, and any other value shows it.
            if((actor2 = Actor.findById(j)) != null) {
                actor2.hideShadow = k == 0;
                new StringBuffer().append("Hide Shadow = ").append(actor2.hideShadow);
                return;
            }
            break;

        case 156: // '\234'
            actor2 = Actor.findById(j);
            // Sends actor j into state 125, but only if it is a living type 31 actor.
            if(actor2 != null && actor2.type == 31 && actor2.health > 0) {
                new StringBuffer().append("Setting ").append(j).append(" to leave");
                actor2.setState(125);
                return;
            }
            new StringBuffer().append("Object ").append(j).append(" is null or not a drone!");
            return;

        case 157: // '\235'
            // j == 1 enables force mode with value k. Any other value disables it.
            if(j == 1) {
                Actor.forceMode = true;
                Actor.forcedValue = k;
                return;
            }
            Actor.forceMode = false;
            return;

        case 158: // '\236'
            // Removes battlezone j directly. Unlike command 120, it leaves battlezoneId,
            // activeBattlezone and the battlezone's cinematic untouched.
            if(Actor.findOfType(j, 4) != null) {
                Actor.findOfType(j, 4).remove();
                return;
            }
            new StringBuffer().append(j).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
            return;

        default:
            break;
        }
    }
}
