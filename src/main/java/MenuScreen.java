/*
 * Runs a full-screen menu of pages whose images, font and texts come from a packed resource
 * archive and whose links come from the MIDlet's application properties. A host calls init once,
 * then start, then update(key) and paint(g) every frame. In state 0 each update performs one
 * loadResources step while paint shows a progress bar; in state 1 update moves through the pages
 * array and paint draws the current page; state 3 unloads everything and makes update return true.
 * readProperties decides which pages exist and in what order, enterPage sets up the page at
 * pageIndex, and the phone-book pages exchange request flags, status and contacts with AppState.
 * All state lives in static fields shared by every method, so only one such menu can run at a
 * time.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen geometry is fixed at 240 by 320 pixels throughout; every layout constant and clip assumes
 * it.
 */
public final class MenuScreen {

    // Characters reachable from each numeric key, used to jump through the contact list
    public static final char[][] KEY_CHARS = {
        {'+', '0'},
        {'.', ',', '-', '?', '!', '\'', '@', ':', ';', '/', '(', ')', '1'},
        {'A', 'B', 'C', '2'},
        {'D', 'E', 'F', '3'},
        {'G', 'H', 'I', '4'},
        {'J', 'K', 'L', '5'},
        {'M', 'N', 'O', '6'},
        {'P', 'Q', 'R', 'S', '7'},
        {'T', 'U', 'V', '8'},
        {'W', 'X', 'Y', 'Z', '9'},
        {' ', '#', '*'}
    };

    /**
     * Resource path of the open archive; getEntry reopens it on each call when entries were not
     * preloaded.
     */
    public static String archiveName;
    /**
     * Number of offsets in the archive header; each entry spans from one offset to the next, so
     * only indices 0 to entryCount - 2 can be read.
     */
    public static int entryCount;
    /**
     * Entry start positions relative to the end of the header, which is 2 + 4 * entryCount bytes
     * long.
     */
    public static int[] offsets;
    /**
     * Holds every entry only after openArchive with preload; stays null otherwise, and getEntry
     * then reads from the stream.
     */
    public static byte[][] entryData;
    /**
     * Shared cursor for readShort, readByte and readImage; each parse of a new entry must reset it
     * to 0 first.
     */
    public static int readPos;
    /**
     * Indexed by byte value; each row holds the glyph's x, y, width and height inside the current
     * font image.
     */
    public static byte[][] glyphs;
    /**
     * Set from the height of the space glyph when the font is loaded.
     */
    private static int lineHeight;
    /**
     * Index 0 is the font image as stored, index 1 the same image with palette entry 1 set to
     * 0xFF0000.
     */
    private static Image[] fontImages;
    /**
     * Set by a 0 byte in the text or directly before a call, and reset to 0 at the end of every
     * byte-array drawText, so a change lasts for one call only.
     */
    public static int fontIndex;
    /**
     * Width of each line from the last drawText; the array has ten slots and is allocated in
     * start, so drawText needs start to have run.
     */
    public static int[] lineWidths;
    /**
     * Size of the text last measured or drawn; callers read textHeight and textWidth straight
     * after drawText, before another call overwrites them.
     */
    public static int textHeight;
    public static int textWidth;
    /**
     * Extra pixels between glyphs and between lines; no method here changes them from 0.
     */
    public static int charSpacing = 0;
    public static int lineSpacing = 0;
    /**
     * When set, the next drawText only measures and clears the flag, so it may be called with a
     * null Graphics.
     */
    public static boolean measureOnly;
    // Property prefixes for the list pages; combined with suffixes as "{prefix}-{suffix}"
    public static final String[] URL_PREFIXES = {"URL-WH", "URL-BS", "URL", "URL"};
    /**
     * All texts back to back; textEnds holds, for each text, the offset just past its separator
     * byte, stored as shorts and read unsigned.
     */
    public static byte[] textData;
    public static short[] textEnds;
    /**
     * Counts paint frames while a side arrow shows its pressed image; once it exceeds 4 both
     * pressed flags clear.
     */
    public static int arrowHighlightFrames;
    public static boolean leftArrowPressed;
    public static boolean rightArrowPressed;
    public static Graphics graphics = null;
    /**
     * Assigned only by update, when select is pressed on a page with a non-empty link; no method
     * here reads or clears it.
     */
    public static String pendingUrl = null;
    /**
     * Time page 11 was entered; update stops waiting 30000 ms later.
     */
    public static long waitStartTime;
    /**
     * False when the archive cannot be opened or no page qualifies; update then returns true at
     * once and paint only sets the clip.
     */
    public static boolean enabled;
    public static boolean closed = false;
    /**
     * 0 while loading, 1 while the pages are shown, 3 once closing has been asked for; the next
     * update then unloads everything.
     */
    public static int state;
    /**
     * currentPage is a page number from 0 to 12, while pageIndex is a position in pages; enterPage
     * copies one to the other.
     */
    public static int currentPage;
    public static int pageIndex;
    /**
     * Starts at -1 in start and grows by one per update in state 0; lastLoadStep is the final
     * step, 13.
     */
    public static int loadStep;
    public static int lastLoadStep;
    /**
     * The first pageCount entries of pages are valid; the 15 slots fit the largest case, pages 0
     * to 12 followed by 8 and 9 again.
     */
    public static int pageCount;
    public static int[] pages;
    /**
     * Eight images from archive entry 2: 0 and 1 are the pressed and normal left arrows, 2 and 3
     * the right ones, 4 and 5 the soft-key images, 6 the default page image and 7 the last icon of
     * some lists.
     */
    public static Image[] commonImages;
    /**
     * Indexed by page number; pages without their own image get commonImages[6] during loading.
     */
    public static Image[] pageImages;
    /**
     * Icons per list group, with group sizes 4, 4, 2 and 11 matching the link, id and text arrays.
     */
    public static Image[][] listIcons;
    /**
     * Per list group: listUrls[g][i] is the link of row i and listEntryIds[g][i] its entry id,
     * while listTextIds[g] and listIcons[g] are indexed by entry id, not by row.
     */
    public static String[][] listUrls;
    public static int[][] listEntryIds;
    public static int[][] listTextIds;
    public static int[] listSizes;
    /**
     * Keys of the rows in group 3, used by addRecommendation to refuse a key that is already
     * listed.
     */
    public static String[] recommendKeys;
    /**
     * Which list group the current page shows: 0 for page 3, 1 for page 4, 2 for page 5 and 3 for
     * page 7.
     */
    public static int listGroup;
    /**
     * Up, down and the letter jump move scrollTop so that scrollTop <= selectedIndex < scrollTop +
     * visibleCount, with selectedIndex below itemCount.
     */
    public static int itemCount;
    public static int visibleCount;
    public static int scrollTop;
    public static int selectedIndex;
    /**
     * Link of each page number; null when the page has none.
     */
    public static String[] pageUrls;
    /**
     * Text id of the title; enterPage sets it to the page number and update changes it on page 11.
     */
    public static int titleTextId;
    public static boolean showHint;
    /**
     * Bit 1 shows the left soft-key image and bit 2 the right one.
     */
    public static byte softKeys;
    public static int dotsCounter;
    /**
     * Set when select leaves page 12 and cleared on entering it; in this mode selecting a contact
     * builds a gift link instead of only moving on.
     */
    public static boolean giftMode;
    public static String giftUrl;
    /**
     * True on pages 7 to 11, where the side arrows are hidden and left and right do not change
     * page.
     */
    public static boolean phoneBookPage;
    /**
     * Copy of AppState.status; 1 means a request is still pending, and 3 is also set here when
     * page 11 waits longer than 30 seconds.
     */
    public static int requestStatus;
    /**
     * True when the recommend property starts with 1 or 2, even if its link is not usable.
     */
    public static boolean recommendAvailable;
    public static String recommendUrl;
    public static String smsText;
    /**
     * Contact row picked on page 8; recommendIndex is the row picked on page 7.
     */
    public static int contactIndex;
    public static int recommendIndex;
    /**
     * Number typed on page 10; cleared on entering page 6.
     */
    public static String phoneNumber;
    /**
     * True on pages 3, 4, 5, 7 and 8, where up and down move a selection.
     */
    public static boolean listPage;
    /**
     * Text and box of the hint, placed by layoutHint.
     */
    public static int hintTextId;
    public static int hintWidth;
    public static int hintHeight;
    public static int hintX;
    public static int hintY;
    public static String loadingText;
    /**
     * Link of the OPERATOR key of group 2, added to the recommendations on page 11.
     */
    public static String operatorUrl;

