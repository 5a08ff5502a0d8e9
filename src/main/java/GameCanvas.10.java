/*
 * Runs a quiz mini-game on a MIDP canvas: a 4x5 grid of numbered cells whose rows unlock one by
 * one, an intro message, a confirmation that states the question count, a staged loader and a
 * three-choice question screen. The static dialogMode picks the screen: drawScreen paints it and
 * updateScreen reacts to the static keyCode. Update methods switch dialogMode and set needsRedraw
 * so the next paint shows the new screen. Screens share static state: cellIndex chosen on the grid
 * sizes the question set from bonusLadder, wrappedLines caches wrapped text until nulled, and
 * frameCounter steps the loader.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static int baseLevel = 8;
	public boolean paused = false;
	public static boolean needsRedraw = true;
	public static boolean optionEnabled = false;
	public static int keyCode = -1;
	public static final int[] blankFrames = { 2, 2, 2 };
	public static final int[] fiveLevels = { 5, 5, 5 };
	public static final int[] fiveCounts = { 5, 5, 5 };
	public static int stateCounter;
	public int stateValue;
	public boolean backgroundDirty = true;
	public static int blinkFrame;
	public Sprite menuSprite = null;
	private static int fillTint;
	public boolean blink;
	/**
	 * updateMessageScreen uses this as a line offset into wrappedLines, kept between 0 and
	 * wrappedLines.length - 16, and zeroes it when the screen is left.
	 */
	public int bankerOffer;
	public static final char[][] glyphTable;
	private boolean nameEntered;
	/**
	 * Indexed by cell number minus 1, five cells per row; a nonzero entry marks a filled cell and
	 * is shown as a dollar amount.
	 */
	private int[] boardCells;
	/**
	 * One row per cell index minus 1: the row length is the question count, and each entry, 1, 2
	 * or 3, names the pool its question is drawn from.
	 */
	public static final int[][] bonusLadder;
	public static final int[] emptyColors;
	public static final int[] filledColors;
	public static final int[] itemX;
	public static final int[] itemY;
	public static final int[] highlightX;
	private static int dialogMode;
	public boolean initialized;
	public String[] menuLabels;
	/**
	 * Recent picks from pool 1, at most 40, oldest first; pickUniqueNumbers excludes them so
	 * recent questions are not drawn again.
	 */
	public static final int[] amountHistoryA;
	public static final int[] amountHistoryB;
	public static final int[] amountHistoryC;
	public int countA;
	public int countB;
	public int countC;
	/**
	 * Highest unlocked grid row, 0 to 3; only cells numbered up to (bonusIndex + 1) * 5 can be
	 * entered, so 1 allows cells 1 to 10.
	 */
	public static int bonusIndex;
	public static int cursorRow;
	public static int cursorCol;
	/**
	 * 1-based cell number set from the cursor when a cell is entered; the loader and row-count
	 * screen read bonusLadder[cellIndex - 1].
	 */
	public static int cellIndex;
	public Sprite bannerSprite;
	public boolean isAlert;
	public boolean hasBackButton;
	private int animTick;
	private int animFrame2;
	public boolean cheatActive;
	public boolean bonusUnlocked;
	/**
	 * Each sequence is matched key by key on the grid, with boxX and boxY holding the progress
	 * through cheatSeqA and cheatSeqB.
	 */
	public int[] cheatSeqA;
	public int[] cheatSeqB;
	public int boxX;
	public int boxY;
	public int boxWidth;
	/**
	 * boxWidth is the index of the current question within these arrays.
	 */
	public int totalQuestions;
	public int bestCombo;
	public int animFrames;
	public String[][] questionText;
	public String[][] answerText;
	public int[] questionIds;
	public int[] answerIds;
	public int[] correctAnswers;
	/**
	 * Selected answer row, always 1 to 3 after moveAnswer; compared directly with correctAnswers.
	 */
	public int animStep;
	public int[] questionKeys;
	public boolean isActiveScreen;
	public boolean goingForward;
	public Image backgroundImage;
	public boolean isShowing;
	public int bandCenterY;
	public int bandHalfHeight;
	public int spinFrame;
	/**
	 * First visible line of the wrapped question text; capped so that five lines still fit below
	 * it.
	 */
	public int hitCount;
	public static final int[] tableColorA;
	public static final int[] tableColorB;
	private static int[] activeAnim;
	private static int hintsUsed;
	public String titleText;
	public String subtitleText;
	public static String[] messages;
	public static String[] caseLabelsAlt;
	public int bootStage;
	public static boolean backPressed;
	private static boolean inputReady;
	public static int lockedSlot;
	public static int baseScore;
	/**
	 * Cached wrapped text for the current message; screens rebuild it only while it is null, so
	 * any change of text must null it first.
	 */
	public static String[] wrappedLines;
	public static String playerName2;
	/**
	 * Shared frame count: a blink timer on the splash and the stage number in the loader.
	 */
	public static int frameCounter;
	public int hintFrame;
	public static int menuIndex;
	public static int menuOffset;
	public static Sprite font;
	private Image splashSprite1;
	private Sprite keyboardSprites;
	private Sprite boardSprite;
	private static Sprite bonusSprite;
	private static boolean soundActive;
	private static boolean introShown;
	public static int tickTotal;
	private static int attemptCount;
	public static int scoreTotal;
	public static int bonusTotal;
	public int layoutX;
	public int layoutY;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	public int rowHeight;
	public int textOffset;
	public int textWidth;

	private void drawSplash(Graphics g) {
		g.drawImage(this.splashSprite1, 120, 300, 33);
		// The post-increment compares the old value, so the name shows on 5 frames out of 11: old
		// values 0 to 4 draw, and when the new value passes 10 the count restarts at 0.
		if (frameCounter++ < 5) {
			if (playerName2 == null) {
				playerName2 = messages[49];
			}

			font.drawString(g, playerName2, 120 - (font.measureWidth(playerName2) >> 1), 269);
		} else if (frameCounter > 10) {
			frameCounter = 0;
		}

		drawCaseLabels(g, 40, 40);
		this.handleBackKey();
		// Keeps repainting so the blink runs without key presses.
		needsRedraw = true;
	}

	private void handleBackKey() {
		// Needs two qualifying calls: the first only sets blink, the second clears it and
		// backPressed and calls changeState(3).
		if ((lockedSlot == 8 || lockedSlot == 7)
				&& this.bootStage != 3 && inputReady) {
			if (blink) {
				backPressed = false;
				blink = false;
				changeState(3);
			} else {
				blink = true;
			}
		}

	}

	private void drawScreen(Graphics g) {
		// Mode 0 and unknown modes paint nothing.
		switch (dialogMode) {
		case 1:
			this.drawGridScreen(g);
			break;
		case 2:
			this.drawMessageScreen2(g);
			break;
		case 3:
			this.drawRowCountScreen(g);
			break;
		case 4:
			this.drawLoadingScreen(g);
			break;
		case 5:
			this.drawQuestionScreen(g);
			break;
		case 6:
			this.drawCreditsScreen(g);
			break;
		case 7:
			this.drawLevelScreen(g);
			break;
		case 8:
			this.drawFinishScreen(g);
			break;
		default:
			break;
		}

	}

	private void updateScreen() {
		switch (dialogMode) {
		case 0:
		// The loader in mode 4 takes no input; drawLoadingScreen advances and leaves it on its
		// own.
		case 4:
		default:
			break;
		case 1:
			this.updateGridScreen();
			break;
		case 2:
			this.updateMessageScreen();
			break;
		case 3:
			this.updateRowCountScreen();
			break;
		case 5:
			this.updateQuestionScreen();
			break;
		case 6:
			this.handleBackState();
			break;
		case 7:
			this.handleRetryState();
		}

	}

	private void drawMessageScreen2(Graphics g) {
		this.clearScreen(g);
		this.drawSplash2(g);
		if (wrappedLines == null) {
			wrappedLines = font.wrapText(this.menuLabels[0], 240);
		}

		this.drawLines(g, wrappedLines, 15, 1, font, false);
		drawCaseLabels(g, 36, 35);
	}

	private void updateMessageScreen() {
		// Keys 18, 17 and 6 return to the grid, 19 leaves the game screen, 9 and 14 scroll down
		// and 3 and 13 scroll up.
		if (keyCode == 18 || keyCode == 17 || keyCode == 6) {
			dialogMode = 1;
			needsRedraw = true;
			this.bankerOffer = 0;
		} else if (keyCode == 19) {
			if (baseScore == 19) {
				if (!this.nameEntered) {
					this.resetRound2();
				} else {
					this.setScreen(19);
				}
			} else {
				this.setScreen(8);
			}

			needsRedraw = true;
			this.bankerOffer = 0;
		} else if (keyCode != 9 && keyCode != 14) {
			if (keyCode == 3 || keyCode == 13) {
				if (this.bankerOffer > 0) {
					--this.bankerOffer;
				}

				needsRedraw = true;
			}
		} else {
			// Scrolling stops once 16 lines remain below the offset: with 20 wrapped lines the
			// offset tops out at 4.
			if (this.bankerOffer + 16 < wrappedLines.length) {
				++this.bankerOffer;
			}

			needsRedraw = true;
		}

	}

	private void drawRowCountScreen(Graphics g) {
		if (wrappedLines == null) {
			// Built once while wrappedLines is null; a ladder row of length 5 puts 4 and then 5
			// into the message.
			int numQuestions = bonusLadder[cellIndex - 1].length;
			String text = messages[199] + " " + (numQuestions - 1) + " "
					+ messages[200] + " " + numQuestions + " "
					+ messages[201];
			wrappedLines = font.wrapText(text, 240);
		}

		this.clearScreen(g);
		this.drawSplash2(g);
		this.drawLines(g, wrappedLines, 15, 3, font, false);
		drawCaseLabels(g, 36, 35);
	}

	private void updateRowCountScreen() {
		// Confirming nulls wrappedLines so the loader starts without stale text; frameCounter was
		// zeroed by updateGridScreen before this screen.
		if (keyCode != 18 && keyCode != 17 && keyCode != 6) {
			if (keyCode == 19) {
				dialogMode = 1;
				needsRedraw = true;
			}
		} else {
			wrappedLines = null;
			dialogMode = 4;
			needsRedraw = true;
		}

	}

	private void drawLoadingScreen(Graphics g) {
		this.clearScreen(g);
		font.drawBlock(g, messages[208], 0, 258, 240, 0, 15, 3);
		needsRedraw = true;
		// One stage runs per paint, in order; stages 0 and 1 only draw, and fillTint rises as the
		// stages pass.
		switch (frameCounter++) {
		case 2:
			wrappedLines = null;
			fillTint = 40;
			this.clearBackground();
			// caseLabelsAlt is only held from here until stage 5 nulls it, so every question and
			// answer string must be copied out in stage 4.
			caseLabelsAlt = loadStringTable("/minigame_0.str");
			break;
		case 3:
			fillTint = 50;
			if (this.keyboardSprites == null) {
				// Each sprite is created between loadDataTable and clearDataTable for its
				// resource; the keyboard font is built only once and reused.
				loadDataTable("/pt");
				this.keyboardSprites = createDefaultFont(0, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789\u00a9@_*#-[]()\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1%\"");
				clearDataTable();
			}

			this.titleText = caseLabelsAlt[1200];
			this.subtitleText = caseLabelsAlt[1201 + (cellIndex - 1)];
			break;
		case 4:
			fillTint = 60;
			this.isActiveScreen = true;
			this.goingForward = false;
			int levelIdx = cellIndex - 1;
			int questionCount = bonusLadder[levelIdx].length;
			this.questionKeys = new int[questionCount];
			this.totalQuestions = questionCount;
			this.boxWidth = 0;
			this.bestCombo = 0;
			hintsUsed = 0;
			this.animStep = 1;
			this.questionText = new String[this.totalQuestions][];
			this.answerText = new String[this.totalQuestions][4];
			Object questionP = null;
			Object answerP = null;
			Object answerQ = null;
			// Pool sizes: 80 values in pool 1, 64 in pool 2 and 56 in pool 3, each avoiding that
			// pool's recent history.
			int[] questions1 = pickUniqueNumbers(questionCount, 80,
					amountHistoryA, this.countA);
			int[] answers1 = pickUniqueNumbers(questionCount, 64,
					amountHistoryB, this.countB);
			int[] answers2 = pickUniqueNumbers(questionCount, 56,
					amountHistoryC, this.countC);
			int id_a = 0;
			int id_b = 0;
			int id_c = 0;

			// the ladder row tells which of the three pools each question is drawn from
			for (int ac = 0; ac < questionCount; ++ac) {
				// Every 150-entry block of the string table holds 25 questions: 10 from pool 1 at
				// offsets 0 to 9, 8 from pool 2 at 10 to 17 and 7 from pool 3 at 18 to 24. Pool 1
				// value 37 becomes 3 * 150 + 7 = 457.
				if (bonusLadder[levelIdx][ac] == 1) {
					this.questionKeys[ac] = questions1[id_a] / 10 * 150
							+ questions1[id_a] % 10;
					// Once the history holds 40 values it shifts left, dropping the oldest, and
					// the new value goes into slot 39.
					if (this.countA < 40) {
						amountHistoryA[this.countA] = questions1[id_a];
						++this.countA;
					} else {
						for (int i = 0; i < 39; ++i) {
							amountHistoryA[i] = amountHistoryA[i + 1];
						}

						amountHistoryA[39] = questions1[id_a];
					}

					++id_a;
				} else if (bonusLadder[levelIdx][ac] == 2) {
					// Pool 2 value 19 becomes 2 * 150 + 3 + 10 = 313.
					this.questionKeys[ac] = answers1[id_b] / 8 * 150
							+ answers1[id_b] % 8 + 10;
					if (this.countB < 40) {
						amountHistoryB[this.countB] = answers1[id_b];
						++this.countB;
					} else {
						for (int i = 0; i < 39; ++i) {
							amountHistoryB[i] = amountHistoryB[i + 1];
						}

						amountHistoryB[39] = answers1[id_b];
					}

					++id_b;
				} else if (bonusLadder[levelIdx][ac] == 3) {
					// Pool 3 value 20 becomes 2 * 150 + 6 + 18 = 324.
					this.questionKeys[ac] = answers2[id_c] / 7 * 150
							+ answers2[id_c] % 7 + 10 + 8;
					if (this.countC < 40) {
						amountHistoryC[this.countC] = answers2[id_c];
						++this.countC;
					} else {
						for (int i = 0; i < 39; ++i) {
							amountHistoryC[i] = amountHistoryC[i + 1];
						}

						amountHistoryC[39] = answers2[id_c];
					}

					++id_c;
				}
			}

			this.questionIds = new int[questionCount];
			this.answerIds = new int[questionCount];
			this.correctAnswers = new int[questionCount];

			// each question has five entries after the first 25 of its block: three choices, one spare and the correct choice
			for (int ac = 0; ac < questionCount; ++ac) {
				this.questionIds[ac] = 0 + this.questionKeys[ac];
				int dummy = this.questionKeys[ac] % 150;
				// For key 457 the offset is 7, so the entries start at 25 + 450 + 35 = 510:
				// choices at 510 to 513 and the correct choice at 514, all inside the 150-entry
				// block.
				this.answerIds[ac] = 25
						+ this.questionKeys[ac] - dummy + dummy * 5;
				// The stored number is later compared with animStep, so it must be 1, 2 or 3 for
				// any answer to count as correct.
				this.correctAnswers[ac] = Integer.parseInt(caseLabelsAlt[this.answerIds[ac]
						+ 4].trim());
				this.questionText[ac] = this.keyboardSprites.wrapText(caseLabelsAlt[this.questionIds[ac]],
						210);
				this.answerText[ac][0] = caseLabelsAlt[this.answerIds[ac]];
				this.answerText[ac][1] = caseLabelsAlt[this.answerIds[ac] + 1];
				this.answerText[ac][2] = caseLabelsAlt[this.answerIds[ac] + 2];
				this.answerText[ac][3] = caseLabelsAlt[this.answerIds[ac] + 3];
			}
			break;
		case 5:
			fillTint = 70;
			caseLabelsAlt = null;
			loadDataTable("/qu");
			this.bannerSprite = createDefaultFont(0, 0, null);
			clearDataTable();
			if (bonusSprite == null) {
				loadDataTable("/bo");
				bonusSprite = createDefaultFont(0, 0, null);
				clearDataTable();
			}
			break;
		case 6:
			fillTint = 80;
			wrappedLines = null;
			break;
		case 7:
			fillTint = 100;
			loadDataTable("/ab");
			this.boardSprite = createDefaultFont(0, 0, null);
			clearDataTable();
			break;
		case 8:
			fillTint = 100;
			// The final stage moves to the question screen with the title band closed (half height
			// 0) and opening, which blocks input until it is fully open.
			dialogMode = 5;
			this.isAlert = true;
			this.hasBackButton = true;
			this.isShowing = true;
			this.bandHalfHeight = 0;
			break;
		default:
			break;
		}

		this.drawProgressBar(g);
		drawCaseLabels(g, 40, 40);
	}

	private void drawGridScreen(Graphics g) {
		if (this.menuSprite == null) {
			loadDataTable("/ep");
			this.menuSprite = createDefaultFont(0, 0, null);
			clearDataTable();
		}

		// Cells sit 32 pixels apart from x 41 and rows 38 pixels apart from y 78; the cursor
		// highlight below uses the same spacing.
		int ox = 0;
		int ry = 0;
		int oldLock = 0;
		this.clearScreen(g);
		this.drawSplash2(g);
		String caption = messages[194];
		font.drawString(g, caption, 120 - (font.measureWidth(caption) >> 1), 31);
		if (this.boardCells[this.toCellIndex(cursorRow, cursorCol) - 1] != 0) {
			String prize = messages[195] + " "
					+ this.formatNumber("$" + this.boardCells[this.toCellIndex(cursorRow, cursorCol) - 1]);
			font.drawString(g, prize, 240 - font.measureWidth(prize) >> 1, 253);
		}

		this.backgroundDirty = false;

		for (int row = 0; row < 4; ++row) {
			// Unlocked rows draw five cells; a locked row is one bar with frame 0 centred on it.
			if (bonusIndex >= row) {
				for (int col = 0; col < 5; ++col) {
					if (this.boardCells[col + row * 5] != 0) {
						g.setColor(filledColors[0]);
						g.fillRect(41 + ox + 2 - 1, 78 + ry + 2 - 1,
								28, 28);
						this.menuSprite.paintFrame(g, 2, 41 + ox, 78 + ry, 0, 0, 0);
					} else {
						g.setColor(-13429941);
						g.fillRect(41 + ox, 78 + ry, 30, 30);
					}

					this.menuSprite.paintFrame(g, 1, 41 + ox, 78 + ry, 0, 0, 0);
					this.menuSprite.paintFrame(g,
							10 + this.toCellIndex(row, col) - 1,
							41 + ox, 78 + ry, 0, 0, 0);
					ox += 32;
				}
			} else {
				g.setColor(-13364404);
				g.fillRect(43, 78 + ry, 154, 30);
				this.menuSprite.paintFrame(g, 0, 120, 78 + ry, 0, 0, 0);
			}

			ox = 0;
			ry += 38;
		}

		// Chooses the label pair by comparing the cursor's zero-based cell with the unlocked
		// limit.
		if (this.toCellIndex(cursorRow, cursorCol) - 1 <= (bonusIndex + 1) * 5) {
			drawCaseLabels(g, 34, 35);
		} else {
			drawCaseLabels(g, 40, 35);
		}

		int tx = cursorCol * 32;
		int ty = cursorRow * 38;
		// Cursor frames cycle 6 to 9; blinkFrame is 1-based, hence the -1 when indexing the colour
		// tables.
		this.animFrame2 = this.advanceCounter(6, 9, this.animFrame2);
		blinkFrame = this.cycleAnimFrame(blinkFrame);
		if (this.boardCells[this.toCellIndex(cursorRow, cursorCol) - 1] != 0) {
			g.setColor(filledColors[blinkFrame - 1]);
			g.fillRect(41 + tx + 2, 78 + ty + 2, 26, 26);
			this.menuSprite.paintFrame(g, 2, 41 + tx, 78 + ty, 0, 0, 0);
		} else {
			g.setColor(emptyColors[blinkFrame - 1]);
			g.fillRect(41 + tx + 2, 78 + ty + 2, 26, 26);
		}

		this.menuSprite.paintFrame(g, 6 + this.animFrame2, 41 + tx, 78 + ty, 0, 0, 0);
		this.menuSprite.paintFrame(g, 10 + this.toCellIndex(cursorRow, cursorCol) - 1,
				41 + tx, 78 + ty, 0, 0, 0);
		needsRedraw = true;
		if (this.cheatActive) {
			g.setColor(255, 255, 255);
			g.drawString("Cheat enable ", 20, 20, 0);
		}

	}

	private int advanceCounter(int start, int limit, int value) {
		// Advances value once every three calls and resets it to 0 when start + value would pass
		// limit: with 6 and 9 the value runs 0 to 3.
		if (this.animTick++ > 1) {
			this.animTick = 0;
			if (start + ++value > limit) {
				value = 0;
			}
		}

		return value;
	}

	// rows wrap around; cells are numbered from 1, five per row
	private int toCellIndex(int row, int col) {
		if (row > 3) {
			row = 0;
		} else if (row < 0) {
			row = 3;
		}

		// Equal to row * 5 + col + 1: row 2, column 3 gives cell 14, and row -1 wraps to row 3, so
		// cells 16 to 20.
		return 20 - (4 - row) * 5 + col + 1;
	}

	private void updateGridScreen() {
		switch (keyCode) {
		case 1:
		case 2:
		case 4:
		case 8:
		case 10:
		case 11:
		case 12:
			// two hidden key sequences: one shows the answers, one unlocks every row
			if (!this.cheatActive) {
				// A wrong key resets the progress to 0; once cheatActive is set this sequence is
				// no longer tracked.
				if (this.cheatSeqA[this.boxX] == keyCode) {
					++this.boxX;
					if (this.boxX >= this.cheatSeqA.length) {
						this.cheatActive = true;
					}
				} else {
					this.boxX = 0;
				}
			}

			if (this.bonusUnlocked) {
				break;
			}

			if (this.cheatSeqB[this.boxY] == keyCode) {
				++this.boxY;
				if (this.boxY >= this.cheatSeqB.length) {
					this.bonusUnlocked = true;
					// Unlocks all four rows.
					bonusIndex = 3;
					return;
				}
			} else {
				this.boxY = 0;
			}
			break;
		case 3:
		case 13:
			// Checks the target row before moving: with bonusIndex 1 (limit 10), moving up from
			// row 0 wraps to cell 16 or above, so the cursor stays.
			cellIndex = this.toCellIndex(cursorRow - 1, cursorCol);
			if (cellIndex > (bonusIndex + 1) * 5) {
				return;
			}

			--cursorRow;
			if (cursorRow < 0) {
				cursorRow = 3;
			}

			// Every cursor move resets both sequence counters, so the sequences only count when
			// typed without moving.
			this.boxX = 0;
			this.boxY = 0;
			return;
		case 5:
		case 15:
			// Left and right need no lock check because the row does not change; they wrap within
			// columns 0 to 4.
			--cursorCol;
			if (cursorCol < 0) {
				cursorCol = 4;
			}

			this.boxX = 0;
			this.boxY = 0;
			return;
		case 6:
		case 17:
		case 18:
			cellIndex = this.toCellIndex(cursorRow, cursorCol);
			if (cellIndex <= (bonusIndex + 1) * 5) {
				// Resets the loader's stage counter and tint and clears cached text before
				// entering the row-count screen.
				frameCounter = 0;
				fillTint = 0;
				wrappedLines = null;
				dialogMode = 3;
				this.boxX = 0;
				this.boxY = 0;
				return;
			}
			break;
		case 7:
		case 16:
			++cursorCol;
			if (cursorCol > 4) {
				cursorCol = 0;
			}

			this.boxX = 0;
			this.boxY = 0;
			return;
		case 9:
		case 14:
			cellIndex = this.toCellIndex(cursorRow + 1, cursorCol);
			if (cellIndex > (bonusIndex + 1) * 5) {
				return;
			}

			++cursorRow;
			if (cursorRow > 3) {
				cursorRow = 0;
			}

			this.boxX = 0;
			this.boxY = 0;
			return;
		case 19:
			// The first press shows the intro message once and marks initialized; later presses
			// leave the game screen.
			if (this.initialized) {
				if (!this.nameEntered) {
					this.resetRound2();
				} else {
					this.setScreen(19);
				}
			} else {
				dialogMode = 2;
				this.initialized = true;
				this.setScreen(9);
			}

			wrappedLines = null;
			return;
		default:
			break;
		}

	}

	// picks count distinct values below range that are not among the first excludedCount entries of excluded
	private int[] pickUniqueNumbers(int count, int range, int[] excluded, int excludedCount) {
		// The loop only ends after count distinct values are found, so count must not exceed range
		// minus the distinct excluded values; pool 1, with 80 values and at most 40 excluded,
		// always leaves 40.
		int[] result = new int[count];
		int index = 0;
		boolean done = false;

		while (!done) {
			boolean valid = true;
			// The % range after Math.abs keeps the value between 0 and range - 1.
			int value = Math.abs(randomInRange(0, 1000) % range);
			if (index != 0) {
				for (int i = 0; i < index; ++i) {
					if (result[i] == value) {
						valid = false;
						break;
					}

					for (int j = 0; j < excludedCount; ++j) {
						if (excluded[j] == value) {
							valid = false;
							break;
						}
					}
				}
			} else {
				for (int i = 0; i < excludedCount; ++i) {
					if (excluded[i] == value) {
						valid = false;
						break;
					}
				}
			}

			if (valid) {
				result[index] = value;
				index++;
				if (index > count - 1) {
					done = true;
				}
			}
		}

		return result;
	}

	private void drawQuestionScreen(Graphics g) {
		this.clearScreen(g);
		if (this.backgroundImage != null) {
			g.drawImage(this.backgroundImage, 0, 0, 20);
		} else {
			this.drawPanelBackdrop(g);
		}

		// hasBackButton marks the opening phase, where a band shows the question number; otherwise
		// the question and its three choices are drawn.
		if (!this.hasBackButton) {
			this.bannerSprite.paintFrame(g, 0, 8, 14, 0, 0, 0);
			g.setColor(0);
			g.fillRect(8, 14, 224, 88);
			if (bonusSprite != null) {
				bonusSprite.paintFrame(g, 5, 0, 10, 0, 0, 0);
			}

			this.drawTextBlock(g, this.questionText[this.boxWidth], 15, 21);
			if (this.cheatActive) {
				g.setColor(-1);
				g.drawString(this.correctAnswers[this.boxWidth] + "", 1, 1, 20);
			}

			int ansn = this.animStep;
			int qi = this.boxWidth;
			this.animFrame2 = this.advanceCounter(33, 36, this.animFrame2);
			// While the question waits for an answer the selected row carries the animated
			// pointer, frames 33 to 36; after answering, drawHighlight marks it instead.
			if (this.isActiveScreen) {
				blinkFrame = this.cycleAnimFrame(blinkFrame);
				g.setColor(148, 0, 255);
				g.fillRect(highlightX[ansn - 1], itemY[ansn - 1],
						230, 30);
				this.menuSprite.paintFrame(g, 32, 3, itemY[ansn - 1] - 2, 0, 0, 0);
				this.menuSprite.paintFrame(g, 33 + this.animFrame2, 3,
						itemY[ansn - 1] - 2, 0, 0, 0);
			} else {
				g.setColor(148, 0, 255);
				g.fillRect(highlightX[ansn - 1], itemY[ansn - 1],
						230, 30);
				this.drawHighlight(g);
			}

			for (int i = 0; i < 3; ++i) {
				if (ansn - 1 != i) {
					g.setColor(148, 0, 255);
					g.fillRect(highlightX[i], itemY[i],
							230, 30);
				}

				this.bannerSprite.paintFrame(g, 12, itemX[i], itemY[i], 0, 0, 0);
				this.bannerSprite.paintFrame(g, this.animFrames, highlightX[ansn - 1],
						itemY[ansn - 1], 0, 0, 0);
				// The font mode is set for the answer text and reset to 0 so other uses of
				// keyboardSprites are not affected.
				this.keyboardSprites.mode = 2;
				this.keyboardSprites.drawString(g, this.answerText[qi][i].trim(), 120, itemY[i] + 9 + 1, 17);
				this.keyboardSprites.mode = 0;
			}

			this.spinFrame++;
			// Alternates spinFrame between 0 and 1, so the selection frame flips between 10 and
			// 11.
			if (10 + this.spinFrame > 11) {
				this.spinFrame = 0;
			}

			this.bannerSprite.paintFrame(g, 10 + this.spinFrame, itemX[ansn - 1],
					itemY[ansn - 1], 0, 0, 0);
			drawCaseLabels(g, 34, 38);
			this.toggleFlicker();
		} else {
			g.setColor(0);
			g.fillRect(0,
					this.bandCenterY - this.bandHalfHeight, 240,
					this.bandHalfHeight * 2);
			g.setColor(-867764);
			g.drawLine(0, this.bandCenterY - this.bandHalfHeight, 240,
					this.bandCenterY - this.bandHalfHeight);
			g.drawLine(0, this.bandCenterY + this.bandHalfHeight, 240,
					this.bandCenterY + this.bandHalfHeight);
			if (!this.isShowing) {
				font.drawString(g, messages[206] + " " + (this.boxWidth + 1),
						240 - font.measureWidth(messages[206] + " "
								+ (this.boxWidth + 1)) >> 1, 142);
				this.animFrames = 12;
				drawCaseLabels(g, 36, 38);
			} else if (this.bandHalfHeight < 13) {
				this.bandHalfHeight += 2;
			} else {
				this.isShowing = false;
			}
		}

		needsRedraw = true;
	}

	private void drawTextBlock(Graphics g, String[] childs, int x, int y) {
		int[] pos = { x, y, 210, 74 };
		this.keyboardSprites.mode = 2;
		this.drawWrappedText(g, childs, pos, 11, 3, this.keyboardSprites);
		this.keyboardSprites.mode = 0;
	}

	private void updateQuestionScreen() {
		// No input while an answer is being resolved or the band is still opening.
		if (!this.isActiveScreen || this.isShowing) {
			return;
		}

		// In the opening phase only confirm, which leaves the phase, and key 19 are handled.
		if (this.hasBackButton && !this.isShowing) {
			if (keyCode == 6 || keyCode == 17
					|| keyCode == 18) {
				this.hasBackButton = false;
				return;
			}

			if (keyCode == 19) {
				this.hintFrame = 15;
				lockedSlot = 22;
			}

			return;
		}

		switch (keyCode) {
		case 3:
		case 13:
			this.moveAnswer(-1);
			break;
		case 4:
			if (this.hitCount > 0) {
				--this.hitCount;
			}
			break;
		case 6:
		case 17:
		case 18:
			// Correct and wrong answers pick different colour tables, sprite frames (9 or 8) and
			// states (4 or 5); frameCounter and attemptCount restart for what follows.
			int answer2 = this.correctAnswers[this.boxWidth];
			this.isActiveScreen = false;
			frameCounter = 0;
			attemptCount = 0;
			if (answer2 == this.animStep) {
				this.goingForward = true;
				activeAnim = tableColorA;
				this.animFrames = 9;
				this.changeState(4);
				break;
			}

			activeAnim = tableColorB;
			this.changeState(5);
			this.animFrames = 8;
			this.goingForward = false;
			break;
		case 9:
		case 14:
			this.moveAnswer(1);
			break;
		case 10:
			// Scrolls only while five lines still fit below the new offset, matching the five-line
			// window of drawWrappedText.
			if (this.hitCount + 5 < this.questionText[this.boxWidth].length) {
				++this.hitCount;
			}
			break;
		case 19:
			this.hintFrame = 15;
			lockedSlot = 22;
			break;
		default:
			break;
		}

		needsRedraw = true;
	}

	private void moveAnswer(int delta) {
		this.animStep += delta;
		// Wraps through 1 to 3: from 3, +1 gives 1, and from 1, -1 gives 3.
		if (this.animStep > 3) {
			this.animStep = 1;
		} else if (this.animStep < 1) {
			this.animStep = 3;
		}

	}

	// draws at most five lines from hitCount on, centred vertically in rect, with scroll arrows
	private void drawWrappedText(Graphics g, String[] text, int[] rect, int lineColor,
			int centerX, Sprite font) {
		// lineColor is the line height and centerX the gap between lines.
		int x = rect[0];
		int y = rect[1];
		int rowStart = 0;
		int lineCount = text.length;
		if (lineCount > 5) {
			lineCount = 5;
		}

		// With a height of 74, line height 11 and gap 3, three lines start 37 - 14 - 5 = 18 pixels
		// down and four lines start 37 - 28 + 1 = 10 pixels down.
		if (lineCount % 2 == 1) {
			y = y
					+ ((rect[3] >> 1) - ((lineCount - 1) * (lineColor + centerX) >> 1) - (lineColor >> 1));
		} else {
			y = y + ((rect[3] >> 1) - (lineCount * (lineColor + centerX) >> 1) + (centerX >> 1));
		}

		rowStart = this.hitCount;

		// Reads text from hitCount onward, so hitCount plus the line count must stay within
		// text.length.
		for (int i = rowStart; i < rowStart + lineCount; ++i) {
			// When lockedSlot is 15 the lines are skipped but y still advances, so the arrows
			// below still draw.
			if (lockedSlot != 15) {
				font.drawBlock(g, text[i], x, y, rect[2], rect[3], lineColor,
						17);
			}

			y += lineColor + centerX;
		}

		// The lower arrow shows while lines remain below the window and the upper one once it has
		// scrolled.
		if (this.hitCount + 5 < text.length) {
			this.keyboardSprites.paintRegion(g, 1, 0, 112, 86, 0, 0, 0);
		}

		if (this.hitCount > 0) {
			this.keyboardSprites.paintRegion(g, 1, 1, 112, 17, 0, 0, 0);
		}

	}
}
