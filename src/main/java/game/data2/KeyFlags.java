/*
 * Keeps a bit mask of held keys for the key codes -1 to -5 and maps keypad digits and the -6 and
 * -7 codes onto fixed action codes. Passing a code through keyToAction before setFlag or clearFlag
 * lets a digit press set and clear the same bit as its matching negative code.
 */
package game.data2;

import javax.microedition.lcdui.Canvas;

/**
 * 按键状态
 */
public final class KeyFlags
{
	// 全局私有的按键状态
	private static int flags = 0x000000; 
	
	// 设置按键位
	public static void setFlag(int keyCode)
	{
		flags |= keysToFlag(keyCode);
	}
	
	// 清除按键位
	public static void clearFlag(int keyCode)
	{
		flags &= (~keysToFlag(keyCode)); 
	}
	
	// 键码转为状态位
	private static int keysToFlag(int keyCode)
	{
		// Codes -1 to -5 map to bits 1, 2, 4, 8 and 16; any other code maps to 0, so setFlag and
		// clearFlag then leave the mask unchanged.
		switch(keyCode) 
		{
			case -5:
			{
				return 0x000010;
			}
			case -4:
			{
				return 0x000008;
			}
			case -3:
			{
				return 0x000004;
			}
			case -2:
			{
				return 0x000002;
			}
			case -1:
			{
				return 0x000001;
			}
		}
		return 0x000000;
	}

	// 负键码与对应的数字键映射为同一键码
	public static int keyToAction(int keyCode)
	{
		// Unknown codes give 0, which keysToFlag also maps to no bit.
		switch(keyCode)
		{
			case -7:
			case Canvas.KEY_POUND:
			{
				return Canvas.KEY_POUND;
			}
			case -6:
			case Canvas.KEY_STAR:
			{
				return Canvas.KEY_STAR;
			}
			case -5:
			case Canvas.KEY_NUM5:
			{
				return -5;
			}
			case -4:
			case Canvas.KEY_NUM6:
			{
				return -4;
			}
			case -3:
			case Canvas.KEY_NUM4:
			{
				return -3;
			}
			case -2:
			case Canvas.KEY_NUM8:
			{
				return -2;
			}
			case -1:
			case Canvas.KEY_NUM2:
			{
				return -1;
			}
			default:
			{
				return 0;
			}
		}
	}
}
