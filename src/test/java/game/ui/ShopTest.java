package game.ui;

import control.Phone;
import game.data2.GameData;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The party menu and the blacksmith.
 */
@RunWith(control.InPhone.class)
public class ShopTest {

    @Test
    public void theLeftSoftKeyOpensThePartyMenuAndTheRightOneCloses() {
        NewGameTest.town();
        Phone.press(-6);
        Phone.untilState(4, 200);
        Phone.frame();
        assertTrue(Phone.shows("柴刀"));
        Phone.press(-7);
        Phone.untilState(0, 300);
    }

    @Test
    public void theBlacksmithSellsWeapons() {
        NewGameTest.town();
        Phone.walk(-1, 6);
        Phone.walk(-4, 1);
        NewGameTest.fire(1);
        assertTrue(Phone.shows("锻造说明"));
        assertTrue(Phone.shows("购买武器"));
        Phone.press(-2);
        Phone.press(-5);
        Phone.untilState(6, 200);
        int owned = GameData.spawnTable.length;
        Phone.press(-6);
        Phone.press(-6);
        assertTrue(Phone.shows("购买成功"));
        assertEquals(2000 - 100, GameData.tileMap[0][1]);
        assertEquals(owned + 1, GameData.spawnTable.length);
        assertEquals(8, GameData.spawnTable[owned][0]);
    }
}
