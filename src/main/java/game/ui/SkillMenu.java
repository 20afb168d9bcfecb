/*
 * Runs a party menu screen: it shows the selected member's stats and current equipment, lets the
 * player equip gloves, blades, spears or armor from lists, use items from the GameData.tileMap
 * inventory, and browse each member's skills. A caller steps loadStep until it returns true, which
 * loads the images, works out centering offsets, restarts music and builds partyIndices; paint and
 * onKey both index partyIndices, so they depend on that having finished. onKey moves cursors and
 * writes results into the shared static tables in GameData and Hero. While a result flag is set,
 * onKey ignores every key, and tick clears the flag about 20 ticks later. tabIndex picks what
 * paint draws and how onKey reacts: 0 to 3 are the equipment lists, 4 is the inventory and 5 is
 * the skill list.
 */
package game.ui;

import control.GameState;
import game.data2.FrameRenderer;
import game.data2.GameData;
import game.data2.GameUtils;
import game.data2.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds no game data of its own beyond cursors and flags; the lists, counts, skill tables and hero
 * stats it edits are static members of GameData and Hero, shared with the rest of the game.
 */
public final class SkillMenu {
	/**
	 * Eight (x, y) pairs for the animated cells that paint draws around the gauge image. Each x is
	 * moved right by screenWidth minus 176, so the ring follows the right edge on wider screens.
	 */
	int[] slotOffsets;
	/**
	 * Counted up once per tick and wrapped to 0 after 100000. paint takes frameCounter % 4 as the
	 * fire frame and frameCounter % 2 for the one-pixel arrow bob.
	 */
	int frameCounter;
	/**
	 * Stage reached by loadStep, from 0 up to 7.
	 */
	private int loadStage;
	/**
	 * Centering offsets set by loadStep stage 5 on screens larger than 176 by 208, and 0
	 * otherwise. paint only applies them to the actionState 1 popup in the inventory tab.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * scrollX is offsetX / 2 and scrollY is offsetY / 8. paint multiplies scrollY by 1, 2, 4 or 8
	 * depending on the block it draws, so lower blocks move further down on tall screens.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Party member ids in display order, filled by buildPartyList. charIndex picks the member
	 * being viewed. The values index Hero.baseStats, Hero.maxStats, hero.levels and memberNames.
	 */
	int[] partyIndices;
	/**
	 * Result flags. While any of maxReached, useSuccess, skillLearned, levelTooLow, cannotUse or
	 * proficiencyUp is true, onKey returns at once. tick and resetState clear them.
	 */
	public boolean maxReached;
	public boolean useSuccess;
	public boolean levelTooLow;
	public boolean cannotUse;
	public boolean skillLearned;
	private boolean proficiencyUp;
	/**
	 * The selected row is scrollIndex + cursorIndex. Only two rows are visible, so cursorIndex
	 * stays 0 or 1 and scrollIndex is the first visible row. In the inventory tab the tileMap row
	 * is one further on, because row 0 is shown beside the coin image instead of in the list.
	 */
	public int scrollIndex;
	public int cursorIndex;
	/**
	 * Item code of the last skill item used. paint turns it into a name via names[selectedSkill -
	 * 40].
	 */
	private int selectedSkill;
	/**
	 * Cursor and first visible row of the two-line party list that opens when a heal item is used
	 * with more than one member.
	 */
	private int partyCursor;
	private int partyScroll;
	/**
	 * Cursor in the equip popup: 0 confirms the equip and 1 leaves.
	 */
	public int subCursor;
	/**
	 * Cursor in the inventory popup: 0 is use and 1 is leave. onKey sets it to 2 so that the next
	 * confirm runs the heal-a-chosen-member branch.
	 */
	public int menuCursor;
	/**
	 * 0 while the equipment list cursor is active, 1 while the equip/leave popup is open.
	 */
	public int equipStep;
	/**
	 * Ranges from 0 to 5 and wraps both ways in onKey. Tabs 0 to 3 show gloves, blades, spears and
	 * armors, and the same number becomes GameData.weaponKind when a weapon is equipped.
	 */
	public int tabIndex;
	/**
	 * Inventory-tab state: 0 browses the list, 1 shows the use popup or party list, 2 shows a
	 * result. tick sets it to -1 after a timeout; both paint and onKey fall to their default case
	 * for -1 until the list is opened again.
	 */
	public int actionState;
	/**
	 * True while a list in the current tab has focus. The left and right tab keys and the member
	 * switch key only work while it is false.
	 */
	public boolean inSubMenu;
	private boolean inPartyPick;
	/**
	 * HP to restore from a heal item. paint sets it for item offsets 0 to 2 while the list pointer
	 * is on the item, and the single-member use branch in onKey reads it.
	 */
	public int healAmount;
	/**
	 * Shared tick counter for every message timeout. It is reset to 0 each time one of them
	 * reaches 20.
	 */
	public int timer;
	/**
	 * Set when an inventory action completes. paint hides the list pointer and item description
	 * while it is true, and tick clears it together with the result flags.
	 */
	public boolean actionDone;
	public Hero hero;
	private GameScreen owner;
	/**
	 * Offset added to every popup panel, its text and its pointer, so all popups move together.
	 */
	int popupX;
	int popupY;
	/**
	 * Horizontal scroll of the skill description. It is drawn at x = 180 - animTick and grows by 5
	 * per tick up to 450, so one pass takes 90 ticks and ends 270 px left of the screen edge.
	 */
	int animTick;
	/**
	 * Three groups indexed by weapon kind. Group 0 has 13 entries and groups 1 and 2 have 9. paint
	 * reads group 0 with the raw skill id and groups 1 and 2 with id minus 4, so ids 4 to 12 map
	 * to indexes 0 to 8.
	 */
	public static final String[][] skillDescriptions = {
			{"活络筋骨 ,恢复自己或队友的生命值。",
					"身边如金钟包围 ,提升自己或队友防御力",
					"有如魔鬼附身，提升自己或队友攻击力",
					"身行如风, 来去如影, 提升自己或队友移动力",
					"因此腿法快至无影，所以得名",
					"以秋风扫落叶之势横扫周围",
					"以柔克钢，四两拨千斤",
					"巨大的内力集中在一点发出击中者骨架尽散",
					"乃少林之基本, 但变化万千，总有出奇不宜之处",
					"此乃拳法之极限, 传说可以打穿一切",
					"笛声起 ，箫声落，瑟瑟琵琶叹无奈。愈恨愈爱。",
					"使对手不得走化。又不得分开，谓之如封似闭",
					"趁人不备，以暗器伤害全部敌人"},
			{"猛之横挥，断其兵刃, 故此得名",
					"看似平凡, 熟练掌握后会有意想不到的杀伤",
					"以半月行剑气杀敌于无形",
					"如枪如刀，如影随行",
					"以大力劈砍对手, 威力犹如神力相助, 不可抵挡",
					"此乃刀法之极限, 传说可以斩断一切",
					"三环套月，剑剑如月，招招如月，以虚打实。",
					"", "趁人不备，以暗器伤害全部敌人"},
			{"高速旋转跳起, 以流星之式刺下,泛起冲击,波及周围",
					"鱼跃而起，可跃千人之外,击中目标",
					"被击中者仿佛身入地狱, 痛苦欲绝",
					"起于龙宫, 传枪出去则波涛起毁千军",
					"快似闪光, 眼花缭乱, 破敌于无形",
					"此乃枪法之极限, 传说可以穿透一切", "", "", "趁人不备，以暗器伤害全部敌人"}};
	/**
	 * Index into partyIndices, wrapped at partySize by the member switch key.
	 */
	public int charIndex;
	/**
	 * Moved down by 5 per tick and reset to 0 once it reaches -15, so it cycles through 0, -5 and
	 * -10.
	 */
	public int bgScroll;
	/**
	 * Every image starts null and is set by loadImages during loadStep stage 3; releaseImages
	 * clears them again.
	 */
	public Image coinImage;
	public Image numberImage;
	public Image gaugeImage;
	public Image pointerImage;
	public Image iconImage;
	public Image fireImage;
	public Image glyphImage;
	public Image hpBarImage;
	public Image shopFrameImage;
	public Image frameImage;
	public Image arrowImage;
	public Image digitImage;
	/**
	 * Display names indexed by a partyIndices value, so those values must be 0 to 3.
	 */
	private String[] memberNames;

