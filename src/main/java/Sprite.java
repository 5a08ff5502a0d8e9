import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprites, animations and bitmap fonts cut from one PNG sheet. Entry layout (little-endian):
 * u16 M, M x {u16 x, y, w, h} modules; u16 F, F x {u16 P, P x {u16 module, s16 dx, s16 dy,
 * u16 flags}} frames; u16 A, A x {u16 L, L x {u16 frame, u16 ticks}} animations; u32 pngLen and
 * the PNG (length 0: no sheet, nothing is drawn). Flags bit 0 mirrors horizontally, bit 1
 * vertically. For a font, glyph i is module i and stands for charset.charAt(i).
 */
public class Sprite {
    // drawRegion transforms for flags 0-3: none, mirror, mirror+rot180 (vertical flip), rot180
    private static final int[] TRANSFORMS = {0, 2, 1, 3};

    /** [0] step of the current animation, [1] ticks that step has been shown. */
    public int[] states = new int[2];
    /** False once a one-shot animation has shown its last step. */
    public boolean isPlaying;
    /** Palette variant asked for by callers; an entry holds a single sheet, so it changes nothing. */
    public int drawMode;
    public boolean visible;
    public boolean enabled;
    public boolean loadVariant;

    private final String charset;
    private Image image;
    private int[] modules;
    private int[][] frames;
    private int[][] anims;
    private int anim;
    private int posX;
    private int posY;
    private boolean loop;

    public Sprite(String charset) {
        this.charset = charset;
    }

    public void load(byte[] d, int mode) {
        int p = 2;
        modules = new int[u16(d, 0) * 4];
        for (int i = 0; i < modules.length; i++, p += 2) {
            modules[i] = u16(d, p);
        }
        frames = new int[u16(d, p)][];
        p += 2;
        for (int f = 0; f < frames.length; f++) {
            int[] parts = frames[f] = new int[u16(d, p) * 4];
            p += 2;
            for (int i = 0; i < parts.length; i++, p += 2) {
                // dx and dy are signed
                parts[i] = (i & 3) == 1 || (i & 3) == 2 ? (short) u16(d, p) : u16(d, p);
            }
        }
        anims = new int[u16(d, p)][];
        p += 2;
        for (int a = 0; a < anims.length; a++) {
            int[] steps = anims[a] = new int[u16(d, p) * 2];
            p += 2;
            for (int i = 0; i < steps.length; i++, p += 2) {
                steps[i] = u16(d, p);
            }
        }
        int len = u16(d, p) | u16(d, p + 2) << 16;
        if (len > 0) {
            image = Image.createImage(d, p + 4, len);
        }
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8;
    }

    /** Module size; modules 0-2 of a panel sheet are its edge and corner tiles. */
    public int tileWidth(int module) {
        return modules[module * 4 + 2];
    }

    public int tileHeight(int module) {
        return modules[module * 4 + 3];
    }

    /** Width of the box around all parts of a frame. */
    public int frameWidth(int frame) {
        return extent(frame, 1, 2);
    }

    public int frameHeight(int frame) {
        return extent(frame, 2, 3);
    }

