/*
 * Draws and handles keys for a set of menu and information screens: a scrolling text list, two-row
 * settings and mode menus with animated selection brackets, a paged help reader, a key-layout
 * diagram, a money statistics screen, a bar graph of score history and a reset sequence. Draw
 * methods read shared static state (messages, font, delay, bonusCount, phase) and usually set
 * needsRedraw so the next frame repaints. Key handlers read the pending code in caseLabelX, then
 * change the selection or call setScreen and changeState to switch screens. Layout assumes a 240
 * by 300 drawing area. Bracket screens call setMenuState once per frame to advance the shared
 * bracket offset.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static int frameRate = 8;

  public boolean initialized = false;

  public static boolean needsRedraw = true;

  public static boolean suspended = false;

  /**
   * Pending input code read by the key handlers; handleScrollKey sets it back to -1 once the code
   * is handled.
   */
  public static int caseLabelX = -1;

  public static final int[] framePattern = {2, 30, 31, 30, 2};

  public static final int[] slotValues = {0, 0, 0};

  public static final int[] slotTargets = {0, 0, 0};

  public static final int[] slotLimits = {5, 5, 5};

  public static int level;

  private static int tickCount;

  public int offset;

  public boolean backgroundDirty = true;

  public static int pageIndex;

  public static int animCounter;

  public int selectedIndex;

  /**
   * Lines shown by drawHighScores, 11 at a time from roundCounter; a line equal to "^" takes up a
   * row but draws nothing, and entry 1 has appVersion appended.
   */
  private static String[] aboutLines;

  /**
   * Message indices for the two settings rows; entry 0 is read when delay is 9 and entry 1 when
   * delay is 10.
   */
  public static final int[] bonusIndexA;

  public static final int[] bonusIndexB;

  /**
   * Horizontal offset of the selection brackets, moved by setMenuState through 0, 2, 4, 2, 0 in
   * steps of 2.
   */
  public static int bonusCount;

  public static boolean bracketDirection;

  public int returnSelection;

  /**
   * Index of the first aboutLines entry drawn by drawHighScores; changes by 11 per page.
   */
  public static int roundCounter;

  public boolean canScrollUp;

  public boolean canScrollDown;

  /**
   * Message index of the current help page, from 184 to 193 or 214 to 219.
   */
  private static int baseY3;

  /**
   * Cached wrapped lines of the current help page; setting it to null makes drawPageView wrap the
   * text again.
   */
  public String[] caseLabels;

  /**
   * Index of the first wrapped line drawn by drawWrappedText.
   */
  public int bankerOffer;

  public int cursor;

  /**
   * Twenty score entries plotted by drawGraphScreen; -1 marks an unused slot.
   */
  public static int[] scoreHistory;

  public static String playerName;

  private boolean nameEntered;

  private int[] boardCells;

  private int anchorX;

  private int anchorY;

  private int anchorW;

  private int anchorH;

  private String dialogSuffix;

  public static long lastSaveTime;

  public static int fraction;

  public static int bankedScore;

  public static int viewMode;

  public boolean hasBackButton;

  public int waitTicks;

  public boolean bonusUnlocked;

  public int boxX;

  public int boxY;

  public int boxWidth;

  public int boxHeight;

  public int boxStep;

  public static String[] messages;

  public static long startMillis;

  public static int lockedSlot;

  public static int phase;

  public static boolean hardMode;

  public static int frameCounter;

  /**
   * Selected row or page, shared by screens: 0 or 1 in the mode menu, 9 or 10 in settings, 0 to 15
   * as the help page.
   */
  public int delay;

  public static BitmapFont font;

  public static final String appVersion;

  private boolean inResult;

  private boolean completed;

  private BitmapFont titleFont;

  private BitmapFont numberFont;

  private static byte gameState;

  public static final int marginTop;

  public static final int marginBottom;

  public static final int marginLeft;

  public static final int marginRight;

  public static int viewX;

  public static int viewY;

  public static int viewWidth;

  public static int viewHeight;

  /**
   * Reads boardCells as 4 rows of 5 and counts full rows from the top, where a full row has no
   * zero cell. Counting stops at the first row that is not full. Example: rows 0 and 1 full and
   * row 2 holding a zero gives bankedScore 2, even when row 3 is full.
   */
  private void countFullRows() {
    bankedScore = 0;
    for (int i = 0; i < 4; i++) {
      boolean bl = true;
      for (int j = 0; j < 5; j++) {
        if (boardCells[j + i * 5] == 0) {
          bl = false;
          break;
        }
      }
      if (!bl) {
        break;
      }
      bankedScore++;
    }
    // With the bonus set, the row count is replaced by 3 and every empty cell among the first 19
    // is filled with 250000; cell 19 is left as it is.
    if (bonusUnlocked) {
      bankedScore = 3;
      for (int i = 0; i < 19; i++) {
        if (boardCells[i] == 0) boardCells[i] = 250000;
      }
    }
  }

  /**
   * Draws up to 11 aboutLines from roundCounter, 18 pixels apart from y 51. It then records
   * whether each scroll direction is possible and draws the arrows for those directions. The soft
   * key labels depend on completed.
   */
  public final void drawHighScores(Graphics g) {
    clearScreen(g);
    int y;
    y = 0;
    int alpha;
    alpha = 0;
    int border;
    border = 0;
    String string = null;
    drawCenteredText(g, messages[7], 2);
    int strY = 51;
    int space;
    space = 0;
    for (int i = roundCounter; i < roundCounter + 11; i++) {
      if (i == 1) {
        string = aboutLines[i] + appVersion;
      } else {
        string = aboutLines[i];
      }
      // "^" marks an empty line
      if (!string.equals("^")) {
        font.drawStringInBox(g, string, 0, strY, 240, 300, 15, 17);
      }
      strY += 18;
      // Stops once the next index would pass the end of aboutLines, so a short last page never
      // reads beyond the array.
      if (i + 1 >= aboutLines.length) {
        break;
      }
    }
    canScrollUp = true;
    canScrollDown = true;
    if (roundCounter <= 0) {
      canScrollUp = false;
    }
    // Example: with 30 lines and roundCounter 22, 22 + 11 = 33 is at least 30, so the down arrow
    // is hidden.
    if (roundCounter + 11 >= aboutLines.length) {
      canScrollDown = false;
    }

    g.setColor(0xFFFFFF);
    drawStripedLines(
        g,
        (240 >> 1) + 5,
        300 - 15,
        (240 >> 1) + 5,
        300 - 15,
        10,
        canScrollDown,
        canScrollUp,
        4);

    if (completed) {
      drawCaseLabels(g, 36, 40);
    } else {
      drawCaseLabels(g, 40, 35);
    }
  }

  private void handleScrollKey() {
    switch (caseLabelX) {
      // Pages back by 11 lines. canScrollUp, set during the last draw, is false at offset 0 and so
      // keeps the offset from going further back.
      case 5, 15 -> {
        if (canScrollUp) {
          if (roundCounter >= 0) roundCounter -= 11;
          needsRedraw = true;
        }
      }

      // if we can scroll down then move the roundCounter offset down
      case 7, 16 -> {
        if (canScrollDown) {
          roundCounter += 11;
          needsRedraw = true;
        }
      }

      case 18 -> {
        // When inResult is set, this key acts only if completed is true: it clears the flag, moves
        // to screen 14 and restarts startMillis.
        if (inResult) {
          if (completed) {
            completed = false;
            setScreen(14);
            startMillis = System.currentTimeMillis();
          }
        } else {
          setScreen(8);
        }
      }

      case 19 -> {
        if (!completed) {
          setScreen(8);
        }
        needsRedraw = true;
      }

      default -> {
      }
    }
    // Clearing the code stops the same key from being handled again on a later frame.
    caseLabelX = -1;
  }

  /**
   * Paints the background, title and soft labels only while backgroundDirty is set. After that,
   * each frame clears and redraws just a clipped band holding the two rows, so the bracket
   * animation does not repaint the whole screen.
   */
  private void drawSettingsMenu(Graphics g) {
    if (backgroundDirty) {
      backgroundDirty = false;
      clearScreen(g);
      drawSplash2(g);
      drawCenteredText(g, messages[5], 2);
      drawCaseLabels(g, 34, 35);
    }
    int strY = computeRowY(0, 2);
    int i;
    i = 0;
    g.setClip(24, strY - 6, 192, 54);
    clearScreen(g);
    drawSplash2(g);
    // Restores a full-screen clip before the rows are drawn; otherwise text outside the band would
    // be cut off.
    g.setClip(0, 0, 240, 300);
    for (i = 9; i < 11; i++) {
      int strW;
      strW = 0;
      String string = null;
      if (i != 9) {
        string = messages[bonusIndexA[i - 9]];
        strW = font.stringWidth(messages[bonusIndexA[i - 9]]);
      } else {
        // Row 9 adds the on or off word, taken from message 11 or 12 according to hardMode, so its
        // width is measured on the whole combined string.
        strW = font.stringWidth(messages[bonusIndexA[i - 9]]
            + " " + (hardMode ? messages[11] : messages[12]));
        string = messages[bonusIndexA[i - 9]]
            + " " + (hardMode ? messages[11] : messages[12]);
      }
      font.drawString(g, string, (240 >> 1) - (strW >> 1), strY);
      if (delay == i) {
        // Brackets sit 16 pixels outside each end of the centred text.
        drawSelectionBrackets(g, 0, ((240 - strW) >> 1) - 16, strY, ((240 + strW) >> 1) + 16);
      }
      strY = computeRowY(i + 1 - 9, 2);
    }

    // animate the selection brackets
    setMenuState(5);
    needsRedraw = true;
  }

  /**
   * Activation on row 9 flips hardMode and then calls stopPlayer when the mode is now off, or
   * changeState(8) when it is on. Row 10 moves to screen 29 and makes the same call for the
   * current mode without flipping it. Key 19 goes back to screen 8 and restores the earlier
   * selection. The arrow codes switch between rows 9 and 10.
   */
  private void handleSettingsKey() {
    switch (caseLabelX) {
      case 6, 18, 17 -> {
        if (delay == 9) {
          hardMode = !hardMode;
          if (!hardMode) {
            stopPlayer();
          } else {
            changeState(8);
          }
        } else if (delay == 10) {
          setScreen(29);
          if (!hardMode) {
            stopPlayer();
          } else {
            changeState(8);
          }
        }
      }

      case 19 -> {
        setScreen(8);
        delay = returnSelection;
      }

      case 3, 9, 14, 13 -> {
        if (delay == 9) delay = 10;
        else if (delay == 10) delay = 9;
      }

      default -> {
      }
    }
  }

  /**
   * Uses frameCounter as a step count. On frames 1 and 2 it only requests a redraw. On frames 3
   * and 4 it clears the name, the four amounts, the totals, scoreHistory and boardCells, then
   * calls syncRecord(true) and syncRmsScores(true). Once the count passes 4 it moves to screen 27
   * with delay 10. The sequence depends on frameCounter being low when the screen starts.
   */
  private void drawResetProgress(Graphics g) {
    clearScreen(g);
    drawCaseLabels(g, 40, 40);
    font.drawStringInBox(g, messages[50], 0, 258, 240, 0, 15, 3);
    frameCounter++;
    if (frameCounter <= 2) {
      needsRedraw = true;
      return;
    } else if (frameCounter > 4) {
      setScreen(27);
      delay = 10;
    } else if (frameCounter > 2) {
      dialogSuffix = "XXX";
      playerName = "";
      nameEntered = false;
      anchorW = anchorH = anchorY = anchorX = 0;
      lastSaveTime = 0L;
      fraction = 0;
      for (int i = 0; i < 20; i++) {
        scoreHistory[i] = -1;
      }
      for (int i = 0; i < 20; i++) {
        boardCells[i] = 0;
      }
      syncRecord(true);
      syncRmsScores(true);
    }
    needsRedraw = true;
  }

  private void drawMessageScreen(Graphics g) {
    clearScreen(g);
    drawSplash2(g);
    String string = messages[21];
    font.drawString(g, string, (240 - font.stringWidth(string)) >> 1, 142);
    drawCaseLabels(g, 41, 42);
  }

  /**
   * Key 18 moves to screen 28 with changeState(8); key 19 moves to screen 27 with delay 10 and
   * changeState(-1).
   */
  private void handleResultKey() {
    if (caseLabelX == 18) {
      setScreen(28);
      needsRedraw = true;
      changeState(8);
    } else if (caseLabelX == 19) {
      setScreen(27);
      delay = 10;
      changeState(-1);
      needsRedraw = true;
    }
  }

  /**
   * Same partial-repaint scheme as the settings menu, but for rows 0 and 1 taken from bonusIndexB,
   * with the clip band starting at the first row's y.
   */
  private void drawModeMenu(Graphics g) {
    if (backgroundDirty) {
      backgroundDirty = false;
      clearScreen(g);
      drawSplash2(g);
      drawCenteredText(g, messages[6], 2);
      drawCaseLabels(g, 34, 35);
    }
    int strY = computeRowY(0, 2);
    int i = 0, strW = 0;
    g.setClip(30, strY, 180, 48);
    clearScreen(g);
    drawSplash2(g);
    g.setClip(0, 0, 240, 300);
    for (i = 0; i < 2; i++) {
      strW = font.stringWidth(messages[bonusIndexB[i]]);
      font.drawString(g, messages[bonusIndexB[i]], (240 >> 1) - (strW >> 1), strY);
      if (delay == i) {
        drawSelectionBrackets(g, 0, ((240 - strW) >> 1) - 16, strY, ((240 + strW) >> 1) + 16);
      }
      strY = computeRowY(i + 1, 2);
    }
    setMenuState(5);
    needsRedraw = true;
  }

  /**
   * Spreads i2 rows 24 pixels apart around y 150, shifting by +3 for an even count and -9 for an
   * odd one. Example: i2 = 2 puts row 0 at 150 - 24 + 3 = 129 and row 1 at 153; i2 = 3 gives 117,
   * 141 and 165.
   */
  private int computeRowY(int i, int i2) {
    if (i2 % 2 == 1) return 150 - ((i2 >> 1) - i) * 24 - 9;
    else return 150 - ((i2 >> 1) - i) * 24 + 3;
  }

  /**
   * Draws the icon twice: once left of posX, moved out by bonusCount, and once right of posY,
   * moved out by the same amount. roundX is the y for both. Which side gets 1 as the sixth
   * drawIcon argument depends on whether icon is 1.
   */
  private void drawSelectionBrackets(Graphics g, int icon, int posX, int roundX, int posY) {
    font.drawIcon(g, 1, icon, posX - bonusCount, roundX, icon == 1 ? 1 : 0, 0, 0);
    font.drawIcon(g, 1, icon, posY + bonusCount, roundX, icon == 1 ? 0 : 1, 0, 0);
  }

  /**
   * Advances the bracket offset only when frameCounter was already above filter before the
   * increment. With filter 5 the counter runs 0 to 6, so the offset moves once every 7 calls.
   * frameCounter is shared with other screens.
   */
  private void setMenuState(int filter) {
    if (frameCounter++ > filter) {
      frameCounter = 0;
      if (bracketDirection) {
        bonusCount -= 2;
        if (bonusCount <= 0) {
          bracketDirection = false;
        }
      } else {
        bonusCount += 2;
        if (bonusCount >= 4) {
          bracketDirection = true;
        }
      }
    }
  }

  /**
   * The arrow codes switch between rows 0 and 1. Activation sets lockedSlot to 25, also clearing
   * cached page lines, for row 0, or to 26 otherwise, then calls changeState(8). Key 19 returns to
   * screen 10 when phase is 5, to screen 22 when hasBackButton is set, and to screen 8 otherwise.
   */
  private void handleMenuKey() {
    switch (caseLabelX) {
      case 3, 9, 13, 14 -> {
        if (delay == 0) delay = 1;
        else if (delay == 1) delay = 0;
      }

      case 6, 17, 18 -> {
        if (delay == 0) {
          lockedSlot = 25;
          caseLabels = null;
        } else {
          lockedSlot = 26;
        }
        changeState(8);
      }

      case 19 -> {
        if (phase == 5) {
          setScreen(10);
          delay = 17;
          phase = 5;
        } else if (hasBackButton) {
          delay = 17;
          setScreen(22);
        } else {
          setScreen(8);
          delay = returnSelection;
        }
        changeState(-1);
      }

      default -> {
      }
    }
  }

  /**
   * Shows the help page numbered delay + 1 of 16 with animated brackets and wraps the page text
   * once into caseLabels. Pages 214 to 219 get a subtitle at y 66, one message for each pair. The
   * text is laid out in the box 0, 33, 240, 240 with 15-pixel rows, 3-pixel gaps and up to 12
   * lines.
   */
  private void drawPageView(Graphics g) {
    clearScreen(g);
    drawSplash2(g);
    drawCenteredText(g, messages[13], 2);
    String pgStr = ("[" + (delay + 1) + "/" + 16 + "]");
    font.drawString(g, pgStr, ((240 >> 1) - (font.stringWidth(pgStr) >> 1)), 35);
    drawSelectionBrackets(g, 1, 64, 2, 176);
    setMenuState(5);
    if (caseLabels == null) {
      caseLabels = font.wrapText(messages[baseY3], 240);
    }
    String suffix = null;
    if (baseY3 == 214 || baseY3 == 215) {
      suffix = messages[229];
    } else if (baseY3 == 216 || baseY3 == 217) {
      suffix = messages[230];
    } else if (baseY3 == 218 || baseY3 == 219) {
      suffix = messages[231];
    }
    if (suffix != null) {
      font.drawString(g, suffix, (240 >> 1) - (font.stringWidth(suffix) >> 1), 66);
    }
    int[] bounds = {0, 33, 240, 240};
    drawWrappedText(g, caseLabels, bounds, 15, 3, 12, font, true);
    drawCaseLabels(g, 36, 35);
    needsRedraw = true;
  }

  private void handlePageKey() {
    switch (caseLabelX) {
      case 18, 7, 16, 17, 6 -> {
        changePage(1);
      }

      case 5, 15 -> {
        changePage(-1);
      }

      // Leaving resets the reader to page 0 (message 184) with no scroll, so the next visit starts
      // at the beginning.
      case 19 -> {
        setScreen(24);
        caseLabels = null;
        delay = 0;
        bankerOffer = 0;
        baseY3 = 184;
      }

      case 9, 14 -> {
        // Scrolls down only while lines remain past the 12-line window.
        if (bankerOffer + 12 < caseLabels.length) {
          bankerOffer++;
        }
      }

      case 3, 13 -> {
        if (bankerOffer > 0) {
          bankerOffer--;
        }
      }

      default -> {
      }
    }
  }

  /**
   * Wraps delay into 0 to 15 and maps it to a message index: pages 0 to 9 map to 184 to 193 and
   * pages 10 to 15 to 214 to 219. Example: delay 12 gives 214 + 12 - 10 = 216. The cached wrap and
   * the scroll position are cleared so the new page is laid out from its top.
   */
  private void changePage(int amount) {
    caseLabels = null;
    delay += amount;
    if (delay >= 16) {
      delay = 0;
    }
    if (delay < 0) {
      delay = 15;
    }
    if (delay < 10) {
      baseY3 = 184 + delay;
    } else if (delay < 16) {
      baseY3 = (214 + delay) - 10;
    }
    bankerOffer = 0;
  }

  /**
   * Draws n = min(j1, line count) lines from bankerOffer, centred vertically in the box i (x, y,
   * width, height) with row height i1 and gap i2. Example: n = 12, i1 = 15, i2 = 3, height 240, y
   * 33 gives 33 + 120 - 108 + 1 = 46 for the first row. With n = 3 it gives 33 + 120 - 18 - 7 =
   * 128. flag1 picks alignment code 17 or 20.
   */
  private void drawWrappedText(Graphics g, String stringLength[], int i[], int i1, int i2, int j1, BitmapFont sprite, boolean flag1) {
    int x, y, n, rowY;
    x = i[0];
    y = i[1];
    n = stringLength.length > j1 ? j1 : stringLength.length;
    if (n % 2 == 1) {
      rowY = y + ((i[3] >> 1) - ((n - 1) * (i1 + i2) >> 1) - (i1 >> 1));
    } else {
      rowY = y + ((i[3] >> 1) - ((n) * (i1 + i2) >> 1) + (i2 >> 1));
    }
    for (int j3 = bankerOffer; j3 < (bankerOffer + n); j3++) {
      if (flag1) {
        sprite.drawStringInBox(g, stringLength[j3].trim(), x, rowY, i[2], i[3], i1, 17);
      } else {
        sprite.drawStringInBox(g, stringLength[j3].trim(), x, rowY, i[2], i[3], i1, 20);
      }
      if (j3 + 1 > stringLength.length) {
        break;
      }
      rowY += (i1 + i2);
    }

    // scroll arrows
    if (bankerOffer + j1 < stringLength.length) {
      font.drawIcon(g, 1, 4, 116, 285, 0, 0, 0);
    }
    if (bankerOffer > 0) {
      font.drawIcon(g, 1, 4, 116, 284, 2, 0, 0);
    }
  }

  /**
   * Draws an underlined heading, then key boxes 2, 4, 6 and 8 in a cross, each with its label.
   * Next come a second underlined heading and box 5 with two text lines beside it. Rows chain
   * through the y that drawKeyBox returns: 67 gives 95, plus 22 is 117 for boxes 4 and 6; 145 plus
   * 22 is 167 for box 8; 195 plus 28 is 223 for the second heading.
   */
  public final void drawDirectionHelp(Graphics g) {
    int kj, kx, ki;
    kj = kx = ki = 0;

    String delayBoxes;

    clearScreen(g);
    drawSplash2(g);
    g.setColor(0xcccccc);
    drawCenteredText(g, messages[14], 2);

    delayBoxes = messages[59];
    kj = font.stringWidth(delayBoxes);
    kx = (240 - kj) >> 1;
    font.drawString(g, delayBoxes, kx, 39);
    g.drawLine(kx, 58, kx + kj, 58);

    int lineY = drawKeyBox(g, "2", 109, 67, messages[54]);
    lineY += 22;

    drawKeyBox(g, "4", 51, lineY, messages[55]);

    lineY = drawKeyBox(g, "6", 167, lineY, messages[56]);
    lineY += 22;

    lineY = drawKeyBox(g, "8", 109, lineY, messages[57]);
    lineY += 28;

    delayBoxes = messages[60];
    kj = font.stringWidth(delayBoxes);
    kx = (240 - kj) >> 1;
    font.drawString(g, delayBoxes, kx, lineY);
    lineY += 18;
    g.drawLine(kx, lineY + 1, kx + kj, lineY + 1);
    lineY += 13;

    int selState = font.stringWidth(messages[61]);
    int freeState = font.stringWidth(messages[62]);
    int width = selState > freeState ? selState : freeState;
    // Centres box 5 and its text as one group, using the wider of the two text lines; the text
    // starts 28 pixels right of the box.
    ki = ((218 - width) >> 1) - 3;
    drawKeyBox(g, "5", ki, lineY, null);
    ki += 28;

    int textY = lineY + 11 - 18 - 1;
    font.drawString(g, messages[61], ki, textY);
    textY += 21;
    font.drawString(g, messages[62], ki, textY);

    drawCaseLabels(g, 40, 35);
  }

  /**
   * Draws a 24-pixel outer frame with a smaller inner frame and the key centred inside. With a
   * label, it draws the label centred 31 pixels lower and returns boxY + 28; without one it
   * returns boxY unchanged.
   */
  private int drawKeyBox(Graphics g, String keyLabel, int boxX, int boxY, String label) {
    int textX, sizeBox;
    sizeBox = 24;
    g.setColor(0x888888);
    g.drawRect(boxX - 1, boxY - 1, sizeBox, sizeBox);
    g.setColor(0xcccccc);
    g.drawRect(boxX, boxY, sizeBox - 2, sizeBox - 2);
    font.drawString(g, keyLabel, (boxX + ((sizeBox - 2) >> 1) - (font.stringWidth(keyLabel) >> 1)), boxY + ((sizeBox - 2) >> 1) - 9 + 2);

    if (label != null) {
      boxY += 28;
      textX = boxX + ((sizeBox - 2) >> 1);
      font.drawString(g, label, textX - (font.stringWidth(label) >> 1), boxY + 3);
    }
    return boxY;
  }

  private void handleStartKey() {
    if (caseLabelX == 19) {
      setScreen(24);
      delay = 1;
    }
  }

  /**
   * Shows the total as lastSaveTime plus a two-digit part and the four amounts in anchorX to
   * anchorH, each formatted by formatMoney and then formatNumber and centred under its caption.
   * numberFont switches to style 1 for this screen and back to 0 at the end.
   */
  private void drawStatsScreen(Graphics g) {
    clearScreen(g);
    String string1 = null;
    String string2 = null;
    String string3 = null;
    String string4 = null;
    String string5 = null;
    int arr[] = {anchorX, anchorY, anchorW, anchorH};

    string2 = null;

    drawSplash2(g);

    string1 = messages[4];
    drawSelectionBrackets(g, 1, 27, 9, 213);
    setMenuState(5);
    drawCenteredText(g, string1, 9);
    string2 = messages[24] + " " + messages[25] + " " + messages[32];
    font.drawString(g, string2, (240 - font.stringWidth(string2)) >> 1, 40);
    string3 = formatNumber("" + lastSaveTime);
    // Pads the part after the point to two digits: 5 gives ".05" and 42 gives ".42".
    if (fraction <= 9) {
      string3 = string3 + ".0" + fraction;
    } else {
      string3 = string3 + "." + fraction;
    }
    string3 = "$" + string3;
    numberFont.style = 1;
    string2 = string3;
    numberFont.drawString(g, string2, (240 - numberFont.stringWidth(string2)) >> 1, 64);

    string1 = replaceAll(messages[26],
        "%N", messages[33]);
    font.drawString(g, string1, (240 - font.stringWidth(string1)) >> 1, 90);
    string1 = formatNumber(formatMoney(arr[0]));
    string1 = string1.substring(0, string1.length());
    if (anchorX == 50) {
      string1 = string1 + "." + anchorX;
    }
    String s2 = string1;
    int i2 = numberFont.stringWidth(s2);
    numberFont.drawString(g, s2, (240 - i2) >> 1, 114);
    string1 = replaceAll(messages[27],
        "%N", messages[33]);
    font.drawString(g, string1, (240 - font.stringWidth(string1)) >> 1, 140);

    string1 = formatNumber(formatMoney(arr[1]));
    string1 = string1.substring(0, string1.length());
    if (anchorY == 50) {
      string1 = string1 + "." + anchorY;
    }
    String s1 = string1;
    int i1 = numberFont.stringWidth(s1);
    numberFont.drawString(g, s1, (240 - i1) >> 1, 164);
    string4 = messages[31] + " " + messages[209];
    font.drawString(g, string4, (240 - font.stringWidth(string4)) >> 1, 190);
    string1 = formatNumber(formatMoney(arr[2]));
    string1 = string1.substring(0, string1.length());
    if (anchorW == 50) {
      string1 = string1 + "." + anchorW;
    }
    String s = string1;
    int i = numberFont.stringWidth(s);
    numberFont.drawString(g, s, (240 - i) >> 1, 214);
    string5 = messages[30] + " " + messages[209];
    font.drawString(g, string5, (240 - font.stringWidth(string5)) >> 1, 240);
    string1 = formatNumber(formatMoney(arr[3]));
    string1 = string1.substring(0, string1.length());
    if (anchorH == 50) {
      string1 = string1 + "." + anchorH;
    }
    String s3 = string1;
    int i3 = numberFont.stringWidth(s3);
    numberFont.drawString(g, s3, (240 - i3) >> 1, 264);
    if (phase == 0) {
      drawCaseLabels(g, 40, 35);
    } else if (animCounter++ < 5) {
      // blinking prompt
      String s4 = messages[157];
      font.drawString(g, s4, (240 - font.stringWidth(s4)) >> 1, 283);
    } else if (animCounter > 10) {
      animCounter = 0;
    }
    needsRedraw = true;
    numberFont.style = 0;
  }

  /**
   * In both phases the four arrow codes flip cursor between 0 and 1. Outside phase 0, codes 6 and
   * 17 reset frameCounter, set phase to 0 and gameState to 1, and move to screen 21. In phase 0,
   * key 19 returns to screen 8.
   */
  private void handleToggleKey() {
    if (phase != 0) {
      switch (caseLabelX) {
        case 5, 15, 7, 16 -> {
          if (cursor == 0) {
            cursor = 1;
          } else {
            cursor = 0;
          }
          needsRedraw = true;
        }

        case 6, 17 -> {
          frameCounter = 0;
          phase = 0;
          gameState = 1;
          setScreen(21);
          cursor = 0;
          needsRedraw = true;
        }

        default -> {
        }
      }
    } else {
      switch (caseLabelX) {
        case 19 -> {
          setScreen(8);
          cursor = 0;
        }

        case 5, 15, 7, 16 -> {
          if (cursor == 0) {
            cursor = 1;
          } else {
            cursor = 0;
          }
          needsRedraw = true;
        }

        default -> {
        }
      }
    }
  }

  /**
   * Plots the run of used scoreHistory entries at the end of the array as bars 8 pixels apart
   * inside a frame whose baseline is y 260. Each bar is three lines wide and value / 2142 pixels
   * tall, and entry 19 has its own colours. Example: 150000 gives 70 pixels, so the top sits at y
   * 190.
   */
  private void drawGraphScreen(Graphics g) {
    int i1 = 0, i2 = 0, i3;

    g.setColor(0);
    g.fillRect(0, 0, 240, 300);

    drawSplash2(g);
    String string1 = null;
    g.setColor(15589055);
    g.drawRect(64 - 1, 112 - 1, 169, 151);
    g.setColor(9402185);
    g.drawRect(64, 112, 167, 149);
    i1 = 0;
    i2 = 20;
    // skip the unused (-1) entries at the end of the history
    for (i3 = 19; i3 >= 0; i3--) {
      if (scoreHistory[i3] == -1) break;
      i2--;
    }

    for (i3 = i2; i3 < 20; i3++) {
      if (scoreHistory[i3] > 0) {
        g.setColor(i3 != 19 ? 10274047 : 1297920);
        g.drawLine(70 + (i1 * 8 + 1), 112 + 148 - scoreHistory[i3] / 2142, 70 + (i1 * 8 + 1), 112 + 148);
        g.drawLine(70 + (i1 * 8 + 2), 112 + 148 - scoreHistory[i3] / 2142, 70 + (i1 * 8 + 2), 112 + 148);
        g.setColor(i3 != 19 ? 13959161 : 15007734);
        g.drawLine(70 + (i1 * 8 + 3), 112 + 148 - scoreHistory[i3] / 2142, 70 + (i1 * 8 + 3), 112 + 148);
      }
      // The column advances even for values of 0 or less, so the bars keep their positions.
      i1++;
    }

    if (scoreHistory[19] != -1) {
      // drawBracket gets the top of the newest bar, moved by half the bracket offset, along with
      // the start index.
      drawBracket(g, 112 + 148 - scoreHistory[19] / 2142 + (bonusCount / 2), i2);
    }

    // Axis labels step 75 K per 35 pixels, which fits the bar scale: 75000 / 2142 is 35. Step 5
    // draws a "$" sign at y 87 in place of a number.
    for (int step = 0; step <= 5; step++) {
      if (step == 0) {
        string1 = "" + 75 * step + " K";
        font.drawStringInBox(g, string1, 60, 260 - step * 35 - 7, 65, 0, 15, 24);
      } else if (step != 5) {
        string1 = "" + 75 * step + " K";
        font.drawStringInBox(g, string1, 60, 260 - step * 35 - 7, 65, 0, 15, 24);
      } else {
        int dollarX = 65 - (font.stringWidth("$") << 1);
        font.drawStringInBox(g, "$", dollarX, 87, 65, 0, 15, 20);
      }
    }

    String s4String = messages[169];
    i2 = titleFont.stringWidth(s4String);
    drawSelectionBrackets(g, 1, 44, 9, 196);
    setMenuState(5);
    titleFont.drawString(g, s4String, (240 - i2) >> 1, 9);
    s4String = messages[168];
    i2 = titleFont.stringWidth(s4String);
    titleFont.drawString(g, s4String, (240 - i2) >> 1, 42);

    s4String = "20 " + messages[170] + " " + messages[171] + "  ";
    i2 = font.stringWidth(s4String);
    // The footer is centred across the 165-pixel span that starts at x 65, beside the plot rather
    // than across the whole screen.
    font.drawString(g, s4String, ((165 - i2) >> 1) + 65, 269);

    if (phase == 0) {
      drawCaseLabels(g, 40, 35);
    } else if (animCounter++ < 5) {
      s4String = messages[157];
      font.drawString(g, s4String, (240 - font.stringWidth(s4String)) >> 1, 283);
    } else if (animCounter > 10) {
      animCounter = 0;
    }
    needsRedraw = true;
  }

}
