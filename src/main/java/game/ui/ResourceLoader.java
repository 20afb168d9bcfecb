/*
 * Builds the battle's ally and enemy sprites, places them on the tile grid, then runs a turn's
 * actions from key presses through a state machine held in gameState. createUnits and
 * createObstacles read the unit selections and enemy data, put each sprite at the spawn cell and
 * write a marker into current_map, which later steps read and rewrite as units move. handleKey
 * dispatches on gameState: the action menu starts a path search, and the later states pick a
 * destination from the searched nodes, then a facing, an attack direction, a skill or a target.
 * Each finished step hands control on by setting gameState to -1, with actionStep and pendingState
 * naming what comes next. A dialog layer is checked after every key, and resetDialog closes it.
 */
package game.ui;

import control.GameState;
import control.store.SingleRecordStore;
import game.data.MapCamera;
import game.data.TiledSprite;
import game.data2.GameData;
import game.data2.GameUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 战斗界面控制器。
 *
 * 按键状态机（gameState 值）：
 *   0: 行动菜单（移动/休息/技能）
 *   2: 地图内光标移动 + 确认移动
 *   3: 移动后选择朝向
 *   8: 选择攻击方向
 *   14: 技能选择
 *   16: 选择目标单位
 */
public final class ResourceLoader extends Canvas implements Runnable {
    /**
     * Tile grid indexed [row][column], one cell per 16 pixels. Ally cells are set to 3 and enemy
     * cells to 2 when placed, and the moving unit's cell goes back to 0 while its path is
     * searched.
     */
    short[][] current_map;
    /**
     * Ally sprites. The selection loop in createUnits fills slots from 1 up, while slot 0 takes
     * its frame lists from GameData.moveTable. activeUnitIndex picks the ally that takes keys.
     */
    private TiledSprite[] unitSprites;
    private TiledSprite[] enemyUnits;
    private TiledSprite activeUnit;
    private StatusPanel statusPanel;
    StageInfo stageInfo;
    private Graphics graphics;
    /**
     * Per-ally row into UnitStats.baseStats and UnitStats.maxStats; createUnits sets it to 1, 2 or
     * 3 according to the selection code.
     */
    private int[] preloadedImages;
    private int[] unitSelections;
    /**
     * Per-ally value passed to setUnitFrames and ShapeTable. createUnits sets it to 0 or 1
     * according to the selection code, and slot 0 uses it as its GameData.moveTable row.
     */
    private int[] loaddata;
    /**
     * Added to an ally sprite's x and y to get map pixels, and dividing that sum by 16 gives the
     * tile: with an offset of 32, a sprite at x 48 sits in column 5.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    /**
     * Same role as screenOffsetX and screenOffsetY, but for enemy sprites.
     */
    private int enemyOffsetX;
    private int enemyOffsetY;
    /**
     * Move cursor in the same screen pixels as the sprites. It steps by 16 and is seeded from the
     * active unit's position when a move starts.
     */
    private int cursorX;
    private int cursorY;
    private int focusStep;
    /**
     * scrollMargin and the four scroll fields below bound the band in which moving the cursor also
     * scrolls the camera; see the cursor keys in state 2.
     */
    private int scrollMargin;
    private int tickCount;
    /**
     * Follow every 16-pixel camera scroll in state 2; createUnits seeds them from unit 0's speed
     * and delay.
     */
    private int leftBoundary;
    private int topBoundary;
    private int scrollLeft;
    private int scrollRight;
    private int scrollTop;
    private int scrollBottom;
    private int delayCount;
    private int[][] enemyData;
    private int[][] enemyStatus;
    private int enemyTurn;
    private int supportUnitIndex;
    private boolean isSupportPhase;
    private boolean gameOver;
    private boolean victory;
    private boolean skillListShown;
    private int effectTimer;
    private int effectFrame;
    /**
     * Index into the active unit's frameIds for the highlighted skill, kept equal to globalIndex
     * plus currentRow while the list is open.
     */
    private int itemOffset;
    private int[] enemyOrder;
    private int[] allyOrder;
    /**
     * globalIndex is the highlighted row within the two visible skill rows (0 or 1), and
     * currentRow is the first skill shown.
     */
    private int globalIndex;
    private int currentRow;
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
    private int targetIndex;
    private int activeUnitIndex;
    private int supportCount;
    private int startTileX;
    private int startTileY;
    /**
     * Nodes of the move search. handleKey seeds the list with the start tile and clears it when
     * the move is confirmed or cancelled.
     */
    private NodeList openList;
    /**
     * pathHead is the first searched node, scanned by confirm in state 2; targetNode is the match
     * found there, which is then walked back through its parents.
     */
    private IntNode pathHead;
    private IntNode searchCursor;
    private IntNode targetNode;
    private IntNode scanNode;
    private ShapeTable dirtyUnits;
    private boolean dialogOpen;
    private boolean assetsLoaded;
    /**
     * Dialog step driving the soft keys: -6 moves 0 to 2 or 5 and 5 to 2, applies the result at 3
     * and returns 4 to 0, while -7 is ignored at 3.
     */
    private int dialogStage;
    private int dialogId;
    private String dialogCode;
    private int[][] directionFrames;
    public MapCamera camera;
    private Image[] spriteImages;
    /**
     * Key state. At -1, handleKey's state switch ignores keys, and actionStep and pendingState say
     * which step runs next.
     */
    private int gameState;
    /**
     * Tile row and column that createUnits, createObstacles and the restart path read right after
     * each randomize() call to place a sprite.
     */
    int spawnRow;
    int spawnCol;
    private Image backBuffer;
    boolean menuVisible;
    /**
     * Set together with actionStep whenever gameState goes to -1: 14 after an attack or target is
     * confirmed, 3 after a path is chosen, -1 after a move is cancelled, and 20 from resetDialog.
     */
    private int pendingState;
    /**
     * Confirm in states 8 and 16 does nothing until this reaches 5.
     */
    private int stepCounter;
    private int actionStep;
    private int[] rowBuffer;
    private int[] colBuffer;

