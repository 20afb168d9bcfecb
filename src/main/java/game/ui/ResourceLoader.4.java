/*
 * Runs the turn logic of a grid battle between an array of player units and an array of enemy
 * units: choosing who acts next, letting enemies pick skills, facings and paths, applying deaths
 * and end-of-battle rewards, and loading the image for the chosen action. A tile cell is the
 * sprite position plus offsetX/offsetY (allies) or enemyOffsetX/enemyOffsetY (enemies), divided by
 * 16, and tiles is indexed [row][column]. Methods share state only through fields: activeIndex2
 * and activeEnemy name the acting units, activeUnit mirrors the one picked, and phase, phase2,
 * pendingAction and actionFrame hold numeric state codes each method sets for the next step.
 */
package game.ui;

import game.data.TileMap;
import game.data.TiledSprite;
import game.data2.GameData;
import game.data2.GameUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
    // === Tilemap and Unit Instances ===
    short[][] tiles;
    /**
     * An ally whose active flag is true is treated as dead throughout: handleAllyDeath sets it,
     * and every selection loop skips such units.
     */
    private TiledSprite[] playerUnits;
    /**
     * An enemy whose reverse flag is true is dead (set by handleEnemyDeath); looping marks one
     * that picked a skill in assignEnemyTargets, and frameDuration then holds that skill id.
     */
    private TiledSprite[] enemyUnits;
    /**
     * Always refers to one element of playerUnits or enemyUnits, matching activeIndex2 or
     * activeEnemy at the moment a turn method chose it.
     */
    private TiledSprite activeUnit;

    private PathFinder pathFinder;
    GameEngine gameFlow;

    // === Piece Data ===
    private int[] unitTypes;
    /**
     * attackRanges and delays are indexed per ally like unitTypes; delays supplies the hitTable
     * row used for the ally at index 0.
     */
    private int[] attackRanges;
    private int[] delays;

    /**
     * Added to an ally sprite's x before dividing by 16 to get its tile column; offsetY does the
     * same for the row.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Enemy counterpart of offsetX/offsetY, used whenever an enemy position becomes a tile cell.
     */
    private int enemyOffsetX;
    private int enemyOffsetY;
    private int cursorX;
    private int cursorY;
    private int phase2;
    private int margin;
    private int bottomBound;
    private int cooldownDuration;
    private int pendingState;
    private int blockedCount;

    /**
     * Per-enemy stat rows: [0] is current HP (death when below zero), [1] the HP cap and a gold
     * term, [5], [6] and [7] drive movement, skill rows and behaviour, [9] the number of skill
     * slots, [10] the experience term.
     */
    private int[][] unitStats;
    /**
     * Per-enemy skill ids; only slots below unitStats[e][9] are read, and slot 0 holding 0 marks
     * an enemy that may heal.
     */
    private int[][] unitSkills;

    /**
     * Count of enemies already marked dead; cursorY2 is the same count for allies, and each
     * reaching its array length ends the battle.
     */
    private int cursorX2;
    private int cursorY2;
    /**
     * frame and counter accumulate the experience and gold sums from unitStats columns 10 and 1
     * when the last enemy dies.
     */
    private int frame;
    private int counter;
    private int expGained;
    /**
     * Scratch value shared by several methods: a percentage roll, a skill slot, a facing or a
     * candidate index, depending on the caller.
     */
    private int randomRoll;

    // === State Variables ===
    private boolean moveAvailable;
    private boolean hasPath;
    private boolean gameOver;
    private boolean dirty;
    private boolean allowMove;

    private int attackPower;
    private int livingAllies;
    private int frameIndex;

    /**
     * bestTargets[e] records the ally index findNearestAlly picked for enemy e, so it needs at
     * least one slot per enemy.
     */
    private int[] bestTargets;
    private int[] enemyPathLengths;
    private int[] allyPathLengths;
    /**
     * Despite its name this holds the longest enemy path length found by planMoves, while
     * attackCount holds the index of that enemy.
     */
    private int enemyLeaderIndex;
    private int attackCount;
    /**
     * Longest collisionBoxes length among allies still able to act, with maxAllyIndex its owner;
     * planMoves compares it with enemyLeaderIndex.
     */
    private int maxAllyPath;
    private int maxAllyIndex;
    private int savedDirection;
    private int targetX;
    private int targetY;
    private int framePhaseCounter;
    private int delayCounter;

    // === Indices and Actions ===
    private int activeIndex;
    private int activeIndex2;
    private int activeEnemy;

    private PathNode buttonPanel;
    private boolean dialogOpen;
    private boolean assetsLoaded;

    private int[][] skillTable;

    // === Environment ===
    public TileMap camera;
    private int actionFrame;

    /**
     * Single image slot: every loader writes it only when it is null, so an image already held is
     * reused unchanged by the next action.
     */
    private Image backBuffer;

    private int phase;
    private int blinkTick;
    private int pendingAction;

    private int[] damageLevels;
    /**
     * minDist and currentPiece survive between findNearestAlly calls, so a later call starts from
     * the previous minimum and choice.
     */
    private int minDist;
    private int currentPiece;

    /**
     * Raw result of remainingDistance before clamping, so it can be negative.
     */
    int lastDiff;

    private static long platformKey = -150754113;

    /**
     * Loads the image for the active enemy's chosen skill into backBuffer and always returns true.
     */
    private boolean loadSkillImage() {
        System.gc();
        boolean outcome_challenger = true;

        // frameDuration + 1 == 1 holds only when frameDuration is 0, the skill
        // processPendingAction handles as a heal.
        if (enemyUnits[activeEnemy].frameDuration + 1 == 1) {
            backBuffer = backBuffer != null
                    ? backBuffer
                    : GameUtils.loadImage("/skill1/1.png");
        } else {
            backBuffer = backBuffer != null
                    ? backBuffer
                    : GameUtils.loadImage("/game/7.png");
        }

        return outcome_challenger;
    }

    /**
     * Reads the action id the current ally picked (frameIds[frameIndex]), loads its image and sets
     * the state codes for that action; ids below 4 go through the hit or attack tables, all others
     * through the branch that saves the unit's direction. Always returns true.
     */
    private boolean handleActionSelect() {
        System.gc();
        boolean var = true;

        // For id 12 this loads its own image first; the later load then finds backBuffer non-null
        // and keeps it, so id 12 never receives the image the other ids of 4 and up get.
        if (playerUnits[activeIndex2].frameIds[frameIndex] == 12)
            if (backBuffer == null) {
                backBuffer = GameUtils.loadImage("/skill1/13.png");
            }

        if (playerUnits[activeIndex2].frameIds[frameIndex] < 4) {
            backBuffer = backBuffer != null
                    ? backBuffer
                    : GameUtils.loadImage("/skill1/1.png");
        } else {
            backBuffer = backBuffer != null
                    ? backBuffer
                    : GameUtils.loadImage("/game/7.png");
        }

        int i23 = playerUnits[activeIndex2].frameIds[frameIndex];
        if (i23 < 4) {
            // When the last ally in the array picks an action below 4, the enemies choose their
            // skills for the round before this action resolves.
            if (activeIndex2 == playerUnits.length - 1) {
                assignEnemyTargets();
            }
            // The ally at index 0 looks up hitTable with its delays entry as the row; every other
            // ally uses attackTable row unitTypes - 1, so their unitTypes must be at least 1.
            if (activeIndex2 == 0) {
                if (GameData.hitTable[delays[activeIndex2]][i23] != 0) {
                    phase = 16;
                    actionFrame = 16;
                    playerUnits[activeIndex2].ready = false;
                    // Converts the unit position to screen pixels by adding the ally offset and
                    // subtracting the camera origin, giving the spot where the phase 16 effect is
                    // drawn.
                    targetX = playerUnits[activeIndex2].getX() + offsetX - camera.getScreenX();
                    targetY = playerUnits[activeIndex2].getY() + offsetY - camera.getScreenY();
                    framePhaseCounter = 0;
                    delayCounter = 0;
                    return var;
                }
            } else if (GameData.attackTable[unitTypes[activeIndex2] - 1][i23] != 0) {
                phase = 16;
                actionFrame = 16;
                playerUnits[activeIndex2].ready = false;
                targetX = playerUnits[activeIndex2].getX() + offsetX - camera.getScreenX();
                targetY = playerUnits[activeIndex2].getY() + offsetY - camera.getScreenY();
                framePhaseCounter = 0;
                delayCounter = 0;
                return var;
            }
            // A zero table entry falls through to phase 14 with pendingAction 14 instead of the
            // phase 16 effect.
            activeIndex = activeIndex2;
            phase = 14;
            pendingAction = 14;
            actionFrame = -1;
            playerUnits[activeIndex2].ready = false;
        } else {
            savedDirection = playerUnits[activeIndex2].spacing;
            actionFrame = 8;
            blinkTick = 0;
            // Both outcomes set phase 15 and clear attackPower; the only difference is whether
            // ready ends true, decided by the frameOrder entry at the unit's frameDuration.
            if (playerUnits[activeIndex2].frameOrder[playerUnits[activeIndex2].frameDuration] == 1) {
                playerUnits[activeIndex2].ready = true;
                phase = 15;
                attackPower = 0;
                pendingAction = -1;
                activeIndex = activeIndex2;
                return var;
            }
            playerUnits[activeIndex2].ready = false;
            phase = 15;
            attackPower = 0;
            pendingAction = -1;
            activeIndex = activeIndex2;
        }
        return var;
    }

    /**
     * Puts the current ally into a guarding state: records its tile cell, raises a hero stat,
     * marks its tile and ends its turn with state code 13. Always returns true.
     */
    private boolean defend() {

        System.gc();
        boolean var = true;
        if (backBuffer == null) {
            backBuffer = GameUtils.loadImage("/zhandou1/fangyu.png");
        }
        // clipY receives the tile column and totalFrames the tile row of the unit's current cell.
        playerUnits[activeIndex2].clipY = (playerUnits[activeIndex2].getX() + offsetX) / 16;
        playerUnits[activeIndex2].totalFrames = (playerUnits[activeIndex2].getY() + offsetY) / 16;
        // Adds 2 to column 1 of the hero's stat row and caps it at 8; for example 7 becomes 9 and
        // is clamped back to 8.
        Progress.heroStats[unitTypes[activeIndex2]][1] += 2;
        if (Progress.heroStats[unitTypes[activeIndex2]][1] >= 8) {
            Progress.heroStats[unitTypes[activeIndex2]][1] = 8;
        }
        // The unit's cell in tiles is set to 3; the death handlers write 0 when a unit leaves a
        // cell.
        tiles[(playerUnits[activeIndex2].getY() + offsetY) / 16][(playerUnits[activeIndex2].getX() + offsetX) / 16] = 3;
        // finished keeps this ally out of the later passes that look for allies still able to act.
        playerUnits[activeIndex2].finished = var;
        pendingAction = 13;
        phase = 13;
        actionFrame = -1;
        return var;
    }

    /**
     * Moves on after an enemy skill: the next enemy with a pending skill gets phase2 4, otherwise
     * the first ally still able to act gets phase2 1, otherwise the round closes.
     */
    private void selectNextEnemy() {
        hasPath = false;
        activeEnemy++;
        // Search starts after the enemy just handled, so each pending-skill enemy is visited once
        // per pass.
        for (int enemyIndex = activeEnemy; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (enemyUnits[enemyIndex].looping == true && enemyUnits[enemyIndex].reverse == false) {
                actionFrame = -1;
                phase = -1;
                pendingAction = 4;
                activeEnemy = enemyIndex;
                activeUnit = enemyUnits[activeEnemy];
                phase2 = 4;
                return;
            }
        }
        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            if (playerUnits[allyIndex].active == false && playerUnits[allyIndex].finished == false && playerUnits[allyIndex].looping == false) {
                phase2 = 1;
                pendingAction = 4;
                activeIndex2 = allyIndex;
                activeUnit = playerUnits[activeIndex2];
                phase = -1;
                allowMove = false;
                return;
            }
        }
        // Leaves activeIndex2 at the first living ally; with every ally dead it ends equal to
        // playerUnits.length.
        for (activeIndex2 = 0; activeIndex2 < playerUnits.length; activeIndex2++) {
            if (playerUnits[activeIndex2].active == false) {
                break;
            }
        }

        // Any living enemy without a pending skill means the round still has work, so control
        // returns with phase2 1 and allowMove cleared.
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (!(enemyUnits[enemyIndex].reverse == true) && !(enemyUnits[enemyIndex].looping == true)) {
                phase2 = 1;
                pendingAction = 4;
                activeUnit = playerUnits[activeIndex2];
                phase = -1;
                allowMove = false;
                return;
            }
        }

        // No enemy is left to act, so phase2 5 ends the round, resetFlags runs and every enemy's
        // pending-skill mark is cleared for the next round.
        pendingAction = 4;
        activeUnit = playerUnits[activeIndex2];
        phase2 = 5;
        resetFlags();
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            enemyUnits[enemyIndex].looping = false;
        }
    }

    /**
     * Finds the next living ally from activeIndex2; if none remains it either passes control to an
     * enemy with a pending skill or wraps to the first living ally, choosing phase2 by allowMove
     * and the enemies' state.
     */
    private void advanceTurn() {
        // activeIndex2 is bumped on each skipped ally while allyIndex advances too, so both stay
        // equal; starting at 1 with ally 1 dead and ally 2 alive, both reach 2 and the loop stops
        // there.
        for (int allyIndex = activeIndex2; allyIndex < playerUnits.length; allyIndex++) {
            if (playerUnits[allyIndex].active == false) {
                activeIndex2 = allyIndex;
                break;
            }
            activeIndex2++;
        }
        // Reaching playerUnits.length means no living ally remains at or after the starting index.
        if (activeIndex2 >= playerUnits.length) {
            // With allowMove set the order is: enemy with a pending skill (phase2 4), else any
            // idle living enemy (phase2 1), else round end (phase2 5).
            if (allowMove) {
                for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                    if (enemyUnits[enemyIndex].looping == true && enemyUnits[enemyIndex].reverse == false) {
                        actionFrame = -1;
                        phase = -1;
                        pendingAction = 4;
                        activeEnemy = enemyIndex;
                        activeUnit = enemyUnits[activeEnemy];
                        phase2 = 4;
                        return;
                    }
                }

                for (activeIndex2 = 0; activeIndex2 < playerUnits.length; activeIndex2++) {
                    if (playerUnits[activeIndex2].active == false) {
                        break;
                    }
                }

                for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                    if (!((enemyUnits[enemyIndex].reverse == true)) && !((enemyUnits[enemyIndex].looping == true))) {
                        phase2 = 1;
                        pendingAction = 4;
                        activeUnit = playerUnits[activeIndex2];
                        phase = -1;
                        allowMove = false;
                        return;
                    }
                }

                pendingAction = 4;
                activeUnit = playerUnits[activeIndex2];
                phase2 = 5;
                resetFlags();
                return;
            }

            // Without allowMove the first living ally is chosen before checking pending-skill
            // enemies, and the fallback is phase2 1 rather than a round end.
            for (activeIndex2 = 0; activeIndex2 < playerUnits.length; activeIndex2++) {
                if (playerUnits[activeIndex2].active == false) {
                    break;
                }
            }
            for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                if (enemyUnits[enemyIndex].looping == true && enemyUnits[enemyIndex].reverse == false) {
                    actionFrame = -1;
                    phase = -1;
                    pendingAction = 4;
                    activeEnemy = enemyIndex;
                    activeUnit = enemyUnits[activeEnemy];
                    phase2 = 4;
                    return;
                }
            }
            actionFrame = -1;
            phase = -1;
            pendingAction = 4;
            activeUnit = playerUnits[activeIndex2];
            phase2 = 1;
        } else {
            // A living ally was found: phase2 0 starts its turn unless dirty is set, in which case
            // the round ends through phase2 5.
            pendingAction = 4;
            activeUnit = playerUnits[activeIndex2];
            phase2 = 0;
            if (dirty) {
                phase2 = 5;
                resetFlags();
            }
        }
        // Reached only by the two paths that do not return early, clearing phase and actionFrame
        // for the next step.
        phase = -1;
        actionFrame = -1;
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
                        && !playerUnits[allyIndex].active) // Ally is alive
                {
                    // isWithinRange with 3 accepts allies at Manhattan tile distance 0, 1 or 2.
                    if (isWithinRange(enemyIndex, allyIndex, 3)) {
                        enemyUnits[enemyIndex].looping = true;
                        // When slot 0 is 0 the pick skips it and draws from slot 1 up to slots -
                        // 1; otherwise slot 0 can be drawn too.
                        randomRoll = unitSkills[enemyIndex][0] == 0
                                ? GameUtils.randomInt(1, unitStats[enemyIndex][9] - 1)
                                : GameUtils.randomInt(0, unitStats[enemyIndex][9] - 1);
                        enemyUnits[enemyIndex].frameDuration = unitSkills[enemyIndex][randomRoll];
                        enemyUnits[enemyIndex].dirty = false;

                        // The skillTable row is stat6 / 2 - 1, so stat6 must be at least 2; for
                        // example stat6 4 gives row 1.
                        int type = unitStats[enemyIndex][6] / 2 - 1;
                        // A 1 in skillTable marks the skill as directed: the enemy's dirty flag is
                        // set and it turns to face this ally.
                        if (skillTable[type][enemyUnits[enemyIndex].frameDuration] == 1) {
                            enemyUnits[enemyIndex].dirty = true;
                            setEnemyDirection(enemyIndex, allyIndex);
                        }
                        // The first ally in range ends the search, so each enemy targets at most
                        // one ally.
                        break;
                    } else if (unitSkills[enemyIndex][0] == 0) {
                        enemyUnits[enemyIndex].looping = true;
                        enemyUnits[enemyIndex].frameDuration = 0;
                    }
                }
            }
        }
    }

    /**
     * Sets the enemy's scale to the facing toward the ally using tile cells: 0 toward a smaller
     * row, 1 toward a larger row, 2 toward a smaller column, 3 toward a larger column. On a
     * diagonal it picks randomly between the two sides; on the same cell scale is left unchanged.
     */
    private void setEnemyDirection(int enemyIndex, int allyIndex) {
        //Same column handling
        if (((playerUnits[allyIndex].getX() + offsetX) / 16 == (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) > ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            enemyUnits[enemyIndex].scale = 1;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16 == (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) < ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            enemyUnits[enemyIndex].scale = 0;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) > ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16 == (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            enemyUnits[enemyIndex].scale = 3;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) < ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) == ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            enemyUnits[enemyIndex].scale = 2;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) < ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) < ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            // Ally at a smaller column and row: faces either 2 or 0.
            randomRoll = GameUtils.randomInt(0, 1);
            enemyUnits[enemyIndex].scale = (randomRoll == 0) ? 2 : 0;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) > ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) > ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            // Ally at a larger column and row: faces either 3 or 1.
            randomRoll = GameUtils.randomInt(0, 1);
            enemyUnits[enemyIndex].scale = (randomRoll == 0) ? 3 : 1;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) < ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) > ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            // Ally at a smaller column and larger row: the roll itself is the facing, 1 or 2.
            randomRoll = GameUtils.randomInt(1, 2);
            enemyUnits[enemyIndex].scale = randomRoll;
        } else if (((playerUnits[allyIndex].getX() + offsetX) / 16) > ((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16)
                && ((playerUnits[allyIndex].getY() + offsetY) / 16) < ((enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16)) {
            // Ally at a larger column and smaller row: faces either 3 or 0.
            randomRoll = GameUtils.randomInt(0, 1);
            enemyUnits[enemyIndex].scale = (randomRoll == 0) ? 3 : 0;
        }
    }

    /**
     * Picks an ally for the enemy by pixel Manhattan distance, storing it in bestTargets and
     * currentPiece and returning it. The ally at activeIndex2 replaces the choice whenever it is
     * reached, whatever its distance, and any other living ally replaces it only by beating
     * minDist, which starts from the previous call's value.
     */
    private int findNearestAlly(int enemyIndex) {
        damageLevels = null;
        // damageLevels is rebuilt each call with one slot per ally; dead allies keep 0.
        damageLevels = new int[playerUnits.length];

        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            if (playerUnits[allyIndex].active == false) {
                damageLevels[allyIndex] = (manhattanDistance(enemyUnits[enemyIndex].getX() + enemyOffsetX, enemyUnits[enemyIndex].getY() + enemyOffsetY,
                        playerUnits[allyIndex].getX() + offsetX, playerUnits[allyIndex].getY() + offsetY));
                // Example: minDist 40 left over, activeIndex2 = 0 at distance 90 and ally 1 at 50;
                // ally 0 sets minDist 90, ally 1 beats it, so ally 1 is returned.
                if (allyIndex == activeIndex2 || minDist > damageLevels[allyIndex]) {
                    minDist = damageLevels[allyIndex];
                    currentPiece = allyIndex;
                }
            }
        }
        // With no living ally, currentPiece keeps the previous call's value.
        bestTargets[enemyIndex] = currentPiece;
        return currentPiece;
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
     * Moves to the next ally after one has acted; with allowMove a living ally starts with phase2
     * 0, otherwise one still able to act gets phase2 2, and when none is left control passes to
     * the enemies or the round ends.
     */
    private void nextAlly() {
        hasPath = false;
        activeIndex2++;
        for (int allyIndex = activeIndex2; allyIndex < playerUnits.length; allyIndex++) {
            // allowMove lets the next living ally act even if finished or looping is set, and it
            // is cleared as soon as used.
            if (allowMove && playerUnits[allyIndex].active == false) {
                allowMove = false;
                activeIndex2 = allyIndex;
                pendingAction = 4;
                activeUnit = playerUnits[activeIndex2];
                phase2 = 0;
                return;
            }
        }
        // Same paired increment as in advanceTurn: activeIndex2 ends on the first ally that is
        // alive, not finished and not looping, or at playerUnits.length.
        for (int allyIndex = activeIndex2; allyIndex < playerUnits.length; allyIndex++) {
            if (playerUnits[allyIndex].active == false && playerUnits[allyIndex].finished == false && playerUnits[allyIndex].looping == false) {
                activeIndex2 = allyIndex;
                break;
            }
            activeIndex2++;
        }

        if (activeIndex2 < playerUnits.length) {
            phase = -1;
            pendingAction = 4;
            activeUnit = playerUnits[activeIndex2];
            phase2 = 2;
            return;
        }
        // No ally left while allowMove is set: the same enemy-skill, idle-enemy and round-end
        // checks as in advanceTurn.
        if (allowMove) {
            for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                if (enemyUnits[enemyIndex].looping == true && enemyUnits[enemyIndex].reverse == false) {
                    actionFrame = -1;
                    phase = -1;
                    pendingAction = 4;
                    activeEnemy = enemyIndex;
                    activeUnit = enemyUnits[activeEnemy];
                    phase2 = 4;
                    return;
                }
            }

            for (activeIndex2 = 0; activeIndex2 < playerUnits.length; activeIndex2++) {
                if (playerUnits[activeIndex2].active == false) {
                    break;
                }
            }

            for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
                if (!((enemyUnits[enemyIndex].reverse == true)) && !((enemyUnits[enemyIndex].looping == true))) {
                    phase2 = 1;
                    pendingAction = 4;
                    activeUnit = playerUnits[activeIndex2];
                    phase = -1;
                    allowMove = false;
                    return;
                }
            }

            pendingAction = 4;
            activeUnit = playerUnits[activeIndex2];
            phase2 = 5;
            resetFlags();
            return;
        }

        // Allies are done without allowMove, so the enemy movement pass starts from index 0 and
        // dirty is set, which makes advanceTurn end the round when it next finds a living ally.
        activeIndex2 = 0;
        activeEnemy = 0;
        dirty = true;
        // activeEnemy ends on the first living enemy with no pending skill, or at
        // enemyUnits.length if there is none.
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (!(enemyUnits[enemyIndex].reverse == true) && !(enemyUnits[enemyIndex].looping == true)) {
                activeEnemy = enemyIndex;

                break;
            }
            activeEnemy++;
        }

        // No enemy needs to move: the first living ally is selected and phase2 5 ends the round.
        if (activeEnemy == enemyUnits.length) {
            for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
                if (playerUnits[allyIndex].active == false) {
                    activeIndex2 = allyIndex;
                    break;
                }
            }
            phase2 = 5;
            pendingAction = 4;
            activeUnit = playerUnits[activeIndex2];
            phase = -1;
            return;
        }
        // phase2 3 starts the movement turn of the chosen enemy.
        pendingAction = 4;
        activeUnit = enemyUnits[activeEnemy];
        phase2 = 3;
        actionFrame = -1;
        phase = -1;
    }

    /**
     * Advances activeEnemy to the next living enemy without a pending skill and gives it phase2 3;
     * after the last one it resets to 0 and lets advanceTurn pick the next ally.
     */
    private void nextEnemy() {
        hasPath = false;
        activeEnemy++;
        // Same paired-increment scan as in nextAlly, so activeEnemy ends at enemyUnits.length when
        // no candidate remains.
        for (int enemyIndex = activeEnemy; enemyIndex < enemyUnits.length; enemyIndex++) {
            if (!(enemyUnits[enemyIndex].reverse == true) && !(enemyUnits[enemyIndex].looping == true)) {
                activeEnemy = enemyIndex;
                break;
            }
            activeEnemy++;
        }
        if (activeEnemy < enemyUnits.length) {
            phase = -1;
            pendingAction = 4;
            activeUnit = enemyUnits[activeEnemy];
            phase2 = 3;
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
        if (unitStats[enemyIndex][0] < 0 && !(enemyUnits[enemyIndex].reverse == true)) {
            enemyUnits[enemyIndex].reverse = true;
            enemyUnits[enemyIndex].setActive(false);
            // The enemy's cell is cleared to 0 before the sprite moves off-screen to (-100, -100),
            // so the cell is computed from its last real position.
            tiles[(enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16][(enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16] = 0;
            enemyUnits[enemyIndex].setPosition(-100, -100);

            cursorX2++;
        }
        // Once every enemy piece is inactive, hand out the rewards
        if (cursorX2 == enemyUnits.length) {

            // Sums run over all enemies and add to the existing values of frame, counter and
            // livingAllies, so these must start at zero for the totals to cover this battle only.
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                frame += unitStats[idx][10];
                counter += unitStats[idx][1];
            }

            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (playerUnits[idx].active == false) {
                    livingAllies++;
                }
            }

            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (!playerUnits[idx].active) {
                    activeIndex2 = idx;
                    break;
                }
            }

            // One third of the summed HP caps goes to GameData.tileMap[0][1]; a sum of 300 adds
            // 100.
            counter /= 3;
            GameData.tileMap[0][1] += counter;
            // Experience is three times the column-10 sum split among living allies; a sum of 40
            // with 2 allies gives 60 each. At least one living ally is assumed, since Java integer
            // division by zero throws ArithmeticException.
            expGained = (frame * 3) / livingAllies;
            pendingAction = 17;
            phase = 17;
            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (playerUnits[idx].active == false) {
                    // Each living ally's damageTotals entry grows by the share times
                    // GameData.difficulty before upgradeUnit runs with that hero's cooldowns
                    // value.
                    GameData.damageTotals[unitTypes[idx]] += expGained * GameData.difficulty;
                    upgradeUnit(GameData.cooldowns[unitTypes[idx]], idx);
                }
            }
            actionFrame = -1;
            return true;
        }

        return false;
    }

    /**
     * Marks the ally dead once its hero HP drops below zero and returns true only when cursorY2
     * shows every ally is dead.
     */
    private boolean handleAllyDeath(int pieceIndex) {
        // Handle cases where a piece has died
        if (Progress.heroStats[unitTypes[pieceIndex]][0] < 0) {
            playerUnits[pieceIndex].active = true;
            tiles[(playerUnits[pieceIndex].getY() + offsetY) / 16][(playerUnits[pieceIndex].getX() + offsetX) / 16] = 0;
            playerUnits[pieceIndex].setPosition(-100, -100);
            // HP is reset to 0, which is not below zero, so a later call does not count this ally
            // a second time.
            Progress.heroStats[unitTypes[pieceIndex]][0] = 0;

            cursorY2++;
        }
        if (cursorY2 == playerUnits.length) {
            actionFrame = -1;
            return true;
        }

        return false;
    }

    /**
     * Returns maxRange - usedRange clamped at 0 and leaves the unclamped value in lastDiff; 5 and
     * 7 give lastDiff -2 and a result of 0.
     */
    private int remainingDistance(int maxRange, int usedRange) {
        lastDiff = (maxRange - usedRange);
        if (lastDiff >= 0) {
            return lastDiff;
        }
        return 0;
    }

    /**
     * True when the target lies straight ahead of the unit's spacing direction within range tiles:
     * 2 means a smaller y, 3 a larger y, 1 a larger x, 0 a smaller x. With spacing 2, y1 5, y2 3
     * and range 3 the gap is 2, so it is true.
     */
    private static boolean isInAttackLine(TiledSprite unit, int x1, int y1, int x2, int y2, int range) {
        // Check for vertical line of attack
        if (unit.spacing == 2 && x1 == x2) {
            int dY = y1 - y2;
            if (dY > 0 && dY <= range) return true;
        }
        // Check for vertical line of attack (downward)
        if (unit.spacing == 3 && x1 == x2) {
            int dY = y2 - y1;
            if (dY > 0 && dY <= range) return true;
        }
        // Check for horizontal line of attack (right)
        if (unit.spacing == 1 && y1 == y2) {
            int dX = x2 - x1;
            if (dX > 0 && dX <= range) return true;
        }
        // Check for horizontal line of attack (left)
        if (unit.spacing == 0 && y1 == y2) {
            int dX = x1 - x2;
            if (dX > 0 && dX <= range) return true;
        }
        return false;
    }

    /**
     * Builds this turn's path for every living enemy without a pending skill, then finds the
     * longest enemy and ally paths, sets moveAvailable from them, counts enemies that will not
     * move and hands over with pendingAction 5.
     */
    private void planMoves() {
        phase = -1;
        blockedCount = 0;

        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            playerUnits[allyIndex].solid = false;
            playerUnits[allyIndex].ticksPerFrame = 0;
            playerUnits[allyIndex].originX = 0;
        }

        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            enemyUnits[enemyIndex].columnCount = 0;
            enemyUnits[enemyIndex].rowCount = 0;
            enemyUnits[enemyIndex].ticksPerFrame = 0;
            // The path finder's counters are cleared for every enemy, so no path state carries
            // over from the previous enemy.
            pathFinder.outIndex = 0;
            pathFinder.stepCount = 0;
            pathFinder.pathLen = 0;
            enemyUnits[enemyIndex].tickCount = 0;

            if (!(enemyUnits[enemyIndex].reverse == true) && !(enemyUnits[enemyIndex].looping == true)) {
                // stat7 values 1 and 2 take the line-of-fire route below; any other value walks
                // straight toward the chosen ally with stat5 passed to blockPiece.
                if (!(unitStats[enemyIndex][7] == 1) && !(unitStats[enemyIndex][7] == 2)) {
                    findNearestAlly(enemyIndex);
                    blockPiece(enemyIndex, unitStats[enemyIndex][5],
                            (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16, (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                            (playerUnits[currentPiece].getX() + offsetX) / 16, (playerUnits[currentPiece].getY() + offsetY) / 16, false);
                } else {
                    findNearestAlly(enemyIndex);
                    // The line check uses stat6 + 1 tiles as its reach between the enemy and its
                    // chosen ally.
                    if (isInLine((enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16,
                            (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                            (playerUnits[currentPiece].getX() + offsetX) / 16, (playerUnits[currentPiece].getY() + offsetY) / 16, unitStats[enemyIndex][6] + 1)) {
                        randomRoll = GameUtils.randomInt(0, 9);
                        if (randomRoll >= 0) {
                            if (unitStats[enemyIndex][7] == 1) {
                                // stat7 1 calls findDetour with 2 and 1, stat7 2 with 3 and 2; on
                                // success tickCount holds the number of candidate cells in
                                // frameSequences and one is chosen at random as the destination.
                                if (findDetour(enemyIndex, 2, 1)) {
                                    randomRoll = GameUtils.randomInt(0, enemyUnits[enemyIndex].tickCount - 1);
                                    blockPiece(enemyIndex, unitStats[enemyIndex][5],
                                            (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16, (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                                            enemyUnits[enemyIndex].frameSequences[randomRoll][0], enemyUnits[enemyIndex].frameSequences[randomRoll][1], true);
                                } else {
                                    advanceOrBlock(enemyIndex);
                                }
                            } else if (unitStats[enemyIndex][7] == 2) {
                                if (findDetour(enemyIndex, 3, 2)) {

                                    randomRoll = GameUtils.randomInt(0, enemyUnits[enemyIndex].tickCount - 1);
                                    blockPiece(enemyIndex, unitStats[enemyIndex][5],
                                            (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16, (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                                            enemyUnits[enemyIndex].frameSequences[randomRoll][0], enemyUnits[enemyIndex].frameSequences[randomRoll][1], true);
                                } else {
                                    advanceOrBlock(enemyIndex);
                                }
                            }
                        } else {
                            blockPiece(enemyIndex, unitStats[enemyIndex][5],
                                    (enemyUnits[enemyIndex].getX() + enemyOffsetX) / 16, (enemyUnits[enemyIndex].getY() + enemyOffsetY) / 16,
                                    (playerUnits[currentPiece].getX() + offsetX) / 16, (playerUnits[currentPiece].getY() + offsetY) / 16, false);
                        }
                    } else {
                        advanceOrBlock(enemyIndex);
                    }
                }
                // Take over the path just computed by the path finder
                enemyUnits[enemyIndex].frameOffsets = null;
                enemyUnits[enemyIndex].frameOffsets = new int[pathFinder.result.length][2];
                enemyUnits[enemyIndex].frameOffsets = pathFinder.result;
                enemyUnits[enemyIndex].rowCount = enemyUnits[enemyIndex].columnCount = 0;
                enemyUnits[enemyIndex].ticksPerFrame = 0;
                enemyUnits[enemyIndex].solid = false;
                enemyUnits[enemyIndex].tickCount = 0;
                enemyUnits[enemyIndex].frameSequences = null;
            }
        }

        enemyPathLengths = null;
        enemyPathLengths = new int[enemyUnits.length];
        enemyLeaderIndex = 0;
        attackCount = 0;
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            // Collidable enemies are skipped when picking the longest path; ties go to the later
            // enemy because of the <= test.
            if (!(enemyUnits[enemyIndex].reverse == true) && !(enemyUnits[enemyIndex].collidable == true) && !(enemyUnits[enemyIndex].looping == true)) {
                enemyPathLengths[enemyIndex] = enemyUnits[enemyIndex].frameOffsets.length;
                // Example: path lengths 3, 5 and 5 leave enemyLeaderIndex 5 and attackCount 2.
                if (enemyLeaderIndex <= enemyPathLengths[enemyIndex]) {
                    enemyLeaderIndex = enemyPathLengths[enemyIndex];
                    attackCount = enemyIndex;
                }
            }
        }

        allyPathLengths = null;
        allyPathLengths = new int[playerUnits.length];
        maxAllyPath = 0;
        maxAllyIndex = 0;
        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            if (!(playerUnits[allyIndex].active == true) && !(playerUnits[allyIndex].finished == true) && !(playerUnits[allyIndex].looping == true)) {
                // An ally's path length is its collisionBoxes length, counted only for allies
                // alive, not finished and not looping.
                allyPathLengths[allyIndex] = playerUnits[allyIndex].collisionBoxes.length;
                if ((maxAllyPath <= allyPathLengths[allyIndex])) {
                    maxAllyPath = allyPathLengths[allyIndex];
                    maxAllyIndex = allyIndex;
                }
            }

        }

        // The comparison does not depend on the ally, so moveAvailable ends true when some ally
        // can act and maxAllyPath is at least enemyLeaderIndex, and false otherwise; with
        // maxAllyPath 4 and enemyLeaderIndex 6 it is false. With no allies it keeps its old value.
        for (int allyIndex = 0; allyIndex < playerUnits.length; allyIndex++) {
            if (!(playerUnits[allyIndex].active == true) && !(playerUnits[allyIndex].finished == true) && !(playerUnits[allyIndex].looping == true)) {
                if ((maxAllyPath >= enemyLeaderIndex ? true : false)) {
                    moveAvailable = true;
                    break;
                }
            }
            moveAvailable = false;
        }

        // blockedCount counts enemies that are dead or hold a pending skill, the ones that got no
        // path this turn.
        for (int enemyIndex = 0; enemyIndex < enemyUnits.length; enemyIndex++) {
            if ((enemyUnits[enemyIndex].reverse == true) || (enemyUnits[enemyIndex].looping == true)) {
                blockedCount++;
            }
        }

        pendingAction = 5;
        actionFrame = -1;
    }

    /**
     * Carries out the skill in the active enemy's frameDuration: 0 heals and moves to the next
     * enemy, 4 to 9 go to enemyAttack with that id, and any other value leaves all state
     * unchanged.
     */
    private void processPendingAction() {
        int i6 = 0;
        switch (i6 = enemyUnits[activeEnemy].frameDuration) {
            case 0:
                // Restore 500 HP (capped at max HP)
                unitStats[activeEnemy][0] += 500;
                // Example: HP 800 with cap 1000 becomes 1300 and is clamped to 1000.
                if (unitStats[activeEnemy][0] >= unitStats[activeEnemy][1]) {
                    unitStats[activeEnemy][0] = unitStats[activeEnemy][1];
                }
                pendingAction = -1;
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
                enemyAttack(i6);
                break;
            default:
                break;
        }
    }

}