	/**
	 * Only sets defaults and stores the shared hero and the owning screen. Images, screen offsets
	 * and partyIndices come later, from loadStep.
	 */
	SkillMenu(GameScreen owner) {
		this.slotOffsets = new int[]{154, 0, 142, 5, 138, 17, 143, 28, 154, 33, 165, 28, 170, 17, 166, 5};
		this.frameCounter = 0;
		this.loadStage = 0;
		this.offsetX = 0;
		this.offsetY = 0;
		this.scrollX = 0;
		this.scrollY = 0;
		this.partyIndices = null;
		this.maxReached = false;
		this.useSuccess = false;
		this.levelTooLow = false;
		this.cannotUse = false;
		this.skillLearned = false;
		this.proficiencyUp = false;
		this.scrollIndex = 0;
		this.cursorIndex = 0;
		this.selectedSkill = 0;
		this.partyCursor = 0;
		this.partyScroll = 0;
		this.subCursor = 0;
		this.menuCursor = 0;
		this.equipStep = 0;
		this.tabIndex = 0;
		this.actionState = 0;
		this.inSubMenu = false;
		this.inPartyPick = false;
		this.healAmount = 0;
		this.timer = 0;
		this.actionDone = false;
		this.hero = null;
		this.popupX = 20;
		this.popupY = -15;
		this.animTick = 0;
		this.charIndex = 0;
		this.bgScroll = 0;
		this.coinImage = null;
		this.numberImage = null;
		this.gaugeImage = null;
		this.pointerImage = null;
		this.iconImage = null;
		this.fireImage = null;
		this.glyphImage = null;
		this.hpBarImage = null;
		this.shopFrameImage = null;
		this.frameImage = null;
		this.arrowImage = null;
		this.digitImage = null;
		this.memberNames = new String[]{"莫邪", "韩玲", "初七", "萧无痕"};
		this.hero = GameScreen.heroes;
		this.owner = owner;
	}

	/**
	 * Returns the equipped pair (weaponId, weaponLevel) to the list for its code range: below 16 goes
	 * to gloves, 16 to 23 to blades, 24 to 31 to spears. Codes of 32 or more are dropped.
	 */
	private static void returnEquippedWeapon() {
		if (GameData.weaponId < 16) {
			GameData.gloves = GameUtils.appendPair(GameData.weaponId, GameData.weaponLevel, GameData.gloves);
		} else if (GameData.weaponId < 24) {
			GameData.blades = GameUtils.appendPair(GameData.weaponId, GameData.weaponLevel, GameData.blades);
		} else if (GameData.weaponId < 32) {
			GameData.spears = GameUtils.appendPair(GameData.weaponId, GameData.weaponLevel, GameData.spears);
		}
	}

