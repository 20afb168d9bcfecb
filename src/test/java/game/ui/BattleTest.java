/*
 * Drives battles inside the emulator, starting from the first town. It covers the bully's scripted
 * grid battle at 开封, battles started directly through GameState's battle fields and GameScreen
 * state 1, a lost battle's revive offer, ally skills, the knife skill, move limits, the path
 * finder, the tutorial lesson and random encounters. The helpers chain together: toKaifeng walks
 * to the bully; fight and battle wait for sceneState 2 and return GameScreen's battleScene;
 * throwKnives and winWithTheThrowingKnives press through the action menu. Private battle fields
 * are read and set through Phone by name, so renaming them breaks these tests only when they run.
 */
package game.ui;

import app.menu.MainMenuScreen;
import control.GameState;
import control.Phone;
import game.data2.GameData;

import org.junit.Test;
import game.data.TiledSprite;

import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Battles: the grid battle, scripted and random battles, the tutorial.
 */
@RunWith(control.InPhone.class)
public class BattleTest {

    /** A battle among the commands between two lines: the line after them is the next shown. */
    @Test
    public void aBattleInACommandRunGoesOnWithTheNextLine() throws Exception {
        NewGameTest.town();
        // Writes the byte 99 followed by five UTF lines for DialogPanel.load; the second line is a
        // battle command placed between the spoken lines.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeByte(99);
        for (String line : new String[] { "1#甲", "-1#3(1,2,0)", "1#乙", "1#丙", "DialogE" }) {
            out.writeUTF(line);
        }
        dialog.DialogPanel.load(new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(bytes.toByteArray())));
        dialog.DialogPanel panel = new dialog.DialogPanel(null, 2, 1, 10);
        panel.start("99", 0, 0, GameData.screenWidth, 60, 28, 33);
        javax.microedition.lcdui.Graphics g =
                javax.microedition.lcdui.Image.createImage(176, 208).getGraphics();
        for (int i = 0; i < 20; i++) {
            panel.drawDialog(g);
        }
        panel.advance();
        assertEquals(2, Phone.get(panel, "lineIndex"));
        assertEquals(1, GameScreen.sceneId);
        GameScreen.setState(0);
    }

    /** The hero's first skill, 暗器, strikes every enemy for 500. */
    static void winWithTheThrowingKnives() {
        throwKnives();
        // Presses fire every ten frames, up to 100 times, for as long as the battle state 2 lasts,
        // which passes the result pages.
        for (int i = 0; i < 100 && GameScreen.sceneState == 2; i++) {
            Phone.frames(10);
            Phone.press(-5);
        }
    }

    /** In the hero's action menu: skill, 暗器, then the direction confirmed. */
    static void throwKnives() {
        ResourceLoader battle = battle();
        // A key still pending from the cut-scene may have opened the move cursor: cancel it.
        for (int i = 0; i < 50 && !Integer.valueOf(0).equals(Phone.get(battle, "keyState")); i++) {
            Phone.press(-7);
            Phone.frames(5);
        }
        TiledSprite hero = ((TiledSprite[]) Phone.get(battle, "playerUnits"))[0];
        // Down moves the hero's menu cursor, at most three times, until it reaches entry 2, the
        // skill entry.
        for (int i = 0; i < 3 && hero.menuCursor != 2; i++) {
            Phone.press(-2);
        }
        // The first fire opens the skill list, and the second chooses 暗器. After ten frames, the
        // third fire confirms the direction.
        Phone.press(-5);
        Phone.press(-5);
        Phone.frames(10);
        Phone.press(-5);
    }

    /** From 长安 through the world map to 开封, where 恶霸 bars the road. */
    static void toKaifeng() {
        NewGameTest.town();
        // Two tiles down reach the world map, state 3; fire there then travels on until state 0
        // returns in 开封.
        Phone.walk(-2, 2);
        Phone.untilState(3, 200);
        Phone.frames(10);
        Phone.press(-5);
        Phone.untilState(0, 300);
        Phone.frames(30);
    }

    static ResourceLoader battle() {
        Phone.untilState(2, 300);
        return ((GameScreen) control.Display.current).battleScene;
    }

    @Test
    public void theBullysDialogStartsAGridBattleWhoseVictoryPaysLevelsUpAndReturnsToTown() {
        toKaifeng();
        int money = GameData.tileMap[0][1];
        // The hero is 10 experience short of his next level.
        int level = GameData.levels[0];
        // Experience for the next level is (level × level × 8 + 100) / 10, so 10 at level 1 and 30
        // at level 5; starting 10 short means the win's experience raises exactly one level.
        int next = (level * level * 8 + 100) / 10;
        GameData.experience[0] = next - 10;
        int health = Hero.maxStats[0][0];
        // Five tiles up reach the bully, and his dialog must set a single enemy of type 2.
        Phone.walk(-1, 5);
        NewGameTest.fire(2);
        assertEquals(1, GameState.battleEnemyCount);
        assertEquals(2, GameState.battleEnemies[0]);
        winWithTheThrowingKnives();
        Phone.untilState(0, 300);
        assertEquals(10, GameState.currentScene);
        assertTrue(GameData.tileMap[0][1] > money);
        assertEquals(level + 1, GameData.levels[0]);
        assertTrue(Hero.maxStats[0][0] > health);
        // Experience left over after the level-up must be at least 0 and below the old threshold.
        assertTrue(GameData.experience[0] >= 0 && GameData.experience[0] < next);
    }

    @Test
    public void aLostBattleOffersAReviveThatAnswersUnpaidAndDecliningEndsInTheMenu() {
        NewGameTest.town();
        GameState.battleEnemyCount = 1;
        GameState.battleEnemies = new int[] { 3 };
        GameState.randomBattle = false;
        // State 1 starts the battle from the fields just set: one enemy of type 3, not a random
        // encounter.
        GameScreen.setState(1);
        ResourceLoader battle = battle();
        ((int[][]) Phone.get(battle, "unitStats"))[0][2] = 10000;
        TiledSprite[] allies = (TiledSprite[]) Phone.get(battle, "playerUnits");
        // On each ally's turn, the action menu is moved to entry 1 and confirmed, up to 300
        // rounds, until the battle's dialog opens.
        for (int round = 0; round < 300 && !Boolean.TRUE.equals(Phone.get(battle, "dialogOpen")); round++) {
            Object acting = Phone.get(battle, "actingAlly");
            if (Integer.valueOf(0).equals(Phone.get(battle, "keyState"))) {
                TiledSprite ally = allies[(Integer) acting];
                for (int i = 0; i < 3 && ally.menuCursor != 1; i++) {
                    Phone.press(-2);
                }
                Phone.press(-5);
            }
            Phone.frames(10);
        }
        Phone.frame();
        assertTrue(Phone.shows("便可再战江湖"));
        // With the send failing, charging point 2 keeps a count of 0; the right soft key then
        // declines the revive and the game returns to the main menu.
        SaveTest.sendFails();
        assertEquals(0, GameState.itemCounts[2]);
        Phone.press(-7);
        Phone.until(MainMenuScreen.class, 300);
    }

    /**
     * The hero defends; then the ally beside him, facing up, uses the skill in the given slot of
     * his list on an enemy standing on his left. Returns that enemy's stats.
     */
    static int[] theAllyStrikesTheEnemyOnHisLeft(int type, int slot) {
        ResourceLoader battle = fight(3);
        TiledSprite[] allies = (TiledSprite[]) Phone.get(battle, "playerUnits");
        int[][] enemies = (int[][]) Phone.get(battle, "unitStats");
        // The hero takes entry 1 on each of his turns until the acting ally is ally 1.
        for (int i = 0; i < 100 && !Integer.valueOf(1).equals(Phone.get(battle, "actingAlly")); i++) {
            if (Integer.valueOf(0).equals(Phone.get(battle, "keyState"))) {
                for (int j = 0; j < 3 && allies[0].menuCursor != 1; j++) {
                    Phone.press(-2);
                }
                Phone.press(-5);
            }
            Phone.frames(10);
        }
        Phone.frames(10);
        TiledSprite ally = allies[1];
        // Sets stat 1 of the skill user's type to 8, the amount the skill takes.
        Hero.baseStats[type][1] = 8;
        TiledSprite enemy = ((TiledSprite[]) Phone.get(battle, "enemyUnits"))[0];
        // Puts the enemy one 16-pixel tile to the ally's left on the same row.
        enemy.setPosition(ally.getX() - 16, ally.getY());
        for (int i = 0; i < 3 && ally.menuCursor != 2; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        // Presses down, at most six times, until the chosen skill is the one in the given slot.
        for (int i = 0; i < 6 && ally.chosenSkill != ally.skillIds[slot]; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.frames(10);
        // Up turns the ally to face up before fire confirms, and sixty frames let the strike
        // finish.
        Phone.press(-1);
        Phone.press(-5);
        Phone.frames(60);
        return enemies[0];
    }

    @Test
    public void ruFengSiBiStrikesTheCellsAroundAsWellAsTheOneChosen() {
        NewGameTest.town();
        // 萧无痕 fights beside the hero, with his sixth skill, 如封似闭, that a cut-scene grants;
        // it takes 8 of stat 1.
        GameData.partyMembers[0] = 0;
        GameData.partyMembers[1] = 0;
        GameData.allySkillCounts[2] = 6;
        // The enemy must end with stat 0 below 60 × 3 = 180.
        assertTrue(theAllyStrikesTheEnemyOnHisLeft(3, 5)[0] < 60 * 3);
    }

    /** 韩玲's sixth skill strikes harder the more of her health she has lost. */
    @Test
    public void hanLingsSixthSkillStrikesWhenSheIsHurt() {
        NewGameTest.town();
        GameData.partyMembers[1] = 0;
        GameData.partyMembers[2] = 0;
        GameData.allySkillCounts[0] = 6;
        // Halves 韩玲's health, type 1, so her sixth skill has lost health to scale with.
        Hero.baseStats[1][0] = Hero.maxStats[1][0] / 2;
        assertTrue(theAllyStrikesTheEnemyOnHisLeft(1, 5)[0] < 60 * 3);
    }

    static ResourceLoader fight(int... enemies) {
        GameState.battleEnemyCount = enemies.length;
        GameState.battleEnemies = enemies;
        GameState.randomBattle = false;
        GameScreen.setState(1);
        return battle();
    }

    @Test
    public void theThrowingKnivesStrikeEachEnemyOnce() {
        NewGameTest.town();
        ResourceLoader battle = fight(2, 3);
        int[][] enemies = (int[][]) Phone.get(battle, "unitStats");
        // Both enemies start at 800, so a single 500 strike each leaves exactly 300; any second
        // hit would change that.
        enemies[0][0] = 800;
        enemies[1][0] = 800;
        throwKnives();
        Phone.frames(30);
        assertEquals(300, enemies[0][0]);
        assertEquals(300, enemies[1][0]);
    }

    /** After a move to the hero's own cell is taken back, a cell out of his reach is refused. */
    @Test
    public void aMoveToACellOutOfReachIsRefused() {
        NewGameTest.town();
        ResourceLoader battle = fight(2);
        for (int i = 0; i < 50 && !Integer.valueOf(0).equals(Phone.get(battle, "keyState")); i++) {
            Phone.frames(5);
        }
        // Fire opens the move cursor, and fire on the hero's own cell makes the move, keyState 3.
        // The right soft key takes it back, then fire opens the cursor again.
        Phone.press(-5);
        Phone.frames(10);
        Phone.press(-5);
        Phone.frames(10);
        assertEquals(3, Phone.get(battle, "keyState"));
        Phone.press(-7);
        Phone.frames(10);
        Phone.press(-5);
        Phone.frames(10);
        // A cursor moved to 0,0 is out of reach, so fire must leave keyState at 2.
        Phone.set(battle, "cursorX", 0);
        Phone.set(battle, "cursorY", 0);
        Phone.press(-5);
        Phone.frames(10);
        assertEquals(2, Phone.get(battle, "keyState"));
    }

    /** A way to a cell next to the start, whose other sides are walls. */
    @Test
    public void theWayToACellBesideTheStartIsFound() {
        short[][] map = { { 0, 0, 1 }, { 1, 1, 1 } };
        PathFinder finder = new PathFinder();
        assertTrue(finder.findPath(3, 0, 0, 1, 0, true, map));
        assertEquals(1, finder.pathArray[finder.pathArray.length - 1][1]);
    }

    @Test
    public void theDrillMastersLessonIsTheGuidedTutorialBattle() {
        NewGameTest.town();
        Phone.walk(-1, 4);
        Phone.walk(-4, 1);
        NewGameTest.fire(1);
        Phone.untilState(22, 300);
        Phone.frame();
        assertTrue(Phone.shows("神秘的美女解说员"));
        // The pages ask for the first two moves (4 tiles down, then one down-right) and for
        // facing left after the second; any other choice is accepted.
        BattleScene lesson = ((GameScreen) control.Display.current).storyScene;
        TiledSprite unit = ((TiledSprite[]) Phone.get(lesson, "playerUnits"))[0];
        // Cursor offsets wanted from the unit for moves 0 and 1: first (0, 64), four tiles down,
        // then (16, 16), one tile down-right.
        int[] asked = { 0, 64, 16, 16 };
        for (int i = 0; i < 400 && GameScreen.sceneState == 22; i++) {
            int moves = (Integer) Phone.get(lesson, "actionCount");
            int step = (Integer) Phone.get(lesson, "subState");
            boolean guiding = (Boolean) Phone.get(lesson, "inTextMode");
            int dx = moves < 2 ? asked[moves * 2] - ((Integer) Phone.get(lesson, "cursorX") - unit.getX()) : 0;
            int dy = moves < 2 ? asked[moves * 2 + 1] - ((Integer) Phone.get(lesson, "cursorY") - unit.getY()) : 0;
            // Outside text mode at sub-state 2, presses the arrow that closes the remaining
            // offset, fixing x before y: right -4, left -3, down -2, up -1. Every other case
            // presses fire.
            if (!guiding && step == 2 && (dx != 0 || dy != 0)) {
                Phone.press(dx > 0 ? -4 : dx < 0 ? -3 : dy > 0 ? -2 : -1);
            } else if (!guiding && step == 3 && moves == 2 && unit.facing != 1) {
                Phone.press(-3);
            } else {
                Phone.press(-5);
                Phone.frames(3);
            }
        }
        Phone.untilState(0, 300);
        assertEquals(1, GameState.currentScene);
        // Back in town after the lesson, the encounter count must lie within its range.
        assertTrue(GameState.stepsToEncounter >= GameState.encounterMinSteps && GameState.stepsToEncounter < GameState.encounterMaxSteps);
    }

    @Test
    public void stepsInTheFieldStartARandomBattleUnlessTheStealthCharmLasts() {
        toKaifeng();
        Phone.walk(-1, 5);
        NewGameTest.fire(2);
        winWithTheThrowingKnives();
        Phone.untilState(0, 300);
        Phone.frames(30);
        assertTrue(GameState.stepsToEncounter >= GameState.encounterMinSteps && GameState.stepsToEncounter < GameState.encounterMaxSteps);
        NewGameTest.fire(2);
        Phone.walk(-2, 3);
        Phone.walk(-3, 8);
        Phone.untilState(0, 300);
        Phone.frames(30);
        assertEquals(19, GameState.currentScene);
        // With stealthSteps at 1000, six rounds of three tiles up and three down start no battle;
        // at 0, the same walk must start a random battle.
        GameData.stealthSteps = 1000;
        for (int i = 0; i < 6; i++) {
            Phone.walk(-1, 3);
            Phone.walk(-2, 3);
        }
        assertEquals(0, GameScreen.sceneState);
        GameData.stealthSteps = 0;
        for (int i = 0; i < 6 && GameScreen.sceneState == 0; i++) {
            Phone.walk(-1, 3);
            Phone.walk(-2, 3);
        }
        battle();
        assertTrue(GameState.randomBattle);
        assertTrue(GameState.battleEnemyCount >= 1);
    }
}