    /**
     * Creates ally sprites for each selection code in order, then places every ally, marks its
     * tile and aims the camera at unit 0. Codes 1, 2 and 3 each load their own image and
     * comboTable row, and other codes are skipped. Once unitIndex reaches unitSprites.length,
     * further selections are ignored. unitSprites[0], spriteImages, loaddata, preloadedImages,
     * directionFrames and camera must already be set, because the second loop uses every slot.
     */
    private void createUnits() {
        // Slot 0 is not taken by a selection, so the first selected ally lands in slot 1.
        int unitIndex = 1;
        for (int i = 0; i < unitSelections.length; i++) {
            switch (unitSelections[i]) {
                case 1:
                    if (unitIndex < unitSprites.length) {
                        spriteImages[unitIndex] = GameUtils.loadImage("/game/hanling.png");
                        unitSprites[unitIndex] = new TiledSprite(spriteImages[unitIndex], 16, 32,
                                GameData.rowCounts[0]);
                        loaddata[unitIndex] = 0;
                        preloadedImages[unitIndex] = 1;
                        // Copies the unit's skill ids from its comboTable row and looks up each
                        // name by id, so frameIds and frameNames stay aligned index for index.
                        for (int f = 0; f < unitSprites[unitIndex].frameNames.length; f++) {
                            unitSprites[unitIndex].frameIds[f] = GameData.comboTable[0][f];
                            unitSprites[unitIndex].frameNames[f] = GameData.skillNames[0][unitSprites[unitIndex].frameIds[f]];
                        }
                        unitIndex++;
                    }
                    break;
                case 2:
                    if (unitIndex < unitSprites.length) {
                        spriteImages[unitIndex] = GameUtils.loadImage("/game/chuqi.png");
                        unitSprites[unitIndex] = new TiledSprite(spriteImages[unitIndex], 16, 32,
                                GameData.rowCounts[1]);
                        loaddata[unitIndex] = 1;
                        preloadedImages[unitIndex] = 2;
                        for (int f = 0; f < unitSprites[unitIndex].frameNames.length; f++) {
                            unitSprites[unitIndex].frameIds[f] = GameData.comboTable[1][f];
                            unitSprites[unitIndex].frameNames[f] = GameData.skillNames[1][unitSprites[unitIndex].frameIds[f]];
                        }
                        unitIndex++;
                    }
                    break;
                case 3:
                    if (unitIndex < unitSprites.length) {
                        spriteImages[unitIndex] = GameUtils.loadImage("/game/xiaowuhen.png");
                        unitSprites[unitIndex] = new TiledSprite(spriteImages[unitIndex], 16, 32,
                                GameData.rowCounts[2]);
                        loaddata[unitIndex] = 0;
                        preloadedImages[unitIndex] = 3;
                        for (int f = 0; f < unitSprites[unitIndex].frameNames.length; f++) {
                            unitSprites[unitIndex].frameIds[f] = GameData.comboTable[2][f];
                            unitSprites[unitIndex].frameNames[f] = GameData.skillNames[0][unitSprites[unitIndex].frameIds[f]];
                        }
                        unitIndex++;
                    }
                    break;
                default:
                    break;
            }
        }
        // Built only after every slot's loaddata has been set by the loop above.
        dirtyUnits = new ShapeTable(unitCount, loaddata);
        for (int i = 0; i < unitSprites.length; i++) {
            // randomize() runs before each placement, and the position below reads spawnRow and
            // spawnCol as they stand after it.
            randomize();
            setUnitFrames(loaddata[i], i);
            // Only slot 0 takes its ids from GameData.moveTable, using row loaddata[0], because
            // the selection loop never filled it.
            if (i == 0) {
                for (int x = 0; x < unitSprites[i].frameNames.length; x++) {
                    unitSprites[i].frameIds[x] = GameData.moveTable[loaddata[i]][x];
                    unitSprites[i].frameNames[x] = GameData.skillNames[loaddata[i]][unitSprites[i].frameIds[x]];
                }
            }
            // Converts the spawn tile to screen pixels: column 5 with screenOffsetX 32 puts x at
            // 48.
            unitSprites[i].setPosition(spawnCol * 16 - screenOffsetX, spawnRow * 16 - screenOffsetY);
            // Starts on sequence directionFrames[1] at index 2, the same start that the enemies
            // and a restart use.
            unitSprites[i].setSequence(directionFrames[1]);
            unitSprites[i].setSequenceIndex(2);
            // Adding the offset back recovers the spawn tile, so this writes 3 into cell
            // [spawnRow][spawnCol].
            current_map[(unitSprites[i].getY() + screenOffsetY) / 16][(unitSprites[i].getX() + screenOffsetX)
                    / 16] = 3;
            computeScrollTarget(unitSprites[i], screenOffsetX, screenOffsetY);
        }
        // The camera is set on unit 0's tile plus one on each axis, so tile (5, 7) gives (6, 8);
        // the layers are then drawn once.
        camera.setCamera((unitSprites[0].getX() + screenOffsetX) / 16 + 1,
                (unitSprites[0].getY() + screenOffsetY) / 16 + 1);
        camera.drawLayers(graphics);
        // The scroll trackers start from unit 0's speed and delay and move by 16 on each scroll in
        // state 2.
        leftBoundary = unitSprites[0].speed;
        topBoundary = unitSprites[0].delay;
    }

