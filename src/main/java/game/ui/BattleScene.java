/*
 * Runs a scripted battle on a tile map. stepLoad prepares resources one phase per call; after that
 * the host drives handleKey for input, updateState once per tick and paint for drawing. Three
 * integers steer everything: subState selects how keys are read, nextState selects the per-tick
 * step, and overlayMode selects what paint layers over the map. A round runs from the command menu
 * through tile and facing choice for each player unit, then enemy path planning toward player unit
 * 0, simultaneous walking, player attacks, enemy attacks and a reset, with the shared grid mapGrid
 * read by the reachable-area fill, the cursor checks, the walking code and the attack bookkeeping.
 */
package game.ui;

import java.util.Random;
import java.util.Vector;

import control.GameState;
import game.data.TileMap;
import game.data.TiledSprite;
import game.data2.FrameRenderer;
import game.data2.GameData;
import game.data2.GameUtils;
import game.data2.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds every piece of battle state in fields and has no thread of its own. Each public method
 * expects stepLoad to have returned true first, because paint, handleKey and updateState all
 * dereference tileMap, sprites, mapGrid and the unit arrays that stepLoad creates.
 */
public final class BattleScene {
    // Cell values: 0 free, 1 blocked by the map, 2 enemy, 3 player unit.
    short[][] mapGrid = null;
    /**
     * Player sprites; each index matches unitRanges and unitClassIds, and initBattle creates a
     * single unit.
     */
    private TiledSprite[] playerUnits = null;
    /**
     * Enemy sprites; initBattle sizes the array and placeEnemies fills it, and every enemy reads
     * the one shared enemyStats array.
     */
    private TiledSprite[] enemyUnits = null;
    /**
     * The sprite whose camera target state 4 scrolls to before nextAction runs.
     */
    private TiledSprite focusUnit = null;
    /**
     * Enemy route search; planEnemyMoves resets its counters and reads its pathArray for each
     * enemy.
     */
    private PathFinder pathFinder = null;
    /**
     * Game screen that owns this scene; state 20 reaches its game object to switch screens.
     */
    GameScreen sceneHost = null;
    /**
     * Off-screen buffer the tile map renders into; paint blits it four times around the wrap point
     * so the view is always covered.
     */
    public Image mapBuffer = null;
    /**
     * Graphics of mapBuffer, passed to drawLayers and to every tileMap.move so all map rendering
     * lands in mapBuffer.
     */
    private Graphics bufferGraphics = null;
    /**
     * Row index into Hero.baseStats and Hero.maxStats for each player unit.
     */
    private int[] unitClassIds = null;
    /**
     * Attack reach per player unit; the number of cells checked and drawn is unitRanges * 2 + 2,
     * so a value of 1 gives 4 cells.
     */
    private int[] unitRanges = null;
    /**
     * Offsets added to a sprite's pixel position before dividing by 16 to get its grid cell. The y
     * offset of 16 puts a 32-pixel-tall sprite's cell at its lower half, so a sprite at y 80
     * stands in row (80 + 16) / 16 = 6.
     */
    private int playerOffsetX = 0;
    private int playerOffsetY = 16;
    private int enemyOffsetX = 0;
    private int enemyOffsetY = 16;
    /**
     * Cursor position in the same pixel space as getX and getY, so cell arithmetic adds the player
     * offsets exactly as it does for a unit.
     */
    private int cursorX = 2;
    private int cursorY = 16;
    /**
     * Action updateState runs once state 4 has scrolled onto focusUnit: 0 opens the command menu,
     * 1 plans enemy moves, 2 starts a player sweep, 3 starts an enemy sweep, 4 waits, 5 resets the
     * round.
     */
    private int nextAction = 0;
    /**
     * Pixel border the camera keeps from the map edge; updateCamera never targets a scroll below
     * it, and the scroll-band checks in the cursor and step methods subtract it on both sides.
     */
    private int margin = 16;
    /**
     * Pixels per tick for scrollToward. State 4 proceeds only when scrollX and scrollY equal the
     * target exactly, so every gap the camera crosses must be a multiple of this step.
     */
    private int scrollStep = 8;
    /**
     * Camera position compared against each sprite's scrollTargetX and scrollTargetY; it changes
     * together with each tileMap.move made here so the two agree.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Whole tiles left, right, above and below the camera centre, set in initBattle; they bound
     * the band where the camera follows a sprite instead of resting at a map edge.
     */
    private int leftTiles = 0;
    private int rightTiles = 0;
    private int topTiles = 0;
    private int bottomTiles = 0;
    /**
     * Enemies that will not walk this round: dead, looping, or with no route. When it equals the
     * enemy count and enemies decide the phase end, moveUnits ends the phase at once.
     */
    private int immobileEnemyCount = 0;
    /**
     * Confirmed player moves. Values 0 and 1 force the tiles in requiredMoveOffsets, value 2
     * forces a left facing, and cancelling and defending open up only after these.
     */
    private int actionCount = 0;
    /**
     * Dead enemies; checkBattleEnd declares victory when it equals enemyUnits.length.
     */
    private int killedCount;
    /**
     * Ticks spent in state 20 before the host screen changes.
     */
    private int timer = 0;
    private int randomRoll = 0;
    /**
     * Shield animation frame for state 13, counting 0 to 4; also reset when a player sweep ends.
     */
    private int animFrame;
    /**
     * Horizontal pixel shift passed to paintRange as its image offset; it grows 16 per tick in
     * states 7 and 11 so the sweep image slides across each range cell.
     */
    private int slideOffset = 0;
    /**
     * Living player units counted at victory; it is only ever incremented here.
     */
    private int survivorCount;
    /**
     * Pixel offsets (dx, dy) from the unit to the tile required by moves 0 and 1: (0, 64) is four
     * tiles straight down, (16, 16) is one tile right and one down.
     */
    private int[] requiredMoveOffsets = { 0, 64, 16, 16 };
    /**
     * Shared enemy numbers by index: 0 is reduced by player damage and drives the health bar, 1 is
     * the bar's full value, 2 is added into enemy damage, 3 is subtracted from player damage, 5 is
     * the path search range, 6 is the attack reach in cells and 8 goes to the enemy TiledSprite
     * constructor.
     */
    private int[] enemyStats = {100, 100, 0, 10, 5, 4, 4, 0, 2};
    /**
     * Created in initBattle; used for the next encounter step count when the final text page ends
     * the battle.
     */
    private Random rng = null;
    /**
     * Set by planEnemyMoves; true means the longest player path decides when walking ends, false
     * means the longest enemy path does.
     */
    private boolean playerPathDecides = true;
    /**
     * Raised in states 9 and 12 once a damage number has floated five ticks, so the same tick
     * hands over to the next attacker; cleared by nextPlayerAction, nextEnemyAction and
     * clearMoveFlags.
     */
    private boolean phaseAdvance = false;
    /**
     * Result of defendUnit; while true, state 13 steps the shield frames and paint draws them.
     */
    private boolean defendActive = false;
    /**
     * Set when the player attack phase hands over to enemies; advanceUnit then turns the next
     * return to the menu into a round reset.
     */
    private boolean enemyPhaseDone = false;
    /**
     * Pixels per tick while walking. 16 must be a multiple of it, because a step ends only when
     * the position lands exactly on a tile and moveUnits counts 16 / speed ticks per tile.
     */
    private int playerMoveSpeed = 4;
    private int enemyMoveSpeed = 4;
    /**
     * Path length per unit from planEnemyMoves, plus the longest of each side and its index;
     * moveUnits compares the deciding unit's moveTicks to longest * (16 / speed).
     */
    private int[] enemyPathLength = null;
    private int[] playerPathLength = null;
    private int maxEnemyPath = 0;
    private int maxEnemyIndex = 0;
    private int maxPlayerPath = 0;
    private int maxPlayerIndex = 0;
    /**
     * Facing held before the facing choice, restored if that choice is cancelled.
     */
    private int savedFacing = 2;
    /**
     * Index of the player unit whose turn it is; handleKey, paintHud and the attack states all
     * read it.
     */
    private int activeUnit = 0;
    /**
     * Index of the enemy whose sweep and attack run in states 11 and 10.
     */
    private int activeEnemy;
    /**
     * Cell the flood fill starts from, taken from the active unit when move is chosen.
     */
    private int startCol;
    private int startRow;
    /**
     * Breadth-first list of reachable cells; pathHead is its first node, the unit's own cell, and
     * every later node links through parent to the node it was reached from.
     */
    private NodeList openList = new NodeList();
    private IntNode pathHead = null;
    /**
     * Shared scratch pointers for the fill, the lookup of the chosen cell, the parent walk and the
     * visited check; since they are fields, these walks must not be interleaved.
     */
    private IntNode tmpNode = null;
    private IntNode currentNode = null;
    private IntNode searchNode = null;
    private IntNode lastNode = null;
    private IntNode walkNode = null;
    /**
     * Eight (x, y) pairs laid out for a 176-pixel-wide screen. paintHud adds screenWidth - 176 to
     * each x and hudY to each y, and draws at most eight of them, one per point of
     * Hero.baseStats[..][1].
     */
    int[] hudPositions = { 155, 153, 143, 158, 139, 170, 144, 181, 155, 186, 166, 181, 171, 170, 167, 158 };
    /**
     * First wrapped line shown in the text box; it advances by the number of lines that fit, 76 /
     * fontHeight.
     */
    private int textScroll = 0;
    /**
     * Index into dialogTexts; several battle steps test it to bring the text back, and reaching 12
     * ends the battle.
     */
    private int textPage = 0;
    /**
     * Current page wrapped to screenWidth - 15 pixels by GameUtils.wrapText.
     */
    private Vector textLines = null;
    /**
     * While true, keys only page through text and paint shows the text box instead of the HUD;
     * updateState keeps ticking and battle state is kept.
     */
    private boolean inTextMode = true;
    /**
     * Twelve pages indexed by textPage; pages 2, 3, 4, 6 and 10 hand control back to the battle
     * when their last screen is passed.
     */
    private String[] dialogTexts = {
        "你好，我是神秘的美女解说员。第一次玩我们的游戏，一定对战斗系统不了解吧。现在由我来指导你。我们先开始介绍一下基本操作“上下左右”和“2468”对应相应移动，“中键”和“5号键”为确定，右软键为取消。",
        "好，现在我们开始基本的战斗教程。屏幕上带着帽子的为莫邪，也就是我们的主角。以后还会加入更多的英雄，黑衣人为敌人，我们的目标是击倒对方战斗方式呢。是采用两方同时移动，然后确定攻击方向，来攻击对手。这里呢，预判敌人的走位和攻击方向就很重要了，也是这个战斗系统的乐趣所在，看看你能不能在一点伤不受的情况下击倒一个强敌呢。好，现在我们开始控制玲珑移动。",
        "请选择移动",
        "蓝色的区域是我们可以移动的区域，敌人离我们还很远，我们现在要靠近他，请选择红色的区域按确认键。",
        "现在我们看到的红线是玲珑的攻击范围，请随意选择一个方向，结束这个回合。",
        "敌人靠过来了。已经很近了，",
        "敌人会靠过来，应该会走到绿色的位置向上攻击我们 ,所以我们现在点击移动走到红色的位置向左攻击他，既可以躲避敌人的攻击又可以攻击到他。",
        "很好。接下来我们看一下其他指令。",
        "“调息”可以恢复2我内功之火，技能是需要内功之火来释放，不同的技能需要不同的数量。",
        "“技能”游戏中会学习到很多技能，有恢复的，有攻击的，他们可以帮助你更好的完成战斗，多多使用技能可以令技能升级达到更好的效果。",
        "现在由您自己控制，来体验一下走位与战斗的乐趣。",
        "看来你已经掌握了本游戏战斗的要领，不过这只是教学关哦，敌人很弱，以后的战斗会很艰难，敌人的智商要比这高的多，要多加小心哦。还有不要忘记我呦！拜拜!"
    };
    /**
     * Frame sequences for the four facings, five frames each. Row 0 is used for facing 3, row 1
     * for facing 2, row 2 for facing 1 and row 3 for facing 0 in the facing field; index 2 is a
     * standing frame shared with index 0 and 4.
     */
    private int[][] facingFrames = {{0,1,0,2,0},{3,4,3,5,3},{6,7,6,8,6},{9,10,9,11,9}};
    /**
     * Load step for stepLoad; phases 0 and 2 do no work and only count up.
     */
    private int phase = 0;
    /**
     * Pixel offset that centres a map smaller than the screen; paint translates by it around all
     * map drawing.
     */
    private int mapOffsetX = 0;
    private int mapOffsetY = 0;
    /**
     * Public; buildMap replaces it on each load.
     */
    public TileMap tileMap = null;
    /**
     * Key mode: 0 command menu, 2 choosing a destination tile, 3 choosing a facing, -1 ignores
     * battle keys.
     */
    private int subState = 0;
    /**
     * HUD vertical shift for the screen height; buildMap gives 12 on a 208-pixel screen.
     */
    private int hudY = 12;
    private int hudShift = 0;
    /**
     * Ten images loaded by loadImages and addressed by fixed index in paint and the HUD.
     */
    private Image[] sprites = null;
    /**
     * Loaded on the first defend and dropped after the shield animation and at each menu reset.
     */
    private Image shieldImage = null;
    /**
     * Command menu shift: 32 pixels right on wide screens, and half the height beyond 204 down.
     */
    int menuOffsetX = 0;
    int menuOffsetY = 0;
    /**
     * Overlay for paint: 0 menu, 2 reachable cells, 3 facing line, 8 and 10 sweeps, 9 and 12
     * damage numbers, 13 shield; -1 draws none of these.
     */
    private int overlayMode = 0;
    /**
     * Tick count behind blink parity and the four-frame icon animation; it wraps to 0 past 100000
     * so it never turns negative.
     */
    private int tickCounter = 0;
    /**
     * Per-tick step for updateState; -1 idles while waiting for keys.
     */
    private int nextState = 0;

    /**
     * Stores the host screen only; nothing is usable until stepLoad has returned true.
     */
    public BattleScene(GameScreen engine) {
        this.sceneHost = engine;
    }

