/*
 * Reads a mission resource into a table, where each entry is a text key followed by an EventData
 * record that parses itself from the same stream.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import game.ui.ResourceLoader;

public final class MissionLoader {

	public Hashtable entries = null;

	public MissionLoader() {
		entries = new Hashtable();
	}

	public final void load(String fileName) throws IOException {
		DataInputStream in = null;
		String tag = null;
		in = new DataInputStream(ResourceLoader.openResource(new Object().getClass(),
				fileName));
		if (!(tag = in.readUTF()).startsWith("MissionB"))
			throw new IllegalStateException("scene file error");

		// The count is a signed byte, so at most 127 entries are read, and a repeated key replaces
		// the earlier entry.
		byte size = in.readByte();
		for (int i = 0; i < size; i++) {
			String tagID = in.readUTF();
			EventData event = new EventData();
			event.read(in);

			entries.put(tagID, event);
		}

		in.close();
		System.gc();
	}

}