    // 创建敌方单位，外观相同的单位共用同一张图片
    private void createObstacles() {
        // Column 8 of enemyData picks the image. Enemy 0 always builds from that value, and each
        // later enemy reuses the image of the first earlier enemy with an equal value. The scan
        // over earlier enemies makes this quadratic in the enemy count.
        for (int i = 0; i < enemyUnits.length; i++) {
            boolean reuse = false;
            if (i == 0) {
                enemyUnits[i] = new TiledSprite(enemyData[i][8], 16, 32);
            } else {
                for (int j = 0; j < i; j++) {
                    if (enemyData[j][8] == enemyData[i][8]) {
                        enemyUnits[i] = new TiledSprite(enemyUnits[j].image, 16, 32);
                        reuse = true;
                        break;
                    }
                }
                if (!reuse) {
                    enemyUnits[i] = new TiledSprite(enemyData[i][8], 16, 32);
                }
            }
            enemyUnits[i].setSequence(directionFrames[1]);
            enemyUnits[i].setSequenceIndex(2);
            // Placement reads spawnRow and spawnCol after randomize(), as for allies, but goes
            // through enemyOffsetX and enemyOffsetY.
            randomize();
            enemyUnits[i].setPosition(spawnCol * 16 - enemyOffsetX, spawnRow * 16 - enemyOffsetY);
            // Enemy cells get 2, which keeps them distinct from the 3 written for allies.
            current_map[(enemyUnits[i].getY() + enemyOffsetY) / 16][(enemyUnits[i].getX() + enemyOffsetX) / 16] = 2;
            computeScrollTarget(enemyUnits[i], enemyOffsetX, enemyOffsetY);
        }
        // Resets column 1 of each ally's UnitStats.baseStats row to 4; the skill checks in state
        // 14 compare against this column.
        for (int i = 0; i < unitSprites.length; i++) {
            UnitStats.baseStats[preloadedImages[i]][1] = 4;
        }
    }

