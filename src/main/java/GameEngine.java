/*
 * Static runtime services for a MIDlet game: a grouped resource archive, PNG palette patching with
 * CRC-32, MIDI playback, one record-store save slot, a bit-level reader and writer, and tile
 * layers that scroll through one shared wrapping back buffer. initWithSize (or init) must run
 * first, because it stores the MIDlet that opens every resource and loads the index that maps
 * entry ids to group files. Entry lookups run findGroup, then prepareChunk, then extractEntry.
 * Non-'i' groups share one reloadable slot keyed by loadedGroup, and groups flagged 'i' use a
 * separate cache. A TileGrid draws through createBackBuffer's buffer: setViewport repaints or
 * shifts it, and drawLayer copies the visible part out.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameEngine {
    
    /**
     * Used to open every resource stream, so init must set it before anything is loaded.
     */
    private static MIDlet midlet = null;
    
    /**
     * Arrays of the currently loaded non-'i' group. loadResource writes these two statics
     * directly, so a caller that wants to keep them must save and restore them around the call, as
     * prepareChunk does.
     */
    private static int[]        offsets;
    private static byte[]       data;
    
    /**
     * Arrays for groups flagged 'i', loaded once and kept by resetCache(2).
     */
    private static int[]        cachedOffsets;
    private static byte[]       cachedData;
    
    /**
     * Index read from "/h". allData is used as byte pairs per group (first entry id, flag char),
     * and allOffsets.length bounds the scan in findGroup.
     */
    private static int[]        allOffsets;
    private static byte[]       allData;
    
    /**
     * Key of the group held in offsets/data, taken from that group's first-entry byte. -1 means
     * nothing is loaded, so the next prepareChunk reloads.
     */
    private static int          loadedGroup;
    
    public static void releaseData(ByteReader r){
        r.data = null;
    }
    
    /**
     * Drops the loaded group and forces a reload on the next lookup. Any opt other than 2 also
     * drops the 'i' cache.
     */
    public static void resetCache(int opt){
        offsets = null;
        data = null;
        
        loadedGroup = -1;
        
        if (opt != 2){
            cachedOffsets = null;    
            cachedData = null;
        }
    }
    
    /**
     * loadResource fills offsets/data, which are then moved to the index fields. Setting
     * loadedGroup to -1 makes the first lookup load a real group over them.
     */
    public static void init(MIDlet gMidlet){
        
        midlet = gMidlet;
        
        loadResource("/h");
        
        allOffsets = offsets;
        allData = data;
        
        loadedGroup = -1;
    }
    
    public static void release(){
        allOffsets = null;
        allData = null;
        
        // Passing -1 (not 2) clears the 'i' cache too.
        resetCache(-1);
    }
    
    /**
     * Makes sure the group holding entry is in memory, using the group's flag char as the file
     * name after "/". Example with group ids 0 and 10 and flags 'a' and 'i': entry 12 maps to
     * group 1, so "/i" is loaded into the cache once. Entry 3 maps to group 0, so "/a" is loaded
     * into offsets/data unless loadedGroup is already 0.
     */
    private static void prepareChunk(int entry){
        String filename = "/";
        
        int pos = findGroup(entry);
        
        char flag = (char)allData[pos * 2 + 1];
        
        filename += flag;
        
        if (flag == 'i')
        {
            if (cachedOffsets == null){
                
                // The current group is saved because loadResource overwrites offsets and data.
                // Restoring it afterwards keeps loadedGroup matching what is actually held.
                int[] oldOffsets = offsets;
                byte[] oldData = data;
                    
                loadResource(filename);

                cachedOffsets = offsets;
                cachedData    = data;

                offsets = oldOffsets;
                data    = oldData;
            }
        }
        else
        {
            int group = allData[pos * 2] & 255;
            
            if (loadedGroup != group){
                // The old group's arrays are unreferenced before the new group is read.
                offsets = null;
                data = null;
                
                loadedGroup = group;

                loadResource(filename);
            }
        }
    }
    
    /**
     * Reads a resource laid out as a little-endian int N, then N+1 little-endian int offsets, then
     * offsets[N] - offsets[0] data bytes. Example: N = 2 with offsets 8, 20, 30 gives a 22-byte
     * data array. On an IOException the statics keep whatever was built so far, and true is
     * returned in every case.
     */
    private static boolean loadResource(String src){
        
        DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(src));
        
        offsets = null;
        data = null;
        
        try
        {
            int sizeOffsets = (dis.readByte() & 255)
                    + ((dis.readByte() & 255) << 8)
                    + ((dis.readByte() & 255) << 16)
                    + ((dis.readByte() & 255) << 24);
            
            // The stored count is one less than the number of offsets, so the last offset marks
            // the end of the last entry.
            sizeOffsets++;
            
            offsets = new int[sizeOffsets] ;
            
            int i;
            
            for (i = 0; i < offsets.length; i++){
                offsets[i] = (dis.readByte() & 255)
                        + ((dis.readByte() & 255) << 8)
                        + ((dis.readByte() & 255) << 16)
                        + ((dis.readByte() & 255) << 24);
            }
            // Here i equals offsets.length, so the size is the last offset minus the first. Entry
            // positions inside data are therefore relative to offsets[0].
            data = new byte[offsets[i - 1] - offsets[0]];
            
            int pos = 0;
            int read = 0;
            
            // read can return fewer bytes than asked for, so the loop repeats until the array is
            // full or the stream reports its end with -1.
            do{
                read = dis.read(data, pos, data.length - pos);
                pos += read;
            }while(read != -1 && pos < data.length);

        }
        catch (IOException e)
        {
        }
        
        try { dis.close(); } catch (IOException e) {}
        
        dis = null;
        
        collectGarbage();
        
        return true;
    }
    
    /**
     * Returns the last group whose first entry id is at most pos, and the scan relies on ids being
     * ascending. Example with ids 0, 10, 25: pos 12 passes 0 and 10, stops at 25 and steps back to
     * group 1, while pos 10 stops at group 1 exactly. If pos passes every id, the result is
     * allOffsets.length.
     */
    private static int findGroup(int pos){
        int group = 0;
        
        int max = allOffsets.length;
        
        for (group = 0; group < max; group++){
            int id = allData[group * 2] & 255;
            if (pos > id){
                continue;
            }
            
            if (pos < id){
                group--;
            }
            
            break;
        }
        
        return group;
    }

    /**
     * Takes the entry from the 'i' cache arrays, so it expects an entry from a group flagged 'i'.
     * It decodes the entry as an image together with its embedded palette.
     */
    public static ImageBank getImage(int pos){
        prepareChunk(pos);
        byte[] png = extractEntry(pos, cachedOffsets, cachedData);
        
        return loadImage(png, 0, png.length);
    }
    
    public static ByteReader getBuffer(int pos){
        prepareChunk(pos);
        // The entry id is kept in the reader so getEntrySize can look up the length later.
        return new ByteReader(extractEntry(pos, offsets, data), pos);
    }
    
    public static int getEntrySize(ByteReader r){
        // The length is recomputed from the current arrays, so it is right only while the entry's
        // group is still loaded.
        return getEntryLength(r.entryId);
    }
    
    /**
     * No bounds check is done, so reading past the copied entry throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte readByte(ByteReader r){
        return (r.data[r.position++]);
    }
    
    /**
     * Little-endian, and Java evaluates the operands left to right, so the bytes are consumed in
     * order. Example: bytes 0x34, 0x12, 0, 0 give 0x1234, and position advances by 4.
     */
    public static int readInt(ByteReader r){
        return ((r.data[r.position++] & 255))
                + ((r.data[r.position++] & 255) << 8)
                + ((r.data[r.position++] & 255) << 16)
                + ((r.data[r.position++] & 255) << 24);
    }
    
    /**
     * Copies size bytes from the cursor and advances past them. Asking for more than remain
     * throws.
     */
    public static byte[] readBytes(ByteReader r, int size){
        
        byte[] tmp = new byte[size];
        
        System.arraycopy(r.data, r.position, tmp, 0, tmp.length);
        
        r.position += size;
        
        return tmp;
    }

    /**
     * Returns a fresh copy of an entry's raw bytes from the 'i' cache arrays.
     */
    public static byte[] getData(int pos){
        prepareChunk(pos);
        
        return extractEntry(pos, cachedOffsets, cachedData);
    }

    /**
     * Turns the global entry id into an index within its group, then subtracts the entry's offset
     * from the next one. A next offset of 0 is skipped and the one after it is used. Example:
     * offsets 100, 0, 140 at index 0 give 140 - 100 = 40.
     */
    private static int getEntryLength(int pos){
        int posGroup = findGroup(pos) * 2;
        int offset = pos - (allData[posGroup] & 255);
        
        char flag = (char)allData[posGroup + 1];
        
        int len;
        
        // Chooses the same arrays that prepareChunk filled for this flag.
        int[] arr = (flag == 'i') ? cachedOffsets : offsets;
        len = ((arr[offset + 1] == 0) ? arr[offset + 2] : arr[offset + 1]) - arr[offset];
        
        return len;
    }
    
    /**
     * Copies one entry out of the group data into a new array. The start is the entry's offset
     * minus ptrs[0], because data begins at the first offset. Example: ptrs[0] = 8 and an entry
     * offset of 20 start the copy at byte 12.
     */
    private static byte[] extractEntry(int pos, int[] ptrs, byte[] buffer){
        byte[] temp = new byte[getEntryLength(pos)];
        
        pos -= (allData[findGroup(pos) * 2] & 255);
        
        System.arraycopy(buffer, ptrs[pos] - ptrs[0], temp, 0, temp.length);
        
        return temp;
    }
        
    /**
     * Built by initCrcTable, and it must exist before crc32 or buildPatch is called.
     */
    private static int[]        crcTable;
    
    public static void initCrcTable(){
        crcTable = new int[256];
        
        /* 
         * Initialize the CRC-32 table
         * ordered by already reversed terms
         */
        for(int i = 0; i < 256;i++) {
            // Each entry is i shifted right over eight steps, with the reversed polynomial xored
            // in whenever the bit shifted out was 1.
            int currValue = i;
            for(int j = 8;j > 0; j--) {
                if((currValue & 1) == 1)
                    currValue = (currValue >>> 1) ^ 0xedb88320;
                else
                    currValue >>>= 1;
            }
            crcTable[i] = currValue;
        }
    }
    
    public static void releaseCrcTable(){
        crcTable = null;
    }

    /**
     * Table-driven CRC-32 over count bytes starting at pos, the CRC used in PNG chunks. The
     * register starts at all ones, and each byte selects a table entry through the low 8 bits of
     * register xor byte. The result is inverted, so a count of 0 returns 0.
     */
    public static int crc32(byte[] bytes, int pos, int count){
        int currValue = -1;
        int localPos = pos;
        
        while (count-- != 0){
            currValue = (currValue >>> 8) ^ crcTable[(currValue ^ bytes[localPos++]) & 0xff];
        }
        
        return ~currValue;
    }
    
    /**
     * 
     * audio player
     */
    
    public static void stopMusic() {
        closePlayer();
    }

    /**
     * The single current player. All methods that touch it are synchronized on the class.
     */
    private static Player player 	   = null;
    private static PlayerListener playerListener = null;

    /**
     * While true, playMusic creates no player.
     */
    private static boolean paused = false;
    /**
     * Read by playMusic to choose an endless loop count (-1) or 1. togglePause also uses it to
     * decide between stopping and closing the player.
     */
    private static boolean looping = false;

    public static void setPlayerListener( PlayerListener listener ) {
        playerListener = listener;
    }

    public static void setLooping(boolean doLooping) {
        looping = doLooping;
    }

    /**
     * Pausing a non-looping track closes it, so resuming does not bring it back. A looping track
     * is only stopped, and on resume it is prefetched, set to loop without end and started again.
     * Exceptions are ignored.
     */
    public static synchronized void togglePause() {
        try {
            if ( !paused ) {
                paused = true;
                if ( !looping ) {
                    closePlayer();
                } else if ( player != null ) {
                    player.stop();
                }
            } else {
                paused = false;
                if ( looping ) {
                    player.prefetch();
                    player.setLoopCount( -1 );
                    player.start();
                }
            }
        } catch (Exception e) {
        }
    }

    public static synchronized void playMusic( MIDlet midlet, String musicName ) {
        try {
            if ( !paused ) {
                // A null, CLOSED or PREFETCHED player counts as free. In any other state, such as
                // STARTED, the call leaves the current track playing and does nothing.
                if ( player == null || player.getState() == Player.CLOSED || player.getState() == Player.PREFETCHED ) {
                    closePlayer();
                    // Uses the midlet argument, not the stored field, to open the MIDI resource.
                    player = Manager.createPlayer(new DataInputStream(midlet.getClass().getResourceAsStream(musicName)), "audio/midi");
                    if ( playerListener != null ) {
                        player.addPlayerListener( playerListener );
                    }
                    if ( looping ) {
                        player.setLoopCount(-1);	
                    } else {
                        player.setLoopCount(1);
                    }
                    player.prefetch();
                    player.start();
                }
            }
        } catch(Exception e) {
        }
    }

    /**
     * Each step has its own try, so a failure in one still runs the rest. Setting player to null
     * at the end makes the next playMusic build a fresh player.
     */
    public static synchronized void closePlayer() {
        if ( player != null ) {
            try {
                player.stop();
            } catch( Exception e ) {}
            try {
                player.deallocate();
            } catch( Exception e ) {}
            try {
                player.close();
            } catch( Exception e ) {}
            try {
                if ( playerListener != null ) {
                    player.removePlayerListener(playerListener);
                }
            } catch( Exception e ) {}

            player = null;
        }
    }
    
    /**
     * 
     * scrolling layer support
     */
    public static int viewWidth; // for screen
    public static int viewHeight; // for screen
    
    /**
     * The view size is stored here and read later by createBackBuffer and setViewport, so it has
     * to be set before either is used.
     */
    public static void initWithSize(MIDlet gameMidlet, int gameWidth, int gameHeight){
        init(gameMidlet);
        initRandom();
        initCrcTable();
        viewWidth = gameWidth;
        viewHeight = gameHeight;
    }
    
    /**
     * Releases everything that initWithSize and later calls allocated. init has to run again
     * before the engine is used.
     */
    public static void shutdown(){
        stopMusic();
        
        releaseRandom();
        releaseBitData();
        releaseCrcTable();
        releaseBackBuffer();
        
        release();
    }
    
    /**
     * Copies data.length bytes from the start of record 1 of store "sav". When the store does not
     * exist (it is opened with create set to false), when the record is shorter than data, or on
     * any other error, the exception is swallowed. System.arraycopy checks bounds before copying,
     * so data is then left unchanged.
     */
    public static void loadSave(byte[] data){
        try{
            RecordStore store = RecordStore.openRecordStore("sav", false);

            byte[] tmp = store.getRecord(1);

            store.closeRecordStore();

            System.arraycopy(tmp, 0, data, 0, data.length);

            tmp = null;
            store = null;
            
            collectGarbage();

        }
        catch (Exception e){}
    }
    /**
     * The first save adds a record, which in a fresh store gets ID 1. Later saves overwrite record
     * 1.
     */
    public static void saveRecord(byte[] data){
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore("sav", true);
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            
            store.closeRecordStore();
            
            store = null;

            collectGarbage();
        } catch (Exception e){
            // A failed add or set still closes the store.
            try { if (store != null) store.closeRecordStore(); } catch (Exception closing){}
        }
    }
            
    
    public static void vibrate(Display disp){
        // Duration in milliseconds.
        disp.vibrate(1000);
        
          
    }
    
    /**
     * One back buffer shared by every TileGrid. Every drawTile call paints into its graphics.
     */
    private static ImageBank     backBuffer = null;
    private static Graphics     backGraphics = null;
    
    /**
     * Pixel size of the back buffer, fixed when createBackBuffer first runs.
     */
    private static int          backW;
    private static int          backH;
    
    public static int pendingFlags = 0;
    
    /**
     * Sizes the buffer to the view rounded up to whole tiles, plus two spare tiles on each axis.
     * Example: viewWidth 180 with w 16 gives 11 + 2 + 1 = 14 tiles, so backW = 224. Later calls
     * keep this size until releaseBackBuffer.
     */
    public static void createBackBuffer(int w, int h){
        if (backBuffer == null){
            backW = (viewWidth / w + 2 + (viewWidth % w > 0 ? 1 : 0 )) * w;
            backH = (viewHeight / h + 2 + (viewHeight % h > 0 ? 1 : 0)) * h;
            
            backBuffer = createBuffer(backW, backH);
            
            backGraphics = getGraphics(backBuffer);
        }
    }
    
    public static void releaseBackBuffer(){
        releaseImage(backBuffer);
        
        backGraphics = null;
        backBuffer = null;
    }
    
    public static void releaseLayer(TileGrid l){
        l.cells = null;
        l.params = null;
        l.tileSet = null;
    }
    
    /**
     * Stores the cell as flip in the high byte and tile in the low byte. It also repaints the tile
     * in the back buffer when the tile lies in the tile-aligned span of the current view. Example
     * with 16-pixel tiles and view x 40, width 100: cx = 32 and ex = 144, so tile columns 2 to 8
     * qualify.
     */
    public static void setTile(TileGrid l, int nx, int ny, int tile, int flip){
        
        int w = l.params[2];
        int h = l.params[3];
        
        l.cells[ny * l.params[0] + nx] = (short)(((flip & 255) << 8) + (tile & 255));
        
        nx *= l.params[2];
        ny *= l.params[3];
        
        int cx = l.params[4] / w * w;
        int cy = l.params[5] / h * h;
        
        int lx = l.params[4] + l.params[6];
        int ly = l.params[5] + l.params[7];
        
        int ex = (lx / w + (lx % w > 0 ? 1 : 0)) * w;
        int ey = (ly / h + (ly % h > 0 ? 1 : 0)) * h;
        
        if (nx >= cx && nx < ex && ny >= cy && ny < ey){
            // The position relative to the aligned view origin is added to the scroll origin, and
            // adding backW keeps it non-negative before the remainder. drawTile then snaps it to
            // the tile grid.
            drawTile(l, (l.scrollX + (nx - cx) + backW) % backW,
                    (l.scrollY + (ny - cy) + backH) % backH,
                    tile & 255, flip & 255);
        }
    }
    
    /**
     * Clamps the view to the screen size and records the old position in lastX/lastY, unless
     * refreshLayer's MAX_VALUE sentinel is set. It then stores the new view in params[4..7] and
     * lets updateLayer repaint or shift.
     */
    public static void setViewport(TileGrid l, int x, int y, int width, int height){
        
        if (width > viewWidth){
            width = viewWidth;
        }
        
        if (height > viewHeight){
            height = viewHeight;
        }
        
        if (l.lastX != Integer.MAX_VALUE){
            l.lastX = l.params[4];
            l.lastY = l.params[5];
        }
        
        l.params[4] = x;
        l.params[5] = y;
        l.params[6] = width;
        l.params[7] = height;
        
        updateLayer(l);
    }
    
    public static void drawLayer(TileGrid l, Graphics g, int x, int y){
        
        // Nothing is drawn when the view lies wholly outside the layer's params[8] by params[9]
        // area.
        if (l.params[4] + l.params[6] <= 0 || l.params[4] >= l.params[8]
                || l.params[5] + l.params[7] <= 0 || l.params[5] >= l.params[9])
        {
            return;
        }
        
        // updateLayer clipped a negative origin to 0, so the output moves right or down by the
        // clipped amount to keep the layer at its true position.
        if (l.params[4] < 0){
            x -= l.params[4];
        }
        
        if (l.params[5] < 0){
            y -= l.params[5];
        }
       
        if (l.partWidth > 0 && l.partHeight > 0){
            // The scroll origin wraps around the back buffer, so the view is drawn as up to four
            // pieces: main block, wrapped bottom rows, wrapped corner, wrapped right columns.
            g.drawRegion(backBuffer.image, l.scrollX, l.scrollY, l.partWidth, l.partHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
        
        // Rows that wrapped past the buffer's bottom are taken from its top and drawn below the
        // main block.
        if (l.partWidth > 0 && l.wrapHeight > 0){
            g.drawRegion(backBuffer.image, l.scrollX, 0, l.partWidth, l.wrapHeight, 0, x, y + l.partHeight, Graphics.TOP | Graphics.LEFT);
        }
        
        // The corner that wrapped on both axes is taken from the buffer's origin.
        if (l.wrapWidth > 0 && l.wrapHeight > 0){
            g.drawRegion(backBuffer.image, 0, 0, l.wrapWidth, l.wrapHeight, 0, x + l.partWidth, y + l.partHeight, Graphics.TOP | Graphics.LEFT);
        }
        
        // Columns that wrapped past the buffer's right edge are taken from its left side and drawn
        // to the right of the main block.
        if (l.wrapWidth > 0 && l.partHeight > 0){
            g.drawRegion(backBuffer.image, 0, l.scrollY, l.wrapWidth, l.partHeight, 0, x + l.partWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * With lastX and lastY set to MAX_VALUE, setViewport leaves them alone. For an origin at or
     * right of 0, updateLayer then sees a move far larger than a tile and repaints through
     * fillLayer.
     */
    public static void refreshLayer(TileGrid l){
        l.lastY = Integer.MAX_VALUE;
        l.lastX = Integer.MAX_VALUE;
        
        setViewport(l, l.params[4], l.params[5], l.params[6], l.params[7]);
    }
    
    /**
     * Read only by fillLayer, which rounds these values up to whole tiles to choose where painting
     * starts in the back buffer, so they take effect at the next full repaint.
     */
    public static void setOffset(TileGrid l, int ox, int oy){
        l.frameX = ox;
        l.frameY = oy;
    }
    
    /**
     * Compares the new view with lastX/lastY and clips it to the layer. It then shifts and patches
     * the back buffer for small moves, or repaints it for large ones.
     */
    private static void updateLayer(TileGrid l){
        int tileW = l.params[2];
        int tileH = l.params[3];
        
        int x = l.params[4];
        int y = l.params[5];
        int w = l.params[6];
        int h = l.params[7];
        
        if (x >= l.params[8] || y >= l.params[9]
                || x + w <= 0 || y + h <= 0)
        {
            return;
        }
        
        int dx = x - l.lastX;
        int dy = y - l.lastY;
        
        // Setting the same position again does no work, which is why refreshLayer is needed to
        // force a repaint.
        if (dx == 0 && dy == 0){
            return;
        }
        
        // edges clipped by the layer bounds: 1 left, 2 right, 4 bottom, 8 top
        int flags = 0;
        
        if (x < 0){
            w += x;
            x = 0;
            
            flags |= 1;
        }
        
        if (y < 0){
            h += y;
            y = 0;
            
            flags |= 8;
        }
        
        // Using >= means a view ending exactly at the layer edge also counts as clipped, so no
        // strip is painted past that edge.
        if (x + w >= l.params[8]){
            w = l.params[8] - x;
            
            flags |= 2;
        }
        
        if (y + h >= l.params[9]){
            h = l.params[9] - y;
            
            flags |= 4;
        }
        
        // A move of at most one tile on each axis is handled by scrolling and painting edge
        // strips. Anything larger repaints the whole view.
        if (Math.abs(dx) <= tileW && Math.abs(dy) <= tileH){
            shiftLayer(l, dx, dy, x, y, w, h, flags);
        }
        else {
            fillLayer(l, x, y, w, h);
        }
        
        // setViewport normally overwrites these with the unclipped previous params[4] and
        // params[5]. This assignment is what clears the MAX_VALUE sentinel after a refresh.
        l.lastX = x;
        l.lastY = y;
    }
    
    private static void fillLayer(TileGrid l, int x, int y, int w, int h){
        int tileW = l.params[2];
        int tileH = l.params[3];
        
        // The column and row just past the view are painted too, inside the layer: the strips are
        // drawn one tile ahead, so a one-tile move finds its new edge already painted.
        int kx = x / tileW;
        int ex = Math.min(x + w, l.params[8] - 1) / tileW;
        
        
        int ky = y / tileH;
        int ey = Math.min(y + h, l.params[9] - 1) / tileH;
        
        // Index of the first painted row in cells, which holds params[0] cells per row.
        int ty = ky * l.params[0];
        
        // The scroll origin is the frame offset rounded up to whole tiles. Example: frameX 5 with
        // 16-pixel tiles gives 16. Tiles are then painted from there rightward and downward.
        l.scrollX = (l.frameX / tileW + (l.frameX % tileW > 0 ? 1 : 0)) * tileW;
        l.scrollY = (l.frameY / tileH + (l.frameY % tileH > 0 ? 1 : 0)) * tileH;
        
        int v = l.scrollY;
        
        for (int j = ky; j <= ey; j++){
            int dx = l.scrollX;
            
            for (int i = kx; i <= ex; i++){
                short tmp = l.cells[ty + i];
                
                drawTile(l, dx, v, tmp & 255, (tmp & 65280) >> 8);
                
                dx += tileW;
            }
            
            ty += l.params[0];
            v += tileH;
        }
        
        // The origin then moves by the view's offset inside its first tile, so drawLayer starts at
        // the exact pixel. Example: x 40 with 16-pixel tiles adds 8.
        l.scrollX += x % tileW;
        l.scrollY += y % tileH;
        
        // After a full repaint the view is a single block with no wrapped pieces.
        l.partWidth = w;
        l.partHeight = h;
        l.wrapHeight = 0;
        l.wrapWidth = 0;
        
        // The painted span, snapped down on the left and top and rounded up on the right and
        // bottom. Example: x 40, w 100 and 16-pixel tiles give drawnLeft 32 and drawnRight 144.
        l.drawnLeft = (x / tileW) * tileW;
        l.drawnTop = (y / tileH) * tileH;
        l.drawnRight = ((x + w + ((x + w) % tileW > 0 ? tileW : 0)) / tileW) * tileW;
        l.drawnBottom = ((y + h + ((y + h) % tileH > 0 ? tileH : 0)) / tileH) * tileH;
    }
    
    private static void shiftLayer(TileGrid l, int dx, int dy, int x, int y, int w, int h, int flags){
        int tileW = l.params[2];
        int tileH = l.params[3];
        
        boolean needUpdate = false;
        
        // The scroll origin moves by the same delta as the view and wraps inside the buffer.
        // Adding backW first keeps a negative delta from leaving a negative remainder.
        l.scrollX = (l.scrollX + dx + backW) % backW;
        l.scrollY = (l.scrollY + dy + backH) % backH;
        
        // An axis that did not move keeps its previous part and wrap sizes, so a layer needs one
        // fillLayer before it is shifted.
        if (dx > 0){
            // The part is the room left before the buffer's right edge, capped at the view width,
            // and the rest wraps. Example: backW 224, scrollX 200 and w 100 give partWidth 24 and
            // wrapWidth 76.
            l.partWidth = backW - l.scrollX;
            if (l.partWidth >= w){
                l.partWidth = w;
                l.wrapWidth = 0;
            }
            else{
                l.wrapWidth = w - l.partWidth;
            }
            
            // A new right column is painted once the view comes within its width of the drawn
            // right edge, unless it is clipped at the layer's right. Example: drawnRight 144 with
            // w 100 triggers from x 44.
            if (x >= l.drawnRight - w && (flags & 2) == 0){ // right punch
                drawRightStrip(l, x, y, w, h);
                needUpdate = true;
            }
        }
        else if (dx < 0){
            l.partWidth = backW - l.scrollX;
            if (l.partWidth >= w){
                l.partWidth = w;
                l.wrapWidth = 0;
            }
            else{
                l.wrapWidth = w - l.partWidth;
            }
            
            if (x < l.drawnLeft && (flags & 1) == 0){ // left punch
                drawLeftStrip(l, x, y, w, h);
                needUpdate = true;
            }
        }
        
        if (dy > 0){
            l.partHeight = backH - l.scrollY;
            if (l.partHeight >= h){
                l.partHeight = h;
                l.wrapHeight = 0;
            }
            else{
                l.wrapHeight = h - l.partHeight;
            }
            
            if (y >= l.drawnBottom - h && (flags & 4) == 0){ // bottom punch
                drawBottomStrip(l, x, y, w, h);
                needUpdate = true;
            }
        }
        else if (dy < 0){
            l.partHeight = backH - l.scrollY;
            if (l.partHeight >= h){
                l.partHeight = h;
                l.wrapHeight = 0;
            }
            else{
                l.wrapHeight = h - l.partHeight;
            }
            
            if (y < l.drawnTop && (flags & 8) == 0){ // top punch
                drawTopStrip(l, x, y, w, h);
                needUpdate = true;
            }
        }
        
        // The drawn bounds are recomputed, with the same formula as fillLayer, only when a strip
        // was painted.
        if (needUpdate){
            l.drawnLeft = (x / tileW) * tileW;
            l.drawnTop = (y / tileH) * tileH;
            l.drawnRight = ((x + w + ((x + w) % tileW > 0 ? tileW : 0)) / tileW) * tileW;
            l.drawnBottom = ((y + h + ((y + h) % tileH > 0 ? tileH : 0)) / tileH) * tileH;
        }
    }

    /**
     * Paints tile column (x + width) / tileW, the first column at or past the view's right edge,
     * at scrollX + width in the buffer. It covers the rows the view spans and wraps rows past the
     * bottom. Example: x 44, width 100 and 16-pixel tiles paint column 9.
     */
    private static void drawRightStrip(TileGrid l, int x, int y, int width, int height) {
        int tileW = l.params[2];
        int tileH = l.params[3];
        
        int lx = (x + width) / tileW;
        
        int ky = y / tileH;
        int ey = (y + height - 1) / tileH;
        
        int dx = (l.scrollX + width + backW) % backW;
        int dy = l.scrollY;
        
        int ty = ky * l.params[0];
        
        for (int i = ky; i <= ey; i++){
            short tmp = l.cells[ty + lx];

            drawTile(l, dx, dy, tmp & 255, (tmp & 65280) >> 8);
            
            ty += l.params[0];

            dy += tileH;
            dy =  (dy + backH) % backH;
        }
    }

    /**
     * Paints tile row (y + height) / tileH at scrollY + height in the buffer, across the columns
     * the view spans, and wraps columns past the buffer's right edge.
     */
    private static void drawBottomStrip(TileGrid l, int x, int y, int width, int height) {
        int tileW = l.params[2];
        int tileH = l.params[3];
        
        int ky = (y + height) / tileH;
        
        int kx = x / tileW;
        int ex = (x + width - 1) / tileW;
        
        int dy = (l.scrollY + height + backH) % backH;
        int dx = l.scrollX;
        
        int tx = ky * l.params[0];
        
        for (int i = kx; i <= ex; i++){
            short tmp = l.cells[tx + i];

            drawTile(l, dx, dy, tmp & 255, (tmp & 65280) >> 8);

            dx += tileW;
            dx =  (dx + backW) % backW;
        }
    }

    /**
     * Paints the column containing x at the current scroll origin, the view's top-left in the
     * buffer. drawTile snaps the position to the tile grid.
     */
    private static void drawLeftStrip(TileGrid l, int x, int y, int width, int height) {
        int tileW = l.params[2];
        int tileH = l.params[3];
        
        int lx = x / tileW;
        
        int ky = y / tileH;
        int ey = (y + height - 1) / tileH;
        
        int dx = l.scrollX;
        int dy = l.scrollY;
        
        int ty = ky * l.params[0];
        
        for (int i = ky; i <= ey; i++){
            short tmp = l.cells[ty + lx];

            drawTile(l, dx, dy, tmp & 255, (tmp & 65280) >> 8);

            ty += l.params[0];

            dy += tileH;
            dy =  (dy + backH) % backH;
        }
    }

    /**
     * Paints the row containing y at the current scroll origin, across the columns the view spans.
     */
    private static void drawTopStrip(TileGrid l, int x, int y, int width, int height) {
        int tileH = l.params[3];
        int tileW = l.params[2];
        
        int ky = y / tileH;
        
        int kx = x / tileW;
        int ex = (x + width - 1) / tileW;
        
        int dy = l.scrollY;
        int dx = l.scrollX;
        
        int tx = ky * l.params[0];
        
        for (int i = kx; i <= ex; i++){
            short tmp = l.cells[tx + i];

            drawTile(l, dx, dy, tmp & 255, (tmp & 65280) >> 8);

            dx += tileW;
            dx =  (dx + backW) % backW;
        }
    }

    /**
     * A cell value n draws tile n - 1 of the set, counted row by row across the sheet. Example: a
     * 128-pixel-wide sheet with 16-pixel tiles has 8 per row, so value 11 gives index 10, sx 32
     * and sy 16. The flip byte is passed to drawRegion as its transform.
     */
    private static void drawTile(TileGrid l, int x, int y, int tile, int flip) {
        int tileW = l.params[2];
        int tileH = l.params[3];
        
        tile--;
        
        // Snapping to the grid means the sub-tile offset held in the scroll origin never misplaces
        // a tile.
        x = (x / tileW) * tileW;
        y = (y / tileH) * tileH;
        
        int tilesPerRow = l.tileSet.image.getWidth() / tileW;
        
        int sy = (tile / tilesPerRow) * tileH;
        int sx = (tile % tilesPerRow) * tileW;
        
        backGraphics.drawRegion(l.tileSet.image, sx, sy, tileW, tileH, flip, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * A null argument is accepted and ignored.
     */
    public static void releaseImage(ImageBank info){
        if (info != null)
        {
            info.graphics = null;
            info.paletteData = null;
            info.image = null;
            info.pngData = null;
        }
    }

    /**
     * A mutable image with its own graphics, holding no PNG bytes and no palette.
     */
    public static ImageBank createBuffer(int width, int height){
        Image image = Image.createImage(width, height);
        return new ImageBank(image, image.getGraphics(), null, null);
    }

    /**
     * The palette is a copy of the data in the chunk right after IHDR. The PNG bytes are kept so
     * patchImage can rebuild from them later.
     */
    public static ImageBank loadImage(byte[] data, int position, int length){
        byte[] palette = getEmbeddedData(data);
        return new ImageBank(Image.createImage(data, position, length), null, data, palette);
    }
    
    public static byte[] getPalette(ImageBank info){
        return info.paletteData;
    }
    
    public static Graphics getGraphics(ImageBank info){
        return info.graphics;
    }
    
    /**
     * Patches either the PNG bytes stored in info or the entry loaded fresh by id. It returns a
     * new ImageBank whose palette is replaceData. On any exception it returns info exactly as
     * passed.
     */
    public static ImageBank patchImage(ImageBank info, int originalFileId, byte[] replaceData, int transparentIndex){
        try{
            byte[] orig;
            
            if (info != null){
                orig = info.pngData;
            }
            else{
                orig = getData(originalFileId);
            }
            
            byte[] tmpData = buildPatch(orig, replaceData, transparentIndex);
            
            orig = null;

            return new ImageBank(Image.createImage(tmpData, 0, tmpData.length), null, tmpData, replaceData);
            
        } catch (Exception e){
            return info;
        }
    }
    
    /**
     * Assumes a PNG whose chunk right after IHDR starts at byte 33 (8-byte signature plus the
     * 25-byte IHDR chunk). That chunk's data is replaced by newData. With transparentIndex -1 nothing
     * else changes; otherwise a tRNS chunk is also inserted.
     */
    public static byte[] buildPatch(byte[] originalData, byte[] newData, int transparentIndex){
                
        byte[] copy = null;
        byte[] trnsChunk = null;
        
        // First data byte of the chunk at 33: past its 4-byte length and 4-byte type.
        int patchDataStart = 33 + 4 + 4;
        
        // PNG chunk lengths are big-endian, unlike the little-endian ints of the resource archive.
        int size = ((originalData[33] & 255) << 24) + ((originalData[33 + 1] & 255) << 16)
                + ((originalData[33 + 2] & 255) << 8) + (originalData[33 + 3] & 255);

        int typeStart = 33 + 4;
        
        int offset = 0;
        
        if (transparentIndex == -1){ // simple
            copy = new byte[originalData.length];
            System.arraycopy(originalData, 0, copy, 0, originalData.length);
            
            // newData must hold at least size bytes. Exactly size bytes are copied, so the chunk
            // length stays the same.
            System.arraycopy(newData, 0, copy, patchDataStart, size);
        }
        else{
            // tRNS chunk: the entries before transparentIndex opaque, that one transparent
            trnsChunk = new byte[4 + 1 + 4 + transparentIndex + 4];

            int i;
            
            for (i = 0; i < trnsChunk.length; i++){
                trnsChunk[i] = 0;
            }

            // Only the low length byte is set, and the other three stay 0.
            trnsChunk[3] = (byte)(transparentIndex + 1);
            trnsChunk[4] = 116;
            trnsChunk[5] = 82;
            trnsChunk[6] = 78;
            trnsChunk[7] = 83;

            for (i = 8; i < 8 + transparentIndex; i++){
                trnsChunk[i] = (byte)255;
            }

            // The final data byte is 0, and the four CRC bytes after it stay 0 until they are
            // written into copy below.
            trnsChunk[i++] = 0;
            
            copy = new byte[originalData.length + trnsChunk.length];

            // The new chunk goes in after the first 93 bytes of the original, and everything from
            // there on shifts down by trnsChunk.length.
            System.arraycopy(originalData, offset, copy, offset, 93);
            offset += 93;
            System.arraycopy(trnsChunk, 0, copy, offset, trnsChunk.length);
            offset += trnsChunk.length;
            System.arraycopy(originalData, offset - trnsChunk.length, copy, offset, originalData.length - (offset - trnsChunk.length));

            // Offsets below 93 are the same in copy as in the original, so the new data lands
            // where the simple branch puts it.
            System.arraycopy(newData, 0, copy, patchDataStart, size);
            
            // The length comes back from the signed byte trnsChunk[3], so the CRC count is right
            // only while transparentIndex + 1 <= 127.
            int crc = crc32(trnsChunk, 4, trnsChunk[3] + 4);

            // The CRC fills the last four bytes of the inserted chunk, big-endian. The long mask
            // followed by the byte cast still yields the top byte.
            copy[offset - 4] = (byte) ((crc & ~16777215L) >> 24);
            copy[offset - 3] = (byte) ((crc & 16711680) >> 16);
            copy[offset - 2] = (byte) ((crc & 65280) >> 8);
            copy[offset - 1] = (byte) ((crc & 255));
        }
        
        // A PNG chunk CRC covers the type and data, so it starts at typeStart and spans size + 4
        // bytes. It is stored big-endian right after the data.
        int crcX = crc32(copy, typeStart, size + 4);
        
        copy[patchDataStart + size] = (byte) ((crcX & ~16777215L) >> 24);
        copy[patchDataStart + size + 1] = (byte) ((crcX & 16711680) >> 16);
        copy[patchDataStart + size + 2] = (byte) ((crcX & 65280) >> 8);
        copy[patchDataStart + size + 3] = (byte) ((crcX & 255));  
        
        return copy;
    }
    
    /**
     * Returns a copy of the data of the chunk whose length field sits at byte 33. Setting data to
     * null only clears the local parameter.
     */
    public static byte[] getEmbeddedData(byte[] data){
        int size = ((data[33] & 255) << 24) + ((data[33 + 1] & 255) << 16)
                + ((data[33 + 2] & 255) << 8) + (data[33 + 3] & 255);

        byte[] tmpData = new byte[size];
        System.arraycopy(data, 33 + 4 + 4, tmpData, 0, tmpData.length);

        data = null;
        
        return tmpData;
    }
    
    public static byte[] createPixelBuffer(int length){
        // Three bytes per pixel, in red, green, blue order.
        return new byte[length * 3];
    }
    /**
     * Packs an opaque ARGB value with each channel masked to 8 bits. Example: r 16, g 32, b 48
     * give 0xFF102030.
     */
    public static int packColor(int r, int g, int b){
        return 255 << 24 
            | (r & 255) << 16
            | (g & 255) << 8
            | b & 255;
    }
    /**
     * Writes pixel index at byte index * 3. Alpha is dropped.
     */
    public static void setPixel (byte[] pixelBuf, int index, int color){
        index *= 3;
        
        pixelBuf[index] = (byte)((color & 16711680) >> 16);//red
        pixelBuf[index + 1] = (byte)((color & 65280) >> 8);//green
        pixelBuf[index + 2] = (byte)(color & 255);//blue
        
    }
    
    private static Random random = null;
    
    public static int nextRandom(){
        // initRandom must have run first.
        return random.nextInt();
    }
    
    public static void initRandom(){
        random = new Random();
    }
    
    public static void releaseRandom(){
        random = null;
    }
    
    /**
     * The caller's array is used directly, not copied, and bitPosition is a cursor in bits shared
     * by readBits and writeBits.
     */
    private static byte[] bitData = null;
    private static int    bitPosition;
    
    public static void setBitData(byte[] data){
        bitData = data;
        bitPosition = 0;
    }
    
    public static void setBitPosition(int newPos){
        bitPosition = newPos;
    }
    
    public static int getBitPosition(){
        return bitPosition;
    }
    
    /**
     * Reads length bits most-significant-first, both within each byte and into the result.
     * Example: at bitPosition 10 with length 3, it takes bits from byte 1 at right-shifts 5, 4 and
     * 3, and the first bit read becomes the value's highest bit. A length of 0 returns 0 and
     * leaves the cursor unchanged.
     */
    public static int readBits(int length) {
        int tmp, pos;
        int i = 1, value = 0;
        
        while (i <= length) {
            pos = bitPosition >> 3;
            // The shift binds tighter than the &, so each step isolates a single bit, and the sign
            // extension of the byte cannot reach it.
            tmp = (bitData[pos] >> (7 - (bitPosition - (pos << 3))) & 1);
            value += tmp << (length - i);
            i++;
            bitPosition++;
        }
        
        return value;
    }
    /**
     * Writes the lowest length bits of value in the same most-significant-first order readBits
     * uses, setting or clearing one bit per step. Other bits in the bytes are left as they were.
     */
    public static void writeBits(int value, int length){
        int i = 1, pos = 0;
        byte mask;

        while (i <= length) {
            pos = bitPosition >> 3;
            mask = (byte)(1 << (7 - (bitPosition - (pos << 3))));
            if ((value & (1 << (length - i))) != 0){
                bitData[pos] = (byte)(bitData[pos] | mask);
            }
            else {
                bitData[pos] = (byte)(bitData[pos] & (~mask));
            }
            bitPosition++;
            i++;
        }
    }
    public static void releaseBitData(){
        bitData = null;
    }
    
    public static void collectGarbage()
    {
        try
        {
            // System.gc is only a request to the VM, and any exception it throws is swallowed.
            System.gc();
        }
        catch (Exception e)
        {
        }
    }

}
