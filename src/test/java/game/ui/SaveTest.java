package game.ui;

import app.menu.MainMenuScreen;
import control.GameState;
import control.Phone;
import control.store.SaveData;
import control.store.SingleRecordStore;
import game.data.EventData;
import game.data2.GameData;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Saving from the in-game menu, continuing from the main menu, the SMS purchases that answer
 * unpaid, and a pause.
 */
@RunWith(control.InPhone.class)
public class SaveTest {

    @Test
    public void aSaveIsContinuedFromTheMainMenuWhereItWasMade() throws Exception {
        GameScreen game = NewGameTest.town();
        Phone.walk(-1, 3);
        Phone.press(-7);
        Phone.press(-2);
        Phone.press(-5);
        assertTrue(Phone.shows("保存成功"));
        RecordStore store = RecordStore.openRecordStore(SaveData.storeName, false);
        assertEquals(6, store.getNumRecords());
        store.closeRecordStore();
        int y = NewGameTest.player(game).getY();

        GameData.tileMap[0][1] = 5;
        GameState.currentScene = 10;
        Phone.start();
        Phone.until(MainMenuScreen.class, 400);
        Phone.frame();
        Phone.press(-2);
        Phone.press(-5);
        game = Phone.until(GameScreen.class, 50);
        Phone.untilState(0, 300);
        assertEquals(1, GameState.currentScene);
        assertEquals(2000, GameData.tileMap[0][1]);
        assertEquals(y, NewGameTest.player(game).getY());
    }

    /** A store that can't be built whole is dropped; a missing one is built, then read. */
    @Test
    public void aNewStoreHoldsAllSixRecordsBeforeItIsRead() throws Exception {
        NewGameTest.town();
        String name = SaveData.storeName;
        game.data.MissionLoader missions = GameScreen.missionFile;
        SaveData.storeName = "new01";
        try {
            GameScreen.missionFile = null;
            SaveData.openOrCreateStore(SaveData.storeName);
            GameScreen.missionFile = missions;
            assertEquals(GameState.currentScene, SaveData.loadSettings()[7]);
            RecordStore store = RecordStore.openRecordStore(SaveData.storeName, false);
            assertEquals(6, store.getNumRecords());
            store.closeRecordStore();
        } finally {
            SaveData.storeName = name;
            GameScreen.missionFile = missions;
        }
    }

    @Test
    public void aPauseStopsTheWalk() {
        GameScreen game = NewGameTest.town();
        Phone.walk(-1, 1);
        control.Phone.hold(-1, 2);
        assertEquals(0, game.townScene.moveDir);
        game.townScene.moveDir = -1;
        Phone.pause();
        assertEquals(0, game.townScene.moveDir);
        int y = NewGameTest.player(game).getY();
        Phone.frames(8);
        assertEquals(y, NewGameTest.player(game).getY());
    }

    /** The left soft key sends; the stand-in answers unpaid. */
    static void sendFails() {
        Phone.press(-6);
        Phone.frames(5);
        assertTrue(Phone.shows("发送失败"));
    }

    @Test
    public void theBlackMarketsSendAnswersUnpaidAndGrantsNothing() {
        NewGameTest.town();
        Phone.press(-7);
        Phone.press(-5);
        Phone.press(-5);
        assertTrue(Phone.shows("需要发送短信1次"));
        sendFails();
        assertEquals(0, GameState.itemCounts[0]);
        assertEquals(2000, GameData.tileMap[0][1]);
    }

    @Test
    public void theStartReadsBackTheSendsRecorded() throws Exception {
        new SingleRecordStore("sms");
        byte[] counts = new byte[GameState.itemCounts.length];
        counts[3] = 1;
        SingleRecordStore.writeRecord(1, counts);
        GameState.itemCounts[3] = 0;
        Phone.midlet().startMain();
        assertEquals(1, GameState.itemCounts[3]);
        control.StartTest.stopTheLoop();
    }

    @Test
    public void theThunderHallSkillWithoutChargesAsksForASendThatAnswersUnpaid() {
        NewGameTest.town();
        GameData.tileMap[1][1] = 0;
        GameState.battleEnemyCount = 1;
        GameState.battleEnemies = new int[] { 2 };
        GameState.randomBattle = false;
        GameScreen.setState(1);
        BattleTest.throwKnives();
        assertTrue(Phone.shows("需要发送短信1次"));
        sendFails();
        assertEquals(0, GameData.tileMap[1][1]);
        assertEquals(0, GameState.itemCounts[9]);
    }

    @Test
    public void aDistrictBehindASendStaysLockedWhenItAnswersUnpaid() {
        NewGameTest.town();
        ((EventData) GameScreen.missionFile.entries.get("32")).type = 2;
        Phone.walk(-2, 2);
        Phone.untilState(3, 200);
        Phone.frames(10);
        Phone.press(-4);
        Phone.press(-4);
        assertTrue(Phone.shows("终南山下"));
        Phone.press(-5);
        assertTrue(Phone.shows("需要发送短信1次"));
        sendFails();
        assertEquals(0, GameState.itemCounts[4]);
        assertEquals(3, GameScreen.sceneState);
    }
}
