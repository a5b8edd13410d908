/*
 * Gives the screen size reported by the default AWT toolkit.
 */
package uwin.util;

import java.awt.Dimension;
import java.awt.Toolkit;

//操作系统环境
public class OSEnv {

	//屏幕大小
	public static Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}
}
