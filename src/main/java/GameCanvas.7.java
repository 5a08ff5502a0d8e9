/*
 * Drives the game's canvas screens: a staged resource loader, a second staged loader, a
 * bonus-title slide-in, a banner screen and an animated main menu. Each draw method is called once
 * per frame and advances its own counters, several of them shared statics such as frameCounter, so
 * only one of these screens may be running at a time. Loaders do one resource group per frame by
 * pairing loadDataTable, createFont and clearDataTable, and end by switching screen. The menu
 * opens with a clip wipe, draws every item once, then repaints only the selector brackets as key
 * handling moves the highlight.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static int boardSpacing = 80;
   public static int frameDelay = 8;
   public static final String[] bonusLabels = {"CHANCE", "SUPER CASE", "DOUBLE\nOR\nNOTHING"};
   public boolean paused = false;
   public static boolean needsRedraw = true;
   public static boolean exitRequested = false;
   public static int keyCode = -1;
   public static int pendingIndex = -1;
   public static int scrollOffset = -500;
   public static int frameCounter2 = 0;
   public static final int[] blankFrames = {2, 2, 2};
   public static final int[] fiveLevels = {5, 5, 5};
   public static final int[] zeroCounts = {0, 0, 0};
   public static int cheatStep;
   public static int cheatCount;
   public static int cheatHits;
   public static int cardsLeft;
   private static int bonusTimer;
   public static int menuIndex;
   public int cursor;
   public boolean backgroundDirty = true;
   public static int blinkFrame;
   public boolean blinkDown = false;
   private static int animFlags;
   private static int animFrame3;
   private static int animIndex;
   private static int animTimer;
   public static int animCounter;
   public int currentLevel2;
   public static int countdownTicks;
   public static final int[] colorPalette;
   public int offsetY = -85;
   public boolean drawBackground = true;
   public Graphics cachedGraphics = null;
   public static int gridY;
   private static int clipX;
   private static int clipY;
   private static int clipWidth;
   private static int clipHeight;
   private int comboC = 0;
   private int bannerY;
   private static Sprite bannerSprite2;
   public boolean isBannerVisible = false;
   private static int lineTotal;
   private static String[] lines;
   private static int shakeX;
   private static int panelHeight;
   private static int textWidth;
   private static int delayTicks;
   public static int bonusMultiplier;
   private static String[] aboutLines;
   public Sprite menuSprite = null;
   private Sprite lockSprite = null;
   private static int colorBarA;
   private static int colorBarB;
   private static int loadProgress;
   private static int canvasWidth;
   private static int canvasHeight;
   private static int clipHalfW;
   private static int clipHalfH;
   private static final int[] grayPalette;
   private static int frameDelay2;
   public static int bonusCount;
   public static boolean bracketDirection;
   private static boolean gameOver;
   private static int flashCounter;
   public boolean cheatEnabled2;
   public int[] cheatSequence;
   public int cheatPos;
   public boolean forceWin;
   public boolean forceLose;
   public boolean forceNoOffer;
   public boolean bonusPending;
   public boolean showHint;
   public int caseLabelX;
   public int caseLabelY;
   public static final int[] menuIdsA;
   public static final int[] evenColumns;
   public boolean blink;
   public int[] activeMenuIds;
   public static int roundCounter;
   public int lastOffer;
   public boolean isBonusRound;
   public boolean isGameOver;
   public static String playerName;
   public static final char[][] glyphTable;
   public int cursorRow;
   public int coinLimit;
   public int flashX;
   public int flashY;
   private RecordStore recordStore;
   private boolean nameEntered;
   private int[] boardCells;
   public static long lastSaveTime;
   public Sprite currentScreen;
   public static final int[][] bonusLadder;
   public String[] menuLabels;
   public int rowIndex;
   public static int bankedScore;
   public static int cursorCol;
   public static int bonusIndex;
   public static int cellIndex;
   public boolean clearedFlag;
   public int bestCount;
   public boolean cheatActive;
   public int bestCombo;
   public static String[] messages;
   public static boolean backPressed;
   private static boolean inputReady;
   public static int lockedSlot;
   public static int phase;
   public static boolean hardMode;
   public static int frameCounter;
   public int delay;
   public static Sprite font;
   private boolean inResult;
   private boolean hasPlayedMusic;
   private Sprite boardSprite2;
   private Sprite logoSprite;
   private Image logoImage;
   private Sprite titleFont;
   private Sprite keyboardSprites;
   private Sprite bigFont;
   private Sprite caseSprite;
   private Sprite numberFont;
   private Sprite amountSprite;
   private Sprite badgeSprite;
   private Sprite backgroundSprite;
   private Sprite cursorSprite;
   private Sprite boardSprite;
   private Sprite frameSprite;
   private Sprite buttonSprite;
   private Sprite backdropSprite;
   private static Sprite cellSprite;
   private static Sprite buttonSprite2;
   private static Sprite frameSprite2;
   private static boolean answerShown;
   private static boolean hasCleared;
   public static final int[] basePrices;
   public static int clockTicks;
   public static int bestScore;
   public static int balance;
   public static int bestScore2;
   public int currentLevel;
   public static final int baseY2;
   public int dragX;
   public int dragY;

   /**
    * Draws the board and banner, choosing the sprite draw mode by isBannerVisible, then adds
    * extras chosen by comboC. Only cases 2 and 5 draw anything extra. Case 5 also moves the
    * clipped overlay through updateProgress before drawing it.
    */
   public final void drawBannerScreen(Graphics g) {
      if (this.isBannerVisible) {
         boardSprite.drawMode = 0;
         renderTable(g);
         bannerSprite2.drawMode = 0;
         bannerSprite2.drawFrame(g, 0, 120, this.bannerY, 0, 0, 0);
      } else {
         boardSprite.drawMode = 1;
         boardSprite.drawFrame(g, 0, 120, 150, 0, 0, 0);
         boardSprite.drawMode = 0;
         bannerSprite2.drawMode = 1;
         bannerSprite2.drawFrame(g, 0, 120, this.bannerY, 0, 0, 0);
         bannerSprite2.drawMode = 0;
      }

      switch (this.comboC) {
         case 0:
         case 1:
            break;
         case 2:
            if (this.isBannerVisible) {
               this.drawSparkles(g);
               badgeSprite.drawFrame(g, 26, this.offsetY, 190, 0, 0, 0);
            }
            break;
         case 4:
            break;
         case 5:
            if (this.isBannerVisible) {
               this.drawSparkles(g);
               badgeSprite.drawFrame(g, 26, this.offsetY, 190, 0, 0, 0);
               badgeSprite.drawModule(g, 28, animIndex, -85, 75, 0, 0, 0);
               this.updateProgress();
               this.drawOverlay(g, clipX, clipY, clipWidth, clipHeight);
            } else {
               frameSprite2.paint(g, 0, 0);
            }

            if (!this.drawBackground) {
               byte unused = 0;
               // Blinking prompt: shown for five frames, hidden until the counter passes ten
               if (animCounter++ < 5) {
                  String text;
                  font.drawString(this.cachedGraphics, text = messages[49], 240 - font.stringWidth(text) >> 1, 282);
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
    * Runs only when comboC is 5. It stops playback, drops the sprites used by that banner, unloads
    * part of the board sprite, reloads the title sprites and moves to screen 12.
    */
   private void resetGame() {
      if (this.comboC == 5) {
         stopPlayer();
         badgeSprite = null;
         frameSprite = null;
         buttonSprite = null;
         frameSprite2 = null;
         boardSprite.unload(1);
         this.comboC = 0;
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
         lineTotal = 3;
      } else {
         lineTotal = 1;
      }

      lines = new String[lineTotal];
      String label = bonusLabels[bonusMultiplier];

      for(int index = 0; index < lineTotal; ++index) {
         int newline;
         if ((newline = label.indexOf("\n")) <= 0) {
            lines[index] = label;
         } else {
            lines[index] = label.substring(0, newline);
            label = label.substring(newline + 1);
         }
      }

      // Arms drawTransition: the text starts at x 240, just off the right edge, and holds for
      // boardSpacing frames once centred. Only the first line's width sets the centring target.
      delayTicks = boardSpacing;
      textWidth = titleFont.stringWidth(lines[0]);
      shakeX = 240;
      boardSprite2.drawMode = 1;
   }

   /**
    * Runs the action for the label chosen in prepareLabel: 0 starts a round, 1 goes to state 50,
    * and any other value starts the second round kind and then goes to state 51.
    */
   private void runStateAction() {
      if (bonusMultiplier == 0) {
         this.startRound();
      } else if (bonusMultiplier == 1) {
         this.changeState(50);
      } else {
         this.startRound2();
         this.changeState(51);
      }

   }

   /**
    * Three phases: the text slides left by frameDelay pixels per frame until it reaches the centre
    * (240 - textWidth) / 2. It then holds for delayTicks frames, and finally the label's action
    * runs. Example: with textWidth 120 the target is 60, so from 240 at 8 per frame it takes 23
    * frames, the last one clamped. The frame that runs the action still draws the text afterwards.
    */
   public final void drawTransition(Graphics g) {
      if (shakeX > 240 - textWidth >> 1) {
         shakeX -= frameDelay;
         if (shakeX < 240 - textWidth >> 1) {
            shakeX = 240 - textWidth >> 1;
         }
      } else if (delayTicks > 0) {
         --delayTicks;
      } else {
         g.setClip(0, 0, 240, 300);
         this.runStateAction();
      }

      this.drawStageBackground(g);
      g.setClip(0, 0, 240, 300);

      for(int lineIndex = 0; lineIndex < lineTotal; ++lineIndex) {
         int offset = 0;
         if (lineIndex > 0) {
            // Centres each later line under the first, which stays at shakeX.
            offset = titleFont.stringWidth(lines[0]) - titleFont.stringWidth(lines[lineIndex]) >> 1;
         }

         // Lines are spaced 36 pixels apart around panelHeight. With three lines the offsets are
         // -36, 0 and +36; a single line sits at panelHeight.
         titleFont.drawString(g, lines[lineIndex], shakeX + offset, panelHeight + (lineIndex - (lineTotal >> 1)) * 36);
      }

      needsRedraw = true;
   }

   // Loads one group of resources per frame while the progress bar advances.
   private void drawLoadPhase(Graphics g) {
      if (this.backgroundDirty) {
         this.clearScreen(g);
         drawProgressBar(g);
         if (this.logoSprite != null) {
            this.logoSprite.drawFrame(g, 0, 120, 150, 0, 0, 0);
         }
      }

      try {
         Vector about;
         // The counter is read and then incremented, so each frame runs one case; 0 and values
         // past 10 do nothing. An exception ends the current case early, but the counter has
         // already advanced, so loading still reaches case 10.
         switch (frameCounter++) {
            case 1:
               loadProgress = 10;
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
               AudioManager.init(GloftDOND.instance);
               break;
            case 2:
               loadProgress = 20;
               this.syncRecord(false);
               this.syncRmsScores(false);
               this.logoImage = this.loadImage("/logo7.png");
               break;
            case 3:
               loadProgress = 35;
               this.loadBoard();
               this.inResult = AudioManager.promoAvailable;
               break;
            case 4:
               loadProgress = 50;
               // createFont reads entries from the table loaded by loadDataTable, so every group
               // follows the same order: load the table, build its sprites, clear the table. A
               // sprite built outside this bracket has no data to read.
               loadDataTable("/f");
               font = createDefaultFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]();ÉÚÍÓ¿¡Ñ\"abcdefghijklmnopqrstuvwxyz");
               bigFont = createDefaultFont(3, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]();ÉÚÍÓ¿¡Ñ\"abcdefghijklmnopqrstuvwxyz");
               clearDataTable();
               // keyboardSprites may already exist; drawMenuStep rebuilds it from the same table
               // anyway.
               if (keyboardSprites == null) {
                  loadDataTable("/pt");
                  keyboardSprites = createDefaultFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ%\"");
                  clearDataTable();
               }
               break;
            case 5:
               loadProgress = 65;
               loadDataTable("/igms");
               titleFont = createFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:", true);
               clearDataTable();
               break;
            case 6:
               loadProgress = 75;
               loadDataTable("/ab");
               this.boardSprite = createDefaultFont(0, 0, (String)null);
               clearDataTable();
               break;
            case 7:
               loadProgress = 75;
               loadDataTable("/igp");
               this.currentScreen = createFont(0, 0, (String)null, true);
               clearDataTable();
               break;
            case 8:
               loadProgress = 100;
               loadDataTable("/ep");
               this.menuSprite = createDefaultFont(0, 0, (String)null);
               clearDataTable();
               break;
            case 9:
               loadProgress = 100;
               loadDataTable("/f");
               numberFont = createFont(1, 0, "$0123456789.c,", true);
               amountSprite = createFont(2, 0, "$0123456789.c,", true);
               clearDataTable();
               break;
            case 10:
               loadProgress = 100;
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
    * Second staged loader, one case per frame like drawLoadPhase. resetRound2 sets frameCounter to
    * -1 and loadProgress to 5, so the price line is skipped on that first frame.
    */
   private void drawMenuStep(Graphics g) {
      this.clearScreen(g);
      drawProgressBar(g);
      if (frameCounter >= 0) {
         // Shows every third price, starting at index 1, while loading: step 0 shows basePrices[1]
         // and step 2 shows basePrices[7].
         font.drawStringInBox(g, formatNumber("$" + basePrices[frameCounter * 3 + 1]), 0, 258, 240, 0, 15, 3);
      }

      drawProgressBar(g);

      try {
         switch (frameCounter++) {
            case 1:
               inputReady = true;
               this.menuSprite = null;
               loadDataTable("/w");
               badgeSprite = createDefaultFont(0, 0, (String)null);
               if (backgroundSprite == null) {
                  backgroundSprite = createDefaultFont(2, 0, (String)null);
               }

               clearDataTable();
               break;
            case 2:
               loadProgress = 30;
               loadDataTable("/b");
               cellSprite = createDefaultFont(0, 0, (String)null);
               cursorSprite = createDefaultFont(1, 0, (String)null);
               clearDataTable();
               break;
            case 3:
               loadProgress = 40;
               loadDataTable("/cb");
               buttonSprite2 = createDefaultFont(0, 0, (String)null);
               clearDataTable();
               break;
            case 4:
               loadProgress = 50;
               loadDataTable("/pt");
               backdropSprite = createDefaultFont(1, 0, (String)null);
               keyboardSprites = createDefaultFont(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ%\"");
               caseSprite = createDefaultFont(2, 0, (String)null);
               clearDataTable();
               keyboardSprites.enabled = true;
               break;
            case 5:
               loadProgress = 70;
               loadDataTable("/d");
               frameSprite = createDefaultFont(0, 0, (String)null);
               buttonSprite = createDefaultFont(1, 0, (String)null);
               clearDataTable();
               break;
            case 6:
               loadProgress = 90;
               break;
            case 7:
               loadProgress = 100;
               this.initGrid();
               break;
            case 8:
               animTimer = 0;
               loadDataTable("/s");
               this.lockSprite = createDefaultFont(0, 0, (String)null);
               clearDataTable();
               loadProgress = 100;
               phase = -1;
               menuIndex = 0;
               this.countFullRows();
               animFrame3 = 0;
               this.changeState(0);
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

      this.drawCaseLabels(g, 40, 40);
      needsRedraw = true;
   }

   /**
    * Outline 61 pixels wide; the fill spans loadProgress percent of 60 pixels, so 50 gives 30
    * pixels and 100 gives the full 60.
    */
   public static final void drawProgressBar(Graphics g) {
      g.setClip(0, 0, 240, 300);
      g.setColor(colorBarA);
      g.drawRoundRect(89, 274, 61, 3, 2, 2);
      g.setColor(colorBarB);
      g.fillRect(90, 275, loadProgress * 60 / 100, 2);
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
      boardSprite.drawMode = 0;
      boardSprite.drawFrame(g, 0, 120, 150, 0, 0, 0);
   }

   /**
    * Repaints a band centred on (canvasWidth, canvasHeight) that is 2*clipHalfW+2 pixels wide and
    * 2*clipHalfH+1 pixels high. It outlines the band's top and bottom edges and darkens it at half
    * alpha. Called every frame while drawMenuItems grows the half-sizes, it gives the opening
    * wipe.
    */
   private void drawClipWipe(Graphics g) {
      g.setClip(canvasWidth - clipHalfW - 1, canvasHeight - clipHalfH, 1 + 2 * clipHalfW + 1, 2 * clipHalfH + 1);
      this.clearScreen(g);
      // The second clip is one pixel larger each way, so the backdrop also covers the edge pixels
      // left by the clear.
      g.setClip(canvasWidth - clipHalfW - 1, canvasHeight - clipHalfH, 1 + 2 * clipHalfW + 1 + 1, 2 * clipHalfH + 1 + 1);
      this.drawPanelBackdrop(g);
      g.setColor(-11640626);
      g.drawLine(canvasWidth - clipHalfW - 1, canvasHeight - clipHalfH, 240, canvasHeight - clipHalfH);
      g.drawLine(canvasWidth - clipHalfW - 1, canvasHeight + clipHalfH, 240, canvasHeight + clipHalfH);
      g.setClip(0, 0, 240, 300);
      this.fillAlphaRect(g, 0, canvasHeight - clipHalfH, 240, clipHalfH << 1, 128);
   }

   // Blends a translucent black rectangle over the area, one scan line at a time.
   private void fillAlphaRect(Graphics g, int x, int y, int width, int height, int alpha) {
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
    * Menu items come from menuIdsA when inResult is set, otherwise from evenColumns. Each frame
    * first grows clipHalfW by 10 up to 120, then clipHalfH by 6 up to 126. When that finishes,
    * gameOver is set, the whole list is drawn once and the flag is cleared. After that only the
    * selector brackets are repainted.
    */
   private void drawMenuItems(Graphics g, Sprite cursor) {
      roundCounter = 0;
      if (this.inResult) {
         this.activeMenuIds = menuIdsA;
      } else {
         this.activeMenuIds = evenColumns;
      }

      loadAboutSprite();
      int itemIndex = 0;
      int spareX = 0;
      int spareY = 0;
      int spareWidth = 0;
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
            // frameDelay2 bounces between 0 and grayPalette.length - 1, one step per full redraw,
            // reversing at each end.
            if (this.delay == itemIndex) {
               if (!this.blinkDown) {
                  ++frameDelay2;
                  if (frameDelay2 >= grayPalette.length) {
                     frameDelay2 = grayPalette.length - 1;
                     this.blinkDown = true;
                  }
               } else {
                  --frameDelay2;
                  if (frameDelay2 <= 0) {
                     frameDelay2 = 0;
                     this.blinkDown = false;
                  }
               }

               this.drawSelector(g, 0, left, top, width, 1);
            }

            if (this.activeMenuIds[itemIndex] != 3) {
               font.drawString(g, text, left, top);
            } else {
               if (!this.hasPlayedMusic && this.inResult) {
                  this.drawBlinkCursor(g, top);
               }

               this.currentScreen.drawModule(g, 0, 1, 133, top, 0, 0, 0);
            }

            ++itemIndex;
         }
      } else {
         int spareLeft = 0;
         Object spare = null;
         String text;
         int width;
         // Draws brackets on the current item. If caseLabelY still names the item highlighted
         // before, that item is redrawn with selected 0, which only repaints and darkens its
         // bracket areas to erase the old brackets. caseLabelY then catches up.
         if (this.activeMenuIds[this.delay] != 3) {
            text = this.getItemText(this.activeMenuIds[this.delay]);
            width = font.stringWidth(text);
         } else {
            width = 121;
         }

         this.drawSelector(g, 0, 240 - width >> 1, this.getItemY(this.delay), width, 1);
         if (this.caseLabelY != this.delay) {
            int previousWidth;
            if (this.activeMenuIds[this.caseLabelY] != 3) {
               text = this.getItemText(this.activeMenuIds[this.caseLabelY]);
               previousWidth = font.stringWidth(text);
            } else {
               previousWidth = 121;
            }

            this.drawSelector(g, 0, 240 - previousWidth >> 1, this.getItemY(this.caseLabelY), previousWidth, 0);
            this.caseLabelY = this.delay;
         }

         if (!this.hasPlayedMusic && this.inResult) {
            this.drawBlinkCursor(g, this.getItemY(2));
         }
      }

      g.setClip(0, 0, 240, 300);
      if (clipHalfH == 126) {
         this.drawCaseLabels(g, 34, 40);
      } else if (clipHalfW == 120) {
         clipHalfH += 6;
         if (clipHalfH >= 126) {
            clipHalfH = 126;
            gameOver = true;
         }
      } else {
         this.drawCaseLabels(g, 40, 40);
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
      // Item 9 is a toggle, so its label gets the current hardMode state appended.
      if (id == 9) {
         if (hardMode) {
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
      int unused = 0;
      g.setClip(218, y, 27, 17);
      this.drawPanelBackdrop(g);
      this.fillAlphaRect(g, 218, y, 27, 17, 128);
      if (flashCounter++ < 8) {
         this.currentScreen.drawModule(g, 0, 0, 120, y, 0, 0, 0);
      } else if (flashCounter > 16) {
         flashCounter = 0;
      }

      g.setClip(0, 0, 240, 300);
   }

   private void drawSelector(Graphics g, int frame, int x, int y, int width, int selected) {
      // Two extra pixels of margin on each side of the text before the brackets start.
      width += 2;
      if (selected == 1) {
         // The shared frameCounter advances once per selected draw and steps bonusCount only every
         // sixth call. bonusCount moves by 2 between 0 and 4, so the bracket side area is 10, 18
         // or 26 pixels wide. Only a selected item animates.
         if (frameCounter++ > 4) {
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

      int sideWidth = 8 + bonusCount * 4 + 2;
      // Each side area is repainted and darkened before the bracket is drawn, which erases the
      // bracket from the previous frame. The right bracket is drawn with flip 1.
      g.setClip(x - sideWidth - 2, y, sideWidth, 14);
      this.drawHeaderIfNeeded(g);
      this.fillAlphaRect(g, x - sideWidth - 2, y, sideWidth, 14, 128);
      if (selected == 1) {
         font.drawModule(g, 1, frame, x - 8 - bonusCount - 2, y, 0, 0, 0);
      }

      g.setClip(0, 0, 240, 300);
      g.setClip(x + width, y, sideWidth, 14);
      this.drawHeaderIfNeeded(g);
      this.fillAlphaRect(g, x + width, y, sideWidth, 14, 128);
      if (selected == 1) {
         font.drawModule(g, 1, frame, x + width + 8 + bonusCount, y, 1, 0, 0);
      }

      g.setClip(0, 0, 240, 300);
      if (this.cheatEnabled2) {
         g.setColor(255, 255, 255);
         g.drawString("Cheat enable ", 20, 20, 0);
      }

   }

   /**
    * Slot 15 skips the backdrop repaint, so only the darkening is applied over what is already on
    * screen.
    */
   public final void drawHeaderIfNeeded(Graphics g) {
      if (lockedSlot != 15) {
         this.drawPanelBackdrop(g);
      }

   }

   // Keys 1 and 3 typed in the stored order switch all cheats on.
   private void checkCheatSequence() {
      // scrollOffset -500 means no key. 49 and 51 are the MIDP KEY_NUM1 and KEY_NUM3 codes. Other
      // keys are ignored and leave the progress as it is. A wrong 1 or 3 resets the position to 0,
      // and that key does not count as the start of a new attempt.
      if (scrollOffset != -500) {
         switch (scrollOffset) {
            case 49:
            case 51:
               if (!this.cheatEnabled2) {
                  if (this.cheatSequence[this.cheatPos] == scrollOffset) {
                     ++this.cheatPos;
                  } else {
                     this.cheatPos = 0;
                  }

                  // The whole stored sequence has been matched: the cheat counters reset to 0, and
                  // the position resets for later use.
                  if (this.cheatPos >= this.cheatSequence.length) {
                     this.cheatEnabled2 = true;
                     this.cheatActive = true;
                     cheatStep = 0;
                     cheatHits = 0;
                     cheatCount = 0;

                     System.out.println("Enable all cheats");

                     this.cheatPos = 0;
                     return;
                  }
               }
            default:
         }
      }

   }

   private void applyUnlockKey() {
      // Works only after checkCheatSequence has enabled cheats. Number keys 1, 2, 3, 7 and 9 set
      // one flag each, and nothing here clears them again.
      if (scrollOffset != -500 && this.cheatEnabled2) {
         switch (scrollOffset) {
            case 49:
               this.forceLose = true;
               return;
            case 50:
               this.forceNoOffer = true;
               return;
            case 51:
               this.forceWin = true;
               return;
            case 52:
            case 53:
            case 54:
            case 56:
            default:
               return;
            case 55:
               this.bonusPending = true;
               return;
            case 57:
               this.showHint = true;
         }
      }

   }

   private void handleKeyNav() {
      this.checkCheatSequence();
      // Keys are ignored until the opening wipe has reached full height 126. Codes 3/13 move up
      // and 9/14 move down, both wrapping around. Codes 6/17/18 activate the item. Before moving,
      // caseLabelY records the old item so drawMenuItems can erase its brackets.
      if (clipHalfH == 126) {
         switch (keyCode) {
            case 3:
            case 13:
               this.caseLabelY = this.delay;
               --this.delay;
               if (this.delay < 0) {
                  this.delay = this.activeMenuIds.length - 1;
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
               this.caseLabelY = this.delay;
               ++this.delay;
               if (this.delay > this.activeMenuIds.length - 1) {
                  this.delay = 0;
               }

               needsRedraw = true;
         }
      }
   }

   /**
    * Reloads the record, clears the name-entry and offer fields, and moves to screen 19 with the
    * step counter at -1 and progress at 5.
    */
   private void resetRound2() {
      this.syncRecord(false);
      this.isBonusRound = this.nameEntered;
      this.lastOffer = 0;
      this.setScreen(19);
      loadProgress = 5;
      frameCounter = -1;
      this.cursorRow = 0;
      this.coinLimit = 0;
      this.flashX = 0;
      playerName = "";
      this.flashY = -1;
      this.isGameOver = false;
   }

   private void handleMenuAction() {
      backPressed = false;
      inputReady = true;
      this.blink = true;
      this.caseLabelX = this.delay;
      // delay indexes activeMenuIds, so the chosen id, not its position, picks the action.
      // caseLabelX keeps the position that was activated.
      switch (this.activeMenuIds[this.delay]) {
         case 1:
            this.resetRound2();
            this.clearedFlag = false;
            this.setChangeStateOrScreen(8);
            return;
         case 2:
            this.clearedFlag = true;
            this.resetRound2();
            boolean searching = false;

            // Find the first empty cell, row by row
            for(int row = 0; row < 4; ++row) {
               searching = true;

               for(int column = 0; column < 5; ++column) {
                  if (this.boardCells[row * 5 + column] == 0) {
                     cellIndex = row * 5 + column;
                     cursorCol = row;
                     bonusIndex = column;
                     searching = false;
                     break;
                  }
               }

               if (!searching) {
                  break;
               }
            }

            // With inResult set, bestCount becomes the number of non-empty cells out of 20.
            if (this.inResult) {
               this.bestCount = 0;

               for(int cell = 0; cell < 20; ++cell) {
                  if (this.boardCells[cell] != 0) {
                     ++this.bestCount;
                  }
               }
            }

            this.resumeBoard();
            this.setChangeStateOrScreen(8);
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
            AudioManager.launchEntry(messages[208], 0);
            this.setChangeStateOrScreen(8);
            return;
         case 4:
            this.syncRecord(false);
            this.setScreen(12);
            this.setChangeStateOrScreen(8);
            return;
         case 5:
            this.setScreen(27);
            // Opens screen 27 with the highlight index preset to 9, whereas the item below resets
            // it to 0.
            this.delay = 9;
            this.setChangeStateOrScreen(8);
            return;
         case 6:
            this.delay = 0;
            this.setScreen(24);
            this.setChangeStateOrScreen(8);
            return;
         case 7:
            this.setScreen(16);
            this.setChangeStateOrScreen(8);
            return;
         case 8:
            this.setScreen(17);
            this.setChangeStateOrScreen(8);
         default:
      }
   }
}
