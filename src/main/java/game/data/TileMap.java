package game.data;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data2.GameData;
import game.data2.GameUtils;
import game.ui.ResourceLoader;

public final class TileMap {

	private int layerCount = 0;
	public short[][] triggerMap = null;
	public static short[][][] staticLayers = null;
	public short[][] passMap = null;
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
	public int pixelX = 0;
	public int pixelY = 0;
	public int wrapX = 0;
	public int wrapY = 0;

	public TileMap(int width, int height) {
		viewCols = width;
		viewRows = height;
		staticLayers = new short[3][][];
	}

	public final int getScreenX() {
		// The leading 1 skips the empty border ring. With tileWidth 16, offsetX 2 and pixelX 5 the
		// result is 3*16+5 = 53.
		return (1 + this.offsetX) * this.tileWidth + this.pixelX;
	}

	public final int getScreenY() {
		return (1 + this.offsetY) * this.tileHeight + this.pixelY;
	}

	public final void setCamera(int focusX, int focusY) {
		// Centres the view on the focus cell and clamps it at both map edges. If the map is
		// narrower than the view, offsetX is left unchanged.
		if (focusX < 1 + (this.viewCols >> 1))
			this.offsetX = 0;
		else if (focusX + (1 + (this.viewCols >> 1)) < this.cols)
			this.offsetX = focusX - (1 + (this.viewCols >> 1));
		else if (this.cols - this.viewCols >= 0)
			this.offsetX = this.cols - this.viewCols;

		if (focusY < 1 + (this.viewRows >> 1))
			this.offsetY = 0;
		else if (focusY + (1 + (this.viewRows >> 1)) < this.rows)
			this.offsetY = focusY - (1 + (this.viewRows >> 1));
		else if (this.rows - this.viewRows > 0)
			this.offsetY = this.rows - this.viewRows;
	}

	public final boolean move(int moveX, int moveY, int moveType, Graphics g) {
		// The edge check runs only for moveType 0 and only when one axis is aligned to a tile.
		// Returning false leaves the scroll state untouched.
		if (moveType == 0 && (this.pixelX == 0 || this.pixelY == 0)) {
			if ((moveX < 0 && this.offsetX == 0
					|| moveX > 0 && this.offsetX + this.viewCols >= this.cols
					|| moveY < 0 && this.offsetY == 0 || moveY > 0
					&& this.offsetY + this.viewRows >= this.rows))
				return false;
		}
		this.pixelX += moveX;
		this.pixelY += moveY;
		// Crossing a whole tile shifts the offset by one cell and resets the sub-tile remainder.
		// The buffer origin wraps within 0..viewCols-1.
		if (Math.abs(this.pixelX) >= this.tileWidth) {
			this.offsetX += this.pixelX > 0 ? 1 : -1;
			if (this.pixelX > 0) {
				// When scrolling right, the new column is drawn before wrapX advances. When
				// scrolling left, wrapX steps back first, so each edge is painted at the buffer
				// slot it will occupy.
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
		int offsetY = 0;
		int offsetX = 0;
		int offset = 0;
		int cols = 0;
		int rows = 0;
		int tileMap = 0;
		
		// Layers are drawn from the highest index down, so layer 0 is painted last and lands on
		// top.
		tileMap = this.layerCount - 1;
		while (tileMap >= 0) {
			rows = 0;
			offsetY = 0;
			while ((rows < this.viewRows) && (rows < this.rows)) {
				cols = 0;
				offsetX = 0;
				while ((cols < this.viewCols) && (cols < this.cols)) {
					int globalCol = cols + this.offsetX;
					int globalRow = rows + this.offsetY;
					// Tile id 0 means an empty cell and is skipped. Any other id indexes
					// tileImages and must already have been loaded by loadImages.
					if ((offset = staticLayers[tileMap][globalRow][globalCol]) != 0) {
						int posX = offsetX;
						int posY = offsetY;
						g.setClip(posX, posY, this.tileWidth, this.tileHeight);
						g.drawImage(this.tileImages[offset], posX, posY, 20);
					}
					offsetX += this.tileWidth;
					cols++;
				}
				offsetY += this.tileHeight;
				rows++;
			}
			tileMap--;
		}	
	}

	public final void drawPassMap(Graphics g) {
		int offsetY = 0;
		int offsetX = 0;
		int offset = 0;
		int cols = 0;
		int rows = 0;

		if (this.passMap == null)
			return;

		// Shifts the drawing by the sub-tile scroll. The translate at the end undoes it, so both
		// calls must stay paired.
		g.translate(-this.pixelX, -this.pixelY);

		rows = 0;
		// Starting one tile up and left matches the border ring that getScreenX and getScreenY
		// skip.
		offsetY = -this.tileHeight;
		while ((rows < this.viewRows) && (rows < this.rows)) {
			cols = 0;
			offsetX = -this.tileWidth;
			while ((cols < this.viewCols) && (cols < this.cols)) {
				int globalCol = cols + this.offsetX;
				int globalRow = rows + this.offsetY;

				if ((offset = this.passMap[globalRow][globalCol]) != 0) {
					g.setClip(offsetX, offsetY, this.tileWidth, this.tileHeight);
					g.drawImage(this.tileImages[offset], offsetX, offsetY, 20);
				}
				offsetX += this.tileWidth;
				cols++;
			}
			offsetY += this.tileHeight;
			rows++;
		}
		g.translate(this.pixelX, this.pixelY);
	}

	// The row/column redraw helpers paint into a wrapping tile buffer
	// whose origin is (wrapX, wrapY).
	private void drawBottomRow(Graphics g) {
		int wrapX = this.wrapX;
		int wrapX1 = this.wrapX;
		int wrapY = this.wrapY;

		int y = 0;
		int x = 0;
		int tile;
		while ((x < this.viewCols) && (x < this.cols)) {
			// Layer 1 cells are cleared to black before drawing. Layer 0 is drawn without clearing
			// and uses its own column counter, wrapX1.
			if ((tile = this.staticLayers[1][this.offsetY + this.viewRows - 1][x
					+ this.offsetX]) != 0) {
				g.setColor(0);
				// The factor 16 assumes 16-pixel tiles, the same size loadImages cuts.
				g.setClip(wrapX * 16, wrapY * 16, this.tileWidth,
						this.tileHeight);
				g.fillRect(wrapX * 16, wrapY * 16, this.tileWidth,
						this.tileHeight);
				g.setClip(wrapX * 16, wrapY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], wrapX * 16, wrapY * 16, 20);
			}
			wrapX = (wrapX + 1) % this.viewCols;
			if ((tile = this.staticLayers[0][this.offsetY + this.viewRows - 1][x
					+ this.offsetX]) != 0) {
				g.setClip(wrapX1 * 16, wrapY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], wrapX1 * 16, wrapY * 16, 20);
			}
			wrapX1 = (wrapX1 + 1) % this.viewCols;
			x++;
		}
	}

