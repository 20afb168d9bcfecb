/*
 * Runs the unit side of a tile-based battle on a Canvas. useSkill resolves the acting unit's
 * chosen skill against another unit: it updates the shared stat tables in Progress and the
 * per-skill usage tables in GameAssets.GameData, then hands off to finishMove or playerAttack.
 * updateUnits advances every ally and enemy by one tick along a stored path of cells on the
 * 16-pixel grid `tiles`. A unit reserves its next cell before stepping into it and releases the
 * cell it leaves, so a unit waits while that cell is held. Both methods report through
 * pendingState, and they rely on activeIndex, activeIndex2, frameIndex, moveAvailable and the
 * speed fields being set before they run.
 */
package game.ui;

import game.data.TiledSprite;
import game.data2.GameAssets;
import javax.microedition.lcdui.Canvas;

/**
 * Keeps all battle state in instance fields, which the two methods below read and change directly
 * with no copying between calls.
 */
public final class ResourceLoader extends Canvas implements Runnable {

    /**
     * Occupancy grid indexed [row][column], one cell per 16 pixels. updateUnits writes 0 for a
     * free cell, 3 for a cell held by an ally and 2 for a cell held by an enemy.
     */
    short[][] tiles;
    /**
     * Allies walk their collisionBoxes path from the current rowCount down to index 0, and each
     * entry is {column, row}.
     */
    private TiledSprite[] playerUnits;
    /**
     * Enemies walk their frameOffsets path from the current rowCount up to the last index, and
     * each entry is {row, column}, the opposite order to allies.
     */
    private TiledSprite[] enemyUnits;

    /**
     * Type of each unit, used as the first index into Progress.currentStats and
     * Progress.statLimits. For an acting unit other than 0, the type minus 1 also picks its row of
     * attackTable.
     */
    private int[] unitTypes;
    private int[] attackRanges;

    /**
     * Only delays[0] is read here, as the usage row that unit 0's attack skills are counted in.
     */
    private int[] delays;

    /**
     * Scroll offsets added to ally pixel coordinates before dividing by 16 to get the map cell,
     * and passed on to the move helpers.
     */
    private int offsetX;
    private int offsetY;
    /**
     * The enemy counterparts of offsetX and offsetY, used the same way in the enemy loop.
     */
    private int enemyOffsetX;
    private int enemyOffsetY;

    private int actionIndex;
    private int leftBound;
    private int phaseTimer;
    private int phaseLimit;
    private int bottomBound;
    /**
     * Not changed by the shown methods. When it equals enemyUnits.length during the enemy phase,
     * updateUnits calls updatePieces and sets it back to 0.
     */
    private int blockedCount;
    private int[][] unitSkills;

    private int cursorX2;
    private int frame;

    /**
     * True during the ally phase. It picks which completion test in updateUnits may set
     * pendingState to 6, and the updatePieces check runs only while it is false.
     */
    private boolean moveAvailable;
    private boolean gameOver;
    private boolean allowMove;

    /**
     * Set back to 0 at the end of every useSkill call, whichever branch ran.
     */
    private int attackPower;
    /**
     * Pixels an ally moves per tick. It must be nonzero, because 16 is divided by it in the
     * completion test. It must also divide 16, since arrival is an exact pixel match: with 4, one
     * cell takes 4 ticks.
     */
    private int animFrame;
    /**
     * Pixels an enemy moves per tick, with the same rules as animFrame.
     */
    private int animSpeed;
    /**
     * Selects which entry of the acting unit's frameIds is the skill that useSkill applies.
     */
    private int frameIndex;

    private int[] allyPathLengths;
    /**
     * Path length in cells that enemy attackCount must cover before the enemy phase reports
     * completion.
     */
    private int enemyLeaderIndex;
    /**
     * Index of the enemy whose tick counter decides when the enemy phase is complete.
     */
    private int attackCount;
    /**
     * Path length in cells that ally maxAllyIndex must cover before the ally phase reports
     * completion.
     */
    private int maxAllyPath;
    private int maxAllyIndex;
    /**
     * Unit whose stats the skills in useSkill raise, found through unitTypes[activeIndex].
     */
    private int activeIndex;
    /**
     * Acting unit. It pays each skill's cost from its stat 1 and decides which level table is
     * read. It is also the only ally moved with the flag true. Index 0 is the only unit whose
     * skill use is counted.
     */
    private int activeIndex2;
    private PathNode buttonPanel;

