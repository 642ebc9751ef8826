package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import cn.com.garrevel.GameMIDlet;

/**
 * The stage files' scripts, triggered by the player as on the map: one test per command.
 */
public class ScriptTest {
	private GameScreen map;

	/** A new game with the player put on a tile, facing 0 down, 1 left, 2 up or 3 right. */
	private Player at(int x, int y, int facing) throws Exception {
		map = Harness.newGame();
		Player player = SaveData.playerData;
		player.setPosition(x * 16 + 8, y * 16 + 8);
		player.facing = facing;
		return player;
	}

	private static Entity entity(int i) {
		return GameScreen.currentScreen.entities[i];
	}

	/** Steps until the next stage's GameScreen is up. */
	private void nextStage() throws Exception {
		Harness.until(() -> SceneManager.currentScreen != map && SceneManager.currentScreen instanceof GameScreen, 300);
		map = (GameScreen) SceneManager.currentScreen;
	}

	/** Talks to what is below a tile and confirms its message. */
	private void talkAt(int x, int y) throws Exception {
		at(x, y, 0);
		Harness.press(Harness.FIRE);
		Harness.step(1);
		confirm();
	}

	/** Confirms the message box once it is fully shown. */
	private static void confirm() {
		Harness.step(10);
		Harness.press(Harness.FIRE);
		Harness.step(1);
	}

	@After
	public void realRandom() throws Exception {
		Harness.realRandom();
	}

	@Test
	public void talkingShowsEachMessageAndAKeyClosesIt() throws Exception {
		at(5, 5, 3);
		Harness.press(Harness.FIRE);
		Harness.step(1);
		assertTrue(SaveData.messageShown);
		assertEquals("村民：村北的小屋里很冷。", Harness.message());
		assertFalse("the player waits while the script holds the lock", SaveData.inputEnabled);
		confirm();
		assertEquals("湖边的木牌上写着字。", Harness.message());
		confirm();
		assertFalse(SaveData.messageShown);
		assertFalse(ScriptHolder.shared.isHeld());
		assertTrue(SaveData.inputEnabled);
	}

	@Test
	public void exitsChangeStagesAndPlaceThePlayer() throws Exception {
		Player player = at(10, 1, 2);
		Harness.hold(Harness.UP, 12);
		nextStage();
		assertEquals(1, SaveData.currentStage);
		assertNotSame(player, SaveData.playerData);
		assertEquals(6 * 16 + 8, SaveData.playerData.posX);
		assertEquals(10 * 16 + 8, SaveData.playerData.posY);
		assertEquals(2, SaveData.playerData.facing);
		assertFalse(ScriptHolder.shared.isHeld());
		Harness.step(1);
		assertEquals("the room's auto-run script: snow", 2, GameScreen.currentScreen.weather);
		assertTrue("and a fade-in", GameScreen.currentScreen.transitionActive);
		assertFalse("it runs once", entity(1).isActive());
		Harness.hold(Harness.DOWN, 12);
		nextStage();
		assertEquals(0, SaveData.currentStage);
		assertEquals(10 * 16 + 8, SaveData.playerData.posX);
		assertEquals(1 * 16 + 8, SaveData.playerData.posY);
	}

	@Test
	public void aWalkerWalksItsPathAndBack() throws Exception {
		at(3, 3, 0);
		Entity walker = entity(2);
		assertEquals(12, walker.tileX);
		Harness.until(() -> walker.posX == 16 * 16 + 8, 4 * 16 + 4);
		assertEquals("four tiles right at speed 1", 7 * 16 + 8, walker.posY);
		Harness.until(() -> walker.posY == 9 * 16 + 8, 2 * 16 + 4);
		Harness.until(() -> walker.posY == 7 * 16 + 8, 2 * 16 + 4);
		assertEquals("reversed: back up, then left", 1, walker.facing);
		Harness.until(() -> walker.posX == 12 * 16 + 8, 4 * 16 + 4);
		Harness.step(8);
		assertEquals("loop: out again", 3, walker.facing);
		assertTrue(walker.posX > 12 * 16 + 8);
	}

