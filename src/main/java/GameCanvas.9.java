/*
 * Part of the game canvas that handles player-name entry, the intro and loading sequence, simple
 * text screens and saving progress in two record stores. Name entry is multi-tap: pressDigitKey
 * cycles through one glyphTable row, autoCommitChar appends the pending character after a
 * one-second pause, and handleSoftKey deletes, confirms or switches to a two-option view.
 * paintNameEntry draws everything when backgroundDirty is set and otherwise repaints only the
 * changing strips. recordGameResult updates the board, the running total and the best and worst
 * amounts, then syncRecord writes them as one fixed-layout record in "DOND". recordScore keeps a
 * rolling list of amounts that syncRmsScores saves in "AMT".
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  public static int frameDelay = 8;
  public boolean paused = false;
  public static boolean needsRedraw = true;
  public static boolean exitRequested = false;
  public static int keyCode = -1;
  public static final int[] blankFrames = {2, 2, 2};
  public static final int[] zeroCounts = {0, 0, 0};
  public static int tickCount;
  private static boolean sessionFlag;
  public int offsetValue;
  public boolean backgroundDirty = true;
  private boolean firstFrame = true;
  public static int cursor;
  public int scrollValue;
  public static int timerValue;
  public int animFrame = 0;
  private boolean busyFlag = false;
  private boolean holdFlag = false;
  public Sprite menuSprite = null;
  public static final int[] bonusIndexC;
  private static final int[] lookupTable;
  private static boolean resumeFlag;
  public boolean blink;
  /**
   * Rolling list of recorded amounts with the oldest first. saveScores and loadScores always
   * handle exactly 20 entries, so the array must hold at least 20.
   */
  public static int[] scoreHistory;
  public int lastOffer;
  public boolean isBonusRound;
  public boolean isGameOver;
  /**
   * Character the current multi-tap key is showing; it is not yet part of playerName.
   */
  public char currentChar;
  public static String playerName;
  /**
   * One row of selectable characters for each digit key; key k uses row k-1.
   */
  public static final char[][] glyphTable;
  /**
   * Length of the glyph row for the pending key; 0 means no key sequence is in progress.
   */
  public int cursorRow;
  /**
   * Index of the next glyph to show in the current row; it wraps to 0 when it reaches cursorRow.
   */
  public int coinLimit;
  /**
   * Count of characters committed to the name; more than 8 blocks further entry.
   */
  public int flashX;
  /**
   * Last digit key pressed, or -1 when no character is pending.
   */
  public int digitsEntered;
  private RecordStore recordStore;
  private int bet;
  private boolean dealAccepted;
  private boolean nameEntered;
  /**
   * Twenty board values, one per cell of a 4x5 grid; 0 marks an empty cell.
   */
  private int[] boardCells;
  /**
   * anchorX and anchorY hold the highest and lowest results without a deal; anchorW and anchorH
   * hold them for results with dealAccepted.
   */
  private int anchorX;
  private int anchorY;
  private int anchorW;
  private int anchorH;
  /**
   * Name as last saved or loaded. It is stored in a 9-byte slot of the record.
   */
  private String dialogSuffix;
  private static int pendingCount;
  /**
   * Running total in whole units, despite the name. It is saved as a decimal string whose length
   * varies.
   */
  public static long lastSaveTime;
  /**
   * Remainder below one whole unit, kept between 0 and 99 by recordGameResult.
   */
  public static int fraction;
  public Sprite currentScreen;
  public static final int[] levelThresholds;
  private static int dialogMode;
  public boolean initialized;
  public String[] menuLabels;
  public static final int[] amountHistoryA;
  public static final int[] amountHistoryB;
  public static final int[] amountHistoryC;
  public static int cursorCol;
  public static int bonusIndex;
  public static int cellIndex;
  public boolean hasBackButton;
  public boolean clearedFlag;
  public int bestCount;
  public boolean isLastPage;
  public static String[] messages;
  public static long startMillis;
  public static boolean backPressed;
  private static boolean inputReady;
  public static int lockedSlot;
  public static int phase;
  public static String[] wrappedLines;
  public static int frameCounter;
  public static Sprite font;
  private boolean hasPlayedMusic;
  private boolean completed;
  private Sprite boardSprite2;
  private Sprite logoSprite;
  private Image logoImage;
  private Sprite titleFont;
  private Sprite bigFont;
  private Sprite backgroundSprite;
  private Sprite boardSprite;
  public static final int baseOffset;
  public static int offsetX;
  public static int offsetY;
  public static int offsetStep;
  public static final int offsetLimit;
  public int keyStartX;
  public int layoutTop;
  public int layoutHeight;
  public int layoutWidth;
  public int layoutLeft;
  public int layoutRight;

  private void drawBracket(Graphics g, int lineY, int levelIndex)
  {
    // Columns are counted from the right. With levelIndex 19 the marker is at x 70..74, and with
    // levelIndex 0 it is at x 222..226.
    int i = 19 - levelIndex;
    int baseY = lineY - 6;
    // Three rows 5, 3 and 1 pixels wide, one under the other, form a small downward triangle whose
    // top sits 6 pixels above lineY.
    g.drawLine(70 + i * 8, baseY, 70 + i * 8 + 4, baseY);
    g.drawLine(70 + i * 8 + 1, baseY + 1, 70 + i * 8 + 3, baseY + 1);
    g.drawLine(70 + i * 8 + 2, baseY + 2, 70 + i * 8 + 2, baseY + 2);
  }

  private void recordScore()
  {
	int[] updated = new int[scoreHistory.length];

	// Shifts every entry one place toward the front and drops the oldest, leaving the last slot
	// free for the new amount.
	System.arraycopy(scoreHistory, 1, updated, 0, updated.length - 1);

	// Store whole units once the amount reaches 100.
	if (bet >= 100) {
	  // A bet of 250 is stored as 2, while a bet of 75 is stored as 75, so small and large amounts
	  // share the list in different units.
	  updated[updated.length - 1] = bet / 100;
	}
	else {
	  updated[updated.length - 1] = bet;
	}

	System.arraycopy(updated, 0, scoreHistory, 0, scoreHistory.length);
	// The new list is written to the "AMT" store at once, so every call costs one record write.
	syncRmsScores(true);
  }

  public final void paintHelp(Graphics g)
  {
    clearScreen(g);
    // Wraps the help text to the 240-pixel width, then centres the lines vertically around y =
    // 150.
    drawLines(g, font.wrapText(messages[20], 240), 15, 3, font, false);
    drawCaseLabels(g, 41, 42);
  }

  private void routeAfterRelease()
  {
    // Key 18 asks to exit. Key 19 goes back to a screen that depends on hasBackButton and on the
    // current phase.
    if (keyCode == 18) {
      exitRequested = true;
      needsRedraw = true;
    } else if (keyCode == 19) {
      if (hasBackButton) {
        setScreen(22);
      } else if (phase == 5) {
        setScreen(10);
        // Sets phase back to 5 after the screen change, so the code that follows still sees phase
        // 5.
        phase = 5;
        needsRedraw = true;
      } else {
        setScreen(8);
        needsRedraw = true;
      }
    }
  }

  private void paintNameEntry(Graphics graphics) {
    if (backgroundDirty) {
      clearScreen(graphics);

      // Lazily load the background sprite if not already loaded
      if (backgroundSprite == null) {
        loadDataTable("/d");
        backgroundSprite = createDefaultFont(2, 0, null);
        clearDataTable();
      }

      drawBackground(graphics);

      // In the two-option view the label texts change from 44/45 to 47/48.
      String boardLabel = messages[isBonusRound ? 47 : 44];
      font.drawString(graphics, boardLabel, 120 - (font.stringWidth(boardLabel) >> 1), 111);

      String headerLabel = messages[isBonusRound ? 48 : 45];
      int boardLabelWidth = font.stringWidth(headerLabel);
      font.drawString(graphics, headerLabel, 120 - (boardLabelWidth >> 1), 138);
    }

    int i2 = 0;
    if (!isBonusRound) {
      Sprite nameFont = bigFont;
      int j = nameFont.stringWidth(capitalize(playerName));

      // Center the text around x = 120
      i2 = 120 - (j >> 1);

      // On a partial redraw, only the name strip and the soft-key strip are cleared and given
      // fresh background. Each clip is reset to the full 240x300 screen afterwards so later
      // drawing is not cut off.
      if (!backgroundDirty) {
        // Refresh the name line
        graphics.setClip(0, 159, 300, 23);
        clearScreen(graphics);
        drawBackground(graphics);
        graphics.setClip(0, 0, 240, 300);

        // Refresh the soft key area (y = 277, height = 23)
        graphics.setClip(0, 277, 240, 23);
        clearScreen(graphics);
        drawBackground(graphics);
        // The left soft-key label switches from 40 to 34 once more than two characters are
        // committed.
        drawCaseLabels(graphics, flashX > 2 ? 34 : 40, 35);
        graphics.setClip(0, 0, 240, 300);
      }

      // Draw username if entered
      graphics.setColor(255, 255, 255);
      if (playerName.length() > 0) {
        nameFont.drawString(graphics, capitalize(playerName), i2, 159);
      }

      if (!isGameOver) {
        nameFont.drawString(graphics, new StringBuffer().append("").append(currentChar).toString(), i2 + j, 159);
        // Underlines the pending character at y = 179, across the width of that character.
        graphics.drawLine(i2 + j, 180 - 1, i2 + j + font.stringWidth(new StringBuffer().append("").append(currentChar).toString()), 180 - 1);
      }
    } else {
      int k = 201;

      // Clear the option area (x = 60, 120 px wide, y = 201)
      graphics.setClip(60, 201, 120, 48);
      clearScreen(graphics);
      drawBackground(graphics);
      graphics.setClip(0, 0, 240, 300);

      // Draw the two options
      for (int j2 = 0; j2 < 2; j2++) {
        int k2 = font.stringWidth(messages[bonusIndexC[j2]]);
        font.drawString(graphics, messages[bonusIndexC[j2]], 120 - (k2 >> 1), k);

        if (lastOffer == j2) {
          // Brackets sit 16 pixels outside the centred text. A 100-pixel label gives x 54 and 186.
          int j5 = (240 - k2 >> 1) - 16;
          int k5 = (240 + k2 >> 1) + 16;
          drawSelectionBrackets(graphics, 0, j5, k, k5);
        }

        k += 24;
      }

      setMenuState(5);
    }

    if (backgroundDirty) {
      if (!isBonusRound) {
        // Draw the key hint text
        String dialogKeys = new StringBuffer().append("3 - 9 ").append(messages[46]).toString();
        int j3 = font.stringWidth(dialogKeys);

        // Horizontal line
        graphics.drawLine(120 - (j3 >> 1), 216, 120 + (j3 >> 1), 216);

        // Split the hint at its last period
        int dotIndex = dialogKeys.lastIndexOf(46);

        String key_part1 = dialogKeys.substring(0, dotIndex + 1);
        font.drawString(graphics, 
            key_part1, 
            120 - (font.stringWidth(key_part1) >> 1), 
            216 + 3);

        // The +1 after the period skips the character that follows it, so the second line does not
        // start with it.
        String key_part2 = dialogKeys.substring(dotIndex + 1 + 1, dialogKeys.length());
        font.drawString(graphics, 
            key_part2, 
            120 - (font.stringWidth(key_part2) >> 1), 
            216 + 24);

        // Draw soft key labels
        drawCaseLabels(graphics, flashX > 2 ? 34 : 40, 35);
      } else {
        // A stored name shorter than three characters is replaced by a fixed placeholder before it
        // is shown in quotes.
        if (dialogSuffix.length() < 3) {
          dialogSuffix = "XZY";
        }

        Sprite msgFont = bigFont;
        String dialogLine = new StringBuffer().append("''").append(dialogSuffix).append("''").toString();
        msgFont.drawString(graphics, 
            dialogLine, 
            120 - (bigFont.stringWidth(dialogLine) >> 1), 
            159);

        int key = 34;
        drawCaseLabels(graphics, key, 35);
      }

      backgroundDirty = false;
    }

    // Set on every call, including partial redraws.
    needsRedraw = true;
  }

  private String capitalize(String word)
  {
    // Strings of length 0 or 1 are just upper-cased. An empty name gives an empty result.
    if (word.length() <= 1) {
      return word.toUpperCase();
    }

    StringBuffer sb = new StringBuffer();
    String upper = word.toUpperCase();

    sb.append(upper.charAt(0));
    // Upper-cases the first character and lower-cases the rest, so "aNNa" becomes "Anna".
    String lowerPart = upper.toLowerCase();
    sb.append(lowerPart.substring(1, lowerPart.length()));

    return sb.toString();
  }

  private void autoCommitChar()
  {
    // Commits only when a key is pending, more than 1000 ms have passed since the last key press,
    // and the name is not yet 9 characters long.
    if ((digitsEntered > -1) && (System.currentTimeMillis() - startMillis > 1000L) && (playerName.length() != 9))
    {
      // Resetting cursorRow to 0 makes the next key press start a fresh glyph row.
      coinLimit = 0;
      cursorRow = 0;

      playerName = new StringBuffer().append(playerName).append(currentChar).toString();
      // Reset entry state

      currentChar = ' ';
      flashX = flashX + 1;
      digitsEntered = -1;

      // After the ninth committed character, isGameOver makes pressDigitKey ignore further keys.
      if (flashX > 8) {
        isGameOver = true;
      }

      // -1 marks that no timeout is running.
      startMillis = -1L;
      needsRedraw = true;
    }
  }

  private void handleSoftKey()
  {
    needsRedraw = true;

    if (!isBonusRound)
    {
      // Key 12 deletes. With no pending character, it removes the last committed one. With a
      // pending character, it only discards that character.
      if (keyCode == 12)
      {
        if (playerName.length() > 0) {
          isGameOver = false;
          if (digitsEntered == -1) {
            playerName = playerName.substring(0, playerName.length() - 1);
            flashX = flashX - 1;
          }
          digitsEntered = -1;
          currentChar = ' ';
          coinLimit = 0;
        }
      } else if ((keyCode == 18) && (playerName.length() > 2))
      {
        if (digitsEntered != -1)
        {
          coinLimit = 0;
          cursorRow = 0;

          playerName = new StringBuffer().append(playerName).append(currentChar).toString();
        }
        // Reset entry state
        currentChar = ' ';

        nameEntered = true;
        syncRecord(true);

        if (clearedFlag) {
          startGame();
        } else {
          clearBackground();
          setScreen(18);
        }
      }
      else if (keyCode == 19) {
        // Key 19 goes back to the stored name. If a name was saved before, it shows the two-option
        // view; otherwise it leaves this screen.
        setInputCooldown(3);

        playerName = dialogSuffix;
        coinLimit = 0;
        cursorRow = 0;

        currentChar = ' ';
        flashX = 0;
        digitsEntered = -1;
        isGameOver = false;

        if (nameEntered) {
          isBonusRound = true;
          backgroundDirty = true;
        } else {
          setScreen(8);
        }
      } else {
        pressDigitKey(keyCode);
      }
    }
    else if ((keyCode == 18) || (keyCode == 17) || (keyCode == 6))
    {
      changeState(8);

      if (lastOffer == 0) {
        nameEntered = true;
        playerName = dialogSuffix;

        syncRecord(true);

        if (clearedFlag) {
          startGame();
        } else {
          clearBackground();
          setScreen(18);
        }
      } else {
        setInputCooldown(3);

        playerName = "";
        isBonusRound = false;
        isGameOver = false;
        backgroundDirty = true;
      }

    } else if (keyCode == 19) {
      setScreen(8);
    } else if ((keyCode == 13) || (keyCode == 14) || (keyCode == 3) || (keyCode == 9)) {
      if (lastOffer == 0)
        lastOffer = 1;
      else
        lastOffer = 0;
    }
  }

  public final void pressDigitKey(int digitKey)
  {
    if (isGameOver) {
      return;
    }

    // If user switches character group, commit last char and advance position
    if ((digitsEntered != digitKey) && (digitsEntered > -1))
    {
      if ((digitKey >= 1) && (digitKey <= 10))
      {
        cursorRow = 0;

        playerName = new StringBuffer().append(playerName).append(currentChar).toString();
        flashX = flashX + 1;
        coinLimit = 0;

        startMillis = -1L;
      }
    }

    // Limit max typed name length
    if (playerName.length() >= 9) {
      digitsEntered = -1;
      isGameOver = true;
      return;
    }

    if ((digitKey >= 1) && (digitKey <= 10))
    {
      digitsEntered = digitKey;
      // Time of last key press

      startMillis = System.currentTimeMillis();

      // Setup group character count (if new group)
      if (cursorRow == 0) {
        // Starting a new row stores its length, which limits how far coinLimit can cycle.
        cursorRow = glyphTable[(digitKey - 1)].length;
        frameCounter = 0;
      }

      try
      {
        // On a row of three glyphs, repeated presses show indexes 0, 1 and 2, then wrap to 0. If
        // coinLimit is out of range for the row, the first glyph is used instead.
        currentChar = glyphTable[(digitKey - 1)][coinLimit];
      } catch (Exception e) {
        currentChar = glyphTable[(digitKey - 1)][0];
      }
      // Advance to next character option

      coinLimit += 1;

      // Wrap around after last character
      if (coinLimit >= cursorRow)
        coinLimit = 0;
    }
  }

  private void clearBackground()
  {
    logoImage = null;
  }

  private void startGame()
  {
    // A second start uses dialogMode 1. The first start also resets all 40 slots of the three
    // amount histories to -1 and drops the cached wrapped text.
    if (initialized)
    {
      dialogMode = 1;
    }
    else {
      dialogMode = 2;
      for (int i = 0; i < 40; i++)
      {
        amountHistoryA[i] = -1;
        amountHistoryB[i] = -1;
        amountHistoryC[i] = -1;
      }
      initialized = true;
      wrappedLines = null;
    }

    setScreen(9);
  }

  private void paintIntro(Graphics g)
  {
    clearScreen(g);
    boolean layout = true;
    font.drawText(g, 
      messages[50], 0, 240 + (layout ? 18 : 0), 240, 0, 15, 3);
    boolean trans = true;
    int key = trans ? 40 : 40;
    drawCaseLabels(g, key, 40);

    // animFrame starts at 0, so this early return only happens if animFrame was set negative.
    if (animFrame++ < 0) {
      needsRedraw = true;
      return;
    }

    frameCounter = frameCounter + 1;
    // Loading is spread over frames. Frame 2 loads the title sprites and frame 4 loads the next
    // sprite and chooses the screen. The other frames only redraw the intro text.
    if (frameCounter < 2) {
      needsRedraw = true;
      return;
    }

    if (frameCounter == 2)
    {
      loadTitleSprites();
    } else if (frameCounter == 4) {
      loadDataTable("/ep");
      menuSprite = createDefaultFont(0, 0, null);
      clearDataTable();

      if (clearedFlag) {
		  int count = 0;

		  for (int index = 0; index < 20; index++) {
			  if (boardCells[index] != 0) {
				  count++;
			  }
		  }

		  // Completion is reported once: only when all 20 cells are filled and bestCount has not
		  // yet reached 20. The start time is recorded with it.
		  if (count == 20 && bestCount != 20) {
			  bestCount = count;
			  startMillis = System.currentTimeMillis();
			  dialogMode = 8;
			  completed = true;
		  } else {
			  dialogMode = 1;
		  }
		  setScreen(9);
		  countFullRows();
      }
      else {
        setScreen(8);
      }
    }

    backPressed = false;
    inputReady = true;
    blink = true;
    needsRedraw = true;
  }

  private void loadTitleSprites()
  {
    // Each sprite is built from the data table loaded just before it, and the table is cleared
    // after use. The null checks make these loads happen once.
    if (titleFont == null) {
      loadDataTable("/igms");
      titleFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:", true);
      clearDataTable();

      loadDataTable("/igp");
      currentScreen = createFont(0, 0, null, true);
      clearDataTable();
    }

    if (boardSprite2 == null) {
      loadBoard();
    }
  }

  private void loadAboutSprite()
  {
    if (boardSprite == null) {
      loadTitleSprites();
      loadDataTable("/ab");
      boardSprite = createDefaultFont(0, 0, null);
      clearDataTable();
    }
  }

  private void syncRecord(boolean save)
  {
    try
    {
      // Opens or creates the store and works on its first enumerated record. The data is
      // overwritten in place when a record exists and added otherwise.
      recordStore = RecordStore.openRecordStore("DOND", true);
      RecordEnumeration e = recordStore.enumerateRecords(null, null, false);

      if (save)
      {
        int iLenLastSave = new StringBuffer().append("").append(lastSaveTime).toString().length();

        dialogSuffix = capitalize(playerName);
        pendingCount = dialogSuffix.length();

        // Fixed part: 2 flag bytes, 20 cells of 8 bytes (160), 4 anchors of 8 bytes (32), 3 shorts
        // (6) and a 9-byte name slot, which makes 209. The total's digits follow.
        byte[] aData = new byte[209 + iLenLastSave];
        int iPos = 0;

        aData[iPos++] = (byte)(nameEntered ? 1 : 0);
        aData[iPos++] = (byte)(hasPlayedMusic ? 1 : 0);

        for (int i = 0; i < 20; i++)
        {
          iPos = writeLong(aData, iPos, boardCells[i]);
        }

        iPos = writeLong(aData, iPos, anchorX);
        iPos = writeLong(aData, iPos, anchorY);
        iPos = writeLong(aData, iPos, anchorW);
        iPos = writeLong(aData, iPos, anchorH);

        iPos = writeShort(aData, iPos, fraction);

        iPos = writeShort(aData, iPos, pendingCount);
        iPos = writeShort(aData, iPos, iLenLastSave);

        iPos = writeString(aData, iPos, dialogSuffix);
        // Skips the unused bytes so the name always fills a 9-byte slot. The total string
        // therefore always starts at offset 209.
        if (pendingCount != 9)
        {
          iPos += 9 - pendingCount;
        }

        iPos = writeString(aData, iPos, new StringBuffer().append("").append(lastSaveTime).toString());

        if (e.hasNextElement())
        {
          int i = e.nextRecordId();
          recordStore.setRecord(i, aData, 0, aData.length);
        }
        else {
          recordStore.addRecord(aData, 0, aData.length);
        }
      }
      else
      {
        if (e.hasNextElement())
        {
          int iPos = 0;

          int iIndex = e.nextRecordId();
          byte[] aData = recordStore.getRecord(iIndex);

          nameEntered = aData[(iPos++)] != 0;
          hasPlayedMusic = aData[(iPos++)] != 0;

          for (int i = 0; i < 20; i++)
          {
            boardCells[i] = readLong(aData, iPos);
            iPos += 8;
          }

          anchorX = readLong(aData, iPos);
          iPos += 8;
          anchorY = readLong(aData, iPos);
          iPos += 8;

          anchorW = readLong(aData, iPos);
          iPos += 8;

          anchorH = readLong(aData, iPos);
          iPos += 8;

          fraction = readShort(aData, iPos);
          iPos += 2;

          pendingCount = readShort(aData, iPos);
          iPos += 2;

          int iLenLastSave = readShort(aData, iPos);
          iPos += 2;

          // Reads exactly pendingCount bytes of the name, then skips the whole 9-byte slot,
          // matching the write layout.
          playerName = dialogSuffix = readString(aData, iPos, pendingCount);
          iPos += 9;

          lastSaveTime = Long.parseLong(readString(aData, iPos, iLenLastSave));
        }
      }

      // Any exception in opening, reading or parsing is ignored. Fields read before the failure
      // keep their new values, and the rest keep their old ones.
      e.destroy();
    }
    catch (Exception e) {
    }
    try {
      if (recordStore != null) {
        recordStore.closeRecordStore();
        recordStore = null;
      }
    } catch (Exception e) {
    }
  }

  private void advanceSelection(int row, int col)
  {
    int columnOffset;

    // Moves to the next column in the row and wraps from column 4 back to column 0. For example,
    // row 1, column 4 moves on to the cell at index 5.
    if ((col + row * 5) + 1 > row * 5 + 4)
    {
      columnOffset = 0;
    }
    else {
      columnOffset = col + 1;
    }

    // If that cell is empty, it becomes the selection and the search stops.
    if (boardCells[(columnOffset + row * 5)] == 0) {
      cellIndex = (row + 1) * columnOffset;
      bonusIndex = columnOffset;
      cursorCol = row;
      return;
    }

    // Once the scan returns to the selected column, the selection moves to the start of the next
    // row. The last row, row 3, instead settles on cellIndex 20.
    if ((cursorCol == row) && (bonusIndex == columnOffset)) {
      if (row == 3) {
        cellIndex = 5 * 4;
        bonusIndex = 4;
        cursorCol = 3;
        return;
      }

      cellIndex = (row + 1) * 5 + 1;
      bonusIndex = 0;
      cursorCol = (row + 1);
    }
    else {
      advanceSelection(row, columnOffset);
    }
  }

  public final void recordGameResult()
  {
    if (clearedFlag) {
      // A cell only takes a new value when the whole-unit amount reaches that cell's threshold and
      // is at least the value already there.
      if ((bet / 100 >= levelThresholds[(cellIndex - 1)]) && (bet / 100 >= boardCells[(cellIndex - 1)]))
      {
        boardCells[(cellIndex - 1)] = (bet / 100);
      }

      if ((boardCells[(cellIndex - 1)] != 0) && (bestCount != 20)) {
        advanceSelection(cursorCol, bonusIndex);
      }

    }

    // Add whole currency units and track fractional cents separately.
    if (bet >= 100) {
      // A bet of 350 adds 3 to the total, and the part under 100 is not added to fraction. A bet
      // of 50 with fraction at 70 makes 120, which stores 20 and adds 1 to the total.
      lastSaveTime += bet / 100;
    } else {
      fraction += bet;
      if (fraction >= 100) {
        fraction -= 100;
        lastSaveTime += 1L;
      }
    }

    // Track best and worst results.
    if (dealAccepted) {
      // A low value of 0 is treated as having no result yet, so the next result becomes both the
      // high and the low.
      if ((anchorH == 0) && (anchorH == 0)) {
        anchorW = bet;
        anchorH = bet;
      }
      else if (bet > anchorW) {
        anchorW = bet;
      }
      else if (bet < anchorH) {
        anchorH = bet;
      }
    }
    else if ((anchorX == 0) && (anchorX == 0)) {
      anchorX = bet;
      anchorY = bet;
    }
    else if (bet > anchorX) {
      anchorX = bet;
    }
    else if (bet < anchorY) {
      anchorY = bet;
    }

    // Every result is saved straight away, together with the name and board.
    syncRecord(true);
  }

  /**
   * Writes eight bytes, lowest byte first, and returns the offset just past them. The record
   * layouts expect each value to take 8 bytes.
   */
  public static final int writeLong(byte[] aDst, int iOffsetDst, int iVal)
  {
    aDst[(iOffsetDst++)] = (byte)(iVal & 0xFF);
    aDst[(iOffsetDst++)] = (byte)(iVal >>> 8 & 0xFF);
    aDst[(iOffsetDst++)] = (byte)(iVal >>> 16 & 0xFF);
    aDst[(iOffsetDst++)] = (byte)(iVal >>> 24 & 0xFF);
    aDst[(iOffsetDst++)] = (byte)(iVal >>> 32 & 0xFF);
    aDst[(iOffsetDst++)] = (byte)(iVal >>> 40 & 0xFF);
    aDst[(iOffsetDst++)] = (byte)(iVal >>> 48 & 0xFF);
    aDst[(iOffsetDst++)] = (byte)(iVal >>> 56 & 0xFF);
    return iOffsetDst;
  }

  /**
   * Stores the low 16 bits as two bytes, low byte first, so values from 0 to 65535 round-trip.
   */
  public static final int writeShort(byte[] aDst, int iOffsetDst, int iVal)
  {
    aDst[(iOffsetDst++)] = (byte)(iVal & 0xFF);
    aDst[(iOffsetDst++)] = (byte)(iVal >>> 8 & 0xFF);
    return iOffsetDst;
  }

  /**
   * Rebuilds a value from eight bytes starting at iOffset, lowest byte first. It does not move any
   * caller's offset, so callers add 8 themselves.
   */
  public static final int readLong(byte[] aSrc, int iOffset)
  {
    return aSrc[(iOffset++)] & 0xFF | (aSrc[(iOffset++)] & 0xFF) << 8 | (aSrc[(iOffset++)] & 0xFF) << 16 | (aSrc[(iOffset++)] & 0xFF) << 24 | (aSrc[(iOffset++)] & 0xFF) << 32 | (aSrc[(iOffset++)] & 0xFF) << 40 | (aSrc[(iOffset++)] & 0xFF) << 48 | (aSrc[iOffset] & 0xFF) << 56;
  }

  public static final int readShort(byte[] aSrc, int iOffset)
  {
    return aSrc[(iOffset++)] & 0xFF | (aSrc[iOffset] & 0xFF) << 8;
  }

  /**
   * Copies one byte per character of sString and returns the new offset. The caller must have
   * reserved room for it.
   */
  public static final int writeString(byte[] aDst, int iOffset, String sString)
  {
    byte[] aSrc = sString.getBytes();
    for (int i = 0; i < sString.length(); i++)
    {
      aDst[(iOffset++)] = aSrc[i];
    }
    return iOffset;
  }

  public static final String readString(byte[] aSrc, int iOffset, int iLen)
  {
    // Decodes iLen bytes with the platform's default encoding.
    return new String(aSrc, iOffset, iLen);
  }

  private void syncRmsScores(boolean save)
  {
    try
    {
      // A failure to open is ignored. saveScores and loadScores catch their own exceptions, and
      // closing is still attempted.
      recordStore = RecordStore.openRecordStore("AMT", true);
    } catch (Exception e) {
    }
    if (save) saveScores(); else loadScores();
    try {
      if (recordStore != null) {
        recordStore.closeRecordStore();
        recordStore = null;
      }
    } catch (Exception e) {
    }
  }

  private void saveScores()
  {
    try
    {
      // 20 entries of 8 bytes each make 160 bytes.
      byte[] aData = new byte[160];
      int iPos = 0;

      for (int i = 0; i < 20; i++)
      {
        iPos = writeLong(aData, iPos, scoreHistory[i]);
      }

      // The first save adds a record, which gets ID 1 in a new store. Later saves overwrite record
      // 1.
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(aData, 0, aData.length);
      else
        recordStore.setRecord(1, aData, 0, aData.length);
    }
    catch (Exception e) {
    }
  }

  private void loadScores()
  {
    try
    {
      if (recordStore.getNumRecords() == 0)
      {
        // An empty store fills every entry with -1.
        for (int i = 0; i < 20; i++)
        {
          scoreHistory[i] = -1;
        }
        return;
      }
      byte[] aData = recordStore.getRecord(1);
      int iPos = 0;

      for (int i = 0; i < 20; i++)
      {
        scoreHistory[i] = readLong(aData, iPos);
        iPos += 8;
      }
    }
    catch (Exception e) {
    }
  }

  private void paintLogo(Graphics g) {
    clearScreen(g);

    if (logoSprite == null) {
      loadDataTable("/gl");
      logoSprite = createDefaultFont(0, 0, null);
      clearDataTable();
    }

    // Drawn at the centre of the 240x300 screen.
    logoSprite.drawFrame(g, 0, 120, 150, 0, 0, 0);
  }

  private void paintOverlay(Graphics g) {
    clearScreen(g);
    if (logoImage != null)
      g.drawImage(logoImage, (0 + (240 + 0) / 2), (0 + (300 + 0) / 2), 3);
  }

  private void paintBanner(Graphics g)
  {
    clearScreen(g);
    if (logoImage != null)
      g.drawImage(logoImage, (0 + (240 + 0) / 2), (0 + (300 + 0) / 2), 3);
  }

  private void paintWrappedHelp(Graphics g)
  {
    clearScreen(g);
    // The wrapped lines are cached in wrappedLines, which paintWrappedCredits also uses. The cache
    // must be set to null before switching screens, or the old text stays. startMillis is taken
    // when the text is first wrapped.
    if (wrappedLines == null) {
      wrappedLines = font.wrapText(messages[52], 240);
      startMillis = System.currentTimeMillis();
    }
    drawLines(g, wrappedLines, 15, 3, font, false);
  }

  private void drawLines(Graphics g, String[] lines, int rowHeight, int rowGap, Sprite aSheet, boolean numeric)
  {
    // Center the block of lines vertically around y = 150
    int startY;
    if (lines.length % 2 == 1) {
      // Centres the block on y = 150. Three lines with rowHeight 15 and gap 3 start at 150 - 18 -
      // 7 = 125; four lines start at 150 - 36 = 114.
      startY = 150 - ((lines.length - 1) * (rowHeight + rowGap) >> 1) - (rowHeight >> 1);
    } else {
      startY = 150 - (lines.length * (rowHeight + rowGap) >> 1);
    }
    for (int idx = 0; idx < lines.length; idx++)
    {
      // When lockedSlot is 15 nothing is drawn, but the y position still advances.
      if (lockedSlot != 15)
      {
          // On the last page of dialogMode 6 under lockedSlot 9, a fixed header replaces the first
          // line. Its colour mode is then reset to 0 so later text uses the default.
          if ((lockedSlot == 9) && (dialogMode == 6) && (isLastPage) && (idx == 0))
          {
            if (cursor < 5)
            {
              font.colorMode = 1;
            }
            font.drawString(g, "CONGRATULATIONS!", 30, startY - 5);
            font.colorMode = 0;
          }
          else {
            aSheet.drawText(g, lines[idx], numeric ? 4 : 0, startY, 240, 300, rowHeight, numeric ? 20 : 17);
          }
      }

      startY += (15 + rowGap);
    }
  }

  private void paintWrappedCredits(Graphics g) {
    clearScreen(g);
    if (wrappedLines == null) {
      wrappedLines = font.wrapText(messages[51], 240);
      startMillis = System.currentTimeMillis();
    }

    drawLines(g, wrappedLines, 15, 3, font, false);
  }

  private void paintMenu(Graphics g)
  {
    // The title and soft keys are drawn only once per dirty flag. After that, only the 120x48
    // option area is cleared before the two options are drawn again.
    if (backgroundDirty)
    {
      clearScreen(g);
      font.drawString(g, messages[22],  (240 - font.stringWidth(messages[22]) >> 1), 102);

      drawCaseLabels(g, 34,40);

      backgroundDirty = false;
    } 
    else
    {
      g.setClip(60, 150, 120, 48);
      clearScreen(g);
    
      g.setClip(0, 0, 240, 300);
    }
    
    int rowStartY = 150;

    for (int i = 0; i < 2; i++) {
      int w = font.stringWidth(messages[bonusIndexC[i]]);
      font.drawString(g, messages[bonusIndexC[i]], 120 - (w >> 1), rowStartY);

      if (lastOffer == i)
      {
        // For a label 80 pixels wide the brackets sit at x 64 and 176, which is 16 pixels outside
        // the text.
        int x1 = (240 - w >> 1) - 16;
        int x2 = (240 + w >> 1) + 16;
        drawSelectionBrackets(g, 0, x1, rowStartY, x2);
      }

      rowStartY += 24;
    }

    setMenuState(5);

    needsRedraw = true;
  }
}
