/*
 * Each test starts a new game, builds a Session for heroes 0 to 2 and the chosen enemy ids, and
 * steps frames until FightCanvas waits in state 1. The helpers then drive turns: command opens the
 * pad (state 20) and moves along it with RIGHT. passTurn uses escape in a battle that forbids it,
 * so a turn goes by with no effect. nextTurn waits until another unit acts. Tests that fix
 * GameUtil's random get a real one back through realRandom.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Battles from the map as a script starts them: a Session in FightCanvas.battleSetup and
 * SaveData.inBattle set, then the map's transition, the loading screen and FightCanvas, driven
 * with the keys. Expected numbers come from GameData.
 */
public class BattleTest {
	private GameScreen map;
	private FightCanvas f;

	/**
	 * canEscape decides whether command 3 can leave the battle; passTurn needs it false.
	 */
	private void start(int[] enemies, boolean canEscape) throws Exception {
		map = Harness.newGame();
		Session session = new Session();
		session.heroIds = new int[] {0, 1, 2};
		session.enemyIds = enemies;
		session.canEscape = canEscape;
		session.result = new BattleResult();
		FightCanvas.battleSetup = session;
		SaveData.inBattle = true;
		// The map draws its transition and then shows the loading screen.
		f = Harness.stepUntil(FightCanvas.class, 400);
		assertNotNull("the map's transition and the loading screen lead to the battle", f);
		// State 1 is the start of a unit's turn, and the first unit has up to 40 frames to reach
		// it.
		Harness.until(() -> f.state == 1, 40);
	}

	@After
	public void realRandom() throws Exception {
		Harness.realRandom();
	}

	/** From state 1 on a hero's turn: the command pad, then command n (0 attack .. 3 escape). */
	private void command(int n) {
		assertEquals(1, f.state);
		// Side 0 is the heroes' side, and commands are only given on a hero's turn.
		assertEquals(0, f.currentUnit.side);
		Harness.press(Harness.FIRE);
		assertEquals(20, f.state);
		// Each RIGHT moves the pad one command on, so n presses from attack reach command n.
		for (int i = 0; i < n; i++) {
			Harness.press(Harness.RIGHT);
		}
		Harness.press(Harness.FIRE);
	}

	/** Waits for the next turn and checks whose it is: hero id, or -1 - enemy index. */
	private void nextTurn(int who) {
		Fighter last = f.currentUnit;
		// Requiring a different currentUnit stops a return to state 1 by the same unit, as after
		// too little MP, from counting as the next turn.
		Harness.until(() -> f.state == 1 && f.currentUnit != last, 400);
		// who -1 maps to enemyUnits[0] and -2 to enemyUnits[1].
		assertSame(who >= 0 ? f.playerUnits[who] : f.enemyUnits[-1 - who], f.currentUnit);
	}

	private void passTurn(int next) {
		command(3);
		// State 16 is the failed escape, which ends the turn without hurting anyone.
		assertEquals("escape is not allowed: the turn is lost", 16, f.state);
		nextTurn(next);
	}

	private static int attack(int hero) {
		// Index 3 of computeDisplayStats is read as attack and index 2 as defence; the expected
		// damage figures are built from these.
		return SaveData.units[hero].computeDisplayStats()[3];
	}

	private static int defence(int hero) {
		return SaveData.units[hero].computeDisplayStats()[2];
	}

	@Test
	public void theFastestActsFirstAndTurnsFollowTheSpeeds() throws Exception {
		start(new int[] {0}, false);
		// Speeds 林风 5, 苏云 6, 石磊 3, 史莱姆 3: intervals 200, 166, 333, 333.
		assertSame(f.playerUnits[1], f.currentUnit);
		// With the intervals above, the turns fall at 166 (hero 1), 200 (hero 0), 332 (hero 1),
		// 333 (hero 2) and 333 (slime). At the 333 tie the hero acts before the enemy.
		passTurn(0);
		passTurn(1);
		passTurn(2);
		passTurn(-1);
	}

	@Test
	public void anAttackHurtsByAttackMinusDefenceAndAFallenEnemyDies() throws Exception {
		start(new int[] {0}, false);
		// Hero 1 is fastest, so the first hit uses attack(1) minus the enemy's defence.
		int hp = GameData.enemyDefs[0].baseStats[0];
		int def = GameData.enemyDefs[0].baseStats[2];
		command(0);
		// State 6 is the attack playing out; hero 0 acts next.
		assertEquals(6, f.state);
		Harness.until(() -> f.state == 1 && f.currentUnit == f.playerUnits[0], 200);
		assertEquals(hp - (attack(1) - def), f.enemyUnits[0].hp);
		// With 1 hp left, hero 0's attack is fatal, which leads to state 17 with the enemy marked
		// fallen.
		f.enemyUnits[0].hp = 1;
		command(0);
		Harness.until(() -> f.state == 17, 200);
		assertTrue("the fallen enemy shows its death", f.enemyUnits[0].fallen);
	}