    // Two-part vertical gradient: the upper half fades towards centerColor, the lower half fades back from it
    public static final void drawGradient(Graphics g, int x, int y, int w, int h, int edgeColor, int centerColor) {
        // Red is taken without a mask, so both colours must fit in 24 bits.
        int r1 = edgeColor >> 16;
        int green1 = edgeColor >> 8 & 0xff;
        int b1 = edgeColor & 0xff;
        int r2 = centerColor >> 16;
        int green2 = centerColor >> 8 & 0xff;
        int b2 = centerColor & 0xff;
        // Clamps the area to the 240 by 320 screen.
        if (y + h > 320) {
            h = 320 - y;
        }
        if (x + w > 240) {
            w = 240 - x;
        }
        int dr = r2 - r1;
        int dg = green2 - green1;
        int db = b2 - b1;
        int r = r1;
        int green = green1;
        int b = b1;
        // Shading depends on the screen row, not on y. With edgeColor 0 and centerColor 250, the blue
        // value is 0 at row 0, 125 at row 80, 250 at row 160, 125 at row 240, and 2 at row 319.
        for (int line = y; line < y + h; line++) {
            int step;
            if (line < 160) {
                step = line;
            } else if (line == 160) {
                r = r2;
                green = green2;
                b = b2;
                step = 0;
            } else {
                step = 160 - line;
            }
            g.setColor(r + dr * step / 160, green + dg * step / 160, b + db * step / 160);
            g.drawLine(x, line, x + w, line);
        }
    }

    // Draws the loading progress bar
    public static final void drawLoadingBar(Graphics g, int y, int w, int value, int max) {
        // max must be non-zero; a negative value, such as the -1 that loadStep starts at, gives a
        // negative width, and fillRect then draws nothing.
        if (value > max) {
            value = max;
        }
        int indent = (240 - w) / 2;
        g.setColor(16777215);
        g.drawRect(indent, y, w, 6);
        // The fill starts 2 px inside the frame; with w 180, value 6 and max 13 it is 176 * 6 / 13
        // + 1 = 82 px wide, and 177 px when full.
        int filled = (w - 2 - 2) * value / max + 1;
        g.setColor(16711680);
        g.fillRect(indent + 1 + 1, y + 1 + 1, filled, 3);
    }

    /**
     * Reads only the header: a 2-byte little-endian entry count, then one 4-byte little-endian
     * offset per entry. Returns false on any exception, including the NullPointerException a
     * missing resource causes, since getResourceAsStream then returns null.
     */
    public static final boolean openArchive(String name, boolean preload) {
        closeArchive();
        archiveName = name;
        try {
            System.gc();
            // The path is absolute, so the class used to resolve it does not matter.
            InputStream is = "a".getClass().getResourceAsStream(name);
            System.gc();
            entryCount = is.read() & 0xff;
            entryCount += (is.read() & 0xff) << 8;
            offsets = new int[entryCount];
            for (int n = 0; n < entryCount; n++) {
                offsets[n] = is.read() & 0xff;
                offsets[n] += (is.read() & 0xff) << 8;
                offsets[n] += (is.read() & 0xff) << 16;
                offsets[n] += (is.read() & 0xff) << 24;
            }
            if (preload) {
                entryData = new byte[entryCount][];
                // The last offset only marks the end of the data, so entryCount - 1 entries are
                // copied; entries of size 0 stay null.
                for (int n = 0; n < entryCount - 1; n++) {
                    int size;
                    if ((size = offsets[n + 1] - offsets[n]) > 0) {
                        entryData[n] = new byte[size];
                        is.read(entryData[n]);
                    }
                }
            }
            is.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Arrays already returned by getEntry stay valid for whoever holds them.
     */
    public static final void closeArchive() {
        archiveName = null;
        offsets = null;
        entryData = null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Returns null for an index outside 0 to entryCount - 2 or for an empty entry. With preloaded
     * data and copy false, the stored array itself is returned, so changes by the caller remain in
     * entryData.
     */
    public static final byte[] getEntry(int index, boolean copy) {
        if (index >= 0 && index < entryCount - 1) {
            int size;
            if ((size = offsets[index + 1] - offsets[index]) == 0) {
                return null;
            }
            if (entryData != null) {
                if (copy) {
                    byte[] data = new byte[size];
                    System.arraycopy(entryData[index], 0, data, 0, size);
                    return data;
                }
                return entryData[index];
            }
            byte[] data = null;
            try {
                InputStream is;
                (is = "a".getClass().getResourceAsStream(archiveName)).skip(2 + 4 * entryCount + offsets[index]);
                data = new byte[size];
                is.read(data);
                is.close();
            } catch (Exception e) {}
            System.gc();
            return data;
        }
        return null;
    }

    /**
     * Little-endian unsigned 16-bit value at readPos, which advances by 2; bytes 0x34 then 0x12
     * give 0x1234, or 4660.
     */
    public static final int readShort(byte[] data) {
        return (data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8);
    }

    public static final byte readByte(byte[] data) {
        return (byte) (data[readPos++] & 0xff);
    }

    /**
     * An image is stored as a 2-byte length followed by that many encoded bytes; readPos ends just
     * after them.
     */
    public static final Image readImage(byte[] data) {
        int size = readShort(data);
        Image image = Image.createImage(data, readPos, size);
        readPos += size;
        return image;
    }

    // Replaces one palette colour of the embedded PNG and recomputes the CRC of its PLTE chunk
    private static Image createRecoloredImage(byte[] data, int offset, int size, int colorIndex, int color) {
        // Edits data in place, so the caller's buffer keeps the new colour afterwards; a PLTE
        // chunk must lie between offset and offset + size.
        int chunkStart = 0;
        // Looks for the chunk type bytes P, L, T, E and stops at the first match.
        for (int pos = offset; chunkStart == 0 && pos < offset + size; pos++) {
            if ((data[pos] & 0xff) == 80 && (data[pos + 1] & 0xff) == 76 && (data[pos + 2] & 0xff) == 84
                    && (data[pos + 3] & 0xff) == 69) {
                chunkStart = pos;
            }
        }
        // The chunk length is the big-endian 32-bit value in the four bytes before the type.
        int chunkSize = (data[chunkStart - 4] << 24 & ~0xffffff) + (data[chunkStart - 3] << 16 & 0xff0000)
                + (data[chunkStart - 2] << 8 & 0xff00) + (data[chunkStart - 1] << 0 & 0xff);
        // Palette entries are 3 bytes, red, green and blue, after the 4-byte type; colorIndex 1
        // writes the bytes 7 to 9 after chunkStart.
        data[chunkStart + 4 + 3 * colorIndex] = (byte) ((color & 0xff0000) >> 16);
        data[chunkStart + 4 + 3 * colorIndex + 1] = (byte) ((color & 0xff00) >> 8);
        data[chunkStart + 4 + 3 * colorIndex + 2] = (byte) (color & 0xff);
        // The CRC covers the type and the data, chunkSize + 4 bytes.
        byte[] chunkData = new byte[chunkSize + 4];
        System.arraycopy(data, chunkStart, chunkData, 0, chunkSize + 4);
        // Builds the standard CRC-32 table with the reflected polynomial 0xEDB88320.
        long[] crcTable = new long[256];
        for (int n = 0; n < 256; n++) {
            long value = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1L) == 1L) {
                    value = 0xedb88320L ^ value >> 1;
                } else {
                    value >>= 1;
                }
            }
            crcTable[n] = value;
        }
        long crc = 4294967295L;
        for (int n = 0; n < chunkData.length; n++) {
            // Sign extension of negative bytes has no effect, since only the low 8 bits of the XOR
            // index the table.
            crc = crcTable[(int) (crc ^ chunkData[n]) & 0xff] ^ crc >> 8;
        }
        long result = crc ^ 0xffffffffL;
        // The CRC is stored big-endian right after the chunk data, as the format requires for the
        // image to decode.
        data[chunkStart + 4 + chunkSize] = (byte) ((result & ~0xffffffL) >> 24);
        data[chunkStart + 4 + chunkSize + 1] = (byte) ((result & 0xff0000L) >> 16);
        data[chunkStart + 4 + chunkSize + 2] = (byte) ((result & 0xff00L) >> 8);
        data[chunkStart + 4 + chunkSize + 3] = (byte) ((result & 0xffL) >> 0);
        System.gc();
        return Image.createImage(data, offset, size);
    }

