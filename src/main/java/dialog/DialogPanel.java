/*
 * Runs scripted dialogue. load() reads script lines from a stream into a static pool keyed by a
 * byte id, start() selects a script, and advance() steps through it on key presses. processLine
 * parses each line and either passes a text line to showLine, which places the box with layoutBox
 * and feeds the TextRenderer, or runs commands that set the public flags for choices, party
 * notices, option menus, shaking, battles and scene changes. The draw methods paint the current
 * state each frame, and drawDialog must run once before advance accepts input. The pool and drawn
 * are static, so all panels share them.
 */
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
	/**
	 * Index of the current script line in vDialog. It can reach lineCount once the script is over.
	 */
	public int lineIndex = 0;
	private int lineCount = 0;
	/**
	 * Number parsed before '#' on the current line. For text lines, drawDialog also uses it as the
	 * icon frame index.
	 */
	public int type = 0;
	private int iconWidth = 0;
	private int iconHeight = 0;
	private int iconX = 0;
	private int iconY = 0;
	/**
	 * Flipped by showLine for each text line, and read by layoutBox in layouts 1 and 2.
	 */
	private boolean firstSide = false;
	public boolean lineDone = false;
	public int x = 0;
	public int y = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;
	private int clientX = 0;
	private int clientY = 0;
	private int clientWidth = 0;
	private int clientHeight = 0;
	private TextRenderer textRenderer = null;
	/**
	 * Line list taken from pool by start(), and read by index in processLine and showLine.
	 */
	private Vector vDialog = null;
	private Image icon = null;
	private int textSpeed = 0;
	private int lineGap = 0;
	private int layout = 0;
	private String menuText1 = null;
	private String menuText2 = null;
	public Vector vMenu1 = null;
	public Vector vMenu2 = null;
	public int menuLen1 = 0;
	public int menuLen2 = 0;
	public int menuOffset1 = 0;
	public int menuOffset2 = 0;
	public boolean choiceOpen = false;
	public boolean battleStarted = false;
	public boolean queueNoticeOpen = false;
	public boolean optionMenuOpen = false;
	/**
	 * Static, so a drawDialog call on any panel unlocks advance on all panels.
	 */
	public static boolean drawn = false;
	public int noticeOffset = 0;
	public int memberId = 0;
	public int queueId = 0;
	/**
	 * Starts at 20, which matches no case in drawOptionMenu, so no labels are drawn until a type-6
	 * command sets it.
	 */
	public static int optionMenuType = 20;
	/**
	 * Frame counter for drawOptionMenu. Only its parity is used.
	 */
	private int arrowTick = 0;
	public int optionScroll = 0;
	private String[] queueNotices = {
		"\u97e9\u73b2\u5165\u961f",
		"\u521d\u4e03\u5165\u961f",
		"\u8427\u65e0\u75d5\u5165\u961f",
		"\u97e9\u73b2\u51fa\u961f",
		"\u521d\u4e03\u51fa\u961f",
		"\u8427\u65e0\u75d5\u51fa\u961f"
	};
	String[] craftOptions = {
		"\u953b\u9020\u8bf4\u660e",
		"\u8d2d\u4e70\u6b66\u5668",
		"\u953b\u9020\u6b66\u5668",
		"\u51fa\u552e\u6b66\u5668",
		"\u79bb\u5f00"
	};
	public boolean shaking = false;
	public int shakeAmplitude = 0;
	public int shakeFrames = 0;
	public boolean stopped = false;
	public int selIdx = 0;
	private Image iconCursor = null;
	private Image iconArrow = null;
	/**
	 * Maps a decimal key string, built by load(), to a Vector of raw script lines.
	 */
	private static Hashtable pool = null;
	
	static {
		pool = null;
		pool = new Hashtable();
	}
	
	/**
	 * _img holds icon frames side by side, as drawIcon expects. _gap and _speed are passed to
	 * TextRenderer.setText for every text line.
	 */
	public DialogPanel(Image _img, int _gap, int _layout, int _speed) {
		icon = _img;
		lineGap = _gap;
		layout = _layout;
		textSpeed = _speed;
		textRenderer = new TextRenderer(GameUtils.defaultFont);
	}
	
	/**
	 * Opens the script stored under _key by load(); a key never loaded makes vDialog null and
	 * size() throws. Only the first line is shown here; command lines before it run immediately.
	 */
	public final synchronized void start(String _key, int _x, int _y, int _width, int _height, int _iconWidth, int _iconHeight) {
		drawn = false;
		x = _x;
		// The box is 10 pixels narrower than requested. For example, a width of 176 gives boxWidth
		// 166, and with a 40-pixel icon clientWidth is 166 - 40 - 4 = 122.
		boxWidth = _width - 10;
		y = _y;
		boxHeight = _height;
		vDialog = (Vector)pool.get(_key);
		lineIndex = 0;
		lineCount = vDialog.size();
		// With no icon, both icon sizes are zero, so layoutBox gives the text the whole box width.
		if(icon == null) {
			iconWidth = 0;
			iconHeight = 0;
		} else {
			iconWidth = _iconWidth;
			iconHeight = _iconHeight;
		}
		// Reset so that showLine flips it to true for the first text line.
		firstSide = false;
		if(processLine()) {
			showLine();
		}
	}
	
	public final synchronized void drawChoice(Graphics _g) {
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		_g.setColor(837120);
		// Three nested rectangles, each 1 pixel smaller on every side, form a bordered box 96
		// wide, centred on the screen.
		_g.fillRect((GameData.screenWidth - 96) / 2 + 1, (GameData.screenHeight - 80) / 2, 96, 74);
		_g.setColor(16776960);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 2, (GameData.screenHeight - 80) / 2 + 1, 94, 72);
		_g.setColor(6684672);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 3, (GameData.screenHeight - 80) / 2 + 2, 92, 70);
		_g.setColor(-1);
		_g.setClip((GameData.screenWidth - 96) / 2 + 30, (GameData.screenHeight - 80) / 2 - 2 + 12, 60, GameData.screenHeight);
		for(int i = 0; i < vMenu1.size(); i++) {
			if(selIdx == 0) {
				// Only the selected option scrolls. Its offset grows by one pixel per row per
				// frame until it passes half the text width, then jumps back. For example, a
				// 4-character option with cjkCharWidth 6 has menuLen 48, so when the offset
				// reaches 25 it resets to -24.
				menuOffset1++;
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
		// The cursor clip follows selIdx, and rows are 30 pixels apart here.
		_g.setClip((GameData.screenWidth - 96) / 2 + 10, (GameData.screenHeight - 80) / 2 - 2 + 15 + selIdx * 30, 56, 16);
		_g.drawImage(iconCursor, (GameData.screenWidth - 96) / 2 + 10, (GameData.screenHeight - 80) / 2 - 2 + 15 + selIdx * 30, 0);
	}
	
	public final synchronized void drawQueueNotice(Graphics _g) {
		if(ResourceLoader.verifyChecksumB()) {
			return;
		}
		// The 100-pixel notice box is centred horizontally. The shift by 1 halves the leftover
		// width.
		int boxX = GameData.screenWidth - 100 >> 1;
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		_g.setColor(837120);
		_g.fillRect(boxX, GameData.halfScreenHeight - 4, 100, 27);
		_g.setColor(16776960);
		_g.fillRect(boxX, GameData.halfScreenHeight - 3, 100, 25);
		_g.setColor(6697779);
		_g.fillRect(boxX, GameData.halfScreenHeight - 2, 100, 23);
		_g.setColor(0xFFFFFF);
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		// For example, memberId 2 with noticeOffset 3 selects queueNotices[4].
		GameUtils.drawShadowText(_g, queueNotices[memberId - 1 + noticeOffset], 0, -1, GameUtils.defaultFont, GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.TOP | Graphics.HCENTER);
	}
	
	public final synchronized void drawOptionMenu(Graphics _g) {
		arrowTick++;
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		_g.setColor(837120);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 1, (GameData.screenHeight - 80) / 2, 96, 84);
		_g.setColor(16776960);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 2, (GameData.screenHeight - 80) / 2 + 1, 94, 82);
		_g.setColor(6684672);
		_g.fillRect((GameData.screenWidth - 96) / 2 + 3, (GameData.screenHeight - 80) / 2 + 2, 92, 80);
		int left = (GameData.screenWidth - 13) / 2 + 8;
		// arrowTick alternates on each frame, so the two arrows shift by 2 pixels in opposite
		// directions and appear to pulse.
		int top = (GameData.screenHeight - 80) / 2 - 4 + (arrowTick % 2 > 0 ? 0 : 2);
		_g.setClip(left, top, 13, 8);
		_g.drawImage(iconArrow, left, top, 0);
		// The lower arrow is drawn 8 pixels above its clip, so only the lower 8 rows of iconArrow
		// show. The top arrow shows the upper 8 rows.
		left = (GameData.screenWidth - 13) / 2 + 8;
		top = (GameData.screenHeight - 80) / 2 - 2 - (arrowTick % 2 > 0 ? 0 : 2) + 80;
		_g.setClip(left, top, 13, 8);
		_g.drawImage(iconArrow, left, (GameData.screenHeight - 80) / 2 - 10 + 80 - (arrowTick % 2 > 0 ? 0 : 2), 0);
		left = (GameData.screenWidth - 96) / 2 + 5;
		// Option rows are 20 pixels apart, unlike the 30-pixel spacing in drawChoice.
		top = (GameData.screenHeight - 80) / 2 - 2 + 15 + selIdx * 20;
		_g.setClip(left, top, 56, 16);
		_g.drawImage(iconCursor, left, top, 0);
		_g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		// Type 0 draws two rows, type 2 draws three, and type 1 draws three of the five
		// craftOptions. Any other value draws only the box, arrows and cursor.
		switch(optionMenuType) {
		case 0:
			GameUtils.drawOutlinedText(_g, "\u4f11\u606f", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 12, Graphics.TOP | Graphics.HCENTER);
			GameUtils.drawOutlinedText(_g, "\u79bb\u5f00", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 32, Graphics.TOP | Graphics.HCENTER);
			break;
		case 1:
			// optionScroll is the first of three visible craft entries; with five entries it must
			// stay between 0 and 2.
			for(int i = 0; i < 3; i++) {
				GameUtils.drawOutlinedText(_g, craftOptions[optionScroll + i], 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 12 + i * 20, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		case 2:
			GameUtils.drawOutlinedText(_g, "\u8d2d\u4e70", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 12, Graphics.TOP | Graphics.HCENTER);
			GameUtils.drawOutlinedText(_g, "\u51fa\u552e", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 32, Graphics.TOP | Graphics.HCENTER);
			GameUtils.drawOutlinedText(_g, "\u79bb\u5f00", 0x99, -1, GameData.smallFont, GameData.halfScreenWidth + 5, (GameData.screenHeight - 80) / 2 - 2 + 52, Graphics.TOP | Graphics.HCENTER);
			break;
		}
	}
	
	public final synchronized void drawDialog(Graphics _g) {
		// The caller's clip is saved and restored at the end, because the frame, text and icon
		// drawing all change it.
		int clipX = _g.getClipX();
		int clipY = _g.getClipY();
		int clipWidth = _g.getClipWidth();
		int clipHeight = _g.getClipHeight();
		// Fills one row of 16-pixel frame tiles: frame 0 at the left end, frame 2 at the right end
		// and frame 1 between. With screenWidth 176 that gives 11 tiles, with i = 10 as the right
		// end.
		for(int i = 0; i < GameData.screenWidth / 16; i++) {
			if(i == 0) {
				FrameRenderer.drawFrame(_g, GameData.spriteSheet, 0, 16, 60, i * 16, y);
			} else if(i == GameData.screenWidth / 16 - 1) {
				FrameRenderer.drawFrame(_g, GameData.spriteSheet, 2, 16, 60, i * 16, y);
			} else {
				FrameRenderer.drawFrame(_g, GameData.spriteSheet, 1, 16, 60, i * 16, y);
			}
		}
		// draw returns whether the whole line is visible. advance reads that through lineDone.
		lineDone = textRenderer.draw(_g, -1);
		if(icon != null) {
			drawIcon(_g, icon, type, iconWidth, iconHeight, iconX, iconY);
		}
		_g.setClip(clipX, clipY, clipWidth, clipHeight);
		drawn = true;
	}
	
	/**
	 * Returns true only once the last line has been passed. Before drawDialog has run once, drawn is
	 * false and input is ignored, so a key press cannot skip a line that was never drawn.
	 */
	public final synchronized boolean advance() {
		if(drawn) {
			// lineDone is set by textRenderer.draw; when it is false the text is still appearing,
			// so the first press finishes it and a second press moves on.
			if(lineDone) {
				lineDone = false;
				lineIndex++;
				// Past the last line, nothing more is parsed and lineIndex stays at lineCount.
				if(lineIndex >= lineCount) {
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
		// lineIndex must be below lineCount; callers check this before calling. Each line needs a
		// '#', and command lines also need '(' and ')', or parsing throws.
		String line = (String)vDialog.elementAt(lineIndex);
		// The prefix must be an integer. Text such as "2#Hello" gives type 2.
		type = Integer.parseInt(line.substring(0, line.indexOf('#')));
		if(type > 0) {
			return true;
		}
		// Types below -1 return false without running anything.
		if(type != 0) {
			if(type == -1) {
				// The first pass re-reads the line already parsed above. Each pass runs one
				// command, whatever the line's type, until a text line or the end of the script.
				while(true) {
					String command = (String)vDialog.elementAt(lineIndex);
					type = Integer.parseInt(command.substring(0, command.indexOf('#')));
					// The command number sits between '#' and '('. For example, "-1#7(3,2)" is
					// command 7.
					switch(Integer.parseInt(command.substring(command.indexOf('#') + 1, command.indexOf('('))))
					{
					case 0:
						// In a command run, command 0 only stores the two texts. It builds no
						// vMenu rows and does not open the choice.
						menuText1 = command.substring(command.indexOf('(') + 1, command.indexOf(','));
						menuText2 = command.substring(command.indexOf(',') + 1, command.indexOf(')'));
						break;
					case 1:
						shakeAmplitude = Integer.parseInt(command.substring(command.indexOf('(') + 1, command.indexOf(',')));
						shakeFrames = Integer.parseInt(command.substring(command.indexOf(',') + 1, command.indexOf(')')));
						shaking = true;
						break;
					case 2:
						// The text before the comma is looked up in missionFile.entries. A key
						// with no entry gives null, and setting task.type then throws.
						EventData task = (EventData)GameScreen.missionFile.entries.get(command.substring(command.indexOf('(') + 1, command.indexOf(',')));
						task.type = Integer.parseInt(command.substring(command.indexOf(',') + 1, command.indexOf(')')));
						lineDone = true;
						if(task.type == 5) {
							GameScene.tileResetPending = true;
						}
						break;
					case 3:
						// Arguments are the enemy count, that many ids, then the setting. For
						// example, "3(2,4,7,1)" gives two enemies, 4 and 7, and setting 1. If the
						// count differs from the number of ids, a substring either contains a
						// comma or runs off the end, and parsing throws.
						int from = command.indexOf('(');
						int to = command.indexOf(',', from + 1);
						GameState.battleEnemyCount = Integer.parseInt(command.substring(from + 1, to));
						GameState.battleEnemies = null;
						GameState.battleEnemies = new int[GameState.battleEnemyCount];
						from = to;
						for(int i = 0; i < GameState.battleEnemyCount; i++) {
							to = command.indexOf(',', from + 1);
							GameState.battleEnemies[i] = Integer.parseInt(command.substring(from + 1, to));
							from = to;
						}
						to = command.indexOf(')');
						GameState.battleSetting = Integer.parseInt(command.substring(from + 1, to));
						GameState.randomBattle = false;
						// releaseMenuImages always returns true, so this branch always runs. It
						// always enters state 1, whatever the scene.
						if(releaseMenuImages()) {
							GameScreen.setState(1);
							lineDone = true;
							battleStarted = true;
						}
						break;
					case 7:
						GameState.currentScene = Integer.parseInt(command.substring(command.indexOf('(') + 1, command.indexOf(',')));
						// The script's spawn number is 1-based and is stored 0-based. For example,
						// "7(3,2)" sets scene 3 and spawnIndex 1.
						GameState.spawnIndex = Integer.parseInt(command.substring(command.indexOf(',') + 1, command.indexOf(')'))) - 1;
						GameScreen.setState(0);
						break;
					}
					// Every command line, including the first one, moves lineIndex on, so the loop never
					// handles the same line twice.
					lineIndex++;
					// When the script ends during a command run, no text is shown, stopped is set,
					// and the caller gets false.
					if(lineIndex >= lineCount) {
						releaseMenuImages();
						stopped = true;
						return false;
					}
					line = (String)vDialog.elementAt(lineIndex);
					type = Integer.parseInt(line.substring(0, line.indexOf('#')));
					if(type > 0) {
						return true;
					}
				}
			} else {
				return false;
			}
		}
		// Type 0 runs one command and returns false. The caller then waits for the state flags
		// (choiceOpen, queueNoticeOpen, optionMenuOpen, shaking) to be handled elsewhere before
		// advancing.
		switch(Integer.parseInt(line.substring(line.indexOf('#') + 1, line.indexOf('(')))) {
		case 0:
			selIdx = 0;
			menuText1 = line.substring(line.indexOf('(') + 1, line.indexOf(','));
			menuText2 = line.substring(line.indexOf(',') + 1, line.indexOf(')'));
			vMenu1 = null;
			// Fresh row vectors are built for each choice. The wrap width is the text's own width,
			// so each option normally fits on one row.
			vMenu1 = new Vector();
			vMenu1.removeAllElements();
			vMenu2 = null;
			vMenu2 = new Vector();
			vMenu2.removeAllElements();
			menuLen1 = menuText1.length() * GameUtils.cjkCharWidth * 2;
			menuLen2 = menuText2.length() * GameUtils.cjkCharWidth * 2;
			GameUtils.wrapText(vMenu1, menuText1, menuLen1, 0);
			GameUtils.wrapText(vMenu2, menuText2, menuLen2, 0);
			// Only the first option's scroll restarts. menuOffset2 keeps the value from the
			// previous choice.
			menuOffset1 = -20;
			if(loadMenuImages()) {
				choiceOpen = true;
			}
			break;
		case 1:
			shakeAmplitude = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
			shakeFrames = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
			shaking = true;
			break;
		case 2:
			EventData task = (EventData)GameScreen.missionFile.entries.get(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
			task.type = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
			lineDone = true;
			// The nested advance moves straight on to the next line only if drawn is already true.
			// If this command is the script's first line, start has just cleared drawn, so the
			// script waits for input.
			advance();
			if(task.type == 5) {
				GameScene.tileResetPending = true;
			}
			break;
		case 3:
			int from = line.indexOf('(');
			int to = line.indexOf(',', from + 1);
			GameState.battleEnemyCount = Integer.parseInt(line.substring(from + 1, to));
			GameState.battleEnemies = null;
			GameState.battleEnemies = new int[GameState.battleEnemyCount];
			from = to;
			for(int i = 0; i < GameState.battleEnemyCount; i++) {
				to = line.indexOf(',', from + 1);
				GameState.battleEnemies[i] = Integer.parseInt(line.substring(from + 1, to));
				from = to;
			}
			to = line.indexOf(')');
			GameState.battleSetting = Integer.parseInt(line.substring(from + 1, to));
			GameState.randomBattle = false;
			if(releaseMenuImages()) {
				// Only this branch checks currentScene; in scene 1 the battle opens state 22 rather
				// than 1.
				GameScreen.setState(GameState.currentScene == 1 ? 22 : 1);
				lineDone = true;
				battleStarted = true;
				advance();
			}
			break;
		case 4:
			noticeOffset = 0;
			memberId = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
			queueId = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')')));
			// partySize is incremented on every join command, including a repeat for the same
			// member.
			GameData.partySize++;
			// memberId is 1-based. partyMembers uses memberId-1 but levels uses memberId, so
			// levels needs one more entry than partyMembers.
			GameData.partyMembers[memberId - 1] = memberId;
			// For example, "0#4(2,5)" sets partyMembers[1] = 2 and levels[2] = 5.
			GameData.levels[memberId] = queueId;
			queueNoticeOpen = true;
			break;
		case 5:
			// noticeOffset is an offset into queueNotices. 0 selects the "join" texts at 0..2 and
			// 3 the "leave" texts at 3..5, both indexed by memberId-1.
			noticeOffset = 3;
			// Command 5 takes only a member id inside the parentheses.
			memberId = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
			GameData.partySize--;
			GameData.partyMembers[memberId - 1] = 0;
			queueNoticeOpen = true;
			break;
		case 6:
			selIdx = 0;
			optionScroll = 0;
			// The menu type is written to the static field, so it carries over to any later panel.
			optionMenuType = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(')')));
			if(loadMenuImages()) {
				optionMenuOpen = true;
			}
			break;
		case 7:
			// Same as command 7 in a command run: it changes scene and spawn point, then sets
			// state 0.
			GameState.currentScene = Integer.parseInt(line.substring(line.indexOf('(') + 1, line.indexOf(',')));
			GameState.spawnIndex = Integer.parseInt(line.substring(line.indexOf(',') + 1, line.indexOf(')'))) - 1;
			GameScreen.setState(0);
			break;
		}
		return false;
	}
	
	private synchronized void showLine() {
		// The toggle swaps each text line between top and bottom, or left and right, in layouts 1
		// and 2. A battle return forces firstSide true, so the line after a battle always starts on
		// the same side.
		firstSide = !firstSide;
		if(battleStarted) {
			battleStarted = false;
			firstSide = true;
		}
		layoutBox();
		String line = (String)vDialog.elementAt(lineIndex);
		// The type is parsed again so that drawIcon shows the frame for this line. Everything
		// after '#' is the text, so "2#Hello" shows "Hello" with icon frame 2.
		type = Integer.parseInt(line.substring(0, line.indexOf('#')));
		String text = line.substring(line.indexOf('#') + 1, line.length());
		textRenderer.setText(text, clientX, clientY, clientWidth, clientHeight, textSpeed, lineGap);
	}
	
	private final synchronized void layoutBox() {
		switch(layout) {
		case 0:
			iconX = 2;
			// For example, with screenHeight 208 and boxHeight 60, the box sits at y 148, the icon
			// at 150 and the text at 154.
			iconY = GameData.screenHeight - boxHeight + 2;
			// clientX is computed from x before x is set to 0, so the first line uses the x passed
			// to start().
			clientX = x + iconWidth + 4;
			clientY = GameData.screenHeight - boxHeight + 6;
			x = 0;
			y = GameData.screenHeight - boxHeight;
			break;
		case 1:
			// Layout 1 moves the whole box between the top and bottom of the screen, keeping the
			// icon on the left.
			y = firstSide ? 0 : GameData.screenHeight - boxHeight;
			iconX = 2;
			iconY = y + 2;
			clientX = x + iconWidth + 10;
			clientY = y + 7;
			break;
		case 2:
			if(firstSide) {
				iconX = 2;
				clientX = x + iconWidth + 4;
			} else {
				// On the second side the icon moves to the right edge of the box and the text
				// starts at the left.
				iconX = x + boxWidth - iconWidth - 2;
				clientX = 2;
			}
			iconY = GameData.screenHeight - boxHeight + 2;
			clientY = GameData.screenHeight - boxHeight + 6;
			y = GameData.screenHeight - boxHeight;
			break;
		}
		// The same client size applies in every layout. Only positions change.
		clientWidth = boxWidth - iconWidth - 4;
		clientHeight = boxHeight - 4;
	}
	
	/**
	 * The clip shows one frame, and the strip is shifted left by _frame widths. For example, frame
	 * 2 with width 40 draws the image at _x - 80.
	 */
	private static synchronized void drawIcon(Graphics _g, Image _img, int _frame, int _width, int _height, int _x, int _y) {
		_g.setClip(_x, _y, _width, _height);
		_g.drawImage(_img, _x - _frame * _width, _y, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Images are loaded only while their fields are null. The method always returns true.
	 */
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
	 * Clears both menu images and requests a garbage collection, so loadMenuImages reloads them on
	 * the next menu. Always returns true.
	 */
	public final boolean releaseMenuImages() {
		iconCursor = null;
		iconArrow = null;
		System.gc();
		return true;
	}
	
	/**
	 * Stream format: one key byte, then UTF strings up to a line starting with "DialogE", which is
	 * not stored. The key is stored as its decimal string, so byte 3 is found with start("3",
	 * ...), and a repeated key replaces the earlier script.
	 */
	public static synchronized void load(DataInputStream _dis) {
		try {
			String line;
			byte key = _dis.readByte();
			Vector lines = new Vector();
			while(!(line = _dis.readUTF()).startsWith("DialogE")) {
				lines.addElement(line);
			}
			lines.trimToSize();
			// The put comes after the loop, so a stream that fails or ends before the marker
			// stores nothing for that key.
			pool.put(Integer.toString(key), lines);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}
}
