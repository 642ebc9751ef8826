/*
 * Each test starts a new game, opens the in-game menu with the right soft key, moves DOWN to one
 * entry and confirms it. It then reads Display2's private fields through Harness.get, mainly its
 * mode byte, to follow which page is showing. Item, equipment and skill tests check SaveData's
 * stats and stock after each action, and waitForMessages steps until mode is 2 or 14 again. The
 * save tests write to the record store and read it back through SaveData.loadRecords.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The in-game menu opened from the map of a new game by the right soft key, one job per test.
 * Entries: 1 status, 2 items, 3 equipment, 4 skills, 5 sound, 6 save, 7 main menu.
 */
public class Display2Test {
	private Display2 openMenu(int entry) throws Exception {
		Harness.newGame();
		Harness.step(1);
		Harness.press(Harness.SOFT_RIGHT);
		Display2 menu = Harness.stepUntil(Display2.class, 300);
		assertNotNull("soft key -7 opens the menu from the map", menu);
		// Entry 1 is already selected, so entry n needs n - 1 DOWN presses.
		for (int i = 1; i < entry; i++) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.FIRE);
		// A render after confirming draws the new page once.
		Harness.render();
		return menu;
	}

	private static int mode(Display2 menu) throws Exception {
		return ((Byte) Harness.get(menu, "mode")).intValue();
	}

	/** Steps until the message shown after using an item or skill is gone. */
	private static void waitForMessages(Display2 menu) throws Exception {
		// Stops after at most 300 frames; each frame is also rendered, so the message's drawing
		// runs too.
		for (int i = 0; i < 300 && mode(menu) != 2 && mode(menu) != 14; i++) {
			Harness.step(1);
			Harness.render();
		}
	}

	/**
	 * getRGB fills each array with scanlength w, so row r of the rectangle starts at r * w and the
	 * two arrays can be compared whole.
	 */
	private static boolean sameArea(Image a, Image b, int x, int y, int w, int h) {
		int[] pa = new int[w * h], pb = new int[w * h];
		a.getRGB(pa, 0, w, x, y, w, h);
		b.getRGB(pb, 0, w, x, y, w, h);
		return java.util.Arrays.equals(pa, pb);
	}

	@Test
	public void statusShowsEachActiveHeroLeftRightChanges() throws Exception {
		Display2 menu = openMenu(1);
		assertEquals(1, mode(menu));
		// Hero 1 is made inactive before RIGHT, so the press must skip from index 0 to 2.
		SaveData.unitActive[1] = false;
		Image first = Harness.render();
		Harness.press(Harness.RIGHT);
		assertEquals("the inactive hero 1 is skipped", 2, Harness.get(menu, "partyIndex"));
		// The rectangle from x 50 covers the stats, which must differ for another hero and match
		// again after LEFT.
		assertFalse("other numbers and name", sameArea(first, Harness.render(), 50, 0, 126, 184));
		Harness.press(Harness.LEFT);
		assertEquals(0, Harness.get(menu, "partyIndex"));
		assertTrue(sameArea(first, Harness.render(), 50, 0, 126, 184));
		// The constructor that takes the page opens it with its info text.
		assertEquals("操作说明", Harness.get(new Display2(SceneManager.getHost(), (byte) 1), "infoTitle"));
	}

	@Test
	public void itemsWorkOnOneMemberOrOnAllAndAreUsedUp() throws Exception {
		Display2 menu = openMenu(2);
		// Hero 2 at 10 hp rises to 40 with item 0, and that item's stock falls to 2.
		SaveData.units[2].baseStats[0] = 10;
		Harness.press(Harness.FIRE);
		assertEquals("止血草 (one ally) asks for a target", 12, mode(menu));
		// LEFT moves the target to hero 2 before the use is confirmed.
		Harness.press(Harness.LEFT);
		Harness.press(Harness.FIRE);
		assertEquals(40, SaveData.units[2].baseStats[0]);
		assertEquals(2, SaveData.itemStock[0]);
		waitForMessages(menu);
		ScrollPanel list = (ScrollPanel) Harness.get(menu, "itemList");
		assertEquals("the list is rebuilt", 2, list.getRow(0).values[2]);
		int rows = list.items.size;
		// Three DOWN presses reach item 3, whose last unit is used. The first FIRE picks it and
		// the second confirms.
		for (int i = 0; i < 3; i++) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		Harness.step(1);
		String text = new String((char[]) Harness.get(Harness.get(menu, "messageBox"), "chars"));
		assertTrue("精力汤: " + text, text.contains("40点生命") && text.contains("20点法力"));
		waitForMessages(menu);
		assertEquals("the last one is used up and its row is gone", 0, SaveData.itemStock[3]);
		list = (ScrollPanel) Harness.get(menu, "itemList");
		// Once item 3 is used up, the rebuilt list has one row fewer.
		assertEquals(rows - 1, list.items.size);
		// Heroes 0 and 1 at 1 hp show the all-member gain of 20 (1 to 21). Hero 2, already at 40,
		// stops at its maximum of 80.
		SaveData.units[0].baseStats[0] = 1;
		SaveData.units[1].baseStats[0] = 1;
		// After five DOWN and three UP presses, one more DOWN leaves topIndex at 2, and two
		// further DOWN presses reach item 7.
		for (int i = 0; i < 5; i++) {
			Harness.press(Harness.DOWN);
		}
		for (int i = 0; i < 3; i++) {
			Harness.press(Harness.UP);
		}
		Harness.press(Harness.DOWN);
		assertEquals("Down after scrolling up keeps the window", 2, list.topIndex);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals("回生散 on all at once", 21, SaveData.units[0].baseStats[0]);
		assertEquals(21, SaveData.units[1].baseStats[0]);
		assertEquals("at most the maximum", 80, SaveData.units[2].baseStats[0]);
		waitForMessages(menu);
		assertEquals(0, SaveData.itemStock[7]);
	}

	@Test
	public void equippingAndTakingOffChangeStatsAndStock() throws Exception {
		// Two DOWN presses reach equipment slot 2, the helmet; two FIRE presses open its change
		// list.
		Display2 menu = openMenu(3);
		int defence = SaveData.units[0].computeDisplayStats()[2];
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		assertEquals("更换 lists the helmet 林风 may wear", 11, mode(menu));
		Harness.press(Harness.FIRE);
		// Wearing equipment 3 takes it out of stock (to 0) and adds 2 to defence. Taking it off
		// below reverses both.
		assertEquals(3, SaveData.units[0].equipmentIds[2]);
		assertEquals(0, SaveData.equipStock[3]);
		assertEquals(defence + 2, SaveData.units[0].computeDisplayStats()[2]);
		Harness.press(Harness.FIRE);
		// RIGHT picks the option beside 更换, which takes the piece off and sets the slot to -1.
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		assertEquals("脱下", -1, SaveData.units[0].equipmentIds[2]);
		assertEquals(1, SaveData.equipStock[3]);
		assertEquals(defence, SaveData.units[0].computeDisplayStats()[2]);
		// The next slot has nothing to change to, so its list is empty while mode is 11.
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		assertEquals("无可更换装备: no ornament to change to", 11, mode(menu));
		assertEquals(0, ((ScrollPanel) Harness.get(menu, "equipList")).items.size);
	}

	@Test
	public void aHealingSkillCostsManaOrSaysThereIsTooLittle() throws Exception {
		Display2 menu = openMenu(4);
		// Hero 0 drops to 5 hp. RIGHT moves to hero 1's skills, and the heal brings hero 0 to 45
		// and hero 1's MP from 40 to 32.
		SaveData.units[0].baseStats[0] = 5;
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		assertEquals("苏云's 治愈术 asks for a target", 14, mode(menu));
		Harness.press(Harness.FIRE);
		assertEquals(45, SaveData.units[0].baseStats[0]);
		assertEquals(40 - 8, SaveData.units[1].baseStats[1]);
		waitForMessages(menu);
		// With 2 MP the same skill goes to mode 19 and leaves both hp and MP unchanged.
		SaveData.units[1].baseStats[1] = 2;
		Harness.press(Harness.FIRE);
		assertEquals("法力不足!", 19, mode(menu));
		assertEquals(2, SaveData.units[1].baseStats[1]);
		assertEquals(45, SaveData.units[0].baseStats[0]);
		Harness.render();
	}

	@Test
	public void soundIsKeptOnlyOnConfirm() throws Exception {
		// Music is set on first so the page's starting value is known, and the last line sets it
		// back for later tests.
		SaveData.musicEnabled = true;
		Display2 menu = openMenu(5);
		assertEquals("the page starts from the setting", true, Harness.get(menu, "soundOn"));
		// Changing the choice and then leaving with the right soft key keeps the old setting. Only
		// four DOWN presses, FIRE, RIGHT and FIRE store it as off.
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.SOFT_RIGHT);
		assertTrue(SaveData.musicEnabled);
		for (int i = 0; i < 4; i++) {
			Harness.press(Harness.DOWN);
		}
		Harness.press(Harness.FIRE);
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		assertFalse(SaveData.musicEnabled);
		SaveData.musicEnabled = true;
	}

	@Test
	public void savingStampsTheSlotAndWritesTheRecordStore() throws Exception {
		Display2 menu = openMenu(6);
		// Slot 3 is marked unused first, so the save is seen to stamp it; UP from the page's first
		// row selects slot 3.
		SaveData.saveSlots[3].used = false;
		Harness.press(Harness.UP);
		Harness.press(Harness.FIRE);
		Harness.step(1);
		assertEquals(6, mode(menu));
		assertTrue(SaveData.saveSlots[3].used);
		// loadRecords reads the summaries back from the record store, which shows the stamp was
		// written; the slot's own record RPGRecord3 must exist too.
		SaveData.loadRecords();
		assertTrue("the summaries are in the record store", SaveData.saveSlots[3].used);
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), SaveData.saveSlots[3].year);
		assertNotNull("the slot itself", GameUtil.accessRecord(true, null, "RPGRecord3"));
		assertEquals("记录3", Harness.get(menu, "infoTitle"));
		// Saving onto a used slot asks first, in mode 16, and the right soft key declines and
		// returns to mode 6.
		Harness.press(Harness.FIRE);
		assertEquals("确实覆盖此记录？", 16, mode(menu));
		Harness.render();
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(6, mode(menu));
	}

	@Test
	public void mainMenuDropsTheGameAndListsTheSave() throws Exception {
		// Saves into the first slot, answering the overwrite question with the left soft key if
		// another test left the slot used.
		Display2 menu = openMenu(6);
		Harness.press(Harness.FIRE);
		Harness.step(1);
		if (mode(menu) == 16) {
			Harness.press(Harness.SOFT_LEFT);
			Harness.step(1);
		}
		// Leaving the save page and choosing the main menu drops the game, so the item tables and
		// GameScreen.currentScreen are null once the title is back.
		Harness.press(Harness.SOFT_RIGHT);
		Harness.press(Harness.UP);
		Harness.press(Harness.FIRE);
		MenuScreen title = Harness.stepUntil(MenuScreen.class, 300);
		assertNotNull(title);
		assertNull(GameData.itemDefs);
		assertNull(GameScreen.currentScreen);
		// FIRE, DOWN and FIRE on the title open its records list (screen 2), where slot 0 must
		// show a used record with a plausible date.
		Harness.press(Harness.FIRE);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertEquals("the records list", (byte) 2, Harness.get(title, "screen"));
		SaveSlot slot = SaveData.saveSlots[0];
		assertTrue(slot.used && slot.year > 2000 && slot.month > 0);
		Harness.render();
	}
}