	/**
	 * Draws the whole screen each call: the fixed frame, the member's stats and equipment, the tab
	 * icons, the money, and then the block for the current tab. Every translate by a multiple of
	 * scrollY is undone before the next block, so the offsets do not add up.
	 */
	public final synchronized void paint(Graphics graphics) {
		graphics.setColor(16777215);
		graphics.setFont(GameData.smallFont);
		graphics.setColor(0);
		// Fills the full screen first so nothing from the previous frame stays visible.
		graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		graphics.setColor(6503214);
		graphics.fillRect(0, 189, 176, 19);

		// Tiles the 16-px header image across the width, so a 176-px screen gets 11 copies.
		for (int tile = 0; tile < GameData.screenWidth / 16; ++tile) {
			graphics.drawImage(this.shopFrameImage, tile * 16, 0, 0);
		}

		// Each soft-key frame is drawn through its own 25 by 13 clip. The right copy is drawn 13
		// px higher, so its clip shows the next 13-px band of frameImage.
		graphics.setClip(2, GameData.screenHeight - 15, 25, 13);
		graphics.drawImage(this.frameImage, 2, GameData.screenHeight - 15, 0);
		graphics.setClip(GameData.screenWidth - 25, GameData.screenHeight - 15, 25, 13);
		graphics.drawImage(this.frameImage, GameData.screenWidth - 25, GameData.screenHeight - 15 - 13, 0);
		graphics.translate(0, this.scrollY);
		graphics.setClip(17 + this.scrollX, 5, 12, 16);
		// Picks a 16-px band of the glyph sheet by member id. For id 2 the image is drawn at y 5 -
		// 32 = -27, so rows 32 to 47 of glyphImage appear in the clip.
		graphics.drawImage(this.glyphImage, 17 + this.scrollX, 5 - this.partyIndices[this.charIndex] * 16, 0);
		graphics.setClip(24 + this.scrollX, 17, 13, 16);
		graphics.drawImage(this.glyphImage, 12 + this.scrollX, 17 - this.partyIndices[this.charIndex] * 16, 0);
		// Left edge of the stats block: on a 176-px screen this is 88 - 38 = 50.
		int baseX = GameData.halfScreenWidth - 38;
		graphics.setClip(baseX, 4, 13, 16);
		graphics.drawImage(this.glyphImage, baseX, -92, 0);
		graphics.setClip(baseX + 52, 4, 13, 16);
		graphics.drawImage(this.glyphImage, baseX + 52, -60, 0);
		graphics.setClip(baseX + 52, 19, 13, 16);
		graphics.drawImage(this.glyphImage, baseX + 52, -61, 0);
		graphics.translate(0, -this.scrollY);
		graphics.translate(0, this.scrollY << 2);
		graphics.setClip(13 + this.scrollX, 40, 25, 16);
		graphics.drawImage(this.glyphImage, 13 + this.scrollX, -72, 0);
		graphics.setClip(13 + this.scrollX, 60, 25, 16);
		graphics.drawImage(this.glyphImage, 13 + this.scrollX, -68, 0);
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		// propertyFile.keys is indexed by item code minus 8, both for the equipped weapon and for
		// the armor.
		GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.keys[GameData.weaponId - 8], 153,
				-1, GameData.smallFont, 50 + this.scrollX, 41, 0);
		GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.keys[GameData.armorId - 8], 153, -1,
				GameData.smallFont, 50 + this.scrollX, 60, 0);
		GameUtils.drawOutlinedText(graphics, "等级" + GameData.weaponLevel, 153, -1, GameData.smallFont,
				130 + this.scrollX, 41, 0);
		GameUtils.drawOutlinedText(graphics, "等级" + GameData.armorLevel, 153, -1, GameData.smallFont,
				130 + this.scrollX, 60, 0);
		graphics.translate(0, -(this.scrollY << 2));
		graphics.translate(0, this.scrollY);
		graphics.setClip(baseX + 15, 18, 5, 7);
		// The 5 by 7 clip with the sheet moved 55 px left shows the glyph at x 55 of digitImage.
		graphics.drawImage(this.digitImage, baseX + 15 - 55, 18, 0);
		graphics.setClip(0, 0, 176, 208);
		// Each stat is drawn with as many 5 by 7 digit cells as digitCount gives: the level,
		// baseStats columns 2 and 3, then current HP (baseStats column 0) and max HP (maxStats
		// column 0).
		GameUtils.drawDigitSprites(graphics, this.digitImage, baseX + 20, 9, 5, 7,
				GameUtils.digitCount(this.hero.levels[this.partyIndices[this.charIndex]]), this.hero.levels[this.partyIndices[this.charIndex]]);
		GameUtils.drawDigitSprites(graphics, this.digitImage, baseX + 69, 10, 5, 7,
				GameUtils.digitCount(Hero.baseStats[this.partyIndices[this.charIndex]][2]), Hero.baseStats[this.partyIndices[this.charIndex]][2]);
		GameUtils.drawDigitSprites(graphics, this.digitImage, baseX + 69, 25, 5, 7,
				GameUtils.digitCount(Hero.baseStats[this.partyIndices[this.charIndex]][3]), Hero.baseStats[this.partyIndices[this.charIndex]][3]);
		GameUtils.drawDigitSprites(graphics, this.digitImage, baseX, 18, 5, 7,
				GameUtils.digitCount(Hero.baseStats[this.partyIndices[this.charIndex]][0]), Hero.baseStats[this.partyIndices[this.charIndex]][0]);
		GameUtils.drawDigitSprites(graphics, this.digitImage, baseX + 20, 18, 5, 7,
				GameUtils.digitCount(Hero.maxStats[this.partyIndices[this.charIndex]][0]), Hero.maxStats[this.partyIndices[this.charIndex]][0]);
		graphics.setClip(baseX - 2, 26, 50, 5);
		graphics.drawImage(this.hpBarImage, baseX - 2, 16, 0);
		graphics.drawImage(this.hpBarImage, baseX - 2, 21, 0);
		// The third bar image is moved left by the missing share of HP within the 50-px clip. With
		// max 200 and current 150: 5000 / 200 = 25, times 50 is 1250, divided by 100 is 12 px.
		// maxStats column 0 must not be 0 here.
		graphics.drawImage(this.hpBarImage, baseX - 2 - 5000 / Hero.maxStats[this.partyIndices[this.charIndex]][0]
				* (Hero.maxStats[this.partyIndices[this.charIndex]][0] - Hero.baseStats[this.partyIndices[this.charIndex]][0]) / 100, 26, 0);
		graphics.setClip(0, 0 - this.scrollX, GameData.screenWidth, GameData.screenHeight);
		graphics.drawImage(this.gaugeImage, GameData.screenWidth - 38 - this.scrollX, 3, 0);

		// Draws frame frameCounter % 4 of fireImage, in 5 by 7 cells, at each of the eight
		// slotOffsets positions.
		for (int cell = 0; cell < 8; ++cell) {
			FrameRenderer.drawFrame(graphics, this.fireImage, this.frameCounter % 4, 5, 7,
					this.slotOffsets[cell * 2] + GameData.screenWidth - 176 - this.scrollX, this.slotOffsets[cell * 2 + 1]);
		}

		graphics.translate(0, -this.scrollY);
		graphics.translate(0, this.scrollY << 3);

		// Each icon row shows two 16-px icons, tabs 2r and 2r + 1, taken from x 32r of iconImage.
		for (int row = 0; row < 3; ++row) {
			graphics.setClip(13 + this.scrollX, 86 + row * 17, 32, 16);
			graphics.drawImage(this.iconImage, 13 - (row << 5) + this.scrollX, 86 + row * 17, 0);
		}

		// The selected tab is drawn again from the band 16 px lower in iconImage. For tab 3 the
		// clip is x 29 to 44, y 103 to 118, and the image drawn at (-19, 87) shows its pixels x 48
		// to 63, y 16 to 31 there.
		graphics.setClip(13 + this.tabIndex * 16 - (this.tabIndex >> 1 << 5) + this.scrollX,
				86 + (this.tabIndex >> 1) * 17, 16, 16);
		graphics.drawImage(this.iconImage, 13 - (this.tabIndex >> 1 << 5) + this.scrollX, 86 + (this.tabIndex >> 1) * 17 - 16, 0);
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		// The arrows move by one pixel on alternate frames, in opposite directions.
		graphics.setClip(3 + (this.frameCounter % 2 > 0 ? 0 : 1) + this.scrollX, 106, 8, 13);
		graphics.drawImage(this.arrowImage, 3 + (this.frameCounter % 2 > 0 ? 0 : 1) + this.scrollX, 106, 0);
		graphics.setClip(48 + (this.frameCounter % 2 > 0 ? 1 : 0) + this.scrollX, 106, 8, 13);
		graphics.drawImage(this.arrowImage, 40 + (this.frameCounter % 2 > 0 ? 1 : 0) + this.scrollX, 93, 0);
		graphics.translate(0, -(this.scrollY << 3));
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		graphics.drawImage(this.coinImage, GameData.halfScreenWidth - 28, GameData.screenHeight - 16, 0);
		// The value drawn next to the coin image is column 1 of tileMap row 0, which is why the
		// inventory list starts at row 1.
		GameUtils.drawDigitSprites(graphics, this.numberImage, GameData.halfScreenWidth - 8,
				GameData.screenHeight - 12, 5, 7, GameUtils.digitCount(GameData.tileMap[0][1]), GameData.tileMap[0][1]);
		String resultText;

		String description;
		int[][] list = null;
		int i;
		// Tabs 0 to 3 share the list drawing. Each list row is a pair {item code, level}.
		if (this.tabIndex < 4) {
			switch (this.tabIndex) {
				case 0:
					list = GameData.gloves;
					break;
				case 1:
					list = GameData.blades;
					break;
				case 2:
					list = GameData.spears;
					break;
				case 3:
					list = GameData.armors;
					break;
				default:
					list = null;
			}

			graphics.translate(0, this.scrollY << 3);
			int index = this.scrollIndex;

			// Shows at most two rows starting at scrollIndex, or fewer if the list is shorter.
			for (i = 0; i < 2 && i < list.length; ++i) {
				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.keys[list[index][0] - 8], 153,
						-1, GameData.smallFont, 65 + this.scrollX, 92 + i * 20, 0);
				GameUtils.drawOutlinedText(graphics, "等级", 153, -1, GameData.smallFont, 130 + this.scrollX * 2,
						92 + i * 20, 0);
				graphics.setClip(165 + this.scrollX * 2, 97 + i * 20, 5, 7);
				// Only the units digit of the level is shown: the sheet is moved left by (level %
				// 10) * 5, so level 12 exposes the cell at x 10.
				graphics.drawImage(this.digitImage, 165 - list[index][1] % 10 * 5 + this.scrollX * 2, 97 + i * 20, 0);
				++index;
			}

			graphics.translate(0, -(this.scrollY << 3));
			if (this.inSubMenu) {
				graphics.translate(0, this.scrollY << 3);
				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				graphics.drawImage(this.pointerImage, 50 + this.scrollX, 97 + this.cursorIndex * 20, 0);
				graphics.translate(0, -(this.scrollY << 3));
				// The two detail lines come from the selected item's props row. Column 1 is the
				// level that onKey checks before equipping; column 4 (weapons) or 5 (armor) is the
				// value onKey passes to Hero.initAttackStat or Hero.initDefenseStat.
				if (this.tabIndex < 3) {
					graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
					GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.props[list[this.scrollIndex + this.cursorIndex][0] - 8][1] + "级可以装备",
							153, -1, GameData.smallFont, GameData.halfScreenWidth,
							GameData.screenHeight - 62 - this.scrollY, 17);
					GameUtils.drawOutlinedText(graphics,
							"增加攻击" + this.owner.propertyFile.props[list[this.scrollIndex + this.cursorIndex][0] - 8][4],
							153, -1, GameData.smallFont, GameData.halfScreenWidth,
							GameData.screenHeight - 42 - this.scrollY, 17);
				} else if (this.tabIndex == 3) {
					graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
					GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.props[list[this.scrollIndex + this.cursorIndex][0] - 8][1] + "级可以装备",
							153, -1, GameData.smallFont, GameData.halfScreenWidth,
							GameData.screenHeight - 62 - this.scrollY, 17);
					GameUtils.drawOutlinedText(graphics,
							"增加防御" + this.owner.propertyFile.props[list[this.scrollIndex + this.cursorIndex][0] - 8][5],
							153, -1, GameData.smallFont, GameData.halfScreenWidth,
							GameData.screenHeight - 42 - this.scrollY, 17);
				}

				if (this.equipStep == 1) {
					this.drawPanel(graphics, 82, 149, 60, 45);
					graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
					GameUtils.drawOutlinedText(graphics, "装备", 153, -1, GameData.smallFont,
							115 + this.popupX, 153 + this.popupY, 17);
					GameUtils.drawOutlinedText(graphics, "离开", 153, -1, GameData.smallFont,
							115 + this.popupX, 173 + this.popupY, 17);
					graphics.drawImage(this.pointerImage, 72 + this.popupX, 155 + this.subCursor * 20 + this.popupY, 0);
				}
			}

			// Drawn only in tabs 0 to 3; the inventory tab shows its results through actionState 2
			// instead.
			if (this.useSuccess) {
				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				GameUtils.drawOutlinedText(graphics, "装备成功", 153, -1, GameData.smallFont,
						GameData.halfScreenWidth, GameData.screenHeight - 50 - this.scrollY, 17);
			}
		}

		// Unlike useSuccess, these two messages are drawn in whatever tab is active.
		if (this.levelTooLow) {
			graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameUtils.drawOutlinedText(graphics, "等级不够", 153, -1, GameData.smallFont,
					GameData.halfScreenWidth, GameData.screenHeight - 50 - this.scrollY, 17);
		}

		if (this.cannotUse) {
			graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameUtils.drawOutlinedText(graphics, "无法使用", 153, -1, GameData.smallFont,
					GameData.halfScreenWidth, GameData.screenHeight - 50 - this.scrollY, 17);
		}

		// Inventory rows start at tileMap row 1. The loop bound of length minus 1 shows only one
		// row when there is a single item. A row with a code below 40 is skipped but still uses up
		// one of the two slots.
		if (this.tabIndex == 4) {
			graphics.translate(0, this.scrollY << 3);
			i = this.scrollIndex + 1;

			for (int idx = 0; idx < 2 && idx < GameData.tileMap.length - 1; ++idx) {
				if (GameData.tileMap[i][0] >= 40) {
					graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
					// This test cannot pass inside the check for 40 or more, so names always come
					// from names at code minus 40.
					if (GameData.tileMap[i][0] < 8) {
						GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.nodes[GameData.tileMap[i][0]], 153,
								-1, GameData.smallFont, 70 + this.scrollX, 92 + idx * 20, 0);
					} else {
						GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.names[GameData.tileMap[i][0] - 8 - 32], 153,
								-1, GameData.smallFont, 70 + this.scrollX, 92 + idx * 20, 0);
					}

					// Column 1 of the row, drawn as digits at the right edge, is the count that
					// reduceCount lowers when the item is used.
					GameUtils.drawDigitSprites(graphics, this.digitImage, 160 + this.scrollX, 97 + idx * 20, 5, 7,
							GameUtils.digitCount(GameData.tileMap[i][1]), GameData.tileMap[i][1]);
				}

				++i;
			}

			graphics.translate(0, -(this.scrollY << 3));
			if (this.inSubMenu && !this.actionDone) {
				graphics.translate(0, this.scrollY << 3);
				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				graphics.drawImage(this.pointerImage, 55, 97 + this.cursorIndex * 20, 0);
				graphics.translate(0, -(this.scrollY << 3));
				// Only codes 40 to 71 get a detail text. i becomes the code minus 40, so code 41
				// gives offset 1.
				if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] >= 40
						&& GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] < 72) {
					i = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 8 - 32;
					switch (i) {
						case 0:
						case 1:
						case 2:
							// Offsets 0 to 2 restore (i + 1) * 10 percent of max HP: code 40 gives
							// 10 percent and code 42 gives 30 percent.
							GameUtils.drawOutlinedText(graphics, "恢复生命" + (i + 1) + "成", 153, -1,
									GameData.smallFont, GameData.halfScreenWidth, GameData.screenHeight - 50 - this.scrollY * 2, 17);
							// Cases 0 to 2 fall through into the empty cases. healAmount is set here
							// while painting and read later when the item is used; it is based on
							// charIndex, not the party-member index.
							this.healAmount = Hero.maxStats[this.charIndex][0] * ((i + 1) * 10) / 100;
						case 3:
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
						case 15:
						case 16:
						case 17:
						case 18:
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
						case 27:
						case 28:
						case 29:
						case 30:
						default:
							break;
						case 25:
							GameUtils.drawOutlinedText(graphics, "目前" + GameData.difficulty + "倍经验", 153, -1,
									GameData.smallFont, GameData.halfScreenWidth, GameData.screenHeight - 50 - this.scrollY * 2, 17);
							break;
						case 26:
							GameUtils.drawOutlinedText(graphics, "使用后一定时间不遇敌", 153, -1,
									GameData.smallFont, GameData.halfScreenWidth, GameData.screenHeight - 50 - this.scrollY * 2, 17);
							break;
						case 31:
							GameUtils.drawOutlinedText(graphics, "以火药和暗器相", 153, -1, GameData.smallFont,
									GameData.halfScreenWidth, GameData.screenHeight - 62 - this.scrollY * 2, 17);
							GameUtils.drawOutlinedText(graphics, "结合的新型暗器", 153, -1, GameData.smallFont,
									GameData.halfScreenWidth, GameData.screenHeight - 42 - this.scrollY * 2, 17);
					}

					// i is the code minus 40. Offsets 3 to 12 read skillLevels group 0 at i-3, 13 to
					// 18 read group 1 at i-9, and 19 to 24 read group 2 at i-15.
					if (i > 2 && i <= 6) {
						GameUtils.drawOutlinedText(graphics, "辅助技能", 153, -1, GameData.smallFont,
								GameData.halfScreenWidth, GameData.screenHeight - 62 - this.scrollY * 2, 17);
						GameUtils.drawOutlinedText(graphics,
								"等级" + GameData.skillLevels[0][i - 3] + "熟练度" + GameData.skillUses[0][i - 3],
								153, -1, GameData.smallFont, GameData.halfScreenWidth,
								GameData.screenHeight - 42 - this.scrollY * 2, 17);
					} else if (i > 6 && i <= 12) {
						GameUtils.drawOutlinedText(graphics, "拳类技能", 153, -1, GameData.smallFont,
								GameData.halfScreenWidth, GameData.screenHeight - 62 - this.scrollY * 2, 17);
						GameUtils.drawOutlinedText(graphics,
								"等级" + GameData.skillLevels[0][i - 3] + "熟练度" + GameData.skillUses[0][i - 3],
								153, -1, GameData.smallFont, GameData.halfScreenWidth,
								GameData.screenHeight - 42 - this.scrollY * 2, 17);
					} else if (i > 12 && i <= 18) {
						GameUtils.drawOutlinedText(graphics, "刀类技能", 153, -1, GameData.smallFont,
								GameData.halfScreenWidth, GameData.screenHeight - 62 - this.scrollY * 2, 17);
						GameUtils.drawOutlinedText(graphics,
								"等级" + GameData.skillLevels[1][i - 9] + "熟练度" + GameData.skillUses[1][i - 9],
								153, -1, GameData.smallFont, GameData.halfScreenWidth,
								GameData.screenHeight - 42 - this.scrollY * 2, 17);
					} else if (i > 18 && i <= 24) {
						GameUtils.drawOutlinedText(graphics, "枪类技能", 153, -1, GameData.smallFont,
								GameData.halfScreenWidth, GameData.screenHeight - 62 - this.scrollY * 2, 17);
						GameUtils.drawOutlinedText(graphics,
								"等级" + GameData.skillLevels[2][i - 15] + "，熟练度" + GameData.skillUses[2][i - 15],
								153, -1, GameData.smallFont, GameData.halfScreenWidth,
								GameData.screenHeight - 42 - this.scrollY * 2, 17);
					} else if (i > 26 && i <= 30) {
						GameUtils.drawOutlinedText(graphics, "任务道具", 153, -1, GameData.smallFont,
								GameData.halfScreenWidth, GameData.screenHeight - 62 - this.scrollY * 2, 17);
						GameUtils.drawOutlinedText(graphics, "无法使用", 153, -1, GameData.smallFont,
								GameData.halfScreenWidth, GameData.screenHeight - 42 - this.scrollY * 2, 17);
					}
				} else {
					GameUtils.drawOutlinedText(graphics, "任务道具", 153, -1, GameData.smallFont,
							GameData.halfScreenWidth, GameData.screenHeight - 62 - this.scrollY * 2, 17);
					GameUtils.drawOutlinedText(graphics, "无法使用", 153, -1, GameData.smallFont,
							GameData.halfScreenWidth, GameData.screenHeight - 42 - this.scrollY * 2, 17);
				}
			}

			// Popups for the inventory tab. State 1 is shifted by offsetX and offsetY in addition
			// to popupX and popupY.
			switch (this.actionState) {
				case 0:
				default:
					break;
				case 1:
					graphics.translate(this.offsetX, this.offsetY);
					if (!this.inPartyPick) {
						this.drawPanel(graphics, 82, 149, 60, 45);
						graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
						GameUtils.drawOutlinedText(graphics, "使用", 153, -1, GameData.smallFont, 115 + this.popupX,
								153 + this.popupY, 17);
						GameUtils.drawOutlinedText(graphics, "离开", 153, -1, GameData.smallFont, 115 + this.popupX,
								173 + this.popupY, 17);
						graphics.drawImage(this.pointerImage, 72 + this.popupX, 155 + this.menuCursor * 20 + this.popupY, 0);
					} else {
						this.drawPanel(graphics, 82, 149, 60, 45);
						graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
						i = this.partyScroll;

						// Lists two member names starting at partyScroll, or one when partySize is
						// 1. partyCursor then marks the row.
						for (int idx = 0; idx < 2 && idx < GameData.partySize; ++idx) {
							GameUtils.drawOutlinedText(graphics,
									"" + this.memberNames[this.partyIndices[i]], 153, -1, GameData.smallFont,
									115 + this.popupX, 153 + idx * 20 + this.popupY, 17);
							++i;
						}

						graphics.drawImage(this.pointerImage, 72 + this.popupX, 155 + this.partyCursor * 20 + this.popupY, 0);
					}

					graphics.translate(-this.offsetX, -this.offsetY);
					break;
				case 2:
					graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
					graphics.setColor(16777215);
					// Only one result is shown, checked in this order: maxReached, useSuccess,
					// skillLearned, then proficiencyUp.
					if (this.maxReached) {
						resultText = "已到上限";
					} else if (this.useSuccess) {
						resultText = "使用成功";
					} else if (this.skillLearned) {
						resultText = "已掌握" + this.owner.propertyFile.names[this.selectedSkill - 8 - 32] + "技能";
					} else if (this.proficiencyUp) {
						resultText = "技能" + this.owner.propertyFile.names[this.selectedSkill - 8 - 32] + "熟练度增加";
					} else {
						resultText = null;
					}

					GameUtils.drawOutlinedText(graphics, resultText, 153, -1, GameData.smallFont, GameData.halfScreenWidth,
							GameData.screenHeight - 50 - this.scrollY * 2, 17);
			}
		}

		// Member 0 sees the skills of the current weaponKind group; other members see their own
		// allySkills row.
		if (this.tabIndex == 5) {
			switch (this.partyIndices[this.charIndex]) {
				case 0:
					if (GameData.skillCounts[GameData.weaponKind] > 0) {
						graphics.translate(0, this.scrollY << 3);
						i = this.scrollIndex;

						// i walks the skills row from scrollIndex and idx counts the rows drawn;
						// the loop stops after two rows or at skillCounts.
						for (int idx = 0; idx < 2 && idx < GameData.skillCounts[GameData.weaponKind] && i < GameData.skillCounts[GameData.weaponKind];
								++i) {
							graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
							GameUtils.drawOutlinedText(graphics, GameData.skillNames[GameData.weaponKind][GameData.skills[GameData.weaponKind][i]],
									153, -1, GameData.smallFont, 80 + this.scrollX, 92 + idx * 20, 0);
							++idx;
						}

						graphics.translate(0, -(this.scrollY << 3));
						if (this.inSubMenu) {
							graphics.translate(0, this.scrollY << 3);
							graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
							graphics.drawImage(this.pointerImage, 55 + this.scrollX, 95 + this.cursorIndex * 20, 0);
							graphics.translate(0, -(this.scrollY << 3));
							graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
							int skill = GameData.skills[GameData.weaponKind][this.cursorIndex + this.scrollIndex];
							// Ids 0 to 3 belong to group 0 in every kind, and the ids of groups 1
							// and 2 start at 4, so 4 is taken off before reading their
							// descriptions.
							i = GameData.weaponKind == 0 ? 0 : 4;
							if (skill == 12) {
								// Id 12 in groups 1 and 2 gives index 8, the last description of
								// those groups, and in group 0 the last description at index 12.
								description = skillDescriptions[GameData.weaponKind][skill - i];
							} else if (skill < 4) {
								description = skillDescriptions[0][skill] + "等级" + GameData.skillLevels[0][skill] + "；熟练度" + GameData.skillUses[0][skill];
							} else {
								// The description uses id minus the offset, but the level and
								// proficiency use the raw id. For weaponKind 1 and skill 6 this
								// reads skillDescriptions[1][2] and skillLevels[1][6].
								description = skillDescriptions[GameData.weaponKind][skill - i] + "等级" + GameData.skillLevels[GameData.weaponKind][skill] + "；熟练度" + GameData.skillUses[GameData.weaponKind][skill];
							}

							// The text starts at x 180 and moves 5 px left each tick as animTick
							// grows.
							GameUtils.drawOutlinedText(graphics, description, 153, -1, GameData.smallFont, 180 - this.animTick,
									GameData.screenHeight - 50 - this.scrollY * 2, 0);
						}
					}
					break;
				default:
					// Members 1 and 3 use description offset 0 and member 2 uses offset 4. Names
					// and descriptions come from group (member - 1) % 2.
					if (GameData.allySkillCounts[this.partyIndices[this.charIndex] - 1] > 0) {
						if (this.partyIndices[this.charIndex] - 1 == 0 || this.partyIndices[this.charIndex] - 1 == 2) {
							i = 0;
						} else {
							i = 4;
						}

						graphics.translate(0, this.scrollY << 3);
						int index = this.scrollIndex;

						for (int idx = 0; idx < 2 && idx < GameData.allySkillCounts[this.partyIndices[this.charIndex] - 1] && index < GameData.allySkillCounts[this.partyIndices[this.charIndex] - 1]; ++idx) {
							graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
							GameUtils.drawOutlinedText(graphics, GameData.skillNames[(this.partyIndices[this.charIndex] - 1) % 2][GameData.allySkills[this.partyIndices[this.charIndex] - 1][index]], 153, -1, GameData.smallFont, 80 + this.scrollX, 92 + idx * 20, 0);
							++index;
						}

						graphics.translate(0, -(this.scrollY << 3));
						if (this.inSubMenu) {
							graphics.translate(0, this.scrollY << 3);
							graphics.setClip(0, 0, 170, GameData.screenHeight);
							graphics.drawImage(this.pointerImage, 55 + this.scrollX, 95 + this.cursorIndex * 20, 0);
							graphics.translate(0, -(this.scrollY << 3));
							graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
							// Ally skill id 0 always shows the first description of group 0,
							// whatever the member's group.
							if (GameData.allySkills[this.partyIndices[this.charIndex] - 1][this.cursorIndex + this.scrollIndex] == 0) {
								description = skillDescriptions[0][0];
							} else {
								description = skillDescriptions[(this.partyIndices[this.charIndex] - 1) % 2][GameData.allySkills[this.partyIndices[this.charIndex] - 1][this.cursorIndex + this.scrollIndex] - i];
							}

							GameUtils.drawOutlinedText(graphics, description, 153, -1, GameData.smallFont, 180 - this.animTick,
									GameData.screenHeight - 50 - this.scrollY * 2, 0);
						}
					}
			}
		}

		// The help lines share the bottom area with the item and skill details, so they are drawn
		// only while no list has focus.
		if (!this.inSubMenu) {
			this.drawHelpText(graphics);
		}

	}

	/**
	 * Anchor 17 is Graphics.HCENTER | Graphics.TOP, so both lines are centered on halfScreenWidth.
	 */
	private void drawHelpText(Graphics graphics) {
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		GameUtils.drawOutlinedText(graphics, "左软键使用物品", 153, -1, GameData.smallFont, GameData.halfScreenWidth, GameData.screenHeight - 62 - this.scrollY * 2, 17);
		GameUtils.drawOutlinedText(graphics, "确认键切换人物", 153, -1, GameData.smallFont, GameData.halfScreenWidth, GameData.screenHeight - 42 - this.scrollY * 2, 17);
	}

	/**
	 * Handles one key press. The negative codes are raw device key codes; where a case also lists
	 * a Canvas.KEY_NUM constant, the number key does the same thing.
	 */
	public final void onKey(int key) {
		// While any result message is showing, every key is ignored until tick clears the flag.
		if (!this.maxReached && !this.useSuccess && !this.skillLearned && !this.levelTooLow && !this.cannotUse && !this.proficiencyUp) {
			int[][] list = null;
			// Picks the same list paint shows for tabs 0 to 3; for tabs 4 and 5 list stays null
			// and is not read.
			switch (this.tabIndex) {
				case 0:
					list = GameData.gloves;
					break;
				case 1:
					list = GameData.blades;
					break;
				case 2:
					list = GameData.spears;
					break;
				case 3:
					list = GameData.armors;
					break;
				default:
					list = null;
			}

			int healIndex;
			switch (key) {
				// Backs out one level. In the inventory tab, states 1 and 2 step back to the
				// previous state; without a focused list the menu hands control back through
				// GameScreen.setState(2).
				case -7:
					switch (this.tabIndex) {
						case 4:
							if (this.inSubMenu) {
								switch (this.actionState) {
									case 0:
										this.inSubMenu = false;
										this.cursorIndex = 0;
										this.scrollIndex = 0;
										break;
									case 1:
									case 2:
										--this.actionState;
										this.menuCursor = 0;
										break;
									default:
										break;
								}

								this.inPartyPick = false;
								this.partyCursor = 0;
								this.partyScroll = 0;
								return;
							}

							GameScreen.setState(2);
							return;
						case 5:
							if (this.inSubMenu) {
								break;
							}

							GameScreen.setState(2);
							return;
						default:
							if (!this.inSubMenu) {
								GameScreen.setState(2);
								return;
							}
					}

					// Reached for tabs 0 to 3 and 5 while a list has focus: focus is dropped and
					// the cursor returns to the top.
					this.inSubMenu = false;
					this.cursorIndex = 0;
					this.scrollIndex = 0;
					break;
				case -6:
					// Equipping is only offered for member 0. Other members on tabs 0 to 3 fall
					// through to the cannotUse branch further down.
					if (this.partyIndices[this.charIndex] == 0 && this.tabIndex <= 3) {
						if (!this.inSubMenu) {
							// An empty list cannot take focus.
							if (list.length > 0) {
								this.inSubMenu = true;
								this.equipStep = 0;
							}

							return;
						}

						// equipStep 0 means the list cursor is active. The first confirm opens the
						// equip/leave popup (equipStep 1), and a second confirm acts on subCursor.
						switch (this.equipStep) {
							default:
								break;
							case 0:
								this.subCursor = 0;
								this.equipStep = 1;
								break;
							case 1:
								this.inSubMenu = false;
								this.equipStep = 0;
								switch (this.subCursor) {
									case 0:
										switch (this.tabIndex) {
											case 0:
												// Equipping needs hero level 0 to be at least column
												// 1 of the item's props row. The row index is
												// the item code minus 8.
												if (this.hero.levels[0] < this.owner.propertyFile.props[GameData.gloves[this.scrollIndex + this.cursorIndex][0] - 8][1]) {
													this.levelTooLow = true;
													return;
												}

												// The piece being replaced is first put back into
												// its list by returnEquippedWeapon, using the old weaponId.
												// Only then are the new code and level stored and
												// the chosen row removed. Reversing these steps
												// would lose the old piece.
												returnEquippedWeapon();
												GameData.weaponId = GameData.gloves[this.scrollIndex + this.cursorIndex][0];
												GameData.weaponLevel = GameData.gloves[this.scrollIndex + this.cursorIndex][1];
												GameData.weaponKind = this.tabIndex;
												Hero.initAttackStat(this.owner.propertyFile.props[GameData.gloves[this.scrollIndex + this.cursorIndex][0] - 8][4], GameData.gloves[this.scrollIndex + this.cursorIndex][1]);
												GameData.gloves = GameUtils.removePair(GameData.gloves[this.scrollIndex + this.cursorIndex][0], GameData.gloves[this.scrollIndex + this.cursorIndex][1], GameData.gloves);
												break;
											case 1:
												if (this.hero.levels[0] < this.owner.propertyFile.props[GameData.blades[this.scrollIndex + this.cursorIndex][0] - 8][1]) {
													this.levelTooLow = true;
													return;
												}

												returnEquippedWeapon();
												GameData.weaponId = GameData.blades[this.scrollIndex + this.cursorIndex][0];
												GameData.weaponLevel = GameData.blades[this.scrollIndex + this.cursorIndex][1];
												GameData.weaponKind = this.tabIndex;
												Hero.initAttackStat(this.owner.propertyFile.props[GameData.blades[this.scrollIndex + this.cursorIndex][0] - 8][4], GameData.blades[this.scrollIndex + this.cursorIndex][1]);
												GameData.blades = GameUtils.removePair(GameData.blades[this.scrollIndex + this.cursorIndex][0], GameData.blades[this.scrollIndex + this.cursorIndex][1], GameData.blades);
												break;
											case 2:
												if (this.hero.levels[0] < this.owner.propertyFile.props[GameData.spears[this.scrollIndex + this.cursorIndex][0] - 8][1]) {
													this.levelTooLow = true;
													return;
												}

												returnEquippedWeapon();
												GameData.weaponId = GameData.spears[this.scrollIndex + this.cursorIndex][0];
												GameData.weaponLevel = GameData.spears[this.scrollIndex + this.cursorIndex][1];
												GameData.weaponKind = this.tabIndex;
												Hero.initAttackStat(this.owner.propertyFile.props[GameData.spears[this.scrollIndex + this.cursorIndex][0] - 8][4], GameData.spears[this.scrollIndex + this.cursorIndex][1]);
												GameData.spears = GameUtils.removePair(GameData.spears[this.scrollIndex + this.cursorIndex][0], GameData.spears[this.scrollIndex + this.cursorIndex][1], GameData.spears);
												break;
											case 3:
												if (this.hero.levels[0] < this.owner.propertyFile.props[GameData.armors[this.scrollIndex + this.cursorIndex][0] - 8][1]) {
													this.levelTooLow = true;
													return;
												}

												// Slot 3 keeps its own pair in armorId and armorLevel.
												// The old pair is appended before the new one is
												// read at the same index; appending at the end
												// leaves that index unchanged.
												GameData.armors = GameUtils.appendPair(GameData.armorId, GameData.armorLevel, GameData.armors);
												GameData.armorId = GameData.armors[this.scrollIndex + this.cursorIndex][0];
												GameData.armorLevel = GameData.armors[this.scrollIndex + this.cursorIndex][1];
												Hero.initDefenseStat(this.owner.propertyFile.props[GameData.armors[this.scrollIndex + this.cursorIndex][0] - 8][5], GameData.armors[this.scrollIndex + this.cursorIndex][1]);
												GameData.armors = GameUtils.removePair(GameData.armors[this.scrollIndex + this.cursorIndex][0], GameData.armors[this.scrollIndex + this.cursorIndex][1], GameData.armors);
										}

										// After a successful equip the list cursor goes back to
										// the top, and useSuccess shows its message until tick
										// clears it after 20 ticks.
										this.scrollIndex = 0;
										this.cursorIndex = 0;
										this.useSuccess = true;
										break;
									case 1:
										this.equipStep = 0;
										this.subCursor = 0;
										this.scrollIndex = 0;
								}
						}

						return;
					}

					if (this.tabIndex == 4) {
						if (!this.inSubMenu) {
							// A length of 1 means only row 0 exists, so there is no item to focus.
							if (GameData.tileMap.length > 1) {
								this.actionState = 0;
								this.cursorIndex = 0;
								this.scrollIndex = 0;
								this.inSubMenu = true;
							}

							return;
						}

						// Codes 65 and 67 or more do nothing when confirmed.
						if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 8 - 32 >= 27 || GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] == 65) {
							return;
						}

						switch (this.actionState) {
							case 0:
								// Members other than 0 can only open the popup for offsets below
								// 3, which are the heal items.
								if (GameData.tileMap.length != 1 && (this.partyIndices[this.charIndex] == 0 || GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 8 - 32 < 3)) {
									this.actionState = 1;
									this.menuCursor = 0;
									return;
								}
								break;
							case 1:
								switch (this.menuCursor) {
									case 0:
										// With a one-member party (partySize 1) a heal goes
										// straight to that member. With more members, menuCursor
										// is set to 2 so the next confirm runs the party-pick
										// branch.
										if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] > 8 && GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] < 43) {
											if (GameData.partySize == 1) {
												this.actionState = 2;
												this.menuCursor = 0;
												this.actionDone = true;
												if (Hero.baseStats[0][0] < Hero.maxStats[0][0]) {
													// healAmount is worked out in paint as a share of max
													// HP, not here. For code 41, offset 1 gives 20
													// percent, so a max HP of 250 yields 50. HP is
													// capped at max afterwards.
													Hero.baseStats[0][0] += this.healAmount;
													if (Hero.baseStats[0][0] > Hero.maxStats[0][0]) {
														Hero.baseStats[0][0] = Hero.maxStats[0][0];
													}

													this.useSuccess = true;
												} else {
													this.maxReached = true;
												}

												// A count of 1 means this use removes the row, so
												// the cursor is reset and focus is dropped if no
												// items are left.
												if (this.useSuccess) {
													if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][1] != 1) {
														GameUtils.reduceCount(GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0], 1);
														return;
													}

													this.menuCursor = 0;
													GameUtils.reduceCount(GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0], 1);
													this.cursorIndex = 0;
													this.scrollIndex = 0;
													if (GameData.tileMap.length == 1) {
														this.inSubMenu = false;
													}
												}
											} else {
												this.inPartyPick = true;
												this.menuCursor = 2;
											}
										} else if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] > 8 && GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] >= 3 && GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] < 65) {
											this.actionState = 2;
											this.menuCursor = 0;
											this.actionDone = true;
											// Codes 43 to 46 are skill ids 0 to 3. Only group 0 is
											// checked for a known skill, but a new one is added to
											// every group.
											if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] <= 46) {
												this.selectedSkill = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0];

												// If the skill is already in skills group 0, the
												// item raises its proficiency and is used up.
												// Otherwise the skill id (code minus 43) is added at
												// the end of every group.
												for (int index = 0; index < GameData.skillCounts[0]; ++index) {
													if (GameData.skills[0][index] == GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 43) {
														addProficiency(0, GameData.skills[0][index]);
														this.proficiencyUp = true;
														this.consumeSelectedItem();
														return;
													}
												}

												for (int index = 0; index < GameData.skillCounts.length; ++index) {
													// This writes at index skillCounts[g] and then grows
													// the count, so each skills row needs spare room
													// beyond the current size. There is no bounds check
													// here.
													GameData.skills[index][GameData.skillCounts[index]] = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 43;
													++GameData.skillCounts[index];
												}

												this.skillLearned = true;
											} else {
												// Codes 47 to 52 are group 0 skills with ids 4 to 9,
												// learned into group 0 only.
												if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] > 46 && GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] <= 52) {
													this.selectedSkill = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0];

													for (int idx = 0; idx < GameData.skillCounts[0]; ++idx) {
														if (GameData.skills[0][idx] == GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 43) {
															addProficiency(0, GameData.skills[0][idx]);
															this.proficiencyUp = true;
															this.consumeSelectedItem();
															return;
														}
													}

													this.skillLearned = true;
													GameData.skills[0][GameData.skillCounts[0]] = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 43;
													++GameData.skillCounts[0];
												} else if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] > 52 && GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] <= 58) {
													this.selectedSkill = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0];

													for (int idx = 0; idx < GameData.skillCounts[1]; ++idx) {
														// Group 1 skill ids are code minus 49, so codes 53
														// to 58 map to ids 4 to 9. When already known,
														// proficiency gets an extra +30 on top of
														// addProficiency's own +30, within its cap.
														if (GameData.skills[1][idx] == GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 49) {
															GameData.skillUses[1][GameData.skills[1][idx]] += 30;
															addProficiency(1, GameData.skills[1][idx]);
															this.proficiencyUp = true;
															this.consumeSelectedItem();
															return;
														}
													}

													this.skillLearned = true;
													GameData.skills[1][GameData.skillCounts[1]] = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 49;
													++GameData.skillCounts[1];
												} else if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] > 58 && GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] <= 64) {
													this.selectedSkill = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0];

													for (int idx = 0; idx < GameData.skillCounts[2]; ++idx) {
														if (GameData.skills[2][idx] == GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 55) {
															addProficiency(2, GameData.skills[2][idx]);
															this.proficiencyUp = true;
															this.consumeSelectedItem();
															return;
														}
													}

													this.skillLearned = true;
													GameData.skills[2][GameData.skillCounts[2]] = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 55;
													++GameData.skillCounts[2];
												}
											}

											// Every learn branch ends here, so the item is used up
											// after any learning branch and after a code in 43 to
											// 64 that matched none of them.
											this.consumeSelectedItem();
										} else if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] == 66) {
											// Code 66 loads a banner and sets GameData.stealthSteps to
											// 100. It never calls reduceCount, so the item stays
											// in the list.
											this.owner.stealthImage = GameUtils.loadImage("/skill1/13.png");
											GameData.stealthSteps = 100;
											this.useSuccess = true;
											this.actionDone = true;
											this.menuCursor = 0;
											this.actionState = 2;
											this.cursorIndex = 0;
											this.scrollIndex = 0;
											if (GameData.tileMap.length == 1) {
												this.inSubMenu = false;
											}
										}
										break;
									case 1:
										// Leaving the popup keeps focus on the list unless it has
										// become empty.
										if (GameData.tileMap.length == 1) {
											this.inSubMenu = false;
										}

										this.actionState = 0;
										this.menuCursor = 0;
										this.scrollIndex = 0;
										this.cursorIndex = 0;
										break;
									// Heal for the member chosen in the party list. The amount is
									// worked out here from the code: code 41 gives offset 1, so 20
									// percent, and a max HP of 300 gives 60.
									case 2:
										this.actionState = 2;
										this.menuCursor = 0;
										this.actionDone = true;
										if (Hero.baseStats[this.partyIndices[this.partyScroll + this.partyCursor]][0] < Hero.maxStats[this.partyIndices[this.partyScroll + this.partyCursor]][0]) {
											healIndex = GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0] - 8 - 32;
											this.healAmount = Hero.maxStats[this.partyIndices[this.partyScroll + this.partyCursor]][0] * ((healIndex + 1) * 10) / 100;
											Hero.baseStats[this.partyIndices[this.partyScroll + this.partyCursor]][0] += this.healAmount;
											if (Hero.baseStats[this.partyIndices[this.partyScroll + this.partyCursor]][0] > Hero.maxStats[this.partyIndices[this.partyScroll + this.partyCursor]][0]) {
												Hero.baseStats[this.partyIndices[this.partyScroll + this.partyCursor]][0] = Hero.maxStats[this.partyIndices[this.partyScroll + this.partyCursor]][0];
											}

											this.useSuccess = true;
										} else {
											this.cursorIndex = 0;
											this.scrollIndex = 0;
											this.maxReached = true;
										}

										// The party list closes whether or not the heal happened.
										this.inPartyPick = false;
										this.partyCursor = 0;
										this.partyScroll = 0;
										if (this.useSuccess) {
											if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][1] != 1) {
												GameUtils.reduceCount(GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0], 1);
											} else {
												this.menuCursor = 0;
												GameUtils.reduceCount(GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0], 1);
												this.cursorIndex = 0;
												this.scrollIndex = 0;
												if (GameData.tileMap.length == 1) {
													this.inSubMenu = false;
												}
											}

											this.cursorIndex = 0;
											this.scrollIndex = 0;
										}
								}
								break;
							case 2:
								// In the result state, menuCursor 1 goes back to the use popup.
								if (this.menuCursor == 1) {
									this.actionState = 1;
									this.menuCursor = 0;
									return;
								}

								if (this.useSuccess) {
									if (GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][1] == 1) {
										this.actionState = 0;
										this.menuCursor = 0;
										GameUtils.reduceCount(GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0], 1);
										this.cursorIndex = 0;
										this.scrollIndex = 0;
										if (GameData.tileMap.length == 1) {
											this.inSubMenu = false;
										}
									} else {
										GameUtils.reduceCount(GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0], 1);
									}
								}
						}

						return;
					}

					// Confirm on a tab other than 4 or 5 shows the cannotUse message; for tabs 0
					// to 3 this only happens for members other than 0.
					if (this.tabIndex != 5) {
						this.cannotUse = true;
						return;
					}

					// On the skill tab, confirm only gives the list focus and restarts the
					// description scroll. Member 0 needs at least one skill in the current
					// weaponKind group.
					switch (this.partyIndices[this.charIndex]) {
						default:
							if (!this.inSubMenu) {
								this.animTick = 0;
								this.inSubMenu = true;
								this.cursorIndex = 0;
							}
							break;
						case 0:
							if (GameData.skillCounts[GameData.weaponKind] > 0 && !this.inSubMenu) {
								this.animTick = 0;
								this.inSubMenu = true;
								this.cursorIndex = 0;
							}
					}

					return;
				case -5:
				case Canvas.KEY_NUM5:
					if (!this.inSubMenu) {
						// Changing member also goes back to tab 0 with the cursor at the top.
						++this.charIndex;
						this.cursorIndex = 0;
						this.scrollIndex = 0;
						this.tabIndex = 0;
						// charIndex wraps at partySize, which is also the length of partyIndices.
						if (this.charIndex == GameData.partySize) {
							this.charIndex = 0;
						}
					}
					break;
				case -4:
				case Canvas.KEY_NUM6:
					if (!this.inSubMenu) {
						// Tabs wrap: 5 moves to 0, and the left key moves 0 to 5.
						this.tabIndex = ++this.tabIndex > 5 ? 0 : this.tabIndex;
						this.animTick = 0;
					}
					break;
				case -3:
				case Canvas.KEY_NUM4:
					if (!this.inSubMenu) {
						this.tabIndex = --this.tabIndex < 0 ? 5 : this.tabIndex;
						this.animTick = 0;
					}
					break;
				case -2:
				case Canvas.KEY_NUM8:
					if (!this.inSubMenu) {
						break;
					}

					if (this.tabIndex < 4) {
						switch (this.equipStep) {
							default:
								break;
							case 0:
								if (list.length > 1) {
									++this.cursorIndex;
									// The cursor moves within the two visible rows and then
									// scrolls. scrollIndex stops at length minus 2: with 5 rows it
									// stops at 3, showing rows 3 and 4.
									if (this.cursorIndex > 1 || this.cursorIndex > list.length) {
										--this.cursorIndex;
										++this.scrollIndex;
										if (this.scrollIndex > list.length - 2) {
											--this.scrollIndex;
										}
									}
								} else {
									this.cursorIndex = 0;
								}
								break;
							case 1:
								++this.subCursor;
								if (this.subCursor > 1) {
									this.subCursor = 0;
								}
						}
					} else if (this.tabIndex == 4) {
						if (!this.inPartyPick) {
							switch (this.actionState) {
								case 0:
									// At least two items (length above 2) are needed to move.
									// Because row 0 is not listed, scrollIndex stops at length
									// minus 3: with length 5, rows 3 and 4 are the last two shown.
									if (GameData.tileMap.length > 2) {
										++this.cursorIndex;
										if (this.cursorIndex <= 1 && this.cursorIndex <= GameData.tileMap.length - 1) {
											break;
										}

										--this.cursorIndex;
										++this.scrollIndex;
										if (this.scrollIndex > GameData.tileMap.length - 3) {
											--this.scrollIndex;
										}
									} else {
										this.cursorIndex = 0;
									}
									break;
								case 1:
								case 2:
									// The two-entry popup cursor wraps between 0 and 1.
									++this.menuCursor;
									if (this.menuCursor > 1) {
										this.menuCursor = 0;
									}
							}
						} else {
							++this.partyCursor;
							// The party list scrolls the same way, with partyScroll capped at
							// partySize minus 2.
							if (this.partyCursor <= 1 && this.partyCursor <= GameData.partySize - 1) {
								break;
							}

							--this.partyCursor;
							++this.partyScroll;
							if (this.partyScroll > GameData.partySize - 2) {
								--this.partyScroll;
							}
						}
					} else if (this.tabIndex == 5) {
						switch (this.partyIndices[this.charIndex]) {
							default:
								this.animTick = 0;
								++this.cursorIndex;
								// The skill list for a non-zero member is indexed by that member's
								// partyIndices value minus 1 in allySkillCounts and allySkills.
								if (this.cursorIndex <= GameData.allySkillCounts[this.partyIndices[this.charIndex] - 1] - 1 && this.cursorIndex <= 1) {
									break;
								}

								--this.cursorIndex;
								++this.scrollIndex;
								if (this.scrollIndex > GameData.allySkillCounts[this.partyIndices[this.charIndex] - 1] - 2) {
									--this.scrollIndex;
								}
								break;
							case 0:
								if (GameData.skillCounts[GameData.weaponKind] > 0) {
									this.animTick = 0;
									++this.cursorIndex;
									if (this.cursorIndex <= GameData.skillCounts[GameData.weaponKind] - 1 && this.cursorIndex <= 1) {
										break;
									}

									--this.cursorIndex;
									++this.scrollIndex;
									if (this.scrollIndex > GameData.skillCounts[GameData.weaponKind] - 2) {
										--this.scrollIndex;
									}
								}
						}
					}
					break;
				case -1:
				case Canvas.KEY_NUM2:
					if (this.inSubMenu) {
						if (this.tabIndex < 4) {
							switch (this.equipStep) {
								case 0:
									if (list.length > 1) {
										--this.cursorIndex;
										if (this.cursorIndex < 0) {
											this.cursorIndex = 0;
											--this.scrollIndex;
											if (this.scrollIndex < 0) {
												this.scrollIndex = 0;
											}
										}
									} else {
										this.cursorIndex = 0;
									}
									break;
								case 1:
									--this.subCursor;
									if (this.subCursor < 0) {
										this.subCursor = 1;
									}
							}
						} else if (this.tabIndex == 4) {
							if (!this.inPartyPick) {
								switch (this.actionState) {
									default:
										break;
									case 0:
										if (GameData.tileMap.length > 2) {
											--this.cursorIndex;
											if (this.cursorIndex < 0) {
												this.cursorIndex = 0;
												--this.scrollIndex;
												if (this.scrollIndex < 0) {
													this.scrollIndex = 0;
												}
											}
										} else {
											this.cursorIndex = 0;
										}
										break;
									case 1:
										--this.menuCursor;
										if (this.menuCursor < 0) {
											this.menuCursor = 1;
										}
										break;
									case 2:
										--this.menuCursor;
										if (this.menuCursor < 0) {
											this.menuCursor = 1;
										}
								}
							} else {
								--this.partyCursor;
								if (this.partyCursor < 0) {
									this.partyCursor = 0;
									--this.partyScroll;
									if (this.partyScroll < 0) {
										this.partyScroll = 0;
									}
								}
							}
						} else if (this.tabIndex == 5) {
							// Moving up only needs the lower bound of 0, so no skill count is
							// checked.
							this.animTick = 0;
							--this.cursorIndex;
							if (this.cursorIndex < 0) {
								this.cursorIndex = 0;
								--this.scrollIndex;
								if (this.scrollIndex < 0) {
									this.scrollIndex = 0;
								}
							}
						}
					}
			}
		}

	}

	/**
	 * Uses up one of the selected item. Comparing tileMap.length before and after shows whether
	 * reduceCount removed the row; only then is the cursor reset, with focus dropped once only row
	 * 0 is left.
	 */
	private void consumeSelectedItem() {
		int length = GameData.tileMap.length;
		GameUtils.reduceCount(GameData.tileMap[this.scrollIndex + this.cursorIndex + 1][0], 1);
		if (length != GameData.tileMap.length) {
			this.menuCursor = 0;
			this.cursorIndex = 0;
			this.scrollIndex = 0;
			if (GameData.tileMap.length == 1) {
				this.inSubMenu = false;
			}
		}

	}

	/**
	 * Draws a 2-px strip above and below a filled body, all shifted by popupX and popupY.
	 * drawPanel(82, 149, 60, 45) with the default offsets (20, -15) gives strips at y 134 and 181
	 * around a body spanning y 136 to 180, starting at x 102.
	 */
	private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(11879448);
		graphics.setClip(0, 0, 176, 208);
		graphics.fillRect(x + this.popupX, y + this.popupY, width, 2);
		graphics.fillRect(x + this.popupX, y + height + 2 + this.popupY, width, 2);
		graphics.setColor(5338267);
		graphics.fillRect(x + this.popupX, y + 2 + this.popupY, width, height);
	}

	/**
	 * Called once per frame. It advances the animations and ends whichever message timeout applies
	 * to the current tab.
	 */
	public final void tick() {
		if (++this.frameCounter > 100000) {
			this.frameCounter = 0;
		}

		this.bgScroll -= 5;
		if (this.bgScroll <= -15) {
			this.bgScroll = 0;
		}

		// cannotUse times out in any tab after 20 ticks and also drops list focus.
		if (this.cannotUse) {
			++this.timer;
			if (this.timer >= 20) {
				this.actionState = -1;
				this.inSubMenu = false;
				this.timer = 0;
				this.cannotUse = false;
				this.scrollIndex = 0;
				this.cursorIndex = 0;
				this.resetState();
			}
		}

		// In tabs 0 to 3 the equip and level messages share the 20-tick timeout, and animTick
		// keeps running.
		if (this.tabIndex < 4) {
			if (this.useSuccess || this.levelTooLow) {
				++this.timer;
				if (this.timer >= 20) {
					this.actionState = -1;
					this.inSubMenu = false;
					this.timer = 0;
					this.useSuccess = false;
					this.scrollIndex = 0;
					this.cursorIndex = 0;
					this.resetState();
				}
			}

			this.animTick += 5;
			if (this.animTick < 450) {
				return;
			}
		} else {
			// The inventory result state ends after 20 ticks; animTick does not move in this tab.
			if (this.tabIndex == 4) {
				if (this.actionState == 2) {
					++this.timer;
					if (this.timer >= 20) {
						this.timer = 0;
						this.useSuccess = false;
						this.maxReached = false;
						this.actionDone = false;
						this.inSubMenu = false;
						this.actionState = -1;
						this.resetState();
						return;
					}
				}

				return;
			}

			// On the skill tab the description only scrolls while the list has focus.
			if (this.tabIndex != 5 || !this.inSubMenu) {
				return;
			}

			this.animTick += 5;
			if (this.animTick < 450) {
				return;
			}
		}

		// Reached only after animTick has reached 450, so the scroll starts again from the right
		// edge.
		this.animTick = 0;
	}

	/**
	 * Clears both cursors, the party-list position and all six result flags. tick calls it when a
	 * timeout ends.
	 */
	private void resetState() {
		this.scrollIndex = 0;
		this.cursorIndex = 0;
		this.partyCursor = 0;
		this.partyScroll = 0;
		this.maxReached = false;
		this.useSuccess = false;
		this.skillLearned = false;
		this.cannotUse = false;
		this.levelTooLow = false;
		this.proficiencyUp = false;
	}

	/**
	 * Performs one stage per call and returns true once loading is done. Stages 0, 1, 2 and 4 only
	 * advance the counter. At stage 7 loadStage is not advanced, so any further call rebuilds the
	 * party list and returns true again.
	 */
	public final boolean loadStep() {
		switch (this.loadStage) {
			case 0:
			case 1:
			case 2:
			case 4:
			default:
				break;
			case 3:
				this.loadImages();
				break;
			case 5:
				// On a 240 by 320 screen this gives offsetX 32 and offsetY (320 - 204) / 2 = 58,
				// so scrollX is 16 and scrollY is 7.
				if (GameData.screenWidth > 176) {
					this.offsetX = (GameData.screenWidth - 176) / 2;
				}

				if (GameData.screenHeight > 208) {
					this.offsetY = (GameData.screenHeight - 204) / 2;
				}

				this.scrollX = this.offsetX >> 1;
				this.scrollY = this.offsetY >> 3;
				break;
			case 6:
				// Any player already running is stopped and closed before a new one is created, so
				// only one is kept in GameState.music.
				if (GameState.soundEnabled) {
					if (GameState.music != null) {
						GameState.music.stop();
						GameState.music.close();
						GameState.music = null;
					}

					GameState.music = new SoundPlayer("/0.mid", 0, -1);
					GameState.music.play();
				}
				break;
			case 7:
				this.buildPartyList();
				return true;
		}

		++this.loadStage;
		return false;
	}

	/**
	 * group selects the row of skillUses and skillLevels, and index is the skill's column in that
	 * row.
	 */
	private static void addProficiency(int group, int index) {
		// Adds 30 and caps at 300. From 90 it reaches 120 and the level becomes 1; from 280 it
		// would reach 310, is capped at 300 and the level becomes 2. Totals of 100 or less leave
		// the level unchanged.
		GameData.skillUses[group][index] += 30;
		if (GameData.skillUses[group][index] >= 300) {
			GameData.skillUses[group][index] = 300;
		}

		// The level is 1 when proficiency is above 100, and 2 once it reaches the cap of 300.
		if (GameData.skillUses[group][index] > 100 && GameData.skillUses[group][index] < 300) {
			GameData.skillLevels[group][index] = 1;
		} else if (GameData.skillUses[group][index] >= 300) {
			GameData.skillLevels[group][index] = 2;
		}
	}

	/**
	 * Entry 0 is always member 0. The others come from non-zero partyMembers in order, up to partySize
	 * entries in all. If there are too few, the remaining slots stay 0.
	 */
	private void buildPartyList() {
		int count = 1;
		// partySize must be at least 1, because entry 0 is written before the loop.
		this.partyIndices = new int[GameData.partySize];
		this.partyIndices[0] = 0;

		for (int idx = 0; idx < GameData.partyMembers.length; ++idx) {
			if (GameData.partyMembers[idx] != 0 && count < GameData.partySize) {
				this.partyIndices[count] = GameData.partyMembers[idx];
				++count;
			}
		}

	}

	/**
	 * digitImage and numberImage are loaded from the same path as two separate images.
	 */
	private void loadImages() {
		this.shopFrameImage = GameUtils.loadImage("/shangdian1/20.png");
		this.arrowImage = GameUtils.loadImage("/shangdian1/jiantou.png");
		this.digitImage = GameUtils.loadImage("/zhandou1/shuzi.png");
		this.fireImage = GameUtils.loadImage("/shangdian1/huo.png");
		this.glyphImage = GameUtils.loadImage("/zhandou1/zi.png");
		this.hpBarImage = GameUtils.loadImage("/zhandou1/xuekuang.png");
		this.frameImage = GameUtils.loadImage("/u/2.png");
		this.numberImage = GameUtils.loadImage("/zhandou1/shuzi.png");
		this.coinImage = GameUtils.loadImage("/shangdian1/tongqian.png");
		this.gaugeImage = GameUtils.loadImage("/shangdian1/yuanpan.png");
		this.pointerImage = GameUtils.loadImage("/zhandou1/zhizhen.png");
		this.iconImage = GameUtils.loadImage("/shangdian1/tubiao.png");
	}

	/**
	 * Drops every image reference, stops and closes the music, then asks for a garbage collection.
	 * loadStage stays at 7, so a later loadStep call rebuilds the party list but does not load the
	 * images again.
	 */
	public final void releaseImages() {
		this.coinImage = null;
		this.numberImage = null;
		this.gaugeImage = null;
		this.pointerImage = null;
		this.iconImage = null;
		this.fireImage = null;
		this.glyphImage = null;
		this.hpBarImage = null;
		this.shopFrameImage = null;
		this.frameImage = null;
		this.arrowImage = null;
		this.digitImage = null;
		if (GameState.music != null) {
			GameState.music.stop();
			GameState.music.close();
			GameState.music = null;
		}

		System.gc();
	}
}
