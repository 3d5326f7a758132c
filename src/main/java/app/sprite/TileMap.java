package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * An n-layer tiled map engine with a scrolling view-port and a collision map.
 *
 * The map is drawn into an off-screen buffer that is the view size rounded up
 * to whole tiles plus one extra tile in each direction. When the view scrolls
 * by one tile only the row or column of tiles that came into view is redrawn,
 * and the buffer is drawn wrapped around onto the screen.
 */
public class TileMap
{
	private static int scrollX, scrollY;
	private static int scrollDx, scrollDy;
	private static int tileRow;
	private static int tileCol;
	private static int tileSize;
	private static short viewWidth, viewHeight;
	private static int mapHeight;
	private static int mapWidth;
	private static int deltaX, deltaY;
	private static int layerCount;
	private static short tile;
	
	private static Image tileImage;
	private static Image map;
	private static Graphics mapG;
	
	protected static byte[][][] tileData;
	protected static byte[][] collisionMap;
	protected static short[] tileDx;
	protected static short[] tileDy;
	protected static int cursorY, cursorX;
	
	/**
	 * width of map buffer (view width rounded up to tiles plus one extra tile for scrolling)
	 */
	private static short bufferWidth;
	 
	/**
	 * height of map buffer (view height rounded up to tiles plus one extra tile for scrolling)
	 */
	private static short bufferHeight;
	
	/**
	 * number of tiles on the Y axis (tiles)
	 */
	private static byte tilesY;
	
	/**
	 * number of tiles on the X axis (tiles)
	 */
	private static byte tilesX;
	
	/**
	 * Self-defined map parameter-constructor
	 * @param width view width
	 * @param height view height
	 * @param tileSz tiles size
	 */
	public TileMap(int width, int height, int tileSz)
	{
		scrollX = scrollY = 0;
		scrollDx = scrollDy = 0;
		
		viewWidth = (short)width;
		viewHeight = (short)height;
		
		tileSize = tileSz;
		//calculate items
		tilesY = height % tileSz == 0 ? (byte)(height / tileSz + 1): (byte)(height / tileSz + 2);
		tilesX = width % tileSz == 0 ? (byte)(width / tileSz + 1): (byte)(width / tileSz + 2);
		
		// Example: width 176 with tileSz 16 gives tilesX 12 (192 px). Width 180 gives 13 (208 px).
		bufferWidth = (short)(tilesX * tileSz);
		bufferHeight = (short)(tilesY * tileSz);

		map = Image.createImage(bufferWidth, bufferHeight);
		mapG = map.getGraphics(); //the link to the graphics (we modify the image off-screen)
	}

	/**
	 * Sets the scroll info (in pixel)
	 * @param x scroll x coord
	 * @param y scroll y coord
	 */
	public static final void setScrollPixels(int x, int y)
	{
		//normal map scroll
		scrollX = x;
		scrollY = y;
				
		tileRow = scrollY / tileSize; // round down
		tileCol = scrollX / tileSize; // round down
		
		//draw map at scroll position
		drawTiles(tileRow, tileCol, 0, tilesY, 0, tilesX);
	}
	/**
	 * Scrolls to a given tile position
	 * @param tileY tile row to scroll to
	 * @param tileX tile column to scroll to
	 */
	public static final void scrollToTile(short tileY, short tileX)
	{
		tileRow = tileY;
		tileCol = tileX;
		
		scrollX = tileColToPixel(tileX);
		scrollY = tileRowToPixel(tileY);
		//draw map at scroll position
		drawTiles(tileRow, tileCol, 0, tilesY, 0, tilesX);
	}
	public static final void loadMap(String data) 
	{
		cursorX = 0;
		cursorY = 0;
		
		ResourceLoader.loadMap(data);		
		
		ResourceLoader.loadTileset();		
		TileMap.tileImage = ResourceLoader.getTileImage();		
		
		System.gc();
		
		// Sizes come from layer 0, so every layer must have the same row and column counts.
		layerCount =  tileData.length;
		mapHeight = tileData[0].length;
		mapWidth = tileData[0][0].length;
	
		int mapScrollX =	cursorX - 2 < 0 ? 2 : cursorX;
		mapScrollX = cursorX + tilesX - 2 > tileData[0][0].length ? tileData[0][0].length - tilesX + 3 : mapScrollX;
			
		int mapScrollY = cursorY - tilesY + 2 < 0 ? tilesY - 2 : cursorY;
		mapScrollY = cursorY + tilesY - 2 > tileData[0].length ? tileData[0].length - 1 : mapScrollY;
	
		// Puts the view so the cursor sits 2 columns from the left and tilesY-2 rows from the top.
		// For example, cursorX 0 gives mapScrollX 2 and column 0.
		TileMap.scrollToTile((short)(mapScrollY - (tilesY - 2)), (short)(mapScrollX - 2));
	}


