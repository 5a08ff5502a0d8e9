/*
 * Runs the host-and-prize game screen: the key handlers read the static keyCode and move the
 * selection flags, sceneState and menuState, and the draw methods paint buttons, the animated
 * host, the round's prize and the staged result screen. The host animation is driven by the
 * animFlags bit set, with animFrame and animTimer stepping through paired frame and delay tables.
 * startRound picks the round's prize into spinsRemaining, in cents, and may turn it into the
 * jackpot. drawResultScreen then moves through the stages in guideStep, decides isWin and draws
 * totals, sparkles, the losing animation or the host sliding in. The static step counter is shared
 * as a tick counter by many of these methods, and setting needsRedraw asks for another paint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static int baseValue = 8;
   public boolean active = false;
   // Set whenever the screen has to be repainted
   public static boolean needsRedraw = true;
   public static int counter = 0;
   // Key action currently handled by the screen
   public static int keyCode = -1;
   public static int scrollOffset = -500;
   /**
    * Host blink frames, paired by index with blinkDelays; animateBlink holds each frame for its
    * delay plus two calls, so the whole blink lasts 3+3+12+3+3 = 24 calls.
    */
   public static final int[] blinkFrames = { 2, 30, 31, 30, 2 };
   public static final int[] blinkDelays = { 1, 1, 10, 1, 1 };
   /**
    * Idle frames that animateIdle loops forever, each held for four calls.
    */
   public static final int[] idleFrames = { 22, 21, 2 };
   public static final int[] idleDelays = { 2, 2, 2 };
   /**
    * Celebration frames, paired with celebrateDelays; the 14 frames last 122 + 28 = 150 calls
    * before talking takes over again.
    */
   public static final int[] celebrateFrames = { 2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2 };
   public static final int[] celebrateDelays = { 8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20 };
   /**
    * Intro frames; animateIntro stops on the last one and hands over to talking.
    */
   public static final int[] introFrames = { 0, 0, 0 };
   public static final int[] introDelays = { 5, 5, 5 };
   /**
    * Mouth frames for talking mode 0x40, indexed by talkFrame, which runs 0..2.
    */
   public static final int[] talkFrames = { 0, 0, 0 };
   public static final int[] outroFrames = { 0, 0, 0 };
   public static final int[] outroDelays = { 5, 5, 5 };
   public static int lineIndex;
   /**
    * Completed mouth cycles; talking stops once this reaches 2 * linesPerPage.
    */
   private static int talkStep;
   /**
    * Set when a message page advances or the host finishes sliding in; cleared at the start of
    * each result-screen frame.
    */
   private static boolean isDirty;
   public int selection;
   public boolean redrawAll = true;
   public boolean choiceMade = false;
   public Sprite mainSprite;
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
   // Bit set of the host animations that are running
   private static int animFlags;
   /**
    * Index into the running animation's frame and delay tables; blink, idle, celebration, intro
    * and outro all share it, along with animTimer.
    */
   private static int animFrame;
   private static int talkFrame;
   /**
    * Calls since the current frame was shown; toggleBlinkPhaseByTimer counts with it as well.
    */
   private static int animTimer;
   /**
    * System time in milliseconds at which animateTalking last started a random blink.
    */
   private static long lastBlinkTime;
   public boolean isWin = false;
   public boolean showLimitNotice = false;
   public static int promptBlink;
   public int tier;
   public static final int[] sparkleColors;
   /**
    * Host x position during the slide-in; from -85, steps of 10 land exactly on the stop value 115
    * after 20 steps.
    */
   public int hostX = -85;
   public boolean hostEntering = true;
   /**
    * Result-screen stage, 0 to 3, advanced by drawResultScreen.
    */
   private int guideStep = 0;
   public Graphics g = null;
   public boolean saveResultPending = false;
   public boolean resetGraphics = false;
   private boolean suspended = false;
   private boolean interrupted = false;
   public Sprite overlaySprite = null;
   private Sprite cutsceneSprite = null;
   private static final int[] lookupTable;
   public static int soundLevel;
   private static boolean vibrationOn;
   public boolean forceJackpot;
   public int cursorX;
   public int cursorY;
   public static final char[][] charTable;
   public int rangeLow;
   // Amounts below this are shown in cents
   public int centsLimit;
   public int rangeHigh;
   public int rangeStep;
   /**
    * Prize amount in cents recorded when the player takes the prize; compared with minimumPayouts
    * in dollars.
    */
   private int lastPrize;
   private boolean hasPrize;
   private int[] buffer;
   public static long startTime;
   public static int screenId;
   public static final int[] minimumPayouts;
   public String[] menuItems;
   public static int selectedIndex;
   public boolean limitEnabled;
   public int areaX;
   public int areaY;
   public int areaWidth;
   public int areaHeight;
   public int areaPadding;
   public static String[] texts;
   public int currentTrack;
   private static boolean loopMusic;
   public static String[] introPages;
   public static int step;
   public static int linesPerPage;
   public static int firstLine;
   public static Sprite font;
   private Sprite textFont;
   private Sprite hostSprite;
   private Sprite backdropSprite;
   private static Sprite buttonSprite;
   private static Sprite symbolSprite;
   private static Sprite loseSprite;
   /**
    * Set to 2 or 1 just before switching to sub screens 3 and 2.
    */
   private int returnState;
   private static boolean showSummary;
   private static boolean canPlay;
   /**
    * -1 means no symbol is drawn by drawSymbol.
    */
   private static int prizeIndex;
   /**
    * One-based; symbol 1 is drawn with frame 28.
    */
   private static int symbolIndex;
   public static final int[] prizeValues;
   public static final int[] jackpotValues;
   public static int[] prizeTextIds;
   public static int[] prizeUnits;
   private static int blinkCounter;
   private static int highlightIndex;
   private static byte menuState;
   private static byte sceneState;
   public static int credits;
   /**
    * Holds the round's prize in cents: startRound fills it from pickPrize or from jackpotValues[0]
    * * 100.
    */
   public static int spinsRemaining;
   /**
    * Total in cents; the result screen shows it as "NC" below 100, otherwise as whole dollars.
    */
   public static int totalWinnings;
   private int flipFrame;
   public static final int jackpotMin;
   public static final int jackpotMax;
   public static boolean jackpot;
   public static boolean jackpotNotice;
   public static boolean singleGame;
   public static boolean multiGame;
   public static boolean bonusGame;
   public static final int[] multiplierThresholds;
   /**
    * Index into multiplierThresholds for the multi game.
    */
   public static int multiplierIndex;
   public static boolean bonusWon;
   public static int displayMode;
   public static boolean cutscenePlaying;

   /**
    * Flips blinkPhase on every fourth call: the shared step runs 0, 1, 2, 3 and the call that sees
    * 3 flips and resets it. Because step is shared, other tickers that run in the same frame
    * change this rate.
    */
   private void toggleBlinkPhase() {
      if (step++ > 2) {
         step = 0;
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
    * Reads keyCode for the take-or-play choice. Code 19 opens sub screen 3, with returnState 2 and
    * menuState 1, and code 18 restarts the intro. Codes 17 and 6 confirm, and any other code
    * returns with only a repaint requested. Confirming the right option starts the host's exit;
    * confirming the left one takes the prize and goes straight to the greeting dialog.
    */
   private void handleChoiceKey() {
      needsRedraw = true;
      if (keyCode != 5 && keyCode != 7 && keyCode != 15 && keyCode != 16) {
         if (keyCode == 19) {
            step = 0;
            setSubScreen(3);
            returnState = 2;
            menuState = 1;
            return;
         }
         if (keyCode == 18) {
            startIntro();
            return;
         }
         if (keyCode == 17 || keyCode == 6) {
            // Restarts the count that drawChoiceButtons uses to blink the confirmed button.
            blinkCounter = 0;
            if (rightSelected) {
               choiceMade = true;
               needsRedraw = true;
               step = 0;
               // Sets the talk count to twice the message length so the mouth stops moving.
               talkStep = 2 * introPages.length;
               if (currentTrack != 6) {
                  changeState(6);
               }
               jackpotNotice = false;
               // drawHost checks for exactly 144 first and plays hostSprite's full animation until
               // it stops, then returns to plain talking (1).
               animFlags = 144;
               hostSprite.setAnimation(0, 120, 197);
               return;
            }
            cutsceneSprite = null;
            // Taking the prize: the current amount is recorded in lastPrize, and the result screen
            // opens in summary mode.
            lastPrize = spinsRemaining;
            hasPrize = true;
            flipFrame = 0;
            step = 0;
            sceneState = 1;
            buttonSprite = null;
            showSummary = true;
            sceneState = 9;
            step = 0;
            redrawAll = true;
            showDialog(-1, greetingText(), 204, -1);
            if (currentTrack != 7) {
               changeState(7);
            }
            // With jackpotNotice set, the summary shows texts[210] in place of the score.
            if (jackpot) {
               jackpotNotice = true;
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
    * blinkCounter cycles 0..4 and the selected button uses its highlighted frame (base + 2) on
    * counts 2, 3 and 4, so it is lit three calls out of five. Drawing is clipped to the 37-pixel
    * button strip at y 178, and the clip is restored to the full 240x300 screen afterwards.
    */
   private void drawOptionButtons(Graphics graphics) {
      int leftFrame = 8;
      int rightFrame = 9;
      blinkCounter = (blinkCounter + 1) % 5;
      if (blinkCounter >= 2) {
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
         hostSprite.drawFrame(graphics, 0, 120, 197, 0, 0, 0);
      }
      buttonSprite.drawFrame(graphics, leftFrame, 18, 178, 0, 0, 0);
      buttonSprite.drawFrame(graphics, rightFrame, 139, 178, 0, 0, 0);
      graphics.setClip(0, 0, 240, 300);
      // Keeps repainting so the blink continues.
      needsRedraw = true;
   }

   /**
    * Confirming with the left option plays the first flagged game type, tested in the order
    * single, multi, bonus. Only the single game clears hasPrize. With the right option, or with no
    * type flagged, all flags are cleared and resetGameType then applyGameType run. Codes 5, 7, 15
    * and 16 toggle leftSelected, and code 18 restarts the intro.
    */
   private void handleGameTypeKey() {
      if (keyCode != 5 && keyCode != 7 && keyCode != 15 && keyCode != 16) {
         if (keyCode == 18) {
            startIntro();
            return;
         }
         if (keyCode == 17 || keyCode == 6) {
            if (!leftSelected) {
               if (singleGame) {
                  hasPrize = true;
                  singleGame = false;
               }
               if (multiGame) {
                  hasPrize = true;
                  multiGame = false;
               }
               if (bonusGame) {
                  hasPrize = true;
                  bonusGame = false;
               }
            }
            else {
               if (currentTrack != 7) {
                  changeState(7);
               }
               if (singleGame) {
                  hasPrize = false;
                  selectGameType(0);
                  setSubScreen(53);
                  applyGameType();
                  return;
               }
               if (multiGame) {
                  hasPrize = true;
                  selectGameType(1);
                  setSubScreen(53);
                  applyGameType();
                  return;
               }
               if (bonusGame) {
                  hasPrize = true;
                  selectGameType(2);
                  setSubScreen(53);
                  applyGameType();
                  return;
               }
            }
            resetGameType();
            applyGameType();
         }
         return;
      }
      leftSelected = !leftSelected;
   }

   /**
    * Before a choice, the selected button blinks three calls out of five, using frame 7 for the
    * right one or frame 6 for the left. After a choice, it is lit on even counts while
    * blinkCounter is at most 5. blinkCounter grows by one each call, plus one more every fourth
    * call through step, so it passes 5 after a few flashes and the choice is carried out.
    */
   private void drawChoiceButtons(Graphics graphics) {
      int leftFrame = 1;
      int rightFrame = 2;
      if (!choiceMade) {
         blinkCounter = (blinkCounter + 1) % 5;
         if (blinkCounter >= 2) {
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
         if (blinkCounter <= 5) {
            if (blinkCounter % 2 == 0) {
               if (rightSelected) {
                  rightFrame = 7;
               }
               else {
                  leftFrame = 6;
               }
            }
         }
         else if (rightSelected) {
            sceneState = 9;
            step = 0;
            redrawAll = true;
            showDialog(-1, greetingText(), 204, -1);
         }
         else {
            cutsceneSprite = null;
            lastPrize = spinsRemaining;
            hasPrize = true;
            flipFrame = 0;
            step = 0;
            sceneState = 1;
            buttonSprite = null;
            showSummary = true;
            sceneState = 9;
            step = 0;
            redrawAll = true;
            showDialog(-1, greetingText(), 204, -1);
         }
         blinkCounter++;
         if (step++ > 2) {
            blinkCounter++;
            step = 0;
         }
         blinkPhase = 0;
         needsRedraw = true;
      }
      buttonSprite.drawFrame(graphics, leftFrame, 5, 178, 0, 0, 0);
      buttonSprite.drawFrame(graphics, rightFrame, 139, 178, 0, 0, 0);
   }

   private void drawSymbol(Graphics graphics) {
      if (prizeIndex != -1) {
         symbolSprite.drawFrame(graphics, 28 + (symbolIndex - 1), 170, 112, 0, 0, 0);
      }
   }

   /**
    * animFlags equal to 144 plays hostSprite's full animation and ends in plain talking (1).
    * Otherwise each set bit draws one layer in a fixed order: 2 blink, 4 idle, 0x20 celebration, 1
    * and 0x40 talking mouths, 8 intro, 0x10 outro. Bits can combine; for example 3 draws the
    * blink, then the mouth clipped to 42x43 at (100,102). Bit 0x80 is turned into plain talking.
    * The bottom panel always comes last, using frame 37 before sceneState 3 and frame 40 from then
    * on.
    */
   public final void drawHost(Graphics graphics) {
      if (animFlags == 144 && hostSprite.playing) {
         graphics.setClip(40, 120, 170, 190);
         drawBackground(graphics);
         graphics.setClip(0, 0, 240, 300);
         hostSprite.drawAnimation(graphics, 0, 0);
         if (!hostSprite.playing) {
            animFlags = 1;
            animFrame = 0;
         }
         drawPanel(graphics, 38, 40);
         return;
      }
      if ((animFlags & 0x80) != 0) {
         animFlags = 1;
         needsRedraw = true;
      }
      if ((animFlags & 2) != 0) {
         graphics.setClip(40, 120, 170, 190);
         drawBackground(graphics);
         hostSprite.drawFrame(graphics, blinkFrames[animFrame], 120, 197, 0, 0, 0);
         animateBlink();
         graphics.setClip(0, 0, 240, 300);
      }
      if ((animFlags & 4) != 0) {
         graphics.setClip(40, 120, 170, 190);
         drawBackground(graphics);
         hostSprite.drawFrame(graphics, idleFrames[animFrame], 120, 197, 0, 0, 0);
         animateIdle();
      }
      if ((animFlags & 0x20) != 0) {
         // The celebration body is redrawn only on the call right after a frame change, when
         // animTimer is 0.
         if (animTimer == 0) {
            graphics.setClip(10, 140, 180, 150);
            graphics.setClip(0, 0, 240, 300);
            drawBackground(graphics);
            hostSprite.drawFrame(graphics, 20, 120, 197, 0, 0, 0);
            graphics.setClip(0, 0, 240, 300);
            hostSprite.drawFrame(graphics, celebrateFrames[animFrame], 120, 197, 0, 0, 0);
         }
         animateCelebration();
      }
      if ((animFlags & 1) != 0) {
         graphics.setClip(100, 102, 42, 43);
         hostSprite.drawSubFrame(graphics, 19, talkFrame, 120, 197, 0, 0, 0);
         animateTalking();
         graphics.setClip(0, 0, 240, 300);
      }
      if ((animFlags & 0x40) != 0) {
         graphics.setClip(100, 102, 42, 43);
         hostSprite.drawFrame(graphics, talkFrames[talkFrame], 120, 197, 0, 0, 0);
         animateTalking();
         graphics.setClip(0, 0, 240, 300);
      }
      if ((animFlags & 8) != 0) {
         graphics.setClip(100, 92, 144, 188);
         drawBackground(graphics);
         hostSprite.drawFrame(graphics, introFrames[animFrame], 120, 197, 0, 0, 0);
         animateIntro();
         graphics.setClip(0, 0, 240, 300);
      }
      if ((animFlags & 0x10) != 0) {
         graphics.setClip(100, 92, 144, 188);
         drawBackground(graphics);
         hostSprite.drawFrame(graphics, outroFrames[animFrame], 120, 197, 0, 0, 0);
         animateOutro();
         graphics.setClip(0, 0, 240, 300);
      }
      graphics.setClip(0, 0, 240, 300);
      if (sceneState < 3) {
         drawPanel(graphics, 38, 37);
         return;
      }
      drawPanel(graphics, 38, 40);
   }

   /**
    * The mouth frame advances every seventh call (step reaching 6). Passing frame 1 completes one
    * cycle and sends it back to 0. Once talkStep reaches 2 * linesPerPage, the mouth stays on
    * frame 2; for example, linesPerPage 2 gives four cycles. A finished cycle may also add the
    * blink bit.
    */
   private void animateTalking() {
      if (talkStep < 2 * linesPerPage) {
         if (step++ > 5) {
            talkFrame++;
            step = 0;
         }
         if (talkFrame > 1) {
            talkStep++;
            talkFrame = 0;
            // Now and then start a blink, at most once every ten seconds
            if (Math.abs(randomBetween(0, 1000)) % 5 == 0 && System.currentTimeMillis() - lastBlinkTime >= 10000L) {
               animFlags |= 2;
               lastBlinkTime = System.currentTimeMillis();
               animFrame = 0;
            }
            if (talkStep >= 2 * linesPerPage) {
               talkFrame = 2;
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
      if (animTimer++ > blinkDelays[animFrame]) {
         animFrame++;
         if (animFrame > blinkFrames.length - 1) {
            animFlags &= ~2;
            animFrame = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * Wraps back to the first frame, so idle keeps running until its bit is cleared elsewhere.
    */
   private void animateIdle() {
      if (animTimer++ > idleDelays[animFrame]) {
         animFrame++;
         if (animFrame > idleDelays.length - 1) {
            animFrame = 0;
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
      if (animTimer++ > celebrateDelays[animFrame]) {
         animFrame++;
         if (animFrame > celebrateDelays.length - 1) {
            animFlags = 1;
            animFrame = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * Steps animFrame back so the last intro frame stays valid, then switches to talking mode 0x40
    * with a fresh mouth cycle.
    */
   private void animateIntro() {
      if (animTimer++ > introDelays[animFrame]) {
         animFrame++;
         if (animFrame > introDelays.length - 1) {
            animFrame--;
            animFlags = 64;
            talkFrame = 0;
            step = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * Like animateIntro, but ends in talking mode 1.
    */
   private void animateOutro() {
      if (animTimer++ > outroDelays[animFrame]) {
         animFrame++;
         if (animFrame > outroDelays.length - 1) {
            animFrame--;
            animFlags = 1;
            talkFrame = 0;
            step = 0;
         }
         animTimer = 0;
      }
      needsRedraw = true;
   }

   /**
    * The full static scene is drawn only when redrawAll is set. While a cutscene plays, redrawAll
    * is set again every call, so the scene is cleared and rebuilt under each cutscene frame.
    * cutscenePlaying follows the sprite's playing flag, so the host returns on the call after the
    * cutscene ends.
    */
   private void drawHostScreen(Graphics graphics) {
      updateHost();
      if (redrawAll) {
         clearScreen(graphics);
         drawBackground(graphics);
         hostSprite.drawFrame(graphics, 0, 120, 197, 0, 0, 0);
         hostSprite.drawFrame(graphics, 20, 120, 197, 0, 0, 0);
         drawPanel(graphics, 38, 37);
         redrawAll = false;
      }
      if (!cutscenePlaying) {
         drawHost(graphics);
      }
      else {
         if (currentTrack != 11) {
            changeState(11);
            currentTrack = 11;
         }
         cutsceneSprite.drawAnimation(graphics, 0, 0);
         cutscenePlaying = cutsceneSprite.playing;
         redrawAll = true;
      }
      needsRedraw = true;
   }

   private void advanceMessagePage() {
      if (firstLine + linesPerPage < introPages.length) {
         if (step++ > 20) {
            firstLine += linesPerPage;
            step = 0;
            needsRedraw = true;
            isDirty = true;
            return;
         }
      }
      else if (!cutscenePlaying && step++ > 10) {
         startRound();
         talkStep = 0;
      }
   }

   /**
    * Code 18 restarts the intro; codes 19, 6 and 17 skip the message and stop any cutscene.
    */
   private void handleMessageKey() {
      if (keyCode == 18) {
         startIntro();
         return;
      }
      if (keyCode == 19 || keyCode == 6 || keyCode == 17) {
         startRound();
         cutscenePlaying = false;
      }
   }

   /**
    * When play is not allowed, sub screen 2 opens with returnState 1. Otherwise a prize in cents
    * is picked and converted to whole dollars for the jackpot range test; for example, 25000 cents
    * is tested as 250.
    */
   private void startRound() {
      if (!canPlay) {
         setSubScreen(2);
         resetBoard();
         returnState = 1;
         return;
      }
      prepareRound();
      step = 0;
      highlightIndex = -1;
      setSubScreen(4);
      resetBoard();
      spinsRemaining = pickPrize();
      int dollars = spinsRemaining / 100;
      jackpot = false;
      // Prizes within the jackpot range become the jackpot now and then
      if (dollars >= jackpotMin && dollars <= jackpotMax && Math.abs(randomBetween(0, 1000)) % 100 <= 40) {
         jackpot = true;
         spinsRemaining = jackpotValues[0] * 100;
      }
      // A forced jackpot applies to one round only and then clears itself.
      if (forceJackpot) {
         jackpot = true;
         spinsRemaining = jackpotValues[0] * 100;
         forceJackpot = false;
      }
      sceneState = 2;
      // The round message starts at its first line and is shown two lines per page.
      linesPerPage = 2;
      talkStep = 0;
      firstLine = 0;
   }

   /**
    * Each call moves on to the next stage after 22 calls, up to stage 3. Stage 1 shows prompts and
    * saves the result once. Stage 2 redraws the middle, totals and footer, then sets step to 21 so
    * the next call moves to stage 3 at once. Outside summary mode it also draws sparkles on a win,
    * or on a loss the losing animation and the payout-limit notice.
    */
   public final void drawResultScreen(Graphics graphics) {
      needsRedraw = true;
      isDirty = false;
      if (resetGraphics) {
         this.g = graphics;
         resetGraphics = false;
      }
      // Every 20 ticks move on to the next stage of the result screen
      if (step++ > 20 && guideStep < 3) {
         step = 0;
         guideStep++;
      }
      this.g = graphics;

      try {
         int shownPrize = 0;
         int extraPrize = 0;
         // keyBudget is in dollars for the jackpot, for priced prizes and for multi games with
         // multiplierIndex above 0; otherwise it is in cents.
         int keyBudget;
         if (jackpot) {
            keyBudget = spinsRemaining / 100;
            shownPrize = spinsRemaining / 100;
         }
         else if (multiGame) {
            if (multiplierIndex != 0) {
               keyBudget = spinsRemaining / 100;
            }
            else {
               keyBudget = spinsRemaining;
            }
         }
         else if (prizeUnits[prizeIndex] != -1) {
            shownPrize = prizeValues[Math.abs(prizeIndex)] * 100;
            keyBudget = spinsRemaining / 100;
         }
         else {
            shownPrize = prizeValues[Math.abs(prizeIndex)];
            keyBudget = spinsRemaining;
         }
         int[] sideScores = new int[] { shownPrize, spinsRemaining };
         Object isNewHigh = null;
         Object oublieuRegister = null;
         // tier must be at least 1. A kept prize whose whole-dollar value is below the tier's
         // minimum payout is shown as a loss with the limit notice; for example, lastPrize 4999 is
         // tested as 49 dollars.
         if (limitEnabled && lastPrize / 100 < minimumPayouts[this.tier - 1]) {
            showLimitNotice = true;
            isWin = false;
         }
         else if (multiGame) {
            if (keyBudget < multiplierThresholds[multiplierIndex]) {
               isWin = true;
            }
            else {
               isWin = true;
            }
         }
         else if (bonusGame) {
            if (bonusWon) {
               isWin = true;
            }
            else if (lastPrize == 0) {
               isWin = false;
            }
            else {
               isWin = true;
            }
         }
         else if (hasPrize) {
            if (keyBudget >= prizeValues[Math.abs(prizeIndex)]) {
               isWin = true;
            }
            else {
               isWin = true;
            }
         }
         else if (prizeValues[Math.abs(prizeIndex)] >= keyBudget) {
            isWin = true;
         }
         else {
            isWin = true;
         }
         // Lazy-load the losing animation
         if (!isWin && loseSprite == null) {
            openResource("/c");
            loseSprite = loadSprite(0, 0, null);
            closeResource();
            loseSprite.startAnimation(0, 120, 150, false);
         }
         int founderOffset = 0;
         if (!showSummary && !isWin) {
            backdropSprite.drawMode = 1;
            backdropSprite.drawFrame(this.g, 0, 120, 150, 0, 0, 0);
            backdropSprite.drawMode = 0;
         }
         else {
            drawPuzzle(this.g);
         }
         // Summary lines are centred as (240 - width) >> 1; a 100-pixel string starts at x 70.
         // They are drawn 21 pixels apart, at y 6, 27 and 48 or 59.
         if (showSummary) {
            String levelName = texts[hasPrize ? 142 : 139];
            founderOffset = 6;
            font.drawString(this.g, levelName, (240 - font.stringWidth(levelName)) >> 1, 6);
            String poemText = texts[hasPrize ? 143 : 140];
            founderOffset += 21;
            font.drawString(this.g, poemText, (240 - font.stringWidth(poemText)) >> 1, 27);
            if (jackpotNotice) {
               String ironyText = texts[210];
               founderOffset += 21;
               font.drawString(this.g, ironyText, (240 - font.stringWidth(ironyText)) >> 1, 48);
            }
            else {
               String scoreStr = formatWithCommas(formatScore(spinsRemaining));
               founderOffset += 21;
               if (buttonSprite == null) {
                  openResource("/bo");
                  buttonSprite = loadSprite(0, 0, null);
                  closeResource();
               }
               this.g.setColor(0);
               this.g.fillRect(10, 49, 220, 33);
               buttonSprite.drawFrame(this.g, 0, 0, 48, 0, 0, 0);
               font.drawString(this.g, scoreStr, (240 - font.stringWidth(scoreStr)) >> 1, 59);
            }
         }
         // Stage 1 saves the high score only once, because saveResultPending is cleared first.
         if (guideStep == 1) {
            String scoreStr = texts[145];
            font.drawString(this.g, scoreStr, (240 - font.stringWidth(scoreStr)) >> 1, 150);
            String nextStr = texts[146];
            font.drawString(this.g, nextStr, (240 - font.stringWidth(nextStr)) >> 1, 171);
            if (saveResultPending) {
               saveResultPending = false;
               setHighScore();
               checkFlipMode();
            }
         }
         else if (guideStep == 2) {
            this.g.setClip(0, 75, 240, 150);
            if (!showSummary && !isWin) {
               backdropSprite.drawMode = 1;
               backdropSprite.drawFrame(this.g, 0, 120, 150, 0, 0, 0);
               backdropSprite.drawMode = 0;
            }
            else {
               this.g.setClip(0, 0, 240, 300);
               drawPuzzle(this.g);
            }
            this.g.setClip(0, 0, 240, 300);
            founderOffset = 282;
            if (hasPrize) {
               founderOffset -= 17;
               String scoreStr = formatScore(totalWinnings);
               font.drawString(this.g, formatWithCommas(scoreStr), (240 - font.stringWidth(scoreStr)) >> 1, 265);
               founderOffset -= 17;
               String labelStr = texts[147];
               font.drawString(this.g, labelStr, (240 - font.stringWidth(labelStr)) >> 1, 248);
            }
            drawFooter(this.g);
            step = 21;
         }
         else if (guideStep == 3 && showSummary) {
            drawFooter(this.g);
            if (!showSummary) {
               hostEntering = true;
               hostX = -65;
            }
            if (anyKeyPressed() && !showSummary) {
               hostEntering = false;
               finishRound();
               return;
            }
         }
         // Through stage 2, and in stage 3 with the summary, the total is redrawn. Below 100 it
         // shows as cents with "C", otherwise as whole dollars; 250 shows as "$2".
         if (guideStep <= 2 || (guideStep == 3 && showSummary)) {
            founderOffset = 282;
            if (hasPrize) {
               founderOffset -= 17;
               String giftAmount = totalWinnings < 100 ? totalWinnings + "C" : "$" + (totalWinnings / 100);
               font.drawString(this.g, formatWithCommas(giftAmount), (240 - font.stringWidth(giftAmount)) >> 1, 265);
               founderOffset -= 17;
               String labelStr = texts[147];
               font.drawString(this.g, labelStr, (240 - font.stringWidth(labelStr)) >> 1, 248);
            }
         }
         if (!showSummary) {
            // Sparkles over a win
            if (isWin && !showSummary) {
               // 100 dots of 3 pixels at random positions from -3 to 236 across and -3 to 296
               // down; column x takes colour sparkleColors[x], so the table needs at least 10
               // entries.
               for (int y = 0; y < 10; y++) {
                  for (int x = 0; x < 10; x++) {
                     this.g.setColor(sparkleColors[x]);
                     this.g.fillArc(Math.abs(randomBetween(0, 1000)) % 240 - 3, Math.abs(randomBetween(0, 1000)) % 300 - 3, 3, 3, 0,
                           360);
                  }
               }
            }
            if (!showSummary) {
               founderOffset = 235;
               if (!isWin && currentTrack != 10) {
                  changeState(10);
               }
            }
            if (!showSummary && !hostEntering) {
               founderOffset = 282;
               // The prompt is drawn for 5 calls of promptBlink and hidden for the next 6, then
               // the counter restarts; the block near the end shares this counter.
               if (promptBlink++ < 5) {
                  String scoreStr = texts[49];
                  font.drawString(this.g, scoreStr, (240 - font.stringWidth(scoreStr)) >> 1, 282);
               }
               else if (promptBlink > 10) {
                  promptBlink = 0;
               }
            }
            if (!isWin) {
               backdropSprite.drawMode = 1;
               backdropSprite.drawFrame(this.g, 0, 120, 150, 0, 0, 0);
               backdropSprite.drawMode = 0;
               loseSprite.drawAnimation(this.g, 0, 0);
               hostEntering = false;
               // The limit notice waits until the losing animation's frames[0] is at least 2. It
               // fills the "%S" markers with the tier minimum in cents and with the kept amount.
               if (loseSprite.frames[0] >= 2 && showLimitNotice) {
                  String[] messages = new String[7];
                  String amount = formatWithCommas(formatScore(lastPrize));
                  if (lastPrize == 50) {
                     amount = amount + "." + lastPrize;
                  }
                  messages[0] = texts[235];
                  messages[1] = replaceAll(texts[236], "%S", formatWithCommas(formatScore(minimumPayouts[this.tier - 1] * 100)));
                  messages[2] = "";
                  messages[3] = texts[237];
                  messages[4] = replaceAll(texts[238], "%S", amount);
                  messages[5] = "";
                  messages[6] = texts[239];
                  drawLines(this.g, messages, 15, 3, font, false);
               }
            }
            else if (!showSummary && hostEntering) {
               founderOffset = 282;
               // Slide the host in from the left
               if (hostX < 115) {
                  if (step++ > 1) {
                     hostX += 10;
                  }
                  if (hostX >= 115) {
                     if (isWin) {
                        showDialog(234, "", 204, -1);
                     }
                     else {
                        showDialog(228, "", 204, -1);
                     }
                     hostX = 115;
                     redrawAll = false;
                  }
               }
               if (hostX == 115) {
                  redrawAll = false;
                  isDirty = true;
               }
               hostSprite.drawFrame(this.g, 26, hostX, 190, 0, 0, 0);
               if (!redrawAll) {
                  this.g.setClip(101, 124, 42, 43);
                  hostSprite.drawSubFrame(this.g, 28, talkFrame, 0, 75, 0, 0, 0);
                  animateTalking();
                  this.g.setClip(0, 0, 240, 300);
               }
               // The host's message is wrapped to 204 pixels on first use. Without a prize it uses
               // texts[182]; with one it uses texts[183] followed by the price. All its lines are
               // shown on a single page.
               if (!redrawAll) {
                  if (introPages == null) {
                     if (!hasPrize) {
                        introPages = textFont.wrap(texts[182], 204);
                     }
                     else {
                        String scoreStr = formatPrice(formatWithCommas(formatScore(spinsRemaining)));
                        introPages = textFont.wrap(texts[183] + " " + scoreStr, 204);
                     }
                     firstLine = 0;
                     linesPerPage = introPages.length;
                  }
                  firstLine = 0;
                  linesPerPage = introPages.length;
               }
            }
            if (!showSummary) {
               if (promptBlink++ < 5) {
                  String scoreStr = texts[49];
                  font.drawString(this.g, scoreStr, (240 - font.stringWidth(scoreStr)) >> 1, founderOffset);
               }
               else if (promptBlink > 10) {
                  promptBlink = 0;
               }
            }
         }
      }
      catch (Exception ignored) {}

      // Outside summary mode, a win switches to track 1 unless it is already playing.
      if (!showSummary && isWin && currentTrack != 1) {
         changeState(1);
      }
   }

   /**
    * Amounts below centsLimit get a "C" prefix, so 75 becomes "C75". Others show whole dollars
    * with the cents dropped, so 12345 becomes "$123".
    */
   public final String formatScore(int amount) {
      if (amount < centsLimit) {
         return "C" + amount;
      }
      return "$" + (amount / 100);
   }

   /**
    * A prize unit of -1 means the value is in cents, shown as "500C". Otherwise a text id, if
    * present, replaces the number; without one the value is shown as dollars, such as "$500". The
    * result is passed through formatWithCommas.
    */
   public final String formatPrize(int index) {
      String value = prizeValues[index] + "";
      String text;
      if (prizeUnits[index] == -1) {
         text = value + "C";
      }
      else if (prizeTextIds[index] != -1) {
         text = texts[prizeTextIds[index]];
      }
      else {
         text = "$" + value;
      }
      return formatWithCommas(text);
   }
}
