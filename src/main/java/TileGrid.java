/**
 * Holds a columns × rows array of tile cells and a params array: columns, rows, tile width and
 * height, two zeros, two ones, then the pixel size of the whole grid, so 20 columns of 16-pixel
 * tiles give 320. lastX and lastY start at Integer.MAX_VALUE.
 */
public class TileGrid {

	public int lastX;
	public int lastY;
	public int partWidth;
	public int partHeight;
	public int scrollX;
	public int scrollY;
	public int wrapWidth;
	public int wrapHeight;
	public int drawnLeft;
	public int drawnTop;
	public int drawnRight;
	public int drawnBottom;
	public int frameX;
	public int frameY;
	public ImageBank tileSet;
	public short[] cells;
	public int[] params;

	public TileGrid(int columns, int rows, ImageBank tiles, int tileWidth, int tileHeight) {
		GameEngine.createBackBuffer(tileWidth, tileHeight);
		this.lastY = Integer.MAX_VALUE;
		this.lastX = Integer.MAX_VALUE;
		this.tileSet = tiles;
		this.cells = new short[columns * rows];
		this.params = new int[10];
		this.params[0] = columns;
		this.params[1] = rows;
		this.params[2] = tileWidth;
		this.params[3] = tileHeight;
		this.params[4] = this.params[5] = 0;
		this.params[6] = this.params[7] = 1;
		this.params[8] = columns * tileWidth;
		this.params[9] = rows * tileHeight;
	}

}
