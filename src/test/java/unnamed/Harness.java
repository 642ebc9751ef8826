package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;

import cn.com.garrevel.GameMIDlet;

/**
 * Test harness: the game on MicroEmulator's headless device, driven frame by frame.
 * <pre>
 *   Harness.boot();                        // once per JVM: Headless starts TryMIDlet behind the
 *                                          // protection, then the game loop thread is stopped
 *   Harness.show(new LoadingScreen(new MenuScreen()));  // any scene, through its load step
 *   Harness.press(Harness.DOWN);           // keyPressed, one frame, keyReleased
 *   Harness.step(20);                      // frames as the loop runs them: SceneManager.step()
 *                                          // (the update), then SceneManager.paint
 *   MenuScreen m = Harness.stepUntil(MenuScreen.class, 200);
 *   Harness.render();                      // one more SceneManager.paint, into a new image
 *   Harness.get(m, "screen");              // a private field
 * </pre>
 * Frames run only when a test calls step, so a test sees the same frames each run (the
 * emulator's event thread is not involved, so a MIDlet that has quit can still be stepped). A MIDlet
 * exit (notifyDestroyed) does not end the JVM here, and boot() puts GameMIDlet.instance back.
 */
public final class Harness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static GameMIDlet midlet;
	private static Image frame;

	public static synchronized SceneManager boot() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "cn.com.garrevel.TryMIDlet"});
			for (int i = 0; i < 400 && (GameMIDlet.canvas == null || SceneManager.currentScreen == null); i++) {
				Thread.sleep(25);
			}
			GameMIDlet.canvas.pause();
			Thread.sleep(150);
			midlet = GameMIDlet.instance;
			frame = Image.createImage(176, 208);
			Field f = Common.class.getDeclaredField("instance");
			f.setAccessible(true);
			Object common = f.get(null);
			f = Common.class.getDeclaredField("exitOnMIDletDestroy");
			f.setAccessible(true);
			f.setBoolean(common, false);
		}
		GameMIDlet.instance = midlet;
		Input.clearKeys();
		return GameMIDlet.canvas;
	}

	public static void step(int frames) {
		for (int i = 0; i < frames; i++) {
			GameMIDlet.canvas.step();
			GameMIDlet.canvas.paint(frame.getGraphics());
		}
	}

	/**
	 * Steps until the current scene is a type (LoadingScreen's load step runs on its own thread,
	 * so this waits a little between frames); null after maxFrames.
	 */
	public static <T> T stepUntil(Class<T> type, int maxFrames) throws InterruptedException {
		for (int i = 0; i < maxFrames && !type.isInstance(SceneManager.currentScreen); i++) {
			step(1);
			Thread.sleep(2);
		}
		return type.isInstance(SceneManager.currentScreen) ? type.cast(SceneManager.currentScreen) : null;
	}

	public static void show(SceneHost scene) throws Exception {
		boot();
		SceneManager.setScene(scene);
	}

	public static void press(int keyCode) {
		GameMIDlet.canvas.keyPressed(keyCode);
		step(1);
		GameMIDlet.canvas.keyReleased(keyCode);
	}

	public static Image render() {
		Image image = Image.createImage(176, 208);
		GameMIDlet.canvas.paint(image.getGraphics());
		return image;
	}

	public static Object get(Object o, String name) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
