/*
 * Checks how ResourceManager loads bundled files, and checks two classes built on them. Images
 * come from numbered archives through a cache, the help text splits into sections, saved fields
 * round-trip through the record store, and times are formatted from ticks. BitmapFont wraps and
 * clips text, and KeyframeAnimation parses layouts and plays their keyframes. Results are read
 * back through pixel colours and, where needed, through private fields by name.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Reading the game's files: image archives, texts, saved data, fonts and layouts. */
public class RulesResourceTest {

    @Before
    public void stopLoop() {
        quiet();
    }

    @Test
    public void archivesGiveImagesAndPaletteSwaps() {
        // Image 5002 is 120 by 32; a second getImage returns the cached object, while
        // getImageUncached gives a different one.
        Image runner = ResourceManager.getImage(5002);
        assertEquals(120, runner.getWidth());
        assertEquals(32, runner.getHeight());
        assertSame(runner, ResourceManager.getImage(5002));
        assertNotSame(runner, ResourceManager.getImageUncached(5002));
        assertEquals(64, ResourceManager.getImage(5024).getWidth());
        // 5024 still gives an image, while 5025 gives null.
        assertNull(ResourceManager.getImage(5025));
        Image base = ResourceManager.getImage(5004);
        // 6001 is a palette swap of 5004: the same size, but the top-left pixel has a different
        // colour.
        Image swapped = ResourceManager.getImage(6001);
        assertEquals(base.getWidth(), swapped.getWidth());
        assertEquals(0x3C8C3C, pixel(base, 0, 0));
        assertEquals(0x964678, pixel(swapped, 0, 0));
        // Loading a list sorts it in place; releasing keeps only the listed ids.
        int[] ids = {5003, 5000, 5002, 5001, 5000};
        ResourceManager.loadImages(ids);
        assertArrayEquals(new int[] {5000, 5000, 5001, 5002, 5003}, ids);
        ResourceManager.releaseImagesExcept(new int[] {5001});
        // The cache is indexed from 5000, so slot 1 holds 5001, the only id kept.
        Image[] cache = get(ResourceManager.class, "imagesFrom5000");
        assertNotNull(cache[1]);
        assertNull(cache[0]);
        assertNull(cache[2]);
    }

    @Test
    public void helpFileGivesEachSectionWithoutMarkers() {
        String[] about = ResourceManager.getHelpSection(0);
        String[] help = ResourceManager.getHelpSection(1);
        String[] rules = ResourceManager.getHelpSection(2);
        // The second line of section 0 ends with ': 1.0.0', and no section repeats a line from the
        // section before it.
        assertTrue(about[1].endsWith(": 1.0.0"));
        assertFalse(about[0].startsWith("."));
        assertFalse(Arrays.asList(help).contains(about[0]));
        assertFalse(Arrays.asList(rules).contains(help[help.length - 1]));
        for (String[] section : new String[][] {about, help, rules}) {
            for (String line : section) {
                assertFalse(line, line.startsWith("."));
            }
        }
        assertEquals(66, ResourceManager.langStrings.length);
    }

    @Test
    public void savedDataRoundTripsThroughTheRecordStore() {
        ResourceManager.bestTime = 1234;
        ResourceManager.savedName = "ZED";
        ResourceManager.savedCode = "555";
        // saveData reports success, and the fields are then overwritten so that loadSavedData must
        // restore them from the store.
        assertTrue(ResourceManager.saveData());
        ResourceManager.bestTime = 1;
        ResourceManager.savedName = "";
        ResourceManager.savedCode = "";
        ResourceManager.loadSavedData();
        assertEquals(1234, ResourceManager.bestTime);
        assertEquals("ZED", ResourceManager.savedName);
        assertEquals("555", ResourceManager.savedCode);
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        // Times count ticks, twelve to a second, rounded down: 59 ticks is 4 seconds, 900 is 75
        // seconds or 01:15, 8640 is 12:00, and 0 shows as --:--.
        assertEquals("--:--", ResourceManager.formatTime(0));
        assertEquals("00:04", ResourceManager.formatTime(59));
        assertEquals("01:15", ResourceManager.formatTime(12 * 75));
        assertEquals("12:00", ResourceManager.formatTime(12 * 720));
        assertEquals(4, ResourceManager.toSeconds(59));
    }

