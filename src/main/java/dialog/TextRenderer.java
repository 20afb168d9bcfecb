package dialog;

import game.data2.GameUtils;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Typewriter text box. setText wraps the text to the box width, each draw shows a few more
 * characters, and skip shows the rest at once. When the text has more rows than the box holds,
 * the rows that end at the last shown character are drawn.
 */
final class TextRenderer {
	private Font font = null;
	private Vector lines = new Vector();
	private int x = 0;
	private int y = 0;
	private int width = 0;
	private int height = 0;
	private int speed = 1;
	private int gap = 0;
	private int total = 0;
	private int shown = 0;
	
	TextRenderer(Font _font) {
		font = _font;
	}
	
	/**
	 * _speed is the number of characters each draw adds, _gap the pixels between rows.
	 */
	final void setText(String _text, int _x, int _y, int _width, int _height, int _speed, int _gap) {
		x = _x;
		y = _y;
		width = _width;
		height = _height;
		speed = _speed < 1 ? 1 : _speed;
		gap = _gap;
		lines.removeAllElements();
		GameUtils.wrapCharacters(lines, _text, _width);
		total = 0;
		for(int i = 0; i < lines.size(); i++) {
			total += ((String)lines.elementAt(i)).length();
		}
		shown = 0;
	}
	
	/**
	 * Draws the shown part in _color over a black shadow and returns true once the whole text is
	 * shown.
	 */
	final boolean draw(Graphics _g, int _color) {
		if(shown < total) {
			shown = Math.min(total, shown + speed);
		}
		int pitch = font.getHeight() + gap;
		int rows = Math.max(1, height / pitch);
		int last = 0;
		int count = 0;
		for(int i = 0; i < lines.size(); i++) {
			if(count < shown || i == 0) {
				last = i;
			}
			count += ((String)lines.elementAt(i)).length();
		}
		int first = Math.max(0, last - rows + 1);
		int left = shown;
		_g.setClip(x, y, width, height);
		for(int i = 0; i <= last && i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			int n = Math.min(left, line.length());
			left -= n;
			if(i >= first && n > 0) {
				GameUtils.drawShadowText(_g, line.substring(0, n), 0, _color, font, x, y + (i - first) * pitch, Graphics.TOP | Graphics.LEFT);
			}
		}
		return shown >= total;
	}
	
	final void skip() {
		shown = total;
	}
}