    /**
     * Text id runs from textEnds[id - 1] up to one byte before textEnds[id]; that last byte is a
     * separator and not part of the text. For example, starts 6 and 10 give a 3-byte text. Offsets
     * are read unsigned. Id 0 is not handled here; it is handled only by drawText.
     */
    public static final String getText(int id) {
        return new String(textData, textEnds[id - 1] & 0xffff, (textEnds[id] & 0xffff) - (textEnds[id - 1] & 0xffff) - 1);
    }

    public static final void drawText(int id, Graphics g, int x, int y, int anchor) {
        // Text 0 starts at byte 0, since there is no textEnds[-1].
        int textStart = id == 0 ? 0 : textEnds[id - 1] & 0xffff;
        int textLength;
        // An empty text returns before measuring, so textWidth and textHeight keep their previous
        // values.
        if ((textLength = (textEnds[id] & 0xffff) - textStart - 1) == 0) {
            return;
        }
        drawText(textData, textStart, textLength, g, x, y, anchor);
    }

    /**
     * Uses the bytes of the platform encoding with the string's char count as length, so each
     * character is looked up in glyphs by its byte value.
     */
    public static final void drawText(String txt, Graphics g, int x, int y, int anchor) {
        drawText(txt.getBytes(), 0, txt.length(), g, x, y, anchor);
    }

