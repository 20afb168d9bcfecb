/*
 * Trades items against the inventory table GameData.tileMap, whose rows pair an item id with a
 * count and whose tileMap[0][1] holds the money. A propertyFile index maps to inventory id index +
 * 40, and propertyFile.timers serves as the unit price. handleKey() moves the cursor, quantity and
 * confirm state that paint() reads, and a finished or refused deal sets showResult, which tick()
 * clears with confirmMode after 10 ticks. paint() relies on the images, offsets and, in sell mode,
 * sellItems that update() sets up, so its steps must run first.
 */
package game.ui;

import control.GameState;
import game.data2.GameData;
import game.data2.GameUtils;
import game.data2.SoundPlayer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen with two modes: buying when GameScene.buyMode is set, selling when
 * GameScene.sellMode is set. update() loads it in steps, paint() draws it, handleKey() drives it and
 * tick() times the result messages.
 */
public final class ShopScreen2 {
	private GameScreen owner = null;
	/**
	 * Offsets center a 176 by 208 layout on larger screens and stay 0 otherwise.
	 */
	private int offsetX = 0;
	private int offsetY = 0;
	/**
	 * Step of update(), from 0 up to 7, where it stays once loading is done.
	 */
	private int state = 0;
	/**
	 * Counts ticks; its parity makes the quantity arrows shift one pixel back and forth.
	 */
	int frameCounter = 0;
	/**
	 * Ticks since showResult was set; at 10 the result and confirm box close.
	 */
	int timer = 0;
	public Image goldIcon = null;
	public Image digitsImage = null;
	public Image coinImage = null;
	public Image frameImage = null;
	public Image pointerImage = null;
	public Image backgroundImage = null;
	public Image itemNameImage = null;
	public Image haveImage = null;
	public Image priceImage = null;
	public Image arrowLeftImage = null;
	public Image arrowRightImage = null;
	public Image buyCountImage = null;
	public Image sellCountImage = null;
	public Image haveMoneyImage = null;
	public boolean showResult = false;
	public boolean showMessage = false;
	private String message = null;
	/**
	 * One row per sellable inventory entry as [item id, count], built by buildSellList().
	 */
	public int[][] sellItems = null;
	public boolean confirmMode = false;
	/**
	 * Cursor row on screen, 0 to 2; the chosen item is scrollIndex + selectedIndex.
	 */
	public int selectedIndex = 0;
	/**
	 * First sellItems row shown; sell-mode scrolling keeps it between 0 and length - 3.
	 */
	public int scrollIndex = 0;
	public int itemCount = 0;
	/**
	 * Units chosen in the confirm box; it returns to 0 after each deal or cancel.
	 */
	public int quantity = 0;
	public byte[][] smallFrameMap = new byte[][]{{1, 2, 2, 2, 2, 2, 2, 3}, {7, 8, 8, 8, 8, 8, 8, 9}};
	public byte[][] largeFrameMap = new byte[][]{{1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}};
	public byte[][] dealFrameMap = new byte[][]{{1, 2, 2, 2, 3}, {4, 5, 5, 5, 6}, {4, 5, 5, 5, 6}, {4, 5, 5, 5, 6}, {7, 8, 8, 8, 9}};

	public ShopScreen2(GameScreen owner) {
		this.owner = owner;
	}

	private void loadImages() {
		this.itemNameImage = GameUtils.loadImage("/shangdian/daoju_name.png");
		this.haveImage = GameUtils.loadImage("/shangdian/have.png");
		this.priceImage = GameUtils.loadImage("/shangdian/danjia.png");
		this.arrowLeftImage = GameUtils.loadImage("/shangdian/jiantou_left.png");
		this.arrowRightImage = GameUtils.loadImage("/shangdian/jiantou_right.png");
		this.goldIcon = GameUtils.loadImage("/shangdian/huodejinqian.png");
		this.haveMoneyImage = GameUtils.loadImage("/shangdian/havemoney.png");
		this.sellCountImage = GameUtils.loadImage("/shangdian/chushoushuliang.png");
		this.buyCountImage = GameUtils.loadImage("/shangdian/goumaishuliang.png");
		this.backgroundImage = GameUtils.loadImage("/u/2.png");
		this.digitsImage = GameUtils.loadImage("/zhandou1/shuzi.png");
		this.coinImage = GameUtils.loadImage("/shangdian1/tongqian.png");
		this.frameImage = GameUtils.loadImage("/zhandou1/kuang1.png");
		this.pointerImage = GameUtils.loadImage("/zhandou1/zhizhen.png");
	}

