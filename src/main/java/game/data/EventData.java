/*
 * Reads one event record from a binary stream into public fields, in a fixed order. The order is a
 * type byte, then three groups of label/value byte pairs, then byte-short pairs, then byte-short
 * rewards, then a fourth label/value group, and last a UTF name. Each label is the decimal text of
 * a signed byte, so a stored 200 reads as "-56".
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

public final class EventData {
   public int type = 0;
   public String[][] labels = null;
   public int[][] values = null;
   public int[][] pairs = (int[][])null;
   public int[][] rewards = null;
   public String name = "";

   public final void read(DataInputStream stream) throws IOException {
      this.type = stream.readByte();
      // Four slots: the loop fills slots 0 to 2, and slot 3 is filled by the group read after the
      // pairs and rewards.
      this.labels = new String[4][];
      this.values = new int[4][];
      String[] labelRow = null;
      int[] valueRow = null;

      byte count;
      for(int group = 0; group < 3; ++group) {
         // Counts are signed bytes, so a count byte above 127 comes out negative and the array
         // allocation throws NegativeArraySizeException.
         count = stream.readByte();
         labelRow = new String[count];
         valueRow = new int[count];

         for(int index = 0; index < count; ++index) {
            labelRow[index] = Integer.toString(stream.readByte());
            valueRow[index] = stream.readByte();
         }

         this.labels[group] = labelRow;
         this.values[group] = valueRow;
      }

      count = stream.readByte();
      this.pairs = new int[count][2];

      for(int index = 0; index < count; ++index) {
         this.pairs[index][0] = stream.readByte();
         this.pairs[index][1] = stream.readShort();
      }

      int rewardCount = stream.readByte();
      this.rewards = new int[rewardCount][2];

      for(int index = 0; index < rewardCount; ++index) {
         this.rewards[index][0] = stream.readByte();
         this.rewards[index][1] = stream.readShort();
      }

      int lastCount;
      labelRow = new String[lastCount = stream.readByte()];
      valueRow = new int[lastCount];

      for(int index = 0; index < lastCount; ++index) {
         labelRow[index] = Integer.toString(stream.readByte());
         valueRow[index] = stream.readByte();
      }

      this.labels[3] = labelRow;
      this.values[3] = valueRow;
      this.name = stream.readUTF();
   }
}
