import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * GameEngine's own jobs, on the phone while the game waits on its title.
 */
public class GameEngineTest {

    @ClassRule
    public static final ExternalResource GAME = Phone.onTitle();

    @Test
    public void packsReadEntriesAndKeepTheSharedCacheApart() {
        GameEngine.resetCache(-1);
        ByteReader level = GameEngine.getBuffer(5);
        // 16 header bytes, four 4-byte ints, then 18 * 22 tile bytes.
        assertEquals(16 + 18 * 22, GameEngine.getEntrySize(level));
        assertEquals(18, GameEngine.readInt(level));
        assertEquals(22, GameEngine.readInt(level));
        // Skips the header to cell (0, 0), a wall.
        level.position = 16;
        assertEquals(2, GameEngine.readByte(level));
        assertArrayEquals(new byte[] {2, 2}, GameEngine.readBytes(level, 2));
        // Loading the shared 'i' pack leaves the slot of group 'l' as it was.
        assertEquals(41, GameEngine.getData(3).length);
        assertEquals(48, GameEngine.getImage(0).image.getWidth());
        // Entry 6 is level 2, 24 columns wide.
        assertEquals(24, GameEngine.readInt(GameEngine.getBuffer(6)));
        // A new scene drops the slot but keeps the shared cache; the next read loads the slot again.
        GameEngine.resetCache(2);
        assertEquals(18, GameEngine.readInt(GameEngine.getBuffer(5)));
        assertEquals(12, GameEngine.getData(2).length);
    }

    @Test
    public void patchImageSwapsThePalette() {
        byte[] palette = GameEngine.createPixelBuffer(16);
        GameEngine.setPixel(palette, 1, GameEngine.packColor(0x12, 0x34, 0x56));
        ImageBank tileset = GameEngine.getImage(0);
        ImageBank patched = GameEngine.patchImage(tileset, 0, palette, -1);
        assertNotSame(tileset, patched);
        assertArrayEquals(palette, GameEngine.getPalette(patched));
        assertArrayEquals(palette, GameEngine.getEmbeddedData(patched.pngData));
        // 33 is the first chunk after the 8-byte PNG signature and the 25-byte IHDR chunk.
        assertChunkCrc(patched.pngData, 33);
        assertEquals(0xFF123456, pixel(patched.image, 0, 0));
        // With transparent index 1, a tRNS chunk after PLTE keeps entry 0 opaque and makes entry 1 clear.
        patched = GameEngine.patchImage(null, 0, palette, 1);
        // A 16-entry PLTE is 12 + 48 bytes long, so the next chunk starts at 93, with its type at
        // 97. A length of 2 gives alpha for entries 0 and 1 only.
        assertEquals("tRNS", new String(patched.pngData, 97, 4));
        assertEquals(2, patched.pngData[96]);
        assertChunkCrc(patched.pngData, 93);
        // Pixel (0, 0) uses index 1, as the colour check above shows, so it is now fully clear.
        assertEquals(0, pixel(patched.image, 0, 0) >>> 24);
    }

    @Test
    public void bitsRoundTripAndCrc32() {
        // Bits count from the most significant bit of each byte. 101 fills bits 5 to 7, giving
        // 0xFD, and 0100101 fills bits 8 to 14, giving 0x4A.
        byte[] bits = {(byte) 0xFF, 0, (byte) 0xFF};
        GameEngine.setBitData(bits);
        GameEngine.setBitPosition(5);
        GameEngine.writeBits(0x2A5, 10);
        // 1010100101 lands in bits 5 to 14; the bits either side keep their values.
        assertArrayEquals(new byte[] {(byte) 0xFD, 0x4A, (byte) 0xFF}, bits);
        GameEngine.setBitPosition(5);
        assertEquals(0x2A5, GameEngine.readBits(10));
        assertEquals(15, GameEngine.getBitPosition());
        // The standard CRC-32 check value for "123456789".
        assertEquals(0xCBF43926, GameEngine.crc32("123456789".getBytes(), 0, 9));
    }

    private static final int[] COLOURS = {0, 0xFF0000, 0x00FF00, 0x0000FF};

