/*
 * Runs one battle screen on a MIDP canvas. update2 is called once per tick and advances a state
 * machine keyed by pendingState. Its steps scroll the view to a unit, search the move range over
 * the tile grid, resolve ally and enemy attacks, play hit and death animations, and switch to the
 * next game state when the battle ends. A sprite's pixel position maps to a tiles cell by adding
 * offsetX/offsetY (or the enemy offsets) and dividing by 16. Ally stats live in
 * Progress.heroStats, enemy stats in unitStats, and upgradeUnit writes level-ups to the GameData
 * tables. While dialogOpen is set, update2 handles only the dialog result, and paintPanel and
 * paintBattlefield draw with the images loadImages fills.
 */
package game.ui;
import java.util.Random;

import control.GameState;
import game.data.TiledSprite;
import game.data2.FrameRenderer;
import game.data2.GameData;
import game.data2.GameUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All battle state is kept in instance fields that update2, the attack and death handlers and the
 * paint methods read and write directly between ticks.
 */
public final class ResourceLoader extends Canvas implements Runnable {


	/**
	 * Battle grid indexed [row][col], where the row is (y + offsetY) / 16 and the column is (x +
	 * offsetX) / 16. The move search enters only cells holding 0, and the round reset writes 2
	 * under enemies and 3 under allies.
	 */
	short[][] tiles;
	private TiledSprite[] playerUnits;// 玩家单位
	private TiledSprite[] enemyUnits;// 敌人单位
	private TiledSprite activeUnit;// 暂时存放的某个单位
	private PathFinder pathFinder;// 寻路
	GameEngine gameFlow;// 游戏主流程
	public Image backImage;
	private Graphics graphics;// 画背景图
	private int[] unitTypes;
	private int[] attackRanges;
	private int[] delays;
	/**
	 * Added to an ally sprite's coordinates before dividing by 16; e.g. x 40 with offsetX 8 gives
	 * column 48 / 16 = 3.
	 */
	private int offsetX; // x 偏移
	private int offsetY;
	/**
	 * Same cell-conversion offsets, used for enemy sprites.
	 */
	private int enemyOffsetX;
	private int enemyOffsetY;
	private int actionIndex;
	private int cellSizeY;
	/**
	 * Chooses what state 4 does once the view reaches activeUnit: 0 finishes, 1 plans moves, 2 and
	 * 3 start the two attack animations, 4 starts a skill and 5 resets the round.
	 */
	private int phase2;
	private int margin;
	/**
	 * State 4 keeps calling scrollToward until cursorX equals activeUnit.speed and cursorY equals
	 * activeUnit.delay.
	 */
	private int cursorX;
	private int cursorY;//光标
	private int leftBound;
	private int phaseTimer;
	private int phaseLimit;
	private int blockedCount;
	private int[][] unitStats;
	private int[][] unitSkills;
	/**
	 * Tick counter for the delay in states 17 and 20; their work begins only once it passes 10.
	 */
	private int hoverIndex;//缓冲索引
	private Random random;
	/**
	 * After a hit roll this holds the bonus from GameUtils.randomInt(0, attack / 10), which is
	 * added to attack before remainingDistance.
	 */
	private int randomRoll;
	/**
	 * Set when any hit animation finishes in states 9, 12 and 19; those states move to the next
	 * unit only once it is set.
	 */
	private boolean hasPath;
	private boolean gameOver;
	private boolean dirty;
	private boolean allowMove;
	private int animTimer;
	private int animOffset;
	/**
	 * Skill animation offset, stepped by 16 per tick in states 14 and 18 and wrapped to -16 once
	 * it passes the skill's frame count times 16.
	 */
	private int attackPower;
	private int fadeStep;
	private int frameIndex;
	private int[] enemyPathLengths;
	private int[] allyPathLengths;
	private int menuCol;
	private int scrollRow;// 滚行
	private int activeIndex2;
	private int activeEnemy;// 当前敌人
	/**
	 * Queue of PathNode filled by the breadth-first search in state 1.
	 */
	private NodeQueue dialog;
	private PathNode bestNode;
	/**
	 * Read cursor of that search; state 1 walks it along next, so afterwards it no longer points
	 * at the start node.
	 */
	private PathNode buttonPanel;
	private Progress assets;
	private ShapeTable animTable;
	private boolean dialogOpen;
	private boolean assetsLoaded;
	private int dialogStage;
	private int[] cursorPos;
	private int dialogId;
	private String actionCode;
	int[] iconPositions;
	int[][] frameSetA;
	int[][] attackDeltas;
	int[][] deadFrames;
	private int[][] skillTable;
	private int actionFrame;
	int pixelX;
	int pixelY;
	private Image[] effectImages;
	private Image backBuffer;
	boolean confirmed;//有无点确定
	int hudOffsetY;
	int hudAnchorY;
	int detailX;
	int detailY;
	/**
	 * Drawing stage: paintPanel draws only at 0, and update2 sets -1 when an animation ends.
	 */
	private int phase;
	private int bottomOffset;
	private int leftOffset;
	private int blinkTick;
	/**
	 * Selects the update2 case run each tick; -1 and any other unmatched value do nothing.
	 */
	private int pendingState;
	private int[] damageLevels;
	private int[] highScores;
	
	
	
