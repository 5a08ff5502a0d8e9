/*
 * Drives the game's screens on one canvas: it formats price strings, draws a reveal box that steps
 * through animation frames, builds and draws framed dialog panels with wrapped text, runs the main
 * menu and its key handling, picks random hint and status lines, and steps an intro sequence. Most
 * state is static and shared between methods, with messages, font, phase, delay, hoverTicks and
 * frameCounter read and written from many places. showDialog must run before drawFrame, because it
 * fills wrappedLines, dialogLineCount and bonusTicks. finishLevel captures hasCompletedLevel
 * before resetState2 clears the flags that check reads. runIntro is then driven frame by frame
 * through comboC.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// Main game canvas: menus, dialogs, price labels and the intro sequence.
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int stepSize = 8;
    public static boolean needsRedraw = true;
    public static boolean isPaused = false;
    public long startTime = 0L;
    public static int tickCount = 0;
    /**
     * -1 means no key is pending; finishLevel puts it back to -1 after it leaves a level.
     */
    public static int keyCode = -1;
    public static int scrollOffset = -500;
    public static final int[] pulseSequence = {2, 30, 31, 30, 2};
    public static final int[] caseSequence = {22, 21, 2};
    public static final int[] stepSequence = {2, 2, 2};
    public static final int[] delaySequence = {5, 5, 5};
    public static final int[] offsetSequence = {0, 0, 0};
    public static int cheatStep;
    public static int cheatCount;
    public static int cheatHits;
    public static int initialState;
    public static int cardsLeft;
    private static int bonusTimer;
    private static boolean firstRun;
    public static int roundNumber;
    public int cursor;
    public boolean isFinished = false;
    public boolean backgroundDirty = true;
    public static int pageIndex;
    public Sprite iconSprite;
    private static int animIndex;
    public boolean answerCorrect = false;
    public boolean hasLost = false;
    public int selectedCase;
    /**
     * Holds the frames left before drawBox advances hoverTicks again. It is reloaded from
     * cheatStep, cheatHits or cheatCount, depending on which step hoverTicks has just reached.
     */
    public static int countdownTicks;
    /**
     * Used as a vertical offset for the reveal box sprites and its text clip strip; resetState2
     * restores it to 12.
     */
    public int frameLimit = 12;
    /**
     * Left edge of the centred price text: 125 minus half the string width.
     */
    public static int highlightIndex;
    public static int clipBottom;
    public int offsetY = -85;
    public boolean drawBackground = true;
    private int fadeStep = 0;
    public Graphics bufferGraphics = null;
    /**
     * Grows by 26 per drawBox step until it reaches 78 (0, 26, 52, 78).
     */
    public static int animPhase;
    public static int gridY;
    public int animFrame = 0;
    /**
     * Dialog rectangle computed by showDialog, which centres it horizontally on x 120.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private boolean buttonHeld = false;
    private boolean buttonLatched = false;
    /**
     * Last index picked from messages 106 to 108, kept so the next pick can differ from it.
     */
    private int comboA = 0;
    private int comboB = 0;
    /**
     * State of runIntro: 0 loads, 1 slides the banner, 2 slides the background, 3 and 4 each wait
     * one frame, and 5 has no case, so it only redraws.
     */
    private int comboC = 0;
    /**
     * Banner y position. When the banner is shown it starts at -100 and rises by 20 per frame up
     * to 162.
     */
    private int bannerY;
    private static Sprite bannerSprite2;
    public boolean isBannerVisible = false;
    public Sprite selectedSprite = null;
    private Sprite lockSprite = null;
    public static int bonusCount;
    public boolean forceWin;
    public boolean forceLose;
    public boolean forceNoOffer;
    public int caseLabelX;
    public String[] caseLabels;
    public static final char[][] glyphTable;
    private int bet;
    private boolean dealAccepted;
    private boolean nameEntered;
    private String dialogSuffix;
    public static int fraction;
    private static int dialogMode;
    public int countA;
    public int countB;
    public boolean hasBackButton;
    public boolean clearedFlag;
    public static String[] messages;
    /**
     * Caches the last value passed to changeState from drawBox, so each tier change is sent only
     * once.
     */
    public int bootStage;
    private static boolean inputReady;
    public static int lockedSlot;
    public static int phase;
    public static int baseScore;
    public static boolean hardMode;
    public static String[] wrappedLines;
    /**
     * Frame counter shared by drawBox timing and the dialog; showDialog and resetState2 set it to
     * 0.
     */
    public static int frameCounter;
    /**
     * Highlighted main menu entry, a message index from 15 to 19. On leaving a level it is set
     * from caseLabelX.
     */
    public int delay;
    /**
     * Number of wrapped lines shown at once, counted from the line index in bonusTicks.
     */
    public static int dialogLineCount;
    /**
     * Index of the first wrapped line drawn, so it acts as the dialog scroll position.
     */
    public static int bonusTicks;
    public static Sprite font;
    private Image logoImage;
    private Sprite titleFont;
    private Sprite keyboardSprites;
    private Sprite bigFont;
    private Sprite caseSprite;
    private Sprite badgeSprite;
    private Sprite backgroundSprite;
    private Sprite boardSprite;
    private Sprite frameSprite;
    private Sprite buttonSprite;
    private static Sprite bannerSprite;
    private Sprite backdropSprite;
    private static Sprite cellSprite;
    private static Sprite buttonSprite2;
    private static Sprite frameSprite2;
    private static boolean answerShown;
    private static boolean hasCleared;
    /**
     * Index of the case in play, or -1 when none. It is compared with index 25 and with
     * bonusCells[0].
     */
    private static int activeLetter;
    private static int activeCell;
    /**
     * Open flags per case index. The hint and status pickers check indices 21 to 25.
     */
    public static final boolean[] caseOpen;
    public static final int[] letterCountsA;
    public static final int[][] bonusRanges;
    public static final int[] basePrices;
    public static final int[] bonusCells;
    public static int[] altTable;
    public static int[] caseFlags;
    private static int cursorRow2;
    private static int comboAcc;
    private static int lastCaseId;
    public int currentLevel;
    /**
     * Step of the reveal box animation. Value 7 overlays a symbol, 10 first shows the price and
     * tier, values above 10 keep it shown, and 11 or more lets checkReset finish the level.
     */
    private int hoverTicks;
    public static boolean isRestarting;
    public static boolean cheatEnabled;
    public static boolean isCancelled;
    public static final int[] bonusTable;
    public static int cellWidth;
    public static int cellHeight;
    public static int bonusIndex2;
    public static boolean isDrawingTable;
    public static boolean isAutoPlay;
    public static boolean flipAnswer;
    public static boolean dealerDone;
    public static boolean entryDone;
    public static Sprite dialogSprite;
    public int selectedRow;
    public boolean isMoving;
    public boolean isFading;

    /**
     * Turns a string ending in a digit and 'P' into a dollar-cents form. For example "25P" becomes
     * "$0,25" and "5P" becomes "$0,05". Strings of length 0 or 1 come back unchanged.
     */
    public static final String formatPrice(String s) {
        int i;
        if ((i = s.length()) > 1) {
            if (s.charAt(i - 1) == 'P' && s.charAt(i - 2) >= '0' && s.charAt(i - 2) <= '9') {
                // With only two characters there is a single digit, so an extra 0 pads it to two
                // places.
                if (i <= 2) s = "$0,0" + s.substring(0, i - 1);
                else s = "$0," + s.substring(0, i - 1);
            } else if (s.charAt(0) == "$".charAt(0)) s = "$" + s.substring(1);
        }
        return s;
    }

    /**
     * Inserts comma separators from the right. The string must not be empty, because charAt(0) is
     * read before any length check.
     */
    public final String formatNumber(String s) {
        StringBuffer stringbuffer = new StringBuffer(s);
        int i = s.length();
        int minLength = 4;
        // A leading non-digit such as '$' raises the threshold, so "$1234" (length 5) gets a comma
        // but "$123" does not.
        if (s.charAt(0) < '0' || s.charAt(0) > '9') minLength++;
        if (s.length() >= minLength) {
            // First comma goes three places from the end: "$12345" becomes "$12,345".
            stringbuffer.insert(i - 3, ',');
            // Second comma goes six places from the original end. "1234567" becomes "1234,567" and
            // then "1,234,567". "$123456" (length 7, leading non-digit) stays at "$123,456".
            if (s.length() > 7 || s.length() == 7 && s.charAt(0) >= '0' && s.charAt(0) <= '9') stringbuffer.insert(i - 6, ',');
            if (s.length() >= 9) stringbuffer.insert(i - 7, ',');
        }
        s = new String(stringbuffer);
        return s;
    }

    /**
     * Ends the level once the reveal box has passed step 11 and the answer is no longer shown;
     * playback is stopped before finishLevel tears down the sprites.
     */
    private void checkReset() {
        if (hoverTicks >= 11 && !answerShown) {
            stopPlayer();
            finishLevel();
        }
    }

    /**
     * Returns true when the level should continue to sub-screen 10 rather than the title screen.
     * It sets isBannerVisible on the paths where answerCorrect is true, and runIntro later reads
     * it to decide whether to show the banner dialog.
     */
    private boolean hasCompletedLevel() {
        // Cleared first, so every call leaves the flag matching only the current result.
        isBannerVisible = false;
        if (isRestarting && cheatEnabled && answerCorrect && !isDrawingTable) {
            isBannerVisible = true;
            return true;
        }
        if (activeLetter == bonusCells[0] && !dealAccepted && answerCorrect) {
            isBannerVisible = true;
            return true;
        }
        // Every remaining true path needs hasLost to be false; losing always sends the player to
        // the title screen.
        if (isRestarting && !cheatEnabled && !answerCorrect && !hasLost)
            return true;
        if (isRestarting && cheatEnabled && isAutoPlay && !answerCorrect && !hasLost)
            return true;
        if (isRestarting && cheatEnabled && isDrawingTable && !answerCorrect && !hasLost)
            return true;
        return activeLetter == bonusCells[0] && dealAccepted && !answerCorrect && !hasLost;
    }

    private void finishLevel() {
        // Must be captured before resetState2, which clears isRestarting and cheatEnabled, and
        // after which activeLetter is -1; those are the values this check reads.
        boolean flag = hasCompletedLevel();
        initialState = -1;
        delay = caseLabelX;
        resetState2();
        activeLetter = -1;
        System.gc();
        // On the continue path comboC is reset so runIntro starts again from its loading state on
        // sub-screen 10.
        if (flag) {
            comboC = 0;
            setSubScreen(10);
        } else {
            loadTitleSprites();
            setScreen(12);
        }
        // Clears the pending key and every one-shot mode flag, so nothing carries into the next
        // screen.
        keyCode = -1;
        needsRedraw = true;
        isCancelled = false;
        isDrawingTable = false;
        isAutoPlay = false;
        forceWin = false;
        forceLose = false;
        forceNoOffer = false;
    }

    /**
     * Drops references to per-level sprites and restores layout values: offsetY to -65, frameLimit
     * to 12 and activeLetter to -1.
     */
    private void resetState2() {
        logoImage = null;
        backgroundSprite = null;
        bannerSprite = null;
        lockSprite = null;
        fadeStep = 0;
        drawBackground = true;
        offsetY = -65;
        frameCounter = 0;
        hasCleared = false;
        animPhase = 0;
        currentLevel = 0;
        answerShown = false;
        cellSprite = null;
        buttonSprite2 = null;
        bannerSprite = null;
        dialogSprite = null;
        backdropSprite = null;
        caseSprite = null;
        // The shared panel sprites are kept when the level continues, and are released together
        // with boardSprite only when it does not. This call runs before isRestarting and
        // cheatEnabled are cleared below.
        if (!hasCompletedLevel()) {
            badgeSprite = null;
            frameSprite = null;
            buttonSprite = null;
            keyboardSprites = null;
            frameSprite2 = null;
            boardSprite.release(1);
        }
        isRestarting = false;
        cheatEnabled = false;
        frameLimit = 12;
        activeLetter = -1;
        resetSlide();
        entryDone = false;
        isFinished = false;
    }

    /**
     * Draws the reveal box and advances its animation by one step per call. The drawing and the
     * timing both depend on hoverTicks.
     */
    private void drawBox(Graphics g) {
        int color = 0;
        // Two nested one-pixel outlines, then a filled interior drawn in colour 0.
        g.setColor(-1188417);
        g.drawRect(38, 84, 163, 153);
        g.setColor(-7178423);
        g.drawRect(39, 85, 161, 151);
        g.setColor(color);
        g.fillRect(40, 86, 160, 150);
        // The base animation frame is hoverTicks itself, placed at x 120 plus gridY and y 150 plus
        // frameLimit.
        buttonSprite2.drawAnimFrame(g, hoverTicks, 120 + gridY, 150 + frameLimit, 0, 0, 0);
        // At step 7, while the countdown runs, a symbol frame 96 + i is overlaid.
        if (hoverTicks == 7 && countdownTicks > 0) {
            int i = bonusRanges[cursorRow2][comboAcc] - 1;
            if (phase == 9) {
                i = activeCell - 1;
                // A table cell index overrides activeCell. For example cellWidth 2 and cellHeight
                // 1 give i = 9, so frame 105.
                if (isDrawingTable) i = cellWidth * 4 + cellHeight;
                if (isAutoPlay) i = flipAnswer ? 0 : 1;
            }
            buttonSprite2.drawAnimFrame(g, 96 + i, 120 + gridY, 150 + frameLimit, 0, 0, 0);
        }
        // At step 10 the price first appears, and the tier decides which state changeState
        // receives.
        if (hoverTicks == 10) {
            String s = buildPriceText();
            int k;
            if (phase != 9) {
                drawTierBar(g, letterCountsA[bonusRanges[cursorRow2][comboAcc] - 1], 0);
                k = lastCaseId;
                // Tier thresholds on the letter count: 1 or less gives state 16, below 13 gives 4,
                // below 22 gives 5, and anything else gives 15. A count of 15 therefore selects
                // state 5.
                if (letterCountsA[bonusRanges[cursorRow2][comboAcc] - 1] <= 1) {
                    if (bootStage != 16) {
                        changeState(16);
                        bootStage = 16;
                    }
                } else if (letterCountsA[bonusRanges[cursorRow2][comboAcc] - 1] < 13) {
                    if (bootStage != 4) {
                        changeState(4);
                        bootStage = 4;
                    }
                } else if (letterCountsA[bonusRanges[cursorRow2][comboAcc] - 1] < 22) {
                    if (bootStage != 5) {
                        changeState(5);
                        bootStage = 5;
                    }
                } else if (bootStage != 15) {
                    changeState(15);
                    bootStage = 15;
                }
            } else {
                drawTierBar(g, activeLetter, 0);
                k = activeLetter;
                // In phase 9 the tier comes from the answer instead: state 16 when it is correct,
                // otherwise 15.
                if (answerCorrect) {
                    if (bootStage != 16) {
                        changeState(16);
                        bootStage = 16;
                    }
                } else if (bootStage != 15) {
                    changeState(15);
                    bootStage = 15;
                }
            }
            // After entry the dealer line replaces the price and is drawn at once, without the
            // clip strip.
            if (entryDone) {
                String s1 = dealerDone ? messages[225] : messages[226];
                highlightIndex = 125 - (font.stringWidth(s1) >> 1);
                font.drawString(g, s1, highlightIndex, clipBottom);
            } else if (altTable[k] != -1) {
                s = messages[altTable[k]];
                highlightIndex = 125 - (font.stringWidth(s) >> 1);
            }
            keyboardSprites.stringWidth(s);
            int l = 0;
            int l1 = 0;
            // The text is drawn only inside a five-pixel-high strip starting at 146 + frameLimit,
            // so just a slice of it shows on this first step.
            g.setClip(0, -10 + (156 + frameLimit), 240, 5);
            if (!entryDone) font.drawString(g, s, highlightIndex, clipBottom);
            // Restores the full 240 by 300 clip for later drawing.
            g.setClip(0, 0, 240, 300);
        } else if (hoverTicks > 10) {
            // From step 11 on, the same text is drawn without the strip, so it appears in full.
            String s2 = buildPriceText();
            int i1;
            if (phase != 9) {
                drawTierBar(g, letterCountsA[bonusRanges[cursorRow2][comboAcc] - 1], 1);
                i1 = lastCaseId;
            } else {
                drawTierBar(g, activeLetter, 1);
                i1 = activeLetter;
            }
            if (entryDone) {
                String s3 = dealerDone ? messages[225] : messages[226];
                highlightIndex = 125 - (font.stringWidth(s3) >> 1);
                font.drawString(g, s3, highlightIndex, clipBottom);
            } else if (altTable[i1] != -1) {
                s2 = messages[altTable[i1]];
                highlightIndex = 125 - (font.stringWidth(s2) >> 1);
            }
            keyboardSprites.stringWidth(s2);
            int j1 = 0;
            int k1 = 0;
            if (!entryDone) font.drawString(g, s2, highlightIndex, clipBottom);
        }
        // Past step 11, phase 9 clears answerShown after two more frames. Phase 2 waits about
        // fifteen frames, then rewinds the box and selects the next letter.
        if (hoverTicks >= 11 && hoverTicks != 11) {
            if (phase == 9) {
                if (frameCounter++ > 1) answerShown = false;
            } else if (frameCounter++ > 14 && phase == 2) {
                hoverTicks = 0;
                animPhase = 0;
                answerShown = false;
                selectLetter();
            }
        } else if (frameCounter++ >= 0) {
            // Up to step 11 the counter is zeroed on every call, so each call either spends one
            // countdown frame or moves to the next step.
            frameCounter = 0;
            if (countdownTicks > 0) countdownTicks--;
            else {
                // Step 11 is tested before the >= 8 branch, so it gets cheatCount, while steps 8
                // to 10 get cheatHits.
                hoverTicks++;
                if (hoverTicks == 7) countdownTicks = cheatStep;
                else if (hoverTicks == 11) countdownTicks = cheatCount;
                else if (hoverTicks >= 8) countdownTicks = cheatHits;
            }
            // Three increments of 26 bring animPhase to its limit of 78.
            if (animPhase < 78) animPhase += 26;
        }
    }

    /**
     * Builds the price label and sets highlightIndex to centre it at x 125.
     */
    private String buildPriceText() {
        String s = null;
        // Outside phase 9 the label comes from formatSymbol and skips comma formatting.
        if (phase != 9) s = formatSymbol(letterCountsA[bonusRanges[cursorRow2][comboAcc] - 1]);
        else {
            // Table values are multiplied by 100 and divided back, so only zero or negative values
            // take the " P" branch. A value of 250 yields "$250".
            if (isDrawingTable) {
                if (bonusIndex2 != 0) {
                    int i = bonusTable[bonusIndex2] * 100;
                    if (i < 100) s = i + " P";
                    else s = "$" + i / 100;
                } else {
                    int j = bonusTable[bonusIndex2];
                    s = j + "C";
                }
            } else if (caseFlags[activeLetter] != -1) {
                // The price is looked up with the absolute value of activeLetter, in the same
                // dollar-or-"C" form as the table.
                int k = basePrices[Math.abs(activeLetter)] * 100;
                if (k < 100) s = k + "C";
                else s = "$" + k / 100;
            } else {
                int l = basePrices[Math.abs(activeLetter)];
                s = l + "C";
            }
            // Commas are added afterwards, so a base price of 25000 becomes "$25000" and then
            // "$25,000".
            s = formatNumber(s);
        }
        highlightIndex = 125 - (font.stringWidth(s) >> 1);
        return s;
    }

    /**
     * Fills the tier bar with one of three colours, using the same 22 and 13 thresholds as
     * drawBox.
     */
    private void drawTierBar(Graphics g, int i, int j) {
        if (i >= 22) g.setColor(3211045);
        else if (i >= 13) g.setColor(16721271);
        else g.setColor(4813019);
        g.fillRect(79, 143, 92, 22);
    }

    private void loadResources() {
        // The title font is built while the data table loaded from "/igms" is in place; the table
        // is cleared right after.
        loadDataTable("/igms");
        titleFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:", true);
        clearDataTable();
        // Records when the resources finished loading.
        startTime = System.currentTimeMillis();
    }

    /**
     * Draws the five main menu entries, messages 15 to 19, centred at x 120, with arrows beside
     * the entry whose index equals delay.
     */
    private void drawMainMenu(Graphics g) {
        g.setClip(0, 0, 240, 300);
        // The title font is loaded on first use only.
        if (titleFont == null) loadResources();
        clearScreen(g);
        drawSplash2(g);
        int i = 15;
        // i runs over message indices 15 to 19 while j counts rows from 0, so each row's y comes
        // from j.
        for (int j = 0; i <= 19; j++) {
            String s1 = messages[i];
            // Entry 16 shows its on or off suffix, messages 11 or 12, from hardMode; the else
            // binds to the inner if.
            if (i == 16) if (hardMode) s1 += " " + messages[11];
            else s1 += " " + messages[12];
            int l = font.stringWidth(s1);
            int i1 = 120 - (l >> 1);
            int j1 = 0;
            // Rows are 36 pixels apart: j = 0 gives y 63, j = 2 gives 135 and j = 4 gives 207.
            int k1 = 150 - (2 - j) * 36 - 15;
            font.drawString(g, s1, i1, k1);
            // The arrows are pushed outward by bonusCount, and the highlighted entry also sets the
            // menu state.
            if (delay == i) {
                // selection arrows on both sides of the highlighted entry
                font.drawTile(g, 1, 0, i1 - 8 - bonusCount - 3, k1, 0, 0, 0);
                font.drawTile(g, 1, 0, (i1 + l + 8) + bonusCount + 3, k1, 1, 0, 0);
                setMenuState(5);
            }
            i++;
        }
        drawCaseLabels(g, 34, 40);
        // Requests another frame every time, so the menu keeps repainting while it is shown.
        needsRedraw = true;
    }

    /**
     * Moves the menu highlight or triggers the highlighted entry, depending on keyCode.
     */
    private void handleMenuKey2() {
        switch (keyCode) {
            // Moving down wraps from 19 back to 15.
            case 9:
            case 14:
                delay++;
                if (delay > 19) delay = 15;
                needsRedraw = true;
                break;

            // Moving up wraps from 15 back to 19.
            case 3:
            case 13:
                delay--;
                if (delay < 15) delay = 19;
                needsRedraw = true;
                break;

            // Three different key codes all confirm the highlighted entry.
            case 6:
            case 17:
            case 18:
                selectMenuItem();
                needsRedraw = true;
                break;
        }
    }

    /**
     * Acts on the entry in delay. Most entries set lockedSlot and go to state 8 only when
     * hasBackButton is true.
     */
    private void selectMenuItem() {
        switch (delay) {
            case 15:
                backgroundDirty = true;
                if (hasBackButton) {
                    lockedSlot = 9;
                    changeState(8);
                } else {
                    // firstRun is forced only when initialState is neither 2 nor 52.
                    if (initialState != 2 && initialState != 52) firstRun = true;
                    setSubScreen(cardsLeft);
                }
                break;

            case 16:
                // Flips the mode, and turning it off also stops playback.
                hardMode = !hardMode;
                if (!hardMode) stopPlayer();
                if (hasBackButton) changeState(8);
                break;

            case 17:
                backgroundDirty = true;
                delay = 0;
                lockedSlot = 24;
                if (hasBackButton) changeState(8);
                break;

            case 18:
                if (hasBackButton) {
                    lockedSlot = 23;
                    changeState(8);
                } else phase = 6;
                break;

            case 19:
                lockedSlot = 17;
                if (hasBackButton) changeState(8);
                break;
        }
        // Any entry that left phase above 1, such as entry 18 setting phase 6, also moves to state
        // 8.
        if (phase > 1) changeState(8);
    }

    /**
     * Shows message 21 centred at y 143, together with the case labels.
     */
    private void drawMessage(Graphics g) {
        clearScreen(g);
        String s = messages[21];
        font.drawString(g, s, 120 - (font.stringWidth(s) >> 1), 143);
        drawCaseLabels(g, 41, 42);
    }

    /**
     * Key 18 resets to screen 21 and clears per-level state. Key 19 either locks slot 22 or sets
     * phase 5, depending on hasBackButton.
     */
    private void handleNavigation() {
        if (keyCode == 18) {
            initialState = -1;
            phase = 0;
            delay = caseLabelX;
            animFrame = -10;
            setScreen(21);
            hasBackButton = false;
            clearedFlag = false;
            dialogMode = 1;
            resetState2();
            needsRedraw = true;
        } else if (keyCode == 19) {
            // With a back button the choice is stored in lockedSlot; otherwise phase changes
            // directly.
            if (hasBackButton) lockedSlot = 22;
            else phase = 5;
            needsRedraw = true;
        }
    }

    /**
     * Prepares a dialog. i is a message index, or -1 to use s as the whole text. j is the panel
     * width, and k is the number of visible lines, or -1 for all of them.
     */
    private void showDialog(int i, String s, int j, int k) {
        wrappedLines = null;
        String s1 = null;
        if (i != -1) {
            // s is appended to the looked-up message before any placeholder is replaced.
            s1 = messages[i] + s;
            // Messages 68 to 71 take dialogSuffix in place of "%S".
            if (i >= 68 && i <= 71) s1 = replaceAll(s1, "%S", dialogSuffix);
            else if (i == 234) {
                String s2 = formatMoney(bet);
                s2 = formatNumber(s2);
                // A bet of exactly 50 gets "." and the bet value appended after comma formatting.
                if (bet == 50) s2 += "." + bet;
                s1 = replaceAll(s1, "%S", s2);
            }
            // Wrapping width leaves 6 pixels of padding inside the panel.
            wrappedLines = bigFont.wrapText(s1, j - 6);
        } else wrappedLines = bigFont.wrapText(s, j - 6);
        // With k set to -1 every wrapped line is visible; otherwise k lines are shown starting at
        // bonusTicks.
        if (k == -1) dialogLineCount = wrappedLines.length;
        else dialogLineCount = k;
        bonusTicks = 0;
        // Height is 17 pixels per line plus 9, the same line step drawWrappedText uses. Three
        // lines give 60.
        int l = dialogLineCount * 17 + 9;
        // Centres the box on x 120. A width of 204 gives x 18, and a height of 60 gives y 13.
        clipX = 120 - (j >> 1);
        clipY = 75 - l + 1 - 3;
        clipWidth = j;
        clipHeight = l;
        bonusTimer = 0;
        animIndex = 0;
        frameCounter = 0;
        // Scroll position and timers start from zero for each new dialog.
        firstRun = true;
    }

    /**
     * Draws a dialog panel at the given rectangle: the slide header only while moving or fading,
     * then the frame, then the text on top.
     */
    private void drawFrame(Graphics g, int i, int j, int k, int l) {
        g.setClip(i, j, k, l);
        // The header is clipped to the panel rectangle, and the full clip is restored before the
        // panel is drawn.
        if (isMoving || isFading) drawSlideHeader(g);
        g.setClip(0, 0, 240, 300);
        drawPanelBackground(g, i, j, k, l);
        drawWrappedText(g, wrappedLines, i, j, k, l);
    }

    private void drawTextPanel(Graphics g, String lines[], int i, int j, int k, int l) {
        drawPanelBackground(g, i, j, k, l);
        drawWrappedText(g, lines, i, j, k, l);
    }

    /**
     * Tiles the panel frame from frameSprite and fills the inside with white, then adds a button
     * tile that depends on phase.
     */
    private void drawPanelBackground(Graphics g, int i, int j, int k, int l) {
        g.setClip(i, j, k, l);
        int offset = 0;
        int i1 = frameSprite.tileWidth(0);
        int j1 = frameSprite.tileHeight(1);
        int k1 = j + frameSprite.tileHeight(0);
        int l1 = i;
        int i2 = frameSprite.tileWidth(1);
        g.setClip(0, 0, 240, 300);
        // Edge tiles are clipped 6 pixels in from each side, so they stop short of the corner
        // tiles.
        g.setClip(i + 6, j, k - 12, l);
        // top edge
        for (int j2 = l1 + k; l1 < j2; l1 += i1)
            frameSprite.drawTile(g, 0, 0, l1, j, 0, 0, 0);

        g.setClip(0, 0, 240, 300);
        // The side loop starts below the top edge tile and is clipped 6 pixels short of the
        // bottom.
        int k2 = k1 + l;
        g.setClip(i, j, k, l - 6);
        // side edges with a white fill between them
        for (; k1 < k2; k1 += j1) {
            frameSprite.drawTile(g, 0, 1, i, k1, 0, 0, 0);
            g.setColor(16777215);
            g.fillRect(i + i2, k1, k - i2, j1);
            frameSprite.drawTile(g, 0, 1, i + k, k1, 1, 0, 0);
        }

        g.setClip(0, 0, 240, 300);
        // Corner tiles are drawn last, with variants 0 to 3 selecting the four corners.
        g.setClip(i, j, k, l);
        frameSprite.drawTile(g, 0, 2, i, j, 0, 0, 0);
        frameSprite.drawTile(g, 0, 2, i + k, j, 1, 0, 0);
        frameSprite.drawTile(g, 0, 2, i, j + l, 2, 0, 0);
        frameSprite.drawTile(g, 0, 2, i + k, j + l, 3, 0, 0);
        g.setClip(0, 0, 240, 300);
        // The bottom edge uses variant 2 of the edge tile, with the same 6-pixel inset.
        g.setClip(i + 6, j, k - 12, l);
        // bottom edge
        for (int l2 = i, i3 = i + k; l2 < i3; l2 += i1)
            frameSprite.drawTile(g, 0, 0, l2, j + l, 2, 0, 0);

        g.setClip(0, 0, 240, 300);
        // Phases 0, 4, 7 and 9 get button tile 0 at x 94 and phase 10 gets tile 1 at x 50. Other
        // phases get no button.
        if (phase == 0 || phase == 4 || phase == 7) buttonSprite.drawTile(g, 0, 0, 94, (j + l) - 2, 0, 0, 0);
        else if (phase == 10) buttonSprite.drawTile(g, 0, 1, 50, (j + l) - 2, 0, 0, 0);
        else if (phase == 9) buttonSprite.drawTile(g, 0, 0, 94, (j + l) - 2, 0, 0, 0);
    }

    /**
     * Draws the visible window of lines, starting 6 pixels below the panel top and centred on x
     * 120.
     */
    private void drawWrappedText(Graphics g, String lines[], int i, int j, int k, int l) {
        j += 6;
        for (int i1 = bonusTicks; i1 < bonusTicks + dialogLineCount; i1++)
            if (i1 < lines.length) {
                // Each drawn line moves the baseline down by 17 pixels.
                bigFont.drawString(g, lines[i1], 120 - (bigFont.stringWidth(lines[i1]) >> 1), j);
                j += 17;
            }
    }

    /**
     * Picks a random hint from a message group chosen by button and case state. Math.abs of the
     * value modulo n gives an index from 0 to n - 1 within the group.
     */
    private String pickHintMessage() {
        // Holding without the latch picks from messages 87 to 91; the latch without holding picks
        // from 92 to 95.
        if (buttonHeld && !buttonLatched) return messages[87 + Math.abs(randomInRange(0, 1000) % 5)];
        if (buttonLatched && !buttonHeld) return messages[92 + Math.abs(randomInRange(0, 1000) % 4)];
        // When case 25 is both unopened and not in play, or both in play and opened, the hint
        // comes from messages 96 to 99.
        if (!caseOpen[25] && activeLetter != 25 || activeLetter == 25 && caseOpen[25]) return messages[96 + Math.abs(randomInRange(0, 1000) % 4)];
        // Once any of cases 21 to 25 is open (case 25 counting only when it is not in play), hints
        // come from 106 to 108 while some remain closed, and from 103 to 105 once all are open.
        if (caseOpen[25] && activeLetter != 25 || caseOpen[24] || caseOpen[23] || caseOpen[22] || caseOpen[21]) {
            if (!caseOpen[25] && activeLetter != 25 || !caseOpen[24] || !caseOpen[23] || !caseOpen[22] || !caseOpen[21]) {
                int i;
                // never repeat the previous message
                for (; (i = Math.abs(randomInRange(0, 1000)) % 3) == comboA; ) ;
                // Storing the pick in comboA is what lets the next call skip it.
                comboA = i;
                return messages[106 + comboA];
            } else return messages[103 + Math.abs(randomInRange(0, 1000) % 3)];
        } else return messages[100 + Math.abs(randomInRange(0, 1000) % 3)];
    }

    /**
     * Picks a status line. Before the deal is accepted it depends on how many cases remain; after
     * it, on the state of case 25.
     */
    private String pickStatusMessage() {
        int i;
        if (!dealAccepted) {
            // With exactly one case remaining, so i equals 2, messages 125 to 127 are used.
            if ((i = countRemaining() + 1) == 2) return messages[125 + Math.abs(randomInRange(0, 1000) % 3)];
            // An unopened case 25 takes precedence over the count of 5 tested next.
            if (!caseOpen[25]) return messages[131 + Math.abs(randomInRange(0, 1000) % 3)];
            // With a count of 5 and exactly one of cases 21 to 23 closed, messages 128 or 129 are
            // used.
            if (i == 5 && hasOneUnlockedTier()) return messages[128 + Math.abs(randomInRange(0, 1000) % 2)];
            int j;
            // never repeat the previous message
            for (; (j = Math.abs(randomInRange(0, 1000)) % 4) == comboB; ) ;
            // Stored so the next fallback pick from messages 134 to 137 differs from this one.
            comboB = j;
            return messages[134 + comboB];
        }
        // After the deal, the same case 25 condition used for hints chooses messages 123 to 124 or
        // 120 to 122.
        if (!caseOpen[25] && activeLetter != 25 || activeLetter == 25 && caseOpen[25]) return messages[123 + Math.abs(randomInRange(0, 1000) % 2)];
        else return messages[120 + Math.abs(randomInRange(0, 1000) % 3)];
    }

    /**
     * True only when exactly one of cases 21, 22 and 23 is still closed; case 24 is not counted.
     */
    private boolean hasOneUnlockedTier() {
        int i = 0;
        // Counts closed cases in the range 21 to 23.
        for (int j = 21; j < 24; j++)
            if (!caseOpen[j]) i++;

        if (i == 1) return true;
        else return false;
    }

    /**
     * Runs one frame of the intro sequence and always redraws the scene afterwards.
     */
    public final void runIntro(Graphics g) {
        // Set on every call so the intro keeps animating.
        needsRedraw = true;
        switch (comboC) {
            case 0:
                loadDataTable("/sf");
                bannerSprite2 = createDefaultFont(0, 0, null);
                // frameSprite2 is created only when missing, because resetState2 keeps it when the
                // level continues.
                if (frameSprite2 == null) frameSprite2 = createDefaultFont(0, 0, null);
                clearDataTable();
                // The banner path shows dialog 227, 204 pixels wide with every line visible, and
                // slides the banner in from y -100.
                if (isBannerVisible) {
                    bannerY = -100;
                    showDialog(227, "", 204, -1);
                    comboC = 1;
                    drawBackground = true;
                } else {
                    // Without the banner the animation starts at the centre and the banner is
                    // placed at 162 at once, skipping the slides.
                    frameSprite2.setAnimation(0, 120, 150);
                    // Case 3 follows, which passes to 4 and then 5, one frame each.
                    bannerY = 162;
                    comboC = 3;
                    drawBackground = false;
                }
                firstRun = false;
                break;

            case 1:
                // Starting from -100 it takes 14 steps of 20, reaching 180, before the next call
                // clamps to 162 and moves on.
                if (bannerY >= 162) {
                    bannerY = 162;
                    comboC = 2;
                } else {
                    // Moves the banner down 20 pixels per frame.
                    bannerY += 20;
                }
                break;

            case 2:
                // From the -65 set by resetState2, ten steps of 10 pass 30, and the value is then
                // clamped.
                if (drawBackground) {
                    offsetY += 10;
                    // At 30 the background slide ends, and the sequence moves to state 5, which
                    // has no case and only redraws.
                    if (offsetY >= 30) {
                        offsetY = 30;
                        drawBackground = false;
                        backgroundDirty = false;
                        comboC = 5;
                    }
                }
                break;

            // Cases 3 and 4 each spend one frame before reaching state 5.
            case 3:
                comboC = 4;
                break;

            case 4:
                comboC = 5;
                break;
        }
        // Drawn every call, whatever the state, so state 5 simply keeps the final scene on screen.
        drawScene(g);
    }

}
