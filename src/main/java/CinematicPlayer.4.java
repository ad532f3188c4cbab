/*
 * Runs a set of menu screens on a J2ME canvas: a scrolling list of text entries with a highlighted
 * selection, an animated tiled menu frame, speech bubbles and message panels. It also saves
 * progress values to a record store and loads them back. All state is held in static fields shared
 * by the methods. tickMenu advances gameMenu and carries out the request code held in lives.
 * showText and showTextForId fill messageText and panelHeight for the panel. drawMenuList reads
 * gold, experience, visibleRows, currentIndex and menuItems to lay out the rows. saveGameData
 * packs ints into saveData at fixed offsets and loadGameData unpacks them, so the offsets in the
 * two methods must match.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CinematicPlayer extends GameCanvas implements LayoutConstants, Renderable, HudLayout2 {
    /**
     * drawMenuList reads this. State 23 and state 13 each grey out list entries by their own
     * rules.
     */
    public static int curState;
    public static boolean sessionFlag;
    public static Sprite[] sprites;
    public static int score2;
    public static int bestTime;
    public static int loadedValue20;
    public static int loadedValue24;
    public static int loadedValue28;
    public static int armorPoints;
    public static String messageText;
    public static int storedValue10;
    /**
     * A 50-byte buffer holding the whole save record. Ints are stored big-endian at offsets 10,
     * 14, 20, 24, 28, 32, 40 and 44. Single values are stored at bytes 0, 18, 36, 37 and 38.
     */
    public static byte[] saveData;
    public static int focusY;
    private static int prevIndexY = -1;
    private static int bottomMessageId = -1;
    private static boolean active = false;
    /**
     * In each entry, the low 28 bits are a string id and the top bit marks the entry as disabled.
     * drawMenuList uses only the first experience entries.
     */
    private static int[] menuItems = new int[30];
    private static int currentIndex;
    private static int gold;
    private static int experience;
    private static int visibleRows;
    /**
     * Holds a pending request code, not a count. tickMenu handles 1 to 4, and showText and
     * showTextForId turn 5 into 2. Handling a request usually resets it to 0.
     */
    private static int lives;
    /**
     * How many pixels the selected label overflows its 108-pixel column, plus a margin of 10. Zero
     * or negative means the label fits.
     */
    private static int comboCount = 0;
    private static int scrollOffset = 0;
    /**
     * The lookup table searched by indexOfMenuId. The position of an id in this array is what that
     * method returns.
     */
    public static final int[] stateIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};
    private static int[] bonusIndexes;
    private static int[] bonusIds;
    private static int[] descriptionKeys;
    private static int[] effectIdsB;
    private static boolean promptOpen;
    private static int mode;
    private static int currentTextId;
    private static String currentText;
    private static int lastArg;
    private static boolean allowSkip;
    private static int panelHeight;
    private static int savedSelection;
    private static int[] buttonTable;
    private static boolean finished;
    private static byte[] cinematicBytes;
    private static int bitShift;
    private static byte igpSeen;
    private static Image[] backgroundImages;
    private static TileLayer gameMenu;
    private static TileLayer bubbleMenu;
    /**
     * Set to -1 so tickMenu handles a request without waiting for the gameMenu animation to
     * finish. Set to 1 after a prompt has been handled.
     */
    private static int actionLatch;
    private static int achievementMask;
    private static int storedByte18;
    private static int storedValue20;
    private static int storedValue24;
    private static int storedValue28;
    private static int storedValue32;
    private static boolean needsRedraw;
    /**
     * The horizontal scroll position of a wide icon label. drawMenuList lowers it every frame and
     * puts it back to 30 once the text has scrolled past.
     */
    private static int igpOffset;

    /**
     * Advances the gameMenu animation. While the animation runs, and actionLatch is not -1, it
     * only asks for a redraw. Once the animation ends or the latch is -1, it carries out the
     * request in lives. Always returns false.
     */
    private static boolean tickMenu(boolean unused) {
        // A new request arriving while nothing is latched is handled in this same tick, because -1
        // skips the wait for the animation. A latch of 1 is never cleared here, so later requests
        // wait for the animation.
        if (lives != 0 && actionLatch == 0) {
            actionLatch = -1;
        }
        gameMenu.update(GameCanvas.deltaTime);
        if (!gameMenu.isFinished() && actionLatch != -1) {
            needsRedraw = true;
        } else if (lives == 4) {
            // Request 4 passes focusY to setLevelIndex. Request 1 always passes 4.
            setLevelIndex(focusY);
            lives = 0;
        } else if (lives == 1) {
            setLevelIndex(4);
            lives = 0;
        } else if (lives == 2) {
            TileLayer menu1;
            new StringBuffer().append(" gameMenus.GetAnim() ").append((menu1 = gameMenu).tileIndex);
            TileLayer menu2;
            TileLayer menu3;
            // Unless the current tile is 10 or 4, this plays tile 6 or 3 (mode 0 or 1) and clears
            // the request. Otherwise the else branch plays tile 5 or 2 and leaves lives at 2, so
            // this branch runs again on a later tick.
            if ((menu2 = gameMenu).tileIndex != 10 && (menu3 = gameMenu).tileIndex != 4) {
                promptOpen = true;
                switch (mode) {
                    case 0:
                        gameMenu.setTile(6, -1);
                        break;
                    case 1:
                        gameMenu.setTile(3, -1);
                        break;
                    default:
                        break;
                }
                actionLatch = 1;
                lives = 0;
            } else {
                promptOpen = true;
                switch (mode) {
                    case 0:
                        gameMenu.setTile(5, 1);
                        break;
                    case 1:
                        gameMenu.setTile(2, 1);
                        break;
                    default:
                        break;
                }
                actionLatch = 1;
            }
        } else if (lives == 3) {
            // Request 3 closes the prompt and asks for a redraw.
            promptOpen = false;
            actionLatch = 1;
            needsRedraw = true;
            lives = 0;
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
        GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        TileLayer menu1;
        (menu1 = gameMenu).offsetX = menuX;
        menu1.offsetY = menuY;
        gameMenu.draw();
    }

    private static void drawMenuItems(Graphics graphics, int baseY) {
        drawMenuList(graphics, 0, baseY, 3);
    }

    private static void drawMenuList(Graphics graphics, int unused1, int baseY, int unused2) {
        int arrowX = -1;
        int arrowY = -1;
        // Centres the visible rows, 14 pixels each, on baseY. For example, with experience 5 and
        // visibleRows 3, three rows are drawn. rowY starts at baseY-14, so the rows land at
        // baseY-14, baseY and baseY+14.
        int rowY = baseY - (((experience < visibleRows ? experience : visibleRows) - 1) * 14 >> 1);
        for (int row = 0; row < (experience < visibleRows ? experience : visibleRows); row++) {
            int index;
            // gold is the first visible entry, and the list wraps around. With gold 4 and
            // experience 5, row 2 shows entry 1. A negative gold can give a negative remainder.
            // Such rows are skipped, but rowY still moves down.
            if ((index = (gold + row) % experience) >= 0) {
                int id;
                String label = GameCanvas.getString(id = menuItems[index] & 0xfffffff);
                Sprite sprite = sprites[2];
                String upperLabel = label.toUpperCase();
                Sprite sprite1 = sprite;
                sprite.measure(upperLabel, null);
                int textWidth = Sprite.measuredWidth;
                int labelHeight = Sprite.measuredHeight + 3;
                // The top bit marks a disabled entry
                if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
                    sprites[2].setPalette(1);
                } else if (row + gold == currentIndex) {
                    // Example: a 120-pixel label gives 120+5-108 = 17, which becomes 27. A label
                    // that fits leaves comboCount zero or negative, and it is then centred.
                    if ((comboCount = textWidth + 5 - 108) > 0) {
                        comboCount += 10;
                    }
                    sprites[2].setPalette(0);
                    TileLayer menu1;
                    TileLayer menu2;
                    TileLayer menu3;
                    TileLayer menu4;
                    TileLayer menu5;
                    TileLayer menu6;
                    TileLayer menu7;
                    // The highlight bar, the sprite frame and the animated bubbleMenu are drawn
                    // behind the selected row only while gameMenu shows one of these tiles.
                    if ((menu1 = gameMenu).tileIndex == 3 || (menu2 = gameMenu).tileIndex == 6 || (menu3 = gameMenu).tileIndex == 9 || (menu4 = gameMenu).tileIndex == 22
                            || (menu5 = gameMenu).tileIndex == 25 || (menu6 = gameMenu).tileIndex == 28 || (menu7 = gameMenu).tileIndex == 18) {
                        GameCanvas.screenGraphics.setColor(7721215);
                        GameCanvas.fillRect(94, rowY + 4 - labelHeight, 136, labelHeight - 1);
                        Sprite sprite2 = sprites[5];
                        Graphics screen = GameCanvas.screenGraphics;
                        int boxY = rowY + 4 - labelHeight;
                        Graphics graphics1 = screen;
                        Sprite sprite3 = sprite2;
                        sprite2.paintFrame(graphics1, 72, 93, boxY, 0, 0, 0);
                        TileLayer bubble1 = bubbleMenu;
                        int bubbleY = rowY + 4 - labelHeight;
                        TileLayer bubble2 = bubble1;
                        bubble1.offsetX = 230;
                        bubble2.offsetY = bubbleY;
                        bubbleMenu.update(GameCanvas.deltaTime);
                        bubbleMenu.draw();
                    }
                } else {
                    sprites[2].setPalette(0);
                }
                // In state 23, entry 2 is greyed when countComics returns 0. Entries 3 and 4 are
                // greyed when achievement bit 1 or bit bitShift+1 is clear. Entry 5 is greyed when
                // both bits are clear.
                if (curState == 23 && (index == 2 && countComics() == 0 || index == 3 && (achievementMask >> 1 & 1) == 0
                        || index == 4 && (achievementMask >> bitShift + 1 & 1) == 0
                        || index == 5 && (achievementMask >> bitShift + 1 & 1) == 0 && (achievementMask >> 1 & 1) == 0)) {
                    sprites[2].setPalette(1);
                }
                if (curState == 13 && (achievementMask & 1 << index) == 0) {
                    sprites[2].setPalette(1);
                }
                int hasIcon = 0;
                // Keeps the palette chosen so far, so the icon palette set below applies only
                // while this label is drawn. It is restored after the label is drawn.
                int savedOffset = sprites[2].getPalette();
                // Ids 49 to 51 are icon entries drawn with palette 2. The test for 51 compares the
                // full value, so a disabled 51 (top bit set) does not take the savedOffset-2
                // palette.
                if ((menuItems[index] & 0xfffffff) == 49 || (menuItems[index] & 0xfffffff) == 50 || (menuItems[index] & 0xfffffff) == 51) {
                    hasIcon = 1;
                    sprites[2].setPalette(2);
                    if (menuItems[index] == 51) {
                        Sprite sprite2 = sprites[2];
                        int offsetY = savedOffset - 2;
                        Sprite sprite3 = sprite2;
                        sprite2.currentPalette = offsetY;
                    }
                }
                if (hasIcon != 0 && textWidth > HudLayout2.LIST_WIDTH) {
                    // Too wide: scroll the label horizontally inside the clip
                    GameCanvas.setClip(11, 0, HudLayout2.LIST_WIDTH, GameCanvas.screenHeight);
                    int offsetY = GameCanvas.screenWidth - 42 - textWidth;
                    int currentOffset = igpOffset;
                    int offsetY1 = offsetY;
                    // Clamps the scroll offset between 0 and screenWidth-42-textWidth, so the text
                    // moves left only until its right end comes into view.
                    int min = Math.min(0, Math.max(offsetY, currentOffset));
                    Sprite sprite2 = sprites[2];
                    String upper2 = label.toUpperCase();
                    int textY = rowY + 15;
                    int textX = min + 21;
                    String upper3 = upper2;
                    Graphics graphics1 = graphics;
                    Sprite sprite3 = sprite2;
                    sprite2.drawString(graphics1, upper3, textX, textY, 6, true);
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Moves the label left by 40 pixels for every 1024 units of deltaTime. For
                    // example, a deltaTime of 64 moves it 2 pixels.
                    igpOffset -= 40 * GameCanvas.deltaTime >> 10;
                    // Once the label's right end plus margins has passed the list width, the
                    // scroll starts again from 30.
                    if (10 + igpOffset + textWidth + 30 < HudLayout2.LIST_WIDTH) {
                        igpOffset = 30;
                        new StringBuffer().append("igpOffset :").append(igpOffset);
                    }
                } else {
                    int overflow = comboCount;
                    int scrollLimit = scrollOffset;
                    int offsetY = overflow;
                    int min;
                    // The overflow is clamped to scrollOffset and to at least 0. That value shifts
                    // the selected label left inside the 108-pixel clip that starts at x 107.
                    int max = Math.max(0, min = Math.min(overflow, scrollLimit));
                    GameCanvas.setClip(107, 0, 108, GameCanvas.screenHeight);
                    if (row + gold == currentIndex) {
                        if (comboCount > 0) {
                            Sprite sprite2 = sprites[2];
                            String upper2 = label.toUpperCase();
                            int textY = rowY;
                            int textX = 112 - max;
                            String upper3 = upper2;
                            Graphics graphics1 = graphics;
                            Sprite sprite3 = sprite2;
                            sprite2.drawString(graphics1, upper3, textX, textY, 6, true);
                        } else {
                            Sprite sprite2 = sprites[2];
                            String upper2 = label.toUpperCase();
                            int textX = GameCanvas.screenWidth >> 1;
                            int textY = rowY;
                            int textX1 = textX;
                            String upper3 = upper2;
                            Graphics graphics1 = graphics;
                            Sprite sprite3 = sprite2;
                            sprite2.drawString(graphics1, upper3, textX1, textY, 3, true);
                        }
                    } else if (textWidth + 5 - 108 > 0) {
                        // Unselected labels that do not fit are cut off with an ellipsis
                        int textX = 10;
                        // Cuts the label to 10 characters, or to 9 when the tenth is a space, then
                        // adds "...". For example, "ABCDEFGHI JK" becomes "ABCDEFGHI...".
                        if (label.charAt(9) == ' ') {
                            textX = 9;
                        }
                        String shortLabel = new StringBuffer().append(label.substring(0, textX)).append("...").toString();
                        Sprite sprite2 = sprites[2];
                        String upper2 = shortLabel.toUpperCase();
                        int textY = rowY;
                        String upper3 = upper2;
                        Graphics graphics1 = graphics;
                        Sprite sprite3 = sprite2;
                        sprite2.drawString(graphics1, upper3, 112, textY, 6, true);
                    } else {
                        Sprite sprite2 = sprites[2];
                        String upper2 = label.toUpperCase();
                        int textX = GameCanvas.screenWidth >> 1;
                        int textY = rowY;
                        int textX1 = textX;
                        String upper3 = upper2;
                        Graphics graphics1 = graphics;
                        Sprite sprite3 = sprite2;
                        sprite2.drawString(graphics1, upper3, textX1, textY, 3, true);
                    }
                    GameCanvas.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                Sprite sprite2 = sprites[2];
                int savedD4 = savedOffset;
                Sprite sprite3 = sprite2;
                sprite2.currentPalette = savedD4;
                // Picks an arrow position for an icon entry while igpSeen is 0. For example, with
                // screenWidth 240 and textWidth 100, the arrow sits at x (340>>1)+10 = 180, 2
                // pixels above the row.
                if (Device.hasIgp() && hasIcon != 0 && igpSeen == 0) {
                    if (textWidth <= 155) {
                        arrowX = (GameCanvas.screenWidth + textWidth >> 1) + 10;
                        arrowY = rowY - 2;
                        new StringBuffer().append("1 ================== igpArrowY: ").append(arrowY)
                                .append("  --    IGP_ARROW_Y_OFFSET: ").append(-2);
                    } else {
                        // Labels wider than 155 pixels put the arrow 18 pixels below the row
                        // instead, with x capped at 190.
                        arrowX = Math.min(190, (GameCanvas.screenWidth + textWidth >> 1) - 60);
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
        int textIdCopy = textId;
        String label = GameCanvas.getString(textId);
        String shown = "";
        int edgeShift = 0;
        try {
            Sprite sprite = sprites[1];
            String text = label;
            Sprite sprite1 = sprite;
            sprite.measure(text, null);
            int width = Sprite.measuredWidth + 12;
            int height = Sprite.measuredHeight + 12;
            // For widths from 64 to 160, shown stays "" at this point. The check near the end then
            // falls back to the full label.
            if (width < 64) {
                width = 64;
                shown = label;
            } else if (width > 160) {
                shown = sprites[1].wrapText(label, 160);
                Sprite sprite2 = sprites[1];
                String shown2 = shown;
                Sprite sprite3 = sprite2;
                sprite2.measure(shown2, null);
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
            GameCanvas.screenGraphics.setColor(16777215);
            GameCanvas.fillRoundRect(centerX - (width >> 1) + edgeShift, centerY - height + 25, width, height, 16, 16);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.drawRoundRect(centerX - (width >> 1) + edgeShift, centerY - height + 25, width, height, 16, 16);
            int flip = 0;
            int tailX = centerX;
            int tailX2 = centerX;
            // Side 1 moves the tail 28 pixels left and flips its frame. The tail is drawn at
            // tailX2, which starts at centerX and is moved only by the two limits below.
            if (side == 1) {
                tailX -= 28;
                flip = 1;
            }
            if (tailX < 6) {
                tailX2 = centerX + (-tailX + 6);
            }
            // Keeps the tail's right extent within 312. The check uses 28 pixels of extra reach
            // for side 0 and none for side 1.
            if (centerX + (1 - side) * 28 > 312) {
                tailX2 = 312 - (1 - side) * 28;
            }
            Sprite sprite2 = sprites[5];
            Graphics screen = GameCanvas.screenGraphics;
            int flipCopy = flip;
            int tailY = centerY + 25;
            int tailX3 = tailX2;
            Graphics graphics = screen;
            Sprite sprite3 = sprite2;
            sprite2.paintFrame(graphics, 0, tailX3, tailY, flipCopy, 0, 0);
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
     * Returns the position of id in stateIds. For example, id 7 gives 4. An id not in the table
     * also gives 0, which cannot be told apart from id 0.
     */
    public static int indexOfMenuId(int id) {
        for (int i = 0; i < stateIds.length; i++) {
            if (stateIds[i] == id) {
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
        mode = 0;
        currentTextId = -1;
        currentText = text;
        messageText = sprites[2].wrapText(currentText, HudLayout2.TEXT_WIDTH - 20);
        Sprite sprite = sprites[2];
        String messageCopy = messageText;
        Sprite sprite1 = sprite;
        sprite.measure(messageCopy, null);
        panelHeight = Sprite.measuredHeight;
        switch (lives) {
            case 2:
                gameMenu.setTile(2, 1);
                break;
            case 5:
                gameMenu.setTile(10, 1);
                lives = 2;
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
        mode = 1;
        allowSkip = true;
        currentTextId = textId;
        int textIdCopy = textId;
        currentText = GameCanvas.getString(textId);
        lastArg = 0;
        savedSelection = 0;
        messageText = sprites[2].wrapText(currentText, HudLayout2.TEXT_WIDTH - 20);
        Sprite sprite = sprites[2];
        String messageCopy = messageText;
        Sprite sprite1 = sprite;
        sprite.measure(messageCopy, null);
        panelHeight = Sprite.measuredHeight;
        switch (lives) {
            case 2:
                gameMenu.setTile(2, 1);
                break;
            case 5:
                if (textId == 383) {
                    gameMenu.setTile(4, 1);
                } else {
                    gameMenu.setTile(10, 1);
                }
                lives = 2;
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
        int savedPrevY = prevIndexY;
        int savedBottomId = bottomMessageId;
        boolean savedActive = active;
        if (mode == 1) {
            if (allowSkip) {
                setMessage(2, 0, true);
            } else {
                setMessage(-1, 0, true);
            }
            TileLayer menu1;
            TileLayer menu2;
            if ((menu1 = gameMenu).tileIndex == 4 || (menu2 = gameMenu).tileIndex == 7) {
                setMessage(-1, -1, false);
            }
        } else {
            setMessage(-1, 1, true);
        }
        drawMessages(graphics);
        setMessage(savedBottomId, savedPrevY, savedActive);
    }

    // Replaces each "%sN" placeholder (N a digit) with args[N]
    public static String formatPattern(String pattern, String[] args) {
        String result = "";
        int indexOf;
        // 37 is the '%' character. A pattern with no '%' is returned unchanged.
        if ((indexOf = pattern.indexOf(37)) < 0) {
            return pattern;
        }
        int start = 0;
        int pos = 0;
        do {
            // Example: "%s0 of %s1" with {"3","5"} gives "3 of 5". Each match copies the text
            // since the last placeholder, adds args[digit], and skips the three placeholder
            // characters.
            if ((pos = pattern.indexOf(37, pos)) >= 0 && pos != pattern.length() - 1) {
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
        return GameCanvas.getString(id);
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
        if (buttonTable == null) {
            buttonTable = new int[256];
        }
        // Refilling is skipped when the first entry already matches. This relies on every entry
        // having been set to the same value together.
        if (buttonTable[0] != value) {
            for (int i = 0; i < buttonTable.length; i++) {
                buttonTable[i] = value;
            }
        }
    }

    // Fills the rectangle with 16x16 blocks of buttonTable, clipped to the current clip
    private static void fillTiledRect(int x, int y, int width, int height) {
        int clipX = GameCanvas.screenGraphics.getClipX();
        int clipY = GameCanvas.screenGraphics.getClipY();
        int clipWidth = GameCanvas.screenGraphics.getClipWidth();
        int clipHeight = GameCanvas.screenGraphics.getClipHeight();
        // Narrows the clip to the overlap of the rectangle and the current clip. For example, a
        // clip of 0,0,240,320 and a rectangle of -10,5,50,20 give a clip of 0,5,40,20, so blocks
        // past the rectangle edge are cut off.
        GameCanvas.setClip(x > clipX ? x : clipX, y > clipY ? y : clipY,
                (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - (x > clipX ? x : clipX),
                (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - (y > clipY ? y : clipY));
        for (int tx = x; tx < width + x; tx += 16) {
            for (int ty = y; ty < height + y; ty += 16) {
                GameCanvas.screenGraphics.drawRGB(buttonTable, 0, 16, tx, ty, 16, 16, true);
            }
        }
        // Puts back the caller's clip, which was saved at the start.
        GameCanvas.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Replaces saveData with a new 50-byte buffer of defaults and zeroes the matching progress
     * fields. Byte 36 and Actor.savedCount are both set to 3, and byte 0 gets the first effectIdsB
     * entry.
     */
    private static void resetGameData() {
        (saveData = new byte[50])[7] = 1;
        saveData[4] = 1;
        saveData[6] = 0;
        saveData[9] = 0;
        saveData[0] = (byte) effectIdsB[0];
        saveData[38] = 0;
        saveData[44] = 0;
        saveData[40] = 0;
        saveData[49] = 0;
        storedValue10 = 0;
        achievementMask = 0;
        storedByte18 = 0;
        bestTime = 0;
        score2 = 0;
        sessionFlag = false;
        storedValue20 = 0;
        loadedValue20 = 0;
        storedValue24 = 0;
        loadedValue24 = 0;
        storedValue28 = 0;
        loadedValue28 = 0;
        saveData[36] = 3;
        Actor.savedCount = 3;
        storedValue32 = 0;
        Actor.counter = 0;
        loadedValue28 = 0;
        saveData[37] = 1;
    }

    // Packs the progress values big-endian into the "Spidey4" record
    public static void saveGameData() {
        try {
            // Bytes 2 and 49 are always written as 0, and byte 38 takes igpSeen. The other offsets
            // must stay the same as the ones loadGameData reads.
            saveData[2] = 0;
            saveData[10] = (byte) (storedValue10 >> 24);
            saveData[11] = (byte) (storedValue10 >>> 16);
            saveData[12] = (byte) (storedValue10 >>> 8);
            saveData[13] = (byte) storedValue10;
            saveData[14] = (byte) (achievementMask >> 24);
            saveData[15] = (byte) (achievementMask >>> 16);
            saveData[16] = (byte) (achievementMask >>> 8);
            saveData[17] = (byte) achievementMask;
            saveData[18] = (byte) storedByte18;
            saveData[38] = igpSeen;
            saveData[20] = (byte) (storedValue20 >> 24);
            saveData[21] = (byte) (storedValue20 >>> 16);
            saveData[22] = (byte) (storedValue20 >>> 8);
            saveData[23] = (byte) storedValue20;
            saveData[24] = (byte) (storedValue24 >> 24);
            saveData[25] = (byte) (storedValue24 >>> 16);
            saveData[26] = (byte) (storedValue24 >>> 8);
            saveData[27] = (byte) storedValue24;
            saveData[28] = (byte) (storedValue28 >> 24);
            saveData[29] = (byte) (storedValue28 >>> 16);
            saveData[30] = (byte) (storedValue28 >>> 8);
            saveData[31] = (byte) storedValue28;
            saveData[32] = (byte) (storedValue32 >> 24);
            saveData[33] = (byte) (storedValue32 >>> 16);
            saveData[34] = (byte) (storedValue32 >>> 8);
            saveData[35] = (byte) storedValue32;
            saveData[44] = (byte) (score2 >> 24);
            saveData[45] = (byte) (score2 >>> 16);
            saveData[46] = (byte) (score2 >>> 8);
            saveData[47] = (byte) score2;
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
            storedValue10 = (saveData[10] & 0xff) << 24 | (saveData[11] & 0xff) << 16 | (saveData[12] & 0xff) << 8 | saveData[13] & 0xff;
            achievementMask = (saveData[14] & 0xff) << 24 | (saveData[15] & 0xff) << 16 | (saveData[16] & 0xff) << 8 | saveData[17] & 0xff;
            // Read without a mask, so this value ranges from -128 to 127.
            storedByte18 = saveData[18];
            igpSeen = saveData[38];
            // The loadedValue and armorPoints fields get the same numbers as their stored
            // counterparts, so both copies start equal after a load.
            loadedValue20 = storedValue20 = (saveData[20] & 0xff) << 24 | (saveData[21] & 0xff) << 16 | (saveData[22] & 0xff) << 8 | saveData[23] & 0xff;
            loadedValue24 = storedValue24 = (saveData[24] & 0xff) << 24 | (saveData[25] & 0xff) << 16 | (saveData[26] & 0xff) << 8 | saveData[27] & 0xff;
            loadedValue28 = storedValue28 = (saveData[28] & 0xff) << 24 | (saveData[29] & 0xff) << 16 | (saveData[30] & 0xff) << 8 | saveData[31] & 0xff;
            armorPoints = storedValue32 = (saveData[32] & 0xff) << 24 | (saveData[33] & 0xff) << 16 | (saveData[34] & 0xff) << 8 | saveData[35] & 0xff;
            bestTime = (saveData[40] & 0xff) << 24 | (saveData[41] & 0xff) << 16 | (saveData[42] & 0xff) << 8 | saveData[43] & 0xff;
            score2 = (saveData[44] & 0xff) << 24 | (saveData[45] & 0xff) << 16 | (saveData[46] & 0xff) << 8 | saveData[47] & 0xff;
            Actor.savedCount = saveData[36];
            sessionFlag = false;
            saveData[37] = 1;
        }
        // Fall back to the first entry if byte 0 holds an unknown value
        int found = 0;
        // Runs after both the load path and the default path, so byte 0 always holds an effectIdsB
        // value when this method returns.
        for (int i = 0; i < effectIdsB.length; i++) {
            if (effectIdsB[i] == saveData[0]) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            saveData[0] = (byte) effectIdsB[0];
        }
    }

    /**
     * Reads the record, changes one byte and writes it back. The in-memory saveData is left as it
     * was, so a later saveGameData writes saveData's own byte at that index back over this change.
     */
    private static void setSaveByte(int index, int value) {
        byte[] bytes;
        (bytes = GameCanvas.readRecord("Spidey4"))[index] = (byte) value;
        GameCanvas.writeRecord("Spidey4", bytes);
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
}
