import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Writes src/main/resources/dataIGP, the archive MenuScreen reads: a 2-byte entry count, 4-byte
 * offsets from the end of this header, then entry 0 the texts, 1 the font, 2 eight common images,
 * 3-5 the images of pages 0-2, 6-9 the list icons of groups 0-3. All numbers are little-endian.
 * The art is placeholder boxes. Run from the repository root: java res/MakeIgp.java
 */
public class MakeIgp {

    // Text id = index; the page titles are ids 0-12.
    static final String[] TEXTS = {
        "Featured game 1", "Featured game 2", "Featured game 3", "What's hot", "Best sellers",
        "More links", "Tell a friend", "Choose a game", "Phone book", "Friend's number",
        "Your number", "Message sent", "Gift", "Select: open link", "Select: get it",
        "Hot game 1", "Hot game 2", "Hot game 3", "All hot games",
        "Top game 1", "Top game 2", "Top game 3", "All best sellers",
        "Featured game 1", "Featured game 2", "Featured game 3", "This game", "Operator games",
        "Operator portal", "Arcade games", "Loading contacts", "New number", "Try this game: ",
        "Sending", "Sending failed", "Enter your own number", "Thank you", "Enter a number",
        "Use a different number", "Recommend this game", "and get a bonus",
        "Select: tell a friend\nfor a bonus", "Select: tell a friend", "Send a gift to a friend",
        "Select: choose a friend",
    };

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        byte[][] entries = {
            texts(), font(),
            images(box(10, 20, 0xffff00), box(10, 20, 0x00ffff), box(10, 20, 0xffff00), box(10, 20, 0x00ffff),
                    box(16, 16, 0xff4040), box(16, 16, 0x40ff40), box(24, 24, 0x808080), box(20, 20, 0xc0c0c0)),
            images(box(160, 100, 0x4060c0)), images(box(160, 100, 0x40c060)), images(box(160, 100, 0xc06040)),
            icons(3, 0xe0a000), icons(3, 0x00a0e0), icons(2, 0xa000e0), icons(4, 0x00e0a0),
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(entries.length + 1);
        out.write(entries.length + 1 >> 8);
        int offset = 0;
        for (int n = 0; n <= entries.length; n++) {
            for (int shift = 0; shift < 32; shift += 8) {
                out.write(offset >> shift);
            }
            if (n < entries.length) {
                offset += entries[n].length;
            }
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        try (FileOutputStream file = new FileOutputStream("src/main/resources/dataIGP")) {
            out.writeTo(file);
        }
    }

    // Unused short, byte count, text bytes (each text ends in a 0 separator), unused short, text
    // count, then the end offset of every text but the last.
    static byte[] texts() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] ends = new int[TEXTS.length];
        for (int n = 0; n < TEXTS.length; n++) {
            data.writeBytes(TEXTS[n].getBytes());
            data.write(0);
            ends[n] = data.size();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, 0);
        writeShort(out, data.size());
        out.writeBytes(data.toByteArray());
        writeShort(out, 0);
        writeShort(out, TEXTS.length);
        for (int n = 0; n < TEXTS.length - 1; n++) {
            writeShort(out, ends[n]);
        }
        return out.toByteArray();
    }

    // Characters 32-126 in white on a two-entry palette (entry 0 transparent, entry 1 the ink that
    // MenuScreen turns red for font 1), then one record per glyph: code, x, y, width, height.
    static byte[] font() throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        FontMetrics metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getGraphics().getFontMetrics(font);
        int height = metrics.getHeight();
        int[][] records = new int[95][];
        int x = 0;
        int y = 0;
        for (int ch = 32; ch < 127; ch++) {
            int width = metrics.charWidth(ch);
            if (x + width > 128) {
                x = 0;
                y += height;
            }
            records[ch - 32] = new int[] {ch, x, y, width, height};
            x += width;
        }
        IndexColorModel palette = new IndexColorModel(1, 2, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {0, -1}, 0);
        BufferedImage image = new BufferedImage(128, y + height, BufferedImage.TYPE_BYTE_BINARY, palette);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int[] r : records) {
            g.drawString(String.valueOf((char) r[0]), r[1], r[2] + metrics.getAscent());
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(images(image));
        writeShort(out, records.length * 5);
        for (int[] r : records) {
            for (int value : r) {
                out.write(value);
            }
        }
        return out.toByteArray();
    }

    static byte[] icons(int count, int rgb) throws IOException {
        BufferedImage[] icons = new BufferedImage[count];
        Arrays.fill(icons, box(20, 20, rgb));
        return images(icons);
    }

    // A filled box with a white frame.
    static BufferedImage box(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        return image;
    }

    // Each image as a 2-byte length and its PNG bytes.
    static byte[] images(BufferedImage... images) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BufferedImage image : images) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            writeShort(out, png.size());
            png.writeTo(out);
        }
        return out.toByteArray();
    }

    static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