    @Test
    public void layerRepaintsShiftsWrapsAndRedrawsTiles() {
        // Tiles 1 to 3 are red, green and blue; tile 4 is yellow on its left half, white on its right.
        ImageBank tiles = GameEngine.createBuffer(64, 16);
        for (int tile = 1; tile <= 3; tile++) {
            tiles.graphics.setColor(COLOURS[tile]);
            tiles.graphics.fillRect((tile - 1) * 16, 0, 16, 16);
        }
        tiles.graphics.setColor(0xFFFF00);
        tiles.graphics.fillRect(48, 0, 8, 16);
        TileGrid layer = new TileGrid(40, 40, tiles, 16, 16);
        for (int i = 0; i < layer.cells.length; i++) {
            // The tile is 1 + (column + row) % 3, so neighbouring cells always differ and a strip
            // drawn one cell off shows up.
            layer.cells[i] = (short) (1 + (i % 40 + i / 40) % 3);
        }
        Image screen = Image.createImage(240, 304);
        GameEngine.setViewport(layer, 0, 0, 240, 304);
        assertView(layer, screen, 0, 0);
        // One tile right, then one down: each shifts the buffer's origin and paints one strip.
        GameEngine.setViewport(layer, 16, 0, 240, 304);
        assertView(layer, screen, 16, 0);
        GameEngine.setViewport(layer, 16, 16, 240, 304);
        assertView(layer, screen, 16, 16);
        assertEquals(16, layer.scrollX);
        assertEquals(16, layer.scrollY);
        // Twelve 4 px steps move the view from 16 to 64 on both axes.
        for (int step = 1; step <= 12; step++) {
            GameEngine.setViewport(layer, 16 + 4 * step, 16 + 4 * step, 240, 304);
            assertView(layer, screen, 16 + 4 * step, 16 + 4 * step);
        }
        // The view now wraps round the back buffer both ways and is drawn in four pieces.
        assertTrue(layer.wrapWidth > 0 && layer.wrapHeight > 0);
        for (int step = 1; step <= 6; step++) {
            GameEngine.setViewport(layer, 64 - 4 * step, 64 - 4 * step, 240, 304);
            assertView(layer, screen, 64 - 4 * step, 64 - 4 * step);
        }
        // setTile redraws a visible cell with its flip: mirrored, tile 4 is white on its left.
        GameEngine.setTile(layer, 10, 10, 4, 2);
        drawLayer(layer, screen);
        assertEquals(0xFFFFFF, pixel(screen, 124, 124) & 0xFFFFFF);
        assertEquals(0xFFFF00, pixel(screen, 132, 124) & 0xFFFFFF);
        // A cell set behind the engine's back shows after refreshLayer's full repaint.
        layer.cells[11 * 40 + 11] = 1;
        GameEngine.refreshLayer(layer);
        assertView(layer, screen, 40, 40);
    }

    private static void assertView(TileGrid layer, Image screen, int viewX, int viewY) {
        int[] rgb = drawLayer(layer, screen);
        for (int y = 0; y < 304; y++) {
            for (int x = 0; x < 240; x++) {
                int tile = layer.cells[(viewY + y) / 16 * 40 + (viewX + x) / 16];
                // Tile 4 is skipped because its two halves are not one colour.
                if (tile <= 3) {
                    assertEquals("at " + x + ", " + y + " of " + viewX + ", " + viewY, COLOURS[tile], rgb[y * 240 + x] & 0xFFFFFF);
                }
            }
        }
    }

    private static int[] drawLayer(TileGrid layer, Image screen) {
        GameEngine.drawLayer(layer, screen.getGraphics(), 0, 0);
        int[] rgb = new int[240 * 304];
        screen.getRGB(rgb, 0, 240, 0, 0, 240, 304);
        return rgb;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    private static void assertChunkCrc(byte[] png, int chunk) {
        int length = ((png[chunk] & 255) << 24) | ((png[chunk + 1] & 255) << 16) | ((png[chunk + 2] & 255) << 8) | (png[chunk + 3] & 255);
        CRC32 crc = new CRC32();
        // The PNG chunk CRC covers the type and the data but not the length field.
        crc.update(png, chunk + 4, length + 4);
        int end = chunk + 8 + length;
        assertEquals((int) crc.getValue(), ((png[end] & 255) << 24) | ((png[end + 1] & 255) << 16) | ((png[end + 2] & 255) << 8) | (png[end + 3] & 255));
    }

}
