/*
 * Runs the shop panel for buying, selling and upgrading items, plus a scrolling help page. The
 * owner polls update() until it returns true, which loads the help text, images, centring offsets
 * and music one step per call. paint() then draws each frame according to the GameScene mode
 * flags, onKey() turns key codes into tab, cursor and scroll moves or into a purchase, sale or
 * upgrade, and tick() animates the arrows and expires result messages. Owned items sit in the
 * shared GameData arrays gloves, blades, spears and armors as {id, level} pairs, and the balance
 * in GameData.tileMap[0][1] is checked and debited here.
 */
package game.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import control.GameState;
import game.data2.GameData;
import game.data2.GameUtils;
import game.data2.SoundPlayer;

/**
 * Shop, sell and upgrade screen, laid out for a 176x208 area and centred on larger screens. Which
 * panel shows depends on the GameScene flags: helpMode, then buyMode, then sellMode, then
 * the upgrade list.
 */
public final class ShopScreen {
   private GameScreen game = null;
   /**
    * Centring offsets for the 176x208 layout. Both stay 0 when the screen is no larger than that,
    * and paint() translates by them around paintItems().
    */
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * Loading step consumed by update(); it starts at 0 and stops advancing at 7.
    */
   private int state = 0;
   private String[] helpTexts = new String[]{"锻造说明:", "武器和装备可以来我这里升级。每升一级装备会有大幅度的提升。升级装备将会有一定几率失败。如果装备达到满级将会有更大的幅度提升。", "祝你好运了！"};
   /**
    * Help text wrapped into lines by update() step 2; it is only filled when GameScene.helpMode is
    * set, and only read in help mode.
    */
   private Vector textLines = null;
   /**
    * Pixel height of all wrapped help lines; scrollPos wraps around once it passes this value.
    */
   private int scrollLimit = 0;
   /**
    * Vertical scroll of the help text in pixels. It grows by 2 per paint and restarts at -40, so
    * the text re-enters from below the clip.
    */
   private int scrollPos = 0;
   /**
    * Chooses which region of panelImage fills the right-hand corner cell in paint(). When it is 0
    * in upgrade mode, the upgrade cost line is also shown. A committed upgrade resets it to 0.
    */
   public int panelSide = 0;
   /**
    * Index of the first visible list row. The selected entry is always listOffset + cursor, for
    * example offset 2 and cursor 1 selects entry 3.
    */
   public int listOffset = 0;
   /**
    * Category tab. Values 0 to 3 select gloves, blades, spears and armors, and 4 exists only in
    * buy mode, where it lists entries from the names and timers tables.
    */
   public int tab = 0;
   /**
    * Highlighted visible row, kept between 0 and 2 because three rows are shown.
    */
   public int cursor = 0;
   /**
    * Ticks since the last action. tick() clears all three message flags once it reaches 10, and
    * each purchase, sale or upgrade resets it so the message lasts the full count.
    */
   public int timer = 0;
   public int selectedSlot = 0;
   private String message = null;
   /**
    * While this flag, notEnoughMoney or purchased is set, onKey() ignores every key until tick()
    * clears them.
    */
   public boolean showMessage = false;
   public boolean notEnoughMoney = false;
   public boolean purchased = false;
   /**
    * True while the pointer is inside the item list. When false, left and right change the tab and
    * the back key leaves the screen.
    */
   public boolean selecting = false;
   public Image frameImage = null;
   public Image iconImage = null;
   public Image arrowImage = null;
   public Image coinImage = null;
   public Image numberImage = null;
   public Image panelImage = null;
   public Image pointerImage = null;
   /**
    * Tile numbers 1 to 9 index a 3x3 sheet of 16-pixel frame tiles: corners, edges and the fill.
    * This 3x7 map draws a 112x48 header box.
    */
   public byte[][] smallFrameMap = new byte[][]{{1, 2, 2, 2, 2, 2, 3}, {4, 5, 5, 5, 5, 5, 6}, {7, 8, 8, 8, 8, 8, 9}};
   /**
    * Same tile scheme as smallFrameMap, 8 rows by 11 columns, giving a 176x128 body frame drawn
    * from y=30.
    */
   public byte[][] largeFrameMap = new byte[][]{{1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}};
   /**
    * Animation counter advanced by tick(). Its parity shifts the two arrows by one pixel each
    * frame so they appear to blink sideways.
    */
   private int frameCounter = 0;

   public ShopScreen(GameScreen game) {
      this.game = game;
   }

