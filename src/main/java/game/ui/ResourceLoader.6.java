/*
 * Runs a grid battle on a Canvas, with player and enemy units as TiledSprites placed on a map of
 * 16-pixel tiles. Enemy turns ask the PathFinder for a route, try a side tile next to the targeted
 * player, or mark themselves blocked. They record waypoints, facing and tile occupancy on the
 * sprites and in the shared tiles grid. After movement, updatePieces snaps every unit to the grid,
 * rewrites occupancy, picks the next unmoved player and sets the next phase. The camera follows a
 * unit in two steps: computeScrollTarget stores a target on the sprite's speed and delay, and
 * scrollToward then steps the cursorX/cursorY pair toward it.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.data.TileMap;
import game.data.TiledSprite;
import game.data2.GameData;
import game.data2.GameUtils;

public final class ResourceLoader
extends Canvas
implements Runnable {
    /**
     * Occupancy grid indexed [row][col]; this class writes 0 for a free tile, 2 under an enemy and
     * 3 under a player, and movement checks only accept tiles holding 0.
     */
    short[][] tiles;
    private TiledSprite[] playerUnits;
    private TiledSprite[] enemyUnits;
    private TiledSprite trackedUnit;
    private PathFinder pathFinder;
    public Image backImage;
    private Graphics graphics;
    private int[] unitTypes;
    private int[] attackRanges;
    private int[] delays;
    /**
     * Player pixel positions plus these offsets, divided by 16, give tile indices. For example, x
     * 40 with offsetX 8 gives column 3.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Enemy counterpart of offsetX/offsetY, used in every enemy pixel-to-tile conversion.
     */
    private int enemyOffsetX;
    private int enemyOffsetY;
    private int actionIndex;
    private int cellSizeY;
    private int cellSize;
    private int margin;
    /**
     * Scroll position of the camera, compared against a sprite's speed (x) and delay (y) by
     * scrollToward and reloaded from the active unit in updatePieces.
     */
    private int cursorX;
    private int cursorY;
    private int leftBound;
    private int phaseTimer;
    private int phaseLimit;
    private int bottomBound;
    /**
     * Counts enemies that found no route this turn; it is only incremented here.
     */
    private int blockedCount;
    private int[][] unitStats;
    private int[][] unitSkills;
    private int counter;
    private int frame;
    private int activeIndex3;
    private int randomRoll;
    private boolean hasPath;
    private boolean gameOver;
    private boolean dirty;
    private boolean allowMove;
    private int animFrame;
    private int animSpeed;
    /**
     * For each enemy index, the index into playerUnits that updatePieces turns that enemy toward.
     */
    private int[] bestTargets;
    private int[] enemyPathLengths;
    private int[] allyPathLengths;
    private int menuCol;
    private int menuRow;
    private int activeIndex2;
    private boolean dialogOpen;
    private boolean assetsLoaded;
    /**
     * Indexed by 3 minus a unit's spacing value: spacing 0 uses entry 3, 1 uses 2, 2 uses 1 and 3
     * uses 0.
     */
    private int[][] directionFrames;
    public TileMap camera;
    private int actionFrame;
    private Image[] effectImages;
    private Image backBuffer;
    boolean confirmed;
    private int phase;
    private int pendingState;
    private int[] damageLevels;
    private int currentPiece;
    private int[] moveRanges;

    /**
     * If no route is found, the enemy stays where it is: it becomes collidable, stops moving and
     * keeps its tile marked as enemy-occupied.
     */
    private void blockPiece(int i, int spriteAX, int spriteAY, int spriteBX, int spriteBY, int dist, boolean force) {
        if (!this.pathFinder.findPath(spriteAX, spriteAY, spriteBX, spriteBY, dist, force, this.tiles)) {
            this.enemyUnits[i].collidable = true;
            this.enemyUnits[i].moveMode = 0;
            this.tiles[(this.enemyUnits[i].getY() + this.enemyOffsetY) / 16][(this.enemyUnits[i].getX() + this.enemyOffsetX) / 16] = 2;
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
     * The target is read from currentPiece right after findNearestAlly runs. Column 6 of unitStats
     * is the range passed to the path search.
     */
    private void advanceOrBlock(int attackerIndex) {
        this.findNearestAlly(attackerIndex);
        int range = this.unitStats[attackerIndex][6];
        if (this.pathFinder.findPath(range,
                (this.enemyUnits[attackerIndex].getX() + this.enemyOffsetX) / 16,
                (this.enemyUnits[attackerIndex].getY() + this.enemyOffsetY) / 16,
                this.playerUnits[this.currentPiece].clipY,
                this.playerUnits[this.currentPiece].totalFrames,
                false, this.tiles)) {
            // With a route found, the attacker's current tile is freed so other units can plan
            // through it before this one moves.
            this.tiles[(this.enemyUnits[attackerIndex].getY() + this.enemyOffsetY) / 16][(this.enemyUnits[attackerIndex].getX() + this.enemyOffsetX) / 16] = 0;
        } else {
            this.enemyUnits[attackerIndex].moveMode = 0;
            // Without a route, the attacker's tile stays occupied and it is counted as blocked.
            this.tiles[(this.enemyUnits[attackerIndex].getY() + this.enemyOffsetY) / 16][(this.enemyUnits[attackerIndex].getX() + this.enemyOffsetX) / 16] = 2;
            ++this.blockedCount;
        }
    }

    // Looks for a free tile beside the target unit on the attacker's side and stores it as the attacker's next waypoint.
    private boolean findDetour(int attackerIndex, int defenseVal, int sideOffset) {
        // The target is read from currentPiece after findNearestAlly runs. The waypoint is written
        // at index tickCount of a two-row array, so tickCount must be 0 or 1 and defenseVal at
        // least 2, or the stores throw.
        this.findNearestAlly(attackerIndex);
        this.enemyUnits[attackerIndex].frameSequences = null;
        // The sequence array is replaced before any branch runs, so a false result still leaves an
        // empty array in place of the old waypoints.
        this.enemyUnits[attackerIndex].frameSequences = new int[2][defenseVal];
        int defenderRow = (this.playerUnits[this.currentPiece].getY() + this.offsetY) / 16;
        int defenderCol = (this.playerUnits[this.currentPiece].getX() + this.offsetX) / 16;
        int enemyCol = (this.enemyUnits[attackerIndex].getX() + this.enemyOffsetX) / 16;
        int enemyRow = (this.enemyUnits[attackerIndex].getY() + this.enemyOffsetY) / 16;
        // Enemy in the same row, to the right of the defender. The candidate tile is defenseVal
        // columns right of the defender and sideOffset rows up, then down. For example, defender
        // (row 5, col 4), defenseVal 2 and sideOffset 1 try tiles[4][6], then tiles[6][6].
        if (enemyRow == defenderRow && enemyCol > defenderCol) {
            if (defenderRow - sideOffset > 0 && defenderCol + defenseVal < this.tiles.length - 1 && this.tiles[defenderRow - sideOffset][defenderCol + defenseVal] == 0) {
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][1] = defenderRow - sideOffset;
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][0] = defenderCol + defenseVal;
                ++this.enemyUnits[attackerIndex].tickCount;
                // originY records the facing for updatePieces: 1 means facing left toward the
                // defender, matching the spacing values used in turnToward.
                this.enemyUnits[attackerIndex].originY = 1;
                this.enemyUnits[attackerIndex].hasPath = true;
                return true;
            }
            if (defenderRow + sideOffset < this.tiles.length - 1 && defenderCol + defenseVal < this.tiles.length - 1 && this.tiles[defenderRow + sideOffset][defenderCol + defenseVal] == 0) {
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][1] = defenderRow + sideOffset;
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][0] = defenderCol + defenseVal;
                ++this.enemyUnits[attackerIndex].tickCount;
                this.enemyUnits[attackerIndex].originY = 1;
                this.enemyUnits[attackerIndex].hasPath = true;
                return true;
            }
        } else if (enemyRow == defenderRow && enemyCol < defenderCol) {
            if (defenderRow - sideOffset > 0 && defenderCol - defenseVal > 0 && this.tiles[defenderRow - sideOffset][defenderCol - defenseVal] == 0) {
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][1] = defenderRow - sideOffset;
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][0] = defenderCol - defenseVal;
                ++this.enemyUnits[attackerIndex].tickCount;
                this.enemyUnits[attackerIndex].originY = 0;
                this.enemyUnits[attackerIndex].hasPath = true;
                return true;
            }
            if (defenderRow + sideOffset < this.tiles.length - 1 && defenderCol - defenseVal > 0 && this.tiles[defenderRow + sideOffset][defenderCol - defenseVal] == 0) {
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][1] = defenderRow + sideOffset;
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][0] = defenderCol - defenseVal;
                ++this.enemyUnits[attackerIndex].tickCount;
                this.enemyUnits[attackerIndex].originY = 0;
                this.enemyUnits[attackerIndex].hasPath = true;
                return true;
            }
        } else if (enemyRow > defenderRow && enemyCol == defenderCol) {
            if (defenderCol - sideOffset > 0 && defenderRow + defenseVal < this.tiles.length - 1 && this.tiles[defenderRow + defenseVal][defenderCol - sideOffset] == 0) {
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][1] = defenderRow + defenseVal;
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][0] = defenderCol - sideOffset;
                ++this.enemyUnits[attackerIndex].tickCount;
                this.enemyUnits[attackerIndex].originY = 3;
                this.enemyUnits[attackerIndex].hasPath = true;
                return true;
            }
            if (defenderCol + sideOffset < this.tiles.length - 1 && defenderRow + defenseVal < this.tiles.length - 1 && this.tiles[defenderRow + defenseVal][defenderCol + sideOffset] == 0) {
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][1] = defenderRow + defenseVal;
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][0] = defenderCol + sideOffset;
                ++this.enemyUnits[attackerIndex].tickCount;
                this.enemyUnits[attackerIndex].originY = 3;
                this.enemyUnits[attackerIndex].hasPath = true;
                return true;
            }
        } else if (enemyRow < defenderRow && enemyCol == defenderCol) {
            if (defenderCol - sideOffset > 0 && defenderRow - defenseVal > 0 && this.tiles[defenderRow - defenseVal][defenderCol - sideOffset] == 0) {
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][1] = defenderRow - defenseVal;
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][0] = defenderCol - sideOffset;
                ++this.enemyUnits[attackerIndex].tickCount;
                this.enemyUnits[attackerIndex].originY = 2;
                this.enemyUnits[attackerIndex].hasPath = true;
                return true;
            }
            if (defenderCol + sideOffset < this.tiles.length - 1 && defenderRow - defenseVal > 0 && this.tiles[defenderRow - defenseVal][defenderCol + sideOffset] == 0) {
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][1] = defenderRow - defenseVal;
                this.enemyUnits[attackerIndex].frameSequences[this.enemyUnits[attackerIndex].tickCount][0] = defenderCol + sideOffset;
                ++this.enemyUnits[attackerIndex].tickCount;
                this.enemyUnits[attackerIndex].originY = 2;
                this.enemyUnits[attackerIndex].hasPath = true;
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
        int i2;
        // Players that are looping or already exactly on a tile boundary are left alone.
        for (i2 = 0; i2 < this.playerUnits.length; ++i2) {
            if (this.playerUnits[i2].looping || (this.playerUnits[i2].getX() + this.offsetX) % 16 == 0 && (this.playerUnits[i2].getY() + this.offsetY) % 16 == 0) continue;
            if (this.playerUnits[i2].moveMode == 1) {
                ResourceLoader resourceLoader;
                int j;
                // Moving down, the remaining pixels to the next boundary are split into
                // animFrame-sized steps. For example, y+offsetY 37 gives row 2, 48 - 37 = 11
                // pixels, and with animFrame 4 that is 2 steps. The unit lands exactly only when
                // animFrame divides the gap.
                int n = (this.playerUnits[i2].getY() + this.offsetY) / 16;
                int n2 = 16 * (n + 1) - (this.playerUnits[i2].getY() + this.offsetY);
                int n3 = n2 / this.animFrame;
                for (j = 0; j < n3; ++j) {
                    // Only player 0 passes true to the move helpers.
                    boolean bl = i2 == 0;
                    resourceLoader = this;
                    TiledSprite tiledSprite = this.playerUnits[i2];
                    resourceLoader.moveDown(tiledSprite, bl, this.offsetY, this.animFrame);
                    this.playerUnits[i2].nextFrame();
                }
            }
            // Modes 2 and 4 move back to the current boundary, so the step count is the pixel
            // remainder modulo 16 divided by animFrame.
            if (this.playerUnits[i2].moveMode == 2) {
                int n4 = this.playerUnits[i2].getY() + this.offsetY;
                int n5 = 16;
                int n6 = (n4 - n4 / n5 * n5) / this.animFrame;
                for (i = 0; i < n6; ++i) {
                    this.playerUnits[i2].nextFrame();
                    boolean bl = i2 == 0;
                    TiledSprite tiledSprite = this.playerUnits[i2];
                    this.moveUp(tiledSprite, bl, this.offsetY, this.animFrame);
                }
            }
            // For players, mode 1 is down, 2 up, 3 right and 4 left.
            if (this.playerUnits[i2].moveMode == 3) {
                int n = (this.playerUnits[i2].getX() + this.offsetX) / 16;
                int n7 = 16 * (n + 1) - (this.playerUnits[i2].getX() + this.offsetX);
                int n8 = n7 / this.animFrame;
                for (i = 0; i < n8; ++i) {
                    this.playerUnits[i2].nextFrame();
                    boolean bl = i2 == 0;
                    TiledSprite tiledSprite = this.playerUnits[i2];
                    this.moveRight(tiledSprite, bl, this.offsetX, this.animFrame);
                }
            }
            if (this.playerUnits[i2].moveMode != 4) continue;
            int n9 = this.playerUnits[i2].getX() + this.offsetX;
            int n10 = 16;
            int n11 = (n9 - n9 / n10 * n10) / this.animFrame;
            for (i = 0; i < n11; ++i) {
                this.playerUnits[i2].nextFrame();
                boolean bl = i2 == 0;
                TiledSprite tiledSprite = this.playerUnits[i2];
                this.moveLeft(tiledSprite, bl, this.offsetX, this.animFrame);
            }
        }
        // Enemies use animSpeed and a different mode mapping: 1 left, 2 right, 3 up, 4 down.
        // Enemies flagged reverse or looping are skipped entirely, including the occupancy update
        // below.
        for (i2 = 0; i2 < this.enemyUnits.length; ++i2) {
            if (this.enemyUnits[i2].reverse || this.enemyUnits[i2].looping) continue;
            if ((this.enemyUnits[i2].getX() + this.enemyOffsetX) % 16 == 0 && (this.enemyUnits[i2].getY() + this.enemyOffsetY) % 16 == 0) {
                this.enemyUnits[i2].setSequenceIndex(2);
            } else {
                int j;
                if (this.enemyUnits[i2].moveMode == 1) {
                    int n = (this.enemyUnits[i2].getX() + this.enemyOffsetX) / 16;
                    int n12 = this.enemyUnits[i2].getX() + this.enemyOffsetX;
                    int n13 = 16;
                    int n14 = (n12 - n * n13) / this.animSpeed;
                    for (i = 0; i < n14; ++i) {
                        this.enemyUnits[i2].nextFrame();
                        this.moveLeft(this.enemyUnits[i2], false, this.enemyOffsetX, this.animSpeed);
                    }
                }
                if (this.enemyUnits[i2].moveMode == 2) {
                    int n = (this.enemyUnits[i2].getX() + this.enemyOffsetX) / 16;
                    int n15 = 16 * (n + 1) - (this.enemyUnits[i2].getX() + this.enemyOffsetX);
                    int n16 = n15 / this.animSpeed;
                    for (j = 0; j < n16; ++j) {
                        this.enemyUnits[i2].nextFrame();
                        this.moveRight(this.enemyUnits[i2], false, this.enemyOffsetX, this.animSpeed);
                    }
                }
                if (this.enemyUnits[i2].moveMode == 3) {
                    int n17 = this.enemyUnits[i2].getY() + this.enemyOffsetY;
                    int n18 = 16;
                    int n19 = (n17 - n17 / n18 * n18) / this.animSpeed;
                    for (i = 0; i < n19; ++i) {
                        this.enemyUnits[i2].nextFrame();
                        this.moveUp(this.enemyUnits[i2], false, this.enemyOffsetY, this.animSpeed);
                    }
                }
                if (this.enemyUnits[i2].moveMode == 4) {
                    j = (this.enemyUnits[i2].getY() + this.enemyOffsetY) / 16;
                    int n20 = 16 * (j + 1) - (this.enemyUnits[i2].getY() + this.enemyOffsetY);
                    int n21 = n20 / this.animSpeed;
                    for (int j2 = 0; j2 < n21; ++j2) {
                        ResourceLoader resourceLoader;
                        this.enemyUnits[i2].nextFrame();
                        TiledSprite tiledSprite = this.enemyUnits[i2];
                        resourceLoader = this;
                        resourceLoader.moveDown(tiledSprite, false, this.enemyOffsetY, this.animSpeed);
                    }
                }
            }
            // An enemy that planned a detour takes the facing stored in originY. The others face
            // their best target through turnToward.
            if (this.enemyUnits[i2].hasPath) {
                this.enemyUnits[i2].spacing = this.enemyUnits[i2].originY;
                if (this.enemyUnits[i2].spacing == 2) {
                    this.enemyUnits[i2].setSequence(this.directionFrames[1]);
                    this.enemyUnits[i2].setSequenceIndex(2);
                } else if (this.enemyUnits[i2].spacing == 1) {
                    this.enemyUnits[i2].setSequence(this.directionFrames[2]);
                    this.enemyUnits[i2].setSequenceIndex(2);
                } else if (this.enemyUnits[i2].spacing == 0) {
                    this.enemyUnits[i2].setSequence(this.directionFrames[3]);
                    this.enemyUnits[i2].setSequenceIndex(2);
                } else if (this.enemyUnits[i2].spacing == 3) {
                    this.enemyUnits[i2].setSequence(this.directionFrames[0]);
                    this.enemyUnits[i2].setSequenceIndex(2);
                }
            } else {
                this.randomRoll = GameUtils.randomInt(1, 100);
                // This test passes for any roll of 1 or more, so the turn happens whenever
                // randomInt returns such a value.
                if (this.randomRoll > 0) {
                    this.turnToward(i2, (this.playerUnits[this.bestTargets[i2]].getX() + this.offsetX) / 16, (this.playerUnits[this.bestTargets[i2]].getY() + this.offsetY) / 16);
                }
            }
            // Occupancy is rewritten only after the snap, so the tile matches the final grid
            // position.
            this.tiles[(this.enemyUnits[i2].getY() + this.enemyOffsetY) / 16][(this.enemyUnits[i2].getX() + this.enemyOffsetX) / 16] = 2;
            this.enemyUnits[i2].ticksPerFrame = 0;
            this.enemyUnits[i2].autoPlay = false;
            this.enemyUnits[i2].collidable = false;
            this.enemyUnits[i2].setSequenceIndex(2);
        }
        // Unmoved players get their idle facing frame and mark their tile as player-occupied.
        for (i2 = 0; i2 < this.playerUnits.length; ++i2) {
            if (this.playerUnits[i2].active) continue;
            if (this.playerUnits[i2].spacing == 3) {
                this.playerUnits[i2].setSequence(this.directionFrames[0]);
                this.playerUnits[i2].setSequenceIndex(2);
            }
            if (this.playerUnits[i2].spacing == 2) {
                this.playerUnits[i2].setSequence(this.directionFrames[1]);
                this.playerUnits[i2].setSequenceIndex(2);
            }
            if (this.playerUnits[i2].spacing == 1) {
                this.playerUnits[i2].setSequence(this.directionFrames[2]);
                this.playerUnits[i2].setSequenceIndex(2);
            }
            if (this.playerUnits[i2].spacing == 0) {
                this.playerUnits[i2].setSequence(this.directionFrames[3]);
                this.playerUnits[i2].setSequenceIndex(2);
            }
            this.tiles[(this.playerUnits[i2].getY() + this.offsetY) / 16][(this.playerUnits[i2].getX() + this.offsetX) / 16] = 3;
            this.playerUnits[i2].autoPlay = false;
            this.playerUnits[i2].ticksPerFrame = 0;
        }
        // The scan starts at the current activeIndex2 and moves forward to the first player not
        // yet active, so earlier players are never chosen again.
        for (i2 = this.activeIndex2; i2 < this.playerUnits.length; ++i2) {
            if (!this.playerUnits[i2].active) {
                this.activeIndex2 = i2;
                break;
            }
            ++this.activeIndex2;
        }
        // The cursor takes the scroll target stored on the chosen player.
        this.cursorX = this.playerUnits[this.activeIndex2].speed;
        this.cursorY = this.playerUnits[this.activeIndex2].delay;
        // A player that is neither looping nor finished sends control to phase 8, with 7 queued.
        // Otherwise the phase is -1 with 8 queued.
        if (!this.playerUnits[this.activeIndex2].looping && !this.playerUnits[this.activeIndex2].finished) {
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
        int mx = this.playerUnits[this.activeIndex2].getX() + this.offsetX - this.camera.getScreenX();
        int my = this.playerUnits[this.activeIndex2].getY() + this.offsetY - this.camera.getScreenY();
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
     * Grid rows grow downward, so a target lower in the same column gives spacing 2 (down), higher
     * gives 3 (up), to the right gives 0 and to the left gives 1. Diagonal or same-tile targets
     * leave the facing unchanged.
     */
    private void turnToward(int enemyIndex, int targetCol, int targetRow) {
        if (targetCol == (this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16 && targetRow > (this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16) {
            this.enemyUnits[enemyIndex].spacing = 2;
            this.enemyUnits[enemyIndex].setSequence(this.directionFrames[1]);
            this.enemyUnits[enemyIndex].setSequenceIndex(2);
            return;
        }
        if (targetCol == (this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16 && targetRow < (this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16) {
            this.enemyUnits[enemyIndex].spacing = 3;
            this.enemyUnits[enemyIndex].setSequence(this.directionFrames[0]);
            this.enemyUnits[enemyIndex].setSequenceIndex(2);
            return;
        }
        if (targetCol > (this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16 && targetRow == (this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16) {
            this.enemyUnits[enemyIndex].spacing = 0;
            this.enemyUnits[enemyIndex].setSequence(this.directionFrames[3]);
            this.enemyUnits[enemyIndex].setSequenceIndex(2);
            return;
        }
        if (targetCol < (this.enemyUnits[enemyIndex].getX() + this.enemyOffsetX) / 16 && targetRow == (this.enemyUnits[enemyIndex].getY() + this.enemyOffsetY) / 16) {
            this.enemyUnits[enemyIndex].spacing = 1;
            this.enemyUnits[enemyIndex].setSequence(this.directionFrames[2]);
            this.enemyUnits[enemyIndex].setSequenceIndex(2);
            return;
        }
    }

    /**
     * Only players not yet active have their phase and looping cleared, while every enemy's
     * looping flag is cleared.
     */
    private void resetFlags() {
        for (int i = 0; i < this.playerUnits.length; ++i) {
            if (this.playerUnits[i].active) continue;
            this.playerUnits[i].phase = 0;
            this.playerUnits[i].looping = false;
        }
        for (int i = 0; i < this.enemyUnits.length; ++i) {
            this.enemyUnits[i].looping = false;
        }
        this.hasPath = false;
        this.dirty = false;
    }

    /**
     * pendingState -1 means no phase is queued.
     */
    private void resetState() {
        int i;
        this.pendingState = -1;
        this.backBuffer = null;
        // The back buffer reference is dropped first so the collection request can reclaim it.
        System.gc();
        this.actionFrame = 0;
        this.phase = 0;
        this.playerUnits[this.activeIndex2].looping = false;
        this.confirmed = false;
        this.gameOver = false;
        this.playerUnits[this.activeIndex2].phase = 0;
        this.menuCol = 0;
        this.menuRow = 0;
        this.playerUnits[this.activeIndex2].frameDuration = 12;
        this.allowMove = false;
        // Sets each player's sequence from its facing, with scale equal to the directionFrames
        // index (3 minus spacing) and stepSize 32 times that. For example, spacing 1 gives scale 2
        // and stepSize 64. Spacing values outside 0 to 3 keep the current sequence and values.
        for (i = 0; i < this.playerUnits.length; ++i) {
            switch (this.playerUnits[i].spacing) {
                case 3: {
                    this.playerUnits[i].setSequence(this.directionFrames[0]);
                    this.playerUnits[i].setSequenceIndex(2);
                    this.playerUnits[i].stepSize = 0;
                    this.playerUnits[i].scale = 0;
                    break;
                }
                case 2: {
                    this.playerUnits[i].setSequence(this.directionFrames[1]);
                    this.playerUnits[i].setSequenceIndex(2);
                    this.playerUnits[i].stepSize = 32;
                    this.playerUnits[i].scale = 1;
                    break;
                }
                case 1: {
                    this.playerUnits[i].setSequence(this.directionFrames[2]);
                    this.playerUnits[i].setSequenceIndex(2);
                    this.playerUnits[i].stepSize = 64;
                    this.playerUnits[i].scale = 2;
                    break;
                }
                case 0: {
                    this.playerUnits[i].setSequence(this.directionFrames[3]);
                    this.playerUnits[i].setSequenceIndex(2);
                    this.playerUnits[i].stepSize = 96;
                    this.playerUnits[i].scale = 3;
                }
            }
            // endFrame is reset for every player, whatever its spacing.
            this.playerUnits[i].endFrame = 0;
        }
    }

    // Computes the camera position that keeps the sprite in view, clamped to the map edges.
    private void computeScrollTarget(TiledSprite currentSprite, int centerX, int centerY) {
        // Vertical target, stored in delay. A map no taller than the screen height plus its
        // remainder modulo 16 (excluding two border rows) stays pinned at cellSize.
        if ((this.tiles.length - 2) * 16 <= GameData.screenHeight + GameData.screenHeight % 16) {
            currentSprite.delay = this.cellSize;
        } else if (currentSprite.getY() + centerY - this.phaseLimit * 16 <= this.cellSize) {
            currentSprite.delay = this.cellSize;
        } else if (currentSprite.getY() + centerY - this.phaseLimit * 16 <= this.cellSize || currentSprite.getY() + centerY > this.tiles.length * 16 - this.bottomBound * 16 - this.cellSize) {
            currentSprite.delay = this.tiles.length * 16 - (GameData.screenHeight + GameData.screenHeight % 16) - this.cellSize;
        } else {
            // Otherwise the target follows the sprite. For example, y+centerY 200 with phaseLimit
            // 4 gives 200 - 64 = 136.
            currentSprite.delay = currentSprite.getY() + centerY - this.phaseLimit * 16;
        }
        // Horizontal target, stored in speed, follows the same scheme using leftBound and
        // phaseTimer as column margins. Unlike the vertical case, it uses screenWidth without a
        // remainder term.
        if ((this.tiles[0].length - 2) * 16 <= GameData.screenWidth) {
            currentSprite.speed = this.cellSize;
        } else if (currentSprite.getX() + centerX - this.leftBound * 16 <= this.cellSize) {
            currentSprite.speed = this.cellSize;
        } else if (currentSprite.getX() + centerX - this.leftBound * 16 <= this.cellSize || currentSprite.getX() + centerX > this.tiles[0].length * 16 - this.phaseTimer * 16 - this.cellSize) {
            currentSprite.speed = this.tiles[0].length * 16 - GameData.screenWidth - this.cellSize;
        } else {
            currentSprite.speed = currentSprite.getX() + centerX - this.leftBound * 16;
        }
    }

    // Moves the camera one step toward the sprite's scroll target.
    private void scrollToward(TiledSprite screenSprite) {
        // Each call moves margin pixels along one of eight directions and shifts the camera by the
        // same amount; nothing moves when the cursor already equals the target. The cursor lands
        // exactly only when both gaps are multiples of margin; otherwise it steps past the target
        // on the next call.
        if (this.cursorX == screenSprite.speed && this.cursorY > screenSprite.delay) {
            this.cursorY -= this.margin;
            this.camera.move(0, -this.margin, 0, this.graphics);
        } else if (this.cursorX == screenSprite.speed && this.cursorY < screenSprite.delay) {
            this.cursorY += this.margin;
            this.camera.move(0, this.margin, 0, this.graphics);
        } else if (this.cursorX > screenSprite.speed && this.cursorY == screenSprite.delay) {
            this.cursorX -= this.margin;
            this.camera.move(-this.margin, 0, 0, this.graphics);
        } else if (this.cursorX < screenSprite.speed && this.cursorY == screenSprite.delay) {
            this.cursorX += this.margin;
            this.camera.move(this.margin, 0, 0, this.graphics);
        } else if (this.cursorX < screenSprite.speed && this.cursorY < screenSprite.delay) {
            this.cursorX += this.margin;
            this.cursorY += this.margin;
            this.camera.move(this.margin, this.margin, 0, this.graphics);
        } else if (this.cursorX > screenSprite.speed && this.cursorY > screenSprite.delay) {
            this.cursorX -= this.margin;
            this.cursorY -= this.margin;
            this.camera.move(-this.margin, -this.margin, 0, this.graphics);
        } else if (this.cursorX > screenSprite.speed && this.cursorY < screenSprite.delay) {
            this.cursorX -= this.margin;
            this.cursorY += this.margin;
            this.camera.move(-this.margin, this.margin, 0, this.graphics);
        } else if (this.cursorX < screenSprite.speed && this.cursorY > screenSprite.delay) {
            this.cursorX += this.margin;
            this.cursorY -= this.margin;
            this.camera.move(this.margin, -this.margin, 0, this.graphics);
        }
    }

    /**
     * Pixel position (actionIndex, cellSizeY) plus the player offsets is tested one tile up. The
     * target must be at pixel 16 or more, so row 0 is never entered, and it must hold 0.
     */
    private boolean canMoveUp() {
        if (this.cellSizeY + this.offsetY - 16 >= 16 && this.tiles[(this.cellSizeY + this.offsetY - 16) / 16][(this.actionIndex + this.offsetX) / 16] == 0) {
            return true;
        }
        return false;
    }

    /**
     * The tile below must lie before the last row, which is never entered.
     */
    private boolean canMoveDown() {
        if (this.cellSizeY + this.offsetY + 16 < this.tiles.length * 16 - 16 && this.tiles[(this.cellSizeY + this.offsetY + 16) / 16][(this.actionIndex + this.offsetX) / 16] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Column 0 is never entered, matching the top-row rule.
     */
    private boolean canMoveLeft() {
        if (this.actionIndex + this.offsetX - 16 >= 16 && this.tiles[(this.cellSizeY + this.offsetY) / 16][(this.actionIndex + this.offsetX - 16) / 16] == 0) {
            return true;
        }
        return false;
    }

    /**
     * The last column is never entered.
     */
    private boolean canMoveRight() {
        if (this.actionIndex + this.offsetX + 16 < this.tiles[0].length * 16 - 16 && this.tiles[(this.cellSizeY + this.offsetY) / 16][(this.actionIndex + this.offsetX + 16) / 16] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws trailImage on the length tiles beyond the unit's tile in the direction of its spacing:
     * 0 right, 1 left, 2 down, 3 up.
     */
    private void drawTrail(TiledSprite unitSprite, Graphics graphics, int tileCol, int tileRow, int length, Image trailImage, int trailHeight, int horizontalAdjust) {
        for (int step = 0; step < length; ++step) {
            if (unitSprite.spacing == 0) {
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
            if (unitSprite.spacing == 1) {
                if (tileCol - step - 1 <= 0 || tileRow >= this.tiles.length) continue;
                graphics.setClip((tileCol - step - 1) * 16 - this.camera.getScreenX(), tileRow * 16 - this.camera.getScreenY() - trailHeight + 16, 16, trailHeight);
                graphics.drawImage(trailImage, (tileCol - step - 1) * 16 - this.camera.getScreenX() - horizontalAdjust, tileRow * 16 - this.camera.getScreenY() - trailHeight + 16, 0);
                continue;
            }
            if (unitSprite.spacing == 2) {
                if (tileRow + 1 + step >= this.tiles.length || tileCol >= this.tiles[0].length) continue;
                graphics.setClip(tileCol * 16 - this.camera.getScreenX(), (tileRow + 1 + step) * 16 - this.camera.getScreenY() - trailHeight + 16, 16, trailHeight);
                graphics.drawImage(trailImage, tileCol * 16 - this.camera.getScreenX() - horizontalAdjust, (tileRow + 1 + step) * 16 - this.camera.getScreenY() - trailHeight + 16, 0);
                continue;
            }
            // A spacing outside 0 to 3 draws nothing. Upward, row 0 and column 0 are skipped.
            if (unitSprite.spacing != 3 || tileRow - 1 - step <= 0 || tileCol <= 0) continue;
            graphics.setClip(tileCol * 16 - this.camera.getScreenX(), (tileRow - 1 - step) * 16 - this.camera.getScreenY() - trailHeight + 16, 16, trailHeight);
            graphics.drawImage(trailImage, tileCol * 16 - this.camera.getScreenX() - horizontalAdjust, (tileRow - 1 - step) * 16 - this.camera.getScreenY() - trailHeight + 16, 0);
        }
    }
}
