/*
 * Starts the game in the emulator and follows it from launch to the main menu. It checks that the
 * canvas is shown and repainted, that screens 0 to 6 come in that order, and that the splash (7)
 * waits for a key. After key 53 the main menu (8) must draw at least seven bands of light text
 * rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest {
    static int screen() {
        return (Integer) Emulator.field("GameCanvas", "screenId");
    }

    @Test
    public void startShowsTheCanvasAndItsThreadPaintsFrames() {
        Emulator.start();
        Object canvas = Emulator.field("GloftDOND", "screen");
        Emulator.waitFor("the canvas on screen", () -> Emulator.current() == canvas);
        // The frame count is read first, so the wait needs more than five new frames.
        int painted = Emulator.frames;
        Emulator.waitFor("frames painted", () -> Emulator.frames > painted + 5);
        assertSame(canvas, Emulator.current());
    }

    @Test
    public void startUpRunsEachScreenInTurnToTheMainMenu() throws Exception {
        Emulator.start();
        List<Integer> seen = new ArrayList<>(Arrays.asList(screen()));
        long end = System.currentTimeMillis() + 40000;
        // Polls every 5 ms for up to 40 s, recording each change of screen. A screen shown for
        // less than one poll would be missed.
        while (screen() != 6 && System.currentTimeMillis() < end) {
            if (screen() != seen.get(seen.size() - 1)) {
                seen.add(screen());
            }
            Thread.sleep(5);
        }
        seen.add(screen());
        assertEquals(Arrays.asList(0, 1, 4, 3, 2, 5, 6), seen);
        Emulator.pressUntil(-20, "the splash", () -> screen() == 7);
        Thread.sleep(1500);
        assertEquals("the splash waits for a key", 7, screen());
        Emulator.press(53);
        Emulator.waitFor("the main menu", () -> screen() == 8);
        Emulator.waitFor("the menu items drawn", () -> lightRows(Emulator.screen()) >= 7);
    }

    /** Bands of rows in the menu area holding light (text) pixels: one per drawn menu item. */
    static int lightRows(BufferedImage image) {
        int bands = 0;
        boolean inBand = false;
        for (int y = 40; y < 270; y++) {
            boolean light = false;
            for (int x = 40; x < 200 && !light; x++) {
                // A pixel is light when blue and green are both above 200; red is not checked.
                light = (image.getRGB(x, y) & 0xff) > 200 && (image.getRGB(x, y) >> 8 & 0xff) > 200;
            }
            // Only the first light row of a band is counted, so a line of text several pixels tall
            // counts once.
            if (light && !inBand) {
                bands++;
            }
            inBand = light;
        }
        return bands;
    }
}