	@Test
	public void skillsCostMpAndHealOrHurtTheChosenTarget() throws Exception {
		start(new int[] {0}, false);
		// A field-only skill first in 苏云's list must neither show nor shift the rows.
		ObjectList skills = SaveData.units[1].skillIds;
		SaveData.units[1].skillIds = new ObjectList();
		SaveData.units[1].skillIds.add(new Integer(5));
		for (int i = 0; i < skills.size; i++) {
			SaveData.units[1].skillIds.add(skills.get(i));
		}
		// Hero 0 is lowered to 10 hp so the heal can add its whole amount.
		f.playerUnits[0].hp = 10;
		command(1);
		assertEquals(3, f.state);
		assertEquals("治愈术 and 回春术", 2, f.menu.items.size);
		// costs[1] is the MP cost shown in the row. Below, costs[0] is the heal amount and
		// costs[2] the power against an enemy.
		assertEquals(new Integer(GameData.skillDefs[1].costs[1]), ((Row) f.menu.items.get(0)).values[1]);
		Harness.press(Harness.FIRE);
		assertSame(GameData.skillDefs[1], f.selectedSkill);
		// Two LEFT presses move the target to hero 0 before the cast is confirmed.
		Harness.press(Harness.LEFT);
		Harness.press(Harness.LEFT);
		Harness.press(Harness.FIRE);
		assertEquals(13, f.state);
		nextTurn(0);
		assertEquals(10 + GameData.skillDefs[1].costs[0], f.playerUnits[0].hp);
		assertEquals(SaveData.units[1].baseStats[1] - GameData.skillDefs[1].costs[1], f.playerUnits[1].mp);
		// 林风's 剑气 on the enemy: power minus its defence.
		command(1);
		Harness.press(Harness.FIRE);
		nextTurn(1);
		// Expected hp is the enemy's base hp minus (costs[2] - defence), and hero 0's MP falls by
		// costs[1].
		assertEquals(GameData.enemyDefs[0].baseStats[0] - (GameData.skillDefs[3].costs[2] - GameData.enemyDefs[0].baseStats[2]), f.enemyUnits[0].hp);
		assertEquals(SaveData.units[0].baseStats[1] - GameData.skillDefs[3].costs[1], f.playerUnits[0].mp);
		// Too little MP: 法力不足, and the same hero chooses again.
		f.playerUnits[1].mp = 3;
		command(1);
		Harness.press(Harness.FIRE);
		assertEquals(18, f.state);
		Harness.until(() -> f.state == 1, 40);
		assertSame(f.playerUnits[1], f.currentUnit);
		assertEquals(3, f.playerUnits[1].mp);
	}

