/*
 * Runs the walkable map scene: it loads a scene over several load() steps, moves the player sprite
 * a tile map at a time, draws the map and objects, and overlays the in-game menu, the purchase
 * sub-menu, the scene-name banner and dialog boxes. keyPressed and keyReleased only set flags such
 * as moveDir, cursor, subMenuOpen and sending. update() acts on those flags once per frame: it
 * moves the player, counts down steps, runs the send check and clears type-5 trigger cells.
 * render() then draws the result, choosing its overlay from the static mode shared with other
 * screens. suspend() copies position into the static savedState and frees resources, and
 * restoreState() rebuilds the sprite and view from it once the map, script and buffer exist again.
 */
package game.ui;

import app.screen.Screen;
import control.Display;
import control.GameState;
import control.store.SingleRecordStore;
import control.store.SaveData;
import game.data.EventData;
import game.data.ObjectData;
import game.data.SceneLoader;
import game.data.SceneLoader2;
import game.data.TileMap;
import game.data.TiledSprite;
import game.data2.GameData;
import game.data2.GameUtils;
import game.data2.KeyFlags;
import game.data2.SoundPlayer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏场景界面 负责 地图渲染, 菜单、弹窗、保存
 */
public final class GameScene extends Screen {

    /** 当前地图 */
    public TileMap map = null;
    /**
     * Object script for the current scene: npcs holds ObjectData keyed by decimal strings counting
     * up from "31", extras lists cartoon ids per spawn point, and objectTable gives each spawn
     * point as {tileX, tileY, directionIndex}.
     */
    public SceneLoader script = null;
    /** 角色精灵 */
    private TiledSprite player = null;
    /** 剧情动画脚本 */
    private SceneLoader2 cartoon = null;

    /** 菜单指针图片 */
    private Image pointerImage = null;
    /**
     * Bottom-corner panel strip; render clips it to 25x13 windows and shifts it up by multiples of
     * 13 to pick which icon shows.
     */
    private Image panelImage = null;
    /**
     * Player sprite sheet, loaded only when null, so it survives releaseSceneResources between
     * loadScene passes only if not cleared there.
     */
    private Image moxieImage = null;

    /** 弹窗显示 Dialog show */
    public boolean dialogShown = false;
    /** 重置交互块 */
    public static boolean tileResetPending = false;
    /** 当前界面模式 */
    public static int mode = 0;
    /**
     * Facing as 1 up, 2 down, 3 left, 4 right, which is the directionTable row plus one; it is
     * stored as savedState[6] and read back with minus one.
     */
    public int direction = 0;
    /**
     * Code returned by tryMove for the last step: 0 is a free step, 11 to 30 go to
     * dialog.onChoiceSelected, 31 to 60 run updateDialog, and other values do nothing in update.
     */
    public int pathStep = 0;
    /** 游戏保存数据 */
    public static int[] savedState = new int[7];
    /** 当前移动按键方向 */
    public int moveDir = 0;
    /** 对象表查询键 */
    private String key = null;

    /**
     * Menu texts: page one shows indices pageOffset to pageOffset+3 (0 to 4 reachable), page two
     * shows the same range plus 5 (5 to 11 reachable); index 2 is replaced by a live sound label
     * at draw time.
     */
    String[] menuLabels = {"黑市", "保存游戏", "音乐", "继续游戏", "返回菜单", "双倍经验", "金币商人", "霹雳堂", "隐身符", "黑市铁匠", "打造武器", "继续游戏"};
    /**
     * Created in load step 3, before loadScene runs in step 4, because loadScene writes
     * dialog.popup.
     */
    private EventScreen dialog = null;

    /**
     * 场景名
     */
    public String[] sceneNames = {"长安", "民居", "武器店", "民居", "酒店", "民居", "药店", "民居", "酒店二层", "开封",
        // 10
        "民居", "药店", "酒店", "武器店", "民居", "相国寺", "佛堂", "终南山下", "终南山上", "神仙岛",
        // 20
        "杭州", "民居", "药店", "客栈", "怡红院", "武器店", "无极镇", "民居", "民居", "客栈",
        // 30
        "神医家", "药王森林", "药王谷", "君山", "正厅", "房间", "济南", "药店", "太原", "药店",
        // 40
        "民居", "民居", "王府正殿", "巫山林", "仙女洞", "少林寺", "大堂", "五台山", "大堂", "密道"};

    /**
     * 4种方向的动画序列 0上1下2左3右
     */
    private int[][] directionTable = {{0, 1, 0, 2, 0}, {3, 4, 3, 5, 3}, {6, 7, 6, 8, 6}, {9, 10, 9, 11, 9}};

    /** 游戏界面 */
    private GameScreen gameScreen = null;
    /** 导航*/
    private Display navigator = null;

    /**
     * True on a fresh spawn, so loadScene switches to mode 7 and the scene-name banner runs; false
     * after loading a save, so no banner is shown.
     */
    private boolean pendingTransition = true;
    /**
     * Half-height of the banner bar in pixels, grown by 2 per update in mode 7 and reset to 0 when
     * the banner ends.
     */
    private int barHeight = 0;

    /**
     * Drawing context of bufferImage; TileMap.move and drawLayers paint map tiles into it, so it
     * must exist before either is called.
     */
    private Graphics bufferGraphics = null;
    /**
     * Off-screen map image one tile larger than the screen on each side; render blits it four
     * times so that the scroll position can wrap around inside it.
     */
    private Image bufferImage = null;
    /**
     * Set with GameScreen.setState(5) from page-two menu item 4 so that the next screen opens in
     * buy mode.
     */
    public static boolean buyMode = false;
    public static boolean sellMode = false;
    /**
     * Set with GameScreen.setState(5) from page-two menu item 5.
     */
    public static boolean upgradeMode = false;
    public static boolean helpMode = false;

    /** 购买确认弹窗标志 */
    private boolean subMenuOpen = false;
    /** 是否发送中 */
    private boolean sending = false;
    /** 菜单第二页 */
    private boolean secondPage = false;
    /**
     * While true, keyPressed ignores every key and render shows only the saved notice; update
     * clears it once frameCounter passes 15.
     */
    private boolean savedMessageShown = false;
    /**
     * Purchase sub-menu step: 0 confirm, 1 sending, 2 finished, 3 send failed, 5 partial progress,
     * 6 item limit reached; other values draw nothing.
     */
    int subState = 0;
    /**
     * Highlighted row on screen, kept in 0 to 3; the selected entry is always cursor + pageOffset.
     */
    private int cursor = 0;
    /** 游戏主菜单状态 */
    private boolean menuOpen = false;

    /**
     * Loaded when the menu opens and drawn in two 13x8 clips as the blinking arrows above and
     * below the menu box.
     */
    private Image menuBackground = null;

    /** 剩余次数数组下标 */
    private int costIndex = 0;
    /**
     * Index into GameState.itemCounts and itemLimits for the item being bought, while costIndex
     * picks its slot in remainingCounts.
     */
    private int itemIndex = 0;
    /** 购买指令代码 */
    private String itemCode = null;
    /** 各商品剩余发送次数 */
    private int[] remainingCounts = {0, 0, 0, 0};

    /**
     * Price lines are built once, when the scene object is created, from GameState.prices, so a
     * later price change is not reflected until a new GameScene is made.
     */
    public String[] messages = {
        // 0 金币商人 获得10000两白银
        "获得10000两白银",
        // 1 金币商人 价格提示
        new StringBuffer().append("只要").append(GameState.prices[1]).append("元").toString(),
        // 2 发送中
        "发送中",
        // 3 发送等待
        "请等待......",
        // 4 兑换结果1 兑换成功
        "兑换成功",
        // 5 兑换结果2 祝贺语
        "祝你游戏愉快！",
        // 6 发送失败1 失败
        "发送失败",
        // 7 发送失败2 提示是否重发
        "是否重新发送？",
        // 8 霹雳堂 商品名称
        "杀人利器 散花天女",
        // 9 霹雳堂 价格
        new StringBuffer().append("仅售").append(GameState.prices[9]).append("元 买一赠一").toString(),
        // 10 双倍经验
        "双倍经验",
        // 11 双倍经验 价格
        new StringBuffer().append("仅售").append(GameState.prices[7]).append("元").toString(),
        // 12 隐身符 价格
        new StringBuffer().append("隐身符,仅售").append(GameState.prices[8]).append("元").toString(),
        // 13 隐身符 效果
        "使用后一定时间不遇敌",
        // 14 资费备注
        "（不含通信费）",
        // 15 成功提示
        "(游戏已保存)"};

    /**
     * Object and event last handled by drawObjectsClipped; loopObject and loopEvent serve the
     * other loops over npcs.
     */
    public ObjectData currentObject = null;
    public EventData currentEvent = null;
    public ObjectData loopObject = null;

