import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's placeholder resources into src/main/resources (the jar root). Run from the
 * repository root: java -Djava.awt.headless=true res/MakeResources.java
 *
 * Sources: res/*.txt hold the string tables, one string per line (line n is string n-1, an empty
 * line is an empty string, '^' is the game's forced line break); the quiz table, the art, the
 * images and the sounds are made here. /dataIGP is written by res/MakeIgp.java.
 *
 * Formats (little-endian), as GameCanvas reads them:
 * pack: u16 count (= entries + 1), count x u32 offsets (offset[0] = 0, offset[i+1] - offset[i] =
 * size of entry i, size 0 = no entry), then the entries back to back.
 * entry (Sprite.load): u16 M, M x {u16 x, y, w, h} modules; u16 F, F x {u16 P, P x {u16 module,
 * s16 dx, s16 dy, u16 flags}} frames; u16 A, A x {u16 L, L x {u16 frame, u16 ticks}} animations;
 * u32 length and the PNG sheet the modules are cut from. For a font, module i is charset[i].
 * string table: u16 count, then per string u16 length and its Latin-1 bytes.
 * The loaders fill their buffers with one read each, so the files are stored as they are.
 */
public class MakeResources {
    static final Path RES = Path.of("res");
    static final Path OUT = Path.of("src/main/resources");

    // Charsets exactly as GameCanvas passes them to createFont.
    static final String FONT = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789\u00a9@_*#-[]();"
            + "\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1\"abcdefghijklmnopqrstuvwxyz";
    static final String KEYBOARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789\u00a9@_*#-[]()"
            + "\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1%\"";
    static final String TITLE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:";
    static final String DIGITS = "$0123456789.c,";