	private void drawTopRow(Graphics g) {
		int wrapX = this.wrapX;
		int wrapX1 = this.wrapX;
		int wrapY = this.wrapY;

		int y = 0;
		int x = 0;
		int tile;
		while ((x < this.viewCols) && (x < this.cols)) {
			if ((tile = this.staticLayers[1][this.offsetY + y][x + this.offsetX]) != 0) {
				g.setColor(0);
				g.setClip(wrapX * 16, wrapY * 16, this.tileWidth,
						this.tileHeight);
				g.fillRect(wrapX * 16, wrapY * 16, this.tileWidth,
						this.tileHeight);
				g.setClip(wrapX * 16, wrapY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], wrapX * 16, wrapY * 16, 20);
			}
			wrapX = (wrapX + 1) % this.viewCols;
			if ((tile = this.staticLayers[0][this.offsetY + y][x + this.offsetX]) != 0) {
				g.setClip(wrapX1 * 16, wrapY * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], wrapX1 * 16, wrapY * 16, 20);
			}
			wrapX1 = (wrapX1 + 1) % this.viewCols;
			x++;
		}
	}

	private void drawRightColumn(Graphics g) {
		// Here wrapY holds the buffer column and wrapX1 and wrapY1 hold buffer rows, which is the
		// reverse of what the names suggest.
		int wrapY = this.wrapX;
		int wrapX1 = this.wrapY;
		int wrapY1 = this.wrapY;

		int x = 0;
		int y = 0;
		int tile;
		while ((y < this.viewRows) && (y < this.rows)) {
			if ((tile = this.staticLayers[1][y + this.offsetY][this.offsetX
					+ this.viewCols - 1]) != 0) {
				g.setColor(0);
				g.setClip(wrapY * 16, wrapX1 * 16, this.tileWidth,
						this.tileHeight);
				g.fillRect(wrapY * 16, wrapX1 * 16, this.tileWidth,
						this.tileHeight);
				g.setClip(wrapY * 16, wrapX1 * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], wrapY * 16, wrapX1 * 16, 20);
			}
			wrapX1 = (wrapX1 + 1) % this.viewRows;
			if ((tile = this.staticLayers[0][y + this.offsetY][this.offsetX
					+ this.viewCols - 1]) != 0) {
				g.setClip(wrapY * 16, wrapY1 * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], wrapY * 16, wrapY1 * 16, 20);
			}
			wrapY1 = (wrapY1 + 1) % this.viewRows;
			y++;
		}
	}

	private void drawLeftColumn(Graphics g) {
		int wrapY = this.wrapX;
		int wrapX1 = this.wrapY;
		int wrapY1 = this.wrapY;

		int x = 0;
		int y = 0;
		int tile;
		while ((y < this.viewRows) && (y < this.rows)) {
			if ((tile = this.staticLayers[1][y + this.offsetY][this.offsetX]) != 0) {
				g.setColor(0);
				g.setClip(wrapY * 16, wrapX1 * 16, this.tileWidth,
						this.tileHeight);
				g.fillRect(wrapY * 16, wrapX1 * 16, this.tileWidth,
						this.tileHeight);
				g.setClip(wrapY * 16, wrapX1 * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], wrapY * 16, wrapX1 * 16, 20);
			}
			wrapX1 = (wrapX1 + 1) % this.viewRows;
			if ((tile = this.staticLayers[0][y + this.offsetY][this.offsetX]) != 0) {
				g.setClip(wrapY * 16, wrapY1 * 16, this.tileWidth,
						this.tileHeight);
				g.drawImage(this.tileImages[tile], wrapY * 16, wrapY1 * 16, 20);
			}
			wrapY1 = (wrapY1 + 1) % this.viewRows;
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
		staticLayers[0] = ((short[][]) null);
		staticLayers[1] = ((short[][]) null);
		staticLayers[2] = ((short[][]) null);

		if (this.tileImages != null) {
			// The loop runs 300 times, matching the array size allocated in loadMap.
			for (int i = 0; i < 300; i++) {
				this.tileImages[i] = null;
			}

			this.tileImages = null;
		}
		System.gc();
	}

	public final void loadMap(String filename) throws IOException {
		// Tile ids index this array directly, so every id used in a layer must be below 300.
		this.tileImages = new Image[300];

		DataInputStream in = null;
		String tag = null;

		in = new DataInputStream(ResourceLoader.openResource(super.getClass(), filename));

		if (!(tag = in.readUTF()).startsWith("MapB"))
			throw new IllegalStateException("Map file error");

		while (!(tag = in.readUTF()).startsWith("MapE")) {
			if (tag.startsWith("ElementB")) {
				this.tileWidth = in.readByte();
				this.tileHeight = in.readByte();
				this.cols = in.readByte();
				this.rows = in.readByte();
				// The two added cells make room for the border ring that readLayer fills around
				// the stored data. A dimension byte above 127 reads as negative.
				this.cols += 2;
				this.rows += 2;
				System.gc();
				this.sheetName = in.readUTF();
			} else if (tag.startsWith("PassMapB"))
				readLayer(in, 1);
			else if (tag.startsWith("StaticMapB"))
				readLayer(in, 0);
			else if (tag.startsWith("TriggerMapB")) {
				// Each static block fills the next slot of staticLayers. More than 3 static blocks
				// would overflow the array.
				readLayer(in, 2);
			}
		}
		in.close();
	}

	// The outer ring of cells is not stored in the file: pass and static
	// layers leave it empty, the trigger map fills it with 1.
	private final void readLayer(DataInputStream in, int layerType)
			throws IOException {
		if (layerType == 1) {
			// Only (rows-2) by (cols-2) shorts are read from the stream, in row-major order.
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

	private void loadImages(short[][] layerArray) {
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
		int[][] imageTags = new int[GameData.tilesetSizes[sheetIndex][0]][1500];
		int[] offsets = new int[GameData.tilesetSizes[sheetIndex][0]];
		boolean[] listed = new boolean[this.tileImages.length];

		// group the used tile ids by the sheet image that holds them
		for (int row = 0; row < layerArray.length; row++) {
			for (int col = 0; col < layerArray[row].length; col++) {
				if (layerArray[row][col] != 0 && !listed[layerArray[row][col]]) {
					listed[layerArray[row][col]] = true;
					// Ids start at 1. For example, with 64 tiles per image, id 65 falls in group
					// 1.
					int group = (layerArray[row][col] - 1)
							/ GameData.tilesetSizes[sheetIndex][1];

					imageTags[group][offsets[group]] = layerArray[row][col];
					offsets[group] += 1;
				}
			}
		}
		for (int i = 0; i < imageTags.length; i++) {
			String baseName = this.sheetName.substring(0, this.sheetName
					.indexOf('.'));

			Image sourceImage = GameUtils.loadImage("/game/" + baseName + "_"
					+ i + ".png");

			int columns = sourceImage.getWidth() >> 4;

			// A 0 entry marks the end of a group's list.
			for (int index = 0; (index < imageTags[i].length)
					&& (imageTags[i][index] != 0); index++) {
				if (this.tileImages[imageTags[i][index]] == null) {
					// The sheet is read as 16-pixel cells in row-major order. On a 128-pixel-wide
					// image there are 8 columns, so slice 10 is cut from x=32, y=16.
					int slice = (imageTags[i][index] - 1) % GameData.tilesetSizes[sheetIndex][1];

					this.tileImages[imageTags[i][index]] = Image.createImage(
							sourceImage, 16 * (slice % columns), 16
									* (slice / columns), 16, 16, 0);
				}
			}
			System.gc();
		}
		System.gc();
	}

}