    /** 当前分页偏移 */
    private int pageOffset = 0;
    /** 帧计数 */
    public int frameCounter = 0;
    /** 当前对象引用的类型定义 */
    private EventData loopEvent = null;

    /** 读档数据 */
    public static int[] loadedState = null;
    /** X方向偏移 */
    private int offsetX = 0;
    /** Y方向偏移 */
    private int offsetY = 0;

    /**
     * Only stores the two collaborators; every image, map and sprite is created later through
     * load().
     */
    public GameScene(GameScreen gameScreen, Display navigator) {
        this.gameScreen = gameScreen;
        this.navigator = navigator;
    }

    /**
     * Called repeatedly while the screen loads, one step per call, using the inherited step
     * counter: 3 builds the dialog, 4 loads the scene, 5 loads shared images, 6 restarts music and
     * returns true to end loading; any other step just advances.
     */
    public final boolean load() {
        switch (step) {
            case 3:
                dialog = null;
                dialog = new EventScreen(gameScreen, this);
                break;
            case 4:
                loadScene();
                break;
            case 5:
                if (panelImage == null) {
                    panelImage = GameUtils.loadImage("/u/2.png");
                }
                if (GameData.spriteSheet == null) {
                    GameData.spriteSheet = GameUtils.loadImage("/game/kuang1.png");
                }
                break;
            case 6:
                // Any running player is stopped and closed first, so only one music instance is
                // ever open after loading.
                if (GameState.soundEnabled) {
                    if (GameState.music != null) {
                        GameState.music.stop();
                        GameState.music.close();
                        GameState.music = null;
                    }
                    GameState.music = new SoundPlayer("/0.mid", 0, -1);
                    GameState.music.play();
                }
                return true;
        }
        step++;
        return false;
    }

    /**
     * Keys are handled in priority order: the banner and the saved notice swallow everything, then
     * the purchase sub-menu, then the walking scene or dialog when the menu is closed, and finally
     * menu navigation.
     */
    public final void keyPressed(int keyCode) {
        if (mode == 7 || savedMessageShown) return;
        if (subMenuOpen) {
            switch (keyCode) {
                case -7:
                    // Key -7 cannot leave the sending or finished screens; it breaks out and,
                    // because the menu is open, nothing else reacts.
                    if (subState == 1 || subState == 2) {
                        break;
                    }
                    subMenuOpen = false;
                    subState = 0;
                    return;
                case -6:
                    // On the confirm screen, an item that already has sends recorded shows its
                    // progress screen first; otherwise sending starts and update performs it on
                    // the next frame.
                    if (subState == 0) {
                        if (GameState.itemCounts[itemIndex] > 0) {
                            subState = 5;
                        } else {
                            sending = true;
                            subState = 1;
                        }
                    } else if (subState == 2) {
                        // Grants the item just completed; cursor and pageOffset still name it
                        // because navigation keys are ignored while the sub-menu is open.
                        switch (cursor + pageOffset) {
                            case 0:
                                // Doubles the difficulty value and adds one to the count row with
                                // id 65, through addCount, which may return a new larger array.
                                GameData.difficulty *= 2;
                                GameData.tileMap = addCount(65, 1, GameData.tileMap);
                                GameState.itemCounts[5]++;
                                break;
                            case 1:
                                // Adds 10000 to the count in the first row of the shared table,
                                // and case 2 adds 2 to the second row.
                                GameData.tileMap[0][1] += 10000;
                                break;
                            case 2:
                                GameData.tileMap[1][1] += 2;
                                break;
                            case 3:
                                GameData.tileMap = addCount(66, 1, GameData.tileMap);
                                GameState.itemCounts[6]++;
                                break;
                        }
                        // The send counter restarts at 0 and is written to record 1 before saving,
                        // so the same item can be bought again from scratch.
                        GameState.itemCounts[itemIndex] = 0;
                        SingleRecordStore.writeRecord(1, GameState.itemCounts);
                        // saveState fills savedState, then SaveData writes it, or creates the
                        // store first when it is absent.
                        saveState();
                        if (SaveData.storeExists(SaveData.storeName)) {
                            SaveData.save();
                        } else {
                            SaveData.openOrCreateStore(SaveData.storeName);
                        }
                        subMenuOpen = false;
                        subState = 0;
                        return;
                    } else if (subState == 3) {
                        // After a failed send, -6 returns to the confirm screen; a second -6 from
                        // there starts a new send.
                        subState = 0;
                    } else if (subState == 5) {
                        sending = true;
                        subState = 1;
                    } else if (subState == 6) {
                        // Closes the limit-reached notice without any purchase.
                        subState = 0;
                        subMenuOpen = false;
                        return;
                    }
            }
        }
        // With the menu closed, the key goes to the current mode: walking in mode 0, the dialog in
        // mode 1, and any key in mode 11 opens screen 7.
        if (!menuOpen) {
            switch (mode) {
                case 0:
                    switch (keyCode) {
                        case -6:
                            GameScreen.setState(3);
                            break;
                        case -7:
                            if (loadMenuImages()) {
                                menuOpen = true;
                            }
                            break;
                        case -2:
                        case Canvas.KEY_NUM8:// 下
                            // Direction keys only set the walk sequence, moveDir and facing;
                            // update moves the player 4 pixels per frame while moveDir stays
                            // non-zero.
                            player.setSequence(directionTable[1]);
                            moveDir = -2;
                            direction = 2;
                            return;
                        case -4:
                        case Canvas.KEY_NUM6:// 右
                            player.setSequence(directionTable[3]);
                            moveDir = -4;
                            direction = 4;
                            return;
                        case -3:
                        case Canvas.KEY_NUM4:// 左
                            player.setSequence(directionTable[2]);
                            moveDir = -3;
                            direction = 3;
                            return;
                        case -1:
                        case Canvas.KEY_NUM2:// 上
                            player.setSequence(directionTable[0]);
                            moveDir = -1;
                            direction = 1;
                            return;
                        default:
                            return;
                    }
                    // 软键处理后角色停止行走
                    player.setSequenceIndex(4);
                    moveDir = 0;
                    return;
                case 1:
                    dialog.handleKey(keyCode);
                    break;
                case 11:
                    navigator.showScreen(7);
                    break;
            }
            return;
        }
        // Menu navigation runs only when the sub-menu is closed; open sub-menus have already
        // consumed their keys above.
        if (!subMenuOpen) {
            switch (keyCode) {
                case -7:
                    if (unloadMenuImages()) {
                        secondPage = false;
                        menuOpen = false;
                        cursor = 0;
                        pageOffset = 0;
                    }
                    return;
                case -2:// 下
                case -4:// 右
                    // Moving past row 3 scrolls instead: page one has 5 entries, so pageOffset
                    // stops at 1; page two has 7, so it stops at 3. Example: cursor 3, pageOffset
                    // 0, down gives cursor 3, pageOffset 1, selecting entry 4.
                    if (!secondPage) {
                        cursor++;
                        if (cursor > 3) {
                            cursor--;
                            if (pageOffset < 1) {
                                pageOffset++;
                            }
                        }
                    } else {
                        cursor++;
                        if (cursor > 3) {
                            cursor--;
                            if (pageOffset < 3) {
                                pageOffset++;
                            }
                        }
                    }
                    break;
                case -1:// 上
                case -3:// 左
                    // Moving above row 0 scrolls back until pageOffset is 0.
                    cursor--;
                    if (cursor < 0) {
                        cursor = 0;
                        if (pageOffset > 0) {
                            pageOffset--;
                        }
                    }
                    break;
                case -6:
                case -5:
                    if (!secondPage) {
                        // Page one: 0 opens page two, 1 saves, 2 toggles sound, 3 closes the menu,
                        // 4 leaves to screen 3.
                        switch (cursor + pageOffset) {
                            case 0:
                                secondPage = true;
                                break;
                            case 1:
                                saveState();
                                if (SaveData.storeExists(SaveData.storeName)) {
                                    SaveData.save();
                                } else {
                                    SaveData.openOrCreateStore(SaveData.storeName);
                                }
                                // frameCounter is reset so the notice lasts 16 updates: update
                                // raises it to 16 and then clears the flag.
                                savedMessageShown = true;
                                frameCounter = 0;
                                return;
                            case 2:
                                // Turning sound on starts a new player; turning it off stops,
                                // closes and drops the current one.
                                GameState.soundEnabled = !GameState.soundEnabled;
                                if (GameState.soundEnabled) {
                                    GameState.music = new SoundPlayer("/0.mid", 0, -1);
                                    GameState.music.play();
                                    return;
                                }
                                GameState.music.stop();
                                GameState.music.close();
                                GameState.music = null;
                                return;
                            case 3:
                                if (unloadMenuImages()) {
                                    menuOpen = false;
                                    break;
                                }
                                return;
                            case 4:
                                // Leaving the scene frees all scene resources through unload and
                                // marks GameState.pendingExit.
                                navigator.showScreen(3);
                                menuOpen = false;
                                GameState.pendingExit = true;
                                unload();
                                return;
                            default:
                                return;
                        }
                        // 页面偏移量置为0
                        cursor = 0;
                        pageOffset = 0;
                        return;
                    }
                    // Page two: entries 0 to 3 open the purchase sub-menu, 4 and 5 switch to
                    // GameScreen state 5 with a mode flag, and 6 closes the menu.
                    switch (cursor + pageOffset) {
                        case 0:
                            // Entry 0 is refused with the limit notice when the row with id 65
                            // already counts 3 or more.
                            for (int i = 0; i < GameData.tileMap.length; i++) {
                                if (GameData.tileMap[i][0] == 65 && GameData.tileMap[i][1] >= 3) {
                                    subMenuOpen = true;
                                    subState = 6;
                                    return;
                                }
                            }
                            // itemCode, costIndex and itemIndex together describe the selected
                            // item for update's send check and for the sub-menu texts.
                            itemCode = "13";
                            costIndex = 2;
                            itemIndex = 7;
                            // Sends still needed, shown on the progress screen: with a limit of 3
                            // and 1 recorded, 2 remain.
                            remainingCounts[costIndex] = GameState.itemLimits[itemIndex] - GameState.itemCounts[itemIndex];
                            subMenuOpen = true;
                            return;
                        case 1:
                            costIndex = 0;
                            itemCode = "06";
                            itemIndex = 1;
                            remainingCounts[costIndex] = GameState.itemLimits[itemIndex] - GameState.itemCounts[itemIndex];
                            subMenuOpen = true;
                            return;
                        case 2:
                            costIndex = 1;
                            itemIndex = 9;
                            itemCode = "03";
                            remainingCounts[costIndex] = GameState.itemLimits[itemIndex] - GameState.itemCounts[itemIndex];
                            subMenuOpen = true;
                            return;
                        case 3:
                            // Entry 3 is refused when the row with id 66 already counts 1 or more.
                            for (int i = 0; i < GameData.tileMap.length; i++) {
                                if (GameData.tileMap[i][0] == 66 && GameData.tileMap[i][1] >= 1) {
                                    subMenuOpen = true;
                                    subState = 6;
                                    return;
                                }
                            }
                            itemCode = "17";
                            costIndex = 3;
                            itemIndex = 8;
                            remainingCounts[costIndex] = GameState.itemLimits[itemIndex] - GameState.itemCounts[itemIndex];
                            subMenuOpen = true;
                            return;
                        case 4:
                            // unloadMenuImages always returns true, so these branches always close
                            // the menu and proceed.
                            if (unloadMenuImages()) {
                                GameScreen.setState(5);
                                buyMode = true;
                                menuOpen = false;
                                secondPage = false;
                                break;
                            }
                            return;
                        case 5:
                            if (unloadMenuImages()) {
                                GameScreen.setState(5);
                                upgradeMode = true;
                                menuOpen = false;
                                secondPage = false;
                                break;
                            }
                            return;
                        case 6:
                            if (unloadMenuImages()) {
                                secondPage = false;
                                menuOpen = false;
                                break;
                            }
                            return;
                        default:
                            return;
                    }
                    // 页面偏移量置为0
                    cursor = 0;
                    pageOffset = 0;
                    return;
            }
        }
    }

