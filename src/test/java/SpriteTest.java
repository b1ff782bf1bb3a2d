import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Sprite's frame-data animation, boxes and drawing, on the phone while the game waits on its
 * title.
 */
public class SpriteTest {

    // Animation 0 loops over two subframes, 2 and 3 ticks long, with box 0 in slot 5; the first
    // subframe carries a frame box. Animation 8 plays one 2-tick subframe once.
    private static final byte[] FRAMES = {
        (byte) 0xA0, 2, 5, 0, 3,
        12, 0, 0, 0, 2, 0, 0, 0, 1, 2, 3, 4,
        4, 0, 0, 0, 3, 0, 0, 0,
        -4, -8, 6, 8,
        0, 0, 0,
        0, 1, 0, 0,
        4, 0, 0, 0, 2, 0, 0, 0,
    };

    @ClassRule
    public static final ExternalResource GAME = Phone.onTitle();

    @Test
    public void subframesStepByTheirDelays() {
        Sprite sprite = new Sprite();
        sprite.frameData = FRAMES;
        sprite.setFrame(0);
        // The 2-tick subframe is done after one advance; the next advance moves on to the 3-tick
        // one.
        assertFalse(Sprite.isFrameDone(sprite));
        sprite.advance();
        assertTrue(Sprite.isFrameDone(sprite));
        sprite.advance();
        assertFalse(Sprite.isFrameDone(sprite));
        sprite.advance();
        sprite.advance();
        assertTrue(Sprite.isFrameDone(sprite));
        // The loop wraps to the first subframe, whose frame box comes back.
        sprite.advance();
        assertFalse(Sprite.isFinished(sprite));
        assertEquals(1 << 8, sprite.cellCoords[4]);
        // The one-shot animation holds its last subframe once its ticks are done.
        sprite.setFrame(8);
        sprite.advance();
        sprite.advance();
        assertTrue(Sprite.isFinished(sprite));
        assertTrue(Sprite.isFrameDone(sprite));
    }

    @Test
    public void boxesLandInCellCoordsAndMirror() {
        Sprite sprite = new Sprite();
        sprite.frameData = FRAMES;
        sprite.setFrame(0);
        // Values are in 24.8: the box holds left -4, top -8, right 2, bottom 0.
        assertArrayEquals(new int[] {-4 << 8, -8 << 8, 2 << 8, 0, 1 << 8, 2 << 8, 4 << 8, 6 << 8},
                Arrays.copyOf(sprite.cellCoords, 8));
        sprite.advance();
        sprite.advance();
        // The second subframe has no frame box, so slot 6 clears.
        assertEquals(0, sprite.cellCoords[6]);
        sprite.setAnchorFlip(sprite.anchor, (byte) 2);
        // Mirroring negates and swaps the edges: left becomes -2 and right becomes 4.
        assertEquals(-2 << 8, sprite.cellCoords[0]);
        assertEquals(4 << 8, sprite.cellCoords[2]);
    }

    @Test
    public void renderDrawsOnlyWhenVisible() {
        Sprite sprite = new Sprite();
        sprite.frameData = FRAMES;
        sprite.regionTable = new byte[] {0, 0, 4, 4};
        sprite.imageBank = GameEngine.createBuffer(8, 8);
        sprite.imageBank.graphics.setColor(0xFF0000);
        sprite.imageBank.graphics.fillRect(0, 0, 8, 8);
        sprite.setFrame(0);
        sprite.posX = 10 << 8;
        sprite.posY = 20 << 8;
        // With zero offsets, map pixels and screen pixels are the same.
        GameView.offsetX = 0;
        GameView.offsetY = 0;
        Image screen = Image.createImage(32, 32);
        int[] rgb = new int[1];
        // The sprite starts visible, so one toggle hides it and the new mutable image stays white.
        sprite.toggleVisible();
        sprite.render(screen.getGraphics());
        screen.getRGB(rgb, 0, 1, 12, 22, 1, 1);
        assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
        sprite.toggleVisible();
        sprite.render(screen.getGraphics());
        screen.getRGB(rgb, 0, 1, 12, 22, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
    }

}
