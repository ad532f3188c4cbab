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
import javax.microedition.lcdui.Graphics;

public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2
{
    private static int[] animIds = {77, 33, 45, 333, 49, 38, 39, 41, 43};
    private static int[] achievementIds = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};
    private static int[] bonusIndexes;
    private static int[] evenFrames;
    private static String currentText;
    private static boolean allowSkip;
    private static boolean finished;
    private static byte[] collisionMapBuffer;
    private static byte[] cinematicBytes;
    /**
     * Actor the camera is built around; while it is null updateCamera returns at once and the
     * camera stays where it is.
     */
    private static Actor followTarget;
    /**
     * Facing the look-ahead is based on. It follows player.facing only after holdTimer has run
     * out, so brief turns do not swing the view.
     */
    private static int lastStance;
    /**
     * Look-ahead camera X from the last settled facing. It is reused unchanged while a facing
     * change is still pending.
     */
    private static int smoothedX;
    /**
     * Countdown, in frameTime units, that a new facing must outlast. It is reset to 300 on every
     * frame the facing matches lastStance.
     */
    static int holdTimer;
    private static boolean stanceChangePending;
    /**
     * updateCamera does its work only while this is set or a shake is still running.
     */
    static boolean achievementsEnabled;
    /**
     * Offset from a first-tier achievement id to its second-tier id, and the index of the
     * second-tier value in each threshold array.
     */
    private static int levelStep;
    /**
     * Index 0 holds the first-tier value and index levelStep holds the second-tier value. The same
     * layout applies to the combo and speed arrays.
     */
    private static int[] killThresholds;
    private static int[] comboThresholds;
    private static int[] speedThresholds;
    private static int counterThreshold;
    private static int chainRewardId;
    private static int extraRewardId;
    private static int speedRewardId;
    private static int killRewardId;
    private static int tallyRewardId;
    private static int comboBaseId;
    private static int chainTriggerId;
    private static int specialAchievementId;
    private static int counterAchievementId;
    /**
     * First speed achievement id. Unlocking id bitShift + 1 also grants speedRewardId.
     */
    private static int bitShift;
    /**
     * Ids at or above this get a numbered banner: (id + 1 - countMsgBase) is appended to text 217.
     */
    private static int countMsgBase;
    /**
     * Per-slot banner text. hudLabels is drawn as the lower line and hudValues as the upper line.
     */
    private static String[] hudLabels;
    private static String[] hudValues;
    /**
     * Parallel per-slot arrays, five entries each. A slot is free when its slotStates entry is -1.
     */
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
    private static int anchorX;
    private static int anchorY;
    /**
     * Id of the actor whose bounds box the camera, or -1 for none.
     */
    public static int battlezoneId;
    public static boolean clampLeft;
    private static int comicCount;
    public static Sprite[] sprites;
    private static byte[] audioData;
    public static int speedScore;
    public static int comicMask;
    /**
     * One bit per unlocked achievement id. A bit is set before saving, so each id unlocks only
     * once.
     */
    private static int achievementMask;
    /**
     * In updateCamera this is the right-hand camera limit in fixed point when clampLeft is off.
     */
    static int countdownMs;
    static int leftBound;
    public static int phase;
    /**
     * Phase before the last change. setState leaves it alone when entering phase 3 or re-entering
     * the current phase.
     */
    public static int previousPhase;
    public static Actor camera;
    public static Actor player;
    public static int screenWidth;
    public static int screenHeight;
    static short killTotal;
    /**
     * Shake size in pixels; each axis gets a random offset of about ±shakeAmplitude.
     */
    private static int shakeAmplitude;
    /**
     * Camera updates still left to shake. The count also keeps updateCamera running when
     * achievementsEnabled is off.
     */
    private static int shakeFrames;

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

    static void setState(int newState)
    {
        // Remembering the old phase only on a real change keeps previousPhase from becoming the
        // current phase. Phase 3 is never recorded as a phase to return to.
        if (newState != 3 &&
                phase != newState ) previousPhase = phase;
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
    private static void wrapText(String text, short[] src, short[] dst, int lineWidth)
    {
        // src and dst store a count at index 0, then per line a pair at 2i+1 (end offset in text)
        // and 2i+2 (width). lineWidth is used as the number of lines per page.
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
                    // Example: with lineWidth 4 and outIndex 6, entries 6 and 7 become empty lines
                    // starting at prevEnd + 2. Counting the earlier decrement, lineCount grows by
                    // one overall and the next text starts a fresh page.
                    while (outIndex % lineWidth != 0)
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
        int plainDraw = 1;
        if (followTarget == null)
        {
            return;
        }
        if (!achievementsEnabled && shakeFrames <= 0)
        {
            return;
        }
        // All positions here are fixed point with 8 fractional bits, which is why pixel sizes are
        // shifted left by 8.
        int camX = GameCanvas.minusOffset(followTarget.x, anchorX);
        int camY = GameCanvas.minusOffset(followTarget.y, anchorY);
        if (followTarget == player)
        {
            int tmpY;
            camY = GameCanvas.minusOffset(tmpY = camY - followTarget.altitude, LayoutConstants.CAMERA_Y_OFFSET);
            // 180 << 8 is 180 pixels of altitude. The air offset only applies while rising,
            // meaning verticalSpeed is negative, and outside the listed states and cases.
            if (player.altitude > 180 << 8 && player.state != 99 && player.state != 101 && !Actor.frozen && !isSpecialLevelA() && player.verticalSpeed < 0)
            {
                camY += LayoutConstants.CAMERA_AIR_OFFSET;
                plainDraw = 0;
            }
            Actor target = null;
            // Only the first live enemy of the listed kinds in list 1 is used to frame a fight.
            for (Actor candidate = Actor.lists[1]; candidate != null; candidate = candidate.next)
            {
                if (!candidate.destroyed && !candidate.inactive && candidate.health > 0 && (candidate.kind == 18 || candidate.kind == 25 || candidate.kind == 30 || candidate.kind == 32
                        || candidate.kind == 27 || candidate.kind == 33))
                {
                    target = candidate;
                    break;
                }
            }
            if (target != null)
            {
                int viewW;
                // Centres the view between player and enemy, then keeps the player at least 5120
                // (20 pixels) inside either edge. For example, with viewWidth 240 the player's X
                // must stay between camX + 20 and camX + 220 pixels.
                if ((camX = GameCanvas.minusOffset(followTarget.x + target.x >> 1, anchorX)) + ((viewW = GameCanvas.viewWidth) << 8) - 5120 < followTarget.x)
                {
                    int viewW2;
                    camX = followTarget.x - ((viewW2 = GameCanvas.viewWidth) << 8) + 5120;
                }
                else if (camX + 5120 > followTarget.x)
                {
                    camX = followTarget.x - 5120;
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
                    // Hysteresis: with frameTime 50, holdTimer falls from 300 to 0 over six frames
                    // of opposite facing, and lastStance switches on the seventh.
                    if (player.facing != lastStance)
                    {
                        if (holdTimer > 0)
                        {
                            holdTimer -= GameCanvas.frameTime;
                            stanceChangePending = true;
                        }
                        else
                        {
                            lastStance = player.facing;
                            stanceChangePending = false;
                        }

                    }
                    else
                    {
                        holdTimer = 300;
                        stanceChangePending = false;
                    }
                    if (!stanceChangePending)
                    {
                        // Facing 1 looks ahead toward increasing X; any other facing looks toward
                        // decreasing X.
                        if (lastStance == 1)
                        {
                            smoothedX = GameCanvas.plusOffset(camX, LayoutConstants.LOOK_AHEAD);
                        }
                        else
                        {
                            smoothedX = GameCanvas.minusOffset(camX, LayoutConstants.LOOK_AHEAD);
                        }
                    }
                    camX = smoothedX;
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
                int sw;
                if (camX + ((sw = screenWidth) << 8) > zone.bounds[2])
                {
                    int sw2;
                    camX = zone.bounds[2] - ((sw2 = screenWidth) << 8);
                }
                if (camY < zone.bounds[1])
                {
                    camY = zone.bounds[1];
                }
                int sh;
                if (camY + ((sh = screenHeight) << 8) > zone.bounds[3])
                {
                    int sh2;
                    camY = zone.bounds[3] - ((sh2 = screenHeight) << 8);
                }
            }
        }
        else if (clampLeft && camX < leftBound)
        {
            camX = leftBound;
        }
        else
        {
            int viewW;
            // This branch is reached when clampLeft is off, or when it is on but camX is already
            // past leftBound. Only the first case applies the right-hand limit.
            if (!clampLeft && camX > countdownMs - ((viewW = GameCanvas.viewWidth) << 8))
            {
                int viewW2;
                camX = countdownMs - ((viewW2 = GameCanvas.viewWidth) << 8);
            }
        }
        int offX;
        int offY;
        if (shakeFrames > 0)
        {
            shakeFrames--;
            int shakeX;
            // randomInt(0, 2a) - a centres the offset on zero. With amplitude 4 each axis moves by
            // up to about 4 pixels, converted to fixed point.
            offX = (shakeX = GameCanvas.randomInt(0, shakeAmplitude << 1) - shakeAmplitude) << 8;
            int shakeY;
            offY = (shakeY = GameCanvas.randomInt(0, shakeAmplitude << 1) - shakeAmplitude) << 8;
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
        for (Actor wall = Actor.lists[9]; wall != null; wall = wall.next)
        {
            int viewW;
            int viewH;
            if (!wall.inactive && !wall.destroyed && wall.bounds[0] < camera.x + ((viewW = GameCanvas.viewWidth) << 8) && wall.bounds[2] > camera.x
                    && wall.bounds[1] < camera.y + ((viewH = GameCanvas.viewHeight) << 8) && wall.bounds[3] > camera.y)
            {
                // Walls wider than tall push the view vertically and tall walls push it
                // horizontally. The view goes to whichever side of the wall its middle is on.
                if (wall.bounds[2] - wall.bounds[0] > wall.bounds[3] - wall.bounds[1])
                {
                    int half;
                    if (wall.bounds[1] < camera.y + ((half = GameCanvas.viewHeight >> 1) << 8))
                    {
                        camera.y = wall.bounds[3];
                    }
                    else
                    {
                        int viewH2;
                        camera.y = wall.bounds[1] - ((viewH2 = GameCanvas.viewHeight) << 8);
                    }
                }
                else
                {
                    int half;
                    if (wall.bounds[0] < camera.x + ((half = GameCanvas.viewWidth >> 1) << 8))
                    {
                        camera.x = wall.bounds[2];
                    }
                    else
                    {
                        int viewW2;
                        camera.x = wall.bounds[0] - ((viewW2 = GameCanvas.viewWidth) << 8);
                    }
                }
            }
        }
        // Moves toward the same target again with normal easing, after the push-out has run.
        if (plainDraw == 0)
        {
            camera.moveTo(camX + offX, camY + offY, LayoutConstants.CAMERA_EASE_NORMAL);
        }
        // Tile layer 1 scrolls by the camera's whole-pixel position.
        TileLayer.setScroll(1, GameCanvas.toPixels(camera.x), GameCanvas.toPixels(camera.y));
    }

    static void startShake()
    {
        // Gives the next 7 updateCamera calls a random offset of up to 4 pixels.
        shakeAmplitude = 4;
        shakeFrames = 7;
    }

    static void unlockAchievement(int id, int level, int slot)
    {
        // Loops rather than recursing for the chainTriggerId case. Each pass handles one id and
        // returns, unless the id chains to chainRewardId.
        while (true)
        {
            // Reward ids only fill a banner. They set no mask bit and are not saved, and their
            // slot must be a real index from 0 to 4.
            if (id == tallyRewardId)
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
                    String[] labels = hudLabels;
                    int textId = 303;
                    labels[slot] = GameCanvas.getText(303);
                }
                setSlotText(slot);
                return;
            }
            if (id == killRewardId)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                String[] labels = hudLabels;
                int textId = 379;
                labels[slot] = GameCanvas.getText(379);
                setSlotText(slot);
                return;
            }
            if (id == speedRewardId)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                String[] labels = hudLabels;
                int textId = 380;
                labels[slot] = GameCanvas.getText(380);
                setSlotText(slot);
                return;
            }
            if (id == extraRewardId)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                String[] labels = hudLabels;
                int textId = 381;
                labels[slot] = GameCanvas.getText(381);
                setSlotText(slot);
                return;
            }
            if (id == chainRewardId)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                String[] labels = hudLabels;
                int textId = 382;
                labels[slot] = GameCanvas.getText(382);
                setSlotText(slot);
                return;
            }
            if (id < 0)
            {
                return;
            }
            // Example: with countMsgBase 20, id 22 shows text 217 followed by " 3".
            if (id >= countMsgBase)
            {
                slotIds[slot] = id;
                slotLevels[slot] = level;
                String[] labels = hudLabels;
                StringBuffer buffer = new StringBuffer();
                int textId = 217;
                labels[slot] = buffer.append(GameCanvas.getText(217)).append(" ").append(id + 1 - countMsgBase).toString();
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
                int textId;
                hudLabels[slot] = GameCanvas.getText(textId = evenFrames[id]);
                setSlotText(slot);
            }
            // Id 1 and id bitShift + 1 each also grant a reward in a further free slot.
            if (id == 1)
            {
                unlockAchievement(killRewardId, 0, findFreeSlot());
            }
            if (id == bitShift + 1)
            {
                unlockAchievement(speedRewardId, 0, findFreeSlot());
            }
            if (id != chainTriggerId)
            {
                return;
            }
            // Chained reward: loop again instead of recursing.
            int nextId = chainRewardId;
            slot = findFreeSlot();
            level = 0;
            id = nextId;
        }
    }

    /**
     * Tests kill tier 1 (bit 0), kill tier 2 (bit levelStep) and the counter achievement. If
     * several qualify, only the last one tested is unlocked now; the others stay unset and unlock
     * on later calls.
     */
    static boolean checkKillAchievements()
    {
        boolean unlocked = false;
        int slot = -1;
        int achievementId = -1;
        if ((achievementMask & 1) == 0 && killTotal >= killThresholds[0])
        {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 1!!! Killed ").append(killThresholds[0]).append(" enemies");
            achievementId = 0;
            // findFreeSlot reserves nothing, so every qualifying test here gets the same slot.
            slot = findFreeSlot();
            unlocked = true;
        }
        if ((achievementMask & 1 << 0 + levelStep) == 0 && killTotal >= killThresholds[levelStep])
        {
            new StringBuffer().append("---- KILL ACHIEVEMENT LVL 2!!! Killed ").append(killThresholds[levelStep]).append(" enemies");
            achievementId = 0 + levelStep;
            slot = findFreeSlot();
            unlocked = true;
        }
        if ((achievementMask & 1 << counterAchievementId) == 0 && Actor.counterValue >= counterThreshold)
        {
            achievementId = counterAchievementId;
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
     * Works like checkKillAchievements but with comboHits, ids comboBaseId and comboBaseId +
     * levelStep, and comboBaseId passed as the level.
     */
    static boolean checkComboAchievements()
    {
        boolean unlocked = false;
        int slot = 0;
        int achievementId = -1;
        if ((achievementMask & 1 << comboBaseId) == 0 && Actor.comboHits >= comboThresholds[0])
        {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 1!!! Combo of ").append(comboThresholds[0]).append(" hits");
            achievementId = comboBaseId;
            slot = findFreeSlot();
            unlocked = true;
        }
        if ((achievementMask & 1 << comboBaseId + levelStep) == 0 && Actor.comboHits >= comboThresholds[levelStep])
        {
            new StringBuffer().append("---- COMBO ACHIEVEMENT LVL 2!!! Combo of ").append(comboThresholds[levelStep]).append(" hits");
            achievementId = comboBaseId + levelStep;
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
     * Same two-tier test for speedScore, with ids bitShift and bitShift + levelStep. It also
     * passes comboBaseId as the level.
     */
    static boolean checkSpeedAchievements()
    {
        boolean unlocked = false;
        int slot = 0;
        int achievementId = -1;
        if ((achievementMask & 1 << bitShift) == 0 && speedScore >= speedThresholds[0])
        {
            achievementId = bitShift;
            slot = findFreeSlot();
            unlocked = true;
        }
        if ((achievementMask & 1 << bitShift + levelStep) == 0 && speedScore >= speedThresholds[levelStep])
        {
            achievementId = bitShift + levelStep;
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
        if ((achievementMask & 1 << specialAchievementId) == 0)
        {
            unlockAchievement(specialAchievementId, specialAchievementId, findFreeSlot());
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
        if (slotIds[slot] == tallyRewardId)
        {
            String[] texts = hudValues;
            StringBuffer buffer = new StringBuffer();
            int textId = 304;
            texts[slot] = buffer.append(GameCanvas.getText(304)).append(Actor.rewardCount).toString();
        }
        else if (slotIds[slot] >= countMsgBase)
        {
            String[] texts = hudValues;
            int textId = 216;
            texts[slot] = GameCanvas.getText(216);
        }
        else
        {
            String[] texts = hudValues;
            int textId = 183;
            texts[slot] = GameCanvas.getText(183);
        }
        // The label is wrapped to the view width before its height is measured for layout.
        hudLabels[slot] = sprites[3].wrapToWidth(hudLabels[slot], GameCanvas.viewWidth);
        sprites[3].selectPalette(0);
        Sprite sprite = sprites[3];
        String text = hudLabels[slot];
        Sprite sprite1 = sprite;
        sprite.measure(text, null);
        slotStates[slot] = 0;
        slotStartY[slot] = 0;
        slotHeights[slot] = 50;
        // Stack below the slots already shown.
        for (int i = 0; i < slot; i++)
        {
            int[] heights = slotHeights;
            int height = heights[slot];
            int j = i;
            int lineHeight;
            if (i < 0)
            {
                lineHeight = 0;
            }
            else
            {
                Sprite measurer = sprites[3];
                String valueText = hudValues[j];
                Sprite measurer1 = measurer;
                measurer.measure(valueText, null);
                int valueHeight = Sprite.measuredHeight;
                Sprite measurer2 = sprites[3];
                String labelText = hudLabels[j];
                Sprite measurer3 = measurer2;
                measurer2.measure(labelText, null);
                lineHeight = valueHeight + Sprite.measuredHeight + sprites[3].lineGap() + 4;
            }
            heights[slot] = height + (6 + lineHeight);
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
        for (int i = 0; i < 5; i++)
        {
            int slot = i;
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

        for (int i = 0; i < 5; i++)
        {
            int slot = i;
            Graphics g = graphics;
            int rowHeight;
            if (slotStates[slot] == -1)
            {
                rowHeight = 0;
            }
            else
            {
                Sprite measurer = sprites[3];
                String valueText = hudValues[slot];
                Sprite measurer1 = measurer;
                measurer.measure(valueText, null);
                int valueHeight = Sprite.measuredHeight;
                Sprite measurer2 = sprites[3];
                String labelText = hudLabels[slot];
                Sprite measurer3 = measurer2;
                measurer2.measure(labelText, null);
                int textHeight = valueHeight + Sprite.measuredHeight + sprites[3].lineGap();
                g.setColor(16777215);
                // The first colour is filled one pixel taller at top and bottom than the second,
                // so it shows as a border line above and below the band.
                g.fillRect(0, slotDrawY[slot] - 1, GameCanvas.viewWidth, textHeight + 2);
                g.setColor(2264278);
                g.fillRect(0, slotDrawY[slot], GameCanvas.viewWidth, textHeight + 2 - 2);
                sprites[3].selectPalette(0);
                Sprite labelDrawer = sprites[3];
                String labelDraw = hudValues[slot];
                int centerX = GameCanvas.viewWidth >> 1;
                int labelY = slotDrawY[slot] + 2 - 2;
                int x1 = centerX;
                String labelString = labelDraw;
                Graphics gLabel = g;
                Sprite labelDrawer1 = labelDrawer;
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so text is centred on the view.
                // The hudValues text is drawn on the upper line.
                labelDrawer.drawString(gLabel, labelString, x1, labelY, 17, true);
                sprites[3].selectPalette(0);
                Sprite valueDrawer = sprites[3];
                String valueDraw = hudLabels[slot];
                int centerX2 = GameCanvas.viewWidth >> 1;
                // The hudLabels text goes below the upper line's measured height, moved up 4
                // pixels.
                int valueY = slotDrawY[slot] + 2 + valueHeight - 4;
                int x2 = centerX2;
                String valueString = valueDraw;
                Graphics gValue = g;
                Sprite valueDrawer1 = valueDrawer;
                valueDrawer.drawString(gValue, valueString, x2, valueY, 17, true);
                Sprite barLeft = sprites[5];
                // The end-cap frames 127 and 128 are drawn on GameCanvas.screenGraphics rather
                // than on the graphics passed in, at the left and right view edges.
                Graphics bgGfx = GameCanvas.screenGraphics;
                int barY = slotDrawY[slot] + 4;
                Graphics gBarLeft = bgGfx;
                Sprite barLeft1 = barLeft;
                barLeft.drawFrame(gBarLeft, 127, 0, barY, 0, 0, 0);
                Sprite barRight = sprites[5];
                Graphics bgGfx2 = GameCanvas.screenGraphics;
                int barWidth = GameCanvas.viewWidth;
                int barY2 = slotDrawY[slot] + 4;
                int x3 = barWidth;
                Graphics gBarRight = bgGfx2;
                Sprite barRight1 = barRight;
                barRight.drawFrame(gBarRight, 128, x3, barY2, 0, 0, 0);
                rowHeight = 1;
            }
            int rowCopy = rowHeight;
            if (rowHeight != 0 && !drawn)
            {
                drawn = true;
            }
        }

        return drawn;
    }

    private static int countComics()
    {
        int count = 0;
        // Counts set bits among the low 28 bits of comicMask. For example, a mask of binary 1011
        // gives 3.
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

}
