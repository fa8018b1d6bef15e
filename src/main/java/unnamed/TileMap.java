package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map painted from one sheet. cells[column][row] uses 0 for empty, and a positive code n
 * draws tile n - 1.
 */
public final class TileMap 
{	
		
	/**
	 * Keeps the size of each cell on each axis.
	 */
	private int tileWidth, tileHeight;
	
	/**
	 * Offset of tiled zone on screen.
	 */
	private int originX = 0;
	public int originY = 0;
	
	/**
	 * The 2-Dimension matrix with the tile indexes.
	 */
	public byte [][] cells;
	
	/**
	 * Image wich tiles are stored.
	 */
	private Image tileImage;
	
	/**
	 * How many tiles the tile image holds.
	 */
	private int tileCount;
	
	/**
	 * Number of tile columns in the tile image.
	 */
	private int columns;
	
	/**
	 * Start x / y coordinate of each tile column / row in the tile image.
	 */
	private int[] columnOffsets, rowOffsets;
	
	/**
	 * Each byte indicates where the cell must get its image.
	 */
	private byte[] tileIndexMap;
	
	/**
	 * Length of each external dimension <=> size of the map in tiles.
	 */
	public int cols, rows;
	
	/**
	 * Whether the map is painted.
	 */
	private boolean visible = true;
	
	/**
	 * Creates the cell matrix and sets up the tile image. 
	 * 
	 * @param columns the length of the "first" dimension of the matrix.
	 * @param rows the length of the "second" dimension of the matrix.
	 * @param tileImage the image with wich the tile is stored.
	 * @param tileWidth the width of each tile.
	 * @param tileHeight the height of each tile.
	 */
	public TileMap(int columns, int rows, Image tileImage, int tileWidth, 
			int tileHeight) 
	{
		
		// The first dimension is columns, matching cellAt(x, y).
		this.cells = new byte[columns][rows];
		
		this.cols = columns;
		this.rows = rows;
		this.setupTiles(tileImage, tileWidth, tileHeight);
	}
	
	private void setupTiles(Image tileImage, int tileWidth, int tileHeight) 
	{
		int xx = 0, yy = 0;
		// set attributes		
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		

		// Partial tiles at the right or bottom of the sheet are dropped by the integer division.
		int tileColumns = (tileImage.getWidth()) / tileWidth;
					
		int tileRows = (tileImage.getHeight()) / tileHeight;
		
		this.tileImage = tileImage;
		
		this.columnOffsets = new int[tileColumns];
		
		for (int i = 0 ; i < tileColumns ; i++) 
		{
			this.columnOffsets[i] = xx;
			xx += tileWidth;
		}
		
		this.rowOffsets = new int[tileRows];
		
		for (int i = 0 ; i < tileRows ; i++) 
		{
			this.rowOffsets[i] = yy;
			yy += tileHeight;
		}		
		
		if (tileColumns * tileRows < tileCount) 
		{
			// make all cells blank
			for (int j = 0; j < cells.length ; j++) 
			{
				for (int k = 0; k < cells[j].length ; k++) 
				{
					cells[j][k] = 0;
				}
			}
		}
				
		tileCount = tileColumns * tileRows;
		columns = tileColumns;
	}
	
	public final void paint(Graphics g) 
	{	
		if (!visible) 
		{			
			return;
		}

		// calculate limits
		int screenX = g.getClipX(), screenY = g.getClipY();
		int screenWidth = g.getClipWidth (), screenHeight = g.getClipHeight();
		
		
		// calculate mapX limits
		
	
		int minMapX = 0, minMapY = 0, maxMapX = 0, maxMapY = 0;
		
		if (originX < screenX) 
		{
			
			// Finds the visible column range from the clip, with +1 covering a partly shown tile.
			// For example, origin -50 with a 176-px clip and 24-px tiles gives columns 2 to 10,
			// capped at cols.
			minMapX = (screenX - originX) / tileWidth;
			maxMapX = ((screenX - originX) + screenWidth) / tileWidth + 1;
		}
		else
		{
			// When the origin is at or right of the clip, painting starts at column 0.
			maxMapX = screenWidth / tileWidth + 1;
		}
		
		if (maxMapX > cols) 
		{
			maxMapX = cols;
		}
		
		// calculate mapY limits
		if (originY < screenY) 
		{
			minMapY = (screenY - originY) / tileHeight;
			maxMapY = ((screenY - originY) + screenHeight) / tileHeight + 1;
		}
		else
		{
			maxMapY = screenHeight / tileHeight + 1;
		}
		
		if (maxMapY > rows) 
		{
			maxMapY = rows;
		}
		
		// calculate the screen coordinate of which start to paint each tile
	
		int startX = originX + (minMapX * tileWidth);
		
		int drawX, drawY;
		
		int startY = originY + (minMapY * tileHeight);
		
		int rowStartY = startY;
		
		byte[][] m = cells;
		byte code;
		
		// for each visible colum
		for (int i = minMapX ; i < maxMapX ; i++) 
		{
			byte[] o = m[i];
			
			// paint all matrixYs in current matrixX
			
			for (int j = minMapY ; j < maxMapY ; j++)
			{  	

				if ((code = o[j]) != 0)
				{
					int tileIndex;
				
					if (code < 0) 
					{			
						tileIndex = this.tileIndexMap[(code * -1) - 1] - 1;	

					}
					else
					{
						tileIndex = code - 1;
					}
					

					// draw solid tile if found an index
					g.setClip(startX, startY, tileWidth, tileHeight);
					// Clips to this tile intersected with the caller's clip, then draws the whole
					// sheet shifted so only the wanted tile shows.
					g.clipRect (screenX, screenY, screenWidth, screenHeight);
					
					// For example, tile 7 on a 5-column sheet is column 2, row 1.
					int tileX = tileIndex % columns,
					 
						tileY = tileIndex / columns;
						
					drawX = startX - columnOffsets[tileX];
					drawY = startY - rowOffsets[tileY];
					
					g.drawImage(tileImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
				}
				startY += tileHeight;
			}
			
			startY = rowStartY;
			startX += tileWidth;
		}		
		
		// Restores the caller's clip, which the loop narrowed.
		g.setClip (screenX, screenY, screenWidth, screenHeight);
	}
	
	
	public final int cellAt (int x, int y)
	{
		// There is no bounds check. x must be below cols and y below rows, otherwise an
		// ArrayIndexOutOfBoundsException is thrown.
		return cells[x][y];
	}
	
	public final void setOrigin (int x, int y) 
	{
		this.originX = x;
		// originY is public so GameScreen can reread it and scroll only horizontally.
		this.originY = y;
	}

}
