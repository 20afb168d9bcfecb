/*
 * Parses one object record from a data stream into public fields, reading in a fixed order that
 * must match the file layout: small numeric attributes, an icon image loaded by name, then several
 * lists of byte ids kept as decimal strings.
 */
package game.data;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import game.data2.GameUtils;

public final class ObjectData {
	public int type = 0;
	public int subType = 0;
	public int position = 0;
	public int extra = 0;
	public String animName = null;
	public String[] sprites = null;
	public String[] sounds = null;
	public String[] flags = null;
	public String[] labels = null;
	public String[] links = null;
	public String reference = null;
	public Image icon = null; 
	public int width = 0;
	public int height = 0;
	public int kind = 0;

	public final void read(DataInputStream in) throws IOException {
		this.type = in.readByte();
		this.subType = in.readByte();
		// The icon name is read as text and resolved under /game/, so the image is loaded while
		// the record is parsed.
		this.icon = GameUtils.loadImage("/game/" + in.readUTF());
		this.width = in.readByte();
		this.height = in.readByte();
		this.kind = in.readByte();
		this.position = in.readByte();
		// kind 12 keeps the value in extra instead of position
		if (this.kind == 12) {
			this.extra = this.position;
			this.position = 0;
		}

		// Byte ids are stored as decimal text, so a byte of -3 becomes "-3".
		this.animName = Integer.toString(in.readByte());

		// Each list starts with a signed byte count: zero gives an empty array, and a negative
		// count makes the array allocation throw.
		int length = in.readByte();
		this.sprites = new String[length];
		for (int i = 0; i < length; i++)
			this.sprites[i] = Integer.toString(in.readByte());
		
		length = in.readByte();
		this.sounds = new String[length];
		for (int i = 0; i < length; i++)
			this.sounds[i] = Integer.toString(in.readByte());

		length = in.readByte();
		this.flags = new String[length];
		for (int i = 0; i < length; i++)
			this.flags[i] = Integer.toString(in.readByte());

		length = in.readByte();
		this.labels = new String[length];
		for (int i = 0; i < length; i++)
			this.labels[i] = Integer.toString(in.readByte());

		length = in.readByte();
		this.links = new String[length];
		for (int i = 0; i < length; i++)
			this.links[i] = Integer.toString(in.readByte());

		this.reference = Integer.toString(in.readByte());
	}
}
