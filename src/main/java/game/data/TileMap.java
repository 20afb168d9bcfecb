/*
 * Holds a scrolling tile map. loadMap parses a tagged resource whose element section gives the
 * tile size, grid size and sheet name, followed by pass, static and trigger layers, each padded
 * with a one-cell border. Tile images are cut from the sheet images only for the ids a layer uses,
 * and are stored by id. setCamera picks the top-left visible cell around a focus point, move adds
 * pixel scroll and repaints the newly exposed edge into a wrapping buffer, and drawLayers and
 * drawPassMap paint the visible window. layerCount only grows, so reset is needed before another
 * map loads.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data2.GameData;
import game.data2.GameUtils;
import game.ui.ResourceLoader;

public final class TileMap {

	/**
	 * Number of static layers loaded so far, which is also the staticLayers slot the next
	 * StaticMapB section fills. drawLayers counts down from it.
	 */
	private int layerCount = 0;
	public short[][] triggerMap = null;
	/**
	 * Static, so every TileMap instance shares these three slots. Each constructor call replaces
	 * the array, and reset nulls the slots.
	 */
	public static short[][][] staticLayers = null;
	public short[][] passMap = null;
	/**
	 * Tile images indexed by tile id, with 300 slots made by loadMap. Id 0 marks an empty cell and
	 * has no image.
	 */
	public Image[] tileImages = null;
	private String sheetName = null;

	public int tileWidth = 0;
	public int tileHeight = 0;
	public int cols = 0;
	public int rows = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int viewCols = 0;
	public int viewRows = 0;
	/**
	 * Sub-tile scroll in pixels, added by move and set back to 0 once it reaches a whole tile.
	 */
	public int pixelX = 0;
	public int pixelY = 0;
	/**
	 * Buffer cell where the view's first column and row are painted, kept within 0 to viewCols-1
	 * and 0 to viewRows-1.
	 */
	public int wrapX = 0;
	public int wrapY = 0;

	public TileMap(int width, int height) {
		viewCols = width;
		viewRows = height;
		staticLayers = new short[3][][];
	}

	public final int getScreenX() {
		// For offsetX 3, tileWidth 16 and pixelX 5 this gives (1+3)*16+5 = 69.
		return (1 + this.offsetX) * this.tileWidth + this.pixelX;
	}

	public final int getScreenY() {
		return (1 + this.offsetY) * this.tileHeight + this.pixelY;
	}

	public final void setCamera(int focusX, int focusY) {
		// The margin is half the view plus one. With viewCols 10 and cols 30 the margin is 6:
		// focusX 4 gives 0, focusX 12 gives 6, and focusX 26 fails 26+6<30 and clamps to 30-10 =
		// 20. When cols is less than viewCols, offsetX keeps its old value.
		if (focusX < 1 + (this.viewCols >> 1))
			this.offsetX = 0;
		else if (focusX + (1 + (this.viewCols >> 1)) < this.cols)
			this.offsetX = focusX - (1 + (this.viewCols >> 1));
		else if (this.cols - this.viewCols >= 0)
			this.offsetX = this.cols - this.viewCols;

		// Rows follow the same rule, but the last branch needs rows strictly greater than
		// viewRows, so when the two are equal offsetY keeps its old value.
		if (focusY < 1 + (this.viewRows >> 1))
			this.offsetY = 0;
		else if (focusY + (1 + (this.viewRows >> 1)) < this.rows)
			this.offsetY = focusY - (1 + (this.viewRows >> 1));
		else if (this.rows - this.viewRows > 0)
			this.offsetY = this.rows - this.viewRows;
	}

	public final boolean move(int moveX, int moveY, int moveType, Graphics g) {
		// Type 0 checks the map edges only while at least one axis is tile-aligned. It refuses a
		// move toward an edge the view already touches and returns false with nothing changed.
		// Other types skip this check.
		if (moveType == 0 && (this.pixelX == 0 || this.pixelY == 0)) {
			if ((moveX < 0 && this.offsetX == 0
					|| moveX > 0 && this.offsetX + this.viewCols >= this.cols
					|| moveY < 0 && this.offsetY == 0 || moveY > 0
					&& this.offsetY + this.viewRows >= this.rows))
				return false;
		}
		this.pixelX += moveX;
		this.pixelY += moveY;
		// Each axis takes at most one tile step per call and drops any remainder. With tileWidth
		// 16, pixelX 14 plus 4 gives 18, so offsetX rises by one and pixelX returns to 0.
		if (Math.abs(this.pixelX) >= this.tileWidth) {
			this.offsetX += this.pixelX > 0 ? 1 : -1;
			// Moving right paints the new right column at the current wrapX and then advances it,
			// wrapping 9 to 0 when viewCols is 10. Moving left steps wrapX back first, then
			// paints.
			if (this.pixelX > 0) {
				drawRightColumn(g);
				this.wrapX++;
				if (this.wrapX > this.viewCols - 1)
					this.wrapX = 0;
			} else {
				this.wrapX--;
				if (this.wrapX < 0)
					this.wrapX = this.viewCols - 1;
				drawLeftColumn(g);
			}
			this.pixelX = 0;
		}
		if (Math.abs(this.pixelY) >= this.tileHeight) {
			this.offsetY += this.pixelY > 0 ? 1 : -1;
			if (this.pixelY > 0) {
				drawBottomRow(g);
				this.wrapY++;
				if (this.wrapY > this.viewRows - 1)
					this.wrapY = 0;
			} else {
				this.wrapY--;
				if (this.wrapY < 0)
					this.wrapY = this.viewRows - 1;
				drawTopRow(g);
			}
			this.pixelY = 0;
		}
		return true;
	}

	public final void drawLayers(Graphics g) {
		int drawY = 0;
		int drawX = 0;
		int tile = 0;
		int col = 0;
		int row = 0;
		int layer = 0;
		
		// Layers are painted from the highest index down, so layer 0 ends up on top.
		layer = this.layerCount - 1;
		while (layer >= 0) {
			row = 0;
			drawY = 0;
			while ((row < this.viewRows) && (row < this.rows)) {
				col = 0;
				drawX = 0;
				while ((col < this.viewCols) && (col < this.cols)) {
					int globalCol = col + this.offsetX;
					int globalRow = row + this.offsetY;
					if ((tile = staticLayers[layer][globalRow][globalCol]) != 0) {
						// The clip limits each draw to one cell. Anchor 20 is Graphics.TOP |
						// Graphics.LEFT, and the clip is left set afterwards.
						g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
						g.drawImage(this.tileImages[tile], drawX, drawY, 20);
					}
					drawX += this.tileWidth;
					col++;
				}
				drawY += this.tileHeight;
				row++;
			}
			layer--;
		}	
	}

	public final void drawPassMap(Graphics g) {
		int drawY = 0;
		int drawX = 0;
		int tile = 0;
		int col = 0;
		int row = 0;

		if (this.passMap == null)
			return;

		// Applies the sub-tile scroll and places the first cell one tile up and to the left. The
		// translation is undone at the end.
		g.translate(-this.pixelX, -this.pixelY);

		row = 0;
		drawY = -this.tileHeight;
		while ((row < this.viewRows) && (row < this.rows)) {
			col = 0;
			drawX = -this.tileWidth;
			while ((col < this.viewCols) && (col < this.cols)) {
				int globalCol = col + this.offsetX;
				int globalRow = row + this.offsetY;

				if ((tile = this.passMap[globalRow][globalCol]) != 0) {
					g.setClip(drawX, drawY, this.tileWidth, this.tileHeight);
					g.drawImage(this.tileImages[tile], drawX, drawY, 20);
				}
				drawX += this.tileWidth;
				col++;
			}
			drawY += this.tileHeight;
			row++;
		}
		g.translate(this.pixelX, this.pixelY);
	}

	// The row/column redraw helpers paint into a wrapping tile buffer
	// whose origin is (wrapX, wrapY).
	private void drawBottomRow(Graphics g) {
		// bufferX and overlayX start equal and advance together, so both layers land in the same
		// buffer column. With wrapX 7 and viewCols 10 the columns run 7, 8, 9, 0, 1.
		int bufferX = this.wrapX;
		int overlayX = this.wrapX;
		int bufferY = this.wrapY;

		int x = 0;
		int tile;
		// Reads map row offsetY+viewRows-1, after move has already advanced offsetY. Buffer cells
		// are 16 pixels apart.
		while ((x < this.viewCols) && (x < this.cols)) {
			// Layer 1 cells are cleared to black before drawing. Layer 0 is drawn without clearing
			// and uses its own column counter, overlayX.
			if ((tile = staticLayers[1][this.offsetY + this.viewRows - 1][x
					+ this.offsetX]) != 0) {
				// Filling with colour 0, which is black, covers whatever the buffer cell held
				// before the layer 1 tile is drawn.
				g.setColor(0);
				g.setClip(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.fillRect(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.setClip(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], bufferX * 16, bufferY * 16, 20);
			}
			bufferX = (bufferX + 1) % this.viewCols;
			if ((tile = staticLayers[0][this.offsetY + this.viewRows - 1][x
					+ this.offsetX]) != 0) {
				g.setClip(overlayX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], overlayX * 16, bufferY * 16, 20);
			}
			overlayX = (overlayX + 1) % this.viewCols;
			x++;
		}
	}

	private void drawTopRow(Graphics g) {
		int bufferX = this.wrapX;
		int overlayX = this.wrapX;
		int bufferY = this.wrapY;

		int y = 0;
		int x = 0;
		int tile;
		while ((x < this.viewCols) && (x < this.cols)) {
			// The top row is map row offsetY, since y stays 0. move calls this after offsetY has
			// dropped and wrapY has stepped back.
			if ((tile = staticLayers[1][this.offsetY + y][x + this.offsetX]) != 0) {
				g.setColor(0);
				g.setClip(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.fillRect(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.setClip(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], bufferX * 16, bufferY * 16, 20);
			}
			bufferX = (bufferX + 1) % this.viewCols;
			if ((tile = staticLayers[0][this.offsetY + y][x + this.offsetX]) != 0) {
				g.setClip(overlayX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], overlayX * 16, bufferY * 16, 20);
			}
			overlayX = (overlayX + 1) % this.viewCols;
			x++;
		}
	}

	private void drawRightColumn(Graphics g) {
		int bufferX = this.wrapX;
		int bufferY = this.wrapY;
		int overlayY = this.wrapY;

		// Paints map column offsetX+viewCols-1 down buffer column wrapX, starting at row wrapY and
		// wrapping modulo viewRows.
		int y = 0;
		int tile;
		while ((y < this.viewRows) && (y < this.rows)) {
			if ((tile = staticLayers[1][y + this.offsetY][this.offsetX
					+ this.viewCols - 1]) != 0) {
				g.setColor(0);
				g.setClip(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.fillRect(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.setClip(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], bufferX * 16, bufferY * 16, 20);
			}
			bufferY = (bufferY + 1) % this.viewRows;
			if ((tile = staticLayers[0][y + this.offsetY][this.offsetX
					+ this.viewCols - 1]) != 0) {
				g.setClip(bufferX * 16, overlayY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], bufferX * 16, overlayY * 16, 20);
			}
			overlayY = (overlayY + 1) % this.viewRows;
			y++;
		}
	}

	private void drawLeftColumn(Graphics g) {
		int bufferX = this.wrapX;
		int bufferY = this.wrapY;
		int overlayY = this.wrapY;

		int y = 0;
		int tile;
		while ((y < this.viewRows) && (y < this.rows)) {
			if ((tile = staticLayers[1][y + this.offsetY][this.offsetX]) != 0) {
				g.setColor(0);
				g.setClip(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.fillRect(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.setClip(bufferX * 16, bufferY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], bufferX * 16, bufferY * 16, 20);
			}
			bufferY = (bufferY + 1) % this.viewRows;
			if ((tile = staticLayers[0][y + this.offsetY][this.offsetX]) != 0) {
				g.setClip(bufferX * 16, overlayY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], bufferX * 16, overlayY * 16, 20);
			}
			overlayY = (overlayY + 1) % this.viewRows;
			y++;
		}
	}

	public final void reset() {
		this.wrapX = 0;
		this.wrapY = 0;
		this.tileWidth = 0;
		this.tileHeight = 0;
		this.cols = 0;
		this.rows = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.pixelX = 0;
		this.pixelY = 0;
		this.layerCount = 0;
		this.triggerMap = null;
		this.passMap = null;
		staticLayers[0] = null;
		staticLayers[1] = null;
		staticLayers[2] = null;

		if (this.tileImages != null) {
			for (int i = 0; i < 300; i++) {
				this.tileImages[i] = null;
			}

			this.tileImages = null;
		}
		System.gc();
	}

	public final void loadMap(String filename) throws IOException {
		// A fresh 300-slot table means every tile id in the map must be below 300.
		this.tileImages = new Image[300];

		DataInputStream in = null;
		String tag = null;

		in = new DataInputStream(ResourceLoader.openResource(super.getClass(), filename));

		if (!(tag = in.readUTF()).startsWith("MapB"))
			throw new IllegalStateException("Map file error");

		// The element section must come before any layer, because readLayer sizes its arrays from
		// rows and cols, and loadImages uses sheetName.
		while (!(tag = in.readUTF()).startsWith("MapE")) {
			if (tag.startsWith("ElementB")) {
				this.tileWidth = in.readByte();
				this.tileHeight = in.readByte();
				this.cols = in.readByte();
				this.rows = in.readByte();
				// Stored sizes are signed bytes without the border. Adding 2 makes room for the
				// border, so a 20 by 15 map becomes 22 by 17.
				this.cols += 2;
				this.rows += 2;
				System.gc();
				this.sheetName = in.readUTF();
			} else if (tag.startsWith("PassMapB"))
				readLayer(in, 1);
			else if (tag.startsWith("StaticMapB"))
				readLayer(in, 0);
			else if (tag.startsWith("TriggerMapB")) {
				readLayer(in, 2);
			}
		}
		in.close();
	}

	// The outer ring of cells is not stored in the file: pass and static
	// layers leave it empty, the trigger map fills it with 1.
	private final void readLayer(DataInputStream in, int layerType)
			throws IOException {
		// Only interior cells are read, row by row, so a 22 by 17 grid consumes 20*15 = 300 shorts
		// per section.
		if (layerType == 1) {
			this.passMap = new short[rows][cols];
			for (int row = 0; row < rows; row++)
				for (int col = 0; col < cols; col++) {
					if (row != 0 && col != 0 && row != rows - 1
							&& col != cols - 1) {
						this.passMap[row][col] = in.readShort();
					} else
						this.passMap[row][col] = 0;
				}
			loadImages(this.passMap);
		} else if (layerType == 0) {
			short[][] layer = new short[this.rows][this.cols];

			for (int row = 0; row < this.rows; row++)
				for (int col = 0; col < this.cols; col++) {
					if (row != 0 && col != 0 && row != this.rows - 1
							&& col != this.cols - 1) {
						layer[row][col] = in.readShort();
					} else
						layer[row][col] = 0;
				}
			staticLayers[this.layerCount] = layer;
			loadImages(layer);
			this.layerCount += 1;
		} else if (layerType == 2) {
			this.triggerMap = new short[this.rows][this.cols];

			for (int row = 0; row < this.rows; row++)
				for (int col = 0; col < this.cols; col++) {
					if (row != 0 && col != 0 && row != this.rows - 1
							&& col != this.cols - 1) {
						this.triggerMap[row][col] = in.readShort();
					} else
						this.triggerMap[row][col] = 1;
				}
		}
	}

	private void loadImages(short[][] layer) {
		int sheetIndex = 0;

		// The sheet name decides which GameData.tilesetSizes row applies. Entry [0] is the number of
		// sheet images and entry [1] is the number of tiles per image.
		if (this.sheetName.startsWith("ground.png"))
			sheetIndex = 0;
		else if (this.sheetName.startsWith("room.png"))
			sheetIndex = 1;
		else if (this.sheetName.startsWith("other.png")) {
			sheetIndex = 2;
		} else {
			sheetIndex = 3;
		}

		// Each image group holds at most 1500 entries, and each id is listed once, however many
		// cells use it.
		int[][] usedTiles = new int[GameData.tilesetSizes[sheetIndex][0]][1500];
		int[] usedCounts = new int[GameData.tilesetSizes[sheetIndex][0]];
		boolean[] listed = new boolean[this.tileImages.length];

		// group the used tile ids by the sheet image that holds them
		for (int row = 0; row < layer.length; row++) {
			for (int col = 0; col < layer[row].length; col++) {
				if (layer[row][col] != 0 && !listed[layer[row][col]]) {
					listed[layer[row][col]] = true;
					// Ids start at 1, so with 100 tiles per image, id 250 falls in group
					// (250-1)/100 = 2.
					int group = (layer[row][col] - 1)
							/ GameData.tilesetSizes[sheetIndex][1];

					usedTiles[group][usedCounts[group]] = layer[row][col];
					usedCounts[group] += 1;
				}
			}
		}
		for (int i = 0; i < usedTiles.length; i++) {
			// For the sheet "room.png" this loads /game/room_0.png, /game/room_1.png and so on,
			// one per group, even for a group that lists no ids.
			String baseName = this.sheetName.substring(0, this.sheetName
					.indexOf('.'));

			Image sourceImage = GameUtils.loadImage("/game/" + baseName + "_"
					+ i + ".png");

			int columns = sourceImage.getWidth() >> 4;

			for (int index = 0; (index < usedTiles[i].length)
					&& (usedTiles[i][index] != 0); index++) {
				if (this.tileImages[usedTiles[i][index]] == null) {
					// Continuing id 250: the slice is 49, and with 8 columns it is cut at x
					// 16*(49%8) = 16, y 16*(49/8) = 96, as an untransformed 16 by 16 image.
					int slice = (usedTiles[i][index] - 1) % GameData.tilesetSizes[sheetIndex][1];

					this.tileImages[usedTiles[i][index]] = Image.createImage(
							sourceImage, 16 * (slice % columns), 16
									* (slice / columns), 16, 16, 0);
				}
			}
			System.gc();
		}
		System.gc();
	}

}
