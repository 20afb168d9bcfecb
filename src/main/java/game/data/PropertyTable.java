/*
 * Loads a property resource into parallel public arrays. After a "PropertyB" header check it reads
 * four sections in fixed order, each preceded by a signed byte count: names, property records,
 * nodes and sprite entries. Within a section the arrays share one index, so keys[i], values[i] and
 * props[i] describe the same record.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

import game.ui.ResourceLoader;

public final class PropertyTable {
	public String[] names = null;
	public String[] keys = null;
	public String[] values = null;
	public int[][] props = null;
	public String[] sprites = null;
	public String[] nodes = null;
	public int[][] nodeData = null;
	public int[] timers = null;
	public byte[] modes = null;

	public final void load(String filename) throws IOException {
		DataInputStream in = null;
		String tag = null;
		in = new DataInputStream(ResourceLoader.openResource(new Object().getClass(),
				filename));
		tag = in.readUTF();
		if (!tag.startsWith("PropertyB"))
			throw new IllegalStateException("PropertyB file error");

		byte length = in.readByte();
		this.names = new String[length];
		for (int i = 0; i < length; i++)
			this.names[i] = in.readUTF();

		length = in.readByte();
		this.keys = new String[length];
		this.values = new String[length];
		this.props = new int[length][7];
		// A record is an int, a text key, six more ints and a text value, so the first int lands
		// in props[i][0] and the rest fill columns 1 to 6.
		for (int i = 0; i < length; i++) {
			this.props[i][0] = in.readInt();
			this.keys[i] = in.readUTF();
			this.props[i][1] = in.readInt();
			this.props[i][2] = in.readInt();
			this.props[i][3] = in.readInt();
			this.props[i][4] = in.readInt();
			this.props[i][5] = in.readInt();
			this.props[i][6] = in.readInt();
			this.values[i] = in.readUTF();
		}

		length = in.readByte();
		this.nodes = new String[length];
		this.nodeData = new int[length][3];
		for (int i = 0; i < length; i++) {
			this.nodes[i] = in.readUTF();
			this.nodeData[i][0] = in.readByte();
			this.nodeData[i][1] = in.readByte();
			this.nodeData[i][2] = in.readByte();
		}

		length = in.readByte();
		this.sprites = new String[length];
		this.timers = new int[length];
		this.modes = new byte[length];
		// sprites, timers and modes are filled together from one text, one int and one byte per
		// entry.
		for (int i = 0; i < length; i++) {
			this.sprites[i] = in.readUTF();
			this.timers[i] = in.readInt();
			this.modes[i] = in.readByte();
		}
		in.close();
	}
}
