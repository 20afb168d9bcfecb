package control;

import control.store.SingleRecordStore;

import game.data2.GameData;
import game.ui.ResourceLoader;

import javax.microedition.midlet.MIDlet;

/**
 * 程序入口: 先显示启动画面, 启动画面结束后进入游戏画布.
 */
public class GameMIDlet extends MIDlet {

	private static GameMIDlet instance = null;

	private ResourceLoader splash = null;

	private boolean started = false;

	public GameMIDlet() {
		instance = this;
	}

	protected void startApp() {
		// startApp is called again after a pause; only the first call starts the game.
		if (started) {
			return;
		}
		started = true;
		splash = new ResourceLoader(this, GameData.screenWidth, GameData.screenHeight,
				GameData.screenWidth, GameData.screenHeight);
		splash.startThread();
	}

	public void finishSplash() {
		splash = null;
	}

	public void startMain() {
		// The sends already made are kept in their own store, record 1.
		new SingleRecordStore("sms");
		if (SingleRecordStore.hasStore()) {
			for (int i = 0; i < GameState.itemCounts.length; i++) {
				GameState.itemCounts[i] = (byte) SingleRecordStore.readByte(1, i);
			}
		}
		Display display = new Display(this);
		javax.microedition.lcdui.Display.getDisplay(this).setCurrent(display);
		new Thread(display).start();
	}

	/**
	 * 打开网址
	 */
	public static void openUrl(String url) {
		try {
			instance.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void pauseApp() {
		// Before startMain there is no screen to pause.
		if (Display.current != null) {
			Display.current.onPause();
		}
	}

	protected void destroyApp(boolean unconditional) {
	}
}
