package game.ui;

import control.GameState;
import control.store.SingleRecordStore;
import game.data.TileMap;
import game.data.TiledSprite;
import game.data2.GameData;
import game.data2.GameUtils;
import game.data2.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.data2.FrameRenderer;
import java.util.Random;
import java.io.InputStream;
import control.GameMIDlet;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Grid battle canvas (the constructor with a GameScreen owner, polled through load()) and
 * the splash canvas (the constructor with a MIDlet) in one class.
 *
 * Builds the battle's ally and enemy sprites, places them on the tile grid, then runs a turn's
 * actions from key presses through a state machine held in keyState. createUnits and
 * createEnemies read the unit selections and enemy data, put each sprite at the spawn cell and
 * write a marker into tiles, which later steps read and rewrite as units move. handleKey
 * dispatches on keyState: the action menu starts a path search, and the later states pick a
 * destination from the searched nodes, then a facing, an attack direction, a skill or a target.
 * Each finished step hands control on by setting keyState to -1, with pendingState and phase
 * naming what comes next. A dialog layer is checked after every key, and resetDialog closes it.
 *
 * 战斗界面控制器。
 *
 * 按键状态机（keyState 值）：
 *   0: 行动菜单（移动/休息/技能）
 *   2: 地图内光标移动 + 确认移动
 *   3: 移动后选择朝向
 *   8: 选择攻击方向
 *   14: 技能选择
 *   16: 选择目标单位
 *
 * Draws one frame of a tile-based battle scene on a MIDP Canvas: a wrapping background, player and
 * enemy unit sprites, effects for the current phase, health bars, floating numbers, result banners
 * and a purchase dialog. renderScene changes no game state except the loop field currentPathNode;
 * other code must fill every field it reads before it is called. The integer phase picks which
 * effect, overlay and banner branches run, and dialogOpen with dialogStage picks between the
 * bottom panel and the dialog box. Layers are drawn in a fixed order, so anything drawn later
 * covers anything drawn earlier.
 *
 * Runs one battle screen on a MIDP canvas. tick is called once per tick and advances a state
 * machine keyed by pendingState. Its steps scroll the view to a unit, search the move range over
 * the tile grid, resolve ally and enemy attacks, play hit and death animations, and switch to the
 * next game state when the battle ends. A sprite's pixel position maps to a tiles cell by adding
 * offsetX/offsetY (or the enemy offsets) and dividing by 16. Ally stats live in
 * Hero.baseStats, enemy stats in unitStats, and upgradeUnit writes level-ups to the GameData
 * tables. While dialogOpen is set, tick handles only the dialog result, and paintPanel and
 * paintStatusBar draw with the images loadImages fills.
 *
 * All battle state is kept in instance fields that tick, the attack and death handlers and the
 * paint methods read and write directly between ticks.
 *
 * Runs the turn logic of a grid battle between an array of player units and an array of enemy
 * units: choosing who acts next, letting enemies pick skills, facings and paths, applying deaths
 * and end-of-battle rewards, and loading the image for the chosen action. A tile cell is the
 * sprite position plus offsetX/offsetY (allies) or enemyOffsetX/enemyOffsetY (enemies), divided by
 * 16, and tiles is indexed [row][column]. Methods share state only through fields: actingAlly
 * and activeEnemy name the acting units, activeUnit mirrors the one picked, and phase, arrivalStep,
 * pendingState and keyState hold numeric state codes each method sets for the next step.
 *
 * Runs the unit side of a tile-based battle on a Canvas. useSkill resolves the acting unit's
 * chosen skill against another unit: it updates the shared stat tables in Hero and the
 * per-skill usage tables in GameData, then hands off to finishMove or playerAttack.
 * updateUnits advances every ally and enemy by one tick along a stored path of cells on the
 * 16-pixel grid `tiles`. A unit reserves its next cell before stepping into it and releases the
 * cell it leaves, so a unit waits while that cell is held. Both methods report through
 * pendingState, and they rely on targetAlly, actingAlly, skillIndex, moveAvailable and the
 * speed fields being set before they run.
 *
 * Runs a grid battle on a Canvas, with player and enemy units as TiledSprites placed on a map of
 * 16-pixel tiles. Enemy turns ask the PathFinder for a route, try a side tile next to the targeted
 * player, or mark themselves blocked. They record waypoints, facing and tile occupancy on the
 * sprites and in the shared tiles grid. After movement, updatePieces snaps every unit to the grid,
 * rewrites occupancy, picks the next unmoved player and sets the next phase. The camera follows a
 * unit in two steps: computeScrollTarget stores a target on the sprite's scrollTargetX and scrollTargetY, and
 * scrollToward then steps the scrollX/scrollY pair toward it.
 *
 * Shows a splash screen. The constructor decodes a byte blob into a table of numeric strings and a
 * logo image, then shows this canvas full-screen. The thread from startThread repaints at a fixed
 * rate until the counted frame time reaches the duration, and paint decodes one table entry per
 * frame. The loop then calls incrementInstanceCount and passes control to the GameMIDlet. The static
 * checks subtract baseTime from a hash, so their results depend on whether the loop has finished.
 *
 * Splash canvas: loads encrypted resources, shows the logo for a fixed
 * time and exposes integrity checks on the decoded string table.
 */
public final class ResourceLoader extends Canvas implements Runnable {
    /**
     * Tile grid indexed [row][column], one cell per 16 pixels. Ally cells are set to 3 and enemy
     * cells to 2 when placed, and the moving unit's cell goes back to 0 while its path is
     * searched.
     *
	 * Battle grid indexed [row][col], where the row is (y + offsetY) / 16 and the column is (x +
	 * offsetX) / 16. The move search enters only cells holding 0, and the round reset writes 2
	 * under enemies and 3 under allies.
	 *
     * Occupancy grid indexed [row][column], one cell per 16 pixels. updateUnits writes 0 for a
     * free cell, 3 for a cell held by an ally and 2 for a cell held by an enemy.
     *
     * Occupancy grid indexed [row][col]; this class writes 0 for a free tile, 2 under an enemy and
     * 3 under a player, and movement checks only accept tiles holding 0.
     */
    short[][] tiles;
    /**
     * Ally sprites. The selection loop in createUnits fills slots from 1 up, while slot 0 takes
     * its frame lists from GameData.skills. actingAlly picks the ally that takes keys.
     *
     * Player sprites. Index i here matches unitTypes[i], styles[i] and spriteImages[i].
     *
     * An ally whose allyDead flag is true is treated as dead throughout: handleAllyDeath sets it,
     * and every selection loop skips such units.
     *
     * Allies walk their path from the current pathIndex down to index 0, and each
     * entry is {column, row}.
     */
	private TiledSprite[] playerUnits;// 玩家单位
    /**
     * Enemy sprites. Index i here matches row i of unitStats, so unitStats needs at least
     * enemyUnits.length rows.
     *
     * An enemy whose enemyDead flag is true is dead (set by handleEnemyDeath); looping marks one
     * that picked a skill in assignEnemyTargets, and chosenSkill then holds that skill id.
     *
     * Enemies walk their enemyPath from the current pathIndex up to the last index, and
     * each entry is {row, column}, the opposite order to allies.
     */
	private TiledSprite[] enemyUnits;// 敌人单位
    /**
     * Always refers to one element of playerUnits or enemyUnits, matching actingAlly or
     * activeEnemy at the moment a turn method chose it.
     */
	private TiledSprite activeUnit;// 暂时存放的某个单位
	private Graphics graphics;// 画背景图
    /**
     * Per-ally row into Hero.baseStats and Hero.maxStats; createUnits sets it to 1, 2 or
     * 3 according to the selection code.
     *
     * Player unit types. They index Hero.maxStats, Hero.baseStats and labels.
     *
     * Type of each unit, used as the first index into Hero.baseStats and
     * Hero.maxStats. For an acting unit other than 0, the type minus 1 also picks its row of
     * allySkillLevels.
     */
    private int[] unitTypes;
    /**
     * memberCodes and styles are indexed per ally like unitTypes; styles supplies the skillLevels
     * row used for the ally at index 0.
     */
    private int[] memberCodes;
    /**
     * Per-ally value passed to setUnitAreas and ShapeTable. createUnits sets it to 0 or 1
     * according to the selection code, and slot 0 uses it as its GameData.skills row.
     *
     * Per player unit; phases 3 and 8 turn it into a trail range of styles*2+2, so 0 gives 2 and 3
     * gives 8.
     *
     * Only styles[0] is read here, as the usage row that unit 0's attack skills are counted in.
     */
    private int[] styles;
    /**
     * Added to an ally sprite's x and y to get map pixels, and dividing that sum by 16 gives the
     * tile: with an offset of 32, a sprite at x 48 sits in column 5.
     *
	 * Added to an ally sprite's coordinates before dividing by 16; e.g. x 40 with offsetX 8 gives
	 * column 48 / 16 = 3.
	 *
     * Added to an ally sprite's x before dividing by 16 to get its tile column; offsetY does the
     * same for the row.
     *
     * Scroll offsets added to ally pixel coordinates before dividing by 16 to get the map cell,
     * and passed on to the move helpers.
     *
     * Player pixel positions plus these offsets, divided by 16, give tile indices. For example, x
     * 40 with offsetX 8 gives column 3.
     */
	private int offsetX; // x 偏移
    private int offsetY;
    /**
     * Same role as offsetX and offsetY, but for enemy sprites.
     *
	 * Same cell-conversion offsets, used for enemy sprites.
	 *
     * Enemy counterpart of offsetX/offsetY, used whenever an enemy position becomes a tile cell.
     *
     * The enemy counterparts of offsetX and offsetY, used the same way in the enemy loop.
     *
     * Enemy counterpart of offsetX/offsetY, used in every enemy pixel-to-tile conversion.
     */
    private int enemyOffsetX;
    private int enemyOffsetY;
    /**
     * Move cursor in the same screen pixels as the sprites. It steps by 16 and is seeded from the
     * active unit's position when a move starts.
     */
    private int cursorX;
    private int cursorY;
	/**
	 * Chooses what state 4 does once the view reaches activeUnit: 0 finishes, 1 plans moves, 2 and
	 * 3 start the two attack animations, 4 starts a skill and 5 resets the round.
	 */
    private int arrivalStep;
    /**
     * scrollMargin and the four scroll fields below bound the band in which moving the cursor also
     * scrolls the camera; see the cursor keys in state 2.
     */
    private int scrollMargin;
    /**
     * Follow every 16-pixel camera scroll in state 2; createUnits seeds them from unit 0's scrollTargetX
     * and scrollTargetY.
     *
	 * State 4 keeps calling scrollToward until scrollX equals activeUnit.scrollTargetX and scrollY equals
	 * activeUnit.scrollTargetY.
	 *
     * Scroll position of the camera, compared against a sprite's scrollTargetX and scrollTargetY by
     * scrollToward and reloaded from the active unit in updatePieces.
     */
    private int scrollX;
	private int scrollY;//光标
    private int leftBound;
    private int rightBound;
    private int topBound;
    private int bottomBound;
    /**
     * Per enemy row: [0] is current health, [1] is maximum health (a divisor, so it must not be
     * zero), [6] is the trail range in phase 10.
     *
     * Per-enemy stat rows: [0] is current HP (death when below zero), [1] the HP cap and a gold
     * term, [5], [6] and [7] drive movement, skill rows and behaviour, [9] the number of skill
     * slots, [10] the experience term.
     */
    private int[][] unitStats;
    private int deadAllies;
	/**
	 * Set when any hit animation finishes in states 9, 12 and 19; those states move to the next
	 * unit only once it is set.
	 */
    private boolean hitDone;
    private boolean actionShown;
    private boolean allowMove;
	/**
	 * Skill animation offset, stepped by 16 per tick in states 14 and 18 and wrapped to -16 once
	 * it passes the skill's frame count times 16.
	 *
     * Set back to 0 at the end of every useSkill call, whichever branch ran.
     */
    private int effectOffset;
    private int effectTicks;
    /**
     * Index into the active unit's skillIds for the highlighted skill, kept equal to highlightRow
     * plus scrollRow while the list is open.
     *
     * Selects which entry of the acting unit's skillIds is the skill that useSkill applies.
     */
    private int skillIndex;
    /**
     * highlightRow is the highlighted row within the two visible skill rows (0 or 1), and
     * scrollRow is the first skill shown.
     */
    private int highlightRow;
	private int scrollRow;// 滚行
    /**
     * Facing stored before a move or attack, so that cancel can put it back.
     */
    private int savedFacing;
    private int unitCount;
    private int targetX;
    private int targetY;
    /**
     * targetDx and targetDy count the target cursor's steps from its start. They keep it on one
     * axis and at most one tile out.
     */
    private int targetDx;
    private int targetDy;
    /**
     * Player index whose area phase 14 draws; actingAlly is the separate player index used by
     * most other branches.
     *
     * Unit whose stats the skills in useSkill raise, found through unitTypes[targetAlly].
     */
    private int targetAlly;
    /**
     * Acting unit. It pays each skill's cost from its stat 1 and decides which level table is
     * read. It is also the only ally moved with the flag true. Index 0 is the only unit whose
     * skill use is counted.
     */
    private int actingAlly;
	private int activeEnemy;// 当前敌人
    private int startTileX;
    private int startTileY;
    /**
     * Nodes of the move search. handleKey seeds the list with the start tile and clears it when
     * the move is confirmed or cancelled.
     *
	 * Queue of IntNode filled by the breadth-first search in state 1.
	 */
    private NodeList searchNodes;
    /**
     * searchHead is the first searched node, scanned by confirm in state 2; targetNode is the match
     * found there, which is then walked back through its parents.
     *
     * Head of a IntNode chain. Phase 2 draws one 16x16 tile per node at its col and row.
     */
    private IntNode searchHead;
	/**
	 * Read cursor of that search; state 1 walks it along next, so afterwards it no longer points
	 * at the start node.
	 */
    private IntNode searchCursor;
    private IntNode targetNode;
    private IntNode scanNode;
    private ShapeTable animTable;
    private boolean dialogOpen;
    private boolean assetsLoaded;
    /**
     * Dialog step driving the soft keys: -6 moves 0 to 2 or 5 and 5 to 2, applies the result at 3
     * and returns 4 to 0, while -7 is ignored at 3.
     */
    private int dialogStage;
    private int dialogId;
    private String actionCode;
    /**
     * Walk sequences per facing, as chosen by both loops: 0 up, 1 down, 2 left, 3 right.
     *
     * Indexed by 3 minus a unit's facing value: facing 0 uses entry 3, 1 uses 2, 2 uses 1 and 3
     * uses 0.
     */
    private int[][] directionFrames;
    public TileMap camera;
    private Image[] spriteImages;
    /**
     * Key state. At -1, handleKey's state switch ignores keys, and pendingState and phase say
     * which step runs next.
     *
     * Set to -1 on every tick that an ally spends in its leftward block.
     */
    private int keyState;
    /**
     * Tile row and column that createUnits, createEnemies and the restart path read right after
     * each pickFreeCell() call to place a sprite.
     */
    int spawnRow;
    int spawnCol;
    /**
     * Single image slot: every loader writes it only when it is null, so an image already held is
     * reused unchanged by the next action.
     */
    private Image actionImage;
	boolean skillListShown;//有无点确定
    /**
     * Set together with pendingState whenever keyState goes to -1: 14 after an attack or target is
     * confirmed, 3 after a path is chosen, -1 after a move is cancelled, and 20 from resetDialog.
     *
     * Selects the per-phase branches in renderScene. Phases 0 to 3 also draw the bobbing marker
     * over the active player unit.
     *
	 * Drawing stage: paintPanel draws only at 0, and tick sets -1 when an animation ends.
	 */
    private int phase;
    /**
     * Confirm in states 8 and 16 does nothing until this reaches 5.
     */
    private int blinkTick;
	/**
	 * Selects the tick case run each tick; -1 and any other unmatched value do nothing.
	 *
     * Set to -1 by useSkill after skills 0 to 3, and to 6 by updateUnits when the tracked mover
     * has used a full path's worth of ticks.
     */
    private int pendingState;
    private int[] rowBuffer;
    private int[] colBuffer;
    private int loadStep;

    /**
     * Grid battle for GameScreen: partySize ally slots (slot 0 is the hero), the hero's style row
     * and the members' selection codes. The enemies come from GameState.battleEnemies, or are
     * drawn at random for an encounter (randomBattle). load() then builds the battle in steps.
     */
    public ResourceLoader(GameScreen owner, int partySize, int styleRow, int[] members) {
        gameFlow = owner;
        hero = GameScreen.heroes;
        unitCount = partySize;
        playerUnits = new TiledSprite[partySize];
        spriteImages = new Image[partySize];
        unitTypes = new int[partySize];
        styles = new int[partySize];
        styles[0] = styleRow;
        memberCodes = members;
        if (GameState.randomBattle) {
            GameState.battleEnemyCount = GameUtils.randomInt(1, 3);
            GameState.battleEnemies = new int[GameState.battleEnemyCount];
            for (int i = 0; i < GameState.battleEnemyCount; i++) {
                GameState.battleEnemies[i] = GameUtils.randomInt(2, 3);
            }
        }
        enemyUnits = new TiledSprite[GameState.battleEnemyCount];
        unitStats = new int[enemyUnits.length][];
        unitSkills = new int[enemyUnits.length][];
        // Per enemy id e: HP, HP cap, attack, defence, -, move range, skill kind 4 (row 1),
        // boldness, sprite /game/guai<e>.png, two skill slots and the experience it gives.
        for (int i = 0; i < enemyUnits.length; i++) {
            int e = GameState.battleEnemies[i];
            unitStats[i] = new int[] { 60 * e, 60 * e, 30 * e, 3 * e, 0, 3, 4, 3, e, 2, 30 * e };
            unitSkills[i] = new int[] { 0, 4 };
        }
        bestTargets = new int[enemyUnits.length];
        // Every skill reaches the next cell in the chosen direction: {column, row} pairs for
        // directionIndex 0 up, 1 down, 2 left and 3 right.
        int[] reach = { 0, -1, 0, 1, -1, 0, 1, 0 };
        reach2Areas = new int[13][];
        for (int i = 0; i < 13; i++) {
            reach2Areas[i] = reach;
        }
        reach4Areas = reach2Areas;
        reach6Areas = reach2Areas;
        int[] directed = { 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0 };
        directedSkills = new int[][] { directed, directed, directed };
        directionFrames = new int[][] { { 0, 1, 0, 2, 0 }, { 3, 4, 3, 5, 3 }, { 6, 7, 6, 8, 6 }, { 9, 10, 9, 11, 9 } };
        iconPositions = new int[] { 155, 153, 143, 158, 139, 170, 144, 181, 155, 186, 166, 181, 171, 170, 167, 158 };
        labels = new String[] { "莫邪", "韩玲", "初七", "萧无痕" };
        cursorPos = new int[1];
        searchNodes = new NodeList();
        random = new Random();
        pathFinder = new PathFinder();
        offsetY = 16;
        enemyOffsetY = 16;
        scrollMargin = 16;
        scrollStep = 8;
        allySpeed = 4;
        enemySpeed = 4;
    }

