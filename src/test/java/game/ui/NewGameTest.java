package game.ui;

import app.menu.MainMenuScreen;
import control.GameState;
import control.Phone;
import game.data.EventData;
import game.data.TiledSprite;
import game.data2.GameData;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * From New Game to the ending: the intro, the world map, the town's walls, exits and NPCs, the
 * inn, the letter's cut-scene with its battle, the ending and the in-game menu.
 */
@RunWith(control.InPhone.class)
public class NewGameTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** New Game, past the intro, into 长安 at its first spawn (the corridor's foot). */
    static GameScreen town() {
        GameScreen game = Phone.newGame();
        Phone.press(RIGHT_SOFT);
        Phone.untilState(0, 300);
        Phone.frames(30);
        return game;
    }

    static TiledSprite player(GameScreen game) {
        return (TiledSprite) Phone.get(game.townScene, "player");
    }

    static void fire(int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(FIRE);
            Phone.frames(10);
        }
    }

    /** 老者's quest: the first talk asks to come back, the second offers the choice; yes pays. */
    static void helpTheOldMan() {
        Phone.walk(UP, 8);
        Phone.walk(LEFT, 1);
        fire(2);
        Phone.walk(DOWN, 1);
        Phone.walk(UP, 1);
        Phone.walk(LEFT, 1);
        fire(1);
        assertTrue(Phone.shows("愿意"));
        fire(5);
    }

    @Test
    public void introScrollsFasterWithTheLeftSoftKeyAndTheRightOneEntersTheTown() {
        GameScreen game = Phone.newGame();
        Phone.frame();
        assertTrue(Phone.shows("前情介绍"));
        int before = (Integer) Phone.get(game, "scrollOffset");
        Phone.press(LEFT_SOFT);
        assertEquals(before + 5 + 2, Phone.get(game, "scrollOffset"));
        Phone.press(RIGHT_SOFT);
        Phone.untilState(0, 300);
        assertEquals(1, GameState.currentScene);
    }

    @Test
    public void worldMapRefusesUnfinishedDistrictsAndEntersOpenOnes() {
        town();
        Phone.walk(DOWN, 2);
        Phone.untilState(3, 200);
        Phone.frames(10);
        assertTrue(Phone.shows("开封"));
        Phone.press(RIGHT);
        Phone.press(FIRE);
        assertTrue(Phone.shows("不可进入!"));
        Phone.press(FIRE);
        Phone.press(LEFT);
        Phone.press(LEFT);
        assertTrue(Phone.shows("长安"));
        Phone.press(FIRE);
        Phone.untilState(0, 300);
        assertEquals(1, GameState.currentScene);
    }

    @Test
    public void wallsStopTheWalk() {
        GameScreen game = town();
        Phone.walk(UP, 12);
        assertEquals(0, player(game).getY());
        assertEquals(0, GameScene.mode);
        Phone.walk(LEFT, 4);
        assertEquals(16, player(game).getX());
    }

    /** A box whose edge lies on a tile's edge doesn't reach into that tile. */
    @Test
    public void theWallsBlockOnlyTheCellsTheFeetStandIn() {
        TiledSprite sprite = new TiledSprite(javax.microedition.lcdui.Image.createImage(16, 32), 16, 32);
        sprite.setPosition(1, 4);
        sprite.setClipRect(5, 18, 10, 10);
        short[][] map = { { 0, 0, 1 }, { 0, 0, 1 }, { 1, 1, 1 } };
        assertEquals(0, sprite.findBlockingTile(map, 16, 16, 0, 0, 0));
        assertEquals(1, sprite.findBlockingTile(map, 16, 16, 0, 0, 4));
    }

    /** A layer drawn from one sheet image on more cells than that image's list holds. */
    @Test
    public void aMapFilledFromOneSheetLoads() {
        short[][] layer = new short[42][42];
        for (short[] row : layer) {
            java.util.Arrays.fill(row, (short) 31);
        }
        game.data.TileMap map = new game.data.TileMap(13, 15);
        map.tileImages = new javax.microedition.lcdui.Image[300];
        Phone.set(map, "sheetName", "tile.png");
        Phone.call(map, "loadImages", layer);
        assertTrue(map.tileImages[31] != null);
        game.data.TileMap2 scroll = new game.data.TileMap2(13, 15);
        scroll.tiles = new javax.microedition.lcdui.Image[300];
        Phone.set(scroll, "tilesetName", "tile.png");
        Phone.call(scroll, "loadTileImages", layer);
        assertTrue(scroll.tiles[31] != null);
    }

    @Test
    public void theOldMansChoiceCostsMoneyGivesTheRewardAndMarksTheLetter() {
        town();
        helpTheOldMan();
        assertEquals(2000 - 100, GameData.tileMap[0][1]);
        assertEquals(71, GameData.tileMap[1][0]);
        assertEquals(2, GameData.tileMap[1][1]);
        assertEquals(2, ((EventData) GameScreen.missionFile.entries.get("2")).type);
    }

    /** A paid way out whose condition isn't met yet neither moves nor takes the money. */
    @Test
    public void aWayOutWhoseConditionIsUnmetKeepsItsPrice() {
        GameScreen game = town();
        for (int[] portal : ((game.data.SceneLoader) Phone.get(game.townScene, "script")).portals) {
            portal[2] = 3;
        }
        EventData toll = (EventData) GameScreen.missionFile.entries.get("3");
        toll.type = 1;
        toll.pairs = new int[][] { { 1, 100 } };
        toll.labels[2] = new String[] { "4" };
        toll.values[2] = new int[] { 2 };
        Phone.walk(DOWN, 2);
        Phone.frames(20);
        assertEquals(2000, GameData.tileMap[0][1]);
        assertEquals(0, GameScreen.sceneState);
    }

    /**
     * A finished task's rewards, experience among them, are shown one by one, as are a choice's;
     * a kind that gives nothing there (2 to 39) gets no line.
     */
    @Test
    public void aTasksExperienceRewardIsShown() throws Exception {
        GameScreen game = town();
        EventScreen events = (EventScreen) Phone.get(game.townScene, "dialog");
        events.currentNode = new game.data.ObjectData();
        events.currentNode.reference = "5";
        EventData task = (EventData) GameScreen.missionFile.entries.get("5");
        task.type = 6;
        task.rewards = new int[][] { { 0, 50 }, { 8, 1 }, { 1, 10 } };
        events.beginRewardSequence();
        Phone.frame();
        assertTrue(Phone.shows("获得经验x50"));
        assertEquals(2000 + 10, GameData.tileMap[0][1]);
        assertTrue(showsUntilTheWalkGoesOn("获得金钱x10"));

        events.currentNode.links = new String[] { "5" };
        task.type = 1;
        events.triggered = true;
        java.lang.reflect.Method checkTriggers = EventScreen.class.getDeclaredMethod("checkTriggers");
        checkTriggers.setAccessible(true);
        checkTriggers.invoke(events);
        assertTrue(events.rewarded);
        GameScene.mode = 4;
        assertTrue(showsUntilTheWalkGoesOn("获得金钱x10"));
    }

    static boolean showsUntilTheWalkGoesOn(String text) {
        boolean shown = false;
        for (int i = 0; i < 100 && GameScene.mode != 0; i++) {
            Phone.frame();
            shown |= Phone.shows(text);
        }
        return shown && GameScene.mode == 0;
    }

    @Test
    public void chuqiJoinsTheParty() {
        town();
        Phone.walk(UP, 8);
        Phone.walk(RIGHT, 1);
        fire(2);
        assertTrue(Phone.shows("初七入队"));
        assertEquals(3, GameData.partySize);
    }

    @Test
    public void theInnChargesEachMemberRestoresHealthAndWakesAtTheSecondSpawn() {
        GameScreen game = town();
        Hero.baseStats[0][0] = 1;
        Phone.walk(UP, 6);
        Phone.walk(LEFT, 1);
        fire(2);
        Phone.untilState(0, 300);
        boolean banner = false;
        for (int i = 0; i < 30; i++) {
            Phone.frame();
            banner |= Phone.shows("长安");
        }
        assertTrue(banner);
        assertEquals(2000 - 2 * 200, GameData.tileMap[0][1]);
        assertEquals(Hero.maxStats[0][0], Hero.baseStats[0][0]);
        assertEquals(48, player(game).getY());
    }

    @Test
    public void theLettersCutSceneFightsItsBattleThenEndsInTheMainMenu() {
        Phone.set(town(), "scrollOffset", 1000);
        helpTheOldMan();
        Phone.walk(DOWN, 1);
        Phone.hold(RIGHT, 1);
        Phone.walk(DOWN, 9);
        Phone.untilState(3, 200);
        Phone.frames(10);
        Phone.press(FIRE);
        Phone.untilState(7, 300);
        // 韩玲 walks a step further than 莫邪, who walks beside her.
        game.data.SceneLoader2 cut = (game.data.SceneLoader2) Phone.get(
                ((GameScreen) control.Display.current).cartoonScene, "cartoonData");
        cut.scripts.setElementAt("17#韩玲,up,3", cut.scripts.indexOf("17#韩玲,up,2"));
        game.data.NpcEntry hanLing = null;
        for (int i = 1; i <= cut.npcs.size(); i++) {
            game.data.NpcEntry npc = (game.data.NpcEntry) cut.npcs.get(Integer.toString(i));
            hanLing = npc.name.equals("韩玲") ? npc : hanLing;
        }
        int start = hanLing.originY;
        for (int i = 0; i < 100 && GameScreen.sceneState != 2; i++) {
            Phone.frames(10);
            Phone.press(FIRE);
        }
        assertEquals(start - 3 * 16, hanLing.originY);
        BattleTest.winWithTheThrowingKnives();
        Phone.untilState(7, 300);
        for (int i = 0; i < 100 && GameScreen.sceneState != 11; i++) {
            Phone.frames(10);
            Phone.press(FIRE);
        }
        Phone.frames(20);
        assertTrue(Phone.shows("韩玲为了保护自己爱的人"));
        Phone.until(MainMenuScreen.class, 3000);
    }

    @Test
    public void inGameMenuTogglesTheSoundResumesAndReturnsToTheMainMenu() {
        town();
        GameState.soundEnabled = false;
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.shows("声音 关"));
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertTrue(GameState.soundEnabled);
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertFalse(Phone.shows("继续游戏"));
        Phone.walk(UP, 1);
        Phone.press(RIGHT_SOFT);
        for (int i = 0; i < 4; i++) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
        Phone.until(MainMenuScreen.class, 100);
    }
}