	@Test
	public void itemsAreCountedOnceAndApplied() throws Exception {
		start(new int[] {0}, false);
		// Copying the stock first lets the test apply exactly one decrement per use and compare
		// whole arrays, so a double count would fail.
		int[] stock = (int[]) SaveData.itemStock.clone();
		f.playerUnits[0].hp = 10;
		command(2);
		assertEquals(4, f.state);
		assertEquals("止血草, 回神丹, 金疮药, 飞刀; not the field-only 精力汤 or the key", 4, f.menu.items.size);
		Harness.press(Harness.FIRE);
		assertEquals(15, f.state);
		Harness.press(Harness.LEFT);
		Harness.press(Harness.LEFT);
		Harness.press(Harness.FIRE);
		nextTurn(0);
		assertEquals(10 + GameData.itemDefs[0].effects[0], f.playerUnits[0].hp);
		stock[0]--;
		assertArrayEquals(stock, SaveData.itemStock);
		command(2);
		// Three DOWN presses reach the fourth usable row, item 6, which takes effects[0] off the
		// enemy's hp.
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.DOWN);
		Harness.press(Harness.FIRE);
		nextTurn(1);
		assertEquals(GameData.enemyDefs[0].baseStats[0] - GameData.itemDefs[6].effects[0], f.enemyUnits[0].hp);
		stock[6]--;
		assertArrayEquals(stock, SaveData.itemStock);
	}

	@Test
	public void anUnluckyEscapeLosesTheTurn() throws Exception {
		start(new int[] {0}, true);
		// A random fixed at 9 makes the escape roll fail, giving state 16 and hero 0 as the next
		// to act.
		Harness.fixRandom(9);
		command(3);
		assertEquals("逃跑失败!", 16, f.state);
		nextTurn(0);
	}

	@Test
	public void enemiesAttackOrCastByTheirData() throws Exception {
		// Enemy 2 sits at index 1 and is reached by nextTurn(-2).
		start(new int[] {0, 2}, false);
		int[] hp = {f.playerUnits[0].hp, f.playerUnits[1].hp, f.playerUnits[2].hp};
		passTurn(0);
		passTurn(-2);
		int[] rgb = new int[1];
		// Hero 2 shares id 2 with the boss, so this pixel of hero 2's panel must keep the unlit
		// colour during the boss's turn.
		Harness.render().getRGB(rgb, 0, 1, 2 * 50 + 38 - 9, 175, 1, 1);
		assertEquals("石磊 (id 2) is not lit on the boss's (id 2) turn", 0x305030, rgb[0] & 0xffffff);
		// The boss always casts (initialState 1): skillIds[0] is 风卷 on all heroes.
		Harness.fixRandom(0);
		Harness.until(() -> f.state == 13, 40);
		assertSame(GameData.skillDefs[4], f.selectedSkill);
		nextTurn(1);
		for (int i = 0; i < 3; i++) {
			assertEquals(hp[i] - (GameData.skillDefs[4].costs[2] - defence(i)), f.playerUnits[i].hp);
		}
		assertEquals(GameData.enemyDefs[2].baseStats[1] - GameData.skillDefs[4].costs[1], f.enemyUnits[1].mp);
		assertEquals("the combo count starts again at the next cast", 0, f.enemyUnits[1].comboCount);
		// Hero 1's hp is taken again, so the slime's later hit is measured from after the cast.
		hp[1] = f.playerUnits[1].hp;
		passTurn(2);
		passTurn(-1);
		// The slime has no skill, so it attacks; randomRange(0, 2) = 1 picks 苏云.
		Harness.fixRandom(1);
		Harness.until(() -> f.state == 6, 40);
		Harness.until(() -> f.state == 1, 200);
		// The slime's hit is its baseStats[3] minus hero 1's defence.
		assertEquals(hp[1] - (GameData.enemyDefs[0].baseStats[3] - defence(1)), f.playerUnits[1].hp);
	}

	@Test
	public void victoryGivesExperienceSkillsGoldAndLoot() throws Exception {
		start(new int[] {0, 2}, false);
		int gold = SaveData.gold;
		int[] items = (int[]) SaveData.itemStock.clone();
		int[] equipment = (int[]) SaveData.equipStock.clone();
		// Both enemies at 1 hp fall to one hit each. Hero 1 attacks first, with a second FIRE
		// confirming the target, then hero 0 attacks with the random fixed at 0.
		f.enemyUnits[0].hp = 1;
		f.enemyUnits[1].hp = 1;
		command(0);
		Harness.press(Harness.FIRE);
		nextTurn(0);
		Harness.fixRandom(0);
		command(0);
		Harness.until(() -> f.state == 17, 200);
		// 70 experience: every hero reaches level 3 (20 and 50); 苏云 learns 群疗术 at 2, 林风 风卷 at 3.
		StringBuffer shown = new StringBuffer();
		// Up to 60 frames while the battle is still the scene. Each shown text is recorded, then
		// dismissed with FIRE.
		for (int i = 0; i < 60 && SceneManager.currentScreen == f; i++) {
			if (f.textShown) {
				// An entry is the phase; for phase 0 it adds unitIndex and subState. It adds
				// statusText when phase is above 0 or subState is 1.
				shown.append(f.phase).append(f.phase == 0 ? "" + f.unitIndex + Harness.get(f, "subState") : "").append(f.phase > 0 || ((Byte) Harness.get(f, "subState")).intValue() == 1 ? Harness.get(f, "statusText") : "").append(' ');
				Harness.press(Harness.FIRE);
			}
			Harness.step(1);
		}
		assertEquals("000 001风卷 010 011群疗术 020 1 2止血草 X 2 2金疮药 X 1 3铁剑 X 1 ", shown.toString());
		assertSame(map, SceneManager.currentScreen);
		assertEquals(0, SaveData.battleOutcome);
		for (int i = 0; i < 3; i++) {
			assertEquals(3, SaveData.units[i].level);
		}
		assertTrue(SaveData.units[1].skillIds.size == 3);
		// Gold rises by both enemies' gold. Loot adds two of item 0, one of item 2 and one of
		// equipment 0, as the trace shows.
		assertEquals(gold + GameData.enemyDefs[0].gold + GameData.enemyDefs[2].gold, SaveData.gold);
		items[0] += 2;
		items[2]++;
		equipment[0]++;
		assertArrayEquals(items, SaveData.itemStock);
		assertArrayEquals(equipment, SaveData.equipStock);
	}

	@Test
	public void defeatLeavesTheFallenAtOneHpAndReturnsToTheMap() throws Exception {
		// With every hero at 1 hp, the boss's cast after the random is fixed to 0 defeats the
		// whole party.
		start(new int[] {2}, false);
		for (int i = 0; i < 3; i++) {
			f.playerUnits[i].hp = 1;
		}
		passTurn(0);
		passTurn(-1);
		Harness.fixRandom(0);
		Harness.until(() -> SceneManager.currentScreen == map, 300);
		// battleOutcome is 1 after defeat and 0 after the victory above. Each hero's stored hp is
		// left at 1.
		assertEquals(1, SaveData.battleOutcome);
		for (int i = 0; i < 3; i++) {
			assertEquals(1, SaveData.units[i].baseStats[0]);
		}
	}
}
