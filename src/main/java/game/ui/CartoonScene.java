/*
 * Plays a scripted cutscene over a tile map. load() is called repeatedly and builds one resource
 * per call (arrow image, five Effect slots, the off-screen map buffer, the script and map, then
 * music). Each frame, update() checks ready; when it is set, processEvents parses the next script
 * line "id#args", plus any lines chained with "&", into flags and counters. update, shake,
 * moveCamera, stepToTarget, moveEffect and scrollText then act on those flags, and each sets ready
 * again when its action ends. render() draws the buffered map, sprites, speaker arrow and banners
 * from that same state, and loadMap rebuilds the view from saved positions after a battle.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.Display;
import control.GameState;
import game.data.EventData;
import game.data.NpcEntry;
import game.data.SceneLoader2;
import game.data.TileMap2;
import game.data2.FrameRenderer;
import game.data2.GameData;
import game.data2.GameUtils;
import game.data2.SoundPlayer;
import app.screen.Screen;

/**
 * The ready flag gates the script: processEvents runs only on an update where ready is true, and
 * each started action clears its own flag and sets ready again once it has finished, so chained
 * actions in one group run at the same time.
 */
public final class CartoonScene extends Screen
{

	/**
	 * Supplies propertyFile.names and propertyFile.keys, which give the labels shown in the loss
	 * and gain banners.
	 */
	private GameScreen owner;
	private TileMap2 map;
	private SceneLoader2 cartoonData;
	/**
	 * Shared with GameScreen.heroes; a party-join event calls setLevel on it.
	 */
	private Hero heroes;
	private Vector textLines;//文字
	private String text;
	/**
	 * Index of the first narration line on the current page; scrollText advances it two lines per
	 * page.
	 */
	private int textStart;
	private int textY;
	private int textLineHeight;
	private Image arrowImage;
	private boolean textShown;
	private boolean walking;
	/**
	 * Frame counter reset to 0 by every processed event and by each text page. Loss, gain and
	 * party banners close when it reaches 15, text pages turn once it passes 20, and the arrow bob
	 * and the focus animation read it.
	 */
	private int textTick;
	private Graphics mapGraphics;
	private Image mapBuffer;
	private int frameIndex;
	/**
	 * True when the next script event may run; public, so other code can also release the script.
	 */
	public  boolean ready;
	/**
	 * Six labels. The gain banner uses gainKind - 100 as the learned entry and gainKind - 97 as
	 * the learner, so kind 100 shows names[3] with names[0].
	 */
	private String names[] = {
			"琵琶势", "三环套月", "如封似闭", "韩玲", "初七", "萧无痕"
	};
	/**
	 * Indexed by partySlot - 1 + partyTextOffset: the first three entries are shown for joins
	 * (offset 0) and the last three for leaves (offset 3).
	 */
	private String partyTexts[] = {
			"韩玲入队", "初七入队", "萧无痕入队", "韩玲出队", "初七出队", "萧无痕出队"
	};

	/**
	 * Pixel shift that centres a map narrower or shorter than the screen; it stays 0 for larger
	 * maps.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Scratch reference reused by the sprite loops in render and drawSprites; it does not persist
	 * between them in any meaningful way.
	 */
	private NpcEntry currentSprite;
	private String activeName;
	/**
	 * Camera scroll set by event 7: direction word, step count, and the frame count used by
	 * moveCamera.
	 */
	private String moveDirection;
	private int moveSteps;
	private int moveCounter;
	private boolean moving;
	/**
	 * Set by placeActor and cleared on the next update; if no narration is showing, ready is
	 * released then.
	 */
	private boolean positionSet;
	/**
	 * Set by event 8: stepToTarget scrolls map.viewX and map.viewY toward targetCol and targetRow.
	 */
	private boolean pathing;
	private int targetCol;
	private int targetRow;
	/**
	 * Set by event 5: render calls shake each frame until shakeCount runs out.
	 */
	private int shakeCount;
	private int shakeAmplitude;
	private boolean shaking;
	/**
	 * Set by event 13: the sprite named focusName is drawn from sheet row focusFrame - 1, cycling
	 * columns with textTick, until event 14 clears the name.
	 */
	private boolean focusSet;
	private String focusName;
	private int focusFrame;
	private boolean focusCleared;
	/**
	 * Five reusable walk slots. update resets every slot before each event group, and event 17
	 * fills them from index 0 up to effectCount.
	 */
	private Effect effects[];
	/**
	 * Number of finished walk effects, recounted every frame while walking.
	 */
	int effectsDone;
	private int effectCount;
	public boolean showPartyChange;
	public int partyTextOffset;
	public int partySlot;
	public int joinLevel;
	/**
	 * Loop control for processEvents: true when the line after "&" has been read and must be
	 * handled in the same frame.
	 */
	private boolean hasNextEvent;
	/**
	 * When true, render draws the bobbing arrow over the sprite whose name equals activeName.
	 */
	private boolean showTarget;
	/**
	 * Event 9 pause: while waiting, update only counts waitFrames down and processes nothing else.
	 */
	private int waitFrames;
	private boolean waiting;
	/**
	 * A null lossName or gainName means the change has not been applied yet; update applies it
	 * once and fills in the label.
	 */
	private boolean showLoss;
	private boolean showGain;
	private int lossKind;
	private int lossAmount;
	private String lossName;
	private int gainKind;
	private int gainAmount;
	private String gainName;
	/**
	 * flashStarted and flashEnded are one-frame requests; update turns them into the flashing
	 * state, which render paints as a black screen.
	 */
	private boolean flashStarted;
	private boolean flashEnded;
	private boolean flashing;
	/**
	 * View and position captured by the battle event 12, and restored by loadMap when the scene is
	 * rebuilt.
	 */
	private int savedCol;
	private int savedRow;
	private int savedMapX;
	private int savedMapY;
	private int savedOffX;
	private int savedOffY;
	/**
	 * Set by setActor and cleared on the next update, which releases ready.
	 */
	private boolean stepRefresh;
	/**
	 * Last gain banner string built by drawGainBanner.
	 */
	String floatText;
	/**
	 * Walk cycle columns per row. advanceFrame reads row 0, so columns go 0, 1, 0, 2 as the
	 * sprite's tag counts up.
	 */
	private int[][] walkFrames = {
		{
			0, 1, 0, 2
		}, {
			3, 4, 3, 5
		}, {
			6, 7, 6, 8
		}, {
			9, 10, 9, 11
		}
	};
	/**
	 * Return values of the last map.scroll on each axis in stepToTarget; a false value ends
	 * pathing even if the target is not reached.
	 */
	private boolean movedY;
	private boolean movedX;

