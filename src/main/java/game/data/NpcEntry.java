/*
 * Reads one NPC record from a stream and loads its image from "/game/" plus the stored path. The
 * record is a name, an image path, then eight signed bytes. clear drops the position, bounds,
 * image and name references.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import game.data2.GameUtils;

public final class NpcEntry {
   public Image image = null;
   public String name = "";
   public String imagePath = null;
   public int originX = 0;
   public int originY = 0;
   public int width = 0;
   public int height = 0;
   public int[] position = new int[]{0, 0};
   public int[] bounds = new int[]{0, 0};
   public int tag = 0;

   public final void load(DataInputStream stream) throws IOException {
      this.name = stream.readUTF();
      this.imagePath = stream.readUTF();
      this.image = GameUtils.loadImage("/game/" + this.imagePath);
      // origin is stored in tiles of 16 pixels
      this.originX = stream.readByte() * 16;
      this.originY = stream.readByte() * 16;
      // Width and height are kept in raw stored units, unlike the origin.
      this.width = stream.readByte();
      this.height = stream.readByte();
      this.position[0] = stream.readByte();
      this.position[1] = stream.readByte();
      // Bounds are stored one higher than kept, so a stored 5 gives 4.
      this.bounds[0] = stream.readByte() - 1;
      this.bounds[1] = stream.readByte() - 1;
   }

   public final void clear() {
      this.position = null;
      this.bounds = null;
      this.image = null;
      this.name = null;
   }
}