    /**
     * Call once per frame until it returns true; each call runs one phase and advances phase,
     * spreading the buffer allocation, map load, music start and sprite setup across frames. Phase
     * 6 returns true without advancing, so a further call would repeat the whole battle setup.
     */
    public final boolean stepLoad() {
        switch (phase) {
        case 1:
            // Screens wider than 176 pixels move the command menu 32 pixels right.
            if (GameData.screenWidth > 176) {
                menuOffsetX = 32;
            }
            break;

        case 3:
            // The old buffer reference is dropped before createImage so it can be collected. The
            // new buffer is one tile larger than the screen on every side plus padding to a
            // 16-pixel row: a 220-pixel height gives 220 + 32 + (16 - 12) = 256.
            System.gc();
            mapBuffer = null;
            mapBuffer = Image.createImage(
                GameData.screenWidth + 32, GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
            bufferGraphics = null;
            bufferGraphics = mapBuffer.getGraphics();
            // Clears the whole buffer to black before the map is drawn into it.
            bufferGraphics.setColor(0);
            bufferGraphics.setClip(0, 0, GameData.screenWidth + 32, GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
            bufferGraphics.fillRect(0, 0, GameData.screenWidth + 32, GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
            break;

        case 4:
            // Builds the tile map; it must come before phase 6 because initBattle copies its
            // triggerMap.
            buildMap();
            break;

        case 5:
            // Any existing player is stopped and closed before the battle music starts, so only
            // one is open. With sound off, earlier music is left as it was.
            if (GameState.soundEnabled) {
                if (GameState.music != null) {
                    GameState.music.stop();
                    GameState.music.close();
                    GameState.music = null;
                }
                GameState.music = new SoundPlayer("/1.mid", 0, -1);
                GameState.music.play();
            }
            break;

        case 6:
            // Order matters: initBattle needs sprites[3] from loadImages, placeUnits writes into
            // the mapGrid that initBattle creates, and placeEnemies runs last so both sides' cells
            // end up marked.
            loadImages();
            initBattle();
            placeUnits();
            placeEnemies();
            return true;
        }

        phase++;
        return false;
    }

    /**
     * Sizes the tile map to the screen plus a one-tile border each side, adding a row when the
     * height is not a multiple of 16; a 176x220 screen gives 13 columns and 16 rows. A load
     * failure is only printed and setup continues.
     */
    private void buildMap() {
        tileMap = null;
        tileMap = new TileMap(GameData.screenWidth / 16 + 2,
                GameData.screenHeight / 16 + 2 + (GameData.screenHeight % 16 > 0 ? 1 : 0));
        try {
            tileMap.loadMap("/act/map103.bin");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mapOffsetX = 0;
        mapOffsetY = 0;

        // triggerMap has a one-cell border on each side, hence the minus 2. A map 10 rows tall
        // spans 128 pixels, so on a 208-pixel screen it starts (208 - 128) >> 1 = 40 pixels down.
        if ((tileMap.triggerMap.length - 2) * 16 <= GameData.screenHeight) {
            mapOffsetY = GameData.screenHeight - (tileMap.triggerMap.length - 2) * 16 >> 1;
        }

        if ((tileMap.triggerMap[0].length - 2) * 16 <= GameData.screenWidth) {
            mapOffsetX = GameData.screenWidth - (tileMap.triggerMap[0].length - 2) * 16 >> 1;
        }

        // All three are relative to a 176x204 layout: a 176x208 screen gives hudY 12, menuOffsetY
        // 2 and hudShift 0, while a 240-pixel width gives hudShift (240 - 176) >> 2 = 16.
        hudY = 8 + (GameData.screenHeight - 204);
        menuOffsetY = GameData.screenHeight - 204 >> 1;
        hudShift = GameData.screenWidth - 176 >> 2;
    }

    /**
     * Turns the trigger layer into the battle grid, creates the single player unit and computes
     * the camera tile counts. Any positive trigger value becomes a blocked cell 1; every other
     * cell starts free.
     */
    private void initBattle() {
        rng = new Random();
        mapGrid = null;
        mapGrid = new short[tileMap.triggerMap.length][tileMap.triggerMap[0].length];

        for (int row = 0; row < tileMap.triggerMap.length; row++) {
            for (int col = 0; col < tileMap.triggerMap[0].length; col++) {
                if (tileMap.triggerMap[row][col] > 0) {
                    mapGrid[row][col] = 1;
                } else {
                    mapGrid[row][col] = 0;
                }
            }
        }

        playerUnits = new TiledSprite[1];
        unitRanges = new int[1];
        unitClassIds = new int[1];
        playerUnits[0] = new TiledSprite(sprites[3], 16, 32, 4);
        unitRanges[0] = 1;
        unitClassIds[0] = 0;
        playerUnits[0].skillNames = new String[2];
        pathFinder = new PathFinder();
        // Screen size rounded up by its own remainder, in tiles, split with the extra tile going
        // right or down; a 176x208 screen gives 5 left, 6 right, 6 top and 7 bottom.
        leftTiles = (GameData.screenWidth + GameData.screenWidth % 16) / 16 / 2;
        rightTiles = (GameData.screenWidth + GameData.screenWidth % 16) / 16 - leftTiles;
        topTiles = (GameData.screenHeight + GameData.screenHeight % 16) / 16 / 2;
        bottomTiles = (GameData.screenHeight + GameData.screenHeight % 16) / 16 - topTiles;
        enemyUnits = new TiledSprite[1];
        // battleOver is cleared on entry; enemyUnits holds nulls until placeEnemies fills it.
        GameState.battleOver = false;
        textLines = null;
        textLines = new Vector();
        textLines.removeAllElements();
        // Wraps page 0 here so the very first paint already has text.
        GameUtils.wrapText(textLines, dialogTexts[0], GameData.screenWidth - 15, 0);
    }

    /**
     * Places each player unit at pixel (112, 80), which is cell (7, 6), in its standing frame,
     * marks that cell 3 and computes its camera target.
     */
    private void placeUnits() {
        for (int idx = 0; idx < playerUnits.length; idx++) {
            playerUnits[idx].setPosition(112 - playerOffsetX, 96 - playerOffsetY);
            playerUnits[idx].setSequence(facingFrames[1]);
            playerUnits[idx].setSequenceIndex(2);
            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
            updateCamera(playerUnits[idx], playerOffsetX, playerOffsetY);
        }

        // The camera is set from unit 0's cell and the full buffer drawn once, before any
        // scrolling.
        tileMap.setCamera((playerUnits[0].getX() + playerOffsetX) / 16 + 1, (playerUnits[0].getY() + playerOffsetY) / 16 + 1);
        tileMap.drawLayers(bufferGraphics);
        // scrollX and scrollY follow the camera values updateCamera stored in scrollTargetX and scrollTargetY, so
        // scrollToward starts already settled on this unit.
        scrollX = playerUnits[0].scrollTargetX;
        scrollY = playerUnits[0].scrollTargetY;
    }

    /**
     * Creates the enemies, marks their cells as 2 and sets their camera targets. Also sets every
     * player unit's Hero.baseStats[..][1] to 4 at battle start.
     */
    private void placeEnemies() {
        for (int idx = 0; idx < enemyUnits.length; idx++) {
            // Each enemy starts at pixel (192, 192), cell (12, 13), facing down.
            enemyUnits[idx] = new TiledSprite(enemyStats[8], 16, 32);
            enemyUnits[idx].setSequence(facingFrames[1]);
            enemyUnits[idx].setSequenceIndex(2);
            enemyUnits[idx].setPosition(192 - enemyOffsetX, 208 - enemyOffsetY);
            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
            updateCamera(enemyUnits[idx], enemyOffsetX, enemyOffsetY);
        }
        for (int idx = 0; idx < playerUnits.length; idx++) {
            Hero.baseStats[unitClassIds[idx]][1] = 4;
        }
    }

    /**
     * Text mode swallows all keys; otherwise subState picks the handler. Codes are paired with
     * number keys: -1 with 2 (up), -2 with 8 (down), -3 with 4 (left), -4 with 6 (right) and -5
     * with 5 (confirm); -6 and -7 are the two other action keys.
     */
    public final void handleKey(int key) {
        if (inTextMode) {
            switch (key) {
            case -6:
            case -5:
                // Decided before paging: on pages 2, 3, 4, 6 and 10 the press that passes the last
                // screen also leaves text mode, while textPage still advances and the next page is
                // wrapped and waits hidden until a battle step sets inTextMode again. With
                // fontHeight 12 a screen holds 76 / 12 = 6 lines.
                if ((textPage == 2 || textPage == 3 || textPage == 4 || textPage == 6 || textPage == 10)
                        && textScroll + 76 / GameUtils.fontHeight >= textLines.size()) {
                    inTextMode = false;
                }
                if (textScroll + 76 / GameUtils.fontHeight < textLines.size()) {
                    textScroll += 76 / GameUtils.fontHeight;
                } else {
                    textPage++;
                    if (textPage < dialogTexts.length) {
                        textScroll = 0;
                        textLines = null;
                        textLines = new Vector();
                        textLines.removeAllElements();
                        GameUtils.wrapText(
                            textLines, dialogTexts[textPage], GameData.screenWidth - 15, 0);
                    }
                }
                // Page 12 is one past the last dialog, so finishing the final text ends the
                // battle: the next encounter step count is drawn from
                // [encounterMinSteps, encounterMaxSteps) and the engine switches state.
                // encounterMaxSteps must be greater than encounterMinSteps, or the modulo
                // divides by zero.
                if (textPage == 12) {
                    // Math.abs is needed because nextInt can be negative and % keeps the sign;
                    // with minimum 10 and maximum 30 the result is |n % 20| + 10, from 10 to 29.
                    GameState.stepsToEncounter = Math.abs(rng.nextInt() % (GameState.encounterMaxSteps - GameState.encounterMinSteps)) + GameState.encounterMinSteps;
                    // Leaves the scene idle, with no overlay and no tick step, before GameScreen
                    // switches state.
                    activeUnit = 0;
                    overlayMode = -1;
                    nextState = -1;
                    GameScreen.setState(2);
                }
                break;

            // Direction keys do nothing in text mode.
            case -4:
            case -2:
                return;

            case -3:
            case -1:
                return;
            }
            return;
        }

        switch (subState) {
        case 2:
            switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                // In the first two moves the cursor must sit exactly on the tile given by
                // requiredMoveOffsets; from the third move on any reachable tile is accepted.
                if (actionCount >= 2 || (cursorX - playerUnits[activeUnit].getX() == requiredMoveOffsets[actionCount * 2]
                        && cursorY - playerUnits[activeUnit].getY() == requiredMoveOffsets[actionCount * 2 + 1])) {
                    // Finds the fill node for the cursor cell; the unit's target cell is recorded
                    // only when such a node exists.
                    walkNode = pathHead;
                    playerUnits[activeUnit].path = null;
                    playerUnits[activeUnit].pathLength = 0;

                    while (walkNode != null) {
                        if ((cursorY + playerOffsetY) / 16 == walkNode.row && (cursorX + playerOffsetX) / 16 == walkNode.col) {
                            lastNode = walkNode;
                            playerUnits[activeUnit].targetCol = (cursorX + playerOffsetX) / 16;
                            playerUnits[activeUnit].targetRow = (cursorY + playerOffsetY) / 16;
                            break;
                        }
                        walkNode = (IntNode) walkNode.next;
                    }

                    if (lastNode != null) {
                        // Counts parent links back to the start node, which has none and is not
                        // counted, so a destination four steps away gives a path of length 4.
                        while (lastNode.parent != null) {
                            playerUnits[activeUnit].pathLength++;
                            lastNode = (IntNode) lastNode.parent;
                        }

                        playerUnits[activeUnit].path = new int[playerUnits[activeUnit].pathLength][2];
                        playerUnits[activeUnit].pathLength = 0;

                        // Fills the path from the destination backwards, so path[0] is the
                        // destination and path[length - 1] the cell next to the unit; player
                        // entries are (col, row), the reverse of enemy paths.
                        for (lastNode = walkNode; lastNode.parent != null; lastNode = (IntNode) lastNode.parent) {
                            playerUnits[activeUnit].path[playerUnits[activeUnit].pathLength][0] = lastNode.col;
                            playerUnits[activeUnit].path[playerUnits[activeUnit].pathLength][1] = lastNode.row;
                            playerUnits[activeUnit].pathLength++;
                        }

                        // Moves on to the facing choice with the attack line shown; the unit has
                        // not moved yet and walks only in state 5.
                        subState = 3;
                        overlayMode = 3;
                        nextState = -1;
                        // pathIndex is the index of the next step; it starts at the step next to
                        // the unit.
                        playerUnits[activeUnit].pathIndex = playerUnits[activeUnit].path.length - 1;
                        playerUnits[activeUnit].stepTicks = 0;
                        savedFacing = playerUnits[activeUnit].facing;
                        // Counted at destination confirmation, so the facing handler already sees
                        // the raised value.
                        actionCount++;
                    }

                    // On page 4 the hidden page returns as soon as the destination is confirmed.
                    if (textPage == 4) {
                        inTextMode = true;
                    }
                }
                break;

            case Canvas.KEY_NUM6:
            case -4:
                // Moving the cursor also sets the unit's facing and the cursor sprite
                // row (sheetOffsetY: 96, 64, 32 or 0 pixels into the sheet). The map scrolls only
                // while the cursor is inside the band where the camera is not pinned to a map
                // edge; otherwise only the cursor moves.
                if (canMoveRight()) {
                    cursorX += 16;
                    playerUnits[activeUnit].sheetOffsetY = 96;
                    playerUnits[activeUnit].facing = 0;
                    // The bounds are strict on the opposite sides from the left-move test, so a
                    // step right and a step back left across the same band edge either both scroll
                    // or both do not, and scrollX returns to its earlier value.
                    if (cursorX + playerOffsetX > leftTiles * 16 + margin
                            && cursorX + playerOffsetX <= mapGrid[0].length * 16 - rightTiles * 16 - margin) {
                        tileMap.move(16, 0, 0, bufferGraphics);
                        scrollX += 16;
                    }
                }
                break;

            case Canvas.KEY_NUM4:
            case -3:
                if (canMoveLeft()) {
                    cursorX -= 16;
                    playerUnits[activeUnit].sheetOffsetY = 64;
                    playerUnits[activeUnit].facing = 1;
                    if (cursorX + playerOffsetX >= leftTiles * 16 + margin
                            && cursorX + playerOffsetX < mapGrid[0].length * 16 - rightTiles * 16 - margin) {
                        tileMap.move(-16, 0, 0, bufferGraphics);
                        scrollX -= 16;
                    }
                }
                break;

            case Canvas.KEY_NUM8:
            case -2:
                if (canMoveDown()) {
                    cursorY += 16;
                    playerUnits[activeUnit].sheetOffsetY = 32;
                    playerUnits[activeUnit].facing = 2;
                    if (cursorY + playerOffsetY > topTiles * 16 + margin
                            && cursorY + playerOffsetY <= mapGrid.length * 16 - bottomTiles * 16 - margin) {
                        scrollY += 16;
                        tileMap.move(0, 16, 0, bufferGraphics);
                    }
                }
                break;

            case Canvas.KEY_NUM2:
            case -1:
                if (canMoveUp()) {
                    cursorY -= 16;
                    playerUnits[activeUnit].sheetOffsetY = 0;
                    playerUnits[activeUnit].facing = 3;
                    if (cursorY + playerOffsetY >= topTiles * 16 + margin
                            && cursorY + playerOffsetY < mapGrid.length * 16 - bottomTiles * 16 - margin) {
                        scrollY -= 16;
                        tileMap.move(0, -16, 0, bufferGraphics);
                    }
                }
                break;

            case -6:
                return;

            case -7:
                // Cancel is refused during the first two moves; it goes back through state 4 with
                // nextAction 0 to the command menu, and the fill list is dropped so the move must
                // be chosen again.
                if (actionCount >= 2) {
                    openList.clear();
                    nextState = 4;
                    focusUnit = playerUnits[activeUnit];
                    nextAction = 0;
                    overlayMode = -1;
                    subState = -1;
                    System.gc();
                }
                break;
            }
            break;

        case 0:
            switch (key) {
            case -2:
            case -4:
                // The menu cursor wraps across entries 0 to 2 in both directions.
                playerUnits[activeUnit].menuCursor++;
                playerUnits[activeUnit].menuCursor = playerUnits[activeUnit].menuCursor > 2 ? 0 : playerUnits[activeUnit].menuCursor;
                break;

            case -3:
            case -1:
                playerUnits[activeUnit].menuCursor--;
                playerUnits[activeUnit].menuCursor = playerUnits[activeUnit].menuCursor < 0 ? 2 : playerUnits[activeUnit].menuCursor;
                break;

            case -5:
                switch (playerUnits[activeUnit].menuCursor) {
                case 0:
                    // Clears the unit's own cell while choosing; confirming a facing or the
                    // round's end marks it 3 again.
                    mapGrid[(playerUnits[activeUnit].getY() + playerOffsetY) / 16][(playerUnits[activeUnit].getX() + playerOffsetX) / 16] = 0;
                    startCol = (playerUnits[activeUnit].getX() + playerOffsetX) / 16;
                    startRow = (playerUnits[activeUnit].getY() + playerOffsetY) / 16;
                    // Seeds the fill with the unit's cell at depth 0; the next updateState tick
                    // runs state 1 to collect every free cell within four steps.
                    openList.append(new IntNode(startCol, startRow, 0));
                    pathHead = (IntNode) openList.head;
                    currentNode = pathHead;
                    nextState = 1;
                    subState = -1;
                    cursorX = playerUnits[activeUnit].getX();
                    cursorY = playerUnits[activeUnit].getY();

                    // On page 3 the text returns as soon as move is chosen.
                    if (textPage == 3) {
                        inTextMode = true;
                    }
                    break;

                case 1:
                    // Defend is locked until the first two moves are done.
                    if (actionCount >= 2) {
                        defendActive = defendUnit();
                    }
                    break;
                }
                break;
            }
            break;

        case 3:
            switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                // Reduces to: when actionCount is 2, confirming requires facing 1 (left); any
                // other count accepts every facing.
                if ((actionCount != 2 || playerUnits[activeUnit].facing != 1) && actionCount == 2) {
                    break;
                }

                // Releases the fill nodes, re-marks the cell the unit still stands on, and passes
                // the turn on; with one player unit advanceUnit moves to enemy planning.
                openList.clear();
                System.gc();
                mapGrid[(playerUnits[activeUnit].getY() + playerOffsetY) / 16][(playerUnits[activeUnit].getX() + playerOffsetX) / 16] = 3;
                activeUnit++;
                advanceUnit();
                break;

            case -4:
            case Canvas.KEY_NUM6:
                // Facing keys only turn the unit and change the sheet row of the cursor preview;
                // the line overlay follows on the next paint.
                playerUnits[activeUnit].facing = 0;
                playerUnits[activeUnit].sheetOffsetY = 96;
                return;

            case -3:
            case Canvas.KEY_NUM4:
                playerUnits[activeUnit].facing = 1;
                playerUnits[activeUnit].sheetOffsetY = 64;
                return;

            case -2:
            case Canvas.KEY_NUM8:
                playerUnits[activeUnit].facing = 2;
                playerUnits[activeUnit].sheetOffsetY = 32;
                return;

            case -1:

            case Canvas.KEY_NUM2:
                playerUnits[activeUnit].facing = 3;
                playerUnits[activeUnit].sheetOffsetY = 0;
                return;

            case -7:

                // actionCount was already raised when the destination was confirmed, so "> 2" here
                // matches ">= 2" in the destination handler and the first two moves cannot be
                // cancelled. The saved facing is restored and the menu reopens.
                if (actionCount > 2) {
                    openList.clear();
                    System.gc();
                    playerUnits[activeUnit].facing = savedFacing;
                    nextState = 4;
                    focusUnit = playerUnits[activeUnit];
                    nextAction = 0;
                    overlayMode = -1;
                    subState = -1;
                }
                break;
            }
            break;
        }
    }

    /**
     * Draws in layers: map buffer, overlay under the units, units, overlay above them, pass map,
     * enemy health bars, damage numbers, command menu, then the text box or the HUD. Map drawing
     * sits inside a translation by mapOffsetX and mapOffsetY, undone before the text box and HUD.
     */
    public final void paint(Graphics graphics){
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.translate(mapOffsetX, mapOffsetY);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.translate(-tileMap.pixelX, -tileMap.pixelY);
        // The buffer is blitted at four positions around tileMap.wrapX and wrapY, offset by
        // viewCols and viewRows tiles, so whichever part of it holds the view lands on screen; the
        // -16 skips the one-tile border.
        graphics.drawImage(mapBuffer, -16 - tileMap.wrapX * 16, -16 - tileMap.wrapY * 16, 0);
        graphics.drawImage(mapBuffer, -16 + (tileMap.viewCols - tileMap.wrapX) * 16, -16 - tileMap.wrapY * 16, 0);
        graphics.drawImage(mapBuffer, -16 - tileMap.wrapX * 16, -16 + (tileMap.viewRows - tileMap.wrapY) * 16, 0);
        graphics.drawImage(mapBuffer, -16 + (tileMap.viewCols - tileMap.wrapX) * 16, -16 + (tileMap.viewRows - tileMap.wrapY) * 16, 0);
        graphics.translate(tileMap.pixelX, tileMap.pixelY);
        int highlightX;
        int highlightY;
        switch (overlayMode) {
        case 2:
            // Each reachable cell is clipped to 16x16 and shows the first cell of sprites[0].
            for (lastNode = pathHead; lastNode != null; lastNode = (IntNode) lastNode.next) {
                graphics.setClip(lastNode.col * 16 - tileMap.getScreenX(), lastNode.row * 16 - tileMap.getScreenY(), 16, 16);
                graphics.drawImage(sprites[0], lastNode.col * 16 - tileMap.getScreenX(), lastNode.row * 16 - tileMap.getScreenY(), 0);
            }
            // For moves 0 and 1 the required tile shows the second 16-pixel cell of sprites[0]
            // (image shifted 16 left inside the clip), and on move 1 the tile left of it shows the
            // third cell (shift 48 against a clip 16 further left, net 32).
            if (actionCount < 2) {
                highlightX = playerUnits[0].getX() + playerOffsetX - tileMap.getScreenX() + requiredMoveOffsets[actionCount * 2];
                highlightY = playerUnits[0].getY() + playerOffsetY - tileMap.getScreenY() + requiredMoveOffsets[actionCount * 2 + 1];
                graphics.setClip(highlightX, highlightY, 16, 16);
                graphics.drawImage(sprites[0], highlightX - 16, highlightY, 0);
                if (actionCount == 1) {
                    graphics.setClip(highlightX - 16, highlightY, 16, 16);
                    graphics.drawImage(sprites[0], highlightX - 48, highlightY, 0);
                }
            }
            // Cursor preview: the player sheet clipped to one 16x32 frame, its row chosen by
            // sheetOffsetY.
            graphics.setClip(cursorX - tileMap.getScreenX(), cursorY - tileMap.getScreenY(), 16, 32);
            graphics.drawImage(sprites[3], cursorX - tileMap.getScreenX(), cursorY - tileMap.getScreenY() - playerUnits[activeUnit].sheetOffsetY, 0);
            break;

        case 3:
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(255, 0, 0);
            // Line drawn from the cursor cell, where the unit will stand, not from where it stands
            // now; count is unitRanges * 2 + 2, so range 1 draws 4 cells.
            paintRange(playerUnits[activeUnit], graphics, (cursorX + playerOffsetX) / 16, (cursorY + playerOffsetY) / 16,
                    unitRanges[activeUnit] * 2 + 2, sprites[0], 16, 16, 16);
            graphics.setClip(cursorX - tileMap.getScreenX(), cursorY - tileMap.getScreenY(), 16, 32);
            graphics.drawImage(sprites[3], cursorX - tileMap.getScreenX(), cursorY - tileMap.getScreenY() - playerUnits[activeUnit].sheetOffsetY, 0);
            break;
        }
        // Two passes with arguments 2 then 1, enemies before players in each pass, so everything
        // drawn in the second pass lies over everything from the first.
        for (int idx = 0; idx < enemyUnits.length; idx++) {
            enemyUnits[idx].drawClipped(graphics, tileMap.getScreenX(), tileMap.getScreenY(), 2);
        }
        for (int idx = 0; idx < playerUnits.length; idx++) {
            playerUnits[idx].drawClipped(graphics, tileMap.getScreenX(), tileMap.getScreenY(), 2);
        }
        for (int idx = 0; idx < enemyUnits.length; idx++) {
            enemyUnits[idx].drawClipped(graphics, tileMap.getScreenX(), tileMap.getScreenY(), 1);
        }
        for (int idx = 0; idx < playerUnits.length; idx++) {
            playerUnits[idx].drawClipped(graphics, tileMap.getScreenX(), tileMap.getScreenY(), 1);
        }
        switch (overlayMode) {
        case 8:
            if (playerUnits[activeUnit].sweepShown) {
                // Drawn only while sweepShown, which state 7 sets; sprites[8] slides by
                // slideOffset with an 8-pixel vertical shift.
                paintRange(playerUnits[activeUnit], graphics,
                        (playerUnits[activeUnit].getX() + playerOffsetX) / 16, (playerUnits[activeUnit].getY() + playerOffsetY) / 16,
                        unitRanges[activeUnit] * 2 + 2, sprites[8], 16, slideOffset, 8);
            }
            break;

        case 10:
            paintRange(enemyUnits[activeEnemy], graphics,
                    (enemyUnits[activeEnemy].getX() + enemyOffsetX) / 16, (enemyUnits[activeEnemy].getY() + enemyOffsetY) / 16,
                    enemyStats[6], sprites[8], 16, slideOffset, 8);
            break;

        case 13:
            if (defendActive) {
                FrameRenderer.drawFrame(graphics, shieldImage, animFrame, 16, 32,
                        playerUnits[activeUnit].getX() - tileMap.getScreenX(), playerUnits[activeUnit].getY() - tileMap.getScreenY());
            }
            break;
        }

        tileMap.drawPassMap(graphics);

        for (int idx = 0; idx < enemyUnits.length; idx++) {
            if (!enemyUnits[idx].enemyDead) {
                graphics.setColor(0);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                // Health bar: an 18x4 black box with a red fill of 14000 / max * current / 1000 +
                // 2 pixels; 100 of 100 gives 14 + 2 = 16, and 50 gives 7 + 2 = 9, with truncation
                // at each division.
                graphics.fillRect(enemyUnits[idx].getX() - tileMap.getScreenX() + 1, enemyUnits[idx].getY() - tileMap.getScreenY() - 5, 18, 4);
                graphics.setColor(255, 0, 0);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                graphics.fillRect(enemyUnits[idx].getX() - tileMap.getScreenX() + 2, enemyUnits[idx].getY() - tileMap.getScreenY() - 4,
                        14000 / enemyStats[1] * enemyStats[0] / 1000 + 2, 2);
            }
        }
        switch (overlayMode) {
        case 9:
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                if (enemyUnits[idx].wasHit) {
                    // Damage number floats upward by hitTicks pixels; a 5-pixel-wide cell from
                    // the digit sheet is drawn before the digits, then the value itself.
                    graphics.setClip(enemyUnits[idx].getX() - tileMap.getScreenX(), enemyUnits[idx].getY() - tileMap.getScreenY() - 3 - enemyUnits[idx].hitTicks, 5, 7);
                    // The 50-pixel shift puts cell 10 of the 5-pixel digit sheet inside the clip.
                    graphics.drawImage(sprites[1], enemyUnits[idx].getX() - tileMap.getScreenX() - 50, enemyUnits[idx].getY() - tileMap.getScreenY() - 3 - enemyUnits[idx].hitTicks, 0);
                    GameUtils.drawDigitSprites(graphics, sprites[1], enemyUnits[idx].getX() - tileMap.getScreenX() + 5, enemyUnits[idx].getY() - tileMap.getScreenY() - 3 - enemyUnits[idx].hitTicks, 5, 7, GameUtils.digitCount(enemyUnits[idx].damageShown), enemyUnits[idx].damageShown);
                }
            }
            break;

        case 12:
            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (playerUnits[idx].wasHit) {
                    graphics.setClip(playerUnits[idx].getX() - tileMap.getScreenX(), playerUnits[idx].getY() - tileMap.getScreenY() - 3 - playerUnits[idx].hitTicks, 5, 7);
                    graphics.drawImage(sprites[1], playerUnits[idx].getX() - tileMap.getScreenX() - 50, playerUnits[idx].getY() - tileMap.getScreenY() - 3 - playerUnits[idx].hitTicks, 0);
                    GameUtils.drawDigitSprites(graphics, sprites[1], playerUnits[idx].getX() - tileMap.getScreenX() + 5, playerUnits[idx].getY() - tileMap.getScreenY() - 3 - playerUnits[idx].hitTicks, 5, 7, GameUtils.digitCount(playerUnits[idx].damageShown), playerUnits[idx].damageShown);
                }
            }
            break;
        }
        // Drawn before the translation is undone, so the menu moves with the map offset.
        paintCommandMenu(graphics);
        graphics.setFont(GameData.smallFont);
        graphics.setColor(255, 255, 255);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.translate(-mapOffsetX, -mapOffsetY);
        if (inTextMode) {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(837120);
            // Text box: a 96-pixel band starting 115 pixels above the bottom, with two 1-pixel
            // borders around a filled interior.
            graphics.fillRect(0, GameData.screenHeight - 115 + 0, GameData.screenWidth, 96);
            graphics.setColor(16776960);
            graphics.fillRect(0, GameData.screenHeight - 115 + 1, GameData.screenWidth, 94);
            graphics.setColor(6684672);
            graphics.fillRect(0, GameData.screenHeight - 115 + 2, GameData.screenWidth, 92);
            // Shows at most 76 / fontHeight lines from textScroll, the first 10 pixels into the
            // box.
            for (int idx = textScroll; idx < textLines.size() && idx < textScroll + 76 / GameUtils.fontHeight; idx++) {
                GameUtils.drawOutlinedText(graphics, (String) textLines.elementAt(idx), 0, -1, GameData.smallFont, 8, GameData.screenHeight - 115 + 10 + (idx - textScroll) * GameUtils.fontHeight, 20);
            }

            // A blinking marker appears only while this page has more lines, moving 2 pixels on
            // even ticks.
            if (textScroll + 76 / GameUtils.fontHeight < textLines.size()) {
                graphics.setClip(GameData.halfScreenWidth - 8, GameData.screenHeight - 33 + (tickCounter % 2 == 0 ? 2 : 0), 16, 8);
                graphics.drawImage(sprites[5], GameData.halfScreenWidth - 8, GameData.screenHeight - 33 + (tickCounter % 2 == 0 ? 2 : 0) - 8, 0);
                return;
            }
        } else {
            paintHud(graphics);
        }
    }

