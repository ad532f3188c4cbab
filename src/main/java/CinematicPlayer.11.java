/*
 * Drives several menu screens and one scrolling text screen, each a method that takes a phase
 * number so the caller can enter it, feed it input, paint it and leave it. The screens share
 * static state: the cursor currentIndex, the menuItems ids, choiceSlots for cursors kept between
 * visits, and needsRedraw, which skips painting when nothing changed. When a screen hands control
 * on, it sets focusY, focusX and lives together, then calls gameMenu.setTile or setLevelIndex.
 * Unlock state is read from achievementMask, bitShift and saveData, and option choices are stored
 * through setSaveByte. fadeTransition builds its text layout and gradient images on entry, scrolls
 * during input and drops the images on exit.
 */
import javax.microedition.lcdui.Image;

public final class CinematicPlayer extends MainCanvas implements LayoutConstants, Renderable, HudLayout2 {

  public static FontSprite[] sprites;

  public static String dialogText;

  public static String messageText;

  private static int dMIndex;

  public static short[] shortsA;

  private static int eiIndex;

  /**
   * Passed unchanged to drawWrappedText; fadeTransition sets it to 9999 on entry.
   */
  public static int cxIndex;

  /**
   * Line spacing of the scrolling text: the font's lineHeight plus 4 pixels.
   */
  public static int ckIndex;

  /**
   * Vertical position of the scrolling text in 1/256 pixel units, so screenHeight << 8 places its
   * top at the bottom edge.
   */
  private static int loadProgress;

  private static boolean flagV;

  private static boolean flagT;

  private static boolean flagB;

  private static int gold;

  private static int experience;

  private static int lives;

  private static int score;

  private static int currentIndex;

  private static int achievementMask;

  private static int actionLatch;

  public static int currentAction;

  /**
   * Maps a menu position to the state id that is started or described; the same id indexes
   * cellOffsets and picks message 305 plus the id.
   */
  public static final int[] stateIds = {0, 2, 1, 3, 7, 6, 9, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18};

  /**
   * Parallel to stateIds: every entry equals 130 plus the state id at the same index, for example
   * 137 for the 7 at index 4.
   */
  private static int[] achievementIds = {130, 132, 131, 133, 137, 136, 139, 138, 140, 141, 142, 143, 144, 145, 146, 147, 148};

  private static Image backgroundImages[];

  private static TileLayer gameMenu;

  private static TileLayer hintPanel;

  private static int bonusIds[];

  private static int cellOffsets[];

  private static int bonusIndexes[];

  private static int cursorFrames[];

  private static int codeMenuIds[];

  private static int alternateOptions[];

  private static int cellTimers[];

  private static byte[] cinematicBytes;

  private static Image gradientDark;

  private static Image gradientLight;

  /**
   * Each screen keeps its cursor here under the same number it passes first to setMenu, so this
   * array covers menu numbers 0 to 10.
   */
  private static int choiceSlots[] = new int[11];
  /**
   * Entries are compared only through the mask 268435455, which keeps the low 28 bits and ignores
   * the top four.
   */
  private static int menuItems[] = new int[30];


  /**
   * Set on entry and cleared after each paint, so phase 2 draws only once per change unless
   * MainCanvas.forceRedraw is set.
   */
  private static boolean needsRedraw;

  /**
   * When set, the next input tick of bonusScreen is consumed without reading the menu or any
   * action.
   */
  private static boolean commandPending;

  private static int bitShift;

  private static boolean cheatOne;

  private static int countMsgBase;
  private static int[] oddFrames;

  private static int[] evenFrames;

  public static int focusX;
  public static int focusY;

  public static byte[] saveData;

