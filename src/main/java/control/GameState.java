/*
 * Holds static state that screens, the MIDlet and the tests read and write directly, with no
 * methods and no locking. It covers the sound settings, the story flags, the scene and spawn
 * point, and the fields that start a battle. It also keeps three ten-entry arrays, one entry per
 * charging point: the sends already made, the sends needed and the price. GameMIDlet fills the
 * send counts at startup from record 1 of the sms store, one byte per entry.
 */
package control;

import app.screen.Screen;

import game.data2.SoundPlayer;

/**
 * 全局游戏状态, 各屏幕之间共享.
 */
public final class GameState {

	/**
	 * 背景音乐, 各屏幕共用一个播放器
	 */
	public static SoundPlayer music;

	/**
	 * 声音开关
	 */
	public static boolean soundEnabled;

	/**
	 * 首次启动的音乐询问已回答
	 */
	public static boolean started;

	public static boolean tutorialDone;

	/**
	 * 每个计费点已发送的短信数
	 */
	public static byte[] itemCounts = new byte[10];

	/**
	 * 每个计费点需要发送的短信数
	 */
	public static int[] itemLimits = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

	/**
	 * 每个计费点的价格(元)
	 */
	public static int[] prices = { 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };

	/**
	 * 剧情标志, 存档记录2
	 */
	public static boolean[] flags = new boolean[64];

	/**
	 * 继续游戏: 读取存档
	 */
	public static boolean loaded;

	/**
	 * 当前场景与出生点
	 */
	public static int currentScene = 1;
	public static int spawnIndex;

	public static int cartoonId;

	/**
	 * 动画结束后回到城镇时显示读取条
	 */
	public static boolean skipIntro;

	/**
	 * 战斗参数: 敌人数, 敌人编号, 战斗设置, 是否随机遇敌
	 */
	public static int battleEnemyCount;
	/**
	 * A battle is started by setting these fields and then switching GameScreen to state 1, as the
	 * battle tests do.
	 */
	public static int[] battleEnemies;
	public static int battleSetting;
	public static boolean randomBattle;

	/**
	 * 动画中的战斗, 结束后回到动画
	 */
	public static boolean siegeMode;
	public static int siegeIndex;
	public static boolean battleOver;

	/**
	 * 距下次随机遇敌的步数, 以及其随机范围
	 */
	public static int stepsToEncounter;
	/**
	 * After a battle or the tutorial, the tests expect stepsToEncounter to be at least the minimum
	 * and below the maximum, so from 20 up to 39.
	 */
	public static int encounterMinSteps = 20;
	public static int encounterMaxSteps = 40;

	public static Screen screen;
	public static int lastState;
	public static int pendingFlag;
	public static boolean done;
	public static boolean pendingExit;
}
