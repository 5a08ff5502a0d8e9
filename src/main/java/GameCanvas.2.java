/*
 * Runs the game's frame loop and screen flow on a MIDP Canvas. A thread in run() repaints about
 * every 50 ms, and each paint() first hands any translated key action to the handler for the
 * current screen (lockedSlot), then advances timed screens, then draws when needsRedraw is set.
 * keyPressed and handleKey only translate key codes into the static keyCode or pendingIndex, so
 * input is consumed on the paint pass rather than in the event callback. Screen 10 has its own
 * sub-screen dispatch keyed by phase, and setScreen and setSubScreen reset counters, cooldowns and
 * redraw flags on every change. showNotify and hideNotify pause and resume the loop through
 * hasSaveSlot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
	public static int rangeLimit = 80;

	public static int stepSize = 8;

	/** While set, the game loop skips updating and repainting. */
	public static boolean hasSaveSlot = false;

	/**
	 * hidden starts true so the first showNotify takes its resume path. paused is set by
	 * showNotify and must be true for hideNotify to take its full suspend path.
	 */
	public boolean hidden = true, paused = false;

	/**
	 * paint draws only while this is set, or always on screen 15, and clears it before drawing, so
	 * any code can request exactly one more frame by setting it.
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
	public long startTime = 0;
	
	public static int blinkTimer = 0;
	
	/**
	 * Action code from keyToAction, or -1 for none. paint resets it to -1 at the end of every
	 * frame, so an action is seen by at most one paint pass.
	 */
	public static int keyCode = -1;
	
	/** Pending key action while screen 15 is shown. */
	public static int pendingIndex = -1;
	
	/**
	 * Holds the raw code of the key currently down, or -500 once keyReleased runs.
	 */
	public static int scrollOffset = -500;
	
	public static int frameCounter2 = 0;
	
	/** Frame indices for the badge sprite. */
	public static final int[] bounceOffsets = {2, 3*10, 3*10 + 1, 3*10, 2};
	
	public static final int zeroCounts[] = {0, 0, 0};
	
	public static final int glowFrames[] = {0, 0, 0};
	
	public static final int fiveCounts[] = {5, 5, 5};
	
	/** Sub state that was active before the last sub state change. */
	public static int initialState;
	
	/**
	 * setSubScreen stores every sub screen here except 5, so it keeps the last sub screen other
	 * than 5.
	 */
	public static int cardsLeft;
	
	public static int lastTrigger;
	
	/**
	 * The third label holds newline characters, so it is drawn over three lines.
	 */
	public static final String[] bonusLabels = {"CHANCE","SUPER CASE","DOUBLE\nOR\nNOTHING"};
	
	private static int bonusTimer; 
	
	private int animStep2 = 0;
	
	private static boolean firstRun2;
	
	public static int menuIndex;
	
	/** Call counter mixed into the pseudo-random values. */
	public static long frameTimeMs = 0;
	
	public int cursor;
	
	public boolean backgroundDirty = true;
	
	private int cursorRow3 = 1;

	public static int blinkFrame;
	
	private boolean animating2 = true;

	public static int animTick2;

	private static int animFlags;
	
	private static int animTimer;
	
	private int idleTicks = 0;
	
	public static int animCounter;
	
	public int currentLevel2;

	public static int countdownTicks;
	
	public int frameLimit = 12;
	
	public static int highlightIndex;
	
	public static int clipBottom;
	
	public int offsetY = -85;
	
	public boolean loaded = false;
	
	public boolean graphicsPending = false;
	
	public static int animPhase;
	
	public int animFrame = 0;	
	
	private static int clipX, clipY, clipWidth, clipHeight;
	
	private boolean buttonHeld = false;
	
	private boolean buttonLatched = false;	
	
	public static int bonusMultiplier;
	
	private static int colorBarA, colorBarB, fillTint;
	
	private static int canvasWidth, canvasHeight, clipHalfW, clipHalfH;
	
	private static final int[] grayPalette;
	
	public static int bonusCount;
	
	public static boolean bracketDirection;
	
	private static boolean gameOver;
	
	public int cheatPos;
	
	public int caseLabelX;
	
	public int caseLabelY;
	
	public int bonusStage;
	
	public int lastOffer;
	
	public boolean isGameOver;
	
	public int flashY;
	
	private boolean dealAccepted;
	
	private boolean nameEntered;
	
	private int[] boardCells;
	
	private String dialogSuffix;
	
	private static int dialogMode;
	
	public int countA;
	
	public int countB;
	
	public int menuStep;
	
	public static int bankedScore;
	
	public static int cursorCol;
	
	public static int bonusIndex;
	
	public static int cellIndex;

	public Sprite activeSprite;
	
	public boolean hasBackButton;
	
	public boolean clearedFlag;
	
	public int bestCount;
	
	public int boxX;
	
	public int boxY;
	
	public int boxWidth;
	
	public int boxHeight;
	
	public int bestCombo;
	
	public Image backgroundImage;
	
	public static String messages[];
	
	public static String caseLabelsAlt[];
	
	public int bootStage;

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
	public static int lockedSlot;
	
	/**
	 * Sub screen of screen 10, selecting the branch in drawSubScreen, updateSubTick and
	 * handleSubAction.
	 */
	public static int phase;
	
	/**
	 * setScreen writes the screen being left here, but only when the screen actually changes.
	 */
	public static int baseScore;
	
	public static boolean hardMode;
	
	public static String wrappedLines[];
	
	public static int frameCounter;
	
	public int delay;
	
	public static int dialogLineCount;
	
	public static int bonusTicks;
	
	private Sprite boardSprite2;
	
	private Image logoImage;
	
	private Sprite titleFont;
	
	private Sprite keyboardSprites;
	
	private Sprite bigFont;
	
	private Sprite badgeSprite;
	
	private Sprite backgroundSprite;
	
	private static Sprite bannerSprite;
	
	private int introStage;
	
	private static boolean answerShown;
	
	private static boolean hasCleared;
	
	private static int activeLetter;
	
	private static int activeCell;
	
	private static int fadeOutY;
	
	private static final int[] bonusDelays;
	
	private static int firstDelay;
	
	public static final boolean letterRevealed[];
	
	public static final boolean caseOpen[];
	
	/** Random permutation of 0..25, filled by fillIndices(). */
	public static final int letterCountsA[];
	
	public static final int bonusRanges[][];
	
	public static final int basePrices[];
	
	public static final int bonusCells[];
	
	public static final int bonusValues[];
	
	public static int altValues[];
	
	public static int altTable[];
	
	public static final int bonusRangeCount;
	
	public static int maxGroupLength;
	
	private static int gridWidth, cursorRow2, comboAcc;
	private static int revealPhase, revealLength2;
	
	private static byte gameState;
	
	public static int balance;	
	
	public static int bestScore2;
	
	public int currentLevel;
	
	public static final int baseX;
	
	public static final int baseY;
	
	public final static int baseWidth;
	
	public static int cellWidth;
	
	public static int cellHeight;
	
	public static int bonusIndex2;
	
	public static int colorDim;
	
	public static int deltaBase;
	
	public static int gridBottom;
	
	public static Sprite overlaySprite;
	
	public static Sprite animSprite;
	
	public static boolean isRevealAll;
	
	public static final int maxLevel;
	
	public int keyStartY;
	
	public boolean firstRun;
	
	public int colWidth;	
	
	/** Returns a pseudo-random value between min (inclusive) and max (exclusive). */
	public static final int randomInRange(int min, int max)
	{
		// The counter changes on every call, so two calls in the same millisecond still produce
		// different products.
		frameTimeMs++;	
		// Shift binds looser than addition, so this is (time * counter * 12345 + 13) >> 4,
		// truncated to int, made non-negative by abs and reduced modulo the span. For example, min
		// 0 and max 1000 yields 0..999. max must be greater than min, because equal values make
		// the modulo divide by zero.
		return min + Math.abs((int)(System.currentTimeMillis() * frameTimeMs * 12345L + 13L >> 4)) % (max - min);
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
		// lastOffer between 0 and 1.
		if (lockedSlot == 6)
		{
			lastOffer = 1;
		}
		else
		{
			lastOffer = 0;
		}
		
		backgroundDirty = true;
		hidden = false;
		// Marks the game as running. hideNotify checks this flag before fully suspending.
		paused = true;
		// Clearing this lets run() resume repainting.
		hasSaveSlot = false;
		backgroundDirty = true;
		needsRedraw = true;
		keyCode = -1;
		// Keys are ignored for the next 6 loop frames, so a press that brought the canvas back is
		// not acted on.
		setInputCooldown(6);
		
		// Resuming on screen 7 or 8 re-enters state 3 through changeState.
		if (lockedSlot == 8 || lockedSlot ==7)
		{
			changeState(3);
		}
	}

	/** Suspends the game when the canvas is hidden. */
	public final void hideNotify()
	{
		graphicsPending = true;
		
		// If the game is not running, or sub phase 5 or 6 is showing, only a redraw is requested
		// and the loop keeps running. In phase 5, outside screens 24 and 25, delay is also set to
		// 15.
		if (!paused || (phase == 5 || phase == 6))
		{
			needsRedraw = true;
			backgroundDirty = true;
			
			if (phase == 5 && lockedSlot != 25 && lockedSlot != 24)
			{
				delay = 15;
			}
			
			return;
		}
		
		// Full suspend path: mark the canvas hidden and not running.
		hidden = true;
		paused = false;

		// On boot stage 3, inputReady becomes the opposite of backPressed.
		if (bootStage == 3)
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
		
		// Audio stops first, then hasSaveSlot makes run() spin without painting until showNotify
		// clears it.
		stopPlayer();
		hasSaveSlot = true;
		
		// On screen 10, startIntro may move the game to sub screen 5 so it resumes there.
		if (lockedSlot == 10)
		{
			startIntro();
		}
		else if (lockedSlot == 9 && dialogMode > 4)
		{
			// On screen 9 with dialogMode above 4, the screen jumps to 22 unless dialogMode is 8.
			// lockedSlot is written directly here, so setScreen's counter resets do not run.
			delay = 15;
			
			if (dialogMode != 8)
			{
				lockedSlot = 22;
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
			int frames = 0;

			while (!exitRequested)
			{
				// Yielding on every pass gives the event thread time, including while suspended,
				// when the loop only spins.
				Thread.yield();
				
				if (hasSaveSlot)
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
				
				if (Runtime.getRuntime().freeMemory() < 12480L)
				{
				}
			}

			/** Exit the application. */
			GloftDOND.canvas.setFullScreenMode(false);
			// Clears the display before destroyApp so the canvas is no longer current.
			Display.getDisplay(GloftDOND.midlet).setCurrent(null);
			GloftDOND.midlet.destroyApp(true);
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
		if (keyCode != -1 || pendingIndex != -1)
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
		if (needsRedraw || lockedSlot == 15)
		{
			needsRedraw = false;
            renderScreen(graphics);
		}
		
		// Clears any action no handler consumed, so it is not replayed on the next frame.
		keyCode = -1;
	}

	/** Draws the screen selected by lockedSlot. */
	public final void renderScreen(Graphics graphics)
	{
		switch (lockedSlot)
		{
			case 8:
			    drawMenuItems(graphics, titleFont);
			    break;
			case 18:
				drawMenuStep(graphics);
				break;
			case 22:
				drawMainMenu(graphics);
				break;
			case 23:
				drawMessage(graphics);
				break;
			case 24:
				drawModeMenu(graphics);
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
				paintChoice(graphics);
				break;
			case 1:
			    paintTitle(graphics);
			    break;
			case 14:
			    drawMainMenu2(graphics);
			    break;
			case 12:
				// Screen 12 draws one of two layouts depending on bonusStage.
				if (bonusStage == 0)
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
					boolean throbPlaying = AudioManager.update(frameCounter2);

			        /** Open the pending URL on these actions */
			        if (AudioManager.soundState != 0 && (frameCounter2 == 25 || frameCounter2 == 6))
			        {
						/** Launch the default platform web browser if an URL is specified */
						if (AudioManager.platformUrl != null)
						{
							if (AudioManager.platformUrl != null)
							{
								try
								{
									((MIDlet)GloftDOND.midlet).platformRequest(AudioManager.platformUrl);						
								}
								catch (Exception ee) {};
							}
							
							// The URL is cleared after the request attempt, so it is requested at
							// most once. Failures of platformRequest are swallowed.
							AudioManager.platformUrl = null;
						}
			        }
			        AudioManager.paint(graphics);
			        
					/** Switch to screen 8 when done */
					if (throbPlaying == true)
					{
						wrappedLines = null;
						setScreen(8);
					}
					
					// frameCounter2 carries the action set by processPendingAction into this paint
					// only.
					frameCounter2 = 0;

				}
				catch (Exception error)
				{}
			    break;
            case 16:
				drawHighScores(graphics);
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
				drawMessageScreen(graphics);
				break;
		}
		
		// Runs after every screen's drawing, whichever screen was drawn.
		handleBackKey();
	}

	/** Switches to another screen and resets its counters. */
	private void setScreen(int screen)
	{
	    int index = 0;  
	    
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
		int previousScreen = lockedSlot;
		
		if (lockedSlot != screen)
		{
			baseScore = lockedSlot;
		}
		
		lockedSlot = screen;
		needsRedraw = true;
		backgroundDirty = true;
		
		// Entering screen 8 resets menu state. If keyboard sprites are loaded, they and related
		// images are dropped so they can be collected.
		if (screen == 8)
		{
			fillTint = 0;
			clearedFlag = false;
			hasBackButton = false;
			dialogMode = 1;
			
			if (keyboardSprites != null)
			{
				backgroundImage = null;
				activeSprite = null;
				caseLabelsAlt = null;
				keyboardSprites = null;
			}
			
			delay = caseLabelX;
			bonusCount = 4;
			bracketDirection = true;
			canvasWidth = 240;
			canvasHeight = 252;
			
	        // changeState(3) runs for every entry to screen 8 except when arriving from splash
	        // screen 7.
	        if(previousScreen != 7)
				changeState(3);
	    }
		
		// Runs for every screen after the screen 8 branch, so canvasWidth and canvasHeight always
		// end as 120 and 150.
		canvasWidth = 120;
		canvasHeight = 150;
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

	private void drawSplash2(Graphics graphics) {
		boardSprite2.paintFrame(graphics, 0, 120, 150, 0, 0, 0);
	}

	public static final void setInputCooldown(int cooldown)
	{
		inputCooldown = cooldown;
	}
	
	public final void keyReleased(int key)
	{
		scrollOffset = -500;
	}

	public final void keyPressed(int key)
	{
		// The raw code is recorded even when the key is later dropped by the cooldown.
		scrollOffset = key;
		
	    /** These keys only set a short input cooldown in sub state 4 */
	    if (gameState == 7 && lockedSlot == 10 && phase == 4 && (key == 20 || key == 6 || key == 5 || key == 3 || key == 5))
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
		
		// Screen 15 uses its own mapping, and only pendingIndex is set, so keyCode stays -1.
		if (lockedSlot == 15)
		{
			pendingIndex = keyToMenuAction(key);
			keyCode = -1;
			return;
		}	
		keyCode = keyToAction(key);
		pendingIndex = -1;
	}

	public final int keyToAction(int key)
	{
		// Math.abs folds negative device codes onto the same cases. '*' (42) maps to 11, '#' (35)
		// to 12, and digits '0' to '9' (48..57) to 1..10, so '5' (53) gives 6. Unlisted keys give
		// -1.
		switch (Math.abs(key))
		{
		    case 42: 
				return 11;
			case 35: 
				return 12;
			case 48: 
				return 1;
			case 49: 
				return 2;
			case 50: 
				return 3;
			case 51: 
				return 4;
			case 52: 
				return 5;
			case 53: 
				return 6;
			case 54: 
				return 7;
			case 55: 
				return 8;
			case 56: 
				return 9;
			case 57: 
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
		    case 42: 
			case 35: 
				return 11;
		    case 48: 
				return 1;
		    case 49: 
				return 2;
		    case 50: 
				return 3;
			case 51: 
				return 4;
			case 52: 
				return 5;
		    case 53: 
				return 6;
			case 54: 
				return 7;
		    case 55: 
				return 8;
			case 56: 
				return 9;
		    case 57: 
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
	    if(lockedSlot == 10)
	    {
	    	handleSubAction();
	    	return;
	    }
		else if(lockedSlot == 9)
		{
	    	updateScreen();
	    	return;
	    }
		else if(lockedSlot == 22)
		{
	    	handleMenuKey2();
	    	return;
	    }
		else if(lockedSlot == 23)
		{
	    	handleNavigation();
	    	return;
	    }
		else if(lockedSlot == 8)
	    {
	    	handleKeyNav();
	    	return;
	    }
		else if(lockedSlot == 19)
	    {
	    	handleSoftKey();
	    	return;
	    }
		else if(lockedSlot == 16)
	    {
	    	handleScrollKey();
	    	return;
	    }
		else if(lockedSlot == 27)
	    {
	    	handleSettingsKey();
	    	return;
	    }
		else if(lockedSlot == 29)
	    {
	    	handleResultKey();
	    	return;
	    }
		else if(lockedSlot == 24)
	    {
	    	handleMenuKey();
	    	return;
	    }
		else if(lockedSlot == 25)
	    {
	    	handlePageKey();
	    	return;
	    }
		else if(lockedSlot == 26)
	    {
	    	handleStartKey();
	    	return;
	    }
		else if(lockedSlot == 12)
	    {
	    	handleToggleKey();
	    	return;
	    }
	    else if(lockedSlot == 15)
	    {
	        // frameCounter2 is zeroed first, so unrecognized actions leave it at 0. Recognized
	        // actions, including digits 1..10, keep their own value for renderScreen to read.
	        frameCounter2 = 0;
			if (pendingIndex == 21)
			{
				frameCounter2 = 21;
				return;
			}
			else if (pendingIndex == 23)
			{
				frameCounter2 = 23;
				return;
			}	
			else if (pendingIndex == 24)
			{
				frameCounter2 = 24;
				return;
			}
			else if (pendingIndex == 25)
			{
				frameCounter2 = 25;
				return;
			}
			else if (pendingIndex == 26)
			{
				frameCounter2 = 26;
				return;
			}
			else if (pendingIndex == 32)
			{
				frameCounter2 = 32;
				return;
			}
			else if (pendingIndex == 11)
			{
				frameCounter2 = 11;
			}        
			else if (pendingIndex >= 1 && pendingIndex <= 10)
			{
				frameCounter2 = 1 + (pendingIndex - 1);
			}
			return;
		}
		else if(lockedSlot == 7)
	    {
			// Any key on the splash screen drops the logo image and goes straight to screen 8 with
			// delay 0.
			logoImage = null;
	    	setScreen(8);
	    	delay = 0;
	    	keyCode = -1;
	    	return;
	    }
		else if(lockedSlot == 6)
	    {
	        // Actions 3, 9, 13 and 14 toggle lastOffer between 0 and 1, for example 0 to 1 and
	        // back to 0.
	        if((keyCode == 3) || (keyCode == 9) || (keyCode == 13) || (keyCode == 14))
	        {
	            lastOffer = (lastOffer + 1) % 2;
	    		return;
	        }
	        else if((keyCode == 17) || (keyCode == 6) || (keyCode == 18))
			{
	            // A confirm action chooses hardMode from the option: option 0 turns it on and
	            // option 1 off. Both then go to screen 7.
	            if(lastOffer == 0)
	            {
	                hardMode = true;
	                setScreen(7);
	            }
	            else
	            {
	                hardMode = false;
	                setScreen(7);
	            }
	            
	            colorBarA = 0xffff0000;
	            colorBarB = 0xffff872f;
	            // Resets the choice so the next use of lastOffer starts at 0.
	            lastOffer = 0;
	            return;
	        }
	    }
	    else if(lockedSlot == 17)
	    {
	    	routeAfterRelease();
	    }
	}

	/** Per-frame update of the current screen. */
	public final void updateState()
	{
		if (lockedSlot == 10)
		{
			updateSubTick();
			return;
		}	
		else if(lockedSlot == 19)
		{
			autoCommitChar();
			return;
		}
		else if(lockedSlot == 3)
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
		else if(lockedSlot == 4)
		{
			if (frameCounter++ > 50)
			{
				logoImage = loadImage("/endemol.png");
				setScreen(3);
				return;
			}
		}
		else if(lockedSlot == 5)
		{
			// These screens are timed on the wall clock. startMillis is reset after the switch so
			// the next timed screen counts from now. The chain runs 2 to 5 to 6, and screen 0 goes
			// to 1 after 3 s.
			if(System.currentTimeMillis() - startMillis > 5000)
			{
				wrappedLines = null;
				setScreen(6);
				startMillis = System.currentTimeMillis();
            	lastOffer = 1;
			}
		}
		else if(lockedSlot == 2)
		{
			if(System.currentTimeMillis() - startMillis > 5000)
			{
				wrappedLines = null;
				setScreen(5);
				startMillis = System.currentTimeMillis();
			}
		}
		else if(lockedSlot == 0)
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
				renderFrame(graphics);
				break;
			case 0:
				drawTitleScreen(graphics);
				break;
			case 4:
				renderGame(graphics);
				break;
			case 5:
				drawMainMenu(graphics);
				break;
			case 6:
				drawMessage(graphics);
				break;
			case 7:
				drawPanel(graphics);
				break;
			case 2:
				drawPrompt2(graphics);
				break;
			case 1:
				drawLoading(graphics);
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
		if (firstRun2 && !backgroundDirty)
		{	
			if (wrappedLines != null && (phase == 9 || phase == 10 || gameState != 9 || !dealAccepted && animFlags != 144))
			{
	 			drawFrame(graphics, clipX, clipY, clipWidth, clipHeight);
			}

			firstRun2 = false;
		}
	}

	/** Switches to another sub screen of screen 10. */
	private void setSubScreen(int subScreen)
	{
		// Sub screen 5 is not recorded in cardsLeft, so returning from it can still tell which sub
		// screen came before.
		if (subScreen != 5)
		{
			cardsLeft = subScreen;
		}
		
		if (subScreen == 0)
		{
			idleTicks = 0;
		}
		
		setInputCooldown(3);
		animTimer = 0;
		backgroundDirty = true;
		needsRedraw = true;
		keyCode = -1;
		// Remembers the phase being left before phase is overwritten.
		initialState = phase;
		phase = subScreen;
		
		if (hardMode && phase == 5)
		{
			stopPlayer();
		}
		
		// Sub screen 2 drops the banner and overlay sprites so their memory can be reclaimed.
		if (phase == 2)
		{
			bannerSprite = null;
			overlaySprite = null;
		}
	}

	private void startIntro()
	{
		// The listed phases, and phase 2 when introStage is 3, are left as they are. Any other
		// phase switches to sub screen 5 with isRevealAll set and delay 15.
		if (phase != 9 && phase != 3 && !(phase == 2 && introStage == 3) && phase != 10 && phase != 50 && phase != 51 && phase != 53)
		{
			isRevealAll = true;
			delay = 15;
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
			tickWait();
			return;
		}
		else if (phase == 7)
		{
			updatePaging();
			return;
		}
	}

	private void handleSubAction()
	{
		if (phase == 2)
		{
			handleInput2();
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
			handleMenuKey2();
			return;
		}
		else if (phase == 6)
		{
			handleNavigation();
			return;
		}
		else if (phase == 9)
		{
			// Releases the animation sprite and requests a collection before checkReset runs, and
			// checkReset runs only when not loaded.
			animSprite = null;
			System.gc();
			
			if (!loaded)
			{
				checkReset();
			}
			return;
		}
		else if (phase == 10)
		{
			resetGame();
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
			handleBack();
	    	return;
		}
	}

	private void drawTitleScreen(Graphics graphics)
	{
		backgroundDirty = false;
		drawBackground(graphics);
		
		if(menuIndex == 0)
		{
			// With menuIndex 0, the badge shows the last entry of bounceOffsets, frame 2.
			// Otherwise it shows frame 0.
			badgeSprite.paintFrame(graphics, bounceOffsets[(bounceOffsets.length - 1)], 120, 197, 0, 0, 0);
		}
		else
		{
			badgeSprite.paintFrame(graphics, 0, 120, 197, 0, 0 ,0);
		}
		
		drawCaseLabels(graphics, 38, 37);
		
		if (wrappedLines != null)
		{
			drawFrame(graphics, clipX, clipY, clipWidth, clipHeight);
		}
			
		backgroundDirty = false;
		paintScene(graphics);
		drawPrompt(graphics);
		
		// setSubScreen(0) zeroes idleTicks, so changeState(1) fires once, on the second drawing,
		// unless bootStage is 1.
		if (bootStage != 1 && idleTicks++ == 1)
		{
			changeState(1);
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
		if (animStep2++ > 50)
		{
			animStep2 = 0;
		    badgeSprite.paintModule(graphics, 15, 1, 120, 197, 0, 0, 0);
		}
		else if(animStep2 >= 50)
		{
		    badgeSprite.paintModule(graphics, 15, 0, 120, 197, 0, 0, 0);
		} 
		needsRedraw = true;
	}

	/** Shows the next intro dialog line, then moves on to sub screen 1. */
	private void showIntroLine()
	{
		frameCounter = 0;
		
		if (menuIndex == 0)
		{
			lastTrigger = 0;
			menuIndex++;
			// Any value modulo 1 is 0, so this always shows dialog 67.
			showDialog((67 + (Math.abs(randomInRange(0,1000)) % 1)), "", 206, -1);
		}
		else if (menuIndex == 1)
		{
			// Shows dialogs 63 to 66 on four successive calls. The fifth call only advances
			// menuIndex.
			if (lastTrigger < 4)
			{
				showDialog((63 + lastTrigger), "", 206, -1);
				lastTrigger++;
			}
			else
			{
				lastTrigger = 0;
				menuIndex++;
			}
		}
		else if (menuIndex == 2)
		{
			lastTrigger = 0;
			menuIndex++;
			// A value modulo 4 picks one of dialogs 68 to 71.
			showDialog((68 + (Math.abs(randomInRange(0,1000)) % (72-68))), "", 206, -1);
		}
		else
		{
			titleFont.stringWidth(dialogSuffix);
			isGameOver = false;
			// After the intro lines, the game moves to sub screen 1, whose drawLoading returns to
			// sub screen 0 with menuIndex 3.
			setSubScreen(1);
			frameCounter = 0;
		}
		
		needsRedraw = true;
	}

	private void startGame2()
	{
		idleTicks = 0;
		// Resets every round counter before sub screen 52 starts, so a new game carries nothing
		// over from the last one.
		gameState = 1;
		bestScore2 = 0;
		dealAccepted = false;

		fadeOutY = 1;
		firstDelay = bonusDelays[0];
		cursorRow2 = 0;
		comboAcc = 0;
		frameCounter = 0;
		currentLevel = 0;
		revealPhase = 0;
		revealLength2 = 0;
		cursorRow3 = 0;
		activeLetter = -1;
		firstRun = true;
		
		setSubScreen(52);
		pickRandomCell();
		
		dialogLineCount = 2;
		bonusTicks = 0;
		wrappedLines = null;
		// Wraps message 72 to a width of 214 px for the dialog frame.
		wrappedLines = bigFont.wrapText(messages[72], 214);
		backgroundSprite = null;
		introStage = 1;
		
		if (phase == 2)
		{
			startPlayer(2, true);
		}
		
		keyCode = -1;
		needsRedraw = true;
	}

	private void tickWait()
	{
		if (menuIndex < 3)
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
				// Once menuIndex reaches 3, the same 12-frame wait starts the game.
				startGame2();
			}
		}
	}

	private void handleIntroInput()
	{
		if (menuIndex < 3)
		{
		    // Action 18 comes from key code 21, 17 from code 20, 6 from '5' and 19 from code 22 in
		    // keyToAction.
		    if (keyCode == 18)
		    {
		        startIntro();
		        return;
		    }

		    if (keyCode == 17 || keyCode == 6)
		    {
		        showIntroLine();
		        return;
		    }

		    if (keyCode == 19)
		    {
				// Action 19 skips the remaining intro lines by forcing menuIndex to 3.
				menuIndex = 3;
				titleFont.stringWidth(dialogSuffix);
				setSubScreen(1);
				return;
		    }
		}
		else
		{
			if (keyCode == 19 || keyCode == 17 || keyCode == 6)
			{
				startGame2();
				return;
			}
			
			if (keyCode == 18)
			{
				startIntro();
			}
		}
	}

	private void drawLoading(Graphics graphics)
	{
	    try
		{	
			String loadingText;
			// Fills the "%S" placeholder of message 71 with dialogSuffix. If this throws, for
			// example on a null string, the catch still moves on to sub screen 0.
			showDialog(-1, replaceAll(loadingText = messages[71], "%S", dialogSuffix), 206, -1);
			logoImage = null;
			badgeSprite.visible = false;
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
			source = new StringBuffer().append(source.substring(0, position)).append(newStr).append(source.substring(position + oldLen)).toString();
			position += newLen;
		}
		return source;
	}

	private void initGrid()
	{
		setFirstValue();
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

	private void setFirstValue()
	{
		// Seeds both tables at the cell named by bonusCells[0] with the first bonus and alternate
		// values.
		basePrices[bonusCells[0]] = bonusValues[0];
		altTable[bonusCells[0]] = altValues[0];
	}

	/** Fills letterCountsA with the values 0..25 in random order. */
	private void fillIndices()
	{
		// Rejection sampling: each draw of 0..25 is kept only if no earlier slot holds it, and
		// every kept slot also clears its letterRevealed and caseOpen entries.
		activeCell = -1;
		
		int index = 0;
		boolean done;
		
		// Get the initial value
		int randCell = Math.abs(randomInRange(0, 1000) % 26);
		letterCountsA[0] = randCell;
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
				tempVal = letterCountsA[tempIndex];
				if (tempVal == randCell)
				{
					unique = false;
					break;
				}
			}
		
			if (unique)
			{
				letterCountsA[index] = randCell;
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
}