    /**
     * Builds the battle one step per call, as BattleScene.stepLoad does, and answers true once
     * the units stand on the grid.
     */
    public boolean load() {
        switch (loadStep++) {
        case 0:
            camera = new TileMap(GameData.screenWidth / 16 + 2,
                    GameData.screenHeight / 16 + 2 + (GameData.screenHeight % 16 > 0 ? 1 : 0));
            try {
                camera.loadMap("/act/map" + (103 + GameState.battleSetting) + ".bin");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            tiles = new short[camera.triggerMap.length][camera.triggerMap[0].length];
            for (int row = 0; row < tiles.length; row++) {
                for (int col = 0; col < tiles[0].length; col++) {
                    tiles[row][col] = (short) (camera.triggerMap[row][col] > 0 ? 1 : 0);
                }
            }
            // A map smaller than the screen is centred; the HUD shifts with the screen size.
            if ((tiles.length - 2) * 16 <= GameData.screenHeight) {
                mapOffsetY = GameData.screenHeight - (tiles.length - 2) * 16 >> 1;
            }
            if ((tiles[0].length - 2) * 16 <= GameData.screenWidth) {
                mapOffsetX = GameData.screenWidth - (tiles[0].length - 2) * 16 >> 1;
            }
            hudOffsetX = detailX = GameData.screenWidth > 176 ? 32 : 0;
            hudAnchorY = detailY = GameData.screenHeight - 204 >> 1;
            bottomOffset = 8 + (GameData.screenHeight - 204);
            leftOffset = GameData.screenWidth - 176 >> 2;
            leftBound = (GameData.screenWidth + GameData.screenWidth % 16) / 16 / 2;
            rightBound = (GameData.screenWidth + GameData.screenWidth % 16) / 16 - leftBound;
            topBound = (GameData.screenHeight + GameData.screenHeight % 16) / 16 / 2;
            bottomBound = (GameData.screenHeight + GameData.screenHeight % 16) / 16 - topBound;
            return false;
        case 1:
            System.gc();
            backImage = Image.createImage(GameData.screenWidth + 32,
                    GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
            graphics = backImage.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, backImage.getWidth(), backImage.getHeight());
            return false;
        case 2:
            if (GameState.soundEnabled) {
                if (GameState.music != null) {
                    GameState.music.stop();
                    GameState.music.close();
                }
                GameState.music = new SoundPlayer("/1.mid", 0, -1);
                GameState.music.play();
            }
            return false;
        default:
            loadImages();
            spriteImages[0] = GameUtils.loadImage("/game/moxie.png");
            playerUnits[0] = new TiledSprite(spriteImages[0], 16, 32, GameData.skillCounts[styles[0]]);
            unitTypes[0] = 0;
            createUnits();
            createEnemies();
            resetState();
            return true;
        }
    }

    /**
     * Creates ally sprites for each selection code in order, then places every ally, marks its
     * tile and aims the camera at unit 0. Codes 1, 2 and 3 each load their own image and
     * allySkills row, and other codes are skipped. Once unitIndex reaches playerUnits.length,
     * further selections are ignored. playerUnits[0], spriteImages, styles, unitTypes,
     * directionFrames and camera must already be set, because the second loop uses every slot.
     */
    private void createUnits() {
        // Slot 0 is not taken by a selection, so the first selected ally lands in slot 1.
        int unitIndex = 1;
        for (int i = 0; i < memberCodes.length; i++) {
            switch (memberCodes[i]) {
                case 1:
                    if (unitIndex < playerUnits.length) {
                        spriteImages[unitIndex] = GameUtils.loadImage("/game/hanling.png");
                        playerUnits[unitIndex] = new TiledSprite(spriteImages[unitIndex], 16, 32,
                                GameData.allySkillCounts[0]);
                        styles[unitIndex] = 0;
                        unitTypes[unitIndex] = 1;
                        // Copies the unit's skill ids from its allySkills row and looks up each
                        // name by id, so skillIds and skillNames stay aligned index for index.
                        for (int f = 0; f < playerUnits[unitIndex].skillNames.length; f++) {
                            playerUnits[unitIndex].skillIds[f] = GameData.allySkills[0][f];
                            playerUnits[unitIndex].skillNames[f] = GameData.skillNames[0][playerUnits[unitIndex].skillIds[f]];
                        }
                        unitIndex++;
                    }
                    break;
                case 2:
                    if (unitIndex < playerUnits.length) {
                        spriteImages[unitIndex] = GameUtils.loadImage("/game/chuqi.png");
                        playerUnits[unitIndex] = new TiledSprite(spriteImages[unitIndex], 16, 32,
                                GameData.allySkillCounts[1]);
                        styles[unitIndex] = 1;
                        unitTypes[unitIndex] = 2;
                        for (int f = 0; f < playerUnits[unitIndex].skillNames.length; f++) {
                            playerUnits[unitIndex].skillIds[f] = GameData.allySkills[1][f];
                            playerUnits[unitIndex].skillNames[f] = GameData.skillNames[1][playerUnits[unitIndex].skillIds[f]];
                        }
                        unitIndex++;
                    }
                    break;
                case 3:
                    if (unitIndex < playerUnits.length) {
                        spriteImages[unitIndex] = GameUtils.loadImage("/game/xiaowuhen.png");
                        playerUnits[unitIndex] = new TiledSprite(spriteImages[unitIndex], 16, 32,
                                GameData.allySkillCounts[2]);
                        styles[unitIndex] = 0;
                        unitTypes[unitIndex] = 3;
                        for (int f = 0; f < playerUnits[unitIndex].skillNames.length; f++) {
                            playerUnits[unitIndex].skillIds[f] = GameData.allySkills[2][f];
                            playerUnits[unitIndex].skillNames[f] = GameData.skillNames[0][playerUnits[unitIndex].skillIds[f]];
                        }
                        unitIndex++;
                    }
                    break;
                default:
                    break;
            }
        }
        // Built only after every slot's styles has been set by the loop above.
        animTable = new ShapeTable(unitCount, styles);
        for (int i = 0; i < playerUnits.length; i++) {
            // pickFreeCell() runs before each placement, and the position below reads spawnRow and
            // spawnCol as they stand after it.
            pickFreeCell();
            setUnitAreas(styles[i], i);
            // Only slot 0 takes its ids from GameData.skills, using row styles[0], because
            // the selection loop never filled it.
            if (i == 0) {
                for (int x = 0; x < playerUnits[i].skillNames.length; x++) {
                    playerUnits[i].skillIds[x] = GameData.skills[styles[i]][x];
                    playerUnits[i].skillNames[x] = GameData.skillNames[styles[i]][playerUnits[i].skillIds[x]];
                }
            }
            // Converts the spawn tile to screen pixels: column 5 with offsetX 32 puts x at
            // 48.
            playerUnits[i].setPosition(spawnCol * 16 - offsetX, spawnRow * 16 - offsetY);
            // Starts on sequence directionFrames[1] at index 2, the same start that the enemies
            // and a restart use.
            playerUnits[i].setSequence(directionFrames[1]);
            playerUnits[i].setSequenceIndex(2);
            // Adding the offset back recovers the spawn tile, so this writes 3 into cell
            // [spawnRow][spawnCol].
            tiles[(playerUnits[i].getY() + offsetY) / 16][(playerUnits[i].getX() + offsetX)
                    / 16] = 3;
            computeScrollTarget(playerUnits[i], offsetX, offsetY);
        }
        // The camera is set on unit 0's tile plus one on each axis, so tile (5, 7) gives (6, 8);
        // the layers are then drawn once.
        camera.setCamera((playerUnits[0].getX() + offsetX) / 16 + 1,
                (playerUnits[0].getY() + offsetY) / 16 + 1);
        camera.drawLayers(graphics);
        // The scroll trackers start from unit 0's scrollTargetX and scrollTargetY and move by 16 on
        // each scroll in state 2.
        scrollX = playerUnits[0].scrollTargetX;
        scrollY = playerUnits[0].scrollTargetY;
    }

    // 创建敌方单位，外观相同的单位共用同一张图片
    private void createEnemies() {
        // Column 8 of unitStats picks the image. Enemy 0 always builds from that value, and each
        // later enemy reuses the image of the first earlier enemy with an equal value. The scan
        // over earlier enemies makes this quadratic in the enemy count.
        for (int i = 0; i < enemyUnits.length; i++) {
            boolean reuse = false;
            if (i == 0) {
                enemyUnits[i] = new TiledSprite(unitStats[i][8], 16, 32);
            } else {
                for (int j = 0; j < i; j++) {
                    if (unitStats[j][8] == unitStats[i][8]) {
                        enemyUnits[i] = new TiledSprite(enemyUnits[j].image, 16, 32);
                        reuse = true;
                        break;
                    }
                }
                if (!reuse) {
                    enemyUnits[i] = new TiledSprite(unitStats[i][8], 16, 32);
                }
            }
            enemyUnits[i].setSequence(directionFrames[1]);
            enemyUnits[i].setSequenceIndex(2);
            // Placement reads spawnRow and spawnCol after pickFreeCell(), as for allies, but goes
            // through enemyOffsetX and enemyOffsetY.
            pickFreeCell();
            enemyUnits[i].setPosition(spawnCol * 16 - enemyOffsetX, spawnRow * 16 - enemyOffsetY);
            // Enemy cells get 2, which keeps them distinct from the 3 written for allies.
            tiles[(enemyUnits[i].getY() + enemyOffsetY) / 16][(enemyUnits[i].getX() + enemyOffsetX) / 16] = 2;
            computeScrollTarget(enemyUnits[i], enemyOffsetX, enemyOffsetY);
        }
        // Resets column 1 of each ally's Hero.baseStats row to 4; the skill checks in state
        // 14 compare against this column.
        for (int i = 0; i < playerUnits.length; i++) {
            Hero.baseStats[unitTypes[i]][1] = 4;
        }
    }

    // 按键码：-1/50 上，-2/56 下，-3/52 左，-4/54 右，-5/53 确认，-6/-7 左右软键
    public final void handleKey(int keyCode) {
        // Each key is handled first by the branch for keyState and then, if dialogOpen is set, by
        // the dialog keys below. States not listed, including -1, ignore keys here.
        switch (keyState) {
            case 0:
                switch (keyCode) {
                    case -5:
                    case Canvas.KEY_NUM5:
                        // phase is the menu item highlighted with the arrows below, and confirm
                        // acts on it.
                        switch (playerUnits[actingAlly].menuCursor) {
                            case 0:
                                // 以单位当前位置为起点开始寻路
                                tiles[(playerUnits[actingAlly].getY() + offsetY)
                                        / 16][(playerUnits[actingAlly].getX() + offsetX) / 16] = 0;
                                // With its old cell cleared to 0 above, the start tile becomes the
                                // search seed: a node with value 0 and no parent. searchHead keeps
                                // the list head for the confirm scan in state 2, and the cell is
                                // written back as 3 only when the move is confirmed in state 3.
                                startTileX = (playerUnits[actingAlly].getX() + offsetX) / 16;
                                startTileY = (playerUnits[actingAlly].getY() + offsetY) / 16;
                                searchNodes.append(new IntNode(startTileX, startTileY, 0));
                                searchHead = (IntNode) searchNodes.head;
                                searchCursor = searchHead;
                                // keyState -1 with pendingState 1 hands the search to whatever runs
                                // that step, and the cursor starts on the unit.
                                pendingState = 1;
                                keyState = -1;
                                cursorX = playerUnits[actingAlly].getX();
                                cursorY = playerUnits[actingAlly].getY();
                                break;
                            case 1:
                                // Ending the last ally's action first calls assignEnemyTargets,
                                // and defend()'s result becomes actionShown.
                                if (actingAlly == playerUnits.length - 1) {
                                    assignEnemyTargets();
                                }
                                actionShown = defend();
                                break;
                            case 2:
                                // Opens the skill list only when the unit has at least one skill,
                                // with the highlight starting at the unit's endFrame.
                                if (playerUnits[actingAlly].skillNames.length > 0) {
                                    keyState = 14;
                                    skillListShown = true;
                                    allowMove = true;
                                    skillIndex = playerUnits[actingAlly].endFrame;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case -2:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        // Right or down steps menuCursor forward and wraps 2 to 0; left or up steps it
                        // back and wraps 0 to 2.
                        playerUnits[actingAlly].menuCursor++;
                        playerUnits[actingAlly].menuCursor = playerUnits[actingAlly].menuCursor > 2 ? 0
                                : playerUnits[actingAlly].menuCursor;
                        break;
                    case -3:
                    case -1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                        playerUnits[actingAlly].menuCursor--;
                        playerUnits[actingAlly].menuCursor = playerUnits[actingAlly].menuCursor < 0 ? 2
                                : playerUnits[actingAlly].menuCursor;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        // Cancel drops the search nodes and hands off with pendingState 4 and
                        // arrivalStep 0 on the active unit.
                        searchNodes.clear();
                        pendingState = 4;
                        activeUnit = playerUnits[actingAlly];
                        arrivalStep = 0;
                        phase = -1;
                        keyState = -1;
                        System.gc();
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // A linear scan from searchHead compares the cursor's map tile with each
                        // node. On a match, the column goes into targetCol and the row into
                        // targetRow.
                        scanNode = searchHead;
                        targetNode = null;
                        playerUnits[actingAlly].path = null;
                        playerUnits[actingAlly].pathLength = 0;
                        // 在已搜索的节点中查找光标所在的格子
                        while (scanNode != null) {
                            if ((cursorY + offsetY) / 16 == scanNode.row
                                    && (cursorX + offsetX) / 16 == scanNode.col) {
                                targetNode = scanNode;
                                playerUnits[actingAlly].targetCol = (cursorX + offsetX) / 16;
                                playerUnits[actingAlly].targetRow = (cursorY + offsetY) / 16;
                                break;
                            }
                            scanNode = (IntNode) scanNode.next;
                        }
                        if (targetNode != null) {
                            // Two passes run over the parent chain: the first counts steps to size
                            // path and the second fills it. The start node has no parent and
                            // is left out, so path[0] is the destination and the last entry
                            // is the tile next to the start.
                            while (targetNode.parent != null) {
                                playerUnits[actingAlly].pathLength++;
                                targetNode = (IntNode) targetNode.parent;
                            }
                            playerUnits[actingAlly].path = new int[playerUnits[actingAlly].pathLength][2];
                            playerUnits[actingAlly].pathLength = 0;
                            // 沿父节点回溯，记录移动路径
                            targetNode = scanNode;
                            // Example: start S, then A, then chosen B gives the chain B to A to S,
                            // a length of 2 and path [B, A]. With pathIndex at 1, the walk
                            // begins at A.
                            while (targetNode.parent != null) {
                                playerUnits[actingAlly].path[playerUnits[actingAlly].pathLength][0] = targetNode.col;
                                playerUnits[actingAlly].path[playerUnits[actingAlly].pathLength][1] = targetNode.row;
                                playerUnits[actingAlly].pathLength++;
                                targetNode = (IntNode) targetNode.parent;
                            }
                            keyState = 3;
                            phase = 3;
                            pendingState = -1;
                            // Choosing the start tile itself yields an empty path and a pathIndex
                            // of -1.
                            playerUnits[actingAlly].pathIndex = playerUnits[actingAlly].path.length - 1;
                            playerUnits[actingAlly].stepTicks = 0;
                            // The facing from before the move is kept so that cancel in state 3
                            // can restore it.
                            savedFacing = playerUnits[actingAlly].facing;
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Each cursor key moves one tile only if its canMove check allows it. It
                        // also sets facing and sheetOffsetY: right gives 0 and 96, left 1 and 64, down
                        // 2 and 32, up 3 and 0.
                        if (canMoveRight()) {
                            cursorX += 16;
                            playerUnits[actingAlly].sheetOffsetY = 96;
                            playerUnits[actingAlly].facing = 0;
                            // The camera follows only while the cursor's map x lies inside the
                            // band set by leftBound, rightBound and scrollMargin. With
                            // leftBound 5, rightBound 5, scrollMargin 0 and a 30-column map, a step
                            // right scrolls when the new x is above 80 and at most 400.
                            if (cursorX + offsetX > leftBound * 16 + scrollMargin
                                    && cursorX + offsetX <= tiles[0].length * 16 - rightBound * 16 - scrollMargin) {
                                camera.move(16, 0, 0, graphics);
                                scrollX += 16;
                            }
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (canMoveLeft()) {
                            cursorX -= 16;
                            playerUnits[actingAlly].sheetOffsetY = 64;
                            playerUnits[actingAlly].facing = 1;
                            // Left uses >= and < where right uses > and <=. So when positions and
                            // bounds are multiples of 16, a step left undoes the scroll of the
                            // matching step right.
                            if (cursorX + offsetX >= leftBound * 16 + scrollMargin
                                    && cursorX + offsetX < tiles[0].length * 16 - rightBound * 16 - scrollMargin) {
                                camera.move(-16, 0, 0, graphics);
                                scrollX -= 16;
                            }
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (canMoveDown()) {
                            cursorY += 16;
                            playerUnits[actingAlly].sheetOffsetY = 32;
                            playerUnits[actingAlly].facing = 2;
                            // Vertical scrolling repeats the horizontal rule, using topBound,
                            // bottomBound and the row count of tiles.
                            if (cursorY + offsetY > topBound * 16 + scrollMargin
                                    && cursorY + offsetY <= tiles.length * 16 - bottomBound * 16 - scrollMargin) {
                                scrollY += 16;
                                camera.move(0, 16, 0, graphics);
                            }
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (canMoveUp()) {
                            cursorY -= 16;
                            playerUnits[actingAlly].sheetOffsetY = 0;
                            playerUnits[actingAlly].facing = 3;
                            if (cursorY + offsetY >= topBound * 16 + scrollMargin
                                    && cursorY + offsetY < tiles.length * 16 - bottomBound * 16 - scrollMargin) {
                                scrollY -= 16;
                                camera.move(0, -16, 0, graphics);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    // Cancel from the facing step restores the facing saved before the move, then
                    // hands off like a cancelled move.
                    case -7:
                        searchNodes.clear();
                        System.gc();
                        playerUnits[actingAlly].facing = savedFacing;
                        pendingState = 4;
                        activeUnit = playerUnits[actingAlly];
                        arrivalStep = 0;
                        phase = -1;
                        keyState = -1;
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        searchNodes.clear();
                        System.gc();
                        // Marks the unit's cell as 3 where it now stands, undoing the 0 written
                        // when the move began.
                        tiles[(playerUnits[actingAlly].getY() + offsetY)
                                / 16][(playerUnits[actingAlly].getX() + offsetX) / 16] = 3;
                        // assignEnemyTargets must run before the index is advanced, because the
                        // check compares actingAlly with the last ally's index.
                        if (actingAlly == playerUnits.length - 1) {
                            assignEnemyTargets();
                        }
                        actingAlly++;
                        advanceTurn();
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // Arrows only turn the unit here, using the same facing and sheetOffsetY pairs
                        // as cursor moves.
                        playerUnits[actingAlly].facing = 0;
                        playerUnits[actingAlly].sheetOffsetY = 96;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        playerUnits[actingAlly].facing = 1;
                        playerUnits[actingAlly].sheetOffsetY = 64;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        playerUnits[actingAlly].facing = 2;
                        playerUnits[actingAlly].sheetOffsetY = 32;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        playerUnits[actingAlly].facing = 3;
                        playerUnits[actingAlly].sheetOffsetY = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (keyCode) {
                    case -7:
                        // Cancel restores the saved facing, calls resetState and drops actionImage.
                        playerUnits[actingAlly].facing = savedFacing;
                        resetState();
                        actionImage = null;
                        System.gc();
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // Confirm hands off to step 14 with the effect counters reset, and calls
                        // assignEnemyTargets first when the last ally acts.
                        if (blinkTick >= 5) {
                            System.gc();
                            if (actingAlly == playerUnits.length - 1) {
                                assignEnemyTargets();
                            }
                            effectTicks = 0;
                            effectOffset = 0;
                            phase = 14;
                            pendingState = 14;
                            keyState = -1;
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // directionIndex runs 3, 2, 1, 0 for right, left, down and up, and each
                        // direction shows the directionFrames entry of that same index.
                        playerUnits[actingAlly].facing = 0;
                        playerUnits[actingAlly].setSequence(directionFrames[3]);
                        playerUnits[actingAlly].setSequenceIndex(2);
                        playerUnits[actingAlly].directionIndex = 3;
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        playerUnits[actingAlly].facing = 1;
                        playerUnits[actingAlly].setSequence(directionFrames[2]);
                        playerUnits[actingAlly].setSequenceIndex(2);
                        playerUnits[actingAlly].directionIndex = 2;
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        playerUnits[actingAlly].facing = 2;
                        playerUnits[actingAlly].setSequence(directionFrames[1]);
                        playerUnits[actingAlly].setSequenceIndex(2);
                        playerUnits[actingAlly].directionIndex = 1;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        playerUnits[actingAlly].facing = 3;
                        playerUnits[actingAlly].setSequence(directionFrames[0]);
                        playerUnits[actingAlly].setSequenceIndex(2);
                        playerUnits[actingAlly].directionIndex = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (keyCode) {
                    case -7:
                        // Cancel sets chosenSkill to the id at skillIndex, after resetState has
                        // run.
                        resetState();
                        System.gc();
                        if (playerUnits[actingAlly].skillNames.length > 0) {
                            playerUnits[actingAlly].chosenSkill = playerUnits[actingAlly].skillIds[skillIndex];
                        }
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The unit's own tile is stored in targetCol and targetRow,
                        // as for a move.
                        playerUnits[actingAlly].looping = true;
                        playerUnits[actingAlly].targetCol = (playerUnits[actingAlly].getX()
                                + offsetX) / 16;
                        playerUnits[actingAlly].targetRow = (playerUnits[actingAlly].getY()
                                + offsetY) / 16;
                        // 技能 12 需要 GameData.tileMap[1][1] 至少为 1；技能 10、11 需要属性值不小于 8，9 及以下需要不小于 2
                        if (playerUnits[actingAlly].chosenSkill == 12) {
                            if (GameData.tileMap[1][1] < 1) {
                                dialogOpen = true;
                                keyState = -1;
                                dialogId = 9;
                                actionCode = "03";
                                break;
                            }
                        } else if ((playerUnits[actingAlly].chosenSkill >= 12
                                || playerUnits[actingAlly].chosenSkill <= 9
                                || Hero.baseStats[unitTypes[actingAlly]][1] < 8)
                                && (playerUnits[actingAlly].chosenSkill > 9
                                        || Hero.baseStats[unitTypes[actingAlly]][1] < 2)) {
                            // Worked case: skill 10 with column 1 at 7 makes both sides true (7 <
                            // 8, and 10 > 9), so the skill is refused and the list stays open.
                            // Skill 9 with 3 passes, since 9 is not above 9 and 3 is not below 2.
                            break;
                        }
                        System.gc();
                        // handleActionSelect's result is stored as actionShown.
                        actionShown = handleActionSelect();
                        break;
                    case -4:
                    case -2:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                        // Down or right moves the highlight. Past the second visible row or the
                        // last skill it stays put, and the window scrolls while scrollRow is
                        // below the length minus 2. With four skills and both indexes at 0,
                        // presses give offsets 1, 2 and 3, then stay at 3.
                        highlightRow++;
                        if (highlightRow >= playerUnits[actingAlly].skillNames.length
                                || highlightRow > 1) {
                            highlightRow--;
                            if (scrollRow < playerUnits[actingAlly].skillNames.length - 2) {
                                scrollRow++;
                            }
                        }
                        skillIndex = highlightRow + scrollRow;
                        // chosenSkill always holds the id of the highlighted skill, which
                        // confirm checks.
                        playerUnits[actingAlly].chosenSkill = playerUnits[actingAlly].skillIds[skillIndex];
                        break;
                    case -3:
                    case -1:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM4:
                        // Up or left mirrors this: the highlight moves to row 0, then the window
                        // scrolls up until scrollRow is 0.
                        highlightRow--;
                        if (highlightRow < 0) {
                            highlightRow = 0;
                            scrollRow--;
                            if (scrollRow < 0) {
                                scrollRow = 0;
                            }
                        }
                        skillIndex = highlightRow + scrollRow;
                        playerUnits[actingAlly].chosenSkill = playerUnits[actingAlly].skillIds[skillIndex];
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                switch (keyCode) {
                    case -7:
                        playerUnits[actingAlly].facing = savedFacing;
                        resetState();
                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        if (blinkTick >= 5) {
                            // Confirm looks for an ally whose map position equals the target
                            // cursor plus the camera offset. The first match becomes targetAlly
                            // and hands off to step 14; if none matches, nothing happens.
                            for (int i = 0; i < playerUnits.length; i++) {
                                if (playerUnits[i].getX() + offsetX == targetX + camera.getScreenX()
                                        && playerUnits[i].getY() + offsetY == targetY + camera.getScreenY()) {
                                    if (actingAlly == playerUnits.length - 1) {
                                        assignEnemyTargets();
                                    }
                                    targetAlly = i;
                                    effectTicks = 0;
                                    effectOffset = 0;
                                    phase = 14;
                                    pendingState = 14;
                                    keyState = -1;
                                    break;
                                }
                            }
                        }
                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        // The target cursor moves along one axis only and at most one tile from
                        // its start, so it covers the start tile and its four neighbours. After
                        // one step right targetDx is 1 and a second right is refused, while left
                        // brings it back to 0.
                        if (targetDy == 0 && targetDx <= 0) {
                            targetX += 16;
                            targetDx++;
                        }
                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (targetDy == 0 && targetDx >= 0) {
                            targetX -= 16;
                            targetDx--;
                        }
                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (targetDy <= 0 && targetDx == 0) {
                            targetY += 16;
                            targetDy++;
                        }
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (targetDy >= 0 && targetDx == 0) {
                            targetY -= 16;
                            targetDy--;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Dialog keys run after the state branch on the same key, so one key can act in both when
        // keyState still matches a state above.
        if (dialogOpen) {
            switch (keyCode) {
                case -7:
                    // -7 does nothing at stage 3. For dialog 2 it closes through resetDialog; any
                    // other dialog returns to the skill list.
                    if (dialogStage != 3) {
                        if (dialogId == 2) {
                            resetDialog();
                            return;
                        }
                        dialogOpen = false;
                        dialogStage = 0;
                        keyState = 14;
                    }
                    break;
                case -6:
                    if (dialogStage == 0) {
                        // The first -6 goes to stage 5 when GameState.itemCounts has a positive
                        // entry for this dialog. Otherwise it goes straight to stage 2 with
                        // assetsLoaded set.
                        if (GameState.itemCounts[dialogId] > 0) {
                            dialogStage = 5;
                            return;
                        }
                        assetsLoaded = true;
                        dialogStage = 2;
                        return;
                    }
                    if (dialogStage == 3) {
                        // Dialog 2 resets each ally: column 0 of its Hero row is copied from
                        // maxStats, column 1 goes to 4, its flags and hitTicks are cleared, and
                        // it gets a new spawn spot marked 3. The support and unit counters then
                        // return to 0, and resetFlags() runs with unit 0 active.
                        if (dialogId == 2) {
                            // 恢复全部我方单位并重新开始本回合
                            // The allies' old cells are freed before any of them is placed again.
                            for (int i = 0; i < playerUnits.length; i++) {
                                if (tiles[(playerUnits[i].getY() + offsetY) / 16][(playerUnits[i].getX() + offsetX) / 16] == 3) {
                                    tiles[(playerUnits[i].getY() + offsetY) / 16][(playerUnits[i].getX() + offsetX) / 16] = 0;
                                }
                            }
                            for (int i = 0; i < playerUnits.length; i++) {
                                Hero.baseStats[unitTypes[i]][0] = Hero.maxStats[unitTypes[i]][0];
                                Hero.baseStats[unitTypes[i]][1] = 4;
                                playerUnits[i].allyDead = false;
                                playerUnits[i].wasHit = false;
                                playerUnits[i].hitTicks = 0;
                                pickFreeCell();
                                playerUnits[i].setPosition(spawnCol * 16 - offsetX,
                                        spawnRow * 16 - offsetY);
                                playerUnits[i].setSequence(directionFrames[1]);
                                playerUnits[i].setSequenceIndex(2);
                                tiles[(playerUnits[i].getY() + offsetY)
                                        / 16][(playerUnits[i].getX() + offsetX) / 16] = 3;
                                computeScrollTarget(playerUnits[i], offsetX, offsetY);
                            }
                            hitDone = false;
                            deadAllies = 0;
                            actingAlly = 0;
                            activeEnemy = 0;
                            pendingState = 4;
                            activeUnit = playerUnits[actingAlly];
                            arrivalStep = 5;
                            for (int i = 0; i < enemyUnits.length; i++) {
                                enemyUnits[i].looping = false;
                            }
                            resetFlags();
                        } else {
                            // Any other dialog adds 2 to GameData.tileMap[1][1], the value the
                            // skill 12 check reads, and goes back to the skill list.
                            GameData.tileMap[1][1] += 2;
                            keyState = 14;
                        }
                        dialogOpen = false;
                        assetsLoaded = false;
                        dialogStage = 0;
                        // After either outcome, the dialog's unlock flag is cleared and the whole
                        // flag array is written to record 1 of the store.
                        GameState.itemCounts[dialogId] = 0;
                        SingleRecordStore.writeRecord(1, GameState.itemCounts);
                        return;
                    }
                    // Stage 4 returns to stage 0; stage 5 moves on to stage 2, as the path without
                    // a flag does.
                    if (dialogStage == 4) {
                        dialogStage = 0;
                        return;
                    }
                    if (dialogStage == 5) {
                        assetsLoaded = true;
                        dialogStage = 2;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Closes the dialog and hands off with step 20; handleKey calls it when -7 is pressed on
     * dialog 2.
     */
    private void resetDialog() {
        assetsLoaded = false;
        dialogOpen = false;
        phase = 20;
        pendingState = 20;
        keyState = -1;
    }

    public Image backImage;
    private int[] unitParams;
    private int moveCount;
    private int moveLimit;
    /**
     * Per-enemy skill ids; only slots below unitStats[e][9] are read, and slot 0 holding 0 marks
     * an enemy that may heal.
     */
    private int[][] unitSkills;
    private int goldGained;
    private int expGained;
	/**
	 * Tick counter for the delay in states 17 and 20; their work begins only once it passes 10.
	 */
	private int bannerTicks;//缓冲索引
    private int animTimer;
    private int animOffset;
    private int[] unitOrder;
    private IntNode newNode;
    private IntNode currentPathNode;
    private int[] cursorPos;
    private String[] labels;
    /**
     * Offset applied to the whole frame on entry to renderScene and removed on exit; bottom-panel
     * labels depend on its vertical part.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    private Image[] effectImages;
    /**
     * Vertical shift for the phase 17 and 20 banners, so moving it slides the banner without
     * touching the map.
     */
    int hudAnchorY;
    private int[] allyDistances;

    /**
     * Every translate in this method is paired with an opposite one, so the caller's Graphics
     * origin is the same on return. Clips are not restored.
     */
    public final void renderScene(Graphics graphics) {
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.translate(mapOffsetX, mapOffsetY);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // background is drawn four times so the wrapped map fills the view
        graphics.translate(-camera.pixelX, -camera.pixelY);
        graphics.drawImage(backImage, -16 - camera.wrapX * 16, -16 - camera.wrapY * 16, 0);
        graphics.drawImage(backImage, -16 + (camera.viewCols - camera.wrapX) * 16, -16 - camera.wrapY * 16, 0);
        graphics.drawImage(backImage, -16 - camera.wrapX * 16, -16 + (camera.viewRows - camera.wrapY) * 16, 0);
        graphics.drawImage(backImage, -16 + (camera.viewCols - camera.wrapX) * 16, -16 + (camera.viewRows - camera.wrapY) * 16, 0);
        // Undoes the camera pixel shift, so everything below uses getScreenX/getScreenY for its
        // own scrolling.
        graphics.translate(camera.pixelX, camera.pixelY);

        switch(phase) {
            case 2:
                // Walks the list through the field currentPathNode, so that field is null after
                // the loop. Each node gets its own 16x16 clip to keep the image inside one tile.
                for(this.currentPathNode = this.searchHead; this.currentPathNode != null; this.currentPathNode = (IntNode)this.currentPathNode.next) {
                    graphics.setClip(this.currentPathNode.col * 16 - this.camera.getScreenX(), this.currentPathNode.row * 16 - this.camera.getScreenY(), 16, 16);
                    graphics.drawImage(this.effectImages[0], this.currentPathNode.col * 16 - this.camera.getScreenX(), this.currentPathNode.row * 16 - this.camera.getScreenY(), 0);
                }
                break;
            case 3:
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                graphics.setColor(255, 0, 0);
                // Converts the pixel position cursorX/cursorY plus offsetX/offsetY into tile
                // cells by integer division by 16.
                this.drawTrail(this.playerUnits[this.actingAlly], graphics, (this.cursorX + this.offsetX) / 16, (this.cursorY + this.offsetY) / 16, this.styles[this.actingAlly] * 2 + 2, this.effectImages[0], 16, 16);
                break;
            case 16:
                this.drawHighlight(graphics);
                graphics.setClip(this.targetX, this.targetY, 16, 16);
                // The image is drawn 16 pixels left of a 16-wide clip, so only its second 16-pixel
                // column shows at the target.
                graphics.drawImage(this.effectImages[0], this.targetX - 16, this.targetY, 0);
        }

        int index;
        // Units are drawn in two passes, 2 now and 1 later. Whatever the overlay block draws sits
        // between the two passes.
        for(index = 0; index < this.enemyUnits.length; ++index) {
            this.enemyUnits[index].drawClipped(graphics, this.camera.getScreenX(), this.camera.getScreenY(), 2);
        }

        for(index = 0; index < this.playerUnits.length; ++index) {
            this.playerUnits[index].drawClipped(graphics, this.camera.getScreenX(), this.camera.getScreenY(), 2);
        }

        // Phases 2 and 3 leave the switch normally and reach the sprite draw after it. Every other
        // phase breaks out of the labeled block, so that draw runs only in those two phases.
        actorOverlay: {
            Graphics clipTarget;
            switch(phase) {
                case 2:
                    clipTarget = graphics;
                    break;
                case 3:
                    clipTarget = graphics;
                    break;
                case 14:
                    if(this.actionShown) {
                        this.drawUnitArea(graphics, this.actionImage, 0, 1, this.targetAlly);
                    }
                    break actorOverlay;
                case 15:
                    this.drawUnitArea(graphics, this.effectImages[0], 0, 0, this.actingAlly);
                    break actorOverlay;
                case 18:
                    this.drawEnemyArea(graphics, this.actionImage, 0, 1, this.activeEnemy);
                    break actorOverlay;
                default:
                    break actorOverlay;
            }

            clipTarget.setClip(this.cursorX - this.camera.getScreenX(), this.cursorY - this.camera.getScreenY(), 16, 32);
            // The sprite is clipped to a 16x32 cell and lifted by sheetOffsetY, so it appears raised
            // within the same cell.
            graphics.drawImage(this.spriteImages[this.actingAlly], this.cursorX - this.camera.getScreenX(), this.cursorY - this.camera.getScreenY() - this.playerUnits[this.actingAlly].sheetOffsetY, 0);
        }

        for(index = 0; index < this.enemyUnits.length; ++index) {
            this.enemyUnits[index].drawClipped(graphics, this.camera.getScreenX(), this.camera.getScreenY(), 1);
        }

        for(index = 0; index < this.playerUnits.length; ++index) {
            this.playerUnits[index].drawClipped(graphics, this.camera.getScreenX(), this.camera.getScreenY(), 1);
        }

        switch(phase) {
            case 8:
                if(this.playerUnits[this.actingAlly].sweepShown) {
                    this.drawTrail(this.playerUnits[this.actingAlly], graphics, (this.playerUnits[this.actingAlly].getX() + this.offsetX) / 16, (this.playerUnits[this.actingAlly].getY() + this.offsetY) / 16, this.styles[this.actingAlly] * 2 + 2, this.effectImages[8], 32, this.animOffset);
                }
                break;
            case 10:
                // The enemy trail takes its range from unitStats[activeEnemy][6] and the enemy
                // offsets, not from styles.
                this.drawTrail(this.enemyUnits[this.activeEnemy], graphics, (enemyUnits[this.activeEnemy].getX() + enemyOffsetX) / 16, (enemyUnits[this.activeEnemy].getY() + enemyOffsetY) / 16, this.unitStats[this.activeEnemy][6], this.effectImages[8], 32, this.animOffset);
                break;
            case 13:
                if(this.actionShown) {
                    FrameRenderer.drawFrame(graphics, this.actionImage, this.animTimer, 16, 32, this.playerUnits[this.actingAlly].getX() - this.camera.getScreenX(), this.playerUnits[this.actingAlly].getY() - this.camera.getScreenY());
                }
                break;
            case 14:
                if(this.actionShown) {
                    this.drawUnitArea(graphics, this.actionImage, 1, 1, this.targetAlly);
                }
                break;
            case 18:
                this.drawEnemyArea(graphics, this.actionImage, 1, 1, this.activeEnemy);
        }

        // The marker moves 2 pixels on alternate ticks: an even blinkTick adds 2 to y, an odd one
        // adds 0.
        if(phase < 4 && phase >= 0) {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.drawImage(this.effectImages[3], this.playerUnits[this.actingAlly].getX() - this.camera.getScreenX() + 2, this.playerUnits[this.actingAlly].getY() - this.camera.getScreenY() - 15 + (this.blinkTick % 2 > 0?0:2), 0);
        }

        // The pass map is drawn after both unit passes and before the health bars, so bars and
        // text stay on top of it.
        this.camera.drawPassMap(graphics);

        // health bars: black frame, red fill
        for(index = 0; index < this.enemyUnits.length; ++index) {
            // Enemies with enemyDead set get no health bar.
            if(!this.enemyUnits[index].enemyDead) {
                graphics.setColor(0);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                // Bar width is 14000/max*value/1000 with integer division done first. With max 70:
                // 14000/70 = 200, a full bar is 200*70/1000 = 14 pixels inside a 16-pixel frame,
                // and 35 health gives 7. With max 300 the truncated 46 gives a 13-pixel full bar.
                graphics.fillRect(this.enemyUnits[index].getX() - this.camera.getScreenX() + 1, this.enemyUnits[index].getY() - this.camera.getScreenY() - 5, 14000 / this.unitStats[index][1] * this.unitStats[index][1] / 1000 + 2, 4);
                // A negative current health skips the red fill but keeps the black frame.
                if(this.unitStats[index][0] >= 0) {
                    graphics.setColor(255, 0, 0);
                    graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    graphics.fillRect(this.enemyUnits[index].getX() - this.camera.getScreenX() + 2, this.enemyUnits[index].getY() - this.camera.getScreenY() - 4, 14000 / this.unitStats[index][1] * this.unitStats[index][0] / 1000, 2);
                }
            }
        }

        for(index = 0; index < this.playerUnits.length; ++index) {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // Player bars take max and current health from the shared Hero tables by unit
            // type, not from unitStats, so two units of the same type show the same bar.
            graphics.fillRect(this.playerUnits[index].getX() - this.camera.getScreenX() + 1, this.playerUnits[index].getY() - this.camera.getScreenY() - 5, 14000 / Hero.maxStats[this.unitTypes[index]][0] * Hero.maxStats[this.unitTypes[index]][0] / 1000 + 2, 4);
            // The red fill is drawn only while the unit's allyDead flag is false.
            if(!this.playerUnits[index].allyDead) {
                graphics.setColor(255, 0, 0);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                graphics.fillRect(this.playerUnits[index].getX() - this.camera.getScreenX() + 2, this.playerUnits[index].getY() - this.camera.getScreenY() - 4, 14000 / Hero.maxStats[this.unitTypes[index]][0] * Hero.baseStats[this.unitTypes[index]][0] / 1000, 2);
            }
        }

        switch(phase) {
            case 9:
                for(index = 0; index < this.enemyUnits.length; ++index) {
                    if(this.enemyUnits[index].wasHit) {
                        // Numbers appear for units flagged wasHit only. They rise as hitTicks grows,
                        // because hitTicks is subtracted from y.
                        graphics.setClip(this.enemyUnits[index].getX() - this.camera.getScreenX(), this.enemyUnits[index].getY() - this.camera.getScreenY() - 3 - this.enemyUnits[index].hitTicks, 5, 7);
                        // The 5x7 clip and the -50 shift show the 5x7 cell at x 50 of
                        // effectImages[1] as a lead glyph. GameUtils then draws the digits of
                        // damageShown from 5 pixels to the right.
                        graphics.drawImage(this.effectImages[1], this.enemyUnits[index].getX() - this.camera.getScreenX() - 50, this.enemyUnits[index].getY() - this.camera.getScreenY() - 3 - this.enemyUnits[index].hitTicks, 0);
                        GameUtils.drawDigitSprites(graphics, this.effectImages[1], this.enemyUnits[index].getX() - this.camera.getScreenX() + 5, this.enemyUnits[index].getY() - this.camera.getScreenY() - 3 - this.enemyUnits[index].hitTicks, 5, 7, GameUtils.digitCount(this.enemyUnits[index].damageShown), this.enemyUnits[index].damageShown);
                    }
                }
                break;
            case 12:
                for(index = 0; index < this.playerUnits.length; ++index) {
                    if(this.playerUnits[index].wasHit) {
                        graphics.setClip(this.playerUnits[index].getX() - this.camera.getScreenX(), this.playerUnits[index].getY() - this.camera.getScreenY() - 3 - this.playerUnits[index].hitTicks, 5, 7);
                        graphics.drawImage(this.effectImages[1], this.playerUnits[index].getX() - this.camera.getScreenX() - 50, this.playerUnits[index].getY() - this.camera.getScreenY() - 3 - this.playerUnits[index].hitTicks, 0);
                        GameUtils.drawDigitSprites(graphics, this.effectImages[1], this.playerUnits[index].getX() - this.camera.getScreenX() + 5, this.playerUnits[index].getY() - this.camera.getScreenY() - 3 - this.playerUnits[index].hitTicks, 5, 7, GameUtils.digitCount(this.playerUnits[index].damageShown), this.playerUnits[index].damageShown);
                    }
                }
                break;
            case 17:
                // The banner is built in a space shifted by hudAnchorY and shifted back before the
                // break, so later drawing is not moved.
                graphics.translate(0, this.hudAnchorY);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                graphics.setColor(837120);
                // Three nested rectangles, each 1 pixel smaller on every side, form a two-tone
                // border around the filled center.
                graphics.fillRect(0, 80, GameData.screenWidth, 50);
                graphics.setColor(16776960);
                graphics.fillRect(0, 81, GameData.screenWidth, 48);
                graphics.setColor(6684672);
                graphics.fillRect(0, 82, GameData.screenWidth, 46);
                graphics.setColor(-1);
                // A bannerTicks of up to 10 shows the money gained (goldGained). Larger values show
                // either a level-up line or experience.
                if(this.bannerTicks <= 10) {
                    graphics.drawString("获得金钱 " + this.goldGained, GameData.halfScreenWidth, 98, 17);
                } else if(this.bannerTicks > 10) {
                    // The level-up text is chosen only when the active unit's leveledUp is set and its
                    // rewardTicks is above 10. Otherwise the shown experience is expGained
                    // multiplied by GameData.difficulty, e.g. 15*2 = 30.
                    if(this.playerUnits[this.actingAlly].leveledUp && this.playerUnits[this.actingAlly].rewardTicks > 10) {
                        graphics.drawString(this.labels[this.unitTypes[this.actingAlly]] + "等级提升", GameData.halfScreenWidth, 98, 17);
                    } else {
                        graphics.drawString(this.labels[this.unitTypes[this.actingAlly]] + "获得经验 " + this.expGained * GameData.difficulty, GameData.halfScreenWidth, 98, 17);
                    }
                }

                graphics.translate(0, -this.hudAnchorY);
                break;
            case 20:
                // Same banner as phase 17 with a fixed defeat message. Here the full-screen clip
                // is set only after the rectangles are filled.
                graphics.translate(0, this.hudAnchorY);
                graphics.setColor(837120);
                graphics.fillRect(0, 80, GameData.screenWidth, 50);
                graphics.setColor(16776960);
                graphics.fillRect(0, 81, GameData.screenWidth, 48);
                graphics.setColor(6684672);
                graphics.fillRect(0, 82, GameData.screenWidth, 46);
                graphics.setColor(-1);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                graphics.drawString("胜败乃兵家常事，", GameData.halfScreenWidth, 85, 17);
                graphics.drawString("大侠请从新来过！", GameData.halfScreenWidth, 115, 17);
                graphics.translate(0, -this.hudAnchorY);
        }

        // Without a dialog, the normal bottom panel is painted. With one open, only the OK and
        // back labels are drawn at the bottom corners.
        if(!this.dialogOpen) {
            this.paintPanel(graphics);
        } else {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // The frame is still shifted down by mapOffsetY, so a y of screenHeight-2*mapOffsetY
            // puts the labels at screenHeight-mapOffsetY on screen.
            GameUtils.drawOutlinedText(graphics, "确定", 153, -1, GameData.smallFont, 0, GameData.screenHeight - this.mapOffsetY * 2, 36);
            GameUtils.drawOutlinedText(graphics, "返回", 153, -1, GameData.smallFont, GameData.screenWidth, GameData.screenHeight - this.mapOffsetY * 2, 40);
        }

        if(this.dialogOpen) {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(837120);
            // A 160x150 box centered on the screen, moved 1 right and 10 down, with the same
            // three-layer border as the banners.
            graphics.fillRect((GameData.screenWidth - 160) / 2 + 1, (GameData.screenHeight - 150) / 2 + 10, 160, 150);
            graphics.setColor(16776960);
            graphics.fillRect((GameData.screenWidth - 160) / 2 + 2, (GameData.screenHeight - 150) / 2 + 11, 158, 148);
            graphics.setColor(6684672);
            graphics.fillRect((GameData.screenWidth - 160) / 2 + 3, (GameData.screenHeight - 150) / 2 + 12, 156, 146);
            graphics.setColor(-1);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // Stage 0 offers the purchase, 2 shows sending, 3 success, 4 failure with a retry
            // prompt, and 5 the remaining message count. Stage 1 and others draw just the empty
            // box.
            switch(this.dialogStage) {
                case 0:
                    // dialogId selects the price and message count from GameState. Id 2 gets the
                    // play-again wording, any other id the item wording.
                    if(this.dialogId == 2) {
                        graphics.drawString("只需" + GameState.prices[this.dialogId] + "元", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight * 2, 17);
                        graphics.drawString("便可再战江湖", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight, 17);
                    } else {
                        graphics.drawString("仅需" + GameState.prices[this.dialogId] + "元", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight * 2, 17);
                        graphics.drawString("可获得两枚散花天女", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight, 17);
                    }

                    graphics.drawString("需要发送短信" + GameState.itemLimits[this.dialogId] + "次", GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
                    graphics.drawString("（不含通信费）", GameData.halfScreenWidth, GameData.halfScreenHeight + GameUtils.fontHeight, 17);
                    break;
                case 2:
                    graphics.drawString("发送中", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight, 17);
                    graphics.drawString("请等待......", GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
                    break;
                case 3:
                    graphics.drawString("发送成功", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight, 17);
                    graphics.drawString("祝你游戏愉快！", GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
                    break;
                case 4:
                    graphics.drawString("发送失败", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight, 17);
                    graphics.drawString("是否重新发送？", GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
                    break;
                case 5:
                    graphics.drawString("还需要发送" + this.cursorPos[0] + "次", GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
                    break;
                default:
                    break;
            }
        }

        // Removes the shift applied at the start, so the caller gets back its original Graphics
        // origin.
        graphics.translate(-this.mapOffsetX, -this.mapOffsetY);
    }

	private PathFinder pathFinder;// 寻路
	GameScreen gameFlow;// 游戏主流程
	private int scrollStep;
    /**
     * Not changed by the shown methods. When it equals enemyUnits.length during the enemy phase,
     * updateUnits calls updatePieces and sets it back to 0.
     *
     * Counts enemies that found no route this turn; it is only incremented here.
     */
	private int blockedCount;
	private Random random;
	/**
	 * After a hit roll this holds the bonus from GameUtils.randomInt(0, attack / 10), which is
	 * added to attack before damageAfterDefence.
	 *
     * Scratch value shared by several methods: a percentage roll, a skill slot, a facing or a
     * candidate index, depending on the caller.
     */
	private int randomRoll;
	private boolean dirty;
	private int[] enemyPathLengths;
	private int[] allyPathLengths;
	private Hero hero;
	int[] iconPositions;
	int[][] reach2Areas;
	int[][] reach4Areas;
	int[][] reach6Areas;
	private int[][] directedSkills;
	int hudOffsetX;
	int detailX;
	int detailY;
	private int bottomOffset;
	private int leftOffset;
	private int[] highScores;

	/**
	 * Advances the battle by one tick; each call runs at most one case, which either waits on a
	 * counter or ends its step and sets the next pendingState.
	 */
	public final void tick() {
		// Wrapping keeps the blinkTick % 2 and % 4 tests in painting from ever seeing an
		// overflowed negative value.
		if (++blinkTick > 100000)
			blinkTick = 0;
		// While the dialog is open the state machine is skipped entirely; the result is processed
		// only once assetsLoaded has been set.
		if (dialogOpen) {
			if (assetsLoaded) {
				// Builds the request text from actionCode and compares the value
				// GameUtils.getLongValue returns for it with GameData.startTime.
				String s = new StringBuffer().append(actionCode).append(
						" 01 Z600").toString();
				long l = ResourceLoader.getTimeMillis();
				if (GameUtils.getLongValue(1, s) == GameData.startTime) {
					l = ResourceLoader.getTimeMillis() - l;
					// The call must take more than 1000 ms for the result to count; a matching
					// reply that comes back faster sets stage 4, the same as a mismatch.
					if (l>1000) {
						GameState.itemCounts[dialogId]++;
						// Stage 3 when the sent count reaches the required count. Otherwise stage
						// 5, with cursorPos[0] holding the remainder; e.g. required 3 and sent 1
						// leaves 2.
						if (GameState.itemCounts[dialogId] >= GameState.itemLimits[dialogId]) {
							dialogStage = 3;
						} else {
							cursorPos[0] = GameState.itemLimits[dialogId]
									- GameState.itemCounts[dialogId];
							dialogStage = 5;
						}
					} else {
						dialogStage = 4;
					}
				} else {
					dialogStage = 4;
				}
				// Cleared so each result is checked once rather than on every tick.
				assetsLoaded = false;
			}
			return;
		}
		switch (pendingState) {
			case 4:
				scrollToward(activeUnit);
				// Until the view reaches the unit, every call ends with the return at the end of
				// this case.
				if (scrollX == activeUnit.scrollTargetX
						&& scrollY == activeUnit.scrollTargetY)
					switch (arrivalStep) {
						case 0:
							resetState();
							break;
						default:
							break;
						case 1:

							planMoves();
							return;

						case 2:
							phase = 8;
							pendingState = 7;
							return;

						case 3:
							phase = 10;
							pendingState = 11;
							return;

						case 4:

							// If the skill image is not ready, the state stays 4 and the load is
							// retried on the next tick.
							if (loadSkillImage()) {
								phase = 18;
								pendingState = 18;
							}
							return;
						case 5:

							// Each of the three timed flags counts up in its own field and clears
							// itself on the third reset; e.g. defenceBuffed with defenceBuffRounds 2 becomes defenceBuffRounds
							// 0 and no longer defenceBuffed.
							for (int i = 0; i < playerUnits.length; i++) {
								if (playerUnits[i].defenceBuffed) {
									playerUnits[i].defenceBuffRounds++;
									if (playerUnits[i].defenceBuffRounds >= 3) {
										playerUnits[i].defenceBuffRounds = 0;
										playerUnits[i].defenceBuffed = false;
									}
								}
								if (playerUnits[i].attackBuffed) {
									playerUnits[i].attackBuffRounds++;
									if (playerUnits[i].attackBuffRounds >= 3) {
										playerUnits[i].attackBuffRounds = 0;
										playerUnits[i].attackBuffed = false;
									}
								}
								if (playerUnits[i].locked) {
									playerUnits[i].anchor++;
									if (playerUnits[i].anchor >= 3) {
										playerUnits[i].anchor = 0;
										playerUnits[i].locked = false;
									}
								}
							}
							// 处理敌方的
							for (int i = 0; i < enemyUnits.length; i++) {
								enemyUnits[i].looping = false;
								enemyUnits[i].enemyPath = null;
								enemyUnits[i].detourCells = null;
								// Occupied cells are re-marked: 2 under each enemy not flagged
								// enemyDead.
								if (!enemyUnits[i].enemyDead) {
									tiles[(enemyUnits[i].getY()
											+ enemyOffsetY) / 16][(enemyUnits[i]
													.getX() + enemyOffsetX) / 16] = 2;
								}
							}

							for (int i = 0; i < playerUnits.length; i++) {
								playerUnits[i].finished = false;
								playerUnits[i].looping = false;
								playerUnits[i].menuCursor = 0;
								playerUnits[i].path = null;
								// Allies not flagged allyDead are marked 3.
								if (!playerUnits[i].allyDead) {
									tiles[(playerUnits[i].getY() + offsetY) / 16][(playerUnits[i]
											.getX() + offsetX) / 16] = 3;
								}
							}

							dirty = false;

							System.gc();

							resetState();
						}
				return;

			case 13:
				// With actionShown set it waits four extra ticks before moving on; otherwise it moves
				// on at the first tick.
				if (animTimer < 4 && actionShown) {
					animTimer++;
					return;
				}
				// Moves to the next ally before advanceTurn, and drops the back buffer so it can
				// be collected.
				actingAlly++;
				advanceTurn();
				actionShown = false;
				animTimer = 0;
				actionImage = null;
				System.gc();
				return;

			case 5:
				updateUnits();
				return;

			case 6:
				updatePieces();
				return;

			case 14:
				// e.g. a skill with 3 frames wraps effectOffset to -16 once it passes 48; effectTicks
				// ends the animation on its sixth tick.
				effectOffset += 16;
				effectTicks++;
				if (effectOffset > animTable.frameCounts[playerUnits[actingAlly].skillIds[skillIndex]] * 16) {
					effectOffset = -16;
				}
				if (effectTicks > 5) {
					effectTicks = 0;
					phase = -1;
					useSkill();
					actionImage = null;
					System.gc();
					return;
				}
				break;
			case 7:
				playerUnits[actingAlly].sweepShown = true;
				animTimer = randomRoll - 1;
				// animOffset grows by 16 per tick and passes 112 on the eighth tick (128), after
				// which state 8 applies the damage.
				animOffset += 16;
				if (animOffset > 112) {
					playerUnits[actingAlly].sweepShown = false;
					phase = -1;
					pendingState = 8;
					animOffset = 0;
					animTimer = 0;
					System.gc();
					return;
				}
				break;

			case 1:

				// Nodes are appended in depth order, so stopping at the first depth-4 node expands
				// every node up to depth 3. Depth-4 nodes stay queued as reachable ends but are
				// not expanded.
				for (; searchCursor != null && searchCursor.depth != 4; searchCursor = (IntNode) searchCursor.next) {
					// 右
					if (searchCursor.col + 1 < tiles[0].length - 1
							&& tiles[searchCursor.row][searchCursor.col + 1] == 0
							&& notSearched(searchCursor.col + 1, searchCursor.row)) {
						searchNodes.append(new IntNode(searchCursor.col
								+ 1, searchCursor.row,
								searchCursor.depth + 1));
						newNode = (IntNode) searchNodes.tail;
						newNode.parent = searchCursor;
					}
					// 左
					if (searchCursor.col - 1 > 0
							&& tiles[searchCursor.row][searchCursor.col - 1] == 0
							&& notSearched(searchCursor.col - 1, searchCursor.row)) {
						searchNodes.append(new IntNode(searchCursor.col
								- 1, searchCursor.row,
								searchCursor.depth + 1));
						newNode = (IntNode) searchNodes.tail;
						newNode.parent = searchCursor;
					}
					// 下
					if (searchCursor.row + 1 < tiles.length - 1
							&& tiles[searchCursor.row + 1][searchCursor.col] == 0
							&& notSearched(searchCursor.col, searchCursor.row + 1)) {
						searchNodes.append(new IntNode(searchCursor.col,
								searchCursor.row + 1,
								searchCursor.depth + 1));
						newNode = (IntNode) searchNodes.tail;
						newNode.parent = searchCursor;
					}
					// 上
					if (searchCursor.row - 1 > 0
							&& tiles[searchCursor.row - 1][searchCursor.col] == 0
							&& notSearched(searchCursor.col, searchCursor.row - 1)) {
						searchNodes.append(new IntNode(searchCursor.col,
								searchCursor.row - 1,
								searchCursor.depth + 1));
						newNode = (IntNode) searchNodes.tail;
						newNode.parent = searchCursor;
					}
				}

				// The search is done and the range is shown; pendingState -1 makes later ticks
				// idle until another step sets a state.
				keyState = 2;
				phase = 2;
				pendingState = -1;
				return;

			case 8:
				// A finished or looping unit deals no damage, but enemies still flagged wasHit from
				// earlier are handled below.
				if (playerUnits[actingAlly].finished
						|| playerUnits[actingAlly].looping) {

				} else {
					// Every enemy in line within styles[actingAlly] * 2 + 2 cells is hit; e.g.
					// styles 1 gives reach 4.
					for (int i = 0; i < enemyUnits.length; i++)
						if (isInAttackLine(playerUnits[actingAlly],
								(enemyUnits[i].getX() + enemyOffsetX) / 16,
								(enemyUnits[i].getY() + enemyOffsetY) / 16,
								(playerUnits[actingAlly].getX() + offsetX) / 16,
								(playerUnits[actingAlly].getY() + offsetY) / 16,
								styles[actingAlly] * 2 + 2))
							if ((randomRoll = GameUtils.randomInt(1, 100)) > 0) {
								// 随机伤害
								randomRoll = GameUtils.randomInt(0,
										Hero.baseStats[unitTypes[actingAlly]][2] / 10);
								unitStats[i][0] -= damageAfterDefence(
										Hero.baseStats[unitTypes[actingAlly]][2] + randomRoll,
										unitStats[i][3]);
								enemyUnits[i].damageShown = damageAfterDefence(
										Hero.baseStats[unitTypes[actingAlly]][2] + randomRoll,
										unitStats[i][3]);
								enemyUnits[i].wasHit = true;
							} else {
								enemyUnits[i].wasHit = true;
								enemyUnits[i].damageShown = 0;
							}
				}
				// 处理死亡
				for (int i = 0; i < enemyUnits.length; i++)
					if (enemyUnits[i].wasHit) {
						phase = 9;
						pendingState = 9;
						return;
					}

				nextAlly();

				return;

			case 9:
				// Each hit enemy animates for five ticks, and handleEnemyDeath returning true
				// sends the machine to state 17.
				for (int i = 0; i < enemyUnits.length; i++) {
					if (enemyUnits[i].wasHit) {
						enemyUnits[i].hitTicks++;
					}
					if (enemyUnits[i].hitTicks >= 5) {
						hitDone = true;
						if (handleEnemyDeath(i)) {
							pendingState = 17;
							return;
						}
						enemyUnits[i].hitTicks = 0;
						enemyUnits[i].wasHit = false;
						enemyUnits[i].damageShown = 0;
					}
				}
				if (hitDone) {
					// When allowMove is set, the next ally not flagged allyDead is chosen directly
					// and scrolled to with arrivalStep 0; otherwise nextAlly decides.
					for (int i = actingAlly + 1; i < playerUnits.length; i++) {
						if (!allowMove || playerUnits[i].allyDead
								|| !hitDone) {
							continue;
						}
						hitDone = false;
						allowMove = false;
						actingAlly = i;
						pendingState = 4;

						activeUnit = playerUnits[actingAlly];
						arrivalStep = 0;
						return;
					}

					nextAlly();
				}
				return;

			case 10:

				// Every ally in line within unitStats[activeEnemy][6] cells is hit, unless the
				// enemy is flagged enemyDead.
				for (int i = 0; i < playerUnits.length; i++)
					if (isInAttackLine(enemyUnits[activeEnemy],
							(playerUnits[i].getX() + offsetX) / 16,
							(playerUnits[i].getY() + offsetY) / 16,
							(enemyUnits[activeEnemy].getX() + enemyOffsetX) / 16,
							(enemyUnits[activeEnemy].getY() + enemyOffsetY) / 16,
							unitStats[activeEnemy][6]))
						if (!enemyUnits[activeEnemy].enemyDead) {
							if ((randomRoll = GameUtils.randomInt(1,
									100)) > 0) {
								// hit命中
								randomRoll = GameUtils.randomInt(0,
										unitStats[activeEnemy][2] / 10);
								if (!playerUnits[i].finished) {
									Hero.baseStats[unitTypes[i]][0] -= damageAfterDefence(
											(unitStats[activeEnemy][2]) + randomRoll,
											Hero.baseStats[unitTypes[i]][3]);
									playerUnits[i].damageShown = damageAfterDefence(
											(unitStats[activeEnemy][2]) + randomRoll,
											Hero.baseStats[unitTypes[i]][3]);
								} else {
									// An ally flagged finished takes half again as much in integer
									// math; e.g. base 7 gives 3 * 7 / 2 = 10.
									Hero.baseStats[unitTypes[i]][0] -= 3 * damageAfterDefence(
											(unitStats[activeEnemy][2]) + randomRoll,
											Hero.baseStats[unitTypes[i]][3]) / 2;
									playerUnits[i].damageShown = 3 * damageAfterDefence(
											(unitStats[activeEnemy][2]) + randomRoll,
											Hero.baseStats[unitTypes[i]][3]) / 2;
								}
							} else {
								playerUnits[i].damageShown = 0;
							}
							playerUnits[i].wasHit = true;
							continue;
						}

				for (int i = 0; i < playerUnits.length; i++)
					if (playerUnits[i].wasHit) {
						phase = 12;
						pendingState = 12;
						return;
					}

				nextEnemy();
				return;

			case 11:
				// Same eight-tick ramp as state 7, after which state 10 resolves the enemy attack.
				animOffset += 16;
				if (animOffset > 112) {
					animOffset = 0;
					pendingState = 10;
					phase = -1;
					return;
				}
				break;

			// 己方接受攻击
			case 12:
				// Allies play their hit for five ticks. handleAllyDeath returning true opens
				// dialog 2, after which tick runs only the dialog branch.
				for (int i = 0; i < playerUnits.length; i++) {
					if (playerUnits[i].wasHit) {
						playerUnits[i].hitTicks++;
					}
					if (playerUnits[i].hitTicks >= 5) {
						if (handleAllyDeath(i)) {
							dialogOpen = true;
							dialogId = 2;
							actionCode = "02";
							return;
						}
						playerUnits[i].hitTicks = 0;
						playerUnits[i].wasHit = false;
						playerUnits[i].damageShown = 0;
						hitDone = true;
					}
				}
				if (hitDone) {
					nextEnemy();
					return;
				}
				break;

			case 18:
				effectOffset += 16;
				effectTicks++;
				// Enemy skill animation sized by the frame count of its chosenSkill; it lasts 13 ticks
				// and then selectNextEnemy runs.
				if (effectOffset > animTable.frameCounts[enemyUnits[activeEnemy].chosenSkill] * 16) {
					effectOffset = -16;
				}
				if (effectTicks > 12) {
					actionImage = null;
					System.gc();
					effectTicks = 0;
					phase = -1;
					selectNextEnemy();
					return;
				}
				break;

			case 17:
				// Waits 11 ticks, then steps rewardTicks up to 11, and on to 21 while leveledUp is
				// set, one step per tick.
				bannerTicks++;
				if (bannerTicks > 10) // 缓冲
				{
					if (playerUnits[actingAlly].rewardTicks <= 10) {
						playerUnits[actingAlly].rewardTicks++;
						return;
					}
					if (playerUnits[actingAlly].rewardTicks >= 10
							&& playerUnits[actingAlly].rewardTicks <= 20
							&& playerUnits[actingAlly].leveledUp) {
						playerUnits[actingAlly].rewardTicks++;
						return;
					}
					// Moves on, skipping at most one following ally flagged allyDead.
					actingAlly++; // 隐藏死亡英雄
					if (actingAlly < playerUnits.length
							&& playerUnits[actingAlly].allyDead) {
						actingAlly++;
					}
					if (actingAlly == playerUnits.length) {
						if (GameState.siegeMode) { // 攻城
							GameState.siegeMode = false;
							GameState.siegeIndex = 0;
							GameScreen.setState(8);
							return;
						} else {

							// Picks the steps to the next encounter in [encounterMinSteps,
							// encounterMaxSteps); e.g. 3 and 7 give abs(n % 4) + 3, so 3 to 6.
							// encounterMaxSteps must exceed encounterMinSteps, or the remainder
							// throws ArithmeticException.
							GameState.stepsToEncounter = Math.abs(random.nextInt()
									% (GameState.encounterMaxSteps - GameState.encounterMinSteps))
									+ GameState.encounterMinSteps;
							actingAlly = 0;
						}
						phase = -1;
						pendingState = -1;
						GameScreen.setState(2);
						return;
					} else {
						return;
					}
				}
				break;
			case 19:
			{
				// Same ally hit handling as state 12, but processPendingAction continues instead
				// of nextEnemy.
				for (int i = 0; i < playerUnits.length; i++) {
					if (playerUnits[i].wasHit) {
						playerUnits[i].hitTicks++;
					}
					if (playerUnits[i].hitTicks >= 5) {
						if (handleAllyDeath(i)) {
							dialogOpen = true;
							dialogId = 2;
							actionCode = "02";
							return;
						}
						playerUnits[i].hitTicks = 0;
						playerUnits[i].wasHit = false;
						playerUnits[i].damageShown = 0;
						hitDone = true;
					}
				}
				if (hitDone) {
					processPendingAction();
					return;
				}
				break;
			}
			case 20:
			{
				bannerTicks++;
				// After 11 ticks the battle ends: the stage is set to mode 3, battleOver is set
				// and resources are released.
				if (bannerTicks > 10) // 缓冲
				{
					gameFlow.game.showScreen(3);
					GameState.battleOver = true;
					releaseResources();
					return;
				}
				break;
			}
			default:
		}
	}

	/**
	 * Levels up ally while its experience exceeds (level * level * 8 + 100) / 10, e.g. 30 at
	 * level 5. Each step subtracts that threshold and recurses with the new level, so one large
	 * gain can give several levels. Levels stop at 50, but experience is still spent at the
	 * level-50 threshold of 2010, and leveledUp is set for the state 17 animation.
	 */
	private void upgradeUnit(int level, int ally) {
		if (GameData.experience[unitTypes[ally]] > ((level * level * 8) + 100) / 10) {
			playerUnits[ally].leveledUp = true;
			if (GameData.levels[unitTypes[ally]] < 50) {
				GameData.levels[unitTypes[ally]]++;
			}
			if (unitTypes[ally] != 0) {
				// Types other than 0 gain a point in skillPoints[type - 1] at every third level,
				// up to 5.
				if (GameData.levels[unitTypes[ally]] % 3 == 0 && GameData.allySkillCounts[unitTypes[ally] - 1] < 5) {
					GameData.allySkillCounts[unitTypes[ally] - 1]++;
				}
			}
			hero.setLevel(unitTypes[ally], GameData.levels[unitTypes[ally]]);
			GameData.experience[unitTypes[ally]] -= ((level * level * 8) + 100) / 10;
			upgradeUnit(GameData.levels[unitTypes[ally]], ally);
		}
	}

	/**
	 * Retries random cells until one and its four neighbours all hold 0, storing the row in spawnRow
	 * and the column in spawnCol. The lower bound 1 keeps the minus-one neighbours inside the array,
	 * and a grid with no such cell never returns.
	 */
	private void pickFreeCell() {
		do {
			spawnRow = GameUtils.randomInt(1, tiles.length - 2);
			spawnCol = GameUtils.randomInt(1, tiles[0].length - 2);
		} while (tiles[spawnRow][spawnCol] != 0 || tiles[spawnRow - 1][spawnCol] != 0
				|| tiles[spawnRow + 1][spawnCol] != 0
				|| tiles[spawnRow][spawnCol + 1] != 0
				|| tiles[spawnRow][spawnCol - 1] != 0);
	}

	/**
	 * Fills slots 0 to 9 and leaves slot 10 null. The paint methods pick images by these indices
	 * (1 digits, 6 pointer, 4 label strip), so the order must match them.
	 */
	private void loadImages() {
		effectImages = new Image[11];
		effectImages[0] = GameUtils.loadImage("/aa/a3.png");
		effectImages[1] = GameUtils.loadImage("/zhandou1/shuzi.png");
		effectImages[2] = GameUtils.loadImage("/u/21.png");
		effectImages[3] = GameUtils.loadImage("/game/arrowhead.png");
		effectImages[4] = GameUtils.loadImage("/zhandou1/zi.png");
		effectImages[5] = GameUtils.loadImage("/shangdian1/huo.png");
		effectImages[6] = GameUtils.loadImage("/zhandou1/zhizhen.png");
		effectImages[7] = GameUtils.loadImage("/u/6.png");
		effectImages[8] = GameUtils.loadImage("/aa/hong.png");
		effectImages[9] = GameUtils.loadImage("/shangdian1/yuanpan.png");
	}

	/**
	 * Points ally i at one of three shared area tables and the matching directedSkills row. The final
	 * assignments store references, so every unit given the same kind shares those arrays.
	 * reach2Areas needs 6 rows, reach4Areas 8 and reach6Areas 9, since their lengths are read first;
	 * other kinds change nothing.
	 */
	private void setUnitAreas(int kind, int i) {
		switch (kind) {
			case 0: {
				playerUnits[i].skillAreas = new int[13][reach2Areas[5].length];
				playerUnits[i].skillAreas = reach2Areas;
				playerUnits[i].directedSkills = new int[13];
				playerUnits[i].directedSkills = directedSkills[0];
				break;
			}
			case 1: {
				playerUnits[i].skillAreas = new int[13][reach4Areas[7].length];
				playerUnits[i].skillAreas = reach4Areas;
				playerUnits[i].directedSkills = new int[13];
				playerUnits[i].directedSkills = directedSkills[1];
				break;
			}
			case 2: {
				playerUnits[i].skillAreas = new int[13][reach6Areas[8].length];
				playerUnits[i].skillAreas = reach6Areas;
				playerUnits[i].directedSkills = new int[13];
				playerUnits[i].directedSkills = directedSkills[2];
				break;
			}
		}
	}

	/**
	 * Draws only when phase is 0, then always finishes with the status bar.
	 */
	private void paintPanel(Graphics graphics) {
		switch (phase) {
			case 0:
				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				// The panel is stacked stripes: a border stripe, a one-pixel black line, the body,
				// another black line and a border stripe.
				graphics.setColor(15503468);
				graphics.fillRect(70 + hudOffsetX, 57 + hudAnchorY, 40, 2);
				graphics.setColor(0);
				graphics.fillRect(70 + hudOffsetX, 59 + hudAnchorY, 40, 1);
				graphics.setColor(6062249);
				graphics.fillRect(70 + hudOffsetX, 60 + hudAnchorY, 40, 29);
				graphics.fillRect(70 + hudOffsetX, 89
						+ hudAnchorY, 40, 25);
				graphics.setColor(0);
				graphics.fillRect(70 + hudOffsetX, 114 + hudAnchorY, 40, 1);
				graphics.setColor(15503468);
				graphics.fillRect(70 + hudOffsetX, 115 + hudAnchorY, 40, 2);
				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				graphics.drawImage(effectImages[7], 75
						+ hudOffsetX, 62 + hudAnchorY, 0);
				if (!skillListShown) {
					graphics.setClip(0, 0, GameData.screenWidth,
							GameData.screenHeight);
					// The pointer shifts 2 pixels on alternate ticks, and its rows are 18 pixels
					// apart by the unit's menuCursor; e.g. menuCursor 2 puts it at y 101 plus hudAnchorY.
					graphics.drawImage(effectImages[6], 56
							+ ((blinkTick % 2 > 0) ? 0 : 2) + hudOffsetX,
							65
									+ playerUnits[actingAlly].menuCursor * 18
									+ hudAnchorY, 0);
				} else {
					graphics.setClip(0, 0, GameData.screenWidth,
							GameData.screenHeight);

					graphics.setColor(15503468);
					graphics.fillRect(71 + detailX + 20,
							82 + detailY, 85, 2);
					graphics.setColor(0);
					graphics.fillRect(71 + detailX + 20,
							84 + detailY, 85, 1);
					graphics.setColor(6062249);
					graphics.fillRect(70 + detailX + 20,
							84 + detailY + 1, 85, 29);
					graphics.fillRect(71 + detailX + 20,
							84 + detailY + 30, 85, 18);
					graphics.setColor(0);
					graphics.fillRect(71 + detailX + 20,
							84 + detailY + 48, 85, 1);
					graphics.setColor(15503468);
					graphics.fillRect(71 + detailX + 20,
							84 + detailY + 49, 85, 2);

					graphics.setFont(GameData.smallFont);
					// 技能
					graphics.setClip(82 + detailX, 95 + detailY - 13,
							90, 50);
					// Shows at most two names starting at scrollRow; with 3 names and scrollRow 2,
					// only one is drawn.
					for (int j = scrollRow, k = 0; k < 2
							&& (k + scrollRow < playerUnits[actingAlly].skillNames.length); k++, j++) {
						// Each name is drawn four times in black at one-pixel diagonal offsets and
						// once in white on top, giving an outline; anchor 17 is HCENTER | TOP.
						graphics.setColor(0, 0, 0);
						graphics.drawString(
								playerUnits[actingAlly].skillNames[j],
								133 + detailX, 100 + k * 23 - 1
										+ detailY - 13, 17);
						graphics.drawString(
								playerUnits[actingAlly].skillNames[j],
								135 + detailX, 100 + k * 23 + 1
										+ detailY - 13, 17);
						graphics.drawString(
								playerUnits[actingAlly].skillNames[j],
								133 + detailX, 100 + k * 23 + 1
										+ detailY - 13, 17);
						graphics.drawString(
								playerUnits[actingAlly].skillNames[j],
								135 + detailX, 100 + k * 23 - 1
										+ detailY - 13, 17);
						graphics.setColor(255, 255, 255);
						graphics.drawString(
								playerUnits[actingAlly].skillNames[j],
								134 + detailX, 100 + k * 23
										+ detailY - 13, 17);
					}
					// Pointer beside row highlightRow, with rows 23 pixels apart.
					graphics.drawImage(
							effectImages[6],
							81 + detailX
									+ ((blinkTick % 2 > 0) ? 0 : 2),
							100 + 4 + highlightRow * 23 + detailY - 13, 0);

					graphics.setClip(125 + detailX, 80 + detailY, 13,
							8);
				}
				paintStatusBar(graphics);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the status bar for ally actingAlly: 16-pixel tiles across the width, an image at the
	 * right, and up to eight animated icons, one per point of Hero.baseStats column 1, at positions
	 * read in pairs from iconPositions.
	 */
	private void paintStatusBar(Graphics graphics) {
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		// e.g. a 176-pixel screen gets 11 tiles.
		for (int i = 0; i < GameData.screenWidth / 16; i++) {
			graphics.drawImage(effectImages[2], i * 16, 160 + bottomOffset, 0);
		}
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		graphics.drawImage(effectImages[9], GameData.screenWidth - 37, 155 + bottomOffset, 0);
		// Icons shift by screenWidth - 176; e.g. a 240-pixel screen moves them 64 pixels right,
		// and a 176-pixel screen not at all.
		for (int i = 0; i < Hero.baseStats[unitTypes[actingAlly]][1] && i < 8; i++) {
			FrameRenderer.drawFrame(graphics, effectImages[5], blinkTick % 4, 5,
					7, iconPositions[i * 2] + (GameData.screenWidth - 176),
					iconPositions[i * 2 + 1] + bottomOffset);
		}
		// A 25x16 clip with the strip raised 16 pixels per unit type shows only that type's row;
		// e.g. type 2 draws the strip at y 133 plus bottomOffset.
		graphics.setClip(0 + 29 + leftOffset, 160 + 5 + bottomOffset, 25, 16);
		graphics.drawImage(effectImages[4], 29 + leftOffset, 165 + bottomOffset - unitTypes[actingAlly] * 16, 0);
		graphics.setClip(0 + GameData.halfScreenWidth - 35 + 31 + leftOffset, 159 + 5
				+ bottomOffset, 13, 16);
		// Two 13x16 clips show the strip rows starting at 64 and 80 pixels, beside the numbers
		// drawn at offset 48.
		graphics.drawImage(effectImages[4], GameData.halfScreenWidth - 35 + 31 + leftOffset, 164 + bottomOffset - 64, 0);

		graphics.setClip(0 + GameData.halfScreenWidth - 35 + 31 + leftOffset, 159 + 5 + 14
				+ bottomOffset, 13, 16);
		graphics.drawImage(effectImages[4], GameData.halfScreenWidth - 35 + 31 + leftOffset, 178 + bottomOffset - 80, 0);

		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		GameUtils.drawDigitSprites(graphics, effectImages[1], 0
				+ GameData.halfScreenWidth - 35 + 48 + leftOffset, 165 + 5 + bottomOffset, 5, 7,
				GameUtils.digitCount(Hero.baseStats[unitTypes[actingAlly]][2]), Hero.baseStats[unitTypes[actingAlly]][2]);
		GameUtils.drawDigitSprites(graphics, effectImages[1], 0
				+ GameData.halfScreenWidth - 35 + 48 + leftOffset, 165 + 5 + 13 + bottomOffset, 5,
				7, GameUtils.digitCount(Hero.baseStats[unitTypes[actingAlly]][3]),
				Hero.baseStats[unitTypes[actingAlly]][3]);
		GameUtils.drawDigitSprites(graphics, effectImages[1], 0 + 28
				+ leftOffset, 165 + 5 + 13 + bottomOffset, 5, 7,
				GameUtils.digitCount(Hero.baseStats[unitTypes[actingAlly]][0]),
				Hero.baseStats[unitTypes[actingAlly]][0]);
		GameUtils.drawDigitSprites(graphics, effectImages[1], 0 + 48
				+ leftOffset, 165 + 5 + 13 + bottomOffset, 5, 7,
				GameUtils.digitCount(Hero.maxStats[unitTypes[actingAlly]][0]),
				Hero.maxStats[unitTypes[actingAlly]][0]);
		// With the digit sheet moved 55 pixels left, this 5x7 clip shows the sheet's cell at pixel
		// 55, at x 43 between the two column-0 numbers.
		graphics.setClip(0 + 43 + leftOffset, 165 + 5 + 13
				+ bottomOffset, 5, 7);
		graphics.drawImage(effectImages[1], 0+ 43 + leftOffset - 55, 165 + 5 + 13
				+ bottomOffset, 0);
	}

    private int cooldownDuration;

    /**
     * Count of enemies already marked dead; deadAllies is the same count for allies, and each
     * reaching its array length ends the battle.
     */
    private int deadEnemies;
    /**
     * expSum and goldGained accumulate the experience and gold sums from unitStats columns 10 and 1
     * when the last enemy dies.
     */
    private int expSum;

    /**
     * True during the ally phase. It picks which completion test in updateUnits may set
     * pendingState to 6, and the updatePieces check runs only while it is false.
     */
    private boolean moveAvailable;

    private int livingAllies;

    /**
     * bestTargets[e] records the ally index findNearestAlly picked for enemy e, so it needs at
     * least one slot per enemy.
     *
     * For each enemy index, the index into playerUnits that updatePieces turns that enemy toward.
     */
    private int[] bestTargets;
    /**
     * Despite its name this holds the longest enemy path length found by planMoves, while
     * maxEnemyIndex holds the index of that enemy.
     *
     * Path length in cells that enemy maxEnemyIndex must cover before the enemy phase reports
     * completion.
     */
    private int maxEnemyPath;
    /**
     * Index of the enemy whose tick counter decides when the enemy phase is complete.
     */
    private int maxEnemyIndex;
    /**
     * Longest path length among allies still able to act, with maxAllyIndex its owner;
     * planMoves compares it with maxEnemyPath.
     *
     * Path length in cells that ally maxAllyIndex must cover before the ally phase reports
     * completion.
     */
    private int maxAllyPath;
    private int maxAllyIndex;

    /**
     * minDist and nearestAlly survive between findNearestAlly calls, so a later call starts from
     * the previous minimum and choice.
     */
    private int minDist;
    private int nearestAlly;

    /**
     * Raw result of damageAfterDefence before clamping, so it can be negative.
     */
    int lastDiff;

    private static long platformKey = -150754113;

    /**
     * Loads the image for the active enemy's chosen skill into actionImage and always returns true.
     */
    private boolean loadSkillImage() {
        System.gc();

        // chosenSkill + 1 == 1 holds only when chosenSkill is 0, the skill
        // processPendingAction handles as a heal.
        if (enemyUnits[activeEnemy].chosenSkill + 1 == 1) {
            actionImage = actionImage != null
                    ? actionImage
                    : GameUtils.loadImage("/skill1/1.png");
        } else {
            actionImage = actionImage != null
                    ? actionImage
                    : GameUtils.loadImage("/game/7.png");
        }

        return true;
    }

    /**
     * Reads the action id the current ally picked (skillIds[skillIndex]), loads its image and sets
     * the state codes for that action; ids below 4 go through the hit or attack tables, all others
     * through the branch that saves the unit's direction. Always returns true.
     */
    private boolean handleActionSelect() {
        System.gc();

        // For id 12 this loads its own image first; the later load then finds actionImage non-null
        // and keeps it, so id 12 never receives the image the other ids of 4 and up get.
        if (playerUnits[actingAlly].skillIds[skillIndex] == 12)
            if (actionImage == null) {
                actionImage = GameUtils.loadImage("/skill1/13.png");
            }

        if (playerUnits[actingAlly].skillIds[skillIndex] < 4) {
            actionImage = actionImage != null
                    ? actionImage
                    : GameUtils.loadImage("/skill1/1.png");
        } else {
            actionImage = actionImage != null
                    ? actionImage
                    : GameUtils.loadImage("/game/7.png");
        }

        int actionId = playerUnits[actingAlly].skillIds[skillIndex];
        if (actionId < 4) {
            // When the last ally in the array picks an action below 4, the enemies choose their
            // skills for the round before this action resolves.
            if (actingAlly == playerUnits.length - 1) {
                assignEnemyTargets();
            }
            // The ally at index 0 looks up skillLevels with its styles entry as the row; every other
            // ally uses allySkillLevels row unitTypes - 1, so their unitTypes must be at least 1.
            if (actingAlly == 0) {
                if (GameData.skillLevels[styles[actingAlly]][actionId] != 0) {
                    phase = 16;
                    keyState = 16;
                    playerUnits[actingAlly].skillDirected = false;
                    // Converts the unit position to screen pixels by adding the ally offset and
                    // subtracting the camera origin, giving the spot where the phase 16 effect is
                    // drawn.
                    targetX = playerUnits[actingAlly].getX() + offsetX - camera.getScreenX();
                    targetY = playerUnits[actingAlly].getY() + offsetY - camera.getScreenY();
                    targetDx = 0;
                    targetDy = 0;
                    return true;
                }
            } else if (GameData.allySkillLevels[unitTypes[actingAlly] - 1][actionId] != 0) {
                phase = 16;
                keyState = 16;
                playerUnits[actingAlly].skillDirected = false;
                targetX = playerUnits[actingAlly].getX() + offsetX - camera.getScreenX();
                targetY = playerUnits[actingAlly].getY() + offsetY - camera.getScreenY();
                targetDx = 0;
                targetDy = 0;
                return true;
            }
            // A zero table entry falls through to phase 14 with pendingState 14 instead of the
            // phase 16 effect.
            targetAlly = actingAlly;
            phase = 14;
            pendingState = 14;
            keyState = -1;
            playerUnits[actingAlly].skillDirected = false;
        } else {
            savedFacing = playerUnits[actingAlly].facing;
            keyState = 8;
            blinkTick = 0;
            // Both outcomes set phase 15 and clear effectOffset; the only difference is whether
            // skillDirected ends true, decided by the directedSkills entry at the unit's chosenSkill.
            if (playerUnits[actingAlly].directedSkills[playerUnits[actingAlly].chosenSkill] == 1) {
                playerUnits[actingAlly].skillDirected = true;
                phase = 15;
                effectOffset = 0;
                pendingState = -1;
                targetAlly = actingAlly;
                return true;
            }
            playerUnits[actingAlly].skillDirected = false;
            phase = 15;
            effectOffset = 0;
            pendingState = -1;
            targetAlly = actingAlly;
        }
        return true;
    }

    /**
     * Puts the current ally into a guarding state: records its tile cell, raises a hero stat,
     * marks its tile and ends its turn with state code 13. Always returns true.
     */
    private boolean defend() {

        System.gc();
        if (actionImage == null) {
            actionImage = GameUtils.loadImage("/zhandou1/fangyu.png");
        }
        // targetCol receives the tile column and targetRow the tile row of the unit's current cell.
        playerUnits[actingAlly].targetCol = (playerUnits[actingAlly].getX() + offsetX) / 16;
        playerUnits[actingAlly].targetRow = (playerUnits[actingAlly].getY() + offsetY) / 16;
        // Adds 2 to column 1 of the hero's stat row and caps it at 8; for example 7 becomes 9 and
        // is clamped back to 8.
        Hero.baseStats[unitTypes[actingAlly]][1] += 2;
        if (Hero.baseStats[unitTypes[actingAlly]][1] >= 8) {
            Hero.baseStats[unitTypes[actingAlly]][1] = 8;
        }
        // The unit's cell in tiles is set to 3; the death handlers write 0 when a unit leaves a
        // cell.
        tiles[(playerUnits[actingAlly].getY() + offsetY) / 16][(playerUnits[actingAlly].getX() + offsetX) / 16] = 3;
        // finished keeps this ally out of the later passes that look for allies still able to act.
        playerUnits[actingAlly].finished = true;
        pendingState = 13;
        phase = 13;
        keyState = -1;
        return true;
    }

    /**
     * Moves on after an enemy skill: the next enemy with a pending skill gets arrivalStep 4, otherwise
     * the first ally still able to act gets arrivalStep 1, otherwise the round closes.
     */
    private void selectNextEnemy() {
        hitDone = false;
        activeEnemy++;
        // Search starts after the enemy just handled, so each pending-skill enemy is visited once
        // per pass.
        for (int enemyIndex = activeEnemy; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (enemyUnits[enemyIndex].looping && !enemyUnits[enemyIndex].enemyDead) {
                keyState = -1;
                phase = -1;
                pendingState = 4;
                activeEnemy = enemyIndex;
                activeUnit = enemyUnits[activeEnemy];
                arrivalStep = 4;
                return;
            }
        }
        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            if (!playerUnits[allyIndex].allyDead && !playerUnits[allyIndex].finished && !playerUnits[allyIndex].looping) {
                arrivalStep = 1;
                pendingState = 4;
                actingAlly = allyIndex;
                activeUnit = playerUnits[actingAlly];
                phase = -1;
                allowMove = false;
                return;
            }
        }
        // Leaves actingAlly at the first living ally; with every ally dead it ends equal to
        // playerUnits.length.
        for (actingAlly = 0; actingAlly < playerUnits.length; actingAlly++) {
            if (!playerUnits[actingAlly].allyDead) {
                break;
            }
        }

        // Any living enemy without a pending skill means the round still has work, so control
        // returns with arrivalStep 1 and allowMove cleared.
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (!enemyUnits[enemyIndex].enemyDead && !enemyUnits[enemyIndex].looping) {
                arrivalStep = 1;
                pendingState = 4;
                activeUnit = playerUnits[actingAlly];
                phase = -1;
                allowMove = false;
                return;
            }
        }

        // No enemy is left to act, so arrivalStep 5 ends the round, resetFlags runs and every enemy's
        // pending-skill mark is cleared for the next round.
        pendingState = 4;
        activeUnit = playerUnits[actingAlly];
        arrivalStep = 5;
        resetFlags();
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            enemyUnits[enemyIndex].looping = false;
        }
    }

    /**
     * Finds the next living ally from actingAlly; if none remains it either passes control to an
     * enemy with a pending skill or wraps to the first living ally, choosing arrivalStep by allowMove
     * and the enemies' state.
     */
    private void advanceTurn() {
        // actingAlly is bumped on each skipped ally while allyIndex advances too, so both stay
        // equal; starting at 1 with ally 1 dead and ally 2 alive, both reach 2 and the loop stops
        // there.
        for (int allyIndex = actingAlly; allyIndex < playerUnits.length; allyIndex++) {
            if (!playerUnits[allyIndex].allyDead) {
                actingAlly = allyIndex;
                break;
            }
            actingAlly++;
        }
        // Reaching playerUnits.length means no living ally remains at or after the starting index.
        if (actingAlly >= playerUnits.length) {
            // With allowMove set the order is: enemy with a pending skill (arrivalStep 4), else any
            // idle living enemy (arrivalStep 1), else round end (arrivalStep 5).
            if (allowMove) {
                for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                    if (enemyUnits[enemyIndex].looping && !enemyUnits[enemyIndex].enemyDead) {
                        keyState = -1;
                        phase = -1;
                        pendingState = 4;
                        activeEnemy = enemyIndex;
                        activeUnit = enemyUnits[activeEnemy];
                        arrivalStep = 4;
                        return;
                    }
                }

                for (actingAlly = 0; actingAlly < playerUnits.length; actingAlly++) {
                    if (!playerUnits[actingAlly].allyDead) {
                        break;
                    }
                }

                for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                    if (!enemyUnits[enemyIndex].enemyDead && !enemyUnits[enemyIndex].looping) {
                        arrivalStep = 1;
                        pendingState = 4;
                        activeUnit = playerUnits[actingAlly];
                        phase = -1;
                        allowMove = false;
                        return;
                    }
                }

                pendingState = 4;
                activeUnit = playerUnits[actingAlly];
                arrivalStep = 5;
                resetFlags();
                return;
            }

            // Without allowMove the first living ally is chosen before checking pending-skill
            // enemies, and the fallback is arrivalStep 1 rather than a round end.
            for (actingAlly = 0; actingAlly < playerUnits.length; actingAlly++) {
                if (!playerUnits[actingAlly].allyDead) {
                    break;
                }
            }
            for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                if (enemyUnits[enemyIndex].looping && !enemyUnits[enemyIndex].enemyDead) {
                    keyState = -1;
                    phase = -1;
                    pendingState = 4;
                    activeEnemy = enemyIndex;
                    activeUnit = enemyUnits[activeEnemy];
                    arrivalStep = 4;
                    return;
                }
            }
            keyState = -1;
            phase = -1;
            pendingState = 4;
            activeUnit = playerUnits[actingAlly];
            arrivalStep = 1;
        } else {
            // A living ally was found: arrivalStep 0 starts its turn unless dirty is set, in which case
            // the round ends through arrivalStep 5.
            pendingState = 4;
            activeUnit = playerUnits[actingAlly];
            arrivalStep = 0;
            if (dirty) {
                arrivalStep = 5;
                resetFlags();
            }
        }
        // Reached only by the two paths that do not return early, clearing phase and keyState
        // for the next step.
        phase = -1;
        keyState = -1;
    }

    /**
     * Lets every living enemy roll whether it uses a skill this round; an enemy near a living ally
     * gets a random skill from its slots, and one whose slot 0 is 0 may be marked for the heal.
     */
    private void assignEnemyTargets() {
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            // Every pending-skill mark is cleared first, so only this pass decides which enemies
            // act with skills.
            enemyUnits[enemyIndex].looping = false;
        }

        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            // One roll per enemy is shared by all its ally checks until a skill is chosen.
            randomRoll = GameUtils.randomInt(0, 100);

            for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
                // unitStats[e][9] is the number of skill slots; zero slots makes the condition
                // below false for every ally.
                int distanceThreshold = unitStats[enemyIndex][9];

                // The roll must be below (stat7 + 2) * 10 - 10, which equals stat7 * 10 + 10; with
                // stat7 = 3 a roll below 40 passes.
                if ((distanceThreshold > 0
                        && randomRoll < (unitStats[enemyIndex][7] + 2) * 10 - 10) // Probability based on stat
                        && !playerUnits[allyIndex].allyDead) // Ally is alive
                {
                    // isWithinRange with 3 accepts allies at Manhattan tile distance 0, 1 or 2.
                    if (isWithinRange(enemyIndex, allyIndex, 3)) {
                        enemyUnits[enemyIndex].looping = true;
                        // When slot 0 is 0 the pick skips it and draws from slot 1 up to slots -
                        // 1; otherwise slot 0 can be drawn too.
                        randomRoll = unitSkills[enemyIndex][0] == 0
                                ? GameUtils.randomInt(1, unitStats[enemyIndex][9] - 1)
                                : GameUtils.randomInt(0, unitStats[enemyIndex][9] - 1);
                        enemyUnits[enemyIndex].chosenSkill = unitSkills[enemyIndex][randomRoll];
                        enemyUnits[enemyIndex].enemySkillDirected = false;

                        // The directedSkills row is stat6 / 2 - 1, so stat6 must be at least 2; for
                        // example stat6 4 gives row 1.
                        int type = unitStats[enemyIndex][6] / 2 - 1;
                        // A 1 in directedSkills marks the skill as directed: the enemy's enemySkillDirected flag is
                        // set and it turns to face this ally.
                        if (directedSkills[type][enemyUnits[enemyIndex].chosenSkill] == 1) {
                            enemyUnits[enemyIndex].enemySkillDirected = true;
                            setEnemyDirection(enemyIndex, allyIndex);
                        }
                        // The first ally in range ends the search, so each enemy targets at most
                        // one ally.
                        break;
                    } else if (unitSkills[enemyIndex][0] == 0) {
                        enemyUnits[enemyIndex].looping = true;
                        enemyUnits[enemyIndex].chosenSkill = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets the enemy's directionIndex to the facing toward the ally using tile cells: 0 toward a smaller
     * row, 1 toward a larger row, 2 toward a smaller column, 3 toward a larger column. On a
     * diagonal it picks randomly between the two sides; on the same cell directionIndex is left unchanged.
     */
    private void setEnemyDirection(int enemyIndex, int allyIndex) {
        //Same column handling
        if (((playerUnits[allyIndex].getX() + offsetX) / 16 == (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) > ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            enemyUnits[enemyIndex].directionIndex = 1;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16 == (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) < ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            enemyUnits[enemyIndex].directionIndex = 0;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) > ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16 == (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            enemyUnits[enemyIndex].directionIndex = 3;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) < ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) == ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            enemyUnits[enemyIndex].directionIndex = 2;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) < ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) < ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            // Ally at a smaller column and row: faces either 2 or 0.
            randomRoll = GameUtils.randomInt(0, 1);
            enemyUnits[enemyIndex].directionIndex = (randomRoll == 0) ? 2 : 0;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) > ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) > ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            // Ally at a larger column and row: faces either 3 or 1.
            randomRoll = GameUtils.randomInt(0, 1);
            enemyUnits[enemyIndex].directionIndex = (randomRoll == 0) ? 3 : 1;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) < ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) > ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            // Ally at a smaller column and larger row: the roll itself is the facing, 1 or 2.
            randomRoll = GameUtils.randomInt(1, 2);
            enemyUnits[enemyIndex].directionIndex = randomRoll;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) > ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) < ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            // Ally at a larger column and smaller row: faces either 3 or 0.
            randomRoll = GameUtils.randomInt(0, 1);
            enemyUnits[enemyIndex].directionIndex = (randomRoll == 0) ? 3 : 0;
        }
    }

    /**
     * Picks an ally for the enemy by pixel Manhattan distance, storing it in bestTargets and
     * nearestAlly and returning it. The ally at actingAlly replaces the choice whenever it is
     * reached, whatever its distance, and any other living ally replaces it only by beating
     * minDist, which starts from the previous call's value.
     */
    private int findNearestAlly(int enemyIndex) {
        allyDistances = null;
        // allyDistances is rebuilt each call with one slot per ally; dead allies keep 0.
        allyDistances = new int[playerUnits.length];

        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            if (!playerUnits[allyIndex].allyDead) {
                allyDistances[allyIndex] = (manhattanDistance(enemyUnits[enemyIndex].getX() + enemyOffsetX, enemyUnits[enemyIndex].getY() + enemyOffsetY,
                        playerUnits[allyIndex].getX() + offsetX, playerUnits[allyIndex].getY() + offsetY));
                // Example: minDist 40 left over, actingAlly = 0 at distance 90 and ally 1 at 50;
                // ally 0 sets minDist 90, ally 1 beats it, so ally 1 is returned.
                if (allyIndex == actingAlly || minDist > allyDistances[allyIndex]) {
                    minDist = allyDistances[allyIndex];
                    nearestAlly = allyIndex;
                }
            }
        }
        // With no living ally, nearestAlly keeps the previous call's value.
        bestTargets[enemyIndex] = nearestAlly;
        return nearestAlly;
    }

    /**
     * Sum of absolute axis differences; (1,2) to (4,0) gives 3 + 2 = 5.
     */
    private static int manhattanDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x2 - x1) + Math.abs(y2 - y1);
    }

    /**
     * True when the tile-space Manhattan distance between the two units is strictly below range;
     * ally at (4,5) and enemy at (5,6) give 2, inside a range of 3.
     */
    private boolean isWithinRange(int enemyIndex, int allyIndex, int range) {
        int ax = (playerUnits[allyIndex].getX() + offsetX) / 16;
        int ay = (playerUnits[allyIndex].getY() + offsetY) / 16;
        // Enemy position uses the enemy offsets, so both units are compared in the same tile grid.
        int ex = (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16;
        int ey = (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16;

        // Lozenge-shaped range check
        return (Math.abs(ax - ex) + Math.abs(ay - ey)) < range;
    }

    /**
     * Moves to the next ally after one has acted; with allowMove a living ally starts with arrivalStep
     * 0, otherwise one still able to act gets arrivalStep 2, and when none is left control passes to
     * the enemies or the round ends.
     */
    private void nextAlly() {
        hitDone = false;
        actingAlly++;
        for (int allyIndex = actingAlly; allyIndex < playerUnits.length; allyIndex++) {
            // allowMove lets the next living ally act even if finished or looping is set, and it
            // is cleared as soon as used.
            if (allowMove && !playerUnits[allyIndex].allyDead) {
                allowMove = false;
                actingAlly = allyIndex;
                pendingState = 4;
                activeUnit = playerUnits[actingAlly];
                arrivalStep = 0;
                return;
            }
        }
        // Same paired increment as in advanceTurn: actingAlly ends on the first ally that is
        // alive, not finished and not looping, or at playerUnits.length.
        for (int allyIndex = actingAlly; allyIndex < playerUnits.length; allyIndex++) {
            if (!playerUnits[allyIndex].allyDead && !playerUnits[allyIndex].finished && !playerUnits[allyIndex].looping) {
                actingAlly = allyIndex;
                break;
            }
            actingAlly++;
        }

        if (actingAlly < playerUnits.length) {
            phase = -1;
            pendingState = 4;
            activeUnit = playerUnits[actingAlly];
            arrivalStep = 2;
            return;
        }
        // No ally left while allowMove is set: the same enemy-skill, idle-enemy and round-end
        // checks as in advanceTurn.
        if (allowMove) {
            for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                if (enemyUnits[enemyIndex].looping && !enemyUnits[enemyIndex].enemyDead) {
                    keyState = -1;
                    phase = -1;
                    pendingState = 4;
                    activeEnemy = enemyIndex;
                    activeUnit = enemyUnits[activeEnemy];
                    arrivalStep = 4;
                    return;
                }
            }

            for (actingAlly = 0; actingAlly < playerUnits.length; actingAlly++) {
                if (!playerUnits[actingAlly].allyDead) {
                    break;
                }
            }

            for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                if (!enemyUnits[enemyIndex].enemyDead && !enemyUnits[enemyIndex].looping) {
                    arrivalStep = 1;
                    pendingState = 4;
                    activeUnit = playerUnits[actingAlly];
                    phase = -1;
                    allowMove = false;
                    return;
                }
            }

            pendingState = 4;
            activeUnit = playerUnits[actingAlly];
            arrivalStep = 5;
            resetFlags();
            return;
        }

        // Allies are done without allowMove, so the enemy movement pass starts from index 0 and
        // dirty is set, which makes advanceTurn end the round when it next finds a living ally.
        actingAlly = 0;
        activeEnemy = 0;
        dirty = true;
        // activeEnemy ends on the first living enemy with no pending skill, or at
        // enemyUnits.length if there is none.
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (!enemyUnits[enemyIndex].enemyDead && !enemyUnits[enemyIndex].looping) {
                activeEnemy = enemyIndex;

                break;
            }
            activeEnemy++;
        }

        // No enemy needs to move: the first living ally is selected and arrivalStep 5 ends the round.
        if (activeEnemy == enemyUnits.length) {
            for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
                if (!playerUnits[allyIndex].allyDead) {
                    actingAlly = allyIndex;
                    break;
                }
            }
            arrivalStep = 5;
            pendingState = 4;
            activeUnit = playerUnits[actingAlly];
            phase = -1;
            return;
        }
        // arrivalStep 3 starts the movement turn of the chosen enemy.
        pendingState = 4;
        activeUnit = enemyUnits[activeEnemy];
        arrivalStep = 3;
        keyState = -1;
        phase = -1;
    }

    /**
     * Advances activeEnemy to the next living enemy without a pending skill and gives it arrivalStep 3;
     * after the last one it resets to 0 and lets advanceTurn pick the next ally.
     */
    private void nextEnemy() {
        hitDone = false;
        activeEnemy++;
        // Same paired-increment scan as in nextAlly, so activeEnemy ends at enemyUnits.length when
        // no candidate remains.
        for (int enemyIndex = activeEnemy; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (!enemyUnits[enemyIndex].enemyDead && !enemyUnits[enemyIndex].looping) {
                activeEnemy = enemyIndex;
                break;
            }
            activeEnemy++;
        }
        if (activeEnemy < enemyUnits.length) {
            phase = -1;
            pendingState = 4;
            activeUnit = enemyUnits[activeEnemy];
            arrivalStep = 3;
            return;
        }
        activeEnemy = 0;
        advanceTurn();
    }

    /**
     * Marks the enemy dead once its HP drops below zero and, when every enemy is dead, hands out
     * gold and experience to living allies; returns true only in that last case.
     */
    private boolean handleEnemyDeath(int enemyIndex) {
        // Check if enemy piece should be deactivated
        if (unitStats[enemyIndex][0] < 0 && !enemyUnits[enemyIndex].enemyDead) {
            enemyUnits[enemyIndex].enemyDead = true;
            enemyUnits[enemyIndex].setVisible(false);
            // The enemy's cell is cleared to 0 before the sprite moves off-screen to (-100, -100),
            // so the cell is computed from its last real position.
            tiles[(enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16][(enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16] = 0;
            enemyUnits[enemyIndex].setPosition(-100, -100);

            deadEnemies++;
        }
        // Once every enemy piece is inactive, hand out the rewards
        if (deadEnemies == enemyUnits.length) {

            // Sums run over all enemies and add to the existing values of expSum, goldGained and
            // livingAllies, so these must start at zero for the totals to cover this battle only.
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                expSum += unitStats[idx][10];
                goldGained += unitStats[idx][1];
            }

            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (!playerUnits[idx].allyDead) {
                    livingAllies++;
                }
            }

            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (!playerUnits[idx].allyDead) {
                    actingAlly = idx;
                    break;
                }
            }

            // One third of the summed HP caps goes to GameData.tileMap[0][1]; a sum of 300 adds
            // 100.
            goldGained /= 3;
            GameData.tileMap[0][1] += goldGained;
            // Experience is three times the column-10 sum split among living allies; a sum of 40
            // with 2 allies gives 60 each. At least one living ally is assumed, since Java integer
            // division by zero throws ArithmeticException.
            expGained = (expSum * 3) / livingAllies;
            pendingState = 17;
            phase = 17;
            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (!playerUnits[idx].allyDead) {
                    // Each living ally's experience entry grows by the share times
                    // GameData.difficulty before upgradeUnit runs with that hero's levels
                    // value.
                    GameData.experience[unitTypes[idx]] += expGained * GameData.difficulty;
                    upgradeUnit(GameData.levels[unitTypes[idx]], idx);
                }
            }
            keyState = -1;
            return true;
        }

        return false;
    }

    /**
     * Marks the ally dead once its hero HP drops below zero and returns true only when deadAllies
     * shows every ally is dead.
     */
    private boolean handleAllyDeath(int allyIndex) {
        // Handle cases where a piece has died
        if (Hero.baseStats[unitTypes[allyIndex]][0] < 0) {
            playerUnits[allyIndex].allyDead = true;
            tiles[(playerUnits[allyIndex].getY() + offsetY) / 16][(playerUnits[allyIndex].getX() + offsetX) / 16] = 0;
            playerUnits[allyIndex].setPosition(-100, -100);
            // HP is reset to 0, which is not below zero, so a later call does not count this ally
            // a second time.
            Hero.baseStats[unitTypes[allyIndex]][0] = 0;

            deadAllies++;
        }
        if (deadAllies == playerUnits.length) {
            keyState = -1;
            return true;
        }

        return false;
    }

    /**
     * Returns attack - defence clamped at 0 and leaves the unclamped value in lastDiff; 5 and
     * 7 give lastDiff -2 and a result of 0.
     */
    private int damageAfterDefence(int attack, int defence) {
        lastDiff = (attack - defence);
        if (lastDiff >= 0) {
            return lastDiff;
        }
        return 0;
    }

    /**
     * True when the target lies straight ahead of the unit's facing direction within range tiles:
     * 2 means a smaller y, 3 a larger y, 1 a larger x, 0 a smaller x. With facing 2, y1 5, y2 3
     * and range 3 the gap is 2, so it is true.
     */
    private static boolean isInAttackLine(TiledSprite unit, int x1, int y1, int x2, int y2, int range) {
        // Check for vertical line of attack
        if (unit.facing == 2 && x1 == x2) {
            int dY = y1 - y2;
            if (dY > 0 && dY <= range) return true;
        }
        // Check for vertical line of attack (downward)
        if (unit.facing == 3 && x1 == x2) {
            int dY = y2 - y1;
            if (dY > 0 && dY <= range) return true;
        }
        // Check for horizontal line of attack (right)
        if (unit.facing == 1 && y1 == y2) {
            int dX = x2 - x1;
            if (dX > 0 && dX <= range) return true;
        }
        // Check for horizontal line of attack (left)
        if (unit.facing == 0 && y1 == y2) {
            int dX = x1 - x2;
            if (dX > 0 && dX <= range) return true;
        }
        return false;
    }

    /**
     * Builds this turn's path for every living enemy without a pending skill, then finds the
     * longest enemy and ally paths, sets moveAvailable from them, counts enemies that will not
     * move and hands over with pendingState 5.
     */
    private void planMoves() {
        phase = -1;
        blockedCount = 0;

        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            playerUnits[allyIndex].solid = false;
            playerUnits[allyIndex].moveTicks = 0;
            playerUnits[allyIndex].moveDir = 0;
        }

        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            enemyUnits[enemyIndex].stepTicks = 0;
            enemyUnits[enemyIndex].pathIndex = 0;
            enemyUnits[enemyIndex].moveTicks = 0;
            // The path finder's counters are cleared for every enemy, so no path state carries
            // over from the previous enemy.
            pathFinder.xyLength = 0;
            pathFinder.stepLength = 0;
            pathFinder.moveStep = 0;
            enemyUnits[enemyIndex].detourCount = 0;

            if (!enemyUnits[enemyIndex].enemyDead && !enemyUnits[enemyIndex].looping) {
                // stat7 values 1 and 2 take the line-of-fire route below; any other value walks
                // straight toward the chosen ally with stat5 passed to routeEnemy.
                if (!(unitStats[enemyIndex][7] == 1) && !(unitStats[enemyIndex][7] == 2)) {
                    findNearestAlly(enemyIndex);
                    routeEnemy(enemyIndex, unitStats[enemyIndex][5],
                            (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16, (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                            (playerUnits[nearestAlly].getX() + offsetX) / 16, (playerUnits[nearestAlly].getY() + offsetY) / 16, false);
                } else {
                    findNearestAlly(enemyIndex);
                    // The line check uses stat6 + 1 tiles as its reach between the enemy and its
                    // chosen ally.
                    if (isInLine((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16,
                            (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                            (playerUnits[nearestAlly].getX() + offsetX) / 16, (playerUnits[nearestAlly].getY() + offsetY) / 16, unitStats[enemyIndex][6] + 1)) {
                        randomRoll = GameUtils.randomInt(0, 9);
                        if (randomRoll >= 0) {
                            if (unitStats[enemyIndex][7] == 1) {
                                // stat7 1 calls findDetour with 2 and 1, stat7 2 with 3 and 2; on
                                // success detourCount holds the number of candidate cells in
                                // detourCells and one is chosen at random as the destination.
                                if (findDetour(enemyIndex, 2, 1)) {
                                    randomRoll = GameUtils.randomInt(0, enemyUnits[enemyIndex].detourCount - 1);
                                    routeEnemy(enemyIndex, unitStats[enemyIndex][5],
                                            (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16, (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                                            enemyUnits[enemyIndex].detourCells[randomRoll][0], enemyUnits[enemyIndex].detourCells[randomRoll][1], true);
                                } else {
                                    advanceOrBlock(enemyIndex);
                                }
                            } else if (unitStats[enemyIndex][7] == 2) {
                                if (findDetour(enemyIndex, 3, 2)) {

                                    randomRoll = GameUtils.randomInt(0, enemyUnits[enemyIndex].detourCount - 1);
                                    routeEnemy(enemyIndex, unitStats[enemyIndex][5],
                                            (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16, (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                                            enemyUnits[enemyIndex].detourCells[randomRoll][0], enemyUnits[enemyIndex].detourCells[randomRoll][1], true);
                                } else {
                                    advanceOrBlock(enemyIndex);
                                }
                            }
                        } else {
                            routeEnemy(enemyIndex, unitStats[enemyIndex][5],
                                    (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16, (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                                    (playerUnits[nearestAlly].getX() + offsetX) / 16, (playerUnits[nearestAlly].getY() + offsetY) / 16, false);
                        }
                    } else {
                        advanceOrBlock(enemyIndex);
                    }
                }
                // Take over the path just computed by the path finder
                enemyUnits[enemyIndex].enemyPath = null;
                enemyUnits[enemyIndex].enemyPath = new int[pathFinder.pathArray.length][2];
                enemyUnits[enemyIndex].enemyPath = pathFinder.pathArray;
                enemyUnits[enemyIndex].pathIndex = enemyUnits[enemyIndex].stepTicks = 0;
                enemyUnits[enemyIndex].moveTicks = 0;
                enemyUnits[enemyIndex].solid = false;
                enemyUnits[enemyIndex].detourCount = 0;
                enemyUnits[enemyIndex].detourCells = null;
            }
        }

        enemyPathLengths = null;
        enemyPathLengths = new int[enemyUnits.length];
        maxEnemyPath = 0;
        maxEnemyIndex = 0;
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            // Enemies flagged noRoute are skipped when picking the longest path; ties go to the later
            // enemy because of the <= test.
            if (!enemyUnits[enemyIndex].enemyDead && !enemyUnits[enemyIndex].noRoute && !enemyUnits[enemyIndex].looping) {
                enemyPathLengths[enemyIndex] = enemyUnits[enemyIndex].enemyPath.length;
                // Example: path lengths 3, 5 and 5 leave maxEnemyPath 5 and maxEnemyIndex 2.
                if (maxEnemyPath <= enemyPathLengths[enemyIndex]) {
                    maxEnemyPath = enemyPathLengths[enemyIndex];
                    maxEnemyIndex = enemyIndex;
                }
            }
        }

        allyPathLengths = null;
        allyPathLengths = new int[playerUnits.length];
        maxAllyPath = 0;
        maxAllyIndex = 0;
        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            if (!playerUnits[allyIndex].allyDead && !playerUnits[allyIndex].finished && !playerUnits[allyIndex].looping) {
                // An ally's path length is the length of its path, counted only for allies
                // alive, not finished and not looping.
                allyPathLengths[allyIndex] = playerUnits[allyIndex].path.length;
                if ((maxAllyPath <= allyPathLengths[allyIndex])) {
                    maxAllyPath = allyPathLengths[allyIndex];
                    maxAllyIndex = allyIndex;
                }
            }

        }

        // The comparison does not depend on the ally, so moveAvailable ends true when some ally
        // can act and maxAllyPath is at least maxEnemyPath, and false otherwise; with
        // maxAllyPath 4 and maxEnemyPath 6 it is false. With no allies it keeps its old value.
        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            if (!playerUnits[allyIndex].allyDead && !playerUnits[allyIndex].finished && !playerUnits[allyIndex].looping) {
                if (maxAllyPath >= maxEnemyPath) {
                    moveAvailable = true;
                    break;
                }
            }
            moveAvailable = false;
        }

        // blockedCount counts enemies that are dead or hold a pending skill, the ones that got no
        // path this turn.
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (enemyUnits[enemyIndex].enemyDead || enemyUnits[enemyIndex].looping) {
                blockedCount++;
            }
        }

        pendingState = 5;
        keyState = -1;
    }

    /**
     * Carries out the skill in the active enemy's chosenSkill: 0 heals and moves to the next
     * enemy, 4 to 9 go to enemyAttack with that id, and any other value leaves all state
     * unchanged.
     */
    private void processPendingAction() {
        int skillId = 0;
        switch (skillId = enemyUnits[activeEnemy].chosenSkill) {
            case 0:
                // Restore 500 HP (capped at max HP)
                unitStats[activeEnemy][0] += 500;
                // Example: HP 800 with cap 1000 becomes 1300 and is clamped to 1000.
                if (unitStats[activeEnemy][0] >= unitStats[activeEnemy][1]) {
                    unitStats[activeEnemy][0] = unitStats[activeEnemy][1];
                }
                pendingState = -1;
                // selectNextEnemy runs before phase is set, so the -1 written here overrides the
                // phase it may have written.
                selectNextEnemy();
                phase = -1;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // The skill id itself is passed on, so enemyAttack receives a value from 4 to 9.
                enemyAttack(skillId);
                break;
            default:
                break;
        }
    }

    /**
     * Pixels an ally moves per tick. It must be nonzero, because 16 is divided by it in the
     * completion test. It must also divide 16, since arrival is an exact pixel match: with 4, one
     * cell takes 4 ticks.
     */
    private int allySpeed;
    /**
     * Pixels an enemy moves per tick, with the same rules as allySpeed.
     */
    private int enemySpeed;

    // Applies the selected skill of the acting unit to its target unit.
    private void useSkill(){
        // Level 0, 1 or 2 read from a table. It scales the amount or fraction each skill applies
        // and is passed on to playerAttack.
        int skillLevel;
        int healAmount =0;
        // The skill id is the acting unit's skillIds entry at skillIndex. It chooses the branch
        // below and is the column used in both level tables.
        int skillId = playerUnits[actingAlly].skillIds[skillIndex];

        // Unit 0 reads a level that grows with use from skillLevels row 0. Any other unit reads
        // allySkillLevels, whose rows start at type 1, so such a unit's unitTypes entry must be at
        // least 1.
        if(actingAlly ==0){
            skillLevel = GameData.skillLevels[actingAlly][skillId];
        }else{
            skillLevel = GameData.allySkillLevels[unitTypes[actingAlly]-1][skillId];
        }
        switch (skillId){
            // Raises stat 0 of unit targetAlly by 50, 200 or 500 for levels 0, 1 and higher,
            // capped at its limit. For example, 900 with a limit of 1000 at level 2 ends at 1000,
            // not 1400.
            case 0:                
                switch(skillLevel){
                    case 0: healAmount = 50;  break;
                    case 1: healAmount = 200; break;
                    default: healAmount = 500; break;
                }
                Hero.baseStats[unitTypes[targetAlly]][0] += healAmount;
                if(Hero.baseStats[unitTypes[targetAlly]][0] >= Hero.maxStats[unitTypes[targetAlly]][0]){
                    Hero.baseStats[unitTypes[targetAlly]][0] = Hero.maxStats[unitTypes[targetAlly]][0];
                }
                // Skills 0 to 3 end the action through finishMove after setting pendingState to
                // -1, and each takes 2 from the acting unit's stat 1. None of them is counted by
                // recordSkillUse.
                pendingState = -1;
                Hero.baseStats[unitTypes[actingAlly]][1] -= 2;
                finishMove(skillId);
                break;
            // Raises stat 3 by a tenth of its limit per level step: a limit of 40 at level 1 gives
            // 40*2/10 = 8, and a limit of 4 at level 0 gives 0. The bonus is kept in the sprite's
            // defenceBonus, and defenceBuffed stops it from stacking on a second use. defenceBuffRounds is reset to 0 on
            // every use.
            case 1:
                playerUnits[targetAlly].defenceBuffRounds = 0;
                if(!playerUnits[targetAlly].defenceBuffed){
                    playerUnits[targetAlly].defenceBonus = (Hero.maxStats[unitTypes[targetAlly]][3]*(skillLevel+1))/10;
                    Hero.baseStats[unitTypes[targetAlly]][3] += playerUnits[targetAlly].defenceBonus;
                    playerUnits[targetAlly].defenceBuffed = true;
                }
                pendingState = -1;
                Hero.baseStats[unitTypes[actingAlly]][1] -= 2;
                finishMove(skillId);
                break;
            // Works like skill 1, but for stat 2, with the bonus kept in attackBonus and guarded by
            // attackBuffed. attackBuffRounds is reset to 0 on every use.
            case 2:
                playerUnits[targetAlly].attackBuffRounds = 0;
                if(!playerUnits[targetAlly].attackBuffed){
                    playerUnits[targetAlly].attackBonus = (Hero.maxStats[unitTypes[targetAlly]][2]*(skillLevel+1))/10;
                    Hero.baseStats[unitTypes[targetAlly]][2] += playerUnits[targetAlly].attackBonus;
                    playerUnits[targetAlly].attackBuffed = true;
                }
                pendingState = -1;
                Hero.baseStats[unitTypes[actingAlly]][1] -= 2;
                finishMove(skillId);
                break;
            // Sets stat 5 to one above its limit, once per unit as guarded by locked. anchor is
            // reset to 0 on every use.
            case 3:
                playerUnits[targetAlly].anchor = 0;
                if(!playerUnits[targetAlly].locked){
                    Hero.baseStats[unitTypes[targetAlly]][5] = Hero.maxStats[unitTypes[targetAlly]][5] + 1;
                    playerUnits[targetAlly].locked = true;
                }
                pendingState = -1;
                Hero.baseStats[unitTypes[actingAlly]][1] -= 2;
                finishMove(skillId);
                break;
            // Counts the use first, so a use that reaches 100 or 300 raises the level only for
            // later uses, because this attack already holds skillLevel. Skills 10 and 11 take 8
            // from the acting unit's stat 1, and skills 4 to 9 take 2.
            case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
                recordSkillUse(skillId);
                playerAttack(skillId, skillLevel);
                if(skillId>9){ Hero.baseStats[unitTypes[actingAlly]][1] -= 8; }
                else{ Hero.baseStats[unitTypes[actingAlly]][1] -= 2; }
                break;
            // Decrements GameData.tileMap[1][1] on each use and takes nothing from the
            // acting unit's stat 1.
            case 12:
                GameData.tileMap[1][1]--;
                recordSkillUse(skillId); playerAttack(skillId, skillLevel);
                break;
        }
        // A skill id outside 0 to 12 matches no case, so the call only does this reset.
        effectOffset = 0;
    }
    // Counts the uses of a skill; its level rises at 100 and at 300 uses.
    private void recordSkillUse(int skillId){
        // Only unit 0 keeps a usage count. For any other acting unit the call changes nothing.
        if(actingAlly ==0){
            // Ids 0 to 3 are counted in row 0 of skillUses and skillLevels, and every other id in row
            // styles[0].
            if(skillId < 4){
                GameData.skillUses[0][skillId]++;
                // The level is recomputed from the count after each increment. Uses 1 to 99 give
                // level 0, the 100th use gives 1 and the 300th gives 2. The last test is always
                // true when reached, so the level stays 2 from then on.
                if(GameData.skillUses[0][skillId] <100){
                    GameData.skillLevels[0][skillId] = 0;
                } else if(GameData.skillUses[0][skillId] <300){
                    GameData.skillLevels[0][skillId] = 1;
                } else if(GameData.skillUses[0][skillId] >=300){
                    GameData.skillLevels[0][skillId] = 2;
                }
            }else{
                // Applies the same 100 and 300 thresholds to the row chosen by styles[0].
                GameData.skillUses[styles[0]][skillId]++;
                if(GameData.skillUses[styles[0]][skillId] <100){
                    GameData.skillLevels[styles[0]][skillId] = 0;
                } else if(GameData.skillUses[styles[0]][skillId] <300){
                    GameData.skillLevels[styles[0]][skillId] = 1;
                } else if(GameData.skillUses[styles[0]][skillId] >=300){
                    GameData.skillLevels[styles[0]][skillId] = 2;
                }
            }
        }
    }
    /**
     * Runs one movement tick: first every eligible ally, then every eligible enemy, takes one step
     * along its path. After that, the enemy-phase checks may request state 6 or call updatePieces.
     * Each step reserves the next cell in tiles, moves a fixed number of pixels per tick until the
     * pixel position equals the cell's position, then advances the path index.
     */
    private void updateUnits() {
        // Move ally units along their movement paths
        for (int cIndex = 0; cIndex < playerUnits.length; cIndex++) {
            // Allies flagged looping, finished or allyDead are skipped, and their cells and counters
            // are left unchanged. A direction is picked only when the next path cell shares the
            // unit's column (for vertical moves) or its row (for horizontal moves). If no test
            // matches, moveDir keeps its previous value. Mid-step the truncated cell can already
            // equal the target: moving up from y=64 to y=48, y=60 gives cell 3. The kept moveDir
            // then carries the move on, and a moveDir of 0 after arrival keeps the unit idle.
            if (!playerUnits[cIndex].looping && !playerUnits[cIndex].finished && !playerUnits[cIndex].allyDead) {
                // Determine movement direction from movement path
                if (playerUnits[cIndex].pathIndex >= 0 &&
                        playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1] > (playerUnits[cIndex].getY() +
                                offsetY) / 16 &&
                        playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0] == (playerUnits[cIndex].getX() + offsetX) / 16){
                    playerUnits[cIndex].moveDir = 1; // Move DOWN
                }
                else if (playerUnits[cIndex].pathIndex >= 0 &&
                        playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1] < (playerUnits[cIndex].getY() + offsetY) / 16 &&
                        playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0] == (playerUnits[cIndex].getX() + offsetX) / 16){
                    playerUnits[cIndex].moveDir = 2; // Move UP
                }
                else if (playerUnits[cIndex].pathIndex >= 0 &&
                        playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1] == (playerUnits[cIndex].getY() + offsetY) / 16 &&
                        playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0] > (playerUnits[cIndex].getX() + offsetX) / 16){
                    playerUnits[cIndex].moveDir = 3; // Move RIGHT
                }
                else if (playerUnits[cIndex].pathIndex >= 0 &&
                        playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1] == (playerUnits[cIndex].getY() + offsetY) / 16 &&
                        playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0] < (playerUnits[cIndex].getX() + offsetX) / 16){
                    playerUnits[cIndex].moveDir = 4; // Move LEFT
                }
                // The four direction blocks are separate ifs, but a block that finishes a step
                // only resets moveDir to 0, so at most one block runs per tick.
                if (playerUnits[cIndex].moveDir == 1) {
                    // stepTicks counts ticks within the current step. The facing sequence is set
                    // only on the first tick, so the walk animation is not restarted each tick.
                    if (playerUnits[cIndex].stepTicks == 0) {
                        playerUnits[cIndex].setSequence(directionFrames[1]);
                    }
                    playerUnits[cIndex].stepTicks++;
                    playerUnits[cIndex].nextFrame();
                    // moveTicks adds up every tick spent in a direction block over the whole
                    // path, including ticks spent waiting for a held cell, and feeds the
                    // completion test below.
                    playerUnits[cIndex].moveTicks++;
                    // Until the next cell is reserved, the unit takes it only if it reads 0,
                    // marking it 3 and freeing its current cell at once. While no pixels have
                    // moved yet, that current cell is still exact. If the next cell is held, the
                    // unit re-marks its own cell 3 and tries again next tick.
                    if (!playerUnits[cIndex].blocked) {
                        if(tiles[playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1]][playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0]] == 0){
                            playerUnits[cIndex].blocked = true;
                            playerUnits[cIndex].solid = true;
                            tiles[playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1]][playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0]] = 3;
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 0;
                        }else{
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                        }
                    }
                    // solid is set together with the reservation, so pixels move only after the
                    // next cell is held. The acting ally is moved with the flag true and every
                    // other ally with false.
                    if (playerUnits[cIndex].solid) {
                        if(cIndex == actingAlly){
                            moveDown(playerUnits[cIndex], true, offsetY, allySpeed);
                        }else{
                            moveDown(playerUnits[cIndex], false, offsetY, allySpeed);
                        }
                        // Arrival means the pixel position equals the cell index times 16. With
                        // allySpeed 4, a step from y=48 reaches y=64 on its fourth tick.
                        if (playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1] * 16 == playerUnits[cIndex].getY() + offsetY) {
                            // If more entries remain, the flags and the step counter are cleared
                            // and pathIndex moves down to the next entry, which is picked up next
                            // tick. At index 0 the unit stops with sequence index 2 and re-marks
                            // its cell 3, leaving blocked and solid set.
                            if (playerUnits[cIndex].pathIndex - 1 >= 0) {
                                playerUnits[cIndex].blocked = false;
                                playerUnits[cIndex].solid = false;
                                playerUnits[cIndex].pathIndex--;
                                playerUnits[cIndex].stepTicks = 0;
                                playerUnits[cIndex].moveDir = 0;
                            } else {
                                playerUnits[cIndex].moveDir = 0;
                                playerUnits[cIndex].setSequenceIndex(2);
                                tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                            }
                        }
                    }
                }
                // Upward step. It matches the downward block except for the up sequence and
                // moveUp.
                if (playerUnits[cIndex].moveDir == 2) {
                    if (playerUnits[cIndex].stepTicks == 0) {
                        playerUnits[cIndex].setSequence(directionFrames[0]);
                    }
                    playerUnits[cIndex].stepTicks++;
                    playerUnits[cIndex].nextFrame();
                    playerUnits[cIndex].moveTicks++;
                    if (!playerUnits[cIndex].blocked) {
                        if(tiles[playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1]][playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0]] == 0){
                            playerUnits[cIndex].blocked = true;
                            playerUnits[cIndex].solid = true;
                            tiles[playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1]][playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0]] = 3;
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 0;
                        }else{
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                        }
                    }
                    if (playerUnits[cIndex].solid) {
                        if(cIndex == actingAlly){
                            moveUp(playerUnits[cIndex], true, offsetY, allySpeed);
                        }else{
                            moveUp(playerUnits[cIndex], false, offsetY, allySpeed);
                        }
                        if (playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1] * 16 == playerUnits[cIndex].getY() + offsetY) {
                            if (playerUnits[cIndex].pathIndex - 1 >= 0) {
                                playerUnits[cIndex].blocked = false;
                                playerUnits[cIndex].solid = false;
                                playerUnits[cIndex].pathIndex--;
                                playerUnits[cIndex].stepTicks = 0;
                                playerUnits[cIndex].moveDir = 0;
                            } else {
                                playerUnits[cIndex].moveDir = 0;
                                playerUnits[cIndex].setSequenceIndex(2);
                                tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                            }
                        }
                    }
                }
                // Rightward step. It compares columns, using offsetX, and moves with moveRight;
                // the rest matches the downward block.
                if (playerUnits[cIndex].moveDir == 3) {
                    if (playerUnits[cIndex].stepTicks == 0) {
                        playerUnits[cIndex].setSequence(directionFrames[3]);
                    }
                    playerUnits[cIndex].stepTicks++;
                    playerUnits[cIndex].nextFrame();
                    playerUnits[cIndex].moveTicks++;
                    if (!playerUnits[cIndex].blocked) {
                        if(tiles[playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1]][playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0]] == 0){
                            playerUnits[cIndex].blocked = true;
                            playerUnits[cIndex].solid = true;
                            tiles[playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1]][playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0]] = 3;
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 0;
                        }else{
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                        }
                    }
                    if (playerUnits[cIndex].solid) {
                        if(cIndex == actingAlly){
                            moveRight(playerUnits[cIndex], true, offsetX, allySpeed);
                        }else{
                            moveRight(playerUnits[cIndex], false, offsetX, allySpeed);
                        }
                        if (playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0] * 16 == playerUnits[cIndex].getX() + offsetX) {
                            if (playerUnits[cIndex].pathIndex - 1 >= 0) {
                                playerUnits[cIndex].blocked = false;
                                playerUnits[cIndex].solid = false;
                                playerUnits[cIndex].pathIndex--;
                                playerUnits[cIndex].stepTicks = 0;
                                playerUnits[cIndex].moveDir = 0;
                            } else {
                                playerUnits[cIndex].moveDir = 0;
                                playerUnits[cIndex].setSequenceIndex(2);
                                tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                            }
                        }
                    }
                }
                // Leftward step. It works like the other blocks and also sets keyState to -1 on
                // each tick spent here.
                if (playerUnits[cIndex].moveDir == 4) {
                    if (playerUnits[cIndex].stepTicks == 0) {
                        playerUnits[cIndex].setSequence(directionFrames[2]);
                    }
                    playerUnits[cIndex].stepTicks++;
                    playerUnits[cIndex].nextFrame();
                    playerUnits[cIndex].moveTicks++;
                    keyState = -1;
                    if (!playerUnits[cIndex].blocked) {
                        if(tiles[playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1]][playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0]] == 0){
                            playerUnits[cIndex].blocked = true;
                            playerUnits[cIndex].solid = true;
                            tiles[playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][1]][playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0]] = 3;
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 0;
                        }else{
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                        }
                    }
                    if (playerUnits[cIndex].solid) {
                        if(cIndex == actingAlly){
                            moveLeft(playerUnits[cIndex], true, offsetX, allySpeed);
                        }else{
                            moveLeft(playerUnits[cIndex], false, offsetX, allySpeed);
                        }
                        if (playerUnits[cIndex].path[playerUnits[cIndex].pathIndex][0] * 16 == playerUnits[cIndex].getX() + offsetX) {
                            if (playerUnits[cIndex].pathIndex - 1 >= 0) {
                                playerUnits[cIndex].blocked = false;
                                playerUnits[cIndex].solid = false;
                                playerUnits[cIndex].pathIndex--;
                                playerUnits[cIndex].stepTicks = 0;
                                playerUnits[cIndex].moveDir = 0;
                            } else {
                                playerUnits[cIndex].moveDir = 0;
                                playerUnits[cIndex].setSequenceIndex(2);
                                tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                            }
                        }
                    }
                }               
                // Checked for each eligible ally during the ally phase. When ally maxAllyIndex has
                // used maxAllyPath cells' worth of ticks, pendingState becomes 6. With maxAllyPath
                // 3 and allySpeed 4 that is 3*(16/4) = 12 ticks. Waiting ticks count too, so the
                // test matches on the tick the counter reaches 12.
                if(moveAvailable && playerUnits[maxAllyIndex].moveTicks == maxAllyPath*(16/allySpeed)){
                    pendingState = 6;
                }
            }
        }
        // Move enemy units along their movement paths
        for (int cIndex = 0; cIndex < enemyUnits.length; cIndex++) {
            // Enemies flagged enemyDead or looping are skipped. Enemy direction codes differ from
            // the ally codes, and the row and column order in path entries is swapped. As with
            // allies, moveDir keeps its old value when no test matches.
            if (!enemyUnits[cIndex].enemyDead && !enemyUnits[cIndex].looping) {
                // Determine enemy movement direction from enemyPath array
                if (enemyUnits[cIndex].pathIndex < enemyUnits[cIndex].enemyPath.length  &&
                        enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0] == (enemyUnits[cIndex].getY() + enemyOffsetY) / 16 &&
                        enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1] < (enemyUnits[cIndex].getX() + enemyOffsetX) / 16){
                    enemyUnits[cIndex].moveDir = 1; // move left
                }
                else if (enemyUnits[cIndex].pathIndex < enemyUnits[cIndex].enemyPath.length &&
                        enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0] == (enemyUnits[cIndex].getY() + enemyOffsetY) / 16 &&
                        enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1] > (enemyUnits[cIndex].getX() + enemyOffsetX) / 16){
                    enemyUnits[cIndex].moveDir = 2; // move right
                }
                else if (enemyUnits[cIndex].pathIndex < enemyUnits[cIndex].enemyPath.length &&
                        enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0] < (enemyUnits[cIndex].getY() + enemyOffsetY) / 16 &&
                        enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1] == (enemyUnits[cIndex].getX() + enemyOffsetX) / 16){
                    enemyUnits[cIndex].moveDir = 3; // move up
                }
                else if (enemyUnits[cIndex].pathIndex < enemyUnits[cIndex].enemyPath.length &&
                        enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0] > (enemyUnits[cIndex].getY() + enemyOffsetY) / 16 &&
                        enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1] == (enemyUnits[cIndex].getX() + enemyOffsetX) / 16){
                    enemyUnits[cIndex].moveDir = 4; // move down
                }
                if (enemyUnits[cIndex].moveDir == 1) {  // Moving left
                    // On the first tick of each step, the facing sequence is set and so is
                    // facing: 1 for left, 0 for right, 3 for up and 2 for down.
                    if (enemyUnits[cIndex].stepTicks == 0) {
                        enemyUnits[cIndex].setSequence(directionFrames[2]);
                        enemyUnits[cIndex].facing = 1;
                    }
                    enemyUnits[cIndex].stepTicks++;
                    enemyUnits[cIndex].nextFrame();
                    enemyUnits[cIndex].moveTicks++;
                    // Reserves the next cell the same way allies do, but marks held cells with 2.
                    if (!enemyUnits[cIndex].blocked) {
                        if(tiles[enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0]][enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1]] == 0){
                            enemyUnits[cIndex].blocked = true;
                            enemyUnits[cIndex].solid = true;
                            tiles[enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0]][enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1]] = 2;
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 0;
                        }else{
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }
                    if (enemyUnits[cIndex].solid) {
                        // Enemies are always moved with the flag false, at enemySpeed pixels per
                        // tick, using the enemy offsets.
                        moveLeft(enemyUnits[cIndex], false, enemyOffsetX, enemySpeed);
                        if (enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1] * 16 == enemyUnits[cIndex].getX() + enemyOffsetX) {
                            // On arrival pathIndex moves up to the next entry. At the last entry
                            // the enemy stops with sequence index 2 and re-marks its cell 2.
                            if (enemyUnits[cIndex].pathIndex + 1 < enemyUnits[cIndex].enemyPath.length) {
                                enemyUnits[cIndex].blocked = false;
                                enemyUnits[cIndex].solid = false;
                                enemyUnits[cIndex].pathIndex++;
                                enemyUnits[cIndex].stepTicks = 0;
                                enemyUnits[cIndex].moveDir = 0;
                            } else {
                                enemyUnits[cIndex].moveDir = 0;
                                enemyUnits[cIndex].setSequenceIndex(2);
                                tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
                // Rightward enemy step. It matches the leftward block apart from sequence, facing
                // and moveRight.
                if (enemyUnits[cIndex].moveDir == 2) {  // Moving right
                    if (enemyUnits[cIndex].stepTicks == 0) {
                        enemyUnits[cIndex].setSequence(directionFrames[3]);
                        enemyUnits[cIndex].facing = 0;
                    }
                    enemyUnits[cIndex].stepTicks++;
                    enemyUnits[cIndex].nextFrame();
                    enemyUnits[cIndex].moveTicks++;
                    if (!enemyUnits[cIndex].blocked) {
                        if(tiles[enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0]][enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1]] == 0){
                            enemyUnits[cIndex].blocked = true;
                            enemyUnits[cIndex].solid = true;
                            tiles[enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0]][enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1]] = 2;
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 0;
                        }else{
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }
                    if (enemyUnits[cIndex].solid) {
                        moveRight(enemyUnits[cIndex], false, enemyOffsetX, enemySpeed);
                        if (enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1] * 16 == enemyUnits[cIndex].getX() + enemyOffsetX) {
                            if (enemyUnits[cIndex].pathIndex + 1 < enemyUnits[cIndex].enemyPath.length) {
                                enemyUnits[cIndex].solid = false;
                                enemyUnits[cIndex].blocked = false;
                                enemyUnits[cIndex].pathIndex++;
                                enemyUnits[cIndex].stepTicks = 0;
                                enemyUnits[cIndex].moveDir = 0;
                            } else {
                                enemyUnits[cIndex].moveDir = 0;
                                enemyUnits[cIndex].setSequenceIndex(2);
                                tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
                // Upward enemy step. It compares rows, using enemyOffsetY, and moves with moveUp.
                if (enemyUnits[cIndex].moveDir == 3) {  // Moving up
                    if (enemyUnits[cIndex].stepTicks == 0) {
                        enemyUnits[cIndex].setSequence(directionFrames[0]);
                        enemyUnits[cIndex].facing = 3;
                    }
                    enemyUnits[cIndex].stepTicks++;
                    enemyUnits[cIndex].nextFrame();
                    enemyUnits[cIndex].moveTicks++;
                    if (!enemyUnits[cIndex].blocked) {
                        if(tiles[enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0]][enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1]] == 0){
                            enemyUnits[cIndex].blocked = true;
                            enemyUnits[cIndex].solid = true;
                            tiles[enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0]][enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1]] = 2;
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 0;
                        }else{
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }
                    if (enemyUnits[cIndex].solid) {
                        moveUp(enemyUnits[cIndex], false, enemyOffsetY, enemySpeed);
                        if (enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0] * 16 == enemyUnits[cIndex].getY() + enemyOffsetY) {
                            if (enemyUnits[cIndex].pathIndex + 1 < enemyUnits[cIndex].enemyPath.length) {
                                enemyUnits[cIndex].solid = false;
                                enemyUnits[cIndex].blocked = false;
                                enemyUnits[cIndex].pathIndex++;
                                enemyUnits[cIndex].stepTicks = 0;
                                enemyUnits[cIndex].moveDir = 0;
                            } else {
                                enemyUnits[cIndex].moveDir = 0;
                                enemyUnits[cIndex].setSequenceIndex(2);
                                tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
                // Downward enemy step. It matches the upward block apart from sequence, facing
                // and moveDown.
                if (enemyUnits[cIndex].moveDir == 4) {  // Moving down
                    if (enemyUnits[cIndex].stepTicks == 0) {
                        enemyUnits[cIndex].setSequence(directionFrames[1]);
                        enemyUnits[cIndex].facing = 2;
                    }
                    enemyUnits[cIndex].stepTicks++;
                    enemyUnits[cIndex].nextFrame();
                    enemyUnits[cIndex].moveTicks++;
                    if (!enemyUnits[cIndex].blocked) {
                        if(tiles[enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0]][enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1]] == 0){
                            enemyUnits[cIndex].blocked = true;
                            enemyUnits[cIndex].solid = true;
                            tiles[enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0]][enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][1]] = 2;
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 0;
                        }else{
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }
                    if (enemyUnits[cIndex].solid) {
                        moveDown(enemyUnits[cIndex], false, enemyOffsetY, enemySpeed);
                        if (enemyUnits[cIndex].enemyPath[enemyUnits[cIndex].pathIndex][0] * 16 == enemyUnits[cIndex].getY() + enemyOffsetY) {
                            if (enemyUnits[cIndex].pathIndex + 1 < enemyUnits[cIndex].enemyPath.length) {
                                enemyUnits[cIndex].solid = false;
                                enemyUnits[cIndex].blocked = false;
                                enemyUnits[cIndex].pathIndex++;
                                enemyUnits[cIndex].stepTicks = 0;
                                enemyUnits[cIndex].moveDir = 0;
                            } else {
                                enemyUnits[cIndex].moveDir = 0;
                                enemyUnits[cIndex].setSequenceIndex(2);
                                tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
            }
        }
        // Enemy-phase completion, checked once per call after all units have moved. When enemy
        // maxEnemyIndex has used maxEnemyPath cells' worth of ticks, pendingState becomes 6. For
        // example, 4 cells at enemySpeed 8 gives 4*(16/8) = 8 ticks.
        if(!moveAvailable && enemyUnits[maxEnemyIndex].moveTicks == maxEnemyPath*(16/enemySpeed)){
            pendingState = 6;
        }
        // Once blockedCount equals the enemy count during the enemy phase, updatePieces runs and
        // the count is zeroed, so the call repeats only after the count builds up again.
        if(!moveAvailable && blockedCount == enemyUnits.length){
            updatePieces();
            blockedCount = 0;
        }
    }

    private TiledSprite trackedUnit;
    private int activeIndex3;
    private int[] moveRanges;

    /**
     * If no route is found, the enemy stays where it is: it is flagged noRoute, stops moving and
     * keeps its tile marked as enemy-occupied.
     */
    private void routeEnemy(int enemyIndex, int range, int startX, int startY, int endX, int endY, boolean jump) {
        if (!this.pathFinder.findPath(range, startX, startY, endX, endY, jump, this.tiles)) {
            this.enemyUnits[enemyIndex].noRoute = true;
            this.enemyUnits[enemyIndex].moveDir = 0;
            this.tiles[(this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16][(this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16] = 2;
            ++this.blockedCount;
        }
    }

    /**
     * True only when the points share a column or a row and their distance d satisfies 0 < d <
     * length. For example, (3,5) and (3,2) with length 4 give d = 3, so true; with length 3 they
     * give false. Identical points are always false.
     */
    private static boolean isInLine(int x1, int y1, int x2, int y2, int length) {
        int diff;
        if (x1 == x2 && (diff = y1 - y2) > 0 && diff < length) {
            return true;
        }
        if (x1 == x2 && (diff = y2 - y1) > 0 && diff < length) {
            return true;
        }
        if (y1 == y2 && (diff = x2 - x1) > 0 && diff < length) {
            return true;
        }
        return y1 == y2 && (diff = x1 - x2) > 0 && diff < length;
    }

    /**
     * The target is read from nearestAlly right after findNearestAlly runs. Column 6 of unitStats
     * is the range passed to the path search.
     */
    private void advanceOrBlock(int attackerIndex) {
        this.findNearestAlly(attackerIndex);
        int range = this.unitStats[attackerIndex][6];
        if (this.pathFinder.findPath(range,
                (this.enemyUnits[attackerIndex].getX() + this.enemyOffsetX) / 16,
                (this.enemyUnits[attackerIndex].getY() + this.enemyOffsetY) / 16,
                this.playerUnits[this.nearestAlly].targetCol,
                this.playerUnits[this.nearestAlly].targetRow,
                false, this.tiles)) {
            // With a route found, the attacker's current tile is freed so other units can plan
            // through it before this one moves.
            this.tiles[(this.enemyUnits[attackerIndex].getY() + this.enemyOffsetY) / 16][(this.enemyUnits[attackerIndex].getX() + this.enemyOffsetX) / 16] = 0;
        } else {
            this.enemyUnits[attackerIndex].moveDir = 0;
            // Without a route, the attacker's tile stays occupied and it is counted as blocked.
            this.tiles[(this.enemyUnits[attackerIndex].getY() + this.enemyOffsetY) / 16][(this.enemyUnits[attackerIndex].getX() + this.enemyOffsetX) / 16] = 2;
            ++this.blockedCount;
        }
    }

    // Looks for a free tile beside the target unit on the attacker's side and stores it as the attacker's next waypoint.
    private boolean findDetour(int attackerIndex, int distance, int sideOffset) {
        // The target is read from nearestAlly after findNearestAlly runs. The waypoint is written
        // at index detourCount of a two-row array, so detourCount must be 0 or 1 and distance at
        // least 2, or the stores throw.
        this.findNearestAlly(attackerIndex);
        this.enemyUnits[attackerIndex].detourCells = null;
        // The detour array is replaced before any branch runs, so a false result still leaves an
        // empty array in place of the old waypoints.
        this.enemyUnits[attackerIndex].detourCells = new int[2][distance];
        int defenderRow = (this.playerUnits[this.nearestAlly].getY() + this.offsetY) / 16;
        int defenderCol = (this.playerUnits[this.nearestAlly].getX() + this.offsetX) / 16;
        int enemyCol = (this.enemyUnits[attackerIndex].getX() + this.enemyOffsetX) / 16;
        int enemyRow = (this.enemyUnits[attackerIndex].getY() + this.enemyOffsetY) / 16;
        // Enemy in the same row, to the right of the defender. The candidate tile is distance
        // columns right of the defender and sideOffset rows up, then down. For example, defender
        // (row 5, col 4), distance 2 and sideOffset 1 try tiles[4][6], then tiles[6][6].
        if (enemyRow == defenderRow && enemyCol > defenderCol) {
            if (defenderRow - sideOffset > 0 && defenderCol + distance < this.tiles[0].length - 1 && this.tiles[defenderRow - sideOffset][defenderCol + distance] == 0) {
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][1] = defenderRow - sideOffset;
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][0] = defenderCol + distance;
                ++this.enemyUnits[attackerIndex].detourCount;
                // detourFacing records the facing for updatePieces: 1 means facing left toward the
                // defender, matching the facing values used in turnToward.
                this.enemyUnits[attackerIndex].detourFacing = 1;
                this.enemyUnits[attackerIndex].hasDetour = true;
                return true;
            }
            if (defenderRow + sideOffset < this.tiles.length - 1 && defenderCol + distance < this.tiles[0].length - 1 && this.tiles[defenderRow + sideOffset][defenderCol + distance] == 0) {
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][1] = defenderRow + sideOffset;
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][0] = defenderCol + distance;
                ++this.enemyUnits[attackerIndex].detourCount;
                this.enemyUnits[attackerIndex].detourFacing = 1;
                this.enemyUnits[attackerIndex].hasDetour = true;
                return true;
            }
        } else if (enemyRow == defenderRow && enemyCol < defenderCol) {
            if (defenderRow - sideOffset > 0 && defenderCol - distance > 0 && this.tiles[defenderRow - sideOffset][defenderCol - distance] == 0) {
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][1] = defenderRow - sideOffset;
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][0] = defenderCol - distance;
                ++this.enemyUnits[attackerIndex].detourCount;
                this.enemyUnits[attackerIndex].detourFacing = 0;
                this.enemyUnits[attackerIndex].hasDetour = true;
                return true;
            }
            if (defenderRow + sideOffset < this.tiles.length - 1 && defenderCol - distance > 0 && this.tiles[defenderRow + sideOffset][defenderCol - distance] == 0) {
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][1] = defenderRow + sideOffset;
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][0] = defenderCol - distance;
                ++this.enemyUnits[attackerIndex].detourCount;
                this.enemyUnits[attackerIndex].detourFacing = 0;
                this.enemyUnits[attackerIndex].hasDetour = true;
                return true;
            }
        } else if (enemyRow > defenderRow && enemyCol == defenderCol) {
            if (defenderCol - sideOffset > 0 && defenderRow + distance < this.tiles.length - 1 && this.tiles[defenderRow + distance][defenderCol - sideOffset] == 0) {
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][1] = defenderRow + distance;
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][0] = defenderCol - sideOffset;
                ++this.enemyUnits[attackerIndex].detourCount;
                this.enemyUnits[attackerIndex].detourFacing = 3;
                this.enemyUnits[attackerIndex].hasDetour = true;
                return true;
            }
            if (defenderCol + sideOffset < this.tiles[0].length - 1 && defenderRow + distance < this.tiles.length - 1 && this.tiles[defenderRow + distance][defenderCol + sideOffset] == 0) {
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][1] = defenderRow + distance;
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][0] = defenderCol + sideOffset;
                ++this.enemyUnits[attackerIndex].detourCount;
                this.enemyUnits[attackerIndex].detourFacing = 3;
                this.enemyUnits[attackerIndex].hasDetour = true;
                return true;
            }
        } else if (enemyRow < defenderRow && enemyCol == defenderCol) {
            if (defenderCol - sideOffset > 0 && defenderRow - distance > 0 && this.tiles[defenderRow - distance][defenderCol - sideOffset] == 0) {
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][1] = defenderRow - distance;
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][0] = defenderCol - sideOffset;
                ++this.enemyUnits[attackerIndex].detourCount;
                this.enemyUnits[attackerIndex].detourFacing = 2;
                this.enemyUnits[attackerIndex].hasDetour = true;
                return true;
            }
            if (defenderCol + sideOffset < this.tiles[0].length - 1 && defenderRow - distance > 0 && this.tiles[defenderRow - distance][defenderCol + sideOffset] == 0) {
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][1] = defenderRow - distance;
                this.enemyUnits[attackerIndex].detourCells[this.enemyUnits[attackerIndex].detourCount][0] = defenderCol + sideOffset;
                ++this.enemyUnits[attackerIndex].detourCount;
                this.enemyUnits[attackerIndex].detourFacing = 2;
                this.enemyUnits[attackerIndex].hasDetour = true;
                return true;
            }
        }
        // Reached for diagonal or coinciding positions, or when both candidate tiles are out of
        // range or not free.
        return false;
    }

    // Snaps every unit that stopped between tiles onto the grid and refreshes facing and tile occupancy.
    private void updatePieces() {
        int i;
        int unit;
        // Players that are looping or already exactly on a tile boundary are left alone.
        for (unit = 0; unit < this.playerUnits.length; ++unit) {
            if (this.playerUnits[unit].looping || (this.playerUnits[unit].getX() + this.offsetX) % 16 == 0 && (this.playerUnits[unit].getY() + this.offsetY) % 16 == 0) continue;
            if (this.playerUnits[unit].moveDir == 1) {
                int j;
                // Moving down, the remaining pixels to the next boundary are split into
                // allySpeed-sized steps. For example, y+offsetY 37 gives row 2, 48 - 37 = 11
                // pixels, and with allySpeed 4 that is 2 steps. The unit lands exactly only when
                // allySpeed divides the gap.
                int cell = (this.playerUnits[unit].getY() + this.offsetY) / 16;
                int gap = 16 * (cell + 1) - (this.playerUnits[unit].getY() + this.offsetY);
                int steps = gap / this.allySpeed;
                for (j = 0; j < steps; ++j) {
                    // Only player 0 passes true to the move helpers.
                    this.moveDown(this.playerUnits[unit], unit == 0, this.offsetY, this.allySpeed);
                    this.playerUnits[unit].nextFrame();
                }
            }
            // Modes 2 and 4 move back to the current boundary, so the step count is the pixel
            // remainder modulo 16 divided by allySpeed.
            if (this.playerUnits[unit].moveDir == 2) {
                int pos = this.playerUnits[unit].getY() + this.offsetY;
                int steps = (pos - pos / 16 * 16) / this.allySpeed;
                for (i = 0; i < steps; ++i) {
                    this.playerUnits[unit].nextFrame();
                    this.moveUp(this.playerUnits[unit], unit == 0, this.offsetY, this.allySpeed);
                }
            }
            // For players, mode 1 is down, 2 up, 3 right and 4 left.
            if (this.playerUnits[unit].moveDir == 3) {
                int cell = (this.playerUnits[unit].getX() + this.offsetX) / 16;
                int gap = 16 * (cell + 1) - (this.playerUnits[unit].getX() + this.offsetX);
                int steps = gap / this.allySpeed;
                for (i = 0; i < steps; ++i) {
                    this.playerUnits[unit].nextFrame();
                    this.moveRight(this.playerUnits[unit], unit == 0, this.offsetX, this.allySpeed);
                }
            }
            if (this.playerUnits[unit].moveDir != 4) continue;
            int pos = this.playerUnits[unit].getX() + this.offsetX;
            int steps = (pos - pos / 16 * 16) / this.allySpeed;
            for (i = 0; i < steps; ++i) {
                this.playerUnits[unit].nextFrame();
                this.moveLeft(this.playerUnits[unit], unit == 0, this.offsetX, this.allySpeed);
            }
        }
        // Enemies use enemySpeed and a different mode mapping: 1 left, 2 right, 3 up, 4 down.
        // Enemies flagged enemyDead or looping are skipped entirely, including the occupancy update
        // below.
        for (unit = 0; unit < this.enemyUnits.length; ++unit) {
            if (this.enemyUnits[unit].enemyDead || this.enemyUnits[unit].looping) continue;
            if ((this.enemyUnits[unit].getX() + this.enemyOffsetX) % 16 == 0 && (this.enemyUnits[unit].getY() + this.enemyOffsetY) % 16 == 0) {
                this.enemyUnits[unit].setSequenceIndex(2);
            } else {
                int j;
                if (this.enemyUnits[unit].moveDir == 1) {
                    int cell = (this.enemyUnits[unit].getX() + this.enemyOffsetX) / 16;
                    int pos = this.enemyUnits[unit].getX() + this.enemyOffsetX;
                    int steps = (pos - cell * 16) / this.enemySpeed;
                    for (i = 0; i < steps; ++i) {
                        this.enemyUnits[unit].nextFrame();
                        this.moveLeft(this.enemyUnits[unit], false, this.enemyOffsetX, this.enemySpeed);
                    }
                }
                if (this.enemyUnits[unit].moveDir == 2) {
                    int cell = (this.enemyUnits[unit].getX() + this.enemyOffsetX) / 16;
                    int gap = 16 * (cell + 1) - (this.enemyUnits[unit].getX() + this.enemyOffsetX);
                    int steps = gap / this.enemySpeed;
                    for (j = 0; j < steps; ++j) {
                        this.enemyUnits[unit].nextFrame();
                        this.moveRight(this.enemyUnits[unit], false, this.enemyOffsetX, this.enemySpeed);
                    }
                }
                if (this.enemyUnits[unit].moveDir == 3) {
                    int pos = this.enemyUnits[unit].getY() + this.enemyOffsetY;
                    int steps = (pos - pos / 16 * 16) / this.enemySpeed;
                    for (i = 0; i < steps; ++i) {
                        this.enemyUnits[unit].nextFrame();
                        this.moveUp(this.enemyUnits[unit], false, this.enemyOffsetY, this.enemySpeed);
                    }
                }
                if (this.enemyUnits[unit].moveDir == 4) {
                    j = (this.enemyUnits[unit].getY() + this.enemyOffsetY) / 16;
                    int gap = 16 * (j + 1) - (this.enemyUnits[unit].getY() + this.enemyOffsetY);
                    int steps = gap / this.enemySpeed;
                    for (int step = 0; step < steps; ++step) {
                        this.enemyUnits[unit].nextFrame();
                        this.moveDown(this.enemyUnits[unit], false, this.enemyOffsetY, this.enemySpeed);
                    }
                }
            }
            // An enemy that planned a detour takes the facing stored in detourFacing. The others face
            // their best target through turnToward.
            if (this.enemyUnits[unit].hasDetour) {
                this.enemyUnits[unit].facing = this.enemyUnits[unit].detourFacing;
                if (this.enemyUnits[unit].facing == 2) {
                    this.enemyUnits[unit].setSequence(this.directionFrames[1]);
                    this.enemyUnits[unit].setSequenceIndex(2);
                } else if (this.enemyUnits[unit].facing == 1) {
                    this.enemyUnits[unit].setSequence(this.directionFrames[2]);
                    this.enemyUnits[unit].setSequenceIndex(2);
                } else if (this.enemyUnits[unit].facing == 0) {
                    this.enemyUnits[unit].setSequence(this.directionFrames[3]);
                    this.enemyUnits[unit].setSequenceIndex(2);
                } else if (this.enemyUnits[unit].facing == 3) {
                    this.enemyUnits[unit].setSequence(this.directionFrames[0]);
                    this.enemyUnits[unit].setSequenceIndex(2);
                }
            } else {
                this.randomRoll = GameUtils.randomInt(1, 100);
                // This test passes for any roll of 1 or more, so the turn happens whenever
                // randomInt returns such a value.
                if (this.randomRoll > 0) {
                    this.turnToward(unit, (this.playerUnits[this.bestTargets[unit]].getX() + this.offsetX) / 16, (this.playerUnits[this.bestTargets[unit]].getY() + this.offsetY) / 16);
                }
            }
            // Occupancy is rewritten only after the snap, so the tile matches the final grid
            // position.
            this.tiles[(this.enemyUnits[unit].getY() + this.enemyOffsetY) / 16][(this.enemyUnits[unit].getX() + this.enemyOffsetX) / 16] = 2;
            this.enemyUnits[unit].moveTicks = 0;
            this.enemyUnits[unit].blocked = false;
            this.enemyUnits[unit].noRoute = false;
            this.enemyUnits[unit].setSequenceIndex(2);
        }
        // Unmoved players get their idle facing frame and mark their tile as player-occupied.
        for (unit = 0; unit < this.playerUnits.length; ++unit) {
            if (this.playerUnits[unit].allyDead) continue;
            if (this.playerUnits[unit].facing == 3) {
                this.playerUnits[unit].setSequence(this.directionFrames[0]);
                this.playerUnits[unit].setSequenceIndex(2);
            }
            if (this.playerUnits[unit].facing == 2) {
                this.playerUnits[unit].setSequence(this.directionFrames[1]);
                this.playerUnits[unit].setSequenceIndex(2);
            }
            if (this.playerUnits[unit].facing == 1) {
                this.playerUnits[unit].setSequence(this.directionFrames[2]);
                this.playerUnits[unit].setSequenceIndex(2);
            }
            if (this.playerUnits[unit].facing == 0) {
                this.playerUnits[unit].setSequence(this.directionFrames[3]);
                this.playerUnits[unit].setSequenceIndex(2);
            }
            this.tiles[(this.playerUnits[unit].getY() + this.offsetY) / 16][(this.playerUnits[unit].getX() + this.offsetX) / 16] = 3;
            this.playerUnits[unit].blocked = false;
            this.playerUnits[unit].moveTicks = 0;
        }
        // The scan starts at the current actingAlly and moves forward to the first player not
        // yet flagged allyDead, so earlier players are never chosen again.
        for (unit = this.actingAlly; unit < this.playerUnits.length; ++unit) {
            if (!this.playerUnits[unit].allyDead) {
                this.actingAlly = unit;
                break;
            }
            ++this.actingAlly;
        }
        // The cursor takes the scroll target stored on the chosen player.
        this.scrollX = this.playerUnits[this.actingAlly].scrollTargetX;
        this.scrollY = this.playerUnits[this.actingAlly].scrollTargetY;
        // A player that is neither looping nor finished sends control to phase 8, with 7 queued.
        // Otherwise the phase is -1 with 8 queued.
        if (!this.playerUnits[this.actingAlly].looping && !this.playerUnits[this.actingAlly].finished) {
            this.phase = 8;
            this.pendingState = 7;
        } else {
            this.phase = -1;
            this.pendingState = 8;
        }
    }

    /**
     * Screen position is the world pixel position minus the camera's screen origin.
     */
    private void drawHighlight(Graphics graphics) {
        int mx = this.playerUnits[this.actingAlly].getX() + this.offsetX - this.camera.getScreenX();
        int my = this.playerUnits[this.actingAlly].getY() + this.offsetY - this.camera.getScreenY();
        // Draws the active unit's tile and its left and right neighbours. Each clip is 16 by 16,
        // so only the image's top-left tile shows, and the vertical pair below completes a plus
        // shape.
        for (int xOffset = -16; xOffset <= 16; xOffset += 16) {
            graphics.setClip(mx + xOffset, my, 16, 16);
            graphics.drawImage(this.effectImages[0], mx + xOffset, my, 0);
        }
        graphics.setClip(mx, my - 16, 16, 16);
        graphics.drawImage(this.effectImages[0], mx, my - 16, 0);
        graphics.setClip(mx, my + 16, 16, 16);
        graphics.drawImage(this.effectImages[0], mx, my + 16, 0);
    }

    /**
     * Grid rows grow downward, so a target lower in the same column gives facing 2 (down), higher
     * gives 3 (up), to the right gives 0 and to the left gives 1. Diagonal or same-tile targets
     * leave the facing unchanged.
     */
    private void turnToward(int enemyIndex, int targetCol, int targetRow) {
        if (targetCol == (this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16 && targetRow > (this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16) {
            this.enemyUnits[enemyIndex].facing = 2;
            this.enemyUnits[enemyIndex].setSequence(this.directionFrames[1]);
            this.enemyUnits[enemyIndex].setSequenceIndex(2);
            return;
        }
        if (targetCol == (this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16 && targetRow < (this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16) {
            this.enemyUnits[enemyIndex].facing = 3;
            this.enemyUnits[enemyIndex].setSequence(this.directionFrames[0]);
            this.enemyUnits[enemyIndex].setSequenceIndex(2);
            return;
        }
        if (targetCol > (this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16 && targetRow == (this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16) {
            this.enemyUnits[enemyIndex].facing = 0;
            this.enemyUnits[enemyIndex].setSequence(this.directionFrames[3]);
            this.enemyUnits[enemyIndex].setSequenceIndex(2);
            return;
        }
        if (targetCol < (this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16 && targetRow == (this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16) {
            this.enemyUnits[enemyIndex].facing = 1;
            this.enemyUnits[enemyIndex].setSequence(this.directionFrames[2]);
            this.enemyUnits[enemyIndex].setSequenceIndex(2);
            return;
        }
    }

    /**
     * Only players not flagged allyDead have their menuCursor and looping cleared, while every enemy's
     * looping flag is cleared.
     */
    private void resetFlags() {
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i].allyDead) continue;
            this.playerUnits[i].menuCursor = 0;
            this.playerUnits[i].looping = false;
        }
        for (int i = 0; i < this.enemyUnits.length; ++i) {
            this.enemyUnits[i].looping = false;
        }
        this.hitDone = false;
        this.dirty = false;
    }

    /**
     * pendingState -1 means no phase is queued.
     */
    private void resetState() {
        int i;
        this.pendingState = -1;
        this.actionImage = null;
        // The back buffer reference is dropped first so the collection request can reclaim it.
        System.gc();
        this.keyState = 0;
        this.phase = 0;
        this.playerUnits[this.actingAlly].looping = false;
        this.skillListShown = false;
        this.actionShown = false;
        this.playerUnits[this.actingAlly].menuCursor = 0;
        this.highlightRow = 0;
        this.scrollRow = 0;
        this.playerUnits[this.actingAlly].chosenSkill = 12;
        this.allowMove = false;
        // Sets each player's sequence from its facing, with directionIndex equal to the directionFrames
        // index (3 minus facing) and sheetOffsetY 32 times that. For example, facing 1 gives directionIndex 2
        // and sheetOffsetY 64. Facing values outside 0 to 3 keep the current sequence and values.
        for (i = 0; i < this.playerUnits.length; ++i) {
            switch (this.playerUnits[i].facing) {
                case 3: {
                    this.playerUnits[i].setSequence(this.directionFrames[0]);
                    this.playerUnits[i].setSequenceIndex(2);
                    this.playerUnits[i].sheetOffsetY = 0;
                    this.playerUnits[i].directionIndex = 0;
                    break;
                }
                case 2: {
                    this.playerUnits[i].setSequence(this.directionFrames[1]);
                    this.playerUnits[i].setSequenceIndex(2);
                    this.playerUnits[i].sheetOffsetY = 32;
                    this.playerUnits[i].directionIndex = 1;
                    break;
                }
                case 1: {
                    this.playerUnits[i].setSequence(this.directionFrames[2]);
                    this.playerUnits[i].setSequenceIndex(2);
                    this.playerUnits[i].sheetOffsetY = 64;
                    this.playerUnits[i].directionIndex = 2;
                    break;
                }
                case 0: {
                    this.playerUnits[i].setSequence(this.directionFrames[3]);
                    this.playerUnits[i].setSequenceIndex(2);
                    this.playerUnits[i].sheetOffsetY = 96;
                    this.playerUnits[i].directionIndex = 3;
                }
            }
            // endFrame is reset for every player, whatever its facing.
            this.playerUnits[i].endFrame = 0;
        }
    }

    // Computes the camera position that keeps the sprite in view, clamped to the map edges.
    private void computeScrollTarget(TiledSprite currentSprite, int unitOffsetX, int unitOffsetY) {
        // Vertical target, stored in scrollTargetY. A map no taller than the screen height plus its
        // remainder modulo 16 (excluding two border rows) stays pinned at scrollMargin.
        if ((this.tiles.length - 2) * 16 <= GameData.screenHeight + GameData.screenHeight % 16) {
            currentSprite.scrollTargetY = this.scrollMargin;
        } else if (currentSprite.getY() + unitOffsetY - this.topBound * 16 <= this.scrollMargin) {
            currentSprite.scrollTargetY = this.scrollMargin;
        } else if (currentSprite.getY() + unitOffsetY - this.topBound * 16 <= this.scrollMargin || currentSprite.getY() + unitOffsetY > this.tiles.length * 16 - this.bottomBound * 16 - this.scrollMargin) {
            currentSprite.scrollTargetY = this.tiles.length * 16 - (GameData.screenHeight + GameData.screenHeight % 16) - this.scrollMargin;
        } else {
            // Otherwise the target follows the sprite. For example, y+unitOffsetY 200 with topBound
            // 4 gives 200 - 64 = 136.
            currentSprite.scrollTargetY = currentSprite.getY() + unitOffsetY - this.topBound * 16;
        }
        // Horizontal target, stored in scrollTargetX, follows the same scheme using leftBound and
        // rightBound as column margins. Unlike the vertical case, it uses screenWidth without a
        // remainder term.
        if ((this.tiles[0].length - 2) * 16 <= GameData.screenWidth) {
            currentSprite.scrollTargetX = this.scrollMargin;
        } else if (currentSprite.getX() + unitOffsetX - this.leftBound * 16 <= this.scrollMargin) {
            currentSprite.scrollTargetX = this.scrollMargin;
        } else if (currentSprite.getX() + unitOffsetX - this.leftBound * 16 <= this.scrollMargin || currentSprite.getX() + unitOffsetX > this.tiles[0].length * 16 - this.rightBound * 16 - this.scrollMargin) {
            currentSprite.scrollTargetX = this.tiles[0].length * 16 - GameData.screenWidth - this.scrollMargin;
        } else {
            currentSprite.scrollTargetX = currentSprite.getX() + unitOffsetX - this.leftBound * 16;
        }
    }

    // Moves the camera one step toward the sprite's scroll target.
    private void scrollToward(TiledSprite screenSprite) {
        // Each call moves scrollStep pixels along one of eight directions and shifts the camera by the
        // same amount; nothing moves when the scroll position already equals the target. It lands
        // exactly only when both gaps are multiples of scrollStep; otherwise it steps past the target
        // on the next call.
        if (this.scrollX == screenSprite.scrollTargetX && this.scrollY > screenSprite.scrollTargetY) {
            this.scrollY -= this.scrollStep;
            this.camera.move(0, -this.scrollStep, 0, this.graphics);
        } else if (this.scrollX == screenSprite.scrollTargetX && this.scrollY < screenSprite.scrollTargetY) {
            this.scrollY += this.scrollStep;
            this.camera.move(0, this.scrollStep, 0, this.graphics);
        } else if (this.scrollX > screenSprite.scrollTargetX && this.scrollY == screenSprite.scrollTargetY) {
            this.scrollX -= this.scrollStep;
            this.camera.move(-this.scrollStep, 0, 0, this.graphics);
        } else if (this.scrollX < screenSprite.scrollTargetX && this.scrollY == screenSprite.scrollTargetY) {
            this.scrollX += this.scrollStep;
            this.camera.move(this.scrollStep, 0, 0, this.graphics);
        } else if (this.scrollX < screenSprite.scrollTargetX && this.scrollY < screenSprite.scrollTargetY) {
            this.scrollX += this.scrollStep;
            this.scrollY += this.scrollStep;
            this.camera.move(this.scrollStep, this.scrollStep, 0, this.graphics);
        } else if (this.scrollX > screenSprite.scrollTargetX && this.scrollY > screenSprite.scrollTargetY) {
            this.scrollX -= this.scrollStep;
            this.scrollY -= this.scrollStep;
            this.camera.move(-this.scrollStep, -this.scrollStep, 0, this.graphics);
        } else if (this.scrollX > screenSprite.scrollTargetX && this.scrollY < screenSprite.scrollTargetY) {
            this.scrollX -= this.scrollStep;
            this.scrollY += this.scrollStep;
            this.camera.move(-this.scrollStep, this.scrollStep, 0, this.graphics);
        } else if (this.scrollX < screenSprite.scrollTargetX && this.scrollY > screenSprite.scrollTargetY) {
            this.scrollX += this.scrollStep;
            this.scrollY -= this.scrollStep;
            this.camera.move(this.scrollStep, -this.scrollStep, 0, this.graphics);
        }
    }

    /**
     * Pixel position (cursorX, cursorY) plus the player offsets is tested one tile up. The
     * target must be at pixel 16 or more, so row 0 is never entered, and it must hold 0.
     */
    private boolean canMoveUp() {
        if (this.cursorY + this.offsetY - 16 >= 16 && this.tiles[(this.cursorY + this.offsetY - 16) / 16][(this.cursorX + this.offsetX) / 16] == 0) {
            return true;
        }
        return false;
    }

    /**
     * The tile below must lie before the last row, which is never entered.
     */
    private boolean canMoveDown() {
        if (this.cursorY + this.offsetY + 16 < this.tiles.length * 16 - 16 && this.tiles[(this.cursorY + this.offsetY + 16) / 16][(this.cursorX + this.offsetX) / 16] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Column 0 is never entered, matching the top-row rule.
     */
    private boolean canMoveLeft() {
        if (this.cursorX + this.offsetX - 16 >= 16 && this.tiles[(this.cursorY + this.offsetY) / 16][(this.cursorX + this.offsetX - 16) / 16] == 0) {
            return true;
        }
        return false;
    }

    /**
     * The last column is never entered.
     */
    private boolean canMoveRight() {
        if (this.cursorX + this.offsetX + 16 < this.tiles[0].length * 16 - 16 && this.tiles[(this.cursorY + this.offsetY) / 16][(this.cursorX + this.offsetX + 16) / 16] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws trailImage on the length tiles beyond the unit's tile in the direction of its facing:
     * 0 right, 1 left, 2 down, 3 up.
     */
    private void drawTrail(TiledSprite unitSprite, Graphics graphics, int tileCol, int tileRow, int length, Image trailImage, int trailHeight, int horizontalAdjust) {
        for (int step = 0; step < length; ++step) {
            if (unitSprite.facing == 0) {
                // Tiles past the edge are skipped with continue rather than ending the loop; every
                // later step is further out and is skipped too.
                if (tileCol + step + 1 >= this.tiles[0].length - 1 || tileRow >= this.tiles.length) continue;
                // The clip is one tile wide and trailHeight tall, bottom-aligned with the tile.
                // Subtracting horizontalAdjust from the image x selects which 16-pixel column of a
                // wider strip shows through.
                graphics.setClip((tileCol + step + 1) * 16 - this.camera.getScreenX(), tileRow * 16 - this.camera.getScreenY() - trailHeight + 16, 16, trailHeight);
                graphics.drawImage(trailImage, (tileCol + step + 1) * 16 - this.camera.getScreenX() - horizontalAdjust, tileRow * 16 - this.camera.getScreenY() - trailHeight + 16, 0);
                continue;
            }
            if (unitSprite.facing == 1) {
                if (tileCol - step - 1 <= 0 || tileRow >= this.tiles.length) continue;
                graphics.setClip((tileCol - step - 1) * 16 - this.camera.getScreenX(), tileRow * 16 - this.camera.getScreenY() - trailHeight + 16, 16, trailHeight);
                graphics.drawImage(trailImage, (tileCol - step - 1) * 16 - this.camera.getScreenX() - horizontalAdjust, tileRow * 16 - this.camera.getScreenY() - trailHeight + 16, 0);
                continue;
            }
            if (unitSprite.facing == 2) {
                if (tileRow + 1 + step >= this.tiles.length || tileCol >= this.tiles[0].length) continue;
                graphics.setClip(tileCol * 16 - this.camera.getScreenX(), (tileRow + 1 + step) * 16 - this.camera.getScreenY() - trailHeight + 16, 16, trailHeight);
                graphics.drawImage(trailImage, tileCol * 16 - this.camera.getScreenX() - horizontalAdjust, (tileRow + 1 + step) * 16 - this.camera.getScreenY() - trailHeight + 16, 0);
                continue;
            }
            // A facing outside 0 to 3 draws nothing. Upward, row 0 and column 0 are skipped.
            if (unitSprite.facing != 3 || tileRow - 1 - step <= 0 || tileCol <= 0) continue;
            graphics.setClip(tileCol * 16 - this.camera.getScreenX(), (tileRow - 1 - step) * 16 - this.camera.getScreenY() - trailHeight + 16, 16, trailHeight);
            graphics.drawImage(trailImage, tileCol * 16 - this.camera.getScreenX() - horizontalAdjust, (tileRow - 1 - step) * 16 - this.camera.getScreenY() - trailHeight + 16, 0);
        }
    }

    private int x;
    private int y;

    private int menuRow;
    private int rc4J;
    private int bufferLength;
    private byte[] blockBuffer;
    private int hashA;
    private int fadeLevel;
    private int hashC;
    private int hashD;
    private int hashE;

    private static int instanceCount;

    private IntNode searchNode;
    private IntNode dialogPanel;

    private byte difficulty = 2;

    private final byte[] keyBuffer = new byte[256];

    private long byteCount;

    private void finishMove(int skillId) {
        recordSkillUse(skillId);
        actionShown = false;
        skillListShown = false;
        pendingState = -1;
        tiles[(playerUnits[actingAlly].getY() + offsetY) / 16][(playerUnits[actingAlly].getX() + offsetX) / 16] = 3;
        actingAlly++;
        advanceTurn();
    }

    private void playerAttack(int skillId, int skillLevel) {
        int firstCell;
        int col;
        int row;
        firstCell = playerUnits[actingAlly].skillAreas[playerUnits[actingAlly].chosenSkill].length / 2 / 4 * playerUnits[actingAlly].directionIndex;
        col = (playerUnits[actingAlly].getX() + offsetX) / 16;
        row = (playerUnits[actingAlly].getY() + offsetY) / 16;
        int area = playerUnits[actingAlly].chosenSkill;
        int damage = 0;
        int enemy;
        switch(skillLevel) {

            case 0:
                damage = (Hero.baseStats[unitTypes[actingAlly]][2] * (10 + skillId)) * 75 / 100;
                break;

            case 1:
                damage = (Hero.baseStats[unitTypes[actingAlly]][2] * (10 + skillId)) * 90 / 100;
                break;

            case 2:
                damage = (Hero.baseStats[unitTypes[actingAlly]][2] * (10 + skillId)) * 210 / 100;
                break;

        }
        enemy = 0;
        while(enemy < enemyUnits.length) { 	// check each enemy against the attack area
            //actual attack
            if (playerUnits[actingAlly].skillDirected) {
                for (int cell = firstCell; cell < (playerUnits[actingAlly].skillAreas[area].length / 2 / 4) + firstCell; cell++) {
                    if (((col + playerUnits[actingAlly].skillAreas[area][cell * 2]) * 16 == enemyUnits[enemy].getX() + enemyOffsetX) && ((row + playerUnits[actingAlly].skillAreas[area][cell * 2 + 1]) * 16 == enemyUnits[enemy].getY() + enemyOffsetY)) {
                        enemyUnits[enemy].damageShown = (damageAfterDefence(damage, unitStats[enemy][3] * 10)) / 10;
                        enemyUnits[enemy].wasHit = true;
                        unitStats[enemy][0] -= (damageAfterDefence(damage, unitStats[enemy][3] * 10)) / 10;
                    }
                }
            } else {
                if (skillId == 12) {
                	// The outer loop visits every enemy, so each one is struck once.
                	enemyUnits[enemy].damageShown = 500;
                	enemyUnits[enemy].wasHit = true;
                	unitStats[enemy][0] -= 500;
                } else {
                    for (int cell = 0; cell < playerUnits[actingAlly].skillAreas[area].length / 2; cell++) {
                        if ((col + playerUnits[actingAlly].skillAreas[area][cell * 2]) * 16 == enemyUnits[enemy].getX() + enemyOffsetX && (row + playerUnits[actingAlly].skillAreas[area][cell * 2 + 1]) * 16 == enemyUnits[enemy].getY() + enemyOffsetY) {
                            int count;
                            if (skillId == 10 && styles[actingAlly] == 0) {
                                count = 10 * (10 * Hero.baseStats[unitTypes[actingAlly]][2]
                                        * (Hero.maxStats[unitTypes[actingAlly]][0]
                                        - Hero.baseStats[unitTypes[actingAlly]][0]))
                                        / Hero.maxStats[unitTypes[actingAlly]][0];
                            } else if (skillId == 10 && styles[actingAlly] == 1) {
                                randomRoll = GameUtils.randomInt(0, 100);
                                if (randomRoll > 60) {
                                    count = 50 * Hero.baseStats[unitTypes[actingAlly]][2];
                                } else {
                                    count = 0;
                                }
                            } else if (skillId == 11) {
                                randomRoll = GameUtils.randomInt(3, 5);
                                count = (randomRoll * Hero.baseStats[unitTypes[actingAlly]][2]) * 10;
                            } else {//normal attack
                                count = damage;
                            }

                            enemyUnits[enemy].damageShown = (damageAfterDefence(count, unitStats[enemy][3] * 10)) / 10;
                            enemyUnits[enemy].wasHit = true;
                            unitStats[enemy][0] -= (damageAfterDefence(count, unitStats[enemy][3] * 10)) / 10;
                        }
                    }
                }
            }
            enemy++;
        }
        tiles[(playerUnits[actingAlly].getY() + offsetY) / 16][(playerUnits[actingAlly].getX() + offsetX) / 16] = 3;
        pendingState = 8;
        phase = 9;
    }

    private void enemyAttack(int skillId) {
        int col = (enemyUnits[activeEnemy].getX() + enemyOffsetX) / 16;
        int row = (enemyUnits[activeEnemy].getY() + enemyOffsetY) / 16;
        int ally = 0;
        int firstCell = 0;
        int areas[][] = null;
        switch(unitStats[activeEnemy][6]) {
            case 2: 
                areas = reach2Areas;
                break;

            case 4: 
                areas = reach4Areas;
                break;

            case 6: 
                areas = reach6Areas;
                break;
        }
        ally = 0;
        while (ally < playerUnits.length) {
            firstCell = areas[enemyUnits[activeEnemy].chosenSkill].length / 2 / 4 * enemyUnits[activeEnemy].directionIndex;
            //from enemy to player attack
            if (enemyUnits[activeEnemy].enemySkillDirected) {
                for (int cell = firstCell; cell < (areas[enemyUnits[activeEnemy].chosenSkill].length / 2 / 4) + firstCell; cell++) {
                    if (((col + areas[enemyUnits[activeEnemy].chosenSkill][cell * 2]) * 16 == playerUnits[ally].getX() + offsetX) && ((row + areas[enemyUnits[activeEnemy].chosenSkill][cell * 2 + 1]) * 16 == playerUnits[ally].getY() + offsetY)) {
                        if (!playerUnits[ally].finished) {
                            playerUnits[ally].damageShown = (damageAfterDefence((unitStats[activeEnemy][2] * (100 + skillId * 10)) / 100, Hero.baseStats[unitTypes[ally]][3]));
                            playerUnits[ally].wasHit = true;
                            Hero.baseStats[unitTypes[ally]][0] -= damageAfterDefence((unitStats[activeEnemy][2] * (100 + skillId * 10)) / 100, Hero.baseStats[unitTypes[ally]][3]);
                            break;
                        }
                        playerUnits[ally].damageShown = ((damageAfterDefence((unitStats[activeEnemy][2] * (100 + skillId * 10)) / 100, Hero.baseStats[unitTypes[ally]][3]) * 15) / 10);
                        playerUnits[ally].wasHit = true;
                        Hero.baseStats[unitTypes[ally]][0] -= (damageAfterDefence((unitStats[activeEnemy][2] * (100 + skillId * 10)) / 100, Hero.baseStats[unitTypes[ally]][3]) * 15) / 10;
                        break;
                    }
                }

            } else {
                for (int cell = 0; cell < areas[enemyUnits[activeEnemy].chosenSkill].length / 2; cell++) {
                    if ((col + areas[enemyUnits[activeEnemy].chosenSkill][cell * 2]) * 16 == playerUnits[ally].getX() + offsetX && (row + areas[enemyUnits[activeEnemy].chosenSkill][cell * 2 + 1]) * 16 == playerUnits[ally].getY() + offsetY) {
                         if (!playerUnits[ally].finished) {
                            playerUnits[ally].damageShown = (damageAfterDefence((unitStats[activeEnemy][2] * (10 * (10 + skillId))) / 100, Hero.baseStats[unitTypes[ally]][3]));
                            playerUnits[ally].wasHit = true;
                            Hero.baseStats[unitTypes[ally]][0] -= damageAfterDefence((unitStats[activeEnemy][2] * (10 * (10 + skillId))) / 100, Hero.baseStats[unitTypes[ally]][3]);
                            break;
                         }

                        playerUnits[ally].damageShown = ((damageAfterDefence((unitStats[activeEnemy][2] * (100 + skillId * 10)) / 100, Hero.baseStats[unitTypes[ally]][3]) * 15) / 10);
                        playerUnits[ally].wasHit = true;
                        Hero.baseStats[unitTypes[ally]][0] -= (damageAfterDefence((unitStats[activeEnemy][2] * (100 + skillId * 10)) / 100, Hero.baseStats[unitTypes[ally]][3]) * 15) / 10;
                        break;
                    }
                }
            }
            ally++;
        }
        ally = 0;
        while (ally < playerUnits.length) {
            if (playerUnits[ally].wasHit) {
                pendingState = 19;
                phase = 12;
                return;
            }
            ally++;
        }
        selectNextEnemy();
        phase = -1;
    }

    private void drawUnitArea(Graphics g, Image img, int clipLift, int imageLift, int ally) {
        if (playerUnits[ally].skillIds[skillIndex] == 12) {
        	for (int enemy = 0; enemy < enemyUnits.length; enemy++) {
        		g.setClip(enemyUnits[enemy].getX() + enemyOffsetX - camera.getScreenX(), enemyUnits[enemy].getY() + enemyOffsetY - camera.getScreenY() - clipLift * 16, 16, 16);
                g.drawImage(img, enemyUnits[enemy].getX() + enemyOffsetX - camera.getScreenX() - effectOffset, enemyUnits[enemy].getY() + enemyOffsetY - camera.getScreenY() - imageLift * 16, 0);
        	}
        } else {
            int attackTileX = (playerUnits[ally].getX() + offsetX) / 16;
            int attackTileY = (playerUnits[ally].getY() + offsetY) / 16;
            int firstCell;
            int directions;
            if (playerUnits[ally].skillDirected) {
                firstCell = playerUnits[ally].skillAreas[playerUnits[ally].chosenSkill].length / 2 / 4 * playerUnits[ally].directionIndex;
                directions = 4;
            } else {
                firstCell = 0;
                directions = 1;
            }
            for (int cell = firstCell; cell < ((playerUnits[ally].skillAreas[playerUnits[ally].chosenSkill].length / 2) / directions) + firstCell; cell++) {
                g.setClip((attackTileX + playerUnits[ally].skillAreas[playerUnits[ally].chosenSkill][cell * 2]) * 16 - camera.getScreenX(), (attackTileY + playerUnits[ally].skillAreas[playerUnits[ally].chosenSkill][cell * 2 + 1] - clipLift) * 16 - camera.getScreenY(), 16, 16);
                g.drawImage(img, (attackTileX + playerUnits[ally].skillAreas[playerUnits[ally].chosenSkill][cell * 2]) * 16 - camera.getScreenX() - effectOffset, (attackTileY + playerUnits[ally].skillAreas[playerUnits[ally].chosenSkill][cell * 2 + 1] - imageLift) * 16 - camera.getScreenY(), 0);
            }

        }
    }

    private void drawEnemyArea(Graphics g, Image img, int clipLift, int imageLift, int enemy) {
        int enemyTileX = (enemyUnits[enemy].getX() + enemyOffsetX) / 16;
        int enemyTileY = (enemyUnits[enemy].getY() + enemyOffsetY) / 16;
        int hitBoxes[][] = null;

        switch (unitStats[enemy][6]) {
            case 2: 
                hitBoxes = reach2Areas;
                break;
            case 4: 
                hitBoxes = reach4Areas;
                break;
            case 6: 
                hitBoxes = reach6Areas;
                break;
        }
        int firstCell;
        int directions;
        if (enemyUnits[enemy].enemySkillDirected) {
            firstCell = hitBoxes[enemyUnits[enemy].chosenSkill].length / 2 / 4 * enemyUnits[enemy].directionIndex;
            directions = 4;
        } else {
            firstCell = 0;
            directions = 1;
        }
        for (int cell = firstCell; cell < ((hitBoxes[enemyUnits[enemy].chosenSkill].length / 2) / directions) + firstCell; cell++) {
            g.setClip((enemyTileX + hitBoxes[enemyUnits[enemy].chosenSkill][cell * 2]) * 16 - camera.getScreenX(), (enemyTileY + hitBoxes[enemyUnits[enemy].chosenSkill][cell * 2 + 1] - clipLift) * 16 - camera.getScreenY(), 16, 16);
            g.drawImage(img, (enemyTileX + hitBoxes[enemyUnits[enemy].chosenSkill][cell * 2]) * 16 - camera.getScreenX() - effectOffset, (enemyTileY + hitBoxes[enemyUnits[enemy].chosenSkill][cell * 2 + 1] - imageLift) * 16 - camera.getScreenY(), 0);
        }

        enemyUnits[enemy].setSequence(directionFrames[enemyUnits[enemy].directionIndex]);
        enemyUnits[enemy].setSequenceIndex(2);
    }

    private void moveUp(TiledSprite t, boolean doMove, int offset, int speed) {
        t.move(0, -speed);
        if (t.getY() + offset >= topBound * 16 + scrollMargin && t.getY() + offset < (this.tiles.length * 16) - (bottomBound * 16) - scrollMargin) {
            if (doMove) {
                camera.move(0, -speed, 0, graphics);
            }
            t.scrollTargetY -= speed;
        }
    }

    private void moveDown(TiledSprite t, boolean doMove, int offset, int speed) {
        t.move(0, speed);
        if (t.getY() + offset > topBound * 16 + scrollMargin && t.getY() + offset <= (this.tiles.length * 16) - (bottomBound * 16) - scrollMargin) {
            if (doMove) {
                camera.move(0, speed, 0, graphics);
            }
            t.scrollTargetY += speed;
        }
    }

    private void moveLeft(TiledSprite t, boolean doMove, int offset, int speed) {
        t.move(-speed, 0);
        if (t.getX() + offset >= leftBound * 16 + scrollMargin && t.getX() + offset < (this.tiles[0].length * 16) - (rightBound * 16) - scrollMargin) {
            if (doMove) {
                camera.move(-speed, 0, 0, graphics);
            }
            t.scrollTargetX -= speed;
        }
    }

    private void moveRight(TiledSprite t, boolean doMove, int offset, int speed) {
        t.move(speed, 0);
        if (t.getX() + offset > leftBound * 16 + scrollMargin && t.getX() + offset <= (this.tiles[0].length * 16) - (rightBound * 16) - scrollMargin) {
            if (doMove) {
                camera.move(speed, 0, 0, graphics);
            }
            t.scrollTargetX += speed;
        }
    }

    public final void releaseResources() {
        camera.reset();
        int i;
        for (i = 0; i < effectImages.length; i++) {
            effectImages[i] = null;
        }

        for (i = 0; i < spriteImages.length; i++) {
            spriteImages[i] = null;
        }

        System.gc();
        tiles = null;
        activeUnit = null;
        pathFinder.pathFlag = null;
        pathFinder.xyArray = null;
        pathFinder = null;
        actionImage = null;
        effectImages = null;
        spriteImages = null;
        unitTypes = null;
        memberCodes = null;
        styles = null;
        unitStats = null;
        bestTargets = null;
        hero = null;
        animTable = null;
        searchHead = null;
        newNode = null;
        searchCursor = null;
        searchNode = null;
        currentPathNode = null;
        dialogPanel = null;
        reach2Areas = null;
        reach4Areas = null;
        reach6Areas = null;
        backImage = null;
        graphics = null;
        camera = null;
        for (i = 0; i < enemyUnits.length; i++) {
            enemyUnits[i].enemyPath = null;
            enemyUnits[i].detourCells = null;
            enemyUnits[i].image = null;
            enemyUnits[i].release();

        }
        for (i = 0; i < playerUnits.length; i++) {
            playerUnits[i].path = null;
            playerUnits[i].image = null;
            playerUnits[i].release();
        }
        allyPathLengths = null;
        enemyPathLengths = null;
        enemyUnits = null;
        playerUnits = null;
        searchNodes = null;
        if (control.GameState.screen != null) {
            control.GameState.screen.unload();
            control.GameState.screen.onPause();
            control.GameState.screen = null;
        }
        System.gc();
    }

    private boolean notSearched(int tx, int ty) {
        searchNode = searchHead;
        while (searchNode != null) {
            if (searchNode.col == tx && searchNode.row == ty) {
                return false;
            }
            searchNode = (IntNode) searchNode.next;
        }
        return true;
    }

    // RC4 key setup
    private void initCipher(byte[] key) {
        for (int i = 0; i < 256; i++) {
            keyBuffer[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            j = (j + keyBuffer[i] + key[i % key.length]) & 0xFF;
            byte tmp = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = tmp;
        }
        menuRow = 0;
        rc4J = 0;
    }

    private static final int hashString(String s)
    {
        byte rawBytes[] = s.getBytes();
        int i = 147;
        try
        {
            for(int j = rawBytes.length; j > 0;)
                i = (i * 147) ^ rawBytes[--j];

        }
        catch(Exception _ex) { }
        return i;
    }

    public static long getTimeMillis() {
        if (instanceCount >= 1) {
            return System.currentTimeMillis();
        }
        return 0;
    }

    public static InputStream openResource(Class cls, String path) {
        if (instanceCount >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    // Undoes the per-character shift and position XOR of a stored string
    private String decodeText(String encoded) {
        char chars[] = new char[encoded.length()];
        encoded.getChars(0, encoded.length(), chars, 0);
        int offset = 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)((chars[i] - 1) ^ offset++);
        }
        return new String(chars);
    }

    // RC4 keystream XOR of length bytes from input into output
    private void cipherBytes(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
        int i = menuRow;
        int j = rc4J;
        for (int k = 0; k < length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + keyBuffer[i]) & 0xFF;
            byte tmp = keyBuffer[i];
            keyBuffer[i] = keyBuffer[j];
            keyBuffer[j] = tmp;
            int out = input[inOffset + k] ^ keyBuffer[(keyBuffer[i] + keyBuffer[j]) & 0xFF];
            output[outOffset + k] = (byte)out;
        }
        menuRow = i;
        rc4J = j;
    }

    private final void initSha1() {
        hashA = 0x67452301;
        fadeLevel = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        hashE = 0;
        byteCount = 0x0000000000000000L;
        bufferLength = 0;
        hashE = 0xC3D2E1F0;
        blockBuffer = new byte[64];
        highScores = new int[80];
    }

    private static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte)(value >>> 24);
        buffer[offset + 1] = (byte)(value >>> 16);
        buffer[offset + 2] = (byte)(value >>> 8);
        buffer[offset + 3] = (byte)(value);
    }

    private void processSha1Block(byte[] block, int offset) {
        int[] w = highScores;
        for (int i = 0; i < 16; i++) {
            w[i] = (block[offset] << 24) |
                    ((block[offset + 1] & 0xFF) << 16) |
                    ((block[offset + 2] & 0xFF) << 8) |
                    ((block[offset + 3] & 0xFF));
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int temp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = (temp << 1) | (temp >>> 31);
        }
        int a = hashA;
        int b = fadeLevel;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int i = 0;
        while (i < 20) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + w[i] + 0x5A827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 40) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 60) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + w[i] - 0x70E44324;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        while (i < 80) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[i] - 0x359D3E2A;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
            i++;
        }
        hashA += a;
        fadeLevel += b;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 512;
    }

    private final void finishSha1(byte[] digest, int offset) {
        if (blockBuffer != null) {
            int bufferLen = bufferLength;
            long bitCount = byteCount + ((long) bufferLen << 3);
            blockBuffer[bufferLen++] = (byte) 0x80;
            if (bufferLen > 56) {
                while (bufferLen < 64) {
                    blockBuffer[bufferLen++] = 0;
                }
                processSha1Block(blockBuffer, 0);
                bufferLen = 0;
            }
            while (bufferLen < 56) {
                blockBuffer[bufferLen++] = 0;
            }
            writeInt(blockBuffer, 56, (int) (bitCount >> 32));
            writeInt(blockBuffer, 60, (int) bitCount);
            processSha1Block(blockBuffer, 0);
            blockBuffer = null;
            highScores = null;
        }
        writeInt(digest, offset, hashA);
        writeInt(digest, offset + 4, fadeLevel);
        writeInt(digest, offset + 8, hashC);
        writeInt(digest, offset + 12, hashD);
        writeInt(digest, offset + 16, hashE);
    }

    private final byte[] digest() {
        byte[] result = new byte[20];
        finishSha1(result, 0);
        return result;
    }

    private final void updateSha1(byte[] input, int inputOffset, int inputLength) {
        if (bufferLength > 0) {
            int fill = 64 - bufferLength;
            if (inputLength >= fill) {
                System.arraycopy(input, inputOffset, blockBuffer, bufferLength, fill);
                processSha1Block(blockBuffer, 0);
                bufferLength = 0;
                inputOffset += fill;
                inputLength -= fill;
            }
        }
        for (; inputLength >= 64; inputLength -= 64) {
            processSha1Block(input, inputOffset);
            inputOffset += 64;
        }
        System.arraycopy(input, inputOffset, blockBuffer, bufferLength, inputLength);
        bufferLength += inputLength;
    }

    private void incrementInstanceCount() {
        instanceCount++;
    }

    private static int readInt(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF) << 24) |
                ((buffer[offset + 1] & 0xFF) << 16) |
                ((buffer[offset + 2] & 0xFF) << 8) |
                ((buffer[offset + 3] & 0xFF));
    }

    // Checks the version byte and SHA-1 tag of the blob, then returns its RC4-decrypted payload
    private byte[] verifyAndDecrypt(byte[] encrypted, byte[] key) {
        int len = key.length;
        if (len < 36) {
            throw new IllegalArgumentException();
        }
        if (key[0] != difficulty) {
            throw new IllegalArgumentException();
        }
        initSha1();
        updateSha1(key, 1, 7);
        updateSha1(encrypted, 0, encrypted.length);
        initCipher(digest());
        byte[] payload = new byte[len - 8];
        cipherBytes(key, 8, payload, 0, len - 8);
        initSha1();
        updateSha1(key, 0, 8);
        updateSha1(payload, 0, len - 28);
        byte[] check = digest();
        for (int i = 0; i < 20; i++) {
            if (check[i] != payload[len - 28 + i]) {
                throw new IllegalArgumentException();
            }
        }
        int declaredLen = readInt(payload, 0);
        int magic = readInt(payload, 4);
        byte[] result = new byte[declaredLen];
        if (magic != -1) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(payload, 8, result, 0, len - 36);
        return result;
    }

    private int[] values;
    private int[][] grid;
    private int originY;

    private static String[] stringTable;
    private static byte[] imageData;
    private int lastKey = 0;
    private int frameDelay;
    private long duration;
    private static long baseTime;
    private Image logo;

    /**
     * Builds a 16-byte key from two decoded strings and processes the image data with it.
     *
     * @return processed image bytes, or null on failure
     */
    private byte[] deriveKey() {
        try {
            byte[] key = new byte[16];

            // Each half fills 8 key bytes. A decoded string shorter than 8 bytes makes arraycopy
            // throw, which returns null.
            byte[] part1 = decodeText("g7e6=>44").getBytes();
            System.arraycopy(part1, 0, key, 0, 8);

            byte[] part2 = decodeText(":hb;fg6@").getBytes();
            System.arraycopy(part2, 0, key, 8, 8);

            return verifyAndDecrypt(key, imageData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads decrypted bytes, packs them into string table entries,
     * and creates the logo Image.
     */
    private void loadResources() {
        try {
            imageData = deriveKey();

            int offset = 0;
            // Entry i takes bytes 4i to 4i+3 as a big-endian int and stores it in decimal. For
            // example, bytes 00 00 01 02 give "258". If deriveKey returned null, this throws and
            // the catch ends the MIDlet.
            for (int i = 0; i < stringTable.length; i++) {
                stringTable[i] = new StringBuffer().append("")
                        .append((imageData[offset] & 0xFF) << 24
                                | (imageData[offset + 1] & 0xFF) << 16
                                | (imageData[offset + 2] & 0xFF) << 8
                                | (imageData[offset + 3] & 0xFF))
                        .toString();
                offset += 4;
            }

            // The logo is encoded from byte offset 80 through the end of the buffer.
            logo = Image.createImage(imageData, 80, imageData.length - 80);
            // Drops the buffer once the image and table no longer need it.
            imageData = null;

            if (logo == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            imageData = null;
            midlet.notifyDestroyed();
        }
    }

    public void exitGame() {
        ((GameMIDlet) midlet).finishSplash();
        ((GameMIDlet) midlet).startMain();
    }

    /**
     * Called each frame before repainting; does nothing.
     */
    private void update() { }

    /**
     * Static, so the most recently constructed splash decides which MIDlet later calls reach.
     */
    private static MIDlet midlet;

    /**
     * Loads resources and switches the display to this canvas in full-screen mode.
     */
    public ResourceLoader(MIDlet midlet, int width, int height,
                          int logoWidth, int logoHeight) {
        // 2048 / 64 gives 32 counted frames before run leaves its loop.
        frameDelay = 64;
        duration = 2048L;
        baseTime = 0L;
        ResourceLoader.midlet = midlet;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(ResourceLoader.midlet).setCurrent(this);
    }

    public void run() {
        // baseTime grows only while the canvas is shown, so the splash time counts visible frames
        // only.
        while (baseTime < duration) {
            if (isShown()) {
                long startTime = System.currentTimeMillis();
                update();
                repaint();
                serviceRepaints();

                // Sleeping only the unused part of the 64 ms keeps frames evenly spaced. Both
                // branches add exactly frameDelay, so a slow frame still counts as 64 ms.
                int elapsed = (int) (System.currentTimeMillis() - startTime);
                if (elapsed < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (Exception e) { }
                    baseTime += frameDelay;
                } else {
                    baseTime += frameDelay;
                }
            }
        }

        incrementInstanceCount();

        try {
            exitGame();
        } catch (Exception e) { }
    }

    public void startThread() {
        new Thread(this).start();
    }

    /**
     * While instanceCount is below 1, decodes one string table entry per frame
     * and draws the logo centered on a black background.
     */
    public void paint(Graphics g) {
        if (instanceCount < 1) {
            // lastKey stops at 20, so entries 0 to 19 are each decoded exactly once, in the first
            // 20 painted frames. Decoding an entry again would run decodeText on text that was
            // already decoded.
            if (lastKey < 20) {
                stringTable[lastKey] = decodeText(stringTable[lastKey]);
                lastKey++;
            }

            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            // 16777215 is 0xFFFFFF, which is white.
            g.setColor(16777215);
            if (logo != null) {
                g.drawImage(logo, getWidth() / 2,
                        getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
    }

    // --- Integrity checksums ---

    private static long checksumA = -1923111440;
    private static long checksumB = 19526;

    /**
     * @return true if the value derived from stringTable[9] does not match checksumA
     */
    public static boolean verifyChecksumA() {
        // After the loop, baseTime is 2048, so this returns false only when the hash equals
        // checksumA + 2048. Entry 9 is decoded from the tenth painted frame on.
        return checksumA != hashString(stringTable[9]) - baseTime;
    }

    /**
     * @return true if the value derived from stringTable[13] does not match checksumB
     */
    public static boolean verifyChecksumB() {
        // The same offset applies here. Entry 13 is decoded from the fourteenth painted frame on.
        return checksumB != hashString(stringTable[13]) - baseTime;
    }
}
