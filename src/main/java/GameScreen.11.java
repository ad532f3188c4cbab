/*
 * Screen handlers for a menu-driven game canvas, each run method taking a phase number: 0 sets up
 * the screen, 1 reads a key and updates, 2 redraws, and 3 stores or resets per-screen state. The
 * handlers share static state: menuItems and selectedIndex hold the list and its cursor, dirty
 * marks when a redraw is needed, and nextState with transitionType names the next screen while the
 * cursor plays its exit animation. Some exits call setSelection directly, after setting
 * cinematicType. The stats screen keeps a saved copy of its values, so spent points can be
 * refunded only down to the last save, and it writes save data when the stats are confirmed or a
 * stat reaches 90. Blink timers count down by frameTime to flash prompts.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {

    /**
     * Chosen variant for the cinematic that setSelection(4) starts. It is set to 1 by the special
     * item entry, 2 by backing out of the confirm screen, and 3 when stats or the confirm screen
     * are accepted.
     */
    public static int cinematicType;
    /**
     * Target state for the next screen change, always set together with transitionType 4 and a
     * cursor exit animation, except on the special-entry and confirm paths.
     */
    public static int nextState;
    private static boolean paused = false;
    /**
     * Remembered list positions, indexed by screen slot: 9 for the item screen, 8 for the count
     * screen, and 0 cleared by the confirm screen.
     */
    private static int[] savedSelections = new int[11];
    /**
     * List entries whose low 28 bits are the item id; the higher bits are masked off before every
     * comparison.
     */
    private static int[] menuItems = new int[30];
    private static int selectedIndex;
    private static int menuMode;
    private static int transitionType;
    private static boolean active = true;
    /**
     * Maps a position to a level id; currentLevel is set from index 9 for the special entry and
     * compared with index 7 to pick the stats title.
     */
    public static final int[] LEVEL_ORDER = {0, 2, 1, 6, 3, 5, 4, 7, 8, 9, 10};
    private static int[] levelTable = {2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};
    private static int[] optionMenuItems;
    private static int[] extraMenuItems;
    private static int[] progressMenuItems;
    private static int[] progressDescriptions;
    private static int[] itemDescriptions;
    private static int[] itemMenuItems;
    private static boolean overlayVisible;
    private static boolean skipInput;
    private static int firstStatFlag;
    private static int secondStatFlag;
    private static int thirdStatFlag;
    /**
     * Bit position base in unlockFlags; bit flagOffset + 1 is checked for entry 332 and list slot
     * 4, alongside bit 1.
     */
    private static int flagOffset;
    /**
     * Number of low unlockFlags bits the count screen inspects; it is also the divisor of the
     * percentage shown there, so it must be nonzero before that screen draws.
     */
    private static int flagCount;
    /**
     * Pixel offset of the scrolling item description; it grows by 2 per redraw and is reset when
     * the selection moves.
     */
    private int descriptionScroll = 0;
    private int statsScroll = 0;
    private static boolean statsVisible;
    private static boolean blinkOn;
    private static boolean needsRedraw;
    /**
     * Countdown, in frameTime units, until the prompt blink toggles; reloaded with 500 on each
     * toggle.
     */
    private static int blinkTimer;
    private static boolean specialSelected;
    private static int unlockedCount;
    private static Image[] backgrounds;
    public static Sprite[] sprites;
    private static Cursor cursor;
    public static Cursor statsCursor;
    /**
     * Unspent points; every stat increase takes one and every refund returns one, so the total of
     * points plus the three stats stays constant while editing.
     */
    public static int freePoints;
    /**
     * The three stat values stay in the range 0 to 90 through the stats screen's input handling.
     */
    public static int firstStat;
    public static int secondStat;
    public static int thirdStat;
    private static int selectedStat;
    private static boolean freshFrame;
    private static int image;
    /**
     * Bitmask of unlocked rewards; bit n is set when reward n is available.
     */
    private static int unlockFlags;
    /**
     * Stat values at the last save; refunds cannot go below these, and they are refreshed whenever
     * writeSaveData is called from the stats screen.
     */
    private static int savedFreePoints;
    private static int savedFirstStat;
    private static int savedSecondStat;
    private static int savedThirdStat;
    private static boolean scrollExitPressed;
    private static boolean dirty;
    public static int currentLevel;
    public static byte[] saveData;

    private TextPanel screen = null;

    /**
     * Item list screen: entries 47, 331, 332 and 351 can be locked, which greys the request to -1,
     * and confirming an entry leads to state 14, 22 or 26, or to the cinematic for entry 334.
     */
    private void runItemScreen(int phase) {
        if (phase == 0) {
            setItemsAt(9, itemMenuItems, 5, 3);
            setBottomMessages(2, 0, false);
            image = 1;
            dirty = true;
        }

        if (phase == 3) {
            savedSelections[9] = selectedIndex;
        }

        if (phase == 1) {
            // A set skipInput swallows exactly one update frame, clearing itself without reading a
            // key.
            if (skipInput) {
                skipInput = false;
                image = 1;
            } else {
                updateMenu();
                // Availability only chooses the pending request (0 when usable, -1 when locked);
                // the confirm branch below re-checks the same conditions before acting.
                boolean available = true;
                // the low 28 bits of a menu entry hold its id
                if ((menuItems[selectedIndex] & 268435455) == 47) {
                    available = countComics() != 0;
                } else if ((menuItems[selectedIndex] & 268435455) == 331) {
                    available = (unlockFlags >> 1 & 1) != 0;
                } else if ((menuItems[selectedIndex] & 268435455) == 332) {
                    available = (unlockFlags >> flagOffset + 1 & 1) != 0;
                } else if ((menuItems[selectedIndex] & 268435455) == 351) {
                    boolean offsetUnlocked = (unlockFlags >> flagOffset + 1 & 1) != 0;
                    boolean firstUnlocked = (unlockFlags >> 1 & 1) != 0;
                    available = offsetUnlocked || firstUnlocked;
                }

                if (available) {
                    setBottomMessages(2, 0, false);
                } else {
                    setBottomMessages(2, -1, false);
                }

                int key;
                // Keys 18, 5 and 11 confirm the entry; key 19 backs out to state 7 with the exit
                // animation.
                if ((key = BaseCanvas.readKey()) != 18 && key != 5 && key != 11) {
                    if (key == 19) {
                        playSfx(11, false);
                        transitionType = 4;
                        nextState = 7;
                        cursor.setAnimation(23, 1);
                    }
                } else {
                    playSfx(11, false);
                    // Entry 334 skips the transition: it stops sound, sets the level to
                    // LEVEL_ORDER[9] and starts cinematic type 1 at once.
                    if ((menuItems[selectedIndex] & 268435455) == 334) {
                        specialSelected = true;
                        currentLevel = LEVEL_ORDER[9];
                        stopAllSound();
                        nextState = 15;
                        cinematicType = 1;
                        setSelection(4);
                    } else if ((menuItems[selectedIndex] & 268435455) == 46) {
                        transitionType = 4;
                        nextState = 14;
                        cursor.setAnimation(23, 1);
                    } else if ((menuItems[selectedIndex] & 268435455) == 47) {
                        // A locked entry 47 accepts the confirm sound but changes no state.
                        if (countComics() != 0) {
                            transitionType = 4;
                            nextState = 22;
                            cursor.setAnimation(23, 1);
                        }
                    } else if ((menuItems[selectedIndex] & 268435455) == 351) {
                        boolean offsetUnlocked = (unlockFlags >> flagOffset + 1 & 1) != 0;
                        boolean firstUnlocked = (unlockFlags >> 1 & 1) != 0;
                        if (offsetUnlocked || firstUnlocked) {
                            transitionType = 4;
                            nextState = 26;
                            cursor.setAnimation(23, 1);
                        }
                    }
                }

                // Navigation and back keys restart the description scroll, so a newly selected
                // description starts from the bottom of its box.
                if (key == 1 || key == 8 || key == 2 || key == 14 || key == 19) {
                    descriptionScroll = 0;
                }
            }

            updateCursor(true);
        }

        // Drawing happens only when something changed or a full redraw was requested, and it
        // clears dirty afterwards.
        if (phase == 2 && (dirty || BaseCanvas.fullRedraw)) {
            screenGraphics.drawImage(backgrounds[0], 0, 0, 0);
            if (!overlayVisible) {
                drawCursorFrame(screenGraphics, -2135944429, -1);
                sprites[2].drawString(screenGraphics, getText(333), 64, HEADER_TOP + 10 + 7, 3, true);
                drawItems(screenGraphics, 0, 59, 3);
                sprites[3].setPalette(0);
                // locked entries show the description three slots further on
                int descriptionOffset = 0;
                // Slots 3, 4 and 5 use the same unlock tests as entries 331, 332 and 351. For
                // example, with slot 4 selected and bit flagOffset + 1 clear, the text comes from
                // itemDescriptions[7].
                switch (selectedIndex) {
                    case 3:
                        boolean unlocked = (unlockFlags >> 1 & 1) != 0;
                        if (!unlocked) {
                            descriptionOffset = 3;
                        }
                        break;
                    case 4:
                        unlocked = (unlockFlags >> flagOffset + 1 & 1) != 0;
                        if (!unlocked) {
                            descriptionOffset = 3;
                        }
                        break;
                    case 5:
                        unlocked = (unlockFlags >> 1 & 1) != 0;
                        unlocked = unlocked || (unlockFlags >> flagOffset + 1 & 1) != 0;
                        if (!unlocked) {
                            descriptionOffset = 3;
                        }
                        break;
                    default:
                        break;
                }

                String description = sprites[3].wrapText(getText(itemDescriptions[selectedIndex + descriptionOffset]), 93);
                // Text longer than three lines scrolls up inside the 35-pixel box starting at y
                // 103. It is drawn at 152 minus the offset and restarts once the offset passes
                // lines * 10 + 35; five lines restart after 85 pixels, 43 frames at 2 pixels each.
                if (countTextLines(description) > 3) {
                    setClip(0, 103, 128, 35);
                    sprites[3].drawText(screenGraphics, description, 67, 152 - descriptionScroll, 3);
                    descriptionScroll += 2;
                    if (descriptionScroll >= countLines(description) * 10 + 35) {
                        descriptionScroll = 0;
                    }
                } else {
                    sprites[3].drawText(screenGraphics, description, 67, 117, 3);
                }

                // The clip is reset to the full 128x160 screen so that later drawing is not cut to
                // the description box.
                setClip(0, 0, 128, 160);
            } else {
                drawOverlay(screenGraphics);
            }

            dirty = false;
        }

    }

    /**
     * Option screen with two choices: entry 19 turns the cinematic flag on and stores 1 at save
     * index 1, and entry 20 stops sound, turns it off and stores 0. Any confirm or back key
     * returns to state 11.
     */
    private void runStatusScreen(int phase) {
        if (phase == 0) {
            setItemsAt(3, optionMenuItems, 3, 2);
            setBottomMessages(2, 0, false);
        }

        if (phase == 1) {
            updateMenu();
            int key;
            // Confirming an entry other than 19 or 20 still leaves the screen, just without
            // changing the setting.
            if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                if ((menuItems[selectedIndex] & 268435455) == 19) {
                    setSoundOn(true);
                    setSaveIndex(1, 1);
                } else if ((menuItems[selectedIndex] & 268435455) == 20) {
                    stopAllSound();
                    setSoundOn(false);
                    setSaveIndex(1, 0);
                }

                playSfx(11, false);
                transitionType = 4;
                nextState = 11;
                cursor.setAnimation(19, 1);
            } else if (key == 19) {
                playSfx(11, false);
                transitionType = 4;
                nextState = 11;
                cursor.setAnimation(19, 1);
            }

            updateCursor(true);
        }

        if (phase == 2 && (dirty || BaseCanvas.fullRedraw)) {
            screenGraphics.setColor(0);
            fillRect(0, 0, 128, 160);
            drawCursorFrame(screenGraphics, -2135944429, -1);
            sprites[2].drawString(screenGraphics, getText(14), 64, HEADER_TOP + 10 + 3, 3, true);
            drawInfoPanel();
            setClip(0, 0, 128, 160);
            dirty = false;
        }

    }

    /**
     * Progress screen: it counts the unlocked rewards and shows them as a bar and a percentage;
     * the list is view-only, and only key 19 leaves, to state 24.
     */
    private void runCountScreen(int phase) {
        if (phase == 0) {
            setItemsAt(8, progressMenuItems, 6, 4);
            int unlocked = 0;

            // Counts the set bits among the lowest flagCount bits. For example, unlockFlags 1011
            // in binary with flagCount 4 gives 3.
            for (int bit = 0; bit < flagCount; ++bit) {
                if ((unlockFlags >> bit & 1) == 1) {
                    ++unlocked;
                }
            }

            unlockedCount = unlocked;
            (new StringBuffer()).append("Count: ").append(unlocked);
            setBottomMessages(2, -1, false);
            dirty = true;
        }

        if (phase == 3) {
            // Leaving resets the remembered position, so the screen always reopens at the first
            // entry.
            selectedIndex = 0;
            savedSelections[8] = selectedIndex;
        }

        if (phase == 1) {
            updateMenu();
            int key;
            if ((key = BaseCanvas.readKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    playSfx(11, false);
                    transitionType = 4;
                    nextState = 24;
                    cursor.setAnimation(26, 1);
                }
            }

            updateCursor(true);
        }

        if (phase == 2 && (dirty || BaseCanvas.fullRedraw)) {
            screenGraphics.drawImage(backgrounds[0], 0, 0, 0);
            if (!overlayVisible) {
                setCursorPosition(CURSOR_X, CURSOR_Y);
                sprites[2].drawString(screenGraphics, getText(46), 64, HEADER_TOP + 10 + 8, 3, true);
                // menuMode is set to 5 before drawItems on each redraw, so the list is drawn in
                // that mode.
                menuMode = 5;
                drawItems(screenGraphics, 0, 63, 3);
                sprites[3].setPalette(0);
                String description = sprites[3].wrapText(getText(progressDescriptions[selectedIndex]), DESC_WIDTH);
                sprites[3].drawText(screenGraphics, description, 63, 119, 3);
                // The bar is flagCount * 5 pixels wide and filled by unlockedCount * 5. With 3 of
                // 10 unlocked that is 15 of 50 pixels and the text reads 30%; the division
                // truncates, so 1 of 3 shows 33%.
                drawHealthBar(65, 270, flagCount * 5, unlockedCount * 5, true);
                sprites[3].drawString(screenGraphics, 100 * unlockedCount / flagCount + "%", 32, 274, 6, true);
                setClip(0, 0, 128, 160);
            }

            dirty = false;
        }

    }

    /**
     * Scrolling text screen driven by the shared TextPanel: input picks a speed mode each frame
     * and drawing steps the panel's buffer and row by that mode.
     */
    private void runScrollScreen(int phase) {
        if (phase == 0) {
            // Sprite 7 must be created while pack "/5" is open, and the pack is closed straight
            // after.
            openPack("/5");
            sprites[7] = createSprite(2, 1, true, true);
            closePack();
            setBottomMessages(2, -1, false);
        }

        if (phase == 1) {
            int key = pollKey();
            // The mode falls back to 0, normal speed, every frame unless a key below holds it
            // elsewhere.
            screen.setMode(0);
            // Key 19 leaves to selection 7 and sets mode 5, which rewinds the panel for its next
            // use. If 11 or 5 is also held, scrollExitPressed is recorded.
            if (key == 19) {
                playSfx(11, false);
                if (isKeyDown(11) || isKeyDown(5)) {
                    scrollExitPressed = true;
                }

                screen.setMode(5);
                setSelection(7);
            } else if (isKeyDown(11) || isKeyDown(5)) {
                screen.setMode(4);
            } else if (isKeyDown(14) || isKeyDown(2)) {
                screen.setMode(1);
            } else if (isKeyDown(8) || isKeyDown(1)) {
                screen.setMode(2);
            }
        }

        if (phase == 2) {
            screenGraphics.setColor(0);
            fillRect(0, 0, 128, 160);
            TextPanel panel = screen;
            // Advancing is on by default; only modes 4 and 5 turn it off for this frame.
            if (panel.mode != 4) {
                panel.wrap = true;
            }

            switch (panel.mode) {
                case 4:
                    panel.wrap = false;
                    break;
                case 5:
                    panel.wrap = false;
                    // Mode 5 rewinds: it empties the buffer, returns scroll to top and puts the
                    // text back at its start row, width.
                    panel.buffer = new StringBuffer();
                    panel.scroll = panel.top;
                    panel.state = 1;
                    panel.row = panel.width;
                    break;
                default:
                    break;
            }

            // Speed is chosen only at the start of a step, while state is 1. cursor is the number
            // of frames per line and offset is the pixels moved per frame, so mode 0 moves 3
            // pixels for 3 frames and then takes the next line on the 4th.
            if (panel.state == 1) {
                switch (panel.mode) {
                    case 0:
                        panel.cursor = 4;
                        panel.offset = 3;
                        break;
                    case 1:
                        panel.cursor = 12;
                        panel.offset = 1;
                        break;
                    case 2:
                        panel.cursor = 1;
                        panel.offset = 0;
                        break;
                    default:
                        break;
                }
            }

            try {
                if (panel.wrap && panel.lines != null) {
                    // When the frame count reaches cursor, the buffer is rebuilt from lineHeight
                    // lines starting at scroll, scroll advances one line, and the row returns to
                    // width, so the text appears to move up one line.
                    if (panel.state >= panel.cursor) {
                        panel.buffer = new StringBuffer();
                        if (panel.scroll < panel.lines.length) {
                            for (int line = panel.scroll; line < panel.scroll + panel.lineHeight; ++line) {
                                // Positions outside lines become blank lines, so the buffer always
                                // holds lineHeight lines.
                                if (line >= 0 && line < panel.lines.length) {
                                    panel.buffer.append((new StringBuffer()).append(panel.lines[line]).append("\n").toString());
                                } else {
                                    panel.buffer.append("\n");
                                }
                            }

                            ++panel.scroll;
                        } else if (panel.scroll >= panel.lines.length) {
                            panel.scroll = panel.top;
                        }

                        panel.state = 1;
                        panel.row = panel.width;
                    } else if (panel.state < panel.cursor) {
                        ++panel.state;
                        panel.row -= panel.offset;
                    }
                }

                // Any exception while stepping or drawing is caught, so that frame shows no text
                // and the screen continues.
                if (panel.target != null) {
                    panel.target.drawText(panel.graphics, panel.buffer.toString(), panel.column, panel.row, panel.margin);
                }
            } catch (Exception ignored) {
            }

            setClip(0, 30, 128, 110);
            setClip(0, 0, 128, 160);
            sprites[2].drawString(screenGraphics, getText(41), 64, 15, 3, true);
        }

    }

    /**
     * Stats screen: it either shows the allocation view, where points are moved between three
     * stats, or, while statsVisible is false, only a title with a blinking prompt. Confirming
     * saves the values and starts cinematic type 3.
     */
    private void runStatsScreen(int phase) {
        if (phase == 0) {
            setBottomMessages(-1, 1, true);
            freshFrame = true;
            dirty = true;
            blinkTimer = 0;
            blinkOn = true;
        }

        if (phase == 3) {
            statsVisible = false;
        }

        if (phase == 1) {
            int key;
            // Confirm works even when the stats are hidden. It makes the current values the new
            // refund floor and writes the save.
            if ((key = BaseCanvas.readKey()) == 18 || key == 5 || key == 11) {
                cinematicType = 3;
                setSelection(4);
                savedFreePoints = freePoints;
                savedFirstStat = firstStat;
                savedSecondStat = secondStat;
                savedThirdStat = thirdStat;
                writeSaveData();
            } else {
                // With the stats hidden, all other keys are ignored and the slot animation does
                // not advance.
                if (!statsVisible) {
                    return;
                }

                if (key == 8 || key == 1) {
                    // Adding 2 modulo 3 moves up with wraparound: 0 becomes 2, and 2 becomes 1.
                    selectedStat = (selectedStat + 2) % 3;
                    dirty = true;
                } else if (key == 14 || key == 2) {
                    selectedStat = (selectedStat + 1) % 3;
                    dirty = true;
                } else if (isKeyDown(10) || isKeyDown(3)) {
                    // points can only be taken back down to the last saved value
                    switch (selectedStat) {
                        case 0:
                            if (firstStat > 0 && firstStat > savedFirstStat) {
                                --firstStat;
                                ++freePoints;
                            }
                            break;
                        case 1:
                            if (secondStat > 0 && secondStat > savedSecondStat) {
                                --secondStat;
                                ++freePoints;
                            }
                            break;
                        case 2:
                            if (thirdStat > 0 && thirdStat > savedThirdStat) {
                                --thirdStat;
                                ++freePoints;
                            }
                            break;
                        default:
                            break;
                    }

                    dirty = true;
                } else if (isKeyDown(12) || isKeyDown(4)) {
                    if (freePoints > 0) {
                        // a stat reaching 90 unlocks its flag once and is saved at once
                        switch (selectedStat) {
                            case 0:
                                if (firstStat < 90) {
                                    ++firstStat;
                                    --freePoints;
                                    if (firstStat == 90) {
                                        if ((unlockFlags >> firstStatFlag & 1) == 0) {
                                            unlockReward(firstStatFlag, firstStatFlag, findFreeSlot());
                                        }

                                        savedFreePoints = freePoints;
                                        savedFirstStat = firstStat;
                                        savedSecondStat = secondStat;
                                        savedThirdStat = thirdStat;
                                        writeSaveData();
                                    }
                                }
                                break;
                            case 1:
                                if (secondStat < 90) {
                                    ++secondStat;
                                    --freePoints;
                                    if (secondStat == 90) {
                                        if ((unlockFlags >> secondStatFlag & 1) == 0) {
                                            unlockReward(secondStatFlag, secondStatFlag, findFreeSlot());
                                        }

                                        savedFreePoints = freePoints;
                                        savedFirstStat = firstStat;
                                        savedSecondStat = secondStat;
                                        savedThirdStat = thirdStat;
                                        writeSaveData();
                                    }
                                }
                                break;
                            case 2:
                                if (thirdStat < 90) {
                                    ++thirdStat;
                                    --freePoints;
                                    if (thirdStat == 90) {
                                        if ((unlockFlags >> thirdStatFlag & 1) == 0) {
                                            unlockReward(thirdStatFlag, thirdStatFlag, findFreeSlot());
                                        }

                                        savedFreePoints = freePoints;
                                        savedFirstStat = firstStat;
                                        savedSecondStat = secondStat;
                                        savedThirdStat = thirdStat;
                                        writeSaveData();
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    dirty = true;
                }
            }

            if (key == 1 || key == 8 || key == 2 || key == 14) {
                statsScroll = 0;
            }

            // updateSlotAnimation runs on every update frame in which the stats are visible.
            updateSlotAnimation();
        }

        if (phase == 2) {
            // needsRedraw, set in the blink's off phase, makes renderFrame repaint the frame and
            // remove the blinking text.
            if (needsRedraw) {
                needsRedraw = false;
                renderFrame();
                freshFrame = true;
            }

            if (freshFrame) {
                freshFrame = false;
            }

            // dirty is forced on every frame; it is cleared only after a title has been drawn.
            dirty = true;
            if (BaseCanvas.fullRedraw) {
                renderFrame();
            }

            if (statsVisible) {
                screenGraphics.setColor(0);
                fillRect(0, 0, 128, 160);
                setClip(0, 0, 128, 160);
                screenGraphics.setColor(0);
                fillRect(0, 145, 128, 15);
                sprites[5].drawFrame(screenGraphics, 44, 64, 80, 0, 0, 0);
            }

            String title = getText(300);
            if (GameObject.allCleared) {
                title = getText(302);
            } else if (GameObject.partCleared) {
                title = getText(301);
            }

            if (statsVisible) {
                if (currentLevel == LEVEL_ORDER[7]) {
                    drawHudText(3, 0, getText(390), 64, 2, 17);
                } else {
                    drawHudText(3, 0, title, 64, 2, 17);
                }

                dirty = false;
                statsCursor.tick(frameTime);
                statsCursor.paint();
                try {
                    drawHudText(3, 0, getText(52), 14, 26, 6);
                    drawHudText(3, 0, "" + valueToCells(firstStat), 77, 26, 10);
                    drawHudText(3, 0, getText(53), 14, 45, 6);
                    drawHudText(3, 0, "" + valueToCells(secondStat), 77, 45, 10);
                    drawHudText(3, 0, getText(54), 14, 64, 6);
                    drawHudText(3, 0, "" + valueToCells(thirdStat), 77, 64, 10);
                } catch (Exception ignored) {
                }

                // The bars scale the stat by 42/30 into a 42-pixel bar, so a stat of 15 fills 21
                // pixels.
                drawHealthBar(14, 33, 42, firstStat * 42 / 30, true);
                drawHealthBar(14, 52, 42, secondStat * 42 / 30, true);
                drawHealthBar(14, 71, 42, thirdStat * 42 / 30, true);
                GameObject.sprites[14].drawFrame(screenGraphics, 3, 110, 31, 33, 0, 0);
                sprites[3].drawString(screenGraphics, freePoints + "", 111, 77, 17, true);
                String hint;
                // The hint follows the selection through text ids 348 to 350. Like the item
                // descriptions, text over three lines scrolls inside a 37-pixel box and restarts
                // after lines * 10 + 37 pixels.
                if (countTextLines(hint = sprites[3].wrapText(getText(348 + selectedStat), WRAP_WIDTH)) > 3) {
                    setClip(0, 98, 128, 37);
                    sprites[3].drawText(screenGraphics, hint, 66, 151 - statsScroll, 3);
                    statsScroll += 2;
                    if (statsScroll >= countLines(hint) * 10 + 37) {
                        statsScroll = 0;
                    }
                } else {
                    sprites[3].drawText(screenGraphics, hint, 66, 114, 3);
                }

                setClip(0, 0, 128, 160);
                // The marker rows fall at y 37, 56 and 75, 19 pixels apart, like the stat rows at
                // 26, 45 and 64.
                int cursorY = 37 + 19 * selectedStat;
                // Bit 512 of the clock swaps marker frames 56 and 57, giving a steady flicker that
                // does not depend on the frame rate.
                if ((System.currentTimeMillis() & 512L) != 0L) {
                    sprites[5].drawFrame(screenGraphics, 56, 13, cursorY, 0, 0, 0);
                } else {
                    sprites[5].drawFrame(screenGraphics, 57, 13, cursorY, 0, 0, 0);
                }

                // drawSlots returning true keeps the screen marked for redraw.
                if (drawSlots(screenGraphics)) {
                    dirty = true;
                }
            } else {
                drawHudText(3, 0, title, 64, HEADER_TOP + 10 + 5, 17);
                dirty = false;
            }

            // Bit 256 of the clock flashes prompt 24 over the stats.
            if ((System.currentTimeMillis() & 256L) != 0L && statsVisible) {
                drawHudText(3, 0, getText(24), 64, 85, 3);
            }

            // While hidden, the two prompts are drawn on alternate toggles of the 500-unit timer;
            // on the off toggle needsRedraw removes them next frame.
            if (!statsVisible && blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = 500;
                if (blinkOn) {
                    drawHudText(3, 0, getText(24), 64, 95, 3);
                    drawHudText(3, 0, getText(29), 64, 105, 3);
                } else {
                    needsRedraw = true;
                }
            } else {
                blinkTimer -= frameTime;
            }
        }

    }

    /**
     * Confirmation screen: entering it immediately records stage 3 in saveData[36] and
     * GameObject.stage and writes the save. Confirm starts cinematic type 3, and back starts type
     * 2 toward state 7 and resets the remembered top-level position.
     */
    private void runConfirmScreen(int phase) {
        if (phase == 0) {
            setBottomMessages(7, 6, false);
            dirty = true;
            freshFrame = true;
            blinkTimer = 0;
            blinkOn = true;
            saveData[36] = 3;
            GameObject.stage = 3;
            writeSaveData();
        }

        if (phase == 1) {
            int key;
            if ((key = BaseCanvas.readKey()) != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    cursor.setAnimation(10, 1);
                    savedSelections[0] = 0;
                    cinematicType = 2;
                    nextState = 7;
                    setSelection(4);
                }
            } else {
                cinematicType = 3;
                setSelection(4);
            }
        }

        if (phase == 2) {
            if (needsRedraw) {
                needsRedraw = false;
                renderFrame();
                freshFrame = true;
                dirty = true;
            }

            // The fixed prompt 30 is drawn only on frames after a repaint, because it stays on
            // screen until renderFrame clears it.
            if (dirty) {
                drawHudText(3, 0, getText(30), 64, 100, 3);
                dirty = false;
            }

            // Prompt 26 blinks: it is drawn on the on toggle, and the off toggle asks for a
            // repaint that removes it.
            if (blinkTimer <= 0) {
                blinkOn = !blinkOn;
                blinkTimer = 500;
                if (blinkOn) {
                    drawHudText(3, 0, getText(26), 64, 55, 3);
                } else {
                    needsRedraw = true;
                }
            } else {
                blinkTimer -= frameTime;
            }
        }

    }
}
