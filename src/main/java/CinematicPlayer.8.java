/**
 * Stats panel, target markers, unit labels and gauge bars.
 */
public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {

    /**
     * Read only by drawGauge: when it equals 0x13, a low-tier gauge draws its fill before its dark
     * backing, and draws that backing even when the bar is 8 pixels wide or less.
     */
    public static int curState;
    /**
     * Its parity picks the target marker frame in drawTargetMarkers, so each change of the value
     * swaps the markers between frames 67 and 68.
     */
    public static int blinkTimer;
    private static boolean gamePaused;
    private static boolean pendingFlag;
    private static boolean animating = false;

    /**
     * drawStatsPanel compares currentAction against entries by index (2, 9, 10, 11, 13), so
     * reordering this array changes which panel frame each action gets.
     */
    public static final int[] stateIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};

    private static int[] bonusIndexes;

    /**
     * Its length limits how many low bits of coIndex drawStatsPanel tests for icons.
     */
    public static final int[] animFrames;

    private static boolean flagB;
    public static boolean flagCPublic;

    public static Sprite[] sprites;
    public static TileLayer detailPanel;

    public static int cgIndex;
    public static int chIndex;
    public static int ciIndex;
    public static int armorPoints;
    public static int coIndex;
    /**
     * Rebuilt on every drawTargetMarkers call, and left null when no actor passes the type and
     * stats test.
     */
    public static Actor nearestTarget;
    private static boolean flagW;
    public static int phase;
    public static int ctIndex;

    public static int currentAction;

    public static Actor camera;
    public static Actor player;

    // Resets the camera value, the message and the player state
    private static void resetPendingFlag() {
        camera.setValue(23, -1);
        setMessage(-2, -1, false);
        player.setMode(0);
        setState(0);
        player.ready = false;
        player.enabled = false;
    }

    // Sets a value on the actor with the given id, if it exists
    static void applyToUnit(int actorId, int key, int value, int extra) {
        Actor found;
        if ((found = Actor.findActor(actorId)) != null) {
            found.setValue(key, value);
        }
    }

    /**
     * Draws the strip backing and border, then one marker per type 0x18 actor whose stats[1] is 3,
     * remembering the nearest one, and finally the player's marker.
     */
    private static void drawTargetMarkers() {
        screen.setColor(0);
        fillBar(5, height - 35 + 20, HudLayout.hudTop, 6);

        screen.setColor(0x55B4D3);
        drawRect(5, height - 35 + 20, HudLayout.hudTop, 4);

        // Scale map coordinates to the HUD bar width
        int shift;
        // scale is layerState[1][2] shifted left by 12; with that entry at 10, scale is 40960, and
        // with hudTop 200 a mapX of 20480 maps to x 100.
        int scale = (shift = TileLayer.layerState[1][2] << 4) << 8;
        // The player's marker is kept at x 10 or more, so a mapX near zero never puts it on the
        // strip's left border.
        int markerX = 10 > player.mapX * HudLayout.hudTop / scale ? 10 : player.mapX * HudLayout.hudTop / scale;

        int bestDist = Integer.MAX_VALUE;
        nearestTarget = null;
        for (Actor a = Actor.actorLists[1]; a != null; a = a.next) {
            if (a.type != 0x18 || a.stats[1] != 3) {
                continue;
            }
            // Track nearest
            int dx = a.posX - player.posX;
            // The vertical gap is measured from the player's position raised by timerOffset,
            // matching the lift used when labels are drawn.
            int dy = a.posY - (player.posY - timerOffset(player.timerReset));
            int dist;
            // distance receives the squared length, and the strict less-than keeps the earlier
            // actor in the list when two are equally near.
            if ((dist = distance(dx * dx + dy * dy)) < bestDist) {
                nearestTarget = a;
                bestDist = dist;
            }
            int markY = a.mapX * HudLayout.hudTop / scale;
            sprites[5].draw(screen, 67 + blinkTimer % 2, markY, height - 35 + 20,
                    0, 0, 0);
        }
        // The player's marker is drawn after the loop so it sits above any target marker at the
        // same x.
        sprites[5].draw(screen, 66, markerX, height - 35 + 20,
                0, 0, 0);
    }

    private static void drawUnitLabels() {
        Actor a = Actor.actorLists[1];
        // With flagW set, every actor with an iconId of 0 or more gets its bubble each frame with
        // no timing; otherwise only actors with time left in bubbleTime are shown, and that time
        // counts down.
        if (flagW) {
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
                if (a.iconId >= 0) {
                    drawBubble(a.iconId, a.color, a.posX,
                            a.posY - offset - timerOffset(a.timerReset));
                }
                a = a.next;
            }
        } else {
            while (a != null) {
                // A bubble is still drawn in the frame its time runs out, because the check comes
                // before the decrement.
                if (a.bubbleTime > 0) {
                    a.bubbleTime -= frameDelta;
                    int offset = 80;
                    if (a.type == 0x1B || a.type == 0x12) {
                        offset = offset + 25;
                    }
                    if (a.type == 5) {
                        offset += 10;
                    }
                    drawBubble(a.iconId, a.color, a.posX,
                            a.posY - offset - timerOffset(a.timerReset));
                    // Only in phase 1 does expiry clear the icon and move to state ctIndex; in
                    // other phases iconId is kept.
                    if (phase == 1 && a.bubbleTime <= 0) {
                        a.iconId = -1;
                        setState(ctIndex);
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
    private static int clampToLevel(int value) {
        if (value > 300) {
            value = 300;
        }
        // Clamp (300) then divide to get bar fill level from raw value (100 per tier, 0-3)
        return value / 100;
    }

    private void drawStatsPanel() {
        drawMenuList(screen, 0, 185, 3);
        sprites[6].draw(screen, 0, panelX, panelY, 0, 0, 0);

        // Select the panel frame for the current action
        if (currentAction == stateIds[10]) {
            if (flagCPublic) {
                TileLayer li;
                (li = detailPanel).anim.setFrame(3);
            } else {
                TileLayer li;
                (li = detailPanel).anim.setFrame(2);
            }
        } else if (currentAction == stateIds[13] || currentAction == stateIds[2] || currentAction == stateIds[11]) {
            TileLayer li;
            (li = detailPanel).anim.setFrame(1);
        } else if (currentAction != stateIds[9]) {
            if (flagCPublic) {
                TileLayer li;
                (li = detailPanel).anim.setFrame(3);
            } else {
                TileLayer li;
                (li = detailPanel).anim.setFrame(0);
            }
        }
        // The animation is advanced before the offsets are placed, so the frame drawn is the one
        // after this update.
        detailPanel.update(frameDelta);
        TileLayer li3;
        (li3 = detailPanel).offsetX = panelX;
        li3.offsetY = panelY;
        detailPanel.draw();

        // Any exception from text lookup or label drawing skips the rest of the labels, but the
        // gauges and icons below are still drawn.
        try {
            drawLabel(1, 0, getText(0x34), 98, 58, 6);
            drawLabel(1, 0, "" + clampToLevel(chIndex), 173, 58, 10);
            drawLabel(1, 0, getText(0x35), 98, 79, 6);
            drawLabel(1, 0, "" + clampToLevel(ciIndex), 173, 79, 10);
            drawLabel(1, 0, getText(0x36), 98, 99, 6);
            drawLabel(1, 0, "" + clampToLevel(armorPoints), 173, 99, 10);
        } catch (Exception e) {
        }

        // Gauges: stat values scaled to a range of 53
        drawGauge(36 + 62, 11 + 52, 53, chIndex * 53 / 100, true);
        drawGauge(36 + 62, 11 + 73, 53, ciIndex * 53 / 100, true);
        drawGauge(36 + 62, 11 + 93, 53, armorPoints * 53 / 100, true);

        // Icon and its count near the right edge
        sprites[11].draw(screen, 14, GameCanvas.width - 123 + 5 + 20, 11 + 52, 33, 0, 0);
        // cgIndex is printed just below the icon at the same x.
        sprites[1].drawText(screen, cgIndex + "", GameCanvas.width - 123 + 5 + 20, 11 + 62, 17, true);

        // One icon for each bit set in coIndex
        for (int i = 0; i < animFrames.length; i++) {
            // Bit i selects frame 93 + i, and every selected icon is drawn at the same point in
            // the centre of the screen.
            if ((coIndex & 1 << i) != 0) {
                sprites[5].draw(screen, i + 93, width >> 1, (height >> 1) + 5, 0, 0, 0);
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
            screen.setColor(0x23FF2A);
            // The width passed here is barW minus 44, so a bar of 44 pixels or less passes zero or
            // a negative width.
            fillBar(offsetX, y + 1, barW - notchSize - notchCount, 6);
            barColor = 0x23FF2A;
        } else if (value > Math.min(0x64, max)) {
            // Level 1 (mid): yellow
            if (barW > cornerLen) {
                fillColorRect(x, y, barW, 8, 0x995700);
            }
            screen.setColor(0xFFCE23);
            fillBar(offsetX, y + 1, barW - notchSize - notchCount, 6);
            barColor = 0xFFCE23;
        } else {
            // Level 0 (low/empty): orange
            if (curState == 0x13) {
                screen.setColor(0xFF7B21);
                fillBar(offsetX, y + 1, barW - notchSize - notchCount, 6);
                fillColorRect(x, y, barW, 8, 0x991D00);
            } else {
                if (barW > cornerLen) {
                    fillColorRect(x, y, barW, 8, 0x991D00);
                }
                screen.setColor(0xFF7B21);
                fillBar(offsetX, y + 1, barW - notchSize - notchCount, 6);
            }
            barColor = 0xFF7B21;
        }
        int endX = x + (barW - notchSize - 1);
        fillRect(offsetX, y, fullW, 8);
        // This floor on endX applies only when the player is blinking and the gauge is drawn at x
        // 36 with y 11 or 19.
        if (player != null && player.blinkTimer > 0 && endX < 12 && x == 36
                && (y == 11 || y == (28 - 9))) {
            endX = 12;
        }
        if (Actor.enemyActor != null && Actor.enemyActor.blinkTimer > 0 && endX < -26
                && x == 10 && y == enemyRowY) {
            new StringBuffer().append("enemy gradientX = ").append(endX);
        }
        fillColorRect(offsetX, y + 1, barW - 2, 6, barColor);
        fillRect(0, 0, width, height);
    }

    // ---- Timer bars ----
    private static void drawTimerBars(int x, int y, int time) {
        int notchCount;
        notchCount = armorPoints / 100;
        // Bit 512 of the clock flips every 512 milliseconds, so full bars blink their border and
        // outline white at that rate.
        int pulseOn = ((System.currentTimeMillis() & 512L) != 0L ? 1 : 0);
        if (notchCount > 3) {
            notchCount = 3;
        }
        for (int i = 0; i < notchCount; i++) {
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
            fillRect(0, 0, width, height);
            int originX = x;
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
                screen.setColor(0xC9D2);
                fillBar(x + 1, 27, barW - 42 - 2, 4);
                int endX = x + (barW - 42 - 1);
                fillRect(originX + 1, 26, 40, 6);
                fillColorRect(endX, 27, 41, 4, barColor);
            } else {
                fillColorRect(x + 2, 27, barW - 2 - 1, 4, barColor);
            }
            // The second bar starts 40 pixels after the first, and each later bar starts 43 pixels
            // after the one before it.
            x = (i > 0) ? x + 40 + 3 : x + 40;
        }
        fillRect(0, 0, width, height);
    }
}