    // Text is drawn on black screens and dark placeholder art; dialogs are white panels.
    static final Color WHITE = Color.WHITE;
    static final Color BLACK = Color.BLACK;
    static final Color INK = new Color(0x10205a);
    static final Color GOLD = new Color(0xffd040);
    // Placeholder colours: opaque dark ones for full-screen backgrounds, see-through ones on top.
    static final Color BG1 = new Color(0x20284a);
    static final Color BG2 = new Color(0x283a28);
    static final Color BG3 = new Color(0x40203a);
    static final Color A_BLUE = new Color(0x3060c0 | 0xa0 << 24, true);
    static final Color A_ORANGE = new Color(0xc07020 | 0xa0 << 24, true);
    static final Color A_GREEN = new Color(0x20a060 | 0xa0 << 24, true);
    static final Color A_GREY = new Color(0x808080 | 0xa0 << 24, true);
    static final Color A_RED = new Color(0xc03040 | 0xa0 << 24, true);
    static final Color CLEAR = new Color(0, true);

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        strings();
        packs();
        images();
        sounds();
    }

    // ---- string tables ----

    static void strings() throws IOException {
        for (String name : new String[] {"strings_0", "aboutmaster_0", "aboutport_0", "introminigame_0"}) {
            table(name, Files.readAllLines(RES.resolve(name + ".txt"), StandardCharsets.UTF_8));
        }
        // Eight blocks of 150: 25 questions, then 5 entries per question (choices A-C, a spare,
        // the number of the right choice); then the quiz title and the 20 board cell names.
        List<String> quiz = new ArrayList<>();
        for (int block = 0; block < 8; block++) {
            for (int q = 0; q < 25; q++) {
                quiz.add("Question " + (block * 25 + q + 1) + "?");
            }
            for (int q = 0; q < 25; q++) {
                quiz.add("Answer A");
                quiz.add("Answer B");
                quiz.add("Answer C");
                quiz.add("");
                quiz.add(String.valueOf(1 + (block * 25 + q) % 3));
            }
        }
        quiz.add("Quiz");
        for (int cell = 1; cell <= 20; cell++) {
            quiz.add("Quiz " + cell);
        }
        table("minigame_0", quiz);
    }

    static void table(String name, List<String> lines) throws IOException {
        Bytes b = new Bytes();
        b.u16(lines.size());
        for (String s : lines) {
            byte[] text = s.getBytes(StandardCharsets.ISO_8859_1);
            b.u16(text.length);
            b.out.write(text, 0, text.length);
        }
        write(name + ".str", b.out.toByteArray());
    }

    // ---- packs ----

    static void packs() throws IOException {
        pack("gl", new Sheet().box(0, 160, 80, -80, -40, A_BLUE, "LOGO"));

        // /f: 0 the text font (line height 15; frame 1: menu bracket, page arrow, two icons, scroll
        // arrow), 1 and 2 the amount digits, 3 the dialog font (line height 17), dark for the
        // white dialog panels.
        Sheet font = font(FONT, 14, WHITE, BLACK);
        int bracket = font.module(6, 14, A_GREY, null);
        int arrow = font.module(8, 12, A_GREY, null);
        int icon2 = font.module(8, 14, A_GREY, null);
        int icon3 = font.module(8, 14, A_GREY, null);
        int scroll = font.module(9, 6, A_GREY, null);
        font.frame(1, bracket, 0, 0, arrow, 0, 1, icon2, 0, 0, icon3, 0, 0, scroll, 0, 0);
        pack("f", font, font(DIGITS, 20, GOLD, BLACK), font(DIGITS, 15, GOLD, BLACK), font(FONT, 16, INK, WHITE));

        // /pt: 0 the small font (line height 11; frame 1: the quiz scroll arrows), 1 backdrop and
        // header, 2 the case labels, 3-5 card animations, 6 the header lights.
        Sheet keyboard = font(KEYBOARD, 11, WHITE, BLACK);
        keyboard.frame(1, keyboard.module(16, 8, A_GREY, null), 0, 0, keyboard.module(16, 8, A_GREY, null), 0, 0);
        Sheet header = new Sheet()
                .box(0, 240, 300, -120, 0, BG1, "BACKDROP")
                .box(1, 40, 20, -20, 0, A_GREY, null)
                .box(2, 40, 20, -20, 0, A_GREY, null)
                .box(3, 113, 29, -57, 2, A_BLUE, null)
                .box(4, 240, 47, -120, 0, A_BLUE, "HEADER")
                .box(5, 200, 28, -100, 0, A_BLUE, null);
        Sheet cases = new Sheet()
                .box(0, 107, 15, 0, 0, A_ORANGE, null)
                .box(1, 107, 15, 0, 0, A_BLUE, null)
                .box(2, 107, 15, 0, 0, A_GREEN, null);
        Sheet card = new Sheet().box(0, 40, 30, 0, 0, A_ORANGE, null).box(1, 40, 30, 0, 0, A_GREEN, null)
                .anim(0, 4, 1, 4);
        // Strokes drawn across a case label from 7 px inside it.
        Sheet cardFront = growing(10, 93, 3, GOLD, false);
        Sheet cardBack = growing(4, 93, 3, new Color(0xc03040), false);
        Sheet dots = new Sheet()
                .box(0, 10, 10, -5, -5, new Color(0xffe040), null)
                .box(1, 10, 10, -5, -5, new Color(0xffe040), null)
                .box(2, 10, 10, -5, -5, new Color(0xffe040), null)
                .box(3, 10, 10, -5, -5, new Color(0x605020), null);
        pack("pt", keyboard, header, cases, card, cardFront, cardBack, dots);

        pack("igms", font(TITLE, 22, GOLD, BLACK));

        // Main menu: the blinking mark right of the item and the item drawn as a picture.
        Sheet more = new Sheet();
        more.frame(0, more.module(24, 14, A_RED, "NEW"), 98, 1, more.module(100, 14, A_BLUE, "MORE GAMES"), -63, 0);
        pack("igp", more);

        pack("ab", new Sheet().box(0, 240, 300, -120, -150, BG2, "BOARD"));
        pack("sb", new Sheet().box(0, 240, 300, -120, -150, BG1, "BACKGROUND"));

        // Quiz board: 4 rows of 5 cells 32 px apart from (41, 78), a bar over a locked row, the
        // cursor (frames 6-9), the cell numbers (10-29) and the answer pointer (32-36).
        Sheet board = new Sheet()
                .box(0, 154, 30, -77, 0, A_GREY, "LOCKED")
                .box(1, 30, 30, 0, 0, CLEAR, null)
                .box(2, 28, 28, 1, 1, A_GREEN, null);
        for (int i = 0; i < 4; i++) {
            board.box(6 + i, 34 + (i & 1) * 2, 34 + (i & 1) * 2, -2 - (i & 1), -2 - (i & 1), CLEAR, null);
        }
        for (int cell = 1; cell <= 20; cell++) {
            board.box(9 + cell, 30, 30, 0, 0, CLEAR, String.valueOf(cell));
        }
        board.box(32, 234, 34, 0, 0, CLEAR, null);
        for (int i = 0; i < 4; i++) {
            board.box(33 + i, 10 + i, 10 + i, 2, 12 - i / 2, new Color(0xffe040), null);
        }
        pack("ep", board);

        // Host at (120, 197): the host above a desk in the strip y 178-215, alone (26, walking in
        // at y 190) or with a mark on the desk (20, drawn over 0); 15 two blink parts, 19 and 28
        // three mouth parts.
        Sheet host = new Sheet();
        int desk = host.module(200, 38, A_GREY, "DESK");
        for (int f : new int[] {0, 2, 16, 17, 18, 21, 22, 30, 31}) {
            host.frame(f, host.module(60, 100, A_BLUE, "HOST " + f), -30, -121, desk, -100, -19);
        }
        host.box(20, 40, 16, -20, -17, A_RED, null);
        host.box(26, 60, 100, -30, -112, A_BLUE, "HOST 26");
        host.frame(15, host.module(12, 12, A_GREEN, null), 70, -40, host.module(12, 12, A_RED, null), 70, -40);
        int m0 = host.module(12, 6, A_RED, null);
        int m1 = host.module(12, 4, A_RED, null);
        int m2 = host.module(12, 2, A_RED, null);
        host.frame(19, m0, -6, -95, m1, -6, -94, m2, -6, -93);
        host.frame(28, m0, 199, 30, m1, 199, 31, m2, 199, 32);
        host.anim(2, 2, 30, 2, 31, 2, 30, 2, 2, 2);
        pack("w", host, null, new Sheet().box(0, 240, 300, -120, -150, BG3, "STAGE"));

        // 26 cases 41 px apart (frames 2-27) and the same cases enlarged (28-53); frames 0 and 1
        // give the two sizes, 54-55 the blinking outline of animation 0.
        Sheet cells = new Sheet().box(0, 38, 34, 0, 0, CLEAR, null).box(1, 46, 42, 0, 0, CLEAR, null);
        for (int i = 1; i <= 26; i++) {
            cells.box(1 + i, 38, 34, 0, 0, A_ORANGE, String.valueOf(i));
        }
        for (int i = 1; i <= 26; i++) {
            cells.box(27 + i, 46, 42, 0, 0, A_ORANGE, String.valueOf(i));
        }
        cells.box(54, 42, 38, -2, -2, CLEAR, null).box(55, 44, 40, -3, -3, CLEAR, null).anim(54, 4, 55, 4);
        // Keys 37 px apart from (2, 50): frames 0-25, then the looping highlight 26-27.
        Sheet keys = new Sheet();
        for (int i = 1; i <= 26; i++) {
            keys.box(i - 1, 35, 35, 0, 0, A_ORANGE, String.valueOf(i));
        }
        keys.box(26, 37, 37, -1, -1, CLEAR, null).box(27, 35, 35, 0, 0, CLEAR, null).anim(26, 3, 27, 3);
        pack("b", cells, new Sheet().box(0, 16, 10, -8, 0, new Color(0xffe040), null),
                new Sheet().box(0, 240, 300, 0, 0, BG3, "KEYS"), keys);

        // Opening case in the 160x150 box centred at (120, 150): frames 0-12 grow, 96-121 are
        // the case numbers shown at step 7.
        Sheet opening = new Sheet();
        for (int i = 0; i <= 12; i++) {
            opening.box(i, 60 + i * 8, 50 + i * 7, -30 - i * 4, -25 - i * 7 / 2, A_ORANGE, String.valueOf(i));
        }
        for (int i = 1; i <= 26; i++) {
            opening.box(95 + i, 30, 20, -15, -10, A_BLUE, String.valueOf(i));
        }
        pack("cb", opening);

        // Dialog panel tiles (edge, side, corner), the buttons under it, a full background.
        Sheet panel = new Sheet();
        panel.frame(0, panel.module(8, 6, new Color(0x7090d0), null), 0, 0, panel.module(6, 8, new Color(0x7090d0), null), 0, 0,
                panel.module(6, 6, new Color(0x4060a0), null), 0, 0);
        Sheet buttons = new Sheet();
        buttons.frame(0, buttons.module(52, 12, A_BLUE, null), 0, 0, buttons.module(140, 12, A_BLUE, null), 0, 0);
        pack("d", panel, buttons, new Sheet().box(0, 240, 300, -120, -150, BG3, "NAME"));

        Sheet lock = new Sheet();
        for (int i = 0; i < 3; i++) {
            lock.box(i, 30, 30, -15, -15, i == 2 ? A_GREEN : A_GREY, "LOCK");
        }
        pack("s", lock.anim(0, 6, 1, 6, 2, 6));

        // Quiz frames: 0 round the question box at (8, 14), 8-12 the answer rows 230x30 at (5, y),
        // 13-14 the lights over the left (18-101) and right (139-222) buttons.
        pack("qu", new Sheet()
                .box(0, 232, 96, -4, -4, A_BLUE, null)
                .box(8, 230, 30, 0, 0, A_GREEN, null)
                .box(9, 230, 30, 0, 0, A_RED, null)
                .box(10, 230, 30, 0, 0, CLEAR, null)
                .box(11, 228, 28, 1, 1, CLEAR, null)
                .box(12, 230, 30, 0, 0, CLEAR, null)
                .box(13, 83, 37, -83, 0, new Color(0xffe040 | 0x60 << 24, true), null)
                .box(14, 83, 37, 0, 0, new Color(0xffe040 | 0x60 << 24, true), null));

        // 0: the digit panel at (0, 236), buttons at y 178 (1, 2 from x 5; 6, 7 from 139; 8-11 the
        // narrower pairs), the soft key backs under the labels (3 left, 4 right), a bar (5).
        Sheet bar = new Sheet()
                .box(0, 226, 32, 7, 1, CLEAR, null)
                .box(1, 96, 37, 0, 0, A_GREEN, "DEAL")
                .box(2, 96, 37, 0, 0, A_BLUE, "NO DEAL")
                .box(3, 76, 18, 0, -18, A_GREY, null)
                .box(4, 76, 18, -76, -18, A_GREY, null)
                .box(5, 240, 4, 0, 0, A_BLUE, null)
                .box(6, 83, 37, 0, 0, A_RED, "DEAL")
                .box(7, 83, 37, 0, 0, A_BLUE, "NO DEAL")
                .box(8, 83, 37, 0, 0, A_GREEN, "PLAY")
                .box(9, 83, 37, 0, 0, A_BLUE, "NO")
                .box(10, 83, 37, 0, 0, A_RED, "PLAY")
                .box(11, 83, 37, 0, 0, A_BLUE, "NO");
        Sheet pointer = new Sheet().box(0, 12, 12, -6, -6, new Color(0xffe040), null).box(1, 10, 10, -5, -5, new Color(0xffe040), null)
                .anim(0, 4, 1, 4);
        Sheet stamp = growing(4, 120, 30, A_RED, true);
        Sheet banner = new Sheet().box(0, 120, 24, -60, -12, A_RED, null).box(1, 124, 26, -62, -13, A_RED, null).anim(0, 5, 1, 5);
        pack("bo", bar, pointer, stamp, banner);

        pack("sf", new Sheet()
                .box(0, 240, 40, -120, -20, A_BLUE, "BANNER")
                .box(1, 80, 40, -40, -20, A_ORANGE, null)
                .box(2, 120, 60, -60, -30, A_ORANGE, null)
                .box(3, 160, 80, -80, -40, A_ORANGE, null)
                .anim(1, 4, 2, 4, 3, 4));
    }

    /**
     * A one-shot animation of steps frames growing to w x h: centred on the anchor, or to the right
     * of it as a bar.
     */
    static Sheet growing(int steps, int w, int h, Color c, boolean centred) {
        Sheet s = new Sheet();
        int[] anim = new int[steps * 2];
        for (int i = 0; i < steps; i++) {
            int fw = w * (i + 1) / steps;
            int fh = centred ? h * (i + 1) / steps : h;
            s.box(i, fw, fh, centred ? -fw / 2 : 0, -fh / 2, c, null);
            anim[i * 2] = i;
            anim[i * 2 + 1] = 2;
        }
        return s.anim(anim);
    }

    static void pack(String name, Sheet... entries) throws IOException {
        Bytes b = new Bytes();
        byte[][] data = new byte[entries.length][];
        for (int i = 0; i < entries.length; i++) {
            data[i] = entries[i] == null ? new byte[0] : entries[i].bytes();
        }
        b.u16(entries.length + 1);
        int offset = 0;
        b.u32(0);
        for (byte[] d : data) {
            b.u32(offset += d.length);
        }
        for (byte[] d : data) {
            b.out.write(d, 0, d.length);
        }
        write(name, b.out.toByteArray());
    }

    // ---- sheets ----

    interface Painter {
        void paint(Graphics2D g, int x, int y, int w, int h);
    }

    static final class Sheet {
        final List<int[]> modules = new ArrayList<>();
        final List<Painter> painters = new ArrayList<>();
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();

        int module(int w, int h, Painter p) {
            modules.add(new int[] {0, 0, w, h});
            painters.add(p);
            return modules.size() - 1;
        }

        int module(int w, int h, Color c, String label) {
            // Full-screen boxes get the label in the corner: the game draws its text in the middle.
            return module(w, h, (g, x, y, mw, mh) -> MakeResources.box(g, x, y, mw, mh, c, label, w >= 200 && h >= 200));
        }

        /** Sets frame index to the parts (module, dx, dy) with flags 0; missing frames are empty. */
        Sheet frame(int index, int... parts) {
            int[] p = new int[parts.length / 3 * 4];
            for (int i = 0; i < parts.length / 3; i++) {
                System.arraycopy(parts, i * 3, p, i * 4, 3);
            }
            while (frames.size() <= index) {
                frames.add(new int[0]);
            }
            frames.set(index, p);
            return this;
        }

        /** Frame index as one box of its own. */
        Sheet box(int index, int w, int h, int dx, int dy, Color c, String label) {
            return frame(index, module(w, h, c, label), dx, dy);
        }

        /** An animation of (frame, ticks) pairs. */
        Sheet anim(int... steps) {
            anims.add(steps);
            return this;
        }

        byte[] bytes() throws IOException {
            // Modules are laid out in rows on one sheet.
            int width = 256;
            for (int[] m : modules) {
                width = Math.max(width, m[2]);
            }
            int x = 0, y = 0, rowH = 0;
            for (int[] m : modules) {
                if (x + m[2] > width) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                m[0] = x;
                m[1] = y;
                x += m[2];
                rowH = Math.max(rowH, m[3]);
            }
            BufferedImage sheet = new BufferedImage(width, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            for (int i = 0; i < modules.size(); i++) {
                int[] m = modules.get(i);
                g.setClip(m[0], m[1], m[2], m[3]);
                painters.get(i).paint(g, m[0], m[1], m[2], m[3]);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(sheet, "png", png);

            Bytes b = new Bytes();
            b.u16(modules.size());
            for (int[] m : modules) {
                for (int v : m) {
                    b.u16(v);
                }
            }
            b.u16(frames.size());
            for (int[] f : frames) {
                b.u16(f.length / 4);
                for (int v : f) {
                    b.u16(v);
                }
            }
            b.u16(anims.size());
            for (int[] a : anims) {
                b.u16(a.length / 2);
                for (int v : a) {
                    b.u16(v);
                }
            }
            b.u32(png.size());
            png.writeTo(b.out);
            return b.out.toByteArray();
        }
    }

    /** A plain box: fill, a light outline and an optional label, centred or in the top left corner. */
    static void box(Graphics2D g, int x, int y, int w, int h, Color fill, String label, boolean corner) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(new Color(0xe0e0e0));
        g.setStroke(new BasicStroke(1));
        g.drawRect(x, y, w - 1, h - 1);
        if (label != null) {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 10));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(WHITE);
            if (corner) {
                g.drawString(label, x + 3, y + 2 + fm.getAscent());
            } else {
                g.drawString(label, x + (w - fm.stringWidth(label)) / 2, y + (h - fm.getHeight()) / 2 + fm.getAscent());
            }
        }
    }

    /**
     * A font sheet: glyph i of charset is module i, cell pixels high including a one-pixel outline,
     * from the largest SansSerif bold size whose glyphs fit the cell.
     */
    static Sheet font(String charset, int cell, Color fg, Color outline) {
        FontRenderContext frc = new FontRenderContext(null, true, true);
        Font font = null;
        int top = 0;
        for (int size = 6; size < 40; size++) {
            Font f = new Font(Font.SANS_SERIF, Font.BOLD, size);
            Rectangle2D r = f.createGlyphVector(frc, charset).getVisualBounds();
            if (Math.ceil(r.getMaxY()) - Math.floor(r.getMinY()) + 2 > cell) {
                break;
            }
            font = f;
            top = (int) -Math.floor(r.getMinY());
        }
        Font use = font;
        int ascent = top;
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
        Sheet s = new Sheet();
        for (char c : charset.toCharArray()) {
            String glyph = String.valueOf(c);
            s.module(fm.charWidth(c) + 1, cell, (g, x, y, w, h) -> {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(use);
                g.setColor(outline);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        g.drawString(glyph, x + 1 + dx, y + 1 + ascent + dy);
                    }
                }
                g.setColor(fg);
                g.drawString(glyph, x + 1, y + 1 + ascent);
            });
        }
        return s.frame(0);
    }

    // ---- images and sounds ----

    static void images() throws IOException {
        image("logo.png", 240, 300, BG1, "TITLE");
        image("logo7.png", 160, 100, BG2, "LOGO");
        image("endemol.png", 160, 100, BG3, "LOGO");
    }

    static void image(String name, int w, int h, Color c, String label) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        box(g, 0, 0, w, h, c, label, false);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        write(name, png.toByteArray());
    }

    /** /0 to /16; the ids GameCanvas plays as audio/amr (bonusFlags 1) get AMR, the rest MIDI. */
    static void sounds() throws IOException {
        int[] amr = {9, 11, 12, 13, 14, 15, 16};
        for (int id = 0; id <= 16; id++) {
            boolean isAmr = false;
            for (int a : amr) {
                isAmr |= a == id;
            }
            write(String.valueOf(id), isAmr ? amr() : midi(60 + id));
        }
    }

    /** A format 0 MIDI file with two short notes. */
    static byte[] midi(int note) {
        byte[] track = {
            0x00, (byte) 0x90, (byte) note, 0x60, 0x30, (byte) 0x80, (byte) note, 0x00,
            0x00, (byte) 0x90, (byte) (note + 4), 0x60, 0x30, (byte) 0x80, (byte) (note + 4), 0x00,
            0x00, (byte) 0xff, 0x2f, 0x00};
        Bytes b = new Bytes();
        b.out.writeBytes("MThd".getBytes(StandardCharsets.US_ASCII));
        b.be32(6);
        b.be16(0);
        b.be16(1);
        b.be16(96);
        b.out.writeBytes("MTrk".getBytes(StandardCharsets.US_ASCII));
        b.be32(track.length);
        b.out.writeBytes(track);
        return b.out.toByteArray();
    }

    /** AMR-NB: the magic line and ten NO_DATA frames (header byte only), i.e. 0.2 s of silence. */
    static byte[] amr() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 10; i++) {
            out.write(0x7c);
        }
        return out.toByteArray();
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        void u16(int v) {
            out.write(v);
            out.write(v >> 8);
        }

        void u32(int v) {
            u16(v);
            u16(v >>> 16);
        }

        void be16(int v) {
            out.write(v >> 8);
            out.write(v);
        }

        void be32(int v) {
            be16(v >>> 16);
            be16(v);
        }
    }
}