	//****************从Screen继承的方法****************
	

	public CartoonScene(GameScreen screen, Display display)
	{
		super();
		map = null;//地图数据对象
		cartoonData = null;//剧情脚本对象
		heroes = null;//队员属性
		textLines = null;//文字
		text = null;
		textStart = 0;
		textY = 0;
		textLineHeight = 0;
		arrowImage = null;
		textShown = false;
		walking = false;
		textTick = 0;
		mapGraphics = null;
		mapBuffer = null;
		frameIndex = -1;
		ready = true;
		offsetX = 0;
		offsetY = 0;
		currentSprite = null;
		activeName = null;
		moveDirection = null;
		moveSteps = 0;
		moveCounter = 0;
		moving = false;
		positionSet = false;
		pathing = false;
		targetCol = 0;
		targetRow = 0;
		shakeCount = 0;
		shakeAmplitude = 0;
		shaking = false;
		focusSet = false;
		focusName = null;
		focusFrame = 0;
		focusCleared = false;
		effects = null;
		effectsDone = 0;
		effectCount = 0;
		showPartyChange = false;
		partyTextOffset = 0;
		partySlot = 0;
		joinLevel = 0;
		hasNextEvent = false;
		showTarget = false;
		waitFrames = 0;
		waiting = false;
		showLoss = false;
		showGain = false;
		lossKind = 0;
		lossAmount = 0;
		lossName = null;
		gainKind = 0;
		gainAmount = 0;
		gainName = null;
		flashStarted = false;
		flashEnded = false;
		flashing = false;
		savedCol = 0;
		savedRow = 0;
		savedMapX = 0;
		savedMapY = 0;
		savedOffX = 0;
		savedOffY = 0;
		stepRefresh = false;
		floatText = null;
		movedY = false;
		movedX = false;
		// game is inherited from Screen and is set here to the display passed in.
		owner = screen;
		game = display;
		heroes = GameScreen.heroes;
	}

	/**
	 * 复写：载入场景数据，地图元素<br>
	 * */
	public final boolean load()
	{
		// step is inherited from Screen. Each call runs one case and increments it, so steps 3 to
		// 6 run on consecutive calls; other values only increment. Step 6 returns true without
		// incrementing, which ends loading.
		switch(step)
		{
			case 3:
				arrowImage = GameUtils.loadImage("/cartoon/arrowhead.png");//箭头
				effects = new Effect[5];//效果数组
				for(int i = 0; i < effects.length; i++)//效果
					effects[i] = new Effect();
				break;

			case 4:
				// The buffer is the screen plus one 16 px tile border on every side, rounded down
				// to whole tiles. Example: a 176x208 screen gives 208 wide, and 208 + 32 + (16 -
				// 0) = 256 high.
				mapBuffer = Image.createImage(GameData.screenWidth + 16 * 2, GameData.screenHeight + 16 * 2 + (16 - GameData.screenHeight % 16));
				mapGraphics = mapBuffer.getGraphics();
				// Filling it with black first means any area that drawLayers does not cover shows
				// as black.
				mapGraphics.setColor(0);
				mapGraphics.setClip(0, 0, GameData.screenWidth + 16 * 2, GameData.screenHeight + 16 * 2 + (16 - GameData.screenHeight % 16));
				mapGraphics.fillRect(0, 0, GameData.screenWidth + 16 * 2, GameData.screenHeight + 16 * 2 + (16 - GameData.screenHeight % 16));//地图缓存
				break;

			case 5:
				// This must come after step 4, because it draws into mapGraphics.
				initCartoon(mapGraphics);//初始化：设置地图对象载入脚本，绘制地图缓存
				break;

			case 6:
				// Music is restarted only when sound is on; otherwise none is started.
				if(GameState.soundEnabled)
				{
					// Any previous player is stopped, closed and dropped first, so GameState.music
					// refers to a single player.
					if(GameState.music != null)
					{
						GameState.music.stop();
						GameState.music.close();
						GameState.music = null;
					}
					GameState.music = new SoundPlayer("/0.mid", 0, -1);
					GameState.music.play();
				}
				return true;

			default:
				break;
		}
		step++;
		return false;
	}

