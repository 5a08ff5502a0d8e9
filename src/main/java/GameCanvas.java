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

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable because the constructor hands this object to a new Thread, and
 * PlayerListener for media Player events. Most state is static, so it is shared by every instance,
 * and constructing another canvas resets only loadingProgress and startTime among the statics.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static long lastFrameTime = 0L;
    public static int frameDelay = 80;
    public static int animSpeed = 8;
    /**
     * Three names, one per bonus game; the third contains two newline characters separating three
     * words.
     */
    public static final String[] BONUS_GAME_NAMES = {"CHANCE", "SUPER CASE", "DOUBLE\nOR\nNOTHING"};
    public static boolean paused = false;
    public boolean firstPaint = true;
    public boolean needsRepaint = false;
    public static boolean soundEnabled = true;
    public static boolean vibrationEnabled = false;
    public long stateStartTime = 0L;
    public static int gameState = 0;
    public static int nextState = -1;
    public static int previousState = -1;
    public static int scrollOffset = -500;
    public static int frameCounter = 0;
    /**
     * Frame numbers and their durations pair up by index, so both arrays must keep the same
     * length, five here; the durations add up to 14, and the sequence starts and ends on frame 2.
     */
    public static final int[] HOST_ANIM_FRAMES = {2, 30, 31, 30, 2};
    public static final int[] HOST_ANIM_DURATIONS = {1, 1, 10, 1, 1};
    /**
     * Same index pairing as the host arrays: frames 22, 21 and then 2, each held for 2.
     */
    public static final int[] GIRL_ANIM_FRAMES = {22, 21, 2};
    public static final int[] GIRL_ANIM_DURATIONS = {2, 2, 2};
    /**
     * Fourteen frames paired with the fourteen durations below. The durations total 122, of which
     * 60 belong to frame 22 at index 11, and like the other sequences it ends on frame 2.
     */
    public static final int[] OPEN_ANIM_FRAMES = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] OPEN_ANIM_DURATIONS = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    /**
     * Five parallel tables of three entries each, read at the same index; only the Y offsets and
     * the speeds are non-zero.
     */
    public static final int[] ANIM_OFFSETS_X = {0, 0, 0};
    public static final int[] ANIM_OFFSETS_Y = {5, 5, 5};
    public static final int[] ANIM_DELTA_X = {0, 0, 0};
    public static final int[] ANIM_DELTA_Y = {0, 0, 0};
    public static final int[] ANIM_SPEEDS = {5, 5, 5};
    public static int screenMarginX;
    public static int screenMarginY;
    public static int menuColumns;
    public static int menuSelection;
    public static int lastMenuSelection;
    public static int menuScroll;
    private static int loadingStep;
    private int transitionFrame = 0;
    private static boolean firstLoad;
    public static int currentLanguage;
    public int keyCode;
    public boolean keyHeld = false;
    public boolean showSoftkeys = true;
    public boolean showBackground = true;
    private int animDirection = 1;
    public static int menuIndex;
    public boolean menuLocked = false;
    public boolean inputLocked = false;
    public boolean resumePending = false;
    public Sprite hostSprite;
    private boolean running = true;
    public static boolean musicEnabled;
    public static int soundIndex;
    private static int volume;
    private static int touchX;
    private static int touchY;
    private static int touchState;
    private static long lastKeyTime;
    private int blinkCounter = 0;
    public boolean dealAccepted = false;
    public boolean dealRejected = false;
    public static int round;
    public int casesToOpen;
    public static int openedCount;
    public int textSpeed = 12;
    public static int selectedCase;
    public static int boardY;
    /**
     * Twenty packed colors; the values are negative because their highest bit is set.
     */
    public static final int[] CASE_COLORS;
    /**
     * Starts at -85, which places anything drawn at this y above the top edge of the canvas.
     */
    public int offerPanelY = -85;
    public boolean offerPanelHidden = true;
    private int offerPanelTimer = 0;
    public Graphics bufferGraphics = null;
    public boolean bankerCalling = false;
    public boolean phoneRinging = false;
    public static int cursorX;
    public static int cursorY;
    public int cursorBlink = 0;
    private static int cameraX;
    private static int cameraY;
    private static int targetCameraX;
    private static int targetCameraY;
    private boolean zoomIn = false;
    private boolean zoomOut = false;
    private int zoomLevel = 0;
    private int zoomStep = 0;
    private int zoomTimer = 0;
    private int highlightCase;
    private static Sprite caseSprite;
    public boolean caseOpening = false;
    private static int openingFrame;
    private static String[] loadingTips;
    private static int tipIndex;
    private static int tipY;
    private static int tipScroll;
    private static int tipTimer;
    public static int totalWinnings;
    private static String[] helpLines;
    public Sprite bankerSprite = null;
    private Sprite phoneSprite = null;
    private static int pressedButton;
    private static int highlightColor;
    private static int highlightPhase;
    /**
     * Each arrow and select graphic alternates between two frame numbers.
     */
    public static final int[] ARROW_LEFT_FRAMES;
    public static final int[] ARROW_RIGHT_FRAMES;
    public static final int[] SELECT_FRAMES;
    private static int screenWidth;
    private static int panelY;
    private static int panelOffsetX;
    private static int panelOffsetY;
    private static final int[] FLAME_COLORS;
    private static int flameIndex;
    public static int bonusGame;
    public static boolean bonusActive;
    private static boolean bonusShown;
    private static int bonusTimer;
    public boolean nameEntryActive;
    public int[] lastKeys;
    public int lastKeyIndex;
    public boolean upPressed;
    public boolean downPressed;
    public boolean leftPressed;
    public boolean rightPressed;
    public boolean selectPressed;
    public int pressTime;
    public int releaseTime;
    public static final int[] LEVEL_IDS;
    public static final int[] LEVEL_IDS_SHORT;
    public boolean canSkip;
    public int[] roundCases;
    public static int difficulty;
    public boolean tutorialShown;
    public boolean firstRound;
    private static int messageY;
    public String[] messageLines;
    public int messageLineCount;
    public int messageScroll;
    /**
     * Twenty slots, the same count as ROUND_PATTERNS, TARGET_SCORES and savedScores.
     */
    public static int[] scoreTable;
    public int scoreIndex;
    public boolean entryConfirmed;
    public boolean entryCancelled;
    public char currentChar;
    public static String enteredName;
    public static final char[][] KEYPAD_CHARS;
    public int keypadKey;
    public int keypadPresses;
    public int keypadTimer;
    public int lastKeypadKey;
    private RecordStore recordStore;
    private int recordId;
    private boolean savePending;
    private boolean loadPending;
    private int[] savedScores;
    private int saveCursor;
    private int saveCount;
    private int saveOffset;
    private int saveFlags;
    private String defaultName;
    private static int rankPosition;
    public static long totalMoney;
    public static int gamesPlayed;
    public Sprite iconSprite;
    public static final int[][] ROUND_PATTERNS;
    public static final int[] TARGET_SCORES;
    public static final int[] BACKGROUND_GRADIENT;
    public static final int[] PANEL_GRADIENT;
    public static final int[] MENU_ITEM_X;
    public static final int[] MENU_ITEM_Y;
    public static final int[] MENU_ITEM_SPACING;
    private static int menuItemCount;
    public boolean showHelp;
    public String[] singleLine;
    public static final int[] PARTICLE_X;
    public static final int[] PARTICLE_Y;
    public static final int[] PARTICLE_LIFE;
    public int particleCount;
    public int particleSpawn;
    public int particleTimer;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int shakePower;
    public Sprite effectSprite;
    public boolean showWinnings;
    public boolean showOffer;
    public boolean showResult;
    public int resultTimer;
    private int resultX;
    private int resultY;
    public boolean swapOffered;
    public boolean swapAccepted;
    public int[] rowStart;
    public int[] rowEnd;
    public int offerAmount;
    public int previousOffer;
    public int highestOffer;
    public int offerIndex;
    public int offerTimer;
    public int offerSpeed;
    public String[][] statsLabels;
    public String[][] statsValues;
    public int[] statsX;
    public int[] statsY;
    public int[] statsColors;
    public int statsPage;
    public int[] statsOrder;
    public boolean loadImages;
    public boolean imagesLoaded;
    public Image backgroundImage;
    public boolean backgroundReady;
    public int fadeLevel;
    public int fadeStep;
    public int fadeTarget;
    public boolean fading;
    public int fadeTimer;
    public static final int[] SELECTED_COLORS;
    public static final int[] WARNING_COLORS;
    private static int[] savedMenuPositions;
    private static int savedMenuIndex;
    public String messageTitle;
    public String messageText;
    public static int packSize;
    public static int[] packOffsets;
    public static byte[][] packData;
    public static InputStream packStream;
    public static String[] strings;
    public static String[] menuStrings;
    public static final int[] SOUND_LOOPING;
    private Player player;
    public int currentSound;
    public static long startTime;
    private static int soundQueue;
    public static boolean soundPlaying;
    private static boolean soundAvailable;
    public static int loadingProgress;
    public static int loadingTotal;
    public static int loadingShown;
    public static boolean loadingDone;
    public static String[] languageNames;
    public static String languageCode;
    public static int languageCount;
    public int languageCursor;
    public static int soundVolumeLevel;
    public static int vibrationLevel;
    public static Sprite font;
    public static final String VERSION;
    private boolean showIntro;
    private boolean introSkipped;
    private boolean introDone;
    private Sprite logoSprite;
    private Sprite titleSprite;
    private Image splashImage;
    private Sprite studioSprite;
    private Sprite audienceSprite;
    private Sprite lightsSprite;
    private Sprite podiumSprite;
    private Sprite briefcaseSprite;
    private Sprite numbersSprite;
    private Sprite moneyBoardSprite;
    private Sprite arrowSprite;
    private Sprite buttonSprite;
    private Sprite popupSprite;
    private Sprite offerSprite;
    private Sprite bonusSprite;
    private static Sprite softkeySprite;
    private Sprite cursorSprite;
    private static Sprite menuSprite;
    private static Sprite frameSprite;
    private static Sprite numberFontSprite;
    public static Sprite smallFont;
    public static Sprite bigFont;
    public static Sprite moneyFont;
    private int caseFrame;
    private static boolean gameStarted;
    private static boolean gameOver;
    private static boolean finalRound;
    private static boolean lastCaseOpened;
    private static int finalChoice;
    private static int firstPickedCase;
    private static int secondPickedCase;
    private static int roundNumber;
    private static final int[] CASES_PER_ROUND;
    private static int casesLeftInRound;
    private static String offerText;
    private static String winText;
    private int offerX;
    private int offerY;
    /**
     * Five parallel arrays with 26 slots each, one per case, matching the lengths of AMOUNTS,
     * amountOverrides and amountFlags.
     */
    public static final boolean[] caseOpened;
    public static final boolean[] amountRemoved;
    public static final int[] caseAmounts;
    public static final int[] caseX;
    public static final int[] caseY;
    public static final int[] BOARD_SIDES;
    public static final int[][] CASE_ROWS;
    public static final int[] OFFER_PERCENTAGES;
    public static final int[] AMOUNTS;
    public static final int[] SPECIAL_AMOUNT_INDICES;
    public static final int[] SPECIAL_AMOUNTS;
    public static int[] specialCaseValues;
    public static int[] amountOverrides;
    public static int[] amountFlags;
    public static final int ROW_COUNT;
    public static int currentRow;
    private static int boardScroll;
    private static int boardOriginX;
    private static int boardOriginY;
    private static int boardTargetX;
    private static int boardTargetY;
    public static int selectedAmount;
    private static int moveX;
    private static int moveY;
    private static int moveSpeedX;
    private static int moveSpeedY;
    private static byte stepX;
    private static byte stepY;
    public static int pickedAmount;
    public static int openedInRound;
    public static int remainingCases;
    public int bankerMood;
    private int bankerTimer;
    public static final int BASE_OFFER;
    public static final int MIN_OFFER;
    public static final int MAX_OFFER;
    public static boolean offerAccepted;
    public static boolean offerRefused;
    public static boolean offerPending;
    public static final int[] BONUS_PRIZES;
    public static final int BONUS_PRIZE_COUNT;
    public static int bonusPrize;
    public static int bonusIndex;
    public static int bonusStep;
    public static boolean bonusWon;
    public static int bonusAttempts;
    public static boolean bonusLost;
    public static int[] bonusCases;
    public static int bonusPick;
    public static int bonusResult;
    public static boolean doubleChosen;
    public static boolean doubleWon;
    public static boolean doubleLost;
    public static int doubleAmount;
    public static Sprite chanceSprite;
    public static Sprite superCaseSprite;
    public static Sprite doubleSprite;
    public static boolean chanceUnlocked;
    public static boolean superCaseUnlocked;
    public static boolean doubleUnlocked;
    public static final int BONUS_TIER_SIZE;
    public int gridColumns;
    public int gridRows;
    public int gridOffset;
    public int cellWidth;
    public int cellHeight;
    public int cellSpacing;
    public int gridTop;
    public static final int[][] CASE_ROWS_REVEALED;
    private Sprite winSprite;
    private Sprite loseSprite;
    public boolean showStats;
    public int statsScroll;
    public int statsTimer;
    public int statsLine;
    public int statsMax;
    /**
     * Two more 26-slot arrays, which the static initializer leaves at zero.
     */
    public static final int[] caseOrder;
    public static final int[] caseShuffle;
    public boolean shuffleDone;
    public boolean revealAll;
    public String resultText;
    public int resultAmount;
    public int resultFrame;
    public int resultSpeed;
    public int resultDelay;
    public Sprite leftHandSprite;
    public Sprite rightHandSprite;

    static {
        int[] frameOrder = {0, 1, 2, 2, 3, 4};
        int[] frameDurations = {1, 1, 2, 2, 1, 1};
        screenMarginX = 40;
        screenMarginY = 80;
        menuColumns = 3;
        menuSelection = 0;
        lastMenuSelection = menuSelection;
        menuScroll = 0;
        loadingStep = 0;
        firstLoad = true;
        currentLanguage = 0;
        String[] defaultNames = {"NOVA", "RIKO", "TEMA", "OLIN", "BRES", "MIRA", "ELDA", "ISKA", "TILDA", "ROVA",
                "PELO", "KAIO", "DUVO", "WENA", "LUMA"};
        int[] gradientColors = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
                -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
                -5557469, -5689566, -6149088, -6937315, -6937315};
        int[] fadeColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
                -1367806, -3399168};
        menuIndex = 0;
        musicEnabled = true;
        soundIndex = 0;
        volume = 128;
        touchX = 0;
        touchY = 0;
        touchState = 0;
        lastKeyTime = 0L;
        round = 0;
        openedCount = 0;
        boardY = 146;
        CASE_COLORS = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
                -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
                -3543932};
        cursorX = 0;
        cursorY = 4;
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        openingFrame = 0;
        tipY = 135;
        tipScroll = 0;
        tipTimer = 0;
        String[] charWidths = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
                "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
                "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        pressedButton = -1;
        highlightColor = -30929;
        highlightPhase = 0;
        ARROW_LEFT_FRAMES = new int[]{9, 10};
        ARROW_RIGHT_FRAMES = new int[]{13, 14};
        SELECT_FRAMES = new int[]{41, 42};
        int[] menuOrder = {0, 1, 2, 3};
        // Matches the x of 240 where drawSoftkeys places the right soft key frame, and the end of
        // its 164 plus 76 label slot.
        screenWidth = 240;
        panelY = 249;
        panelOffsetX = 0;
        panelOffsetY = 0;
        FLAME_COLORS = new int[]{-4027866, -2515402, -676045};
        flameIndex = 0;
        bonusGame = 0;
        bonusActive = false;
        bonusShown = false;
        bonusTimer = 0;
        LEVEL_IDS = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        LEVEL_IDS_SHORT = new int[]{1, 2, 4, 5, 6, 7, 8};
        difficulty = 0;
        messageY = 184;
        scoreTable = new int[20];
        enteredName = "";
        // Indexed by keypad digit: 0 gives a space, 1 an underscore, and 2 to 9 the letters of a
        // phone keypad, with four letters on 7 and 9 and three on the others.
        KEYPAD_CHARS = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        rankPosition = 0;
        totalMoney = 0L;
        gamesPlayed = 0;
        // Twenty patterns of two to four numbers each. Every pattern is non-increasing, for
        // example {3, 2, 2, 1}, and their sums range from 2 for the first to 11 for the last.
        ROUND_PATTERNS = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        // Twenty targets stepping by 5000, so entry i is 5000 * (i + 1): index 0 is 5000 and index
        // 19 is 100000.
        TARGET_SCORES = new int[]{5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 65000, 70000,
                75000, 80000, 85000, 90000, 95000, 100000};
        BACKGROUND_GRADIENT = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        PANEL_GRADIENT = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        MENU_ITEM_X = new int[]{5, 5, 5, 5};
        MENU_ITEM_Y = new int[]{162, 197, 232, 232};
        MENU_ITEM_SPACING = new int[]{5, 5, 5, 5};
        int[] menuTextX = {10, 10, 10, 10};
        int[] menuTextY = {167, 202, 237, 237};
        // Two items are counted. The four-entry menu position tables give rows at y 162, 197 and
        // 232, and their last two entries are identical.
        menuItemCount = 2;
        // Three parallel particle arrays of 40 slots each, shared by all instances because they
        // are static.
        PARTICLE_X = new int[40];
        PARTICLE_Y = new int[40];
        PARTICLE_LIFE = new int[40];
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        shakePower = 0;
        SELECTED_COLORS = new int[]{-13409237, -12855263};
        WARNING_COLORS = new int[]{-65536, -6153959};
        savedMenuPositions = new int[2];
        savedMenuIndex = 0;
        // One entry per sound index, 17 in all; only indices 9 and 11 to 16 are set to 1.
        SOUND_LOOPING = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1};
        startTime = 0L;
        soundPlaying = false;
        soundAvailable = true;
        loadingProgress = 0;
        loadingTotal = 0;
        loadingShown = loadingProgress;
        loadingDone = false;
        languageCode = null;
        languageCount = 0;
        new Random();
        soundVolumeLevel = 2;
        vibrationLevel = 0;
        font = null;
        // Read from the application descriptor through MIDlet.getAppProperty, so the static
        // instance field it reads must already hold the running MIDlet when this class is first
        // used. Otherwise the call throws and the class fails to initialize. The result is null if
        // the descriptor has no MIDlet-Version attribute.
        VERSION = ((MIDlet) GloftDOND.instance).getAppProperty("MIDlet-Version");
        softkeySprite = null;
        menuSprite = null;
        frameSprite = null;
        numberFontSprite = null;
        gameStarted = false;
        gameOver = false;
        finalRound = false;
        lastCaseOpened = false;
        finalChoice = 0;
        firstPickedCase = -1;
        secondPickedCase = -1;
        roundNumber = 1;
        // Ten per-round counts summing to 25, one fewer than the 26 case slots; casesLeftInRound
        // starts at the first entry, 6.
        CASES_PER_ROUND = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
        casesLeftInRound = CASES_PER_ROUND[0];
        offerText = null;
        winText = null;
        caseOpened = new boolean[26];
        amountRemoved = new boolean[26];
        caseAmounts = new int[26];
        caseX = new int[26];
        caseY = new int[26];
        // Six entries, one per row of CASE_ROWS: 1 and 0 alternate for the first four, then 1
        // appears twice.
        BOARD_SIDES = new int[]{1, 0, 1, 0, 1, 1};
        // Six rows of one-based case numbers, listed from 23 to 26 first down to 1 to 4 last. Rows
        // hold four or five numbers and together cover 1 to 26 exactly once, unlike the zero-based
        // slots of the 26-entry case arrays.
        CASE_ROWS = new int[][]{{23, 24, 25, 26}, {18, 19, 20, 21, 22}, {14, 15, 16, 17}, {9, 10, 11, 12, 13}, {5, 6, 7, 8},
                {1, 2, 3, 4}};
        // Ten percentages, one per entry of CASES_PER_ROUND, rising from 25 to 100 and staying at
        // 100 for the last two.
        OFFER_PERCENTAGES = new int[]{25, 30, 40, 50, 60, 70, 80, 90, 100, 100};
        // Twenty-six amounts, one per case slot; index 21 holds 0 and is the index named in
        // SPECIAL_AMOUNT_INDICES.
        AMOUNTS = new int[]{50, 1, 2, 5, 10, 20, 50, 100, 150, 200, 250, 500, 750, 1000, 2000, 3000, 4000, 5000, 10000,
                15000, 20000, 0, 50000, 75000, 100000, 200000};
        // These tables pair by position: index 21 in the first is linked to 35000 in the second.
        // amountOverrides repeats the value of specialCaseValues at that same slot 21 and holds -1
        // everywhere else.
        SPECIAL_AMOUNT_INDICES = new int[]{21};
        SPECIAL_AMOUNTS = new int[]{35000};
        specialCaseValues = new int[]{210};
        amountOverrides = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 210, -1, -1,
                -1, -1};
        // Only slot 0 is -1; the other 25 flags are 0.
        amountFlags = new int[]{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Derived from CASE_ROWS, so it is 6 and follows any change to that row table.
        ROW_COUNT = CASE_ROWS.length;
        currentRow = 0;
        boardScroll = 0;
        boardOriginX = 0;
        boardOriginY = 0;
        // Copies the origin, so target and origin both start at 0.
        boardTargetX = boardOriginX;
        boardTargetY = boardOriginY;
        selectedAmount = 0;
        moveX = 0;
        moveY = 0;
        moveSpeedX = 0;
        moveSpeedY = 0;
        stepX = 1;
        stepY = 1;
        pickedAmount = -1;
        openedInRound = 0;
        remainingCases = 0;
        // Derived from SPECIAL_AMOUNTS[0] = 35000 with integer math: MIN_OFFER = 35000 * 90 / 100
        // = 31500 and MAX_OFFER = 35000 * 110 / 100 = 38500. The multiply comes first, so nothing
        // is truncated before the divide, and 3850000 still fits an int.
        BASE_OFFER = SPECIAL_AMOUNTS[0];
        MIN_OFFER = BASE_OFFER * 90 / 100;
        MAX_OFFER = BASE_OFFER * 110 / 100;
        offerAccepted = false;
        offerRefused = false;
        offerPending = false;
        // Eight prizes in ascending order, with 50 listed twice; BONUS_PRIZE_COUNT follows the
        // array length.
        BONUS_PRIZES = new int[]{50, 50, 500, 5000, 10000, 20000, 30000, 50000};
        BONUS_PRIZE_COUNT = BONUS_PRIZES.length;
        bonusPrize = 0;
        bonusIndex = 0;
        bonusStep = 0;
        bonusWon = false;
        bonusAttempts = 0;
        bonusLost = false;
        bonusCases = new int[6];
        bonusPick = 0;
        bonusResult = 0;
        doubleChosen = false;
        doubleWon = false;
        doubleLost = false;
        chanceUnlocked = false;
        superCaseUnlocked = false;
        doubleUnlocked = false;
        // Integer division gives 8 / 4 = 2; with a length not divisible by 4 the remainder is
        // dropped, so ten prizes would also give 2.
        BONUS_TIER_SIZE = BONUS_PRIZE_COUNT / 4;
        // Five rows of one-based case numbers sized 6, 5, 6, 5 and 4. They again cover 1 to 26
        // exactly once, highest numbers first.
        CASE_ROWS_REVEALED = new int[][]{{21, 22, 23, 24, 25, 26}, {16, 17, 18, 19, 20}, {10, 11, 12, 13, 14, 15}, {5, 6, 7, 8, 9},
                {1, 2, 3, 4}};
        caseOrder = new int[26];
        caseShuffle = new int[26];
    }

    /**
     * Resets every per-instance field first. Then it requests full-screen mode, resets the shared
     * loading counter, stamps the start time and finally starts the thread that runs on this
     * object.
     */
    public GameCanvas() {
        (new int[1])[0] = 49;
        (new int[1])[0] = 50;
        (new int[1])[0] = 51;
        nameEntryActive = false;
        // Starts with the MIDP key codes of KEY_NUM1, KEY_NUM3 and KEY_NUM1, with lastKeyIndex at
        // the first slot.
        lastKeys = new int[]{49, 51, 49};
        lastKeyIndex = 0;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        selectPressed = false;
        pressTime = 0;
        releaseTime = 0;
        canSkip = true;
        tutorialShown = false;
        firstRound = true;
        messageLineCount = 0;
        messageScroll = 0;
        scoreIndex = 0;
        entryConfirmed = false;
        entryCancelled = false;
        currentChar = ' ';
        keypadKey = 0;
        keypadPresses = 0;
        keypadTimer = 0;
        lastKeypadKey = -1;
        recordStore = null;
        recordId = 0;
        savePending = false;
        loadPending = false;
        savedScores = new int[20];
        saveCursor = 0;
        saveCount = 0;
        saveOffset = 0;
        saveFlags = 0;
        defaultName = "XXX";
        iconSprite = null;
        showHelp = false;
        singleLine = new String[1];
        particleCount = 0;
        particleSpawn = 0;
        particleTimer = 0;
        effectSprite = null;
        showWinnings = false;
        showOffer = false;
        showResult = false;
        resultTimer = 0;
        resultX = 0;
        resultY = 0;
        swapOffered = false;
        swapAccepted = false;
        // Six start and end values that chain: each rowEnd[i] equals rowStart[i + 1], for example
        // rowEnd[1] = 10 = rowStart[2].
        rowStart = new int[]{2, 2, 10, 8, 4, 12};
        rowEnd = new int[]{2, 10, 8, 4, 12, 4};
        offerAmount = 0;
        previousOffer = 0;
        highestOffer = 0;
        offerIndex = 0;
        offerTimer = 0;
        offerSpeed = 12;
        statsPage = 1;
        loadImages = true;
        imagesLoaded = false;
        backgroundImage = null;
        backgroundReady = false;
        fadeLevel = 150;
        fadeStep = 0;
        fadeTarget = 0;
        fading = false;
        fadeTimer = 0;
        messageTitle = null;
        messageText = null;
        player = null;
        currentSound = -1;
        languageCursor = 0;
        showIntro = true;
        introSkipped = false;
        introDone = false;
        logoSprite = null;
        titleSprite = null;
        splashImage = null;
        studioSprite = null;
        audienceSprite = null;
        lightsSprite = null;
        podiumSprite = null;
        briefcaseSprite = null;
        numbersSprite = null;
        moneyBoardSprite = null;
        arrowSprite = null;
        buttonSprite = null;
        popupSprite = null;
        offerSprite = null;
        bonusSprite = null;
        cursorSprite = null;
        caseFrame = 1;
        offerX = 0;
        offerY = 0;
        bankerMood = 0;
        bankerTimer = 0;
        // A 6 by 5 grid of 37-pixel cells with 2-pixel gaps spans 6 * 37 + 5 * 2 = 232 pixels
        // across, inside the 240 screenWidth. It spans 5 * 37 + 4 * 2 = 193 pixels down from
        // gridTop 50.
        gridColumns = 6;
        gridRows = 5;
        gridOffset = 0;
        cellWidth = 37;
        cellHeight = 37;
        cellSpacing = 2;
        gridTop = 50;
        // Asks MIDP for the whole display, hiding the normal title and command area, before the
        // drawing thread is started.
        setFullScreenMode(true);
        loadingProgress = 0;
        // startTime is static, so creating another canvas restarts this shared clock, just as it
        // resets the shared loading counter above.
        startTime = System.currentTimeMillis();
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
        int leftX = 76 - font.getStringWidth(strings[leftLabel]) >> 1;
        int padding = 0;
        // The sprite is static, so it is loaded once on the first call and reused by every later
        // call; the pack is opened only around that single load.
        if (softkeySprite == null) {
            openPack("/bo");
            softkeySprite = loadSprite(0, 0, null);
            closePack();
        }
        // Label 40 skips both the left frame and its text.
        if (leftLabel != 40) {
            softkeySprite.paintFrame(graphics, 3, 0, 300, 0, 0, 0);
            font.drawString(graphics, strings[leftLabel], leftX, 285);
        }
        if (rightLabel != 40) {
            // Same centering, shifted by 164, so the right slot runs from 164 to 240: a 40-pixel
            // label starts at 164 + 18 = 182.
            int rightX = 164 + (76 - font.getStringWidth(strings[rightLabel]) >> 1);
            softkeySprite.paintFrame(graphics, 4, 240, 300, 0, 0, 0);
            font.drawString(graphics, strings[rightLabel], rightX, 285);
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
}
