package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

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
 * Frames run only when a test calls step, and a started load step is waited for, so a test sees
 * the same frames each run (the emulator's event thread is not involved, so a MIDlet that has
 * quit can still be stepped). A MIDlet exit (notifyDestroyed) does not end the JVM here, and
 * boot() puts GameMIDlet.instance back.
 */
public final class Harness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	private static GameMIDlet midlet;
	private static Image frame;

	public static synchronized SceneManager boot() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--appclassloader", "system", "cn.com.garrevel.TryMIDlet"});
			for (int i = 0; i < 400 && (GameMIDlet.canvas == null || get(GameMIDlet.canvas, "loop") == null); i++) {
				Thread.sleep(25);
			}
			Thread loop = (Thread) get(GameMIDlet.canvas, "loop");
			GameMIDlet.canvas.pause();
			loop.join(20000);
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
			awaitLoad();
		}
	}

	/**
	 * Once a LoadingScreen has started its load step on its own thread, waits for it to end (at
	 * most 20 s, however slow or busy the machine), so each run steps the same frames.
	 */
	private static void awaitLoad() {
		try {
			if (SceneManager.currentScreen instanceof LoadingScreen) {
				LoadingScreen loading = (LoadingScreen) SceneManager.currentScreen;
				for (long end = System.currentTimeMillis() + 20000; !loading.loadPending && ((Integer) get(loading, "phase")).intValue() == 1
						&& System.currentTimeMillis() < end;) {
					Thread.sleep(5);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Steps until the current scene is a type; null after maxFrames. */
	public static <T> T stepUntil(Class<T> type, int maxFrames) {
		for (int i = 0; i < maxFrames && !type.isInstance(SceneManager.currentScreen); i++) {
			step(1);
		}
		return type.isInstance(SceneManager.currentScreen) ? type.cast(SceneManager.currentScreen) : null;
	}

	/** Steps until done holds, and fails if it does not within the frames. */
	public static void until(BooleanSupplier done, int frames) {
		for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
			step(1);
		}
		assertTrue("reached within " + frames + " frames", done.getAsBoolean());
	}

	/** A fresh menu past its title, with the cursor on an entry and that entry confirmed. */
	public static MenuScreen menu(int entry) throws Exception {
		show(new LoadingScreen(new MenuScreen()));
		MenuScreen menu = stepUntil(MenuScreen.class, 300);
		press(FIRE);
		for (int i = 0; i < entry; i++) {
			press(DOWN);
		}
		press(FIRE);
		render();
		return menu;
	}

	/** A new game from the title's first entry, on stage 0's map after its first frame. */
	public static GameScreen newGame() throws Exception {
		// As the game starts: no tables yet, and no shop or battle left over from another test.
		boot();
		GameData.reset();
		SaveData.shopOpen = false;
		SaveData.inBattle = false;
		menu(0);
		GameScreen game = stepUntil(GameScreen.class, 300);
		assertNotNull("New Game reaches the map through the loading screen", game);
		step(1);
		return game;
	}

	/** The text of the shared message box. */
	public static String message() throws Exception {
		return new String((char[]) get(SaveData.messageBox, "chars"), 0, ((Integer) get(SaveData.messageBox, "count")).intValue());
	}

	/** GameUtil's random then always gives value: randomRange(a, b) = value % (b - a + 1) + a. */
	public static void fixRandom(final int value) throws Exception {
		setRandom(new Random() {
			public int nextInt() {
				return value;
			}
		});
	}

	public static void realRandom() throws Exception {
		setRandom(new Random());
	}

	private static void setRandom(Random random) throws Exception {
		Field field = GameUtil.class.getDeclaredField("random");
		field.setAccessible(true);
		field.set(null, random);
	}

	/** Waits (at most 5 s) until the emulator shows a type on the display. */
	public static <T> T shown(Class<T> type) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !type.isInstance(GameMIDlet.display.getCurrent()) && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		return type.cast(GameMIDlet.display.getCurrent());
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

	public static void hold(int key, int frames) {
		GameMIDlet.canvas.keyPressed(key);
		step(frames);
		GameMIDlet.canvas.keyReleased(key);
		step(1);
	}

	public static Image render() {
		Image image = Image.createImage(176, 208);
		GameMIDlet.canvas.paint(image.getGraphics());
		return image;
	}

	/** How many pixels of an area of a new render have none of mask's bits set. */
	public static int dark(int x, int y, int w, int h, int mask) {
		int[] rgb = new int[w * h];
		render().getRGB(rgb, 0, w, x, y, w, h);
		int dark = 0;
		for (int i = 0; i < rgb.length; i++) {
			dark += (rgb[i] & mask) == 0 ? 1 : 0;
		}
		return dark;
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
