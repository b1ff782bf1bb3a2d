/*
 * Holds the game's static state and runs its two screens: a title that shows the level reached,
 * and a level where the player walks a tile map. The save is one level byte followed by its
 * CRC-32. persistState and saveGame write that byte and then its checksum, and checkSaveChecksum
 * throws away a record whose checksum does not match. The shared images and tables load lazily
 * into arrays that init creates, so init must run before the getters. startLevel builds the map
 * and the player; after that, tickFrame moves the player, scrolls through updateView and moves on
 * when the player reaches the goal tile.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameView {

    // Entry ids: group 'i' (first id 0) holds the shared images and tables, group 'l' (first id
    // 5) one map per level.
    public static final int TILESET_IMAGE = 0;
    public static final int PLAYER_IMAGE = 1;
    public static final int PLAYER_REGIONS = 2;
    public static final int PLAYER_FRAMES = 3;
    public static final int PLAYER_BONES = 4;
    public static final int SHARED_COUNT = 5;
    public static final int FIRST_LEVEL = 5;
    public static final int LEVEL_COUNT = 2;

    // Animations of the player's frame data.
    public static final int ANIM_IDLE = 0;
    public static final int ANIM_WALK = 4;

    public static final int TILE_SIZE = 16;
    public static final int TILE_WALL = 2;
    public static final int TILE_GOAL = 3;
    public static final int SPEED = 4;

    // The save holds the level reached in one byte, then the CRC-32 of that byte.
    public static final int SAVE_PAYLOAD = 1;

    public static int offsetX;
    public static int offsetY;
    public static int currentMusic = -1;
    public static int gameFlags;
    public static int hudHeight;
    public static int heldKeys;
    public static int levelReached = 1;

    public static byte[] saveData;
    public static ImageBank[] images;
    public static byte[][] tables;
    public static TileGrid layer;
    public static Sprite player;

    /**
     * The buffer holds the payload plus four bytes for the 32-bit checksum, five bytes in all.
     */
    public static void loadSaveData() {
        saveData = new byte[SAVE_PAYLOAD + 4];
        GameEngine.loadSave(saveData);
    }

    /**
     * Reads eight bits from saveData into levelReached, mirroring the eight bits that persistState
     * writes.
     */
    public static void writeGame() {
        GameEngine.setBitData(saveData);
        levelReached = GameEngine.readBits(8);
    }

    /**
     * No record yet, or a damaged one, gives back an empty save and level 1.
     */
    public static void checkSaveChecksum() {
        GameEngine.setBitData(saveData);
        // The shift turns bytes into bits: with a one-byte payload, the checksum starts at bit 8
        // and covers only byte 0.
        GameEngine.setBitPosition(SAVE_PAYLOAD << 3);
        if (GameEngine.readBits(32) != GameEngine.crc32(saveData, 0, SAVE_PAYLOAD)) {
            // A zeroed buffer replaces the bad bytes, so a later save starts from clean data.
            saveData = new byte[SAVE_PAYLOAD + 4];
            levelReached = 1;
        }
    }

    public static void persistState() {
        GameEngine.setBitData(saveData);
        GameEngine.writeBits(levelReached, 8);
    }

    /**
     * The CRC covers whatever byte 0 holds now, so persistState must write the level first or the
     * checksum will seal the old value.
     */
    public static void saveGame() {
        GameEngine.setBitData(saveData);
        GameEngine.setBitPosition(SAVE_PAYLOAD << 3);
        GameEngine.writeBits(GameEngine.crc32(saveData, 0, SAVE_PAYLOAD), 32);
        GameEngine.saveRecord(saveData);
    }

    /**
     * The save methods need loadSaveData again after this, because they all work on this buffer.
     */
    public static void release() {
        saveData = null;
    }

    public static void init() {
        images = new ImageBank[SHARED_COUNT];
        tables = new byte[SHARED_COUNT][];
    }

    /**
     * Every slot goes to releaseImage, including slots that were never loaded and are still null.
     * Both caches then become null, so init must run again before any getter.
     */
    public static void unloadAll() {
        for (int i = 0; i < SHARED_COUNT; i++) {
            GameEngine.releaseImage(images[i]);
        }
        images = null;
        tables = null;
    }

    /**
     * Loads an image on its first request and then reuses it. The id must be below SHARED_COUNT
     * (5); level maps go through getBuffer instead.
     */
    public static ImageBank getImageBank(int id) {
        if (images[id] == null) {
            images[id] = GameEngine.getImage(id);
        }
        return images[id];
    }

    /**
     * All three getters share one cache indexed by entry id, so each id loads once whichever
     * getter asks for it.
     */
    public static byte[] getRegionTable(int id) {
        return getTable(id);
    }

    public static byte[] getFrameData(int id) {
        return getTable(id);
    }

    public static byte[] getBoneData(int id) {
        return getTable(id);
    }

    private static byte[] getTable(int id) {
        if (tables[id] == null) {
            tables[id] = GameEngine.getData(id);
        }
        return tables[id];
    }

    /**
     * The HUD band is one line of the default font high; the title's line spacing and the level's
     * top band both use this value.
     */
    public static void updateHudHeight() {
        hudHeight = Font.getDefaultFont().getHeight();
    }

    public static void newGame() {
        gameFlags = 0;
        heldKeys = 0;
    }

    /**
     * action is a bit index. For example, Canvas.RIGHT (5) sets or clears the value 32, and
     * tickFrame tests the same bits.
     */
    public static void setFlag(int action, boolean down) {
        if (down) {
            heldKeys |= 1 << action;
        } else {
            heldKeys &= ~(1 << action);
        }
    }

    public static void stopMusic() {
        GameEngine.stopMusic();
        // -1 marks that no track is playing.
        currentMusic = -1;
    }

    /**
     * The null check lets setupScene and startLevel call this whether or not a level is loaded.
     */
    public static void releaseGame() {
        if (layer != null) {
            GameEngine.releaseLayer(layer);
            layer = null;
        }
    }

    public static void clearActiveSprite() {
        if (player != null) {
            player.clear();
            player = null;
        }
    }

    /**
     * Scene 17, the title.
     */
    public static void setupScene() {
        // The title keeps no map and no music from a level.
        releaseGame();
        stopMusic();
    }

    public static boolean tickScene() {
        return false;
    }

    /**
     * Three lines are centred on the screen, the first one hudHeight above the middle. On a
     * 320-pixel-high screen with hudHeight 16, they sit at y 144, 160 and 176.
     */
    public static void drawScene(Graphics g) {
        int x = GameCanvas.screenWidth / 2;
        int y = GameCanvas.screenHeight / 2 - hudHeight;
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("Level " + levelReached, x, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString("5 / Ok: play", x, y + hudHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Quit: exit", x, y + 2 * hudHeight, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Quit (-6) ends the game; Ok is 5, the right soft key (-7, which mapKey takes for 5) or FIRE.
     */
    public static void handleKey(int keyCode) {
        if (keyCode == -6) {
            // Quit adds bit 0x100 to bit 2, which the Ok path sets alone.
            GameCanvas.flags |= 2 | 0x100;
        } else if (keyCode == Canvas.KEY_NUM5 || keyCode == -7 || GameCanvas.mapKey(keyCode) == Canvas.FIRE) {
            GameCanvas.nextState = 18;
            GameCanvas.flags |= 2;
        }
    }

    /**
     * State 18: the map of the level reached, the player at its start cell, and the intro track.
     */
    public static void startLevel() {
        releaseGame();
        // Level 1 reads entry 5 and level 2 reads entry 6.
        ByteReader r = GameEngine.getBuffer(FIRST_LEVEL + levelReached - 1);
        // The entry starts with four header ints (16 bytes) and then holds columns × rows tile
        // bytes in row order.
        int columns = GameEngine.readInt(r);
        int rows = GameEngine.readInt(r);
        int startColumn = GameEngine.readInt(r);
        int startRow = GameEngine.readInt(r);
        byte[] tiles = GameEngine.readBytes(r, columns * rows);
        GameEngine.releaseData(r);
        layer = new TileGrid(columns, rows, getImageBank(TILESET_IMAGE), TILE_SIZE, TILE_SIZE);
        // getTile masks with 255, so a tile byte stored as a negative value reads back as 128 to
        // 255.
        for (int i = 0; i < tiles.length; i++) {
            layer.cells[i] = tiles[i];
        }
        player = new Sprite();
        player.setData(PLAYER_IMAGE, PLAYER_REGIONS, PLAYER_FRAMES, PLAYER_BONES);
        player.setFrame(ANIM_IDLE);
        // Positions are 24.8 fixed point at the centre of the cell. For the start cell (2, 2): (2
        // × 16 + 8) << 8 = 40 << 8.
        player.posX = (startColumn * TILE_SIZE + TILE_SIZE / 2) << 8;
        player.posY = (startRow * TILE_SIZE + TILE_SIZE / 2) << 8;
        // The viewport is set before the first paint, so the first frame already shows the start.
        updateView();
        // This clears the goal bit and the intro-ended bit left over from the previous level; a
        // stale 16384 would skip the new intro.
        gameFlags &= ~(2048 | 16384);
        stopMusic();
        // Track 10 plays once; tickFrame swaps in the looping track 11 after bit 16384 is set.
        GameEngine.setLooping(false);
        GameEngine.playMusic(GameCanvas.midlet, "/10.mid");
        currentMusic = 10;
    }

    public static boolean tickFrame() {
        // 16384: the intro has ended, so the level's theme starts and loops.
        if ((gameFlags & 16384) != 0) {
            gameFlags &= ~16384;
            stopMusic();
            GameEngine.setLooping(true);
            GameEngine.playMusic(GameCanvas.midlet, "/11.mid");
            currentMusic = 11;
        }
        // The offsets are in pixels per tick, and opposite keys cancel: holding left and right
        // gives dx 0.
        int dx = 0;
        int dy = 0;
        if ((heldKeys & (1 << Canvas.LEFT)) != 0) {
            dx -= SPEED;
        }
        if ((heldKeys & (1 << Canvas.RIGHT)) != 0) {
            dx += SPEED;
        }
        if ((heldKeys & (1 << Canvas.UP)) != 0) {
            dy -= SPEED;
        }
        if ((heldKeys & (1 << Canvas.DOWN)) != 0) {
            dy += SPEED;
        }
        if (dx != 0) {
            // Moving left flips the sprite (2) and moving right unflips it (0); moving only
            // vertically keeps the current flip.
            player.setAnchorFlip(player.anchor, (byte) (dx < 0 ? 2 : 0));
        }
        player.setFrame(dx != 0 || dy != 0 ? ANIM_WALK : ANIM_IDLE);
        // Each axis moves on its own, so the player slides along a wall it walks into.
        if (!isBlocked(player.posX + (dx << 8), player.posY)) {
            // The shift converts pixels to 24.8 units: SPEED 4 is 1024 units per tick.
            player.posX += dx << 8;
        }
        // The vertical test uses the x value just updated, which is why sliding along walls works.
        if (!isBlocked(player.posX, player.posY + (dy << 8))) {
            player.posY += dy << 8;
        }
        updateView();
        // The goal test uses the cell under the player's centre pixel; for example, x 40 is column
        // 40 / 16 = 2.
        if (getTile((player.posX >> 8) / TILE_SIZE, (player.posY >> 8) / TILE_SIZE) == TILE_GOAL) {
            gameFlags |= 2048;
            GameCanvas.vibrate();
            // The level wraps: 1 becomes 2, and 2 becomes 2 % 2 + 1 = 1.
            levelReached = levelReached % LEVEL_COUNT + 1;
            // Re-entering state 18 runs startLevel again, which loads the new map.
            GameCanvas.nextState = 18;
            GameCanvas.flags |= 2;
        }
        return false;
    }

    /**
     * The map is drawn below the HUD band, and the band is painted last so the sprite never shows
     * over it.
     */
    public static void paintFrame(Graphics g) {
        GameEngine.drawLayer(layer, g, 0, hudHeight);
        player.render(g);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, hudHeight);
        g.setColor(0xFFFFFF);
        g.drawString("Level " + levelReached, 2, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only quit is handled here; movement comes through the held-key bits that setFlag sets.
     */
    public static void handleInput(int keyCode) {
        if (keyCode == -6) {
            GameCanvas.nextState = 17;
            GameCanvas.flags |= 2;
        }
    }

    private static int getTile(int column, int row) {
        // The cells are in row order with params[0] columns. There is no range check; isBlocked
        // tests the map edges before calling this.
        return layer.cells[row * layer.params[0] + column] & 255;
    }

    /**
     * True when the player's box, with the player at (x, y) in 24.8, leaves the map or touches a
     * wall.
     */
    private static boolean isBlocked(int x, int y) {
        // Entries 0 to 3 are the box's left, top, right and bottom offsets from the position in
        // 24.8 units. Right and bottom are exclusive, hence the -1.
        int[] box = player.cellCoords;
        int left = (x + box[0]) >> 8;
        int top = (y + box[1]) >> 8;
        int right = (x + box[2] - 1) >> 8;
        int bottom = (y + box[3] - 1) >> 8;
        // params[8] and params[9] are the map's size in pixels (18 columns × 16 = 288). With a box
        // reaching 6 px right, moving from 184 to 188 gives right = 193, which is column 12, a
        // wall, so x stays at 184.
        if (left < 0 || top < 0 || right >= layer.params[8] || bottom >= layer.params[9]) {
            return true;
        }
        // Walks every cell the box overlaps, so a box that straddles two cells checks both.
        for (int row = top / TILE_SIZE; row <= bottom / TILE_SIZE; row++) {
            for (int column = left / TILE_SIZE; column <= right / TILE_SIZE; column++) {
                if (getTile(column, row) == TILE_WALL) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Centres the view on the player, clamped to the map, below the HUD band.
     */
    private static void updateView() {
        int height = GameCanvas.screenHeight - hudHeight;
        // For example, with the player at x 184 on a 240-pixel-wide screen, 184 - 120 = 64, which
        // clamps to 288 - 240 = 48. A map narrower than the screen makes the inner value negative,
        // and max turns it into 0.
        int viewX = Math.max(0, Math.min((player.posX >> 8) - GameCanvas.screenWidth / 2, layer.params[8] - GameCanvas.screenWidth));
        int viewY = Math.max(0, Math.min((player.posY >> 8) - height / 2, layer.params[9] - height));
        GameEngine.setViewport(layer, viewX, viewY, GameCanvas.screenWidth, height);
        // The sprite's screen position is its world position plus these offsets; offsetY also
        // moves everything below the HUD band.
        offsetX = -viewX;
        offsetY = hudHeight - viewY;
    }

}
