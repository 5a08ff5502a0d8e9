/*
 * Starts the game once in the emulator and checks that the resources it ships load through the
 * game's own loaders and hold what its code reaches for. Each SPRITES row is loaded into the
 * loaders' shared data table, turned into a sprite with createFont, and then the table is cleared
 * before the sprite is measured, painted or animated. String tables are checked for length, and
 * the quiz table's answers are checked to parse. Images are checked to load through the game's
 * screen object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resources in src/main/resources (made by res/MakeResources.java), read by the game's own
 * loaders, hold at least the entries, frames, parts, animation steps and strings its code indexes.
 */
public class ResourcesTest {
    static final String FONT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789\u00a9@_*#-[]();"
            + "\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1\"abcdefghijklmnopqrstuvwxyz";
    static final String KEYBOARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789\u00a9@_*#-[]()"
            + "\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1%\"";
    static final String TITLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:";
    /**
     * Each charset is passed to createFont for the rows that use it; DIGITS rows have -1 as the
     * part, so no part is painted for them.
     */
    static final String DIGITS = "$0123456789.c,";

    /** pack, its count, entry, charset, highest frame, a frame drawn by parts and its last part, animation steps. */
    static final Object[][] SPRITES = {
        {"/gl", 2, 0, null, 0, 0, 0, 0},
        {"/f", 5, 0, FONT, 1, 1, 4, 0},
        {"/f", 5, 1, DIGITS, 0, 0, -1, 0},
        {"/f", 5, 2, DIGITS, 0, 0, -1, 0},
        {"/f", 5, 3, FONT, 0, 0, -1, 0},
        {"/pt", 8, 0, KEYBOARD, 1, 1, 1, 0},
        {"/pt", 8, 1, null, 5, 0, 0, 0},
        {"/pt", 8, 2, null, 2, 0, 0, 0},
        {"/pt", 8, 3, null, 0, 0, 0, 1},
        {"/pt", 8, 4, null, 0, 0, 0, 9},
        {"/pt", 8, 5, null, 0, 0, 0, 1},
        {"/pt", 8, 6, null, 3, 0, 0, 0},
        {"/igms", 2, 0, TITLE, 0, 0, -1, 0},
        {"/igp", 2, 0, null, 0, 0, 1, 0},
        {"/ab", 2, 0, null, 0, 0, 0, 0},
        {"/sb", 2, 0, null, 0, 0, 0, 0},
        {"/ep", 2, 0, null, 36, 0, 0, 0},
        {"/w", 4, 0, null, 31, 19, 2, 1},
        {"/w", 4, 2, null, 0, 0, 0, 0},
        {"/b", 5, 0, null, 53, 0, 0, 1},
        {"/b", 5, 1, null, 0, 0, 0, 0},
        {"/b", 5, 2, null, 0, 0, 0, 0},
        {"/b", 5, 3, null, 25, 0, 0, 1},
        {"/cb", 2, 0, null, 121, 0, 0, 0},
        {"/d", 4, 0, null, 0, 0, 2, 0},
        {"/d", 4, 1, null, 0, 0, 1, 0},
        {"/d", 4, 2, null, 0, 0, 0, 0},
        {"/s", 2, 0, null, 0, 0, 0, 1},
        {"/qu", 2, 0, null, 14, 0, 0, 0},
        {"/bo", 5, 0, null, 11, 0, 0, 0},
        {"/bo", 5, 1, null, 0, 0, 0, 1},
        {"/bo", 5, 2, null, 0, 0, 0, 1},
        {"/bo", 5, 3, null, 0, 0, 0, 1},
        {"/sf", 2, 0, null, 0, 0, 0, 1},
    };