	public static final void loadSprites(String resource, SpriteSet npcSet, SpriteSet monsterSet,  SpriteSet player) 
	{
		ResourceLoader.loadSpriteTypes(resource);
		
		byte[] header = ResourceLoader.readSpriteInfo();
		
		// Little-endian 16-bit counts: bytes 0-1 for NPCs, 2-3 for monsters and 4-5 for players.
		short npcCount = (short)(header[1] << 8 | (header[0] & 0xff));
		short mobCount = (short)(header[3] << 8 | (header[2] & 0xff));
		short playerCount = (short)(header[5] << 8 | (header[4] & 0xff));
		
		npcSet.allocate(npcCount);
		monsterSet.allocate(mobCount);
		player.allocate(playerCount);
		
		// Records may come in any order. Byte 4 chooses the set (0 NPC, 1 monster, 2 player), and
		// other values are read but not stored. No set may receive more records than its count,
		// since addSprite does not check capacity.
		for(int i = 0; i < npcCount + mobCount + playerCount; i++)
		{
			byte[] dat = ResourceLoader.readNextSprite();					
		
			int sprX = (short)(dat[1] << 8 | (dat[0] & 0xff));
		 	int sprY = (short)(dat[3] << 8 | (dat[2] & 0xff));		 	
		 	int type = dat[4];
		 	short spriteType = (short)(dat[6] << 8 | (dat[5] & 0xff));
		 	short spriteSpeed = (short)(dat[8] << 8 | (dat[7] & 0xff));
		 	short sizeX = (short)(dat[10] << 8 | (dat[9] & 0xff));
		 	short sizeY = (short)(dat[12] << 8 | (dat[11] & 0xff));
		 	short spriteTypeId = (short)(dat[34] << 8 | (dat[33] & 0xff));

			byte layer = dat[42];
			byte priority = dat[43];
			
			// dat is reused here. Its bytes 0-3 feed addSprite as addX, addY, sprite id and
			// starting animation id, so the record fields above must be read first.
			dat = SpriteData.findType(spriteTypeId, spriteType);
			short[] frameData = SpriteData.getCurrentSequence();	
			switch (type)
			{
				case 0:
					npcSet.addSprite(dat[2], sprX, sprY, spriteTypeId, (byte)spriteType, spriteSpeed, sizeX, sizeY, dat[0], dat[1], dat[3], frameData, layer, priority);
					break;
				case 1:
					monsterSet.addSprite(dat[2], sprX, sprY, spriteTypeId, (byte)spriteType, spriteSpeed, sizeX, sizeY, dat[0], dat[1], dat[3], frameData, layer, priority);
					break;
				case 2:
					player.addSprite(dat[2], sprX, sprY, spriteTypeId, (byte)spriteType, spriteSpeed, sizeX, sizeY, dat[0], dat[1], dat[3], frameData, layer, priority);
				default:
					break;
			}
		}
	}
	
	private static String readString(byte[] buf, int offset, int length)
	{
		StringBuffer sb = new StringBuffer();
		for(int i = offset; i < length; i++)
		{
			sb.append((char)buf[i]);
		}
		return sb.toString().trim();
	}
	
