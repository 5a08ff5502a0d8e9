import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The bonus games offered after a DEAL, played by key presses from the main menu: CHANCE, SUPER
 * CASE and DOUBLE OR NOTHING each end in the reveal (phase 9) with the bet startRound gives, a bet
 * over the deal is refused, and a declined bonus ends the game with the deal.
 * Which bonus decideOffer offers is random; the test steers it only through the game's own force
 * fields (forceWin, forceLose, forceNoOffer, forceSpecialPrize), which its cheat-key code applyCheatKey
 * sets once the cheat keys 1 3 1 are typed on the menu (applyCheatKey has no caller, so the test
 * sets the fields as it would).
 */
public class BonusGamesTest {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LSK = -21, RSK = -22;
    static final int CHANCE = 0, SUPER_CASE = 1, DOUBLE = 2, DECLINED = 3;
    static final String[] NAMES = {"chance", "super-case", "double", "declined"};

    @Test
    public void eachBonusGameEndsInTheRevealAndADeclinedOneWithTheDeal() {
        toMainMenu();
        List<Integer> todo = new ArrayList<>(Arrays.asList(CHANCE, SUPER_CASE, DOUBLE, DECLINED));
        for (int game = 0; !todo.isEmpty(); game++) {
            assertTrue("still to play: " + todo, game < 8);
            // forceWin offers CHANCE and forceLose SUPER CASE. forceNoOffer offers DOUBLE OR
            // NOTHING, or SUPER CASE on a roll up to 30 for a deal under $30,000; an offer not
            // wanted any more is declined.
            int type = dealWithBonus(todo.contains(DOUBLE) ? "forceNoOffer" : todo.contains(SUPER_CASE) ? "forceLose" : "forceWin");
            if (todo.remove((Integer) type)) {
                play(type);
            } else {
                todo.remove((Integer) DECLINED);
                decline();
            }
            endGame();
        }
    }

    @Test
    public void doubleOrNothingOnTheSpecialPrizeBetsItAll() {
        toMainMenu();
        // forceSpecialPrize makes the first offer the special prize, $35,000, so forceNoOffer always
        // gives DOUBLE OR NOTHING.
        assertEquals(DOUBLE, dealWithBonus("forceSpecialPrize", "forceNoOffer"));
        assertEquals(3500000, i("balance"));
        accept(DOUBLE);
        Emulator.waitFor("the bet entry", () -> phase() == 51);
        // No digits to type: the whole prize is the bet, and the left/right choice opens at once.
        assertEquals(1, i("betEntryStep"));
        assertEquals(35000, i("betAmount"));
        Emulator.shot("/tmp/bonus/" + "special-choice");
        Emulator.pressUntil(FIRE, "the reveal", () -> phase() == 9);
        assertEquals((Boolean) get("doubleWon") ? 7000000 : 0, i("bet"));
        reveal("special");
        endGame();
    }

    /** Plays a classic game from the main menu and takes the first offer; returns the bonus offered. */
    private static int dealWithBonus(String... forces) {
        while (((int[]) get("activeMenuIds"))[i("selectedItem")] != 1) {
            int at = i("selectedItem");
            Emulator.pressUntil(DOWN, "the next item", () -> i("selectedItem") != at);
        }
        Emulator.pressUntil(FIRE, "the name entry", () -> screen() == 19);
        if ((Boolean) get("isSavedNameChoice")) {
            // The saved name: "use it" is the upper option.
            Emulator.pressUntil(UP, "the saved name", () -> i("choiceIndex") == 0);
        } else {
            for (int key : new int[] {50, 51, 52}) {
                Emulator.pressUntil(key, "a letter", () -> i("pendingKey") != -1);
                Emulator.waitFor("the letter kept", () -> i("pendingKey") == -1);
            }
        }
        Emulator.pressUntil(LSK, "the game", () -> screen() != 19);
        Emulator.waitFor("the host", () -> screen() == 10 && phase() == 0);
        for (String force : forces) {
            set(force, true);
        }
        Emulator.pressUntil(RSK, "the case pick", () -> phase() == 52);
        Emulator.pressUntil(FIRE, "the case picked", () -> phase() != 52);
        long end = System.currentTimeMillis() + 180000;
        while (!(phase() == 4 && state() == 10)) {
            assertTrue("no bonus offer", System.currentTimeMillis() < end);
            if (phase() == 2 && i("boardStage") > 1 && !(Boolean) get("isRevealBoxShown") && !(Boolean) get("isScorePanelSliding")) {
                Emulator.press(FIRE);
            } else if (phase() == 4 && (state() == 3 || state() == 4)) {
                // The banker's call is answered with 5; a 5 more in state 10 would accept the bonus.
                int at = state();
                Emulator.pressUntil('5', "the call answered", () -> state() != at);
            } else if (phase() == 4 && state() == 8 && !(Boolean) get("introRunning")) {
                Emulator.pressUntil(LEFT, "DEAL chosen", () -> !(Boolean) get("rightSelected"));
                Emulator.pressUntil(FIRE, "DEAL", () -> state() == 9);
            }
            sleep(150);
        }
        return (Boolean) get("isChanceBonus") ? CHANCE : (Boolean) get("isSuperCaseBonus") ? SUPER_CASE : DOUBLE;
    }

    /** Accepts the bonus offered and waits for its title slide to stand in the middle. */
    private static void accept(int type) {
        Emulator.pressUntil(LEFT, "accept chosen", () -> (Boolean) get("leftSelected"));
        Emulator.shot("/tmp/bonus/" + "offer-" + NAMES[type]);
        Emulator.pressUntil(FIRE, "the title slide", () -> phase() == 53);
        assertEquals(type, i("bonusMultiplier"));
        Emulator.waitFor("the title in place", () -> phase() != 53 || i("delayTicks") < 60);
        Emulator.shot("/tmp/bonus/" + "title-" + NAMES[type]);
    }

