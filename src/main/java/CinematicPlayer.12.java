/*
 * Runs four screen handlers that share one event protocol: event 0 sets up the screen, event 1
 * reads at most one key from GameCanvas.pollKey and updates the selection or leaves, and event 2
 * paints. All state is static and shared across them. needsRedraw asks for a repaint, fadeIn asks
 * for a single dimming overlay, and focusX/focusY are set just before setLevelIndex is called to
 * leave. The upgrade handler moves points between a free pool and three stats, and it checkpoints
 * them in the saved* fields so refunds cannot go below the last save. The options handler filters
 * its menu through unlockedMask, the level handler pages through ten tips, and the results handler
 * rates a run with five stars against rankThresholds.
 */
import javax.microedition.lcdui.Image;

public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {
    public static int   focusX;
    public static int   focusY;
    /**
     * Eleven slots; only index 7 is written here, where it receives the first unlocked options
     * entry.
     */
    private static int[]  choiceSlots = new int[11];
    private static int    cursorIndex;
    private static int    currentIndex;
    private static int    gold;
    private static int    visibleRows;
    private static int    lives;
    /**
     * currentAction is compared against entries of this table to choose panel frames, texts and
     * the scoring mode.
     */
    public static final int[] stateIds           = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};

    private static int[] bonusIndexes;
    private static int[]  cellTimers;
    private static int[]  bonusIds;
    public static final int[] animFrames;
    private static int[] descriptionKeys;
    private static int[]  effectIdsB;
    private static boolean     suppressContent;
    private static boolean     commandPending;
    private static String signLabel;
    private static int[]  buttonTable;

    private static boolean     finished;
    private static byte[]      cinematicBytes;
    private static int firstStatAchievement;
    private static int secondStatAchievement;
    private static int thirdStatAchievement;
    private static int tipPage;
    private static boolean     dialogOpen;
    private static boolean     useBackdrop;
    public static boolean     altPanelFrame;
    private static String infoText;
    private static boolean     blinkVisible;
    private static boolean     blinkPending;
    private static int blinkTimer2;
    private static int comicCount;
    private static Image[]     backgroundImages;
    public static Sprite[]   sprites;
    private static TileLayer gameMenu;
    public static TileLayer detailPanel;
    public static int score2;
    public static int bestTime;
    public static int freePoints;
    public static int firstStatPoints;
    public static int secondStatPoints;
    public static int armorPoints;
    /**
     * Selected stat row, always 0, 1 or 2 (first stat, second stat, armor), because every change
     * is taken modulo 3.
     */
    private static int    activeStat;
    private static boolean     fadeIn;
    /**
     * Bit i set means options entry animFrames[i] stays in the menu; cleared bits are removed when
     * the options screen opens.
     */
    public static int   unlockedMask;
    /**
     * Bit n is tested before unlockAchievement(n, ...) is called, so an achievement that is
     * already unlocked is not requested again.
     */
    private static int achievementMask;
    /**
     * Point values as of the last save. They act as the floor for refunds, so a player can only
     * take back points spent since the last checkpoint.
     */
    private static int savedFreePoints;
    private static int savedFirstStatPoints;
    private static int savedSecondStatPoints;
    private static int savedArmorPoints;
    private static boolean     needsRedraw;
    public static int currentAction;
    public static Actor       player;
    private static TileLayer hintPanel;
    /**
     * Row 0 holds the minimum score for each of the five stars. Row 1 holds the maximum time in
     * whole seconds for each star.
     */
    private static int[][] rankThresholds;

    /**
     * Stat upgrade screen. Event 0 opens it, event 3 closes the dialog, event 1 handles input, and
     * event 2 paints either the full stat dialog or, while the dialog is closed, a blinking
     * prompt.
     */
    private void handleUpgradeScreen(final int event) {
        if (event == 0) {
            setMessage(-1, 1, true);
            fadeIn       = true;
            needsRedraw  = true;
            blinkTimer2   = 0;
            blinkVisible = true;
        }
        // Closing the dialog makes event 1 ignore everything except the three confirm keys, and it
        // makes event 2 draw the closed-state blink prompt.
        if (event == 3) {
            dialogOpen = false;
        }
        if (event == 1) {
            final int k = GameCanvas.pollKey();
            // Any of these three keys leaves the screen, works whether or not the dialog is open,
            // and commits the current values as the new saved baseline before saving.
            if (k == 18 || k == 5 || k == 11) {
                // One-shot flag: it is cleared here, so only the next confirm goes to level index
                // 22 with focusY 14; later confirms go to index 4.
                if (Actor.redirectAfterUpgrade) {
                    Actor.redirectAfterUpgrade   = false;
                    focusY = 14;
                    focusX = 3;
                    setLevelIndex(22);
                } else {
                    focusX = 3;
                    setLevelIndex(4);
                }
                savedFreePoints = freePoints;
                savedFirstStatPoints = firstStatPoints;
                savedSecondStatPoints = secondStatPoints;
                savedArmorPoints = armorPoints;
                saveGameData();
            } else {
                // This early return also skips updateSlots, so slot animation does not advance
                // while the dialog is closed.
                if (!dialogOpen) {
                    return;
                }
                if (k == 8 || k == 1) {
                    // Adding 2 modulo 3 steps back one row without going negative: 0 becomes 2, 2
                    // becomes 1, 1 becomes 0.
                    activeStat = (activeStat + 2) % 3;
                    needsRedraw = true;
                } else if (k == 14 || k == 2) {
                    activeStat = (activeStat + 1) % 3;
                    needsRedraw = true;
                } else if (GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(3)) {
                    // give a point back from the selected stat, never below the saved value
                    switch (activeStat) {
                        case 0:
                            // Example: with savedFirstStatPoints 40 and firstStatPoints 42, two
                            // refunds go through and the third is refused, so points saved earlier
                            // never return to the pool.
                            if (firstStatPoints > 0 && firstStatPoints > savedFirstStatPoints) {
                                firstStatPoints--;
                                freePoints++;
                            }
                            break;
                        case 1:
                            if (secondStatPoints > 0 && secondStatPoints > savedSecondStatPoints) {
                                secondStatPoints--;
                                freePoints++;
                            }
                            break;
                        case 2:
                            if (armorPoints > 0 && armorPoints > savedArmorPoints) {
                                armorPoints--;
                                freePoints++;
                            }
                            break;
                    }
                    needsRedraw = true;
                } else if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
                    // spend a free point on the selected stat; reaching the cap unlocks its achievement and saves
                    if (freePoints > 0) {
                        switch (activeStat) {
                            case 0:
                                // 300 is the cap for each stat; a free point is only spent while
                                // the stat is below it.
                                if (firstStatPoints < 300) {
                                    firstStatPoints++;
                                    freePoints--;
                                    // Reaching exactly 300 checkpoints all four values at once,
                                    // which raises the refund floor to 300 so the capped stat can
                                    // no longer be lowered.
                                    if (firstStatPoints == 300) {
                                        if ((achievementMask & (1 << firstStatAchievement)) == 0) {
                                            unlockAchievement(firstStatAchievement, firstStatAchievement, findFreeSlot());
                                        }
                                        savedFreePoints = freePoints;
                                        savedFirstStatPoints = firstStatPoints;
                                        savedSecondStatPoints = secondStatPoints;
                                        savedArmorPoints = armorPoints;
                                        saveGameData();
                                    }
                                }
                                break;
                            case 1:
                                if (secondStatPoints < 300) {
                                    secondStatPoints++;
                                    freePoints--;
                                    if (secondStatPoints == 300) {
                                        if ((achievementMask & (1 << secondStatAchievement)) == 0) {
                                            unlockAchievement(secondStatAchievement, secondStatAchievement, findFreeSlot());
                                        }
                                        savedFreePoints = freePoints;
                                        savedFirstStatPoints = firstStatPoints;
                                        savedSecondStatPoints = secondStatPoints;
                                        savedArmorPoints = armorPoints;
                                        saveGameData();
                                    }
                                }
                                break;
                            case 2:
                                if (armorPoints < 300) {
                                    armorPoints++;
                                    freePoints--;
                                    if (armorPoints == 300) {
                                        if ((achievementMask & (1 << thirdStatAchievement)) == 0) {
                                            unlockAchievement(thirdStatAchievement, thirdStatAchievement, findFreeSlot());
                                        }
                                        savedFreePoints = freePoints;
                                        savedFirstStatPoints = firstStatPoints;
                                        savedSecondStatPoints = secondStatPoints;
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
                fadeIn = true;
            }
            // The dimming overlay is drawn once per request and then the flag is cleared, so it
            // does not stack darker on every frame.
            if (fadeIn) {
                fillPattern(0x50000000);
                fillTiledRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                fadeIn = false;
            }
            // This is set first and then cleared by whichever branch below finishes the paint;
            // drawSlots can set it again while slots animate.
            needsRedraw = true;
            if (true) {
                if (dialogOpen) {
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    GameCanvas.graphics.setColor(0x0);
                    GameCanvas.fillRect(0, GameCanvas.screenHeight - 30, GameCanvas.screenWidth, 30);
                    sprites[5].paintFrame(GameCanvas.graphics, 122, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0, 0);
                }
                // Text 300 is the default; useThirdMessage takes precedence over useSecondMessage
                // when both are set.
                String infoLabel = GameCanvas.getText(300);
                if (Actor.useThirdMessage) {
                    infoLabel = GameCanvas.getText(302);
                } else if (Actor.useSecondMessage) {
                    infoLabel = GameCanvas.getText(301);
                }
                if (dialogOpen) {
                    sprites[6].paintFrame(GameCanvas.graphics, 0, LayoutConstants.upgradePanelX + 5, LayoutConstants.upgradePanelY - 10, 0, 0, 0);
                    // For the four listed states, panel frame 1 is used with text 398. For
                    // stateIds[10], text 398 is shown but the panel keeps its current frame. All
                    // other states show infoLabel with frame 3 or 0, chosen by altPanelFrame.
                    if (currentAction != stateIds[5] && currentAction != stateIds[8] && currentAction != stateIds[3] && currentAction != stateIds[7]) {
                        if (currentAction != stateIds[10]) {
                            final int panelFrame;
                            if (altPanelFrame) {
                                panelFrame = 3;
                            } else {
                                panelFrame = 0;
                            }
                            detailPanel.tileSet.setFrame(panelFrame);
                            drawLabel(2, 0, infoLabel, GameCanvas.screenWidth >> 1, HudLayout2.titleY + 10 - 2, 17);
                            needsRedraw = false;
                        } else if (currentAction == stateIds[10]) {
                            drawLabel(2, 0, GameCanvas.getText(398), GameCanvas.screenWidth >> 1, HudLayout2.titleY + 10, 17);
                            needsRedraw = false;
                        }
                    } else {
                        detailPanel.tileSet.setFrame(1);
                        drawLabel(2, 0, GameCanvas.getText(398), GameCanvas.screenWidth >> 1, HudLayout2.titleY + 10, 17);
                        needsRedraw = false;
                    }
                    detailPanel.update(GameCanvas.frameTime);
                    detailPanel.offsetX = LayoutConstants.upgradePanelX + 5;
                    detailPanel.offsetY = LayoutConstants.upgradePanelY - 10;
                    detailPanel.paint();
                    // Any exception from the label drawing is swallowed, so the gauges, free-point
                    // count and cursor below are still painted.
                    try {
                        drawLabel(1, 0, GameCanvas.getText(52), 98, 50, 6);
                        drawLabel(1, 0, "" + clampToLevel(firstStatPoints), 173, 50, 10);
                        drawLabel(1, 0, GameCanvas.getText(53), 98, 71, 6);
                        drawLabel(1, 0, "" + clampToLevel(secondStatPoints), 173, 71, 10);
                        drawLabel(1, 0, GameCanvas.getText(54), 98, 91, 6);
                        drawLabel(1, 0, "" + clampToLevel(armorPoints), 173, 91, 10);
                    } catch (final Exception ex) {}
                    // Fill width is 53 * points / 100 in integer math; for example, 50 points
                    // gives 2650 / 100 = 26 pixels.
                    drawGauge(98, 55, 53, 53 * firstStatPoints / 100, true);
                    drawGauge(98, 76, 53, 53 * secondStatPoints / 100, true);
                    drawGauge(98, 96, 53, 53 * armorPoints / 100, true);
                    // Subtracting negatives makes this screenWidth - 98; for example, a width of
                    // 240 gives x = 142 for the coin icon and the free-point count.
                    final int x = GameCanvas.screenWidth - 123 - -5 - -20;
                    sprites[11].paintFrame(GameCanvas.graphics, 14, x, 63, 33, 0, 0);
                    sprites[1].drawText(GameCanvas.graphics, freePoints + "", x, 73, 17, true);

                    // Each stat row has its own tip text, ids 348 to 350, wrapped to statTipWidth.
                    final int upgradeLabelId = 348 + activeStat;
                    final String tip = sprites[1].wrapText(GameCanvas.getText(upgradeLabelId), HudLayout2.statTipWidth);
                    sprites[1].drawTextBlock(GameCanvas.graphics, tip, GameCanvas.screenWidth >> 1, 169, 3);
                    // blinking cursor next to the selected stat row
                    final int rowY = 57 + 22 * activeStat;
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
                    drawLabel(2, 0, infoLabel, GameCanvas.screenWidth >> 1, HudLayout2.titleY + 10 - 2, 17);
                    needsRedraw = false;
                }
            }
            // While the dialog is open, texts 24 and 29 flash on the clock's 256 ms bit.
            if ((System.currentTimeMillis() & 256L) != 0L && dialogOpen) {
                drawLabel(3, 0, GameCanvas.getText(24), GameCanvas.screenWidth >> 1, 110, 3);
                drawLabel(3, 0, GameCanvas.getText(29), GameCanvas.screenWidth >> 1, 126, 3);
            }
            // With the dialog closed, visibility toggles every 500 ms. A visible phase draws the
            // prompt once, and it stays on screen because nothing clears it; a hidden phase sets
            // blinkPending so the next paint redraws the frame without it.
            if (!dialogOpen && blinkTimer2 <= 0) {
                blinkVisible = !blinkVisible;
                blinkTimer2   = 500;
                if (blinkVisible) {
                    drawLabel(2, 0, GameCanvas.getText(24), GameCanvas.screenWidth >> 1, HudLayout2.promptY - 5, 3);
                    drawLabel(2, 0, GameCanvas.getText(29), GameCanvas.screenWidth >> 1, HudLayout2.promptY + 14, 3);
                } else {
                    blinkPending = true;
                }
            } else {
                // Counts down by the frame duration; for example, at 50 ms frames the toggle fires
                // every 10 frames.
                blinkTimer2 -= GameCanvas.frameTime;
            }
        }
    }

    /**
     * Options screen: lists unlocked entries with a description of the selected entry and a
     * completion bar; key 19 starts the exit animation.
     */
    private void handleOptionsScreen(final int event) {
        if (event == 0) {
            drawMenuWithMode(7, animFrames, 4, 5);
            // locked entries are removed; the first unlocked one becomes the selection
            int fi = 1;
            for (int i = 0; i < animFrames.length; ++i) {
                // Shift precedes the bitwise AND, so this tests bit i of unlockedMask.
                if ((unlockedMask & 1 << i) == 0x0) {
                    removeMenuItem(animFrames[i], false);
                }
                else if (fi != 0) {
                    fi = 0;
                    currentIndex = i;
                    choiceSlots[7]     = currentIndex;
                    // Sets gold so that the selection falls on the last visible row; for example,
                    // visibleRows 4 and currentIndex 6 give gold 3.
                    if (currentIndex > visibleRows - 1) {
                        gold         = currentIndex - (visibleRows - 1);
                    }
                }
            }
            countComics();
            setMessage(2, -1, false);
            needsRedraw = true;
        }
        if (event == 1) {
            updateMenu();
            final int k2 = GameCanvas.pollKey();
            // Key 19 only plays sound 13, sets lives to 4 and focusY to 23, and starts gameMenu
            // animation 29; no level index is set in this handler.
            if (k2 == 19) {
                playSoundEffect(13, false);
                lives = 4;
                focusY = 23;
                gameMenu.setAnimation(29, 1);
            }
            tickMenu(true);
        }
        if (event == 2) {
            // Painting happens only on request or when a repaint is forced, so a static menu costs
            // nothing per frame.
            if (needsRedraw || GameCanvas.forceRepaint) {
                GameCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                fillPattern(0x90000000);
                fillTiledRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (!suppressContent) {
                    setMenuPosition(GameCanvas.screenWidth >> 1, LayoutConstants.optionsMenuY);
                    sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(47), GameCanvas.screenWidth >> 1, HudLayout2.titleY + 10 - 6, 3, true);
                    drawMenuList(GameCanvas.graphics, 0, 73, 3);
                    sprites[1].setTextMode(0);

                    // The description shown is the one for the highlighted entry, wrapped to 135
                    // pixels.
                    final String stat = sprites[1].wrapText(GameCanvas.getText(descriptionKeys[currentIndex]), 135);

                    sprites[1].drawTextBlock(GameCanvas.graphics, stat, (GameCanvas.screenWidth >> 1), 150, 3);

                    // completion bar out of 28 entries
                    drawGauge(LayoutConstants.progressBarX, 201, 74, comicCount * 3, true);
                    // Integer percentage: 14 entries give 1400 / 28 = 50%, and 27 entries give
                    // 96%.
                    sprites[1].drawText(GameCanvas.graphics, 100 * comicCount / 28 + "%", LayoutConstants.progressTextX, 206, 6, true);
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                needsRedraw = false;
            }
        }
    }

    /**
     * Tips screen: browses ten pages with left and right keys; key 19 starts the exit animation,
     * and its destination depends on useBackdrop.
     */
    private void handleLevelScreen(final int event) {
        if (event == 0) {
            // Starts the hint panel's animation 44, centred, for use once the menu animation
            // reaches its content frames.
            cursorIndex = 0;
            setMessage(2, -1, false);
            needsRedraw = true;
            tipPage    = 0;
            hintPanel.setAnimation(44, -1);
            hintPanel.offsetX = GameCanvas.screenWidth >> 1;
            hintPanel.offsetY = 65;
        }
        if (event == 1) {
            updateMenu();
            final int k2 = GameCanvas.pollKey();
            // The three confirm keys are deliberately ignored here; only key 19 and the paging
            // keys act.
            if (k2 != 18 && k2 != 5 && k2 != 11) {
                if (k2 == 19) {
                    if (useBackdrop) {
                        focusY = 6;
                    } else {
                        focusY = 10;
                    }
                    lives = 4;
                    playSoundEffect(13, false);
                    gameMenu.setAnimation(10, 1);
                } else if (k2 == 3 || k2 == 10) {
                    needsRedraw = true;
                    // Adding 9 modulo 10 steps back one page with wrap-around: page 0 goes to page
                    // 9.
                    tipPage    = (tipPage + 9) % 10;
                    playSoundEffect(7, false);
                } else if (k2 == 4 || k2 == 12) {
                    needsRedraw = true;
                    tipPage    = (tipPage + 1) % 10;
                    playSoundEffect(7, false);
                }
            }
            tickMenu(true);
        }
        if (event == 2) {
            if (needsRedraw || GameCanvas.forceRepaint) {
                // With useBackdrop, the background image is dimmed with the pattern; without it,
                // the screen is cleared to black.
                if (useBackdrop) {
                    GameCanvas.graphics.drawImage(backgroundImages[0], 0, 0, 0);
                    fillPattern(0x90000000);
                    fillTiledRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                if (!suppressContent) {
                    setMenuPosition(GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                    // Page content only appears once gameMenu has reached tile 9, or tile 8 past
                    // its first frame, so text is not drawn over the opening animation.
                    if (gameMenu.tileIndex == 9 || (gameMenu.tileIndex == 8 && gameMenu.frameIndex > 0)) {
                        sprites[2].drawText(GameCanvas.graphics, GameCanvas.getText(39), GameCanvas.screenWidth >> 1, HudLayout2.titleY + 10 + 35, 3, true);

                        // each page has a title text followed by its description text
                        sprites[1].drawTextBlock(GameCanvas.graphics, GameCanvas.getText(355 + (tipPage << 1)), (GameCanvas.screenWidth >> 1) + 3, 70, 3);
                        sprites[1].setTextMode(0);

                        final String s = sprites[1].wrapText(GameCanvas.getText(356 + (tipPage << 1)), LayoutConstants.tipWrapWidth);
                        sprites[1].drawTextBlock(GameCanvas.graphics, s, LayoutConstants.tipTextX, 97, 17);
                        // Pages 6 to 9 add icons from sprite set 11 below the title; pages 0 to 5
                        // show text only.
                        switch (tipPage) {
                            case 6: {
                                sprites[11].paintFrame(GameCanvas.graphics, 14, GameCanvas.screenWidth >> 1, 86, 17, 0, 0);
                                break;
                            }
                            case 7: {
                                sprites[11].paintFrame(GameCanvas.graphics, 25, (GameCanvas.screenWidth >> 1) - 20, 86, 17, 0, 0);
                                sprites[11].paintFrame(GameCanvas.graphics, 0, GameCanvas.screenWidth >> 1, 86, 17, 0, 0);
                                sprites[11].paintFrame(GameCanvas.graphics, 10, (GameCanvas.screenWidth >> 1) + 23, 86, 17, 0, 0);
                                break;
                            }
                            case 8: {
                                sprites[11].paintFrame(GameCanvas.graphics, 6, GameCanvas.screenWidth >> 1, 86, 17, 0, 0);
                                break;
                            }
                            case 9: {
                                sprites[11].paintFrame(GameCanvas.graphics, 22, GameCanvas.screenWidth >> 1, 86, 17, 0, 0);
                                break;
                            }
                        }
                        // Page counter, shown as 1/10 through 10/10.
                        sprites[1].drawText(GameCanvas.graphics, (tipPage + 1) + "/" + 10, 229, 182, 40, true);
                        hintPanel.offsetX = 162;
                        hintPanel.offsetY = 52;
                        hintPanel.update(GameCanvas.frameTime);
                        hintPanel.paint();
                    }
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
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
            setMessage(31, 9, false);
            needsRedraw = true;
            clearSlots();
            fadeIn = true;
        }
        if (event == 1) {
            final int k2 = GameCanvas.pollKey();
            // Key 18 returns with focusX 3. Key 19 also goes to level index 4, but with focusX 2
            // and focusY 6.
            if (k2 == 18) {
                focusX = 3;
                setLevelIndex(4);
            } else if (k2 == 19) {
                focusX = 2;
                focusY = 6;
                setLevelIndex(4);
            }
        }
        if (event == 2) {
            if (fadeIn) {
                fillPattern(0x50000000);
                fillTiledRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                fadeIn = false;
            }
            needsRedraw = true;
            if (true) {
                GameCanvas.graphics.setColor(0x0);
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                needsRedraw = false;
                final String heading;
                // stateIds[16] selects score mode, using lastScore and text 332; every other state
                // uses time mode, with lastTimeMs and text 331.
                if (currentAction == stateIds[16]) {
                    heading = GameCanvas.getText(332);
                } else {
                    heading = GameCanvas.getText(331);
                }
                sprites[5].paintFrame(GameCanvas.graphics, 5, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 0, 0, 0);
                drawLabel(2, 0, heading, HudLayout2.resultTitleX, 95, 17);
                final int y = HudLayout2.rankRowX - 50;
                int starCount = 0;
                int rankValue;
                if (currentAction == stateIds[16]) {
                    rankValue = Actor.lastScore;
                } else {
                    rankValue = Actor.lastTimeMs;
                }
                // five rank stars: score mode needs the threshold, time mode must stay under it in seconds
                for (int i = 0; i < 5; ++i) {
                    int rankSprite;
                    // In score mode, a star is lost for each threshold above the score. For
                    // example, with a score of 1200, only thresholds of at most 1200 award stars.
                    if (currentAction == stateIds[16] && rankValue < rankThresholds[0][i]) {
                        rankSprite = 31;
                    } else if ((currentAction == stateIds[15] && rankValue / 1000 > rankThresholds[1][i]) || (currentAction != stateIds[16] && player.health <= 0)) {
                        rankSprite = 31;
                    } else {
                        ++starCount;
                        rankSprite = 6;
                    }
                    // Stars are 25 pixels apart starting at rankRowX - 50; sprite 6 is an earned
                    // star and sprite 31 is a missing one.
                    sprites[11].paintFrame(GameCanvas.graphics, rankSprite, y + i * 25, 115, 33, 0, 0);
                }
                if (currentAction == stateIds[16]) {
                    infoText = score2 + "";
                    sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(335) + " " + infoText, HudLayout2.resultTextX, 120, 20, true);
                    sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(336) + " " + rankValue, HudLayout2.resultTextX, 133, 20, true);
                } else {
                    // Minutes and seconds are formatted with a zero pad; for example, 95000 ms
                    // becomes 95 s, shown as 1:35, and 65000 ms is shown as 1:05.
                    final int currentSecs = rankValue / 1000;
                    final int cs = currentSecs % 60;
                    final int cm = currentSecs / 60;
                    String timeStr = cm + ":";
                    if (cs < 10) {
                        timeStr = timeStr + "0" + cs;
                    } else {
                        timeStr += cs;
                    }
                    // bestTime is formatted the same way into infoText and shown as the reference
                    // line above the current time.
                    final int secs = bestTime / 1000;
                    final int s = secs % 60;
                    final int m = secs / 60;
                    infoText = m + ":";
                    if (s < 10) {
                        infoText = infoText + "0" + s;
                    } else {
                        infoText += s;
                    }
                    // When the player has no health left, text 339 replaces both time lines.
                    if (player.health <= 0) {
                        sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(339), GameCanvas.screenWidth >> 1, 133, 17, true);
                    } else {
                        sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(337) + " " + infoText, HudLayout2.resultTextX, 120, 20, true);
                        sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(338) + " " + timeStr, HudLayout2.resultTextX, 133, 20, true);
                    }
                }
                // The star count, 0 to 5, selects rating text 342 to 347; the rating is hidden
                // only for a time-mode run that ended with no health.
                if (player.health > 0 || currentAction == stateIds[16]) {
                    sprites[1].drawText(GameCanvas.graphics, GameCanvas.getText(starCount + 342), GameCanvas.screenWidth >> 1, 146, 17, true);
                }
                // Keeps repainting while the slot animation reports that it is still running.
                final boolean animating2 = drawSlots(GameCanvas.graphics);
                if (animating2) {
                    needsRedraw = true;
                }
            }
        }
    }

}