	public static final void clampScroll()
	{
		if(scrollDx != 0)
		{
			// The upper clamp runs last, so the result stays between 0 and worldWidth-viewWidth
			// whenever the map is wider than the view. Example: 40 tiles of 16 px with a 176 px
			// view give a maximum of 464.
			scrollX = ((scrollX + scrollDx) <= 0) ? 0 : scrollX + scrollDx;
			scrollX = (scrollX + viewWidth > mapWidth*tileSize) ? mapWidth*tileSize - viewWidth : scrollX;
		}	

		if(scrollDy != 0)
		{
			scrollY = ((scrollY + scrollDy) <= 0) ? 0 : scrollY + scrollDy;
			scrollY = (scrollY + viewHeight > mapHeight*tileSize) ? mapHeight*tileSize - viewHeight : scrollY;
		}
	}

	private static int scrollTileX, scrollTileY;
	
	public static final void paintMap(Graphics g)
	{
		try
		{
			scrollTileX = pixelToTileCol(scrollX);
			scrollTileY = pixelToTileRow(scrollY);
			
			// pixelToTile truncates toward zero, so scrolls from -1 to -15 already give tile 0.
			// This clamp catches larger negative scrolls.
			scrollTileY = scrollTileY < 0 ? 0 : scrollTileY;
			scrollTileX = scrollTileX < 0 ? 0 : scrollTileX;

			// Keeping only the low bits needs tileSize to be a power of two. Example: tileSize 16
			// and scrollX 37 give deltaX 5 and scrollTileX 2.
			deltaX = scrollX & (tileSize - 1);
			deltaY = scrollY & (tileSize - 1);
			
			//only update the buffer when the view moved to another tile
			if(!(scrollTileY == TileMap.tileRow && scrollTileX == TileMap.tileCol))
				updateBufferEdges(scrollTileY, scrollTileX, deltaX, deltaY);
			
			// The buffer wraps: buffer cell (scrollTileX % tilesX) is shifted to the screen's left
			// edge. Up to three more copies fill the wrapped right and bottom parts. Example:
			// tilesX 11, tileSize 16, scrollTileX 13 shifts by -32-deltaX, and the second copy
			// sits at 176-32-deltaX.
			g.drawImage(map, -deltaX - scrollTileX % tilesX * tileSize, -deltaY - scrollTileY % tilesY * tileSize, Graphics.LEFT | Graphics.TOP);
			
			if(scrollTileX % tilesX != 0)
				g.drawImage(map, -deltaX + (bufferWidth-scrollTileX % tilesX * tileSize), -deltaY - scrollTileY % tilesY * tileSize, Graphics.LEFT | Graphics.TOP);
	
			if(scrollTileY % tilesY != 0)
				g.drawImage(map, -deltaX - scrollTileX % tilesX * tileSize, -deltaY + (bufferHeight-scrollTileY % tilesY * tileSize), Graphics.LEFT | Graphics.TOP);
	
			if(!((scrollTileY % tilesY == 0) || (scrollTileX % tilesX == 0)))
				g.drawImage(map, -deltaX + (bufferWidth-scrollTileX % tilesX * tileSize), -deltaY + (bufferHeight-scrollTileY % tilesY * tileSize), Graphics.LEFT | Graphics.TOP);
		}
		catch(Exception ex)
		{
			System.out.println("PaintMap Error: "+ex.toString());
		}
	}
	private static final void updateBufferEdges(int newRow, int newCol, int deltaX, int deltaY)
	{	
		// Negated, so -1 means the view moved one row down and the bottom buffer row is redrawn.
		// Jumps larger than one tile redraw nothing, but tileRow is still updated below.
		int nextRow = (newRow - tileRow);
		nextRow = -nextRow;
		
		switch(nextRow)
		{

			case -1:
				drawTiles(newRow, newCol, tilesY - 1, tilesY, 0, tilesX);
					
				break;
			case 1:
				drawTiles(newRow, newCol, 0, 1, 0, tilesX);
				break;
			default:
				break;
		}	
		tileRow = newRow;
		
		int nextCol = (newCol - tileCol);
		nextCol = -nextCol;

		//on a one tile move to the left or right, redraw the column of tiles that came into view
		switch(nextCol)
		{
			case 1:
				drawTiles(newRow, newCol, 0, tilesY, 0, 1);
				break;
			case -1:
				drawTiles(newRow, newCol, 0, tilesY, tilesX - 1, tilesX );
				
				break;
			default:
				break;
		}	

		tileCol = newCol;
	}
	
	
	private static final void drawTiles(int newRow, int newCol, int startY, int endY, int startX, int endX)
	{
		try
		{
			for(int layer = 0; layer < layerCount; layer++)
			{
				for(int tileY = startY; tileY < endY; tileY++)
				{
					for(int tileX = startX; tileX < endX; tileX++)
					{
						if((newRow + tileY) < mapHeight && (newCol + tileX) < mapWidth )
						{
							// Tiles beyond the right or bottom edge of the map are left undrawn in
							// the buffer.
							tile = tileData[layer][(newRow+tileY)][(newCol+tileX)];
							
							//skip empty tiles ..so we can draw rest of the layers
							if(tile == 0)
								continue;
							
							//negative bytes stand for tile numbers above 127
							tile = tile < 0 ? (short)(tile + 129 + 127) : tile;
	
							//clip to the tile's cell in the buffer and draw the tile from the tile image
							int clipX = (tileX + newCol) % tilesX * tileSize;
							// Cells wrap modulo the buffer size. With tilesX 11, map column 12
							// lands in buffer column 1.
							int clipY = (tileY + newRow) % tilesY * tileSize;
							
							mapG.setClip(clipX, clipY, tileSize, tileSize);
							// tileDx/tileDy give the tile's place in the tile image. The image is
							// shifted by minus that place, and the clip leaves only that tile in its
							// cell.
							mapG.drawImage(tileImage, clipX + tileDx[tile]* (-1), clipY  + tileDy[tile] * (-1), Graphics.LEFT | Graphics.TOP);
						}
					}					
				}
			}
		}
		catch(Exception ex)
		{
			System.out.println("BufferMap Error: "+ex.toString());
		}
	}
	