    private static void play(int type) {
        int deal = i("balance");
        int own = i("ownCaseValueIndex");
        int ownValue = ((int[]) get("basePrices"))[own] * (((int[]) get("caseFlags"))[own] != -1 ? 100 : 1);
        accept(type);
        if (type == CHANCE) {
            // The deal is swapped for the player's own case.
            Emulator.waitFor("the reveal", () -> phase() == 9);
            assertEquals(ownValue, i("bet"));
        } else if (type == SUPER_CASE) {
            Emulator.waitFor("the grid", () -> phase() == 50);
            Emulator.shot("/tmp/bonus/" + "grid");
            Emulator.pressUntil(RIGHT, "column 2", () -> i("tableCol") == 1);
            Emulator.pressUntil(DOWN, "row 2", () -> i("tableRow") == 1);
            Emulator.shot("/tmp/bonus/" + "grid-case-6");
            Emulator.pressUntil(FIRE, "the reveal", () -> phase() == 9);
            int index = i("bonusPrizeIndex");
            assertEquals(((int[]) get("bonusTable"))[index] * (index != 0 ? 100 : 1), i("bet"));
        } else {
            Emulator.waitFor("the bet entry", () -> phase() == 51);
            assertEquals(0, i("betEntryStep"));
            Emulator.shot("/tmp/bonus/" + "bet-entry");
            // Digits fill the units first, so a number is typed from its last digit.
            int limit = deal / 100;
            type(limit + 1);
            Emulator.shot("/tmp/bonus/" + "bet-too-high");
            int painted = Emulator.frames;
            Emulator.press(LSK);
            Emulator.waitFor("frames", () -> Emulator.frames > painted + 10);
            assertEquals("a bet over the deal is refused", 0, i("betEntryStep"));
            while (i("digitsEntered") > 0) {
                int n = i("digitsEntered");
                Emulator.pressUntil(RSK, "a digit deleted", () -> i("digitsEntered") < n);
            }
            type(limit);
            Emulator.shot("/tmp/bonus/" + "bet-whole-deal");
            Emulator.pressUntil(LSK, "left or right", () -> i("betEntryStep") == 1);
            assertEquals(limit, i("betAmount"));
            Emulator.pressUntil(RIGHT, "right chosen", () -> !(Boolean) get("flipAnswer"));
            Emulator.shot("/tmp/bonus/" + "bet-right");
            Emulator.pressUntil(FIRE, "the reveal", () -> phase() == 9);
            assertEquals((Boolean) get("doubleWon") ? 2 * limit * 100 : 0, i("bet"));
        }
        reveal(NAMES[type]);
    }

    private static void decline() {
        int deal = i("balance");
        Emulator.pressUntil(RIGHT, "decline chosen", () -> !(Boolean) get("leftSelected"));
        Emulator.shot("/tmp/bonus/" + "offer-declined");
        Emulator.pressUntil(FIRE, "the reveal", () -> phase() == 9);
        assertEquals(deal, i("bet"));
        assertTrue((Boolean) get("dealAccepted"));
        reveal(NAMES[DECLINED]);
    }

    /** Types a number on the keypad, last digit first. */
    private static void type(int number) {
        for (int n = 0; number > 0; n++, number /= 10) {
            int count = n;
            Emulator.pressUntil('0' + number % 10, "a digit", () -> i("digitsEntered") > count);
        }
    }

    private static void reveal(String name) {
        Emulator.waitFor("the reveal done", () -> phase() == 9 && i("revealStep") > 11);
        Emulator.shot("/tmp/bonus/" + "reveal-" + name);
    }

    /** Leaves the reveal (through the end-of-level banner if it comes) and the statistics. */
    private static void endGame() {
        Emulator.pressUntil(FIRE, "the statistics", () -> screen() == 12);
        Emulator.pressUntil(FIRE, "the main menu", () -> screen() == 8);
        Emulator.waitFor("the menu drawn", () -> i("clipHalfH") == 126);
    }

    /** Starts the game, answers the sound prompt and types the cheat keys 1 3 1 on the menu. */
    private static void toMainMenu() {
        Emulator.start();
        Emulator.waitFor("the notices", () -> screen() == 2);
        Emulator.waitFor("the sound prompt", () -> screen() == 6);
        Emulator.pressUntil(FIRE, "the splash", () -> screen() == 7);
        Emulator.pressUntil(FIRE, "the main menu", () -> screen() == 8);
        Emulator.waitFor("the menu drawn", () -> i("clipHalfH") == 126);
        // The cheat keys (they also shorten the case reveals) are read while the key is held.
        for (int key : new int[] {'1', '3', '1'}) {
            hold(key);
        }
        assertTrue((Boolean) get("cheatKeysEnabled"));
    }

    private static void hold(int keyCode) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            J2SEButton button = (J2SEButton) o;
            if (button.getKeyCode() == keyCode) {
                input.buttonPressed(button, '\0');
                sleep(300);
                input.buttonReleased(button, '\0');
                sleep(300);
                return;
            }
        }
    }

    private static int screen() {
        return (Integer) Emulator.field("GameCanvas", "screenId");
    }

    private static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    private static int phase() {
        return i("phase");
    }

    private static int state() {
        return i("gameState");
    }

    /** Field of the running canvas, static or not. */
    private static Object get(String name) {
        return Emulator.canvas(name);
    }

    private static void set(String name, Object value) {
        Emulator.setCanvas(name, value);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
