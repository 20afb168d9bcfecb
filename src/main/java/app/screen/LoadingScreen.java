package app.screen;

import control.Display;

import game.data2.GameData;
import game.data2.GameUtils;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends Screen {

	/**
	 * 前一场景已释放标志
	 */
	private boolean switched = false;
	
	/**
	 * 当前进度
	 */
	private int progress = 0;

	/**
	 * 构造函数
	 */
	public LoadingScreen(Display game) {
		this.game = game;
		
		// The sprite sheet is shared through GameData and loaded only once; later loading screens
		// reuse it.
		if (GameData.spriteSheet == null) {
			GameData.spriteSheet = GameUtils.loadImage("/game/kuang1.png");
		}
		
	}

	/**
	 * 释放游戏资源
	 */
	public final void unload() {
		
	}

	/**
	 * 重置读取进度
	 */
	public final boolean load() {
		// Resets the unload/switch handshake, so a reused instance unloads the previous screen
		// again.
		progress = 0;
		switched = false;
		return true;
	}

	/**
	 * 按键按下事件
	 */
	public final void keyPressed(int key) {
		// (Nothing)
	}

	/**
	 * 按键放开事件
	 */
	public final void keyReleased(int key) {
		// (Nothing)
	}

	/**
	 * 绘制函数
	 */
	public final void render(Graphics g) {
		// 清除背景色
		g.setColor(0x0);
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

		// 设置裁剪区图，根据当前进度绘制当前进度。
		g.setClip(0, 0, GameData.halfScreenWidth + 16 + progress % 18, GameData.screenHeight);
		
		g.setColor(0xFFC17D);
		g.drawString("读取中......" , GameData.halfScreenWidth, GameData.screenHeight - 30, Graphics.BOTTOM | Graphics.HCENTER);

		// Redraws the same text in white inside a 5-pixel band only.
		g.setClip(0, GameData.screenHeight - 43, GameData.screenWidth, 5);
		
		g.setColor(-1);
		g.drawString("读取中......" , GameData.halfScreenWidth, GameData.screenHeight - 30, Graphics.BOTTOM | Graphics.HCENTER);
	
		// 重置裁剪区
		g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
		
		g.drawLine(0, GameData.screenHeight - 30, GameData.screenWidth, GameData.screenHeight - 30);
		g.setColor(0x0000FF);
		// Reaches full width at progress 18 and runs past the edge above that. For a width of 240:
		// 240*100/18 = 1333, *9/100 = 119, which is about half.
		g.drawLine(0, GameData.screenHeight - 30, GameData.screenWidth * 100 / 18 * progress / 100, GameData.screenHeight - 30);
	    
		
	}

	/**
	 * 游戏逻辑
	 */
	public final void update() {

		// progress cycles through 0..34. After a wrap it passes 3 again, but switched blocks a
		// second unload.
		progress = ++progress % 35;
		// 进度到3时释放前一场景
		if (progress == 3 && !switched) {
			switched = true;
			if (Display.previous != null) {
				Display.previous.unload();
				Display.previous = null;
			}
		} else if (progress > 15 && switched) {
			// 下一场景读取完成后切换为当前场景
			if (Display.next != null && Display.next.load()) {
				// Switching only happens once next.load() returns true, so a multi-step load() is
				// polled once per tick.
				Display.current = Display.next;
				Display.next = null;
			}
		}
		
	}

	/**
	 * 后台驻留
	 */
	public final void onPause() {
		// (Nothing)
	}

}