    /**
     * Runs once before all three tests, so they share one running game and its loaders.
     */
    @BeforeClass
    public static void started() {
        Emulator.start();
        // Once the sound prompt shows its soft keys the game has done its own loading and leaves
        // the loaders' shared table alone.
        Emulator.waitFor("the sound prompt", () -> (Integer) Emulator.field("GameCanvas", "screenId") == 6
                && Emulator.field("GameCanvas", "bannerSprite") != null);
    }

    @Test
    public void everySpriteLoadsWithTheFramesItsCallersDraw() {
        // An offscreen 240x320 image takes the painting, so nothing is drawn on the emulator's
        // display.
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (Object[] row : SPRITES) {
            String what = row[0] + " entry " + row[2];
            Emulator.call(null, "loadDataTable", row[0]);
            // The pack's entry count must match the row, e.g. "/pt" holds 8 entries.
            assertEquals(what, row[1], Emulator.field("GameCanvas", "dataCount"));
            Object sprite = Emulator.call(null, "createFont", row[2], 0, row[3], false);
            // The table is cleared before the sprite is used, so every later call on the sprite
            // must work without the pack still loaded.
            Emulator.call(null, "clearDataTable");
            assertNotNull(what, sprite);
            if (row[3] != null) {
                assertTrue(what, (Integer) Emulator.call(sprite, "stringWidth", row[3]) > 0);
            }
            // Asks for the width of the highest frame the game uses; a failing call fails the
            // test.
            Emulator.call(sprite, "frameWidth", row[4]);
            // A part of -1 skips painting a module for that row.
            if ((Integer) row[6] >= 0) {
                Emulator.call(sprite, "paintModule", g, row[5], row[6], 0, 0, 0, 0, 0);
            }
            if ((Integer) row[7] > 0) {
                Emulator.call(sprite, "playAnimation", 0, 0, 0);
                int steps = 0;
                // The 1000-tick cap stops a looping animation from running forever. steps is the
                // highest states[0] plus one, so "/pt" entry 4 must reach step index 8 to pass
                // with 9.
                for (int tick = 0; tick < 1000 && Emulator.member(sprite, "isPlaying").equals(true); tick++) {
                    Emulator.call(sprite, "paint", g, 0, 0);
                    steps = Math.max(steps, ((int[]) Emulator.member(sprite, "states"))[0] + 1);
                }
                assertTrue(what + " has " + steps + " steps", steps >= (Integer) row[7]);
            }
        }
    }

    @Test
    public void stringTablesHoldEveryIndexReadAndTheQuizAnswersParse() {
        assertTrue(((String[]) Emulator.call(null, "loadStringTable", "/strings_0.str")).length >= 240);
        assertTrue(((String[]) Emulator.call(null, "loadStringTable", "/aboutmaster_0.str")).length >= 36);
        assertTrue(((String[]) Emulator.call(null, "loadStringTable", "/aboutport_0.str")).length >= 33);
        assertTrue(((String[]) Emulator.call(null, "loadStringTable", "/introminigame_0.str")).length >= 1);
        String[] quiz = (String[]) Emulator.call(null, "loadStringTable", "/minigame_0.str");
        assertTrue(quiz.length >= 1221);
        for (int q = 0; q < 200; q++) {
            // The quiz is read in groups of 25 questions of 150 strings each, with the answer at
            // 25 + 5*i + 4 in its group. For question 26 that is 150 + 25 + 5 + 4 = 184. The last
            // question, 199, reads index 1199, which lies within the 1221 required.
            int answer = Integer.parseInt(quiz[q / 25 * 150 + 25 + q % 25 * 5 + 4].trim());
            assertTrue("question " + q, answer >= 1 && answer <= 3);
        }
    }

    @Test
    public void imagesLoad() {
        // loadImage is called on the game's screen object, the same canvas the game shows.
        Object canvas = Emulator.field("GloftDOND", "screen");
        for (String name : new String[] {"/logo.png", "/logo7.png", "/endemol.png"}) {
            assertNotNull(name, Emulator.call(canvas, "loadImage", name));
        }
    }
}
