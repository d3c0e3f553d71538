package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class XMidlet extends MIDlet {

	public static XMidlet instance;
	public static Display display;
	public static Game canvas;

	public XMidlet() {
		instance = this;
		canvas = new Game();
	}

	/**
	 * Display is fetched and the canvas is set only on the first start; later resumes leave the
	 * current screen as it is.
	 */
	public void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
		}
	}

	/**
	 * The guard keeps a second pause from overwriting previousState with STATE_PAUSED, so the state
	 * saved on the first pause is kept.
	 */
	public void pauseApp() {
		if(canvas!=null && Game.state != Game.STATE_PAUSED) {
			Game.previousState = Game.state;
			Game.state = Game.STATE_PAUSED;
			if (Game.music != null) {
				Game.music.stop();
			}
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void quit(){
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	public static void openUrl(String url){
		try {
			instance.platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
