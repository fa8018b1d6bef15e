/*
 * Tests how AnimatedSprite cuts frames, orders them, applies transforms around a reference pixel
 * and detects overlap hits, and how TileMap paints under a clip. The sheet helper builds solid
 * test images, so results can be read back as pixel colours.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Sprites' frames, transforms and hits, and the tile map's painting. */
public class RulesSpriteTest {

    @Before
    public void stopLoop() {
        quiet();
    }

    /**
     * Paints stripes of width / colours.length from left to right, one per colour; because of
     * integer division, any leftover columns stay unpainted.
     */
    private static Image sheet(int width, int height, int... colours) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        int part = width / colours.length;
        for (int i = 0; i < colours.length; i++) {
            g.setColor(colours[i]);
            g.fillRect(i * part, 0, part, height);
        }
        return image;
    }

    @Test
    public void framesAreCutRowByRowAndPlayedInOrder() {
        AnimatedSprite sprite = new AnimatedSprite(sheet(64, 32, 0), 16, 16);
        // A 64 by 32 image in 16 by 16 cells gives 4 columns by 2 rows, and frame 5 is row 1,
        // column 1, at (16, 16).
        assertEquals(8, sprite.frameCount);
        assertEquals(16, sprite.frameX[5]);
        assertEquals(16, sprite.frameY[5]);
        sprite.setFrameOrder(new int[] {3, 1});
        // frameIndex is the position in the set order, not the frame number: it goes from 0 to 1,
        // then wraps to 0.
        sprite.nextFrame();
        assertEquals(1, sprite.frameIndex);
        sprite.nextFrame();
        assertEquals(0, sprite.frameIndex);
        sprite.setFrameOrder(null);
        assertEquals(8, sprite.getFrameCount());
        try {
            sprite.setFrameOrder(new int[] {8});
            fail("no frame 8");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            // 24 does not divide 64, so the constructor refuses this cell size.
            new AnimatedSprite(sheet(64, 32, 0), 24, 16);
            fail("cells must tile the image");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void transformsKeepTheReferencePixel() {
        AnimatedSprite sprite = new AnimatedSprite(sheet(32, 8, 0), 16, 8);
        sprite.setPosition(100, 50);
        assertEquals(100, sprite.offsetX);
        sprite.setTransform(2);
        // Under transform 2 the offset drops by 15, one less than the cell width of 16, so the
        // reference pixel stays at x 100.
        assertEquals(85, sprite.offsetX);
        sprite.setTransform(5);
        // Transform 5 swaps the cell's sides to 8 by 16; the out-of-range value 8 throws and
        // leaves the transform at 5.
        assertEquals(8, sprite.cellWidth);
        assertEquals(16, sprite.cellHeight);
        try {
            sprite.setTransform(8);
            fail("no transform 8");
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(5, sprite.transform);
        sprite.setReference(8, 8);
        sprite.setTransform(0);
        sprite.setPosition(100, 50);
        assertEquals(50, sprite.getBottom());
        // With the reference at (8,8) and no transform, position (100,50) puts the top at 50 - 8 =
        // 42, and getBottom gives 42 + 8 = 50.
        assertEquals(42, sprite.offsetY);
    }

    @Test
    public void hitsNeedOverlapNotTouch() {
        AnimatedSprite a = new AnimatedSprite(sheet(16, 16, 0), 16, 16);
        AnimatedSprite b = new AnimatedSprite(sheet(16, 16, 0), 16, 16);
        b.setPosition(16, 0);
        // A cell ending at x 16 and one starting at x 16 only touch; at (15,15) they share one
        // pixel and hit with either flag.
        assertFalse(a.collidesWith(b, false));
        b.setPosition(15, 15);
        assertTrue(a.collidesWith(b, false));
        assertTrue(a.collidesWith(b, true));
        b.visible = false;
        // Once b is hidden, the same overlap no longer counts as a hit.
        assertFalse(a.collidesWith(b, false));
    }

    @Test
    public void tileMapPaintsTheCellsInTheClip() {
        // Tile 1 is the red half of the sheet and tile 2 the blue half; row 0 alternates them with
        // red in the even columns, and row 1 stays 0.
        TileMap map = new TileMap(10, 2, sheet(58, 29, 0xFF0000, 0x0000FF), 29, 29);
        for (int column = 0; column < 10; column++) {
            map.cells[column][0] = (byte) (column % 2 + 1);
        }
        map.setOrigin(-10, 0);
        Image screen = Image.createImage(176, 220);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setClip(100, 0, 30, 220);
        map.paint(g);
        // paint leaves the caller's clip as it was.
        assertEquals(100, g.getClipX());
        assertEquals(30, g.getClipWidth());
        assertEquals(0, pixel(screen, 50, 5));
        // With the origin at -10, x 100 is 110 into the map, in column 3 (blue), and x 129 is in
        // column 4 (red); x 50 and x 131 lie outside the clip.
        assertEquals(0x0000FF, pixel(screen, 100, 5));
        assertEquals(0xFF0000, pixel(screen, 129, 5));
        assertEquals(0, pixel(screen, 131, 5));
        // Row 1 holds 0, so nothing is drawn there.
        assertEquals(0, pixel(screen, 110, 40));
        assertEquals(2, map.cellAt(3, 0));
    }
}
