package game.ui;

import control.Phone;
import game.data2.GameData;
import game.data2.GameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The party menu, the blacksmith and the item shop.
 */
@RunWith(control.InPhone.class)
public class ShopTest {

    @Test
    public void thePartyMenuSwitchesMembersAndItsHealIsCappedAtTheMaximum() {
        stock(40);
        GameScreen game = NewGameTest.town();
        Phone.press(-6);
        Phone.untilState(4, 200);
        Phone.frame();
        Phone.press(-5);
        assertEquals(1, Phone.get(game.partyScene, "charIndex"));
        Phone.press(-5);
        Hero.baseStats[0][0] = Hero.maxStats[0][0] - 1;
        useTheStockedItem();
        assertTrue(Phone.shows("莫邪"));
        Phone.press(-6);
        assertTrue(Phone.shows("使用成功"));
        assertEquals(Hero.maxStats[0][0], Hero.baseStats[0][0]);
        assertEquals(1, GameData.tileMap[2][1]);
        for (int i = 0; i < 4 && GameScreen.sceneState == 4; i++) {
            Phone.frames(20);
            Phone.press(-7);
        }
        Phone.untilState(0, 300);
    }

    /** A new game's purse and 散花天女, and two of the given item (0 for none). */
    static void stock(int item) {
        GameData.startInventory = new int[][] { { 1, 2000 }, { 71, 2 } };
        if (item != 0) {
            GameData.startInventory = GameUtils.addToCounts(item, 2, GameData.startInventory);
        }
    }

    /** In the party menu: the items tab, the item after 散花天女, then "use". */
    static void useTheStockedItem() {
        Phone.frame();
        while (!Integer.valueOf(4).equals(Phone.get(((GameScreen) control.Display.current).partyScene, "tabIndex"))) {
            Phone.press(-4);
        }
        Phone.press(-6);
        Phone.press(-2);
        Phone.press(-6);
        Phone.press(-6);
    }

    @Test
    public void theStealthCharmIsUsedFromThePartyMenu() {
        stock(66);
        NewGameTest.town();
        Phone.press(-6);
        Phone.untilState(4, 200);
        useTheStockedItem();
        assertTrue(Phone.shows("使用成功"));
        assertEquals(100, GameData.stealthSteps);
    }

    @Test
    public void aSkillBookTeachesItsSkillThenRaisesIt() {
        stock(47);
        NewGameTest.town();
        int known = GameData.skillCounts[0];
        Phone.press(-6);
        Phone.untilState(4, 200);
        useTheStockedItem();
        assertEquals(known + 1, GameData.skillCounts[0]);
        assertEquals(4, GameData.skills[0][known]);
        int uses = GameData.skillUses[0][4];
        Phone.frames(30);
        useTheStockedItem();
        assertEquals(known + 1, GameData.skillCounts[0]);
        assertTrue(GameData.skillUses[0][4] > uses);
        assertEquals(2, GameData.tileMap.length);
    }

    @Test
    public void aSupportSkillBookTeachesItsSkillInEveryGroup() {
        stock(44);
        NewGameTest.town();
        int known = GameData.skillCounts[2];
        Phone.press(-6);
        Phone.untilState(4, 200);
        useTheStockedItem();
        assertEquals(known + 1, GameData.skillCounts[2]);
        assertEquals(1, GameData.skills[2][known]);
    }

    @Test
    public void thePartyMenuEquipsAWeaponOnlyFromItsLevel() {
        GameData.startGloves = new int[][] { { 8, 0 } };
        NewGameTest.town();
        GameScreen.heroes.levels[0] = 0;
        Phone.press(-6);
        Phone.untilState(4, 200);
        Phone.frames(5);
        Phone.press(-6);
        assertTrue(Phone.shows("1级可以装备"));
        Phone.press(-6);
        Phone.press(-6);
        assertEquals(1, GameData.gloves.length);
        Phone.frames(30);
        GameScreen.heroes.levels[0] = 15;
        Phone.press(-6);
        Phone.press(-6);
        Phone.press(-6);
        assertTrue(Phone.shows("装备成功"));
        assertEquals(0, GameData.weaponKind);
        assertEquals(0, GameData.gloves.length);
    }

