/*
 * Runs a scrolling text menu and a speech-balloon dialog, and drives the animated object
 * menuCursor through one-shot and looping animations. setItemsAt and initMenu fill itemCodes
 * and place the cursor. Each frame, updateMenu and updateCursor advance the animations and move
 * the cursor, and drawItems, drawMenu and drawBubble paint from the same static fields. A menu
 * entry is an int whose low 28 bits pick its text through textById and whose high bit greys it out
 * so the cursor skips it. needsRedraw is set whenever something that gets painted changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Config, Listener, Layout2 {

    private static final int MAX_MENU_ITEMS = 30;

    public static int stage;
    public static int cinematicState;

    private static int pendingCursorStep;

    /**
     * Set to -1 by updateCursor to force its finishing branch even while the current animation is
     * still playing, and set to 1 once an pendingCursorStep step has run.
     */
    private static int cursorStepState;
    private static int currentMenu;
    private static byte bubbleLock;

    private static boolean animating;
    /**
     * 0 after setText and 1 after setTextFromId; chooses which animation pair updateCursor plays
     * (5 then 6, or 2 then 3).
     */
    private static int menuState;
    /**
     * Index into itemCodes of the selected entry; cursorRow is the first visible row and
     * visibleRows the number of visible rows.
     */
    private static int cursor;
    private static int cursorRow;
    private static String currentText;
    public static String spriteText;
    private static int answerIndex;
    private static int chainFlag;

    private static int visibleRows, menuItemCount;
    private static int panelHeight;
    private static int pageOffset;

    private static Cursor bubbleCursor;

    /**
     * Cursor position remembered per menu, read by setItemsAt through its selected argument.
     */
    private static int[] savedMenuCursors = new int[11];

    private static int labelScrollLimit = 0;
    /**
     * Menu entries; menuItemCount says how many of the 30 slots are in use.
     */
    private static int[] itemCodes = new int[MAX_MENU_ITEMS];

    /**
     * Scroll counter for a selected label too wide for its box. It runs from -100 up to
     * labelScrollLimit + 100, so the label holds, scrolls, holds again and then restarts.
     */
    private static int labelScroll = 0;

    /**
     * For both bottom messages, -1 draws nothing, -2 draws a sprite frame and any other value is a
     * text id.
     */
    private static int leftMessageId = -1, rightMessageId = -1;
    /**
     * Horizontal offset of the continuously scrolling wide entries (codes 49, 50, 51); it
     * decreases each frame and restarts at 30.
     */
    private static int bonusTimer;
    private static Cursor menuCursor;

    private int scrollPosB = 0;
    private TextPanel activeScreen = null;
    private static int eventId;
    private static boolean bossAvailable;
    private static Image[] images;
    public static Sprite[] sprites;

    private static boolean needsRedraw;

    public static int unlockMask;
    private static int achievementBits;

    /**
     * indexOfMenuOrder maps a command to its position in this table.
     */
    public static final int[] commandOrder = {0, 2, 1, 6, 3, 5, 4, 7, 8, 9, 10};

    private static int[] defaultItems = {77, 33, 45, 333, 49, 38, 39, 41, 43};

    public static byte[] saveData;

    /**
     * Paints the two bottom-corner messages and does nothing until sprites 2, 3 and 5 exist.
     * Sprite frames go to backBuffer and text goes to the passed graphics, at x 3 on the left and
     * x 125 on the right, at y 159.
     */
    private static void drawMenu(Graphics graphics) {
        if (sprites == null) {
            return;
        }
        if (sprites[2] == null || sprites[5] == null || sprites[3] == null) {
            return;
        }
        sprites[2].setFrame(0);
        if (leftMessageId != -1) {
            if (leftMessageId == -2) {
                sprites[5].drawFrame(backBuffer, 13, 54, 75, 0, 0, 0);
            } else {
                sprites[3].drawText(graphics, textById(leftMessageId), 3, 159, 36, true);
            }
        }
        if (rightMessageId != -1) {
            if (rightMessageId == -2) {
                sprites[5].drawFrame(backBuffer, 12, 64, 75, 0, 0, 0);
            } else {
                sprites[3].drawText(graphics, textById(rightMessageId), 125, 159, 40, true);
            }
        }
    }

    /**
     * Loads a menu using menu index 0, which selects the animation pair that updateMenu plays.
     */
    private static void setItems(int index, int[] items, int count) {
        setItemsAt(index, items, count, 0);
    }

    /**
     * Copies items into itemCodes, so items must fit in the 30 slots. It restores the cursor from
     * savedMenuCursors[selected], or uses 0 when selected is negative. count is the number of rows
     * shown at once.
     */
    private static void setItemsAt(int selected, int[] items, int count, int menuIdx) {
        int i;
        menuItemCount = items.length;
        currentMenu = menuIdx;
        for (i = 0; i < menuItemCount; ++i) {
            itemCodes[i] = items[i];
        }
        cursor = (selected < 0) ? 0 : savedMenuCursors[selected];

        visibleRows = count;
        cursorRow = 0;
        if (cursor >= menuItemCount) {
            cursor = 0;
        }

        // keep the cursor inside the visible rows
        if (cursor > visibleRows - 1) {
            // Example: with count 5 and a restored cursor of 7, cursorRow becomes 3, so rows 3 to
            // 7 show and the cursor sits on the last visible row.
            cursorRow = cursor - (visibleRows - 1);
        }
    }

    /**
     * Builds the default nine-entry menu with all nine rows visible and resets the wide-entry
     * scroll. It then adjusts entries from saved data, unlockMask and the next pending Input
     * command.
     */
    private static void initMenu() {
        setItems(0, defaultItems, 9);
        bonusTimer = 0;

        // While saveData[9] is 0, entry 77 is dropped from the list instead of just greyed.
        if (saveData[9] == 0) {
            markItem(77, true);
        }
        if (unlockMask == 0) {
            markItem(47, false);
        }
        final int cmd = Input.nextCommand();

        // Command -1 removes entry 49; commands 1 and 2 turn entry 49 into 50 or 51, which
        // drawItems treats as the same wide scrolling kind of entry.
        if (cmd != 0) {
            if (cmd == -1) {
                markItem(49, true);
            } else if (cmd == 1) {
                replaceItem(49, 50);
            } else if (cmd == 2) {
                replaceItem(49, 51);
            }
        }
    }

    /**
     * With remove false, the matching entry only gets the high bit, so it is drawn greyed and
     * skipped. With remove true, every slot from the match onward takes the next slot's value, and
     * the count drops by one. Example: {77, 33, 45} with markItem(33, true) leaves 77, 45 and a
     * count of 2.
     */
    private static void markItem(int id, boolean remove) {
        boolean seen = false;

        // the high bit marks an entry as disabled; removed entries shift the rest up
        for (int i = 0; i < menuItemCount; i++) {
            if (itemCodes[i] == id) {
                itemCodes[i] = itemCodes[i] | Integer.MIN_VALUE;
                if (remove) {
                    seen = true;
                }
            }
            if (seen) {
                itemCodes[i] = itemCodes[i + 1];
            }
        }

        // After a removal, the cursor is clamped and the window is rescrolled the same way
        // setItemsAt does it.
        if (seen) {
            menuItemCount--;
            if (cursor >= menuItemCount) {
                cursor = 0;
            }
            if (cursor > visibleRows - 1) {
                cursorRow = cursor - (visibleRows - 1);
            }
        }
    }

    /**
     * Replaces the first entry whose stored code is exactly 49, so an entry already marked with
     * the high bit does not match.
     */
    private static void replaceItem(int oldCode, int newCode) {
        for (int i = 0; i < menuItemCount; i++) {
            if (itemCodes[i] == 49) {
                itemCodes[i] = newCode;
                break;
            }
        }
    }

    /**
     * Per-frame menu logic: advances the wide-label scroll, steps the menuCursor animations
     * according to currentMenu, and moves the cursor on up/down keys.
     */
    private static void updateMenu() {

        // scroll position of a selected label that is wider than the box
        if (labelScrollLimit > 0) {
            // The increment is (100 * frameTime) >> 10, because shift binds looser than multiply.
            // Example: a frameTime of 50 adds 4 per frame.
            if ((labelScroll += 100 * frameTime >> 10) > labelScrollLimit + 100) {
                labelScroll = -100;
            }

            //variables used by this function have changed
            needsRedraw = true;
        } else {
            labelScroll = 0;
        }

        // Once a lead-in animation is idle or finished, the transition for this menu plays once:
        // menu 0 plays 2 when eventId is 375 and 8 otherwise, and menus 1 to 5 play 5, 17, 21, 24
        // and 27.
        if (menuCursor.anim == 4
                || menuCursor.anim == 10 && menuCursor.isFinished()
                || menuCursor.anim == 19 && menuCursor.isFinished()
                || menuCursor.anim == 23 && menuCursor.isFinished()
                || menuCursor.anim == 7
                || menuCursor.anim == 26 && menuCursor.isFinished()
                || menuCursor.anim == 29 && menuCursor.isFinished()) {
            switch (currentMenu) {
                case 0:
                    if (eventId == 375) {
                        menuCursor.play(2, 1);
                    } else {
                        menuCursor.play(8, 1);
                    }
                    break;

                case 1:
                    menuCursor.play(5, 1);
                    break;

                case 2:
                    menuCursor.play(17, 1);
                    break;

                case 3:
                    menuCursor.play(21, 1);
                    break;

                case 4:
                    menuCursor.play(24, 1);
                    break;

                case 5:
                    menuCursor.play(27, 1);
                    break;
            }
        } else if (menuCursor.anim == 2
                || menuCursor.anim == 8
                || menuCursor.anim == 5
                || menuCursor.anim == 21
                || menuCursor.anim == 17
                || menuCursor.anim == 24
                || menuCursor.anim == 27) {
            if (menuCursor.isFinished()) {
                switch (currentMenu) {
                    case 0:
                        menuCursor.play(9, -1);
                        break;

                    case 1:
                        menuCursor.play(6, -1);
                        break;

                    case 2:
                        menuCursor.play(18, -1);
                        break;

                    case 3:
                        menuCursor.play(22, -1);
                        break;

                    case 4:
                        menuCursor.play(25, -1);
                        break;

                    case 5:
                        menuCursor.play(28, -1);
                        break;
                }
            }
            needsRedraw = true;
        }

        final int k = pollKey();

        // stage 8 uses the other pair of keys for moving up and down
        if (stage != 8 && (k == 1 || k == 8)
                || stage == 8 && (k == 3 || k == 10)) {

            if (stage != 25) {
                playSfx(12, false);
            }

            // Resets the label scroll so the newly selected label starts with a pause.
            labelScroll = -100;
            // Steps up past greyed entries, moving the window up when the cursor leaves it. Above
            // the top it wraps to the last entry, with the window showing the final rows. The loop
            // ends only on an entry without the high bit.
            do {

                if (--cursor < cursorRow) {
                    cursorRow--;
                }

                if (cursor < 0) {
                    cursor = menuItemCount - 1;
                    cursorRow = 0 > menuItemCount - visibleRows ? 0 : menuItemCount - visibleRows;
                }
            } while ((itemCodes[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }

        if (stage != 8 && (k == 2 || k == 14)
                || stage == 8 && (k == 4 || k == 12)) {

            labelScroll = -100;
            if (stage != 25) {
                playSfx(12, false);
            }

            // Steps down past greyed entries. Going past the last entry wraps to entry 0 and
            // scrolls the window back to the top.
            do {

                if (++cursor > cursorRow + visibleRows - 1) {
                    cursorRow++;
                }

                if (cursor == menuItemCount) {
                    cursor = 0;
                    cursorRow = 0;
                }

            } while ((itemCodes[cursor] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    /**
     * Advances menuCursor and, once its animation finishes or cursorStepState is -1, runs the step
     * queued in pendingCursorStep. 4 and 1 call setSelection (with cinematicState or with 4), 3
     * stops animating, and 2 chains animations. It returns false on every path.
     */
    private static boolean updateCursor(boolean once) {
        // A freshly queued step with cursorStepState still 0 is run at once, without waiting for
        // the animation to end.
        if (pendingCursorStep != 0 && cursorStepState == 0) {
            cursorStepState = -1;
        }

        menuCursor.update(frameTime);

        if (!(menuCursor.isFinished() || cursorStepState == -1)) {
            needsRedraw = true;
        } else {
            if (pendingCursorStep == 4) {
                setSelection(cinematicState);
                pendingCursorStep = 0;
            } else if (pendingCursorStep == 1) {
                setSelection(4);
                pendingCursorStep = 0;
            } else if (pendingCursorStep == 2) {
                new StringBuffer().append(" gameMenus.GetAnim() ").append(menuCursor.anim);

                // After lead-in 10 or 4, the one-shot 5 (menuState 0) or 2 (menuState 1) plays and
                // pendingCursorStep stays 2. When that ends, the else branch starts loop 6 or 3 and
                // clears pendingCursorStep.
                if (menuCursor.anim == 10 || menuCursor.anim == 4) {
                    animating = true;
                    switch (menuState) {
                        case 0:
                            menuCursor.play(5, 1);
                            break;

                        case 1:
                            menuCursor.play(2, 1);
                            break;
                    }
                    cursorStepState = 1;
                } else {
                    animating = true;
                    switch (menuState) {
                        case 0:
                            menuCursor.play(6, -1);
                            break;
                        case 1:
                            menuCursor.play(3, -1);
                            break;
                    }
                    cursorStepState = 1;
                    pendingCursorStep = 0;
                }
            } else if (pendingCursorStep == 3) {
                animating = false;
                cursorStepState = 1;
                needsRedraw = true;
                pendingCursorStep = 0;
            }
        }
        return false;
    }

    private static void drawCursorFrame(Graphics graphics, int index, int menuIndex) {
        setCursorPosition(cursorX, cursorY);
    }

    /**
     * Calls clearRect over the full 128 by 160 area, then moves menuCursor to x, y and paints
     * it.
     */
    private static void setCursorPosition(int x, int y) {
        clearRect(0, 0, 128, 160);

        menuCursor.x = x;
        menuCursor.y = y;

        menuCursor.paint();
    }

    private static void drawItemsDefault(Graphics graphics, int centerY) {
        drawItems(graphics, 0, centerY, 3);
    }

    /**
     * Draws the visible window of entries 12 pixels apart, centred vertically on centerY. Example:
     * with 9 entries and 9 rows, the first row is at centerY - 48. It also draws the highlight bar
     * and bubble cursor behind the selected row, greys out locked rows, and scrolls wide labels.
     */
    private static void drawItems(Graphics graphics, int x, int centerY, int gap) {
        int frame, y = centerY - ((((menuItemCount < visibleRows ? menuItemCount : visibleRows) - 1) * 12) >> 1);
        int arrowX = -1, arrowY = -1;
        String str;
        for (int i = 0; i < (menuItemCount < visibleRows ? menuItemCount : visibleRows); i++) {
            int j;
            // The row index wraps modulo menuItemCount, so it is never negative here.
            if ((j = (cursorRow + i) % menuItemCount) >= 0) {
                // the low 28 bits hold the text id, the high bit marks a disabled entry
                str = textById(itemCodes[j] & 0xfffffff);
                sprites[2].layoutText(str.toUpperCase(), null);
                int labelWidth = Sprite.textWidth;
                int lineHeight = Sprite.textHeight + 3;
                if ((itemCodes[j] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    sprites[2].setFrame(1);
                } else if (i + cursorRow == cursor) {
                    // How far the selected label overflows the 78-pixel box, plus 10 when it
                    // overflows. Example: a label 100 pixels wide gives 27 + 10 = 37, which
                    // updateMenu uses as the scroll limit.
                    labelScrollLimit = labelWidth + 5 - 78;
                    if (labelScrollLimit > 0) {
                        labelScrollLimit += 10;
                    }
                    sprites[2].setFrame(0);
                    // The highlight bar is drawn only while a looping menu animation plays, so it
                    // stays hidden during transitions.
                    if (menuCursor.anim == 3
                            || menuCursor.anim == 6
                            || menuCursor.anim == 9
                            || menuCursor.anim == 22
                            || menuCursor.anim == 25
                            || menuCursor.anim == 28
                            || menuCursor.anim == 18) {
                        backBuffer.setColor(0x75d0ff);

                        // Stages 11, 12 and 13 draw the bar 5 pixels lower and 1 pixel shorter,
                        // and the bubble cursor 4 pixels lower.
                        if (stage == 11
                                || stage == 12
                                || stage == 13) {
                            fillRect(11, y + 4 - lineHeight + 5, 106, lineHeight - 2);
                        } else {
                            fillRect(11, y + 4 - lineHeight, 106, lineHeight - 1);
                        }

                        if (stage == 11
                                || stage == 12
                                || stage == 13) {
                            sprites[5].drawFrame(backBuffer, 21, 11, y + 4 - lineHeight + 5, 0, 0, 0);
                        } else {
                            sprites[5].drawFrame(backBuffer, 21, 11, y + 4 - lineHeight, 0, 0, 0);
                        }

                        if (stage == 11
                                || stage == 13
                                || stage == 12) {
                            bubbleCursor.x = 117;
                            bubbleCursor.y = y + 4 - lineHeight + 4;
                        } else {
                            bubbleCursor.x = 117;
                            bubbleCursor.y = y + 4 - lineHeight;
                        }
                        bubbleCursor.update(frameTime);
                        bubbleCursor.paint();
                    }
                } else {
                    sprites[2].setFrame(0);
                }


                // In stage 24 rows 2 to 5 are greyed depending on countComics and achievementBits.
                // In stage 14, row j is greyed while bit j of achievementBits is clear.
                if (stage == 24
                        && (j == 2 && countComics() == 0
                        || j == 3 && ((achievementBits >> 1) & 1) == 0
                        || j == 4 && ((achievementBits >> chainFlag + 1) & 1) == 0
                        || j == 5 && ((achievementBits >> chainFlag + 1) & 1) == 0 && ((achievementBits >> 1) & 1) == 0) ) {
                    sprites[2].setFrame(1);
                }
                if (stage == 14 && (achievementBits & (1 << j)) == 0) {
                    sprites[2].setFrame(1);
                }

                boolean wideEntry = false;
                frame = sprites[2].currentFrame();
                // Entries 49, 50 and 51 are always drawn with frame 1, and for 51 the clip offset
                // moves two frames back from the saved frame; clipOffset is restored after
                // drawing.
                if ((itemCodes[j] & 0xfffffff) == 49
                        || (itemCodes[j] & 0xfffffff) == 50
                        || (itemCodes[j] & 0xfffffff) == 51) {
                    wideEntry = true;
                    sprites[2].setFrame(1);
                    if (itemCodes[j] == 51) {
                        sprites[2].clipOffset = frame - 2;
                    }
                }
                if (!wideEntry || labelWidth <= bubbleTop) {

                    // Scroll offset of the selected label, clamped to 0..labelScrollLimit. While
                    // labelScroll is negative or past labelScrollLimit, the label holds still.
                    int scroll = Math.max(0, Math.min(labelScrollLimit, labelScroll));

                    clearRect(26, 0, 78, 160);
                    if (i + cursorRow == cursor) {

                        if (labelScrollLimit > 0) {
                            sprites[2].drawText(graphics, (str).toUpperCase(), 28 - scroll, y, 6, true);
                        } else {
                            sprites[2].drawText(graphics, (str).toUpperCase(), 64, y, 3, true);
                        }
                    } else if (labelWidth + 5 - 78 > 0) {
                        // labels too wide for the box are cut and end in "..."
                        int maxLen = 10;
                        // A space at index 9 is dropped before the ellipsis. Example: "SOUND OFF
                        // AND" becomes "SOUND OFF...".
                        str = new StringBuffer().append(str.substring(0, str.charAt(9) == 32 ? maxLen - 1 : maxLen)).append("...").toString();
                        sprites[2].drawText(graphics, (str).toUpperCase(), 28, y, 6, true);
                    } else {
                        sprites[2].drawText(graphics, (str).toUpperCase(), 64, y, 3, true);
                    }
                    clearRect(0, 0, 128, 160);
                } else {
                    // wide entries scroll continuously to the left
                    clearRect(25, 0, bubbleTop, 160);
                    // The offset stays between 58 - labelWidth and 0. While bonusTimer falls from
                    // 30 to 0, the text holds at its start.
                    int offset = Math.min(0, Math.max(58 - labelWidth, bonusTimer));
                    sprites[2].drawText(graphics, str.toUpperCase(), 35 + offset, y, 6, true);
                    clearRect(0, 0, 128, 160);
                    // bonusTimer drops by (40 * frameTime) >> 10 per frame and goes back to 30
                    // once 10 + bonusTimer + labelWidth + 30 falls below bubbleTop.
                    bonusTimer -= (40 * frameTime) >> 10;
                    if (10 + bonusTimer + labelWidth + 30 < bubbleTop) {
                        bonusTimer = 30;
                        new StringBuffer().append("igpOffset :").append(bonusTimer);
                    }
                }

                sprites[2].clipOffset = frame;
                // Pressing fire while a wide entry is not the selected one places the arrow at
                // 104, 89, or 5 pixels lower for a nine-entry menu.
                if (Input.isFirePressed() && wideEntry && bubbleLock == 0 && i + cursorRow != cursor) {
                    arrowX = 104;
                    arrowY = 89;
                    if (menuItemCount == 9) {
                        arrowY += 5;
                    }
                }
            }

            if (stage == 11
                    || stage == 12
                    || stage == 13) {
                y += 12;
            } else {
                y += 12;
            }
        }
        // blinking arrow
        if ((arrowX != -1 || arrowY != -1) && (System.currentTimeMillis() & 256L) != 0L) {
            new StringBuffer().append("3 ================== igpArrowY: ").append(arrowY);
            graphics.drawImage(images[1], arrowX, arrowY, 6);
        }
    }
    private static int[] levelTextRanges = {2, 4, 3, 9, 6, 8, 7, 14, 15, 18, 16};
    private static String[] dialogLines = null;
    private static int dialogTimer = 0;
    private static boolean hasMore = true;

    /**
     * Splits text at '\n' into an array sized by countTextLines. It stops when the array is full or
     * the text is used up, and any exception is swallowed, leaving unfilled slots null. Example:
     * "AB\nCD" gives "AB" and "CD" when two slots are allocated.
     */
    private static String[] splitLines(String text) {
        String lines[] = new String[countTextLines(text)];
        int start = 0;//indice inio da linha
        int lineCounter = 0;
        try {
            for (; start < text.length() && lineCounter != lines.length;) {
                for (int i = start; i <= text.length(); i++) {
                    if ((i == text.length()) || (text.charAt(i) == ('\n'))) {
                        lines[lineCounter] = text.substring(start, i);
                        start = i + 1;
                        lineCounter++;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        return lines;
    }

    private static String joinLines(int start, String[] lines) {
        StringBuffer linesToDraw = new StringBuffer();
        try {
            // at most four lines per page
            for (int i = start; i < (start + 4); i++) {
                if (i >= lines.length) {
                    hasMore = false;
                    break;
                }
                linesToDraw.append(new StringBuffer().append(lines[i]).append("\n").toString());
                hasMore = true;
                if (i == lines.length - 1) {
                    hasMore = false;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return linesToDraw.toString();
    }

    /**
     * Draws a white rounded balloon with a tail sprite and the current page of the dialog text,
     * centred on xLeft, with its vertical position derived from yLeft. The split lines are kept in
     * dialogLines and built only when that field is null. dialogTimer is the index of the first
     * line on the page.
     */
    private static void drawBubble(int textId, int tailSide, int xLeft, int yLeft) {

        String dialogLine = "";
        String lineToDraw = "";

        if (dialogLines == null) {
            dialogLines = splitLines(dialogLine = sprites[3].wrapToWidth(textById(textId), 115));
        }

        if ((dialogTimer < dialogLines.length) && (dialogLines != null)) {
            dialogLine = joinLines(dialogTimer, dialogLines);
        }
        int offset = 0;
        try {
            sprites[3].layoutText(dialogLine, null);
            int balloonWidth = Sprite.textWidth + 12;
            int balloonHeight = Sprite.textHeight + 12;
            // The balloon is at least 64 pixels wide, which is the text width plus 12 for margins.
            if (balloonWidth < 64) {
                balloonWidth = 64;
                lineToDraw = dialogLine;
            } else if (balloonWidth > 115) {
                lineToDraw = dialogLine;
                sprites[3].layoutText(lineToDraw, null);
                balloonWidth = Sprite.textWidth + 12;
                balloonHeight = Sprite.textHeight + 12;

            }

            // keep the balloon on screen
            if (xLeft - (balloonWidth >> 1) < 0) {
                offset = -(xLeft - (balloonWidth >> 1));
            }
            if (xLeft + (balloonWidth >> 1) > screenWidth) {
                offset = screenWidth - (xLeft + (balloonWidth >> 1));
            }

            backBuffer.setColor(0xffffff);
            fillRoundRect((xLeft - (balloonWidth >> 1)) + offset, ((yLeft - balloonHeight) + 35) + 3 + 2, balloonWidth, balloonHeight - 4 - 4 - 9, 16, 16);
            backBuffer.setColor(0x000000);
            drawRoundRect((xLeft - (balloonWidth >> 1)) + offset, ((yLeft - balloonHeight) + 35) + 3 + 2, balloonWidth, balloonHeight - 4 - 4 - 9, 16, 16);

            int mirror = 0;
            int drawPos = xLeft;
            int tailX = xLeft;
            // Tail side 1 mirrors the tail and moves it 28 pixels left. The tail is then kept
            // between x 6 and 124, allowing for its 28-pixel width.
            if (tailSide == 1) {
                drawPos -= 28;
                mirror = 1;
            }
            if (drawPos < 6) {
                tailX = xLeft + (-drawPos + 6);
            }
            if (xLeft + (1 - tailSide) * 28 > 124) {
                tailX = 124 - ((1 - tailSide) * 28);
            }


            sprites[5].drawFrame(backBuffer, 0, tailX, ((yLeft + 35) - 3) - 9, mirror, 0, 0);
            if (lineToDraw == "") {
                lineToDraw = dialogLine;
            }
            drawHudText(3, 1, lineToDraw, xLeft + offset, ((yLeft - (balloonHeight >> 1)) + 35), 3);

        } catch (Exception e) {
            new StringBuffer().append("Bubble Draw Failed ").append(e);
        }

    }

    /**
     * Returns the position of command in commandOrder, or 0 when it is absent, which is also the
     * position of command 0.
     */
    private static int indexOfMenuOrder(int command) {
        for (int i = 0; i < commandOrder.length; i++) {
            if (commandOrder[i] == command) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns one more than the number of newline characters, so empty text counts as one line.
     */
    private static int countLines(String text) {
        int count = 1;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (new StringBuffer().append(chars[i]).append("").toString().equals("\n")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shows literal text with menuState 0 and eventId -1, wrapping it 20 pixels narrower than
     * Layout2.textWidth and keeping its height in panelHeight. pendingCursorStep 2 starts one-shot
     * 2 directly. pendingCursorStep 5 starts lead-in 10 and sets pendingCursorStep to 2, so
     * updateCursor then chains 5 and loop 6.
     */
    private static void setText(String text) {
        menuState = 0;
        eventId = -1;

        currentText = text;
        spriteText = sprites[2].wrapToWidth(currentText, Layout2.textWidth - 20);
        sprites[2].layoutText(spriteText, null);
        panelHeight = Sprite.textHeight;

        switch (pendingCursorStep) {
            case 2:
                menuCursor.play(2, 1);
                break;

            case 5:
                menuCursor.play(10, 1);
                pendingCursorStep = 2;
                break;
        }

        needsRedraw = true;
    }

    /**
     * Like setText but takes the text by id, uses menuState 1 and resets answerIndex and
     * pageOffset. With pendingCursorStep 5, id 375 starts lead-in 4 and other ids start 10;
     * updateCursor then chains 2 and loop 3. updateMenu also checks eventId 375 to choose its
     * transition.
     */
    private static void setTextFromId(int textId, int b, boolean bossOption) {

        menuState = 1;

        bossAvailable = bossOption;
        eventId = textId;

        currentText = textById(eventId);
        answerIndex = 0;
        pageOffset = 0;
        spriteText = sprites[2].wrapToWidth(currentText, Layout2.textWidth - 20);
        sprites[2].layoutText(spriteText, null);
        panelHeight = Sprite.textHeight;

        switch (pendingCursorStep) {
            case 2:
                menuCursor.play(2, 1);
                break;

            case 5:
                if (textId == 375) {
                    menuCursor.play(4, 1);
                } else {
                    menuCursor.play(10, 1);
                }
                pendingCursorStep = 2;
                break;
        }

        needsRedraw = true;
    }
}