    /**
     * Draws the three-entry command frame only for overlayMode 0; the pointer sits 18 pixels lower
     * per entry and bobs 2 pixels on alternate ticks.
     */
    private void paintCommandMenu(Graphics graphics) {
        switch (overlayMode) {
        case 0:
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.setColor(15503468);
            graphics.fillRect(70 + menuOffsetX, 57 + menuOffsetY, 40, 2);
            graphics.setColor(0);
            graphics.fillRect(70 + menuOffsetX, 59 + menuOffsetY, 40, 1);
            graphics.setColor(6062249);
            graphics.fillRect(70 + menuOffsetX, 60 + menuOffsetY, 40, 29);
            graphics.fillRect(70 + menuOffsetX, 89 + menuOffsetY, 40, 25);
            graphics.setColor(0);
            graphics.fillRect(70 + menuOffsetX, 114 + menuOffsetY, 40, 1);
            graphics.setColor(15503468);
            graphics.fillRect(70 + menuOffsetX, 115 + menuOffsetY, 40, 2);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.drawImage(sprites[7], 75 + menuOffsetX, 62 + menuOffsetY, 0);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.drawImage(sprites[6], 56 + (tickCounter % 2 > 0 ? 0 : 2) + menuOffsetX, 65 + playerUnits[activeUnit].menuCursor * 18 + menuOffsetY, 0);
            break;
        }
    }

