/*
 * Loads a font description from a resource, then measures, wraps and draws text with it, either
 * through a platform Font (type 'S') or through a strip image of glyphs (type 'G'). The
 * constructor reads the type byte, and every later query branches on it. For 'G' fonts the
 * constructor reads per-glyph widths in file order and loads the strip. buildGlyphTable then turns
 * those widths into tables indexed by character code, which getCharWidth, getGlyphOffset and
 * drawGlyphString read. wrapText measures words with getStringWidth and getSpaceWidth. After
 * unload, isLoaded is false, so the draw methods return false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    /**
     * Either 'S' or 'G' once the constructor returns, since any other value throws.
     */
    private byte type;
    private int size;
    private Font systemFont;
    private String glyphChars;
    private Image glyphImage;
    private int imageId;
    private int letterSpacing;
    private int height;
    /**
     * X position of each glyph inside the strip, indexed by character code; null until
     * buildGlyphTable runs and again after unload.
     */
    private short[] glyphOffsets;
    /**
     * Holds widths in file order while the constructor reads them; buildGlyphTable then replaces
     * it with a table indexed by character code.
     */
    private byte[] glyphWidths;
    private int spaceWidth;
    private boolean uniformWidths = false;

    /**
     * Reads an "MFF" file: signature, one skipped byte, a type byte, then type-specific fields. A
     * bad signature, unknown type, truncated file or failed image load throws
     * IllegalArgumentException.
     */
    public BitmapFont(String path) throws IllegalArgumentException {
        InputStream in = ResourceManager.getResourceStream(path);
        DataInputStream data = new DataInputStream(in);

        try {
            // The || chain stops at the first byte that does not match, and the stream is closed
            // in finally either way.
            if (data.readByte() != 'M' || data.readByte() != 'F' || data.readByte() != 'F') {
                throw new IllegalArgumentException("Incorrect file signature on " + path + ". Expected MFF signature");
            }

            // The byte after the signature is skipped without being checked.
            data.skipBytes(1);
            this.type = data.readByte();
            if (this.type == 'S') {
                this.size = data.readByte();
                // Java evaluates arguments left to right, so the three bytes are read in file
                // order as face, style and size for Font.getFont.
                this.systemFont = Font.getFont(data.readByte(), data.readByte(), data.readByte());
            } else if (this.type == 'G') {
                // Each of these fields is a single signed byte, so it lies in -128..127.
                this.size = data.readByte();
                this.height = data.readByte();
                this.letterSpacing = data.readByte();
                this.spaceWidth = data.readByte();
                // The image id and glyph count are stored as big-endian byte pairs; see
                // combineBytes.
                this.imageId = combineBytes(data.readByte(), data.readByte());
                int glyphCount = combineBytes(data.readByte(), data.readByte());
                byte[] textBytes = new byte[glyphCount];
                data.readFully(textBytes);
                // ISO-8859-1 maps each byte to the char of the same value, so glyph codes 0-255
                // equal the bytes in the file.
                this.glyphChars = new String(textBytes, "ISO-8859-1");
                this.glyphWidths = new byte[glyphCount];

                for (int i = 0; i < glyphCount; ++i) {
                    this.glyphWidths[i] = data.readByte();
                }

                // loadImage also builds the char-indexed tables, so they exist only when this
                // succeeds.
                if (!this.loadImage()) {
                    throw new IllegalArgumentException("Image with id " + this.imageId + " loading failed on " + path);
                }
            } else {
                throw new IllegalArgumentException("Unrecognized font type " + (char) this.type + " on " + path + ". ");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Reading failed on " + path);
        } finally {
            try {
                data.close();
            } catch (IOException e) {
            }
        }
    }

    private int getSpaceWidth() {
        int result = -1;
        if (this.type == 'S') {
            result = this.getStringWidth(" ");
        } else if (this.type == 'G') {
            result = this.spaceWidth;
        }

        return result;
    }

    private int getLetterSpacing() {
        int result = -1;
        if (this.type == 'S') {
            result = 0;
        } else if (this.type == 'G') {
            result = this.letterSpacing;
        }

        return result;
    }

    /**
     * For glyph fonts the char code indexes the table from buildGlyphTable. A code at or below the
     * largest glyph code but missing from the font gives 0. A code above it lands in the catch and
     * gives -1.
     */
    private int getCharWidth(char chara) {
        int result = -1;
        if (this.type == 'S') {
            result = this.systemFont.charWidth(chara);
        } else if (this.type == 'G') {
            try {
                if (this.isLoaded()) {
                    result = this.glyphWidths[chara];
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    public final int getHeight() {
        int result = -1;
        if (this.type == 'S') {
            result = this.systemFont.getHeight();
        } else if (this.type == 'G') {
            result = this.height;
        }

        return result;
    }

    public final int getSize() {
        int result = -1;
        if (this.type == 'S' || this.type == 'G') {
            result = this.size;
        }
        return result;
    }

    /**
     * For a glyph font where 'A' is 5 wide, 'B' is 7 wide and spacing is 1, "AB" gives
     * (5+1)+(7+1)-1 = 13.
     */
    public final int getStringWidth(String text) {
        int finalres;
        if (this.type == 'S') {
            finalres = this.systemFont.stringWidth(text);
        } else if (this.type == 'G') {
            int w = 0;

            int cw;
            if (this.isLoaded()) {
                for (int i = 0; i < text.length(); ++i) {
                    // A space adds spaceWidth with no letter spacing, while characters whose width
                    // is 0 or -1 add nothing.
                    if (text.charAt(i) == 32) {
                        w += this.getSpaceWidth();
                    } else if ((cw = this.getCharWidth(text.charAt(i))) > 0) {
                        w += cw + this.getLetterSpacing();
                    }
                }
            }

            // Takes back the spacing that the loop added after the last glyph; an empty string
            // therefore measures minus the letter spacing.
            finalres = w - this.getLetterSpacing();

        } else {
            finalres = -1;
        }
        return finalres;
    }

    /**
     * Splits the text into words, then fills lines greedily, keeping a running width in lineWidth
     * and starting a new line when the next word would pass maxWidth.
     */
    public final String[] wrapText(String text, int maxWidth) {
        if (text.length() == 0) {
            return new String[]{""};
        } else {
            Vector words = new Vector();
            int start = 0;

            // Splits on single spaces, so two spaces in a row give an empty word; a trailing space
            // adds no word, because the loop stops once start passes the end.
            for (int end = 0; start < text.length() && end != -1; start = end + 1) {
                if ((end = text.indexOf(' ', start)) != -1) {
                    words.addElement(text.substring(start, end));
                } else {
                    words.addElement(text.substring(start, text.length()));
                }
            }

            int lineCount = 0;
            int lineWidth = 0;
            // There are never more lines than words, so this array is large enough; it is cut to
            // lineCount + 1 entries at the end.
            String[] lines = new String[words.size()];

            String currentWord;
            for (int i = 0; i < words.size(); ++i) {
                if (lines[lineCount] == null) {
                    lines[lineCount] = "";
                }

                currentWord = (String) words.elementAt(i);
                // Each word adds its own width plus one space width, the trailing space included.
                lineWidth += this.getStringWidth(currentWord) + this.getSpaceWidth();
                // A line ending in "\n " means its last word ended with a newline, which forces
                // the next word onto a new line.
                if (lineWidth <= maxWidth && !lines[lineCount].endsWith("\n ")) {
                    lines[lineCount] = lines[lineCount] + currentWord + " ";
                } else {
                    // A word that overflows an empty line stays on it, so a single word wider than
                    // maxWidth gets a line of its own rather than an empty line before it.
                    if (!lines[lineCount].equals("")) {
                        ++lineCount;
                    }

                    // With space width 4, words 10 wide and maxWidth 30, "aa bb cc" runs 14, 28,
                    // then 42; this resets the width to 14, giving lines "aa bb" and "cc".
                    lineWidth = this.getStringWidth(currentWord) + this.getSpaceWidth();
                    lines[lineCount] = currentWord + " ";
                }
            }

            for (int i = 0; i <= lineCount; ++i) {
                // trim removes the trailing space and any newline left by a forced break.
                lines[i] = lines[i].trim();
            }

            String[] adjustedLines = new String[lineCount + 1];
            System.arraycopy(lines, 0, adjustedLines, 0, lineCount + 1);
            words.setSize(0);
            return adjustedLines;
        }
    }

    /**
     * Wraps each input line on its own and joins the results, so existing line boundaries are
     * kept; null or empty input gives one empty line.
     */
    public final String[] wrapTextLines(String[] lines, int maxWidth) {
        if (lines != null && lines.length != 0) {
            Vector words = new Vector();

            for (int i = 0; i < lines.length; ++i) {
                String[] lines2 = this.wrapText(lines[i], maxWidth);

                for (int i2 = 0; i2 < lines2.length; ++i2) {
                    words.addElement(lines2[i2]);
                }
            }

            String[] result = new String[words.size()];
            words.copyInto(result);
            return result;
        } else {
            return new String[]{""};
        }
    }

    public final boolean drawString(String toDraw, int x, int y, int anchor, Graphics g) {
        boolean result = false;
        if (toDraw != null) {
            if (this.type == 'S') {
                result = this.drawSystemString(toDraw, x, y, anchor, g);
            } else if (this.type == 'G') {
                result = this.drawGlyphString(toDraw, x, y, anchor, g);
            }
        }

        return result;
    }

    private boolean drawSystemString(String toDraw, int x, int y, int anchor, Graphics g) {
        if (this.isLoaded()) {
            int localX = x;
            // BOTTOM and VCENTER move y up by the full or half height; RIGHT and HCENTER move x
            // left by the full or half width.
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.systemFont.getHeight();
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= this.systemFont.getHeight() / 2;
            }

            if ((anchor & Graphics.RIGHT) != 0) {
                localX = x - this.getStringWidth(toDraw);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                localX = x - this.getStringWidth(toDraw) / 2;
            }

            g.setFont(this.systemFont);
            // Always drawn with TOP|LEFT, since the anchor is already applied to x and y.
            g.drawString(toDraw, localX, y, Graphics.TOP | Graphics.LEFT);
            return true;
        } else {
            return false;
        }
    }

    private boolean drawGlyphString(String toDraw, int x, int y, int anchor, Graphics g) {
        if (this.isLoaded()) {
            int localX = x;
            // setClip below replaces the caller's clip, so it is saved here, intersected with each
            // glyph's cell and restored after the loop.
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= this.getHeight();
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= this.getHeight() / 2;
            }

            if ((anchor & Graphics.RIGHT) != 0) {
                localX = x - this.getStringWidth(toDraw);
            } else if ((anchor & Graphics.HCENTER) != 0) {
                localX = x - this.getStringWidth(toDraw) / 2;
            }

            int letters = toDraw.length();

            // Each glyph is cut out of the strip image by clipping to its cell
            for (int i = 0; i < letters; ++i) {
                char ch;
                // Characters missing from glyphChars draw nothing and advance by the space width,
                // which includes a space unless the font lists one.
                if (this.hasGlyph(ch = toDraw.charAt(i))) {
                    g.setClip(localX, y, this.getCharWidth(ch), this.getHeight());
                    g.clipRect(clipX, clipY, clipW, clipH);
                    // The strip is drawn shifted left by the glyph's offset, so with offset 5 at
                    // localX 20 it starts at 15, and the clip shows strip columns 5 onward.
                    g.drawImage(this.getGlyphImage(), localX - this.getGlyphOffset(ch), y, Graphics.TOP | Graphics.LEFT);
                    localX += this.getCharWidth(ch) + this.getLetterSpacing();
                } else {
                    localX += this.getSpaceWidth();
                }
            }

            // Restores the caller's clip, which the loop replaced for each glyph.
            g.setClip(clipX, clipY, clipW, clipH);
            return true;
        } else {
            return false;
        }
    }

    private boolean isLoaded() {
        boolean result = false;
        if (this.type == 'S' && this.systemFont != null) {
            result = true;
        } else if (this.type == 'G' && this.glyphImage != null && this.glyphOffsets != null && this.glyphWidths != null) {
            result = true;
        }

        return result;
    }

    public final void unload() {
        if (this.type == 'S') {
            this.systemFont = null;
        } else if (this.type == 'G') {
            this.glyphImage = null;
            this.glyphOffsets = null;
            this.glyphWidths = null;
        }
    }

    /**
     * (0x01, 0x02) gives 258; the short cast makes pairs with the high bit set negative, so (0xFF,
     * 0xFE) gives -2.
     */
    private static int combineBytes(byte high, byte low) {
        return (short) (((high & 255) << 8) + (low & 255));
    }

    /**
     * Must run while glyphWidths still holds the file-order widths, because buildGlyphTable reads
     * them by glyph index.
     */
    private boolean loadImage() {
        if (!this.isLoaded()) {
            this.glyphImage = ResourceManager.getImage(this.imageId);
            if (this.glyphImage == null) {
                return false;
            }

            this.buildGlyphTable(this.glyphWidths, this.glyphChars);
        }

        return true;
    }

    // Builds per-character lookup tables of widths and x offsets into the glyph strip
    private void buildGlyphTable(byte[] widths, String chars) {
        // Chars "AB" with widths {5, 7} give maxCode 66 and 67-entry tables: 'A' gets offset 0 and
        // width 5, and 'B' gets offset 5 and width 7, so glyphs sit left to right in file order.
        int glyphCount = chars.length();
        boolean uniformWidth = this.uniformWidths;
        char maxCode = 0;

        char current;
        for (int i = 0; i < glyphCount; ++i) {
            if ((current = chars.charAt(i)) > maxCode) {
                maxCode = current;
            }
        }

        this.glyphOffsets = new short[maxCode + 1];
        this.glyphWidths = new byte[maxCode + 1];
        short position = 0;

        for (int i = 0; i < glyphCount; ++i) {
            current = chars.charAt(i);
            this.glyphOffsets[current] = position;
            if (!uniformWidth) {
                this.glyphWidths[current] = widths[i];
                position = (short) (position + widths[i]);
            } else {
                // In uniform mode every glyph takes the first width, and offsets step by that
                // width.
                this.glyphWidths[current] = widths[0];
                position = (short) (position + widths[0]);
            }
        }

    }

    private boolean hasGlyph(char chara) {
        // Checks the character list from the file, not the width table, so a listed glyph of width
        // 0 still counts.
        if (this.glyphChars.indexOf(chara) >= 0) {
            return true;
        }
        return false;
    }

    private Image getGlyphImage() {
        Image result = null;
        if (this.isLoaded()) {
            result = this.glyphImage;
        }

        return result;
    }

    private int getGlyphOffset(char chara) {
        short result = -1;
        if (this.isLoaded()) {
            // Returns -1 only when the font is not loaded; drawGlyphString calls this only after
            // its own isLoaded check.
            result = this.glyphOffsets[chara];
        }

        return result;
    }
}
