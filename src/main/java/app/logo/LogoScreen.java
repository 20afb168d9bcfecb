package app.logo;

import app.screen.Screen;

import control.Display;

import game.data2.GameData;
import game.data2.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen extends Screen {

	/**
	 * 当前动画帧
	 */
	private int frame = 0;
	
	/**
	 * 起动logo资源
	 */
	private Image[] logos = null;
	

	/**
	 * 构造函数
	 */
	public LogoScreen(Display game) {
		this.game = game;
		
	}

	/**
	 * 读取起动画面资源
	 */
	public final boolean load() {
		// Called repeatedly until it returns true. Call 1 loads the images and sets step to 1,
		// call 2 sets step to 2, and call 3 returns true.
		switch (step) {
		case 0:
			logos = new Image[3];
			logos[0] = GameUtils.loadImage("/logo/logo.png");
			logos[1] = GameUtils.loadImage("/logo/logo1.png");
			logos[2] = GameUtils.loadImage("/logo/logo2.png");
			
			break;
		case 2:
			return true;
		}
		step++;
		return false;
	}

	/**
	 * 绘制起动画面
	 */
	public final void render(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(0x0);

		// Frames 0-19 show logos[1] on orange, 20-39 show logos[2], and 40-59 show logos[0].
		if (frame < 20) {
			g.setColor(0xFF9300);
			g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			g.drawImage(logos[1], GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.HCENTER | Graphics.VCENTER);
			
		} else if (frame < 40) {
			g.drawImage(logos[2], GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if (frame < 60) {
			g.drawImage(logos[0], GameData.halfScreenWidth, GameData.halfScreenHeight, Graphics.HCENTER | Graphics.VCENTER);
		} 
		else {
			// Requested from render on every frame from 60 onward, until the screen is replaced.
			game.showScreen(3);
		}
	}

	/**
	 * 游戏逻辑
	 */
	public final void update() {
		frame++;
	}

	/**
	 * 按键按下
	 */
	public final void keyPressed(int key) {
		// (Nothing)
	}

	/**
	 * 按键放开
	 */
	public final void keyReleased(int key) {
		// (Nothing)
	}

	/**
	 * 释放起动画面资源
	 */
	public final void unload() {
		// Expects load() to have run first. If logos is null, this throws.
		for (int i = 0; i < logos.length; i++) {
			logos[i] = null;
		}
		logos = null;

		System.gc();
	}

	/**
	 * 后台驻留
	 */
	public final void onPause() {
		// (Nothing)
	}
}