	public static final void setScrollDx(int scrollDx)
	{
		TileMap.scrollDx = scrollDx;
	}

	public static final void setScrollDy(int scrollDy)
	{
		TileMap.scrollDy = scrollDy;
	}

	public static final int getViewWidth()
	{
		return viewWidth;
	}

	public static final int getViewHeight()
	{
		return viewHeight;
	}

	public static final int getScrollX()
	{
		return scrollX;
	}

	public static final int getScrollY()
	{
		return scrollY;
	}

	public static final int tileRowToPixel(short row){ //karena tiles berbentuk segi empat maka langsung dikalikan
		return row * tileSize;
	}
	public static final int tileColToPixel(short col){ //karena tiles berbentuk segi empat maka langsung dikalikan
		return col * tileSize;
	}

	public static final int pixelToTileRow(long pos){
		return (int)(pos / tileSize);
	}

	public static final int pixelToTileCol(long pos)
	{
		return (int)(pos / tileSize);
	}
	/**
	 * The result is cut to a short, so distances beyond ±32767 wrap around.
	 */
	public static final short toScreenX(long worldX){
		return (short)(worldX - scrollX);
	}
	public static final short toScreenY(long worldY){
		return (short)(worldY - scrollY);
	}
	/**
	 * collisionMap is indexed [row][column]. Coordinates from -1 to -(tileSize-1) truncate to cell
	 * 0, while coordinates past the map throw.
	 */
	public static final byte isBlocked(int x, int y)
	{
		return collisionMap[y / tileSize][x / tileSize];
	}
	
	public static final byte getCollision(int x, int y)
	{
		return collisionMap[y / tileSize][x / tileSize];
		
	}	
	public static final int getWorldWidth()
	{
		return mapWidth*tileSize;
	}
	public static final int getWorldHeight()
	{
		return mapHeight*tileSize;
	}
	/**
	 * After this, drawing and collision calls fail until a new TileMap is built and loadMap runs
	 * again. Blocks the caller for 500 ms.
	 */
	public static final void release()
	{
		tileImage = null;
		map = null;
		mapG = null;
		tileData = null;
		collisionMap = null;
		tileDx = null;
		tileDy = null;		
		
		try
		{
			System.gc();
			Thread.yield();
		    Thread.sleep(500);				
		}
		catch(Exception ex)
		{
		}
	}
}
