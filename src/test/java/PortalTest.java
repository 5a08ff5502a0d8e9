/*
 * Opens the portal from the main menu before each test and backs out of it after each one. The
 * tests check page turns, a link passed to platformRequest, and the recommend-by-SMS chain ending
 * in a send or a refusal. The MIDlet starts once for the whole class, so each test begins wherever
 * the previous closePortal left the main menu. The press helper reads a value, presses a key and
 * waits for that value to change, so each step goes on only after the game has reacted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The portal (screen 15, MenuScreen) as a player reaches it from the main menu: its pages, a link
 * handed to platformRequest, and recommending the game by SMS to a contact of the stand-in phone
 * book stubs/contacts.txt through the stand-in SMS service org.microemu.cldc.sms.Connection.
 */
public class PortalTest {
    /**
     * SELECT and BACK are the same codes that MenusTest calls FIRE and RSK.
     */
    static final int DOWN = -6, RIGHT = -5, SELECT = -20, BACK = -22;

    @BeforeClass
    public static void toMainMenu() {
        Emulator.start();
        // Any of screens 2, 5 or 6 ends the first wait, so the second wait gets its own 20 s for
        // the prompt.
        Emulator.waitFor("the start-up texts", () -> screen() == 2 || screen() == 5 || screen() == 6);
        Emulator.waitFor("the sound prompt", () -> screen() == 6);
        Emulator.pressUntil(SELECT, "the splash", () -> screen() == 7);
        Emulator.pressUntil(SELECT, "the main menu", () -> screen() == 8);
    }

    @Before
    public void openPortal() {
        Emulator.waitFor("the main menu", () -> screen() == 8 && (Integer) Emulator.field("GameCanvas", "clipHalfH") == 126);
        // Item id 3 is found through activeMenuIds; each DOWN waits for selectedItem to change.
        while (((int[]) canvas("activeMenuIds"))[menuItem()] != 3) {
            press(DOWN, PortalTest::menuItem);
        }
        press(SELECT, PortalTest::screen);
        // SELECT waits for screenId to change; the page is ready once MenuScreen state is 1.
        Emulator.waitFor("the first page", () -> ms("state") == 1);
    }

    /** Back steps through the recommend chain to page 6 and then closes the portal. */
    @After
    public void closePortal() {
        while (screen() == 15) {
            // The field that BACK changes differs from step to step, so each press waits for four
            // more repaints instead.
            int painted = Emulator.frames;
            Emulator.press(BACK);
            Emulator.waitFor("frames", () -> Emulator.frames > painted + 3);
        }
    }

    @Test
    public void rightShowsEachPageInTurn() {
        assertEquals(0, ms("currentPage"));
        // Page 0's picture from /dataIGP is on the screen.
        assertEquals(0x4060c0, Emulator.screen().getRGB(120, 60) & 0xffffff);
        // Seven pages, 0 to 6; right on the last page wraps to 0.
        for (int page : new int[] {1, 2, 3, 4, 5, 6, 0}) {
            press(RIGHT, () -> ms("currentPage"));
            assertEquals(page, ms("currentPage"));
        }
    }

    @Test
    public void selectOnALinkOpensItInTheBrowser() {
        toPage(3);
        press(DOWN, () -> ms("selectedIndex"));
        // Cleared just before the press so the wait sees only this request; pendingUrl is empty
        // once the URL has been passed on.
        Emulator.request = null;
        Emulator.press(SELECT);
        Emulator.waitFor("the browser request", () -> Emulator.request != null);
        assertEquals("http://localhost/portal?id=hot2", Emulator.request);
        assertNull(Emulator.field("MenuScreen", "pendingUrl"));
    }

    @Test
    public void recommendSendsTheGameToTheChosenContact() {
        // Cleared so the assert below cannot pass on an earlier test's message.
        org.microemu.cldc.sms.Connection.lastText = null;
        toOwnNumber(1);
        type("5559");
        press(SELECT, () -> ms("currentPage"));
        // The wait ends when requestStatus leaves 1; the outcome is then read from AppState
        // status, 2 here and 3 in the rejected case.
        Emulator.waitFor("the send", () -> ms("requestStatus") != 1);
        assertEquals(2, Emulator.field("AppState", "status"));
        assertEquals(11, ms("titleTextId"));
        assertEquals("5550101", org.microemu.cldc.sms.Connection.lastNumber);
        assertEquals("Try this game: http://localhost/portal?id=thisgame&SMSS=FFFJ", org.microemu.cldc.sms.Connection.lastText);
        Emulator.waitFor("the connection closed", () -> org.microemu.cldc.sms.Connection.openConnections == 0);
    }

    @Test
    public void ownNumberEqualToTheFriendsIsRefused() {
        toOwnNumber(1);
        // Typing the number the recommend test shows for contact 1 gets hint 38, keeps page 10 and
        // clears the typed number.
        type("5550101");
        press(SELECT, () -> ms("hintTextId"));
        assertEquals(10, ms("currentPage"));
        assertEquals(38, ms("hintTextId"));
        assertEquals("", Emulator.field("MenuScreen", "phoneNumber"));
    }

    @Test
    public void aNumberTheNetworkRejectsShowsTheFailure() {
        // Contact 4 has a number with a dash, which the stand-in network refuses.
        toOwnNumber(4);
        type("5559");
        press(SELECT, () -> ms("currentPage"));
        Emulator.waitFor("the send", () -> ms("requestStatus") != 1);
        assertEquals(3, Emulator.field("AppState", "status"));
        assertEquals(34, ms("titleTextId"));
    }

    /** From page 0 to the own-number page, through page 6, the game list and the phone book. */
    private static void toOwnNumber(int contact) {
        toPage(6);
        press(SELECT, () -> ms("currentPage"));
        press(SELECT, () -> ms("currentPage"));
        Emulator.waitFor("the phone book", () -> ms("requestStatus") != 1);
        // Once the phone book has loaded, each DOWN moves its selection by one, so contact 1 takes
        // a single press.
        for (int n = 0; n < contact; n++) {
            press(DOWN, () -> ms("selectedIndex"));
        }
        press(SELECT, () -> ms("currentPage"));
        assertEquals(10, ms("currentPage"));
    }

    private static void toPage(int page) {
        // Right cycles through the pages, so any page from 0 to 6 is reached.
        while (ms("currentPage") != page) {
            press(RIGHT, () -> ms("currentPage"));
        }
    }

    private static void type(String digits) {
        for (char c : digits.toCharArray()) {
            // Each char's code serves as the key code, and the wait is on the length of the typed
            // number.
            press(c, () -> ((String) Emulator.field("MenuScreen", "phoneNumber")).length());
        }
    }

    /** Presses keyCode and waits until what it changes has changed. */
    private static void press(int keyCode, IntSupplier changed) {
        // A key that leaves the value unchanged fails the test at the 20 s waitFor limit.
        int before = changed.getAsInt();
        Emulator.press(keyCode);
        Emulator.waitFor("key " + keyCode, () -> changed.getAsInt() != before);
    }

    private static int ms(String field) {
        return (Integer) Emulator.field("MenuScreen", field);
    }

    private static int screen() {
        return (Integer) Emulator.field("GameCanvas", "screenId");
    }

    private static int menuItem() {
        return (Integer) canvas("selectedItem");
    }

    private static Object canvas(String field) {
        return Emulator.canvas(field);
    }
}
