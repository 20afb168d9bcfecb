/*
 * Runs the game's title menu as a small state machine. load prepares music, images and wrapped
 * help text over several calls, render paints whatever the current state shows, and keyPressed
 * moves between states or passes control to other screens through the Display. On a first start
 * the screen asks whether to turn music on before showing the menu; once GameState.started is set,
 * load goes straight to the menu and restarts the looping track if sound is enabled. Music lives
 * in the shared GameState.music slot, and this code stops and closes it before replacing it or
 * when unloading.
 */
package app.menu;

import app.screen.Screen;

import control.Display;
import control.GameMIDlet;
import control.GameState;
import control.store.SaveData;

import game.data2.GameData;
import game.data2.GameUtils;
import game.data2.SoundPlayer;
import game.ui.ResourceLoader;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Screen {
    /**
     * Values held in state. render and keyPressed also handle the literal 10, which paints the
     * same menu as STATE_MAIN but reacts to keys differently.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_SOUND = 2;
    private static final int STATE_HELP = 3;
    private static final int STATE_EXIT = 5;
    private static final int STATE_MAIN = 6;
    // Asked on first start: whether music should be turned on
    private static final int STATE_SOUND_ON = 11;

    /**
     * Starting at STATE_NONE means render shows only black and keyPressed ignores every key until
     * load step 0 picks STATE_MAIN or STATE_SOUND_ON.
     */
    private int state = STATE_NONE;
    private Image[] images = null;
    /**
     * Read and flipped only by the -6 handler of state 10.
     */
    private boolean firstFrame = true;
    /**
     * Filled by buildHelpLines. helpMaxScroll is their total height in pixels, and helpScrollY is
     * subtracted from each line's y while the help scrolls.
     */
    public Vector helpLines = null;
    public int helpMaxScroll = 0;
    public int helpScrollY = 0;
    /**
     * Each entry is wrapped separately, so every short entry after the first starts on a line of
     * its own.
     */
    private String[] helpTexts = new String[] {
            "游戏中按上下左右导航键进行相应移动，默认角色有3种类型的武器，只有在装备了相应的武器时才能使用该类型武器的技能，如装备了拳套后才可以使用各类拳法，按右键可以购买各类武功秘籍和升级神兵利器，每种武功设有不同级，按照使用程度升级，而且每种武功的攻击范围和模式都不相同，武功的选择完全看玩家个人爱好。更多的惊喜等待你的发现！",
            "关于", "公司名称：示例游戏工作室", "客服邮箱：support@mail.example", "客服电话：000-00000000"};
    /**
     * Set in buildHelpLines from the screen size and used by paintMainMenu to place the title
     * image and cursor.
     */
    private int imageOffsetY = 0;
    private int imageOffsetX = 0;
    /**
     * Selected menu entry, kept in the range 0 to 5 by wrapping in keyPressed.
     */
    private int cursorIndex = 0;
    private int animTick = 0;

    /**
     * The stored Display is what keyPressed uses for showScreen and quit.
     */
    public MainMenuScreen(final Display game) {
        this.game = game;
    }

    /**
     * Once the check lets loading proceed, calls return false for steps 0, 1 and 2 and true on the
     * fourth call, when step has reached 3.
     */
    public final boolean load() {
        if (ResourceLoader.verifyChecksumA()) {
            return false;
        }
        // Loading runs one step per call: step 0 does all the work, steps 1 and 2 only advance,
        // and step 3 reports completion. Nothing advances while the check answers true.
        switch (this.step) {
            case 0: {
                if (GameState.started) {
                    // Any existing player is stopped and closed before a new one is created, so
                    // two copies of the track never play together.
                    if (GameState.soundEnabled) {
                        if (GameState.music != null) {
                            GameState.music.stop();
                            GameState.music.close();
                            GameState.music = null;
                        }
                        GameState.music = new SoundPlayer("/0.mid", 0, -1);
                        GameState.music.play();
                    }
                    this.state = STATE_MAIN;
                } else {
                    this.state = STATE_SOUND_ON;
                }
                // Both branches load images and help lines, so paintMainMenu and the help view can
                // rely on them whichever state comes first.
                this.loadImages();
                this.buildHelpLines();
                break;
            }
            case 3: {
                return true;
            }
        }
        ++this.step;
        return false;
    }

    private void loadImages() {
        // Index 1 is the full background, 2 the cursor and 0 the image anchored at the
        // bottom-right; paintMainMenu depends on this order.
        this.images = new Image[3];
        this.images[0] = GameUtils.loadImage("/menu/zi.png");
        this.images[1] = GameUtils.loadImage("/menu/fengmian.png");
        this.images[2] = GameUtils.loadImage("/zhandou1/zhizhen.png");
    }

    public final void render(final Graphics g) {
        // Every frame starts from a black full-screen clear, so an unknown state simply shows
        // black.
        g.setColor(0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        switch (this.state) {
            case STATE_NONE: {
                return;
            }
            case STATE_MAIN:
            case 10: {
                // The menu is only drawn once GameState.started is true, which load's started
                // branch and the answer to the music question both guarantee.
                if (GameState.started) {
                    g.setFont(GameData.smallFont);
                    paintMainMenu(g);
                }
                return;
            }
            case STATE_SOUND: {
                paintSoundToggle(g);
                return;
            }
            case STATE_HELP: {
                GameUtils.clearScreen(g, 0);
                g.setColor(16777215);
                g.setFont(GameData.smallFont);
                g.drawString("帮助", GameData.halfScreenWidth, 3, Graphics.TOP | Graphics.HCENTER);
                // Text is clipped to a band 25 pixels in from top and bottom, so the title above
                // and the label below are never overdrawn.
                g.setClip(0, 25, GameData.screenWidth, GameData.screenHeight - 50);
                for (int i = 0; i < this.helpLines.size(); ++i) {
                    // A line's y is i * fontHeight - helpScrollY. Since scrolling starts at
                    // -screenHeight, the text first appears one screen below the top and rises.
                    GameUtils.drawOutlinedText(g, (String) this.helpLines.elementAt(i), 0, -1, GameData.smallFont, 5, i * GameUtils.fontHeight - this.helpScrollY, 0);
                }
                // The scroll moves 2 pixels per render call, so its speed follows the frame rate.
                // For example, 20 lines at fontHeight 16 give helpMaxScroll 320; past that the
                // last line has left the band and the text restarts from below.
                this.helpScrollY += 2;
                if (this.helpScrollY > this.helpMaxScroll) {
                    this.helpScrollY = -GameData.screenHeight;
                }
                // The full clip is restored so the bottom label is not cut off by the text band.
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.drawString("返回菜单", GameData.screenWidth, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
            case STATE_EXIT: {
                paintQuitConfirm(g);
                return;
            }
            case STATE_SOUND_ON: {
                GameUtils.clearScreen(g, 0);
                g.setColor(-1);
                g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.drawString("是否开启音乐", GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.TOP | Graphics.HCENTER);
                // The left label "是" matches the -6 key handled below, and the right label "否"
                // matches -7.
                g.drawString("是", 0, GameData.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString("否", GameData.screenWidth, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                return;
            }
        }
    }

    /**
     * Wrapping at screenWidth - 10 matches the x of 5 used when drawing, leaving a 5-pixel margin
     * on each side.
     */
    private final void buildHelpLines() {
        this.helpLines = null;
        this.helpLines = new Vector<String>();
        this.helpLines.removeAllElements();
        for (int i = 0; i < this.helpTexts.length; ++i) {
            GameUtils.wrapText(this.helpLines, this.helpTexts[i], GameData.screenWidth - 10, 0);
        }
        this.helpMaxScroll = this.helpLines.size() * GameUtils.fontHeight;
        // >> binds more loosely than -, so a quarter of the screen's excess over 204 by 176 is
        // taken before the constant is added. On a 240 by 320 screen: (320-204)>>2 = 29, plus 5
        // gives 34; (240-176)>>2 = 16, plus 15 gives 31.
        this.imageOffsetY = (GameData.screenHeight - 204 >> 2) + 5;
        this.imageOffsetX = (GameData.screenWidth - 176 >> 2) + 15;
    }

    /**
     * soundEnabled is read on every frame, so the label changes as soon as the toggle in
     * keyPressed flips it.
     */
    private static void paintSoundToggle(final Graphics g) {
        GameUtils.clearScreen(g, 0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(-1);
        if (GameState.soundEnabled) {
            g.drawString("声音  开", GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString("声音  关", GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.TOP | Graphics.HCENTER);
        }
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawString("返回菜单", GameData.screenWidth, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static void paintQuitConfirm(final Graphics g) {
        GameUtils.clearScreen(g, 0);
        g.setColor(16777215);
        g.drawString("是否关闭游戏", GameData.halfScreenWidth, GameData.halfScreenHeight - GameUtils.fontHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawString("连接QQ游戏中心", GameData.halfScreenWidth, GameData.halfScreenHeight + GameUtils.fontHeight, Graphics.TOP | Graphics.HCENTER);
        // Left label matches -6, which leaves the game after opening a page; right label matches
        // -7, which returns to the menu.
        g.drawString("是", 0, GameData.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("否", GameData.screenWidth, GameData.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Drawing order is background, then cursor, then the anchored image, so the last one covers
     * the cursor wherever they overlap.
     */
    private final void paintMainMenu(final Graphics g) {
        GameUtils.clearScreen(g, 0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawImage(this.images[1], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Cursor sprite blinks sideways on alternate ticks
        g.drawImage(this.images[2], GameData.screenWidth - 81 - ((this.animTick % 2 == 0) ? 2 : 0) - this.imageOffsetX, GameData.screenHeight - 78 + this.cursorIndex * 13 - this.imageOffsetY, 0);
        // The image's bottom-right corner sits at the offset point.
        g.drawImage(this.images[0], GameData.screenWidth - this.imageOffsetX, GameData.screenHeight - this.imageOffsetY, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public final void update() {
        ++this.animTick;
        // Resetting past one million keeps the counter from overflowing, and 0 keeps the blink
        // parity consistent.
        if (this.animTick > 1000000) {
            this.animTick = 0;
        }
        if (this.state == STATE_SOUND_ON) {
            return;
        }
    }

    /**
     * The music question is handled first and accepts only -6 or -7. Any other key returns early,
     * leaving the question on screen.
     */
    public final void keyPressed(final int keyCode) {
        if (this.state == STATE_SOUND_ON) {
            switch (keyCode) {
                case -7: {
                    this.animTick = 0;
                    // Declining also releases any player still in the shared slot.
                    GameState.soundEnabled = false;
                    this.state = STATE_MAIN;
                    if (GameState.music != null) {
                        GameState.music.stop();
                        GameState.music.close();
                        GameState.music = null;
                    }
                    break;
                }
                case -6: {
                    this.animTick = 0;
                    this.state = STATE_MAIN;
                    GameState.soundEnabled = true;
                    GameState.music = new SoundPlayer("/0.mid", 0, -1);
                    GameState.music.play();
                    break;
                }
                default: {
                    return;
                }
            }
            // Both answers reach here. Setting started makes render draw the menu and sends later
            // loads through the started branch.
            this.state = STATE_MAIN;
            GameState.started = true;
            return;
        }
        switch (this.state) {
            case STATE_NONE: {
                return;
            }
            case STATE_MAIN: {
                switch (keyCode) {
                    // -1 and -2 are handled alongside KEY_NUM2 and KEY_NUM8 as up and down, and -5
                    // alongside KEY_NUM5 as select.
                    case -1:
                    case Canvas.KEY_NUM2: {
                        // Zeroing the tick restarts the cursor's blink phase on each move.
                        this.animTick = 0;
                        --this.cursorIndex;
                        if (this.cursorIndex < 0) {
                            this.cursorIndex = 5;
                            break;
                        }
                        break;
                    }
                    case -2:
                    case Canvas.KEY_NUM8: {
                        this.animTick = 0;
                        ++this.cursorIndex;
                        if (this.cursorIndex > 5) {
                            this.cursorIndex = 0;
                            break;
                        }
                        break;
                    }
                    case -5:
                    case Canvas.KEY_NUM5: {
                        if (this.cursorIndex == 0) {
                            // Entries 0 and 1 both move to screen 4. They differ only in the
                            // GameState values set first: scene and spawn for entry 0, the loaded
                            // flag for entry 1.
                            GameState.currentScene = 1;
                            GameState.spawnIndex = 0;
                            game.showScreen(4);
                            break;
                        }
                        if (this.cursorIndex == 1) {
                            // The continue entry proceeds only when a save exists. Otherwise the
                            // key press does nothing.
                            if (SaveData.storeExists(SaveData.storeName)) {
                                GameState.loaded = true;
                                game.showScreen(4);
                                break;
                            }
                            break;
                        } else {
                            if (this.cursorIndex == 2) {
                                this.state = STATE_SOUND;
                                break;
                            }
                            if (this.cursorIndex == 3) {
                                // Resetting the scroll makes the help text enter from below each
                                // time it is opened.
                                this.helpScrollY = -GameData.screenHeight;
                                this.state = STATE_HELP;
                                break;
                            }
                            // Entry 4 asks for confirmation first, while entry 5 quits at once.
                            if (this.cursorIndex == 4) {
                                this.state = STATE_EXIT;
                                break;
                            }
                            if (this.cursorIndex == 5) {
                                game.quit();
                                break;
                            }
                            break;
                        }
                    }
                }
                return;
            }
            case STATE_SOUND: {
                switch (keyCode) {
                    case Canvas.KEY_NUM5:
                    case -5: {
                        // Turning sound on creates a fresh player for the same track; turning it
                        // off stops, closes and clears the shared one.
                        GameState.soundEnabled = !GameState.soundEnabled;
                        if (GameState.soundEnabled) {
                            GameState.music = new SoundPlayer("/0.mid", 0, -1);
                            GameState.music.play();
                            break;
                        }
                        GameState.music.stop();
                        GameState.music.close();
                        GameState.music = null;
                        break;
                    }
                    case -7: {
                        // Leaving the sound, help or exit view always puts the cursor back on the
                        // first entry.
                        this.cursorIndex = 0;
                        this.state = STATE_MAIN;
                        break;
                    }
                }
                return;
            }
            case STATE_HELP: {
                switch (keyCode) {
                    case -7: {
                        this.cursorIndex = 0;
                        this.state = STATE_MAIN;
                        break;
                    }
                }
                return;
            }
            case STATE_EXIT: {
                switch (keyCode) {
                    case -6: {
                        GameMIDlet.openUrl("http://wap.portal.example");
                        this.game.quit();
                        break;
                    }
                    case -7: {
                        this.cursorIndex = 0;
                        this.state = STATE_MAIN;
                        break;
                    }
                }
                return;
            }
            case 10: {
                switch (keyCode) {
                    case -6: {
                        // A -6 press while firstFrame is false only sets it to true. Later presses
                        // return to the menu when itemCounts[0] reaches prices[0], and otherwise
                        // set tutorialDone once.
                        if (!this.firstFrame) {
                            this.firstFrame = !this.firstFrame;
                            return;
                        }
                        if (GameState.itemCounts[0] >= GameState.prices[0]) {
                            this.state = STATE_MAIN;
                            return;
                        }
                        if (!GameState.tutorialDone) {
                            GameState.tutorialDone = true;
                            return;
                        }
                        break;
                    }
                    case -7: {
                        // -7 quits only while tutorialDone is still false.
                        if (!GameState.tutorialDone) {
                            this.game.quit();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void keyReleased(final int key) {
    }

    public final void unload() {
        // Image references and the music player are dropped here. load must run step 0 again
        // before paintMainMenu has images to draw.
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
        this.images = null;
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        // System.gc is only a request, made after the references are cleared so the images can be
        // reclaimed.
        System.gc();
    }

    public final void onPause() {
    }
}