    // Byte 10 starts a new line, byte 0 followed by an index selects the font image
    public static final void drawText(byte[] data, int offset, int length, Graphics g, int x, int y, int anchor) {
        // The first pass only measures: each line's width, textWidth and textHeight.
        lineWidths[0] = 0;
        textWidth = 0;
        int line = 0;
        for (int pos = offset; pos < offset + length; pos++) {
            int ch;
            if ((ch = data[pos] & 0xff) == 10 && line < 10) {
                // Removes the spacing added after the line's last glyph; widths 5 and 6 with
                // charSpacing 1 give 5 + 1 + 6 + 1 - 1 = 12.
                lineWidths[line] -= charSpacing;
                if (lineWidths[line] > textWidth) {
                    textWidth = lineWidths[line];
                }
                line++;
                lineWidths[line] = 0;
            } else if (ch != 0 && ch != 1) {
                lineWidths[line] += glyphs[ch][2] + charSpacing;
            }
        }
        lineWidths[line] -= charSpacing;
        if (lineWidths[line] > textWidth) {
            textWidth = lineWidths[line];
        }
        // Three lines with lineHeight 10 and lineSpacing 2 give 3 * 10 + 2 * 2 = 34.
        textHeight = (line + 1) * lineHeight + line * lineSpacing;
        if (measureOnly) {
            measureOnly = false;
            return;
        }
        int drawY = y + lineSpacing * line / 2;
        int currentLine = 0;
        // BOTTOM and VCENTER move the block up, and RIGHT and HCENTER move each line left by its
        // own width.
        if ((anchor & Graphics.BOTTOM) != 0) {
            drawY -= textHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            drawY -= textHeight >> 1;
        }
        int drawX = x;
        boolean newLine = true;
        // The second pass draws each glyph through a clip of its own size, so only that region of
        // the font image appears.
        for (int pos = offset; pos < offset + length; pos++) {
            int ch = data[pos] & 0xff;
            if (newLine) {
                drawX = x;
                if ((anchor & Graphics.RIGHT) != 0) {
                    drawX -= lineWidths[currentLine];
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    drawX -= lineWidths[currentLine] >> 1;
                }
                newLine = false;
            }
            if (ch == 10 && currentLine < 10) {
                drawY += lineHeight + lineSpacing;
                currentLine++;
                newLine = true;
            } else if (ch == 0) {
                pos++;
                fontIndex = data[pos] & 0xff;
            } else {
                g.setClip(drawX, drawY, glyphs[ch][2], glyphs[ch][3]);
                g.drawRegion(fontImages[fontIndex], glyphs[ch][0], glyphs[ch][1], glyphs[ch][2], glyphs[ch][3], 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                drawX += glyphs[ch][2] + charSpacing;
            }
        }
        // Restores the full-screen clip and the default font for the next call.
        g.setClip(0, 0, 240, 320);
        fontIndex = 0;
    }

    /**
     * AppState is created first; the archive is opened without preload only to read its header,
     * and the properties are read only when that works.
     */
    public static final void init() {
        new AppState();
        enabled = openArchive("/dataIGP", false);
        if (enabled) {
            readProperties();
        }
        // The last step handled by loadResources, which closes the archive.
        lastLoadStep = 13;
    }

    /**
     * True for a non-blank value other than DEL in any case; NO passes only when allowNo is set,
     * so " no " fails with false and passes with true.
     */
    public static final boolean isValidUrl(String url, boolean allowNo) {
        String trimmed;
        if (url != null && (trimmed = url.trim()).length() != 0 && trimmed.toUpperCase().compareTo("DEL") != 0
                && (allowNo || trimmed.toUpperCase().compareTo("NO") != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Builds pages in order from the application properties and fills the four list groups. Pages
     * 0 to 2 take single links, pages 3, 4 and 5 are lists, pages 6 to 11 exist only with a valid
     * recommend link, and page 12 with a second 8 and 9 only when the gift link is usable.
     */
    private static void readProperties() {
        String[] keys = {"PHBJ", "DEHO", "BRBO", "URL-RECOMMEND"};
        String[][] groupKeys = {{"RF07", "MMN", "PSDK", ""}, {"BBRK", "MHMP", "MDPL", ""}, {"OPERATOR", "ARCADE"}, {"DOND"}};
        boolean giftAvailable;
        try {
            // A recommend value starting with 2 enables the gift page, whose link is the part from
            // the first "http" in any case. Without "http", substring(-1) throws and the catch
            // turns the gift off, as it does for a missing property.
            giftUrl = ((MIDlet) GloftDOND.instance).getAppProperty("URL-RECOMMEND");
            if (giftAvailable = giftUrl.startsWith("2")) {
                giftUrl = giftUrl.substring(giftUrl.toLowerCase().indexOf("http"));
                giftAvailable = isValidUrl(giftUrl, true);
            }
        } catch (Exception e) {
            giftAvailable = false;
        }
        recommendUrl = null;
        boolean recommendValid;
        try {
            recommendUrl = ((MIDlet) GloftDOND.instance).getAppProperty("URL-RECOMMEND");
            // recommendAvailable is set before the link is checked, so it can be true while
            // recommendValid is false.
            recommendAvailable = recommendUrl.startsWith("1") || recommendUrl.startsWith("2");
            recommendUrl = recommendUrl.substring(recommendUrl.toLowerCase().indexOf("http"));
            recommendValid = isValidUrl(recommendUrl, true);
        } catch (Exception e) {
            recommendValid = false;
        }
        pageCount = 0;
        pages = new int[15];
        pageUrls = new String[15];
        listUrls = new String[4][];
        listEntryIds = new int[4][];
        listTextIds = new int[4][];
        listSizes = new int[4];
        // Row capacities: 4 for groups 0 and 1, 2 for group 2 and 11 for group 3, the largest
        // entry id plus one.
        listUrls[0] = new String[4];
        listEntryIds[0] = new int[4];
        listTextIds[0] = new int[4];
        listUrls[1] = new String[4];
        listEntryIds[1] = new int[4];
        listTextIds[1] = new int[4];
        listUrls[3] = new String[11];
        listEntryIds[3] = new int[11];
        listTextIds[3] = new int[11];
        recommendKeys = new String[11];
        listUrls[2] = new String[2];
        listEntryIds[2] = new int[2];
        listTextIds[2] = new int[2];
        int keyIndex = 0;
        for (int page = 0; page < 13; page++) {
            int group = 0;
            // Pages 3, 4 and 5, and page 7 when the recommend link is valid, go to the list branch
            // below; otherwise page 7 falls in the 6 to 11 range here and is skipped with the
            // rest.
            if (page != -1 && page != 3 && page != 4 && page != 5 && (page != 7 || !recommendValid)) {
                // With a valid recommend link, pages 6, 8, 9, 10 and 11 are added here and page 7
                // by the list branch in between.
                if (page >= 6 && page <= 11) {
                    if (recommendValid) {
                        pages[pageCount++] = page;
                        // At page 11, group 3 already holds the page 7 row and is now extended
                        // with the links of pages 0 to 2 as ids 1 to 3, the rows of groups 0 and 1
                        // as ids 4 to 6 and 7 to 9, and the operator link as id 10.
                        if (page == 11) {
                            for (int n = 0; n < 3; n++) {
                                if (pageUrls[n] != null && pageUrls[n].toUpperCase().compareTo("DEL") != 0) {
                                    addRecommendation(pageUrls[n], keys[n], 1 + n, 23 + n);
                                }
                            }
                            for (int n = 0; n <= 1; n++) {
                                int base = 4;
                                if (n > 0) {
                                    // For n = 1 the base is 4 + 3 = 7, so group 0 ids start at 4
                                    // and group 1 ids at 7.
                                    base = 4 + (listEntryIds[n - 1].length - 1);
                                }
                                for (int m = 0; m < listSizes[n]; m++) {
                                    // The last key of groups 0 and 1 is the empty one and is not
                                    // added.
                                    if (listEntryIds[n][m] < groupKeys[n].length - 1) {
                                        addRecommendation(listUrls[n][m], groupKeys[n][listEntryIds[n][m]], base + listEntryIds[n][m], listTextIds[n][listEntryIds[n][m]]);
                                    }
                                }
                            }
                            if (operatorUrl != null) {
                                addRecommendation(operatorUrl, "OPERATOR", 10, 27);
                            }
                            // An empty group 3 removes the six pages 6 to 11 just added.
                            if (listSizes[3] <= 0) {
                                pageCount -= 6;
                            }
                        }
                    }
                } else if (page == 12) {
                    // Page 12 is followed by a second 8 and 9, the contact and number pages used
                    // in gift mode.
                    if (giftAvailable) {
                        pageUrls[page] = giftUrl;
                        pages[pageCount++] = page;
                        pages[pageCount++] = 8;
                        pages[pageCount++] = 9;
                    }
                } else {
                    // Pages 0, 1 and 2 read the properties for keys 0, 1 and 2 in turn.
                    pageUrls[page] = ((MIDlet) GloftDOND.instance)
                            .getAppProperty("URL-" + keys[keyIndex++]);
                    if (pageUrls[page] != null && pageUrls[page].length() != 0) {
                        // A DEL value drops the page, and a NO value keeps the page without a
                        // link.
                        if (isValidUrl(pageUrls[page], true)) {
                            pages[pageCount++] = page;
                            if (pageUrls[page].toUpperCase().compareTo("NO") == 0) {
                                pageUrls[page] = null;
                            }
                        }
                    } else {
                        // A missing or empty value still adds the page, without a link.
                        pageUrls[page] = null;
                        if (page != 12) {
                            pages[pageCount++] = page;
                        }
                    }
                }
            } else {
                // Page 3 uses group 0 with text ids from 15, page 4 group 1 from 19, page 5 group
                // 2 from 28 and page 7 group 3 from 26.
                int textBase = 15;
                if (page == 4) {
                    group = 1;
                    textBase = 19;
                }
                if (page == 5) {
                    group = 2;
                    textBase = 28;
                }
                int listSize = 0;
                if (page == 7) {
                    group = 3;
                    textBase = 26;
                }
                for (int n = 0; n < groupKeys[group].length; n++) {
                    String key;
                    // The == test compares references; it holds because both sides come from the
                    // same string literal.
                    boolean isOperator = (key = groupKeys[group][n]) == "OPERATOR";
                    String property;
                    // The last, empty key of groups 0 and 1 reads the bare prefix; every other key
                    // reads prefix-key.
                    if (n >= groupKeys[group].length - 1 && group != 3 && group != 2) {
                        property = URL_PREFIXES[group];
                    } else {
                        property = URL_PREFIXES[group] + "-" + key;
                    }
                    String value;
                    // Unlike single pages, a NO value rejects a row.
                    if (isValidUrl(value = ((MIDlet) GloftDOND.instance).getAppProperty(property), false)) {
                        if (group == 3) {
                            recommendKeys[listSize] = groupKeys[3][n];
                        }
                        if (isOperator) {
                            operatorUrl = value;
                        }
                        listUrls[group][listSize] = value;
                        // Rows are packed while text ids are stored at the key index; with only
                        // key 2 valid in group 0, row 0 gets entry id 2 and listTextIds[0][2]
                        // becomes 17.
                        listEntryIds[group][listSize++] = n;
                        listTextIds[group][n] = textBase + n;
                    }
                }
                // A list page is added only when it has rows, except page 7, which is always added
                // here.
                if (listSize > 0 || group == 3) {
                    pages[pageCount++] = page;
                    listSizes[group] = listSize;
                }
            }
        }
        enabled = pageCount > 0;
    }

    /**
     * Skips a key already present; the eleven distinct keys that can reach it fill exactly the 11
     * slots.
     */
    public static final void addRecommendation(String url, String key, int entryId, int textId) {
        for (int n = 0; n < listSizes[3]; n++) {
            if (recommendKeys[n].compareTo(key) == 0) {
                return;
            }
        }
        listUrls[3][listSizes[3]] = url;
        recommendKeys[listSizes[3]] = key;
        listEntryIds[3][listSizes[3]++] = entryId;
        // Group 3 text ids are stored by entry id, like those of the other groups.
        listTextIds[3][entryId] = textId;
    }

    /**
     * Resets navigation to the first page and makes loading begin at step 0 on the next update; it
     * needs pages from readProperties, so init must have left enabled true.
     */
    public static final void start(String text, int mode) {
        loadingText = text;
        loadStep = -1;
        state = 0;
        pageIndex = 0;
        currentPage = pages[0];
        scrollTop = 0;
        selectedIndex = 0;
        fontIndex = 0;
        lineWidths = new int[10];
    }

    /**
     * Linear search of the first pageCount entries.
     */
    public static final boolean hasPage(int page) {
        boolean found = false;
        for (int n = 0; n < pageCount; n++) {
            if (pages[n] == page) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Performs one loading step; update calls it once per frame for steps 0 to 13, spreading the
     * work over frames.
     */
    private static void loadResources(int step) {
        readPos = 0;
        int iconSlot = 0;
        // Steps 6 to 11 concern page step - 5 and step 12 page 12; such a step is skipped when its
        // page is not in pages, and otherwise first gives that page commonImages[6]. So the group
        // icons of steps 8 to 11 load only when pages 3 to 6 exist.
        int page = step - 5;
        if (step == 12) {
            page = 12;
        }
        int group = 0;
        int entry = 0;
        int iconCount = 0;
        if (page > 0 && step < 13) {
            if (!hasPage(page)) {
                return;
            }
            pageImages[page] = commonImages[6];
        }
        switch (step) {
            case 0:
                // Allocates image arrays with the group sizes readProperties uses.
                commonImages = new Image[8];
                pageImages = new Image[13];
                listIcons = new Image[4][];
                listIcons[0] = new Image[4];
                listIcons[1] = new Image[4];
                listIcons[3] = new Image[11];
                listIcons[2] = new Image[2];
                return;
            case 1:
                {
                    // Reopens the archive with preload, so all later steps read from memory.
                    openArchive("/dataIGP", true);
                    return;
                }
            case 2:
                {
                    byte[] data;
                    // Entry 0 layout: a skipped 2-byte value, the 2-byte text size, the text
                    // bytes, another skipped 2-byte value, a 2-byte count, then count - 1 end
                    // offsets.
                    readShort(data = getEntry(0, false));
                    int size;
                    textData = new byte[size = readShort(data)];
                    System.arraycopy(data, readPos, textData, 0, size);
                    readPos += size;
                    readShort(data);
                    int textCount;
                    textEnds = new short[textCount = data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8];
                    for (int n = 0; n < textCount - 1; n++) {
                        textEnds[n] = (short) ((data[readPos++] & 0xff) + ((data[readPos++] & 0xff) << 8));
                    }
                    // The last text ends at the text size.
                    textEnds[textCount - 1] = (short) size;
                    return;
                }
            case 3:
                {
                    fontImages = new Image[2];
                    glyphs = new byte[256][4];
                    byte[] data;
                    // Entry 1 layout: a 2-byte image size, the image, a 2-byte table length in
                    // bytes, then 5-byte glyph records of character, x, y, width and height.
                    int size = readShort(data = getEntry(1, false));
                    readPos = 0;
                    // The plain image must be created before the recolour, which edits the same
                    // bytes in place.
                    fontImages[0] = readImage(data);
                    fontImages[1] = createRecoloredImage(data, 2, size, 1, 16711680);
                    // A 475-byte table holds 475 / 5 = 95 glyphs.
                    int glyphCount = readShort(data) / 5;
                    for (int n = 0; n < glyphCount; n++) {
                        int ch = readByte(data) & 0xff;
                        glyphs[ch][0] = readByte(data);
                        glyphs[ch][1] = readByte(data);
                        glyphs[ch][2] = readByte(data);
                        glyphs[ch][3] = readByte(data);
                        if (ch == 32) {
                            lineHeight = glyphs[ch][3];
                        }
                    }
                    break;
                }
            case 4:
                {
                    byte[] data = getEntry(2, false);
                    for (int n = 0; n < 8; n++) {
                        commonImages[n] = readImage(data);
                    }
                    break;
                }
            case 5:
            case 6:
            case 7:
                {
                    // Steps 5 to 7 load the images of pages 0 to 2 from entries 3 to 5.
                    byte[] data = getEntry(3 + page, false);
                    pageImages[page] = readImage(data);
                    return;
                }
            // Steps 8 to 11 fall through to shared code, each setting its values: group 0 from
            // entry 6 with 3 icons, group 1 from entry 7 with 3, group 2 from entry 8 with 2,
            // group 3 from entry 9 with 1.
            case 8:
                iconCount = 3;
                entry = 6;
                // fall through
            case 9:
                if (step == 9) {
                    group = 1;
                    iconCount = 3;
                    entry = 7;
                }
                // fall through
            case 10:
                if (step == 10) {
                    group = 2;
                    iconCount = 2;
                    entry = 8;
                }
                // fall through
            case 11:
                {
                    if (step == 11) {
                        group = 3;
                        entry = 9;
                        iconCount = 1;
                    }
                    byte[] data = getEntry(entry, false);
                    for (; iconSlot < iconCount; iconSlot++) {
                        listIcons[group][iconSlot] = readImage(data);
                    }
                    // Group 3 slots 1 to 3 come from the entry, 4 to 6 reuse group 0 icons and 7
                    // to 9 group 1 icons, matching the entry ids readProperties assigns.
                    if (step == 11) {
                        for (int n = 0; n < 9; n++) {
                            if (n < 3) {
                                listIcons[3][iconSlot++] = readImage(data);
                            } else if (n < 6) {
                                listIcons[3][iconSlot++] = listIcons[0][n - 3];
                            } else {
                                listIcons[3][iconSlot++] = listIcons[1][n - 3 - 3];
                            }
                        }
                    }
                    // Groups 0, 1 and 3 take commonImages[7] in their next slot, 3, 3 and 10;
                    // group 2 has only its two slots.
                    if (step != 10) {
                        listIcons[group][iconSlot] = commonImages[7];
                        return;
                    }
                    break;
                }
            case 13:
                // Every entry has been decoded by now, so the archive data is released.
                closeArchive();
                break;
            default:
                break;
        }
    }

    /**
     * Always clears page images and list icons; with full it also frees the archive, font, texts
     * and common images, drops the arrays and calls AppState.release. Both paths walk pageImages
     * and listIcons, so they must still be allocated.
     */
    public static final void unload(boolean full) {
        if (full) {
            closeArchive();
            glyphs = null;
            fontImages = null;
            for (int n = 0; n < 8; n++) {
                commonImages[n] = null;
            }
            commonImages = null;
        }
        for (int n = 0; n < 13; n++) {
            pageImages[n] = null;
        }
        if (full) {
            pageImages = null;
        }
        for (int n = 0; n < listIcons.length; n++) {
            if (listIcons[n] != null) {
                for (int m = 0; m < listIcons[n].length; m++) {
                    listIcons[n][m] = null;
                }
            }
        }
        if (full) {
            listIcons = null;
        }
        if (full) {
            textEnds = null;
            textData = null;
            lineWidths = null;
            loadingText = null;
            AppState.release();
        }
        System.gc();
    }

    // Returns true once the screen has been closed or is not available
    public static final boolean update(int key) {
        if (!enabled) {
            return true;
        }
        // Each contact row holds a name and a number.
        String[][] contacts = AppState.contacts;
        int contactCount = AppState.contactCount;
        outer: switch (state) {
            case 0:
                // Post-increment: start's -1 makes the first call run step 0, steps 0 to 13 run on
                // fourteen calls, and the fifteenth enters the first page.
                if (loadStep++ >= lastLoadStep) {
                    enterPage();
                    state = 1;
                    break;
                }
                loadResources(loadStep);
                break;
            case 1:
                {
                    // Digit keys 1 to 10 on pages 9 and 10 go to the number editing at the end;
                    // every other key is handled here.
                    if (currentPage != 9 && currentPage != 10 || key < 1 || key > 10) {
                        // Page 8 does nothing while the contact request is pending; with a single
                        // contact, pageIndex advances so that enterPage shows the following page.
                        if (currentPage == 8) {
                            requestStatus = AppState.status;
                            if (requestStatus == 1) {
                                break;
                            }
                            softKeys = 3;
                            if (contacts == null) {
                                contactCount = AppState.contactCount;
                            }
                            if (contactCount == 1) {
                                currentPage = pages[pageIndex++];
                                enterPage();
                                break;
                            }
                            itemCount = contactCount;
                            // Keys 1 to 11 use KEY_CHARS[key - 1]; the search starts after the
                            // selection, wraps to row 0 and tests each contact once by the first
                            // character of its name, and without a match the last row is selected.
                            if (key >= 1 && key <= 11) {
                                // Jump to the next contact whose name starts with one of the key's characters
                                int next = selectedIndex + 1;
                                boolean found = false;
                                int checked = 0;
                                while (!found && checked < contactCount) {
                                    if (next == contactCount) {
                                        next = 0;
                                    }
                                    for (int c = 0; !found && c < KEY_CHARS[key - 1].length; c++) {
                                        found = contacts[next][0].charAt(0) == KEY_CHARS[key - 1][c];
                                    }
                                    checked++;
                                    next++;
                                }
                                if (found) {
                                    selectedIndex = next - 1;
                                } else {
                                    selectedIndex = itemCount - 1;
                                }
                                if (scrollTop <= selectedIndex && scrollTop + visibleCount > selectedIndex) {
                                    break;
                                }
                                // Example: 25 contacts, 10 visible, match at 20: 20 + 10 >= 25
                                // gives scrollTop 15.
                                if (selectedIndex + visibleCount >= itemCount) {
                                    scrollTop = itemCount - visibleCount;
                                    break;
                                }
                                // Otherwise the match becomes the top row.
                                scrollTop = selectedIndex;
                                break;
                            }
                        }
                        // Page 11 waits up to 30 seconds for the send result and then sets status
                        // 3 in both places; title 34 then replaces the page title, and title 36 is
                        // used when recommendAvailable is false.
                        if (currentPage == 11) {
                            requestStatus = AppState.status;
                            if (requestStatus == 1) {
                                if (System.currentTimeMillis() - waitStartTime <= 30000L) {
                                    break;
                                }
                                requestStatus = 3;
                                AppState.status = 3;
                            }
                            softKeys |= 2;
                            if (requestStatus == 3) {
                                titleTextId = 34;
                            } else if (!recommendAvailable) {
                                titleTextId = 36;
                            }
                        }
                        switch (key) {
                            case 3:
                            case 21:
                                // Up keys: scrolling follows when the selection passes the top
                                // row; on page 5 the hint shows only for a row with a link.
                                if (listPage && selectedIndex > 0) {
                                    selectedIndex--;
                                    if (selectedIndex - scrollTop < 0) {
                                        scrollTop--;
                                    }
                                    showHint = currentPage == 5 && listUrls[listGroup][selectedIndex] != null && listUrls[listGroup][selectedIndex].length() > 0;
                                }
                                break outer;
                            case 5:
                            case 23:
                                if (pageCount <= 1) {
                                    break outer;
                                }
                                if (currentPage != 9 && currentPage != 10) {
                                    if (phoneBookPage || giftMode) {
                                        break outer;
                                    }
                                    // Left from position 0 wraps to the last page; when that is
                                    // the trailing 9 of gift mode, it goes to page 12, three from
                                    // the end.
                                    if (pageIndex-- == 0) {
                                        pageIndex = pageCount - 1;
                                        if (pages[pageIndex] == 9) {
                                            pageIndex = pageCount - 3;
                                        }
                                    }
                                } else {
                                    // On pages 9 and 10, left deletes the last digit of the number
                                    // being edited.
                                    String number = contacts[contactIndex][1];
                                    if (currentPage == 10) {
                                        number = phoneNumber;
                                    }
                                    if (number.length() > 0) {
                                        number = number.substring(0, number.length() - 1);
                                    }
                                    if (currentPage == 10) {
                                        phoneNumber = number;
                                    } else {
                                        contacts[contactIndex][1] = number;
                                    }
                                }
                                // Landing on page 11 goes back five more, to page 6; with pages 0
                                // to 11 in order, left from page 0 wraps to position 11 and then
                                // to position 6.
                                if (pages[pageIndex] == 11) {
                                    pageIndex -= 5;
                                }
                                leftArrowPressed = true;
                                break;
                            case 6:
                            case 25:
                                {
                                    // Select: list pages use the selected row's link, other pages
                                    // their own.
                                    String url = pageUrls[currentPage];
                                    if (listPage && currentPage != 8) {
                                        url = listUrls[listGroup][selectedIndex];
                                    }
                                    // Ignored while a request is pending and on page 11.
                                    if (requestStatus != 1 && currentPage != 11) {
                                        // Pages 6 to 12, and any page in gift mode, move along the
                                        // chain instead of only handing over a link.
                                        if (currentPage >= 6 && currentPage <= 11 || currentPage == 12 || giftMode) {
                                            boolean sendGift = false;
                                            if (currentPage == 8) {
                                                contactIndex = selectedIndex;
                                                // Outside gift mode, any row but 0 advances twice,
                                                // past the next page; in gift mode such a row sends
                                                // the gift link with its number at once.
                                                if (contactIndex > 0 && !giftMode) {
                                                    pageIndex++;
                                                }
                                                if (giftMode && contactIndex > 0) {
                                                    sendGift = true;
                                                    url = pageUrls[12] + "&GIFT=yes&SMSF=" + encodeNumber(contacts[contactIndex][1]);
                                                }
                                            } else if (currentPage == 9 || currentPage == 10) {
                                                String number = contacts[contactIndex][1].trim();
                                                if (currentPage == 10) {
                                                    number = phoneNumber.trim();
                                                }
                                                // An empty number shows hint 37, and outside gift
                                                // mode a contact number equal to phoneNumber shows
                                                // hint 38; both clear the number being edited and
                                                // stay on the page.
                                                if (number.length() == 0 || !giftMode && contacts[contactIndex][1].compareTo(phoneNumber) == 0) {
                                                    if (currentPage == 10) {
                                                        phoneNumber = "";
                                                    } else {
                                                        contacts[contactIndex][1] = "";
                                                    }
                                                    if (number.length() == 0) {
                                                        hintTextId = 37;
                                                    } else {
                                                        hintTextId = 38;
                                                    }
                                                    layoutHint();
                                                    showHint = true;
                                                    break outer;
                                                }
                                                if (giftMode) {
                                                    sendGift = true;
                                                    url = pageUrls[12] + "&GIFT=yes&SMSF=" + encodeNumber(contacts[contactIndex][1]);
                                                }
                                            }
                                            if (currentPage == 7) {
                                                recommendIndex = selectedIndex;
                                            }
                                            // Leaving page 10 marks a request as pending, and
                                            // leaving page 12 turns on gift mode.
                                            if (!sendGift) {
                                                pageIndex++;
                                                if (currentPage == 10) {
                                                    requestStatus = 1;
                                                }
                                                if (currentPage == 12) {
                                                    giftMode = true;
                                                }
                                                enterPage();
                                                break outer;
                                            }
                                        }
                                        // Other pages, and gift sends, hand their link over
                                        // through pendingUrl.
                                        if (url != null && url.length() > 0) {
                                            pendingUrl = url;
                                        }
                                    }
                                    break outer;
                                }
                            // Keys 7 and 24 go on to the move-right code after this switch.
                            case 7:
                            case 24:
                                break;
                            case 9:
                            case 32:
                                // Down keys mirror the up keys.
                                if (listPage && selectedIndex < itemCount - 1) {
                                    selectedIndex++;
                                    if (selectedIndex - scrollTop >= visibleCount) {
                                        scrollTop++;
                                    }
                                    showHint = currentPage == 5 && listUrls[listGroup][selectedIndex] != null && listUrls[listGroup][selectedIndex].length() > 0;
                                }
                                break outer;
                            // Key 26 closes the menu outside the phone-book and gift pages, and
                            // steps back inside them.
                            case 26:
                                if (requestStatus == 1) {
                                    break outer;
                                }
                                if (!phoneBookPage && !giftMode) {
                                    state = 3;
                                    break outer;
                                }
                                // These cases undo a double step forward: page 10 reached from a
                                // row other than 0, and page 9 reached after page 8 was skipped
                                // for a single contact.
                                if (currentPage == 10 && contactIndex > 0 || currentPage == 9 && contactCount == 1) {
                                    pageIndex--;
                                }
                                // Page 11 goes back five positions in total, to page 6.
                                if (currentPage == 11) {
                                    pageIndex -= 4;
                                }
                                pageIndex--;
                                enterPage();
                                break outer;
                            default:
                                break outer;
                        }
                        // Reached after a left move and by keys 7 and 24.
                        if (pageCount <= 1) {
                            break;
                        }
                        // Right does nothing in gift mode or on phone-book pages; page 12 skips
                        // the trailing 8 and 9, page 6 skips pages 7 to 11, and passing the last
                        // position wraps to 0. With pages 0 to 12 followed by 8 and 9, right from
                        // page 12 at position 12 reaches position 14, the last, and wraps to 0.
                        if (!leftArrowPressed) {
                            if (giftMode) {
                                break;
                            }
                            if (currentPage == 12) {
                                pageIndex += 2;
                            }
                            if (phoneBookPage) {
                                break;
                            }
                            if (currentPage == 6) {
                                pageIndex += 5;
                            }
                            if (pageIndex++ == pageCount - 1) {
                                pageIndex = 0;
                            }
                            rightArrowPressed = true;
                        }
                        scrollTop = 0;
                        selectedIndex = 0;
                        enterPage();
                        break;
                    }
                    // Digit keys append to the phone number being edited
                    showHint = false;
                    String number = contacts[contactIndex][1];
                    if (currentPage == 10) {
                        number = phoneNumber;
                    }
                    if (number.length() < 19) {
                        if (currentPage == 10) {
                            phoneNumber = phoneNumber + (key - 1);
                            break;
                        }
                        StringBuffer buffer = new StringBuffer();
                        String[] contact = contacts[contactIndex];
                        contact[1] = buffer.append(contact[1]).append(key - 1).toString();
                    }
                    break;
                }
            case 3:
                unload(true);
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Shows the page at pageIndex: resets the selection, picks the list group, hint and soft keys,
     * and starts the contact or send request for pages 8 and 11 through AppState.
     */
    public static final void enterPage() {
        if (pages[pageIndex] > 6) {
            pageImages[pages[pageIndex]] = commonImages[6];
        }
        currentPage = pages[pageIndex];
        softKeys = 0;
        titleTextId = currentPage;
        selectedIndex = 0;
        itemCount = 0;
        scrollTop = 0;
        listPage = false;
        showHint = pageUrls[currentPage] != null && pageUrls[currentPage].length() > 0;
        if (currentPage == 3) {
            listGroup = 0;
            listPage = true;
        }
        if (currentPage == 4) {
            listGroup = 1;
            listPage = true;
        }
        if (currentPage == 5) {
            listGroup = 2;
            listPage = true;
            showHint = listUrls[listGroup][0] != null && listUrls[listGroup][0].length() > 0;
        }
        if (currentPage == 6) {
            phoneNumber = "";
            showHint = true;
        } else if (currentPage == 7) {
            listGroup = 3;
            listPage = true;
        }
        // List pages take their row count from listSizes; page 8 gets its count from update once
        // contacts arrive.
        if (listPage) {
            itemCount = listSizes[listGroup];
        } else if (currentPage == 8) {
            listPage = true;
            requestStatus = 1;
            AppState.status = 1;
            AppState.contactsRequested = true;
        } else if (currentPage == 11) {
            showHint = false;
            requestStatus = 1;
            AppState.status = 1;
            waitStartTime = System.currentTimeMillis();
            AppState.smsRequested = true;
        }
        phoneBookPage = currentPage > 6 && currentPage <= 11;
        if (currentPage == 12) {
            giftMode = false;
        }
        // The left soft key shows with a hint, on list pages, and on pages 7 to 10 when no request
        // is pending.
        if (showHint || listPage || currentPage > 6 && currentPage < 11 && requestStatus != 1) {
            softKeys |= 1;
        }
        // The right soft key is hidden only on phone-book pages while a request is pending.
        if (!phoneBookPage || requestStatus != 1) {
            softKeys |= 2;
        }
        dotsCounter = 0;
        hintTextId = 13;
        if (currentPage < 3) {
            hintTextId = 14;
        } else if (currentPage == 6) {
            hintTextId = recommendAvailable ? 41 : 42;
        } else if (currentPage == 12) {
            hintTextId = 44;
        }
        layoutHint();
    }

    public static final void buildSmsText(String number, String unused) {
        smsText = getText(32) + listUrls[3][recommendIndex] + "&SMSS=" + encodeNumber(number);
    }

    // Maps each digit to a letter ('0' -> 'A', '1' -> 'B', ...)
    public static final String encodeNumber(String number) {
        char[] chars = new char[number.length()];
        for (int n = 0; n < number.length(); n++) {
            // Other characters shift the same way, so '+' (43) becomes '<' (60).
            chars[n] = (char) (65 + (number.charAt(n) - 48));
        }
        return new String(chars);
    }

    /**
     * Measures the hint with a null Graphics through measureOnly; the box is 4 px wider than the
     * text and as tall. It is centred on the screen for pages 0 to 2 and otherwise sits 40 px
     * above the bottom, so a 20 px box starts at y 260.
     */
    public static final void layoutHint() {
        measureOnly = true;
        drawText(hintTextId, null, 0, 0, Graphics.VCENTER | Graphics.HCENTER);
        hintWidth = textWidth + 4;
        hintHeight = textHeight - 2 + 2;
        hintX = 120 - hintWidth / 2;
        hintY = 160 - hintHeight / 2;
        if (currentPage >= 3) {
            hintY = 320 - hintHeight - 40;
        }
    }

    /**
     * Draws the frame for the current state; in state 1 the images loaded by loadResources must be
     * present.
     */
    public static final void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, 240, 320);
        if (!enabled) {
            return;
        }
        String[][] contacts = AppState.contacts;
        switch (state) {
            case 0:
                // Loading screen: black background, progress bar at y 160 and the loading text
                // just above it.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawLoadingBar(g, 160, 180, loadStep, lastLoadStep);
                g.setColor(16777215);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString(loadingText, 120, 155, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            case 1:
                {
                    graphics.setClip(0, 0, 240, 320);
                    int inputWidth = 0;
                    int edgeColor = 0;
                    int centerColor = 250;
                    int frameColor = 16711680;
                    // Pages 6 to 12 use a different gradient and a white list frame.
                    if (currentPage == 6 || phoneBookPage || currentPage == 12) {
                        frameColor = 16777215;
                        edgeColor = 8388736;
                        centerColor = 16711808;
                    }
                    drawGradient(graphics, 0, 0, 240, 320, edgeColor, centerColor);
                    if ((softKeys & 1) != 0) {
                        graphics.drawImage(commonImages[5], 2, 318, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    if ((softKeys & 2) != 0) {
                        graphics.drawImage(commonImages[4], 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    int imageY = 10;
                    int titleY = 39;
                    // Anchor 17 is TOP | HCENTER and anchor 3 is VCENTER | HCENTER.
                    int titleAnchor = 17;
                    boolean hasImage = pageImages[currentPage] != null;
                    boolean drawTitle = true;
                    if (currentPage < 3) {
                        imageY = 15;
                        // Pages 0 to 2 centre the title below the image; with an image 100 px
                        // high, titleY is 160 + 115 / 2 = 217.
                        titleY = 160 + (15 + pageImages[currentPage].getHeight()) / 2;
                        titleAnchor = 3;
                    } else if (!listPage && !phoneBookPage || currentPage == 11) {
                        titleAnchor = 3;
                        titleY = 160;
                    }
                    // While page 11 waits, the waiting text replaces the title.
                    if (currentPage == 11 && requestStatus == 1) {
                        drawWaiting(graphics, 33);
                        drawTitle = false;
                    }
                    if (currentPage == 12) {
                        drawText(43, graphics, 120, 39, Graphics.TOP | Graphics.HCENTER);
                    }
                    graphics.setColor(16777200);
                    if (currentPage == 6) {
                        drawText(39, graphics, 120, 39, Graphics.TOP | Graphics.HCENTER);
                        if (recommendAvailable) {
                            int step = lineHeight + lineSpacing;
                            // Text 40 is drawn one line below titleY and the title moves one line
                            // up, so both stay around the same centre.
                            drawText(40, graphics, 120, titleY + step, Graphics.VCENTER | Graphics.HCENTER);
                            titleY -= step;
                        }
                    }
                    // Pages 9 and 10 show the number in a box, and its measured width positions
                    // the blinking cursor.
                    if (currentPage == 9 || currentPage == 10) {
                        graphics.drawRect(20, 80, 200, 20);
                        drawHint(graphics);
                        if (currentPage == 10 && !showHint) {
                            drawText(35, graphics, 120, 294, Graphics.VCENTER | Graphics.HCENTER);
                        }
                        String number = phoneNumber;
                        if (currentPage == 9) {
                            number = contacts[contactIndex][1];
                        }
                        drawText(number, graphics, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
                        inputWidth = textWidth;
                    }
                    if (currentPage == 8) {
                        graphics.drawRect(10, 69, 220, 221);
                        if (requestStatus == 1) {
                            drawWaiting(graphics, 30);
                            return;
                        }
                        // Contact list: up to 10 rows 22 px apart, centred at 80, 102, 124 and on;
                        // arrows appear when the list does not fit and the selection is not at
                        // that end.
                        visibleCount = Math.min(itemCount, 10);
                        if (visibleCount < itemCount) {
                            if (selectedIndex > 0) {
                                drawArrow(graphics, 120, 59, 16, 65535, true, false);
                            }
                            if (selectedIndex < itemCount - 1) {
                                drawArrow(graphics, 120, 300, 16, 65535, true, true);
                            }
                        }
                        int rowY = 69;
                        for (int row = scrollTop; row < scrollTop + visibleCount; row++) {
                            String name = contacts[row][0];
                            rowY += 11;
                            drawText(name, graphics, 120, rowY, Graphics.VCENTER | Graphics.HCENTER);
                            if (row == selectedIndex) {
                                // The arrows beside the selected name use the width drawText has
                                // just measured.
                                drawArrow(graphics, 120 - textWidth / 2 - 3, rowY + 0, 11, 16711680, false, false);
                                drawArrow(graphics, 120 + textWidth / 2 + 3, rowY + 0, 11, 16711680, false, true);
                            }
                            rowY += 11;
                        }
                    } else if (listPage) {
                        // Row height is the larger of two text lines and the first row's icon,
                        // plus 6, and group 2 adds 10; lineHeight 12 with a 30 px icon gives 36.
                        int rowHeight = Math.max(2 * lineHeight, listIcons[listGroup][listEntryIds[listGroup][0]].getHeight()) + 6;
                        if (listGroup == 2) {
                            rowHeight += 10;
                        }
                        visibleCount = Math.min(itemCount, 5);
                        // Up to five rows are centred vertically; with more than two rows the list
                        // moves down by half of titleY plus the title height, measured here
                        // without drawing.
                        int listY = (320 - visibleCount * rowHeight) / 2;
                        measureOnly = true;
                        drawText(titleTextId, null, 0, 0, 0);
                        if (visibleCount > 2) {
                            listY += (titleY + textHeight) / 2;
                        }
                        if (visibleCount < itemCount) {
                            if (selectedIndex > 0) {
                                drawArrow(graphics, 120, listY - 8 - 2, 16, 65535, true, false);
                            }
                            if (selectedIndex < itemCount - 1) {
                                drawArrow(graphics, 120, listY + visibleCount * rowHeight + 8 + 2, 16, 65535, true, true);
                            }
                        }
                        int rowTop = listY;
                        for (int row = scrollTop; row < scrollTop + visibleCount; row++) {
                            int entry = listEntryIds[listGroup][row];
                            int rowCenter = rowTop + rowHeight / 2;
                            graphics.drawImage(listIcons[listGroup][entry], 27, rowCenter, Graphics.VCENTER | Graphics.LEFT);
                            // Entry 0 of group 3 is drawn with the recoloured font.
                            if (listGroup == 3 && entry < 1) {
                                fontIndex = 1;
                            }
                            drawText(listTextIds[listGroup][entry], graphics, 27 + listIcons[listGroup][entry].getWidth() + 2, rowCenter - 1, Graphics.VCENTER | Graphics.LEFT);
                            rowTop = rowCenter + rowHeight / 2;
                        }
                        // Two nested rectangles frame the selected row, 3 px inside its bounds.
                        int selectedRow = selectedIndex - scrollTop;
                        int frameHeight = rowHeight - 6;
                        int frameY = listY + rowHeight * selectedRow + 3;
                        graphics.setColor(frameColor);
                        graphics.drawRect(24, frameY, 192, frameHeight);
                        graphics.drawRect(23, frameY - 1, 194, frameHeight + 2);
                    }
                    if (hasImage) {
                        graphics.drawImage(pageImages[currentPage], 120, imageY, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (drawTitle) {
                        drawText(titleTextId, graphics, 120, titleY, titleAnchor);
                    }
                    // The hint, or the cursor on pages 9 and 10, shows during the second half of
                    // each second.
                    if (System.currentTimeMillis() % 1000L > 500L) {
                        if (currentPage != 9 && currentPage != 10) {
                            drawHint(g);
                        } else {
                            g.setColor(16777200);
                            int cursorX = 120 + inputWidth / 2 + 2;
                            g.drawLine(cursorX, 83, cursorX, 97);
                        }
                    }
                    if (pageCount <= 1) {
                        return;
                    }
                    if (!phoneBookPage) {
                        // offset sways between -3 and 4 with a 700 ms period, as |t / 50 % 14 - 7|
                        // runs from 7 down to 0 and back.
                        int offset = Math.abs(Math.abs((int) System.currentTimeMillis()) / 50 % 14 - 7) - 3;
                        int leftImage = 1;
                        int rightImage = 3;
                        // Pressed images replace the normal ones until arrowHighlightFrames passes
                        // 4.
                        if (leftArrowPressed) {
                            leftImage = 0;
                            arrowHighlightFrames++;
                        }
                        g.drawImage(commonImages[leftImage], 2 + offset, 160, Graphics.VCENTER | Graphics.LEFT);
                        if (rightArrowPressed) {
                            rightImage = 2;
                            arrowHighlightFrames++;
                        }
                        g.drawImage(commonImages[rightImage], 238 - offset, 160, Graphics.VCENTER | Graphics.RIGHT);
                        if (arrowHighlightFrames > 4) {
                            leftArrowPressed = false;
                            rightArrowPressed = false;
                            arrowHighlightFrames = 0;
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws a white triangle with a smaller coloured one inside it; an even size is reduced by
     * one, so 16 gives a half size of 7. Vertical arrows point up unless reversed, horizontal ones
     * point right unless reversed.
     */
    public static final void drawArrow(Graphics g, int x, int y, int size, int color, boolean vertical, boolean reversed) {
        int dir = reversed ? -1 : 1;
        if (size % 2 == 0) {
            size--;
        }
        g.setColor(16777215);
        if (vertical) {
            g.fillTriangle(x, y, x - (size >> 1), y + dir * (size >> 1), x + (size >> 1), y + dir * (size >> 1));
        } else {
            g.fillTriangle(x, y, x - dir * (size >> 1), y - (size >> 1), x - dir * (size >> 1), y + (size >> 1));
        }
        g.setColor(color);
        if (vertical) {
            // The inner triangle starts 1 px inside the apex and is 2 px narrower on each side.
            g.fillTriangle(x, y + dir, x - (size >> 1) + 2, y + dir * (size >> 1) - dir, x + (size >> 1) - 2,
                    y + dir * (size >> 1) - dir);
            return;
        }
        g.fillTriangle(x - dir, y, x - dir * (size >> 1) + dir, y - (size >> 1) + 2, x - dir * (size >> 1) + dir,
                y + (size >> 1) - 2);
    }

    // Draws a text followed by an animated row of dots
    public static final void drawWaiting(Graphics g, int textId) {
        // dotsCounter cycles 0 to 29, giving 1, 2 and then 3 dots for ten calls each.
        dotsCounter %= 30;
        drawText(textId, g, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        int dotX = 120 + textWidth / 2;
        for (int n = 0; n <= dotsCounter / 10; n++) {
            drawText(".", g, dotX, 160, Graphics.VCENTER | Graphics.LEFT);
            // textWidth now holds the width of the dot just drawn, so the dots sit side by side.
            dotX += textWidth;
        }
        dotsCounter++;
    }

    public static final void drawHint(Graphics g) {
        if (showHint) {
            g.setColor(16711680);
            g.fillRect(hintX, hintY, hintWidth, hintHeight);
            // Fills the box placed by layoutHint in red and draws the text from 1 px above its
            // top.
            drawText(hintTextId, g, 120, hintY - 1, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
