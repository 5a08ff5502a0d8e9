import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Builds a pack with a font entry and a sprite entry in the Sprite layout, loads them the way the
 * game does (loadDataTable, createFont, clearDataTable) and checks what they measure and draw.
 * The sheet is 8x4: module 0 is red 3x4 at (0,0), module 1 is 5x4 at (3,0) with a green left column
 * and blue elsewhere.
 */
public class SpriteTest {
    private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;
    private static Object font;
    private static Object sprite;
    private static ByteArrayOutputStream out;

    @BeforeClass
    public static void loadPack() throws Exception {
        byte[] fontEntry = entry(new int[0][], new int[0][]);
        // frame 0: module 0 at (0,0); module 1 mirrored at (3,-2). Animation 0: frame 0 for 2
        // ticks, then frame 0 for 1 tick.
        byte[] spriteEntry = entry(new int[][] {{0, 0, 0, 0, 1, 3, -2, 1}}, new int[][] {{0, 2, 0, 1}});
        out = new ByteArrayOutputStream();
        u16(3);
        u32(0);
        u32(fontEntry.length);
        u32(fontEntry.length + spriteEntry.length);
        out.write(fontEntry);
        out.write(spriteEntry);
        // The pack goes beside the game's classes, where the game's resource lookup finds it.
        File dir = new File(GameCanvas.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        FileOutputStream file = new FileOutputStream(new File(dir, "spritetest"));
        out.writeTo(file);
        file.close();

        Emulator.start();
        // Once the sound prompt shows the game has done its own loading and leaves the pack table alone.
        Emulator.waitFor("the sound prompt", () -> (Integer) Emulator.field("GameCanvas", "screenId") == 6
                && Emulator.field("GameCanvas", "bannerSprite") != null);
        Emulator.call(null, "loadDataTable", "/spritetest");
        font = Emulator.call(null, "createFont", 0, 0, "AB", false);
        sprite = Emulator.call(null, "createFont", 1, 0, null, false);
        Emulator.call(null, "clearDataTable");
    }

    private static byte[] entry(int[][] frames, int[][] anims) throws Exception {
        java.awt.image.BufferedImage sheet = new java.awt.image.BufferedImage(8, 4,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 4; y++) {
                sheet.setRGB(x, y, x < 3 ? RED : x == 3 ? GREEN : BLUE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(sheet, "png", png);
        out = new ByteArrayOutputStream();
        for (int v : new int[] {2, 0, 0, 3, 4, 3, 0, 5, 4}) {
            u16(v);
        }
        list(frames, 4);
        list(anims, 2);
        u32(png.size());
        png.writeTo(out);
        return out.toByteArray();
    }

    private static void list(int[][] items, int fields) {
        u16(items.length);
        for (int[] item : items) {
            u16(item.length / fields);
            for (int v : item) {
                u16(v);
            }
        }
    }

    private static void u16(int v) {
        out.write(v);
        out.write(v >> 8);
    }

    private static void u32(int v) {
        u16(v);
        u16(v >>> 16);
    }

    private static int[] draw(Object s, int frame, int flags, String text) {
        Image image = Image.createImage(30, 20);
        Graphics g = image.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 30, 20);
        if (text == null) {
            Emulator.call(s, "paintFrame", g, frame, 10, 10, flags, 0, 0);
        } else {
            Emulator.call(s, "drawString", g, text, 1, 1);
        }
        int[] rgb = new int[30 * 20];
        image.getRGB(rgb, 0, 30, 0, 0, 30, 20);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void fontFromPackMeasuresAndDrawsGlyphs() {
        // 'b' falls back to 'B' (5), '?' is in no case of the charset and advances by module 0 (3)
        assertEquals(5 + 3 + 3, Emulator.call(font, "stringWidth", "b?A"));
        int[] rgb = draw(font, 0, 0, "b?A");
        assertEquals(GREEN, rgb[1 * 30 + 1]);
        assertEquals(BLUE, rgb[4 * 30 + 5]);
        assertEquals(WHITE, rgb[1 * 30 + 7]);
        assertEquals(RED, rgb[1 * 30 + 9]);
        assertEquals(WHITE, rgb[1 * 30 + 12]);
    }

    @Test
    public void spriteFromPackDrawsFrameModulesWhereEntrySays() {
        int[] rgb = draw(sprite, 0, 0, null);
        assertEquals(RED, rgb[13 * 30 + 10]);
        assertEquals(WHITE, rgb[14 * 30 + 10]);
        // module 1 at (13,8), mirrored by its part flags: green column on the right
        assertEquals(BLUE, rgb[8 * 30 + 13]);
        assertEquals(GREEN, rgb[8 * 30 + 17]);
        assertEquals(WHITE, rgb[7 * 30 + 17]);
        // the whole frame mirrored about x 10: module 1 spans 2..6, flags cancel, green at 2
        rgb = draw(sprite, 0, 1, null);
        assertEquals(GREEN, rgb[8 * 30 + 2]);
        assertEquals(BLUE, rgb[8 * 30 + 6]);
        assertEquals(RED, rgb[10 * 30 + 7]);
        assertEquals(WHITE, rgb[10 * 30 + 10]);
    }

    @Test
    public void oneShotAnimationStopsOnItsLastStepAndLoopWraps() {
        Graphics g = Image.createImage(30, 20).getGraphics();
        Emulator.call(sprite, "playAnimation", 0, 10, 10);
        int[] steps = new int[4];
        for (int i = 0; i < 4; i++) {
            steps[i] = ((int[]) Emulator.member(sprite, "states"))[0];
            Emulator.call(sprite, "paint", g, 0, 0);
        }
        assertArrayEquals(new int[] {0, 0, 1, 1}, steps);
        assertEquals(false, Emulator.member(sprite, "isPlaying"));
        Emulator.call(sprite, "playAnimation", 0, 10, 10, true);
        for (int i = 0; i < 4; i++) {
            Emulator.call(sprite, "paint", g, 0, 0);
            steps[i] = ((int[]) Emulator.member(sprite, "states"))[0];
        }
        assertArrayEquals(new int[] {0, 1, 0, 0}, steps);
        assertEquals(true, Emulator.member(sprite, "isPlaying"));
    }

    @Test
    public void wrapTextBreaksAtSpacesAndCaret() {
        // widths: A 3, B 5, space 3; "AA BB" is 19 wide
        assertArrayEquals(new String[] {"AA", "BB", "AAB", "", "B A"},
                (String[]) Emulator.call(font, "wrapText", "AA BB AAB^^B A", 12));
    }
}