    private boolean assetsLoaded;
    /**
     * Walk sequences per facing, as chosen by both loops: 0 up, 1 down, 2 left, 3 right.
     */
    private int[][] directionFrames;
    /**
     * Set to -1 on every tick that an ally spends in its leftward block.
     */
    private int actionFrame;
    /**
     * Set to -1 by useSkill after skills 0 to 3, and to 6 by updateUnits when the tracked mover
     * has used a full path's worth of ticks.
     */
    private int pendingState;

    // Applies the selected skill of the acting unit to its target unit.
    private void useSkill(){
        // Level 0, 1 or 2 read from a table. It scales the amount or fraction each skill applies
        // and is passed on to playerAttack.
        int skillLevel;
        int setState =0;
        // The skill id is the acting unit's frameIds entry at frameIndex. It chooses the branch
        // below and is the column used in both level tables.
        int skillIcon = playerUnits[activeIndex2].frameIds[frameIndex];

        // Unit 0 reads a level that grows with use from hitTable row 0. Any other unit reads
        // attackTable, whose rows start at type 1, so such a unit's unitTypes entry must be at
        // least 1.
        if(activeIndex2 ==0){
            skillLevel = GameAssets.GameData.hitTable[activeIndex2][skillIcon];
        }else{
            skillLevel = GameAssets.GameData.attackTable[unitTypes[activeIndex2]-1][skillIcon];
        }
        switch (skillIcon){
            // Raises stat 0 of unit activeIndex by 50, 200 or 500 for levels 0, 1 and higher,
            // capped at its limit. For example, 900 with a limit of 1000 at level 2 ends at 1000,
            // not 1400.
            case 0:                
                switch(skillLevel){
                    case 0: setState = 50;  break;
                    case 1: setState = 200; break;
                    default: setState = 500; break;
                }
                Progress.currentStats[unitTypes[activeIndex]][0] += setState;
                if(Progress.currentStats[unitTypes[activeIndex]][0] >= Progress.statLimits[unitTypes[activeIndex]][0]){
                    Progress.currentStats[unitTypes[activeIndex]][0] = Progress.statLimits[unitTypes[activeIndex]][0];
                }
                // Skills 0 to 3 end the action through finishMove after setting pendingState to
                // -1, and each takes 2 from the acting unit's stat 1. None of them is counted by
                // recordSkillUse.
                pendingState = -1;
                Progress.currentStats[unitTypes[activeIndex2]][1] -= 2;
                finishMove(skillIcon);
                break;
            // Raises stat 3 by a tenth of its limit per level step: a limit of 40 at level 1 gives
            // 40*2/10 = 8, and a limit of 4 at level 0 gives 0. The bonus is kept in the sprite's
            // offsetY, and hidden stops it from stacking on a second use. height is reset to 0 on
            // every use.
            case 1:
                playerUnits[activeIndex].height = 0;
                if(!playerUnits[activeIndex].hidden){
                    playerUnits[activeIndex].offsetY = (Progress.statLimits[unitTypes[activeIndex]][3]*(skillLevel+1))/10;
                    Progress.currentStats[unitTypes[activeIndex]][3] += playerUnits[activeIndex].offsetY;
                    playerUnits[activeIndex].hidden = true;
                }
                pendingState = -1;
                Progress.currentStats[unitTypes[activeIndex2]][1] -= 2;
                finishMove(skillIcon);
                break;
            // Works like skill 1, but for stat 2, with the bonus kept in offsetX and guarded by
            // mirrored. width is reset to 0 on every use.
            case 2:
                playerUnits[activeIndex].width = 0;
                if(!playerUnits[activeIndex].mirrored){
                    playerUnits[activeIndex].offsetX = (Progress.statLimits[unitTypes[activeIndex]][2]*(skillLevel+1))/10;
                    Progress.currentStats[unitTypes[activeIndex]][2] += playerUnits[activeIndex].offsetX;
                    playerUnits[activeIndex].mirrored = true;
                }
                pendingState = -1;
                Progress.currentStats[unitTypes[activeIndex2]][1] -= 2;
                finishMove(skillIcon);
                break;
            // Sets stat 5 to one above its limit, once per unit as guarded by locked. anchor is
            // reset to 0 on every use.
            case 3:
                playerUnits[activeIndex].anchor = 0;
                if(!playerUnits[activeIndex].locked){
                    Progress.currentStats[unitTypes[activeIndex]][5] = Progress.statLimits[unitTypes[activeIndex]][5] + 1;
                    playerUnits[activeIndex].locked = true;
                }
                pendingState = -1;
                Progress.currentStats[unitTypes[activeIndex2]][1] -= 2;
                finishMove(skillIcon);
                break;
            // Counts the use first, so a use that reaches 100 or 300 raises the level only for
            // later uses, because this attack already holds skillLevel. Skills 10 and 11 take 8
            // from the acting unit's stat 1, and skills 4 to 9 take 2.
            case 4: case 5: case 6: case 7: case 8: case 9: case 10: case 11:
                recordSkillUse(skillIcon);
                playerAttack(skillIcon, skillLevel);
                if(skillIcon>9){ Progress.currentStats[unitTypes[activeIndex2]][1] -= 8; }
                else{ Progress.currentStats[unitTypes[activeIndex2]][1] -= 2; }
                break;
            // Decrements GameAssets.GameData.tileMap[1][1] on each use and takes nothing from the
            // acting unit's stat 1.
            case 12:
                GameAssets.GameData.tileMap[1][1]--;
                recordSkillUse(skillIcon); playerAttack(skillIcon, skillLevel);
                break;
        }
        // A skill id outside 0 to 12 matches no case, so the call only does this reset.
        attackPower = 0;
    }
    // Counts the uses of a skill; its level rises at 100 and at 300 uses.
    private void recordSkillUse(int skillIcon){
        // Only unit 0 keeps a usage count. For any other acting unit the call changes nothing.
        if(activeIndex2 ==0){
            // Ids 0 to 3 are counted in row 0 of hitCounts and hitTable, and every other id in row
            // delays[0].
            if(skillIcon < 4){
                GameAssets.GameData.hitCounts[0][skillIcon]++;
                // The level is recomputed from the count after each increment. Uses 1 to 99 give
                // level 0, the 100th use gives 1 and the 300th gives 2. The last test is always
                // true when reached, so the level stays 2 from then on.
                if(GameAssets.GameData.hitCounts[0][skillIcon] <100){
                    GameAssets.GameData.hitTable[0][skillIcon] = 0;
                } else if(GameAssets.GameData.hitCounts[0][skillIcon] <300){
                    GameAssets.GameData.hitTable[0][skillIcon] = 1;
                } else if(GameAssets.GameData.hitCounts[0][skillIcon] >=300){
                    GameAssets.GameData.hitTable[0][skillIcon] = 2;
                }
            }else{
                // Applies the same 100 and 300 thresholds to the row chosen by delays[0].
                GameAssets.GameData.hitCounts[delays[0]][skillIcon]++;
                if(GameAssets.GameData.hitCounts[delays[0]][skillIcon] <100){
                    GameAssets.GameData.hitTable[delays[0]][skillIcon] = 0;
                } else if(GameAssets.GameData.hitCounts[delays[0]][skillIcon] <300){
                    GameAssets.GameData.hitTable[delays[0]][skillIcon] = 1;
                } else if(GameAssets.GameData.hitCounts[delays[0]][skillIcon] >=300){
                    GameAssets.GameData.hitTable[delays[0]][skillIcon] = 2;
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
            // Allies flagged looping, finished or active are skipped, and their cells and counters
            // are left unchanged. A direction is picked only when the next path cell shares the
            // unit's column (for vertical moves) or its row (for horizontal moves). If no test
            // matches, originX keeps its previous value. Mid-step the truncated cell can already
            // equal the target: moving up from y=64 to y=48, y=60 gives cell 3. The kept originX
            // then carries the move on, and an originX of 0 after arrival keeps the unit idle.
            if (!playerUnits[cIndex].looping && !playerUnits[cIndex].finished && !playerUnits[cIndex].active) {
                // Determine movement direction from movement path
                if (playerUnits[cIndex].rowCount >= 0 &&
                        playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1] > (playerUnits[cIndex].getY() +
                                offsetY) / 16 &&
                        playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0] == (playerUnits[cIndex].getX() + offsetX) / 16){
                    playerUnits[cIndex].originX = 1; // Move DOWN
                }
                else if (playerUnits[cIndex].rowCount >= 0 &&
                        playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1] < (playerUnits[cIndex].getY() + offsetY) / 16 &&
                        playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0] == (playerUnits[cIndex].getX() + offsetX) / 16){
                    playerUnits[cIndex].originX = 2; // Move UP
                }
                else if (playerUnits[cIndex].rowCount >= 0 &&
                        playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1] == (playerUnits[cIndex].getY() + offsetY) / 16 &&
                        playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0] > (playerUnits[cIndex].getX() + offsetX) / 16){
                    playerUnits[cIndex].originX = 3; // Move RIGHT
                }
                else if (playerUnits[cIndex].rowCount >= 0 &&
                        playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1] == (playerUnits[cIndex].getY() + offsetY) / 16 &&
                        playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0] < (playerUnits[cIndex].getX() + offsetX) / 16){
                    playerUnits[cIndex].originX = 4; // Move LEFT
                }
                // The four direction blocks are separate ifs, but a block that finishes a step
                // only resets originX to 0, so at most one block runs per tick.
                if (playerUnits[cIndex].originX == 1) {
                    // columnCount counts ticks within the current step. The facing sequence is set
                    // only on the first tick, so the walk animation is not restarted each tick.
                    if (playerUnits[cIndex].columnCount == 0) {
                        playerUnits[cIndex].setSequence(directionFrames[1]);
                    }
                    playerUnits[cIndex].columnCount++;
                    playerUnits[cIndex].nextFrame();
                    // ticksPerFrame adds up every tick spent in a direction block over the whole
                    // path, including ticks spent waiting for a held cell, and feeds the
                    // completion test below.
                    playerUnits[cIndex].ticksPerFrame++;
                    // Until the next cell is reserved, the unit takes it only if it reads 0,
                    // marking it 3 and freeing its current cell at once. While no pixels have
                    // moved yet, that current cell is still exact. If the next cell is held, the
                    // unit re-marks its own cell 3 and tries again next tick.
                    if (!playerUnits[cIndex].autoPlay) {
                        if(tiles[playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1]][playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0]] == 0){
                            playerUnits[cIndex].autoPlay = true;
                            playerUnits[cIndex].solid = true;
                            tiles[playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1]][playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0]] = 3;
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 0;
                        }else{
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                        }
                    }
                    // solid is set together with the reservation, so pixels move only after the
                    // next cell is held. The acting ally is moved with the flag true and every
                    // other ally with false.
                    if (playerUnits[cIndex].solid) {
                        if(cIndex == activeIndex2){
                            moveDown(playerUnits[cIndex], true, offsetY, animFrame);
                        }else{
                            moveDown(playerUnits[cIndex], false, offsetY, animFrame);
                        }
                        // Arrival means the pixel position equals the cell index times 16. With
                        // animFrame 4, a step from y=48 reaches y=64 on its fourth tick.
                        if (playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1] * 16 == playerUnits[cIndex].getY() + offsetY) {
                            // If more entries remain, the flags and the step counter are cleared
                            // and rowCount moves down to the next entry, which is picked up next
                            // tick. At index 0 the unit stops with sequence index 2 and re-marks
                            // its cell 3, leaving autoPlay and solid set.
                            if (playerUnits[cIndex].rowCount - 1 >= 0) {
                                playerUnits[cIndex].autoPlay = false;
                                playerUnits[cIndex].solid = false;
                                playerUnits[cIndex].rowCount--;
                                playerUnits[cIndex].columnCount = 0;
                                playerUnits[cIndex].originX = 0;
                            } else {
                                playerUnits[cIndex].originX = 0;
                                playerUnits[cIndex].setSequenceIndex(2);
                                tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                            }
                        }
                    }
                }
                // Upward step. It matches the downward block except for the up sequence and
                // moveUp.
                if (playerUnits[cIndex].originX == 2) {
                    if (playerUnits[cIndex].columnCount == 0) {
                        playerUnits[cIndex].setSequence(directionFrames[0]);
                    }
                    playerUnits[cIndex].columnCount++;
                    playerUnits[cIndex].nextFrame();
                    playerUnits[cIndex].ticksPerFrame++;
                    if (!playerUnits[cIndex].autoPlay) {
                        if(tiles[playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1]][playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0]] == 0){
                            playerUnits[cIndex].autoPlay = true;
                            playerUnits[cIndex].solid = true;
                            tiles[playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1]][playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0]] = 3;
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 0;
                        }else{
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                        }
                    }
                    if (playerUnits[cIndex].solid) {
                        if(cIndex == activeIndex2){
                            moveUp(playerUnits[cIndex], true, offsetY, animFrame);
                        }else{
                            moveUp(playerUnits[cIndex], false, offsetY, animFrame);
                        }
                        if (playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1] * 16 == playerUnits[cIndex].getY() + offsetY) {
                            if (playerUnits[cIndex].rowCount - 1 >= 0) {
                                playerUnits[cIndex].autoPlay = false;
                                playerUnits[cIndex].solid = false;
                                playerUnits[cIndex].rowCount--;
                                playerUnits[cIndex].columnCount = 0;
                                playerUnits[cIndex].originX = 0;
                            } else {
                                playerUnits[cIndex].originX = 0;
                                playerUnits[cIndex].setSequenceIndex(2);
                                tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                            }
                        }
                    }
                }
                // Rightward step. It compares columns, using offsetX, and moves with moveRight;
                // the rest matches the downward block.
                if (playerUnits[cIndex].originX == 3) {
                    if (playerUnits[cIndex].columnCount == 0) {
                        playerUnits[cIndex].setSequence(directionFrames[3]);
                    }
                    playerUnits[cIndex].columnCount++;
                    playerUnits[cIndex].nextFrame();
                    playerUnits[cIndex].ticksPerFrame++;
                    if (!playerUnits[cIndex].autoPlay) {
                        if(tiles[playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1]][playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0]] == 0){
                            playerUnits[cIndex].autoPlay = true;
                            playerUnits[cIndex].solid = true;
                            tiles[playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1]][playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0]] = 3;
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 0;
                        }else{
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                        }
                    }
                    if (playerUnits[cIndex].solid) {
                        if(cIndex == activeIndex2){
                            moveRight(playerUnits[cIndex], true, offsetX, animFrame);
                        }else{
                            moveRight(playerUnits[cIndex], false, offsetX, animFrame);
                        }
                        if (playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0] * 16 == playerUnits[cIndex].getX() + offsetX) {
                            if (playerUnits[cIndex].rowCount - 1 >= 0) {
                                playerUnits[cIndex].autoPlay = false;
                                playerUnits[cIndex].solid = false;
                                playerUnits[cIndex].rowCount--;
                                playerUnits[cIndex].columnCount = 0;
                                playerUnits[cIndex].originX = 0;
                            } else {
                                playerUnits[cIndex].originX = 0;
                                playerUnits[cIndex].setSequenceIndex(2);
                                tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                            }
                        }
                    }
                }
                // Leftward step. It works like the other blocks and also sets actionFrame to -1 on
                // each tick spent here.
                if (playerUnits[cIndex].originX == 4) {
                    if (playerUnits[cIndex].columnCount == 0) {
                        playerUnits[cIndex].setSequence(directionFrames[2]);
                    }
                    playerUnits[cIndex].columnCount++;
                    playerUnits[cIndex].nextFrame();
                    playerUnits[cIndex].ticksPerFrame++;
                    actionFrame = -1;
                    if (!playerUnits[cIndex].autoPlay) {
                        if(tiles[playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1]][playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0]] == 0){
                            playerUnits[cIndex].autoPlay = true;
                            playerUnits[cIndex].solid = true;
                            tiles[playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][1]][playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0]] = 3;
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 0;
                        }else{
                            tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                        }
                    }
                    if (playerUnits[cIndex].solid) {
                        if(cIndex == activeIndex2){
                            moveLeft(playerUnits[cIndex], true, offsetX, animFrame);
                        }else{
                            moveLeft(playerUnits[cIndex], false, offsetX, animFrame);
                        }
                        if (playerUnits[cIndex].collisionBoxes[playerUnits[cIndex].rowCount][0] * 16 == playerUnits[cIndex].getX() + offsetX) {
                            if (playerUnits[cIndex].rowCount - 1 >= 0) {
                                playerUnits[cIndex].autoPlay = false;
                                playerUnits[cIndex].solid = false;
                                playerUnits[cIndex].rowCount--;
                                playerUnits[cIndex].columnCount = 0;
                                playerUnits[cIndex].originX = 0;
                            } else {
                                playerUnits[cIndex].originX = 0;
                                playerUnits[cIndex].setSequenceIndex(2);
                                tiles[(playerUnits[cIndex].getY() + offsetY) / 16][(playerUnits[cIndex].getX() + offsetX) / 16] = 3;
                            }
                        }
                    }
                }               
                // Checked for each eligible ally during the ally phase. When ally maxAllyIndex has
                // used maxAllyPath cells' worth of ticks, pendingState becomes 6. With maxAllyPath
                // 3 and animFrame 4 that is 3*(16/4) = 12 ticks. Waiting ticks count too, so the
                // test matches on the tick the counter reaches 12.
                if(moveAvailable && playerUnits[maxAllyIndex].ticksPerFrame == maxAllyPath*(16/animFrame)){
                    pendingState = 6;
                }
            }
        }
        // Move enemy units along their movement paths
        for (int cIndex = 0; cIndex < enemyUnits.length; cIndex++) {
            // Enemies flagged reverse or looping are skipped. Enemy direction codes differ from
            // the ally codes, and the row and column order in path entries is swapped. As with
            // allies, originX keeps its old value when no test matches.
            if (!enemyUnits[cIndex].reverse && !enemyUnits[cIndex].looping) {
                // Determine enemy movement direction from frameOffsets array
                if (enemyUnits[cIndex].rowCount < enemyUnits[cIndex].frameOffsets.length  &&
                        enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0] == (enemyUnits[cIndex].getY() + enemyOffsetY) / 16 &&
                        enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1] < (enemyUnits[cIndex].getX() + enemyOffsetX) / 16){
                    enemyUnits[cIndex].originX = 1; // move left
                }
                else if (enemyUnits[cIndex].rowCount < enemyUnits[cIndex].frameOffsets.length &&
                        enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0] == (enemyUnits[cIndex].getY() + enemyOffsetY) / 16 &&
                        enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1] > (enemyUnits[cIndex].getX() + enemyOffsetX) / 16){
                    enemyUnits[cIndex].originX = 2; // move right
                }
                else if (enemyUnits[cIndex].rowCount < enemyUnits[cIndex].frameOffsets.length &&
                        enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0] < (enemyUnits[cIndex].getY() + enemyOffsetY) / 16 &&
                        enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1] == (enemyUnits[cIndex].getX() + enemyOffsetX) / 16){
                    enemyUnits[cIndex].originX = 3; // move up
                }
                else if (enemyUnits[cIndex].rowCount < enemyUnits[cIndex].frameOffsets.length &&
                        enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0] > (enemyUnits[cIndex].getY() + enemyOffsetY) / 16 &&
                        enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1] == (enemyUnits[cIndex].getX() + enemyOffsetX) / 16){
                    enemyUnits[cIndex].originX = 4; // move down
                }
                if (enemyUnits[cIndex].originX == 1) {  // Moving left
                    // On the first tick of each step, the facing sequence is set and so is
                    // spacing: 1 for left, 0 for right, 3 for up and 2 for down.
                    if (enemyUnits[cIndex].columnCount == 0) {
                        enemyUnits[cIndex].setSequence(directionFrames[2]);
                        enemyUnits[cIndex].spacing = 1;
                    }
                    enemyUnits[cIndex].columnCount++;
                    enemyUnits[cIndex].nextFrame();
                    enemyUnits[cIndex].ticksPerFrame++;
                    // Reserves the next cell the same way allies do, but marks held cells with 2.
                    if (!enemyUnits[cIndex].autoPlay) {
                        if(tiles[enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0]][enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1]] == 0){
                            enemyUnits[cIndex].autoPlay = true;
                            enemyUnits[cIndex].solid = true;
                            tiles[enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0]][enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1]] = 2;
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 0;
                        }else{
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }
                    if (enemyUnits[cIndex].solid) {
                        // Enemies are always moved with the flag false, at animSpeed pixels per
                        // tick, using the enemy offsets.
                        moveLeft(enemyUnits[cIndex], false, enemyOffsetX, animSpeed);
                        if (enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1] * 16 == enemyUnits[cIndex].getX() + enemyOffsetX) {
                            // On arrival rowCount moves up to the next entry. At the last entry
                            // the enemy stops with sequence index 2 and re-marks its cell 2.
                            if (enemyUnits[cIndex].rowCount + 1 < enemyUnits[cIndex].frameOffsets.length) {
                                enemyUnits[cIndex].autoPlay = false;
                                enemyUnits[cIndex].solid = false;
                                enemyUnits[cIndex].rowCount++;
                                enemyUnits[cIndex].columnCount = 0;
                                enemyUnits[cIndex].originX = 0;
                            } else {
                                enemyUnits[cIndex].originX = 0;
                                enemyUnits[cIndex].setSequenceIndex(2);
                                tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
                // Rightward enemy step. It matches the leftward block apart from sequence, spacing
                // and moveRight.
                if (enemyUnits[cIndex].originX == 2) {  // Moving right
                    if (enemyUnits[cIndex].columnCount == 0) {
                        enemyUnits[cIndex].setSequence(directionFrames[3]);
                        enemyUnits[cIndex].spacing = 0;
                    }
                    enemyUnits[cIndex].columnCount++;
                    enemyUnits[cIndex].nextFrame();
                    enemyUnits[cIndex].ticksPerFrame++;
                    if (!enemyUnits[cIndex].autoPlay) {
                        if(tiles[enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0]][enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1]] == 0){
                            enemyUnits[cIndex].autoPlay = true;
                            enemyUnits[cIndex].solid = true;
                            tiles[enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0]][enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1]] = 2;
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 0;
                        }else{
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }
                    if (enemyUnits[cIndex].solid) {
                        moveRight(enemyUnits[cIndex], false, enemyOffsetX, animSpeed);
                        if (enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1] * 16 == enemyUnits[cIndex].getX() + enemyOffsetX) {
                            if (enemyUnits[cIndex].rowCount + 1 < enemyUnits[cIndex].frameOffsets.length) {
                                enemyUnits[cIndex].solid = false;
                                enemyUnits[cIndex].autoPlay = false;
                                enemyUnits[cIndex].rowCount++;
                                enemyUnits[cIndex].columnCount = 0;
                                enemyUnits[cIndex].originX = 0;
                            } else {
                                enemyUnits[cIndex].originX = 0;
                                enemyUnits[cIndex].setSequenceIndex(2);
                                tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
                // Upward enemy step. It compares rows, using enemyOffsetY, and moves with moveUp.
                if (enemyUnits[cIndex].originX == 3) {  // Moving up
                    if (enemyUnits[cIndex].columnCount == 0) {
                        enemyUnits[cIndex].setSequence(directionFrames[0]);
                        enemyUnits[cIndex].spacing = 3;
                    }
                    enemyUnits[cIndex].columnCount++;
                    enemyUnits[cIndex].nextFrame();
                    enemyUnits[cIndex].ticksPerFrame++;
                    if (!enemyUnits[cIndex].autoPlay) {
                        if(tiles[enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0]][enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1]] == 0){
                            enemyUnits[cIndex].autoPlay = true;
                            enemyUnits[cIndex].solid = true;
                            tiles[enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0]][enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1]] = 2;
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 0;
                        }else{
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }
                    if (enemyUnits[cIndex].solid) {
                        moveUp(enemyUnits[cIndex], false, enemyOffsetY, animSpeed);
                        if (enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0] * 16 == enemyUnits[cIndex].getY() + enemyOffsetY) {
                            if (enemyUnits[cIndex].rowCount + 1 < enemyUnits[cIndex].frameOffsets.length) {
                                enemyUnits[cIndex].solid = false;
                                enemyUnits[cIndex].autoPlay = false;
                                enemyUnits[cIndex].rowCount++;
                                enemyUnits[cIndex].columnCount = 0;
                                enemyUnits[cIndex].originX = 0;
                            } else {
                                enemyUnits[cIndex].originX = 0;
                                enemyUnits[cIndex].setSequenceIndex(2);
                                tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
                // Downward enemy step. It matches the upward block apart from sequence, spacing
                // and moveDown.
                if (enemyUnits[cIndex].originX == 4) {  // Moving down
                    if (enemyUnits[cIndex].columnCount == 0) {
                        enemyUnits[cIndex].setSequence(directionFrames[1]);
                        enemyUnits[cIndex].spacing = 2;
                    }
                    enemyUnits[cIndex].columnCount++;
                    enemyUnits[cIndex].nextFrame();
                    enemyUnits[cIndex].ticksPerFrame++;
                    if (!enemyUnits[cIndex].autoPlay) {
                        if(tiles[enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0]][enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1]] == 0){
                            enemyUnits[cIndex].autoPlay = true;
                            enemyUnits[cIndex].solid = true;
                            tiles[enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0]][enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][1]] = 2;
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 0;
                        }else{
                            tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                        }
                    }
                    if (enemyUnits[cIndex].solid) {
                        moveDown(enemyUnits[cIndex], false, enemyOffsetY, animSpeed);
                        if (enemyUnits[cIndex].frameOffsets[enemyUnits[cIndex].rowCount][0] * 16 == enemyUnits[cIndex].getY() + enemyOffsetY) {
                            if (enemyUnits[cIndex].rowCount + 1 < enemyUnits[cIndex].frameOffsets.length) {
                                enemyUnits[cIndex].solid = false;
                                enemyUnits[cIndex].autoPlay = false;
                                enemyUnits[cIndex].rowCount++;
                                enemyUnits[cIndex].columnCount = 0;
                                enemyUnits[cIndex].originX = 0;
                            } else {
                                enemyUnits[cIndex].originX = 0;
                                enemyUnits[cIndex].setSequenceIndex(2);
                                tiles[(enemyUnits[cIndex].getY() + enemyOffsetY) / 16][(enemyUnits[cIndex].getX() + enemyOffsetX) / 16] = 2;
                            }
                        }
                    }
                }
            }
        }
        // Enemy-phase completion, checked once per call after all units have moved. When enemy
        // attackCount has used enemyLeaderIndex cells' worth of ticks, pendingState becomes 6. For
        // example, 4 cells at animSpeed 8 gives 4*(16/8) = 8 ticks.
        if(!moveAvailable && enemyUnits[attackCount].ticksPerFrame == enemyLeaderIndex*(16/animSpeed)){
            pendingState = 6;
        }
        // Once blockedCount equals the enemy count during the enemy phase, updatePieces runs and
        // the count is zeroed, so the call repeats only after the count builds up again.
        if(!moveAvailable && blockedCount == enemyUnits.length){
            updatePieces();
            blockedCount = 0;
        }
    }
}
