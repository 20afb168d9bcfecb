package dialog;

import control.GameState;

import game.data.EventData;

import game.data2.FrameRenderer;
import game.data2.GameData;
import game.data2.GameUtils;

import game.ui.GameScene;
import game.ui.GameScreen;
import game.ui.ResourceLoader;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel {
	public int idx = 0;
	private int unit = 0;
	public int type = 0;
	private int width = 0;
	private int height = 0;
	private int iconX = 0;
	private int iconY = 0;
	private boolean nextUnit = false;
	public boolean running = false;
	public int x = 0;
	public int y = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;
	private int clientX = 0;
	private int clientY = 0;
	private int clientWidth = 0;
	private int clientHeight = 0;
	private TextRenderer textRenderer = null;
	private Vector vDialog = null;
	private Image icon = null;
	private int yPos = 0;
	private int xPos = 0;
	private int layout = 0;
	private String sTemp1 = null;
	private String sTemp2 = null;
	public Vector vMenu1 = null;
	public Vector vMenu2 = null;
	public int menuLen1 = 0;
	public int menuLen2 = 0;
	public int menuOffset1 = 0;
	public int menuOffset2 = 0;
	public boolean readyJoin = false;
	public boolean readyEvent = false;
	public boolean readyDraw = false;
	public boolean readyLoad = false;
	public static boolean loaded = false;
	public int menuMode = 0;
	public int cEventIdx = 0;
	public int queueId = 0;
	public static int cOption = 20;
	private int cDuring = 0;
	public int cOptionP = 0;
	private String[] cQueueOption = {
		"\u97e9\u73b2\u5165\u961f",
		"\u521d\u4e03\u5165\u961f",
		"\u8427\u65e0\u75d5\u5165\u961f",
		"\u97e9\u73b2\u51fa\u961f",
		"\u521d\u4e03\u51fa\u961f",
		"\u8427\u65e0\u75d5\u51fa\u961f"
	};
	String[] cCraft = {
		"\u953b\u9020\u8bf4\u660e",
		"\u8d2d\u4e70\u6b66\u5668",
		"\u953b\u9020\u6b66\u5668",
		"\u51fa\u552e\u6b66\u5668",
		"\u79bb\u5f00"
	};
	public boolean panned = false;
	public int panX = 0;
	public int panY = 0;
	public boolean stopped = false;
	public int selIdx = 0;
	private Image iconCursor = null;
	private Image iconArrow = null;
	private static Hashtable pool = null;
	
	static {
		pool = null;
		pool = new Hashtable();
	}
	
	public DialogPanel(Image _img, int _fontsize, int _layout, int _y) {
		icon = _img;
		xPos = _fontsize;
		layout = _layout;
		yPos = _y;
		textRenderer = new TextRenderer(GameUtils.defaultFont);
	}
	
	/**
	 * Opens the script stored under _str by load(); a key never loaded makes vDialog null and
	 * size() throws. Only the first line is shown here; command lines before it run immediately.
	 */
	public final synchronized void start(String _str, int _x, int _y, int _width, int _height, int _width0, int _height0) {
		loaded = false;
		x = _x;
		// The box is drawn 10 pixels narrower than the width passed in, so a 240 argument lays out
		// text in 230.
		boxWidth = _width - 10;
		y = _y;
		boxHeight = _height;
		vDialog = (Vector)pool.get(_str);
		idx = 0;
		unit = vDialog.size();
		// Without a portrait image the icon area collapses to zero, so layoutBox gives the full
		// box width to the text.
		if(icon == null) {
			width = 0;
			height = 0;
		} else {
			width = _width0;
			height = _height0;
		}
		nextUnit = false;
		if(processLine()) {
			showLine();
		}
	}
	
	public final synchronized void drawChoice(Graphics _g) {
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		_g.setColor(837120);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 1, (GameData.screenHeight - 80) / 2, 96, 74);
		_g.setColor(16776960);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 2, (GameData.screenHeight - 80) / 2 + 1, 94, 72);
		_g.setColor(6684672);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 3, (GameData.screenHeight - 80) / 2 + 2, 92, 70);
		_g.setColor(-1);
		_g.setClip((GameData.screenWidth - 96) / 2 + 30, (GameData.screenHeight - 80) / 2 - 2 + 12, 60, GameData.screenHeight);
		for(int i = 0; i < vMenu1.size(); i++) {
			if(selIdx == 0) {
				menuOffset1++;
				// The option text wraps around once it has moved half its pixel length, and
				// restarts four CJK character widths before the left edge. Only the selected row
				// scrolls.
				if(menuOffset1 > menuLen1 / 2) {
					menuOffset1 = -(GameUtils.cjkCharWidth * 2) * 2;
				}
			}
			GameUtils.drawOutlinedText(_g, (String)vMenu1.elementAt(i), 0x99, -1, GameData.smallFont, (GameData.screenWidth - 96) / 2 + 30 - menuOffset1, (GameData.screenHeight - 80) / 2 - 2 + 12, 0);
		}
		for(int i = 0; i < vMenu2.size(); i++) {
			if(selIdx == 1) {
				menuOffset2++;
				if(menuOffset2 > menuLen2 / 2) {
					menuOffset2 = -(GameUtils.cjkCharWidth * 2) * 2;
				}
			}
			GameUtils.drawOutlinedText(_g, (String)vMenu2.elementAt(i), 0x99, -1, GameData.smallFont, (GameData.screenWidth - 96) / 2 + 30 - menuOffset2, (GameData.screenHeight - 80) / 2 - 2 + 12 + 30, 0);
		}
		_g.setClip((GameData.screenWidth - 96) / 2 + 10, (GameData.screenHeight - 80) / 2 - 2 + 15 + selIdx * 30, 56, 16);
		_g.drawImage(iconCursor, (GameData.screenWidth - 96) / 2 + 10, (GameData.screenHeight - 80) / 2 - 2 + 15 + selIdx * 30, 0);
	}
	
	public final synchronized void drawQueueNotice(Graphics _g) {
		if(ResourceLoader.verifyChecksumB()) {
			return;
		}
		int _width = GameData.screenWidth - 100 >> 1;
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		_g.setColor(837120);
		_g.fillRect(_width, GameData.halfScreenHeight - 4, 100, 27);
		_g.setColor(16776960);
		_g.fillRect(_width, GameData.halfScreenHeight - 3, 100, 25);
		_g.setColor(6697779);
		_g.fillRect(_width, GameData.halfScreenHeight - 2, 100, 23);
		_g.setColor(0xFFFFFF);
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		GameUtils.drawShadowText(_g, (new StringBuffer()).append("").append(cQueueOption[cEventIdx - 1 + menuMode]).toString(), 0, -1, GameUtils.defaultFont, GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
	}
	
	public final synchronized void drawOptionMenu(Graphics _g) {
		cDuring++;
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		_g.setColor(837120);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 1, (GameData.screenHeight - 80) / 2, 96, 84);
		_g.setColor(16776960);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 2, (GameData.screenHeight - 80) / 2 + 1, 94, 82);
		_g.setColor(6684672);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 3, (GameData.screenHeight - 80) / 2 + 2, 92, 80);
		int _width = (GameData.screenWidth - 13) / 2 + 8;
		// cDuring alternates on each frame, so the two arrows shift by 2 pixels in opposite
		// directions and appear to pulse.
		int _height = (GameData.screenHeight - 80) / 2 - 4 + (cDuring % 2 > 0 ? 0 : 2);
		_g.setClip(_width, _height, 13, 8);
		_g.drawImage(iconArrow, _width, _height, 0);
		_width = (GameData.screenWidth - 13) / 2 + 8;
		_height = (GameData.screenHeight - 80) / 2 - 2 - (cDuring % 2 > 0 ? 0 : 2) + 80;
		_g.setClip(_width, _height, 13, 8);
		_g.drawImage(iconArrow, _width, (GameData.screenHeight - 80) / 2 - 10 + 80 - (cDuring % 2 > 0 ? 0 : 2), 0);
		_width = (GameData.screenWidth - 96) / 2 + 5;
		_height = (GameData.screenHeight - 80) / 2 - 2 + 15 + selIdx * 20;
		_g.setClip(_width, _height, 56, 16);
		_g.drawImage(iconCursor, _width, _height, 0);
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		switch(cOption) {
		case 0:
			GameUtils.drawOutlinedText(_g, "\u4f11\u606f", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 12, 17);
			GameUtils.drawOutlinedText(_g, "\u79bb\u5f00", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 32, 17);
			break;
		case 1:
			// cOptionP is the first of three visible craft entries; with five entries it must stay
			// between 0 and 2.
			int cCraftIdx = cOptionP;
			for(int i = 0; i < 3; i++) {
				GameUtils.drawOutlinedText(_g, cCraft[cCraftIdx + i], 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 12 + i * 20, 17);
			}
			break;
		case 2:
			GameUtils.drawOutlinedText(_g, "\u8d2d\u4e70", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 12, 17);
			GameUtils.drawOutlinedText(_g, "\u51fa\u552e", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 32, 17);
			GameUtils.drawOutlinedText(_g, "\u79bb\u5f00", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 52, 17);
			break;
		}
	}
	
	public final synchronized void drawMap(Graphics _g) {
		int minX = _g.getClipX();
		int minY = _g.getClipY();
		int _width = _g.getClipWidth();
		int _height = _g.getClipHeight();
		for(int i = 0; i < GameData.screenWidth / 16; i++) {
			if(i == 0) {
				FrameRenderer.drawFrame(_g, GameData.spriteSheet, 0, 16, 60, i * 16, y);
			} else if(i == GameData.screenWidth / 16 - 1) {
				FrameRenderer.drawFrame(_g, GameData.spriteSheet, 2, 16, 60, i * 16, y);
			} else {
				FrameRenderer.drawFrame(_g, GameData.spriteSheet, 1, 16, 60, i * 16, y);
			}
		}
		running = textRenderer.draw(_g, -1);
		if(icon != null) {
			drawIcon(_g, icon, type, width, height, iconX, iconY);
		}
		_g.setClip(minX, minY, _width, _height);
		loaded = true;
	}
	
	/**
	 * Returns true only once the last line has been passed. Before drawMap has run once, loaded is
	 * false and input is ignored, so a key press cannot skip a line that was never drawn.
	 */
	public final synchronized boolean advance() {
		if(loaded) {
			// running is set by textRenderer.draw; when it is false the text is still appearing,
			// so the first press finishes it and a second press moves on.
			if(running) {
				running = false;
				idx++;
				if(idx >= unit) {
					return true;
				}
				if(processLine()) {
					showLine();
				}
			} else {
				textRenderer.skip();
			}
		}
		return false;
	}
	
	// Lines read "type#command(args)": type > 0 shows text, 0 runs one command,
	// -1 runs commands until the next text line
	private synchronized boolean processLine() {
		// idx must be below unit; callers check this before calling. Each line needs a '#', and
		// command lines also need '(' and ')', or parsing throws.
		String str0 = (String)vDialog.elementAt(idx);
		type = Integer.parseInt(str0.substring(0, str0.indexOf('#')));
		if(type > 0) {
			return true;
		}
		if(type != 0) {
			// Type -1 runs commands back to back. The loop returns true at the first text line and
			// false when the script runs out, in which case it also sets stopped.
			if(type == -1) {
				while(true) {
					String str1 = (String)vDialog.elementAt(idx);
					type = Integer.parseInt(str1.substring(0, str1.indexOf('#')));
					switch(Integer.parseInt(str1.substring(str1.indexOf('#') + 1, str1.indexOf('('))))
					{
					case 0:
						sTemp1 = str1.substring(str1.indexOf('(') + 1, str1.indexOf(','));
						sTemp2 = str1.substring(str1.indexOf(',') + 1, str1.indexOf(')'));
						break;
					case 1:
						panX = Integer.parseInt(str1.substring(str1.indexOf('(') + 1, str1.indexOf(',')));
						panY = Integer.parseInt(str1.substring(str1.indexOf(',') + 1, str1.indexOf(')')));
						panned = true;
						break;
					case 2:
						EventData task = (EventData)GameScreen.missionFile.entries.get(str1.substring(str1.indexOf('(') + 1, str1.indexOf(',')));
						task.type = Integer.parseInt(str1.substring(str1.indexOf(',') + 1, str1.indexOf(')')));
						running = true;
						if(task.type == 5) {
							GameScene.tileResetPending = true;
						}
						break;
					case 3:
						// Argument layout is (count,e1,...,eN,setting). For example
						// "-1#3(2,5,7,1)" gives battleEnemies {5,7} and battleSetting 1. Every
						// enemy must be followed by a comma, so setting has to come last.
						int b = 0;
						int c = 0;
						int d = str1.indexOf('(');
						int e = str1.indexOf(',', d + 1);
						b = Integer.parseInt(str1.substring(d + 1, e));
						GameState.battleEnemyCount = b;
						GameState.battleEnemies = null;
						GameState.battleEnemies = new int[GameState.battleEnemyCount];
						d = e;
						for(int f = 0; f < GameState.battleEnemyCount; f++) {
							e = str1.indexOf(',', d + 1);
							GameState.battleEnemies[f] = Integer.parseInt(str1.substring(d + 1, e));
							d = e;
						}
						e = str1.indexOf(')');
						c = Integer.parseInt(str1.substring(d + 1, e));
						GameState.battleSetting = c;
						GameState.battleFlag = false;
						if(releaseMenuImages()) {
							GameScreen.setState(1);
							running = true;
							readyEvent = true;
						}
						break;
					case 7:
						GameState.currentScene = Integer.parseInt(str1.substring(str1.indexOf('(') + 1, str1.indexOf(',')));
						GameState.spawnIndex = Integer.parseInt(str1.substring(str1.indexOf(',') + 1, str1.indexOf(')'))) - 1;
						GameScreen.setState(0);
						break;
					}
					// Every command line, including the first one, moves idx on, so the loop never
					// handles the same line twice.
					idx++;
					if(idx >= unit) {
						releaseMenuImages();
						stopped = true;
						return false;
					}
					str0 = (String)vDialog.elementAt(idx);
					type = Integer.parseInt(str0.substring(0, str0.indexOf('#')));
					if(type > 0) {
						return true;
					}
				}
			} else {
				return false;
			}
		}
		// Type 0 runs one command and returns false. The caller then waits for the state flags
		// (readyJoin, readyDraw, readyLoad, panned) to be handled elsewhere before advancing.
		String str1;
		switch(Integer.parseInt(str0.substring(str0.indexOf('#') + 1, str0.indexOf('(')))) {
		case 0:
			selIdx = 0;
			sTemp1 = str0.substring(str0.indexOf('(') + 1, str0.indexOf(','));
			sTemp2 = str0.substring(str0.indexOf(',') + 1, str0.indexOf(')'));
			vMenu1 = null;
			vMenu1 = new Vector();
			vMenu1.removeAllElements();
			vMenu2 = null;
			vMenu2 = new Vector();
			vMenu2.removeAllElements();
			// The width allowed per menu entry is two CJK character widths per character, so a
			// 4-character option with a char width of 6 gives 48 pixels.
			menuLen1 = sTemp1.length() * GameUtils.cjkCharWidth * 2;
			menuLen2 = sTemp2.length() * GameUtils.cjkCharWidth * 2;
			GameUtils.wrapText(vMenu1, sTemp1, menuLen1, 0);
			GameUtils.wrapText(vMenu2, sTemp2, menuLen2, 0);
			// The first option starts scrolled 20 pixels back, so its text slides in from the
			// right.
			menuOffset1 = -20;
			if(loadMenuImages()) {
				readyJoin = true;
			}
			break;
		case 1:
			panX = Integer.parseInt(str0.substring(str0.indexOf('(') + 1, str0.indexOf(',')));
			panY = Integer.parseInt(str0.substring(str0.indexOf(',') + 1, str0.indexOf(')')));
			panned = true;
			break;
		case 2:
			EventData task = (EventData)GameScreen.missionFile.entries.get(str0.substring(str0.indexOf('(') + 1, str0.indexOf(',')));
			task.type = Integer.parseInt(str0.substring(str0.indexOf(',') + 1, str0.indexOf(')')));
			running = true;
			advance();
			if(task.type == 5) {
				GameScene.tileResetPending = true;
			}
			break;
		case 3:
			int b = 0;
			int c = 0;
			int d = str0.indexOf('(');
			int e = str0.indexOf(',', d + 1);
			b = Integer.parseInt(str0.substring(d + 1, e));
			GameState.battleEnemyCount = b;
			GameState.battleEnemies = null;
			GameState.battleEnemies = new int[GameState.battleEnemyCount];
			d = e;
			for(int f = 0; f < GameState.battleEnemyCount; f++) {
				e = str0.indexOf(',', d + 1);
				GameState.battleEnemies[f] = Integer.parseInt(str0.substring(d + 1, e));
				d = e;
			}
			e = str0.indexOf(')');
			c = Integer.parseInt(str0.substring(d + 1, e));
			GameState.battleSetting = c;
			GameState.battleFlag = false;
			if(releaseMenuImages()) {
				// Only this branch checks sceneMode; while sceneMode is 1 the battle opens state
				// 22 rather than 1.
				GameScreen.setState(GameState.currentScene == 1 ? 22 : 1);
				running = true;
				readyEvent = true;
				advance();
			}
			break;
		case 4:
			menuMode = 0;
			str1 = str0.substring(str0.indexOf('(') + 1, str0.indexOf(','));
			cEventIdx = Integer.parseInt(str1);
			String str2 = str0.substring(str0.indexOf(',') + 1, str0.indexOf(')'));
			queueId = Integer.parseInt(str2);
			GameData.partySize++;
			// cEventIdx is 1-based. partySlots uses cEventIdx-1 but partyQueueIds uses cEventIdx,
			// so partyQueueIds needs one more entry than the number of slots.
			GameData.partyMembers[cEventIdx - 1] = cEventIdx;
			GameData.levels[cEventIdx] = queueId;
			readyDraw = true;
			break;
		case 5:
			// menuMode is an offset into cQueueOption. 0 selects the "join" texts at 0..2 and 3
			// the "leave" texts at 3..5, both indexed by cEventIdx-1.
			menuMode = 3;
			str1 = str0.substring(str0.indexOf('(') + 1, str0.indexOf(')'));
			cEventIdx = Integer.parseInt(str1);
			GameData.partySize--;
			GameData.partyMembers[cEventIdx - 1] = 0;
			readyDraw = true;
			break;
		case 6:
			selIdx = 0;
			cOptionP = 0;
			cOption = Integer.parseInt(str0.substring(str0.indexOf('(') + 1, str0.indexOf(')')));
			if(loadMenuImages()) {
				readyLoad = true;
			}
			break;
		case 7:
			GameState.currentScene = Integer.parseInt(str0.substring(str0.indexOf('(') + 1, str0.indexOf(',')));
			GameState.spawnIndex = Integer.parseInt(str0.substring(str0.indexOf(',') + 1, str0.indexOf(')'))) - 1;
			GameScreen.setState(0);
			break;
		}
		return false;
	}
	
	private synchronized void showLine() {
		// The toggle swaps each text line between top and bottom, or left and right, in layouts 1
		// and 2. A battle return forces nextUnit true, so the line after a battle always starts on
		// the same side.
		nextUnit = !nextUnit;
		if(readyEvent) {
			readyEvent = false;
			nextUnit = true;
		}
		layoutBox();
		String str1 = (String)vDialog.elementAt(idx);
		type = Integer.parseInt(str1.substring(0, str1.indexOf('#')));
		String str2 = str1.substring(str1.indexOf('#') + 1, str1.length());
		textRenderer.setText(str2, clientX, clientY, clientWidth, clientHeight, yPos, xPos);
	}
	
	/**
	 * Layout 0 is a fixed bottom box, 1 alternates between top and bottom, and 2 stays at the
	 * bottom with the icon swapping sides. Client width leaves room for the icon plus a 4-pixel
	 * gap.
	 */
	private final synchronized void layoutBox() {
		switch(layout) {
		case 0:
			iconX = 2;
			iconY = GameData.screenHeight - boxHeight + 2;
			clientX = x + width + 4;
			clientY = GameData.screenHeight - boxHeight + 6;
			x = 0;
			y = GameData.screenHeight - boxHeight;
			break;
		case 1:
			y = nextUnit ? 0 : GameData.screenHeight - boxHeight;
			iconX = 2;
			iconY = y + 2;
			clientX = x + width + 10;
			clientY = y + 7;
			break;
		case 2:
			if(nextUnit) {
				iconX = 2;
				clientX = x + width + 4;
			} else {
				iconX = x + boxWidth - width - 2;
				clientX = 2;
			}
			iconY = GameData.screenHeight - boxHeight + 2;
			clientY = GameData.screenHeight - boxHeight + 6;
			y = GameData.screenHeight - boxHeight;
			break;
		}
		clientWidth = boxWidth - width - 4;
		clientHeight = boxHeight - 4;
	}
	
	/**
	 * The icon strip holds frames side by side. The clip shows only one cell, and the image is
	 * shifted left by frame*width, so frame 2 of 40-pixel cells starts at x-80.
	 */
	private static synchronized void drawIcon(Graphics _g, Image _img, int _frame, int _width, int _height, int _x, int _y) {
		_g.setClip(_x, _y, _width, _height);
		_g.drawImage(_img, _x - _frame * _width, _y, 20);
	}
	
	private boolean loadMenuImages() {
		if(iconCursor == null) {
			iconCursor = GameUtils.loadImage("/zhandou1/zhizhen.png");
		}
		if(iconArrow == null) {
			iconArrow = GameUtils.loadImage("/u/4.png");
		}
		return true;
	}
	
	/**
	 * Dropping both images before a battle or at the script's end frees memory. loadMenuImages
	 * reloads them lazily the next time a menu needs them.
	 */
	public final boolean releaseMenuImages() {
		iconCursor = null;
		iconArrow = null;
		System.gc();
		return true;
	}
	
	/**
	 * A stream block is one signed key byte followed by UTF lines up to a "DialogE" sentinel,
	 * which is not stored. The block is filed under the decimal text of the byte, and a repeated
	 * key replaces the earlier script.
	 */
	public static synchronized void load(DataInputStream _dis) {
		try {
			String str;
			byte byte0 = _dis.readByte();
			Vector v = new Vector();
			while(!(str = _dis.readUTF()).startsWith("DialogE")) {
				v.addElement(str);
			}
			v.trimToSize();
			pool.put(Integer.toString(byte0), v);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
}