    /**
     * Draws the status bar 160 + hudY pixels down: a row of background tiles, the plate, up to
     * eight animated icons, the unit's portrait and two labels, and its numbers from
     * Hero.baseStats and Hero.maxStats.
     */
    private void paintHud(Graphics graphics) {
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

        for (int idx = 0; idx < GameData.screenWidth / 16; idx++) {
            graphics.drawImage(sprites[2], idx * 16, 160 + hudY, 0);
        }

        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        graphics.drawImage(sprites[9], GameData.screenWidth - 37, 155 + hudY, 0);

        // Icon count comes from baseStats[..][1], capped at 8 both here and in defendUnit to match
        // the eight hudPositions pairs; frame tickCounter % 4 animates them.
        for (int idx = 0; idx < Hero.baseStats[unitClassIds[activeUnit]][1] && idx < 8; idx++) {
            FrameRenderer.drawFrame(graphics, sprites[5], tickCounter % 4, 5, 7,
                    hudPositions[idx * 2] + (GameData.screenWidth - 176), hudPositions[idx * 2 + 1] + hudY);
        }

        graphics.setClip(29 + hudShift, 165 + hudY, 25, 16);
        // The portrait row is unitClassIds * 16 pixels down the sheet; the two labels use fixed
        // rows at 64 and 80 pixels.
        graphics.drawImage(sprites[4], 29 + hudShift, 165 + hudY - unitClassIds[activeUnit] * 16, 0);
        graphics.setClip(GameData.halfScreenWidth - 35 + 31 + hudShift, 164 + hudY, 13, 16);
        graphics.drawImage(sprites[4], GameData.halfScreenWidth - 35 + 31 + hudShift, 164 + hudY - 64, 0);
        graphics.setClip(GameData.halfScreenWidth - 35 + 31 + hudShift, 178 + hudY, 13, 16);
        graphics.drawImage(sprites[4], GameData.halfScreenWidth - 35 + 31 + hudShift, 178 + hudY - 80, 0);
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Numbers: baseStats[..][2] and [3] beside the labels, then [0] and maxStats[..][0] with
        // sheet cell 11 (offset 55) drawn between them.
        GameUtils.drawDigitSprites(graphics, sprites[1], GameData.halfScreenWidth - 35 + 48 + hudShift, 170 + hudY, 5, 7, GameUtils.digitCount(Hero.baseStats[unitClassIds[activeUnit]][2]), Hero.baseStats[unitClassIds[activeUnit]][2]);
        GameUtils.drawDigitSprites(graphics, sprites[1], GameData.halfScreenWidth - 35 + 48 + hudShift, 183 + hudY, 5, 7, GameUtils.digitCount(Hero.baseStats[unitClassIds[activeUnit]][3]), Hero.baseStats[unitClassIds[activeUnit]][3]);
        GameUtils.drawDigitSprites(graphics, sprites[1], 28 + hudShift, 183 + hudY, 5, 7, GameUtils.digitCount(Hero.baseStats[unitClassIds[activeUnit]][0]), Hero.baseStats[unitClassIds[activeUnit]][0]);
        GameUtils.drawDigitSprites(graphics, sprites[1], 48 + hudShift, 183 + hudY, 5, 7, GameUtils.digitCount(Hero.maxStats[unitClassIds[activeUnit]][0]), Hero.maxStats[unitClassIds[activeUnit]][0]);
        graphics.setClip(43 + hudShift, 183 + hudY, 5, 7);
        graphics.drawImage(sprites[1], 43 + hudShift - 55, 183 + hudY, 0);
    }

    /**
     * One tick of battle logic. Most steps set the next nextState themselves, so the battle
     * advances without input until a step sets -1 and waits for keys.
     */
    public final void updateState() {
        if (++tickCounter > 100000) {
            tickCounter = 0;
        }

        switch (nextState) {
        // After ten ticks the host game switches screen; the count keeps rising after that.
        case 20:
            timer++;
            if (timer > 10) {
                sceneHost.game.showScreen(3);
            }
            break;

        case 4:
            // Moves the camera one step toward focusUnit per tick and does nothing else until both
            // axes match exactly.
            scrollToward(focusUnit);
            if (scrollX != focusUnit.scrollTargetX || scrollY != focusUnit.scrollTargetY) {
                break;
            }

            switch (nextAction) {
            case 4:
                return;

            case 3:
                overlayMode = 10;
                nextState = 11;
                return;

            case 2:
                overlayMode = 8;
                nextState = 7;
                return;

            // Breaks out to resetUnitsForPlayer below, which opens the command menu.
            case 0:
                break;

            case 1:
                planEnemyMoves();
                return;

            case 5:
                // Round reset: pages 5 and 7 return here, per-round enemy and player fields are
                // cleared, living units' cells are re-marked, and the menu then reopens.
                if (textPage == 5 || textPage == 7) {
                    inTextMode = true;
                }
                for (int idx = 0; idx < enemyUnits.length; idx++) {
                    enemyUnits[idx].looping = false;
                    enemyUnits[idx].enemyPath = null;
                    enemyUnits[idx].detourCells = null;
                    if (!enemyUnits[idx].enemyDead) {
                        mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                    }
                }
                for (int idx = 0; idx < playerUnits.length; idx++) {
                    playerUnits[idx].finished = false;
                    playerUnits[idx].looping = false;
                    playerUnits[idx].menuCursor = 0;
                    playerUnits[idx].path = null;
                    if (!playerUnits[idx].allyDead) {
                        mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                    }
                }
                enemyPhaseDone = false;
                System.gc();
                break;

            default:
                return;
            }
            resetUnitsForPlayer();
            break;

        case 5:
            moveUnits();
            return;

        case 6:
            finishMoveRound();
            return;

        case 7:
            // Player sweep: slideOffset climbs 16 per tick and the sweep ends once it passes 96,
            // after 7 ticks, then state 8 resolves hits.
            playerUnits[activeUnit].sweepShown = true;
            slideOffset += 16;
            if (slideOffset > 96) {
                slideOffset = -16;
                playerUnits[activeUnit].sweepShown = false;
                overlayMode = -1;
                nextState = 8;
                slideOffset = 0;
                animFrame = 0;
                System.gc();
            }
            break;

        case 8:
            // Units with finished set, which defendUnit sets, skip the hit check, so a defending
            // unit never attacks.
            if (!playerUnits[activeUnit].finished) {
                if (!playerUnits[activeUnit].looping) {
                    for (int idx = 0; idx < enemyUnits.length; idx++) {
                        if (isInAttackRange(playerUnits[activeUnit],
                                (enemyUnits[idx].getX() + enemyOffsetX) / 16, (enemyUnits[idx].getY() + 16) / 16,
                                (playerUnits[activeUnit].getX() + playerOffsetX) / 16, (playerUnits[activeUnit].getY() + playerOffsetY) / 16,
                                unitRanges[activeUnit] * 2 + 2)) {
                            // Damage is baseStats[..][2] plus a roll from randomInt(0, that / 10),
                            // minus enemyStats[3], floored at 0; with 20 and 10 it is 10 plus the
                            // roll. enemyStats[0] is a single value, not one per enemy.
                            randomRoll = GameUtils.randomInt(1, 100);
                            if (randomRoll > 0) {
                                randomRoll = GameUtils.randomInt(0, Hero.baseStats[unitClassIds[activeUnit]][2] / 10);
                                enemyStats[0] -= clampedDiff(
                                        Hero.baseStats[unitClassIds[activeUnit]][2] + randomRoll, enemyStats[3]);
                                enemyUnits[idx].damageShown = clampedDiff(Hero.baseStats[unitClassIds[activeUnit]][2] + randomRoll, enemyStats[3]);
                                enemyUnits[idx].wasHit = true;
                            } else {
                                enemyUnits[idx].wasHit = true;
                                enemyUnits[idx].damageShown = 0;
                            }
                        }
                    }
                }
            }

            // Any hit switches to the damage display; with no hit the turn passes on at once.
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                if (enemyUnits[idx].wasHit) {
                    overlayMode = 9;
                    nextState = 9;
                    return;
                }
            }

            nextPlayerAction();
            break;

        case 9:
            // Each hit enemy's number rises one pixel per tick; after five ticks the death check
            // runs and the display fields clear.
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                if (enemyUnits[idx].wasHit) {
                    enemyUnits[idx].hitTicks++;
                }
                if (enemyUnits[idx].hitTicks >= 5) {
                    phaseAdvance = true;
                    // A win parks the scene in nextState 17, which has no step in this switch, so
                    // only the final text runs and its last page ends the battle in handleKey.
                    if (checkBattleEnd(idx)) {
                        nextState = 17;
                        return;
                    }

                    enemyUnits[idx].hitTicks = 0;
                    enemyUnits[idx].wasHit = false;
                    enemyUnits[idx].damageShown = 0;
                }
            }

            // phaseAdvance lets the display finish before the next attacker is chosen.
            if (phaseAdvance) {
                nextPlayerAction();
                break;
            }
            break;

        case 11:
            // Enemy sweep: ends once slideOffset passes 112, after 8 ticks, then state 10 resolves
            // hits.
            slideOffset += 16;
            if (slideOffset > 112) {
                slideOffset = 0;
                nextState = 10;
                overlayMode = -1;
                return;
            }
            break;