    /**
     * Loads the two menu images only when they are missing; always returns true.
     */
    private boolean loadMenuImages() {
        if (menuBackground == null) {
            menuBackground = GameUtils.loadImage("/u/4.png");
        }
        if (pointerImage == null) {
            pointerImage = GameUtils.loadImage("/zhandou1/zhizhen.png");
        }
        return true;
    }

    /**
     * Drops both menu images and asks for a collection; always returns true.
     */
    private boolean unloadMenuImages() {
        pointerImage = null;
        menuBackground = null;
        System.gc();
        return true;
    }

    /**
     * Treats rows as {id, count} pairs: it adds to an existing id in place, or returns a new array
     * one row longer with {key, count} appended, so callers must keep the return value. Example:
     * {{65,2}} with key 66 gives {{65,2},{66,1}}.
     */
    private static int[][] addCount(int key, int count, int[][] rows) {
        for (int i = 0; i < rows.length; i++) {
            if (key == rows[i][0]) {
                rows[i][1] += count;
                return rows;
            }
        }
        int[][] grown = new int[rows.length + 1][2];
        // Copies the row references rather than the rows, so the old and new arrays share their
        // inner arrays.
        System.arraycopy(rows, 0, grown, 0, rows.length);
        grown[grown.length - 1][0] = key;
        grown[grown.length - 1][1] = count;
        return grown;
    }

    public final void keyReleased(int keyCode) {
        // Walking stops only when the released key is a direction key that KeyFlags.keyToAction
        // maps to the current moveDir; releasing some other key leaves the player walking.
        if (moveDir == KeyFlags.keyToAction(keyCode)) {
            if (keyCode == -1
                    || keyCode == -2
                    || keyCode == -3
                    || keyCode == -4
                    || keyCode == Canvas.KEY_NUM2
                    || keyCode == Canvas.KEY_NUM8
                    || keyCode == Canvas.KEY_NUM4
                    || keyCode == Canvas.KEY_NUM6) {
                player.setSequenceIndex(4);
                moveDir = 0;
            }
        }
    }

    /**
     * 绘制类型为6或7的对象
     *
     * <p>
     * 根据对象类型（6或7）绘制图像的不同区域
     * </p>
     */
    private void drawObjectsClipped(Graphics graphics) {
        // 将图形坐标系平移到地图偏移位置
        graphics.translate(-map.pixelX - map.offsetX * 16, -map.pixelY - map.offsetY * 16);

        // 局部变量用于存储坐标和尺寸
        int loopCounter = 0;

        // 遍历所有NPC对象
        for (loopCounter = 0; loopCounter < script.npcs.size(); loopCounter++) {
            // Objects are looked up by consecutive keys starting at "31", so index 0 reads "31"
            // and index 4 reads "35"; a missing key yields null.
            key = Integer.toString(loopCounter + 31);
            currentObject = (ObjectData) script.npcs.get(key);

            // 检查是否有事件引用
            if (!currentObject.reference.equals("0")) {
                // The reference names an entry of the mission file; its type decides whether the
                // object draws here and which frame is shown.
                currentEvent = (EventData) GameScreen.missionFile.entries.get(currentObject.reference);

                // 根据对象类型选择不同的绘制方式
                if (currentEvent.type == 6) {
                    // 类型6：显示图像的第一帧
                    int width = currentObject.width;
                    int height = currentObject.height;
                    // Tile position to pixels in map space: type is the column and subType the
                    // row, so type 3, subType 5 gives (48, 80).
                    int clipX = currentObject.type * 16;
                    int clipY = currentObject.subType * 16;

                    // The clip is one frame wide, so only the first frame of the horizontal strip
                    // in icon appears.
                    graphics.setClip(clipX, clipY, width, height);

                    graphics.drawImage(currentObject.icon, clipX, clipY,
                            Graphics.LEFT | Graphics.TOP);

                } else if (currentEvent.type == 7) {
                    // 类型7：图像左移一个宽度，显示第二帧
                    int width = currentObject.width;
                    int height = currentObject.height;
                    int clipX = currentObject.type * 16;
                    int clipY = currentObject.subType * 16;

                    graphics.setClip(clipX, clipY, width, height);

                    // Drawing the strip one width to the left brings its second frame under the
                    // same clip.
                    graphics.drawImage(currentObject.icon, clipX - width, clipY,
                            Graphics.LEFT | Graphics.TOP);
                }
            }
        }

        // 恢复图形坐标系
        graphics.translate(map.pixelX + map.offsetX * 16, map.pixelY + map.offsetY * 16);
    }

