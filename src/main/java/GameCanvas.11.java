/*
 * A touch-free MIDP game canvas that draws and drives several screens from shared, mostly static
 * state: handlers read keyCode, change screen variables such as dialogMode and wrappedLines, and
 * set needsRedraw to ask for another paint. Resources come from indexed binary tables, which
 * loadDataTable reads into dataEntries and clearDataTable drops once sprites are built, and from
 * length-prefixed string tables read by loadStringTable. Music runs through one MMAPI Player that
 * startPlayer and stopPlayer create and tear down. The play screen lays out a 26-key grid from
 * bonusGrid, moves a row and column cursor over it, and opens a case when a key is chosen. A small
 * state machine in gridBottom2 slides a header and prompt in and out.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Handlers switch on keyCode, which is -1 when no key is waiting; wrappedLines is built once per
 * text screen and set back to null so the next screen rebuilds its own lines.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int frameDelay = 8;
    public boolean paused = false;
    public static boolean needsRedraw = true;
    public static boolean exitRequested = false;
    public static int blinkTimer = 0;
    public static int keyCode = -1;
    public static int scrollOffset = -500;
    public static int frameCounter2 = 0;
    public static final int[] presetValuesA = {2, 2, 2};
    public static final int[] presetValuesB = {5, 5, 5};
    public static final int[] presetValuesC = {0, 0, 0};
    public static int menuIndex;
    public static int lastTrigger;
    private static int zIndex;
    private int menuIndex2 = 0;
    private static boolean firstRun2;
    public static int blinkFrame;
    public int cursor;
    public boolean backgroundDirty = true;
    private int cursorRow3 = 1;
    public static int animFrame3;
    public Sprite lightSprite;
    public static int animTick2;
    private static int animFlags;
    private static int animFrames2;
    public static int animCounter;
    public int currentLevel2;
    public static final int[] colorPalette;
    private static int fillTint;
    public int currentLevel;
    public static final char[][] charTable;
    private RecordStore recordStore;
    public static final int[][] bonusLadder;
    public static final int[] levelThresholds;
    public static final int[] itemY;
    public static final int[] highlightX;
    private static int dialogMode;
    public static int cellIndex;
    public Sprite activeSprite;
    public boolean hasBackButton;
    public boolean isAlert;
    public boolean cheatActive;
    public int boxWidth;
    public int boxHeight;
    public int bestCombo;
    public int animFrames;
    public int animStep;
    public boolean isActiveScreen;
    public boolean goingForward;
    public Image backgroundImage;
    public boolean isShowing;
    public int bandHalfHeight;
    public boolean isLastPage;
    public int hitCount;
    private static int[] activeAnim;
    private static int hintsUsed;
    public String titleText;
    public String subtitleText;
    public static int dataCount;
    public static int[] dataOffsets;
    public static byte[][] dataEntries;
    public static InputStream dataStream;
    public static String[] messages;
    public static String[] caseLabelsAlt;
    public static final int[] bonusFlags;
    private Player musicPlayer;
    /**
     * Number of the track the player is on, -1 after stopPlayer; drawPlayScreen restarts track 0
     * whenever this is not 0.
     */
    public int bootStage;
    public static boolean backPressed;
    public static int lockedSlot;
    public static boolean hardMode;
    public static String[] wrappedLines;
    public static int frameCounter;
    public int delay;
    public static Sprite font;
    private boolean hasPlayedMusic;
    private Sprite keyboardSprites;
    private Sprite boardSprite;
    private Sprite backdropSprite;
    private static boolean answerShown;
    private static boolean hasCleared;
    private static int activeLetter;
    private static int activeCell;
    public static final boolean[] letterRevealed;
    public static final boolean[] caseOpen;
    public static final int[] letterCountsA;
    public static final int[] basePrices;
    public static int clockTicks;
    /**
     * Blink step used by drawHighlight; values 0 to 5 flash the highlight, and 6 ends the flashing
     * and settles the result.
     */
    private static int attemptCount;
    public static int bestScore;
    public static int bestScore2;
    public static int score;
    public int overlayId;
    public static final int baseY2;
    public static Sprite noDealSprite;
    public int hintFrame;
    public int layoutTop;
    public int dragX;
    public int dragY;
    public int layoutHeight;
    public int keyStartX;
    public int keyStartY;
    /**
     * Each row lists 1-based key numbers; keyXPositions and keyYPositions are indexed by key
     * number minus one.
     */
    public static final int[][] bonusGrid;
    private Sprite dialogA;
    private Sprite dialogB;
    public boolean firstRun;
    /**
     * Cursor row in bonusGrid, with colIndex as the column inside that row.
     */
    public int colWidth;
    public int colIndex;
    /**
     * Index of the highlighted key, while countdownMin keeps the previous one so a change can be
     * detected.
     */
    public int countdownMax;
    public int countdownMin;
    public static final int[] keyXPositions;
    public static final int[] keyYPositions;
    public boolean isMoving;
    public boolean isFading;
    public String displayText;
    /**
     * Slide state: 1 header in, 2 prompt up, 3 finished in; 6 prompt down, 5 header out, 4
     * finished out.
     */
    public int gridBottom2;
    public int lastX;
    public int promptY;
    public int lastY;
    public Sprite headerSprite;
    public Sprite helpPanel;

    /**
     * Flashes the row at highlightX[animStep-1], itemY[animStep-1], then decides the outcome. The
     * colour swaps between activeAnim[1] on even and activeAnim[0] on odd steps, and a step lasts
     * four calls, so the flash runs for 24 calls before attemptCount reaches 6.
     */
    private void drawHighlight(final Graphics g) {
        if (attemptCount <= 5) {
            int idx = animStep - 1;
            int color = activeAnim[0];
            if (attemptCount % 2 == 0) {
                color = activeAnim[1];
            }
            g.setColor(color);
            g.fillRect(highlightX[idx], itemY[idx], 230, 30);
        } else {
            animStep = 1;
            attemptCount = 0;
            isActiveScreen = true;
            animFrames = 12;
            hitCount = 0;
            // A forward result adds to bestCombo and ends with dialogMode 6 once bestCombo or
            // boxWidth reaches boxHeight-1; for example, with boxHeight 4 the limit is 3.
            // Otherwise boxWidth grows and the alert band restarts from height 0.
            if (goingForward) {
                bestCombo++;
                if (bestCombo >= boxHeight - 1) {
                    isLastPage = true;
                    dialogMode = 6;
                } else if (boxWidth >= boxHeight - 1) {
                    isLastPage = false;
                    dialogMode = 6;
                } else {
                    boxWidth++;
                    isAlert = true;
                    isShowing = true;
                    bandHalfHeight = 0;
                }
            } else {
                // On a miss, only the first one (hintsUsed 1) can still grow boxWidth; the second
                // always ends the round with isLastPage false.
                hintsUsed++;
                if (boxWidth < boxHeight - 1 && hintsUsed < 2) {
                    boxWidth++;
                    isAlert = true;
                    isShowing = true;
                    bandHalfHeight = 0;
                } else {
                    isLastPage = false;
                    dialogMode = 6;
                }
            }
            goingForward = false;
        }
        // The post-increment lets the test pass only when the counter was 3, so attemptCount
        // advances every fourth call and the counter goes back to 0.
        if (frameCounter++ > 2) {
            attemptCount++;
            frameCounter = 0;
        }
        animTick2 = 0;
    }

    /**
     * On the last page the title text is used and the screen assets are released right away;
     * otherwise the subtitle is shown. The text is wrapped to 240 pixels once and reused on every
     * later frame.
     */
    private void drawCreditsScreen(final Graphics g) {
        if (wrappedLines == null) {
            String payload;
            if (isLastPage) {
                payload = titleText;
                releaseScreenAssets();
            } else {
                payload = subtitleText;
            }
            wrappedLines = font.wrapText(payload, 240);
        }
        clearScreen(g);
        drawSplash2(g);
        // Each frame on the last page scatters 100 new 3-pixel dots, coloured by column from
        // colorPalette[0..9]; needsRedraw is forced true so the dots keep changing.
        if (isLastPage) {
            int row = 0;
            while (row < 10) {
                int col = 0;
                while (col < 10) {
                    g.setColor(colorPalette[col]);
                    // abs of the random value modulo 240, minus 3, gives x from -3 to 236; the y
                    // below runs from -3 to 296 in the same way.
                    int x = Math.abs(GameCanvas.randomInRange(0, 1000)) % 240 - 3;
                    int y = Math.abs(GameCanvas.randomInRange(0, 1000)) % 300 - 3;
                    g.fillArc(x, y, 3, 3, 0, 360);
                    col++;
                }
                row++;
            }
            if (animCounter++ > 10) {
                animCounter = 0;
            }
        }
        drawLines(g, wrappedLines, 15, 3, font, false);
        drawCaseLabels(g, 36, 38);
        needsRedraw = true;
    }

    /**
     * Keys 6, 17 and 18 leave the screen: the last page goes to dialogMode 7, any other to
     * dialogMode 1 with the background marked for repaint and boardSprite dropped.
     */
    private void handleBackState() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18:
                // Cleared first so the next text screen wraps its own message and does not reuse
                // these lines.
                wrappedLines = null;
                if (isLastPage) {
                    dialogMode = 7;
                    releaseScreenAssets();
                    break;
                }
                dialogMode = 1;
                backgroundDirty = true;
                boardSprite = null;
                releaseScreenAssets();
                break;
            case 19:
                delay = 15;
                lockedSlot = 22;
                break;
        }
        needsRedraw = true;
    }

    /**
     * Drops the screen's image and sprite references so the memory can be reclaimed; any screen
     * that needs them again must load them again.
     */
    private void releaseScreenAssets() {
        backgroundImage = null;
        activeSprite = null;
        caseLabelsAlt = null;
        keyboardSprites = null;
    }

    /**
     * cellIndex is 1-based here, since the threshold is read from levelThresholds[cellIndex-1].
     * The message is messages[204], then the threshold as a "$" amount passed through formatNumber
     * and formatPrice, then messages[205].
     */
    private void drawLevelScreen(final Graphics g) {
        if (wrappedLines == null) {
            currentLevel2 = cellIndex;
            String text = messages[204];
            int value = levelThresholds[cellIndex - 1];
            text = new StringBuffer(String.valueOf(text)).append(formatPrice(formatNumber(new StringBuffer("$").append(value).toString()))).toString();
            text = new StringBuffer(String.valueOf(text)).append(messages[205]).toString();
            wrappedLines = font.wrapText(text, 235);
        }
        clearScreen(g);
        drawSplash2(g);
        drawLines(g, wrappedLines, 15, 3, font, false);
        drawCaseLabels(g, 36, 38);
    }

    /**
     * Clears the same four references as releaseScreenAssets. setScreen(18) runs while fillTint is
     * 0, and fillTint is set to 10 only after it returns.
     */
    private void handleRetryState() {
        switch (keyCode) {
            case 6:
            case 17:
            case 18:
                fillTint = 0;
                backgroundImage = null;
                activeSprite = null;
                caseLabelsAlt = null;
                keyboardSprites = null;
                setScreen(18);
                fillTint = 10;
                hasBackButton = false;
                break;
            case 19:
                delay = 15;
                lockedSlot = 22;
                break;
        }
        needsRedraw = true;
    }

    /**
     * Draws nothing; the first paint moves straight on to screen 16.
     */
    private void drawFinishScreen(final Graphics g) {
        setScreen(16);
        needsRedraw = true;
    }

    /**
     * Lines are centred on the 240-pixel width at 21-pixel spacing from y 100. A title without '^'
     * is drawn at 121, so the lines below keep their places.
     */
    private void drawMainMenu2(final Graphics g) {
        clearScreen(g);
        String title = messages[196];
        // a '^' (94) splits the title over two lines
        int caret = title.lastIndexOf(94);
        if (caret >= 0) {
            String first = title.substring(0, caret);
            String second = title.substring(caret + 1);
            // Subtraction binds tighter than the shift, so x is (240 - width) / 2; a width of 100
            // gives 70.
            font.drawString(g, first, 240 - font.stringWidth(first) >> 1, 100);
            font.drawString(g, second, 240 - font.stringWidth(second) >> 1, 100 + 21);
        } else {
            font.drawString(g, title, 240 - font.stringWidth(title) >> 1, 100 + 21);
        }
        font.drawString(g, messages[197], 240 - font.stringWidth(messages[197]) >> 1, 100 + 21 + 21);
        font.drawString(g, messages[198], 240 - font.stringWidth(messages[198]) >> 1, 100 + 21 + 21 + 21);
        // Shown for 5 of every 10 blinkTimer ticks.
        if (blinkTimer % 10 < 5) {
            String text = messages[49];
            font.drawString(g, text, 240 - font.stringWidth(text) >> 1, 282);
        }
        // Any key leaves the screen; syncRecord(true) runs only on the first such key, because
        // hasPlayedMusic stays true afterwards.
        if (keyCode != -1) {
            if (!hasPlayedMusic) {
                hasPlayedMusic = true;
                syncRecord(true);
            }
            setScreen(15);
            AudioManager.playSound(messages[208], 0);
        }
        needsRedraw = true;
    }

    // Layout: 16-bit entry count, 32-bit offsets per entry, then the entry bytes.
    public static final void loadDataTable(final String resourceName) {
        // The count and offsets are little-endian, so count bytes 0x05 0x00 give 5. Entries are
        // read one after another, and each offset is used only to get a size.
        try {
            dataStream = "".getClass().getResourceAsStream(resourceName);
            dataCount = dataStream.read() & 0xFF;
            dataCount += (dataStream.read() & 0xFF) << 8;
            dataOffsets = new int[dataCount];
            for (int i = 0; i < dataCount; i++) {
                dataOffsets[i] = dataStream.read() & 0xFF;
                dataOffsets[i] += (dataStream.read() & 0xFF) << 8;
                dataOffsets[i] += (dataStream.read() & 0xFF) << 16;
                dataOffsets[i] += (dataStream.read() & 0xFF) << 24;
            }
            dataEntries = new byte[dataCount][];
            // Entry i is sized as offsets[i+1] - offsets[i], so the last entry and any zero-sized
            // entry stay null. Any exception is swallowed and leaves whatever was loaded so far.
            for (int i = 0; i < dataCount - 1; i++) {
                int size = dataOffsets[i + 1] - dataOffsets[i];
                if (size > 0) {
                    dataEntries[i] = new byte[size];
                    dataStream.read(dataEntries[i]);
                }
            }
            dataStream.close();
            dataStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Called after the sprites have been built from the table; getDataEntry then throws
     * NullPointerException until the next loadDataTable.
     */
    public static final void clearDataTable() {
        dataOffsets = null;
        dataEntries = (byte[][]) null;
        dataCount = 0;
    }

    /**
     * No bounds check; index must be below dataCount and name an entry that was loaded.
     */
    public static final byte[] getDataEntry(final int index) {
        return dataEntries[index];
    }

    /**
     * Format: a 2-byte little-endian string count, then for each string a 2-byte length and that
     * many bytes, one byte per char. On an exception the stack trace is printed and the method
     * returns null, or the array filled up to the failure.
     */
    public static final String[] loadStringTable(final String path) {
        String[] result = null;
        int index = 0;
        int length = 0;
        try {
            java.io.InputStream in = path.getClass().getResourceAsStream(path);
            byte[] data = new byte[2];
            in.read(data);
            length = readShort(data);
            result = new String[length];
            index = 0;
            while (index < length) {
                data = new byte[2];
                in.read(data);
                int len = readShortAt(data, 0);
                data = new byte[len];
                in.read(data);
                StringBuffer sb = new StringBuffer();
                sb.setLength(len);
                int i = 0;
                while (i < len) {
                    // Masking with 255 keeps bytes above 127 positive, so byte 0xE9 becomes char
                    // 233 and not a negative value.
                    sb.setCharAt(i, (char) (data[i] & 255));
                    i++;
                }
                result[index] = sb.toString();
                index++;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unsigned little-endian 16-bit value: {0x34, 0x12} gives 0x1234, which is 4660.
     */
    public static final int readShort(final byte[] data) {
        return (data[0] & 255) | ((data[1] & 255) << 8);
    }

    public static final int readShortAt(final byte[] data, final int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    /**
     * Plays the track once, without looping.
     */
    private void changeState(final int trackId) {
        startPlayer(trackId, false);
    }

    /**
     * Does nothing while hardMode is false. It stops any current player first, so only one exists,
     * then loads resource "/" plus the track number (track 3 reads "/3"). bonusFlags[track] picks
     * MIDI for 0 and AMR for 1.
     */
    private void startPlayer(final int track, final boolean loop) {
        if (!hardMode) {
            return;
        }
        stopPlayer();
        try {
            java.io.InputStream is = "a".getClass().getResourceAsStream(new StringBuffer("/").append(track).toString());
            if (is != null) {
                if (bonusFlags[track] == 0) {
                    musicPlayer = javax.microedition.media.Manager.createPlayer(is, "audio/midi");
                }
                if (bonusFlags[track] == 1) {
                    musicPlayer = javax.microedition.media.Manager.createPlayer(is, "audio/amr");
                }
                musicPlayer.addPlayerListener(this);
                if (musicPlayer != null) {
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                }
            }
            // A loop count of -1 repeats without end. bootStage records the track so callers can
            // tell what is playing, and any failure goes through stopPlayer.
            if (musicPlayer != null) {
                if (loop) {
                    musicPlayer.setLoopCount(-1);
                }
                Thread.sleep(50);
                musicPlayer.start();
                bootStage = track;
            }
        } catch (Exception e) {
            stopPlayer();
        }
    }

    /**
     * State 0 is CLOSED in MMAPI, so a closed player is skipped. The reference is set to null even
     * when stopping throws, and bootStage -1 makes drawPlayScreen start its music again.
     */
    private void stopPlayer() {
        if (musicPlayer != null && musicPlayer.getState() != 0) {
            try {
                Thread.sleep(50);
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                bootStage = -1;
                musicPlayer = null;
            } catch (Exception ex) {
            }
            musicPlayer = null;
        }
    }

    /**
     * When track 3 reaches its end, backPressed is set as if the player had pressed back.
     */
    public final void playerUpdate(final javax.microedition.media.Player p, final String event, final Object eventData) {
        if (event == "endOfMedia" && bootStage == 3) {
            backPressed = true;
        }
    }

    /**
     * The first frame loads the sprites if they are missing and puts the cursor on row 0, column
     * 0. countdownMax 0 and countdownMin -1 differ, so drawNoteInfo paints on that frame.
     */
    private void drawPlayScreen(final Graphics g) {
        if (firstRun) {
            if (dialogB == null || dialogA == null) {
                loadPlayAssets();
            }
            firstRun = false;
            countdownMax = 0;
            countdownMin = -1;
            colWidth = 0;
            colIndex = 0;
        }
        if (bootStage != 0) {
            startPlayer(0, true);
            bootStage = 0;
        }
        needsRedraw = true;
        // Input is handled before drawing, so the frame shows the highlight after this key.
        handleInput();
        drawNoteInfo(g);
    }

    /**
     * Both sprites are created while the "/b" table is loaded, and the key positions are computed
     * only after it is cleared.
     */
    private void loadPlayAssets() {
        loadDataTable("/b");
        dialogB = createDefaultFont(3, 0, null);
        dialogA = createDefaultFont(2, 0, null);
        clearDataTable();
        layoutKeys();
    }

    private void drawNoteInfo(final Graphics g) {
        // Repaints only when the highlighted key changed or a redraw was asked for, and only while
        // the play sprites exist.
        if (dialogA != null && (countdownMax != countdownMin || needsRedraw)) {
            g.setClip(0, 0, 240, 300);
            dialogA.paintFrame(g, 0, 0, 0, 0, 0, 0);
            backgroundDirty = false;
            drawKeyboard(g);
            drawCaseLabels(g, 38, 40);
            // Shows, in a 50x10 black box at top left, the basePrices value of the case behind the
            // cursor key, found through letterCountsA; index 0 gets a "C" suffix.
            if (cheatActive) {
                g.setColor(0);
                g.fillRect(0, 0, 50, 10);
                g.setColor(16777215);
                int index = letterCountsA[bonusGrid[colWidth][colIndex] - 1];
                if (index == 0) {
                    g.drawString(new StringBuffer("").append(basePrices[index]).append("C").toString(), 0, 0, 0);
                } else {
                    g.drawString(new StringBuffer("").append(basePrices[index]).toString(), 0, 0, 0);
                }
            }
            g.setClip(0, 0, 240, 300);
        }
    }

    /**
     * Paints keys 25 down to 0 with only the key at countdownMax in the active frame, then paints
     * dialogB once more on top.
     */
    private void drawKeyboard(final Graphics g) {
        int i = 25;
        while (i >= 0) {
            drawKey(g, i, countdownMax == i);
            i--;
        }
        dialogB.paint(g, 0, 0);
    }

    private void drawKey(final Graphics g, final int index, final boolean active) {
        // The frame must be chosen before paintFrame, since the same sprite draws every key.
        dialogB.frameIndex = active ? 0 : 1;
        dialogB.paintFrame(g, index, keyXPositions[index], keyYPositions[index], 0, 0, 0);
    }

    /**
     * Centres each row against the widest row width, hintFrame keys, with a key pitch of dragX +
     * dragY. An even gap shifts by half a pitch per missing key: gap 2, dragX 20, dragY 10 give
     * 30. For an odd gap the shift binds as gap * -((-dragY) >> 1): gap 3, dragY 10 give 15.
     */
    private void layoutKeys() {
        final int totalWidth = 0;
        int i = 0;
        while (i < layoutTop) {
            final int gap = hintFrame - bonusGrid[i].length;
            int offset;
            if (gap == 0) {
                offset = 0;
            } else if (gap % 2 == 0) {
                offset = (gap >> 1) * (dragY + dragX);
            } else {
                offset = gap * -(-dragX - (dragY - dragX) >> 1);
            }
            int j = 0;
            while (j < bonusGrid[i].length) {
                // Rows are layoutHeight apart, and each position is stored by key number minus
                // one.
                keyXPositions[bonusGrid[i][j] - 1] = keyStartX + offset + j * (dragX + dragY);
                keyYPositions[bonusGrid[i][j] - 1] = keyStartY + i * layoutHeight;
                ++j;
            }
            ++i;
        }
    }

    /**
     * Keys 3/13 and 9/14 move the row, 5/15 and 7/16 the column, 6/17 chooses the key under the
     * cursor, and 18 calls startIntro. Afterwards the previous highlight moves to countdownMin,
     * and the sprite is moved only if the cursor key changed.
     */
    private void handleInput() {
        switch (keyCode) {
            case 3:
            case 13: {
                moveCursorRow(-1);
                break;
            }
            case 5:
            case 15: {
                moveCursorColumn(-1);
                break;
            }
            case 6:
            case 17: {
                // Setting countdownMax to the cursor key here makes it equal to the value worked
                // out after the switch, so that step sees no change unless the cursor moved.
                countdownMax = bonusGrid[colWidth][colIndex] - 1;
                backgroundDirty = true;
                firstRun2 = true;
                stopPlayer();
                selectNote();
                needsRedraw = true;
                break;
            }
            case 7:
            case 16: {
                moveCursorColumn(1);
                break;
            }
            case 9:
            case 14: {
                moveCursorRow(1);
                break;
            }
            case 18: {
                startIntro();
                break;
            }
        }
        countdownMin = countdownMax;
        countdownMax = bonusGrid[colWidth][colIndex] - 1;
        if (countdownMin != countdownMax) {
            dialogB.setPosition(0, keyXPositions[countdownMax], keyYPositions[countdownMax], true);
        }
    }

    /**
     * Wraps within the current row: from the last key of a 9-key row (colIndex 8), +1 goes to 0,
     * and from 0, -1 goes to 8.
     */
    private void moveCursorColumn(final int delta) {
        if (colIndex + delta > bonusGrid[colWidth].length - 1) {
            colIndex = 0;
            return;
        }
        if (colIndex + delta < 0) {
            colIndex = bonusGrid[colWidth].length - 1;
            return;
        }
        colIndex += delta;
    }

    /**
     * Rows wrap over layoutTop. The column is then clamped to the new row, so colIndex 9 moving
     * onto a 9-key row becomes 8.
     */
    private void moveCursorRow(final int delta) {
        final int maxCols = 0;
        if (colWidth + delta > layoutTop - 1) {
            colWidth = 0;
        } else if (colWidth + delta < 0) {
            colWidth = layoutTop - 1;
        } else {
            colWidth += delta;
        }
        if (colIndex > bonusGrid[colWidth].length - 1) {
            colIndex = bonusGrid[colWidth].length - 1;
        }
    }

    /**
     * Drops the play sprites and marks the chosen key revealed and its case open. activeLetter
     * keeps the case and activeCell the 1-based key number.
     */
    private void selectNote() {
        dialogB = null;
        dialogA = null;
        clockTicks = 0;
        letterRevealed[countdownMax] = true;
        caseOpen[letterCountsA[countdownMax]] = true;
        setSubScreen(4);
        activeLetter = letterCountsA[countdownMax];
        activeCell = countdownMax + 1;
        wrappedLines = null;
        // The random value modulo 6 lies in -5..5, so abs gives 0..5 and picks one of messages[79]
        // to messages[84].
        bestScore = Math.abs(randomInRange(0, 1000) % 6);
        String msg = new StringBuffer(String.valueOf(messages[77])).append(" ").toString();
        msg = new StringBuffer(String.valueOf(msg)).append(messages[78]).append("^").toString();
        msg = new StringBuffer(String.valueOf(msg)).append(messages[79 + bestScore]).toString();
        // "%N" in the joined text becomes the 1-based key number; key index 4 gives "5".
        msg = replaceAll(msg, "%N", new StringBuffer(String.valueOf(countdownMax + 1)).append("").toString());
        showDialog(-1, msg, 204, 2);
        frameCounter = 0;
        resetState();
    }

    /**
     * Start values for state 1: the header is hidden at -47 and the prompt lowered at 47.
     */
    public final void prepareSlideIn() {
        lastX = -47;
        promptY = 47;
        gridBottom2 = 1;
        isFading = true;
    }

    /**
     * Start values for state 6: both parts are shown, and the slide-out lowers the prompt first,
     * then lifts the header.
     */
    public final void prepareSlideOut() {
        lastX = 0;
        promptY = 19;
        gridBottom2 = 6;
        isFading = true;
    }

    /**
     * The "/pt" sprites load only when one is missing, and backdropSprite is reused as the header
     * when present. The "/bo" sprite is loaded again on every call and set at x 120, y 32.
     */
    public final void enterSubmenu() {
        if (headerSprite == null || helpPanel == null) {
            loadDataTable("/pt");
            helpPanel = createDefaultFont(6, 0, null);
            if (backdropSprite != null) {
                headerSprite = backdropSprite;
            } else {
                headerSprite = createDefaultFont(1, 0, null);
            }
            clearDataTable();
        }
        lastY = 0;
        lastX = -47;
        promptY = 47;
        displayText = "";
        isFading = false;
        loadDataTable("/bo");
        noDealSprite = createDefaultFont(3, 0, null);
        clearDataTable();
        noDealSprite.setPosition(0, 120, 32, true);
    }

    /**
     * State 7 has no case in updateSlide, so the slide positions stop changing until a prepare
     * method sets a new state.
     */
    public final void resetSlide() {
        headerSprite = null;
        lastX = -47;
        promptY = 47;
        isMoving = false;
        isFading = false;
        gridBottom2 = 7;
    }

    /**
     * Each call moves one part by 3 pixels. The clamp takes effect on the call after the limit is
     * passed, so one frame shows the overshoot: lastX goes -47 to 1 in 16 steps, and the 17th call
     * sets 0 and state 2. The prompt then goes 47 to 17 in 10 steps and reaches 19 on the 11th.
     */
    public final void updateSlide(final Graphics g) {
        switch (gridBottom2) {
            case 1: {
                isMoving = true;
                if (lastX > 0) {
                    lastX = 0;
                    gridBottom2 = 2;
                    break;
                }
                lastX += 3;
                break;
            }
            case 2: {
                if (promptY < 19) {
                    promptY = 19;
                    gridBottom2 = 3;
                    break;
                }
                promptY -= 3;
                break;
            }
            case 6: {
                isMoving = false;
                if (promptY > 47) {
                    promptY = 47;
                    gridBottom2 = 5;
                    break;
                }
                promptY += 3;
                break;
            }
            case 5: {
                if (lastX < -47) {
                    lastX = -47;
                    gridBottom2 = 4;
                    break;
                }
                lastX -= 3;
                break;
            }
            // Both end states clear isFading, which tells callers the slide has finished.
            case 3: {
                isFading = false;
                break;
            }
            case 4: {
                isFading = false;
                break;
            }
        }
        drawSlideHeader(g);
        drawSpinner(g, false);
    }

    /**
     * The header frame is clipped to the top 47 rows and the prompt to 42. The prompt draws a
     * filled 109x23 box 4 pixels below promptY, the frame on top, and the centred text 6 pixels
     * below promptY; the full 240x300 clip is then restored.
     */
    public final void drawSlideHeader(final Graphics g) {
        g.setClip(0, 0, 240, 47);
        headerSprite.paintFrame(g, 4, 120, lastX, 0, 0, 0);
        g.setClip(0, 0, 240, 42);
        g.setColor(131765);
        g.fillRect(65, promptY + 4, 109, 23);
        headerSprite.paintFrame(g, 3, 120, promptY, 0, 0, 0);
        font.drawString(g, displayText, 240 - font.stringWidth(displayText) >> 1, promptY + 1 + 5);
        g.setClip(0, 0, 240, 300);
    }

    /**
     * The parameter hides the field of the same name; when it is true the dots stay at y 18, and
     * otherwise they follow the header offset lastX.
     */
    public final void drawSpinner(final Graphics g, final boolean isShowing) {
        // lastY counts 0 to 17 and wraps, so lastY / 6 keeps each of frames 0, 1 and 2 for six
        // calls.
        ++lastY;
        lastY %= 18;
        for (int i = 0; i < 3; ++i) {
            helpPanel.paintFrame(g, 3, 18 + 18 * (2 - i), 18 + (isShowing ? 0 : lastX), 0, 0, 0);
            helpPanel.paintFrame(g, 3, 240 - (18 + 18 * (2 - i)), 18 + (isShowing ? 0 : lastX), 0, 0, 0);
        }
        final int frame = lastY / 6;
        // The moving dot steps from x 54 to 36 to 18 as the frame advances, and is mirrored at 240
        // - x on the right.
        final int x = 18 + 18 * (2 - lastY / 6);
        final int y = 18 + (isShowing ? 0 : lastX);
        helpPanel.paintFrame(g, frame, x, y, 0, 0, 0);
        helpPanel.paintFrame(g, frame, 240 - x, y, 0, 0, 0);
    }
}
