/*
 * Drives the main menu through MicroEmulator the way a player would, pressing device keys with
 * Emulator.pressUntil and reading or writing the MIDlet's fields by name through Emulator. Each
 * test first reaches the main menu with toMainMenu. That either starts with empty record stores or
 * restarts and keeps them. Each test then uses open to highlight a menu item by its id and select
 * it until the expected screen id shows. Screenshots are written under /tmp/menus so they can be
 * looked at.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;


import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu's other items as a player opens them: options (sound, reset), help, about,
 * statistics with the graph, exit, and pausing and resuming a game.
 */
public class MenusTest {
    /**
     * Device key codes that Emulator.press matches against the device buttons; a code no button
     * sends makes it throw IllegalArgumentException.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, LSK = -21, RSK = -22;

    @Test
    public void optionsSwitchSoundAndResetWipesTheSave() throws Exception {
        toMainMenu(true, false);
        // A finished game saved through the game's own save path: name, totals, history.
        set("playerName", "Anna");
        set("bet", 5000000);
        // Both save steps run as no-argument methods on the canvas instance, so the record stores
        // hold what the game's own save code writes.
        call("recordGameResult");
        call("recordScore");
        // Item id 5 leads to screen 27, where the highlight starts on row 9; the toggles below
        // show that row 9 is the sound row.
        open(5, 27);
        assertEquals(9, get("selectedItem"));
        // The sound prompt was answered "off"; on plays the confirm tune, off stops it.
        assertFalse((Boolean) get("soundEnabled"));
        Emulator.pressUntil(FIRE, "sound on", () -> (Boolean) get("soundEnabled"));
        // Each sound toggle is confirmed on the player too: on only once musicPlayer is set, off
        // only once it is null again.
        Emulator.waitFor("the tune", () -> get("musicPlayer") != null);
        Emulator.shot("/tmp/menus/" + "options");
        Emulator.pressUntil(FIRE, "sound off", () -> !(Boolean) get("soundEnabled"));
        Emulator.waitFor("the tune stopped", () -> get("musicPlayer") == null);
        Emulator.pressUntil(DOWN, "the reset row", () -> (Integer) get("selectedItem") == 10);
        Emulator.pressUntil(FIRE, "are you sure?", () -> screen() == 29);
        Emulator.shot("/tmp/menus/" + "reset-sure");
        // The right soft key answers no, so the screen returns to 27 with the reset row still
        // highlighted and nothing wiped.
        Emulator.pressUntil(RSK, "no: back to options", () -> screen() == 27);
        assertEquals(10, get("selectedItem"));
        Emulator.pressUntil(FIRE, "are you sure?", () -> screen() == 29);
        // The left soft key confirms; screen 28 is awaited first, then the return to 27 that
        // follows without a key.
        Emulator.pressUntil(LSK, "the reset", () -> screen() == 28);
        Emulator.waitFor("back to options", () -> screen() == 27);
        assertEquals(10, get("selectedItem"));
        Emulator.pressUntil(RSK, "the main menu", () -> screen() == 8);
        // A fresh start loads nothing of the saved game.
        toMainMenu(false, false);
        open(4, 12);
        assertEquals(0L, get("totalWinnings"));
        assertEquals(0, get("highestNoDeal"));
        assertEquals("", get("playerName"));
        // An empty history is twenty slots of -1.
        int[] none = new int[20];
        Arrays.fill(none, -1);
        assertArrayEquals(none, (int[]) get("scoreHistory"));
    }

    @Test
    public void helpPagesAndControls() {
        toMainMenu(true, false);
        open(6, 24);
        Emulator.shot("/tmp/menus/" + "help");
        Emulator.pressUntil(FIRE, "the help pages", () -> screen() == 25);
        // The help pages run from message id 184 to 219: right goes from 184 to 185, and left from
        // the first page wraps round to 219.
        assertEquals(184, get("helpMessageId"));
        Emulator.shot("/tmp/menus/" + "help-page");
        Emulator.pressUntil(RIGHT, "page 2", () -> (Integer) get("helpMessageId") == 185);
        Emulator.pressUntil(LEFT, "page 1", () -> (Integer) get("helpMessageId") == 184);
        Emulator.pressUntil(LEFT, "the last page", () -> (Integer) get("helpMessageId") == 219);
        Emulator.pressUntil(RSK, "the help menu", () -> screen() == 24);
        Emulator.pressUntil(DOWN, "the controls row", () -> (Integer) get("selectedItem") == 1);
        Emulator.pressUntil(FIRE, "the controls", () -> screen() == 26);
        Emulator.shot("/tmp/menus/" + "controls");
        Emulator.pressUntil(RSK, "the help menu", () -> screen() == 24);
        Emulator.pressUntil(RSK, "the main menu", () -> screen() == 8);
    }

    @Test
    public void aboutPagesShowTheVersion() {
        toMainMenu(true, false);
        open(7, 16);
        Emulator.shot("/tmp/menus/" + "about");
        assertEquals("1.0.0", get("appVersion"));
        assertTrue(((String[]) get("aboutLines")).length > 11);
        // The about text has more than eleven lines, so right moves the top line to 11 and left
        // brings it back to 0.
        Emulator.pressUntil(RIGHT, "the next page", () -> (Integer) get("aboutTopLine") == 11);
        Emulator.pressUntil(LEFT, "the first page", () -> (Integer) get("aboutTopLine") == 0);
        Emulator.pressUntil(RSK, "the main menu", () -> screen() == 8);
    }

    @Test
    public void statisticsAndTheGraph() throws Exception {
        toMainMenu(true, false);
        // Two games saved through the game's own save path: one played to the end, one dealt.
        set("bet", 15000000);
        call("recordGameResult");
        call("recordScore");
        set("bet", 5000000);
        set("dealAccepted", true);
        call("recordGameResult");
        call("recordScore");
        // The screen shows what it loads from the record store.
        set("highestNoDeal", 0);
        open(4, 12);
        assertEquals(200000L, get("totalWinnings"));
        assertEquals(15000000, get("highestNoDeal"));
        assertEquals(5000000, get("highestDeal"));
        Emulator.shot("/tmp/menus/" + "statistics");
        // Amounts of nine figures and more, as the totals grow, keep their groups of three.
        Object canvas = Emulator.field("GloftDOND", "screen");
        // Digits are grouped in threes from the right: 123456789 becomes 123,456,789, and a
        // leading $ stays in front.
        assertEquals("123,456,789", Emulator.call(canvas, "formatNumber", "123456789"));
        assertEquals("$12,345,678", Emulator.call(canvas, "formatNumber", "$12345678"));
        Emulator.pressUntil(RIGHT, "the graph", () -> (Integer) get("statsView") == 1);
        Emulator.shot("/tmp/menus/" + "graph");
        Emulator.pressUntil(LEFT, "the figures", () -> (Integer) get("statsView") == 0);
        Emulator.pressUntil(RSK, "the main menu", () -> screen() == 8);
    }

    @Test
    public void exitAsksAndEndsTheMidlet() {
        toMainMenu(true, false);
        open(8, 17);
        Emulator.shot("/tmp/menus/" + "exit");
        Emulator.pressUntil(RSK, "no: the main menu", () -> screen() == 8);
        open(8, 17);
        // The left soft key confirms the exit; the GloftDOND screen field turning null shows that
        // destroyApp ran.
        Emulator.pressUntil(LSK, "the exit", () -> (Boolean) Emulator.field("GameCanvas", "exitRequested"));
        Emulator.waitFor("destroyApp", () -> Emulator.field("GloftDOND", "screen") == null);
    }

    @Test
    public void pauseInAGameOpensThePauseMenuAndContinueReturns() throws Exception {
        toMainMenu(true, true);
        open(1, 19);
        // A digit's char code is its key code, and pendingKey becomes the digit plus one, so '2'
        // gives 3 and '5' gives 6.
        for (int key : new int[] {'2', '3', '4', '5'}) {
            Emulator.pressUntil(key, "a letter", () -> (Integer) get("pendingKey") == key - '0' + 1);
        }
        Emulator.pressUntil(LSK, "the game", () -> screen() == 10);
        Emulator.waitFor("the host's tune", () -> get("musicPlayer") != null);
        // The phase before the pause is kept so that continuing can be checked to come back to it.
        int at = (Integer) get("phase");
        // pauseApp leaves phase 5 with no tune playing; startApp keeps that pause menu up, with
        // row 15 highlighted.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(get("musicPlayer"));
        assertEquals(5, get("phase"));
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.shot("/tmp/menus/" + "pause");
        assertEquals(5, get("phase"));
        assertEquals(15, get("selectedItem"));
        Emulator.pressUntil(FIRE, "the game again", () -> (Integer) get("phase") == at);
        Emulator.waitFor("the tune again", () -> get("musicPlayer") != null);
    }

    /** Moves the main menu highlight to the item with the given id and selects it. */
    private static void open(int id, int screen) {
        // Items are matched through activeMenuIds because row positions differ from item ids; each
        // DOWN only waits for the highlight to move, and then the loop rereads the id.
        while (((int[]) get("activeMenuIds"))[(Integer) get("selectedItem")] != id) {
            int at = (Integer) get("selectedItem");
            Emulator.pressUntil(DOWN, "the next item", () -> (Integer) get("selectedItem") != at);
        }
        Emulator.pressUntil(FIRE, "screen " + screen, () -> screen() == screen);
    }

