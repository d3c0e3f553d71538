/*
 * Holds shared screen and input state for a full-screen canvas. A static block measures the font
 * once, and the constructor records the screen size, rewrites the height into a few fixed values
 * and sets smallScreen. mapKeyCode later reads smallScreen and Device to turn raw key codes into
 * game codes. All of these fields are static, so the last canvas constructed sets screenWidth,
 * screenHeight and smallScreen for every reader, and paint draws nothing.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	static boolean paused;
	static boolean gameOver;
	static boolean showMenu;
	static boolean started;
	static boolean loading;
	static boolean soundOn;
	static Random random = new Random();
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	static int charWidth;
	static int cellSize;
	static int lineHeight;
	static int screenWidth;
	static int screenHeight;
	static boolean smallScreen;

	static {

		// The width of one full-width glyph is the base unit: with a width of 12, cellSize is 12
		// and lineHeight is 12 + 3 = 15.
		charWidth = font.stringWidth("宽");
		cellSize = charWidth;
		lineHeight = charWidth + charWidth / 4;

	}

	public GameCanvas() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();

		// The height rewrites run in order and each sees the result of the ones before. 176x144
		// becomes 208 and stays there, since 208 fails every later range test, while a height of
		// 180 becomes 204 and marks the screen small.
		if (screenWidth == 176 && screenHeight == 144) {
			screenHeight = 208;
		}
		if (screenHeight == 144 && screenWidth == 128) {
			screenHeight = 160;
		}
		if (screenHeight == 179) {
			screenHeight = 205;
		} else if (screenHeight > 160 && screenHeight < 208) {
			screenHeight = 204;
		}
		if (screenHeight > 128 && screenHeight <= 150) {
			screenHeight = 149;
		}
		if (screenHeight == 127) {
			screenHeight = 128;
		}
		if (screenHeight < 127) {
			screenHeight = 116;
		}
		// Only heights that end on one of these four values count as small, so 128 and 208, for
		// instance, do not.
		if (screenHeight == 204 || screenHeight == 205 || screenHeight == 149
				|| screenHeight == 116) {
			smallScreen = true;
		}
	}

	// Translates device-specific key codes into the codes the game expects.
	public static int mapKeyCode(int keyCode) {
		// Codes are compared mostly by absolute value, so -11 and 11 map alike; only the -8, -4
		// and -3 tests look at the raw sign.
		int realCode = Math.abs(keyCode);

		// On small screens the codes 1, 2, 5 and 6 are matched first and returned at once, so the
		// model checks below never see them.
		if (smallScreen) {
			switch (realCode) {
			case 1:
				return 1;
			case 2:
				return 3;
			case 5:
				return 4;
			case 6:
				return 2;
			}
		}
		if (!Device.isModel("E2") && !Device.isModel("V8")) {
			if (realCode == 11 || realCode == 21 || keyCode == -8) {
				return 7;
			} else if (realCode == 10 || realCode == 22) {
				return 6;
			} else if (realCode == 20) {
				return 5;
			}
		} else {
			// For the two models tested above, the results for 10/22 and 11/21 are swapped, and -8
			// gets no special case.
			if (realCode == 10 || realCode == 22) {
				return 7;
			} else if (realCode == 11 || realCode == 21) {
				return 6;
			} else if (realCode == 20) {
				return 5;
			}
		}
		// The model-specific tables below turn further codes into keypad constants; any code that
		// no branch matches is returned as its absolute value.
		if (Device.isModel("E62")) {
			if (realCode == 98) {
				return KEY_NUM8;
			} else if (realCode == 102) {
				return KEY_NUM4;
			} else if (realCode == 104) {
				return KEY_NUM6;
			} else if (realCode == 106) {
				return KEY_POUND;
			} else if (realCode == 109) {
				return KEY_NUM0;
			} else if (realCode == 110) {
				return KEY_NUM9;
			} else if (realCode == 114) {
				return KEY_NUM1;
			} else if (realCode == 116) {
				return KEY_NUM2;
			} else if (realCode == 117) {
				return KEY_STAR;
			} else if (realCode == 118) {
				return KEY_NUM7;
			} else if (realCode == 121) {
				return KEY_NUM3;
			}
		} else if (Device.model.equals("W958c")
				|| Device.model.equals("W958C")) {
			if (keyCode == -4) {
				return KEY_POUND;
			} else if (keyCode == -3) {
				return KEY_STAR;
			} else if (realCode == 32) {
				return KEY_NUM0;
			} else if (realCode == 98 || realCode == 118) {
				return KEY_NUM8;
			} else if (realCode == 99 || realCode == 120) {
				return KEY_NUM7;
			} else if (realCode == 100 || realCode == 102) {
				return KEY_NUM4;
			} else if (realCode == 101 || realCode == 114) {
				return KEY_NUM1;
			} else if (realCode == 103 || realCode == 104) {
				return KEY_NUM5;
			} else if (realCode == 105 || realCode == 117) {
				return KEY_NUM3;
			} else if (realCode == 106 || realCode == 107) {
				return KEY_NUM6;
			} else if (realCode == 109 || realCode == 110) {
				return KEY_NUM9;
			} else if (realCode == 116 || realCode == 121) {
				return KEY_NUM2;
			}
		}
		return realCode;
	}

	protected void paint(Graphics graphics) {

	}

}