    /**
     * Draws map, objects and player first, then undoes the translations and draws the overlay
     * chosen by mode in screen coordinates.
     */
    public final void render(Graphics graphics) {
        // 故事弹窗展示中时先处理画布偏移
        if (mode == 1 && dialogShown) {
            // The shake offset is applied before clearing so that it moves everything drawn in
            // this frame.
            dialog.applyShakeOffset(graphics);
        }
        // 清空画面
        GameUtils.clearScreen(graphics, 0);

        // offsetX and offsetY centre a map smaller than the screen; loadScene and restoreState
        // compute them.
        graphics.translate(offsetX, offsetY);

        // 重置画布 
        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Four copies of the buffer are placed with their seams at column wrapX and row wrapY, so
        // the parts of the wrapped buffer line up into one continuous view; the -16 skips the
        // one-tile margin.
        graphics.translate(-map.pixelX, -map.pixelY);
        // 左上
        graphics.drawImage(bufferImage, -16 - map.wrapX * 16, -16 - map.wrapY * 16, 0);
        // 右上
        graphics.drawImage(bufferImage, -16 + (map.viewCols - map.wrapX) * 16, -16 - map.wrapY * 16, 0);
        // 左下
        graphics.drawImage(bufferImage, -16 - map.wrapX * 16, -16 + (map.viewRows - map.wrapY) * 16, 0);
        // 右下
        graphics.drawImage(bufferImage, -16 + (map.viewCols - map.wrapX) * 16, -16 + (map.viewRows - map.wrapY) * 16, 0);

        graphics.translate(map.pixelX, map.pixelY);
        
        // Layering: object bases go under the player, clipped objects and the player follow, and
        // object tops are drawn last so they cover the player.
        drawObjectBases(graphics);

        drawObjectsClipped(graphics);

        player.drawCurrent(graphics);

        drawObjectTops(graphics);

        // Stealth frames are drawn only while steps remain and the strip image is loaded; update
        // drops the image when the count runs out.
        if (GameData.stealthSteps > 0 && gameScreen.stealthImage != null) {
            graphics.setClip(player.getX(), player.getY(), 16, 32);
            // stealthImage is a strip of 16 px frames. The clip shows one 16x32 frame over the
            // player, cycling through 6 frames.
            graphics.drawImage(gameScreen.stealthImage, player.getX() - 16 * (frameCounter % 6), player.getY(), 0);
        }
        // The pass map is drawn after every sprite, over the whole scene.
        map.drawPassMap(graphics);
        graphics.translate(-offsetX, -offsetY);

        switch (mode) {
            case 7:// 切换场景提示
                // A loaded save has pendingTransition false, so mode 7 then adds nothing to the
                // map view.
                if (!pendingTransition) {
                    return;
                }
                graphics.setFont(GameUtils.defaultFont);
                // 偏移量
                int rectOffset = 0;
                // 文字宽度
                int textWidth = GameUtils.defaultFont.stringWidth(sceneNames[GameState.currentScene - 1]);
                // 文字高度
                int textHeight = GameUtils.defaultFont.getHeight();
                // 设置裁剪
                graphics.setClip(0, 0, //
                        GameData.screenWidth, //
                        GameData.screenHeight);
                // Three fills, each inset by one pixel, give a two-line border around a bar that
                // grows to barHeight above and below the screen centre; at barHeight 6 the outer
                // fill is 19 pixels tall.
                graphics.setColor(837120);
                // 画矩形
                graphics.fillRect(rectOffset,//
                        GameData.halfScreenHeight - barHeight - 4,//
                        GameData.screenWidth,//
                        barHeight * 2 + 7);

                graphics.setColor(16776960);
                graphics.fillRect(rectOffset, //
                        GameData.halfScreenHeight - barHeight - 3,//
                        GameData.screenWidth,//
                        barHeight * 2 + 5);

                graphics.setColor(6684672);
                graphics.fillRect(rectOffset,//
                        GameData.halfScreenHeight - barHeight - 2,//
                        GameData.screenWidth,//
                        barHeight * 2 + 3);

                // The name appears only once the bar is at least half the font height, so it is
                // never cut by a bar that is still thin.
                if (barHeight >= GameUtils.defaultFont.getHeight() / 2) {
                    graphics.setColor(16777215);
                    // 设置裁剪
                    graphics.setClip(//
                            GameData.halfScreenWidth - textWidth / 2,//
                            GameData.halfScreenHeight - 10,//
                            textWidth, textHeight); // 画地图名称
                    // Scene ids start at 1: scene 1 shows sceneNames[0], and the 50 names cover
                    // scenes 1 to 50.
                    graphics.drawString(new StringBuffer().append("").append(sceneNames[GameState.currentScene - 1]).toString(),
                            GameData.halfScreenWidth,//
                            GameData.halfScreenHeight - 8,//
                            Graphics.HCENTER | Graphics.TOP);
                }
                break;
            case 0:
                // Vertical shift into panelImage that chooses which icon the right-hand clip
                // shows.
                int heightOffset = 0;

                // 如果子菜单或主菜单未打开，绘制底部状态栏
                if (!subMenuOpen && !menuOpen) {
                    // 设置裁剪区域（左下角）
                    graphics.setClip(0, GameData.screenHeight - 13, 25, 13);
                    graphics.drawImage(panelImage, 0, GameData.screenHeight - 13 - 26, 0);

                    // 设置裁剪区域（右下角）
                    graphics.setClip(GameData.screenWidth - 25, GameData.screenHeight - 13, 25, 13);
                    heightOffset = 39;
                } else {
                    // 菜单打开时绘制底部栏
                    // 设置裁剪区域（左下角）
                    graphics.setClip(0, GameData.screenHeight - 13, 25, 13);
                    graphics.drawImage(panelImage, 0, GameData.screenHeight - 13, 0);

                    // 设置裁剪区域（右下角）
                    graphics.setClip(GameData.screenWidth - 25, GameData.screenHeight - 13, 25, 13);
                    heightOffset = 13;
                }

                // 绘制右下角按钮图标
                graphics.drawImage(panelImage, GameData.screenWidth - 25, GameData.screenHeight - 13 - heightOffset, 0);

                // 主菜单打开状态
                if (menuOpen) {
                    // 设置全屏裁剪
                    graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

                    // 绘制外层矩形
                    graphics.setColor(837120);
                    // Menu box of 96 by 94 centred on the screen, drawn with the same three-fill
                    // border as the banner.
                    graphics.fillRect((GameData.screenWidth - 96) / 2 + 1, (GameData.screenHeight - 90) / 2, 96, 94);

                    // 绘制中层矩形（黄色）
                    graphics.setColor(16776960);
                    graphics.fillRect((GameData.screenWidth - 96) / 2 + 2, (GameData.screenHeight - 90) / 2 + 1, 94, 92);

                    // 绘制内层矩形
                    graphics.setColor(6684672);
                    graphics.fillRect((GameData.screenWidth - 96) / 2 + 3, (GameData.screenHeight - 90) / 2 + 2, 92, 90);

                    // 绘制上方闪烁箭头
                    graphics.setClip((GameData.screenWidth - 13) / 2 + 8, (GameData.screenHeight - 90) / 2 - 4 + (frameCounter % 2 > 0 ? 0 : 2), 13, 8);
                    graphics.drawImage(menuBackground, (GameData.screenWidth - 13) / 2 + 8, (GameData.screenHeight - 90) / 2 - 4 + (frameCounter % 2 > 0 ? 0 : 2), 0);

                    // 绘制下方闪烁箭头
                    graphics.setClip((GameData.screenWidth - 13) / 2 + 8, (GameData.screenHeight - 90) / 2 - 2 - (frameCounter % 2 > 0 ? 0 : 2) + 90, 13, 8);
                    graphics.drawImage(menuBackground, (GameData.screenWidth - 13) / 2 + 8, (GameData.screenHeight - 90) / 2 - 10 + 90 - (frameCounter % 2 > 0 ? 0 : 2), 0);

                    // 如果显示保存消息
                    if (savedMessageShown) {
                        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                        GameUtils.drawOutlinedText(graphics, "保存成功", 0x99, 0xffffffff,
                                GameData.smallFont,
                                GameData.halfScreenWidth, (GameData.screenHeight - 80) / 2 + 20,
                                Graphics.HCENTER | Graphics.TOP);
                        return;
                    }

                    // 绘制第一页菜单选项
                    if (!secondPage) {
                        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                        int startIndex = pageOffset;

                        // 绘制4个菜单选项
                        for (int i = 0; i < 4; i++) {
                            String label;
                            // 特殊处理索引2的选项（音乐）
                            if (startIndex == 2) {
                                if (GameState.soundEnabled) {
                                    label = "声音 开";
                                } else {
                                    label = "声音 关";
                                }
                            } else {
                                // 其他选项：显示对应菜单文字
                                label = menuLabels[startIndex];
                            }

                            // 绘制菜单文字（居中显示）
                            GameUtils.drawOutlinedText(graphics, label, 0x99, 0xffffffff,
                                    GameData.smallFont,
                                    GameData.halfScreenWidth + 5,
                                    (GameData.screenHeight - 80) / 2 + 2 + i * 20,
                                    Graphics.HCENTER | Graphics.TOP);

                            startIndex++;
                        }

                        // 绘制光标图片
                        graphics.setClip((GameData.screenWidth - 96) / 2 + 5,
                                (GameData.screenHeight - 80) / 2 + 5 + cursor * 20, 18, 10);
                        graphics.drawImage(pointerImage,
                                (GameData.screenWidth - 96) / 2 + 5,
                                (GameData.screenHeight - 80) / 2 + 5 + cursor * 20, 0);
                        return;
                    } // 绘制第二页菜单选项
                    else {
                        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                        int startIndex = pageOffset;

                        // 绘制4个菜单选项
                        for (int i = 0; i < 4; i++) {
                            // 菜单项在数组的索引从5开始
                            GameUtils.drawOutlinedText(graphics, menuLabels[startIndex + 5], 0x99, 0xffffffff,
                                    GameData.smallFont,
                                    GameData.halfScreenWidth + 5,
                                    (GameData.screenHeight - 80) / 2 + 2 + i * 20,
                                    Graphics.HCENTER | Graphics.TOP);

                            startIndex++;
                        }

                        // 绘制光标图片
                        graphics.setClip((GameData.screenWidth - 96) / 2 + 5,
                                (GameData.screenHeight - 80) / 2 + 5 + cursor * 20, 18, 10);
                        graphics.drawImage(pointerImage,
                                (GameData.screenWidth - 96) / 2 + 5,
                                (GameData.screenHeight - 80) / 2 + 5 + cursor * 20, 0);
                    }

                    // 绘制子菜单（道具购买确认界面）
                    if (subMenuOpen && cursor + pageOffset <= 3) {
                        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

                        // 绘制外层矩形
                        graphics.setColor(837120);
                        graphics.fillRect((GameData.screenWidth - 160) / 2 + 1,
                                (GameData.screenHeight - 150) / 2 + 10, 160, 150);

                        // 绘制中层矩形（黄色）
                        graphics.setColor(16776960);
                        graphics.fillRect((GameData.screenWidth - 160) / 2 + 2,
                                (GameData.screenHeight - 150) / 2 + 11, 158, 148);

                        // 绘制内层矩形
                        graphics.setColor(6684672);
                        graphics.fillRect((GameData.screenWidth - 160) / 2 + 3,
                                (GameData.screenHeight - 150) / 2 + 12, 156, 146);

                        // 设置文字颜色和字体
                        graphics.setColor(-1);
                        graphics.setFont(GameData.smallFont);
                        graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);

                        // 根据不同状态绘制不同的提示文字
                        switch (subState) {
                            case 0:  // 确认购买界面
                                // 根据当前选择的商品绘制不同的描述
                                if (cursor + pageOffset == 1) {
                                    // 金币商人
                                    graphics.drawString(messages[0],
                                            GameData.halfScreenWidth,
                                            GameData.halfScreenHeight - GameUtils.fontHeight * 2,
                                            Graphics.HCENTER | Graphics.TOP);
                                    graphics.drawString(messages[1],
                                            GameData.halfScreenWidth,
                                            GameData.halfScreenHeight - GameUtils.fontHeight * 1,
                                            Graphics.HCENTER | Graphics.TOP);
                                } else if (cursor + pageOffset == 2) {
                                    // 霹雳堂
                                    graphics.drawString(messages[8],
                                            GameData.halfScreenWidth,
                                            GameData.halfScreenHeight - GameUtils.fontHeight * 2,
                                            Graphics.HCENTER | Graphics.TOP);
                                    graphics.drawString(messages[9],
                                            GameData.halfScreenWidth,
                                            GameData.halfScreenHeight - GameUtils.fontHeight * 1,
                                            Graphics.HCENTER | Graphics.TOP);
                                } // 双倍经验道具
                                else if (cursor + pageOffset == 0) {
                                    graphics.drawString(messages[10],
                                            GameData.halfScreenWidth,
                                            GameData.halfScreenHeight - GameUtils.fontHeight * 2,
                                            Graphics.HCENTER | Graphics.TOP);
                                    graphics.drawString(messages[11],
                                            GameData.halfScreenWidth,
                                            GameData.halfScreenHeight - GameUtils.fontHeight,
                                            Graphics.HCENTER | Graphics.TOP);
                                } // 隐身符
                                else if (cursor + pageOffset == 3) {
                                    graphics.drawString(messages[12],
                                            GameData.halfScreenWidth,
                                            GameData.halfScreenHeight - GameUtils.fontHeight * 2,
                                            Graphics.HCENTER | Graphics.TOP);
                                    graphics.drawString(messages[13],
                                            GameData.halfScreenWidth,
                                            GameData.halfScreenHeight - GameUtils.fontHeight,
                                            Graphics.HCENTER | Graphics.TOP);
                                }

                                // 绘制需要发送的短信次数
                                graphics.drawString("需要发送短信" + GameState.itemLimits[itemIndex] + "次",
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight,
                                        Graphics.HCENTER | Graphics.TOP);

                                // 绘制资费备注
                                graphics.drawString(messages[14],
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight + GameUtils.fontHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                break;

                            case 1:  // 发送中状态
                                graphics.drawString(messages[2],
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight - GameUtils.fontHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString(messages[3],
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                break;

                            case 2:  // 发送成功/完成状态
                                graphics.drawString(messages[4],
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight - GameUtils.fontHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString(messages[5],
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString(messages[15],
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight + GameUtils.fontHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                break;

                            case 3:  // 发送失败状态
                                graphics.drawString(messages[6],
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight - GameUtils.fontHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString(messages[7],
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                break;

                            case 5:  // 发送成功状态（显示已发送次数）
                                // Progress screen: sends recorded so far and remainingCounts as
                                // last computed in keyPressed or update.
                                graphics.drawString("发送成功" + GameState.itemCounts[itemIndex] + "次",
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight - GameUtils.fontHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                graphics.drawString("还需要发送" + remainingCounts[costIndex] + "次",
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                break;

                            case 6:  // 道具数量超限提示
                                graphics.drawString("物品超过上限",
                                        GameData.halfScreenWidth,
                                        GameData.halfScreenHeight,
                                        Graphics.HCENTER | Graphics.TOP);
                                break;

                            // Other subState values draw only the empty box.
                            default:
                                return;
                        }
                        return;
                    }
                }
                return;
            case 1:
                // Mode 1 draws the event popup only while dialogShown is set.
                if (dialogShown) {
                    dialog.drawPopup(graphics);
                }
                return;
            case 3: // 绘制对话
                // Mode 3 draws one dialog message in a box sized to the text; the first clip is
                // fixed at 176 by 208 pixels.
                graphics.setFont(GameUtils.defaultFont);
                // 偏移量
                rectOffset = 0;
                // 文字宽度
                textWidth = GameUtils.defaultFont.stringWidth(dialog.messages[dialog.messageCursor]);
                // 文字高度
                textHeight = GameUtils.defaultFont.getHeight();
                // 设置裁剪
                graphics.setClip(0, 0, //
                        176,//
                        208);
                rectOffset = 0;
                // x坐标
                int rectX = GameData.halfScreenWidth - textWidth / 2;
                // y坐标
                int rectY = GameData.halfScreenHeight - textHeight / 2;
                graphics.setColor(837120);
                // 画矩形
                graphics.fillRect(rectX - 10,//
                        rectY - 4,//
                        textWidth + 22,
                        textHeight + 8);
                // 画矩形   
                graphics.setColor(16776960);
                graphics.fillRect(rectX - 9,//
                        rectY - 3, //
                        textWidth + 20,//
                        textHeight + 6);
                graphics.setColor(6684672);
                graphics.fillRect(rectX - 8,//
                        rectY - 2, //
                        textWidth + 18,//
                        textHeight + 4);
                graphics.setColor(16777215);
                // 设置裁剪
                graphics.setClip(//
                        GameData.halfScreenWidth - textWidth / 2,//
                        GameData.halfScreenHeight - 10,//
                        textWidth,//
                        textHeight);
                // 文字
                graphics.drawString(new StringBuffer().append("").//
                        append(dialog.messages[dialog.messageCursor]).//
                        toString(),//
                        GameData.halfScreenWidth,//
                        GameData.halfScreenHeight - 8,//
                        Graphics.HCENTER | Graphics.TOP);
                break;
            case 4: // 绘制物品提示 
                // Modes 4 and 5 hand the overlay over to the dialog for reward and gain displays.
                dialog.drawRewards(graphics);
                break;
            case 5: // 绘制属性提示
                dialog.drawGains(graphics);
                break;
        }
    }

    /**
     * 绘制无引用或类型为4的对象的上部
     *
     * <p>
     * 在角色之后绘制，图像上移一格，遮挡角色
     * </p>
     */
    private void drawObjectTops(Graphics graphics) {
        // 将图形坐标系平移到地图偏移位置
        graphics.translate(-map.pixelX - map.offsetX * 16, -map.pixelY - map.offsetY * 16);

        // 局部变量
        int loopCounter = 0;

        // Same keyed walk over npcs as the other draw loops; objects without a reference are
        // always drawn here.
        for (loopCounter = 0; loopCounter < script.npcs.size(); loopCounter++) {
            key = Integer.toString(loopCounter + 31);
            loopObject = (ObjectData) script.npcs.get(key);

            // 有事件引用时只绘制类型为4的对象
            if (!loopObject.reference.equals("0")) {
                loopEvent = (EventData) GameScreen.missionFile.entries.get(loopObject.reference);
                if (loopEvent.type != 4) {
                    continue;
                }
            }

            // 计算对象的绘制位置
            int drawX = loopObject.type * 16;
            // Starts one tile above the object's row, so a 32-pixel-tall icon shows its top 16
            // pixels in the tile above the object.
            int drawY = (loopObject.subType - 1) * 16;

            // 只显示图像上方 height-16 像素
            graphics.setClip(drawX, drawY, loopObject.width, loopObject.height - 16);
            graphics.drawImage(loopObject.icon, drawX, drawY,
                    Graphics.LEFT | Graphics.TOP);
        }

        // 恢复图形坐标系
        graphics.translate(map.pixelX + map.offsetX * 16, map.pixelY + map.offsetY * 16);
    }

    /**
     * 绘制无引用或类型为4的对象的下部
     *
     * <p>
     * 在角色之前绘制，只显示去掉顶部16像素后的部分
     * </p>
     */
    private void drawObjectBases(Graphics graphics) {
        // 将图形坐标系平移到地图偏移位置
        graphics.translate(-map.pixelX - map.offsetX * 16, -map.pixelY - map.offsetY * 16);

        // 局部变量
        int loopCounter = 0;

        // Pairs with drawObjectTops: the same set of objects, split into two horizontal slices
        // drawn on either side of the player.
        for (loopCounter = 0; loopCounter < script.npcs.size(); loopCounter++) {
            key = Integer.toString(loopCounter + 31);
            loopObject = (ObjectData) script.npcs.get(key);

            // 有事件引用时只绘制类型为4的对象
            if (!loopObject.reference.equals("0")) {
                loopEvent = (EventData) GameScreen.missionFile.entries.get(loopObject.reference);
                if (loopEvent.type != 4) {
                    continue;
                }
            }

            // 计算对象的绘制位置
            int drawX = loopObject.type * 16;
            // With a 32-pixel icon, the clip spans one tile starting at this row, and drawing the
            // icon 16 pixels higher puts its lower 16 pixels there.
            int drawY = loopObject.subType * 16;

            graphics.setClip(drawX, drawY, loopObject.width, loopObject.height - 16);

            // 图像上移16像素，裁剪掉顶部
            graphics.drawImage(loopObject.icon, drawX, drawY - 16,
                    Graphics.LEFT | Graphics.TOP);
        }

        // 恢复图形坐标系
        graphics.translate(map.pixelX + map.offsetX * 16, map.pixelY + map.offsetY * 16);
    }

    /**
     * One frame of game logic; the mode selects the work, and the frame counter, the saved-notice
     * timer and the pending trigger reset run every frame whatever the mode.
     */
    public final void update() {

        switch (mode) {
            case 3: // 对话消息
                dialog.advanceMessages();
                break;
            case 0:
                if (moveDir != 0) {
                    // moveStep moves by 4 pixels and leaves the tile code hit in pathStep; the
                    // branches below act on that code after every step.
                    moveStep();
                    if (pathStep == 0) {
                        // Each free step counts stealthSteps down. Only once stealthSteps has reached 0 do steps
                        // in the listed scenes consume stepsToEncounter.
                        if (GameData.stealthSteps > 0) {
                            GameData.stealthSteps--;
                        } else if (GameState.currentScene == 18 //
                                || GameState.currentScene == 19 //
                                || GameState.currentScene == 32 //
                                || GameState.currentScene == 33 //
                                || GameState.currentScene == 44 //
                                || GameState.currentScene == 50) {
                            GameState.stepsToEncounter--;
                            // When stepsToEncounter reaches exactly 0 the scene forces state 1 and sets
                            // randomBattle.
                            if (GameState.stepsToEncounter == 0) {
                                GameState.randomBattle = true;
                                GameScreen.setState(1);
                            }
                        }
                        // stealthSteps is pushed from 0 to -1 so the stealth image is released once only.
                        // Later steps see a negative stealthSteps and skip both branches.
                        if (GameData.stealthSteps == 0) {
                            GameData.stealthSteps--;
                            gameScreen.stealthImage = null;
                            System.gc();
                        }
                    } else if (pathStep > 1 && pathStep < 11) {
                        // 2~10 不处理
                    } else if (pathStep > 10 && pathStep < 31) {
                        // Codes 11 to 30 are passed as they are to the dialog as a choice.
                        dialog.onChoiceSelected(pathStep);

                    } else if (pathStep > 30 && pathStep < 61) {
                        // Codes 31 to 60 advance the branching event through updateDialog.
                        updateDialog();
                    }
                }
                // 判断是否发送短信成功
                long currentTime = 0L;
                // Runs in mode 0 on the frame after keyPressed sets sending; the send always ends
                // this frame, either successful or in subState 3.
                long start = 0L;
                // Sending counts as successful only when the call returns GameData.startTime and
                // more than a second has passed. Otherwise the failure state is shown.
                if (sending) {
                    start = ResourceLoader.getTimeMillis();
                    // 发送短信
                    if (GameUtils.getLongValue(//
                            1,//
                            new StringBuffer().append(itemCode).append(" 01 Z600").toString()) == GameData.startTime) {
                        currentTime = ResourceLoader.getTimeMillis();
                        if (currentTime - start > 1000L) {
                            // Each success is written to record 1 at once, so partial progress
                            // survives a restart. With a limit of 2, the first success leaves 1
                            // remaining and subState 5, and the second sets subState 2.
                            GameState.itemCounts[itemIndex]++;
                            SingleRecordStore.writeRecord(1, GameState.itemCounts);
                            if (GameState.itemCounts[itemIndex] >= GameState.itemLimits[itemIndex]) {
                                subState = 2;
                            } else {
                                remainingCounts[costIndex] = GameState.itemLimits[itemIndex] - GameState.itemCounts[itemIndex];
                                subState = 5;
                            }
                            sending = false;
                            // The break leaves the switch, so the failure assignments below are
                            // skipped only on success.
                            break;
                        }
                    }
                    subState = 3;
                    sending = false;
                }
                break;
            case 1:
                dialog.advanceLossSequence();
                break;
            case 7:
                // 场景名称横幅逐步展开
                if (pendingTransition) {
                    // The bar grows until it exceeds half the font height; the banner ends, back
                    // to mode 0, once frameCounter passes 15.
                    if (barHeight <= GameUtils.defaultFont.getHeight() / 2)
                        barHeight += 2;
                    if (frameCounter > 15) {
                        mode = 0;
                        barHeight = 0;
                    }
                }
                break;
        }
        // 帧数累加 
        ++frameCounter;
        // 溢出
        if (frameCounter > 1000000) {
            // Keeps frameCounter small; it is used only for timing and modulo animation.
            frameCounter = 0;
        }
        // Clears the saved notice 16 updates after keyPressed reset the counter.
        if (savedMessageShown //
                && frameCounter > 15) {
            savedMessageShown = false;
        }
        // tileResetPending is static so other screens can request this; it clears the trigger cell
        // of each type-5 object. The +1 skips the border ring of triggerMap, so an object at type
        // 4, subType 7 clears triggerMap[8][5].
        if (tileResetPending) {
            for (int j = 0; j < script.npcs.size(); j++) {
                key = Integer.toString(j + 31);
                loopObject = (ObjectData) script.npcs.get(key);
                if (!loopObject.reference.equals("0")) {
                    loopEvent = (EventData) GameScreen.missionFile.entries.get(loopObject.reference);
                    if (loopEvent.type == 5) {
                        map.triggerMap[loopObject.subType + 1][loopObject.type + 1] = 0;
                    }
                }
            }
            loopEvent = null;
            tileResetPending = false;
        }
    }

    /**
     * Each call moves 4 pixels: the player walks until it reaches the screen centre, then the map
     * scrolls instead, and once the map cannot scroll further the player walks again toward the
     * edge.
     */
    private void moveStep() {
        // 角色未到屏幕中线时移动角色，否则尝试滚动地图，滚动不了时再移动角色
        if (moveDir == -1) {
            // The threshold is half the screen minus 16 because the sprite is 32 pixels tall;
            // horizontally it is minus 6.
            if (player.getY() > GameData.halfScreenHeight - 16) {

                player.move(0, -4);
                // 往上走 
                // tryMove 模式 0 滚动地图 1 移动角色
                pathStep = tryMove(1, 0, -4);

            } else if (map.move(0, -4, 0, bufferGraphics)) {
                pathStep = tryMove(0, 0, -4);
            } else {
                player.move(0, -4);
                pathStep = tryMove(1, 0, -4);
            }
        } // 往下走
        else if (moveDir == -2) {
            if (player.getY() < GameData.halfScreenHeight - 16) {
                player.move(0, 4);
                pathStep = tryMove(1, 0, 4);

            } else if (map.move(0, 4, 0, bufferGraphics)) {
                pathStep = tryMove(0, 0, 4);
            } else {
                player.move(0, 4);
                pathStep = tryMove(1, 0, 4);
            }
        } // 向左走
        else if (moveDir == -3) {
            if (player.getX() > GameData.halfScreenWidth - 6) {
                player.move(-4, 0);
                pathStep = tryMove(1, -4, 0);
            } else if (map.move(-4, 0, 0, bufferGraphics)) {
                pathStep = tryMove(0, -4, 0);
            } else {
                player.move(-4, 0);
                pathStep = tryMove(1, -4, 0);
            }
        } // 向右走
        else if (moveDir == -4) {
            // Short-circuit order matters: map.move runs only when the player is at or past the
            // centre, and when it returns true the map has already scrolled.
            if (player.getX() < GameData.halfScreenWidth - 6
                    || !map.move(4, 0, 0, bufferGraphics)) {
                player.move(4, 0);
                pathStep = tryMove(1, 4, 0);
            } else {
                pathStep = tryMove(0, 4, 0);
            }
        }
        // 动画帧累加
        player.nextFrame();
    }

    /**
     * 更新对话状态
     *
     * <p>
     * 更新EventScreen的分支剧情对话状态
     * </p>
     */
    private void updateDialog() {
        // 根据已选择的分支加载当前事件节点
        dialog.loadCurrentNode();

        // A terminal node starts the reward sequence; any other node tries the choice popup when
        // its costs are met, then calls the default popup.
        if (dialog.isTerminalNode()) {
            dialog.beginRewardSequence();
        } else {
            if (dialog.checkChoiceCosts()) {  // 检查满足条件的分支选择
                dialog.showPopupIfReady();
            }
            dialog.showDefaultPopup();
        }
    }

    /**
     * Stops walking so that the player does not resume moving after the pause; player is null once
     * the scene has been freed.
     */
    public final void onPause() {
        if (player != null) {
            player.setSequenceIndex(4);
            moveDir = 0;
        }
    }

    /**
     * Frees everything the scene holds: object icons, map contents, music, images and the
     * off-screen buffer; a later restoreState needs the map, script and buffer rebuilt first.
     */
    public final void unload() {
        if (script != null) {
            script.clear();
            for (int j = 0; j < script.npcs.size(); j++) {
                key = Integer.toString(j + 31);
                loopObject = (ObjectData) script.npcs.get(key);
                loopObject.icon = null;
            }
        }
        if (map != null) {
            map.reset();
        }
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        panelImage = null;
        pointerImage = null;
        bufferImage = null;
        bufferGraphics = null;
        player = null;
        moxieImage = null;
        if (player != null) {
            player.image = null;
            player.release();
        }
        player =  null;
        System.gc();
    }

    /**
     * Like unload, but it also drops script and leaves the map and buffer untouched; loadScene
     * calls it between its two script passes.
     */
    private void releaseSceneResources() {
        if (script != null) {
            script.clear();
            for (int j = 0; j < script.npcs.size(); j++) {
                key = Integer.toString(j + 31);
                loopObject = (ObjectData) script.npcs.get(key);
                loopObject.icon = null;
            }
        }
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        panelImage = null;
        pointerImage = null;
        script = null;
        moxieImage = null;
        if (player != null) {
            player.image = null;
            player.release();
        }
        player =  null;
        System.gc();
    }

    /**
     * A mover of 0 means the map was scrolled and 1 means the player sprite was moved. The caller
     * has already applied the step, so a blocking tile is undone by the opposite move.
     */
    private final int tryMove(int mover, int dx, int dy) {
        // Non-zero when the sprite's clip box overlaps a blocking cell of triggerMap, measured in
        // 16x16 cells from the map's screen origin.
        int tile;
        // 碰到阻挡时回退: mover 0 回滚地图, 1 回退角色
        if ((tile = player.findBlockingTile(//
                        map.triggerMap,//
                        16, 16, //
                        0,//
                        map.getScreenX(),//
                        map.getScreenY())) != 0) {
            // The blocking tile is passed to map.move when undoing a scroll; the caller stores the
            // returned tile in pathStep even though the step was undone, so walking into an event
            // tile still triggers it.
            if (mover == 0) {
                map.move(-dx, -dy, tile, bufferGraphics);
            } else {
                player.move(-dx, -dy);
            }
        }
        return tile;
    }

    /**
     * 加载场景数据
     */
    private void loadScene() {
        // 场景0 不加载地图
        if (GameState.currentScene == 0) {
            // Scene 0 has no map; it only prepares the arrows and selection on GameScreen and sets
            // sceneState 3.
            gameScreen.loadArrowImages();
            gameScreen.selectedIndex = GameState.spawnIndex;
            GameScreen.sceneState = 3;
            return;
        }
        // 读取存档
        if (GameState.loaded) {
            // The save layout is: 0,1 player position; 2,3 map tile offset; 4,5 pixel offset; 6
            // direction; 7 scene; 8 spawn point; 9 difficulty; 10 stealthSteps.
            loadedState = SaveData.loadSettings();
            // 当前所在的场景
            GameState.currentScene = loadedState[7];
            // Indices 7 to 10 are read before the scene file, because the scene number and spawn
            // point choose which files load; indices 0 to 6 are applied after the map exists.
            GameState.spawnIndex = loadedState[8];
            GameData.difficulty = loadedState[9];
            GameData.stealthSteps = loadedState[10];
            // A positive stealthSteps means the stealth effect is still running, so its strip image is
            // reloaded with the save.
            if (GameData.stealthSteps > 0) {
                gameScreen.stealthImage = GameUtils.loadImage("/skill1/13.png");
            }
        }
        // 加载场景对象
        script = null;
        map = null;
        // First pass: loadInterfaces fills extras for the spawn point check; the script is rebuilt
        // with loadScene further down.
        script = new SceneLoader();
        try {
            // "scene" scene+index.bin
            script.loadInterfaces(new StringBuffer().append("/script/scene").//
                    append(GameState.currentScene).append(".bin").toString());
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            ex = null;
        }
        // 检查出生点的剧情触发条件
        if (script.extras[GameState.spawnIndex] != null) {
            for (int j = 0; j < script.extras[GameState.spawnIndex].length; j++) {
                // Each non-zero cartoon id listed for this spawn point is tried in order, and
                // GameState.cartoonId keeps the id that is checked last.
                GameState.cartoonId = script.extras[GameState.spawnIndex][j];
                // 0 表示无剧情
                if (GameState.cartoonId == 0) {
                    continue;
                }
                cartoon = new SceneLoader2();
                try {
                    cartoon.loadScene(//
                            new StringBuffer().append("/cartoon/cartoon").//
                            append(GameState.cartoonId).append(".bin").toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ex = null;
                }
                // 统计满足条件的对象数
                int matched = 0;
                // conditions[0] holds mission entry names and conditions[1] the expected types as
                // strings; every pair must match. Two names with types "2" and "3" need both
                // entries to have exactly those types.
                for (int i = 0; i < cartoon.conditions[0].size(); i++) {
                    String tileName = (String) cartoon.conditions[0].elementAt(i);
                    int expectedType = Integer.parseInt((String) cartoon.conditions[1].elementAt(i));
                    EventData def = (EventData) GameScreen.missionFile.entries.get(tileName);
                    if (def.type == expectedType) {
                        matched++;
                    }
                }
                // 条件全部满足时进入剧情
                if (matched == cartoon.conditions[0].size()) {
                    cartoon = null;
                    gameScreen.showLoadingBar = false;
                    GameScreen.setState(6);
                    releaseSceneResources();
                    return;
                }
            }
            // No cartoon matched; the resources are freed, including the music, which load step 6
            // restarts.
            releaseSceneResources();
        }
        if (cartoon != null) {
            cartoon = null;
        }
        // Cleared in every case, so the block below always loads a fresh script with loadScene.
        script = null;

        if (script == null) {
            script = new SceneLoader();
            try {
                script.loadScene(//
                        new StringBuffer().append("/script/scene").//
                        append(GameState.currentScene).append(".bin").toString());

            } catch (Exception ex) {
                ex.printStackTrace();
                ex = null;
            }
        }
        // Buffer size is the screen plus one tile on every side, with the height padded toward a
        // multiple of 16. For 176x208, 208 % 16 is 0, which still adds 16, giving 208x256.
        bufferImage = null;
        bufferGraphics = null;
        // 缓存场景的大小
        bufferImage = Image.createImage(
                GameData.screenWidth + 32,
                GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, GameData.screenWidth + 32,
                GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
        bufferGraphics.fillRect(0, 0, GameData.screenWidth + 32,
                GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));

        map = null;

        // View in tiles: width/16+2 columns and height/16+2 rows, plus one row when the height has
        // a remainder; 176x208 gives 13 by 15.
        map = new TileMap(GameData.screenWidth / 16 + 2,
                GameData.screenHeight / 16 + 2 + (GameData.screenHeight % 16 > 0 ? 1 : 0));
        try {
            map.loadMap(new StringBuffer().append("/script/map").//
                    append(GameState.currentScene).append(".bin").toString());

        } catch (Exception ex) {
            ex.printStackTrace();
            ex = null;
        }
        player = null;
        if (moxieImage == null) {
            moxieImage = GameUtils.loadImage("/game/moxie.png");
        }
        // 加载精灵
        player = new TiledSprite(moxieImage, 16, 32);
        if (GameState.loaded) {
            // 3 地图行偏移
            map.offsetY = loadedState[3];
            // 2 地图列偏移
            map.offsetX = loadedState[2];
            // 4 像素偏移 x
            map.pixelX = loadedState[4];
            // 5 像素偏移 y
            map.pixelY = loadedState[5];
            // 0,1 角色坐标
            player.setPosition(loadedState[0], loadedState[1]);
            // Collision box of 10x10 at (5, 18) inside the frame, the lower part of the sprite
            // that tryMove tests.
            player.setClipRect(5, 18, 10, 10);
            player.setSequence(directionTable[loadedState[6] - 1]);
            player.setSequenceIndex(4);
            pendingTransition = false;
            // 角色的方向
            direction = loadedState[6];
        } else {
            // The camera is centred on the spawn tile, and the sprite is placed one tile right and
            // one down from it in screen terms, then raised 16 pixels because it is two tiles
            // tall.
            map.setCamera(//
                    script.objectTable[GameState.spawnIndex][0],//
                    script.objectTable[GameState.spawnIndex][1]);

            int appX = (script.objectTable[GameState.spawnIndex][0] + 1) * //
                    map.tileWidth - map.getScreenX();
            int appY = (script.objectTable[GameState.spawnIndex][1] + 1) * //
                    map.tileHeight - map.getScreenY();

            player.setPosition(appX, appY - 16);
            player.setClipRect(5, 18, 10, 10);
            player.setSequence(directionTable[script.objectTable[GameState.spawnIndex][2]]);
            player.setSequenceIndex(4);
            pendingTransition = true;
            barHeight = 0;
            // objectTable stores the direction as a row index, so it is stored here plus one to
            // match the direction field.
            direction = script.objectTable[GameState.spawnIndex][2] + 1;
        }
        // 重置弹窗
        dialog.popup = null;

        // Type-5 objects free their trigger cell on entry, the same reset update performs on
        // request.
        for (int i = 0; i < script.npcs.size(); i++) {
            key = Integer.toString(i + 31);
            loopObject = (ObjectData) script.npcs.get(key);
            if (!loopObject.reference.equals("0")) {
                loopEvent = (EventData) GameScreen.missionFile.entries.get(loopObject.reference);
                if (loopEvent.type == 5) {
                    map.triggerMap[loopObject.subType + 1][loopObject.type + 1] = 0;
                }
            }
        }
        loopEvent = null;

        if (pendingTransition) {
            mode = 7;
        }

        // The loaded flag is consumed here, so a later scene change spawns normally.
        GameState.loaded = false;
        // 计算渲染偏移量
        if ((map.triggerMap.length - 2) * 16 <= GameData.screenHeight) {
            offsetY = GameData.screenHeight - (map.triggerMap.length - 2) * 16 >> 1;
        }
        if ((map.triggerMap[0].length - 2) * 16 <= GameData.screenWidth) {
            offsetX = GameData.screenWidth - (map.triggerMap[0].length - 2) * 16 >> 1;
        }
        // 绘制地图图形
        map.drawLayers(bufferGraphics);
    }

    /**
     * Drops the scene and map, reloads the shared images, and creates a blank buffer of the same
     * size as loadScene; always returns true.
     */
    public final boolean prepareBuffer() {
        bufferImage = null;
        bufferGraphics = null;
        script = null;
        map = null;
        System.gc();
        if (GameData.spriteSheet == null) {
            GameData.spriteSheet = GameUtils.loadImage("/game/kuang1.png");
        }
        if (panelImage == null) {
            panelImage = GameUtils.loadImage("/u/2.png");
        }
        bufferImage = Image.createImage(
                GameData.screenWidth + 32,
                GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, GameData.screenWidth + 32,
                GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
        bufferGraphics.fillRect(0, 0, GameData.screenWidth + 32,
                GameData.screenHeight + 32 + (16 - GameData.screenHeight % 16));
        return true;
    }

    /**
     * 加载场景数据
     */
    public final void loadSceneData() {
        // Scene and map load inside one try, so an exception from the scene file skips loading the
        // map as well.
        script = new SceneLoader();
        map = new TileMap(GameData.screenWidth / 16 + 2,
                GameData.screenHeight / 16 + 2 + (GameData.screenHeight % 16 > 0 ? 1 : 0));
        try {
            script.loadScene(new StringBuffer().append("/script/scene").//
                    append(GameState.currentScene).append(".bin").toString());
            map.loadMap(new StringBuffer().append("/script/map").//
                    append(GameState.currentScene).append(".bin").toString());
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
            ex = null;
        }
    }

    /**
     * Rebuilds the view from savedState and needs map, script and bufferGraphics to already exist;
     * it clears the wrap so the buffer is redrawn from a fresh origin, reapplies the centring and
     * type-5 resets, restarts music, and returns true.
     */
    public final boolean restoreState() {
        map.offsetX = savedState[2];
        map.offsetY = savedState[3];
        map.pixelX = savedState[4];
        map.pixelY = savedState[5];
        player = null;
        if (moxieImage == null) {
            moxieImage = GameUtils.loadImage("/game/moxie.png");
        }
        player = new TiledSprite(moxieImage, 16, 32);
        player.setPosition(savedState[0], savedState[1]);
        player.setClipRect(5, 18, 10, 10);
        // savedState[6] holds the facing 1 to 4, hence the minus one row lookup.
        player.setSequence(directionTable[savedState[6] - 1]);
        player.setSequenceIndex(4);
        moveDir = 0;
        map.wrapX = 0;
        map.wrapY = 0;
        if ((map.triggerMap.length - 2) * 16 <= GameData.screenHeight) {
            offsetY = GameData.screenHeight - (map.triggerMap.length - 2) * 16 >> 1;
        }
        if ((map.triggerMap[0].length - 2) * 16 <= GameData.screenWidth) {
            offsetX = GameData.screenWidth - (map.triggerMap[0].length - 2) * 16 >> 1;
        }
        int i;
        for (i = 0; i < script.npcs.size(); i++) {
            key = Integer.toString(i + 31);
            loopObject = (ObjectData) script.npcs.get(key);

            if (!loopObject.reference.equals("0")) {
                loopEvent = (EventData) GameScreen.missionFile.entries.get(loopObject.reference);
                if (loopEvent.type == 5) {
                    map.triggerMap[loopObject.subType + 1][loopObject.type + 1] = 0;
                }
            }
        }
        loopEvent = null;
        map.drawLayers(bufferGraphics);
        if (GameState.soundEnabled) {
            if (GameState.music != null) {
                GameState.music.stop();
                GameState.music.close();
                GameState.music = null;
            }
            GameState.music = new SoundPlayer("/0.mid", 0, -1);
            GameState.music.play();
        }
        return true;
    }

    /**
     * 记录当前位置和朝向到 savedState
     */
    private void saveState() {
        // When verifyChecksumB returns true nothing is captured and savedState keeps its earlier
        // values, although callers still write the save.
        if (ResourceLoader.verifyChecksumB()) {
            return;
        }
        // Before the position is captured, each hitPoints entry is reset to the first column of its
        // default row.
        for (int i = 0; i < GameData.hitPoints.length; i++) {
            // Each hitPoints entry takes column 0 of the matching Hero.baseStats row.
            GameData.hitPoints[i] = Hero.baseStats[i][0];
        }
        savedState[0] = player.getX();
        savedState[1] = player.getY();
        savedState[2] = map.offsetX;
        savedState[3] = map.offsetY;
        savedState[4] = map.pixelX;
        savedState[5] = map.pixelY;
        savedState[6] = direction;
    }

    /**
     * 进入后台
     *
     */
    public final void suspend() {
        // Captures the same seven values as saveState, without the check or the hitPoints reset,
        // then frees the scene exactly as unload does.
        savedState[0] = player.getX();
        savedState[1] = player.getY();
        savedState[2] = map.offsetX;
        savedState[3] = map.offsetY;
        savedState[4] = map.pixelX;
        savedState[5] = map.pixelY;
        savedState[6] = direction;

        if (script != null) {
            script.clear();
            for (int j = 0; j < script.npcs.size(); j++) {
                key = Integer.toString(j + 31);
                loopObject = (ObjectData) script.npcs.get(key);
                loopObject.icon = null;
            }
        }
        if (map != null) {
            map.reset();
        }
        if (GameState.music != null) {
            GameState.music.stop();
            GameState.music.close();
            GameState.music = null;
        }
        panelImage = null;
        pointerImage = null;
        bufferImage = null;
        bufferGraphics = null;
        player = null;
        moxieImage = null;
        if (player != null) {
            player.image = null;
            player.release();
        }
        player =  null;
        System.gc();
    }
}