    /** Starts the game (with empty record stores if fresh) and answers the sound prompt. */
    private static void toMainMenu(boolean fresh, boolean sound) {
        if (fresh) {
            Emulator.start();
        } else {
            Emulator.restart();
        }
        // The intro runs about 19 s, so it is awaited in two parts.
        Emulator.waitFor("the notices", () -> screen() == 2);
        Emulator.waitFor("the sound prompt", () -> screen() == 6);
        if (sound) {
            // UP moves the prompt's choice to index 0, sound on; without it the choice stays as it
            // is, which the options test reads as sound off.
            Emulator.pressUntil(UP, "sound on", () -> (Integer) get("choiceIndex") == 0);
        }
        Emulator.pressUntil(FIRE, "the splash", () -> screen() == 7);
        Emulator.pressUntil(FIRE, "the main menu", () -> screen() == 8);
        // clipHalfH reaching 126 is taken as the menu being drawn, before any menu key is pressed.
        Emulator.waitFor("the menu drawn", () -> (Integer) get("clipHalfH") == 126);
    }

    private static int screen() {
        // screenId is a static of GameCanvas, read by name in the MIDlet's class loader.
        return (Integer) Emulator.field("GameCanvas", "screenId");
    }

    /** Field of the running canvas, static or not. */
    private static Object get(String name) {
        return Emulator.canvas(name);
    }

    private static void set(String name, Object value) {
        Emulator.setCanvas(name, value);
    }

    private static void call(String name) {
        // Calls a no-argument method on the canvas instance held in the GloftDOND screen field.
        Emulator.call(Emulator.field("GloftDOND", "screen"), name);
    }
}
