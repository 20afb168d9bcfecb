/*
 * Draws one frame of a tile-based battle scene on a MIDP Canvas: a wrapping background, player and
 * enemy unit sprites, effects for the current phase, health bars, floating numbers, result banners
 * and a purchase dialog. renderScene changes no game state except the loop field currentPathNode;
 * other code must fill every field it reads before it is called. The integer phase picks which
 * effect, overlay and banner branches run, and dialogOpen with dialogStage picks between the
 * bottom panel and the dialog box. Layers are drawn in a fixed order, so anything drawn later
 * covers anything drawn earlier.
 */
package game.ui;

import control.GameState;
import game.data.TileMap;
import game.data.TiledSprite;
import game.data2.FrameRenderer;
import game.data2.GameData;
import game.data2.GameUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResourceLoader extends Canvas implements Runnable {
    /**
     * Only renderScene's fields are commented below; renderScene itself does not read this grid.
     */
    short[][] tiles;
    /**
     * Player sprites. Index i here matches unitTypes[i], delays[i] and spriteImages[i].
     */
    private TiledSprite[] playerUnits;
    /**
     * Enemy sprites. Index i here matches row i of unitStats, so unitStats needs at least
     * enemyUnits.length rows.
     */
    private TiledSprite[] enemyUnits;
    private TiledSprite activeUnit;
    public Image backImage;
    /**
     * Player unit types. They index Progress.maxStats, Progress.currentStats and labels.
     */
    private int[] unitTypes;
    private int[] unitParams;
    /**
     * Per player unit; phases 3 and 8 turn it into a trail range of delays*2+2, so 0 gives 2 and 3
     * gives 8.
     */
    private int[] delays;
    private int offsetX;
    private int offsetY;
    private int enemyOffsetX;
    private int enemyOffsetY;
    private int actionIndex;
    private int cellSizeY;
    private int moveCount;
    private int moveLimit;
    /**
     * Per enemy row: [0] is current health, [1] is maximum health (a divisor, so it must not be
     * zero), [6] is the trail range in phase 10.
     */
    private int[][] unitStats;
    private int[][] unitSkills;
    private int cursorY2;
    private int counter;
    private int expGained;
    private int hoverIndex;
    private boolean gameOver;
    private int animTimer;
    private int animOffset;
    private int[] unitOrder;
    private int targetX;
    private int targetY;
    /**
     * Player index whose area phase 14 draws; activeIndex2 is the separate player index used by
     * most other branches.
     */
    private int activeIndex;
    private int activeIndex2;
    private int activeEnemy;
    /**
     * Head of a PathNode chain. Phase 2 draws one 16x16 tile per node at column start and row end.
     */
    private PathNode effectHead;
    private PathNode bestNode;
    private PathNode currentPathNode;
    private boolean dialogOpen;
    private int dialogStage;
    private int[] cursorPos;
    private int dialogId;
    private String[] labels;
    /**
     * Offset applied to the whole frame on entry to renderScene and removed on exit; bottom-panel
     * labels depend on its vertical part.
     */
    private int mapOffsetX;
    private int mapOffsetY;
    public TileMap camera;
    private Image[] spriteImages;
    private Image[] effectImages;
    private Image backBuffer;
    /**
     * Vertical shift for the phase 17 and 20 banners, so moving it slides the banner without
     * touching the map.
     */
    int hudAnchorY;
    /**
     * Selects the per-phase branches in renderScene. Phases 0 to 3 also draw the bobbing marker
     * over the active player unit.
     */
    private int phase;
    private int blinkTick;
    private int[] damageLevels;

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
                for(this.currentPathNode = this.effectHead; this.currentPathNode != null; this.currentPathNode = (PathNode)this.currentPathNode.next) {
                    graphics.setClip(this.currentPathNode.start * 16 - this.camera.getScreenX(), this.currentPathNode.end * 16 - this.camera.getScreenY(), 16, 16);
                    graphics.drawImage(this.effectImages[0], this.currentPathNode.start * 16 - this.camera.getScreenX(), this.currentPathNode.end * 16 - this.camera.getScreenY(), 0);
                }
                break;
            case 3:
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                graphics.setColor(255, 0, 0);
                // Converts the pixel position actionIndex/cellSizeY plus offsetX/offsetY into tile
                // cells by integer division by 16.
                this.drawTrail(this.playerUnits[this.activeIndex2], graphics, (this.actionIndex + this.offsetX) / 16, (this.cellSizeY + this.offsetY) / 16, this.delays[this.activeIndex2] * 2 + 2, this.effectImages[0], 16, 16);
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
        for(index = 0; index < ResourceLoader.this.enemyUnits.length; ++index) {
            ResourceLoader.this.enemyUnits[index].drawClipped(graphics, ResourceLoader.this.camera.getScreenX(), ResourceLoader.this.camera.getScreenY(), 2);
        }

        for(index = 0; index < ResourceLoader.this.playerUnits.length; ++index) {
            ResourceLoader.this.playerUnits[index].drawClipped(graphics, ResourceLoader.this.camera.getScreenX(), ResourceLoader.this.camera.getScreenY(), 2);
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
                    if(this.gameOver) {
                        this.drawUnitArea(graphics, this.backBuffer, 0, 1, this.activeIndex);
                    }
                    break actorOverlay;
                case 15:
                    this.drawUnitArea(graphics, this.effectImages[0], 0, 0, this.activeIndex2);
                    break actorOverlay;
                case 18:
                    this.drawEnemy(graphics, this.backBuffer, 0, 1, this.activeEnemy);
                    break actorOverlay;
                default:
                    break actorOverlay;
            }

            clipTarget.setClip(this.actionIndex - this.camera.getScreenX(), this.cellSizeY - this.camera.getScreenY(), 16, 32);
            // The sprite is clipped to a 16x32 cell and lifted by stepSize, so it appears raised
            // within the same cell.
            graphics.drawImage(this.spriteImages[this.activeIndex2], this.actionIndex - this.camera.getScreenX(), this.cellSizeY - this.camera.getScreenY() - this.playerUnits[this.activeIndex2].stepSize, 0);
        }

        for(index = 0; index < ResourceLoader.this.enemyUnits.length; ++index) {
            ResourceLoader.this.enemyUnits[index].drawClipped(graphics, ResourceLoader.this.camera.getScreenX(), ResourceLoader.this.camera.getScreenY(), 1);
        }

        for(index = 0; index < ResourceLoader.this.playerUnits.length; ++index) {
            ResourceLoader.this.playerUnits[index].drawClipped(graphics, ResourceLoader.this.camera.getScreenX(), ResourceLoader.this.camera.getScreenY(), 1);
        }

        switch(phase) {
            case 8:
                if(this.playerUnits[this.activeIndex2].visible2) {
                    this.drawTrail(this.playerUnits[this.activeIndex2], graphics, (this.playerUnits[this.activeIndex2].getX() + this.offsetX) / 16, (this.playerUnits[this.activeIndex2].getY() + this.offsetY) / 16, this.delays[this.activeIndex2] * 2 + 2, this.effectImages[8], 32, this.animOffset);
                }
                break;
            case 10:
                // The enemy trail takes its range from unitStats[activeEnemy][6] and the enemy
                // offsets, not from delays.
                this.drawTrail(this.enemyUnits[this.activeEnemy], graphics, (enemyUnits[this.activeEnemy].getX() + enemyOffsetX) / 16, (enemyUnits[this.activeEnemy].getY() + enemyOffsetY) / 16, this.unitStats[this.activeEnemy][6], this.effectImages[8], 32, this.animOffset);
                break;
            case 13:
                if(this.gameOver) {
                    FrameRenderer.drawFrame(graphics, this.backBuffer, this.animTimer, 16, 32, this.playerUnits[this.activeIndex2].getX() - this.camera.getScreenX(), this.playerUnits[this.activeIndex2].getY() - this.camera.getScreenY());
                }
                break;
            case 14:
                if(this.gameOver) {
                    this.drawUnitArea(graphics, this.backBuffer, 1, 1, this.activeIndex);
                }
                break;
            case 18:
                this.drawEnemy(graphics, this.backBuffer, 1, 1, this.activeEnemy);
        }

        // The marker moves 2 pixels on alternate ticks: an even blinkTick adds 2 to y, an odd one
        // adds 0.
        if(phase < 4 && phase >= 0) {
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            graphics.drawImage(this.effectImages[3], this.playerUnits[this.activeIndex2].getX() - this.camera.getScreenX() + 2, this.playerUnits[this.activeIndex2].getY() - this.camera.getScreenY() - 15 + (this.blinkTick % 2 > 0?0:2), 0);
        }

        // The pass map is drawn after both unit passes and before the health bars, so bars and
        // text stay on top of it.
        this.camera.drawPassMap(graphics);

        // health bars: black frame, red fill
        for(index = 0; index < ResourceLoader.this.enemyUnits.length; ++index) {
            // Enemies with reverse set get no health bar.
            if(!ResourceLoader.this.enemyUnits[index].reverse) {
                graphics.setColor(0);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                // Bar width is 14000/max*value/1000 with integer division done first. With max 70:
                // 14000/70 = 200, a full bar is 200*70/1000 = 14 pixels inside a 16-pixel frame,
                // and 35 health gives 7. With max 300 the truncated 46 gives a 13-pixel full bar.
                graphics.fillRect(ResourceLoader.this.enemyUnits[index].getX() - ResourceLoader.this.camera.getScreenX() + 1, ResourceLoader.this.enemyUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 5, 14000 / ResourceLoader.this.unitStats[index][1] * ResourceLoader.this.unitStats[index][1] / 1000 + 2, 4);
                // A negative current health skips the red fill but keeps the black frame.
                if(ResourceLoader.this.unitStats[index][0] >= 0) {
                    graphics.setColor(255, 0, 0);
                    graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                    graphics.fillRect(ResourceLoader.this.enemyUnits[index].getX() - ResourceLoader.this.camera.getScreenX() + 2, ResourceLoader.this.enemyUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 4, 14000 / ResourceLoader.this.unitStats[index][1] * ResourceLoader.this.unitStats[index][0] / 1000, 2);
                }
            }
        }

        for(index = 0; index < ResourceLoader.this.playerUnits.length; ++index) {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
            // Player bars take max and current health from the shared Progress tables by unit
            // type, not from unitStats, so two units of the same type show the same bar.
            graphics.fillRect(ResourceLoader.this.playerUnits[index].getX() - ResourceLoader.this.camera.getScreenX() + 1, ResourceLoader.this.playerUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 5, 14000 / Progress.maxStats[ResourceLoader.this.unitTypes[index]][0] * Progress.maxStats[ResourceLoader.this.unitTypes[index]][0] / 1000 + 2, 4);
            // The red fill is drawn only while the unit's active flag is false.
            if(!ResourceLoader.this.playerUnits[index].active) {
                graphics.setColor(255, 0, 0);
                graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                graphics.fillRect(ResourceLoader.this.playerUnits[index].getX() - ResourceLoader.this.camera.getScreenX() + 2, ResourceLoader.this.playerUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 4, 14000 / Progress.maxStats[ResourceLoader.this.unitTypes[index]][0] * Progress.currentStats[ResourceLoader.this.unitTypes[index]][0] / 1000, 2);
            }
        }

        switch(phase) {
            case 9:
                for(index = 0; index < ResourceLoader.this.enemyUnits.length; ++index) {
                    if(ResourceLoader.this.enemyUnits[index].paused) {
                        // Numbers appear for paused units only. They rise as frameStep grows,
                        // because frameStep is subtracted from y.
                        graphics.setClip(ResourceLoader.this.enemyUnits[index].getX() - ResourceLoader.this.camera.getScreenX(), ResourceLoader.this.enemyUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 3 - ResourceLoader.this.enemyUnits[index].frameStep, 5, 7);
                        // The 5x7 clip and the -50 shift show the 5x7 cell at x 50 of
                        // effectImages[1] as a lead glyph. GameUtils then draws the digits of
                        // currentFrame from 5 pixels to the right.
                        graphics.drawImage(ResourceLoader.this.effectImages[1], ResourceLoader.this.enemyUnits[index].getX() - ResourceLoader.this.camera.getScreenX() - 50, ResourceLoader.this.enemyUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 3 - ResourceLoader.this.enemyUnits[index].frameStep, 0);
                        GameUtils.drawDigitSprites(graphics, ResourceLoader.this.effectImages[1], ResourceLoader.this.enemyUnits[index].getX() - ResourceLoader.this.camera.getScreenX() + 5, ResourceLoader.this.enemyUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 3 - ResourceLoader.this.enemyUnits[index].frameStep, 5, 7, GameUtils.digitCount(ResourceLoader.this.enemyUnits[index].currentFrame), ResourceLoader.this.enemyUnits[index].currentFrame);
                    }
                }
                break;
            case 12:
                for(index = 0; index < ResourceLoader.this.playerUnits.length; ++index) {
                    if(ResourceLoader.this.playerUnits[index].paused) {
                        graphics.setClip(ResourceLoader.this.playerUnits[index].getX() - ResourceLoader.this.camera.getScreenX(), ResourceLoader.this.playerUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 3 - ResourceLoader.this.playerUnits[index].frameStep, 5, 7);
                        graphics.drawImage(ResourceLoader.this.effectImages[1], ResourceLoader.this.playerUnits[index].getX() - ResourceLoader.this.camera.getScreenX() - 50, ResourceLoader.this.playerUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 3 - ResourceLoader.this.playerUnits[index].frameStep, 0);
                        GameUtils.drawDigitSprites(graphics, ResourceLoader.this.effectImages[1], ResourceLoader.this.playerUnits[index].getX() - ResourceLoader.this.camera.getScreenX() + 5, ResourceLoader.this.playerUnits[index].getY() - ResourceLoader.this.camera.getScreenY() - 3 - ResourceLoader.this.playerUnits[index].frameStep, 5, 7, GameUtils.digitCount(ResourceLoader.this.playerUnits[index].currentFrame), ResourceLoader.this.playerUnits[index].currentFrame);
                    }
                }
                break;
            case 17:
                // The banner is built in a space shifted by hudAnchorY and shifted back before the
                // break, so later drawing is not moved.
                graphics.translate(0, ResourceLoader.this.hudAnchorY);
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
                // A hoverIndex of up to 10 shows the money gained (counter). Larger values show
                // either a level-up line or experience.
                if(ResourceLoader.this.hoverIndex <= 10) {
                    graphics.drawString("获得金钱 " + ResourceLoader.this.counter, GameData.halfScreenWidth, 98, 17);
                } else if(ResourceLoader.this.hoverIndex > 10) {
                    // The level-up text is chosen only when the active unit is playing and its
                    // startFrame is above 10. Otherwise the shown experience is expGained
                    // multiplied by GameData.difficulty, e.g. 15*2 = 30.
                    if(ResourceLoader.this.playerUnits[ResourceLoader.this.activeIndex2].playing && ResourceLoader.this.playerUnits[ResourceLoader.this.activeIndex2].startFrame > 10) {
                        graphics.drawString(ResourceLoader.this.labels[ResourceLoader.this.unitTypes[ResourceLoader.this.activeIndex2]] + "等级提升", GameData.halfScreenWidth, 98, 17);
                    } else {
                        graphics.drawString(ResourceLoader.this.labels[ResourceLoader.this.unitTypes[ResourceLoader.this.activeIndex2]] + "获得经验 " + ResourceLoader.this.expGained * GameData.difficulty, GameData.halfScreenWidth, 98, 17);
                    }
                }

                graphics.translate(0, -ResourceLoader.this.hudAnchorY);
                break;
            case 20:
                // Same banner as phase 17 with a fixed defeat message. Here the full-screen clip
                // is set only after the rectangles are filled.
                graphics.translate(0, ResourceLoader.this.hudAnchorY);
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
                graphics.translate(0, -ResourceLoader.this.hudAnchorY);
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
                    graphics.drawString("还需要发送" + this.cursorPos + "次", GameData.halfScreenWidth, GameData.halfScreenHeight, 17);
                    break;
                default:
                    break;
            }
        }

        // Removes the shift applied at the start, so the caller gets back its original Graphics
        // origin.
        graphics.translate(-this.mapOffsetX, -this.mapOffsetY);
    }
}
