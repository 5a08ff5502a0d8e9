import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * A classic game (main menu item 1) played with the keys: name entry, picking a case, opening
 * cases, NO DEAL at the first offer, DEAL at the second, the final reveal, the statistics, and the
 * result read back from the record stores after a restart.
 */
public class ClassicGameTest {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LSK = -21, RSK = -22;

    /** A field of the running canvas, static or not. */
    static Object get(String name) {
        return Emulator.canvas(name);
    }

    static void set(String name, Object value) {
        Emulator.setCanvas(name, value);
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    static boolean at(int screen, int phase) {
        return num("screenId") == screen && num("phase") == phase;
    }

    static boolean offer() {
        return at(10, 4) && num("gameState") == 8;
    }

    static void tap(int key, int times) {
        for (int i = 0; i < times; i++) {
            Emulator.press(key);
            sleep(150);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void toMainMenu() {
        Emulator.waitFor("the sound prompt", () -> num("screenId") == 6);
        Emulator.pressUntil(FIRE, "the splash", () -> num("screenId") == 7);
        Emulator.pressUntil(FIRE, "the main menu", () -> num("screenId") == 8);
        Emulator.waitFor("the menu wipe", () -> num("clipHalfH") == 126);
    }

    /** The 1-based number of the case under the board cursor. */
    static int cursorCase() {
        return ((int[][]) get("bonusRanges"))[num("boardRow")][num("boardCol")];
    }

    static int opened() {
        int n = 0;
        for (boolean b : (boolean[]) get("letterRevealed")) {
            n += b ? 1 : 0;
        }
        return n;
    }

    /**
     * Opens cases until the banker's offer stands on the accept/refuse buttons. The cursor is
     * moved along its row before each opening and never rests on an opened case; each opening
     * takes out exactly the case under the cursor. Returns whether the offer was counted up.
     */
    static boolean openCasesToOffer() {
        boolean counted = false;
        long end = System.currentTimeMillis() + 240000;
        while (!offer()) {
            assertTrue("no offer in time", System.currentTimeMillis() < end);
            if (at(10, 2) && num("boardStage") > 1 && !is("isRevealBoxShown") && !is("isScorePanelSliding")) {
                boolean[] revealed = (boolean[]) get("letterRevealed");
                for (int i = 0; i < 2; i++) {
                    tap(LEFT, 1);
                    assertFalse("the cursor rests on an opened case", revealed[cursorCase() - 1]);
                }
                int n = opened(), chosen = cursorCase();
                Emulator.pressUntil(FIRE, "the case opening", () -> !at(10, 2) || is("isRevealBoxShown"));
                Emulator.waitFor("the case opened", () -> opened() > n);
                assertEquals(n + 1, opened());
                assertTrue(revealed[chosen - 1]);
            }
            if (at(10, 3) && num("casesView") == 2 && num("blinkStep") <= 5) {
                tap(FIRE, 1);
            }
            counted |= at(10, 4) && num("gameState") == 7 && num("revealPhase") == 2;
            sleep(20);
        }
        return counted;
    }

    @Test
    public void aGameWithNoDealThenDealEndsInTheStatisticsAndIsSaved() {
        // The emulator prints what a paint throws to System.err; a game draws without throwing.
        PrintStream err = System.err;
        ByteArrayOutputStream thrown = new ByteArrayOutputStream();
        System.setErr(new PrintStream(thrown, true));
        try {
            play();
        } finally {
            System.setErr(err);
        }
        assertFalse(thrown.toString(), thrown.toString().contains("Exception"));
    }

    private void play() {
        Emulator.start();
        toMainMenu();
        Emulator.pressUntil(FIRE, "the name entry", () -> num("screenId") == 19);
        sleep(300);
        // Multi-tap: '2' twice is B, '6' three times is O; a character commits after a second.
        tap('2', 2);
        tap('6', 3);
        Emulator.waitFor("BO committed", () -> "BO".equals(get("playerName")));
        tap(LSK, 1);
        sleep(300);
        assertEquals("a name of two letters is not taken", 19, num("screenId"));
        tap('2', 2);
        Emulator.waitFor("BOB committed", () -> "BOB".equals(get("playerName")));
        Emulator.pressUntil(LSK, "the game loader", () -> num("screenId") != 19);
        assertEquals("Bob", get("savedName"));

        Emulator.waitFor("the host intro", () -> at(10, 0));
        Emulator.pressUntil(RSK, "the case pick", () -> at(10, 52));
        Emulator.pressUntil(RIGHT, "the next key", () -> num("keyCol") == 1);
        Emulator.pressUntil(FIRE, "the case picked", () -> !at(10, 52));
        int own = num("activeCell");
        assertTrue(((boolean[]) get("letterRevealed"))[own - 1]);
        // The pause menu and back to the board.
        Emulator.waitFor("the board", () -> at(10, 2) && !is("isScorePanelSliding"));
        Emulator.pressUntil(LSK, "the pause menu", () -> at(10, 5));
        Emulator.pressUntil(FIRE, "the board again", () -> at(10, 2));

        assertTrue(openCasesToOffer());
        // The prize board names the special prize as its label reads.
        String[] messages = (String[]) get("messages");
        assertEquals(messages[210], Emulator.call(Emulator.field("GloftDOND", "screen"), "formatPrize", 21));
        assertTrue("NO DEAL is selected first", is("rightSelected"));
        Emulator.pressUntil(FIRE, "NO DEAL", () -> is("introRunning"));
        Emulator.waitFor("the next round", () -> at(10, 2));
        assertFalse(is("dealAccepted"));
        // The game's own force field (cheat key 7): the next offer is the special prize.
        set("forceSpecialPrize", true);

        assertTrue("the second offer is counted up", openCasesToOffer());
        assertTrue(is("isSpecialPrize"));
        int offer = num("balance");
        Emulator.pressUntil(LEFT, "DEAL selected", () -> !is("rightSelected"));
        Emulator.pressUntil(FIRE, "DEAL", () -> num("gameState") == 9);
        assertTrue(is("dealAccepted"));
        assertEquals(offer, num("bet"));
        // A DEAL may bring a bonus game offer: it is declined.
        Emulator.waitFor("the reveal or a bonus offer", () -> at(10, 9) || num("gameState") == 10);
        if (!at(10, 9)) {
            Emulator.pressUntil(RIGHT, "decline selected", () -> !is("leftSelected"));
            Emulator.pressUntil(FIRE, "the final reveal", () -> at(10, 9));
        }
        Emulator.waitFor("the result judged", () -> !is("loaded"));
        Emulator.pressUntil(FIRE, "the end of the reveal", () -> !at(10, 9));
        // The special prize taken and worth at least the own case is celebrated; a key ends it.
        assertEquals(is("beatOwnCase"), at(10, 10));
        Emulator.pressUntil(FIRE, "the statistics", () -> num("screenId") == 12);
        assertEquals(offer / 100, num("totalWinnings"));
        Emulator.pressUntil(FIRE, "the main menu", () -> num("screenId") == 8);

        // The record stores give the result back to a fresh start.
        Emulator.restart();
        toMainMenu();
        while (((int[]) get("activeMenuIds"))[num("selectedItem")] != 4) {
            tap(DOWN, 1);
        }
        Emulator.pressUntil(FIRE, "the statistics", () -> num("screenId") == 12);
        assertEquals(offer / 100, num("totalWinnings"));
        assertEquals("highest accepted offer", offer, num("highestDeal"));
        int[] history = (int[]) get("scoreHistory");
        assertEquals(offer / 100, history[history.length - 1]);
        // The saved name is offered again.
        Emulator.pressUntil(RSK, "the main menu", () -> num("screenId") == 8);
        Emulator.waitFor("the menu wipe", () -> num("clipHalfH") == 126);
        while (((int[]) get("activeMenuIds"))[num("selectedItem")] != 1) {
            tap(UP, 1);
        }
        Emulator.pressUntil(FIRE, "the name entry", () -> num("screenId") == 19);
        assertTrue(is("isSavedNameChoice"));
        Emulator.pressUntil(FIRE, "the game loader", () -> num("screenId") != 19);
        assertEquals("Bob", get("playerName"));
    }
}
