/*
 * Parses a scene resource made of UTF section markers between a CartoonB header and a CartoonE
 * trailer. It fills public fields: condition and init key/value vectors, a start position, NPC
 * entries, and script lines. Each reader consumes up to and including its own end marker, so the
 * next readUTF lands on the next section name. The npcs table is created once and keeps growing
 * across loads, while the other fields are replaced whenever their section is read.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import game.ui.ResourceLoader;

public final class SceneLoader2 {
   public Hashtable npcs = null;
   public Vector[] conditions = null;
   public Vector[] inits = null;
   public int[] initPosition = null;
   public Vector scripts = null;
   public String[] npcNames = null;

   public SceneLoader2() {
      this.npcs = new Hashtable();
   }

   public final void loadScene(String path) throws IOException {
      InputStream input = ResourceLoader.openResource(
         new Object().getClass(), path);
      DataInputStream stream;
      if(!(stream = new DataInputStream(input))
         .readUTF()
         .startsWith("CartoonB")) {
         throw new IllegalStateException("scene file error");
      } else {
         // One byte after the header is read and discarded.
         stream.readByte();

         String section;
         // A section name not listed here has only its marker read; a stream without CartoonE ends
         // in EOFException from readUTF.
         while(!(section = stream.readUTF()).startsWith("CartoonE")) {
            if(section.startsWith("ConditionB")) {
               this.readConditions(stream);
            } else if(section.startsWith("InitB")) {
               this.readInits(stream);
            } else if(section.startsWith("NPCB")) {
               this.readNpcs(stream);
            } else if(section.startsWith("ScriptB")) {
               this.readScripts(stream);
            }
         }

         stream.close();
         System.gc();
      }
   }

   public final void loadSceneInit(String path) throws IOException {
      InputStream input = ResourceLoader.openResource(
         new Object().getClass(), path);
      DataInputStream stream;
      if(!(stream = new DataInputStream(input))
         .readUTF()
         .startsWith("CartoonB")) {
         throw new IllegalStateException("scene file error");
      } else {
         stream.readByte();

         // only the conditions before the init section are read
         String section;
         // The loop ends when it reads InitB, before its body runs. Only ConditionB sections are
         // parsed; every other marker is read and passed over.
         while(!(section = stream.readUTF()).startsWith("InitB")) {
            if(section.startsWith("ConditionB")) {
               this.readConditions(stream);
            } else if(!section.startsWith("InitB")
                  && !section.startsWith("NPCB")
                  && section.startsWith("ScriptB")) {
               ;
            }
         }

         stream.close();
         System.gc();
      }
   }

   // lines look like "1(key,value)"
   private void readConditions(DataInputStream stream) throws IOException {
      String line;
      // Column 0 takes keys and column 1 takes values, so the two vectors stay the same length.
      // Each ConditionB section replaces the earlier vectors.
      this.conditions = new Vector[2];
      this.conditions[0] = new Vector();
      this.conditions[1] = new Vector();

      while(!(line = stream.readUTF()).startsWith("ConditionE")) {
         int column = 0;
         // 40, 44 and 41 are the char codes of '(', ',' and ')'. For "1(door,open)" the key is
         // "door" and the value is "open"; lines with any other prefix are ignored.
         int open = line.indexOf(40);
         if(line.substring(0, open).equals("1")) {
            String key = line.substring(open + 1, line.indexOf(44));
            line = line.substring(line.indexOf(44) + 1, line.indexOf(41));
            this.conditions[column].addElement(key);
            this.conditions[column + 1].addElement(line);
         }
      }

   }

   // "2(x,y)" sets the start position, "3(key,value)" adds an init entry
   private void readInits(DataInputStream stream) throws IOException {
      String line;
      this.inits = new Vector[2];
      this.inits[0] = new Vector();
      this.inits[1] = new Vector();

      while(!(line = stream.readUTF()).startsWith("InitE")) {
         byte column = 0;
         int open = line.indexOf(40);
         // Each "2" line makes a new array, so the last one wins. "2(3,7)" gives {3, 7}, and
         // non-numeric parts throw NumberFormatException.
         if(line.substring(0, open).equals("2")) {
            (this.initPosition = new int[2])[0] = Integer.parseInt(
               line.substring(open + 1, line.indexOf(44)));
            this.initPosition[1] = Integer.parseInt(
               line.substring(line.indexOf(44) + 1, line.indexOf(41)));
         } else if(line.substring(0, open).equals("3")) {
            String key = line.substring(open + 1, line.indexOf(44));
            line = line.substring(line.indexOf(44) + 1, line.indexOf(41));
            this.inits[column].addElement(key);
            this.inits[column + 1].addElement(line);
         }
      }

   }

   private void readNpcs(DataInputStream stream) throws IOException {
      // Each NPC record is a trimmed UTF key followed by the NpcEntry fields. The table is keyed
      // by this key, not by the entry's name.
      byte count = stream.readByte();
      this.npcNames = new String[count];

      for(int index = 0; index < count; ++index) {
         String key = stream.readUTF().trim();
         NpcEntry entry;
         (entry = new NpcEntry()).load(stream);
         this.npcNames[index] = entry.imagePath;
         if(index > 0) {
            // share the image with an earlier entry using the same file
            for(int previous = 0; previous < index; ++previous) {
               if(this.npcNames[previous].equals(entry.imagePath)) {
                  entry.image = null;
                  // The earlier entry is fetched under the decimal key previous + 1, for example
                  // "1" for the first entry read, so this lookup depends on keys numbered from 1
                  // in read order. The image that load just read for this entry is replaced by the
                  // shared one.
                  entry.image = ((NpcEntry)this.npcs.get(Integer.toString(
                     previous + 1))).image;
               }
            }
         }

         // A repeated key replaces the earlier entry in the table.
         this.npcs.put(key, entry);
      }

   }

   private void readScripts(DataInputStream stream) throws IOException {
      this.scripts = new Vector();

      String line;
      while(!(line = stream.readUTF()).startsWith("ScriptE")) {
         this.scripts.addElement(line);
      }

      this.scripts.trimToSize();
   }
}