	/**
	 * Advances the battle by one tick; each call runs at most one case, which either waits on a
	 * counter or ends its step and sets the next pendingState.
	 */
	public final void update2() {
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
				if (cursorX == activeUnit.speed
						&& cursorY == activeUnit.delay)
					switch (phase2) {
						case 0:
							finishAction();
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
							// itself on the third reset; e.g. hidden with height 2 becomes height
							// 0 and no longer hidden.
							for (int i1 = 0; i1 < playerUnits.length; i1++) {
								if (playerUnits[i1].hidden) {
									playerUnits[i1].height++;
									if (playerUnits[i1].height >= 3) {
										playerUnits[i1].height = 0;
										playerUnits[i1].hidden = false;
									}
								}
								if (playerUnits[i1].mirrored) {
									playerUnits[i1].width++;
									if (playerUnits[i1].width >= 3) {
										playerUnits[i1].width = 0;
										playerUnits[i1].mirrored = false;
									}
								}
								if (playerUnits[i1].locked) {
									playerUnits[i1].anchor++;
									if (playerUnits[i1].anchor >= 3) {
										playerUnits[i1].anchor = 0;
										playerUnits[i1].locked = false;
									}
								}
							}
							// 处理敌方的
							for (int j1 = 0; j1 < enemyUnits.length; j1++) {
								enemyUnits[j1].looping = false;
								enemyUnits[j1].frameOffsets = (int[][]) null;
								enemyUnits[j1].frameSequences = (int[][]) null;
								// Occupied cells are re-marked: 2 under each enemy not flagged
								// reverse.
								if (!enemyUnits[j1].reverse) {
									tiles[(enemyUnits[j1].getY()
											+ enemyOffsetY) / 16][(enemyUnits[j1]
													.getX() + enemyOffsetX) / 16] = 2;
								}
							}
	
							for (int k1 = 0; k1 < playerUnits.length; k1++) {
								playerUnits[k1].finished = false;
								playerUnits[k1].looping = false;
								playerUnits[k1].phase = 0;
								playerUnits[k1].collisionBoxes = (int[][]) null;
								// Allies not flagged active are marked 3.
								if (!playerUnits[k1].active) {
									tiles[(playerUnits[k1].getY() + offsetY) / 16][(playerUnits[k1]
											.getX() + offsetX) / 16] = 3;
								}
							}
	
							dirty = false;
	
							System.gc();
	
							finishAction();
						}
				return;
	
			case 13:
				// With gameOver set it waits four extra ticks before moving on; otherwise it moves
				// on at the first tick.
				if (animTimer < 4 && gameOver) {
					animTimer++;
					return;
				}
				// Moves to the next ally before advanceTurn, and drops the back buffer so it can
				// be collected.
				activeIndex2++;
				advanceTurn();
				gameOver = false;
				animTimer = 0;
				backBuffer = null;
				System.gc();
				return;

			case 5:
				updateUnits();
				return;
	
			case 6:
				updatePieces();
				return;
	
			case 14:
				// e.g. a skill with 3 frames wraps attackPower to -16 once it passes 48; fadeStep
				// ends the animation on its sixth tick.
				attackPower += 16;
				fadeStep++;
				if (attackPower > animTable.frameCounts[playerUnits[activeIndex2].frameIds[frameIndex]] * 16) {
					attackPower = -16;
				}
				if (fadeStep > 5) {
					fadeStep = 0;
					phase = -1;
					useSkill();
					backBuffer = null;
					System.gc();
					return;
				}
				break;
			case 7:
				playerUnits[activeIndex2].visible2 = true;
				animTimer = randomRoll - 1;
				// animOffset grows by 16 per tick and passes 112 on the eighth tick (128), after
				// which state 8 applies the damage.
				animOffset += 16;
				if (animOffset > 112) {
					playerUnits[activeIndex2].visible2 = false;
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
				for (; buttonPanel != null && buttonPanel.depth != 4; buttonPanel = (PathNode) buttonPanel.next) {
					// 右
					if (buttonPanel.col + 1 < tiles[0].length - 1
							&& tiles[buttonPanel.row][buttonPanel.col + 1] == 0
							&& isTileFree(buttonPanel.col + 1, buttonPanel.row)) {
						dialog.append(new PathNode(buttonPanel.col
								+ 1, buttonPanel.row,
								buttonPanel.depth + 1));
						bestNode = (PathNode) dialog.tail;
						bestNode.parent = buttonPanel;
					}
					// 左
					if (buttonPanel.col - 1 > 0
							&& tiles[buttonPanel.row][buttonPanel.col - 1] == 0
							&& isTileFree(buttonPanel.col - 1, buttonPanel.row)) {
						dialog.append(new PathNode(buttonPanel.col
								- 1, buttonPanel.row,
								buttonPanel.depth + 1));
						bestNode = (PathNode) dialog.tail;
						bestNode.parent = buttonPanel;
					}
					// 下
					if (buttonPanel.row + 1 < tiles.length - 1
							&& tiles[buttonPanel.row + 1][buttonPanel.col] == 0
							&& isTileFree(buttonPanel.col, buttonPanel.row + 1)) {
						dialog.append(new PathNode(buttonPanel.col,
								buttonPanel.row + 1,
								buttonPanel.depth + 1));
						bestNode = (PathNode) dialog.tail;
						bestNode.parent = buttonPanel;
					}
					// 上
					if (buttonPanel.row - 1 > 0
							&& tiles[buttonPanel.row - 1][buttonPanel.col] == 0
							&& isTileFree(buttonPanel.col, buttonPanel.row - 1)) {
						dialog.append(new PathNode(buttonPanel.col,
								buttonPanel.row - 1,
								buttonPanel.depth + 1));
						bestNode = (PathNode) dialog.tail;
						bestNode.parent = buttonPanel;
					}
				}
	
				// The search is done and the range is shown; pendingState -1 makes later ticks
				// idle until another step sets a state.
				actionFrame = 2;
				phase = 2;
				pendingState = -1;
				return;
	
			case 8:
				// A finished or looping unit deals no damage, but enemies still paused from
				// earlier are handled below.
				if (playerUnits[activeIndex2].finished
						|| playerUnits[activeIndex2].looping) {
	
				} else {
					// Every enemy in line within delays[activeIndex2] * 2 + 2 cells is hit; e.g.
					// delays 1 gives reach 4.
					for (int l1 = 0; l1 < enemyUnits.length; l1++)
						if (isInAttackLine(playerUnits[activeIndex2],
								(enemyUnits[l1].getX() + enemyOffsetX) / 16,
								(enemyUnits[l1].getY() + 16) / 16,
								(playerUnits[activeIndex2].getX() + offsetX) / 16,
								(playerUnits[activeIndex2].getY() + offsetY) / 16,
								delays[activeIndex2] * 2 + 2))
							if ((randomRoll = GameUtils.randomInt(1, 100)) > 0) {
								// 随机伤害
								randomRoll = GameUtils.randomInt(0,
										Progress.heroStats[unitTypes[activeIndex2]][2] / 10);
								unitStats[l1][0] -= remainingDistance(
										Progress.heroStats[unitTypes[activeIndex2]][2] + randomRoll,
										unitStats[l1][3]);
								enemyUnits[l1].damage = remainingDistance(
										Progress.heroStats[unitTypes[activeIndex2]][2] + randomRoll,
										unitStats[l1][3]);
								enemyUnits[l1].paused = true;
							} else {
								enemyUnits[l1].paused = true;
								enemyUnits[l1].damage = 0;
							}
				}
				// 处理死亡
				for (int j2 = 0; j2 < enemyUnits.length; j2++)
					if (enemyUnits[j2].paused) {
						phase = 9;
						pendingState = 9;
						return;
					}
	
				nextAlly();
	
				return;
	
			case 9:
				// Each hit enemy animates for five ticks, and handleEnemyDeath returning true
				// sends the machine to state 17.
				for (int k2 = 0; k2 < enemyUnits.length; k2++) {
					if (enemyUnits[k2].paused) {
						enemyUnits[k2].frameStep++;
					}
					if (enemyUnits[k2].frameStep >= 5) {
						hasPath = true;
						if (handleEnemyDeath(k2)) {
							pendingState = 17;
							return;
						}
						enemyUnits[k2].frameStep = 0;
						enemyUnits[k2].paused = false;
						enemyUnits[k2].damage = 0;
					}
				}
				if (hasPath) {
					// When allowMove is set, the next ally not flagged active is chosen directly
					// and scrolled to with phase2 0; otherwise nextAlly decides.
					for (int k1 = activeIndex2 + 1; k1 < playerUnits.length; k1++) {
						if (!allowMove || playerUnits[k1].active
								|| !hasPath) {
							continue;
						}
						hasPath = false;
						allowMove = false;
						activeIndex2 = k1;
						pendingState = 4;
	
						activeUnit = playerUnits[activeIndex2];
						phase2 = 0;
						return;
					}
	
					nextAlly();
				}
				return;

			case 10:

				// Every ally in line within unitStats[activeEnemy][6] cells is hit, unless the
				// enemy is flagged reverse.
				for (int l2 = 0; l2 < playerUnits.length; l2++)
					if (isInAttackLine(enemyUnits[activeEnemy],
							(playerUnits[l2].getX() + offsetX) / 16,
							(playerUnits[l2].getY() + offsetY) / 16,
							(enemyUnits[activeEnemy].getX() + enemyOffsetX) / 16,
							(enemyUnits[activeEnemy].getY() + enemyOffsetY) / 16,
							unitStats[activeEnemy][6]))
						if (!enemyUnits[activeEnemy].reverse) {
							if ((randomRoll = GameUtils.randomInt(1,
									100)) > 0) {
								// hit命中
								randomRoll = GameUtils.randomInt(0,
										unitStats[activeEnemy][2] / 10);
								if (!playerUnits[l2].finished) {
									Progress.heroStats[unitTypes[l2]][0] -= remainingDistance(
											(unitStats[activeEnemy][2]) + randomRoll,
											Progress.heroStats[unitTypes[l2]][3]);
									playerUnits[l2].damage = remainingDistance(
											(unitStats[activeEnemy][2]) + randomRoll,
											Progress.heroStats[unitTypes[l2]][3]);
								} else {
									// An ally flagged finished takes half again as much in integer
									// math; e.g. base 7 gives 3 * 7 / 2 = 10.
									Progress.heroStats[unitTypes[l2]][0] -= 3 * remainingDistance(
											(unitStats[activeEnemy][2]) + randomRoll,
											Progress.heroStats[unitTypes[l2]][3]) / 2;
									playerUnits[l2].damage = 3 * remainingDistance(
											(unitStats[activeEnemy][2]) + randomRoll,
											Progress.heroStats[unitTypes[l2]][3]) / 2;
								}
							} else {
								playerUnits[l2].damage = 0;
							}
							playerUnits[l2].paused = true;
							continue;
						}
	
				for (int i3 = 0; i3 < playerUnits.length; i3++)
					if (playerUnits[i3].paused) {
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
				// dialog 2, after which update2 runs only the dialog branch.
				for (int l3 = 0; l3 < playerUnits.length; l3++) {
					if (playerUnits[l3].paused) {
						playerUnits[l3].frameStep++;
					}
					if (playerUnits[l3].frameStep >= 5) {
						if (handleAllyDeath(l3)) {
							dialogOpen = true;
							dialogId = 2;
							actionCode = "02";
							return;
						}
						playerUnits[l3].frameStep = 0;
						playerUnits[l3].paused = false;
						playerUnits[l3].damage = 0;
						hasPath = true;
					}
				}
				if (hasPath) {
					nextEnemy();
					return;
				}
				break;
	
			case 18:
				attackPower += 16;
				fadeStep++;
				// Enemy skill animation sized by the frame count of its skillId; it lasts 13 ticks
				// and then selectNextEnemy runs.
				if (attackPower > animTable.frameCounts[enemyUnits[activeEnemy].skillId] * 16) {
					attackPower = -16;
				}
				if (fadeStep > 12) {
					backBuffer = null;
					System.gc();
					fadeStep = 0;
					phase = -1;
					selectNextEnemy();
					return;
				}
				break;
	
			case 17:
				// Waits 11 ticks, then steps startFrame up to 11, and on to 21 while playing is
				// set, one step per tick.
				hoverIndex++;
				if (hoverIndex > 10) // 缓冲
				{
					if (playerUnits[activeIndex2].startFrame <= 10) {
						playerUnits[activeIndex2].startFrame++;
						return;
					}
					if (playerUnits[activeIndex2].startFrame >= 10
							&& playerUnits[activeIndex2].startFrame <= 20
							&& playerUnits[activeIndex2].playing) {
						playerUnits[activeIndex2].startFrame++;
						return;
					}
					// Moves on, skipping at most one following ally flagged active.
					activeIndex2++; // 隐藏死亡英雄
					if (activeIndex2 < playerUnits.length
							&& playerUnits[activeIndex2].active) {
						activeIndex2++;
					}
					if (activeIndex2 == playerUnits.length) {
						if (GameState.siegeMode) { // 攻城
							GameState.siegeMode = false;
							GameState.siegeIndex = 0;
							GameEngine.switchState(8);
							return;
						} else {
	
							// Picks a map in [mapMin, mapMax); e.g. 3 and 7 give abs(n % 4) + 3,
							// so 3 to 6. mapMax must exceed mapMin, or the remainder throws
							// ArithmeticException.
							GameState.turnsLeft = Math.abs(random.nextInt()
									% (GameState.mapMax - GameState.mapMin))
									+ GameState.mapMin;
							activeIndex2 = 0;
						}
						phase = -1;
						pendingState = -1;
						GameEngine.switchState(2);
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
				for (int l3 = 0; l3 < playerUnits.length; l3++) {
					if (playerUnits[l3].paused) {
						playerUnits[l3].frameStep++;
					}
					if (playerUnits[l3].frameStep >= 5) {
						if (handleAllyDeath(l3)) {
							dialogOpen = true;
							dialogId = 2;
							actionCode = "02";
							return;
						}
						playerUnits[l3].frameStep = 0;
						playerUnits[l3].paused = false;
						playerUnits[l3].damage = 0;
						hasPath = true;
					}
				}
				if (hasPath) {
					processPendingAction();
					return;
				}
				break;
			}
			case 20:
			{
				hoverIndex++;
				// After 11 ticks the battle ends: the stage is set to mode 3, battleOver is set
				// and resources are released.
				if (hoverIndex > 10) // 缓冲
				{
					gameFlow.stage.setMode(3);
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
	 * Levels up ally j while its experience exceeds (i * i * 8 + 100) / 10 for level i, e.g. 30 at
	 * level 5. Each step subtracts that threshold and recurses with the new level, so one large
	 * gain can give several levels. Levels stop at 50, but experience is still spent at the
	 * level-50 threshold of 2010, and playing is set for the state 17 animation.
	 */
	private void upgradeUnit(int i, int j) {
		if (GameData.experience[unitTypes[j]] > ((i * i * 8) + 100) / 10) {
			playerUnits[j].playing = true;
			if (GameData.levels[unitTypes[j]] < 50) {
				GameData.levels[unitTypes[j]]++;
			}
			if (unitTypes[j] != 0) {
				// Types other than 0 gain a point in skillPoints[type - 1] at every third level,
				// up to 5.
				if (GameData.levels[unitTypes[j]] % 3 == 0 && GameData.skillPoints[unitTypes[j] - 1] < 5) {
					GameData.skillPoints[unitTypes[j] - 1]++;
				}
			}
			assets.applyLevel(unitTypes[j], GameData.levels[unitTypes[j]]);
			GameData.experience[unitTypes[j]] -= ((i * i * 8) + 100) / 10;
			upgradeUnit(GameData.levels[unitTypes[j]], j);
		}
	}

	/**
	 * Retries random cells until one and its four neighbours all hold 0, storing the row in pixelX
	 * and the column in pixelY. The lower bound 1 keeps the minus-one neighbours inside the array,
	 * and a grid with no such cell never returns.
	 */
	private void pickFreeCell() {
		do {
			pixelX = GameUtils.randomInt(1, tiles.length - 2);
			pixelY = GameUtils.randomInt(1, tiles[0].length - 2);
		} while (tiles[pixelX][pixelY] != 0 || tiles[pixelX - 1][pixelY] != 0
				|| tiles[pixelX + 1][pixelY] != 0
				|| tiles[pixelX][pixelY + 1] != 0
				|| tiles[pixelX][pixelY - 1] != 0);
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
	 * Points ally i at one of three shared frame tables and the matching skillTable row. The final
	 * assignments store references, so every unit given the same kind shares those arrays.
	 * frameSetA needs 6 rows, attackDeltas 8 and deadFrames 9, since their lengths are read first;
	 * other kinds change nothing.
	 */
	private void setUnitFrames(int kind, int i) {
		switch (kind) {
			case 0: {
				playerUnits[i].hitBoxes = new int[13][frameSetA[5].length];
				playerUnits[i].hitBoxes = frameSetA;
				playerUnits[i].frameOrder = new int[13];
				playerUnits[i].frameOrder = skillTable[0];
				break;
			}
			case 1: {
				playerUnits[i].hitBoxes = new int[13][attackDeltas[7].length];
				playerUnits[i].hitBoxes = attackDeltas;
				playerUnits[i].frameOrder = new int[13];
				playerUnits[i].frameOrder = skillTable[1];
				break;
			}
			case 2: {
				playerUnits[i].hitBoxes = new int[13][deadFrames[8].length];
				playerUnits[i].hitBoxes = deadFrames;
				playerUnits[i].frameOrder = new int[13];
				playerUnits[i].frameOrder = skillTable[2];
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
				graphics.fillRect(70 + hudOffsetY, 57 + hudAnchorY, 40, 2);
				graphics.setColor(0);
				graphics.fillRect(70 + hudOffsetY, 59 + hudAnchorY, 40, 1);
				graphics.setColor(6062249);
				graphics.fillRect(70 + hudOffsetY, 60 + hudAnchorY, 40, 29);
				graphics.fillRect(70 + hudOffsetY, 89
						+ hudAnchorY, 40, 25);
				graphics.setColor(0);
				graphics.fillRect(70 + hudOffsetY, 114 + hudAnchorY, 40, 1);
				graphics.setColor(15503468);
				graphics.fillRect(70 + hudOffsetY, 115 + hudAnchorY, 40, 2);
				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				graphics.drawImage(effectImages[7], 75
						+ hudOffsetY, 62 + hudAnchorY, 0);
				if (!confirmed) {
					graphics.setClip(0, 0, GameData.screenWidth,
							GameData.screenHeight);
					// The pointer shifts 2 pixels on alternate ticks, and its rows are 18 pixels
					// apart by the unit's phase; e.g. phase 2 puts it at y 101 plus hudAnchorY.
					graphics.drawImage(effectImages[6], 56
							+ ((blinkTick % 2 > 0) ? 0 : 2) + hudOffsetY,
							65
									+ playerUnits[activeIndex2].phase * 18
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
							&& (k + scrollRow < playerUnits[activeIndex2].frameNames.length); k++, j++) {
						// Each name is drawn four times in black at one-pixel diagonal offsets and
						// once in white on top, giving an outline; anchor 17 is HCENTER | TOP.
						graphics.setColor(0, 0, 0);
						graphics.drawString(
								playerUnits[activeIndex2].frameNames[j],
								133 + detailX, 100 + k * 23 - 1
										+ detailY - 13, 17);
						graphics.drawString(
								playerUnits[activeIndex2].frameNames[j],
								135 + detailX, 100 + k * 23 + 1
										+ detailY - 13, 17);
						graphics.drawString(
								playerUnits[activeIndex2].frameNames[j],
								133 + detailX, 100 + k * 23 + 1
										+ detailY - 13, 17);
						graphics.drawString(
								playerUnits[activeIndex2].frameNames[j],
								135 + detailX, 100 + k * 23 - 1
										+ detailY - 13, 17);
						graphics.setColor(255, 255, 255);
						graphics.drawString(
								playerUnits[activeIndex2].frameNames[j],
								134 + detailX, 100 + k * 23
										+ detailY - 13, 17);
					}
					// Pointer beside row menuCol, with rows 23 pixels apart.
					graphics.drawImage(
							effectImages[6],
							81 + detailX
									+ ((blinkTick % 2 > 0) ? 0 : 2),
							100 + 4 + menuCol * 23 + detailY - 13, 0);
	
					graphics.setClip(125 + detailX, 80 + detailY, 13,
							8);
				}
				paintBattlefield(graphics);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws the status bar for ally activeIndex2: 16-pixel tiles across the width, an image at the
	 * right, and up to eight animated icons, one per point of heroStats column 1, at positions
	 * read in pairs from iconPositions.
	 */
	private void paintBattlefield(Graphics graphics) {
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		// e.g. a 176-pixel screen gets 11 tiles.
		for (int i = 0; i < GameData.screenWidth / 16; i++) {
			graphics.drawImage(effectImages[2], i * 16, 160 + bottomOffset, 0);
		}
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		graphics.drawImage(effectImages[9], GameData.screenWidth - 37, 155 + bottomOffset, 0);
		// Icons shift by screenWidth - 176; e.g. a 240-pixel screen moves them 64 pixels right,
		// and a 176-pixel screen not at all.
		for (int i = 0; i < Progress.heroStats[unitTypes[activeIndex2]][1] && i < 8; i++) {
			FrameRenderer.drawFrame(graphics, effectImages[5], blinkTick % 4, 5,
					7, iconPositions[i * 2] + (GameData.screenWidth - 176),
					iconPositions[i * 2 + 1] + bottomOffset);
		}
		// A 25x16 clip with the strip raised 16 pixels per unit type shows only that type's row;
		// e.g. type 2 draws the strip at y 133 plus bottomOffset.
		graphics.setClip(0 + 29 + leftOffset, 160 + 5 + bottomOffset, 25, 16);
		graphics.drawImage(effectImages[4], 29 + leftOffset, 165 + bottomOffset - unitTypes[activeIndex2] * 16, 0);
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
				GameUtils.digitCount(Progress.heroStats[unitTypes[activeIndex2]][2]), Progress.heroStats[unitTypes[activeIndex2]][2]);
		GameUtils.drawDigitSprites(graphics, effectImages[1], 0
				+ GameData.halfScreenWidth - 35 + 48 + leftOffset, 165 + 5 + 13 + bottomOffset, 5,
				7, GameUtils.digitCount(Progress.heroStats[unitTypes[activeIndex2]][3]),
				Progress.heroStats[unitTypes[activeIndex2]][3]);
		GameUtils.drawDigitSprites(graphics, effectImages[1], 0 + 28
				+ leftOffset, 165 + 5 + 13 + bottomOffset, 5, 7,
				GameUtils.digitCount(Progress.heroStats[unitTypes[activeIndex2]][0]),
				Progress.heroStats[unitTypes[activeIndex2]][0]);
		GameUtils.drawDigitSprites(graphics, effectImages[1], 0 + 48
				+ leftOffset, 165 + 5 + 13 + bottomOffset, 5, 7,
				GameUtils.digitCount(Progress.heroBaseStats[unitTypes[activeIndex2]][0]),
				Progress.heroBaseStats[unitTypes[activeIndex2]][0]);
		// With the digit sheet moved 55 pixels left, this 5x7 clip shows the sheet's cell at pixel
		// 55, at x 43 between the two column-0 numbers.
		graphics.setClip(0 + 43 + leftOffset, 165 + 5 + 13
				+ bottomOffset, 5, 7);
		graphics.drawImage(effectImages[1], 0+ 43 + leftOffset - 55, 165 + 5 + 13
				+ bottomOffset, 0);
	}
}