        case 10:
            for (int idx = 0; idx < playerUnits.length; idx++) {
                // Tests each player unit against a line of enemyStats[6] cells in the active
                // enemy's facing; a dead enemy never hits.
                if (isInAttackRange(enemyUnits[activeEnemy],
                        (playerUnits[idx].getX() + playerOffsetX) / 16, (playerUnits[idx].getY() + playerOffsetY) / 16,
                        (enemyUnits[activeEnemy].getX() + enemyOffsetX) / 16, (enemyUnits[activeEnemy].getY() + enemyOffsetY) / 16, enemyStats[6])
                        && !enemyUnits[activeEnemy].enemyDead) {
                    randomRoll = GameUtils.randomInt(1, 100);
                    int damage;

                    // The hit lands only when the roll beats baseStats[..][4] of the active unit,
                    // so a higher value there means more misses. A unit with finished set, which
                    // defendUnit sets, takes half damage (integer division).
                    if (randomRoll > Hero.baseStats[unitClassIds[activeUnit]][4]) {
                        // With enemyStats[2] at 0 the roll is randomInt(0, 0) and damage is
                        // clampedDiff(roll, baseStats[..][3]), which is 0 whenever the roll does
                        // not exceed that value. Halving truncates: 9 becomes 4.
                        randomRoll = GameUtils.randomInt(0, enemyStats[2] / 10);

                        if (!playerUnits[idx].finished) {
                            Hero.baseStats[unitClassIds[idx]][0] -= clampedDiff(
                                    enemyStats[2] + randomRoll, Hero.baseStats[unitClassIds[idx]][3]);
                            damage = clampedDiff(enemyStats[2] + randomRoll, Hero.baseStats[unitClassIds[idx]][3]);
                        } else {
                            Hero.baseStats[unitClassIds[idx]][0] -= clampedDiff(
                                    enemyStats[2] + randomRoll, Hero.baseStats[unitClassIds[idx]][3]) / 2;
                            damage = clampedDiff(enemyStats[2] + randomRoll, Hero.baseStats[unitClassIds[idx]][3]) / 2;
                        }
                    } else {
                        damage = 0;
                    }

                    playerUnits[idx].damageShown = damage;
                    playerUnits[idx].wasHit = true;
                }
            }

            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (playerUnits[idx].wasHit) {
                    nextState = 12;
                    overlayMode = 12;
                    return;
                }
            }

            nextEnemyAction();
            break;

        case 13:
            // Shield frames 0 to 4 play and then the turn passes; without defendActive it passes
            // at once. shieldImage is dropped, so the next defend reloads it.
            if (animFrame < 4 && defendActive) {
                animFrame++;
            } else {
                activeUnit++;
                advanceUnit();
                defendActive = false;
                animFrame = 0;
                shieldImage = null;
                System.gc();
            }
            break;

        case 12:
            // Same float-and-clear as state 9 for player damage numbers, with no death check for
            // player units.
            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (playerUnits[idx].wasHit) {
                    playerUnits[idx].hitTicks++;
                }
                if (playerUnits[idx].hitTicks >= 5) {
                    playerUnits[idx].hitTicks = 0;
                    playerUnits[idx].wasHit = false;
                    playerUnits[idx].damageShown = 0;
                    phaseAdvance = true;
                }
            }

            if (phaseAdvance) {
                nextEnemyAction();
                break;
            }
            break;

        case 1:
            // Flood fill of the reachable cells, up to four steps from the unit.
            while (currentNode != null && currentNode.depth != 4) {
                // Breadth-first: nodes join at the tail and currentNode walks forward, so once it
                // meets a depth-4 node every later node is depth 4 and the fill stops. Only cells
                // marked 0 are added, so blocked cells and both sides' units stop it, and the
                // bounds keep it off the outer row and column. An open area yields 41 nodes
                // including the start.
                if (currentNode.col + 1 < mapGrid[0].length - 1 && mapGrid[currentNode.row][currentNode.col + 1] == 0
                        && isUnvisited(currentNode.col + 1, currentNode.row)) {
                    openList.append(new IntNode(currentNode.col + 1, currentNode.row, currentNode.depth + 1));
                    tmpNode = (IntNode) openList.tail;
                    tmpNode.parent = currentNode;
                }

                if (currentNode.col - 1 > 0 && mapGrid[currentNode.row][currentNode.col - 1] == 0
                        && isUnvisited(currentNode.col - 1, currentNode.row)) {
                    openList.append(new IntNode(currentNode.col - 1, currentNode.row, currentNode.depth + 1));
                    tmpNode = (IntNode) openList.tail;
                    tmpNode.parent = currentNode;
                }

                if (currentNode.row + 1 < mapGrid.length - 1 && mapGrid[currentNode.row + 1][currentNode.col] == 0
                        && isUnvisited(currentNode.col, currentNode.row + 1)) {
                    openList.append(new IntNode(currentNode.col, currentNode.row + 1, currentNode.depth + 1));
                    tmpNode = (IntNode) openList.tail;
                    tmpNode.parent = currentNode;
                }

                if (currentNode.row - 1 > 0 && mapGrid[currentNode.row - 1][currentNode.col] == 0
                        && isUnvisited(currentNode.col, currentNode.row - 1)) {
                    openList.append(new IntNode(currentNode.col, currentNode.row - 1, currentNode.depth + 1));
                    tmpNode = (IntNode) openList.tail;
                    tmpNode.parent = currentNode;
                }

                currentNode = (IntNode) currentNode.next;
            }

            // Hands control to the destination picker with the reachable cells shown.
            subState = 2;
            overlayMode = 2;
            nextState = -1;
            break;
        }
    }

    /**
     * Loads the ten images by fixed index; paint and the HUD address them by these indices, so the
     * order must stay.
     */
    private void loadImages() {
        sprites = new Image[10];
        sprites[0] = GameUtils.loadImage("/aa/a3.png");
        sprites[1] = GameUtils.loadImage("/zhandou1/shuzi.png");
        sprites[2] = GameUtils.loadImage("/u/21.png");
        sprites[3] = GameUtils.loadImage("/game/moxie.png");
        sprites[4] = GameUtils.loadImage("/zhandou1/zi.png");
        sprites[5] = GameUtils.loadImage("/shangdian1/huo.png");
        sprites[6] = GameUtils.loadImage("/zhandou1/zhizhen.png");
        sprites[7] = GameUtils.loadImage("/u/6.png");
        sprites[8] = GameUtils.loadImage("/aa/hong.png");
        sprites[9] = GameUtils.loadImage("/shangdian1/yuanpan.png");
    }

    /**
     * Called from the menu's defend entry and always returns true. The unit stays on its cell,
     * gains 2 on baseStats[..][1] capped at 8 (7 becomes 8), and is marked finished so it neither
     * walks nor attacks this round and takes half damage; state 13 then plays the shield.
     */
    private boolean defendUnit() {
        System.gc();
        if (shieldImage == null) {
            shieldImage = GameUtils.loadImage("/zhandou1/fangyu.png");
        }
        // Target is the unit's own cell, so it stays put during the walk.
        playerUnits[activeUnit].targetCol = (playerUnits[activeUnit].getX() + playerOffsetX) / 16;
        playerUnits[activeUnit].targetRow = (playerUnits[activeUnit].getY() + playerOffsetY) / 16;
        Hero.baseStats[unitClassIds[activeUnit]][1] += 2;
        if (Hero.baseStats[unitClassIds[activeUnit]][1] >= 8) {
            Hero.baseStats[unitClassIds[activeUnit]][1] = 8;
        }

        mapGrid[(playerUnits[activeUnit].getY() + playerOffsetY) / 16][(playerUnits[activeUnit].getX() + playerOffsetX) / 16] = 3;
        playerUnits[activeUnit].finished = true;
        nextState = 13;
        overlayMode = 13;
        subState = -1;
        return true;
    }

    /**
     * Moves activeUnit to the first unit not set allyDead, starting at its current value. If every
     * player unit has acted, the enemy side moves (nextAction 1) unless some enemy is still marked
     * looping.
     */
    private void advanceUnit() {
        // Finds the next living unit from activeUnit; if none remains, activeUnit runs past the
        // end and the enemy side is considered.
        for (int idx = activeUnit; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].allyDead) {
                activeUnit = idx;
                break;
            }

            activeUnit++;
        }

        if (activeUnit >= playerUnits.length) {
            activeUnit = 0;
            for (int idx = activeUnit; idx < playerUnits.length; idx++) {
                if (!playerUnits[idx].allyDead) {
                    activeUnit = idx;
                    break;
                }

                activeUnit++;
            }

            // A living enemy marked looping gets nextAction 4, which leaves state 4 waiting.
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                if (enemyUnits[idx].looping && !enemyUnits[idx].enemyDead) {
                    subState = -1;
                    overlayMode = -1;
                    nextState = 4;
                    activeEnemy = idx;
                    focusUnit = enemyUnits[activeEnemy];
                    nextAction = 4;
                    return;
                }
            }

            // Every unit has chosen: the camera returns to the active unit, and nextAction 1 plans
            // enemy moves once it settles.
            subState = -1;
            overlayMode = -1;
            nextState = 4;
            focusUnit = playerUnits[activeUnit];
            nextAction = 1;
        } else {
            nextState = 4;
            focusUnit = playerUnits[activeUnit];
            nextAction = 0;

            // Reached after the enemy attacks, when nextEnemyAction calls in with activeUnit 0:
            // both sides have acted, so the round resets instead of reopening the menu.
            if (enemyPhaseDone) {
                nextAction = 5;
                clearMoveFlags();
            }
        }

        // Both branches leave overlay and key mode off; state 4 sets them when the camera arrives.
        overlayMode = -1;
        subState = -1;
    }

    /**
     * Picks the next player unit to attack, skipping dead, finished and looping ones. When none
     * remain the enemy attack phase starts with the first living, non-looping enemy; if there is
     * none, the round resets through nextAction 5.
     */
    private void nextPlayerAction() {
        phaseAdvance = false;
        activeUnit++;

        for (int idx = activeUnit; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].allyDead && !playerUnits[idx].finished && !playerUnits[idx].looping) {
                activeUnit = idx;
                break;
            }

            activeUnit++;
        }

        if (activeUnit < playerUnits.length) {
            overlayMode = -1;
            nextState = 4;
            focusUnit = playerUnits[activeUnit];
            nextAction = 2;
        } else {
            activeUnit = 0;
            activeEnemy = 0;
            enemyPhaseDone = true;

            for (int idx = 0; idx < enemyUnits.length; idx++) {
                if (!enemyUnits[idx].enemyDead && !enemyUnits[idx].looping) {
                    activeEnemy = idx;
                    break;
                }

                activeEnemy++;
            }

            // No enemy can attack, so the round resets on the first living unit.
            if (activeEnemy == enemyUnits.length) {
                for (int idx = 0; idx < playerUnits.length; idx++) {
                    if (!playerUnits[idx].allyDead) {
                        activeUnit = idx;
                        break;
                    }
                }

                nextAction = 5;
                nextState = 4;
                focusUnit = playerUnits[activeUnit];
                overlayMode = -1;
            } else {
                nextState = 4;
                focusUnit = enemyUnits[activeEnemy];
                nextAction = 3;
                subState = -1;
                overlayMode = -1;
            }
        }
    }

    /**
     * Picks the next enemy to attack; after the last one activeEnemy returns to 0 and advanceUnit,
     * with enemyPhaseDone set, resets the round.
     */
    private void nextEnemyAction() {
        phaseAdvance = false;
        activeEnemy++;

        for (int idx = activeEnemy; idx < enemyUnits.length; idx++) {
            if (!enemyUnits[idx].enemyDead && !enemyUnits[idx].looping) {
                activeEnemy = idx;
                break;
            }

            activeEnemy++;
        }

        if (activeEnemy < enemyUnits.length) {
            overlayMode = -1;
            nextState = 4;
            focusUnit = enemyUnits[activeEnemy];
            nextAction = 3;
        } else {
            activeEnemy = 0;
            advanceUnit();
        }
    }

    /**
     * Marks enemy idx dead once the shared enemyStats[0] is below zero, frees its cell and parks
     * it at (-100, -100); a value of exactly 0 still counts as alive. Returns true and starts the
     * victory text when every enemy is dead.
     */
    private boolean checkBattleEnd(int idx) {
        if (enemyStats[0] < 0 && !enemyUnits[idx].enemyDead) {
            enemyUnits[idx].enemyDead = true;
            enemyUnits[idx].setVisible(false);
            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 0;
            enemyUnits[idx].setPosition(-100, -100);
            killedCount++;
        }

        if (killedCount == enemyUnits.length) {
            for (int idx2 = 0; idx2 < playerUnits.length; idx2++) {
                if (!playerUnits[idx2].allyDead) {
                    // Counts the living units at the moment of victory.
                    survivorCount++;
                }
            }

            for (int idx2 = 0; idx2 < playerUnits.length; idx2++) {
                if (!playerUnits[idx2].allyDead) {
                    activeUnit = idx2;
                    break;
                }
            }

            nextState = 17;
            overlayMode = 17;
            inTextMode = true;
            subState = -1;
            return true;
        }

        return false;
    }

    /**
     * Plans the simultaneous movement: each living enemy gets a path toward player unit 0, and
     * playerPathDecides records whether the player's path is at least as long as the longest
     * enemy path, which decides whose arrival ends the movement phase in moveUnits.
     */
    private void planEnemyMoves() {
        overlayMode = -1;
        // Counted afresh each plan; findEnemyPath adds unreachable enemies and the loop further
        // down adds dead and looping ones.
        immobileEnemyCount = 0;

        for (int idx = 0; idx < playerUnits.length; idx++) {
            playerUnits[idx].solid = false;
            playerUnits[idx].moveTicks = 0;
            playerUnits[idx].moveDir = 0;
        }

        for (int idx = 0; idx < enemyUnits.length; idx++) {
            enemyUnits[idx].stepTicks = 0;
            enemyUnits[idx].pathIndex = 0;
            enemyUnits[idx].moveTicks = 0;
            // Path finder counters are reset before each search so one enemy's result does not
            // carry into the next.
            pathFinder.xyLength = 0;
            pathFinder.moveStep = 0;
            pathFinder.stepLength = 0;
            enemyUnits[idx].detourCount = 0;

            if (!enemyUnits[idx].enemyDead && !enemyUnits[idx].looping) {
                findEnemyPath(idx, enemyStats[5],
                        (enemyUnits[idx].getX() + enemyOffsetX) / 16, (enemyUnits[idx].getY() + enemyOffsetY) / 16,
                        (playerUnits[0].getX() + playerOffsetX) / 16, (playerUnits[0].getY() + playerOffsetY) / 16, false);
                // The array allocated here is replaced at once by the path finder's result, so
                // enemyPath refers to that result.
                enemyUnits[idx].enemyPath = null;
                enemyUnits[idx].enemyPath = new int[pathFinder.pathArray.length][2];
                // Enemy path entries are (row, col), the reverse of player paths, and are walked
                // from index 0 upward.
                enemyUnits[idx].enemyPath = pathFinder.pathArray;
                enemyUnits[idx].pathIndex = 0;
                enemyUnits[idx].stepTicks = 0;
                enemyUnits[idx].moveTicks = 0;
                enemyUnits[idx].solid = false;
                enemyUnits[idx].detourCount = 0;
                enemyUnits[idx].detourCells = null;
            }
        }

        enemyPathLength = null;
        enemyPathLength = new int[enemyUnits.length];
        maxEnemyPath = 0;
        maxEnemyIndex = 0;

        for (int idx = 0; idx < enemyUnits.length; idx++) {
            // Enemies that found no path are flagged noRoute and are left out of the
            // longest-path search.
            if (!enemyUnits[idx].enemyDead && !enemyUnits[idx].noRoute && !enemyUnits[idx].looping) {
                enemyPathLength[idx] = enemyUnits[idx].enemyPath.length;
                // "<=" lets a later enemy with an equal length take maxEnemyIndex.
                if (maxEnemyPath <= enemyPathLength[idx]) {
                    maxEnemyPath = enemyPathLength[idx];
                    maxEnemyIndex = idx;
                }
            }
        }

        playerPathLength = null;
        playerPathLength = new int[playerUnits.length];
        maxPlayerPath = 0;
        maxPlayerIndex = 0;

        for (int idx = 0; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].allyDead && !playerUnits[idx].finished && !playerUnits[idx].looping) {
                // Every eligible unit must hold a path here; a defending unit is skipped because
                // finished is set.
                playerPathLength[idx] = playerUnits[idx].path.length;
                if (maxPlayerPath <= playerPathLength[idx]) {
                    maxPlayerPath = playerPathLength[idx];
                    maxPlayerIndex = idx;
                }
            }
        }

        // Ties go to the player side: player 3 against enemy 3 gives true. With no eligible player
        // unit it ends false, so the enemy path decides.
        for (int idx = 0; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].allyDead && !playerUnits[idx].finished && !playerUnits[idx].looping
                    && maxPlayerPath >= maxEnemyPath) {
                playerPathDecides = true;
                break;
            }
            playerPathDecides = false;
        }

        for (int idx = 0; idx < enemyUnits.length; idx++) {
            if (enemyUnits[idx].enemyDead || enemyUnits[idx].looping) {
                immobileEnemyCount++;
            }
        }

        // State 5 walks all units together from the next tick.
        nextState = 5;
        subState = -1;
    }

    /**
     * Turns the enemy to face the given tile when it is in the same row or column; otherwise the
     * facing is left as it was. Nothing changes while verifyChecksumA() is true.
     */
    private void redirectEnemy(int idx, int tileX, int tileY) {
        Object placeholder = null;
        if (ResourceLoader.verifyChecksumA()) {
            return;
        }
        TiledSprite sprite;
        int[][] facings;
        int facing;

        if (tileX == (enemyUnits[idx].getX() + enemyOffsetX) / 16 && tileY > (enemyUnits[idx].getY() + enemyOffsetY) / 16) {
            enemyUnits[idx].facing = 2;
            sprite = enemyUnits[idx];
            facings = facingFrames;
            facing = 1;
        } else if (tileX == (enemyUnits[idx].getX() + enemyOffsetX) / 16 && tileY < (enemyUnits[idx].getY() + enemyOffsetY) / 16) {
            enemyUnits[idx].facing = 3;
            sprite = enemyUnits[idx];
            facings = facingFrames;
            facing = 0;
        } else if (tileX > (enemyUnits[idx].getX() + enemyOffsetX) / 16 && tileY == (enemyUnits[idx].getY() + enemyOffsetY) / 16) {
            enemyUnits[idx].facing = 0;
            sprite = enemyUnits[idx];
            facings = facingFrames;
            facing = 3;
        } else {
            if (tileX >= (enemyUnits[idx].getX() + enemyOffsetX) / 16 || tileY != (enemyUnits[idx].getY() + enemyOffsetY) / 16) {
                return;
            }

            enemyUnits[idx].facing = 1;
            sprite = enemyUnits[idx];
            facings = facingFrames;
            facing = 2;
        }

        sprite.setSequence(facings[facing]);
        enemyUnits[idx].setSequenceIndex(2);
    }

    /**
     * Searches the enemy's path to the target tile. When no path is found the enemy stays put:
     * its cell is re-marked 2 and it counts toward immobileEnemyCount so the movement phase can
     * still finish.
     */
    private void findEnemyPath(int idx, int moveRange, int startX, int startY, int targetX,
            int targetY, boolean jump) {
        if (!pathFinder.findPath(moveRange, startX, startY, targetX, targetY, jump, mapGrid)) {
            enemyUnits[idx].noRoute = true;
            enemyUnits[idx].moveDir = 0;
            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
            immobileEnemyCount++;
        }
    }

    /**
     * Clears per-round flags on every unit before the round reset.
     */
    private void clearMoveFlags() {
        for (int idx = 0; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].allyDead) {
                playerUnits[idx].menuCursor = 0;
                playerUnits[idx].looping = false;
            }
        }

        for (int idx = 0; idx < enemyUnits.length; idx++) {
            enemyUnits[idx].looping = false;
        }

        phaseAdvance = false;
        enemyPhaseDone = false;
    }

    /**
     * Opens the command menu for the active unit and restores each player unit's standing pose
     * from its facing with the same mapping as facingFrames: facing 0 uses row 3 and sheet offset
     * 96, facing 3 uses row 0 and offset 0.
     */
    private void resetUnitsForPlayer() {
        nextState = -1;
        shieldImage = null;
        System.gc();
        subState = 0;
        overlayMode = 0;
        playerUnits[activeUnit].looping = false;
        defendActive = false;
        playerUnits[activeUnit].menuCursor = 0;
        playerUnits[activeUnit].chosenSkill = 0;

        for (int idx = 0; idx < playerUnits.length; idx++) {
            switch (playerUnits[idx].facing) {
            case 0:
                playerUnits[idx].setSequence(facingFrames[3]);
                playerUnits[idx].setSequenceIndex(2);
                playerUnits[idx].sheetOffsetY = 96;
                playerUnits[idx].directionIndex = 3;
                break;

            case 1:
                playerUnits[idx].setSequence(facingFrames[2]);
                playerUnits[idx].setSequenceIndex(2);
                playerUnits[idx].sheetOffsetY = 64;
                playerUnits[idx].directionIndex = 2;
                break;

            case 2:
                playerUnits[idx].setSequence(facingFrames[1]);
                playerUnits[idx].setSequenceIndex(2);
                playerUnits[idx].sheetOffsetY = 32;
                playerUnits[idx].directionIndex = 1;
                break;

            case 3:
                playerUnits[idx].setSequence(facingFrames[0]);
                playerUnits[idx].setSequenceIndex(2);
                playerUnits[idx].sheetOffsetY = 0;
                playerUnits[idx].directionIndex = 0;
                break;
            }

            playerUnits[idx].endFrame = 0;
        }
    }

    /**
     * Moves the camera one scrollStep per tick, on both axes at once while both differ; from (16,
     * 16) to (32, 48) it passes (24, 24), (32, 32), (32, 40) and stops at (32, 48). Each step goes
     * through tileMap.move so the buffer matches scrollX and scrollY.
     */
    private void scrollToward(TiledSprite sprite) {
        if (scrollX == sprite.scrollTargetX && scrollY > sprite.scrollTargetY) {
            scrollY -= scrollStep;
            tileMap.move(0, -scrollStep, 0, bufferGraphics);
        } else if (scrollX == sprite.scrollTargetX && scrollY < sprite.scrollTargetY) {
            scrollY += scrollStep;
            tileMap.move(0, scrollStep, 0, bufferGraphics);
        } else if (scrollX > sprite.scrollTargetX && scrollY == sprite.scrollTargetY) {
            scrollX -= scrollStep;
            tileMap.move(-scrollStep, 0, 0, bufferGraphics);
        } else if (scrollX < sprite.scrollTargetX && scrollY == sprite.scrollTargetY) {
            scrollX += scrollStep;
            tileMap.move(scrollStep, 0, 0, bufferGraphics);
        } else if (scrollX < sprite.scrollTargetX && scrollY < sprite.scrollTargetY) {
            scrollX += scrollStep;
            scrollY += scrollStep;
            tileMap.move(scrollStep, scrollStep, 0, bufferGraphics);
        } else if (scrollX > sprite.scrollTargetX && scrollY > sprite.scrollTargetY) {
            scrollX -= scrollStep;
            scrollY -= scrollStep;
            tileMap.move(-scrollStep, -scrollStep, 0, bufferGraphics);
        } else if (scrollX > sprite.scrollTargetX && scrollY < sprite.scrollTargetY) {
            scrollX -= scrollStep;
            scrollY += scrollStep;
            tileMap.move(-scrollStep, scrollStep, 0, bufferGraphics);
        } else if (scrollX < sprite.scrollTargetX && scrollY > sprite.scrollTargetY) {
            scrollX += scrollStep;
            scrollY -= scrollStep;
            tileMap.move(scrollStep, -scrollStep, 0, bufferGraphics);
        }
    }

    /**
     * value - limit floored at 0; 25 and 10 give 15, 8 and 10 give 0.
     */
    private int clampedDiff(int value, int limit) {
        int diff = value - limit;
        return diff >= 0 ? diff : 0;
    }

    // True when the target tile lies in a straight line in front of the sprite, within range.
    private static boolean isInAttackRange(TiledSprite sprite, int tileX, int tileY, int unitX, int unitY,
            int range) {
        // Facing 0 is +x, 1 is -x, 2 is +y and 3 is -y; dist must be at least 1, so the unit's own
        // cell is never hit. With range 4 from (7, 6) facing 2, (7, 10) is hit and (7, 11) is not.
        int dist;

        if (sprite.facing == 2 && tileX == unitX) {
            dist = tileY - unitY;
            if (dist > 0 && dist <= range) {
                return true;
            }
        }
        if (sprite.facing == 3 && tileX == unitX) {
            dist = unitY - tileY;
            if (dist > 0 && dist <= range) {
                return true;
            }
        }
        if (sprite.facing == 1 && tileY == unitY) {
            dist = unitX - tileX;
            if (dist > 0 && dist <= range) {
                return true;
            }
        }
        if (sprite.facing == 0 && tileY == unitY) {
            dist = tileX - unitX;
            if (dist > 0 && dist <= range) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stores in sprite.scrollTargetY and sprite.scrollTargetX the scroll position that centres the sprite while
     * keeping the camera inside the map. A map smaller than the screen, or a sprite near the top
     * or left, uses margin; near the far edge the largest scroll is used.
     */
    private void updateCamera(TiledSprite sprite, int offX, int offY) {
        // For a 208-pixel screen (topTiles 6, margin 16) on a map at least 19 rows tall: a sprite
        // at y 80 with offset 16 gives 96 - 96 = 0, within margin, so the target is 16; at y 160
        // it gives 176 - 96 = 80.
        int scrollTargetY;
        if ((mapGrid.length - 2) * 16 <= GameData.screenHeight + GameData.screenHeight % 16) {
            scrollTargetY = margin;
        } else if (sprite.getY() + offY - topTiles * 16 <= margin) {
            scrollTargetY = margin;
        } else {
            if (sprite.getY() + offY - topTiles * 16 > margin
                    && sprite.getY() + offY <= mapGrid.length * 16 - bottomTiles * 16 - margin) {
                scrollTargetY = sprite.getY() + offY - topTiles * 16;
            } else {
                scrollTargetY = mapGrid.length * 16 - (GameData.screenHeight + GameData.screenHeight % 16) - margin;
            }
        }
        sprite.scrollTargetY = scrollTargetY;

        int scrollTargetX;
        if ((mapGrid[0].length - 2) * 16 <= GameData.screenWidth) {
            scrollTargetX = margin;
        } else if (sprite.getX() + offX - leftTiles * 16 <= margin) {
            scrollTargetX = margin;
        } else {
            if (sprite.getX() + offX - leftTiles * 16 > margin
                    && sprite.getX() + offX <= mapGrid[0].length * 16 - rightTiles * 16 - margin) {
                scrollTargetX = sprite.getX() + offX - leftTiles * 16;
            } else {
                scrollTargetX = mapGrid[0].length * 16 - GameData.screenWidth - margin;
            }
        }
        sprite.scrollTargetX = scrollTargetX;
    }

    /**
     * Moves the sprite up by speed pixels and, while it is inside the band where the camera
     * follows, shifts its camera target by the same amount. Only with moveCamera set does the map
     * itself scroll, so one unit drives the visible camera and the others only update their stored
     * target.
     */
    private void stepUp(TiledSprite sprite, boolean moveCamera, int offY, int speed) {
        sprite.move(0, -speed);
        if (sprite.getY() + offY >= topTiles * 16 + margin
                && sprite.getY() + offY < mapGrid.length * 16 - bottomTiles * 16 - margin) {
            if (moveCamera) {
                tileMap.move(0, -speed, 0, bufferGraphics);
            }
            sprite.scrollTargetY -= speed;
        }
    }

    /**
     * Downward counterpart of stepUp; its band test uses > and <= where stepUp uses >= and <, so a
     * step down and a step back up scroll the same amount.
     */
    private void stepDown(TiledSprite sprite, boolean moveCamera, int offY, int speed) {
        sprite.move(0, speed);
        if (sprite.getY() + offY > topTiles * 16 + margin
                && sprite.getY() + offY <= mapGrid.length * 16 - bottomTiles * 16 - margin) {
            if (moveCamera) {
                tileMap.move(0, speed, 0, bufferGraphics);
            }
            sprite.scrollTargetY += speed;
        }
    }

    /**
     * Horizontal counterpart of stepUp, pairing with stepRight the way the vertical pair does.
     */
    private void stepLeft(TiledSprite sprite, boolean moveCamera, int offX, int speed) {
        sprite.move(-speed, 0);
        if (sprite.getX() + offX >= leftTiles * 16 + margin
                && sprite.getX() + offX < mapGrid[0].length * 16 - rightTiles * 16 - margin) {
            if (moveCamera) {
                tileMap.move(-speed, 0, 0, bufferGraphics);
            }
            sprite.scrollTargetX -= speed;
        }
    }

    private void stepRight(TiledSprite sprite, boolean moveCamera, int offX, int speed) {
        sprite.move(speed, 0);
        if (sprite.getX() + offX > leftTiles * 16 + margin
                && sprite.getX() + offX <= mapGrid[0].length * 16 - rightTiles * 16 - margin) {
            if (moveCamera) {
                tileMap.move(speed, 0, 0, bufferGraphics);
            }
            sprite.scrollTargetX += speed;
        }
    }

    /**
     * One tick of simultaneous walking: each moving unit picks a direction from its next path
     * cell, claims that cell in mapGrid when the step starts, and moves speed pixels per tick
     * until it sits exactly on it, then turns to the next entry. A unit whose next cell is taken
     * holds still and retries, while its moveTicks keeps counting, so the deciding side ends the
     * phase on a fixed tick count.
     */
    private void moveUnits() {
        for (int idx = 0; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].looping && !playerUnits[idx].finished && !playerUnits[idx].allyDead) {
                // Player moveDir: 1 down, 2 up, 3 right, 4 left, compared against (col, row)
                // entries; finishMoveRound reads it to complete a step cut short.
                if (playerUnits[idx].pathIndex >= 0
                        && playerUnits[idx].path[playerUnits[idx].pathIndex][1] > (playerUnits[idx].getY() + playerOffsetY) / 16
                        && playerUnits[idx].path[playerUnits[idx].pathIndex][0] == (playerUnits[idx].getX() + playerOffsetX) / 16) {
                    playerUnits[idx].moveDir = 1;
                } else if (playerUnits[idx].pathIndex >= 0
                        && playerUnits[idx].path[playerUnits[idx].pathIndex][1] < (playerUnits[idx].getY() + playerOffsetY) / 16
                        && playerUnits[idx].path[playerUnits[idx].pathIndex][0] == (playerUnits[idx].getX() + playerOffsetX) / 16) {
                    playerUnits[idx].moveDir = 2;
                } else if (playerUnits[idx].pathIndex >= 0
                        && playerUnits[idx].path[playerUnits[idx].pathIndex][1] == (playerUnits[idx].getY() + playerOffsetY) / 16
                        && playerUnits[idx].path[playerUnits[idx].pathIndex][0] > (playerUnits[idx].getX() + playerOffsetX) / 16) {
                    playerUnits[idx].moveDir = 3;
                } else if (playerUnits[idx].pathIndex >= 0
                        && playerUnits[idx].path[playerUnits[idx].pathIndex][1] == (playerUnits[idx].getY() + playerOffsetY) / 16
                        && playerUnits[idx].path[playerUnits[idx].pathIndex][0] < (playerUnits[idx].getX() + playerOffsetX) / 16) {
                    playerUnits[idx].moveDir = 4;
                }

                if (playerUnits[idx].moveDir == 1) {
                    // The walking sequence is set only on the first tick of each step.
                    if (playerUnits[idx].stepTicks == 0) {
                        playerUnits[idx].setSequence(facingFrames[1]);
                    }
                    playerUnits[idx].stepTicks++;
                    playerUnits[idx].nextFrame();
                    playerUnits[idx].moveTicks++;

                    // The claim happens once per step: a free next cell becomes 3, the old one 0,
                    // and solid lets the unit move; otherwise its own cell is re-marked 3 and it
                    // waits.
                    if (!playerUnits[idx].blocked) {
                        if (mapGrid[playerUnits[idx].path[playerUnits[idx].pathIndex][1]][playerUnits[idx].path[playerUnits[idx].pathIndex][0]] == 0) {
                            playerUnits[idx].blocked = true;
                            playerUnits[idx].solid = true;
                            mapGrid[playerUnits[idx].path[playerUnits[idx].pathIndex][1]][playerUnits[idx].path[playerUnits[idx].pathIndex][0]] = 3;
                            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 0;
                        } else {
                            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                        }
                    }

                    if (playerUnits[idx].solid) {
                        stepDown(playerUnits[idx], idx == activeUnit, playerOffsetY, playerMoveSpeed);

                        // The step is complete when the pixel position reaches the target tile
                        // exactly, which needs 16 to be a multiple of the speed. Then pathIndex
                        // moves to the next path entry toward index 0.
                        if (playerUnits[idx].path[playerUnits[idx].pathIndex][1] * 16 == playerUnits[idx].getY() + playerOffsetY) {
                            // Not the last entry: the claim flags clear and the unit aims at the
                            // next entry; at the last entry it stands with its cell marked 3.
                            if (playerUnits[idx].pathIndex - 1 >= 0) {
                                playerUnits[idx].blocked = false;
                                playerUnits[idx].solid = false;
                                playerUnits[idx].pathIndex--;
                                playerUnits[idx].stepTicks = 0;
                                playerUnits[idx].moveDir = 0;
                            } else {
                                playerUnits[idx].moveDir = 0;
                                playerUnits[idx].setSequenceIndex(2);
                                mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                            }
                        }
                    }
                }

                if (playerUnits[idx].moveDir == 2) {
                    if (playerUnits[idx].stepTicks == 0) {
                        playerUnits[idx].setSequence(facingFrames[0]);
                    }
                    playerUnits[idx].stepTicks++;
                    playerUnits[idx].nextFrame();
                    playerUnits[idx].moveTicks++;

                    if (!playerUnits[idx].blocked) {
                        if (mapGrid[playerUnits[idx].path[playerUnits[idx].pathIndex][1]][playerUnits[idx].path[playerUnits[idx].pathIndex][0]] == 0) {
                            playerUnits[idx].blocked = true;
                            playerUnits[idx].solid = true;
                            mapGrid[playerUnits[idx].path[playerUnits[idx].pathIndex][1]][playerUnits[idx].path[playerUnits[idx].pathIndex][0]] = 3;
                            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 0;
                        } else {
                            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                        }
                    }

                    if (playerUnits[idx].solid) {
                        stepUp(playerUnits[idx], idx == activeUnit, playerOffsetY, playerMoveSpeed);

                        if (playerUnits[idx].path[playerUnits[idx].pathIndex][1] * 16 == playerUnits[idx].getY() + playerOffsetY) {
                            if (playerUnits[idx].pathIndex - 1 >= 0) {
                                playerUnits[idx].blocked = false;
                                playerUnits[idx].solid = false;
                                playerUnits[idx].pathIndex--;
                                playerUnits[idx].stepTicks = 0;
                                playerUnits[idx].moveDir = 0;
                            } else {
                                playerUnits[idx].moveDir = 0;
                                playerUnits[idx].setSequenceIndex(2);
                                mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                            }
                        }
                    }
                }

                if (playerUnits[idx].moveDir == 3) {
                    if (playerUnits[idx].stepTicks == 0) {
                        playerUnits[idx].setSequence(facingFrames[3]);
                    }
                    playerUnits[idx].stepTicks++;
                    playerUnits[idx].nextFrame();
                    playerUnits[idx].moveTicks++;

                    if (!playerUnits[idx].blocked) {
                        if (mapGrid[playerUnits[idx].path[playerUnits[idx].pathIndex][1]][playerUnits[idx].path[playerUnits[idx].pathIndex][0]] == 0) {
                            playerUnits[idx].blocked = true;
                            playerUnits[idx].solid = true;
                            mapGrid[playerUnits[idx].path[playerUnits[idx].pathIndex][1]][playerUnits[idx].path[playerUnits[idx].pathIndex][0]] = 3;
                            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 0;
                        } else {
                            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                        }
                    }

                    if (playerUnits[idx].solid) {
                        stepRight(playerUnits[idx], idx == activeUnit, playerOffsetX, playerMoveSpeed);

                        if (playerUnits[idx].path[playerUnits[idx].pathIndex][0] * 16 == playerUnits[idx].getX() + playerOffsetX) {
                            if (playerUnits[idx].pathIndex - 1 >= 0) {
                                playerUnits[idx].blocked = false;
                                playerUnits[idx].solid = false;
                                playerUnits[idx].pathIndex--;
                                playerUnits[idx].stepTicks = 0;
                                playerUnits[idx].moveDir = 0;
                            } else {
                                playerUnits[idx].moveDir = 0;
                                playerUnits[idx].setSequenceIndex(2);
                                mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                            }
                        }
                    }
                }

                if (playerUnits[idx].moveDir == 4) {
                    if (playerUnits[idx].stepTicks == 0) {
                        playerUnits[idx].setSequence(facingFrames[2]);
                    }
                    playerUnits[idx].stepTicks++;
                    playerUnits[idx].nextFrame();
                    playerUnits[idx].moveTicks++;
                    subState = -1;

                    if (!playerUnits[idx].blocked) {
                        if (mapGrid[playerUnits[idx].path[playerUnits[idx].pathIndex][1]][playerUnits[idx].path[playerUnits[idx].pathIndex][0]] == 0) {
                            playerUnits[idx].blocked = true;
                            playerUnits[idx].solid = true;
                            mapGrid[playerUnits[idx].path[playerUnits[idx].pathIndex][1]][playerUnits[idx].path[playerUnits[idx].pathIndex][0]] = 3;
                            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 0;
                        } else {
                            mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                        }
                    }

                    if (playerUnits[idx].solid) {
                        stepLeft(playerUnits[idx], idx == activeUnit, playerOffsetX, playerMoveSpeed);

                        if (playerUnits[idx].path[playerUnits[idx].pathIndex][0] * 16 == playerUnits[idx].getX() + playerOffsetX) {
                            if (playerUnits[idx].pathIndex - 1 >= 0) {
                                playerUnits[idx].blocked = false;
                                playerUnits[idx].solid = false;
                                playerUnits[idx].pathIndex--;
                                playerUnits[idx].stepTicks = 0;
                                playerUnits[idx].moveDir = 0;
                            } else {
                                playerUnits[idx].moveDir = 0;
                                playerUnits[idx].setSequenceIndex(2);
                                mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                            }
                        }
                    }
                }

                // With playerPathDecides, movement ends when the longest player path has had
                // maxPlayerPath tiles' worth of ticks. Example: 3 tiles at speed 4 take 3 * 4 = 12
                // ticks.
                if (playerPathDecides && playerUnits[maxPlayerIndex].moveTicks == maxPlayerPath * (16 / playerMoveSpeed)) {
                    nextState = 6;
                }
            }
        }

        for (int idx = 0; idx < enemyUnits.length; idx++) {
            if (!enemyUnits[idx].enemyDead && !enemyUnits[idx].looping) {
                // Enemy moveDir: 1 left, 2 right, 3 up, 4 down, a different numbering from the
                // player side, compared against (row, col) entries. Each step's first tick also
                // sets facing, so an enemy attacks in the direction it last walked.
                if (enemyUnits[idx].pathIndex < enemyUnits[idx].enemyPath.length
                        && enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0] == (enemyUnits[idx].getY() + enemyOffsetY) / 16
                        && enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1] < (enemyUnits[idx].getX() + enemyOffsetX) / 16) {
                    enemyUnits[idx].moveDir = 1;
                } else if (enemyUnits[idx].pathIndex < enemyUnits[idx].enemyPath.length
                        && enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0] == (enemyUnits[idx].getY() + enemyOffsetY) / 16
                        && enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1] > (enemyUnits[idx].getX() + enemyOffsetX) / 16) {
                    enemyUnits[idx].moveDir = 2;
                } else if (enemyUnits[idx].pathIndex < enemyUnits[idx].enemyPath.length
                        && enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0] < (enemyUnits[idx].getY() + enemyOffsetY) / 16
                        && enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1] == (enemyUnits[idx].getX() + enemyOffsetX) / 16) {
                    enemyUnits[idx].moveDir = 3;
                } else if (enemyUnits[idx].pathIndex < enemyUnits[idx].enemyPath.length
                        && enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0] > (enemyUnits[idx].getY() + enemyOffsetY) / 16
                        && enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1] == (enemyUnits[idx].getX() + enemyOffsetX) / 16) {
                    enemyUnits[idx].moveDir = 4;
                }

                if (enemyUnits[idx].moveDir == 1) {
                    if (enemyUnits[idx].stepTicks == 0) {
                        enemyUnits[idx].setSequence(facingFrames[2]);
                        enemyUnits[idx].facing = 1;
                    }

                    enemyUnits[idx].stepTicks++;
                    enemyUnits[idx].nextFrame();
                    enemyUnits[idx].moveTicks++;

                    // Same claim rule as for player units, marking cells 2.
                    if (!enemyUnits[idx].blocked) {
                        if (mapGrid[enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0]][enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1]] == 0) {
                            enemyUnits[idx].blocked = true;
                            enemyUnits[idx].solid = true;
                            mapGrid[enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0]][enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1]] = 2;
                            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 0;
                        } else {
                            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }

                    if (enemyUnits[idx].solid) {
                        stepLeft(enemyUnits[idx], false, enemyOffsetX, enemyMoveSpeed);

                        if (enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1] * 16 == enemyUnits[idx].getX() + enemyOffsetX) {
                            // Enemies walk their path upward from index 0 to its last entry.
                            if (enemyUnits[idx].pathIndex + 1 < enemyUnits[idx].enemyPath.length) {
                                enemyUnits[idx].blocked = false;
                                enemyUnits[idx].solid = false;
                                enemyUnits[idx].pathIndex++;
                                enemyUnits[idx].stepTicks = 0;
                                enemyUnits[idx].moveDir = 0;
                            } else {
                                enemyUnits[idx].moveDir = 0;
                                enemyUnits[idx].setSequenceIndex(2);
                                mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }

                if (enemyUnits[idx].moveDir == 2) {
                    if (enemyUnits[idx].stepTicks == 0) {
                        enemyUnits[idx].setSequence(facingFrames[3]);
                        enemyUnits[idx].facing = 0;
                    }
                    enemyUnits[idx].stepTicks++;
                    enemyUnits[idx].nextFrame();
                    enemyUnits[idx].moveTicks++;

                    if (!enemyUnits[idx].blocked) {
                        if (mapGrid[enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0]][enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1]] == 0) {
                            enemyUnits[idx].blocked = true;
                            enemyUnits[idx].solid = true;
                            mapGrid[enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0]][enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1]] = 2;
                            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 0;
                        } else {
                            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }

                    if (enemyUnits[idx].solid) {
                        stepRight(enemyUnits[idx], false, enemyOffsetX, enemyMoveSpeed);

                        if (enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1] * 16 == enemyUnits[idx].getX() + enemyOffsetX) {
                            if (enemyUnits[idx].pathIndex + 1 < enemyUnits[idx].enemyPath.length) {
                                enemyUnits[idx].solid = false;
                                enemyUnits[idx].blocked = false;
                                enemyUnits[idx].pathIndex++;
                                enemyUnits[idx].stepTicks = 0;
                                enemyUnits[idx].moveDir = 0;
                            } else {
                                enemyUnits[idx].moveDir = 0;
                                enemyUnits[idx].setSequenceIndex(2);
                                mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }

                if (enemyUnits[idx].moveDir == 3) {
                    if (enemyUnits[idx].stepTicks == 0) {
                        enemyUnits[idx].setSequence(facingFrames[0]);
                        enemyUnits[idx].facing = 3;
                    }
                    enemyUnits[idx].stepTicks++;
                    enemyUnits[idx].nextFrame();
                    enemyUnits[idx].moveTicks++;

                    if (!enemyUnits[idx].blocked) {
                        if (mapGrid[enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0]][enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1]] == 0) {
                            enemyUnits[idx].blocked = true;
                            enemyUnits[idx].solid = true;
                            mapGrid[enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0]][enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1]] = 2;
                            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 0;
                        } else {
                            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }

                    if (enemyUnits[idx].solid) {
                        stepUp(enemyUnits[idx], false, enemyOffsetY, enemyMoveSpeed);

                        if (enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0] * 16 == enemyUnits[idx].getY() + enemyOffsetY) {
                            if (enemyUnits[idx].pathIndex + 1 < enemyUnits[idx].enemyPath.length) {
                                enemyUnits[idx].solid = false;
                                enemyUnits[idx].blocked = false;
                                enemyUnits[idx].pathIndex++;
                                enemyUnits[idx].stepTicks = 0;
                                enemyUnits[idx].moveDir = 0;
                            } else {
                                enemyUnits[idx].moveDir = 0;
                                enemyUnits[idx].setSequenceIndex(2);
                                mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }

                if (enemyUnits[idx].moveDir == 4) {
                    if (enemyUnits[idx].stepTicks == 0) {
                        enemyUnits[idx].setSequence(facingFrames[1]);
                        enemyUnits[idx].facing = 2;
                    }
                    enemyUnits[idx].stepTicks++;
                    enemyUnits[idx].nextFrame();
                    enemyUnits[idx].moveTicks++;

                    if (!enemyUnits[idx].blocked) {
                        if (mapGrid[enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0]][enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1]] == 0) {
                            enemyUnits[idx].blocked = true;
                            enemyUnits[idx].solid = true;
                            mapGrid[enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0]][enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][1]] = 2;
                            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 0;
                        } else {
                            mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }

                    if (enemyUnits[idx].solid) {
                        stepDown(enemyUnits[idx], false, enemyOffsetY, enemyMoveSpeed);

                        if (enemyUnits[idx].enemyPath[enemyUnits[idx].pathIndex][0] * 16 == enemyUnits[idx].getY() + enemyOffsetY) {
                            if (enemyUnits[idx].pathIndex + 1 < enemyUnits[idx].enemyPath.length) {
                                enemyUnits[idx].solid = false;
                                enemyUnits[idx].blocked = false;
                                enemyUnits[idx].pathIndex++;
                                enemyUnits[idx].stepTicks = 0;
                                enemyUnits[idx].moveDir = 0;
                            } else {
                                enemyUnits[idx].moveDir = 0;
                                enemyUnits[idx].setSequenceIndex(2);
                                mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
            }
        }

        // Without playerPathDecides, the longest enemy path decides when movement ends.
        if (!playerPathDecides && enemyUnits[maxEnemyIndex].moveTicks == maxEnemyPath * (16 / enemyMoveSpeed)) {
            nextState = 6;
        }

        // With enemies deciding and none able to walk, finishMoveRound runs directly on this tick.
        if (!playerPathDecides && immobileEnemyCount == enemyUnits.length) {
            finishMoveRound();
            immobileEnemyCount = 0;
        }
    }

    /**
     * Ends the movement phase: any unit caught between cells is pushed the rest of the way along
     * its moveDir in one tick, then every unit gets its standing pose, its cell marked and its
     * step flags cleared, the camera value jumps to the active unit, and the player attack phase
     * begins.
     */
    private void finishMoveRound() {
        for (int idx = 0; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].looping && ((playerUnits[idx].getX() + playerOffsetX)
                    % 16 != 0 || (playerUnits[idx].getY() + playerOffsetY) % 16 != 0)) {
                int steps;

                if (playerUnits[idx].moveDir == 1) {
                    // Steps to the next boundary: moving down from y + offset 100 gives (7 * 16 -
                    // 100) / 4 = 3 steps; moving up from 100 gives (100 - 96) / 4 = 1.
                    steps = (((playerUnits[idx].getY() + playerOffsetY) / 16 + 1) * 16 - (playerUnits[idx].getY() + playerOffsetY)) / playerMoveSpeed;
                    for (int step = 0; step < steps; step++) {
                        // Here player unit 0 moves the visible map, whichever unit is active.
                        stepDown(playerUnits[idx], idx == 0, playerOffsetY, playerMoveSpeed);
                        playerUnits[idx].nextFrame();
                    }
                }

                if (playerUnits[idx].moveDir == 2) {
                    steps = (playerUnits[idx].getY() + playerOffsetY - (playerUnits[idx].getY() + playerOffsetY) / 16 * 16) / playerMoveSpeed;
                    for (int step = 0; step < steps; step++) {
                        playerUnits[idx].nextFrame();
                        stepUp(playerUnits[idx], idx == 0, playerOffsetY, playerMoveSpeed);
                    }
                }

                if (playerUnits[idx].moveDir == 3) {
                    steps = (((playerUnits[idx].getX() + playerOffsetX) / 16 + 1) * 16 - (playerUnits[idx].getX() + playerOffsetX)) / playerMoveSpeed;
                    for (int step = 0; step < steps; step++) {
                        playerUnits[idx].nextFrame();
                        stepRight(playerUnits[idx], idx == 0, playerOffsetX, playerMoveSpeed);
                    }
                }

                if (playerUnits[idx].moveDir == 4) {
                    steps = (playerUnits[idx].getX() + playerOffsetX - (playerUnits[idx].getX() + playerOffsetX) / 16 * 16) / playerMoveSpeed;
                    for (int step = 0; step < steps; step++) {
                        playerUnits[idx].nextFrame();
                        stepLeft(playerUnits[idx], idx == 0, playerOffsetX, playerMoveSpeed);
                    }
                }
            }
        }

        for (int idx = 0; idx < enemyUnits.length; idx++) {
            if (!enemyUnits[idx].enemyDead && !enemyUnits[idx].looping) {
                if ((enemyUnits[idx].getX() + enemyOffsetX) % 16 == 0 && (enemyUnits[idx].getY() + enemyOffsetY) % 16 == 0) {
                    enemyUnits[idx].setSequenceIndex(2);
                } else {
                    int steps;

                    if (enemyUnits[idx].moveDir == 1) {
                        steps = (enemyUnits[idx].getX() + enemyOffsetX - (enemyUnits[idx].getX() + enemyOffsetX) / 16 * 16) / enemyMoveSpeed;
                        for (int step = 0; step < steps; step++) {
                            enemyUnits[idx].nextFrame();
                            stepLeft(enemyUnits[idx], false, enemyOffsetX, enemyMoveSpeed);
                        }
                    }

                    if (enemyUnits[idx].moveDir == 2) {
                        steps = (((enemyUnits[idx].getX() + enemyOffsetX) / 16 + 1) * 16 - (enemyUnits[idx].getX() + enemyOffsetX)) / enemyMoveSpeed;
                        for (int step = 0; step < steps; step++) {
                            enemyUnits[idx].nextFrame();
                            stepRight(enemyUnits[idx], false, enemyOffsetX, enemyMoveSpeed);
                        }
                    }

                    if (enemyUnits[idx].moveDir == 3) {
                        steps = (enemyUnits[idx].getY() + enemyOffsetY - (enemyUnits[idx].getY() + enemyOffsetY) / 16 * 16) / enemyMoveSpeed;
                        for (int step = 0; step < steps; step++) {
                            enemyUnits[idx].nextFrame();
                            stepUp(enemyUnits[idx], false, enemyOffsetY, enemyMoveSpeed);
                        }
                    }

                    if (enemyUnits[idx].moveDir == 4) {
                        steps = (((enemyUnits[idx].getY() + enemyOffsetY) / 16 + 1) * 16 - (enemyUnits[idx].getY() + enemyOffsetY)) / enemyMoveSpeed;
                        for (int step = 0; step < steps; step++) {
                            enemyUnits[idx].nextFrame();
                            stepDown(enemyUnits[idx], false, enemyOffsetY, enemyMoveSpeed);
                        }
                    }
                }

                randomRoll = GameUtils.randomInt(1, 100);
                if (randomRoll > 100) {
                    redirectEnemy(idx, (playerUnits[0].getX() + playerOffsetX) / 16, (playerUnits[0].getY() + playerOffsetY) / 16);
                }

                // Each enemy's cell is marked 2 and its step flags cleared; clearing noRoute lets
                // the next plan search again.
                mapGrid[(enemyUnits[idx].getY() + enemyOffsetY) / 16][(enemyUnits[idx].getX() + enemyOffsetX) / 16] = 2;
                enemyUnits[idx].moveTicks = 0;
                enemyUnits[idx].blocked = false;
                enemyUnits[idx].noRoute = false;
                enemyUnits[idx].setSequenceIndex(2);
            }
        }

        for (int idx = 0; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].allyDead) {
                if (playerUnits[idx].facing == 3) {
                    playerUnits[idx].setSequence(facingFrames[0]);
                    playerUnits[idx].setSequenceIndex(2);
                }

                if (playerUnits[idx].facing == 2) {
                    playerUnits[idx].setSequence(facingFrames[1]);
                    playerUnits[idx].setSequenceIndex(2);
                }

                if (playerUnits[idx].facing == 1) {
                    playerUnits[idx].setSequence(facingFrames[2]);
                    playerUnits[idx].setSequenceIndex(2);
                }

                if (playerUnits[idx].facing == 0) {
                    playerUnits[idx].setSequence(facingFrames[3]);
                    playerUnits[idx].setSequenceIndex(2);
                }

                // Living player units re-mark their cells 3 and clear blocked and moveTicks for
                // the next round.
                mapGrid[(playerUnits[idx].getY() + playerOffsetY) / 16][(playerUnits[idx].getX() + playerOffsetX) / 16] = 3;
                playerUnits[idx].blocked = false;
                playerUnits[idx].moveTicks = 0;
            }
        }

        // Chooses the first living unit from activeUnit for the attack phase.
        for (int idx = activeUnit; idx < playerUnits.length; idx++) {
            if (!playerUnits[idx].allyDead) {
                activeUnit = idx;
                break;
            }

            activeUnit++;
        }

        // scrollX and scrollY are set straight to the unit's target; no scroll step runs and
        // tileMap is not moved here.
        scrollX = playerUnits[activeUnit].scrollTargetX;
        scrollY = playerUnits[activeUnit].scrollTargetY;
        // Units that defended or loop skip the sweep and go straight to state 8, which passes
        // their turn on.
        if (playerUnits[activeUnit].looping || playerUnits[activeUnit].finished) {
            overlayMode = -1;
            nextState = 8;
        } else {
            overlayMode = 8;
            nextState = 7;
        }
    }

    // False when the cell is already part of the searched range.
    private boolean isUnvisited(int tileX, int tileY) {
        // Linear scan of the whole fill list from the start node, so each check costs one pass
        // over every cell found so far.
        searchNode = pathHead;
        while (searchNode != null) {
            if (searchNode.col == tileX && searchNode.row == tileY) {
                return false;
            }
            searchNode = (IntNode) searchNode.next;
        }

        return true;
    }

    /**
     * The cursor may only enter cells marked 0 and stays off the outer row: moving up needs the
     * new pixel row at 16 or more, i.e. row 1 or below. Reachability is not checked here; the
     * confirm handler accepts only cells in the fill list.
     */
    private boolean canMoveUp() {
        if (cursorY + playerOffsetY - 16 >= 16
                && mapGrid[(cursorY + playerOffsetY - 16) / 16][(cursorX + playerOffsetX) / 16] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Moving down needs the new pixel position below (rows - 1) * 16, keeping the cursor off the
     * bottom border row.
     */
    private boolean canMoveDown() {
        if (cursorY + playerOffsetY + 16 < mapGrid.length * 16 - 16
                && mapGrid[(cursorY + playerOffsetY + 16) / 16][(cursorX + playerOffsetX) / 16] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Horizontal counterparts of the vertical checks, keeping the cursor off the first and last
     * columns.
     */
    private boolean canMoveLeft() {
        if (cursorX + playerOffsetX - 16 >= 16
                && mapGrid[(cursorY + playerOffsetY) / 16][(cursorX + playerOffsetX - 16) / 16] == 0) {
            return true;
        }

        return false;
    }

    private boolean canMoveRight() {
        if (cursorX + playerOffsetX + 16 < mapGrid[0].length * 16 - 16
                && mapGrid[(cursorY + playerOffsetY) / 16][(cursorX + playerOffsetX + 16) / 16] == 0) {
            return true;
        }

        return false;
    }

    /**
     * Draws count cells in a straight line in the sprite's facing, starting one cell from (tileX,
     * tileY); each cell is clipped to 16 by cellHeight pixels, raised by cellHeight - yShift, and
     * the image shifted left by drawOffset. Limits differ per facing: facing 0 stops before the
     * last column, facing 2 only past the last row. Facing 0 from (7, 6) with count 4 draws cells
     * 8 to 11 of row 6.
     */
    private void paintRange(TiledSprite sprite, Graphics graphics, int tileX, int tileY, int count, Image image,
            int cellHeight, int drawOffset, int yShift) {
        for (int step = 0; step < count; step++) {
            int drawX;
            int drawY;

            if (sprite.facing == 0) {
                if (tileX + step + 1 >= mapGrid[0].length - 1 || tileY >= mapGrid.length) {
                    continue;
                }

                graphics.setClip((tileX + step + 1) * 16 - tileMap.getScreenX(), tileY * 16 - tileMap.getScreenY() - cellHeight + yShift, 16, cellHeight);
                drawX = (tileX + step + 1) * 16 - tileMap.getScreenX() - drawOffset;
                drawY = tileY;
            } else if (sprite.facing == 1) {
                if (tileX - step - 1 <= 0 || tileY >= mapGrid.length) {
                    continue;
                }

                graphics.setClip((tileX - step - 1) * 16 - tileMap.getScreenX(), tileY * 16 - tileMap.getScreenY() - cellHeight + yShift, 16, cellHeight);
                drawX = (tileX - step - 1) * 16 - tileMap.getScreenX() - drawOffset;
                drawY = tileY;
            } else if (sprite.facing == 2) {
                if (tileY + 1 + step >= mapGrid.length || tileX >= mapGrid[0].length) {
                    continue;
                }

                graphics.setClip(tileX * 16 - tileMap.getScreenX(), (tileY + 1 + step) * 16 - tileMap.getScreenY() - cellHeight + yShift, 16, cellHeight);
                drawX = tileX * 16 - tileMap.getScreenX() - drawOffset;
                drawY = tileY + 1 + step;
            } else {
                // A facing outside 0 to 3 draws nothing.
                if (sprite.facing != 3 || tileY - 1 - step <= 0 || tileX <= 0) {
                    continue;
                }

                graphics.setClip(tileX * 16 - tileMap.getScreenX(), (tileY - 1 - step) * 16 - tileMap.getScreenY() - cellHeight + yShift, 16, cellHeight);
                drawX = tileX * 16 - tileMap.getScreenX() - drawOffset;
                drawY = tileY - 1 - step;
            }

            graphics.drawImage(image, drawX, drawY * 16 - tileMap.getScreenY() - cellHeight + yShift, 0);
        }
    }
}
