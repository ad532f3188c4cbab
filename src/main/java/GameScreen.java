/*
 * Keeps the game screen's state in static fields, so every GameScreen instance and any class
 * reading the public ones sees the same values; only the bar colors, scroll positions, dirtyFlag,
 * hitIndex and scene belong to a single instance. The static initializer fills the lookup tables,
 * sets counters and flags to their starting values, and derives a chain of section offsets from
 * the lengths of three threshold tables. shutdown stops audio and then raises
 * BaseCanvas.shutdownRequested. setSelection hands a value over by writing nextLevel and raising
 * levelChangePending.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements ScreenConstants,
        GameConstants, MenuConstants {
    private static int difficulty;
    public static int stage;
    private static int nextLevel;
    private static boolean levelChangePending;
    private static boolean active;
    private static int blinkTick;
    private static int stageElapsed;
    private static int loadPhase;
    private static int loadProgress;
    private static int loadStepLimit;
    public static int cinematicType;
    public static int cinematicState;
    private static boolean loadRequested;
    private static boolean loadFinished;
    private static boolean hidden;
    private static boolean fullscreenMode;
    private static String statusText = "";
    /**
     * Two rows of eleven entries, the same count as commandOrder, levelTextRanges,
     * levelDescriptionOffsets, levelNameIds and savedMenuCursors, so any column index valid for one
     * of these is valid for all of them.
     */
    private static int[][] levelOrigins = {{11, 0, 116, 247, 1, 0, 0, 462, 70, 176, 1265},
            {319, 350, 48, 550, 1168, 117, 0, 310, 26, 100, 222}};
    private static int leftMessageId = -1;
    private static int rightMessageId = -1;
    private static boolean drawFlag = false;
    /**
     * Eleven counters, one for each position of the eleven-entry order tables below, all starting
     * at zero.
     */
    private static int[] savedMenuCursors = new int[11];
    private static int[] itemCodes = new int[MAX_MENU_ITEMS];
    private static int currentMenu;
    private static int cursor;
    private static int cursorRow;
    private static int menuItemCount;
    private static int visibleRows;
    private static int bonusTimer;
    private static int bonusTimer2;
    private static int labelScrollLimit = 0;
    private static int labelScroll = 0;
    private static boolean dialogSpeedUp = true;
    private static int dialogTimer = 0;
    private static String[] dialogLines = null;
    private static int[] iconIds = {77, 33, 45, 333, 49, 38, 39, 41, 43};

    /**
     * A permutation of 0 to 10 with each value appearing once: 0 and 7 to 10 stay at their own
     * positions, and only 1 to 6 are reordered.
     */
    public static final int[] commandOrder = {
        0, 2, 1, 6, 3, 5, 4, 7, 8, 9, 10
    };

    /**
     * Each entry is 130 plus the levelDescriptionOffsets entry at the same index, so index 3 gives
     * 130 + 7 = 137, and index 9 gives 130 + 16 = 146.
     */
    private static int[] levelNameIds = {130, 132, 131, 137, 134, 136, 135, 142, 143, 146, 144};

    /**
     * Each entry is two more than the levelDescriptionOffsets entry at the same index, for example
     * 9 against 7 at index 3. The two tables stay in step only if both are edited together.
     */
    private static int[] levelTextRanges = {2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};

    private static int[] levelDescriptionOffsets = {0, 2, 1, 7, 4, 6, 5, 12, 13, 16, 14};

    private static int[] fadeValues = {78, 14, 39, 31, 43};

    /**
     * Null at declaration. It gets its two entries in the static initializer, like the other id
     * and frame tables up to languageIds.
     */
    private static int[] enemyIds;

    private static int[] itemIds;

    private static int[] bossIds;
    private static int[] comicIds;
    private static int[] keyBuffer;

    private static int[] jumpFrames;

    private static int[] dieFrames;

    /**
     * Twenty-eight consecutive values from 218 to 245. flyFrames continues the run from 246 to
     * 273, so the two tables have equal length and flyFrames[i] equals unlockEntryIds[i] + 28.
     */
    public static final int[] unlockEntryIds = {
        218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245,};

    private static int[] flyFrames;

    private static int[] languageIds;
    private static boolean animating;
    private static boolean exitFlag;

    private static int menuState;
    private static int eventId;
    private static String currentText;
    private static int answerIndex;
    private static boolean bossAvailable;

    private static int panelHeight;
    private static int panelOffset;
    private static boolean gameOverFlag;
    private static int cinematicTotal;

    private static short[] cinematicIds;

    private static byte[] tracksPerCinematic;
    private static int trackCount;
    private static short[] trackOffsets;

    private static byte[] scriptData;
    private static boolean[] cinematicActive;
    private static int[] frameCounters;

    private static byte[] trackKinds;
    private static byte[] trackFlags;

    private static int[] lastRecordPos;

    private static int[] nextRecordPos;
    private static int[] trackEnd;
    private static int[] trackStepX;
    private static int[] trackStepY;
    private static Entity[] objects;
    private static Entity[] cinematicObjects;
    private static int cinematicTrackCount;
    private static int cinematicFirstTrack;
    private static boolean backgroundMode;
    private static int skipCinematicId;

    private static Entity cameraTarget;
    private static Entity bossSprite;
    static int flashTimer;
    /**
     * Instance fields, unlike most of the state here, so each GameScreen keeps its own pair of bar
     * colors.
     */
    private int barFillColor;
    private int barEdgeColor;
    private static int dialogMode;

    private static int lastFacing;
    private static int cameraX;
    static int cameraHoldTimer;
    private static boolean cameraLocked;
    static boolean cameraEnabled;

    private static int cameraRow;
    private static int midIndex;
    private static int bottomIndex;
    private static int[] killThresholds;
    private static int[] comboThresholds;
    private static int[] bottomWidths;

    private static int achievementSentinelA;

    private static int achievementSentinelB;
    private static int offsetCount;

    private static int comboBase;

    private static int achievementSentinelC;

    private static int flagBit0;
    private static int flagBit1;
    private static int flagBit2;
    private static int pendingAchievement;
    public static int jumpHeight;

    private static int scoreAchievementBase;
    private static int comicBase;

    public static int totalSlots;

    private static String[] menuTitles;
    private static String[] menuHints;
    private static int[] slotIds;
    private static int[] slotValues;
    private static int[] slotTimers;
    private static int[] slotH;
    private static int[] slotCurrentY;
    private static int[] slotTargetY;
    private static int[] slotCounts;

    private static int[] slotBaseY;
    private static int[] slotEndY;
    private static int[] slotFinalY;
    private static boolean bonusReady;
    private static int bonusIndex;

    private static int[] hpTable;
    public static boolean debugMode;
    private static int helpIndex;

    private static int[] ammoTable;
    private static int ammoIndex;
    private static int[] cheatCodeA;
    private static int cheatIndexB;

    private static int[] cheatCodeB;
    private static int cheatIndexC;

    private static int[] armorTable;
    private static int armorIndex;

    private static int[] confirmCode;
    private static int scrollOffset;
    /**
     * Per-instance scroll positions that start at 0 for every new GameScreen, while scrollOffset
     * above is shared by all instances.
     */
    private int levelHintScroll = 0;

    private int scrollPosA = 0;
    private int scrollPosB = 0;
    private int pageTextScroll = 0;

    private static int uniqueCheckpoint;

    private boolean dirtyFlag = false;
    private static int pageIndex;
    private static boolean flagI;
    private static boolean flagJ;
    private static boolean battleMode;
    public static boolean hasBonus;
    private static boolean canSkip;
    private static byte bubbleLock;
    private int hitIndex = 0;

    public static boolean autoPlay;

    private static String cameraLabel;
    private static int halfViewWidth;
    private static int halfViewHeight;
    public static int battleZoneId;

    public static int dropIndex;
    private static boolean firstEntry;
    public static int overlayPhase;
    private static boolean forceSwap;
    public static boolean cheatMode;

    public static int blinkCounter;
    private static boolean stageCleared;
    private static boolean blinkOn;
    private static boolean blinkPending;

    private static int blinkTimer;
    private static boolean loadingFlag;
    public static boolean isNight;

    private static int cinematicTimer;
    private static int cinematicStep;
    private static int cinematicLimit;

    private static int[] insetRect;

    private static Image[] images;
    public static Sprite[] sprites;
    private static Sprite currentLevel;
    private static byte[] tileFlags;
    private static Layer menuCursor;

    private static Layer effectTimeline;
    public static Layer arrowSprite;
    private static Layer bubbleCursor;
    private static Layer bottomScreen;

    public static Layer animator;
    public static boolean levelComplete;
    public static boolean invertedControls;
    public static boolean bossDefeated;
    public static boolean groundHidden;
    public static boolean lockedFlag;
    public static boolean cinematicLock;
    public static Entity attachedActor;
    private static int bestScore;
    private static int elapsedMs;

    private static int maxHealth;
    public static int score;
    public static int attributeA;
    public static int attributeB;
    public static int attributeC;
    private static int gridIndex;

    public static Entity[] entities;

    private static boolean finished;

    public static String spriteText;

    public static int textHeight;

    private static int cursorStepState;
    private static int speakerId;
    private static int animFrameC;
    private static int animFrameD;
    public static int targetValue;
    public static int stepDivisor;
    public static int maxStep;
    public static int unlockMask;
    private static int achievementBits;
    private static int cooldown2;

    private static int savedScore;
    private static int savedAttributeA;
    private static int savedAttributeB;
    private static int savedAttributeC;
    private static boolean confirmed;
    public static Entity currentEvent;
    public static Entity enemy;
    private static boolean levelLoading;
    private static boolean flagV;

    private static String[] levelPackPaths;

    private static String[] characterPackPaths;

    private static int[] actionMap;
    private static int[] cinematicIdList;
    private static int[] levelBackgroundIds;
    private static int[] levelSoundIds;
    private static int regionIndex;
    public static int regionCount;
    private static int[][] regionTable;

    static short[][] frameTable;
    static boolean cancelled;
    static int rightBound;
    static int leftBound;

    private static boolean needsRedraw;
    private static int scrollOffsetX;

    public static int playMode;
    public static int previousPlayMode;
    private static boolean pauseRequested;
    public static boolean replayMode;
    private static boolean assetsReady;

    private static boolean allDoneFlag;
    public static int levelIndex;

    public static Entity cameraFocus;
    public static Entity player;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] saveData;
    private static boolean conditionResult;
    private static boolean conditionOrMode;

    private static int conditionValue1;

    private static int conditionValue2;

    private static Layer dialogBox;

    private static int dialogTopLine;
    private static int dialogTotalLines;

    public static String dialogText;
    private static short[] dialogGlyphs;
    public static short[] dialogWidths;
    public static int dialogPageLines;
    private static int messageDelay;

    static int bonusStars;
    static int pitchB;
    static short killCount;
    private static int effectType;
    private static int effectTimer;
    static long startTime;
    static long frameTime;
    static int frameCount;

    public static Layer dialog;
    public static int cinematicRegion;
    public static boolean cutsceneActive;
    public static boolean gameOver;

    private static Layer emitterMap;
    private static int animA;
    private static int pendingCursorStep;
    private Scene scene = null;

    private static int[] dirtyRows;
    private static int[][] levelTable;

    static {
        int[] ids = {19, 20};
        enemyIds = new int[]{377, 378};
        int[] ids1 = {6, 7};
        itemIds = new int[]{19, 20};
        bossIds = new int[]{14, 66};
        // Twelve even values. keyBuffer on the next line holds each one plus one at the same
        // index, for example 204 here and 205 there, so the two tables line up position by
        // position.
        comicIds = new int[]{184, 186, 188, 190, 192, 196, 198, 200, 204, 210, 212, 214};
        keyBuffer = new int[]{185, 187, 189, 191, 193, 197, 199, 201, 205, 211, 213, 215};
        jumpFrames = new int[]{379, 380, 381};
        dieFrames = new int[]{334, 46, 47};
        flyFrames = new int[]{246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273};
        languageIds = new int[]{0};
        animating = false;
        exitFlag = false;
        gameOverFlag = false;
        backgroundMode = false;
        dialogMode = 0;
        cameraLocked = false;
        int[] offsetsX = {0, -(ScreenConstants.width / 8) << 8, ScreenConstants.width / 8 << 8, 0, -(ScreenConstants.width / 8) << 8, ScreenConstants.width / 8 << 8, -(ScreenConstants.width / 3) << 8, -(ScreenConstants.width / 4) << 8, -(ScreenConstants.width / 4) << 8, ScreenConstants.width / 3 << 8, ScreenConstants.width / 4 << 8, ScreenConstants.width / 4 << 8};
        int[] offsetsY = {-(ScreenConstants.height / 3) << 8, -(ScreenConstants.height / 4) << 8, -(ScreenConstants.height / 4) << 8, ScreenConstants.height / 3 << 8, ScreenConstants.height / 4 << 8, ScreenConstants.height / 4 << 8, 0, -(ScreenConstants.height / 8) << 8, ScreenConstants.height / 8 << 8, 0, -(ScreenConstants.height / 8) << 8, ScreenConstants.height / 8 << 8};
        cameraEnabled = false;
        cameraRow = 0;
        midIndex = 0;
        bottomIndex = 1;
        // killThresholds, comboThresholds and bottomWidths each have two entries, and their
        // lengths feed the offset chain below. Lengthening killThresholds or comboThresholds moves
        // every later offset, and lengthening bottomWidths moves comicBase and totalSlots.
        killThresholds = new int[]{30, 60};
        comboThresholds = new int[]{7, 15};

        bottomWidths = new int[]{30, 60};
        achievementSentinelA = -5;
        achievementSentinelB = -1;
        offsetCount = 0;

        // consecutive start offsets of the sections in one combined index range
        totalSlots = comicBase = (scoreAchievementBase = (jumpHeight = (pendingAchievement = (flagBit2 = (flagBit1 = (flagBit0 = (achievementSentinelC = (comboBase = 0 + killThresholds.length) + comboThresholds.length) + 1) + 1) + 1) + 1) + 1) + 1) + bottomWidths.length;
        // The chain above evaluates innermost first: comboBase 2, achievementSentinelC 4, flagBit0
        // 5, flagBit1 6, flagBit2 7, pendingAchievement 8, jumpHeight 9, scoreAchievementBase 10,
        // then comicBase and totalSlots both 12. The menu and slot arrays below are fixed at five
        // entries each and do not follow totalSlots.
        menuTitles = new String[5];
        menuHints = new String[5];
        slotIds = new int[5];
        slotValues = new int[5];
        slotTimers = new int[5];
        slotH = new int[5];
        slotCurrentY = new int[5];
        slotTargetY = new int[5];
        slotCounts = new int[5];
        slotBaseY = new int[5];
        slotEndY = new int[5];
        slotFinalY = new int[5];
        bonusReady = false;
        bonusIndex = 0;
        hpTable = new int[]{8, 14, 13, 14, 9, 9};
        debugMode = false;
        helpIndex = 0;
        ammoTable = new int[]{12, 8, 10, 10, 8};
        ammoIndex = 0;
        // Each of the tables from hpTable to confirmCode holds five or six small values. Each is
        // followed by an index field that is reset here to 0, the first position of a table.
        cheatCodeA = new int[]{8, 9, 8, 14, 10, 14};
        cheatIndexB = 0;
        cheatCodeB = new int[]{13, 12, 15, 9, 13};
        cheatIndexC = 0;
        armorTable = new int[]{12, 12, 9, 10, 10, 14};
        armorIndex = 0;
        confirmCode = new int[]{8, 12, 12, 10, 8, 13};
        scrollOffset = 0;
        pageIndex = 0;
        bubbleLock = 0;

        battleZoneId = -1;
        dropIndex = 0;
        firstEntry = true;
        forceSwap = false;
        isNight = false;
        tileFlags = null;
        maxHealth = 50;
        targetValue = 0;
        stepDivisor = 1;
        maxStep = 1;
        unlockMask = 0;

        achievementBits = 0;
        cooldown2 = 0;
        currentEvent = null;
        enemy = null;
        levelLoading = false;

        int[] colorIds = {33, 34, 35};

        flagV = false;
        // Eleven resource paths numbered /21 to /31 in order. characterPackPaths on the next
        // statement continues downward with four more, /17 to /20.
        levelPackPaths = new String[]{"/21", "/22", "/23", "/24", "/25", "/26", "/27", "/28", "/29", "/30", "/31"};

        characterPackPaths = new String[]{"/17", "/18", "/19", "/20"};

        actionMap = new int[]{1, 2, 1, 1};

        // Contains every value from 0 to 36 exactly once: 0 to 3 first, then 11 to 30, then 4 to
        // 10, then 31 to 36.
        cinematicIdList = new int[]{0, 1, 2, 3, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 4, 5, 6, 7, 8, 9, 10, 31, 32, 33, 34, 35, 36};
        // Eighteen entries, all zero at start.
        levelBackgroundIds = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Twenty-six entries, mostly 1. Index 1, 3 and 13 hold 4, and index 16 holds 0.
        levelSoundIds = new int[]{1, 4, 1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        needsRedraw = false;
        pauseRequested = false;
        replayMode = false;
        assetsReady = false;
        allDoneFlag = false;
        levelIndex = 0;
        dialogText = null;
        // A fixed buffer of 100 entries, while dialogWidths stays null here until some code
        // assigns it.
        dialogGlyphs = new short[100];
        dialogWidths = null;
        pitchB = -50000;
        effectType = -1;
        effectTimer = 0;
        dialog = null;
        emitterMap = null;
        dirtyRows = null;
        // Two rows of five. The first row rises by 10 from 10 to 50, and the second falls by 30
        // from 360 to 240, so index i pairs 10 * (i + 1) with 360 - 30 * i; index 2 gives 30 and
        // 300.
        levelTable = new int[][]{{10, 20, 30, 40, 50}, {360, 330, 300, 270, 240}};
    }

    /**
     * Audio is stopped first, and the shutdown flag is raised only after that step has returned or
     * failed.
     */
    protected final void shutdown() {
        // Any exception thrown while stopping audio is caught and dropped, so a failing player
        // never prevents the flag below from being set.
        try {
            AudioPlayer.stop();
        } catch (Exception exception) {
        }
        BaseCanvas.shutdownRequested = true;
    }

    /**
     * Stores the value and marks it as pending.
     */
    public static void setSelection(int value) {
        // nextLevel is written before levelChangePending is raised. A second call simply
        // overwrites nextLevel and sets the flag again, so only the latest value is kept.
        nextLevel = value;
        levelChangePending = true;
    }
}
