package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import cn.com.garrevel.GameMIDlet;

public class MenuScreenTest {
	private static int screen(MenuScreen menu) throws Exception {
		return ((Byte) Harness.get(menu, "screen")).intValue();
	}

	@Test
	public void aSavedGameListsWithItsTimeAndLoadsBackWhereItWasSaved() throws Exception {
		Harness.menu(0);
		assertNotNull(Harness.stepUntil(GameScreen.class, 300));
		GameMIDlet.canvas.keyPressed(Harness.DOWN);
		Harness.step(4);
		GameMIDlet.canvas.keyReleased(Harness.DOWN);
		Harness.step(1);
		SaveData.gold = 1234;
		int stage = SaveData.currentStage, x = SaveData.playerData.posX, y = SaveData.playerData.posY;
		// What the in-game menu's save does for slot 2.
		SaveSlot slot = SaveData.saveSlots[2];
		slot.used = true;
		slot.year = 2026;
		slot.month = 12;
		slot.day = 17;
		slot.hour = 23;
		slot.minute = 5;
		SaveData.saveRecords();
		SaveData.saveSlot(2);
		SaveData.gold = 0;
		SaveData.playerData.posX = 0;

		MenuScreen menu = Harness.menu(1);
		assertEquals(2, screen(menu));
		int[] used = new int[60 * 14], empty = new int[60 * 14];
		Image list = Harness.render();
		list.getRGB(used, 0, 60, 64, 46 + 2 * 35, 60, 14);
		list.getRGB(empty, 0, 60, 64, 46 + 3 * 35, 60, 14);
		assertFalse("slot 2 shows its date, slot 3 is empty", Arrays.equals(used, empty));
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		assertNotNull(Harness.stepUntil(GameScreen.class, 300));
		Harness.step(2);
		assertEquals(stage, SaveData.currentStage);
		assertEquals(x, SaveData.playerData.posX);
		assertEquals(y, SaveData.playerData.posY);
		assertEquals(1234, SaveData.gold);
	}

	@Test
	public void emptySlotShowsItsNoticeUntilAKeyOrAWait() throws Exception {
		Harness.boot();
		SaveData.loadRecords();
		MenuScreen menu = Harness.menu(1);
		Harness.press(Harness.FIRE);
		assertEquals(8, screen(menu));
		assertTrue("无记录 is readable on its panel", Harness.dark(40, 93, 96, 18, 0x808080) > 10);
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(2, screen(menu));
		Harness.press(Harness.FIRE);
		Harness.step(20);
		assertEquals(8, screen(menu));
		Harness.step(2);
		assertEquals(2, screen(menu));
	}

	@Test
	public void soundChoiceIsKeptOnConfirmOnly() throws Exception {
		SaveData.musicEnabled = true;
		MenuScreen menu = Harness.menu(2);
		assertEquals(3, screen(menu));
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.SOFT_RIGHT);
		assertTrue(SaveData.musicEnabled);
		Harness.press(Harness.FIRE);
		assertEquals(Boolean.TRUE, Harness.get(menu, "soundOn"));
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.FIRE);
		assertFalse(SaveData.musicEnabled);
		Harness.press(Harness.FIRE);
		assertEquals(Boolean.FALSE, Harness.get(menu, "soundOn"));
		SaveData.musicEnabled = true;
	}

	@Test
	public void helpScrollsToItsEndAndStopsAndAboutShowsUntilOk() throws Exception {
		MenuScreen menu = Harness.menu(3);
		assertEquals(4, screen(menu));
		ScrollableText help = menu.helpText;
		int end = help.lines.length * Fonts.font.getHeight() - 120;
		assertTrue("the help text is longer than its box", end > 0);
		for (int i = 0; i < end / 5 + 5; i++) {
			Harness.press(Harness.DOWN);
		}
		Harness.render();
		assertEquals(end, Harness.get(help, "scrollOffset"));
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(1, screen(menu));
		menu = Harness.menu(4);
		assertEquals(5, screen(menu));
		Harness.press(Harness.FIRE);
		assertEquals(1, screen(menu));
	}

	@Test
	public void websiteOpensThePageAndQuits() throws Exception {
		Harness.menu(5);
		Harness.step(1);
		assertNull(GameMIDlet.instance);
	}

	@Test
	public void exitAsksThenBackReturnsAndConfirmQuits() throws Exception {
		MenuScreen menu = Harness.menu(6);
		assertEquals(6, screen(menu));
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(1, screen(menu));
		assertNotNull(GameMIDlet.instance);
		Harness.press(Harness.FIRE);
		Harness.press(Harness.FIRE);
		assertNull(GameMIDlet.instance);
	}

	@Test
	public void paddedNumbersGetLeadingZerosAndTheirSeparatorsFollowTheField() throws Exception {
		Harness.boot();
		// Ten 2 x 4 px cells, digit d in red d * 10; the separator is a white cell. The bottom row is read.
		Image strip = Image.createImage(20, 4);
		javax.microedition.lcdui.Graphics g = strip.getGraphics();
		for (int d = 0; d < 10; d++) {
			g.setColor(d * 10, 0, 0);
			g.fillRect(d * 2, 0, 2, 4);
		}
		Image sep = Image.createImage(2, 4), out = Image.createImage(40, 4);
		g = out.getGraphics();
		GameUtil.drawImageNumber(g, strip, 7, 0, 0, 20, 3);
		assertEquals("0, 0, 7", Arrays.asList(0, 0, 70), Arrays.asList(red(out, 0), red(out, 2), red(out, 4)));
		GameUtil.drawTwoNumbersWithIcon(g, strip, sep, 1, 2, 3, 0, 0, 20, 2);
		assertEquals("01/02/03", Arrays.asList(10, 255, 20, 255, 30), Arrays.asList(red(out, 2), red(out, 4), red(out, 8), red(out, 10), red(out, 14)));
		GameUtil.drawNumberWithIconRight(g, strip, sep, 4, 5, 20, 0, 20, 2);
		assertEquals("04:05", Arrays.asList(40, 255, 50), Arrays.asList(red(out, 22), red(out, 24), red(out, 28)));
		GameUtil.drawNumberWithIcon(g, strip, sep, 6, 8, 40, 0, 24, 2);
		assertEquals("06/08", Arrays.asList(60, 255, 80), Arrays.asList(red(out, 32), red(out, 34), red(out, 38)));
	}

	/** The red of a pixel in the bottom row. */
	private static int red(Image image, int x) {
		return WorldTest.pixel(image, x, 3) >> 16;
	}
}