	/**
	 * 复写：载入地图数据，更新地图元素<br>
	 * */
	public final boolean loadMap()
	{
		// Used to resume the scene, for example after the battle that event 12 starts. cartoonData
		// and frameIndex are kept, so the script continues where it left off, but images, map and
		// buffer are recreated because disposeAll cleared them.
		if(arrowImage == null)//箭头
			arrowImage = GameUtils.loadImage("/cartoon/arrowhead.png");
		if(GameData.spriteSheet == null)//素材图
			GameData.spriteSheet = GameUtils.loadImage("/game/kuang1.png");
		// The view grid is the screen in tiles plus 2. Example: 176x208 gives 13x15 tiles.
		map = new TileMap2(GameData.screenWidth / 16 + 2, GameData.screenHeight / 16 + 2);//视图数据
		try
		{
			map.load((new StringBuffer()).append("/script/map").append(GameState.currentScene).append(".bin").toString());//加载地图数据
			String imageNames[] = cartoonData.npcNames;//角色形象文件名
			// The NPC key "i" takes its image from npcNames[i - 1].
			for(int i = 1; i < cartoonData.npcs.size(); i++)
			{
				NpcEntry sprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(i));
				sprite.image = GameUtils.loadImage((new StringBuffer()).append("/game/").append(imageNames[i - 1]).toString());//角色形象
			}

		} catch(Exception exception)
		{
			exception.printStackTrace();
		}
		// centerOn sets up the map, and then the exact saved scroll and view values override its
		// result, so the camera returns to where the battle began.
		map.centerOn(savedCol, savedRow);
		mapBuffer = null;
		mapGraphics = null;
		mapBuffer = Image.createImage(GameData.screenWidth + 16 * 2, GameData.screenHeight + 16 * 2 + (16 - GameData.screenHeight % 16));
		mapGraphics = mapBuffer.getGraphics();
		mapGraphics.setColor(0);
		mapGraphics.setClip(0, 0, GameData.screenWidth + 16 * 2, GameData.screenHeight + 16 * 2 + (16 - GameData.screenHeight % 16));
		mapGraphics.fillRect(0, 0, GameData.screenWidth + 16 * 2, GameData.screenHeight + 16 * 2 + (16 - GameData.screenHeight % 16));//地图缓存
		// Example: a trigger layer 12 tiles wide gives (12 - 2) * 16 = 160 px; on a 176 px screen
		// that is 160 <= 176, so offsetX = (176 - 160) >> 1 = 8.
		if((map.triggerLayer[0].length - 2) * 16 <= GameData.screenWidth)
			offsetX = (GameData.screenWidth - (map.triggerLayer[0].length - 2) * 16) >> 1;//x偏移量
		if((map.triggerLayer.length - 2) * 16 <= GameData.screenHeight)
			offsetY = (GameData.screenHeight - (map.triggerLayer.length - 2) * 16) >> 1;//y偏移量
		map.scrollX = savedMapX;
		map.scrollY = savedMapY;
		map.viewX = savedOffX;
		map.viewY = savedOffY;
		map.drawLayers(mapGraphics);
		if(GameState.soundEnabled)
		{
			if(GameState.music != null)
			{
				GameState.music.stop();
				GameState.music.close();
				GameState.music = null;
			}
			GameState.music = new SoundPlayer("/0.mid", 0, -1);
			GameState.music.play();
		}
		return true;
	}

	/**
	 * Draw the current scene to the screen
	 * @param  g target graphics
	 */
	public final void render(Graphics g)
	{
		// Clears to black first, so borders around small maps and any shake gap stay black.
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		// shake translates g before the other translations, so the whole scene, including
		// overlays, moves with it.
		if(shaking)
			shake(g);
		g.translate(offsetX, offsetY);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.translate(-map.scrollX, -map.scrollY);//修正坐标系统
		// Draws mapBuffer four times, offset by viewCols and viewRows tiles relative to tileX and
		// tileY. The -16 removes the one-tile border.
		g.drawImage(mapBuffer, -16 - map.tileX * 16, -16 - map.tileY * 16, 0);
		g.drawImage(mapBuffer, -16 + (map.viewCols - map.tileX) * 16, -16 - map.tileY * 16, 0);
		g.drawImage(mapBuffer, -16 - map.tileX * 16, -16 + (map.viewRows - map.tileY) * 16, 0);
		g.drawImage(mapBuffer, -16 + (map.viewCols - map.tileX) * 16, -16 + (map.viewRows - map.tileY) * 16, 0);
		g.translate(map.scrollX, map.scrollY);
		// Sprites are drawn before drawGroundLayer, so that layer's tiles cover any sprite they
		// overlap.
		drawSprites(g);//角色形象
		map.drawGroundLayer(g);//地面图层
		// Shifts into map pixel coordinates (scroll plus view origin in tiles), so NPC originX and
		// originY can be used directly.
		g.translate(-map.scrollX - map.viewX * 16, -map.scrollY - map.viewY * 16);
		int spriteX = 0;
		int spriteY = 0;
		// The arrow sits 12 px above the sprite and alternates between 13 px and 11 px above it
		// each frame, depending on whether textTick is even or odd.
		for(int i = 1; i <= cartoonData.npcs.size(); i++)//NPC头顶箭头
		{
			currentSprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(i));//NPC
			spriteX = currentSprite.originX;//NPC当前x坐标
			spriteY = currentSprite.originY - 16;//NPC当前y坐标
			if(showTarget && activeName.equals(currentSprite.name))//按照名字取得说话角色的形象
				GameUtils.drawImageClipped(g, arrowImage, spriteX + 8, spriteY - 12 - (textTick % 2 <= 0 ? 1 : -1), 14, 14);//显示箭头，并且有抖动效果
		}

		// Undoes both translations in reverse order, so the overlays below are drawn in plain
		// screen coordinates.
		g.translate(map.scrollX + map.viewX * 16, map.scrollY + map.viewY * 16);
		g.translate(-offsetX, -offsetY);
		// Narration hides the loss banner, and the loss banner hides the gain banner. The party
		// banner is drawn regardless of these.
		if(textShown)
			drawTextLines(g);//旁白
		else
		if(showLoss)
			drawLossBanner(g);//失去提示
		else
		if(showGain)
			drawGainBanner(g);//获得提示
		if(showPartyChange)
			drawPartyBanner(g);//入队/出队提示
		// Drawn last, so a flash blacks out everything, including banners.
		if(flashing)
		{
			g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		}
	}

	/**
	 * 停止并释放背景音乐
	 */
	public final void onPause()
	{
		// pendingFlag is set to 1 only when music was actually playing at the pause.
		if(GameState.music != null)
		{
			GameState.pendingFlag = 1;
			GameState.music.stop();
			GameState.music.close();
			GameState.music = null;
		}
	}

	/**
	 * 释放对象
	 */
	public final void disposeAll()//释放音乐、角色图像、地图缓存及地图卷
	{
		// Frees only images and view data and keeps cartoonData, so loadMap can restore the scene
		// later.
		if(GameState.music != null)
		{
			GameState.music.stop();
			GameState.music.close();
			GameState.music = null;
		}
		NpcEntry sprite = null;
		for(int i = 1; i < cartoonData.npcs.size(); i++)
		{
			sprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(i));
			sprite.image = null;
		}

		mapBuffer = null;
		mapGraphics = null;
		arrowImage = null;
		map.clear();//释放视图数据
		map = null;
		System.gc();
	}

	/**
	 * 释放变量及图片数据
	 */
	public final void unload()
	{
		// Full teardown: every NPC entry is cleared and the NPC table is dropped, so this scene
		// cannot be resumed with loadMap afterwards.
		if(GameState.music != null)
		{
			GameState.music.stop();
			GameState.music.close();
			GameState.music = null;
		}
		arrowImage = null;//箭头图像
		if(map != null)
		{
			map.clear();//地图卷
			map = null;
		}
		mapBuffer = null;
		mapGraphics = null;
		if(textLines != null)
		{
			textLines.removeAllElements();//旁白文字
			textLines = null;
		}
		NpcEntry sprite = null;
		for(int i = 1; i < cartoonData.npcs.size(); i++)//释放
		{
			sprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(i));
			sprite.clear();
		}

		cartoonData.npcs = null;
		System.gc();
	}

	/**
	 * 复写：逐帧更新剧情事件<br>
	 * */
	public final void update()
	{
		// Example: waitFrames 3 counts down 2, 1, 0, -1, and the script resumes on the fourth
		// update. textTick still advances during the wait.
		if(waiting)
		{
			waitFrames--;
			if(waitFrames < 0)
			{
				ready = true;
				waiting = false;
				waitFrames = 0;
			}
		} else
		{
			if(ready)
			{
				// Every slot is reset before each group, so event 17 always fills from slot 0 and
				// effectCount counts only this group's walks.
				effectCount = 0;
				for(int i = 0; i < effects.length; i++)
				{
					effects[i].direction = null;
					effects[i].target = null;
					effects[i].steps = 0;
					effects[i].frame = 0;
					effects[i].done = false;
				}

				// Increment before processEvents. When the next line is not "&", processEvents
				// steps back one, so this increment lands on the next unread line.
				frameIndex++;
				processEvents();
				ready = false;
			}
			// A narration page stays for 21 frames before scrollText turns it or ends the
			// narration.
			if(textShown && textTick > 20)
				scrollText();
			if(walking)
			{
				for(int j = 0; j < effectCount; j++)
				{
					if(!effects[j].done)
						moveEffect(effects[j]);
				}

				effectsDone = 0;
				// The count reaches effectCount only after every slot has been checked, so the
				// release happens once, when every walk has finished. If narration is still
				// showing, scrollText releases ready instead.
				for(int k = 0; k < effectCount; k++)
				{
					if(effects[k].done)
						effectsDone++;
					if(effectsDone == effectCount)
					{
						effectsDone = 0;
						if(textShown)
						{
							walking = false;
							continue;
						}
						walking = false;
						ready = true;
					}
				}

			}
			// Camera scrolling and pathing do not run in the same frame; pathing waits until the
			// scroll ends.
			if(moving)
				moveCamera(moveDirection, moveSteps);
			else
			if(pathing)
				stepToTarget();
			if(positionSet)
			{
				positionSet = false;
				if(!textShown)
					ready = true;
			}
			// Because of the else, when both focusSet and focusCleared are set, the clear is
			// handled on the following frame.
			if(focusSet)
			{
				focusSet = false;
				ready = true;
			} else
			if(focusCleared)
			{
				focusName = null;
				focusCleared = false;
				ready = true;
			}
			if(flashStarted)
			{
				flashing = true;
				flashStarted = false;
				ready = true;
			}
			if(flashEnded)
			{
				flashing = false;
				flashEnded = false;
				ready = true;
			}
			if(stepRefresh)
			{
				stepRefresh = false;
				ready = true;
			}
			// processEvents resets textTick to 0, so this banner shows for 15 frames.
			if(showPartyChange && textTick == 15)
			{
				showPartyChange = false;
				ready = true;
			}
			// tileMap rows are {id, count} pairs; this code treats row 0 column 1 as money.
			if(showLoss)
			{
				// The loss is applied once, on the first tick after the event; the banner closes at
				// tick 15.
				if(lossName == null)
				{

					if(lossKind == 1)//失去金钱
					{
						GameData.tileMap[0][1] -= lossAmount;
						lossName = "金钱";

					} else
					if(lossKind >= 40)//失去物品
					{
						removeItem(lossKind, lossAmount);
						// Item ids start at 40, so id 40 maps to propertyFile.names[0].
						lossName = owner.propertyFile.names[lossKind - 40];
					}
				}
				if(textTick == 15)
				{
					lossKind = 0;
					lossName = null;
					lossAmount = 0;
					showLoss = false;
					ready = true;
				}
			}
				
			else
			if(showGain)
			{
				//增加成员，技能，或道具
				if(gainName == null)
				{
					// Each gain is applied once, when gainName is still null; later frames only
					// wait for textTick to reach 15.
					if(gainKind >= 100)//学习技能
					{				
						// Kinds of 100 and above index names from 0; kind 101 sets allySkillCounts[1] to
						// 6 and shows names[1].
						GameData.allySkillCounts[gainKind - 100] = 6;
						gainName = names[gainKind - 100];
					} else	
					if(gainKind == 0)//获得经验值
					{
						GameData.experience[0] += gainAmount;
						gainName = "经验";
					} else	
					if(gainKind == 1)//获得金钱
					{
						GameData.tileMap[0][1] += gainAmount;
						gainName = "金钱";
					} else
					if((gainKind > 7) && (gainKind < 40))//增加属性
					{
						if(gainKind < 16)
							GameData.gloves = appendStat(gainKind, gainAmount, GameData.gloves);
						else
						if(gainKind < (16 + 8))
							GameData.blades = appendStat(gainKind, gainAmount, GameData.blades);
						else
						if(gainKind < (16 + 8 * 2))
							GameData.spears = appendStat(gainKind, gainAmount, GameData.spears);
						else
							GameData.armors = appendStat(gainKind, gainAmount, GameData.armors);
						gainName = owner.propertyFile.keys[gainKind - 8];
						gainAmount = 1;
					} else
					if(gainKind >= 40)//获得道具
					{
						addItem(gainKind, gainAmount);
						gainName = owner.propertyFile.names[gainKind - 40];
					}
				}
				if(textTick == 15)
				{
					gainKind = 0;
					gainName = null;
					gainAmount = 0;
					showGain = false;
					ready = true;
				}
			}
		}
		// Wraps the counter long before int overflow.
		if(++textTick > 100000)
			textTick = 0;
	}

	/**
	 * 获得道具
	 * @param itemId
	 * @param amount
	 */
	private static void addItem(int itemId, int amount)
	{
		// Linear search on column 0. An existing id has its count increased; a new id grows the
		// table by one row. Example: 3 rows plus new id 45 gives 4 rows, ending {45, amount}.
		for(int row = 0; row < GameData.tileMap.length; row++)
		{
			if(itemId == GameData.tileMap[row][0])
			{
				GameData.tileMap[row][1] += amount;
				return;
			}
		}
		int grown[][] = new int[GameData.tileMap.length + 1][2];
		// arraycopy on an int[][] copies row references, so existing rows are shared with the new
		// table.
		System.arraycopy(GameData.tileMap, 0, grown, 0, GameData.tileMap.length);
		grown[grown.length - 1][0] = itemId;
		grown[grown.length - 1][1] = amount;
		GameData.tileMap = null;
		GameData.tileMap = grown;
	}

	/**
	 * 在数组末尾追加一条记录
	 * @param statId
	 * @param amount
	 * @return 新数组
	 */
	private static int[][] appendStat(int statId, int amount, int[][] stats)
	{
		// Always appends a row, even if statId already has one, so repeated gains of the same kind
		// give separate rows.
		int grown[][] = new int[stats.length + 1][2];
		System.arraycopy(stats, 0, grown, 0, stats.length);
		grown[grown.length - 1][0] = statId;
		grown[grown.length - 1][1] = amount;
		return grown;
	}

	/**
	 * 失去道具
	 * @param itemId
	 * @param amount
	 */
	private static void removeItem(int itemId, int amount)
	{
		// An id that is not present leaves the table unchanged. A count that drops to 0 or below
		// removes that row. Example: rows [money, 41, 42] with 41 removed become [money, 42].
		for(int row = 0; row < GameData.tileMap.length; row++)
		{
			if(itemId == GameData.tileMap[row][0])
			{
				GameData.tileMap[row][1] -= amount;
				if(GameData.tileMap[row][1] <= 0)
				{
					int copy[][] = new int[GameData.tileMap.length][2];
					System.arraycopy(GameData.tileMap, 0, copy, 0, GameData.tileMap.length);
					GameData.tileMap = null;
					GameData.tileMap = new int[copy.length - 1][2];
					// Copies the rows before and after row, closing the gap.
					System.arraycopy(copy, 0, GameData.tileMap, 0, row);
					System.arraycopy(copy, row + 1, GameData.tileMap, row, copy.length - (row + 1));
				}
				return;
			}
		}

	}

	/**
	 * Process the event specified in the current script frame,
	 * together with any events chained to it by "&".
	 */
	private void processEvents()
	{
		// Lines have the form "id#args". Once frameIndex passes the last line, the scene ends:
		// cartoon 15 goes to state 11, and any other goes to state 0 with skipIntro set.
		if(frameIndex < cartoonData.scripts.size())
		{
			String s = null;
			int eventId = 0;
			eventId = Integer.parseInt((s = (String) cartoonData.scripts.elementAt(frameIndex)).substring(0, s.indexOf('#')));
			do
			{
				switch(eventId)
				{
					case 4:
						lossKind = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.indexOf(',')));
						lossAmount = Integer.parseInt(s.substring(s.indexOf(',') + 1, s.length()));
						showLoss = true;
						break;

					case 5:
						shakeAmplitude = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.indexOf(',')));
						shakeCount = Integer.parseInt(s.substring(s.indexOf(',') + 1, s.length()));
						shaking = true;
						break;

					case 6:
						// Format "6#name*text". The name "NULL" shows the text with no speaker
						// arrow.
						activeName = s.substring(s.indexOf('#') + 1, s.indexOf('*'));
						if(!activeName.equals("NULL"))
							showTarget = true;//显示目标箭头
						showText(s.substring(s.indexOf('*') + 1, s.length()));//显示旁白
						break;

					case 7:
						moveDirection = s.substring(s.indexOf('#') + 1, s.indexOf(','));//移动
						moveSteps = Integer.parseInt(s.substring(s.indexOf(',') + 1, s.length()));
						moving = true;
						break;

					case 8:
						// Example: "8#30,20" gives targetCol 24 and targetRow 13.
						targetCol = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.indexOf(','))) - 6;
						targetRow = Integer.parseInt(s.substring(s.indexOf(',') + 1, s.length())) - 7;
						pathing = true;
						break;

					case 9:
						// Format "9#n". update waits n + 1 frames before the next event.
						waitFrames = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.length()));
						waiting = true;
						break;

					case 10:
						flashStarted = true;
						break;

					case 11:
						flashEnded = true;
						break;

					case 12:
						// Format "12#n,c1,...,cn,last"; for example "12#2,5,7,9" gives
						// battleEnemies {5, 7} and battleSetting 9.
						int start = s.indexOf('#') + 1;
						int comma = s.indexOf(',', start);
						GameState.battleEnemyCount = Integer.parseInt(s.substring(start, comma));
						GameState.battleEnemies = null;
						GameState.battleEnemies = new int[GameState.battleEnemyCount];
						int pos = comma + 1;
						for(int k = 0; k < GameState.battleEnemyCount; k++)
						{
							comma = s.indexOf(',', pos);
							GameState.battleEnemies[k] = Integer.parseInt(s.substring(pos, comma));
							pos = comma + 1;
						}

						GameState.battleSetting = Integer.parseInt(s.substring(pos, s.length()));
						GameState.randomBattle = false;
						// Saves the camera for loadMap, then switches to state 7. Any events
						// chained after this one in the group are still parsed in this call.
						savedCol = cartoonData.initPosition[0];
						savedRow = cartoonData.initPosition[1];
						savedMapX = map.scrollX;
						savedMapY = map.scrollY;
						savedOffX = map.viewX;
						savedOffY = map.viewY;
						GameState.siegeMode = true;
						GameScreen.setState(7);
						break;

					case 13:
						focusName = s.substring(s.indexOf('#') + 1, s.indexOf(','));
						focusFrame = Integer.parseInt(s.substring(s.indexOf(',') + 1, s.length()));
						focusSet = true;
						break;

					case 14:
						focusCleared = true;
						break;

					case 15:
						gainKind = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.indexOf(',')));
						gainAmount = Integer.parseInt(s.substring(s.indexOf(',') + 1, s.length()));
						showGain = true;
						break;

					case 16:
						placeActor(s);
						break;

					case 17:
						// Format "17#name,direction,steps". Each chained event 17 takes the next
						// slot, so several actors can walk at once.
						effects[effectCount].target = s.substring(s.indexOf('#') + 1, s.indexOf(','));//哪一角色
						String rest = s.substring(s.indexOf(',') + 1, s.length());
						effects[effectCount].direction = rest.substring(0, rest.indexOf(','));//方向
						effects[effectCount].steps = Integer.parseInt(rest.substring(rest.indexOf(',') + 1, rest.length()));//步数
						effectCount++;
						walking = true;
						break;

					case 18:
						setActor(s);//设置角色位置
						break;

					case 19:
						partyTextOffset = 0;
						// Format "19#slot,level". The member list is indexed by slot - 1, while
						// levels is indexed by slot itself.
						partySlot = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.indexOf(',')));
						joinLevel = Integer.parseInt(s.substring(s.indexOf(',') + 1, s.length()));
						GameData.partySize++;
						GameData.partyMembers[partySlot - 1] = partySlot;
						GameData.levels[partySlot] = joinLevel;
						showPartyChange = true;
						// Joining raises allySkillCounts by (value - 15) / 3, capped at 5; value 24 adds
						// 3.
						GameData.allySkillCounts[partySlot - 1] += (joinLevel - 15) / 3;
						if(GameData.allySkillCounts[partySlot - 1] > 5)
							GameData.allySkillCounts[partySlot - 1] = 5;//上限为5
						heroes.setLevel(partySlot, joinLevel);
						break;

					case 20:
						// Style 3 moves the banner index from the join texts to the leave texts:
						// slot 1 gives partyTexts[3].
						partyTextOffset = 3;
						// Format "20#slot". That member's entry is set to 0 and the party size is
						// decreased.
						partySlot = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.length()));
						GameData.partySize--;
						GameData.partyMembers[partySlot - 1] = 0;//减去角色
						showPartyChange = true;
						break;

					case 21:
						int newMapId = 0;
						int spawn = 0;
						// Format "21#map,spawn". spawn is stored zero-based, so spawn 1 becomes
						// spawnIndex 0.
						newMapId = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.indexOf(',')));
						spawn = Integer.parseInt(s.substring(s.indexOf(',') + 1, s.length()));
						GameState.currentScene = newMapId;
						GameState.spawnIndex = spawn - 1;
						GameState.skipIntro = true;
						GameScreen.setState(0);
						break;
				}
				// Looks at the next line. Example: lines "6#..", "&", "7#up,2", "9#5" run events 6
				// and 7 in one frame and leave frameIndex at 2, so the next increment reaches
				// "9#5".
				frameIndex++;
				if(frameIndex < cartoonData.scripts.size())
				{
					if((s = (String) cartoonData.scripts.elementAt(frameIndex)).equals("&"))
					{
						if(++frameIndex < cartoonData.scripts.size())
						{
							eventId = Integer.parseInt((s = (String) cartoonData.scripts.elementAt(frameIndex)).substring(0, s.indexOf('#')));
							hasNextEvent = true;
						} else
							hasNextEvent = false;
					} else
					{
						frameIndex--;
						s = null;
						hasNextEvent = false;
					}
				} else
					hasNextEvent = false;
				// Every event restarts the shared tick, so banners and text pages count from the
				// event that started them.
				textTick = 0;
			} while(hasNextEvent);
			return;
		}
		if(GameState.cartoonId == 15)
			GameScreen.setState(11);
		else
		{
			GameState.skipIntro = true;
			GameScreen.setState(0);
		}
	}

	/**
	 * Keys are ignored; the cutscene moves forward only through update.
	 */
	public final void keyPressed(int key){}

	public final void keyReleased(int key){}

	/**
	 * NPC对话，对话框显示效果
	 * @param g Graphics
	 */
	private void drawTextLines(Graphics g)
	{
		// Draws a 60 px strip of 16 px frame tiles along the bottom of the screen: frame 0 at the
		// left edge, 2 at the right edge, and 1 between them.
		for(int i = 0; i < GameData.screenWidth / 16; i++)
		{
			int frame;
			if(i == 0)
				frame = 0;//左边框
			else
			if(i == GameData.screenWidth / 16 - 1)
				frame = 2;//右边框
			else
				frame = 1;
			FrameRenderer.drawFrame(g, GameData.spriteSheet, frame, 16, 60, i * 16, GameData.screenHeight - 60);
		}

		// The clip shows two lines plus 5 px starting at screenHeight - 57, so only the current
		// page is visible while textY moves.
		g.setClip(0, GameData.screenHeight - 57, GameData.screenWidth, textLineHeight * 2 + 5);
		for(int j = 0; j < textLines.size(); j++)
			GameUtils.drawShadowText(g, (String) textLines.elementAt(j), 0, -1, GameUtils.defaultFont, 10, textY + j * GameUtils.fontHeight, 0x14);

	}

	private void drawLossBanner(Graphics g)
	{
		// Three nested boxes, each 1 px smaller (green, yellow, dark red), framing white text.
		// Anchor 17 is HCENTER | TOP.
		String text = (new StringBuffer()).append("失去").append(lossName).append("x").append(lossAmount).toString();
		g.setFont(GameUtils.defaultFont);//字体
		int textWidth = GameUtils.defaultFont.stringWidth(text);
		int textHeight = GameUtils.defaultFont.getHeight();
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int boxX = GameData.halfScreenWidth - textWidth / 2;
		int boxY = GameData.halfScreenHeight - textHeight / 2;
		g.setColor(0x0cc600);
		g.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
		g.setColor(0xffff00);
		g.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
		g.setColor(0x660000);
		g.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
		g.setColor(0xffffff);
		g.setClip(GameData.halfScreenWidth - textWidth / 2, GameData.halfScreenHeight - 10, textWidth, textHeight);
		g.drawString(text, GameData.halfScreenWidth, GameData.halfScreenHeight - 10, 17);
	}

	private void drawGainBanner(Graphics g)
	{
		// Kinds of 100 and above read "learner learns entry"; any other kind reads "obtained label
		// x amount".
		if(gainKind >= 100)
		{
			floatText = (new StringBuffer()).append(names[gainKind - 97]).append("学会").append(gainName).toString();
		} else
		{
			floatText = (new StringBuffer()).append("得到").append(gainName).append("x").append(gainAmount).toString();
		}
		g.setFont(GameUtils.defaultFont);
		int textWidth = GameUtils.defaultFont.stringWidth(floatText);
		int textHeight = GameUtils.defaultFont.getHeight();
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		int boxX = GameData.halfScreenWidth - textWidth / 2;
		int boxY = GameData.halfScreenHeight - textHeight / 2;
		g.setColor(0x0cc600);
		g.fillRect(boxX - 10, boxY - 4, textWidth + 20, textHeight + 8);
		g.setColor(0xffff00);
		g.fillRect(boxX - 9, boxY - 3, textWidth + 18, textHeight + 6);
		g.setColor(0x660000);
		g.fillRect(boxX - 8, boxY - 2, textWidth + 16, textHeight + 4);
		g.setColor(0xffffff);
		g.setClip(GameData.halfScreenWidth - textWidth / 2, GameData.halfScreenHeight - 10, textWidth, textHeight);
		g.drawString(floatText, GameData.halfScreenWidth, GameData.halfScreenHeight - 10, 17);
	}

	/**
	 * 显示角色入队/出队提示
	 * @param g Graphics
	 */
	private void drawPartyBanner(Graphics g)
	{
		if(ResourceLoader.verifyChecksumB())
			return;
		// A 100 px wide box centred on the screen. Example: slot 2 shows partyTexts[1] on a join
		// and partyTexts[4] on a leave.
		int boxX = (GameData.screenWidth - 100) >> 1;
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(0x0CC600);
		g.fillRect(boxX, GameData.halfScreenHeight - 4, 100, 27);
		g.setColor(0xFFFF00);
		g.fillRect(boxX, GameData.halfScreenHeight - 3, 100, 25);
		g.setColor(0x663333);
		g.fillRect(boxX, GameData.halfScreenHeight - 2, 100, 23);
		g.setColor(0xFFFFFF);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.drawString((new StringBuffer()).append("").append(partyTexts[(partySlot - 1) + partyTextOffset]).toString(), GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
	}

	/**
	 * 旁白
	 * @param s 对话内容
	 */
	private void showText(String s)
	{
		// Replaces any earlier narration. The wrap width of screenWidth - 20 leaves the 10 px
		// margin used when drawing at x = 10.
		text = s;
		if(textLines != null)
		{
			textLines.removeAllElements();
			textLines = null;
		}
		textStart = 0;
		textLines = new Vector();
		textY = GameData.screenHeight - 57;
		textLineHeight = GameUtils.defaultFont.getHeight();
		GameUtils.wrapCharacters(textLines, text, GameData.screenWidth - 20);
		textTick = 0;
		textShown = true;
	}

	/**
	 * 初始化：地图卷对象，剧情脚本对象
	 * @param graphics 地图缓存的Graphics
	 */
	private void initCartoon(Graphics graphics)
	{
		int i = 0;
		map = new TileMap2(GameData.screenWidth / 16 + 2, GameData.screenHeight / 16 + 2);//地图卷
		cartoonData = new SceneLoader2();//剧情脚本
		try
		{
			// The script is loaded before the map, because the init loop and initPosition below
			// read it.
			cartoonData.loadScene((new StringBuffer()).append("/cartoon/cartoon").append(GameState.cartoonId).append(".bin").toString());//cartoon剧情动画
			map.load((new StringBuffer()).append("/script/map").append(GameState.currentScene).append(".bin").toString());//map地图卷信息
		} catch(Exception exception)
		{
			exception.printStackTrace();
		}
		EventData eventData = null;
		// inits[0] holds mission keys and inits[1] holds the matching type strings; each listed
		// mission entry gets its type set before the scene plays.
		for(i = 0; i < cartoonData.inits[0].size(); i++)
		{
			String s = (String) cartoonData.inits[0].elementAt(i);
			eventData = (EventData) GameScreen.missionFile.entries.get(s);
			eventData.type = Integer.parseInt((String) cartoonData.inits[1].elementAt(i));
		}

		map.centerOn(cartoonData.initPosition[0], cartoonData.initPosition[1]);
		offsetX = 0;
		offsetY = 0;
		if((map.triggerLayer[0].length - 2) * 16 <= GameData.screenWidth)
			offsetX = (GameData.screenWidth - (map.triggerLayer[0].length - 2) * 16) >> 1;
		if((map.triggerLayer.length - 2) * 16 <= GameData.screenHeight)
			offsetY = (GameData.screenHeight - (map.triggerLayer.length - 2) * 16) >> 1;
		map.drawLayers(graphics);
	}

	/**
	 * 屏幕震动
	 * @param g       Graphics
	 */
	private void shake(Graphics g)
	{
		// Post-decrement: shakeCount 4 gives five shaken frames (3, 2, 1, 0, -1). -1 % 2 is -1 in
		// Java, so that last frame shifts up. The next call resets the state and releases ready.
		if(shakeCount-- > -1)
		{
			if(shakeCount % 2 == 0)
			{
				g.translate(0, shakeAmplitude);
				return;
			}
			g.translate(0, -shakeAmplitude);
		} else
		{
			shakeCount = 0;
			shaking = false;
			ready = true;
			// Cancels any vertical translation, returning g to y offset 0.
			g.translate(0, -g.getTranslateY());
		}
	}

	/**
	 * 动画效果屏幕滚动
	 * @param direction 方向
	 * @param steps 步长
	 */
	private void moveCamera(String direction, int steps)
	{
		// Scrolls 4 px per frame, so each step is 16 px (one tile) over four frames. Example:
		// steps 2 scroll for 8 frames and finish on the 9th. While walking is still active, the
		// walk releases ready instead.
		moveCounter++;
		if(moveCounter > steps * 4)//每步滚动4像素，共4次
		{
			moveCounter = 0;
			moveDirection = null;
			moveSteps = 0;
			moving = false;
			if(!walking)
				ready = true;
		} else
		if(direction.equals("up"))
			map.scroll(0, -4, 0, mapGraphics);
		else
		if(direction.equals("down"))
			map.scroll(0, 4, 0, mapGraphics);
		else
		if(direction.equals("left"))
			map.scroll(-4, 0, 0, mapGraphics);
		else
		if(direction.equals("right"))
			map.scroll(4, 0, 0, mapGraphics);
	}

	/**
	 * 地图卷滚屏到目标位置
	 */
	private void stepToTarget()
	{
		// Moves 8 px per frame, finishing the column first and then the row.
		if(targetCol != map.viewX)
		{
			if(targetCol - map.viewX > 0)
				movedX = map.scroll(8, 0, 0, mapGraphics);//右移
			else
				movedX = map.scroll(-8, 0, 0, mapGraphics);//左移
		} else
		if(targetRow != map.viewY)
		{
			if(targetRow - map.viewY > 0)
				movedY = map.scroll(0, 8, 1, mapGraphics);//下移
			else
				movedY = map.scroll(0, -8, 1, mapGraphics);//上移
		}
		// Ends when the target is reached, or when the scroll on the remaining axis reported no
		// movement, so a target that cannot be reached does not stall the script.
		if(((targetRow == map.viewY) && (targetCol == map.viewX)) || ((targetRow == map.viewY) && !movedX) || ((targetCol == map.viewX) && !movedY) || (!movedY && !movedX))
		{
			ready = true;
			pathing = false;
		}
	}

	/**
	 * 设置角色朝向与帧
	 * @param s 字符串
	 */
	private void placeActor(String s)
	{
		// Format "16#name,row,col", stored zero-based. Example: "16#A,2,1" sets bounds to {1, 0}.
		// Every NPC with that name is updated.
		NpcEntry sprite = null;
		String actorName = s.substring(s.indexOf('#') + 1, s.indexOf(','));
		for(int i = 1; i <= cartoonData.npcs.size(); i++)
		{
			sprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(i));
			if(actorName.equals(sprite.name))
			{
				String rest = s.substring(s.indexOf(',') + 1, s.length());
				sprite.bounds[0] = Integer.parseInt(rest.substring(0, rest.indexOf(','))) - 1;
				sprite.bounds[1] = Integer.parseInt(rest.substring(rest.indexOf(',') + 1, rest.length())) - 1;
				positionSet = true;
			}
		}

	}

	/**
	 * 设置角色坐标、朝向与帧
	 * @param s
	 */
	private void setActor(String s)
	{
		// Format "18#name,x,y,row,skip,col", where x and y are in tiles and the fifth field is not
		// read. Example: "18#A,5,7,2,0,3" gives origin (80, 112) and bounds {1, 2}.
		NpcEntry sprite = null;
		String actorName = s.substring(s.indexOf('#') + 1, s.indexOf(','));
		for(int i = 1; i <= cartoonData.npcs.size(); i++)
		{
			sprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(i));
			if(actorName.equals(sprite.name))
			{
				String afterName = s.substring(s.indexOf(',') + 1, s.length());
				sprite.originX = Integer.parseInt(afterName.substring(0, afterName.indexOf(','))) * 16;
				String afterX = afterName.substring(afterName.indexOf(',') + 1, afterName.length());
				sprite.originY = Integer.parseInt(afterX.substring(0, afterX.indexOf(','))) * 16;
				String afterY = afterX.substring(afterX.indexOf(',') + 1, afterX.length());
				sprite.bounds[0] = Integer.parseInt(afterY.substring(0, afterY.indexOf(','))) - 1;
				String afterRow = afterY.substring(afterY.indexOf(',') + 1, afterY.length());
				sprite.bounds[1] = Integer.parseInt(afterRow.substring(afterRow.indexOf(',') + 1, afterRow.length())) - 1;
				stepRefresh = true;
			}
		}

	}

	/**
	 * 角色形象
	 * @param graphics
	 */
	private void drawSprites(Graphics graphics)
	{
		if(ResourceLoader.verifyChecksumB())
			return;
		// Switches to map pixel coordinates; the matching translate at the end restores the
		// caller's origin.
		graphics.translate(-map.scrollX - map.viewX * 16, -map.scrollY - map.viewY * 16);
		int index = 0;
		int posX = 0;
		int posY = 0;
		int sheetX = 0;
		int sheetY = 0;
		// The first pass draws every sprite except its top 16 px, and the second pass draws the
		// top 16 px, so heads appear over the bodies of neighbouring sprites.
		for(index = 1; index <= cartoonData.npcs.size(); index++)//先画顶部16像素以下的部分
		{
			currentSprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(index));
			posX = currentSprite.originX;
			posY = currentSprite.originY - 16;
			sheetX = currentSprite.width * currentSprite.bounds[1];
			sheetY = currentSprite.height * currentSprite.bounds[0];
			// Only sprites inside these map margins are drawn; the others are skipped in both
			// passes.
			if((posX > 0) && (posX < map.mapWidth * 16 - 44) && (posY > 0) && (posY <= map.mapHeight * 16 - 64))
			{
				if(currentSprite.name.equals(focusName))
				{
					graphics.setClip(posX, posY + 16, currentSprite.width, currentSprite.height - 16);
					// The focused sprite uses sheet column textTick % position[1], so it animates
					// one cell per frame on row focusFrame - 1.
					graphics.drawImage(currentSprite.image, posX - (textTick % currentSprite.position[1]) * currentSprite.width, posY - (focusFrame - 1) * currentSprite.height, 20);
				} else
				{
					graphics.setClip(posX, posY + 16, currentSprite.width, currentSprite.height - 16);
					// Offsetting the whole sheet by the cell position and clipping to one cell
					// shows just that frame. Anchor 20 is TOP | LEFT.
					graphics.drawImage(currentSprite.image, posX - sheetX, posY - sheetY, 20);
				}
			}
		}

		for(index = 1; index <= cartoonData.npcs.size(); index++)//再画顶部16像素
		{
			currentSprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(index));
			posX = currentSprite.originX;
			posY = currentSprite.originY - 16;
			sheetX = currentSprite.width * currentSprite.bounds[1];
			sheetY = currentSprite.height * currentSprite.bounds[0];
			if((posX > 0) && (posX < map.mapWidth * 16 - 44) && (posY > 0) && (posY <= map.mapHeight * 16 - 64))
			{
				if(currentSprite.name.equals(focusName))
				{
					graphics.setClip(posX, posY, currentSprite.width, 16);
					graphics.drawImage(currentSprite.image, posX - (textTick % currentSprite.position[1]) * currentSprite.width, posY - (focusFrame - 1) * currentSprite.height, 20);
				} else
				{
					graphics.setClip(posX, posY, currentSprite.width, 16);
					graphics.drawImage(currentSprite.image, posX - sheetX, posY - sheetY, 20);
				}
			}
		}

		graphics.translate(map.scrollX + map.viewX * 16, map.scrollY + map.viewY * 16);
	}

	/**
	 * 让角色按效果指定的方向行走一帧，走完指定步数后结束
	 * @param e
	 */
	private void moveEffect(Effect e)
	{
		NpcEntry sprite = null;
		// For n steps there are 4n frames of 4 px movement (16 px per step). Frame 4n + 1 resets
		// the sprite to column 0 and marks the effect done.
		e.frame++;
		for(int i = 1; i <= cartoonData.npcs.size(); i++)
		{
			sprite = (NpcEntry) cartoonData.npcs.get(Integer.toString(i));
			if(sprite.name.equals(e.target))
				if(e.frame == e.steps * 4 + 1)//帧数
				{
					e.frame = 0;
					sprite.bounds[1] = 0;
					e.done = true;
					return;
				}
				else
				if(e.direction.equals("up") && (e.frame != e.steps * 4 + 1))//向上走
				{
					// Sheet row by direction: up 0, down 1, left 2, right 3.
					sprite.bounds[0] = 0;
					advanceFrame(sprite);
					sprite.originY -= 4;
				} else
				if(e.direction.equals("down") && (e.frame != e.steps * 4 + 1))//向下走
				{
					sprite.bounds[0] = 1;
					advanceFrame(sprite);
					sprite.originY += 4;
				} else
				if(e.direction.equals("left") && (e.frame != e.steps * 4 + 1))//向左走
				{
					sprite.bounds[0] = 2;
					advanceFrame(sprite);
					sprite.originX -= 4;
				} else
				if(e.direction.equals("right") && (e.frame != e.steps * 4 + 1))//向右走
				{
					sprite.bounds[0] = 3;
					advanceFrame(sprite);
					sprite.originX += 4;
				}
		}

	}

	/**
	 * 推进行走帧
	 * @param sprite 角色
	 */
	private void advanceFrame(NpcEntry sprite)
	{
		// tag persists on the sprite, so the walk cycle continues across separate walks.
		sprite.tag++;
		sprite.bounds[1] = walkFrames[0][sprite.tag % 4];
	}

	/**
	 * 旁白翻页，每次翻两行；剩余不足时结束旁白
	 */
	private void scrollText()
	{
		// Ends the narration once fewer than three lines remain from textStart. Example: 5 lines
		// show pages starting at 0, 2 and 4, then the narration ends.
		if(textLines.size() - textStart < 3)
		{
			showTarget = false;
			ready = true;
			textShown = false;
			return;
		}
		textTick = 0;
		textStart += 2;
		textY -= textLineHeight * 2 + 5;
	}

}
