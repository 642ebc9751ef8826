package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import cn.com.garrevel.GameMIDlet;

public class StartTest {
	@Test
	public void titleTurnsIntoMainMenuAfterAKey() throws Exception {
		Harness.boot();
		MenuScreen menu = Harness.stepUntil(MenuScreen.class, 300);
		assertNotNull("the first start shows the menu through LoadingScreen", menu);
		assertEquals((byte) 0, Harness.get(menu, "screen"));
		Harness.render();
		// A quick tap: pressed and released between two frames.
		GameMIDlet.canvas.keyPressed(Harness.FIRE);
		GameMIDlet.canvas.keyReleased(Harness.FIRE);
		Harness.step(1);
		assertEquals((byte) 1, Harness.get(menu, "screen"));
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		assertEquals(2, Harness.get(menu, "subCursor"));
		Harness.press(Harness.UP);
		assertEquals(1, Harness.get(menu, "subCursor"));
		assertSame(menu, SceneManager.getHost());
		Harness.render();
	}

	@Test
	public void theTablesEndAtTheirLastToken() throws Exception {
		Harness.boot();
		Tokenizer tables = new Tokenizer("/database/tables.txt");
		String last = null;
		try {
			for (;;) {
				last = tables.nextToken();
			}
		} catch (java.io.EOFException end) {
		}
		assertEquals("the line break after the last token gives no token", "2", last);
	}
}
