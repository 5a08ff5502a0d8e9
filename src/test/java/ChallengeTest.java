import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Challenge mode (main menu item 2, screen 9): the 4x5 board, a cell's quiz, the must-win classic
 * game and its result kept in the cell across a restart.
 */
public class ChallengeTest {
    static final int UP = -1, DOWN = -6, LEFT = -2, FIRE = -20, LSK = -21, FIVE = 53;

    @Test
    public void aWonQuizAndGameFillTheCellWhichSurvivesARestart() throws Exception {
        Emulator.start();
        openChallenge();
        for (int key : new int[] {50, 51, 52}) {
            Emulator.pressUntil(key, "the letter", () -> num("pendingKey") == key - 47);
        }
        Emulator.pressUntil(LSK, "the intro message", () -> num("screenId") == 9 && num("dialogMode") == 2);
        Emulator.pressUntil(FIRE, "the board", () -> num("dialogMode") == 1);
        shot("board");
        // Rows 2 to 4 are locked: moving onto them is refused, so fire still opens cell 1.
        for (int key : new int[] {DOWN, UP}) {
            int painted = Emulator.frames;
            Emulator.press(key);
            Emulator.waitFor("frames", () -> Emulator.frames > painted + 5);
            assertEquals(0, num("gridRow"));
        }
        boolean first = true;
        while (cells()[0] == 0) {
            if (first) {
                // The scroll offset of a long question in a game left mid-way starts over.
                Emulator.setCanvas("questionTopLine", 2);
            }
            Emulator.pressUntil(FIRE, "the question count", () -> num("dialogMode") == 3);
            Emulator.pressUntil(FIRE, "the quiz", () -> num("dialogMode") == 5);
            if (first) {
                assertEquals(0, num("questionTopLine"));
                answer(false);
                Emulator.waitFor("question 2", () -> num("questionIndex") == 1);
                assertEquals(1, num("missCount"));
            }
            answer(true);
            first = false;
            Emulator.waitFor("the result", () -> num("dialogMode") == 6);
            assertTrue((Boolean) inst("isQuizPassed"));
            Emulator.pressUntil(FIRE, "the must-win screen", () -> num("dialogMode") == 7);
            shot("mustwin");
            Emulator.pressUntil(FIRE, "the classic game", () -> num("screenId") == 18);
            playClassic(5000);
            Emulator.waitFor("the board", () -> num("screenId") == 9 && num("dialogMode") == 1);
        }
        int won = num("bet") / 100;
        assertTrue(won >= 5000);
        assertEquals(won, cells()[0]);
        // The cursor moved on to cell 2.
        assertEquals(1, num("gridCol"));
        assertEquals(2, num("cellIndex"));
        // The board shows cell 1 filled, unlike cell 3.
        BufferedImage board = shot("filled");
        assertNotEquals(board.getRGB(45, 82), board.getRGB(45 + 64, 82));

        Emulator.restart();
        openChallenge();
        // The stored name is offered; fire takes it.
        Emulator.pressUntil(FIRE, "the board", () -> num("screenId") == 9);
        assertEquals(won, cells()[0]);
        assertEquals(1, num("gridCol"));
        Emulator.pressUntil(FIRE, "the board", () -> num("dialogMode") == 1);
        shot("restarted");
    }

    /** Answers the open question right or wrong as a player who reads the answer slot. */
    private static void answer(boolean right) {
        Emulator.waitFor("the question band", () -> (Boolean) inst("isQuestionBand") && !(Boolean) inst("isBandOpening"));
        Emulator.pressUntil(FIRE, "the question", () -> !(Boolean) inst("isQuestionBand"));
        int correct = ((int[]) inst("correctAnswers"))[num("questionIndex")];
        while ((num("selectedAnswer") == correct) != right) {
            int step = num("selectedAnswer");
            Emulator.press(DOWN);
            Emulator.waitFor("the next answer", () -> num("selectedAnswer") != step);
        }
        Emulator.press(FIRE);
        // Track 4 sounds for a right answer, 5 for a wrong one.
        Emulator.waitFor("the answer's sound", () -> num("currentTrack") == (right ? 4 : 5));
    }

    /**
     * Plays the classic game with '5' (next, open a case, call the banker): takes the banker's
     * offer once it reaches the target, else refuses it, and declines a bonus game.
     */
    private static void playClassic(int target) throws InterruptedException {
        long end = System.currentTimeMillis() + 600000;
        while (num("screenId") != 9 && System.currentTimeMillis() < end) {
            boolean offer = num("screenId") == 10 && num("phase") == 4;
            if (offer && num("gameState") == 8) {
                // The choice plays out over some frames; another key would start it again.
                if ((Boolean) inst("rightSelected") == num("balance") / 100 >= target) {
                    Emulator.pressUntil(LEFT, "the other button", () -> (Boolean) inst("rightSelected") != num("balance") / 100 >= target);
                }
                Emulator.pressUntil(FIVE, "the choice", () -> num("gameState") != 8 || (Boolean) inst("introRunning"));
                Emulator.waitFor("the banker's answer", () -> num("gameState") != 8);
            } else if (offer && num("gameState") == 10 && (Boolean) inst("leftSelected")) {
                Emulator.press(LEFT);
            } else {
                Emulator.press(FIVE);
            }
            Thread.sleep(100);
        }
    }

    private static void openChallenge() {
        Emulator.waitFor("the sound prompt", () -> num("screenId") == 6);
        Emulator.pressUntil(UP, "sound on", () -> num("choiceIndex") == 0);
        Emulator.pressUntil(FIRE, "the splash", () -> num("screenId") == 7);
        Emulator.pressUntil(FIRE, "the main menu", () -> num("screenId") == 8 && num("clipHalfH") == 126);
        while (((int[]) inst("activeMenuIds"))[num("selectedItem")] != 2) {
            int item = num("selectedItem");
            Emulator.press(DOWN);
            Emulator.waitFor("the next item", () -> num("selectedItem") != item);
        }
        Emulator.pressUntil(FIRE, "the name entry", () -> num("screenId") == 19);
    }

    private static int[] cells() {
        return (int[]) inst("boardCells");
    }

    /** The screen a few frames on, also saved to /tmp/challenge/name.png. */
    private static BufferedImage shot(String name) {
        Emulator.shot("/tmp/challenge/" + name);
        return Emulator.screen();
    }

    private static int num(String name) {
        return ((Number) inst(name)).intValue();
    }

    /** A static or instance field of the running canvas. */
    private static Object inst(String name) {
        return Emulator.canvas(name);
    }
}