	@Test
	public void anEncounterOpensTheBattleAndTheScriptGoesOnAfterIt() throws Exception {
		at(7, 13, 3);
		Harness.hold(Harness.RIGHT, 2);
		assertEquals("一只史莱姆扑了过来！", Harness.message());
		confirm();
		assertTrue(SaveData.inBattle);
		assertArrayEquals("the party's active heroes", new int[] {0, 1, 2}, FightCanvas.battleSetup.heroIds);
		assertArrayEquals(new int[] {0, 1}, FightCanvas.battleSetup.enemyIds);
		assertTrue(FightCanvas.battleSetup.canEscape);
		Harness.step(8);
		Player player = SaveData.playerData;
		int x = player.posX - SaveData.mapData.scrollX, y = player.posY - SaveData.mapData.scrollY;
		assertTrue("the transition's band is on the player", SaveData.mapData.scrollY > 0 && WorldTest.pixel(Harness.render(), x, y) != 0);
		FightCanvas fight = Harness.stepUntil(FightCanvas.class, 400);
		assertNotNull("the map's transition leads to the battle", fight);
		BattleResult result = (BattleResult) Harness.get(fight, "battleResult");
		Harness.fixRandom(99);
		Harness.until(() -> fight.state == 1 && fight.currentUnit.side == 0, 400);
		Harness.press(Harness.FIRE);
		for (int i = 0; i < 3; i++) {
			Harness.press(Harness.RIGHT);
		}
		Harness.press(Harness.FIRE);
		assertEquals("逃跑成功!", 19, fight.state);
		assertSame("escaped", map, Harness.stepUntil(GameScreen.class, 100));
		assertEquals(2, SaveData.battleOutcome);
		assertTrue(result.finished);
		assertFalse(SaveData.inBattle);
		assertNull(FightCanvas.battleSetup);
		Harness.step(1);
		assertEquals("史莱姆逃走了……又回来了。", Harness.message());
	}

	@Test
	public void aShopkeeperOpensTheShop() throws Exception {
		talkAt(3, 11);
		ShopScreen shop = Harness.stepUntil(ShopScreen.class, 300);
		assertNotNull(shop);
		assertEquals(50, Harness.get(shop, "priceRate"));
		ShopConfig goods = ShopScreen.owner;
		assertArrayEquals(new byte[] {0, 0, 0, 1, 1}, goods.types);
		assertArrayEquals(new int[] {0, 1, 3, 0, 2}, goods.indices);
		assertArrayEquals(new int[] {20, 40, 60, 100, 60}, goods.amounts);
		Harness.press(Harness.SOFT_RIGHT);
		assertSame(map, SceneManager.currentScreen);
		Harness.step(1);
		assertFalse("the script ended", ScriptHolder.shared.isHeld());
	}

	@Test
	public void aSavePointOpensTheInGameMenu() throws Exception {
		talkAt(8, 6);
		assertNotNull(Harness.stepUntil(Display2.class, 300));
		Harness.press(Harness.SOFT_RIGHT);
		assertSame(map, Harness.stepUntil(GameScreen.class, 10));
		Harness.step(1);
		assertFalse(ScriptHolder.shared.isHeld());
	}

	@Test
	public void aPanMovesTheViewAndGivesItBack() throws Exception {
		Player player = at(12, 11, 0);
		GameScene scene = (GameScene) GameScreen.currentScreen;
		Harness.step(1);
		int x = SaveData.mapData.scrollX, y = SaveData.mapData.scrollY;
		Harness.press(Harness.FIRE);
		Harness.step(2);
		assertTrue(SaveData.cameraPanning);
		Harness.until(() -> !SaveData.cameraPanning, 20);
		assertEquals("the view stops at the map's corner", 144, SaveData.mapData.scrollX);
		assertEquals(112, SaveData.mapData.scrollY);
		Harness.step(1);
		assertEquals("木牌：湖心有宝物。", Harness.message());
		confirm();
		assertTrue("the way back is a pan too", SaveData.cameraPanning);
		Harness.until(() -> !SaveData.cameraPanning, 20);
		Harness.step(1);
		assertSame(player, scene.followTarget);
		assertEquals(x, SaveData.mapData.scrollX);
		assertEquals(y, SaveData.mapData.scrollY);
	}

	@Test
	public void anActivationPointOpensTheActivationScreen() throws Exception {
		talkAt(17, 11);
		ActivationCanvas canvas = Harness.shown(ActivationCanvas.class);
		assertEquals("激活完整版游戏？", canvas.message);
		canvas.keyPressed(-7);
		assertSame(GameMIDlet.canvas, Harness.shown(SceneManager.class));
		assertFalse(ScriptHolder.shared.isHeld());
	}
}
