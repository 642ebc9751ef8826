package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import cn.com.garrevel.GameMIDlet;

/**
 * New game, stage 0 and walking on it, through the real menu, loading screen and game loop.
 */
public class WorldTest {
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void newGameBuildsThePartyAndStageZero() throws Exception {
		Harness.newGame();
		assertEquals(3, SaveData.units.length);
		assertTrue(SaveData.unitActive[0] && SaveData.unitActive[2]);
		assertEquals(3, SaveData.itemStock[0]);
		assertEquals(200, SaveData.gold);
		assertNotNull(SaveData.itemCounts);
		assertTrue(GameScreen.currentScreen instanceof GameScene);
		assertEquals(0, SaveData.currentStage);
		assertEquals(56, SaveData.playerData.posX);
		assertEquals(56, SaveData.playerData.posY);
		assertEquals(20, SaveData.mapData.columns);
		assertEquals("stage 0's music replaced the menu's", 1, SaveData.inventory.trackId);
	}

	@Test
	public void everyFrameDrawsTheMapTheNpcAndThePlayer() throws Exception {
		Harness.newGame();
		Entity npc = ((Layer) GameScreen.currentScreen).entities[0];
		assertEquals("seven visible entities and the player", 8, SaveData.drawList.size);
		assertSame(npc, SaveData.drawList.get(0));
		assertSame(SaveData.playerData, SaveData.drawList.get(7));
		Harness.render();
		Harness.step(6);
		Image screen = Harness.render();
		assertEquals("grass at tile (1,1)", 0x3ca03c, pixel(screen, 20, 20));
		assertEquals("wall at tile (0,0)", 0x6e6e6e, pixel(screen, 4, 4));
		assertEquals("the player's sprite on its tile", 0xdc2828, pixel(screen, 60, 56));
		assertEquals("the NPC's sprite on its tile", 0xc83cc8, pixel(screen, 6 * 16 + 12, 5 * 16 + 8));
	}

	@Test
	public void wallsAndSolidEntitiesStopTheWalk() throws Exception {
		Harness.newGame();
		Player player = SaveData.playerData;
		Harness.hold(Harness.DOWN, 8);
		assertEquals(5, player.tileY);
		Harness.hold(Harness.RIGHT, 20);
		assertEquals("the NPC at (6,5) stops it at column 5", 88, player.posX);
		Harness.hold(Harness.UP, 30);
		assertEquals("the wall in row 0 stops it in row 1", 24, player.posY);
	}

	@Test
	public void theViewFollowsThePlayerAndStopsAtTheMapEdge() throws Exception {
		Harness.newGame();
		Camera camera = SaveData.mapData;
		assertEquals(0, camera.scrollX);
		Harness.hold(Harness.UP, 4);
		Harness.hold(Harness.RIGHT, 12);
		assertTrue(camera.scrollX > 0);
		assertEquals(SaveData.playerData.posX - 88, camera.scrollX);
		Harness.hold(Harness.RIGHT, 80);
		assertEquals("the player reaches the last free column", 18, SaveData.playerData.tileX);
		assertEquals("20 columns of 16 px minus 176", 144, camera.scrollX);
		// Rain on the scrolled view: every drop at one place, so one short streak is drawn.
		GameScene scene = (GameScene) GameScreen.currentScreen;
		int white = white(Harness.render());
		Harness.fixRandom(160);
		scene.weather = 1;
		for (int i = 0; i < 10; i++) {
			Harness.render();
		}
		int rain = white(Harness.render());
		scene.weather = 0;
		Harness.realRandom();
		assertTrue("a streak of at most 2 x 8 + 1 pixels, not one across the screen", rain > white && rain <= white + 17);
	}

	private static int white(Image image) {
		int[] rgb = new int[176 * 208];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		int white = 0;
		for (int i = 0; i < rgb.length; i++) {
			white += (rgb[i] & 0xffffff) == 0xffffff ? 1 : 0;
		}
		return white;
	}

	@Test
	public void pausingShowsThePauseStateUntilAKey() throws Exception {
		GameScreen game = Harness.newGame();
		GameMIDlet.instance.pauseApp();
		assertEquals(1, game.state);
		Harness.step(3);
		assertEquals(1, game.state);
		Harness.press(Harness.FIRE);
		assertEquals(0, game.state);
	}
}
