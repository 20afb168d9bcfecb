/*
 * Skips four bytes and reads a flag byte. When the flag is non-zero it also skips two UTF strings;
 * only the flag is kept.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptHeader {
   public int flag = 0;

   public final void read(DataInputStream stream) throws IOException {
      stream.readByte();
      stream.readByte();
      stream.readByte();
      stream.readByte();
      this.flag = stream.readByte();
      if(this.flag != 0) {
         stream.readUTF();
         stream.readUTF();
      }

   }
}