  // Screen phases: 0 enters, 1 handles input, 2 paints, 3 stores the cursor on leaving.
  private void levelSelectScreen(int phase) {
    int time;

    if (phase == 0) {
      // Lists all seventeen entries first; without cheatOne, entries whose index exceeds
      // saveData[9] are then removed, so a value of 2 leaves 130, 132 and 131.
      setMenu(6, achievementIds, 1, 3);
      if (!cheatOne) {
        for (time = 0; time < achievementIds.length; ++time) {
          if (time > saveData[9]) {
            removeMenuItem(achievementIds[time], false);
          }
        }
      }

      setMessage(2, 0, false);
      hintPanel.setTile(44, -1);
      hintPanel.offsetX = MainCanvas.screenWidth >> 1;
      hintPanel.offsetY = 65;
      needsRedraw = true;
    }

    if (phase == 3) {
      choiceSlots[6] = currentIndex;
    }

    if (phase == 1) {
      updateMenu();
      time = MainCanvas.getAction();
      // Actions 18, 5 and 11 all start the highlighted state; focusY, focusX and setLevelIndex(4)
      // are set only after currentAction, so the next stage sees the chosen id.
      if (time == 18 || time == 5 || time == 11) {
        playSoundEffect(13, false);

        currentAction = stateIds[currentIndex];
        stopSoundEffects();
        focusY = 14;
        focusX = 1;
        setLevelIndex(4);
      } else if (time == 19) {
        playSoundEffect(13, false);
        lives = 4;
        focusY = 6;
        gameMenu.setTile(23, 1);
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || MainCanvas.forceRedraw)) {
      MainCanvas.screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);
      fillPattern(0x90000000);
      fillTiledRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      if (!flagB) {
        setMenuPosition(LayoutConstants.menuX, LayoutConstants.menuY);
        // The && binds tighter than ||, so state 22 always shows the panel, while state 21 shows
        // it only while gameMenu.timer is positive.
        if (gameMenu.state == 22 || gameMenu.state == 21
            && gameMenu.timer > 0) {
          sprites[2].drawText(MainCanvas.screenGraphics, MainCanvas.getMessage(45),
              MainCanvas.screenWidth >> 1, 65, 17, true);
          int itemId;
          // The hint panel animates only once at least one entry beyond the first is unlocked,
          // meaning saveData[9] is 1 or more.
          if (saveData[9] + 1 > 1) {
            hintPanel.update(MainCanvas.frameDelta);
            hintPanel.draw();
          }

          // The counter reads position over total, for example "2/3" when the cursor is on the
          // second entry and saveData[9] is 2; with cheatOne the total comes from experience
          // instead.
          if (cheatOne) {
            sprites[1].drawText(MainCanvas.screenGraphics, 1 + currentIndex
                + "/" + experience, HudLayout2.counterX, 50, 24, true);
          } else {
            sprites[1].drawText(MainCanvas.screenGraphics, 1 + currentIndex
                + "/" + (saveData[9] + 1), HudLayout2.counterX, 50, 24, true);
          }

          // Strips the top four bits so the id can be used as a message number.
          itemId = menuItems[currentIndex] & 268435455;
          sprites[1].setAlign(0);
          sprites[1].drawText(MainCanvas.screenGraphics, MainCanvas.getMessage(itemId),
              (MainCanvas.screenWidth >> 1) + 1, 75, 17, true);
          sprites[13].drawAnimation(MainCanvas.screenGraphics, cellOffsets[stateIds[currentIndex]],
              MainCanvas.screenWidth >> 1, 115, 0, 0, 0);
          // Wraps the description to the screen width minus 210 pixels before drawing it below the
          // animation.
          String desc = sprites[1].wrapToWidth(
              MainCanvas.getMessage(305 + stateIds[currentIndex]), MainCanvas.screenWidth - 210);
          sprites[1]
              .drawText(MainCanvas.screenGraphics, desc, (MainCanvas.screenWidth >> 1) + 3,
                  175, 3);
          MainCanvas.drawRegion(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
      }

      needsRedraw = false;
    }

  }

  private void bonusScreen(int phase) {
    int time;

    if (phase == 0) {
      setMenu(9, bonusIds, 5, 3);
      setMessage(2, 0, false);
      actionLatch = 1;
      needsRedraw = true;
    }

    if (phase == 3) {
      choiceSlots[9] = currentIndex;
    }

    if (phase == 1) {
      // Skips one frame of input after commandPending is set, so a key press that raised it cannot
      // also pick an entry.
      if (commandPending) {
        commandPending = false;
        actionLatch = 1;
      } else {
        updateMenu();
        boolean disabled = false;

        // Works out whether the highlighted entry can be used: 47 needs at least one comic, 331
        // needs bit 1 of achievementMask, 332 needs bit bitShift + 1, and 351 needs either bit.
        // The second setMessage argument then switches between 0 and -1.
        if ((menuItems[currentIndex] & 268435455) == 47) {
          if (countComics() != 0) {
            disabled = false;
          } else {
            disabled = true;
          }
        } else if ((menuItems[currentIndex] & 268435455) == 331) {
          if ((achievementMask >> 1 & 1) != 0) {
            disabled = false;
          } else {
            disabled = true;
          }
        } else if ((menuItems[currentIndex] & 268435455) == 332) {
          // Addition binds tighter than the shift, so this tests bit (bitShift + 1); with bitShift
          // 3 that is bit 4.
          if ((achievementMask >> bitShift + 1 & 1) != 0) {
            disabled = false;
          } else {
            disabled = true;
          }
        } else if ((menuItems[currentIndex] & 268435455) == 351) {
          if ((achievementMask >> bitShift + 1 & 1) == 0) {
            if ((achievementMask >> 1 & 1) == 0) {
              disabled = true;
            } else {
              disabled = false;
            }
          } else {
            disabled = false;
          }
        }

        if (!disabled) {
          setMessage(2, 0, false);
        } else {
          setMessage(2, -1, false);
        }

        time = MainCanvas.getAction();
        if (time == 18 || time == 5 || time == 11) {
          playSoundEffect(13, false);
          // Each branch repeats the unlock test above, so a locked entry makes no change beyond
          // the click sound.
          if ((menuItems[currentIndex] & 268435455) == 334) {
            flagT = true;
            // Entry 334 sets flagT and starts the state at position 14 of stateIds, which is 16;
            // entries 331 and 332 use positions 15 and 16, giving states 17 and 18.
            currentAction = stateIds[14];
            stopSoundEffects();
            focusY = 14;
            focusX = 1;
            setLevelIndex(4);
          } else if ((menuItems[currentIndex] & 268435455) == 46) {
            lives = 4;
            focusY = 13;
            gameMenu.setTile(23, 1);

          } else if ((menuItems[currentIndex] & 268435455) == 47) {
            if (countComics() != 0) {
              lives = 4;
              focusY = 21;
              gameMenu.setTile(23, 1);
            }
          } else if ((menuItems[currentIndex] & 268435455) == 331) {
            if ((achievementMask >> 1 & 1) != 0) {
              playSoundEffect(13, false);
              currentAction = stateIds[15];
              stopSoundEffects();
              focusY = 14;
              focusX = 1;
              gameMenu.setTile(23, 1);
              setLevelIndex(4);
            }
          } else if ((menuItems[currentIndex] & 268435455) == 332) {
            if ((achievementMask >> bitShift + 1 & 1) != 0) {
              playSoundEffect(13, false);
              currentAction = stateIds[16];
              stopSoundEffects();
              focusY = 14;
              focusX = 1;
              gameMenu.setTile(23, 1);
              setLevelIndex(4);
            }
          } else if ((menuItems[currentIndex] & 268435455) == 351) {
            if ((achievementMask >> bitShift + 1 & 1) != 0
                || (achievementMask >> 1 & 1) != 0) {
              lives = 4;
              focusY = 25;
              gameMenu.setTile(23, 1);
            }
          }
        } else if (time == 19) {
          playSoundEffect(13, false);
          lives = 4;
          focusY = 6;
          gameMenu.setTile(23, 1);
        }
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || MainCanvas.forceRedraw)) {
      MainCanvas.screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);
      fillPattern(0x90000000);
      fillTiledRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      if (!flagB) {
        drawMenuAt(MainCanvas.screenGraphics, -2135944429, -1);
        sprites[2].drawText(MainCanvas.screenGraphics, MainCanvas.getMessage(333),
            MainCanvas.screenWidth >> 1, HudLayout2.titleY + 10, 3,
            true);
        drawMenuList(MainCanvas.screenGraphics, 0, 99, 3);
        sprites[1].setAlign(0);
        int offset = 0;

        // Locked entries show the alternative description three slots further on.
        switch (currentIndex) {
          // The tests match the unlock tests for 331, 332 and 351. For example, with the cursor at
          // 4 and bit bitShift + 1 clear, the text comes from bonusIndexes[7], so bonusIndexes
          // needs at least nine entries.
          case 3:
            if ((achievementMask >> 1 & 1) == 0) {
              offset = 3;
            }
            break;

          case 4:
            if ((achievementMask >> bitShift + 1 & 1) == 0) {
              offset = 3;
            }
            break;

          case 5:
            if ((achievementMask >> 1 & 1) == 0
                && (achievementMask >> bitShift + 1 & 1) == 0) {
              offset = 3;
            }
            break;
        }

        // The wrap width is the screen width minus 200 pixels.
        String desc = sprites[1].wrapToWidth(
            MainCanvas.getMessage(bonusIndexes[currentIndex
                + offset]), MainCanvas.screenWidth - 60 - 140);
        sprites[1].drawText(MainCanvas.screenGraphics, desc, (MainCanvas.screenWidth >> 1) + 3, 171,
            3);
        MainCanvas.drawRegion(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      } else {
        updateAndDraw(MainCanvas.screenGraphics);
      }

      needsRedraw = false;
    }

  }

  private void optionsScreen(int phase) {
    int time;

    if (phase == 0) {
      setMenu(2, codeMenuIds, 3, 2);
      // Removes entries 66 and 21 from the list on every entry, then resets the cursor and gold to
      // 0.
      removeMenuItem(66, true);
      removeMenuItem(21, true);
      setMessage(2, 0, false);
      actionLatch = 1;
      currentIndex = 0;
      gold = 0;
      needsRedraw = true;
    }

    if (phase == 3) {
      choiceSlots[2] = currentIndex;
    }

    if (phase == 1) {
      updateMenu();
      time = MainCanvas.getAction();
      if (time == 18 || time == 5 || time == 11) {
        playSoundEffect(13, false);
        // Records the current setting in choiceSlots[3], 0 when it is on and 1 when it is off.
        // Slot 3 is the number optionToggleScreen passes to setMenu. score tells that screen which
        // setting to edit: 1 for the one read by isCinematicActive, 3 for the one read by
        // isSkipFlagSet.
        if ((menuItems[currentIndex] & 268435455) == 14) {
          choiceSlots[3] = isCinematicActive() ? 0 : 1;
          score = 1;
          lives = 4;
          focusY = 12;
          gameMenu.setTile(19, 1);
        } else if ((menuItems[currentIndex] & 268435455) == 68) {
          choiceSlots[3] = isSkipFlagSet() ? 0 : 1;
          score = 3;
          lives = 4;
          focusY = 12;
          gameMenu.setTile(19, 1);
        }
      } else if (time == 19) {
        playSoundEffect(13, false);
        lives = 4;
        focusY = 10;
        gameMenu.setTile(19, 1);
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || MainCanvas.forceRedraw)) {
      drawFrame();
      MainCanvas.screenGraphics.setColor(0);
      // Black bars 40 pixels tall cover the top and bottom edges before the menu is drawn.
      MainCanvas.fillRect(0, 0, MainCanvas.screenWidth, 40);
      MainCanvas.fillRect(0, MainCanvas.screenHeight - 40,
          MainCanvas.screenWidth, 40);
      drawMenuAt(MainCanvas.screenGraphics, -2135944429, -1);
      // As in levelSelectScreen, state 18 always shows the title and stats, while state 17 shows
      // them only while the timer is positive.
      if (gameMenu.state == 18 || gameMenu.state == 17
          && gameMenu.timer > 0) {
        sprites[2].drawText(MainCanvas.screenGraphics, MainCanvas.getMessage(38),
            MainCanvas.screenWidth >> 1, HudLayout2.titleY + 10, 3,
            true);
        drawStatsPanel();
      }

      MainCanvas.drawRegion(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      needsRedraw = false;
    }

  }

  private void optionToggleScreen(int phase) {
    int time;

    if (phase == 0) {
      // No phase 3 branch exists here, so this screen's cursor is never written back into
      // choiceSlots.
      setMenu(3, cursorFrames, 3, 2);
      setMessage(2, 0, false);
    }

    if (phase == 1) {
      updateMenu();
      time = MainCanvas.getAction();
      if (time == 18 || time == 5 || time == 11) {
        // Entry 19 turns the setting chosen by score on and entry 20 turns it off. Save byte 1
        // follows the setting for score 1 and save byte 4 the one for score 3. Any other score
        // changes nothing.
        if ((menuItems[currentIndex] & 268435455) == 19) {
          switch (score) {
            case 1:
              setCinematicActive(true);
              setSaveByte(1, 1);
              break;

            case 3:
              setSkipFlag(true);
              setSaveByte(4, 1);
              break;
          }
        } else if ((menuItems[currentIndex] & 268435455) == 20) {
          switch (score) {
            case 1:
              // Sound effects are stopped before this setting is turned off.
              stopSoundEffects();
              setCinematicActive(false);
              setSaveByte(1, 0);
              break;

            case 3:
              setSkipFlag(false);
              setSaveByte(4, 0);
              break;
          }
        }

        // Both a choice and action 19 return through the same path with focusY 11.
        playSoundEffect(13, false);
        lives = 4;
        focusY = 11;
        gameMenu.setTile(19, 1);
      } else if (time == 19) {
        playSoundEffect(13, false);
        lives = 4;
        focusY = 11;
        gameMenu.setTile(19, 1);
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || MainCanvas.forceRedraw)) {
      drawFrame();
      MainCanvas.screenGraphics.setColor(0);
      MainCanvas.fillRect(0, 0, MainCanvas.screenWidth, 40);
      MainCanvas.fillRect(0, MainCanvas.screenHeight - 40,
          MainCanvas.screenWidth, 40);
      drawMenuAt(MainCanvas.screenGraphics, -2135944429, -1);
      // The title repeats the message id of the entry that opened this screen: 14 for score 1, 68
      // for score 3.
      switch (score) {
        case 1:
          sprites[2].drawText(MainCanvas.screenGraphics, MainCanvas.getMessage(14),
              MainCanvas.screenWidth >> 1, HudLayout2.titleY + 10, 3,
              true);
          break;

        case 3:
          sprites[2].drawText(MainCanvas.screenGraphics, MainCanvas.getMessage(68),
              MainCanvas.screenWidth >> 1, HudLayout2.titleY + 10, 3,
              true);
          break;
      }

      drawStatsPanel();
      MainCanvas.drawRegion(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      needsRedraw = false;
    }

  }

  private void achievementsScreen(int phase) {
    int time;
    int count;
    if (phase == 0) {
      // Counts set bits in the low countMsgBase bits of achievementMask. For example, a mask of 11
      // (binary 1011) with countMsgBase 4 gives 3, which is kept in dMIndex for painting.
      setMenu(8, evenFrames, 4, 4);
      count = 0;

      // Count the unlocked bits of the achievement mask.
      for (time = 0; time < countMsgBase; ++time) {
        if ((achievementMask >> time & 1) == 1) {
          ++count;
        }
      }

      dMIndex = count;
      new StringBuffer().append("Count: ").append(count);
      setMessage(2, -1, false);
      needsRedraw = true;
    }

    if (phase == 3) {
      choiceSlots[8] = currentIndex;
    }

    if (phase == 1) {
      updateMenu();
      time = MainCanvas.getAction();
      // Only action 19 is handled; the menu still moves through updateMenu, but no entry can be
      // chosen.
      if (time == 19) {
        playSoundEffect(13, false);
        lives = 4;
        focusY = 23;
        gameMenu.setTile(26, 1);
      }

      tickMenu(true);
    }

    if (phase == 2 && (needsRedraw || MainCanvas.forceRedraw)) {
      MainCanvas.screenGraphics.drawImage(backgroundImages[0], 0, 0, 0);
      fillPattern(0x90000000);
      fillTiledRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      if (!flagB) {
        setMenuPosition(LayoutConstants.gridX, LayoutConstants.gridY);
        sprites[2].drawText(MainCanvas.screenGraphics, MainCanvas.getMessage(46),
            MainCanvas.screenWidth >> 1, HudLayout2.titleY + 10 - 5, 3,
            true);
        drawMenuList(MainCanvas.screenGraphics, 0, 85, 3);
        sprites[1].setAlign(0);
        // The highlighted entry's description comes from oddFrames at the cursor index, wrapped to
        // 135 pixels.
        String desc = sprites[1].wrapToWidth(
            MainCanvas.getMessage(oddFrames[currentIndex]), 135);
        sprites[1].drawText(MainCanvas.screenGraphics, desc, (MainCanvas.screenWidth >> 1) + 3, 159,
            3);
        // The gauge is scaled by 5 on both values, so its total is countMsgBase * 5 and its fill
        // is dMIndex * 5. The label uses integer division, so 7 of 20 shows "35%" and 2 of 3 shows
        // "66%".
        drawGauge(LayoutConstants.gaugeX, 199, countMsgBase * 5, dMIndex * 5, true);
        sprites[1]
            .drawText(
                MainCanvas.screenGraphics,
                new StringBuffer().append(100 * dMIndex
                    / countMsgBase).append("%")
                    .toString(),
            LayoutConstants.gaugeLabelX, 204, 6, true);
        MainCanvas.drawRegion(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

      needsRedraw = false;
    }

  }

  private static void fadeTransition(int phase) {
    if (phase == 0) {
      // Builds the text from message 122, filled with the application's MIDlet-Version property
      // and message 28, and lays it out 30 pixels narrower than the screen.
      String template = messageText = MainCanvas.getMessage(122);
      String[] args = new String[2];
      args[0] = MainCanvas.midlet.getAppProperty("MIDlet-Version");
      args[1] = MainCanvas.getMessage(28);
      messageText = formatMessage(template, args);
      setMessage(2, -1, false);

      sprites[3].setText(messageText, null);
      ckIndex = sprites[3].lineHeight() + 4;
      dialogText = messageText;
      cxIndex = 9999;
      shortsA = sprites[3]
          .measureText(dialogText, MainCanvas.screenWidth - 30);
      // The first value of the measured layout is multiplied by ckIndex below to bound how far the
      // text may scroll up.
      eiIndex = shortsA[0];

      // Starts the text just below the bottom edge so it scrolls into view.
      loadProgress = MainCanvas.screenHeight << 8;

      // Vertical alpha ramps that fade the scrolling text in and out at its edges.
      int size = MainCanvas.screenWidth * 40;
      int[] darkPixels = new int[size];
      int[] lightPixels = new int[size];
      int offset = 0;
      // For 40 rows, alpha runs from 0 to 248 in steps of about 6 (row 20 gives 127). Subtraction
      // binds before the shift, so the dark ramp starts fully opaque black and fades out, while
      // the light ramp does the reverse. Both images are created with alpha processing on.
      for (int row = 0; row < 40; row++) {
        int alpha = row * 255 / 40;
        int darkColor = 255 - alpha << 24;
        int lightColor = alpha << 24;
        for (int x = 0; x < MainCanvas.screenWidth; x++) {
          darkPixels[offset + x] = darkColor;
          lightPixels[offset + x] = lightColor;
        }
        offset += MainCanvas.screenWidth;
      }
      gradientDark = Image.createRGBImage(darkPixels, MainCanvas.screenWidth, 40, true);
      gradientLight = Image.createRGBImage(lightPixels, MainCanvas.screenWidth, 40, true);
    }

    if (phase == 3) {
      // Drops the screen-wide gradient images on leaving; phase 0 must run again before the next
      // paint.
      gradientDark = null;
      gradientLight = null;
    }

    if (phase == 1) {
      int key = MainCanvas.getKey();
      int step = LayoutConstants.scrollStep;
      // Key 19 leaves through setLevelIndex(6), first setting flagV if key 11 or 5 is held at that
      // moment.
      if (key == 19) {
        playSoundEffect(13, false);
        if (MainCanvas.hasKey(11) || MainCanvas.hasKey(5)) {
          flagV = true;
        }

        setLevelIndex(6);
      } else if (!MainCanvas.hasKey(11) && !MainCanvas.hasKey(5)) {
        if (!MainCanvas.hasKey(14) && !MainCanvas.hasKey(2)) {
          if (MainCanvas.hasKey(8) || MainCanvas.hasKey(1)) {
            step = -step;
          }
        } else {
          step <<= 2;
        }
      } else {
        step = 0;
      }

      // The multiply happens before the shift, so the move is (step * frameDelta) >> 10 in 1/256
      // pixel units. For example, a step of 512 with a frameDelta of 100 moves 50 units, about a
      // fifth of a pixel.
      loadProgress -= step * MainCanvas.frameDelta >> 10;
      // When the whole text, ckIndex * eiIndex pixels tall, has passed above the top edge, it
      // restarts at the bottom. Scrolling back below the bottom edge is held there.
      if (loadProgress < -(ckIndex * eiIndex << 8)) {
        loadProgress = MainCanvas.screenHeight << 8;
      } else if (loadProgress > MainCanvas.screenHeight << 8) {
        loadProgress = MainCanvas.screenHeight << 8;
      }
    }

    if (phase == 2) {
      MainCanvas.screenGraphics.setColor(0);
      MainCanvas.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      MainCanvas.drawRegion(0, 0, MainCanvas.screenWidth, 205);
      sprites[3].drawWrappedText(MainCanvas.screenGraphics, dialogText,
          shortsA, MainCanvas.screenWidth >> 1, MainCanvas.toScreenY(loadProgress),
          0, cxIndex, 17, -1);
      MainCanvas.drawRegion(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      MainCanvas.drawRegion(0, 43, MainCanvas.screenWidth, 40);
      // Anchor 20 is TOP | LEFT, so the dark ramp starts at y 43, just under the 43-pixel black
      // header, and the light ramp starts at y 241.
      MainCanvas.screenGraphics.drawImage(gradientDark, 0, 43, 20);
      MainCanvas.drawRegion(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      MainCanvas.screenGraphics.drawImage(gradientLight, 0, 241, 20);
      MainCanvas.screenGraphics.setColor(0);
      // The header is filled last, so scrolled text never shows above y 43 and the title is drawn
      // over black.
      MainCanvas.fillRect(0, 0, MainCanvas.screenWidth, 43);
      sprites[2].drawText(MainCanvas.screenGraphics, MainCanvas.getMessage(41),
          MainCanvas.screenWidth >> 1, 25, 3, true);
    }

  }

}