    // 按键码：-1/50 上，-2/56 下，-3/52 左，-4/54 右，-5/53 确认，-6/-7 左右软键
    public final void handleKey(int keyCode) {
        // Each key is handled first by the branch for gameState and then, if dialogOpen is set, by
        // the dialog keys below. States not listed, including -1, ignore keys here.
        switch (gameState) {
            case 0:
                switch (keyCode) {
                    case -5:
                    case 53:
                        // phase is the menu item highlighted with the arrows below, and confirm
                        // acts on it.
                        switch (unitSprites[activeUnitIndex].phase) {
                            case 0:
                                // 以单位当前位置为起点开始寻路
                                current_map[(unitSprites[activeUnitIndex].getY() + screenOffsetY)
                                        / 16][(unitSprites[activeUnitIndex].getX() + screenOffsetX) / 16] = 0;
                                // With its old cell cleared to 0 above, the start tile becomes the
                                // search seed: a node with value 0 and no parent. pathHead keeps
                                // the list head for the confirm scan in state 2, and the cell is
                                // written back as 3 only when the move is confirmed in state 3.
                                startTileX = (unitSprites[activeUnitIndex].getX() + screenOffsetX) / 16;
                                startTileY = (unitSprites[activeUnitIndex].getY() + screenOffsetY) / 16;
                                openList.add(new IntNode(startTileX, startTileY, 0));
                                pathHead = (IntNode) openList.head;
                                searchCursor = pathHead;
                                // gameState -1 with actionStep 1 hands the search to whatever runs
                                // that step, and the cursor starts on the unit.
                                actionStep = 1;
                                gameState = -1;
                                cursorX = unitSprites[activeUnitIndex].getX();
                                cursorY = unitSprites[activeUnitIndex].getY();
                                break;
                            case 1:
                                // Ending the last ally's action first calls assignEnemyTargets,
                                // and defend()'s result becomes gameOver.
                                if (activeUnitIndex == unitSprites.length - 1) {
                                    assignEnemyTargets();
                                }
                                gameOver = defend();
                                break;
                            case 2:
                                // Opens the skill list only when the unit has at least one skill,
                                // with the highlight starting at the unit's endFrame.
                                if (unitSprites[activeUnitIndex].frameNames.length > 0) {
                                    gameState = 14;
                                    menuVisible = true;
                                    skillListShown = true;
                                    itemOffset = unitSprites[activeUnitIndex].endFrame;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        // Right or down steps phase forward and wraps 2 to 0; left or up steps it
                        // back and wraps 0 to 2.
                        unitSprites[activeUnitIndex].phase++;
                        unitSprites[activeUnitIndex].phase = unitSprites[activeUnitIndex].phase > 2 ? 0
                                : unitSprites[activeUnitIndex].phase;
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        unitSprites[activeUnitIndex].phase--;
                        unitSprites[activeUnitIndex].phase = unitSprites[activeUnitIndex].phase < 0 ? 2
                                : unitSprites[activeUnitIndex].phase;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (keyCode) {
                    case -7:
                        // Cancel drops the search nodes and hands off with actionStep 4 and
                        // focusStep 0 on the active unit.
                        openList.clear();
                        actionStep = 4;
                        activeUnit = unitSprites[activeUnitIndex];
                        focusStep = 0;
                        pendingState = -1;
                        gameState = -1;
                        System.gc();
                        break;
                    case -5:
                    case 53:
                        // A linear scan from pathHead compares the cursor's map tile with each
                        // node. On a match, the column goes into clipY and the row into
                        // totalFrames.
                        scanNode = pathHead;
                        unitSprites[activeUnitIndex].pathSteps = null;
                        unitSprites[activeUnitIndex].pathLength = 0;
                        // 在已搜索的节点中查找光标所在的格子
                        while (scanNode != null) {
                            if ((cursorY + screenOffsetY) / 16 == scanNode.y
                                    && (cursorX + screenOffsetX) / 16 == scanNode.x) {
                                targetNode = scanNode;
                                unitSprites[activeUnitIndex].clipY = (cursorX + screenOffsetX) / 16;
                                unitSprites[activeUnitIndex].totalFrames = (cursorY + screenOffsetY) / 16;
                                break;
                            }
                            scanNode = (IntNode) scanNode.next;
                        }
                        if (targetNode != null) {
                            // Two passes run over the parent chain: the first counts steps to size
                            // pathSteps and the second fills it. The start node has no parent and
                            // is left out, so pathSteps[0] is the destination and the last entry
                            // is the tile next to the start.
                            while (targetNode.parent != null) {
                                unitSprites[activeUnitIndex].pathLength++;
                                targetNode = (IntNode) targetNode.parent;
                            }
                            unitSprites[activeUnitIndex].pathSteps = new int[unitSprites[activeUnitIndex].pathLength][2];
                            unitSprites[activeUnitIndex].pathLength = 0;
                            // 沿父节点回溯，记录移动路径
                            targetNode = scanNode;
                            // Example: start S, then A, then chosen B gives the chain B to A to S,
                            // a length of 2 and pathSteps [B, A]. With pathCursor at 1, the walk
                            // begins at A.
                            while (targetNode.parent != null) {
                                unitSprites[activeUnitIndex].pathSteps[unitSprites[activeUnitIndex].pathLength][0] = targetNode.x;
                                unitSprites[activeUnitIndex].pathSteps[unitSprites[activeUnitIndex].pathLength][1] = targetNode.y;
                                unitSprites[activeUnitIndex].pathLength++;
                                targetNode = (IntNode) targetNode.parent;
                            }
                            gameState = 3;
                            pendingState = 3;
                            actionStep = -1;
                            // Choosing the start tile itself yields an empty path and a pathCursor
                            // of -1.
                            unitSprites[activeUnitIndex].pathCursor = unitSprites[activeUnitIndex].pathSteps.length - 1;
                            unitSprites[activeUnitIndex].pathStep = 0;
                            // The facing from before the move is kept so that cancel in state 3
                            // can restore it.
                            savedFacing = unitSprites[activeUnitIndex].facing;
                        }
                        break;
                    case -4:
                    case 54:
                        // Each cursor key moves one tile only if its canMove check allows it. It
                        // also sets facing and frameRow: right gives 0 and 96, left 1 and 64, down
                        // 2 and 32, up 3 and 0.
                        if (canMoveRight()) {
                            cursorX += 16;
                            unitSprites[activeUnitIndex].frameRow = 96;
                            unitSprites[activeUnitIndex].facing = 0;
                            // The camera follows only while the cursor's map x lies inside the
                            // band set by scrollLeft, scrollRight and scrollMargin. With
                            // scrollLeft 5, scrollRight 5, margin 0 and a 30-column map, a step
                            // right scrolls when the new x is above 80 and at most 400.
                            if (cursorX + screenOffsetX > scrollLeft * 16 + scrollMargin
                                    && cursorX + screenOffsetX <= current_map[0].length * 16 - scrollRight * 16 - scrollMargin) {
                                camera.scroll(16, 0, 0, graphics);
                                leftBoundary += 16;
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        if (canMoveLeft()) {
                            cursorX -= 16;
                            unitSprites[activeUnitIndex].frameRow = 64;
                            unitSprites[activeUnitIndex].facing = 1;
                            // Left uses >= and < where right uses > and <=. So when positions and
                            // bounds are multiples of 16, a step left undoes the scroll of the
                            // matching step right.
                            if (cursorX + screenOffsetX >= scrollLeft * 16 + scrollMargin
                                    && cursorX + screenOffsetX < current_map[0].length * 16 - scrollRight * 16 - scrollMargin) {
                                camera.scroll(-16, 0, 0, graphics);
                                leftBoundary -= 16;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (canMoveDown()) {
                            cursorY += 16;
                            unitSprites[activeUnitIndex].frameRow = 32;
                            unitSprites[activeUnitIndex].facing = 2;
                            // Vertical scrolling repeats the horizontal rule, using scrollTop,
                            // scrollBottom and the row count of current_map.
                            if (cursorY + screenOffsetY > scrollTop * 16 + scrollMargin
                                    && cursorY + screenOffsetY <= current_map.length * 16 - scrollBottom * 16 - scrollMargin) {
                                topBoundary += 16;
                                camera.scroll(0, 16, 0, graphics);
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (canMoveUp()) {
                            cursorY -= 16;
                            unitSprites[activeUnitIndex].frameRow = 0;
                            unitSprites[activeUnitIndex].facing = 3;
                            if (cursorY + screenOffsetY >= scrollTop * 16 + scrollMargin
                                    && cursorY + screenOffsetY < current_map.length * 16 - scrollBottom * 16 - scrollMargin) {
                                topBoundary -= 16;
                                camera.scroll(0, -16, 0, graphics);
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
                        openList.clear();
                        System.gc();
                        unitSprites[activeUnitIndex].facing = savedFacing;
                        actionStep = 4;
                        activeUnit = unitSprites[activeUnitIndex];
                        focusStep = 0;
                        pendingState = -1;
                        gameState = -1;
                        break;
                    case -5:
                    case 53:
                        openList.clear();
                        System.gc();
                        // Marks the unit's cell as 3 where it now stands, undoing the 0 written
                        // when the move began.
                        current_map[(unitSprites[activeUnitIndex].getY() + screenOffsetY)
                                / 16][(unitSprites[activeUnitIndex].getX() + screenOffsetX) / 16] = 3;
                        // assignEnemyTargets must run before the index is advanced, because the
                        // check compares activeUnitIndex with the last ally's index.
                        if (activeUnitIndex == unitSprites.length - 1) {
                            assignEnemyTargets();
                        }
                        activeUnitIndex++;
                        nextUnit();
                        break;
                    case -4:
                    case 54:
                        // Arrows only turn the unit here, using the same facing and frameRow pairs
                        // as cursor moves.
                        unitSprites[activeUnitIndex].facing = 0;
                        unitSprites[activeUnitIndex].frameRow = 96;
                        break;
                    case -3:
                    case 52:
                        unitSprites[activeUnitIndex].facing = 1;
                        unitSprites[activeUnitIndex].frameRow = 64;
                        break;
                    case -2:
                    case 56:
                        unitSprites[activeUnitIndex].facing = 2;
                        unitSprites[activeUnitIndex].frameRow = 32;
                        break;
                    case -1:
                    case 50:
                        unitSprites[activeUnitIndex].facing = 3;
                        unitSprites[activeUnitIndex].frameRow = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (keyCode) {
                    case -7:
                        // Cancel restores the saved facing, calls resetState and drops backBuffer.
                        unitSprites[activeUnitIndex].facing = savedFacing;
                        resetState();
                        backBuffer = null;
                        System.gc();
                        break;
                    case -5:
                    case 53:
                        // Confirm hands off to step 14 with the effect counters reset, and calls
                        // assignEnemyTargets first when the last ally acts.
                        if (stepCounter >= 5) {
                            System.gc();
                            if (activeUnitIndex == unitSprites.length - 1) {
                                assignEnemyTargets();
                            }
                            effectFrame = 0;
                            effectTimer = 0;
                            pendingState = 14;
                            actionStep = 14;
                            gameState = -1;
                        }
                        break;
                    case -4:
                    case 54:
                        // attackDirection runs 3, 2, 1, 0 for right, left, down and up, and each
                        // direction shows the directionFrames entry of that same index.
                        unitSprites[activeUnitIndex].facing = 0;
                        unitSprites[activeUnitIndex].setSequence(directionFrames[3]);
                        unitSprites[activeUnitIndex].setSequenceIndex(2);
                        unitSprites[activeUnitIndex].attackDirection = 3;
                        break;
                    case -3:
                    case 52:
                        unitSprites[activeUnitIndex].facing = 1;
                        unitSprites[activeUnitIndex].setSequence(directionFrames[2]);
                        unitSprites[activeUnitIndex].setSequenceIndex(2);
                        unitSprites[activeUnitIndex].attackDirection = 2;
                        break;
                    case -2:
                    case 56:
                        unitSprites[activeUnitIndex].facing = 2;
                        unitSprites[activeUnitIndex].setSequence(directionFrames[1]);
                        unitSprites[activeUnitIndex].setSequenceIndex(2);
                        unitSprites[activeUnitIndex].attackDirection = 1;
                        break;
                    case -1:
                    case 50:
                        unitSprites[activeUnitIndex].facing = 3;
                        unitSprites[activeUnitIndex].setSequence(directionFrames[0]);
                        unitSprites[activeUnitIndex].setSequenceIndex(2);
                        unitSprites[activeUnitIndex].attackDirection = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (keyCode) {
                    case -7:
                        // Cancel sets frameDuration to the id at itemOffset, after resetState has
                        // run.
                        resetState();
                        System.gc();
                        if (unitSprites[activeUnitIndex].frameNames.length > 0) {
                            unitSprites[activeUnitIndex].frameDuration = unitSprites[activeUnitIndex].frameIds[itemOffset];
                        }
                        break;
                    case -5:
                    case 53:
                        // The unit's own tile is stored in clipY (column) and totalFrames (row),
                        // as for a move.
                        unitSprites[activeUnitIndex].looping = true;
                        unitSprites[activeUnitIndex].clipY = (unitSprites[activeUnitIndex].getX()
                                + screenOffsetX) / 16;
                        unitSprites[activeUnitIndex].totalFrames = (unitSprites[activeUnitIndex].getY()
                                + screenOffsetY) / 16;
                        // 技能 12 需要 GameData.tileMap[1][1] 至少为 1；技能 10、11 需要属性值不小于 8，9 及以下需要不小于 2
                        if (unitSprites[activeUnitIndex].frameDuration == 12) {
                            if (GameData.tileMap[1][1] < 1) {
                                dialogOpen = true;
                                gameState = -1;
                                dialogId = 9;
                                dialogCode = "03";
                                break;
                            }
                        } else if ((unitSprites[activeUnitIndex].frameDuration >= 12
                                || unitSprites[activeUnitIndex].frameDuration <= 9
                                || UnitStats.baseStats[preloadedImages[activeUnitIndex]][1] < 8)
                                && (unitSprites[activeUnitIndex].frameDuration > 9
                                        || UnitStats.baseStats[preloadedImages[activeUnitIndex]][1] < 2)) {
                            // Worked case: skill 10 with column 1 at 7 makes both sides true (7 <
                            // 8, and 10 > 9), so the skill is refused and the list stays open.
                            // Skill 9 with 3 passes, since 9 is not above 9 and 3 is not below 2.
                            break;
                        }
                        System.gc();
                        // performSkill's result is stored as gameOver.
                        gameOver = performSkill();
                        break;
                    case -4:
                    case -2:
                    case 54:
                    case 56:
                        // Down or right moves the highlight. Past the second visible row or the
                        // last skill it stays put, and the window scrolls while currentRow is
                        // below the length minus 2. With four skills and both indexes at 0,
                        // presses give offsets 1, 2 and 3, then stay at 3.
                        globalIndex++;
                        if (globalIndex >= unitSprites[activeUnitIndex].frameNames.length
                                || globalIndex > 1) {
                            globalIndex--;
                            if (currentRow < unitSprites[activeUnitIndex].frameNames.length - 2) {
                                currentRow++;
                            }
                        }
                        itemOffset = globalIndex + currentRow;
                        // frameDuration always holds the id of the highlighted skill, which
                        // confirm checks.
                        unitSprites[activeUnitIndex].frameDuration = unitSprites[activeUnitIndex].frameIds[itemOffset];
                        break;
                    case -3:
                    case -1:
                    case 50:
                    case 52:
                        // Up or left mirrors this: the highlight moves to row 0, then the window
                        // scrolls up until currentRow is 0.
                        globalIndex--;
                        if (globalIndex < 0) {
                            globalIndex = 0;
                            currentRow--;
                            if (currentRow < 0) {
                                currentRow = 0;
                            }
                        }
                        itemOffset = globalIndex + currentRow;
                        unitSprites[activeUnitIndex].frameDuration = unitSprites[activeUnitIndex].frameIds[itemOffset];
                        break;
                    default:
                        break;
                }
                break;
            case 16:
                switch (keyCode) {
                    case -7:
                        unitSprites[activeUnitIndex].facing = savedFacing;
                        resetState();
                        break;
                    case -5:
                    case 53:
                        if (stepCounter >= 5) {
                            // Confirm looks for an ally whose map position equals the target
                            // cursor plus the camera offset. The first match becomes targetIndex
                            // and hands off to step 14; if none matches, nothing happens.
                            for (int i = 0; i < unitSprites.length; i++) {
                                if (unitSprites[i].getX() + screenOffsetX == targetX + camera.getOffsetX()
                                        && unitSprites[i].getY() + screenOffsetY == targetY + camera.getOffsetY()) {
                                    if (activeUnitIndex == unitSprites.length - 1) {
                                        assignEnemyTargets();
                                    }
                                    targetIndex = i;
                                    effectFrame = 0;
                                    effectTimer = 0;
                                    pendingState = 14;
                                    actionStep = 14;
                                    gameState = -1;
                                    break;
                                }
                            }
                        }
                        break;
                    case -4:
                    case 54:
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
                    case 52:
                        if (targetDy == 0 && targetDx >= 0) {
                            targetX -= 16;
                            targetDx--;
                        }
                        break;
                    case -2:
                    case 56:
                        if (targetDy <= 0 && targetDx == 0) {
                            targetY += 16;
                            targetDy++;
                        }
                        break;
                    case -1:
                    case 50:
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
        // gameState still matches a state above.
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
                        gameState = 14;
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
                        // Dialog 2 resets each ally: column 0 of its UnitStats row is copied from
                        // maxStats, column 1 goes to 4, its flags and frameStep are cleared, and
                        // it gets a new spawn spot marked 3. The support and unit counters then
                        // return to 0, and beginRound() runs with unit 0 active.
                        if (dialogId == 2) {
                            // 恢复全部我方单位并重新开始本回合
                            for (int i = 0; i < unitSprites.length; i++) {
                                UnitStats.baseStats[preloadedImages[i]][0] = UnitStats.maxStats[preloadedImages[i]][0];
                                UnitStats.baseStats[preloadedImages[i]][1] = 4;
                                unitSprites[i].active = false;
                                unitSprites[i].paused = false;
                                unitSprites[i].frameStep = 0;
                                randomize();
                                unitSprites[i].setPosition(spawnCol * 16 - screenOffsetX,
                                        spawnRow * 16 - screenOffsetY);
                                unitSprites[i].setSequence(directionFrames[1]);
                                unitSprites[i].setSequenceIndex(2);
                                current_map[(unitSprites[i].getY() + screenOffsetY)
                                        / 16][(unitSprites[i].getX() + screenOffsetX) / 16] = 3;
                                computeScrollTarget(unitSprites[i], screenOffsetX, screenOffsetY);
                            }
                            isSupportPhase = false;
                            supportUnitIndex = 0;
                            activeUnitIndex = 0;
                            supportCount = 0;
                            actionStep = 4;
                            activeUnit = unitSprites[activeUnitIndex];
                            focusStep = 5;
                            for (int i = 0; i < enemyUnits.length; i++) {
                                enemyUnits[i].looping = false;
                            }
                            beginRound();
                        } else {
                            // Any other dialog adds 2 to GameData.tileMap[1][1], the value the
                            // skill 12 check reads, and goes back to the skill list.
                            GameData.tileMap[1][1] += 2;
                            gameState = 14;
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
        pendingState = 20;
        actionStep = 20;
        gameState = -1;
    }
}
