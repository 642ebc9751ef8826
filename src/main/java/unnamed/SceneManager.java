package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas: a game loop of about 70 ms that updates and draws the current
 * scene, and turns key presses into Input.heldKeys and Input.pressedKeys.
 */
public final class SceneManager extends Canvas implements Runnable {
	public static SceneHost currentScreen;
	private static boolean started;
	private static final Object frameLock = new Object();
	private volatile Thread loop;

	public SceneManager() {
		setFullScreenMode(true);
	}

	public static void setScene(SceneHost scene) {
		currentScreen = scene;
	}

	public static SceneHost getHost() {
		return currentScreen;
	}

	/**
	 * The first call creates the music player, reads the save summaries and shows the title.
	 */
	public synchronized void start() {
		if (!started) {
			started = true;
			SaveData.inventory = new Inventory();
			SaveData.loadRecords();
			setScene(new LoadingScreen(new MenuScreen()));
		}
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}

	public synchronized void pause() {
		loop = null;
		if (SaveData.inventory != null) {
			SaveData.inventory.pause();
		}
		Input.clearKeys();
		if (currentScreen != null) {
			currentScreen.notifyEvent(1);
		}
	}

	public void run() {
		Thread self = Thread.currentThread();
		while (loop == self) {
			long begin = System.currentTimeMillis();
			step();
			repaint();
			serviceRepaints();
			long spent = System.currentTimeMillis() - begin;
			try {
				Thread.sleep(spent < 70 ? 70 - spent : 1);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame's update of the current scene; the loop then draws it.
	 */
	public void step() {
		synchronized (frameLock) {
			if (currentScreen != null) {
				currentScreen.update();
			}
		}
	}

	protected void paint(Graphics g) {
		SceneHost scene = currentScreen;
		if (scene != null) {
			scene.render(g);
		}
	}

	private int mask(int keyCode) {
		int m = Input.keyMask(keyCode);
		try {
			m |= Input.keyMask(getGameAction(keyCode));
		} catch (IllegalArgumentException e) {
		}
		return m;
	}

	protected void keyPressed(int keyCode) {
		int m = mask(keyCode);
		Input.pressedKeys |= m;
		Input.heldKeys |= m;
	}

	protected void keyReleased(int keyCode) {
		Input.heldKeys &= ~mask(keyCode);
	}
}