	/**
	 * Runs one loading step per call and returns true only at state 7, which it then keeps; steps
	 * 0, 1 and 4 do nothing.
	 */
	public final boolean update() {
		switch (state) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			// Only sell mode needs the list, and it is built before the images load; in buy mode
			// sellItems keeps its previous value.
			if (GameScene.sellMode) {
				buildSellList();
			}
			break;
		case 3:
			loadImages();
			break;
		case 4:
			break;
		case 5:
			// A 240 by 320 screen gives offsetX (240 - 176) / 2 = 32 and offsetY (320 - 208) / 2 =
			// 56.
			if (GameData.screenWidth > 176) {
				offsetX = (GameData.screenWidth - 176) / 2;
			}

			if (GameData.screenHeight > 208) {
				offsetY = (GameData.screenHeight - 208) / 2;
			}
			break;
		case 6:
			// Music still playing is stopped and closed first, so the old player is released
			// before the shop tune starts.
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
			return true;
		}

		++state;
		return false;
	}

	/**
	 * Clears to black, draws the panel shifted by both offsets, then the coin and money count
	 * shifted only sideways so they stay on the bottom edge.
	 */
	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		graphics.translate(this.offsetX, this.offsetY);
		this.paintPanel(graphics);
		graphics.translate(-this.offsetX, -this.offsetY);
		graphics.translate(this.offsetX, 0);
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		graphics.drawImage(this.coinImage, GameData.halfScreenWidth - 28, GameData.screenHeight - 16, 0);
		GameUtils.drawDigitSprites(graphics, this.digitsImage, GameData.halfScreenWidth - 8,
				GameData.screenHeight - 12, 5, 7, GameUtils.digitCount(GameData.tileMap[0][1]),
				GameData.tileMap[0][1]);
		graphics.translate(-this.offsetX, 0);
		// Both 25 by 13 clips show backgroundImage; the right one draws it 13 pixels higher, so it
		// shows the image's next 13-pixel band.
		graphics.setClip(2, GameData.screenHeight - 18, 25, 13);
		graphics.drawImage(this.backgroundImage, 2, GameData.screenHeight - 18, 0);
		graphics.setClip(GameData.screenWidth - 25, GameData.screenHeight - 18, 25, 13);
		graphics.drawImage(this.backgroundImage, GameData.screenWidth - 25, GameData.screenHeight - 18 - 13, 0);
	}

	/**
	 * The panel sits half the vertical offset higher than the centered position; each translate
	 * here is undone by a matching one, so the Graphics origin ends as it began.
	 */
	private void paintPanel(Graphics graphics) {
		graphics.translate(0, -(this.offsetY >> 1));

		int i;
		int j;
		for (i = 0; i < this.largeFrameMap.length; ++i) {
			for (j = 0; j < this.largeFrameMap[0].length; ++j) {
				// Tile value v selects cell (v - 1) % 3 across and (v - 1) / 3 down in frameImage;
				// for v = 5 the image is shifted 16 left and 16 up, so cell (1, 1) fills the 16 by
				// 16 clip.
				graphics.setClip(j * 16, i * 16 + 30, 16, 16);
				graphics.drawImage(this.frameImage, j * 16 - (this.largeFrameMap[i][j] - 1) % 3 * 16,
						i * 16 - (this.largeFrameMap[i][j] - 1) / 3 * 16 + 30, 0);
			}
		}

		graphics.translate(0, this.offsetY >> 1);
		graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (GameScene.buyMode) {
			graphics.translate(0, -(this.offsetY >> 1));
			graphics.setColor(-1);
			graphics.drawImage(this.itemNameImage, 25, 50, 0);
			graphics.drawImage(this.priceImage, 90, 50, 0);
			graphics.drawImage(this.haveImage, 130, 50, 0);
			graphics.drawImage(this.pointerImage, 5, this.selectedIndex * 18 + 75, 0);
			graphics.setClip(0, 0, 500, 500);
			// Buy mode lists only the first three propertyFile entries, with names as the label
			// and timers as the unit price.
			i = 0;

			for (j = 0; j < 3; ++j) {
				GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.names[i], 153, -1, GameData.smallFont, 25, 70 + j * 20, 0);
				GameUtils.drawOutlinedText(graphics, "" + this.owner.propertyFile.timers[i], 153, -1, GameData.smallFont, 90, 70 + j * 20, 0);
				GameUtils.drawOutlinedText(graphics, "" + getOwnedCount(i), 153, -1, GameData.smallFont, 130, 70 + j * 20, 0);
				++i;
			}

			graphics.translate(0, this.offsetY >> 1);
			// Outside the confirm box, a small frame shows a line built around selectedIndex + 1.
			if (!this.confirmMode) {
				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

				for (i = 0; i < this.smallFrameMap.length; ++i) {
					for (j = 0; j < this.smallFrameMap[0].length; ++j) {
						graphics.setClip(j * 16 + 37, i * 16 + 155, 16, 16);
						graphics.drawImage(this.frameImage, j * 16 - (this.smallFrameMap[i][j] - 1) % 3 * 16 + 37,
								i * 16 - (this.smallFrameMap[i][j] - 1) / 3 * 16 + 155, 0);
					}
				}

				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				GameUtils.drawOutlinedText(graphics,
						new StringBuffer().append("恢复生命").append(this.selectedIndex + 1).append("成").toString(), 153,
						-1, GameData.smallFont, 60, 160, 0);
			}

			// The confirm box shows the chosen quantity and its total, unit price times quantity,
			// with no division.
			if (this.confirmMode && !this.showResult) {
				graphics.translate(0, this.offsetY >> 1);

				for (i = 0; i < this.dealFrameMap.length; ++i) {
					for (j = 0; j < this.dealFrameMap[0].length; ++j) {
						graphics.setClip(j * 16 - 5, i * 16 + 138 - 19, 16, 16);
						graphics.drawImage(this.frameImage, j * 16 - (this.dealFrameMap[i][j] - 1) % 3 * 16 - 5,
								i * 16 - (this.dealFrameMap[i][j] - 1) / 3 * 16 + 138 - 19, 0);
					}
				}

				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				graphics.drawImage(this.buyCountImage, 12, 131, 0);
				// Odd frameCounter values draw the left arrow at x 10 and the right at 51, even
				// ones at 11 and 50, so the two move in opposite directions.
				graphics.drawImage(this.arrowLeftImage, 10 + (this.frameCounter % 2 > 0 ? 0 : 1), 143, 0);
				GameUtils.drawOutlinedText(graphics, new StringBuffer().append("").append(this.quantity).toString(), 153,
						-1, GameData.smallFont, 35, 141, 17);
				graphics.drawImage(this.arrowRightImage, 50 + (this.frameCounter % 2 > 0 ? 1 : 0), 143, 0);
				graphics.drawImage(this.haveMoneyImage, 12, 161, 0);
				GameUtils.drawOutlinedText(graphics,
						new StringBuffer().append("").append(
								this.owner.propertyFile.timers[this.scrollIndex + this.selectedIndex] * this.quantity)
								.toString(), 153, -1, GameData.smallFont, 35, 171, 17);
				graphics.translate(0, -(this.offsetY >> 1));
			}

			graphics.setColor(-1);
		} else if (GameScene.sellMode) {
			graphics.translate(0, -(this.offsetY >> 1));
			graphics.setColor(-1);
			graphics.drawImage(this.itemNameImage, 20, 50, 0);
			graphics.drawImage(this.priceImage, 100, 50, 0);
			graphics.drawImage(this.haveImage, 138, 50, 0);
			graphics.setClip(0, 0, 176, 208);
			// Sell rows start at scrollIndex and stop after three or at the end of sellItems; the
			// row's id minus 40 indexes the propertyFile tables.
			i = this.scrollIndex;

			for (j = 0; j < 3 && j + this.scrollIndex < this.sellItems.length; ++j) {
				GameUtils.drawOutlinedText(graphics, this.owner.propertyFile.names[this.sellItems[i][0] - 8 - 32], 153,
						-1, GameData.smallFont, 14, 70 + j * 20, 0);
				// A modes value of 100 shows "--". Otherwise the sell price is one fifth of
				// the buy price with integer division, so a price of 12 sells for 2.
				GameUtils.drawOutlinedText(graphics,
						this.owner.propertyFile.modes[this.sellItems[i][0] - 40] == 100 ? "--"
								: new StringBuffer().append("")
										.append(this.owner.propertyFile.timers[this.sellItems[i][0] - 8 - 32] / 5)
										.toString(),
						153, -1, GameData.smallFont, 105, 70 + j * 20, 0);
				GameUtils.drawOutlinedText(graphics,
						new StringBuffer().append("").append(getOwnedCount(this.sellItems[i][0] - 8 - 32))
								.toString(),
						153, -1, GameData.smallFont, 143, 70 + j * 20, 0);
				++i;
			}

			if (this.sellItems.length > 0) {
				// The pointer is drawn a quarter of offsetX left of x = 2.
				graphics.translate(-(this.offsetX >> 2), 0);
				graphics.setClip(0, 0, 176, 208);
				graphics.drawImage(this.pointerImage, 2, this.selectedIndex * 18 + 75, 0);
				graphics.translate(this.offsetX >> 2, 0);
			}

			// The first shift undoes the list's raise, the second lowers the confirm box by half
			// the offset as in buy mode, and the last translate undoes it.
			graphics.translate(0, this.offsetY >> 1);
			graphics.translate(0, this.offsetY >> 1);
			if (this.confirmMode && !this.showResult) {
				for (i = 0; i < this.dealFrameMap.length; ++i) {
					for (j = 0; j < this.dealFrameMap[0].length; ++j) {
						graphics.setClip(j * 16 - 5, i * 16 + 138 - 19, 16, 16);
						graphics.drawImage(this.frameImage, j * 16 - (this.dealFrameMap[i][j] - 1) % 3 * 16 - 5,
								i * 16 - (this.dealFrameMap[i][j] - 1) / 3 * 16 + 138 - 19, 0);
					}
				}

				graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
				graphics.drawImage(this.sellCountImage, 12, 131, 0);
				graphics.drawImage(this.arrowLeftImage, 10 + (this.frameCounter % 2 > 0 ? 0 : 1), 143, 0);
				GameUtils.drawOutlinedText(graphics, new StringBuffer().append("").append(this.quantity).toString(), 153,
						-1, GameData.smallFont, 35, 141, 17);
				graphics.drawImage(this.arrowRightImage, 50 + (this.frameCounter % 2 > 0 ? 1 : 0), 143, 0);
				graphics.drawImage(this.goldIcon, 12, 161, 0);
				// The total multiplies before dividing by 5: unit price 12 and quantity 3 show 7,
				// while the list shows 2 per unit.
				GameUtils.drawOutlinedText(graphics,
						new StringBuffer()
								.append("").append(this.owner.propertyFile.timers[this.sellItems[this.scrollIndex
										+ this.selectedIndex][0] - 8 - 32] * this.quantity / 5)
								.toString(), 153, -1, GameData.smallFont, 35, 171, 17);
			}

			graphics.translate(0, -(this.offsetY >> 1));
		}

		// The message is centered on x = 88, anchor 17 being HCENTER | TOP.
		if (this.showMessage) {
			graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
			GameUtils.drawOutlinedText(graphics, this.message, 153, -1, GameData.smallFont, 88, 165, 17);
		}

	}

	/**
	 * All keys are ignored while a message shows, so input waits until tick() clears it.
	 */
	public final void handleKey(int keyCode) {
		if (!this.showMessage) {
			switch (keyCode) {
			case -7:
				// Key -7 first closes the confirm box; a second press leaves the shop through
				// GameScreen.setState(2).
				if (this.confirmMode) {
					this.confirmMode = false;
					this.quantity = 0;
				} else {
					GameScene.buyMode = false;
					GameScene.sellMode = false;
					GameScreen.setState(2);
					this.selectedIndex = 0;
				}
				break;
			case -6:
				// The first press only opens the confirm box, since quantity is still 0; a later
				// press with a quantity completes the deal.
				if (GameScene.buyMode) {
					this.confirmMode = true;
					if (this.quantity == 0) {
						return;
					}

					// Enough money deducts price times quantity and adds the units to inventory id
					// 40 + index through addToCounts, whose returned table replaces tileMap.
					// Either outcome sets showResult, so the box closes after 10 ticks.
					if (GameData.tileMap[0][1] >= this.owner.propertyFile.timers[this.scrollIndex
							+ this.selectedIndex] * this.quantity) {
						GameData.tileMap[0][1] -= this.owner.propertyFile.timers[this.scrollIndex
								+ this.selectedIndex] * this.quantity;
						GameData.tileMap = GameUtils.addToCounts(40 + this.scrollIndex + this.selectedIndex,
								this.quantity, GameData.tileMap);
						this.showResult = true;
						this.quantity = 0;
						this.message = "交易成功";
						this.showMessage = true;
					} else {
						this.showResult = true;
						this.quantity = 0;
						this.message = "金钱不够";
						this.showMessage = true;
					}
				} else if (GameScene.sellMode && this.sellItems.length > 0) {
					// A modes value of 100 blocks the sale. timer is reset so the refusal
					// message stays for the full 10 ticks.
					if (this.owner.propertyFile.modes[this.sellItems[this.scrollIndex
							+ this.selectedIndex][0] - 40] == 100) {
						this.message = "无法出售";
						this.showMessage = true;
						this.timer = 0;
						this.showResult = true;
						return;
					}

					this.confirmMode = true;
					if (this.quantity == 0) {
						return;
					}

					// Ids 9 to 39 are priced from props column 0, others from timers; both pay
					// price times quantity divided by 5, so 3 units at 12 give 7.
					if (this.sellItems[this.scrollIndex + this.selectedIndex][0] > 8
							&& this.sellItems[this.scrollIndex + this.selectedIndex][0] < 40) {
						GameData.tileMap[0][1] +=
								this.owner.propertyFile.props[this.sellItems[this.scrollIndex
								+ this.selectedIndex][0] - 8][0]
										* this.quantity / 5;
					} else {
						GameData.tileMap[0][1] +=
								this.owner.propertyFile.timers[this.sellItems[this.scrollIndex
								+ this.selectedIndex][0] - 8 - 32]
										* this.quantity / 5;
					}

					GameUtils.reduceCount(this.sellItems[this.scrollIndex + this.selectedIndex][0], this.quantity);
					this.showResult = true;
					this.quantity = 0;
					this.message = "出售成功";
					this.showMessage = true;
					// The list is rebuilt and the cursor reset, since the sold row may be gone; an
					// emptied list ends sell mode.
					this.buildSellList();
					this.selectedIndex = 0;
					this.scrollIndex = 0;
					if (this.sellItems.length == 0) {
						GameScene.sellMode = false;
					}
				}
				break;
			case -5:
			// Key -5 and KEY_NUM5 are consumed without effect.
			case Canvas.KEY_NUM5:
				return;
			case -4:
			case Canvas.KEY_NUM6:
				if (GameScene.buyMode && this.confirmMode) {
					// Raising quantity needs money for one more unit and stops at 99; with 100
					// money and a price of 30 it stops at 3, since 4 units cost 120.
					if (GameData.tileMap[0][1] >= this.owner.propertyFile.timers[this.scrollIndex + this.selectedIndex]
							* (this.quantity + 1) && this.quantity < 99) {
						++this.quantity;
					}
				} else if (GameScene.sellMode && this.confirmMode) {
					// Selling stops at the owned count, looked up by the row's id minus 40.
					++this.quantity;
					if (this.quantity > getOwnedCount(this.sellItems[this.scrollIndex + this.selectedIndex][0] - 8 - 32)) {
						--this.quantity;
					}
				}
				break;
			case -3:
			case Canvas.KEY_NUM4:
				if (this.confirmMode) {
					// Decreasing stops at 0 in either mode.
					--this.quantity;
					if (this.quantity < 0) {
						this.quantity = 0;
					}
				}
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// Buy mode has three fixed rows, so the cursor stops at 2 without scrolling.
				if (GameScene.buyMode && !this.confirmMode) {
					++this.selectedIndex;
					if (this.selectedIndex > 2) {
						this.selectedIndex = 2;
					}
				} else if (GameScene.sellMode && !this.confirmMode) {
					++this.selectedIndex;
					// Past row 2 or the last item, the cursor stays and the list scrolls one row
					// if more remain; with 5 items scrollIndex reaches 2, showing items 2 to 4.
					if (this.selectedIndex > 2 || this.selectedIndex >= this.sellItems.length) {
						--this.selectedIndex;
						if (this.scrollIndex < this.sellItems.length - 3) {
							++this.scrollIndex;
						}
					}
				}
				break;
			case -1:
			case Canvas.KEY_NUM2:
				if (!this.confirmMode) {
					--this.selectedIndex;
					// At the top row, moving up scrolls back while scrollIndex is above 0.
					if (this.selectedIndex < 0) {
						this.selectedIndex = 0;
						if (this.scrollIndex > 0) {
							--this.scrollIndex;
						}
					}
				}
				break;
			default:
				return;
			}

		}
	}

	/**
	 * Drops each image reference and stops the music started in update().
	 */
	public final void releaseImages() {
		this.goldIcon = null;
		this.digitsImage = null;
		this.coinImage = null;
		this.frameImage = null;
		this.pointerImage = null;
		this.backgroundImage = null;
		this.itemNameImage = null;
		this.haveImage = null;
		this.priceImage = null;
		this.arrowLeftImage = null;
		this.arrowRightImage = null;
		this.buyCountImage = null;
		this.sellCountImage = null;
		this.haveMoneyImage = null;
		if (GameState.music != null) {
			GameState.music.stop();
			GameState.music.close();
			GameState.music = null;
		}

	}

	public final void tick() {
		++this.frameCounter;
		// frameCounter wraps at 100000, long before int overflow, and this class reads only its
		// parity.
		if (this.frameCounter > 100000) {
			this.frameCounter = 0;
		}

		// The result lasts 10 ticks, then the message, result and confirm box close together.
		if (this.showResult) {
			++this.timer;
			if (this.timer >= 10) {
				this.timer = 0;
				this.showResult = false;
				this.confirmMode = false;
				this.showMessage = false;
			}
		}

	}

	/**
	 * Scans tileMap for the first row whose id is index + 40 and returns its count, or 0 when no
	 * row matches.
	 */
	private static int getOwnedCount(int itemIndex) {
		for (int i = 0; i < GameData.tileMap.length; ++i) {
			if (GameData.tileMap[i][0] == itemIndex + 8 + 32) {
				return GameData.tileMap[i][1];
			}
		}

		return 0;
	}

	/**
	 * Does nothing while verifyChecksumB() is true and keeps the previous list. Otherwise it keeps
	 * ids 9 to 39, plus ids from 40 up whose modes value is nonzero.
	 */
	private void buildSellList() {
		Object unused = null;
		if (!ResourceLoader.verifyChecksumB()) {
			this.itemCount = 0;

			int i;
			// Two passes over tileMap: the first counts matching rows to size sellItems, the
			// second copies each row's id and count.
			for (i = 0; i < GameData.tileMap.length; ++i) {
				if ((GameData.tileMap[i][0] <= 8 || GameData.tileMap[i][0] >= 40)
						&& (GameData.tileMap[i][0] <= 8
								|| this.owner.propertyFile.modes[GameData.tileMap[i][0] - 40] == 0)) {
					;
				} else {
					++this.itemCount;
				}
			}

			this.sellItems = new int[this.itemCount][2];
			this.itemCount = 0;

			for (i = 0; i < GameData.tileMap.length; ++i) {
				if ((GameData.tileMap[i][0] <= 8 || GameData.tileMap[i][0] >= 40)
						&& (GameData.tileMap[i][0] <= 8
								|| this.owner.propertyFile.modes[GameData.tileMap[i][0] - 40] == 0)) {
					;
				} else {
					this.sellItems[this.itemCount][0] = GameData.tileMap[i][0];
					this.sellItems[this.itemCount][1] = GameData.tileMap[i][1];
					++this.itemCount;
				}
			}

		}
	}
}
