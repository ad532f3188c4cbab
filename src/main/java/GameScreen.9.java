/*
 * Draws the in-game overlay on top of an already drawn room and keeps its state in static fields
 * that other game code reads and writes. Each frame, drawOverlay draws in this order: the centered
 * animation, any requested sprite redraw, the hud with its sliding letterbox (only in game state
 * 15), the off-screen tracking arrow, the letterbox bars, the dialog box, the combo counter, the
 * popup, the effects, any room effect, and finally the foreground. setPlayMode switches the
 * play mode and records the previous one in previousPlayMode. paginateLines turns a wrapped-line
 * table into a page table.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {

    public static int gameState;
    public static int gameSubState;
    public static int gameStateTimer;
    private static boolean hudHidden;
    private static boolean inputLocked;
    private static boolean firstFrame = true;

    // order in which the levels are played
    public static final int[] levelOrder = {0, 2, 1, 6, 3, 5, 4, 7, 8, 9, 10};
    private static int[] levelThemes = {2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};
    private static int[] levelParams;
    private static int[] roomParams;

    static int centerAnimationTimer;

    /**
     * Colours for the focused object's health-bar knob, kept across frames; in this code they are
     * only assigned on the branch where stats[8] is below 2.
     */
    private int barFillColor;
    private int barEdgeColor;

    private static int dialogPortrait;
    public static int stageTimer;
    private static int popupTimer;
    public static int popupRequest;
    public static int popupValue;
    private static boolean letterboxEnabled;
    public static boolean popupCentered;
    public static int levelMessageTimer;
    public static boolean refreshSprites;
    private static int[] screenArea;
    public static Sprite[] slots;
    private static Cursor popupCursor;
    public static int itemCount;
    public static int itemLimit;
    public static int vitality;
    private static int cutsceneDelay;

    // cinematic bars: 0 = off, 1 = sliding in, 2 = sliding out; step runs 0..5
    private static int letterboxState;
    /**
     * Bars are 40 * letterboxStep / 5 pixels before the 20 px offset in drawOverlay, so step 5 is
     * the fully closed position.
     */
    private static int letterboxStep;

    public static int levelScore;
    public static GameObject trackedObject;
    static boolean popupActive;
    public static int playMode;
    public static int previousPlayMode;
    public static int currentLevel;
    public static GameObject cameraFocus;
    public static GameObject player;
    public static int cinematicTotal;
    public static int bonusTimer;
    private static Cursor dialogBackground;

    // on-screen dialog message state
    private static int dialogFirstLine;
    public static String dialogMessage;
    private static short[] dialogLines;
    public static int dialogLineSpace;
    private static int dialogSpeed;
    static int dialogLineCount;

    private static int roomEffect;
    private static int roomEffectTimer;

    // elapsed play time in milliseconds
    static long elapsedTime;

    public static Cursor centerAnimation;
    public static boolean centerAnimationLoop;

    /** Draws the hud and every overlay on top of the room. */
    private void drawOverlay() {
        BaseCanvas.setClip(0, 0, 128, 160);
        GameObject.prepareFrame();
        // A looping animation is drawn every frame and its timer is zeroed, so the timed branch
        // below cannot draw it a second time in the same frame.
        if (centerAnimation != null && centerAnimationLoop) {
            centerAnimation.x = 64;
            centerAnimation.y = 80;
            centerAnimation.update(BaseCanvas.frameTime);
            centerAnimation.draw();
            centerAnimationTimer = 0;
        }
        // A timed animation plays until centerAnimationTimer, reduced by frameTime each frame, is
        // no longer positive; the value can overshoot below zero.
        if (centerAnimation != null && centerAnimationTimer > 0) {
            centerAnimationTimer -= BaseCanvas.frameTime;
            centerAnimation.x = 64;
            centerAnimation.y = 80;
            centerAnimation.update(BaseCanvas.frameTime);
            centerAnimation.draw();
        }
        // This is a one-shot request: the player and every live, unflagged creature in list 1 are
        // redrawn, then the flag is cleared.
        if (refreshSprites) {
            player.animation.draw();
            GameObject obj = GameObject.lists[1];
            while (obj != null) {
                if (GameObject.isCreature(obj.kind) && !obj.dead && !obj.flagged) {
                    obj.animation.draw();
                }
                obj = obj.next;
            }
            refreshSprites = false;
        }
        if ((playMode == 0 || playMode == 2 || playMode == 1 || playMode == 5) && gameState == 15) {
            BaseCanvas.setClip(0, 0, 128, 160);
            // Modes 1, 2 and 5 close the bars one step per frame up to 5, also from part-way
            // open. Mode 0 first flips state 1 to 2, then opens them one step per frame, and
            // returns to 0 when the step reaches 0. A full slide therefore takes five frames.
            if (playMode != 2 && playMode != 1 && playMode != 5) {
                if (playMode == 0) {
                    if (letterboxState == 1) {
                        letterboxState = 2;
                    }
                    if (letterboxState == 2) {
                        if (letterboxStep > 0) {
                            letterboxStep--;
                        } else {
                            letterboxState = 0;
                        }
                    }
                }
            } else {
                if (letterboxState != 1) {
                    letterboxState = 1;
                }
                if (letterboxState == 1 && letterboxStep < 5) {
                    letterboxStep++;
                }
            }
            // The hud only appears once the bars are fully open again.
            if (letterboxState == 0) {
                slots[3].drawString(BaseCanvas.graphics, BaseCanvas.getText(340), 25, 7, 36, true);
                slots[3].drawString(BaseCanvas.graphics, "x" + GameObject.lives, 91, 7, 36, true);

                // player health bar, longer for every 30 points of vitality
                player.maxHealth = 120 + 60 * (vitality / 30);
                int barLength = 40 + 20 * (vitality / 30);
                int filled = player.health * barLength / player.maxHealth;
                // Health above 180 or 240 adds one or two bar lengths to the fill. For example,
                // with barLength 40, maxHealth 120 and health 200, filled is 200*40/120 = 66, plus
                // 40, giving 106.
                if (player.health > 240) {
                    filled += barLength << 1;
                } else if (player.health > 180) {
                    filled += barLength;
                }
                drawHealthBar(26, 9, barLength, filled, true);

                GameObject.icons[14].drawFrame(BaseCanvas.graphics, 3, 118, 7, 33, 0, 0);
                slots[3].drawString(BaseCanvas.graphics, itemCount + "", 115, 11, 17, true);

                GameObject focus = GameObject.focusObject;
                // A focused object at zero health blinks, shown only while bit 0x40 of the
                // millisecond clock is set, which toggles every 64 ms.
                if (focus != null && focus.kind != -1
                        && (focus.health > 0 || (System.currentTimeMillis() & 0x40L) != 0L)) {
                    // The labelled block lets kinds without a name skip the text but still fall
                    // through to the bar drawing below.
                    drawName: {
                        String name;
                        switch (focus.kind) {
                            case 6:
                                name = BaseCanvas.getText(156 + focus.stats[2]);
                                break;
                            case 27:
                                name = BaseCanvas.getText(177);
                                break;
                            case 31:
                                name = BaseCanvas.getText(166);
                                break;
                            default:
                                break drawName;
                        }
                        // Kinds 6 and 31 use a different name position and the plain drawHealthBar
                        // instead of the segmented bar.
                        if (focus.kind != 6 && focus.kind != 31) {
                            slots[3].drawString(BaseCanvas.graphics, name, 26, 145, 36, true);
                        } else {
                            slots[3].drawString(BaseCanvas.graphics, name, 10, 140, 36, true);
                        }
                    }
                    if (focus.kind != 6 && focus.kind != 31) {
                        if (GameObject.isCreature(focus.kind)) {
                            int maxHealth = focus.maxHealth;
                            int health = focus.health;
                            // Health is capped at three segments, and the fill shows only the
                            // current segment of min(100, maxHealth). For example, maxHealth 50
                            // and health 120 give a 37 px bar and a fill of (119 % 50 + 1) * 74 /
                            // 100 = 14 px.
                            if (health > maxHealth * 3) {
                                health = maxHealth * 3;
                            }
                            int barWidth = Math.min(100, maxHealth) * 74 / 100;
                            int fillWidth;
                            // A zero maxHealth would make the modulo divide by zero, so the fill
                            // is forced to 0 instead.
                            if (maxHealth == 0) {
                                fillWidth = 0;
                            } else {
                                fillWidth = ((health - 1) % Math.min(100, maxHealth) + 1) * 74 / 100;
                            }
                            fillBar(26, 151, barWidth, 5, 0);
                            if (focus.stats[8] < 2) {
                                if (fillWidth > 5) {
                                    fillBar(26, 151, fillWidth, 5, 1808640);
                                }
                                BaseCanvas.graphics.setColor(2359082);
                                BaseCanvas.fillRect(27, 152, fillWidth - 22 - 2, 3);
                                barFillColor = 2359082;
                                barEdgeColor = 2359295;
                            } else {
                                drawLevelBar(26, 151, fillWidth, 27, true, 1808640, 2359082, 2359295);
                            }
                            // The 21 px knob is placed so it ends near the end of the fill, is
                            // clamped to x 81, and is clipped to the bar rectangle; the
                            // full-screen clip is restored right after.
                            int knobX = 26 + (fillWidth - 22 - 1);
                            BaseCanvas.setClip(27, 151, barWidth, 5);
                            if (fillWidth > 0 && knobX > 81) {
                                knobX = 81;
                            }
                            fillBar(knobX, 152, 21, 3, barFillColor);
                            BaseCanvas.setClip(0, 0, 128, 160);
                        }
                    } else {
                        drawHealthBar(10, 152, focus.maxHealth, focus.health, true);
                    }
                }
                // Time-attack shows elapsed mm:ss in place of the score; for example, elapsedTime
                // 125000 gives 125 s, which is drawn as "2:05".
                if (isTimeAttack()) {
                    updateClock();
                    try {
                        int totalSeconds = (int) (elapsedTime / 1000L);
                        int seconds = totalSeconds % 60;
                        int minutes = totalSeconds / 60;
                        String prefix = "" + minutes + ":";
                        String time;
                        if (seconds < 10) {
                            time = prefix + "0" + seconds;
                        } else {
                            time = prefix + seconds;
                        }
                        drawText(3, 0, time, 123, 144, 40);
                    } catch (Exception ignored) {}
                } else {
                    drawScore(26, 19, GameObject.score);
                }
                // The alert blinks every 64 ms. It shows only during the alert phase, while the
                // alert object is flagged, and while the player is not in state 101, 102 or 4.
                if ((System.currentTimeMillis() & 0x40L) != 0L && GameObject.isAlertPhase() && GameObject.alertObject != null
                        && GameObject.alertObject.flagged
                        && player.state != 101 && player.state != 102 && player.state != 4) {
                    BaseCanvas.graphics.setColor(16776960);
                    if (!isTimeAttack()) {
                        // Outside time-attack a single triangle is drawn at Config.ALERT_X. In
                        // time-attack two triangles are drawn at x 12 and 36, and only while the
                        // player's altitude is below 20480.
                        int alertX = Config.ALERT_X;
                        BaseCanvas.graphics.setColor(16776960);
                        BaseCanvas.graphics.fillTriangle(alertX, 123, alertX - 10, 140, alertX + 10, 140);
                        try {
                            drawText(3, 0, "!", alertX, 130, 17);
                        } catch (Exception ignored) {}
                    } else if (player.altitude < 20480) {
                        for (int offset = 0; offset < 48; offset += 24) {
                            int alertX = offset + 12;
                            BaseCanvas.graphics.setColor(16776960);
                            BaseCanvas.graphics.fillTriangle(alertX, 123, alertX - 10, 140, alertX + 10, 140);
                            try {
                                drawText(3, 0, "!", alertX, 130, 17);
                            } catch (Exception ignored) {}
                        }
                    }
                }
                slots[5].drawFrame(BaseCanvas.graphics, 11, 76, 84, 0, 0, 0);
                BaseCanvas.setClip(0, 0, 128, 160);
            }
            // The message timer counts down in every level, but text 389 is shown only in the
            // second level of the play order, levelOrder[1].
            if (levelMessageTimer > 0) {
                levelMessageTimer -= BaseCanvas.frameTime;
                if (currentLevel == levelOrder[1]) {
                    try {
                        drawText(3, 0, BaseCanvas.getText(389), 64, 110, 3);
                    } catch (Exception ignored) {}
                }
            }
        }

        // arrow at the screen edge pointing to the tracked object while it is off screen
        if (trackedObject != null
                && !GameObject.isInArea(trackedObject.x, trackedObject.y - (trackedObject.altitude >> 8), screenArea)) {
            int targetY = trackedObject.y - (trackedObject.altitude >> 8);
            int dx = trackedObject.x - player.x;
            int dy = targetY - (player.y - (player.altitude >> 8));
            int frame = -1;
            int arrowX = -1;
            int arrowY = -1;
            // Inside the 11..117 column the arrow points up or down by the sign of dy. Otherwise,
            // inside the 38..121 row it points left or right by the sign of dx. The four corner
            // cases cover everything that remains, so a frame is always chosen.
            if (trackedObject.x >= 11 && trackedObject.x <= 117) {
                if (dy < 0) {
                    frame = 72;
                    arrowX = trackedObject.x;
                    arrowY = ArrowLayout.topY;
                } else {
                    frame = 76;
                    arrowX = trackedObject.x;
                    arrowY = ArrowLayout.bottomY;
                }
            } else if (targetY >= 38 && targetY <= 121) {
                if (dx < 0) {
                    frame = 78;
                    arrowX = ArrowLayout.leftX;
                    arrowY = targetY;
                } else {
                    frame = 74;
                    arrowX = ArrowLayout.rightX;
                    arrowY = targetY;
                }
            } else if (trackedObject.x < 11 && targetY < 38) {
                frame = 79;
                arrowX = ArrowLayout.topLeftX;
                arrowY = ArrowLayout.topLeftY;
            } else if (trackedObject.x > 117 && targetY < 38) {
                frame = 73;
                arrowX = ArrowLayout.topRightX;
                arrowY = ArrowLayout.topRightY;
            } else if (trackedObject.x < 11 && targetY > 121) {
                frame = 77;
                arrowX = ArrowLayout.bottomLeftX;
                arrowY = ArrowLayout.bottomLeftY;
            } else if (trackedObject.x > 117 && targetY > 121) {
                frame = 75;
                arrowX = ArrowLayout.bottomRightX;
                arrowY = ArrowLayout.bottomRightY;
            }
            slots[10].drawFrame(BaseCanvas.graphics, frame, arrowX, arrowY, 0, 0, 0);
            // For creatures and kinds 13 and -9, frame 80 is overlaid on the arrow, blinking on
            // bit 0x100 of the clock, every 256 ms.
            if ((GameObject.isCreature(trackedObject.kind) || trackedObject.kind == 13 || trackedObject.kind == -9)
                    && (System.currentTimeMillis() & 0x100L) != 0L) {
                slots[10].drawFrame(BaseCanvas.graphics, 80, arrowX, arrowY, 0, 0, 0);
            }
        }
        if (letterboxState != 0 && letterboxEnabled) {
            // Each bar is barHeight - 20 px tall: step 5 gives 20 px and step 3 gives 4 px.
            int barHeight = 40 * letterboxStep / 5;
            BaseCanvas.graphics.setColor(0);
            BaseCanvas.fillRect(0, 0, 128, barHeight - 20);
            BaseCanvas.fillRect(0, 160 - barHeight + 20, 128, barHeight - 20);
            // Text 24 is shown only while the bars are fully closed in mode 1 and cutsceneDelay
            // has not yet reached zero.
            if (playMode == 1 && cutsceneDelay > 0 && letterboxStep == 5) {
                drawText(3, 0, BaseCanvas.getText(24), 64, 140, 17);
            }
        }
        // Once the cutscene delay is over the dialog box replaces any popup, which is why
        // popupActive is cleared here.
        if (playMode == 1 && cutsceneDelay == 0) {
            popupActive = false;
            dialogBackground.draw();
            int textOffset = 17;
            // Portrait frames 58, 59, 61, 62 and 63 are drawn at x 10 and put the text at x 30;
            // with any other value the text starts at x 13.
            if (dialogPortrait == 58) {
                slots[5].drawFrame(BaseCanvas.graphics, 58, 10, DialogBox.top, 0, 0, 0);
                textOffset = 0;
            } else if (dialogPortrait == 59) {
                slots[5].drawFrame(BaseCanvas.graphics, 59, 10, DialogBox.top, 0, 0, 0);
                textOffset = 0;
            } else if (dialogPortrait == 63) {
                slots[5].drawFrame(BaseCanvas.graphics, 63, 10, DialogBox.top, 0, 0, 0);
                textOffset = 0;
            } else if (dialogPortrait == 61) {
                slots[5].drawFrame(BaseCanvas.graphics, 61, 10, DialogBox.top, 0, 0, 0);
                textOffset = 0;
            } else if (dialogPortrait == 62) {
                slots[5].drawFrame(BaseCanvas.graphics, 62, 10, DialogBox.top, 0, 0, 0);
                textOffset = 0;
            }
            // The message is drawn only when dialogSpeed is 0.
            if (dialogSpeed == 0) {
                int top = DialogBox.top;
                slots[3].setPalette(0);
                slots[3].drawLines(BaseCanvas.graphics, dialogMessage, dialogLines, 30 - textOffset, top,
                        dialogFirstLine, dialogLineSpace, 20, -1);
            }
        }
        // Mode 2 resets the combo every frame, so no combo counter can show in that mode.
        if (playMode == 2) {
            GameObject.comboCount = 0;
            GameObject.comboTimer = 0;
        }
        // The combo shows from 3 hits. Rank is 0 for 3 to 6 hits, 1 for 7 and 8, 2 for 9 and 10, 3
        // for 11 and 12, and 4 for 13 or more; it selects text 125 + rank.
        if (GameObject.comboTimer > 0 && GameObject.comboCount > 2) {
            int count = GameObject.comboCount;
            int rank = count > 12 ? 4 : count > 10 ? 3 : count > 8 ? 2 : count > 6 ? 1 : 0;
            BaseCanvas.getText(rank + 125);
            // measureText leaves the width in Sprite.lastWidth, which right-aligns the label 10 px
            // from the screen edge.
            slots[3].measureText(BaseCanvas.getText(388), null);
            int labelX = 128 - (Sprite.lastWidth + 10);
            // Digits are drawn as sprite frames numbered digit + 2 to the left of the label;
            // counts of 10 or more use a tens frame and a ones frame.
            if (count >= 10) {
                int tens = count / 10;
                int ones = count % 10;
                slots[3].drawFrame(BaseCanvas.graphics, tens + 2, labelX - 10 - 4, 115, 0, 0, 0);
                slots[3].drawFrame(BaseCanvas.graphics, ones + 2, labelX - 5 - 4, 115, 0, 0, 0);
                drawText(3, 0, BaseCanvas.getText(388), labelX, 110, 6);
            } else {
                slots[3].drawFrame(BaseCanvas.graphics, 2 + count, labelX - 5 - 4, 115, 0, 0, 0);
                drawText(3, 0, BaseCanvas.getText(388), labelX, 110, 6);
            }
            drawText(3, 0, BaseCanvas.getText(rank + 125), 118, 120, 10);
        }
        // By operator precedence this reads (popupActive && popupRequest == -1) || popupTimer > 0.
        if (popupActive && popupRequest == -1 || popupTimer > 0) {
            if (playMode != 6) {
                // The popup timer counts down by frameTime and is clamped at 0; play mode 6
                // cancels the popup outright.
                if ((popupTimer -= BaseCanvas.frameTime) < 0) {
                    popupTimer = 0;
                }
                Cursor popup = popupCursor;
                popup.x = popupCentered ? Layout2.CENTER_X : 20;
                popup.y = 35;
                popupCursor.draw();
            } else {
                popupTimer = 0;
                popupActive = false;
            }
        }
        drawEffects();
        Graphics g = BaseCanvas.graphics;
        // Room effects are skipped in level 7. Effect 0 is cleared at once, effect 1 blacks out
        // the whole screen every frame, and effects 5 and 6 count roomEffectTimer down one per
        // frame, clearing when it reaches zero.
        if (currentLevel != 7) {
            switch (roomEffect) {
                case 0:
                    roomEffect = -1;
                    break;
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, 128, 160);
                    break;
                case 5:
                case 6:
                    if (--roomEffectTimer == 0) {
                        roomEffect = -1;
                    }
                    new StringBuffer().append("ROOM_SPECIALEFFECT_DRAW = ").append(roomEffect);
                    break;
                default:
                    break;
            }
        }
        // The foreground is drawn last, so it covers every hud element drawn above.
        drawForeground(BaseCanvas.graphics);
    }

    /** Switches the play mode, remembering the previous one unless the new mode is 3. */
    static void setPlayMode(int mode) {
        // The previous mode is stored only on a real change to a mode other than 3. Switching to
        // 3, or re-setting the same mode, keeps the earlier value in previousPlayMode.
        if (mode != 3 && playMode != mode) {
            previousPlayMode = playMode;
        }
        switch (mode) {
            case 2:
                // Mode 2 needs a non-null cameraFocus, because an animation is set on it here.
                cameraFocus.setAnimation(22, -1);
                break;
            default:
                break;
        }
        playMode = mode;
    }

    /**
     * Copies the wrapped lines of a text into a page table: empty lines are dropped, and a blank
     * line ("\n\n") pads the rest of the current page so that the next paragraph starts a new page.
     */
    private static void paginateLines(String text, short[] lines, short[] pages, int linesPerPage) {
        // The input table holds a count at index 0 and then two values per line. length starts at
        // that count, drops by one for each removed blank line, and grows by one for each padding
        // entry.
        int length = lines[0];
        short lineStart = 0;
        int count = 0;
        for (int line = 0; line < lines[0]; line++) {
            // A second value of 0 marks an empty line. lineStart holds the first value of the
            // preceding input entry, or 0 before the first entry.
            if (lines[line * 2 + 2] == 0) {
                if (text.charAt(lineStart) == '\n' && text.charAt(lineStart + 1) == '\n') {
                    // The previous output entry's first value is advanced by 2 to step past the
                    // two newlines. This needs at least one line to have been copied already,
                    // since count - 1 is used as an index.
                    pages[2 * (count - 1) + 1] += 2;
                    length--;
                    // Empty entries are added until count is a multiple of linesPerPage. For
                    // example, linesPerPage 4 and count 6 add two entries, giving 8; when count is
                    // already a multiple, nothing is added.
                    while (count % linesPerPage != 0) {
                        pages[count * 2 + 1] = (short) (lineStart + 2);
                        pages[count * 2 + 2] = 0;
                        count++;
                        length++;
                    }
                }
            } else {
                // Non-empty lines are copied unchanged, which compacts the table over any removed
                // blank lines.
                pages[count * 2 + 1] = lines[line * 2 + 1];
                pages[count * 2 + 2] = lines[line * 2 + 2];
                count++;
            }
            lineStart = lines[line * 2 + 1];
        }
        // The final entry count goes in slot 0. pages must hold 1 + 2 * count shorts, padding
        // included.
        pages[0] = (short) length;
    }
}
