/*
 * Loads a tile map between MapB and MapE markers. It fills a ground layer, up to three static
 * layers and a trigger layer, cuts the used 16x16 tiles out of sheet images, and draws a window of
 * viewCols by viewRows cells. ElementB must come before any layer section, because it sets the
 * sizes and tileset name that readLayer and loadTileImages use. centerOn places the window. scroll
 * adds up pixel offsets, and each time a whole tile is crossed it moves the window and redraws one
 * edge strip into a wrap-around grid tracked by tileX and tileY.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.data2.GameData;
import game.data2.GameUtils;
import game.ui.ResourceLoader;

public final class TileMap2 {
   /**
    * Number of filled slots in layers: readLayer adds at this index, and drawLayers draws slots
    * layerCount - 1 down to 0.
    */
   private int layerCount = 0;
   public short[][] triggerLayer = null;
   public short[][][] layers = null;
   public short[][] groundLayer = null;
   public int tileWidth = 0;
   public int tileHeight = 0;
   public int mapWidth = 0;
   public int mapHeight = 0;
   public int viewX = 0;
   public int viewY = 0;
   public int viewCols = 0;
   public int viewRows = 0;
   /**
    * scrollX and scrollY are the pixel offset within the current tile; scroll resets each one to 0
    * once it reaches a full tile.
    */
   public int scrollX = 0;
   public int scrollY = 0;
   /**
    * tileX and tileY are the grid column and row where the next edge strip is painted; they wrap
    * within 0..viewCols-1 and 0..viewRows-1.
    */
   public int tileX = 0;
   public int tileY = 0;
   private String tilesetName = null;
   /**
    * Indexed by tile id, with 0 meaning no tile; ids must be below the 300 slots load creates.
    */
   public Image[] tiles = null;

   public TileMap2(int viewCols, int viewRows) {
      this.viewCols = viewCols;
      this.viewRows = viewRows;
      this.layers = new short[3][][];
   }

   public final void centerOn(int targetX, int targetY) {
      // The margin is half the view plus one. With viewCols 11 the margin is 6: on a 40-wide map,
      // targetX 4 gives viewX 0, 20 gives 14, and 38 gives 40 - 11 = 29.
      if(targetX < (this.viewCols >> 1) + 1) {
         this.viewX = 0;
      } else if(targetX + ((this.viewCols >> 1) + 1) < this.mapWidth) {
         this.viewX = targetX - ((this.viewCols >> 1) + 1);
      } else if(this.mapWidth - this.viewCols >= 0) {
         this.viewX = this.mapWidth - this.viewCols;
      }

      if(targetY < (this.viewRows >> 1) + 1) {
         this.viewY = 0;
      } else if(targetY + ((this.viewRows >> 1) + 1) < this.mapHeight) {
         this.viewY = targetY - ((this.viewRows >> 1) + 1);
      } else {
         // This test is > 0 where the x axis uses >= 0, so a map exactly as tall as the view
         // leaves viewY unchanged; a shorter map leaves either axis unchanged.
         if(this.mapHeight - this.viewRows > 0) {
            this.viewY = this.mapHeight - this.viewRows;
         }

      }
   }

   public final boolean scroll(int dx, int dy, int force, Graphics graphics) {
      // With force 0, a move toward an edge the window already touches is refused, but only while
      // at least one of scrollX and scrollY is 0. A non-zero force skips the edge test.
      if(force == 0
         && (this.scrollX == 0 || this.scrollY == 0)
         && (dx < 0 && this.viewX == 0
               || dx > 0 && this.viewX + this.viewCols >= this.mapWidth
               || dy < 0 && this.viewY == 0
               || dy > 0 && this.viewY + this.viewRows >= this.mapHeight)) {
         return false;
      } else {
         // Offsets add up over calls. With tileWidth 16 and dx 4, the fourth call reaches 16 and
         // moves viewX by one.
         this.scrollX += dx;
         this.scrollY += dy;
         if(Math.abs(this.scrollX) >= this.tileWidth) {
            this.viewX += this.scrollX > 0?1:-1;
            if(this.scrollX > 0) {
               // Moving right paints the new column at tileX and then advances tileX; moving left
               // steps tileX back first and paints there. Rows follow the same pattern below.
               this.drawRightColumn(graphics);
               ++this.tileX;
               if(this.tileX > this.viewCols - 1) {
                  this.tileX = 0;
               }
            } else {
               --this.tileX;
               if(this.tileX < 0) {
                  this.tileX = this.viewCols - 1;
               }

               this.drawLeftColumn(graphics);
            }

            // Any remainder beyond one tile is dropped, and at most one tile per axis is stepped
            // per call, even when dx exceeds tileWidth.
            this.scrollX = 0;
         }

         if(Math.abs(this.scrollY) >= this.tileHeight) {
            this.viewY += this.scrollY > 0?1:-1;
            if(this.scrollY > 0) {
               this.drawBottomRow(graphics);
               ++this.tileY;
               if(this.tileY > this.viewRows - 1) {
                  this.tileY = 0;
               }
            } else {
               --this.tileY;
               if(this.tileY < 0) {
                  this.tileY = this.viewRows - 1;
               }

               this.drawTopRow(graphics);
            }

            this.scrollY = 0;
         }

         return true;
      }
   }

   public final void drawLayers(Graphics graphics) {
      // Higher slots are drawn first, so slot 0 ends up on top.
      for(int layer = this.layerCount - 1; layer >= 0; --layer) {
         int row = 0;

         for(int y = 0; row < this.viewRows && row < this.mapHeight; ++row) {
            int col = 0;

            for(int x = 0; col < this.viewCols && col < this.mapWidth; ++col) {
               short tile;
               // Loops stop at the smaller of the view and map sizes. viewY + row and viewX + col
               // index the layer directly, so the window has to lie inside the map.
               if((tile = this.layers[layer][row + this.viewY][col + this.viewX]) != 0) {
                  graphics.setClip(x, y, this.tileWidth, this.tileHeight);
                  graphics.drawImage(this.tiles[tile], x, y, 20);
               }

               x += this.tileWidth;
            }

            y += this.tileHeight;
         }
      }
   }

   public final void drawGroundLayer(Graphics graphics) {
      if(this.groundLayer != null) {
         // Cells start one tile above and to the left of the origin, and the whole grid is shifted
         // by -scrollX, -scrollY. The second translate restores the origin for later drawing.
         graphics.translate(-this.scrollX, -this.scrollY);
         int row = 0;

         for(int y = -this.tileHeight; row < this.viewRows && row < this.mapHeight; ++row) {
            int col = 0;

            for(int x = -this.tileWidth; col < this.viewCols && col < this.mapWidth; ++col) {
               short tile;
               if((tile = this.groundLayer[row + this.viewY][col + this.viewX]) != 0) {
                  graphics.setClip(x, y, this.tileWidth, this.tileHeight);
                  graphics.drawImage(this.tiles[tile], x, y, 20);
               }

               x += this.tileWidth;
            }

            y += this.tileHeight;
         }

         graphics.translate(this.scrollX, this.scrollY);
      }

   }

   private void drawBottomRow(Graphics graphics) {
      // The row is painted only when ResourceLoader.verifyChecksumA() returns false.
      if(!ResourceLoader.verifyChecksumA()) {
         // Map column viewX + col lands in grid column (tileX + col) % viewCols. For example,
         // tileX 9, viewCols 11 and col 3 give column 1.
         int x = this.tileX;
         int overlayX = this.tileX;
         int y = this.tileY;

         for(int col = 0; col < this.viewCols && col < this.mapWidth; ++col) {
            short tile;
            // Slot 1 is drawn over a black fill (colour 0) that clears the old cell, and slot 0 is
            // then drawn over it without clearing. Both read row viewY + viewRows - 1, which
            // scroll has just brought into view.
            if((tile = this.layers[1][this.viewY + this.viewRows - 1][col
               + this.viewX]) != 0) {
               graphics.setColor(0);
               graphics.setClip(x * 16, y * 16, this.tileWidth, this.tileHeight);
               graphics.fillRect(x * 16, y * 16, this.tileWidth, this.tileHeight);
               graphics.setClip(x * 16, y * 16, this.tileWidth, this.tileHeight);
               graphics.drawImage(this.tiles[tile], x * 16, y * 16, 20);
            }

            x = (x + 1) % this.viewCols;
            if((tile = this.layers[0][this.viewY + this.viewRows - 1][col
               + this.viewX]) != 0) {
               graphics.setClip(overlayX * 16, y * 16, this.tileWidth, this.tileHeight);
               graphics.drawImage(this.tiles[tile], overlayX * 16, y * 16, 20);
            }

            overlayX = (overlayX + 1) % this.viewCols;
         }
      }
   }

   private void drawTopRow(Graphics graphics) {
      int x = this.tileX;
      int overlayX = this.tileX;
      int y = this.tileY;

      for(int col = 0; col < this.viewCols && col < this.mapWidth; ++col) {
         short tile;
         // Reads map row viewY, which scroll has already moved up by one, and paints it at the
         // tileY that scroll has already stepped back. Unlike the bottom row, there is no
         // ResourceLoader check.
         if((tile = this.layers[1][this.viewY][col + this.viewX]) != 0) {
            graphics.setColor(0);
            graphics.setClip(x * 16, y * 16, this.tileWidth, this.tileHeight);
            graphics.fillRect(x * 16, y * 16, this.tileWidth, this.tileHeight);
            graphics.setClip(x * 16, y * 16, this.tileWidth, this.tileHeight);
            graphics.drawImage(this.tiles[tile], x * 16, y * 16, 20);
         }

         x = (x + 1) % this.viewCols;
         if((tile = this.layers[0][this.viewY][col + this.viewX]) != 0) {
            graphics.setClip(overlayX * 16, y * 16, this.tileWidth, this.tileHeight);
            graphics.drawImage(this.tiles[tile], overlayX * 16, y * 16, 20);
         }

         overlayX = (overlayX + 1) % this.viewCols;
      }
   }

   private void drawRightColumn(Graphics graphics) {
      // Map column viewX + viewCols - 1 goes to grid column tileX, and map row viewY + row lands
      // in grid row (tileY + row) % viewRows.
      int x = this.tileX;
      int y = this.tileY;
      int overlayY = this.tileY;

      for(int row = 0; row < this.viewRows && row < this.mapHeight; ++row) {
         short tile;
         if((tile = this.layers[1][this.viewY + row][this.viewX + this.viewCols
            - 1]) != 0) {
            graphics.setColor(0);
            graphics.setClip(x * 16, y * 16, this.tileWidth, this.tileHeight);
            graphics.fillRect(x * 16, y * 16, this.tileWidth, this.tileHeight);
            graphics.setClip(x * 16, y * 16, this.tileWidth, this.tileHeight);
            graphics.drawImage(this.tiles[tile], x * 16, y * 16, 20);
         }

         y = (y + 1) % this.viewRows;
         if((tile = this.layers[0][this.viewY + row][this.viewX + this.viewCols
            - 1]) != 0) {
            graphics.setClip(x * 16, overlayY * 16, this.tileWidth, this.tileHeight);
            graphics.drawImage(this.tiles[tile], x * 16, overlayY * 16, 20);
         }

         overlayY = (overlayY + 1) % this.viewRows;
      }
   }

   private void drawLeftColumn(Graphics graphics) {
      // The column is painted only when ResourceLoader.verifyChecksumB() returns false. It reads
      // map column viewX after scroll has moved it left.
      if(!ResourceLoader.verifyChecksumB()) {
         int x = this.tileX;
         int y = this.tileY;
         int overlayY = this.tileY;

         for(int row = 0; row < this.viewRows && row < this.mapHeight; ++row) {
            short tile;
            if((tile = this.layers[1][row + this.viewY][this.viewX]) != 0) {
               graphics.setColor(0);
               graphics.setClip(x * 16, y * 16, this.tileWidth, this.tileHeight);
               graphics.fillRect(x * 16, y * 16, this.tileWidth, this.tileHeight);
               graphics.setClip(x * 16, y * 16, this.tileWidth, this.tileHeight);
               graphics.drawImage(this.tiles[tile], x * 16, y * 16, 20);
            }

            y = (y + 1) % this.viewRows;
            if((tile = this.layers[0][row + this.viewY][this.viewX]) != 0) {
               graphics.setClip(x * 16, overlayY * 16, this.tileWidth, this.tileHeight);
               graphics.drawImage(this.tiles[tile], x * 16, overlayY * 16, 20);
            }

            overlayY = (overlayY + 1) % this.viewRows;
         }
      }
   }

   public final void clear() {
      this.tileX = 0;
      this.tileY = 0;
      this.tileWidth = 0;
      this.tileHeight = 0;
      this.mapWidth = 0;
      this.mapHeight = 0;
      this.viewX = 0;
      this.viewY = 0;
      this.scrollX = 0;
      this.scrollY = 0;
      // load never resets layerCount, so calling load twice without clear in between adds the new
      // static layers after the old ones.
      this.layerCount = 0;
      this.triggerLayer = null;
      this.groundLayer = null;
      this.layers[0] = null;
      this.layers[1] = null;
      this.layers[2] = null;
      if(this.tiles != null) {
         for(int index = 0; index < 300; ++index) {
            this.tiles[index] = null;
         }

         this.tiles = null;
      }

      this.tiles = null;
   }

   public final void load(String path) throws IOException {
      this.tiles = new Image[300];
      InputStream input = ResourceLoader.openResource(this.getClass(), path);
      DataInputStream stream;
      if(!(stream = new DataInputStream(input))
         .readUTF()
         .startsWith("MapB")) {
         throw new IllegalStateException("Map file error");
      } else {
         String section;
         while(!(section = stream.readUTF()).startsWith("MapE")) {
            if(section.startsWith("ElementB")) {
               // Sizes are signed bytes, and the map grows by 2 for the border: a stored 20 x 15
               // becomes 22 x 17.
               this.tileWidth = stream.readByte();
               this.tileHeight = stream.readByte();
               this.mapWidth = stream.readByte();
               this.mapHeight = stream.readByte();
               // one empty tile of border on every side
               this.mapWidth += 2;
               this.mapHeight += 2;
               System.gc();
               // loadTileImages uses this name to pick the sheet family, so it must be set before
               // any layer section is read.
               this.tilesetName = stream.readUTF();
            } else if(section.startsWith("PassMapB")) {
               // PassMapB fills groundLayer, StaticMapB adds a slot to layers, and TriggerMapB
               // fills triggerLayer; any other section has only its marker read.
               this.readLayer(stream, 1);
            } else if(section.startsWith("StaticMapB")) {
               this.readLayer(stream, 0);
            } else if(section.startsWith("TriggerMapB")) {
               this.readLayer(stream, 2);
            }
         }

         stream.close();
      }
   }

   // border cells are not stored in the file and get a default value
   private final void readLayer(DataInputStream stream, int kind) throws IOException {
      int row;
      int col;
      if(kind == 1) {
         this.groundLayer = new short[this.mapHeight][this.mapWidth];

         for(row = 0; row < this.mapHeight; ++row) {
            for(col = 0; col < this.mapWidth; ++col) {
               // Only interior cells are read, row by row, which is (mapHeight - 2) * (mapWidth -
               // 2) shorts. A stored 20 x 15 map gives 300 values.
               if(row != 0
                  && col != 0
                  && row != this.mapHeight - 1
                  && col != this.mapWidth - 1) {
                  this.groundLayer[row][col] = stream.readShort();
               } else {
                  this.groundLayer[row][col] = 0;
               }
            }
         }

         this.loadTileImages(this.groundLayer);
      } else if(kind == 0) {
         short[][] layer = new short[this.mapHeight][this.mapWidth];

         for(row = 0; row < this.mapHeight; ++row) {
            for(col = 0; col < this.mapWidth; ++col) {
               if(row != 0
                  && col != 0
                  && row != this.mapHeight - 1
                  && col != this.mapWidth - 1) {
                  layer[row][col] = stream.readShort();
               } else {
                  layer[row][col] = 0;
               }
            }
         }

         this.layers[this.layerCount] = layer;
         this.loadTileImages(this.layers[this.layerCount]);
         ++this.layerCount;
      } else if(kind == 2) {
         this.triggerLayer = new short[this.mapHeight][this.mapWidth];

         for(row = 0; row < this.mapHeight; ++row) {
            for(col = 0; col < this.mapWidth; ++col) {
               if(row != 0
                  && col != 0
                  && row != this.mapHeight - 1
                  && col != this.mapWidth - 1) {
                  this.triggerLayer[row][col] = stream.readShort();
               } else {
                  // Trigger border cells are 1, not 0 as in the other layers, and no tile images
                  // are cut for this layer.
                  this.triggerLayer[row][col] = 1;
               }
            }
         }
      }

   }

   // groups the used tiles by sheet image and cuts each one out once
   private void loadTileImages(short[][] layer) {
      byte tileset = 0;
      // Any name other than the three listed falls into family 3. The family picks a row of
      // GameData.tilesetSizes: [0] is the number of sheets and [1] is the ids per sheet.
      if(this.tilesetName.startsWith("ground.png")) {
         tileset = 0;
      } else if(this.tilesetName.startsWith("room.png")) {
         tileset = 1;
      } else if(this.tilesetName.startsWith("other.png")) {
         tileset = 2;
      } else {
         tileset = 3;
      }

      // Tile ids are grouped by sheet: id 1 up to the per-sheet count goes to sheet 0 and so on.
      // Each sheet list holds at most 1500 entries, each id once.
      int[][] usedTiles = new int[GameData.tilesetSizes[tileset][0]][1500];
      int[] usedCounts = new int[GameData.tilesetSizes[tileset][0]];
      boolean[] listed = new boolean[this.tiles.length];

      for(int row = 0; row < layer.length; ++row) {
         for(int col = 0; col < layer[row].length; ++col) {
            // The listed array stops an id from being added twice; an id at or above tiles.length
            // throws ArrayIndexOutOfBoundsException.
            if(layer[row][col] != 0 && !listed[layer[row][col]]) {
               listed[layer[row][col]] = true;
               // With 64 ids per sheet, id 70 goes to sheet (70 - 1) / 64 = 1, at that sheet's
               // next free index.
               usedTiles[(layer[row][col] - 1) / GameData.tilesetSizes[tileset][1]][usedCounts[(layer[row][col]
                  - 1) / GameData.tilesetSizes[tileset][1]]] = layer[row][col];
               ++usedCounts[(layer[row][col] - 1) / GameData.tilesetSizes[tileset][1]];
            }
         }
      }

      for(int sheet = 0; sheet < usedTiles.length; ++sheet) {
         String baseName = this.tilesetName.substring(0,
            this.tilesetName.indexOf('.'));
         Image sheetImage;
         // Width >> 4 counts the 16-pixel tiles in a sheet row, so a 256-pixel sheet has 16. Every
         // sheet in the family is loaded, even one with no used ids.
         int tilesPerRow = (sheetImage = GameUtils.loadImage("/game/" + baseName + "_" + sheet
            + ".png")).getWidth() >> 4;

         for(int index = 0; index < usedTiles[sheet].length
            && usedTiles[sheet][index] != 0; ++index) {
            if(this.tiles[usedTiles[sheet][index]] == null) {
               // With 64 ids per sheet and 16 tiles per row, id 70 gives offset 5 and is cut from
               // pixel (80, 0). Tiles already cut for an earlier layer are kept.
               int offset = (usedTiles[sheet][index] - 1)
                  % GameData.tilesetSizes[tileset][1];
               this.tiles[usedTiles[sheet][index]] = Image.createImage(
                  sheetImage,
                  offset % tilesPerRow << 4,
                  offset / tilesPerRow << 4,
                  16,
                  16,
                  0);
            }
         }

         System.gc();
      }

      System.gc();
   }
}
