/*
 * Draws a card-table board of 26 cases and runs one round as a state machine keyed on the numeric
 * gameState. Three entry points share that state: renderGame paints the branch for the current
 * state, tick advances its timers, and handleKeyInput reacts to keyCode. Shared static counters
 * (frameCounter, bonusTimer, animFlags, animFrame3, bonusTicks) are reset on almost every
 * transition, so each state counts its frames from zero. The end of a dialog or offer flows
 * through finishRound into decideOffer or beginNextStep. Those choose the next state from
 * countRemaining, a random roll and the force flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

// Game canvas: card-table drawing, the round state machine, and the dialog and timing helpers.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static int frameDelay = 8;
  public boolean paused = false;
  /**
   * Set true by nearly every state change and by the text pagers, so the next frame is repainted.
   */
  public static boolean needsRedraw = true;
  public static boolean exitRequested = false;
  public long startTime = 0L;
  /**
   * Starts at -1. Read by handleKeyInput and checkTransition, which compare it against the values
   * 6, 17, 18 and 19.
   */
  public static int keyCode = -1;
  public static int lastEventTime = -500;
  public static int frameIndex = 0;
  public static final int[] pulseSteps = {2, 30, 31, 30, 2};
  public static final int[] pauseFrames = {2, 2, 2};
  /**
   * Only its length is used: renderGame in state 5 treats blankFrames.length - 1 (here 2) as the
   * final badge frame, and it stores that index in animFrame3 once drawn.
   */
  public static final int[] blankFrames = {0, 0, 0};
  public static final int[] idleFrames = {0, 0, 0};
  public static int menuSelection;
  public static int menuScroll;
  private static int bonusTimer;
  private static boolean firstRun2;
  /**
   * Set to 300 by beginOfferPhase.
   */
  public int cursor;
  public boolean isFinished = false;
  public boolean backgroundDirty = true;
  /**
   * Bounced between 1 and 5 by cycleAnimFrame once per frame in states 8 and 10.
   */
  public static int blinkFrame;
  /**
   * Direction flag owned by cycleAnimFrame: false while counting up, true while counting down.
   */
  public boolean blinkDown = false;
  /**
   * While true, state 8 ignores select presses and does not restart track 2. renderGame clears it
   * on entering state 7, and beginNextStep clears it too.
   */
  public boolean inputLocked = false;
  public boolean introRunning = false;
  public Sprite lightSprite;
  private boolean animating2 = true;
  public static boolean bigLight;
  public static int animTick2;
  /**
   * Used as a marker with the values 0, 1, 8, 16, 64 and 144. For example, 64 makes state 3 open a
   * random message on its next frame, and 1 makes state 4 show its outcome dialog.
   */
  private static int animFlags;
  /**
   * Zero means the current state has not yet done its one-time backdrop and label draw. States 4
   * and 7 redraw while it is 0, and state 5 sets it to the last blankFrames index after drawing.
   */
  private static int animFrame3;
  private static int animIndex;
  private static int animTimer;
  private int idleTicks = 0;
  public int selectedItem;
  public int lineHeight = 12;
  public static int textWidth;
  public boolean loaded = false;
  public static int animPhase;
  /**
   * clipX, clipY, clipWidth and clipHeight frame the dialog box. advanceTextPage resizes it so the
   * bottom edge stays at 71: three lines give a height of 3*17+9 = 60 and a top of 75-60-1-3 = 11.
   */
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private boolean buttonHeld = false;
  private boolean buttonLatched = false;
  public Sprite overlaySprite = null;
  private Sprite lockSprite = null;
  public static int caseIndex;
  public int delayCounter;
  public boolean forceWin;
  public boolean forceLose;
  public boolean forceNoOffer;
  public boolean bonusPending;
  public boolean showHint;
  public int menuCursor;
  public int menuFirst;
  public static int menuMode;
  public String[] menuLabels;
  public int scrollX;
  public int scrollY;
  public int scrollLimit;
  public static final char[][] glyphTable;
  public int listTop;
  public int listBottom;
  public int listCursor;
  public int listLength;
  /**
   * Computed by startRound from the round's outcome flags or from the chosen case value.
   */
  private int bet;
  /**
   * Chooses the branch in finishRound (decideOffer when true, beginNextStep when false), the DEAL
   * or NO DEAL banner text, and which bet formula startRound uses.
   */
  private boolean dealAccepted;
  public static int pageIndex;
  public int sliderX;
  public int sliderY;
  public int sliderWidth;
  public static int popupX;
  public static int popupY;
  public static int popupWidth;
  public static int popupHeight;
  public int boardX;
  public int boardY;
  public int boardWidth;
  public int boardHeight;
  public int boardMode;
  public static String[] messages;
  /**
   * Id of the last track started through startPlayer or changeState. The checks against it keep
   * the same track from being restarted every frame.
   */
  public int currentTrack;
  /**
   * renderTable hides the cursor and selector when it is 19, 9, 10 or 51.
   */
  public static int phase;
  /**
   * The current dialog text split into lines. bonusTicks is the index of the first line on the
   * visible page and dialogLineCount is the page size.
   */
  public static String[] wrappedLines;
  public static int frameCounter;
  public static int dialogLineCount;
  public static int bonusTicks;
  public static Sprite font;
  private Sprite keyboardSprites;
  private Sprite bigFont;
  private Sprite caseSprite;
  private Sprite amountSprite;
  private Sprite badgeSprite;
  private Sprite cursorSprite;
  private Sprite boardSprite;
  private static Sprite bannerSprite;
  private Sprite backdropSprite;
  private static Sprite cellSprite;
  public static Sprite cardFrontSprite;
  public static Sprite cardBackSprite;
  private int introStage;
  private static boolean offerShown;
  private static boolean answerShown;
  private static boolean hasCleared;
  private static int fadeInX;
  private static int activeLetter;
  private static int bonusStage;
  private static int firstDelay;
  private static String headerText;
  private static String footerText;
  private int cursorShiftX;
  private int cursorShiftY;
  /**
   * One flag per case, 26 in all. drawCard paints an open case as a flat rectangle instead of the
   * case frame.
   */
  public static final boolean[] caseOpen;
  public static final int[] caseValues;
  /**
   * Entry 0 picks the row that drawTopCards clips to. updateRound compares it with lastCaseId to
   * choose a special ending.
   */
  public static final int[] bonusCells;
  /**
   * Entry 0, times 100, replaces balance whenever isRestarting is set by updateRound.
   */
  public static final int[] bonusValues;
  /**
   * A value of -1 makes startRound use caseValues[activeLetter] as stored. Any other value
   * multiplies it by 100.
   */
  public static int[] caseFlags;
  /**
   * Raised by 5 per updateRound call while below 97, so from 0 it takes 20 calls to reach 100 and
   * stop.
   */
  public static int clockTicks;
  /**
   * Counted up once every fourth updateRound call. Above 5 it starts the clock. checkTransition
   * sets it straight to 6 to skip the wait.
   */
  private static int attemptCount;
  private static int lastCaseId;
  private static int revealPhase;
  private static int revealLength;
  private static byte gameMode;
  private static byte gameState;
  public static int bestScore;
  /**
   * Held scaled by 100: every threshold test divides it by 100 first, and bonus replacements
   * multiply by 100.
   */
  public static int balance;
  public int currentLevel;
  private int hoverTicks;
  /**
   * Together with maxBonusBalance, gives the inclusive range for balance / 100 in which
   * updateRound may swap in the bonus value.
   */
  public static final int minBonusBalance;
  public static final int maxBonusBalance;
  /**
   * When set, states 7 and 8 show messages[210] instead of the formatted balance digits.
   */
  public static boolean isRestarting;
  /**
   * isCancelled, isDrawingTable and isAutoPlay are the outcome flags set by decideOffer. Every
   * reader tests them in that order, so the first one set wins.
   */
  public static boolean isCancelled;
  public static final int[] basePrices;
  public static int bonusIndex2;
  public static boolean isDrawingTable;
  public static boolean isAutoPlay;
  /**
   * With dealerDone, adjusts the bet in startRound for the isAutoPlay outcome.
   */
  public static int deltaBase;
  public static boolean dealerDone;
  /**
   * Remembers the digit count at which dialogSprite was last positioned, so setPosition runs once
   * per new digit and not every frame.
   */
  public static int lastDrawnDigit;
  public static Sprite dialogSprite;
  public static Sprite cachedSprite;
  public static Sprite noDealSprite;
  public static boolean animating;
  /**
   * Set once cachedSprite stops playing. From then on, state 9 repaints the scene and the dialog
   * frame again.
   */
  public static boolean dealShown;
  public boolean isMoving;
  public String displayText;
  /**
   * When 3, states 4 and 7 paint noDealSprite over the slide.
   */
  public int overlayMode;
  /**
   * Baseline for the reveal digits, which are drawn 5 pixels below it.
   */
  public int promptY;

  /**
   * Row of bonusCells[0]: 46 + 18 * (cell % 13). For cell 15 that is row 2, so x = 82 and the
   * 40-pixel clip spans y 69 to 109.
   */
  private void drawTopCards(Graphics g) {
    int x = 46 + 18 * (bonusCells[0] % 13);
    g.setClip(100, x + 7 - 20, 140, 40);
    backdropSprite.paintFrame(g, 0, 120, 0, 0, 0, 0);
    // Every case is redrawn, but only those crossing the clip band reach the screen.
    for (int i = 0; i < 26; i++) {
      // The active case is always drawn closed, even when caseOpen marks it as opened.
      drawCard(g, i, 0, caseOpen[i] && i != activeLetter);
    }
    if (cardFrontSprite != null) {
      cardFrontSprite.paint(g, 0, 0);
    }
    g.setClip(0, 0, 240, 300);
    // Switches to track 12 once the front sprite's first state reaches 8. The currentTrack check
    // stops the switch from repeating every frame.
    if (currentTrack != 12 && cardFrontSprite.states[0] == 8) {
      changeState(12);
      currentTrack = 12;
    }
  }

  /**
   * Works like drawTopCards, but with a fixed clip covering x 120 to 180 and y 150 to 300. It also
   * never changes track.
   */
  private void drawSideCards(Graphics g) {
    g.setClip(120, 150, 60, 150);
    backdropSprite.paintFrame(g, 0, 120, 0, 0, 0, 0);
    for (int i = 0; i < 26; i++) {
      drawCard(g, i, 0, caseOpen[i] && i != activeLetter);
    }
    if (cardBackSprite != null) {
      cardBackSprite.paint(g, 0, 0);
    }
    g.setClip(0, 0, 240, 300);
  }

  /**
   * Lays cases out in two columns of 13. Index 0 to 12 gets x = 0 and index 13 to 25 gets x = 133,
   * with y = 46 + 18 * (index % 13). For example, index 20 lands at x 133, y 172. The case frame
   * is 0 for the left column, 1 for indices 13 to 21 and 2 for 22 to 25.
   */
  private void drawCard(Graphics g, int index, int offset, boolean isOpen) {
    int type = 0;
    int y = 46 + 18 * (index % 13);
    int x = (index / 13) * 133;
    if (index >= 13) {
      if (index >= 22)
        type = 2;
      else
        type = 1;
    }

    // Text mode 1 is used for open cases and 2 for closed ones. It is reset to 0 at the end so
    // other text drawn with keyboardSprites keeps mode 0.
    if (isOpen) {
      keyboardSprites.textMode = 1;
    } else {
      keyboardSprites.textMode = 2;
    }

    if (isOpen) {
      g.setColor(8224126);
      g.fillRect(x, y, 107, 15);
    } else {
      caseSprite.paintFrame(g, type, x, y, offset, 0, 0);
    }

    String str = formatSymbol(index);
    // Both branches place the label at x + 53, because x is 0 in the left column. The label sits
    // at y + 2.
    if (index < 13)
      keyboardSprites.drawText(g, str, 53, y + 7 - 5, 17);
    else
      keyboardSprites.drawText(g, str, x + 53, y + 7 - 5, 17);
    keyboardSprites.textMode = 0;
  }

  private void showScoreMessage() {
    // %N becomes 26 minus (countRemaining() + 1). If countRemaining returns 19, the text shows 6.
    int count = countRemaining() + 1;
    String message = messages[85] + messages[86] + "^" + pickHintMessage();
    showDialog(-1, replaceAll(message, "%N", "" + (26 - count)), 204, 2);
    // Clears both button flags so a press held during the previous screen does not carry over.
    this.buttonHeld = false;
    this.buttonLatched = false;
  }

  /**
   * Runs only in gameMode 2. attemptCount rises every fourth call (frameCounter++ > 2 first
   * succeeds at 3). Once it passes 5, clockTicks climbs to 100, and 12 more calls later the round
   * resolves on lastCaseId.
   */
  private void updateRound() {
    if (gameMode == 2) {
      if (attemptCount > 5) {
        if (clockTicks < 97) {
          clockTicks += 5;
          frameCounter = 0;
          return;
        } else if (frameCounter++ > 10) {
          clockTicks = 0;
          frameCounter = 0;
          attemptCount = 0;
          // Ids of 24 and above are tested first, so they take priority even if bonusCells[0] is
          // also 24 or more.
          if (lastCaseId == 0 || lastCaseId == bonusCells[0] || lastCaseId >= 24) {
            setSubScreen(7);
            int messageId = 0;
            if (lastCaseId == 25) {
              animating = true;
              lockSprite.setPosition(0, 120, 236);
            }

            if (lastCaseId >= 24) {
              // A special-ending message is chosen from four consecutive ids starting at 172.
              messageId = 172 + Math.abs(randomInRange(0, 1000) % 4);
            } else if (lastCaseId == 0) {
              messageId = 221;
            } else if (lastCaseId == bonusCells[0]) {
              messageId = 220;
            }

            bonusTimer = 0;
            bonusTicks = 0;
            // The last argument is 3 only for the bonus-cell ending, and -1 otherwise.
            showDialog(messageId, "", 216, lastCaseId == bonusCells[0] ? 3 : -1);
          } else {
            // Before the board has been cleared, the round goes back to the intro subscreen. After
            // clearing, the score path runs instead.
            if (!hasCleared) {
              setSubScreen(2);
              resetState();
              introStage = 1;
            } else {
              showScoreMessage();
              frameCounter = 0;
              lastCaseId = -1;
              setSubScreen(4);
              resetState();
              gameState = 2;
              balance = computeScore();
              int i = balance / 100;
              isRestarting = false;
              if (i >= minBonusBalance && i <= maxBonusBalance) {
                int j = Math.abs(randomInRange(0, 1000));
                // Remainders 0 to 40 of the 0 to 99 range trigger the swap, about 41 in 100 rolls,
                // and only when balance / 100 is inside the bonus range.
                if (j % 100 <= 40) {
                  isRestarting = true;
                  balance = bonusValues[0] * 100;
                }

              }
              // A pending bonus forces the swap regardless of range or roll, and it is consumed
              // here.
              if (bonusPending) {
                isRestarting = true;
                balance = bonusValues[0] * 100;
                bonusPending = false;
              }
            }
          }
        }
      } else if (frameCounter++ > 2) {
        attemptCount++;
        frameCounter = 0;
      }
    }
  }

  private void resetState() {
    hoverTicks = 0;
    animPhase = 0;
    pickRandomCell();
  }

  private void checkTransition() {
    if (gameMode == 2) {
      // Keys 6 or 17 set attemptCount to 6, which skips the counting stage of updateRound and goes
      // straight to the clock.
      if (keyCode == 6 || keyCode == 17) {
        attemptCount = 6;
      }
    } else if (gameMode == 1 && keyCode == 19) {
      // In gameMode 1, key 19 returns to subscreen 4 from states 8 and 10, or to subscreen 2
      // during intro stages 1 or 2.
      frameCounter = 0;
      if (gameState == 8 || gameState == 10) {
        setSubScreen(4);
      } else if (introStage == 2 || introStage == 1) {
        setSubScreen(2);
        introStage = 1;
      }
    }
  }

  private void renderGame(Graphics g) {
    updateState();
    // Sprites are loaded lazily with the same bracket: loadDataTable, then createDefaultFont, then
    // clearDataTable. The same pattern repeats for dialogSprite, cachedSprite, lightSprite and
    // bannerSprite.
    if (boardSprite == null) {
      loadDataTable("/ab");
      boardSprite = createDefaultFont(0, 0, null);
      clearDataTable();
    }

    if (backgroundDirty) {
      renderTable(g);
      // State 8 keeps the flag set so that its own branch below can do its one-time setup, and
      // that branch clears it.
      if (gameState != 8) {
        backgroundDirty = false;
      }

      if (gameState == 5 || gameState == 7) {
        animFrame3 = 0;
      }

      if (gameState != 5) {
        badgeSprite.paintFrame(g, 0, 120, 197, 0, 0, 0);
        badgeSprite.paintFrame(g, 20, 120, 197, 0, 0, 0);
      }
      if (gameState == 9)
        drawCaseLabels(g, 38, 40);
    }

    if (gameState == 1 || gameState == 2) {
      introRunning = false;
      paintScene(g);
      drawCaseLabels(g, 38, 37);
    } else if (gameState == 3) {
      paintScene(g);
      firstRun2 = false;
      // A flag of 64, set by handleKeyInput, defers the random message to this draw.
      if (animFlags == 64) {
        showRandomMessage();
      }

      needsRedraw = true;
      if (!isMoving) {
        enterSubmenu();
        prepareSlideIn();
      }
      updateSlide(g);
    } else if (gameState == 5) {
      introRunning = true;
      if (animFrame3 != blankFrames.length - 1) {
        drawBackdrop(g);
        badgeSprite.paintFrame(g, blankFrames[blankFrames.length - 1], 120, 197, 0, 0, 0);
        animFrame3 = blankFrames.length - 1;
        drawCaseLabels(g, 38, 40);
        g.setClip(0, 0, 240, 300);
        firstRun2 = true;
      }
      paintScene(g);

      updateSlide(g);
    } else if (gameState == 4) {
      firstRun2 = false;
      if (animFrame3 == 0) {
        drawBackdrop(g);
        badgeSprite.paintFrame(g, 0, 120, 197, 0, 0, 0);
        g.setClip(0, 277, 240, 23);
        g.setClip(0, 0, 240, 300);
        drawCaseLabels(g, 40, 40);
      }

      paintScene(g);
      // When animFlags is 1 the outcome dialog opens from the draw loop. It uses the same order of
      // outcome flags as key 6 in handleKeyInput.
      if (animFlags == 1) {
        backgroundDirty = true;
        if (isCancelled) {
          showWinMessage();
        } else if (isDrawingTable) {
          showBustMessage();
        } else if (isAutoPlay) {
          showTieMessage();
        } else {
          showDialog(118, "^" + messages[119], 204, 1);
          gameState = 7;
        }
        animFrame3 = 0;
        animFlags = 1;
      }

      needsRedraw = true;
      updateSlide(g);
      if (overlayMode == 3) {
        noDealSprite.paint(g, 0, 0);
      }
    } else if (gameState == 7) {
      inputLocked = false;
      if (animFrame3 == 0) {
        drawCaseLabels(g, 38, 40);
      }

      paintScene(g);
      if (revealPhase < 1) {
        updateSlide(g);
        if (overlayMode == 3) {
          noDealSprite.paint(g, 0, 0);
        }
      } else {
        int bigWidth = 0;
        int bigHeight = 0;
        // Runs on the first reveal frame (revealLength still 0) or after a page change set
        // firstRun2.
        if (revealLength == 0 || firstRun2) {
          firstRun2 = false;
          g.setClip(clipX - 3, -4, clipWidth + 6, 82);
          g.setClip(0, 0, 240, 300);
        }

        String s = null;
        if (isRestarting) {
          s = messages[210];
        } else {
          s = formatNumber(formatMoney(balance));
        }
        amountSprite.measure(s);
        // Index of the last character, which tick uses as the upper bound of currentLevel.
        revealLength = s.length() - 1;
        if (isRestarting) {
          displayText = s;
          updateSlide(g);
        } else {
          displayText = "";
          updateSlide(g);
          int dw = font.measure("0");
          // The addition binds before the shift, so bigX = (240 + 6 * dw) / 2. For dw = 10, bigX =
          // 150, and digit i lands at 150 - 10 * (i + 1), so the last character is drawn at 140.
          int bigX = 240 + 6 * dw >> 1;
          // Digits are drawn right to left; the fourth one is shifted to make room for the separator.
          for (int i = 0; i < currentLevel; i++) {
            // The shift for i == 3 is half the gap between a digit and a comma. For dw = 10 and a
            // comma 4 wide, it is 3 pixels.
            font.drawString(
                g,
                "" + s.charAt(s.length() - i - 1),
                bigX + dw * (-i - 1) + (i == 3 ? (dw - font.measure(",")) >> 1 : 0),
                promptY + 5);
          }

          if (dialogSprite == null) {
            loadDataTable("/bo");
            dialogSprite = createDefaultFont(1, 0, null);
            clearDataTable();
            changeState(14);
          }

          // Marks the slot of the next digit at bigX - dw * currentLevel until every character has
          // been revealed.
          if (currentLevel < revealLength + 1) {
            if (lastDrawnDigit != currentLevel) {
              dialogSprite.setPosition(0, bigX + dw * -currentLevel, promptY, true);
              lastDrawnDigit = currentLevel;
            }
            dialogSprite.paint(g, 0, 0);
          }
        }

      }
    } else if (gameState == 9) {
      if (!dealAccepted) {
        paintScene(g);
      } else if (dealShown) {
        paintScene(g);
      }

      // The short-circuit means frameCounter counts only after the dialog has shown twice as many
      // timer steps as it has lines. The round then ends on the 32nd counted frame.
      if (bonusTimer >= 2 * dialogLineCount && frameCounter++ > 30) {
        finishRound();
      }

      needsRedraw = true;
      if (isMoving) {
        loadDataTable("/bo");
        cachedSprite = createDefaultFont(2, 0, null);
        clearDataTable();
        cachedSprite.setPosition(0, 120, 225);
        displayText = dealAccepted ? "DEAL" : "NO DEAL";
        prepareSlideOut();
      }

      g.setClip(0, 0, 240, 52);
      drawBackdrop(g);

      updateSlide(g);
      // The frame is drawn during a declined deal unless animFlags is 144, and during an accepted
      // deal only after its banner has finished.
      if (wrappedLines != null
          && (!dealAccepted && animFlags != 144 || dealShown)) {
        drawFrame(g, clipX, clipY, clipWidth, clipHeight);
      }

      if (dealAccepted) {
        cachedSprite.paint(g, 0, 0);
        if (!cachedSprite.isPlaying) {
          dealShown = true;
        }
      }

    } else if (gameState == 8) {
      g.setClip(0, 178, 240, 37);
      drawBackdrop(g);
      badgeSprite.paintFrame(g, 0, 120, 197, 0, 0, 0);
      g.setClip(0, 0, 240, 300);
      // One-time setup on entering state 8. setInputCooldown is called with 3, and displayText
      // holds the amount or the restart message.
      if (backgroundDirty) {
        setInputCooldown(3);
        int bigWidth = 0;
        String s = null;
        if (isRestarting) {
          s = messages[210];
        } else {
          s = formatNumber(formatMoney(balance));
        }
        displayText = s;
        drawCaseLabels(g, 38, 39);
        firstRun2 = false;
        backgroundDirty = false;
      }

      g.setClip(0, 0, 240, 300);
      blinkFrame = cycleAnimFrame(blinkFrame);
      drawBetButtons(g);
      if (lightSprite == null) {
        loadDataTable("/qu");
        lightSprite = createDefaultFont(0, 0, null);
        clearDataTable();
      }

      // The light frame and its x position alternate with bigLight, which toggleBlink presumably
      // flips. That method's code is not shown.
      if (!bigLight) {
        lightSprite.paintFrame(g, 13, 101, 178, 0, 0, 0);
      } else {
        lightSprite.paintFrame(g, 14, 139, 178, 0, 0, 0);
      }

      // Track 2 is restarted unless it or track 6 is already current, or input is locked.
      if (currentTrack != 2 && !inputLocked && gameState != 10 && currentTrack != 6) {
        startPlayer(2, true);
      }
      updateSlide(g);
    } else if (gameState == 10) {
      blinkFrame = cycleAnimFrame(blinkFrame);
      paintScene(g);
      drawMenuButtons(g);
      if (animating2) {
        lightSprite.paintFrame(g, 13, 100, 178, 0, 0, 0);
      } else {
        lightSprite.paintFrame(g, 14, 139, 178, 0, 0, 0);
      }
    }
    drawPrompt(g);
  }

  private void renderTable(Graphics g) {
    int bigX = 0;
    boardSprite.textMode = 0;
    boardSprite.paintFrame(g, 0, 120, 150, 0, 0, 0);
    // The cursor and selector are hidden in phases 19, 9, 10 and 51. The cursor is placed from
    // point 1 of cellSprite.
    if (phase != 19 && phase != 9 && phase != 10 && phase != 51) {
      cursorSprite.paintFrame(g, 0, 170 + (cellSprite.getPointX(1) >> 1),
          112 + cellSprite.getPointY(1), 0, 0, 0);
      drawSelector(g);
    }
  }

  /**
   * Returns to state 3 with animFlags 8 and a full repaint, and drops the lock sprite.
   */
  private void resetRound() {
    lockSprite = null;
    backgroundDirty = true;
    enterPlayState();
    animFrame3 = 0;
    animFlags = 8;
    needsRedraw = true;
  }

  /**
   * Takes one roll from 0 to 99 and checks outcomes in a fixed order. With 2 cases left, a roll up
   * to 60 (or forceWin) cancels. Next, with balance / 100 below 30000, a roll up to 30 (or
   * forceLose) sets isDrawingTable. A roll above 35 without forceNoOffer shows the offer again.
   * Anything else sets isAutoPlay. For example, a roll of 33 with balance / 100 at 40000 ends in
   * isAutoPlay.
   */
  private void decideOffer() {
    int remaining = countRemaining() + 1;
    int random = Math.abs(randomInRange(0, 1000)) % 100;
    int offer = 0;
    int missChance = 0;

    int winChance = 0;
    boolean forceWin = this.forceWin;
    boolean forceLose = this.forceLose;
    boolean forceNoOffer = this.forceNoOffer;
    if ((remaining == 2 && random <= 60) || forceWin) {
      isCancelled = true;
      resetRound();
      return;
    }
    int current = balance / 100;
    if ((current < 30000 && random <= 30) || forceLose) {
      isDrawingTable = true;
      resetRound();
      return;
    }
    if (random > 35 && !forceNoOffer) {
      lockSprite = null;
      frameCounter = 0;
      bonusTimer = 0;
      animIndex = 0;
      setSubScreen(9);
      loaded = true;
      // The force flags are cleared only on this branch. The other outcomes leave them set.
      this.forceWin = false;
      this.forceLose = false;
      this.forceNoOffer = false;
    } else {
      isAutoPlay = true;
      resetRound();
    }
  }

  private void beginNextStep() {
    isFinished = false;
    attemptCount = 0;
    inputLocked = false;
    int remaining = countRemaining() + 1;
    int lastMultiplier = 0;
    boolean hint = this.showHint;
    // With 2 cases left, or a pending hint, the round goes to startRound. showHint is consumed
    // here. Otherwise another offer phase begins.
    if (remaining == 2 || hint) {
      this.showHint = false;
      startRound();
    } else {
      beginOfferPhase();
    }
  }

  private void enterPlayState() {
    animFrame3 = 0;
    gameState = 3;
  }

  /**
   * Enters state 10 with every shared counter zeroed and a full repaint. The three message helpers
   * below call it before opening their dialogs 211, 212 and 213.
   */
  private void enterResultState() {
    animFlags = 1;
    frameCounter = 0;
    animIndex = 0;
    bonusTimer = 0;
    animTimer = 0;
    gameState = 10;
    backgroundDirty = true;
  }

  private void showWinMessage() {
    enterResultState();
    showDialog(211, "", 204, -1);
  }

  private void showBustMessage() {
    enterResultState();
    showDialog(212, "", 204, -1);
  }

  private void showTieMessage() {
    enterResultState();
    showDialog(213, "", 204, -1);
  }

  // Moves the frame back and forth between 1 and 5.
  private int cycleAnimFrame(int value) {
    // Each test reads the value before it changes. Starting from 1, the calls return 2, 3, 4, 5,
    // 4, 3, 2, 1, 1, 2 and so on. Starting from the default 0, the first call returns 1.
    if (!blinkDown) {
      if (value++ > 3) {
        blinkDown = true;
        value = 5;
      }
    } else {
      if (value-- < 2) {
        blinkDown = false;
        value = 1;
      }
    }

    return value;
  }

  /**
   * Pages forward by dialogLineCount while a further page begins before the end. For 7 lines at 3
   * per page, the first line goes 0, 3, 6, and the next call starts the offer phase.
   */
  private void advanceText() {
    frameCounter = 0;
    int remaining = wrappedLines.length;
    int linesPerPage = dialogLineCount;
    if (bonusTicks + linesPerPage < remaining) {
      bonusTicks += linesPerPage;
      bonusTimer = 0;
      firstRun2 = true;
    } else {
      idleTicks = 0;
      beginOfferPhase();
    }

    needsRedraw = true;
  }

  /**
   * Works like advanceText, but when the text runs out it goes to state 3 instead. Exactly 5 lines
   * shrinks the dialog to 3 lines after the first page.
   */
  private void advanceTextPage() {
    if (currentTrack != 2 && currentTrack != 14) {
      startPlayer(2, true);
      currentTrack = 2;
    }

    frameCounter = 0;
    int nbLines = wrappedLines.length;
    int linePos = dialogLineCount;
    if (bonusTicks + linePos < nbLines) {
      bonusTimer = 0;
      bonusTicks += linePos;
      if (wrappedLines.length == 5) {
        dialogLineCount = 3;
        clipHeight = dialogLineCount * 17 + 9;
        clipY = 75 - clipHeight - 1 - 3;
      }
      firstRun2 = true;
    } else {
      backgroundDirty = true;
      enterPlayState();
      animFlags = 8;
    }
    needsRedraw = true;
  }

  private void showRandomMessage() {
    // The dialog id is drawn from seven consecutive ids starting at 109.
    showDialog(109 + Math.abs(randomInRange(0, 1000)) % 7, "", 204, 1);
    gameState = 5;
    // bonusTicks is set past the end and frameCounter to 21, so the very next advanceAfterDelay
    // call (21 > 20) moves on to state 4.
    bonusTicks = wrappedLines.length + 1;
    frameCounter = 21;
    animFlags = 0;
    backgroundDirty = true;
    badgeSprite.isPlaying = false;
    animFrame3 = 0;
    needsRedraw = true;
  }

  private void beginOfferPhase() {
    idleTicks = 0;
    animFlags = 1;
    animFrame3 = 0;
    animTimer = 0;
    offerShown = true;
    introStage = 1;
    setSubScreen(2);
    noDealSprite = null;
    // The message is chosen by whether firstDelay is greater than 1, and likewise by bonusStage
    // for %S. The widths are measured here so the draw code does not recompute them.
    footerText = messages[74] + " " + firstDelay + " "
        + messages[firstDelay > 1 ? 75 : 76];
    cursorShiftY = font.measure(footerText);
    headerText = messages[73];
    headerText = replaceAll(headerText, "%N", bonusStage + "");
    headerText = replaceAll(headerText, "%S", "" + messages[bonusStage > 1 ? 203 : 202]);
    cursorShiftX = font.measure(headerText);
    wrappedLines = null;
    animTick2 = 0;
    fadeInX = 0;
    bigLight = true;
    gameState = 2;
    badgeSprite.isPlaying = false;
    needsRedraw = true;
    cursor = 300;
  }

  private void startRound() {
    // With an accepted deal, isDrawingTable takes the base price, scaled by 100 unless bonusIndex2
    // is 0. isAutoPlay takes balance / 100 - deltaBase, plus 2 * deltaBase when dealerDone, then
    // scales by 100. For example, balance / 100 = 50000 and deltaBase = 1000 with dealerDone give
    // 51000, so the bet is 5100000.
    if (dealAccepted) {
      if (isDrawingTable) {
        bet = basePrices[bonusIndex2];
        if (bonusIndex2 != 0) {
          bet *= 100;
        }
      } else if (isAutoPlay) {
        int localBalance = balance / 100;
        if (dealerDone) {
          bet = (deltaBase << 1) + (localBalance - deltaBase);
        } else {
          bet = localBalance - deltaBase;
        }
        bet *= 100;
      } else {
        bet = balance;
      }
    } else if (caseFlags[activeLetter] != -1) {
      bet = caseValues[activeLetter] * 100;
    } else {
      bet = caseValues[activeLetter];
    }
    hasCleared = false;
    hoverTicks = 0;
    answerShown = true;
    animIndex = 0;
    bonusTimer = 0;
    frameCounter = 0;
    setSubScreen(9);
    loaded = true;
    bannerSprite = null;
    gameState = 1;
    frameCounter = 0;
  }

  /**
   * Per-frame timing. frameCounter++ > 10 first succeeds on the 12th call after a reset, and each
   * handler resets the counter itself.
   */
  private void tick() {
    if (gameState == 1) {
      if (frameCounter++ > 10) {
        advanceText();
      }

      // Starts track 0 from the second tick, then holds idleTicks at 2.
      if (idleTicks++ >= 1 && currentTrack != 0) {
        startPlayer(0, true);
        idleTicks = 2;
      }
    } else if (gameState == 2) {
      if (frameCounter++ > 10) {
        advanceTextPage();
      }
    } else if (gameState == 5) {
      advanceAfterDelay();
    } else if (gameState == 7) {
      // The reveal runs in phases. Phase 0 waits 21 ticks, then shows the next message. Phase 1
      // goes straight to phase 2. Phase 2 adds a digit every 20 ticks until currentLevel passes
      // revealLength, then steps it back. Phase 3 waits 20 more ticks, resets everything and
      // enters state 8.
      if (revealPhase < 1) {
        if (frameCounter++ > 20) {
          frameCounter = 1;
          revealPhase++;
          wrappedLines = null;
          wrappedLines = bigFont.wrap(messages[119 + revealPhase], 204);
          bonusTimer = 0;
          dialogLineCount = wrappedLines.length;
          needsRedraw = true;
        }
      } else if (revealPhase == 1) {
        frameCounter = 1;
        bonusTimer = 0;
        revealPhase++;
        needsRedraw = true;
      } else if (revealPhase == 2) {
        if (frameCounter++ % 20 == 0) {
          currentLevel++;
          frameCounter = 1;
          if (currentLevel > revealLength) {
            revealPhase++;
            currentLevel--;
          }
          needsRedraw = true;
        }
      } else if (frameCounter++ % 20 == 0) {
        currentLevel = 0;
        revealPhase = 0;
        revealLength = 0;
        gameState = 8;
        backgroundDirty = true;
        if (bannerSprite == null) {
          loadDataTable("/bo");
          bannerSprite = createDefaultFont(0, 0, null);
          clearDataTable();
        }

        needsRedraw = true;
      }
    } else if (gameState == 8) {
      toggleBlink();
    } else if (gameState == 10) {
      toggleFlicker();
    }

  }

  /**
   * Each state accepts its own keys, and every handled key returns at once. In state 5, keys count
   * only after renderGame has set introRunning.
   */
  private void handleKeyInput() {
    if (gameState == 1) {
      if (keyCode == 18) {
        startIntro();
        return;
      }
      if (keyCode == 17 || keyCode == 6) {
        advanceText();
        return;
      }
      if (keyCode == 19) {
        beginOfferPhase();
        return;
      }
    } else if (gameState == 2) {
      if (keyCode == 18) {
        startIntro();
        return;
      }
      if (keyCode == 17 || keyCode == 6) {
        advanceTextPage();
        return;
      }
      if (keyCode == 19) {
        backgroundDirty = true;
        enterPlayState();
        animFlags = 8;
        needsRedraw = true;
        return;
      }
    } else if (gameState == 3) {
      if (keyCode == 18) {
        startIntro();
        return;
      }
      if (keyCode == 6) {
        showRandomMessage();
        animFlags = 64;
        backgroundDirty = true;
        badgeSprite.isPlaying = false;
        return;
      }
    } else if (gameState == 4) {
      if (keyCode == 6) {
        if (isCancelled) {
          showWinMessage();
        } else if (isDrawingTable) {
          showBustMessage();
        } else if (isAutoPlay) {
          showTieMessage();
        } else {
          showDialog(118, "" + messages[119], 204, 1);
          gameState = 7;
        }
        animFrame3 = 0;
        animFlags = 1;
        backgroundDirty = true;
        return;
      }
    } else if (gameState == 5) {
      if (introRunning) {
        if (keyCode == 18) {
          startIntro();
          return;
        }
        if (keyCode == 19) {
          // Putting bonusTicks past the end and frameCounter at 21 skips any remaining pages and
          // moves on to state 4 immediately.
          bonusTicks = wrappedLines.length + 1;
          frameCounter = 21;
          advanceAfterDelay();
          return;
        }
        if (keyCode == 6 || keyCode == 17) {
          frameCounter = 21;
          advanceAfterDelay();
          return;
        }
      }
    } else if (gameState == 7) {
      if (keyCode == 18) {
        startIntro();
        return;
      }
    } else if (gameState == 8) {
      if (!inputLocked) {
        onSelectPressed();
      }
      return;
    } else if (gameState == 10) {
      handleConfirm();
      return;
    } else if (gameState == 9) {
      if (keyCode == 18) {
        startIntro();
        return;
      }
    }
  }

  private void finishRound() {
    frameCounter = 0;
    displayText = "";
    if (dealAccepted) {
      decideOffer();
    } else {
      beginNextStep();
    }
  }

  /**
   * Moves to state 4 with animFlags 16 once frameCounter exceeds 20, which happens after 21 calls
   * from 0.
   */
  private void advanceAfterDelay() {
    if (frameCounter++ > 20) {
      frameCounter = 0;
      needsRedraw = true;
      gameState = 4;
      animFrame3 = 0;
      animFlags = 16;
    }

  }
}