    @Test
    public void textWrapsGreedilyAndDrawsInsideTheClip() {
        BitmapFont font = ResourceManager.getFont(1);
        // word is one 'abcd' plus a space, so a limit of 2 * word fits 'abcd abcd' but not a third
        // word.
        int word = font.getStringWidth("abcd") + font.getStringWidth(" ");
        assertArrayEquals(new String[] {""}, font.wrapText("", 100));
        assertArrayEquals(new String[] {"abcd abcd", "abcd"}, font.wrapText("abcd abcd abcd", 2 * word));
        // At 2 * word - 1 a word wider than the limit is not split; it gets a line of its own, and
        // the words around it wrap to their own lines.
        assertArrayEquals(new String[] {"abcd", "abcdefghijklmnop", "abcd"},
                font.wrapText("abcd abcdefghijklmnop abcd", 2 * word - 1));
        assertArrayEquals(new String[] {"abcd", "abcd", "abcd"},
                font.wrapTextLines(new String[] {"abcd abcd", "abcd"}, word));
        // wrapTextLines wraps each given line on its own, and for null it gives a single empty
        // line, as wrapText does for an empty string.
        assertArrayEquals(new String[] {""}, font.wrapTextLines(null, word));
        // Glyphs are drawn inside the caller's clip only.
        Image screen = Image.createImage(176, 220);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setClip(0, 0, 20, 220);
        font.drawString("WWWWWWWW", 0, 0, 20, g);
        // Only the rows of the first text line are scanned; any lit pixel at x 20 or more would
        // have been drawn outside the clip.
        int inside = 0, outside = 0;
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < font.getHeight(); y++) {
                if (pixel(screen, x, y) != 0) {
                    if (x < 20) {
                        inside++;
                    } else {
                        outside++;
                    }
                }
            }
        }
        assertTrue(inside > 0);
        assertEquals(0, outside);
    }

    @Test
    public void layoutsParseShapesAndPlayTheirKeys() {
        try {
            // Block 0 of keys.bvg is refused with IllegalArgumentException while it is being
            // constructed.
            new KeyframeAnimation("keys.bvg", 0);
            fail("a truncated block is refused");
        } catch (IllegalArgumentException expected) {
        }
        // A looping layout without keys, so of duration 0, advances like any other.
        KeyframeAnimation still = new KeyframeAnimation("screens.bvg", 7);
        still.looping = true;
        still.advance();
        still.advance();
        KeyframeAnimation layout = new KeyframeAnimation("keys.bvg", 1);
        assertEquals(176, layout.width);
        layout.setOffset(5, 7);
        // setOffset adds 5 and 7 to properties 1 and 2 of shape 2, whose raw values are therefore
        // 20 and 30, but leaves property 3 at 40; property 5 is compared without its top byte.
        assertEquals(25, layout.getProperty(2, 1));
        assertEquals(37, layout.getProperty(2, 2));
        assertEquals(40, layout.getProperty(2, 3));
        assertEquals(0x0000FF, layout.getProperty(2, 5) & 0xFFFFFF);
        layout.setOffset(0, 0);
        Image screen = Image.createImage(176, 220);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        int[] xs = new int[4];
        for (int tick = 0; tick < 4; tick++) {
            layout.advance();
            // Property 1 of shape 1 moves by 3 on each advance and is read after each one: 0, 3,
            // 6, 9.
            xs[tick] = layout.getProperty(1, 1);
        }
        assertArrayEquals(new int[] {0, 3, 6, 9}, xs);
        layout.paint(g);
        // After four advances shape 1 is drawn in red over (10,5).
        assertEquals(0xFF0000, pixel(screen, 10, 5));
        // The shape hidden by flag bit 1 is never drawn.
        assertEquals(0, pixel(screen, 30, 40));
        layout.advance();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        layout.paint(g);
        // After the fifth advance nothing is drawn at (10,5).
        assertEquals(0, pixel(screen, 10, 5));
        layout.advance();
        layout.advance();
        // The screen is not cleared before this paint, but (10,5) was black after the last one, so
        // this red comes from the paint after seven advances.
        layout.paint(g);
        assertEquals(0xFF0000, pixel(screen, 10, 5));
        // setVisible(1, false) keeps shape 1 out of paint.
        layout.setVisible(1, false);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        layout.paint(g);
        assertEquals(0, pixel(screen, 10, 5));
    }
}