    private int extent(int frame, int offset, int size) {
        int[] parts = frames[frame];
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < parts.length; i += 4) {
            min = Math.min(min, parts[i + offset]);
            max = Math.max(max, parts[i + offset] + modules[parts[i] * 4 + size]);
        }
        return parts.length == 0 ? 0 : max - min;
    }

    /** Draws every part of a frame at (x, y); flags mirror the whole frame about that point. */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int unused1, int unused2) {
        for (int i = 0; i < frames[frame].length / 4; i++) {
            paintModule(g, frame, i, x, y, flags, 0, 0);
        }
    }

    /** Draws one part of a frame, placed and mirrored as paintFrame would. */
    public void paintModule(Graphics g, int frame, int part, int x, int y, int flags, int unused1,
            int unused2) {
        int[] parts = frames[frame];
        int i = part * 4;
        int m = parts[i] * 4;
        int dx = parts[i + 1];
        int dy = parts[i + 2];
        if ((flags & 1) != 0) {
            dx = -dx - modules[m + 2];
        }
        if ((flags & 2) != 0) {
            dy = -dy - modules[m + 3];
        }
        drawModule(g, parts[i], x + dx, y + dy, parts[i + 3] ^ flags);
    }

    private void drawModule(Graphics g, int module, int x, int y, int flags) {
        if (image != null) {
            int m = module * 4;
            g.drawRegion(image, modules[m], modules[m + 1], modules[m + 2], modules[m + 3],
                    TRANSFORMS[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Starts animation anim at (x, y), played once. */
    public void playAnimation(int anim, int x, int y) {
        playAnimation(anim, x, y, false);
    }

    public void playAnimation(int anim, int x, int y, boolean loop) {
        this.anim = anim;
        posX = x;
        posY = y;
        this.loop = loop;
        states[0] = 0;
        states[1] = 0;
        isPlaying = true;
    }

    /**
     * Draws the current step at the animation's position moved by (dx, dy), then counts one tick.
     * A one-shot animation stops on its last step.
     */
    public void paint(Graphics g, int dx, int dy) {
        int[] steps = anims[anim];
        int s = states[0] * 2;
        paintFrame(g, steps[s], posX + dx, posY + dy, 0, 0, 0);
        if (isPlaying && ++states[1] >= steps[s + 1]) {
            states[1] = 0;
            if (++states[0] * 2 >= steps.length) {
                if (loop) {
                    states[0] = 0;
                } else {
                    states[0]--;
                    isPlaying = false;
                }
            }
        }
    }

    /** Variants are never loaded separately, so there is nothing to free. */
    public void release(int variant) {
    }

    /** Glyph of c, trying the other letter case; -1 when the charset has neither. */
    private int glyph(char c) {
        int i = charset.indexOf(c);
        if (i < 0) {
            i = charset.indexOf(Character.isUpperCase(c) ? Character.toLowerCase(c)
                    : Character.toUpperCase(c));
        }
        return i;
    }

    private int charWidth(int glyph) {
        return modules[(glyph < 0 ? 0 : glyph) * 4 + 2];
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(glyph(s.charAt(i)));
        }
        return w;
    }

    /** Draws s with its top-left corner at (x, y). */
    public void drawString(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int c = glyph(s.charAt(i));
            if (c >= 0) {
                drawModule(g, c, x, y, 0);
            }
            x += charWidth(c);
        }
    }

    /** Only the horizontal anchor bits move the text; y is its top. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        drawString(g, s, x, y);
    }

    /**
     * Wraps s to w and draws the lines lineHeight apart. HCENTER centres them on x + w / 2, RIGHT
     * ends them at x; VCENTER centres the block in h, BOTTOM ends it at y + h.
     */
    public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int lineHeight,
            int anchor) {
        String[] lines = wrapText(s, w);
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - lines.length * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - lines.length * lineHeight;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x += w >> 1;
        }
        for (int i = 0; i < lines.length; i++, y += lineHeight) {
            drawString(g, lines[i], x, y, anchor);
        }
    }

    /** Breaks s at spaces so each line fits maxWidth; '^' always ends a line. */
    public String[] wrapText(String s, int maxWidth) {
        Vector lines = new Vector();
        String line = null;
        int i = 0;
        while (i <= s.length()) {
            int j = i;
            while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '^') {
                j++;
            }
            String word = s.substring(i, j);
            if (line == null) {
                line = word;
            } else if (stringWidth(line + " " + word) > maxWidth) {
                lines.addElement(line);
                line = word;
            } else {
                line = line + " " + word;
            }
            if (j == s.length() || s.charAt(j) == '^') {
                lines.addElement(line);
                line = null;
            }
            i = j + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}
