/*
 * Runs the game's frame loop on its own thread and passes painting, key events and pausing to
 * whichever Screen is in current. Every change of screen goes through the one shared
 * LoadingScreen: the target is placed in next, and the loading screen is made current. The
 * constructor starts this path with the logo screen waiting. previous, next and current are
 * static, so the MIDlet and the tests read them without a reference to the canvas.
 */
package control;

import app.logo.LogoScreen;
import app.menu.MainMenuScreen;
import app.screen.LoadingScreen;
import app.screen.Screen;

import game.ui.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布: 主循环, 按键分发, 通过读取画面切换屏幕.
 */
public final class Display extends Canvas implements Runnable {

	/**
	 * 切换中的前一屏幕, 下一屏幕, 以及当前屏幕
	 */
	public static Screen previous = null;
	public static Screen next = null;
	public static Screen current = null;

	/**
	 * 每帧毫秒数
	 */
	private static final int FRAME_TIME = 64;

	private final GameMIDlet midlet;

	private final LoadingScreen loading;

	private boolean running = true;

	public Display(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
		loading = new LoadingScreen(this);
		previous = null;
		// The first target is the logo screen, and previous is null because no screen came before
		// it.
		next = new LogoScreen(this);
		current = loading;
	}

	/**
	 * 经读取画面切换到指定屏幕: 3 主菜单, 4 游戏.
	 */
	public final void showScreen(int id) {
		previous = current;
		// Any id other than 3 or 4 leaves next as it was.
		switch (id) {
		case 3:
			next = new MainMenuScreen(this);
			break;
		case 4:
			next = new GameScreen(this);
			break;
		}
		loading.load();
		current = loading;
	}

	/**
	 * 退出游戏
	 */
	public final void quit() {
		running = false;
		midlet.notifyDestroyed();
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			current.update();
			repaint();
			// serviceRepaints waits until paint has run, so a frame's update and render never
			// overlap, and the elapsed time includes drawing.
			serviceRepaints();
			long elapsed = System.currentTimeMillis() - start;
			// Sleeps off the rest of the 64 ms frame, so a 20 ms frame sleeps 44 ms and a frame of
			// 64 ms or more does not sleep; the loop runs at most about 15 frames a second.
			if (elapsed < FRAME_TIME) {
				try {
					Thread.sleep(FRAME_TIME - elapsed);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected final void paint(Graphics g) {
		current.render(g);
	}

	protected final void keyPressed(int keyCode) {
		current.keyPressed(keyCode);
	}

	protected final void keyReleased(int keyCode) {
		current.keyReleased(keyCode);
	}

	/**
	 * 切后台
	 */
	protected final void hideNotify() {
		current.onPause();
	}
}
