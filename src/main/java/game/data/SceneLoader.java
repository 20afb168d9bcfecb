/*
 * Loads scene data from a tagged resource stream. Both loaders check a "SceneB" header, then read
 * tags until an end tag and hand each section tag to a reader that parses that section in place.
 * Tags are matched by prefix, and a tag that matches no branch consumes nothing more. Array fields
 * are replaced by each section that is read, while npcs and events accumulate across loads until
 * clear() empties them.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import dialog.DialogPanel;
import game.ui.ResourceLoader;

public final class SceneLoader {

	public int[][] objectTable = null;
	public int[][] portals = null;
	public int[][] extras = null;
	public Hashtable npcs = null;
	public Hashtable events = null;

	public SceneLoader() {
		this.npcs = new Hashtable();
		this.events = new Hashtable();
	}

	public final void clear() {
		this.npcs.clear();
		this.events.clear();

		this.objectTable = null;
		this.portals = null;
		this.extras = null;
	}

	public final void loadInterfaces(String file) throws IOException {
		DataInputStream in = null;
		String tag = null;
		in = new DataInputStream(ResourceLoader.openResource(new Object().getClass(),
				file));
		tag = in.readUTF();
		if (!tag.startsWith("SceneB"))
			throw new IllegalStateException("scene file error");

		// Only interface sections are read here, and the loop ends at "IInterfaceE" instead of the
		// scene end tag.
		while (!(tag = in.readUTF()).startsWith("IInterfaceE"))
			if (tag.startsWith("IInterfaceB"))
				readInterfaces(in);
		in.close();
		System.gc();
	}

	public final void loadScene(String file) throws IOException {

		DataInputStream in = null;
		String tag = null;

		in = new DataInputStream(ResourceLoader.openResource(new Object().getClass(),
				file));

		tag = in.readUTF();
		if (!tag.startsWith("SceneB"))
			throw new IllegalStateException("scene file error");

		while (!(tag = in.readUTF()).startsWith("SceneE"))
			if (tag.startsWith("IInterfaceB"))
				readInterfaces(in);
			else if (tag.startsWith("OInterfaceB"))
				readPortals(in);
			else if (tag.startsWith("NPCB"))
				readNpcs(in);
			else if (tag.startsWith("DialogB"))
				DialogPanel.load(in);
			else if (tag.startsWith("EventB"))
				readEvents(in);
		in.close();

		System.gc();
	}

	private void readInterfaces(DataInputStream in) throws IOException {

		byte size = in.readByte();

		// Six columns are allocated but only columns 0, 1, 2 and 5 are read, so columns 3 and 4
		// stay 0. extras[i] is null when an entry has no extra values.
		this.objectTable = new int[size][6];
		this.extras = new int[size][];

		int i = 0;
		while (i < this.objectTable.length) {
			this.objectTable[i][0] = in.readByte();
			this.objectTable[i][1] = in.readByte();
			this.objectTable[i][2] = in.readByte();

			byte extraCount = in.readByte();
			if (extraCount == 0)
				this.extras[i] = null;
			else {
				this.extras[i] = new int[extraCount];
				for (int j = 0; j < this.extras[i].length; j++)
					this.extras[i][j] = in.readByte();
			}

			this.objectTable[i][5] = in.readByte();
			i++;
		}
	}

	private void readPortals(DataInputStream in) throws IOException {

		this.portals = new int[in.readByte()][3];

		for (int i = 0; i < this.portals.length; i++) {
			this.portals[i][0] = in.readByte();
			// The second portal value is stored one lower than in the file, so a stored 1 becomes
			// 0.
			this.portals[i][1] = (in.readByte() - 1);
			this.portals[i][2] = in.readByte();
		}
	}

	private void readNpcs(DataInputStream in) throws IOException {

		byte size = in.readByte();

		for (int i = 0; i < size; i++) {
			// NPC keys are trimmed, so padded names map to the same entry, while event keys below
			// are stored exactly as read.
			String tagID = in.readUTF().trim();
			ObjectData npc = new ObjectData();
			npc.read(in);

			this.npcs.put(tagID, npc);
		}
	}

	private void readEvents(DataInputStream in) throws IOException {

		byte size = in.readByte();

		for (int i = 0; i < size; i++) {
			String tagID = in.readUTF();
			ScriptHeader header = new ScriptHeader();
			header.read(in);

			this.events.put(tagID, header);
		}
	}
}
