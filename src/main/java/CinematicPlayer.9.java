/*
 * Renders one game frame by painting back to front: the actor layers, a centred boss or camera
 * animation, the in-level HUD (health, lives, items, target bars, timers, warnings), an arrow
 * toward an off-screen target, letterbox bars and dialogue, combo and icon overlays, and finally
 * the active screen transition and slots. Nearly all input is static state shared with Actor and
 * the rest of the canvas. drawFrame also advances several of those counters itself (cameraWait,
 * iconTimer, messageTimer, letterboxStep, effectTimer), so every call moves them on by one frame
 * or by frameTime. The HUD block only runs while gameState is 14 and phase is 0, 1, 2 or 5.
 */
import javax.microedition.lcdui.Graphics;

/**
 * All HUD, cinematic and transition state lives in static fields, so every caller and instance
 * reads and changes the same values.
 */
public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {

    public static int gameState;
    public static int nextState;
    public static int stateTimer;
    public static int stateParam;
    private static boolean stateFlag;
    private static boolean active = false;
    private static int[] animIds = {77, 33, 45, 333, 49, 38, 39, 41, 43};
    /**
     * Action ids looked up by index; currentAction is compared with entries such as stateIds[1],
     * [9], [15] and [16] to choose which HUD pieces appear.
     */
    public static final int[] stateIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] bonusIndexes;
    private static int[] cellTimers;
    private static boolean commandPending;
    private static byte[] trackFlags;
    /**
     * Extra time the boss sprite keeps drawing after bossActive turns off; it is zeroed on every
     * frame that bossActive is true, and it decreases by frameTime on every frame after that.
     */
    static int cameraWait;
    static int timerReset;
    public static int score2;
    private static int iconTimer;
    private static boolean dialogActive;
    public static int battlezoneId;
    private static boolean bannerVisible;
    public static boolean altIconPos;
    public static int messageTimer;
    public static boolean cameraActive;
    private static int[] blockers;
    public static Sprite[] sprites;
    private static byte[] audioData;
    private static TileLayer effectActor;
    public static TileLayer cameraAnim;
    public static int stageIndex;
    public static int itemCount;
    /**
     * Only whole hundreds count: each full 100 adds 60 to the player's maxHp and 20 px to the
     * health gauge, so 199 counts the same as 100.
     */
    public static int maxHpBonus;
    private static int dialogDelay;
    /**
     * Letterbox state: 0 means no bars and the HUD is visible, 1 means closing, and 2 means
     * opening.
     */
    private static int cinematicIndex;
    /**
     * Letterbox progress from 0 to 5, moved one step per HUD frame; bar height is 40 * step / 5.
     */
    private static int letterboxStep;
    public static int levelIndex;
    public static Actor nearestTarget;
    static boolean showIcon;
    static int countdownMs;
    public static int phase;
    public static int currentAction;
    public static Actor player;
    public static int hitCount;
    public static int hitTimer;
    private static TileLayer audioRenderer;
    private static int textScroll;
    public static String dialogText;
    /**
     * Line layout passed to drawTextBox together with textScroll and textLines when the dialogue
     * is drawn as a box.
     */
    private static short[] textLayout;
    public static int textLines;
    private static int dialogStep;
    static int bgScrollX;
    /**
     * Selects the transition drawn at the end of the frame; a value with no matching case, such as
     * -1, draws nothing.
     */
    private static int effectType;
    /**
     * Counts down once per call in most transition cases, and the effect ends when it reaches 0.
     */
    private static int effectTimer;
    /**
     * Start value of effectTimer; progress is scaled against it, and effectTimer == effectDuration
     * marks the first frame.
     */
    private static int effectDuration;
    /**
     * Number of extra black frames that type 11 holds at its midpoint.
     */
    private static int effectRepeat;
    /**
     * One 8-row strip of ARGB pixels, created on first use and reused by the fade cases.
     */
    private static int[] effectBuffer;
    /**
     * Milliseconds shown as an m:ss clock on the special level.
     */
    static long bossTimer;
    public static TileLayer bossSprite;
    public static boolean bossActive;

    /**
     * Paints in layers, so each later block covers the earlier ones. cameraState is a zero used as
     * the clip origin.
     */
    private void drawFrame() {
        byte cameraState = 0;

        // Actors draw with a full-screen clip, because later blocks narrow the clip and may leave
        // it set.
        GameCanvas.setClip(cameraState, cameraState, screenWidth, screenHeight);
        Actor.renderAll();

        // While the boss sprite is active it is drawn centred and cameraWait is held at 0, so the
        // lingering draw below only uses a cameraWait that is set after bossActive is cleared.
        if (bossSprite != null && bossActive) {
            bossSprite.offsetX = screenWidth >> 1;
            bossSprite.offsetY = screenHeight >> 1;
            bossSprite.update(frameTime);
            bossSprite.draw();
            cameraWait = 0;
        }

        // Example: with cameraWait 500 and frameTime 50, the sprite is drawn on 10 more frames
        // before the check fails.
        if (bossSprite != null && cameraWait > 0) {
            cameraWait -= frameTime;
            bossSprite.offsetX = screenWidth >> 1;
            bossSprite.offsetY = screenHeight >> 1;
            bossSprite.update(frameTime);
            bossSprite.draw();
        }

        // The player and boss-type actors are redrawn on top of the camera animation so it cannot
        // hide them. cameraActive is cleared only after the finishing frame has been drawn.
        if (cameraActive) {
            cameraAnim.offsetX = screenWidth >> 1;
            cameraAnim.offsetY = screenHeight >> 1;
            cameraAnim.update(frameTime);
            cameraAnim.draw();
            player.anim.draw();
            // Walks layer 1 as a linked list through next, redrawing only boss types that are
            // neither removed nor offscreen.
            Actor lastUnit = Actor.layers[1];
            for (; lastUnit != null; lastUnit = lastUnit.next) {
                if (lastUnit != null && Actor.isBossType(lastUnit.type) && !lastUnit.removed && !lastUnit.offscreen) {
                    lastUnit.anim.draw();
                }
            }
            if (cameraAnim.isFinished()) {
                cameraActive = false;
            }
        }

        if ((phase == 0 || phase == 2 || phase == 1 || phase == 5) && gameState == 14) {
            GameCanvas.setClip(cameraState, cameraState, screenWidth, screenHeight);
            // Phases 1, 2 and 5 start closing the letterbox and step it up to 5, one step per
            // frame. Phase 0 turns a closing letterbox into an opening one from its current step,
            // steps down to 0, and then returns to state 0.
            if (phase == 2 || phase == 1 || phase == 5) {
                if (cinematicIndex == 0) {
                    cinematicIndex = 1;
                }
                if (cinematicIndex == 1 && letterboxStep < 5) {
                    letterboxStep++;
                }
            } else if (phase == 0) {
                if (cinematicIndex == 1) {
                    cinematicIndex = 2;
                }
                if (cinematicIndex == 2) {
                    if (letterboxStep > 0) {
                        letterboxStep--;
                    } else {
                        cinematicIndex = 0;
                    }
                }
            }

            // The HUD is hidden for the whole close and open cycle, and only appears when no
            // letterbox is active.
            if (cinematicIndex == 0) {
                String barText;

                // On game over the label and lives count move to row 12, the gauge moves to row
                // 19, and an icon from sprites[5] is added. Otherwise the lives count is hidden
                // during actions [15] and [16].
                if (isGameOver()) {
                    barText = getText(341);
                    sprites[3].drawString(graphics, barText, 36, 12, 36, true);
                    sprites[5].paintFrame(graphics, 124, 145, 9, 0, 0, 0);
                    barText = "x" + Actor.lives;
                    sprites[3].drawString(graphics, barText, 109, 12, 36, true);
                } else {
                    barText = getText(340);
                    sprites[3].drawString(graphics, barText, 36, 11, 36, true);

                    if (currentAction != stateIds[16] && currentAction != stateIds[15]) {
                        barText = "x" + Actor.lives;
                        sprites[3].drawString(graphics, barText, 109, 11, 36, true);
                    }
                }

                // Example: maxHpBonus 150 gives 150 / 100 = 1, so maxHp is 180 and the gauge is 60
                // px wide.
                player.maxHp = 120 + 60 * (maxHpBonus / 100);
                int maxWidth = 40 + 20 * (maxHpBonus / 100);
                // Health above 180 adds one full gauge width and health above 240 adds two. With
                // maxHp 180 and width 60, hp 200 gives 200 * 60 / 180 = 66, plus 60, for 126.
                int playerHpWidth = player.hp * maxWidth / player.maxHp;
                if (player.hp > 240) {
                    playerHpWidth += maxWidth << 1;
                } else if (player.hp > 180) {
                    playerHpWidth += maxWidth;
                }

                if (isGameOver()) {
                    drawGauge(36, 19, maxWidth, playerHpWidth, true);
                } else {
                    drawGauge(36, 11, maxWidth, playerHpWidth, true);
                }

                // Added to screenWidth - 123, this places the item icon and its count at
                // screenWidth - 37.
                int yOffset = 86;
                sprites[11].paintFrame(graphics, 14, screenWidth - 123 + yOffset, 21, 33, 0, 0);
                sprites[3].drawString(graphics, itemCount + "", screenWidth - 123 + yOffset, 31, 17, true);

                // A target with hp at or below 0 still shows, but only on frames where bit 64 of
                // the clock is set, so it blinks on and off every 64 ms.
                if (Actor.target != null && Actor.target.type != -1 && (Actor.target.hp > 0 || (System.currentTimeMillis() & 64L) != 0L)) {
                    // Target types without a case break out of this label, which skips the name
                    // and portrait; the bar code after the block still runs for them.
                    drawText: {
                        switch (Actor.target.type) {
                            default:
                                break drawText;
                            // Type 6 takes its name from text 156 plus attributes[2], so the name
                            // changes with that attribute. Types 6 and 31 get no portrait.
                            case 6:
                                barText = getText(156 + Actor.target.attributes[2]);
                                break;
                            // Each remaining case picks its own name text and a portrait frame
                            // from the target's sprite. The portrait is drawn PORTRAIT_OFFSET_X
                            // left of centre and 20 px above centre.
                            case 32: {
                                barText = getText(165);
                                Sprite sprite = Actor.target.anim.sprite;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 260, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 27: {
                                barText = getText(177);
                                Sprite sprite = Actor.target.anim.sprite;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 102, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 18: {
                                barText = getText(179);
                                Sprite sprite = Actor.target.anim.sprite;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 54, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 25: {
                                barText = getText(178);
                                Sprite sprite = Actor.target.anim.sprite;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 84, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 28: {
                                barText = getText(176);
                                Sprite sprite = Actor.target.anim.sprite;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 132, iconX, iconY, 0, 0, 0);
                                break;
                            }
                            case 30: {
                                barText = getText(180);
                                Sprite sprite = Actor.target.anim.sprite;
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
                                Sprite sprite = Actor.target.anim.sprite;
                                int iconX = (screenWidth >> 1) - LayoutConstants.PORTRAIT_OFFSET_X;
                                int iconY = (screenHeight >> 1) - 20;
                                sprite.paintFrame(graphics, 91, iconX, iconY, 0, 0, 0);
                                break;
                            }
                        }
                        // The name lines up with its bar: types 6 and 31 at x 10 beside their
                        // gauge, and all others ending at x 150, where the boss bar ends.
                        if (Actor.target.type != 6 && Actor.target.type != 31) {
                            sprites[3].drawString(graphics, barText, 150, 226, 40, true);
                        } else {
                            sprites[3].drawString(graphics, barText, 10, 226, 36, true);
                        }
                    }

                    if (Actor.target.type != 6 && Actor.target.type != 31) {
                        // Types other than 6 and 31 that are not boss types show a name and
                        // portrait but no bar.
                        if (Actor.isBossType(Actor.target.type)) {
                            // Boss bar: one segment per 100 hp (at most three), coloured by attributes[8]
                            int hpBarY = LayoutConstants.BOSS_BAR_Y;
                            int maxHp = Actor.target.maxHp;
                            int hp = Actor.target.hp;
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
                            // attributes[8] below 2, equal to 2, or above 2 picks one of three
                            // colour sets. The 8 px outer fill is skipped when fillWidth is 8 or
                            // less.
                            if (Actor.target.attributes[8] < 2) {
                                if (fillWidth > 8) {
                                    fillBar(fillLeft, hpBarY, fillWidth, 8, 1808640);
                                }
                                graphics.setColor(2359082);
                                GameCanvas.fillRect(innerLeft, hpBarY + 1, fillWidth - 42 - 2, 6);
                                highlightColor = 2359082;
                            } else if (Actor.target.attributes[8] == 2) {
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
                        drawGauge(10, LayoutConstants.GAUGE_Y, Actor.target.maxHp, Actor.target.hp, true);
                    }
                }

                // The special level shows target markers and a bottom-right bossTimer clock, for
                // example 65000 ms as 1:05. Other levels show timer bars unless the action is
                // stateIds[9].
                if (isSpecialLevelA()) {
                    drawTargetMarkers();
                    // Any exception from the text drawing is swallowed, so the rest of the frame
                    // still draws.
                    try {
                        int seconds = (int) (bossTimer / 1000L);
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
                } else if (currentAction != stateIds[9]) {
                    drawTimerBars(36, 26, Actor.gaugeValue);
                }

                if (currentAction == stateIds[15]) {
                    try {
                        // Same m:ss format, centred near the bottom; 9000 ms shows as 0:09.
                        int seconds = Actor.timeLeftMs / 1000;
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
                    // of them every 24 px, only while player.height is below centerY shifted into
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
                        if (player.height < centerY << 8) {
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
                if (currentAction == stateIds[9]) {
                    Sprite sprite = player.anim.sprite;
                    int centerX = screenWidth >> 1;
                    int centerY = screenHeight >> 1;
                    sprite.paintFrame(graphics, 50, centerX, centerY, 0, 0, 0);
                } else {
                    if (currentAction == stateIds[16] || currentAction == stateIds[15]) {
                        GameCanvas.setClip(cameraState, cameraState, 60, 60);
                    }
                    sprites[5].paintFrame(graphics, 59, (screenWidth >> 1) - 73, (screenHeight >> 1) - 5, 0, 0, 0);
                    GameCanvas.setClip(cameraState, cameraState, screenWidth, screenHeight);
                }
            }

            // messageTimer is counted down on every HUD-phase frame, including while the letterbox
            // is showing, but text 397 is only shown during action stateIds[1].
            if (messageTimer > 0) {
                messageTimer -= frameTime;
                if (currentAction == stateIds[1]) {
                    try {
                        int cxLabel = screenWidth >> 1;

                        int cyLabel = 140;
                        int cdLabel = 397;

                        drawLabel(2, 0, getText(cdLabel), cxLabel, cyLabel, 3);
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
            int targetY = nearestTarget.y - fromFixed(nearestTarget.height);
            if (!Actor.isInView(targetX, targetY, blockers)) {
                int cxPlayer = player.x;
                int cyPlayer = player.y - fromFixed(player.height);
                int dX = targetX - cxPlayer;
                int dY = targetY - cyPlayer;
                int drawByte = -1;
                int finalX = -1;
                int finalY = -1;

                // Shift binds looser than subtraction, so this is (screenWidth - 200) >> 1; a 240
                // px width gives a band from x 20 to 220. Inside that band the arrow points
                // straight up or down at the target's x.
                if (targetX >= screenWidth - 200 >> 1 && targetX <= screenWidth + 200 >> 1) {
                    if (dY < 0) {
                        drawByte = 89;
                        finalX = targetX;
                        finalY = ArrowIndex.topY;
                    } else {
                        drawByte = 93;
                        finalX = targetX;
                        finalY = ArrowIndex.bottomY;
                    }
                } else if (targetY >= screenHeight - 180 >> 1 && targetY <= screenHeight + 180 >> 1) {
                    if (dX < 0) {
                        drawByte = 95;
                        finalX = ArrowIndex.leftX;
                        finalY = targetY;
                    } else {
                        drawByte = 91;
                        finalX = ArrowIndex.rightX;
                        finalY = targetY;
                    }
                } else if (targetX < screenWidth - 200 >> 1 && targetY < screenHeight - 180 >> 1) {
                    drawByte = 96;
                    finalX = ArrowIndex.topLeftX;
                    finalY = ArrowIndex.topLeftY;
                } else if (targetX > screenWidth + 200 >> 1 && targetY < screenHeight - 180 >> 1) {
                    drawByte = 90;
                    finalX = ArrowIndex.topRightX;
                    finalY = ArrowIndex.topRightY;
                } else if (targetX < screenWidth - 200 >> 1 && targetY > screenHeight + 180 >> 1) {
                    drawByte = 94;
                    finalX = ArrowIndex.bottomLeftX;
                    finalY = ArrowIndex.bottomLeftY;
                } else if (targetX > screenWidth + 200 >> 1 && targetY > screenHeight + 180 >> 1) {
                    drawByte = 92;
                    finalX = ArrowIndex.bottomRightX;
                    finalY = ArrowIndex.bottomRightY;
                }

                sprites[10].paintFrame(graphics, drawByte, finalX, finalY, 0, 0, 0);
                // An extra overlay, frame 97, marks boss types, types 13 and -9, or a ready exit.
                // It blinks on clock bit 256, so it switches every 256 ms, and is never shown in
                // phase 0.
                if ((Actor.isBossType(nearestTarget.type) || nearestTarget.type == 13 || nearestTarget.type == -9 || isReadyToExit()) && (System.currentTimeMillis() & 256L) != 0L && phase != 0) {
                    sprites[10].paintFrame(graphics, 97, finalX, finalY, 0, 0, 0);
                }
            }
        }

        if (cinematicIndex != 0 && bannerVisible) {
            // Each step adds 8 px and 12 px is taken off, so step 5 gives 28 px bars at the top
            // and bottom.
            int barH = 40 * letterboxStep / 5;
            graphics.setColor(0);
            GameCanvas.fillRect(0, 0, screenWidth, barH - 12);
            GameCanvas.fillRect(0, screenHeight - barH + 12, screenWidth, barH - 12);
            // Prompt text 24 appears only once the bars are fully closed in phase 1 while
            // dialogDelay is still above 0.
            if (phase == 1 && dialogDelay > 0 && letterboxStep == 5) {
                drawLabel(3, 0, getText(24), screenWidth >> 1, screenHeight - 20, 17);
            }
        }

        // Dialogue starts once dialogDelay reaches 0 in phase 1. The box style draws audioRenderer
        // behind the text box at footerTop using textLayout, textScroll and textLines. The
        // dialogActive style instead centres the text and adds the bottom prompt.
        if (phase == 1 && dialogDelay == 0) {
            if (!dialogActive) {
                audioRenderer.draw();
            }
            if (dialogStep == 0) {
                if (dialogActive) {
                    sprites[2].prepareText(dialogText, null);
                    drawLabel(2, 0, dialogText, screenWidth >> 1, screenHeight >> 1, 3);
                    drawLabel(3, 0, getText(24), screenWidth >> 1, screenHeight - 20, 17);
                } else {
                    int textX = FooterLayout.footerTop;
                    sprites[1].setPalette(0);
                    sprites[1].drawTextBox(graphics, dialogText, textLayout, 84, textX, textScroll, textLines, 20, -1);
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
            getText((Actor.comboCount > 12 ? 4 : (Actor.comboCount > 10 ? 3 : (Actor.comboCount > 8 ? 2 : (Actor.comboCount > 6 ? 1 : 0)))) + 125);
            sprites[2].prepareText(getText(396), null);
        }

        // The icon shows while showIcon is set with battlezoneId -1, or while iconTimer remains.
        // The timer is clamped at 0, and phase 6 cancels both the timer and the flag.
        if ((showIcon && battlezoneId == -1) || iconTimer > 0) {
            if (phase != 6) {
                iconTimer -= frameTime;
                if (iconTimer < 0) {
                    iconTimer = 0;
                }
                effectActor.offsetX = altIconPos ? HudLayout2.ICON_X : 35;
                effectActor.offsetY = 70;
                effectActor.draw();
            } else {
                iconTimer = 0;
                showIcon = false;
            }
        }

        releaseResources();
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

        // Slots are drawn after the transition, so they stay visible over it. Outside gameState
        // 14, fillTiledRect paints the full screen as the very last step.
        drawSlots(graphics);
        if (gameState != 14) {
            fillTiledRect(0, 0, screenWidth, screenHeight);
        }
    }

}
