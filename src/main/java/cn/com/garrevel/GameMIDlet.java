/*
 * Application entry point: the first startApp launches a FightCanvas thread and later ones show
 * the shared SceneManager, while initSystem fills the static instance, canvas and display that
 * pauseApp, showCanvas and quitApp read.
 */
package cn.com.garrevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FightCanvas;
import unnamed.SceneManager;

public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance;
	public static SceneManager canvas;
	public static Display display;
	public static int flag = 0;

	public void startApp() {
		// flag tells the first start from a resume after pauseApp, so the FightCanvas is built
		// only once.
		if (flag == 0) {
			new FightCanvas(this, 0).startThread();
			flag += 1;
		} else {
			showCanvas();
		}
	}

	public void pauseApp() {
		canvas.pause();
	}

	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void destroyApp(boolean unconditional) {
	}

	public void initSystem() {
		instance = this;
		canvas = new SceneManager();
		display = Display.getDisplay(this);
	}

	public void showCanvas() {
		display.setCurrent(canvas);
		canvas.start();
	}

	public void initialize() {
		initSystem();
	}

	public void resumeGame() {
		showCanvas();
	}
}
