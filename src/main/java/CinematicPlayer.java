/*
 * Keeps, in static fields of one canvas class, the shared state for level loading, cinematic track
 * playback, HUD slots, key-sequence input, camera focus and messages, plus the lookup tables that
 * tie levels to resource paths and cinematics. The static initializer runs once, before any other
 * use of the class, and fills those tables and sets every flag and counter whose start value
 * differs from Java's zero, false or null default. Because all of this state is static, every
 * instance and every caller reads and writes one shared copy. Only two behaviours are defined
 * here: releasing resources asks the sound layer to stop and then marks the canvas as released,
 * and requesting a state stores it and raises the stateChangePending flag for other code to act on.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

/**
 * The VIEW_WIDTH and VIEW_HEIGHT constants used by the static initializer come from
 * LayoutConstants.
 */
public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout, GameConstants {
	/**
	 * Stays null until assigned elsewhere; releaseResources calls SoundManager statically and
	 * never goes through this field.
	 */
	static SoundManager soundManager = null;
	private static int prevState;
	public static int curState;
	/**
	 * Written together with stateChangePending by requestState, so a new state and the
	 * stateChangePending flag always appear together.
	 */
	private static int nextState;
	private static boolean stateChangePending;
	private static boolean enterPending;
	public static int stateFrames;
	private static int elapsedTime;
	private static int loadPhase;
	private static int loadProgress;
	private static int loadStepCount;
	public static int loadingType;
	public static int targetState;
	private static boolean startPending;
	private static boolean loadFinished;
	private static boolean drawLoading;
	private static boolean clearOnPaint;
	/**
	 * Starts as a non-null String, so code that reads it before any assignment gets no
	 * NullPointerException.
	 */
	private static String statusText;
	/**
	 * Starts at -1 rather than 0, so a first real value of 0 still differs from the start value.
	 */
	private static int leftSoftKeyId;
	private static int rightSoftKeyId;
	private static boolean softKeysAnimated;
	/**
	 * Fixed capacities set once in the initializer: 11 entries here and 30 for menuItems, and
	 * nothing in this class resizes either array.
	 */
	private static int[] savedCursors;
	private static int[] menuItems;
	private static int menuStyle;
	private static int currentIndex;
	private static int menuScrollTop;
	private static int menuItemCount;
	private static int visibleRows;
	private static int menuRequest;
	private static int toggleSetting;
	private static int itemOverflow;
	private static int itemScroll;
	private static int[] mainMenuIds;
	/**
	 * Has 17 entries, and levelMenuIds has 17 in the same order, with each level menu entry
	 * equal to the levelIds entry at the same index plus 130, for example index 2 holds 1 and 131.
	 * Code that pairs the two arrays depends on this shared order.
	 */
	public static final int[] levelIds;
	private static int[] levelMenuIds;
	private static int[] pauseMenuIds;
	private static int[] bonusIndexes;
	private static int[] onOffMenuIds;
	private static int[] settingsMenuIds;
	private static int[] alternateOptions;
	private static int[] achievementNameIds;
	private static int[] achievementDescIds;
	private static int[] bonusDescIds;
	private static int[] bonusMenuIds;
	/**
	 * Has 28 entries running from 218 to 245, and comicDescIds has 28 running from 246 to 273,
	 * so the entry at any index i of comicDescIds is comicMenuIds[i] plus 28. Index 0 gives 218
	 * and 246.
	 */
	public static final int[] comicMenuIds;
	private static int[] comicDescIds;
	private static int[] languageIds;
	private static boolean popupOpen;
	private static boolean popupAnswered;
	private static int popupType;
	private static int popupTextId;
	private static String popupFullText;
	private static int popupChoice;
	private static boolean popupCancelable;
	private static int panelHeight;
	private static int savedSelection;
	private static int[] patternPixels;
	private static boolean finished;
	private static boolean autoAdvance;
	private static byte[] collisionMap;
	private static byte[] collisionMapBuffer;
	private static int cinematicCount;
	private static short[] cinematicIds;
	private static byte[] tracksPerCinematic;
	private static int trackCount;
	private static short[] trackDataOffsets;
	private static byte[] cinematicBytes;
	private static boolean[] trackActive;
	private static int[] trackTicks;
	private static byte[] trackKinds;
	private static byte[] trackFlags;
	private static int[] lastKeyPositions;
	private static int[] trackDataPositions;
	private static int[] trackEnd;
	private static int[] trackDx;
	private static int[] trackDy;
	private static Actor[] trackActors;
	private static Actor[] trackSprites;
	private static int currentTrackCount;
	private static int currentTrackStart;
	private static boolean cinematicSkippable;
	private static int skipCinematicId;
	private static Actor cameraSubject;
	private static Actor focusObject;
	static int qteSpriteTimer;
	static int spawnInterval;
	private static int cameraFacing;
	private static int lookAheadX;
	static int facingHoldTimer;
	private static boolean facingHeld;
	static boolean cameraFollowing;
	private static int tickCounter;
	private static int updateCounter;
	private static int stepSize;
	private static int[] killThresholds;
	private static int[] comboThresholds;
	private static int[] scoreThresholds;
	private static int counterThreshold;
	private static int rewardId5;
	private static int rewardId4;
	private static int rewardId3;
	private static int rewardId2;
	private static int rewardId1;
	private static int offsetNone;
	private static int comboBaseId;
	private static int firstSingleIndex;
	private static int secondSingleIndex;
	private static int thirdSingleIndex;
	private static int comicsAchievementId;
	private static int noUpgradeAchievementId;
	private static int maxHealthAchievementId;
	private static int maxEnergyAchievementId;
	public static int maxArmorAchievementId;
	private static int scoreBaseId;
	private static int achievementCount;
	public static int rewardBaseId;
	private static String[] hudLabels;
	private static String[] hudValues;
	private static int[] slotIds;
	private static int[] slotLevels;
	private static int[] slotTimers;
	private static int[] slotStates;
	private static int[] slotDrawX;
	private static int[] slotDrawY;
	private static int[] slotStartY;
	private static int[] slotHeights;
	private static int[] slotTargetY;
	private static int[] slotBaseY;
	private static boolean allLevelsUnlocked;
	private static int levelsCheatIndex;
	private static int[] levelsCheat;
	public static boolean cheatTriggered1;
	private static int cheatSeqIndex2;
	private static int[] cheatSeq2;
	private static int skipLevelCheatIndex;
	private static int[] skipLevelCheat;
	private static int armorCheatIndex;
	private static int[] armorCheat;
	private static int debugCheatIndex;
	private static int[] debugCheat;
	private static int comicsCheatIndex;
	private static int[] comicsCheat;
	private static int iconTimer;
	private static int cheatTimer;
	private static int cheatMessageTimer;
	private static boolean pauseShown;
	private static boolean bonusShown;
	private static boolean tipsFromMainMenu;
	public static boolean resultsShown;
	private static boolean menuOpen;
	private static byte igpVisited;
	private static boolean dialogActive;
	private static Image gradientDark;
	private static Image gradientLight;
	public static boolean afterPause;
	private static String infoText;
	private static int viewCenterX;
	private static int viewCenterY;
	public static int battlezoneId;
	public static int battlezoneStage;
	private static boolean letterboxEnabled;
	public static int battlezoneScore;
	private static boolean missionMode;
	public static boolean leftLimitOnly;
	public static int battlezoneTime;
	private static boolean textScrolling;
	private static boolean promptShown;
	private static boolean blinkPending;
	private static int blinkCountdown;
	private static boolean tutorialFromExtras;
	public static boolean cameraActive;
	private static int cinematicNesting;
	private static int cinematicStep;
	private static int comicCount;
	private static int[] viewBounds;
	private static Image[] backgroundImages;
	public static Sprite[] sprites;
	private static Sprite currentTileset;
	private static byte[] tilePhysics;
	private static TileLayer gameMenu;
	private static TileLayer timerIcon;
	public static TileLayer cursorActor;
	private static TileLayer bubbleMenu;
	private static TileLayer hudActor;
	private static TileLayer logoLayer;
	public static TileLayer detailPanel;
	public static TileLayer itemPanel;
	public static boolean exitRequested;
	public static boolean restartRequested;
	public static boolean menuRequested;
	public static boolean attachToggle;
	public static boolean chaseMode;
	public static boolean followCamera;
	public static boolean shakeCamera;
	private static int dropLane;
	public static Actor attachedTarget;
	private static int cameraTarget;
	private static int spawnCountdown;
	public static int bestScore;
	public static int bestTime;
	private static int actionLatch;
	public static int bonusPoints;
	public static int healthPoints;
	public static int energyPoints;
	public static int armorPoints;
	private static int selectedStat;
	public static Actor[] entityArray;
	private static boolean dimPending;
	public static String messageText;
	public static int textLineHeight;
	private static int menuLatch;
	private static int speakerId;
	private static int letterboxState;
	private static int letterboxHeight;
	public static int slotTargetX;
	public static int slotStepInterval;
	public static int slotMaxStep;
	public static int comicMask;
	private static int achievementMask;
	private static int achievementTimer;
	private static int savedBonusPoints;
	private static int savedHealthPoints;
	private static int savedEnergyPoints;
	private static int savedArmorPoints;
	private static boolean waitKeyRelease;
	public static Actor jumpTarget;
	public static Actor nearestTarget;
	private static boolean exclusiveDialog;
	private static boolean targetVisible;
	private static String[] levelFileNames;
	private static String[] mapFileNames;
	private static int[] mapCounts;
	private static int[] scriptSounds;
	private static int[] levelTilesets;
	private static int[] levelMusic;
	private static int[] levelPalettes;
	private static int[] levelPreviewFrames;
	private static int currentMusic;
	public static int levelVariant;
	static int[][] loadingScreens;
	static short[][] shortTable;
	private static TileLayer loadingArt;
	static boolean countdownActive;
	static int cameraRightX;
	static int cameraLeftX;
	private static boolean needsRedraw;
	private static int cinematicStepTime;
	public static int phase;
	public static int returnPhase;
	private static boolean restartMenuMusic;
	public static boolean levelComplete;
	private static boolean levelFailed;
	private static boolean allLoadedFlag;
	public static int currentLevel;
	public static Actor camera;
	public static Actor player;
	public static int screenWidth;
	public static int screenHeight;
	public static byte[] saveData;
	private static boolean conditionResult;
	private static boolean conditionOrMode;
	// Script temp values (source 5 of commands 104, 105, 112 and 119); they are not saved.
	private static int[] tempValues = new int[50];
	private static int conditionLeft;
	private static int conditionRight;
	private static TileLayer dialogBox;
	private static int dialogLine;
	private static int dialogLineCount;
	public static String dialogText;
	private static short[] pageLines;
	public static short[] textLines;
	public static int linesPerPage;
	private static int dialogStep;
	public static Actor[] entityList;
	static int bgScrollX;
	static int bgScrollY;
	static short killCount;
	private static int effectType;
	private static int effectTimer;
	private static int effectDuration;
	private static int effectRepeat;
	private static int[] effectBuffer;
	static long bossTimerMs;
	static long bossElapsedMs;
	static int timeLimit;
	private static int shakeAmplitude;
	private static int shakeSteps;
	public static TileLayer qteSprite;
	public static int qteKeyIndex;
	public static boolean qteActive;
	public static boolean qtePassed;
	private static TileLayer hintPanel;
	private static int qteHoldTimer;
	private static int iconItemScroll;
	private static int[] keyRemap;
	private static int hintLineHeight;
	private static int[][] rankThresholds;

	static {
		statusText = "";
		leftSoftKeyId = -1;
		rightSoftKeyId = -1;
		softKeysAnimated = false;
		savedCursors = new int[11];
		menuItems = new int[30];
		itemOverflow = 0;
		itemScroll = 0;
		mainMenuIds = new int[] { 77, 33, 45, 333, 49, 38, 39, 41, 43 };
		// Stored in a public final field, so the reference cannot change but any class can still
		// overwrite its entries.
		levelIds = new int[] { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
		levelMenuIds = new int[] { 130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148 };
		pauseMenuIds = new int[] { 78, 38, 39, 31, 43 };
		bonusIndexes = new int[] { 385, 386 };
		onOffMenuIds = new int[] { 19, 20 };
		settingsMenuIds = new int[] { 14, 68, 66 };
		alternateOptions = new int[] { 14, 68 };
		// Both arrays have 14 entries, and each achievementDescIds entry is the achievementNameIds
		// entry at the same index plus one. Both skip the same values after 200 and after 206, so
		// the two arrays stay aligned by index rather than by arithmetic.
		achievementNameIds = new int[] { 184, 186, 188, 190, 192, 194, 196, 198, 200, 204, 206, 210, 212, 214 };
		achievementDescIds = new int[] { 185, 187, 189, 191, 193, 195, 197, 199, 201, 205, 207, 211, 213, 215 };
		bonusDescIds = new int[] { 387, 388, 389, 390, 391, 392, 393, 394, 395 };
		bonusMenuIds = new int[] { 334, 46, 47, 331, 332, 351 };
		comicMenuIds = new int[] { 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234,
				235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245 };
		comicDescIds = new int[] { 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261,
				262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273 };
		languageIds = new int[] { 0 };
		popupOpen = false;
		popupAnswered = false;
		finished = false;
		autoAdvance = false;
		cinematicSkippable = false;
		facingHeld = false;
		// Twelve x offsets paired by index with the twelve y offsets that follow, each a fraction
		// (1/3, 1/4 or 1/8) of the view size shifted left by 8 bits, which multiplies it by 256.
		// For example, a view width of 240 gives 240 / 8 = 30 and 30 << 8 = 7680. The minus sign
		// applies before the shift, and shifting a negative int left by 8 still multiplies it by
		// 256.
		int[] offsetsX = { 0, -(LayoutConstants.VIEW_WIDTH / 8) << 8, LayoutConstants.VIEW_WIDTH / 8 << 8, 0, -(LayoutConstants.VIEW_WIDTH / 8) << 8, LayoutConstants.VIEW_WIDTH / 8 << 8,
				-(LayoutConstants.VIEW_WIDTH / 3) << 8, -(LayoutConstants.VIEW_WIDTH / 4) << 8, -(LayoutConstants.VIEW_WIDTH / 4) << 8, LayoutConstants.VIEW_WIDTH / 3 << 8, LayoutConstants.VIEW_WIDTH / 4 << 8, LayoutConstants.VIEW_WIDTH / 4 << 8 };
		int[] offsetsY = { -(LayoutConstants.VIEW_HEIGHT / 3) << 8, -(LayoutConstants.VIEW_HEIGHT / 4) << 8, -(LayoutConstants.VIEW_HEIGHT / 4) << 8, LayoutConstants.VIEW_HEIGHT / 3 << 8, LayoutConstants.VIEW_HEIGHT / 4 << 8, LayoutConstants.VIEW_HEIGHT / 4 << 8,
				0, -(LayoutConstants.VIEW_HEIGHT / 8) << 8, LayoutConstants.VIEW_HEIGHT / 8 << 8, 0, -(LayoutConstants.VIEW_HEIGHT / 8) << 8, LayoutConstants.VIEW_HEIGHT / 8 << 8 };
		cameraFollowing = false;
		tickCounter = 0;
		updateCounter = 0;
		stepSize = 1;
		// Each of these three two-entry arrays gives the number of consecutive index slots its
		// group takes in the layout computed below.
		killThresholds = new int[] { 100, 200 };
		comboThresholds = new int[] { 25, 50 };
		scoreThresholds = new int[] { 100, 200 };
		counterThreshold = 20;
		rewardId5 = -5;
		rewardId4 = -4;
		rewardId3 = -3;
		rewardId2 = -2;
		rewardId1 = -1;
		offsetNone = 0;
		// consecutive slot indexes: kill thresholds, combo thresholds, single entries, score
		// thresholds
		comboBaseId = 0 + killThresholds.length;
		firstSingleIndex = comboBaseId + comboThresholds.length;
		secondSingleIndex = firstSingleIndex + 1;
		thirdSingleIndex = secondSingleIndex + 1;
		comicsAchievementId = thirdSingleIndex + 1;
		noUpgradeAchievementId = comicsAchievementId + 1;
		maxHealthAchievementId = noUpgradeAchievementId + 1;
		maxEnergyAchievementId = maxHealthAchievementId + 1;
		maxArmorAchievementId = maxEnergyAchievementId + 1;
		// Changing the length of any threshold array shifts every later index and changes
		// rewardBaseId, so anything sized or indexed with these values has to follow.
		scoreBaseId = maxArmorAchievementId + 1;
		achievementCount = scoreBaseId + scoreThresholds.length;
		rewardBaseId = achievementCount;
		// The HUD string pairs and every per-slot int array share a length of 5, so one slot index
		// in 0 to 4 is valid across all of them.
		hudLabels = new String[5];
		hudValues = new String[5];
		slotIds = new int[5];
		slotLevels = new int[5];
		slotTimers = new int[5];
		slotStates = new int[5];
		slotDrawX = new int[5];
		slotDrawY = new int[5];
		slotStartY = new int[5];
		slotHeights = new int[5];
		slotTargetY = new int[5];
		slotBaseY = new int[5];
		allLevelsUnlocked = false;
		// Six input sequences, each with its own progress index that starts at 0. Sequence lengths
		// are 6, 5, 6, 5, 6 and 6, so the index for one sequence can reach a length that differs
		// from another's.
		levelsCheatIndex = 0;
		levelsCheat = new int[] { 8, 14, 13, 14, 9, 9 };
		cheatTriggered1 = false;
		cheatSeqIndex2 = 0;
		cheatSeq2 = new int[] { 12, 8, 10, 10, 8 };
		skipLevelCheatIndex = 0;
		skipLevelCheat = new int[] { 8, 9, 8, 14, 10, 14 };
		armorCheatIndex = 0;
		armorCheat = new int[] { 13, 12, 15, 9, 13 };
		debugCheatIndex = 0;
		debugCheat = new int[] { 12, 12, 9, 10, 10, 14 };
		comicsCheatIndex = 0;
		comicsCheat = new int[] { 8, 12, 12, 10, 8, 13 };
		cheatTimer = 0;
		cheatMessageTimer = 0;
		igpVisited = 0;
		dialogActive = false;
		// Starts at -1 rather than 0, while battlezoneStage starts at 0.
		battlezoneId = -1;
		battlezoneStage = 0;
		letterboxEnabled = true;
		missionMode = false;
		cameraActive = false;
		tilePhysics = null;
		logoLayer = null;
		actionLatch = 50;
		slotTargetX = 0;
		// slotStepInterval and slotMaxStep start at 1, while slotTargetX and comicMask start at 0.
		slotStepInterval = 1;
		slotMaxStep = 1;
		comicMask = 0;
		achievementMask = 0;
		achievementTimer = 0;
		jumpTarget = null;
		nearestTarget = null;
		exclusiveDialog = false;
		targetVisible = false;
		// Nineteen resource paths; levelTilesets, levelMusic, levelPalettes and levelPreviewFrames
		// below also have 19 entries each, so one level index selects a matching entry in all five
		// arrays.
		levelFileNames = new String[] { "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24",
				"/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32" };
		// Four paths paired by index with the four entries of mapCounts.
		mapFileNames = new String[] { "/10", "/11", "/12", "/13" };
		mapCounts = new int[] { 8, 3, 6, 3 };
		// Thirty-seven entries, some values repeated and many set to -1. A -1 marks a position
		// with no mapping, so code that uses an entry as an array index has to check for it first.
		scriptSounds = new int[] { 0, 1, -1, 2, 6, 7, 9, 10, 11, 12, 13, 17, -1, -1, 10, 14, -1, -1, 10, -1, 15, 13, -1, 10,
				3, 3, 4, 0, 4, -1, -1, 16, -1, -1, -1, -1, -1 };
		levelTilesets = new int[] { 0, 3, 2, 2, 4, 4, 0, 0, 5, 0, 2, 0, 13, 3, 5, 6, 1, 1, 1 };
		levelMusic = new int[] { 1, 5, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1 };
		levelPalettes = new int[] { 0, 0, 2, 0, 0, 0, 1, 2, 0, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
		levelPreviewFrames = new int[] { 2, 5, 0, 3, 2, 1, 4, 0, 5, 0, 6, 0, 5, 0, 0, 0, 0, 0, 0 };
		needsRedraw = false;
		restartMenuMusic = false;
		levelComplete = false;
		levelFailed = false;
		allLoadedFlag = false;
		currentLevel = 0;
		dialogText = null;
		// pageLines has a fixed capacity of 100, while textLines stays null until something else
		// assigns it.
		pageLines = new short[100];
		textLines = null;
		bgScrollY = -50000;
		// Starts at -1 rather than 0, while the effect timer, duration and repeat counters start
		// at 0.
		effectType = -1;
		effectTimer = 0;
		effectDuration = 0;
		effectRepeat = 0;
		qteSprite = null;
		hintPanel = null;
		keyRemap = null;
		hintLineHeight = 38;
		// Two rows of five bounds: the first row rises by 10 from 10 to 50, and the second falls
		// by 30 from 360 to 240. A lookup that walks indexes 0 to 4 meets growing bounds in row 0
		// and shrinking bounds in row 1.
		rankThresholds = new int[][] { { 10, 20, 30, 40, 50 }, { 360, 330, 300, 270, 240 } };
	}

	/**
	 * Protected and final, so subclasses cannot replace this release sequence.
	 */
	protected final void releaseResources() {
		// The stop request sits inside a catch-all, so an exception from the sound layer is
		// swallowed and cannot stop the flag below from being set.
		try {
			SoundManager.requestStop();
		} catch (Exception ex) {
			;
		}
		// Set after the stop attempt whether or not it threw, so the flag means that release was
		// attempted, not that the stop succeeded.
		GameCanvas.resourcesReleased = true;
	}

	/**
	 * Stores the state without a range check, so a caller that passes a value no screen handles
	 * is not stopped here.
	 */
	public static void requestState(int state) {
		nextState = state;
		// Only this method writes stateChangePending in this class, and nothing here clears it, so
		// resetting it is left to other code.
		stateChangePending = true;
	}


    /*
     * Runs the game's screen state machine on shared static state. handleState receives an event
     * code for the screen chosen by curState. On enter, each case builds its sprites and menus. On
     * update it reads keys and advances timers, on paint it draws, and on leave it stores or
     * releases what it holds. Screens move on through requestState, often to loading screen 4 after
     * a loading type is stored in loadingType and a value in targetState that matches one of this
     * switch's case numbers. Menus share menuItems, currentIndex and the popupAnswered, popupTextId
     * and popupChoice trio for confirmation answers, while screen 14 runs phases, actors,
     * quick-time events, spawning and cheat input each update.
     */
    // event: 0 = enter, 1 = update, 2 = paint, 3 = leave
    private void handleState(int event) {
    // Each case keys off curState and tests the event itself. A case may therefore act on several
    // events in one call or, like screen 3, run the same code for every event.
    switch (curState) {
      case 1:
        // Enter loads the base resources, resets loading and game data, sizes sprites to 14 slots
        // and turns sound off before the intro screens fill those slots.
        if (event == 0) {
          Actor.spriteCache = new Sprite[4];
          openPack("/9");
          Actor.spriteCache[0] = new Sprite();
          Actor.spriteCache[0].load(readPackEntry(0), 0);
          Actor.spriteCache[0].buildModuleCache(0, 0, -1, -1);
          closePack();
          resetGameData();
          loadGameData();
          loadTextRange("/1", 0, 1);
          charset = "UTF-8";
          backgroundImages = new Image[2];
          sprites = new Sprite[14];
          openPack("/4");
          sprites[0] = loadSpriteSet(0, 1, true, true);
          closePack();
          setSoundOn(false);
          pauseShown = false;
        }
        if (event == 1)
          requestState(2);
        if (event == 2) {
          // Paint rebuilds logoLayer on every call and centres it: x at half the width and y so
          // the frame is vertically centred, so a height of 320 and a frame height of 40 give y
          // 140.
          logoLayer = new TileLayer(sprites[0], 0, 0);
          logoLayer.setTile(0, 1);
          logoLayer.offsetX = GameCanvas.width >> 1;
          logoLayer.offsetY = (GameCanvas.height - sprites[0].getFrameHeight(0)) >> 1;
          // setColor keeps only the low 24 bits of -1, which gives white.
          graphics.setColor(-1);
          GameCanvas.fillRect(0, 0, width, height);
          logoLayer.draw();
        }
        return;
      case 2:
        if (event == 0) {
          try {
            // Loads the resource named after saveData[0]; any exception is swallowed, so the intro
            // continues without it.
            loadText("/" + languageFile(saveData[0]), 0);
          } catch (Exception exception) {
          }
          openPack("/4");
          sprites[0] = loadSpriteSet(0, 1, true, true);
          sprites[12] = loadSpriteSet(1, 1, true, true);
          closePack();
          openPack("/2");
          sprites[2] = loadSpriteSet(1, 7, false, true);
          sprites[1] = loadSpriteSet(2, 3, false, true);
          sprites[3] = loadSpriteSet(3, 3, false, false);

          // One palette is shared by sprite sets 1, 2 and 3, so all three must be loaded before it
          // is applied.
          short[] palette = getShortArray(0);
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
          closePack();
          needsRedraw = true;
          viewBounds = new int[4];
          loadTextRange("/1", 0, 1);
          logoLayer = new TileLayer(sprites[0], 0, 0);
          logoLayer.setTile(0, 1);
          logoLayer.offsetX = GameCanvas.width >> 1;
          logoLayer.offsetY = (GameCanvas.height - sprites[0].getFrameHeight(0)) >> 1;
          setMessageText();
          finishLoad();
        }
        if (event == 1) {
          logoLayer.update(frameTime);
          // Past 20000 ms the intro ends. tryStartLevel is tried first, and only when it returns
          // false does loading start with type 0 and targetState 3.
          if (elapsedTime > 20000)
            if (!tryStartLevel()) {
              targetState = 3;
              loadingType = 0;
              requestState(4);
            }
        }
        if (event == 2) {
          // Paint picks one of three timed panels: under 6500 ms the centred logo layer on
          // white, under 13000 ms the logo on white, and after that the wrapped message on black.
          if (elapsedTime < 6500) {
            graphics.setColor(-1);
            GameCanvas.fillRect(0, 0, width, height);
            logoLayer.draw();
            needsRedraw = false;
          } else if (elapsedTime < 13000) {
            graphics.setColor(-1);
            GameCanvas.fillRect(0, 0, width, height);
            sprites[12].paintFrame(graphics, 0, GameCanvas.width >> 1, logoY, 0, 0, 0);
          } else {
            // 16777216 * 255 equals 255 << 24, and only its low 24 bits, all zero, reach the
            // colour, so the fill is black.
            graphics.setColor(16777216 * 255);
            GameCanvas.fillRect(0, 0, width, height);
            // toggleSetting works as a one-shot guard here: the first late paint sets it to 66 and
            // wraps the text, and later paints reuse textLines.
            if (toggleSetting != 66) {
              toggleSetting = 66;
              messageText = lookupString(27);
              sprites[3].measure(messageText, null);
              textLineHeight = sprites[1].lineHeight();
              textLines = sprites[1].splitText(messageText, width - 30);
            }
            sprites[3].setPalette(0);

            sprites[3].drawWrappedText(graphics, messageText, textLines, (width >> 1) + 10, height >> 1, 0, 9999, 3, -1);
          }
        }
        if (event == 3) {
          // Leave drops the logo layer and the two logo sprite sets so they can be collected.
          logoLayer = null;
          sprites[0] = null;
          sprites[12] = null;
        }
        return;
      case 3:
        // Drawing, the labels, the sound switch and the music all run on every event, not only
        // paint. Enter and paint just toggle popupOpen, and update moves to the main menu.
        graphics.drawImage(backgroundImages[0], 0, 0, 0);
        drawLabel(2, 0, lookupString(24), (width >> 1), (height - 36), 3);
        drawLabel(2, 0, lookupString(29), (width >> 1), (height - 18), 3);
        setSoundOn(true);
        playSoundEffect(0, true);
        if (event == 0)
          popupOpen = true;
        if (event == 1) {
          requestState(6);
        }
        if (event == 2)
          popupOpen = false;
        return;
      case 4:
        if (event == 0) {
          setSoftKeys(-1, -1, false);

          // loadingType picks the loading type, which is copied into loadPhase. Each type sets
          // loadStepCount, the step count progress is measured against, and clearOnPaint, which
          // decides whether every paint first clears to black.
          loadFinished = false;
          startPending = true;
          loadProgress = 0;
          loadPhase = loadingType;
          statusText = "";
          switch (loadPhase) {
            case 0:
              // Type 0 frees the logo sprite set and type 1 frees the menu background before
              // loading more.
              sprites[12] = null;
              loadStepCount = 25;
              clearOnPaint = true;
              break;
            case 1:
              backgroundImages[0] = null;
              loadStepCount = 60;
              clearOnPaint = false;
              break;
            case 2:
              loadStepCount = 4;
              clearOnPaint = true;
              break;
            default:
              break;
          }
          drawLoading = true;
          stopSoundEffects();
          stopSoundEffects();
          // level loading shows the stage artwork
          if (loadingType == 1 || loadPhase == 1) {
            // loadingArt is created once and reused; each entry only restarts it on the artwork
            // frame that loadingScreens gives for currentLevel.
            if (loadingArt == null) {
              loadingArt = new TileLayer(sprites[7], 0, 0);
            }
            loadingArt.setTile(loadingScreens[currentLevel][0], 1);
          }
          sprites[1].setPalette(0);
        }
        if (event == 3)
          loadingType = 4;
        if (event == 1) {
          // The load step runs before the key check, so loading keeps progressing while the stage
          // screen waits. The level starts only once loading is finished and key 5 or 11 is read
          // in the same update.
          runLoadStep();
          int key;
          // the stage screen waits for a confirm key
          if (loadingType == 1 || loadPhase == 1) {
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
          setClip(0, 0, width, height);
          if (clearOnPaint || forceRedraw) {
            graphics.setColor(0);
            fillRect(0, 0, width, height);
          }
          if (loadingType == 1 || loadPhase == 1) {
            graphics.setColor(0);

            setClip(0, 0, width, height);
            fillRect(0, 0, width, height);
            // The stage layout clears to black, draws the artwork, then the title and description
            // strings at 130 and 274 plus currentLevel, with the description wrapped to 135
            // pixels.
            sprites[13].paintFrame(graphics, 7, loadingArtY, 0, 0, 0, 0);

            loadingArt.offsetX = spawnX;
            loadingArt.offsetY = 0;
            loadingArt.draw();
            sprites[2].drawText(graphics, lookupString(130
                + currentLevel), (GameCanvas.width >> 1), 24, 3, true);
            String loadingString = sprites[1].wrapText(lookupString(274
                + currentLevel), 135);
            sprites[1].drawText(graphics, loadingString,
                (width >> 1) + 5, (height >> 1) - 5, 3);
            graphics.setColor(2856397);
            fillRect((width >> 1) - (width >> 2) + 30, loadingTextY - 5,
                (width >> 1) - 30 - 25, 20);
            // Once loading is finished, prompt 48 blinks on bit 0x100 of the system clock, visible
            // for 256 ms of every 512. Before that, the percentage is shown instead.
            if (startPending && loadFinished && (System.currentTimeMillis() & 0x100L) != 0L) {
              drawLabel(1, 0, lookupString(48), width >> 1, loadingTextY + 5, 17);
            } else if (!loadFinished) {
              int percent = 100 * loadProgress / loadStepCount;
              // The percentage is floored to tens and snaps to 100 above 95: 17 of 25 steps gives
              // 68, shown as 60, and 58 of 60 gives 96, shown as 100.
              int shownPercent = percent > 95 ? 100 : percent / 10 * 10;
              drawLabel(1, 0, (new StringBuffer()).append(
                  lookupString(22)).append(" ")
                  .append(shownPercent).append("%").toString(),
                  width >> 1, loadingTextY, 17);
            }
          } else {
            // The other loading types draw a bar instead, except type 3, which draws nothing here.
            if (drawLoading && loadingType != 3) {
              new StringBuffer().append(" loading_Type ").append(loadingType);
              int fillWidth;
              // Fill width scales loadBarWidth by progress and is capped at the full width; with a
              // width of 120, 30 of 60 steps gives 60.
              if ((fillWidth = loadBarWidth * loadProgress / loadStepCount) > loadBarWidth) {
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
              graphics.setColor(fillColor);
              // The bright fill is a body from barX+1 up to 43 pixels short of fillWidth plus a
              // 41-pixel segment after it, clipped to the inner bar, so it ends 2 pixels before
              // fillWidth. The clip is then reset to the whole screen.
              fillRect(barX + 1, barY + 1, fillWidth - 42 - 2, 6);
              setClip(barX + 1, barY, barWidth - 3, 8);
              fillColorRect(barX + (fillWidth - 42 - 1), barY + 1, 41, 6, fillColor);
              setClip(0, 0, width, height);
            }
          }
        }
        return;
      case 6:
        if (event == 0) {
          // Enter rebuilds the main menu and restarts the music only when restartMenuMusic is set,
          // clearing it so that later entries leave the music alone.
          initMenu();
          setSoftKeys(-1, 0, false);
          if (restartMenuMusic) {
            playSoundEffect(0, true);
            restartMenuMusic = false;
          }
          menuLatch = 1;
          // Item 49 depends on Device.getMenuEntryMode. -1 removes it, and 0 keeps id 49 with bit
          // 30 set. 1 and 2 substitute ids 36 and 35 with that bit, and other values leave the
          // item alone.
          switch (Device.getMenuEntryMode()) {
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
          savedCursors[0] = currentIndex;
        }
        if (event == 1) {
          if (popupAnswered) {
            popupAnswered = false;
            menuLatch = 1;
            // Answer 1 to dialog 25 sets nextScreen to -1 and returns before any other handling.
            if (popupTextId == 25 && popupChoice == 1) {
              nextScreen = -1;
              return;
            }
            if (popupTextId == 71 && popupChoice == 1) {
              // new game: clear the saved progress
              menuRequest = 5;
              showTextForId(383, 0, true);
              savedBonusPoints = 0;
              bonusPoints = 0;
              savedHealthPoints = 0;
              healthPoints = 0;
              savedEnergyPoints = 0;
              energyPoints = 0;
              savedArmorPoints = 0;
              Actor.gaugeTarget = 0;
              armorPoints = 0;
              saveData[36] = 3;
              Actor.lives = 3;
              saveData[9] = 0;
              // Each 32-bit total is stored big-endian in four bytes: 20 to 23 score, 24 to 27
              // time, 28 to 31 kills and 32 to 35 bonus. All are zero here, but a value of
              // 0x01020304 would give bytes 1, 2, 3 and 4.
              saveData[20] = (byte) (savedBonusPoints >> 24);
              saveData[21] = (byte) (savedBonusPoints >>> 16);
              saveData[22] = (byte) (savedBonusPoints >>> 8);
              saveData[23] = (byte) (savedBonusPoints);

              saveData[24] = (byte) (savedHealthPoints >> 24);
              saveData[25] = (byte) (savedHealthPoints >>> 16);
              saveData[26] = (byte) (savedHealthPoints >>> 8);
              saveData[27] = (byte) (savedHealthPoints);

              saveData[28] = (byte) (savedEnergyPoints >> 24);
              saveData[29] = (byte) (savedEnergyPoints >>> 16);
              saveData[30] = (byte) (savedEnergyPoints >>> 8);
              saveData[31] = (byte) (savedEnergyPoints);

              saveData[32] = (byte) (savedArmorPoints >> 24);
              saveData[33] = (byte) (savedArmorPoints >>> 16);
              saveData[34] = (byte) (savedArmorPoints >>> 8);
              saveData[35] = (byte) (savedArmorPoints);
              saveGameData();
            } else if (popupTextId == 383 && popupChoice == 1) {
              // For dialog 383, answer 1 starts levelIds[14] and answer 0 starts levelIds[12], both
              // through loading type 1 with targetState 14; answer 2 rebuilds the menu instead.
              currentLevel = levelIds[14];
              stopSoundEffects();
              targetState = 14;
              loadingType = 1;
              requestState(4);
            } else if (popupTextId == 383 && popupChoice == 0) {
              currentLevel = levelIds[12];
              stopSoundEffects();
              targetState = 14;
              loadingType = 1;
              requestState(4);
            }
            if (popupTextId == 383 && popupChoice == 2) {
              initMenu();
            }
          } else {
            // cheat sequences typed on the main menu
            int cheatKey = getKey();
            // A sequence advances on its expected key and resets on any other key, while -1, no
            // key, leaves it. A completed sequence resets its index, shows its message and returns
            // before menu input is read.
            if (cheatKey == levelsCheat[levelsCheatIndex]) {
              levelsCheatIndex++;
              if (levelsCheatIndex == levelsCheat.length) {
                levelsCheatIndex = 0;
                allLevelsUnlocked = true;
                menuRequest = 2;
                showText(lookupString(72));
                return;
              }
            } else if (cheatKey != -1)
              levelsCheatIndex = 0;
            if (cheatKey == cheatSeq2[cheatSeqIndex2]) {
              cheatSeqIndex2++;
              if (cheatSeqIndex2 == cheatSeq2.length) {
                cheatSeqIndex2 = 0;
                cheatTriggered1 = true;
                menuRequest = 2;
                showText(lookupString(73));
                return;
              }
            } else if (cheatKey != -1)
              cheatSeqIndex2 = 0;
            if (cheatKey == comicsCheat[comicsCheatIndex]) {
              comicsCheatIndex++;
              if (comicsCheatIndex == comicsCheat.length) {
                comicsCheatIndex = 0;
                // Sets the low 24 bits of comicMask.
                comicMask = 0x00FFFFFF;
                menuRequest = 2;
                showText(lookupString(74));
                return;
              }
            } else if (cheatKey != -1)
              comicsCheatIndex = 0;
            updateMenu();

            // After a waitKeyRelease request, confirms stay blocked until getHeldKey reports
            // -1, and keys are then cleared so the held press is not taken as a confirm.
            if (getHeldKey() == -1 && waitKeyRelease) {
              waitKeyRelease = false;
              clearKeys();
            }
            int key;
            if (((key = getKey()) == 18 || key == 5 || key == 11) && !waitKeyRelease) {
              // Confirms are ignored until gameMenu reaches animation 9; paint shows the items
              // from animation 8, frame 4, onward.
              if (gameMenu.tileIndex != 9) {
                return;
              }
              playConfirmSound();

              // Item 33 opens dialog 383 directly when saveData[9] is 0, and dialog 71 first
              // otherwise, so existing progress is reset only after that confirmation.
              if ((menuItems[currentIndex] & 268435455) == 33) {
                savedCursors[0] = currentIndex;
                missionMode = false;
                if (saveData[9] == 0) {
                  menuRequest = 5;
                  showTextForId(383, 0, true);
                } else {
                  menuRequest = 5;
                  showTextForId(71, 0, true);
                }
              } else if ((menuItems[currentIndex] & 268435455) == 77) {
                missionMode = false;
                // Item 77 resumes at levelIds[saveData[9]]: progress 3 gives stage id 3 and
                // progress 4 gives 7.
                currentLevel = levelIds[saveData[9]];
                stopSoundEffects();
                GameCanvas.setSeed(stateFrames);
                targetState = 14;
                loadingType = 1;
                requestState(4);
              } else if ((menuItems[currentIndex] & 268435455) == 49
                  || (menuItems[currentIndex] & 268435455) == 50
                  || (menuItems[currentIndex] & 268435455) == 51) {
                // Items 49, 50 and 51 stop sounds, save, and open screen 27 with igpVisited
                // 1.
                stopSoundEffects();
                igpVisited = 1;
                saveGameData();
                requestState(27);
              } else if ((menuItems[currentIndex] & 268435455) == 45) {
                // Submenu items store a target in targetState and start gameMenu animation 10
                // without calling requestState themselves; some first reset a savedCursors entry or
                // flag for the target.
                missionMode = true;
                savedCursors[6] = 0;
                menuRequest = 4;
                targetState = 7;
                gameMenu.setTile(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 38) {
                savedCursors[2] = 0;
                menuRequest = 4;
                targetState = 8;
                gameMenu.setTile(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 333) {
                savedCursors[9] = 0;
                menuRequest = 4;
                targetState = 23;
                gameMenu.setTile(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 39) {
                tipsFromMainMenu = true;
                menuRequest = 4;
                targetState = 24;
                gameMenu.setTile(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 41) {
                menuRequest = 4;
                targetState = 15;
                gameMenu.setTile(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 43) {
                menuRequest = 5;
                showTextForId(25, 0, true);
              } else if ((menuItems[currentIndex] & 268435455) == 44) {
                stopSoundEffects();
                targetState = 18;
                loadingType = 1;
                requestState(4);
              } else if ((menuItems[currentIndex] & 268435455) == 46) {
                menuRequest = 4;
                targetState = 13;
                gameMenu.setTile(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 47) {
                menuRequest = 4;
                targetState = 21;
                gameMenu.setTile(10, 1);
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
            graphics.drawImage(backgroundImages[0], 0, 0, 0);
            if (!popupOpen) {
              drawMenuAt(graphics, -2135944429, -1);
              if (gameMenu.tileIndex == 9
                  || gameMenu.tileIndex == 8 && gameMenu.frameIndex > 3)
                drawMenuItems(graphics, statusX + (menuSpan >> 1) + 20);
            }
            needsRedraw = false;
          }
        }
        return;
      case 7:
        levelSelectScreen(event);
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
            // Enter builds the settings menu from settingsMenuIds and removes item 21 from it.
            setMenu(2, settingsMenuIds, 7);
          }
          setSoftKeys(2, 0, false);
          removeMenuItem(21, true);
          menuLatch = 1;
          needsRedraw = true;
        }
        if (event == 3) {
          savedCursors[2] = currentIndex;
        }
        if (event == 1) {
          if (popupAnswered) {
            popupAnswered = false;
            menuLatch = 1;
            // Answer 1 to dialog 69 resets killCount and the slots and saves. It presets the main
            // menu cursor to 4 in touch mode or 3 otherwise, rebuilds this menu and shows message
            // 70 with the menu hidden.
            if (popupTextId == 69 && popupChoice == 1) {
              killCount = 0;
              clearSlots();
              saveGameData();
              finished = true;
              if (Device.isTouchMode()) {
                savedCursors[0] = 4;
              } else {
                savedCursors[0] = 3;
              }
              finished = false;
              if (false) {
                setMenu(2, alternateOptions, 7);
              } else {
                setMenu(2, settingsMenuIds, 7);
              }
              showText(lookupString(70));
              popupOpen = true;
            }
          } else {
            updateMenu();
            int key = getKey();
            if (key == 18 || key == 5 || key == 11) {
              playConfirmSound();
              if ((menuItems[currentIndex] & 268435455) == 14) {
                // Both toggle items open screen 9 with toggleSetting naming the setting, 1 or 3.
                // savedCursors[3] preselects answer 0 when the setting is on and 1 when it is off.
                savedCursors[3] = (isSoundOn() ? 0 : 1);
                toggleSetting = 1;
                menuRequest = 4;
                targetState = 9;
                gameMenu.setTile(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 68) {
                savedCursors[3] = (isSkipFlagSet() ? 0 : 1);
                toggleSetting = 3;
                menuRequest = 4;
                targetState = 9;
                gameMenu.setTile(10, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 66) {
                menuRequest = 5;
                showTextForId(69, 0, true);
              } else if ((menuItems[currentIndex] & 268435455) == 21) {
                // Item 21 preselects 1 when resultsShown is set, targets 26 and sets
                // menuOpen.
                savedCursors[10] = (resultsShown) ? 1
                    : 0;
                menuRequest = 4;
                targetState = 26;
                gameMenu.setTile(10, 1);
                menuOpen = true;
              }
            } else if (key == 19) {
              // Key 19 backs out with targetState 6.
              playBackSound();
              menuRequest = 4;
              targetState = 6;
              gameMenu.setTile(10, 1);
            }
          }
          tickMenu(true);
        }
        if (event == 2 && (needsRedraw || forceRedraw)) {
          // Paint layers the background, a tiled pattern over the whole screen, then either the
          // menu with title 38 or the pending messages.
          graphics.drawImage(backgroundImages[0], 0, 0, 0);
          fillPattern(-1879048192);
          fillTiledRect(0, 0, width, height);
          if (!popupOpen && !popupAnswered) {
            drawMenuAt(graphics, -2135944429, -1);
            sprites[2].drawText(graphics, lookupString(38),
                (width >> 1), textY, 3, true);
            if (gameMenu.tileIndex == 9
                || gameMenu.tileIndex == 8 && gameMenu.frameIndex > 3)
              drawMenuItems(graphics, statusX
                  + (menuSpan >> 1));
            setClip(0, 0, width, height);
          } else {
            drawSoftKeys(graphics);
          }
          needsRedraw = false;
        }
        return;
      case 9:
        if (event == 0) {
          setMenu(3, onOffMenuIds, 7);
          setSoftKeys(2, 0, false);
          menuLatch = 1;
          needsRedraw = true;
        }
        if (event == 1) {
          updateMenu();
          // firstKey is read before the confirm check, and only it is tested for 19, the back key.
          int firstKey = GameCanvas.getKey();
          int key;
          if ((key = getKey()) == 18 || key == 5 || key == 11) {
            // Item 19 turns the setting chosen by toggleSetting on and item 20 turns it off, each
            // mirrored into a save byte. toggleSetting 1 uses byte 1 with setSoundOn, toggleSetting
            // 3 uses byte 4 with setSkipFlag, and either way targetState returns to 8.
            switch ((menuItems[currentIndex] & 268435455)) {
              case 19 :
                switch (toggleSetting) {
                  case 1 :
                    setSoundOn(true);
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
                switch (toggleSetting) {
                  case 1 :
                    stopSoundEffects();
                    setSoundOn(false);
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

            playConfirmSound();
            menuRequest = 4;
            targetState = 8;
            gameMenu.setTile(10, 1);
          } else if (firstKey == 19) {
            playBackSound();
            menuRequest = 4;
            targetState = 8;
            gameMenu.setTile(10, 1);
          }
          tickMenu(true);
        }
        if (event == 2 && (needsRedraw || forceRedraw)) {
          graphics.drawImage(backgroundImages[0], 0, 0, 0);
          fillPattern(-1879048192);
          fillTiledRect(0, 0, width, height);
          drawMenuAt(graphics, -2135944429, -1);
          if (gameMenu.tileIndex == 9
              || gameMenu.tileIndex == 8 && gameMenu.frameIndex > 3)
            drawMenuItems(graphics, statusX
                + (menuSpan >> 1));

          setClip(0, 0, width, height);
          // The title matches the setting: string 14 for toggleSetting 1 and string 68 for
          // toggleSetting 3.
          switch (toggleSetting) {
            case 1 :
              sprites[2].drawText(graphics, lookupString(14),
                  (width >> 1), textY, 3, true);
              break;
            case 3 :
              sprites[2].drawText(graphics, lookupString(68),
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
          // Builds the pause menu from pauseMenuIds, starts gameMenu animation 17, stops sounds
          // and clears the effect type and timer.
          setMenuWithMode(4, pauseMenuIds, 3, 2);
          gameMenu.setTile(17, 1);
          setSoftKeys(2, 0, false);
          stopSoundEffects();
          stopSoundEffects();
          menuLatch = 1;
          needsRedraw = true;
          fillPattern(16777216 * 140);
          afterPause = true;
          effectType = -1;
          effectTimer = 0;
        }
        if (event == 3) {
          savedCursors[4] = 0;
        }
        if (event == 1) {
          if (popupAnswered) {
            popupAnswered = false;
            menuLatch = 1;
            // Answer 1 to dialog 80 clears tutorialFromExtras and leaves through loading type 2
            // with targetState 6.
            if (popupTextId == 80 && popupChoice == 1) {
              loadingType = 2;
              targetState = 6;
              tutorialFromExtras = false;
              requestState(4);
              return;
            }
            if (popupTextId == 25 && popupChoice == 1) {
              nextScreen = -1;
              return;
            }
          } else {
            updateMenu();
            int key;
            if ((key = getKey()) == 18 || key == 5 || key == 11) {
              playConfirmSound();
              // Item 78 and key 19 both return with targetState 14 using gameMenu animation 19.
              // Items 38 and 39 open other targets, and 31 and 43 open dialogs 80 and 25.
              if ((menuItems[currentIndex] & 268435455) == 78) {
                menuRequest = 4;
                targetState = 14;
                gameMenu.setTile(19, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 38) {
                menuRequest = 4;
                targetState = 11;
                gameMenu.setTile(19, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 39) {
                menuRequest = 4;
                targetState = 24;
                tipsFromMainMenu = false;
                gameMenu.setTile(19, 1);
              } else if ((menuItems[currentIndex] & 268435455) == 31) {
                menuRequest = 5;
                showTextForId(80, 0, true);
              } else if ((menuItems[currentIndex] & 268435455) == 43) {
                menuRequest = 5;
                showTextForId(25, 0, true);
              }
            } else if (key == 19) {
              playBackSound();
              menuRequest = 4;
              targetState = 14;
              gameMenu.setTile(19, 1);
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
            if (!popupOpen) {
              drawMenuAt(graphics, -2135944429, -1);
              if (gameMenu.tileIndex == 18
                  || gameMenu.tileIndex == 17 && gameMenu.frameIndex > 0) {
                sprites[2].drawText(graphics,
                    lookupString(75),
                    (width >> 1), iconItemScroll + 10 - 7, 17, true);
                drawStatsPanel();
              }
              setClip(0, 0, width, height);
            }
            needsRedraw = false;
          }
        }
        return;
      case 11:
        optionsScreen(event);
        return;
      case 12:
        optionToggleScreen(event);
        return;
      case 13:
        achievementsScreen(event);
        return;
      case 14:
        if (event == 0) {
          Actor.hidden = false;
          setSoftKeys(-2, -1, false);
          loadingType = 4;
          letterboxHeight = 0;
          cinematicNesting = 0;
          letterboxState = 0;

          // Returning from pause keeps currentMusic and reapplies preset 0 only when sound
          // is on. Any other entry looks the id up in levelMusic by currentLevel, and the
          // sound for that id then starts.
          if (prevState == 10) {
            if (isSoundOn()) {
              TileLayer.applyPreset(0);
            }
          } else {
            currentMusic = levelMusic[currentLevel];
          }
          playSoundEffect(currentMusic, true);
          pauseShown = false;
          Actor.controlsLocked = false;
          cameraSubject = player;
          // The skippable message is set only when skipping is allowed and the phase is 2, or is 1
          // heading to 2.
          if (cinematicSkippable && (phase == 2 || phase == 1
              && returnPhase == 2)) {
            setSoftKeys(-2, 5, false);
          }
          // Arriving from the loading screen sets effectType to 1.
          if (prevState == 4) {
            effectType = 1;
          }

          letterboxEnabled = true;
        }
        if (event == 1) {
          // move visible slots toward the target x, at most slotMaxStep per update
          for (int i = 0; i < 44; i++) {
            if (Actor.slotActive[i] && Actor.slotVisible[i]) {
              int currentX = Actor.actorSlots[i].getX();
              // An interval of 0 skips the modulo, which would otherwise divide by zero, and
              // leaves x unchanged. With target 100, x 70 and max step 8, x moves to 78 on each
              // qualifying tick.
              if (slotStepInterval == 0) {
                Actor.actorSlots[i].setX(currentX);
              } else if (stateFrames % slotStepInterval == 0) {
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
          // In hold mode the key reported by getHeldKey must stay the prompted one; any other
          // value restarts the 250 ms hold, and success comes once frameTime has used it up.
          // Otherwise a single press is enough.
          if (qteKeyIndex > -1 && qteActive) {
            if (qteHoldTimer > 0) {
              int held;
              // The prompted key is 6 + qteKeyIndex; indexes 2, 6, 4, 8 and 5 also accept keys 1,
              // 4, 3, 2 and 5, so index 2 accepts 8 or 1.
              if ((held = getHeldKey()) != 6 + qteKeyIndex && (qteKeyIndex != 2 || held != 1)
                  && (qteKeyIndex != 6 || held != 4) && (qteKeyIndex != 4 || held != 3)
                  && (qteKeyIndex != 8 || held != 2) && (qteKeyIndex != 5 || held != 5)) {
                qteHoldTimer = 250;
              } else {
                qteHoldTimer -= frameTime;
                new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTimer);
              }
              if (qteHoldTimer <= 0) {
                qteHit = true;
              }
            } else {
              int pressed;
              if ((pressed = getKey()) == 6 + qteKeyIndex || qteKeyIndex == 2 && pressed == 1
                  || qteKeyIndex == 6 && pressed == 4 || qteKeyIndex == 4 && pressed == 3
                  || qteKeyIndex == 8 && pressed == 2 || qteKeyIndex == 5 && pressed == 5) {
                qteHit = true;
              }
            }
            if (qteHit) {
              // On success the QTE layer starts animation 32 + qteKeyIndex, qteSpriteTimer becomes
              // 1500, the event is closed and keys are cleared so the press is not reused.
              qtePassed = true;
              qteSprite.setTile(32 + qteKeyIndex, -1);
              qteSpriteTimer = 1500;
              qteActive = false;
              clearKeys();
            }
          }
          // Time is accumulated, halved while Actor.speedDivisor is positive, and a 66 ms step
          // fires with the remainder kept. At 50 plus a delta of 40 the total is 90, so the step
          // fires and 24 remains; halved it is 70, leaving 4.
          cinematicStepTime = cinematicStepTime + (frameTime >> (Actor.speedDivisor > 0 ? 1
              : 0));
          boolean stepDue = cinematicStepTime >= 66;
          if (stepDue) {
            cinematicStepTime %= 66;
          }
          if (currentLevel == levelIds[10]
              && (phase == 0 || phase == 2)) {
            // For stage levelIds[10] in phase 0 or 2, actionLatch counts down one per update and
            // reloads with a random value from 50 to 150.
            if (actionLatch > 0) {
              actionLatch--;
            } else {
              actionLatch = GameCanvas.randomInt(50, 150);
            }
          }
          switch (phase) {
            case 0 :
              if (stepDue) {
                advanceBackgroundTracks();
              }
              updateCamera();
              break;
            case 1 :
              // With a speaker actor, key 18 skips into a skippable cinematic, and keys 11 or 5
              // stop the speaker and move to returnPhase.
              if (speakerId > 0) {
                if (returnPhase == 2
                    && cinematicSkippable
                    && GameCanvas.isKeyPressed(18)) {
                  Actor speaker;
                  (speaker = Actor.findById(speakerId)).speedY = 0;
                  speaker.speedX = -1;
                  setPhase(returnPhase);
                  endCinematic();
                  resetAfterCinematic();
                  startCinematic(skipCinematicId, false);
                } else if (GameCanvas.isKeyDown(11)
                    || GameCanvas.isKeyDown(5)) {
                  Actor speaker;
                  (speaker = Actor.findById(speakerId)).speedY = 0;
                  speaker.speedX = -1;
                  GameCanvas.clearKeys();
                  new StringBuffer().append("Goto to State = ").append(returnPhase);
                  // A returnPhase of 1 is replaced by 0 so confirming a dialog never re-enters
                  // dialog mode.
                  if (1 == returnPhase) {
                    returnPhase = 0;
                    new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
                        .append(returnPhase);
                  }
                  setPhase(returnPhase);
                  if (currentLevel == levelIds[14]) {
                    player.setAction(0);
                  }
                }
              } else {
                // Without a speaker, the scrolling dialog runs on dialogBox: step 1 waits for
                // its animation to finish and loops animation 13, and step 0 scrolls.
                dialogBox.update(frameTime);
                switch (dialogStep) {
                  case 0 :
                    if (GameCanvas.isKeyPressed(11)
                        || GameCanvas.isKeyPressed(5)) {
                      dialogLine += linesPerPage;
                    }
                    // Reaching the maximum steps back once, plays animation 14 and waits in step
                    // 2. With step 20 and max 60, the third press reaches 60 and settles at 40.
                    if (dialogLine >= dialogLineCount) {
                      dialogLine -= linesPerPage;
                      dialogStep = 2;
                      dialogBox.setTile(14, 1);
                    }
                    break;
                  case 1 :
                    if (dialogBox.isFinished()) {
                      dialogStep = 0;
                      dialogBox.setTile(13,
                          -1);
                    }
                    break;
                  case 2 :
                    if (dialogBox.isFinished()) {
                      setPhase(returnPhase);
                      if (currentLevel == levelIds[14]) {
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
              if (stepDue) {
                advanceBackgroundTracks();

                // On a 66 ms step, a skippable cinematic ends at key 18 and restarts with
                // skipCinematicId; otherwise it ends once every track reports done.
                if (cinematicSkippable
                    && GameCanvas.isKeyPressed(18)) {
                  endCinematic();
                  resetAfterCinematic();
                  startCinematic(skipCinematicId, false);
                } else if (advanceCinematic()) {
                  endCinematic();
                }
                // screen shake around the layer's scroll position
                if (shakeSteps > 0) {
                  shakeSteps--;
                  // The camera is rebuilt from layer 1's scroll in fixed point, shifted by 8, on
                  // each shaking step, so offsets never pile up. A shakeAmplitude of 3 gives
                  // randomInt(0, 6) - 3 pixels, scaled by 256.
                  camera.x = TileLayer.layerState[1][12] << 8;
                  camera.y = TileLayer.getScrollY(1) << 8;
                  int dx = GameCanvas
                      .randomInt(0, (shakeAmplitude << 1))
                      - shakeAmplitude;
                  dx <<= 8;
                  int dy = GameCanvas
                      .randomInt(0, (shakeAmplitude << 1))
                      - shakeAmplitude;
                  dy <<= 8;
                  camera.x += dx;
                  camera.y += dy;
                  TileLayer.setScroll(1,
                      GameCanvas.fromFixed(camera.x),
                      GameCanvas.fromFixed(camera.y));
                }
              }
              break;
            case 3 :
              if (stepDue) {
                if (currentLevel == levelIds[14]) {
                  resetAfterCinematic();
                } else {
                  new StringBuffer().append("Ending cinematic, ").append(cinematicNesting);

                  // Each 66 ms step lowers cinematicNesting. At 0 or below it is clamped, the
                  // camera plays animation 23, the player's stun, grounding and facing are reset,
                  // and play returns to phase 0.
                  cinematicNesting--;
                  if (cinematicNesting <= 0) {
                    cinematicNesting = 0;
                    camera.setAction(23, -1);
                    Actor.processActors();
                    setSoftKeys(-2, -1, false);
                    if (cinematicNesting <= 0) {
                      if (currentLevel == levelIds[0]
                          && !menuRequested) {
                        player.setAction(0);
                      }
                      player.stunned = false;
                      player.grounded = false;
                      player.facingRight = true;
                      setPhase(0);
                    } else {
                      new StringBuffer().append("GPS = ").append(phase);
                    }
                    player.stunned = false;

                    // Player layer animations 110 and 111 request an exit when the closing
                    // cinematic ends.
                    if (player.anim.tileIndex == 110
                        || player.anim.tileIndex == 111) {
                      exitRequested = true;
                    }
                  }
                }
              }
              break;
            case 5 :
              if (stepDue) {
                advanceBackgroundTracks();
              }
              updateCamera();
              break;
            case 6 :
              if (stepDue) {
                advanceBackgroundTracks();
              }
              break;
            default :
              break;
          }
          // Phases 2 and 3 freeze actor processing, spawning and drops; the other phases unlock
          // the camera and run the actors each update.
          if (phase != 2 && phase != 3) {
            Actor.cameraLocked = false;
            Actor.removeMarkedActors();
            Actor.processActors();
            if (chaseMode) {
              spawnEnemy();
            }
            if (followCamera) {
              // spawnCountdown counts down the drop timer. At zero, a drop spawns from dropLane
              // below the screen edge and the timer reloads from spawnInterval.
              if ((spawnCountdown -= frameTime) <= 0) {
                Actor.spawn(1, fromFixed(player.y) + 100,
                    fromFixed(player.y + 2) + 100, dropLane,
                    dropLane + 2, height + 40
                        + fromFixed(player.bodyHeight));
                spawnCountdown = spawnInterval;
              } else if (spawnCountdown <= 1300 && Actor.warningTimer <= 0) {
                executeCommand(123, 1300, -1, -1, -1);
                dropLane = player.spawnLane;
              }
            }
          }
          Actor.drawActors(1);
          updateSlots();
          if (countdownActive || iconTimer > 0) {
            timerIcon.update(frameTime);
          }
          checkAchievements();
          if ((getKey() == 19 || forceRedraw && !pauseShown) && !stateChangePending) {
            // pauseShown stops forceRedraw from reopening the pause on every update; entering
            // this screen clears it again.
            pauseShown = true;
            stopCinematicSound();
            stopCinematicSound();

            clearKeys();
            savedCursors[4] = 0;
            requestState(10);
          }
          // in-game cheat sequences
          int cheatKey = GameCanvas.getKey();
          if (cheatKey == skipLevelCheat[skipLevelCheatIndex]) {
            skipLevelCheatIndex++;
            if (skipLevelCheatIndex == skipLevelCheat.length) {
              skipLevelCheatIndex = 0;
              // Completing sequence 3 runs command 114 with
              // levelIds[indexOfLevel(currentLevel) + 1]; on the last level it does nothing.
              int next = indexOfLevel(currentLevel) + 1;
              if (next < levelIds.length) {
                executeCommand(114, levelIds[next], -1, -1, -1);
              }
              return;
            }
          } else if (cheatKey != -1)
            skipLevelCheatIndex = 0;
          // Once sequence 4 is complete, the next real key picks a level: 7, 8 and 9 set gauge
          // target 1000, 2000 or 3000 and armor 100, 200 or 300, and any other key only resets the
          // index.
          if (armorCheatIndex == armorCheat.length) {
            if (cheatKey != -1) {
              armorCheatIndex = 0;
              switch (cheatKey) {
                case 7:
                  Actor.gaugeTarget = 1000;
                  armorPoints = 100;
                  break;
                case 8:
                  Actor.gaugeTarget = 2000;
                  armorPoints = 200;
                  break;
                case 9:
                  Actor.gaugeTarget = 3000;
                  armorPoints = 300;
                  break;
                default:
                  break;
              }
              return;
            }
          } else {
            if (cheatKey == armorCheat[armorCheatIndex]) {
              new StringBuffer().append("Cheat code: ").append(skipLevelCheatIndex);
              armorCheatIndex++;
            } else if (cheatKey != -1)
              armorCheatIndex = 0;
            // Completing sequence 5 toggles Actor.debugMode.
            if (cheatKey == debugCheat[debugCheatIndex]) {
              debugCheatIndex++;
              if (debugCheatIndex == debugCheat.length) {
                debugCheatIndex = 0;
                if (Actor.debugMode) {
                  Actor.debugMode = false;
                } else {
                  Actor.debugMode = true;
                }
                return;
              }
            } else if (cheatKey != -1)
              debugCheatIndex = 0;
          }
          if (GameCanvas.isKeyPressed(17)) {
            // Key 17 cycles battlezoneScore through 0, 1, 2, 3 and back to 0. autoAdvance is true
            // only in mode 1 and textScrolling only in mode 3.
            switch (battlezoneScore) {
              case 0 :
                battlezoneScore = 1;
                autoAdvance = true;
                textScrolling = false;
                break;
              case 1 :
                battlezoneScore = 2;
                autoAdvance = false;
                textScrolling = false;
                break;
              case 2 :
                textScrolling = true;
                battlezoneScore = 3;
                autoAdvance = false;
                break;
              case 3 :
                battlezoneScore = 0;
                autoAdvance = false;
                textScrolling = false;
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
        aboutScreen(event);
        return;
      case 19:
        handleUpgradeScreen(event);
        return;
      case 20:
        if (event == 0) {
          // Enter resets lives to 3 in both saveData[36] and Actor.lives and saves at once.
          setSoftKeys(7, 6, false);
          needsRedraw = true;
          dimPending = true;
          blinkCountdown = 0;
          promptShown = true;
          saveData[36] = 3;
          Actor.lives = 3;
          saveGameData();
        }
        if (event == 1) {
          int key = getKey();
          // A confirm key goes to loading type 3. Key 19 resets the main menu cursor and goes
          // through loading type 2 with targetState 6.
          if (key == 18 || key == 5 || key == 11) {
            loadingType = 3;
            requestState(4);
          } else if (key == 19) {
            gameMenu.setTile(10, 1);
            savedCursors[0] = 0;
            loadingType = 2;
            targetState = 6;
            requestState(4);
          }
        }
        if (event == 2) {
          // The label blinks every 500 ms. Turning on draws it directly; turning off sets
          // blinkPending, so the next paint redraws the frame, overlay and title, which erases it.
          if (blinkPending) {
            blinkPending = false;
            drawFrame();
            dimPending = true;
            needsRedraw = true;
          }
          if (dimPending) {
            fillPattern(0x50000000);
            fillTiledRect(0, 0, width, height);
            dimPending = false;
          }
          if (needsRedraw) {
            drawLabel(2, 0, lookupString(30), width >> 1,
                titleY, 3);
            needsRedraw = false;
          }
          if (blinkCountdown <= 0) {
            promptShown = !promptShown;
            blinkCountdown = 500;
            if (promptShown) {
              drawLabel(2, 0, lookupString(26), width >> 1,
                  55, 3);
            } else {
              blinkPending = true;
            }
          } else {
            blinkCountdown -= frameTime;
          }
        }
        return;
      case 21:
        handleComicsScreen(event);
        return;
      case 22:
        handleResultsScreen(event);
        return;
      case 23:
        bonusScreen(event);
        return;
      case 24:
        handleTipsScreen(event);
        return;
      case 25:
        runResults(event);
        return;
      case 26:
        runLevelMenu(event);
        return;
      case 27:
        if (event == 0) {
          // Shows notice 22 through Device, which draws this screen entirely.
          setSoftKeys(-1, -1, false);
          Device.showNotice(lookupString(22), 0);
        }
        // The screen returns to the main menu, with gameMenu animation 8, once Device reports the
        // message id mapped from the current key as selected.
        if (event == 1 && Device.isSelected(messageIdFor(getKey()))) {
          targetState = 6;
          requestState(6);
          gameMenu.setTile(8, 1);
        }
        if (event == 2) {
          Device.drawDevice(GameCanvas.graphics);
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

    /*
     * Called once at the end of the splash set-up (screen 2). Nothing in the code shows a job for
     * it beyond what that set-up already does, so it does nothing.
     */
    private static void setMessageText() {
    }

    /*
     * Called right after setMessageText at the end of the splash set-up; likewise nothing in the
     * code shows a job for it.
     */
    private static void finishLoad() {
    }

    /*
     * Runs on every gameplay update: unlocks the kill, combo and score achievements whose
     * thresholds have been reached. The special achievement is left out: its check unlocks it as
     * soon as it is called.
     */
    private static void checkAchievements() {
        checkKillAchievements();
        checkComboAchievements();
        checkScoreAchievements();
    }

    /*
     * Loads game resources step by step across frames, tracks level state, and runs a scrollable,
     * animated menu, all through static fields shared by every method. Each call to runLoadStep
     * performs one step chosen by loadPhase and loadProgress and then advances loadProgress until it
     * reaches loadStepCount, which sets loadFinished. Phase 0 loads shared resources, phase 1 loads one
     * level from packs, and phases 2 and 3 release level resources, with phase 3 restarting into phase
     * 1. Level and system data are parsed from 16-bit little-endian word records into Actor parameters
     * and lookup tables. The menu helpers copy an item list into menuItems, hide entries with the sign
     * bit, and updateMenu moves the cursor with wraparound and scrolling.
     */

    // Records are sequences of 16-bit little-endian words; word 4 holds the number of extra parameters.
    private static void loadLevelRecords(byte[] data) {
        Actor actor;
        int pos = 0;
        while (pos < data.length) {
            // Record length is word 4 (bytes 8 and 9) plus the 5 header words, so a count of 3
            // gives 8 words and 16 bytes consumed. Data must hold only whole records, or the reads
            // run past the end.
            int[] record = new int[(data[pos + 8] & 255 | (data[pos + 8 + 1] & 255) << 8) + 5];
            for (int w = 0; w < record.length; w++) {
                if (record[0] == 23 || record[0] == 22) {
                    new StringBuffer().append("Loading params for particle or emitter ").append(w).toString();
                }
                // Assembles an unsigned word, low byte first: bytes 0x34, 0x12 give 0x1234, so
                // values range from 0 to 65535.
                record[w] = (data[pos] & 255) | ((data[pos + 1] & 255) << 8);
                pos += 2;
            }
            // Type 16: word 5 picks the row, and words 6 to 14 fill its nine columns. The table is
            // allocated on the first such record.
            if (record[0] == 16) {
                if (loadingScreens == null) {
                    loadingScreens = new int[28][9];
                }
                loadingScreens[record[5]][0] = record[6];
                loadingScreens[record[5]][1] = record[7];
                loadingScreens[record[5]][2] = record[8];
                loadingScreens[record[5]][3] = record[9];
                loadingScreens[record[5]][4] = record[10];
                loadingScreens[record[5]][5] = record[11];
                loadingScreens[record[5]][6] = record[12];
                loadingScreens[record[5]][8] = record[14];
                loadingScreens[record[5]][7] = record[13];
                new StringBuffer().append("Loaded loading screen for level ").append(record[5]).toString();
            } else if (record[0] == 17) {
                if (shortTable == null) {
                    shortTable = new short[30][11];
                }
                shortTable[record[6]][0] = (short) record[7];
                shortTable[record[6]][1] = (short) record[8];
                shortTable[record[6]][2] = (short) record[9];
                shortTable[record[6]][3] = (short) record[10];
                shortTable[record[6]][4] = (short) record[11];
                shortTable[record[6]][5] = (short) record[12];
                shortTable[record[6]][6] = (short) record[13];
                shortTable[record[6]][7] = (short) record[14];
                shortTable[record[6]][8] = (short) record[15];
                shortTable[record[6]][9] = (short) record[16];
                shortTable[record[6]][10] = (short) record[17];
            } else if (!(record[0] == 23 || record[0] == 22)) {
                actor = new Actor();
                actor.setParams(record);
                Actor.insert(actor, 5);
            }
        }
    }

    /**
     * Uses the same record format as loadLevelRecords. The camera actor is always created first
     * with fixed parameters, and then one Actor.create call is made per record.
     */
    private static void loadEntities(byte[] entityData) {
        int pos = 0;
        bgScrollX = 0;
        camera = Actor.create(new int[]{3, -1, 0, 0, 0});
        while (pos < entityData.length) {
            int[] params = new int[(entityData[pos + 8] & 255 | (entityData[pos + 8 + 1] & 255) << 8) + 5];
            for (int w = 0; w < params.length; w++) {
                params[w] = (entityData[pos] & 255) | ((entityData[pos + 1] & 255) << 8);
                pos += 2;
            }
            Actor.create(params);
        }
    }

    // Splits every byte into two 4-bit map cells.
    private static void unpackTilePhysics(byte[] data) {
        // Output is twice the input length, high nibble first: byte 0xA7 yields 10 and then 7.
        tilePhysics = new byte[(data.length << 1)];
        int highCell = 0;
        for (int i = 0; i < data.length; i++) {
            int lowCell = highCell + 1;
            // The shift sign-extends negative bytes, but the & 15 mask removes that, so (byte)
            // 0xF0 still gives 15.
            tilePhysics[highCell] = (byte) ((data[i] >> 4) & 15);
            highCell = lowCell + 1;
            tilePhysics[lowCell] = (byte) (data[i] & 15);
        }
    }

    /**
     * Returns false unless a cinematic loop is pending and loading has finished. Otherwise it
     * applies targetState through requestState and clears both values, so a request starts only
     * once.
     */
    private static boolean tryStartLevel() {
        if (!startPending || !loadFinished) {
            return false;
        }
        requestState(targetState);
        startPending = false;
        targetState = -1;
        return true;
    }

    // Runs one step of the current loading phase and advances the step counter.
    private void runLoadStep() {
        // Set in phases 2 and 3 when targetState is 6 or 27, and makes steps 2 and 3 reload shared
        // assets and request the splash.
        int reload = 0;
        if (loadPhase == 0) {
            String textPath;
            switch (loadProgress) {
                case 0:
                    statusText = "COMMON TEXT --";
                    try {
                        // Language file path is chosen by saveData[0]. A failure is swallowed so
                        // that loading still moves on to the next step.
                        textPath = new StringBuffer().append("/").append(languageFile(saveData[0])).toString();
                        loadText(textPath, 1);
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
                    qteSprite = new TileLayer(sprites[10], width >> 1, height >> 1);
                    hintPanel = new TileLayer(sprites[10], width >> 1, height >> 1);
                    // Entry 9 holds the particle and table records, and entry 10 holds the entity
                    // table.
                    loadLevelRecords(readPackEntry(9));
                    EntityTable.load(readPackEntry(10));
                    break;
                case 4:
                    statusText = "CLOSE SYSTEM PACK --";
                    closePack();
                    gameMenu = new TileLayer(sprites[5], width >> 1, height >> 1);
                    bubbleMenu = new TileLayer(sprites[5], width >> 1, height >> 1);
                    bubbleMenu.setTile(15, -1);
                    detailPanel = new TileLayer(sprites[5], width >> 1, height >> 1);
                    detailPanel.setTile(20, -1);
                    dialogBox = new TileLayer(sprites[5], width >> 1, height >> 1);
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
                    byte[] imageBytes = readPackEntry(0);
                    backgroundImages[0] = Image.createImage(imageBytes, 0, imageBytes.length);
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
                    String text = getText(textId).toUpperCase();
                    sprites[2].measure(text, null);
                    imageBytes = readPackEntry(1);
                    backgroundImages[1] = Image.createImage(imageBytes, 0, imageBytes.length);
                    closePack();
                    break;
                case 24:
                    statusText = "INITIALIZE IGP --";
                    Device.init(GloftSPDN.instance, display, width, height);
                    // Entries of keyRemap that are not written here stay 0.
                    keyRemap = new int[20];
                    keyRemap[0] = 0;
                    keyRemap[1] = 21;
                    keyRemap[2] = 32;
                    keyRemap[3] = 23;
                    keyRemap[4] = 24;
                    keyRemap[5] = 25;
                    keyRemap[16] = 0;
                    keyRemap[18] = 25;
                    keyRemap[19] = 26;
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
                    currentTileset = loadSpriteSet(levelTilesets[currentLevel], 1 << levelPalettes[currentLevel], true, false);
                    currentTileset.setPalette(levelPalettes[currentLevel]);
                    new StringBuffer().append("Gamelevel is ").append(currentLevel).toString();
                    closePack();
                    break;
                case 2:
                    // The level pack supplies entries 0 to 2 for the tile layer, 3 for the map, 4
                    // for entities and 5 for cinematics. It stays open until step 4 closes it.
                    openPack(levelFileNames[currentLevel]);
                    try {
                        screenWidth = width;
                        screenHeight = height;
                        int half = screenWidth >> 1;
                        viewCenterX = half << 8;
                        half = screenHeight >> 1;
                        viewCenterY = half << 8;
                        viewBounds[0] = 5;
                        viewBounds[1] = 5;
                        viewBounds[2] = screenWidth - 10;
                        viewBounds[3] = screenHeight - 10;
                        TileLayer.init(HudLayout.LAYER_WIDTH, HudLayout.LAYER_HEIGHT, 11, 11);
                        // The only difference between the two branches is the eighth loadTile
                        // argument, 1 on the exit level and 0 otherwise.
                        if (isExitLevel()) {
                            TileLayer.loadTile(1, readPackEntry(0), readPackEntry(1), readPackEntry(2), currentTileset, true, 16, 1, 0);
                            TileLayer.setScroll(1, 0, 0);
                        } else {
                            TileLayer.loadTile(1, readPackEntry(0), readPackEntry(1), readPackEntry(2), currentTileset, true, 16, 0, 0);
                            TileLayer.setScroll(1, 0, 0);
                        }
                        // unpackTilePhysics fills tilePhysics before buildCollisionMap runs in the
                        // same step.
                        unpackTilePhysics(readPackEntry(3));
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
                    timerIcon = new TileLayer(sprites[4], LayoutConstants.EFFECT_X, 70);
                    timerIcon.setTile(29, -1);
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
                    int charIndex = loadProgress - 54;
                    new StringBuffer().append("load char mmap step ").append(charIndex).toString();
                    if (Actor.characterUsed[charIndex] && Actor.characterHasMaps[charIndex]) {
                        openPack(mapFileNames[charIndex]);
                        for (int i = 0; i < mapCounts[charIndex]; i++) {
                            Actor.characterSprites[charIndex].loadMap(i, readPackEntry(i));
                        }
                        closePack();
                    }
                    break;
                case 58:
                    Actor.prepareLevel();
                    Actor.resetAll();
                    qteKeyIndex = 0;
                    qtePassed = false;
                    qteActive = false;
                    qteSpriteTimer = 0;
                    Actor.levelCounter = 0;
                    bonusPoints = savedBonusPoints;
                    // The start count is 3 when missionMode is set, and is otherwise restored
                    // from saveData[36].
                    if (missionMode) {
                        Actor.startLives = 3;
                        break;
                    }
                    Actor.startLives = saveData[36];
                    break;
                case 59:
                    try {
                        new StringBuffer().append("Lev : ").append(currentLevel).toString();
                        String textPath = new StringBuffer().append("/").append(languageFile(saveData[0])).toString();
                        // Loads the text range for the current level; a failure is ignored so that
                        // the entity list and state are still set.
                        loadTextRange(textPath, 1, 2 + currentLevel);
                    } catch (Exception ex4) {
                    }
                    entityList = EntityTable.getEntities();
                    entityArray = new Actor[8];
                    // Last level step: the entity list is fetched, eight empty actor slots are
                    // made, and state 0 is entered.
                    setPhase(0);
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
                        int mapCharIndex = loadProgress - 54;
                        new StringBuffer().append("load char mmap step ").append(mapCharIndex).toString();
                        if (Actor.characterUsed[mapCharIndex] && Actor.characterHasMaps[mapCharIndex]) {
                            openPack(mapFileNames[mapCharIndex]);
                            for (int i = 0; i < mapCounts[mapCharIndex]; i++) {
                                Actor.characterSprites[mapCharIndex].loadMap(i, readPackEntry(i));
                            }
                            closePack();
                            break;
                        }
                    }
                    break;
            }
        } else if (loadPhase == 2 || loadPhase == 3) {
            if (targetState == 6) {
                reload = 1;
            }
            if (targetState == 27) {
                reload = 1;
            }
            switch (loadProgress) {
                case 0:
                    statusText = "ENTITIES --";
                    try {
                        // Exceptions during release are swallowed, so entityArray may keep its
                        // slots if releaseEntities throws.
                        Actor.releaseEntities();
                        for (int slot = 0; slot < 8; slot++) {
                            entityArray[slot] = null;
                        }
                        entityArray = null;
                        break;
                    } catch (Exception ex5) {
                        break;
                    }
                case 1:
                    statusText = "SPRITES --";
                    Actor.releaseSprites();
                    timerIcon = null;
                    break;
                case 2:
                    statusText = "TILESETS --";
                    currentTileset.unload();
                    currentTileset = null;
                    TileLayer.activateLayer(1);
                    itemPanel = null;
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
                        byte[] imageBytes = readPackEntry(0);
                        backgroundImages[0] = Image.createImage(imageBytes, 0, imageBytes.length);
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
                        facingHeld = false;
                        restartMenuMusic = true;
                        break;
                    }
                    break;
            }
        }
        // Advances only while loading is unfinished. Once loadProgress reaches loadStepCount,
        // loadFinished is set and later calls no longer move forward.
        if (!loadFinished && ++loadProgress >= loadStepCount) {
            loadFinished = true;
        }
    }

    static Sprite loadSpriteSet(int spriteToLoad, int layerMask, boolean optimizeMaps, boolean cacheCollidable) {
        return loadSpriteSetFull(spriteToLoad, layerMask, 0, 0, optimizeMaps, cacheCollidable, false);
    }

    /**
     * Walks the set bits of layerMask; mask 5 visits i = 0, 1 and 2 but handles only 0 and 2.
     * fillMode 1 derives palette i from fillIndex, 2 copies it, and 0 leaves it alone. Module data
     * is dropped after caching only when optimizeMaps is set.
     */
    private static Sprite loadSpriteSetFull(int spriteToLoad, int layerMask, int fillMode, int fillIndex, boolean optimizeMaps, boolean cacheCollidable, boolean shuffle) {
        Sprite newSprite = new Sprite();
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
        // True for actions 2, 7 and 9, which are levelIds[1], [4] and [6].
        return currentLevel == levelIds[1] || currentLevel == levelIds[4] || currentLevel == levelIds[6];
    }

    public static boolean isSpecialLevelB() {
        // True for actions 6, 10 and 11, which are levelIds[5], [8] and [9].
        return currentLevel == levelIds[5] || currentLevel == levelIds[8] || currentLevel == levelIds[9];
    }

    /**
     * A value of -1 hides a line and -2 shows a fixed frame. animate is stored in softKeysAnimated.
     */
    private static void setSoftKeys(int right, int left, boolean animate) {
        leftSoftKeyId = left;
        rightSoftKeyId = right;
        softKeysAnimated = animate;
    }

    private static void drawSoftKeys(Graphics g) {
        // Draws nothing until sprites 2, 3 and 5 are all loaded.
        if (sprites != null && sprites[2] != null && sprites[5] != null && sprites[3] != null) {
            sprites[2].setPalette(0);
            if (leftSoftKeyId != -1) {
                if (leftSoftKeyId == -2) {
                    // The -2 frames are painted on graphics, not on g, at 70 pixels right of
                    // and 5 below the canvas centre.
                    sprites[5].paintFrame(graphics, 61, (width >> 1) + 70, (height >> 1) - -5, 0, 0, 0);
                } else {
                    String leftLabel = getText(leftSoftKeyId);
                    // Anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT, which put the
                    // top-message text in the bottom-left corner and the bottom message in the
                    // bottom-right.
                    sprites[3].drawText(g, leftLabel, 8, height - 5, 36, true);
                }
            }
            if (rightSoftKeyId != -1) {
                if (rightSoftKeyId == -2) {
                    sprites[5].paintFrame(graphics, 60, (width >> 1) + 70, (height >> 1) - -5, 0, 0, 0);
                    // Returns after the bottom frame; nothing is drawn after it either way.
                    return;
                }
                sprites[3].drawText(g, getText(rightSoftKeyId), width - 8, height - 5, 40, true);
            }
        }
    }

    private static void setMenu(int cursorSlot, int[] items, int rows) {
        setMenuWithMode(cursorSlot, items, rows, 0);
    }

    /**
     * Items must fit in 30 slots. A negative cursorSlot starts the cursor at 0, and otherwise the
     * cursor comes from savedCursors. The scroll top then keeps the cursor in view: with 4 rows and
     * cursor 6, menuScrollTop becomes 3, so rows 3 to 6 show.
     */
    private static void setMenuWithMode(int cursorSlot, int[] items, int rows, int style) {
        menuItemCount = items.length;
        menuStyle = style;
        for (int curRow = 0; curRow < menuItemCount; curRow++) {
            menuItems[curRow] = items[curRow];
        }
        menuScrollTop = 0;
        visibleRows = rows;
        currentIndex = cursorSlot < 0 ? 0 : savedCursors[cursorSlot];
        if (currentIndex >= menuItemCount) {
            currentIndex = 0;
        }
        if (currentIndex > visibleRows - 1) {
            menuScrollTop = currentIndex - (visibleRows - 1);
        }
    }

    /**
     * Starts from the nine default items and removes or replaces some based on saveData[9],
     * comicMask and the IGP mode. Item 47 is only hidden, not shifted out.
     */
    private static void initMenu() {
        setMenuWithMode(0, mainMenuIds, 9, 0);
        iconItemScroll = 0;
        if (saveData[9] == 0) {
            removeMenuItem(77, true);
        }
        if (comicMask == 0) {
            removeMenuItem(47, false);
        }
        int igpMode = Device.getIgpMode();
        if (igpMode != 0) {
            if (igpMode == -1) {
                removeMenuItem(49, true);
            } else if (igpMode == 1) {
                replaceMenuItem(49, 50);
            } else if (igpMode == 2) {
                replaceMenuItem(49, 51);
            }
        }
    }

    // Flags the item as hidden with the sign bit; when requested, also shifts the following items up.
    private static void removeMenuItem(int itemId, boolean keepCursor) {
        boolean needToShift = false;
        for (int curRow = 0; curRow < menuItemCount; curRow++) {
            if (menuItems[curRow] == itemId) {
                // Setting the sign bit hides the item without losing its id, because the cursor
                // loops test only that bit.
                menuItems[curRow] = menuItems[curRow] | Integer.MIN_VALUE;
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
            menuItemCount--;
            if (currentIndex >= menuItemCount) {
                currentIndex = 0;
            }
            if (currentIndex > visibleRows - 1) {
                menuScrollTop = currentIndex - (visibleRows - 1);
            }
        }
    }

    private static void replaceMenuItem(int itemToReplace, int replacement) {
        for (int curRow = 0; curRow < menuItemCount; curRow++) {
            // Stops at the first row holding 49 and writes replacement there.
            if (menuItems[curRow] == 49) {
                menuItems[curRow] = replacement;
                return;
            }
        }
    }

    private static void updateMenu() {
        if (itemOverflow > 0) {
            // Advances by frameTime * 100 / 1024 per frame; a frameTime of 50 gives 5000 >> 10 =
            // 4.
            itemScroll += (frameTime * 100) >> 10;
            if (itemScroll > itemOverflow + 100) {
                itemScroll = -100;
            }
            needsRedraw = true;
        } else {
            itemScroll = 0;
        }
        // When the menu layer shows tile 4 or 7, or has finished tile 10, 19, 23, 26 or 29, this
        // starts the tile that menuStyle maps to.
        if (gameMenu.tileIndex == 4 || ((gameMenu.tileIndex == 10 && gameMenu.isFinished()) || ((gameMenu.tileIndex == 19 && gameMenu.isFinished()) || ((gameMenu.tileIndex == 23 && gameMenu.isFinished()) || gameMenu.tileIndex == 7 || ((gameMenu.tileIndex == 26 && gameMenu.isFinished()) || (gameMenu.tileIndex == 29 && gameMenu.isFinished())))))) {
            switch (menuStyle) {
                case 0:
                    if (popupTextId == 383) {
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
                switch (menuStyle) {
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
        int key = getKey();
        // State 7 uses keys 3 and 10 for up, and other states use 1 and 8.
        if ((curState != 7 && (key == 1 || key == 8)) || (curState == 7 && (key == 3 || key == 10))) {
            if (curState != 24) {
                playSoundEffect(7, false);
            }
            itemScroll = -100;
            // Steps up past hidden entries; at least one entry must be visible or this loop never
            // ends. Wrapping to the last row sets the scroll top to the maximum of 0 and count -
            // rows, so 9 items in 4 rows gives 5.
            do {
                currentIndex--;
                if (currentIndex < menuScrollTop) {
                    menuScrollTop--;
                }
                if (currentIndex < 0) {
                    currentIndex = menuItemCount - 1;
                    menuScrollTop = 0 > menuItemCount - visibleRows ? 0 : menuItemCount - visibleRows;
                }
            } while ((menuItems[currentIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if ((curState != 7 && (key == 2 || key == 14)) || (curState == 7 && (key == 4 || key == 12))) {
            itemScroll = -100;
            if (curState != 24) {
                playSoundEffect(7, false);
            }
            do {
                currentIndex++;
                // Moving past the last visible row scrolls down by one. Reaching the count wraps
                // to row 0 with the scroll top reset.
                if (currentIndex > (visibleRows + menuScrollTop) - 1) {
                    menuScrollTop++;
                }
                if (currentIndex == menuItemCount) {
                    currentIndex = 0;
                    menuScrollTop = 0;
                }
            } while ((menuItems[currentIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    /*
     * Runs a set of menu screens on a J2ME canvas: a scrolling list of text entries with a
     * highlighted selection, an animated tiled menu frame, speech bubbles and message panels. It
     * also saves progress values to a record store and loads them back. All state is held in static
     * fields shared by the methods. tickMenu advances gameMenu and carries out the request code
     * held in menuRequest. showText and showTextForId fill messageText and panelHeight for the
     * panel. drawMenuList reads menuScrollTop, menuItemCount, visibleRows, currentIndex and
     * menuItems to lay out the rows. saveGameData packs ints into saveData at fixed offsets and
     * loadGameData unpacks them, so the offsets in the two methods must match.
     */

    /**
     * Advances the gameMenu animation. While the animation runs, and menuLatch is not -1, it
     * only asks for a redraw. Once the animation ends or the latch is -1, it carries out the
     * request in menuRequest. Always returns false.
     */
    private static boolean tickMenu(boolean unused) {
        // A new request arriving while nothing is latched is handled in this same tick, because -1
        // skips the wait for the animation. A latch of 1 is never cleared here, so later requests
        // wait for the animation.
        if (menuRequest != 0 && menuLatch == 0) {
            menuLatch = -1;
        }
        gameMenu.update(GameCanvas.frameTime);
        if (!gameMenu.isFinished() && menuLatch != -1) {
            needsRedraw = true;
        } else if (menuRequest == 4) {
            // Request 4 passes targetState to requestState. Request 1 always passes 4.
            requestState(targetState);
            menuRequest = 0;
        } else if (menuRequest == 1) {
            requestState(4);
            menuRequest = 0;
        } else if (menuRequest == 2) {
            new StringBuffer().append(" gameMenus.GetAnim() ").append(gameMenu.tileIndex);
            // Unless the current tile is 10 or 4, this plays tile 6 or 3 (mode 0 or 1) and clears
            // the request. Otherwise the else branch plays tile 5 or 2 and leaves menuRequest at 2,
            // so this branch runs again on a later tick.
            if (gameMenu.tileIndex != 10 && gameMenu.tileIndex != 4) {
                popupOpen = true;
                switch (popupType) {
                    case 0:
                        gameMenu.setTile(6, -1);
                        break;
                    case 1:
                        gameMenu.setTile(3, -1);
                        break;
                    default:
                        break;
                }
                menuLatch = 1;
                menuRequest = 0;
            } else {
                popupOpen = true;
                switch (popupType) {
                    case 0:
                        gameMenu.setTile(5, 1);
                        break;
                    case 1:
                        gameMenu.setTile(2, 1);
                        break;
                    default:
                        break;
                }
                menuLatch = 1;
            }
        } else if (menuRequest == 3) {
            // Request 3 closes the prompt and asks for a redraw.
            popupOpen = false;
            menuLatch = 1;
            needsRedraw = true;
            menuRequest = 0;
        }
        return false;
    }

    private static void drawMenuAt(Graphics graphics, int unused1, int unused2) {
        // Both parameters are ignored. The menu is always placed at the fixed layout position.
        setMenuPosition(LayoutConstants.MENU_X, LayoutConstants.MENU_Y);
    }

    private static void setMenuPosition(int menuX, int menuY) {
        // The clip is reset to the full screen first, because drawMenuList leaves narrowed clips
        // behind while it draws labels.
        GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        gameMenu.offsetX = menuX;
        gameMenu.offsetY = menuY;
        gameMenu.draw();
    }

    private static void drawMenuItems(Graphics graphics, int baseY) {
        drawMenuList(graphics, 0, baseY, 3);
    }

    private static void drawMenuList(Graphics graphics, int unused1, int baseY, int unused2) {
        int arrowX = -1;
        int arrowY = -1;
        // Centres the visible rows, 14 pixels each, on baseY. For example, with menuItemCount 5 and
        // visibleRows 3, three rows are drawn. rowY starts at baseY-14, so the rows land at
        // baseY-14, baseY and baseY+14.
        int rowY = baseY - (((menuItemCount < visibleRows ? menuItemCount : visibleRows) - 1) * 14 >> 1);
        for (int row = 0; row < (menuItemCount < visibleRows ? menuItemCount : visibleRows); row++) {
            int index;
            // menuScrollTop is the first visible entry, and the list wraps around. With
            // menuScrollTop 4 and menuItemCount 5, row 2 shows entry 1. A negative menuScrollTop
            // can give a negative remainder. Such rows are skipped, but rowY still moves down.
            if ((index = (menuScrollTop + row) % menuItemCount) >= 0) {
                String label = GameCanvas.getText(menuItems[index] & 0xfffffff);
                sprites[2].measure(label.toUpperCase(), null);
                int textWidth = Sprite.measuredWidth;
                int labelHeight = Sprite.measuredHeight + 3;
                // The top bit marks a disabled entry
                if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[2].setPalette(1);
                } else if (row + menuScrollTop == currentIndex) {
                    // Example: a 120-pixel label gives 120+5-108 = 17, which becomes 27. A label
                    // that fits leaves itemOverflow zero or negative, and it is then centred.
                    if ((itemOverflow = textWidth + 5 - 108) > 0) {
                        itemOverflow += 10;
                    }
                    sprites[2].setPalette(0);
                    // The highlight bar, the sprite frame and the animated bubbleMenu are drawn
                    // behind the selected row only while gameMenu shows one of these tiles.
                    if (gameMenu.tileIndex == 3 || gameMenu.tileIndex == 6 || gameMenu.tileIndex == 9 || gameMenu.tileIndex == 22
                            || gameMenu.tileIndex == 25 || gameMenu.tileIndex == 28 || gameMenu.tileIndex == 18) {
                        GameCanvas.graphics.setColor(7721215);
                        GameCanvas.fillRect(94, rowY + 4 - labelHeight, 136, labelHeight - 1);
                        sprites[5].paintFrame(GameCanvas.graphics, 72, 93, rowY + 4 - labelHeight, 0, 0, 0);
                        bubbleMenu.offsetX = 230;
                        bubbleMenu.offsetY = rowY + 4 - labelHeight;
                        bubbleMenu.update(GameCanvas.frameTime);
                        bubbleMenu.draw();
                    }
                } else {
                    sprites[2].setPalette(0);
                }
                // In state 23, entry 2 is greyed when countComics returns 0. Entries 3 and 4 are
                // greyed when achievement bit 1 or bit scoreBaseId+1 is clear. Entry 5 is greyed
                // when both bits are clear.
                if (curState == 23 && (index == 2 && countComics() == 0 || index == 3 && (achievementMask >> 1 & 1) == 0
                        || index == 4 && (achievementMask >> scoreBaseId + 1 & 1) == 0
                        || index == 5 && (achievementMask >> scoreBaseId + 1 & 1) == 0 && (achievementMask >> 1 & 1) == 0)) {
                    sprites[2].setPalette(1);
                }
                if (curState == 13 && (achievementMask & 1 << index) == 0) {
                    sprites[2].setPalette(1);
                }
                int hasIcon = 0;
                // Keeps the palette chosen so far, so the icon palette set below applies only
                // while this label is drawn. It is restored after the label is drawn.
                int savedPalette = sprites[2].currentPalette;
                // Ids 49 to 51 are icon entries drawn with palette 2. The test for 51 compares the
                // full value, so a disabled 51 (top bit set) does not take the savedPalette-2
                // palette.
                if ((menuItems[index] & 0xfffffff) == 49 || (menuItems[index] & 0xfffffff) == 50 || (menuItems[index] & 0xfffffff) == 51) {
                    hasIcon = 1;
                    sprites[2].setPalette(2);
                    if (menuItems[index] == 51) {
                        sprites[2].currentPalette = savedPalette - 2;
                    }
                }
                if (hasIcon != 0 && textWidth > HudLayout.LIST_WIDTH) {
                    // Too wide: scroll the label horizontally inside the clip
                    GameCanvas.setClip(11, 0, HudLayout.LIST_WIDTH, GameCanvas.height);
                    // Clamps the scroll offset between 0 and screenWidth-42-textWidth, so the text
                    // moves left only until its right end comes into view.
                    int min = Math.min(0, Math.max(GameCanvas.width - 42 - textWidth, iconItemScroll));
                    sprites[2].drawText(graphics, label.toUpperCase(), min + 21, rowY + 15, 6, true);
                    GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    // Moves the label left by 40 pixels for every 1024 units of frameTime. For
                    // example, a frameTime of 64 moves it 2 pixels.
                    iconItemScroll -= 40 * GameCanvas.frameTime >> 10;
                    // Once the label's right end plus margins has passed the list width, the
                    // scroll starts again from 30.
                    if (10 + iconItemScroll + textWidth + 30 < HudLayout.LIST_WIDTH) {
                        iconItemScroll = 30;
                        new StringBuffer().append("igpOffset :").append(iconItemScroll);
                    }
                } else {
                    // The overflow is clamped to itemScroll and to at least 0. That value shifts
                    // the selected label left inside the 108-pixel clip that starts at x 107.
                    int max = Math.max(0, Math.min(itemOverflow, itemScroll));
                    GameCanvas.setClip(107, 0, 108, GameCanvas.height);
                    if (row + menuScrollTop == currentIndex) {
                        if (itemOverflow > 0) {
                            sprites[2].drawText(graphics, label.toUpperCase(), 112 - max, rowY, 6, true);
                        } else {
                            int textX = 107 + (108 >> 1); // the middle of the label clip
                            sprites[2].drawText(graphics, label.toUpperCase(), textX, rowY, 3, true);
                        }
                    } else if (textWidth + 5 - 108 > 0) {
                        // Unselected labels that do not fit are cut off with an ellipsis
                        int cutLength = 10;
                        // Cuts the label to 10 characters, or to 9 when the tenth is a space, then
                        // adds "...". For example, "ABCDEFGHI JK" becomes "ABCDEFGHI...".
                        if (label.charAt(9) == ' ') {
                            cutLength = 9;
                        }
                        String shortLabel = new StringBuffer().append(label.substring(0, cutLength)).append("...").toString();
                        sprites[2].drawText(graphics, shortLabel.toUpperCase(), 112, rowY, 6, true);
                    } else {
                        int textX = 107 + (108 >> 1); // the middle of the label clip
                        sprites[2].drawText(graphics, label.toUpperCase(), textX, rowY, 3, true);
                    }
                    GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                }
                sprites[2].currentPalette = savedPalette;
                // Picks an arrow position for an icon entry while igpVisited is 0. For example,
                // with screenWidth 240 and textWidth 100, the arrow sits at x (340>>1)+10 = 180, 2
                // pixels above the row.
                if (Device.hasIgp() && hasIcon != 0 && igpVisited == 0) {
                    if (textWidth <= 155) {
                        arrowX = (GameCanvas.width + textWidth >> 1) + 10;
                        arrowY = rowY - 2;
                        new StringBuffer().append("1 ================== igpArrowY: ").append(arrowY)
                                .append("  --    IGP_ARROW_Y_OFFSET: ").append(-2);
                    } else {
                        // Labels wider than 155 pixels put the arrow 18 pixels below the row
                        // instead, with x capped at 190.
                        arrowX = Math.min(190, (GameCanvas.width + textWidth >> 1) - 60);
                        arrowY = rowY + 18;
                        new StringBuffer().append("2 ================== igpArrowY: ").append(arrowY)
                                .append("  --    IGP_ARROW_ALT_Y_OFFSET: ").append(18);
                    }
                }
            }
            rowY += 14;
        }
        // Blinking arrow next to the IGP entry
        if ((arrowX != -1 || arrowY != -1) && (System.currentTimeMillis() & 0x100L) != 0L) {
            new StringBuffer().append("3 ================== igpArrowY: ").append(arrowY);
            graphics.drawImage(backgroundImages[1], arrowX, arrowY, 6);
        }
    }

    /**
     * Draws a white rounded speech bubble whose bottom edge sits 25 pixels below centerY, with a
     * tail frame under it and the text centred inside. A short text gets a width of at least 64. A
     * text wider than 160 pixels is wrapped to 160 and measured again.
     */
    private static void drawBubble(int textId, int side, int centerX, int centerY) {
        String label = GameCanvas.getText(textId);
        String shown = "";
        int edgeShift = 0;
        try {
            sprites[1].measure(label, null);
            int width = Sprite.measuredWidth + 12;
            int height = Sprite.measuredHeight + 12;
            // For widths from 64 to 160, shown stays "" at this point. The check near the end then
            // falls back to the full label.
            if (width < 64) {
                width = 64;
                shown = label;
            } else if (width > 160) {
                shown = sprites[1].wrapText(label, 160);
                sprites[1].measure(shown, null);
                width = Sprite.measuredWidth + 12;
                height = Sprite.measuredHeight + 12;
            }
            // Keep the bubble inside the screen
            if (centerX - (width >> 1) < 0) {
                // Example: with centerX 20 and width 80, the left edge would be at -20, so the
                // bubble is shifted 20 pixels right. The right-edge test runs after this one and
                // wins if both apply.
                edgeShift = -(centerX - (width >> 1));
            }
            if (centerX + (width >> 1) > LayoutConstants.VIEW_WIDTH) {
                edgeShift = LayoutConstants.VIEW_WIDTH - (centerX + (width >> 1));
            }
            GameCanvas.graphics.setColor(16777215);
            GameCanvas.fillRoundRect(centerX - (width >> 1) + edgeShift, centerY - height + 25, width, height, 16, 16);
            GameCanvas.graphics.setColor(0);
            GameCanvas.drawRoundRect(centerX - (width >> 1) + edgeShift, centerY - height + 25, width, height, 16, 16);
            int flip = 0;
            int tailX = centerX;
            int drawnTailX = centerX;
            // Side 1 moves the tail 28 pixels left and flips its frame. The tail is drawn at
            // drawnTailX, which starts at centerX and is moved only by the two limits below.
            if (side == 1) {
                tailX -= 28;
                flip = 1;
            }
            if (tailX < 6) {
                drawnTailX = centerX + (-tailX + 6);
            }
            // Keeps the tail's right extent within 312. The check uses 28 pixels of extra reach
            // for side 0 and none for side 1.
            if (centerX + (1 - side) * 28 > 312) {
                drawnTailX = 312 - (1 - side) * 28;
            }
            sprites[5].paintFrame(GameCanvas.graphics, 0, drawnTailX, centerY + 25, flip, 0, 0);
            // Compares references with the literal assigned at the start. It is true only when
            // neither width branch assigned shown.
            if (shown == "") {
                shown = label;
            }
            // Anchor 3 centres the text in the bubble, which is shifted by the same edgeShift and
            // lifted by half its height.
            drawLabel(1, 1, shown, centerX + edgeShift + 2, centerY - (height >> 1) + 25, 3);
            return;
        } catch (Exception e1) {
            new StringBuffer().append("Bubble Draw Failed ").append(e1);
            return;
        }
    }

    /**
     * Returns the position of id in levelIds. For example, id 7 gives 4. An id not in the table
     * also gives 0, which cannot be told apart from id 0.
     */
    public static int indexOfLevel(int id) {
        for (int i = 0; i < levelIds.length; i++) {
            if (levelIds[i] == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Starts a free-text message in mode 0. The text is wrapped to TEXT_WIDTH-20, and panelHeight
     * is taken from the wrapped height. Request 5 plays tile 10 and becomes request 2, so tickMenu
     * then handles it as a prompt.
     */
    private static void showText(String text) {
        popupType = 0;
        popupTextId = -1;
        popupFullText = text;
        messageText = sprites[2].wrapText(popupFullText, HudLayout.TEXT_WIDTH - 20);
        sprites[2].measure(messageText, null);
        panelHeight = Sprite.measuredHeight;
        switch (menuRequest) {
            case 2:
                gameMenu.setTile(2, 1);
                break;
            case 5:
                gameMenu.setTile(10, 1);
                menuRequest = 2;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Same as showText, but takes the text from a string id, sets mode 1 and allows skipping.
     * Under request 5, id 383 selects tile 4 instead of tile 10.
     */
    private static void showTextForId(int textId, int unusedArg, boolean unusedFlag) {
        popupType = 1;
        popupCancelable = true;
        popupTextId = textId;
        popupFullText = GameCanvas.getText(textId);
        popupChoice = 0;
        savedSelection = 0;
        messageText = sprites[2].wrapText(popupFullText, HudLayout.TEXT_WIDTH - 20);
        sprites[2].measure(messageText, null);
        panelHeight = Sprite.measuredHeight;
        switch (menuRequest) {
            case 2:
                gameMenu.setTile(2, 1);
                break;
            case 5:
                if (textId == 383) {
                    gameMenu.setTile(4, 1);
                } else {
                    gameMenu.setTile(10, 1);
                }
                menuRequest = 2;
                break;
            default:
                break;
        }
        needsRedraw = true;
    }

    /**
     * Saves the current message settings, puts in the ones that suit the text mode, draws, and
     * then puts the saved settings back. Callers therefore see no change in message state. In mode
     * 1, tiles 4 and 7 clear the message.
     */
    private static void updateAndDraw(Graphics graphics) {
        int savedLeft = leftSoftKeyId;
        int savedRight = rightSoftKeyId;
        boolean savedAnimated = softKeysAnimated;
        if (popupType == 1) {
            if (popupCancelable) {
                setSoftKeys(2, 0, true);
            } else {
                setSoftKeys(-1, 0, true);
            }
            if (gameMenu.tileIndex == 4 || gameMenu.tileIndex == 7) {
                setSoftKeys(-1, -1, false);
            }
        } else {
            setSoftKeys(-1, 1, true);
        }
        drawSoftKeys(graphics);
        setSoftKeys(savedRight, savedLeft, savedAnimated);
    }

    // Replaces each "%sN" placeholder (N a digit) with args[N]
    public static String formatPattern(String pattern, String[] args) {
        String result = "";
        // 37 is the '%' character. A pattern with no '%' is returned unchanged.
        if (pattern.indexOf(37) < 0) {
            return pattern;
        }
        int start = 0;
        int pos = 0;
        do {
            // Example: "%s0 of %s1" with {"3","5"} gives "3 of 5". Each match copies the text
            // since the last placeholder, adds args[digit], and skips the three placeholder
            // characters.
            if ((pos = pattern.indexOf(37, pos)) >= 0 && pos < pattern.length() - 2) {
                if (pattern.charAt(pos + 1) != 's') {
                    new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
                }
                int digit;
                // Subtracting 48 turns the character '0'..'9' into the index 0..9.
                if ((digit = pattern.charAt(pos + 2) - 48) >= 0 && digit <= 9) {
                    String part = new StringBuffer().append(result).append(pattern.substring(start, pos)).toString();
                    result = new StringBuffer().append(part).append(args[digit]).toString();
                    pos = start = pos + 3;
                } else {
                    // A '%' not followed by "s" and a digit is kept as text. The search just moves
                    // past it, and the later slice copies it.
                    pos++;
                }
            } else {
                // Adds the rest of the pattern after the last placeholder and ends the loop.
                result = new StringBuffer().append(result).append(pattern.substring(start)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    static String lookupString(int id) {
        return GameCanvas.getText(id);
    }

    /**
     * Maps a key code to one or two key indexes and reports whether any of them is down. Codes 256
     * and 2052 fall through to the check on key 7. Any code not listed returns false.
     */
    public static boolean isActionKey(int key) {
        boolean result = false;
        switch (key) {
            case 256:
                break;
            case 513:
                if (!GameCanvas.isKeyDown(1) && !GameCanvas.isKeyDown(8)) {
                    return result;
                }
                return true;
            case 1024:
                if (GameCanvas.isKeyDown(9)) {
                    result = true;
                }
                return result;
            case 2052:
                if (!GameCanvas.isKeyDown(3) && !GameCanvas.isKeyDown(10)) {
                    break;
                }
                result = true;
                break;
            case 8200:
                if (!GameCanvas.isKeyDown(4) && !GameCanvas.isKeyDown(12)) {
                    return result;
                }
                return true;
            case 16384:
                if (GameCanvas.isKeyDown(13)) {
                    result = true;
                }
                return result;
            case 32770:
                if (!GameCanvas.isKeyDown(2) && !GameCanvas.isKeyDown(14)) {
                    return result;
                }
                return true;
            case 65536:
                if (GameCanvas.isKeyDown(15)) {
                    result = true;
                }
                return result;
            default:
                return result;
        }
        if (GameCanvas.isKeyDown(7)) {
            result = true;
        }
        return result;
    }

    static int scaleAndOffset(int divisor, int value, int offset, int multiplier) {
        // Multiplies before dividing so that integer division loses less. For example, divisor 4,
        // value 10, offset 1 and multiplier 3 give 30/4+1 = 8. A divisor of 0 throws
        // ArithmeticException.
        return value * multiplier / divisor + offset;
    }

    private static void fillPattern(int value) {
        // 256 ints form exactly one 16x16 block for fillTiledRect. The array is created on the
        // first call.
        if (patternPixels == null) {
            patternPixels = new int[256];
        }
        // Refilling is skipped when the first entry already matches. This relies on every entry
        // having been set to the same value together.
        if (patternPixels[0] != value) {
            for (int i = 0; i < patternPixels.length; i++) {
                patternPixels[i] = value;
            }
        }
    }

    // Fills the rectangle with 16x16 blocks of patternPixels, clipped to the current clip
    private static void fillTiledRect(int x, int y, int width, int height) {
        int clipX = GameCanvas.graphics.getClipX();
        int clipY = GameCanvas.graphics.getClipY();
        int clipWidth = GameCanvas.graphics.getClipWidth();
        int clipHeight = GameCanvas.graphics.getClipHeight();
        // Narrows the clip to the overlap of the rectangle and the current clip. For example, a
        // clip of 0,0,240,320 and a rectangle of -10,5,50,20 give a clip of 0,5,40,20, so blocks
        // past the rectangle edge are cut off.
        GameCanvas.setClip(x > clipX ? x : clipX, y > clipY ? y : clipY,
                (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - (x > clipX ? x : clipX),
                (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - (y > clipY ? y : clipY));
        for (int tx = x; tx < width + x; tx += 16) {
            for (int ty = y; ty < height + y; ty += 16) {
                GameCanvas.graphics.drawRGB(patternPixels, 0, 16, tx, ty, 16, 16, true);
            }
        }
        // Puts back the caller's clip, which was saved at the start.
        GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Replaces saveData with a new 50-byte buffer of defaults and zeroes the matching progress
     * fields. Byte 36 and Actor.startLives are both set to 3, and byte 0 gets the first languageIds
     * entry.
     */
    private static void resetGameData() {
        (saveData = new byte[50])[7] = 1;
        saveData[4] = 1;
        saveData[6] = 0;
        saveData[9] = 0;
        saveData[0] = (byte) languageIds[0];
        saveData[38] = 0;
        saveData[44] = 0;
        saveData[40] = 0;
        saveData[49] = 0;
        comicMask = 0;
        achievementMask = 0;
        achievementTimer = 0;
        bestTime = 0;
        bestScore = 0;
        resultsShown = false;
        savedBonusPoints = 0;
        bonusPoints = 0;
        savedHealthPoints = 0;
        healthPoints = 0;
        savedEnergyPoints = 0;
        energyPoints = 0;
        saveData[36] = 3;
        Actor.startLives = 3;
        savedArmorPoints = 0;
        Actor.levelCounter = 0;
        energyPoints = 0;
        saveData[37] = 1;
    }

    // Packs the progress values big-endian into the "Spidey4" record
    public static void saveGameData() {
        try {
            // Bytes 2 and 49 are always written as 0, and byte 38 takes igpVisited. The other
            // offsets must stay the same as the ones loadGameData reads.
            saveData[2] = 0;
            saveData[10] = (byte) (comicMask >> 24);
            saveData[11] = (byte) (comicMask >>> 16);
            saveData[12] = (byte) (comicMask >>> 8);
            saveData[13] = (byte) comicMask;
            saveData[14] = (byte) (achievementMask >> 24);
            saveData[15] = (byte) (achievementMask >>> 16);
            saveData[16] = (byte) (achievementMask >>> 8);
            saveData[17] = (byte) achievementMask;
            saveData[18] = (byte) achievementTimer;
            saveData[38] = igpVisited;
            saveData[20] = (byte) (savedBonusPoints >> 24);
            saveData[21] = (byte) (savedBonusPoints >>> 16);
            saveData[22] = (byte) (savedBonusPoints >>> 8);
            saveData[23] = (byte) savedBonusPoints;
            saveData[24] = (byte) (savedHealthPoints >> 24);
            saveData[25] = (byte) (savedHealthPoints >>> 16);
            saveData[26] = (byte) (savedHealthPoints >>> 8);
            saveData[27] = (byte) savedHealthPoints;
            saveData[28] = (byte) (savedEnergyPoints >> 24);
            saveData[29] = (byte) (savedEnergyPoints >>> 16);
            saveData[30] = (byte) (savedEnergyPoints >>> 8);
            saveData[31] = (byte) savedEnergyPoints;
            saveData[32] = (byte) (savedArmorPoints >> 24);
            saveData[33] = (byte) (savedArmorPoints >>> 16);
            saveData[34] = (byte) (savedArmorPoints >>> 8);
            saveData[35] = (byte) savedArmorPoints;
            saveData[44] = (byte) (bestScore >> 24);
            saveData[45] = (byte) (bestScore >>> 16);
            saveData[46] = (byte) (bestScore >>> 8);
            saveData[47] = (byte) bestScore;
            saveData[40] = (byte) (bestTime >> 24);
            saveData[41] = (byte) (bestTime >>> 16);
            saveData[42] = (byte) (bestTime >>> 8);
            saveData[43] = (byte) bestTime;
            saveData[49] = 0;
            GameCanvas.writeRecord("Spidey4", saveData);
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Reads the save record into saveData and rebuilds the progress fields from it. When no record
     * exists, it sets finished, writes defaults and saves them at once.
     */
    private static void loadGameData() {
        if ((saveData = GameCanvas.readRecord("Spidey4")) == null) {
            finished = true;
            resetGameData();
            saveGameData();
        } else {
            // Each byte is masked with 0xff before shifting. Without the mask, a byte such as 0x80
            // would become -128 and fill the upper bits with ones.
            comicMask = (saveData[10] & 0xff) << 24 | (saveData[11] & 0xff) << 16 | (saveData[12] & 0xff) << 8 | saveData[13] & 0xff;
            achievementMask = (saveData[14] & 0xff) << 24 | (saveData[15] & 0xff) << 16 | (saveData[16] & 0xff) << 8 | saveData[17] & 0xff;
            // Read without a mask, so this value ranges from -128 to 127.
            achievementTimer = saveData[18];
            igpVisited = saveData[38];
            // The bonusPoints, healthPoints, energyPoints and armorPoints fields get the same
            // numbers as their stored counterparts, so both copies start equal after a load.
            bonusPoints = savedBonusPoints = (saveData[20] & 0xff) << 24 | (saveData[21] & 0xff) << 16 | (saveData[22] & 0xff) << 8 | saveData[23] & 0xff;
            healthPoints = savedHealthPoints = (saveData[24] & 0xff) << 24 | (saveData[25] & 0xff) << 16 | (saveData[26] & 0xff) << 8 | saveData[27] & 0xff;
            energyPoints = savedEnergyPoints = (saveData[28] & 0xff) << 24 | (saveData[29] & 0xff) << 16 | (saveData[30] & 0xff) << 8 | saveData[31] & 0xff;
            armorPoints = savedArmorPoints = (saveData[32] & 0xff) << 24 | (saveData[33] & 0xff) << 16 | (saveData[34] & 0xff) << 8 | saveData[35] & 0xff;
            bestTime = (saveData[40] & 0xff) << 24 | (saveData[41] & 0xff) << 16 | (saveData[42] & 0xff) << 8 | saveData[43] & 0xff;
            bestScore = (saveData[44] & 0xff) << 24 | (saveData[45] & 0xff) << 16 | (saveData[46] & 0xff) << 8 | saveData[47] & 0xff;
            Actor.startLives = saveData[36];
            resultsShown = false;
            saveData[37] = 1;
        }
        // Fall back to the first entry if byte 0 holds an unknown value
        int found = 0;
        // Runs after both the load path and the default path, so byte 0 always holds a languageIds
        // value when this method returns.
        for (int i = 0; i < languageIds.length; i++) {
            if (languageIds[i] == saveData[0]) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            saveData[0] = (byte) languageIds[0];
        }
    }

    /**
     * Reads the record, changes one byte and writes it back. The in-memory saveData is left as it
     * was, so a later saveGameData writes saveData's own byte at that index back over this change.
     */
    private static void setSaveByte(int index, int value) {
        byte[] record;
        (record = GameCanvas.readRecord("Spidey4"))[index] = (byte) value;
        GameCanvas.writeRecord("Spidey4", record);
    }

    /**
     * Keeps bytes 0 to 5, resets everything else and saves. It then reloads, so the static fields
     * match the record and byte 0 is checked again. Any exception ends the operation without
     * reporting it.
     */
    private static void resetPreservingHeader() {
        try {
            byte[] header = new byte[6];
            for (int i = 0; i < 6; i++) {
                header[i] = saveData[i];
            }
            resetGameData();
            for (int i = 0; i < 6; i++) {
                saveData[i] = header[i];
            }
            saveGameData();
            loadGameData();
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /*
     * Plays scripted cinematics whose tracks are read from one packed byte buffer, keeps a per-tile
     * physics flag map for tile layer 1, tests rectangles against actor lists while redrawing the
     * tiles under them, and draws full-screen black transition wipes. loadCinematics must run first,
     * since it sizes every per-track array and records where each track's script starts. The other
     * cinematic methods find a cinematic by linear search of its id and reach its tracks by summing
     * the track counts of the cinematics before it. beginCinematic and applyCinematicMode store that
     * range in currentTrackStart and currentTrackCount, which endCinematic later stops.
     */

    /**
     * Fill a rectangle with an RGB color.
     */
    private static void fillColorRect(int x , int y, int w, int h, int color){
        // Splits a packed 0xRRGGBB value into channels: 0xFF8000 gives 255, 128 and 0.
        GameCanvas.graphics.setColor( ( color >> 16) & 0xff   , ( color >> 8) & 0xff , color & 0xff   );
        GameCanvas.graphics.fillRect(x , y , w  , h);

    }

    /**
     * Draw text with one of the loaded sprites.
     *
     * @param spriteIndex sprite index
     * @param palette     palette set on the sprite before drawing
     * @param text        text to draw
     * @param x           X coordinate
     * @param y           Y coordinate
     * @param anchor      anchor passed on to drawText
     */
    public static void drawLabel(int spriteIndex, int palette, String text, int x, int y, int anchor) {
        // The palette is set on the shared sprite and stays set after the call, so later drawing
        // with the same sprite sees it.
        sprites[spriteIndex].setPalette(palette);
        sprites[spriteIndex].drawText(GameCanvas.graphics, text, x, y, anchor, true);
    }

    /**
     * Clear the full screen with black.
     */
    private static void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Horizontal window-blind effect.
     */
    private static void wipeBars(Graphics g) {
        // Bar width in pixels: type 16 shrinks it as the timer counts down, type 15 grows it, and
        // the divisor drops by one for type 15 so the last drawn frame reaches full width. Example
        // with duration 10 and width 240: type 16 at timer 5 gives 120; type 15 at timer 2 gives 8
        // * 240 / 9 = 213.
        int barWidth =
                (effectType == 16 ?
                        effectTimer :
                        (effectDuration - effectTimer)) * GameCanvas.width / (effectDuration - ( effectType == 15 ? 1 : 0 ));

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
                    g.fillRect(0, i * 40, barWidth, 40);
                } else {
                    g.fillRect(GameCanvas.width - barWidth, i * 40, barWidth, 40);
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
        int currentBoxWidth    = (t * GameCanvas.width)
                / (effectDuration - (effectType == 19 ? 1 : 0));
        int currentBoxHeight   = (t * GameCanvas.height)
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
                || ((effectType == 23) && (effectTimer == 1))) {
            clearScreen(g);
        } else {
            g.setColor(0x000000);
            // Every frame redraws all steps from 0 to the elapsed count, so a frame never depends
            // on what earlier frames drew.
            for (int step = 0; step <= effectDuration - effectTimer; step++){
                // First half, traced with duration 8: step 0 fills column 0 on even rows and
                // column 7 on odd rows, step 1 fills columns 2 and 5, so even columns fill from
                // the left and odd columns from the right.
                if (step < effectDuration / 2){
                    for (int row = 0; row < 8; row += 2){
						g.fillRect((step << 1) * 40, row * 40, 40, 40);
						g.fillRect(((((effectDuration / 2) - step) << 1) - 1) * 40, (row + 1) * 40, 40, 40);
					}
                } else {
                    // Second half fills the remaining columns: with duration 8, step 4 fills
                    // column 1 on even rows and column 6 on odd rows, step 5 fills columns 3 and
                    // 4, completing the checkerboard.
                    for (int row = 0; row < 8; row += 2){
						g.fillRect((((step - (effectDuration / 2)) << 1) + 1) * 40, row * 40, 40, 40);
						g.fillRect(((effectDuration - step - 1) << 1) * 40, (row + 1) * 40, 40, 40);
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

            // For list 8 an actor is skipped during a battle zone for actor types 5, 13 and 24
            // while the active zone's params[0] is 0, or type 6 unless its variant is 0x56,
            // when the rectangles do not overlap, or when rect starts left of the actor unless the
            // current action is levelIds[10] or levelIds[15].
            if (checkAgainstActors
                    && (
                    (
                            Actor.isBattlezoneActive()
                                    && ((((actor.type == 5)
                                    || (actor.type == 13)
                                    || (actor.type == 24))
                                    && (Actor.activeZone != null)
                                    && (Actor.activeZone.params[0] == 0))
                                    || ((actor.type == 6) && (actor.variant != 0x56))))
                                    || (rect[1] > other.bounds[3])
                                    || (rect[3] < other.bounds[1])
                                    || (rect[0] > other.bounds[2])
                                    || (rect[2] < other.bounds[0])
                                    || ((rect[0] < other.bounds[0])
                                    && (currentLevel != levelIds[10])
                                    && (currentLevel != levelIds[15]))
            )
            ) {
                continue;
            }

            // While the current action is levelIds[10], actors with ids 335, 316 and 334 in list 8
            // are passed over unless Actor.allowPlacement is set.
            if ((currentLevel == levelIds[10]) && checkAgainstActors) {
                if (((other.id == 335)
                        || (other.id == 316)
                        || (other.id == 334))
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
                        && ((actor.y - GameCanvas.fromFixed(actor.altitude) - 44)
                        > (other.bounds[1] + GameCanvas.fromFixed(actor.param - other.param) / 2))
                        && ( (iy1 - iy2)<0 ? -( iy1 - iy2 ) : (iy1 - iy2) ) > (2 * 20)
                ) {

                    if (ix2 > 0
                            && (actor.type == 5)
                            && (actor.x < other.bounds[2])) {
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
        GameCanvas.graphics.setColor( fillColor );
        for (int i = 0; i <= 0; i++) {
            GameCanvas.fillRect(x , y , w  , h );
        }
    }

    private static void setSoundOn(boolean on) {
        // saveData[1] holds 1 or 0, and SoundManager is switched on or off in the same call so the
        // stored flag and the sound state match.
        saveData[1] = (byte)(on ? 1 : 0);
        SoundManager.setSoundEnabled( on );
    }

    private static boolean isSoundOn() {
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
        if (isSoundOn()) {
            SoundManager.playSound(id, loop);
        }
    }

    /**
     * Stop all currently playing sound effects if sound is enabled.
     */
    static void stopSoundEffects() {
        if (isSoundOn()) {
            SoundManager.requestStop();
        }
    }

    /**
     * Stop cinematic sound if sound is enabled.
     */
    private static void stopCinematicSound() {
        if (isSoundOn()) {
            SoundManager.requestStop();
        }
    }

    /**
     * Play the confirm click (sound id 13).
     */
    private static void playConfirmSound() {
        playSoundEffect(13, false);
    }

    /**
     * Play the back click, the same sound id 13, not looping.
     */
    private static void playBackSound() {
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
                // A tile value below 0xFFFF indexes tilePhysics directly, so tilePhysics needs an
                // entry for every tile value the layer uses.
                int tileValue = TileLayer.getTileValue(1, x, y);

                // Empty tiles (value >= 0xFFFF) get no flags
                collisionMapBuffer[x + y * width] =
                        (tileValue >= 0xFFFF) ? (byte) 0 : tilePhysics[tileValue];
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
     * @param floatingOnly if true, redraw only tiles with physics flag 0x1
     */
    private static void repaintTiles(int x1, int y1, int x2, int y2, boolean floatingOnly) {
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
                // 0x2 one tile down; the same flags go to paintFrame.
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
                if (!floatingOnly
                        || ((collisionMap[i] & 0x1) != 0)) {
                    // Exceptions from paintFrame are caught per tile, so one failing tile does not
                    // stop the remaining tiles from drawing.
                    try {
                        currentTileset.paintFrame(
                                GameCanvas.graphics,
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
        trackCount = 0;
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
            trackCount += tracksPerCinematic[i];
        }

        new StringBuffer().append( "total tracks: " ).append( trackCount );

        // One extra slot holds the end offset of the last track, so every track can take its end
        // from the next entry.
        trackDataOffsets = new short[trackCount + 1];
        trackActive = new boolean[trackCount];
        trackTicks = new int[trackCount];
        trackKinds = new byte[trackCount];
        trackFlags = new byte[trackCount];
        lastKeyPositions = new int[trackCount];
        trackDataPositions = new int[trackCount];
        trackEnd = new int[trackCount];
        trackDx = new int[trackCount];
        trackDy = new int[trackCount];
        trackActors = new Actor[trackCount];
        trackSprites = new Actor[trackCount];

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

                for (int entry = 0; entry < entryCount; entry++) {
                    // Each entry starts with a two-byte object id and a one-byte command count.
                    dataPos += 2; // skip object ID
                    byte commandCount = data[dataPos];
                    dataPos++;
                    for (int command = 0; command < commandCount; command++) {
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
        trackDataOffsets[trackCount] = dataPos;
    }

    /**
     * Starts one global track: it first resets any earlier run, sets its end to the next track's
     * start offset, binds an actor for kind 2, and points the read position past the header.
     */
    private static void startTrack(int trackIndex, boolean loop) {

        new StringBuffer().append( "Starting track " ).append( trackIndex );
        // Stopping first releases any actor bound by an earlier run before the slot is reused.
        stopTrack(trackIndex);

        trackActive[trackIndex] = true;
        trackTicks[trackIndex] = -1;
        lastKeyPositions[trackIndex] = -1;

        trackEnd[trackIndex] = trackDataOffsets[trackIndex + 1];

        trackDx[trackIndex] = 0;
        trackDy[trackIndex] = 0;

        // Skips the kind and flags bytes to reach the actor id or entry count.
        int pos = trackDataOffsets[trackIndex]+2;
        switch (trackKinds[trackIndex]) {
            case 2:
                // Reads the two-byte little-endian actor id written in the track header.
                short actorId = (short) ((cinematicBytes[pos + 1] & 255) << 8 | cinematicBytes[pos] & 255);
                pos += 2;
                Actor actor = Actor.findById(actorId);

                new StringBuffer().append( "Getting actor = " ).append( actorId );
                if (actor != null) {
                    trackActors[trackIndex] = actor;

                    // Bound actors of types 1, 2, 3, 5 and 6 or a special type get action 22;
                    // stopTrack later gives action 23. If no actor has the id, the slot stays
                    // empty.
                    if ((actor.type == 3) || (actor.type == 1)
                            || (actor.type == 6) || (actor.type == 5)
                            || (actor.type == 2)
                            || Actor.isUnitType(actor.type)) {
                        actor.setAction(22, -1);
                    }

                }
                break;
            case 3:
                // Kind 3 carries an actor id too, which this run does not bind.
                pos += 2;
                break;
        }

        // Steps over the entry count, so for kinds 2 and 3 the read position lands on the first
        // entry's object id.
        pos += 2;

        trackDataPositions[trackIndex] = pos;

        // Bit 0x2 marks the track as looping for this run; the other flag bits keep their loaded
        // values.
        if (loop) {
            trackFlags[trackIndex] |= 0x2;
        } else {
            // 0xFFFFFFFD clears only bit 0x2.
            trackFlags[trackIndex] &= 0xFFFFFFFD;
        }

    }

    /**
     * Marks the track inactive and releases its actors; a type-6 actor with params[29] equal
     * to 1 is released without action 23.
     */
    private static void stopTrack(int trackIndex) {

        trackActive[trackIndex] = false;

        Actor actor = trackActors[trackIndex];
        // Only an actor that is present and not the type-6 case above gets action 23.
        if ((actor != null)
                && ((actor.type != 6) || (actor.params[29] != 1))) {
            actor.setAction(23, -1);
        }
        trackActors[trackIndex] = null;
        trackSprites[trackIndex] = null;

    }

    /**
     * Clears the loop bit on every track of the cinematic with this id so each track ends after
     * its current pass; running tracks keep running. Returns false if no cinematic has the id.
     */
    private static boolean clearTrackLoop(int cinematicId) {

        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {
                int trackBase = 0;

                // Global start of this cinematic's tracks, summed from the counts before it.
                for (int c = 0; c < i; c++) {
                    trackBase += tracksPerCinematic[c];
                }

                for (int k = 0; k < tracksPerCinematic[i]; ++k) {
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
                int trackBase = 0;

                for (int c = 0; c < i; c++) {
                    trackBase += tracksPerCinematic[c];
                }

                // Also replaces the range endCinematic will stop, even for modes 1 and 2.
                currentTrackStart = trackBase;
                currentTrackCount = tracksPerCinematic[i];

                for (int k = 0; k < currentTrackCount; k++) {
                    switch (mode) {
                        case 0:
                            stopTrack(currentTrackStart + k);
                            break;

                        case 1:
                            trackActive[currentTrackStart + k] = false;
                            break;

                        case 2:
                            trackActive[currentTrackStart + k] = true;
                            break;
                    }
                }
                new StringBuffer().append( "Stop Cinematic Track " ).append( i );
                return true;
            }
        }
        return false;
    }

    private static boolean startCinematic(int cinematicId, boolean skippable) {

        cinematicSkippable = skippable;

        // With skippable set, setSoftKeys(-2, 5, false) is called before the search, even when the
        // id turns out to be missing.
        if (skippable) {
            setSoftKeys(-2, 5, false);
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
        setPhase(2);
        cinematicNesting++;
        new StringBuffer().append( "Set Game State to Cinematic " ).append( cinematicNesting );
        focusObject = null;

        // The player is frozen and, if it has a script, set to mode 0 and reset; a missing player
        // is allowed here.
        if (player != null) {
            player.frozen = true;
            if (player.script != null) {
                player.setState(0);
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
    private static void startCinematicTracks(int index, boolean loop) {
        int trackBase = 0;

        for (int i = 0; i < index; i++) {
            trackBase += tracksPerCinematic[i];
        }

        new StringBuffer().append( "Num of tracks in : " ).append( index ).append( " = " ).append( tracksPerCinematic[index] );

        for (int i = 0; i < tracksPerCinematic[index]; i++) {
            startTrack(trackBase + i, loop);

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
        setPhase(3);

    }


    /**
     * Plays cinematic tracks stored in one shared byte buffer, with advanceTrack called once per
     * track per tick. Each track has a read offset, an end offset, a tick counter and a type: 1
     * moves the camera through tile layer 1's scroll, 2 moves trackActors[index] and 3 moves
     * trackSprites[index]. When a track's counter reaches the tick of its next key, that key's
     * commands run and work out a per-tick step toward the next key's position. The commands can
     * place actors, change their flags or animations, or pass work to setActorAction and
     * executeCommand. On the ticks between keys, tracks with flag bit 0 set add that step to
     * whatever they drive, and camera is kept equal to layer 1's scroll shifted left by eight bits.
     */

    /**
     * Set to true by command 11 and by camera interpolation, but not by command 12; it is never
     * cleared here.
     */
    private static boolean cameraMoved;

    /**
     * Advances one cinematic track by a tick. Track data is read as little-endian values.
     * Returns true once the track has no more keys.
     */
    private static boolean advanceTrack(int index) {
        // An ended track returns true without touching its counter or any other state.
        if (trackDataPositions[index] == -1) {
            return true;
        }
        // The counter moves before the compare, so after a key at tick 5 runs, the next call sees
        // 6.
        ++trackTicks[index];
        // Key layout: a two-byte little-endian signed tick, one count byte, then that many
        // commands, each an opcode byte followed by its operands. Because the match is by
        // equality, tick values must rise strictly from key to key, since a key whose tick is at
        // or below the counter is never reached. Ticks above 32767 read back as negative.
        short targetTick = (short) ((cinematicBytes[trackDataPositions[index] + 1] & 0xFF) << 8 | cinematicBytes[trackDataPositions[index]] & 0xFF);
        if (trackTicks[index] == targetTick) {
            int pos = trackDataPositions[index] + 2;
            // The count is read unsigned (0 to 255). A count of zero runs nothing, and the key
            // only moves the track on to the next one.
            int commandCount = cinematicBytes[pos++] & 0xFF;
            for (int i = 0; i < commandCount; ++i) {
                // Only each case knows its operand length, so the data may hold only these
                // opcodes. An opcode without a case reads no operands, and its operand bytes would
                // then be read as opcodes.
                switch (cinematicBytes[pos++] & 0xFF) {
                    case 11: {
                        // Two signed 16-bit little-endian operands give layer 1's new top-left
                        // scroll; bytes 0x2C, 0x01 read as 300.
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        TileLayer.setScroll(1, arg1, arg2);
                        // The camera is reloaded from the layer rather than from arg1 and arg2, so
                        // it matches whatever setScroll stored; layerState[1][12] serves as X and
                        // getScrollY(1) as Y.
                        CinematicPlayer.camera.x = TileLayer.layerState[1][12] << 8;
                        CinematicPlayer.camera.y = TileLayer.getScrollY(1) << 8;
                        // Only this command and camera interpolation call refreshView; command 12
                        // moves the scroll without it.
                        Actor.refreshView();
                        CinematicPlayer.cameraMoved = true;
                        CinematicPlayer.focusObject = null;
                        break;
                    }
                    case 12: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // Centers the view on the point: with a 240 by 320 view, point (500, 400)
                        // gives scroll (380, 240).
                        TileLayer.setScroll(1, arg1 - screenWidth / 2, arg2 - screenHeight / 2);
                        CinematicPlayer.camera.x = TileLayer.layerState[1][12] << 8;
                        CinematicPlayer.camera.y = TileLayer.getScrollY(1) << 8;
                        CinematicPlayer.focusObject = null;
                        break;
                    }
                    case 13: {
                        // Opcode 13 reads nothing and only steps over five operand bytes, one then
                        // two then two; opcodes 31 and 32 likewise skip four and two.
                        ++pos;
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 21: {
                        new StringBuffer().append("Object Track Index ").append(index);
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        new StringBuffer().append("Object SetPos ").append(index).append(", ").append(arg1).append(", ").append(arg2);
                        // Operands are whole pixels and shifting left by 8 converts them to actor
                        // units, e.g. 10 becomes 2560.
                        CinematicPlayer.trackActors[index].x = arg1 << 8;
                        CinematicPlayer.trackActors[index].y = arg2 << 8;
                        break;
                    }
                    case 22: {
                        int arg2 = cinematicBytes[pos++] & 0xFF;
                        new StringBuffer().append("Object ").append(CinematicPlayer.trackActors[index].id).append(" SetAnim ").append(arg2);
                        // The single unsigned byte operand (0 to 255) is passed as the animation,
                        // with -1 as the second argument.
                        CinematicPlayer.trackActors[index].anim.setTile(arg2, -1);
                        break;
                    }
                    case 23: {
                        // A four-byte little-endian operand, so bit 31 can make it negative.
                        int arg1 = (cinematicBytes[pos + 3] & 0xFF) << 24 | (cinematicBytes[pos + 2] & 0xFF) << 16 | (cinematicBytes[pos + 1] & 0xFF) << 8 | (cinematicBytes
                                [pos] & 0xFF);
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(CinematicPlayer.trackActors[index].spriteId).append(" mmap ").append(CinematicPlayer
                                .trackActors[index].mapId).append(" Object AddFlags ").append(arg1);
                        // Bit 0x800000 also sets frozen and 0x20000000 sets animPaused, alongside
                        // storing the bits in flags.
                        if ((arg1 & 0x800000) != 0x0) {
                            CinematicPlayer.trackActors[index].frozen = true;
                        }
                        if ((arg1 & 0x20000000) != 0x0) {
                            new StringBuffer().append("Stop the Object Anim at Index = ").append(index);
                            CinematicPlayer.trackActors[index].animPaused = true;
                        }
                        // Assigns the operand as the whole flags word, so bits set earlier are
                        // dropped; sprite command 43 ORs instead.
                        CinematicPlayer.trackActors[index].flags = arg1;
                        break;
                    }
                    case 24: {
                        int arg1 = (cinematicBytes[pos + 3] & 0xFF) << 24 | (cinematicBytes[pos + 2] & 0xFF) << 16 | (cinematicBytes[pos + 1] & 0xFF) << 8 | (cinematicBytes
                                [pos] & 0xFF);
                        pos += 4;
                        new StringBuffer().append("Sprite ").append(CinematicPlayer.trackActors[index].spriteId).append(" mmap ").append(CinematicPlayer
                                .trackActors[index].mapId).append(" Object RemoveFlags ").append(arg1);
                        // Clears the same two booleans for the same bits, then removes only the
                        // operand's bits from flags and leaves the rest as they were.
                        if ((arg1 & 0x800000) != 0x0) {
                            CinematicPlayer.trackActors[index].frozen = false;
                        }
                        if ((arg1 & 0x20000000) != 0x0) {
                            new StringBuffer().append("Resume the Object Anim  at Index = ").append(index);
                            CinematicPlayer.trackActors[index].animPaused = false;
                        }
                        CinematicPlayer.trackActors[index].flags &= ~arg1;
                        break;
                    }
                    case 31: {
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        pos += 2;
                        break;
                    }
                    case 34: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // Unused trailing arguments are passed as -1: command 34 supplies two
                        // values, 35 three and 36 four.
                        setActorAction(arg1, arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        setActorAction(arg1, arg2, arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        setActorAction(arg1, arg2, arg3, arg4);
                        break;
                    }
                    case 37: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // Commands 37 to 39 take the event id itself from the data and fill the
                        // unused slots with -1.
                        executeCommand(arg1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(arg1, arg2, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(arg1, arg2, arg3, -1, -1);
                        break;
                    }
                    case 41: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // Commands 41 and 42 do for trackSprites what 21 and 22 do for
                        // trackActors.
                        CinematicPlayer.trackSprites[index].x = arg1 << 8;
                        CinematicPlayer.trackSprites[index].y = arg2 << 8;
                        break;
                    }
                    case 42: {
                        int arg2 = cinematicBytes[pos++] & 0xFF;
                        CinematicPlayer.trackSprites[index].anim.setTile(arg2, -1);
                        break;
                    }
                    case 43: {
                        int arg1 = (cinematicBytes[pos + 3] & 0xFF) << 24 | (cinematicBytes[pos + 2] & 0xFF) << 16 | (cinematicBytes[pos + 1] & 0xFF) << 8 | (cinematicBytes
                                [pos] & 0xFF);
                        pos += 4;
                        // Unlike 23, when bit 0x800000 is present only frozen changes. The break
                        // skips the OR, so none of the operand's bits reach flags; otherwise all
                        // of them are ORed in.
                        if ((arg1 & 0x800000) != 0x0) {
                            CinematicPlayer.trackSprites[index].frozen = true;
                            break;
                        }
                        CinematicPlayer.trackSprites[index].flags |= arg1;
                        break;
                    }
                    case 44: {
                        int arg1 = (cinematicBytes[pos + 3] & 0xFF) << 24 | (cinematicBytes[pos + 2] & 0xFF) << 16 | (cinematicBytes[pos + 1] & 0xFF) << 8 | (cinematicBytes
                                [pos] & 0xFF);
                        pos += 4;
                        // Mirrors 43: with bit 0x800000 only frozen is cleared and flags stay
                        // untouched; otherwise the operand's bits are cleared from flags.
                        if ((arg1 & 0x800000) != 0x0) {
                            CinematicPlayer.trackSprites[index].frozen = false;
                            break;
                        }
                        CinematicPlayer.trackSprites[index].flags &= ~arg1;
                        break;
                    }
                    case 50: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(arg1).append("   ").append(arg2);
                        new StringBuffer().append("Starting ").append(arg2);
                        // Commands 50 to 56 use fixed event ids: 50 gives 100, 51 gives 104, 52
                        // gives 105, 53 gives 103, 54 gives 106 and 56 gives 107.
                        executeCommand(100, arg1, arg2, -1, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(104, arg1, arg2, -1, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(105, arg1, arg2, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(103, arg1, -1, -1, -1);
                        break;
                    }
                    case 54: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(106, arg1, -1, -1, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg5 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // Command 55 does the work of 51, 52 and 54 in one command: operands 1 and
                        // 2 go to event 104, 4 and 5 to 105, and 3 to 106, queued in that order.
                        executeCommand(104, arg1, arg2, -1, -1);
                        executeCommand(105, arg4, arg5, -1, -1);
                        executeCommand(106, arg3, -1, -1, -1);
                        break;
                    }
                    case 56: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(107, arg1, arg2, -1, -1);
                        break;
                    }
                    case 57: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // All four operands are read before the test, so pos always moves 8 bytes
                        // whether or not the event is queued.
                        if (CinematicPlayer.conditionResult) {
                            executeCommand(arg1, arg2, arg3, arg4, -1);
                            break;
                        }
                        break;
                    }
                    case 58: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(109, arg1, arg2, -1, -1);
                        break;
                    }
                    case 59: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // The opposite branch from 57, with fixed event id 110 and all four
                        // operands passed on.
                        if (!CinematicPlayer.conditionResult) {
                            executeCommand(110, arg1, arg2, arg3, arg4);
                            break;
                        }
                        break;
                    }
                    case 60: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // Fixed ids from here on: 60 gives 111, 61 gives 112, 62 gives 113, 64
                        // gives 116, 65 gives 118, 66 gives 119, 67 gives 121, 68 gives 122, 69
                        // gives 123, 70 gives 124, 71 gives 129, 72 gives 134, 73 gives 135 and 74
                        // gives 136.
                        executeCommand(111, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 61: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(112, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 62: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(113, arg1, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg4 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        // Like 57 but with no conditionResult test, so the event is always queued.
                        executeCommand(arg1, arg2, arg3, arg4, -1);
                        break;
                    }
                    case 64: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(116, arg1, -1, -1, -1);
                        break;
                    }
                    case 65: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(118, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(119, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(121, arg1, arg2, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(122, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 69: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(123, arg1, -1, -1, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(124, arg1, -1, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(129, arg1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg3 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(134, arg1, arg2, arg3, -1);
                        break;
                    }
                    case 73: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(135, arg1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        short arg2 = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                        pos += 2;
                        executeCommand(136, arg1, arg2, -1, -1);
                        break;
                    }
                }
            }
            // Steps are zeroed first, so a track whose next key does not begin with a position
            // command stays still until that key runs.
            CinematicPlayer.trackDx[index] = 0;
            CinematicPlayer.trackDy[index] = 0;
            CinematicPlayer.lastKeyPositions[index] = trackDataPositions[index];
            // pos now sits just past the last command. Reaching trackEnd ends the track, but this
            // call still returns false and only the next call returns true.
            if (pos >= CinematicPlayer.trackEnd[index]) {
                trackDataPositions[index] = -1;
            }
            else {
                trackDataPositions[index] = pos;
                int currentTick = trackTicks[index];
                // The next tick is only peeked: trackDataPositions still points at it, so the next match
                // reads the same two bytes.
                short nextTick = (short) ((cinematicBytes[pos + 1] & 0xFF) << 8 | cinematicBytes[pos] & 0xFF);
                // Per-tick steps that interpolate toward the next key's position
                switch (trackKinds[index]) {
                    // Only the next key's first command is checked: pos+2 is its count, pos+3 its
                    // opcode, and pos+4 and pos+6 its X and Y. A position command later in that
                    // key gets no step, and the target jumps there when the key runs.
                    case 1: {
                        if (cinematicBytes[pos + 3] == 11) {
                            short arg1 = (short) ((cinematicBytes[pos + 4 + 1] & 0xFF) << 8 | cinematicBytes[pos + 4] & 0xFF);
                            short arg2 = (short) ((cinematicBytes[pos + 6 + 1] & 0xFF) << 8 | cinematicBytes[pos + 6] & 0xFF);
                            // Both operands share the eight-bit-shifted scale: moving scroll X
                            // from 100 to 164 between ticks 10 and 26 passes 64<<8 = 16384 and
                            // 16<<8 = 4096. The distance is measured from the scroll at the moment
                            // this key runs.
                            CinematicPlayer.trackDx[index] = GameCanvas.fixedDiv((arg1 - TileLayer.layerState[1][12]) << 8, (nextTick - currentTick) << 8);
                            CinematicPlayer.trackDy[index] = GameCanvas.fixedDiv((arg2 - TileLayer.getScrollY(1)) << 8, (nextTick - currentTick) << 8);
                            break;
                        }
                        if (cinematicBytes[pos + 3] == 12) {
                            // A centered target is first turned into a top-left scroll, as command
                            // 12 does, so both camera cases measure the same quantity.
                            int centerX = (short) ((cinematicBytes[pos + 4 + 1] & 0xFF) << 8 | cinematicBytes[pos + 4] & 0xFF) - screenWidth / 2;
                            int centerY = (short) ((cinematicBytes[pos + 6 + 1] & 0xFF) << 8 | cinematicBytes[pos + 6] & 0xFF) - screenHeight / 2;
                            CinematicPlayer.trackDx[index] = GameCanvas.fixedDiv((centerX - TileLayer.layerState[1][12]) << 8, (nextTick - currentTick) << 8);
                            CinematicPlayer.trackDy[index] = GameCanvas.fixedDiv((centerY - TileLayer.getScrollY(1)) << 8, (nextTick - currentTick) << 8);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (cinematicBytes[pos + 3] == 21) {
                            short arg1 = (short) ((cinematicBytes[pos + 4 + 1] & 0xFF) << 8 | cinematicBytes[pos + 4] & 0xFF);
                            short arg2 = (short) ((cinematicBytes[pos + 6 + 1] & 0xFF) << 8 | cinematicBytes[pos + 6] & 0xFF);
                            // The actor's x is already in shifted units, so only the target is
                            // shifted before minusOffset measures the gap from the current
                            // position.
                            CinematicPlayer.trackDx[index] = GameCanvas.fixedDiv(GameCanvas.minusOffset(arg1 << 8, CinematicPlayer.trackActors[index].x), (nextTick - currentTick) << 8);
                            CinematicPlayer.trackDy[index] = GameCanvas.fixedDiv(GameCanvas.minusOffset(arg2 << 8, CinematicPlayer.trackActors[index].y), (nextTick - currentTick) << 8);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (cinematicBytes[pos + 3] == 41) {
                            short arg1 = (short) ((cinematicBytes[pos + 4 + 1] & 0xFF) << 8 | cinematicBytes[pos + 4] & 0xFF);
                            short arg2 = (short) ((cinematicBytes[pos + 6 + 1] & 0xFF) << 8 | cinematicBytes[pos + 6] & 0xFF);
                            // Same step calculation as type 2, measured from the sprite actor's
                            // current position.
                            CinematicPlayer.trackDx[index] = GameCanvas.fixedDiv(GameCanvas.minusOffset(arg1 << 8, CinematicPlayer.trackSprites[index].x), (nextTick - currentTick) << 8);
                            CinematicPlayer.trackDy[index] = GameCanvas.fixedDiv(GameCanvas.minusOffset(arg2 << 8, CinematicPlayer.trackSprites[index].y), (nextTick - currentTick) << 8);
                            break;
                        }
                        break;
                    }
                }
            }
        }
        else {
            // Reached only on ticks that do not match a key; on a key tick the target is placed by
            // commands or left where it is.
            int flagBits = CinematicPlayer.trackFlags[index];
            if ((flagBits & 0x1) != 0x0) {
                switch (CinematicPlayer.trackKinds[index]) {
                    case 1: {
                        // The new camera position is the current scroll plus the step. It is
                        // written to the layer as whole pixels through fromFixed and then reloaded
                        // from the layer, so any fraction of a pixel the step adds is dropped and
                        // does not build up from tick to tick.
                        CinematicPlayer.camera.x = (TileLayer.layerState[1][12] << 8) + CinematicPlayer.trackDx[index];
                        CinematicPlayer.camera.y = (TileLayer.getScrollY(1) << 8) + CinematicPlayer.trackDy[index];
                        TileLayer.setScroll(1, GameCanvas.fromFixed(CinematicPlayer.camera.x), GameCanvas.fromFixed(CinematicPlayer.camera.y));
                        CinematicPlayer.camera.x = TileLayer.layerState[1][12] << 8;
                        CinematicPlayer.camera.y = TileLayer.getScrollY(1) << 8;
                        Actor.refreshView();
                        // Camera interpolation marks cameraMoved each tick it runs, as command 11
                        // does.
                        cameraMoved = true;
                        break;
                    }
                    case 2: {
                        CinematicPlayer.trackActors[index].x += CinematicPlayer.trackDx[index];
                        CinematicPlayer.trackActors[index].y += CinematicPlayer.trackDy[index];
                        // Object actors get updateScreenPosition() only on interpolated ticks of a
                        // type 2 track; sprite actors in case 3 are moved without it.
                        CinematicPlayer.trackActors[index].updateScreenPosition();
                        break;
                    }
                    case 3: {
                        CinematicPlayer.trackSprites[index].x += CinematicPlayer.trackDx[index];
                        CinematicPlayer.trackSprites[index].y += CinematicPlayer.trackDy[index];
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        // Returned on every call that advanced the counter, including the one that ended the
        // track.
        return false;
    }
    

    /**
     * Interprets level and cinematic script commands, with executeCommand as the single entry point,
     * dispatching on an opcode with up to four integer parameters. Commands start or stop cinematic
     * tracks, evaluate conditions, write progress into saveData, drive dialog, camera, transition and
     * overlay state, and change screens at the end of a level. All state is static and shared between
     * calls. Conditions depend on call order: 103 initialises the result, 104 and 105 load the two
     * operands, 106 folds a comparison into the result, and 107 to 110 then act on it. The track
     * helpers walk the trackActive and trackFlags arrays, which hold one entry per cinematic
     * track.
     */

    /**
     * Advances every track of the current regular cinematic and returns true only if each
     * advanceTrack call returned true. An empty range returns true.
     */
    private static boolean advanceCinematic() {
        boolean allDone = true;
        // Cleared before the loop, so updateDuringCinematic fires after this pass unless
        // allLoadedFlag becomes true during the advances.
        allLoadedFlag = false;
        for(int i = 0; i < currentTrackCount; i++)
            allDone &= advanceTrack(currentTrackStart + i);

        if(!allLoadedFlag)
            Actor.updateDuringCinematic();
        return allDone;
    }

    /**
     * Advances background tracks, meaning active tracks outside the current regular range. A track
     * that reports true from advanceTrack is restarted if it has trackFlags bit 2, otherwise it is
     * stopped.
     */
    private static void advanceBackgroundTracks() {
        for(int i = 0; i < trackCount; i++)
            if(trackActive[i] && (i < currentTrackStart || i >= currentTrackStart + currentTrackCount) && advanceTrack(i))
                if((trackFlags[i] & 2) != 0) {
                    startTrack(i, true);
                } else {
                    stopTrack(i);
                    new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
                }

    }

    /** Runs one script command: opcode picks the command, the others are its parameters. */
    static void executeCommand(int opcode, int arg1, int arg2, int arg3, int arg4) {
        Actor actor;
        // Opcodes not listed in this switch reach the default case and do nothing.
        switch(opcode) {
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
            // These unit commands all forward the target arg1 and the opcode itself to
            // setActorAction, with both remaining arguments set to -1.
            setActorAction(arg1, opcode, -1, -1);
            break;

        // Starts a cinematic whose id is arg2, with the form chosen by arg1: 0 is regular, 1 is a
        // play-once background, 2 is a looping background, and 1000 or more is a skippable regular
        // cinematic. Form values 3 to 999 do nothing beyond clearing countdownActive.
        case 100: // 'd'
            countdownActive = false;
            if(arg1 == 0) {
                new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(arg2);
                startCinematic(arg2, false);
                return;
            }
            if(arg1 == 1) {
                new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ").append(arg2);
                startBackgroundCinematic(arg2, false);
                return;
            }
            if(arg1 == 2) {
                new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ").append(arg2);
                startBackgroundCinematic(arg2, true);
                return;
            }
            if(arg1 >= 1000) {
                new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
                // For example, arg1 == 1040 stores a skipCinematicId of 40 before the skippable
                // cinematic starts.
                skipCinematicId = arg1 % 1000;
                startCinematic(arg2, true);
                return;
            }
            break;

        case 101: // 'e'
            new StringBuffer().append("Hey Stop Cinematic ID ").append(arg1).append(" cmd ").append(arg2);
            // Passes the cinematic id and the sub-command straight through to applyCinematicMode.
            applyCinematicMode(arg1, arg2);
            return;

        case 102: // 'f'
            new StringBuffer().append("Stop Cinematic when its finished running ID ").append(arg1);
            // Clears the loop on track arg1, so the track stops after its current run.
            clearTrackLoop(arg1);
            return;

        // Starts a condition chain. Mode 0 (AND) seeds the result with true, so any failed
        // comparison makes it false for good. Mode 1 (OR) seeds it with false, so any passing
        // comparison makes it true for good. Any other arg1 leaves the previous state untouched.
        case 103: // 'g'
            new StringBuffer().append("INIT CONDITION MODE ").append(arg1);
            switch(arg1) {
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
            // Any arg1 below 2, including negative values, is stored as a literal operand.
            if(arg1 < 2) {
                new StringBuffer().append("Set false/true Condition Value 1 = ").append(arg1);
                conditionLeft = arg1;
                return;
            }
            if(arg1 == 2) {
                new StringBuffer().append("Set variable Condition Value 1 = ").append(arg2);
                conditionLeft = arg2;
                return;
            }
            // Source 3 copies the current condition result as 1 or 0, which lets one chain's
            // outcome feed the next.
            if(arg1 == 3) {
                if(conditionResult) {
                    conditionLeft = 1;
                    return;
                }
                conditionLeft = 0;
                return;
            }
            // Source 4 reads saveData[arg2]. The byte is sign-extended, so stored values above 127
            // come back negative.
            if(arg1 == 4) {
                new StringBuffer().append(arg2).append(" Set data Condition Value 1 = ").append(saveData[arg2]);
                conditionLeft = saveData[arg2];
                return;
            }
            if(arg1 == 5) {
                new StringBuffer().append("Set temp Condition Value 1 = ").append(tempValues[arg2]);
                conditionLeft = tempValues[arg2];
                return;
            }
            if(arg1 > 5) {
                return;
            }
            break;

        case 105: // 'i'
            // Operand sources match command 104 exactly, but this command fills conditionRight
            // instead.
            if(arg1 < 2) {
                new StringBuffer().append("Set false/true Condition Value 2 = ").append(arg1);
                conditionRight = arg1;
                return;
            }
            if(arg1 == 2) {
                new StringBuffer().append("Set variable Condition Value 2 = ").append(arg2);
                conditionRight = arg2;
                return;
            }
            if(arg1 == 3) {
                if(conditionResult) {
                    conditionRight = 1;
                    return;
                }
                conditionRight = 0;
                return;
            }
            if(arg1 == 4) {
                new StringBuffer().append("Set data Condition Value 2 = ").append(saveData[arg2]);
                conditionRight = saveData[arg2];
                return;
            }
            if(arg1 == 5) {
                new StringBuffer().append("Set temp Condition Value 2 = ").append(tempValues[arg2]);
                conditionRight = tempValues[arg2];
                return;
            }
            if(arg1 > 5) {
                return;
            }
            break;

        // arg1 picks the comparison conditionLeft op conditionRight: 0 is ==, 1 is !=, 2 is <, 3 is
        // >, 4 is >=, 5 is <=. An unknown arg1 leaves the result unchanged.
        case 106: // 'arg1'
            switch(arg1) {
            case 0: // '\0'
                // OR mode only ever raises the result. AND mode clears it unless both this
                // comparison and the earlier result hold. For example, in AND mode with operands 3
                // and 5, arg1 == 2 keeps true, and a later arg1 == 0 makes it false.
                if(conditionOrMode) {
                    if(conditionLeft == conditionRight)
                        conditionResult = true;
                    break;
                }
                if(conditionLeft == conditionRight && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 1: // '\001'
                if(conditionOrMode) {
                    if(conditionLeft != conditionRight)
                        conditionResult = true;
                    break;
                }
                if(conditionLeft != conditionRight && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 2: // '\002'
                if(conditionOrMode) {
                    if(conditionLeft < conditionRight)
                        conditionResult = true;
                    break;
                }
                if(conditionLeft < conditionRight && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 3: // '\003'
                if(conditionOrMode) {
                    if(conditionLeft > conditionRight)
                        conditionResult = true;
                    break;
                }
                if(conditionLeft > conditionRight && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 4: // '\004'
                if(conditionOrMode) {
                    if(conditionLeft >= conditionRight)
                        conditionResult = true;
                    break;
                }
                if(conditionLeft >= conditionRight && conditionResult) {
                    conditionResult = true;
                    break;
                }
                conditionResult = false;
                break;

            case 5: // '\005'
                if(conditionOrMode) {
                    if(conditionLeft <= conditionRight)
                        conditionResult = true;
                    break;
                }
                if(conditionLeft <= conditionRight && conditionResult) {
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

        case 107: // 'arg2'
            // Uses the same form codes as command 100, but only when the condition result is true,
            // and it does not clear countdownActive.
            if(conditionResult) {
                if(arg1 == 0) {
                    new StringBuffer().append("Conditions Regular Cinematic Id = ").append(arg2);
                    startCinematic(arg2, false);
                    return;
                }
                if(arg1 == 1) {
                    new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(arg2);
                    startBackgroundCinematic(arg2, false);
                    return;
                }
                if(arg1 == 2) {
                    new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(arg2);
                    startBackgroundCinematic(arg2, true);
                    return;
                }
                if(arg1 >= 1000) {
                    new StringBuffer().append("Conditions  a Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
                    skipCinematicId = arg1 % 1000;
                    startCinematic(arg2, true);
                    return;
                }
            }
            break;

        case 108: // 'arg3'
            if(conditionResult) {
                // Runs a nested command when the result is true. The parameters shift down one
                // place and the last slot becomes -1. For example, (108, 116, 3, ...) plays
                // scriptSounds[3].
                executeCommand(arg1, arg2, arg3, arg4, -1);
                return;
            }
            break;

        case 109: // 'm'
            // The negated counterpart of command 107: it starts the cinematic only when the
            // condition result is false.
            if(!conditionResult) {
                if(arg1 == 0) {
                    new StringBuffer().append("Conditions Regular Cinematic Id = ").append(arg2);
                    startCinematic(arg2, false);
                    return;
                }
                if(arg1 == 1) {
                    new StringBuffer().append("Conditions play once Background Cinematic Id = ").append(arg2);
                    startBackgroundCinematic(arg2, false);
                    return;
                }
                if(arg1 == 2) {
                    new StringBuffer().append("Conditions loop Background Cinematic Id = ").append(arg2);
                    startBackgroundCinematic(arg2, true);
                    return;
                }
                if(arg1 >= 1000) {
                    new StringBuffer().append("Conditions  Regular Skippable Cinematic form with cinematic Id = ").append(arg2);
                    skipCinematicId = arg1 % 1000;
                    startCinematic(arg2, true);
                    return;
                }
            }
            break;

        case 110: // 'n'
            // The negated counterpart of command 108: it runs the nested command only when the
            // condition result is false.
            if(!conditionResult) {
                executeCommand(arg1, arg2, arg3, arg4, -1);
                return;
            }
            break;

        case 111: // 'o'
            // Opens dialog. Both flags are cleared first, so a new dialog never inherits
            // exclusivity or the active state.
            exclusiveDialog = false;
            dialogActive = false;
            // With arg2 > 0 the text is attached to actor arg2. If that actor is missing, the
            // method returns before setPhase(1), so the phase never changes.
            if(arg2 > 0) {
                if(Actor.findById(arg2) == null)
                    return;
                // Mode 0 makes the dialog exclusive: every actor in list 1 loses its pending
                // dialog before actor arg2 receives its own.
                if(arg3 == 0) {
                    exclusiveDialog = true;
                    for(Actor listed = Actor.actorLists[1]; listed != null; listed = listed.next) {
                        listed.dialogId = -1;
                        listed.dialogMode = 0;
                    }

                }
                actor = Actor.findById(arg2);
                // Text ids are 400 plus the low three decimal digits of arg1. For example, arg1 ==
                // 16018 selects text 418.
                actor.dialogId = 400 + arg1 % 1000;
                actor.dialogMode = arg3;
                speakerId = actor.id;
            } else {
                speakerId = 0;
                new StringBuffer().append("param2 = ").append(arg1).append(" ").append(currentLevel);
                // With arg2 <= 0 a text box is shown with no speaker. The text is split at width
                // 133 using sprites[1], wrapped into three lines, and shown starting from the first
                // line.
                dialogText = GameCanvas.getText(400 + arg1 % 1000);
                linesPerPage = 3;
                textLines = sprites[1].splitText(dialogText, 133);
                paginateLines(dialogText, textLines, pageLines, linesPerPage);
                dialogLineCount = pageLines[0];
                dialogLine = 0;
                dialogStep = 1;
                dialogBox.setTile(12, 1);
                // dialogActive is set only for these two arg1 values, and only while currentLevel
                // equals levelIds[11].
                if(currentLevel == levelIds[11] && (arg1 == 16018 || arg1 == 16019))
                    dialogActive = true;
            }
            setPhase(1);
            return;

        case 112: // 'p'
            // Writes saveData[arg3] from source arg1, using the same source codes as command 104.
            // Each value is stored as its low 8 bits.
            if(arg1 < 2) {
                new StringBuffer().append("Set false/true RMS Value  = ").append(arg1);
                saveData[arg3] = (byte)arg1;
            } else
            if(arg1 == 2) {
                new StringBuffer().append("Set variable RMS").append(arg3).append("Value  = ").append(arg2);
                saveData[arg3] = (byte)arg2;
            } else
            if(arg1 == 3) {
                if(conditionResult) {
                    saveData[arg3] = 1;
                } else {
                    saveData[arg3] = 0;
                }
            } else
            if(arg1 == 4) {
                new StringBuffer().append("Set RMS data RMS Value = ").append(saveData[arg2]);
                saveData[arg3] = saveData[arg2];
            } else
            if(arg1 == 5) {
                new StringBuffer().append("Set RMS data temp value = ").append(tempValues[arg2]);
                saveData[arg3] = (byte)tempValues[arg2];
            }
            // Writing slot 19 can raise saveData[9] to the stored value's menu index, but only
            // when that index is higher than the saved one and below 11. The game is then saved.
            if(arg3 == 19 && indexOfLevel(saveData[arg3]) > saveData[9] && indexOfLevel(saveData[arg3]) < 11) {
                saveData[9] = (byte)indexOfLevel(saveData[arg3]);
                saveGameData();
                return;
            }
            break;

        case 113: // 'q'
            // Centres the camera on actor arg1. The scroll target is the actor's position minus
            // half the screen size.
            if(Actor.findById(arg1) == null)
                return;
            if((actor = Actor.findById(arg1)) != null) {
                int actorX = GameCanvas.fromFixed(actor.x);
                int actorY = GameCanvas.fromFixed(actor.y);
                TileLayer.setScroll(1, actorX - screenWidth / 2, actorY - screenHeight / 2);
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
            new StringBuffer().append("Load next level called ").append(arg1);
            new StringBuffer().append(" GetLevelIndex(param2) : ").append(indexOfLevel(arg1)).append(" gameRMSData[RMS.LAST_LEVEL] ").append(saveData[9]).append(" gameMissionMode : ").append(missionMode);
            // Progress is saved only outside mission mode, and only when arg1's menu index is
            // either a new highest index below 11 or exactly 13. Index 13 saves the lives count
            // without raising saveData[9].
            if((indexOfLevel(arg1) > saveData[9] && indexOfLevel(arg1) < 11 || indexOfLevel(arg1) == 13) && !missionMode) {
                if(indexOfLevel(arg1) != 13)
                    saveData[9] = (byte)indexOfLevel(arg1);
                saveData[36] = (byte)Actor.lives;
                new StringBuffer().append("TRACE SET SPIDEY LIVES ").append(Actor.lives);
                new StringBuffer().append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! Save Last Level = ").append(saveData[9]);
                saveGameData();
            }
            new StringBuffer().append("tutorial from extras: ").append(tutorialFromExtras).append("  cActor.fromExtras: ").append(Actor.fromExtras);
            // When currentLevel equals levelIds[15], a lower non-zero time by a living player
            // becomes the new best time. The command is then turned into a continue (arg2 = 1) of
            // the same action, taking the extras path.
            if(currentLevel == levelIds[15]) {
                if((bestTime == 0 || Actor.levelTime < bestTime) && player.health > 0) {
                    bestTime = Actor.levelTime;
                    saveGameData();
                }
                arg2 = 1;
                arg1 = currentLevel;
                Actor.fromExtras = true;
            }
            // Target 51 sends the flow to screen 27, marks the ending as reached and saves.
            if(arg1 == 51) {
                targetState = 27;
                loadingType = 2;
                requestState(4);
                igpVisited = 1;
                saveGameData();
                return;
            }
            // Plays on to level arg1 when arg1 is not 50, not in mission mode and not a tutorial
            // started from extras; the fromExtras flag forces this path either way. arg2 chooses
            // how: -1 and 1 both change to screen 19 and differ only in bonusShown, 0 changes to
            // screen 4, and any other arg2 does nothing.
            if(arg1 != 50 && !missionMode && !tutorialFromExtras || Actor.fromExtras) {
                if(arg2 == -1) {
                    currentLevel = arg1;
                    targetState = 14;
                    loadingType = 3;
                    requestState(19);
                    bonusShown = false;
                    return;
                }
                if(arg2 == 1) {
                    bonusShown = true;
                    currentLevel = arg1;
                    targetState = 14;
                    loadingType = 3;
                    requestState(19);
                    return;
                }
                if(arg2 == 0) {
                    currentLevel = arg1;
                    targetState = 14;
                    loadingType = 3;
                    requestState(4);
                    return;
                }
                break;
            }
            // Every other case returns to the menu. A mission that did not fail is stored as
            // savedBonusPoints before the menu screen is set up.
            tutorialFromExtras = false;
            if(missionMode && !Actor.missionFailed) {
                savedBonusPoints = bonusPoints;
                saveGameData();
            }
            savedCursors[0] = 0;
            loadingType = 2;
            targetState = 6;
            requestState(4);
            gameMenu.setTile(10, 1);
            // targetState is reassigned after requestState(4). It ends as 27 when levelIds[11] is
            // the current action and the game is complete, and as 6 otherwise.
            if(currentLevel == levelIds[11] && Progress.isGameComplete()) {
                targetState = 27;
                igpVisited = 1;
                saveGameData();
                return;
            }
            targetState = 6;
            return;

        case 116: // 't'
            // arg1 indexes scriptSounds, so it must lie within that table's bounds.
            playSoundEffect(scriptSounds[arg1], false);
            return;

        case 118: // 'v'
            // Attaches dialog text to actor arg2 as command 111 does, but without changing the
            // dialog flags or the state.
            if(Actor.findById(arg2) == null)
                return;
            actor = Actor.findById(arg2);
            actor.dialogId = 400 + arg1 % 1000;
            actor.dialogMode = arg3;
            return;

        case 119: // 'w'
            if(arg1 < 2) {
                new StringBuffer().append("Set false/true TEMP Value  = ").append(arg1);
                tempValues[arg3] = (byte)arg1;
                return;
            }
            if(arg1 == 2) {
                new StringBuffer().append("Set variable TEMP").append(arg3).append("Value  = ").append(arg2);
                tempValues[arg3] = (byte)arg2;
                return;
            }
            if(arg1 == 3) {
                if(conditionResult) {
                    tempValues[arg3] = 1;
                    return;
                }
                tempValues[arg3] = 0;
                return;
            }
            if(arg1 == 4) {
                new StringBuffer().append("Set TEMP data TEMP Value = ").append(tempValues[arg2]);
                tempValues[arg3] = (byte)tempValues[arg2];
                return;
            }
            if(arg1 == 5) {
                new StringBuffer().append("Set TEMP data temp value = ").append(tempValues[arg2]);
                tempValues[arg3] = (byte)tempValues[arg2];
                return;
            }
            break;

        case 120: // 'x'
            // Tears down the current battlezone. If its params[0] holds a cinematic id (neither -1
            // nor 0xffff), that cinematic starts first, using params[1] as the command 100 form
            // code.
            new StringBuffer().append("Remove battlezone ").append(battlezoneId);
            actor = Actor.findOfType(battlezoneId, 4);
            if(actor != null) {
                if(actor.params[0] != -1 && actor.params[0] != 0xffff)
                    executeCommand(100, actor.params[1], actor.params[0], -1, -1);
                actor.remove();
            }
            // Cleared on every call, even when no battlezone actor was found.
            battlezoneId = -1;
            Actor.activeBattlezone = 0;
            return;

        case 121: // 'y'
            new StringBuffer().append("CALLING TRANSITION IN/OUT ? ").append(arg1);
            new StringBuffer().append("CALLING TRANSITION EFFECT ").append(arg2);
            // arg1 selects the direction: 0 is in, 1 is out, and 2 is in/out, which repeats arg3
            // times. arg2 selects the preset. Preset 0 and preset 8 leave effectDuration at its
            // previous value, and preset 0 also leaves effectTimer unchanged.
            switch(arg1) {
            case 0: // '\0'
                switch(arg2) {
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
                    effectType = 12;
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
                    new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION IN ").append(arg3);
                    return;
                }

            case 1: // '\001'
                switch(arg2) {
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
                    new StringBuffer().append("INVALID EFFECT # SPECIFIED FOR TRANSITION OUT ").append(arg3);
                    return;
                }

            case 2: // '\002'
                effectType = 11;
                effectTimer = 10;
                effectDuration = 10;
                effectRepeat = arg3;
                return;

            default:
                new StringBuffer().append("MUST BE IN (0), OUT (1) or IN/OUT (for transition IN/OUT ").append(arg1);
                return;
            }

        case 122: // 'z'
            // Spawns type arg1 at arg2, arg3 shifted into fixed point. For example, arg2 == 10
            // becomes 2560.
            Actor.spawnAt(arg1, arg2 << 8, arg3 << 8);
            return;

        case 123: // '{'
            // Plays sound 15 and queues event arg1 for Actor to pick up.
            playSoundEffect(15, false);
            Actor.pendingEvent = arg1;
            return;

        case 124: // '|'
            if(Actor.findById(arg1) == null)
                return;
            Actor.findById(arg1).setState(1);
            return;

        case 125: // '}'
            new StringBuffer().append("Setting ground, ").append(arg1).append(" ").append(arg2);
            // Moves actor arg1 onto ground actor arg2, shifting it by the difference between the
            // new ground top and the old one. An actor with groundId 0 uses the new ground as its
            // old one, so the shift is 0.
            if(Actor.findById(arg1) != null && Actor.findById(arg2) != null) {
                Actor mover = Actor.findById(arg1);
                Actor newGround = Actor.findById(arg2);
                Actor oldGround;
                if(mover.groundId == 0)
                    oldGround = newGround;
                else
                    oldGround = Actor.findById(mover.groundId);
                // For example, an old ground top of 300 and a new top of 400 give shift == 100.
                // With y at 320, offset is 20, newY is 420 and rise is 100.
                int shift = newGround.bounds[1] - oldGround.bounds[1];
                int offset = mover.y - oldGround.bounds[1];
                int newY = newGround.bounds[1] + offset;
                int rise = newY - mover.y;
                mover.groundId = newGround.id;
                // For type 5 with sprite 84, a negative rise is added to the elevation and a
                // non-negative rise replaces it. Actor.linked is raised by rise as well.
                if(mover.type == 5 && mover.spriteId == 84) {
                    new StringBuffer().append(newGround.id).append(" Set Y = ").append(GameCanvas.fromFixed(newY)).append(" Height = ").append(GameCanvas.fromFixed(rise));
                    mover.y += shift;
                    if(rise < 0)
                        mover.altitude += rise;
                    else
                        mover.altitude = rise;
                } else {
                    mover.y += shift;
                    mover.altitude += shift;
                }
                if(mover.type == 5 && mover.spriteId == 84)
                    Actor.linked.altitude += rise;
                new StringBuffer().append("Y = ").append(GameCanvas.fromFixed(mover.y)).append("  Min : ").append(GameCanvas.fromFixed(newGround.params[1])).append("  max: ").append(GameCanvas.fromFixed(newGround.params[2]));
                // A bound of 0 in params[1] or params[2] means no limit. Otherwise y is clamped
                // into the min/max range after the shift.
                if(newGround.params[1] != 0 && mover.y < newGround.params[1]) {
                    new StringBuffer().append("Spidermans Y is too low! (Y = ").append(mover.y).append("   Min : ").append(newGround.params[1]);
                    mover.y = newGround.params[1];
                }
                if(newGround.params[2] != 0 && mover.y > newGround.params[2]) {
                    new StringBuffer().append("Spidermans Y is too high! (Y = ").append(mover.y).append("   Max : ").append(newGround.params[2]);
                    mover.y = newGround.params[2];
                }
                Actor.currentGround = newGround;
                return;
            }
            return;

        case 126: // '~'
            if(Actor.findById(arg1) == null)
                return;
            actor = Actor.findById(arg1);
            if(actor.type == 4) {
                // Sets params[13] only when the actor has type 4. Other types are left untouched.
                actor.params[13] = arg2;
                return;
            }
            break;

        case 127: // '\177'
            // Shows overlay arg1 and locks the player. Only arg1 from 0 to 9 is accepted. arg2 == 1
            // shifts the tile by 21, so arg1 == 3 shows tile 24, and it also sets a 250 delay.
            if(arg1 >= 0 && arg1 <= 9) {
                qteActive = true;
                qtePassed = false;
                qteKeyIndex = arg1;
                qteSprite.setTile((arg2 == 1 ? 21 : 0) + arg1, -1);
                player.locked = true;
                if(arg2 == 1) {
                    qteHoldTimer = 250;
                    return;
                }
                qteHoldTimer = 0;
                return;
            }
            return;

        case 128: // '\200'
            // Closes the overlay and unlocks the player, ending a mode 2 cinematic first.
            // Cinematic arg1 then starts if qtePassed was set, otherwise cinematic arg2 starts, and
            // the choice is reset.
            player.locked = false;
            qteActive = false;
            if(phase == 2) {
                endCinematic();
                resetAfterCinematic();
            }
            if(qtePassed) {
                executeCommand(100, 0, arg1, -1, -1);
                qtePassed = false;
            } else {
                executeCommand(100, 0, arg2, -1, -1);
            }
            qteSpriteTimer = 1500;
            return;

        case 129: // '\201'
            new StringBuffer().append("Setting ground, ").append(arg1);
            if(Actor.findById(arg1) == null)
                return;
            Actor ground = Actor.findById(arg1);
            // Makes actor arg1 the player's ground, with elevation 0.
            player.altitude = 0;
            Actor.currentGround = ground;
            player.groundId = ground.id;
            return;

        case 130: // '\202'
            restartRequested = !restartRequested;
            // Elevation is folded out of y before refreshPhysics, so the switch does not carry the
            // old ground offset into the other physics mode.
            player.y -= player.altitude;
            player.refreshPhysics();
            Actor.physicsDelay = 2;
            if(isSpecialLevelA()) {
                // On special level A, a switch restarts the boss timer from 90000 with nothing
                // elapsed.
                bossTimerMs = 90000L;
                bossElapsedMs = 0L;
                return;
            }
            break;

        case 131: // '\203'
            menuRequested = !menuRequested;
            // Toggling on starts animation 101. Toggling off drops the player to elevation 0 and
            // state 0.
            if(menuRequested) {
                player.setAction(101);
                return;
            }
            player.altitude = 0;
            player.setState(0);
            return;

        case 132: // '\204'
            attachToggle = !attachToggle;
            // arg2 == 1 always detaches, whatever the toggle produced.
            if(arg2 == 1)
                attachToggle = false;
            if(attachToggle) {
                attachedTarget = Actor.findById(arg1);
                return;
            }
            attachedTarget = null;
            return;

        case 133: // '\205'
            // Every toggle resets spawnInterval to 3000. Turning chase mode off restores the
            // scroll.
            spawnInterval = 3000;
            chaseMode = !chaseMode;
            if(!chaseMode) {
                Actor.restoreScroll();
                return;
            }
            break;

        case 134: // '\206'
            slotTargetX = arg1;
            slotStepInterval = arg2;
            slotMaxStep = arg3;
            // Values above 255 are clamped to 255. Colour and time are stored exactly as given.
            if(slotTargetX > 255) {
                slotTargetX = 255;
                return;
            }
            break;

        case 135: // '\207'
            jumpTarget = Actor.findById(arg1);
            // State 5 is entered only if target actor arg1 exists.
            if(jumpTarget != null) {
                setPhase(5);
                return;
            }
            return;

        case 136: // '\210'
            startShake();
            return;

        case 137: // '\211'
            // Damages the player by arg1 after clearing motion and input.
            player.resetMotion();
            player.resetInput();
            // Damage that would reach the current health is capped at health - 1 and marks dying.
            // For example, health 5 with arg1 == 9 gives 4. Unless arg2 == 1, the current position
            // and ground become the respawn point.
            if(arg1 >= player.health) {
                arg1 = player.health - 1;
                Actor.dying = true;
                if(arg2 != 1) {
                    Actor.respawnX = player.x;
                    Actor.respawnY = player.y;
                    Actor.respawnGround = Actor.currentGround;
                }
            }
            // arg2 picks a variant: 2 flags instant death, 4 uses hurt with zero knockback, and 1
            // plays animation 102 for 200. The flash timer is always set.
            if(arg2 == 2)
                Actor.instantDeath = true;
            if(arg2 == 4)
                player.hurt(arg1, 0, 0, true);
            else
                player.damage(arg1);
            if(arg2 == 1) {
                player.setAction(102);
                player.actionTimer = 200;
            }
            player.blinkTimer = 500;
            return;

        case 138: // '\212'
            // Adds a popup with parameters arg1, arg2 and arg3, anchored 10 from the left edge and
            // 10 above the bottom of the canvas.
            Actor.addPopup(arg1, arg2, arg3, 10, GameCanvas.height - 10);
            return;

        case 139: // '\213'
            // arg1 == 0 keeps only the left camera limit and arg1 == 1 only the right. Repeating
            // the current state returns early, keeping cameraRightX. Any other arg1 keeps the flag
            // but still recomputes cameraRightX.
            if(arg1 == 0 && leftLimitOnly || !leftLimitOnly && arg1 == 1)
                return;
            if(arg1 == 0)
                leftLimitOnly = true;
            else
            if(arg1 == 1) {
                leftLimitOnly = false;
                new StringBuffer().append("Setting rightX : ").append(GameCanvas.fromFixed(cameraRightX)).append("  spideyX = ").append(GameCanvas.fromFixed(player.x));
            }
            cameraLeftX = 0;
            // The layer value is shifted by 4 and then by 8 into fixed point. For example, 20
            // gives 320 and then 81920.
            cameraRightX = (TileLayer.layerState[1][2] << 4) << 8;
            return;

        case 140: // '\214'
            // arg1 == 1 locks the camera. Any other value restores Actor's camera. Both timers are
            // set to 3000 in every case.
            spawnInterval = 3000;
            spawnCountdown = 3000;
            followCamera = arg1 == 1;
            if(!followCamera) {
                Actor.restoreCamera();
                return;
            }
            break;

        case 141: // '\215'
            if(arg1 == 1) {
                // Shows the letterbox bars when arg1 == 1. Any other value hides them.
                letterboxEnabled = true;
                return;
            }
            letterboxEnabled = false;
            return;

        case 142: // '\216'
            actor = Actor.findById(arg1);
            if(actor != null) {
                new StringBuffer().append("removing ").append(actor);
                // Marks actor arg1 with type -1 instead of calling remove(), unlike commands 120
                // and 158.
                actor.type = -1;
                return;
            }
            new StringBuffer().append("Enemy : ").append(arg1).append(" does not exist. But..at least the game didnt crash, right?");
            return;

        case 143: // '\217'
            player.altitude = 0;
            return;

        case 144: // '\220'
            cameraFollowing = true;
            return;

        case 145: // '\221'
            // arg1 == 0 releases both the camera lock and chase mode. Any other value only sets
            // spawnInterval.
            if(arg1 == 0) {
                followCamera = false;
                chaseMode = false;
                return;
            }
            spawnInterval = arg1;
            return;

        case 146: // '\222'
            return;

        case 147: // '\223'
            // Unlocks the comic achievement at 15 or more comics, and the no-upgrade one when no
            // points sit in health, energy or armor. Each is skipped if its bit is already set in
            // achievementMask.
            if((achievementMask & 1 << comicsAchievementId) == 0 && countComics() >= 15)
                unlockAchievement(comicsAchievementId, comicsAchievementId, findFreeSlot());
            if(healthPoints == 0 && energyPoints == 0 && armorPoints == 0 && (achievementMask & 1 << noUpgradeAchievementId) == 0) {
                unlockAchievement(noUpgradeAchievementId, noUpgradeAchievementId, findFreeSlot());
                return;
            }
            break;

        case 148: // '\224'
            new StringBuffer().append("Disable/enable ground: param2: ").append(arg1).append(" pram3:").append(arg2);
            actor = Actor.findById(arg1);
            // Only a type 19 marker is changed: arg2 == 0 disables it and any other arg2 enables
            // it.
            if(actor != null && actor.type == 19) {
                new StringBuffer().append("ground : ").append(actor.id).append(" disabled? ").append(arg2 == 0);
                actor.disabled = arg2 == 0;
                return;
            }
            new StringBuffer().append("Bad parameter sent to change groundMarker! ").append(arg1).append(" is null or not a ground marker object");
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
            setPhase(6);
            return;

        case 150: // '\226'
            // Alias for command 114 with the same arg1 and arg2. The remaining slots are passed as
            // -1.
            executeCommand(114, arg1, arg2, -1, -1);
            return;

        case 151: // '\227'
            actor = Actor.findById(arg1);
            // Activates actor arg1 only when its type is 8.
            if(actor != null && actor.type == 8) {
                actor.activate();
                return;
            }
            return;

        case 152: // '\230'
            // Increments the level, then unlocks the level achievement in a free slot.
            Actor.level++;
            new StringBuffer().append("Level = ").append(Actor.level);
            unlockAchievement(thirdSingleIndex, 0, findFreeSlot());
            return;

        case 153: // '\231'
            // Stores arg1 in iconTimer.
            iconTimer = arg1;
            return;

        case 154: // '\232'
            player.energy = arg1;
            return;

        case 155: // '\233'
            // arg2 == 0 hides the shadow of actor arg1, and any other value shows it.
            if((actor = Actor.findById(arg1)) != null) {
                actor.hideShadow = arg2 == 0;
                new StringBuffer().append("Hide Shadow = ").append(actor.hideShadow);
                return;
            }
            break;

        case 156: // '\234'
            actor = Actor.findById(arg1);
            // Sends actor arg1 into state 125, but only if it is a living type 31 actor.
            if(actor != null && actor.type == 31 && actor.health > 0) {
                new StringBuffer().append("Setting ").append(arg1).append(" to leave");
                actor.setState(125);
                return;
            }
            new StringBuffer().append("Object ").append(arg1).append(" is null or not a drone!");
            return;

        case 157: // '\235'
            // arg1 == 1 enables force mode with value arg2. Any other value disables it.
            if(arg1 == 1) {
                Actor.forceMode = true;
                Actor.forcedValue = arg2;
                return;
            }
            Actor.forceMode = false;
            return;

        case 158: // '\236'
            // Removes battlezone arg1 directly. Unlike command 120, it leaves battlezoneId,
            // activeBattlezone and the battlezone's cinematic untouched.
            if(Actor.findOfType(arg1, 4) != null) {
                Actor.findOfType(arg1, 4).remove();
                return;
            }
            new StringBuffer().append(arg1).append(" IS NOT A BATTLEZONE OR IS ALREADY GONE!!!!!!!!!!!");
            return;

        default:
            break;
        }
    }

    /**
     * Stats panel, target markers, unit labels and gauge bars.
     */

    // Resets the camera value, the message and the player state
    private static void resetAfterCinematic() {
        camera.setAction(23, -1);
        setSoftKeys(-2, -1, false);
        player.setState(0);
        setPhase(0);
        player.ready = false;
        player.enabled = false;
    }

    // Sets a value on the actor with the given id, if it exists
    static void setActorAction(int actorId, int key, int value, int extra) {
        Actor found;
        if ((found = Actor.findById(actorId)) != null) {
            found.setAction(key, value);
        }
    }

    /**
     * Draws the strip backing and border, then one marker per type 0x18 actor whose stats[1] is 3,
     * remembering the nearest one, and finally the player's marker.
     */
    private static void drawTargetMarkers() {
        graphics.setColor(0);
        fillRect(5, height - 35 + 20, HudLayout.hudTop, 6);

        graphics.setColor(0x55B4D3);
        drawRect(5, height - 35 + 20, HudLayout.hudTop, 4);

        // Scale map coordinates to the HUD bar width
        // scale is layerState[1][2] shifted left by 12; with that entry at 10, scale is 40960, and
        // with hudTop 200 a mapX of 20480 maps to x 100.
        int scale = (TileLayer.layerState[1][2] << 4) << 8;
        // The player's marker is kept at x 10 or more, so a mapX near zero never puts it on the
        // strip's left border.
        int markerX = 10 > player.mapX * HudLayout.hudTop / scale ? 10 : player.mapX * HudLayout.hudTop / scale;

        int bestDist = Integer.MAX_VALUE;
        nearestTarget = null;
        for (Actor a = Actor.actorLists[1]; a != null; a = a.next) {
            if (a.type != 0x18 || a.params[1] != 3) {
                continue;
            }
            // Track nearest
            int dx = a.x - player.x;
            // The vertical gap is measured from the player's position raised by its altitude,
            // matching the lift used when labels are drawn.
            int dy = a.y - (player.y - fromFixed(player.altitude));
            int dist;
            // distance receives the squared length, and the strict less-than keeps the earlier
            // actor in the list when two are equally near.
            if ((dist = distance(dx * dx + dy * dy)) < bestDist) {
                nearestTarget = a;
                bestDist = dist;
            }
            int targetX = a.mapX * HudLayout.hudTop / scale;
            sprites[5].paintFrame(graphics, 67 + stateFrames % 2, targetX, height - 35 + 20,
                    0, 0, 0);
        }
        // The player's marker is drawn after the loop so it sits above any target marker at the
        // same x.
        sprites[5].paintFrame(graphics, 66, markerX, height - 35 + 20,
                0, 0, 0);
    }

    private static void drawUnitLabels() {
        Actor a = Actor.actorLists[1];
        // With exclusiveDialog set, every actor with a bubbleTextId of 0 or more gets its bubble
        // each frame with no timing; otherwise only actors with time left in bubbleTime are shown,
        // and that time counts down.
        if (exclusiveDialog) {
            while (a != null) {
                int offset = 80;
                // Bubbles for these taller types sit 25 pixels higher, and type 5 sits 10 higher,
                // above the base lift of 80.
                if (a.type == 0x1B || a.type == 0x12
                        || (a.type == 2 && (a.subType == 16 || a.subType == 9))) {
                    offset = offset + 25;
                }
                if (a.type == 2 && a.subType == 15) {
                    offset = offset + 0;
                }
                if (a.type == 5) {
                    offset += 10;
                }
                if (a.bubbleTextId >= 0) {
                    drawBubble(a.bubbleTextId, a.bubbleSide, a.x,
                            a.y - offset - fromFixed(a.altitude));
                }
                a = a.next;
            }
        } else {
            while (a != null) {
                // A bubble is still drawn in the frame its time runs out, because the check comes
                // before the decrement.
                if (a.bubbleTime > 0) {
                    a.bubbleTime -= frameTime;
                    int offset = 80;
                    if (a.type == 0x1B || a.type == 0x12) {
                        offset = offset + 25;
                    }
                    if (a.type == 5) {
                        offset += 10;
                    }
                    drawBubble(a.bubbleTextId, a.bubbleSide, a.x,
                            a.y - offset - fromFixed(a.altitude));
                    // Only in phase 1 does expiry clear the bubble text and move to state
                    // returnPhase; in other phases bubbleTextId is kept.
                    if (phase == 1 && a.bubbleTime <= 0) {
                        a.bubbleTextId = -1;
                        setPhase(returnPhase);
                    }
                }
                a = a.next;
            }
        }
    }

    /**
     * For example, 250 gives 2 and 450 is capped to 3, while -150 gives -1 because Java division
     * truncates toward zero.
     */
    private static int statTier(int value) {
        if (value > 300) {
            value = 300;
        }
        // Clamp (300) then divide to get bar fill level from raw value (100 per tier, 0-3)
        return value / 100;
    }

    private void drawStatsPanel() {
        drawMenuList(graphics, 0, 185, 3);
        sprites[6].paintFrame(graphics, 0, panelX, panelY, 0, 0, 0);

        // Select the panel frame for the current action
        if (currentLevel == levelIds[10]) {
            if (resultsShown) {
                detailPanel.tileSet.setPalette(3);
            } else {
                detailPanel.tileSet.setPalette(2);
            }
        } else if (currentLevel == levelIds[13] || currentLevel == levelIds[2] || currentLevel == levelIds[11]) {
            detailPanel.tileSet.setPalette(1);
        } else if (currentLevel != levelIds[9]) {
            if (resultsShown) {
                detailPanel.tileSet.setPalette(3);
            } else {
                detailPanel.tileSet.setPalette(0);
            }
        }
        // The animation is advanced before the offsets are placed, so the frame drawn is the one
        // after this update.
        detailPanel.update(frameTime);
        detailPanel.offsetX = panelX;
        detailPanel.offsetY = panelY;
        detailPanel.draw();

        // Any exception from text lookup or label drawing skips the rest of the labels, but the
        // gauges and icons below are still drawn.
        try {
            drawLabel(1, 0, getText(0x34), 98, 58, 6);
            drawLabel(1, 0, "" + statTier(healthPoints), 173, 58, 10);
            drawLabel(1, 0, getText(0x35), 98, 79, 6);
            drawLabel(1, 0, "" + statTier(energyPoints), 173, 79, 10);
            drawLabel(1, 0, getText(0x36), 98, 99, 6);
            drawLabel(1, 0, "" + statTier(armorPoints), 173, 99, 10);
        } catch (Exception e) {
        }

        // Gauges: stat values scaled to a range of 53
        drawGauge(36 + 62, 11 + 52, 53, healthPoints * 53 / 100, true);
        drawGauge(36 + 62, 11 + 73, 53, energyPoints * 53 / 100, true);
        drawGauge(36 + 62, 11 + 93, 53, armorPoints * 53 / 100, true);

        // Icon and its count near the right edge
        sprites[11].paintFrame(graphics, 14, GameCanvas.width - 123 + 5 + 20, 11 + 52, 33, 0, 0);
        // bonusPoints is printed just below the icon at the same x.
        sprites[1].drawText(graphics, bonusPoints + "", GameCanvas.width - 123 + 5 + 20, 11 + 62, 17, true);

        // One icon for each bit set in comicMask
        for (int i = 0; i < comicMenuIds.length; i++) {
            // Bit i selects frame 93 + i, and every selected icon is drawn at the same point in
            // the centre of the screen.
            if ((comicMask & 1 << i) != 0) {
                sprites[5].paintFrame(graphics, i + 93, width >> 1, (height >> 1) + 5, 0, 0, 0);
            }
        }
    }

    // ---- Gauge ----
    // Draws a horizontal gauge with up to three fill tiers
    private static void drawGauge(int x, int y, int max, int value, boolean flag) {
        int fullW;
        if (value > max * 3) {
            value = max * 3;
        }
        // Full width is at most 140 pixels
        fullW = Math.min(100, max) * 140 / 100;
        // With max 53 and value 79, tierMax is 78 % 53 + 1 = 26, fillW is 36 and fullW is 74; a
        // value of 0 gives -1 % 53 + 1 = 0, so the bar is empty.
        int tierMax = (max == 0) ? 0 : (value - 1) % Math.min(100, max) + 1;
        int fillW = tierMax * 140 / 100;
        fillColorRect(x + 1, y + 1, fullW, 8, 0);
        int notchSize = 42;
        int notchCount = 2;
        int offsetX = x + 1;
        int cornerLen = 8;
        int barW = fillW;

        int barColor;
        // The tier comes from the capped value: above twice min(100, max) it is green, above
        // min(100, max) yellow, otherwise orange.
        if (value > Math.min(100, max) << 1) {
            // Level 2 (highest): green
            if (barW > cornerLen) {
                fillColorRect(x, y, barW, 8, 0x1B9900);
            }
            graphics.setColor(0x23FF2A);
            // The width passed here is barW minus 44, so a bar of 44 pixels or less passes zero or
            // a negative width.
            fillRect(offsetX, y + 1, barW - notchSize - notchCount, 6);
            barColor = 0x23FF2A;
        } else if (value > Math.min(0x64, max)) {
            // Level 1 (mid): yellow
            if (barW > cornerLen) {
                fillColorRect(x, y, barW, 8, 0x995700);
            }
            graphics.setColor(0xFFCE23);
            fillRect(offsetX, y + 1, barW - notchSize - notchCount, 6);
            barColor = 0xFFCE23;
        } else {
            // Level 0 (low/empty): orange
            if (curState == 0x13) {
                graphics.setColor(0xFF7B21);
                fillRect(offsetX, y + 1, barW - notchSize - notchCount, 6);
                fillColorRect(x, y, barW, 8, 0x991D00);
            } else {
                if (barW > cornerLen) {
                    fillColorRect(x, y, barW, 8, 0x991D00);
                }
                graphics.setColor(0xFF7B21);
                fillRect(offsetX, y + 1, barW - notchSize - notchCount, 6);
            }
            barColor = 0xFF7B21;
        }
        int endX = x + (barW - notchSize - 1);
        // The last fill is clipped to the bar, and the full-screen clip is restored after it.
        setClip(offsetX, y, fullW, 8);
        // This floor on endX applies only when the player is blinking and the gauge is drawn at x
        // 36 with y 11 or 19.
        if (player != null && player.blinkTimer > 0 && endX < 12 && x == 36
                && (y == 11 || y == (28 - 9))) {
            endX = 12;
        }
        if (Actor.target != null && Actor.target.blinkTimer > 0 && endX < -26
                && x == 10 && y == enemyRowY) {
            new StringBuffer().append("enemy gradientX = ").append(endX);
        }
        fillColorRect(offsetX, y + 1, barW - 2, 6, barColor);
        setClip(0, 0, width, height);
    }

    // ---- Timer bars ----
    private static void drawTimerBars(int x, int y, int time) {
        int barCount;
        barCount = armorPoints / 100;
        // Bit 512 of the clock flips every 512 milliseconds, so full bars blink their border and
        // outline white at that rate.
        int pulseOn = ((System.currentTimeMillis() & 512L) != 0L ? 1 : 0);
        if (barCount > 3) {
            barCount = 3;
        }
        for (int i = 0; i < barCount; i++) {
            int t;
            // With time 1500, bar 0 gets t 1000 and is 40 pixels wide, bar 1 gets 500 and is 20
            // wide, and bar 2 gets 0, which gives (-1 % 1000 + 1) * 40 / 1000 = 0.
            if ((i + 1) * 1000 <= time) {
                t = 1000;
            } else {
                if ((t = time - i * 1000) < 0) {
                    t = 0;
                }
            }
            int barW = ((t - 1) % 1000 + 1) * 40 / 1000;
            setClip(0, 0, width, height);
            int borderColor = t >= 1000 && pulseOn != 0 ? 0xFFFFFF : 0x000000;
            fillColorRect(x, 26, 40, 6, 0x656A);
            fillColorRect(x + 1, 27, 37, 4, borderColor);
            if (barW > 6) {
                int outlineColor = t >= 1000 && pulseOn != 0 ? 0xFFFFFF : 0x888888;
                fillColorRect(x, 26, barW, 6, outlineColor);
            }
            int barColor = 0xC9D2;
            // Only the first bar uses the long fill with a separate end cap, while later bars are
            // one filled rectangle.
            if (i == 0) {
                graphics.setColor(0xC9D2);
                fillRect(x + 1, 27, barW - 42 - 2, 4);
                int endX = x + (barW - 42 - 1);
                setClip(x + 1, 26, 40, 6);
                fillColorRect(endX, 27, 41, 4, barColor);
            } else {
                fillColorRect(x + 2, 27, barW - 2 - 1, 4, barColor);
            }
            // The second bar starts 40 pixels after the first, and each later bar starts 43 pixels
            // after the one before it.
            x = (i > 0) ? x + 40 + 3 : x + 40;
        }
        setClip(0, 0, width, height);
    }

    /*
     * Renders one game frame by painting back to front: the actor layers, a centred boss or camera
     * animation, the in-level HUD (health, lives, items, target bars, timers, warnings), an arrow
     * toward an off-screen target, letterbox bars and dialogue, combo and icon overlays, and
     * finally the active screen transition and slots. Nearly all input is static state shared with
     * Actor and the rest of the canvas. drawFrame also advances several of those counters itself
     * (qteSpriteTimer, iconTimer, battlezoneTime, letterboxHeight, effectTimer), so every call
     * moves them on by one frame or by frameTime. The HUD block only runs while curState is 14 and
     * phase is 0, 1, 2 or 5.
     */
    /**
     * All HUD, cinematic and transition state lives in static fields, so every caller and instance
     * reads and changes the same values.
     */

    /**
     * Paints in layers, so each later block covers the earlier ones.
     */
    private void drawFrame() {
        // Actors draw with a full-screen clip, because later blocks narrow the clip and may leave
        // it set.
        GameCanvas.setClip(0, 0, screenWidth, screenHeight);
        Actor.renderAll();

        // While the QTE sprite is active it is drawn centred and qteSpriteTimer is held at 0, so
        // the lingering draw below only uses a qteSpriteTimer that is set after qteActive is
        // cleared.
        if (qteSprite != null && qteActive) {
            qteSprite.offsetX = screenWidth >> 1;
            qteSprite.offsetY = screenHeight >> 1;
            qteSprite.update(frameTime);
            qteSprite.draw();
            qteSpriteTimer = 0;
        }

        // Example: with qteSpriteTimer 500 and frameTime 50, the sprite is drawn on 10 more frames
        // before the check fails.
        if (qteSprite != null && qteSpriteTimer > 0) {
            qteSpriteTimer -= frameTime;
            qteSprite.offsetX = screenWidth >> 1;
            qteSprite.offsetY = screenHeight >> 1;
            qteSprite.update(frameTime);
            qteSprite.draw();
        }

        // The player and boss-type actors are redrawn on top of the camera animation so it cannot
        // hide them. cameraActive is cleared only after the finishing frame has been drawn.
        if (cameraActive) {
            cursorActor.offsetX = screenWidth >> 1;
            cursorActor.offsetY = screenHeight >> 1;
            cursorActor.update(frameTime);
            cursorActor.draw();
            player.anim.draw();
            // Walks layer 1 as a linked list through next, redrawing only boss types that are
            // neither removed nor offscreen.
            Actor unit = Actor.actorLists[1];
            for (; unit != null; unit = unit.next) {
                if (unit != null && Actor.isBossType(unit.type) && !unit.removed && !unit.offscreen) {
                    unit.anim.draw();
                }
            }
            if (cursorActor.isFinished()) {
                cameraActive = false;
            }
        }

        if ((phase == 0 || phase == 2 || phase == 1 || phase == 5) && curState == 14) {
            GameCanvas.setClip(0, 0, screenWidth, screenHeight);
            // Phases 1, 2 and 5 start closing the letterbox, also from part-way open, and step it
            // up to 5, one step per frame. Phase 0 turns a closing letterbox into an opening one
            // from its current step, steps down to 0, and then returns to state 0.
            if (phase == 2 || phase == 1 || phase == 5) {
                if (letterboxState != 1) {
                    letterboxState = 1;
                }
                if (letterboxState == 1 && letterboxHeight < 5) {
                    letterboxHeight++;
                }
            } else if (phase == 0) {
                if (letterboxState == 1) {
                    letterboxState = 2;
                }
                if (letterboxState == 2) {
                    if (letterboxHeight > 0) {
                        letterboxHeight--;
                    } else {
                        letterboxState = 0;
                    }
                }
            }

            // The HUD is hidden for the whole close and open cycle, and only appears when no
            // letterbox is active.
            if (letterboxState == 0) {
                String barText;

                // On the exit level the label and lives count move to row 12, the gauge moves to
                // row 19, and an icon from sprites[5] is added. Otherwise the lives count is hidden
                // during actions [15] and [16].
                if (isExitLevel()) {
                    barText = getText(341);
                    sprites[3].drawText(graphics, barText, 36, 12, 36, true);
                    sprites[5].paintFrame(graphics, 124, 145, 9, 0, 0, 0);
                    barText = "x" + Actor.lives;
                    sprites[3].drawText(graphics, barText, 109, 12, 36, true);
                } else {
                    barText = getText(340);
                    sprites[3].drawText(graphics, barText, 36, 11, 36, true);

                    if (currentLevel != levelIds[16] && currentLevel != levelIds[15]) {
                        barText = "x" + Actor.lives;
                        sprites[3].drawText(graphics, barText, 109, 11, 36, true);
                    }
                }

                // Example: healthPoints 150 gives 150 / 100 = 1, so maxHp is 180 and the gauge is
                // 60 px wide.
                player.maxHp = 120 + 60 * (healthPoints / 100);
                int maxWidth = 40 + 20 * (healthPoints / 100);
                // Health above 180 adds one full gauge width and health above 240 adds two. With
                // maxHp 180 and width 60, hp 200 gives 200 * 60 / 180 = 66, plus 60, for 126.
                int playerHpWidth = player.health * maxWidth / player.maxHp;
                if (player.health > 240) {
                    playerHpWidth += maxWidth << 1;
                } else if (player.health > 180) {
                    playerHpWidth += maxWidth;
                }

                if (isExitLevel()) {
                    drawGauge(36, 19, maxWidth, playerHpWidth, true);
                } else {
                    drawGauge(36, 11, maxWidth, playerHpWidth, true);
                }

                // Added to screenWidth - 123, this places the item icon and its count at
                // screenWidth - 37.
                int iconOffset = 86;
                sprites[11].paintFrame(graphics, 14, screenWidth - 123 + iconOffset, 21, 33, 0, 0);
                sprites[3].drawText(graphics, bonusPoints + "", screenWidth - 123 + iconOffset, 31, 17, true);

                // A target with hp at or below 0 still shows, but only on frames where bit 64 of
                // the clock is set, so it blinks on and off every 64 ms.
                if (Actor.target != null && Actor.target.type != -1 && (Actor.target.health > 0 || (System.currentTimeMillis() & 64L) != 0L)) {
                    // Target types without a case break out of this label, which skips the name
                    // and portrait; the bar code after the block still runs for them.
                    drawText: {
                        switch (Actor.target.type) {
                            default:
                                break drawText;
                            // Type 6 takes its name from text 156 plus params[2], so the name
                            // changes with that attribute. Types 6 and 31 get no portrait.
                            case 6:
                                barText = getText(156 + Actor.target.params[2]);
                                break;
                            // Each remaining case picks its own name text and a portrait frame
                            // from the target's sprite. The portrait is drawn PORTRAIT_OFFSET_X
                            // left of centre and 20 px above centre.
                            case 32: {
                                barText = getText(165);
                                Sprite sprite = Actor.target.anim.tileSet;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 260, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 27: {
                                barText = getText(177);
                                Sprite sprite = Actor.target.anim.tileSet;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 102, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 18: {
                                barText = getText(179);
                                Sprite sprite = Actor.target.anim.tileSet;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 54, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 25: {
                                barText = getText(178);
                                Sprite sprite = Actor.target.anim.tileSet;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 84, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 28: {
                                barText = getText(176);
                                Sprite sprite = Actor.target.anim.tileSet;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 132, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 30: {
                                barText = getText(180);
                                Sprite sprite = Actor.target.anim.tileSet;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 73, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 31:
                                barText = getText(166);
                                break;
                            case 33: {
                                barText = getText(181);
                                Sprite sprite = Actor.target.anim.tileSet;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 91, iconX, iconY, 0, 0, 0);
                                break;
                            }
                        }
                        // The name lines up with its bar: types 6 and 31 at x 10 beside their
                        // gauge, and all others ending at x 150, where the boss bar ends.
                        if (Actor.target.type != 6 && Actor.target.type != 31) {
                            sprites[3].drawText(graphics, barText, 150, 226, 40, true);
                        } else {
                            sprites[3].drawText(graphics, barText, 10, 226, 36, true);
                        }
                    }

                    if (Actor.target.type != 6 && Actor.target.type != 31) {
                        // Types other than 6 and 31 that are not boss types show a name and
                        // portrait but no bar.
                        if (Actor.isBossType(Actor.target.type)) {
                            // Boss bar: one segment per 100 hp (at most three), coloured by params[8]
                            int hpBarY = LayoutConstants.BOSS_BAR_Y;
                            int maxHp = Actor.target.maxHp;
                            int hp = Actor.target.health;
                            // Health is capped at three times maxHp before the segment
                            // calculation.
                            if (hp > maxHp * 3) {
                                hp = maxHp * 3;
                            }
                            // The bar is 140 px long for maxHp of 100 or more, and shorter in
                            // proportion below that; maxHp 50 gives 70 px.
                            int hpBarWidth = Math.min(100, maxHp) * 140 / 100;
                            int fillWidth;
                            // Without this check, Math.min(100, 0) would make the modulo below
                            // divide by zero.
                            if (maxHp == 0) {
                                fillWidth = 0;
                            } else {
                                // Only the current segment is filled. With maxHp 100, hp 250 gives
                                // (249 % 100 + 1) * 140 / 100 = 70 and hp 200 gives a full 140. hp
                                // 0 gives (-1 % 100 + 1) = 0, because Java's remainder keeps the
                                // sign of the dividend.
                                fillWidth = ((hp - 1) % Math.min(100, maxHp) + 1) * 140 / 100;
                            }
                            // The bar is right-aligned at x 150, with a colour-0 copy drawn one
                            // pixel right and down behind it.
                            int hpBarLeft = 150 - hpBarWidth;
                            fillBar(hpBarLeft + 1, hpBarY + 1, hpBarWidth, 8, 0);
                            // The fill is right-aligned inside the bar, so lost health empties the
                            // bar from its left end.
                            int fillLeft = hpBarLeft + (hpBarWidth - fillWidth);
                            // The inner strip starts 42 px into the fill and is fillWidth - 44
                            // wide.
                            int innerLeft = fillLeft + 42;
                            int highlightColor;
                            // params[8] below 2, equal to 2, or above 2 picks one of three
                            // colour sets. The 8 px outer fill is skipped when fillWidth is 8 or
                            // less.
                            if (Actor.target.params[8] < 2) {
                                if (fillWidth > 8) {
                                    fillBar(fillLeft, hpBarY, fillWidth, 8, 1808640);
                                }
                                graphics.setColor(2359082);
                                GameCanvas.fillRect(innerLeft, hpBarY + 1, fillWidth - 42 - 2, 6);
                                highlightColor = 2359082;
                            } else if (Actor.target.params[8] == 2) {
                                if (fillWidth > 8) {
                                    fillBar(fillLeft, hpBarY, fillWidth, 8, 10049280);
                                }
                                graphics.setColor(16764451);
                                GameCanvas.fillRect(innerLeft, hpBarY + 1, fillWidth - 42 - 2, 6);
                                highlightColor = 16764451;
                            } else {
                                if (fillWidth > 8) {
                                    fillBar(fillLeft, hpBarY, fillWidth, 8, 10034432);
                                }
                                graphics.setColor(16743201);
                                GameCanvas.fillRect(innerLeft, hpBarY + 1, fillWidth - 42 - 2, 6);
                                highlightColor = 16743201;
                            }
                            int highlightX = fillLeft + 2;
                            // Clipping to the bar keeps the 41 px highlight from spilling past its
                            // ends; the full-screen clip is restored straight after.
                            GameCanvas.setClip(hpBarLeft + 1, hpBarY, hpBarWidth - 3, 8);
                            if (fillWidth > 0 && highlightX > 204) {
                                highlightX = 204;
                            }
                            fillBar(highlightX, hpBarY + 1, 41, 6, highlightColor);
                            GameCanvas.setClip(0, 0, screenWidth, screenHeight);
                        }
                    } else {
                        drawGauge(10, LayoutConstants.GAUGE_Y, Actor.target.maxHp, Actor.target.health, true);
                    }
                }

                // The special level shows target markers and a bottom-right bossTimerMs clock, for
                // example 65000 ms as 1:05. Other levels show timer bars unless the action is
                // levelIds[9].
                if (isSpecialLevelA()) {
                    drawTargetMarkers();
                    // Any exception from the text drawing is swallowed, so the rest of the frame
                    // still draws.
                    try {
                        int seconds = (int) (bossTimerMs / 1000L);
                        int sec = seconds % 60;
                        int min = seconds / 60;
                        String time = "" + min + ":";
                        if (sec < 10) {
                            time = time + "0" + sec;
                        } else {
                            time = time + sec;
                        }
                        drawLabel(2, 0, time, screenWidth - 5, screenHeight - 22, 40);
                    } catch (Exception e) {
                    }
                } else if (currentLevel != levelIds[9]) {
                    drawTimerBars(36, 26, Actor.gaugeValue);
                }

                if (currentLevel == levelIds[15]) {
                    try {
                        // Same m:ss format, centred near the bottom; 9000 ms shows as 0:09.
                        int seconds = Actor.elapsedTimeMs / 1000;
                        int sec = seconds % 60;
                        int min = seconds / 60;
                        String time = "" + min + ":";
                        if (sec < 10) {
                            time = time + "0" + sec;
                        } else {
                            time = time + sec;
                        }
                        drawLabel(2, 0, time, screenWidth >> 1, screenHeight - 20, 33);
                    } catch (Exception e) {
                    }
                }

                // The warning blinks on the 64 ms clock bit. It needs an active warning whose
                // actor is offscreen, and is skipped while the player is in states 101, 102 or 4.
                if ((System.currentTimeMillis() & 64L) != 0L && Actor.hasWarning() && Actor.warningActor != null && Actor.warningActor.offscreen && player.state != 101 && player.state != 102 && player.state != 4) {
                    graphics.setColor(0xffff00);
                    // Normal levels draw one triangle at WARNING_X. The special level draws a row
                    // of them every 24 px, only while player.altitude is below centerY shifted into
                    // its 8-bit fixed scale. A 240 px screen gets 7 triangles, at x 12 to 156.
                    if (!isSpecialLevelA()) {
                        int drawX = LayoutConstants.WARNING_X;
                        graphics.setColor(0xffff00);
                        graphics.fillTriangle(drawX, 183, drawX - 10, 200, drawX + 10, 200);
                        try {
                            drawLabel(2, 0, "!", drawX - 2, 192, 17);
                        } catch (Exception e) {
                        }
                    } else {
                        int centerY = screenHeight >> 1;
                        if (player.altitude < centerY << 8) {
                            for (int posX = 0; posX < screenWidth - 80; posX += 24) {
                                int drawX = posX + 12;
                                graphics.setColor(0xffff00);
                                graphics.fillTriangle(drawX, 183, drawX - 10, 200, drawX + 10, 200);
                                try {
                                    drawLabel(2, 0, "!", drawX - 2, 192, 17);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }

                // Action [9] draws the player's frame 50 at screen centre. Otherwise frame 59 from
                // sprites[5] is drawn, and during actions [15] and [16] only the part inside the
                // top-left 60x60 clip appears.
                if (currentLevel == levelIds[9]) {
                    Sprite sprite = player.anim.tileSet;
                    int centerX = screenWidth >> 1;
                    int centerY = screenHeight >> 1;
                    sprite.paintFrame(graphics, 50, centerX, centerY, 0, 0, 0);
                } else {
                    if (currentLevel == levelIds[16] || currentLevel == levelIds[15]) {
                        GameCanvas.setClip(0, 0, 60, 60);
                    }
                    sprites[5].paintFrame(graphics, 59, (screenWidth >> 1) - 73, (screenHeight >> 1) - 5, 0, 0, 0);
                    GameCanvas.setClip(0, 0, screenWidth, screenHeight);
                }
            }

            // battlezoneTime is counted down on every HUD-phase frame, including while the
            // letterbox is showing, but text 397 is only shown during action levelIds[1].
            if (battlezoneTime > 0) {
                battlezoneTime -= frameTime;
                if (currentLevel == levelIds[1]) {
                    try {
                        drawLabel(2, 0, getText(397), screenWidth >> 1, 140, 3);
                    } catch (Exception e) {
                    }
                }
            }

            // This is checked on every frame of the HUD phases, so exitLevel is called on each
            // frame for which isReadyToExit holds.
            if (isReadyToExit()) {
                player.exitLevel();
            }
        }

        // Arrow at the screen edge pointing to an off-screen target
        if (nearestTarget != null) {
            int targetX = nearestTarget.x;
            // The target is raised by its fixed-point height so the test uses the same on-screen
            // point as the player position below.
            int targetY = nearestTarget.y - fromFixed(nearestTarget.altitude);
            if (!Actor.isInView(targetX, targetY, viewBounds)) {
                int playerX = player.x;
                int playerY = player.y - fromFixed(player.altitude);
                int dX = targetX - playerX;
                int dY = targetY - playerY;
                int arrowFrame = -1;
                int arrowX = -1;
                int arrowY = -1;

                // Shift binds looser than subtraction, so this is (screenWidth - 200) >> 1; a 240
                // px width gives a band from x 20 to 220. Inside that band the arrow points
                // straight up or down at the target's x.
                if (targetX >= screenWidth - 200 >> 1 && targetX <= screenWidth + 200 >> 1) {
                    if (dY < 0) {
                        arrowFrame = 89;
                        arrowX = targetX;
                        arrowY = ArrowIndex.topY;
                    } else {
                        arrowFrame = 93;
                        arrowX = targetX;
                        arrowY = ArrowIndex.bottomY;
                    }
                } else if (targetY >= screenHeight - 180 >> 1 && targetY <= screenHeight + 180 >> 1) {
                    if (dX < 0) {
                        arrowFrame = 95;
                        arrowX = ArrowIndex.leftX;
                        arrowY = targetY;
                    } else {
                        arrowFrame = 91;
                        arrowX = ArrowIndex.rightX;
                        arrowY = targetY;
                    }
                } else if (targetX < screenWidth - 200 >> 1 && targetY < screenHeight - 180 >> 1) {
                    arrowFrame = 96;
                    arrowX = ArrowIndex.topLeftX;
                    arrowY = ArrowIndex.topLeftY;
                } else if (targetX > screenWidth + 200 >> 1 && targetY < screenHeight - 180 >> 1) {
                    arrowFrame = 90;
                    arrowX = ArrowIndex.topRightX;
                    arrowY = ArrowIndex.topRightY;
                } else if (targetX < screenWidth - 200 >> 1 && targetY > screenHeight + 180 >> 1) {
                    arrowFrame = 94;
                    arrowX = ArrowIndex.bottomLeftX;
                    arrowY = ArrowIndex.bottomLeftY;
                } else if (targetX > screenWidth + 200 >> 1 && targetY > screenHeight + 180 >> 1) {
                    arrowFrame = 92;
                    arrowX = ArrowIndex.bottomRightX;
                    arrowY = ArrowIndex.bottomRightY;
                }

                sprites[10].paintFrame(graphics, arrowFrame, arrowX, arrowY, 0, 0, 0);
                // An extra overlay, frame 97, marks boss types, types 13 and -9, or a ready exit.
                // It blinks on clock bit 256, so it switches every 256 ms, and is never shown in
                // phase 0.
                if ((Actor.isBossType(nearestTarget.type) || nearestTarget.type == 13 || nearestTarget.type == -9 || isReadyToExit()) && (System.currentTimeMillis() & 256L) != 0L && phase != 0) {
                    sprites[10].paintFrame(graphics, 97, arrowX, arrowY, 0, 0, 0);
                }
            }
        }

        if (letterboxState != 0 && letterboxEnabled) {
            // Each step adds 8 px and 12 px is taken off, so step 5 gives 28 px bars at the top
            // and bottom.
            int barH = 40 * letterboxHeight / 5;
            graphics.setColor(0);
            GameCanvas.fillRect(0, 0, screenWidth, barH - 12);
            GameCanvas.fillRect(0, screenHeight - barH + 12, screenWidth, barH - 12);
            // Prompt text 24 appears only once the bars are fully closed in phase 1 while
            // speakerId is still above 0.
            if (phase == 1 && speakerId > 0 && letterboxHeight == 5) {
                drawLabel(3, 0, getText(24), screenWidth >> 1, screenHeight - 20, 17);
            }
        }

        // Dialogue starts once speakerId reaches 0 in phase 1. The box style draws dialogBox
        // behind the text box at footerTop using pageLines, dialogLine and linesPerPage. The
        // dialogActive style instead centres the text and adds the bottom prompt.
        if (phase == 1 && speakerId == 0) {
            if (!dialogActive) {
                dialogBox.draw();
            }
            if (dialogStep == 0) {
                if (dialogActive) {
                    sprites[2].measure(dialogText, null);
                    drawLabel(2, 0, dialogText, screenWidth >> 1, screenHeight >> 1, 3);
                    drawLabel(3, 0, getText(24), screenWidth >> 1, screenHeight - 20, 17);
                } else {
                    sprites[1].setPalette(0);
                    sprites[1].drawWrappedText(graphics, dialogText, pageLines, 84, FooterLayout.footerTop, dialogLine, linesPerPage, 20, -1);
                }
            }
        }

        // Phase 2 clears the combo, so the combo block below never runs in that phase.
        if (phase == 2) {
            Actor.comboCount = 0;
            Actor.comboTimer = 0;
        }

        if (Actor.comboTimer > 0 && Actor.comboCount > 2) {
            // Tier thresholds are above 6, 8, 10 and 12, which picks text 125 to 129; a combo of 9
            // gives tier 2, text 127, and a combo of 13 gives text 129.
            String tierText = getText((Actor.comboCount > 12 ? 4 : (Actor.comboCount > 10 ? 3 : (Actor.comboCount > 8 ? 2 : (Actor.comboCount > 6 ? 1 : 0)))) + 125);
            sprites[2].measure(getText(396), null);
            // The count and label end 10 pixels from the right edge, the tier text under them.
            int labelX = screenWidth - (Sprite.measuredWidth + 10);
            drawLabel(2, 0, String.valueOf(Actor.comboCount), labelX - 4, 110, 10);
            drawLabel(2, 0, getText(396), labelX, 110, 6);
            drawLabel(2, 0, tierText, screenWidth - 10, 110 + sprites[2].lineHeight(), 10);
        }

        // The icon shows while countdownActive is set with battlezoneId -1, or while iconTimer
        // remains. The timer is clamped at 0, and phase 6 cancels both the timer and the flag.
        if ((countdownActive && battlezoneId == -1) || iconTimer > 0) {
            if (phase != 6) {
                iconTimer -= frameTime;
                if (iconTimer < 0) {
                    iconTimer = 0;
                }
                timerIcon.offsetX = leftLimitOnly ? HudLayout.ICON_X : 35;
                timerIcon.offsetY = 70;
                timerIcon.draw();
            } else {
                iconTimer = 0;
                countdownActive = false;
            }
        }

        drawUnitLabels();
        Graphics g = graphics;
        // Most transitions decrement effectTimer once per call and return to -1 when it reaches 0,
        // so an effect lasts effectDuration frames.
        switch (effectType) {
            // Type 1 clears the screen on every frame until something else changes effectType;
            // type 3 hands over to it when it ends.
            case 1:
                clearScreen(g);
                break;

            case 0:
                effectType = -1;
                break;
            case 3:
                // fall through
            case 4:
                // fall through
            case 14: {
                // Type 4 opens, because its bars shrink as the timer falls, while types 3 and 14
                // close. For type 3 with duration 10, bars start at 0 and reach 9/10 of half the
                // height at timer 1, and type 1 then blacks out the rest.
                int curr = (effectType == 4) ? effectTimer : (effectDuration - effectTimer);
                int barH = curr * (screenHeight >> 1) / effectDuration;
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, barH);
                g.fillRect(0, screenHeight - barH, screenWidth, barH);
                if ((--effectTimer) != 0) {
                    break;
                }

                if (effectType == 3) {
                    effectType = 1;
                } else {
                    effectType = -1;
                }
                break;
            }
            case 5:
            case 6: {
                // Alpha is scaled from 0 to 255 and moved into the top byte of black pixels; type
                // 6 darkens over time and type 5 lightens. Example: duration 20 and timer 15 for
                // type 6 gives curr 5, so alpha is 63.
                int curr = (effectType == 6) ? (effectDuration - effectTimer) : effectTimer;
                int alpha = (255 * curr) / effectDuration;
                effectTimer--;
                alpha <<= 24;
                if (effectBuffer == null) {
                    effectBuffer = new int[screenWidth << 3];
                }

                for (int i = 0; i < (screenWidth << 3); i++) {
                    effectBuffer[i] = alpha;
                }

                for (int i = 0; i < screenHeight; i += 8) {
                    // The screen is covered by drawing the same 8-row strip at every eighth row.
                    g.drawRGB(effectBuffer, 0, screenWidth, 0, i, screenWidth, 8, true);
                }

                if (effectTimer == 0) {
                    effectType = -1;
                }
                StringBuffer sb = new StringBuffer("ROOM_SPECIALEFFECT_DRAW = ");
                sb.append(effectType);
                break;
            }
            case 9:
            case 10: {
                int curr = (effectType == 10) ? effectTimer : (effectDuration - effectTimer);
                // Type 9 closes and divides by duration - 1 so that its last frame covers the full
                // width; with duration 10 and timer 1, 9 * w / 9 = w. Type 10 opens from full
                // width.
                int barW = curr * screenWidth / (effectDuration - ((effectType == 9) ? 1 : 0));
                g.setColor(0);
                g.fillRect(0, 0, barW, screenHeight);
                if ((--effectTimer) == 0) {
                    effectType = -1;
                }
                break;
            }
            case 11: {
                // At the midpoint, while repeats remain, the screen is cleared and the case
                // returns without decrementing, so it stays black for effectRepeat extra frames.
                if (effectTimer == effectDuration >> 1 && effectRepeat > 0) {
                    clearScreen(g);
                    effectRepeat--;
                    break;
                }

                int curr;
                // Bars grow in the first half and shrink in the second. With duration 20, timer 15
                // gives h/4 per bar and timer 10 covers the whole screen.
                if (effectTimer > effectDuration >> 1) {
                    curr = (effectDuration - effectTimer) * (screenHeight >> 1) / (effectDuration >> 1);
                } else {
                    curr = effectTimer * (screenHeight >> 1) / (effectDuration >> 1);
                }

                g.setColor(0);
                g.fillRect(0, 0, screenWidth, curr);
                g.fillRect(0, screenHeight - curr, screenWidth, curr);
                if ((--effectTimer) == 0) {
                    effectType = -1;
                    effectRepeat = 0;
                }
                break;
            }
            case 13:
                // fall through
            case 12: {
                int curr = (effectType == 13) ? effectTimer : (effectDuration - effectTimer);
                // This value is used as both the width and height of a fully rounded rect, which
                // draws a disc. Type 12 grows it and clears the screen on its last frame; type 13
                // starts with a cleared frame and then shrinks the disc.
                int radius = curr * screenHeight / (effectDuration - ((effectType == 12) ? 1 : 0));
                if (((effectType == 13) && (effectTimer == effectDuration)) || ((effectType == 12) && (effectTimer == 1))) {
                    clearScreen(g);
                } else {
                    g.setColor(0);
                    g.fillRoundRect((screenWidth >> 1) - (radius >> 1), (screenHeight >> 1) - (radius >> 1), radius, radius, radius, radius);
                }
                if ((--effectTimer) == 0) {
                    effectType = -1;
                }
                break;
            }
            case 17:
            case 18: {
                int curr = (effectType == 18) ? effectTimer : (effectDuration - effectTimer);
                // The triangle's legs are 2x and 2y, so its long side passes through (x, y) and
                // covers the screen once x and y reach full size. Type 17 closes and type 18
                // opens, with the same rule as 12 and 13 for the cleared first or last frame.
                int x = curr * screenWidth / (effectDuration - ((effectType == 17) ? 1 : 0));
                int y = curr * screenHeight / (effectDuration - ((effectType == 17) ? 1 : 0));
                if (((effectType == 18) && (effectTimer == effectDuration)) || ((effectType == 17) && (effectTimer == 1))) {
                    clearScreen(g);
                } else {
                    g.setColor(0);
                    g.fillTriangle(0, 0, x << 1, 0, 0, y << 1);
                }
                if ((--effectTimer) == 0) {
                    effectType = -1;
                }
                break;
            }
            case 21:
            case 22: {
                int curr = (effectType == 22) ? effectTimer : (effectDuration - effectTimer);
                int x = curr * screenWidth / (effectDuration - ((effectType == 21) ? 1 : 0));
                int y = curr * screenHeight / (effectDuration - ((effectType == 21) ? 1 : 0));
                // Halved so that each of the four corner blocks grows to half the screen and they
                // meet in the middle.
                x >>= 1;
                y >>= 1;
                if (((effectType == 22) && (effectTimer == effectDuration)) || ((effectType == 21) && (effectTimer == 1))) {
                    clearScreen(g);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, x, y);
                    g.fillRect(screenWidth - x, 0, x, y);
                    g.fillRect(0, screenHeight - y, x, y);
                    g.fillRect(screenWidth - x, screenHeight - y, x, y);
                }
                if ((--effectTimer) == 0) {
                    effectType = -1;
                }
                break;
            }
            // The remaining paired types are drawn entirely by their helper methods.
            case 15:
            case 16:
                wipeBars(g);
                break;
            case 19:
            case 20:
                wipeMosaic(g);
                break;
            case 23:
            case 24:
                wipeCross(g);
                break;
        }

        // Slots are drawn after the transition, so they stay visible over it. Outside curState
        // 14, fillTiledRect paints the full screen as the very last step.
        drawSlots(graphics);
        if (curState != 14) {
            fillTiledRect(0, 0, screenWidth, screenHeight);
        }
    }


    /*
     * Runs a game canvas's camera and its pop-up achievement banners from shared static state.
     * updateCamera builds a camera target in fixed point with 8 fractional bits from the followed
     * actor, a nearby enemy, exit look-ahead or a delayed facing look-ahead. It clamps that target to
     * a battle zone or the level edges, adds shake, eases the camera toward it, pushes the view out of
     * blocking actors and scrolls tile layer 1. The check methods compare counters with two-tier
     * thresholds and call unlockAchievement, which sets bits in achievementMask, saves, and fills one
     * of five banner slots. setSlotText lays out each banner, updateSlots steps it through slide-in,
     * hold and slide-out, and drawSlots paints it.
     */

    private static int messageIdFor(int type)
    {
        int id;
        switch (type)
        {
        case 1:
        case 8:
            id = 21;
            break;

        case 10:
        case 3:
            id = 23;
            break;

        case 12:
        case 4:
            id = 24;
            break;

        case 11:
        case 5:
        case 18:
            id = 25;
            break;

        case 19:
            playSoundEffect(0, true);
            id = 26;
            break;

        case 14:
        case 2:
            id = 32;
            break;

        default:
            id = 0;
            break;
        }

        return id;
    }

    static void setPhase(int newState)
    {
        // Remembering the old phase only on a real change keeps returnPhase from becoming the
        // current phase. Phase 3 is never recorded as a phase to return to.
        if (newState != 3 &&
                phase != newState ) returnPhase = phase;
        switch (newState)
        {
        case 2:
            // Entering phase 2 also starts camera action 22; the -1 is passed through to
            // setAction.
            camera.setAction(22, -1);
            break;
        }
        phase = newState;
    }

    // Copies line breaks from src to dst; a blank line pads the rest of the current page with empty lines.
    private static void paginateLines(String text, short[] src, short[] dst, int linesPerPage)
    {
        // src and dst store a count at index 0, then per line a pair at 2i+1 (end offset in text)
        // and 2i+2 (width). linesPerPage is the number of lines per page.
        int lineCount = src[0];
        short prevEnd = 0;
        int outIndex = 0;
        for (int i = 0; i < src[0]; i++)
        {
            // A zero-width line is not copied. If it comes from a double newline, the previous
            // copied line's end is moved past both newline characters and the page is filled out
            // with empty lines.
            if (src[i * 2 + 2] == 0)
            {
                if (text.charAt(prevEnd) == '\n' && text.charAt(prevEnd + 1) == '\n')
                {
                    // Writes to the entry at outIndex - 1, so a blank line must follow at least
                    // one copied line.
                    dst[2 * (outIndex - 1) + 1] += 2;
                    lineCount--;
                    // Example: with linesPerPage 4 and outIndex 6, entries 6 and 7 become empty
                    // lines starting at prevEnd + 2. Counting the earlier decrement, lineCount
                    // grows by one overall and the next text starts a fresh page.
                    while (outIndex % linesPerPage != 0)
                    {
                        dst[outIndex * 2 + 1] = (short) (prevEnd + 2);
                        dst[outIndex * 2 + 2] = 0;
                        outIndex++;
                        lineCount++;
                    }
                }
            }
            else
            {
                dst[outIndex * 2 + 1] = src[i * 2 + 1];
                dst[outIndex * 2 + 2] = src[i * 2 + 2];
                outIndex++;
            }
            // prevEnd tracks the source end even for dropped lines, so the double-newline test
            // always looks at where the previous source line stopped.
            prevEnd = src[i * 2 + 1];
        }
        dst[0] = (short) lineCount;
    }

    private static void updateCamera()
    {
        // Cleared when the player is high and rising, so the camera target is applied again after
        // the wall push-out below.
        int singleMove = 1;
        if (cameraSubject == null)
        {
            return;
        }
        if (!cameraFollowing && shakeSteps <= 0)
        {
            return;
        }
        // All positions here are fixed point with 8 fractional bits, which is why pixel sizes are
        // shifted left by 8.
        int camX = GameCanvas.minusOffset(cameraSubject.x, viewCenterX);
        int camY = GameCanvas.minusOffset(cameraSubject.y, viewCenterY);
        if (cameraSubject == player)
        {
            camY = GameCanvas.minusOffset(camY - cameraSubject.altitude, LayoutConstants.CAMERA_Y_OFFSET);
            // 180 << 8 is 180 pixels of altitude. The air offset only applies while rising,
            // meaning speedY is negative, and outside the listed states and cases.
            if (player.altitude > 180 << 8 && player.state != 99 && player.state != 101 && !player.frozen && !isSpecialLevelA() && player.speedY < 0)
            {
                camY += LayoutConstants.CAMERA_AIR_OFFSET;
                singleMove = 0;
            }
            Actor target = null;
            // Only the first live enemy of the listed kinds in list 1 is used to frame a fight.
            for (Actor candidate = Actor.actorLists[1]; candidate != null; candidate = candidate.next)
            {
                if (!candidate.removed && !candidate.inactive && candidate.health > 0 && (candidate.type == 18 || candidate.type == 25 || candidate.type == 30 || candidate.type == 32
                        || candidate.type == 27 || candidate.type == 33))
                {
                    target = candidate;
                    break;
                }
            }
            if (target != null)
            {
                // Centres the view between player and enemy, then keeps the player at least 5120
                // (20 pixels) inside either edge. For example, with viewWidth 240 the player's X
                // must stay between camX + 20 and camX + 220 pixels.
                if ((camX = GameCanvas.minusOffset(cameraSubject.x + target.x >> 1, viewCenterX)) + (GameCanvas.width << 8) - 5120 < cameraSubject.x)
                {
                    camX = cameraSubject.x - (GameCanvas.width << 8) + 5120;
                }
                else if (camX + 5120 > cameraSubject.x)
                {
                    camX = cameraSubject.x - 5120;
                }
            }
            else if (player.state != 101 && player.state != 102)
            {
                // Exit look-ahead replaces the facing look-ahead, and exitMode 3 has its own
                // distance.
                if (isReadyToExit())
                {
                    if (Actor.exitMode == 3)
                    {
                        camX = GameCanvas.plusOffset(camX, LayoutConstants.EXIT_LOOK_AHEAD_ALT);
                    }
                    else
                    {
                        camX = GameCanvas.plusOffset(camX, LayoutConstants.EXIT_LOOK_AHEAD);
                    }
                }
                else if (!player.inactive)
                {
                    // Hysteresis: with frameTime 50, facingHoldTimer falls from 300 to 0 over six
                    // frames of opposite facing, and cameraFacing switches on the seventh.
                    if (player.facing != cameraFacing)
                    {
                        if (facingHoldTimer > 0)
                        {
                            facingHoldTimer -= GameCanvas.frameTime;
                            facingHeld = true;
                        }
                        else
                        {
                            cameraFacing = player.facing;
                            facingHeld = false;
                        }

                    }
                    else
                    {
                        facingHoldTimer = 300;
                        facingHeld = false;
                    }
                    if (!facingHeld)
                    {
                        // Facing 1 looks ahead toward increasing X; any other facing looks toward
                        // decreasing X.
                        if (cameraFacing == 1)
                        {
                            lookAheadX = GameCanvas.plusOffset(camX, LayoutConstants.LOOK_AHEAD);
                        }
                        else
                        {
                            lookAheadX = GameCanvas.minusOffset(camX, LayoutConstants.LOOK_AHEAD);
                        }
                    }
                    camX = lookAheadX;
                }
            }
        }
        if (battlezoneId != -1)
        {
            Actor zone;
            if ((zone = Actor.findById(battlezoneId)) != null)
            {
                // bounds are left, top, right, bottom. The left clamp runs before the right one,
                // so a zone narrower than the screen ends up aligned to its right edge.
                if (camX < zone.bounds[0])
                {
                    camX = zone.bounds[0];
                }
                if (camX + (screenWidth << 8) > zone.bounds[2])
                {
                    camX = zone.bounds[2] - (screenWidth << 8);
                }
                if (camY < zone.bounds[1])
                {
                    camY = zone.bounds[1];
                }
                if (camY + (screenHeight << 8) > zone.bounds[3])
                {
                    camY = zone.bounds[3] - (screenHeight << 8);
                }
            }
        }
        else if (leftLimitOnly && camX < cameraLeftX)
        {
            camX = cameraLeftX;
        }
        else
        {
            // This branch is reached when leftLimitOnly is off, or when it is on but camX is
            // already past cameraLeftX. Only the first case applies the right-hand limit.
            if (!leftLimitOnly && camX > cameraRightX - (GameCanvas.width << 8))
            {
                camX = cameraRightX - (GameCanvas.width << 8);
            }
        }
        int offX;
        int offY;
        if (shakeSteps > 0)
        {
            shakeSteps--;
            // randomInt(0, 2a) - a centres the offset on zero. With amplitude 4 each axis moves by
            // up to about 4 pixels, converted to fixed point.
            offX = (GameCanvas.randomInt(0, shakeAmplitude << 1) - shakeAmplitude) << 8;
            offY = (GameCanvas.randomInt(0, shakeAmplitude << 1) - shakeAmplitude) << 8;
        }
        else
        {
            offX = 0;
            offY = 0;
        }
        // The easing constant passed to moveTo depends on the situation: exit, player state 84 or
        // special level A, or the normal case.
        if (isReadyToExit())
        {
            camera.moveTo(camX + offX, camY + offY, LayoutConstants.CAMERA_EASE_EXIT);
        }
        else if (player != null && player.state == 84 || isSpecialLevelA())
        {
            camera.moveTo(camX + offX, camY + offY, LayoutConstants.CAMERA_EASE_SLOW);
        }
        else
        {
            camera.moveTo(camX + offX, camY + offY, LayoutConstants.CAMERA_EASE_NORMAL);
        }
        // Push the view out of any camera-blocking area it overlaps.
        for (Actor wall = Actor.actorLists[9]; wall != null; wall = wall.next)
        {
            if (!wall.inactive && !wall.removed && wall.bounds[0] < camera.x + (GameCanvas.width << 8) && wall.bounds[2] > camera.x
                    && wall.bounds[1] < camera.y + (GameCanvas.height << 8) && wall.bounds[3] > camera.y)
            {
                // Walls wider than tall push the view vertically and tall walls push it
                // horizontally. The view goes to whichever side of the wall its middle is on.
                if (wall.bounds[2] - wall.bounds[0] > wall.bounds[3] - wall.bounds[1])
                {
                    if (wall.bounds[1] < camera.y + ((GameCanvas.height >> 1) << 8))
                    {
                        camera.y = wall.bounds[3];
                    }
                    else
                    {
                        camera.y = wall.bounds[1] - (GameCanvas.height << 8);
                    }
                }
                else
                {
                    if (wall.bounds[0] < camera.x + ((GameCanvas.width >> 1) << 8))
                    {
                        camera.x = wall.bounds[2];
                    }
                    else
                    {
                        camera.x = wall.bounds[0] - (GameCanvas.width << 8);
                    }
                }
            }
        }
        // Moves toward the same target again with normal easing, after the push-out has run.
        if (singleMove == 0)
        {
            camera.moveTo(camX + offX, camY + offY, LayoutConstants.CAMERA_EASE_NORMAL);
        }
        // Tile layer 1 scrolls by the camera's whole-pixel position.
        TileLayer.setScroll(1, GameCanvas.fromFixed(camera.x), GameCanvas.fromFixed(camera.y));
    }

    static void startShake()
    {
        // Gives the next 7 updateCamera calls a random offset of up to 4 pixels.
        shakeAmplitude = 4;
        shakeSteps = 7;
    }

    static void unlockAchievement(int id, int level, int slot)
    {
        // Loops rather than recursing for the firstSingleIndex case. Each pass handles one id and
        // returns, unless the id chains to rewardId5.
        while (true)
        {
            // Reward ids only fill a banner. They set no mask bit and are not saved, and their
            // slot must be a real index from 0 to 4. Rewards and comic banners with no free slot
            // (-1) are not shown.
            if ((id < 0 || id >= achievementCount) && slot < 0)
            {
                return;
            }
            if (id == rewardId1)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                // With exactly one reward the label is two spaces, so only the value line with the
                // count carries text.
                if (Actor.rewardCount == 1)
                {
                    hudLabels[slot] = "  ";
                }
                else
                {
                    hudLabels[slot] = GameCanvas.getText(303);
                }
                setSlotText(slot);
                return;
            }
            if (id == rewardId2)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                hudLabels[slot] = GameCanvas.getText(379);
                setSlotText(slot);
                return;
            }
            if (id == rewardId3)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                hudLabels[slot] = GameCanvas.getText(380);
                setSlotText(slot);
                return;
            }
            if (id == rewardId4)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                hudLabels[slot] = GameCanvas.getText(381);
                setSlotText(slot);
                return;
            }
            if (id == rewardId5)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                hudLabels[slot] = GameCanvas.getText(382);
                setSlotText(slot);
                return;
            }
            if (id < 0)
            {
                return;
            }
            // Example: with achievementCount 20, id 22 shows text 217 followed by " 3".
            if (id >= achievementCount)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                hudLabels[slot] = new StringBuffer().append(GameCanvas.getText(217)).append(" ").append(id + 1 - achievementCount).toString();
                setSlotText(slot);
                return;
            }
            // An out-of-range slot leaves the bit unset, so the achievement can still unlock on a
            // later check.
            if (slot >= 5)
            {
                return;
            }
            // The bit is set and saved even when slot is -1 (no free slot); in that case no banner
            // is shown.
            achievementMask |= 1 << id;
            saveGameData();
            if (slot >= 0)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                hudLabels[slot] = GameCanvas.getText(achievementNameIds[id]);
                setSlotText(slot);
            }
            // Id 1 and id scoreBaseId + 1 each also grant a reward in a further free slot.
            if (id == 1)
            {
                unlockAchievement(rewardId2, 0, findFreeSlot());
            }
            if (id == scoreBaseId + 1)
            {
                unlockAchievement(rewardId3, 0, findFreeSlot());
            }
            if (id != firstSingleIndex)
            {
                return;
            }
            // Chained reward: loop again instead of recursing.
            slot = findFreeSlot();
            level = 0;
            id = rewardId5;
        }
    }

    /**
     * Tests kill tier 1 (bit 0), kill tier 2 (bit stepSize) and the counter achievement. If
     * several qualify, only the last one tested is unlocked now; the others stay unset and unlock
     * on later calls.
     */
    static boolean checkKillAchievements()
    {
        boolean unlocked = false;
        int slot = -1;
        int achievementId = -1;
        if ((achievementMask & 1) == 0 && killCount >= killThresholds[0])
        {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 1!!! Killed ").append(killThresholds[0]).append(" enemies");
            achievementId = 0;
            // findFreeSlot reserves nothing, so every qualifying test here gets the same slot.
            slot = findFreeSlot();
            unlocked = true;
        }
        if ((achievementMask & 1 << 0 + stepSize) == 0 && killCount >= killThresholds[stepSize])
        {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 2!!! Killed ").append(killThresholds[stepSize]).append(" enemies");
            achievementId = 0 + stepSize;
            slot = findFreeSlot();
            unlocked = true;
        }
        if ((achievementMask & 1 << thirdSingleIndex) == 0 && Actor.levelKills >= counterThreshold)
        {
            achievementId = thirdSingleIndex;
            slot = findFreeSlot();
            unlocked = true;
        }
        if (achievementId >= 0 && unlocked)
        {
            unlockAchievement(achievementId, 0, slot);
        }
        return unlocked;
    }

    /**
     * Works like checkKillAchievements but with comboCount, ids comboBaseId and comboBaseId +
     * stepSize, and comboBaseId passed as the level.
     */
    static boolean checkComboAchievements()
    {
        boolean unlocked = false;
        int slot = 0;
        int achievementId = -1;
        if ((achievementMask & 1 << comboBaseId) == 0 && Actor.comboCount >= comboThresholds[0])
        {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 1!!! Combo of ").append(comboThresholds[0]).append(" hits");
            achievementId = comboBaseId;
            slot = findFreeSlot();
            unlocked = true;
        }
        if ((achievementMask & 1 << comboBaseId + stepSize) == 0 && Actor.comboCount >= comboThresholds[stepSize])
        {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 2!!! Combo of ").append(comboThresholds[stepSize]).append(" hits");
            achievementId = comboBaseId + stepSize;
            slot = findFreeSlot();
            unlocked = true;
        }
        if (achievementId >= 0)
        {
            unlockAchievement(achievementId, comboBaseId, slot);
        }
        return unlocked;
    }

    /**
     * Same two-tier test for bestScore, with ids scoreBaseId and scoreBaseId + stepSize. It also
     * passes comboBaseId as the level.
     */
    static boolean checkScoreAchievements()
    {
        boolean unlocked = false;
        int slot = 0;
        int achievementId = -1;
        if ((achievementMask & 1 << scoreBaseId) == 0 && bestScore >= scoreThresholds[0])
        {
            achievementId = scoreBaseId;
            slot = findFreeSlot();
            unlocked = true;
        }
        if ((achievementMask & 1 << scoreBaseId + stepSize) == 0 && bestScore >= scoreThresholds[stepSize])
        {
            achievementId = scoreBaseId + stepSize;
            slot = findFreeSlot();
            unlocked = true;
        }
        if (achievementId >= 0)
        {
            unlockAchievement(achievementId, comboBaseId, slot);
        }
        return unlocked;
    }

    static boolean checkSpecialAchievement()
    {
        // Unlocks once and returns true only on the call that sets the bit.
        if ((achievementMask & 1 << secondSingleIndex) == 0)
        {
            unlockAchievement(secondSingleIndex, secondSingleIndex, findFreeSlot());
            return true;
        }
        return false;
    }

    static void clearSlots()
    {
        // Frees all five slots and empties their text, dropping any banner mid-animation.
        for (int i = 0; i < 5; i++)
        {
            hudLabels[i] = "";
            hudValues[i] = "";
            slotIds[i] = -1;
            slotLevels[i] = -1;
            slotTimers[i] = 0;
            slotStates[i] = -1;
        }
    }

    static int findFreeSlot()
    {
        // Returns the lowest free slot, or -1 when all five are busy.
        for (int i = 0; i < 5; i++)
        {
            if (slotStates[i] == -1)
            {
                return i;
            }
        }
        return -1;
    }

    private static void setSlotText(int slot)
    {
        // Chooses the upper-line text. Tally banners show text 304 followed by the current
        // rewardCount, numbered banners show text 216, and all others show text 183.
        if (slotIds[slot] == rewardId1)
        {
            hudValues[slot] = new StringBuffer().append(GameCanvas.getText(304)).append(Actor.rewardCount).toString();
        }
        else if (slotIds[slot] >= achievementCount)
        {
            hudValues[slot] = GameCanvas.getText(216);
        }
        else
        {
            hudValues[slot] = GameCanvas.getText(183);
        }
        // The label is wrapped to the view width before its height is measured for layout.
        hudLabels[slot] = sprites[3].wrapText(hudLabels[slot], GameCanvas.width);
        sprites[3].setPalette(0);
        sprites[3].measure(hudLabels[slot], null);
        slotStates[slot] = 0;
        slotStartY[slot] = 0;
        slotHeights[slot] = 50;
        // Stack below the slots already shown.
        for (int i = 0; i < slot; i++)
        {
            int lineHeight;
            if (i < 0)
            {
                lineHeight = 0;
            }
            else
            {
                sprites[3].measure(hudValues[i], null);
                int valueHeight = Sprite.measuredHeight;
                sprites[3].measure(hudLabels[i], null);
                lineHeight = valueHeight + Sprite.measuredHeight + sprites[3].lineHeight() + 4;
            }
            slotHeights[slot] += 6 + lineHeight;
        }
        // Draw X animates from slotStartY (0) to 135. The banner's Y is fixed at the height
        // computed above.
        slotTargetY[slot] = 135;
        slotBaseY[slot] = slotHeights[slot];
        // 500 is the length of the slide-in, in frameTime units.
        slotTimers[slot] = 500;
    }

    // Slot states: 0 slides in, 1 holds, 2 slides out, -1 free.
    private static void updateSlots()
    {
        for (int slot = 0; slot < 5; slot++)
        {
            if (slotStates[slot] != -1)
            {
                slotTimers[slot] -= GameCanvas.frameTime;
                // On the frame a timer expires, the slot changes state and keeps the previous
                // frame's draw position.
                if (slotTimers[slot] <= 0)
                {
                    switch (slotStates[slot])
                    {
                    case 0:
                        slotStates[slot] = 1;
                        slotTimers[slot] = 2000;
                        break;

                    case 1:
                        slotStates[slot] = 2;
                        slotTimers[slot] = 500;
                        break;

                    case 2:
                        slotStates[slot] = -1;
                        slotTimers[slot] = 0;
                        slotIds[slot] = -1;
                        slotLevels[slot] = -1;
                        hudLabels[slot] = "";
                        hudValues[slot] = "";
                        break;

                    default:
                        slotStates[slot] = -1;
                        slotTimers[slot] = 0;
                        break;
                    }
                }
                else
                {
                    switch (slotStates[slot])
                    {
                    case 0:
                        // Linear progress in whole percent. With timer 250 the progress is 50%,
                        // giving 0 + 135 * 50 / 100 = 67.
                        slotDrawX[slot] = slotStartY[slot] + (slotTargetY[slot] - slotStartY[slot]) * ((500 - slotTimers[slot]) * 100 / 500) / 100;
                        slotDrawY[slot] = slotBaseY[slot];
                        break;

                    case 1:
                        slotDrawX[slot] = slotTargetY[slot];
                        slotDrawY[slot] = slotBaseY[slot];
                        break;

                    case 2:
                        // Reverse of the slide-in: the remaining time sets the progress, so X
                        // moves from 135 back toward 0.
                        slotDrawX[slot] = slotStartY[slot] + (slotTargetY[slot] - slotStartY[slot]) * (slotTimers[slot] * 100 / 500) / 100;
                        slotDrawY[slot] = slotBaseY[slot];
                        break;
                    }
                }
            }
        }

    }

    /**
     * Draws every busy slot and returns true if at least one was drawn.
     */
    private static boolean drawSlots(Graphics graphics)
    {
        boolean drawn = false;

        for (int slot = 0; slot < 5; slot++)
        {
            int shown;
            if (slotStates[slot] == -1)
            {
                shown = 0;
            }
            else
            {
                sprites[3].measure(hudValues[slot], null);
                int valueHeight = Sprite.measuredHeight;
                sprites[3].measure(hudLabels[slot], null);
                int textHeight = valueHeight + Sprite.measuredHeight + sprites[3].lineHeight();
                graphics.setColor(16777215);
                // The first colour is filled one pixel taller at top and bottom than the second,
                // so it shows as a border line above and below the band.
                graphics.fillRect(0, slotDrawY[slot] - 1, GameCanvas.width, textHeight + 2);
                graphics.setColor(2264278);
                graphics.fillRect(0, slotDrawY[slot], GameCanvas.width, textHeight + 2 - 2);
                sprites[3].setPalette(0);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so text is centred on the view.
                // The hudValues text is drawn on the upper line.
                sprites[3].drawText(graphics, hudValues[slot], GameCanvas.width >> 1, slotDrawY[slot] + 2 - 2, 17, true);
                sprites[3].setPalette(0);
                // The hudLabels text goes below the upper line's measured height, moved up 4
                // pixels.
                sprites[3].drawText(graphics, hudLabels[slot], GameCanvas.width >> 1, slotDrawY[slot] + 2 + valueHeight - 4, 17, true);
                // The end-cap frames 127 and 128 are drawn on GameCanvas.graphics rather
                // than on the graphics passed in, at the left and right view edges.
                sprites[5].paintFrame(GameCanvas.graphics, 127, 0, slotDrawY[slot] + 4, 0, 0, 0);
                sprites[5].paintFrame(GameCanvas.graphics, 128, GameCanvas.width, slotDrawY[slot] + 4, 0, 0, 0);
                shown = 1;
            }
            if (shown != 0 && !drawn)
            {
                drawn = true;
            }
        }

        return drawn;
    }

    private static int countComics()
    {
        int count = 0;
        // Counts set bits among the low 28 bits of comicMask. For example, a mask of binary
        // 1011 gives 3.
        for (int bit = 0; bit < 28; bit++)
        {
            if ((comicMask >> bit & 1) == 1)
            {
                count++;
            }
        }
        // The result is also cached in comicCount.
        comicCount = count;
        new StringBuffer().append("Comic Count: ").append(count);
        return count;
    }


    /*
     * Drives several menu screens and one scrolling text screen, each a method that takes a phase
     * number so the caller can enter it, feed it input, paint it and leave it. The screens share
     * static state: the cursor currentIndex, the menuItems ids, savedCursors for cursors kept
     * between visits, and needsRedraw, which skips painting when nothing changed. When a screen
     * hands control on, it sets targetState, loadingType and menuRequest together, then calls
     * gameMenu.setTile or requestState. Unlock state is read from achievementMask, scoreBaseId and
     * saveData, and option choices are stored through setSaveByte. aboutScreen builds its text
     * layout and gradient images on entry, scrolls during input and drops the images on exit.
     */

  private static int unlockedCount;

  private static boolean aboutConfirmHeld;

  // Screen phases: 0 enters, 1 handles input, 2 paints, 3 stores the cursor on leaving.
  private void levelSelectScreen(int phase) {
    int key;

    if (phase == 0) {
      // Lists all seventeen entries first; without allLevelsUnlocked, entries whose index exceeds
      // saveData[9] are then removed, so a value of 2 leaves 130, 132 and 131.
      setMenuWithMode(6, levelMenuIds, 1, 3);
      if (!allLevelsUnlocked) {
        for (int i = 0; i < levelMenuIds.length; ++i) {
          if (i > saveData[9]) {
            removeMenuItem(levelMenuIds[i], false);
          }
        }
      }

      setSoftKeys(2, 0, false);
      hintPanel.setTile(44, -1);
      hintPanel.offsetX = GameCanvas.width >> 1;
      hintPanel.offsetY = 65;
      needsRedraw = true;
    }

    if (phase == 3) {
      savedCursors[6] = currentIndex;
    }

    if (phase == 1) {
      updateMenu();
      key = GameCanvas.getKey();
      // Actions 18, 5 and 11 all start the highlighted state; targetState, loadingType and
      // requestState(4) are set only after currentLevel, so the next stage sees the chosen id.
      if (key == 18 || key == 5 || key == 11) {
        playSoundEffect(13, false);

        currentLevel = levelIds[currentIndex];
        stopSoundEffects();
        targetState = 14;
        loadingType = 1;
        requestState(4);
      } else if (key == 19) {
        playSoundEffect(13, false);
        menuRequest = 4;
        targetState = 6;
        gameMenu.setTile(23, 1);
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
      GameCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
      fillPattern(0x90000000);
      fillTiledRect(0, 0, GameCanvas.width, GameCanvas.height);
      if (!popupOpen) {
        setMenuPosition(LayoutConstants.menuX, LayoutConstants.menuY);
        // The && binds tighter than ||, so state 22 always shows the panel, while state 21 shows
        // it only while gameMenu.frameIndex is positive.
        if (gameMenu.tileIndex == 22 || gameMenu.tileIndex == 21
            && gameMenu.frameIndex > 0) {
          sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(45),
              GameCanvas.width >> 1, 65, 17, true);
          int itemId;
          // The hint panel animates only once at least one entry beyond the first is unlocked,
          // meaning saveData[9] is 1 or more.
          if (saveData[9] + 1 > 1) {
            hintPanel.update(GameCanvas.frameTime);
            hintPanel.draw();
          }

          // The counter reads position over total, for example "2/3" when the cursor is on the
          // second entry and saveData[9] is 2; with allLevelsUnlocked the total comes from
          // menuItemCount instead.
          if (allLevelsUnlocked) {
            sprites[1].drawText(GameCanvas.graphics, 1 + currentIndex
                + "/" + menuItemCount, HudLayout.counterX, 50, 24, true);
          } else {
            sprites[1].drawText(GameCanvas.graphics, 1 + currentIndex
                + "/" + (saveData[9] + 1), HudLayout.counterX, 50, 24, true);
          }

          // Strips the top four bits so the id can be used as a message number.
          itemId = menuItems[currentIndex] & 268435455;
          sprites[1].setPalette(0);
          sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(itemId),
              (GameCanvas.width >> 1) + 1, 75, 17, true);
          sprites[13].paintFrame(GameCanvas.graphics, levelPreviewFrames[levelIds[currentIndex]],
              GameCanvas.width >> 1, 115, 0, 0, 0);
          // Wraps the description to the screen width minus 210 pixels before drawing it below the
          // animation.
          String desc = sprites[1].wrapText(
              GameCanvas.getText(305 + levelIds[currentIndex]), GameCanvas.width - 210);
          sprites[1]
              .drawText(GameCanvas.graphics, desc, (GameCanvas.width >> 1) + 3,
                  175, 3);
          GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        }
      }

      needsRedraw = false;
    }

  }

  private void bonusScreen(int phase) {
    int key;

    if (phase == 0) {
      setMenuWithMode(9, bonusMenuIds, 5, 3);
      setSoftKeys(2, 0, false);
      menuLatch = 1;
      needsRedraw = true;
    }

    if (phase == 3) {
      savedCursors[9] = currentIndex;
    }

    if (phase == 1) {
      // Skips one frame of input after popupAnswered is set, so a key press that raised it cannot
      // also pick an entry.
      if (popupAnswered) {
        popupAnswered = false;
        menuLatch = 1;
      } else {
        updateMenu();
        boolean disabled = false;

        // Works out whether the highlighted entry can be used: 47 needs at least one comic, 331
        // needs bit 1 of achievementMask, 332 needs bit scoreBaseId + 1, and 351 needs either bit.
        // The second setSoftKeys argument then switches between 0 and -1.
        if ((menuItems[currentIndex] & 268435455) == 47) {
          if (countComics() != 0) {
            disabled = false;
          } else {
            disabled = true;
          }
        } else if ((menuItems[currentIndex] & 268435455) == 331) {
          if ((achievementMask >> 1 & 1) != 0) {
            disabled = false;
          } else {
            disabled = true;
          }
        } else if ((menuItems[currentIndex] & 268435455) == 332) {
          // Addition binds tighter than the shift, so this tests bit (scoreBaseId + 1); with
          // scoreBaseId 3 that is bit 4.
          if ((achievementMask >> scoreBaseId + 1 & 1) != 0) {
            disabled = false;
          } else {
            disabled = true;
          }
        } else if ((menuItems[currentIndex] & 268435455) == 351) {
          if ((achievementMask >> scoreBaseId + 1 & 1) == 0) {
            if ((achievementMask >> 1 & 1) == 0) {
              disabled = true;
            } else {
              disabled = false;
            }
          } else {
            disabled = false;
          }
        }

        if (!disabled) {
          setSoftKeys(2, 0, false);
        } else {
          setSoftKeys(2, -1, false);
        }

        key = GameCanvas.getKey();
        if (key == 18 || key == 5 || key == 11) {
          playSoundEffect(13, false);
          // Each branch repeats the unlock test above, so a locked entry makes no change beyond
          // the click sound.
          if ((menuItems[currentIndex] & 268435455) == 334) {
            tutorialFromExtras = true;
            // Entry 334 sets tutorialFromExtras and starts the state at position 14 of levelIds,
            // which is 16; entries 331 and 332 use positions 15 and 16, giving states 17 and 18.
            currentLevel = levelIds[14];
            stopSoundEffects();
            targetState = 14;
            loadingType = 1;
            requestState(4);
          } else if ((menuItems[currentIndex] & 268435455) == 46) {
            menuRequest = 4;
            targetState = 13;
            gameMenu.setTile(23, 1);

          } else if ((menuItems[currentIndex] & 268435455) == 47) {
            if (countComics() != 0) {
              menuRequest = 4;
              targetState = 21;
              gameMenu.setTile(23, 1);
            }
          } else if ((menuItems[currentIndex] & 268435455) == 331) {
            if ((achievementMask >> 1 & 1) != 0) {
              playSoundEffect(13, false);
              currentLevel = levelIds[15];
              stopSoundEffects();
              targetState = 14;
              loadingType = 1;
              gameMenu.setTile(23, 1);
              requestState(4);
            }
          } else if ((menuItems[currentIndex] & 268435455) == 332) {
            if ((achievementMask >> scoreBaseId + 1 & 1) != 0) {
              playSoundEffect(13, false);
              currentLevel = levelIds[16];
              stopSoundEffects();
              targetState = 14;
              loadingType = 1;
              gameMenu.setTile(23, 1);
              requestState(4);
            }
          } else if ((menuItems[currentIndex] & 268435455) == 351) {
            if ((achievementMask >> scoreBaseId + 1 & 1) != 0
                || (achievementMask >> 1 & 1) != 0) {
              menuRequest = 4;
              targetState = 25;
              gameMenu.setTile(23, 1);
            }
          }
        } else if (key == 19) {
          playSoundEffect(13, false);
          menuRequest = 4;
          targetState = 6;
          gameMenu.setTile(23, 1);
        }
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
      GameCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
      fillPattern(0x90000000);
      fillTiledRect(0, 0, GameCanvas.width, GameCanvas.height);
      if (!popupOpen) {
        drawMenuAt(GameCanvas.graphics, -2135944429, -1);
        sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(333),
            GameCanvas.width >> 1, HudLayout.titleY + 10, 3,
            true);
        drawMenuList(GameCanvas.graphics, 0, 99, 3);
        sprites[1].setPalette(0);
        int offset = 0;

        // Locked entries show the alternative description three slots further on.
        switch (currentIndex) {
          // The tests match the unlock tests for 331, 332 and 351. For example, with the cursor at
          // 4 and bit scoreBaseId + 1 clear, the text comes from bonusDescIds[7], so bonusDescIds
          // needs at least nine entries.
          case 3:
            if ((achievementMask >> 1 & 1) == 0) {
              offset = 3;
            }
            break;

          case 4:
            if ((achievementMask >> scoreBaseId + 1 & 1) == 0) {
              offset = 3;
            }
            break;

          case 5:
            if ((achievementMask >> 1 & 1) == 0
                && (achievementMask >> scoreBaseId + 1 & 1) == 0) {
              offset = 3;
            }
            break;
        }

        // The wrap width is the screen width minus 200 pixels.
        String desc = sprites[1].wrapText(
            GameCanvas.getText(bonusDescIds[currentIndex
                + offset]), GameCanvas.width - 60 - 140);
        sprites[1].drawText(GameCanvas.graphics, desc, (GameCanvas.width >> 1) + 3, 171,
            3);
        GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      } else {
        updateAndDraw(GameCanvas.graphics);
      }

      needsRedraw = false;
    }

  }

  private void optionsScreen(int phase) {
    int key;

    if (phase == 0) {
      setMenuWithMode(2, settingsMenuIds, 3, 2);
      // Removes entries 66 and 21 from the list on every entry, then resets the cursor and
      // menuScrollTop to 0.
      removeMenuItem(66, true);
      removeMenuItem(21, true);
      setSoftKeys(2, 0, false);
      menuLatch = 1;
      currentIndex = 0;
      menuScrollTop = 0;
      needsRedraw = true;
    }

    if (phase == 3) {
      savedCursors[2] = currentIndex;
    }

    if (phase == 1) {
      updateMenu();
      key = GameCanvas.getKey();
      if (key == 18 || key == 5 || key == 11) {
        playSoundEffect(13, false);
        // Records the current setting in savedCursors[3], 0 when it is on and 1 when it is off.
        // Slot 3 is the number optionToggleScreen passes to setMenuWithMode. toggleSetting tells
        // that screen which setting to edit: 1 for the one read by isSoundOn, 3 for the one read by
        // isSkipFlagSet.
        if ((menuItems[currentIndex] & 268435455) == 14) {
          savedCursors[3] = isSoundOn() ? 0 : 1;
          toggleSetting = 1;
          menuRequest = 4;
          targetState = 12;
          gameMenu.setTile(19, 1);
        } else if ((menuItems[currentIndex] & 268435455) == 68) {
          savedCursors[3] = isSkipFlagSet() ? 0 : 1;
          toggleSetting = 3;
          menuRequest = 4;
          targetState = 12;
          gameMenu.setTile(19, 1);
        }
      } else if (key == 19) {
        playSoundEffect(13, false);
        menuRequest = 4;
        targetState = 10;
        gameMenu.setTile(19, 1);
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
      drawFrame();
      GameCanvas.graphics.setColor(0);
      // Black bars 40 pixels tall cover the top and bottom edges before the menu is drawn.
      GameCanvas.fillRect(0, 0, GameCanvas.width, 40);
      GameCanvas.fillRect(0, GameCanvas.height - 40,
          GameCanvas.width, 40);
      drawMenuAt(GameCanvas.graphics, -2135944429, -1);
      // As in levelSelectScreen, state 18 always shows the title and stats, while state 17 shows
      // them only while the frame index is positive.
      if (gameMenu.tileIndex == 18 || gameMenu.tileIndex == 17
          && gameMenu.frameIndex > 0) {
        sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(38),
            GameCanvas.width >> 1, HudLayout.titleY + 10, 3,
            true);
        drawStatsPanel();
      }

      GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      needsRedraw = false;
    }

  }

  private void optionToggleScreen(int phase) {
    int key;

    if (phase == 0) {
      // No phase 3 branch exists here, so this screen's cursor is never written back into
      // savedCursors.
      setMenuWithMode(3, onOffMenuIds, 3, 2);
      setSoftKeys(2, 0, false);
    }

    if (phase == 1) {
      updateMenu();
      key = GameCanvas.getKey();
      if (key == 18 || key == 5 || key == 11) {
        // Entry 19 turns the setting chosen by toggleSetting on and entry 20 turns it off. Save
        // byte 1 follows the setting for toggleSetting 1 and save byte 4 the one for toggleSetting
        // 3. Any other toggleSetting changes nothing.
        if ((menuItems[currentIndex] & 268435455) == 19) {
          switch (toggleSetting) {
            case 1:
              setSoundOn(true);
              setSaveByte(1, 1);
              break;

            case 3:
              setSkipFlag(true);
              setSaveByte(4, 1);
              break;
          }
        } else if ((menuItems[currentIndex] & 268435455) == 20) {
          switch (toggleSetting) {
            case 1:
              // Sound effects are stopped before this setting is turned off.
              stopSoundEffects();
              setSoundOn(false);
              setSaveByte(1, 0);
              break;

            case 3:
              setSkipFlag(false);
              setSaveByte(4, 0);
              break;
          }
        }

        // Both a choice and action 19 return through the same path with targetState 11.
        playSoundEffect(13, false);
        menuRequest = 4;
        targetState = 11;
        gameMenu.setTile(19, 1);
      } else if (key == 19) {
        playSoundEffect(13, false);
        menuRequest = 4;
        targetState = 11;
        gameMenu.setTile(19, 1);
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
      drawFrame();
      GameCanvas.graphics.setColor(0);
      GameCanvas.fillRect(0, 0, GameCanvas.width, 40);
      GameCanvas.fillRect(0, GameCanvas.height - 40,
          GameCanvas.width, 40);
      drawMenuAt(GameCanvas.graphics, -2135944429, -1);
      // The title repeats the message id of the entry that opened this screen: 14 for toggleSetting
      // 1, 68 for toggleSetting 3.
      switch (toggleSetting) {
        case 1:
          sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(14),
              GameCanvas.width >> 1, HudLayout.titleY + 10, 3,
              true);
          break;

        case 3:
          sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(68),
              GameCanvas.width >> 1, HudLayout.titleY + 10, 3,
              true);
          break;
      }

      drawStatsPanel();
      GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      needsRedraw = false;
    }

  }

  private void achievementsScreen(int phase) {
    int key;
    int count;
    if (phase == 0) {
      // Counts set bits in the low achievementCount bits of achievementMask. For example, a mask of
      // 11 (binary 1011) with achievementCount 4 gives 3, which is kept in unlockedCount for
      // painting.
      setMenuWithMode(8, achievementNameIds, 4, 4);
      count = 0;

      // Count the unlocked bits of the achievement mask.
      for (int bit = 0; bit < achievementCount; ++bit) {
        if ((achievementMask >> bit & 1) == 1) {
          ++count;
        }
      }

      unlockedCount = count;
      new StringBuffer().append("Count: ").append(count);
      setSoftKeys(2, -1, false);
      needsRedraw = true;
    }

    if (phase == 3) {
      savedCursors[8] = currentIndex;
    }

    if (phase == 1) {
      updateMenu();
      key = GameCanvas.getKey();
      // Only action 19 is handled; the menu still moves through updateMenu, but no entry can be
      // chosen.
      if (key == 19) {
        playSoundEffect(13, false);
        menuRequest = 4;
        targetState = 23;
        gameMenu.setTile(26, 1);
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
      GameCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
      fillPattern(0x90000000);
      fillTiledRect(0, 0, GameCanvas.width, GameCanvas.height);
      if (!popupOpen) {
        setMenuPosition(LayoutConstants.gridX, LayoutConstants.gridY);
        sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(46),
            GameCanvas.width >> 1, HudLayout.titleY + 10 - 5, 3,
            true);
        drawMenuList(GameCanvas.graphics, 0, 85, 3);
        sprites[1].setPalette(0);
        // The highlighted entry's description comes from achievementDescIds at the cursor index,
        // wrapped to 135 pixels.
        String desc = sprites[1].wrapText(
            GameCanvas.getText(achievementDescIds[currentIndex]), 135);
        sprites[1].drawText(GameCanvas.graphics, desc, (GameCanvas.width >> 1) + 3, 159,
            3);
        // The gauge is scaled by 5 on both values, so its total is achievementCount * 5 and its
        // fill is unlockedCount * 5. The label uses integer division, so 7 of 20 shows "35%" and 2
        // of 3 shows "66%".
        drawGauge(LayoutConstants.gaugeX, 199, achievementCount * 5, unlockedCount * 5, true);
        sprites[1]
            .drawText(
                GameCanvas.graphics,
                new StringBuffer().append(100 * unlockedCount
                    / achievementCount).append("%")
                    .toString(),
            LayoutConstants.gaugeLabelX, 204, 6, true);
        GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      }

      needsRedraw = false;
    }

  }

  private static void aboutScreen(int phase) {
    if (phase == 0) {
      // Builds the text from message 122, filled with the application's MIDlet-Version property
      // and message 28, and lays it out 30 pixels narrower than the screen.
      String template = messageText = GameCanvas.getText(122);
      String[] args = new String[2];
      args[0] = GameCanvas.midlet.getAppProperty("MIDlet-Version");
      args[1] = GameCanvas.getText(28);
      messageText = formatPattern(template, args);
      setSoftKeys(2, -1, false);

      sprites[3].measure(messageText, null);
      textLineHeight = sprites[3].lineHeight() + 4;
      dialogText = messageText;
      linesPerPage = 9999;
      textLines = sprites[3]
          .splitText(dialogText, GameCanvas.width - 30);
      // The first value of the measured layout is multiplied by textLineHeight below to bound how
      // far the text may scroll up.
      dialogLineCount = textLines[0];

      // Starts the text just below the bottom edge so it scrolls into view.
      loadProgress = GameCanvas.height << 8;

      // Vertical alpha ramps that fade the scrolling text in and out at its edges.
      int size = GameCanvas.width * 40;
      int[] darkPixels = new int[size];
      int[] lightPixels = new int[size];
      int offset = 0;
      // For 40 rows, alpha runs from 0 to 248 in steps of about 6 (row 20 gives 127). Subtraction
      // binds before the shift, so the dark ramp starts fully opaque black and fades out, while
      // the light ramp does the reverse. Both images are created with alpha processing on.
      for (int row = 0; row < 40; row++) {
        int alpha = row * 255 / 40;
        int darkColor = 255 - alpha << 24;
        int lightColor = alpha << 24;
        for (int x = 0; x < GameCanvas.width; x++) {
          darkPixels[offset + x] = darkColor;
          lightPixels[offset + x] = lightColor;
        }
        offset += GameCanvas.width;
      }
      gradientDark = Image.createRGBImage(darkPixels, GameCanvas.width, 40, true);
      gradientLight = Image.createRGBImage(lightPixels, GameCanvas.width, 40, true);
    }

    if (phase == 3) {
      // Drops the screen-wide gradient images on leaving; phase 0 must run again before the next
      // paint.
      gradientDark = null;
      gradientLight = null;
    }

    if (phase == 1) {
      int key = GameCanvas.getKey();
      int step = LayoutConstants.scrollStep;
      // Key 19 leaves through requestState(6), first setting aboutConfirmHeld if key 11 or 5 is
      // held at that moment.
      if (key == 19) {
        playSoundEffect(13, false);
        if (GameCanvas.isKeyDown(11) || GameCanvas.isKeyDown(5)) {
          aboutConfirmHeld = true;
        }

        requestState(6);
      } else if (!GameCanvas.isKeyDown(11) && !GameCanvas.isKeyDown(5)) {
        if (!GameCanvas.isKeyDown(14) && !GameCanvas.isKeyDown(2)) {
          if (GameCanvas.isKeyDown(8) || GameCanvas.isKeyDown(1)) {
            step = -step;
          }
        } else {
          step <<= 2;
        }
      } else {
        step = 0;
      }

      // The multiply happens before the shift, so the move is (step * frameTime) >> 10 in 1/256
      // pixel units. For example, a step of 512 with a frameTime of 100 moves 50 units, about a
      // fifth of a pixel.
      loadProgress -= step * GameCanvas.frameTime >> 10;
      // When the whole text, textLineHeight * dialogLineCount pixels tall, has passed above the top
      // edge, it restarts at the bottom. Scrolling back below the bottom edge is held there.
      if (loadProgress < -(textLineHeight * dialogLineCount << 8)) {
        loadProgress = GameCanvas.height << 8;
      } else if (loadProgress > GameCanvas.height << 8) {
        loadProgress = GameCanvas.height << 8;
      }
    }

    if (phase == 2) {
      GameCanvas.graphics.setColor(0);
      GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
      GameCanvas.setClip(0, 0, GameCanvas.width, 205);
      sprites[3].drawWrappedText(GameCanvas.graphics, dialogText,
          textLines, GameCanvas.width >> 1, GameCanvas.toScreenY(loadProgress),
          0, linesPerPage, 17, -1);
      GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      GameCanvas.setClip(0, 43, GameCanvas.width, 40);
      // Anchor 20 is TOP | LEFT, so the dark ramp starts at y 43, just under the 43-pixel black
      // header, and the light ramp starts at y 241.
      GameCanvas.graphics.drawImage(gradientDark, 0, 43, 20);
      GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
      GameCanvas.graphics.drawImage(gradientLight, 0, 241, 20);
      GameCanvas.graphics.setColor(0);
      // The header is filled last, so scrolled text never shows above y 43 and the title is drawn
      // over black.
      GameCanvas.fillRect(0, 0, GameCanvas.width, 43);
      sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(41),
          GameCanvas.width >> 1, 25, 3, true);
    }

  }


    /*
     * Runs four screen handlers that share one event protocol: event 0 sets up the screen, event 1
     * reads at most one key from GameCanvas.getKey and updates the selection or leaves, and event 2
     * paints. All state is static and shared across them. needsRedraw asks for a repaint,
     * dimPending asks for a single dimming overlay, and loadingType/targetState are set just before
     * requestState is called to leave. The upgrade handler moves points between a free pool and
     * three stats, and it checkpoints them in savedBonusPoints, savedHealthPoints,
     * savedEnergyPoints and savedArmorPoints so refunds cannot go below the last save. The comics
     * handler filters its menu through comicMask, the tips handler pages through ten tips, and the
     * results handler rates a run with five stars against rankThresholds.
     */
    private static int tipPage;

    /**
     * Stat upgrade screen. Event 0 opens it, event 3 closes the dialog, event 1 handles input, and
     * event 2 paints either the full stat dialog or, while the dialog is closed, a blinking
     * prompt.
     */
    private void handleUpgradeScreen(final int event) {
        if (event == 0) {
            setSoftKeys(-1, 1, true);
            dimPending       = true;
            needsRedraw  = true;
            blinkCountdown   = 0;
            promptShown = true;
        }
        // Closing the dialog makes event 1 ignore everything except the three confirm keys, and it
        // makes event 2 draw the closed-state blink prompt.
        if (event == 3) {
            bonusShown = false;
        }
        if (event == 1) {
            final int key = GameCanvas.getKey();
            // Any of these three keys leaves the screen, works whether or not the dialog is open,
            // and commits the current values as the new saved baseline before saving.
            if (key == 18 || key == 5 || key == 11) {
                // One-shot flag: it is cleared here, so only the next confirm goes to level index
                // 22 with targetState 14; later confirms go to index 4.
                if (Actor.redirectAfterUpgrade) {
                    Actor.redirectAfterUpgrade   = false;
                    targetState = 14;
                    loadingType = 3;
                    requestState(22);
                } else {
                    loadingType = 3;
                    requestState(4);
                }
                savedBonusPoints = bonusPoints;
                savedHealthPoints = healthPoints;
                savedEnergyPoints = energyPoints;
                savedArmorPoints = armorPoints;
                saveGameData();
            } else {
                // This early return also skips updateSlots, so slot animation does not advance
                // while the dialog is closed.
                if (!bonusShown) {
                    return;
                }
                if (key == 8 || key == 1) {
                    // Adding 2 modulo 3 steps back one row without going negative: 0 becomes 2, 2
                    // becomes 1, 1 becomes 0.
                    selectedStat = (selectedStat + 2) % 3;
                    needsRedraw = true;
                } else if (key == 14 || key == 2) {
                    selectedStat = (selectedStat + 1) % 3;
                    needsRedraw = true;
                } else if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
                    // give a point back from the selected stat, never below the saved value
                    switch (selectedStat) {
                        case 0:
                            // Example: with savedHealthPoints 40 and healthPoints 42, two
                            // refunds go through and the third is refused, so points saved earlier
                            // never return to the pool.
                            if (healthPoints > 0 && healthPoints > savedHealthPoints) {
                                healthPoints--;
                                bonusPoints++;
                            }
                            break;
                        case 1:
                            if (energyPoints > 0 && energyPoints > savedEnergyPoints) {
                                energyPoints--;
                                bonusPoints++;
                            }
                            break;
                        case 2:
                            if (armorPoints > 0 && armorPoints > savedArmorPoints) {
                                armorPoints--;
                                bonusPoints++;
                            }
                            break;
                    }
                    needsRedraw = true;
                } else if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                    // spend a free point on the selected stat; reaching the cap unlocks its achievement and saves
                    if (bonusPoints > 0) {
                        switch (selectedStat) {
                            case 0:
                                // 300 is the cap for each stat; a free point is only spent while
                                // the stat is below it.
                                if (healthPoints < 300) {
                                    healthPoints++;
                                    bonusPoints--;
                                    // Reaching exactly 300 checkpoints all four values at once,
                                    // which raises the refund floor to 300 so the capped stat can
                                    // no longer be lowered.
                                    if (healthPoints == 300) {
                                        if ((achievementMask & (1 << maxHealthAchievementId)) == 0) {
                                            unlockAchievement(maxHealthAchievementId, maxHealthAchievementId, findFreeSlot());
                                        }
                                        savedBonusPoints = bonusPoints;
                                        savedHealthPoints = healthPoints;
                                        savedEnergyPoints = energyPoints;
                                        savedArmorPoints = armorPoints;
                                        saveGameData();
                                    }
                                }
                                break;
                            case 1:
                                if (energyPoints < 300) {
                                    energyPoints++;
                                    bonusPoints--;
                                    if (energyPoints == 300) {
                                        if ((achievementMask & (1 << maxEnergyAchievementId)) == 0) {
                                            unlockAchievement(maxEnergyAchievementId, maxEnergyAchievementId, findFreeSlot());
                                        }
                                        savedBonusPoints = bonusPoints;
                                        savedHealthPoints = healthPoints;
                                        savedEnergyPoints = energyPoints;
                                        savedArmorPoints = armorPoints;
                                        saveGameData();
                                    }
                                }
                                break;
                            case 2:
                                if (armorPoints < 300) {
                                    armorPoints++;
                                    bonusPoints--;
                                    if (armorPoints == 300) {
                                        if ((achievementMask & (1 << maxArmorAchievementId)) == 0) {
                                            unlockAchievement(maxArmorAchievementId, maxArmorAchievementId, findFreeSlot());
                                        }
                                        savedBonusPoints = bonusPoints;
                                        savedHealthPoints = healthPoints;
                                        savedEnergyPoints = energyPoints;
                                        savedArmorPoints = armorPoints;
                                        saveGameData();
                                    }
                                }
                                break;
                        }
                    }
                    needsRedraw = true;
                }
            }
            // Runs on every input frame where the dialog is open or a confirm key was pressed.
            updateSlots();
        }
        if (event == 2) {
            // blinkPending is set when the closed-state prompt blinks off; repainting the whole
            // frame here and asking for the overlay erases the previously drawn prompt text.
            if (blinkPending) {
                blinkPending = false;
                drawFrame();
                dimPending = true;
            }
            // The dimming overlay is drawn once per request and then the flag is cleared, so it
            // does not stack darker on every frame.
            if (dimPending) {
                fillPattern(0x50000000);
                fillTiledRect(0, 0, GameCanvas.width, GameCanvas.height);
                dimPending = false;
            }
            // This is set first and then cleared by whichever branch below finishes the paint;
            // drawSlots can set it again while slots animate.
            needsRedraw = true;
            if (true) {
                if (bonusShown) {
                    GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    GameCanvas.graphics.setColor(0x0);
                    GameCanvas.fillRect(0, GameCanvas.height - 30, GameCanvas.width, 30);
                    sprites[5].paintFrame(GameCanvas.graphics, 122, GameCanvas.width >> 1, GameCanvas.height >> 1, 0, 0, 0);
                }
                // Text 300 is the default; useThirdMessage takes precedence over useSecondMessage
                // when both are set.
                String infoLabel = GameCanvas.getText(300);
                if (Actor.useThirdMessage) {
                    infoLabel = GameCanvas.getText(302);
                } else if (Actor.useSecondMessage) {
                    infoLabel = GameCanvas.getText(301);
                }
                if (bonusShown) {
                    sprites[6].paintFrame(GameCanvas.graphics, 0, LayoutConstants.upgradePanelX + 5, LayoutConstants.upgradePanelY - 10, 0, 0, 0);
                    // For the four listed states, panel frame 1 is used with text 398. For
                    // levelIds[10], text 398 is shown but the panel keeps its current frame. All
                    // other states show infoLabel with frame 3 or 0, chosen by resultsShown.
                    if (currentLevel != levelIds[5] && currentLevel != levelIds[8] && currentLevel != levelIds[3] && currentLevel != levelIds[7]) {
                        if (currentLevel != levelIds[10]) {
                            final int panelFrame;
                            if (resultsShown) {
                                panelFrame = 3;
                            } else {
                                panelFrame = 0;
                            }
                            detailPanel.tileSet.setPalette(panelFrame);
                            drawLabel(2, 0, infoLabel, GameCanvas.width >> 1, HudLayout.titleY + 10 - 2, 17);
                            needsRedraw = false;
                        } else if (currentLevel == levelIds[10]) {
                            drawLabel(2, 0, GameCanvas.getText(398), GameCanvas.width >> 1, HudLayout.titleY + 10, 17);
                            needsRedraw = false;
                        }
                    } else {
                        detailPanel.tileSet.setPalette(1);
                        drawLabel(2, 0, GameCanvas.getText(398), GameCanvas.width >> 1, HudLayout.titleY + 10, 17);
                        needsRedraw = false;
                    }
                    detailPanel.update(GameCanvas.frameTime);
                    detailPanel.offsetX = LayoutConstants.upgradePanelX + 5;
                    detailPanel.offsetY = LayoutConstants.upgradePanelY - 10;
                    detailPanel.draw();
                    // Any exception from the label drawing is swallowed, so the gauges, free-point
                    // count and cursor below are still painted.
                    try {
                        drawLabel(1, 0, GameCanvas.getText(52), 98, 50, 6);
                        drawLabel(1, 0, "" + statTier(healthPoints), 173, 50, 10);
                        drawLabel(1, 0, GameCanvas.getText(53), 98, 71, 6);
                        drawLabel(1, 0, "" + statTier(energyPoints), 173, 71, 10);
                        drawLabel(1, 0, GameCanvas.getText(54), 98, 91, 6);
                        drawLabel(1, 0, "" + statTier(armorPoints), 173, 91, 10);
                    } catch (final Exception ex) {}
                    // Fill width is 53 * points / 100 in integer math; for example, 50 points
                    // gives 2650 / 100 = 26 pixels.
                    drawGauge(98, 55, 53, 53 * healthPoints / 100, true);
                    drawGauge(98, 76, 53, 53 * energyPoints / 100, true);
                    drawGauge(98, 96, 53, 53 * armorPoints / 100, true);
                    // Subtracting negatives makes this width - 98; for example, a width of
                    // 240 gives x = 142 for the coin icon and the free-point count.
                    final int x = GameCanvas.width - 123 - -5 - -20;
                    sprites[11].paintFrame(GameCanvas.graphics, 14, x, 63, 33, 0, 0);
                    sprites[1].drawText(GameCanvas.graphics, bonusPoints + "", x, 73, 17, true);

                    // Each stat row has its own tip text, ids 348 to 350, wrapped to statTipWidth.
                    final int upgradeLabelId = 348 + selectedStat;
                    final String tip = sprites[1].wrapText(GameCanvas.getText(upgradeLabelId), HudLayout.statTipWidth);
                    sprites[1].drawText(GameCanvas.graphics, tip, GameCanvas.width >> 1, 169, 3);
                    // blinking cursor next to the selected stat row
                    final int rowY = 57 + 22 * selectedStat;
                    // Bit 512 of the clock flips every 512 ms, switching the cursor between frames
                    // 132 and 133.
                    if ((System.currentTimeMillis() & 512L) != 0L) {
                        sprites[5].paintFrame(GameCanvas.graphics, 132, 96, rowY, 0, 0, 0);
                    } else {
                        sprites[5].paintFrame(GameCanvas.graphics, 133, 96, rowY, 0, 0, 0);
                    }
                    // drawSlots returning true keeps needsRedraw set, so painting continues until
                    // the slot animation ends.
                    final boolean animating = drawSlots(GameCanvas.graphics);
                    if (animating) {
                        needsRedraw = true;
                    }
                } else {
                    drawLabel(2, 0, infoLabel, GameCanvas.width >> 1, HudLayout.titleY + 10 - 2, 17);
                    needsRedraw = false;
                }
            }
            // While the dialog is open, texts 24 and 29 flash on the clock's 256 ms bit.
            if ((System.currentTimeMillis() & 256L) != 0L && bonusShown) {
                drawLabel(3, 0, GameCanvas.getText(24), GameCanvas.width >> 1, 110, 3);
                drawLabel(3, 0, GameCanvas.getText(29), GameCanvas.width >> 1, 126, 3);
            }
            // With the dialog closed, visibility toggles every 500 ms. A visible phase draws the
            // prompt once, and it stays on screen because nothing clears it; a hidden phase sets
            // blinkPending so the next paint redraws the frame without it.
            if (!bonusShown && blinkCountdown <= 0) {
                promptShown = !promptShown;
                blinkCountdown   = 500;
                if (promptShown) {
                    drawLabel(2, 0, GameCanvas.getText(24), GameCanvas.width >> 1, HudLayout.promptY - 5, 3);
                    drawLabel(2, 0, GameCanvas.getText(29), GameCanvas.width >> 1, HudLayout.promptY + 14, 3);
                } else {
                    blinkPending = true;
                }
            } else {
                // Counts down by the frame duration; for example, at 50 ms frames the toggle fires
                // every 10 frames.
                blinkCountdown -= GameCanvas.frameTime;
            }
        }
    }

    /**
     * Options screen: lists unlocked entries with a description of the selected entry and a
     * completion bar; key 19 starts the exit animation.
     */
    private void handleComicsScreen(final int event) {
        if (event == 0) {
            setMenuWithMode(7, comicMenuIds, 4, 5);
            // locked entries are removed; the first unlocked one becomes the selection
            int firstPending = 1;
            for (int i = 0; i < comicMenuIds.length; ++i) {
                // Shift precedes the bitwise AND, so this tests bit i of comicMask.
                if ((comicMask & 1 << i) == 0x0) {
                    removeMenuItem(comicMenuIds[i], false);
                }
                else if (firstPending != 0) {
                    firstPending = 0;
                    currentIndex = i;
                    savedCursors[7]     = currentIndex;
                    // Sets menuScrollTop so that the selection falls on the last visible row; for
                    // example, visibleRows 4 and currentIndex 6 give menuScrollTop 3.
                    if (currentIndex > visibleRows - 1) {
                        menuScrollTop         = currentIndex - (visibleRows - 1);
                    }
                }
            }
            countComics();
            setSoftKeys(2, -1, false);
            needsRedraw = true;
        }
        if (event == 1) {
            updateMenu();
            final int key = GameCanvas.getKey();
            // Key 19 only plays sound 13, sets menuRequest to 4 and targetState to 23, and starts
            // gameMenu animation 29; no level index is set in this handler.
            if (key == 19) {
                playSoundEffect(13, false);
                menuRequest = 4;
                targetState = 23;
                gameMenu.setTile(29, 1);
            }
            tickMenu(true);
        }
        if (event == 2) {
            // Painting happens only on request or when a repaint is forced, so a static menu costs
            // nothing per frame.
            if (needsRedraw || GameCanvas.forceRedraw) {
                GameCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                fillPattern(0x90000000);
                fillTiledRect(0, 0, GameCanvas.width, GameCanvas.height);
                if (!popupOpen) {
                    setMenuPosition(GameCanvas.width >> 1, LayoutConstants.optionsMenuY);
                    sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(47), GameCanvas.width >> 1, HudLayout.titleY + 10 - 6, 3, true);
                    drawMenuList(GameCanvas.graphics, 0, 73, 3);
                    sprites[1].setPalette(0);

                    // The description shown is the one for the highlighted entry, wrapped to 135
                    // pixels.
                    final String desc = sprites[1].wrapText(GameCanvas.getText(comicDescIds[currentIndex]), 135);

                    sprites[1].drawText(GameCanvas.graphics, desc, (GameCanvas.width >> 1), 150, 3);

                    // completion bar out of 28 entries
                    drawGauge(LayoutConstants.progressBarX, 201, 74, comicCount * 3, true);
                    // Integer percentage: 14 entries give 1400 / 28 = 50%, and 27 entries give
                    // 96%.
                    sprites[1].drawText(GameCanvas.graphics, 100 * comicCount / 28 + "%", LayoutConstants.progressTextX, 206, 6, true);
                    GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Tips screen: browses ten pages with left and right keys; key 19 starts the exit animation,
     * and its destination depends on tipsFromMainMenu.
     */
    private void handleTipsScreen(final int event) {
        if (event == 0) {
            // Starts the hint panel's animation 44, centred, for use once the menu animation
            // reaches its content frames.
            menuStyle = 0;
            setSoftKeys(2, -1, false);
            needsRedraw = true;
            tipPage    = 0;
            hintPanel.setTile(44, -1);
            hintPanel.offsetX = GameCanvas.width >> 1;
            hintPanel.offsetY = 65;
        }
        if (event == 1) {
            updateMenu();
            final int key = GameCanvas.getKey();
            // The three confirm keys are deliberately ignored here; only key 19 and the paging
            // keys act.
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    if (tipsFromMainMenu) {
                        targetState = 6;
                    } else {
                        targetState = 10;
                    }
                    menuRequest = 4;
                    playSoundEffect(13, false);
                    gameMenu.setTile(10, 1);
                } else if (key == 3 || key == 10) {
                    needsRedraw = true;
                    // Adding 9 modulo 10 steps back one page with wrap-around: page 0 goes to page
                    // 9.
                    tipPage    = (tipPage + 9) % 10;
                    playSoundEffect(7, false);
                } else if (key == 4 || key == 12) {
                    needsRedraw = true;
                    tipPage    = (tipPage + 1) % 10;
                    playSoundEffect(7, false);
                }
            }
            tickMenu(true);
        }
        if (event == 2) {
            if (needsRedraw || GameCanvas.forceRedraw) {
                // With tipsFromMainMenu, the background image is dimmed with the pattern; without
                // it, the screen is cleared to black.
                if (tipsFromMainMenu) {
                    GameCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                    fillPattern(0x90000000);
                    fillTiledRect(0, 0, GameCanvas.width, GameCanvas.height);
                } else {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                }
                if (!popupOpen) {
                    setMenuPosition(GameCanvas.width >> 1, GameCanvas.height >> 1);
                    // Page content only appears once gameMenu has reached tile 9, or tile 8 past
                    // its first frame, so text is not drawn over the opening animation.
                    if (gameMenu.tileIndex == 9 || (gameMenu.tileIndex == 8 && gameMenu.frameIndex > 0)) {
                        sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(39), GameCanvas.width >> 1, HudLayout.titleY + 10 + 35, 3, true);

                        // each page has a title text followed by its description text
                        sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(355 + (tipPage << 1)), (GameCanvas.width >> 1) + 3, 70, 3);
                        sprites[1].setPalette(0);

                        final String tipText = sprites[1].wrapText(GameCanvas.getText(356 + (tipPage << 1)), LayoutConstants.tipWrapWidth);
                        sprites[1].drawText(GameCanvas.graphics, tipText, LayoutConstants.tipTextX, 97, 17);
                        // Pages 6 to 9 add icons from sprite set 11 below the title; pages 0 to 5
                        // show text only.
                        switch (tipPage) {
                            case 6: {
                                sprites[11].paintFrame(GameCanvas.graphics, 14, GameCanvas.width >> 1, 86, 17, 0, 0);
                                break;
                            }
                            case 7: {
                                sprites[11].paintFrame(GameCanvas.graphics, 25, (GameCanvas.width >> 1) - 20, 86, 17, 0, 0);
                                sprites[11].paintFrame(GameCanvas.graphics, 0, GameCanvas.width >> 1, 86, 17, 0, 0);
                                sprites[11].paintFrame(GameCanvas.graphics, 10, (GameCanvas.width >> 1) + 23, 86, 17, 0, 0);
                                break;
                            }
                            case 8: {
                                sprites[11].paintFrame(GameCanvas.graphics, 6, GameCanvas.width >> 1, 86, 17, 0, 0);
                                break;
                            }
                            case 9: {
                                sprites[11].paintFrame(GameCanvas.graphics, 22, GameCanvas.width >> 1, 86, 17, 0, 0);
                                break;
                            }
                        }
                        // Page counter, shown as 1/10 through 10/10.
                        sprites[1].drawText(GameCanvas.graphics, (tipPage + 1) + "/" + 10, 229, 182, 40, true);
                        hintPanel.offsetX = 162;
                        hintPanel.offsetY = 52;
                        hintPanel.update(GameCanvas.frameTime);
                        hintPanel.draw();
                    }
                    GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Results screen: clears the screen every frame, then shows a heading, five rank stars, score
     * or time lines, and a rating text chosen by the star count.
     */
    private static void handleResultsScreen(final int event) {
        if (event == 0) {
            setSoftKeys(31, 9, false);
            needsRedraw = true;
            clearSlots();
            dimPending = true;
        }
        if (event == 1) {
            final int key = GameCanvas.getKey();
            // Key 18 returns with loadingType 3. Key 19 also goes to level index 4, but with
            // loadingType 2 and targetState 6.
            if (key == 18) {
                loadingType = 3;
                requestState(4);
            } else if (key == 19) {
                loadingType = 2;
                targetState = 6;
                requestState(4);
            }
        }
        if (event == 2) {
            if (dimPending) {
                fillPattern(0x50000000);
                fillTiledRect(0, 0, GameCanvas.width, GameCanvas.height);
                dimPending = false;
            }
            needsRedraw = true;
            if (true) {
                GameCanvas.graphics.setColor(0x0);
                GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
                needsRedraw = false;
                final String heading;
                // levelIds[16] selects score mode, using lastScore and text 332; every other state
                // uses time mode, with lastTimeMs and text 331.
                if (currentLevel == levelIds[16]) {
                    heading = GameCanvas.getText(332);
                } else {
                    heading = GameCanvas.getText(331);
                }
                sprites[5].paintFrame(GameCanvas.graphics, 5, GameCanvas.width >> 1, GameCanvas.height >> 1, 0, 0, 0);
                drawLabel(2, 0, heading, HudLayout.resultTitleX, 95, 17);
                final int starX = HudLayout.rankRowX - 50;
                int starCount = 0;
                int rankValue;
                if (currentLevel == levelIds[16]) {
                    rankValue = Actor.lastScore;
                } else {
                    rankValue = Actor.lastTimeMs;
                }
                // five rank stars: score mode needs the threshold, time mode must stay under it in seconds
                for (int i = 0; i < 5; ++i) {
                    int rankSprite;
                    // In score mode, a star is lost for each threshold above the score. For
                    // example, with a score of 1200, only thresholds of at most 1200 award stars.
                    if (currentLevel == levelIds[16] && rankValue < rankThresholds[0][i]) {
                        rankSprite = 31;
                    } else if ((currentLevel == levelIds[15] && rankValue / 1000 > rankThresholds[1][i]) || (currentLevel != levelIds[16] && player.health <= 0)) {
                        rankSprite = 31;
                    } else {
                        ++starCount;
                        rankSprite = 6;
                    }
                    // Stars are 25 pixels apart starting at rankRowX - 50; sprite 6 is an earned
                    // star and sprite 31 is a missing one.
                    sprites[11].paintFrame(GameCanvas.graphics, rankSprite, starX + i * 25, 115, 33, 0, 0);
                }
                if (currentLevel == levelIds[16]) {
                    infoText = bestScore + "";
                    sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(335) + " " + infoText, HudLayout.resultTextX, 120, 20, true);
                    sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(336) + " " + rankValue, HudLayout.resultTextX, 133, 20, true);
                } else {
                    // Minutes and seconds are formatted with a zero pad; for example, 95000 ms
                    // becomes 95 s, shown as 1:35, and 65000 ms is shown as 1:05.
                    final int currentSecs = rankValue / 1000;
                    final int currentSec = currentSecs % 60;
                    final int currentMin = currentSecs / 60;
                    String timeStr = currentMin + ":";
                    if (currentSec < 10) {
                        timeStr = timeStr + "0" + currentSec;
                    } else {
                        timeStr += currentSec;
                    }
                    // bestTime is formatted the same way into infoText and shown as the reference
                    // line above the current time.
                    final int bestSecs = bestTime / 1000;
                    final int bestSec = bestSecs % 60;
                    final int bestMin = bestSecs / 60;
                    infoText = bestMin + ":";
                    if (bestSec < 10) {
                        infoText = infoText + "0" + bestSec;
                    } else {
                        infoText += bestSec;
                    }
                    // When the player has no health left, text 339 replaces both time lines.
                    if (player.health <= 0) {
                        sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(339), GameCanvas.width >> 1, 133, 17, true);
                    } else {
                        sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(337) + " " + infoText, HudLayout.resultTextX, 120, 20, true);
                        sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(338) + " " + timeStr, HudLayout.resultTextX, 133, 20, true);
                    }
                }
                // The star count, 0 to 5, selects rating text 342 to 347; the rating is hidden
                // only for a time-mode run that ended with no health.
                if (player.health > 0 || currentLevel == levelIds[16]) {
                    sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(starCount + 342), GameCanvas.width >> 1, 146, 17, true);
                }
                // Keeps repainting while the slot animation reports that it is still running.
                final boolean animating = drawSlots(GameCanvas.graphics);
                if (animating) {
                    needsRedraw = true;
                }
            }
        }
    }


    /*
     * Runs the game's screen state machine on a canvas. Each frame, updateFrame calls handleState
     * with phase 0 once when a state is entered, then phase 1 for input and phase 2 for drawing,
     * and phase 3 when the state is left. A state switch is queued by setting stateChangePending
     * with the next state held in nextState, and it is applied only at the end of the frame. While
     * popupOpen is set, updateFrame takes over input and draws a one-message or two-option box over
     * the current screen. All of this state lives in static fields shared by the screen handlers,
     * the result and level menus and the enemy spawner.
     */
    // Result screen: 0 = enter, 1 = input, 2 = draw.
    private static void runResults(int phase) {
        // Entering resets the menu frame style and forces a full draw on the first draw phase.
        if (phase == 0) {
            menuStyle = 0;
            setSoftKeys(2, -1, true);
            needsRedraw = true;
        }

        if (phase == 1) {
            // Key code 19 starts transition mode 4 towards state 23 and sets the base layer to
            // tile 10; tickMenu still runs on every input phase.
            if (GameCanvas.getKey() == 19) {
                playSoundEffect(13, false);
                menuRequest = 4;
                targetState = 23;
                gameMenu.setTile(10, 1);
            }

            tickMenu(true);
        }

        // Drawing happens only when something changed or GameCanvas asks for a full redraw, so
        // idle frames leave the screen untouched.
        if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
            GameCanvas.graphics.setColor(0);
            GameCanvas.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
            drawSoftKeys(GameCanvas.graphics);
            needsRedraw = false;
            sprites[5].paintFrame(GameCanvas.graphics, 13, GameCanvas.width >> 1, GameCanvas.height >> 1, 0, 0, 0);
            sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(351), GameCanvas.width >> 1, HudLayout.TITLE_Y + 10, 3, true);
            sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(331), GameCanvas.width >> 1, HudLayout.TITLE_Y + 10 + 75 - 35, 3, true);

            // Time rating: a star is lit when the time in seconds is within the threshold.
            int starX = (GameCanvas.width >> 1) - 50;
            int time = bestTime;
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

                sprites[11].paintFrame(GameCanvas.graphics, frame, starX, 80, 33, 0, 0);
                starX += 25;
            }

            // Formats the time as minutes:seconds with the seconds zero-padded: 65000 ms is 65 s
            // and shows as 1:05, while 75000 ms shows as 1:15.
            int scoreStarX = (GameCanvas.width >> 1) - 50;
            int totalSeconds = time / 1000;
            int seconds = totalSeconds % 60;
            int minutes = totalSeconds / 60;
            String timeText = "" + minutes + ":";
            if (seconds < 10) {
                timeText = timeText + "0" + seconds;
            } else {
                timeText = timeText + seconds;
            }

            drawLabel(1, 0, GameCanvas.getText(337) + " " + timeText, GameCanvas.width >> 1, 92, 17);
            sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(332), GameCanvas.width >> 1, 135, 3, true);

            // Score rating: a star is lit when the score reaches the threshold.
            for (int i = 0; i < 5; i++) {
                int frame;
                // A star uses frame 6 when lit and frame 31 when dark; a score of 500 lights every
                // star whose threshold is 500 or less.
                if (bestScore < rankThresholds[0][i]) {
                    frame = 31;
                } else {
                    frame = 6;
                }

                sprites[11].paintFrame(GameCanvas.graphics, frame, scoreStarX, 161, 33, 0, 0);
                scoreStarX += 25;
            }

            infoText = "" + bestScore;
            drawLabel(1, 0, GameCanvas.getText(335) + " " + infoText, GameCanvas.width >> 1, 171, 17);
        }
    }

    // Level menu: 0 = enter, 1 = input, 2 = draw, 3 = leave.
    private void runLevelMenu(int phase) {
        if (phase == 0) {
            setMenuWithMode(10, bonusIndexes, 2, 0);
            setSoftKeys(2, 0, false);
            menuLatch = 1;
            needsRedraw = true;
            // Bit maxArmorAchievementId of achievementMask decides whether item 386 stays: while
            // that achievement is not unlocked, the item is removed.
            if ((achievementMask >> maxArmorAchievementId & 1) == 0) {
                removeMenuItem(386, false);
            }
        }

        if (phase == 3) {
            // Leaving stores the cursor in savedCursors[2].
            savedCursors[2] = currentIndex;
        }

        if (phase == 1) {
            updateMenu();
            int key = GameCanvas.getKey();
            // Keys 18, 5 and 11 pick the highlighted item, and key 19 leaves only when menuOpen
            // is set. Both paths start transition mode 4 towards state 8 with base-layer tile 10.
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19 && menuOpen) {
                    playSoundEffect(13, false);
                    menuRequest = 4;
                    targetState = 8;
                    gameMenu.setTile(10, 1);
                }
            } else {
                // resultsShown records whether the picked item is anything other than item 385,
                // and it is saved with the game data before the transition starts.
                if ((menuItems[currentIndex] & 0xfffffff) == 385) {
                    resultsShown = false;
                } else {
                    resultsShown = true;
                }

                saveGameData();
                playSoundEffect(13, false);
                menuRequest = 4;
                targetState = 8;
                gameMenu.setTile(10, 1);
            }

            tickMenu(true);
        }

        if (phase == 2 && (needsRedraw || GameCanvas.forceRedraw)) {
            GameCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
            fillPattern(-1879048192);
            fillTiledRect(0, 0, GameCanvas.width, GameCanvas.height);
            // While a dialog is open or closing, the panel is left out and only the dialog layer
            // is updated and drawn.
            if (!popupOpen && !popupAnswered) {
                drawMenuAt(GameCanvas.graphics, -2135944429, -1);
                sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(384), GameCanvas.width >> 1, HudLayout.TITLE_Y + 10, 3, true);
                // The indicator appears only while the base layer shows tile 9.
                if (gameMenu.tileIndex == 9) {
                    drawMenuList(GameCanvas.graphics, 0, HudLayout.PANEL_TOP + (HudLayout.PANEL_HEIGHT >> 1), 3);
                }

                GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            } else {
                updateAndDraw(GameCanvas.graphics);
            }

            needsRedraw = false;
        }
    }

    /**
     * Creates the sound manager and starts its worker, maps the same five key codes for both
     * values of mapKey's first argument, and sets curState to 1 so that its entry phase runs
     * on the first frame.
     */
    CinematicPlayer(Object parent, Object listener) {
        super(parent, listener);
        soundManager = new SoundManager();
        // One slot for each of the 18 sounds the load step reads from pack /3.
        SoundManager.init(18);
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
        nextState = -1;
        stateChangePending = false;
        enterPending = true;
        stateFrames = 0;
        elapsedTime = 0;
        curState = 1;
    }

    /**
     * Advances one frame. It runs any pending entry phase, then either the dialog loop or the
     * current state's input and draw phases, and finally applies a queued state switch.
     */
    final void updateFrame() {
        // Entry runs before any input so that the new state sees stateFrames and elapsedTime
        // starting from zero.
        if (enterPending) {
            enterPending = false;
            stateFrames = 0;
            elapsedTime = 0;
            this.handleState(0);
        }

        if (popupOpen) {
            int key = GameCanvas.getKey();
            // Keys 2, 14, 1 and 8 flip a two-option dialog between choices 0 and 1: (0+1)%2 is 1
            // and (1+1)%2 is 0.
            if (popupType == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                popupChoice = (popupChoice + 1) % 2;
                needsRedraw = true;
            }

            // Keys 18, 5 and 11 close either dialog type with transition mode 3 and put the
            // closing tile on the base layer: 7 for a type-0 box and 4 for a type-1 box. The
            // choice is left unchanged.
            if (key == 18 || key == 5 || key == 11) {
                menuRequest = 3;
                popupAnswered = true;
                playSoundEffect(13, false);
                switch (popupType) {
                    case 0:
                        gameMenu.setTile(7, 1);
                        break;
                    case 1:
                        gameMenu.setTile(4, 1);
                        break;
                    default:
                        break;
                }
            }

            // Only a cancelable two-option dialog reacts to key 19. It sets the result to choice 2
            // so that neither option counts as picked, and the inner switch can only reach case 1.
            if (popupType == 1 && popupCancelable && key == 19) {
                playSoundEffect(13, false);
                popupAnswered = true;
                menuRequest = 3;
                popupChoice = 2;
                switch (popupType) {
                    case 0:
                        gameMenu.setTile(7, 1);
                        break;
                    case 1:
                        gameMenu.setTile(4, 1);
                        break;
                    default:
                        break;
                }
            }

            tickMenu(true);

            // On a forced redraw, the choice is restored from savedSelection before drawing.
            if (GameCanvas.forceRedraw) {
                popupChoice = savedSelection;
            }

            if (needsRedraw || GameCanvas.forceRedraw) {
                // The underlying state draws first, and the dialog is then painted over it after
                // the clear.
                this.handleState(2);
                needsRedraw = false;
                if (popupOpen) {
                    Graphics g = GameCanvas.graphics;
                    GameCanvas.setClip(0, 0, GameCanvas.width, GameCanvas.height);
                    int titleY = HudLayout.MENU_TITLE_Y;
                    int boxHeight = panelHeight + 24;

                    gameMenu.draw();

                    if (popupType == 0) {
                        sprites[2].drawText(g, messageText, GameCanvas.width >> 1, titleY, 3);
                    } else if (popupType == 1 && (gameMenu.tileIndex == 3 || gameMenu.tileIndex == 2 && gameMenu.frameIndex > 3)) {
                        boxHeight += 60;
                        // The box grows by 60 for the option lines and is placed around
                        // MENU_TITLE_Y. With panelHeight 20 and titleY 100, boxHeight is
                        // 44+60 = 104 and boxTop is 100-52+12-2+10 = 68.
                        int boxTop = titleY - (boxHeight >> 1) + 12 - 2 + (panelHeight >> 1);

                        sprites[2].setPalette(0);
                        sprites[2].drawText(g, messageText, GameCanvas.width >> 1, boxTop + 15 + 5, 3);

                        // The first option line sits below the message. With boxTop 68 and
                        // panelHeight 20, optionY is 68+10+16+14 = 108, and the second line
                        // is 14 lower.
                        int optionY = boxTop + ((panelHeight >> 1) + 16 + 14);
                        sprites[2].measure(GameCanvas.getText(6), null);

                        // Highlight bar behind the selected option.
                        int lineH = Sprite.measuredHeight;
                        GameCanvas.graphics.setColor(7721215);
                        // The highlight moves down 14 for choice 0, so choice 0 marks the second
                        // line (text 7) and any other choice marks the first line (text 6).
                        GameCanvas.fillRect(98, optionY + 4 - 2 - lineH + (popupChoice == 0 ? 14 : 0), 125, lineH + 1);
                        GameCanvas.fillRect(98, optionY + 4 - 2 - lineH + (popupChoice == 0 ? 14 : 0), 125, lineH + 2);
                        sprites[5].paintFrame(GameCanvas.graphics, 72, 96, optionY + 4 - 2 - lineH + (popupChoice == 0 ? 14 : 0), 0, 0, 0);

                        // The bubble layer follows the highlight at x 220 and is animated by the
                        // frame's frameTime.
                        bubbleMenu.offsetX = 220;
                        bubbleMenu.offsetY = optionY + 4 - 2 - lineH + (popupChoice == 0 ? 14 : 0);
                        bubbleMenu.update(GameCanvas.frameTime);
                        bubbleMenu.draw();

                        sprites[2].setPalette(0);
                        sprites[2].drawText(g, GameCanvas.getText(6), LayoutConstants.MENU_TEXT_X, optionY + 1, 3, true);
                        optionY += 14;

                        sprites[2].setPalette(0);
                        sprites[2].drawText(g, GameCanvas.getText(7), LayoutConstants.MENU_TEXT_X, optionY + 1, 3, true);
                    }

                    updateAndDraw(GameCanvas.graphics);
                }
            }

            // If the dialog closed during this frame, the frame is flushed and the current state's
            // input phase runs in the same frame.
            if (!popupOpen) {
                GameCanvas.flushFrame();
                this.handleState(1);
            }
        } else {
            // Without a dialog, the state handles input first; if that input opened a dialog,
            // drawing waits for the dialog loop on the next frame.
            this.handleState(1);
            if (!popupOpen) {
                this.handleState(2);
                drawSoftKeys(GameCanvas.graphics);
            }
        }

        // A queued switch is applied last, after the old state's leave phase. The old state
        // therefore finishes the whole frame, and the new one is entered at the start of the next
        // frame.
        if (stateChangePending) {
            this.handleState(3);
            stateChangePending = false;
            enterPending = true;
            prevState = curState;
            curState = nextState;
            nextState = -1;
        }

        // stateFrames counts frames and elapsedTime sums frameTime, both measured since the current
        // state was entered.
        stateFrames++;
        elapsedTime += GameCanvas.frameTime;
    }

    /**
     * Drives a repeating spawn cycle only while the player's timer is positive. spawnCountdown
     * falls by frameTime, and when it runs out all actors are reset and the countdown reloads from
     * spawnInterval.
     */
    private static void spawnEnemy() {
        if (player.timer <= 0) {
            return;
        }

        if ((spawnCountdown -= GameCanvas.frameTime) <= 0) {
            Actor.resetAll();
            spawnCountdown = spawnInterval;
            return;
        }

        // In the last 1300 of the countdown, and only while Actor.warningTimer is not positive,
        // command 123 is issued with 1300 and a new actor of kind -7 is placed at the player.
        if (spawnCountdown <= 1300 && Actor.warningTimer <= 0) {
            executeCommand(123, 1300, -1, -1, -1);
            Sprite tileSet = null;
            Actor actor = Actor.actorLists[1];

            // Borrow the tile set of the first actor of kind 25.
            while (actor != null) {
                if (actor.type != 25) {
                    actor = actor.next;
                    continue;
                }

                if (actor.anim != null) {
                    tileSet = actor.anim.tileSet;
                }
                break;
            }

            Actor enemy = new Actor();
            enemy.x = player.x;
            // The actor starts at the player's height minus altitude. Its child of kind -9 starts
            // directly above it by two screen heights shifted left by 8: with screenHeight 320,
            // that is 640 << 8 = 163840.
            enemy.y = player.y - player.altitude;
            enemy.z = player.z;
            enemy.anim = new TileLayer(tileSet, 0, 0);
            enemy.anim.setTile(33, -1);
            enemy.init();
            enemy.state = 0;
            enemy.type = -7;
            enemy.child = new Actor();
            enemy.child.y = enemy.y - ((GameCanvas.height << 1) << 8);
            enemy.child.x = enemy.x;
            enemy.child.init();
            enemy.child.type = -9;
            // The new actor goes into list 1, the same list that was searched for the tile set.
            Actor.insert(enemy, 1);
            return;
        }
    }

    /**
     * Returns true exactly when currentLevel equals levelIds[9].
     */
    public static boolean isExitLevel() {
        if (currentLevel == levelIds[9]) {
            return true;
        }

        return false;
    }

    /**
     * Uses the same test as isExitLevel, but always returns false while exitRequested is clear.
     */
    public static boolean isReadyToExit() {
        if (!exitRequested) {
            return false;
        }

        if (currentLevel == levelIds[9]) {
            return true;
        }

        return false;
    }
}