    @Test
    public void theBlacksmithExplainsHisForge() {
        visit(6, -4, 0, 6);
        assertTrue(Phone.shows("锻造说明:"));
        leave();
    }

    @Test
    public void theBlacksmithSellsWeapons() {
        visit(6, -4, 1, 6);
        int owned = GameData.gloves.length;
        Phone.press(-6);
        Phone.press(-6);
        assertTrue(Phone.shows("购买成功"));
        assertEquals(2000 - 100, GameData.tileMap[0][1]);
        assertEquals(owned + 1, GameData.gloves.length);
        assertEquals(8, GameData.gloves[owned][0]);
        leave();
    }

    /** 铁匠's forge at the given entry of his menu, with 布手套 (id 8) at the given level owned. */
    static void forge(int entry, int level) {
        GameData.startGloves = new int[][] { { 8, level } };
        visit(6, -4, entry, 6);
        Phone.press(-6);
        Phone.press(-6);
    }

    @Test
    public void theBlacksmithUpgradesForAThousandPerLevelUpToTen() {
        forge(2, 0);
        assertTrue(Phone.shows("升级成功"));
        assertEquals(2000 - 1000, GameData.tileMap[0][1]);
        assertEquals(1, GameData.gloves[0][1]);
        leave();
        forge(2, 10);
        assertEquals(2000, GameData.tileMap[0][1]);
        assertEquals(10, GameData.gloves[0][1]);
        leave();
    }

    @Test
    public void theBlacksmithBuysBackAtAQuarter() {
        forge(3, 0);
        assertEquals(2000 + 100 / 4, GameData.tileMap[0][1]);
        assertEquals(0, GameData.gloves.length);
        leave();
    }

    /** Back to the town, which ends the shop's mode. */
    static void leave() {
        for (int i = 0; i < 5 && GameScreen.sceneState != 1; i++) {
            Phone.frames(20);
            Phone.press(-7);
        }
        Phone.untilState(0, 300);
    }

    /** 掌柜's shop, entered through its first (buy) or second (sell) entry. */
    static void itemShop(int entry) {
        visit(4, -3, entry, 5);
    }

    /** From a new game, up the corridor to the NPC on the given side, and into his menu's entry. */
    static void visit(int tilesUp, int side, int entry, int shopState) {
        NewGameTest.town();
        Phone.walk(-1, tilesUp);
        Phone.walk(side, 1);
        NewGameTest.fire(1);
        Phone.frames(20);
        for (int i = 0; i < entry; i++) {
            Phone.press(-2);
        }
        Phone.press(-5);
        Phone.untilState(shopState, 200);
        Phone.frames(5);
    }

    @Test
    public void theItemShopSellsAsManyAsAskedFor() {
        stock(0);
        itemShop(0);
        Phone.press(-6);
        Phone.press(-4);
        Phone.press(-4);
        Phone.press(-6);
        assertTrue(Phone.shows("交易成功"));
        assertEquals(2000 - 2 * 40, GameData.tileMap[0][1]);
        assertEquals(40, GameData.tileMap[2][0]);
        assertEquals(2, GameData.tileMap[2][1]);
        leave();
    }

    @Test
    public void theItemShopBuysTheOnlyItemThatCanBeSold() {
        GameData.startInventory = new int[][] { { 1, 2000 }, { 40, 2 } };
        itemShop(1);
        Phone.press(-6);
        Phone.press(-4);
        Phone.press(-6);
        assertTrue(Phone.shows("出售成功"));
        assertEquals(2000 + 40 / 5, GameData.tileMap[0][1]);
    }

    @Test
    public void theItemShopBuysBackAtAFifth() {
        stock(40);
        itemShop(1);
        Phone.frames(5);
        assertTrue(Phone.shows("--"));
        Phone.press(-2);
        Phone.press(-6);
        Phone.press(-4);
        Phone.press(-6);
        assertTrue(Phone.shows("出售成功"));
        assertEquals(2000 + 40 / 5, GameData.tileMap[0][1]);
        assertEquals(1, GameData.tileMap[2][1]);
    }
}
