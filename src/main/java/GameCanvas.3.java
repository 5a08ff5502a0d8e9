/*
 * Runs a case-picking board game on a MIDP canvas. Twenty-six numbered cells, laid out in rows,
 * are moved over with a cursor, opened one at a time and priced into offers; the same class also
 * drives a grid menu, a bet-amount entry screen and a card phase. Nearly all state lives in static
 * fields: input handlers change them and set needsRedraw, and paint methods draw from them while
 * advancing animation counters. cursorRow2 and comboAcc, through bonusRanges, always name the
 * current cell, whose 1-based number minus one indexes cellX, cellY and letterRevealed. The first
 * opened cell fixes activeLetter, later openings count down firstDelay through the rounds in
 * bonusDelays, and computeScore turns the unopened values into an offer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Most fields are static, so their values are shared by every instance and outlive any one of
 * them; instance fields such as cursor, introStage and bonusMultiplier hold per-instance progress.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static int frameStep = 8;
    public static boolean paused = false;
    public boolean busy = false;
    public static boolean needsRedraw = true;
    public long lastTime = 0L;
    public static int keyCode = -1;
    public static int slideOffset = -500;
    public static int tick = 0;
    public static final int[] barWidths = {2, 30, 31, 30, 2};
    public static final int[] barHeights = {1, 1, 10, 1, 1};
    public static final int[] dotWidths = {2, 2, 2};
    public static final int[] dotSpacing = {5, 5, 5};
    public static final int[] dotOffsets = {0, 0, 0};
    public static int levelIndex;
    public static int menuIndex;
    private static int clockTicks;
    private static boolean firstRun2;
    /**
     * Vertical position of the score panel; paintScoreSlide lowers it by 6 per frame until it is
     * 255 or less.
     */
    public int cursor;
    public boolean isFinished = false;
    public boolean backgroundDirty = true;
    public boolean canInput = true;
    /**
     * Index into roundPayouts for the next offer. computeScore reads it and then increments it, so
     * the first call after construction uses roundPayouts[1] and each later call uses the next
     * entry.
     */
    private int bonusMultiplier = 1;
    public static int phase;
    private static int animFlags;
    public int selection;
    public static int timer;
    public int frameLimit = 12;
    public static int viewX;
    public static int viewY;
    public int offsetY = -85;
    public static int posX;
    public static int posY;
    public int counter = 0;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    public static int bonus;
    private Sprite lockSprite = null;
    public static int credits;
    public int targetX;
    public int targetY;
    public int targetIndex;
    public static int gameState;
    public int hintX;
    public int hintY;
    public static final char[][] charTable;
    public static int offerIndex;
    public static int stateIndex;
    public boolean cheatActive;
    public static String[] messages;
    public int bootStage;
    public static String[] wrappedLines;
    public static int frameCounter;
    public static int dialogLineCount;
    public static int bonusTicks;
    public static Sprite font;
    private Sprite boardSprite2;
    private Sprite panelSprite;
    private static Sprite digitSprite;
    private Sprite backdropSprite;
    private static Sprite cellSprite;
    public static Sprite cardSprite;
    public static Sprite cardFrontSprite;
    public static Sprite cardBackSprite;
    /**
     * Board stage: 1 and 2 are the intro stages in which case labels are drawn, navigation keys
     * need a value above 1, and 3 marks the finished board that leads into the card phase.
     */
    private int introStage;
    private static boolean hasStarted;
    private static boolean hasPaused;
    private static boolean answerShown;
    private static boolean isRevealAll;
    private static int fadeInX;
    /**
     * Holds -1 while no cell has been chosen as the player's own; selectLetter then stores that
     * cell's value index here, and computeScore adds its value as a separate term.
     */
    private static int activeLetter;
    private static int activeCell;
    /**
     * Round index into bonusDelays; selectLetter advances it whenever firstDelay runs out, and
     * paintAlphabet shows it as the round number.
     */
    private static int fadeOutY;
    private static final int[] bonusDelays;
    /**
     * Cells still to open in the current round; shown on the score panel and refilled from
     * bonusDelays when it drops below 1.
     */
    private static int firstDelay;
    private static String footerText;
    private int footerWidth;
    /**
     * Indexed by cell number minus one; true once that cell is opened, which hides it on the board
     * and makes cursor movement skip it.
     */
    public static final boolean[] letterRevealed;
    /**
     * Indexed by value index, not by cell; true once that value is out of play, so computeScore
     * leaves it out of the total.
     */
    public static final boolean[] caseOpen;
    /**
     * Maps a cell index to a value index, which in turn indexes basePrices, caseFlags and
     * caseOpen.
     */
    public static final int[] letterCountsA;
    public static final int[] cellX;
    public static final int[] cellY;
    public static final int[] rowOffsets;
    /**
     * One array per row holding 1-based cell numbers, so every lookup subtracts one before
     * indexing the per-cell arrays.
     */
    public static final int[][] bonusRanges;
    /**
     * Percentages applied to the averaged total in computeScore, one entry per offer.
     */
    public static final int[] roundPayouts;
    public static final int[] basePrices;
    public static final int[] bonusCells;
    /**
     * A value of -1 means the basePrices entry is used as it stands; any other value makes
     * computeScore multiply that price by 100.
     */
    public static int[] caseFlags;
    public static final int rowCount;
    /**
     * Starting distance bound for moveRow's nearest-cell search; only cells closer than this can
     * be picked.
     */
    private static int gridWidth;
    /**
     * Row of the board cursor; comboAcc below is its column within that row of bonusRanges.
     */
    private static int cursorRow2;
    private static int comboAcc;
    /**
     * Cursor position captured before a key is handled: moveRow measures horizontal distance from
     * it, and moveColumn stops when the cursor comes back to it.
     */
    private static int savedRow;
    private static int savedCol;
    public static int animFrame;
    private static int attemptCount;
    private static int lastCaseId;
    /**
     * 1 draws the alphabet of cases and 2 the card phase; paintAlphabet switches it to 2 once
     * introStage reaches 3.
     */
    private static byte gameMode;
    public static int introVariant;
    public static int balance;
    public static int bestScore2;
    private int hoverTicks;
    public static boolean betAll;
    public static final int baseWidth;
    /**
     * Row of the grid-menu cursor, from 0 to maxLevel-1; cellHeight below is its column, from 0 to
     * 3, so the selected grid index is cellWidth*4 + cellHeight.
     */
    public static int cellWidth;
    public static int cellHeight;
    public static int bonusIndex2;
    /**
     * Step of the bet entry: 0 while typing digits, 1 while choosing between two options, and 2
     * once the round has started.
     */
    public static int colorDim;
    /**
     * Six digits, with index 0 as the units place; isEntryValid weights index i by 10 to the power
     * i.
     */
    public static int[] digitBuffer;
    public static int digitsEntered;
    /**
     * Bet amount in units of balance/100: taken directly from the balance when betAll is set,
     * otherwise recomputed from the digits on every isEntryValid call.
     */
    public static int deltaBase;
    public static boolean leftChoice;
    public static boolean dealerDone;
    public static boolean entryDone;
    public static boolean replayMusic;
    public static boolean animating;
    public static final int maxLevel;
    public String amountText;
    public int amountTextStep;
    public int amountTextX;
    public int amountTextY;
    public Sprite helpPanel;

    /**
     * Computes screen coordinates for every cell from its row and column. Each row is shifted
     * right by its rowOffsets entry: 0 gives no shift, an even offset gives half of itself times
     * 41 (one cell pitch), and an odd offset gives itself times 19. So offset 2 shifts 41 px,
     * offset 1 shifts 19 px and offset 3 shifts 57 px. Cell x is then 16 + shift + col*41 and y is
     * 13 + row*38, so row 1, column 2 with no shift lands at (98, 51).
     */
    private void layoutBoard() {
        int count = 0;
        for(int row = GameCanvas.rowCount - 1; row >= 0; row--) {
            int shift;
            if(GameCanvas.rowOffsets[row] == 0) {
                shift = 0;
            }
            else if(GameCanvas.rowOffsets[row] % 2 == 0) {
                shift = (GameCanvas.rowOffsets[row] >> 1) * 41;
            }
            else {
                shift = GameCanvas.rowOffsets[row] * 19;
            }
            for(int col = GameCanvas.bonusRanges[row].length - 1; col >= 0; col--) {
                GameCanvas.cellX[GameCanvas.bonusRanges[row][col] - 1] = 16 + shift + col * 41;
                GameCanvas.cellY[GameCanvas.bonusRanges[row][col] - 1] = 13 + row * 38;
            }
        }
    }

    /**
     * Builds the board sprite from the "/sb" table and clears the table right after; paintGame
     * calls this only while boardSprite2 is null.
     */
    private void loadBoard() {
        loadDataTable("/sb");
        this.boardSprite2 = createDefaultFont(0, 0, null);
        clearDataTable();
    }

    private void paintGame(Graphics g) {
        // Restarts player 0 when a music replay was requested or bootStage is nonzero, unless the
        // board is finished. Input is blocked and bootStage cleared, so this runs once per
        // request.
        if((GameCanvas.replayMusic || this.bootStage != 0) && this.introStage != 3) {
            startPlayer(0, true);
            GameCanvas.replayMusic = false;
            this.canInput = false;
            this.bootStage = 0;
        }

        if(this.boardSprite2 == null) {
            this.loadBoard();
        }

        // Stage 1 draws the case labels once, moves on to stage 2 and applies an input cooldown of
        // 3 before drawing the board.
        if(this.introStage == 1) {
            GameCanvas.firstRun2 = false;
            if(!GameCanvas.hasStarted) {
                drawCaseLabels(g, 38, 39);
                this.introStage = 2;
            }

            setInputCooldown(3);
            this.paintBoard(g);
        }
        else if(this.introStage == 3) {
            this.paintBoard(g);
            drawBox(g);
            GameCanvas.needsRedraw = true;
        }
        else {
            this.paintBoard(g);
            if(this.introStage != 3) {
                this.paintSelector(g);
            }
            else {
                drawBox(g);
            }

            // A pending bootStage while input is still enabled starts player 0 once and blocks
            // input.
            if((this.bootStage != 0) && (this.canInput)) {
                this.canInput = false;
                startPlayer(0, true);
            }
        }

        // debug overlay with the value under the cursor
        if(this.cheatActive) {
            g.setColor(0);
            g.fillRect(0, 0, 50, 10);
            g.setColor(0xFFFFFF);
            // Looks up the value index under the cursor and prints its price; the "C" suffix
            // appears only for value index 0.
            if(GameCanvas.letterCountsA[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1] == 0) {
                g.drawString(new StringBuffer().append("").append(GameCanvas.basePrices[GameCanvas.letterCountsA[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1]]).append("C").toString(), 0, 0, 0);
            }
            else {
                g.drawString(new StringBuffer().append("").append(GameCanvas.basePrices[GameCanvas.letterCountsA[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1]]).toString(), 0, 0, 0);
            }
        }

        // Always asks for another frame, so the board repaints continuously while this screen is
        // showing.
        GameCanvas.needsRedraw = true;
    }

    private void paintBoard(Graphics g) {
        clearScreen(g);
        drawSplash2(g);
        // The cell under the cursor is skipped here; paintSelector, or the plain draw further
        // down, paints it on top.
        for(int index = 0; index < 26; ++index) {
            if((!GameCanvas.letterRevealed[index]) && (index != GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1)) {
                GameCanvas.cellSprite.drawFrame(g, 2 + index, GameCanvas.cellX[index], GameCanvas.cellY[index], 0, 0, 0);
            }
        }

        if((!GameCanvas.hasStarted) && (this.hoverTicks == 0)) {
            drawCaseLabels(g, 38, 39);
        }

        if(!GameCanvas.hasStarted) {
            // When the player's case exists, the panel is drawn at height cursor. The remaining
            // count is centred on x=47, and messages[233] (more than one left) or messages[232] is
            // centred on x=129.
            if(GameCanvas.activeLetter != -1) {
                this.backdropSprite.drawFrame(g, 5, 120, this.cursor, 0, 0, 0);
                GameCanvas.font.drawString(g, new StringBuffer().append("").append(GameCanvas.firstDelay).toString(), 47 - (GameCanvas.font.stringWidth(new StringBuffer().append("").append(GameCanvas.firstDelay).toString()) >> 1), this.cursor + 7);
                if(GameCanvas.firstDelay > 1) {
                    GameCanvas.font.drawString(g, GameCanvas.messages[233], 129 - (GameCanvas.font.stringWidth(GameCanvas.messages[233]) >> 1), this.cursor + 7);
                }
                else {
                    GameCanvas.font.drawString(g, GameCanvas.messages[232], 129 - (GameCanvas.font.stringWidth(GameCanvas.messages[232]) >> 1), this.cursor + 7);
                }
            }
            else {
                // Panel height is 17 px per wrapped line plus 9, and its bottom sits 18 px above
                // y=300; three lines give a 60 px panel starting at y=222.
                int panelHeight = GameCanvas.wrappedLines.length * 17 + 9;
                drawTextPanel1(g, GameCanvas.wrappedLines, 13, 300 - panelHeight - 18, 214, panelHeight);
            }
        }
        // While started, the score panel slides and the cursor cell is drawn with its plain frame;
        // returning here skips both the selector and the box.
        if(GameCanvas.hasStarted) {
            this.paintScoreSlide(g);
            GameCanvas.cellSprite.drawFrame(g, 2 + (GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1), GameCanvas.cellX[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1], GameCanvas.cellY[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1], 0, 0, 0);
            return;
        }
        if(!GameCanvas.answerShown) {
            this.paintSelector(g);
            return;
        }
        drawBox(g);
    }

    /**
     * Draws the same panel as paintBoard and moves it up 6 px per frame while cursor is above 255.
     * On the first frame at 255 or less, it re-enables input and clears hasStarted, which ends the
     * slide and lets paintBoard show the selector again. From 267, for example, it moves twice (to
     * 261, then 255) and finishes on the next frame.
     */
    private void paintScoreSlide(Graphics g) {
        this.backdropSprite.drawFrame(g, 5, 120, this.cursor, 0, 0, 0);
        GameCanvas.font.drawString(g, new StringBuffer().append("").append(GameCanvas.firstDelay).toString(), 47 - (GameCanvas.font.stringWidth(new StringBuffer().append("").append(GameCanvas.firstDelay).toString()) >> 1), this.cursor + 7);
        if(GameCanvas.firstDelay > 1) {
            GameCanvas.font.drawString(g, GameCanvas.messages[233], 129 - (GameCanvas.font.stringWidth(GameCanvas.messages[233]) >> 1), this.cursor + 7);
        }
        else {
            GameCanvas.font.drawString(g, GameCanvas.messages[232], 129 - (GameCanvas.font.stringWidth(GameCanvas.messages[232]) >> 1), this.cursor + 7);
        }

        if(this.cursor > 255) {
            this.cursor -= 6;
            return;
        }
        this.canInput = true;
        GameCanvas.hasStarted = false;
    }

    /**
     * Draws highlighted frame 28 plus the cell index at the cell position, pulled up and left by
     * half the size difference between frames 1 and 0 so it stays centred. The shift binds after
     * the subtraction, so the whole difference is halved.
     */
    private void paintSelector(Graphics g) {
        GameCanvas.cellSprite.drawFrame(g, 28 + (GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1), GameCanvas.cellX[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1] - (GameCanvas.cellSprite.frameWidth(1) - GameCanvas.cellSprite.frameWidth(0) >> 1), GameCanvas.cellY[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1] - (GameCanvas.cellSprite.frameHeight(1) - GameCanvas.cellSprite.frameHeight(0) >> 1), 0, 0, 0);
        GameCanvas.cellSprite.paint(g, 0, 0);
        // Pulse animation: while hasPaused is set and fadeInX is below 6, fadeInX grows by one
        // every second frame. Once it reaches 6, or whenever hasPaused is clear, fadeInX drops to
        // 0 and frameCounter counts on until its check sees a value above 10; then hasPaused is
        // set again and the next pulse begins.
        if(54 + GameCanvas.fadeInX < 60 && GameCanvas.hasPaused) {
            if(GameCanvas.frameCounter++ >= 1) {
                GameCanvas.frameCounter = 0;
                GameCanvas.fadeInX++;
                return;
            }
        }
        else {
            GameCanvas.hasPaused = false;
            GameCanvas.fadeInX = 0;
            if(GameCanvas.frameCounter++ > 10) {
                GameCanvas.frameCounter = 0;
                GameCanvas.hasPaused = true;
            }
        }
    }

    /**
     * Opens the cell under the cursor by marking both the cell and its value as out of play, then
     * branches on whether the player's own case has already been chosen.
     */
    private void selectLetter() {
        GameCanvas.frameCounter = 0;
        GameCanvas.animFrame = 0;
        GameCanvas.letterRevealed[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1] = true;
        GameCanvas.caseOpen[GameCanvas.letterCountsA[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1]] = true;
        // First opening: this cell becomes the player's case, with its value index stored in
        // activeLetter and its 1-based number in activeCell. A random introVariant from 0 to 5
        // picks one of messages[79..84], and %N in the dialog text is replaced by the cell number.
        if(GameCanvas.activeLetter == -1) {
            setSubScreen(4);
            GameCanvas.activeLetter = GameCanvas.letterCountsA[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1];
            GameCanvas.activeCell = GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc];
            GameCanvas.wrappedLines = null;
            int lineCount = 0;
            GameCanvas.introVariant = Math.abs(randomInRange(0, 1000) % 6);
            String text = new StringBuffer().append(GameCanvas.messages[77]).append(" ").append(GameCanvas.messages[78]).append("^").append(GameCanvas.messages[79 + GameCanvas.introVariant]).toString();
            showDialog(-1, replaceAll(text, "%N", new StringBuffer().append(GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc]).append("").toString()), 204, 2);
            GameCanvas.frameCounter = 0;
            resetState();
            return;
        }

        GameCanvas.dialogLineCount = 2;
        GameCanvas.clockTicks = 0;
        GameCanvas.bonusTicks = 0;
        // Later openings count only while rounds remain in bonusDelays. firstDelay drops by one;
        // at 0 it is refilled from the next bonusDelays entry, fadeOutY advances and the round is
        // flagged finished. Otherwise the footer shows the remaining count, using messages[75] for
        // more than one and messages[76] for exactly one: from 3 a pick leaves 2 and uses 75, and
        // from 2 it leaves 1 and uses 76.
        if(GameCanvas.fadeOutY < GameCanvas.bonusDelays.length) {
            GameCanvas.firstDelay--;
            int caseValue = GameCanvas.letterCountsA[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1];
            if(GameCanvas.firstDelay < 1) {
                GameCanvas.firstDelay = GameCanvas.bonusDelays[GameCanvas.fadeOutY];
                GameCanvas.fadeOutY++;
                GameCanvas.isRevealAll = true;
                this.isFinished = true;
            }
            else {
                GameCanvas.isRevealAll = false;
                this.isFinished = false;
                GameCanvas.footerText = new StringBuffer().append(GameCanvas.messages[74]).append(" ").append(GameCanvas.firstDelay).append(" ").append(GameCanvas.messages[GameCanvas.firstDelay > 1 ? 75 : 76]).toString();
                this.footerWidth = GameCanvas.font.stringWidth(GameCanvas.footerText);
            }

            // Value index 1 gets sub screen 7 and a dialog chosen at random from
            // messages[179..181], with the lock sprite loaded from "/s" the first time it is
            // needed; every other value goes to sub screen 3.
            if(caseValue == 1) {
                if(this.lockSprite == null) {
                    loadDataTable("/s");
                    this.lockSprite = createDefaultFont(0, 0, null);
                    clearDataTable();
                }

                GameCanvas.animating = false;
                int messageIndex = 0;
                setSubScreen(7);
                if(caseValue == 1) {
                    messageIndex = 179 + Math.abs(randomInRange(0, 1000) % 3);
                }

                showDialog(messageIndex, "", 216, -1);
                return;
            }

            setSubScreen(3);
        }
    }

    /**
     * Restarts the selector pulse from fadeInX 0, so each cursor move shows a fresh animation, and
     * requests a repaint.
     */
    private void resetAnimation() {
        GameCanvas.fadeInX = 0;
        GameCanvas.hasPaused = true;
        GameCanvas.frameCounter = 0;
        GameCanvas.needsRedraw = true;
    }

    /**
     * Steps the column by direction (callers pass 1 or -1) and wraps at both ends: in a five-cell
     * row, column 4 plus 1 becomes 0 and column 0 minus 1 becomes 4.
     */
    private void moveColumn(int direction) {
        this.resetAnimation();
        if(GameCanvas.comboAcc + direction > GameCanvas.bonusRanges[GameCanvas.cursorRow2].length - 1) {
            GameCanvas.comboAcc = 0;
        }
        else if(GameCanvas.comboAcc + direction < 0) {
            GameCanvas.comboAcc = GameCanvas.bonusRanges[GameCanvas.cursorRow2].length - 1;
        }
        else {
            GameCanvas.comboAcc += direction;
        }

        // skip cells that were already opened
        if(GameCanvas.letterRevealed[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1]) {
            this.moveColumn(direction);
            return;
        }

        // Wrapping back to the starting cell means no other cell in the row is unopened, so the
        // move is handed to moveRow in the same direction.
        if((GameCanvas.savedRow == GameCanvas.cursorRow2) && (GameCanvas.savedCol == GameCanvas.comboAcc)) {
            this.moveRow(direction);
        }
    }

    /**
     * Changes row with wraparound, then picks the unrevealed cell horizontally nearest to the
     * starting cell, whose x is read before the row changes.
     */
    private void moveRow(int direction) {
        this.resetAnimation();
        int startX = GameCanvas.cellX[GameCanvas.bonusRanges[GameCanvas.savedRow][GameCanvas.savedCol] - 1];
        if(GameCanvas.cursorRow2 + direction > GameCanvas.rowCount - 1) {
            GameCanvas.cursorRow2 = 0;
        }
        else if(GameCanvas.cursorRow2 + direction < 0) {
            GameCanvas.cursorRow2 = GameCanvas.rowCount - 1;
        }
        else {
            GameCanvas.cursorRow2 += direction;
        }

        // A row whose cells are all revealed is skipped by recursing further in the same
        // direction. comboAcc is first clamped to the saved column or the row's last index, so it
        // stays a valid column for the new row.
        if(!this.rowHasUnused()) {
            GameCanvas.comboAcc = GameCanvas.bonusRanges[GameCanvas.cursorRow2].length - 1;
            if(GameCanvas.savedCol < GameCanvas.comboAcc) {
                GameCanvas.comboAcc = GameCanvas.savedCol;
            }
            this.moveRow(direction);
            return;
        }

        // pick the unopened cell closest to the previous column
        int bestDistance = GameCanvas.gridWidth;
        int unusedCol = 0;
        // Scanning from the right with a strict comparison keeps the rightmost of two equally
        // distant cells: from x=98, cells at 76 and 120 are both 22 away, and the one at 120, seen
        // first, wins.
        for(int col = GameCanvas.bonusRanges[GameCanvas.cursorRow2].length - 1; col >= 0; col--) {
            if(Math.abs(startX - GameCanvas.cellX[GameCanvas.bonusRanges[GameCanvas.cursorRow2][col] - 1]) < bestDistance && (!GameCanvas.letterRevealed[GameCanvas.bonusRanges[GameCanvas.cursorRow2][col] - 1])) {
                bestDistance = Math.abs(startX - GameCanvas.cellX[GameCanvas.bonusRanges[GameCanvas.cursorRow2][col] - 1]);
                GameCanvas.comboAcc = col;
            }
        }
    }

    /**
     * Returns true as soon as any cell in the cursor's row is still unrevealed; moveRow uses it to
     * skip exhausted rows.
     */
    private boolean rowHasUnused() {
        for(int col = 0; col < GameCanvas.bonusRanges[GameCanvas.cursorRow2].length; col++) {
            if(!GameCanvas.letterRevealed[GameCanvas.bonusRanges[GameCanvas.cursorRow2][col] - 1]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws a random row and then a random column within it until the cell is unrevealed, so the
     * loop ends only if at least one unrevealed cell exists. The found cell becomes the cursor,
     * and sprite 0 is moved onto it.
     */
    private void pickRandomCell() {
        int row = 0;
        int col = 0;
        do {
            row = Math.abs(randomInRange(0, 1000) % GameCanvas.bonusRanges.length);
            col = Math.abs(randomInRange(0, 1000) % GameCanvas.bonusRanges[row].length);
        }
        while(GameCanvas.letterRevealed[GameCanvas.bonusRanges[row][col] - 1]);

        GameCanvas.cursorRow2 = row;
        GameCanvas.comboAcc = col;
        GameCanvas.cellSprite.moveTo(0, GameCanvas.cellX[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1], GameCanvas.cellY[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1], true);
    }

    /**
     * Counts the cells not yet revealed among all 26; computeScore adds one to this to get its
     * divisor.
     */
    public final int countRemaining() {
        int remaining = 0;
        for(int index = 25; index >= 0; index--) {
            if(!GameCanvas.letterRevealed[index]) {
                ++remaining;
            }
        }

        return remaining;
    }

    /**
     * Offer is the average value still in play, scaled by the round percentage. The divisor is the
     * unrevealed cells plus one for the player's own case. That case's value was marked open when
     * it was chosen, so it is added separately through activeLetter.
     */
    public final int computeScore() {
        int divisor = this.countRemaining() + 1;
        long total = GameCanvas.caseFlags[GameCanvas.activeLetter] != -1 ? (long)(GameCanvas.basePrices[Math.abs(GameCanvas.activeLetter)] * 100 / divisor) : GameCanvas.basePrices[Math.abs(GameCanvas.activeLetter)] / divisor;
        for(int index = 25; index >= 0; --index) {
            int unusedValue = 0;
            int value;
            // Each value not yet open adds its price (times 100 unless its flag is -1) divided by
            // the divisor; each term is truncated before it is summed.
            if(GameCanvas.caseFlags[index] == -1) {
                value = GameCanvas.basePrices[index];
            }
            else {
                value = 100 * GameCanvas.basePrices[index];
            }

            total += (long)(value * (GameCanvas.caseOpen[index] ? 0 : 1) / divisor);
        }

        // Example with all flags -1, three cells left (divisor 4), an own price of 400 and
        // unopened prices 100, 200 and 1000: the total is 100+25+50+250 = 425. A payout of 80
        // gives 340, which is then rounded down to a multiple of 100, giving 300.
        long offer = total * GameCanvas.roundPayouts[this.bonusMultiplier] / 100L;
        this.bonusMultiplier++;
        if(offer > 100L) {
            offer -= offer % 100L;
        }

        // A zero offer becomes 1, and bestScore2 records the offer before the floor below, so it
        // can hold values under 100 while the returned offer is never below 100.
        if(offer == 0L) {
            offer = 1L;
        }

        if(GameCanvas.bestScore2 < offer) {
            GameCanvas.bestScore2 = (int)offer;
        }

        if(offer < 100L) {
            offer = 100L;
        }

        return (int)offer;
    }

    /**
     * Board keys are handled only while the board is open for navigation: no answer shown, no
     * score slide running and introStage above 1.
     */
    private void handleInput2() {
        if(!GameCanvas.answerShown && !GameCanvas.hasStarted && (this.introStage > 1)) {
            // The position is saved before the key is handled, so moveColumn can detect a full
            // wrap and moveRow can measure distance from the old cell.
            GameCanvas.savedRow = GameCanvas.cursorRow2;
            GameCanvas.savedCol = GameCanvas.comboAcc;
            switch(GameCanvas.keyCode) {
            case 3:
            case 13:
                this.moveRow(-1);
                break;
            case 5:
            case 15:
                this.moveColumn(-1);
                break;
            case 6:
            case 17:
                // Confirm: once the player's case exists, confirming ends the board. It sets
                // introStage 3 and gameMode 1 and records the value under the cursor as lastCaseId
                // before changing to state 9. Otherwise the cell is opened through selectLetter,
                // bit 0x20 of animFlags is set and the player is stopped.
                if(GameCanvas.activeLetter != -1) {
                    GameCanvas.answerShown = true;
                    this.hoverTicks = 0;
                    GameCanvas.frameCounter = 0;
                    this.introStage = 3;
                    GameCanvas.gameMode = 1;
                    GameCanvas.lastCaseId = GameCanvas.letterCountsA[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1];
                    changeState(9);
                }
                else {
                    this.selectLetter();
                    GameCanvas.animFlags |= 0x20;
                    this.backgroundDirty = true;
                    GameCanvas.firstRun2 = true;
                    stopPlayer();
                }

                // Saving again after a confirm keeps the check below from treating it as a cursor
                // move; a backgroundDirty set by the opening still makes the sprite follow.
                GameCanvas.savedRow = GameCanvas.cursorRow2;
                GameCanvas.savedCol = GameCanvas.comboAcc;
                GameCanvas.needsRedraw = true;
                break;
            case 7:
            case 16:
                this.moveColumn(1);
                break;
            case 9:
            case 14:
                this.moveRow(1);
                break;
            case 18:
                startIntro();
                break;
            // This key leaves the board for sub screen 3 in gameMode 1 with no case recorded.
            case 19:
                GameCanvas.lastCaseId = -1;
                GameCanvas.frameCounter = 0;
                setSubScreen(3);
                GameCanvas.gameMode = 1;
                GameCanvas.lastCaseId = -1;
                break;
            default:
                break;
            }
        }

        // Sprite 0 follows the cursor cell whenever the position changed or the background needs
        // redrawing.
        if((GameCanvas.savedRow != GameCanvas.cursorRow2) || (GameCanvas.savedCol != GameCanvas.comboAcc) || this.backgroundDirty) {
            GameCanvas.cellSprite.moveTo(0, GameCanvas.cellX[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1], GameCanvas.cellY[GameCanvas.bonusRanges[GameCanvas.cursorRow2][GameCanvas.comboAcc] - 1], true);
        }
    }

    /**
     * Each nested test excludes one pair of keys, and the code after that test's block handles the
     * pair. 5/15 and 7/16 move the column within 0 to 3; 3/13 and 9/14 move the row within 0 to
     * maxLevel-1; all four wrap. For key 7 the second test fails, so control reaches the column
     * increment.
     */
    private void moveMenuCursor() {
        if((GameCanvas.keyCode != 5) && (GameCanvas.keyCode != 15)) {
            if((GameCanvas.keyCode != 7) && (GameCanvas.keyCode != 16)) {
                if((GameCanvas.keyCode != 3) && (GameCanvas.keyCode != 13)) {
                    if((GameCanvas.keyCode != 9) && (GameCanvas.keyCode != 14)) {
                        // Confirm keys ignore the cursor and start a round with a random index
                        // below baseWidth, stored as both bonusIndex2 and activeLetter.
                        if((GameCanvas.keyCode == 6) || (GameCanvas.keyCode == 17) || (GameCanvas.keyCode == 18)) {
                            GameCanvas.bonusIndex2 = Math.abs(randomInRange(0, 1000)) % GameCanvas.baseWidth;
                            GameCanvas.activeLetter = GameCanvas.bonusIndex2;
                            startRound();
                        }
                        return;
                    }
                    GameCanvas.cellWidth++;
                    if(GameCanvas.cellWidth == GameCanvas.maxLevel) {
                        GameCanvas.cellWidth = 0;
                    }

                    GameCanvas.needsRedraw = true;
                    return;
                }
                GameCanvas.cellWidth--;
                if(GameCanvas.cellWidth < 0) {
                    GameCanvas.cellWidth = GameCanvas.maxLevel - 1;
                }

                GameCanvas.needsRedraw = true;
                return;
            }
            GameCanvas.cellHeight++;
            if(GameCanvas.cellHeight == 4) {
                GameCanvas.cellHeight = 0;
            }

            GameCanvas.needsRedraw = true;
            return;
        }
        GameCanvas.cellHeight--;
        if(GameCanvas.cellHeight < 0) {
            GameCanvas.cellHeight = 3;
        }

        GameCanvas.needsRedraw = true;
    }

    /**
     * Draws the menu grid four cells per row, 55 px apart from x=18, with rows 48 px apart from
     * y=110, numbering cells row by row. The selected cell is skipped in the loop and drawn
     * afterwards in its highlighted frame at the remembered spot: row 1, column 2 is index 6 at
     * (128, 158).
     */
    private void paintGridMenu(Graphics g) {
        clearScreen(g);
        drawSplash2(g);
        int index = 0;
        int x = 18;
        int y = 110;
        int unusedA = 0;
        int unusedB = 0;
        int selectedX = 0;
        int selectedY = 0;
        for(int row = 0; row < GameCanvas.maxLevel; row++) {
            for(int col = 0; col < 4; col++) {
                if(index == GameCanvas.cellWidth * 4 + GameCanvas.cellHeight) {
                    selectedX = x;
                    selectedY = y;
                }
                else {
                    GameCanvas.cellSprite.drawFrame(g, 2 + index, x, y, 0, 0, 0);
                }

                x += 55;
                index++;
                // Ends the current row once baseWidth cells have been numbered.
                if(index == GameCanvas.baseWidth) {
                    break;
                }
            }

            x = 18;
            y += 48;
        }

        GameCanvas.cellSprite.drawFrame(g, 28 + GameCanvas.cellWidth * 4 + GameCanvas.cellHeight, selectedX - (GameCanvas.cellSprite.frameWidth(1) - GameCanvas.cellSprite.frameWidth(0) >> 1), selectedY - (GameCanvas.cellSprite.frameHeight(1) - GameCanvas.cellSprite.frameHeight(0) >> 1), 0, 0, 0);
        // The shift binds after the subtraction, so the title is centred at (240 - width) / 2.
        GameCanvas.font.drawString(g, GameCanvas.messages[229], 240 - GameCanvas.font.stringWidth(GameCanvas.messages[229]) >> 1, 30);
        drawCaseLabels(g, 34, 40);
    }

    /**
     * With betAll, the whole balance/100 becomes the bet and entry starts at step 1, skipping
     * digit entry; otherwise it starts at step 0 with an amount of 0. The digit buffer is cleared
     * and the balance text prepared before dialog 222 opens.
     */
    private void startBetEntry() {
        if(GameCanvas.betAll) {
            GameCanvas.deltaBase = GameCanvas.balance / 100;
            GameCanvas.colorDim = 1;
        }
        else {
            GameCanvas.deltaBase = 0;
            GameCanvas.colorDim = 0;
        }

        GameCanvas.leftChoice = true;
        GameCanvas.resetDigits();
        clearPanel();
        this.amountTextX = 0;
        this.amountTextY = 19;
        this.amountTextStep = 3;
        this.amountText = formatAmount(amountToString(GameCanvas.balance));
        showDialog(222, "", 204, -1);
    }

    /**
     * At step 0, keys 1 to 10 enter digits 0 to 9 into up to six slots, filling digitBuffer from
     * index 0. Key 19 removes the last digit, and key 18 moves to step 1 only when isEntryValid
     * accepts the amount.
     */
    private void handleNumberEntry() {
        if(GameCanvas.colorDim == 0) {
            if(GameCanvas.keyCode >= 1 && GameCanvas.keyCode <= 10) {
                if(GameCanvas.digitsEntered < 6) {
                    GameCanvas.digitBuffer[GameCanvas.digitsEntered++] = GameCanvas.keyCode - 1;
                    GameCanvas.needsRedraw = true;
                }
            }
            else if(GameCanvas.keyCode == 19 && GameCanvas.digitsEntered > 0) {
                GameCanvas.digitBuffer[--GameCanvas.digitsEntered] = 0;
                GameCanvas.needsRedraw = true;
            }
            else if(GameCanvas.keyCode == 18 && GameCanvas.isEntryValid()) {
                GameCanvas.needsRedraw = true;
                resetSlide();
                GameCanvas.colorDim = 1;
            }
        }
        else if(GameCanvas.colorDim == 1) {
            if((GameCanvas.keyCode != 5) && (GameCanvas.keyCode != 15) && (GameCanvas.keyCode != 7) && (GameCanvas.keyCode != 16)) {
                if((GameCanvas.keyCode == 6) || (GameCanvas.keyCode == 17) || (GameCanvas.keyCode == 18)) {
                    GameCanvas.needsRedraw = true;
                    GameCanvas.dealerDone = Math.abs(randomInRange(0, 1000)) % 2 == 0;
                    GameCanvas.colorDim = 2;
                    resetSlide();
                    GameCanvas.entryDone = true;
                    startRound();
                    GameCanvas.needsRedraw = true;
                }
            }
            else {
                GameCanvas.leftChoice = !GameCanvas.leftChoice;
                GameCanvas.needsRedraw = true;
            }
        }

        // Consuming the key keeps the same press from being handled again on a later call.
        GameCanvas.keyCode = -1;
    }

    /**
     * Step 0 draws the table, panel, balance and the typed digits on a black strip. drawCaseLabels
     * gets 34 instead of 40 as its first argument only for a valid amount, and 43 instead of 40 as
     * its second once a digit exists. Calling isEntryValid here also rewrites deltaBase.
     */
    private void paintEntry(Graphics g) {
        if(GameCanvas.colorDim == 0) {
            renderTable(g);
            drawBorder(g, GameCanvas.boxX, GameCanvas.boxY, GameCanvas.boxWidth, GameCanvas.boxHeight);
            this.panelSprite.drawFrame(g, 0, 120, 197, 0, 0, 0);
            drawBalance(g);
            g.setColor(0);
            g.fillRect(9, 239, 222, 28);
            GameCanvas.digitSprite.drawFrame(g, 0, 0, 236, 0, 0, 0);
            GameCanvas.drawDigits(g, GameCanvas.digitBuffer, 88, 246);
            drawCaseLabels(g, GameCanvas.isEntryValid() ? 34 : 40, GameCanvas.digitsEntered > 0 ? 43 : 40);
            GameCanvas.needsRedraw = true;
            return;
        }

        // Step 1 draws the two options at x 55 and 147. The chosen one uses a highlighted frame
        // (28 for left, 29 for right), centred like the board selector; the other uses its plain
        // frame.
        if(GameCanvas.colorDim == 1) {
            drawSplash2(g);
            if(GameCanvas.leftChoice) {
                GameCanvas.cellSprite.drawFrame(g, 28, 55 - (GameCanvas.cellSprite.frameWidth(1) - GameCanvas.cellSprite.frameWidth(0) >> 1), 130 - (GameCanvas.cellSprite.frameHeight(1) - GameCanvas.cellSprite.frameHeight(0) >> 1), 0, 0, 0);
                GameCanvas.cellSprite.drawFrame(g, 3, 147, 130, 0, 0, 0);
            }
            else {
                GameCanvas.cellSprite.drawFrame(g, 2, 55, 130, 0, 0, 0);
                GameCanvas.cellSprite.drawFrame(g, 29, 147 - (GameCanvas.cellSprite.frameWidth(1) - GameCanvas.cellSprite.frameWidth(0) >> 1), 130 - (GameCanvas.cellSprite.frameHeight(1) - GameCanvas.cellSprite.frameHeight(0) >> 1), 0, 0, 0);
            }

            GameCanvas.font.drawString(g, GameCanvas.messages[230], 240 - GameCanvas.font.stringWidth(GameCanvas.messages[230]) >> 1, 30);
            drawCaseLabels(g, 34, 40);
        }
    }

    /**
     * Zeroes all six slots and the digit count, so a new entry starts from an amount of 0.
     */
    private static void resetDigits() {
        for(int index = 0; index < 6; index++) {
            GameCanvas.digitBuffer[index] = 0;
        }

        GameCanvas.digitsEntered = 0;
    }

    // draws the entered amount right to left with a thousands separator and a "$" sign
    private static void drawDigits(Graphics g, int[] digits, int left, int top) {
        // Slots are 12 px wide, starting at left+72 and moving left. Positions 0 to 2 show digits
        // 0 to 2, position 3 holds the comma and positions 4 to 6 show digits 3 to 5, so
        // digitBuffer[0] is rightmost. With left 88 the slots run from x=160 down to x=88, and the
        // "$" lands at 72 after a further 4 px gap.
        int x = left + 72;
        int unusedA = 0;
        int unusedB = 0;
        for(int position = 0; position < 7; position++) {
            int digit = position > 3 ? position - 1 : position;
            if(position == 3) {
                int width = GameCanvas.font.stringWidth(",");
                GameCanvas.font.drawString(g, ",", x + (12 - width >> 1), top);
            }
            else {
                int width = GameCanvas.font.stringWidth(new StringBuffer().append(digits[digit]).append("").toString());
                GameCanvas.font.drawString(g, new StringBuffer().append(digits[digit]).append("").toString(), x + (12 - width >> 1), top);
                // The underline marks the slot the next digit will fill; after six digits no slot
                // matches, so none is drawn. Typing 1 and then 2 shows 21, because the first digit
                // stays in the units slot.
                if(digit == GameCanvas.digitsEntered) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(x, top + 15, 12, 2);
                }
            }

            x -= 12;
        }

        x -= 4;
        int width = GameCanvas.font.stringWidth("$");
        GameCanvas.font.drawString(g, "$", x + (12 - width >> 1), top);
    }

    /**
     * Rebuilds deltaBase from the digits, weighting index i by 10 to the power i, and accepts a
     * nonzero amount up to balance/100. With a balance of 250000 the limit is 2500, and digits
     * {0,0,5,2,0,0} give 500 + 2000 = 2500, which passes; all zeros always fail.
     */
    private static boolean isEntryValid() {
        int limit = GameCanvas.balance / 100;
        int unusedValue = 0;
        GameCanvas.deltaBase = 0;
        for(int position = 0; position < 6; position++) {
            int value = GameCanvas.digitBuffer[position];
            for(int power = 0; power < position; power++) {
                value *= 10;
            }

            GameCanvas.deltaBase += value;
        }

        if(GameCanvas.deltaBase <= limit && GameCanvas.deltaBase != 0) {
            return true;
        }
        return false;
    }

    /**
     * gameMode 1 draws the case alphabet. Because paintAlphabet switches gameMode to 2 at
     * introStage 3, the card phase below can start in the same frame.
     */
    private void paintPhase(Graphics g) {
        if(GameCanvas.gameMode == 1) {
            this.paintAlphabet(g);
        }

        if(GameCanvas.gameMode == 2) {
            // Card sprites are loaded from "/pt" only while either of the first two is missing.
            if((GameCanvas.cardSprite == null) || (GameCanvas.cardFrontSprite == null)) {
                loadDataTable("/pt");
                GameCanvas.cardSprite = createDefaultFont(3, 0, null);
                GameCanvas.cardFrontSprite = createFont(4, 0, null, true);
                GameCanvas.cardBackSprite = createFont(5, 0, null, true);
                clearDataTable();
            }

            if(this.backgroundDirty) {
                clearScreen(g);
                this.paintAlphabet(g);
                GameCanvas.firstRun2 = false;
                GameCanvas.cardSprite.placeAt(0, 100, 53);
                // Cards sit in two columns of 13: x is id/13*133 + 7 and y is 46 + 18*(id%13) + 7,
                // so id 15 lands at (140, 89).
                GameCanvas.cardFrontSprite.placeAt(0, GameCanvas.bonusCells[0] / 13 * 133 + 7, 46 + 18 * (GameCanvas.bonusCells[0] % 13) + 7);
                GameCanvas.cardBackSprite.placeAt(0, GameCanvas.lastCaseId / 13 * 133 + 7, 46 + 18 * (GameCanvas.lastCaseId % 13) + 7);
                this.backgroundDirty = false;
            }

            if(this.helpPanel == null) {
                loadDataTable("/pt");
                this.helpPanel = createDefaultFont(6, 0, null);
                clearDataTable();
            }

            drawSpinner(g, true);
            GameCanvas.needsRedraw = true;
            // lastCaseId chooses the view: 0 shows the full map, the first bonus cell shows the
            // top cards, 22 and above show the side cards, and anything else shows the selection.
            if(GameCanvas.lastCaseId == 0) {
                this.paintFullMap(g);
            }
            else if(GameCanvas.lastCaseId == GameCanvas.bonusCells[0]) {
                drawTopCards(g);
            }
            else if(GameCanvas.lastCaseId >= 22) {
                drawSideCards(g);
            }
            else {
                this.paintSelection(g);
            }

            GameCanvas.needsRedraw = true;
        }
    }

    /**
     * Draws all 26 cards, passing true for values already out of play except the player's own. The
     * round shown is fadeOutY, minus one while isFinished is set, because selectLetter advances
     * fadeOutY at the moment a round ends.
     */
    private void paintAlphabet(Graphics g) {
        this.backdropSprite.drawFrame(g, 0, 120, 0, 0, 0, 0);
        for(int index = 0; index < 26; index++) {
            drawCard(g, index, 0, GameCanvas.caseOpen[index] && index != GameCanvas.activeLetter);
        }

        int round = this.isFinished ? GameCanvas.fadeOutY - 1 : GameCanvas.fadeOutY;
        GameCanvas.font.drawString(g, new StringBuffer().append(GameCanvas.messages[73]).append(" ").append(round).toString(), 240 - GameCanvas.font.stringWidth(new StringBuffer().append(GameCanvas.messages[73]).append(" ").append(round).toString()) >> 1, 11);
        // Only intro stages 1 and 2 draw case labels; stage 3 switches to the card phase instead.
        if((this.introStage != 2) && (this.introStage != 1)) {
            if(this.introStage == 3) {
                GameCanvas.gameMode = 2;
                GameCanvas.needsRedraw = true;
            }
            return;
        }

        drawCaseLabels(g, 40, 35);
    }

    private void paintSelection(Graphics g) {
        // Draws the chosen card with flag true, then redraws it with flag false on top while
        // attemptCount is at most 5 and even.
        drawCard(g, GameCanvas.lastCaseId, 0, true);
        // blink the chosen card for the first attempts
        if((GameCanvas.attemptCount <= 5) && (GameCanvas.attemptCount % 2 == 0)) {
            drawCard(g, GameCanvas.lastCaseId, 0, false);
        }
    }

    /**
     * Redraws the backdrop and cards only inside a 60 by 60 clip at (70, 23), paints the card
     * sprite there, then restores the full 240 by 300 clip. The bootStage check makes
     * changeState(13) run once. Setting bootStage to 13 also makes paintGame restart player 0 on
     * its next pass unless introStage is 3.
     */
    private void paintFullMap(Graphics g) {
        g.setClip(70, 23, 60, 60);
        this.backdropSprite.drawFrame(g, 0, 120, 0, 0, 0, 0);
        for(int index = 0; index < 26; index++) {
            drawCard(g, index, 0, GameCanvas.caseOpen[index] && index != GameCanvas.activeLetter);
        }

        if(GameCanvas.cardSprite != null) {
            GameCanvas.cardSprite.paint(g, 0, 0);
        }

        g.setClip(0, 0, 240, 300);
        if(this.bootStage != 13) {
            changeState(13);
            this.bootStage = 13;
        }
    }
}