   // Loads the screen step by step; returns true once loading is finished.
   public final boolean update() {
      // Each call does the work of the current step and then advances, except step 7, which
      // reports completion. Steps 0, 1 and 4 only advance, so the screen is ready on the eighth
      // call.
      switch(this.state) {
      case 2:
         if (GameScene.helpMode) {
            this.textLines = null;
            // Help lines are rebuilt from scratch on every load so a second visit does not append
            // duplicates.
            this.textLines = new Vector();
            this.textLines.removeAllElements();

            for(int i = 0; i < 3; ++i) {
               // Each of the three help paragraphs is wrapped to a width of 160 pixels into
               // textLines.
               GameUtils.wrapText(this.textLines, this.helpTexts[i], 160, 0);
            }

            // Three wrapped lines at a font height of 12 would give a limit of 36 pixels of scroll
            // before wrapping.
            this.scrollLimit = this.textLines.size() * GameUtils.fontHeight;
         }
         break;
      case 3:
         this.loadImages();
         break;
      case 5:
         // Centres the fixed layout. For example, a 240-pixel-wide screen gives offsetX = (240 -
         // 176) / 2 = 32.
         if (GameData.screenWidth > 176) {
            this.offsetX = (GameData.screenWidth - 176) / 2;
         }

         if (GameData.screenHeight > 208) {
            this.offsetY = (GameData.screenHeight - 208) / 2;
         }
         break;
      case 6:
         // Any music still playing is stopped and closed before the shop track is created, so only
         // one player is held in GameState.music.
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

      ++this.state;
      return false;
   }

   /**
    * Holds every image used by paint(). paint() draws these without null checks, so it must not
    * run before update() has passed step 3 or after release().
    */
   private void loadImages() {
      this.frameImage = GameUtils.loadImage("/zhandou1/kuang1.png");
      this.iconImage = GameUtils.loadImage("/shangdian1/tubiao.png");
      this.arrowImage = GameUtils.loadImage("/shangdian1/jiantou.png");
      this.numberImage = GameUtils.loadImage("/zhandou1/shuzi.png");
      this.coinImage = GameUtils.loadImage("/shangdian1/tongqian.png");
      this.panelImage = GameUtils.loadImage("/u/2.png");
      this.pointerImage = GameUtils.loadImage("/zhandou1/zhizhen.png");
   }

   public final void paint(Graphics g) {
      // The whole screen is cleared to black first, because the centred layout leaves margins on
      // screens larger than 176x208.
      g.setColor(0);
      g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
      // paintItems() draws in 176x208 layout coordinates, so it is wrapped by a translate and its
      // exact undo; the corner panels and balance after it use real screen coordinates.
      g.translate(this.offsetX, this.offsetY);
      this.paintItems(g);
      g.translate(-this.offsetX, -this.offsetY);
      if (!GameScene.helpMode) {
         // Outside help mode, the left corner shows the top-left 25x13 region of panelImage,
         // placed in the bottom-left corner of the screen.
         g.setClip(0, GameData.screenHeight - 15, 25, 13);
         g.drawImage(this.panelImage, 0, GameData.screenHeight - 15, 0);
      }

      if (this.panelSide == 1) {
         g.setClip(GameData.screenWidth - 25, GameData.screenHeight - 15, 25, 13);
         // Anchor 40 is BOTTOM|RIGHT, so the image's bottom-right corner meets the screen's
         // bottom-right corner and the clip shows the last 25x13 of the image.
         g.drawImage(this.panelImage, GameData.screenWidth, GameData.screenHeight, 40);
      } else {
         g.setClip(GameData.screenWidth - 25, GameData.screenHeight - 15, 25, 13);
         // With the image drawn 28 pixels above the bottom edge and clipped to the bottom 13 rows,
         // the visible part is the image area 13 to 25 pixels down from its top.
         g.drawImage(this.panelImage, GameData.screenWidth - 25, GameData.screenHeight - 15 - 13, 0);
      }

      g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      g.drawImage(this.coinImage, GameData.halfScreenWidth - 28, GameData.screenHeight - 16, 0);
      // Shows the balance from tileMap[0][1] beside the coin image; digitCount supplies how many
      // digits to draw.
      GameUtils.drawDigitSprites(g, this.numberImage, GameData.halfScreenWidth - 8, GameData.screenHeight - 12, 5, 7, GameUtils.digitCount(GameData.tileMap[0][1]), GameData.tileMap[0][1]);
   }

   private void paintItems(Graphics g) {
      int row;
      int col;
      for(row = 0; row < this.largeFrameMap.length; ++row) {
         for(col = 0; col < this.largeFrameMap[0].length; ++col) {
            g.setClip(col * 16, row * 16 + 30, 16, 16);
            // A tile number v is drawn by shifting the sheet left by (v-1)%3 tiles and up by
            // (v-1)/3 tiles so that tile lands in the clipped cell. For example, v=5 shifts by 16
            // and 16 and shows the centre tile.
            g.drawImage(this.frameImage, col * 16 - (this.largeFrameMap[row][col] - 1) % 3 * 16, row * 16 - (this.largeFrameMap[row][col] - 1) / 3 * 16 + 30, 0);
         }
      }

      g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
      if (GameScene.helpMode) {
         // Help lines are clipped to a 170x110 window so scrolled text outside the frame is
         // hidden.
         g.setClip(3, 40, 170, 110);

         for(row = 0; row < this.textLines.size(); ++row) {
            // The first and last wrapped lines are centred at x=88 with anchor 17 (HCENTER|TOP).
            // The lines in between are left-aligned at x=8.
            if (row != 0 && row != this.textLines.size() - 1) {
               GameUtils.drawOutlinedText(g, (String)this.textLines.elementAt(row), 0, -1, GameData.smallFont, 8, 120 - this.scrollPos + row * GameUtils.fontHeight, 0);
            } else {
               GameUtils.drawOutlinedText(g, (String)this.textLines.elementAt(row), 0, -1, GameData.smallFont, 88, 120 - this.scrollPos + row * GameUtils.fontHeight, 17);
            }
         }

         // Scrolling is driven by paint calls rather than by tick(), so its speed follows the
         // repaint rate.
         this.scrollPos += 2;
         if (this.scrollPos > this.scrollLimit) {
            this.scrollPos = -40;
         }
      } else {
         int index;
         int[][] items;
         if (GameScene.buyMode) {
            for(row = 0; row < this.smallFrameMap.length; ++row) {
               for(col = 0; col < this.smallFrameMap[0].length; ++col) {
                  g.setClip(col * 16 + 35, row * 16 + 52 - 35, 16, 16);
                  g.drawImage(this.frameImage, col * 16 - (this.smallFrameMap[row][col] - 1) % 3 * 16 + 35, row * 16 - (this.smallFrameMap[row][col] - 1) / 3 * 16 + 52 - 35, 0);
               }
            }

            // Left and right arrows move one pixel in opposite directions on alternate frames,
            // using frameCounter parity.
            g.setClip(41 + (this.frameCounter % 2 > 0 ? 0 : 1), 31, 8, 13);
            g.drawImage(this.arrowImage, 41 + (this.frameCounter % 2 > 0 ? 0 : 1), 31, 0);
            g.setClip(134 + (this.frameCounter % 2 > 0 ? 1 : 0), 31, 8, 13);
            g.drawImage(this.arrowImage, 126 + (this.frameCounter % 2 > 0 ? 1 : 0), 18, 0);
            g.setClip(50, 30, 64, 16);
            // The first clip shows icon columns 0 to 63 of the strip. The next draw places the
            // image at x=34 so that its columns 80 to 95 fill the fifth cell at x=114.
            g.drawImage(this.iconImage, 50, 30, 0);
            g.setClip(114, 30, 16, 16);
            g.drawImage(this.iconImage, 34, 30, 0);
            // The selected tab's 16-pixel cell (x = 50 + 16*tab) is redrawn from the icon strip's
            // lower row at y=14. Tab 4 uses the same x=34 shift as its normal icon.
            g.setClip(53 + this.tab * 16 - 3, 30, 16, 16);
            if (this.tab <= 3) {
               g.drawImage(this.iconImage, 50, 14, 0);
            } else {
               g.drawImage(this.iconImage, 34, 14, 0);
            }

            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            switch(this.tab) {
            case 0:
            case 1:
            case 2:
               GameUtils.drawOutlinedText(g, "武器名称", 0, 16776960, GameData.smallFont, 30, 65, 0);
               GameUtils.drawOutlinedText(g, "价格", 0, 16776960, GameData.smallFont, 125, 65, 0);
               // Visible rows are entries listOffset to listOffset+2 of the tab's block. Rows are
               // drawn at y = 85, 105 and 125.
               index = this.listOffset;

               for(row = 0; row < 3; ++row) {
                  // Each weapon category owns a block of 8 entries in keys/props at
                  // tab*8. listOffset stops at 5, so the three rows reach at most index 7 of the
                  // block.
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.keys[index + this.tab * 8], 153, -1, GameData.smallFont, 30, 115 + row * 20 - 30, 0);
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.props[index + this.tab * 8][0] + "", 153, -1, GameData.smallFont, 125, 115 + row * 20 - 30, 0);
                  ++index;
               }
               break;
            case 3:
               GameUtils.drawOutlinedText(g, "铠甲名称", 0, 16776960, GameData.smallFont, 30, 65, 0);
               GameUtils.drawOutlinedText(g, "价格", 0, 16776960, GameData.smallFont, 125, 65, 0);
               index = this.listOffset;

               // Armour entries start at index 24 of keys and props, after three weapon blocks of
               // 8.
               for(row = 0; row < 3; ++row) {
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.keys[index + 24], 153, -1, GameData.smallFont, 30, 115 + row * 20 - 30, 0);
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.props[index + 24][0] + "", 153, -1, GameData.smallFont, 125, 115 + row * 20 - 30, 0);
                  ++index;
               }
               break;
            case 4:
               GameUtils.drawOutlinedText(g, "秘籍名称", 0, 16776960, GameData.smallFont, 30, 65, 0);
               GameUtils.drawOutlinedText(g, "价格", 0, 16776960, GameData.smallFont, 125, 65, 0);
               index = this.listOffset;

               for(row = 0; row < 3; ++row) {
                  // The fifth buy tab reads names and timers at index+3. With listOffset capped at
                  // 19, the rows reach at most index 24.
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.names[index + 3], 153, -1, GameData.smallFont, 30, 115 + row * 20 - 30, 0);
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.timers[index + 3] + "", 153, -1, GameData.smallFont, 125, 115 + row * 20 - 30, 0);
                  ++index;
               }
            }

            if (this.selecting && !this.notEnoughMoney) {
               g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
               // The pointer sits 3 pixels below its row's text: y = 88 + 20*cursor.
               g.drawImage(this.pointerImage, 15, 118 + this.cursor * 20 - 30, 0);
               if (this.tab > 3) {
                  if (!this.purchased) {
                     // The hint line depends on the selected position listOffset+cursor: below 4,
                     // 4 to 9, 10 to 15, and 16 to 21 each get their own text, and 22 or more gets
                     // none.
                     if (this.cursor + this.listOffset < 4) {
                        GameUtils.drawOutlinedText(g, "莫邪技能", 153, -1, GameData.smallFont, 88, 159 + (this.offsetY >> 1), 17);
                     } else if (this.cursor + this.listOffset < 10) {
                        GameUtils.drawOutlinedText(g, "莫邪拳类技能", 153, -1, GameData.smallFont, 88, 159 + (this.offsetY >> 1), 17);
                     } else if (this.cursor + this.listOffset < 16) {
                        GameUtils.drawOutlinedText(g, "莫邪刀类技能", 153, -1, GameData.smallFont, 88, 159 + (this.offsetY >> 1), 17);
                     } else if (this.cursor + this.listOffset < 22) {
                        GameUtils.drawOutlinedText(g, "莫邪枪类技能", 153, -1, GameData.smallFont, 88, 159 + (this.offsetY >> 1), 17);
                     }
                  }
               } else {
                  // The requirement shown grows by 5 per list position from 15. For example,
                  // position 2 shows 25 and position 7 shows 50.
                  GameUtils.drawOutlinedText(g, "需要英雄等级 " + (15 + (this.cursor + this.listOffset) * 5), 153, -1, GameData.smallFont, 88, 159 + (this.offsetY >> 1), 17);
               }
            }
         } else if (GameScene.sellMode) {
            for(row = 0; row < this.smallFrameMap.length; ++row) {
               for(col = 0; col < this.smallFrameMap[0].length; ++col) {
                  g.setClip(col * 16 + 35, row * 16 + 52 - 35, 16, 16);
                  g.drawImage(this.frameImage, col * 16 - (this.smallFrameMap[row][col] - 1) % 3 * 16 + 35, row * 16 - (this.smallFrameMap[row][col] - 1) / 3 * 16 + 52 - 35, 0);
               }
            }

            g.setClip(41 + (this.frameCounter % 2 > 0 ? 0 : 1), 31, 8, 13);
            g.drawImage(this.arrowImage, 41 + (this.frameCounter % 2 > 0 ? 0 : 1), 31, 0);
            g.setClip(134 + (this.frameCounter % 2 > 0 ? 1 : 0), 31, 8, 13);
            g.drawImage(this.arrowImage, 126 + (this.frameCounter % 2 > 0 ? 1 : 0), 18, 0);
            g.setClip(58, 30, 64, 16);
            g.drawImage(this.iconImage, 58, 30, 0);
            // Sell and upgrade panels shift the tab strip 8 pixels right and only highlight tabs 0
            // to 3, since only those four item arrays exist.
            g.setClip(53 + this.tab * 16 - 3 + 8, 30, 16, 16);
            if (this.tab <= 3) {
               g.drawImage(this.iconImage, 58, 14, 0);
            }

            items = null;
            switch(this.tab) {
            case 0:
               items = GameData.gloves;
               break;
            case 1:
               items = GameData.blades;
               break;
            case 2:
               items = GameData.spears;
               break;
            case 3:
               items = GameData.armors;
            }

            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            if (this.tab < 4) {
               if (this.tab == 3) {
                  GameUtils.drawOutlinedText(g, "铠甲名称", 0, 16776960, GameData.smallFont, 30, 65, 0);
               } else {
                  GameUtils.drawOutlinedText(g, "武器名称", 0, 16776960, GameData.smallFont, 30, 65, 0);
               }

               GameUtils.drawOutlinedText(g, "价格", 0, 16776960, GameData.smallFont, 125, 65, 0);
               GameUtils.drawOutlinedText(g, "等级", 0, 16776960, GameData.smallFont, 90, 65, 0);
               index = this.listOffset;

               // The row count is limited by items.length, so lists with fewer than three owned
               // items draw only those rows.
               for(row = 0; row < 3 && row < items.length; ++row) {
                  // Stored ids are offset by 8 from the keys index. The sell price shown is a
                  // quarter of the buy price, matching what a sale credits.
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.keys[items[index][0] - 8], 153, -1, GameData.smallFont, 30, 115 + row * 20 - 30, 0);
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.props[items[index][0] - 8][0] / 4 + "", 153, -1, GameData.smallFont, 125, 115 + row * 20 - 30, 0);
                  // Second element of each stored pair is the item's upgrade level, shown in its
                  // own column.
                  GameUtils.drawOutlinedText(g, items[index][1] + "", 153, -1, GameData.smallFont, 95, 115 + row * 20 - 30, 0);
                  ++index;
               }
            }

            if (this.selecting) {
               g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
               g.drawImage(this.pointerImage, 15, 118 + this.cursor * 20 - 30, 0);
            }
         } else {
            for(row = 0; row < this.smallFrameMap.length; ++row) {
               for(col = 0; col < this.smallFrameMap[0].length; ++col) {
                  g.setClip(col * 16 + 35, row * 16 + 52 - 35, 16, 16);
                  g.drawImage(this.frameImage, col * 16 - (this.smallFrameMap[row][col] - 1) % 3 * 16 + 35, row * 16 - (this.smallFrameMap[row][col] - 1) / 3 * 16 + 52 - 35, 0);
               }
            }

            g.setClip(41 + (this.frameCounter % 2 > 0 ? 0 : 1), 31, 8, 13);
            g.drawImage(this.arrowImage, 41 + (this.frameCounter % 2 > 0 ? 0 : 1), 31, 0);
            g.setClip(134 + (this.frameCounter % 2 > 0 ? 1 : 0), 31, 8, 13);
            g.drawImage(this.arrowImage, 126 + (this.frameCounter % 2 > 0 ? 1 : 0), 18, 0);
            g.setClip(58, 30, 64, 16);
            g.drawImage(this.iconImage, 58, 30, 0);
            g.setClip(53 + this.tab * 16 - 3 + 8, 30, 16, 16);
            if (this.tab <= 3) {
               g.drawImage(this.iconImage, 58, 14, 0);
            }

            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            items = null;
            switch(this.tab) {
            case 0:
               items = GameData.gloves;
               break;
            case 1:
               items = GameData.blades;
               break;
            case 2:
               items = GameData.spears;
               break;
            case 3:
               items = GameData.armors;
            }

            // In upgrade mode the list shows name and level only; the cost appears on the selected
            // row's prompt line.
            if (this.tab < 4) {
               if (this.tab == 3) {
                  GameUtils.drawOutlinedText(g, "铠甲名称", 0, 16776960, GameData.smallFont, 30, 65, 0);
               } else {
                  GameUtils.drawOutlinedText(g, "武器名称", 0, 16776960, GameData.smallFont, 30, 65, 0);
               }

               GameUtils.drawOutlinedText(g, "等级", 0, 16776960, GameData.smallFont, 125, 65, 0);
               index = this.listOffset;

               for(row = 0; row < 3 && row < items.length; ++row) {
                  GameUtils.drawOutlinedText(g, this.game.propertyFile.keys[items[index][0] - 8], 153, -1, GameData.smallFont, 30, 115 + row * 20 - 30, 0);
                  GameUtils.drawOutlinedText(g, items[index][1] + "", 153, -1, GameData.smallFont, 125, 115 + row * 20 - 30, 0);
                  ++index;
               }
            }

            // The upgrade cost is 1000 times the next level. For example, an item at level 2 shows
            // 3000.
            if (this.selecting && this.tab != 4) {
               g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
               g.drawImage(this.pointerImage, 15, 118 + this.cursor * 20 - 30, 0);
               if (GameScene.upgradeMode && this.panelSide == 0) {
                  g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                  GameUtils.drawOutlinedText(g, "升级需要" + 1000 * (items[this.listOffset + this.cursor][1] + 1) + "两", 153, -1, GameData.smallFont, 88, 159 + (this.offsetY >> 1), 17);
               }
            }
         }
      }

      // Result messages are drawn after the panel so they overlay it; their flags are cleared by
      // tick() after 10 ticks.
      if (this.showMessage) {
         g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         GameUtils.drawOutlinedText(g, this.message, 153, -1, GameData.smallFont, 80, 159 + (this.offsetY >> 1), 17);
      }

      if (this.purchased) {
         g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
         GameUtils.drawOutlinedText(g, "购买成功", 153, -1, GameData.smallFont, 80, 159 + (this.offsetY >> 1), 17);
      }

      if (this.notEnoughMoney) {
         g.setClip(0, 0, 176, 208);
         GameUtils.drawOutlinedText(g, "金钱不够", 153, -1, GameData.smallFont, 80, 159 + (this.offsetY >> 1), 17);
      }

   }

   public final void onKey(int keyCode) {
      // Input is dropped entirely while any result message is visible, so a message cannot be
      // skipped and cannot trigger a second action.
      if (!this.showMessage && !this.notEnoughMoney && !this.purchased) {
         int[][] items = null;
         // Resolves the owned-item array for the current tab. On tab 4 it stays null, and every
         // later use checks the tab first or only runs in buy mode.
         switch(this.tab) {
         case 0:
            items = GameData.gloves;
            break;
         case 1:
            items = GameData.blades;
            break;
         case 2:
            items = GameData.spears;
            break;
         case 3:
            items = GameData.armors;
         }

         switch(keyCode) {
         case -7:
            // The back key first leaves the list and rewinds its scroll. Pressed again outside the
            // list, it asks GameScreen for state 2 and resets the arrow animation.
            if (this.selecting) {
               this.selecting = false;
               this.cursor = 0;
               this.listOffset = 0;
               return;
            }

            if (!this.selecting) {
               GameScreen.setState(2);
               this.frameCounter = 0;
               return;
            }

            this.listOffset = 0;
            this.cursor = 0;
            this.selecting = false;
            break;
         case -6:
            // Entering the list is always allowed in buy mode. In sell and upgrade modes it needs
            // a category tab with at least one owned item.
            if (!this.selecting) {
               if (GameScene.buyMode) {
                  this.selecting = true;
               } else if (this.tab < 4 && items.length > 0) {
                  this.selecting = true;
               }
            } else if (GameScene.buyMode) {
               if (this.selecting) {
                  this.timer = 0;
                  switch(this.tab) {
                  case 0:
                     this.selecting = false;
                     // Price for tab 0 is props[entry][0]. On success a {8 + entry, 0} pair is
                     // appended to gloves, so the new item starts at level 0, and the balance
                     // drops by that price.
                     if (GameData.tileMap[0][1] >= this.game.propertyFile.props[this.listOffset + this.cursor][0]) {
                        GameData.gloves = GameUtils.appendPair(8 + this.listOffset + this.cursor, 0, GameData.gloves);
                        GameData.tileMap[0][1] -= this.game.propertyFile.props[this.listOffset + this.cursor][0];
                        this.listOffset = 0;
                        this.cursor = 0;
                        this.purchased = true;
                        return;
                     }

                     this.listOffset = 0;
                     this.cursor = 0;
                     this.notEnoughMoney = true;
                     return;
                  case 1:
                     this.selecting = false;
                     // Each category uses its 8-entry props block (tab*8) for the price and id
                     // base 8 + tab*8 for the new pair. For example, blade entry 2 costs
                     // props[10][0] and stores id 18.
                     if (GameData.tileMap[0][1] >= this.game.propertyFile.props[this.listOffset + this.cursor + 8][0]) {
                        GameData.blades = GameUtils.appendPair(16 + this.listOffset + this.cursor, 0, GameData.blades);
                        GameData.tileMap[0][1] -= this.game.propertyFile.props[this.listOffset + this.cursor + 8][0];
                        this.listOffset = 0;
                        this.cursor = 0;
                        this.purchased = true;
                        return;
                     }

                     this.listOffset = 0;
                     this.cursor = 0;
                     this.notEnoughMoney = true;
                     return;
                  case 2:
                     this.selecting = false;
                     if (GameData.tileMap[0][1] >= this.game.propertyFile.props[this.listOffset + this.cursor + 16][0]) {
                        GameData.spears = GameUtils.appendPair(24 + this.listOffset + this.cursor, 0, GameData.spears);
                        GameData.tileMap[0][1] -= this.game.propertyFile.props[this.listOffset + this.cursor + 16][0];
                        this.listOffset = 0;
                        this.cursor = 0;
                        this.purchased = true;
                        return;
                     }

                     this.listOffset = 0;
                     this.cursor = 0;
                     this.notEnoughMoney = true;
                     return;
                  case 3:
                     this.selecting = false;
                     if (GameData.tileMap[0][1] >= this.game.propertyFile.props[this.listOffset + this.cursor + 24][0]) {
                        GameData.armors = GameUtils.appendPair(32 + this.listOffset + this.cursor, 0, GameData.armors);
                        GameData.tileMap[0][1] -= this.game.propertyFile.props[this.listOffset + this.cursor + 24][0];
                        this.listOffset = 0;
                        this.cursor = 0;
                        this.purchased = true;
                        return;
                     }

                     this.listOffset = 0;
                     this.cursor = 0;
                     this.notEnoughMoney = true;
                     return;
                  case 4:
                     // Price comes from timers[entry+3]. A successful buy adds one to the count
                     // for id 43 + entry through addToCounts, which returns the array stored back
                     // into tileMap.
                     if (GameData.tileMap[0][1] >= this.game.propertyFile.timers[this.listOffset + this.cursor + 3]) {
                        GameData.tileMap = GameUtils.addToCounts(43 + this.listOffset + this.cursor, 1, GameData.tileMap);
                        GameData.tileMap[0][1] -= this.game.propertyFile.timers[this.listOffset + this.cursor + 3];
                        this.purchased = true;
                        return;
                     }

                     this.listOffset = 0;
                     this.cursor = 0;
                     this.notEnoughMoney = true;
                     return;
                  default:
                     return;
                  }
               }
            } else {
               if (GameScene.sellMode) {
                  if (this.selecting) {
                     this.timer = 0;
                     this.selecting = false;
                     switch(this.tab) {
                     case 0:
                        // Entries with id 4 are refused with a message and stay in the list. The
                        // other categories refuse ids 5, 6 and 7 in the same way.
                        if (GameData.gloves[this.listOffset + this.cursor][0] == 4) {
                           this.showMessage = true;
                           this.message = "无法售出";
                           break;
                        }

                        // A sale credits a quarter of the buy price, rounded down by integer
                        // division. For example, an id of 17 reads props[9][0], and a price of
                        // 1000 credits 250.
                        GameData.tileMap[0][1] += this.game.propertyFile.props[GameData.gloves[this.listOffset + this.cursor][0] - 8][0] / 4;
                        // Removal is by the entry's id and level pair, and the returned array
                        // replaces the stored one. It must come after the credit line, which reads
                        // the entry at the same index.
                        GameData.gloves = GameUtils.removePair(GameData.gloves[this.listOffset + this.cursor][0], GameData.gloves[this.listOffset + this.cursor][1], GameData.gloves);
                        this.showMessage = true;
                        this.message = "出售成功";
                        break;
                     case 1:
                        if (GameData.blades[this.listOffset + this.cursor][0] == 5) {
                           this.showMessage = true;
                           this.message = "无法售出";
                           break;
                        }

                        GameData.tileMap[0][1] += this.game.propertyFile.props[GameData.blades[this.listOffset + this.cursor][0] - 8][0] / 4;
                        GameData.blades = GameUtils.removePair(GameData.blades[this.listOffset + this.cursor][0], GameData.blades[this.listOffset + this.cursor][1], GameData.blades);
                        this.showMessage = true;
                        this.message = "出售成功";
                        break;
                     case 2:
                        if (GameData.spears[this.listOffset + this.cursor][0] == 6) {
                           this.showMessage = true;
                           this.message = "无法售出";
                           break;
                        }

                        GameData.tileMap[0][1] += this.game.propertyFile.props[GameData.spears[this.listOffset + this.cursor][0] - 8][0] / 4;
                        GameData.spears = GameUtils.removePair(GameData.spears[this.listOffset + this.cursor][0], GameData.spears[this.listOffset + this.cursor][1], GameData.spears);
                        this.showMessage = true;
                        this.message = "出售成功";
                        break;
                     case 3:
                        if (GameData.armors[this.listOffset + this.cursor][0] == 7) {
                           this.showMessage = true;
                           this.message = "无法售出";
                           break;
                        }

                        GameData.tileMap[0][1] += this.game.propertyFile.props[GameData.armors[this.listOffset + this.cursor][0] - 8][0] / 4;
                        GameData.armors = GameUtils.removePair(GameData.armors[this.listOffset + this.cursor][0], GameData.armors[this.listOffset + this.cursor][1], GameData.armors);
                        this.showMessage = true;
                        this.message = "出售成功";
                     }

                     // After any sale or refusal the list scroll is rewound, since the array may
                     // have shrunk under the old offset.
                     this.listOffset = 0;
                     this.cursor = 0;
                     return;
                  }

                  return;
               }

               if (GameScene.upgradeMode && this.selecting) {
                  this.selecting = false;
                  // upgradeItem reads listOffset and cursor before resetting them, so the
                  // selection must still be intact when it is called.
                  this.upgradeItem(this.tab);
                  this.panelSide = 0;
                  this.selectedSlot = 0;
                  this.listOffset = 0;
                  this.cursor = 0;
               }
            }
            break;
         case -5:
         case Canvas.KEY_NUM5:
            return;
         case -4:
         case Canvas.KEY_NUM6:
            if (!this.selecting) {
               if (GameScene.buyMode) {
                  // Five tabs are reachable in buy mode and four otherwise, wrapping at both ends.
                  ++this.tab;
                  // Five tabs are reachable with buyMode and four otherwise, wrapping at
                  // both ends.
                  this.tab = this.tab > 4 ? 0 : this.tab;
               } else {
                  ++this.tab;
                  this.tab = this.tab > 3 ? 0 : this.tab;
               }
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (!this.selecting) {
               if (GameScene.buyMode) {
                  --this.tab;
                  this.tab = this.tab < 0 ? 4 : this.tab;
               } else {
                  --this.tab;
                  this.tab = this.tab < 0 ? 3 : this.tab;
               }
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            if (GameScene.buyMode) {
               if (this.selecting) {
                  if (this.tab < 4) {
                     ++this.cursor;
                     if (this.cursor > 2) {
                        --this.cursor;
                        // Buy lists have 8 entries per category. The cursor stops at row 2 and
                        // listOffset at 5, so the last row reaches entry 7.
                        if (this.listOffset < 5) {
                           ++this.listOffset;
                        }
                     }
                  } else {
                     ++this.cursor;
                     if (this.cursor > 2) {
                        --this.cursor;
                        // The fifth tab scrolls up to listOffset 19, so the deepest selection is
                        // entry 21.
                        if (this.listOffset < 19) {
                           ++this.listOffset;
                        }
                     }
                  }
               }
            } else if ((GameScene.sellMode || GameScene.upgradeMode) && this.selecting && this.tab < 4 && items.length > 1) {
               ++this.cursor;
               if (this.cursor > 2 || this.cursor > items.length - 1) {
                  --this.cursor;
                  ++this.listOffset;
                  // Example: with 5 items the cursor stops at 2 and listOffset rises to 2, showing
                  // entries 2 to 4. With 2 items the offset bounces back to 0.
                  if (this.listOffset > items.length - 3) {
                     --this.listOffset;
                  }
               }
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if (this.selecting) {
               --this.cursor;
               // Moving up first walks the cursor to row 0, then scrolls the list, and never lets
               // the offset go below 0.
               if (this.cursor < 0) {
                  this.cursor = 0;
                  --this.listOffset;
                  if (this.listOffset < 0) {
                     this.listOffset = 0;
                  }
               }
            }
         }

      }
   }

   /**
    * Applies one upgrade to the selected entry of the category's array. The cost is 1000 times the
    * next level, and levels stop at 10. Exactly one of three outcomes follows: success, full, or
    * not enough balance. Each one sets a flag that locks input until tick() clears it.
    */
   private void upgradeItem(int category) {
      this.timer = 0;
      this.selecting = false;
      switch(category) {
      case 0:
         // Example: an item at level 9 needs 10000 and becomes level 10. Any later attempt reports
         // that the level is full and does not check the balance.
         if (GameData.gloves[this.listOffset + this.cursor][1] <= 9 && GameData.tileMap[0][1] >= 1000 * (GameData.gloves[this.listOffset + this.cursor][1] + 1)) {
            GameData.tileMap[0][1] -= 1000 * (GameData.gloves[this.listOffset + this.cursor][1] + 1);
            ++GameData.gloves[this.listOffset + this.cursor][1];
            this.showMessage = true;
            this.message = "升级成功";
         } else if (GameData.gloves[this.listOffset + this.cursor][1] > 9) {
            this.showMessage = true;
            this.message = "级别已满";
         } else {
            // Reached only when the level is below 10 and the balance is short, so the balance and
            // level stay unchanged.
            this.notEnoughMoney = true;
         }
         break;
      case 1:
         if (GameData.blades[this.listOffset + this.cursor][1] <= 9 && GameData.tileMap[0][1] >= 1000 * (GameData.blades[this.listOffset + this.cursor][1] + 1)) {
            GameData.tileMap[0][1] -= 1000 * (GameData.blades[this.listOffset + this.cursor][1] + 1);
            ++GameData.blades[this.listOffset + this.cursor][1];
            this.showMessage = true;
            this.message = "升级成功";
         } else if (GameData.blades[this.listOffset + this.cursor][1] > 9) {
            this.showMessage = true;
            this.message = "级别已满";
         } else {
            this.notEnoughMoney = true;
         }
         break;
      case 2:
         if (GameData.spears[this.listOffset + this.cursor][1] <= 9 && GameData.tileMap[0][1] >= 1000 * (GameData.spears[this.listOffset + this.cursor][1] + 1)) {
            GameData.tileMap[0][1] -= 1000 * (GameData.spears[this.listOffset + this.cursor][1] + 1);
            ++GameData.spears[this.listOffset + this.cursor][1];
            this.showMessage = true;
            this.message = "升级成功";
         } else if (GameData.spears[this.listOffset + this.cursor][1] > 9) {
            this.showMessage = true;
            this.message = "级别已满";
         } else {
            this.notEnoughMoney = true;
         }
         break;
      case 3:
         if (GameData.armors[this.listOffset + this.cursor][1] <= 9 && GameData.tileMap[0][1] >= 1000 * (GameData.armors[this.listOffset + this.cursor][1] + 1)) {
            GameData.tileMap[0][1] -= 1000 * (GameData.armors[this.listOffset + this.cursor][1] + 1);
            ++GameData.armors[this.listOffset + this.cursor][1];
            this.showMessage = true;
            this.message = "升级成功";
         } else if (GameData.armors[this.listOffset + this.cursor][1] > 9) {
            this.showMessage = true;
            this.message = "级别已满";
         } else {
            this.notEnoughMoney = true;
         }
      }

      // Scroll is rewound after every attempt; onKey also resets it after calling this method.
      this.listOffset = 0;
      this.cursor = 0;
   }

   public final void tick() {
      // Wrapping at one million keeps the counter from overflowing without changing its parity,
      // which is all the arrow animation reads.
      if (++this.frameCounter == 1000000) {
         this.frameCounter = 0;
      }

      ++this.timer;
      // Ten ticks after the last reset of timer, every result message is dismissed together, which
      // also re-enables onKey().
      if (this.timer >= 10) {
         this.timer = 0;
         this.showMessage = false;
         this.notEnoughMoney = false;
         this.purchased = false;
      }

   }

   /**
    * Ends the screen: it drops the image references, clears all four GameScene mode flags so the
    * next visit starts in a neutral mode, and stops and closes the shop music. paint() must not be
    * called again afterwards until update() has reloaded the images.
    */
   public final void release() {
      this.frameImage = null;
      this.iconImage = null;
      this.arrowImage = null;
      this.numberImage = null;
      this.coinImage = null;
      this.panelImage = null;
      this.pointerImage = null;
      GameScene.helpMode = false;
      GameScene.buyMode = false;
      GameScene.sellMode = false;
      GameScene.upgradeMode = false;
      if (GameState.music != null) {
         GameState.music.stop();
         GameState.music.close();
         GameState.music = null;
      }

   }
}
