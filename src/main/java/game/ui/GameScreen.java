/*
 * Runs the main game screen: load() is called repeatedly and performs one numbered setup step per
 * call, restoring saved data or building a new game, loading the mission and property tables,
 * creating the heroes and then choosing the first scene. After setup, update(), render() and
 * keyPressed() dispatch on the static sceneState to whichever sub-scene object is active.
 * setState() puts the screen into loading state 1 with a target sceneId, and update() then runs
 * that target's stages, keyed on stepCounter, to release the old scene, build the new one and poll
 * its loader until it sets the next sceneState. While showingDialog is true, a modal purchase
 * dialog takes over all input and drawing.
 */
package game.ui;

import control.Display;
import control.GameState;
import control.store.SaveData;
import control.store.SingleRecordStore;
import game.data2.GameData;
import game.data2.GameUtils;
import game.data.EventData;
import game.data.MissionLoader;
import game.data.PropertyTable;
import app.screen.Screen;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Screen {

	/**
	 * Scene objects are built in update()'s loading stages and several are set back to null when
	 * another scene replaces them, so each is only usable while sceneState points at it.
	 */
	public BattleScene storyScene;
	public ResourceLoader battleScene;
	public GameScene townScene;
	public ShopScreen2 shopScene;
	public ShopScreen smithScene;
	public SkillMenu partyScene;
	public CartoonScene cartoonScene;
	
	/**
	 * Target of the current loading transition, read by update() while sceneState is 1; only
	 * setState() assigns it.
	 */
	public static int sceneId;
	/**
	 * Selects which scene gets keys, ticks and drawing: 0 townScene, 1 loading, 2 battleScene, 3
	 * district select, 4 partyScene, 5 shopScene, 6 smithScene, 7 cartoonScene, 10 idle, 11 ending
	 * scroll, 12 intro scroll, 22 storyScene.
	 */
	public static int sceneState;
	/**
	 * Frames since the last setState(); the loading stages compare against it, and it also drives
	 * the arrow wobble and the progress line, wrapping to 0 above 100000.
	 */
	public static int stepCounter;
	
	/**
	 * Grows by one per update() and wraps above 100000; drawLoadingBar uses it modulo 18 to
	 * animate its clip width.
	 */
	public int tickCounter;
	public static MissionLoader missionFile;
	public PropertyTable propertyFile;
	
	/**
	 * Fourteen names indexed by selectedIndex 0..13, parallel to missionIds and to the pairs in
	 * districtSpawns.
	 */
	public String districtNames[] = {"\u957f\u5b89", "\u5F00\u5C01", "\u76F8\u56FD\u5BFA", "\u7EC8\u5357\u5C71\u4E0B", "\u795E\u4ED9\u5C9B", "\u676D\u5DDE", "\u65E0\u6781\u9547", "\u836F\u738B\u68EE\u6797", "\u541B\u5C71", "\u6D4E\u5357", "\u592A\u539F", "\u5DEB\u5C71\u6797", "\u5C11\u6797\u5BFA", "\u4E94\u53F0\u5C71"};
	public Image arrowImages[];
	public Image stealthImage;
	
	/**
	 * Pixels the intro or ending text has scrolled upward; only the ending setup resets it to 0.
	 */
	private int scrollOffset;
	/**
	 * While true, keyPressed and render handle only the purchase dialog and skip the scenes.
	 */
	private boolean showingDialog;
	/**
	 * Set by the dialog's confirm key; the next update() runs the payment check once and clears
	 * it.
	 */
	private boolean paymentPending;

	/**
	 * Dialog page: 0 price prompt, 1 waiting, 2 success, 3 failure, 5 remaining count.
	 */
	private int dialogState;
	/**
	 * itemLimits minus itemCounts for dialogIndex, shown on page 5; e.g. limit 3 with count 1
	 * gives 2.
	 */
	private int remainingSends;
	/**
	 * Slot into GameState.prices, itemCounts and itemLimits for the open dialog; in this class it
	 * is only set to 4.
	 */
	private int dialogIndex;
	
	// scene and spawn point for each district
	private int districtSpawns[] = {
		1, 0, 10, 0, 16, 0, 18, 0, 20, 0, 21, 0,
		27, 0, 32, 0, 34, 0, 37, 0, 39, 0, 44, 0,
		46, 0, 48, 0
	};
	// mission that has to be in state 2 before a district can be entered (0 = always open)
	private int missionIds[] = {
		0, 0, 4, 32, 10, 7, 11, 15,
		33, 19, 31, 25, 26, 28
	};
	
	/**
	 * Wrapped lines of the intro or ending text, built in stage 2 of the loading for sceneId 12 or
	 * 11 and dropped once the scroll ends or is skipped.
	 */
	public Vector textLines;
	/**
	 * District cursor, kept in 0..13 by wrapping in keyPressed.
	 */
	public int selectedIndex;
	/**
	 * Makes the loading state draw the progress bar whatever sceneId is; it is set true when the
	 * town finishes loading or the intro ends.
	 */
	public boolean showLoadingBar;
	
	/**
	 * Created in load() step 4 from GameData.levels; static so other classes can reach it.
	 */
	public static Hero heroes;
	
	/**
	 * A heading and body pair repeated twice; every string is wrapped, one after another, into
	 * textLines for the intro scroll.
	 */
	private String introTexts[] = 
	{
		"\u524d\u60c5\u4ecb\u7ecd","\u83ab\u90aa\u81ea\u5c0f\u7531\u5e08\u5085\u629a\u517b\u5f20\u5927\uff0c\u4e0e\u8001\u5934\u751f\u6d3b\u5728\u585e\u5916\u5b81\u9759\u6e56\u7554\u7684\u540c\u5403\u5c45\u3002\u8fd9\u6b21\uff0c\u83ab\u90aa\u53d7\u5e08\u5085\u4e4b\u6258\uff0c\u8c03\u67e5\u638c\u95e8\u5931\u8e2a\u7684\u4e8b\u60c5,\u83ab\u90aa\u4e00\u8def\u8c03\u67e5\uff0c\u7ec8\u4e8e\u5f97\u77e5\u6b64\u4e8b\u4e0e\u795e\u98ce\u95e8\u6709\u5173\uff0c\u5728\u9ed1\u5c71\u6751\u6253\u8d25\u86c7\u5996\u540e\uff0c\u83ab\u90aa\u8ba4\u8bc6\u4e10\u5e2e\u5e2e\u4e3b\u97e9\u98ce\u7684\u5973\u513f\u97e9\u73b2\u3002\u3002\u3002\u3002\u3002\u3002", 
		"\u5C0F\u63D0\u793A", 
		"\u6E38\u620F\u5F00\u59CB\u524D\uFF0C\u5728\u957F\u5B89\u57CE\u4E2D\u56DB\u5904\u8F6C\u8F6C\uFF0C\u57CE\u4E2D\u7684\u4EBA\u4F1A\u7ED9\u60A8\u4E00\u4E9B\u65B0\u624B\u7684\u5E2E\u52A9\u3002"
	};
	
	/**
	 * Wrapped into textLines for the ending scroll when sceneId 11 loads.
	 */
	private String endingTexts[] = 
	{
		"\u97e9\u73b2\u4e3a\u4e86\u4fdd\u62a4\u81ea\u5df1\u7231\u7684\u4eba\u653e\u5f03\u4e86\u81ea\u5df1\u7684\u751f\u547d\u3002",
		"\u4f46\u662f\uFF0C\u5374\u6ca1\u6709\u8bf4\u51fa\u90a3\u4e09\u4e2a\u5b57\u3002",
		"\u4ece\u6b64\u4ee5\u540e\u83ab\u90aa\u56de\u5230\u540c\u5403\u5c45\u518d\u4e0d\u8fc7\u95ee\u6c5f\u6e56\u4e4b\u4e8b\u3002\u3002\u3002\u3002\u3002\u3002",
	};
	
	/**
	 * Pixel height of all wrapped lines, i.e. line count times fontHeight; the scrolls end once
	 * scrollOffset passes it plus the screen height.
	 */
	private int textHeight = 0;
	/**
	 * Lets checkTransition pick the opening scene on its first call; later calls open district
	 * selection instead.
	 */
	private boolean firstEntry = true;
	/**
	 * False while the "cannot enter" notice is shown; the next key press only clears it and is
	 * otherwise ignored.
	 */
	private boolean canEnter = true;
	private EventData selectedMission = null;
	/**
	 * Frames spent in district select, counted by update() and zeroed by setState(); Enter there
	 * only acts once this exceeds 5.
	 */
	public static int frameCount = 0;
	public int loopCounter;
	
	/**
	 * Resets every field to its starting value and keeps the Display in the inherited game field,
	 * which update() uses to leave for screen 3 after the ending.
	 */
	public GameScreen(Display game)
	{
		storyScene = null;
		battleScene = null;
		townScene = null;
		shopScene = null;
		smithScene = null;
		partyScene = null;
		cartoonScene = null;
		arrowImages = null;
		stealthImage = null;
		scrollOffset = 0;
		showingDialog = false;
		paymentPending = false;
		dialogState = 0;
		tickCounter = 0;
		remainingSends = 0;
		dialogIndex = 0;
		propertyFile = null;
		textLines = null;
		selectedIndex = 0;
		showLoadingBar = false;
		textHeight = 0;
		firstEntry = true;
		canEnter = true;
		selectedMission = null;
		loopCounter = 0;
		this.game = game;
	}

	/**
	 * Each call runs the case for the inherited step counter and then advances it, so steps
	 * without a case just pass; it returns true only at step 7, which returns before incrementing,
	 * so later calls keep returning true.
	 */
	public final boolean load()
	{
		switch(step)
		{
        case 2:
            int savedTables[][][];
            int savedCounters[][];
            int savedSizes[];
            // Flags are cleared first, so a new game starts with all of them false and a loaded
            // game overwrites them with the saved ones.
            for(int i = 0; i < GameState.flags.length; i++)
            {
                GameState.flags[i] = false;
            }

            if(GameState.loaded)
            {
                savedSizes = null;
                boolean savedFlags[] = SaveData.loadFlags();
                for(int i = 0; i < savedFlags.length; i++)
                {
                    GameState.flags[i] = savedFlags[i];
                }

                savedFlags = null;
                savedSizes = SaveData.loadSizes();
                GameData.weaponKind = savedSizes[0];
                GameData.partySize = savedSizes[1];
                GameData.weaponId = savedSizes[2];
                GameData.armorId = savedSizes[3];
                GameData.weaponLevel = savedSizes[4];
                GameData.armorLevel = savedSizes[5];
                savedSizes = null;
                savedTables = SaveData.loadTables();
                GameData.skillUses = savedTables[0];
                GameData.skillLevels = savedTables[1];
                GameData.skills = savedTables[2];
                GameData.tileMap = savedTables[3];
                GameData.gloves = savedTables[4];
                GameData.blades = savedTables[5];
                GameData.spears = savedTables[6];
                GameData.armors = savedTables[7];
                savedTables = null;
                savedCounters = SaveData.loadCounters();
                GameData.skillCounts = savedCounters[0];
                GameData.partyMembers = savedCounters[1];
                GameData.allySkillCounts = savedCounters[2];
                GameData.levels = savedCounters[3];
                GameData.experience = savedCounters[4];
                GameData.hitPoints = savedCounters[5];
                savedCounters = null;
            } else
            {
                // New game: the starting inventory is copied from startInventory, so a later new game
                // starts from it again; the other default tables are assigned by reference, and
                // three groups and four slots get their starting values.
                int i5;
                GameData.tileMap = null;
                GameData.tileMap = new int[GameData.startInventory.length][];
                for(i5 = 0; i5 < GameData.tileMap.length; i5++)
                {
                    GameData.tileMap[i5] = new int[] {GameData.startInventory[i5][0], GameData.startInventory[i5][1]};
                }
                GameData.gloves = null;
                GameData.gloves = GameData.startGloves;
                GameData.blades = null;
                GameData.blades = GameData.startBlades;
                GameData.spears = null;
                GameData.spears = GameData.startSpears;
                GameData.armors = null;
                GameData.armors = GameData.startArmors;
                GameData.weaponKind = 1;
                GameData.partySize = 2;
                GameData.weaponLevel = 0;
                GameData.armorLevel = 0;
                // The three party slots each get 2 in skillCounts and allySkillCounts, member ids
                // 1, 2 and 3, and 13 skill use and level entries set to 0.
                for(i5 = 0; i5 < 3; i5++)
                {
                    GameData.skillCounts[i5] = 2;
                    GameData.partyMembers[i5] = i5 + 1;
                    GameData.allySkillCounts[i5] = 2;
                    for(int j8 = 0; j8 < 13; j8++)
                    {
                        GameData.skillUses[i5][j8] = 0;
                        GameData.skillLevels[i5][j8] = 0;
                    }

                }

                // All four hero slots start at level 15 with no experience and no stored hit
                // points.
                for(i5 = 0; i5 < 4; i5++)
                {
                    GameData.levels[i5] = 15;
                    GameData.experience[i5] = 0;
                    GameData.hitPoints[i5] = 0;
                }

                // Column 0 of each of the three skill rows starts at 12 and the other ten columns
                // at 0.
                for(i5 = 0; i5 < 3; i5++)
                {
                    for(int k8 = 0; k8 < 11; k8++)
                    {
                        GameData.skills[i5][k8] = k8 != 0 ? 0 : 12;
                    }

                }

                // Purchase slots 5 and 6 become items 65 and 66 when their count is positive; slot
                // 5 also doubles difficulty once per unit, so a count of 3 multiplies it by 8.
                for(i5 = 0; i5 < 2; i5++)
                {
                    if(GameState.itemCounts[5 + i5] > 0)
                    {
                        GameData.tileMap = GameUtils.addToCounts(65 + i5, GameState.itemCounts[5 + i5], GameData.tileMap);
                        if(i5 == 0)
                        {
                            for(int l8 = 0; l8 < GameState.itemCounts[5 + i5]; l8++)
                            {
                                GameData.difficulty *= 2;
                            }

                        }
                    }
                }

            }
            break;

        case 4:
            missionFile = new MissionLoader();
            propertyFile = new PropertyTable();
            // A failure in either load is only printed and setup carries on to the next step.
            try
            {
                missionFile.load("/script/mission.bin");
                propertyFile.load("/script/property.bin");
            }
            catch(Exception exception1)
            {
				exception1.printStackTrace();
            }

            heroes = null;
            heroes = new Hero(GameData.levels, this);
            // Saved hit points go into column 0 of Hero.baseStats after the Hero is built, so the
            // saved values replace whatever the constructor put there.
            if(GameState.loaded)
            {
                for(int i = 0; i < GameData.hitPoints.length; i++)
                {
                    Hero.baseStats[i][0] = GameData.hitPoints[i];
                }

            }
			break;

        case 5:
            if(GameState.loaded)
            {
                // Each row is a mission id and its saved type; the id is turned into a string
                // because missionFile.entries is keyed by strings.
                int missionStates[][] = SaveData.loadIndexTable();
                for(int i = 0; i < missionStates.length; i++)
                {
                    EventData mission = (EventData)missionFile.entries.get(Integer.toString(missionStates[i][0]));
                    mission.type = missionStates[i][1];
                }

            }
            // Picks the first scene once the data is in place.
            checkTransition();
            break;

        case 7:
            return true;
		}
		step++;
		return false;
	}

	/**
	 * Does nothing when verifyChecksumA() returns true. Otherwise, on the first call a loaded game
	 * starts town loading (setState(0)) and a new game starts the intro scroll (12). Later calls
	 * switch straight to district select, state 3, with no loading phase.
	 */
	private void checkTransition()
	{
        if(ResourceLoader.verifyChecksumA())
        {
            return;
        }
		if(firstEntry)
		{
			setState(GameState.loaded ? 0 : 12);
			firstEntry = false;
            return;
		} else
		{
			stepCounter = 0;
			sceneState = 3;
            return;
		}
	}

	/**
	 * render() draws both entries in district select without a null check, so this must run before
	 * sceneState becomes 3; releaseArrowImages drops them again.
	 */
	public final void loadArrowImages()
	{
		arrowImages = new Image[2];
		arrowImages[0] = GameUtils.loadImage("/shangdian/jiantou_left.png");
		arrowImages[1] = GameUtils.loadImage("/shangdian/jiantou_right.png");
	}

	public final void keyPressed(int keyCode)
	{
		// A notice shown after a refused entry eats exactly one key press before normal input
		// resumes.
		if(!canEnter)
		{
			canEnter = true;
			return;
		}
		if(showingDialog)
		{
			// In the common handset mapping -6 and -7 are the left and right soft keys, matching
			// the labels render() draws at the bottom-left and bottom-right corners.
			switch(keyCode)
			{
			default:
				break;

			case -7:
				// Back is ignored while a payment is waiting (1) or has just succeeded (2); on
				// other pages it closes the dialog and cancels any pending payment.
				if(dialogState == 1 || dialogState == 2)
				{
					break;
				}
				dialogState = 0;
				showingDialog = false;
				paymentPending = false;
				break;

            case -6:
                // On the price prompt, if some payments for this slot are already counted, the
                // remaining count page (5) is shown before a new payment starts.
                if(dialogState == 0)
                {
                    if(GameState.itemCounts[dialogIndex] > 0)
                    {
                        dialogState = 5;
                        remainingSends = GameState.itemLimits[dialogIndex] - GameState.itemCounts[dialogIndex];
                        return;
                    }
                    paymentPending = true;
                    dialogState = 1;
                    return;
                }
                if(dialogState == 2)
                {
                    showingDialog = false;
                    dialogState = 0;
                    return;
                }
                // After a failure, confirm goes back to the price prompt so the user can try
                // again.
                if(dialogState == 3)
                {
                    dialogState = 0;
                    return;
                }
                if(dialogState == 5)
                {
                    paymentPending = true;
                    dialogState = 1;
                    return;
                }
                break;
			}
		} else
		{
			if(sceneState == 0)
			{
				townScene.keyPressed(keyCode);
				return;
			}
			if(sceneState == 7)
			{
				cartoonScene.keyPressed(keyCode);
				return;
			}
			if(sceneState == 2)
			{
				battleScene.handleKey(keyCode);
				return;
			}
            if(sceneState == 3)
            {
                switch(keyCode)
                {
                default:
                    break;

                // Right and down move forward and wrap 13 to 0; left and up move back and wrap 0
                // to 13.
                case -4:
                case -2:
                    selectedIndex++;
                    selectedIndex = selectedIndex > 13 ? 0 : selectedIndex;
                    return;

                case -3:
                case -1:
                    selectedIndex--;
                    selectedIndex = selectedIndex < 0 ? 13 : selectedIndex;
                    return;

                case -5:
                    if(frameCount > 5)
                    {
                        // A missionIds entry of 0 means the district is open; otherwise its
                        // mission must have type 2 or the notice is raised.
                        if(missionIds[selectedIndex] != 0)
                        {
                            selectedMission = (EventData)missionFile.entries.get(Integer.toString(missionIds[selectedIndex]));
                            if(selectedMission.type != 2)
                            {
                                canEnter = false;
                                return;
                            }
                            // district 32 stays locked until every send of purchase slot 4 is done
                            if(missionIds[selectedIndex] == 32 && GameState.itemCounts[4] < GameState.itemLimits[4])
                            {
                                dialogIndex = 4;
                                showingDialog = true;
                                return;
                            }
                        }
                        applySelection();
                    }
                    break;
                }
                return;
            }
			if(sceneState == 5)
			{
				shopScene.handleKey(keyCode);
				return;
			}
			if(sceneState == 6)
			{
				smithScene.onKey(keyCode);
				return;
			}
			if(sceneState == 4)
			{
				partyScene.onKey(keyCode);
				return;
			}
            if(sceneState == 10)
            {
                return;
            }
			if(sceneState == 22)
			{
				storyScene.handleKey(keyCode);
				return;
			}
			if(sceneState == 12)
			{
				switch(keyCode)
				{
				default:
					return;

				case -6:
					// Confirm moves the intro an extra 5 pixels per press, with the same end bound
					// that update() uses for the automatic scroll.
					if(scrollOffset <= (GameData.screenHeight - 30) + textHeight)
					{
						scrollOffset += 5;
					}
					return;

				case -7:
					// Skips the rest of the intro: it starts town loading with the progress bar
					// and drops the wrapped lines.
					setState(0);
					showLoadingBar = true;
					if(textLines != null)
					{
						textLines.removeAllElements();
						textLines = null;
					}
					System.gc();
					return;
				}
			}
		}
	}

	public final void keyReleased(int keyCode)
	{
		// Only the town scene takes key releases; every other state ignores them.
		if(sceneState == 0)
		{
			townScene.keyReleased(keyCode);
			return;
		} else
		{
			return;
		}
	}

	/**
	 * Each district owns two consecutive entries in districtSpawns, so index 3 reads entries 6 and
	 * 7 (scene 18, spawn point 0).
	 */
	private void applySelection()
	{
		GameState.currentScene = districtSpawns[selectedIndex * 2];
		GameState.spawnIndex = districtSpawns[selectedIndex * 2 + 1];
		// setState(0) then rebuilds townScene through the sceneId 0 loading stages.
		setState(0);
	}

	private void drawLoadingBar(Graphics g)
	{
		g.setColor(0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		
		// Clip width grows by tickCounter % 18, so the coloured text is revealed past the centre
		// over an 18-frame cycle.
		g.setClip(0, 0, GameData.halfScreenWidth + 16 + tickCounter % 18, GameData.screenHeight);
		g.setColor(0xFFC17D);
		g.drawString("\u8BFB\u53D6\u4E2D......", GameData.halfScreenWidth, GameData.screenHeight - 30, Graphics.BOTTOM | Graphics.HCENTER);
		
		// Redraws the same text in white only inside a 5-pixel band from screenHeight - 43.
		g.setClip(0, GameData.screenHeight - 43, GameData.screenWidth, 5);
		g.setColor(0xFFFFFF);
		g.drawString("\u8BFB\u53D6\u4E2D......", GameData.halfScreenWidth, GameData.screenHeight - 30, Graphics.BOTTOM | Graphics.HCENTER);
		
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.drawLine(0, GameData.screenHeight - 30, GameData.screenWidth, GameData.screenHeight - 30);
		
		g.setColor(255);
		// Length works out to about screenWidth * stepCounter / 10; e.g. width 240 at step 5 gives
		// 240*100/10 = 2400, *5 = 12000, /100 = 120, half the screen, and it reaches full width at
		// step 10.
		g.drawLine(0, GameData.screenHeight - 30, GameData.screenWidth * 100 / 10 * stepCounter / 100, GameData.screenHeight - 30);
	}

	public final void render(Graphics g)
	{
		if(showingDialog)
		{
			GameUtils.clearScreen(g, 0);
			g.setColor(0xFFFFFF);
			// Anchor 17 is TOP|HCENTER, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT in the MIDP
			// Graphics constants.
			switch(dialogState)
			{
			case 0:
				g.drawString((new StringBuffer("\u53ea\u9700\u8981\u652F\u4ED8")).append(GameState.prices[dialogIndex]).append("\u5143\u94B1").toString(), GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight * 2, 17);
				g.drawString("\u5C31\u53EF\u4EE5\u5F00\u542F\u540E\u9762 ", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight, 17);
				g.drawString("\u66F4\u591A\u7CBE\u5F69\u5267\u60C5", GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
				g.drawString((new StringBuffer("\u9700\u8981\u53D1\u9001\u77ED\u4FE1")).append(GameState.itemLimits[dialogIndex]).append("\u6B21").toString(), GameData.halfScreenWidth, GameData.halfScreenHeight + GameUtils.fontHeight, 17);
				g.drawString("\uFF08\u4E0D\u542B\u901A\u4FE1\u8D39\uFF09", GameData.halfScreenWidth, GameData.halfScreenHeight + GameUtils.fontHeight * 2, 17);
				break;

			case 1:
				g.drawString("\u53D1\u9001\u4E2D", GameData.halfScreenWidth, GameData.halfScreenHeight - 20, 17);
				g.drawString("\u8BF7\u7B49\u5F85......", GameData.halfScreenWidth, GameData.halfScreenHeight + 20, 17);
				break;

			case 2:
				g.drawString("\u53D1\u9001\u6210\u529F", GameData.halfScreenWidth, GameData.halfScreenHeight - 20, 17);
				g.drawString("\u795D\u4F60\u6E38\u620F\u6109\u5FEB\uFF01", GameData.halfScreenWidth, GameData.halfScreenHeight + 20, 17);
				break;

			case 3:
				g.drawString("\u53D1\u9001\u5931\u8D25", GameData.halfScreenWidth, GameData.halfScreenHeight - 20, 17);
				g.drawString("\u662F\u5426\u91CD\u65B0\u53D1\u9001\uFF1F", GameData.halfScreenWidth, GameData.halfScreenHeight + 20, 17);
				break;

			case 5:
				g.drawString((new StringBuffer("\u8FD8\u9700\u8981\u53D1\u9001")).append(remainingSends).append("\u6B21").toString(), GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
				break;
			}
			g.drawString("\u786E\u5B9A", 0, GameData.screenHeight, 36);
			g.drawString("\u8FD4\u56DE", GameData.screenWidth, GameData.screenHeight, 40);
			return;
		} else
		{
			g.setFont(GameData.smallFont);
			if(sceneState == 0)
			{
				townScene.render(g);
			} else
			if(sceneState == 7)
			{
				cartoonScene.render(g);
			} else
			if(sceneState == 2)
			{
				battleScene.renderScene(g);
			} else
			if(sceneState == 22)
			{
				storyScene.paint(g);
			} else
			if(sceneState == 3)
			{
				GameUtils.clearScreen(g, 0);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				// The arrows sit 30 pixels either side of centre and move 2 pixels outward on
				// every third stepCounter value, making them jitter.
				g.drawImage(arrowImages[0], (GameData.halfScreenWidth - 30) + (stepCounter % 3 != 0 ? 0 : -2), GameData.halfScreenHeight, 24);
				g.drawImage(arrowImages[1], GameData.halfScreenWidth + 30 + (stepCounter % 3 != 0 ? 0 : 2), GameData.halfScreenHeight, 20);
				GameUtils.drawOutlinedText(g, districtNames[selectedIndex], 153, -1, GameData.smallFont, GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
			} else
			if(sceneState == 11)
			{
				GameUtils.clearScreen(g, 0);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				for(int i = 0; i < textLines.size(); i++)
				{
					String line = (String)textLines.elementAt(i);
					// Lines start at the bottom edge and rise with scrollOffset, so line i is
					// fontHeight * i pixels below the first.
					GameUtils.drawOutlinedText(g, line, 0, -1, GameData.smallFont, 5, GameData.screenHeight + i * GameUtils.fontHeight - scrollOffset, 0);
				}

			} else
			if(sceneState == 12)
			{
				GameUtils.clearScreen(g, 0);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				for(int j = 0; j < textLines.size(); j++)
				{
					String line = (String)textLines.elementAt(j);
					// Intro lines are centred and kept 30 pixels higher; the black strip drawn
					// next covers the bottom 30 pixels so the soft-key labels stay readable.
					GameUtils.drawOutlinedText(g, line, 0, -1, GameData.smallFont, GameData.halfScreenWidth, (GameData.screenHeight + j * GameUtils.fontHeight - scrollOffset) - 30, 17);
				}

				g.setColor(0);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				g.fillRect(0, GameData.screenHeight - 30, GameData.screenWidth, 30);
				g.setColor(0xFFFFFF);
				g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				g.drawString("\u5FEB\u8FDB", 0, GameData.screenHeight, 36);
				g.drawString("\u8FDB\u5165\u6E38\u620F", GameData.screenWidth, GameData.screenHeight, 40);
			} else
			if(sceneState == 5)
			{
				shopScene.paint(g);
			} else
			if(sceneState == 6)
			{
				smithScene.paint(g);
			} else
			if(sceneState == 4)
			{
				partyScene.paint(g);
			} else
			if(sceneState == 10)
			{
			} else
			if(sceneState == 1 && showLoadingBar)
			{
				drawLoadingBar(g);
			} else
			if(sceneState == 1)
			{
				if(sceneId == 7 || sceneId == 22 || sceneId == 11 || sceneId == 8 || GameState.skipIntro)
				{
					drawLoadingBar(g);
				}
			}
		}
        // The notice sits on top of whatever was drawn, shifted 40 pixels down; the two
        // rectangles, 255 outside and 0 one pixel inside, leave a 1-pixel border, and the
        // translate is undone afterwards.
        if(!canEnter)
        {
            String notice = "\u4E0D\u53EF\u8FDB\u5165!";
            int noticeWidth = GameUtils.defaultFont.stringWidth(notice);
            int noticeHeight = GameUtils.defaultFont.getHeight();
            g.translate(0, 40);
            GameUtils.fillOrOutlineRect(g, 255, GameData.halfScreenWidth - noticeWidth / 2 - 5, GameData.halfScreenHeight - noticeHeight / 2 - 5, noticeWidth + 10, noticeHeight + 10, true);
            GameUtils.fillOrOutlineRect(g, 0, GameData.halfScreenWidth - noticeWidth / 2 - 4, GameData.halfScreenHeight - noticeHeight / 2 - 4, noticeWidth + 8, noticeHeight + 8, true);
            g.setColor(0xFFFFFF);
            GameUtils.drawTextClipped(g, notice, GameData.halfScreenWidth - noticeWidth / 2, GameData.halfScreenHeight - noticeHeight / 2, noticeWidth, noticeHeight);
            g.translate(0, -40);
        }
	}

	/**
	 * Only enters loading state 1 and resets the frame counters; the actual work happens across
	 * later update() calls, which run the stages for the given id starting from stepCounter 0.
	 */
	public static void setState(int state)
	{
		stepCounter = 0;
		frameCount = 0;
		sceneState = 1;
		sceneId = state;
	}

	public final void update()
	{
		// The payment check runs once and returns before the scene and counter updates, so the
		// frame counters do not advance on that frame.
		if(paymentPending)
		{
			long l = ResourceLoader.getTimeMillis();
			long l2 = GameUtils.getLongValue(1, "01 01 Z600");
			if(l2 == GameData.startTime)
			{
				long l1 = ResourceLoader.getTimeMillis();
				// a send only counts when more than a second has passed
				if(l1 - l > 1000L)
				{
					// The new count is saved to record 1 at once; e.g. with limit 3, reaching 3
					// shows success (2), while reaching 2 shows page 5 with one payment left.
					GameState.itemCounts[dialogIndex]++;
					SingleRecordStore.writeRecord(1, GameState.itemCounts);
					if(GameState.itemCounts[dialogIndex] >= GameState.itemLimits[dialogIndex])
					{
						dialogState = 2;
					} else
					{
						remainingSends = GameState.itemLimits[dialogIndex] - GameState.itemCounts[dialogIndex];
						dialogState = 5;
					}
				} else
				{
					dialogState = 3;
				}
			} else
			{
				dialogState = 3;
			}
			paymentPending = false;
			return;
		}
		if(sceneState == 0)
		{
			townScene.update();
		} else
		if(sceneState == 2)
		{
			battleScene.tick();
		} else
		if(sceneState == 5)
		{
			shopScene.tick();
		} else
		if(sceneState == 6)
		{
			smithScene.tick();
		} else
		if(sceneState == 4)
		{
			partyScene.tick();
		} else
		if(sceneState == 7)
		{
			cartoonScene.update();
		} else
		if(sceneState == 10)
		{
		} else
		if(sceneState == 22)
		{
			storyScene.updateState();
		} else
		if(sceneState == 3)
		{
			frameCount++;
		} else
		if(sceneState == 12)
		{
			// The intro scrolls 2 pixels per frame until it passes screenHeight - 30 + textHeight,
			// then ends the same way the skip key does.
			if(scrollOffset <= (GameData.screenHeight - 30) + textHeight)
			{
				scrollOffset += 2;
			} else
			{
				if(textLines != null)
				{
					textLines.removeAllElements();
					textLines = null;
				}
				showLoadingBar = true;
				setState(0);
				System.gc();
			}
		} else
		if(sceneState == 11)
		{
			if(scrollOffset <= GameData.screenHeight + textHeight)
			{
				scrollOffset += 2;
			} else
			{
				// When the ending has scrolled fully off, control passes to screen 3 and
				// GameState.done is set.
				game.showScreen(3);
				GameState.done = true;
				System.gc();
			}
		} else
		if(sceneState == 1)
		{
			// Each "==" stage runs exactly once because stepCounter rises by one per frame; the
			// final "> N" stage polls the loader each frame until it reports done and sets the
			// next sceneState. The frames between stages let the loading screen be painted between
			// heavy steps.
			if(sceneId == 0)
			{
				// Town loading: stage 2 releases the arrows and the old town and cartoon scenes,
				// stage 5 builds a new GameScene, and from frame 8 its load() is polled.
				if(stepCounter == 2)
				{
					releaseArrowImages();
					if(GameData.spriteSheet == null)
					{
						GameData.spriteSheet = GameUtils.loadImage("/game/kuang1.png");
					}
					if(townScene != null)
					{
						townScene.unload();
					}
					if(cartoonScene != null)
					{
						cartoonScene.unload();
						cartoonScene = null;
					}
				} else
				if(stepCounter == 5)
				{
					townScene = null;
					townScene = new GameScene(this, game);
				} else
				if(stepCounter > 7)
				{
					if(townScene.load())
					{
						showLoadingBar = true;
						if(GameState.skipIntro)
						{
							GameState.skipIntro = false;
						}
						sceneState = 0;
					}
				}
			} else
			if(sceneId == 6)
			{
				if(stepCounter == 2)
				{
					if(townScene != null)
					{
						townScene.unload();
					}
				} else
				if(stepCounter == 4)
				{
					cartoonScene = null;
					cartoonScene = new CartoonScene(this, game);
				} else
				if(stepCounter > 6)
				{
					if(cartoonScene.load())
					{
						sceneState = 7;
					}
				}
			} else
			if(sceneId == 22)
			{
				if(stepCounter == 3)
				{
					// Before the story scene is built, the shared sprite sheet and the town's
					// script and map are dropped to free memory.
					GameData.spriteSheet = null;
					townScene.suspend();
					if(townScene != null)
					{
						townScene.unload();
					}
					townScene.script = null;
					townScene.map = null;
					storyScene = null;
					storyScene = new BattleScene(this);
				} else
				if(stepCounter > 10)
				{
					if(storyScene.stepLoad())
					{
						sceneState = 22;
					}
				}
			} else
			if(sceneId == 1)
			{
				// Battle from the town: the town is emptied at stage 2, the battle loader is built
				// from the party size, weapon kind and members at stage 5, and it is polled from
				// frame 11.
				if(stepCounter == 2)
				{
					GameData.spriteSheet = null;
					townScene.suspend();
					if(townScene != null)
					{
						townScene.unload();
					}
					townScene.script = null;
					townScene.map = null;
					System.gc();
				} else
				if(stepCounter == 5)
				{
					battleScene = null;
					battleScene = new ResourceLoader(this, GameData.partySize, GameData.weaponKind, GameData.partyMembers);
				} else
				if(stepCounter > 10)
				{
					if(battleScene.load())
					{
						sceneState = 2;
					}
				}
			} else
			if(sceneId == 2)
			{
				if(stepCounter == 2)
				{
					// Returning to the town frees only the first non-null of battle, shop, smith
					// and party, checked in that order; the town was only suspended, so
					// restoreState() can bring it back.
					if(battleScene != null)
					{
						battleScene.releaseResources();
						battleScene = null;
					} else
					if(shopScene != null)
					{
						shopScene.releaseImages();
						shopScene = null;
					} else
					if(smithScene != null)
					{
						smithScene.release();
						smithScene = null;
					} else
					if(partyScene != null)
					{
						partyScene.releaseImages();
						partyScene = null;
					}
					System.gc();
				} else
				if(stepCounter == 5)
				{
					System.gc();
					townScene.prepareBuffer();
				} else
				if(stepCounter == 8)
				{
					townScene.loadSceneData();
				} else
				if(stepCounter > 10)
				{
					if(townScene.restoreState())
					{
						sceneState = 0;
					}
				}
			} else
			if(sceneId == 3)
			{
				// Party, shop and smith screens suspend the town instead of unloading it, which is
				// what lets the sceneId 2 return path restore it.
				if(stepCounter == 3)
				{
					townScene.suspend();
					partyScene = null;
					partyScene = new SkillMenu(this);
				} else
				if(stepCounter > 10)
				{
					if(partyScene.loadStep())
					{
						sceneState = 4;
					}
				}
			} else
			if(sceneId == 4)
			{
				if(stepCounter == 3)
				{
					townScene.suspend();
					shopScene = null;
					shopScene = new ShopScreen2(this);
				} else
				if(stepCounter > 10)
				{
					if(shopScene.update())
					{
						sceneState = 5;
					}
				}
			} else
			if(sceneId == 5)
			{
				if(stepCounter == 3)
				{
					townScene.suspend();
					smithScene = null;
					smithScene = new ShopScreen(this);
				} else
				if(stepCounter > 10)
				{
					if(smithScene.update())
					{
						sceneState = 6;
					}
				}
			} else
			if(sceneId == 7)
			{
				// Battle started from the cartoon scene disposes of the cartoon's assets but keeps
				// the object, so sceneId 8 can reload its map afterwards.
				if(stepCounter == 3)
				{
					GameData.spriteSheet = null;
					cartoonScene.disposeAll();
					battleScene = null;
					battleScene = new ResourceLoader(this, GameData.partySize, GameData.weaponKind, GameData.partyMembers);
				} else
				if(stepCounter > 10)
				{
					if(battleScene.load())
					{
						sceneState = 2;
					}
				}
			} else
			if(sceneId == 8)
			{
				// Back from battle to the existing cartoonScene: its loadMap() is polled, and
				// ready is set before it becomes the active state.
				if(stepCounter == 3)
				{
					battleScene.releaseResources();
					battleScene = null;
				} else
				if(stepCounter != 5)
				{
					if(stepCounter > 10)
					{
						if(cartoonScene.loadMap())
						{
							cartoonScene.ready = true;
							sceneState = 7;
						}
					}
				}
			} else
			if(sceneId == 12)
			{
				if(stepCounter == 2)
				{
					textLines = null;
					textLines = new Vector();
					textLines.removeAllElements();
					for(int i = 0; i < introTexts.length; i++)
					{
						// Lines are wrapped to screenWidth - 10, leaving room for the 5-pixel
						// margin used when drawing.
						GameUtils.wrapText(textLines, introTexts[i], GameData.screenWidth - 10, 0);
					}

					textHeight = textLines.size() * GameUtils.fontHeight;
				} else
				if(stepCounter != 4)
				{
					if(stepCounter > 10)
					{
						sceneState = 12;
					}
				}
			} else
			if(sceneId == 11)
			{
				if(stepCounter == 2)
				{
					releaseArrowImages();
					if(townScene != null)
					{
						townScene.unload();
					}
					if(cartoonScene != null)
					{
						cartoonScene.unload();
						cartoonScene = null;
					}
					textLines = null;
					textLines = new Vector();
					textLines.removeAllElements();
					for(int j = 0; j < endingTexts.length; j++)
					{
						GameUtils.wrapText(textLines, endingTexts[j], GameData.screenWidth - 10, 0);
					}

					textHeight = textLines.size() * GameUtils.fontHeight;
					// Only the ending resets scrollOffset, so it starts from the bottom edge.
					scrollOffset = 0;
				} else
				if(stepCounter != 4)
				{
					if(stepCounter > 10)
					{
						sceneState = 11;
					}
				}
			}
		}
		stepCounter++;
		// All three counters wrap above 100000 so they stay well inside int range.
		if(stepCounter > 100000)
		{
			stepCounter = 0;
		}
		loopCounter++;
		if(loopCounter > 100000)
		{
			loopCounter = 0;
		}
		tickCounter++;
		if(tickCounter > 100000)
		{
			tickCounter = 0;
		}
	}

	/**
	 * Drops both arrow images so they can be collected; loadArrowImages must run again before
	 * district select is drawn.
	 */
	private void releaseArrowImages()
	{
		if(arrowImages != null)
		{
			for(int i = 0; i < arrowImages.length; i++)
			{
				arrowImages[i] = null;
			}

			arrowImages = null;
		}
	}

	/**
	 * If another screen is stored in GameState.screen, it is unloaded, paused and forgotten; this
	 * screen's own scenes are left alone.
	 */
	public final void unload()
	{
		if(GameState.screen != null)
		{
			GameState.screen.unload();
			GameState.screen.onPause();
			GameState.screen = null;
		}
	}

	public final void onPause()
	{
		if(GameState.screen != null)
		{
			// Records 2 if the pause came during battle and 1 otherwise, before the stored screen
			// is released.
			GameState.lastState = sceneState != 2 ? 1 : 2;
			GameState.screen.unload();
			GameState.screen.onPause();
			GameState.screen = null;
		}
		// The town is the only scene told about the pause.
		if(sceneState == 0)
		{
			townScene.onPause();
		}
	}
}
