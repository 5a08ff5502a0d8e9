/*
 * Provides the full-screen game canvas. Nearly all game, menu, sound and drawing state lives in
 * static fields, which the static initializer fills with fixed tables: 26 per-case amounts, board
 * rows of case numbers, and per-round counts and percentages. The constructor resets per-instance
 * defaults, switches to full-screen mode, stamps the start time and, as its last step, starts a
 * thread on this object, so every field must be set before that call. The static helpers test
 * points and rectangles with inclusive edges. drawSoftkeys loads a shared sprite from a pack on
 * first use and paints centered soft key labels, while drawSlantedLines builds thick slanted edges
 * from fans of one-pixel lines.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable because the constructor hands this object to a new Thread, and
 * PlayerListener for media Player events. Most state is static, so it is shared by every instance,
 * and constructing another canvas resets only screenId and startMillis among the statics.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /** Call counter mixed into the pseudo-random values. */
    public static long randomCounter = 0L;
    public static int titleHoldFrames = 80;
    public static int titleSlideSpeed = 8;
    /**
     * Three names, one per bonus game; the third contains two newline characters separating three
     * words, so it is drawn over three lines.
     */
    public static final String[] bonusLabels = {"CHANCE", "SUPER CASE", "DOUBLE\nOR\nNOTHING"};
    /** While set, the game loop skips updating and repainting. */
    public static boolean isSuspended = false;
    /**
     * hidden starts true so the first showNotify takes its resume path. isRunning is set by
     * showNotify and must be true for hideNotify to take its full suspend path.
     */
    public boolean hidden = true;
    public boolean isRunning = false;
    /**
     * paint draws only while this is set, or always on screen 15, and clears it before drawing, so
     * any code can request exactly one more frame by setting it. It is set true by nearly every
     * state change and by the text pagers.
     */
    public static boolean needsRedraw = true;
    /**
     * Ends the loop in run(), after which full-screen mode is turned off and the MIDlet is
     * destroyed.
     */
    public static boolean exitRequested = false;
    /**
     * Taken at the start of each loop pass and used to pad every frame to 50 ms.
     */
    public long startTime = 0L;
    public static int blinkTimer = 0;
    /**
     * Action code from keyToAction, or -1 for none. paint resets it to -1 at the end of every
     * frame, so an action is seen by at most one paint pass. finishLevel puts it back to -1 after it
     * leaves a level, and handleScrollKey does so once the code is handled.
     */
    public static int keyAction = -1;
    /** Pending key action while screen 15 is shown. */
    public static int pendingIndex = -1;
    /**
     * Holds the raw code of the key currently down, or -500 once keyReleased runs.
     */
    public static int heldKeyCode = -500;
    public static int menuScreenAction = 0;
    /**
     * Host blink frames, paired by index with blinkDelays, so both arrays must keep the same
     * length, five here; the durations add up to 14, but animateBlink holds each frame for its
     * delay plus two calls, so the whole blink lasts 3+3+12+3+3 = 24 calls. The sequence starts
     * and ends on frame 2.
     */
    public static final int[] blinkFrames = {2, 30, 31, 30, 2};
    public static final int[] blinkDelays = {1, 1, 10, 1, 1};
    /**
     * Idle frames that animateIdle loops forever, paired by index with idleDelays: frames 22, 21
     * and then 2, each with delay 2 and so held for four calls.
     */
    public static final int[] idleFrames = {22, 21, 2};
    public static final int[] idleDelays = {2, 2, 2};
    /**
     * Celebration frames, paired with the fourteen durations in celebrateDelays. The durations
     * total 122, of which 60 belong to frame 22 at index 11, so the 14 frames last 122 + 28 = 150
     * calls before talking takes over again. Like the other sequences it ends on frame 2.
     */
    public static final int[] celebrateFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] celebrateDelays = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    /**
     * Intro frames; animateIntro stops on the last one and hands over to talking. renderGame in
     * state 5 treats introFrames.length - 1 (here 2) as the final badge frame, and it stores that
     * index in hostFrame once drawn.
     */
    public static final int[] introFrames = {0, 0, 0};
    public static final int[] introDelays = {5, 5, 5};
    /**
     * Mouth frames for talking mode 0x40, indexed by mouthFrame, which runs 0..2.
     */
    public static final int[] mouthFrames = {0, 0, 0};
    public static final int[] outroFrames = {0, 0, 0};
    public static final int[] outroDelays = {5, 5, 5};
    public static int symbolHoldTicks;
    public static int finalHoldTicks;
    public static int stepHoldTicks;
    /** Sub state that was active before the last sub state change. */
    public static int previousSubScreen;
    /**
     * setSubScreen stores every sub screen here except 5, so it keeps the last sub screen other
     * than 5.
     */
    public static int menuReturnSubScreen;
    public static int introDialogLine;
    /**
     * Completed mouth cycles; talking stops once this reaches 2 * dialogLineCount.
     */
    private static int talkCycles;
    private int promptBlinkTimer = 0;
    /**
     * Set when a message page advances or the host finishes sliding in; cleared at the start of
     * each result-screen frame.
     */
    private static boolean dialogRedrawPending;
    public static int introDialogStep;
    /**
     * Vertical position of the score panel; paintScoreSlide lowers it by 6 per frame until it is
     * 255 or less. beginOfferPhase sets it to 300.
     */
    public int scorePanelY;
    public boolean isFinished = false;
    public boolean backgroundDirty = true;
    public boolean canInput = true;
    /**
     * Index into roundPayouts for the next offer. computeOffer reads it and then increments it, so
     * the first call after construction uses roundPayouts[1] and each later call uses the next
     * entry.
     */
    private int offerIndex = 1;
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
    /**
     * Selection for the game-type screen and drawOptionButtons; the choice screen uses
     * rightSelected instead.
     */
    private boolean leftSelected = true;
    public static boolean rightSelected;
    /**
     * Toggled between 0 and 1 by the two blink-phase tickers.
     */
    public static int blinkPhase;
    /**
     * Bit set of the host animations that are running; drawHost plays one layer per set bit. It is
     * also compared as a whole value: for example, 64 makes state 3 open a random message on its
     * next frame, and 1 makes state 4 show its outcome dialog.
     */
    private static int animFlags;
    /**
     * Index into the running animation's frame and delay tables; blink, idle, celebration, intro
     * and outro all share it, along with animTimer. States 4 and 7 redraw while it is 0, and state
     * 5 sets it to the last introFrames index after drawing.
     */
    private static int hostFrame;
    private static int mouthFrame;
    /**
     * Calls since the current frame was shown; toggleBlinkPhaseByTimer counts with it as well.
     */
    private static int animTimer;
    /**
     * System time in milliseconds at which animateTalking last started a random blink.
     */
    private static long lastBlinkTime;
    private int idleTicks = 0;
    public boolean beatOwnCase = false;
    public boolean hasLost = false;
    public static int animCounter;
    public int shownCellIndex;
    /**
     * Holds the frames left before drawBox advances revealStep again. It is reloaded from
     * symbolHoldTicks, stepHoldTicks or finalHoldTicks, depending on which step revealStep has just reached.
     */
    public static int countdownTicks;
    /**
     * Used as a vertical offset for the reveal box sprites and its text clip strip; clearLevelState
     * restores it to 12.
     */
    public int revealBoxOffsetY = 12;
    /**
     * Left edge of the centred price text: 125 minus half the string width.
     */
    public static int priceTextX;
    public static int clipBottom;
    /**
     * Twenty packed colors; the values are negative because their highest bit is set.
     */
    public static final int[] colorPalette;
    /**
     * Host x position during the slide-in; from -85, steps of 10 pass the stop
     * value 30, where runIntro clamps it.
     */
    public int hostSlideX = -85;
    public boolean drawBackground = true;
    /**
     * Result-screen stage; clearLevelState resets it to 0, and no method advances it.
     */
    private int fadeStep = 0;
    public Graphics cachedGraphics = null;
    public boolean loaded = false;
    public boolean graphicsPending = false;
    /**
     * Grows by 26 per drawBox step until it reaches 78 (0, 26, 52, 78).
     */
    public static int animPhase;
    public static int revealBoxOffsetX;
    public int animFrame = 0;
    /**
     * clipX, clipY, clipWidth and clipHeight frame the dialog box, which showDialog computes and
     * centres horizontally on x 120. advanceTextPage resizes it so the bottom edge is at 71: three
     * lines give a height of 3*17+9 = 60 and a top of 75-60-1-3 = 11.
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
    private int lastHintPick = 0;
    private int lastStatusPick = 0;
    /**
     * State of runIntro: 0 loads, 1 slides the banner, 2 slides the background, 3 and 4 each wait
     * one frame, and 5 has no case, so it only redraws.
     */
    private int introStep = 0;
    /**
     * Banner y position. When the banner is shown it starts at -100 and rises by 20 per frame up
     * to 162.
     */
    private int bannerY;
    private static Sprite introBannerSprite;
    public boolean isBannerVisible = false;
    private static int titleLineCount;
    private static String[] titleLines;
    private static int titleX;
    private static int titleCenterY;
    private static int titleWidth;
    private static int delayTicks;
    public static int bonusMultiplier;
    /**
     * Lines shown by drawAboutScreen, 11 at a time from aboutTopLine; a line equal to "^" takes up a
     * row but draws nothing, and entry 1 has appVersion appended.
     */
    private static String[] aboutLines;
    public Sprite menuSprite = null;
    private Sprite lockSprite = null;
    private static int barOutlineColor;
    private static int barFillColor;
    private static int loadPercent;
    /**
     * Message indices for the two settings rows; entry 0 labels row 9 and entry 1 row 10, the
     * selectedItem values of those rows.
     */
    public static final int[] settingsLabelIds;
    public static final int[] modeLabelIds;
    public static final int[] choiceLabelIds;
    private static int wipeCenterX;
    private static int wipeCenterY;
    private static int clipHalfW;
    private static int clipHalfH;
    private static final int[] grayPalette;
    private static int menuGlowIndex;
    /**
     * Horizontal offset of the selection brackets, moved by advanceBracketOffset through 0, 2, 4, 2, 0 in
     * steps of 2.
     */
    public static int bracketOffset;
    public static boolean bracketDirection;
    private static boolean gameOver;
    private static int flashCounter;
    public boolean cheatKeysEnabled;
    public int[] cheatSequence;
    public int cheatPos;
    public boolean forceWin;
    public boolean forceLose;
    public boolean forceNoOffer;
    public boolean forceSpecialPrize;
    public boolean forceFinalReveal;
    public int chosenItem;
    public int previousItem;
    public static final int[] menuIdsWithPortal;
    public static final int[] menuIdsWithoutPortal;
    public boolean blink;
    public int[] activeMenuIds;
    /**
     * Index of the first aboutLines entry drawn by drawAboutScreen; changes by 11 per page.
     */
    public static int aboutTopLine;
    public boolean canScrollUp;
    public boolean canScrollDown;
    /**
     * Message index of the current help page, from 184 to 193 or 214 to 219.
     */
    private static int helpMessageId;
    /**
     * Cached wrapped lines of the current help page; setting it to null makes drawPageView wrap the
     * text again.
     */
    public String[] helpLines;
    /**
     * Index of the first wrapped line drawn by drawWrappedText. updateQuizIntroScreen uses this as
     * a line offset into wrappedLines, kept between 0 and wrappedLines.length - 16, and zeroes it
     * when the screen is left.
     */
    public int textScrollLine;
    public int statsView;
    /**
     * Rolling list of recorded amounts with the oldest first, plotted by drawGraphScreen; -1 marks
     * an unused slot. saveScores and loadScores always handle exactly 20 entries, so the array must
     * hold at least 20; it has twenty slots, the same count as bonusLadder, levelThresholds and
     * boardCells.
     */
    public static int[] scoreHistory;
    public int choiceIndex;
    public boolean isSavedNameChoice;
    public boolean isNameFull;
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
    public int glyphRowLength;
    /**
     * Index of the next glyph to show in the current row; it wraps to 0 when it reaches
     * glyphRowLength. formatScore also reads it as a threshold: amounts below it are shown in
     * cents.
     */
    public int glyphIndex;
    /**
     * Count of characters committed to the name; more than 8 blocks further entry.
     */
    public int nameLength;
    /**
     * Last digit key pressed, or -1 when no character is pending.
     */
    public int pendingKey;
    private RecordStore recordStore;
    /**
     * Prize amount in cents recorded when the player takes the prize, or computed by startRound
     * from the round's outcome flags or from the chosen case value; compared with levelThresholds
     * in dollars.
     */
    private int bet;
    /**
     * Chooses the branch in finishRound (decideOffer when true, beginNextStep when false), the DEAL
     * or NO DEAL banner text, and which bet formula startRound uses.
     */
    private boolean dealAccepted;
    private boolean nameEntered;
    /**
     * Twenty board values, one per cell of a 4x5 grid, indexed by cell number minus 1 with five
     * cells per row; 0 marks an empty cell, and a nonzero entry marks a filled cell and is shown
     * as a dollar amount.
     */
    private int[] boardCells;
    /**
     * highestNoDeal and lowestNoDeal hold the highest and lowest results without a deal; highestDeal and lowestDeal
     * hold them for results with dealAccepted.
     */
    private int highestNoDeal;
    private int lowestNoDeal;
    private int highestDeal;
    private int lowestDeal;
    /**
     * Name as last saved or loaded. It is stored in a 9-byte slot of the record.
     */
    private String savedName;
    private static int savedNameLength;
    /**
     * Running total in whole units. It is saved as a decimal string whose length
     * varies.
     */
    public static long totalWinnings;
    /**
     * Remainder below one whole unit, kept between 0 and 99 by recordGameResult.
     */
    public static int fraction;
    public Sprite portalSprite;
    /**
     * One row per cell index minus 1: the row length is the question count, and each entry, 1, 2
     * or 3, names the pool its question is drawn from.
     */
    public static final int[][] bonusLadder;
    public static final int[] levelThresholds;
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
    public static final int[] pool1History;
    public static final int[] pool2History;
    public static final int[] pool3History;
    public int pool1Count;
    public int pool2Count;
    public int pool3Count;
    /**
     * Highest unlocked grid row, 0 to 3; only cells numbered up to (fullRowCount + 1) * 5 can be
     * entered, so 1 allows cells 1 to 10.
     */
    public static int fullRowCount;
    public static int gridRow;
    public static int gridCol;
    /**
     * 1-based cell number set from the cursor when a cell is entered; the loader and row-count
     * screen read bonusLadder[cellIndex - 1].
     */
    public static int cellIndex;
    public Sprite activeSprite;
    public boolean hasBackButton;
    public boolean clearedFlag;
    public boolean isQuestionBand;
    public int animTick;
    private int cursorAnimFrame;
    private int bestCount;
    public boolean showDebugOverlay;
    public boolean bonusUnlocked;
    /**
     * Each sequence is matched key by key on the grid, with answerCheatPos and unlockCheatPos holding the progress
     * through answerCheatKeys and unlockCheatKeys.
     */
    public int[] answerCheatKeys;
    public int[] unlockCheatKeys;
    public int answerCheatPos;
    public int unlockCheatPos;
    /**
     * questionIndex is the index of the current question within the question arrays below.
     */
    public int questionIndex;
    public int questionTotal;
    public int correctCount;
    public int answerMarkFrame;
    public String[][] questionText;
    public String[][] answerText;
    public int[] questionIds;
    public int[] answerIds;
    public int[] correctAnswers;
    /**
     * Selected answer row, always 1 to 3 after moveAnswer; compared directly with correctAnswers.
     */
    public int selectedAnswer;
    public int[] questionKeys;
    public boolean isActiveScreen;
    public boolean answeredCorrectly;
    public Image backgroundImage;
    public boolean isBandOpening;
    public int bandCenterY;
    public int bandHalfHeight;
    public int spinFrame;
    public boolean isQuizPassed;
    /**
     * First visible line of the wrapped question text; capped so that five lines still fit below
     * it.
     */
    public int questionTopLine;
    public static final int[] correctColors;
    public static final int[] wrongColors;
    private static int[] answerColors;
    private static int missCount;
    public String titleText;
    public String subtitleText;
    public static int dataCount;
    public static int[] dataOffsets;
    public static byte[][] dataEntries;
    public static InputStream dataStream;
    public static String[] messages;
    public static String[] quizStrings;
    public static final int[] trackFormats;
    private Player musicPlayer;
    /**
     * Id of the last track started through startPlayer or playTrack, -1 after stopPlayer. The
     * checks against it keep the same track from being restarted every frame: drawBox sends each
     * tier change to playTrack only once, and drawPlayScreen restarts track 0 whenever this is not
     * 0.
     */
    public int currentTrack;
    /**
     * Reference time for the wall-clock timed screens 0, 2 and 5 in updateState.
     */
    public static long startMillis;
    /** Number of frames during which key presses are ignored. */
    private static int inputCooldown;
    public static boolean backPressed;
    private static boolean inputReady;
    /**
     * Current top-level screen. renderScreen, processPendingAction and updateState all switch on
     * it, and setScreen is the usual way to change it.
     */
    public static int screenId;
    /**
     * Sub screen of screen 10, selecting the branch in drawSubScreen, updateSubTick and
     * handleSubAction. renderTable hides the cursor and selector when it is 19, 9, 10 or 51.
     */
    public static int phase;
    /**
     * setScreen writes the screen being left here, but only when the screen actually changes.
     */
    public static int previousScreenId;
    public static boolean soundEnabled;
    /**
     * The current dialog text split into lines. dialogTopLine is the index of the first line on the
     * visible page and dialogLineCount is the page size. Screens rebuild it only while it is null,
     * so any change of text must null it first.
     */
    public static String[] wrappedLines;
    public static String splashPrompt;
    /**
     * Frame counter shared by drawBox timing and the dialog, and also a blink timer on the splash
     * and the stage number in the loader; showDialog and clearLevelState set it to 0.
     */
    public static int frameCounter;
    /**
     * Selected row or page, shared by screens: a message index from 15 to 19 in the pause menu, 0
     * or 1 in the mode menu, 9 or 10 in settings, 0 to 15 as the help page. On leaving a level it
     * is set from chosenItem.
     */
    public int selectedItem;
    /**
     * Number of wrapped lines shown at once, counted from the line index in dialogTopLine.
     */
    public static int dialogLineCount;
    /**
     * Index of the first wrapped line drawn, so it acts as the dialog scroll position.
     */
    public static int dialogTopLine;
    public static Sprite font;
    public static final String appVersion;
    private boolean portalEnabled;
    private boolean hasPlayedMusic;
    private boolean completed;
    private Sprite boardBackdropSprite;
    private Sprite logoSprite;
    private Image logoImage;
    private Sprite titleFont;
    private Sprite keyboardSprites;
    private Sprite bigFont;
    private Sprite caseSprite;
    private Sprite numberFont;
    private Sprite amountSprite;
    private Sprite hostSprite;
    private Sprite backgroundSprite;
    private Sprite cursorSprite;
    private Sprite panelBackdropSprite;
    private Sprite frameSprite;
    private Sprite buttonSprite;
    private static Sprite bannerSprite;
    private Sprite backdropSprite;
    private static Sprite cellSprite;
    private static Sprite revealBoxSprite;
    private static Sprite introAnimSprite;
    public static Sprite cardSprite;
    public static Sprite cardFrontSprite;
    public static Sprite cardBackSprite;
    /**
     * Board stage: 1 and 2 are the intro stages in which case labels are drawn, navigation keys
     * need a value above 1, and 3 marks the finished board that leads into the card phase. It is
     * set to 2 or 1 together with the switch to sub screens 3 and 2.
     */
    private int boardStage;
    private static boolean isScorePanelSliding;
    private static boolean isPulsing;
    private static boolean isRevealBoxShown;
    private static boolean hasCleared;
    private static int pulseStep;
    /**
     * Holds -1 while no cell has been chosen as the player's own, and then no symbol is drawn by
     * drawSymbol; openSelectedCell then stores that cell's value index here, and computeOffer adds
     * its value as a separate term. It is compared with index 25 and with bonusCells[0].
     */
    private static int ownCaseValueIndex;
    /**
     * One-based; symbol 1 is drawn with frame 28.
     */
    private static int activeCell;
    /**
     * Round index into bonusDelays; openSelectedCell advances it whenever firstDelay runs out, and
     * paintAlphabet shows it as the round number.
     */
    private static int roundNumber;
    private static final int[] bonusDelays;
    /**
     * Cells still to open in the current round; shown on the score panel and refilled from
     * bonusDelays when it drops below 1.
     */
    private static int firstDelay;
    private static String headerText;
    private static String footerText;
    private int cursorShiftX;
    private int footerWidth;
    /**
     * Indexed by cell number minus one; true once that cell is opened, which hides it on the board
     * and makes cursor movement skip it. It is the first of five arrays with 26 slots each, one
     * per case (with caseOpen, caseValueIndices, cellX and cellY), matching the lengths of
     * basePrices, amountMessageIds and caseFlags.
     */
    public static final boolean[] letterRevealed;
    /**
     * One flag per case, 26 in all, indexed by value index, not by cell; true once that value is
     * out of play, so computeOffer leaves it out of the total. drawCard paints an open case as a
     * flat rectangle instead of the case frame, and the hint and status pickers check indices 21
     * to 25.
     */
    public static final boolean[] caseOpen;
    /**
     * Random permutation of 0..25, filled by fillIndices(). Maps a cell index to a value index,
     * which in turn indexes basePrices, caseFlags and caseOpen.
     */
    public static final int[] caseValueIndices;
    public static final int[] cellX;
    public static final int[] cellY;
    public static final int[] rowOffsets;
    /**
     * One array per row holding 1-based cell numbers, so every lookup subtracts one before
     * indexing the per-cell arrays.
     */
    public static final int[][] bonusRanges;
    /**
     * Percentages applied to the averaged total in computeOffer, one entry per offer.
     */
    public static final int[] roundPayouts;
    public static final int[] basePrices;
    /**
     * Entry 0 picks the row that drawTopCards clips to. updateRound compares it with lastCaseId to
     * choose a special ending.
     */
    public static final int[] bonusCells;
    /**
     * Entry 0, times 100, replaces balance whenever isSpecialPrize is set by updateRound.
     */
    public static final int[] bonusValues;
    public static int[] bonusMessageIds;
    public static int[] amountMessageIds;
    /**
     * A value of -1 means the basePrices entry is used as it stands; any other value makes
     * computeOffer, and startRound for basePrices[ownCaseValueIndex], multiply that price by 100.
     */
    public static int[] caseFlags;
    public static final int bonusRangeCount;
    public static int maxGroupLength;
    /**
     * Starting distance bound for moveRow's nearest-cell search; only cells closer than this can
     * be picked.
     */
    private static int gridWidth;
    /**
     * Row of the board cursor; boardCol below is its column within that row of bonusRanges.
     */
    private static int boardRow;
    private static int boardCol;
    /**
     * Cursor position captured before a key is handled: moveRow measures horizontal distance from
     * it, and moveColumn stops when the cursor comes back to it.
     */
    private static int savedRow;
    private static int savedCol;
    /**
     * Raised by 5 per updateRound call while below 97, so from 0 it takes 20 calls to reach 100 and
     * stop.
     */
    public static int clockTicks;
    /**
     * Counted up once every fourth updateRound call. Above 5 it starts the clock. checkTransition
     * sets it straight to 6 to skip the wait. drawHighlight uses it the same way: values 0 to 5
     * flash the highlight, and 6 ends the flashing and settles the result.
     */
    private static int blinkStep;
    private static int lastCaseId;
    private static int revealPhase;
    private static int revealLength;
    /**
     * 1 draws the alphabet of cases and 2 the card phase; paintAlphabet switches it to 2 once
     * boardStage reaches 3.
     */
    private static byte casesView;
    private static byte gameState;
    public static int remarkIndex;
    /**
     * Holds the round's prize in cents: continueRound fills it from computeOffer or from
     * bonusValues[0] * 100. Every threshold test divides it by 100 first.
     */
    public static int balance;
    /**
     * Highest offer so far, in cents; computeOffer records it before the 100 floor, so it can hold
     * values under 100.
     */
    public static int highestOffer;
    public int revealedDigits;
    /**
     * Step of the reveal box animation. Value 7 overlays a symbol, 10 first shows the price and
     * tier, values above 10 keep it shown, and 11 or more lets checkLevelEnd finish the level.
     */
    private int revealStep;
    public static final int marginTop;
    /**
     * Together with maxBonusBalance, gives the inclusive range for balance / 100 in which
     * updateRound may swap in the bonus value.
     */
    public static final int minBonusBalance;
    public static final int maxBonusBalance;
    /**
     * When set, states 7 and 8 show messages[210] instead of the formatted balance digits.
     */
    public static boolean isSpecialPrize;
    public static boolean specialPrizeTaken;
    /**
     * isChanceBonus, isSuperCaseBonus and isDoubleBonus are the outcome flags set by decideOffer. Every
     * reader tests them in that order, so the first one set wins.
     */
    public static boolean isChanceBonus;
    public static final int[] bonusTable;
    public static final int baseWidth;
    /**
     * Row of the grid-menu cursor, from 0 to maxLevel-1; tableCol below is its column, from 0 to
     * 3, so the selected grid index is tableRow*4 + tableCol.
     */
    public static int tableRow;
    public static int tableCol;
    public static int bonusPrizeIndex;
    public static boolean isSuperCaseBonus;
    /**
     * Step of the bet entry: 0 while typing digits, 1 while choosing between two options, and 2
     * once the round has started.
     */
    public static int betEntryStep;
    public static boolean isDoubleBonus;
    /**
     * Six digits, with index 0 as the units place; isEntryValid weights index i by 10 to the power
     * i.
     */
    public static int[] digitBuffer;
    public static int digitsEntered;
    /**
     * Bet amount in units of balance/100: taken directly from the balance for a special prize,
     * otherwise recomputed from the digits on every isEntryValid call. With doubleWon, it adjusts
     * the bet in startRound for the isDoubleBonus outcome.
     */
    public static int betAmount;
    public static boolean flipAnswer;
    public static boolean doubleWon;
    public static boolean entryDone;
    /**
     * Remembers the digit count at which dialogSprite was last positioned, so playAnimation runs once
     * per new digit and not every frame.
     */
    public static int lastDrawnDigit;
    public static Sprite dialogSprite;
    public static Sprite cachedSprite;
    public static Sprite noDealSprite;
    public static boolean replayMusic;
    public static boolean animating;
    /**
     * Set once cachedSprite stops playing. From then on, state 9 repaints the scene and the dialog
     * frame again.
     */
    public static boolean dealShown;
    public static final int maxLevel;
    public int widestRowKeys;
    public int keyRowCount;
    public int keyGap;
    public int keyWidth;
    public int keyRowPitch;
    public int keyStartX;
    public int keyStartY;
    /**
     * Each row lists 1-based key numbers; keyXPositions and keyYPositions are indexed by key
     * number minus one.
     */
    public static final int[][] bonusGrid;
    private Sprite keyboardBackSprite;
    private Sprite keySprite;
    public boolean firstRun;
    /**
     * Cursor row in bonusGrid, with keyCol as the column inside that row.
     */
    public int keyRow;
    public int keyCol;
    /**
     * Index of the highlighted key, while previousKey keeps the previous one so a change can be
     * detected.
     */
    public int selectedKey;
    public int previousKey;
    /**
     * Two more 26-slot arrays, which the static initializer leaves at zero.
     */
    public static final int[] keyXPositions;
    public static final int[] keyYPositions;
    public boolean isMoving;
    public boolean isSliding;
    public String displayText;
    /**
     * Slide state: 1 header in, 2 prompt up, 3 finished in; 6 prompt down, 5 header out, 4
     * finished out. When 3, states 4 and 7 paint noDealSprite over the slide.
     */
    public int slideStep;
    public int headerY;
    /**
     * Baseline for the reveal digits, which are drawn 5 pixels below it.
     */
    public int promptY;
    public int spinnerTick;
    public Sprite headerSprite;
    public Sprite spinnerSprite;

    static {
        int[] frameOrder = {0, 1, 2, 2, 3, 4};
        int[] frameDurations = {1, 1, 2, 2, 1, 1};
        symbolHoldTicks = 40;
        finalHoldTicks = 80;
        stepHoldTicks = 3;
        previousSubScreen = 0;
        menuReturnSubScreen = previousSubScreen;
        introDialogLine = 0;
        talkCycles = 0;
        dialogRedrawPending = true;
        introDialogStep = 0;
        String[] defaultNames = {"NOVA", "RIKO", "TEMA", "OLIN", "BRES", "MIRA", "ELDA", "ISKA", "TILDA", "ROVA",
                "PELO", "KAIO", "DUVO", "WENA", "LUMA"};
        int[] gradientColors = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
                -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
                -5557469, -5689566, -6149088, -6937315, -6937315};
        int[] fadeColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
                -1367806, -3399168};
        blinkFrame = 0;
        rightSelected = true;
        blinkPhase = 0;
        animFlags = 128;
        hostFrame = 0;
        mouthFrame = 0;
        animTimer = 0;
        lastBlinkTime = 0L;
        animCounter = 0;
        countdownTicks = 0;
        clipBottom = 146;
        colorPalette = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
                -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
                -3543932};
        animPhase = 0;
        revealBoxOffsetX = 4;
        clipX = 0;
        clipY = 0;
        clipWidth = 0;
        clipHeight = 0;
        titleLineCount = 0;
        titleCenterY = 135;
        titleWidth = 0;
        delayTicks = 0;
        String[] charWidths = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
                "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
                "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        barOutlineColor = -1;
        barFillColor = -30929;
        loadPercent = 0;
        settingsLabelIds = new int[]{9, 10};
        modeLabelIds = new int[]{13, 14};
        choiceLabelIds = new int[]{41, 42};
        int[] menuOrder = {0, 1, 2, 3};
        // Matches the x of 240 where drawSoftkeys places the right soft key frame, and the end of
        // its 164 plus 76 label slot.
        wipeCenterX = 240;
        wipeCenterY = 249;
        clipHalfW = 0;
        clipHalfH = 0;
        grayPalette = new int[]{-4027866, -2515402, -676045};
        menuGlowIndex = 0;
        bracketOffset = 0;
        bracketDirection = false;
        gameOver = false;
        flashCounter = 0;
        menuIdsWithPortal = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        menuIdsWithoutPortal = new int[]{1, 2, 4, 5, 6, 7, 8};
        aboutTopLine = 0;
        helpMessageId = 184;
        scoreHistory = new int[20];
        playerName = "";
        // Indexed by keypad digit: 0 gives a space, 1 an underscore, and 2 to 9 the letters of a
        // phone keypad, with four letters on 7 and 9 and three on the others.
        glyphTable = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        savedNameLength = 0;
        totalWinnings = 0L;
        fraction = 0;
        // Twenty patterns of two to four numbers each. Every pattern is non-increasing, for
        // example {3, 2, 2, 1}, and their sums range from 2 for the first to 11 for the last.
        bonusLadder = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        // Twenty targets stepping by 5000, so entry i is 5000 * (i + 1): index 0 is 5000 and index
        // 19 is 100000.
        levelThresholds = new int[]{5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 65000, 70000,
                75000, 80000, 85000, 90000, 95000, 100000};
        emptyColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        filledColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        itemX = new int[]{5, 5, 5, 5};
        itemY = new int[]{162, 197, 232, 232};
        highlightX = new int[]{5, 5, 5, 5};
        int[] menuTextX = {10, 10, 10, 10};
        int[] menuTextY = {167, 202, 237, 237};
        // Two items are counted. The four-entry menu position tables give rows at y 162, 197 and
        // 232, and their last two entries are identical.
        dialogMode = 2;
        // Three parallel particle arrays of 40 slots each, shared by all instances because they
        // are static.
        pool1History = new int[40];
        pool2History = new int[40];
        pool3History = new int[40];
        fullRowCount = 0;
        gridRow = 0;
        gridCol = 0;
        cellIndex = 0;
        correctColors = new int[]{-13409237, -12855263};
        wrongColors = new int[]{-65536, -6153959};
        answerColors = new int[2];
        missCount = 0;
        // One entry per sound index, 17 in all; only indices 9 and 11 to 16 are set to 1.
        trackFormats = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1};
        startMillis = 0L;
        backPressed = false;
        inputReady = true;
        screenId = 0;
        phase = 0;
        previousScreenId = screenId;
        soundEnabled = false;
        splashPrompt = null;
        frameCounter = 0;
        new Random();
        dialogLineCount = 2;
        dialogTopLine = 0;
        font = null;
        // Read from the application descriptor through MIDlet.getAppProperty, so the static
        // instance field it reads must already hold the running MIDlet when this class is first
        // used. Otherwise the call throws and the class fails to initialize. The result is null if
        // the descriptor has no MIDlet-Version attribute.
        appVersion = ((MIDlet) GloftDOND.instance).getAppProperty("MIDlet-Version");
        bannerSprite = null;
        cellSprite = null;
        revealBoxSprite = null;
        introAnimSprite = null;
        isScorePanelSliding = false;
        isPulsing = false;
        isRevealBoxShown = false;
        hasCleared = false;
        pulseStep = 0;
        ownCaseValueIndex = -1;
        activeCell = -1;
        roundNumber = 1;
        // Ten per-round counts summing to 25, one fewer than the 26 case slots; firstDelay
        // starts at the first entry, 6.
        bonusDelays = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
        firstDelay = bonusDelays[0];
        headerText = null;
        footerText = null;
        letterRevealed = new boolean[26];
        caseOpen = new boolean[26];
        caseValueIndices = new int[26];
        cellX = new int[26];
        cellY = new int[26];
        // Six entries, one per row of bonusRanges: 1 and 0 alternate for the first four, then 1
        // appears twice.
        rowOffsets = new int[]{1, 0, 1, 0, 1, 1};
        // Six rows of one-based case numbers, listed from 23 to 26 first down to 1 to 4 last. Rows
        // hold four or five numbers and together cover 1 to 26 exactly once, unlike the zero-based
        // slots of the 26-entry case arrays.
        bonusRanges = new int[][]{{23, 24, 25, 26}, {18, 19, 20, 21, 22}, {14, 15, 16, 17}, {9, 10, 11, 12, 13}, {5, 6, 7, 8},
                {1, 2, 3, 4}};
        // Ten percentages, one per entry of bonusDelays, rising from 25 to 100 and staying at
        // 100 for the last two.
        roundPayouts = new int[]{25, 30, 40, 50, 60, 70, 80, 90, 100, 100};
        // Twenty-six amounts, one per case slot; index 21 holds 0 and is the index named in
        // bonusCells.
        basePrices = new int[]{50, 1, 2, 5, 10, 20, 50, 100, 150, 200, 250, 500, 750, 1000, 2000, 3000, 4000, 5000, 10000,
                15000, 20000, 0, 50000, 75000, 100000, 200000};
        // These tables pair by position: index 21 in the first is linked to 35000 in the second.
        // amountMessageIds repeats the value of bonusMessageIds at that same slot 21 and holds -1
        // everywhere else.
        bonusCells = new int[]{21};
        bonusValues = new int[]{35000};
        bonusMessageIds = new int[]{210};
        amountMessageIds = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 210, -1, -1,
                -1, -1};
        // Only slot 0 is -1; the other 25 flags are 0.
        caseFlags = new int[]{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Derived from bonusRanges, so it is 6 and follows any change to that row table.
        bonusRangeCount = bonusRanges.length;
        maxGroupLength = 0;
        gridWidth = 0;
        boardRow = 0;
        boardCol = 0;
        // Copies the origin, so target and origin both start at 0.
        savedRow = boardRow;
        savedCol = boardCol;
        clockTicks = 0;
        blinkStep = 0;
        lastCaseId = 0;
        revealPhase = 0;
        revealLength = 0;
        casesView = 1;
        gameState = 1;
        remarkIndex = -1;
        balance = 0;
        highestOffer = 0;
        // Derived from bonusValues[0] = 35000 with integer math: minBonusBalance = 35000 * 90 / 100
        // = 31500 and maxBonusBalance = 35000 * 110 / 100 = 38500. The multiply comes first, so
        // nothing is truncated before the divide, and 3850000 still fits an int.
        marginTop = bonusValues[0];
        minBonusBalance = marginTop * 90 / 100;
        maxBonusBalance = marginTop * 110 / 100;
        isSpecialPrize = false;
        specialPrizeTaken = false;
        isChanceBonus = false;
        // Eight prizes in ascending order, with 50 listed twice; baseWidth follows the
        // array length.
        bonusTable = new int[]{50, 50, 500, 5000, 10000, 20000, 30000, 50000};
        baseWidth = bonusTable.length;
        tableRow = 0;
        tableCol = 0;
        bonusPrizeIndex = 0;
        isSuperCaseBonus = false;
        betEntryStep = 0;
        isDoubleBonus = false;
        digitBuffer = new int[6];
        digitsEntered = 0;
        betAmount = 0;
        flipAnswer = false;
        doubleWon = false;
        entryDone = false;
        replayMusic = false;
        animating = false;
        dealShown = false;
        // Integer division gives 8 / 4 = 2; with a length not divisible by 4 the remainder is
        // dropped, so ten prizes would also give 2.
        maxLevel = baseWidth / 4;
        // Five rows of one-based case numbers sized 6, 5, 6, 5 and 4. They again cover 1 to 26
        // exactly once, highest numbers first.
        bonusGrid = new int[][]{{21, 22, 23, 24, 25, 26}, {16, 17, 18, 19, 20}, {10, 11, 12, 13, 14, 15}, {5, 6, 7, 8, 9},
                {1, 2, 3, 4}};
        keyXPositions = new int[26];
        keyYPositions = new int[26];
    }

    /**
     * Resets every per-instance field first. Then it requests full-screen mode, resets the shared
     * screenId, stamps the start time in startMillis and finally starts the thread that runs on
     * this object.
     */
    public GameCanvas() {
        cheatKeysEnabled = false;
        // The key codes 1, 3, 1, with cheatPos at the first slot.
        cheatSequence = new int[]{KEY_NUM1, KEY_NUM3, KEY_NUM1};
        cheatPos = 0;
        forceWin = false;
        forceLose = false;
        forceNoOffer = false;
        forceSpecialPrize = false;
        forceFinalReveal = false;
        chosenItem = 0;
        previousItem = 0;
        blink = true;
        canScrollUp = false;
        canScrollDown = true;
        textScrollLine = 0;
        statsView = 0;
        choiceIndex = 0;
        isSavedNameChoice = false;
        isNameFull = false;
        currentChar = ' ';
        glyphRowLength = 0;
        glyphIndex = 0;
        nameLength = 0;
        pendingKey = -1;
        recordStore = null;
        bet = 0;
        dealAccepted = false;
        nameEntered = false;
        boardCells = new int[20];
        highestNoDeal = 0;
        lowestNoDeal = 0;
        highestDeal = 0;
        lowestDeal = 0;
        savedName = "XXX";
        portalSprite = null;
        initialized = false;
        menuLabels = new String[1];
        pool1Count = 0;
        pool2Count = 0;
        pool3Count = 0;
        activeSprite = null;
        hasBackButton = false;
        clearedFlag = false;
        isQuestionBand = false;
        animTick = 0;
        cursorAnimFrame = 0;
        bestCount = 0;
        showDebugOverlay = false;
        bonusUnlocked = false;
        // Two six-key sequences that chain: each unlockCheatKeys[i] equals answerCheatKeys[i + 1],
        // for example unlockCheatKeys[1] = 10 = answerCheatKeys[2].
        answerCheatKeys = new int[]{2, 2, 10, 8, 4, 12};
        unlockCheatKeys = new int[]{2, 10, 8, 4, 12, 4};
        answerCheatPos = 0;
        unlockCheatPos = 0;
        questionIndex = 0;
        questionTotal = 0;
        correctCount = 0;
        answerMarkFrame = 12;
        selectedAnswer = 1;
        isActiveScreen = true;
        answeredCorrectly = false;
        backgroundImage = null;
        isBandOpening = false;
        bandCenterY = 150;
        bandHalfHeight = 0;
        spinFrame = 0;
        isQuizPassed = false;
        questionTopLine = 0;
        titleText = null;
        subtitleText = null;
        musicPlayer = null;
        currentTrack = -1;
        selectedItem = 0;
        portalEnabled = true;
        hasPlayedMusic = false;
        completed = false;
        boardBackdropSprite = null;
        logoSprite = null;
        logoImage = null;
        titleFont = null;
        keyboardSprites = null;
        bigFont = null;
        caseSprite = null;
        numberFont = null;
        amountSprite = null;
        hostSprite = null;
        backgroundSprite = null;
        cursorSprite = null;
        panelBackdropSprite = null;
        frameSprite = null;
        buttonSprite = null;
        backdropSprite = null;
        boardStage = 1;
        cursorShiftX = 0;
        footerWidth = 0;
        revealedDigits = 0;
        revealStep = 0;
        // A 6 by 5 grid of 37-pixel cells with 2-pixel gaps spans 6 * 37 + 5 * 2 = 232 pixels
        // across, inside the 240-pixel screen width. It spans 5 * 37 + 4 * 2 = 193 pixels down from
        // keyStartY 50.
        widestRowKeys = 6;
        keyRowCount = 5;
        keyGap = 0;
        keyWidth = 37;
        keyRowPitch = 37;
        keyStartX = 2;
        keyStartY = 50;
        // Asks MIDP for the whole display, hiding the normal title and command area, before the
        // drawing thread is started.
        setFullScreenMode(true);
        screenId = 0;
        // startMillis is static, so creating another canvas restarts this shared clock, just as it
        // resets the shared screenId above.
        startMillis = System.currentTimeMillis();
        // Started as the very last step because Thread.start makes every field written above
        // visible to the new thread. A field set after this call could be read by the thread
        // before it is written.
        new Thread(this).start();
    }

    // Whether the point (px, py) lies inside the rectangle, edges included
    public static final boolean pointInRect(int px, int py, int x, int y, int width, int height) {
        // Both ends count: with x = 0 and width = 10, px from 0 to 10 inclusive passes, which is
        // eleven columns. A negative width or height makes the test fail for every point.
        if (px >= x && px <= x + width && py >= y && py <= y + height) {
            return true;
        }
        return false;
    }

    // Whether any corner of either rectangle lies inside the other one
    public static final boolean rectsIntersect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        // Tests the four corners of the first rectangle against the second, then the four corners
        // of the second against the first, stopping at the first hit. For example, (0,0,10,10) and
        // (5,5,10,10) meet because corner (10,10) lies in the second. (0,0,10,10) and (10,0,5,5)
        // also meet, since edges are inclusive, while (0,0,4,4) and (10,10,2,2) return false.
        if (!pointInRect(x1, y1, x2, y2, width2, height2) && !pointInRect(x1 + width1, y1, x2, y2, width2, height2)
                && !pointInRect(x1, y1 + height1, x2, y2, width2, height2)
                && !pointInRect(x1 + width1, y1 + height1, x2, y2, width2, height2)
                && !pointInRect(x2, y2, x1, y1, width1, height1)
                && !pointInRect(x2 + width2, y2, x1, y1, width1, height1)
                && !pointInRect(x2, y2 + height2, x1, y1, width1, height1)
                && !pointInRect(x2 + width2, y2 + height2, x1, y1, width1, height1)) {
            return false;
        }
        return true;
    }

    // Draws the soft key labels; index 40 means no label on that side
    public static final void drawSoftkeys(Graphics graphics, int leftLabel, int rightLabel) {
        // Subtraction binds tighter than the shift, so this is (76 - width) >> 1, which centers
        // the label in a 76-pixel slot: a 40-pixel label starts at 18, and one wider than 76 gets
        // a negative x. leftLabel is looked up here before the 40 test, so strings needs an entry
        // at 40 too, and font must already be set.
        int leftX = 76 - font.stringWidth(messages[leftLabel]) >> 1;
        // The sprite is static, so it is loaded once on the first call and reused by every later
        // call; the pack is opened only around that single load.
        if (bannerSprite == null) {
            loadDataTable("/bo");
            bannerSprite = createDefaultFont(0, 0, null);
            clearDataTable();
        }
        // Label 40 skips both the left frame and its text.
        if (leftLabel != 40) {
            bannerSprite.paintFrame(graphics, 3, 0, 300, 0, 0, 0);
            font.drawString(graphics, messages[leftLabel], leftX, 285);
        }
        if (rightLabel != 40) {
            // Same centering, shifted by 164, so the right slot runs from 164 to 240: a 40-pixel
            // label starts at 164 + 18 = 182.
            int rightX = 164 + (76 - font.stringWidth(messages[rightLabel]) >> 1);
            bannerSprite.paintFrame(graphics, 4, 240, 300, 0, 0, 0);
            font.drawString(graphics, messages[rightLabel], rightX, 285);
        }
    }

    /**
     * Draws thick slanted edges as groups of one-pixel lines, thickness lines per enabled side,
     * and draws nothing when thickness is zero or negative.
     */
    public final void drawSlantedLines(Graphics graphics, int x1, int y1, int x2, int y2, int offset, boolean drawLeft,
            boolean drawRight, int thickness) {
        if (drawLeft) {
            // Line k runs from (x1 - k, y1 - k) to (x2 - k, y2 + k), so each extra line moves one
            // pixel left and reaches one pixel further at both ends. With thickness 3, x1 = 50, y1
            // = 10, x2 = 60 and y2 = 40, the lines start at (50,10), (49,9) and (48,8) and end at
            // (60,40), (59,41) and (58,42).
            for (int line = 0; line < thickness; line++) {
                graphics.drawLine(x1 - line, y1 - line, x2 - line, y2 + line);
            }
        }
        if (drawRight) {
            int startX;
            // Both ends of the right group share x1 - offset, so its lines are vertical. Line k
            // sits at x1 - offset + k and runs from y1 - k to y2 + k, so the group grows rightward
            // where the left group grows leftward.
            int endX = startX = x1 - offset;
            for (int line = 0; line < thickness; line++) {
                graphics.drawLine(startX + line, y1 - line, endX + line, y2 + line);
            }
        }
    }

    /*
     * Runs the game's frame loop and screen flow on a MIDP Canvas. A thread in run() repaints about
     * every 50 ms, and each paint() first hands any translated key action to the handler for the
     * current screen (screenId), then advances timed screens, then draws when needsRedraw is set.
     * keyPressed and handleKey only translate key codes into the static keyAction or pendingIndex, so
     * input is consumed on the paint pass rather than in the event callback. Screen 10 has its own
     * sub-screen dispatch keyed by phase, and setScreen and setSubScreen reset counters, cooldowns and
     * redraw flags on every change. showNotify and hideNotify pause and resume the loop through
     * isSuspended.
     */







	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	

	


	
	
	
	

	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	

	
	
	
	
	
	
	
	
	
	
	
	

	



	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	/** Returns a pseudo-random value between min (inclusive) and max (exclusive). */
	public static final int randomInRange(int min, int max)
	{
		// The counter changes on every call, so two calls in the same millisecond still produce
		// different products.
		randomCounter++;	
		// Shift binds looser than addition, so this is (time * counter * 12345 + 13) >> 4,
		// truncated to int, made non-negative by abs and reduced modulo the span. For example, min
		// 0 and max 1000 yields 0..999. max must be greater than min, because equal values make
		// the modulo divide by zero.
		return min + Math.abs((int)(System.currentTimeMillis() * randomCounter * 12345L + 13L >> 4)) % (max - min);
	}
	
	/** Resumes the game when the canvas is shown again. */
	public final void showNotify()
	{
		// Only a canvas marked hidden is resumed, so repeated notifications leave the running
		// state alone.
		if (!hidden)
		{
			return;
		}

		// Screen 6 reopens with its second option preselected, since processPendingAction toggles
		// choiceIndex between 0 and 1.
		if (screenId == 6)
		{
			choiceIndex = 1;
		}
		else
		{
			choiceIndex = 0;
		}
		
		backgroundDirty = true;
		hidden = false;
		// Marks the game as running. hideNotify checks this flag before fully suspending.
		isRunning = true;
		// Clearing this lets run() resume repainting.
		isSuspended = false;
		needsRedraw = true;
		keyAction = -1;
		// Keys are ignored for the next 6 loop frames, so a press that brought the canvas back is
		// not acted on.
		setInputCooldown(6);
		
		// Resuming on screen 7 or 8 re-enters state 3 through playTrack.
		if (screenId == 8 || screenId ==7)
		{
			playTrack(3);
		}
	}

	/** Suspends the game when the canvas is hidden. */
	public final void hideNotify()
	{
		graphicsPending = true;
		
		// If the game is not running, or sub phase 5 or 6 is showing, only a redraw is requested
		// and the loop keeps running. In phase 5, outside screens 24 and 25, selectedItem is also set to
		// 15.
		if (!isRunning || (phase == 5 || phase == 6))
		{
			needsRedraw = true;
			backgroundDirty = true;
			
			if (phase == 5 && screenId != 25 && screenId != 24)
			{
				selectedItem = 15;
			}
			
			return;
		}
		
		// Full suspend path: mark the canvas hidden and not running.
		hidden = true;
		isRunning = false;

		// On boot stage 3, inputReady becomes the opposite of backPressed.
		if (currentTrack == 3)
		{
			if (!backPressed)
			{
				inputReady = true;
			}
			else
			{
				inputReady = false;
			}
		}
		
		// Audio stops first, then isSuspended makes run() spin without painting until showNotify
		// clears it.
		stopPlayer();
		isSuspended = true;
		
		// On screen 10, openPauseMenu may move the game to sub screen 5 so it resumes there.
		if (screenId == 10)
		{
			openPauseMenu();
		}
		else if (screenId == 9 && dialogMode > 4)
		{
			// On screen 9 with dialogMode above 4, the screen jumps to 22 unless dialogMode is 8.
			// screenId is written directly here, so setScreen's counter resets do not run.
			selectedItem = 15;
			
			if (dialogMode != 8)
			{
				screenId = 22;
			}
		}
		
		needsRedraw = true;
		setInputCooldown(6);
	}

	/** Runs the game loop at a 50 ms frame limit. */
	public final void run()
	{
		try
		{

			while (!exitRequested)
			{
				// Yielding on every pass gives the event thread time, including while suspended,
				// when the loop only spins.
				Thread.yield();
				
				if (isSuspended)
				{
					continue;
				}
				
				startTime = System.currentTimeMillis();
				
				// The input cooldown is counted in loop frames. At about 50 ms each, a cooldown of
				// 6 is roughly 300 ms.
				if (inputCooldown > 0)
				{
					inputCooldown--;
				}
				
				// serviceRepaints blocks until paint has finished, so exactly one paint completes
				// before the frame's timing wait.
				repaint();
				serviceRepaints();
				
				blinkTimer++;
				long elapsed;
				// Busy-waits until 50 ms have passed since startTime. For example, a 20 ms paint
				// waits about 30 ms more. The elapsed >= 0 test ends the wait if the clock moves
				// backwards.
				do
				{
					elapsed = System.currentTimeMillis() - startTime;
					Thread.yield();
				}
				while (elapsed >= 0 && elapsed < 50);
			}

			/** Exit the application. */
			GloftDOND.screen.setFullScreenMode(false);
			// Clears the display before destroyApp so the canvas is no longer current.
			Display.getDisplay(GloftDOND.instance).setCurrent(null);
			GloftDOND.instance.destroyApp(true);
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}

	/** Processes pending input, updates and redraws the current screen. */
	public final void paint(Graphics graphics)
	{
		// Input is handled before the per-frame update, so a key pressed this frame takes effect
		// in this frame's drawing. pendingIndex is cleared once it is consumed.
		if (keyAction != -1 || pendingIndex != -1)
		{
			processPendingAction();
			pendingIndex = -1;
		}
		
		// Whenever phase is 5, the timed update is skipped, even outside screen 10.
		if (phase != 5)
		{
			updateState();
		}
		
		// Screen 15 is redrawn every frame because its content animates regardless of needsRedraw.
		if (needsRedraw || screenId == 15)
		{
			needsRedraw = false;
            renderScreen(graphics);
		}
		
		// Clears any action no handler consumed, so it is not replayed on the next frame.
		keyAction = -1;
	}

	/** Draws the screen selected by screenId. */
	public final void renderScreen(Graphics graphics)
	{
		switch (screenId)
		{
			case 8:
			    drawMenuItems(graphics, titleFont);
			    break;
			case 18:
				drawGameLoadPhase(graphics);
				break;
			case 22:
				drawPauseMenu(graphics);
				break;
			case 23:
				drawQuitPrompt(graphics);
				break;
			case 24:
				drawHelpMenu(graphics);
				break;
			case 2:
				paintWrappedHelp(graphics);
				break;
			case 3:
				paintOverlay(graphics);
				break;
			case 0:
				paintLogo(graphics);
				break;
			case 4:
				paintBanner(graphics);
				break;
			case 5:
				paintWrappedCredits(graphics);
				break;
			case 6:
				paintMenu(graphics);
				break;
			case 1:
			    drawLoadPhase(graphics);
			    break;
			case 14:
			    drawCompletionScreen(graphics);
			    break;
			case 12:
				// Screen 12 draws one of two layouts depending on statsView.
				if (statsView == 0)
				{
					drawStatsScreen(graphics);
				}
				else
				{
					drawGraphScreen(graphics);
				}
			    break;
			case 19:
				paintNameEntry(graphics);
				break;
			case 9:
				drawScreen(graphics);
				break;
			case 10:
				drawSubScreen(graphics);
				break;
			case 15:
			    try
				{
					// When this result is true, the screen is left for screen 8 further down.
					boolean portalClosed = MenuScreen.update(menuScreenAction);

			        /** Open the pending URL on these actions */
			        if (MenuScreen.state != 0 && (menuScreenAction == 25 || menuScreenAction == 6))
			        {
						/** Launch the default platform web browser if an URL is specified */
						if (MenuScreen.pendingUrl != null)
						{
							if (MenuScreen.pendingUrl != null)
							{
								try
								{
									((MIDlet)GloftDOND.instance).platformRequest(MenuScreen.pendingUrl);						
								}
								catch (Exception ee) {};
							}
							
							// The URL is cleared after the request attempt, so it is requested at
							// most once. Failures of platformRequest are swallowed.
							MenuScreen.pendingUrl = null;
						}
			        }
			        MenuScreen.paint(graphics);
			        
					/** Switch to screen 8 when done */
					if (portalClosed)
					{
						wrappedLines = null;
						setScreen(8);
					}
					
					// menuScreenAction carries the action set by processPendingAction into this paint
					// only.
					menuScreenAction = 0;

				}
				catch (Exception error)
				{}
			    break;
            case 16:
				drawAboutScreen(graphics);
                break;
            case 17:
				paintHelp(graphics);
				break;
			case 21:
				paintIntro(graphics);
				break;
			case 25:
				drawPageView(graphics);
				break;
			case 7:
				drawSplash(graphics);
				break;
			case 26:
				drawDirectionHelp(graphics);
				break;
			case 27:
				drawSettingsMenu(graphics);
				break;
			case 28:
				drawResetProgress(graphics);
				break;
			case 29:
				drawResetConfirmScreen(graphics);
				break;
		}
		
		// Runs after every screen's drawing, whichever screen was drawn.
		resumeMenuMusic();
	}

	/** Switches to another screen and resets its counters. */
	private void setScreen(int screen)
	{
	    
		// These three screens start two frames early at -2, giving two extra frames before their
		// counting reaches 0.
		if (screen == 18 || screen == 21 || screen == 28)
		{
			frameCounter = -2;
		}
	    else
		{
			frameCounter = 0;
	    }
	    
		animTimer = 0;
		int previousScreen = screenId;
		
		if (screenId != screen)
		{
			previousScreenId = screenId;
		}
		
		screenId = screen;
		needsRedraw = true;
		backgroundDirty = true;
		
		// Entering screen 8 resets menu state. If keyboard sprites are loaded, they and related
		// images are dropped so they can be collected.
		if (screen == 8)
		{
			loadPercent = 0;
			clearedFlag = false;
			hasBackButton = false;
			dialogMode = 1;
			
			if (keyboardSprites != null)
			{
				backgroundImage = null;
				activeSprite = null;
				quizStrings = null;
				keyboardSprites = null;
			}
			
			selectedItem = chosenItem;
			bracketOffset = 4;
			bracketDirection = true;
			wipeCenterX = 240;
			wipeCenterY = 252;
			
	        // playTrack(3) runs for every entry to screen 8 except when arriving from splash
	        // screen 7.
	        if(previousScreen != 7)
				playTrack(3);
	    }
		
		// Runs for every screen after the screen 8 branch, so wipeCenterX and wipeCenterY always
		// end as 120 and 150.
		wipeCenterX = 120;
		wipeCenterY = 150;
	    clipHalfW = 0;
	    clipHalfH = 0;
	    setInputCooldown(3);
	}

	private void clearScreen(Graphics graphics)
	{
		graphics.setColor(0);
		// Fills a fixed 240 by 300 area with black.
		graphics.fillRect(0, 0, 240, 300);
	}

	/** Loads an image resource, or returns null if it fails. */
	private Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (Exception error)
		{
			error.printStackTrace();
			return null;
		}
	}

	private void drawCenteredText(Graphics graphics, String text, int y)
	{
		int width = titleFont.stringWidth(text);
		// Shift binds looser than subtraction, so x is (240 - width) / 2. For example, a 100 px
		// string starts at x 70.
		titleFont.drawString(graphics, text, 240 - width >> 1, y);
	}

	private void drawBoardBackdrop(Graphics graphics) {
		boardBackdropSprite.paintFrame(graphics, 0, 120, 150, 0, 0, 0);
	}

	public static final void setInputCooldown(int cooldown)
	{
		inputCooldown = cooldown;
	}
	
	public final void keyReleased(int key)
	{
		heldKeyCode = -500;
	}

	public final void keyPressed(int key)
	{
		// The raw code is recorded even when the key is later dropped by the cooldown.
		heldKeyCode = key;
		
	    /** These keys only set a short input cooldown in sub state 4 */
	    if (gameState == 7 && screenId == 10 && phase == 4 && (key == 20 || key == 6 || key == 5 || key == 3))
	    {
	        setInputCooldown(3);
	        return;
		}
		handleKey(key);
	}

	/** Translates a key code into the pending action. */
	public final void handleKey(int key)
	{
		// During a cooldown, presses are dropped entirely rather than queued.
		if (inputCooldown > 0)
		{
			return;
		}
		
		// Screen 15 uses its own mapping, and only pendingIndex is set, so keyAction stays -1.
		if (screenId == 15)
		{
			pendingIndex = keyToMenuAction(key);
			keyAction = -1;
			return;
		}	
		keyAction = keyToAction(key);
		pendingIndex = -1;
	}

	public final int keyToAction(int key)
	{
		// Math.abs folds negative device codes onto the same cases. '*' (42) maps to 11, '#' (35)
		// to 12, and digits '0' to '9' (48..57) to 1..10, so '5' (53) gives 6. Unlisted keys give
		// -1.
		switch (Math.abs(key))
		{
		    case KEY_STAR: 
				return 11;
			case KEY_POUND: 
				return 12;
			case KEY_NUM0: 
				return 1;
			case KEY_NUM1: 
				return 2;
			case KEY_NUM2: 
				return 3;
			case KEY_NUM3: 
				return 4;
			case KEY_NUM4: 
				return 5;
			case KEY_NUM5: 
				return 6;
			case KEY_NUM6: 
				return 7;
			case KEY_NUM7: 
				return 8;
			case KEY_NUM8: 
				return 9;
			case KEY_NUM9: 
				return 10;
			case 20: 
				return 17;
			case 6: 
				return 14;
			case 21: 
				return 18;
			case 5: 
				return 16;
			case 22: 
				return 19;
			case 1: 
				return 13;
			case 2: 
				return 15;
		}
		return -1;
	}

	public final int keyToMenuAction(int key)
	{
		// Same digit mapping as keyToAction, but '*' and '#' both give 11. The other keys give
		// codes 21..32, and codes 20 and 21 both give 25.
		switch (Math.abs(key))
		{
		    case KEY_STAR: 
			case KEY_POUND: 
				return 11;
		    case KEY_NUM0: 
				return 1;
		    case KEY_NUM1: 
				return 2;
		    case KEY_NUM2: 
				return 3;
			case KEY_NUM3: 
				return 4;
			case KEY_NUM4: 
				return 5;
		    case KEY_NUM5: 
				return 6;
			case KEY_NUM6: 
				return 7;
		    case KEY_NUM7: 
				return 8;
			case KEY_NUM8: 
				return 9;
		    case KEY_NUM9: 
				return 10;

		    case 20: 
				return 25;
		    case 5: 
				return 24;
		    case 21: 
				return 25;
		    case 22: 
				return 26;
		    case 2: 
				return 23;
		    case 6: 
				return 32;
		    case 1: 
				return 21;
		}
		return -1;
	}

	/** Dispatches the pending key action to the current screen. */
	public final void processPendingAction()
	{

	    // Each screen's handler returns at once, so an action reaches only one handler.
	    if(screenId == 10)
	    {
	    	handleSubAction();
	    	return;
	    }
		else if(screenId == 9)
		{
	    	updateScreen();
	    	return;
	    }
		else if(screenId == 22)
		{
	    	handlePauseMenuKey();
	    	return;
	    }
		else if(screenId == 23)
		{
	    	handleQuitPromptKey();
	    	return;
	    }
		else if(screenId == 8)
	    {
	    	handleKeyNav();
	    	return;
	    }
		else if(screenId == 19)
	    {
	    	handleNameEntryKey();
	    	return;
	    }
		else if(screenId == 16)
	    {
	    	handleScrollKey();
	    	return;
	    }
		else if(screenId == 27)
	    {
	    	handleSettingsKey();
	    	return;
	    }
		else if(screenId == 29)
	    {
	    	handleResetConfirmKey();
	    	return;
	    }
		else if(screenId == 24)
	    {
	    	handleHelpMenuKey();
	    	return;
	    }
		else if(screenId == 25)
	    {
	    	handlePageKey();
	    	return;
	    }
		else if(screenId == 26)
	    {
	    	handleDirectionHelpKey();
	    	return;
	    }
		else if(screenId == 12)
	    {
	    	handleToggleKey();
	    	return;
	    }
	    else if(screenId == 15)
	    {
	        // menuScreenAction is zeroed first, so unrecognized actions leave it at 0. Recognized
	        // actions, including digits 1..10, keep their own value for renderScreen to read.
	        menuScreenAction = 0;
			if (pendingIndex == 21)
			{
				menuScreenAction = 21;
				return;
			}
			else if (pendingIndex == 23)
			{
				menuScreenAction = 23;
				return;
			}	
			else if (pendingIndex == 24)
			{
				menuScreenAction = 24;
				return;
			}
			else if (pendingIndex == 25)
			{
				menuScreenAction = 25;
				return;
			}
			else if (pendingIndex == 26)
			{
				menuScreenAction = 26;
				return;
			}
			else if (pendingIndex == 32)
			{
				menuScreenAction = 32;
				return;
			}
			else if (pendingIndex == 11)
			{
				menuScreenAction = 11;
			}        
			else if (pendingIndex >= 1 && pendingIndex <= 10)
			{
				menuScreenAction = pendingIndex;
			}
			return;
		}
		else if(screenId == 7)
	    {
			// Any key on the splash screen drops the logo image and goes straight to screen 8 with
			// selectedItem 0.
			logoImage = null;
	    	setScreen(8);
	    	selectedItem = 0;
	    	keyAction = -1;
	    	return;
	    }
		else if(screenId == 6)
	    {
	        // Actions 3, 9, 13 and 14 toggle choiceIndex between 0 and 1, for example 0 to 1 and
	        // back to 0.
	        if((keyAction == 3) || (keyAction == 9) || (keyAction == 13) || (keyAction == 14))
	        {
	            choiceIndex = (choiceIndex + 1) % 2;
	    		return;
	        }
	        else if((keyAction == 17) || (keyAction == 6) || (keyAction == 18))
			{
	            // A confirm action chooses soundEnabled from the option: option 0 turns it on and
	            // option 1 off. Both then go to screen 7.
	            if(choiceIndex == 0)
	            {
	                soundEnabled = true;
	                setScreen(7);
	            }
	            else
	            {
	                soundEnabled = false;
	                setScreen(7);
	            }
	            
	            barOutlineColor = 0xffff0000;
	            barFillColor = 0xffff872f;
	            // Resets the choice so the next use of choiceIndex starts at 0.
	            choiceIndex = 0;
	            return;
	        }
	    }
	    else if(screenId == 17)
	    {
	    	routeAfterRelease();
	    }
	}

	/** Per-frame update of the current screen. */
	public final void updateState()
	{
		if (screenId == 10)
		{
			updateSubTick();
			return;
		}	
		else if(screenId == 19)
		{
			autoCommitChar();
			return;
		}
		else if(screenId == 3)
		{
			// Post-increment from 0 means the test first passes on the 52nd frame, about 2.6 s at
			// 50 ms. Screen 4 loads the next image and goes to 3, and screen 3 does the same and
			// goes to 2.
			if (frameCounter++ > 50)
			{
				logoImage = loadImage("/logo.png");
				setScreen(2);
			}
		}
		else if(screenId == 4)
		{
			if (frameCounter++ > 50)
			{
				logoImage = loadImage("/endemol.png");
				setScreen(3);
				return;
			}
		}
		else if(screenId == 5)
		{
			// These screens are timed on the wall clock. startMillis is reset after the switch so
			// the next timed screen counts from now. The chain runs 2 to 5 to 6, and screen 0 goes
			// to 1 after 3 s.
			if(System.currentTimeMillis() - startMillis > 5000)
			{
				wrappedLines = null;
				setScreen(6);
				startMillis = System.currentTimeMillis();
            	choiceIndex = 1;
			}
		}
		else if(screenId == 2)
		{
			if(System.currentTimeMillis() - startMillis > 5000)
			{
				wrappedLines = null;
				setScreen(5);
				startMillis = System.currentTimeMillis();
			}
		}
		else if(screenId == 0)
		{
			if(System.currentTimeMillis() - startMillis > 3000)
			{
				setScreen(1);
			}
		}
	}

	/** Draws the sub screen selected by phase. */
	private void drawSubScreen(Graphics graphics)
	{		
		switch (phase)
		{
			case 9:
				drawFinalReveal(graphics);
				break;
			case 0:
				drawHostIntro(graphics);
				break;
			case 4:
				renderGame(graphics);
				break;
			case 5:
				drawPauseMenu(graphics);
				break;
			case 6:
				drawQuitPrompt(graphics);
				break;
			case 7:
				drawHostScreen(graphics);
				break;
			case 2:
				paintGame(graphics);
				break;
			case 1:
				showNamedIntroLine(graphics);
				break;
			case 3:
				paintPhase(graphics);
				break;
			case 52:
				drawPlayScreen(graphics);
				break;
			case 51:
				paintEntry(graphics);
				break;
			case 10:
				runIntro(graphics);
				break;
			case 50:
				paintGridMenu(graphics);
				break;
			case 53:
				drawTransition(graphics);
				break;
		}
		
		// One-shot pass: after the sub screen is drawn, the text frame is drawn once around
		// wrappedLines if the phase conditions hold, then the flag clears.
		if (dialogRedrawPending && !backgroundDirty)
		{	
			if (wrappedLines != null && (phase == 9 || phase == 10 || gameState != 9 || !dealAccepted && animFlags != 144))
			{
	 			drawFrame(graphics, clipX, clipY, clipWidth, clipHeight);
			}

			dialogRedrawPending = false;
		}
	}

	/** Switches to another sub screen of screen 10. */
	private void setSubScreen(int subScreen)
	{
		// Sub screen 5 is not recorded in menuReturnSubScreen, so returning from it can still tell which sub
		// screen came before.
		if (subScreen != 5)
		{
			menuReturnSubScreen = subScreen;
		}
		
		if (subScreen == 0)
		{
			idleTicks = 0;
		}
		
		setInputCooldown(3);
		animTimer = 0;
		backgroundDirty = true;
		needsRedraw = true;
		keyAction = -1;
		// Remembers the phase being left before phase is overwritten.
		previousSubScreen = phase;
		phase = subScreen;
		
		if (soundEnabled && phase == 5)
		{
			stopPlayer();
		}
		
		// Sub screen 2 drops the banner and overlay sprites so their memory can be reclaimed.
		if (phase == 2)
		{
			bannerSprite = null;
			dialogSprite = null;
		}
	}

	private void openPauseMenu()
	{
		// The listed phases, and phase 2 when boardStage is 3, are left as they are. Any other
		// phase switches to sub screen 5 with replayMusic set and selectedItem 15.
		if (phase != 9 && phase != 3 && !(phase == 2 && boardStage == 3) && phase != 10 && phase != 50 && phase != 51 && phase != 53)
		{
			replayMusic = true;
			selectedItem = 15;
			setSubScreen(5);
		}
		
		needsRedraw = true;
	}

	private void updateSubTick()
	{
		if (phase == 4)
		{
			tick();
			return;
		}
		else if (phase == 3)
		{
			updateRound();
			return;
		}
		else if (phase == 0)
		{
			tickIntro();
			return;
		}
		else if (phase == 7)
		{
			advanceMessagePage();
			return;
		}
	}

	private void handleSubAction()
	{
		if (phase == 2)
		{
			handleBoardInput();
			return;
		}
		else if (phase == 50)
		{
			moveMenuCursor();
			return;
		}
		else if (phase == 51)
		{
			handleNumberEntry();
			return;
		}
		else if (phase == 4)
		{
			handleKeyInput();
			return;
		}
		else if (phase == 3)
		{
			checkTransition();
			return;
		}
		else if (phase == 5)
		{
			handlePauseMenuKey();
			return;
		}
		else if (phase == 6)
		{
			handleQuitPromptKey();
			return;
		}
		else if (phase == 9)
		{
			// Releases the animation sprite and requests a collection before checkLevelEnd runs, and
			// checkLevelEnd runs only when not loaded.
			cachedSprite = null;
			System.gc();
			
			if (!loaded)
			{
				checkLevelEnd();
			}
			return;
		}
		else if (phase == 10)
		{
			leaveIntro();
			return;
		}
		else if (phase == 53)
		{
			runStateAction();
			return;
		}
		else if (phase == 0)
		{
			handleIntroInput();
	    	return;
		}
		else if(phase == 7)
		{
			handleMessageKey();
	    	return;
		}
	}

	private void drawHostIntro(Graphics graphics)
	{
		backgroundDirty = false;
		drawBackground(graphics);
		
		if(introDialogStep == 0)
		{
			// With introDialogStep 0, the badge shows the last entry of blinkFrames, frame 2.
			// Otherwise it shows frame 0.
			hostSprite.paintFrame(graphics, blinkFrames[(blinkFrames.length - 1)], 120, 197, 0, 0, 0);
		}
		else
		{
			hostSprite.paintFrame(graphics, 0, 120, 197, 0, 0 ,0);
		}
		
		drawSoftkeys(graphics, 38, 37);
		
		if (wrappedLines != null)
		{
			drawFrame(graphics, clipX, clipY, clipWidth, clipHeight);
		}
			
		backgroundDirty = false;
		drawHost(graphics);
		drawPrompt(graphics);
		
		// setSubScreen(0) zeroes idleTicks, so playTrack(1) fires once, on the second drawing,
		// unless currentTrack is 1.
		if (currentTrack != 1 && idleTicks++ == 1)
		{
			playTrack(1);
		}
	}

	private void drawBackdrop(Graphics graphics)
	{
		if (phase == 0)
		{
			drawBackground(graphics);
		}
		else
		{
			renderTable(graphics);
		}
	}

	private void drawBackground(Graphics graphics)
	{
		clearScreen(graphics);
		backgroundSprite.paintFrame(graphics, 0, 120, 150, 0, 0, 0);
	}

	/** Toggles the blinking badge frame every 50 frames. */
	private void drawPrompt(Graphics graphics)
	{
		// Each cycle is 51 frames. The counter draws module 0 when it reaches 50 and 51, then
		// module 1 and resets to 0. needsRedraw stays set so the prompt keeps animating.
		if (promptBlinkTimer++ > 50)
		{
			promptBlinkTimer = 0;
		    hostSprite.paintModule(graphics, 15, 1, 120, 197, 0, 0, 0);
		}
		else if(promptBlinkTimer >= 50)
		{
		    hostSprite.paintModule(graphics, 15, 0, 120, 197, 0, 0, 0);
		} 
		needsRedraw = true;
	}

	/** Shows the next intro dialog line, then moves on to sub screen 1. */
	private void showIntroLine()
	{
		frameCounter = 0;
		
		if (introDialogStep == 0)
		{
			introDialogLine = 0;
			introDialogStep++;
			// Any value modulo 1 is 0, so this always shows dialog 67.
			showDialog((67 + (Math.abs(randomInRange(0,1000)) % 1)), "", 206, -1);
		}
		else if (introDialogStep == 1)
		{
			// Shows dialogs 63 to 66 on four successive calls. The fifth call only advances
			// introDialogStep.
			if (introDialogLine < 4)
			{
				showDialog((63 + introDialogLine), "", 206, -1);
				introDialogLine++;
			}
			else
			{
				introDialogLine = 0;
				introDialogStep++;
			}
		}
		else if (introDialogStep == 2)
		{
			introDialogLine = 0;
			introDialogStep++;
			// A value modulo 4 picks one of dialogs 68 to 71.
			showDialog((68 + (Math.abs(randomInRange(0,1000)) % (72-68))), "", 206, -1);
		}
		else
		{
			titleFont.stringWidth(savedName);
			isNameFull = false;
			// After the intro lines, the game moves to sub screen 1, whose showNamedIntroLine returns to
			// sub screen 0 with introDialogStep 3.
			setSubScreen(1);
			frameCounter = 0;
		}
		
		needsRedraw = true;
	}

	private void startCasePick()
	{
		idleTicks = 0;
		// Resets every round counter before sub screen 52 starts, so a new game carries nothing
		// over from the last one.
		gameState = 1;
		highestOffer = 0;
		dealAccepted = false;

		roundNumber = 1;
		firstDelay = bonusDelays[0];
		boardRow = 0;
		boardCol = 0;
		frameCounter = 0;
		revealedDigits = 0;
		revealPhase = 0;
		revealLength = 0;
		offerIndex = 0;
		ownCaseValueIndex = -1;
		firstRun = true;
		
		setSubScreen(52);
		pickRandomCell();
		
		dialogLineCount = 2;
		dialogTopLine = 0;
		wrappedLines = null;
		// Wraps message 72 to a width of 214 px for the dialog frame.
		wrappedLines = bigFont.wrapText(messages[72], 214);
		backgroundSprite = null;
		boardStage = 1;
		
		if (phase == 2)
		{
			startPlayer(2, true);
		}
		
		keyAction = -1;
		needsRedraw = true;
	}

	private void tickIntro()
	{
		if (introDialogStep < 3)
		{
			// Post-increment from 0 passes on the 12th frame, so intro lines advance automatically
			// about every 0.6 s.
			if (frameCounter++ > 10)
			{
				showIntroLine();
				frameCounter = 0;
				return;
			}
		}
		else
		{
			if (frameCounter++ > 10)
			{
				frameCounter = 0;
				// Once introDialogStep reaches 3, the same 12-frame wait starts the game.
				startCasePick();
			}
		}
	}

	private void handleIntroInput()
	{
		if (introDialogStep < 3)
		{
		    // Action 18 comes from key code 21, 17 from code 20, 6 from '5' and 19 from code 22 in
		    // keyToAction.
		    if (keyAction == 18)
		    {
		        openPauseMenu();
		        return;
		    }

		    if (keyAction == 17 || keyAction == 6)
		    {
		        showIntroLine();
		        return;
		    }

		    if (keyAction == 19)
		    {
				// Action 19 skips the remaining intro lines by forcing introDialogStep to 3.
				introDialogStep = 3;
				titleFont.stringWidth(savedName);
				setSubScreen(1);
				return;
		    }
		}
		else
		{
			if (keyAction == 19 || keyAction == 17 || keyAction == 6)
			{
				startCasePick();
				return;
			}
			
			if (keyAction == 18)
			{
				openPauseMenu();
			}
		}
	}

	private void showNamedIntroLine(Graphics graphics)
	{
	    try
		{	
			// Fills the "%S" placeholder of message 71 with savedName. If this throws, for
			// example on a null string, the catch still moves on to sub screen 0.
			showDialog(-1, replaceAll(messages[71], "%S", savedName), 206, -1);
			logoImage = null;
			hostSprite.visible = false;
			System.gc();
			
			setSubScreen(0);
			frameCounter = 0;
		}
		catch (Exception error)
		{
			logoImage = null;
			System.gc();
			setSubScreen(0);
		}
	    
		needsRedraw = true;
	}

	/** Replaces every occurrence of oldStr in source with newStr. */
	public final static String replaceAll(String source, String oldStr, String newStr)
	{
		int oldLen = oldStr.length(), newLen = newStr.length(), position = 0;
		while ((position = source.indexOf(oldStr, position)) >= 0)
		{
			// Rebuilds the string around each match. position then skips past the inserted text,
			// so a replacement containing oldStr is not scanned again. For example, ("a%Sb", "%S",
			// "xy") gives "axyb".
			source = source.substring(0, position) + newStr + source.substring(position + oldLen);
			position += newLen;
		}
		return source;
	}

	private void initGrid()
	{
		applyBonusValues();
		// Order matters: gridWidth needs maxGroupLength, at 41 px per entry, so a longest row of 5
		// gives 205. fillIndices must run before layoutBoard.
		maxGroupLength = computeMaxGroupLength();
		gridWidth = maxGroupLength * 41;
		fillIndices();
		layoutBoard();
	}

	/** Returns the length of the longest row in bonusRanges. */
	public final static int computeMaxGroupLength()
	{
		int max = 0;
		// Returns 0 when bonusRangeCount is 0.
		for (int index = bonusRangeCount - 1; index >= 0; index--)
		{
			if (bonusRanges[index].length > max)
			{
				max = bonusRanges[index].length;
			}
		}
		return max;
	}

	private void applyBonusValues()
	{
		// Seeds both tables at the cell named by bonusCells[0] with the first bonus and alternate
		// values.
		basePrices[bonusCells[0]] = bonusValues[0];
		amountMessageIds[bonusCells[0]] = bonusMessageIds[0];
	}

	/** Fills caseValueIndices with the values 0..25 in random order. */
	private void fillIndices()
	{
		// Rejection sampling: each draw of 0..25 is kept only if no earlier slot holds it, and
		// every kept slot also clears its letterRevealed and caseOpen entries.
		activeCell = -1;
		
		int index = 0;
		boolean done;
		
		// Get the initial value
		int randCell = Math.abs(randomInRange(0, 1000) % 26);
		caseValueIndices[0] = randCell;
		letterRevealed[0] = false;
		caseOpen[0] = false;
		index++;
		
		done = false;
		
		while(!done)
		{
			// new random value
			int tempVal, tempIndex;
			boolean unique = true;
			
			randCell = Math.abs(randomInRange(0, 1000) % 26);

			for (tempIndex = 0 ; tempIndex < index ; tempIndex++)
			{
				tempVal = caseValueIndices[tempIndex];
				if (tempVal == randCell)
				{
					unique = false;
					break;
				}
			}
		
			if (unique)
			{
				caseValueIndices[index] = randCell;
				letterRevealed[index] = false;
				caseOpen[index] = false;
				index++;
				// The loop ends once slots 0..25 are filled. Late slots need many retries, and the
				// last one matches only 1 draw in 26 on average.
				if (index > 25)
				{
					done = true;
				}
			}
		}
	}

    /*
     * Runs a case-picking board game on a MIDP canvas. Twenty-six numbered cells, laid out in rows,
     * are moved over with a cursor, opened one at a time and priced into offers; the same class also
     * drives a grid menu, a bet-amount entry screen and a card phase. Nearly all state lives in static
     * fields: input handlers change them and set needsRedraw, and paint methods draw from them while
     * advancing animation counters. boardRow and boardCol, through bonusRanges, always name the
     * current cell, whose 1-based number minus one indexes cellX, cellY and letterRevealed. The first
     * opened cell fixes ownCaseValueIndex, later openings count down firstDelay through the rounds in
     * bonusDelays, and computeOffer turns the unopened values into an offer.
     */

    /**
     * Most fields are static, so their values are shared by every instance and outlive any one of
     * them; instance fields such as scorePanelY, boardStage and bonusMultiplier hold per-instance progress.
     */


    /**
     * Computes screen coordinates for every cell from its row and column. Each row is shifted
     * right by its rowOffsets entry: 0 gives no shift, an even offset gives half of itself times
     * 41 (one cell pitch), and an odd offset gives itself times 19. So offset 2 shifts 41 px,
     * offset 1 shifts 19 px and offset 3 shifts 57 px. Cell x is then 16 + shift + col*41 and y is
     * 13 + row*38, so row 1, column 2 with no shift lands at (98, 51).
     */
    private void layoutBoard() {
        for(int row = bonusRangeCount - 1; row >= 0; row--) {
            int shift;
            if(rowOffsets[row] == 0) {
                shift = 0;
            }
            else if(rowOffsets[row] % 2 == 0) {
                shift = (rowOffsets[row] >> 1) * 41;
            }
            else {
                shift = rowOffsets[row] * 19;
            }
            for(int col = bonusRanges[row].length - 1; col >= 0; col--) {
                cellX[bonusRanges[row][col] - 1] = 16 + shift + col * 41;
                cellY[bonusRanges[row][col] - 1] = 13 + row * 38;
            }
        }
    }

    /**
     * Builds the board sprite from the "/sb" table and clears the table right after; paintGame
     * calls this only while boardBackdropSprite is null.
     */
    private void loadBoard() {
        loadDataTable("/sb");
        this.boardBackdropSprite = createDefaultFont(0, 0, null);
        clearDataTable();
    }

    private void paintGame(Graphics g) {
        // Restarts player 0 when a music replay was requested or currentTrack is nonzero, unless the
        // board is finished. Input is blocked and currentTrack cleared, so this runs once per
        // request.
        if((replayMusic || this.currentTrack != 0) && this.boardStage != 3) {
            startPlayer(0, true);
            replayMusic = false;
            this.canInput = false;
            this.currentTrack = 0;
        }

        if(this.boardBackdropSprite == null) {
            this.loadBoard();
        }

        // Stage 1 draws the case labels once, moves on to stage 2 and applies an input cooldown of
        // 3 before drawing the board.
        if(this.boardStage == 1) {
            dialogRedrawPending = false;
            if(!isScorePanelSliding) {
                drawSoftkeys(g, 38, 39);
                this.boardStage = 2;
            }

            setInputCooldown(3);
            this.paintBoard(g);
        }
        else if(this.boardStage == 3) {
            this.paintBoard(g);
            drawBox(g);
            needsRedraw = true;
        }
        else {
            this.paintBoard(g);
            if(this.boardStage != 3) {
                this.paintSelector(g);
            }
            else {
                drawBox(g);
            }

            // A pending currentTrack while input is still enabled starts player 0 once and blocks
            // input.
            if((this.currentTrack != 0) && (this.canInput)) {
                this.canInput = false;
                startPlayer(0, true);
            }
        }

        // debug overlay with the value under the cursor
        if(this.showDebugOverlay) {
            g.setColor(0);
            g.fillRect(0, 0, 50, 10);
            g.setColor(0xFFFFFF);
            // Looks up the value index under the cursor and prints its price; the "C" suffix
            // appears only for value index 0.
            if(caseValueIndices[bonusRanges[boardRow][boardCol] - 1] == 0) {
                g.drawString(basePrices[caseValueIndices[bonusRanges[boardRow][boardCol] - 1]] + "C", 0, 0, 0);
            }
            else {
                g.drawString("" + basePrices[caseValueIndices[bonusRanges[boardRow][boardCol] - 1]], 0, 0, 0);
            }
        }

        // Always asks for another frame, so the board repaints continuously while this screen is
        // showing.
        needsRedraw = true;
    }

    private void paintBoard(Graphics g) {
        clearScreen(g);
        drawBoardBackdrop(g);
        // The cell under the cursor is skipped here; paintSelector, or the plain draw further
        // down, paints it on top.
        for(int index = 0; index < 26; ++index) {
            if((!letterRevealed[index]) && (index != bonusRanges[boardRow][boardCol] - 1)) {
                cellSprite.paintFrame(g, 2 + index, cellX[index], cellY[index], 0, 0, 0);
            }
        }

        if((!isScorePanelSliding) && (this.revealStep == 0)) {
            drawSoftkeys(g, 38, 39);
        }

        if(!isScorePanelSliding) {
            // When the player's case exists, the panel is drawn at height scorePanelY. The remaining
            // count is centred on x=47, and messages[233] (more than one left) or messages[232] is
            // centred on x=129.
            if(ownCaseValueIndex != -1) {
                this.backdropSprite.paintFrame(g, 5, 120, this.scorePanelY, 0, 0, 0);
                font.drawString(g, "" + firstDelay, 47 - (font.stringWidth("" + firstDelay) >> 1), this.scorePanelY + 7);
                if(firstDelay > 1) {
                    font.drawString(g, messages[233], 129 - (font.stringWidth(messages[233]) >> 1), this.scorePanelY + 7);
                }
                else {
                    font.drawString(g, messages[232], 129 - (font.stringWidth(messages[232]) >> 1), this.scorePanelY + 7);
                }
            }
            else {
                // Panel height is 17 px per wrapped line plus 9, and its bottom sits 18 px above
                // y=300; three lines give a 60 px panel starting at y=222.
                int panelHeight = wrappedLines.length * 17 + 9;
                drawTextPanel(g, wrappedLines, 13, 300 - panelHeight - 18, 214, panelHeight);
            }
        }
        // While started, the score panel slides and the cursor cell is drawn with its plain frame;
        // returning here skips both the selector and the box.
        if(isScorePanelSliding) {
            this.paintScoreSlide(g);
            cellSprite.paintFrame(g, 2 + (bonusRanges[boardRow][boardCol] - 1), cellX[bonusRanges[boardRow][boardCol] - 1], cellY[bonusRanges[boardRow][boardCol] - 1], 0, 0, 0);
            return;
        }
        if(!isRevealBoxShown) {
            this.paintSelector(g);
            return;
        }
        drawBox(g);
    }

    /**
     * Draws the same panel as paintBoard and moves it up 6 px per frame while scorePanelY is above 255.
     * On the first frame at 255 or less, it re-enables input and clears isScorePanelSliding, which ends the
     * slide and lets paintBoard show the selector again. From 267, for example, it moves twice (to
     * 261, then 255) and finishes on the next frame.
     */
    private void paintScoreSlide(Graphics g) {
        this.backdropSprite.paintFrame(g, 5, 120, this.scorePanelY, 0, 0, 0);
        font.drawString(g, "" + firstDelay, 47 - (font.stringWidth("" + firstDelay) >> 1), this.scorePanelY + 7);
        if(firstDelay > 1) {
            font.drawString(g, messages[233], 129 - (font.stringWidth(messages[233]) >> 1), this.scorePanelY + 7);
        }
        else {
            font.drawString(g, messages[232], 129 - (font.stringWidth(messages[232]) >> 1), this.scorePanelY + 7);
        }

        if(this.scorePanelY > 255) {
            this.scorePanelY -= 6;
            return;
        }
        this.canInput = true;
        isScorePanelSliding = false;
    }

    /**
     * Draws highlighted frame 28 plus the cell index at the cell position, pulled up and left by
     * half the size difference between frames 1 and 0 so it stays centred. The shift binds after
     * the subtraction, so the whole difference is halved.
     */
    private void paintSelector(Graphics g) {
        cellSprite.paintFrame(g, 28 + (bonusRanges[boardRow][boardCol] - 1), cellX[bonusRanges[boardRow][boardCol] - 1] - (cellSprite.frameWidth(1) - cellSprite.frameWidth(0) >> 1), cellY[bonusRanges[boardRow][boardCol] - 1] - (cellSprite.frameHeight(1) - cellSprite.frameHeight(0) >> 1), 0, 0, 0);
        cellSprite.paint(g, 0, 0);
        // Pulse animation: while isPulsing is set and pulseStep is below 6, pulseStep grows by one
        // every second frame. Once it reaches 6, or whenever isPulsing is clear, pulseStep drops to
        // 0 and frameCounter counts on until its check sees a value above 10; then isPulsing is
        // set again and the next pulse begins.
        if(54 + pulseStep < 60 && isPulsing) {
            if(frameCounter++ >= 1) {
                frameCounter = 0;
                pulseStep++;
                return;
            }
        }
        else {
            isPulsing = false;
            pulseStep = 0;
            if(frameCounter++ > 10) {
                frameCounter = 0;
                isPulsing = true;
            }
        }
    }

    /**
     * Opens the cell under the cursor by marking both the cell and its value as out of play, then
     * branches on whether the player's own case has already been chosen.
     */
    private void openSelectedCell() {
        frameCounter = 0;
        clockTicks = 0;
        letterRevealed[bonusRanges[boardRow][boardCol] - 1] = true;
        caseOpen[caseValueIndices[bonusRanges[boardRow][boardCol] - 1]] = true;
        // First opening: this cell becomes the player's case, with its value index stored in
        // ownCaseValueIndex and its 1-based number in activeCell. A random remarkIndex from 0 to 5
        // picks one of messages[79..84], and %N in the dialog text is replaced by the cell number.
        if(ownCaseValueIndex == -1) {
            setSubScreen(4);
            ownCaseValueIndex = caseValueIndices[bonusRanges[boardRow][boardCol] - 1];
            activeCell = bonusRanges[boardRow][boardCol];
            wrappedLines = null;
            remarkIndex = Math.abs(randomInRange(0, 1000) % 6);
            String text = messages[77] + " " + messages[78] + "^" + messages[79 + remarkIndex];
            showDialog(-1, replaceAll(text, "%N", "" + bonusRanges[boardRow][boardCol]), 204, 2);
            frameCounter = 0;
            resetState();
            return;
        }

        dialogLineCount = 2;
        talkCycles = 0;
        dialogTopLine = 0;
        // Later openings count only while rounds remain in bonusDelays. firstDelay drops by one;
        // at 0 it is refilled from the next bonusDelays entry, roundNumber advances and the round is
        // flagged finished. Otherwise the footer shows the remaining count, using messages[75] for
        // more than one and messages[76] for exactly one: from 3 a pick leaves 2 and uses 75, and
        // from 2 it leaves 1 and uses 76.
        if(roundNumber < bonusDelays.length) {
            firstDelay--;
            int caseValue = caseValueIndices[bonusRanges[boardRow][boardCol] - 1];
            if(firstDelay < 1) {
                firstDelay = bonusDelays[roundNumber];
                roundNumber++;
                hasCleared = true;
                this.isFinished = true;
            }
            else {
                hasCleared = false;
                this.isFinished = false;
                footerText = messages[74] + " " + firstDelay + " " + messages[firstDelay > 1 ? 75 : 76];
                this.footerWidth = font.stringWidth(footerText);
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

                animating = false;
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
     * Restarts the selector pulse from pulseStep 0, so each cursor move shows a fresh animation, and
     * requests a repaint.
     */
    private void resetAnimation() {
        pulseStep = 0;
        isPulsing = true;
        frameCounter = 0;
        needsRedraw = true;
    }

    /**
     * Steps the column by direction (callers pass 1 or -1) and wraps at both ends: in a five-cell
     * row, column 4 plus 1 becomes 0 and column 0 minus 1 becomes 4.
     */
    private void moveColumn(int direction) {
        this.resetAnimation();
        if(boardCol + direction > bonusRanges[boardRow].length - 1) {
            boardCol = 0;
        }
        else if(boardCol + direction < 0) {
            boardCol = bonusRanges[boardRow].length - 1;
        }
        else {
            boardCol += direction;
        }

        // skip cells that were already opened
        if(letterRevealed[bonusRanges[boardRow][boardCol] - 1]) {
            this.moveColumn(direction);
            return;
        }

        // Wrapping back to the starting cell means no other cell in the row is unopened, so the
        // move is handed to moveRow in the same direction.
        if((savedRow == boardRow) && (savedCol == boardCol)) {
            this.moveRow(direction);
        }
    }

    /**
     * Changes row with wraparound, then picks the unrevealed cell horizontally nearest to the
     * starting cell, whose x is read before the row changes.
     */
    private void moveRow(int direction) {
        this.resetAnimation();
        int startX = cellX[bonusRanges[savedRow][savedCol] - 1];
        if(boardRow + direction > bonusRangeCount - 1) {
            boardRow = 0;
        }
        else if(boardRow + direction < 0) {
            boardRow = bonusRangeCount - 1;
        }
        else {
            boardRow += direction;
        }

        // A row whose cells are all revealed is skipped by recursing further in the same
        // direction. boardCol is first clamped to the saved column or the row's last index, so it
        // stays a valid column for the new row.
        if(!this.rowHasUnused()) {
            boardCol = bonusRanges[boardRow].length - 1;
            if(savedCol < boardCol) {
                boardCol = savedCol;
            }
            this.moveRow(direction);
            return;
        }

        // pick the unopened cell closest to the previous column
        int bestDistance = gridWidth;
        // Scanning from the right with a strict comparison keeps the rightmost of two equally
        // distant cells: from x=98, cells at 76 and 120 are both 22 away, and the one at 120, seen
        // first, wins.
        for(int col = bonusRanges[boardRow].length - 1; col >= 0; col--) {
            if(Math.abs(startX - cellX[bonusRanges[boardRow][col] - 1]) < bestDistance && (!letterRevealed[bonusRanges[boardRow][col] - 1])) {
                bestDistance = Math.abs(startX - cellX[bonusRanges[boardRow][col] - 1]);
                boardCol = col;
            }
        }
    }

    /**
     * Returns true as soon as any cell in the cursor's row is still unrevealed; moveRow uses it to
     * skip exhausted rows.
     */
    private boolean rowHasUnused() {
        for(int col = 0; col < bonusRanges[boardRow].length; col++) {
            if(!letterRevealed[bonusRanges[boardRow][col] - 1]) {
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
            row = Math.abs(randomInRange(0, 1000) % bonusRanges.length);
            col = Math.abs(randomInRange(0, 1000) % bonusRanges[row].length);
        }
        while(letterRevealed[bonusRanges[row][col] - 1]);

        boardRow = row;
        boardCol = col;
        cellSprite.playAnimation(0, cellX[bonusRanges[boardRow][boardCol] - 1], cellY[bonusRanges[boardRow][boardCol] - 1], true);
    }

    /**
     * Counts the cells not yet revealed among all 26; computeOffer adds one to this to get its
     * divisor.
     */
    public final int countRemaining() {
        int remaining = 0;
        for(int index = 25; index >= 0; index--) {
            if(!letterRevealed[index]) {
                ++remaining;
            }
        }

        return remaining;
    }

    /**
     * Offer is the average value still in play, scaled by the round percentage. The divisor is the
     * unrevealed cells plus one for the player's own case. That case's value was marked open when
     * it was chosen, so it is added separately through ownCaseValueIndex.
     */
    public final int computeOffer() {
        int divisor = this.countRemaining() + 1;
        long total = caseFlags[ownCaseValueIndex] != -1 ? basePrices[Math.abs(ownCaseValueIndex)] * 100 / divisor : basePrices[Math.abs(ownCaseValueIndex)] / divisor;
        for(int index = 25; index >= 0; --index) {
            int value;
            // Each value not yet open adds its price (times 100 unless its flag is -1) divided by
            // the divisor; each term is truncated before it is summed.
            if(caseFlags[index] == -1) {
                value = basePrices[index];
            }
            else {
                value = 100 * basePrices[index];
            }

            total += value * (caseOpen[index] ? 0 : 1) / divisor;
        }

        // Example with all flags -1, three cells left (divisor 4), an own price of 400 and
        // unopened prices 100, 200 and 1000: the total is 100+25+50+250 = 425. A payout of 80
        // gives 340, which is then rounded down to a multiple of 100, giving 300.
        long offer = total * roundPayouts[this.offerIndex] / 100L;
        this.offerIndex++;
        if(offer > 100L) {
            offer -= offer % 100L;
        }

        // A zero offer becomes 1, and highestOffer records the offer before the floor below, so it
        // can hold values under 100 while the returned offer is never below 100.
        if(offer == 0L) {
            offer = 1L;
        }

        if(highestOffer < offer) {
            highestOffer = (int)offer;
        }

        if(offer < 100L) {
            offer = 100L;
        }

        return (int)offer;
    }

    /**
     * Board keys are handled only while the board is open for navigation: no answer shown, no
     * score slide running and boardStage above 1.
     */
    private void handleBoardInput() {
        if(!isRevealBoxShown && !isScorePanelSliding && (this.boardStage > 1)) {
            // The position is saved before the key is handled, so moveColumn can detect a full
            // wrap and moveRow can measure distance from the old cell.
            savedRow = boardRow;
            savedCol = boardCol;
            switch(keyAction) {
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
                // boardStage 3 and casesView 1 and records the value under the cursor as lastCaseId
                // before changing to state 9. Otherwise the cell is opened through openSelectedCell,
                // bit 0x20 of animFlags is set and the player is stopped.
                if(ownCaseValueIndex != -1) {
                    isRevealBoxShown = true;
                    this.revealStep = 0;
                    frameCounter = 0;
                    this.boardStage = 3;
                    casesView = 1;
                    lastCaseId = caseValueIndices[bonusRanges[boardRow][boardCol] - 1];
                    playTrack(9);
                }
                else {
                    this.openSelectedCell();
                    animFlags |= 0x20;
                    this.backgroundDirty = true;
                    dialogRedrawPending = true;
                    stopPlayer();
                }

                // Saving again after a confirm keeps the check below from treating it as a cursor
                // move; a backgroundDirty set by the opening still makes the sprite follow.
                savedRow = boardRow;
                savedCol = boardCol;
                needsRedraw = true;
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
                openPauseMenu();
                break;
            // This key leaves the board for sub screen 3 in casesView 1 with no case recorded.
            case 19:
                lastCaseId = -1;
                frameCounter = 0;
                setSubScreen(3);
                casesView = 1;
                break;
            default:
                break;
            }
        }

        // Sprite 0 follows the cursor cell whenever the position changed or the background needs
        // redrawing.
        if((savedRow != boardRow) || (savedCol != boardCol) || this.backgroundDirty) {
            cellSprite.playAnimation(0, cellX[bonusRanges[boardRow][boardCol] - 1], cellY[bonusRanges[boardRow][boardCol] - 1], true);
        }
    }

    /**
     * Each nested test excludes one pair of keys, and the code after that test's block handles the
     * pair. 5/15 and 7/16 move the column within 0 to 3; 3/13 and 9/14 move the row within 0 to
     * maxLevel-1; all four wrap. For key 7 the second test fails, so control reaches the column
     * increment.
     */
    private void moveMenuCursor() {
        if((keyAction != 5) && (keyAction != 15)) {
            if((keyAction != 7) && (keyAction != 16)) {
                if((keyAction != 3) && (keyAction != 13)) {
                    if((keyAction != 9) && (keyAction != 14)) {
                        // Confirm keys ignore the cursor and start a round with a random index
                        // below baseWidth, stored as both bonusPrizeIndex and ownCaseValueIndex.
                        if((keyAction == 6) || (keyAction == 17) || (keyAction == 18)) {
                            bonusPrizeIndex = Math.abs(randomInRange(0, 1000)) % baseWidth;
                            ownCaseValueIndex = bonusPrizeIndex;
                            startRound();
                        }
                        return;
                    }
                    tableRow++;
                    if(tableRow == maxLevel) {
                        tableRow = 0;
                    }

                    needsRedraw = true;
                    return;
                }
                tableRow--;
                if(tableRow < 0) {
                    tableRow = maxLevel - 1;
                }

                needsRedraw = true;
                return;
            }
            tableCol++;
            if(tableCol == 4) {
                tableCol = 0;
            }

            needsRedraw = true;
            return;
        }
        tableCol--;
        if(tableCol < 0) {
            tableCol = 3;
        }

        needsRedraw = true;
    }

    /**
     * Draws the menu grid four cells per row, 55 px apart from x=18, with rows 48 px apart from
     * y=110, numbering cells row by row. The selected cell is skipped in the loop and drawn
     * afterwards in its highlighted frame at the remembered spot: row 1, column 2 is index 6 at
     * (128, 158).
     */
    private void paintGridMenu(Graphics g) {
        clearScreen(g);
        drawBoardBackdrop(g);
        int index = 0;
        int x = 18;
        int y = 110;
        int selectedX = 0;
        int selectedY = 0;
        for(int row = 0; row < maxLevel; row++) {
            for(int col = 0; col < 4; col++) {
                if(index == tableRow * 4 + tableCol) {
                    selectedX = x;
                    selectedY = y;
                }
                else {
                    cellSprite.paintFrame(g, 2 + index, x, y, 0, 0, 0);
                }

                x += 55;
                index++;
                // Ends the current row once baseWidth cells have been numbered.
                if(index == baseWidth) {
                    break;
                }
            }

            x = 18;
            y += 48;
        }

        cellSprite.paintFrame(g, 28 + tableRow * 4 + tableCol, selectedX - (cellSprite.frameWidth(1) - cellSprite.frameWidth(0) >> 1), selectedY - (cellSprite.frameHeight(1) - cellSprite.frameHeight(0) >> 1), 0, 0, 0);
        // The shift binds after the subtraction, so the title is centred at (240 - width) / 2.
        font.drawString(g, messages[229], 240 - font.stringWidth(messages[229]) >> 1, 30);
        drawSoftkeys(g, 34, 40);
    }

    /**
     * When the deal is the special prize (isSpecialPrize), the whole balance/100 becomes the bet and
     * entry starts at step 1, skipping digit entry and the header that shows the amount; otherwise
     * it starts at step 0 with an amount of 0. The digit buffer is cleared
     * and the balance text prepared before dialog 222 opens.
     */
    private void startBetEntry() {
        if(isSpecialPrize) {
            betAmount = balance / 100;
            betEntryStep = 1;
        }
        else {
            betAmount = 0;
            betEntryStep = 0;
        }

        flipAnswer = true;
        resetDigits();
        enterSubmenu();
        this.headerY = 0;
        this.promptY = 19;
        this.slideStep = 3;
        this.displayText = formatNumber(formatScore(balance));
        showDialog(222, "", 204, -1);
    }

    /**
     * At step 0, keys 1 to 10 enter digits 0 to 9 into up to six slots, filling digitBuffer from
     * index 0. Key 19 removes the last digit, and key 18 moves to step 1 only when isEntryValid
     * accepts the amount.
     */
    private void handleNumberEntry() {
        if(betEntryStep == 0) {
            if(keyAction >= 1 && keyAction <= 10) {
                if(digitsEntered < 6) {
                    digitBuffer[digitsEntered++] = keyAction - 1;
                    needsRedraw = true;
                }
            }
            else if(keyAction == 19 && digitsEntered > 0) {
                digitBuffer[--digitsEntered] = 0;
                needsRedraw = true;
            }
            else if(keyAction == 18 && isEntryValid()) {
                needsRedraw = true;
                resetSlide();
                betEntryStep = 1;
            }
        }
        else if(betEntryStep == 1) {
            if((keyAction != 5) && (keyAction != 15) && (keyAction != 7) && (keyAction != 16)) {
                if((keyAction == 6) || (keyAction == 17) || (keyAction == 18)) {
                    needsRedraw = true;
                    doubleWon = Math.abs(randomInRange(0, 1000)) % 2 == 0;
                    betEntryStep = 2;
                    resetSlide();
                    entryDone = true;
                    startRound();
                    needsRedraw = true;
                }
            }
            else {
                flipAnswer = !flipAnswer;
                needsRedraw = true;
            }
        }

        // Consuming the key keeps the same press from being handled again on a later call.
        keyAction = -1;
    }

    /**
     * Step 0 draws the table, panel, balance and the typed digits on a black strip. drawSoftkeys
     * gets 34 instead of 40 as its first argument only for a valid amount, and 43 instead of 40 as
     * its second once a digit exists. Calling isEntryValid here also rewrites betAmount.
     */
    private void paintEntry(Graphics g) {
        if(betEntryStep == 0) {
            renderTable(g);
            drawFrame(g, clipX, clipY, clipWidth, clipHeight);
            this.hostSprite.paintFrame(g, 0, 120, 197, 0, 0, 0);
            updateSlide(g);
            g.setColor(0);
            g.fillRect(9, 239, 222, 28);
            bannerSprite.paintFrame(g, 0, 0, 236, 0, 0, 0);
            drawDigits(g, digitBuffer, 88, 246);
            drawSoftkeys(g, isEntryValid() ? 34 : 40, digitsEntered > 0 ? 43 : 40);
            needsRedraw = true;
            return;
        }

        // Step 1 draws the two options at x 55 and 147. The chosen one uses a highlighted frame
        // (28 for left, 29 for right), centred like the board selector; the other uses its plain
        // frame.
        if(betEntryStep == 1) {
            drawBoardBackdrop(g);
            if(flipAnswer) {
                cellSprite.paintFrame(g, 28, 55 - (cellSprite.frameWidth(1) - cellSprite.frameWidth(0) >> 1), 130 - (cellSprite.frameHeight(1) - cellSprite.frameHeight(0) >> 1), 0, 0, 0);
                cellSprite.paintFrame(g, 3, 147, 130, 0, 0, 0);
            }
            else {
                cellSprite.paintFrame(g, 2, 55, 130, 0, 0, 0);
                cellSprite.paintFrame(g, 29, 147 - (cellSprite.frameWidth(1) - cellSprite.frameWidth(0) >> 1), 130 - (cellSprite.frameHeight(1) - cellSprite.frameHeight(0) >> 1), 0, 0, 0);
            }

            font.drawString(g, messages[230], 240 - font.stringWidth(messages[230]) >> 1, 30);
            drawSoftkeys(g, 34, 40);
        }
    }

    /**
     * Zeroes all six slots and the digit count, so a new entry starts from an amount of 0.
     */
    private static void resetDigits() {
        for(int index = 0; index < 6; index++) {
            digitBuffer[index] = 0;
        }

        digitsEntered = 0;
    }

    // draws the entered amount right to left with a thousands separator and a "$" sign
    private static void drawDigits(Graphics g, int[] digits, int left, int top) {
        // Slots are 12 px wide, starting at left+72 and moving left. Positions 0 to 2 show digits
        // 0 to 2, position 3 holds the comma and positions 4 to 6 show digits 3 to 5, so
        // digitBuffer[0] is rightmost. With left 88 the slots run from x=160 down to x=88, and the
        // "$" lands at 72 after a further 4 px gap.
        int x = left + 72;
        for(int position = 0; position < 7; position++) {
            int digitIndex = position > 3 ? position - 1 : position;
            if(position == 3) {
                int width = font.stringWidth(",");
                font.drawString(g, ",", x + (12 - width >> 1), top);
            }
            else {
                int width = font.stringWidth("" + digits[digitIndex]);
                font.drawString(g, "" + digits[digitIndex], x + (12 - width >> 1), top);
                // The underline marks the slot the next digit will fill; after six digits no slot
                // matches, so none is drawn. Typing 1 and then 2 shows 21, because the first digit
                // stays in the units slot.
                if(digitIndex == digitsEntered) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(x, top + 15, 12, 2);
                }
            }

            x -= 12;
        }

        x -= 4;
        int width = font.stringWidth("$");
        font.drawString(g, "$", x + (12 - width >> 1), top);
    }

    /**
     * Rebuilds betAmount from the digits, weighting index i by 10 to the power i, and accepts a
     * nonzero amount up to balance/100. With a balance of 250000 the limit is 2500, and digits
     * {0,0,5,2,0,0} give 500 + 2000 = 2500, which passes; all zeros always fail.
     */
    private static boolean isEntryValid() {
        int limit = balance / 100;
        betAmount = 0;
        for(int position = 0; position < 6; position++) {
            int value = digitBuffer[position];
            for(int power = 0; power < position; power++) {
                value *= 10;
            }

            betAmount += value;
        }

        if(betAmount <= limit && betAmount != 0) {
            return true;
        }
        return false;
    }

    /**
     * casesView 1 draws the case alphabet. Because paintAlphabet switches casesView to 2 at
     * boardStage 3, the card phase below can start in the same frame.
     */
    private void paintPhase(Graphics g) {
        if(casesView == 1) {
            this.paintAlphabet(g);
        }

        if(casesView == 2) {
            // Card sprites are loaded from "/pt" only while either of the first two is missing.
            if((cardSprite == null) || (cardFrontSprite == null)) {
                loadDataTable("/pt");
                cardSprite = createDefaultFont(3, 0, null);
                cardFrontSprite = createFont(4, 0, null, true);
                cardBackSprite = createFont(5, 0, null, true);
                clearDataTable();
            }

            if(this.backgroundDirty) {
                clearScreen(g);
                this.paintAlphabet(g);
                dialogRedrawPending = false;
                cardSprite.playAnimation(0, 100, 53);
                // Cards sit in two columns of 13: x is id/13*133 + 7 and y is 46 + 18*(id%13) + 7,
                // so id 15 lands at (140, 89).
                cardFrontSprite.playAnimation(0, bonusCells[0] / 13 * 133 + 7, 46 + 18 * (bonusCells[0] % 13) + 7);
                cardBackSprite.playAnimation(0, lastCaseId / 13 * 133 + 7, 46 + 18 * (lastCaseId % 13) + 7);
                this.backgroundDirty = false;
            }

            if(this.spinnerSprite == null) {
                loadDataTable("/pt");
                this.spinnerSprite = createDefaultFont(6, 0, null);
                clearDataTable();
            }

            drawSpinner(g, true);
            needsRedraw = true;
            // lastCaseId chooses the view: 0 shows the full map, the first bonus cell shows the
            // top cards, 22 and above show the side cards, and anything else shows the selection.
            if(lastCaseId == 0) {
                this.paintFullMap(g);
            }
            else if(lastCaseId == bonusCells[0]) {
                drawTopCards(g);
            }
            else if(lastCaseId >= 22) {
                drawSideCards(g);
            }
            else {
                this.paintSelection(g);
            }

            needsRedraw = true;
        }
    }

    /**
     * Draws all 26 cards, passing true for values already out of play except the player's own. The
     * round shown is roundNumber, minus one while isFinished is set, because openSelectedCell advances
     * roundNumber at the moment a round ends.
     */
    private void paintAlphabet(Graphics g) {
        this.backdropSprite.paintFrame(g, 0, 120, 0, 0, 0, 0);
        for(int index = 0; index < 26; index++) {
            drawCard(g, index, 0, caseOpen[index] && index != ownCaseValueIndex);
        }

        int round = this.isFinished ? roundNumber - 1 : roundNumber;
        font.drawString(g, messages[73] + " " + round, 240 - font.stringWidth(messages[73] + " " + round) >> 1, 11);
        // Only intro stages 1 and 2 draw case labels; stage 3 switches to the card phase instead.
        if((this.boardStage != 2) && (this.boardStage != 1)) {
            if(this.boardStage == 3) {
                casesView = 2;
                needsRedraw = true;
            }
            return;
        }

        drawSoftkeys(g, 40, 35);
    }

    private void paintSelection(Graphics g) {
        // Draws the chosen card with flag true, then redraws it with flag false on top while
        // blinkStep is at most 5 and even.
        drawCard(g, lastCaseId, 0, true);
        // blink the chosen card for the first attempts
        if((blinkStep <= 5) && (blinkStep % 2 == 0)) {
            drawCard(g, lastCaseId, 0, false);
        }
    }

    /**
     * Redraws the backdrop and cards only inside a 60 by 60 clip at (70, 23), paints the card
     * sprite there, then restores the full 240 by 300 clip. The currentTrack check makes
     * playTrack(13) run once. Setting currentTrack to 13 also makes paintGame restart player 0 on
     * its next pass unless boardStage is 3.
     */
    private void paintFullMap(Graphics g) {
        g.setClip(70, 23, 60, 60);
        this.backdropSprite.paintFrame(g, 0, 120, 0, 0, 0, 0);
        for(int index = 0; index < 26; index++) {
            drawCard(g, index, 0, caseOpen[index] && index != ownCaseValueIndex);
        }

        if(cardSprite != null) {
            cardSprite.paint(g, 0, 0);
        }

        g.setClip(0, 0, 240, 300);
        if(this.currentTrack != 13) {
            playTrack(13);
            this.currentTrack = 13;
        }
    }

    /*
     * Draws a card-table board of 26 cases and runs one round as a state machine keyed on the numeric
     * gameState. Three entry points share that state: renderGame paints the branch for the current
     * state, tick advances its timers, and handleKeyInput reacts to keyAction. Shared static counters
     * (frameCounter, talkCycles, animFlags, hostFrame, dialogTopLine) are reset on almost every
     * transition, so each state counts its frames from zero. The end of a dialog or offer flows
     * through finishRound into decideOffer or beginNextStep. Those choose the next state from
     * countRemaining, a random roll and the force flags.
     */

    // Game canvas: card-table drawing, the round state machine, and the dialog and timing helpers.


  /**
   * Row of bonusCells[0]: 46 + 18 * (cell % 13). For cell 15 that is row 2, so cardY = 82 and the
   * 40-pixel clip spans y 69 to 109.
   */
  private void drawTopCards(Graphics g) {
    int cardY = 46 + 18 * (bonusCells[0] % 13);
    g.setClip(100, cardY + 7 - 20, 140, 40);
    backdropSprite.paintFrame(g, 0, 120, 0, 0, 0, 0);
    // Every case is redrawn, but only those crossing the clip band reach the screen.
    for (int i = 0; i < 26; i++) {
      // The active case is always drawn closed, even when caseOpen marks it as opened.
      drawCard(g, i, 0, caseOpen[i] && i != ownCaseValueIndex);
    }
    if (cardFrontSprite != null) {
      cardFrontSprite.paint(g, 0, 0);
    }
    g.setClip(0, 0, 240, 300);
    // Switches to track 12 once the front sprite's first state reaches 8. The currentTrack check
    // stops the switch from repeating every frame.
    if (currentTrack != 12 && cardFrontSprite != null && cardFrontSprite.states[0] == 8) {
      playTrack(12);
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
      drawCard(g, i, 0, caseOpen[i] && i != ownCaseValueIndex);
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
  private void drawCard(Graphics g, int index, int flags, boolean isOpen) {
    int caseFrame = 0;
    int y = 46 + 18 * (index % 13);
    int x = (index / 13) * 133;
    if (index >= 13) {
      if (index >= 22)
        caseFrame = 2;
      else
        caseFrame = 1;
    }

    // Text mode 1 is used for open cases and 2 for closed ones. It is reset to 0 at the end so
    // other text drawn with keyboardSprites keeps mode 0.
    if (isOpen) {
      keyboardSprites.drawMode = 1;
    } else {
      keyboardSprites.drawMode = 2;
    }

    if (isOpen) {
      g.setColor(8224126);
      g.fillRect(x, y, 107, 15);
    } else {
      caseSprite.paintFrame(g, caseFrame, x, y, flags, 0, 0);
    }

    String label = formatPrize(index);
    // Both branches place the label at x + 53, because x is 0 in the left column. The label sits
    // at y + 2.
    if (index < 13)
      keyboardSprites.drawString(g, label, 53, y + 7 - 5, Graphics.TOP | Graphics.HCENTER);
    else
      keyboardSprites.drawString(g, label, x + 53, y + 7 - 5, Graphics.TOP | Graphics.HCENTER);
    keyboardSprites.drawMode = 0;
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
   * Runs only in casesView 2. blinkStep rises every fourth call (frameCounter++ > 2 first
   * succeeds at 3). Once it passes 5, clockTicks climbs to 100, and 12 more calls later the round
   * resolves on lastCaseId.
   */
  private void updateRound() {
    if (casesView == 2) {
      if (blinkStep > 5) {
        if (clockTicks < 97) {
          clockTicks += 5;
          frameCounter = 0;
          return;
        } else if (frameCounter++ > 10) {
          clockTicks = 0;
          frameCounter = 0;
          blinkStep = 0;
          // Ids of 24 and above are tested first, so they take priority even if bonusCells[0] is
          // also 24 or more.
          if (lastCaseId == 0 || lastCaseId == bonusCells[0] || lastCaseId >= 24) {
            setSubScreen(7);
            int messageId = 0;
            if (lastCaseId == 25) {
              animating = true;
              lockSprite.playAnimation(0, 120, 236);
            }

            if (lastCaseId >= 24) {
              // A special-ending message is chosen from four consecutive ids starting at 172.
              messageId = 172 + Math.abs(randomInRange(0, 1000) % 4);
            } else if (lastCaseId == 0) {
              messageId = 221;
            } else if (lastCaseId == bonusCells[0]) {
              messageId = 220;
            }

            talkCycles = 0;
            dialogTopLine = 0;
            // The last argument is 3 only for the bonus-cell ending, and -1 otherwise.
            showDialog(messageId, "", 216, lastCaseId == bonusCells[0] ? 3 : -1);
          } else {
            // Before the board has been cleared, the round goes back to the intro subscreen. After
            // clearing, the score path runs instead.
            if (!hasCleared) {
              setSubScreen(2);
              resetState();
              boardStage = 1;
            } else {
              showScoreMessage();
              frameCounter = 0;
              lastCaseId = -1;
              setSubScreen(4);
              resetState();
              gameState = 2;
              balance = computeOffer();
              int wholeBalance = balance / 100;
              isSpecialPrize = false;
              if (wholeBalance >= minBonusBalance && wholeBalance <= maxBonusBalance) {
                int roll = Math.abs(randomInRange(0, 1000));
                // Remainders 0 to 40 of the 0 to 99 range trigger the swap, about 41 in 100 rolls,
                // and only when balance / 100 is inside the bonus range.
                if (roll % 100 <= 40) {
                  isSpecialPrize = true;
                  balance = bonusValues[0] * 100;
                }

              }
              // A pending bonus forces the swap regardless of range or roll, and it is consumed
              // here.
              if (forceSpecialPrize) {
                isSpecialPrize = true;
                balance = bonusValues[0] * 100;
                forceSpecialPrize = false;
              }
            }
          }
        }
      } else if (frameCounter++ > 2) {
        blinkStep++;
        frameCounter = 0;
      }
    }
  }

  private void resetState() {
    revealStep = 0;
    animPhase = 0;
    pickRandomCell();
  }

  private void checkTransition() {
    if (casesView == 2) {
      // Keys 6 or 17 set blinkStep to 6, which skips the counting stage of updateRound and goes
      // straight to the clock.
      if (keyAction == 6 || keyAction == 17) {
        blinkStep = 6;
      }
    } else if (casesView == 1 && keyAction == 19) {
      // In casesView 1, key 19 returns to subscreen 4 from states 8 and 10, or to subscreen 2
      // during intro stages 1 or 2.
      frameCounter = 0;
      if (gameState == 8 || gameState == 10) {
        setSubScreen(4);
      } else if (boardStage == 2 || boardStage == 1) {
        setSubScreen(2);
        boardStage = 1;
      }
    }
  }

  private void renderGame(Graphics g) {
    updateState();
    // Sprites are loaded lazily with the same bracket: loadDataTable, then createDefaultFont, then
    // clearDataTable. The same pattern repeats for dialogSprite, cachedSprite, lightSprite and
    // bannerSprite.
    if (panelBackdropSprite == null) {
      loadDataTable("/ab");
      panelBackdropSprite = createDefaultFont(0, 0, null);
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
        hostFrame = 0;
      }

      if (gameState != 5) {
        hostSprite.paintFrame(g, 0, 120, 197, 0, 0, 0);
        hostSprite.paintFrame(g, 20, 120, 197, 0, 0, 0);
      }
      if (gameState == 9)
        drawSoftkeys(g, 38, 40);
    }

    if (gameState == 1 || gameState == 2) {
      introRunning = false;
      drawHost(g);
      drawSoftkeys(g, 38, 37);
    } else if (gameState == 3) {
      drawHost(g);
      dialogRedrawPending = false;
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
      if (hostFrame != introFrames.length - 1) {
        drawBackdrop(g);
        hostSprite.paintFrame(g, introFrames[introFrames.length - 1], 120, 197, 0, 0, 0);
        hostFrame = introFrames.length - 1;
        drawSoftkeys(g, 38, 40);
        g.setClip(0, 0, 240, 300);
        dialogRedrawPending = true;
      }
      drawHost(g);

      updateSlide(g);
    } else if (gameState == 4) {
      dialogRedrawPending = false;
      if (hostFrame == 0) {
        drawBackdrop(g);
        hostSprite.paintFrame(g, 0, 120, 197, 0, 0, 0);
        g.setClip(0, 277, 240, 23);
        g.setClip(0, 0, 240, 300);
        drawSoftkeys(g, 40, 40);
      }

      drawHost(g);
      // When animFlags is 1 the outcome dialog opens from the draw loop. It uses the same order of
      // outcome flags as key 6 in handleKeyInput.
      if (animFlags == 1) {
        backgroundDirty = true;
        if (isChanceBonus) {
          showWinMessage();
        } else if (isSuperCaseBonus) {
          showBustMessage();
        } else if (isDoubleBonus) {
          showTieMessage();
        } else {
          showDialog(118, "^" + messages[119], 204, 1);
          gameState = 7;
        }
        hostFrame = 0;
        animFlags = 1;
      }

      needsRedraw = true;
      updateSlide(g);
      if (slideStep == 3) {
        noDealSprite.paint(g, 0, 0);
      }
    } else if (gameState == 7) {
      inputLocked = false;
      if (hostFrame == 0) {
        drawSoftkeys(g, 38, 40);
      }

      drawHost(g);
      if (revealPhase < 1) {
        updateSlide(g);
        if (slideStep == 3) {
          noDealSprite.paint(g, 0, 0);
        }
      } else {
        // Runs on the first reveal frame (revealLength still 0) or after a page change set
        // dialogRedrawPending.
        if (revealLength == 0 || dialogRedrawPending) {
          dialogRedrawPending = false;
          g.setClip(clipX - 3, -4, clipWidth + 6, 82);
          g.setClip(0, 0, 240, 300);
        }

        String amountText = null;
        if (isSpecialPrize) {
          amountText = messages[210];
        } else {
          amountText = formatNumber(formatScore(balance));
        }
        amountSprite.stringWidth(amountText);
        // Index of the last character, which tick uses as the upper bound of revealedDigits.
        revealLength = amountText.length() - 1;
        if (isSpecialPrize) {
          displayText = amountText;
          updateSlide(g);
        } else {
          displayText = "";
          updateSlide(g);
          int digitWidth = font.stringWidth("0");
          // The addition binds before the shift, so digitsRightX = (240 + 6 * digitWidth) / 2. For
          // digitWidth 10 that is 150, and digit i lands at 150 - 10 * (i + 1), so the last character is drawn at 140.
          int digitsRightX = 240 + 6 * digitWidth >> 1;
          // Digits are drawn right to left; the fourth one is shifted to make room for the separator.
          for (int i = 0; i < revealedDigits; i++) {
            // The shift for i == 3 is half the gap between a digit and a comma. For digitWidth 10
            // and a comma 4 wide, it is 3 pixels.
            font.drawString(
                g,
                "" + amountText.charAt(amountText.length() - i - 1),
                digitsRightX + digitWidth * (-i - 1) + (i == 3 ? (digitWidth - font.stringWidth(",")) >> 1 : 0),
                promptY + 5);
          }

          if (dialogSprite == null) {
            loadDataTable("/bo");
            dialogSprite = createDefaultFont(1, 0, null);
            clearDataTable();
            playTrack(14);
          }

          // Marks the slot of the next digit at digitsRightX - digitWidth * revealedDigits until every
          // character has
          // been revealed.
          if (revealedDigits < revealLength + 1) {
            if (lastDrawnDigit != revealedDigits) {
              dialogSprite.playAnimation(0, digitsRightX + digitWidth * -revealedDigits, promptY, true);
              lastDrawnDigit = revealedDigits;
            }
            dialogSprite.paint(g, 0, 0);
          }
        }

      }
    } else if (gameState == 9) {
      if (!dealAccepted) {
        drawHost(g);
      } else if (dealShown) {
        drawHost(g);
      }

      // The short-circuit means frameCounter counts only after the dialog has shown twice as many
      // timer steps as it has lines. The round then ends on the 32nd counted frame.
      if (talkCycles >= 2 * dialogLineCount && frameCounter++ > 30) {
        finishRound();
      }

      needsRedraw = true;
      if (isMoving) {
        loadDataTable("/bo");
        cachedSprite = createDefaultFont(2, 0, null);
        clearDataTable();
        cachedSprite.playAnimation(0, 120, 225);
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
      hostSprite.paintFrame(g, 0, 120, 197, 0, 0, 0);
      g.setClip(0, 0, 240, 300);
      // One-time setup on entering state 8. setInputCooldown is called with 3, and displayText
      // holds the amount or the restart message.
      if (backgroundDirty) {
        setInputCooldown(3);
        String amountText = null;
        if (isSpecialPrize) {
          amountText = messages[210];
        } else {
          amountText = formatNumber(formatScore(balance));
        }
        displayText = amountText;
        drawSoftkeys(g, 38, 39);
        dialogRedrawPending = false;
        backgroundDirty = false;
      }

      g.setClip(0, 0, 240, 300);
      blinkFrame = cycleAnimFrame(blinkFrame);
      drawChoiceButtons(g);
      if (lightSprite == null) {
        loadDataTable("/qu");
        lightSprite = createDefaultFont(0, 0, null);
        clearDataTable();
      }

      // The light frame and its x position follow rightSelected, the selected button, which
      // handleChoiceKey flips.
      if (!rightSelected) {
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
      drawHost(g);
      drawOptionButtons(g);
      if (leftSelected) {
        lightSprite.paintFrame(g, 13, 100, 178, 0, 0, 0);
      } else {
        lightSprite.paintFrame(g, 14, 139, 178, 0, 0, 0);
      }
    }
    drawPrompt(g);
  }

  private void renderTable(Graphics g) {
    panelBackdropSprite.drawMode = 0;
    panelBackdropSprite.paintFrame(g, 0, 120, 150, 0, 0, 0);
    // The cursor and selector are hidden in phases 19, 9, 10 and 51. The cursor is placed from
    // point 1 of cellSprite.
    if (phase != 19 && phase != 9 && phase != 10 && phase != 51) {
      cursorSprite.paintFrame(g, 0, 170 + (cellSprite.frameWidth(1) >> 1),
          112 + cellSprite.frameHeight(1), 0, 0, 0);
      drawSymbol(g);
    }
  }

  /**
   * Returns to state 3 with animFlags 8 and a full repaint, and drops the lock sprite.
   */
  private void resetRound() {
    lockSprite = null;
    backgroundDirty = true;
    enterPlayState();
    hostFrame = 0;
    animFlags = 8;
    needsRedraw = true;
  }

  /**
   * Takes one roll from 0 to 99 and checks outcomes in a fixed order. With 2 cases left, a roll up
   * to 60 (or forceWin) cancels. Next, with balance / 100 below 30000, a roll up to 30 (or
   * forceLose) sets isSuperCaseBonus. A roll above 35 without forceNoOffer shows the offer again.
   * Anything else sets isDoubleBonus. For example, a roll of 33 with balance / 100 at 40000 ends in
   * isDoubleBonus.
   */
  private void decideOffer() {
    int remaining = countRemaining() + 1;
    int random = Math.abs(randomInRange(0, 1000)) % 100;

    if ((remaining == 2 && random <= 60) || forceWin) {
      isChanceBonus = true;
      resetRound();
      return;
    }
    int wholeBalance = balance / 100;
    if ((wholeBalance < 30000 && random <= 30) || forceLose) {
      isSuperCaseBonus = true;
      resetRound();
      return;
    }
    if (random > 35 && !forceNoOffer) {
      lockSprite = null;
      frameCounter = 0;
      talkCycles = 0;
      mouthFrame = 0;
      setSubScreen(9);
      loaded = true;
      // The force flags are cleared only on this branch. The other outcomes leave them set.
      this.forceWin = false;
      this.forceLose = false;
      this.forceNoOffer = false;
    } else {
      isDoubleBonus = true;
      resetRound();
    }
  }

  private void beginNextStep() {
    isFinished = false;
    blinkStep = 0;
    inputLocked = false;
    int remaining = countRemaining() + 1;
    // With 2 cases left, or with forceFinalReveal set, the round goes to startRound. The flag is consumed
    // here. Otherwise another offer phase begins.
    if (remaining == 2 || forceFinalReveal) {
      this.forceFinalReveal = false;
      startRound();
    } else {
      beginOfferPhase();
    }
  }

  private void enterPlayState() {
    hostFrame = 0;
    gameState = 3;
  }

  /**
   * Enters state 10 with every shared counter zeroed and a full repaint. The three message helpers
   * below call it before opening their dialogs 211, 212 and 213.
   */
  private void enterResultState() {
    animFlags = 1;
    frameCounter = 0;
    mouthFrame = 0;
    talkCycles = 0;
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
    int lineCount = wrappedLines.length;
    int linesPerPage = dialogLineCount;
    if (dialogTopLine + linesPerPage < lineCount) {
      dialogTopLine += linesPerPage;
      talkCycles = 0;
      dialogRedrawPending = true;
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
    int lineCount = wrappedLines.length;
    int linesPerPage = dialogLineCount;
    if (dialogTopLine + linesPerPage < lineCount) {
      talkCycles = 0;
      dialogTopLine += linesPerPage;
      if (wrappedLines.length == 5) {
        dialogLineCount = 3;
        clipHeight = dialogLineCount * 17 + 9;
        clipY = 75 - clipHeight - 1 - 3;
      }
      dialogRedrawPending = true;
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
    // dialogTopLine is set past the end and frameCounter to 21, so the very next advanceAfterDelay
    // call (21 > 20) moves on to state 4.
    dialogTopLine = wrappedLines.length + 1;
    frameCounter = 21;
    animFlags = 0;
    backgroundDirty = true;
    hostSprite.isPlaying = false;
    hostFrame = 0;
    needsRedraw = true;
  }

  private void beginOfferPhase() {
    idleTicks = 0;
    animFlags = 1;
    hostFrame = 0;
    animTimer = 0;
    isScorePanelSliding = true;
    boardStage = 1;
    setSubScreen(2);
    noDealSprite = null;
    // The message is chosen by whether firstDelay is greater than 1, and likewise by roundNumber
    // for %S. The widths are measured here so the draw code does not recompute them.
    footerText = messages[74] + " " + firstDelay + " "
        + messages[firstDelay > 1 ? 75 : 76];
    footerWidth = font.stringWidth(footerText);
    headerText = messages[73];
    headerText = replaceAll(headerText, "%N", roundNumber + "");
    headerText = replaceAll(headerText, "%S", "" + messages[roundNumber > 1 ? 203 : 202]);
    cursorShiftX = font.stringWidth(headerText);
    wrappedLines = null;
    blinkPhase = 0;
    pulseStep = 0;
    rightSelected = true;
    gameState = 2;
    hostSprite.isPlaying = false;
    needsRedraw = true;
    scorePanelY = 300;
  }

  private void startRound() {
    // With an accepted deal, isSuperCaseBonus takes the base price, scaled by 100 unless bonusPrizeIndex
    // is 0. isDoubleBonus takes balance / 100 - betAmount, plus 2 * betAmount when doubleWon, then
    // scales by 100. For example, balance / 100 = 50000 and betAmount = 1000 with doubleWon give
    // 51000, so the bet is 5100000.
    if (dealAccepted) {
      if (isSuperCaseBonus) {
        bet = bonusTable[bonusPrizeIndex];
        if (bonusPrizeIndex != 0) {
          bet *= 100;
        }
      } else if (isDoubleBonus) {
        int wholeBalance = balance / 100;
        if (doubleWon) {
          bet = (betAmount << 1) + (wholeBalance - betAmount);
        } else {
          bet = wholeBalance - betAmount;
        }
        bet *= 100;
      } else {
        bet = balance;
      }
    } else if (caseFlags[ownCaseValueIndex] != -1) {
      bet = basePrices[ownCaseValueIndex] * 100;
    } else {
      bet = basePrices[ownCaseValueIndex];
    }
    hasCleared = false;
    revealStep = 0;
    isRevealBoxShown = true;
    mouthFrame = 0;
    talkCycles = 0;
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
      // goes straight to phase 2. Phase 2 adds a digit every 20 ticks until revealedDigits passes
      // revealLength, then steps it back. Phase 3 waits 20 more ticks, resets everything and
      // enters state 8.
      if (revealPhase < 1) {
        if (frameCounter++ > 20) {
          frameCounter = 1;
          revealPhase++;
          wrappedLines = null;
          wrappedLines = bigFont.wrapText(messages[119 + revealPhase], 204);
          talkCycles = 0;
          dialogLineCount = wrappedLines.length;
          needsRedraw = true;
        }
      } else if (revealPhase == 1) {
        frameCounter = 1;
        talkCycles = 0;
        revealPhase++;
        needsRedraw = true;
      } else if (revealPhase == 2) {
        if (frameCounter++ % 20 == 0) {
          revealedDigits++;
          frameCounter = 1;
          if (revealedDigits > revealLength) {
            revealPhase++;
            revealedDigits--;
          }
          needsRedraw = true;
        }
      } else if (frameCounter++ % 20 == 0) {
        revealedDigits = 0;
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
      toggleBlinkPhase();
    } else if (gameState == 10) {
      toggleBlinkPhaseByTimer();
    }

  }

  /**
   * Each state accepts its own keys, and every handled key returns at once. In state 5, keys count
   * only after renderGame has set introRunning.
   */
  private void handleKeyInput() {
    if (gameState == 1) {
      if (keyAction == 18) {
        openPauseMenu();
        return;
      }
      if (keyAction == 17 || keyAction == 6) {
        advanceText();
        return;
      }
      if (keyAction == 19) {
        beginOfferPhase();
        return;
      }
    } else if (gameState == 2) {
      if (keyAction == 18) {
        openPauseMenu();
        return;
      }
      if (keyAction == 17 || keyAction == 6) {
        advanceTextPage();
        return;
      }
      if (keyAction == 19) {
        backgroundDirty = true;
        enterPlayState();
        animFlags = 8;
        needsRedraw = true;
        return;
      }
    } else if (gameState == 3) {
      if (keyAction == 18) {
        openPauseMenu();
        return;
      }
      if (keyAction == 6) {
        showRandomMessage();
        animFlags = 64;
        backgroundDirty = true;
        hostSprite.isPlaying = false;
        return;
      }
    } else if (gameState == 4) {
      if (keyAction == 6) {
        if (isChanceBonus) {
          showWinMessage();
        } else if (isSuperCaseBonus) {
          showBustMessage();
        } else if (isDoubleBonus) {
          showTieMessage();
        } else {
          showDialog(118, "" + messages[119], 204, 1);
          gameState = 7;
        }
        hostFrame = 0;
        animFlags = 1;
        backgroundDirty = true;
        return;
      }
    } else if (gameState == 5) {
      if (introRunning) {
        if (keyAction == 18) {
          openPauseMenu();
          return;
        }
        if (keyAction == 19) {
          // Putting dialogTopLine past the end and frameCounter at 21 skips any remaining pages and
          // moves on to state 4 immediately.
          dialogTopLine = wrappedLines.length + 1;
          frameCounter = 21;
          advanceAfterDelay();
          return;
        }
        if (keyAction == 6 || keyAction == 17) {
          frameCounter = 21;
          advanceAfterDelay();
          return;
        }
      }
    } else if (gameState == 7) {
      if (keyAction == 18) {
        openPauseMenu();
        return;
      }
    } else if (gameState == 8) {
      if (!inputLocked) {
        handleChoiceKey();
      }
      return;
    } else if (gameState == 10) {
      handleGameTypeKey();
      return;
    } else if (gameState == 9) {
      if (keyAction == 18) {
        openPauseMenu();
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
      hostFrame = 0;
      animFlags = 16;
    }

  }

    /*
     * Runs the host-and-prize game screen: the key handlers read the static keyAction and move the
     * selection flags, gameState and casesView, and the draw methods paint buttons, the animated
     * host, the round's prize and the staged result screen. The host animation is driven by the
     * animFlags bit set, with hostFrame and animTimer stepping through paired frame and delay
     * tables. continueRound picks the round's prize into balance, in cents, and may turn it into
     * the jackpot. drawFinalReveal then moves through the stages in revealStep, decides
     * beatOwnCase and draws totals, sparkles, the losing animation or the host sliding in. The
     * static frameCounter is shared as a tick counter by many of these methods, and setting
     * needsRedraw asks for another paint.
     */


   /**
    * Flips blinkPhase on every fourth call: the shared frameCounter runs 0, 1, 2, 3 and the call
    * that sees 3 flips and resets it. Because frameCounter is shared, other tickers that run in the
    * same frame change this rate.
    */
   private void toggleBlinkPhase() {
      if (frameCounter++ > 2) {
         frameCounter = 0;
         if (blinkPhase == 0) {
            blinkPhase = 1;
         }
         else {
            blinkPhase = 0;
         }
         needsRedraw = true;
      }
   }

   /**
    * Reads keyAction for the take-or-play choice. Code 19 opens sub screen 3, with boardStage 2 and
    * casesView 1, and code 18 restarts the intro. Codes 17 and 6 confirm, and any other code
    * returns with only a repaint requested. Confirming the right option starts the host's exit;
    * confirming the left one takes the prize and goes straight to the greeting dialog.
    */
   private void handleChoiceKey() {
      needsRedraw = true;
      if (keyAction != 5 && keyAction != 7 && keyAction != 15 && keyAction != 16) {
         if (keyAction == 19) {
            frameCounter = 0;
            setSubScreen(3);
            boardStage = 2;
            casesView = 1;
            return;
         }
         if (keyAction == 18) {
            openPauseMenu();
            return;
         }
         if (keyAction == 17 || keyAction == 6) {
            // Restarts the count that drawChoiceButtons uses to blink the confirmed button.
            blinkStep = 0;
            if (rightSelected) {
               introRunning = true;
               needsRedraw = true;
               frameCounter = 0;
               // Sets the talk count to twice the message length so the mouth stops moving.
               talkCycles = 2 * wrappedLines.length;
               if (currentTrack != 6) {
                  playTrack(6);
               }
               specialPrizeTaken = false;
               // drawHost checks for exactly 144 first and plays hostSprite's full animation until
               // it stops, then returns to plain talking (1).
               animFlags = 144;
               hostSprite.playAnimation(0, 120, 197);
               return;
            }
            lockSprite = null;
            // Taking the prize: the current amount is recorded in bet, and the result screen
            // opens in summary mode.
            bet = balance;
            dealAccepted = true;
            revealStep = 0;
            frameCounter = 0;
            gameState = 1;
            bannerSprite = null;
            isRevealBoxShown = true;
            gameState = 9;
            frameCounter = 0;
            backgroundDirty = true;
            showDialog(-1, pickStatusMessage(), 204, -1);
            if (currentTrack != 7) {
               playTrack(7);
            }
            // With specialPrizeTaken set, the summary shows messages[210] in place of the score.
            if (isSpecialPrize) {
               specialPrizeTaken = true;
            }
         }
         return;
      }
      // Left/right keys switch the selected option
      rightSelected = !rightSelected;
   }

   /**
    * Same flip-every-fourth-call rule as toggleBlinkPhase, but it counts on animTimer, which the
    * host animations also use.
    */
   private void toggleBlinkPhaseByTimer() {
      if (animTimer++ > 2) {
         animTimer = 0;
         if (blinkPhase == 0) {
            blinkPhase = 1;
         }
         else {
            blinkPhase = 0;
         }
         needsRedraw = true;
      }
   }

   /**
    * blinkStep cycles 0..4 and the selected button uses its highlighted frame (base + 2) on
    * counts 2, 3 and 4, so it is lit three calls out of five. Drawing is clipped to the 37-pixel
    * button strip at y 178, and the clip is restored to the full 240x300 screen afterwards.
    */
   private void drawOptionButtons(Graphics graphics) {
      int leftFrame = 8;
      int rightFrame = 9;
      blinkStep = (blinkStep + 1) % 5;
      if (blinkStep >= 2) {
         if (leftSelected) {
            leftFrame += 2;
         }
         else {
            rightFrame += 2;
         }
      }
      graphics.setClip(0, 178, 240, 37);
      // The host frame is redrawn under the buttons unless the only running animation is the
      // blink.
      if (animFlags != 2) {
         hostSprite.paintFrame(graphics, 0, 120, 197, 0, 0, 0);
      }
      bannerSprite.paintFrame(graphics, leftFrame, 18, 178, 0, 0, 0);
      bannerSprite.paintFrame(graphics, rightFrame, 139, 178, 0, 0, 0);
      graphics.setClip(0, 0, 240, 300);
      // Keeps repainting so the blink continues.
      needsRedraw = true;
   }

   /**
    * Confirming with the left option plays the first flagged game type, tested in the order single,
    * multi, bonus. Only the single game clears dealAccepted. With the right option, or with no type
    * flagged, all flags are cleared and declineBonusGame then leaveBonusOffer run. Codes 5, 7, 15
    * and 16 toggle leftSelected, and code 18 restarts the intro.
    */
   private void handleGameTypeKey() {
      if (keyAction != 5 && keyAction != 7 && keyAction != 15 && keyAction != 16) {
         if (keyAction == 18) {
            openPauseMenu();
            return;
         }
         if (keyAction == 17 || keyAction == 6) {
            if (!leftSelected) {
               if (isChanceBonus) {
                  dealAccepted = true;
                  isChanceBonus = false;
               }
               if (isSuperCaseBonus) {
                  dealAccepted = true;
                  isSuperCaseBonus = false;
               }
               if (isDoubleBonus) {
                  dealAccepted = true;
                  isDoubleBonus = false;
               }
            }
            else {
               if (currentTrack != 7) {
                  playTrack(7);
               }
               if (isChanceBonus) {
                  dealAccepted = false;
                  prepareLabel(0);
                  setSubScreen(53);
                  leaveBonusOffer();
                  return;
               }
               if (isSuperCaseBonus) {
                  dealAccepted = true;
                  prepareLabel(1);
                  setSubScreen(53);
                  leaveBonusOffer();
                  return;
               }
               if (isDoubleBonus) {
                  dealAccepted = true;
                  prepareLabel(2);
                  setSubScreen(53);
                  leaveBonusOffer();
                  return;
               }
            }
            declineBonusGame();
            leaveBonusOffer();
         }
         return;
      }
      leftSelected = !leftSelected;
   }

   /**
    * Before a choice, the selected button blinks three calls out of five, using frame 7 for the
    * right one or frame 6 for the left. After a choice, it is lit on even counts while
    * blinkStep is at most 5. blinkStep grows by one each call, plus one more every fourth
    * call through frameCounter, so it passes 5 after a few flashes and the choice is carried out.
    */
   private void drawChoiceButtons(Graphics graphics) {
      int leftFrame = 1;
      int rightFrame = 2;
      if (!introRunning) {
         blinkStep = (blinkStep + 1) % 5;
         if (blinkStep >= 2) {
            if (rightSelected) {
               rightFrame = 7;
            }
            else {
               leftFrame = 6;
            }
         }
      }
      else {
         // Blink the chosen button a few times, then carry out the choice
         if (blinkStep <= 5) {
            if (blinkStep % 2 == 0) {
               if (rightSelected) {
                  rightFrame = 7;
               }
               else {
                  leftFrame = 6;
               }
            }
         }
         else if (rightSelected) {
            gameState = 9;
            frameCounter = 0;
            backgroundDirty = true;
            showDialog(-1, pickStatusMessage(), 204, -1);
         }
         else {
            lockSprite = null;
            bet = balance;
            dealAccepted = true;
            revealStep = 0;
            frameCounter = 0;
            gameState = 1;
            bannerSprite = null;
            isRevealBoxShown = true;
            gameState = 9;
            frameCounter = 0;
            backgroundDirty = true;
            showDialog(-1, pickStatusMessage(), 204, -1);
         }
         blinkStep++;
         if (frameCounter++ > 2) {
            blinkStep++;
            frameCounter = 0;
         }
         blinkPhase = 0;
         needsRedraw = true;
      }
      bannerSprite.paintFrame(graphics, leftFrame, 5, 178, 0, 0, 0);
      bannerSprite.paintFrame(graphics, rightFrame, 139, 178, 0, 0, 0);
   }

   private void drawSymbol(Graphics graphics) {
      if (ownCaseValueIndex != -1) {
         cellSprite.paintFrame(graphics, 28 + (activeCell - 1), 170, 112, 0, 0, 0);
      }
   }

   /**
    * animFlags equal to 144 plays hostSprite's full animation and ends in plain talking (1).
    * Otherwise each set bit draws one layer in a fixed order: 2 blink, 4 idle, 0x20 celebration, 1
    * and 0x40 talking mouths, 8 intro, 0x10 outro. Bits can combine; for example 3 draws the
    * blink, then the mouth clipped to 42x43 at (100,102). Bit 0x80 is turned into plain talking.
    * The bottom panel always comes last, using frame 37 before gameState 3 and frame 40 from then
    * on.
    */
   public final void drawHost(Graphics graphics) {
      if (animFlags == 144 && hostSprite.isPlaying) {
         graphics.setClip(40, 120, 170, 190);
         drawBackdrop(graphics);
         graphics.setClip(0, 0, 240, 300);
         hostSprite.paint(graphics, 0, 0);
         if (!hostSprite.isPlaying) {
            animFlags = 1;
            hostFrame = 0;
         }
         drawSoftkeys(graphics, 38, 40);
         return;
      }
      if ((animFlags & 0x80) != 0) {
         animFlags = 1;
         needsRedraw = true;
      }
      if ((animFlags & 2) != 0) {
         graphics.setClip(40, 120, 170, 190);
         drawBackdrop(graphics);
         hostSprite.paintFrame(graphics, blinkFrames[hostFrame], 120, 197, 0, 0, 0);
         animateBlink();
         graphics.setClip(0, 0, 240, 300);
      }
      if ((animFlags & 4) != 0) {
         graphics.setClip(40, 120, 170, 190);
         drawBackdrop(graphics);
         hostSprite.paintFrame(graphics, idleFrames[hostFrame], 120, 197, 0, 0, 0);
         animateIdle();
      }
      if ((animFlags & 0x20) != 0) {
         // The celebration body is redrawn only on the call right after a frame change, when
         // animTimer is 0.
         if (animTimer == 0) {
            graphics.setClip(10, 140, 180, 150);
            graphics.setClip(0, 0, 240, 300);
            drawBackdrop(graphics);
            hostSprite.paintFrame(graphics, 20, 120, 197, 0, 0, 0);
            graphics.setClip(0, 0, 240, 300);
            hostSprite.paintFrame(graphics, celebrateFrames[hostFrame], 120, 197, 0, 0, 0);
         }
         animateCelebration();
      }
      if ((animFlags & 1) != 0) {
         graphics.setClip(100, 102, 42, 43);
         hostSprite.paintModule(graphics, 19, mouthFrame, 120, 197, 0, 0, 0);
         animateTalking();
         graphics.setClip(0, 0, 240, 300);
      }
      if ((animFlags & 0x40) != 0) {
         graphics.setClip(100, 102, 42, 43);
         hostSprite.paintFrame(graphics, mouthFrames[mouthFrame], 120, 197, 0, 0, 0);
         animateTalking();
         graphics.setClip(0, 0, 240, 300);
      }
      if ((animFlags & 8) != 0) {
         graphics.setClip(100, 92, 144, 188);
         drawBackdrop(graphics);
         hostSprite.paintFrame(graphics, introFrames[hostFrame], 120, 197, 0, 0, 0);
         animateIntro();
         graphics.setClip(0, 0, 240, 300);
      }
      if ((animFlags & 0x10) != 0) {
         graphics.setClip(100, 92, 144, 188);
         drawBackdrop(graphics);
         hostSprite.paintFrame(graphics, outroFrames[hostFrame], 120, 197, 0, 0, 0);
         animateOutro();
         graphics.setClip(0, 0, 240, 300);
      }
      graphics.setClip(0, 0, 240, 300);
      if (gameState < 3) {
         drawSoftkeys(graphics, 38, 37);
         return;
      }
      drawSoftkeys(graphics, 38, 40);
   }

   /**
    * The mouth frame advances every seventh call (frameCounter reaching 6). Passing frame 1
    * completes one cycle and sends it back to 0. Once talkCycles reaches 2 * dialogLineCount, the
    * mouth stays on frame 2; for example, dialogLineCount 2 gives four cycles. A finished cycle may
    * also add the blink bit.
    */
   private void animateTalking() {
      if (talkCycles < 2 * dialogLineCount) {
         if (frameCounter++ > 5) {
            mouthFrame++;
            frameCounter = 0;
         }
         if (mouthFrame > 1) {
            talkCycles++;
            mouthFrame = 0;
            // Now and then start a blink, at most once every ten seconds
            if (Math.abs(randomInRange(0, 1000)) % 5 == 0 && System.currentTimeMillis() - lastBlinkTime >= 10000L) {
               animFlags |= 2;
               lastBlinkTime = System.currentTimeMillis();
               hostFrame = 0;
            }
            if (talkCycles >= 2 * dialogLineCount) {
               mouthFrame = 2;
            }
         }
      }
      needsRedraw = true;
   }

   /**
    * Plays the blink once: after the last frame, bit 2 is cleared so other layers keep running. A
    * frame with delay d is shown for d + 2 calls, since the check passes only when the
    * pre-increment timer exceeds d.
    */
   private void animateBlink() {
      if (animTimer++ > blinkDelays[hostFrame]) {
         hostFrame++;
         if (hostFrame > blinkFrames.length - 1) {
            animFlags &= ~2;
            hostFrame = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * Wraps back to the first frame, so idle keeps running until its bit is cleared elsewhere.
    */
   private void animateIdle() {
      if (animTimer++ > idleDelays[hostFrame]) {
         hostFrame++;
         if (hostFrame > idleDelays.length - 1) {
            hostFrame = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * When the last frame ends, animFlags is replaced with 1, which drops every other layer and
    * leaves only talking.
    */
   private void animateCelebration() {
      if (animTimer++ > celebrateDelays[hostFrame]) {
         hostFrame++;
         if (hostFrame > celebrateDelays.length - 1) {
            animFlags = 1;
            hostFrame = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * Steps hostFrame back so the last intro frame stays valid, then switches to talking mode 0x40
    * with a fresh mouth cycle.
    */
   private void animateIntro() {
      if (animTimer++ > introDelays[hostFrame]) {
         hostFrame++;
         if (hostFrame > introDelays.length - 1) {
            hostFrame--;
            animFlags = 64;
            mouthFrame = 0;
            frameCounter = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * Like animateIntro, but ends in talking mode 1.
    */
   private void animateOutro() {
      if (animTimer++ > outroDelays[hostFrame]) {
         hostFrame++;
         if (hostFrame > outroDelays.length - 1) {
            hostFrame--;
            animFlags = 1;
            mouthFrame = 0;
            frameCounter = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * The full static scene is drawn only when backgroundDirty is set. While a cutscene plays,
    * backgroundDirty is set again every call, so the scene is cleared and rebuilt under each
    * cutscene frame. animating follows the sprite's playing flag, so the host returns on the call
    * after the cutscene ends.
    */
   private void drawHostScreen(Graphics graphics) {
      updateState();
      if (backgroundDirty) {
         clearScreen(graphics);
         drawBackdrop(graphics);
         hostSprite.paintFrame(graphics, 0, 120, 197, 0, 0, 0);
         hostSprite.paintFrame(graphics, 20, 120, 197, 0, 0, 0);
         drawSoftkeys(graphics, 38, 37);
         backgroundDirty = false;
      }
      if (!animating) {
         drawHost(graphics);
      }
      else {
         if (currentTrack != 11) {
            playTrack(11);
            currentTrack = 11;
         }
         lockSprite.paint(graphics, 0, 0);
         animating = lockSprite.isPlaying;
         backgroundDirty = true;
      }
      needsRedraw = true;
   }

   private void advanceMessagePage() {
      if (dialogTopLine + dialogLineCount < wrappedLines.length) {
         if (frameCounter++ > 20) {
            dialogTopLine += dialogLineCount;
            frameCounter = 0;
            needsRedraw = true;
            dialogRedrawPending = true;
            return;
         }
      }
      else if (!animating && frameCounter++ > 10) {
         continueRound();
         talkCycles = 0;
      }
   }

   /**
    * Code 18 restarts the intro; codes 19, 6 and 17 skip the message and stop any cutscene.
    */
   private void handleMessageKey() {
      if (keyAction == 18) {
         openPauseMenu();
         return;
      }
      if (keyAction == 19 || keyAction == 6 || keyAction == 17) {
         continueRound();
         animating = false;
      }
   }

   /** Leaves the bonus-game offer once it is answered, so its buttons are no longer shown. */
   private void leaveBonusOffer() {
      gameState = 2;
      blinkStep = 0;
      backgroundDirty = true;
      needsRedraw = true;
   }

   /** A declined bonus game ends the game with the deal, as a plain DEAL does. */
   private void declineBonusGame() {
      startRound();
   }

   /**
    * Phase 9, the final reveal: the table and the host under the reveal box. On the first frame
    * the result is judged and saved, and loaded is cleared so that a key can end the level once
    * the box has finished.
    */
   private void drawFinalReveal(Graphics g) {
      if (loaded) {
         loaded = false;
         int ownCaseValue = caseFlags[ownCaseValueIndex] != -1 ? basePrices[ownCaseValueIndex] * 100 : basePrices[ownCaseValueIndex];
         beatOwnCase = bet >= ownCaseValue;
         hasLost = clearedFlag && bet / 100 < levelThresholds[cellIndex - 1];
         recordGameResult();
         recordScore();
      }
      renderTable(g);
      hostSprite.paintFrame(g, 0, 120, 197, 0, 0, 0);
      hostSprite.paintFrame(g, 20, 120, 197, 0, 0, 0);
      drawBox(g);
      needsRedraw = true;
   }

   /**
    * When play is not allowed, sub screen 2 opens with boardStage 1. Otherwise a prize in cents
    * is picked and converted to whole dollars for the jackpot range test; for example, 25000 cents
    * is tested as 250.
    */
   private void continueRound() {
      if (!hasCleared) {
         setSubScreen(2);
         resetState();
         boardStage = 1;
         return;
      }
      showScoreMessage();
      frameCounter = 0;
      lastCaseId = -1;
      setSubScreen(4);
      resetState();
      balance = computeOffer();
      int dollars = balance / 100;
      isSpecialPrize = false;
      // Prizes within the jackpot range become the jackpot now and then
      if (dollars >= minBonusBalance && dollars <= maxBonusBalance && Math.abs(randomInRange(0, 1000)) % 100 <= 40) {
         isSpecialPrize = true;
         balance = bonusValues[0] * 100;
      }
      // A forced jackpot applies to one round only and then clears itself.
      if (forceSpecialPrize) {
         isSpecialPrize = true;
         balance = bonusValues[0] * 100;
         forceSpecialPrize = false;
      }
      gameState = 2;
      // The round message starts at its first line and is shown two lines per page.
      dialogLineCount = 2;
      talkCycles = 0;
      dialogTopLine = 0;
   }

   /**
    * Amounts below glyphIndex get a "C" prefix, so 75 becomes "C75". Others show whole dollars
    * with the cents dropped, so 12345 becomes "$123".
    */
   public final String formatScore(int amount) {
      if (amount < glyphIndex) {
         return "C" + amount;
      }
      return "$" + (amount / 100);
   }

   /**
    * A prize unit of -1 means the value is in cents, shown as "500C". Otherwise a text id, if
    * present, replaces the number and is returned as it is; without one the value is shown as
    * dollars, such as "$500". An amount is passed through formatNumber.
    */
   public final String formatPrize(int index) {
      String value = basePrices[index] + "";
      String text;
      if (caseFlags[index] == -1) {
         text = value + "C";
      }
      else if (amountMessageIds[index] != -1) {
         return messages[amountMessageIds[index]];
      }
      else {
         text = "$" + value;
      }
      return formatNumber(text);
   }

    /*
     * Drives the game's screens on one canvas: it formats price strings, draws a reveal box that steps
     * through animation frames, builds and draws framed dialog panels with wrapped text, runs the main
     * menu and its key handling, picks random hint and status lines, and steps an intro sequence. Most
     * state is static and shared between methods, with messages, font, phase, selectedItem, revealStep and
     * frameCounter read and written from many places. showDialog must run before drawFrame, because it
     * fills wrappedLines, dialogLineCount and dialogTopLine. finishLevel captures hasCompletedLevel
     * before clearLevelState clears the flags that check reads. runIntro is then driven frame by frame
     * through introStep.
     */

    // Main game canvas: menus, dialogs, price labels and the intro sequence.


    /**
     * Turns a string ending in a digit and 'P' into a dollar-cents form. For example "25P" becomes
     * "$0,25" and "5P" becomes "$0,05". Strings of length 0 or 1 come back unchanged.
     */
    public static final String formatPrice(String s) {
        int textLength;
        if ((textLength = s.length()) > 1) {
            if (s.charAt(textLength - 1) == 'P' && s.charAt(textLength - 2) >= '0' && s.charAt(textLength - 2) <= '9') {
                // With only two characters there is a single digit, so an extra 0 pads it to two
                // places.
                if (textLength <= 2) s = "$0,0" + s.substring(0, textLength - 1);
                else s = "$0," + s.substring(0, textLength - 1);
            } else if (s.charAt(0) == '$') s = "$" + s.substring(1);
        }
        return s;
    }

    /**
     * Inserts comma separators from the right. The string must not be empty, because charAt(0) is
     * read before any length check.
     */
    public final String formatNumber(String s) {
        StringBuffer stringbuffer = new StringBuffer(s);
        int textLength = s.length();
        int minLength = 4;
        // A leading non-digit such as '$' raises the threshold, so "$1234" (length 5) gets a comma
        // but "$123" does not.
        if (s.charAt(0) < '0' || s.charAt(0) > '9') minLength++;
        if (s.length() >= minLength) {
            // First comma goes three places from the end: "$12345" becomes "$12,345".
            stringbuffer.insert(textLength - 3, ',');
            // Second comma goes six places from the original end. "1234567" becomes "1234,567" and
            // then "1,234,567". "$123456" (length 7, leading non-digit) stays at "$123,456".
            if (s.length() > 7 || s.length() == 7 && s.charAt(0) >= '0' && s.charAt(0) <= '9') stringbuffer.insert(textLength - 6, ',');
            if (s.length() > 10 || s.length() == 10 && s.charAt(0) >= '0' && s.charAt(0) <= '9') stringbuffer.insert(textLength - 9, ',');
        }
        s = new String(stringbuffer);
        return s;
    }

    /**
     * Ends the level once the reveal box has passed step 11 and the answer is no longer shown;
     * playback is stopped before finishLevel tears down the sprites.
     */
    private void checkLevelEnd() {
        if (revealStep >= 11 && !isRevealBoxShown) {
            stopPlayer();
            finishLevel();
        }
    }

    /**
     * Returns true when the level should continue to sub-screen 10 rather than the title screen.
     * It sets isBannerVisible on the paths where beatOwnCase is true, and runIntro later reads
     * it to decide whether to show the banner dialog.
     */
    private boolean hasCompletedLevel() {
        // Cleared first, so every call leaves the flag matching only the current result.
        isBannerVisible = false;
        if (isSpecialPrize && specialPrizeTaken && beatOwnCase && !isSuperCaseBonus) {
            isBannerVisible = true;
            return true;
        }
        if (ownCaseValueIndex == bonusCells[0] && !dealAccepted && beatOwnCase) {
            isBannerVisible = true;
            return true;
        }
        // Every remaining true path needs hasLost to be false; losing always sends the player to
        // the title screen.
        if (isSpecialPrize && !specialPrizeTaken && !beatOwnCase && !hasLost)
            return true;
        if (isSpecialPrize && specialPrizeTaken && isDoubleBonus && !beatOwnCase && !hasLost)
            return true;
        if (isSpecialPrize && specialPrizeTaken && isSuperCaseBonus && !beatOwnCase && !hasLost)
            return true;
        return ownCaseValueIndex == bonusCells[0] && dealAccepted && !beatOwnCase && !hasLost;
    }

    private void finishLevel() {
        // Must be captured before clearLevelState, which clears isSpecialPrize and specialPrizeTaken, and
        // after which ownCaseValueIndex is -1; those are the values this check reads.
        boolean continuesLevel = hasCompletedLevel();
        previousSubScreen = -1;
        selectedItem = chosenItem;
        clearLevelState();
        ownCaseValueIndex = -1;
        System.gc();
        // On the continue path introStep is reset so runIntro starts again from its loading state on
        // sub-screen 10.
        if (continuesLevel) {
            introStep = 0;
            setSubScreen(10);
        } else {
            loadTitleSprites();
            setScreen(12);
        }
        // Clears the pending key and every one-shot mode flag, so nothing carries into the next
        // screen.
        keyAction = -1;
        needsRedraw = true;
        isChanceBonus = false;
        isSuperCaseBonus = false;
        isDoubleBonus = false;
        forceWin = false;
        forceLose = false;
        forceNoOffer = false;
    }

    /**
     * Drops references to per-level sprites and restores layout values: hostSlideX to -65,
     * revealBoxOffsetY to 12 and ownCaseValueIndex to -1.
     */
    private void clearLevelState() {
        logoImage = null;
        backgroundSprite = null;
        bannerSprite = null;
        lockSprite = null;
        fadeStep = 0;
        drawBackground = true;
        hostSlideX = -65;
        frameCounter = 0;
        hasCleared = false;
        animPhase = 0;
        revealedDigits = 0;
        isRevealBoxShown = false;
        cellSprite = null;
        revealBoxSprite = null;
        dialogSprite = null;
        backdropSprite = null;
        caseSprite = null;
        // The shared panel sprites are kept when the level continues, and are released together
        // with panelBackdropSprite only when it does not. This call runs before isSpecialPrize and
        // specialPrizeTaken are cleared below.
        if (!hasCompletedLevel()) {
            hostSprite = null;
            frameSprite = null;
            buttonSprite = null;
            keyboardSprites = null;
            introAnimSprite = null;
            panelBackdropSprite.release(1);
        }
        isSpecialPrize = false;
        specialPrizeTaken = false;
        revealBoxOffsetY = 12;
        ownCaseValueIndex = -1;
        resetSlide();
        entryDone = false;
        isFinished = false;
    }

    /**
     * Draws the reveal box and advances its animation by one step per call. The drawing and the
     * timing both depend on revealStep.
     */
    private void drawBox(Graphics g) {
        // Two nested one-pixel outlines, then a filled interior drawn in colour 0.
        g.setColor(-1188417);
        g.drawRect(38, 84, 163, 153);
        g.setColor(-7178423);
        g.drawRect(39, 85, 161, 151);
        g.setColor(0);
        g.fillRect(40, 86, 160, 150);
        // The base animation frame is revealStep itself, placed at x 120 plus revealBoxOffsetX and y 150 plus
        // revealBoxOffsetY.
        revealBoxSprite.paintFrame(g, revealStep, 120 + revealBoxOffsetX, 150 + revealBoxOffsetY, 0, 0, 0);
        // At step 7, while the countdown runs, a symbol frame 96 + symbolIndex is overlaid.
        if (revealStep == 7 && countdownTicks > 0) {
            int symbolIndex = bonusRanges[boardRow][boardCol] - 1;
            if (phase == 9) {
                symbolIndex = activeCell - 1;
                // A table cell index overrides activeCell. For example tableRow 2 and tableCol
                // 1 give symbolIndex 9, so frame 105.
                if (isSuperCaseBonus) symbolIndex = tableRow * 4 + tableCol;
                if (isDoubleBonus) symbolIndex = flipAnswer ? 0 : 1;
            }
            revealBoxSprite.paintFrame(g, 96 + symbolIndex, 120 + revealBoxOffsetX, 150 + revealBoxOffsetY, 0, 0, 0);
        }
        // At step 10 the price first appears, and the tier decides which state playTrack
        // receives.
        if (revealStep == 10) {
            String priceText = buildPriceText();
            int prizeIndex;
            if (phase != 9) {
                drawTierBar(g, caseValueIndices[bonusRanges[boardRow][boardCol] - 1], 0);
                prizeIndex = lastCaseId;
                // Tier thresholds on the letter count: 1 or less gives state 16, below 13 gives 4,
                // below 22 gives 5, and anything else gives 15. A count of 15 therefore selects
                // state 5.
                if (caseValueIndices[bonusRanges[boardRow][boardCol] - 1] <= 1) {
                    if (currentTrack != 16) {
                        playTrack(16);
                        currentTrack = 16;
                    }
                } else if (caseValueIndices[bonusRanges[boardRow][boardCol] - 1] < 13) {
                    if (currentTrack != 4) {
                        playTrack(4);
                        currentTrack = 4;
                    }
                } else if (caseValueIndices[bonusRanges[boardRow][boardCol] - 1] < 22) {
                    if (currentTrack != 5) {
                        playTrack(5);
                        currentTrack = 5;
                    }
                } else if (currentTrack != 15) {
                    playTrack(15);
                    currentTrack = 15;
                }
            } else {
                drawTierBar(g, ownCaseValueIndex, 0);
                prizeIndex = ownCaseValueIndex;
                // In phase 9 the tier comes from the answer instead: state 16 when it is correct,
                // otherwise 15.
                if (beatOwnCase) {
                    if (currentTrack != 16) {
                        playTrack(16);
                        currentTrack = 16;
                    }
                } else if (currentTrack != 15) {
                    playTrack(15);
                    currentTrack = 15;
                }
            }
            // After entry the dealer line replaces the price and is drawn at once, without the
            // clip strip.
            if (entryDone) {
                String dealerLine = doubleWon ? messages[225] : messages[226];
                priceTextX = 125 - (font.stringWidth(dealerLine) >> 1);
                font.drawString(g, dealerLine, priceTextX, clipBottom);
            } else if (amountMessageIds[prizeIndex] != -1) {
                priceText = messages[amountMessageIds[prizeIndex]];
                priceTextX = 125 - (font.stringWidth(priceText) >> 1);
            }
            keyboardSprites.stringWidth(priceText);
            // The text is drawn only inside a five-pixel-high strip starting at 146 + revealBoxOffsetY,
            // so just a slice of it shows on this first step.
            g.setClip(0, -10 + (156 + revealBoxOffsetY), 240, 5);
            if (!entryDone) font.drawString(g, priceText, priceTextX, clipBottom);
            // Restores the full 240 by 300 clip for later drawing.
            g.setClip(0, 0, 240, 300);
        } else if (revealStep > 10) {
            // From step 11 on, the same text is drawn without the strip, so it appears in full.
            String revealedText = buildPriceText();
            int revealedPrizeIndex;
            if (phase != 9) {
                drawTierBar(g, caseValueIndices[bonusRanges[boardRow][boardCol] - 1], 1);
                revealedPrizeIndex = lastCaseId;
            } else {
                drawTierBar(g, ownCaseValueIndex, 1);
                revealedPrizeIndex = ownCaseValueIndex;
            }
            if (entryDone) {
                String revealedDealerLine = doubleWon ? messages[225] : messages[226];
                priceTextX = 125 - (font.stringWidth(revealedDealerLine) >> 1);
                font.drawString(g, revealedDealerLine, priceTextX, clipBottom);
            } else if (amountMessageIds[revealedPrizeIndex] != -1) {
                revealedText = messages[amountMessageIds[revealedPrizeIndex]];
                priceTextX = 125 - (font.stringWidth(revealedText) >> 1);
            }
            keyboardSprites.stringWidth(revealedText);
            if (!entryDone) font.drawString(g, revealedText, priceTextX, clipBottom);
        }
        // Past step 11, phase 9 clears isRevealBoxShown after two more frames. Phase 2 waits about
        // fifteen frames, then rewinds the box and selects the next letter.
        if (revealStep > 11) {
            if (phase == 9) {
                if (frameCounter++ > 1) isRevealBoxShown = false;
            } else if (frameCounter++ > 14 && phase == 2) {
                revealStep = 0;
                animPhase = 0;
                isRevealBoxShown = false;
                openSelectedCell();
            }
        } else if (frameCounter++ >= 0) {
            // Up to step 11 the counter is zeroed on every call, so each call either spends one
            // countdown frame or moves to the next step.
            frameCounter = 0;
            if (countdownTicks > 0) countdownTicks--;
            else {
                // Step 11 is tested before the >= 8 branch, so it gets finalHoldTicks, while steps 8
                // to 10 get stepHoldTicks.
                revealStep++;
                if (revealStep == 7) countdownTicks = symbolHoldTicks;
                else if (revealStep == 11) countdownTicks = finalHoldTicks;
                else if (revealStep >= 8) countdownTicks = stepHoldTicks;
            }
            // Three increments of 26 bring animPhase to its limit of 78.
            if (animPhase < 78) animPhase += 26;
        }
    }

    /**
     * Builds the price label and sets priceTextX to centre it at x 125.
     */
    private String buildPriceText() {
        String s = null;
        // Outside phase 9 the label comes from formatPrize and skips comma formatting.
        if (phase != 9) s = formatPrize(caseValueIndices[bonusRanges[boardRow][boardCol] - 1]);
        else {
            // Table values are multiplied by 100 and divided back, so only zero or negative values
            // take the " P" branch. A value of 250 yields "$250".
            if (isSuperCaseBonus) {
                if (bonusPrizeIndex != 0) {
                    int i = bonusTable[bonusPrizeIndex] * 100;
                    if (i < 100) s = i + " P";
                    else s = "$" + i / 100;
                } else {
                    int j = bonusTable[bonusPrizeIndex];
                    s = j + "C";
                }
            } else if (caseFlags[ownCaseValueIndex] != -1) {
                // The price is looked up with the absolute value of ownCaseValueIndex, in the same
                // dollar-or-"C" form as the table.
                int k = basePrices[Math.abs(ownCaseValueIndex)] * 100;
                if (k < 100) s = k + "C";
                else s = "$" + k / 100;
            } else {
                int l = basePrices[Math.abs(ownCaseValueIndex)];
                s = l + "C";
            }
            // Commas are added afterwards, so a base price of 25000 becomes "$25000" and then
            // "$25,000".
            s = formatNumber(s);
        }
        priceTextX = 125 - (font.stringWidth(s) >> 1);
        return s;
    }

    /**
     * Fills the tier bar with one of three colours, using the same 22 and 13 thresholds as
     * drawBox.
     */
    private void drawTierBar(Graphics g, int prizeIndex, int j) {
        if (prizeIndex >= 22) g.setColor(3211045);
        else if (prizeIndex >= 13) g.setColor(16721271);
        else g.setColor(4813019);
        g.fillRect(79, 143, 92, 22);
    }

    private void loadTitleFont() {
        // The title font is built while the data table loaded from "/igms" is in place; the table
        // is cleared right after.
        loadDataTable("/igms");
        titleFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:", true);
        clearDataTable();
        // Records when the resources finished loading.
        startTime = System.currentTimeMillis();
    }

    /**
     * Draws the five pause menu entries, messages 15 to 19, centred at x 120, with arrows beside
     * the entry whose index equals selectedItem.
     */
    private void drawPauseMenu(Graphics g) {
        g.setClip(0, 0, 240, 300);
        // The title font is loaded on first use only.
        if (titleFont == null) loadTitleFont();
        clearScreen(g);
        drawBoardBackdrop(g);
        int messageIndex = 15;
        // messageIndex runs over message indices 15 to 19 while row counts rows from 0, so each
        // row's y comes from row.
        for (int row = 0; messageIndex <= 19; row++) {
            String label = messages[messageIndex];
            // Entry 16 shows its on or off suffix, messages 11 or 12, from soundEnabled; the else
            // binds to the inner if.
            if (messageIndex == 16) if (soundEnabled) label += " " + messages[11];
            else label += " " + messages[12];
            int labelWidth = font.stringWidth(label);
            int labelX = 120 - (labelWidth >> 1);
            // Rows are 36 pixels apart: row 0 gives y 63, row 2 gives 135 and row 4 gives 207.
            int labelY = 150 - (2 - row) * 36 - 15;
            font.drawString(g, label, labelX, labelY);
            // The arrows are pushed outward by bracketOffset, and the highlighted entry also sets the
            // menu state.
            if (selectedItem == messageIndex) {
                // selection arrows on both sides of the highlighted entry
                font.paintModule(g, 1, 0, labelX - 8 - bracketOffset - 3, labelY, 0, 0, 0);
                font.paintModule(g, 1, 0, (labelX + labelWidth + 8) + bracketOffset + 3, labelY, 1, 0, 0);
                advanceBracketOffset(5);
            }
            messageIndex++;
        }
        drawSoftkeys(g, 34, 40);
        // Requests another frame every time, so the menu keeps repainting while it is shown.
        needsRedraw = true;
    }

    /**
     * Moves the menu highlight or triggers the highlighted entry, depending on keyAction.
     */
    private void handlePauseMenuKey() {
        switch (keyAction) {
            // Moving down wraps from 19 back to 15.
            case 9:
            case 14:
                selectedItem++;
                if (selectedItem > 19) selectedItem = 15;
                needsRedraw = true;
                break;

            // Moving up wraps from 15 back to 19.
            case 3:
            case 13:
                selectedItem--;
                if (selectedItem < 15) selectedItem = 19;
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
     * Acts on the entry in selectedItem. Most entries set screenId and go to state 8 only when
     * hasBackButton is true.
     */
    private void selectMenuItem() {
        switch (selectedItem) {
            case 15:
                backgroundDirty = true;
                if (hasBackButton) {
                    screenId = 9;
                    playTrack(8);
                } else {
                    // dialogRedrawPending is forced only when previousSubScreen is
                    // neither 2 nor 52.
                    if (previousSubScreen != 2 && previousSubScreen != 52) dialogRedrawPending = true;
                    setSubScreen(menuReturnSubScreen);
                }
                break;

            case 16:
                // Flips the mode, and turning it off also stops playback.
                soundEnabled = !soundEnabled;
                if (!soundEnabled) stopPlayer();
                if (hasBackButton) playTrack(8);
                break;

            case 17:
                backgroundDirty = true;
                selectedItem = 0;
                screenId = 24;
                if (hasBackButton) playTrack(8);
                break;

            case 18:
                if (hasBackButton) {
                    screenId = 23;
                    playTrack(8);
                } else phase = 6;
                break;

            case 19:
                screenId = 17;
                if (hasBackButton) playTrack(8);
                break;
        }
        // Any entry that left phase above 1, such as entry 18 setting phase 6, also moves to state
        // 8.
        if (phase > 1) playTrack(8);
    }

    /**
     * Shows message 21 centred at y 143, together with the case labels.
     */
    private void drawQuitPrompt(Graphics g) {
        clearScreen(g);
        String s = messages[21];
        font.drawString(g, s, 120 - (font.stringWidth(s) >> 1), 143);
        drawSoftkeys(g, 41, 42);
    }

    /**
     * Key 18 resets to screen 21 and clears per-level state. Key 19 either locks slot 22 or sets
     * phase 5, depending on hasBackButton.
     */
    private void handleQuitPromptKey() {
        if (keyAction == 18) {
            previousSubScreen = -1;
            phase = 0;
            selectedItem = chosenItem;
            animFrame = -10;
            setScreen(21);
            hasBackButton = false;
            clearedFlag = false;
            dialogMode = 1;
            clearLevelState();
            needsRedraw = true;
        } else if (keyAction == 19) {
            // With a back button the choice is stored in screenId; otherwise phase changes
            // directly.
            if (hasBackButton) screenId = 22;
            else phase = 5;
            needsRedraw = true;
        }
    }

    /**
     * Prepares a dialog. messageId is a message index, or -1 to use text as the whole text. width is the panel
     * width, and visibleLines is the number of visible lines, or -1 for all of them.
     */
    private void showDialog(int messageId, String text, int width, int visibleLines) {
        wrappedLines = null;
        String message = null;
        if (messageId != -1) {
            // text is appended to the looked-up message before any placeholder is replaced.
            message = messages[messageId] + text;
            // Messages 68 to 71 take savedName in place of "%S".
            if (messageId >= 68 && messageId <= 71) message = replaceAll(message, "%S", savedName);
            else if (messageId == 234) {
                String betText = formatScore(bet);
                betText = formatNumber(betText);
                // A bet of exactly 50 gets "." and the bet value appended after comma formatting.
                if (bet == 50) betText += "." + bet;
                message = replaceAll(message, "%S", betText);
            }
            // Wrapping width leaves 6 pixels of padding inside the panel.
            wrappedLines = bigFont.wrapText(message, width - 6);
        } else wrappedLines = bigFont.wrapText(text, width - 6);
        // With visibleLines set to -1 every wrapped line is visible; otherwise visibleLines lines are shown starting at
        // dialogTopLine.
        if (visibleLines == -1) dialogLineCount = wrappedLines.length;
        else dialogLineCount = visibleLines;
        dialogTopLine = 0;
        // Height is 17 pixels per line plus 9, the same line step drawWrappedText uses. Three
        // lines give 60.
        int height = dialogLineCount * 17 + 9;
        // Centres the box on x 120. A width of 204 gives x 18, and a height of 60 gives y 13.
        clipX = 120 - (width >> 1);
        clipY = 75 - height + 1 - 3;
        clipWidth = width;
        clipHeight = height;
        talkCycles = 0;
        mouthFrame = 0;
        frameCounter = 0;
        // Scroll position and timers start from zero for each new dialog.
        dialogRedrawPending = true;
    }

    /**
     * Draws a dialog panel at the given rectangle: the slide header only while moving or fading,
     * then the frame, then the text on top.
     */
    private void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        // The header is clipped to the panel rectangle, and the full clip is restored before the
        // panel is drawn.
        if (isMoving || isSliding) drawSlideHeader(g);
        g.setClip(0, 0, 240, 300);
        drawPanelBackground(g, x, y, width, height);
        drawWrappedText(g, wrappedLines, x, y, width, height);
    }

    private void drawTextPanel(Graphics g, String lines[], int x, int y, int width, int height) {
        drawPanelBackground(g, x, y, width, height);
        drawWrappedText(g, lines, x, y, width, height);
    }

    /**
     * Tiles the panel frame from frameSprite and fills the inside with white, then adds a button
     * tile that depends on phase.
     */
    private void drawPanelBackground(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        int edgeTileWidth = frameSprite.tileWidth(0);
        int sideTileHeight = frameSprite.tileHeight(1);
        int sideY = y + frameSprite.tileHeight(0);
        int edgeX = x;
        int sideTileWidth = frameSprite.tileWidth(1);
        g.setClip(0, 0, 240, 300);
        // Edge tiles are clipped 6 pixels in from each side, so they stop short of the corner
        // tiles.
        g.setClip(x + 6, y, width - 12, height);
        // top edge
        for (int edgeEndX = edgeX + width; edgeX < edgeEndX; edgeX += edgeTileWidth)
            frameSprite.paintModule(g, 0, 0, edgeX, y, 0, 0, 0);

        g.setClip(0, 0, 240, 300);
        // The side loop starts below the top edge tile and is clipped 6 pixels short of the
        // bottom.
        int sideEndY = sideY + height;
        g.setClip(x, y, width, height - 6);
        // side edges with a white fill between them
        for (; sideY < sideEndY; sideY += sideTileHeight) {
            frameSprite.paintModule(g, 0, 1, x, sideY, 0, 0, 0);
            g.setColor(16777215);
            g.fillRect(x + sideTileWidth, sideY, width - sideTileWidth, sideTileHeight);
            frameSprite.paintModule(g, 0, 1, x + width, sideY, 1, 0, 0);
        }

        g.setClip(0, 0, 240, 300);
        // Corner tiles are drawn last, with variants 0 to 3 selecting the four corners.
        g.setClip(x, y, width, height);
        frameSprite.paintModule(g, 0, 2, x, y, 0, 0, 0);
        frameSprite.paintModule(g, 0, 2, x + width, y, 1, 0, 0);
        frameSprite.paintModule(g, 0, 2, x, y + height, 2, 0, 0);
        frameSprite.paintModule(g, 0, 2, x + width, y + height, 3, 0, 0);
        g.setClip(0, 0, 240, 300);
        // The bottom edge uses variant 2 of the edge tile, with the same 6-pixel inset.
        g.setClip(x + 6, y, width - 12, height);
        // bottom edge
        for (int bottomX = x, bottomEndX = x + width; bottomX < bottomEndX; bottomX += edgeTileWidth)
            frameSprite.paintModule(g, 0, 0, bottomX, y + height, 2, 0, 0);

        g.setClip(0, 0, 240, 300);
        // Phases 0, 4, 7 and 9 get button tile 0 at x 94 and phase 10 gets tile 1 at x 50. Other
        // phases get no button.
        if (phase == 0 || phase == 4 || phase == 7) buttonSprite.paintModule(g, 0, 0, 94, (y + height) - 2, 0, 0, 0);
        else if (phase == 10) buttonSprite.paintModule(g, 0, 1, 50, (y + height) - 2, 0, 0, 0);
        else if (phase == 9) buttonSprite.paintModule(g, 0, 0, 94, (y + height) - 2, 0, 0, 0);
    }

    /**
     * Draws the visible window of lines, starting 6 pixels below the panel top and centred on x
     * 120.
     */
    private void drawWrappedText(Graphics g, String lines[], int x, int y, int width, int height) {
        y += 6;
        for (int line = dialogTopLine; line < dialogTopLine + dialogLineCount; line++)
            if (line < lines.length) {
                // Each drawn line moves the baseline down by 17 pixels.
                bigFont.drawString(g, lines[line], 120 - (bigFont.stringWidth(lines[line]) >> 1), y);
                y += 17;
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
        if (!caseOpen[25] && ownCaseValueIndex != 25 || ownCaseValueIndex == 25 && caseOpen[25]) return messages[96 + Math.abs(randomInRange(0, 1000) % 4)];
        // Once any of cases 21 to 25 is open (case 25 counting only when it is not in play), hints
        // come from 106 to 108 while some remain closed, and from 103 to 105 once all are open.
        if (caseOpen[25] && ownCaseValueIndex != 25 || caseOpen[24] || caseOpen[23] || caseOpen[22] || caseOpen[21]) {
            if (!caseOpen[25] && ownCaseValueIndex != 25 || !caseOpen[24] || !caseOpen[23] || !caseOpen[22] || !caseOpen[21]) {
                int i;
                // never repeat the previous message
                for (; (i = Math.abs(randomInRange(0, 1000)) % 3) == lastHintPick; ) ;
                // Storing the pick in lastHintPick is what lets the next call skip it.
                lastHintPick = i;
                return messages[106 + lastHintPick];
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
            for (; (j = Math.abs(randomInRange(0, 1000)) % 4) == lastStatusPick; ) ;
            // Stored so the next fallback pick from messages 134 to 137 differs from this one.
            lastStatusPick = j;
            return messages[134 + lastStatusPick];
        }
        // After the deal, the same case 25 condition used for hints chooses messages 123 to 124 or
        // 120 to 122.
        if (!caseOpen[25] && ownCaseValueIndex != 25 || ownCaseValueIndex == 25 && caseOpen[25]) return messages[123 + Math.abs(randomInRange(0, 1000) % 2)];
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

        return i == 1;
    }

    /**
     * Runs one frame of the intro sequence and always redraws the scene afterwards.
     */
    public final void runIntro(Graphics g) {
        // Set on every call so the intro keeps animating.
        needsRedraw = true;
        switch (introStep) {
            case 0:
                loadDataTable("/sf");
                introBannerSprite = createDefaultFont(0, 0, null);
                // introAnimSprite is created only when missing, because clearLevelState keeps it when the
                // level continues.
                if (introAnimSprite == null) introAnimSprite = createDefaultFont(0, 0, null);
                clearDataTable();
                // The banner path shows dialog 227, 204 pixels wide with every line visible, and
                // slides the banner in from y -100.
                if (isBannerVisible) {
                    bannerY = -100;
                    showDialog(227, "", 204, -1);
                    introStep = 1;
                    drawBackground = true;
                } else {
                    // Without the banner the animation starts at the centre and the banner is
                    // placed at 162 at once, skipping the slides.
                    introAnimSprite.playAnimation(0, 120, 150);
                    // Case 3 follows, which passes to 4 and then 5, one frame each.
                    bannerY = 162;
                    introStep = 3;
                    drawBackground = false;
                }
                dialogRedrawPending = false;
                break;

            case 1:
                // Starting from -100 it takes 14 steps of 20, reaching 180, before the next call
                // clamps to 162 and moves on.
                if (bannerY >= 162) {
                    bannerY = 162;
                    introStep = 2;
                } else {
                    // Moves the banner down 20 pixels per frame.
                    bannerY += 20;
                }
                break;

            case 2:
                // From the -65 set by clearLevelState, ten steps of 10 pass 30, and the value is then
                // clamped.
                if (drawBackground) {
                    hostSlideX += 10;
                    // At 30 the background slide ends, and the sequence moves to state 5, which
                    // has no case and only redraws.
                    if (hostSlideX >= 30) {
                        hostSlideX = 30;
                        drawBackground = false;
                        backgroundDirty = false;
                        introStep = 5;
                    }
                }
                break;

            // Cases 3 and 4 each spend one frame before reaching state 5.
            case 3:
                introStep = 4;
                break;

            case 4:
                introStep = 5;
                break;
        }
        // Drawn every call, whatever the state, so state 5 simply keeps the final scene on screen.
        drawBannerScreen(g);
    }

    /*
     * Drives the game's canvas screens: a staged resource loader, a second staged loader, a
     * bonus-title slide-in, a banner screen and an animated main menu. Each draw method is called once
     * per frame and advances its own counters, several of them shared statics such as frameCounter, so
     * only one of these screens may be running at a time. Loaders do one resource group per frame by
     * pairing loadDataTable, createFont and clearDataTable, and end by switching screen. The menu
     * opens with a clip wipe, draws every item once, then repaints only the selector brackets as key
     * handling moves the highlight.
     */


   /**
    * Draws the board and banner, choosing the sprite draw mode by isBannerVisible, then adds
    * extras chosen by introStep. Only cases 2 and 5 draw anything extra. Case 5 also moves the
    * clipped overlay through animateTalking before drawing it.
    */
   public final void drawBannerScreen(Graphics g) {
      if (this.isBannerVisible) {
         panelBackdropSprite.drawMode = 0;
         renderTable(g);
         introBannerSprite.drawMode = 0;
         introBannerSprite.paintFrame(g, 0, 120, this.bannerY, 0, 0, 0);
      } else {
         panelBackdropSprite.drawMode = 1;
         panelBackdropSprite.paintFrame(g, 0, 120, 150, 0, 0, 0);
         panelBackdropSprite.drawMode = 0;
         introBannerSprite.drawMode = 1;
         introBannerSprite.paintFrame(g, 0, 120, this.bannerY, 0, 0, 0);
         introBannerSprite.drawMode = 0;
      }

      switch (this.introStep) {
         case 0:
         case 1:
            break;
         case 2:
            if (this.isBannerVisible) {
               this.drawSparkles(g);
               hostSprite.paintFrame(g, 26, this.hostSlideX, 190, 0, 0, 0);
            }
            break;
         case 4:
            break;
         case 5:
            if (this.isBannerVisible) {
               this.drawSparkles(g);
               hostSprite.paintFrame(g, 26, this.hostSlideX, 190, 0, 0, 0);
               hostSprite.paintModule(g, 28, mouthFrame, -85, 75, 0, 0, 0);
               this.animateTalking();
               this.drawFrame(g, clipX, clipY, clipWidth, clipHeight);
            } else {
               introAnimSprite.paint(g, 0, 0);
            }

            if (!this.drawBackground) {
               // Blinking prompt: shown for five frames, hidden until the counter passes ten
               if (animCounter++ < 5) {
                  String text;
                  font.drawString(g, text = messages[49], 240 - font.stringWidth(text) >> 1, 282);
                  return;
               }

               if (animCounter <= 10) {
                  return;
               }

               animCounter = 0;
               return;
            }
            break;
         default:
            break;
      }

   }

   // Scatters small coloured dots at random positions on the screen.
   public final void drawSparkles(Graphics g) {
      // Ten rounds over the first ten palette entries give 100 dots of 3x3 pixels, so colorPalette
      // needs at least ten colours. The modulo keeps each dot inside the 240x300 screen, and the
      // -3 shifts its corner up to three pixels off the top or left edge.
      for(int round = 0; round < 10; ++round) {
         for(int colorIndex = 0; colorIndex < 10; ++colorIndex) {
            g.setColor(colorPalette[colorIndex]);
            g.fillArc(Math.abs(randomInRange(0, 1000)) % 240 - 3, Math.abs(randomInRange(0, 1000)) % 300 - 3, 3, 3, 0, 360);
         }
      }

   }

   /**
    * Runs only when introStep is 5. It stops playback, drops the sprites used by that banner, unloads
    * part of the board sprite, reloads the title sprites and moves to screen 12.
    */
   private void leaveIntro() {
      if (this.introStep == 5) {
         stopPlayer();
         hostSprite = null;
         frameSprite = null;
         buttonSprite = null;
         introAnimSprite = null;
         panelBackdropSprite.release(1);
         this.introStep = 0;
         loadTitleSprites();
         this.setScreen(12);
      }

   }

   /**
    * type indexes bonusLabels, so it must be 0, 1 or 2. Only type 2 is split into lines:
    * "DOUBLE\nOR\nNOTHING" becomes "DOUBLE", "OR", "NOTHING". On the last pass indexOf returns -1,
    * so the rest is kept whole. A newline at index 0 is treated as no newline.
    */
   public final void prepareLabel(int type) {
      bonusMultiplier = type;
      if (bonusMultiplier == 2) {
         titleLineCount = 3;
      } else {
         titleLineCount = 1;
      }

      titleLines = new String[titleLineCount];
      String label = bonusLabels[bonusMultiplier];

      for(int index = 0; index < titleLineCount; ++index) {
         int newline;
         if ((newline = label.indexOf("\n")) <= 0) {
            titleLines[index] = label;
         } else {
            titleLines[index] = label.substring(0, newline);
            label = label.substring(newline + 1);
         }
      }

      // Arms drawTransition: the text starts at x 240, just off the right edge, and holds for
      // titleHoldFrames frames once centred. Only the first line's width sets the centring target.
      delayTicks = titleHoldFrames;
      titleWidth = titleFont.stringWidth(titleLines[0]);
      titleX = 240;
      boardBackdropSprite.drawMode = 1;
   }

   /**
    * Runs the action for the label chosen in prepareLabel: 0 starts a round, 1 goes to state 50,
    * and any other value starts the second round kind and then goes to state 51.
    */
   private void runStateAction() {
      if (bonusMultiplier == 0) {
         this.startRound();
      } else if (bonusMultiplier == 1) {
         this.setSubScreen(50);
      } else {
         this.startBetEntry();
         this.setSubScreen(51);
      }

   }

   /**
    * Three phases: the text slides left by titleSlideSpeed pixels per frame until it reaches the centre
    * (240 - titleWidth) / 2. It then holds for delayTicks frames, and finally the label's action
    * runs. Example: with titleWidth 120 the target is 60, so from 240 at 8 per frame it takes 23
    * frames, the last one clamped. The frame that runs the action still draws the text afterwards.
    */
   public final void drawTransition(Graphics g) {
      if (titleX > 240 - titleWidth >> 1) {
         titleX -= titleSlideSpeed;
         if (titleX < 240 - titleWidth >> 1) {
            titleX = 240 - titleWidth >> 1;
         }
      } else if (delayTicks > 0) {
         --delayTicks;
      } else {
         g.setClip(0, 0, 240, 300);
         this.runStateAction();
      }

      this.drawBoardBackdrop(g);
      g.setClip(0, 0, 240, 300);

      for(int lineIndex = 0; lineIndex < titleLineCount; ++lineIndex) {
         int offset = 0;
         if (lineIndex > 0) {
            // Centres each later line under the first, which stays at titleX.
            offset = titleFont.stringWidth(titleLines[0]) - titleFont.stringWidth(titleLines[lineIndex]) >> 1;
         }

         // Lines are spaced 36 pixels apart around titleCenterY. With three lines the offsets are
         // -36, 0 and +36; a single line sits at titleCenterY.
         titleFont.drawString(g, titleLines[lineIndex], titleX + offset, titleCenterY + (lineIndex - (titleLineCount >> 1)) * 36);
      }

      needsRedraw = true;
   }

   // Loads one group of resources per frame while the progress bar advances.
   private void drawLoadPhase(Graphics g) {
      if (this.backgroundDirty) {
         this.clearScreen(g);
         drawProgressBar(g);
         if (this.logoSprite != null) {
            this.logoSprite.paintFrame(g, 0, 120, 150, 0, 0, 0);
         }
      }

      try {
         Vector about;
         // The counter is read and then incremented, so each frame runs one case; 0 and values
         // past 10 do nothing. An exception ends the current case early, but the counter has
         // already advanced, so loading still reaches case 10.
         switch (frameCounter++) {
            case 1:
               loadPercent = 10;
               about = new Vector();
               messages = this.loadStringTable("/aboutmaster_0.str");

               for(int line = 1; line < 36; ++line) {
                  about.addElement(messages[line]);
               }

               messages = this.loadStringTable("/aboutport_0.str");

               int portLine;
               for(portLine = 1; portLine < 33; ++portLine) {
                  about.addElement(messages[portLine]);
               }

               aboutLines = new String[about.size()];
               about.copyInto(aboutLines);
               this.menuLabels = this.loadStringTable("/introminigame_0.str");
               messages = this.loadStringTable("/strings_0.str");
               MenuScreen.init();
               break;
            case 2:
               loadPercent = 20;
               this.syncRecord(false);
               this.syncRmsScores(false);
               this.logoImage = this.loadImage("/logo7.png");
               break;
            case 3:
               loadPercent = 35;
               this.loadBoard();
               this.portalEnabled = MenuScreen.enabled;
               break;
            case 4:
               loadPercent = 50;
               // createFont reads entries from the table loaded by loadDataTable, so every group
               // follows the same order: load the table, build its sprites, clear the table. A
               // sprite built outside this bracket has no data to read.
               loadDataTable("/f");
               font = createDefaultFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]();ÉÚÍÓ¿¡Ñ\"abcdefghijklmnopqrstuvwxyz");
               bigFont = createDefaultFont(3, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]();ÉÚÍÓ¿¡Ñ\"abcdefghijklmnopqrstuvwxyz");
               clearDataTable();
               // keyboardSprites may already exist; drawGameLoadPhase rebuilds it from the same table
               // anyway.
               if (keyboardSprites == null) {
                  loadDataTable("/pt");
                  keyboardSprites = createDefaultFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ%\"");
                  clearDataTable();
               }
               break;
            case 5:
               loadPercent = 65;
               loadDataTable("/igms");
               titleFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:", true);
               clearDataTable();
               break;
            case 6:
               loadPercent = 75;
               loadDataTable("/ab");
               this.panelBackdropSprite = createDefaultFont(0, 0, null);
               clearDataTable();
               break;
            case 7:
               loadPercent = 75;
               loadDataTable("/igp");
               this.portalSprite = createFont(0, 0, null, true);
               clearDataTable();
               break;
            case 8:
               loadPercent = 100;
               loadDataTable("/ep");
               this.menuSprite = createDefaultFont(0, 0, null);
               clearDataTable();
               break;
            case 9:
               loadPercent = 100;
               loadDataTable("/f");
               numberFont = createFont(1, 0, "$0123456789.c,", true);
               amountSprite = createFont(2, 0, "$0123456789.c,", true);
               clearDataTable();
               break;
            case 10:
               loadPercent = 100;
               this.logoSprite = null;
               // Loading ends here; the logo is released before switching to screen 4.
               this.setScreen(4);
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      drawProgressBar(g);
      needsRedraw = true;
   }

   /**
    * Second staged loader, one case per frame like drawLoadPhase. openNameEntry sets frameCounter to
    * -1 and loadPercent to 5, so the price line is skipped on that first frame.
    */
   private void drawGameLoadPhase(Graphics g) {
      this.clearScreen(g);
      drawProgressBar(g);
      if (frameCounter >= 0) {
         // Shows every third price, starting at index 1, while loading: step 0 shows basePrices[1]
         // and step 2 shows basePrices[7].
         font.drawStringInBox(g, formatNumber("$" + basePrices[frameCounter * 3 + 1]), 0, 258, 240, 0, 15, Graphics.VCENTER | Graphics.HCENTER);
      }

      drawProgressBar(g);

      try {
         switch (frameCounter++) {
            case 1:
               inputReady = true;
               this.menuSprite = null;
               loadDataTable("/w");
               hostSprite = createDefaultFont(0, 0, null);
               if (backgroundSprite == null) {
                  backgroundSprite = createDefaultFont(2, 0, null);
               }

               clearDataTable();
               break;
            case 2:
               loadPercent = 30;
               loadDataTable("/b");
               cellSprite = createDefaultFont(0, 0, null);
               cursorSprite = createDefaultFont(1, 0, null);
               clearDataTable();
               break;
            case 3:
               loadPercent = 40;
               loadDataTable("/cb");
               revealBoxSprite = createDefaultFont(0, 0, null);
               clearDataTable();
               break;
            case 4:
               loadPercent = 50;
               loadDataTable("/pt");
               backdropSprite = createDefaultFont(1, 0, null);
               keyboardSprites = createDefaultFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ%\"");
               caseSprite = createDefaultFont(2, 0, null);
               clearDataTable();
               keyboardSprites.enabled = true;
               break;
            case 5:
               loadPercent = 70;
               loadDataTable("/d");
               frameSprite = createDefaultFont(0, 0, null);
               buttonSprite = createDefaultFont(1, 0, null);
               clearDataTable();
               break;
            case 6:
               loadPercent = 90;
               break;
            case 7:
               loadPercent = 100;
               this.initGrid();
               break;
            case 8:
               animTimer = 0;
               loadDataTable("/s");
               this.lockSprite = createDefaultFont(0, 0, null);
               clearDataTable();
               loadPercent = 100;
               phase = -1;
               introDialogStep = 0;
               this.countFullRows();
               hostFrame = 0;
               this.setSubScreen(0);
               // The final step resets the shared frameCounter to 0, because drawSelector also
               // uses it for its bracket timing.
               animFlags = 128;
               this.setScreen(10);
               frameCounter = 0;
               break;
            default:
               break;
         }
      } catch (Exception e) {
      }

      this.drawSoftkeys(g, 40, 40);
      needsRedraw = true;
   }

   /**
    * Outline 61 pixels wide; the fill spans loadPercent percent of 60 pixels, so 50 gives 30
    * pixels and 100 gives the full 60.
    */
   public static final void drawProgressBar(Graphics g) {
      g.setClip(0, 0, 240, 300);
      g.setColor(barOutlineColor);
      g.drawRoundRect(89, 274, 61, 3, 2, 2);
      g.setColor(barFillColor);
      g.fillRect(90, 275, loadPercent * 60 / 100, 2);
   }

   /**
    * Builds a sprite from entry dataIndex of the loaded data table. Any exception returns null
    * instead, so the field it is assigned to ends up null.
    */
   private static Sprite createFont(int dataIndex, int mode, String charset, boolean variant) {
      try {
         Sprite sprite = null;
         sprite = new Sprite(charset);
         sprite.loadVariant = variant;
         sprite.load(getDataEntry(dataIndex), mode);
         return sprite;
      } catch (Exception e) {
         return null;
      }
   }

   private static Sprite createDefaultFont(int dataIndex, int mode, String charset) {
      return createFont(dataIndex, mode, charset, false);
   }

   private void drawPanelBackdrop(Graphics g) {
      this.clearScreen(g);
      panelBackdropSprite.drawMode = 0;
      panelBackdropSprite.paintFrame(g, 0, 120, 150, 0, 0, 0);
   }

   /**
    * Repaints a band centred on (wipeCenterX, wipeCenterY) that is 2*clipHalfW+2 pixels wide and
    * 2*clipHalfH+1 pixels high. It outlines the band's top and bottom edges and darkens it at half
    * alpha. Called every frame while drawMenuItems grows the half-sizes, it gives the opening
    * wipe.
    */
   private void drawClipWipe(Graphics g) {
      g.setClip(wipeCenterX - clipHalfW - 1, wipeCenterY - clipHalfH, 1 + 2 * clipHalfW + 1, 2 * clipHalfH + 1);
      this.clearScreen(g);
      // The second clip is one pixel larger each way, so the backdrop also covers the edge pixels
      // left by the clear.
      g.setClip(wipeCenterX - clipHalfW - 1, wipeCenterY - clipHalfH, 1 + 2 * clipHalfW + 1 + 1, 2 * clipHalfH + 1 + 1);
      this.drawPanelBackdrop(g);
      g.setColor(-11640626);
      g.drawLine(wipeCenterX - clipHalfW - 1, wipeCenterY - clipHalfH, 240, wipeCenterY - clipHalfH);
      g.drawLine(wipeCenterX - clipHalfW - 1, wipeCenterY + clipHalfH, 240, wipeCenterY + clipHalfH);
      g.setClip(0, 0, 240, 300);
      this.fillAlphaRect(g, 0, wipeCenterY - clipHalfH, 240, clipHalfH << 1, 128);
   }

   // Blends a translucent black rectangle over the area, one scan line at a time.
   private void fillAlphaRect(Graphics g, int x, int y, int width, int height, int alpha) {
      // The emulator's drawRGB fails past the screen edge instead of clipping, as a phone does.
      width = Math.min(width, 240 - x);
      int[] row = new int[width];
      // Builds opaque-black ARGB with only the alpha byte set; alpha 128 darkens by about half.
      // drawRGB with processAlpha true blends instead of overwriting.
      int color = alpha << 24 & -16777216;

      for(int column = 0; column < width; ++column) {
         row[column] = color;
      }

      // The bound is inclusive, so height + 1 scan lines are covered.
      for(int line = y; line <= y + height; ++line) {
         g.drawRGB(row, 0, width, x, line, width, 1, true);
      }

   }

   /**
    * Menu items come from menuIdsWithPortal when portalEnabled is set, otherwise from menuIdsWithoutPortal. Each frame
    * first grows clipHalfW by 10 up to 120, then clipHalfH by 6 up to 126. When that finishes,
    * gameOver is set, the whole list is drawn once and the flag is cleared. After that only the
    * selector brackets are repainted.
    */
   private void drawMenuItems(Graphics g, Sprite cursor) {
      aboutTopLine = 0;
      if (this.portalEnabled) {
         this.activeMenuIds = menuIdsWithPortal;
      } else {
         this.activeMenuIds = menuIdsWithoutPortal;
      }

      loadAboutSprite();
      int itemIndex = 0;
      if (this.backgroundDirty) {
         this.drawPanelBackdrop(g);
         gameOver = true;
         this.backgroundDirty = false;
         this.blink = false;
      }

      // While the band is still growing, only the wipe is drawn and items wait.
      if (clipHalfH != 126) {
         this.drawClipWipe(g);
      } else if (gameOver) {
         this.drawClipWipe(g);
         gameOver = false;

         while(itemIndex < this.activeMenuIds.length && clipHalfH == 126) {
            String text = "";
            int width;
            if (this.activeMenuIds[itemIndex] != 3) {
               text = this.getItemText(this.activeMenuIds[itemIndex]);
               width = font.stringWidth(text);
            } else {
               // Item id 3 is drawn as a sprite module rather than text and is given a fixed width
               // of 121.
               width = 121;
            }

            int left = 240 - width >> 1;
            int top = this.getItemY(itemIndex);
            // menuGlowIndex bounces between 0 and grayPalette.length - 1, one step per full redraw,
            // reversing at each end.
            if (this.selectedItem == itemIndex) {
               if (!this.blinkDown) {
                  ++menuGlowIndex;
                  if (menuGlowIndex >= grayPalette.length) {
                     menuGlowIndex = grayPalette.length - 1;
                     this.blinkDown = true;
                  }
               } else {
                  --menuGlowIndex;
                  if (menuGlowIndex <= 0) {
                     menuGlowIndex = 0;
                     this.blinkDown = false;
                  }
               }

               this.drawSelector(g, 0, left, top, width, 1);
            }

            if (this.activeMenuIds[itemIndex] != 3) {
               font.drawString(g, text, left, top);
            } else {
               if (!this.hasPlayedMusic && this.portalEnabled) {
                  this.drawBlinkCursor(g, top);
               }

               this.portalSprite.paintModule(g, 0, 1, 133, top, 0, 0, 0);
            }

            ++itemIndex;
         }
      } else {
         String text;
         int width;
         // Draws brackets on the current item. If previousItem still names the item highlighted
         // before, that item is redrawn with selected 0, which only repaints and darkens its
         // bracket areas to erase the old brackets. previousItem then catches up.
         if (this.activeMenuIds[this.selectedItem] != 3) {
            text = this.getItemText(this.activeMenuIds[this.selectedItem]);
            width = font.stringWidth(text);
         } else {
            width = 121;
         }

         this.drawSelector(g, 0, 240 - width >> 1, this.getItemY(this.selectedItem), width, 1);
         if (this.previousItem != this.selectedItem) {
            int previousWidth;
            if (this.activeMenuIds[this.previousItem] != 3) {
               text = this.getItemText(this.activeMenuIds[this.previousItem]);
               previousWidth = font.stringWidth(text);
            } else {
               previousWidth = 121;
            }

            this.drawSelector(g, 0, 240 - previousWidth >> 1, this.getItemY(this.previousItem), previousWidth, 0);
            this.previousItem = this.selectedItem;
         }

         if (!this.hasPlayedMusic && this.portalEnabled) {
            this.drawBlinkCursor(g, this.getItemY(2));
         }
      }

      g.setClip(0, 0, 240, 300);
      if (clipHalfH == 126) {
         this.drawSoftkeys(g, 34, 40);
      } else if (clipHalfW == 120) {
         clipHalfH += 6;
         if (clipHalfH >= 126) {
            clipHalfH = 126;
            gameOver = true;
         }
      } else {
         this.drawSoftkeys(g, 40, 40);
         clipHalfW = 10 + clipHalfW;
         if (clipHalfW >= 120) {
            clipHalfW = 120;
         }
      }

      needsRedraw = true;
   }

   /**
    * Centres the list on y 150 with 24-pixel spacing. Example: with 5 items, index 0 gives 150 -
    * 48 - 9 = 93 and index 2 gives 141. With 4 items, index 0 gives 150 - 48 + 3 = 105.
    */
   private int getItemY(int index) {
      return this.activeMenuIds.length % 2 == 1 ? 150 - ((this.activeMenuIds.length >> 1) - index) * 24 - 9 : 150 - ((this.activeMenuIds.length >> 1) - index) * 24 + 3;
   }

   private String getItemText(int id) {
      String text = messages[id];
      // Item 9 is a toggle, so its label gets the current soundEnabled state appended.
      if (id == 9) {
         if (soundEnabled) {
            text = text + " ON";
         } else {
            text = text + " OFF";
         }
      }

      return text;
   }

   /**
    * Repaints and darkens a 27x17 area at x 218 before drawing, so the module vanishes when it is
    * skipped. It shows for counter values 0 to 7 and is hidden for 8 to 16; after that the counter
    * resets, giving 8 frames on and 10 off.
    */
   private void drawBlinkCursor(Graphics g, int y) {
      g.setClip(218, y, 27, 17);
      this.drawPanelBackdrop(g);
      this.fillAlphaRect(g, 218, y, 27, 17, 128);
      if (flashCounter++ < 8) {
         this.portalSprite.paintModule(g, 0, 0, 120, y, 0, 0, 0);
      } else if (flashCounter > 16) {
         flashCounter = 0;
      }

      g.setClip(0, 0, 240, 300);
   }

   private void drawSelector(Graphics g, int frame, int x, int y, int width, int selected) {
      // Two extra pixels of margin on each side of the text before the brackets start.
      width += 2;
      if (selected == 1) {
         // The shared frameCounter advances once per selected draw and steps bracketOffset only every
         // sixth call. bracketOffset moves by 2 between 0 and 4, so the bracket side area is 10, 18
         // or 26 pixels wide. Only a selected item animates.
         if (frameCounter++ > 4) {
            frameCounter = 0;
            if (bracketDirection) {
               bracketOffset -= 2;
               if (bracketOffset <= 0) {
                  bracketDirection = false;
               }
            } else {
               bracketOffset += 2;
               if (bracketOffset >= 4) {
                  bracketDirection = true;
               }
            }
         }
      }

      int sideWidth = 8 + bracketOffset * 4 + 2;
      // Each side area is repainted and darkened before the bracket is drawn, which erases the
      // bracket from the previous frame. The right bracket is drawn with flip 1.
      g.setClip(x - sideWidth - 2, y, sideWidth, 14);
      this.drawBackdropIfNeeded(g);
      this.fillAlphaRect(g, x - sideWidth - 2, y, sideWidth, 14, 128);
      if (selected == 1) {
         font.paintModule(g, 1, frame, x - 8 - bracketOffset - 2, y, 0, 0, 0);
      }

      g.setClip(0, 0, 240, 300);
      g.setClip(x + width, y, sideWidth, 14);
      this.drawBackdropIfNeeded(g);
      this.fillAlphaRect(g, x + width, y, sideWidth, 14, 128);
      if (selected == 1) {
         font.paintModule(g, 1, frame, x + width + 8 + bracketOffset, y, 1, 0, 0);
      }

      g.setClip(0, 0, 240, 300);
      if (this.cheatKeysEnabled) {
         g.setColor(255, 255, 255);
         g.drawString("Cheat enable ", 20, 20, 0);
      }

   }

   /**
    * Slot 15 skips the backdrop repaint, so only the darkening is applied over what is already on
    * screen.
    */
   public final void drawBackdropIfNeeded(Graphics g) {
      if (screenId != 15) {
         this.drawPanelBackdrop(g);
      }

   }

   // Keys 1 and 3 typed in the stored order switch all cheats on.
   private void checkCheatSequence() {
      // heldKeyCode -500 means no key. Other keys are ignored and leave the progress as it is. A
      // wrong 1 or 3 resets the position to 0, and that key does not count as the start of a new
      // attempt.
      if (heldKeyCode != -500) {
         switch (heldKeyCode) {
            case KEY_NUM1:
            case KEY_NUM3:
               if (!this.cheatKeysEnabled) {
                  if (this.cheatSequence[this.cheatPos] == heldKeyCode) {
                     ++this.cheatPos;
                  } else {
                     this.cheatPos = 0;
                  }

                  // The whole stored sequence has been matched: the cheat counters reset to 0, and
                  // the position resets for later use.
                  if (this.cheatPos >= this.cheatSequence.length) {
                     this.cheatKeysEnabled = true;
                     this.showDebugOverlay = true;
                     symbolHoldTicks = 0;
                     stepHoldTicks = 0;
                     finalHoldTicks = 0;

                     System.out.println("Enable all cheats");

                     this.cheatPos = 0;
                     return;
                  }
               }
            default:
         }
      }

   }

   private void applyCheatKey() {
      // Works only after checkCheatSequence has enabled cheats. Number keys 1, 2, 3, 7 and 9 set
      // one flag each, and nothing here clears them again.
      if (heldKeyCode != -500 && this.cheatKeysEnabled) {
         switch (heldKeyCode) {
            case KEY_NUM1:
               this.forceLose = true;
               return;
            case KEY_NUM2:
               this.forceNoOffer = true;
               return;
            case KEY_NUM3:
               this.forceWin = true;
               return;
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM8:
            default:
               return;
            case KEY_NUM7:
               this.forceSpecialPrize = true;
               return;
            case KEY_NUM9:
               this.forceFinalReveal = true;
         }
      }

   }

   private void handleKeyNav() {
      this.checkCheatSequence();
      // Keys are ignored until the opening wipe has reached full height 126. Codes 3/13 move up
      // and 9/14 move down, both wrapping around. Codes 6/17/18 activate the item. Before moving,
      // previousItem records the old item so drawMenuItems can erase its brackets.
      if (clipHalfH == 126) {
         switch (keyAction) {
            case 3:
            case 13:
               this.previousItem = this.selectedItem;
               --this.selectedItem;
               if (this.selectedItem < 0) {
                  this.selectedItem = this.activeMenuIds.length - 1;
               }

               needsRedraw = true;
               return;
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 15:
            case 16:
            default:
               return;
            case 6:
            case 17:
            case 18:
               this.handleMenuAction();
               needsRedraw = true;
               return;
            case 9:
            case 14:
               this.previousItem = this.selectedItem;
               ++this.selectedItem;
               if (this.selectedItem > this.activeMenuIds.length - 1) {
                  this.selectedItem = 0;
               }

               needsRedraw = true;
         }
      }
   }

   /**
    * Reloads the record, clears the name-entry and offer fields, and moves to screen 19 with the
    * step counter at -1 and progress at 5.
    */
   private void openNameEntry() {
      this.syncRecord(false);
      this.isSavedNameChoice = this.nameEntered;
      this.choiceIndex = 0;
      this.setScreen(19);
      loadPercent = 5;
      frameCounter = -1;
      this.glyphRowLength = 0;
      this.glyphIndex = 0;
      this.nameLength = 0;
      playerName = "";
      this.pendingKey = -1;
      this.isNameFull = false;
   }

   private void handleMenuAction() {
      backPressed = false;
      inputReady = true;
      this.blink = true;
      this.chosenItem = this.selectedItem;
      // selectedItem indexes activeMenuIds, so the chosen id, not its position, picks the action.
      // chosenItem keeps the position that was activated.
      switch (this.activeMenuIds[this.selectedItem]) {
         case 1:
            this.openNameEntry();
            this.clearedFlag = false;
            this.playTrack(8);
            return;
         case 2:
            this.clearedFlag = true;
            this.openNameEntry();
            boolean searching = false;

            // Find the first empty cell, row by row
            for(int row = 0; row < 4; ++row) {
               searching = true;

               for(int column = 0; column < 5; ++column) {
                  if (this.boardCells[row * 5 + column] == 0) {
                     cellIndex = row * 5 + column;
                     gridRow = row;
                     gridCol = column;
                     searching = false;
                     break;
                  }
               }

               if (!searching) {
                  break;
               }
            }

            // With portalEnabled set, bestCount becomes the number of non-empty cells out of 20.
            if (this.portalEnabled) {
               this.bestCount = 0;

               for(int cell = 0; cell < 20; ++cell) {
                  if (this.boardCells[cell] != 0) {
                     ++this.bestCount;
                  }
               }
            }

            this.countFullRows();
            this.playTrack(8);
            return;
         case 3:
            backPressed = false;
            inputReady = true;
            this.blink = true;
            // The record is saved with true only the first time this item is chosen;
            // hasPlayedMusic then also stops drawBlinkCursor from showing the marker.
            if (!this.hasPlayedMusic) {
               this.hasPlayedMusic = true;
               this.syncRecord(true);
            }

            this.setScreen(15);
            MenuScreen.start(messages[208], 0);
            this.playTrack(8);
            return;
         case 4:
            this.syncRecord(false);
            this.setScreen(12);
            this.playTrack(8);
            return;
         case 5:
            this.setScreen(27);
            // Opens screen 27 with the highlight index preset to 9, whereas the item below resets
            // it to 0.
            this.selectedItem = 9;
            this.playTrack(8);
            return;
         case 6:
            this.selectedItem = 0;
            this.setScreen(24);
            this.playTrack(8);
            return;
         case 7:
            this.setScreen(16);
            this.playTrack(8);
            return;
         case 8:
            this.setScreen(17);
            this.playTrack(8);
         default:
      }
   }

    /*
     * Draws and handles keys for a set of menu and information screens: a scrolling text list, two-row
     * settings and mode menus with animated selection brackets, a paged help reader, a key-layout
     * diagram, a money statistics screen, a bar graph of score history and a reset sequence. Draw
     * methods read shared static state (messages, font, selectedItem, bracketOffset, phase) and usually set
     * needsRedraw so the next frame repaints. Key handlers read the pending code in keyAction, then
     * change the selection or call setScreen and playTrack to switch screens. Layout assumes a 240
     * by 300 drawing area. Bracket screens call advanceBracketOffset once per frame to advance the shared
     * bracket offset.
     */









































































  /**
   * Reads boardCells as 4 rows of 5 and counts full rows from the top, where a full row has no
   * zero cell. Counting stops at the first row that is not full. Example: rows 0 and 1 full and
   * row 2 holding a zero gives fullRowCount 2, even when row 3 is full.
   */
  private void countFullRows() {
    fullRowCount = 0;
    for (int i = 0; i < 4; i++) {
      boolean rowFull = true;
      for (int j = 0; j < 5; j++) {
        if (boardCells[j + i * 5] == 0) {
          rowFull = false;
          break;
        }
      }
      if (!rowFull) {
        break;
      }
      fullRowCount++;
    }
    // With the bonus set, the row count is replaced by 3 and every empty cell among the first 19
    // is filled with 250000; cell 19 is left as it is.
    if (bonusUnlocked) {
      fullRowCount = 3;
      for (int i = 0; i < 19; i++) {
        if (boardCells[i] == 0) boardCells[i] = 250000;
      }
    }
  }

  /**
   * Draws up to 11 aboutLines from aboutTopLine, 18 pixels apart from y 51. It then records
   * whether each scroll direction is possible and draws the arrows for those directions. The soft
   * key labels depend on completed.
   */
  public final void drawAboutScreen(Graphics g) {
    clearScreen(g);
    String line = null;
    drawCenteredText(g, messages[7], 2);
    int strY = 51;
    for (int i = aboutTopLine; i < aboutTopLine + 11; i++) {
      if (i == 1) {
        line = aboutLines[i] + appVersion;
      } else {
        line = aboutLines[i];
      }
      // "^" marks an empty line
      if (!line.equals("^")) {
        font.drawStringInBox(g, line, 0, strY, 240, 300, 15, Graphics.TOP | Graphics.HCENTER);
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
    if (aboutTopLine <= 0) {
      canScrollUp = false;
    }
    // Example: with 30 lines and aboutTopLine 22, 22 + 11 = 33 is at least 30, so the down arrow
    // is hidden.
    if (aboutTopLine + 11 >= aboutLines.length) {
      canScrollDown = false;
    }

    g.setColor(0xFFFFFF);
    drawSlantedLines(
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
      drawSoftkeys(g, 36, 40);
    } else {
      drawSoftkeys(g, 40, 35);
    }
  }

  private void handleScrollKey() {
    switch (keyAction) {
      // Pages back by 11 lines. canScrollUp, set during the last draw, is false at offset 0 and so
      // keeps the offset from going further back.
      case 5: case 15: {
        if (canScrollUp) {
          if (aboutTopLine >= 0) aboutTopLine -= 11;
          needsRedraw = true;
        }
        break;
      }

      // if we can scroll down then move the aboutTopLine offset down
      case 7: case 16: {
        if (canScrollDown) {
          aboutTopLine += 11;
          needsRedraw = true;
        }
        break;
      }

      case 18: {
        // When portalEnabled is set, this key acts only if completed is true: it clears the flag, moves
        // to screen 14 and restarts startMillis.
        if (portalEnabled) {
          if (completed) {
            completed = false;
            setScreen(14);
            startMillis = System.currentTimeMillis();
          }
        } else {
          setScreen(8);
        }
        break;
      }

      case 19: {
        if (!completed) {
          setScreen(8);
        }
        needsRedraw = true;
        break;
      }

      default: {
        break;
      }
    }
    // Clearing the code stops the same key from being handled again on a later frame.
    keyAction = -1;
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
      drawBoardBackdrop(g);
      drawCenteredText(g, messages[5], 2);
      drawSoftkeys(g, 34, 35);
    }
    int strY = computeRowY(0, 2);
    int i;
    i = 0;
    g.setClip(24, strY - 6, 192, 54);
    clearScreen(g);
    drawBoardBackdrop(g);
    // Restores a full-screen clip before the rows are drawn; otherwise text outside the band would
    // be cut off.
    g.setClip(0, 0, 240, 300);
    for (i = 9; i < 11; i++) {
      int strW;
      strW = 0;
      String label = null;
      if (i != 9) {
        label = messages[settingsLabelIds[i - 9]];
        strW = font.stringWidth(messages[settingsLabelIds[i - 9]]);
      } else {
        // Row 9 adds the on or off word, taken from message 11 or 12 according to soundEnabled, so its
        // width is measured on the whole combined string.
        strW = font.stringWidth(messages[settingsLabelIds[i - 9]]
            + " " + (soundEnabled ? messages[11] : messages[12]));
        label = messages[settingsLabelIds[i - 9]]
            + " " + (soundEnabled ? messages[11] : messages[12]);
      }
      font.drawString(g, label, (240 >> 1) - (strW >> 1), strY);
      if (selectedItem == i) {
        // Brackets sit 16 pixels outside each end of the centred text.
        drawSelectionBrackets(g, 0, ((240 - strW) >> 1) - 16, strY, ((240 + strW) >> 1) + 16);
      }
      strY = computeRowY(i + 1 - 9, 2);
    }

    // animate the selection brackets
    advanceBracketOffset(5);
    needsRedraw = true;
  }

  /**
   * Activation on row 9 flips soundEnabled and then calls stopPlayer when the mode is now off, or
   * playTrack(8) when it is on. Row 10 moves to screen 29 and makes the same call for the
   * current mode without flipping it. Key 19 goes back to screen 8 and restores the earlier
   * selection. The arrow codes switch between rows 9 and 10.
   */
  private void handleSettingsKey() {
    switch (keyAction) {
      case 6: case 18: case 17: {
        if (selectedItem == 9) {
          soundEnabled = !soundEnabled;
          if (!soundEnabled) {
            stopPlayer();
          } else {
            playTrack(8);
          }
        } else if (selectedItem == 10) {
          setScreen(29);
          if (!soundEnabled) {
            stopPlayer();
          } else {
            playTrack(8);
          }
        }
        break;
      }

      case 19: {
        setScreen(8);
        selectedItem = chosenItem;
        break;
      }

      case 3: case 9: case 14: case 13: {
        if (selectedItem == 9) selectedItem = 10;
        else if (selectedItem == 10) selectedItem = 9;
        break;
      }

      default: {
        break;
      }
    }
  }

  /**
   * Uses frameCounter as a step count. On frames 1 and 2 it only requests a redraw. On frames 3
   * and 4 it clears the name, the four amounts, the totals, scoreHistory and boardCells, then
   * calls syncRecord(true) and syncRmsScores(true). Once the count passes 4 it moves to screen 27
   * with selectedItem 10. The sequence depends on frameCounter being low when the screen starts.
   */
  private void drawResetProgress(Graphics g) {
    clearScreen(g);
    drawSoftkeys(g, 40, 40);
    font.drawStringInBox(g, messages[50], 0, 258, 240, 0, 15, Graphics.VCENTER | Graphics.HCENTER);
    frameCounter++;
    if (frameCounter <= 2) {
      needsRedraw = true;
      return;
    } else if (frameCounter > 4) {
      setScreen(27);
      selectedItem = 10;
    } else if (frameCounter > 2) {
      savedName = "XXX";
      playerName = "";
      nameEntered = false;
      highestDeal = lowestDeal = lowestNoDeal = highestNoDeal = 0;
      totalWinnings = 0L;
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

  private void drawResetConfirmScreen(Graphics g) {
    clearScreen(g);
    drawBoardBackdrop(g);
    String string = messages[21];
    font.drawString(g, string, (240 - font.stringWidth(string)) >> 1, 142);
    drawSoftkeys(g, 41, 42);
  }

  /**
   * Key 18 moves to screen 28 with playTrack(8); key 19 moves to screen 27 with selectedItem 10 and
   * playTrack(-1).
   */
  private void handleResetConfirmKey() {
    if (keyAction == 18) {
      setScreen(28);
      needsRedraw = true;
      playTrack(8);
    } else if (keyAction == 19) {
      setScreen(27);
      selectedItem = 10;
      playTrack(-1);
      needsRedraw = true;
    }
  }

  /**
   * Same partial-repaint scheme as the settings menu, but for rows 0 and 1 taken from modeLabelIds,
   * with the clip band starting at the first row's y.
   */
  private void drawHelpMenu(Graphics g) {
    if (backgroundDirty) {
      backgroundDirty = false;
      clearScreen(g);
      drawBoardBackdrop(g);
      drawCenteredText(g, messages[6], 2);
      drawSoftkeys(g, 34, 35);
    }
    int strY = computeRowY(0, 2);
    int i = 0, strW = 0;
    g.setClip(30, strY, 180, 48);
    clearScreen(g);
    drawBoardBackdrop(g);
    g.setClip(0, 0, 240, 300);
    for (i = 0; i < 2; i++) {
      strW = font.stringWidth(messages[modeLabelIds[i]]);
      font.drawString(g, messages[modeLabelIds[i]], (240 >> 1) - (strW >> 1), strY);
      if (selectedItem == i) {
        drawSelectionBrackets(g, 0, ((240 - strW) >> 1) - 16, strY, ((240 + strW) >> 1) + 16);
      }
      strY = computeRowY(i + 1, 2);
    }
    advanceBracketOffset(5);
    needsRedraw = true;
  }

  /**
   * Spreads rowCount rows 24 pixels apart around y 150, shifting by +3 for an even count and -9
   * for an odd one. Example: 2 rows put row 0 at 150 - 24 + 3 = 129 and row 1 at 153; 3 give 117,
   * 141 and 165.
   */
  private int computeRowY(int row, int rowCount) {
    if (rowCount % 2 == 1) return 150 - ((rowCount >> 1) - row) * 24 - 9;
    else return 150 - ((rowCount >> 1) - row) * 24 + 3;
  }

  /**
   * Draws the icon twice: once left of leftX, moved out by bracketOffset, and once right of
   * rightX, moved out by the same amount, both at y. Which side gets 1 as the sixth
   * paintModule argument depends on whether icon is 1.
   */
  private void drawSelectionBrackets(Graphics g, int icon, int leftX, int y, int rightX) {
    font.paintModule(g, 1, icon, leftX - bracketOffset, y, icon == 1 ? 1 : 0, 0, 0);
    font.paintModule(g, 1, icon, rightX + bracketOffset, y, icon == 1 ? 0 : 1, 0, 0);
  }

  /**
   * Advances the bracket offset only when frameCounter was already above frameThreshold before
   * the increment. With frameThreshold 5 the counter runs 0 to 6, so the offset moves once every 7 calls.
   * frameCounter is shared with other screens.
   */
  private void advanceBracketOffset(int frameThreshold) {
    if (frameCounter++ > frameThreshold) {
      frameCounter = 0;
      if (bracketDirection) {
        bracketOffset -= 2;
        if (bracketOffset <= 0) {
          bracketDirection = false;
        }
      } else {
        bracketOffset += 2;
        if (bracketOffset >= 4) {
          bracketDirection = true;
        }
      }
    }
  }

  /**
   * The arrow codes switch between rows 0 and 1. Activation sets screenId to 25, also clearing
   * cached page lines, for row 0, or to 26 otherwise, then calls playTrack(8). Key 19 returns to
   * screen 10 when phase is 5, to screen 22 when hasBackButton is set, and to screen 8 otherwise.
   */
  private void handleHelpMenuKey() {
    switch (keyAction) {
      case 3: case 9: case 13: case 14: {
        if (selectedItem == 0) selectedItem = 1;
        else if (selectedItem == 1) selectedItem = 0;
        break;
      }

      case 6: case 17: case 18: {
        if (selectedItem == 0) {
          screenId = 25;
          helpLines = null;
        } else {
          screenId = 26;
        }
        playTrack(8);
        break;
      }

      case 19: {
        if (phase == 5) {
          setScreen(10);
          selectedItem = 17;
          phase = 5;
        } else if (hasBackButton) {
          selectedItem = 17;
          setScreen(22);
        } else {
          setScreen(8);
          selectedItem = chosenItem;
        }
        playTrack(-1);
        break;
      }

      default: {
        break;
      }
    }
  }

  /**
   * Shows the help page numbered selectedItem + 1 of 16 with animated brackets and wraps the page text
   * once into helpLines. Pages 214 to 219 get a subtitle at y 66, one message for each pair. The
   * text is laid out in the box 0, 33, 240, 240 with 15-pixel rows, 3-pixel gaps and up to 12
   * lines.
   */
  private void drawPageView(Graphics g) {
    clearScreen(g);
    drawBoardBackdrop(g);
    drawCenteredText(g, messages[13], 2);
    String pageLabel = ("[" + (selectedItem + 1) + "/" + 16 + "]");
    font.drawString(g, pageLabel, ((240 >> 1) - (font.stringWidth(pageLabel) >> 1)), 35);
    drawSelectionBrackets(g, 1, 64, 2, 176);
    advanceBracketOffset(5);
    if (helpLines == null) {
      helpLines = font.wrapText(messages[helpMessageId], 240);
    }
    String subtitle = null;
    if (helpMessageId == 214 || helpMessageId == 215) {
      subtitle = messages[229];
    } else if (helpMessageId == 216 || helpMessageId == 217) {
      subtitle = messages[230];
    } else if (helpMessageId == 218 || helpMessageId == 219) {
      subtitle = messages[231];
    }
    if (subtitle != null) {
      font.drawString(g, subtitle, (240 >> 1) - (font.stringWidth(subtitle) >> 1), 66);
    }
    int[] bounds = {0, 33, 240, 240};
    drawWrappedText(g, helpLines, bounds, 15, 3, 12, font, true);
    drawSoftkeys(g, 36, 35);
    needsRedraw = true;
  }

  private void handlePageKey() {
    switch (keyAction) {
      case 18: case 7: case 16: case 17: case 6: {
        changePage(1);
        break;
      }

      case 5: case 15: {
        changePage(-1);
        break;
      }

      // Leaving resets the reader to page 0 (message 184) with no scroll, so the next visit starts
      // at the beginning.
      case 19: {
        setScreen(24);
        helpLines = null;
        selectedItem = 0;
        textScrollLine = 0;
        helpMessageId = 184;
        break;
      }

      case 9: case 14: {
        // Scrolls down only while lines remain past the 12-line window.
        if (textScrollLine + 12 < helpLines.length) {
          textScrollLine++;
        }
        break;
      }

      case 3: case 13: {
        if (textScrollLine > 0) {
          textScrollLine--;
        }
        break;
      }

      default: {
        break;
      }
    }
  }

  /**
   * Wraps selectedItem into 0 to 15 and maps it to a message index: pages 0 to 9 map to 184 to 193 and
   * pages 10 to 15 to 214 to 219. Example: selectedItem 12 gives 214 + 12 - 10 = 216. The cached wrap and
   * the scroll position are cleared so the new page is laid out from its top.
   */
  private void changePage(int amount) {
    helpLines = null;
    selectedItem += amount;
    if (selectedItem >= 16) {
      selectedItem = 0;
    }
    if (selectedItem < 0) {
      selectedItem = 15;
    }
    if (selectedItem < 10) {
      helpMessageId = 184 + selectedItem;
    } else if (selectedItem < 16) {
      helpMessageId = (214 + selectedItem) - 10;
    }
    textScrollLine = 0;
  }

  /**
   * Draws n = min(maxLines, line count) lines from textScrollLine, centred vertically in the box
   * rect (x, y, width, height) with row height lineHeight and gap lineGap. Example: n = 12,
   * lineHeight 15, lineGap 3, height 240, y
   * 33 gives 33 + 120 - 108 + 1 = 46 for the first row. With n = 3 it gives 33 + 120 - 18 - 7 =
   * 128. centered picks HCENTER alignment, otherwise LEFT.
   */
  private void drawWrappedText(Graphics g, String textLines[], int rect[], int lineHeight, int lineGap, int maxLines, Sprite sprite, boolean centered) {
    int x, y, n, rowY;
    x = rect[0];
    y = rect[1];
    n = textLines.length > maxLines ? maxLines : textLines.length;
    if (n % 2 == 1) {
      rowY = y + ((rect[3] >> 1) - ((n - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
    } else {
      rowY = y + ((rect[3] >> 1) - ((n) * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
    }
    for (int lineIndex = textScrollLine; lineIndex < (textScrollLine + n); lineIndex++) {
      if (centered) {
        sprite.drawStringInBox(g, textLines[lineIndex].trim(), x, rowY, rect[2], rect[3], lineHeight, Graphics.TOP | Graphics.HCENTER);
      } else {
        sprite.drawStringInBox(g, textLines[lineIndex].trim(), x, rowY, rect[2], rect[3], lineHeight, Graphics.TOP | Graphics.LEFT);
      }
      if (lineIndex + 1 > textLines.length) {
        break;
      }
      rowY += (lineHeight + lineGap);
    }

    // scroll arrows
    if (textScrollLine + maxLines < textLines.length) {
      font.paintModule(g, 1, 4, 116, 285, 0, 0, 0);
    }
    if (textScrollLine > 0) {
      font.paintModule(g, 1, 4, 116, 284, 2, 0, 0);
    }
  }

  /**
   * Draws an underlined heading, then key boxes 2, 4, 6 and 8 in a cross, each with its label.
   * Next come a second underlined heading and box 5 with two text lines beside it. Rows chain
   * through the y that drawKeyBox returns: 67 gives 95, plus 22 is 117 for boxes 4 and 6; 145 plus
   * 22 is 167 for box 8; 195 plus 28 is 223 for the second heading.
   */
  public final void drawDirectionHelp(Graphics g) {
    int headingWidth, headingX, groupX;
    headingWidth = headingX = groupX = 0;

    String heading;

    clearScreen(g);
    drawBoardBackdrop(g);
    g.setColor(0xcccccc);
    drawCenteredText(g, messages[14], 2);

    heading = messages[59];
    headingWidth = font.stringWidth(heading);
    headingX = (240 - headingWidth) >> 1;
    font.drawString(g, heading, headingX, 39);
    g.drawLine(headingX, 58, headingX + headingWidth, 58);

    int lineY = drawKeyBox(g, "2", 109, 67, messages[54]);
    lineY += 22;

    drawKeyBox(g, "4", 51, lineY, messages[55]);

    lineY = drawKeyBox(g, "6", 167, lineY, messages[56]);
    lineY += 22;

    lineY = drawKeyBox(g, "8", 109, lineY, messages[57]);
    lineY += 28;

    heading = messages[60];
    headingWidth = font.stringWidth(heading);
    headingX = (240 - headingWidth) >> 1;
    font.drawString(g, heading, headingX, lineY);
    lineY += 18;
    g.drawLine(headingX, lineY + 1, headingX + headingWidth, lineY + 1);
    lineY += 13;

    int firstLineWidth = font.stringWidth(messages[61]);
    int secondLineWidth = font.stringWidth(messages[62]);
    int width = firstLineWidth > secondLineWidth ? firstLineWidth : secondLineWidth;
    // Centres box 5 and its text as one group, using the wider of the two text lines; the text
    // starts 28 pixels right of the box.
    groupX = ((218 - width) >> 1) - 3;
    drawKeyBox(g, "5", groupX, lineY, null);
    groupX += 28;

    int textY = lineY + 11 - 18 - 1;
    font.drawString(g, messages[61], groupX, textY);
    textY += 21;
    font.drawString(g, messages[62], groupX, textY);

    drawSoftkeys(g, 40, 35);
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

  private void handleDirectionHelpKey() {
    if (keyAction == 19) {
      setScreen(24);
      selectedItem = 1;
    }
  }

  /**
   * Shows the total as totalWinnings plus a two-digit part and the four amounts in highestNoDeal to
   * lowestDeal, each formatted by formatScore and then formatNumber and centred under its caption.
   * numberFont switches to style 1 for this screen and back to 0 at the end.
   */
  private void drawStatsScreen(Graphics g) {
    clearScreen(g);
    String text = null;
    String header = null;
    String totalText = null;
    String thirdCaption = null;
    String fourthCaption = null;
    int amounts[] = {highestNoDeal, lowestNoDeal, highestDeal, lowestDeal};

    drawBoardBackdrop(g);

    text = messages[4];
    drawSelectionBrackets(g, 1, 27, 9, 213);
    advanceBracketOffset(5);
    drawCenteredText(g, text, 9);
    header = messages[24] + " " + messages[25] + " " + messages[32];
    font.drawString(g, header, (240 - font.stringWidth(header)) >> 1, 40);
    totalText = formatNumber("" + totalWinnings);
    // Pads the part after the point to two digits: 5 gives ".05" and 42 gives ".42".
    if (fraction <= 9) {
      totalText = totalText + ".0" + fraction;
    } else {
      totalText = totalText + "." + fraction;
    }
    totalText = "$" + totalText;
    numberFont.drawMode = 1;
    numberFont.drawString(g, totalText, (240 - numberFont.stringWidth(totalText)) >> 1, 64);

    text = replaceAll(messages[26],
        "%N", messages[33]);
    font.drawString(g, text, (240 - font.stringWidth(text)) >> 1, 90);
    text = formatNumber(formatScore(amounts[0]));
    if (highestNoDeal == 50) {
      text = text + "." + highestNoDeal;
    }
    numberFont.drawString(g, text, (240 - numberFont.stringWidth(text)) >> 1, 114);
    text = replaceAll(messages[27],
        "%N", messages[33]);
    font.drawString(g, text, (240 - font.stringWidth(text)) >> 1, 140);

    text = formatNumber(formatScore(amounts[1]));
    if (lowestNoDeal == 50) {
      text = text + "." + lowestNoDeal;
    }
    numberFont.drawString(g, text, (240 - numberFont.stringWidth(text)) >> 1, 164);
    thirdCaption = messages[31] + " " + messages[209];
    font.drawString(g, thirdCaption, (240 - font.stringWidth(thirdCaption)) >> 1, 190);
    text = formatNumber(formatScore(amounts[2]));
    if (highestDeal == 50) {
      text = text + "." + highestDeal;
    }
    numberFont.drawString(g, text, (240 - numberFont.stringWidth(text)) >> 1, 214);
    fourthCaption = messages[30] + " " + messages[209];
    font.drawString(g, fourthCaption, (240 - font.stringWidth(fourthCaption)) >> 1, 240);
    text = formatNumber(formatScore(amounts[3]));
    if (lowestDeal == 50) {
      text = text + "." + lowestDeal;
    }
    numberFont.drawString(g, text, (240 - numberFont.stringWidth(text)) >> 1, 264);
    if (phase == 0) {
      drawSoftkeys(g, 40, 35);
    } else if (animCounter++ < 5) {
      // blinking prompt
      String prompt = messages[157];
      font.drawString(g, prompt, (240 - font.stringWidth(prompt)) >> 1, 283);
    } else if (animCounter > 10) {
      animCounter = 0;
    }
    needsRedraw = true;
    numberFont.drawMode = 0;
  }

  /**
   * In both phases the four arrow codes flip statsView between 0 and 1. Outside phase 0, codes 6
   * and 17 reset frameCounter, set phase to 0 and gameState to 1, and move to screen 21. In phase
   * 0, key 19 returns to screen 8.
   */
  private void handleToggleKey() {
    if (phase != 0) {
      switch (keyAction) {
        case 5: case 15: case 7: case 16: {
          if (statsView == 0) {
            statsView = 1;
          } else {
            statsView = 0;
          }
          needsRedraw = true;
          break;
        }

        case 6: case 17: {
          frameCounter = 0;
          phase = 0;
          gameState = 1;
          setScreen(21);
          statsView = 0;
          needsRedraw = true;
          break;
        }

        default: {
          break;
        }
      }
    } else {
      switch (keyAction) {
        case 19: {
          setScreen(8);
          statsView = 0;
          break;
        }

        case 5: case 15: case 7: case 16: {
          if (statsView == 0) {
            statsView = 1;
          } else {
            statsView = 0;
          }
          needsRedraw = true;
          break;
        }

        default: {
          break;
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
    int barColumn = 0, firstIndex = 0, index;

    g.setColor(0);
    g.fillRect(0, 0, 240, 300);

    drawBoardBackdrop(g);
    String axisLabel = null;
    g.setColor(15589055);
    g.drawRect(64 - 1, 112 - 1, 169, 151);
    g.setColor(9402185);
    g.drawRect(64, 112, 167, 149);
    barColumn = 0;
    firstIndex = 20;
    // skip the unused (-1) entries at the end of the history
    for (index = 19; index >= 0; index--) {
      if (scoreHistory[index] == -1) break;
      firstIndex--;
    }

    for (index = firstIndex; index < 20; index++) {
      if (scoreHistory[index] > 0) {
        g.setColor(index != 19 ? 10274047 : 1297920);
        g.drawLine(70 + (barColumn * 8 + 1), 112 + 148 - scoreHistory[index] / 2142, 70 + (barColumn * 8 + 1), 112 + 148);
        g.drawLine(70 + (barColumn * 8 + 2), 112 + 148 - scoreHistory[index] / 2142, 70 + (barColumn * 8 + 2), 112 + 148);
        g.setColor(index != 19 ? 13959161 : 15007734);
        g.drawLine(70 + (barColumn * 8 + 3), 112 + 148 - scoreHistory[index] / 2142, 70 + (barColumn * 8 + 3), 112 + 148);
      }
      // The column advances even for values of 0 or less, so the bars keep their positions.
      barColumn++;
    }

    if (scoreHistory[19] != -1) {
      // drawBracket gets the top of the newest bar, moved by half the bracket offset, along with
      // the start index.
      drawBracket(g, 112 + 148 - scoreHistory[19] / 2142 + (bracketOffset / 2), firstIndex);
    }

    // Axis labels step 75 K per 35 pixels, which fits the bar scale: 75000 / 2142 is 35. Step 5
    // draws a "$" sign at y 87 in place of a number.
    for (int step = 0; step <= 5; step++) {
      if (step == 0) {
        axisLabel = "" + 75 * step + " K";
        font.drawStringInBox(g, axisLabel, 60, 260 - step * 35 - 7, 65, 0, 15, Graphics.TOP | Graphics.RIGHT);
      } else if (step != 5) {
        axisLabel = "" + 75 * step + " K";
        font.drawStringInBox(g, axisLabel, 60, 260 - step * 35 - 7, 65, 0, 15, Graphics.TOP | Graphics.RIGHT);
      } else {
        int dollarX = 65 - (font.stringWidth("$") << 1);
        font.drawStringInBox(g, "$", dollarX, 87, 65, 0, 15, Graphics.TOP | Graphics.LEFT);
      }
    }

    String text = messages[169];
    drawSelectionBrackets(g, 1, 44, 9, 196);
    advanceBracketOffset(5);
    titleFont.drawString(g, text, (240 - titleFont.stringWidth(text)) >> 1, 9);
    text = messages[168];
    titleFont.drawString(g, text, (240 - titleFont.stringWidth(text)) >> 1, 42);

    text = "20 " + messages[170] + " " + messages[171] + "  ";
    // The footer is centred across the 165-pixel span that starts at x 65, beside the plot rather
    // than across the whole screen.
    font.drawString(g, text, ((165 - font.stringWidth(text)) >> 1) + 65, 269);

    if (phase == 0) {
      drawSoftkeys(g, 40, 35);
    } else if (animCounter++ < 5) {
      text = messages[157];
      font.drawString(g, text, (240 - font.stringWidth(text)) >> 1, 283);
    } else if (animCounter > 10) {
      animCounter = 0;
    }
    needsRedraw = true;
  }

    /*
     * Part of the game canvas that handles player-name entry, the intro and loading sequence, simple
     * text screens and saving progress in two record stores. Name entry is multi-tap: pressDigitKey
     * cycles through one glyphTable row, autoCommitChar appends the pending character after a
     * one-second pause, and handleNameEntryKey deletes, confirms or switches to a two-option view.
     * paintNameEntry draws everything when backgroundDirty is set and otherwise repaints only the
     * changing strips. recordGameResult updates the board, the running total and the best and worst
     * amounts, then syncRecord writes them as one fixed-layout record in "DOND". recordScore keeps a
     * rolling list of amounts that syncRmsScores saves in "AMT".
     */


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
    drawSoftkeys(g, 41, 42);
  }

  private void routeAfterRelease()
  {
    // Key 18 asks to exit. Key 19 goes back to a screen that depends on hasBackButton and on the
    // current phase.
    if (keyAction == 18) {
      exitRequested = true;
      needsRedraw = true;
    } else if (keyAction == 19) {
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
      String boardLabel = messages[isSavedNameChoice ? 47 : 44];
      font.drawString(graphics, boardLabel, 120 - (font.stringWidth(boardLabel) >> 1), 111);

      String headerLabel = messages[isSavedNameChoice ? 48 : 45];
      int headerLabelWidth = font.stringWidth(headerLabel);
      font.drawString(graphics, headerLabel, 120 - (headerLabelWidth >> 1), 138);
    }

    int nameX = 0;
    if (!isSavedNameChoice) {
      Sprite nameFont = bigFont;
      int nameWidth = nameFont.stringWidth(capitalize(playerName));

      // Center the text around x = 120
      nameX = 120 - (nameWidth >> 1);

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
        drawSoftkeys(graphics, nameLength > 2 ? 34 : 40, 35);
        graphics.setClip(0, 0, 240, 300);
      }

      // Draw username if entered
      graphics.setColor(255, 255, 255);
      if (playerName.length() > 0) {
        nameFont.drawString(graphics, capitalize(playerName), nameX, 159);
      }

      if (!isNameFull) {
        nameFont.drawString(graphics, "" + currentChar, nameX + nameWidth, 159);
        // Underlines the pending character at y = 179, across the width of that character.
        graphics.drawLine(nameX + nameWidth, 180 - 1, nameX + nameWidth + nameFont.stringWidth("" + currentChar), 180 - 1);
      }
    } else {
      int optionY = 201;

      // Clear the option area (x = 60, 120 px wide, y = 201)
      graphics.setClip(60, 201, 120, 48);
      clearScreen(graphics);
      drawBackground(graphics);
      graphics.setClip(0, 0, 240, 300);

      // Draw the two options
      for (int optionIndex = 0; optionIndex < 2; optionIndex++) {
        int optionWidth = font.stringWidth(messages[choiceLabelIds[optionIndex]]);
        font.drawString(graphics, messages[choiceLabelIds[optionIndex]], 120 - (optionWidth >> 1), optionY);

        if (choiceIndex == optionIndex) {
          // Brackets sit 16 pixels outside the centred text. A 100-pixel label gives x 54 and 186.
          int leftBracketX = (240 - optionWidth >> 1) - 16;
          int rightBracketX = (240 + optionWidth >> 1) + 16;
          drawSelectionBrackets(graphics, 0, leftBracketX, optionY, rightBracketX);
        }

        optionY += 24;
      }

      advanceBracketOffset(5);
    }

    if (backgroundDirty) {
      if (!isSavedNameChoice) {
        // Draw the key hint text
        String hintText = "3 - 9 " + messages[46];
        int hintWidth = font.stringWidth(hintText);

        // Horizontal line
        graphics.drawLine(120 - (hintWidth >> 1), 216, 120 + (hintWidth >> 1), 216);

        // Split the hint at its last period
        int dotIndex = hintText.lastIndexOf('.');

        String hintLine1 = hintText.substring(0, dotIndex + 1);
        font.drawString(graphics, 
            hintLine1, 
            120 - (font.stringWidth(hintLine1) >> 1), 
            216 + 3);

        // The +1 after the period skips the character that follows it, so the second line does not
        // start with it.
        String hintLine2 = hintText.substring(dotIndex + 1 + 1, hintText.length());
        font.drawString(graphics, 
            hintLine2, 
            120 - (font.stringWidth(hintLine2) >> 1), 
            216 + 24);

        // Draw soft key labels
        drawSoftkeys(graphics, nameLength > 2 ? 34 : 40, 35);
      } else {
        // A stored name shorter than three characters is replaced by a fixed placeholder before it
        // is shown in quotes.
        if (savedName.length() < 3) {
          savedName = "XZY";
        }

        String dialogLine = "''" + savedName + "''";
        bigFont.drawString(graphics, 
            dialogLine, 
            120 - (bigFont.stringWidth(dialogLine) >> 1), 
            159);

        drawSoftkeys(graphics, 34, 35);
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
    if ((pendingKey > -1) && (System.currentTimeMillis() - startMillis > 1000L) && (playerName.length() != 9))
    {
      // Resetting glyphRowLength to 0 makes the next key press start a fresh glyph row.
      glyphIndex = 0;
      glyphRowLength = 0;

      playerName = playerName + currentChar;
      // Reset entry state

      currentChar = ' ';
      nameLength = nameLength + 1;
      pendingKey = -1;

      // After the ninth committed character, isNameFull makes pressDigitKey ignore further keys.
      if (nameLength > 8) {
        isNameFull = true;
      }

      // -1 marks that no timeout is running.
      startMillis = -1L;
      needsRedraw = true;
    }
  }

  private void handleNameEntryKey()
  {
    needsRedraw = true;

    if (!isSavedNameChoice)
    {
      // Key 12 deletes. With no pending character, it removes the last committed one. With a
      // pending character, it only discards that character.
      if (keyAction == 12)
      {
        if (playerName.length() > 0) {
          isNameFull = false;
          if (pendingKey == -1) {
            playerName = playerName.substring(0, playerName.length() - 1);
            nameLength = nameLength - 1;
          }
          pendingKey = -1;
          currentChar = ' ';
          glyphIndex = 0;
        }
      } else if ((keyAction == 18) && (playerName.length() > 2))
      {
        if (pendingKey != -1)
        {
          glyphIndex = 0;
          glyphRowLength = 0;

          playerName = playerName + currentChar;
        }
        // Reset entry state
        currentChar = ' ';

        nameEntered = true;
        syncRecord(true);

        if (clearedFlag) {
          startGame();
        } else {
          releaseLogoImage();
          setScreen(18);
        }
      }
      else if (keyAction == 19) {
        // Key 19 goes back to the stored name. If a name was saved before, it shows the two-option
        // view; otherwise it leaves this screen.
        setInputCooldown(3);

        playerName = savedName;
        glyphIndex = 0;
        glyphRowLength = 0;

        currentChar = ' ';
        nameLength = 0;
        pendingKey = -1;
        isNameFull = false;

        if (nameEntered) {
          isSavedNameChoice = true;
          backgroundDirty = true;
        } else {
          setScreen(8);
        }
      } else {
        pressDigitKey(keyAction);
      }
    }
    else if ((keyAction == 18) || (keyAction == 17) || (keyAction == 6))
    {
      playTrack(8);

      if (choiceIndex == 0) {
        nameEntered = true;
        playerName = savedName;

        syncRecord(true);

        if (clearedFlag) {
          startGame();
        } else {
          releaseLogoImage();
          setScreen(18);
        }
      } else {
        setInputCooldown(3);

        playerName = "";
        isSavedNameChoice = false;
        isNameFull = false;
        backgroundDirty = true;
      }

    } else if (keyAction == 19) {
      setScreen(8);
    } else if ((keyAction == 13) || (keyAction == 14) || (keyAction == 3) || (keyAction == 9)) {
      if (choiceIndex == 0)
        choiceIndex = 1;
      else
        choiceIndex = 0;
    }
  }

  public final void pressDigitKey(int digitKey)
  {
    if (isNameFull) {
      return;
    }

    // If user switches character group, commit last char and advance position
    if ((pendingKey != digitKey) && (pendingKey > -1))
    {
      if ((digitKey >= 1) && (digitKey <= 10))
      {
        glyphRowLength = 0;

        playerName = playerName + currentChar;
        nameLength = nameLength + 1;
        glyphIndex = 0;

        startMillis = -1L;
      }
    }

    // Limit max typed name length
    if (playerName.length() >= 9) {
      pendingKey = -1;
      isNameFull = true;
      return;
    }

    if ((digitKey >= 1) && (digitKey <= 10))
    {
      pendingKey = digitKey;
      // Time of last key press

      startMillis = System.currentTimeMillis();

      // Setup group character count (if new group)
      if (glyphRowLength == 0) {
        // Starting a new row stores its length, which limits how far glyphIndex can cycle.
        glyphRowLength = glyphTable[(digitKey - 1)].length;
        frameCounter = 0;
      }

      try
      {
        // On a row of three glyphs, repeated presses show indexes 0, 1 and 2, then wrap to 0. If
        // glyphIndex is out of range for the row, the first glyph is used instead.
        currentChar = glyphTable[(digitKey - 1)][glyphIndex];
      } catch (Exception e) {
        currentChar = glyphTable[(digitKey - 1)][0];
      }
      // Advance to next character option

      glyphIndex += 1;

      // Wrap around after last character
      if (glyphIndex >= glyphRowLength)
        glyphIndex = 0;
    }
  }

  private void releaseLogoImage()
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
        pool1History[i] = -1;
        pool2History[i] = -1;
        pool3History[i] = -1;
      }
      initialized = true;
      wrappedLines = null;
    }

    setScreen(9);
  }

  private void paintIntro(Graphics g)
  {
    clearScreen(g);
    font.drawStringInBox(g, 
      messages[50], 0, 240 + 18, 240, 0, 15, Graphics.VCENTER | Graphics.HCENTER);
    drawSoftkeys(g, 40, 40);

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
      portalSprite = createFont(0, 0, null, true);
      clearDataTable();
    }

    if (boardBackdropSprite == null) {
      loadBoard();
    }
  }

  private void loadAboutSprite()
  {
    if (panelBackdropSprite == null) {
      loadTitleSprites();
      loadDataTable("/ab");
      panelBackdropSprite = createDefaultFont(0, 0, null);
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
        int totalDigits = ("" + totalWinnings).length();

        savedName = capitalize(playerName);
        savedNameLength = savedName.length();

        // Fixed part: 2 flag bytes, 20 cells of 8 bytes (160), 4 anchors of 8 bytes (32), 3 shorts
        // (6) and a 9-byte name slot, which makes 209. The total's digits follow.
        byte[] data = new byte[209 + totalDigits];
        int offset = 0;

        data[offset++] = (byte)(nameEntered ? 1 : 0);
        data[offset++] = (byte)(hasPlayedMusic ? 1 : 0);

        for (int i = 0; i < 20; i++)
        {
          offset = writeLong(data, offset, boardCells[i]);
        }

        offset = writeLong(data, offset, highestNoDeal);
        offset = writeLong(data, offset, lowestNoDeal);
        offset = writeLong(data, offset, highestDeal);
        offset = writeLong(data, offset, lowestDeal);

        offset = writeShort(data, offset, fraction);

        offset = writeShort(data, offset, savedNameLength);
        offset = writeShort(data, offset, totalDigits);

        offset = writeString(data, offset, savedName);
        // Skips the unused bytes so the name always fills a 9-byte slot. The total string
        // therefore always starts at offset 209.
        if (savedNameLength != 9)
        {
          offset += 9 - savedNameLength;
        }

        offset = writeString(data, offset, "" + totalWinnings);

        if (e.hasNextElement())
        {
          int i = e.nextRecordId();
          recordStore.setRecord(i, data, 0, data.length);
        }
        else {
          recordStore.addRecord(data, 0, data.length);
        }
      }
      else
      {
        if (e.hasNextElement())
        {
          int offset = 0;

          int recordId = e.nextRecordId();
          byte[] data = recordStore.getRecord(recordId);

          nameEntered = data[(offset++)] != 0;
          hasPlayedMusic = data[(offset++)] != 0;

          for (int i = 0; i < 20; i++)
          {
            boardCells[i] = readLong(data, offset);
            offset += 8;
          }

          highestNoDeal = readLong(data, offset);
          offset += 8;
          lowestNoDeal = readLong(data, offset);
          offset += 8;

          highestDeal = readLong(data, offset);
          offset += 8;

          lowestDeal = readLong(data, offset);
          offset += 8;

          fraction = readShort(data, offset);
          offset += 2;

          savedNameLength = readShort(data, offset);
          offset += 2;

          int totalDigits = readShort(data, offset);
          offset += 2;

          // Reads exactly savedNameLength bytes of the name, then skips the whole 9-byte slot,
          // matching the write layout.
          playerName = savedName = readString(data, offset, savedNameLength);
          offset += 9;

          totalWinnings = Long.parseLong(readString(data, offset, totalDigits));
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
    int nextCol;

    // Moves to the next column in the row and wraps from column 4 back to column 0. For example,
    // row 1, column 4 moves on to the cell at index 5.
    if ((col + row * 5) + 1 > row * 5 + 4)
    {
      nextCol = 0;
    }
    else {
      nextCol = col + 1;
    }

    // If that cell is empty, it becomes the selection and the search stops.
    if (boardCells[(nextCol + row * 5)] == 0) {
      cellIndex = row * 5 + nextCol + 1;
      gridCol = nextCol;
      gridRow = row;
      return;
    }

    // Once the scan returns to the selected column, the selection moves to the start of the next
    // row. The last row, row 3, instead settles on cellIndex 20.
    if ((gridRow == row) && (gridCol == nextCol)) {
      if (row == 3) {
        cellIndex = 5 * 4;
        gridCol = 4;
        gridRow = 3;
        return;
      }

      cellIndex = (row + 1) * 5 + 1;
      gridCol = 0;
      gridRow = (row + 1);
    }
    else {
      advanceSelection(row, nextCol);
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
        advanceSelection(gridRow, gridCol);
      }

    }

    // Add whole currency units and track fractional cents separately.
    if (bet >= 100) {
      // A bet of 350 adds 3 to the total, and the part under 100 is not added to fraction. A bet
      // of 50 with fraction at 70 makes 120, which stores 20 and adds 1 to the total.
      totalWinnings += bet / 100;
    } else {
      fraction += bet;
      if (fraction >= 100) {
        fraction -= 100;
        totalWinnings += 1L;
      }
    }

    // Track best and worst results.
    if (dealAccepted) {
      // A low value of 0 is treated as having no result yet, so the next result becomes both the
      // high and the low.
      if (lowestDeal == 0) {
        highestDeal = bet;
        lowestDeal = bet;
      }
      else if (bet > highestDeal) {
        highestDeal = bet;
      }
      else if (bet < lowestDeal) {
        lowestDeal = bet;
      }
    }
    else if (highestNoDeal == 0) {
      highestNoDeal = bet;
      lowestNoDeal = bet;
    }
    else if (bet > highestNoDeal) {
      highestNoDeal = bet;
    }
    else if (bet < lowestNoDeal) {
      lowestNoDeal = bet;
    }

    // Every result is saved straight away, together with the name and board.
    syncRecord(true);
  }

  /**
   * Writes eight bytes, lowest byte first, and returns the offset just past them. The record
   * layouts expect each value to take 8 bytes.
   */
  public static final int writeLong(byte[] data, int offset, int value)
  {
    data[(offset++)] = (byte)(value & 0xFF);
    data[(offset++)] = (byte)(value >>> 8 & 0xFF);
    data[(offset++)] = (byte)(value >>> 16 & 0xFF);
    data[(offset++)] = (byte)(value >>> 24 & 0xFF);
    data[(offset++)] = (byte)(value >>> 32 & 0xFF);
    data[(offset++)] = (byte)(value >>> 40 & 0xFF);
    data[(offset++)] = (byte)(value >>> 48 & 0xFF);
    data[(offset++)] = (byte)(value >>> 56 & 0xFF);
    return offset;
  }

  /**
   * Stores the low 16 bits as two bytes, low byte first, so values from 0 to 65535 round-trip.
   */
  public static final int writeShort(byte[] data, int offset, int value)
  {
    data[(offset++)] = (byte)(value & 0xFF);
    data[(offset++)] = (byte)(value >>> 8 & 0xFF);
    return offset;
  }

  /**
   * Rebuilds a value from eight bytes starting at offset, lowest byte first. It does not move any
   * caller's offset, so callers add 8 themselves.
   */
  public static final int readLong(byte[] data, int offset)
  {
    return data[(offset++)] & 0xFF | (data[(offset++)] & 0xFF) << 8 | (data[(offset++)] & 0xFF) << 16 | (data[(offset++)] & 0xFF) << 24 | (data[(offset++)] & 0xFF) << 32 | (data[(offset++)] & 0xFF) << 40 | (data[(offset++)] & 0xFF) << 48 | (data[offset] & 0xFF) << 56;
  }

  public static final int readShort(byte[] data, int offset)
  {
    return data[(offset++)] & 0xFF | (data[offset] & 0xFF) << 8;
  }

  /**
   * Copies one byte per character of text and returns the new offset. The caller must have
   * reserved room for it.
   */
  public static final int writeString(byte[] data, int offset, String text)
  {
    byte[] textBytes = text.getBytes();
    for (int i = 0; i < text.length(); i++)
    {
      data[(offset++)] = textBytes[i];
    }
    return offset;
  }

  public static final String readString(byte[] data, int offset, int byteCount)
  {
    // Decodes byteCount bytes with the platform's default encoding.
    return new String(data, offset, byteCount);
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
      byte[] data = new byte[160];
      int offset = 0;

      for (int i = 0; i < 20; i++)
      {
        offset = writeLong(data, offset, scoreHistory[i]);
      }

      // The first save adds a record, which gets ID 1 in a new store. Later saves overwrite record
      // 1.
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(data, 0, data.length);
      else
        recordStore.setRecord(1, data, 0, data.length);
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
      byte[] data = recordStore.getRecord(1);
      int offset = 0;

      for (int i = 0; i < 20; i++)
      {
        scoreHistory[i] = readLong(data, offset);
        offset += 8;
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
    logoSprite.paintFrame(g, 0, 120, 150, 0, 0, 0);
  }

  private void paintOverlay(Graphics g) {
    clearScreen(g);
    if (logoImage != null)
      g.drawImage(logoImage, 120, 150, Graphics.VCENTER | Graphics.HCENTER);
  }

  private void paintBanner(Graphics g)
  {
    clearScreen(g);
    if (logoImage != null)
      g.drawImage(logoImage, 120, 150, Graphics.VCENTER | Graphics.HCENTER);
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

  private void drawLines(Graphics g, String[] lines, int rowHeight, int rowGap, Sprite textFont, boolean numeric)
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
      // When screenId is 15 nothing is drawn, but the y position still advances.
      if (screenId != 15)
      {
          // On the last page of dialogMode 6 under screenId 9, a fixed header replaces the first
          // line. Its colour mode is then reset to 0 so later text uses the default.
          if ((screenId == 9) && (dialogMode == 6) && (isQuizPassed) && (idx == 0))
          {
            if (animCounter < 5)
            {
              font.drawMode = 1;
            }
            font.drawString(g, "CONGRATULATIONS!", 30, startY - 5);
            font.drawMode = 0;
          }
          else {
            textFont.drawStringInBox(g, lines[idx], numeric ? 4 : 0, startY, 240, 300, rowHeight, numeric ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER);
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

      drawSoftkeys(g, 34,40);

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
      int w = font.stringWidth(messages[choiceLabelIds[i]]);
      font.drawString(g, messages[choiceLabelIds[i]], 120 - (w >> 1), rowStartY);

      if (choiceIndex == i)
      {
        // For a label 80 pixels wide the brackets sit at x 64 and 176, which is 16 pixels outside
        // the text.
        int x1 = (240 - w >> 1) - 16;
        int x2 = (240 + w >> 1) + 16;
        drawSelectionBrackets(g, 0, x1, rowStartY, x2);
      }

      rowStartY += 24;
    }

    advanceBracketOffset(5);

    needsRedraw = true;
  }

    /*
     * Runs a quiz mini-game on a MIDP canvas: a 4x5 grid of numbered cells whose rows unlock one by
     * one, an intro message, a confirmation that states the question count, a staged loader and a
     * three-choice question screen. The static dialogMode picks the screen: drawScreen paints it and
     * updateScreen reacts to the static keyAction. Update methods switch dialogMode and set needsRedraw
     * so the next paint shows the new screen. Screens share static state: cellIndex chosen on the grid
     * sizes the question set from bonusLadder, wrappedLines caches wrapped text until nulled, and
     * frameCounter steps the loader.
     */


	private void drawSplash(Graphics g) {
		g.drawImage(this.logoImage, 120, 300, Graphics.BOTTOM | Graphics.HCENTER);
		// The post-increment compares the old value, so the name shows on 5 frames out of 11: old
		// values 0 to 4 draw, and when the new value passes 10 the count restarts at 0.
		if (frameCounter++ < 5) {
			if (splashPrompt == null) {
				splashPrompt = messages[49];
			}

			font.drawString(g, splashPrompt, 120 - (font.stringWidth(splashPrompt) >> 1), 269);
		} else if (frameCounter > 10) {
			frameCounter = 0;
		}

		drawSoftkeys(g, 40, 40);
		this.resumeMenuMusic();
		// Keeps repainting so the blink runs without key presses.
		needsRedraw = true;
	}

	private void resumeMenuMusic() {
		// Needs two qualifying calls: the first only sets blink, the second clears it and
		// backPressed and calls playTrack(3).
		if ((screenId == 8 || screenId == 7)
				&& this.currentTrack != 3 && inputReady) {
			if (blink) {
				backPressed = false;
				blink = false;
				playTrack(3);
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
			this.drawQuizIntroScreen(g);
			break;
		case 3:
			this.drawQuestionCountScreen(g);
			break;
		case 4:
			this.drawLoadingScreen(g);
			break;
		case 5:
			this.drawQuestionScreen(g);
			break;
		case 6:
			this.drawQuizResultScreen(g);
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
			this.updateQuizIntroScreen();
			break;
		case 3:
			this.updateQuestionCountScreen();
			break;
		case 5:
			this.updateQuestionScreen();
			break;
		case 6:
			this.updateQuizResultScreen();
			break;
		case 7:
			this.updateLevelScreen();
		}

	}

	private void drawQuizIntroScreen(Graphics g) {
		this.clearScreen(g);
		this.drawBoardBackdrop(g);
		if (wrappedLines == null) {
			wrappedLines = font.wrapText(this.menuLabels[0], 240);
		}

		this.drawLines(g, wrappedLines, 15, 1, font, false);
		drawSoftkeys(g, 36, 35);
	}

	private void updateQuizIntroScreen() {
		// Keys 18, 17 and 6 return to the grid, 19 leaves the game screen, 9 and 14 scroll down
		// and 3 and 13 scroll up.
		if (keyAction == 18 || keyAction == 17 || keyAction == 6) {
			dialogMode = 1;
			needsRedraw = true;
			this.textScrollLine = 0;
		} else if (keyAction == 19) {
			if (previousScreenId == 19) {
				if (!this.nameEntered) {
					this.openNameEntry();
				} else {
					this.setScreen(19);
				}
			} else {
				this.setScreen(8);
			}

			needsRedraw = true;
			this.textScrollLine = 0;
		} else if (keyAction != 9 && keyAction != 14) {
			if (keyAction == 3 || keyAction == 13) {
				if (this.textScrollLine > 0) {
					--this.textScrollLine;
				}

				needsRedraw = true;
			}
		} else {
			// Scrolling stops once 16 lines remain below the offset: with 20 wrapped lines the
			// offset tops out at 4.
			if (this.textScrollLine + 16 < wrappedLines.length) {
				++this.textScrollLine;
			}

			needsRedraw = true;
		}

	}

	private void drawQuestionCountScreen(Graphics g) {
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
		this.drawBoardBackdrop(g);
		this.drawLines(g, wrappedLines, 15, 3, font, false);
		drawSoftkeys(g, 36, 35);
	}

	private void updateQuestionCountScreen() {
		// Confirming nulls wrappedLines so the loader starts without stale text; frameCounter was
		// zeroed by updateGridScreen before this screen.
		if (keyAction != 18 && keyAction != 17 && keyAction != 6) {
			if (keyAction == 19) {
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
		font.drawStringInBox(g, messages[208], 0, 258, 240, 0, 15, Graphics.VCENTER | Graphics.HCENTER);
		needsRedraw = true;
		// One stage runs per paint, in order; stages 0 and 1 only draw, and loadPercent rises as the
		// stages pass.
		switch (frameCounter++) {
		case 2:
			wrappedLines = null;
			loadPercent = 40;
			this.releaseLogoImage();
			// quizStrings is only held from here until stage 5 nulls it, so every question and
			// answer string must be copied out in stage 4.
			quizStrings = loadStringTable("/minigame_0.str");
			break;
		case 3:
			loadPercent = 50;
			if (this.keyboardSprites == null) {
				// Each sprite is created between loadDataTable and clearDataTable for its
				// resource; the keyboard font is built only once and reused.
				loadDataTable("/pt");
				this.keyboardSprites = createDefaultFont(0, 0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789\u00a9@_*#-[]()\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1%\"");
				clearDataTable();
			}

			this.titleText = quizStrings[1200];
			this.subtitleText = quizStrings[1201 + (cellIndex - 1)];
			break;
		case 4:
			loadPercent = 60;
			this.isActiveScreen = true;
			this.answeredCorrectly = false;
			int levelIdx = cellIndex - 1;
			int questionCount = bonusLadder[levelIdx].length;
			this.questionKeys = new int[questionCount];
			this.questionTotal = questionCount;
			this.questionIndex = 0;
			this.questionTopLine = 0;
			this.correctCount = 0;
			missCount = 0;
			this.selectedAnswer = 1;
			this.questionText = new String[this.questionTotal][];
			this.answerText = new String[this.questionTotal][4];
			// Pool sizes: 80 values in pool 1, 64 in pool 2 and 56 in pool 3, each avoiding that
			// pool's recent history.
			int[] pool1Picks = pickUniqueNumbers(questionCount, 80,
					pool1History, this.pool1Count);
			int[] pool2Picks = pickUniqueNumbers(questionCount, 64,
					pool2History, this.pool2Count);
			int[] pool3Picks = pickUniqueNumbers(questionCount, 56,
					pool3History, this.pool3Count);
			int pool1Next = 0;
			int pool2Next = 0;
			int pool3Next = 0;

			// the ladder row tells which of the three pools each question is drawn from
			for (int questionIndex = 0; questionIndex < questionCount; ++questionIndex) {
				// Every 150-entry block of the string table holds 25 questions: 10 from pool 1 at
				// offsets 0 to 9, 8 from pool 2 at 10 to 17 and 7 from pool 3 at 18 to 24. Pool 1
				// value 37 becomes 3 * 150 + 7 = 457.
				if (bonusLadder[levelIdx][questionIndex] == 1) {
					this.questionKeys[questionIndex] = pool1Picks[pool1Next] / 10 * 150
							+ pool1Picks[pool1Next] % 10;
					// Once the history holds 40 values it shifts left, dropping the oldest, and
					// the new value goes into slot 39.
					if (this.pool1Count < 40) {
						pool1History[this.pool1Count] = pool1Picks[pool1Next];
						++this.pool1Count;
					} else {
						for (int i = 0; i < 39; ++i) {
							pool1History[i] = pool1History[i + 1];
						}

						pool1History[39] = pool1Picks[pool1Next];
					}

					++pool1Next;
				} else if (bonusLadder[levelIdx][questionIndex] == 2) {
					// Pool 2 value 19 becomes 2 * 150 + 3 + 10 = 313.
					this.questionKeys[questionIndex] = pool2Picks[pool2Next] / 8 * 150
							+ pool2Picks[pool2Next] % 8 + 10;
					if (this.pool2Count < 40) {
						pool2History[this.pool2Count] = pool2Picks[pool2Next];
						++this.pool2Count;
					} else {
						for (int i = 0; i < 39; ++i) {
							pool2History[i] = pool2History[i + 1];
						}

						pool2History[39] = pool2Picks[pool2Next];
					}

					++pool2Next;
				} else if (bonusLadder[levelIdx][questionIndex] == 3) {
					// Pool 3 value 20 becomes 2 * 150 + 6 + 18 = 324.
					this.questionKeys[questionIndex] = pool3Picks[pool3Next] / 7 * 150
							+ pool3Picks[pool3Next] % 7 + 10 + 8;
					if (this.pool3Count < 40) {
						pool3History[this.pool3Count] = pool3Picks[pool3Next];
						++this.pool3Count;
					} else {
						for (int i = 0; i < 39; ++i) {
							pool3History[i] = pool3History[i + 1];
						}

						pool3History[39] = pool3Picks[pool3Next];
					}

					++pool3Next;
				}
			}

			this.questionIds = new int[questionCount];
			this.answerIds = new int[questionCount];
			this.correctAnswers = new int[questionCount];

			// each question has five entries after the first 25 of its block: three choices, one spare and the correct choice
			for (int questionIndex = 0; questionIndex < questionCount; ++questionIndex) {
				this.questionIds[questionIndex] = this.questionKeys[questionIndex];
				int offsetInBlock = this.questionKeys[questionIndex] % 150;
				// For key 457 the offset is 7, so the entries start at 25 + 450 + 35 = 510:
				// choices at 510 to 513 and the correct choice at 514, all inside the 150-entry
				// block.
				this.answerIds[questionIndex] = 25
						+ this.questionKeys[questionIndex] - offsetInBlock + offsetInBlock * 5;
				// The stored number is later compared with selectedAnswer, so it must be 1, 2 or 3 for
				// any answer to count as correct.
				this.correctAnswers[questionIndex] = Integer.parseInt(quizStrings[this.answerIds[questionIndex]
						+ 4].trim());
				this.questionText[questionIndex] = this.keyboardSprites.wrapText(quizStrings[this.questionIds[questionIndex]],
						210);
				this.answerText[questionIndex][0] = quizStrings[this.answerIds[questionIndex]];
				this.answerText[questionIndex][1] = quizStrings[this.answerIds[questionIndex] + 1];
				this.answerText[questionIndex][2] = quizStrings[this.answerIds[questionIndex] + 2];
				this.answerText[questionIndex][3] = quizStrings[this.answerIds[questionIndex] + 3];
			}
			break;
		case 5:
			loadPercent = 70;
			quizStrings = null;
			loadDataTable("/qu");
			this.activeSprite = createDefaultFont(0, 0, null);
			clearDataTable();
			if (bannerSprite == null) {
				loadDataTable("/bo");
				bannerSprite = createDefaultFont(0, 0, null);
				clearDataTable();
			}
			break;
		case 6:
			loadPercent = 80;
			wrappedLines = null;
			break;
		case 7:
			loadPercent = 100;
			loadDataTable("/ab");
			this.panelBackdropSprite = createDefaultFont(0, 0, null);
			clearDataTable();
			break;
		case 8:
			loadPercent = 100;
			// The final stage moves to the question screen with the title band closed (half height
			// 0) and opening, which blocks input until it is fully open.
			dialogMode = 5;
			this.hasBackButton = true;
			this.isQuestionBand = true;
			this.isBandOpening = true;
			this.bandHalfHeight = 0;
			break;
		default:
			break;
		}

		this.drawProgressBar(g);
		drawSoftkeys(g, 40, 40);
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
		this.clearScreen(g);
		this.drawBoardBackdrop(g);
		String caption = messages[194];
		font.drawString(g, caption, 120 - (font.stringWidth(caption) >> 1), 31);
		if (this.boardCells[this.toCellIndex(gridRow, gridCol) - 1] != 0) {
			String prize = messages[195] + " "
					+ this.formatNumber("$" + this.boardCells[this.toCellIndex(gridRow, gridCol) - 1]);
			font.drawString(g, prize, 240 - font.stringWidth(prize) >> 1, 253);
		}

		this.backgroundDirty = false;

		for (int row = 0; row < 4; ++row) {
			// Unlocked rows draw five cells; a locked row is one bar with frame 0 centred on it.
			if (fullRowCount >= row) {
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
		if (this.toCellIndex(gridRow, gridCol) - 1 <= (fullRowCount + 1) * 5) {
			drawSoftkeys(g, 34, 35);
		} else {
			drawSoftkeys(g, 40, 35);
		}

		int tx = gridCol * 32;
		int ty = gridRow * 38;
		// Cursor frames cycle 6 to 9; blinkFrame is 1-based, hence the -1 when indexing the colour
		// tables.
		this.cursorAnimFrame = this.advanceCounter(6, 9, this.cursorAnimFrame);
		blinkFrame = this.cycleAnimFrame(blinkFrame);
		if (this.boardCells[this.toCellIndex(gridRow, gridCol) - 1] != 0) {
			g.setColor(filledColors[blinkFrame - 1]);
			g.fillRect(41 + tx + 2, 78 + ty + 2, 26, 26);
			this.menuSprite.paintFrame(g, 2, 41 + tx, 78 + ty, 0, 0, 0);
		} else {
			g.setColor(emptyColors[blinkFrame - 1]);
			g.fillRect(41 + tx + 2, 78 + ty + 2, 26, 26);
		}

		this.menuSprite.paintFrame(g, 6 + this.cursorAnimFrame, 41 + tx, 78 + ty, 0, 0, 0);
		this.menuSprite.paintFrame(g, 10 + this.toCellIndex(gridRow, gridCol) - 1,
				41 + tx, 78 + ty, 0, 0, 0);
		needsRedraw = true;
		if (this.showDebugOverlay) {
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
		switch (keyAction) {
		case 1:
		case 2:
		case 4:
		case 8:
		case 10:
		case 11:
		case 12:
			// two hidden key sequences: one shows the answers, one unlocks every row
			if (!this.showDebugOverlay) {
				// A wrong key resets the progress to 0; once showDebugOverlay is set this sequence is
				// no longer tracked.
				if (this.answerCheatKeys[this.answerCheatPos] == keyAction) {
					++this.answerCheatPos;
					if (this.answerCheatPos >= this.answerCheatKeys.length) {
						this.showDebugOverlay = true;
					}
				} else {
					this.answerCheatPos = 0;
				}
			}

			if (this.bonusUnlocked) {
				break;
			}

			if (this.unlockCheatKeys[this.unlockCheatPos] == keyAction) {
				++this.unlockCheatPos;
				if (this.unlockCheatPos >= this.unlockCheatKeys.length) {
					this.bonusUnlocked = true;
					// Unlocks all four rows.
					fullRowCount = 3;
					return;
				}
			} else {
				this.unlockCheatPos = 0;
			}
			break;
		case 3:
		case 13:
			// Checks the target row before moving: with gridCol 1 (limit 10), moving up from
			// row 0 wraps to cell 16 or above, so the cursor stays.
			cellIndex = this.toCellIndex(gridRow - 1, gridCol);
			if (cellIndex > (fullRowCount + 1) * 5) {
				return;
			}

			--gridRow;
			if (gridRow < 0) {
				gridRow = 3;
			}

			// Every cursor move resets both sequence counters, so the sequences only count when
			// typed without moving.
			this.answerCheatPos = 0;
			this.unlockCheatPos = 0;
			return;
		case 5:
		case 15:
			// Left and right need no lock check because the row does not change; they wrap within
			// columns 0 to 4.
			--gridCol;
			if (gridCol < 0) {
				gridCol = 4;
			}

			this.answerCheatPos = 0;
			this.unlockCheatPos = 0;
			return;
		case 6:
		case 17:
		case 18:
			cellIndex = this.toCellIndex(gridRow, gridCol);
			if (cellIndex <= (fullRowCount + 1) * 5) {
				// Resets the loader's stage counter and tint and clears cached text before
				// entering the row-count screen.
				frameCounter = 0;
				loadPercent = 0;
				wrappedLines = null;
				dialogMode = 3;
				this.answerCheatPos = 0;
				this.unlockCheatPos = 0;
				return;
			}
			break;
		case 7:
		case 16:
			++gridCol;
			if (gridCol > 4) {
				gridCol = 0;
			}

			this.answerCheatPos = 0;
			this.unlockCheatPos = 0;
			return;
		case 9:
		case 14:
			cellIndex = this.toCellIndex(gridRow + 1, gridCol);
			if (cellIndex > (fullRowCount + 1) * 5) {
				return;
			}

			++gridRow;
			if (gridRow > 3) {
				gridRow = 0;
			}

			this.answerCheatPos = 0;
			this.unlockCheatPos = 0;
			return;
		case 19:
			// The first press shows the intro message once and marks initialized; later presses
			// leave the game screen.
			if (this.initialized) {
				if (!this.nameEntered) {
					this.openNameEntry();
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
			g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			this.drawPanelBackdrop(g);
		}

		// isQuestionBand marks the opening phase, where a band shows the question number; otherwise
		// the question and its three choices are drawn.
		if (!this.isQuestionBand) {
			this.activeSprite.paintFrame(g, 0, 8, 14, 0, 0, 0);
			g.setColor(0);
			g.fillRect(8, 14, 224, 88);
			if (bannerSprite != null) {
				bannerSprite.paintFrame(g, 5, 0, 10, 0, 0, 0);
			}

			this.drawTextBlock(g, this.questionText[this.questionIndex], 15, 21);
			if (this.showDebugOverlay) {
				g.setColor(-1);
				g.drawString(this.correctAnswers[this.questionIndex] + "", 1, 1, Graphics.TOP | Graphics.LEFT);
			}

			int selectedAnswer = this.selectedAnswer;
			int questionIndex = this.questionIndex;
			this.cursorAnimFrame = this.advanceCounter(33, 36, this.cursorAnimFrame);
			// While the question waits for an answer the selected row carries the animated
			// pointer, frames 33 to 36; after answering, drawHighlight marks it instead.
			if (this.isActiveScreen) {
				blinkFrame = this.cycleAnimFrame(blinkFrame);
				g.setColor(148, 0, 255);
				g.fillRect(highlightX[selectedAnswer - 1], itemY[selectedAnswer - 1],
						230, 30);
				this.menuSprite.paintFrame(g, 32, 3, itemY[selectedAnswer - 1] - 2, 0, 0, 0);
				this.menuSprite.paintFrame(g, 33 + this.cursorAnimFrame, 3,
						itemY[selectedAnswer - 1] - 2, 0, 0, 0);
			} else {
				g.setColor(148, 0, 255);
				g.fillRect(highlightX[selectedAnswer - 1], itemY[selectedAnswer - 1],
						230, 30);
				this.drawHighlight(g);
			}

			for (int i = 0; i < 3; ++i) {
				if (selectedAnswer - 1 != i) {
					g.setColor(148, 0, 255);
					g.fillRect(highlightX[i], itemY[i],
							230, 30);
				}

				this.activeSprite.paintFrame(g, 12, itemX[i], itemY[i], 0, 0, 0);
				this.activeSprite.paintFrame(g, this.answerMarkFrame, highlightX[selectedAnswer - 1],
						itemY[selectedAnswer - 1], 0, 0, 0);
				// The font mode is set for the answer text and reset to 0 so other uses of
				// keyboardSprites are not affected.
				this.keyboardSprites.drawMode = 2;
				this.keyboardSprites.drawString(g, this.answerText[questionIndex][i].trim(), 120, itemY[i] + 9 + 1, Graphics.TOP | Graphics.HCENTER);
				this.keyboardSprites.drawMode = 0;
			}

			this.spinFrame++;
			// Alternates spinFrame between 0 and 1, so the selection frame flips between 10 and
			// 11.
			if (10 + this.spinFrame > 11) {
				this.spinFrame = 0;
			}

			this.activeSprite.paintFrame(g, 10 + this.spinFrame, itemX[selectedAnswer - 1],
					itemY[selectedAnswer - 1], 0, 0, 0);
			drawSoftkeys(g, 34, 38);
			this.toggleBlinkPhaseByTimer();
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
			if (!this.isBandOpening) {
				font.drawString(g, messages[206] + " " + (this.questionIndex + 1),
						240 - font.stringWidth(messages[206] + " "
								+ (this.questionIndex + 1)) >> 1, 142);
				this.answerMarkFrame = 12;
				drawSoftkeys(g, 36, 38);
			} else if (this.bandHalfHeight < 13) {
				this.bandHalfHeight += 2;
			} else {
				this.isBandOpening = false;
			}
		}

		needsRedraw = true;
	}

	private void drawTextBlock(Graphics g, String[] textLines, int x, int y) {
		int[] rect = { x, y, 210, 74 };
		this.keyboardSprites.drawMode = 2;
		this.drawWrappedText(g, textLines, rect, 11, 3, this.keyboardSprites);
		this.keyboardSprites.drawMode = 0;
	}

	private void updateQuestionScreen() {
		// No input while an answer is being resolved or the band is still opening.
		if (!this.isActiveScreen || this.isBandOpening) {
			return;
		}

		// In the opening phase only confirm, which leaves the phase, and key 19 are handled.
		if (this.isQuestionBand && !this.isBandOpening) {
			if (keyAction == 6 || keyAction == 17
					|| keyAction == 18) {
				this.isQuestionBand = false;
				return;
			}

			if (keyAction == 19) {
				this.selectedItem = 15;
				screenId = 22;
			}

			return;
		}

		switch (keyAction) {
		case 3:
		case 13:
			this.moveAnswer(-1);
			break;
		case 4:
			if (this.questionTopLine > 0) {
				--this.questionTopLine;
			}
			break;
		case 6:
		case 17:
		case 18:
			// Correct and wrong answers pick different colour tables, sprite frames (9 or 8) and
			// states (4 or 5); frameCounter and blinkStep restart for what follows.
			int correctAnswer = this.correctAnswers[this.questionIndex];
			this.isActiveScreen = false;
			frameCounter = 0;
			blinkStep = 0;
			if (correctAnswer == this.selectedAnswer) {
				this.answeredCorrectly = true;
				answerColors = correctColors;
				this.answerMarkFrame = 9;
				this.playTrack(4);
				break;
			}

			answerColors = wrongColors;
			this.playTrack(5);
			this.answerMarkFrame = 8;
			this.answeredCorrectly = false;
			break;
		case 9:
		case 14:
			this.moveAnswer(1);
			break;
		case 10:
			// Scrolls only while five lines still fit below the new offset, matching the five-line
			// window of drawWrappedText.
			if (this.questionTopLine + 5 < this.questionText[this.questionIndex].length) {
				++this.questionTopLine;
			}
			break;
		case 19:
			this.selectedItem = 15;
			screenId = 22;
			break;
		default:
			break;
		}

		needsRedraw = true;
	}

	private void moveAnswer(int delta) {
		this.selectedAnswer += delta;
		// Wraps through 1 to 3: from 3, +1 gives 1, and from 1, -1 gives 3.
		if (this.selectedAnswer > 3) {
			this.selectedAnswer = 1;
		} else if (this.selectedAnswer < 1) {
			this.selectedAnswer = 3;
		}

	}

	// draws at most five lines from questionTopLine on, centred vertically in rect, with scroll arrows
	private void drawWrappedText(Graphics g, String[] text, int[] rect, int lineHeight,
			int lineGap, Sprite font) {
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
					+ ((rect[3] >> 1) - ((lineCount - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
		} else {
			y = y + ((rect[3] >> 1) - (lineCount * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
		}

		rowStart = this.questionTopLine;

		// Reads text from questionTopLine onward, so questionTopLine plus the line count must stay within
		// text.length.
		for (int i = rowStart; i < rowStart + lineCount; ++i) {
			// When screenId is 15 the lines are skipped but y still advances, so the arrows
			// below still draw.
			if (screenId != 15) {
				font.drawStringInBox(g, text[i], x, y, rect[2], rect[3], lineHeight,
						Graphics.TOP | Graphics.HCENTER);
			}

			y += lineHeight + lineGap;
		}

		// The lower arrow shows while lines remain below the window and the upper one once it has
		// scrolled.
		if (this.questionTopLine + 5 < text.length) {
			this.keyboardSprites.paintModule(g, 1, 0, 112, 86, 0, 0, 0);
		}

		if (this.questionTopLine > 0) {
			this.keyboardSprites.paintModule(g, 1, 1, 112, 17, 0, 0, 0);
		}

	}

    /*
     * A touch-free MIDP game canvas that draws and drives several screens from shared, mostly static
     * state: handlers read keyAction, change screen variables such as dialogMode and wrappedLines, and
     * set needsRedraw to ask for another paint. Resources come from indexed binary tables, which
     * loadDataTable reads into dataEntries and clearDataTable drops once sprites are built, and from
     * length-prefixed string tables read by loadStringTable. Music runs through one MMAPI Player that
     * startPlayer and stopPlayer create and tear down. The play screen lays out a 26-key grid from
     * bonusGrid, moves a row and column cursor over it, and opens a case when a key is chosen. A small
     * state machine in slideStep slides a header and prompt in and out.
     */


    /**
     * Handlers switch on keyAction, which is -1 when no key is waiting; wrappedLines is built once per
     * text screen and set back to null so the next screen rebuilds its own lines.
     */


    /**
     * Flashes the row at highlightX[selectedAnswer-1], itemY[selectedAnswer-1], then decides the outcome. The
     * colour swaps between answerColors[1] on even and answerColors[0] on odd steps, and a step lasts
     * four calls, so the flash runs for 24 calls before blinkStep reaches 6.
     */
    private void drawHighlight(final Graphics g) {
        if (blinkStep <= 5) {
            int idx = selectedAnswer - 1;
            int color = answerColors[0];
            if (blinkStep % 2 == 0) {
                color = answerColors[1];
            }
            g.setColor(color);
            g.fillRect(highlightX[idx], itemY[idx], 230, 30);
        } else {
            selectedAnswer = 1;
            blinkStep = 0;
            isActiveScreen = true;
            answerMarkFrame = 12;
            questionTopLine = 0;
            // A forward result adds to correctCount and ends with dialogMode 6 once correctCount or
            // questionIndex reaches questionTotal-1; for example, with questionTotal 4 the limit is 3.
            // Otherwise questionIndex grows and the alert band restarts from height 0.
            if (answeredCorrectly) {
                correctCount++;
                if (correctCount >= questionTotal - 1) {
                    isQuizPassed = true;
                    dialogMode = 6;
                } else if (questionIndex >= questionTotal - 1) {
                    isQuizPassed = false;
                    dialogMode = 6;
                } else {
                    questionIndex++;
                    isQuestionBand = true;
                    isBandOpening = true;
                    bandHalfHeight = 0;
                }
            } else {
                // On a miss, only the first one (missCount 1) can still grow questionIndex; the second
                // always ends the round with isQuizPassed false.
                missCount++;
                if (questionIndex < questionTotal - 1 && missCount < 2) {
                    questionIndex++;
                    isQuestionBand = true;
                    isBandOpening = true;
                    bandHalfHeight = 0;
                } else {
                    isQuizPassed = false;
                    dialogMode = 6;
                }
            }
            answeredCorrectly = false;
        }
        // The post-increment lets the test pass only when the counter was 3, so blinkStep
        // advances every fourth call and the counter goes back to 0.
        if (frameCounter++ > 2) {
            blinkStep++;
            frameCounter = 0;
        }
        blinkPhase = 0;
    }

    /**
     * On the last page the title text is used and the screen assets are released right away;
     * otherwise the subtitle is shown. The text is wrapped to 240 pixels once and reused on every
     * later frame.
     */
    private void drawQuizResultScreen(final Graphics g) {
        if (wrappedLines == null) {
            String payload;
            if (isQuizPassed) {
                payload = titleText;
                releaseScreenAssets();
            } else {
                payload = subtitleText;
            }
            wrappedLines = font.wrapText(payload, 240);
        }
        clearScreen(g);
        drawBoardBackdrop(g);
        // Each frame on the last page scatters 100 new 3-pixel dots, coloured by column from
        // colorPalette[0..9]; needsRedraw is forced true so the dots keep changing.
        if (isQuizPassed) {
            int row = 0;
            while (row < 10) {
                int col = 0;
                while (col < 10) {
                    g.setColor(colorPalette[col]);
                    // abs of the random value modulo 240, minus 3, gives x from -3 to 236; the y
                    // below runs from -3 to 296 in the same way.
                    int x = Math.abs(randomInRange(0, 1000)) % 240 - 3;
                    int y = Math.abs(randomInRange(0, 1000)) % 300 - 3;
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
        drawSoftkeys(g, 36, 38);
        needsRedraw = true;
    }

    /**
     * Keys 6, 17 and 18 leave the screen: the last page goes to dialogMode 7, any other to
     * dialogMode 1 with the background marked for repaint and panelBackdropSprite dropped.
     */
    private void updateQuizResultScreen() {
        switch (keyAction) {
            case 6:
            case 17:
            case 18:
                // Cleared first so the next text screen wraps its own message and does not reuse
                // these lines.
                wrappedLines = null;
                if (isQuizPassed) {
                    dialogMode = 7;
                    releaseScreenAssets();
                    break;
                }
                dialogMode = 1;
                backgroundDirty = true;
                panelBackdropSprite = null;
                releaseScreenAssets();
                break;
            case 19:
                selectedItem = 15;
                screenId = 22;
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
        quizStrings = null;
        keyboardSprites = null;
    }

    /**
     * cellIndex is 1-based here, since the threshold is read from levelThresholds[cellIndex-1].
     * The message is messages[204], then the threshold as a "$" amount passed through formatNumber
     * and formatPrice, then messages[205].
     */
    private void drawLevelScreen(final Graphics g) {
        if (wrappedLines == null) {
            shownCellIndex = cellIndex;
            String text = messages[204];
            int value = levelThresholds[cellIndex - 1];
            text = text + formatPrice(formatNumber("$" + value));
            text = text + messages[205];
            wrappedLines = font.wrapText(text, 235);
        }
        clearScreen(g);
        drawBoardBackdrop(g);
        drawLines(g, wrappedLines, 15, 3, font, false);
        drawSoftkeys(g, 36, 38);
    }

    /**
     * Clears the same four references as releaseScreenAssets. setScreen(18) runs while loadPercent is
     * 0, and loadPercent is set to 10 only after it returns.
     */
    private void updateLevelScreen() {
        switch (keyAction) {
            case 6:
            case 17:
            case 18:
                loadPercent = 0;
                backgroundImage = null;
                activeSprite = null;
                quizStrings = null;
                keyboardSprites = null;
                setScreen(18);
                loadPercent = 10;
                hasBackButton = false;
                break;
            case 19:
                selectedItem = 15;
                screenId = 22;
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
    private void drawCompletionScreen(final Graphics g) {
        clearScreen(g);
        String title = messages[196];
        // a '^' (94) splits the title over two lines
        int caret = title.lastIndexOf('^');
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
        if (keyAction != -1) {
            if (!hasPlayedMusic) {
                hasPlayedMusic = true;
                syncRecord(true);
            }
            setScreen(15);
            MenuScreen.start(messages[208], 0);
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
        dataEntries = null;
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
            InputStream in = path.getClass().getResourceAsStream(path);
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
    private void playTrack(final int trackId) {
        startPlayer(trackId, false);
    }

    /**
     * Does nothing while soundEnabled is false. It stops any current player first, so only one exists,
     * then loads resource "/" plus the track number (track 3 reads "/3"). trackFormats[track] picks
     * MIDI for 0 and AMR for 1.
     */
    private void startPlayer(final int track, final boolean loop) {
        if (!soundEnabled) {
            return;
        }
        stopPlayer();
        try {
            InputStream is = "a".getClass().getResourceAsStream("/" + track);
            if (is != null) {
                if (trackFormats[track] == 0) {
                    musicPlayer = Manager.createPlayer(is, "audio/midi");
                }
                if (trackFormats[track] == 1) {
                    musicPlayer = Manager.createPlayer(is, "audio/amr");
                }
                musicPlayer.addPlayerListener(this);
                if (musicPlayer != null) {
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                }
            }
            // A loop count of -1 repeats without end. currentTrack records the track so callers can
            // tell what is playing, and any failure goes through stopPlayer.
            if (musicPlayer != null) {
                if (loop) {
                    musicPlayer.setLoopCount(-1);
                }
                Thread.sleep(50);
                musicPlayer.start();
                currentTrack = track;
            }
        } catch (Exception e) {
            stopPlayer();
        }
    }

    /**
     * State 0 is CLOSED in MMAPI, so a closed player is skipped. The reference is set to null even
     * when stopping throws, and currentTrack -1 makes drawPlayScreen start its music again.
     */
    private void stopPlayer() {
        if (musicPlayer != null && musicPlayer.getState() != Player.CLOSED) {
            try {
                Thread.sleep(50);
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                currentTrack = -1;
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
        if (event == END_OF_MEDIA && currentTrack == 3) {
            backPressed = true;
        }
    }

    /**
     * The first frame loads the sprites if they are missing and puts the cursor on row 0, column
     * 0. selectedKey 0 and previousKey -1 differ, so repaintPlayScreen paints on that frame.
     */
    private void drawPlayScreen(final Graphics g) {
        if (firstRun) {
            if (keySprite == null || keyboardBackSprite == null) {
                loadPlayAssets();
            }
            firstRun = false;
            selectedKey = 0;
            previousKey = -1;
            keyRow = 0;
            keyCol = 0;
        }
        if (currentTrack != 0) {
            startPlayer(0, true);
            currentTrack = 0;
        }
        needsRedraw = true;
        // Input is handled before drawing, so the frame shows the highlight after this key.
        handleInput();
        repaintPlayScreen(g);
    }

    /**
     * Both sprites are created while the "/b" table is loaded, and the key positions are computed
     * only after it is cleared.
     */
    private void loadPlayAssets() {
        loadDataTable("/b");
        keySprite = createDefaultFont(3, 0, null);
        keyboardBackSprite = createDefaultFont(2, 0, null);
        clearDataTable();
        layoutKeys();
    }

    private void repaintPlayScreen(final Graphics g) {
        // Repaints only when the highlighted key changed or a redraw was asked for, and only while
        // the play sprites exist.
        if (keyboardBackSprite != null && (selectedKey != previousKey || needsRedraw)) {
            g.setClip(0, 0, 240, 300);
            keyboardBackSprite.paintFrame(g, 0, 0, 0, 0, 0, 0);
            backgroundDirty = false;
            drawKeyboard(g);
            drawSoftkeys(g, 38, 40);
            // Shows, in a 50x10 black box at top left, the basePrices value of the case behind the
            // cursor key, found through caseValueIndices; index 0 gets a "C" suffix.
            if (showDebugOverlay) {
                g.setColor(0);
                g.fillRect(0, 0, 50, 10);
                g.setColor(16777215);
                int index = caseValueIndices[bonusGrid[keyRow][keyCol] - 1];
                if (index == 0) {
                    g.drawString(basePrices[index] + "C", 0, 0, 0);
                } else {
                    g.drawString("" + basePrices[index], 0, 0, 0);
                }
            }
            g.setClip(0, 0, 240, 300);
        }
    }

    /**
     * Paints keys 25 down to 0 with only the key at selectedKey in the active frame, then paints
     * keySprite once more on top.
     */
    private void drawKeyboard(final Graphics g) {
        int i = 25;
        while (i >= 0) {
            drawKey(g, i, selectedKey == i);
            i--;
        }
        keySprite.paint(g, 0, 0);
    }

    private void drawKey(final Graphics g, final int index, final boolean active) {
        // The frame must be chosen before paintFrame, since the same sprite draws every key.
        keySprite.drawMode = active ? 0 : 1;
        keySprite.paintFrame(g, index, keyXPositions[index], keyYPositions[index], 0, 0, 0);
    }

    /**
     * Centres each row against the widest row width, widestRowKeys keys, with a key pitch of keyGap +
     * keyWidth. An even gap shifts by half a pitch per missing key: gap 2, keyGap 20, keyWidth 10 give
     * 30. For an odd gap the shift binds as gap * -((-keyWidth) >> 1): gap 3, keyWidth 10 give 15.
     */
    private void layoutKeys() {
        int i = 0;
        while (i < keyRowCount) {
            final int gap = widestRowKeys - bonusGrid[i].length;
            int offset;
            if (gap == 0) {
                offset = 0;
            } else if (gap % 2 == 0) {
                offset = (gap >> 1) * (keyWidth + keyGap);
            } else {
                offset = gap * -(-keyGap - (keyWidth - keyGap) >> 1);
            }
            int j = 0;
            while (j < bonusGrid[i].length) {
                // Rows are keyRowPitch apart, and each position is stored by key number minus
                // one.
                keyXPositions[bonusGrid[i][j] - 1] = keyStartX + offset + j * (keyGap + keyWidth);
                keyYPositions[bonusGrid[i][j] - 1] = keyStartY + i * keyRowPitch;
                ++j;
            }
            ++i;
        }
    }

    /**
     * Keys 3/13 and 9/14 move the row, 5/15 and 7/16 the column, 6/17 chooses the key under the
     * cursor, and 18 calls openPauseMenu. Afterwards the previous highlight moves to previousKey,
     * and the sprite is moved only if the cursor key changed.
     */
    private void handleInput() {
        switch (keyAction) {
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
                // Setting selectedKey to the cursor key here makes it equal to the value worked
                // out after the switch, so that step sees no change unless the cursor moved.
                selectedKey = bonusGrid[keyRow][keyCol] - 1;
                backgroundDirty = true;
                dialogRedrawPending = true;
                stopPlayer();
                openChosenCase();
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
                openPauseMenu();
                break;
            }
        }
        previousKey = selectedKey;
        selectedKey = bonusGrid[keyRow][keyCol] - 1;
        if (previousKey != selectedKey) {
            keySprite.playAnimation(0, keyXPositions[selectedKey], keyYPositions[selectedKey], true);
        }
    }

    /**
     * Wraps within the current row: from the last key of a 9-key row (keyCol 8), +1 goes to 0,
     * and from 0, -1 goes to 8.
     */
    private void moveCursorColumn(final int delta) {
        if (keyCol + delta > bonusGrid[keyRow].length - 1) {
            keyCol = 0;
            return;
        }
        if (keyCol + delta < 0) {
            keyCol = bonusGrid[keyRow].length - 1;
            return;
        }
        keyCol += delta;
    }

    /**
     * Rows wrap over keyRowCount. The column is then clamped to the new row, so keyCol 9 moving
     * onto a 9-key row becomes 8.
     */
    private void moveCursorRow(final int delta) {
        if (keyRow + delta > keyRowCount - 1) {
            keyRow = 0;
        } else if (keyRow + delta < 0) {
            keyRow = keyRowCount - 1;
        } else {
            keyRow += delta;
        }
        if (keyCol > bonusGrid[keyRow].length - 1) {
            keyCol = bonusGrid[keyRow].length - 1;
        }
    }

    /**
     * Drops the play sprites and marks the chosen key revealed and its case open. ownCaseValueIndex
     * keeps the case and activeCell the 1-based key number.
     */
    private void openChosenCase() {
        keySprite = null;
        keyboardBackSprite = null;
        clockTicks = 0;
        letterRevealed[selectedKey] = true;
        caseOpen[caseValueIndices[selectedKey]] = true;
        setSubScreen(4);
        ownCaseValueIndex = caseValueIndices[selectedKey];
        activeCell = selectedKey + 1;
        wrappedLines = null;
        // The random value modulo 6 lies in -5..5, so abs gives 0..5 and picks one of messages[79]
        // to messages[84].
        remarkIndex = Math.abs(randomInRange(0, 1000) % 6);
        String msg = messages[77] + " ";
        msg = msg + messages[78] + "^";
        msg = msg + messages[79 + remarkIndex];
        // "%N" in the joined text becomes the 1-based key number; key index 4 gives "5".
        msg = replaceAll(msg, "%N", String.valueOf(selectedKey + 1));
        showDialog(-1, msg, 204, 2);
        frameCounter = 0;
        resetState();
    }

    /**
     * Start values for state 1: the header is hidden at -47 and the prompt lowered at 47.
     */
    public final void prepareSlideIn() {
        headerY = -47;
        promptY = 47;
        slideStep = 1;
        isSliding = true;
    }

    /**
     * Start values for state 6: both parts are shown, and the slide-out lowers the prompt first,
     * then lifts the header.
     */
    public final void prepareSlideOut() {
        headerY = 0;
        promptY = 19;
        slideStep = 6;
        isSliding = true;
    }

    /**
     * The "/pt" sprites load only when one is missing, and backdropSprite is reused as the header
     * when present. The "/bo" sprite is loaded again on every call and set at x 120, y 32.
     */
    public final void enterSubmenu() {
        if (headerSprite == null || spinnerSprite == null) {
            loadDataTable("/pt");
            spinnerSprite = createDefaultFont(6, 0, null);
            if (backdropSprite != null) {
                headerSprite = backdropSprite;
            } else {
                headerSprite = createDefaultFont(1, 0, null);
            }
            clearDataTable();
        }
        spinnerTick = 0;
        headerY = -47;
        promptY = 47;
        displayText = "";
        isSliding = false;
        loadDataTable("/bo");
        noDealSprite = createDefaultFont(3, 0, null);
        clearDataTable();
        noDealSprite.playAnimation(0, 120, 32, true);
    }

    /**
     * State 7 has no case in updateSlide, so the slide positions stop changing until a prepare
     * method sets a new state.
     */
    public final void resetSlide() {
        headerSprite = null;
        headerY = -47;
        promptY = 47;
        isMoving = false;
        isSliding = false;
        slideStep = 7;
    }

    /**
     * Each call moves one part by 3 pixels. The clamp takes effect on the call after the limit is
     * passed, so one frame shows the overshoot: headerY goes -47 to 1 in 16 steps, and the 17th
     * call sets 0 and state 2. The prompt then goes 47 to 17 in 10 steps and reaches 19 on the
     * 11th.
     */
    public final void updateSlide(final Graphics g) {
        switch (slideStep) {
            case 1: {
                isMoving = true;
                if (headerY > 0) {
                    headerY = 0;
                    slideStep = 2;
                    break;
                }
                headerY += 3;
                break;
            }
            case 2: {
                if (promptY < 19) {
                    promptY = 19;
                    slideStep = 3;
                    break;
                }
                promptY -= 3;
                break;
            }
            case 6: {
                isMoving = false;
                if (promptY > 47) {
                    promptY = 47;
                    slideStep = 5;
                    break;
                }
                promptY += 3;
                break;
            }
            case 5: {
                if (headerY < -47) {
                    headerY = -47;
                    slideStep = 4;
                    break;
                }
                headerY -= 3;
                break;
            }
            // Both end states clear isSliding, which tells callers the slide has finished.
            case 3: {
                isSliding = false;
                break;
            }
            case 4: {
                isSliding = false;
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
        headerSprite.paintFrame(g, 4, 120, headerY, 0, 0, 0);
        g.setClip(0, 0, 240, 42);
        g.setColor(131765);
        g.fillRect(65, promptY + 4, 109, 23);
        headerSprite.paintFrame(g, 3, 120, promptY, 0, 0, 0);
        font.drawString(g, displayText, 240 - font.stringWidth(displayText) >> 1, promptY + 1 + 5);
        g.setClip(0, 0, 240, 300);
    }

    /**
     * No field shares the parameter's name; when it is true the dots stay at y 18, and
     * otherwise they follow the header offset headerY.
     */
    public final void drawSpinner(final Graphics g, final boolean ignoreSlide) {
        // spinnerTick counts 0 to 17 and wraps, so spinnerTick / 6 keeps each of frames 0, 1 and 2 for six
        // calls.
        ++spinnerTick;
        spinnerTick %= 18;
        for (int i = 0; i < 3; ++i) {
            spinnerSprite.paintFrame(g, 3, 18 + 18 * (2 - i), 18 + (ignoreSlide ? 0 : headerY), 0, 0, 0);
            spinnerSprite.paintFrame(g, 3, 240 - (18 + 18 * (2 - i)), 18 + (ignoreSlide ? 0 : headerY), 0, 0, 0);
        }
        final int frame = spinnerTick / 6;
        // The moving dot steps from x 54 to 36 to 18 as the frame advances, and is mirrored at 240
        // - x on the right.
        final int x = 18 + 18 * (2 - spinnerTick / 6);
        final int y = 18 + (ignoreSlide ? 0 : headerY);
        spinnerSprite.paintFrame(g, frame, x, y, 0, 0, 0);
        spinnerSprite.paintFrame(g, frame, 240 - x, y, 0, 0, 0);
    }
}
