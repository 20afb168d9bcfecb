/*
 * Static helpers shared by the game: a bounded random number, loading an image resource whose
 * stored bytes are wrapped with header and trailer values before decoding, text and rectangle
 * drawing built on the Graphics clip, line wrapping into a Vector, digit drawing from a sprite
 * strip, and small tables of [key, count] rows. Most drawing helpers set the clip and leave it
 * set, so callers reset it, as clearScreen does. reduceCount edits GameData.tileMap in place,
 * while the other table helpers return either the same or a new array that the caller must keep.
 */
package game.data2;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils
{
	private static final Random random = new Random();

	// 返回 [min, max] 区间内的随机整数
	public static final int randomInt(int min, int max)
	{
		// The unsigned shift clears the sign bit so the modulo is never negative; for min 1 and
		// max 6, value % 6 + 1 lies in 1..6.
		int value = random.nextInt() >>> 1;

		return value % (max - min + 1) + min;
	}
	
	public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	static
	{
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}
	
	/**
	 * Line height is the small font's height plus 3 pixels of spacing.
	 */
	public static int fontHeight = defaultFont.getHeight() + 3;
	
	/**
	 * Width of one wide character in the small font, measured from a sample character.
	 */
	public static int cjkCharWidth = defaultFont.charWidth('地');
	
	public static int[] pngHeader = { 0x89, 0x50, 0x4E, 0x47 };
	
	public static int[] pngTrailer = { 0x49, 0x45, 0x4E, 0x44, 0xAE, 0x42,
			0x60, 0x82 };

	public static Image loadImage(String fileName)
	{
		// Everything from the first '.' on is replaced by ".png", so "/a/b.dat" becomes
		// "/a/b.png"; a name with no dot makes substring throw before the try is entered.
		String file = new StringBuffer().append(
				fileName.substring(0, fileName.indexOf('.'))).append(".png")
				.toString();

		InputStream inputStream = null;
		int imageLength = 0;
		byte[] imageBytes = null;
		int read = 0;

		try
		{
			// A missing resource gives a null stream, and the exception from its first read is
			// caught below.
			inputStream = new Object().getClass().getResourceAsStream(file);

			// The first four bytes of the resource are a big-endian length for the whole rebuilt
			// buffer; bytes 00 00 01 00 give a 256-byte buffer.
			imageLength = (inputStream.read() << 24) & 0xFF000000
					| (inputStream.read() << 16) & 0x00FF0000
					| (inputStream.read() << 8) & 0x0000FF00
					| (inputStream.read() << 0) & 0x000000FF;

			imageBytes = new byte[imageLength];

			int i;

			// The buffer is filled in three parts: the four pngHeader values, every remaining
			// stream byte from index 4 on, then the pngTrailer values. If a store runs past the
			// buffer, the exception is caught and the partly filled buffer is still passed to
			// createImage.
			for (i = 0; i < 4; i++)
			{
				imageBytes[i] = (byte) pngHeader[i];
			}

			while ((read = inputStream.read()) != -1)
			{
				imageBytes[i++] = (byte) read;
			}

			// Steps back over the last byte read so that the trailer's first value is written in
			// its place.
			i--;

			inputStream.close();

			for (int j = 0; j < pngTrailer.length; j++)
			{
				imageBytes[i] = (byte) pngTrailer[j];
				i++;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// If anything failed before the buffer was allocated, imageBytes is null and this line
		// throws.
		return Image.createImage(imageBytes, 0, imageBytes.length);
	}

	public static long getLongValue(int indexTop, String prefix)
	{
		return GameData.startTime;
	}

	public static void drawOutlinedText(Graphics g, String text, int outlineColor,
			int textColor, Font f, int x, int y, int anchor)
	{
		g.setColor(outlineColor);
		g.setFont(f);

		g.drawString(text, x, y, anchor);
		// Drawing at the four corners of a 2-pixel square and then once in the middle in textColor
		// gives a 1-pixel outline around the text.
		g.drawString(text, x + 2, y, anchor);
		g.drawString(text, x, y + 2, anchor);
		g.drawString(text, x + 2, y + 2, anchor);

		g.setColor(textColor);
		g.setFont(f);
		g.drawString(text, x + 1, y + 1, anchor);
	}

	/**
	 * Appends wrapped lines of text to vector, measured with GameData.smallFont; type 0 may break
	 * between any two characters, type 1 breaks between space-separated words, and any other type
	 * adds nothing.
	 */
	public static void wrapText(Vector vector, String text, int width, int type)
	{
		if (type == 0)
		{
			int startIndex = 0;

			for (int i = 0; i < text.length(); i++)
			{
				// startIndex marks where the current line begins; when the line through character
				// i reaches width, it ends before i and i starts the next line. At the last
				// character the rest is added, and if even that reaches width the last character
				// gets a line of its own. Example: width 30 and 8-pixel characters in "abcdef":
				// "abcd" measures 32, so "abc" is added, then "def" (24) at the end.
				if (i == text.length() - 1)
				{
					if (GameData.smallFont.substringWidth(text, startIndex, i
							+ 1 - startIndex) >= width)
					{
						vector.addElement(text.substring(startIndex, i));

						vector.addElement(text.substring(i, i + 1));
					}
					else
					{
						vector.addElement(text.substring(startIndex, i + 1));
					}
				}
				else
				{
					if (GameData.smallFont.substringWidth(text, startIndex, i
							+ 1 - startIndex) >= width)
					{
						vector.addElement(text.substring(startIndex, i));
						startIndex = i;
					}
				}

			}

		}
		else if (type == 1)
		{
			Vector tokens = new Vector();
			int spaceIndex = 0;
			int nextIndex = 0;

			// Words end at a space; the text after the last space is the last word.
			while ((spaceIndex = text.indexOf(' ', nextIndex)) != -1)
			{
				tokens.addElement(text.substring(nextIndex, spaceIndex));

				nextIndex = spaceIndex + 1;
			}
			if (nextIndex < text.length())
			{
				tokens.addElement(text.substring(nextIndex));
			}

			StringBuffer buffer = new StringBuffer();

			for (int i = 0; i < tokens.size(); i++)
			{
				// A word starts a new line when the current line plus the word would exceed width.
				// Each word is followed by a space, so every line ends with one and its measured
				// width includes it; the line holding the last word is flushed when the loop
				// reaches it.
				if ((GameData.smallFont.stringWidth(buffer.toString()) + GameData.smallFont
						.stringWidth((String) tokens.elementAt(i))) > width)
				{
					vector.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
				}
				buffer.append((String) tokens.elementAt(i));
				buffer.append(' ');

				if (i == tokens.size() - 1)
				{
					vector.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
				}
			}
		}
	}

	/**
	 * Same character wrap as type 0 of wrapText, but measured with defaultFont.
	 */
	public static void wrapCharacters(Vector vector, String text, int width)
	{
		int startIndex = 0;

		for (int i = 0; i < text.length(); i++)
		{
			if (i == text.length() - 1)
			{
				if (defaultFont.substringWidth(text, startIndex, i + 1
						- startIndex) >= width)
				{
					vector.addElement(text.substring(startIndex, i));
					vector.addElement(text.substring(i, i + 1));
				}
				else
				{
					vector.addElement(text.substring(startIndex, i + 1));
				}
			}
			else
			{
				if (defaultFont.substringWidth(text, startIndex, i + 1
						- startIndex) >= width)
				{
					vector.addElement(text.substring(startIndex, i));
					startIndex = i;
				}
			}
		}
	}

	public static void drawShadowText(Graphics g, String text, int shadowColor,
			int textColor, Font f, int x, int y, int anchor)
	{
		g.setColor(shadowColor);
		g.setFont(f);
		
		// Four shadow copies at the pixels directly right, below, left and above (x + 1, y + 1),
		// then the text at (x + 1, y + 1), give a 1-pixel border without the diagonal corners.
		g.drawString(text, x + 2, y + 1, anchor);
		g.drawString(text, x + 1, y + 2, anchor);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x + 1, y, anchor);

		g.setColor(textColor);
		g.setFont(f);
		g.drawString(text, x + 1, y + 1, anchor);
	}

	public static void drawOutlinedSubstring(Graphics g, String text, int outlineColor,
			int textColor, Font f, int offset, int len, int x, int y)
	{
		g.setColor(outlineColor);
		g.setFont(f);

		// Same four-corner outline as drawOutlinedText, for the len characters starting at offset,
		// always anchored top-left.
		g.drawSubstring(text, offset, len, x, y, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(text, offset, len, x + 2, y, Graphics.TOP
				| Graphics.LEFT);
		g.drawSubstring(text, offset, len, x, y + 2, Graphics.TOP
				| Graphics.LEFT);
		g.drawSubstring(text, offset, len, x + 2, y + 2, Graphics.TOP
				| Graphics.LEFT);

		g.setColor(textColor);
		g.setFont(f);
		g.drawSubstring(text, offset, len, x + 1, y + 1, Graphics.TOP
				| Graphics.LEFT);
	}

	public static void clearScreen(Graphics g, int color)
	{
		g.setColor(color);

		// The clip is reset to the full screen before filling, which also undoes any clip left by
		// earlier helpers.
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
	}

	public static void drawImageClipped(Graphics g, Image image, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
		g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void drawTextClipped(Graphics g, String text, int x, int y, int width, int height)
	{
		g.setClip(x, y, width, height);
		// Concatenating with "" turns a null text into the string "null" before it reaches
		// drawString.
		g.drawString("" + text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void fillOrOutlineRect(Graphics g, int color, int x, int y, int width, int height, boolean fill)
	{
		if (fill)
		{
			g.setClip(x, y, width, height);

			g.setColor(color);
			g.fillRect(x, y, width, height);
		}
		else
		{
			g.setClip(x, y, width, height);
			g.setColor(color);

			// drawRect covers width + 1 by height + 1 pixels, so both sizes are reduced by one to
			// keep the border inside the clip just set.
			g.drawRect(x, y, width - 1, height - 1);
		}
	}

	public static void drawDigitSprites(Graphics g, Image image, int x, int y,int spriteWidth, int spriteHeight, int digits, int value)
	{
		int digitValue = 10;

		// digitValue becomes 10^digits; for example, digits 3 gives 1000. Each cell then shows one
		// digit, (value % 1000) / 100 for the first, and leading zeros are drawn.
		for (int n = 0; n < digits - 1; n++)
		{
			digitValue *= 10;
		}

		for (int n = 0; n < digits; n++)
		{
			g.setClip(x + n * spriteWidth, y, spriteWidth, spriteHeight);
			// The image is a strip of digit cells, so shifting it left by spriteWidth times the
			// digit puts that digit's cell under the clip; MIDP treats anchor 0 as top-left.
			g.drawImage(image, x + n * spriteWidth - spriteWidth
					* ((value % digitValue) / (digitValue / 10)), y,
					0);

			digitValue /= 10;
		}
	}

	public static int digitCount(int value)
	{
		int digitCount = 0;

		// Counts the decimal digits of a non-negative value: 0 gives 1 and 345 gives 3; any
		// negative value gives 1.
		while (value > 9)
		{
			value /= 10;
			digitCount++;
		}

		return digitCount + 1;
	}

	public static int[][] addToCounts(int num, int count, int[][] counts)
	{
		// If the key already exists its count is raised in place and the same array is returned;
		// otherwise a new array one row longer is returned with the new row last. Example: {{7,2}}
		// with num 7, count 3 becomes {{7,5}}, while num 9 gives {{7,2},{9,3}}.
		for (int i = 0; i < counts.length; i++)
		{
			if (num == counts[i][0])
			{
				counts[i][1] += count;
				return counts;
			}
		}

		int temp[][] = new int[counts.length + 1][2];

		// Only the row references are copied, so the old and new tables share their rows.
		System.arraycopy(counts, 0, temp, 0, counts.length);

		temp[temp.length - 1][0] = num;
		temp[temp.length - 1][1] = count;

		counts = temp;

		return counts;
	}

	public static int[][] appendPair(int num, int count, int[][] pairs)
	{
		// Appends a row even when num is already present, unlike addToCounts.
		int[][] pairsNew = new int[pairs.length + 1][2];

		System.arraycopy(pairs, 0, pairsNew, 0, pairs.length);

		pairsNew[pairsNew.length - 1][0] = num;
		pairsNew[pairsNew.length - 1][1] = count;

		pairs = pairsNew;

		return pairs;
	}

	public static int[][] removePair(int num, int count, int[][] pairs)
	{
		for (int i = 0; i < pairs.length; i++)
		{
			// The first row matching both key and count is removed; if none matches, null is
			// returned instead of the table, so a caller that assigns the result must check for
			// null.
			if (num == pairs[i][0] && count == pairs[i][1])
			{
				int[][] temp = new int[pairs.length][2];

				System.arraycopy(pairs, 0, temp, 0, pairs.length);

				pairs = null;
				pairs = new int[temp.length - 1][2];

				System.arraycopy(temp, 0, pairs, 0, i);
				// Rows before i are copied as they are, and rows after i move down one place.
				System.arraycopy(temp, i + 1, pairs, i, temp.length - (i + 1));

				return pairs;
			}
		}

		return null;
	}

	/**
	 * Subtracts count from the first row of GameData.tileMap whose key is num and removes that row
	 * once its count reaches 0 or below; an absent key leaves the table unchanged. Example:
	 * {{4,1},{5,2}} with num 4 and count 1 becomes {{5,2}}.
	 */
	public static void reduceCount(int num, int count)
	{
		for (int i = 0; i < GameData.tileMap.length; i++)
		{
			if (num == GameData.tileMap[i][0])
			{
				GameData.tileMap[i][1] -= count;

				if (GameData.tileMap[i][1] <= 0)
				{
					int temp[][] = new int[GameData.tileMap.length][2];

					System.arraycopy(GameData.tileMap, 0, temp, 0,
							GameData.tileMap.length);

					GameData.tileMap = null;

					GameData.tileMap = new int[temp.length - 1][2];
					System.arraycopy(temp, 0, GameData.tileMap, 0, i);
					System.arraycopy(temp, i + 1, GameData.tileMap, i,
							temp.length - (i + 1));
				}

				return;
			}
		}
	}
}
