/*
 * Keeps, in static fields of one canvas class, the shared state for level loading, cinematic track
 * playback, HUD slots, key-sequence input, camera focus and messages, plus the lookup tables that
 * tie levels to resource paths and cinematics. The static initializer runs once, before any other
 * use of the class, and fills those tables and sets every flag and counter whose start value
 * differs from Java's zero, false or null default. Because all of this state is static, every
 * instance and every caller reads and writes one shared copy. Only two behaviours are defined
 * here: releasing resources asks the sound layer to stop and then marks the canvas as released,
 * and setting a level index stores it and raises the busy flag for other code to act on.
 */
import javax.microedition.lcdui.Image;

/**
 * The VIEW_WIDTH and VIEW_HEIGHT constants used by the static initializer come from
 * LayoutConstants.
 */
public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {
	/**
	 * Stays null until assigned elsewhere; releaseResources calls SoundManager statically and
	 * never goes through this field.
	 */
	static SoundManager dataCache = null;
	private static int prevState;
	public static int curState;
	/**
	 * Written together with busy by setLevelIndex, so a new index and the busy flag always appear
	 * together.
	 */
	private static int levelIndex;
	private static boolean busy;
	private static boolean cinematicReady;
	public static int blinkTimer;
	private static int elapsedTime;
	private static int loadPhase;
	private static int loadProgress;
	private static int frameCount;
	public static int focusX;
	public static int focusY;
	private static boolean cinematicLooping;
	private static boolean loadFinished;
	private static boolean drawLoading;
	private static boolean loaded;
	/**
	 * Starts as a non-null String, so code that reads it before any assignment gets no
	 * NullPointerException.
	 */
	private static String statusText;
	/**
	 * Starts at -1 rather than 0, so a first real value of 0 still differs from the start value.
	 */
	private static int prevIndexY;
	private static int bottomMessageId;
	private static boolean active;
	/**
	 * Fixed capacities set once in the initializer: 11 entries here and 30 for menuItems, and
	 * nothing in this class resizes either array.
	 */
	private static int[] choiceSlots;
	private static int[] menuItems;
	private static int cursorIndex;
	private static int currentIndex;
	private static int gold;
	private static int experience;
	private static int visibleRows;
	private static int lives;
	private static int score;
	private static int comboCount;
	private static int scrollOffset;
	private static int[] animIds;
	/**
	 * Has 17 entries, and achievementIds has 17 in the same order, with each achievement entry
	 * equal to the stateIds entry at the same index plus 130, for example index 2 holds 1 and 131.
	 * Code that pairs the two arrays depends on this shared order.
	 */
	public static final int[] stateIds;
	private static int[] achievementIds;
	private static int[] keySequence;
	private static int[] bonusIndexes;
	private static int[] cursorFrames;
	private static int[] codeMenuIds;
	private static int[] alternateOptions;
	private static int[] evenFrames;
	private static int[] oddFrames;
	private static int[] cellTimers;
	private static int[] bonusIds;
	/**
	 * Has 28 entries running from 218 to 245, and descriptionKeys has 28 running from 246 to 273,
	 * so the entry at any index i of descriptionKeys is animFrames[i] plus 28. Index 0 gives 218
	 * and 246.
	 */
	public static final int[] animFrames;
	private static int[] descriptionKeys;
	private static int[] effectIds;
	private static boolean transitionPending;
	private static boolean commandPending;
	private static int mode;
	private static int currentTextId;
	private static String currentText;
	private static int lastArg;
	private static boolean allowSkip;
	private static int panelHeight;
	private static int savedSelection;
	private static int[] buttonTable;
	private static boolean finished;
	private static boolean autoAdvance;
	private static byte[] collisionMap;
	private static byte[] collisionMapBuffer;
	private static int cinematicCount;
	private static short[] cinematicIds;
	private static byte[] tracksPerCinematic;
	private static int cinematicCount2;
	private static short[] trackDataOffsets;
	private static byte[] cinematicBytes;
	private static boolean[] cinematicActive;
	private static int[] scores;
	private static byte[] trackKinds;
	private static byte[] trackFlags;
	private static int[] slotTable;
	private static int[] trackDataPositions;
	private static int[] trackEnd;
	private static int[] trackDx;
	private static int[] trackDy;
	private static GameObject[] objects;
	private static GameObject[] sprites2;
	private static int currentTrackCount;
	private static int currentTrackStart;
	private static boolean trackPaused;
	private static int pendingDelay;
	private static GameObject activeView;
	private static GameObject focusObject;
	static int cameraWait;
	static int timerReset;
	private static int lastStance;
	private static int smoothedX;
	static int holdTimer;
	private static boolean holdActive;
	static boolean achievementsEnabled;
	private static int tickCounter;
	private static int updateCounter;
	private static int stepSize;
	private static int[] killThresholds;
	private static int[] comboThresholds;
	private static int[] speedThresholds;
	private static int baseOffset;
	private static int offsetBack5;
	private static int offsetBack4;
	private static int offsetBack3;
	private static int offsetBack2;
	private static int offsetBack1;
	private static int offsetNone;
	private static int comboBaseId;
	private static int firstSingleIndex;
	private static int secondSingleIndex;
	private static int thirdSingleIndex;
	private static int fourthSingleIndex;
	private static int fifthSingleIndex;
	private static int sixthSingleIndex;
	private static int seventhSingleIndex;
	public static int eighthSingleIndex;
	private static int bitShift;
	private static int countMsgBase;
	public static int arrayTotal;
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
	private static boolean cheatOne;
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
	private static int cheatCount;
	private static int cheatTimer;
	private static int cheatMessageTimer;
	private static boolean comboShown;
	private static boolean bonusShown;
	private static boolean rankShown;
	public static boolean resultsShown;
	private static boolean menuOpen;
	private static byte transitionType;
	private static boolean dialogActive;
	private static Image gradientDark;
	private static Image gradientLight;
	public static boolean afterPause;
	private static String infoText;
	private static int anchorX;
	private static int anchorY;
	public static int battlezoneId;
	public static int battlezoneStage;
	private static boolean bannerVisible;
	public static int battlezoneScore;
	private static boolean pausedByUser;
	public static boolean inputLocked;
	public static int battlezoneTime;
	private static boolean textScrolling;
	private static boolean textComplete;
	private static boolean blinkPending;
	private static int blinkTimer2;
	private static boolean blinkVisible;
	public static boolean cameraActive;
	private static int cinematicStateCounter;
	private static int cinematicStep;
	private static int comicCount;
	private static int[] blockers;
	private static Image[] backgroundImages;
	public static Sprite[] sprites;
	private static Sprite currentTileset;
	private static byte[] audioData;
	private static TileLayer gameMenu;
	private static TileLayer effectActor;
	public static TileLayer cursorActor;
	private static TileLayer bubbleMenu;
	private static TileLayer hudActor;
	private static TileLayer introCursor;
	public static TileLayer detailPanel;
	public static TileLayer itemPanel;
	public static boolean exitRequested;
	public static boolean restartRequested;
	public static boolean menuRequested;
	public static boolean attachToggle;
	public static boolean attachLocked;
	public static boolean followCamera;
	public static boolean shakeCamera;
	private static int attachOffset;
	public static GameObject attachedTarget;
	private static int cameraTarget;
	private static int cameraSpeed;
	public static int score2;
	public static int bestTime;
	private static int actionLatch;
	public static int bonusPoints;
	public static int maxBonusPoints;
	public static int energyPoints;
	public static int armorPoints;
	private static int activeStat;
	public static GameObject[] entityArray;
	private static boolean fadeIn;
	public static String messageText;
	public static int messageTimer;
	private static int messageX;
	private static int messageY;
	private static int cinematicIndex;
	private static int cinematicTimer;
	public static int worldIndex;
	public static int stageNumber;
	public static int stageCount;
	public static int stageProgress;
	private static int achievementMask;
	private static int achievementTimer;
	private static int jumpStartX;
	private static int jumpStartY;
	private static int jumpEndX;
	private static int jumpEndY;
	private static boolean jumpPending;
	public static GameObject jumpTarget;
	public static GameObject nearestTarget;
	private static boolean targetLocked;
	private static boolean targetVisible;
	private static String[] levelFileNames;
	private static String[] mapFileNames;
	private static int[] mapCounts;
	private static int[] cinematicMap;
	private static int[] levelIndices;
	private static int[] levelTable;
	private static int[] levelBitmasks;
	private static int[] cellOffsets;
	private static int currentLevelId;
	public static int levelVariant;
	static int[][] intTable;
	static short[][] shortTable;
	private static TileLayer dialogCursor;
	static boolean countdownActive;
	static int countdownMs;
	static int countdownStep;
	private static boolean needsRedraw;
	private static int redrawCount;
	public static int phase;
	public static int phaseTimer;
	private static boolean levelStarted;
	public static boolean levelComplete;
	private static boolean levelFailed;
	private static boolean allLoadedFlag;
	public static int currentAction;
	public static GameObject camera;
	public static GameObject player;
	public static int screenWidth;
	public static int screenHeight;
	public static byte[] saveData;
	private static boolean conditionResult;
	private static boolean conditionOrMode;
	private static int condValue1;
	private static int condValue2;
	private static TileLayer audioRenderer;
	private static int audioPosition;
	private static int audioLength;
	public static String dialogText;
	private static short[] shortsD;
	public static short[] shortsA;
	public static int dialogIndex;
	private static int dialogStep;
	public static GameObject[] entityList;
	static int bgScrollX;
	static int bgScrollY;
	static short bgTileId;
	private static int effectType;
	private static int effectTimer;
	private static int effectDuration;
	private static int effectRepeat;
	private static int[] effectBuffer;
	static long startTimeMs;
	static long elapsedTime2;
	static int timeLimit;
	private static int bossX;
	private static int bossY;
	public static TileLayer bossSprite;
	public static int activeIndex;
	public static boolean bossActive;
	public static boolean bossDefeated;
	private static TileLayer hintPanel;
	private static int hintX;
	private static int hintY;
	private static int[] keyRemap;
	private static int hintLineHeight;
	private static int[][] rankThresholds;

	static {
		statusText = "";
		prevIndexY = -1;
		bottomMessageId = -1;
		active = false;
		choiceSlots = new int[11];
		menuItems = new int[30];
		comboCount = 0;
		scrollOffset = 0;
		animIds = new int[] { 77, 33, 45, 333, 49, 38, 39, 41, 43 };
		// Stored in a public final field, so the reference cannot change but any class can still
		// overwrite its entries.
		stateIds = new int[] { 0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18 };
		achievementIds = new int[] { 130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148 };
		keySequence = new int[] { 78, 38, 39, 31, 43 };
		int[] frameIds = { 19, 20 };
		bonusIndexes = new int[] { 385, 386 };
		int[] frameRange = { 6, 7 };
		cursorFrames = new int[] { 19, 20 };
		codeMenuIds = new int[] { 14, 68, 66 };
		alternateOptions = new int[] { 14, 68 };
		// Both arrays have 14 entries, and each oddFrames entry is the evenFrames entry at the
		// same index plus one. Both skip the same values after 200 and after 206, so the two
		// arrays stay aligned by index rather than by arithmetic.
		evenFrames = new int[] { 184, 186, 188, 190, 192, 194, 196, 198, 200, 204, 206, 210, 212, 214 };
		oddFrames = new int[] { 185, 187, 189, 191, 193, 195, 197, 199, 201, 205, 207, 211, 213, 215 };
		cellTimers = new int[] { 387, 388, 389, 390, 391, 392, 393, 394, 395 };
		bonusIds = new int[] { 334, 46, 47, 331, 332, 351 };
		animFrames = new int[] { 218, 219, 220, 221, 222, 223, 224, 225, 226, 227, 228, 229, 230, 231, 232, 233, 234,
				235, 236, 237, 238, 239, 240, 241, 242, 243, 244, 245 };
		descriptionKeys = new int[] { 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261,
				262, 263, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273 };
		effectIds = new int[] { 0 };
		transitionPending = false;
		commandPending = false;
		finished = false;
		autoAdvance = false;
		trackPaused = false;
		holdActive = false;
		// Twelve x offsets paired by index with the twelve y offsets that follow, each a fraction
		// (1/3, 1/4 or 1/8) of the view size shifted left by 8 bits, which multiplies it by 256.
		// For example, a view width of 240 gives 240 / 8 = 30 and 30 << 8 = 7680. The minus sign
		// applies before the shift, and shifting a negative int left by 8 still multiplies it by
		// 256.
		int[] offsetsX = { 0, -(LayoutConstants.VIEW_WIDTH / 8) << 8, LayoutConstants.VIEW_WIDTH / 8 << 8, 0, -(LayoutConstants.VIEW_WIDTH / 8) << 8, LayoutConstants.VIEW_WIDTH / 8 << 8,
				-(LayoutConstants.VIEW_WIDTH / 3) << 8, -(LayoutConstants.VIEW_WIDTH / 4) << 8, -(LayoutConstants.VIEW_WIDTH / 4) << 8, LayoutConstants.VIEW_WIDTH / 3 << 8, LayoutConstants.VIEW_WIDTH / 4 << 8, LayoutConstants.VIEW_WIDTH / 4 << 8 };
		int[] offsetsY = { -(LayoutConstants.VIEW_HEIGHT / 3) << 8, -(LayoutConstants.VIEW_HEIGHT / 4) << 8, -(LayoutConstants.VIEW_HEIGHT / 4) << 8, LayoutConstants.VIEW_HEIGHT / 3 << 8, LayoutConstants.VIEW_HEIGHT / 4 << 8, LayoutConstants.VIEW_HEIGHT / 4 << 8,
				0, -(LayoutConstants.VIEW_HEIGHT / 8) << 8, LayoutConstants.VIEW_HEIGHT / 8 << 8, 0, -(LayoutConstants.VIEW_HEIGHT / 8) << 8, LayoutConstants.VIEW_HEIGHT / 8 << 8 };
		achievementsEnabled = false;
		tickCounter = 0;
		updateCounter = 0;
		stepSize = 1;
		// Each of these three two-entry arrays gives the number of consecutive index slots its
		// group takes in the layout computed below.
		killThresholds = new int[] { 100, 200 };
		comboThresholds = new int[] { 25, 50 };
		speedThresholds = new int[] { 100, 200 };
		baseOffset = 20;
		offsetBack5 = -5;
		offsetBack4 = -4;
		offsetBack3 = -3;
		offsetBack2 = -2;
		offsetBack1 = -1;
		offsetNone = 0;
		// consecutive slot indexes: kill thresholds, combo thresholds, single entries, speed thresholds
		comboBaseId = 0 + killThresholds.length;
		firstSingleIndex = comboBaseId + comboThresholds.length;
		secondSingleIndex = firstSingleIndex + 1;
		thirdSingleIndex = secondSingleIndex + 1;
		fourthSingleIndex = thirdSingleIndex + 1;
		fifthSingleIndex = fourthSingleIndex + 1;
		sixthSingleIndex = fifthSingleIndex + 1;
		seventhSingleIndex = sixthSingleIndex + 1;
		eighthSingleIndex = seventhSingleIndex + 1;
		// Changing the length of any threshold array shifts every later index and changes
		// arrayTotal, so anything sized or indexed with these values has to follow.
		bitShift = eighthSingleIndex + 1;
		countMsgBase = bitShift + speedThresholds.length;
		arrayTotal = countMsgBase;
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
		cheatOne = false;
		// Six input sequences, each with its own progress index that starts at 0. Sequence lengths
		// are 6, 5, 6, 5, 6 and 6, so the index for one sequence can reach a length that differs
		// from another's.
		cheatSeqIndex1 = 0;
		cheatSeq1 = new int[] { 8, 14, 13, 14, 9, 9 };
		cheatTriggered1 = false;
		cheatSeqIndex2 = 0;
		cheatSeq2 = new int[] { 12, 8, 10, 10, 8 };
		cheatSeqIndex3 = 0;
		cheatSeq3 = new int[] { 8, 9, 8, 14, 10, 14 };
		cheatSeqIndex4 = 0;
		cheatSeq4 = new int[] { 13, 12, 15, 9, 13 };
		cheatSeqIndex5 = 0;
		cheatSeq5 = new int[] { 12, 12, 9, 10, 10, 14 };
		cheatSeqIndex6 = 0;
		cheatSeq6 = new int[] { 8, 12, 12, 10, 8, 13 };
		cheatTimer = 0;
		cheatMessageTimer = 0;
		transitionType = 0;
		dialogActive = false;
		// Starts at -1 rather than 0, while battlezoneStage starts at 0.
		battlezoneId = -1;
		battlezoneStage = 0;
		bannerVisible = true;
		pausedByUser = false;
		cameraActive = false;
		audioData = null;
		introCursor = null;
		actionLatch = 50;
		worldIndex = 0;
		// stageNumber and stageCount start at 1, while worldIndex and stageProgress start at 0.
		stageNumber = 1;
		stageCount = 1;
		stageProgress = 0;
		achievementMask = 0;
		achievementTimer = 0;
		jumpTarget = null;
		nearestTarget = null;
		targetLocked = false;
		int[] effectRange = { 85, 86, 87 };
		targetVisible = false;
		// Nineteen resource paths; levelIndices, levelTable, levelBitmasks and cellOffsets below
		// also have 19 entries each, so one level index selects a matching entry in all five
		// arrays.
		levelFileNames = new String[] { "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22", "/23", "/24",
				"/25", "/26", "/27", "/28", "/29", "/30", "/31", "/32" };
		// Four paths paired by index with the four entries of mapCounts.
		mapFileNames = new String[] { "/10", "/11", "/12", "/13" };
		mapCounts = new int[] { 8, 3, 6, 3 };
		// Thirty-seven entries, some values repeated and many set to -1. A -1 marks a position
		// with no mapping, so code that uses an entry as an array index has to check for it first.
		cinematicMap = new int[] { 0, 1, -1, 2, 6, 7, 9, 10, 11, 12, 13, 17, -1, -1, 10, 14, -1, -1, 10, -1, 15, 13, -1, 10,
				3, 3, 4, 0, 4, -1, -1, 16, -1, -1, -1, -1, -1 };
		levelIndices = new int[] { 0, 3, 2, 2, 4, 4, 0, 0, 5, 0, 2, 0, 13, 3, 5, 6, 1, 1, 1 };
		levelTable = new int[] { 1, 5, 1, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 0, 1, 1 };
		levelBitmasks = new int[] { 0, 0, 2, 0, 0, 0, 1, 2, 0, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0 };
		cellOffsets = new int[] { 2, 5, 0, 3, 2, 1, 4, 0, 5, 0, 6, 0, 5, 0, 0, 0, 0, 0, 0 };
		needsRedraw = false;
		levelStarted = false;
		levelComplete = false;
		levelFailed = false;
		allLoadedFlag = false;
		currentAction = 0;
		dialogText = null;
		// shortsD has a fixed capacity of 100, while shortsA stays null until something else
		// assigns it.
		shortsD = new short[100];
		shortsA = null;
		bgScrollY = -50000;
		// Starts at -1 rather than 0, while the effect timer, duration and repeat counters start
		// at 0.
		effectType = -1;
		effectTimer = 0;
		effectDuration = 0;
		effectRepeat = 0;
		bossSprite = null;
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
	 * Stores the index without a range check, so a caller that passes a value outside the 19-entry
	 * level tables is not stopped here.
	 */
	public static void setLevelIndex(int index) {
		levelIndex = index;
		// Only this method writes busy in this class, and nothing here clears it, so resetting it
		// is left to other code.
		busy = true;
	}

}
