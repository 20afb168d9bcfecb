package app.screen;

import control.Display;

import javax.microedition.lcdui.Graphics;

/**
 * 屏幕的抽象类.
 */
public abstract class Screen {

	/**
	 * 所属的控制器
	 */
	public Display game = null;
	
	/**
	 * 当前屏幕步骤
	 */
	protected int step = 0; 

	/**
	 * 屏幕绘制的纯虚函数
	 */
	public abstract void render(Graphics graphics);
	
	/**
	 * 屏幕逻辑的纯虚函数
	 */
	public abstract void update();
	
	/**
	 * 按键按下事件
	 * @param keyCode 按键代码
	 */
	public abstract void keyPressed(int keyCode);
	
	/**
	 * 按键放开事件
	 * @param keyCode 按键代码
	 */
	public abstract void keyReleased(int keyCode);
	
	/**
	 * 释放本屏所有资源的纯虚函数
	 */
	public abstract void unload();
	
	/**
	 * 读取本屏所有资源的纯虚函数
	 */
	public abstract boolean load();
	
	/**
	 * 切后台时调用的函数
	 */
	public abstract void onPause();

}
