public class TileGrid {

	public int minX;
	public int minY;
	public int viewWidth;
	public int viewHeight;
	public int scrollX;
	public int scrollY;
	public int offsetX;
	public int offsetY;
	public int rowStride;
	public int colStride;
	public int tileX;
	public int tileY;
	public int frameX;
	public int frameY;
	public ImageBank tileSet;
	public short[] cells;
	public int[] params;

	public TileGrid(int columns, int rows, ImageBank tiles, int tileWidth, int tileHeight) {
		GameEngine.createBackBuffer(tileWidth, tileHeight);
		this.minY = Integer.MAX_VALUE;
		this.minX = Integer.MAX_VALUE;
		this.tileSet = tiles;
		this.cells = new short[columns * rows];
		// params holds columns, rows, tile width and height, then 0, 0, 1, 1, then map size in
		// pixels; 20 columns of 16 px give 320.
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
