/*
 * Draws one frame of a horizontal strip image by clipping to the frame's rectangle and shifting
 * the image left by currentFrame frame widths, then resets the clip to the whole screen using
 * GameData's screen size.
 */
package game.data2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameRenderer
{
	// 绘制横向排列的帧图中的第 currentFrame 帧，之后恢复全屏裁剪区
	public static void drawFrame(Graphics g, Image image, int currentFrame, int frameWidth, int frameHeight, int x, int y)
	{
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image, x - currentFrame * frameWidth, y, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, GameData.screenWidth , GameData.screenHeight);
	}

}
