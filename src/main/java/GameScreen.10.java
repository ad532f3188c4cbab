/*
 * Runs the in-game screen logic, with all state held in static fields: a camera that follows the
 * player, a stack of up to five achievement pop-ups, and one menu screen driven by numbered
 * events. updateCamera picks a target point, clamps it, eases cameraFocus toward it, pushes it out
 * of blocking objects, and then sets the scroll of Cursor layer 1. The check*Achievements methods
 * compare counters with thresholds and achievementBits, then pass one id and a free slot to
 * setAchievementSlot. That method records and saves the bit and calls layoutSlot, which starts the
 * slot's timers. After that, updateSlotAnimation moves each slot through its states every frame
 * and drawSlots paints the active ones. handleScreenEvent expects event 0 before events 1 and 2,
 * because event 0 sets up emitterMap and needsRedraw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
extends BaseCanvas
implements Config, Listener, Layout2 {
    public static int cinematicType;
    public static int cinematicState;
    /**
     * Has 11 entries, one per menu position; event 3 of handleScreenEvent writes the cursor into
     * index 6.
     */
    private static int[] savedMenuCursors = new int[11];
    /**
     * Indexed by the menu cursor; only the low 28 bits (mask 268435455) are passed to getString as
     * the title id.
     */
    private static int[] itemCodes = new int[30];
    private static int cursor;
    private static int menuItemCount;
    private static int bonusTimer;
    /**
     * Maps a cursor position to the value stored in levelIndex when the menu choice is
     * confirmed; for example, cursor 2 gives 1.
     */
    public static final int[] commandOrder = {0, 2, 1, 6, 3, 5, 4, 7, 8, 9, 10};
    /**
     * Passed whole to setItemsAt on event 0; when bonusReady is false, entries at indexes past
     * saveData[9] are also passed to markItem with false.
     */
    private static int[] levelNameIds = {130, 132, 131, 137, 134, 136, 135, 142, 143, 146, 144};
    private static int[] itemSlotOffsets = {2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};
    /**
     * Added to 305 to pick the description string for the cursor position, so cursor 3 reads
     * string 312.
     */
    private static int[] levelDescriptionOffsets = {0, 2, 1, 7, 4, 6, 5, 12, 13, 16, 14};
    private static int[] comicIds;
    private static boolean animating;
    private static boolean transitioning;
    private static byte[] saveBuffer;
    private static GameObject cameraTarget;
    /**
     * Holds the facing the camera has committed to; it is compared against player.facing, and the
     * value 1 selects the forward look-ahead.
     */
    private static int lastFacing;
    /**
     * Last look-ahead x; while cameraLocked is true it is reused unchanged, so the view does not
     * swing at once when the player turns.
     */
    private static int cameraX;
    /**
     * Counts down by frameDelta after the player's facing differs from lastFacing, and is reset to
     * 300 on every frame where they match.
     */
    static int cameraHoldTimer;
    private static boolean cameraLocked;
    static boolean cameraEnabled;
    /**
     * Cached scroll y of layer 1, used to pin vertical scrolling in updateCamera.
     */
    private static int cameraRow;
    /**
     * Index of the second threshold level, and also the bit offset of the second achievement in
     * each kill, combo and score pair.
     */
    private static int bottomIndex;
    private static int[] killThresholds;
    private static int[] comboThresholds;
    private static int[] scoreThresholds;
    private static int achievementSentinelA;
    private static int achievementSentinelB;
    private static int comboBase;
    private static int achievementSentinelC;
    private static int pendingAchievement;
    private static int scoreAchievementBase;
    private static int comicBase;
    private static String[] menuTitles;
    private static String[] menuHints;
    /**
     * slotIds through slotFinalY are parallel arrays of five pop-up slots; slotH holds the state
     * (0 slide in, 1 hold, 2 slide out, -1 free).
     */
    private static int[] slotIds;
    private static int[] slotValues;
    private static int[] slotTimers;
    private static int[] slotH;
    private static int[] slotCurrentY;
    private static int[] slotTargetY;
    /**
     * Start y of the slide; layoutSlot always sets it to 0.
     */
    private static int[] slotCounts;
    private static int[] slotBaseY;
    private static int[] slotEndY;
    private static int[] slotFinalY;
    private static boolean bonusReady;
    /**
     * Pixel scroll of a long description on the menu; it is reset to 0 by navigation and confirm
     * keys.
     */
    private int levelHintScroll = 0;
    private static int halfViewWidth;
    private static int halfViewHeight;
    public static int battleZoneId;
    public static boolean cheatMode;
    private static int comicCount;
    private static Image[] images;
    public static Sprite[] sprites;
    private static Cursor menuCursor;
    public static int score;
    public static int comicFlags;
    /**
     * One bit per achievement id; an achievement whose bit is set is never offered again by the
     * check methods.
     */
    private static int achievementBits;
    static int rightBound;
    static int leftBound;
    private static boolean needsRedraw;
    public static int levelIndex;
    public static GameObject cameraFocus;
    public static GameObject player;
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] saveData;
    static short killCount;
    /**
     * Animated Cursor drawn at 64,45 on the menu, and only when saveData[9] is above 0.
     */
    private static Cursor emitterMap;

    /*
     * Moves the camera towards its target, keeps it inside the active battle zone
     * and pushes it out of the objects kept in list 9.
     */
    private static void updateCamera() {
        // targetX and targetY become the wanted camera x and y; singleMove == 0 requests a second
        // catch-up move after blocking objects are handled.
        int targetX;
        int singleMove;
        if (cameraTarget == null) {
            return;
        }
        if (!cameraEnabled) {
            return;
        }
        targetX = BaseCanvas.subtractOffset(cameraTarget.x, halfViewWidth);
        int targetY = BaseCanvas.subtractOffset(cameraTarget.y, halfViewHeight);
        if (cameraTarget == GameScreen.player) {
            // Subtracting z lifts the view as the player rises, and CAMERA_OFFSET_Y then shifts it
            // by a fixed amount.
            targetY = BaseCanvas.subtractOffset(targetY - GameScreen.player.z, CAMERA_OFFSET_Y);
            // While high and moving downward (velocityZ < 0), and outside the excluded states, the
            // target drops by CAMERA_JUMP_SHIFT and a second moveTowards is scheduled.
            if (GameScreen.player.z > 46080 && GameScreen.player.state != 99 && GameScreen.player.state != 101 && !GameObject.freezeAll && !isSpecialLevel() && GameScreen.player.velocityZ < 0) {
                targetY += CAMERA_JUMP_SHIFT;
                singleMove = 0;
            } else {
                singleMove = 1;
            }
            // Takes the first live, active object in list 1 whose type is 18, 30, 32, 27 or 33;
            // when one exists, the camera frames both the player and that object.
            GameObject companion = null;
            GameObject candidate = GameObject.lists[1];
            while (candidate != null) {
                if (!candidate.inactive && !candidate.dying && candidate.health > 0 && (candidate.type == 18 || candidate.type == 30 || candidate.type == 32 || candidate.type == 27 || candidate.type == 33)) {
                    companion = candidate;
                    break;
                }
                candidate = candidate.next;
            }
            if (companion != null) {
                // Uses the midpoint, then keeps the player at least 5120 inside the 32768-wide
                // view; for example, player.x 100000, other x 200000 and halfViewWidth 0 give
                // targetX 150000, and since 150000 + 5120 > 100000, targetX becomes 94880.
                targetX = BaseCanvas.subtractOffset((GameScreen.player.x + companion.x) >> 1, halfViewWidth);
                if (targetX + 32768 - 5120 < GameScreen.player.x) {
                    targetX = GameScreen.player.x - 32768 + 5120;
                } else if (targetX + 5120 > GameScreen.player.x) {
                    targetX = GameScreen.player.x - 5120;
                }
            } else if (GameScreen.player.state != 101 && GameScreen.player.state != 102 && !GameScreen.player.dying) {
                // After a turn, the old look-ahead is held until cameraHoldTimer runs out, and
                // only then is the new facing adopted.
                if (GameScreen.player.facing != GameScreen.lastFacing) {
                    if (GameScreen.cameraHoldTimer > 0) {
                        GameScreen.cameraHoldTimer -= BaseCanvas.frameDelta;
                        GameScreen.cameraLocked = true;
                    } else {
                        GameScreen.lastFacing = GameScreen.player.facing;
                        GameScreen.cameraLocked = false;
                    }
                } else {
                    GameScreen.cameraHoldTimer = 300;
                    GameScreen.cameraLocked = false;
                }
                // Facing 1 adds CAMERA_LOOK_AHEAD to x and any other facing subtracts it; when
                // locked, the previous cameraX is reused.
                if (!GameScreen.cameraLocked) {
                    if (GameScreen.lastFacing == 1) {
                        GameScreen.cameraX = BaseCanvas.addOffset(targetX, CAMERA_LOOK_AHEAD);
                    } else {
                        GameScreen.cameraX = BaseCanvas.subtractOffset(targetX, CAMERA_LOOK_AHEAD);
                    }
                }
                targetX = GameScreen.cameraX;
            }
        } else {
            singleMove = 1;
        }
        // Inside a battle zone, the view rectangle is clamped to the zone's bounds (0 left, 1 top,
        // 2 right, 3 bottom). The right and bottom checks run last, so they win when the zone is
        // smaller than the screen.
        if (battleZoneId != -1) {
            GameObject zone;
            if ((zone = GameObject.findById(battleZoneId)) != null) {
                if (targetX < zone.bounds[0]) {
                    targetX = zone.bounds[0];
                }
                if (targetX + (screenWidth << 8) > zone.bounds[2]) {
                    targetX = zone.bounds[2] - (screenWidth << 8);
                }
                if (targetY < zone.bounds[1]) {
                    targetY = zone.bounds[1];
                }
                if (targetY + (screenHeight << 8) > zone.bounds[3]) {
                    targetY = zone.bounds[3] - (screenHeight << 8);
                }
            }
        } else if (cheatMode && targetX < leftBound) {
            targetX = leftBound;
        } else if (!cheatMode && targetX > GameScreen.rightBound - 32768) {
            targetX = GameScreen.rightBound - 32768;
        }
        // The && binds before ||, so the fast speed applies when the player is in state 84 or, for
        // any player, when isSpecialLevel is true.
        if (player != null && player.state == 84 || isSpecialLevel()) {
            cameraFocus.moveTowards(targetX, targetY, CAMERA_SPEED_FAST);
        } else {
            cameraFocus.moveTowards(targetX, targetY, CAMERA_SPEED);
        }
        // Objects in list 9 that overlap the view push cameraFocus out. An object wider than tall
        // pushes vertically, otherwise horizontally, and the side is chosen by comparing the
        // object's near edge with the middle of the view (20480 down, 16384 across).
        GameObject blocker = GameObject.lists[9];
        while (blocker != null) {
            if (!blocker.dying && !blocker.inactive && blocker.bounds[0] < cameraFocus.x + 32768 && blocker.bounds[2] > cameraFocus.x && blocker.bounds[1] < cameraFocus.y + 40960 && blocker.bounds[3] > cameraFocus.y) {
                if (blocker.bounds[2] - blocker.bounds[0] > blocker.bounds[3] - blocker.bounds[1]) {
                    if (blocker.bounds[1] < cameraFocus.y + 20480) {
                        cameraFocus.y = blocker.bounds[3];
                    } else {
                        cameraFocus.y = blocker.bounds[1] - 40960;
                    }
                } else if (blocker.bounds[0] < cameraFocus.x + 16384) {
                    cameraFocus.x = blocker.bounds[2];
                } else {
                    cameraFocus.x = blocker.bounds[0] - 32768;
                }
            }
            blocker = blocker.next;
        }
        // The extra move runs after the push-out, so during the jump shift the camera can re-enter
        // a blocking object.
        if (singleMove == 0) {
            cameraFocus.moveTowards(targetX, targetY, CAMERA_SPEED);
        }
        if (GameScreen.cameraRow != Cursor.getScrollY(1)) {
            GameScreen.cameraRow = Cursor.getScrollY(1);
        }
        // While the focus lies within 30 pixels above cameraRow, the scroll y stays on cameraRow
        // and only x follows.
        if ((cameraFocus.y >> 8) <= GameScreen.cameraRow && (cameraFocus.y >> 8) >= GameScreen.cameraRow - 30) {
            Cursor.setScroll(1, cameraFocus.x >> 8, GameScreen.cameraRow);
        } else {
            Cursor.setScroll(1, cameraFocus.x >> 8, cameraFocus.y >> 8);
        }
    }

    /**
     * Loops so that unlocking achievementSentinelC can re-run once as achievementSentinelA in
     * another slot. Checks run in a fixed order: sentinel B, sentinel A, negative ids, comic ids
     * from comicBase upward, and then regular achievements. Sentinel and comic ids with no free
     * slot (-1) are not shown.
     */
    static void setAchievementSlot(int id, int value, int slot) {
        while (true) {
            if ((id < 0 || id >= comicBase) && slot < 0) return;
            if (id == GameScreen.achievementSentinelB) {
                slotIds[slot] = id;
                slotValues[slot] = value;
                // With exactly one retry the title is blank spaces; layoutSlot still adds the
                // retry count to the hint.
                if (GameObject.retries == 1) {
                    GameScreen.menuTitles[slot] = "  ";
                } else {
                    GameScreen.menuTitles[slot] = BaseCanvas.getString(303);
                }
                GameScreen.layoutSlot(slot);
                return;
            }
            if (id == GameScreen.achievementSentinelA) {
                slotIds[slot] = id;
                slotValues[slot] = value;
                GameScreen.menuTitles[slot] = BaseCanvas.getString(374);
                GameScreen.layoutSlot(slot);
                return;
            }
            if (id < 0) return;
            if (id >= comicBase) {
                slotIds[slot] = id;
                slotValues[slot] = value;
                // Comic titles are numbered from 1; for example, id = comicBase + 2 reads string
                // 217 followed by " 3".
                GameScreen.menuTitles[slot] = new StringBuffer().append(BaseCanvas.getString(217)).append(" ").append(id + 1 - comicBase).toString();
                GameScreen.layoutSlot(slot);
                return;
            }
            // A regular id is only handled for slot indexes below 5. The bit is set and saved
            // before the slot check, so an unlock is kept even when findFreeSlot returned -1 and
            // nothing is shown.
            if (slot >= 5) return;
            achievementBits |= 1 << id;
            GameScreen.writeSaveData();
            if (slot >= 0 && id < comicIds.length) {
                slotIds[slot] = id;
                slotValues[slot] = value;
                GameScreen.menuTitles[slot] = BaseCanvas.getString(comicIds[id]);
                GameScreen.layoutSlot(slot);
            }
            // Because layoutSlot has already set this slot's state to 0, findFreeSlot returns a
            // different slot for the follow-up.
            if (id != GameScreen.achievementSentinelC) return;
            // unlocking this one also shows the follow-up achievement
            value = 0;
            slot = GameScreen.findFreeSlot();
            id = GameScreen.achievementSentinelA;
        }
    }

    /**
     * Returns true when any kill level is reached. If both are reached in one call, only level 2
     * (bit bottomIndex) is shown and saved, and level 1 stays unset for a later call.
     */
    static boolean checkKillAchievements() {
        boolean reached = false;
        int slot = 0;
        int id = -1;
        if ((achievementBits & 1) == 0 && killCount >= GameScreen.killThresholds[0]) {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 1!!! Killed ").append(GameScreen.killThresholds[0]).append(" enemies");
            id = 0;
            slot = GameScreen.findFreeSlot();
            reached = true;
        }
        if ((achievementBits & 1 << 0 + bottomIndex) == 0 && killCount >= GameScreen.killThresholds[bottomIndex]) {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 2!!! Killed ").append(GameScreen.killThresholds[bottomIndex]).append(" enemies");
            id = 0 + bottomIndex;
            slot = GameScreen.findFreeSlot();
            reached = true;
        }
        if (id >= 0) {
            GameScreen.setAchievementSlot(id, 0, slot);
        }
        return reached;
    }

    /**
     * Same pattern on bits comboBase and comboBase + bottomIndex against GameObject.comboCount;
     * comboBase is passed as the slot value.
     */
    static boolean checkComboAchievements() {
        boolean reached = false;
        int slot = 0;
        int id = -1;
        if ((achievementBits & 1 << comboBase) == 0 && GameObject.comboCount >= GameScreen.comboThresholds[0]) {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 1!!! Combo of ").append(GameScreen.comboThresholds[0]).append(" hits");
            id = comboBase;
            slot = GameScreen.findFreeSlot();
            reached = true;
        }
        if ((achievementBits & 1 << comboBase + bottomIndex) == 0 && GameObject.comboCount >= GameScreen.comboThresholds[bottomIndex]) {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 2!!! Combo of ").append(GameScreen.comboThresholds[bottomIndex]).append(" hits");
            id = comboBase + bottomIndex;
            slot = GameScreen.findFreeSlot();
            reached = true;
        }
        if (id >= 0) {
            GameScreen.setAchievementSlot(id, comboBase, slot);
        }
        return reached;
    }

    /**
     * Same pattern on bits scoreAchievementBase and scoreAchievementBase + bottomIndex against
     * score, with thresholds from scoreThresholds.
     */
    static boolean checkScoreAchievements() {
        boolean reached = false;
        int slot = 0;
        int id = -1;
        if ((achievementBits & 1 << GameScreen.scoreAchievementBase) == 0 && score >= scoreThresholds[0]) {
            id = GameScreen.scoreAchievementBase;
            slot = GameScreen.findFreeSlot();
            reached = true;
        }
        if ((achievementBits & 1 << GameScreen.scoreAchievementBase + bottomIndex) == 0 && score >= scoreThresholds[bottomIndex]) {
            id = GameScreen.scoreAchievementBase + bottomIndex;
            slot = GameScreen.findFreeSlot();
            reached = true;
        }
        if (id >= 0) {
            GameScreen.setAchievementSlot(id, comboBase, slot);
        }
        return reached;
    }

    /**
     * Shows pendingAchievement once, using its id as the slot value too; after that, its bit makes
     * later calls return false.
     */
    static boolean checkPendingAchievement() {
        if ((achievementBits & 1 << GameScreen.pendingAchievement) == 0) {
            GameScreen.setAchievementSlot(GameScreen.pendingAchievement, GameScreen.pendingAchievement, GameScreen.findFreeSlot());
            return true;
        }
        return false;
    }

    /**
     * Frees all five slots and clears their text; slot positions are left as they are, because
     * layoutSlot sets them again.
     */
    static void resetAchievementSlots() {
        int n = 0;
        while (n < 5) {
            GameScreen.menuTitles[n] = "";
            GameScreen.menuHints[n] = "";
            slotIds[n] = -1;
            slotValues[n] = -1;
            slotTimers[n] = 0;
            slotH[n] = -1;
            ++n;
        }
    }

    /**
     * Returns the lowest slot whose state is -1, or -1 when all five are busy.
     */
    static int findFreeSlot() {
        int n = 0;
        while (n < 5) {
            if (slotH[n] == -1) {
                return n;
            }
            ++n;
        }
        return -1;
    }

    /**
     * Picks the hint by slot kind, wraps the title to 128 pixels, and puts the slot into state 0
     * with a 300 timer.
     */
    private static void layoutSlot(int slot) {
        int above;
        if (slotIds[slot] == GameScreen.achievementSentinelB) {
            GameScreen.menuHints[slot] = new StringBuffer().append(BaseCanvas.getString(304)).append(GameObject.retries).toString();
        } else if (slotIds[slot] >= comicBase) {
            GameScreen.menuHints[slot] = BaseCanvas.getString(216);
        } else {
            GameScreen.menuHints[slot] = BaseCanvas.getString(183);
        }
        GameScreen.menuTitles[slot] = sprites[3].wrapText(GameScreen.menuTitles[slot], 128);
        sprites[3].setPalette(0);
        sprites[3].measure(menuTitles[slot], null);
        slotH[slot] = 0;
        slotCounts[slot] = 0;
        slotBaseY[slot] = 95;
        // stack the new slot below the ones before it
        above = 0;
        while (above < slot) {
            int height;
            if (above < 0) {
                height = 0;
            } else {
                sprites[3].measure(menuHints[above], null);
                int hintHeight = Sprite.measuredHeight;
                sprites[3].measure(menuTitles[above], null);
                height = hintHeight + Sprite.measuredHeight + sprites[3].lineHeight() + 4;
            }
            slotBaseY[slot] += 6 + height;
            ++above;
        }
        slotEndY[slot] = 135;
        GameScreen.slotFinalY[slot] = slotBaseY[slot];
        GameScreen.slotTimers[slot] = 300;
    }

    /*
     * Slot states: 0 slides in, 1 stays, 2 slides out, -1 is free.
     */
    private static void updateSlotAnimation() {
        int n = 0;
        while (n < 5) {
            if (slotH[n] != -1) {
                slotTimers[n] = slotTimers[n] - BaseCanvas.frameDelta;
                if (slotTimers[n] <= 0) {
                    switch (slotH[n]) {
                        case 0: {
                            slotH[n] = 1;
                            slotTimers[n] = 500;
                            break;
                        }
                        case 1: {
                            slotH[n] = 2;
                            slotTimers[n] = 300;
                            break;
                        }
                        case 2: {
                            GameScreen.slotH[n] = -1;
                            GameScreen.slotTimers[n] = 0;
                            GameScreen.slotIds[n] = -1;
                            GameScreen.slotValues[n] = -1;
                            GameScreen.menuTitles[n] = "";
                            GameScreen.menuHints[n] = "";
                            break;
                        }
                        default: {
                            GameScreen.slotH[n] = -1;
                            GameScreen.slotTimers[n] = 0;
                        }
                    }
                } else switch (slotH[n]) {
                    case 0: {
                        // Linear slide in integer percent; with timer 150 left, (300 - 150) × 100
                        // / 300 = 50, so y is 0 + 135 × 50 / 100 = 67.
                        GameScreen.slotCurrentY[n] = GameScreen.slotCounts[n] + (GameScreen.slotEndY[n] - GameScreen.slotCounts[n]) * ((300 - GameScreen.slotTimers[n]) * 100 / 300) / 100;
                        GameScreen.slotTargetY[n] = GameScreen.slotFinalY[n];
                        break;
                    }
                    case 1: {
                        GameScreen.slotCurrentY[n] = GameScreen.slotEndY[n];
                        GameScreen.slotTargetY[n] = GameScreen.slotFinalY[n];
                        break;
                    }
                    case 2: {
                        // The same formula reversed, moving from slotEndY back toward slotCounts
                        // as the timer runs down.
                        GameScreen.slotCurrentY[n] = GameScreen.slotCounts[n] + (GameScreen.slotEndY[n] - GameScreen.slotCounts[n]) * (GameScreen.slotTimers[n] * 100 / 300) / 100;
                        GameScreen.slotTargetY[n] = GameScreen.slotFinalY[n];
                    }
                }
            }
            ++n;
        }
    }

    /**
     * Returns true when at least one slot was painted. Slots are drawn at slotTargetY (their
     * stacked position), not at the animated slotCurrentY.
     */
    private static boolean drawSlots(Graphics graphics) {
        boolean anyDrawn = false;
        int n = 0;
        while (n < 5) {
            boolean drawn;
            if (GameScreen.slotH[n] == -1) {
                drawn = false;
            } else {
                sprites[3].measure(menuHints[n], null);
                int hintHeight = Sprite.measuredHeight;
                sprites[3].measure(menuTitles[n], null);
                int boxHeight = hintHeight + Sprite.measuredHeight + sprites[3].lineHeight();
                graphics.setColor(16777215);
                // A white band 1 pixel larger on each vertical side is drawn first, so the filled
                // box that follows leaves a border.
                graphics.fillRect(0, slotTargetY[n] - 1, 128, boxHeight + 2);
                graphics.setColor(2264278);
                graphics.fillRect(0, slotTargetY[n], 128, boxHeight + 2 - 2);
                sprites[3].setPalette(0);
                sprites[3].drawString(graphics, menuHints[n], 64, slotTargetY[n] + 2 - 2, 17, true);
                sprites[3].setPalette(0);
                sprites[3].drawString(graphics, menuTitles[n], 64, slotTargetY[n] + 2 + hintHeight - 4, 17, true);
                sprites[5].drawFrame(BaseCanvas.screenGraphics, 49, 0, slotTargetY[n] + 4, 0, 0, 0);
                sprites[5].drawFrame(BaseCanvas.screenGraphics, 50, 128, slotTargetY[n] + 4, 0, 0, 0);
                drawn = true;
            }
            if (drawn && !anyDrawn) {
                anyDrawn = true;
            }
            ++n;
        }
        return anyDrawn;
    }

    /**
     * Counts the set bits among the low 28 bits of comicFlags and caches the total in comicCount;
     * for example, flags 0b1011 give 3.
     */
    private static int countComics() {
        int count = 0;
        int bit = 0;
        while (bit < 28) {
            if ((comicFlags >> bit & 1) == 1) {
                ++count;
            }
            ++bit;
        }
        comicCount = count;
        new StringBuffer().append("Comic Count: ").append(count);
        return count;
    }

    /**
     * Ids that share a case share a frame, and ids not listed return 0. Id 19 also plays sound 0
     * on every call.
     */
    private static int getComicFrame(int id) {
        switch (id) {
            case 1: 
            case 8: {
                return 21;
            }
            case 2: 
            case 14: {
                return 22;
            }
            case 3: 
            case 10: {
                return 23;
            }
            case 4: 
            case 12: {
                return 24;
            }
            case 5: 
            case 11: 
            case 18: {
                return 25;
            }
            case 19: {
                playSfx(0, true);
                return 26;
            }
        }
        return 0;
    }

    /*
     * Event 0 sets the screen up, 1 handles input, 2 paints, 3 stores the selection.
     */
    private void handleScreenEvent(int event) {
        if (event == 0) {
            setItemsAt(6, GameScreen.levelNameIds, 1, 3);
            if (!GameScreen.bonusReady) {
                int i = 0;
                while (i < GameScreen.levelNameIds.length) {
                    // With saveData[9] = 2, entries 3 to 10 are marked false and entries 0 to 2
                    // keep their state.
                    if (i > saveData[9]) {
                        markItem(GameScreen.levelNameIds[i], false);
                    }
                    ++i;
                }
            }
            GameScreen.setBottomMessages(2, 0, false);
            GameScreen.emitterMap.setAnimation(44, -1);
            Cursor emitter;
            emitter = GameScreen.emitterMap;
            emitter.x = 64;
            emitter.y = 45;
            GameScreen.needsRedraw = true;
        }
        if (event == 3) {
            GameScreen.savedMenuCursors[6] = GameScreen.cursor;
        }
        if (event == 1) {
            GameScreen.updateMenu();
            int key;
            // Keys 18, 5 and 11 confirm: the level comes from commandOrder, sounds stop, and the
            // cinematic is set to state 15, type 1 before selection 4. Key 19 instead sets
            // bonusTimer and cinematic state 7.
            if ((key = BaseCanvas.readKeyAction()) == 18 || key == 5 || key == 11) {
                playSfx(11, false);
                GameScreen.levelIndex = commandOrder[GameScreen.cursor];
                GameScreen.stopAllSound();
                GameScreen.cinematicState = 15;
                GameScreen.cinematicType = 1;
                GameScreen.setSelection(4);
            } else if (key == 19) {
                playSfx(11, false);
                GameScreen.bonusTimer = 4;
                GameScreen.cinematicState = 7;
                GameScreen.menuCursor.setAnimation(23, 1);
            }
            if (key == 3 || key == 10 || key == 4 || key == 12 || key == 19) {
                this.levelHintScroll = 0;
            }
            GameScreen.updateCursor(true);
        }
        // Paints only after event 0, or when a full repaint is asked for, so the description
        // scroll below only advances on such paints.
        if (event == 2 && (GameScreen.needsRedraw || BaseCanvas.fullRepaint)) {
            BaseCanvas.screenGraphics.drawImage(GameScreen.images[0], 0, 0, 0);
            if (!GameScreen.animating) {
                GameScreen.setCursorPosition(MENU_CURSOR_X, MENU_CURSOR_Y);
                if (GameScreen.menuCursor.animation == 22 || GameScreen.menuCursor.animation == 21 && GameScreen.menuCursor.frame > 0) {
                    sprites[2].drawString(BaseCanvas.screenGraphics, BaseCanvas.getString(45), 64, 45, 17, true);
                    if (saveData[9] + 1 > 1) {
                        emitterMap.update(BaseCanvas.frameDelta);
                        emitterMap.draw();
                    }
                    if (GameScreen.bonusReady) {
                        // The counter shows a 1-based position over the total; for example, cursor
                        // 0 and saveData[9] = 2 give "1/3" unless bonusReady uses menuItemCount.
                        sprites[3].drawString(BaseCanvas.screenGraphics, new StringBuffer().append(GameScreen.cursor + 1).append("/").append(GameScreen.menuItemCount).toString(), COUNTER_X, 25, 24, true);
                    } else {
                        sprites[3].drawString(BaseCanvas.screenGraphics, new StringBuffer().append(GameScreen.cursor + 1).append("/").append(saveData[9] + 1).toString(), COUNTER_X, 25, 24, true);
                    }
                    String text = BaseCanvas.getString(itemCodes[GameScreen.cursor] & 268435455);
                    sprites[3].setPalette(0);
                    sprites[3].drawText(BaseCanvas.screenGraphics, sprites[3].wrapText(text, 98), 64, 55, 17);
                    text = sprites[3].wrapText(BaseCanvas.getString(305 + levelDescriptionOffsets[GameScreen.cursor]), 98);
                    // long descriptions scroll upwards inside a clipped box
                    if (this.countTextLines(text) > 3) {
                        BaseCanvas.setClip(0, 103, 128, 36);
                        sprites[3].drawText(BaseCanvas.screenGraphics, text, 64, 155 - this.levelHintScroll, 3);
                        this.levelHintScroll += 2;
                        if (this.levelHintScroll >= this.countLines(text) * 10 + 36) {
                            this.levelHintScroll = 0;
                        }
                    } else {
                        sprites[3].drawText(BaseCanvas.screenGraphics, text, 64, 119, 3);
                    }
                    // Restores the full 128 by 160 clip so later drawing is not cut to the
                    // description box.
                    BaseCanvas.setClip(0, 0, 128, 160);
                }
            }
            GameScreen.needsRedraw = false;
        }
    }

}
