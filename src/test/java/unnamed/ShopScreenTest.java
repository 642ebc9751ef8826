package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ShopScreenTest {
	private static final MenuScreen parent = new MenuScreen();

	/** A new game's stock (or none) and gold, and a shop selling item 0 at 20, equipment 0 at 100 and item 3 at 60, buying back at half price. */
	private static ShopScreen open(boolean nothingOwned) throws Exception {
		Harness.boot();
		parent.load();
		GameData.init();
		GameData.startNewGame();
		SaveData.messageShown = false;
		if (nothingOwned) {
			SaveData.itemStock = new int[GameData.itemDefs.length];
			SaveData.equipStock = new int[GameData.equipDefs.length];
		}
		ShopConfig config = new ShopConfig();
		config.rate = 50;
		config.types = new byte[] {0, 1, 0};
		config.indices = new int[] {0, 0, 3};
		config.amounts = new int[] {20, 100, 60};
		ShopScreen.owner = config;
		ShopConfig.background = Image.createImage(176, 208);
		SaveData.shopOpen = true;
		ShopScreen shop = new ShopScreen(parent);
		shop.load();
		Harness.show(shop);
		Harness.render();
		return shop;
	}

	@Test
	public void confirmBuysOne() throws Exception {
		open(false);
		Harness.press(Harness.FIRE);
		assertEquals(180, SaveData.gold);
		assertEquals(4, SaveData.itemStock[0]);
		assertTrue(SaveData.messageShown);
		assertEquals("你购买了" + GameData.itemDefs[0].name, Harness.message());
		Harness.render();
		Harness.step(10);
		Harness.press(Harness.FIRE);
		assertFalse(SaveData.messageShown);
	}

	@Test
	public void tooLittleGoldBuysNothing() throws Exception {
		open(false);
		SaveData.gold = 90;
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals(90, SaveData.gold);
		assertEquals(0, SaveData.equipStock[0]);
		assertEquals("你没有足够的金钱", Harness.message());
	}

	@Test
	public void confirmOnTheSellTabSellsOne() throws Exception {
		ShopScreen shop = open(false);
		Harness.press(Harness.RIGHT);
		assertEquals(GameData.itemDefs[0].description, Harness.get(shop, "hint"));
		Object before = Harness.get(shop, "sellList");
		Harness.press(Harness.FIRE);
		assertEquals(210, SaveData.gold);
		assertEquals(2, SaveData.itemStock[0]);
		assertNotSame(before, Harness.get(shop, "sellList"));
		assertEquals("你卖出了" + GameData.itemDefs[0].name, Harness.message());
	}

	@Test
	public void emptySellTabSaysSo() throws Exception {
		ShopScreen shop = open(true);
		Harness.press(Harness.RIGHT);
		assertEquals("无道具", Harness.get(shop, "hint"));
		Harness.press(Harness.FIRE);
		assertEquals(200, SaveData.gold);
		assertFalse(SaveData.messageShown);
		Harness.render();
	}

	@Test
	public void longHintScrollsInDarkText() throws Exception {
		ShopScreen shop = open(false);
		GameData.itemDefs[3].description = "非战斗时恢复一人40点生命和20点法力，战斗中不能使用";
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		assertEquals(GameData.itemDefs[3].description, Harness.get(shop, "hint"));
		int offset = ((Integer) Harness.get(shop, "scrollOffset")).intValue();
		Harness.step(5);
		assertEquals(offset - 10, ((Integer) Harness.get(shop, "scrollOffset")).intValue());
		assertTrue("the scrolling hint is readable on the cream footer", Harness.dark(8, 188, 160, 14, 0xC0C0C0) > 20);
	}

	@Test
	public void backReturnsToTheSceneThatOpenedItAndDropsTheShop() throws Exception {
		open(false);
		Harness.press(Harness.SOFT_RIGHT);
		assertSame(parent, SceneManager.currentScreen);
		assertFalse(SaveData.shopOpen);
		assertNull(ShopScreen.owner);
		assertNull(ShopConfig.background);
	}
}
